/*
 * Menu item delegate that gives items a fixed 22-pixel height and a white background. Inside
 * popups it adds a shaded icon column on the left, and armed items get a stretched rollover image.
 * paint draws the rollover first and hides unselected check marks and the submenu arrow while
 * super.paint runs. BasicMenuItemUI then calls paintBackground and paintText, and paint finishes
 * with the column's edge lines. paintText shifts the text right by an amount chosen from this item
 * and its popup siblings, so the text lines up across the menu.
 */
package cyrerex;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.MenuElement;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicMenuItemUI;

public class RomexisMenuItemUI extends BasicMenuItemUI {

    /**
     * Loaded once when the class initializes and shared by all menu item delegates.
     */
    public static Image m_Rollover = ImageFactory.loadImage("menu_rollover.png");

    // ********************************
    //          Create PLAF
    // ********************************

    public static ComponentUI createUI(JComponent c) {
        // Each component gets its own delegate, so the checkIcon and arrowIcon swaps in paint
        // affect only that item.
        return new RomexisMenuItemUI();
    }

    // ********************************
    //          Installation
    // ********************************

    public void installUI(JComponent c) {
        super.installUI(c);

		// Takes the shared font's family and style but forces 11 points, so setFontName reaches
		// items installed later while setFontSize does not.
		RomexisLookAndFeel.setFont(c);
        c.setFont(c.getFont().deriveFont(11F));


        // paintBackground derives the darker icon column from this background.
        c.setBackground(new Color(0xffffff));		

    }

    protected void installDefaults() {
        super.installDefaults();

        // Set after super.installDefaults so it replaces the default gap with 1 pixel.
        this.defaultTextIconGap = 1;

    }

    // ********************************
    //             Painting
    // ********************************

    protected Dimension getPreferredMenuItemSize(JComponent c,
                                                 Icon checkIcon, Icon arrowIcon, int defaultTextIconGap)

    {

        // Width comes only from the text and the item's own icon, plus 46; super is called just to
        // get a Dimension, whose height is then forced to 22. Example: text 60 px wide, a 16 px
        // icon and gap 1 give 60 + 1 + 16 + 46 = 123 by 22. Accelerator text and the check and
        // arrow icons add nothing.
        JMenuItem b = (JMenuItem) c;

        FontMetrics fm = b.getFontMetrics(b.getFont());

        // Null text counts as zero width.
        int w = b.getText() == null ? 0 : fm.stringWidth(b.getText());

        Icon i = b.getIcon();

        if (i != null) {

            w += defaultTextIconGap + i.getIconWidth();

        }

        Dimension s = super.getPreferredMenuItemSize(c, checkIcon, arrowIcon, defaultTextIconGap);

        s.height = 22;

        s.width = w + 46;

        return s;

    }


