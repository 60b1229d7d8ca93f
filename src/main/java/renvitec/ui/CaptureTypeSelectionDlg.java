package renvitec.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import ralradex.res.RxText;

/**
 * A modal dialog to select the image type to capture.
 * 
 */
public class CaptureTypeSelectionDlg extends RxDialog {

	private int m_ImageType = -1;
	
	/**
	 * The source argument is accepted, but the constructor body does not use it.
	 */
	public CaptureTypeSelectionDlg(Frame frameOwner, String title, Component source, int[] imageTypes)  {
		super(frameOwner, title, true);
		create_GUI(imageTypes);
	}

	/**
	 * Return the selected image type or -1 if none was selected.
	 * 
	 * @return int			image type selected or -1 if none selected
	 */
	public int getSelectedType() {
		return m_ImageType;
	}
	
	/**
	 * Creates buttons with icons which describe the image source
	 *
	 */
	private void create_GUI(int[] imageTypes) {
		
		// How many types to include and make the buttons
		int numTypes = 0;
		// numTypes is counted, but nothing reads it.
		for (int n=0; n < imageTypes.length; n++ )
			if (imageTypes[n] > 0)
				numTypes++;
		
		JPanel panel = PanelFactory.createEmptyPanel(0);

		// Make the proper buttons the dialog
		if (imageTypes[1] > 0) {
			panel.add(createButton(1, 
				RxText.L_PANORAMIC, ResImg.loadIcon("icon_xpan.png")));
		}
		if (imageTypes[2] > 0) {
			panel.add(createButton(2, 
				RxText.L_CEPHALOMETRIC, ResImg.loadIcon("icon_xceph.png")));
		}
		if (imageTypes[3] > 0) {
			panel.add(createButton(3, 
				RxText.L_INTRAORAL, ResImg.loadIcon("icon_xintra.png")));
		}
		if (imageTypes[4] > 0) {
			panel.add(createButton(4, 
				RxText.L_PHOTO, ResImg.loadIcon("icon_cam.png")));
		}

		createOkCancelPanel();
		// Only Cancel stays visible. Choosing a type is done with the type buttons, which close
		// the dialog themselves.
		m_ButtonOK.setVisible(false);
		
		panel.add(Box.createRigidArea(new Dimension(5, 0)));
		getContentPane().add(panel);
		pack();
	}
	
	@Override
	protected void onOK() {	}

	@Override
	protected void onCancel() {
		dispose();
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}

	/**
	 * Create a JButton whose action stores the image type and closes the dialog.
	 * 
	 * @param int			Image property value represented by this button
	 * @param String		Label for this button
	 * @param Icon			Icon of this button
	 * @return JButton		The initialized button
	 */
	private JButton createButton(int imageType, String label, Icon icon) {

		Action action = new AbstractAction(label, icon) {

			public void actionPerformed(ActionEvent e) {				
				String stype = e.getActionCommand();
				// The type is carried in the action command string. Example: the cephalometric
				// button carries "2", and getSelectedType returns 2.
				m_ImageType = Integer.parseInt(stype);
				dispose();
			}
			
		};
		JButton button = new JButton(action);
		button.setActionCommand(Integer.toString(imageType));
		return button;
	}
}
