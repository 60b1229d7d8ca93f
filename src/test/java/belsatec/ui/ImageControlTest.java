/*
 * Builds one ImageControl over a 400×300 grey gradient in a 200×150 cell, paints it into
 * off-screen images and sends synthetic mouse events to its image panel. The tests cover zoom and
 * pan, length, angle, profile and calibration measurements, and pixel edits with undo, redo and
 * revert. They read pixel values straight from the image raster and find the control's dialogs
 * with ClientSession.showingWindow, which needs the frame to be visible.
 */
package belsatec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Before;
import org.junit.Test;

import belsatec.client.ClientSession;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.typesg.ImageInfo;

/** One image cell as MainImageFrame makes it (with its title and toolbars): view, measure, adjust. */
public class ImageControlTest {

	private ImageControl m_Ctrl;
	private CDecodedImage m_Image;
	/** the main frame, which owns and places the cell's dialogs */
	private java.awt.Frame m_Frame = new java.awt.Frame();

	@Before
	public void setUp() throws Exception {
		// Each sample is (x+y)%200; for example (10,0) holds 10, which becomes 245 when inverted,
		// and no value reaches 200.
		BufferedImage bi = new BufferedImage(400, 300, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < 300; y++)
			for (int x = 0; x < 400; x++)
				bi.getRaster().setSample(x, y, 0, (x + y) % 200);
		m_Image = new CDecodedImage(new ImageInfo(), null);
		m_Image.setImage(bi);
		m_Ctrl = new ImageControl(m_Frame, null, false, true, 0, 0);
		m_Ctrl.setSize(200, 150);
		m_Ctrl.doLayout();
		m_Ctrl.setImage(m_Image, true);
		// the resize, which drops the view's scaled image, is handled on the event thread
		javax.swing.SwingUtilities.invokeAndWait(() -> { });
		// Paints once before the tests read the fitted zoom factor.
		paint();
	}

