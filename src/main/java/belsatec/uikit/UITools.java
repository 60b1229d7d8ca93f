package belsatec.uikit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import belsatec.res.img.ResImg;

import cyrerex.RomexisLookAndFeel;
import cyrerex.borders.RomexisShadowPopupFactory;

import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import sellemex.tools.ImageTools;


/**********************************************************************
 * UITools
 *
 *  Various methods used for dealing with parts of user interface.
***/
public class UITools
{
    public static final int NOT_SELECTED = -1;
    public static final java.awt.Color DEFAULT_BACKGROUND_COLOR = new java.awt.Color(0x97a9cf);
    public static final java.awt.Color DARK_BLUE = new java.awt.Color(0x5a75bc);
    public static final java.awt.Color DEFAULT_JPANEL_GRAY = new Color(0xeeeee6);
    public static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    public static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
    public static final Cursor MOVE_CURSOR = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
    private static javax.swing.LookAndFeel m_RomexisLaf;
    private static java.awt.Dimension m_ScreenSize;
    private static boolean m_SmallXMode = false;
    private static boolean m_SmallYMode = false;
    private static boolean m_isMac = false;

    /**************************************************************************
     * Private constructor. Do not allow instantiation.
    **/
    private UITools() { }

    /**************************************************************************
     * Set unusual window width handling active.
    **/
    public static void setSmallXMode(boolean val) {
	m_SmallXMode = val;
    }

    /**************************************************************************
     * Set unusual window height handling active.
    **/
    public static void setSmallYMode(boolean val) {
	m_SmallYMode = val;
    }

    /**************************************************************************
     * Is unusual window width handling active.
    **/
    public static boolean isInSmallXMode() {
	return m_SmallXMode;
    }

    /**************************************************************************
     * Is unusual window height handling active.
    **/
    public static boolean isInSmallYMode() {
	return m_SmallYMode;
    }

    /**************************************************************************
     * Set if we are running on Mac
    **/
    public static void setIsMac(boolean val) {
        m_isMac = val;
    }

    /**************************************************************************
     * Is running on mac
    **/
    public static boolean isMac() {
        return m_isMac;
    }

    /**************************************************************************
     * Set java system look and feel.
    **/
    public static void setSystemLookAndFeel() {
	javax.swing.UIManager.getLookAndFeel();
	try {
	    javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
	} catch (Exception e) { System.out.println("Failed to set system LookAndFeel"); }
    }

    /**************************************************************************
     * Set Romexis look and feel.
    **/
    public static void setRomexisLookAndFeel() {
	try {
	    // The look and feel instance is created once and reused on every switch back from the
	    // system look and feel.
	    if (m_RomexisLaf == null) m_RomexisLaf = new RomexisLookAndFeel();
	    javax.swing.UIManager.setLookAndFeel(m_RomexisLaf);
	    RomexisShadowPopupFactory.install();
	} catch (Exception e) { System.out.println("Failed to set Romexis LookAndFeel"); }
    }

    //////////////////////////////////////////////////////////////////////////
    /// Graphics
    //////////////////////////////////////////////////////////////////////////

    private static java.awt.GraphicsEnvironment ge = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment();

    /**************************************************************************
     * Fetch the graphics device of the given monitor index, or the default
     * screen device if there is no such monitor.
    **/
    public static java.awt.GraphicsDevice getCurrentGraphicsDevice(int monitor)
    {
        GraphicsDevice[] gDevs = ge.getScreenDevices();

        // An index past the last device falls back to the default screen device; a negative index
        // is not checked.
        if(gDevs != null && monitor < gDevs.length) {
            return gDevs[monitor];
        }
        return ge.getDefaultScreenDevice();
    }

    /**************************************************************************
     * Fetch nMonitor graphic device the application currently is,
     * or user has chosen to be.
    **/
    public static java.awt.GraphicsDevice getCurrentGraphicsDevice()
    {
        int monitor = RxProperties.getIntProperty(RxProperties.KEY_N_MONITOR);
        return getCurrentGraphicsDevice(monitor);
    }

    /**************************************************************************
     * Fetch current GraphicsConfiguration, or nMonitor GraphicsConfiguration
     * the application currently is, or user has chosen to be.
    **/
    public static GraphicsConfiguration getCurrentGraphicsConfiguration()
    {
        int monitor = RxProperties.getIntProperty(RxProperties.KEY_N_MONITOR);
        GraphicsDevice[] gDevs = ge.getScreenDevices();

        if(gDevs != null && monitor < gDevs.length) {
            return gDevs[monitor].getDefaultConfiguration();
        }
        return ge.getDefaultScreenDevice().getDefaultConfiguration();
    }

    /**************************************************************************
     * Fetch the usable size of the screen (not counting screen insets and other hacks)
     * on the current monitor
     *
    **/
    public static Dimension getUsableScreenSize(Window frame)
    {
        int monitor = RxProperties.getIntProperty(RxProperties.KEY_N_MONITOR);
        GraphicsDevice[] gDevs = ge.getScreenDevices();

        // Usable size is the monitor bounds less the screen insets (for example a taskbar);
        // without that monitor the maximum window bounds of the environment are used.
        if(gDevs != null && monitor < gDevs.length) {
            GraphicsConfiguration gc = gDevs[monitor].getDefaultConfiguration();
            Rectangle current = gc.getBounds();
            Insets i = Toolkit.getDefaultToolkit().getScreenInsets(gc);

            return new Dimension(current.width - (i.left + i.right), current.height - (i.top + i.bottom));
        }
        Rectangle usableRect = ge.getMaximumWindowBounds();

        return new Dimension(usableRect.width, usableRect.height);
    }

