/*
 * Change listener that rebuilds the voxel lookup table from a new level value plus the stored
 * window.
 */
package torrotor.tmj;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class TMJUIClosure14 implements ChangeListener
{
	final TMJUI ui;
	TMJUIClosure14(TMJUI ui)
	{
		this.ui = ui;
	}

	public void stateChanged(ChangeEvent e)
	{
		// The label refresh supplies the level value.
		int level = ui.updateLevelLabel();
		int window = ui.m_VoxelCube.getWindowValue();
		ui.m_VoxelCube.updateLookupTable(window, level);
		ui.m_ImageController.lookupTableChanged();
	}
}
