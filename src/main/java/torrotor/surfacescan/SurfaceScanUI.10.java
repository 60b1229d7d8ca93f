package torrotor.surfacescan;

import com.planmeca.jicp.IFittingReporter;
import com.planmeca.jicp.JICP;
import java.awt.Component;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedList;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.module.ImageController;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.ExportSTLDlg;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Overlay;

public class SurfaceScanUI extends AbstractUI implements ActionModeChangeListener,   ModuleChangeListener, IFittingReporter {

	protected FittingSettingsDlg m_FittingSettingsDlg;
	protected JToggleButton m_MoveButton; 
	protected JToggleButton m_WireframeButton;
	protected JToggleButton m_SurfaceButton;
	protected JToggleButton m_DeviationButton;
	
	
	private PMCanvas3D m_Canvas;
	private BranchGroup m_Scene;
	JICP m_JICP = null;
	Component m_OldGlassPane = null;
	
	ProgressMonitor m_ProgressMonitor = null;
	int m_Progress = 0;
	
	public enum FITGroup {
		NONE, A, B
	}
	
	private ControllableShape3D m_CALIB_ProFaceCS = null;
	private ControllableShape3D m_CALIB_STLProFaceCS =null;
	private ControllableShape3D m_CALIB_CBVTCS =null;
	private ControllableShape3D m_CALIB_STLCBVTCS =null;
	
	private boolean m_SaveOverlayOffset = false;
	private boolean m_ShowDeviationMap = false;
	