    /**************************************************************************
     * Fetch the size of the screen.
    **/
    public static Dimension getScreenSize(Window frame)
    {
	// Once m_ScreenSize is set it is returned for every window; otherwise the size of the screen
	// the window is on is computed.
	if (m_ScreenSize != null) return m_ScreenSize;
        int width = 1280;
        int height = 1024;

        // With no window, or one not yet sized, the default screen's bounds are used.
        if(frame == null || frame.getWidth() == 0) {
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            Rectangle r = ge.getDefaultScreenDevice().getDefaultConfiguration().getBounds();

            return new Dimension(r.width, r.height);
        } else {
            Point l = frame.getLocation();
            // getLocationOnScreen needs a visible window, so it is only called when the window is
            // showing; otherwise getLocation is used.
            if(frame.isVisible()) {
                boolean visible = frame.isVisible();
                if(!frame.isVisible()) frame.setVisible(true);
                l = frame.getLocationOnScreen();
                if(!visible) frame.setVisible(false);
            }
            Dimension s = new Dimension(frame.getWidth(), frame.getHeight());
            Rectangle w = new Rectangle(l, s);

            java.awt.Toolkit.getDefaultToolkit().getScreenSize();

            //Take a reference on local graphics environment
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            //Take reference on all the graphics devices associated
            GraphicsDevice[] gs = ge.getScreenDevices();
            //Loop trough all graphics devices to get the graphics device the frame is displayed on
            boolean ok = false;
            Rectangle r = null;
            for (int j = 0; j < gs.length; j++) {
                GraphicsDevice gd = gs[j];
                //Take a reference on the device bounding box
                r = gd.getDefaultConfiguration().getBounds();

                //Find intersection between Rectangles (if they intersect, the frame is in the device!!)
                Rectangle i = r.intersection(w);

                //If intersection is larger than 16 pixels in both directions...
                ok |= (i.getWidth() > 16 && i.getHeight() > 16);
                if(ok) {
                    //Use the size of this screen
                    width = r.width;
                    height = r.height;

                    //Step out of for loop
                    break;
                }
            }
            return new Dimension(width, height);
        }
    }

    //////////////////////////////////////////////////////////////////////////
    /// Radio buttons
    //////////////////////////////////////////////////////////////////////////

    /**************************************************************************
     * Read radio button selections and return integer giving the selected
     * button index. Result is NOT_SELECTED, if none is selected.
    **/
    public static int getSelectedRadioButton(JRadioButton[] buttons)
    {
        int n;
        for(n = 0; n < buttons.length; n ++)
            if(buttons[n] != null && buttons[n].isSelected()) return n;
        return NOT_SELECTED;
    }

    /**************************************************************************
     * Set the selected index for a bunch of radio buttons
     *
    **/
    public static void selectButton(javax.swing.AbstractButton[] buttons, int nSelected)
    {
	for(int n = 0; n < buttons.length; n ++) buttons[n].setSelected(n == nSelected);
    }

    //////////////////////////////////////////////////////////////////////////
    /// Combo boxes
    //////////////////////////////////////////////////////////////////////////

    /**************************************************************************
     * Read selected code from combo box, given codes table defining the code
     * for each index. Result is NOT_SELECTED, if nothing is selected.
     *
     * @param cbox   Read from this combo box
     * @param codes  Code table
    **/
    public static int getSelectedComboBoxCode(JComboBox cbox, int[] codes)
    {
        int index = cbox.getSelectedIndex();
        if(index >= 0 && index < codes.length) return codes[index];
        else return NOT_SELECTED;
    }

    /**************************************************************************
     * Read selected code from combo box, given codes table defining the code
     * for each index. Result is -1, if nothing is selected.
     *
     * @param cbox   Read from this combo box
     * @param codes  Code table
    **/
    public static double getSelectedComboBoxCode(JComboBox cbox, double[] codes)
    {
        int index = cbox.getSelectedIndex();
        if(index >= 0 && index < codes.length) return codes[index];
        else return -1.0f;
    }

    /**************************************************************************
     * Read selected code from combo box, given codes table defining the code
     * for each index. Result is null, if nothing is selected.
     *
     * @param cbox   Read from this combo box
     * @param codes  Code table
    **/
    public static String getSelectedComboBoxCode(JComboBox cbox, String[] codes)
    {
        int index = cbox.getSelectedIndex();
        if(index >= 0 && index < codes.length) return codes[index];
        else return null;
    }

    /**************************************************************************
     * Select a value from combo box index, based on given codes table.
     *
     * @param cbox   Combo box to set
     * @param codes  Code table
     * @param selectedCode  Code, whose index is selected in the combo box
    **/
    public static void setComboBoxSelection(JComboBox cbox, int[] codes, int selectedCode)
    {
        int nIndex = -1;
        // The loop stops at the first match, so duplicate codes select the first index; no match
        // passes -1, which clears the selection.
        for(int n = 0; nIndex < 0 && n < codes.length; n ++) {
            if(selectedCode == codes[n]) nIndex = n;
        }
        cbox.setSelectedIndex(nIndex);
    }

