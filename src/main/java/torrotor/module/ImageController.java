/*
 * Keeps the working state of one VoxelCube's CImage: image attributes, 3D views, panoramic curves,
 * nerve annotations, implants and stored STL imports. It writes changes to the imaging server
 * through the proxy that DatabaseController provides. Most data is encoded as numbered image
 * attributes or as view and annotation records. Removal sets status 3 and keeps records the server
 * already holds, while records with ID 0 are dropped outright. View and thickness changes notify
 * registered ImageChangeListeners, rendering parameters are plain fields reset by
 * setDefaultRendValues, and overlays and STL binaries are read and written directly on the server.
 */
package torrotor.module;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.event.EventListenerList;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import belsatec.res.img.ResImg;
import belsatec.tools.DatabaseController;

import torrotor.event.ImageChangeEvent;
import torrotor.event.ImageChangeListener;
import torrotor.implant.ImplantModel;
import torrotor.panoramic.PanoramicCurve;
import torrotor.panoramic.SplineModel;
import torrotor.renderer.RendOptions;
import torrotor.renderer.RendPreset;
import torrotor.ui.CubeOrientation;
import torrotor.ui.STLImportDialog;
import torrotor.ui.VoxelCube;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.types.CImplant;
import sellemex.types.CView3d;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Implant;
import sellemex.typesg.ImplantAttrib;
import sellemex.typesg.Overlay;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

import solmetra.types.CUser;

/**
 * The attribute, view, annotation and implant methods call m_VoxelCube.getCImage() again on each
 * use, so they always act on whatever image the cube currently holds.
 */
public class ImageController extends DatabaseController
{
	/**
	 * View type codes, compared with CView3d.getViewType() in addVoxelCubeView and
	 * removeVoxelCubeViews(String); the numbering is not in declaration order.
	 */
	public static final int			VIEW_USER			= 1;
	public static final int			VIEW_EXPLORER		= 2;
	public static final int			VIEW_PANORAMIC		= 3;
	public static final int			VIEW_SECTION		= 5;
	public static final int			VIEW_TMJ			= 6;
	public static final int			VIEW_ANNOTATION		= 4;
	public static final int			VIEW_RADIOLOGY		= 7;
	public static final int			VIEW_EXPLORER_SUB_X	= 8;
	public static final int			VIEW_EXPLORER_SUB_Y	= 9;
	public static final int			VIEW_EXPLORER_SUB_Z	= 10;
	public final static String		X					= "X";
	public final static String		Y					= "Y";
	public final static String		Z					= "Z";
	public final static String		PA					= "PA";
	public final static String		PS					= "PS";
	public final static String		PP					= "PP";
	public final static String		CA					= "CA";
	public final static String		CP					= "CP";
	public final static String		CC					= "CC";
	public final static String		TA					= "TA";
	public final static String		PAR					= "PAR";
	public final static String		PAL					= "PAL";
	public final static String		CR					= "CR";
	public final static String		CL					= "CL";
	public final static String		R					= "R";

	protected CUser					m_CUser;
	/**
	 * Assigned only in the constructor; several methods dereference it, or its CImage, without a
	 * null check.
	 */
	private VoxelCube				m_VoxelCube;								// the current image
	private Img3DModule				m_Module;
	/**
	 * Holds (class, listener) pairs; only ImageChangeListener entries are added here and only
	 * those are dispatched by fireImageChangeEvent.
	 */
	protected EventListenerList		m_EventListeners	= new EventListenerList();

	// current model parameters
	protected int					m_RendBrightness	= 2048;
	protected int					m_RendContrast		= 2048;
	protected int					m_RendTransparency	= 2;
	protected int					m_RendMode			= 2;
	protected int					m_RendThreshold		= 1350;
	protected double				m_RendGamma			= 1.0;
	/**
	 * These starting values differ from those setDefaultRendValues writes (rotation -PI/2, cut
	 * -0.8); they apply only until that method is first called.
	 */
	protected double				m_RendRotation		= 0.0;
	protected double				m_RendTilt			= 0.0;
	protected double				m_RendRoll			= 0.0;
	protected double				m_RendCut			= -.4;
	protected double				m_RendScale			= 1.0;
	protected Vector3d				m_RendTranslation	= new Vector3d();
	protected int					m_Sharpen;
	/**
	 * Selects between preset-based values and the fallback threshold and mode in
	 * setDefaultRendValues.
	 */
	private boolean					m_NewRenderingEnabled;

	/**
	 * The frame and both proxies go to DatabaseController; the user may be null, in which case
	 * attribute and overlay writes record person 0 or leave updatedBy untouched.
	 */
	public ImageController(JFrame frame, VoxelCube cube, IImagingProxy iProxy, IBaseProxy bProxy, CUser user, boolean newRenderingEnabled, Img3DModule module)
	{
		super(frame, iProxy, bProxy);
		m_VoxelCube= cube; // store the VoxelCube for this session
		m_CUser= user;
		m_NewRenderingEnabled= newRenderingEnabled;
		m_Module= module;

	}

	public double getPixelSize()
	{
		return m_VoxelCube.getPixelSizeMM();
	}

	public int getSizeZ()
	{
		return m_VoxelCube.getSizeZ();
	}

	public Img3DModule getModule()
	{
		return m_Module;
	}

	public Frame getFrame()
	{
		return m_Frame;
	}

	public IImagingProxy getImagingProxy()
	{
		return m_ImagingProxy;
	}

	/**
	 * Removes the stored STL import block that belongs to the implant's library ID: marks its
	 * attributes deleted, asks the server to delete the binary file, saves the image and then
	 * drops the marked attributes from the client copy.
	 */
	public void deleteSTLImport(ImplantModel currentImplant)
	{

		CImage ci= m_VoxelCube.getCImage();
		LinkedList<ImageAttrib> attrs= ci.getAttributes();
		int id= currentImplant.getImplant().getImplant().getImplantLibID();
		// The library ID selects a 20-wide attribute block: 1 gives 1420, 2 gives 1440, 3 gives
		// 1460, 4 gives 1480, and 0 or any other ID falls back to 1400. With ID 3, types 1460 to
		// 1479 are marked.
		int attrbase= 1400;
		if (id == 1)
		{
			attrbase= 1420;
		}
		if (id == 2)
		{
			attrbase= 1440;
		}
		if (id == 3)
		{
			attrbase= 1460;
		}
		if (id == 4)
		{
			attrbase= 1480;
		}
		System.out.println("PlanController:deleteCurrentImplant:removing STL import attrs:" + id + ":" + attrbase);

		// Matching attributes are only marked with status 3 and stay in the list, so the
		// updateImage call below sends the marks to the server.
		for (ImageAttrib att : attrs)
		{
			if (att.getAttribType() >= attrbase && att.getAttribType() < attrbase + 20)
			{
				if (m_CUser != null)
				{
					att.setUpdatedBy(m_CUser.getPersonID());
				}
				att.setStatus(3);
			}
		}
		ci.setAttributes(attrs);

		// If any server call throws, the marked attributes stay in the client copy with status 3;
		// getAttrib treats them as absent.
		try
		{
			// delete file from server disk
			m_ImagingProxy.deleteImageSpecificBinaryFile(ci, attrbase);
			// update the cimage on server
			CImage saved= m_ImagingProxy.updateImage(ci);
			// The server result is merged first, so the pruning below runs on the attribute list
			// as the server returned it.
			ci.updateContents(saved);
			// remove the old attributes from the client-side cimage
			LinkedList<ImageAttrib> cattrs= ci.getAttributes();
			LinkedList<ImageAttrib> remove= new LinkedList<ImageAttrib>();
			for (ImageAttrib attr : cattrs)
			{
				if (attr.getStatus() == 3)
				{
					remove.add(attr);
				}
			}
			cattrs.removeAll(remove);
			ci.setAttributes(cattrs);
		}
		catch (Exception ex)
		{
			System.out.println("ImageController:deleteSTLImport:error deleting attachment");
			ex.printStackTrace(System.out);
		}
	}

	/**
	 * Replaces each '[', ']', ';' and '|' with a blank and keeps the length, so "A;B|C" becomes "A
	 * B C". The semicolon and bar are the field and record separators of the panoramic curve
	 * encoding, so a name passed through here cannot split those records.
	 */
	private String replaceControlChars(String src)
	{
		int i= src.length();
		String des= "";
		for (int j= 0; j < i; j++)
		{
			if (src.charAt(j) == '[' || src.charAt(j) == ']' || src.charAt(j) == ';' || src.charAt(j) == '|')
			{
				des+= " "; // replace control char by blank
			}
			else
			{
				des+= src.charAt(j);
			}
		}
		return des;
	}

