/*
 * Gives check boxes this look and feel's styling through one shared delegate that restyles each
 * button it is installed on.
 */
package cyrerex;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalCheckBoxUI;

public class RomexisCheckBoxUI extends MetalCheckBoxUI
{

	/**
	 * A single stateless instance is returned for every check box.
	 */
	private static final RomexisCheckBoxUI checkBoxUI = new RomexisCheckBoxUI();

	
	public static ComponentUI createUI(JComponent c)
	{
		return checkBoxUI;
	}

	
	@Override
	public void installDefaults(AbstractButton button)
	{
		super.installDefaults(button);
		RomexisLookAndFeel.setFontAndColor(button);
				
		button.setOpaque(false);
		// Replaces the inherited check mark icon.
		icon = new RomexisCheckBoxIcon();
		button.setRolloverEnabled(true);
	}
	
	
}
