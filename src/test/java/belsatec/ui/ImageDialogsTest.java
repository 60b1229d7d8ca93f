/*
 * Tests the layout chooser, the grid chooser and the image properties dialog without a server. The
 * grid chooser reports a picked cell to an IGridSizeReceiver and closes when its owner is clicked.
 * The properties dialog runs over a proxy server and a decoded gray PNG, and the tests read its
 * private fields by reflection.
 */
package belsatec.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Test;

import belsatec.client.ClientSession;
import belsatec.res.img.ResImg;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.ImageLayout;
import sellemex.typesg.ImageInfo;

/** The layout and grid choosers hand back what the user picks; image properties keep comments and diagnosis. */
public class ImageDialogsTest
{
	/**
	 * Searches only the fields declared by the runtime class itself, not its superclasses.
	 */
	private static Object field(Object o, String name) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void layoutChooserReturnsTheCustomColumnLayout()
	{
		// The dialog starts from layout {2, 3} of type 2, and the column layout's Custom button
		// must hand back exactly that.
		LayoutChooserDlg dlg = new LayoutChooserDlg(null, new ImageLayout(new int[] { 2, 3 }, 2));
		AbstractButton column = null; // the column layout's custom button comes after the row layout's
		for (AbstractButton b : ClientSession.findAll(dlg.getContentPane(), AbstractButton.class))
			if (ResImg.L_CUSTOM.equals(b.getText()))
				column = b;
		column.doClick();
		assertEquals(2, dlg.getSelectedLayout().getLayoutType());
		assertArrayEquals(new int[] { 2, 3 }, dlg.getSelectedLayout().getLayout());
	}

	@Test
	public void gridChooserSendsTheCellsSize() throws Exception
	{
		final int[] size = new int[2];
		GridSelectionDlg dlg = new GridSelectionDlg(null, new IGridSizeReceiver() {
			public void setGridSize(int x, int y) { size[0] = x; size[1] = y; }
			public void removeGlassPanel() { }
		}, null, 4, 3, 20);
		// With four cells to a row, index 9 is row 2, column 1 counted from zero, which is
		// reported one-based as 2 by 3.
		JComponent cell = (JComponent) ((List<?>) field(dlg, "m_Grid")).get(9); // second column, third row
		cell.dispatchEvent(new MouseEvent(cell, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false));
		assertArrayEquals(new int[] { 2, 3 }, size);
	}

	@Test(timeout = 60000)
	public void gridChooserClosesOnAClickOutsideIt() throws Exception
	{
		final JFrame owner = new JFrame();
		final GridSelectionDlg[] dlg = new GridSelectionDlg[1];
		SwingUtilities.invokeAndWait(() -> {
			owner.setBounds(0, 0, 300, 300);
			owner.setVisible(true);
		});
		// Focus is awaited first on the owner and then on the dialog, so the robot's click at
		// (150, 150) lands on the owner, outside the dialog at x 400.
		while (!owner.isFocused())
			Thread.sleep(20);
		SwingUtilities.invokeAndWait(() -> {
			dlg[0] = new GridSelectionDlg(owner, new IGridSizeReceiver() {
				public void setGridSize(int x, int y) { }
				public void removeGlassPanel() { }
			}, null, 4, 3, 20);
			dlg[0].setLocation(400, 0);
			dlg[0].setVisible(true);
		});
		while (!dlg[0].isFocused())
			Thread.sleep(20);
		Robot robot = new Robot();
		robot.mouseMove(150, 150);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		// The test polls up to 100 times at 50 ms, five seconds in all; both windows are then
		// disposed on the event thread before the assertion, so none stays open if it fails.
		for (int i = 0; i < 100 && dlg[0].isDisplayable(); i++)
			Thread.sleep(50);
		boolean open = dlg[0].isDisplayable();
		SwingUtilities.invokeAndWait(() -> { dlg[0].dispose(); owner.dispose(); });
		assertFalse(open);
	}

	private static CDecodedImage grayImage() throws Exception
	{
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_BYTE_GRAY), "png", png);
		ImageInfo info = new ImageInfo();
		info.setImageFormat("png");
		info.setImageType(1);
		CDecodedImage image = new CDecodedImage(info, png.toByteArray());
		image.decode();
		image.getCImage().setAttributes(new LinkedList<sellemex.typesg.ImageAttrib>());
		return image;
	}

	private ImgPropertiesDlg propertiesDialog(CDecodedImage image)
	{
		IImagingProxy server = (IImagingProxy) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IImagingProxy.class }, (p, m, a) -> m.getReturnType() == LinkedList.class ? new LinkedList<Object>() : null);
		return new ImgPropertiesDlg(null, server, null, null, image);
	}

	@Test
	public void imagePropertiesKeepCommentsAndDiagnosis() throws Exception
	{
		CDecodedImage image = grayImage();
		ImgPropertiesDlg dlg = propertiesDialog(image);
		((JTextComponent) field(dlg, "m_CommentsField")).setText("caries 36");
		((JTextComponent) field(dlg, "m_DiagTextArea")).setText("K02.1");
		dlg.onOK();
		// The comments are stored as the string attribute of type 2, and the diagnosis has its own
		// field.
		assertEquals("caries 36", image.getCImage().getStringAttrib(2, ""));
		assertEquals("K02.1", image.getCImage().getDiagnose());
	}

	@Test(timeout = 60000)
	public void imagePropertiesStayOpenOnAPixelSizeThatIsNoNumber() throws Exception
	{
		ImgPropertiesDlg dlg = propertiesDialog(grayImage());
		((JTextComponent) field(dlg, "m_PixelSizeField")).setText("12a");
		// onOK runs on its own thread because it shows an error box; answerBoxesUntilEnd answers
		// boxes until that thread ends and returns the shown box's message type.
		Thread ok = new Thread(dlg::onOK);
		ok.start();
		assertEquals(JOptionPane.ERROR_MESSAGE, ClientSession.answerBoxesUntilEnd(ok));
		assertNotNull(field(dlg, "m_CDImageStack")); // onOK stopped before it closes the dialog
	}
}
