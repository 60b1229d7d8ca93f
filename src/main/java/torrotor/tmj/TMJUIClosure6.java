/*
 * Property listener that enables a snapshot button according to where the left divider sits; it
 * only ever enables and never disables.
 */
package torrotor.tmj;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

// the left divider location decides which snapshot button is activated
class TMJUIClosure6 implements PropertyChangeListener
{
	final TMJUI ui;
	TMJUIClosure6(TMJUI ui)
	{
		this.ui = ui;
	}
	
	public void propertyChange(PropertyChangeEvent evt)
	{

		// At its maximum the divider selects SSPAR or SSR, at its minimum SSPAL or SSL, and any
		// other position changes nothing.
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
}
