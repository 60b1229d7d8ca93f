/*
 * Swing window around a Java 3D canvas that shows debug geometry, such as arrows, spheres, disks,
 * triangles, grids, meshes, point clouds and text labels, next to a set of coordinate axes. The
 * constructor builds the frame, creates a SimpleUniverse on a canvas whose postRender paints
 * labels at their projected screen positions, makes the root BranchGroup live, and then places the
 * camera through changeView. Static factory methods build detached nodes, and the instance add
 * methods wrap each one in its own BranchGroup under m_Scene. Mouse drag and wheel handlers change
 * the orbit fields and call changeView again. replaceGeometry and replacePointArray each keep one
 * detachable group, which they swap out on every call.
 */
package elterel;

import com.sun.j3d.utils.geometry.Cone;
import com.sun.j3d.utils.geometry.Cylinder;
import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.Sphere;
import com.sun.j3d.utils.image.TextureLoader;
import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Random;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.J3DGraphics2D;
import javax.media.j3d.LineArray;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.PointArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.vecmath.Color3f;
import javax.vecmath.Color4f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import tallelio.MAT;

public class Debug3D extends JFrame {
	
	static Debug3D m_Instance;
	
	private Canvas3D m_Canvas;
	private JPanel m_DrawingPanel;
	private SimpleUniverse m_Universe = null;
	private BranchGroup m_Scene = null;
	private Point m_PreviousMousePoint;
	/**
	 * Orbit camera state read by changeView: m_Rotation is degrees about Z, m_Tilt is degrees
	 * about X (negated when applied), m_Distance is the offset along the camera's own Z axis, and
	 * m_X, m_Y, m_Z shift the orbit in the rotated frame.
	 */
	private double m_Rotation = 200;
	private double m_Tilt = -45;
	private double m_Distance = 40;
	private double m_Zoom = 5;
	/**
	 * Field of view in degrees, converted to radians in changeView.
	 */
	private double m_FOV = 45;
	private double m_X;
	private double m_Y;
	private double m_Z;
	private double m_EyePos;
	
	/**
	 * Read by postRender on the Java 3D render thread and written by addLabel from the caller's
	 * thread, so both sides synchronize on the list itself.
	 */
	private LinkedList<Label> m_Labels = new LinkedList<>();
	
	
	/**
	 * Converts the 0..255 AWT channels to 0..1, so Color.RED becomes (1,0,0). With flat set, the
	 * diffuse colour is black and the emissive colour carries the colour, so the object looks the
	 * same under any light. Otherwise the colour is diffuse and the object is shaded by the
	 * lights.
	 */
	private static Appearance createAppearance(java.awt.Color c, boolean flat) {
		
		Appearance ap = new Appearance();
		Color3f cf = new Color3f(c.getRed() / 255f, c.getGreen() / 255f, c.getBlue() / 255f);
		Color3f bf = new Color3f(0f, 0f, 0f);

		Color3f ac = cf;
		Color3f dc = flat ? bf : cf;
		Color3f ec = flat ? cf : bf;
		Color3f sc = new Color3f(.1f ,.1f, .1f);
		
		// This colour is what shows when lighting is off; ALLOW_COLOR_WRITE lets it be changed
		// once the node is live.
		ColoringAttributes colorAtt = new ColoringAttributes(cf, ColoringAttributes.NICEST);
		colorAtt.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
		ap.setColoringAttributes(colorAtt);

		// Material's argument order is ambient, emissive, diffuse, specular, shininess, so ec goes
		// second and dc third; 128 is the top of Java 3D's shininess range.
		Material m = new Material(ac, ec, dc, sc,128);
		ap.setMaterial(m);			
		return ap;
	}

	public static Node createSphere(java.awt.Color color, Point3d pos, double radius) {

		// A zero radius becomes 0.05 so the marker stays visible; a negative radius is passed on
		// unchanged.
		if (radius == 0) radius = 0.05;
		
		// Sphere is built at the origin, so the enclosing TransformGroup's translation alone
		// places it at pos.
		Sphere sphere = new Sphere((float) radius, 3, createAppearance(color, false));
		TransformGroup TG = new TransformGroup();
		TG.addChild(sphere);
		Transform3D TM = new Transform3D();
		TM.setTranslation(new Vector3d(pos));
		TG.setTransform(TM);
		return TG;
	}

