/*
 * Builds internal frames whose title bar is a RomexisInternalFrameTitlePane, and keeps that pane's
 * palette state in step with the frame's.
 */
package cyrerex;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalInternalFrameUI;

public class RomexisInternalFrameUI extends MetalInternalFrameUI
{
	private RomexisInternalFrameTitlePane titlePane;

	public RomexisInternalFrameUI(JInternalFrame frame)
	{
		super(frame);
	}

	public static ComponentUI createUI(JComponent c)
	{
		return new RomexisInternalFrameUI((JInternalFrame) c);
	}

	protected JComponent createNorthPane(JInternalFrame frame)
	{
		// the superclass still builds its own title pane; its result is discarded
		super.createNorthPane(frame);
		// The pane is kept in a field so setPalette can reach it.
		titlePane = new RomexisInternalFrameTitlePane(frame);
		return titlePane;
	}

	public void setPalette(boolean isPalette)
	{
		super.setPalette(isPalette);
		// Depends on createNorthPane having already assigned titlePane.
		titlePane.setPalette(isPalette);
	}

}
