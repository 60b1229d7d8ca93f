package belsatec.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * What RomexisToolBar keeps of one sub toolbar: its title, buttons and ids, the panel holding it,
 * the panel of each button, and the mini button that is put on the main toolbar to bring the sub
 * toolbars back once all of them are hidden.
 */
public class ToolBarInfo
{
	public String title;
	public LinkedList<AbstractButton> buttons;
	public int subID;
	public int mainID;
	public JPanel panel;
	public int perRow;
	public ArrayList<JPanel> panels;
	public JLabel titleLabel;
	public JButton mini;
	public JPanel main;

	public ToolBarInfo()
	{
		mini = new JButton(RomexisToolBar.iup);
		mini.setRolloverIcon(RomexisToolBar.iup_h);
		mini.setPressedIcon(RomexisToolBar.iup_s);
		mini.setVisible(false);
		mini.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// show every sub toolbar of this main toolbar again
				LinkedList<ToolBarInfo> tbs = RomexisToolBar.m_SubToolBars.get(mainID);
				if (tbs != null)
				{
					for (ToolBarInfo tb : tbs)
						tb.panel.setVisible(true);
				}
				mini.setVisible(false);
			}
		});
	}
}
