/*
 * Builds a Java 3D ribbon of triangles from a list of spline points and keeps it in one Shape3D
 * that callers get from getShape. Each spline point yields a top and a bottom edge point, offset
 * along a unit direction taken from that point's vector. Each pair of neighbouring points forms a
 * quad, drawn as two front triangles and two back triangles with opposite winding and normals. The
 * constructor and setValues size the shared coordinate, normal and color arrays, and
 * createGeometry hands them by reference to a TriangleArray after updateCoordinates fills them.
 * updateGeometry refills the same arrays later inside a Java 3D update callback.
 */
package torrotor.renderer;

import java.awt.Color;
import java.util.ArrayList;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.GeometryUpdater;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import torrotor.renderer.attributes.PanoramicShapeAttr;
import torrotor.ui.Vec3;

/**
 * Panoramic slide shape visual representation.
 *
 */
public class PanoramicShape
{
	
	/**
	 * Only its geometry is replaced on updates, so anything holding the result of getShape keeps
	 * seeing the current ribbon.
	 */
	private Shape3D	m_Plane;
	private Color m_Color;
	private ArrayList<Vec3[]> m_SplinePoints;
	private int m_Min;
	private int m_Max;
	private double m_DataDim;
	/**
	 * Vertex count passed to the TriangleArray, 36 per segment; the float arrays hold three values
	 * per vertex.
	 */
	private int m_CoordCnt;
	private float[] m_Colors;
	private float[] m_Coords;
	private float[] m_Normals;
	
	private final boolean bDebug = false;
	
	/**
	 * Lighting is on, so by default Java 3D uses the per-vertex colors in place of the material's
	 * diffuse color.
	 */
	public Appearance createAppearence(){
		Appearance  app = new Appearance();
		
		TransparencyAttributes ta = new TransparencyAttributes();
		ta.setTransparency(0.3f);
		ta.setCapability (TransparencyAttributes.ALLOW_MODE_WRITE);
		ta.setCapability (TransparencyAttributes.ALLOW_MODE_READ);
		ta.setCapability (TransparencyAttributes.ALLOW_BLEND_FUNCTION_WRITE);
		ta.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
		ta.setTransparencyMode(TransparencyAttributes.BLENDED);
		
		PolygonAttributes p = new PolygonAttributes();
		// With no culling and back-face normal flip, both sides of the ribbon are drawn and lit.
		p.setCullFace(PolygonAttributes.CULL_NONE);   
		p.setPolygonMode(PolygonAttributes.POLYGON_FILL);
		p.setBackFaceNormalFlip(true);
		
		app.setPolygonAttributes(p);
		
		Material material = new Material();
		material.setAmbientColor(0.05f,0.3f,0.05f);
		material.setDiffuseColor(0.495f, 0.0f, 0.0f);
		material.setSpecularColor(0.5f, 0.5f, 0.5f);
		material.setEmissiveColor(0.05f,0.3f,0.05f);
		material.setCapability(Material.ALLOW_COMPONENT_WRITE);
		material.setShininess(20.0f);
		material.setLightingEnable(true);
		app.setMaterial(material);
				
		app.setTransparencyAttributes(ta);
		
		return app;
	}
	
	/**
	 * Constructor.
	 *
	 * @param attr Shape attributes.
	 */
	public PanoramicShape(PanoramicShapeAttr attr)
	{
		m_Color = attr.getColor();
		m_SplinePoints = attr.getSplinePoints();
		m_Min = attr.getMin();
		m_Max = attr.getMax();
		m_DataDim = attr.getDataDimension();
		
		boolean direct3d = false;
		String renderer = System.getProperty("j3d.rend");
		if(renderer != null) {
			if(renderer.toLowerCase().equals("d3d")) {
				direct3d = true;
			}
		}
		m_Plane = new Shape3D();
		// Capabilities must be set before the shape goes live, so geometry can be swapped in
		// setValues afterwards.
		m_Plane.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		m_Plane.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		m_Plane.setPickable(false);
		m_Plane.setAppearance(createAppearence());
		
		// at least two spline points are needed to build a triangle
		if(m_SplinePoints == null || m_SplinePoints.size() <= 1)
		{
			return;
		}
				
		// For example, 3 spline points give 2 segments, so 4*2*9 = 72 vertices and 216 floats per
		// array.
		m_CoordCnt = ((4)*(m_SplinePoints.size()-1))*3*3;
		
		m_Colors = new float[ m_CoordCnt* 3 ];
		m_Coords = new float[ m_CoordCnt* 3 ];
		m_Normals = new float[ m_CoordCnt* 3 ];
		
		// The geometry references these arrays, so colors written after this call still reach it.
		m_Plane.setGeometry(createGeometry());
		
		int i;
		// The first vertex is white and every other vertex gets the attribute color; only RGB is
		// copied because the array uses COLOR_3.
		float [] c = m_Color.getComponents(new float[4]);
		for( i=0; i<m_Colors.length; i=i+3){
			if(i==0)
				c =Color.WHITE.getComponents(new float[4]);
			else
				c = attr.getColor().getComponents(new float[4]);

			m_Colors[i] = c[0];
			m_Colors[i+1] = c[1];
			m_Colors[i+2] = c[2];
		}

	}

