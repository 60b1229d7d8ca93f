/*
 * Tests the 2D module's admin panels against a live client session. The UI steps run through
 * invokeAndWait. Swing Timers, polling every 200 ms, answer the dialogs those steps open, and each
 * timer is stopped in a finally. Results are checked through the server proxies once the UI steps
 * have run. The printer setup test instead runs onOK on a thread of its own and answers its boxes
 * until that thread ends.
 */
package renvitec.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.LinkedList;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.Test;

import belsatec.client.ClientSession;
import belsatec.uikit.RxTextField;
import ralradex.res.RxText;
import ralradex.typesg.GlobalSetting;
import renvitec.module.XRayModule;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomAe;
import sellemex.types.CTemplate;
import sellemex.typesg.DicomAe;
import sellemex.typesg.DicomAeAttrib;
import sellemex.typesg.Template;

/**
 * The 2D module's admin panel, as the client's admin window shows it to a user with permission 70: the DICOM
 * tab, and the templates panel that createUI adds behind the template licence check (feature 20).
 */
public class AdminModuleImgTest {

	@Test(timeout = 60000)
	public void savesTheServersAeTitleAndAddsATemplate() throws Exception {
		ClientSession session = ClientSession.get();
		Container admin = (Container) XRayModule.m_Instance.getAdminModule().getMainPanel();
		// Each box's message is collected and shown in the failure text of the AE title check, so
		// an unexpected box can be seen.
		LinkedList<String> answers = new LinkedList<String>();
		// Option panes are answered OK. An input pane is first given "Bitewings", the template
		// name, and a showing TemplateEditorDlg is confirmed with OK.
		Timer answer = new Timer(200, e -> {
			for (Window w : Window.getWindows()) {
				if (!w.isShowing())
					continue;
				for (JOptionPane pane : ClientSession.findAll(w, JOptionPane.class)) {
					answers.add(String.valueOf(pane.getMessage()));
					// The input value is set before setValue, so it is in place when setting the
					// value closes the pane.
					if (pane.getWantsInput())
						pane.setInputValue("Bitewings");
					pane.setValue(JOptionPane.OK_OPTION);
				}
				if (w instanceof TemplateEditorDlg)
					ClientSession.click((TemplateEditorDlg) w, "OK");
			}
		});
		// The timer starts before invokeAndWait blocks and stops in finally, so it does not go on
		// answering boxes in later tests.
		answer.start();
		try {
			SwingUtilities.invokeAndWait(() -> {
				// The module is given the session's current user before any of its controls are
				// used.
				XRayModule.m_Instance.getAdminModule().setUser(session.app.getCurrentUser());
				ClientSession.find(ClientSession.find(admin, DicomSettingsPanel.class), RxTextField.class).setText("RX_SCU");
				ClientSession.click(admin, RxText.L_SAVE);
				// A fresh StudyTemplatePanel must load its templates before L_NEW is clicked.
				StudyTemplatePanel templates = new StudyTemplatePanel(session.app.getMainFrame(), session.app, session.app.getImagingProxy());
				templates.loadTemplates();
				ClientSession.click(templates, RxText.L_NEW);
			});
		} finally {
			answer.stop();
		}
		String scu = null;
		// scu stays null if no setting with key 174 exists, and the assert below then fails.
		for (GlobalSetting setting : session.app.getBaseProxy().selectGlobalSettings())
			if (setting.getSKey() == 174)
				scu = setting.getStringValue();
		assertEquals(answers.toString(), "RX_SCU", scu);
		LinkedList<String> names = new LinkedList<String>();
		for (CTemplate template : session.app.getImagingProxy().selectCTemplates())
			names.add(template.getDescription());
		// This check passes only if the store holds no other template.
		assertEquals("[Bitewings]", names.toString());
	}

	/** A failed inactivation leaves the listed template active, so a later edit does not store it as inactive. */
	@Test(timeout = 60000)
	public void failedInactivationLeavesTheTemplateActive() throws Exception {
		ClientSession session = ClientSession.get();
		IImagingProxy imaging = session.app.getImagingProxy();
		Template template = new Template();
		template.setDescription("Crowns");
		template.setStatus(1);
		// The template is stored as active, status 1, and its ID is kept for the check and for the
		// cleanup.
		int id = imaging.insertCTemplate(new CTemplate(template)).getTemplateID();
		// This proxy wraps imaging, but its updateTemplate throws "server down".
		IImagingProxy failingUpdate = ClientSession.failing(IImagingProxy.class, imaging, "updateTemplate", new Exception("server down"));
		Timer answer = new Timer(200, e -> {
			for (Window w : Window.getWindows()) {
				if (!w.isShowing())
					continue;
				// Every box is answered YES, whether it asks to confirm or reports the failure.
				for (JOptionPane pane : ClientSession.findAll(w, JOptionPane.class))
					pane.setValue(JOptionPane.YES_OPTION);
				if (w instanceof TemplateEditorDlg)
					ClientSession.click((TemplateEditorDlg) w, "OK");
			}
		});
		answer.start();
		try {
			SwingUtilities.invokeAndWait(() -> {
				// The panel is built on the failing proxy, so its update cannot reach the store.
				StudyTemplatePanel templates = new StudyTemplatePanel(session.app.getMainFrame(), session.app, failingUpdate);
				templates.loadTemplates();
				JList list = ClientSession.find(templates, JList.class);
				// The template is selected by matching its description against the list's
				// elements.
				for (int i = 0; i < list.getModel().getSize(); i++)
					if ("Crowns".equals(list.getModel().getElementAt(i)))
						list.setSelectedIndex(i);
				ClientSession.click(templates, RxText.L_INACTIVATE);
				ClientSession.click(templates, RxText.L_UPDATE);
			});
			// The status is read through the real proxy, and it must still be 1 after the failed
			// update.
			assertEquals(1, imaging.selectCTemplate(id).getTemplate().getStatus());
		} finally {
			answer.stop();
			// The template is deleted in finally, so it cannot upset the single-template check of
			// the other test.
			session.store.delete("CTemplate", "getTemplateID", id);
		}
	}

	/** A magnification factor that is no number, a lone point, is shown in an error box, and the printer setup stays open. */
	@Test(timeout = 60000)
	public void printerSetupStaysOpenOnAMagnificationThatIsNoNumber() throws Exception {
		// The dialog has no owner frame and holds an empty DicomAe with no attributes.
		DicomPrinterSetupDlg dlg = new DicomPrinterSetupDlg((Frame) null, null, "Printer", null,
				new CDicomAe(new DicomAe(), new LinkedList<DicomAeAttrib>()));
		// The field is private, so it is reached by reflection.
		Field factor = DicomPrinterSetupDlg.class.getDeclaredField("m_MagnificationFactorField");
		factor.setAccessible(true);
		((JTextField) factor.get(dlg)).setText("."); // the field takes only digits, one point and one minus
		// onOK runs on a thread of its own because its error box blocks until it is answered.
		Thread ok = new Thread(dlg::onOK);
		ok.start();
		assertEquals(JOptionPane.ERROR_MESSAGE, ClientSession.answerBoxesUntilEnd(ok));
		assertTrue(dlg.isDisplayable()); // onOK stopped before it disposes the dialog
		dlg.dispose();
	}
}
