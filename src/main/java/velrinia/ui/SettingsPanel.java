/*
 * Shows the license file path held by the ConfigEditor singleton in a read-only field, with a
 * button to pick another file. The chosen file's absolute path goes to ConfigEditor.set, and the
 * field is then reloaded from getPath so it shows what the editor holds. Any exception from that
 * step appears in an error dialog and leaves the field unchanged.
 */
package velrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import belsatec.uikit.PanelFactory;

import velrinia.tools.ConfigEditor;

public class SettingsPanel extends JPanel {
	private JTextField m_PathField;
	private JButton 	m_BrowseButton;
	private JFrame		m_Frame;
	private ConfigEditor m_ConfigEditor;
	
	public SettingsPanel (JFrame frame) {
		m_Frame = frame;
		m_ConfigEditor = ConfigEditor.getInstance();
		createUI();
	}
	
	private void createUI () {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		JPanel panel = createPathSetting();
		panel.setAlignmentX(LEFT_ALIGNMENT);
		
		add(PanelFactory.createFillerY());
		add(PanelFactory.createFillerY());
		add(panel);
	}
	
	private JPanel createPathSetting () {
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panel.setBorder(BorderFactory.createTitledBorder("License File Path"));
		
		m_PathField = new JTextField(40);
		m_PathField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				onPathEdited();
			}}
		);
		m_PathField.setText(m_ConfigEditor.getPath());
		m_PathField.setEditable(false);
		
		Action browseAction = new AbstractAction("...") {
			public void actionPerformed(ActionEvent event) {
				onBrowse();
			}
		};
		
		m_BrowseButton = new JButton(browseAction);		
		panel.add(m_PathField);
		panel.add(PanelFactory.createFillerX());
		panel.add(PanelFactory.createFillerX());
		panel.add(m_BrowseButton);
		// Caps the panel at its preferred size so the vertical BoxLayout does not stretch it.
		panel.setMaximumSize(panel.getPreferredSize());
		return panel;
	}
	
	private void onBrowse () {
		JFileChooser fileDlg = new JFileChooser();
		
		// The chooser opens at the current path; cancelling changes nothing.
		fileDlg.setSelectedFile(new File(m_PathField.getText()));
		int returnVal = fileDlg.showOpenDialog(m_Frame);
		
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = fileDlg.getSelectedFile();
			try {
				m_ConfigEditor.set(file.getAbsolutePath());
				m_PathField.setText(m_ConfigEditor.getPath());
			}
			catch (Exception ex) {
				JOptionPane.showMessageDialog(m_Frame, ex.getMessage(), 
						"Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	/**
	 * Runs when Enter is pressed in the field and only echoes its text to standard output.
	 */
	private void onPathEdited () {
		System.out.println(m_PathField.getText());
	}
}
