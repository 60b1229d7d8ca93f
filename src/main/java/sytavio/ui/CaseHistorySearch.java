package sytavio.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.TreePath;

import belsatec.uikit.RxDialog;

public class CaseHistorySearch extends RxDialog
{
	// Controls
	private JTextField m_SearchString;
	private JButton m_FindNext;
	private JCheckBox m_MatchWord;
	private JCheckBox m_MatchCase;
	private JRadioButton m_SearchUp;
	private JRadioButton m_SearchDown;

	private JTree m_Tree;
	private Frame m_Owner;

	public CaseHistorySearch(JTree tree, Frame frameOwner, String title, boolean modal, boolean largetitle)
	{
		super(frameOwner, title, modal, largetitle);
		m_Tree = tree;
		m_Owner = frameOwner;

		JPanel main = new JPanel();
		main.setLayout(new BoxLayout(main, BoxLayout.Y_AXIS));

		// Prepare first line panel
		JPanel panel1 = new JPanel();
		panel1.setLayout(new BoxLayout(panel1, BoxLayout.X_AXIS));
		panel1.setAlignmentX(Component.LEFT_ALIGNMENT);

		m_SearchString = new JTextField(20);
		panel1.add(m_SearchString);
		
		m_FindNext = new JButton("Find next");
		Dimension dim = m_FindNext.getPreferredSize();
		// Fixed width of 74 keeps the button size from depending on the label text.
		dim.width = 74;
		m_FindNext.setPreferredSize(dim);
		panel1.add(m_FindNext);
		
		main.add(panel1);

		// "Find next" is the default button
		getRootPane().setDefaultButton(m_FindNext);

		// Prepare options panel
		JPanel panel2 = new JPanel();
		panel2.setLayout(new BoxLayout(panel2, BoxLayout.X_AXIS));
		panel2.setAlignmentX(Component.LEFT_ALIGNMENT);

		JPanel checkPanel = new JPanel();
		checkPanel.setLayout(new BoxLayout(checkPanel, BoxLayout.Y_AXIS));
		
		m_MatchWord = new JCheckBox("Match whole word only");
		m_MatchWord.setSelected(false);
		checkPanel.add(m_MatchWord);

		m_MatchCase = new JCheckBox("Match case");
		m_MatchCase.setSelected(false);
		checkPanel.add(m_MatchCase);
		
		// Direction options
		JPanel radioPanel = new JPanel();
		radioPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);
		radioPanel.setLayout(new BoxLayout(radioPanel, BoxLayout.Y_AXIS));
		ButtonGroup radioGroup = new ButtonGroup();
		
		m_SearchUp = new JRadioButton("Search up");
		m_SearchUp.setSelected(false);
		radioGroup.add(m_SearchUp);
		radioPanel.add(m_SearchUp);
		


		m_SearchDown = new JRadioButton("Search down");
		m_SearchDown.setSelected(true);
		radioGroup.add(m_SearchDown);
		radioPanel.add(m_SearchDown);
		

		panel2.add(checkPanel);
		panel2.add(Box.createHorizontalGlue());
		panel2.add(radioPanel);
		main.add(panel2);
		
		// Finalize layout
		main.setBorder(BorderFactory.createTitledBorder(""));
		add(main);

		addOkCancelPanel();
		
		// Hide OK button, cancel button acts as "Close"
		m_ButtonOK.setVisible(false);
		m_ButtonCancel.setText("Close");

		// Set the dialog AlwaysOnTop property to always stay above main application window
		setAlwaysOnTop(true);
		pack();
		