    /**************************************************************************
     * Select a value from combo box index, based on given codes table.
     *
     * @param cbox   Combo box to set
     * @param codes  Code table
     * @param selectedCode  Code, whose index is selected in the combo box
    **/
    public static void setComboBoxSelection(JComboBox cbox, double[] codes, double selectedCode)
    {
        int nIndex = -1;
        for(int n = 0; nIndex < 0 && n < codes.length; n ++) {
            // Doubles match within 1e-5, so rounding noise in stored values still selects the
            // right entry.
            if(Math.abs(selectedCode - codes[n]) < 1e-5d) nIndex = n;
        }
        cbox.setSelectedIndex(nIndex);
    }

    /**************************************************************************
     * Select a value from combo box index, based on given codes table.
     *
     * @param cbox   Combo box to set
     * @param codes  Code table
     * @param selectedCode  Code, whose index is selected in the combo box
    **/
    public static void setComboBoxSelection(JComboBox cbox, String[] codes, String selectedCode)
    {
        int nIndex = -1;
        // A null code clears the selection rather than matching a null entry.
        if(selectedCode != null) {
            for(int n = 0; nIndex < 0 && n < codes.length; n ++) {
                if(selectedCode.equals(codes[n])) nIndex = n;
            }
        }
        cbox.setSelectedIndex(nIndex);
    }

    //////////////////////////////////////////////////////////////////////////
    /// Checkboxes
    //////////////////////////////////////////////////////////////////////////

    /**************************************************************************
     * Create a table of checkboxes, given labels.
     * If bMinMargin is true, then the margin of checkboxes is reduced
     * to the minimum to use UI space better.
    **/
    public static JCheckBox[] createCheckBoxes(String[] labels, boolean bMinMargin)
    {
        JCheckBox[] boxes = new JCheckBox[labels.length];
        for(int n = 0; n < labels.length; n ++) {
            boxes[n] = new JCheckBox(labels[n]);
            if(bMinMargin) {
                Insets insets = boxes[n].getMargin();
                // Only the vertical margin is removed, which makes stacked checkboxes sit closer
                // together.
                insets.bottom = 0;
                insets.top = 0;
                boxes[n].setMargin(insets);
            }
        }
        return boxes;
    }

    //////////////////////////////////////////////////////////////////////////
    /// Miscellaneous
    //////////////////////////////////////////////////////////////////////////

    /**************************************************************************
     * Give text, given code. If not found, returns null
     *
     * @param code    The code, text of which must be found
     * @param codes   Table of codes
     * @param values  Table of texts, mathing with codes[] indexes
     */
    public static String getTextForCode(String code, String codes[], String values[])
    {
        String text = null;
        // The loop does not stop at a match, so with duplicate codes the last one's text is
        // returned; a null entry in codes throws.
        for(int n = 0; n < codes.length; n ++) {
            if(codes[n].equals(code)) {
                text = values[n];
            }
        }
        return text;
    }

    /**************************************************************************
     * Center the dialog on given component.
     *
     * @param c       Component to center on
     * @param window  Dialog centered
    **/
    public static void centerOnComponent(Component c, Window window)
    {
        java.awt.Dimension wnddim = window.getSize();
        // Centering uses integer halves of the size difference, so a window larger than the
        // component is placed up and to the left of it.
        int x = (c.getWidth() - wnddim.width) / 2 + c.getLocationOnScreen().x;
        int y = (c.getHeight() - wnddim.height) / 2 + c.getLocationOnScreen().y;
        window.setLocation(x, y);
    }

    /**************************************************************************
     * Center the dialog on screen.
     *
     * @param window  Dialog centered
    **/
    public static void centerOnScreen(Window window)
    {
        java.awt.Dimension scrd = getScreenSize(null);
        java.awt.Dimension wnddim = window.getSize();
        int x = ((int) (scrd.getWidth() - wnddim.width)) / 2;
        int y = ((int) (scrd.getHeight() - wnddim.height)) / 2;
        window.setLocation(x, y);
    }

    /**************************************************************************
     * Create a button with icon, of specified size, and add it to parent.
     * Then return the reference to the new button.
     *
     * @param action  Fill in icon, ToolTip, and action with java.swing.Action
     * @param icon    Icon set
     * @param sizeByIcon  Set the button size by icon size
     * @param parent  The button is added to this component
    **/
    public static javax.swing.JButton addButton(javax.swing.Action action, Icon icon, String toolTip, boolean sizeByIcon, JComponent parent)
    {
        JButton button = UITools.createButton(action, icon, toolTip, sizeByIcon);
        parent.add(button);
        return button;
    }

