/*
 * Wraps quad geometry as a lit Java 3D Shape3D with a uniform mid-grey material. One constructor
 * builds the shape at once from a ready Geometry. The other stores corner points, and
 * getShape(Shape3D) later turns them into a new shape with generated normals.
 */
package torrotor.renderer;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Material;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Point3d;

public class QuadMask 
{
	private Point3d m_Vertices[];
	private Shape3D m_Shape;	
	
	
	public QuadMask(Point3d vertici[])
	{
		m_Vertices = vertici;
	}
	
	public QuadMask(Geometry geom)
	{
		m_Shape = new Shape3D(geom, createAppearance());
	}

	private Appearance createAppearance() 
	{
		Appearance app = new Appearance();
	    Material m = new Material();
	    m.setLightingEnable(true);
	    m.setAmbientColor(0.5f, 0.5f, 0.5f);
	    m.setDiffuseColor(0.5f, 0.5f, 0.5f);
	    m.setSpecularColor(0.5f, 0.5f, 0.5f);
	    app.setMaterial(m);
	    return app;
	}

	public Shape3D getShape()
	{
		return m_Shape;
	}
	
	public Shape3D getShape(Shape3D shape)
	{
		QuadArray myTris;
		
	    // Each four consecutive points form one quad, so the array length must be a multiple of
	    // four; m_Vertices is set only by the point constructor.
	    myTris = new QuadArray(m_Vertices.length, GeometryArray.COORDINATES);
	    myTris.setCoordinates(0, m_Vertices);

	    GeometryInfo gi = new GeometryInfo(myTris);
	    NormalGenerator ng = new NormalGenerator();
	    ng.generateNormals(gi);
	    GeometryArray result = gi.getGeometryArray();
		shape = new Shape3D(result, createAppearance());
		return shape;
	}
}
