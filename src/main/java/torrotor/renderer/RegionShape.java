/*
 * Builds a Java 3D surface for one segmented region from a stack of voxel slices, using settings
 * copied from a RegionModel. createShape must run first: it colors each slice, runs MarchingCubes
 * and wraps the result in a Shape3D. Callers then use changed to decide on a full rebuild, or
 * colorChanged and changeColor to swap only the appearance.
 */
package torrotor.renderer;

import java.awt.Color;
import java.awt.geom.Point2D;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;

import torrotor.implant.RotationMatrix;
import torrotor.panoramic.RegionGrowDlg;
import torrotor.panoramic.RegionModel;

import sellemex.tools.Lut;

public class RegionShape
{
	private Shape3D m_Shape;
	private Color m_Color;
	private float m_PixelSize;
	private int m_SizeX;
	private int m_SizeY;
	private int m_SizeZ;
	private int m_RendererType;
	private int m_GlobalThreshold;
	private int m_LocalThreshold;
	private int m_FilterOptions;
	private double m_MaxArea;
	private double m_MinArea;
	private RegionModel m_RegionModel;
	
	/**
	 * Sizes are rounded to the nearest integer, and these copies are what changed later compares
	 * the model against.
	 */
	public RegionShape(int rendType, float pixelSize, RegionModel mod)
	{
		m_Color = mod.getColor();
		m_PixelSize = pixelSize;
		m_SizeX = (int)Math.rint(mod.getSizeX());
		m_SizeY = (int)Math.rint(mod.getSizeY());
		m_SizeZ = (int)Math.rint(mod.getSizeZ());
		m_GlobalThreshold = mod.getGlobalThreshold();
		m_LocalThreshold = mod.getLocalThreshold();
		m_FilterOptions = mod.getFilterOptions();
		m_RendererType = rendType;
		m_RegionModel = mod;
	}

	/**
	 * Both areas stay zero until createShape has run.
	 */
	public double getMaxArea()
	{
		return m_MaxArea;
	}
	
	public double getMinArea()
	{
		return m_MinArea;
	}
	
	/**
	 * buf holds one row of voxel values per slice. A slice's count is how many values exceed 8000,
	 * the same level later passed to the surface generator.
	 */
	public void createShape(short buf[][], float rendScale, RotationMatrix rotMat)
	{
		float colors[][] = new float[buf.length][3];
		int maxcount = 0;		
		int mincount = 999999999;
		
		int[] counts = new int[buf.length];
		
		for (int z=0; z<buf.length; z++)
		{
			int count = 0;
			
			for (int i=0; i<buf[z].length;i++)
			{
				if (buf[z][i] > 8000)
				{
					count++;
				}
			}
			
			if (count > maxcount) maxcount = count;
			// Empty slices are skipped, so the minimum is the smallest nonzero cross-section.
			if (count < mincount && count > 0) mincount = count;
			counts[z] = count;
		}		
		// Span used to scale counts into 0..1; for counts from 100 to 500 it is 400.
		float poot = maxcount-mincount;
			
		System.out.println("RegionShape:createShape:reading pseudocolors");
        Point2D[] points = RegionGrowDlg.m_Points;
        Color[] pcolors = RegionGrowDlg.m_Colors;

		int[] lut = new int[256];		
		Lut.calculatePseudoLUT(lut, points, pcolors);

		// if filter options bit #6 is set, calculate colors for faces based on cross sectional resins area
		boolean areacolors = (m_FilterOptions & (1 << 5)) == (1 << 5);
		
		if (areacolors)
		{
			for (int z=0; z<buf.length; z++)
			{	
				// With counts from 100 to 500, a slice of 300 gives cc 0.5 and lutp 128. A slice
				// of 500 gives 256, which is clamped to the last LUT entry, 255.
				float cc = (counts[z] - mincount)/poot;
				if (cc<0.0f) cc=0.0f;
				if (cc>1.0f) cc = 1.0f;
				// Slice z's color goes to the mirrored index, so colors runs in reverse slice
				// order.
				colors[buf.length-1-z] = new float[3];				
				
				int lutp = (int) (cc*256);
				if (lutp<0) lutp = 0;
				if (lutp>255) lutp = 255;
				
				float[] rgb = new float[4];
				new Color(lut[lutp]).getRGBComponents(rgb);
				colors[buf.length-1-z][0] = rgb[0];
				colors[buf.length-1-z][1] = rgb[1];
				colors[buf.length-1-z][2] = rgb[2];
			}
		}
		else
		{
			for (int z=0; z<buf.length; z++)
			{
				float[] rgb = new float[4];
				m_Color.getRGBComponents(rgb);												
				colors[buf.length-1-z][0] = rgb[0];
				colors[buf.length-1-z][1] = rgb[1];
				colors[buf.length-1-z][2] = rgb[2];
			}
		}		
		
		// Each area is the voxel count times the square of the pixel size.
		m_MaxArea = maxcount*m_PixelSize*m_PixelSize;
		m_MinArea = mincount*m_PixelSize*m_PixelSize;
		
		// The model receives the same array that is later handed to getShape3D.
		m_RegionModel.setColors(colors);
		MarchingCubes mc = new MarchingCubes(false, rotMat);
		long startTime = System.nanoTime();		
		
		// Run the marching cube utility on the volume slices
		mc.GenerateSurface2(buf, (short)8000, 
									m_SizeX,m_SizeY,m_SizeZ,m_PixelSize, m_PixelSize, m_PixelSize);
		
		double execTime = (System.nanoTime() - startTime) * 1e-9;		
		System.out.println("Marching Cubes time "+String.valueOf(execTime)+":Z:"+buf.length+":scale:"+rendScale+
				":m_SizeZ:"+m_SizeZ);

		Geometry geom;

		long startTime2 = System.nanoTime();
		
		geom = mc.getShape3D(rendScale, colors, rotMat);
		m_Shape = new Shape3D(geom,createAppearance());		
		// The read and write capabilities let changeColor replace the appearance after the shape
		// is live.
		m_Shape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		m_Shape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		m_Shape.setCapability(19);
		double execTime2 = (System.nanoTime() - startTime2) * 1e-9;
		System.out.println("Java 3D Shape creation time "+String.valueOf(execTime2));
	}

