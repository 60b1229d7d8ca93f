/*
 * Center-divider listener that resets all four snapshot buttons and the renderer's maximized
 * state, then derives both again from divider positions.
 */
package torrotor.tmj;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class TMJUIClosure7 implements PropertyChangeListener
{
	final TMJUI ui;
	TMJUIClosure7(TMJUI ui)
	{
		this.ui = ui;
	}

	public void propertyChange(PropertyChangeEvent evt)
	{
		// Clearing first ensures that at most one button ends up enabled.
		ui.m_PanelSSPAL.setButtonState(false);
		ui.m_PanelSSL.setButtonState(false);
		ui.m_PanelSSPAR.setButtonState(false);
		ui.m_PanelSSR.setButtonState(false);

		// This is guarded because the renderer panel field can be null.
		if (ui.m_RendererPanel != null)
			ui.m_RendererPanel.setIsMaximized(false);
		ui.m_IsMaximized = false;
		// When the renderer is fully collapsed, its button is deselected and a snapshot button is
		// chosen from the left divider, as in the left-divider listener.
		if (ui.m_CenterPanel.getDividerLocation() == ui.m_MaxCenterLocation)
		{
			ui.m_ShowRendButton.setSelected(false);
			if (ui.m_LeftPanel.getDividerLocation() == ui.m_MaxLeftLocation)
			{
				if (ui.rightPAIsMaximized())
					ui.m_PanelSSPAR.setButtonState(true);
				else if (ui.rightCrossIsMaximized())
					ui.m_PanelSSR.setButtonState(true);
			}
			else if (ui.m_LeftPanel.getDividerLocation() == ui.m_MinLeftLocation)
			{
				if (ui.rightPAIsMaximized())
					ui.m_PanelSSPAL.setButtonState(true);
				else if (ui.rightCrossIsMaximized())
					ui.m_PanelSSL.setButtonState(true);
			}	
		}
		else {
			if (ui.rendIsMaximized())
			{
				ui.m_RendererPanel.setIsMaximized(true);
				ui.m_IsMaximized = true;
			}				
		}
	}

}
