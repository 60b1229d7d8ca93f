/*
 * Wraps an imported triangulated surface (float mesh points, triangle flags, texture and
 * acquisition data) as a Java 3D indexed triangle shape whose coordinate, normal and color buffers
 * are held by reference. Both constructors hand everything to init, which stores the data and
 * fills in a default thumbnail and an identity offset. getShape3D calls createGeometry, which
 * derives shared vertices, indices and normals with GeometryInfo and NormalGenerator when they are
 * not cached, drops disabled triangles and builds the buffers. Selection is a list of vertex
 * indices that setPointsInSelection grows and its eraser path shrinks. The color methods rewrite
 * the shared color buffer inside a GeometryUpdater, so getShape3D must run before resetColors,
 * setUseSelectionColor or setColors.
 */
package torrotor.surfacescan;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.GeometryUpdater;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Material;
import javax.media.j3d.PointArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import belsatec.res.img.ResImg;

import ralradex.tools.RxLogWriter;

import sellemex.tools.ImageTools;

/******************************************************************************************************************************
 **
 ** Surface model class responsible for wrapping current ProFace data into a rendering representation.
 **
 *******************************************************************************************************************************/
public class ImportModel extends SurfaceModel {

    /**
     * Version, date, time and serial number are stored as given and only passed back out through
     * the getters and getProFaceImage.
     */
    private int m_Version = 3;
    private int m_Date = 0;
    private int m_Time = 0;
    private String m_SerialNumber = "";

    /**
     * The 80 by 80 defaults are always overwritten by init; the grid size is only reported, never
     * used to build geometry here.
     */
    private int m_GridWidth = 80;
    private int m_GridHeight = 80;

    /**
     * The double-precision mesh is only handed on to getProFaceImage; getMesh returns null instead
     * of this array.
     */
    protected Point3d[] m_Mesh;

    /**
     * Float mesh points, read as one triangle per three consecutive points when normals are
     * derived; a null value makes getShape3D return null without building anything.
     */
    protected Point3f[] m_MeshF;
    private Point3f     m_NullPoint = new Point3f();

    /**
     * Shared vertex list and its index list, three entries per triangle, written by createGeometry
     * from GeometryInfo. No other method sets m_Nodes or the normals, so the first createGeometry
     * call always recomputes all four arrays and replaces the indices passed to init.
     */
    protected Point3f[] m_Nodes;
    protected int[]     m_Indices;
    /**
     * Per-vertex normals and a normal index list that runs parallel to m_Indices, one normal index
     * per coordinate index.
     */
    protected Vector3f[] m_Normals;
    protected int[]      m_NormalIndices;
    /**
     * One flag per triangle: flag i covers m_Indices[3i] to m_Indices[3i+2]. A true flag removes
     * that triangle from the rendered index list and marks its three vertices as disabled.
     */
    protected boolean[]  m_DisabledTriangleArray;
    /**
     * One flag per entry of m_Nodes, derived from the triangle flags by
     * createDisabledVerticesArray.
     */
    private boolean[]    m_DisabledVertexArray;
    /**
     * Set when createGeometry renders fewer triangles than are indexed, or when the cut is reset
     * or replaced; no method of this class sets it back to false.
     */
    private boolean      m_IsCutDirty = false;

    protected BufferedImage m_TextureImage;

    /**
     * Never null after init, because a missing offset is replaced by the identity matrix.
     */
    private Matrix4d    m_Offset = null;

    /**
     * Target and x-ray target coordinates are zero when the shorter constructor is used, and are
     * only stored and reported.
     */
    private double      m_TargetX = 0.0;
    private double      m_TargetY = 0.0;
    private double      m_TargetZ = 0.0;

    private double      m_XRayTargetX = 0.0;
    private double      m_XRayTargetY = 0.0;
    private double      m_XRayTargetZ = 0.0;

    /**
     * Both constructors pass false; the flag is only stored.
     */
    private boolean     m_IsCBVTSnapshot = false;

    /**
     * Indices into m_Nodes. Null means no selection, which getPointsInSelection, the selection
     * color and createSelectionGeometryInfo all treat as every point.
     */
    private int[]   m_SelectionIndices = null;

    /**
     * Last shape built by getShape3D; updateGeometry takes the geometry it rewrites from here.
     */
    private Shape3D m_Shape = null;

    /**
     * m_Colors holds one RGB float triple per vertex and is the by-reference color buffer of the
     * current geometry; m_Colors3f holds one color per vertex for color-map mode and is filled by
     * setColors.
     */
    private float[] m_Colors = null;
    private Color3f[] m_Colors3f = null;

    /**
     * Vertex indices of enabled triangles only; the current geometry uses them as both its
     * coordinate and its color index list.
     */
    private int[] m_RefIndices = null;
    /**
     * One-shot requests read by updateColors, which clears each one after acting on it.
     */
    private boolean m_ResetColors = false;

    private boolean m_UseSelectionColor = false;

