/*
 * Provides two static factories for panels aligned left and top that stack their children with a
 * BoxLayout, either vertically or horizontally.
 */
package sytavio.auxs;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class AuxStuff {
	/**
	 * Create vertically aligned JPanel
	 * @return JPanel with BoxLayout.Y_AXIS
	 */
	public static JPanel createVerticalBox() {
		JPanel tmp = new JPanel();
		tmp.setAlignmentX(Component.LEFT_ALIGNMENT);
		tmp.setAlignmentY(Component.TOP_ALIGNMENT);
		tmp.setLayout(new BoxLayout(tmp, BoxLayout.Y_AXIS));
		// A 10000 by 10000 maximum lets an enclosing BoxLayout stretch the panel well beyond its
		// preferred size instead of capping it there.
		Dimension size = new Dimension(10000, 10000);
		tmp.setMaximumSize(size);
		return tmp;
	}

	/**
	 * Create horizontally aligned JPanel
	 * @return JPanel with BoxLayout.X_AXIS
	 */
	public static JPanel createHorizontalBox() {
		JPanel tmp = new JPanel();
		tmp.setAlignmentX(Component.LEFT_ALIGNMENT);
		tmp.setAlignmentY(Component.TOP_ALIGNMENT);
		tmp.setLayout(new BoxLayout(tmp, BoxLayout.X_AXIS));
		Dimension size = new Dimension(10000, 10000);
		tmp.setMaximumSize(size);
		return tmp;
	}
}
