package torrotor.surfacescan;

import com.planmeca.jicp.IFittingReporter;
import java.awt.Color;
import java.util.LinkedList;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import norrevia.NorreVia;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.renderer.MatrixOp;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractRenderingPanel;
import torrotor.ui.AbstractUI;
import ralradex.tools.RxLogWriter;
import sellemex.types.CImage;
import sellemex.typesg.SurfaceParams;

public class SurfaceScanUI extends AbstractUI  implements ActionModeChangeListener,ModuleChangeListener, IFittingReporter {
	protected AbstractRenderingPanel m_RendererPanel;
	protected FittingSettingsDlg m_FittingSettingsDlg;
	private PMCanvas3D m_Canvas;
	private TransformGroup m_RootTG;
	private BranchGroup m_Scene;
	private boolean m_calibrating = false;
	private JTree m_OBTree;
	private Runnable m_OBTreeUpdater;
	CImage m_CurrentScan;

	private ControllableShape3D m_CALIB_ProFaceCS = null;
	private ControllableShape3D m_CALIB_STLProFaceCS = null;
	private ControllableShape3D m_CALIB_CBVTCS = null;
	private ControllableShape3D m_CALIB_STLCBVTCS = null;
	private ProFaceOverlayCalibrator pfOLCalibrator = new ProFaceOverlayCalibrator(this);
	