	/**
	 * Creates or overwrites attribute attr on the current image, in memory only; nothing is sent
	 * to the server here. Returns false only when the cube has no image.
	 */
	public boolean setAttribute(int attr, Integer intval, Double doubleval, String strval)
	{
		CImage currentImage= m_VoxelCube.getCImage();
		if (currentImage == null)
			return false;
		ImageAttrib attrib= currentImage.getAttrib(attr);
		if (attrib == null)
		{
			attrib= new ImageAttrib();
			attrib.setImageID(currentImage.getImageID());
			attrib.setAttribType(attr);
		}
		// A null number is stored as 0, not left unchanged, so writing only a string also clears
		// the int and double of that attribute.
		if (intval != null)
		{
			attrib.setIntValue(intval);
		}
		else
		{
			attrib.setIntValue(0);
		}

		if (doubleval != null)
		{
			attrib.setDoubleValue(doubleval);
		}
		else
		{
			attrib.setDoubleValue(0.0);
		}

		// Strings of 450 characters or more are shortened; a null string is stored as null.
		if (strval != null && strval.length() > 449)
		{
			// Types 300 to 399 hold panoramic curves, whose first seven fields are a header
			// followed by x;y pairs from index 7 on. These are cut only at pair boundaries, so
			// that a point is never split.
			if (attr >= 300 && attr < 400)
			{
				Pattern p= Pattern.compile("[;]+");
				String[] rowParts= p.split(strval);
				String chopped= "";
				for (int i= 0; i < rowParts.length; i++)
				{
					if (i < 7)
					{
						chopped+= rowParts[i] + ";";
					}
					else
					{
						chopped+= rowParts[i] + ";";
						// Index 7 is an x, so each even index closes an x;y pair. The last closing
						// prefix that is at most 450 characters wins, and it ends with ';'. If the
						// prefix through index 60 has 446 characters and through 62 has 458, the
						// one through 60 is kept. If no prefix fits, strval keeps its full length.
						if (i % 2 == 0 && chopped.length() <= 450)
						{
							strval= chopped;
						}
					}
				}
			}
			else
			{
				// All other types simply keep their first 449 characters.
				strval= strval.substring(0, 449);
			}
		}

		attrib.setStringValue(strval);
		if (m_CUser != null)
		{
			attrib.setUpdatedBy(m_CUser.getPersonID());
		}
		else
		{
			attrib.setUpdatedBy(0);
		}
		currentImage.replaceAttribute(attrib);
		return true;
	}

	/**
	 * Returns the attribute only if present and not marked deleted (status 3); otherwise null.
	 */
	protected ImageAttrib getAttrib(int attr)
	{
		CImage currentImage= m_VoxelCube.getCImage();
		if (currentImage == null)
		{
			return null;
		}
		ImageAttrib attrib= currentImage.getAttrib(attr);
		if (attrib != null && attrib.getStatus() != 3)
		{
			return attrib;
		}
		return null;
	}

	public void lookupTableChanged()
	{
		fireImageChangeEvent(ImageChangeEvent.LOOKUP_TABLE_CHANGED);
	}

	/**
	 * Returns the image's 3D views: with active true, only those not marked status 3; with active
	 * false, every view, including deleted ones. Returns null when the cube or its image is
	 * missing.
	 */
	public LinkedList<CView3d> getViews(VoxelCube cube, boolean active)
	{
		if (cube == null || cube.getCImage() == null)
		{
			return null;
		}
		LinkedList<CView3d> views= new LinkedList<CView3d>();
		LinkedList<CView3d> dbviews= cube.getCImage().get3DViews();
		LinkedList<CView3d> returnviews= new LinkedList<CView3d>();
		returnviews.addAll(views);
		if (dbviews != null)
		{
			views.addAll(dbviews);
			for (CView3d dbview : dbviews)
			{
				if (dbview.getStatus() != 3)
				{
					returnviews.add(dbview);
				}
			}
		}
		// The image is given the freshly built full list, so the list returned for active == false
		// is that same object. Callers that mark or append entries in it then hand it back through
		// storeViews.
		cube.getCImage().set3DViews(views);
		if (active)
		{
			return returnviews;
		}
		else
		{
			return views;
		}
	}

	/**
	 * Sends a dirty image's non-pixel contents to the server and merges the reply back into
	 * cimage. A clean image is left untouched.
	 */
	public void updateImage(Component component, CImage cimage)
	{

		if (cimage.isDirty())
		{
			// store a copy of the image without the image data
			CImage savedImage= new CImage(cimage.getImageInfo(), null);
			// A copy is filled from cimage and then has its image data reset, so the pixels are
			// not part of the server update.
			savedImage.updateContents(cimage);

			savedImage.resetImageData();
			try
			{
				// mark the attributes 211, 212 and 400..599 as deleted
				LinkedList<ImageAttrib> attrs= savedImage.getAttributes();
				for (ImageAttrib attr : attrs)
				{

					// && binds tighter than ||, so this matches 211, 212, or any type from 400 to
					// 599 inclusive; those are marked deleted before saving.
					if (attr.getAttribType() == 211
							|| attr.getAttribType() == 212
							|| attr.getAttribType() >= 400
							&& attr.getAttribType() <= 599)
					{

						attr.setStatus(3);
					}
				}
				savedImage.setAttributes(attrs);
				// check 3d views
				LinkedList<CView3d> views= savedImage.get3DViews();
				if (views != null)
				{
					for (CView3d view : views)
					{
						// Views with a gamma below 0.01 are saved with 1.0 instead.
						if (view.getViewGamma() < 0.01)
						{
							System.out.println("Img3DModule:updateImage:view gamma not set");
							view.setViewGamma(1.0);
						}
					}
				}
				savedImage.set3DViews(views);
				// Without a DB connection the marked copy itself is merged back, so cimage still
				// receives the deletion marks on 211, 212 and 400 to 599.
				if (DBConnection())
				{
					savedImage= m_ImagingProxy.updateImage(savedImage);
				}
				cimage.updateContents(savedImage);
			}
			catch (Throwable e)
			{
				e.printStackTrace(System.out);
				String msg= ResImg.E_UPDATE_IMAGE + e;
				RxLogWriter.writeLogMsg(msg, true);
				JOptionPane.showMessageDialog(component, msg, ResImg.E_UPDATE_IMAGE, JOptionPane.ERROR_MESSAGE);
			}
		}

	}

	/**
	 * Installs views as the image's 3D view list after raising any gamma of 0.01 or less to 1.0.
	 * Does nothing when the cube has no image.
	 */
	protected void storeViews(LinkedList<CView3d> views)
	{
		if (m_VoxelCube.getCImage() != null)
		{
			for (CView3d view : views)
			{
				if (view.getViewGamma() <= 0.01)
				{
					view.setViewGamma(1.0);
				}
			}
			m_VoxelCube.getCImage().set3DViews(views);
		}
	}

	/**
	 * Appends newView to the image's view list and, for user-type views, fires VIEWS_CHANGED.
	 * Views of the single-instance types replace the earlier view of the same type.
	 */
	public void addVoxelCubeView(CView3d newView, int id)
	{
		if (m_VoxelCube == null || m_VoxelCube.getCImage() == null)
		{
			return;
		}

		LinkedList<CView3d> views= getViews(m_VoxelCube, false);
		// only one view of these types is kept
		boolean fire= true;
		LinkedList<CView3d> newviews= new LinkedList<CView3d>();
		// For explorer, panoramic, section and TMJ views, only one live view of each type may
		// exist, and no event is fired for them.
		if (id == VIEW_EXPLORER || id == VIEW_PANORAMIC || id == VIEW_SECTION
				|| id == VIEW_TMJ)
		{
			fire= false;
			for (CView3d view : views)
			{
				if (view.getViewType() != id)
				{
					newviews.add(view);
				}
				else
				{
					// An older view of the same type that was already saved (non-zero ID) is kept
					// but marked status 3, so the deletion reaches the server. An unsaved one (ID
					// 0) is simply dropped.
					if (view.getViewID() != 0)
					{
						view.setStatus(3);
						newviews.add(view);
					}
				}
			}
			views= newviews;
		}
		// The name is sanitized so it can be embedded in the ';' and '|' separated encodings.
		String name= newView.getViewName();
		newView.setViewName(replaceControlChars(name));
		views.add(newView);
		storeViews(views);
		if (fire)
		{
			fireImageChangeEvent(ImageChangeEvent.VIEWS_CHANGED);
		}
	}

