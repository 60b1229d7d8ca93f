/*
 * Modal dialog that asks the user to pick one access reason from a fixed list of codes, with one
 * radio button per code. Selecting a button stores its code in m_Reason, and a double-click
 * selects it and submits at once. OK closes only once a code of 1 or more is held. Cancel closes
 * without clearing it, so after either close getReason returns the last choice or the matched
 * default. The constructor builds and packs the layout before placing the window, widening it if
 * the title is wider than the content.
 */
package vallanix.patient;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import belsatec.types.KeyValuePairIS;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import vallanix.res.ResResource;

public final class AccessReasonDlg extends RxDialog implements MouseListener {

    /**
     * Keys are the codes getReason returns and array order sets button order; every key is at
     * least 1, so onOK accepts any of them.
     */
    public static final KeyValuePairIS[] ACCESS_CODES = new KeyValuePairIS[] {
            new KeyValuePairIS(1, ResResource.L_ACCESS_NEW_PATIENT_EXAM),
            new KeyValuePairIS(2, ResResource.L_ACCESS_URGENT_CONDITION),
            new KeyValuePairIS(3, ResResource.L_ACCESS_RECALL_EXAM),
            new KeyValuePairIS(4, ResResource.L_ACCESS_TREATMENT_RE_EVALUATION),
            new KeyValuePairIS(5, ResResource.L_ACCESS_TREATMENT_IN_PROGRESS),
            new KeyValuePairIS(20, ResResource.L_ACCESS_NO_VISIT),
            new KeyValuePairIS(30, ResResource.L_ACCESS_OFFICE_WORK) };

    /**
     * Index-aligned with ACCESS_CODES.
     */
    private final JRadioButton[] m_AccessReasonButtons = new JRadioButton[ACCESS_CODES.length];

    /**
     * Stays -1 until the default matches a key or the user picks a button.
     */
    private int m_Reason = -1;

    /**
     * The dialog itself, registered as mouse listener on every button.
     */
    private final AccessReasonDlg m_Dlg = this;

    /**
     * Constructor.
     */
    public AccessReasonDlg(Frame frameParent, Component source, int defaultReason) {
        super(frameParent, ResResource.L_ACCESS_REASON_TITLE, true, true);

        create_GUI(defaultReason);

        // A parent frame centres the dialog. Otherwise it opens at the source's screen position,
        // moved down half its own height, which is known because create_GUI has already packed.
        // The source must be showing for getLocationOnScreen to work, and with neither argument
        // the default location is kept.
        if (frameParent != null) {
            setLocationRelativeTo(frameParent);
        }
        else if (source != null) {
            Point pt = new Point(source.getLocationOnScreen());
            pt.y += getHeight() / 2;// make better placement
            setLocation(pt);
        }

    }

    /**
     * @return reason
     */
    public int getReason() {
        return m_Reason;
    }

    @Override
    protected void onOK() {
        // Keeps the dialog open while no reason is held, such as the initial -1.
        if (m_Reason < 1) {
            JOptionPane.showMessageDialog(this, "Give me the reason", getTitle(),
                    JOptionPane.WARNING_MESSAGE);
        }
        else {
            dispose();
        }
    }

    @Override
    protected int getHelpCode() {
        return 111;
    }

    @Override
    protected void onCancel() {
        // Leaves m_Reason as it was.
        dispose();
    }

    private void create_GUI(int defaultReason) {

        // A default such as 20 selects the sixth button, and one matching no key leaves none
        // selected and the reason at -1.
        for (int n = 0; n < m_AccessReasonButtons.length; n++) {
            m_AccessReasonButtons[n] = createRadioButton(ACCESS_CODES[n].m_Value,
                    ACCESS_CODES[n].m_Key);
            // set default state
            if (defaultReason == ACCESS_CODES[n].m_Key) {
                m_AccessReasonButtons[n].setSelected(true);
                m_Reason = defaultReason;
            }
        }

        Container contentPane = getContentPane();

        setHelpText(ResResource.L_ACCESS_REASON_HELP);

        JPanel rbPanel = PanelFactory.createRadioButtonPanel(null, m_AccessReasonButtons);

        JPanel panel = PanelFactory.createEmptyPanel(0);
        panel.add(rbPanel);

        contentPane.add(panel);
        contentPane.add(PanelFactory.createFillerY());
        addOkCancelPanel();
        // The first pack gives the content pane a real size to compare against the title width.
        pack();

        /* layout related */
        String title = getTitle();
        Graphics g = contentPane.getGraphics();
        FontMetrics fm = g.getFontMetrics();
        Rectangle2D r2d = fm.getStringBounds(title, g);
        // Title text width plus a 28 pixel margin.
        int w = (int) r2d.getWidth() + 28;// TODO, why need extra?

        int width = contentPane.getWidth();
        // Only widens: a 200 pixel title gives 228, so a 180 pixel content pane is fixed at 228
        // wide, keeping its minimum height.
        if (w > width) {
            setResizable(true);
            Dimension d = contentPane.getMinimumSize();
            contentPane.setMinimumSize(new Dimension(w, d.height));
            contentPane.setMaximumSize(new Dimension(w, d.height));
            contentPane.setPreferredSize(new Dimension(w, d.height));
            contentPane.setSize(new Dimension(w, d.height));
            setResizable(false);
        }
        /* layout related */

        getRootPane().setDefaultButton(m_ButtonOK);
        // The second pack applies the widened preferred size.
        pack();

    }

    protected JRadioButton createRadioButton(String label, int command) {

        // Parses the code back from the button's action command and marks the dialog changed.
        AbstractAction action = new AbstractAction(label) {

            public void actionPerformed(ActionEvent e) {
                m_bIsDirty = true;
                String cmd = e.getActionCommand();
                m_Reason = Integer.parseInt(cmd);
            }
        };

        JRadioButton button = new JRadioButton(action);
        // The code is stored as text so the action and the double-click handler can both read it.
        button.setActionCommand(Integer.toString(command));
        button.addMouseListener(m_Dlg);
        return button;
    }

    public void mouseClicked(MouseEvent e) {
        Component c = e.getComponent();
        // A double-click on a button takes its code and submits through onOK, without marking the
        // dialog changed.
        if (e.getClickCount() > 1) {
            if (c instanceof JRadioButton) {
                JRadioButton button = (JRadioButton) c;
                m_Reason = Integer.parseInt(button.getActionCommand());
                onOK();
            }
        }

    }

    public void mousePressed(MouseEvent e) {

    }

    public void mouseReleased(MouseEvent e) {

    }

    public void mouseEntered(MouseEvent e) {

    }

    public void mouseExited(MouseEvent e) {

    }

}