	public double onFitAfterToBefore(boolean separateThread) {
		// Returns -1 when there is nothing to fit, when a set is empty, or when the fit runs
		// asynchronously.
		double mse = -1;
		
		if (getM_GroupA() != null && getM_GroupB() !=null )
		{
			SurfaceModel smA = (SurfaceModel)getM_GroupA().getUserData();
			SurfaceModel smB = (SurfaceModel)getM_GroupB().getUserData();
			if (smB == null ||smA == null){
				return mse;
			}
		
			checkForCalibrationObjects(getM_GroupB(), getM_GroupA());
			
			Point3d[] after = smA.getPointsInSelection();
			Point3d[] before = smB.getPointsInSelection();
			
			if ( after.length == 0 || before.length ==0 ){
				JOptionPane.showMessageDialog(m_DialogOwner, "Both point sets must contain points", ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
				return mse;
			}
			
			Matrix4d initTfx = getM_GroupA().getMatrix();
			Matrix4d xTfx = getM_GroupB().getMatrix();
			

			// Decimation when "after" has more points: keeps every delta1-th point and produces
			// before.length-1 points, so "after" ends up one shorter than "before". Example: 1000
			// after, 300 before gives delta1 = 3, keeping indices 0,3,...,897 (299 points). The
			// largest index read is (before.length-2)*delta1, which stays below after.length
			// because delta1 is the floor of the ratio.
			if (after.length > before.length){
				System.out.println("*********** Remove points from after group  **********");
				int delta1 = after.length/before.length;
				// If before.length is 1 this array has length 0, yet the do-while still writes
				// index 0 once before testing its condition.
				Point3d[] afterDecreased = new Point3d[before.length-1];
				int i=0, j=0;
				do{
					afterDecreased[i++] = after[j];
					j+=delta1;
				} while(i < afterDecreased.length);
				after = afterDecreased;
			}
			
	
			if(m_FittingSettingsDlg.getUseEverySecondPnt()) {
				// A single point is left as is, so neither set becomes empty here.
				if ( after.length > 1) {
					// Keeps indices 0,2,4,...; the ceiling keeps the last point for odd lengths,
					// e.g. 7 points give 4 (indices 0,2,4,6).
					Point3d[] pHalf = new Point3d[(int) Math.ceil(after.length/2.0)];
					for (int i=0; i<after.length; i+=2) {
						pHalf[i/2] = after[i];
					}
					after = pHalf;
				}
				if ( before.length > 1) {
					Point3d[] mHalf = new Point3d[(int) Math.ceil(before.length/2.0)];
					for (int i=0; i<before.length; i+=2) {
						mHalf[i/2] = before[i];
					}
					before = mHalf;
				}
			}
			
			m_Progress = 0;
			// wait for a previous fitting to finish
			while (m_ProgressMonitor != null) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}; 
			}
			m_ProgressMonitor = new ProgressMonitor(m_MoveButton, "Fitting data sets","", 0, m_FittingSettingsDlg.getMaxIterations());
			m_ProgressMonitor.setNote("Please wait..");
			m_ProgressMonitor.setMillisToDecideToPopup(0);
			m_ProgressMonitor.setProgress(0);
			
			// The progress monitor's maximum and the JICP iteration limit both come from
			// getMaxIterations, so progress reports line up with the monitor's range.
			m_JICP = new JICP(m_FittingSettingsDlg.getMaxIterations(), 0.005, 1e-14, this);
			Matrix4d resultMatrix = new Matrix4d();
			
			// Final copies are needed because the anonymous thread below captures them; "after"
			// and "before" are reassigned earlier in this method.
			final Point3d After[] = after;
			final Point3d Before[] = before;
			
			//initial transformation for PC-B before fitting
			for(int i = 0; i < before.length; i++) {
				xTfx.transform(before[i]);
			}
			
			System.out.println("after size = "+String.valueOf(after.length));
			System.out.println("before size = "+ String.valueOf(before.length));
			
			// m_OldGlassPane is dereferenced without a null check, so it must have been set before
			// a fit is started.
			m_OldGlassPane.setVisible(true);
			

			//reset annotations of type 19 on the current surface scan before fitting
			ControllableShape3D cs = m_Canvas.getCurrentCS();
			if (cs!=null && cs.getUserData() != null && (cs.getUserData() instanceof SurfaceModel) ) {
				SurfaceModel sm = (SurfaceModel)cs.getUserData();
				LinkedList<CAnnotation>	annotations = sm.getMeasurements();
						
				if (annotations != null) {
					// Locked on the list itself so that changing statuses does not race with other
					// code iterating the measurements.
					synchronized (annotations) {
						for (CAnnotation anno: annotations) {
							if (anno.getType() == 19) {
								anno.getAnnotation().setStatus(3);
							}
						}
					}
				}
			}
			
			Thread fittingThread = new Thread ("CBVT Fitting Thread") {
				public void run() {
				try {
							
					m_JICP.doICP(After, Before, initTfx, resultMatrix, m_FittingSettingsDlg.getOverlap());
							
					System.out.println("Result matrix: " + resultMatrix);
								
					System.out.println("JICP end reason: " + m_JICP.getEndReason());
							
					// The flags are consumed once: they are cleared after a successful fit. If
					// doICP throws, they keep their values for the next fit.
					if (m_SaveOverlayOffset) {
						saveOverlayOffset();
					}
					if (m_ShowDeviationMap){
						m_DeviationButton.setSelected(true);
						showDeviationMap();
					}
					m_SaveOverlayOffset = false;
					m_ShowDeviationMap = false;
						
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_COULD_NOT_FIT_CHOSEN_OBJECTS, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
					RxLogWriter.writeLogMsg("SurfaceScanUI:createFittingControlsPanel() - Failed to fit chosen objects  - " + ex.getMessage(), true);
				}
					
			}};
			// With separateThread false, run() executes the fit on the calling thread. The loop
			// below then waits until the monitor is released before reading the MSE. Only this
			// path returns a value other than -1.
			if (separateThread)
				fittingThread.start();
			else {
				fittingThread.run();
				while (m_ProgressMonitor != null) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					};
				}
				mse = m_JICP.getMSEError();
			}
					after = null;
					before = null;
		}
		
		return mse;
	}
	
	//identifies whether required CAD calibration models are available
	private void checkForCalibrationObjects(ControllableShape3D csB, ControllableShape3D csA) {	
		SurfaceModel smB = (SurfaceModel)csB.getUserData();
		SurfaceModel smA = (SurfaceModel)csA.getUserData();
	
		if ( smB.getCalibrationModelType() == SurfaceModel.CalibrationModelType.CBVT) {
			m_CALIB_STLCBVTCS = csB;
			m_CALIB_CBVTCS = csA;
		}
		else if ( smA.getCalibrationModelType() == SurfaceModel.CalibrationModelType.CBVT) {
			m_CALIB_STLCBVTCS = csA;
			m_CALIB_CBVTCS = csB;
		}
		else if ( smB.getCalibrationModelType() == SurfaceModel.CalibrationModelType.PROFACE) {
			m_CALIB_STLProFaceCS = csB;
			m_CALIB_ProFaceCS = csA;
		}
		else if ( smA.getCalibrationModelType() == SurfaceModel.CalibrationModelType.PROFACE){
			m_CALIB_STLProFaceCS = csA;
			m_CALIB_ProFaceCS = csB;
		}
	}
	
	/**
	 * Each argument maps model space to world space. The result expresses the ProFace model in
	 * CBVT model space, going through the STL reference frames: inv(inv(STLcbvt)*CBVT) *
	 * inv(STLpro)*ProFace. Each input matrix must be invertible.
	 */
	public Matrix4d getProFaceInCBVTTransform(Matrix4d ProFaceInWorld, Matrix4d STLproInWorld, Matrix4d CBVTInWorld, Matrix4d STLcbvtInWorld) {
		
		Matrix4d WorldInSTLcbvt =  new Matrix4d(STLcbvtInWorld);
		WorldInSTLcbvt.invert();

		//CBVT model in STL CBVT model space
		Matrix4d CBVTInSTL = new Matrix4d();
		CBVTInSTL.mul(WorldInSTLcbvt, CBVTInWorld);
		
		//ProFace model in STL ProFace model space
		Matrix4d WorldInSTLpro =  new Matrix4d(STLproInWorld);
		WorldInSTLpro.invert();
		
		Matrix4d ProFaceInSTL = new Matrix4d();
		ProFaceInSTL.mul(WorldInSTLpro, ProFaceInWorld);
		
		// ProFace model in STL CBVT model space!
		Matrix4d STLinCBVT = new Matrix4d(CBVTInSTL);
		STLinCBVT.invert();
		
		Matrix4d ProFaceInCBVT = new Matrix4d();
		ProFaceInCBVT.mul(STLinCBVT, ProFaceInSTL);
		
		return ProFaceInCBVT;
	}
	
	public void removeGrouping(FITGroup group, ControllableShape3D exceptionCS) {
		
		LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
		ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);
		
		for (ControllableShape3D cs : controlledShapes) {
			// exceptionCS is excluded so that the caller's shape keeps its group and selection.
			if (cs != null && cs != exceptionCS && cs.getUserData() != null && (cs.getUserData() instanceof SurfaceModel) ) {
					SurfaceModel sm = (SurfaceModel)cs.getUserData();
				if ( sm.getGroup() == group.ordinal()) {
					sm.setShowTexture(!m_SurfaceButton.isSelected()); //show surface according to Setting
					sm.setFill(! m_WireframeButton.isSelected()); //Show Wireframe
					
					sm.setToGroup(FITGroup.NONE.ordinal());
					sm.setIsSelectionActive(false);
					if (sm.getShowSelectionAsAppearance()) {
						Shape3D shape = cs.getShape();
						shape.setAppearance( sm.getAppearance() );
						sm.clearPointSelection();
					}
					else {
						sm.clearPointSelection();
						if (sm instanceof ImportModel)
							((ImportModel) sm).resetColors();
						cs.setSelectionShape(new Shape3D());
						cs.showSelection(false);
					}
					continue;
				}
			}
		}
		
	}

	public int getCImageIDForSelected() {
		ControllableShape3D selectedCS = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
		return getCImageIDForControllableShape(selectedCS);
	}
	/**
	 * Returns 0 for no shape, for a non-SurfaceModel shape, or when there are no surface
	 * parameters. Callers treat 0 as "no image".
	 */
	private int getCImageIDForControllableShape(ControllableShape3D selectedCS) {
		if (selectedCS == null)
			return 0;

		SurfaceModel sm = null;
		if (selectedCS.getUserData() != null && (selectedCS.getUserData() instanceof SurfaceModel) ) {
				sm = (SurfaceModel)selectedCS.getUserData();
				if (sm.getSurfaceParams() != null) {
					return sm.getSurfaceParams().getImageID();
				}
		}
		return 0;
	}

	public ArrayList<Integer> getSurfaceScansImageIDs(boolean onlyVisibleOnes) {
		ArrayList<Integer> idArray = new ArrayList<Integer>();
		
		LinkedList<ControllableShape3D> csList = new LinkedList<ControllableShape3D>();
		ControllableShape3D.recurseAllControlledShapes(m_Scene, csList);
		
		for (ControllableShape3D shape : csList) {
			if (!onlyVisibleOnes || shape.isVisible()) {
				int id;
				// Only ids greater than 0 are collected, so shapes without an image are skipped.
				if ((id = getCImageIDForControllableShape(shape)) > 0)
					idArray.add(id);
			}
		}
		return idArray;
	}

	public ControllableShape3D getControllableShapeWithImageId(int imageId) {
		return ControllableShape3D.getControllableShapeWithImageId(m_Scene, imageId);
	}
	
	/**
	* Returns true if a single shape is selected or if there is a single
	* shape in the scene.
	*
	* @return true if a single shape is selected
	*/
	public boolean isShapeSelected() {
		ControllableShape3D selectedCS = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
		return (selectedCS != null);
	}

	/**
	* Returns true if a single shape is suitable. Eg. only ProFace image models 
	* and STL images are suitable for export.
	*
	* @return true if a suitable shape is selected.
	*/	
	public boolean isShapeExportable() {
		ControllableShape3D selectedCS = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
		if (selectedCS != null && selectedCS.getUserData() != null && 
				( (selectedCS.getUserData() instanceof ProFaceImage) || (selectedCS.getUserData() instanceof ImportModel) )) {
				
			return true;
		}
		return false;
	}

	/**
	* Returns true if ImportModel image is selected.
	*
	* @return true if ImportModel image is selected
	*/	
	public boolean isShapeImportModel() {
		ControllableShape3D selectedCS = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
		if (selectedCS != null && selectedCS.getUserData() != null && (
				(selectedCS.getUserData() instanceof ImportModel) )) {
				
			return true;
		}
		return false;
	}

	/**
	* Exports selected image to path with supplied base name. The type number
	* tells which formats the shape is to be exported.
	* <ul>
	* <li>0=Romexis Proface pro format
	* <li>1=Wavefront OBJ file format
	* <li>2=Standard Triangulation Language=stl
	* 
	* </ul>
	* 
	* @param path The path where the surface image will be written eg. D:\images
	* @param filenameWithoutExt The name of the shape that will be saved eg. 'bone'
	* @param type The type the shape will have
	* @return the exported file name, or an empty string if nothing was exported
	*/
	public String exportSurfaceScan(String path, String filenameWithoutExt, int type, boolean useActiveOverlayOffset, boolean useCloudExport) {

		ControllableShape3D selectedCS = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
		return exportSurfaceScan(path, filenameWithoutExt, type, useActiveOverlayOffset, useCloudExport, selectedCS);
	}
	
	public LinkedList<String> exportAllVisibleSurfaceScans(String path, String filenameWithoutExt, int type, boolean useActiveOverlayOffset, boolean useCloudExport) {

		LinkedList<ControllableShape3D> csList = new LinkedList<ControllableShape3D>();
		// The extra false argument changes how shapes are collected, unlike the two-argument form
		// used elsewhere.
		ControllableShape3D.recurseAllControlledShapes(m_Scene, csList, false);
		
		String ret;
		// The suffix increases for every shape, including ones that fail to export, so the
		// numbering of files can have gaps.
		int i = 1; //all the names are appended with "_1", "_2","_3","_4" and so on.
		
		LinkedList<String> exported_files = new LinkedList<>();
		for (ControllableShape3D cs : csList) {
			String fn = filenameWithoutExt + "_" + i;
			ret = exportSurfaceScan(path, fn, type,
					useActiveOverlayOffset, useCloudExport, cs);
			
			System.out.println("SurfaceScanUI:exportAllVisibleSurfaceScans:exported:" + ret);
			if (ret.length() > 0)
				exported_files.add(ret);
			i++;
		}
		return exported_files;
	}
	
	public String exportSurfaceScan(String path, String filenameWithoutExt, int type, boolean useActiveOverlayOffset, boolean useCloudExport, ControllableShape3D selectedCS) {

		if (selectedCS == null)
			return "";
		
		boolean isPlanCADfile = isCadCamSTL(selectedCS);
		
		// Licensed feature 51 together with a PlanCAD file blocks the export and shows a warning.
		if (m_Img3DModule.m_App.isModuleOrFeatureLicensed(51) && isPlanCADfile) {
			JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_NO_PLANCAD_STL_EXPORT
					, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
			return "";
		}
		
		SurfaceModel sm = null;
		
		// Cloud exports skip the model type check.
		if ((selectedCS.getUserData() != null && 
				( (selectedCS.getUserData() instanceof ProFaceImage) || (selectedCS.getUserData() instanceof ImportModel) ) ) || useCloudExport) {
				sm = (SurfaceModel)selectedCS.getUserData();
		
				boolean success = false;
				boolean isImportModel = false;
				String exportFileName = "";
				
				if (selectedCS.getUserData() instanceof ImportModel)
					isImportModel = true;
				
				ProFaceImage pfi = null;
				// Type 0 exports an ImportModel through its embedded ProFaceImage. With an active
				// overlay offset, overlay 1's translation and rotation are written; a missing
				// overlay falls back to a default Overlay.
				if (type == 0) { // pro format
					if (isImportModel) {
						ImportModel importModel = ((ImportModel)sm);
						pfi = importModel.getProFaceImage();
					}
					else {
						pfi = (ProFaceImage)sm;
					}
					
					ProFaceImageWriter pfiw = new ProFaceImageWriter();
					if (path.endsWith(FileTools.getFileSeparator())) {
						exportFileName = path + filenameWithoutExt + "." + "pro";
					}
					else {
						exportFileName = path + FileTools.getFileSeparator() + filenameWithoutExt + "." + "pro";
					}
					if ( useActiveOverlayOffset && m_ImageController != null ) {
						Overlay overlay = m_ImageController.getOverlay(1);
						if (overlay == null) {
							overlay = new Overlay();
						}
						success = pfiw.writeFile(exportFileName, pfi, 
						overlay.getX(), overlay.getY(), overlay.getZ(),
						overlay.getRotX(), overlay.getRotY(), overlay.getRotZ() );
					}
					else {
						success = pfiw.writeFile(exportFileName, pfi, isImportModel);
					}
				}
				else if (type == 1) { // OBJ format
					pfi = (ProFaceImage)sm;

					pfi.getIndices();
					ProFaceToOBJConverter objConverter = new ProFaceToOBJConverter();
					objConverter.convert(pfi, path, filenameWithoutExt);
				}
				else if (type == 2) { // STL format
					try {
						Point3f[] meshF = null;
						Point3d[] mesh = null;
						int[] indices = null;
						
						if (isImportModel) {
							ImportModel importModel = ((ImportModel)sm);
							
							meshF = importModel.getNodes();
							indices = importModel.getRefIndices();
							Transform3D tfx = new Transform3D();
							selectedCS.getTransform(tfx);
							
							/* Transform the points to be in same coordinates as in 3D world */
							Transform3D tfxGeometryOffset = new Transform3D(selectedCS.getGeometryOffsetTfx());
							// Transforms are composed as shape transform followed by geometry
							// offset, so that exported nodes match what the 3D view shows. The
							// nodes are replaced in the array returned by getNodes.
							tfx.mul(tfx, tfxGeometryOffset);
							for (int i=0; i<meshF.length; i++) {
							    if (meshF[i] != null) {
								Point3f fTemp = new Point3f(meshF[i]);
								tfx.transform(fTemp);
								meshF[i] = fTemp;
							    }
							}
							
						}
						else {
							pfi = (ProFaceImage)sm;
							mesh = pfi.getMesh();
							indices = pfi.getIndices();
						}

						if (path.endsWith(FileTools.getFileSeparator())) {
							exportFileName = path + filenameWithoutExt + ".stl";
						}
						else {
							exportFileName = path + FileTools.getFileSeparator() + filenameWithoutExt + ".stl";
						}
						// create the parent directory before writing
						File output = new File(exportFileName);
						File f = (new File(exportFileName)).getParentFile();
						if ( f != null) f.mkdirs();
	
						ExportSTLDlg.writeSTL(this, meshF, mesh, indices, output);
						success = true;
					}
					catch (Exception ex) {
						Point3f[] meshF = null;
						Point3d[] mesh = null;
						int[] indices = null;
						if ( isImportModel ) {
							ImportModel importModel = ((ImportModel)sm);
							meshF = importModel.getNodes();
							indices = importModel.getIndices();
							Transform3D tfx = new Transform3D();
							selectedCS.getTransform(tfx);
							for (int i=0; i<meshF.length; i++) {
							    if ( meshF[i] != null ) {
								Point3f fTemp = new Point3f(meshF[i]);
								tfx.transform(fTemp);
								meshF[i] = fTemp;
							    }
							}
							
						}
						else {
							pfi = (ProFaceImage)sm;
							mesh = pfi.getMesh();
							indices = pfi.getIndices();
						}		
						exportFileName = path + FileTools.getFileSeparator() + filenameWithoutExt + ".stl";
						File output = new File(exportFileName);
						ExportSTLDlg.writeSTL(this, meshF, mesh, indices, output);
						success = true;
					}
				}
				if (true == success) {
					return exportFileName;
				}
		}
		return "";
	}
	
	/**
	 * A failed lookup is only printed, and the file is then treated as not PlanCAD.
	 */
	private boolean isCadCamSTL(ControllableShape3D selectedCS) {
		
		int imageId = getCImageIDForControllableShape(selectedCS);
		ImageInfo imInfo = new ImageInfo();
		imInfo.setImageID(imageId);
		CImage cimage = null;
		try {
			cimage = m_Img3DModule.m_App.getImagingProxy().getCImage(imInfo,false, false);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		ImageAttrib imAttrib = cimage!=null? cimage.getAttrib(1100): null;
		
		boolean isPlanCADfile = (imAttrib != null); //attribute 1100 present marks a PlanCAD file
		return isPlanCADfile;
	}
	
	public static boolean exportProFace(String filePath, ImageController imgCtrl, Overlay overlay) {
		boolean successed = false;
		CImage cimage;
		
		try {
			cimage = imgCtrl.getProFaceCImage(overlay);
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("SurfaceScanUI.exportProFace: Error fetching active overlay, " + e.getMessage());
			return false;
		}
		// cimage is dereferenced without a null check, so getProFaceCImage must either return an
		// image or throw.
		ProFaceImageReader pfir = new ProFaceImageReader(cimage.getSurfaceScanImage());
		ProFaceImage pfi = pfir.getProFaceImage();
		
		ProFaceImageWriter pfiw = new ProFaceImageWriter();
		
		try {
			pfiw.writeFile(filePath, pfi, overlay.getX(), overlay.getY(), overlay.getZ(), overlay.getRotX(), overlay.getRotY(), overlay.getRotZ());
			
			successed = true;
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("SurfaceScanUI.exportProFace: Error writing overlay: " + e.getMessage());
		}
		return successed;
	}
}