	/**
	 * Marks every view whose name equals name with status 3 and keeps it in the list; views with a
	 * null name are skipped. VIEWS_CHANGED is fired even when nothing matched.
	 */
	public void removeVoxelCubeView(VoxelCube cube, String name)
	{
		if (cube == null || cube.getCImage() == null)
		{
			return;
		}

		LinkedList<CView3d> views= getViews(cube, false);
		for (CView3d view : views)
		{
			if (view == null || view.getViewName() == null)
			{
				continue;
			}
			if (view.getViewName().equals(name))
			{
				view.setStatus(3);
			}
		}
		storeViews(views);
		fireImageChangeEvent(ImageChangeEvent.VIEWS_CHANGED);
	}

	/**
	 * Same as removeVoxelCubeView, but any view whose name is in viewNames is marked.
	 */
	public void removeVoxelCubeViews(VoxelCube cube, Vector<String> viewNames)
	{
		if (cube == null || cube.getCImage() == null)
		{
			return;
		}

		LinkedList<CView3d> views= getViews(cube, false);
		for (CView3d view : views)
		{
			if (view == null || view.getViewName() == null)
			{
				continue;
			}
			if (viewNames.contains(view.getViewName()))
			{
				view.setStatus(3);
			}
		}
		storeViews(views);
		fireImageChangeEvent(ImageChangeEvent.VIEWS_CHANGED);
	}

	/**
	 * Marks the views tied to one panorama as deleted. Their names are ':'-separated, and the
	 * panorama ID sits in the third field for user, panoramic and section views and in the fourth
	 * field for annotation views.
	 */
	public void removeVoxelCubeViews(String panoramaId)
	{
		if (m_VoxelCube.getCImage() != null)
		{
			LinkedList<CView3d> views= getViews(m_VoxelCube, false);
			for (CView3d view : views)
			{
				int type= view.getViewType();
				String name= view.getViewName();
				if (name != null)
				{
					// For example, a section view named "S:3:P7" matches panoramaId "P7", and so
					// does an annotation view named "A:1:2:P7". Names without ':' and views of
					// other types are left alone.
					if (name.contains(":"))
					{
						if (type == VIEW_USER)
						{
							String[] sp= name.split(":");
							if (sp.length > 2 && sp[2].equals(panoramaId))
							{
								view.setStatus(3);
								System.out.println("deleted " + name);
							}
						}
						else if (type == VIEW_ANNOTATION)
						{
							String[] sp= name.split(":");
							if (sp.length > 3 && sp[3].equals(panoramaId))
							{
								view.setStatus(3);
								System.out.println("deleted " + name);
							}
						}
						else if (type == VIEW_PANORAMIC)
						{
							String[] sp= name.split(":");
							if (sp.length > 2 && sp[2].equals(panoramaId))
							{
								view.setStatus(3);
								System.out.println("deleted " + name);
							}
						}
						else if (type == VIEW_SECTION)
						{
							String[] sp= name.split(":");
							if (sp.length > 2 && sp[2].equals(panoramaId))
							{
								view.setStatus(3);
								System.out.println("deleted " + name);
							}
						}
					}
				}
			}
			// The event is fired whenever the image exists, even if no view matched.
			storeViews(views);
			fireImageChangeEvent(ImageChangeEvent.VIEWS_CHANGED);
		}
	}

	/**
	 * Renames the first view whose name and type both match and replaces its attributes. Returns
	 * whether such a view was found, and fires VIEWS_CHANGED in either case.
	 */
	public boolean updateView(VoxelCube cube, int id, String oldName, String newName, LinkedList<ViewAttrib> attributes)
	{
		boolean success= false;
		if (cube == null || cube.getCImage() == null)
		{
			return false;
		}

		LinkedList<CView3d> views= getViews(cube, false);
		for (CView3d view : views)
		{
			if (view.getViewName().equals(oldName) && id == view.getViewType())
			{
				view.setViewName(newName);
				view.setViewAttributes(attributes);
				success= true;
				break;
			}
		}
		m_VoxelCube.getCImage().set3DViews(views);
		fireImageChangeEvent(ImageChangeEvent.VIEWS_CHANGED);
		return success;
	}

	/**
	 * Stores the thickness as attribute 206 and notifies listeners with THICKNESS_CHANGE.
	 */
	public void setThickness(int thickness)
	{
		setAttribute(206, thickness, null, null);
		fireImageChangeEvent(ImageChangeEvent.THICKNESS_CHANGE);
	}

	/**
	 * Reads attribute 206: missing or negative gives 2, 0 gives 1, and any positive value is
	 * returned unchanged.
	 */
	public int getThickness()
	{
		ImageAttrib attrib= getAttrib(206);
		if (attrib == null)
		{
			return 2;
		}
		int val= attrib.getIntValue();
		if (val < 0)
		{
			val= 2;
		}
		else if (val == 0)
		{
			val= 1;
		}
		return val;
	}

	/**
	 * Stored as attribute 203; no event is fired.
	 */
	public void setCurrentPanoramic(int val)
	{
		setAttribute(203, val, null, null);
	}

	/**
	 * Window, level, gamma and teeth range are read straight from the cube, not from image
	 * attributes.
	 */
	public int getVoxelCubeWindow()
	{
		return m_VoxelCube.getWindowValue();
	}

	public int getVoxelCubeLevel()
	{
		return m_VoxelCube.getLevelValue();
	}

	public double getVoxelCubeGamma()
	{
		return m_VoxelCube.getGammaValue();
	}

	public int[] getVoxelCubeTeethRange()
	{
		return m_VoxelCube.getTeethRange();
	}

	public void setSharpen(int val)
	{
		m_Sharpen= val;
	}

	public int getSharpen()
	{
		return m_Sharpen;
	}

	public void setRendThreshold(int val)
	{
		m_RendThreshold= val;
	}

	public int getRendThreshold()
	{
		return m_RendThreshold;
	}

	public void setRendTransparency(int transparency)
	{
		m_RendTransparency= transparency;
	}

	public int getRendTransparency()
	{
		return m_RendTransparency;
	}

	public void setRendMode(int mode)
	{
		m_RendMode= mode;
	}

	public int getRendMode()
	{
		return m_RendMode;
	}

	public void setRendBrightness(int val)
	{
		m_RendBrightness= val;
	}

	public int getRendBrightness()
	{
		return m_RendBrightness;
	}

	public void setRendContrast(int val)
	{
		m_RendContrast= val;
	}

	public int getRendContrast()
	{
		return m_RendContrast;
	}

	public double getRendGamma()
	{
		return m_RendGamma;
	}

	public void setRendGamma(double val)
	{
		m_RendGamma= val;
	}

	public void setRendRotation(double rotation)
	{
		m_RendRotation= rotation;
	}

	public double getRendRotation()
	{
		return m_RendRotation;
	}

	public void setRendTilt(double tilt)
	{
		m_RendTilt= tilt;
	}

	public double getRendTilt()
	{
		return m_RendTilt;
	}

	public void setRendRoll(double roll)
	{
		m_RendRoll= roll;
	}

	public double getRendRoll()
	{
		return m_RendRoll;
	}

	public void setRendCut(double translation)
	{
		m_RendCut= translation;
	}

	public double getRendCut()
	{
		return m_RendCut;
	}

	public void setRendScale(double rotation)
	{
		m_RendScale= rotation;
	}

	public double getRendScale()
	{
		return m_RendScale;
	}

	public void setRendTranslation(Vector3d vec)
	{
		m_RendTranslation= vec;
	}

	public Vector3d getRendTranslation()
	{
		return m_RendTranslation;
	}

	/**
	 * Resets the rendering fields. The thresholds, transparency, brightness, contrast, gamma and
	 * mode come from the saved default preset when new rendering is on and a preset exists.
	 * Otherwise fixed values are used, with threshold and mode depending on the rendering flag.
	 */
	public void setDefaultRendValues()
	{
		RendPreset preset= RendOptions.getDefaultPreset();

		// use the default preset if new rendering is enabled and a preset is saved
		if (m_NewRenderingEnabled && preset != null)
		{
			m_RendThreshold= preset.getThreshold();
			m_RendTransparency= preset.getTransparency();
			m_RendBrightness= preset.getBrightness();
			m_RendContrast= preset.getContrast();
			m_RendGamma= preset.getGamma();
			m_RendMode= preset.getMode();
		}
		else
		{
			if (m_NewRenderingEnabled)
			{
				// New rendering without a preset uses threshold 1350 and mode 2; otherwise
				// threshold 1000 and mode 0.
				m_RendThreshold= 1350;
			}
			else
			{
				m_RendThreshold= 1000;
			}
			m_RendTransparency= 2;
			m_RendBrightness= 2048;
			m_RendContrast= 2048;
			m_RendGamma= 1.0;
			if (m_NewRenderingEnabled)
			{
				m_RendMode= 2;
			}
			else
			{
				m_RendMode= 0;
			}
		}
		// Orientation, cut, scale and translation are reset in every case, whether or not a preset
		// was used.
		m_RendRotation= -Math.PI / 2.;
		m_RendTilt= 0.;
		m_RendRoll= 0.;
		m_RendCut= -.8;
		m_RendScale= 1.0;
		m_RendTranslation= new Vector3d();
	}