	/**
	 * Loads ProFace calibration models from ProFace image and fits them to XRay volume. Calibrates CBVT/ProFace overlay.
	 */
	public boolean loadProFaceCalibrationModelsAndAutocalibrate() {
		
		try {
			m_RendererPanel.panTiltZoom(Math.PI / 2, 0, 1); 
			m_RendererPanel.setThreshold(200, false);
			m_FittingSettingsDlg.setOverlap(100);
			m_FittingSettingsDlg.setMaxIterations(500);
			
			//Force a rendering pass
			 RendererPanelRT rpp=(RendererPanelRT)m_RendererPanel;
			 // Painting with a null Graphics forces the ray tracer to render once with the new
			 // view and threshold before the models are loaded.
			 rpp.m_RayTracingPanel.paint(null);
			
			 //Clear control shapes
			 LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
				controlledShapes.clear();
				ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);	
			 for(ControllableShape3D cs : controlledShapes) {
					// The shape the canvas is currently controlling is kept. Every other
					// controlled shape is detached, so only the current scan remains alongside the
					// phantoms added later.
					if((m_Canvas!=null) && (m_Canvas.getCurrentCS()!=null))
						if(m_Canvas.getCurrentCS().equals(cs)) continue;

					SurfaceModel sm = (SurfaceModel)cs.getUserData();
					if(sm!=null) {
						SurfaceParams sp = sm.getSurfaceParams();
						// The model is marked with status 3 before it is detached from its shape.
						if(sp!=null) sp.setStatus(3);
					}
					// This check comes after cs has already been dereferenced, so it never skips
					// anything.
					if(cs==null) continue;
					cs.setUserData(null);
					BranchGroup bg = null;
					Group bgParent = null;
					try {
						// A shape whose parent is not a detachable BranchGroup throws here. That
						// failure is swallowed and the shape stays in the scene.
						bg = (BranchGroup) cs.getParent();
						bgParent = (Group)bg.getParent();
						bgParent.removeChild(bg);	
					} catch(Exception ex){
						//Does not (seem to) matter
					}
					cs = null;
				}

			
			//Load calibration models
			SurfaceModel calObjProFace = null;
			SurfaceModel calObjCBVT = null;
			boolean useCADModels = false;
			// This is always false, so the .pro phantom files are the path that actually runs. The
			// CAD branch needs all four STL/XYZ files.
			if(useCADModels) {
				byte[] stlFileProFace = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/","phantom_proface.stl");
				byte[] stlFileCBVT = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/","phantom_cbvt.stl");

				byte[] xyzFileProFace = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/","phantom_proface.xyz");
				byte[] xyzFileCBVT = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/","phantom_cbvt.xyz");
				
				if(stlFileProFace==null || stlFileCBVT==null || xyzFileProFace==null || xyzFileCBVT==null) {
					JOptionPane.showMessageDialog(m_DialogOwner,"Could not load calibration models (CAD)",ResImg3D.MSG_ERROR,JOptionPane.ERROR_MESSAGE);
					return false;
				}
					
				calObjProFace = new ProFaceSurfaceCalObject(stlFileProFace,xyzFileProFace,new Color(0.2f,0.2f,0.2f));
				calObjCBVT = new ProFaceXRayCalObject(stlFileCBVT,xyzFileCBVT,new Color(0.2f,0.2f,0.2f));
			} else {
				byte[] fileProFace = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/","phantom_proface.pro");
				byte[] fileCBVT = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/","phantom_cbvt.pro");
				if(fileProFace==null || fileCBVT==null) {
					JOptionPane.showMessageDialog(m_DialogOwner,"Could not load calibration models (ProFace)",ResImg3D.MSG_ERROR,JOptionPane.ERROR_MESSAGE);
					return false;
				}
				ProFaceImageReader pfirProFace = new ProFaceImageReader(fileProFace);
				calObjProFace = pfirProFace.getProFaceImage();
				ProFaceImageReader pfirCBVT = new ProFaceImageReader(fileCBVT);
				calObjCBVT = pfirCBVT.getProFaceImage();
			}
				
			// The type tags let later code tell the ProFace phantom apart from the CBVT phantom.
			calObjProFace.setCalibrationModelType(SurfaceModel.CalibrationModelType.PROFACE);
			calObjProFace.setSurfaceParams(new SurfaceParams());
			calObjCBVT.setCalibrationModelType(SurfaceModel.CalibrationModelType.CBVT); 
			calObjCBVT.setSurfaceParams(new SurfaceParams());
			
			
			Transform3D tfxProFace = new Transform3D();
			Transform3D tfxCBVT = new Transform3D();
			
			BranchGroup bg1 = addObjectToView("Phantom (ProFace)",calObjProFace,tfxProFace);
			BranchGroup bg2 = addObjectToView("Phantom (CBVT)",calObjCBVT,tfxCBVT);
			m_RootTG.addChild(bg1);
			m_RootTG.addChild(bg2);
			
			// The calibration thread is only started after both phantoms have been attached to
			// m_RootTG, so its scene search can find them.
			Thread calibrationThread = new Thread("CalibrationThread") {
				ControllableShape3D csPFScan = null;
				ControllableShape3D csPFPhantom = null;
				ControllableShape3D csCTScan = null;
				ControllableShape3D csCTPhantom = null;
		    	public void run()  {
		    		//Save rendering snapshot on the event thread
		    		try {
		    			// invokeAndWait blocks this worker until the snapshot has been taken on
		    			// the event thread, so the shape search below sees the scene as it is
		    			// after the snapshot.
		    			SwingUtilities.invokeAndWait( new Runnable()
		    			{
		    				public void run()  {
		    					onSaveRenderingSnapshot();
		    					if(m_OBTree!=null && m_OBTree.isVisible()) {
		    						SwingUtilities.invokeLater(m_OBTreeUpdater);
		    					}
		    				}
		    			});
		    		} catch(Exception e) {
		    			e.printStackTrace();
		    		}

		    		//Find 4 objects
					int count=0; 
					LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
					controlledShapes.clear();
					ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);
					for(ControllableShape3D cs : controlledShapes) {
						// Shapes are taken in scene-graph traversal order: the first is the
						// ProFace scan, the second the ProFace phantom, the third the CBVT phantom
						// and the fourth the CT scan. This depends on the scene holding exactly
						// the scan shapes plus the two phantoms added above, in that order.
						if(++count==1) csPFScan = cs;
						if(count==2) csPFPhantom = cs;
						if(count==3) csCTPhantom = cs;
						if(count==4) csCTScan = cs;
					}
					
					// Fewer or more than four controlled shapes means the roles assigned above
					// cannot be trusted, so calibration stops here. This message is shown from the
					// calibration thread, not the event thread.
					if(count!=4) {
						JOptionPane.showMessageDialog(m_DialogOwner,"ProFace scan image is missing!",ResImg3D.MSG_ERROR,JOptionPane.ERROR_MESSAGE);
						return;
					}
					
					//Apply built-in ProFace scan calibration
					Transform3D tfxPFScan = new Transform3D();
					// Euler angles are in radians, so 3.14 is close to a half turn about Z but not
					// exactly PI.
					tfxPFScan.setEuler(new Vector3d(0,0,3.14));
					tfxPFScan.setTranslation(new Vector3d(-1.0905222990268064,-2.6248544649809156,-16.794473075847744));
					
					Matrix4d matPFScan = new Matrix4d();
					tfxPFScan.get(matPFScan);
					csPFScan.setMatrix(matPFScan);
								
					//Apply built-in CT scan calibration
					Transform3D tfxCTScan = new Transform3D();
					tfxCTScan.setEuler(new Vector3d(0,0,0));
					tfxCTScan.setTranslation(new Vector3d(-3.310827491450329,0.14204336766767717,-5.100057861651258));
					
					Matrix4d matCTScan = new Matrix4d();
					tfxCTScan.get(matCTScan);
					csCTScan.setMatrix(matCTScan);
					
					// Fitting runs on its own thread so the calibration thread ends at once.
					// m_calibrating stays true only while calibrateOverlay runs; if that call
					// throws, the flag is not cleared on this path.
					Thread runner = new Thread() {
						public void run() {
							//Calibrate overlay
							m_calibrating = true;
							pfOLCalibrator.calibrateOverlay(csPFScan,csPFPhantom,csCTScan,csCTPhantom);
							
							//Restore view after calibration
							m_RendererPanel.panTiltZoom(-Math.PI / 2, 0, 3);
							m_calibrating = false;
						}
					};
					runner.start();
				}
			};
			
			
			//Update object browser state
			if(m_OBTree!=null && m_OBTree.isVisible()) {
				SwingUtilities.invokeLater(m_OBTreeUpdater);
			}		
			
