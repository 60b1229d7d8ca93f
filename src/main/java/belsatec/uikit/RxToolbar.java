/*
 * Toolbar whose minimum size keeps the preferred height but fixes the width at 100 pixels.
 */
package belsatec.uikit;

import java.awt.Dimension;

import javax.swing.JToolBar;

public class RxToolbar extends JToolBar {

	public RxToolbar(int orientation) {
		super(orientation);
	}

    public Dimension getMinimumSize() {
        Dimension d = getPreferredSize();
        d.width = 100;

        return d;
    }

}
