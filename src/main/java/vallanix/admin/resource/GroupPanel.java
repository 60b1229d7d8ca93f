/*
 * Lists user groups in a table and lets the user add, update or inactivate them. The table and
 * buttons are built first, and then AdmTools.getCGroups fills m_CGroups, which becomes the table
 * data when it is non-null. Add and Update open GroupAdmDlg, with no group or with the selected
 * one, and change the table on an OK result. Inactivate asks for confirmation, stores a copy of
 * the group with status 5 through updateGroup, and drops the group from the list. The group with
 * ID 1 is refused for both update and inactivation.
 */
package vallanix.admin.resource;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import belsatec.iadmin.AdmTools;
import belsatec.res.AdmText;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTable;

import ralradex.res.RxText;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CGroup;
import solmetra.typesg.Group;

public class GroupPanel extends RxPanel
{

    /**
     * inClinicCareMode is only stored here and then forwarded to each GroupAdmDlg this panel
     * opens.
     */
    public GroupPanel(Frame parentFrame, IResourceProxy resourceProxy, boolean inClinicCareMode)
    {
        super(BoxLayout.Y_AXIS, null);

        m_ParentFrame = parentFrame;
        m_ResourceProxy = resourceProxy;
        m_inClinicCareMode = inClinicCareMode;
        create_GUI();

        // Haetaan vain GroupArray

        if ((m_CGroups = AdmTools.getCGroups(this, resourceProxy)) != null)
        {
            // When getCGroups returns null, the table stays empty and m_CGroups stays null, which
            // makes getSelectedCGroup report that nothing is selected.
            m_GroupTable.setTableData(m_CGroups);
        }
    }


    // ##########   Private create_ Methods  ###############

    private void create_GUI()
    {
        TableModelGroup tableModel = new TableModelGroup();
        m_GroupTable = new RxTable(tableModel);

        JScrollPane sp = new JScrollPane();
        sp.getViewport().setBackground(m_GroupTable.getBackground());
        sp.getViewport().add(m_GroupTable);

        // Double click on a row opens the group for updating

        MouseListener ml = new MouseAdapter()
        {
            public void mouseClicked(MouseEvent me)
            {
                // Only a left-button click with a count above one qualifies, and only while a row
                // is selected. A double click on empty space with no selection therefore does
                // nothing.
                if (SwingUtilities.isLeftMouseButton(me) && me.getClickCount() > 1)
                {
                    int row = m_GroupTable.getSelectedRow(); // Voi olla -1
                    if (row >= 0) onUpdateGroup();
                }
            }
        };
        m_GroupTable.addMouseListener(ml);

        add(sp);
        add(PanelFactory.createFillerY());
        add(PanelFactory.createFillerY());
        addButtonPanel();
        add(PanelFactory.createFillerY());
    }


    protected void addButtonPanel()
    {
        Action actionAdd = new AbstractAction(RxText.L_ADD)
        {
            public void actionPerformed(ActionEvent e) {
                onAddGroup();
            }
        };

        Action actionUpdate = new AbstractAction(RxText.L_UPDATE)
        {
            public void actionPerformed(ActionEvent e) {
                onUpdateGroup();
            }
        };

        Action actionInactivate = new AbstractAction(RxText.L_INACTIVATE)
        {
            public void actionPerformed(ActionEvent e) {
                onInactivateGroup();
            }
        };

        // The array passed to createButtonPanel has a null third slot, between the Update and
        // Inactivate buttons.
        JComponent[] buttons = {new JButton(actionAdd), new JButton(actionUpdate),
                null, new JButton(actionInactivate)};

        JPanel panel = PanelFactory.createButtonPanel(buttons);
        add(panel);
    }


    /**
     * Returns the group at the selected row index in m_CGroups. When no row is selected or the
     * list never loaded, it shows an error and returns null, and callers simply return. The
     * message uses the update-group title even when called from inactivation.
     */
    private CGroup getSelectedCGroup()
    {
        CGroup cgroup = null;
        int nIndex = m_GroupTable.getSelectedRow();

        if (nIndex >= 0 && m_CGroups != null) {
            cgroup = m_CGroups.get(nIndex);
        }
        else {
            String strTitle = AdmText.L_UPDATE_GROUP;
            String strMsg = AdmText.M_GROUP_NOT_SELECTED;
            JOptionPane.showMessageDialog(this, strMsg, strTitle, JOptionPane.ERROR_MESSAGE);
        }

        return cgroup;
    }


