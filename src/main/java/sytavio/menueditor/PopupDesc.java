package sytavio.menueditor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.xml.sax.Attributes;

import belsatec.uikit.PanelFactory;

import sytavio.enums.SpecialButtonType;
import sytavio.res.ResDR;
import sytavio.ui.ButtonFactory;
import sytavio.ui.DentalRecord;

/**
 * <code>PopupDesc</code> is the menu editor descriptor for popup dialogs, i.e. DragableNodes that
 * display other buttons when pressed. In the hierarchy of the menu editor, they are extensions
 * of buttons (ButtonDesc).
 * When the popup is closed through <code>closePopup()</code> and the "autoclose" attribute is set,
 * the dialog disappears again.
 */
public class PopupDesc extends ButtonDesc
{
    /**
     * Serialized form version; a change to the fields that breaks compatibility with stored
     * instances must change this value.
     */
    static final private long serialVersionUID = 2L;

    static final private String XML_NAME = "popup-button";
    static private Image m_Icon = ResDR.loadIcon("i_me_popup.gif").getImage();

    static final private int BORDER_WIDTH = 8;
    /**
     * Holds the dialog opened last by any popup button; it stays set after closing, so
     * closePopup() only acts on whichever popup was shown most recently.
     */
    static public Dialog m_Popup = null;
    /**
     * Descriptor whose dialog is m_Popup; always assigned together with it in actionPerformed, so
     * it is non-null whenever m_Popup is.
     */
    static private PopupDesc m_PopupDesc = null;

    private boolean m_AutoClose = true;

    /**
     * Shared across all popups: each createComponent call overwrites it, so closePopup() acts on
     * the record of the popup built last.
     */
    static private transient DentalRecord m_DR;

    // button type of the popup that was opened last
    public static SpecialButtonType m_BType;

    /**
     * Empty constructor for creating this class via reflection.
     */
    public PopupDesc()
    {
    }

    @Override
    public XMLInterface getXMLElement(int i)
    {
        // Out-of-range indices give null rather than throwing, which the XML writer can use to
        // detect the end of the children.
        if (i >= 0 && i < m_Children.size())
        {
            return (XMLInterface) m_Children.get(i);
        }
        else
            return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void addXMLElement(int i, XMLInterface element)
    {
        // The index is ignored; children are appended in the order the XML reader delivers them.
        m_Children.add((DragableNode) element);
        ((Descriptor) element).m_Parent = this;
    }

    @Override
    public void writeXMLAttributes(XMLOutputStream out)
    {
        super.writeXMLAttributes(out);

        out.writeAttribute("autoclose", Boolean.valueOf(m_AutoClose));
    }

    @Override
    public void readXMLAttributes(Attributes atts)
    {
        super.readXMLAttributes(atts);

        // A missing attribute parses to false, so files without "autoclose" load with auto-close
        // off even though new popups default to true.
        m_AutoClose = Boolean.parseBoolean(atts.getValue("autoclose"));
    }

    /**
     * Closes the popup dialog if it is currently open (more precisely, if actionPerformed()
     * of one of the buttons was called earlier without any intermediate close).
     */
    static public void closePopup()
    {
        if (m_Popup != null)
        {
            // Called right after a button opened its menu, so the frozen selection stays for that
            // menu, which unfreezes it when it closes.
            if (m_PopupDesc.m_AutoClose)
            {
                System.out.println("Is AutoClose");
                m_Popup.setVisible(false);
                return;
            }
            // With auto-close off, the dialog hides only once nothing in it is enabled.
            if (!anythingEnabled(m_Popup)) 
            {
                System.out.println("Is !anythingEnabled");
                m_Popup.setVisible(false);
            }
        }
    }

    /**
     * Checks whether any button within the given component is enabled.
     * 
     * @param c the component to search
     */
    static private boolean anythingEnabled(Component c)
    {
        if (c instanceof Container)
        {
            Container cc = (Container)c;
            for (int i = 0; i < cc.getComponentCount(); i++) {
                if (anythingEnabled(cc.getComponent(i)))
                    return true;
            }
        }
        // Reached for a container with no enabled descendant button; a container that is itself an
        // enabled JButton still returns true here.
        return c instanceof JButton && c.isEnabled();
    }

    @Override
    public Image getNodeIcon()
    {
        return m_Icon;
    }

    @Override
    public boolean canInsert(Object type)
    {
        Class<?> cls;

        // Accepts either a Class object or an instance, so callers can ask before or after
        // creating the node.
        if (type instanceof Class)
            cls = (Class<?>) type;
        else
            cls = type.getClass();

        // Exact class match: subclasses of ButtonDesc, including other popups, cannot be nested in
        // a popup.
        return cls.equals(ButtonDesc.class) || cls.equals(ColumnDesc.class);
    }

    @Override
    public void createComponent(final DentalRecord dr, Descriptor father, JComponent fatherComp, boolean buttonsOnly, boolean inspection, boolean treatmentplan, boolean taskPlaner)
    {
        String title;

        title = m_Name;

        m_DR = dr;

        // Non-modal with no owner frame, so the rest of the record stays usable while the popup is
        // open; always-on-top keeps it from being hidden behind the main window.
        final JDialog dialog = new JDialog((JFrame)null, title, false);
        dialog.setAlwaysOnTop(true);

        JPanel top = PanelFactory.createEmptyPanel(0);
        dialog.getContentPane().add(top);
        top.setBorder(BorderFactory.createLineBorder(dialog.getBackground(), 16));

        final JButton button = ButtonFactory.createButton(m_Name, null, null);

        Action action = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {

                // A bridge popup first records its name and adjusts the selection for abutments
                // and pontics before showing the choices.
                if (m_ButtonType == SpecialButtonType.BRIDGE_BUTTON)
                {
                    m_BridgeName = m_Name;
                    addjustSelectionForAbutmentsPontics(dr);
                }

                m_BType = m_ButtonType;

                // Showing the dialog next to the button
                dialog.pack();

                // Requires the button to be showing on screen; getLocationOnScreen throws
                // otherwise.
                Point loc = button.getLocationOnScreen();

                // Places the dialog 80 pixels left of the button's left edge, top-aligned; a
                // button at x=500 opens the dialog at x=420.
                dialog.setLocation(new Point(loc.x - 80, loc.y));

                m_Popup = dialog;
                m_PopupDesc = PopupDesc.this;

                // A new listener is added on every press, so after n presses closing the window
                // unfreezes the selection n times.
                dialog.addWindowListener(new WindowAdapter()
                {
                    @Override
                    public void windowClosing(WindowEvent e)
                    {
                        dr.getModel().unfreezeInitialSelection();
                    }
                });

                dialog.setVisible(true);
            }
        };
        ButtonFactory.configAction(action, m_Name, m_IconFileName);
        button.setAction(action);

        // Child buttons go into the dialog's panel, not fatherComp; the other display flags are
        // passed as false for everything inside a popup.
        createChildren(dr, this, top, buttonsOnly, false, false, false);

        fatherComp.add(button);
    }

    public PopupDesc(DragableNode root)
    {
        // The root argument is not used; every popup made this way starts named "New Popup".
        super("New Popup");
    }

    public PopupDesc(String name)
    {
        super(name);
    }

    @Override
    public void insert(DragableTree tree, DragableNode child, int index)
    {
        super.insert(tree, child, index);
    }

    @Override
    public void remove(DragableTree tree, DragableNode child)
    {
        super.remove(tree, child);
    }
}
