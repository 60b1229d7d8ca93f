/*
 * Change listener that passes the sharpen value returned by the label refresh to the image
 * controller, then signals a lookup-table change.
 */
package torrotor.tmj;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class TMJUIClosure15 implements ChangeListener
{
	final TMJUI ui;
	TMJUIClosure15(TMJUI ui)
	{
		this.ui = ui;
	}

	public void stateChanged(ChangeEvent e)
	{
		int sharpen = ui.updateSharpenLabel();
		ui.m_ImageController.setSharpen(sharpen);
		ui.m_ImageController.lookupTableChanged();
	}
}
