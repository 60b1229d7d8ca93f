/*
 * Specializes ActionController for surface-scan views, passing the surface-scan slice controller
 * along with the image, plan, voxel cube, orientation and UI key to the superclass, adding no
 * behavior.
 */
package torrotor.surfacescan;

import torrotor.implant.PlanController;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.ui.CubeOrientation;
import torrotor.ui.VoxelCube;

public class SurfaceScanActionController extends ActionController {
	
	public SurfaceScanActionController(SliceControllerSurfaceScan controller, ImageController imageController,
			PlanController planController, VoxelCube voxelCube, CubeOrientation orient, String uiKey) {
		
		super(imageController, planController, voxelCube, orient, controller, uiKey);
		
	}

}
