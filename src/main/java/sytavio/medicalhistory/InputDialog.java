/*
 * Modal dialog that asks for one line of text under a label and reports whether the user accepted
 * it. getInput rebuilds the content on each call, sizes and places the dialog over the parent
 * component, and blocks until the dialog is hidden. m_Result is reset to false there and set true
 * only by the OK button or by Enter in a non-empty field, so closing the window returns false.
 * getText returns the entry afterwards and needs a prior getInput call, which creates the field.
 */
package sytavio.medicalhistory;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import belsatec.uikit.PanelFactory;

import sytavio.auxs.AuxStuff;
import sytavio.res.ResDR;

public class InputDialog extends JDialog {
	private JComponent m_Parent;
	private JTextField m_TextText;

	private boolean m_Result;
	
	
	/**
	 * Konstruktor.
	 */
	public InputDialog(JComponent p, Frame f) {
		// The third argument makes the dialog modal, so setVisible(true) in getInput blocks until
		// the dialog is hidden.
		super(f, null, true);

		m_Parent = p;
	}

	private void createOkCancelRemove(JPanel parent, final JDialog dialog) {

		// OK button
		JButton ok = new JButton("OK");

		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// OK accepts the input even when the field is empty.
				m_Result = true;
				dialog.setVisible(false);
			}
		});

		JPanel okcancel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		okcancel.add(Box.createHorizontalGlue());
		okcancel.add(ok);
		okcancel.add(Box.createRigidArea(new Dimension(4, 4)));
		okcancel.add(Box.createHorizontalGlue());

		// A preferred width of 250 pixels for the button row makes the dialog at least that wide
		// after pack.
		okcancel.setMinimumSize(new Dimension(250, 10));
		okcancel.setPreferredSize(new Dimension(250, okcancel
				.getPreferredSize().height));

		JPanel spacer = AuxStuff.createVerticalBox();
		spacer.add(Box.createVerticalStrut(4));
		spacer.add(okcancel);
		spacer.add(Box.createVerticalStrut(4));

		parent.add(spacer);
	}

	private void createTextEntry(JPanel parent, final JDialog dialog) {

		JPanel panel = AuxStuff.createVerticalBox();

		JTextField tp = new JTextField();

		tp.setBorder(BorderFactory.createLoweredBevelBorder());

		m_TextText = tp;

		tp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
				// Enter closes the dialog only when the field holds text; in an empty field it
				// does nothing.
				if (m_TextText.getText().length() > 0){
					m_Result = true;
					dialog.setVisible(false);
				}
			}
		});

		JLabel vsLabel;
		JPanel tpanel = AuxStuff.createHorizontalBox();
		vsLabel = new JLabel(ResDR.L_GET_OVERSTRIKE_REASON);
		tpanel.add(vsLabel);
		tpanel.add(Box.createHorizontalGlue());
		panel.add(tpanel);
		panel.add(tp);

		parent.add(panel);
	}

	public String getText(){
		return m_TextText.getText();
	}
	
	public void centerOnComponent(Component c, Window window) {
		Dimension wnddim = window.getSize();
		// Centers across c but places the window a third of the way down: for a 600-pixel-high c
		// and a 300-pixel-high window the y offset is (600 - 300) / 3 = 100.
		int x = (c.getWidth() - wnddim.width) / 2 + c.getLocationOnScreen().x;
		int y = (c.getHeight() - wnddim.height) / 3 + c.getLocationOnScreen().y;
		window.setBounds(x, y, wnddim.width, wnddim.height);
		window.setLocation(x, y);
	}

	public boolean getInput(String title) {

		setTitle(title);

		m_Result = false;

		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		// Clearing first keeps repeated calls from stacking a second set of panels into the
		// dialog.
		getContentPane().removeAll();
		getContentPane().add(panel);

		createTextEntry(panel, this);
		createOkCancelRemove(panel, this);

		panel.add(Box.createVerticalGlue());

		// pack runs before centering so the centering math uses the final window size.
		pack();
		centerOnComponent(m_Parent, this);
		setVisible(true);

		// Read after the modal display returns, when a button, Enter or the window close has
		// hidden the dialog.
		return m_Result;
	}

}