    /**************************************************************************
     * Create a button with icon, of specified size.
     * Then return the reference to the new button.
     *
     * @param action  Fill in icon, ToolTip, and action with java.swing.Action
     * @param icon    Icon set
     * @param sizeByIcon  Set the button size by icon size
    **/
    public static javax.swing.JButton createButton(javax.swing.Action action, Icon icon, String toolTip, boolean sizeByIcon)
    {
        java.awt.Dimension d = null;
        if(sizeByIcon) {
            int w = icon.getIconWidth();
            int h = icon.getIconHeight();
            // Icon size plus 2 pixels leaves a 1-pixel edge on each side; toggle buttons below use
            // the exact icon size.
            d = new java.awt.Dimension(w + 2, h + 2);
        }
        return createButton(action, icon, toolTip, d);
    }

    /**************************************************************************
     * Create a button with icon, of specified size.
     * Then return the reference to the new button.
     *
     * @param action  Fill in icon, ToolTip, and action with java.swing.Action
     * @param icon    Icon set
     * @param sizeByIcon  Set the button size by selected icon size
    **/
    public static javax.swing.JButton createButton(javax.swing.Action action, Icon icon, final Icon rolloverIcon, final Icon selectedIcon, String toolTip, boolean sizeByIcon)
    {
        java.awt.Dimension d = null;
        if(sizeByIcon) {
            int w = selectedIcon.getIconWidth();
            int h = selectedIcon.getIconHeight();
            d = new java.awt.Dimension(w + 2, h + 2);
        }
        return createButton(action, icon, rolloverIcon, selectedIcon, toolTip, d);
    }

    /**************************************************************************
     * Create a button with icon, of specified size.
     * Then return the reference to the new button.
     *
     * @param action  Fill in icon, ToolTip, and action with java.swing.Action
     * @param icon    Icon set
    **/
    public static javax.swing.JButton createButton(final javax.swing.Action action, final Icon icon, final String toolTip, final java.awt.Dimension size)
    {
	return createButton(action, icon, null, null, toolTip, size);
    }

    /**************************************************************************
     * Create a button with icon, of specified size.
     * Then return the reference to the new button. This button has
     * possibility for selected, pressed, and rollover icons.
     *
     * @param action  Fill in icon, ToolTip, and action with java.swing.Action
     * @param icon    Icon set
    **/
    public static javax.swing.JButton createButton(final javax.swing.Action action, final Icon icon, final Icon rolloverIcon, final Icon selectedIcon, final String toolTip, final java.awt.Dimension size)
    {
        JButton button = null;
	// When an Action is given, the icon and tooltip are written into it, so every control sharing
	// that Action shows them too.
	if(action != null) {
	    action.putValue(javax.swing.Action.SMALL_ICON, icon);
	    action.putValue(javax.swing.Action.SHORT_DESCRIPTION, toolTip);
	    button = new JButton(action);
	}
	else {
	    button = new JButton(icon);
	    button.setToolTipText(toolTip);
	}
	if(selectedIcon != null) {
	    button.setSelectedIcon(selectedIcon);
	    button.setPressedIcon(selectedIcon);
	    button.setRolloverSelectedIcon(selectedIcon);
	}
	if(rolloverIcon != null) {
	    button.setRolloverIcon(rolloverIcon);
	}
        button.setAlignmentX(0);
        button.setAlignmentY(0);
	if(size != null) {
	    // Each size setter gets its own copy so the caller's Dimension is never shared with the
	    // button.
	    button.setMinimumSize(new java.awt.Dimension(size));
	    button.setMaximumSize(new java.awt.Dimension(size));
	    button.setPreferredSize(new java.awt.Dimension(size));
	    button.setSize(new java.awt.Dimension(size));
	    // A fixed-size button is flagged for the Romexis look and feel to paint as a plain button.
	    button.putClientProperty("CYREREX_PLAIN_BUTTON", true);
	}
	return button;
    }

    /**************************************************************************
     * Create a toggle button with icon, of specified size, and add it to parent.
     * Then return the reference to the new button.
     *
     * @param action  Fill in icon, ToolTip, and action with java.swing.Action
     * @param icon    Icon set
     * @param sizeByIcon  Set the button size by icon size
     * @param parent  The button is added to this component
    **/
    public static javax.swing.JToggleButton addToggleButton(javax.swing.Action action, Icon icon, Icon selectedIcon, String toolTip, boolean sizeByIcon, JComponent parent)
    {
        JToggleButton button = createToggleButton(action, icon, selectedIcon, toolTip, sizeByIcon);
        parent.add(button);
        return button;
    }

    /**************************************************************************
     * Create a toggle button with icon, of specified size.
     * Then return the reference to the new button.
     *
     * @param action  Fill in icon, ToolTip, and action with java.swing.Action
     * @param icon    Icon set
     * @param sizeByIcon  Set the button size by icon size
    **/
    public static javax.swing.JToggleButton createToggleButton(javax.swing.Action action, Icon icon, Icon selectedIcon, String toolTip, boolean sizeByIcon)
    {
        java.awt.Dimension d = null;
        if(sizeByIcon) {
            int w = icon.getIconWidth();
            int h = icon.getIconHeight();
            d = new java.awt.Dimension(w, h);
        }
        return createToggleButton(action, icon, selectedIcon, toolTip, d);
    }

