/*
 * Paints labels through one shared delegate that gives each label the look and feel's default
 * font, turns on HTML rendering and draws enabled text with its mnemonic character underlined.
 */
package cyrerex;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalLabelUI;

public class RomexisLabelUI extends MetalLabelUI
{

	private static final RomexisLabelUI labelUI = new RomexisLabelUI();

	/**
	 * A StringBuffer does not override equals, so client property lookups match only this exact
	 * object.
	 */
	public static final Object AA_TEXT_PROPERTY_KEY = new StringBuffer("AATextPropertyKey");

	
	public static ComponentUI createUI(JComponent c)
	{
		// Set on each label before the shared instance is returned.
		c.putClientProperty(AA_TEXT_PROPERTY_KEY, Boolean.TRUE);
		// functional HTML support for JLabel
		RomexisHTML.updateRenderer(c, ((JLabel) c).getText());
		return labelUI;
	}

	
	public void installUI(JComponent c)
	{
		super.installUI(c);
	    RomexisLookAndFeel.setDefaultFont(c);

	}

	@Override
	protected void paintEnabledText(JLabel l, Graphics g, String s, int textX, int textY)
	{
	    // The index is -1 when the label has no mnemonic.
	    int mnemIndex = l.getDisplayedMnemonicIndex();
	    g.setColor(l.getForeground());
	    // Drawing, including the mnemonic underline, is handed to RomexisButtonUI with the label's
	    // foreground colour already set.
	    RomexisButtonUI.drawStringUnderlineCharAt(l, g, s, mnemIndex, textX, textY);


	}
	
}