    /**********************************************************************************************************************
     **
     ** Constructor of class. Used if target coordinates are supplied as well.
     **
     ** @par_version                  The formal version number
     ** @par_date                     The creation date. An SQL compliant date format is intented here
     ** @par_time                     The time when the acquisition took place
     ** @par_serialNumber             The serial number
     ** @par_gridWidth                The mesh width
     ** @par_gridHeight               The mesh height
     ** @par_mesh                     An array of coordinates of the mesh points
     ** @par_meshF                    The same mesh as above, but converted to floats for better rendering performance
     ** @par_indices                  The point indices referenced by vertex triangles
     ** @par_disabledTriangles        Indicating for each triangle if it is disabled during rendering
     ** @par_texImage                 The original image used for the texture
     ** @par_thumbImage               The thumbnail image
     ** @par_offset                   The offset used for geometry transformation
     **
     ***********************************************************************************************************************/
    public ImportModel( int par_version,
                        int par_date,
                        int par_time,
                        String par_serialNumber,
                        int par_gridWidth,
                        int par_gridHeight,
                        Point3d[] par_mesh,
                        Point3f[] par_meshF,
                        int[] par_indices,
                        boolean[] par_disabledTriangles,
                        BufferedImage par_texImage,
                        BufferedImage par_thumbImage,
                        double par_targetX,
                        double par_targetY,
                        double par_targetZ,
                        double par_xrayTargetX,
                        double par_xrayTargetY,
                        double par_xrayTargetZ,
                        Matrix4d par_offset ) {

        // Hands all values to init and passes false for the snapshot flag.
        init( par_version,
        		par_date,
        		par_time,
        		par_serialNumber,
        		par_gridWidth,
        		par_gridHeight,
        		par_mesh,
        		par_meshF,
        		par_indices,
        		par_disabledTriangles,
        		par_texImage,
        		par_thumbImage,
        		par_offset,
        		par_targetX,
                par_targetY,
                par_targetZ,
                par_xrayTargetX,
                par_xrayTargetY,
                par_xrayTargetZ,
                false
        );   
        
    }

    /**********************************************************************************************************************
     **
     ** Constructor of class. Target coordinates are set to zero.
     **
     ** @par_version                  The formal version number
     ** @par_date                     The creation date. An SQL compliant date format is intented here
     ** @par_time                     The time when the acquisition took place
     ** @par_serialNumber             The serial number
     ** @par_gridWidth                The mesh width
     ** @par_gridHeight               The mesh height
     ** @par_mesh                     An array of coordinates of the mesh points
     ** @par_meshF                    The same mesh as above, but converted to floats for better rendering performance
     ** @par_indices                  The point indices referenced by vertex triangles
     ** @par_disabledTriangles        Indicating for each triangle if it is disabled during rendering
     ** @par_texImage                 The original image used for the texture
     ** @par_thumbImage               The thumbnail image
     ** @par_offset                   The offset used for geometry transformation
     **
     ***********************************************************************************************************************/
    public ImportModel( int par_version,
                        int par_date,
                        int par_time,
                        String par_serialNumber,
                        int par_gridWidth,
                        int par_gridHeight,
                        Point3d[] par_mesh,
                        Point3f[] par_meshF,
                        int[] par_indices,
                        boolean[] par_disabledTriangles,
                        BufferedImage par_texImage,
                        BufferedImage par_thumbImage,
                        Matrix4d par_offset ) {

        // Hands all values to init with zero target and x-ray target coordinates and false for the
        // snapshot flag.
        init( par_version,
                		par_date,
                		par_time,
                		par_serialNumber,
                		par_gridWidth,
                		par_gridHeight,
                		par_mesh,
                		par_meshF,
                		par_indices,
                		par_disabledTriangles,
                		par_texImage,
                		par_thumbImage,
                		par_offset,
                		0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        false 
                );        
    }    
    
    
    /**********************************************************************************************************************
     **
     ** Initializes class.
     **
     ** @par_version                  The formal version number
     ** @par_date                     The creation date. An SQL compliant date format is intented here
     ** @par_time                     The time when the acquisition took place
     ** @par_serialNumber             The serial number
     ** @par_gridWidth                The mesh width
     ** @par_gridHeight               The mesh height
     ** @par_mesh                     An array of coordinates of the mesh points
     ** @par_meshF                    The same mesh as above, but converted to floats for better rendering performance
     ** @par_indices                  The point indices referenced by vertex triangles
     ** @par_disabledTriangles        Indicating for each triangle if it is disabled during rendering
     ** @par_texImage                 The original image used for the texture
     ** @par_thumbImage               The thumbnail image
     ** @par_offset                   The offset used for geometry transformation
     **
     ***********************************************************************************************************************/
    protected void init( int par_version,
                         int par_date,
                         int par_time,
                         String par_serialNumber,
                         int par_gridWidth,
                         int par_gridHeight,
                         Point3d[] par_mesh,
                         Point3f[] par_meshF,
                         int[] par_indices,
                         boolean[] par_disabledTriangles,
                         BufferedImage par_texImage,
                         BufferedImage par_thumbImage,
                         Matrix4d par_offset,
                         double par_targetX,
                         double par_targetY,
                         double par_targetZ,
                         double par_xrayTargetX,
                         double par_xrayTargetY,
                         double par_xrayTargetZ,
                         boolean par_isCBVTSnapshot ) {

        // Arrays and images are stored by reference, so later changes the caller makes to them are
        // seen by this model, and the other way round.
        m_Version = par_version;
        m_Date = par_date;
        m_Time = par_time;
        m_SerialNumber = par_serialNumber;
        m_GridWidth = par_gridWidth;
        m_GridHeight = par_gridHeight;
        m_Mesh = par_mesh;
        m_MeshF = par_meshF;
        m_Indices = par_indices;
        m_DisabledTriangleArray = par_disabledTriangles;

        if ( m_DisabledTriangleArray != null ) {
        }

        m_TextureImage = par_texImage;
        m_ThumbImage = par_thumbImage;

        m_TargetX = par_targetX;
        m_TargetY = par_targetY;
        m_TargetZ = par_targetZ;

        m_XRayTargetX = par_xrayTargetX;
        m_XRayTargetY = par_xrayTargetY;
        m_XRayTargetZ = par_xrayTargetZ;

        // With no thumbnail, a bundled icon is loaded instead; if that fails, the error is logged,
        // the thumbnail stays null and init still completes.
        if ( par_thumbImage == null ) {
            
            try {
                m_ThumbImage = ImageTools.iconToBufferedImage( ResImg.loadIcon( "icon_proface.png" ) );
            } catch ( Exception ex ) {
                RxLogWriter.writeLogMsg( "ImportModel:init() - ImportModel-thumbnail missing. Failed to set default thumbnail. - " + ex.getMessage(), true );
            }
            
        }

        // Replacing a null offset with the identity lets getOffset and getProFaceImage always
        // return a usable matrix.
        if ( par_offset == null ) {
            m_Offset = new Matrix4d();
            m_Offset.setIdentity();
        } else {
            m_Offset = par_offset;
        }
        
        // The snapshot flag is kept for the life of the object; no method here reads it.
        m_IsCBVTSnapshot = par_isCBVTSnapshot;

        if ( m_DisabledTriangleArray != null ) {

        }
        
    }    
    
