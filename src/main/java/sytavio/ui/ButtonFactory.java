/*
 * Builds the fixed-size 70 by 26 buttons used for menu commands and fills Swing Actions with
 * label, icon and tooltip. Each entry point splits its text at a /FULL/ marker into a short label
 * and a full name, wraps the label in small HTML, and loads an optional icon relative to the
 * Images class. Each button returned passes through resizeButton. The menu variant also subscribes
 * to the model's selection, so the action's enabled state and tooltip follow whether its menu can
 * run on the current selection.
 */
package sytavio.ui;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import sytavio.menus.DentalMenuItem;
import sytavio.model.Mouth;
import sytavio.view.graphics.Images;

public class ButtonFactory {

	public static void configAction(Action action, String text,
			String iconName) {
		// Text before /FULL/ is the label and text after it is the full name:
		// "Crown/FULL/Porcelain crown" gives "Crown" and "Porcelain crown", the 6 skipping the
		// marker's length; without the marker both are the whole text.
		int i=text.indexOf("/FULL/");
		String fullname = i<0?text:text.substring(i+6);
		if (i>=0) {
			text = text.substring(0,i);
		}
		// With an icon the label is only made small; without one it is also centred.
		if (iconName != null) {
			text = "<html><small>"+text+"</small></html>";
		} else {
			text = "<html><small><center>"+text+"</center></small></html>";
		}	
		ImageIcon icon = null;
		if (iconName!=null) {
			// getResource resolves iconName relative to the Images class.
			icon = new ImageIcon(Images.class.getResource(iconName));
		}
		action.putValue(action.NAME, text);
		action.putValue(action.SMALL_ICON, icon);
		action.putValue(action.SHORT_DESCRIPTION, fullname);
	}
	
	public static JButton createButton(String text, String iconName, Action action) {
		JButton button = null;

		int i=text.indexOf("/FULL/");
		String fullname = i<0?text:text.substring(i+6);
		if (i>=0) {
			text = text.substring(0,i);
		}
		if (iconName != null) {
			text = "<html><small>"+text+"</small></html>";
		} else {
			text = "<html><small><center>"+text+"</center></small></html>";
		}	
		ImageIcon icon = null;
		if (iconName!=null) {
			icon = new ImageIcon(Images.class.getResource(iconName));
		}		
		// With an action, the button takes its label, icon and tooltip from the action; without
		// one, the full name is not used at all.
		if (action != null) {
			action.putValue(action.NAME, text);
			action.putValue(action.SMALL_ICON, icon);
			action.putValue(action.SHORT_DESCRIPTION, fullname);
			button = new JButton(action);
		} else {
			button = new JButton(text, icon);
		}
		resizeButton(button);
		return button;
	}	

