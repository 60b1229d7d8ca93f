package torrotor.panoramic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

import org.junit.Test;

import torrotor.ui.IPrintablePanel;

/** Saving the shown panels as 2D images (the quickshot and the save dialog). */
public class ViewSaverTest {

	/** A panel showing a 30 x 20 slice, bright on its left half, at the given screen zoom. */
	static class Panel implements IPrintablePanel {
		final String m_Key;
		final double m_Zoom;
		int m_Accessories = 0;

		Panel(String key, double zoom) {
			m_Key = key;
			m_Zoom = zoom;
		}

		/**
		 * The zoomed flag is ignored. Each call paints a fresh image whose columns 0..14 are white
		 * and the rest black.
		 */
		public BufferedImage getImage(boolean zoomed) {
			BufferedImage image = new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
			Graphics g = image.getGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, 15, 20);
			return image;
		}
		public BufferedImage getImage16(boolean zoomed) { return getImage(zoomed); }
		public void paintCursors(Graphics2D g2, double scale, int w, int h, boolean hor, boolean ver, boolean[] dirs) { }
		public void paintScaleX(Graphics g, int x, int y, int w, int v, double s, boolean r, double o, boolean wo) { }
		public void paintScaleY(Graphics g, int x, int y, int h, int v, double s, boolean r, double o, boolean wo) { }
		/**
		 * Counts calls, so the test can see accessories painted once.
		 */
		public void paintAccessories(Graphics2D g2, int x, int y, boolean print, boolean color) { m_Accessories++; }
		public void paintOrientationLabels(Graphics2D g2, int w, int h, int o, int a, int off) { }
		public String getModuleKey() { return m_Key; }
		public double getDistance() { return 1.0; }
		public double getThickness() { return 0.5; }
		public double getFullRangeInMM() { return 0; }
		public void setFullRangePrintPosition(int position) { }
		public double getPositionInMM() { return 0; }
		public double getFocusInMM() { return 0; }
		public Object[] getOrientationInfo() { return null; }
		public double getScale() { return m_Zoom; }
	}

	/** A group of two panels becomes one image of both, doubled in size, with the group's info. */
	@Test
	public void aGroupBecomesOneLargeImageWithItsInfo() {
		Panel left = new Panel("PA", 1.5), right = new Panel("PA", 1.5);
		ViewSaver saver = new ViewSaver(false);
		saver.setDataParameters(0.2, 30);
		saver.setDefaultOptions(true, true, true, false, false);
		saver.addPanelGroup(new IPrintablePanel[] { left, right }, 1, true, false, false, false);
		saver.addPanelGroup(new IPrintablePanel[] { new Panel("PP", 1.5) }, 1, false, true, false, false);

		Vector<BufferedImage> images = saver.getPrintableImages();

		// There are two groups but only one image.
		assertEquals(1, images.size());
		BufferedImage image = images.get(0);
		// Two 30-pixel panels doubled give 120 by 40.
		assertEquals(2 * 2 * 30, image.getWidth());
		assertEquals(2 * 20, image.getHeight());
		// the second panel starts at x 60, bright on its left half
		assertEquals(0xffffff, image.getRGB(60 + 5, 10) & 0xffffff);
		assertEquals(0, image.getRGB(60 + 45, 10) & 0xffffff);
		assertEquals(1, left.m_Accessories);
		Object[] info = saver.getPrintablePanelInfos()[0];
		assertEquals(5, info[0]);
		// 0.5 is the thickness every Panel here reports.
		assertEquals(0.5, (Double) info[2], 1e-9);
		assertEquals(Boolean.FALSE, info[8]);
	}

	/** Printed as shown, panels at different zooms have no one pixel size. */
	@Test
	public void panelsAtDifferentZoomsAreIncoherentAsShown() {
		ViewSaver saver = new ViewSaver(true);
		saver.setDefaultOptions(false, false, false, false, true);
		saver.addPanelGroup(new IPrintablePanel[] { new Panel("X", 1.0), new Panel("X", 2.0) }, 1, true, false, false, false);

		// Two panels at zooms 1 and 2 give two images, not one combined.
		assertEquals(2, saver.getPrintableImages().size());
		assertTrue(saver.hasIncoherentScale());
		// 2.0 is the zoom of the second panel.
		assertEquals(2.0, (Double) saver.getPrintablePanelInfos()[1][7], 1e-9);
	}
}