	/**
	 * Create a transform that will move and rotate so that a vector originated at p1 in
	 * orientation d1 will end up at p2 in orientation d2
	 * @param p1
	 * @param d1
	 * @param p2
	 * @param d2
	 * @return
	 */
	public static Transform3D align(Point3d p1, Vector3d d1, Point3d p2, Vector3d d2) {
		// rot.mul(mov) forms rot*mov, so the translation by p2-p1 applies first and the rotation
		// turns about an axis through p2. The axis d1×d2 with angle(d1,d2) in [0,π] turns d1 onto
		// d2; for d1=(0,1,0) and d2=(1,0,0) the axis is (0,0,-1) and the angle π/2, which carries
		// +Y to +X.
		Transform3D mov = new Transform3D();
		mov.setTranslation(new Vector3d(p2.x - p1.x, p2.y - p1.y, p2.z - p1.z));
		Vector3d a = new Vector3d();
		a.cross(d1, d2);
		double t = d1.angle(d2);
		Transform3D rot = rotateAboutAxis(p2, a, t);
		rot.mul(mov);
		return rot;
	}
	/**
	 * Axis-angle (Rodrigues) rotation matrix. The axis is copied before normalizing so the
	 * caller's vector keeps its length. For axis (0,0,1) and angle π/2, C=0 and S=1, which gives
	 * rows (0,-1,0), (1,0,0), (0,0,1) and maps (1,0,0) to (0,1,0).
	 */
	public static Transform3D rotateAboutAxis(Vector3d axis, double angle) {
	 	axis = new Vector3d(axis);
	 	axis.normalize();
	 	Transform3D T3 = new Transform3D();
	 	double C = Math.cos(angle);
	 	double S = Math.sin(angle);
	 	Matrix4d m = new Matrix4d(
	 		C+axis.x*axis.x*(1-C), axis.x*axis.y*(1-C)-axis.z*S, axis.x*axis.z*(1-C)+ axis.y*S, 0,  
	 		axis.x*axis.y*(1-C)+axis.z*S, C+axis.y*axis.y*(1-C), axis.y*axis.z*(1-C)-axis.x*S, 0,  
	 		axis.x*axis.z*(1-C)-axis.y*S,  axis.y*axis.z*(1-C)+axis.x*S, C+axis.z*axis.z*(1-C),  0, 
	 		0, 0, 0, 1
	 	);
	 	T3.set(m);
	 	return T3;
	}
	public static Transform3D rotateAboutAxis(Point3d pos, Vector3d dir, double angle) {
	 	// Translate pos to origin, rotate, translate back
		Transform3D m1 = new Transform3D();
		m1.setTranslation(new Vector3d(-pos.x, -pos.y, -pos.z));
		Transform3D rot = rotateAboutAxis(dir, angle);
		Transform3D m2 = new Transform3D();
		m2.setTranslation(new Vector3d(pos.x, pos.y, pos.z));
		// m2*rot*m1 applies m1 first, so pos itself maps to pos and every other point turns around
		// the line through pos along dir.
		m2.mul(rot);
		m2.mul(m1);
		return m2;
	}
	/**
	 * Construct a disk of a given color, centered at a position, facing a direction, of a given radius
	 * @param color
	 * @param position
	 * @param direction
	 * @param radius
	 * @return
	 */
	private Node createDisk(java.awt.Color color, Point3d position, Vector3d direction, float radius) {
		
		double l = direction.length();
		Appearance ap = createAppearance(color, false);
		// Height radius/1000 makes a near-flat cylinder along Y; the direction's length has no
		// effect on the disk's size.
		Cylinder cyl = new Cylinder(radius, radius/1000, 3, 16,1,  ap);
		
		// Offset shift the cylinder upwards
		TransformGroup cylTG = new TransformGroup();
		cylTG.addChild(cyl);
		Transform3D cylTM = new Transform3D();

		// Cylinder is centred on the origin, so lifting it by half its height puts its bottom face
		// on the plane through position.
		cylTM.setTranslation(new Vector3d(0, radius/1000*0.5, 0));
		cylTG.setTransform(cylTM);
		
		TransformGroup t = new TransformGroup();
		// Source direction is nudged off the Y axis so its cross product with a target exactly
		// along Y is small but not zero, which keeps the rotation axis usable for align.
		Transform3D AT = align(new Point3d(), new Vector3d(0.000001,1,0.0000001), position, direction);
		Transform3D ST = new Transform3D();
		AT.mul(ST);
		t.setTransform(AT);
		t.addChild(cylTG);

		return t;
	}
   /**
    * Builds along +Y from the origin and then aligns +Y with direction at position; when stemp is
    * false only the cone is drawn.
    */
   public static Node createArrow(java.awt.Color color, Point3d position, Vector3d direction, boolean stemp) {
		double l = direction.length();
		Appearance ap = createAppearance(color, false);
		Cylinder cyl = new Cylinder(.01f, (float) l-.2f, 3, 16,1,  ap);
		Cone cone = new Cone(.1f, .3f, 3, 16, 1, ap);
		
		// Offset shift the cone upwards
		TransformGroup coneTG = new TransformGroup();
		coneTG.addChild(cone);
		Transform3D coneTM = new Transform3D();

		// Cone is centred, so for l=1 its centre sits at 0.9 and its 0.3 height spans 0.75 to
		// 1.05, overlapping the stem top and reaching just past the vector's end.
		coneTM.setTranslation(new Vector3d(0, (float) l-.2f + 0.1, 0));
		coneTG.setTransform(coneTM);
		
		TransformGroup t = new TransformGroup();
		Transform3D AT = align(new Point3d(), new Vector3d(0.0001,1,0.0001), position, direction);
		Transform3D ST = new Transform3D();
		AT.mul(ST);
		t.setTransform(AT);
		
		if (stemp) {
			TransformGroup cylTG = new TransformGroup();
			cylTG.addChild(cyl);
			Transform3D cylTM = new Transform3D();
			cylTM.setTranslation(new Vector3d(0, ((float) l-.2f )*0.5, 0));
			cylTG.setTransform(cylTM);
			t.addChild(cylTG);
		}
		t.addChild(coneTG);
		return t;
	}

