/*
 * Yes/no dialogs that report four outcomes as the RX_ constants. The first method shows four
 * localized buttons and returns the chosen index, which matches the constants because the button
 * array has the same order. The second method adds a shared "don't show again" checkbox and maps
 * its two-button result onto the constants.
 */
package belsatec.uikit;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

import ralradex.res.RxText;

public class RxOptionPane extends JOptionPane
{
	public static final int RX_YES_OPTION = 0;
	public static final int RX_YES_TO_ALL_OPTION = 1;
	public static final int RX_NO_OPTION = 2;
	public static final int RX_NO_TO_ALL_OPTION = 3;
	private static final String buttons[] =
	{ RxText.L_YES, RxText.L_YES_TO_ALL, RxText.L_NO, RxText.L_NO_TO_ALL };

	/**
	 * The checkbox is static, and nothing here resets it, so its selection carries over from one
	 * dialog to the next.
	 */
	private static JCheckBox	m_DontAskCheckbox = new JCheckBox(RxText.L_DONT_SHOW_AGAIN);

	public static int showOptionDialog(Component parentComponent, Object message, String title, int messageType)
	{
		// Closing the dialog without a choice returns JOptionPane.CLOSED_OPTION (-1), which
		// matches none of the constants.
		return showOptionDialog(parentComponent, message, title, JOptionPane.YES_NO_CANCEL_OPTION, messageType, null, buttons, buttons[0]);
	}

	public static int showOptionDialogWithCheckbox(Component parentComponent, Object message, String title, int messageType)
	{
	    Object[] params = { message, m_DontAskCheckbox };

	    int n = JOptionPane.showOptionDialog(parentComponent, 
	        params, title,
	        JOptionPane.YES_NO_OPTION,
	        messageType,
	        null,
	        null, null);

	    boolean dontShow = m_DontAskCheckbox.isSelected();

	    // Index 0 becomes RX_YES_TO_ALL_OPTION (1) when the box is ticked and otherwise stays
	    // RX_YES_OPTION; index 1 becomes 3 with the box ticked or 2 without it; -1 from closing
	    // passes through.
	    if (n == 0 && dontShow)
	    {
	        n = RX_YES_TO_ALL_OPTION;
	    }
	    else if (n == 1 && dontShow)
	    {
	        n = RX_NO_TO_ALL_OPTION;
	    }
	    else if (n == 1)
	    {
	        n = RX_NO_OPTION;
	    }

	    return n;
	}

}
