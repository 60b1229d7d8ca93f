package torrotor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static torrotor.panoramic.PanoramicUITest.field;
import static torrotor.panoramic.PanoramicUITest.onEdt;

import java.util.LinkedList;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;

import org.junit.After;
import org.junit.Test;

import belsatec.client.ClientSession;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Overlay;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.renderer.RendererPanelRT;

/** The overlay list of a volume with one stored soft-tissue overlay, and its properties dialog. */
public class OverlayDlgTest {

	JFrame owner = new JFrame();

	/** A controller whose volume has one stored threshold overlay, and which fails to store overlays. */
	static ImageController controller() {
		Overlay stored = new Overlay();
		stored.setName("Soft tissue");
		stored.setImageID(7);
		stored.setEnabled(1);
		stored.setGeometryPath("");
		stored.setTexturePath("");
		LinkedList<Overlay> overlays = new LinkedList<Overlay>();
		overlays.add(stored);
		Img3DModule module = new Img3DModule();
		module.m_VoxelCube = new VoxelCube();
		return new ImageController(null, module.m_VoxelCube, null, null, null, false, module) {
			@Override
			public LinkedList<Overlay> getOverlays(CubeOrientation orientation) {
				return overlays;
			}

			@Override
			public Overlay addOverlay(Overlay overlay) throws Exception {
				throw new java.rmi.RemoteException("server down");
			}

			@Override
			public Overlay updateOverlay(Overlay oldOverlay, Overlay newOverlay) {
				throw new IllegalStateException("server down");
			}
		};
	}

	@After
	public void close() throws Exception {
		// the dialogs go with their owner
		onEdt(owner::dispose);
	}

	/** The properties button opens the properties of the selected overlay. */
	@Test
	public void thePropertiesButtonOpensTheSelectedOverlaysProperties() throws Exception {
		OverlayListDlg list = new OverlayListDlg(owner, new JToggleButton(), controller(), null, null);
		onEdt(() -> list.m_PropButton.doClick());
		assertTrue(((OverlayPropertiesDlg) field(list, OverlayListDlg.class, "m_OverlayPropDlg")).isShowing());
	}

	/** When the controller fails to store the edited overlay, OK tells so with an error box and leaves the properties open. */
	@Test
	public void aFailedUpdateIsToldAndKeepsThePropertiesOpen() throws Exception {
		OverlayListDlg list = new OverlayListDlg(owner, new JToggleButton(), controller(), null, null);
		onEdt(() -> list.m_PropButton.doClick());
		OverlayPropertiesDlg properties = (OverlayPropertiesDlg) field(list, OverlayListDlg.class, "m_OverlayPropDlg");
		assertEquals(JOptionPane.ERROR_MESSAGE, boxShownBy(properties::onOK));
		assertTrue(properties.isShowing());
	}

	/** When the controller fails to store a new overlay, OK tells so with an error box and leaves the dialog open. */
	@Test
	public void aFailedAddIsToldAndKeepsTheNewOverlayOpen() throws Exception {
		OverlayPropertiesDlg properties = new OverlayPropertiesDlg(owner, null, null, null, null, controller(), null, null, true, null);
		onEdt(() -> properties.setVisible(true));
		assertEquals(JOptionPane.ERROR_MESSAGE, boxShownBy(properties::onOK));
		assertTrue(properties.isShowing());
	}

	/** When the controller fails to store the overlay switched on or off in the list, the list tells so with an error box. */
	@Test
	public void aFailedSwitchInTheListIsTold() throws Exception {
		OverlayListDlg list = new OverlayListDlg(owner, new JToggleButton(), controller(), null, null);
		Overlay switched = new Overlay((Overlay) list.m_OverlayTable.getValueAt(0, 0));
		switched.setEnabled(0);
		assertEquals(JOptionPane.ERROR_MESSAGE, boxShownBy(() -> list.modifyComplete(switched)));
	}

	/** An overlay drawn as an outline, ticked in its properties, is listed as a threshold overlay. */
	@Test
	public void anOutlinedOverlayIsListed() throws Exception {
		ImageController controller = controller();
		controller.getOverlays(null).getFirst().setType(3);
		OverlayListDlg list = new OverlayListDlg(owner, new JToggleButton(), controller, null, null);
		assertEquals(OverlayListDlg.m_TYPES[0].toUpperCase(), list.m_OverlayTable.getValueAt(0, 3));
	}

	/** Cancel sets the 3D view back for both overlays: a threshold changed after switching from the photo type is undone too. */
	@Test
	public void cancelUndoesTheThresholdChangedOffThePhotoType() throws Exception {
		ImageController controller = controller();
		controller.getOverlays(null).getFirst().setThreshold(650);
		CImage photoType = new CImage(new ImageInfo(), null);
		photoType.replaceAttribute(CImage.AT_OVERLAY_TYPE, 1);
		// a 3D view that keeps the last threshold overlay it is given
		Overlay[] shown = new Overlay[1];
		AbstractRenderingPanel renderer = new RendererPanelRT(new Img3DModule() { @Override public JFrame getAppFrame() { return owner; } }, null, null, null, null, null, false) {
			@Override public boolean addOverlay(Overlay o, boolean r) { return updateOverlay(o, r); }
			@Override public boolean updateOverlay(Overlay o, boolean r) { if (o.getType() != 1) shown[0] = new Overlay(o); return true; }
			@Override public boolean deleteOverlay(Overlay o, boolean r) { return true; }
			@Override public void setShowOverlays(boolean show) { }
		};
		OverlayPropertiesDlg properties = new OverlayPropertiesDlg(owner, null, null, photoType, null, controller, renderer, null, false, null);
		onEdt(() -> {
			properties.m_TypeCombo.setSelectedIndex(0);
			properties.m_ThresholdSlider.setValue(900);
			properties.onCancel();
		});
		assertEquals(650, shown[0].getThreshold());
	}

	/** Runs the step on the event thread and answers the boxes it shows; gives the last box's message type, or -1. */
	static int boxShownBy(Runnable step) throws Exception {
		Thread job = new Thread(() -> {
			try {
				onEdt(step);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		job.start();
		return ClientSession.answerBoxesUntilEnd(job);
	}
}