	/**
	 * Unit normal of (end1-origin)×(end2-origin), so the sign follows the winding: origin (0,0,0),
	 * end1 (1,0,0) and end2 (0,1,0) give (0,0,1).
	 */
	static Vector3f normal(Point3f origin, Point3f end1, Point3f end2) {
		Vector3f d1 = new Vector3f(end1);
		Vector3f d2 = new Vector3f(end2);
		Vector3f v = new Vector3f(origin);
		d1.sub(v);
		d2.sub(v);
		Vector3f n = new Vector3f();
		n.cross(d1, d2);
		n.normalize();
		return n;
	}
	/**
	 * Same as the float version, with the double points narrowed to float.
	 */
	static Vector3f normal(Point3d origin, Point3d end1, Point3d end2) {
		Vector3f d1 = new Vector3f(end1);
		Vector3f d2 = new Vector3f(end2);
		Vector3f v = new Vector3f(origin);
		d1.sub(v);
		d2.sub(v);
		Vector3f n = new Vector3f();
		n.cross(d1, d2);
		n.normalize();
		return n;
	}

	public static Vector3f normal(Point3f[] nodes, int i, int j, int k) {
		return normal(nodes[i],nodes[j], nodes[k]);
	}
	public static Vector3f normal(Point3d[] nodes, int i, int j, int k) {
		return normal(nodes[i],nodes[j], nodes[k]);
	}
	/**
	 * Writes one triangle at i and returns the next free slot, or returns i unchanged when any
	 * corner is the shared nullPoint. The test is by reference, so a real point at (0,0,0) is
	 * never taken as missing.
	 */
	static int addIndex(Point3f nullPoint, int i, int[] indices, Point3f[] nodes, int v1, int v2, int v3) {
		if (nodes[v1] == nullPoint || nodes[v2] == nullPoint || nodes[v3] == nullPoint) {
		}
		else {
			indices[i++] = v1; indices[i++] = v2; indices[i++] = v3;
		}
		return i;
	}
	/**
	 * If building the indexed array throws, the trace is printed and null is returned without any
	 * appearance. Both faces are drawn, back-face normals flipped, and fill picks solid faces or
	 * outlines.
	 */
	public static Shape3D createShape(boolean fill, java.awt.Color c, BufferedImage textureImage, GeometryInfo gi) {
		Shape3D node = null;
		try {
			node = new Shape3D(gi.getIndexedGeometryArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
		Appearance apperance = createAppearance(c, false);
		PolygonAttributes polygonAtt = new PolygonAttributes();

		polygonAtt.setCullFace(PolygonAttributes.CULL_NONE);
		polygonAtt.setBackFaceNormalFlip(true);
		polygonAtt.setPolygonMode(fill ? PolygonAttributes.POLYGON_FILL : PolygonAttributes.POLYGON_LINE);

		apperance.setPolygonAttributes(polygonAtt);

		
		if (textureImage != null) {
			TextureLoader loader = new TextureLoader(textureImage, 5, null);
			Texture texture = loader.getTexture();
			texture.setBoundaryModeT(Texture.CLAMP);
			// REPLACE makes texels override the lit material colour; only the T coordinate is
			// clamped.
			apperance.setTexture(texture);
			TextureAttributes ta = new TextureAttributes();
			ta.setTextureMode(TextureAttributes.REPLACE);
			apperance.setTextureAttributes(ta);					
		}

		
		// Replaces the ColoringAttributes that createAppearance set, with Gouraud shading and the
		// default colour.
		ColoringAttributes coloringAtt = new ColoringAttributes();
		coloringAtt.setShadeModel(ColoringAttributes.SHADE_GOURAUD);
		apperance.setColoringAttributes(coloringAtt);

		// Give the shape 3D an Appearance
		if (node != null) node.setAppearance(apperance);

		return node;
	}
	/**
	 * Returns a 20×20 row-major grid (index i*c+j) of points with x,y in [-0.5,0.5] on the unit
	 * sphere's +Z cap, z = sqrt(1-x²-y²), which suits createMesh(t, 20, 20). The corner
	 * (-0.5,-0.5) gets z ≈ 0.707.
	 */
	public static Point3d[] createTestMesh() {
		Random rnd = new Random();
		double R= 1;
		int r = 20;
		int c = 20;
		Point3d[] t = new Point3d[r*c];
		for (int i = 0; i < r; i++) {
			for (int j = 0; j < c; j++) {
				double y = (double) i / (r-1) - .5;
				double x = (double) j / (c-1) - .5;
				double R2 = Math.sqrt(R*R-x*x);
				double z = Math.sqrt(R2*R2-y*y);
				t[i*c+j] = new Point3d((float) x,(float) y,(float) z);
			}//for j
		}//for i
		
		return t;
	}
 
	/**
	 * Reads components 1 to 3 of each MAT as x, y, z.
	 */
	public static Shape3D createGrid(java.awt.Color c, int w, int h, MAT p, MAT vw, MAT vh) {
		return createGrid(c, w, h, asPoint3d(p), asVector3d(vw), asVector3d(vh));
	}
	
	/**
	 * Create a grid
	 * 
	 * @param c    color of the grid
	 * @param w    number of lines in the width direction
	 * @param h    number of lines in the length direction
	 * @param p     origin
	 * @param vw   vector to add rows to
	 * @param vh   vector to add lines to
	 * @return
	 */
	public static Shape3D createGrid(java.awt.Color c, int w, int h, Point3d p, Vector3d vw, Vector3d vh) {
		Vector3d t1 = new Vector3d();
		Vector3d t2 = new Vector3d();
		Point3d t = new Point3d();
		
		Appearance app = new Appearance();
		ColoringAttributes ca = new ColoringAttributes(new Color3f(c), ColoringAttributes.SHADE_FLAT);
		app.setColoringAttributes(ca);
		
		// w+1 lines run along vh from p+i*vw to p+i*vw+h*vh, and h+1 lines run along vw; for w=2,
		// h=3 that is 7 segments and 14 points. No material is set, so the grid is unlit and drawn
		// in the flat colour.
		int n = 2 * ((w + 1) + (h + 1)); // each line segment is two points
		LineArray pla = new LineArray(n, LineArray.COORDINATES);
		Point3f[] plaPts = new Point3f[n];
		
		int j = 0;
		for(int i=0; i<=w; i++) {
			// t1, t2 and t are scratch values reset before each point, so their order of reuse
			// doesn't matter.
			t1.set(vw);
			t1.scale(i);
			t2.set(vh);
			t2.scale(0);
			t.set(p);
			t.add(t1);
			t.add(t2);
			plaPts[j++] = new Point3f(t);
			t.set(p);
			t1.set(vw);
			t1.scale(i);
			t2.set(vh);
			t2.scale(h);
			t.set(p);
			t.add(t1);
			t.add(t2);
			plaPts[j++] = new Point3f(t);
		}
		for(int i=0; i<=h; i++) {
			t1.set(vh);
			t1.scale(i);
			t2.set(vw);
			t2.scale(0);
			t.set(p);
			t.add(t1);
			t.add(t2);
			plaPts[j++] = new Point3f(t);
			t.set(p);
			t1.set(vh);
			t1.scale(i);
			t2.set(vw);
			t2.scale(w);
			t.set(p);
			t.add(t1);
			t.add(t2);
			plaPts[j++] = new Point3f(t);
		}
		pla.setCoordinates(0, plaPts);

		return new Shape3D(pla, app);
	}
	/**
	 * All three vertices share one face normal taken from the 0,1,2 winding. offset becomes the
	 * polygon depth offset; addLine passes -0.5 so its outline is drawn in front of coplanar
	 * faces.
	 */
	private static Node createTriangle(java.awt.Color c, boolean flat, boolean fill, double offset, Point3d[] nodes) {
		GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
		int[] indices = new int[] { 0, 1, 2} ;
		Vector3f[] normals = new Vector3f[3];
		normals[0] = new Vector3f();
		normals[1] = new Vector3f();
		normals[2] = new Vector3f();
		Vector3f n1 = normal(nodes, 0, 1, 2);
		normals[0] = n1 ;
		normals[1] = n1 ;
		normals[2] = n1 ;
		gi.setCoordinates(nodes);
		gi.setCoordinateIndices(indices);
		gi.setNormals(normals);
		gi.setNormalIndices(indices);

		Shape3D node = new Shape3D(gi.getIndexedGeometryArray());
		Appearance apperance = createAppearance(c, flat);
		PolygonAttributes polygonAtt = new PolygonAttributes();

		polygonAtt.setCullFace(PolygonAttributes.CULL_NONE);
		polygonAtt.setBackFaceNormalFlip(true);
		polygonAtt.setPolygonMode(fill ? PolygonAttributes.POLYGON_FILL : PolygonAttributes.POLYGON_LINE);
		polygonAtt.setPolygonOffset((float) offset);

		apperance.setPolygonAttributes(polygonAtt);

		ColoringAttributes ca = new ColoringAttributes();
		ca.setShadeModel(ColoringAttributes.SHADE_GOURAUD);
		ca.setColor(new Color3f(255,0,0));

		// Give the shape 3D an Appearance
		node.setAppearance(apperance);

		return node;
	}
	/**
	 * Builds the shape only from gi and c, with an emissive (flat) appearance, both faces drawn
	 * and Gouraud shading.
	 */
	public Shape3D createShape(GeometryInfo gi, java.awt.Color c, int adjustColor, Point3f[] surface, int rows, int cols) {

		Shape3D node = new Shape3D(gi.getIndexedGeometryArray());

		Appearance apperance = createAppearance(c, true);
		PolygonAttributes polygonAtt = new PolygonAttributes();

		polygonAtt.setCullFace(PolygonAttributes.CULL_NONE);
		polygonAtt.setBackFaceNormalFlip(true);

		apperance.setPolygonAttributes(polygonAtt);

		ColoringAttributes coloringAtt = new ColoringAttributes();
		coloringAtt.setShadeModel(ColoringAttributes.SHADE_GOURAUD);

		apperance.setColoringAttributes(coloringAtt);

		// Give the shape 3D an Appearance
		node.setAppearance(apperance);

		return node;
	}

	/**
	 * Same as the four-argument form without texture coordinates.
	 */
	public static GeometryInfo createMesh(Point3d[] nodes3d, int r, int c) {
		return createMesh(nodes3d, r, c, false);
	}
	/**
	 * 
	 * @param nodes3d a 3D points corresponding to the mesh
	 * @param r height of the mesh
	 * @param c  width of the mesh
	 * @return the geometry info of the triangulated mesh
	 */
	public static GeometryInfo createMesh(Point3d[] nodes3d, int r, int c, boolean texture) {

		// nodes3d is row-major with r rows of c points and needs at least r*c entries. Null
		// entries map to the single nullPoint, so addIndex drops every triangle that touches them;
		// r or c equal to 1 gives no triangles.
		Point3f nullPoint = new Point3f();
		Point3f[] nodes = new Point3f[nodes3d.length];
		for (int i=0; i < nodes.length; i++)
			if (nodes3d[i] == null)
				nodes[i] = nullPoint;
			else
				nodes[i] = new Point3f(nodes3d[i]);
		GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
		// Sized for the full two triangles per cell, then trimmed to ic below once missing points
		// have removed some.
		int[] indices = new int[6*(r-1)*(c-1)];
		int ic = 0;
		for (int i = 0; i < r-1; i++) {
			for (int j = 0; j < c-1; j++) {		
				// Each cell splits along its (i+1,j)-(i,j+1) diagonal; for r=c=2 with nodes 0..3
				// this gives triangles (0,2,1) and (3,1,2).
				ic = addIndex(nullPoint, ic, indices, nodes, i*c+j,(i+1)*c+j, i*c+(j+1));
				ic = addIndex(nullPoint, ic, indices,nodes, (i+1)*c+(j+1),i*c+(j+1),(i+1)*c+j);
			}//for j
		}//for i
		
	
		int tc = ic/3;
        int[] t = new int[ic];
        System.arraycopy(indices, 0, t, 0, ic);
        indices = t;

        // Vertex normals sum the unit face normals of every triangle that uses the vertex and are
        // then normalized, so each adjacent face counts equally. Normal indices reuse the
        // coordinate indices because there is one normal per vertex.
        Vector3f[] normals = new Vector3f[nodes.length];
		for (int i=0; i < nodes.length; i++)
				normals[i] = new Vector3f();
		int i = 0;
		while (i<ic) {
			int v1 = indices[i++];
			int v2 = indices[i++];
			int v3 = indices[i++];
			Vector3f n1 = normal(nodes, v1, v2, v3); 
			normals[v1] .add( n1);
			normals[v2] .add( n1);
			normals[v3] .add( n1);
		}
		for (int k=0; k<nodes.length; k++)
			normals[k].normalize();
		
		gi.setCoordinates(nodes);
		gi.setCoordinateIndices(indices);	
		gi.setNormals(normals);
		gi.setNormalIndices(indices);		


		if (texture) {
			TexCoord2f[] texcoords = new TexCoord2f[nodes.length];
			// u = j/c and v = row/r, so for c=4 the columns get 0, 0.25, 0.5 and 0.75 and never
			// reach 1.
			for (int row = 0; row<r; row++)
				for (int j = 0; j<c; j++)
					texcoords[row*c+j] = new TexCoord2f((float)j/c, (float) row/r);
			gi.setTextureCoordinateParams(1, 2);
			gi.setTextureCoordinates(0, texcoords);
			gi.setTextureCoordinateIndices(0, indices);
		}
		return gi;
	}
	

	/**
	 * One quad per cell, wound (i,j), (i+1,j), (i+1,j+1), (i,j+1); null points are not filtered
	 * here. Texture coordinates put the row on u and the column on v, the other way round from
	 * createMesh.
	 */
	public static GeometryInfo createQuadMesh(Point3d[] nodes, int r, int c, boolean texture) {

		GeometryInfo gi = new GeometryInfo(GeometryInfo.QUAD_ARRAY);
		int[] indices = new int[4*(r-1)*(c-1)];
		int ic = 0;

	    for (int i = 0; i < r-1; i++) 
	    	for (int j = 0; j < c-1; j++) {
	    		indices[ic++] = i*c+j; 
	    		indices[ic++] = (i+1)*c+j; 
	    		indices[ic++] = (i+1)*c+(j+1);
	    		indices[ic++] = i*c+(j+1);
	    	}//for j
	    	
        Vector3f[] normals = new Vector3f[nodes.length];
		for (int i=0; i < nodes.length; i++)
				normals[i] = new Vector3f();
		int i = 0;
		while (i<ic) {
			int v1 = indices[i++];
			int v2 = indices[i++];
			int v3 = indices[i++];
			int v4 = indices[i++];
			// Quad normal comes from its first three corners only and is added to all four.
			Vector3f n1 = normal(nodes, v1, v2, v3);
			normals[v1] .add( n1);
			normals[v2] .add( n1);
			normals[v3] .add( n1);
			normals[v4] .add( n1);
		}
		for (int k=0; k<nodes.length; k++)
		  normals[k].normalize();
		gi.setCoordinates(nodes);
		gi.setCoordinateIndices(indices);	
		gi.setNormals(normals);
		gi.setNormalIndices(indices);		
		
		if (texture) {
			TexCoord2f[] texcoords = new TexCoord2f[nodes.length];
			for (int j = 0; j<c; j++)
				for (int row = 0; row<r; row++)
					texcoords[row*c+j] = new TexCoord2f((float)row/r, (float) j/c);
			gi.setTextureCoordinateParams(1, 2);
			gi.setTextureCoordinates(0, texcoords);
			gi.setTextureCoordinateIndices(0, indices);
		}
		return gi;
	}
	
	/**
	 * Root graph: one light shining down -Y at 0.9 grey plus 0.1 ambient, both within 1000 units
	 * of the origin, and axis arrows (red +X, pink -X, green +Y, blue +Z) around a white sphere at
	 * the origin.
	 */
	public BranchGroup createSceneGraph() {
		// Create the root of the branch graph
		BranchGroup objRoot = new BranchGroup();
		TransformGroup vpTrans = null;

		// Create a bouding sphere to act as the grouping node bounds. Any
		// grouping
		// leaf nodes with bounds outside this bounding sphere bounds will be
		// pruned
		// by the culling system.
		BoundingSphere mouseBounds = null;
		vpTrans = m_Universe.getViewingPlatform().getViewPlatformTransform();
		mouseBounds = new BoundingSphere(new Point3d(), 1000.0);

		// Create lights
		DirectionalLight l1 = new DirectionalLight(new Color3f(.9f,.9f,.9f), new Vector3f(0f,-1f,0f) );
		l1.setInfluencingBounds(mouseBounds);
		objRoot.addChild(l1);
  		
		// Set up the ambient light
		AmbientLight ambientLightNode = new AmbientLight(new Color3f(.1f, .1f,
				.1f));
		ambientLightNode.setInfluencingBounds(mouseBounds);
		objRoot.addChild(ambientLightNode);

		objRoot.addChild(createArrow(java.awt.Color.PINK, new Point3d(), new Vector3d(-1, 0, 0), true));
		objRoot.addChild(createArrow(java.awt.Color.RED, new Point3d(), new Vector3d(1, 0, 0), true));
		objRoot.addChild(createArrow(java.awt.Color.GREEN, new Point3d(), new Vector3d(0, 1, 0), true));
		objRoot.addChild(createArrow(java.awt.Color.BLUE, new Point3d(), new Vector3d(0, 0, 1), true));
		objRoot.addChild(createSphere(java.awt.Color.WHITE, new Point3d(0,0,0), 0.1));
		// These capabilities have to be set before addBranchGraph makes the root live; without
		// them, add, replaceGeometry and replacePointArray could not change its children
		// afterwards.
		objRoot.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND); // allow children to be added to the live scene later
		objRoot.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		objRoot.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        return objRoot;
	}

	

	/**
	 * Creates the canvas and universe and wires the input handlers, which change the camera fields
	 * and call changeView.
	 */
	private Canvas3D createUniverse() {
		// Get the preferred graphics configuration for the default screen
		GraphicsConfiguration config = SimpleUniverse
				.getPreferredConfiguration();

		// Create the base canvas
		m_Canvas = new Canvas3D(config) {

			 Object cube;


	        // Draw the labels at their projected screen positions
	        public void postRender() { 
	            // Called after each frame's 3D render, so the label text sits on top of the scene.
	            J3DGraphics2D g2D = getGraphics2D();
	
	            
	            synchronized (m_Labels) {
	            for (Label l : m_Labels) {
		            Transform3D vworld2plate = new Transform3D();
		            // World to image plate, then image plate to pixels, gives each label's screen
		            // point for drawString.
		            getVworldToImagePlate(vworld2plate);
	
		            Point3d point3d = new Point3d(l.m_Pos);  
		            Point2d point2d = new Point2d();     
		
		            vworld2plate.transform(point3d);   
		
		            getPixelLocationFromImagePlate(point3d, point2d);     
				       // Set colour and font for text
				   	g2D.setColor(l.m_Color);
					g2D.setFont(Label.m_Font);
					g2D.drawString(l.m_Text, (int) point2d.x, (int) point2d.y);
	            }
	            }

				// Sends the queued 2D drawing to the canvas without waiting for it to finish.
				g2D.flush(false); 
	        }
		};


		// Create the universe using its preferred constructor that contains
		// almost everything
		m_Universe = new SimpleUniverse(m_Canvas);

		// Set the viewing transform to its default values
		m_Universe.getViewingPlatform().setNominalViewingTransform();

		// Set the frame cycle time to make movement as fast as possible
		m_Universe.getViewer().getView().setMinimumFrameCycleTime(5);

		// Add some mouse listeners to the drawing panel
		m_Canvas.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseReleased(MouseEvent e) {
				// Clearing the last point makes the next drag start fresh instead of jumping by
				// the distance moved while released.
				m_PreviousMousePoint = null;
			}

		});

