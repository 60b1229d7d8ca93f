package sytavio.auxs;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

import org.junit.Test;

/** The box layout of the perio charting buttons: the sizes a box reports to the layout it is placed in. */
public class BetterBoxLayoutTest {

	/** A row placed in a column box is given no more than the largest size of its parts. */
	@Test
	public void nestedRowGrowsNoLargerThanItsParts() {
		JPanel column = new JPanel();
		column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
		JPanel row = BetterBoxLayout.createHorizontalBox();
		row.add(BetterBoxLayout.createRigidArea(50, 20));
		column.add(row);
		column.setSize(200, 200);
		column.doLayout();
		assertEquals(new Dimension(50, 20), row.getSize());
	}
}