    /**************************************************************************
     * Create a toggle button with icon, of specified size.
     * Then return the reference to the new button. If size is null (unknown),
     * then there is no size settings done.
     *
     * @param action  Fill in icon, ToolTip, and action with java.swing.Action
     * @param icon    Icon set
    **/
    public static javax.swing.JToggleButton createToggleButton(javax.swing.Action action, Icon icon, Icon selectedIcon, String toolTip, java.awt.Dimension size)
    {
	// The Action is required here; unlike createButton, a null action is not handled.
	action.putValue(javax.swing.Action.SHORT_DESCRIPTION, toolTip);
        JToggleButton button = new JToggleButton(action);
        button.setAlignmentX(0);
        button.setAlignmentY(0);
	button.setIcon(icon);
	button.setSelectedIcon(selectedIcon);
	button.setPressedIcon(selectedIcon);
	button.setRolloverIcon(selectedIcon);
	button.setRolloverSelectedIcon(selectedIcon);
	if(size != null) {
	    button.setMinimumSize(new java.awt.Dimension(size));
	    button.setMaximumSize(new java.awt.Dimension(size));
	    button.setPreferredSize(new java.awt.Dimension(size));
	}
	return button;
    }

    /**************************************************************************
     * Select the first enabled tab; the pane is hidden if no tab is enabled.
     *
    **/
    public static void selectFirstEnabled(JTabbedPane tabbedPane)
    {
	tabbedPane.setVisible(true);
	int count = tabbedPane.getTabCount();
	boolean selected = false;
	// Scanning from the last tab down leaves the lowest enabled index selected. The pane is made
	// visible first and hidden again only if no tab is enabled.
	for(int n = count - 1; n >= 0; n --) {
	    if(tabbedPane.isEnabledAt(n)) {
		tabbedPane.setSelectedIndex(n);
		selected = true;
	    }
	}
	if(!selected) tabbedPane.setVisible(false);
    }

    /**************************************************************************
     * Add buttons to panel in row panels having at most buttonsPerRow
     * buttons each. Returns the last row panel.
     *
    **/
    public static JPanel addButtonsToPanel(JPanel panel, LinkedList<AbstractButton> buttons, int buttonsPerRow)
    {
        int idx = 1;
        JPanel bpanel = null;
        for(AbstractButton button : buttons) {
            // A new row panel starts on the first button and after every buttonsPerRow buttons;
            // for example 5 buttons at 2 per row give rows of 2, 2 and 1. Returns null when the
            // list is empty.
            if(idx == 1) {
                bpanel = PanelFactory.createEmptyPanel(0);
		bpanel.setOpaque(false);
                panel.add(bpanel);
	    }
            bpanel.add(button);
            if(idx < buttonsPerRow) idx ++;
            else idx = 1;
        }
        return bpanel;
    }


    /**************************************************************************
     * Init scroller panel, and set it ready to use.
     *
     * @param parent                The component where to place the panel using panel relative locations
     *                              (but panel is inserted to relative to frame)
     * @param frame                 The frame owner
     * @param panel                 The scroller panel to be added to relative to frame
     * @param location              1 for a horizontal panel at the top of the parent,
     *                              any other value for a vertical panel at the right edge
    **/
    public static void initScrollerPanel(
        final JComponent parent, final Window frame, final JPanel panel, final int location)
    {
	// Every move, resize or hierarchy change queues a reposition on the event thread, so the
	// layout has already settled when it runs.
	parent.addHierarchyBoundsListener(new HierarchyBoundsListener() {
	    public void ancestorMoved(HierarchyEvent e) {
		SwingUtilities.invokeLater(new Runnable() {
		    public void run() { resizeScrollerPanel(parent, frame, panel, location); }});}
	    public void ancestorResized(HierarchyEvent e) {
		SwingUtilities.invokeLater(new Runnable() {
		    public void run() { resizeScrollerPanel(parent, frame, panel, location); }});}
	});
	parent.addHierarchyListener(new HierarchyListener() {
	    public void hierarchyChanged(HierarchyEvent he) {
		SwingUtilities.invokeLater(new Runnable() {
		    public void run() { resizeScrollerPanel(parent, frame, panel, location); }});}
	});
    }

    // Has already added status
    static Hashtable<JComponent, Boolean> m_Added = new Hashtable<JComponent, Boolean>();

