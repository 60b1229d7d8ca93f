package belsatec.printing;

import static org.junit.Assert.assertEquals;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;

import org.junit.Test;

import ralradex.types.RxSettings;

/**
 * The print header and footer take their height off the page body, and the body's objects are
 * laid out below the header.
 */
public class PageHeaderTest {

	@Test
	public void headerAndFooterShrinkTheBody() {
		PFPage page = new PFPage(); // Letter, one inch margins: 6.5 by 9 inches inside
		assertEquals(9.0, page.getPrintableAreaSize().getHeight().getUnits(), 1e-9);

		RomexisHeader.setRomexisHeader(page, "Treatment plan", false);
		assertEquals(8.0, page.getPrintableAreaSize().getHeight().getUnits(), 1e-9);

		RomexisHeader.setFooter(new BufferedImage(400, 100, BufferedImage.TYPE_INT_RGB));
		RxSettings.replaceGN(502, 1);
		RomexisHeader.setRomexisFooter(page);
		assertEquals(7.0, page.getPrintableAreaSize().getHeight().getUnits(), 1e-9);
		assertEquals(6.5, page.getPrintableAreaSize().getWidth().getUnits(), 1e-9);

		PFFrame box = new PFFrame();
		box.setSize(new PFSize(new PFInchUnit(1), new PFInchUnit(1)));
		box.setPosition(new PFPoint(new PFInchUnit(0.5), new PFInchUnit(0)));
		page.add(box);
		BufferedImage img = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		page.print(g, new PageFormat(), 0);
		g.dispose();
		// top margin and header: two inches down; left margin and position: 1.5 inches right
		assertEquals(144.0, box.getDrawingOrigin().getY().getPoints(), 1e-9);
		assertEquals(108.0, box.getDrawingOrigin().getX().getPoints(), 1e-9);
	}
}
