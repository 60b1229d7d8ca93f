/*
 * Edits six text properties of a Material in place. The constructor builds one labelled row per
 * property. showDialog copies the material's values into the rows, shows the dialog, and writes
 * the row texts back only when onOK ended it. Every showDialog call refills all six rows first, so
 * one instance can be reused for many materials.
 */
package sytavio.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import sytavio.auxs.AuxStuff;

import evronia.typesg.Material;

public class MaterialEntryDialog extends RxDialog {

    /**
     * Only the row labels go here, so align() widens the labels and leaves the text fields at
     * their own sizes.
     */
    private LinkedList<Component> m_Comps = new LinkedList<Component>();
    private RxTextField m_Name;
    private RxTextField m_Brand;
    private RxTextField m_BarCode;
    private RxTextField m_BarCodeParser;
    private RxTextField m_LotParser;
    private RxTextField m_DatasheetURL;
    private boolean m_OK;

    /**
     * Gives every label the width of the widest one, fixing minimum, preferred and maximum size so
     * the box layout cannot resize it. For example, labels 40 and 95 pixels wide both become 95,
     * which keeps the fields in one column.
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

    /**
     * Adds a right-aligned label and a text field n columns wide as one row of container, and
     * passes max to the field's setMaxLength.
     */
    public RxTextField createTextField(JPanel container, String label, int n, int max) {

        JPanel p = AuxStuff.createHorizontalBox();

        JLabel l;
        p.add(l = new JLabel(label));
        m_Comps.add(l);
        l.setHorizontalAlignment(SwingConstants.RIGHT);

        RxTextField f;
        p.add(f = new RxTextField(n));
        container.add(p);
        f.setMaxLength(max);
        return f;
    }

    public MaterialEntryDialog(Frame owner) {

        super(owner, "Material Entry", true, true);

        JPanel top = AuxStuff.createVerticalBox();
        getContentPane().add(top);

        m_Name = createTextField(top, "Name", 20, 99);
        top.add(Box.createVerticalStrut(4));
        m_Brand = createTextField(top, "Brand", 20, 99);
        top.add(Box.createVerticalStrut(4));
        m_BarCode = createTextField(top, "Bar Code", 80, 99);
        top.add(Box.createVerticalStrut(4));
        m_BarCodeParser = createTextField(top, "Bar Code Parser", 40, 99);
        top.add(Box.createVerticalStrut(4));
        m_LotParser = createTextField(top, "Batch/Lot Parser", 40, 99);
        top.add(Box.createVerticalStrut(8));
        m_DatasheetURL = createTextField(top, "Datasheet URL", 80, 499);
        top.add(Box.createVerticalStrut(8));

        addOkCancelPanel();
        // align() must run after every label exists and before pack(), so the packed size uses the
        // widened labels.
        align();
        pack();
    }

    public boolean showDialog(Material m) {

        m_Name.setText(m.getProductName());
        m_Brand.setText(m.getBrand());
        m_BarCode.setText(m.getBarCode());
        m_BarCodeParser.setText(m.getBarCodeParser());
        m_LotParser.setText(m.getLotParser());
        m_DatasheetURL.setText(m.getDatasheetUrl());

        // m_OK is read once setVisible returns, so the outcome is whatever onOK or onCancel last
        // stored.
        setVisible(true);

        if (m_OK) {
            m.setProductName(m_Name.getText());
            m.setBrand(m_Brand.getText());
            m.setBarCode(m_BarCode.getText());
            m.setBarCodeParser(m_BarCodeParser.getText());
            m.setLotParser(m_LotParser.getText());
            m.setDatasheetUrl(m_DatasheetURL.getText());
        }

        return m_OK;
    }

    public void onOK() {
        m_OK = true;
        setVisible(false);
    }

    public void onCancel() {
        m_OK = false;
        setVisible(false);
    }

    protected int getHelpCode() {
        return 931;
    }
}