	/**
	 * Getter.
	 *
	 * @return Returns the shape object.
	 */
	public Shape3D getShape()
	{
		return m_Plane;
	}
	
	/**
	 * Create the triangle geometry referencing the coordinate, normal and color arrays.
	 *
	 * @return Returns the created geometry.
	 */
	private Geometry createGeometry()
	{
		updateCoordinates();

		TriangleArray triangleArray = new TriangleArray(
				m_CoordCnt, TriangleArray.COORDINATES | TriangleArray.COLOR_3
						| TriangleArray.NORMALS | GeometryArray.BY_REFERENCE);
		triangleArray.setCoordRefFloat(m_Coords);
		triangleArray.setNormalRefFloat(m_Normals);
		triangleArray.setColorRefFloat(m_Colors);
			
		triangleArray.setCapability(19);
		triangleArray.setCapability(3);
		triangleArray.setCapability(7);
		
		return triangleArray;			
	}
	
	/**
	 * Fill the coordinate and normal arrays from the spline points.
	 */
	private void updateCoordinates() {
			
		int in, on;

		Vec3 top1 = null;
		Vec3 bot1 = null;
		Vec3 top2 = null;
		Vec3 bot2 = null;
		Vec3 nearual = new Vec3();
		Vec3 uh = new Vec3();

		in = 0;
		// Front triangles fill floats from 0 and back triangles start halfway through m_CoordCnt;
		// with 3 points, front uses 0 to 35 and back uses 36 to 71.
		on = m_CoordCnt/2;

		// With min 2, max 6 and dimension 10, edges lie 0.2 and 0.6 along the unit direction from
		// the point scaled by 0.1.
		double offset_min = m_Min / m_DataDim;
		double offset_max = m_Max / m_DataDim;
		double scale = 1.0 / m_DataDim;

		for (int i = 0; i < m_SplinePoints.size(); i++) {
			Vec3[] pntVec = m_SplinePoints.get(i);
			nearual = pntVec[0];
			uh = pntVec[2];
			
			uh = uh.sub(nearual);
			// Normalising makes the offsets independent of how far apart the two vector entries
			// are; if they coincide the length is zero and the edge points are not finite.
			uh = uh.scale(1.0 / uh.len());
			nearual = nearual.scale(scale);
		
			// The first point only sets the starting edge, because a quad needs two edges.
			if (i == 0) {
				top1 = nearual.add(uh.scale(offset_min));
				bot1 = nearual.add(uh.scale(offset_max));
				continue;
			}
		
			top2 = nearual.add(uh.scale(offset_min));
			bot2 = nearual.add(uh.scale(offset_max));
			
			Vector3f v1 = new Vector3f( (float)(top1.x-bot1.x), (float)(top1.y-bot1.y),(float) (top1.z - bot1.z));
			Vector3f v2 = new Vector3f( (float)(bot2.x-bot1.x), (float)(bot2.y-bot1.y),(float)(bot2.z-bot1.z));
			Vector3f n = new Vector3f();
			// The normal is the cross product of a vertical edge and the lower edge of the segment,
			// so it is perpendicular to the quad when both edges lie in one plane.
			n.cross(v1, v2);
			// If the edges are parallel the cross product is zero and this division gives NaN
			// normals.
			n.scale(1.0f/n.length());
			
			//lower part normals, the reversed upper part gets the opposite normal
			for (int k = 0; k < 18; k += 3) {
				// This loop writes the normals for the six vertices each side gets in this
				// segment, before in and on advance, so they match the coordinates written below.
				m_Normals[in + k + 0] = n.x;
				m_Normals[in + k + 1] = n.y;
				m_Normals[in + k + 2] = n.z;
				m_Normals[on + k + 0] = -n.x;
				m_Normals[on + k + 1] = -n.y;
				m_Normals[on + k + 2] = -n.z;
			}
	
			// Back triangles bot1-bot2-top2 and bot1-top2-top1 repeat the front ones with reversed
			// winding.
			m_Coords[on++] = (float) bot1.x; m_Coords[on++] = (float) bot1.y; m_Coords[on++] = (float) bot1.z;
			m_Coords[on++] = (float) bot2.x; m_Coords[on++] = (float) bot2.y; m_Coords[on++] = (float) bot2.z;
			m_Coords[on++] = (float) top2.x; m_Coords[on++] = (float) top2.y; m_Coords[on++] = (float) top2.z;
				
			// The front quad is split along the diagonal from bot1 to top2 into bot1-top2-bot2 and
			// bot1-top1-top2.
			m_Coords[in++] = (float) bot1.x; m_Coords[in++] = (float) bot1.y; m_Coords[in++] = (float) bot1.z;
			m_Coords[in++] = (float) top2.x; m_Coords[in++] = (float) top2.y; m_Coords[in++] = (float) top2.z;
			m_Coords[in++] = (float) bot2.x; m_Coords[in++] = (float) bot2.y; m_Coords[in++] = (float) bot2.z;
			
			m_Coords[on++] = (float) bot1.x; m_Coords[on++] = (float) bot1.y; m_Coords[on++] = (float) bot1.z;
			m_Coords[on++] = (float) top2.x; m_Coords[on++] = (float) top2.y; m_Coords[on++] = (float) top2.z;
			m_Coords[on++] = (float) top1.x; m_Coords[on++] = (float) top1.y; m_Coords[on++] = (float) top1.z;
				
			m_Coords[in++] = (float) bot1.x; m_Coords[in++] = (float) bot1.y; m_Coords[in++] = (float) bot1.z;
			m_Coords[in++] = (float) top1.x; m_Coords[in++] = (float) top1.y; m_Coords[in++] = (float) top1.z;
			m_Coords[in++] = (float) top2.x; m_Coords[in++] = (float) top2.y; m_Coords[in++] = (float) top2.z;
				
			// The far edge becomes the near edge of the next segment.
			bot1 = bot2;
			top1 = top2;
			
		}	

	}
	/**
	 * Set new shape attributes and rebuild the geometry.
	 *
	 * @param attr Shape attributes.
	 */
	public void setValues(PanoramicShapeAttr attr)
	{			
		ArrayList<Vec3[]> splinePoints = attr.getSplinePoints();
		// A null list leaves every field and the geometry unchanged.
		if(splinePoints == null)
			return;
		m_SplinePoints = splinePoints;
		
		m_Min = attr.getMin();
		m_Max = attr.getMax();
		m_Color = attr.getColor();
		m_DataDim = attr.getDataDimension();
		
		// With fewer than two points the old arrays and geometry stay, and updateGeometry then
		// rewrites nothing in them.
		if(m_SplinePoints != null && m_SplinePoints.size() > 1)
		{
			m_CoordCnt = ((4)*(m_SplinePoints.size()-1))*3*3;
			
			m_Colors = new float[ m_CoordCnt* 3 ];
			m_Coords = new float[ m_CoordCnt* 3 ];
			m_Normals = new float[ m_CoordCnt* 3 ];
			
			// A TriangleArray's vertex count is fixed when it is built, so a new point count needs
			// a new geometry.
			m_Plane.setGeometry(createGeometry());
			
			int i;
			float [] c = m_Color.getComponents(new float[4]);
			for( i=0; i < m_Colors.length; i = i + 3){
				if(i == 0)
					c =Color.WHITE.getComponents(new float[4]);
				else
					c = attr.getColor().getComponents(new float[4]);
				
				m_Colors[i] = c[0];
				m_Colors[i+1] = c[1];
				m_Colors[i+2] = c[2];
			}
		}
		
		// Runs even right after a rebuild, writing the same values a second time.
		updateGeometry();
	}	
	