	/**
	 * Writes the Z range as attributes 200 and 201, always returns true, and fires no event.
	 */
	public boolean setDataRange(int minZ, int maxZ)
	{
		setAttribute(200, minZ, null, null);
		setAttribute(201, maxZ, null, null);
		return true;
	}

	/**
	 * Returns {minZ, maxZ} only when both range attributes exist and are non-negative; otherwise
	 * null.
	 */
	public int[] getDataRange()
	{
		CImage currentImage= m_VoxelCube.getCImage();
		if (currentImage == null)
		{
			return null;
		}
		ImageAttrib attribmin= currentImage.getAttrib(CImage.AT_3D_RANGE_MINZ);
		if (attribmin == null || attribmin.getIntValue() < 0)
		{
			return null;
		}
		ImageAttrib attribmax= currentImage.getAttrib(CImage.AT_3D_RANGE_MAXZ);
		if (attribmax == null || attribmax.getIntValue() < 0)
		{
			return null;
		}
		return new int[] { attribmin.getIntValue(), attribmax.getIntValue() };
	}

	/**
	 * Encodes each curve as one ';'-separated string in attributes 300, 301 and so on, then writes
	 * a null string into the next slot, which ends the list for getPanoramicCurves. Field order:
	 * id with a trailing '.', thickness, spline count, spline distance, Catmull division, section
	 * distance, section width, then x;y for each middle control point.
	 */
	public boolean setPanoramicCurves(LinkedList<PanoramicCurve> curves)
	{
		String coded= "";
		int count= 0;
		for (PanoramicCurve curve : curves)
		{
			coded= "";
			// The trailing '.' marks the record as the current format; getPanoramicCurves treats
			// ids without it as old records whose lengths are in pixels.
			String id= curve.getId() + ".";
			id= replaceControlChars(id);
			double thickness= curve.getThickness();
			int splinecnt= curve.getSplineCount();
			double splinedistance= curve.getSplineDistance();
			int catmulldivision= curve.getCatmullDivision();
			double sectionwidth= curve.getSectionWidth();
			double sectiondistance= curve.getSectionDistance();

			LinkedList<Point> points= curve.getMiddleCtrlPoints();

			coded+= id + ";";
			coded+= thickness + ";";
			coded+= splinecnt + ";";
			coded+= splinedistance + ";";
			coded+= catmulldivision + ";";
			coded+= sectiondistance + ";";
			coded+= sectionwidth + ";";

			for (Point p : points)
			{
				coded+= p.x + ";";
				coded+= p.y + ";";
			}

			// Removes the final ';' left by the last point.
			coded= coded.substring(0, coded.length() - 1);
			setAttribute(300 + count, null, null, coded);
			count++;
			// At most 99 curves are written (300 to 398), so the terminating slot is at most 399
			// and stays inside the 300 to 399 curve range.
			if (count >= 99)
			{
				System.out.println("Img3DModule:setPanoramicCurves:Too many curves!");
				break;
			}
		}
		// The result reflects only this last write, which clears the slot after the final curve;
		// earlier setAttribute results are not checked.
		return setAttribute(300 + count, null, null, null);
	}

	/**
	 * Reads the panoramic curves from the image attributes.
	 * 
	 * @return the list of panoramic curves, empty if there are none
	 */
	public LinkedList<PanoramicCurve> getPanoramicCurves()
	{
		// Reads attributes 300, 301 and so on until a missing or blank string, or 100 slots, and
		// joins them with '|' so they can be split back into one record per curve.
		LinkedList<PanoramicCurve> curves= new LinkedList<>();
		CImage currentImage= m_VoxelCube.getCImage();
		if (currentImage == null)
		{
			return curves;
		}
		ImageAttrib attrib= currentImage.getAttrib(300);
		if (attrib == null || attrib.getStringValue() == null || attrib.getStringValue().trim().length() < 1)
		{
			return curves;
		}
		String coded= attrib.getStringValue() + "|";
		int count= 1;
		while (true)
		{
			attrib= currentImage.getAttrib(300 + count);
			if (attrib == null || attrib.getStringValue() == null || attrib.getStringValue().trim().length() < 1)
			{
				break;
			}
			coded+= attrib.getStringValue() + "|";
			count++;
			// count reaches 100 only after slot 399 has been read, so no more than 100 records are
			// collected.
			if (attrib == null || count >= 100)
			{
				break;
			}
		}
		coded= coded.substring(0, coded.length() - 1);
		String[] codedcurves= coded.split("\\|");
		// The flag starts true and is cleared by the first id that ends with '.', and it is not
		// set back for later records. While it is true, lengths are converted from pixels to
		// millimetres.
		boolean deprecated= true;
		double pixelSize= currentImage.getPixelSize_mm();
		for (String codedcurve : codedcurves)
		{
			String[] parts= codedcurve.split(";");
			if (parts.length > 7)
			{
				String id= parts[0];
				// The id is cut at its first '.', so "Standard 1." becomes "Standard 1"; an id
				// containing "Standard" makes the curve a standard one.
				if (id.endsWith("."))
				{
					deprecated= false;
					id= id.substring(0, id.indexOf("."));
				}
				boolean bStandard= false;
				if (id.contains("Standard"))
				{
					bStandard= true;
				}
				PanoramicCurve newcurve= new PanoramicCurve(id, bStandard, pixelSize);
				double tmp1= Double.parseDouble(parts[1]);
				// For example, an old record with thickness 10 and a pixel size of 0.2 mm yields
				// 2.0; section distance and width are scaled the same way.
				if (deprecated)
				{
					tmp1*= pixelSize;
				}
				newcurve.setThickness(tmp1);
				Integer.parseInt(parts[2]);
				double splinedistance= Double.parseDouble(parts[3]);
				newcurve.setSplineDistance(splinedistance);
				newcurve.setCatmullDivision(Integer.parseInt(parts[4]));
				tmp1= Double.parseDouble(parts[5]);
				double tmp2= Double.parseDouble(parts[6]);
				if (deprecated)
				{
					tmp1*= pixelSize;
					tmp2*= pixelSize;
				}
				newcurve.setSectionParameters(tmp1, tmp2);

				LinkedList<Point> points= new LinkedList<>();
				// Control points start at index 7 and are read in x,y pairs.
				for (int i= 7; i < parts.length; i+= 2)
				{
					Point p= new Point(Integer.parseInt(parts[i]), Integer.parseInt(parts[i + 1]));
					points.add(p);
				}

				// reverse the control points if the curve runs from right to left
				int last= points.size() - 1;
				// If the first point lies right of the last, the list is reversed via an array
				// copy, so that every imported curve runs left to right; e.g. x values 300, 200,
				// 100 become 100, 200, 300.
				if (points.get(0).getX() > points.get(last).getX())
				{
					System.out.println("ImageController - Flipping panoramic curve on import");
					Object[] ctrlArray= points.toArray();
					for (int i= 0; i < ctrlArray.length; i++)
					{
						points.set(i, (Point) ctrlArray[last - i]);
					}
				}

				newcurve.createPanoramicCurve(points);
				curves.add(newcurve);

			}
			else
			{
				System.out.println("Img3DModule:getPanoramicCurves:illegal curve attribute:" + codedcurve);
			}
		}
		return curves;
	}