    // ##########   Event Handlers  ############################

    protected void onCancel() {}       // A panel cannot be cancelled.

    protected void onOK() {}           // A panel cannot be OKd.

    private void onAddGroup()
    {
        // Passes null as the group, where onUpdateGroup passes the selected one.
        GroupAdmDlg groupAdmDlg = new GroupAdmDlg(m_ParentFrame, null, m_ResourceProxy, m_inClinicCareMode);
        groupAdmDlg.setVisible(true);

        // A row is added only for an OK result with a non-null group from the dialog.
        if (groupAdmDlg.getReturnValue() == JOptionPane.OK_OPTION)
        {
            // Saatiin RETURN_VALUE OK, joten CGroup voisi olla kunnossa

            CGroup cgroup = groupAdmDlg.getCGroup();
            if (cgroup != null) m_GroupTable.addRow(cgroup);
        }
    }


    private void onUpdateGroup()
    {
        CGroup cgroup = getSelectedCGroup();
        if (cgroup == null) return;

        String strTitle = AdmText.L_UPDATE_GROUP;

        // The administrator group cannot be updated
        if (cgroup.getGroup().getGroupID() == 1)
        {
            String strMsg = AdmText.M_UPDATE_ADM_GROUP;
            JOptionPane.showMessageDialog(this, strMsg, strTitle, JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The selected CGroup itself goes to the dialog, and after OK the table is only redrawn.
        // The group returned by getCGroup is checked for null but is not put into the list.
        GroupAdmDlg groupAdmDlg = new GroupAdmDlg(m_ParentFrame, cgroup, m_ResourceProxy, m_inClinicCareMode);
        groupAdmDlg.setVisible(true);

        if (groupAdmDlg.getReturnValue() == JOptionPane.OK_OPTION)
        {
            cgroup = groupAdmDlg.getCGroup();
            if (cgroup != null) m_GroupTable.onTableChanged();
        }
    }

    private void onInactivateGroup()
    {
        CGroup cgroup = getSelectedCGroup();
        if (cgroup == null) return;

        String strTitle = AdmText.L_UPDATE_GROUP;

        // The administrator group cannot be inactivated
        if (cgroup.getGroup().getGroupID() == 1)
        {
            String strMsg = AdmText.M_INACTIVATE_ADM_GROUP;
            JOptionPane.showMessageDialog(this, strMsg, strTitle, JOptionPane.ERROR_MESSAGE);
            return;
        }

        String strMsg = AdmText.Q_INACTIVATE_GROUP + "  ";
        strMsg += cgroup.getGroup().getGroupName() + "?";

        int opt = JOptionPane.showConfirmDialog(this, strMsg, strTitle, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

        // Any answer other than Yes, including closing the box, ends the action here.
        if (opt != JOptionPane.YES_OPTION) return;

        // The status change is made on a new Group built from the selected one and wrapped in a
        // new CGroup with null as its second argument. updateGroup then receives both the
        // untouched row object and this replacement.
        Group dgroup = new Group(cgroup.getGroup());
        dgroup.setStatus(5);    // inactive status
        CGroup cdgroup = new CGroup(dgroup, null);

        try {
            m_ResourceProxy.updateGroup(cgroup, cdgroup);

            // After a successful update, the group is removed from m_CGroups and the list is set
            // as the table data again, so the inactive group no longer shows.
            cgroup = getSelectedCGroup();   // Selected-indeksi on varmaan sama!
            m_CGroups.remove(cgroup);
            m_GroupTable.setTableData(m_CGroups); // No need to redraw header
        }
        catch (Exception ex) {
            // On failure only the message is shown, and the list and table keep the group.
            JOptionPane.showMessageDialog(this, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
        }
    }

    // ##########   Private Data Members   ###################

    private Frame m_ParentFrame;        // Parent Frame for sub-dialogs
    /**
     * Indexed by the table's selected row in getSelectedCGroup, and shrunk by onInactivateGroup.
     */
    private LinkedList<CGroup> m_CGroups;
    private IResourceProxy m_ResourceProxy; // Not owned
    private RxTable m_GroupTable;
    private boolean m_inClinicCareMode = false;    // onko laitos hoidossa
}
