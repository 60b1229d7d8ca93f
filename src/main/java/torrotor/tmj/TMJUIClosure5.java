/*
 * Property listener that disables the SSPAL and SSL buttons, then re-enables one of them according
 * to the right-view state.
 */
package torrotor.tmj;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class TMJUIClosure5 implements PropertyChangeListener
{
	final TMJUI ui;
	TMJUIClosure5(TMJUI ui)
	{
		this.ui = ui;
	}

	public void propertyChange(PropertyChangeEvent evt)
	{
		// Both are cleared first so that at most one stays enabled.
		ui.m_PanelSSPAL.setButtonState(false);
		ui.m_PanelSSL.setButtonState(false);
		if (ui.rightPAIsMaximized())
			ui.m_PanelSSPAL.setButtonState(true);
		else if (ui.rightCrossIsMaximized())
			ui.m_PanelSSL.setButtonState(true);
	}
}
