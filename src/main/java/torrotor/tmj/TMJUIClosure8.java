/*
 * Mouse handler that toggles panel slot 0 of the UI's panel FIFO, based on whether the adjust
 * panel is visible.
 */
package torrotor.tmj;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

// show or hide panel
class TMJUIClosure8 extends MouseAdapter
{
	final TMJUI ui;
	TMJUIClosure8(TMJUI ui)
	{
		this.ui = ui;
	}

	public void mousePressed(MouseEvent me)
	{
		if (ui.m_AdjustPanel.isVisible())
		{
			ui.m_PanelFiFo.close(0);
		}
		else
		{
			// With no voxel data, the press is ignored.
			if (ui.m_VoxelCube.dataAvailable() == true)
				ui.m_PanelFiFo.open(0);
		}
	}
}