	/**
	 * Builds a SplineModel for each live annotation of type 13 that has vertices, keyed by the
	 * annotation's view ID. A later annotation with the same ID replaces an earlier one. On an
	 * exception the table built so far is returned.
	 */
	public Hashtable<Integer, SplineModel> getNerves(CubeOrientation orientation)
	{
		Hashtable<Integer, SplineModel> nerves= new Hashtable<>();

		if (m_VoxelCube == null || m_VoxelCube.getCImage() == null || m_VoxelCube.getCImage().getCAnnotations() == null)
		{
			return nerves;
		}

		try
		{
			for (CAnnotation anno : m_VoxelCube.getCImage().getCAnnotations())
			{
				if (anno.getAnnotation().getAnnotationType() == 13
						&& anno.getStatus() != 3)
				{
					int id= anno.getAnnotation().getViewID();

					if (anno.getVertices() != null)
					{
						SplineModel sm= new SplineModel(id, anno.getAnnotation().getAnnotationSize() / 1000f,
								anno.getColor(), m_VoxelCube.getCImage().getPixelSize_mm(), true);

						sm.setDataDimensions(m_VoxelCube.getSizeX(), m_VoxelCube.getSizeY(), m_VoxelCube.getSizeZ());

						for (AnnotationVertex vert : anno.getVertices())
						{
							// Vertices and size are stored as thousandths, so a stored x of 12345
							// becomes 12.345 and a size of 2500 becomes a 2.5 diameter.
							sm.add(new Point3d(vert.getX() / 1000.0, vert.getY() / 1000.0, vert.getZ() / 1000.0));
						}
						sm.setOrientation(orientation);
						sm.setName(anno.getText());
						sm.calculateCoordinates();

						nerves.put(id, sm);
					}
				}
			}

		}
		catch (Exception e)
		{
			e.printStackTrace(System.out);
		}

		return nerves;
	}

	/**
	 * Stores the nerves as annotations of type 13. The control points and the diameter are stored multiplied by 1000.
	 */
	public void setNerves(Hashtable<Integer, SplineModel> nerves)
	{
		if (m_VoxelCube == null)
		{
			return;
		}

		int imageid= m_VoxelCube.getCImage().getImageID();

		// remove old nerves from annotation array
		LinkedList<CAnnotation> newannos= new LinkedList<>();
		// Old nerve annotations are replaced: saved ones (non-zero ID) are kept with status 3,
		// unsaved ones are dropped, and all other annotations are kept unchanged.
		if (m_VoxelCube.getCImage().getCAnnotations() != null)
		{
			for (CAnnotation anno : m_VoxelCube.getCImage().getCAnnotations())
			{
				if (anno.getAnnotation().getAnnotationType() == 13)
				{
					// mark stored nerves as deleted
					if (anno.getAnnotation().getAnnotationID() != 0)
					{
						anno.getAnnotation().setStatus(3);
						newannos.add(anno);
					}
				}
				else
					newannos.add(anno);
			}
		}
		m_VoxelCube.getCImage().setCAnnotations(newannos);

		for (SplineModel sm : nerves.values())
		{
			CAnnotation nerve= new CAnnotation(imageid, 13);

			LinkedList<Point3d> points= sm.getCtrlPoints();
			for (Point3d point : points)
			{
				// Coordinates are scaled by 1000 and truncated by the int cast, so 12.34567 is
				// stored as 12345 and values round-trip only to 0.001.
				nerve.addVertex((int) (point.x * 1000), (int) (point.y * 1000), (int) (point.z * 1000));
			}
			nerve.setColor(sm.getColor());
			nerve.setText(sm.getName());
			// The spline ID goes into the annotation's view ID, which getNerves uses as the key
			// when reading it back.
			nerve.getAnnotation().setViewID(sm.getId());
			nerve.getAnnotation().setAnnotationSize((int) (sm.getDiameter() * 1000));
			m_VoxelCube.getCImage().addAnnotation(nerve);
		}
	}

	/**
	 * Adds an Implant to the current Implant array
	 */
	public void addImplant(ImplantModel implantModel)
	{

		// Implant add, update and delete only change the client image's implant list; the server
		// is updated later with the image.
		CImplant implant= implantModel.getImplant();
		m_VoxelCube.getCImage().addImplant(implant);
	}

	/**
	 * Updates an implants' position in the current Implant array
	 */
	public void updateImplant(ImplantModel implantModel)
	{

		CImplant implant= implantModel.getImplant();
		m_VoxelCube.getCImage().updateImplant(implant);
	}

	/**
	 * Deletes an Implant from the current Implant array
	 */
	public void deleteImplant(ImplantModel implant)
	{

		m_VoxelCube.getCImage().deleteImplant(implant.getId());

	}

	/**
	 * returns the hashtable with all current implants that are not surface scans
	 */
	public Hashtable<Integer, ImplantModel> getImplants(CubeOrientation orientation)
	{

		// Returns models for live (status 1) implants that are not surface scans, keyed by implant
		// ID. The table is empty without a DB connection or when the image has no implants. If an
		// exception occurs, it holds the entries built so far.
		Hashtable<Integer, ImplantModel> implantModels= new Hashtable<>();

		if (DBConnection())
		{
			try
			{
				LinkedList<CImplant> implants= m_VoxelCube.getCImage().getImplants();

				if (implants != null)
				{

					for (CImplant cimplant : implants)
					{

						Implant implant= cimplant.getImplant();

						// ignore STL...
						if (cimplant.isSurfaceScan())
						{
							continue;
						}

						if (implant.getStatus() == 1)
						{

							Integer id= new Integer(implant.getImplantID());
							ImplantModel impModel= new ImplantModel(cimplant, m_VoxelCube.getCImage().getPixelSize_mm(), orientation);
							impModel.setDataDimensions(m_VoxelCube.getSizeX(), m_VoxelCube.getSizeY(),
									m_VoxelCube.getSizeZ());
							implantModels.put(id, impModel);
						}

					}

				}

			}
			catch (Exception e)
			{
				e.printStackTrace(System.out);
			}
		}

		return implantModels;

	}

	/**
	 * returns a new hashtable with all stl implants
	 */
	public Hashtable<Integer, ImplantModel> getSTLImplants(CubeOrientation orientation)
	{

		// Returns models for live (status 1) surface scans, keyed by implant ID, each with its
		// rendering matrix.
		Hashtable<Integer, ImplantModel> implantModels= new Hashtable<>();

		if (DBConnection())
		{
			try
			{
				LinkedList<CImplant> implants= m_VoxelCube.getCImage().getImplants();

				if (implants != null)
				{

					for (CImplant cimplant : implants)
					{

						Implant implant= cimplant.getImplant();

						// ignore others
						if (!cimplant.isSurfaceScan())
						{
							continue;
						}
						// A surface scan without a model name gets "Surface scan", even if its
						// status is not 1.
						if (cimplant.getImplant().getModel() == null)
						{
							// default model for surface scans
							implant.setModel("Surface scan");
						}

						if (implant.getStatus() == 1)
						{

							Integer id= new Integer(implant.getImplantID());

							ImplantModel impModel= new ImplantModel(cimplant, m_VoxelCube.getCImage().getPixelSize_mm(),
									orientation);
							impModel.setDataDimensions(m_VoxelCube.getSizeX(), m_VoxelCube.getSizeY(),
									m_VoxelCube.getSizeZ());
							Matrix4d matrix= new Matrix4d();
							matrix.setIdentity(); // used when no matrix is stored

							// Implant attribute 7 holds the 4x4 rendering matrix as 16
							// ';'-separated numbers in row order: the first four fill row 0 (m00
							// to m03), and so on. A parse failure ends the whole loop through the
							// outer catch.
							ImplantAttrib attrib= cimplant.getImplantAttrib(7);
							if (attrib != null)
							{
								String str= attrib.getStringValue();
								String v1a[]= str.split(";");
								matrix.m00= Double.parseDouble(v1a[0]);
								matrix.m01= Double.parseDouble(v1a[1]);
								matrix.m02= Double.parseDouble(v1a[2]);
								matrix.m03= Double.parseDouble(v1a[3]);
								matrix.m10= Double.parseDouble(v1a[4]);
								matrix.m11= Double.parseDouble(v1a[5]);
								matrix.m12= Double.parseDouble(v1a[6]);
								matrix.m13= Double.parseDouble(v1a[7]);
								matrix.m20= Double.parseDouble(v1a[8]);
								matrix.m21= Double.parseDouble(v1a[9]);
								matrix.m22= Double.parseDouble(v1a[10]);
								matrix.m23= Double.parseDouble(v1a[11]);
								matrix.m30= Double.parseDouble(v1a[12]);
								matrix.m31= Double.parseDouble(v1a[13]);
								matrix.m32= Double.parseDouble(v1a[14]);
								matrix.m33= Double.parseDouble(v1a[15]);

							}
							impModel.setRenderingMatrix(matrix);
							implantModels.put(id, impModel);

						}

					}

				}

			}
			catch (Exception e)
			{
				e.printStackTrace(System.out);
			}
		}

		return implantModels;

	}