   /**********************************************************************************************************************
     **
     ** Returns a generated proface object.
     **
     ** @return                       The current model represented in form of a proface object
     **
     ***********************************************************************************************************************/
    public ProFaceImage getProFaceImage() {

        // Packs the current fields into a new image. These include the indices recomputed by
        // createGeometry and the disabled-triangle array as it stands now, so any cuts made after
        // construction are carried over. The arrays are passed by reference rather than copied.
        return new ProFaceImage( m_Version,
                                 m_Date,
                                 m_Time,
                                 m_SerialNumber,
                                 m_GridWidth,
                                 m_GridHeight,
                                 m_Mesh,
                                 m_MeshF,
                                 m_Indices,
                                 m_DisabledTriangleArray,
                                 m_TextureImage,
                                 m_ThumbImage,
                                 m_TargetX, 
                                 m_TargetY,
                                 m_TargetZ,
                                 m_XRayTargetX,
                                 m_XRayTargetY,
                                 m_XRayTargetZ,
                                 getOffset(),
                                 true );

    }

    /***************************************************************************************************************************
     **
     ** Ignores the given colors and returns the default shape.
     **
     ***************************************************************************************************************************/
    @Override public Shape3D getShape3D( Color3f[] par_colors ) {

        // The color argument is ignored apart from a console message; the shape is built exactly
        // as by the no-argument version.
        System.out.println( "ImportModel:getShape3D colors called" );
        return getShape3D();
        
    }

    /**********************************************************************************************************************
     **
     ** Returns the surface model as a shape node.
     **
     ** @return                       Shape node holding geometry, appearance, etc.
     **
     ***********************************************************************************************************************/
    @Override
    public Shape3D getShape3D() {

        // A null mesh means there is nothing to triangulate, so no shape, geometry or color buffer
        // is created and m_Shape stays as it was.
        if ( m_MeshF == null ) {
            return null;
        }
        // Shininess is forced on and the color map is forced off for this build. m_Shiny keeps the
        // value true afterwards, so later getAppearance calls also see true.
        m_Shiny = true;
        boolean useColorMap = false;

        // createGeometry must run before createShape, because it fills m_Nodes, m_RefIndices and
        // m_Colors, which the shape wraps and the color methods later rewrite.
        GeometryArray ga = createGeometry();
        m_Shape = createShape( ga, m_Fill, m_Shiny, m_Color, useColorMap );

        m_Shape.setCapability( Shape3D.ALLOW_APPEARANCE_OVERRIDE_READ );
        m_Shape.setCapability( Shape3D.ALLOW_APPEARANCE_READ );
        m_Shape.setCapability( Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE );
        m_Shape.setCapability( Shape3D.ALLOW_APPEARANCE_WRITE );
        m_Shape.setCapability( Shape3D.ALLOW_GEOMETRY_READ );
        m_Shape.setCapability( Shape3D.ALLOW_GEOMETRY_WRITE );

        // Every call makes a new shape with new buffers and replaces m_Shape and m_Colors, so
        // color updates reach only the most recently returned shape.
        return m_Shape;
        
    }    

