/*
 * Wraps a calibration object as a SurfaceModel built from two byte arrays. An STL mesh drives
 * rendering, and an XYZ point set answers point queries. getShape3D and getSelectionShape3D fetch
 * the STL shape and attach a fresh one-colour Appearance from createAppearance. Mesh, texture,
 * grid, cut and point-selection members return null, zero or false, or do nothing. Selection
 * state, fill mode, image ID and reset offset live in inherited fields.
 */
package torrotor.surfacescan;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import torrotor.renderer.STLObjectJ3D;
import torrotor.renderer.XYZObjectJ3D;

public class ProFaceCalibrationObject extends SurfaceModel
{
	STLObjectJ3D	m_STL;
	XYZObjectJ3D	m_XYZ;
	Color			m_Color;
	
	
	/**
	 * Both renderer objects take the same colour c, and the inherited colour-map flag is cleared
	 * so only the single colour applies.
	 */
	public ProFaceCalibrationObject(byte[] stlObjectData, byte[] xyzObjectData, Color c)
	{
		m_STL = new STLObjectJ3D(stlObjectData, new Color3f(c));
		m_XYZ = new XYZObjectJ3D(xyzObjectData, new Color3f(c));
		m_Color = c;
		m_UseColorMap = false;
	}
	
	@Override public String getModelType() { return "ProFace Calibration Object"; }
	@Override public boolean isCBVTSnapshot() { return false; }
	
	// Member Access
	public int getImageID() { return m_ImageID; }
	public void setImageID(int newID) { m_ImageID = newID; }
	@Override public Matrix4d getResetOffset() { return m_ResetOffset; }
	@Override public void setResetOffset(Matrix4d offset) { m_ResetOffset = offset; }
	
	@Override public Point3d[] getMesh() { return null; }
	@Override public int[] getIndices() { return null; }
	@Override public Vector3f[] getNormals() { return null; }
	@Override public boolean getTextureSupport() { return false; }
	@Override public BufferedImage getTexture() { return null; }
	
	@Override
	public Shape3D getShape3D()
	{
		Color col;
		// An active selection recolours the whole object, since there is no per-point highlight
		// here.
		if (m_IsSelectionActive)
			col = m_SelectionColor;
		else
			col = m_Color;
		Appearance ap = createAppearance(col, m_Fill);
		// Each call sets a new Appearance on whatever m_STL.getShape() returns. If that is the
		// same Shape3D every time, the latest call of this or getSelectionShape3D decides its
		// look.
		Shape3D shape = m_STL.getShape();
		shape.setAppearance(ap);
		return shape;
	}
	
	@Override public Shape3D getShape3D(Color3f[] vertexColor) { return null; }
	
	@Override
	public Appearance getAppearance()
	{
		Color col;
		if (m_IsSelectionActive)
			col = m_SelectionColor;
		else
			col = m_Color;
		return createAppearance(col, m_Fill);
	}
	
	@Override public boolean getShowColorMap() { return false; }
	
	// Selection
	@Override public void setIsSelectionActive(boolean state) { m_IsSelectionActive = state; }
	@Override public boolean isSelectionActive() { return m_IsSelectionActive; }
	@Override public void setSelectionColor(Color selectionColor) { m_SelectionColor = selectionColor; }
	@Override public Color getSelectionColor() { return m_SelectionColor; }
	@Override public Point3d[] getPointsInSelection()
	{
		// Copies every XYZ vertex into a new Point3d, so callers get all points whatever the
		// selection state, and edits to the array leave m_XYZ untouched.
		Point3d[] ret = new Point3d[m_XYZ.getVertices().length];
		for (int i = 0; i < m_XYZ.getVertices().length; i++)
			ret[i] = new Point3d(m_XYZ.getVertices()[i]);
		return ret;
	}
	@Override public void setPointsInSelection(int[] indices, boolean selection) { }
	@Override public void clearPointSelection() { }
	@Override public int[] getIndicesInSelection() { return null; }
	/**
	 * Selection is shown through the appearance colour, which fits getIndicesInSelection returning
	 * null.
	 */
	@Override public boolean getShowSelectionAsAppearance() { return true; }
	
	@Override public boolean getSupportsROIOperations() { return false; }
	@Override public Shape3D getSelectionShape3D(Color col)
	{
		Appearance ap = createAppearance(col, m_Fill);
		Shape3D shape = m_STL.getShape();
		shape.setAppearance(ap);
		return shape;
	}
	
	@Override public void cutData(int[] indices) { }
	@Override public void resetCut() { }
	
	public Appearance createAppearance(Color c, boolean fill)
	{
		Appearance ap = new Appearance();
		
		// Material
		Material	material	= new Material();
		// Channels are scaled from 0–255 to 0–1, so a red of 255 gives 1.0 and 128 gives about
		// 0.502. Ambient and diffuse share this colour, while specular stays white.
		float		r			= (float)c.getRed() / 255;
		float		g			= (float)c.getGreen() / 255;
		float		b			= (float)c.getBlue() / 255;
		Color3f		ambientColor	= new Color3f(r, g, b);
		Color3f		diffuseColor	= new Color3f(r, g, b);
		Color3f		specularColor	= new Color3f(1.0f, 1.0f, 1.0f);
		material.setShininess(2.5f);
		material.setAmbientColor(ambientColor);
		material.setDiffuseColor(diffuseColor);
		material.setSpecularColor(specularColor);
		// These capabilities let the material's colours be read and changed after the scene graph
		// is live or compiled.
		material.setCapability(Material.ALLOW_COMPONENT_WRITE);
		material.setCapability(Material.ALLOW_COMPONENT_READ);
		ap.setMaterial(material);
		
		// Polygon Attributes
		PolygonAttributes polygonAtt = new PolygonAttributes();
		// With no culling and flipped back-face normals, both sides of each triangle are drawn and
		// lit. A false fill draws only the edges.
		polygonAtt.setCullFace(PolygonAttributes.CULL_NONE);
		polygonAtt.setBackFaceNormalFlip(true);
		polygonAtt.setPolygonMode(fill ? PolygonAttributes.POLYGON_FILL : PolygonAttributes.POLYGON_LINE);
		ap.setPolygonAttributes(polygonAtt);
		
		// Rendering Attributes
		RenderingAttributes ra = new RenderingAttributes();
		// Vertex colours in the geometry are ignored, so the material colour alone sets the look.
		ra.setIgnoreVertexColors(true);
		ap.setRenderingAttributes(ra);
		
		// Coloring Attributes
		ColoringAttributes coloringAtt = new ColoringAttributes();
		// NICEST asks Java 3D for the best shading quality it offers.
		coloringAtt.setShadeModel(ColoringAttributes.NICEST);
		ap.setColoringAttributes(coloringAtt);
		
		return ap;
	}
	
	@Override public Point3f[] getMeshF() { return null; }
	@Override public int getGridWidth() { return 0; }
	@Override public int getGridHeight() { return 0; }
	@Override public boolean[] getDisabledTriangleArray() { return null; }
	@Override public void setDisabledTriangleArray(boolean[] disabled) { };
	@Override public Point3f[] getNodes() { return null; }
}
