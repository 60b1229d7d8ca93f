/*
 * Dialog that picks a horizontal and a vertical alignment code with two groups of three radio
 * buttons. Each button's action writes its code straight into m_AlignX or m_AlignY as soon as it
 * is chosen. The getters therefore return the latest selection whether the dialog closed with OK
 * or Cancel, because both just dispose. The initial codes preselect the matching buttons.
 */
package belsatec.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import belsatec.res.AdmText;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

public class AlignmentDlg extends RxDialog
{
	private int m_AlignX;
	private int m_AlignY; 
	
	public AlignmentDlg(Frame     owner, Component source, 
			            int alignX, int alignY)
	{
		super(owner, ResImg.L_ALIGNMENTS, true, true);
		
		m_AlignX = alignX;
		m_AlignY = alignY;
		
		create_GUI();
		// Centre over the source component when one is given, otherwise over the owner frame.
		if (source != null)
			setLocationRelativeTo(source);
		else
			setLocationRelativeTo(owner);
	}
	
	public int getAlignX()
	{
		return m_AlignX;
	}
	
	public int getAlignY()
	{
		return m_AlignY;
	}
	
	public void onCancel()
	{
		dispose();
	}
	
	public void onOK()
	{
		dispose();
	}
	
	protected int getHelpCode()
	{
		return 0;
	}
	
	/**
	 * The parameter panel, a 4-pixel spacer and the OK/Cancel row are added first, so pack can
	 * size the dialog to fit all of them.
	 */
	private void create_GUI()
	{
		JPanel paramPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		paramPanel.add(createAlignmentPanelX());
		paramPanel.add(createAlignmentPanelY());
		
		getContentPane().add(paramPanel);
		getContentPane().add(Box.createRigidArea(new Dimension(0, 4)));
		
		addOkCancelPanel();
		
		pack();
	}
	
	private JPanel createAlignmentPanelX()
	{		
		String[] labels = new String[] 
		{ 
			AdmText.L_ALIGN_LEFT, 
			AdmText.L_ALIGN_CENTER, 
			AdmText.L_ALIGN_RIGHT
		};
		
		// alignment codes, passed on as the action command of each button
		int[] types = new int[] 
		{ 
		  1, 
		  0, 
		  2
		};
		// Parallel to labels and types: index n pairs labels[n] with code types[n], so all three
		// arrays must keep the same order and length.
		JRadioButton[] rbAlignments = new JRadioButton[types.length];
		
		Action action;
		// Each button gets its own action whose command string is its code, for example "0" for
		// centre. The one handler shape then parses the code back with Integer.parseInt.
		for (int n=0; n<types.length; n++)
		{
			action = new AbstractAction(labels[n])
			{
				public void actionPerformed(ActionEvent e)
				{
					String strCmd = e.getActionCommand();
					m_AlignX = Integer.parseInt(strCmd);
					
					getContentPane().repaint();
				}
			};
			
			action.putValue(Action.ACTION_COMMAND_KEY, Integer.toString(types[n]));
			rbAlignments[n] = new JRadioButton(action);
			// If m_AlignX matches none of 1, 0 and 2, every button starts unselected.
			if (m_AlignX == types[n])
				rbAlignments[n].setSelected(true);
		}	
		
		return PanelFactory.createRadioButtonPanel(ResImg.L_ALIGNMENT_X, rbAlignments);		
	}
	
	private JPanel createAlignmentPanelY()
	{		
		String[] labels = new String[] 
		{ 
			AdmText.L_ALIGN_TOP, 
			AdmText.L_ALIGN_CENTER, 
			AdmText.L_ALIGN_BOTTOM
		};
		
		// alignment codes, passed on as the action command of each button
		int[] types = new int[] 
		{ 
		  1, 
		  0, 
		  2
		};
		JRadioButton[] rbAlignments = new JRadioButton[types.length];
		
		Action action;
		// Same scheme as the horizontal group, but the handler writes m_AlignY.
		for (int n=0; n<types.length; n++)
		{
			action = new AbstractAction(labels[n])
			{
				public void actionPerformed(ActionEvent e)
				{
					String strCmd = e.getActionCommand();
					m_AlignY = Integer.parseInt(strCmd);
					
					getContentPane().repaint();
				}
			};
			
			action.putValue(Action.ACTION_COMMAND_KEY, Integer.toString(types[n]));
			rbAlignments[n] = new JRadioButton(action);
			// If m_AlignY matches none of the codes, no button starts selected.
			if (m_AlignY == types[n])
				rbAlignments[n].setSelected(true);
		}	
		
		return PanelFactory.createRadioButtonPanel(ResImg.L_ALIGNMENT_Y, rbAlignments);		
	}
	
}
