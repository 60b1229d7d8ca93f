package belsatec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import org.junit.Before;
import org.junit.Test;

import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.typesg.ImageInfo;

/** One image cell as MainImageFrame makes it (with its title and toolbars): view, measure, adjust. */
public class ImageControlTest {

	private ImageControl m_Ctrl;
	private CDecodedImage m_Image;

	@Before
	public void setUp() {
		BufferedImage bi = new BufferedImage(400, 300, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < 300; y++)
			for (int x = 0; x < 400; x++)
				bi.getRaster().setSample(x, y, 0, (x + y) % 200);
		m_Image = new CDecodedImage(new ImageInfo(), null);
		m_Image.setImage(bi);
		m_Ctrl = new ImageControl(null, null, false, true, 0, 0);
		m_Ctrl.setSize(200, 150);
		m_Ctrl.doLayout();
		m_Ctrl.setImage(m_Image, true);
		paint();
	}

	private void paint() {
		JPanel panel = m_Ctrl.getImagePanel();
		panel.paint(new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB).getGraphics());
	}

	private void mouse(int id, int x, int y, int clicks) {
		JPanel panel = m_Ctrl.getImagePanel();
		MouseEvent e = new MouseEvent(panel, id, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, x, y, clicks, false, MouseEvent.BUTTON1);
		panel.dispatchEvent(e);
	}

	@Test
	public void zoomInThenPanMovesTheView() {
		double fit = m_Ctrl.getImageView().getZoomFactor();
		m_Ctrl.zoomInOnce();
		m_Ctrl.zoomInOnce();
		paint();
		assertTrue(m_Ctrl.getImageView().getZoomFactor() > fit);

		m_Ctrl.setPanMode(true);
		Point before = new Point(m_Ctrl.getImageView().getOffset());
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
		m_Image.getCImage().replaceAttribute(20, 0.1);
		m_Ctrl.setPolyMeasure(false);
		m_Ctrl.setMeasureLengthMode(true);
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
		m_Ctrl.revertToOriginal();
		assertEquals(orig, m_Image.getImage().getRaster().getSample(10, 0, 0));
	}

	@Test
	public void placesAnImplantOfItsLengthWhereClicked() {
		m_Image.getCImage().replaceAttribute(20, 0.1); // 0.1 mm a pixel
		m_Ctrl.setImplantAddingMode(new sellemex.types.CImplantLib(10.0, 1.0, 4.0, 3.5, java.awt.Color.RED));
		mouse(MouseEvent.MOUSE_CLICKED, 100, 75, 1);
		sellemex.typesg.Implant implant = m_Image.getCImage().getImplants().getFirst().getImplant();
		assertEquals(100.0, implant.getApicalY() - implant.getOcclusalY(), 0.5); // 10 mm down from the click
	}
}
