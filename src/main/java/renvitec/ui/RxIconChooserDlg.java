/*
 * Lets the user pick one of four fixed icon triples for a TwainSource and returns the chosen
 * triple. Each triple holds the file names of a normal, a selected and a rollover icon. createGui
 * puts one toggle button per triple into a ButtonGroup and pre-selects the one that matches the
 * source's settings 16, 17 and 18. onOK maps the selected button back to its triple by position.
 * getValue shows the dialog and then returns that result.
 */
package renvitec.ui;

import java.awt.Dialog;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.EmptyBorder;

import belsatec.res.img.ResImg;
import belsatec.uikit.RxDialog;

import renvitec.module.XRayModule;

import pelvanex.TwainSource;

public class RxIconChooserDlg extends RxDialog {

	/**
	 * Normal, selected and rollover icon names of one choosable icon.
	 */
	private static class RxIcon {
		String icon;
		String selectedIcon;
		String rolloverIcon;

		public String getIcon() {
			return icon;
		}

		public String getSelectedIcon() {
			return selectedIcon;
		}

		public String getRolloverIcon() {
			return rolloverIcon;
		}

		public RxIcon(String icon, String selectedIcon, String rolloverIcon) {
			super();
			this.icon = icon;
			this.selectedIcon = selectedIcon;
			this.rolloverIcon = rolloverIcon;
		}

		@Override
		public String toString() {
			return icon + ", " + selectedIcon + ", " + rolloverIcon;
		}
	}

	private String[] m_ReturnValue; // Icon 0=normal, 1=Selected, 2=Rollover

	/**
	 * Its order must match the order in which buttons were added to m_IconButtons, because onOK
	 * maps a button's position to an index in this list.
	 */
	private ArrayList<RxIcon> m_RxIcons = new ArrayList<RxIcon>();

	/**
	 * A ButtonGroup lets at most one of its toggle buttons be selected at a time.
	 */
	ButtonGroup m_IconButtons = new ButtonGroup();

	/**
	 * Constructor
	 */
	public RxIconChooserDlg(Dialog owner, String title) {
		this(owner, title, null);
	}

	/**
	 * Constructor
	 */
	public RxIconChooserDlg(Dialog owner, String title, TwainSource source) {
		super(owner, title, true);
		createGui(source);
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * These are the Rx recognized icons for twain sources.
	 */
	private static ArrayList<RxIcon> getTwainIcons() {
		ArrayList<RxIcon> icons = new ArrayList<RxIconChooserDlg.RxIcon>();

		RxIcon icon = new RxIcon("icon_twain_psp_scanner.png",
				"icon_twain_psp_scanner_s.png", "icon_twain_psp_scanner_h.png");
		icons.add(icon);
		icon = new RxIcon("icon_twain.png", "icon_twain_s.png",
				"icon_twain_h.png");
		icons.add(icon);
		icon = new RxIcon("icon_twain_camera.png",
				"icon_twain_camera_s.png", "icon_twain_camera_h.png");
		icons.add(icon);
		icon = new RxIcon("icon_cam.png", "icon_cam_s.png",
				"icon_cam_h.png");
		icons.add(icon);

		return icons;
	}

	/**
	 * Builds the icon buttons. If Twain source is not null, its current icon
	 * is marked as selected.
	 */
	private void createGui(TwainSource twainSource) {

		JPanel iconPanel = new JPanel();
		String normalIconPath = null;
		String selectedIconPath = null;
		String rolloverIconPath = null;

		if (twainSource != null) {
			// With the empty-string defaults, a source that has no stored icon names matches none
			// of the triples, so no button starts selected.
			normalIconPath = twainSource.getStringSetting(16, "");
			selectedIconPath = twainSource.getStringSetting(17, "");
			rolloverIconPath = twainSource.getStringSetting(18, "");
		}

		// Zero rows lets GridLayout add rows as needed at three columns, so the four icons fill
		// one full row and start a second.
		iconPanel.setLayout(new GridLayout(0, 3, 0, 10));
		iconPanel.setBorder(new EmptyBorder(10, 0, 10, 0));
		m_RxIcons = getTwainIcons();
		for (RxIcon rxIcon : m_RxIcons) {
			ImageIcon normalIcon = ResImg.loadIcon(rxIcon.getIcon());
			ImageIcon selectedIcon = ResImg.loadIcon(rxIcon
					.getSelectedIcon());
			ImageIcon rolloverIcon = ResImg.loadIcon(rxIcon
					.getRolloverIcon());
			javax.swing.AbstractAction iconSelectAction = iconSelectAction(rxIcon
					.getIcon());
			JToggleButton toggleButton = (JToggleButton) (XRayModule
					.createButton(iconSelectAction, normalIcon, selectedIcon,
							rolloverIcon, null, true, false, null));
			toggleButton.setHideActionText(true);
			toggleButton.setEnabled(true);
			// A button is pre-selected only when all three stored names equal its triple exactly.
			toggleButton.setSelected(isSelected(rxIcon, normalIconPath,
					selectedIconPath, rolloverIconPath));
			iconPanel.add(toggleButton);
			m_IconButtons.add(toggleButton);
		}

		add(iconPanel);

		// OK/Cancel
		addOkCancelPanel();

	}

	private boolean isSelected(RxIcon rxIcon, String normalIcon,
			String selectedIcon, String rolloverIcon) {
		// Without a source the three names stay null, so nothing is pre-selected.
		if (normalIcon == null || selectedIcon == null || rolloverIcon == null)
			return false;

		if (normalIcon.equals(rxIcon.getIcon())
				&& selectedIcon.equals(rxIcon.getSelectedIcon())
				&& rolloverIcon.equals(rxIcon.getRolloverIcon()))
			return true;
		return false;
	}

	/**
	 * Action on a toggle button.
	 * 
	 * @see XRayModule
	 */
	public javax.swing.AbstractAction iconSelectAction(final String icon) {
		javax.swing.AbstractAction chooseInput = new javax.swing.AbstractAction(
				icon) {

			public void actionPerformed(java.awt.event.ActionEvent ae) {
				JToggleButton button = (JToggleButton) ae.getSource();
				if (button.isSelected()) {
				}
			}

		};
		return chooseInput;
	}

	/**
	 * The result is read after setVisible returns. It stays null unless onOK found a selected
	 * button.
	 */
	public String[] getValue() {
		setVisible(true);
		return m_ReturnValue;
	}

	@Override
	protected void onOK() {
		// i counts buttons in the order they were added, which ButtonGroup.getElements keeps.
		// Selecting the third button gives i = 2 and returns icon_twain_camera.png,
		// icon_twain_camera_s.png and icon_twain_camera_h.png.
		int i = 0;
		for (Enumeration<AbstractButton> buttons = m_IconButtons.getElements(); buttons
				.hasMoreElements();) {

			AbstractButton button = buttons.nextElement();
			if (button.isSelected() == false){
				i++;
				continue;
			}

			RxIcon ic = m_RxIcons.get(i);
			m_ReturnValue = new String[3];
			m_ReturnValue[0] = ic.getIcon();
			m_ReturnValue[1] = ic.getSelectedIcon();
			m_ReturnValue[2] = ic.getRolloverIcon();
			break;
		}
		// The dialog closes even when no button is selected, and the earlier result is then left
		// as it was.
		dispose();
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}

}