    /**********************************************************************************************************************
     **
     ** Returns the shape's geometry.
     **
     ** @return                       The geometry to use
     **
     ***********************************************************************************************************************/
    public GeometryArray createGeometry() {

        // TRIANGLE_ARRAY makes GeometryInfo read every three consecutive points of m_MeshF as one
        // triangle.
        GeometryInfo gi = new GeometryInfo( GeometryInfo.TRIANGLE_ARRAY );
        
        //Calculates the normals.
        if ( m_Indices == null || m_NormalIndices == null || m_Normals == null || m_Nodes == null ) {
            
            // indexify merges identical points into shared vertices and builds the index list;
            // compact then trims the stored data to what the indices use.
            gi.setCoordinates( m_MeshF );
            gi.indexify();
            gi.compact();

            // NormalGenerator adds per-vertex normals and their own index list to the
            // GeometryInfo; these are read out just below.
            NormalGenerator ng = new NormalGenerator();
            ng.generateNormals( gi );

            ng = null;

            // Caching the results means later calls skip this branch as long as all four arrays
            // stay non-null.
            m_Nodes = gi.getCoordinates();
            m_Indices = gi.getCoordinateIndices();

            m_Normals = gi.getNormals();
            m_NormalIndices = gi.getNormalIndices();

            // reset frees the data held by the GeometryInfo; everything still needed has already
            // been copied into fields.
            gi.reset( GeometryInfo.TRIANGLE_ARRAY );
            gi = null;
            
        }
        
        //Removes indices belonging to disabled triangles.
        m_RefIndices = new int[m_Indices.length];
        // Both index buffers are sized for every triangle and cut down to the enabled count after
        // filtering.
        int[] indicesN = new int[m_Indices.length];

        int count = 0;

        // With no flags at all, a fresh all-false array with one entry per triangle is stored, so
        // later cut operations have an array of the right length, and every index is copied
        // unchanged.
        if ( m_DisabledTriangleArray == null ) {

            m_DisabledTriangleArray = new boolean[( m_RefIndices.length / 3 )];
            Arrays.fill( m_DisabledTriangleArray, false );
            
            System.arraycopy( m_Indices, 0, m_RefIndices, 0, m_Indices.length );
            // Copies m_Indices.length normal indices, which relies on the normal index list being
            // as long as the coordinate index list.
            System.arraycopy( m_NormalIndices, 0, indicesN, 0, m_Indices.length );
            count = m_Indices.length;
            
        } else {
            
            // Keeps triangle i only when its flag is false, copying its three coordinate and three
            // normal indices into the next free slots. For example, flags {false, true, false}
            // with indices 0 to 8 keep 0, 1, 2, 6, 7, 8, and count ends at 6.
            for ( int i = 0; i < m_DisabledTriangleArray.length; i++ ) {
                if ( !m_DisabledTriangleArray[i] ) {

                    m_RefIndices[count] = m_Indices[3 * i];
                    m_RefIndices[count + 1] = m_Indices[3 * i + 1];
                    m_RefIndices[count + 2] = m_Indices[3 * i + 2];

                    indicesN[count] = m_NormalIndices[3 * i];
                    indicesN[count + 1] = m_NormalIndices[3 * i + 1];
                    indicesN[count + 2] = m_NormalIndices[3 * i + 2];

                    count += 3;
                    
                }
            }
        }

        // Number of enabled triangles; in the example above, 6 / 3 = 2.
        int triangleCount = count / 3;
        
        // Dropping any triangle marks the cut dirty; in the example, 2 of 3 triangles are kept, so
        // the flag is set.
        if ( triangleCount != ( m_Indices.length / 3 ) ) {
            m_IsCutDirty = true;
        }

        // After trimming, m_RefIndices holds exactly the enabled triangles, which is what
        // updateColors loops over.
        int[] t = new int[count];
        System.arraycopy( m_RefIndices, 0, t, 0, count );
        m_RefIndices = t;

        int[] t2 = new int[count];
        System.arraycopy( indicesN, 0, t2, 0, count );
        indicesN = t2;

        // By-reference geometry takes flat arrays, so each vertex is spread into three consecutive
        // floats: x, y, z.
        float[] nodes = new float[m_Nodes.length * 3];
        for ( int i = 0; i < m_Nodes.length; i++ ) {
            nodes[3 * i] = m_Nodes[i].x;
            nodes[3 * i + 1] = m_Nodes[i].y;
            nodes[3 * i + 2] = m_Nodes[i].z;
        }

        // Normals are flattened the same way; these arrays are local, so after this point they can
        // only be reached through the returned geometry.
        float[] normals = new float[m_Normals.length * 3];
        for ( int i = 0; i < m_Normals.length; i++ ) {
            normals[3 * i] = m_Normals[i].x;
            normals[3 * i + 1] = m_Normals[i].y;
            normals[3 * i + 2] = m_Normals[i].z;
        }

        //Sets the vertex colors to dark gray by default.
        Color c = Color.DARK_GRAY;
        // One RGB triple per vertex, all set to dark gray (64 / 255, about 0.251 per channel).
        // m_Colors3f gets one empty slot per vertex, which setColors fills.
        m_Colors = new float[nodes.length];
        m_Colors3f = new Color3f[nodes.length / 3];
        for ( int i = 0; i < m_Nodes.length; i++ ) {
            m_Colors[3 * i] = (float) c.getRed() / 255;
            m_Colors[3 * i + 1] = (float) c.getGreen() / 255;
            m_Colors[3 * i + 2] = (float) c.getBlue() / 255;
        }
        
        // The vertex count covers every shared vertex, while the index count covers only enabled
        // triangles. BY_REFERENCE makes the geometry use the float arrays directly, so writes to
        // m_Colors made during updateData are drawn.
        IndexedGeometryArray ga = new IndexedTriangleArray( m_Nodes.length,
                                    GeometryArray.COORDINATES | GeometryArray.NORMALS | 
                                    GeometryArray.COLOR_3 | GeometryArray.BY_REFERENCE, m_RefIndices.length );

        ga.setCoordRefFloat( nodes );
        // Coordinates and colors share m_RefIndices, so the color of vertex v sits at m_Colors[3v]
        // to m_Colors[3v+2], which is the layout updateColors writes to.
        ga.setCoordinateIndices( 0, m_RefIndices );

        ga.setNormalRefFloat( normals );
        ga.setNormalIndices( 0, indicesN );

        ga.setColorRefFloat( m_Colors );
        ga.setColorIndices( 0, m_RefIndices );

        // This capability is what allows updateGeometry to call updateData on the geometry while
        // it is live.
        ga.setCapability( GeometryArray.ALLOW_REF_DATA_WRITE );

        return ga;
        
    }

    /**********************************************************************************************************************
     **
     ** Returns the surface model's shape.
     **
     ** @par_ga                       The shape's geometric representation used by the model
     ** @par_fill                     True if the shape should be displayed as a polygon, false as a grid
     ** @par_shiny                    True if the shape should be integrated into global illumination, false otherwise
     ** @par_color                    The color of the shape
     ** @par_useColorMap              If set to true a loaded texture will be used to colorize the vertices
     ** @return                       This shape object
     ***********************************************************************************************************************/
    protected Shape3D createShape( GeometryArray par_ga,
                                   boolean par_fill,
                                   boolean par_shiny,
                                   Color par_color,
                                   boolean par_useColorMap ) {

        // The capabilities set here allow the appearance and geometry to be read and replaced
        // after the shape is live.
        Shape3D shape = new Shape3D( par_ga );

        shape.setCapability( Shape3D.ALLOW_APPEARANCE_READ );
        shape.setCapability( Shape3D.ALLOW_APPEARANCE_WRITE );
        shape.setCapability( Shape3D.ALLOW_GEOMETRY_READ );
        shape.setCapability( Shape3D.ALLOW_GEOMETRY_WRITE );

        shape.setCapability( Shape3D.ALLOW_APPEARANCE_OVERRIDE_READ );
        shape.setCapability( Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE );

        Appearance appearance = createAppearance( par_color, par_fill, par_shiny, par_useColorMap );
        shape.setAppearance( appearance );

        return shape;
        
    }

