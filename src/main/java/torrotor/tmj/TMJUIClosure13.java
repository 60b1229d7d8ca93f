/*
 * Change listener that rebuilds the voxel lookup table from a new window value plus the stored
 * level.
 */
package torrotor.tmj;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class TMJUIClosure13 implements ChangeListener
{
	final TMJUI ui;
	TMJUIClosure13(TMJUI ui)
	{
		this.ui = ui;
	}
	public void stateChanged(ChangeEvent e)
	{
		// The label refresh supplies the window value.
		int window = ui.updateWindowLabel();
		int level = ui.m_VoxelCube.getLevelValue();
		ui.m_VoxelCube.updateLookupTable(window, level);
		ui.m_ImageController.lookupTableChanged();
	}
}