	public static AbstractButton createButton(final String buttontext, String iconName, final DentalRecord DR, 
			final int actualMenuID, final int visibleMenuID, final Action action,
			final boolean inPlanTab, final boolean highlight, final boolean highLevel, final boolean inScheduling) {
		
		try {
			// A visibleMenuID of 0 means no menu, so no selection listener is added below and the
			// action's enabled state is left as it was.
			final DentalMenuItem visibleTop = visibleMenuID == 0? null :
					DR.getClinicalContent().getMenu(visibleMenuID);

			String text = "?";
			if (buttontext == null)
			{
				// If buttontext is null and no menu was found, the lookup fails, the trace is
				// printed and the label stays "?".
				try
				{
					text = (visibleTop.getButtonText());
				}
				catch(Exception ee)
				{
					ee.printStackTrace();
				}
			}
			else
			{
				text = (buttontext);
			}
			
			int i=text.indexOf("/FULL/");
			
			final String fullname = i<0?text:text.substring(i+6);
			if (i>=0) {
				text = text.substring(0,i);
			}
			// label keeps the plain short text for the toggle button, while text is turned into
			// HTML.
			String label = text;
			ImageIcon icon = null;
			if (iconName!=null && iconName.length()>0) {
				try
				{
					icon = new ImageIcon(Images.class.getResource(iconName));
				}
				catch(Exception e)
				{
					System.out.println("Icon  '"+iconName+"' failed to load.");
					e.printStackTrace();
				}
			}
			// Here the HTML form depends on whether the icon actually loaded, so a failed load
			// gives the centred form.
			if (icon != null) {
				text = "<html><small>"+text+"</small></html>";
			} else {
				text = "<html><small><center>"+text+"</center></small></html>";
			}	
			action.putValue(action.NAME, text);
			action.putValue(action.SMALL_ICON, icon);
			if (visibleTop != null)
			{
				// The listener runs on each selection change, so the enabled state and tooltip are
				// first set only when the selection first changes.
				DR.getModel().getSelection().addListener(new SelectionListener()
					{
					public void selectionChanged(Selection s) {
						
							Mouth model=DR.getModel();
							boolean enable = false;
							// In scheduling mode enable stays false, so the action is always
							// disabled there.
							if (!inScheduling)
								enable = MenuViewItem.canExecute(DR,model.getSelection().getPlainSelection(),visibleTop, inPlanTab, false);
				
							String tooltip="";
							if (!enable) {
								String tip = "<html><body><table><tr><th>";
								tip+=fullname;
								tip+="</table>";
								if (!inScheduling)
									tooltip = tip+MenuViewItem.whyCannotExecute(DR,visibleTop, false);
								else {
									tooltip = tip+"<table><tr><td>Select one of the planned treatments<br>to access the scheduling menus</table>" ;
								}
							} else {
								// A null tooltip removes the hint while the command can run.
								tooltip = null;
							}
							if (ProgressMenuView.m_ShowMenuTooltips)
								action.putValue(action.SHORT_DESCRIPTION, tooltip);
							if (action.isEnabled() != enable) {
								action.setEnabled(enable);
							}
					}
					});
				}
			
			
							
			if (highlight) {
				final JToggleButton button = new JToggleButton(action);
				// The plain short label replaces the HTML action name.
				button.setText(label);//override even the action name
				button.addActionListener(new ActionListener() {

					public void actionPerformed(ActionEvent ae) {
						// A click still fires the action, but the selection is undone at once, so
						// the toggle button never stays pressed.
						if (button.isSelected()) {
							button.setSelected(false);
						}
					}
				});
				
				resizeButton(button);
				return button;
			} else {
				final Action bac = action;
				final JButton button = new JButton();
				// the action is attached only once the button is added to a container
				button.addAncestorListener(new AncestorListener() {

					public void ancestorMoved(AncestorEvent ae) { }
					public void ancestorRemoved(AncestorEvent ae) { }
					public void ancestorAdded(AncestorEvent ae) {
						((JButton) ae.getComponent() ).setAction(bac);
						((JButton) ae.getComponent() ).removeAncestorListener(this);
					}
				});
				// resizeButton runs before the action is attached, so getIcon() is still null here
				// and the alignment is set to CENTER.
				resizeButton(button);
				return button;
			}
		} catch(Exception e) {
			// Any failure yields a placeholder "<error>" button with no action attached.
			e.printStackTrace();
			JButton button = new JButton("<error>");
			resizeButton(button);
			return button;
		}
	}		

	public static void resizeButton(AbstractButton button) {
		button.setVerticalAlignment(SwingConstants.CENTER);

				
		// Icon buttons are left-aligned so icon and label start at the left edge; text-only
		// buttons are centred.
		if (button.getIcon() != null) {
			button.setHorizontalAlignment(SwingConstants.LEFT);
		} else {
			button.setHorizontalAlignment(SwingConstants.CENTER);
		}
		button.setMargin(new Insets(2,4,2,2));
		button.setIconTextGap(0);

		resizeComponent(button);
	}

	public static void resizeComponent(JComponent button) {
		// Minimum, preferred and maximum sizes are all 70 by 26 pixels, so layout managers can
		// neither stretch nor shrink the button.
		Dimension sz = new Dimension(70,26);
		button.setMinimumSize(sz);
		button.setPreferredSize(sz);
		button.setMaximumSize(sz);		
	}


	
}