    /**
     * Paint background and info
     */
    public void paint(Graphics g, JComponent c) {

        JMenuItem b = (JMenuItem) c;

        ButtonModel model = b.getModel();

        // --- If armed, paint rollover
        if (model.isArmed() || (menuItem instanceof JMenu && model.isSelected())) {

            // Armed items and selected menus are filled with their background, then covered by the
            // rollover image scaled to the item's size. paintBackground leaves armed items
            // unfilled, so this layer survives super.paint.
            g.setColor(b.getBackground());
            g.fillRect(0,0, b.getWidth(), b.getHeight());

            if (b.isEnabled()) {
                Image src = m_Rollover;
                Image img = ImageFactory.strechImage(src,
                        4, 4, 4, 4, b.getWidth(), b.getHeight(), true, null, null);
                g.drawImage(img, 0, 0, null);

            } else {

                // Disabled items reuse the button's disabled image, drawn one pixel in from the
                // left and one pixel narrower.
                Image src = RomexisButtonUI.m_Disabled;
                Image img = ImageFactory.strechImage(src,
                        4, 4, 4, 4, b.getWidth()-1, b.getHeight(), true, null, null);
                g.drawImage(img, 1, 0, null);

            }


        }

        // --- Disabled but rollover
        if (!model.isEnabled() && b.getMousePosition(true) != null) {

            // Also shown on disabled items while the mouse is over them or a child, which is what
            // a non-null getMousePosition(true) means.
            Image src = RomexisButtonUI.m_Disabled;
            Image img = ImageFactory.strechImage(src,
                    4, 4, 4, 4, b.getWidth()-1, b.getHeight(), true, null, null);
            g.drawImage(img, 1, 0, null);

        }

        // --- Paint without check
        Icon oldIcon = checkIcon;

        // workaround
        if (c instanceof JCheckBoxMenuItem) // workaround
        {

            // Unselected check and radio items get a null checkIcon for the length of super.paint,
            // so no mark is drawn; it is put back from oldIcon afterwards.
            JCheckBoxMenuItem mi = (JCheckBoxMenuItem) c;

            if (!mi.isSelected()) {
                checkIcon = null;
            }

        }

        if (c instanceof JRadioButtonMenuItem) // workaround
        {

            JRadioButtonMenuItem mi = (JRadioButtonMenuItem) c;

            if (!mi.isSelected()) {
                checkIcon = null;
            }

        }

        // The submenu arrow is hidden the same way and restored right after super.paint.
        Icon ac = arrowIcon;

        arrowIcon = null;


        super.paint(g, c);

        arrowIcon = ac;
        // A null oldIcon means checkIcon was already null, so there is nothing to restore.
        if (oldIcon != null) {
            checkIcon = oldIcon;
        }

        // Workaround

        Container parent = menuItem.getParent();

        // The edge lines belong only to popup items, where paintBackground draws the 29-pixel icon
        // column.
        if (!(parent instanceof JPopupMenu)) {
            return;
        }


        // We paint the linebetween textarea and icon area separately....
        // Paint a line between

        int menuWidth = b.getWidth();
        int menuHeight = b.getHeight();

        Insets margin = c.getInsets();
        g.setColor(new Color(0xe0e0e0));
        // A gray line at x 28 and a white one at x 29 mark the column's right edge; they are drawn
        // after super.paint so they lie over both backgrounds.
        g.drawLine(28, 0, 28, menuHeight);
        g.setColor(new Color(0xffffff));
        g.drawLine(29, 0, 29, menuHeight);


    }

