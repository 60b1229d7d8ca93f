/*
 * A SliceController subclass that passes the image controller and cube orientation to its parent
 * constructor and adds nothing else.
 */
package torrotor.surfacescan;

import torrotor.module.ImageController;
import torrotor.panoramic.SliceController;
import torrotor.ui.CubeOrientation;

public class SliceControllerSurfaceScan extends SliceController {
    
    public SliceControllerSurfaceScan (ImageController imageController, CubeOrientation orient) {
        super(imageController, orient);
    }

}
