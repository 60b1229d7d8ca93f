package pelvanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.Test;

import belsatec.client.ClientSession;
import belsatec.res.img.ResImg;
import belsatec.ui.ImageParamDlg;
import renvitec.module.XRayModule;
import renvitec.module.XRayModuleTest;
import renvitec.ui.TwainSettingsDlg;
import sellemex.iserver.IImagingProxy;
import sellemex.typesg.ImageInfo;

/**
 * TWAIN import from the 2D module's button: the module starts the TWAIN loader program (the jar that the build
 * makes in the working directory), which acquires through TwainWrapper from the scanner (the native library's
 * stand-in) and lists the acquired file, and the module stores it for the patient.
 */
public class TwainImportTest
{
	@Test(timeout = 120000)
	public void moduleImportsTheScannedImage() throws Exception
	{
		XRayModule m = XRayModuleTest.module();
		IImagingProxy proxy = ClientSession.get().app.getImagingProxy();
		ImageInfo query = new ImageInfo();
		query.setPatientID(ClientSession.get().app.getCurrentPatient().getPersonID());
		// A new image is detected by this count growing.
		int before = proxy.getImageInfos(query).size();
		// The timer confirms ImageParamDlg whenever it shows. It is stopped in finally so that it
		// does not outlive the test.
		Timer ok = XRayModuleTest.confirm(ImageParamDlg.class);
		try {
			SwingUtilities.invokeAndWait(() -> {
				for (AbstractButton b : ClientSession.findAll(m, AbstractButton.class))
					if (ResImg.TIP_TWAIN.equals(b.getToolTipText()))
						b.doClick();
			});
			// The import runs in the loader program, so the test polls, bounded by the timeout.
			while (proxy.getImageInfos(query).size() == before)
				Thread.sleep(200);
		} finally {
			ok.stop();
		}
		ImageInfo stored = proxy.getImageInfos(query).getLast();
		byte[] image = proxy.getCImage(stored, true, false).getArrImage();
		assertEquals(256, ImageIO.read(new ByteArrayInputStream(image)).getWidth());
	}

	/** The module's "Twain source" button opens the TWAIN settings, which list the sources that the loader program finds. */
	@Test(timeout = 120000)
	public void settingsListTheScannersSource() throws Exception
	{
		XRayModule m = XRayModuleTest.module();
		// invokeLater, not invokeAndWait: if the settings dialog is modal, doClick blocks the
		// event thread until the dialog closes, and shownWindow would never return.
		SwingUtilities.invokeLater(() -> {
			for (AbstractButton b : ClientSession.findAll(m, AbstractButton.class))
				if (ResImg.TIP_TWAIN_SOURCE.equals(b.getToolTipText()))
					b.doClick();
		});
		TwainSettingsDlg settings = ClientSession.shownWindow(TwainSettingsDlg.class);
		StringBuilder listed = new StringBuilder();
		SwingUtilities.invokeAndWait(() -> {
			JComboBox<?> sources = ClientSession.find(settings, JComboBox.class);
			// Entries that are not TwainSource are skipped.
			for (int i = 0; i < sources.getItemCount(); i++)
				if (sources.getItemAt(i) instanceof TwainSource)
					listed.append(((TwainSource) sources.getItemAt(i)).getProductName()).append(';');
			// The dialog is disposed only after its list has been read.
			settings.dispose();
		});
		assertTrue(listed.toString(), listed.toString().contains("Stand-in scanner;"));
	}
}
