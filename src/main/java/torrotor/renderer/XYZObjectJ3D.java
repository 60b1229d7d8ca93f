/*
 * Loads 3D points from text, read from a file or a byte array, and builds a Java 3D point-cloud
 * shape from them. Every constructor ends in init, which parses the stream with readMesh and
 * stores the points and the Color3f. getShape3D does not read that stored state: it takes its own
 * point array and AWT color, builds a PointArray through createSelectionGeometryInfo and pairs it
 * with an appearance from createPointAppearance.
 */
package torrotor.renderer;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.PointArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

public class XYZObjectJ3D
{
    Point3d m_Vertices[] = null;
    Color3f m_Color = null;
    
    public XYZObjectJ3D( String filename, Color3f color )
    {
        this( filename, color, null );
    }

    public XYZObjectJ3D( String filename, Color3f color, String delim )
    {
        File f = new File( filename );
        // A missing file returns before init runs, so m_Vertices stays null and getVertices
        // returns null.
        if( !f.exists() ) return;
        
        FileInputStream fis = null;
        
        try
        {
            fis = new FileInputStream( f );
        }
        catch( Exception e )
        {

        }

        init( fis, color, delim );
    }

    public XYZObjectJ3D( byte[] data, Color3f color )
    {
        this( data, color, null );
    }

    public XYZObjectJ3D( byte[] data, Color3f color, String delim )
    {
        ByteArrayInputStream bais = new ByteArrayInputStream( data );
        init( bais, color, delim );
    }
    
    /**
     * Shared end of all constructors; the Color3f is stored as given.
     */
    protected void init( InputStream in, Color3f color, String delim )
    {
        m_Vertices = readMesh( in, delim );
        m_Color = color;
    }
    
    /**
     * Method for parsing the point data.
     * 
     * @param in Stream with the point data.
     * @param delim Token delimiters, or null for whitespace.
     * @return The vertices read.
     */
    public Point3d[] readMesh( InputStream in, String delim )
    {
        BufferedReader input;
        ArrayList<Point3d> vertices = new ArrayList<Point3d>();
        double[] tmpVertex = new double[3];
        
        //For storing the line being read.
        StringTokenizer st = null;

        try
        {
            input = new BufferedReader( new InputStreamReader( in  ) );
           
            String line = null;
            int lineLength = 0;

            // An IOException ends the loop and is swallowed, so the points read up to then are
            // still returned.
            while( ( line = input.readLine() ) != null )
            {
                line = line.trim();
                lineLength = line.length();
                
                //
                // Ignore non-data (text) lines.
                //
                if( lineLength > 5 )
                {
                    if( delim != null )
                    {
                        st = new StringTokenizer( line, delim );   
                    }
                    else
                    {
                        st = new StringTokenizer( line );
                    }
                    
                    int i = 0;
                    // Only the first three tokens are read; any further columns on the line are
                    // ignored.
                    while( i < 3 && st.hasMoreTokens() )
                    {
                        // A token that is not a number throws NumberFormatException, which the
                        // IOException handler does not catch, so it leaves readMesh and the
                        // constructor.
                        tmpVertex[ i++ ] = Double.valueOf( st.nextToken() );
                    }
                    
                    // Point3d copies the three values, so reusing tmpVertex for the next line does
                    // not change points already added.
                    vertices.add( new Point3d( tmpVertex ) );
                }
            }
        } 
        catch( IOException ioe )
        {
        }

        Point3d verticesArray[] = new Point3d[ vertices.size() ];
        return vertices.toArray( verticesArray );
    }

    public Point3d[] getVertices()
    {
        return m_Vertices;
    }
    
    public Shape3D getShape3D( Point3d mesh[], Color color )
    {
        GeometryArray pointArray = createSelectionGeometryInfo( mesh );
        if( pointArray == null ) return null;
        
        // AWT channels run 0 to 255 and are scaled to Java 3D's 0 to 1 range, e.g. red 128 gives
        // about 0.502; the last argument is a point size of 1.0.
        Shape3D selectionShape = new Shape3D( pointArray,
                createPointAppearance( color.getRed() / 255.0f, color.getGreen() / 255.0f,
                                       color.getBlue() / 255.0f, 1.0f ) );

        selectionShape.setCapability( 18 );
        selectionShape.setCapability( 14 );
        selectionShape.setCapability( 19 );
        selectionShape.setCapability( 15 );
        selectionShape.setCapability( 12 );
        selectionShape.setCapability( 13 );

        return selectionShape;
    }

    public GeometryArray createSelectionGeometryInfo( Point3d mesh[] )
    {
        // One vertex per input point, coordinates only, filled from index 0 of mesh.
        PointArray pa = new PointArray( mesh.length, PointArray.COORDINATES );
        pa.setCoordinates( 0, mesh );
        
        return pa;
    }

    private Appearance createPointAppearance( float r, float g, float b, float pointSize )
    {
        Appearance appear = new Appearance();

        //
        // Point attributes
        //
        PointAttributes pointAttributes = new PointAttributes();
        pointAttributes.setPointSize( pointSize );
        // Antialiasing draws the points as smoothed dots rather than hard squares.
        pointAttributes.setPointAntialiasingEnable( true );

        appear.setPointAttributes( pointAttributes );

        //
        // Coloring attributes
        //
        ColoringAttributes ca = new ColoringAttributes();
        ca.setColor( r, g, b );

        appear.setColoringAttributes( ca );

        return appear;
    }
}