    /**************************************************************************
     * Resize scroller panel.
     *
     * @param parent                The component where to place the panel using panel relative locations
     *                              (but panel is inserted to relative to frame)
     * @param frame                 The frame owner
     * @param panel                 The scroller panel to be added to relative to frame
     * @param location              1 for a horizontal panel at the top of the parent,
     *                              any other value for a vertical panel at the right edge
    **/
    public static void resizeScrollerPanel(
        final JComponent parent, final Window frame, final JPanel panel, final int location)
    {
	Boolean added = m_Added.get(panel);
	if(added == null) added = false;
	java.awt.Dimension ps = parent.getSize();
	// The panel is shown only while the parent is showing and larger than 15 x 30; otherwise it is
	// hidden and taken off the layered pane.
	if(parent.isShowing() && ps.width > 15 && ps.height > 30) {
	    // m_Added keeps each panel from being added to the layered pane more than once.
	    if(!added) {
		JLayeredPane lp = null;
		if(frame instanceof JFrame) lp = ((JFrame) frame).getLayeredPane();
		if(frame instanceof JDialog) lp = ((JDialog) frame).getLayeredPane();
		if(lp != null) lp.add(panel, JLayeredPane.PALETTE_LAYER);
		m_Added.put(panel, true);
	    }

	    panel.setVisible(true);
	    Point pos = parent.getLocationOnScreen();
	    Point mfpos = frame.getLocationOnScreen();
	    Insets mfinsets = frame.getInsets();

	    switch(location) {
	    case 1:
		// Layered pane coordinates are the parent's screen position minus the window's screen
		// position and insets; the horizontal bar is 17 pixels high and sits 8 pixels below the
		// parent's top.
		panel.setLocation(
		    pos.x - mfpos.x - mfinsets.left, pos.y - mfpos.y - mfinsets.top + 8);
		panel.setSize(new java.awt.Dimension(parent.getWidth(), 17));
		break;
	    default:
		// The vertical bar is 17 pixels wide and starts 25 pixels left of the parent's right edge.
		panel.setLocation(
		    pos.x - mfpos.x - mfinsets.left + parent.getWidth() - 25, pos.y - mfpos.y - mfinsets.top);
		panel.setSize(new java.awt.Dimension(17, parent.getHeight()));
		break;
	    }
	} else {
	    panel.setVisible(false);
	    if(added) {
		JLayeredPane lp = null;
		if(frame instanceof JFrame) lp = ((JFrame) frame).getLayeredPane();
		if(frame instanceof JDialog) lp = ((JDialog) frame).getLayeredPane();
		if(lp != null) lp.remove(panel);
		m_Added.put(panel, false);
	    }
	}
    }

    //////////////////////////////////////////////////////////////////////////
    ///JFileChooser
    //////////////////////////////////////////////////////////////////////////

    /**************************************************************************
     * Open JFileChooser and return file(s), or null if no file is selected.
     *
     * If user has forced system dialogs in use, the system dialogs will be shown
     * no matter what.
    **/
    public static File[] openFileChooser(
	java.awt.Frame parent,             // Parent frame
	RxFileFilter filter,               // Filter
	File initialFolder,                // Initial folder
	String dialogTitle,                // Title for dialog
	String approveString,              // Selection approve string
	boolean multiSelectionEnabled,     // Multi-selection enabled or not
	boolean isLoadDialog,              // If LOAD dialog, or SAVE dialog
	boolean showImagePreview,          // If image preview is shown
	boolean onlyDirectories,           // Allow only directories
	boolean acceptAllFileFilter)       // Allow all file filter
    {
	return openFileChooser(parent, filter, initialFolder, dialogTitle, approveString,
	    multiSelectionEnabled, isLoadDialog, showImagePreview, onlyDirectories, acceptAllFileFilter, false);
    }

    /**************************************************************************
     * Open JFileChooser and return file(s), or null if no file is selected.
    **/
    public static File[] openFileChooser(
	java.awt.Frame parent,             // Parent frame
	RxFileFilter filter,               // Filter
	File initialFolder,                // Initial folder
	String dialogTitle,                // Title for dialog
	String approveString,              // Selection approve string
	boolean multiSelectionEnabled,     // Multi-selection enabled or not
	boolean isLoadDialog,              // If LOAD dialog, or SAVE dialog
	boolean showImagePreview,          // If image preview is shown
	boolean onlyDirectories,           // Allow only directories
	boolean acceptAllFileFilter,       // Allow all file filter
	boolean forceUseSystem)            // Use system dialogs to be used or not
    {
	return openFileChooser(parent, filter, initialFolder, dialogTitle, approveString,
	    multiSelectionEnabled, isLoadDialog, showImagePreview, onlyDirectories, acceptAllFileFilter, forceUseSystem, -1);
    }

