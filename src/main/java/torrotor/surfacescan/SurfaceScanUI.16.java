package torrotor.surfacescan;

import com.planmeca.jicp.IFittingReporter;
import javax.swing.JOptionPane;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.renderer.MatrixOp;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractRenderingPanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import ralradex.tools.RxLogWriter;
import sellemex.typesg.Overlay;

public class SurfaceScanUI extends AbstractUI
    implements ActionModeChangeListener, ModuleChangeListener, IFittingReporter
{
    protected AbstractRenderingPanel m_RendererPanel;
    private ControllableShape3D m_GroupA = null;
    private ControllableShape3D m_GroupB = null;
	
	// Every direction reports slice 0
	@Override
    public int getSlice(Object dir) {
		
		// Any other direction, including null, is rejected with an exception.
		if(dir == CubeOrientation.DIR_X) return 0;
    	else if(dir == CubeOrientation.DIR_Y) return 0;
		else if(dir == CubeOrientation.DIR_Z) return 0;
		else throw new IllegalArgumentException();
	}
	
	@Override
    public int getHelpCode() {
		return 0;
	}
	
    public void setM_GroupA(ControllableShape3D m_GroupA) {
		this.m_GroupA = m_GroupA;
	}
	
    public ControllableShape3D getM_GroupA() {
		return m_GroupA;
	}
	
    public void setM_GroupB(ControllableShape3D m_GroupB) {
		this.m_GroupB = m_GroupB;
	}
	
    public ControllableShape3D getM_GroupB() {
		return m_GroupB;
	}
	
	/**
	 * Stores a rigid transform as the offset of overlay index 1: translation from the last column,
	 * rotation as Euler angles. Shows a message instead when that overlay is absent.
	 */
	public void saveOverlayOffset(Matrix4d tfxMatrixA) {
		// Get the overlay at index 1 to save the offset.
		Overlay activeOverlay = m_ImageController.getOverlay(1);
		if(activeOverlay != null) {
			Vector3d eulerAngles = new Vector3d();
			MatrixOp.getEulerAngles(tfxMatrixA, eulerAngles);
			// The proxy receives both the old and the edited copy, so the fetched overlay is left
			// unchanged.
			Overlay updatedOverlay = new Overlay(activeOverlay);
			// Translation is read from m03, m13, m23, so the matrix must use column vectors with
			// translation in the fourth column.
			updatedOverlay.setX(tfxMatrixA.m03);
			updatedOverlay.setY(tfxMatrixA.m13);
			updatedOverlay.setZ(tfxMatrixA.m23);
			updatedOverlay.setRotX(eulerAngles.x);
			updatedOverlay.setRotY(eulerAngles.y);
			updatedOverlay.setRotZ(eulerAngles.z);
			// On failure updatedOverlay keeps the local edits, so the renderer still shows the new
			// offset even though it was not saved.
			try {
				updatedOverlay = m_Img3DModule.m_ImagingProxy.updateOverlay(activeOverlay, updatedOverlay);
			}
			catch(Exception ex) {
				ex.printStackTrace(System.out);
				RxLogWriter.writeLogMsg("SurfaceScanUI:saveOverlayOffset() - Failed to save offset for active overlay (overlay_id=" + String.valueOf(activeOverlay.getOverlayID()) + ") - " + ex.getMessage(), true);
			}
			if(m_RendererPanel != null) m_RendererPanel.updateOverlay(updatedOverlay, true);
		}
		else {
			JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_RENDERING_IMAGE_HAS_NO_OVERLAY, ResImg3D.MSG_ERROR, JOptionPane.INFORMATION_MESSAGE);
		}		
	}
	
}
