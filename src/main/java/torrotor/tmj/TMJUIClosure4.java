package torrotor.tmj;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class TMJUIClosure4 implements PropertyChangeListener
{
	final TMJUI ui;
	TMJUIClosure4(TMJUI ui)
	{
		this.ui = ui;
	}

	/**
	* deactivates the SSPAR and SSR snapshot buttons except
	* when actual page is the left PA or the left cross
	*/
	public void propertyChange(PropertyChangeEvent evt)
	{
		// Both buttons are disabled first, so at most one ends up enabled.
		ui.m_PanelSSPAR.setButtonState(false);
		ui.m_PanelSSR.setButtonState(false);
		if (ui.leftPAIsMaximized())
			ui.m_PanelSSPAR.setButtonState(true);
		else if (ui.leftCrossIsMaximized())
			ui.m_PanelSSR.setButtonState(true);
	}
}
