/*
 * Wraps an implant library entry and exposes its geometry, color, model and origin fields through
 * getters and setters that write straight into the wrapped ImplantLib. When built from an existing
 * entry, it also keeps a second ImplantLib made from that entry before any edits. getOldImplantLib
 * returns that object while the live entry is changed.
 */
package sellemex.types;

import java.awt.Color;

import sellemex.typesg.ImplantLib;

public class CImplantLib
{
	private ImplantLib m_OldImplantLib;
	private ImplantLib m_ImplantLib;
	
	public CImplantLib(ImplantLib implant)
	{
		// A separate object built before any edits. The geometry constructor makes no such object,
		// so getOldImplantLib then returns null.
		m_OldImplantLib=new ImplantLib(implant);
		m_ImplantLib=implant;
	}
	public CImplantLib(double length, double collarLen, 
						double diamOcclusal,double diamApical,
						Color color)
	{
		m_ImplantLib=new ImplantLib();
		m_ImplantLib.setOcclusalDiam(diamOcclusal);
		m_ImplantLib.setApicalDiam(diamApical);
		m_ImplantLib.setImplantLength(length);
		m_ImplantLib.setCollarLength(collarLen);
		// The color is stored as the packed RGB int from getRGB.
		m_ImplantLib.setColor(color.getRGB());
	}
	public int getLibId()
	{
		return m_ImplantLib.getImplantLibID();
	}
	public void setModel(String model)
	{
		m_ImplantLib.setModel(model);
	}
	public String getModel()
	{
		return m_ImplantLib.getModel();
	}
	public void setColor(Color color)
	{
		m_ImplantLib.setColor(color.getRGB());
	}
	public Color getColor()
	{
		// new Color(int) ignores the alpha bits and gives an opaque color, so translucency set
		// through setColor does not come back.
		return new Color(m_ImplantLib.getColor());
	}
	public void setLength(double length)
	{
		m_ImplantLib.setImplantLength(length);
	}
	public double getLength()
	{
		return m_ImplantLib.getImplantLength();
	}
	public void setCollarLength(double len)
	{
		m_ImplantLib.setCollarLength(len);
	}
	public double getCollarLength()
	{
		return m_ImplantLib.getCollarLength();
	}
	public void setDiameters(double occlusal,double apical, double display)
	{
		m_ImplantLib.setOcclusalDiam(occlusal);
		m_ImplantLib.setApicalDiam(apical);
		m_ImplantLib.setDisplayDiam(display);
	}
	public double getOcclusalDiameter()
	{
				
		return m_ImplantLib.getOcclusalDiam();
	}
	public double getApicalDiameter()
	{
		return m_ImplantLib.getApicalDiam();
	}
	public double getDisplayDiameter()
	{
		double diam=m_ImplantLib.getDisplayDiam();
		// An unset display diameter of 0.0 falls back to the occlusal diameter.
		if (diam==0.0)
		{
			diam=m_ImplantLib.getOcclusalDiam();
		}
		return diam;
	}
	public void setManufacturer(String manu)
	{
		m_ImplantLib.setManufacturer(manu);
	}
	public String getManufacturer()
	{
		return m_ImplantLib.getManufacturer();
	}
	public boolean external()
	{
		int id=m_ImplantLib.getExternalID();
		// Only a positive external ID counts as external.
		if (id>0)
			return true;
		else
			return false;
	}
	public int getExternalId()
	{
		return m_ImplantLib.getExternalID();
	}
	
	public void setProductLine(String productLn)
	{
		m_ImplantLib.setProductLine(productLn);
	}
	public String getProductLine()
	{
		return m_ImplantLib.getProductLine();
	}
	public void setSourceFile(String file)
	{
		m_ImplantLib.setSourceFile(file);
	}
	public String getSourceFile()
	{
		return m_ImplantLib.getSourceFile();
	}
	public ImplantLib getImplantLib()
	{
		return m_ImplantLib;
	}
	public ImplantLib getOldImplantLib()
	{
		return m_OldImplantLib;
	}
}
