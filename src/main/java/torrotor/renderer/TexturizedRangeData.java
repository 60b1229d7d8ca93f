package torrotor.renderer;

import com.sun.j3d.utils.geometry.GeometryInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;

public class TexturizedRangeData
{
    //
    // Index of values in each data line
    //
    private final int m_INDEX_P = 0;
    private final int m_INDEX_X = 1;
    private final int m_INDEX_Y = 2;
    private final int m_INDEX_Z = 3;
    private final int m_INDEX_U = 4;
    private final int m_INDEX_V = 5;

    private int m_Version = 0;
    private int m_Rows = 0;
    private int m_Cols = 0;
    private boolean m_Enabled[];
    private Point3f m_Coordinates[];
    private Vector3f m_Normals[];
    private int m_Indices[];
    private TexCoord2f m_TexCoords[];
    private Vector<Point3f> m_NullPoints = new Vector<Point3f>();

    public TexturizedRangeData( String geomFilename )
    {
        if( !parseFile( geomFilename ) )
        {
            throw new IllegalArgumentException( "Cannot read geometry file: " + geomFilename );
        }
    }

    /**
     * Method for parsing the data file.
     * Structure:
     * Version Rows Cols
     * P X Y Z U V
     * ...
     * 
     * @param filename Geometry filename
     * @return true if succeeded parsing the file.
     */
    private boolean parseFile( String filename )
    {
        File f = new File( filename );
        BufferedReader input;
        int row = 0;
        int index = 0;
        float u = 0.f;
        float v = 0.f;
        boolean firstLine = true;
        
        //For storing the line being read.
        StringTokenizer st = null;

        try
        {
            input = new BufferedReader( new FileReader( f ) );
            try
            {
                String line = null;
                String tempLine = "";
                int lineLength = 0;

                while( ( line = input.readLine() ) != null )
                {
                    line = line.trim();
                    if( line.length() == 0 ) continue;
                    
                    st = new StringTokenizer( line );

                    //
                    // The first line contains the values for building the mesh.
                    //
                    if( firstLine )
                    {
                        while( st.hasMoreTokens() )
            			{
            				// The header fills m_Version, m_Rows and m_Cols in that order, and any
            				// extra tokens are ignored. If the header lacks Rows or Cols, they
            				// stay 0, the arrays below get length 0, and the first data line then
            				// throws ArrayIndexOutOfBoundsException.
            				if( index == 0 ) m_Version = Integer.parseInt( st.nextToken() );
            				else if( index == 1) m_Rows = Integer.parseInt( st.nextToken() );
            				else if( index == 2) m_Cols = Integer.parseInt( st.nextToken() );
            				index++;
            			}
                        
                        //
                        // Create objects to store mesh information.
                        //
                        m_Enabled = new boolean[ m_Rows * m_Cols ];
                        m_Coordinates = new Point3f[ m_Rows * m_Cols ];
                        m_TexCoords = new TexCoord2f[ m_Rows * m_Cols ];

                        for( int i = 0; i < m_Coordinates.length; i++ )
        				{
        					m_Coordinates[i] = new Point3f();
        				}
                        
                        for( int i = 0; i < m_TexCoords.length; i++ )
                        {
                            m_TexCoords[i] = new TexCoord2f();
                        }
                        
        				firstLine = false;
        				continue;
                    }

                    // Each data line is one grid point, stored row-major. Line k after the header
                    // goes to slot k, and a file with more than Rows*Cols data lines overruns the
                    // arrays.
                    index = 0;

                    //
                    // Load all (mesh + texture) values
                    //
                    while( st.hasMoreTokens() )
                    {
                        String token = st.nextToken();
                        
                        if( index == m_INDEX_P )
                        {
                            if( token.equalsIgnoreCase( "P" ) )
                            {
                                // Only an exact "P" in either case marks a point as enabled. Any
                                // other first token, such as "N", disables it and later puts it in
                                // m_NullPoints.
                                m_Enabled[ row ] = true;
                            }
                            else
                            {
                                m_Enabled[ row ] = false;
                            }
                        }
                        else if( index == m_INDEX_X )
                        {
                            m_Coordinates[ row ].x = Float.parseFloat( token );
                        }
                        else if( index == m_INDEX_Y )
                        {
                            m_Coordinates[ row ].y = Float.parseFloat( token );
                        }
                        else if( index == m_INDEX_Z )
                        {
                            m_Coordinates[ row ].z = Float.parseFloat( token );
                        }
                        else if( index == m_INDEX_U )
                        {
                            u = Float.parseFloat( token );
                        }
                        else if( index == m_INDEX_V )
                        {
                            v = Float.parseFloat( token );
                        }
                        
                        index++;
                    }

                    // V is flipped to 1 - v, so a file value of 0.25 becomes a texture coordinate
                    // of 0.75. If a line has no U or V token, the values from the previous data
                    // line carry over.
                    m_TexCoords[ row ].set( u, ( 1.f - v ) );

                    row++;
                }
            } 
            finally
            {
                input.close();
            }
            
            // Disabled points are collected by reference, so addIndex can match them with
            // contains(), which uses Point3f equality.
            for( int i = 0; i < m_Enabled.length; i++ )
            {
                if( !m_Enabled[i] ) m_NullPoints.add( m_Coordinates[i] );
            }
        }
        catch( IOException ex )
        {
            ex.printStackTrace();
            return false;
        }
        
        return true;
    }

    /**
     * Returns the unit normal of (first - origin) x (second - origin). Collinear or coincident
     * points give a zero cross product, and normalizing that yields NaN.
     */
    static Vector3f normal( Point3f origin, Point3f first, Point3f second )
    {
        Vector3f d1 = new Vector3f( first );
        Vector3f d2 = new Vector3f( second );
        Vector3f v = new Vector3f( origin );

        d1.sub( v );
        d2.sub( v );

        //
        // Compute the normal
        //
        Vector3f n = new Vector3f();
        n.cross( d1, d2 );
        
        //
        // Normalize it.
        //
        n.normalize();

        return n;
    }

