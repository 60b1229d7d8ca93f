/*
 * Keeps the planning objects, nerves as spline models and implants and surface-scan meshes as
 * implant models, in tables keyed by integer id, and tracks the selected one and whether nerve or
 * implant editing is on. Edit methods change the selected object, store it through
 * ImageController, redraw it in the CubeRenderer when there is one, and fire a numbered
 * ModelChangeEvent3D to listeners. Slice and action-mode events clear the models' per-view
 * projection caches. Query methods build 2D projections and control-point markers for plane,
 * axial, panoramic and cross-section views, cutting surface meshes into outline segments on worker
 * threads. resetData fills the tables from ImageController.
 */
package torrotor.implant;

import java.awt.Color;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedGeometryStripArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TriangleArray;
import javax.swing.event.EventListenerList;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import belsatec.implant.IImplantStateNotifier;
import belsatec.implant.ModelChangeListener;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModelChangeEvent3D;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.panoramic.SliceControllerPan;
import torrotor.panoramic.Spline2D;
import torrotor.panoramic.SplineModel;
import torrotor.renderer.ControlledImplant3D;
import torrotor.renderer.ControlledShape3D;
import torrotor.renderer.CubeRenderer;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Vec3;
import torrotor.ui.VoxelCube;

import ralradex.tools.Obfuscator;

import sellemex.tools.PointProjection;
import sellemex.types.CAbutmentLib;
import sellemex.types.CImplant;
import sellemex.types.CImplantLib;
import sellemex.typesg.Abutment;
import sellemex.typesg.Implant;