	/**
	 * Turns up to five STL imports stored as image attribute blocks into ImplantModels, in block
	 * order 1 to 5. A block is used only when its X offset attribute exists with status 1 and its
	 * source file name is set.
	 */
	public Vector<ImplantModel> convertCImageAttributeStoredSTLModels(CubeOrientation orientation)
	{
		Vector<ImplantModel> convertedModels= new Vector<>();
		String defaultName= "STL Import";

		int color;
		String iname;
		String source;

		ImageAttrib att;

		// An offset attribute with ID 0 was never saved, which is passed on as comesFromXML and
		// causes the stored pose to be ignored and the file to be uploaded.
		att= m_VoxelCube.getCImage().getAttrib(CImage.AT_STIF1_OFFSET_X);
		if (att != null && att.getStatus() == 1)
		{
			System.out.println("PlanController:resetData:load IOS 1");
			iname= m_VoxelCube.getCImage().getStringAttrib(CImage.AT_STL_IMPORT_FILE_NAME_1, defaultName);
			source= m_VoxelCube.getCImage().getStringAttrib(CImage.AT_STL_IMPORT_FILE_1);
			if (source == null)
			{
				System.out.println(
						"ImageController:convertCImageAttributeStoredSTLModels could not find source file for imported STL");
			}
			else
			{

				// A color of -1 means none was stored, and STLImportDialog.DEFAULT_COLOR is used.
				color= m_VoxelCube.getCImage().getIntAttrib(CImage.AT_STL_IMPORT_COLOR_1);
				if (color == -1)
				{
					// apply default value if the color has not been
					// set for this implant
					color= STLImportDialog.DEFAULT_COLOR;
				}

				ImplantModel im= convertSTLImportToImplantModel(0, source, iname, color, orientation,
						att.getAttribID() == 0);
				convertedModels.add(im);
			}

		}
		att= m_VoxelCube.getCImage().getAttrib(CImage.AT_STIF2_OFFSET_X);
		if (att != null && att.getStatus() == 1)
		{
			System.out.println("PlanController:resetData:load IOS 2");
			iname= m_VoxelCube.getCImage().getStringAttrib(CImage.AT_STL_IMPORT_FILE_NAME_2, defaultName);

			source= m_VoxelCube.getCImage().getStringAttrib(CImage.AT_STL_IMPORT_FILE_2);
			if (source == null)
			{
				System.out.println(
						"ImageController:convertCImageAttributeStoredSTLModels could not find source file for imported STL");
			}
			else
			{

				color= m_VoxelCube.getCImage().getIntAttrib(CImage.AT_STL_IMPORT_COLOR_2);

				if (color == -1)
				{
					// apply default value if the color has not been
					// set for this implant
					color= STLImportDialog.DEFAULT_COLOR;
				}

				ImplantModel im= convertSTLImportToImplantModel(1, source, iname, color, orientation,
						att.getAttribID() == 0);
				convertedModels.add(im);
			}

		}
		att= m_VoxelCube.getCImage().getAttrib(CImage.AT_STIF3_OFFSET_X);
		if (att != null && att.getStatus() == 1)
		{
			System.out.println("PlanController:resetData:load IOS 3");
			iname= m_VoxelCube.getCImage().getStringAttrib(CImage.AT_STL_IMPORT_FILE_NAME_3, defaultName);

			source= m_VoxelCube.getCImage().getStringAttrib(CImage.AT_STL_IMPORT_FILE_3);
			if (source == null)
			{
				System.out.println(
						"ImageController:convertCImageAttributeStoredSTLModels could not find source file for imported STL");
			}
			else
			{
				color= m_VoxelCube.getCImage().getIntAttrib(CImage.AT_STL_IMPORT_COLOR_3);

				if (color == -1)
				{
					// apply default value if the color has not been
					// set for this implant
					color= STLImportDialog.DEFAULT_COLOR;
				}

				ImplantModel im= convertSTLImportToImplantModel(2, source, iname, color, orientation,
						att.getAttribID() == 0);
				convertedModels.add(im);
			}

		}
		att= m_VoxelCube.getCImage().getAttrib(CImage.AT_STIF4_OFFSET_X);
		if (att != null && att.getStatus() == 1)
		{
			System.out.println("PlanController:resetData:load IOS 4");
			iname= m_VoxelCube.getCImage().getStringAttrib(CImage.AT_STL_IMPORT_FILE_NAME_4, defaultName);

			source= m_VoxelCube.getCImage().getStringAttrib(CImage.AT_STL_IMPORT_FILE_4);
			if (source == null)
			{
				System.out.println(
						"ImageController:convertCImageAttributeStoredSTLModels could not find source file for imported STL");
			}
			else
			{
				color= m_VoxelCube.getCImage().getIntAttrib(CImage.AT_STL_IMPORT_COLOR_4);

				if (color == -1)
				{
					// apply default value if the color has not been
					// set for this implant
					color= STLImportDialog.DEFAULT_COLOR;
				}

				ImplantModel im= convertSTLImportToImplantModel(3, source, iname, color, orientation,
						att.getAttribID() == 0);
				convertedModels.add(im);
			}

		}

		att= m_VoxelCube.getCImage().getAttrib(CImage.AT_STIF5_OFFSET_X);
		if (att != null && att.getStatus() == 1)
		{
			System.out.println("PlanController:resetData:load IOS 5");
			iname= m_VoxelCube.getCImage().getStringAttrib(CImage.AT_STL_IMPORT_FILE_NAME_5, defaultName);

			source= m_VoxelCube.getCImage().getStringAttrib(CImage.AT_STL_IMPORT_FILE_5);
			if (source == null)
			{
				System.out.println(
						"ImageController:convertCImageAttributeStoredSTLModels could not find source file for imported STL");
			}
			else
			{
				color= m_VoxelCube.getCImage().getIntAttrib(CImage.AT_STL_IMPORT_COLOR_5);

				if (color == -1)
				{
					// apply default value if the color has not been
					// set for this implant
					color= STLImportDialog.DEFAULT_COLOR;
				}

				ImplantModel im= convertSTLImportToImplantModel(4, source, iname, color, orientation,
						att.getAttribID() == 0);
				convertedModels.add(im);
			}

		}

		return convertedModels;
	}

