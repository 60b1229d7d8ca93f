/*
 * Edits the material catalogue through two lists: material groups on the left, and on the right
 * the materials whose type matches the selected group. All materials are loaded through the proxy
 * into m_Materials, and both lists are rebuilt from that cache rather than queried again.
 * Selection listeners enable New when a group is chosen, and Edit and Delete when a material is
 * chosen. Each action sends its change to the proxy first, updates the cache only if that call
 * succeeds, then rebuilds the material list. New and Edit share one MaterialEntryDialog.
 */
package sytavio.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.uikit.LayoutTools;

import ralradex.res.RxText;

import sytavio.auxs.AuxStuff;
import sytavio.enums.MaterialGroupType;
import sytavio.res.ResDR;

import cyrerex.datatips.DataTipManager;

import evronia.iserver.IDentalRecordProxy;
import evronia.typesg.Material;

public class MaterialsManagementPanel extends JPanel {

    JComponent c;
    DefaultListModel m_MaterialGroupListModel = new DefaultListModel();
    DefaultListModel m_MaterialListModel = new DefaultListModel();
    private JPanel m_MaterialGroupsPanel;
    private JPanel n_MaterialsPanel;
    private JButton m_NewMaterialButton;
    private JButton m_EditMaterialButton;
    private JButton m_DeleteMaterialButton;
    private JList m_MaterialGroupList;
    private JList m_MaterialList;
    private MaterialEntryDialog m_MaterialEntryDialog;
    private IDentalRecordProxy m_DentalRecordProxy;
    private Frame m_MainFrame;
    /**
     * Local cache of the materials from selectMaterials. The material list is a filtered, sorted
     * view of it, so any change must land here before updateMaterialListModel runs.
     */
    private LinkedList<Material> m_Materials = new LinkedList<Material>();