	private void paint() {
		JPanel panel = m_Ctrl.getImagePanel();
		// Painting into a throwaway image runs the panel's paint code without a screen.
		panel.paint(new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB).getGraphics());
	}

	private void mouse(int id, int x, int y, int clicks) {
		JPanel panel = m_Ctrl.getImagePanel();
		// Every event carries button 1 with its down mask; the click count is passed through.
		MouseEvent e = new MouseEvent(panel, id, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, x, y, clicks, false, MouseEvent.BUTTON1);
		panel.dispatchEvent(e);
	}

	@Test
	public void zoomInThenPanMovesTheView() {
		// The zoom after setup is the fit value; two zoom steps must go above it, and zoomToFit
		// must come back to it within 1e-9.
		double fit = m_Ctrl.getImageView().getZoomFactor();
		m_Ctrl.zoomInOnce();
		m_Ctrl.zoomInOnce();
		paint();
		assertTrue(m_Ctrl.getImageView().getZoomFactor() > fit);

		m_Ctrl.setPanMode(true);
		Point before = new Point(m_Ctrl.getImageView().getOffset());
		// In pan mode a drag of (-30,-20) screen pixels must move the view offset.
		mouse(MouseEvent.MOUSE_PRESSED, 100, 80, 1);
		mouse(MouseEvent.MOUSE_DRAGGED, 70, 60, 0);
		mouse(MouseEvent.MOUSE_RELEASED, 70, 60, 1);
		assertNotEquals(before, m_Ctrl.getImageView().getOffset());

		m_Ctrl.zoomToFit();
		paint();
		assertEquals(fit, m_Ctrl.getImageView().getZoomFactor(), 1e-9);
	}

	@Test
	public void measureLengthAddsTwoPointMeasurement() {
		// Attribute 20 is set to 0.1, the same pixel size that the implant test gives as 0.1 mm.
		m_Image.getCImage().replaceAttribute(20, 0.1);
		m_Ctrl.setPolyMeasure(false);
		m_Ctrl.setMeasureLengthMode(true);
		// The first press and release sets the start point, and the move followed by the second
		// press and release sets the end, which gives two vertices.
		mouse(MouseEvent.MOUSE_PRESSED, 20, 20, 1);
		mouse(MouseEvent.MOUSE_RELEASED, 20, 20, 1);
		mouse(MouseEvent.MOUSE_MOVED, 120, 20, 0);
		mouse(MouseEvent.MOUSE_PRESSED, 120, 20, 1);
		mouse(MouseEvent.MOUSE_RELEASED, 120, 20, 1);

		CAnnotation length = null;
		for (CAnnotation cann : m_Image.getCImage().getCAnnotations())
			if (cann.getType() == CAnnotation.TYPE_MEASURE_LENGTH)
				length = cann;
		assertNotNull(length);
		assertEquals(2, length.getVertices().size());
	}

	@Test
	public void invertUndoRedoAndRevert() {
		int orig = m_Image.getImage().getRaster().getSample(10, 0, 0);
		m_Ctrl.invert();
		assertEquals(255 - orig, m_Image.getImage().getRaster().getSample(10, 0, 0));
		m_Ctrl.editUndo();
		assertEquals(orig, m_Image.getImage().getRaster().getSample(10, 0, 0));
		m_Ctrl.editRedo();
		assertEquals(255 - orig, m_Image.getImage().getRaster().getSample(10, 0, 0));
		// Revert restores the original sample even after redo has applied the inversion again.
		m_Ctrl.revertToOriginal();
		assertEquals(orig, m_Image.getImage().getRaster().getSample(10, 0, 0));
	}

	@Test
	public void brightnessFromItsDialogIsUndone() {
		// Shows the frame so the dialog it owns can appear and be found.
		m_Frame.setVisible(true);
		int orig = m_Image.getImage().getRaster().getSample(10, 0, 0);
		m_Ctrl.setAdjustContrastBrightnessMode(true, true);
		ContrastBrightnessDlg dlg = ClientSession.showingWindow(ContrastBrightnessDlg.class);
		ClientSession.findAll(dlg.getContentPane(), javax.swing.JSlider.class).getLast().setValue(40); // brightness
		dlg.onOK();
		assertTrue(m_Image.getImage().getRaster().getSample(10, 0, 0) > orig);
		m_Ctrl.editUndo();
		assertEquals(orig, m_Image.getImage().getRaster().getSample(10, 0, 0));
	}

	@Test
	public void dragChangesContrastAndBrightnessTogether() {
		m_Frame.setVisible(true);
		m_Ctrl.setAdjustContrastBrightnessMode(true, true);
		ContrastBrightnessDlg dlg = ClientSession.showingWindow(ContrastBrightnessDlg.class);
		dlg.mouseDragged(10, 20); // brightness +10, contrast +20
		// The last slider, brightness, must read the +10 from the drag.
		assertEquals(10, ClientSession.findAll(dlg.getContentPane(), javax.swing.JSlider.class).getLast().getValue());
		dlg.onCancel();
	}

	@Test
	public void placesAnImplantOfItsLengthWhereClicked() {
		m_Image.getCImage().replaceAttribute(20, 0.1); // 0.1 mm a pixel
		m_Ctrl.setImplantAddingMode(new sellemex.types.CImplantLib(10.0, 1.0, 4.0, 3.5, java.awt.Color.RED));
		mouse(MouseEvent.MOUSE_CLICKED, 100, 75, 1);
		sellemex.typesg.Implant implant = m_Image.getCImage().getImplants().getFirst().getImplant();
		// 10 mm at 0.1 mm a pixel is 100 image pixels between occlusal and apical Y.
		assertEquals(100.0, implant.getApicalY() - implant.getOcclusalY(), 0.5); // 10 mm down from the click
	}

	/**
	 * The move comes first so the tool sees the pointer at the point before the press.
	 */
	private void click(int x, int y) {
		mouse(MouseEvent.MOUSE_MOVED, x, y, 0);
		mouse(MouseEvent.MOUSE_PRESSED, x, y, 1);
		mouse(MouseEvent.MOUSE_RELEASED, x, y, 1);
	}

	private void drag(int x1, int y1, int x2, int y2) {
		mouse(MouseEvent.MOUSE_PRESSED, x1, y1, 1);
		mouse(MouseEvent.MOUSE_DRAGGED, x2, y2, 0);
		mouse(MouseEvent.MOUSE_RELEASED, x2, y2, 1);
	}

	/**
	 * Returns the last listed annotation of the type, or null when there is none.
	 */
	private CAnnotation last(int type) {
		CAnnotation found = null;
		for (CAnnotation cann : m_Image.getCImage().getCAnnotations())
			if (cann.getType() == type)
				found = cann;
		return found;
	}

	@Test(timeout = 60000)
	public void measuresAngleProfileRoiAndCalibration() throws Exception {
		m_Ctrl.setMeasureAngleMode(true);
		click(20, 90);
		click(60, 90);
		click(60, 50);
		assertEquals(3, last(CAnnotation.TYPE_MEASURE_ANGLE).getVertices().size());

		// the profile dialog plots the grey values along the drawn line
		m_Frame.setVisible(true);
		m_Ctrl.setMeasureProfileMode(true);
		drag(20, 50, 120, 50);
		sellemex.typesg.Annotation line = last(CAnnotation.TYPE_PROFILE).getAnnotation();
		LineProfileDlg profile = ClientSession.showingWindow(LineProfileDlg.class);
		// The profile holds one value for each pixel from X1 to X2 inclusive, and its last entry
		// is the raster sample at (X2, Y1); the line is horizontal, so Y1 is its row.
		assertEquals(line.getX2() - line.getX1() + 1, profile.m_PlotLUTable.length);
		assertEquals(m_Image.getImage().getRaster().getSample(line.getX2(), line.getY1(), 0), profile.m_PlotLUTable[line.getX2() - line.getX1()]);
		profile.onCancel();
		paint();

		// an image operation works inside the region only
		m_Ctrl.setAdjustROIs(true);
		// The samples 5 pixels inside and 5 pixels outside the region's top-left corner are
		// compared before and after inverting.
		drag(50, 40, 100, 90);
		sellemex.typesg.Annotation roi = last(CAnnotation.TYPE_ROI).getAnnotation();
		int inside = m_Image.getImage().getRaster().getSample(roi.getX1() + 5, roi.getY1() + 5, 0);
		int outside = m_Image.getImage().getRaster().getSample(roi.getX1() - 5, roi.getY1() - 5, 0);
		m_Ctrl.invert();
		assertEquals(255 - inside, m_Image.getImage().getRaster().getSample(roi.getX1() + 5, roi.getY1() + 5, 0));
		assertEquals(outside, m_Image.getImage().getRaster().getSample(roi.getX1() - 5, roi.getY1() - 5, 0));
		paint();

		// a line of 100 screen pixels is given as 10 mm: a double click ends it and asks for its length
		m_Ctrl.setCalibrationMode(true);
		click(20, 20);
		click(120, 20);
		// The double-click release is posted to the event thread, so the length dialog it opens
		// blocks there and not on the test thread.
		SwingUtilities.invokeLater(() -> mouse(MouseEvent.MOUSE_RELEASED, 120, 20, 2));
		JOptionPane pane = null;
		while (pane == null) {
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w.isShowing() && ClientSession.find(w, JOptionPane.class) != null)
					pane = ClientSession.find(w, JOptionPane.class);
		}
		final JOptionPane answer = pane;
		// Enters "10" and presses OK on the event thread, then waits for both to run.
		SwingUtilities.invokeAndWait(() -> {
			ClientSession.find(answer, JTextComponent.class).setText("10");
			ClientSession.click(answer, javax.swing.UIManager.getString("OptionPane.okButtonText"));
		});
		// Polls while the attribute reads below zero, that is until calibration has stored a
		// value.
		while (m_Image.getCImage().getDoubleAttrib(20) < 0)
			Thread.sleep(20);
		// 100 screen pixels at zoom z cover 100/z image pixels, so 10 mm gives 10·z/100 mm a
		// pixel; for example z = 0.5 gives 0.05. The check allows 5%.
		double pixels = 100 / m_Ctrl.getImageView().getZoomFactor();
		assertEquals(10 / pixels, m_Image.getCImage().getDoubleAttrib(20), 0.05 * 10 / pixels);
	}
}