	/**
	 * Returns the cross product of the edges from o to w and from o to u, not normalised, reusing
	 * vu to hold the result.
	 */
	private Vector3f normVal(Point3f o,Point3f  w, Point3f u)
	{
		Vector3f vw, vu;
		float [] oV = new float[3];
		float [] wV = new float[3];
		float [] uV = new float[3];
		o.get(oV);
		w.get(wV);
		u.get(uV);
				
		vw = new Vector3f(wV[0] - oV[0], wV[1] - oV[1],  wV[2] - oV[2]);
		vu = new Vector3f(uV[0] - oV[0], uV[1] - oV[1],  uV[2] - oV[2]);
		vu.cross(vw, vu);
		
		return vu;
	}
		
	
	/**
	 * Update geometry in the shape3d object.
	 */
	public void updateGeometry()
	{
		GeometryArray geometryArray = (GeometryArray) m_Plane.getGeometry();

		if(geometryArray != null)
		{
			// Java 3D expects by-reference arrays of live geometry to be changed inside this
			// callback, so the renderer sees a consistent update.
			geometryArray.updateData(new GeometryUpdater() 
				{
		        public void updateData(javax.media.j3d.Geometry geometry)
		        { 
		        	//create updated geometry
		        	 updateCoordinates();
		            } 
				});
			
		}
		
	}
	
}