		m_Canvas.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
			}
		});

		m_Canvas.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseDragged(MouseEvent e) {
				double dx = 0;
				double dy = 0;

				// The first drag event only records a point. With both buttons held, the view pans
				// 0.05 units per pixel; otherwise it turns one degree per pixel, so a 10-pixel
				// drag to the right lowers m_Rotation by 10.
				if (m_PreviousMousePoint != null) {
					dx = e.getX() - m_PreviousMousePoint.getX();
					dy = e.getY() - m_PreviousMousePoint.getY();
					if (SwingUtilities.isLeftMouseButton(e) && SwingUtilities.isRightMouseButton(e)) {
						m_X -= 0.05 * dx;
						m_Y += 0.05 * dy;
					}
					else {
						m_Rotation -= dx;
						m_Tilt += dy;
					}

					changeView();
				}

				m_PreviousMousePoint = e.getPoint();
			}
		});

		
		m_Canvas.addMouseWheelListener(new MouseWheelListener() {
			
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				// With Alt held each wheel notch moves 1 unit, otherwise 0.1; turning away from
				// the user (negative rotation) moves the camera out. The result is clamped to
				// 2..100, so 2.05 scrolled inward becomes 1.95 and then 2.
				if (e.isAltDown()) {
			    double d = 1;
			    if (e.getWheelRotation() < 0)
			    	m_Distance += d;
			    else
			    	m_Distance -= d;
			    m_Distance = Math.max(2, Math.min(100, m_Distance));
				}
				else {
					double d = 0.1;
					if (e.getWheelRotation() < 0)
						m_Distance += d;
					else
						m_Distance -= d;
					m_Distance = Math.max(2, Math.min(100, m_Distance));
				}
				changeView();
			}
		});
		
		return m_Canvas;
	}

	public void changeView() {

		Transform3D tm = new Transform3D();
		tm.rotZ(Math.toRadians(m_Rotation));		
		Transform3D rm = new Transform3D();
		rm.rotX(Math.toRadians(-m_Tilt));
		
		Transform3D viewTransform = new Transform3D();
		// View transform is Rz(rotation)·Rx(-tilt)·T(m_X, m_Y, m_Z+distance). With zero pan the
		// camera sits distance units from the origin along its own +Z and, since Java 3D views
		// look down -Z, faces the origin.
		viewTransform.setTranslation(new Vector3d(m_X, m_Y, m_Z+m_Distance));
			
		// tm becomes Rz·Rx; the next line puts that rotation to the left of the translation so the
		// offset is applied in the rotated frame.
		tm.mul(tm, rm);
		viewTransform.mul(tm, viewTransform);		
		
		Vector3f newTranslation = new Vector3f();
		viewTransform.get(newTranslation);
		newTranslation.negate();
		
		// Clip planes and field of view are set again on every call, so changes to m_FOV take
		// effect on the next camera move.
		m_Universe.getViewer().getView().setFrontClipDistance(0.1);
		m_Universe.getViewer().getView().setBackClipDistance(100);
		m_Universe.getViewer().getView().setFieldOfView(Math.toRadians(m_FOV));
		
		m_Universe.getViewingPlatform().getViewPlatformTransform().setTransform(viewTransform);
	}
	
	/**
	 * Order matters: the panel must exist before the canvas is added, createSceneGraph reads
	 * m_Universe from createUniverse, and changeView needs the universe's viewing platform.
	 */
	public Debug3D() {

		initComponents();
		// Create the 3D universe
		Canvas3D c = createUniverse();

		// Add the Java3D canvas to the AWT drawing panel
		m_DrawingPanel.add(c, BorderLayout.CENTER);

		// Create the scene to display
		m_Scene = createSceneGraph();

		// Add the scene to the universe
		m_Universe.addBranchGraph(m_Scene);

		changeView();
	}

	private void initComponents() {
		m_DrawingPanel = new JPanel();
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setTitle("3D Viewer");
		m_DrawingPanel.setLayout(new BorderLayout());
		// pack runs before the canvas is added, so the panel's preferred 800×1400 size sets the
		// window size.
		m_DrawingPanel.setPreferredSize(new Dimension(800, 1400));

		getContentPane().add(m_DrawingPanel, BorderLayout.CENTER);

		pack();
		
	}

	/**
	 * Java 3D only lets a BranchGroup be added under a live group, so each node gets its own
	 * wrapper.
	 */
	public void add(Node node) {
		BranchGroup bg=new BranchGroup();
		bg.addChild(node);
		m_Scene .addChild(bg);
	}
	public void addTriangle(java.awt.Color c, boolean flat, boolean fill, double offset, Point3d[] triangle) {
		add(createTriangle(c,flat,fill, offset, triangle));
	}
	public void addTriangle(java.awt.Color c, boolean flat, boolean fill, double offset, Point3d p1, Point3d p2, Point3d p3) {
		addTriangle(c,flat, fill, offset, new Point3d[] {p1,p2, p3});
	}
	public void addLine(java.awt.Color c, MAT P1, MAT P2) {
		Point3d p1 = new Point3d(P1.gets(1),P1.gets(2), P1.gets(3));
		Point3d p2 = new Point3d( P2.gets(1), P2.gets(2), P2.gets(3));
	}
	public void addLine(java.awt.Color c, Point3d p1, Point3d p2) {
		Point3d p3 = new Point3d(p2);
		p3.sub(p1);
		// p3 lies just past p2 on the same line, for p1=(0,0,0) and p2=(1,0,0) at (1.0001,0,0), so
		// the outlined triangle collapses into a visible segment.
		p3.scale(1.0001);
		p3.add(p1);
		addTriangle(c, true, false, -.5, p1,p2,p3);
	}
	
	BranchGroup geomBG = null;
	/**
	 * Keeps at most one shape from this method in the scene: the previous group is detached
	 * through m_Scene's child-write capability and the new group's ALLOW_DETACH.
	 */
	public void replaceGeometry(Geometry geom, java.awt.Color color) {
		if (geomBG != null)
			m_Scene .removeChild(geomBG);
		
		BranchGroup bg =new BranchGroup();		
		Shape3D shape = new Shape3D(geom, createAppearance(color));

		shape.setCapability(14);
		shape.setCapability(15);
		shape.setCapability(19);


		bg.addChild(shape);			
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		m_Scene .addChild(bg);			
		
		geomBG = bg;
	}
	
	/**
	 * Lit appearance that draws both faces, with a diffuse colour of color.darker() (each channel
	 * times 0.7), so (200,100,50) becomes (140,70,35), about (0.549,0.275,0.137), plus white
	 * highlights at shininess 20.5.
	 */
	private Appearance createAppearance(java.awt.Color color) {
		Appearance regApp = new Appearance();

		PolygonAttributes polygonAtt = new PolygonAttributes();

		polygonAtt.setCullFace(PolygonAttributes.CULL_NONE);
		polygonAtt.setBackFaceNormalFlip(true);
		polygonAtt.setPolygonMode(PolygonAttributes.POLYGON_FILL);
		regApp.setPolygonAttributes(polygonAtt);

		Material material =  new Material();
		Color3f ambientColor = new Color3f(color.darker().darker().getRed()/255f,
				color.darker().getGreen()/255f,
				color.darker().getBlue()/255f);
		Color3f diffuseColor = new Color3f(color.darker().getRed()/255f,
				color.darker().getGreen()/255f,
				color.darker().getBlue()/255f);
		Color3f specularColor = new Color3f(1,1,1);
		material.setShininess(20.5f);
		material.setAmbientColor(ambientColor);
		material.setDiffuseColor(diffuseColor);
		material.setSpecularColor(specularColor);
		// Lets the material colours be read and changed after the shape is live; the source colour
		// is stored as user data.
		material.setCapability(Material.ALLOW_COMPONENT_READ);
		material.setCapability(Material.ALLOW_COMPONENT_WRITE);
		regApp.setMaterial(material);
		
		regApp.setUserData(color);

		return regApp;
	}

	BranchGroup pointBG = null;
	/**
	 * points, colors and, when usenormals is set, normals are parallel lists read by the same
	 * index; colours keep their alpha through COLOR_4. Like replaceGeometry, only the most recent
	 * point cloud stays in the scene.
	 */
	public void replacePointArray(ArrayList<Point3d> points, ArrayList<Vector3f> normals, ArrayList<java.awt.Color>colors, boolean antialias, boolean usenormals) {

		if (pointBG != null)
			m_Scene .removeChild(pointBG);

		BranchGroup bg =new BranchGroup();			
		
		PointArray pointArray = null; 
		if (usenormals)
			pointArray = new PointArray(points.size(), GeometryArray.COORDINATES| GeometryArray.COLOR_4 | GeometryArray.NORMALS);
		else
			pointArray = new PointArray(points.size(), GeometryArray.COORDINATES| GeometryArray.COLOR_4);
		
		int nPoint = 0;
		
		for (int n=0; n < points.size(); n++) {
			Point3f point = new Point3f(points.get(n));
			pointArray.setCoordinate(nPoint, point);
			if (usenormals) {
				Vector3f normal = new Vector3f(normals.get(n));
				pointArray.setNormal(nPoint, normal);
			}
			pointArray.setColor(nPoint++,new Color4f(colors.get(n)));
		}		
		Appearance pointApp = createAppearance(java.awt.Color.WHITE, true);
		// Points are one pixel wide; antialias turns on smoothed points.
		pointApp.setPointAttributes(new PointAttributes(1, antialias));
		
		Shape3D pointShape = new Shape3D(pointArray, pointApp);		
		bg.addChild(pointShape);
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		m_Scene .addChild(bg);				
		
		pointBG = bg;
		
	}
	public void addArrow(java.awt.Color c, Point3d p, Vector3d d, boolean stem) {
		add(createArrow(c,p, d,stem));
	}
	public void addDisk(java.awt.Color c, Point3d p, Vector3d n, double r) {
		add(createDisk(c,p, n, (float) r));		
	}	
	public void addDisk(java.awt.Color c, MAT P, MAT n, double r) {
		add(createDisk(c,new Point3d(P.gets(1),P.gets(2),P.gets(3)), new Vector3d(n.gets(1), n.gets(2), n.gets(3)), (float) r));		
	}	
	public void addArrow(java.awt.Color c, Point3d p1, Point3d p2, boolean stem) {
		Vector3d d = new Vector3d(p2);
		d.sub(p1);
		add(createArrow(c,p1,d, stem));
	}
	public void addSphere(java.awt.Color c, MAT P, double r) {
		add(createSphere(c, new Point3d(P.gets(1),P.gets(2), P.gets(3)), r));
	}	
	public void addSphere(java.awt.Color c, Point3d p) {
		add(createSphere(c, p,.1));
	}
	public void addSphere(java.awt.Color c, Point3d p, double r) {
		// Labels are read on every frame by postRender, so one added here appears on the next
		// redraw.
		add(createSphere(c, p, r));
	}	public void addLabel(java.awt.Color c, Point3d p, String txt) {
		synchronized (m_Labels) { m_Labels.add(new Label(c, p, txt)); }
	}
	/**
	 * Takes components 1 to 3 of the MAT as x, y, z, like the other MAT overloads.
	 */
	public static Point3d asPoint3d(MAT P) {
		return new Point3d(P.gets(1),P.gets(2), P.gets(3));		
	}
	
	public static Vector3d asVector3d(MAT P) {
		return new Vector3d(P.gets(1),P.gets(2), P.gets(3));		
	}

	public void addArrow(java.awt.Color c, MAT P1, MAT P2) {
		Point3d p1 = new Point3d(P1.gets(1),P1.gets(2), P1.gets(3));
		Point3d p2 = new Point3d( P2.gets(1), P2.gets(2), P2.gets(3));
		addArrow(c,p1, p2, true);
	}
	
	/**
	 * Shows the id as decimal text at p.
	 */
	public void addLabel(java.awt.Color c, Point3d p, int id) {
		synchronized (m_Labels) { m_Labels.add(new Label(c, p, Integer.toString(id))); }
	}
	
	/**
	 * w is passed as the row count and h as the column count of the row-major mesh; texture
	 * coordinates are only made when an image is given.
	 */
	public void addMesh(boolean fill, java.awt.Color c, BufferedImage texture, Point3d[] mesh, int w, int h) { 
		add(createShape(fill, c, texture, createMesh(mesh, w, h, texture != null)));	
	}
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
	
		// Builds and shows the viewer on the Swing event thread; only the axes and origin sphere
		// are displayed.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				Debug3D view3D = new Debug3D();
				view3D.setVisible(true);

				Point3d[] triangle = new Point3d[]  {new Point3d(1,0,0), new Point3d(0,1,0),new Point3d(0,0,1)};
			}
		});
	}

}
