/*
 * Shows, read-only, the material recorded on a dental note. showDialog looks up the note's
 * material through MaterialsMgr and fills three non-editable rows with its name, its brand and the
 * note's lot. It enables an open-in-browser button only when the material has a datasheet URL. The
 * button's listener reads the URL that showDialog last stored in m_DatasheetUrl, so showDialog
 * must run before the button can act. OK and Cancel both just hide the dialog, because nothing is
 * written back.
 */
package sytavio.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import sytavio.auxs.AuxStuff;
import sytavio.materials.MaterialsMgr;
import sytavio.notes.ADentalNote;

import evronia.typesg.Material;

public class MaterialInfoDialog extends RxDialog {

    private DentalRecord m_DR;
    private LinkedList<Component> m_Comps = new LinkedList<Component>();
    private JButton m_OpenDatasheetButton;
    private RxTextField m_NameField;
    private RxTextField m_BrandField;
    private RxTextField m_LotField;
    private String m_DatasheetUrl;

    /**
     * Uses the same row layout as the entry form, plus a 4-pixel gap after the label. The field is
     * made non-editable so the dialog only displays values.
     */
    public RxTextField createTextField(JPanel container, String label, int n) {

        JPanel p = AuxStuff.createHorizontalBox();

        JLabel l;
        p.add(l = new JLabel(label));
        p.add(Box.createHorizontalStrut(4));
        m_Comps.add(l);
        l.setHorizontalAlignment(SwingConstants.RIGHT);

        RxTextField f;
        p.add(f = new RxTextField(n));
        f.setEditable(false);
        container.add(p);
        return f;
    }

    /**
     * Builds the datasheet row, whose label joins m_Comps so it lines up with the field labels. If
     * opening the URL returns normally, the listener hides the dialog; if it throws, the exception
     * is printed and the dialog stays open.
     */
    public JButton createDatasheetButton(JPanel container) {

        JPanel p = AuxStuff.createHorizontalBox();

        JLabel l;
        p.add(l = new JLabel("Datasheet"));
        p.add(Box.createHorizontalStrut(4));
        m_Comps.add(l);
        l.setHorizontalAlignment(SwingConstants.RIGHT);

        p.add(m_OpenDatasheetButton = new JButton("OPEN IN BROWSER"));
        container.add(p);

        m_OpenDatasheetButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    BrowserLauncher.displayURL(m_DatasheetUrl);
                    setVisible(false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        return m_OpenDatasheetButton;
    }

    /**
     * Applies the widest preferred label width as a fixed size to all four labels, the same way
     * the entry form does.
     */
    private void align() {
        int w = 0;
        for (Component c : m_Comps) {
            w = Math.max(w, c.getPreferredSize().width);
        }
        for (Component c : m_Comps) {
            Dimension d = new Dimension(w, c.getPreferredSize().height);
            c.setMinimumSize(d);
            c.setPreferredSize(d);
            c.setMaximumSize(d);
        }
    }

    public MaterialInfoDialog(DentalRecord dr) {

        super(dr.getMainFrame(), "Material Info", true, true);

        m_DR = dr;

        JPanel top = AuxStuff.createVerticalBox();
        getContentPane().add(top);

        m_NameField = createTextField(top, "Name", 50);
        m_BrandField = createTextField(top, "Brand", 50);
        m_LotField = createTextField(top, "Lot/Batch", 50);

        top.add(Box.createVerticalStrut(8));
        createDatasheetButton(top);
        top.add(Box.createVerticalStrut(8));

        addOkCancelPanel();
        align();
        pack();
    }

    public void showDialog(ADentalNote note) {

        Material m = MaterialsMgr.getMaterial(note.getMaterialID());

        m_NameField.setText(m.getProductName());
        m_BrandField.setText(m.getBrand());
        // A null lot is shown as an empty string.
        m_LotField.setText(note.getMaterialLot() != null ? note.getMaterialLot() : "");
        m_DatasheetUrl = m.getDatasheetUrl();
        // A null or empty URL disables the button and appends the reason line to its tooltip. Any
        // non-empty URL enables the button with the short tooltip.
        boolean b = m_DatasheetUrl != null && m_DatasheetUrl.length() > 0;
        m_OpenDatasheetButton.setEnabled(b);
        m_OpenDatasheetButton.setToolTipText("<html>"
                + "Opens the Material Datasheet"
                + (b ? "" : "<br>Disabled because a link to the Datasheet has <b>Not Been Entered</b>" + "into the system.")
                + "</html>");

        setVisible(true);
    }

    public void onOK() {
        setVisible(false);
    }

    public void onCancel() {
        setVisible(false);
    }

    protected int getHelpCode() {
        return 0;
    }
}
