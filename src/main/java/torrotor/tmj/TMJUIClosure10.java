/*
 * Mouse handler that toggles panel slot 2 of the UI's panel FIFO, based on whether the TMJ panel
 * is visible.
 */
package torrotor.tmj;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

// show or hide panel
class TMJUIClosure10 extends MouseAdapter
{
	final TMJUI ui;
	TMJUIClosure10(TMJUI ui)
	{
		this.ui = ui;
	}

	public void mousePressed(MouseEvent me)
	{
		if (ui.m_TMJPanel.isVisible())
		{
			ui.m_PanelFiFo.close(2);
		}
		else
		{
			// With no voxel data, the press is ignored.
			if (ui.m_VoxelCube.dataAvailable() == true)
				ui.m_PanelFiFo.open(2);
		}
	}
}