    /** 
     * Calculate the cross product of the first two vectors of this polygon:
     * (first->second) X (first->third)
     * 
     * @param nodes Array of 3D corners.
     * @return Normal vector
     */
    private static Vector3f normal( Point3f[] nodes, int i, int j, int k )
    {
        return normal( nodes[ i ], nodes[ j ], nodes[ k ] );
    }

    /**
     * Método que construye los índices de las caras de los triángulos formados por los
     * nodos de 3 en 3.
     * 
     * @param nullPoints Nodos que se descartan.
     * @param pos Posición donde agregar el índice dentro del array.
     * @param indices Array donde se guardan los índices de las caras.
     * @param nodes Todos los nodos, incluyendo los que se descartan.
     * @param v1 Índice primer nodo del triángulo.
     * @param v2 Índice segundo nodo del triángulo.
     * @param v3 Índice tercer nodo del triángulo.
     * @return Posición donde añadir el siguiente índice de los triángulos.
     */
    static int addIndex( Vector<Point3f> nullPoints, int pos, int[] indices, Point3f[] nodes, int v1, int v2, int v3 )
    {
        // contains() compares by value, so an enabled point with the same coordinates as a
        // disabled one is also treated as null. Its triangles are then dropped.
        if( !nullPoints.contains( nodes[ v1 ] ) &&
            !nullPoints.contains( nodes[ v2 ] ) &&
            !nullPoints.contains( nodes[ v3 ] ) )
        {
            indices[ pos++ ] = v1;
            indices[ pos++ ] = v2;
            indices[ pos++ ] = v3;
        }
        
        return pos;
    }
    
    public GeometryInfo getGeometryInfo( boolean useTexture )
    {
        GeometryInfo gi = new GeometryInfo( GeometryInfo.TRIANGLE_ARRAY );
        
        //
        // Calculate the count of coordinate indices into the coordinates array
        // for constructing two triangles (six indices) for every mesh rectangle 
        int ic = 0;
        // This reserves the maximum of two triangles per grid cell. For example, 3x4 points give
        // 6*2*3 = 36 indices, and the array is trimmed to the used count afterwards.
        m_Indices = new int[ 6 * ( m_Rows - 1 ) * ( m_Cols - 1 ) ];
        
        //
        // Build up the coordinate indices 3 by 3.
        //
        for( int i = 0; i < m_Rows - 1; i++ )
        {
            for( int j = 0; j < m_Cols - 1; j++ )
            {
            	// The first triangle of cell (i,j) is top-left, bottom-left, top-right. For
            	// Cols=4, cell (0,0) gives 0, 4, 1.
            	ic = addIndex( m_NullPoints, ic, m_Indices, m_Coordinates, i * m_Cols + j, ( i + 1 ) * m_Cols + j, i * m_Cols + ( j + 1 ) );

            	// The second triangle of the cell is bottom-right, top-right, bottom-left, which
            	// gives 5, 1, 4 in the same example. Both triangles keep the same winding.
            	ic = addIndex( m_NullPoints, ic, m_Indices, m_Coordinates, ( i + 1 ) * m_Cols + ( j + 1 ), i * m_Cols + ( j + 1 ), ( i + 1 ) * m_Cols + j );
            }
        }

        int tc = ic / 3;
        					
        //
        // Create a reduced size array of coordinate indices
        //        
        int[] t = new int[ ic ];
        System.arraycopy( m_Indices, 0, t, 0, ic );
        m_Indices = t;

        //
        // Construct a normal for each unique coordinate
        //
        m_Normals = new Vector3f[ m_Coordinates.length ];
        for( int i = 0; i < m_Coordinates.length; i++ )
        {
            m_Normals[ i ] = new Vector3f();
        }

        //
        // For each triangle, calculate the normal vector
        // for each coordinate by summing up all the normals of
        // all the adjacent triangles.
        //
        for( int i = 0; i < ic; )
        {
            // Vertices are read in stored order, so the normal faces the side from which the
            // triangle winds counter-clockwise.
            int v1 = m_Indices[ i++ ];
            int v2 = m_Indices[ i++ ];
            int v3 = m_Indices[ i++ ];

            Vector3f n1 = normal( m_Coordinates, v1, v2, v3 );

            m_Normals[ v1 ].add( n1 );
            m_Normals[ v2 ].add( n1 );
            m_Normals[ v3 ].add( n1 );
        }

        //
        // Finally, normalize all the normals.
        //
        for( int vertex = 0; vertex < m_Coordinates.length; vertex++ )
        {
            // A vertex used by no kept triangle still has a zero normal here, and normalizing it
            // gives NaN components.
            m_Normals[ vertex ].normalize();
        }

        //
        // Since our normal array contains only normals for
        // each unique coordinate, the m_Indices array must
        // be used to index both the coordinate array and the
        // normal array.
        //
        gi.setCoordinates( m_Coordinates );
        // One index array serves coordinates, normals and texture coordinates, because all three
        // are stored per grid point.
        gi.setCoordinateIndices( m_Indices );
        gi.setNormals( m_Normals );
        gi.setNormalIndices( m_Indices );
        
        if( useTexture )
        {
        	//
            // Bind texture values to the coordinates.
            //
            gi.setTextureCoordinateParams( 1, 2 );
            gi.setTextureCoordinates( 0, m_TexCoords );
    
            //
            // Texture coordinate also index the unique list...
            //
            gi.setTextureCoordinateIndices( 0, m_Indices );
        }
        
        return gi;
    }
}