    /**********************************************************************************************************************
     **
     ** Creates an appearance and returns it.
     **
     ** @return                       The new appearance
     **
     ***********************************************************************************************************************/
    public Appearance createAppearance( Color par_color,
                                        boolean par_fill,
                                        boolean par_shiny,
                                        final boolean par_useColorMap ) {

        // Builds a lit material with fixed warm tones, together with rendering, coloring and
        // polygon attributes.
        Appearance ap = new Appearance();
        Material material = new Material();
        RenderingAttributes ra = new RenderingAttributes();
        ColoringAttributes coloringAtt = new ColoringAttributes();
        PolygonAttributes polygonAtt = new PolygonAttributes();

        // Channel values are given on a 0 to 255 scale and divided down; for example, ambient red
        // 113 / 255 is about 0.443.
        Color3f ambientColor = new Color3f( 113 / 255f, 100 / 255f, 85 / 255f );
        Color3f diffuseColor = new Color3f( 244 / 255f, 224 / 255f, 205 / 255f );
        Color3f specularColor = new Color3f( 255 / 255f, 235 / 255f, 216 / 255f );

        material.setAmbientColor( ambientColor );
        material.setDiffuseColor( diffuseColor );
        material.setSpecularColor( specularColor );

        // A low shininess exponent gives broad, soft highlights.
        material.setShininess( 1.5f );

        // These capabilities allow the material colors to be read and changed after the appearance
        // is live.
        material.setCapability( Material.ALLOW_COMPONENT_READ );
        material.setCapability( Material.ALLOW_COMPONENT_WRITE );

        coloringAtt.setShadeModel( ColoringAttributes.NICEST );

        // Vertex colors are kept, so the per-vertex m_Colors buffer takes part in shading; this is
        // what makes the selection and color-map rewrites visible.
        ra.setIgnoreVertexColors( false );

        // With no culling and back-face normal flipping, both sides of the open surface are drawn
        // and lit correctly, so it still looks right when viewed from behind.
        polygonAtt.setCullFace( PolygonAttributes.CULL_NONE );
        polygonAtt.setBackFaceNormalFlip( true );
        // Fill mode draws solid triangles; otherwise only the triangle edges are drawn, as a
        // wireframe.
        polygonAtt.setPolygonMode( par_fill ? PolygonAttributes.POLYGON_FILL : PolygonAttributes.POLYGON_LINE );

        ap.setMaterial( material );
        ap.setRenderingAttributes( ra );
        ap.setColoringAttributes( coloringAtt );
        ap.setPolygonAttributes( polygonAtt );

        return ap;
        
    }

    //Basic model informations.
    // ---------------------------------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------------------------------

    @Override
    public Point3f[] getMeshF() {
        return m_MeshF;
    }

    @Override
    public BufferedImage getTexture() {
        return m_TextureImage;
    }

    @Override
    public Matrix4d getOffset() {
        // Never null, because init substitutes the identity matrix.
        return m_Offset;
    }

    @Override
    public int getDate() {
        return m_Date;
    }

    @Override
    public int getTime() {
        return m_Time;
    }

    @Override
    public String getSerialNumber() {
        return m_SerialNumber;
    }

    public double getTargetX() {
        return m_TargetX;
    }

    public double getTargetY() {
        return m_TargetY;
    }

    public double getTargetZ() {
        return m_TargetZ;
    }

    public double getXRayTargetX() {
        return m_XRayTargetX;
    }

    public double getXRayTargetY() {
        return m_XRayTargetY;
    }

    public double getXRayTargetZ() {
        return m_XRayTargetZ;
    }

    //All surface model operations supported by ImportModel class.
    // ---------------------------------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------------------------------

    @Override
    public boolean getSupportsROIOperations() {
        return true;    //ImportModel class supports all ROI operations.
    }

    @Override
    public boolean getTextureSupport() {
        // Reports no texture support even though a texture image is stored and passed on.
        return false;
    }

    @Override
    public String getModelType() {
        return "PROFACE";
    }

    /**
     * Always null; the double mesh can only be reached through getProFaceImage.
     */
    @Override
    public Point3d[] getMesh() {
        return null;
    }

    @Override
    public int[] getIndices() {
        // After the first createGeometry call, these are the compacted GeometryInfo indices for
        // all triangles, including disabled ones.
        return m_Indices;
    }

    public int[] getRefIndices() {
        // Only enabled triangles, trimmed to size; null until createGeometry has run.
        return m_RefIndices;
    }

    @Override
    public int getGridWidth() {
        return m_GridWidth;
    }

    @Override
    public int getGridHeight() {
        return m_GridHeight;
    }

    @Override
    public Vector3f[] getNormals() {
        // Null until createGeometry has run.
        return m_Normals;
    }

    @Override
    public boolean[] getDisabledTriangleArray() {
        // Returns the live array, so changes to it take effect the next time getShape3D builds
        // geometry.
        return m_DisabledTriangleArray;
    }
    
    public boolean[] getDisabledVerticesArray(){
        
        // Recomputed on every call, so the result always matches the current triangle flags.
        createDisabledVerticesArray();
        
        return m_DisabledVertexArray;
        
    }

     /**********************************************************************************************************************
     **
     ** Creates the array of vertices that are disabled.
     **
     ***********************************************************************************************************************/
    private void createDisabledVerticesArray(){
        
        // Allocated only once, sized to the vertex count; this needs m_Nodes, and in the code
        // below m_Indices and the triangle flags, to be set, which means createGeometry has
        // already run.
        if ( m_DisabledVertexArray == null ){
            
            if (m_Nodes != null) {
               m_DisabledVertexArray = new boolean[m_Nodes.length];
            }
        }

        // Clears all flags, then marks every vertex used by any disabled triangle. For example, if
        // triangle 1 is disabled with indices 3, 4, 5, vertices 3, 4 and 5 are marked even if
        // vertex 4 also belongs to an enabled triangle.
        Arrays.fill( m_DisabledVertexArray, false );

        for (int i=0; i < m_DisabledTriangleArray.length; i++ ) {
            if ( m_DisabledTriangleArray[i] ) {
                
                m_DisabledVertexArray[m_Indices[3*i]] = true;
                m_DisabledVertexArray[m_Indices[(3*i)+1]] = true;
                m_DisabledVertexArray[m_Indices[(3*i)+2]] = true;
                
            }
        }

    }

