/*
 * Wraps an implant record with its optional abutment and a list of typed attributes, and tracks
 * their database state. That covers dirty checks, status 3 as the deletion marker, and whether a
 * record already has an update date. Deleting an abutment drops it outright when it was never
 * stored; otherwise it and its abutment attributes are marked deleted. setExportCtrlPnts derives
 * export control points, diameter and length from a bounding box, and the export getters return
 * them.
 */
package sellemex.types;

import java.io.Serializable;
import java.util.LinkedList;

import javax.vecmath.Point3d;

import sellemex.typesg.Abutment;
import sellemex.typesg.Implant;
import sellemex.typesg.ImplantAttrib;

public class CImplant implements Serializable
{
	public final static int AT_TYPE_ABUTMENT=1;
	public final static int AT_STIF_OFFSET_XYZ=2;
	public final static int AT_STIF_OFFSET_ROT_MATRIX=3;
	public final static int AT_STIF_OFFSET_AUTO_XYZ=4;
	public final static int AT_STIF_OFFSET_AUTO_ROT_XYZ=5;
	public final static int AT_STIF_OFFSET_AUTO_ROT_CENTER_XYZ=6; //Rotationsmittelpunkt für automatische Steg-versatz (Midplane)
	public final static int AT_TYPE_RENDERING_ORIENTATION=7; //Rendering orientation
	
	public final static String SURFACE_SCAN="Surface scan";
	
	private Implant m_Implant;
	private Abutment m_Abutment;
	private String m_ExportName;
	private Point3d m_ExportUpperCtrl;
	private Point3d m_ExportLowerCtrl;
	private double m_ExportLength;
	private double m_ExportDiam;

	private LinkedList<ImplantAttrib> m_ImplantAttribs;
	
	private boolean m_IsSurfaceScan;
	
	public CImplant(Implant implant)
	{
		m_IsSurfaceScan=false;
		m_Implant=implant;
	}
	//copy constructor
	public CImplant(CImplant cimp)
	{
		// Assigns the same Implant, Abutment and attribute list objects, so both wrappers share
		// them; export fields and the surface-scan flag are not carried over.
		m_Implant=cimp.getImplant();
		m_Abutment=cimp.getAbutment();
		m_ImplantAttribs=cimp.getImplantAttribs();
	}
	public Implant getImplant()
	{
		return m_Implant;
	}
	public int getImplantId()
	{
		return m_Implant.getImplantID();
	}
	public void setAbutment(Abutment abutment)
	{
		m_Abutment=abutment;
	}
	public Abutment getAbutment()
	{
		return m_Abutment;
	}
	public void setImplantAttribs(LinkedList<ImplantAttrib> attribs)
	{
		m_ImplantAttribs=attribs;
	}
	public LinkedList<ImplantAttrib> getImplantAttribs()
	{
		return m_ImplantAttribs;
	}
	public String getStringAttrib(int type)
	{
		ImplantAttrib attr=getImplantAttrib(type);
		String value=null;
		if (attr!=null)
		{
			value=attr.getStringValue();
		}		
		return value;
	}	
	public ImplantAttrib getImplantAttrib(int type)
	{
		if (m_ImplantAttribs==null)
			return null;
		for (ImplantAttrib attr:m_ImplantAttribs)
		{
			if (type==attr.getAttribType())
			{
				return attr;
			}
		}
		return null;
	}
	public void setImplantAttrib(ImplantAttrib attrib)
	{
		if (attrib==null)
			return;
		int type=attrib.getAttribType();
		// When the list is created here, the attribute is added first; the loop below then matches
		// it against itself and sets found, so it is not added twice.
		if(m_ImplantAttribs==null)
		{
			m_ImplantAttribs=new LinkedList<ImplantAttrib>();
			m_ImplantAttribs.add(attrib);
		}
		boolean found=false;
		// An existing attribute of the same type is updated in place with the int, string and
		// double values, so the stored object is kept rather than replaced.
		for (ImplantAttrib attr:m_ImplantAttribs)
		{
			if (type!=attr.getAttribType())
				continue;
			attr.setIntValue(attrib.getIntValue());
			attr.setStringValue(attrib.getStringValue());
			attr.setDoubleValue(attrib.getDoubleValue());
			found=true;
			break;
		}
		if (!found)
		{
			m_ImplantAttribs.add(attrib);
		}
	}
	
	
	public boolean isDirty()
	{
		// Returns true as soon as the implant, the abutment or any attribute reports dirty;
		// otherwise false.
		boolean m_IsDirty=false;
		if (m_Implant!=null && m_Implant.isDirty())
			return true;
		if (m_Abutment!=null && m_Abutment.isDirty())
			return true;
		if (m_ImplantAttribs!=null)
		{
			for (ImplantAttrib attr:m_ImplantAttribs)
			{
				if (attr.isDirty())
					return true;
			}
		}
		return m_IsDirty;
	}
	public boolean isDeleted()
	{
		return m_Implant.getStatus()==3;
	}
	public boolean hasAbutment()
	{
		// An abutment with status 3 is marked deleted and does not count.
		if (m_Abutment!=null && m_Abutment.getStatus()!=3)
			return true;
		else
			return false;
	}
	public boolean isCrown()
	{
		// Library IDs 300 to 399 inclusive are crowns: 299 and 400 give false, while 300 and 399
		// give true.
		int externalId=m_Implant.getImplantLibID();
		
		//300-399 -> Kronen
		if (externalId>299 && externalId <400)
			return true;
		else
			return false;
	}
	
