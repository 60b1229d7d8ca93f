/*
 * Mouse handler that toggles FIFO panel slot 4 from its own flag, not from a component's
 * visibility.
 */
package torrotor.tmj;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

// show or hide panel
class TMJUIClosure12 extends MouseAdapter
{
	final TMJUI ui;
	/**
	 * Starts true, so the first press closes slot 4.
	 */
	boolean isVisible = true;

	TMJUIClosure12(TMJUI ui)
	{
		this.ui = ui;
	}

	public void mousePressed(MouseEvent me)
	{
		if (isVisible)
		{
			ui.m_PanelFiFo.close(4);
		}
		else
		{
			ui.m_PanelFiFo.open(4);
		}
		isVisible = !isVisible;
	}
}