		// Attach "Find next" button listener
		m_FindNext.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				findMatch(true);
			}
		});
		
		
		// Add search textbox document listener
		m_SearchString.getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void changedUpdate(DocumentEvent e)
			{
				// Each edit searches again without the "not found" message, so typing never opens
				// a popup.
				findMatch(false);
			}
			
			@Override
			public void removeUpdate(DocumentEvent e)
			{
				changedUpdate(e);
			}
			
			@Override
			public void insertUpdate(DocumentEvent e)
			{
				changedUpdate(e);
			}
		});
		
	}
	
	// Find next occurrence of the search term
	private void findMatch(boolean show)
	{
		int row = 0;
		
		// Check if we already have selection
		int[] selRows = m_Tree.getSelectionRows();

		// With nothing selected, or while typing, an upward search starts at the last visible row
		// and a downward one at row 0.
		if(m_SearchUp.isSelected()) 
			row = m_Tree.getRowCount()-1;
			
		// If we have valid selection then start search from selected node + 1
		if(selRows != null && show)
		{
			if(m_SearchUp.isSelected())
			{
				row = selRows[0]-1;
				if(row < 0) row = 0;
			}
			else
			{
				row = selRows[0]+1;
				// Clamping to the last row means that when the selection is already the last row,
				// that row is checked again instead of ending the search.
				if(row > m_Tree.getRowCount()-1) row = m_Tree.getRowCount()-1;
			}
		}
		
		String search = m_SearchString.getText();
		
		// Scans one row per pass and ends on a match or when the row index leaves
		// 0..getRowCount()-1; the next search continues from the selection, so it does not wrap.
		for(;;)
		{	
			// Get current tree node text
			TreePath path = m_Tree.getPathForRow(row);
			// No such row (e.g. empty tree)
			if(path == null)
				break;
			CaseHistoryTreeNode node = (CaseHistoryTreeNode)path.getLastPathComponent();
			String curtext = node.toString();
			
			// Check if have valid note in the node
			if(node.m_Note != null)
			{
				if(node.m_Note.getImageLinksString() != null)
					curtext += node.m_Note.getImageLinksString();
			}
			
			// Do string search
			int pos = curtext.indexOf(search);
			while(pos >=0)
			{
				int hit = pos;
				// Check if the complete word match is needed
				if(m_MatchWord.isSelected())
				{
					// Whole word: the character just before the hit and the one just after it must
					// not be a letter or digit. With "cat" in "a cat." the hit at 2 is kept, but
					// it is rejected in "bobcat".
					if(pos > 0 && Character.isLetterOrDigit(curtext.charAt(pos - 1)))
						pos = -1;
					// Reading the character after the hit is skipped when the hit ends exactly at
					// the end of the text, so charAt stays in range.
					if(curtext.length() != search.length() + hit && 
						Character.isLetterOrDigit(curtext.charAt(hit + search.length())))
						pos = -1;
				}
				// Stop at an accepted hit, otherwise try the next occurrence
				if(pos >= 0 || hit >= curtext.length())
					break;
				pos = curtext.indexOf(search, hit + 1);
			}
			if(pos < 0 && !m_MatchCase.isSelected())
			{
				// Offsets come from the uppercased text but are checked against curtext, which
				// relies on uppercasing leaving the length unchanged.
				String uptext = curtext.toUpperCase();
				String upsearch = search.toUpperCase();
				pos = uptext.indexOf(upsearch);
				while(pos >=0)
				{
					int hit = pos;
					// Check if the complete word match is needed
					if(m_MatchWord.isSelected())
					{
						if(pos > 0 && Character.isLetterOrDigit(curtext.charAt(pos - 1)))
							pos = -1;
						if(curtext.length() != search.length() + hit && 
							Character.isLetterOrDigit(curtext.charAt(hit + search.length())))
							pos = -1;
					}
					// Stop at an accepted hit, otherwise try the next occurrence
					if(pos >= 0 || hit >= uptext.length())
						break;
					pos = uptext.indexOf(upsearch, hit + 1);
				}
			}
			
			// Match found, select the row
			if(pos >= 0)
			{
				m_Tree.setSelectionRow(row);
				m_Tree.scrollRowToVisible(row);
				return;
			}

			// Calc start row for next iteration
			if(m_SearchUp.isSelected())
			{
				row--;
				if(row < 0) break;
			}
			else
			{
				row++;
				if(row > m_Tree.getRowCount()-1) break;
			}
		}
		
		// Print string not found
		if(show)
		{
			// The always-on-top dialog is lowered while the message shows so it cannot cover the
			// message box, then raised again.
			setAlwaysOnTop(false);
			JOptionPane.showMessageDialog(m_Owner, "Search string \""+search+"\" was not found.", "String not found",JOptionPane.WARNING_MESSAGE);
			setAlwaysOnTop(true);
		}
	}


	@Override
	public void onOK()
	{
		setVisible(false);
	}

	@Override
	public void onCancel()
	{
		setVisible(false);
	}

	@Override
	protected int getHelpCode()
	{
		return 0;
	}
}