	private Appearance createAppearance() 
	{
		Appearance regApp = new Appearance();
		
		PolygonAttributes polygonAtt = new PolygonAttributes();
        // Culling is off and back-face normals are flipped, so both sides of the surface are
        // shaded.
        polygonAtt.setCullFace(PolygonAttributes.CULL_NONE);
        polygonAtt.setBackFaceNormalFlip(true);
		polygonAtt.setPolygonMode(PolygonAttributes.POLYGON_FILL); 
		regApp.setPolygonAttributes(polygonAtt);
				
		Material m = new Material();		
		// Ambient and diffuse use the region color with red darkened twice and green and blue
		// darkened once; specular darkens all three channels once.
		Color3f objColor = new Color3f(m_Color.darker().darker().getRed()/255f, 
									   m_Color.darker().getGreen()/255f, 
									   m_Color.darker().getBlue()/255f);
		Color3f specular = new Color3f(m_Color.darker().getRed()/255f, 
									   m_Color.darker().getGreen()/255f, 
									   m_Color.darker().getBlue()/255f);
		Color3f black = new Color3f(1f, 1f,1f);
		m.setAmbientColor(objColor);
		m.setDiffuseColor(objColor);
		m.setSpecularColor(specular);
		m.setShininess(20.5f);
		m.setCapability(Material.ALLOW_COMPONENT_READ);
		m.setCapability(Material.ALLOW_COMPONENT_WRITE);		
		regApp.setMaterial(m);
		// The color is attached as user data so it can be read back from the appearance.
		regApp.setUserData(m_Color);
		
		return regApp;
	}

	public Shape3D getShape()
	{
		return m_Shape;
	}
	
	/**
	 * True when any threshold, filter option or size differs from what was captured at
	 * construction; color is checked separately by colorChanged.
	 */
	public boolean changed(RegionModel model)
	{
		boolean modelChanged = false;
		if (model.getGlobalThreshold() != m_GlobalThreshold
				|| model.getLocalThreshold() != m_LocalThreshold
				|| model.getFilterOptions() != m_FilterOptions
				|| m_SizeX != model.getSizeX()
				|| m_SizeY != model.getSizeY()
				|| m_SizeZ != model.getSizeZ())
		{
			modelChanged = true;
		}
		return modelChanged;
	}
	
	public boolean colorChanged(Color color)
	{
		boolean changed = false;
		if (!m_Color.equals(color))
		{
			changed = true;
		}
		return changed;
	}
	
	/**
	 * Needs createShape to have run, since m_Shape is set only there.
	 */
	public void changeColor(Color col)
	{
		m_Color = col;
		m_Shape.setAppearance(createAppearance());
	}
}