     /**********************************************************************************************************************
     **
     ** Returns the appearance of the model.
     **
     ***********************************************************************************************************************/
    @Override
    public Appearance getAppearance() {

        Appearance ap = null;
        // Uses the model's current fields, including m_Shiny as getShape3D last left it.
        ap = createAppearance( m_Color, m_Fill, m_Shiny, m_UseColorMap );

        return ap;
        
    }

    /**********************************************************************************************************************
     **
     ** Returns the coordinates of all points in the currently created selection. If no point has been selected the
     ** coordinates of all points are returned. If vertices in the selection are disabled they will not be returned.
     **
     ** @return                        An array of points representing selected vertices
     **
     ***********************************************************************************************************************/
    @Override
    public Point3d[] getPointsInSelection() {

        Point3d[] selection = null;

        // Vertex flags are refreshed first, so points cut since the last call are left out.
        createDisabledVerticesArray();

        if ( m_SelectionIndices != null ) {

            // The first pass counts the points to keep so the result array has the exact size; the
            // second pass fills it. For example, selection {2, 5, 7} with vertex 5 disabled gives
            // two points.
            int count = 0;
            for ( int i = 0; i < m_SelectionIndices.length; i++ ) {
                if ( m_DisabledVertexArray == null || !m_DisabledVertexArray[m_SelectionIndices[i]] ) {
                    count++;
                }
            }

            selection = new Point3d[count];

            int index = 0;
            for ( int i = 0; i < m_SelectionIndices.length; i++ ) {
                if ( m_DisabledVertexArray == null || !m_DisabledVertexArray[m_SelectionIndices[i]] ) {
                    // Each point is converted into a new double-precision Point3d, so callers get
                    // separate objects and not the stored vertices.
                    selection[index++] = new Point3d( m_Nodes[m_SelectionIndices[i]] );
                }
            }
        } else {

            // With no selection, every enabled vertex is returned; null entries in m_Nodes are
            // skipped in both passes.
            int count = 0;

            for ( int i = 0; i < m_Nodes.length; i++ ) {
                if ( m_Nodes[i] != null && ( m_DisabledVertexArray == null || !m_DisabledVertexArray[i] ) ) {
                    count++;
                }
            }

            selection = new Point3d[count];

            int index = 0;
            for ( int i = 0; i < m_Nodes.length; i++ ) {
                if ( m_Nodes[i] != null && ( m_DisabledVertexArray == null || !m_DisabledVertexArray[i] ) ) {
                    selection[index++] = new Point3d( m_Nodes[i] );
                }
            }
        }

        return selection;
        
    }

    /**********************************************************************************************************************
     **
     ** Sets the array of points of the current selection.
     **
     ** @par_indices               The vertex indices to set as the new points to select
     ** @par_eraserOperation       If set to 'true' the points corresponding to indices will be removed from selection.
     **
     ***********************************************************************************************************************/
    @Override
    public void setPointsInSelection( int[] par_indices, boolean par_eraserOperation ) {

        // There are three cases: erase, a first selection that takes over the caller's array as
        // is, and a merge that appends new indices.
        if ( par_eraserOperation ) {

            erasePointSelection( par_indices );
            
        } else if ( m_SelectionIndices == null ) {
            m_SelectionIndices = par_indices;
        } else {

            // The merge leaves out incoming indices that are already selected and appends the rest
            // after the old entries. For example, selection {1, 2} plus input {2, 3} becomes {1,
            // 2, 3}. Incoming indices are checked only against the existing selection, not against
            // each other.
            boolean[] removeIndices = new boolean[par_indices.length];
            Arrays.fill( removeIndices, false );
            int trueCount = 0;

            for ( int i = 0; i < par_indices.length; i++ ) {
                for ( int j = 0; j < m_SelectionIndices.length; j++ ) {
                    if ( par_indices[i] == m_SelectionIndices[j] ) {
                        removeIndices[i] = true;
                        trueCount++;
                        break;
                    }
                }
            }

            // Sized for the indices that survive; when nothing matched, par_indices itself is used
            // as is.
            int[] newIndices = new int[par_indices.length - trueCount];

            if ( trueCount > 0 ) {
                int j = 0;
                for ( int i = 0; i < removeIndices.length; i++ ) {
                    if ( !removeIndices[i] ) {
                        newIndices[j] = par_indices[i];
                        j++;
                    }
                }
            } else {
                newIndices = par_indices;
            }

            // The old entries are saved first because m_SelectionIndices is replaced by the larger
            // array before they are copied back in.
            int[] tempIndices = new int[m_SelectionIndices.length];

            System.arraycopy( m_SelectionIndices, 0, tempIndices, 0, m_SelectionIndices.length );
            m_SelectionIndices = new int[tempIndices.length + newIndices.length];
            System.arraycopy( tempIndices, 0, m_SelectionIndices, 0, tempIndices.length );
            System.arraycopy( newIndices, 0, m_SelectionIndices, tempIndices.length, newIndices.length );
            
        }

    }

