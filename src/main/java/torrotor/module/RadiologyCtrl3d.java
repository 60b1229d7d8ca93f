/*
 * Connects the voxel cube to the radiology controller singleton: on image change events it passes
 * the cube's current image to the controller as the selected 3D image and refreshes the panel
 * list. A null controller is only logged.
 */
package torrotor.module;

import java.util.LinkedList;

import sytavio.radiology.RadiologyController;

import torrotor.event.ImageChangeEvent;
import torrotor.event.ImageChangeListener;
import torrotor.ui.RadiologyPanel3d;
import torrotor.ui.VoxelCube;

import ralradex.tools.RxLogWriter;

import sellemex.types.CImage;
import sellemex.types.CView3d;
import sellemex.typesg.ImageInfo;

public class RadiologyCtrl3d implements ImageChangeListener {
	RadiologyController m_ctrl = RadiologyController.getInstance();
	VoxelCube m_cube;
	RadiologyPanel3d m_panel;
	
	public RadiologyCtrl3d(VoxelCube cube,RadiologyPanel3d panel) {
		super();
		if(m_ctrl == null) {
			RxLogWriter.writeLogMsg("RadiologyCtrl3d internal error, could not get RadiologyController!");
		}
		m_cube = cube;
		m_panel = panel;
	}
	
	public void set3DImageList(LinkedList<ImageInfo> imageList) {
		m_ctrl.setAll3dImages(imageList);
	}

	// set the image selected in cube as selected for radiology module
	public void imageChangePerformed(ImageChangeEvent event) {
		try {
			int id = event.getID();
			LinkedList<CImage>  imgList = new LinkedList<CImage>();
			// The panel gets a one-element list, or an empty one when the cube returns no image;
			// the controller receives that image even if null.
			if (id == ImageChangeEvent.OPEN_IMAGE) {
				// Without cube data nothing changes, so the previous selection stays.
				if(!m_cube.dataAvailable()) {
					return;
				}
				CImage image = m_cube.getCImage();
				if(image != null) {
					imgList.add(image);
				}
				m_ctrl.setSelected3dImage(image);
				m_panel.imgListChanged(imgList);
			}
			else if (id == ImageChangeEvent.CLEAR_IMAGE) {
				m_ctrl.setSelected3dImage(null);
				m_panel.imgListChanged(imgList);
			}
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("RadiologyCtrl3d: imageChangePerformed: ",e);
			RxLogWriter.writeAllStackTraces();
			e.printStackTrace();
		}
	}

	// extract all views of view type 1 from the image
	private LinkedList<CView3d> extractViews(CImage cimage) {
		// Returns an empty list, never null, for a null image or an image without views.
		LinkedList<CView3d> viewsToShow = new LinkedList<CView3d>();
		if(cimage != null) {
			LinkedList<CView3d> views = cimage.get3DViews();
			if (views != null) {
				for (CView3d view : views) {
					if (view.getViewType() == 1) {
						viewsToShow.add(view);
					}
				}
			}
		}
		return viewsToShow;
	}

}
