package renvitec.module;

import static org.junit.Assert.assertTrue;

import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import belsatec.client.ClientSession;
import belsatec.res.img.ResImg;
import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;
import renvitec.ui.IntraNavigatorPanel;
import sellemex.typesg.ImageInfo;

/** The 2D module's overview: the intraoral images of the dates ticked and of the teeth chosen in the tooth navigator. */
public class XRayModuleBrowseTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The browser's heading: category, dates and count of the images shown. */
	static String shown(XRayModule m) {
		for (JLabel label : ClientSession.findAll(m.m_OverviewPanel, JLabel.class))
			if (String.valueOf(label.getText()).startsWith("<html>"))
				return label.getText();
		return null;
	}

	/** Clicks the first button whose text starts with the given text, or whose tip it is. */
	static void press(Container c, String text) {
		for (AbstractButton b : ClientSession.findAll(c, AbstractButton.class))
			if (String.valueOf(b.getText()).startsWith(text) || text.equals(b.getToolTipText())) {
				b.doClick();
				return;
			}
	}

	@Test(timeout = 60000)
	public void showsTheIntraoralImagesOfTheTickedDatesAndChosenTeeth() throws Exception {
		XRayModule m = XRayModuleTest.module();
		int old = XRayModuleImagesTest.importPng(m, tmp.getRoot(), "old.png", 3);
		int now = XRayModuleImagesTest.importPng(m, tmp.getRoot(), "now.png", 3);
		for (int id : new int[] { old, now }) { // tooth 11 taken in 2019, tooth 46 today
			ImageInfo info = new ImageInfo(m.m_ImgContext.findImage(id).getImageInfo());
			info.setToothMask(id == old ? 1 << 7 : 1 << 29);
			info.setImageDate(id == old ? 20190315 : info.getImageDate());
			m.m_ImagingProxy.updateImageInfo(m.m_ImgContext.findImage(id).getImageInfo(), info);
		}
		String then = RxTimeTools.formatDate(20190315);
		String today = RxTimeTools.formatDate(m.m_ImgContext.findImage(now).getImageInfo().getImageDate());
		SwingUtilities.invokeAndWait(() -> {
			m.refreshImageListInCurrentThread(true, false);
			press(m.m_OverviewPanel, RxText.L_INTRA);
			press(m.m_OverviewPanel, "2019");
		});
		assertTrue(shown(m), !shown(m).contains(then) && shown(m).contains(today));
		SwingUtilities.invokeAndWait(() -> {
			press(m.m_OverviewPanel, "2019");
			IntraNavigatorPanel navigator = ClientSession.find(m.m_OverviewPanel, IntraNavigatorPanel.class);
			ClientSession.findAll(navigator, JToggleButton.class).get(7).doClick(); // tooth 11
		});
		assertTrue(shown(m), shown(m).contains(then + ", 1 "));
		SwingUtilities.invokeAndWait(() -> press(m.m_OverviewPanel, ResImg.L_BROWSER_FILMSTRIP));
		assertTrue("the filmstrip keeps the intraoral images: " + shown(m), shown(m).contains(then + ", 1 "));
	}
}