    /**
     * Removes every selection entry equal to any given index. For example, {1, 2, 3, 2} erased
     * with {2} becomes {1, 3}. With no current selection, nothing happens.
     */
    private void erasePointSelection( int[] par_indices ) {

        if ( m_SelectionIndices != null ) {

            boolean[] removeIndices = new boolean[m_SelectionIndices.length];
            Arrays.fill( removeIndices, false );

            int trueCount = 0;

            for ( int i = 0; i < m_SelectionIndices.length; i++ ) {
                // The break flags each selection slot at most once, so trueCount stays in step
                // with the flags even if par_indices holds duplicates.
                for ( int j = 0; j < par_indices.length; j++ ) {
                    if ( par_indices[j] == m_SelectionIndices[i] ) {
                        removeIndices[i] = true;
                        trueCount++;
                        break;
                    }
                }
            }

            // When nothing matched, the selection array is left as it is.
            if ( trueCount > 0 ) {

                // Kept entries are copied from this snapshot because m_SelectionIndices is
                // replaced by the smaller array before it is filled.
                int[] tempIndices = new int[m_SelectionIndices.length];

                System.arraycopy( m_SelectionIndices, 0, tempIndices, 0, m_SelectionIndices.length );

                m_SelectionIndices = new int[tempIndices.length - trueCount];

                if ( trueCount > 0 ) {
                    int j = 0;
                    for ( int i = 0; i < removeIndices.length; i++ ) {
                        if ( !removeIndices[i] ) {
                            m_SelectionIndices[j] = tempIndices[i];
                            j++;
                        }
                    }
                }
            }
        }
        
    }

    /**********************************************************************************************************************
     **
     ** Sets the current point selection to null.
     **
     ***********************************************************************************************************************/
    @Override
    public void clearPointSelection() {
        // Null afterwards means every point counts as selected in the methods that read the
        // selection.
        m_SelectionIndices = null;
    }

    @Override
    public int[] getIndicesInSelection() {
        // Returns the live array, or null when there is no selection.
        return m_SelectionIndices;
    }

    @Override
    public boolean getShowSelectionAsAppearance() {
        return false;
    }

    /**********************************************************************************************************************
     **
     ** Does nothing in this implementation.
     **
     ***********************************************************************************************************************/
    @Override
    public void cutData( int[] par_pointsInfo ) {
    }

    /**********************************************************************************************************************
     **
     ** Resets the disabled triangle and vertex arrays.
     **
     ***********************************************************************************************************************/
    @Override
    public void resetCut() {

        // A null flag array means no geometry has been built with flags yet, so there is nothing
        // to re-enable.
        if ( m_DisabledTriangleArray == null ) {
            return;
        }
        
        // Re-enables every triangle in place; the geometry on screen keeps its cut until
        // getShape3D builds new geometry.
        Arrays.fill( m_DisabledTriangleArray, false );
        
        if ( m_DisabledVertexArray != null ) {
            Arrays.fill( m_DisabledVertexArray, false );
        }
        
        // Marks the cut as changed so code that reads isCutDirty knows the flags no longer match
        // the last build.
        m_IsCutDirty = true;

    }

    public boolean isCutDirty() {
        return m_IsCutDirty;
    }

    @Override
    public Point3f[] getNodes() {
        return m_Nodes;
    }

    /**********************************************************************************************************************
     **
     ** Sets the disabled triangle array and resets the disabled vertex array.
     **
     ***********************************************************************************************************************/
    @Override
    public void setDisabledTriangleArray( boolean[] par_disabledTriangles ) {

        // Stores the caller's array by reference. Vertex flags are only cleared here;
        // getDisabledVerticesArray and getPointsInSelection derive them again from the new
        // triangle flags. This requires m_Nodes, and so a previous createGeometry call.
        m_DisabledTriangleArray = par_disabledTriangles;
        
        if ( m_DisabledVertexArray == null ){
            m_DisabledVertexArray = new boolean[m_Nodes.length];
        }
        
        Arrays.fill( m_DisabledVertexArray, false );
        m_IsCutDirty = true;

    }

    /**********************************************************************************************************************
     **
     ** Resets the colors to a plain appearance.
     **
     ***********************************************************************************************************************/
    public void resetColors() {

        // The flag is read by updateColors inside updateData, which paints dark gray over the
        // vertices of enabled triangles.
        m_ResetColors = true;
        updateGeometry();
        
    }

    /**********************************************************************************************************************
     **
     ** Sets the internal selection color flag which indicates selected and already selected vertices in different colors.
     **
     ***********************************************************************************************************************/
    public void setUseSelectionColor() {

        // The flag is read once by updateColors, unless a reset or the color map takes priority.
        m_UseSelectionColor = true;
        updateGeometry();
        
    }

    /**********************************************************************************************************************
     **
     ** Sets the shapes's Color definition. The color definition is a field of colors with one color per vertex.
     **
     ***********************************************************************************************************************/
    public void setColors( Color3f[] par_colors ) {

        // m_Colors3f must already hold at least par_colors.length slots, one per vertex from
        // createGeometry; the copied colors appear only while m_UseColorMap is set.
        System.arraycopy( par_colors, 0, m_Colors3f, 0, par_colors.length );
        updateGeometry();

    }