	public boolean isSurfaceScan()
	{
		// Any attribute of type 3 marks a surface scan. Without one, the implant counts as a scan
		// only when its model equals SURFACE_SCAN, a source file is set and no product line is
		// set.
		ImplantAttrib attrib=getImplantAttrib(3);
		if (attrib==null)
		{
			String model=m_Implant.getModel();
			String source=m_Implant.getSourceFile();
			String prodLn=m_Implant.getProductLine();
			if (model!=null && source!=null && prodLn==null && model.equals(SURFACE_SCAN))
			{
				return true;
			}
			return false;
		}
		return true;
	}
	public void delete()
	{
		m_Implant.setStatus(3);
		deleteAbutment();
		if (m_ImplantAttribs!=null)
		{
			for (ImplantAttrib attr:m_ImplantAttribs)
			{
				attr.setStatus(3);
			}
		}
	}
	public void deleteAbutment()
	{
		if (m_Abutment!=null)
		{
			// An update date of 0 means the abutment was never stored, so it and the first
			// abutment attribute are removed from memory. A stored abutment is instead given
			// status 3, together with every abutment attribute.
			if (m_Abutment.getUpdatedDate()==0)
			{ 	//if its not written to database yet, it can be removed completely
				m_Abutment=null;
				//TODO delete constraints as well, maybe we really need another abutment with new constraints later?
				if (m_ImplantAttribs!=null)
				{
					ImplantAttrib abutAttr=null;
					for (ImplantAttrib attr:m_ImplantAttribs)
					{
						if (attr.getAttribType()==AT_TYPE_ABUTMENT)
						{
							abutAttr=attr;
							break;
						}
							
					}
					if (abutAttr!=null)
						m_ImplantAttribs.remove(abutAttr);
					return;
				}
			}
			else
			{	
				m_Abutment.setStatus(3);
				//TODO in database most likely more is needed -> re edit whole abutment
				if (m_ImplantAttribs!=null)
				{
					for (ImplantAttrib attr:m_ImplantAttribs)
					{
						if (attr.getAttribType()==AT_TYPE_ABUTMENT)
							attr.setStatus(3);
					}
				}
			}
		}
	}
	public boolean implantStoredToDB()
	{
		return m_Implant.getUpdatedDate()!=0;
	}
	public boolean abutmentStoredToDB()
	{
		if (m_Abutment!=null)
			return m_Abutment.getUpdatedDate()!=0;
		else
			return false;
	}
	public void setExportName(String name)
	{
		m_ExportName=name;
	}
	public String getExportName()
	{
		return m_ExportName;
	}
	
	//derives export control points and dimensions from the bounding ranges
	public void setExportCtrlPnts(float[] boundingRanges, double pixelsize)
	{
		// boundingRanges is read as min and max pairs for x, y and z, so it needs at least six
		// values. For {0,10,0,6,2,22} with pixelsize 0.1, the lower point is (5,3,22) and the
		// upper point is (5,3,2). The diameter is max(10,6)*0.1 = 1.0 and the length is 20*0.1 =
		// 2.0.
		double xDim=boundingRanges[1]-boundingRanges[0];
		double yDim=boundingRanges[3]-boundingRanges[2];
		double zDim=boundingRanges[5]-boundingRanges[4];
		
		m_ExportLowerCtrl=new Point3d(0.5*xDim+boundingRanges[0],0.5*yDim+boundingRanges[2], boundingRanges[5]);
		m_ExportUpperCtrl=new Point3d(0.5*xDim+boundingRanges[0],0.5*yDim+boundingRanges[2], boundingRanges[4]);
 
		m_ExportDiam=Math.max(xDim, yDim)*pixelsize;
		m_ExportLength=zDim*pixelsize;
	}
	public Point3d getExportUpperCtrl()
	{
		return m_ExportUpperCtrl;
	}
	public Point3d getExportLowerCtrl()
	{
		return m_ExportLowerCtrl;
	}
	public double getExportLength()
	{
		return m_ExportLength;
	}
	public double getExportDiam()
	{
		return m_ExportDiam;
	}
}