	/**
	 * Reads the current CImage's stored attribute fields for an STL file, creates a CImplant object for it and deletes the old stored
	 * attributes.
	 * 
	 * @param matchIndex
	 *            index 0-4 of the stored STL attribute block
	 * @return a ImplantModel of the current STL
	 */
	private ImplantModel convertSTLImportToImplantModel(int matchIndex, String fileSource, String fileName, int color,
			CubeOrientation orientation, boolean comesFromXML)
	{

		// Store to Implant first.
		Implant imp= new Implant();
		// The new Implant is tagged as a surface scan, the same marking getSTLImplants expects to
		// find.
		imp.setName(fileName);
		imp.setSourceFile(fileSource);
		imp.setImplantText("STL Import");
		imp.setManufacturer("Surface scan");
		imp.setModel("Surface scan");
		imp.setColor(color);

		CImplant cimp= new CImplant(imp);

		// Block base by index: 0 gives 1400, 1 gives 1420, 2 gives 1440, 3 gives 1460 and 4 gives
		// 1480. For index 2, translation is read from 1441 to 1443, rotation from 1444 to 1452 and
		// three strings from 1453 to 1455.
		int attrtype= 1400;
		if (matchIndex == 1)
			attrtype= 1420;
		if (matchIndex == 2)
			attrtype= 1440;
		if (matchIndex == 3)
			attrtype= 1460;
		if (matchIndex == 4)
			attrtype= 1480;

		int attrtype2= 1400;
		if (matchIndex == 1)
			attrtype2= 1420;
		if (matchIndex == 2)
			attrtype2= 1440;
		if (matchIndex == 3)
			attrtype2= 1460;
		if (matchIndex == 4)
			attrtype2= 1480;

		// reads the stored translation and rotation
		double trans_x= m_VoxelCube.getCImage().getDoubleAttrib(attrtype + 1);
		double trans_y= m_VoxelCube.getCImage().getDoubleAttrib(attrtype + 2);
		double trans_z= m_VoxelCube.getCImage().getDoubleAttrib(attrtype + 3);
		Matrix3d rot= new Matrix3d();

		// A value of -1 at base+4 means no rotation was stored. In that case, and for records that
		// come from XML, identity rotation and zero translation are used.
		if ((m_VoxelCube.getCImage().getDoubleAttrib(attrtype + 4) == -1) || comesFromXML)
		{
			// no stored rotation, or came from XML
			rot.setIdentity();
			trans_x= 0;
			trans_y= 0;
			trans_z= 0;
		}
		else
		{
			// stored rotation attributes

			rot.m00= m_VoxelCube.getCImage().getDoubleAttrib(attrtype + 4);
			// Rotation attributes are read in row order, base+4 to base+12 filling m00 to m22.
			rot.m01= m_VoxelCube.getCImage().getDoubleAttrib(attrtype + 5);
			rot.m02= m_VoxelCube.getCImage().getDoubleAttrib(attrtype + 6);
			rot.m10= m_VoxelCube.getCImage().getDoubleAttrib(attrtype + 7);
			rot.m11= m_VoxelCube.getCImage().getDoubleAttrib(attrtype + 8);
			rot.m12= m_VoxelCube.getCImage().getDoubleAttrib(attrtype + 9);
			rot.m20= m_VoxelCube.getCImage().getDoubleAttrib(attrtype + 10);
			rot.m21= m_VoxelCube.getCImage().getDoubleAttrib(attrtype + 11);
			rot.m22= m_VoxelCube.getCImage().getDoubleAttrib(attrtype + 12);
		}

		// The pose is moved onto implant attributes: type 2 holds "x;y;z" and type 3 holds the
		// nine rotation values joined by ';'.
		ImplantAttrib attr1= new ImplantAttrib();
		attr1.setAttribType(2);
		attr1.setStringValue(trans_x + ";" + trans_y + ";" + trans_z);
		cimp.setImplantAttrib(attr1);
		ImplantAttrib attr= new ImplantAttrib();
		attr.setAttribType(3);
		attr.setStringValue(rot.m00 + ";" + rot.m01 + ";" + rot.m02 + ";" + rot.m10 + ";" + rot.m11 + ";" + rot.m12
				+ ";" + rot.m20 + ";" + rot.m21 + ";" + rot.m22);
		cimp.setImplantAttrib(attr);

		// Strings at base+13, base+14 and base+15 become implant attributes 4, 5 and 6 when
		// present.
		String v1= m_VoxelCube.getCImage().getStringAttrib(attrtype + 13);
		if (v1 != null)
		{
			ImplantAttrib attr2= new ImplantAttrib();
			attr2.setAttribType(4);
			attr2.setStringValue(v1);
			cimp.setImplantAttrib(attr2);
		}

		String v2= m_VoxelCube.getCImage().getStringAttrib(attrtype + 14);
		if (v2 != null)
		{
			ImplantAttrib attr3= new ImplantAttrib();
			attr3.setAttribType(5);
			attr3.setStringValue(v2);
			cimp.setImplantAttrib(attr3);
		}
		String v3= m_VoxelCube.getCImage().getStringAttrib(attrtype + 15);
		if (v3 != null)
		{
			ImplantAttrib attr4= new ImplantAttrib();
			attr4.setAttribType(6);
			attr4.setStringValue(v3);
			cimp.setImplantAttrib(attr4);
		}

		ImplantModel impModel= new ImplantModel(cimp, m_VoxelCube.getCImage().getPixelSize_mm(), orientation);
		impModel.setDataDimensions(m_VoxelCube.getSizeX(), m_VoxelCube.getSizeY(), m_VoxelCube.getSizeZ());
		Matrix4d matrix= new Matrix4d();
		matrix.setIdentity();
		// The rendering matrix starts as identity, since the pose lives in implant attributes 2
		// and 3.
		impModel.setRenderingMatrix(matrix);

		// deleteAttribute is called for every type from base to base+17, so the block is read only
		// once and is not converted again by later calls.
		m_VoxelCube.getCImage().deleteAttribute(attrtype);
		m_VoxelCube.getCImage().deleteAttribute(attrtype + 1);
		m_VoxelCube.getCImage().deleteAttribute(attrtype + 2);
		m_VoxelCube.getCImage().deleteAttribute(attrtype + 3);
		m_VoxelCube.getCImage().deleteAttribute(attrtype + 4);
		m_VoxelCube.getCImage().deleteAttribute(attrtype + 5);
		m_VoxelCube.getCImage().deleteAttribute(attrtype + 6);
		m_VoxelCube.getCImage().deleteAttribute(attrtype + 7);
		m_VoxelCube.getCImage().deleteAttribute(attrtype + 8);
		m_VoxelCube.getCImage().deleteAttribute(attrtype + 9);
		m_VoxelCube.getCImage().deleteAttribute(attrtype + 10);
		m_VoxelCube.getCImage().deleteAttribute(attrtype + 11);
		m_VoxelCube.getCImage().deleteAttribute(attrtype + 12);
		m_VoxelCube.getCImage().deleteAttribute(attrtype + 13);
		m_VoxelCube.getCImage().deleteAttribute(attrtype + 14);
		m_VoxelCube.getCImage().deleteAttribute(attrtype + 15);
		m_VoxelCube.getCImage().deleteAttribute(attrtype + 16);
		m_VoxelCube.getCImage().deleteAttribute(attrtype + 17);
		m_VoxelCube.getCImage().deleteAttribute(attrtype + 1);

		// store the STL file from the source path on the server
		if (comesFromXML)
		{

			byte[] stlBytes;
			try
			{
				// For XML records the STL is read from the local source path and uploaded. On
				// success, the server path replaces the source file; on failure, the local path
				// stays.
				stlBytes= FileTools.readAsBytes(fileSource);
				// The file ID is System.nanoTime() cast to int, which keeps only its low 32 bits
				// and can be negative.
				int newId= (int) System.nanoTime();
				String path= saveSTLFileBytes(stlBytes, String.valueOf(newId));
				if (path != null)
				{
					impModel.getImplant().getImplant().setSourceFile(path);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace(System.out);
			}

		}

		return impModel;
	}

	/**
	 * get stl byte data for transfer to client side of binary file stored on the server
	 * 
	 * @param path
	 *            - file system path to stl file
	 * @return byte stream with stl file data
	 */
	public byte[] getSTLFileBytes(String path)
	{
		// Fetches a binary file from the server by path; returns null if the call throws.
		byte[] stlBytes= null;
		try
		{
			stlBytes= m_ImagingProxy.getBinaryFile(path);
		}
		catch (Exception ex)
		{
			ex.printStackTrace(System.out);
			return null;
		}
		return stlBytes;
	}

	public String saveSTLFileBytes(byte[] bytes, String fileId)
	{
		return saveSTLFileBytes(bytes, fileId, m_VoxelCube.getCImage());
	}

	/**
	 * Uploads bytes for cimage under fileId and returns the server's path, or null if the call
	 * throws.
	 */
	public String saveSTLFileBytes(byte[] bytes, String fileId, CImage cimage)
	{
		String filepath= null;
		try
		{
			filepath= m_ImagingProxy.saveBinaryFile(cimage, fileId, bytes);
		}
		catch (Exception ex)
		{
			ex.printStackTrace(System.out);
			return null;
		}
		return filepath;
	}

	/**
	 * Inserts the view on the server, then each sub-view with its parent ID set to the new view's
	 * ID, and adds the result to the image. Returns null without a DB connection or image. If a
	 * sub-view insert fails, the already inserted main view is returned but not added to the
	 * image.
	 */
	public CView3d addRadiologyView(CView3d cview3d)
	{
		CView3d newcview3d= null;
		View3d view= cview3d.getView3d();
		if (DBConnection())
		{
			try
			{
				CImage cimage= m_VoxelCube.getCImage();
				if (cimage != null)
				{
					int imageid= cimage.getImageID();
					view.setImageID(imageid);
					newcview3d= m_ImagingProxy.insertCView3d(cview3d);
					int viewId= newcview3d.getViewID();
					if (cview3d.hasSubViews())
					{
						LinkedList<CView3d> subviews= cview3d.getSubViews();
						CView3d newsubcview3d= null;
						for (CView3d subView : subviews)
						{
							subView.getView3d().setParentID(viewId);
							subView.getView3d().setImageID(imageid);
							newsubcview3d= m_ImagingProxy.insertCView3d(subView);
							newcview3d.addSubView(newsubcview3d);
						}
					}
					cimage.add3DView(newcview3d);
				}
			}
			catch (Exception e)
			{
				RxLogWriter.writeLogMsg("ImageController: addRadiologyView: failed to save view to DB.", e);
				RxLogWriter.writeAllStackTraces();
				e.printStackTrace();
			}
		}
		return newcview3d;
	}

	/**
	 * Sets the current image's ID on the overlay and inserts it. Without a DB connection, or when
	 * the insert throws, the overlay passed in is returned.
	 */
	public Overlay addOverlay(Overlay overlay) throws RemoteException, Exception
	{
		if (DBConnection())
		{
			try
			{
				if (m_VoxelCube.getCImage() != null)
				{
					int imageid= m_VoxelCube.getCImage().getImageID();
					overlay.setImageID(imageid);
				}
				overlay= m_ImagingProxy.insertOverlay(overlay);
			}
			catch (Exception e)
			{
				e.printStackTrace(System.out);
			}
		}
		return overlay;
	}

	/**
	 * Stamps the new overlay with the updating person and zero time and date, then sends both
	 * versions. Returns the server's result, or null without a DB connection or on any exception,
	 * which is not reported.
	 */
	public Overlay updateOverlay(Overlay oldOverlay, Overlay newOverlay)
	{
		Overlay overlay= null;
		if (DBConnection())
		{
			try
			{
				if (m_CUser != null)
				{
					newOverlay.setUpdatedBy(m_CUser.getPersonID());
				}
				else
				{
					newOverlay.setUpdatedBy(0);
				}
				newOverlay.setUpdatedTime(0);
				newOverlay.setUpdatedDate(0);
				overlay= m_ImagingProxy.updateOverlay(oldOverlay, newOverlay);
			}
			catch (Exception e)
			{
			}
		}
		return overlay;
	}

	/**
	 * Builds a new Overlay from the given one, marks it with status 3 and sends it as the
	 * replacement. Errors are only printed.
	 */
	public void deleteOverlay(Overlay overlay)
	{
		Overlay newOverlay= new Overlay(overlay);
		if (DBConnection())
		{
			try
			{
				if (m_CUser != null)
				{
					newOverlay.setUpdatedBy(m_CUser.getPersonID());
				}
				else
				{
					newOverlay.setUpdatedBy(0);
				}
				newOverlay.setUpdatedTime(0);
				newOverlay.setUpdatedDate(0);
				newOverlay.setStatus(3);
				m_ImagingProxy.updateOverlay(overlay, newOverlay);
			}
			catch (Exception e)
			{
				e.printStackTrace(System.out);
			}
		}
	}

	/**
	 * Loads the image's overlays from the server on each call and returns the first one of the
	 * given type, or null when there is none, no DB connection, or an error.
	 */
	public Overlay getOverlay(int type)
	{
		if (DBConnection())
		{
			try
			{
				if (m_ImagingProxy == null || m_VoxelCube == null || m_VoxelCube.getCImage() == null)
				{
					return null;
				}
				Overlay overlay= null;
				LinkedList<Overlay> overlays= m_ImagingProxy.getOverlays(m_VoxelCube.getCImage().getImageID());
				if (overlays != null)
				{
					for (Overlay o : overlays)
					{
						if (o.getType() == type)
						{
							overlay= o;
							break;
						}
					}
				}
				else
				{
					return null;
				}
				return overlay;
			}
			catch (Exception e)
			{
				e.printStackTrace(System.out);
			}
		}
		return null;
	}

	/**
	 * Like getOverlay, but the type comes from the image's overlay type attribute; returns null if
	 * that attribute is missing.
	 */
	public Overlay getActiveOverlay()
	{
		if (DBConnection())
		{
			try
			{
				if (m_ImagingProxy == null || m_VoxelCube == null || m_VoxelCube.getCImage() == null)
				{
					return null;
				}
				ImageAttrib overlayTypeAttrib= m_VoxelCube.getCImage().getAttrib(CImage.AT_OVERLAY_TYPE);
				if (overlayTypeAttrib == null)
				{
					return null;
				}
				Overlay overlay= null;
				int type= overlayTypeAttrib.getIntValue();
				LinkedList<Overlay> overlays= m_ImagingProxy.getOverlays(m_VoxelCube.getCImage().getImageID());
				if (overlays != null)
				{
					for (Overlay o : overlays)
					{
						if (o.getType() == type)
						{
							overlay= o;
							break;
						}
					}
				}
				else
				{
					return null;
				}
				return overlay;
			}
			catch (Exception e)
			{
				e.printStackTrace(System.out);
			}
		}
		return null;
	}

	/**
	 * Returns the server's overlay list for the current image, or null without a connection, image
	 * or proxy, or on an error.
	 */
	public LinkedList<Overlay> getOverlays(CubeOrientation orientation)
	{
		if (DBConnection())
		{
			try
			{
				if (m_ImagingProxy == null || m_VoxelCube == null || m_VoxelCube.getCImage() == null)
				{
					return null;
				}
				LinkedList<Overlay> overlays= m_ImagingProxy.getOverlays(m_VoxelCube.getCImage().getImageID());
				return overlays;
			}
			catch (Exception e)
			{
				e.printStackTrace(System.out);
			}
		}
		return null;
	}

	public CImage getProFaceCImage(Overlay overlay)
	{
		boolean getPixels= true;
		boolean getThumbnail= false;
		return getProFaceCImage(overlay, getPixels, getThumbnail);
	}

	/**
	 * Fetches the image referenced by the overlay's ProFace image ID, with or without pixels and
	 * thumbnail; returns null on failure.
	 */
	public CImage getProFaceCImage(Overlay overlay, boolean getPixels, boolean getThumbnail)
	{
		if (m_ImagingProxy == null)
		{
			return null;
		}
		CImage cimage= null;
		ImageInfo ii= new ImageInfo();
		ii.setImageID(overlay.getPfImageID());
		try
		{
			cimage= m_ImagingProxy.getCImage(ii, getPixels, getThumbnail);
		}
		catch (Exception e)
		{
			RxLogWriter.writeLogMsg("ImageController:getProFaceCImage() - failed to retrieve CImage for ProFace image.",
					e);
			RxLogWriter.writeAllStackTraces();
			e.printStackTrace();
		}
		return cimage;
	}

	/**
	 * fires an image change event for an opened image
	 */
	public void openImage()
	{
		// The following methods only fire the matching event type to the registered listeners.
		fireImageChangeEvent(ImageChangeEvent.OPEN_IMAGE);
	}

	/**
	 * fires an image change event for a cleared image
	 */
	public void clearImage()
	{
		fireImageChangeEvent(ImageChangeEvent.CLEAR_IMAGE);
	}

	/**
	 * fires an image change event for storing the current view
	 */
	public void storeCurrentView()
	{
		fireImageChangeEvent(ImageChangeEvent.STORE_VIEW);
	}

	/**
	 * fires an image change event for resetting the cursor
	 */
	public void resetCursor()
	{
		fireImageChangeEvent(ImageChangeEvent.RESET_CURSOR);
	}

	/**
	 * fires an image change event when the initialization is done
	 */
	public void setInitDone()
	{
		fireImageChangeEvent(ImageChangeEvent.INIT_DONE);
	}

	/**
	 * set a local setting value in the module
	 * 
	 * @param key
	 * @param value
	 */
	public void setLocalSettingValue(int key, int value)
	{
		// Settings are read and written through the owning module.
		m_Module.setLocalSettingValue(key, value);
	}

	/**
	 * get a local setting value
	 */
	public int getLocalSettingsValue(int key, int defaultVal)
	{
		return m_Module.getLocalSettingsValue(key, defaultVal);
	}

	/**
	 * Adds an image change listener
	 */
	public void addImageChangeListener(ImageChangeListener mcl)
	{
		// The raw list alternates class objects and listeners; a listener already present is not
		// added twice.
		Object[] listeners= m_EventListeners.getListenerList();
		for (Object o : listeners)
		{
			if (o.equals(mcl))
			{
				System.out.println(
						"ActionController:addModeChangeListener:already a listener:" + mcl.getClass().getName());
				return;
			}
		}
		m_EventListeners.add(ImageChangeListener.class, mcl);
	}

	/**
	 * Removes an image change listener
	 */
	public void removeImageChangeListener(ImageChangeListener mcl)
	{
		m_EventListeners.remove(ImageChangeListener.class, mcl);
	}

	/**
	 * Fires an image change event with given id
	 */
	protected void fireImageChangeEvent(int id)
	{
		// A listener that throws stops delivery to the listeners after it, since the whole loop
		// runs inside one try.
		try
		{
			ImageChangeEvent changeEvent= new ImageChangeEvent(this, id);
			Object[] listeners= m_EventListeners.getListenerList();
			// Pairs are read two at a time: index i holds the class and i+1 the listener, hence
			// the step of 2.
			for (int i= 0; i <= listeners.length - 2; i+= 2)
			{
				if (listeners[i] == ImageChangeListener.class)
				{
					((ImageChangeListener) listeners[i + 1]).imageChangePerformed(changeEvent);
				}
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Fires an image change event with given id and key
	 */
	protected void fireImageChangeEvent(int id, String key)
	{
		// Same dispatch as above, but the event also carries key.
		try
		{
			ImageChangeEvent changeEvent= new ImageChangeEvent(this, id, key);
			Object[] listeners= m_EventListeners.getListenerList();
			for (int i= 0; i <= listeners.length - 2; i+= 2)
			{
				if (listeners[i] == ImageChangeListener.class)
				{
					((ImageChangeListener) listeners[i + 1]).imageChangePerformed(changeEvent);
				}
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace(System.out);
		}
	}

}