    public MaterialsManagementPanel(final Frame frame,
            final IDentalRecordProxy proxy) {

        super();

        m_MainFrame = frame;
        m_DentalRecordProxy = proxy;

        final JPanel top = AuxStuff.createVerticalBox();
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(top);

        final JPanel lr = AuxStuff.createHorizontalBox();
        top.add(lr);

        m_MaterialGroupsPanel = AuxStuff.createVerticalBox();
        lr.add(m_MaterialGroupsPanel);

        n_MaterialsPanel = AuxStuff.createVerticalBox();
        lr.add(n_MaterialsPanel);

        // Assigning a fresh model here replaces the one from the field initializer. The update
        // methods then fill this same object, which is the one the list displays.
        m_MaterialGroupList = new JList(m_MaterialGroupListModel = new DefaultListModel());
        DataTipManager.get().register(m_MaterialGroupList);
        m_MaterialGroupList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        JScrollPane mgs = new JScrollPane(m_MaterialGroupList);
        mgs.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_MaterialGroupsPanel.add(c = new JLabel("Material Groups"));
        c.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_MaterialGroupsPanel.add(mgs);

        m_MaterialList = new JList(m_MaterialListModel = new DefaultListModel());
        DataTipManager.get().register(m_MaterialList);
        m_MaterialList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        JScrollPane ms = new JScrollPane(m_MaterialList);
        ms.setAlignmentX(Component.LEFT_ALIGNMENT);
        n_MaterialsPanel.add(c = new JLabel("Materials in Group"));
        c.setAlignmentX(Component.LEFT_ALIGNMENT);
        n_MaterialsPanel.add(ms);

        JPanel ctls = AuxStuff.createHorizontalBox();
        top.add(ctls);
        ctls.add(Box.createHorizontalGlue());
        ctls.add(m_NewMaterialButton = new JButton(ResDR.L_NEW_MATERIAL));
        // All three buttons start disabled and are enabled only by the selection listeners. This
        // keeps getSelectedMaterial and getSelectedMaterialGroup from being called with no
        // selection.
        m_NewMaterialButton.setEnabled(false);
        ctls.add(Box.createHorizontalStrut(8));
        ctls.add(m_EditMaterialButton = new JButton(ResDR.L_EDIT_MATERIAL));
        m_EditMaterialButton.setEnabled(false);
        ctls.add(Box.createHorizontalStrut(8));
        ctls.add(m_DeleteMaterialButton = new JButton(ResDR.L_DELETE_MATERIAL));
        m_DeleteMaterialButton.setEnabled(false);
        LayoutTools.makeSameSize(new JComponent[]{
            m_NewMaterialButton,
            m_EditMaterialButton,
            m_DeleteMaterialButton
        }, (short) 4);
        ctls.add(Box.createHorizontalGlue());
        // Caps the button row's height at its preferred height so the vertical box layout gives
        // the extra height to the lists. The row's width stays free.
        ctls.setMaximumSize(new Dimension(ctls.getMaximumSize().width, ctls.getPreferredSize().height));

        m_MaterialGroupList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {

                // Rebuilding clears the material model, which also clears any material selection,
                // so Edit and Delete fall back to disabled through the other listener.
                updateMaterialListModel();

                boolean ena = m_MaterialGroupList.getSelectedIndex() >= 0;

                m_NewMaterialButton.setEnabled(ena);
                String t = "";
                if (!ena) {
                    t = "<br>(Disabled because you have Not Selected a <bold>Material Group</bold>";
                }
                m_NewMaterialButton.setToolTipText("<html>Insert New Material"
                        + t + "</html>");
            }
        });

        m_MaterialList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {

                boolean ena = m_MaterialList.getSelectedIndex() >= 0;

                m_DeleteMaterialButton.setEnabled(ena);
                String t = "";
                if (!ena) {
                    t = "<br>(Disabled because you have Not Selected a <bold>Material</bold>";
                }
                m_DeleteMaterialButton.setToolTipText("<html>Delete Selected Material"
                        + t + "</html>");

                m_EditMaterialButton.setEnabled(ena);
                t = "";
                if (!ena) {
                    t = "<br>(Disabled because you have Not Selected a <bold>Material</bold>";
                }
                m_EditMaterialButton.setToolTipText("<html>Edit Selected Material"
                        + t + "</html>");
            }
        });

        // Created once with no owner frame and reused. showDialog refills every field each time,
        // so no values carry over between uses.
        m_MaterialEntryDialog = new MaterialEntryDialog((Frame) null);

        m_NewMaterialButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addNewMaterial();
            }
        });

        m_DeleteMaterialButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                deleteMaterial(getSelectedMaterial());
            }
        });

        m_EditMaterialButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                // Edits a copy, so cancelling or a failed update leaves the cached object
                // untouched. The proxy receives both the old and the new version.
                Material oldm = getSelectedMaterial();
                Material newm = new Material(oldm);
                if (!m_MaterialEntryDialog.showDialog(newm)) {
                    return;
                }

                try {
                    m_DentalRecordProxy.updateMaterial(oldm, newm);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    JOptionPane.showMessageDialog(m_MainFrame, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
                    return;
                }

                // Finds the cached entry with the same material ID and puts newm at that position.
                // For example, cached IDs [5, 9, 12] and newm ID 9 give index 1. If no ID matches,
                // index ends at size and the cache is left as it was.
                int index = 0;
                for (Material m : m_Materials) {
                    if (m.getMaterialID() == newm.getMaterialID()) {
                        break;
                    }
                    ++index;
                }
                if (index < m_Materials.size()) {
                    m_Materials.remove(index);
                    m_Materials.add(index, newm);
                }
                // Re-sorts the list by the edited name and brand, which also drops the current
                // selection.
                updateMaterialListModel();
            }
        });

        refresh();
    }

    /**
     * Called from the constructor, when no group is selected yet, so the material list stays empty
     * until the user picks a group.
     */
    private void refresh() {
        try {
            // If loading fails, m_Materials keeps its previous value, which is empty on the first
            // call.
            m_Materials = m_DentalRecordProxy.selectMaterials();
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateMaterialGroupsListModel();
        updateMaterialListModel();
    }

    /**
     * Requires a material selection, because with index -1 getElementAt fails. The Edit and Delete
     * buttons are enabled only while a selection exists.
     */
    private Material getSelectedMaterial() {
        return ((MaterialWrapper) m_MaterialList.getModel().getElementAt(m_MaterialList.getSelectedIndex())).getMaterial();
    }

    /**
     * Has the same precondition for the group list, which holds because New is enabled only while
     * a group is selected.
     */
    private MaterialGroupType getSelectedMaterialGroup() {
        return ((MaterialGroupWrapper) m_MaterialGroupList.getModel().getElementAt(m_MaterialGroupList.getSelectedIndex())).getMaterialGroup();
    }

    /**
     * Deletion is a status update to 3 on a copy rather than a removal on the server; the local
     * cache drops the entry once the server update succeeds.
     */
    private void deleteMaterial(Material oldm) {

        int n = JOptionPane.showConfirmDialog(m_MainFrame,
                "Delete Material '" + oldm.getProductName() + " (" + oldm.getBrand() + ") ?",
                "Delete Material",
                JOptionPane.YES_NO_OPTION);

        // Any answer other than Yes skips the update.
        if (n == JOptionPane.YES_OPTION) {

            try {
                Material newm = new Material(oldm);
                newm.setStatus(3);
                m_DentalRecordProxy.updateMaterial(oldm, newm);
                // Removes the first cache entry equal to oldm, and only after the server call
                // returns without throwing.
                m_Materials.remove(oldm);
            } catch (Exception e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(m_MainFrame, e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
            }
        }
        // Runs whatever the answer, so the material list is rebuilt and its selection cleared even
        // when nothing was deleted.
        updateMaterialListModel();
    }

    private void addNewMaterial() {
        Material m = new Material();
        // The new material takes the selected group's integer value as its type, so it appears
        // under that group after the rebuild.
        m.setMaterialType(getSelectedMaterialGroup().intValue());
        if (m_MaterialEntryDialog.showDialog(m)) {
            try {
                // The object returned by insertMaterial, not the local one, is cached and assigned
                // back to m, so the selection loop below can find it by identity.
                m_Materials.add(m = m_DentalRecordProxy.insertMaterial(m));
            } catch (Exception e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(m_MainFrame, e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
            }
            updateMaterialListModel();
            // Select the newly inserted material
            for (int i = 0; i < m_MaterialListModel.size(); i++) {
                // Compares with == against the returned object. If the insert failed, m is still
                // the unsaved local object, nothing matches, and no row is selected.
                if (((MaterialWrapper) m_MaterialListModel.get(i)).getMaterial() == m) {
                    m_MaterialList.setSelectedIndex(i);
                    break;
                }
            }
        }
    }

    private void updateMaterialGroupsListModel() {

        LinkedList<MaterialGroupWrapper> lst = new LinkedList<MaterialGroupWrapper>();

        // Walks the enumeration from FIRST through next() and stops before END, so END itself is
        // never listed.
        for (MaterialGroupType mg = MaterialGroupType.FIRST; mg != MaterialGroupType.END; mg = (MaterialGroupType) mg.next()) {
            lst.add(new MaterialGroupWrapper(mg));
        }

        // Sorts by each group's asString text, which is what MaterialGroupWrapper.compareTo
        // compares.
        Collections.sort(lst);

        m_MaterialGroupListModel.clear();
        for (MaterialGroupWrapper mg : lst) {
            m_MaterialGroupListModel.addElement(mg);
        }
    }

    private void updateMaterialListModel() {

        // Cleared before the group check, so with no group selected the list is left empty.
        m_MaterialListModel.clear();

        LinkedList<MaterialWrapper> lst = new LinkedList<MaterialWrapper>();

        int i = m_MaterialGroupList.getSelectedIndex();
        if (i < 0) {
            return;
        }

        MaterialGroupWrapper mgt = (MaterialGroupWrapper) m_MaterialGroupListModel.getElementAt(i);
        int mgi = mgt.getMaterialGroup().intValue();

        // Keeps the materials whose type equals the group's integer value. For example, group
        // value 4 with cached types [4, 2, 4] lists two entries.
        for (Material m : m_Materials) {
            if (m.getMaterialType() == mgi) {
                lst.add(new MaterialWrapper(m));
            }
        }

        // Sorted by the "name (brand)" text that MaterialWrapper.toString builds.
        Collections.sort(lst);

        for (MaterialWrapper mw : lst) {
            m_MaterialListModel.addElement(mw);
        }
    }
}
