/*
 * Checks that a page header and footer each take height off the page body but not its width, and
 * that objects in the body are placed below the header. It also checks that the print preview
 * pages through a two-page document with its footer drawn, and that a visual component whose panel
 * is not on screen still places its children. Sizes are given in inches and read back as points,
 * at 72 per inch.
 */
package belsatec.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import belsatec.client.ClientSession;
import ralradex.types.RxSettings;

/**
 * The print header and footer take their height off the page body, and the body's objects are
 * laid out below the header; the preview shows the pages with them.
 */
public class PageHeaderTest {

	@Test
	public void headerAndFooterShrinkTheBody() {
		PFPage page = new PFPage(); // Letter, one inch margins: 6.5 by 9 inches inside
		assertEquals(9.0, page.getPrintableAreaSize().getHeight().getUnits(), 1e-9);

		// The header takes one inch: the printable height goes from 9 to 8 inches.
		RomexisHeader.setRomexisHeader(page, "Treatment plan", false);
		assertEquals(8.0, page.getPrintableAreaSize().getHeight().getUnits(), 1e-9);

		RomexisHeader.setFooter(new BufferedImage(400, 100, BufferedImage.TYPE_INT_RGB));
		RxSettings.replaceGN(502, 1);
		// The footer is added only after its image and setting 502 are in place, and it takes one
		// more inch, leaving 7 by 6.5 inches.
		RomexisHeader.setRomexisFooter(page);
		assertEquals(7.0, page.getPrintableAreaSize().getHeight().getUnits(), 1e-9);
		assertEquals(6.5, page.getPrintableAreaSize().getWidth().getUnits(), 1e-9);

		PFFrame box = new PFFrame();
		box.setSize(new PFSize(new PFInchUnit(1), new PFInchUnit(1)));
		box.setPosition(new PFPoint(new PFInchUnit(0.5), new PFInchUnit(0)));
		page.add(box);
		// A Letter page at 72 points per inch is 612 by 792; the frame's drawing origin is read
		// only after the page is printed into it.
		BufferedImage img = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		page.print(g, new PageFormat(), 0);
		g.dispose();
		// top margin and header: two inches down; left margin and position: 1.5 inches right
		assertEquals(144.0, box.getDrawingOrigin().getY().getPoints(), 1e-9);
		assertEquals(108.0, box.getDrawingOrigin().getX().getPoints(), 1e-9);
	}

	@Test(timeout = 60000)
	public void previewPagesThroughTheDocumentWithItsFooter() throws Exception {
		RomexisHeader.setFooter(new BufferedImage(400, 100, BufferedImage.TYPE_INT_RGB)); // all black
		RxSettings.replaceGN(502, 1);
		final PFDocument document = new PFDocument();
		for (int i = 0; i < 2; i++) {
			PFPage page = new PFPage();
			RomexisHeader.setRomexisFooter(page);
			document.addPage(page);
		}
		final int[] closedWith = { -1 };
		// printPreview runs later on the event thread, so this thread can find its window while
		// the call is pending; closedWith stays -1 until it returns.
		SwingUtilities.invokeLater(() -> closedWith[0] = document.printPreview(null));
		PFPrintPreview shown = ClientSession.shownWindow(PFPrintPreview.class);
		final String[] pageNumber = new String[1];
		final int[] black = new int[1];
		SwingUtilities.invokeAndWait(() -> {
			// One click of the next-page button moves from page 1 to page 2, which the page field
			// then shows.
			for (JButton b : ClientSession.findAll(shown, JButton.class))
				if ("nextPage".equals(b.getActionCommand()))
					b.doClick();
			pageNumber[0] = ClientSession.find(shown, JTextField.class).getText();
			// Each page panel is painted into an image, and the black pixels on the row nine
			// tenths of the way down are counted, where the footer is drawn.
			for (JPanel panel : ClientSession.findAll(shown, JPanel.class))
				if (panel.getClass().getName().endsWith("$PagePanel")) {
					BufferedImage img = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
					panel.paint(img.getGraphics());
					for (int x = 0; x < img.getWidth(); x++)
						black[0] += (img.getRGB(x, img.getHeight() * 9 / 10) & 0xFFFFFF) == 0 ? 1 : 0;
				}
			ClientSession.click(shown, "Close");
		});
		assertEquals("2", pageNumber[0]);
		assertTrue(black[0] > 0); // the footer line near the bottom of the page
		// Close ends printPreview, whose result is set on the event thread, so this thread polls
		// until it is set.
		while (closedWith[0] < 0)
			Thread.sleep(20);
		assertEquals(belsatec.uikit.RxDialog.IDCANCEL, closedWith[0]);
	}

	/** A component that is not on screen gives no image to print; its children still print. */
	@Test
	public void componentNotOnScreenStillPrintsItsChildren() {
		JPanel panel = new JPanel();
		panel.setSize(100, 50);
		PFVisualComponent odonto = new PFVisualComponent();
		odonto.setComponent(panel);
		odonto.setSize(new PFSize(new PFInchUnit(2), new PFInchUnit(1)));
		odonto.setPosition(new PFPoint(new PFInchUnit(1), new PFInchUnit(1)));
		// The frame sits 0.5 inch inside a component placed at 1 inch, so after printing its x
		// origin is 1.5 inches, which is 108 points.
		PFFrame box = new PFFrame();
		box.setSize(new PFSize(new PFInchUnit(1), new PFInchUnit(1)));
		box.setPosition(new PFPoint(new PFInchUnit(0.5), new PFInchUnit(0)));
		odonto.add(box);
		Graphics2D g = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB).createGraphics();
		odonto.print(g);
		g.dispose();
		assertEquals(108.0, box.getDrawingOrigin().getX().getPoints(), 1e-9);
	}
}
