/*
 * Crops four surface models to fixed coordinate boxes, then runs two surface fits through
 * SurfaceScanUI: the PF scan is fitted to its phantom, and the CT phantom is fitted to the CT
 * scan. After the fits, the CT scan pose is rewritten relative to the CT phantom, and the phantom
 * is reset to the world origin. The two fit errors are then shown to the user. If the user
 * accepts, the calibration is saved through NorreVia and the overlay offset between the CT and PF
 * scans is stored. SurfaceScanUI holds the group A/B assignments, so each fit needs its groups set
 * just before onFitAfterToBefore is called.
 */
package torrotor.surfacescan;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import norrevia.NorreVia;

public class ProFaceOverlayCalibrator {

	public ProFaceOverlayCalibrator(SurfaceScanUI ssui) {
		this.ssui = ssui;
	}
	
	/**
	 * Supplies the grouping, fitting, result dialog and saving steps, and every call in
	 * calibrateOverlay goes through it.
	 */
	SurfaceScanUI ssui = null;
	
	/**
	 * Inclusive crop boxes in model coordinates, one per model, and vertices outside a box are cut
	 * before fitting. Y limits of ±1000, and the PF phantom's ±1000 on all axes, leave that
	 * direction or model practically uncropped.
	 */
	int MIN_X_CT_SCAN = -30;
	int MAX_X_CT_SCAN = 30;
	
	int MIN_Y_CT_SCAN = -1000;
	int MAX_Y_CT_SCAN = 1000;
	
	int MIN_Z_CT_SCAN = -50;
	int MAX_Z_CT_SCAN = 30;

	
	int MIN_X_CT_PHANTOM = -13;
	int MAX_X_CT_PHANTOM = 8;
	
	int MIN_Y_CT_PHANTOM = -1000;
	int MAX_Y_CT_PHANTOM = 1000;
	
	int MIN_Z_CT_PHANTOM = -27;
	int MAX_Z_CT_PHANTOM = -3;

	
	int MIN_X_PF_SCAN = -45;
	int MAX_X_PF_SCAN = 45;
	
	int MIN_Y_PF_SCAN = 0;
	int MAX_Y_PF_SCAN = 1000;
	
	int MIN_Z_PF_SCAN = -5;
	int MAX_Z_PF_SCAN = 45;

	
	int MIN_X_PF_PHANTOM = -1000;
	int MAX_X_PF_PHANTOM = 1000;
	
	int MIN_Y_PF_PHANTOM = -1000;
	int MAX_Y_PF_PHANTOM = 1000;
	