			// The method returns true as soon as the thread starts. Success only means the models
			// were loaded, not that calibration completed.
			calibrationThread.start();
			
			return true;				
		} catch(Exception ex) {
			boolean bLogScreenDump = true;
			RxLogWriter.writeLogMsg("SurfaceScanUI:loadProFaceCalibrationModelsAndAutocalibrate() - Failed to load ProFace calibration models - "+ex.getMessage(), bLogScreenDump);		
			ex.printStackTrace();
			m_calibrating = false;
			JOptionPane.showMessageDialog(m_DialogOwner,"Failed to load ProFace calibration models - "+ex.getMessage(),ResImg3D.MSG_ERROR,JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}
	
	/**
	 * This loads the two phantom models for manual fitting, without running automatic calibration.
	 */
	public boolean loadProFaceCalibrationModels() {
		try {
			m_RendererPanel.panTiltZoom(Math.PI / 2, 0, 1); 
			m_RendererPanel.setThreshold(200, false);
			
			//Clear control shapes
			 LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
				controlledShapes.clear();
				ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);	
			 for(ControllableShape3D cs : controlledShapes) {
					if((m_Canvas!=null) && (m_Canvas.getCurrentCS()!=null))
						if(m_Canvas.getCurrentCS().equals(cs)) continue;

					SurfaceModel sm = (SurfaceModel)cs.getUserData();
					if(sm!=null) {
						SurfaceParams sp = sm.getSurfaceParams();
						if(sp!=null) sp.setStatus(3);
					}
					if(cs==null) continue;
					cs.setUserData(null);
					BranchGroup bg = null;
					Group bgParent = null;
					try {
						bg = (BranchGroup) cs.getParent();
						bgParent = (Group)bg.getParent();
						bgParent.removeChild(bg);	
					} catch(Exception ex){
						//Does not (seem to) matter
					}
					cs = null;
				}

		    //Save rendering snapshot on the event thread
			Thread snapshotThread = new Thread("SnapshotThread") {
	    	public void run()  {
	    		try {
	    			SwingUtilities.invokeAndWait( new Runnable()
	    			{
	    				public void run()  {
	    					onSaveRenderingSnapshot();
	    					if(m_OBTree!=null && m_OBTree.isVisible()) {
	    						SwingUtilities.invokeLater(m_OBTreeUpdater);
	    					}
	    				}
	    			});
	    		} catch(Exception e) {
	    			e.printStackTrace();
	    		}
			}};
			snapshotThread.start();
			
			//Load calibration models
			SurfaceModel calObjProFace = null;
			SurfaceModel calObjCBVT = null;
			boolean useCADModels = false;
			if(useCADModels) {
				byte[] stlFileProFace = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/","phantom_proface.stl");
				byte[] stlFileCBVT = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/","phantom_cbvt.stl");

				byte[] xyzFileProFace = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/","phantom_proface.xyz");
				byte[] xyzFileCBVT = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/","phantom_cbvt.xyz");
				
				if(stlFileProFace==null || stlFileCBVT==null || xyzFileProFace==null || xyzFileCBVT==null) {
					JOptionPane.showMessageDialog(m_DialogOwner,"Could not load calibration models (CAD)",ResImg3D.MSG_ERROR,JOptionPane.ERROR_MESSAGE);
					return false;
				}
					
				calObjProFace = new ProFaceSurfaceCalObject(stlFileProFace,xyzFileProFace,new Color(0.2f,0.2f,0.2f));
				calObjCBVT = new ProFaceXRayCalObject(stlFileCBVT,xyzFileCBVT,new Color(0.2f,0.2f,0.2f));
			} else {
				byte[] fileProFace = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/","phantom_proface.pro");
				byte[] fileCBVT = m_Img3DModule.m_App.getBaseProxy().getSysFile("tools/proface/","phantom_cbvt.pro");
				if(fileProFace==null || fileCBVT==null) {
					JOptionPane.showMessageDialog(m_DialogOwner,"Could not load calibration models (ProFace)",ResImg3D.MSG_ERROR,JOptionPane.ERROR_MESSAGE);
					return false;
				}
				ProFaceImageReader pfirProFace = new ProFaceImageReader(fileProFace);
				calObjProFace = pfirProFace.getProFaceImage();
				ProFaceImageReader pfirCBVT = new ProFaceImageReader(fileCBVT);
				calObjCBVT = pfirCBVT.getProFaceImage();
			}
				
			calObjProFace.setCalibrationModelType(SurfaceModel.CalibrationModelType.PROFACE);
			calObjProFace.setSurfaceParams(new SurfaceParams());
			calObjCBVT.setCalibrationModelType(SurfaceModel.CalibrationModelType.CBVT); 
			calObjCBVT.setSurfaceParams(new SurfaceParams());
			
			
			Transform3D tfxProFace = new Transform3D();
			tfxProFace.setTranslation(new Vector3d(0,0,0));
			Transform3D tfxCBVT = new Transform3D();
			//Rotate CBVT phantom 180 degrees and place it beside the ProFace phantom
			Transform3D rotZ180 = new Transform3D();
			rotZ180.rotZ(Math.PI);
			tfxCBVT.mul(rotZ180);
			tfxCBVT.setTranslation(new Vector3d(125, 0, 0));
			
			//Store the initial transforms as reset offsets
			Matrix4d matProFace = new Matrix4d();
			tfxProFace.get(matProFace);
			Matrix4d matCBVT = new Matrix4d();
			tfxCBVT.get(matCBVT);
			calObjProFace.setResetOffset(matProFace);
			calObjCBVT.setResetOffset(matCBVT);
			BranchGroup bg1 = addObjectToView("Phantom (ProFace)",calObjProFace,tfxProFace);
			BranchGroup bg2 = addObjectToView("Phantom (CBVT)",calObjCBVT,tfxCBVT);
			m_RootTG.addChild(bg1);
			m_RootTG.addChild(bg2);
			
			//Update object browser state
			if(m_OBTree!=null && m_OBTree.isVisible()) {
				SwingUtilities.invokeLater(m_OBTreeUpdater);
			}		
			
			return true;
		} catch(Exception ex) {
			boolean bLogScreenDump = true;
			RxLogWriter.writeLogMsg("SurfaceScanUI:loadProFaceCalibrationModels() - Failed to load ProFace calibration models - "+ex.getMessage(), bLogScreenDump);			
			ex.printStackTrace();
		}

		return false;
	}
	
	/**
	 * This needs all four fitted shapes. It returns false and tells the user which pair is
	 * missing; otherwise it returns true even if the save itself failed or no ProFace image was
	 * found.
	 */
	public boolean saveProFaceCalibration(NorreVia norreVia) {
		if(m_CALIB_ProFaceCS!=null && m_CALIB_STLProFaceCS!=null && m_CALIB_CBVTCS!=null && m_CALIB_STLCBVTCS!=null) {	
			Matrix4d offset = getProFaceInCBVTTransform(m_CALIB_ProFaceCS.getMatrix(),m_CALIB_STLProFaceCS.getMatrix(),m_CALIB_CBVTCS.getMatrix(),m_CALIB_STLCBVTCS.getMatrix());
		
			String sensorId = "";
			if((m_CALIB_ProFaceCS.getUserData()!=null) && (m_CALIB_ProFaceCS.getUserData() instanceof ProFaceImage)) {
				ProFaceImage pfi = (ProFaceImage)m_CALIB_ProFaceCS.getUserData();
				sensorId = pfi.getSerialNumber();
				
				Vector3d eulerAngles = MatrixOp.getEulerAngles(offset);
				
				// The difference between the ProFace target and the X-ray target is taken off the
				// offset translation before saving. For example, offset.m03 = 10 with targets 4
				// and 1 gives a saved X of 7.
				double dx = pfi.getTargetX()-pfi.getXRayTargetX();
				double dy = pfi.getTargetY()-pfi.getXRayTargetY();
				double dz = pfi.getTargetZ()-pfi.getXRayTargetZ();
				
				// Local setting 1 supplies both the string and int connection values. Rotation is
				// saved as Euler angles taken from the offset matrix.
				boolean result = norreVia.saveProFaceOverlayCalibration(
						m_Img3DModule.m_CLocalSettings.getStringVal(1),
						m_Img3DModule.m_CLocalSettings.getIntVal(1),
						sensorId,
						offset.m03 - dx,offset.m13 - dy,offset.m23 - dz,
						eulerAngles.x,eulerAngles.y,eulerAngles.z);
				if(result) JOptionPane.showMessageDialog(m_DialogOwner,"Calibration values saved succesfully.","Calibration",JOptionPane.INFORMATION_MESSAGE);
				else JOptionPane.showMessageDialog(m_DialogOwner,"Failed to save calibration values.","Calibration",JOptionPane.INFORMATION_MESSAGE);
			}
				
			System.out.println(offset);
		} else {
			if(m_CALIB_ProFaceCS==null || m_CALIB_STLProFaceCS==null) {
				JOptionPane.showMessageDialog(m_DialogOwner,"ProFace/CAD calibration is not done. Please fit models.","Calibration",JOptionPane.INFORMATION_MESSAGE);	
			} else if(m_CALIB_CBVTCS==null || m_CALIB_STLCBVTCS==null) {
				JOptionPane.showMessageDialog(m_DialogOwner,"CBVT/CAD calibration is not done. Please fit models.","Calibration",JOptionPane.INFORMATION_MESSAGE);	
			}
			return false;
		}
		return true;
	}
	
	@Override
	public CImage getCurrentImage() {
		//Fall back to the loaded scan when no volume image is set
		CImage image = m_VoxelCube.getCImage();
		if(image==null && m_CurrentScan!=null) image = m_CurrentScan;
		return image;
	}
	
	@Override
	protected void setImageVisible() {
		openDefaultPanels(); 
		if(m_VoxelCube.dataAvailable()) {
		} 

	}
	
	@Override
	public void setDefaultEditState() {
	}
	
	@Override
	public void updateViews() {
	}

	 @Override
		public void resetView() {
			LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
			//Search all
			ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);	

			for(ControllableShape3D cs : controlledShapes) {
				if((cs!=null) && (cs.getUserData()!=null) && (cs.getUserData() instanceof SurfaceModel)) {
					SurfaceModel sm = (SurfaceModel)cs.getUserData();
					// m_Canvas is dereferenced here before the null checks below, and
					// m_CurrentScan must be non-null.
					if(cs == m_Canvas.getCurrentCS()) {
						if(m_CurrentScan.getImageSubType()==111) {
							double pan = 180.0;
							double tilt = -90.0;
							double dist = 400.0;
							double fov = 60.0;
							double zoom = m_Canvas.m_Zoom;
							double coiX = 0.0;
							double coiY = 0.0;
							double coiZ = 0.0;
							if(m_Canvas!=null)
								m_Canvas.setCameraPos(pan, tilt, dist, fov, zoom, coiX, coiY, coiZ);
						}
						else if(m_Canvas!=null) 
							m_Canvas.resetCamera();	
						//Restore the model's reset offset
						if(sm.getSurfaceParams()!=null && (m_CurrentScan.getImageSubType()==111)) {
							SurfaceParams surfaceParams = sm.getSurfaceParams();
							// The model must have a reset offset, for example one set by
							// loadProFaceCalibrationModels.
							Matrix4d offset = sm.getResetOffset();
							Vector3d eulerAngles = new Vector3d();
							MatrixOp.getEulerAngles(offset, eulerAngles);
							// Going through SurfaceParams keeps the stored parameters in step with
							// the transform applied to the shape below.
							surfaceParams.setX(offset.m03);
							surfaceParams.setY(offset.m13);
							surfaceParams.setZ(offset.m23);
							surfaceParams.setRotX(eulerAngles.x);
							surfaceParams.setRotY(eulerAngles.y);
							surfaceParams.setRotZ(eulerAngles.z);
							
							Transform3D offsetTfx = new Transform3D();
							offsetTfx.setEuler(new Vector3d(surfaceParams.getRotX(),surfaceParams.getRotY(),surfaceParams.getRotZ()));
							offsetTfx.setTranslation(new Vector3d(surfaceParams.getX(),surfaceParams.getY(),surfaceParams.getZ()));
							cs.setTransform(offsetTfx);
						}
					} 
				}					
			}
		}
}
