/*
 * Swing action that delegates each firing to the UI's restore method, keeping no state itself.
 */
package torrotor.tmj;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

// reset control elements
class TMJUIClosure extends AbstractAction
{
	final TMJUI ui;
	TMJUIClosure(TMJUI ui)
	{
		this.ui = ui;
	}

	public void actionPerformed(ActionEvent e)
	{
		ui.restore();
	}
}