    /**
     * Moves textRect right, then draws the text with its mnemonic underline on a baseline one font
     * ascent below textRect.y.
     */
    protected void paintText(Graphics g, JMenuItem menuItem, Rectangle textRect, String text) {

        ButtonModel model = menuItem.getModel();

        FontMetrics fm = g.getFontMetrics();

        int mnemIndex = menuItem.getDisplayedMnemonicIndex();

        // ---  Calculate icon width (icon or checkbox/radiomenuitem icon)
        // icon icon padding (with text etc icon)

        boolean iconshown = false;

        int iconw = 0;

        if (menuItem.getIcon() != null) {
            iconw = menuItem.getIcon().getIconWidth();
        }

        boolean ischeckradio = false;

        if (menuItem instanceof JCheckBoxMenuItem
                || menuItem instanceof JRadioButtonMenuItem) {

            ischeckradio = true;


            if (menuItem.isSelected()) {

                iconshown = true;

                if (checkIcon != null) {
                    iconw = checkIcon.getIconWidth();
                }

            }

        }

        boolean menuincludesicons = false;
        boolean menuincludeschecks = false;

        // Check parents other items...
        Container parent = menuItem.getParent();
        // Scans the popup's items. menuincludesicons becomes true at the first JMenuItem with its
        // own icon and stops the scan; menuincludeschecks records any check or radio item seen
        // before that.
        if (parent instanceof JPopupMenu) {
            JPopupMenu jpm = (JPopupMenu) parent;
            MenuElement[] cc = jpm.getSubElements();

            for (MenuElement c : cc) {

                if (c instanceof JMenuItem) {
                    JMenuItem ji = (JMenuItem) c;
                    if (ji.getIcon() != null) {
                        menuincludesicons = true;
                        break;
                    }
                }

                if (c instanceof JCheckBoxMenuItem
                        || c instanceof JRadioButtonMenuItem) {
                    menuincludeschecks = true;
                }

            }

        }


        // Any sibling icon gives +13. Otherwise +30 goes only to a plain text item in a menu with
        // no check or radio items, and everything else gets +13. Example: in a popup of three
        // text-only items each text moves 30 pixels, but adding one checkbox item shifts all four
        // by 13.
        if (menuincludesicons) {

            if (menuItem.getIcon() == null && iconshown == false) {
                textRect.x += 13;
            } else {
                textRect.x += 13;
            }

        } else {

            if (menuItem.getIcon() == null && iconshown == false
                    && ischeckradio == false && menuincludeschecks == false) {
                textRect.x += 30;
            } else {
                textRect.x += 13;
            }

        }


        if (model.isEnabled() == false) {

            // With a Color under MenuItem.disabledForeground the text is drawn once in it. Without
            // one the text is embossed: a brighter background color at the normal spot, then a
            // darker one a pixel up and to the left.
            if (UIManager.get("MenuItem.disabledForeground") instanceof Color) {

                g.setColor(UIManager.getColor("MenuItem.disabledForeground"));

                RomexisButtonUI.drawStringUnderlineCharAt(menuItem, g, text,
                        mnemIndex, textRect.x, textRect.y + fm.getAscent());

            } else {

                g.setColor(menuItem.getBackground().brighter());

                RomexisButtonUI.drawStringUnderlineCharAt(menuItem, g, text,
                        mnemIndex, textRect.x, textRect.y + fm.getAscent());

                g.setColor(menuItem.getBackground().darker());

                RomexisButtonUI.drawStringUnderlineCharAt(menuItem, g, text,
                        mnemIndex, textRect.x - 1, textRect.y + fm.getAscent() - 1);

            }

        } else {

            // ----- Selection
            if (model.isArmed()
                    || (menuItem instanceof JMenu && model.isSelected())) {

                // Armed items and open menus use selectionForeground; other enabled text keeps the
                // color already on g.
                g.setColor(selectionForeground);
            }


            RomexisButtonUI.drawStringUnderlineCharAt(menuItem, g, text,
                    mnemIndex, textRect.x, textRect.y + fm.getAscent());

        }


    }

    protected void paintBackground(Graphics g, JMenuItem menuItem,
                                   Color bgColor) {

        // Only opaque items are filled. Armed items get no fill here, which keeps the rollover
        // image painted earlier in paint, and the color set for them is reset to oldColor.
        ButtonModel model = menuItem.getModel();

        Color oldColor = g.getColor();

        int menuWidth = menuItem.getWidth();
        int menuHeight = menuItem.getHeight();

        if (menuItem.isOpaque()) {

            if (model.isArmed()
                    || (menuItem instanceof JMenu && model.isSelected())) {

                g.setColor(bgColor); // selectionBackground

            } else {

                Color cur = menuItem.getBackground();

                g.setColor(cur);

                // For unarmed items the text area from x 28 is filled first, then the 29-pixel
                // icon column from x 0, which overlaps it by one pixel.
                g.fillRect(28, 0, menuWidth - 28, menuHeight);

                // Draw side rect darker if this is menuitem from popupmenu
                if (menuItem.getParent() instanceof JPopupMenu) {

                    // In a popup the column is 10 darker per channel, clamped at 0: white
                    // 255,255,255 becomes 245,245,245. Outside a popup it keeps the item's
                    // background.
                    g.setColor(new Color(Math.max(0, cur.getRed() - 10), Math.max(0, cur.getGreen() - 10),
                            Math.max(0, cur.getBlue() - 10)));

                }
                g.fillRect(0, 0, 29, menuHeight);
            }

            g.setColor(oldColor);

        } else {

            if (model.isArmed()
                    || (menuItem instanceof JMenu && model.isSelected())) {

                g.setColor(bgColor); // selectionBackground

                g.setColor(oldColor);

            }

        }

    }

}
