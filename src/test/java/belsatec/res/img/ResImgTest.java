package belsatec.res.img;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.swing.ImageIcon;

import org.junit.Test;

import belsatec.res.ResBase;

/**
 * The icons and cursors that the imaging windows ask for by file name resolve next to their
 * loader classes.
 */
public class ResImgTest {

	@Test
	public void iconsResolveByFileName() {
		// names as ImageControl, OverviewDlg and the print preview ask for them
		ImageIcon icon = ResImg.loadIcon("i_image_restore_16.png");
		assertNotNull(icon);
		// A positive width shows that the image data itself loaded.
		assertTrue(icon.getIconWidth() > 0);
		assertNotNull(ResImg.loadImage("i_snapshot_16.png"));
		assertNotNull(ResImg.getCursor("c_hand.gif"));
		assertNotNull(ResBase.loadIcon(ResBase.ICON_SORT_UP));
		// Looked up relative to ResBase's package.
		assertNotNull(ResBase.class.getResource("FirstPage.gif"));
	}

	@Test
	public void unknownIconIsNull() {
		// An unknown name gives null rather than an exception.
		assertNull(ResImg.loadIcon("no_such_icon.png"));
	}
}
