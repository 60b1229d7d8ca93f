/*
 * Paints menus for a custom look, in two styles chosen by the parent container. A menu sitting in
 * a JMenuBar gets a solid blue fill and white text when armed or selected, and its font is made
 * bold. A menu inside a popup gets a stretched rollover image as its highlight, a shaded left
 * strip with a two-pixel divider at x 28 and 29, and text shifted right past that strip. paint
 * draws the highlight itself and then calls BasicMenuUI.paint with the arrow icon hidden, which
 * reaches paintBackground and paintText. It then draws the arrow at its own right-aligned
 * position.
 */
package cyrerex;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.MenuElement;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicMenuUI;

public class RomexisMenuUI extends BasicMenuUI {

	public static ComponentUI createUI(JComponent c) {
		return new RomexisMenuUI();
	}

	public void installUI(JComponent c) {
		super.installUI(c);
		RomexisLookAndFeel.setFont(c);
		
		// Bold font for topLevel
		final JMenuItem b = (JMenuItem)c;
		// The listener removes itself on its first event, so the font is derived only once, from
		// whatever parent the item has at that moment. It reads the UI's menuItem field, which is
		// the same component as b.
		c.addHierarchyListener(new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent he) {
				b.removeHierarchyListener(this);
				Container parent = menuItem.getParent();
				if(parent instanceof JMenuBar)
					b.setFont(b.getFont().deriveFont(Font.BOLD,11));
				else
					b.setFont(b.getFont().deriveFont(11.0f));
			}
		});
		// paintBackground darkens this colour by 10 per channel for the left strip, giving
		// 245,245,245 here.
		c.setBackground(new Color(255, 255, 255));
	}
	
	protected void installDefaults() {
		super.installDefaults();
		// Assigned after super.installDefaults so that it replaces the gap value loaded there.
		defaultTextIconGap = 1;
	}
	
	protected Dimension getPreferredMenuItemSize(JComponent c, Icon checkIcon,	Icon arrowIcon, int defaultTextIconGap)
	{

        Dimension s = super.getPreferredMenuItemSize(c, checkIcon, arrowIcon, defaultTextIconGap);
		// The height is forced to 22 whatever the font. Items in a popup gain 34 pixels (8 + 24 +
		// 2) for the left strip, so a preferred width of 60 becomes 94.
		s.height = 22;
    	if (c.getParent() != null && c.getParent() instanceof JMenuBar)
    		s.width += 0;
		else
			s.width += 8 + 24 + 2;
	    // Submenus that show an arrow gain another 20, so the 60-wide example ends at 114.
	    // Top-level menus gain nothing from either step.
	    if (c instanceof JMenu && useCheckAndArrow()) s.width += 20;
		return s;
	}


	public void paint(Graphics g, JComponent c)
	{
        JMenuItem b = (JMenuItem) c;
        ButtonModel buttonModel = b.getModel();
        Container parent = this.menuItem.getParent();
        if(parent instanceof JMenuBar)
        {
            // Top-level menus are highlighted with a flat fill when the mouse arms them or their
            // popup is open.
            if(buttonModel.isArmed() || buttonModel.isSelected())
            {
                g.setColor(new Color(90, 117, 188));
                g.fillRect(0, 0, b.getWidth(), b.getHeight());
            }
        } else
        {
            // In a popup the highlight shows when the item is armed, or when a JMenu is selected
            // because its submenu is open. The background is filled first so the image is drawn on
            // top of it.
            if(buttonModel.isArmed() || (menuItem instanceof JMenu && buttonModel.isSelected()))
            {
                g.setColor(b.getBackground());
                g.fillRect(0, 0, b.getWidth(), b.getHeight());
                if(b.isEnabled())
                {
                    Image src = RomexisMenuItemUI.m_Rollover;
                    Image img = ImageFactory.strechImage(src, 4, 4, 4, 4, b.getWidth(), b.getHeight(), true, null, null);
                    g.drawImage(img, 0, 0, null);
                } else
                {
                    // A disabled item that is armed gets the button's disabled image instead of
                    // the rollover image.
                    Image src = RomexisButtonUI.m_Disabled;
                    Image img = ImageFactory.strechImage(src, 4, 4, 4, 4, b.getWidth(), b.getHeight(), true, null, null);
                    g.drawImage(img, 0, 0, null);
                }
            }
        }
        	
        // The arrow is hidden during super.paint so that the Basic layout does not draw it at its
        // default place. It is then restored and drawn here.
        Icon saveArrowIcon = arrowIcon;
        arrowIcon = null;
        super.paint(g,c);

        arrowIcon = saveArrowIcon;
        if (arrowIcon != null && useCheckAndArrow()) {
            // Centres the arrow and moves it one pixel lower. With a height of 22 and an icon
            // height of 8, offy is (22 - 8) / 2 + 1 = 8, and the icon sits 4 pixels from the right
            // edge.
            int offy = ((b.getHeight()- arrowIcon.getIconHeight())/2)+1;
            arrowIcon.paintIcon(c, g, b.getWidth() - arrowIcon.getIconWidth() - 4,
                    offy);
        }
        
		if(parent instanceof JMenuBar)
			return;
		
		int menuWidth = b.getWidth();
		int menuHeight = b.getHeight();
		// A light line at x 28 and a white line at x 29 form the divider. It lines up with the
		// strip drawn in paintBackground and with the popup separator UI.
		g.setColor(new Color(224, 224, 224));
		g.drawLine(28, 0, 28, menuHeight);
		g.setColor(new Color(255, 255, 255));
		g.drawLine(29, 0, 29, menuHeight);
    }
    
    
    /**
     * Returns false only for a JMenu sitting directly in a menu bar. That case gets neither the
     * arrow nor the extra width.
     */
    private boolean useCheckAndArrow() {
        boolean b = true;
        if ((menuItem instanceof JMenu) &&
            (((JMenu)menuItem).isTopLevelMenu() == true)) {
            b = false;
        }
        return b;
    }


	protected void paintText(Graphics g, JMenuItem menuItem, Rectangle textRect,	String text)
	{

		ButtonModel model = menuItem.getModel();
		FontMetrics fm = g.getFontMetrics();
		int mnemIndex = menuItem.getDisplayedMnemonicIndex();
		
		// Scans the sibling items of the popup. The first sibling with an icon ends the scan, and
		// any checkbox or radio item sets the checks flag. Either flag leads to the same offset
		// below.
		boolean menuincludesicons = false;
		boolean menuincludeschecks = false;
		Container parent = menuItem.getParent();
		if (parent instanceof JPopupMenu) {
			JPopupMenu jpm = (JPopupMenu) parent;
			MenuElement[] cc = jpm.getSubElements();
	        for (MenuElement c: cc) {
				if (c instanceof JMenuItem)
				{
					JMenuItem ji = (JMenuItem) c;
					if (ji.getIcon() != null)
					{
						menuincludesicons = true;
						break;
					}
				}
				if (c instanceof JCheckBoxMenuItem || c instanceof JRadioButtonMenuItem)
					menuincludeschecks = true;
	        }
		}
	        

	    // The text start moves 0 in a menu bar, 70 when this item has its own icon, 13 when a
	    // sibling has an icon or a check, and 30 otherwise. For example, a textRect.x of 20 with
	    // no icons or checks becomes 50.
	    if (menuItem.getParent() != null && menuItem.getParent() instanceof JMenuBar)
    		textRect.x += 0;
		else if (menuItem.getIcon() != null)
			textRect.x += 28+38+4;
		else
			textRect.x += (menuincludesicons || menuincludeschecks) ? 13 : 30;
	        
		if (!model.isEnabled()) { // paint disabled text
			if(UIManager.get("MenuItem.disabledForeground") instanceof Color) {
				g.setColor(UIManager.getColor("MenuItem.disabledForeground"));
				RomexisButtonUI.drawStringUnderlineCharAt(menuItem, g,text, mnemIndex,	textRect.x, textRect.y + fm.getAscent());
			} else {
				g.setColor(menuItem.getBackground().brighter());
				RomexisButtonUI.drawStringUnderlineCharAt(menuItem, g,text, mnemIndex,	textRect.x, textRect.y + fm.getAscent());
				g.setColor(menuItem.getBackground().darker());
				RomexisButtonUI.drawStringUnderlineCharAt(menuItem, g,text, mnemIndex,	textRect.x - 1, textRect.y + fm.getAscent() - 1);
			}
		} else {

			if (model.isArmed() || (menuItem instanceof JMenu && model.isSelected()))
				g.setColor(selectionForeground);

			// Checked after the selection colour, so white wins for an armed or selected top-level
			// menu.
			if ((model.isArmed() || model.isSelected())&&(parent instanceof JMenuBar))
				g.setColor(Color.WHITE);

			RomexisButtonUI.drawStringUnderlineCharAt(menuItem, g,text, mnemIndex,	textRect.x, textRect.y + fm.getAscent());
		}
	}
    
    
    /**
     * Each background channel must be at least 10, because the strip colour subtracts 10 from each
     * and Color rejects negative components.
     */
    protected void paintBackground(Graphics g, JMenuItem menuItem, Color bgColor) {
        ButtonModel model = menuItem.getModel();
        Color oldColor = g.getColor();
        int menuWidth = menuItem.getWidth();
        int menuHeight = menuItem.getHeight();
        if(menuItem.isOpaque()) {

            // When the item is highlighted nothing is filled here; paint has already drawn the
            // highlight before calling super.paint.
            if(model.isArmed() || (menuItem instanceof JMenu && model.isSelected())) {
            	g.setColor(bgColor);

            } else {
				Color cur = menuItem.getBackground();
				g.setColor(cur);
            	// Erase normal button bg first
                g.fillRect( 28, 0, menuWidth-28, menuHeight);
                if (!(menuItem.getParent() instanceof JMenuBar))
                	g.setColor(new Color(cur.getRed() - 10, cur.getGreen() - 10, cur.getBlue() - 10));
                // The strip is 29 wide, covering x 0 to 28. In a menu bar it uses the plain
                // background, so the whole item looks uniform.
                g.fillRect( 0, 0, 29, menuHeight);
            }
            g.setColor(oldColor);

        } else if(model.isArmed() || (menuItem instanceof JMenu && model.isSelected())) {
            g.setColor(bgColor);
            g.setColor(oldColor);
        }
    }

}
