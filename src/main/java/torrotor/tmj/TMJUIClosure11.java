/*
 * Mouse handler that toggles panel slot 3 of the UI's panel FIFO, based on whether the renderer
 * panel is visible.
 */
package torrotor.tmj;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

// show or hide panel
class TMJUIClosure11 extends MouseAdapter
{
	final TMJUI ui;
	TMJUIClosure11(TMJUI ui)
	{
		this.ui = ui;
	}

	public void mousePressed(MouseEvent me)
	{
		if (ui.m_RendPanel.isVisible())
		{
			ui.m_PanelFiFo.close(3);
		}
		else
		{
			// With no voxel data, the press is ignored.
			if (ui.m_VoxelCube.dataAvailable() == true)
				ui.m_PanelFiFo.open(3);
		}
	}
}