	int MIN_Z_PF_PHANTOM = -1000;
	int MAX_Z_PF_PHANTOM = 1000;

	
	/**
	 * Returns 0 on every path, because the fit errors are only shown to the user. An MSE stays -1
	 * when its pair of shapes lacks SurfaceModel user data. The matching SurfaceModel then stays
	 * null, and the overlay offset save is skipped.
	 */
	public int calibrateOverlay(ControllableShape3D csPFScan,
								ControllableShape3D csPFPhantom,
								ControllableShape3D csCTScan,
								ControllableShape3D csCTPhantom)
	{
		SurfaceModel smPFScan = null;
		SurfaceModel smPFPhantom = null;
		SurfaceModel smCTScan = null;
		SurfaceModel smCTPhantom = null;
		double pfMSE = -1;
		double ctMSE = -1;

		//remove potentially unnecessary data from models to be calibrated
		csPFScan.setVisible(false);
		csCTScan.setVisible(false);
		csPFPhantom.setVisible(false);
		csCTPhantom.setVisible(false);

		ssui.onRemoveAllGroupings();

		//PF face surface calibration
		if (	csPFScan != null && 
				csPFScan.getUserData() != null && 
				csPFScan.getUserData() instanceof SurfaceModel &&
				csPFPhantom != null && 
				csPFPhantom.getUserData() != null && 
				csPFPhantom.getUserData() instanceof SurfaceModel)
		{
			smPFScan = (SurfaceModel)csPFScan.getUserData();
			smPFPhantom = (SurfaceModel)csPFPhantom.getUserData();

			
			removePointsFromModel(smPFScan, MIN_X_PF_SCAN, 
											MAX_X_PF_SCAN, 
											MIN_Y_PF_SCAN, 
											MAX_Y_PF_SCAN, 
											MIN_Z_PF_SCAN, 
											MAX_Z_PF_SCAN);

			removePointsFromModel(smPFPhantom, MIN_X_PF_PHANTOM, 
											MAX_X_PF_PHANTOM, 
											MIN_Y_PF_PHANTOM, 
											MAX_Y_PF_PHANTOM, 
											MIN_Z_PF_PHANTOM, 
											MAX_Z_PF_PHANTOM);

			csPFScan.setVisible(true);
			csPFPhantom.setVisible(true);
			
			// The PF scan goes into group A and the PF phantom into group B, and the value
			// returned by the fit is kept as pfMSE.
			smPFScan.setToGroup(SurfaceScanUI.FITGroup.A.ordinal());
			ssui.setM_GroupA(csPFScan);
			smPFPhantom.setToGroup(SurfaceScanUI.FITGroup.B.ordinal());
			ssui.setM_GroupB(csPFPhantom);
			
			pfMSE = ssui.onFitAfterToBefore(false);
			
			
		}

		csPFScan.setVisible(false);
		csPFPhantom.setVisible(false);

		
		
		//CT face surface calibration
		System.out.println("CT fitting...");
		if (	csCTScan != null && 
				csCTScan.getUserData() != null && 
				csCTScan.getUserData() instanceof SurfaceModel &&
				csCTPhantom != null && 
				csCTPhantom.getUserData() != null && 
				csCTPhantom.getUserData() instanceof SurfaceModel)
		{
			smCTScan = (SurfaceModel)csCTScan.getUserData();
			smCTPhantom = (SurfaceModel)csCTPhantom.getUserData();

			
			removePointsFromModel(smCTScan, MIN_X_CT_SCAN, 
											MAX_X_CT_SCAN, 
											MIN_Y_CT_SCAN, 
											MAX_Y_CT_SCAN, 
											MIN_Z_CT_SCAN, 
											MAX_Z_CT_SCAN);

			removePointsFromModel(smCTPhantom, MIN_X_CT_PHANTOM, 
											MAX_X_CT_PHANTOM, 
											MIN_Y_CT_PHANTOM, 
											MAX_Y_CT_PHANTOM, 
											MIN_Z_CT_PHANTOM, 
											MAX_Z_CT_PHANTOM);

			
			csCTScan.setVisible(true);
			csCTPhantom.setVisible(true);

			// Groups left from the PF fit are cleared before reassigning. The roles are swapped
			// here: the CT phantom goes into group A and the CT scan into group B.
			ssui.onRemoveAllGroupings();
			
			smCTScan.setToGroup(SurfaceScanUI.FITGroup.B.ordinal());
			ssui.setM_GroupB(csCTScan);
			smCTPhantom.setToGroup(SurfaceScanUI.FITGroup.A.ordinal());
			ssui.setM_GroupA(csCTPhantom);
			
			ctMSE = ssui.onFitAfterToBefore(false);
			
			
			
		}
		// Hiding and then showing all four shapes leaves every shape visible, whichever fits ran.
		csPFScan.setVisible(false);
		csCTScan.setVisible(false);
		csPFPhantom.setVisible(false);
		csCTPhantom.setVisible(false);

		csPFScan.setVisible(true);
		csCTScan.setVisible(true);
		csPFPhantom.setVisible(true);
		csCTPhantom.setVisible(true);
		

		//put phantoms back to world origin
		final Matrix4d WorldInCTPhantom = new Matrix4d(csCTPhantom.getMatrix());
		WorldInCTPhantom.invert();
		final Matrix4d CTScanInCTPhantom = new Matrix4d();
		CTScanInCTPhantom.mul(WorldInCTPhantom, csCTScan.getMatrix());
		
		
		csCTScan.setMatrix(CTScanInCTPhantom);
		WorldInCTPhantom.setIdentity();
		csCTPhantom.setMatrix(WorldInCTPhantom);
		
		
		//show calibration results
		if (ssui.viewCalibrationResult(pfMSE, ctMSE) == 0)
		{
			//write matrices to PM3D
			NorreVia m_NORREVIA = new NorreVia(null);

			
			// This branch runs only when the result dialog returns 0, which means the user
			// accepted.
			ssui.saveProFaceCalibration(m_NORREVIA);
	
			//if there is a new overlay offset, update other modules and PM3D
			ssui.onRemoveAllGroupings();
			// The overlay offset needs both scans to have been fitted; the CT scan is placed in
			// group A and the PF scan in group B for saveOverlayOffset.
			if (smCTScan != null && smPFScan != null)
			{
			smCTScan.setToGroup(SurfaceScanUI.FITGroup.A.ordinal());
			ssui.setM_GroupA(csCTScan);
			smPFScan.setToGroup(SurfaceScanUI.FITGroup.B.ordinal());
			ssui.setM_GroupB(csPFScan);
	
			ssui.saveOverlayOffset();
			}
	
			
		}

		return 0;
	}

	
	/**
	 * Removes every triangle that touches a vertex outside the inclusive box. The method nulls
	 * out-of-box vertices in a copy of the vertex array and collects the index triples of affected
	 * triangles. It then hands those triples to cutData, which rebuilds the model's mesh and
	 * indices.
	 */
	private void removePointsFromModel(	SurfaceModel model, 
										int min_x, int max_x,
										int min_y, int max_y,
										int min_z, int max_z)
	{

		Point3d mesh[] = model.getMesh();
		int indices[] = model.getIndices();
		int trianglesToRemove[] = null;
		int count = 0;
		
		//mark points that don't belong to face with null
		Point3d tempMesh[] = mesh.clone();
		// A vertex exactly on a limit stays. Vertices that are already null stay null. Only slots
		// in the copy are nulled, so the model's own array is left for cutData to change.
		for (int i=0; i<tempMesh.length; i++)
		{
			if (tempMesh[i] != null)
			{
				if(	tempMesh[i].x < min_x ||
					tempMesh[i].x > max_x)
				{
					tempMesh[i] = null;
				}
				else if(tempMesh[i].y < min_y ||
					tempMesh[i].y > max_y)
				{
					tempMesh[i] = null;
				}
				else if(tempMesh[i].z < min_z ||
					tempMesh[i].z > max_z)
				{  
					tempMesh[i] = null;
				}
			}
		}
		
		//Count spikes to be cut out
		for (int i=0; i<indices.length/3; i++)
		{
			if (	tempMesh[indices[i*3]] == null ||
					tempMesh[indices[i*3+1]] == null ||
					tempMesh[indices[i*3+2]] == null)
			{
				count++;
			}
		}

		//save spikes
		trianglesToRemove = new int[count*3];
		count = 0;
		for (int i=0; i<indices.length/3; i++)
		{
			if (	tempMesh[indices[i*3]] == null ||
					tempMesh[indices[i*3+1]] == null ||
					tempMesh[indices[i*3+2]] == null)
			{
				trianglesToRemove[count*3] = indices[i*3];
				trianglesToRemove[count*3+1] = indices[i*3+1];
				trianglesToRemove[count*3+2] = indices[i*3+2];
				count++;
			}
		}
		
		//remove spikes and create new mesh and indices arrays
		model.cutData(trianglesToRemove);
		
		
		
		
	}
	
	
	public static void main(String[] args) {

	}

}
