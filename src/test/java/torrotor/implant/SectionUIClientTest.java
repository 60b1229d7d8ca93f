/*
 * Puts an abutment and a crown entry into the server's libraries, builds a half-ring volume in
 * memory and opens it in the implant view. It then drives the implant editor and its library
 * dialog to place and select an implant, attach the abutment, name it, and place a crown for tooth
 * 16. The private members of both are reached by reflection. Each step is checked against the plan
 * controller or the implants of the voxel cube's image.
 */
package torrotor.implant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static torrotor.panoramic.PanoramicUITest.click;
import static torrotor.panoramic.PanoramicUITest.field;
import static torrotor.panoramic.PanoramicUITest.onEdt;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.Timeout;

import belsatec.client.ClientSession;
import belsatec.implant.ImplantCrownPanel;
import belsatec.implant.ImplantLibraryDlg;
import belsatec.implant.ImplantPropertiesDlg;
import belsatec.uikit.RxDialog;
import sellemex.iclient.I3DImagingServices;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.Abutment;
import sellemex.typesg.AbutmentLib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImplantLib;
import torrotor.module.Img3DModule;
import torrotor.ui.AbstractSlicePanel;

/** The implant view in the full client, whose library offers abutments and crowns (the viewer's offers neither). */
public class SectionUIClientTest {

	@ClassRule
	public static Timeout timeout = Timeout.seconds(300);

	/** An abutment of the server's library is attached to a selected implant; a crown for tooth 16 is placed beside it. */
	@Test
	public void anAbutmentAndACrownComeFromTheLibrary() throws Exception {
		ClientSession session = ClientSession.get();
		AbutmentLib abutment = new AbutmentLib();
		abutment.setManufacturer("Acme");
		abutment.setProductLine("Straight");
		abutment.setModel("S-2");
		abutment.setAbutmentLength(3);
		abutment.setPlatformDiam(4.1);
		// The abutment is stored under Acme and Straight, which is the node the abutment tree is
		// searched for below.
		session.store.insert("AbutmentLib", "setAbutmentLibID", abutment);
		ImplantLib crown = new ImplantLib();
		crown.setProductLine("Crowns");
		crown.setModel("16");
		crown.setExternalID(316);
		crown.setImplantLength(8);
		crown.setDisplayDiam(9);
		session.app.getImagingProxy().insertLibraryImplant(crown);

		// the arch volume of PanoramicUITest, opened in the implant view
		Img3DModule module = (Img3DModule) session.app.getServiceProvider(I3DImagingServices.class);
		short[][] data = new short[64][64 * 64];
		for (int z = 0; z < 64; z++)
			for (int i = 0; i < 64 * 64; i++) {
				double r = Math.hypot(i % 64 - 32, i / 64 - 44);
				// Voxels with y up to 44 and r within 3 of 20 get 3800 and all others 200, in
				// every slice. For example, (32, 24) gives r = 20 and 3800, while (32, 30) gives r
				// = 14 and 200.
				data[z][i] = (short) (i / 64 <= 44 && Math.abs(r - 20) < 3 ? 3800 : 200);
			}
		ImageInfo info = new ImageInfo();
		info.setImageType(5);
		info.setImageSubType(1);
		info.setPixelSize(1200);
		// The image is stored with a one-byte payload; its voxels are set only on the returned
		// image in the next step.
		CImage volume = session.app.getImagingProxy().insertImage(session.app.getCurrentPatient(), null, new CImage(info, null), new byte[1], 0, false);
		volume.setRawImage(new RawImage(64, 64, 64, data, null));
		// The cast expects the section view to sit directly in a tabbed pane.
		onEdt(() -> {
			session.app.selectModule(module, true);
			module.setCImage(volume, true);
			((JTabbedPane) module.m_SectionUI.getParent()).setSelectedComponent(module.m_SectionUI);
		});
		PlanController plan = ((PlanActionController) field(module.m_SectionUI, SectionUI.class, "m_Controller")).getPlanController();
		AbstractSlicePanel axial = (AbstractSlicePanel) ((AxialScrollPanelPlan) field(module.m_SectionUI, SectionUI.class, "m_PanelAS")).getVisiblePanels()[0];
		Object editor = field(module.m_SectionUI, SectionUI.class, "m_ImplantEditor");
		ImplantLibraryDlg dlg = (ImplantLibraryDlg) field(editor, ImplantEditor.class, "m_ImplantLibDlg");
		AbstractButton attach = (AbstractButton) field(dlg, ImplantLibraryDlg.class, "m_ButtonAdd");
		AbstractButton add = (AbstractButton) field(editor, ImplantEditor.class, "m_AddingButton");
		AbstractButton library = (AbstractButton) field(editor, ImplantEditor.class, "m_LibDlgButton");
		AbstractButton crowns = (AbstractButton) field(editor, ImplantEditor.class, "m_CrownDlgButton");
		JTable abutments = (JTable) field(dlg, ImplantLibraryDlg.class, "m_AbutmentTable");
		AbstractButton properties = (AbstractButton) field(editor, ImplantEditor.class, "m_PropDlgButton");
		ImplantPropertiesDlg propertiesDlg = (ImplantPropertiesDlg) field(editor, ImplantEditor.class, "m_ImplantPropDlg");
		JTextField abutmentName = (JTextField) field(propertiesDlg, ImplantPropertiesDlg.class, "m_AbutNameField");
		AbstractButton ok = (AbstractButton) field(propertiesDlg, RxDialog.class, "m_ButtonOK");
		AbstractButton tooth16 = ((AbstractButton[]) field(field(dlg, ImplantLibraryDlg.class, "m_ImplantCrownPanel"), ImplantCrownPanel.class, "m_UpperButtons"))[1];

		// an implant placed on the arch and selected takes the abutment from the library's abutment tab
		onEdt(() -> add.doClick());
		// (30, 25) lies at r ≈ 19.1, on the ring. The first click places the implant, and the
		// second on the same spot selects it.
		click(axial, 30, 25);
		click(axial, 30, 25);
		ImplantModel implant = plan.getCurrentImplantModel();
		onEdt(() -> {
			library.doClick();
			dlg.openAbutmentTab();
			// The abutment tab must be open and its node selected before row 0 of the table can be
			// attached.
			dlg.m_DynamicTreeAbut.setNodeSelected(dlg.m_DynamicTreeAbut.locateNode("Acme", "Straight"));
			abutments.setRowSelectionInterval(0, 0);
			attach.doClick();
		});
		assertTrue(implant.hasAbutment());

		// the implant's properties dialog names the abutment, kept in the image
		onEdt(() -> {
			properties.doClick();
			abutmentName.setText("Upper left");
			ok.doClick();
		});
		// The check is made on the image itself: its first implant with an abutment must carry
		// model S-2 and the typed name.
		Abutment stored = module.m_VoxelCube.getCImage().getImplants().stream().filter(i -> i.hasAbutment()).findFirst().get().getAbutment();
		assertEquals("S-2", stored.getModel());
		assertEquals("Upper left", stored.getName());

		// the crown button's tab: tooth 16, added to the plan and placed with a click
		onEdt(() -> {
			crowns.doClick();
			tooth16.doClick();
			attach.doClick();
		});
		// (20, 30) lies at r ≈ 18.4, inside the ring, where the crown added to the plan is placed.
		click(axial, 20, 30);
		assertTrue(module.m_VoxelCube.getCImage().getImplants().stream().anyMatch(i -> i.isCrown() && "16".equals(i.getImplant().getModel())));
	}
}
