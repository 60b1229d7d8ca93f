/*
 * Divider listener that clears the renderer's maximized state, then uses divider positions to
 * decide whether the renderer button stays selected.
 */
package torrotor.tmj;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class TMJUIClosure3 implements PropertyChangeListener
{
	final TMJUI ui;
	TMJUIClosure3(TMJUI ui)
	{
		this.ui = ui;
	}

	public void propertyChange(PropertyChangeEvent evt)
	{
		ui.m_RendererPanel.setIsMaximized(false);
		ui.m_IsMaximized = false;
		// A location within 50 px of the right maximum counts as collapsed; for example, with a
		// maximum of 800, a location of 760 snaps to 800.
		if (ui.m_RightPanel.getDividerLocation() > ui.m_MaxRightLocation-50)
		{
			if (ui.m_RightPanel.getDividerLocation() != ui.m_MaxRightLocation) 
				ui.m_RightPanel.setDividerLocation(ui.m_MaxRightLocation);
			ui.m_ShowRendButton.setSelected(false);
		}
		else
		{
			if (ui.m_CenterPanel.getDividerLocation() != ui.m_MaxCenterLocation) 
			{
				ui.m_ShowRendButton.setSelected(true);
				ui.m_RendererPanel.setVisible(true);
			}
			if (ui.rendIsMaximized())
			{
				ui.m_RendererPanel.setIsMaximized(true);
				ui.m_IsMaximized = true;
			}
		}

	}
}