    /**********************************************************************************************************************
     **
     ** Updates the shape's colors.
     **
     ***********************************************************************************************************************/
    public void updateColors() {

        // Default dark gray, the same color createGeometry starts the buffer with.
        Color c = Color.DARK_GRAY;
        float[] defColor = new float[3];
        defColor[0] = (float) c.getRed() / 255;
        defColor[1] = (float) c.getGreen() / 255;
        defColor[2] = (float) c.getBlue() / 255;

        // Order of priority: a reset comes first, then the color map, then the selection color. A
        // reset changes only the vertices of enabled triangles; vertices used only by disabled
        // triangles keep their current color.
        if ( m_ResetColors ) {

            for ( int i = 0; i < m_RefIndices.length; i++ ) {
                System.arraycopy( defColor, 0, m_Colors, 3 * m_RefIndices[i], 3 );
            }

            m_ResetColors = false;
            
        } else {

            //Displays the color map.
            if ( m_UseColorMap ) {

                // Copies one color per vertex into the buffer; every slot of m_Colors3f must have
                // been filled by setColors.
                for ( int i = 0; i < m_Colors3f.length; i++ ) {

                    m_Colors[3 * i] = m_Colors3f[i].x;
                    m_Colors[3 * i + 1] = m_Colors3f[i].y;
                    m_Colors[3 * i + 2] = m_Colors3f[i].z;
                    
                }
            } else if ( m_UseSelectionColor ) {

                //Colors only vertices of enabled triangles.
                float[] selectionColor = new float[3];
                selectionColor[0] = (float) m_SelectionColor.getRed() / 255;
                selectionColor[1] = (float) m_SelectionColor.getGreen() / 255;
                selectionColor[2] = (float) m_SelectionColor.getBlue() / 255;

                // With no selection, every vertex of an enabled triangle gets the selection color.
                // Otherwise those vertices go back to gray first, and then each selected vertex is
                // painted, so earlier selection color never lingers.
                if ( m_SelectionIndices == null ) {
                    for ( int i = 0; i < m_RefIndices.length; i++ ) {
                        System.arraycopy( selectionColor, 0, m_Colors, 3 * m_RefIndices[i], 3 );
                    }
                } else {

                    for ( int i = 0; i < m_RefIndices.length; i++ ) {
                        System.arraycopy( defColor, 0, m_Colors, 3 * m_RefIndices[i], 3 );
                    }

                    for ( int i = 0; i < m_SelectionIndices.length; i++ ) {
                        System.arraycopy( selectionColor, 0, m_Colors, 3 * m_SelectionIndices[i], 3 );
                    }
                }

                // Clearing the flag means a later update leaves the colors alone unless it is
                // asked again.
                m_UseSelectionColor = false;
                
            }
        }
        
    }

    /**********************************************************************************************************************
     **
     ** Updates the referenced color data of the shape's geometry.
     **
     ***********************************************************************************************************************/
    public void updateGeometry() {

        // m_Shape must come from getShape3D. Java 3D runs the updater synchronously, and changes
        // to by-reference data of live geometry are meant to be made inside it.
        GeometryArray geometryArray = (GeometryArray) m_Shape.getGeometry();
        geometryArray.updateData( new GeometryUpdater() {

            @Override
            public void updateData( Geometry par_geometry ) {
                updateColors();
            }
        } );
        
    }

    /**********************************************************************************************************************
     **
     ** Creates the selection representation.
     **
     ** @return                       A shape which represents the currently selected point set, though with larger size
     **
     ***********************************************************************************************************************/
    @Override
    public Shape3D getSelectionShape3D( Color par_color ) {

        // Returns null for an empty selection, because no point geometry is built.
        GeometryArray pointArray = createSelectionGeometryInfo();

        if ( pointArray == null ) {
            return null;
        }

        // The color channels are scaled from 0 to 255 down to 0 to 1 (for example, 255 becomes
        // 1.0) and drawn as 5-pixel points.
        Shape3D selectionShape = new Shape3D( pointArray,
                                              createPointAppearance( (float) par_color.getRed() / 255, (float) par_color.getGreen() / 255, (float) par_color.getBlue() / 255, 5.0f ) );

        selectionShape.setCapability( Shape3D.ALLOW_APPEARANCE_READ );
        selectionShape.setCapability( Shape3D.ALLOW_APPEARANCE_WRITE );
        selectionShape.setCapability( Shape3D.ALLOW_GEOMETRY_READ );
        selectionShape.setCapability( Shape3D.ALLOW_GEOMETRY_WRITE );

        selectionShape.setCapability( Shape3D.ALLOW_APPEARANCE_OVERRIDE_READ );
        selectionShape.setCapability( Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE );

        return selectionShape;
        
    }

    /**********************************************************************************************************************
     **
     ** Creates a point array as geometry from the currently activated selection.
     **
     ** @return                       The point array to use as the new selection geometry
     **
     ***********************************************************************************************************************/
    public GeometryArray createSelectionGeometryInfo() {

        Point3f[] pointsArr = null;

        // With no selection, one point is added per index entry, so a vertex shared by six
        // triangles appears six times, and vertices of disabled triangles are included too.
        if ( m_SelectionIndices == null ) {

            //All points to be selected in case currently no points are in selection.
            pointsArr = new Point3f[m_Indices.length];

            for ( int i = 0; i < m_Indices.length; i++ ) {
                pointsArr[i] = m_Nodes[m_Indices[i]];
            }
        } else {

            //Only points contained in the current selection are put into the geometry field.
            pointsArr = new Point3f[m_SelectionIndices.length];

            for ( int i = 0; i < m_SelectionIndices.length; i++ ) {
                pointsArr[i] = m_Nodes[m_SelectionIndices[i]];
            }

        }

        // An empty selection yields no geometry, which getSelectionShape3D handles by returning
        // null.
        if ( pointsArr.length == 0 ) {
            return null;
        }
        // A plain coordinate-only point array; its color comes from the appearance, not from the
        // vertices.
        PointArray pa = new PointArray( pointsArr.length, PointArray.COORDINATES );
        pa.setCoordinates( 0, pointsArr );
        return pa;
        
    }

    /**
     * Builds an unlit appearance: with no material, the flat ColoringAttributes color is used for
     * the points.
     */
    private Appearance createPointAppearance( float par_r,
                                              float par_g,
                                              float par_b,
                                              float par_pointSize ) {

        Appearance appear = new Appearance();

        PointAttributes pointAttributes = new PointAttributes();
        // Antialiasing draws the points as smoothed dots of the requested size instead of
        // hard-edged squares.
        pointAttributes.setPointSize( par_pointSize );
        pointAttributes.setPointAntialiasingEnable( true );
        appear.setPointAttributes( pointAttributes );

        ColoringAttributes ca = new ColoringAttributes();
        ca.setColor( par_r, par_g, par_b );

        appear.setColoringAttributes( ca );

        return appear;
        
    }

    /**********************************************************************************************************************
     **
     ** Does nothing in this implementation.
     **
     ***********************************************************************************************************************/
    public void removeSinglePoints( Point3d[] par_points ) {
    }

}