    /**************************************************************************
     * Open JFileChooser and return file(s), or null if no file is selected.
    **/
    public static File[] openFileChooser(
	java.awt.Frame parent,             // Parent frame
	RxFileFilter filter,               // Filter
	File initialFolder,                // Initial folder
	String dialogTitle,                // Title for dialog
	String approveString,              // Selection approve string
	boolean multiSelectionEnabled,     // Multi-selection enabled or not
	boolean isLoadDialog,              // If LOAD dialog, or SAVE dialog
	boolean showImagePreview,          // If image preview is shown
	boolean onlyDirectories,           // Allow only directories
	boolean acceptAllFileFilter,       // Allow all file filter
	boolean forceUseSystem,            // Use system dialogs to be used or not
	int selectionMode)                 // Above -1 allows both files and directories
    {
        File[] files = null;
	// The general setting 206 equal to 1 selects the native FileDialog; forceUseSystem selects it
	// whatever the setting is.
	boolean useSystem = RxSettings.getGN(206, 0) == 1;
	if(useSystem || forceUseSystem) {
	    // Set title of dialog if empty
	    if(dialogTitle == null) dialogTitle = RxDialog.m_DialogTitle;

	    // This is also for MacSystem to control, folders or not to choose
	    System.setProperty("apple.awt.fileDialogForDirectories", onlyDirectories ? "true" : "false");
	    final java.awt.FileDialog fd = new java.awt.FileDialog(parent, dialogTitle, isLoadDialog ? java.awt.FileDialog.LOAD : java.awt.FileDialog.SAVE);

            if(multiSelectionEnabled) {
                // setMultipleMode and getFiles are looked up by reflection, so the code also runs
                // where FileDialog lacks them; on any failure it falls back to single selection.
                try {
                    Class<?> awtUtilitiesClass = Class.forName("java.awt.FileDialog");
                    java.lang.reflect.Method mSetMultipleMode = awtUtilitiesClass.getMethod("setMultipleMode", boolean.class);
                    mSetMultipleMode.invoke(fd, true);
                } catch(Throwable ex) {
                    ex.printStackTrace(System.out);
                    multiSelectionEnabled = false;
                }
            }

	    // Set file filter
	    if(filter != null) {
		java.io.FilenameFilter fnf = new java.io.FilenameFilter() {
		    public boolean accept(File file, String name) {
			// acceptAllFileFilter, when true, makes the native dialog list every file even though
			// a filter was given.
			if(acceptAllFileFilter) return true;
			String folder = file.getAbsolutePath();
			return filter.accept(new File(folder, name));
		    }
		};
		fd.setFilenameFilter(fnf);
	    }

	    // Set initial directory
	    if(initialFolder != null) {
		fd.setDirectory(initialFolder.getAbsolutePath());
	    }

	    // This is a blocking call
	    fd.setVisible(true);
            if(multiSelectionEnabled) {
		try {
		    Class<?> awtUtilitiesClass = Class.forName("java.awt.FileDialog");
		    java.lang.reflect.Method mGetFiles = awtUtilitiesClass.getMethod("getFiles");
		    files = (File[])mGetFiles.invoke(fd);
		} catch(Throwable ex) {
		    ex.printStackTrace(System.out);
		    multiSelectionEnabled = false;
		}
            } else {
		// getDirectory and getFile are concatenated directly; getFile is null on cancel, which
		// gives a null result.
		String filen = fd.getDirectory() + fd.getFile();
		if(fd.getFile() == null) files = null;
		else files = new File[] { new File(filen) };
	    }
	} else {
	    // As we use JFileChooser, we now want to force system lookandfeel on
	    setSystemLookAndFeel();

	    JFileChooser chooser = null;
	    if(initialFolder != null) chooser = new JFileChooser(initialFolder);
	    else chooser = new JFileChooser();
	    chooser.setAcceptAllFileFilterUsed(acceptAllFileFilter);
	    chooser.setFileFilter(filter);
	    chooser.setMultiSelectionEnabled(multiSelectionEnabled);
	    chooser.setDialogType(isLoadDialog ? JFileChooser.OPEN_DIALOG : JFileChooser.SAVE_DIALOG);
	    if(onlyDirectories) chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	    else if(selectionMode > -1) chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

	    if(approveString != null) chooser.setApproveButtonText(approveString);
	    if(dialogTitle != null) chooser.setDialogTitle(dialogTitle);

	    if(showImagePreview) {
		class ImagePreview extends JPanel implements PropertyChangeListener {

		    volatile File file;
		    BufferedImage preview;
		    boolean loading;
		    int offx, offy;

		    JPanel previewPanel;
		    JPanel infoPanel;
		    JLabel name;
		    JLabel size;
		    JLabel type;

		    public ImagePreview(JFileChooser fc)
		    {
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			previewPanel = new JPanel() {
			    public void paintComponent(Graphics g) {
				super.paintComponent(g);
				Insets i = getInsets();
				if(preview != null) {
				    g.drawImage(preview, i.left + offx, i.top + offy, null);
				}
			    }
			};

			Dimension d = new Dimension(200, 180);
			previewPanel.setMaximumSize(d);
			previewPanel.setPreferredSize(d);
			previewPanel.setMinimumSize(d);
			previewPanel.setSize(d);

			previewPanel.setLayout(new BoxLayout(previewPanel, BoxLayout.Y_AXIS));
			previewPanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_IMPORT_PREVIEW));

			infoPanel = new JPanel();
			infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));
			name = new JLabel(" ");
			size = new JLabel(" ");
			type = new JLabel(" ");

			infoPanel.add(name);
			infoPanel.add(size);
			infoPanel.add(type);
			infoPanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_IMPORT_IMAGE_INFORMATION));

			d = infoPanel.getPreferredSize();
			d.width = 200;

			infoPanel.setMaximumSize(d);
			infoPanel.setPreferredSize(d);
			infoPanel.setMinimumSize(d);
			infoPanel.setSize(d);

			add(previewPanel);
			add(infoPanel);

			fc.addPropertyChangeListener(this);
		    }

		    public void propertyChange(PropertyChangeEvent pce) {
			String prop = pce.getPropertyName();
			if(JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(prop)) {
			    // Clearing file on a directory change lets the same file start a new load if it is
			    // selected again later.
			    file = null;
			    return;
			}

			if(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(prop)) {
			    final File newf = (File) pce.getNewValue();
			    if(newf == null) return;
			    // Reselecting the same file does not start another load.
			    if(newf.equals(file)) return;

			    file = newf;
			    // Loading runs off the event thread so the chooser stays responsive; the border
			    // shows a loading state until loadImage sets the normal or error title.
			    final Thread imageLoader = new Thread( new Runnable() {
				public void run() { loadImage();  }} );
			    loading = true;
			    previewPanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_IMPORT_LOADING_PREVIEW));
			    imageLoader.start();

			    repaint();
			}
		    }

		    private synchronized void loadImage()
		    {
			final File file = this.file;
			if(file == null) { loading = false; return; }
			Image loaded = null;
			int bitd = -1;
			try {

			    //We do jpg check here, just to set bit depth right...
			    if(file.getName().toLowerCase().endsWith("jpg")) {

				ImageIcon icon = new ImageIcon(file.getAbsolutePath());
				loaded = icon.getImage();
				if(loaded != null) {
				    BufferedImage bi = ImageIO.read(file);
				    if(bi == null) loaded = ImageIO.read(file);
				    else {
					bitd = ImageTools.getBitDepth(bi);
				    }
				}
			    } else {
				loaded = ImageIO.read(file);
			    }
			} catch(IOException ex) {
			    if(file != this.file) return;
			    loading =  false;
			    preview = null;
			    name.setText("");
			    size.setText("");
			    type.setText("");
			    previewPanel.setBorder(BorderFactory.createTitledBorder("Error:"+ ex));
			    return;
			}

			if(file != this.file) return;
			loading = false;
			if(loaded == null) {
			    preview = null;
			    name.setText("");
			    size.setText("");
			    type.setText("");
			    previewPanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_IMPORT_NO_PREVIEW_AVAILABLE));
			    return;
			}

			// Scale image size to fit preview size
			Insets i = previewPanel.getInsets();
			// Reads the panel size from the loader thread; previewPanel has a fixed 200 x 180
			// size, so after layout this is the inner area inside the titled border.
			int w = previewPanel.getWidth() - i.left - i.right;
			int h = previewPanel.getHeight() - i.top - i.bottom;

			int iw = loaded.getWidth(null);
			int ih = loaded.getHeight(null);
			double scale;


			offy = offx = 0;
			// Landscape images are fitted to the panel width first; the second test below then
			// catches a result that came out taller than wide and refits it by height.
			if(iw >= ih) {
			    scale = (double) w / iw;
			    ih = (int) (ih * scale);
			    offy = (h - ih) / 2;
			    if(offy < 0) offy = 0;
			    iw = w;
			}

			// Runs after the width fit as well, so an image that is still taller than wide after
			// it is refitted to the panel height, and offx is set from that.
			if(iw < ih) {
			    scale = (double) h / ih;
			    iw = (int) (iw * scale);
			    offx = (w - iw) / 2;
			    if(offx < 0) offx = 0;
			    ih = h;
			}

			if(loaded instanceof BufferedImage) {
			    BufferedImage bi = (BufferedImage) loaded;
			    bitd = ImageTools.getBitDepth(bi);
			}

			String format = "?";
			try {
			    ImageInputStream iis = ImageIO.createImageInputStream(file);
			    Iterator<ImageReader> iter = ImageIO.getImageReaders(iis);
			    // When several readers match, the last one's format name is shown; "?" remains if
			    // none match or opening the stream fails.
			    while (iter.hasNext()) {
				ImageReader ir = iter.next();
				format = ir.getFormatName();
			    }
			    iis.close();
			} catch(IOException iex) { }

			name.setText(file.getName());
			size.setText(
			    "" + loaded.getWidth(null) + " x " + loaded.getHeight(null) +
			    ", " + ((file.length()+1023)/1024) + " KB");
			type.setText("" + bitd + " bit " + format);
			// The preview is always the full inner panel size (w x h) with transparent margins;
			// the image is drawn at iw x ih inside it and offx/offy centre it when painted. A
			// panel inner area of 188 x 160 and a 400 x 300 image give ih = 141, offy = 9, iw =
			// 188.
			preview = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = preview.createGraphics();

			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			// 16-bit images are reduced to 8 bits before drawing; if that fails the 16-bit image
			// is drawn as it is.
			if(bitd == 16 && loaded instanceof BufferedImage) {
			    try { loaded = sellemex.tools.ImageTools.scale16to8((BufferedImage) loaded); } catch(Exception sex) { }
			}
			g2.drawImage(loaded, 0, 0, iw, ih, null);
			g2.dispose();
			previewPanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_IMPORT_PREVIEW));
			repaint();
		    }
		}

		chooser.setAccessory(new ImagePreview(chooser));
	    }

	    // showOpenDialog is used for save dialogs too; the dialog type set above decides the mode.
	    int returnVal = chooser.showOpenDialog(parent);
	    setRomexisLookAndFeel();

	    // Only CANCEL_OPTION gives null; any other result, including an error, reads the current
	    // selection.
	    if(returnVal == JFileChooser.CANCEL_OPTION) files = null;
	    else if(multiSelectionEnabled) {
		files = chooser.getSelectedFiles();
		System.out.println("UITools:openFileChooser:multiselection:"+files.length);
	    } else {
		File f = chooser.getSelectedFile();
		// In directory mode with nothing selected, the folder being viewed is returned.
		if(f == null && onlyDirectories) f = chooser.getCurrentDirectory();

		// Single selection always returns a one-element array, whose element can be null.
		files = new File[1];
		files[0] = f;
		System.out.println("UITools:openFileChooser:singleselection:"+files.length);
	    }
	}

        return files;
    }
}
