package cyrerex;

import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.plaf.basic.BasicButtonListener;

/**
 * Button listener of the look and feel's buttons: repaints on enter and exit so the rollover
 * image follows the mouse.
 */
public class RomexisButtonListener extends BasicButtonListener {

	public RomexisButtonListener(AbstractButton b) {
		super(b);
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		// The source is cast, so this listener belongs only on AbstractButtons; super updates the
		// rollover state first.
		super.mouseEntered(e);
		((AbstractButton) e.getSource()).repaint();
	}

	@Override
	public void mouseExited(MouseEvent e) {
		super.mouseExited(e);
		((AbstractButton) e.getSource()).repaint();
	}
}
