/*
 * Action that maximizes the renderer by saving and then minimizing the center and right dividers,
 * and by making its canvas square.
 */
package torrotor.tmj;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class TMJUIClosure2 extends AbstractAction
{
	final TMJUI ui;
	TMJUIClosure2(TMJUI ui)
	{
		this.ui = ui;
	}

	public void actionPerformed(ActionEvent e)
	{
		// The guard stops a second firing from overwriting the saved positions.
		if (ui.m_IsMaximized == false)
		{
			ui.m_IsMaximized = true;
			ui.m_PrevCenterLocation = ui.m_CenterPanel.getDividerLocation();
			ui.m_PrevRightLocation = ui.m_RightPanel.getDividerLocation();
			ui.m_CenterPanel.setDividerLocation(ui.m_MinCenterLocation);
			ui.m_RightPanel.setDividerLocation(ui.m_MinRightLocation);
			ui.m_RendererPanel.setIsMaximized(true);
			// For example, a height of 600 px gives a 592x592 canvas.
			int max = ui.m_CenterPanel.getHeight()-8;
			ui.m_RendererPanel.setCanvasSize(new Dimension(max,max));
			ui.m_ShowRendButton.setSelected(true);
		}
	}

}