public class PlanController implements SliceChangeListener,
		ActionModeChangeListener, IImplantStateNotifier {
	public static final int NERVE = 4;
	public static final int IMPLANT = 5;

	/**
	 * Flat list of class and listener pairs; the fireModelChangeEvent variants scan it for
	 * ModelChangeListener entries.
	 */
	protected EventListenerList eventListeners = new EventListenerList();

	/**
	 * Regular implants by id. Abutments are not entries here; they hang off their implant, and
	 * getImplantsAndAbutments lists them under their own ids.
	 */
	private Hashtable<Integer, ImplantModel> m_Implants = new Hashtable<Integer, ImplantModel>();
	/**
	 * Surface-scan meshes by id. Methods that change an entry here redraw this table with the last
	 * renderer flag set to true and fire event 10, where the regular table uses false and event 1.
	 */
	private Hashtable<Integer, ImplantModel> m_STLImplants = new Hashtable<Integer, ImplantModel>();
	/**
	 * Nerves by id; after a change the whole table is handed to ImageController.setNerves and the
	 * renderer's updateNerves, followed by event 6.
	 */
	private Hashtable<Integer, SplineModel> m_Nerves = new Hashtable<Integer, SplineModel>();
	/**
	 * Voxel bytes keyed by STL file path, filled by getVoxBytes on the first successful read; no
	 * method here removes entries.
	 */
	private Hashtable<String, byte[]> m_VoxCache = new Hashtable<String, byte[]>();

	/**
	 * Selected implant or scan. Methods such as flip and match return without effect while it is
	 * null; scaleCurrentCrown and move(Point3d) use it without a check, so they need a selection.
	 */
	private ImplantModel m_CurrentImplant;
	private SplineModel m_CurrentNerve;
	/**
	 * Id of the selected object, or -1 when none; setName and the cross-section getCtrlProjection
	 * test it before acting, and the delete methods use it as the table key.
	 */
	private int m_CurrentId = -1;
	/**
	 * The two editing flags pick which object move, setName and the getCtrlProjection dispatchers
	 * work on; implant editing is tested first when both are set.
	 */
	private boolean nerveEditing = false, m_ImplantEditing = false;
	/**
	 * Whether the selection shows as active; projections pass it to the current object's 2D form,
	 * and deActivateObject acts only while it is true.
	 */
	private boolean m_ObjectActivated = false;

	/**
	 * Defaults for newly drawn nerves; updateNerve changes them when no nerve is selected.
	 */
	private Color m_DefaultNerveColor = Color.RED;
	private float m_DefaultNerveDiameter = 1;
	private ImageController m_ImageController;
	private VoxelCube m_VoxelCube;
	private CubeOrientation m_Orientation;
	private CubeRenderer m_CubeRenderer;
	/**
	 * Gates getPlaneSTLImplantProjection and getAxialSTLImplantProjection, which return an empty
	 * vector when it is false; the cross-section scan projection does not check it.
	 */
	private boolean m_RenderingEnabled;

	/**
	 * Only stores its collaborators; the tables stay empty until resetData. cubeRenderer may be
	 * null, and every renderer call in this class is guarded for that.
	 */
	public PlanController(ImageController imageController,
			CubeRenderer cubeRenderer, VoxelCube voxelCube,
			CubeOrientation orient, boolean renderingEnabled) {
		m_ImageController = imageController;
		m_CubeRenderer = cubeRenderer;
		m_VoxelCube = voxelCube;
		m_Orientation = orient;
		m_RenderingEnabled = renderingEnabled;
	}

	/**
	 * Event id 68 locks or unlocks every surface scan and, when there is one, the renderer's scan
	 * handling; switching the lock on drops a selected scan. Ids 32 and 27 end all editing and
	 * activation; a current nerve with fewer than two control points is then removed and the
	 * selection cleared, and whenever a nerve is current the nerve table is stored back. Other ids
	 * are ignored.
	 */
	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent event) {

		int id = event.getID();
		boolean on = event.on();

		if (id == 68) {
			Enumeration e = m_STLImplants.keys();
			while (e.hasMoreElements()) {
				Integer key = (Integer) e.nextElement();
				ImplantModel implant = m_STLImplants.get(key);
				implant.lockIOScan(on);

				// locking deactivates an active surface scan
				if (on && m_CurrentImplant != null
						&& m_CurrentImplant.isSurfaceScan()) {
					// Once the first call clears m_CurrentImplant the condition fails, so the
					// selection is dropped at most once even though the check sits inside the
					// loop.
					deActivateObject();
				}
			}

			if (m_CubeRenderer != null) {
				m_CubeRenderer.setIOScansLocked(on);
			}

		} else if (id == 32 || id == 27) {
			nerveEditing = false;
			m_ObjectActivated = false;
			m_ImplantEditing = false;
			nerveEditing = false;
			if (m_CurrentNerve != null) {
				// A nerve with zero or one control point is discarded, and m_CurrentId is reset
				// with it; a longer nerve stays current.
				if (m_CurrentNerve.getCtrlPointCnt() < 2) {
					m_Nerves.remove(new Integer(m_CurrentId));
					m_CurrentNerve = null;
					m_CurrentId = -1;
				}
				m_ImageController.setNerves(m_Nerves);
			}
		}
	}

	/**
	 * Clears cached projections of nerves and regular implants and tells listeners which views to
	 * redraw with event 9 and a view key. Cache slot 1 goes with keys PP and CP, slot 2 with CC
	 * and slot 0 with a cube turn. Ids 5, 16, 6, 40, 17 and 4 clear only when getChangeState() is
	 * false, so caches survive while a change is still on; ids 2, 3, 0, 1, 23, 24 and 25 only fire
	 * the event. Surface scans are not touched here.
	 */
	@Override
	public void sliceChangePerformed(SliceChangeEvent event) {

		int id = event.getID();
		boolean changeOn = event.getChangeState();

		if (id == 5 || id == 16 || id == 6 || id == 40) {
			if (!changeOn) {
				Enumeration e = m_Nerves.keys();
				while (e.hasMoreElements()) {
					Integer key = (Integer) e.nextElement();
					SplineModel nerve = m_Nerves.get(key);
					nerve.emptyCache(1);
				}
				Enumeration e1 = m_Implants.keys();
				while (e1.hasMoreElements()) {
					Integer key = (Integer) e1.nextElement();
					ImplantModel implant = m_Implants.get(key);
					implant.emptyCache(1);
				}
				fireModelChangeEvent(9, "PP");
				fireModelChangeEvent(9, "CP");
			}

		} else if (id == 17) {
			// Id 17 clears slots 1 and 2 for implants but only slot 1 for nerves, and asks for all
			// three keys.
			if (!changeOn) {
				Enumeration e = m_Nerves.keys();
				while (e.hasMoreElements()) {
					Integer key = (Integer) e.nextElement();
					SplineModel nerve = m_Nerves.get(key);
					nerve.emptyCache(1);
				}
				Enumeration e1 = m_Implants.keys();
				while (e1.hasMoreElements()) {
					Integer key = (Integer) e1.nextElement();
					ImplantModel implant = m_Implants.get(key);
					implant.emptyCache(1);
					implant.emptyCache(2);
				}
				fireModelChangeEvent(9, "PP");
				fireModelChangeEvent(9, "CP");
				fireModelChangeEvent(9, "CC");
			}

		} else if (id == 4) {
			// Id 4 clears slot 2 only, the slot paired with key CC.
			if (!changeOn) {
				Enumeration e = m_Nerves.keys();
				while (e.hasMoreElements()) {
					Integer key = (Integer) e.nextElement();
					SplineModel nerve = m_Nerves.get(key);
					nerve.emptyCache(2);
				}
				Enumeration e1 = m_Implants.keys();
				while (e1.hasMoreElements()) {
					Integer key = (Integer) e1.nextElement();
					ImplantModel implant = m_Implants.get(key);
					implant.emptyCache(2);
				}
				fireModelChangeEvent(9, "CC");
			}

		} else if (id == 19 || id == 27) {
			// Only a turn coming from the panoramic slice controller clears slot 0 and calls
			// cubeTurned on every model; event 8 is fired for id 19 or 27 from any source.
			if (event.getSource() instanceof SliceControllerPan) {
				Enumeration e = m_Nerves.keys();
				while (e.hasMoreElements()) {
					Integer key = (Integer) e.nextElement();
					SplineModel nerve = m_Nerves.get(key);
					nerve.emptyCache(0);
					nerve.cubeTurned();
				}
				Enumeration e1 = m_Implants.keys();
				while (e1.hasMoreElements()) {
					Integer key = (Integer) e1.nextElement();
					ImplantModel implant = m_Implants.get(key);
					implant.emptyCache(0);
					implant.cubeTurned();
				}
			}

			fireModelChangeEvent(8);

		} else if (id == 2) {
			fireModelChangeEvent(9, "PA");
			fireModelChangeEvent(9, "CA");
		} else if (id == 3) {
			fireModelChangeEvent(9, "PS");
		} else if (id == 0) {
			fireModelChangeEvent(9, "PP");
			fireModelChangeEvent(9, "CP");
		} else if (id == 1) {
			fireModelChangeEvent(9, "CC");
		} else if (id == 23) {
			fireModelChangeEvent(9, "X");
		} else if (id == 24) {
			fireModelChangeEvent(9, "Y");
		} else if (id == 25) {
			fireModelChangeEvent(9, "Z");
		}
	}

	/**
	 * Reloads the implant, nerve and scan tables from ImageController for the current orientation,
	 * in that order, redrawing each and firing events 1, 6 and 10 after it. The selection is
	 * cleared only after event 1 has gone out, so listeners of that event still see the previous
	 * current id.
	 */
	public void resetData() {

		// implants
		m_Implants = m_ImageController.getImplants(m_Orientation);
		// Each model gets this controller set before updateVoxelFile is called on it.
		Enumeration e = m_Implants.keys();
		while (e.hasMoreElements()) {
			Integer key = (Integer) e.nextElement();
			ImplantModel model = m_Implants.get(key);
			model.setPlanController(this);
			model.updateVoxelFile();
		}

		if (m_CubeRenderer != null) {
			m_CubeRenderer.updateImplants(this, m_Implants,
					m_VoxelCube.getSizeZ(), m_VoxelCube.getPixelSizeMM(), false);
		}
		fireModelChangeEvent(1);

		// nerves
		m_Nerves = m_ImageController.getNerves(m_Orientation);
		m_CurrentId = -1;
		m_CurrentImplant = null;
		m_CurrentNerve = null;

		if (m_CubeRenderer != null) {
			m_CubeRenderer.updateNerves(m_Nerves, m_VoxelCube.getSizeX(),
					m_VoxelCube.getPixelSizeMM());
		}
		fireModelChangeEvent(6);

		// STL implants
		m_STLImplants = m_ImageController.getSTLImplants(m_Orientation);
		Enumeration e1 = m_STLImplants.keys();
		while (e1.hasMoreElements()) {
			Integer key = (Integer) e1.nextElement();
			ImplantModel model = m_STLImplants.get(key);
			model.setPlanController(this);
			model.updateVoxelFile();
		}

		// Models converted from STL data kept in the image's attributes get a fresh id, join the
		// scan table and are added to ImageController before the scan table is redrawn.
		Vector<ImplantModel> convertedSTLImplants = m_ImageController
				.convertCImageAttributeStoredSTLModels(m_Orientation);
		for (ImplantModel im : convertedSTLImplants) {
			// generate a new ID
			int id = getNewId();
			im.setId(id);
			m_STLImplants.put(id, im);
			m_ImageController.addImplant(im);
		}

		if (m_CubeRenderer != null) {
			m_CubeRenderer.updateImplants(this, m_STLImplants,
					m_VoxelCube.getSizeZ(), m_VoxelCube.getPixelSizeMM(), true);
		}
		fireModelChangeEvent(10);
	}

	/**
	 * Returns the voxel bytes for an STL path, memoized per path; a null path gives null, and on a
	 * miss ImageController names the voxel file to read.
	 */
	public byte[] getVoxBytes(String stlFile) {

		if (m_VoxCache == null || stlFile == null) {
			return null;
		}

		if (m_VoxCache.containsKey(stlFile)) {
			return m_VoxCache.get(stlFile);
		}

		String voxFile = m_ImageController.getVoxFile(stlFile);

		// The bytes come from the tool class's byte-array loader; a null result is returned but
		// not cached, so a later request for the same path tries the read again.
		byte[] voxBytes = Obfuscator.getCryptedFileAsByteArray(voxFile);
		if (voxBytes != null) {
			m_VoxCache.put(stlFile, voxBytes);
		}
		return voxBytes;
	}

	public int getCurrentId() {
		return m_CurrentId;
	}

	public boolean implantActivated() {
		if (m_CurrentImplant != null) {
			return true;
		}
		return false;
	}

	public CImplant getCurrentImplant() {
		if (m_CurrentImplant != null) {
			return m_CurrentImplant.getImplant();
		}
		return null;
	}

	/**
	 * Returns 1 while an implant or scan is selected and -1 otherwise; no other type code is
	 * produced.
	 */
	public int getImplantType() {
		if (m_CurrentImplant != null) {
			return 1;
		} else
			return -1;
	}

	public ImplantModel getCurrentImplantModel() {
		if (m_CurrentImplant != null) {
			return m_CurrentImplant;
		}
		return null;
	}

	public SplineModel getCurrentNerve() {
		return m_CurrentNerve;
	}

	/**
	 * The three table getters return the live tables, so a caller's changes alter this
	 * controller's state directly; resetData replaces the tables, leaving a held reference
	 * pointing at the old one.
	 */
	public Hashtable<Integer, SplineModel> getNerves() {
		return m_Nerves;
	}

	public Hashtable<Integer, ImplantModel> getImplants() {
		return m_Implants;
	}

	public Hashtable<Integer, ImplantModel> getSTLImplants() {
		return m_STLImplants;
	}

	/**
	 * Builds a new table with every regular implant plus the abutment model of each non-scan
	 * implant that has one, keyed by the abutment's own id; an abutment whose id equals an implant
	 * key replaces that entry in the result. The stored tables are not changed.
	 */
	public Hashtable<Integer, ImplantModel> getImplantsAndAbutments() {
		Hashtable<Integer, ImplantModel> allImplants = new Hashtable<Integer, ImplantModel>();
		allImplants.putAll(m_Implants);
		Enumeration e = m_Implants.keys();
		while (e.hasMoreElements()) {
			Integer key = (Integer) e.nextElement();
			ImplantModel implant = m_Implants.get(key);
			if (!implant.isSurfaceScan()) {
				AbutmentModel abutment = implant.getAbutmentModel();
				if (abutment != null) {
					allImplants.put(new Integer(abutment.getId()), abutment);
				}
			}
		}

		return allImplants;
	}

	/**
	 * Creates an implant from two picked points and an explicit length, diameter and colour. The
	 * points are taken into the cube's rotated frame when the orientation has a rotation, so the
	 * model holds rotated coordinates. The new implant is stored and redrawn but not selected: the
	 * current id becomes -1 while implant editing is left on.
	 */
	public void addImplant(Point3d point1, Point3d point2, double length,
			double diameter, Color color) {

		Point3d rpoint1 = point1;
		Point3d rpoint2 = point2;
		if (m_Orientation.rotationSet()) {
			rpoint1 = m_Orientation.getRotationMatrix().rotatePoint(point1);
			rpoint2 = m_Orientation.getRotationMatrix().rotatePoint(point2);
		}
		ImplantModel implant = new ImplantModel(m_VoxelCube.getCImage()
				.getImageID(), color, rpoint1, rpoint2, length, diameter,
				m_VoxelCube.getPixelSizeMM(), m_Orientation, false);

		implant.setId(getNewId());
		implant.setPlanController(this);
		implant.setDataDimensions(m_VoxelCube.getSizeX(),
				m_VoxelCube.getSizeY(), m_VoxelCube.getSizeZ());
		m_ImageController.addImplant(implant);
		m_CurrentImplant = null;
		m_CurrentId = -1;
		Integer ID = new Integer(implant.getId());
		m_Implants.put(ID, implant);
		m_ObjectActivated = false;
		nerveEditing = false;
		m_ImplantEditing = true;

		if (m_CubeRenderer != null) {
			m_CubeRenderer.updateImplants(this, m_Implants,
					m_VoxelCube.getSizeZ(), m_VoxelCube.getPixelSizeMM(), false);
		}
		fireModelChangeEvent(1);
	}

	/**
	 * Same flow as the other addImplant, with the implant's dimensions taken from the library
	 * entry.
	 */
	public void addImplant(Point3d point1, Point3d point2,
			CImplantLib implantLib) {

		Point3d rpoint1 = point1;
		Point3d rpoint2 = point2;
		if (m_Orientation.rotationSet()) {
			rpoint1 = m_Orientation.getRotationMatrix().rotatePoint(point1);
			rpoint2 = m_Orientation.getRotationMatrix().rotatePoint(point2);
		}

		ImplantModel implant = new ImplantModel(m_VoxelCube.getCImage()
				.getImageID(), implantLib, rpoint1, rpoint2,
				m_VoxelCube.getPixelSizeMM(), m_Orientation);

		implant.setId(getNewId());
		implant.setPlanController(this);
		implant.setDataDimensions(m_VoxelCube.getSizeX(),
				m_VoxelCube.getSizeY(), m_VoxelCube.getSizeZ());
		m_ImageController.addImplant(implant);
		m_CurrentImplant = null;
		m_CurrentId = -1;
		Integer ID = new Integer(implant.getId());
		m_Implants.put(ID, implant);
		m_ObjectActivated = false;
		nerveEditing = false;
		m_ImplantEditing = true;

		if (m_CubeRenderer != null) {
			m_CubeRenderer.updateImplants(this, m_Implants,
					m_VoxelCube.getSizeZ(), m_VoxelCube.getPixelSizeMM(), false);
		}
		fireModelChangeEvent(1);
	}

	/**
	 * Needs a selected implant, otherwise nothing happens. The abutment's two control points are
	 * the first two entries of getAbutmentCtrls for the library's abutment length. The abutment is
	 * put in no table; it is stored by updating its parent implant.
	 */
	public void addAbutment(CAbutmentLib implantLib) {

		if (m_CurrentImplant == null) {
			return;
		}

		LinkedList<Point3d> abutPnts = m_CurrentImplant.getAbutmentCtrls(
				implantLib.getAbutmentLength());
		Point3d rpoint1 = abutPnts.get(0);
		Point3d rpoint2 = abutPnts.get(1);
		
		AbutmentModel abutment = new AbutmentModel(m_VoxelCube.getCImage()
				.getImageID(), implantLib, rpoint1, rpoint2,	
				m_VoxelCube.getPixelSizeMM(), m_Orientation);
		
		abutment.setCtrlPnts(rpoint1, rpoint2);
		abutment.setId(getNewId());
		abutment.setPlanController(this);
		abutment.setDataDimensions(m_VoxelCube.getSizeX(),
				m_VoxelCube.getSizeY(), m_VoxelCube.getSizeZ());

		m_CurrentImplant.setAbutment(abutment);
		m_ImageController.updateImplant(m_CurrentImplant);

		if (m_CubeRenderer != null) {
			m_CubeRenderer.updateImplants(this, m_Implants,
					m_VoxelCube.getSizeZ(), m_VoxelCube.getPixelSizeMM(), false);
		}
		fireModelChangeEvent(1);
	}

	/**
	 * The id is taken first because it names the stored STL bytes; if saving returns no path the
	 * method returns false and changes nothing else. The model starts with an identity rendering
	 * matrix, records the saved path as its source file, and is added without being selected.
	 */
	public boolean addSTLImplant(CImplant cimplant, byte[] stlBytes) {

		int id = getNewId();
		// store the bytes
		String path = m_ImageController.saveSTLFileBytes(stlBytes,
				String.valueOf(id));

		if (path == null) {
			System.out.println("Failed to store STL import bytes");
			return false;
		}

		ImplantModel impModel = new ImplantModel(cimplant,
				m_VoxelCube.getCImage().getPixelSize_mm(), m_Orientation);
		impModel.setId(id);
		impModel.setDataDimensions(m_VoxelCube.getSizeX(),
				m_VoxelCube.getSizeY(), m_VoxelCube.getSizeZ());

		Matrix4d matrix = new Matrix4d();
		matrix.setIdentity();
		impModel.setRenderingMatrix(matrix);
		impModel.getImplant().getImplant().setSourceFile(path);
		m_STLImplants.put(id, impModel);
		m_ImageController.addImplant(impModel);

		if (m_CubeRenderer != null) {
			m_CubeRenderer.updateImplants(this, m_STLImplants,
					m_VoxelCube.getSizeZ(), m_VoxelCube.getPixelSizeMM(), true);
		}
		fireModelChangeEvent(10);
		return true;
	}

	/**
	 * Picks among surface-scan entries the one that isAddedLaterComparedTo ranks latest, since
	 * Hashtable order says nothing about insertion; returns null when the table holds no scans.
	 */
	public ImplantModel getLastSTLImplant() {
		ImplantModel lastModel = null;
		Enumeration e = m_STLImplants.keys();
		while (e.hasMoreElements()) {
			Integer key = (Integer) e.nextElement();
			ImplantModel model = m_STLImplants.get(key);
			if (model.isSurfaceScan()) {
				if (lastModel == null || model.isAddedLaterComparedTo(lastModel)) {
					lastModel = model;
				}
			}
		}
		return lastModel;
	}

	/**
	 * Both editing setters set the activation flag to the same value, so switching editing off
	 * also shows nothing as active.
	 */
	public void setNerveEditing(boolean on) {
		nerveEditing = on;
		m_ObjectActivated = on;
	}

	public void setImplantEditing(boolean on) {
		m_ImplantEditing = on;
		m_ObjectActivated = on;
	}

	/**
	 * Switching on drops the current selection, creates an empty nerve with the default diameter
	 * and colour under a fresh id and puts it in the table at once, so the redraws in
	 * addNervePoint include it. Switching off keeps the nerve only if it has at least two control
	 * points, otherwise removes it; the table is then stored, redrawn and event 6 fires. The last
	 * line sets activation to the argument whichever branch ran.
	 */
	public void setNerveDrawing(boolean on) {
		if (on) {
			deActivateObject();

			m_CurrentId = getNewId();
			m_ObjectActivated = true;
			SplineModel nerve = new SplineModel(m_CurrentId,
					m_DefaultNerveDiameter, m_DefaultNerveColor,
					m_VoxelCube.getPixelSizeMM(), true);
			nerve.setDataDimensions(m_VoxelCube.getSizeX(),
					m_VoxelCube.getSizeY(), m_VoxelCube.getSizeZ());
			nerve.setOrientation(m_Orientation);
			m_CurrentNerve = nerve;
			Integer ID = new Integer(m_CurrentId);
			m_Nerves.put(ID, nerve);

		} else if (m_CurrentNerve != null) {
			if (m_CurrentNerve.getCtrlPointCnt() < 2) {
				m_Nerves.remove(new Integer(m_CurrentId));
				m_CurrentNerve = null;
				m_CurrentId = -1;
			} else {
				// A kept nerve stays in m_CurrentNerve while the id drops to -1.
				m_ObjectActivated = false;
				m_CurrentId = -1;
			}
			nerveEditing = false;
			m_ImageController.setNerves(m_Nerves);

			if (m_CubeRenderer != null) {
				m_CubeRenderer.updateNerves(m_Nerves, m_VoxelCube.getSizeX(),
						m_VoxelCube.getPixelSizeMM());
			}
			fireModelChangeEvent(6);
		}
		m_ObjectActivated = on;
	}

	/**
	 * Adds one point to the nerve being drawn, in rotated cube coordinates when a rotation is set;
	 * without a rotation the point is copied so the caller's object is not handed to the model.
	 * Only when add returns true are the coordinates recalculated, the renderer updated and event
	 * 6 fired; storage in ImageController waits until drawing is switched off.
	 */
	public void addNervePoint(Point3d point) {
		if (m_CurrentNerve == null) {
			return;
		}

		Point3d rpoint = new Point3d(point.x, point.y, point.z);
		if (m_Orientation.rotationSet()) {
			rpoint = m_Orientation.getRotationMatrix().rotatePoint(point);
		}

		if (m_CurrentNerve.add(rpoint)) {
			m_CurrentNerve.calculateCoordinates();

			if (m_CubeRenderer != null) {
				m_CubeRenderer.updateNerves(m_Nerves, m_VoxelCube.getSizeX(),
						m_VoxelCube.getPixelSizeMM());
			}

			fireModelChangeEvent(6);
		}
	}

	/**
	 * Sets the selected implant's axis from two points. pnt2 is kept as one end and the other is
	 * placed the insertion depth from pnt2 toward pnt1, so only the direction of pnt1 counts: pnt2
	 * (0,0,0), pnt1 (0,0,20) and depth 12 give (0,0,12). pnt1 must differ from pnt2, since their
	 * difference is normalized. The rendering matrix is applied only to surface scans.
	 */
	public void setImplantCtrlPnts(Point3d pnt1, Point3d pnt2,
			Matrix4d rendMatrix) {
		if (m_CurrentImplant != null) {

			Vector3d vec = new Vector3d(pnt1);
			vec.sub(pnt2);
			vec.normalize();
			vec.scale(m_CurrentImplant.getInsertionDepth());
			Point3d impOcclusal = new Point3d(pnt2);
			// add the scaled vec as a vector to obtain the full point
			impOcclusal.add(vec);
			m_CurrentImplant.setCtrlPnts(impOcclusal, pnt2);

			if (m_CurrentImplant.isSurfaceScan()) {
				m_CurrentImplant.setRenderingMatrix(rendMatrix);
			}

			m_ImageController.updateImplant(m_CurrentImplant);

			if (m_CurrentImplant.isSurfaceScan()) {
				// Scans drop their STL rendering cache before the scan table is redrawn.
				m_CurrentImplant.flushSTLRendCache();
				if (m_CubeRenderer != null) {
					m_CubeRenderer.updateImplants(this, m_STLImplants,
							m_VoxelCube.getSizeZ(),
							m_VoxelCube.getPixelSizeMM(), true);
				}
				fireModelChangeEvent(10);

			} else {
				if (m_CubeRenderer != null) {
					m_CubeRenderer.updateImplants(this, m_Implants,
							m_VoxelCube.getSizeZ(),
							m_VoxelCube.getPixelSizeMM(), false);
				}
				fireModelChangeEvent(1);
			}
		}
	}

	/**
	 * Moves the selected object by a point and movement code, both passed through to the model. In
	 * implant mode index is not used; in nerve mode it picks the control point, and a current
	 * nerve must exist because it is not checked for null. Scans only update the renderer's
	 * orientation for that one model, while regular implants redraw the whole table.
	 */
	public void move(Point3d point, int index, int movement) {

		Point3d rpoint = new Point3d(point.x, point.y, point.z);

		if (m_ImplantEditing) {
			if (m_CurrentImplant == null) {
				return;
			}

			m_CurrentImplant.move(rpoint, movement);
			m_ImageController.updateImplant(m_CurrentImplant);

			if (m_CurrentImplant.isSurfaceScan()) {
				if (m_CubeRenderer != null) {
					m_CubeRenderer.updateImplantOrientation(m_CurrentImplant);
				}
				fireModelChangeEvent(10);

			} else {
				if (m_CubeRenderer != null) {
					m_CubeRenderer.updateImplants(this, m_Implants,
							m_VoxelCube.getSizeZ(),
							m_VoxelCube.getPixelSizeMM(), false);
				}
				fireModelChangeEvent(1);
			}

		} else if (nerveEditing) {
			m_CurrentNerve.move(rpoint, index, movement);
			m_ImageController.setNerves(m_Nerves);

			if (m_CubeRenderer != null) {
				m_CubeRenderer.updateNerves(m_Nerves, m_VoxelCube.getSizeX(),
						m_VoxelCube.getPixelSizeMM());
			}
			fireModelChangeEvent(6);
		}
	}

	/**
	 * Whole-object move without a movement code; unlike the other overload it has no null check,
	 * so the selected implant or nerve must exist for the active mode.
	 */
	public void move(Point3d point) {
		if (m_ImplantEditing) {
			m_CurrentImplant.move(point);
			m_ImageController.updateImplant(m_CurrentImplant);

			if (m_CurrentImplant.isSurfaceScan()) {
				if (m_CubeRenderer != null) {
					m_CubeRenderer.updateImplantOrientation(m_CurrentImplant);
				}
				fireModelChangeEvent(10);

			} else {
				if (m_CubeRenderer != null) {
					m_CubeRenderer.updateImplants(this, m_Implants,
							m_VoxelCube.getSizeZ(),
							m_VoxelCube.getPixelSizeMM(), false);
				}
				fireModelChangeEvent(1);
			}
		} else if (nerveEditing) {
			m_CurrentNerve.move(point);
			m_ImageController.setNerves(m_Nerves);

			if (m_CubeRenderer != null) {
				m_CubeRenderer.updateNerves(m_Nerves, m_VoxelCube.getSizeX(),
						m_VoxelCube.getPixelSizeMM());
			}
			fireModelChangeEvent(6);
		}
	}

	/**
	 * Only an implant without an abutment is flipped.
	 */
	public void flipCurrentImplant() {
		if (m_CurrentImplant != null && !m_CurrentImplant.hasAbutment()) {
			m_CurrentImplant.flip();
			m_ImageController.updateImplant(m_CurrentImplant);

			if (m_CubeRenderer != null) {
				m_CubeRenderer.updateImplants(this, m_Implants,
						m_VoxelCube.getSizeZ(), m_VoxelCube.getPixelSizeMM(),
						false);
			}
			fireModelChangeEvent(1);
		}
	}

	/**
	 * Passes the angle and the addition flag straight to setAxisRotation; scans refresh only their
	 * renderer orientation.
	 */
	public void axisRotateCurrentImplant(double angle, boolean addition) {
		if (m_CurrentImplant != null) {
			m_CurrentImplant.setAxisRotation(angle, addition);
			m_ImageController.updateImplant(m_CurrentImplant);

			if (m_CurrentImplant.isSurfaceScan()) {
				if (m_CubeRenderer != null) {
					m_CubeRenderer.updateImplantOrientation(m_CurrentImplant);
				}
				fireModelChangeEvent(10);

			} else {
				if (m_CubeRenderer != null) {
					m_CubeRenderer.updateImplants(this, m_Implants,
							m_VoxelCube.getSizeZ(),
							m_VoxelCube.getPixelSizeMM(), false);
				}
				fireModelChangeEvent(1);
			}
		}
	}

	/**
	 * Needs a selected implant. With store false the scaled crown is redrawn and event 1 fires,
	 * but nothing is written to ImageController.
	 */
	public void scaleCurrentCrown(int dx, int dy, boolean xCrow, boolean yCrow,
			Vec3 unitW, Vec3 unitH, boolean store) {

		m_CurrentImplant.scaleCrown(dx, dy, xCrow, yCrow, unitW, unitH);

		if (store) {
			m_ImageController.updateImplant(m_CurrentImplant);
		}

		if (m_CubeRenderer != null) {
			m_CubeRenderer.updateImplants(this, m_Implants,
					m_VoxelCube.getSizeZ(), m_VoxelCube.getPixelSizeMM(), false);
		}

		fireModelChangeEvent(1);
	}

	/**
	 * Rebuilds the selected regular implant from a library entry; scans are skipped. Controller
	 * and data dimensions are set again after matching, once the model has been stored.
	 */
	public void matchCurrentImplant(CImplantLib lib) {
		if (m_CurrentImplant != null && !m_CurrentImplant.isSurfaceScan()) {
			m_CurrentImplant.match(lib);
			m_ImageController.updateImplant(m_CurrentImplant);
			m_CurrentImplant.setPlanController(this);
			m_CurrentImplant.setDataDimensions(m_VoxelCube.getSizeX(),
					m_VoxelCube.getSizeY(), m_VoxelCube.getSizeZ());

			if (m_CubeRenderer != null) {
				m_CubeRenderer.updateImplants(this, m_Implants,
						m_VoxelCube.getSizeZ(), m_VoxelCube.getPixelSizeMM(),
						false);
			}
			fireModelChangeEvent(1);
		}
	}

	/**
	 * Same as matchCurrentImplant, for the abutment of the selected regular implant.
	 */
	public void matchCurrentAbutment(CAbutmentLib lib) {
		if (m_CurrentImplant != null && !m_CurrentImplant.isSurfaceScan()) {
			m_CurrentImplant.matchAbutment(lib);
			m_ImageController.updateImplant(m_CurrentImplant);
			m_CurrentImplant.setPlanController(this);
			m_CurrentImplant.setDataDimensions(m_VoxelCube.getSizeX(),
					m_VoxelCube.getSizeY(), m_VoxelCube.getSizeZ());

			if (m_CubeRenderer != null) {
				m_CubeRenderer.updateImplants(this, m_Implants,
						m_VoxelCube.getSizeZ(), m_VoxelCube.getPixelSizeMM(),
						false);
			}
			fireModelChangeEvent(1);
		}
	}

	/**
	 * Applies edited implant data to the selected object, scans included, and redraws whichever
	 * table that object belongs to.
	 */
	public void updateCurrentImplant(Implant implant) {
		if (m_CurrentImplant != null) {
			m_CurrentImplant.update(implant);
			m_ImageController.updateImplant(m_CurrentImplant);
			m_CurrentImplant.setPlanController(this);
			m_CurrentImplant.setDataDimensions(m_VoxelCube.getSizeX(),
					m_VoxelCube.getSizeY(), m_VoxelCube.getSizeZ());
			if (m_CurrentImplant.isSurfaceScan()) {
				if (m_CubeRenderer != null) {
					m_CubeRenderer.updateImplants(this, m_STLImplants,
							m_VoxelCube.getSizeZ(),
							m_VoxelCube.getPixelSizeMM(), true);
				}
				fireModelChangeEvent(10);

			} else {
				if (m_CubeRenderer != null) {
					m_CubeRenderer.updateImplants(this, m_Implants,
							m_VoxelCube.getSizeZ(),
							m_VoxelCube.getPixelSizeMM(), false);
				}
				fireModelChangeEvent(1);
			}
		}
	}

	/**
	 * Abutment changes are stored through the parent implant, as in addAbutment.
	 */
	public void updateCurrentAbutment(Abutment abutment) {
		if (m_CurrentImplant != null && !m_CurrentImplant.isSurfaceScan()) {
			m_CurrentImplant.updateAbutment(abutment);
			m_ImageController.updateImplant(m_CurrentImplant);

			if (m_CubeRenderer != null) {
				m_CubeRenderer.updateImplants(this, m_Implants,
						m_VoxelCube.getSizeZ(), m_VoxelCube.getPixelSizeMM(),
						false);
			}

			fireModelChangeEvent(1);
		}

	}

	public void deleteAbutment() {
		if (m_CurrentImplant != null && !m_CurrentImplant.isSurfaceScan()) {
			m_CurrentImplant.deleteAbutment();
			m_ImageController.updateImplant(m_CurrentImplant);

			if (m_CubeRenderer != null) {
				m_CubeRenderer.updateImplants(this, m_Implants,
						m_VoxelCube.getSizeZ(), m_VoxelCube.getPixelSizeMM(),
						false);
			}
			fireModelChangeEvent(1);
		}
	}

	/**
	 * Removes the selection from ImageController and from its table with m_CurrentId as key, then
	 * clears the selection and the implant editing flag.
	 */
	public void deleteCurrentImplant() {
		if (m_CurrentImplant != null) {
			m_ImageController.deleteImplant(m_CurrentImplant);
			m_ImplantEditing = false;

			if (m_CurrentImplant.isSurfaceScan()) {
				m_CurrentImplant.flushSTLRendCache();
				m_STLImplants.remove(new Integer(m_CurrentId));
				m_CurrentId = -1;
				m_CurrentImplant = null;
				if (m_CubeRenderer != null) {
					m_CubeRenderer.updateImplants(this, m_STLImplants,
							m_VoxelCube.getSizeZ(),
							m_VoxelCube.getPixelSizeMM(), true);
				}
				fireModelChangeEvent(10);

			} else {
				m_Implants.remove(new Integer(m_CurrentId));
				m_CurrentId = -1;
				m_CurrentImplant = null;
				if (m_CubeRenderer != null) {
					m_CubeRenderer.updateImplants(this, m_Implants,
							m_VoxelCube.getSizeZ(),
							m_VoxelCube.getPixelSizeMM(), false);
				}
				fireModelChangeEvent(1);
			}
		}
	}

	/**
	 * Deletes each given model from storage and from whichever table holds its id, then clears the
	 * selection even if the selected object was not in the list. A table is redrawn and announced
	 * only when at least one entry left it; an empty list only clears the selection.
	 */
	public void deleteImplants(Vector<ImplantModel> implants) {

		boolean impDeleted = false;
		boolean stlDeleted = false;

		for (ImplantModel imp : implants) {

			m_ImageController.deleteImplant(imp);
			if (m_Implants.containsKey(imp.getId())) {
				m_Implants.remove(new Integer(imp.getId()));
				impDeleted = true;
			}

			if (m_STLImplants.containsKey(imp.getId())) {
				m_STLImplants.remove(new Integer(imp.getId()));
				stlDeleted = true;
			}
		}

		m_CurrentId = -1;
		m_CurrentImplant = null;

		if (impDeleted) {
			if (m_CubeRenderer != null) {
				m_CubeRenderer.updateImplants(this, m_Implants,
						m_VoxelCube.getSizeZ(), m_VoxelCube.getPixelSizeMM(),
						false);
			}
			fireModelChangeEvent(1);
		}

		if (stlDeleted) {
			if (m_CubeRenderer != null) {
				m_CubeRenderer.updateImplants(this, m_STLImplants,
						m_VoxelCube.getSizeZ(), m_VoxelCube.getPixelSizeMM(),
						true);
			}
			fireModelChangeEvent(10);
		}
	}

	/**
	 * Places every library implant as a new model along a curve given as spline points, grouped by
	 * occlusal diameter. currentX indexes the spline points, starting at 20, and currentY is the
	 * row's z coordinate, starting at 30; each implant stands at point currentX, pointing from z
	 * currentY to currentY + 1. Models go only to ImageController, and resetData at the end
	 * reloads the tables from there.
	 */
	public void addAllImplants(Vector<CImplantLib> implants,
			ArrayList<Vec3[]> spline, double pixelSize) {
		double prevSetDiam = 0;
		double currentDiam = 0;
		int currentDiamVox = 0;
		int maxLen = 0;
		int currentX = 20;
		int currentY = 30;
		for (CImplantLib implant : implants) {

			currentDiam = implant.getOcclusalDiameter();
			// Implant length in voxels, rounded: 11 mm at 0.2 mm pixels gives 55.
			int len = (int) (implant.getLength() / pixelSize + 0.5);

			// When the diameter differs from the previous implant's, all implants of that diameter
			// are counted and a new row starts if they would not fit: 5 implants of 4 mm at 0.2 mm
			// pixels need 20 + (int)(20*5*1.5) = 170, so a spline with fewer than 171 points wraps
			// to x 20 and moves z on by maxLen + 10. prevSetDiam starts at 0, so the first implant
			// runs this check unless its diameter is 0.
			if (currentDiam != prevSetDiam) {
				prevSetDiam = currentDiam;

				// count all implants of that diameter
				int cnt = 0;
				for (CImplantLib implantCnt : implants) {
					if (currentDiam == implantCnt.getOcclusalDiameter()) {
						cnt++;
					}
				}
				currentDiamVox = (int) (currentDiam / pixelSize + 0.5);

				// start a new row if the current one is not large enough for
				// the current segment
				if (spline.size() - 1 < currentX
						+ (int) (currentDiamVox * cnt * 1.5)) {
					currentX = 20;
					currentY = currentY + maxLen + 10;
				}

			}

			// extend max len of the current segment row
			if (maxLen < len) {
				maxLen = len;
			}

			Vec3 cp = spline.get(currentX)[0];

			Point3d rpoint1 = new Point3d(cp.x, cp.y, currentY);
			Point3d rpoint2 = new Point3d(cp.x, cp.y, currentY + 1);
			if (m_Orientation.rotationSet()) {
				rpoint1 = m_Orientation.getRotationMatrix()
						.rotatePoint(rpoint1);
				rpoint2 = m_Orientation.getRotationMatrix()
						.rotatePoint(rpoint2);
			}

			ImplantModel implantModel;
			implantModel = new ImplantModel(m_VoxelCube.getCImage()
					.getImageID(), implant, rpoint1, rpoint2,
					m_VoxelCube.getPixelSizeMM(), m_Orientation);

			implantModel.setId(getNewId());
			implantModel.setPlanController(this);
			implantModel.setDataDimensions(m_VoxelCube.getSizeX(),
					m_VoxelCube.getSizeY(), m_VoxelCube.getSizeZ());
			m_ImageController.addImplant(implantModel);

			// Spacing along the spline is 1.5 diameters in voxels, 30 points for a 20-voxel
			// diameter.
			currentX += (int) (currentDiamVox * 1.5);

		}

		resetData();
	}

	/**
	 * Deletes every regular implant from storage, then resetData reloads all tables, which also
	 * clears the selection and re-announces nerves and scans.
	 */
	public void deleteAllImplants() {
		Enumeration e = m_Implants.keys();
		while (e.hasMoreElements()) {
			Integer key = (Integer) e.nextElement();
			m_ImageController.deleteImplant(m_Implants.get(key));
			m_Implants.remove(key);
		}
		resetData();
	}

	/**
	 * Mirroring the cross-section invalidates only cache slot 2 of nerves and regular implants and
	 * asks for a CC redraw.
	 */
	public void crossSectionMirrored() {
		Enumeration e = m_Nerves.keys();
		while (e.hasMoreElements()) {
			Integer key = (Integer) e.nextElement();
			SplineModel nerve = m_Nerves.get(key);
			nerve.emptyCache(2);
		}
		Enumeration e1 = m_Implants.keys();
		while (e1.hasMoreElements()) {
			Integer key = (Integer) e1.nextElement();
			ImplantModel implant = m_Implants.get(key);
			implant.emptyCache(2);
		}
		fireModelChangeEvent(9, "CC");
	}

	/**
	 * Looks the id up in nerves, then regular implants, then scans, and makes the first match
	 * current with its editing mode; an id found nowhere clears the selection. A nerve fires event
	 * 7 without telling the renderer, while either implant kind is marked selected in the renderer
	 * and fires event 2. Selecting an implant leaves m_CurrentNerve as it was.
	 */
	public void activateObject(int id) {
		Integer ID = new Integer(id);

		if (m_Nerves.containsKey(ID)) {
			m_CurrentNerve = m_Nerves.get(ID);
			m_CurrentImplant = null;
			m_CurrentId = id;
			m_ObjectActivated = true;
			nerveEditing = true;
			m_ImplantEditing = false;
			fireModelChangeEvent(7);
		} else if (m_Implants.containsKey(ID)) {
			m_CurrentImplant = m_Implants.get(ID);
			m_CurrentId = id;
			m_ObjectActivated = true;
			nerveEditing = false;
			m_ImplantEditing = true;

			if (m_CubeRenderer != null) {
				m_CubeRenderer.setImplantSelected(m_CurrentImplant);
			}
			fireModelChangeEvent(2);
		} else if (m_STLImplants.containsKey(ID)) {
			m_CurrentImplant = m_STLImplants.get(ID);
			m_CurrentId = id;
			m_ObjectActivated = true;
			nerveEditing = false;
			m_ImplantEditing = true;

			if (m_CubeRenderer != null) {
				m_CubeRenderer.setImplantSelected(m_CurrentImplant);
			}
			fireModelChangeEvent(2);
		} else {

			deActivateObject();
		}

	}

	/**
	 * Does nothing unless an object is active, so repeated calls fire event 4 only once.
	 */
	public void deActivateObject() {
		if (m_ObjectActivated) {
			m_ObjectActivated = false;
			m_ImplantEditing = false;
			nerveEditing = false;
			m_CurrentId = -1;
			m_CurrentImplant = null;
			m_CurrentNerve = null;
			if (m_CubeRenderer != null) {
				m_CubeRenderer.setImplantSelected(null);
			}
			fireModelChangeEvent(4);
		}
	}

	/**
	 * With no nerve selected only the defaults for the next nerve change and nothing is stored.
	 * With a selected nerve a new diameter also clears its cache slot 1 and requests PP and CP
	 * redraws, a name is replaced when the stored one is null or different, and the table is
	 * stored once if anything changed. Any change ends in a nerve redraw and event 6.
	 */
	public void updateNerve(float diameter, String name, Color color) {
		boolean changed = false;

		if (m_CurrentNerve == null) {
			if (m_DefaultNerveDiameter != diameter) {
				m_DefaultNerveDiameter = diameter;
				changed = true;
			}

			if (!m_DefaultNerveColor.equals(color)) {
				m_DefaultNerveColor = color;
				changed = true;
			}

		} else {
			if (m_CurrentNerve.getDiameter() != diameter) {
				m_CurrentNerve.setDiameter(diameter);
				m_CurrentNerve.emptyCache(1);
				fireModelChangeEvent(9, "PP");
				fireModelChangeEvent(9, "CP");
				changed = true;
			}

			if (m_CurrentNerve.getName() == null
					|| !m_CurrentNerve.getName().equals(name)) {
				m_CurrentNerve.setName(name);
				changed = true;
			}

			if (!m_CurrentNerve.getColor().equals(color)) {
				m_CurrentNerve.setColor(color);
				changed = true;
			}

			if (changed) {
				m_ImageController.setNerves(m_Nerves);
			}
		}

		if (changed) {
			if (m_CubeRenderer != null) {
				m_CubeRenderer.updateNerves(m_Nerves, m_VoxelCube.getSizeX(),
						m_VoxelCube.getPixelSizeMM());
			}
			fireModelChangeEvent(6);
		}
	}

	/**
	 * Acts only while an object is active and an id is set. For implants and scans event 10 fires
	 * when setName reports a change, with no storage or redraw; a nerve rename is stored, redrawn
	 * and announced with event 6.
	 */
	public void setName(String name) {
		if (m_ObjectActivated && m_CurrentId != -1) {
			if (m_ImplantEditing) {
				if (m_CurrentImplant.isSurfaceScan()
						&& m_CurrentImplant.setName(name)) {

					fireModelChangeEvent(10);
				} else if (!m_CurrentImplant.isSurfaceScan()
						&& m_CurrentImplant.setName(name)) {
					fireModelChangeEvent(10);
				}
			} else if (nerveEditing) {
				if (m_CurrentNerve.setName(name)) {
					m_ImageController.setNerves(m_Nerves);
					if (m_CubeRenderer != null) {
						m_CubeRenderer.updateNerves(m_Nerves,
								m_VoxelCube.getSizeX(),
								m_VoxelCube.getPixelSizeMM());
					}
					fireModelChangeEvent(6);
				}
			}
		}
	}

	public double getPixelSize() {
		return m_VoxelCube.getPixelSizeMM();
	}

	public Color getDefaultNerveColor() {
		return m_DefaultNerveColor;
	}

	public float getDefaultNerveDiameter() {
		return m_DefaultNerveDiameter;
	}

	/**
	 * Removes the selected nerve from the table, clears the selection, stores the table and
	 * redraws.
	 */
	public void deleteCurrentNerve() {
		if (m_CurrentNerve != null) {
			m_Nerves.remove(new Integer(m_CurrentId));
			m_CurrentId = -1;
			m_CurrentNerve = null;
			m_ImageController.setNerves(m_Nerves);
			if (m_CubeRenderer != null) {
				m_CubeRenderer.updateNerves(m_Nerves, m_VoxelCube.getSizeX(),
						m_VoxelCube.getPixelSizeMM());
			}
			fireModelChangeEvent(6);
		}
	}

	/**
	 * Projects each nerve that has control points onto an arbitrary plane; nulls from the model
	 * are dropped, and no activation or control-point markers are set here, unlike the
	 * view-specific variants.
	 */
	public Vector getPlaneNerveProjection(CubeOrientation orient, Object dir,
			int slice) {
		Vector n2d = new Vector();

		Enumeration e = m_Nerves.keys();
		while (e.hasMoreElements()) {
			Integer key = (Integer) e.nextElement();
			SplineModel nerve = m_Nerves.get(key);
			if (nerve.getCtrlPointCnt() > 0) {
				Spline2D nerve2D = nerve.getUncontrollablePlane2DProjection(
						orient, dir, slice);
				if (nerve2D != null) {
					n2d.add(nerve2D);
				}
			}
		}
		return n2d;
	}

	/**
	 * Axial projections for slice z; only the current nerve can show as active, and then only
	 * while the activation flag is on.
	 */
	public Vector getAxialNerveProjection(int z) {
		Vector n2d = new Vector();
		Enumeration e = m_Nerves.keys();

		while (e.hasMoreElements()) {
			Integer key = (Integer) e.nextElement();
			SplineModel nerve = m_Nerves.get(key);

			// if nerve has control points
			if (nerve.getCtrlPointCnt() > 0) {
				Spline2D nerve2D = nerve.getAxial2DProjection(z);
				// is this the current nerve?
				if (key.intValue() == m_CurrentId) {
					nerve2D.setActivated(m_ObjectActivated);
				} else {
					nerve2D.setActivated(false);
				}
				n2d.add(nerve2D);
			}
		}
		return n2d;
	}

	/**
	 * Panoramic projections along the given spline points and slab thickness. Control-point
	 * markers are computed only for the current nerve and only when its projection has none yet.
	 */
	public Vector getPanoramicNerveProjection(int index,
			ArrayList<Vec3[]> splinePoints, int thickness) {
		Vector n2d = new Vector();
		int ctrlPntCnt = 0;
		Enumeration e = m_Nerves.keys();

		while (e.hasMoreElements()) {
			Integer key = (Integer) e.nextElement();
			SplineModel nerve = m_Nerves.get(key);
			ctrlPntCnt = nerve.getCtrlPointCnt();
			if (ctrlPntCnt > 0) {
				Spline2D nerve2D;

				nerve2D = nerve
						.getPanoramic2DProjection2(index, splinePoints, thickness);

				if (key.intValue() == m_CurrentId) {
					nerve2D.setActivated(m_ObjectActivated);
					if (!nerve2D.ctrlPntsSet()) {
						nerve2D.setCtrlPoints(getCtrlProjection(
								nerve.getRotatedCtrlPoints(), splinePoints));
					}
				} else {
					nerve2D.setActivated(false);
				}
				n2d.add(nerve2D);
			}
		}
		return n2d;
	}

	/**
	 * Cross-section projections; every nerve gets control-point markers, visible only within half
	 * the slice distance of the section line.
	 */
	public Vector getCrossSecNerveProjection(int index, Vec3 corner,
			Vec3 unitWidth, int width, double sliceDistance) {
		Vector n2d = new Vector();

		Enumeration e = m_Nerves.keys();

		while (e.hasMoreElements()) {
			long tstart = System.currentTimeMillis();
			Integer key = (Integer) e.nextElement();
			SplineModel nerve = m_Nerves.get(key);
			if (nerve.getCtrlPointCnt() > 0) {
				Spline2D nerve2D = nerve.getCrossSection2DProjection(index,
						corner, unitWidth, width);

				if (!nerve2D.ctrlPntsSet()) {
					nerve2D.setCtrlPoints(getCtrlProjection(
							nerve.getRotatedCtrlPoints(), corner, unitWidth,
							width, sliceDistance / 2.0));
				}
				if (key.intValue() == m_CurrentId) {
					nerve2D.setActivated(m_ObjectActivated);

				} else {
					nerve2D.setActivated(false);

				}
				n2d.add(nerve2D);
			}
		}
		return n2d;
	}

	/**
	 * Plane projections for regular implants only; scans are handled by
	 * getPlaneSTLImplantProjection.
	 */
	public Vector<Implant2D> getPlaneImplantProjection(
			CubeOrientation orientation, Object dir, int slice) {

		long tstart = System.currentTimeMillis();

		Vector<Implant2D> i2d = new Vector<Implant2D>();

		int[] dims = orientation.getDimensions(dir);
		Vec3[] plane = orientation.getPlane(dir, slice);

		Enumeration e = m_Implants.keys();
		while (e.hasMoreElements()) {
			Integer key = (Integer) e.nextElement();
			ImplantModel implant = m_Implants.get(key);
			if (!implant.isSurfaceScan()) {
				Implant2D implant2D = implant.get2DPlaneProjection(orientation,
						dir, slice);
				if (implant2D != null) {
					i2d.add(implant2D);
				}
			}
		}
		return i2d;
	}

	/**
	 * Builds a fresh 2D outline for each scan by cutting its mesh with the slice plane. The plane
	 * array is passed to generateSTLPath as width unit, height unit, normal and corner from
	 * entries 1, 2, 3 and 0, with the cube's z size as depth; scans that are not selectable get
	 * their movement locked.
	 */
	public Vector<STLImplant2D> getPlaneSTLImplantProjection(
			CubeOrientation orientation, Object dir, int slice) {

		Vector<STLImplant2D> stl2DVector = new Vector<STLImplant2D>();
		if (m_RenderingEnabled) {
			int[] dims = orientation.getDimensions(dir);
			Vec3[] plane = orientation.getPlane(dir, slice);

			Enumeration e = m_STLImplants.keys();
			while (e.hasMoreElements()) {
				Integer key = (Integer) e.nextElement();
				ImplantModel implant = m_STLImplants.get(key);
				STLImplant2D stl2D = new STLImplant2D(implant.getColor(),
						implant.getId(), true, false);
				if (!implant.isSelectable()) {
					stl2D.lockMovement(true);
				}

				stl2D.setDataDimensions(dims[0], dims[1], -1);

				GeneralPath gp = generateSTLPath(implant, plane[1], plane[2],
						plane[3], plane[0], dims[0], dims[1], m_VoxelCube.getSizeZ());
				stl2D.addPoints(gp);
				stl2DVector.add(stl2D);
			}
		}

		return stl2DVector;
	}

	/**
	 * Same for axial slice z, adding control-point markers from the rotated control points, using
	 * the z extent from getDimensions as depth and marking only the current scan active.
	 */
	public Vector<STLImplant2D> getAxialSTLImplantProjection(int z) {
		Vector<STLImplant2D> stl2DVector = new Vector<STLImplant2D>();
		if (m_RenderingEnabled) {
			int[] dims = m_Orientation.getDimensions(CubeOrientation.DIR_Z);
			Vec3[] plane = m_Orientation.getPlane(CubeOrientation.DIR_Z, z);
			Enumeration e = m_STLImplants.keys();
			while (e.hasMoreElements()) {
				Integer key = (Integer) e.nextElement();
				ImplantModel implant = m_STLImplants.get(key);
				STLImplant2D stl2D = new STLImplant2D(implant.getColor(),
						implant.getId(), true, false);
				if (!implant.isSelectable()) {
					stl2D.lockMovement(true);
				}

				stl2D.setDataDimensions(dims[0], dims[1], -1);
				if (!stl2D.ctrlPntsSet()) {
					stl2D.setCtrlPoints(getPlaneCtrlPointProjection(
							CubeOrientation.DIR_Z,
							implant.getRotatedCtrlPoints()));
				}

				GeneralPath gp = generateSTLPath(implant, plane[1], plane[2],
						plane[3], plane[0], dims[0], dims[1], dims[2]);
				stl2D.addPoints(gp);
				if (key.intValue() == m_CurrentId) {
					stl2D.setActivated(m_ObjectActivated);
				} else {
					stl2D.setActivated(false);
				}
				stl2DVector.add(stl2D);
			}
		}
		return stl2DVector;
	}

	/**
	 * Axial projections of regular implants; markers map the rotated control points with the z
	 * direction of getPlaneCtrlPointProjection.
	 */
	public Vector<Implant2D> getAxialImplantProjection(int z) {
		long tstart = System.currentTimeMillis();
		Vector<Implant2D> i2d = new Vector<Implant2D>();
		Enumeration e = m_Implants.keys();

		while (e.hasMoreElements()) {
			Integer key = (Integer) e.nextElement();
			ImplantModel implant = m_Implants.get(key);
			if (!implant.isSurfaceScan()) {
				Implant2D implant2D = implant.get2DAxialProjection(z);
				if (implant2D != null) {
					if (!implant2D.ctrlPntsSet()) {
						implant2D.setCtrlPoints(getPlaneCtrlPointProjection(
								CubeOrientation.DIR_Z,
								implant.getRotatedCtrlPoints()));
					}
					if (key.intValue() == m_CurrentId) {
						implant2D.setActivated(m_ObjectActivated);
					} else {
						implant2D.setActivated(false);
					}
					i2d.add(implant2D);
				}
			}
		}
		return i2d;
	}

	/**
	 * Panoramic projections of regular implants; the marker call also receives the display
	 * diameter in voxels, for example 4 mm over 0.25 mm pixels gives 16.
	 */
	public Vector<Implant2D> getPanoramicImplantProjection(int index,
			ArrayList<Vec3[]> splinePoints, int rangeMax,
			int panThicknessInVoxels) {
		Vector<Implant2D> i2d = new Vector<Implant2D>();

		long tstart = System.currentTimeMillis();
		Enumeration e = m_Implants.keys();

		while (e.hasMoreElements()) {
			Integer key = (Integer) e.nextElement();
			ImplantModel implantModel = m_Implants.get(key);
			if (!implantModel.isSurfaceScan()) {
				Implant2D implant2D = implantModel.get2DPanoramicProjection(
						index, splinePoints, rangeMax, panThicknessInVoxels);
				if (implant2D != null) {
					if (!implant2D.ctrlPntsSet()) {
						implant2D.setCtrlPoints(getCtrlProjection(
								implantModel.getRotatedCtrlPoints(),
								splinePoints), implantModel
								.getDisplayDiameter_mm()
								/ m_VoxelCube.getPixelSizeMM());
					}
					if (key.intValue() == m_CurrentId) {
						implant2D.setActivated(m_ObjectActivated);
					} else {
						implant2D.setActivated(false);
					}
					i2d.add(implant2D);
				}
			}
		}
		return i2d;
	}

	/**
	 * Two planes are built from the same points: the unrotated one places control-point markers
	 * with a fixed visibility distance of 15, and the rotated one goes to the model for the
	 * outline.
	 */
	public Vector<Implant2D> getCrossSecImplantProjection(int index,
			Vec3[] pntVec, int rangeMin, int rangeMax, int width,
			boolean mirrored) {

		Vec3[] plane = m_Orientation.getPlane(pntVec, rangeMin, width, false,
				mirrored);
		Vec3[] rotPlane = m_Orientation.getPlane(pntVec, rangeMin, width, true,
				mirrored);

		Vector<Implant2D> i2d = new Vector<Implant2D>();

		Enumeration e = m_Implants.keys();

		while (e.hasMoreElements()) {
			long tstart = System.currentTimeMillis();
			Integer key = (Integer) e.nextElement();
			ImplantModel implant = m_Implants.get(key);
			if (!implant.isSurfaceScan()) {
				Implant2D implant2D = implant.get2DCrossSecProjection(index,
						plane, rotPlane, rangeMax, width);

				if (implant2D != null) {
					if (!implant2D.ctrlPntsSet()) {
						implant2D.setCtrlPoints(getCtrlProjection(
								implant.getRotatedCtrlPoints(), plane[0],
								plane[1], width, 15));
					}
					if (key.intValue() == m_CurrentId) {
						implant2D.setActivated(m_ObjectActivated);
					} else {
						implant2D.setActivated(false);
					}
					i2d.add(implant2D);
				}
			}
		}
		return i2d;
	}

	/**
	 * Cross-section outlines for all scans: the mesh is cut with the rotated plane over a width by
	 * (rangeMax - rangeMin) area, while markers use the unrotated plane with distance 15.
	 */
	public Vector<STLImplant2D> getCrossSecSTLImplantProjection(int index,
			Vec3[] pntVec, int rangeMin, int rangeMax, int width,
			boolean mirrored) {

		Vec3[] plane = m_Orientation.getPlane(pntVec, rangeMin, width, false,
				mirrored);
		Vec3[] rplane = m_Orientation.getPlane(pntVec, rangeMin, width, true,
				mirrored);

		Vector<STLImplant2D> i2d = new Vector<STLImplant2D>();

		Enumeration e = m_STLImplants.keys();

		while (e.hasMoreElements()) {
			Integer key = (Integer) e.nextElement();
			ImplantModel implant = m_STLImplants.get(key);

			STLImplant2D stl2D = new STLImplant2D(implant.getColor(),
					implant.getId(), true, false);
			if (!implant.isSelectable()) {
				stl2D.lockMovement(true);
			}
			stl2D.setDataDimensions(width, rangeMax - rangeMin, -1);

			GeneralPath gp = generateSTLPath(implant, rplane[1], rplane[2],
					rplane[3], rplane[0], width, rangeMax - rangeMin,
					m_VoxelCube.getSizeZ());
			stl2D.addPoints(gp);
			if (!stl2D.ctrlPntsSet()) {
				stl2D.setCtrlPoints(getCtrlProjection(
						implant.getRotatedCtrlPoints(), plane[0], plane[1],
						width, 15));
			}
			if (key.intValue() == m_CurrentId) {
				stl2D.setActivated(m_ObjectActivated);
			} else {
				stl2D.setActivated(false);
			}

			i2d.add(stl2D);
		}
		return i2d;
	}

	/**
	 * Maps each 3D control point to the view's two in-plane axes plus depth: z views use (x, y,
	 * z), y views (x, z, y), x views (y, z, x). Directions are compared by identity with the
	 * CubeOrientation constants; any other object leaves the marker unset but still visible.
	 */
	protected Vector<PointProjection> getPlaneCtrlPointProjection(Object dir,
			LinkedList<Point3d> m_RotCtrlPoints) {

		Vector<PointProjection> projections = new Vector<PointProjection>();

		for (Point3d pnt : m_RotCtrlPoints) {
			PointProjection p = new PointProjection(1, 8,
					PointProjection.CIRCLE, 10);
			if (dir == CubeOrientation.DIR_Z) {
				p.set(pnt.x, pnt.y, pnt.z);
			} else if (dir == CubeOrientation.DIR_Y) {
				p.set(pnt.x, pnt.z, pnt.y);
			} else if (dir == CubeOrientation.DIR_X) {
				p.set(pnt.y, pnt.z, pnt.x);
			}
			p.setVisible(true);
			projections.add(p);
		}

		return projections;
	}

	/**
	 * Markers for the current object on a cross-section: implants use distance 15, nerves half the
	 * slice distance. Returns null when neither branch applies, which includes a selected scan
	 * while nerve editing is off.
	 */
	public Vector<PointProjection> getCtrlProjection(Vec3 corner,
			Vec3 unitWidth, int width, double sliceDist) {
		Vector<PointProjection> ctrlProj = null;
		if (m_ImplantEditing && m_CurrentId != -1
				&& !m_CurrentImplant.isSurfaceScan()) { // implant 2D
			ctrlProj = getCtrlProjection(
					m_CurrentImplant.getRotatedCtrlPoints(), corner, unitWidth,
					width, 15);
		} else if (nerveEditing && m_CurrentId != -1) { // nerve 2D
			ctrlProj = getCtrlProjection(m_CurrentNerve.getRotatedCtrlPoints(),
					corner, unitWidth, width, sliceDist / 2.0);
		}
		return ctrlProj;
	}

	/**
	 * Projects control points onto a cross-section line that starts at corner and steps by
	 * unitWidth in the xy plane for width samples. A sample whose offset from the point is
	 * perpendicular to the line fixes the marker column, the point's z as its vertical position
	 * and a signed distance; a later matching sample overrides an earlier one. Example: corner
	 * (0,0), unitWidth (1,0) and point (5,3,z) match at column 5 with distance +3, visible when 3
	 * < sliceDist.
	 */
	public Vector<PointProjection> getCtrlProjection(
			LinkedList<Point3d> ctrlPnts, Vec3 corner, Vec3 unitWidth,
			int width, double sliceDist) {

		Vector<PointProjection> projections = new Vector<PointProjection>();

		Point3d ctrlPnt;
		PointProjection projection;

		Vector2d tanVec = new Vector2d(unitWidth.x, unitWidth.y);
		Vector2d normVec = new Vector2d();

		double distance = 0;

		for (int i = 0; i < ctrlPnts.size(); i++) {
			ctrlPnt = ctrlPnts.get(i);
			projection = new PointProjection(i, 8, PointProjection.CIRCLE, 10);
			double x = ctrlPnt.x;
			double y = ctrlPnt.y;
			double z = ctrlPnt.z;

			boolean found = false;

			Vector2d ctrlVec = new Vector2d(x, y);
			Vector2d pntVec = new Vector2d(corner.x, corner.y);
			normVec.sub(pntVec, ctrlVec);
			if (perpendicular(tanVec, normVec)) {
				found = true;
				projection.set(0.0, z);
				distance = normVec.length();
				projection.setDistance(distance
						* orientationFactor(normVec, tanVec));
			}

			for (int j = 1; j < width; j++) {
				pntVec.add(pntVec, tanVec);
				normVec.sub(pntVec, ctrlVec);
				if (perpendicular(tanVec, normVec)) {
					found = true;
					distance = normVec.length();
					projection.set(j, z);
					projection.setDistance(distance
							* orientationFactor(normVec, tanVec));
				}

			}
			if (found && distance < sliceDist) {
				projection.setVisible(true);
			}

			projections.add(projection);
		}
		return projections;
	}

	/**
	 * Panoramic marker dispatcher for the object in edit mode, implant first; returns null when
	 * neither mode is on.
	 */
	public Vector<PointProjection> getCtrlProjection(
			ArrayList<Vec3[]> splinePnts) {
		Vector<PointProjection> ctrlProj = null;

		if (m_ImplantEditing) {
			ctrlProj = getCtrlProjection(
					m_CurrentImplant.getRotatedCtrlPoints(), splinePnts);
		} else if (nerveEditing) {
			ctrlProj = getCtrlProjection(m_CurrentNerve.getRotatedCtrlPoints(),
					splinePnts);
		}
		return ctrlProj;
	}

	/**
	 * Projects control points onto a panoramic curve made of the first entry of each spline
	 * element. Every curve sample whose offset to the point is perpendicular to the local tangent
	 * is a candidate, and the nearest one fixes the marker column (the sample index), vertical
	 * position z and signed distance. Samples 0 and 1 share the first tangent; later samples use
	 * the segment ending at them. The curve needs at least two samples, and a marker is visible
	 * only when its nearest distance is under 100.
	 */
	public Vector<PointProjection> getCtrlProjection(
			LinkedList<Point3d> ctrlPnts, ArrayList<Vec3[]> splinePnts) {

		Vector<PointProjection> projections = new Vector<PointProjection>();

		Point3d ctrlPnt;
		PointProjection projection;

		Vector2d p1Vec;
		Vector2d p2Vec;
		Vector2d tanVec = new Vector2d();
		Vector2d normVec = new Vector2d();
		Vec3 vec;

		double nearest = 0;

		for (int i = 0; i < ctrlPnts.size(); i++) {
			ctrlPnt = ctrlPnts.get(i);
			projection = new PointProjection(i, 4, PointProjection.CIRCLE, 10);
			double x = ctrlPnt.x;
			double y = ctrlPnt.y;
			double z = ctrlPnt.z;

			boolean found = false;

			Vector2d ctrlVec = new Vector2d(x, y);

			vec = splinePnts.get(0)[0];
			p1Vec = new Vector2d(vec.x, vec.y);
			vec = splinePnts.get(1)[0];
			p2Vec = new Vector2d(vec.x, vec.y);
			tanVec.sub(p2Vec, p1Vec);
			normVec.sub(p1Vec, ctrlVec);
			if (perpendicular(tanVec, normVec)) {
				found = true;
				nearest = normVec.length();
				projection.set(0.0, z);
				projection.setDistance(nearest
						* orientationFactor(normVec, tanVec));
			}
			normVec.sub(p2Vec, ctrlVec);
			if (perpendicular(tanVec, normVec)) {
				if (found) {
					if (nearest > normVec.length()) {
						nearest = normVec.length();
						projection.set(1.0, z);
						projection.setDistance(nearest
								* orientationFactor(normVec, tanVec));
					}
				} else {
					found = true;
					nearest = normVec.length();
					projection.set(1.0, z);
					projection.setDistance(nearest
							* orientationFactor(normVec, tanVec));
				}
			}

			// search the rest
			for (int j = 2; j < splinePnts.size(); j++) {
				p1Vec = p2Vec;
				vec = splinePnts.get(j)[0];
				p2Vec = new Vector2d(vec.x, vec.y);
				tanVec.sub(p2Vec, p1Vec);
				normVec.sub(p2Vec, ctrlVec);
				if (perpendicular(tanVec, normVec)) {
					if (found) {
						if (nearest > normVec.length()) {
							nearest = normVec.length();
							projection.set(j, z);
							projection.setDistance(nearest
									* orientationFactor(normVec, tanVec));
						}
					} else {
						found = true;
						nearest = normVec.length();
						projection.set(j, z);
						projection.setDistance(nearest
								* orientationFactor(normVec, tanVec));
					}
				}
			}
			if (found && nearest < 100) {
				projection.setVisible(true);
			}

			projections.add(projection);
		}
		return projections;
	}

	/**
	 * The dot product is cut to an int and then a short, and zero counts as perpendicular, so a
	 * product strictly between -1 and 1 passes: 0.7 does, 1.2 does not.
	 */
	private boolean perpendicular(Vector2d v1, Vector2d v2) {
		boolean perpend = false;
		if ((short) (int) v1.dot(v2) == 0)
			perpend = true;
		return perpend;
	}

	/**
	 * Sign of the 2D cross product of normal and tangent, telling on which side of the line the
	 * point lies; zero counts as +1.
	 */
	private int orientationFactor(Vector2d normal, Vector2d tangent) {
		double z = (normal.x * tangent.y) - (normal.y * tangent.x);
		if (z >= 0)
			return 1;
		else
			return -1;
	}

	/**
	 * gets a new ID for an object (nerve, implant, ...)
	 * 
	 * @return new ID
	 */
	public int getNewId() {
		// Narrowing System.nanoTime() to int keeps its low 32 bits, so ids can be negative.
		return (int) System.nanoTime();
	}

	/**
	 * Rebuilds all renderer content from the current tables and fires event 16; the tables
	 * themselves are not reloaded.
	 */
	public void regenerate() {

		if (m_CubeRenderer != null) {
			m_CubeRenderer.updateNerves(m_Nerves, m_VoxelCube.getSizeX(),
					m_VoxelCube.getPixelSizeMM());
			m_CubeRenderer.updateImplants(this, m_Implants,
					m_VoxelCube.getSizeZ(), m_VoxelCube.getPixelSizeMM(), false);
			m_CubeRenderer.updateImplants(this, m_STLImplants,
					m_VoxelCube.getSizeZ(), m_VoxelCube.getPixelSizeMM(), true);
		}

		fireModelChangeEvent(16);
	}

	public void addModelChangeListener(ModelChangeListener mcl) {
		eventListeners.add(ModelChangeListener.class, mcl);
	}

	public void removeModelChangeListener(ModelChangeListener mcl) {
		eventListeners.remove(ModelChangeListener.class, mcl);
	}

	/**
	 * EventListenerList keeps class and listener as neighbouring entries, so a listener sits at i
	 * + 1 after its class; the forward scan calls listeners in the order they were added. The
	 * three variants differ only in the event constructor used.
	 */
	protected void fireModelChangeEvent(int type) {
		ModelChangeEvent3D changeEvent = new ModelChangeEvent3D(this, type);
		Object[] listeners = eventListeners.getListenerList();
		for (int i = 0; i < listeners.length; i++) {
			if (listeners[i] == ModelChangeListener.class) {
				((ModelChangeListener) listeners[i + 1])
						.modelChangePerformed(changeEvent);
			}
		}
	}

	protected void fireModelChangeEvent(int type, String moduleKey) {
		ModelChangeEvent3D changeEvent = new ModelChangeEvent3D(this, type,
				moduleKey);
		Object[] listeners = eventListeners.getListenerList();
		for (int i = 0; i < listeners.length; i++) {
			if (listeners[i] == ModelChangeListener.class) {
				((ModelChangeListener) listeners[i + 1])
						.modelChangePerformed(changeEvent);
			}
		}
	}

	protected void fireModelChangeEvent(int type, boolean changeOn) {
		ModelChangeEvent3D changeEvent = new ModelChangeEvent3D(this, type,
				changeOn);
		Object[] listeners = eventListeners.getListenerList();
		for (int i = 0; i < listeners.length; i++) {
			if (listeners[i] == ModelChangeListener.class) {
				((ModelChangeListener) listeners[i + 1])
						.modelChangePerformed(changeEvent);
			}
		}
	}

	private GeneralPath generateSTLPathDummy(double x, double y) {
		GeneralPath gp = new GeneralPath();
		gp.moveTo(x, y);
		gp.lineTo(x + 30.0, y);
		gp.lineTo(x + 30.0, y + 30.0);
		gp.lineTo(x, y + 30.0);
		gp.lineTo(x, y);
		return gp;
	}

	// number of box divisions per axis of the STL bounding range
	final int boxes = 40;

	/**
	 * Cuts the scan's mesh with one slice plane and returns the crossing as a path of line
	 * segments in plane units. When the model has no coordinates yet, it finds the model's shape
	 * in the renderer, flattens its geometry into a triangle list in voxel coordinates and builds
	 * a box index over z and x, all stored on the model for later calls. uc is the plane corner,
	 * uw and uh the in-plane steps, ud the normal. Returns null when the mesh is not indexed and
	 * cannot be found.
	 */
	public GeneralPath generateSTLPath(ImplantModel implant, Vec3 uw, Vec3 uh,
			Vec3 ud, Vec3 uc, int width, int height, int depth) {

		// have we already some boundaries for the implant?
		if (implant.getCoords() == null && m_CubeRenderer != null) {

			double pixelsize = m_VoxelCube.getPixelSizeMM();
			Vector<ControlledShape3D> shapes = m_CubeRenderer
					.getControlledShapes();

			if (shapes != null && shapes.size() > 0) {
				for (ControlledShape3D shape : shapes) {
					if (shape instanceof ControlledImplant3D) {
						ControlledImplant3D ci3d = (ControlledImplant3D) shape;
						// Only a surface-scan shape with the same id is used; if several match,
						// the last one processed overwrites the stored index.
						if (ci3d.getImplantModel().isSurfaceScan()
								&& ci3d.getImplantModel().getId() == implant
										.getId()) {
							Shape3D overlayShape = shape.getShape();

							// fast computation of contained boxes
							Transform3D tf = new Transform3D();

							// The shape's transform is read so the vertices can be placed where
							// the renderer shows the mesh.
							shape.getTransform(tf);
							long start = System.nanoTime();

							GeometryArray g = (GeometryArray) overlayShape
									.getGeometry();
							// i becomes the number of triangle-list vertices to allocate: the
							// vertex count for a plain triangle array, the index count for an
							// indexed one, and three times the index count for indexed strips, an
							// upper bound for the unrolled triangles.
							int i = 0;

							// the geometry may be a triangle array, an indexed
							// geometry array or an indexed strip array
							if (g instanceof TriangleArray) {
								i = g.getVertexCount();
							}

							if (g instanceof IndexedGeometryArray) {
								i = ((IndexedGeometryArray) g).getIndexCount();

								if (g instanceof IndexedGeometryStripArray) {
									i *= 3;
								}

							}
							long allocs = System.nanoTime();

							Point3f coords[] = new Point3f[i];
							for (int j = 0; j < i; j++)
								coords[j] = new Point3f();

							// allocate the box lookup tables
							float zranges[] = new float[boxes + 1];
							// For each of the boxes + 1 z cells, xrangesi holds a low and a high
							// triangle start index per x cell, boxes + 1 pairs in all; the extra
							// cell takes vertices lying exactly on the maximum, whose index comes
							// out as boxes.
							int xrangesi[][] = new int[boxes + 1][];
							float xranges[][] = new float[boxes + 1][];

							for (int j = 0; j < zranges.length; j++) {
								xrangesi[j] = new int[boxes * 2 + 2];
								xranges[j] = new float[boxes + 1];
							}

							System.out
									.println("PlanController:generateSTLPath:alloc time:"
											+ (float) ((System.nanoTime() - allocs) / 1E06));

							if (g instanceof TriangleArray) {
								g.getCoordinates(0, coords);
							}
							if (g instanceof IndexedGeometryArray) {

								// preload coords
								int coordslen = g.getVertexCount();
								// The indexed forms read all vertices once and then copy them out
								// in index order, so a shared vertex is duplicated for each
								// triangle using it.
								Point3f tcoords[] = new Point3f[coordslen];
								for (int j = 0; j < tcoords.length; j++) {
									tcoords[j] = new Point3f();
								}

								g.getCoordinates(0, tcoords);

								if (g instanceof IndexedGeometryStripArray) {
									// unroll the strips into separate triangles

									int indices[] = new int[i / 3];
									((IndexedGeometryArray) g)
											.getCoordinateIndices(0, indices);

									int strips = ((IndexedGeometryStripArray) g)
											.getNumStrips();
									int stripcounts[] = new int[strips];
									((IndexedGeometryStripArray) g)
											.getStripIndexCounts(stripcounts);

									// start with strip 0;
									int indic = 0;
									int curstrip = 0;
									int curstripcount = stripcounts[curstrip];
									curstripcount -= 2; // first two indices start the strip

									// Each index from the third on closes a triangle with the two
									// before it. The count per strip starts at its length minus 2;
									// when it runs out and more strips follow, icc skips two so
									// the next strip's first two indices open it instead of
									// joining the old strip. Strips of 4 and 5 indices give
									// triangles at icc 2, 3, then 6, 7, 8.
									for (int icc = 2; icc < indices.length; icc++) {
										int index = indices[icc];

										coords[indic].x = tcoords[index].x;
										coords[indic].y = tcoords[index].y;
										coords[indic].z = tcoords[index].z;
										indic++;

										index = indices[icc - 1];
										coords[indic].x = tcoords[index].x;
										coords[indic].y = tcoords[index].y;
										coords[indic].z = tcoords[index].z;
										indic++;

										index = indices[icc - 2];
										coords[indic].x = tcoords[index].x;
										coords[indic].y = tcoords[index].y;
										coords[indic].z = tcoords[index].z;
										indic++;

										if (--curstripcount == 0
												&& curstrip < strips - 1) {
											curstrip++;

											curstripcount = stripcounts[curstrip];
											curstripcount -= 2;
											icc += 2;
										}
									}

								} else {
									// Plain indexed triangles are copied one index per vertex.
									int indices[] = new int[i];
									int indic = 0;
									((IndexedGeometryArray) g)
											.getCoordinateIndices(0, indices);
									for (int index : indices) {
										coords[indic].x = tcoords[index].x;
										coords[indic].y = tcoords[index].y;
										coords[indic].z = tcoords[index].z;
										indic++;
									}
								}
							}

							// find min and maxes
							float minz = 9999999f;
							float maxz = -9999999f;
							float miny = 9999999f;
							float maxy = -9999999f;
							float minx = 9999999f;
							float maxx = -9999999f;

							// transform to voxel coordinates
							int zm1 = depth - 1;
							// Each vertex goes through the shape's transform in place, then into
							// voxel units by dividing by the pixel size, and z is flipped so 0
							// becomes depth - 1: with depth 200, 10 mm at 0.5 mm pixels gives z
							// 20, flipped to 179.
							for (int j = 0; j < i; j++) {
								tf.transform(coords[j]);

								coords[j].z = coords[j].z / (float) pixelsize;
								coords[j].y = coords[j].y / (float) pixelsize;
								coords[j].x = coords[j].x / (float) pixelsize;

								coords[j].z = zm1 - coords[j].z;

								if (coords[j].z < minz)
									minz = coords[j].z;
								if (coords[j].z > maxz)
									maxz = coords[j].z;
								if (coords[j].y < miny)
									miny = coords[j].y;
								if (coords[j].y > maxy)
									maxy = coords[j].y;
								if (coords[j].x < minx)
									minx = coords[j].x;
								if (coords[j].x > maxx)
									maxx = coords[j].x;
							}

							// Bounding ranges are stored as min and max of x, then y, then z.
							float boundingRanges[] = { minx, maxx, miny, maxy,
									minz, maxz };

							float zrange = maxz - minz;
							float zstep = zrange / (float) boxes;
							float yrange = maxy - miny;
							float ystep = (yrange / (float) boxes);
							float xrange = maxx - minx;
							float xstep = (xrange / (float) boxes);

							long st1 = System.nanoTime();
							// preload all our values
							float cz = minz;
							// zranges and xranges hold the lower edge of each cell, and the x
							// edges are the same in every z row. Each index pair starts with low
							// above high, so a cell no triangle touches has an empty loop later.
							for (int k = 0; k < zranges.length; k++) {
								zranges[k] = cz;
								cz += zstep;

								float cx = minx;
								for (int l = 0; l < xranges[k].length; l++) {
									xranges[k][l] = cx;
									xrangesi[k][l * 2 + 0] = 999999999;
									xrangesi[k][l * 2 + 1] = -999999999;
									cx += xstep;
								}
							}

							long st2 = System.nanoTime();

							// preallocated arrays to reduce GC pressure
							float zcs[] = new float[3];
							float xcs[] = new float[3];
							// foreach point, get box coords and store min and
							// max triangle index
							for (int j = 0; j < i; j += 3) {
								// Each triangle is registered by its first vertex index j in every
								// cell one of its three vertices falls in, widening that cell's
								// low and high range. The range can include triangles between low
								// and high that never touch the cell; they are still tested during
								// slicing.
								zcs[0] = (coords[j].z - minz);
								zcs[1] = (coords[j + 1].z - minz);
								zcs[2] = (coords[j + 2].z - minz);

								xcs[0] = (coords[j].x - minx);
								xcs[1] = (coords[j + 1].x - minx);
								xcs[2] = (coords[j + 2].x - minx);

								for (int z = 0; z < 3; z++) {
									// Cell indices come from the offset over the step: a vertex
									// 7.5 above minz with zstep 2 lands in z cell 3, and the x
									// index is doubled because each cell holds a low/high pair.
									int zboxi = (int) (zcs[z] / zstep);
									int xboxi1 = ((int) (xcs[z] / xstep)) * 2;

									// update the first and last triangle index
									// stored for the corresponding zbox and
									// xbox
									if (j < xrangesi[zboxi][xboxi1 + 0]) {
										xrangesi[zboxi][xboxi1 + 0] = j;
									}
									if (j > xrangesi[zboxi][xboxi1 + 1]) {
										xrangesi[zboxi][xboxi1 + 1] = j;
									}
								}
							}

							System.out
									.println("PlanController:generateSTLPath:box step 2:"
											+ (float) ((System.nanoTime() - st2) / 1E06));

							System.out
									.println("PlanController:generateSTLPath:bounding boxes created:"
											+ (float) ((System.nanoTime() - start) / 1E06));
							// The flattened triangles, cell edges and index ranges are kept on the
							// model, so later slices skip the build step.
							implant.setCoords(coords);
							implant.setZranges(zranges);
							implant.setXranges(xranges);
							implant.setXrangesi(xrangesi);

							implant.setBoundingRanges(boundingRanges);
						}
					}
				}
			}

		}

		if (implant.getCoords() == null) {
			System.out
					.println("PlanController:generateSTLPath:Implant not found in renderer:"
							+ implant.getId());
			return null;
		}

		Vec3 corner = new Vec3();

		// The normal and in-plane axes are normalized for intersection and projection, while the
		// sampling below steps by the raw uw and uh.
		Vector3f normal = new Vector3f((float) ud.x, (float) ud.y,
				(float) ud.z);
		normal.normalize();

		Vector3f unitw = new Vector3f((float) uw.x, (float) uw.y, (float) uw.z);
		unitw.normalize();
		Vector3f unith = new Vector3f((float) uh.x, (float) uh.y, (float) uh.z);
		unith.normalize();

		corner.x = uc.x;
		corner.y = uc.y;
		corner.z = uc.z;

		Point3f cornerf = new Point3f((float) uc.x, (float) uc.y, (float) uc.z);

		Point3f coords[] = implant.getCoords();
		float[] zranges = implant.getZranges();
		int[][] xrangesi = implant.getXrangesi();
		float[][] xranges = implant.getXranges();
		// Marks triangles already tested; it is shared by all worker threads, so a triangle one
		// thread has marked is skipped by the others.
		boolean coords_checked[] = new boolean[coords.length];
		// default to false
		Arrays.fill(coords_checked, false);

		// step along the slice width
		double dx = uw.x;
		double dy = uw.y;
		double dz = uw.z;

		corner.x = cornerf.x;
		corner.y = cornerf.y;
		corner.z = cornerf.z;

		// line segment of the slice outline
		class point4f {
			public float s1x;
			public float s1y;
			public float s2x;
			public float s2y;

			point4f(float s1x, float s1y, float s2x, float s2y) {
				this.s1x = s1x;
				this.s1y = s1y;
				this.s2x = s2x;
				this.s2y = s2y;
			}
		}

		// One worker per available processor, each owning a band of rows and its own segment list.
		int CPUcount = Runtime.getRuntime().availableProcessors();

		final Thread[] threads = new Thread[CPUcount];
		final GeneralPath[] gps = new GeneralPath[CPUcount];
		final ArrayList<point4f>[] lps = new ArrayList[CPUcount];

		for (int t = 0; t < CPUcount; t++) {
			// divide the slice into horizontal bands, one per thread
			final int ystart = (t == 0) ? 0 : (height / CPUcount) * t;
			// Bands are height / CPUcount rows and the last one runs to height: height 100 on 8
			// processors gives 12-row bands, with the last covering rows 84 to 99.
			final int ystop = (t == CPUcount - 1) ? height
					: (height / CPUcount) * (t + 1);

			final Point3f ccoords[] = coords;
			final boolean fcoords_checked[] = coords_checked;

			gps[t] = new GeneralPath();
			lps[t] = new ArrayList<point4f>(1000);
			final ArrayList<point4f> lp = lps[t];
			// Per-thread record of visited cells, so within a band each cell's triangles are
			// tested at most once however many samples fall in it.
			final boolean fboxes_checked[] = new boolean[boxes * boxes];

			// Each runnable owns its scratch points and vectors, so intersection outputs are not
			// shared between threads.
			threads[t] = new Thread(new Runnable() {
				Point3f u1 = new Point3f();
				Point3f u2 = new Point3f();
				Vector3f v1 = new Vector3f();
				Vector3f v2 = new Vector3f();

				public void run() {

					int prex1 = -1;
					int prey1 = -1;
					int prex2 = -1;
					int prey2 = -1;

					// Cell size is recovered from the stored edges: the first and last z edge give
					// the z range, the first and last edge of row 0 the x range.
					float minz = zranges[0];
					float maxz = zranges[zranges.length - 1];
					float zrange = maxz - minz;
					float zstep = zrange / (float) boxes;
					float minx = xranges[0][0];
					float maxx = xranges[0][xranges[0].length - 1];
					float xrange = maxx - minx;
					float xstep = xrange / (float) boxes;

					// The band's first row starts 2 * ystart height steps from the corner,
					// matching the two-step advance at the end of each row.
					double rowx = corner.x + uh.x * 2 * ystart;
					double rowy = corner.y + uh.y * 2 * ystart;
					double rowz = corner.z + uh.z * 2 * ystart;

					for (int y = ystart; y < ystop; y++) {

						double rx = rowx;
						double ry = rowy;
						double rz = rowz;

						// Samples advance by two width steps, so 100 samples cover positions 0 to
						// 198 along uw.
						for (int x = 0; x < width; x++, rx += 2 * dx, ry += 2
								* dy, rz += 2 * dz) {

							// find the box of the current sample
							int j = (int) ((rz - minz) / zstep);
							// Only the sample's z and x pick its cell; y is not indexed, so one
							// cell holds triangles at any y.
							int k = (int) ((rx - minx) / xstep);

							// skip samples outside the boxes
							if (j >= 0 && k >= 0 && j < boxes && k < boxes) {
								int boxno = j * boxes + k;

								// each box is checked only once
								if (!fboxes_checked[boxno]) {

									fboxes_checked[boxno] = true;

									int lowi = xrangesi[j][k * 2 + 0];
									int highi = xrangesi[j][k * 2 + 1];

									// Triangle start indices from the cell's low to high range,
									// three vertices at a time; an untouched cell has low above
									// high and skips the loop.
									for (int l = lowi; l <= highi; l += 3) {
										if (!fcoords_checked[l]) {
											fcoords_checked[l] = true;

											// Intersection gets the plane point and normal and the
											// triangle's three vertices; on a nonzero result the
											// code reads u1 and u2 as the ends of the crossing
											// segment.
											int inter = AbstractSlicePanel
													.Intersection(cornerf, normal,
															ccoords[l + 0],
															ccoords[l + 1],
															ccoords[l + 2], u1,
															u2);

											if (inter != 0) {

												// project the intersection
												// segment onto the slice plane
												v1.x = u1.x;
												v1.y = u1.y;
												v1.z = u1.z;

												v1.sub(cornerf);

												// Each end is taken relative to the corner and
												// expressed by its dot products with the unit width
												// and height axes, giving path coordinates in the
												// plane.
												float s1x = unitw.dot(v1);
												float s1y = unith.dot(v1);

												v2.x = u2.x;
												v2.y = u2.y;
												v2.z = u2.z;

												v2.sub(cornerf);

												float s2x = unitw.dot(v2);
												float s2y = unith.dot(v2);

												// Squared length must exceed 0.01, so segments of
												// length 0.1 or less are dropped.
												float le = (s1x - s2x)
														* (s1x - s2x)
														+ (s1y - s2y)
														* (s1y - s2y);

												// skip degenerate segments
												if (le > 0.01) {
													lp.add(new point4f(s1x, s1y,
															s2x, s2y));
												}
											}

										}
									}

								}
							}
						}

						// Moves the thread's row origin down by twice the height unit vector.
						rowx += uh.x * 2;
						rowy += uh.y * 2;
						rowz += uh.z * 2;
					}

				}
			}, "STL Path Generator:" + t);
			threads[t].start();
		}

		// Segments from all bands are merged into one path after each thread is joined, each added
		// as its own moveTo and lineTo pair; an interrupted join is ignored and that thread's list
		// is read anyway.
		GeneralPath gp = new GeneralPath();

		// wait for threads to complete
		for (int t = 0; t < CPUcount; t++) {
			try {
				threads[t].join();
			} catch (InterruptedException ignore) {
			}
			for (point4f p : lps[t]) {
				gp.moveTo(p.s1x, p.s1y);
				gp.lineTo(p.s2x, p.s2y);
			}
		}

		return gp;
	}

}
