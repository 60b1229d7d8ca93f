/*
 * Builds a non-modal tools popup that shows icon-only copies of buttons in titled grids three to a
 * row, and closes itself after most copied buttons are used or when the mouse is pressed, released
 * or clicked outside it. The constructor lays out three sections: measure buttons, view buttons,
 * then the current UI's button list split by String headings. Each button goes through copyButton,
 * which clones its icons, tooltip and action listeners. A toolkit-wide AWT listener registered
 * last watches mouse events and calls delayedClose, which defers onOK (dispose) to the event
 * queue. addRowButtons appends more headed rows to the same panel later and repacks.
 */
package torrotor.ui;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.ui.GradientJPanel;
import belsatec.uikit.RxDialog;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

public class ToolPopup extends RxDialog {

	/**
	 * Vertical panel holding every heading and button row; the constructor fills it, insideOfPopup
	 * hit-tests it and addRowButtons appends to it.
	 */
	private JPanel buttons = null;

	/**
	 * currentUI must be non-null, and a non-empty button list from it must hold at least three
	 * entries with entries 1 and 2 being AbstractButtons, or the casts and gets below throw.
	 */
	public ToolPopup(IRxApplication app, LinkedList<AbstractButton> measureButtons, LinkedList<AbstractButton> viewButtons, AbstractUI currentUI) {
		super(app.getMainFrame(), "Tools", false, false, true);
		buttons = new JPanel();
		buttons.setOpaque(true);
		buttons.setBackground(LAFConstants.TAB_BLUE);
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));
		buttons.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		JPanel title = ToolPopup.getLabelPanel(ResImg.L_TB_V_G2);
		buttons.add(title);
		buttons.add(Box.createVerticalStrut(4));
		// Copy so that appending the two UI buttons does not change the caller's list.
		LinkedList<AbstractButton> myMeasureButtons = new LinkedList<AbstractButton>();
		myMeasureButtons.addAll(measureButtons);
		// Raw list because it mixes String headings with button entries.
		LinkedList uiButtonList = new LinkedList();
		if (currentUI.getButtonList() != null && !currentUI.getButtonList().isEmpty()) {
			// Entries 1 and 2 go with the measure buttons; the first three entries are dropped from the UI list
			uiButtonList.addAll(currentUI.getButtonList());
			myMeasureButtons.add((AbstractButton) uiButtonList.get(1));
			myMeasureButtons.add((AbstractButton) uiButtonList.get(2));
			uiButtonList.remove(0);
			uiButtonList.remove(0);
			uiButtonList.remove(0);
		}
		int count = 0;
		JPanel rowp = null;
		// A new horizontal row starts whenever count is a multiple of three, so 7 buttons give
		// rows of 3, 3 and 1.
		for (AbstractButton b : myMeasureButtons) {
			b.setOpaque(false);
			if (count % 3 == 0) {
				JPanel buttonrow = new JPanel();
				buttonrow.setOpaque(false);
				buttonrow.setLayout(new BoxLayout(buttonrow, BoxLayout.X_AXIS));
				rowp = buttonrow;
				buttons.add(rowp);
			}
			// Registered on the original button before copyButton runs, so the copy inherits it
			// along with the original's other listeners; on first fire it removes itself from the
			// original and schedules the close.
			b.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent ae) {
					b.removeActionListener(this);
					delayedClose();
				}
			});
			AbstractButton copyButton = copyButton(b);
			rowp.add(copyButton);
			count++;
		}
		// Pad a short last row with one 32-pixel strut per empty slot: 7 buttons leave count % 3
		// == 1, so two struts are added. With no buttons, rowp stays null but neither branch runs.
		if (count % 3 == 1) {
			rowp.add(Box.createHorizontalStrut(32));
			rowp.add(Box.createHorizontalStrut(32));
		}
		if (count % 3 == 2) {
			rowp.add(Box.createHorizontalStrut(32));
		}

		buttons.add(Box.createVerticalStrut(8));
		title = ToolPopup.getLabelPanel(ResImg.L_TB_V_G1);
		buttons.add(title);
		buttons.add(Box.createVerticalStrut(4));
		count = 0;
		rowp = null;
		// View buttons get no extra listener on the original; closing comes only from the listener
		// copyButton adds to the copy.
		for (AbstractButton b : viewButtons) {
			b.setOpaque(false);
			if (count % 3 == 0) {
				JPanel buttonrow = new JPanel();
				buttonrow.setOpaque(false);
				buttonrow.setLayout(new BoxLayout(buttonrow, BoxLayout.X_AXIS));
				rowp = buttonrow;
				buttons.add(rowp);
			}
			AbstractButton copyButton = copyButton(b);
			rowp.add(copyButton);
			count++;
		}
		if (count % 3 == 1) {
			rowp.add(Box.createHorizontalStrut(32));
			rowp.add(Box.createHorizontalStrut(32));
		}
		if (count % 3 == 2) {
			rowp.add(Box.createHorizontalStrut(32));
		}

		if (currentUI.getButtonList() != null && !currentUI.getButtonList().isEmpty()) {
			count = 0;
			rowp = null;
			// A String starts a new titled section: the unfinished previous row is padded and
			// count reset. The padding still lands in that earlier row, which is already in the
			// panel. Buttons copyButton cannot clone come back null and take no slot.
			for (Object ob : uiButtonList) {
				if (ob instanceof String) {
					buttons.add(Box.createVerticalStrut(8));
					title = ToolPopup.getLabelPanel((String) ob);
					buttons.add(title);
					buttons.add(Box.createVerticalStrut(4));
					if (count % 3 == 1) {
						rowp.add(Box.createHorizontalStrut(32));
						rowp.add(Box.createHorizontalStrut(32));
					}
					if (count % 3 == 2) {
						rowp.add(Box.createHorizontalStrut(32));
					}
					count = 0;
					continue;
				} else if (ob instanceof AbstractButton) {
					AbstractButton copyButton = copyButton((AbstractButton) ob);
					if (copyButton != null) {
						if (count % 3 == 0) {
							JPanel buttonrow = new JPanel();
							buttonrow.setOpaque(false);
							buttonrow.setLayout(new BoxLayout(buttonrow, BoxLayout.X_AXIS));
							rowp = buttonrow;
							buttons.add(rowp);
						}
						rowp.add(copyButton);
						count++;
					}
				}
			}
			if (count % 3 == 1) {
				rowp.add(Box.createHorizontalStrut(32));
				rowp.add(Box.createHorizontalStrut(32));
			}
			if (count % 3 == 2) {
				rowp.add(Box.createHorizontalStrut(32));
			}
		}

		// Hides the inherited title bar and sizes the dialog to the button panel.
		m_OutermostPanel.add(buttons);
		m_TitlePanel.setVisible(false);
		pack();

		// Close the popup on any mouse press, release or click outside of it
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {

			@Override
			public void eventDispatched(AWTEvent e) {
				// Once the dialog is no longer showing, the next mouse event anywhere unregisters
				// this listener and calls onOK. Throwables are swallowed so a failure here does
				// not disturb event dispatch.
				try {
					if (!isShowing()) {
						Toolkit.getDefaultToolkit().removeAWTEventListener(this);
						onOK();
						return;
					}
					if (e instanceof MouseEvent) {
						MouseEvent me = (MouseEvent) e;
						Point p = me.getLocationOnScreen();
						Rectangle r = getBounds();
						if (me.getID() != MouseEvent.MOUSE_DRAGGED && me.getID() == MouseEvent.MOUSE_MOVED) {

						}
						// Only press, release and click can close the popup; motion and wheel
						// events pass through.
						if (me.getID() == MouseEvent.MOUSE_PRESSED || me.getID() == MouseEvent.MOUSE_RELEASED || me.getID() == MouseEvent.MOUSE_CLICKED) {
							if (!insideOfPopup(p)) {
								delayedClose();
							}
						}
					}
				} catch (Throwable exx) {

				}
			}
		}, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);

	}

	/**
	 * Recursive hit test: true if pnt lies in comp's bounds, if comp is a combo box with its
	 * dropdown open, or if any descendant passes the same test. The open-dropdown rule keeps
	 * clicks in a list that may extend past the dialog from closing it.
	 */
	public boolean containsPoint(Component comp, Point pnt) {
		if (comp.getBounds().contains(pnt)) {
			String accessibleName = comp.getAccessibleContext().getAccessibleName();
			return true;
		}
		if (comp instanceof JComboBox) {
			JComboBox b = (JComboBox) comp;
			if (b.isPopupVisible()) {
				return true;
			}
		}
		if (comp instanceof Container) {
			Component[] comps = ((Container) comp).getComponents();
			for (int x = 0, y = comps.length; x < y; x++) {
				if (containsPoint(comps[x], pnt))
					return true;
			}
		}

		return false;

	}

	/**
	 * Checks the dialog's own bounds first, then falls back to the recursive test over the button
	 * panel.
	 */
	private boolean insideOfPopup(Point p) {
		Rectangle r = getBounds();
		if (r.contains(p)) {
			return true;
		}
		if (containsPoint(buttons, p)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns null for anything that is neither a JButton nor a JToggleButton. A JToggleButton is
	 * not a JButton, so at most one branch runs. A non-null "Romexis.Dont.Close.Popup" client
	 * property on the original keeps the copy from closing the popup.
	 */
	private AbstractButton copyButton(AbstractButton ob) {
		AbstractButton copyButton = null;
		if (ob instanceof JButton) {
			JButton b = (JButton) ob;
			JButton copyB = new JButton();
			copyB.setIcon(b.getIcon());
			copyB.setPressedIcon(b.getPressedIcon());
			copyB.setRolloverIcon(b.getRolloverIcon());
			copyB.setRolloverSelectedIcon(b.getRolloverSelectedIcon());
			copyB.setSelectedIcon(b.getSelectedIcon());
			if (b.getClientProperty("Romexis.Dont.Close.Popup") == null) {
				copyB.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent ae) {
						// Deferred so the original's listeners, added after this one, run before
						// the dialog is disposed.
						SwingUtilities.invokeLater(new Runnable() {

							@Override
							public void run() {
								onOK();
							}
						});
					}
				});
			}
			for (ActionListener al : b.getActionListeners())
				copyB.addActionListener(al);
			copyButton = copyB;
		}
		if (ob instanceof JToggleButton) {
			JToggleButton b = (JToggleButton) ob;
			JToggleButton copyB = new JToggleButton();
			copyB.setSelected(b.isSelected());
			copyB.setIcon(b.getIcon());
			copyB.setPressedIcon(b.getPressedIcon());
			copyB.setRolloverIcon(b.getRolloverIcon());
			copyB.setRolloverSelectedIcon(b.getRolloverSelectedIcon());
			copyB.setSelectedIcon(b.getSelectedIcon());
			for (ActionListener al : b.getActionListeners())
				copyB.addActionListener(al);
			if (b.getClientProperty("Romexis.Dont.Close.Popup") == null) {
				copyB.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent ae) {
						// Mirrors the copy's new selection state back onto the original toggle so
						// the two stay in step.
						b.setSelected(((JToggleButton) ae.getSource()).isSelected());
						SwingUtilities.invokeLater(new Runnable() {

							@Override
							public void run() {
								onOK();
							}
						});
					}
				});
			}
			copyButton = copyB;
		}
		if (copyButton != null) {
			// The icon must be non-null. Fixing minimum, preferred and maximum to its size, e.g.
			// 32x32 for a 32x32 icon, stops the row's BoxLayout from stretching the button.
			copyButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
			Icon image = copyButton.getIcon();
			int w = image.getIconWidth();
			int h = image.getIconHeight();
			copyButton.setMinimumSize(new Dimension(w, h));
			copyButton.setPreferredSize(new Dimension(w, h));
			copyButton.setMaximumSize(new Dimension(w, h));

			copyButton.setToolTipText(ob.getToolTipText());
			copyButton.setOpaque(false);
		}
		return copyButton;
	}

	/**
	 * Heading strip with the text padded by two spaces on each side, in bold white 11-point type
	 * on a blue background.
	 */
	public static JPanel getLabelPanel(String label) {
		JPanel p = new GradientJPanel(null, false, false);
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		Color dbc = new Color(90, 117, 188);
		JLabel textLabel = new JLabel("  " + label + "  ");
		textLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		textLabel.setBackground(dbc);
		p.setBackground(dbc);
		textLabel.setForeground(Color.WHITE);
		textLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 11));
		p.add(textLabel);

		// Pins the width at 96 and keeps the natural height, so the vertical BoxLayout cannot
		// widen the heading to the panel's width.
		Dimension d = new Dimension(96, p.getPreferredSize().height);
		p.setPreferredSize(d);
		p.setMaximumSize(d);
		p.setMinimumSize(d);
		return p;
	}

	/**
	 * Invoking onOK later lets the current event and its remaining listeners finish before the
	 * dialog is disposed.
	 */
	private void delayedClose() {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				onOK();
			}
		});

	}

	@Override
	public void onOK() {
		dispose();
	}

	@Override
	public void onCancel() {
		dispose();
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}

	/**
	 * Same three-per-row layout with String headings, but entries are cast to JComponent and added
	 * directly, not copied. They get no close listener and no fixed size, and any other type
	 * throws ClassCastException. An empty list returns without repacking.
	 */
	public void addRowButtons(LinkedList<Object> list) {
		if (list.isEmpty())
			return;
		int count = 0;
		JPanel rowp = null;
		for (Object ob : list) {
			if (ob instanceof String) {
				buttons.add(Box.createVerticalStrut(4));
				JPanel title = ToolPopup.getLabelPanel((String) ob);
				buttons.add(title);
				buttons.add(Box.createVerticalStrut(4));
				if (count % 3 == 1) {
					rowp.add(Box.createHorizontalStrut(32));
					rowp.add(Box.createHorizontalStrut(32));
				}
				if (count % 3 == 2) {
					rowp.add(Box.createHorizontalStrut(32));
				}
				count = 0;
				continue;
			} else if (count % 3 == 0) {
				JPanel buttonrow = new JPanel();
				buttonrow.setOpaque(false);
				buttonrow.setLayout(new BoxLayout(buttonrow, BoxLayout.X_AXIS));
				rowp = buttonrow;
				buttons.add(rowp);
			}
			rowp.add((JComponent) ob);
			count++;
		}
		// Repack so the dialog grows to fit the new rows.
		pack();

	}
}
