package belsatec.ui;

import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JToggleButton;

import ralradex.types.RxSettings;
import sellemex.types.ToothMask;

/**
 * Lets the user pick the teeth an image shows: one toggle button a tooth, the upper jaw in the
 * first row and the lower jaw in the second, as seen facing the patient. The choice is a tooth
 * mask (bit n for tooth index n, see ToothMask).
 */
public class ToothRangePanel extends JPanel
{
	private final JToggleButton[] m_Buttons = new JToggleButton[32];

	public ToothRangePanel(int toothMask)
	{
		super(new GridLayout(2, 16, 1, 1));
		boolean[] selection = ToothMask.selectionFromToothMask(toothMask);
		int toothIdSystem = RxSettings.getGN(100, 0);
		for (int n = 0; n < 32; n++)
		{
			m_Buttons[n] = new JToggleButton(ToothMask.getToothLabel(n + 1, false, toothIdSystem), selection[n]);
			m_Buttons[n].setMargin(new Insets(1, 1, 1, 1));
			m_Buttons[n].setFocusPainted(false);
		}
		// upper jaw: indices 0..15 from the patient's right to left
		for (int n = 0; n < 16; n++)
			add(m_Buttons[n]);
		// lower jaw: quadrant 4 (indices 31..24) then quadrant 3 (indices 23..16)
		for (int n = 31; n >= 16; n--)
			add(m_Buttons[n]);
	}

	public int getToothMask()
	{
		boolean[] selection = new boolean[32];
		for (int n = 0; n < 32; n++)
			selection[n] = m_Buttons[n].isSelected();
		return ToothMask.makeToothMask(selection);
	}
}
