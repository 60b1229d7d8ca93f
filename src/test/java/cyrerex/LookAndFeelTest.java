/*
 * Installs the custom look and feel, then checks that buttons and combo boxes get its delegates. A
 * spread of standard widgets is painted into an offscreen image, so any exception thrown while a
 * delegate paints fails the test. Nothing about the painted pixels is asserted. A second test
 * paints a left-placed tabbed pane with zero, one and then two tabs.
 */
package cyrerex;

import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.UIManager;

import org.junit.Test;

import cyrerex.datatips.DataTipManager;

/**
 * The look and feel installs and its delegates paint the common widgets.
 */
public class LookAndFeelTest {

	/**
	 * Gives the component a fixed 120×40 size and lays out its children before painting. The image
	 * has the same size.
	 */
	private static void paint(JComponent c) {
		c.setSize(new Dimension(120, 40));
		c.doLayout();
		BufferedImage img = new BufferedImage(120, 40, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		c.paint(g);
		// Disposes the image's graphics, which the test created itself.
		g.dispose();
	}

	@Test
	public void installsAndPaintsWidgets() throws Exception {
		UIManager.setLookAndFeel(new RomexisLookAndFeel());
		JButton b = new JButton("OK");
		assertTrue(b.getUI() instanceof RomexisButtonUI);
		JToggleButton t = new JToggleButton("On");
		t.setSelected(true);
		JComboBox<String> cb = new JComboBox<String>(new String[] { "a", "b" });
		assertTrue(cb.getUI() instanceof RomexisComboBoxUI);
		JTable table = new JTable(new Object[][] { { "x", "y" } }, new Object[] { "A", "B" });
		// The table is registered with the data-tip manager before painting, so it is painted
		// while registered.
		DataTipManager.get().register(table);
		JComponent[] all = { b, t, cb, new JCheckBox("c", true), new JLabel("l"), new JMenuItem("m"),
				new JProgressBar(), new JScrollPane(new JList<String>(new String[] { "1" })), new JTree(), table,
				table.getTableHeader() };
		for (JComponent c : all) {
			paint(c);
		}
		// The button is painted a second time while disabled, so the delegate's disabled state is
		// drawn too.
		b.setEnabled(false);
		paint(b);
	}

	@Test
	public void leftTabsPaintAsTabsAreAdded() throws Exception {
		UIManager.setLookAndFeel(new RomexisLookAndFeel());
		JTabbedPane tabs = new JTabbedPane(JTabbedPane.LEFT);
		new JPanel().add(tabs); // a pane always sits in a parent
		paint(tabs); // no tab yet
		tabs.addTab("one", new JLabel("1"));
		paint(tabs);
		tabs.addTab("two", new JLabel("2"));
		// Selecting index 1 paints the pane with a tab other than the first one selected.
		tabs.setSelectedIndex(1);
		paint(tabs);
	}
}
