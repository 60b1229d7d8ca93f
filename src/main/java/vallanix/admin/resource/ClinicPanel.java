/*
 * Lists clinics in a table and lets the user add or rename them through ClinicAddDlg and
 * ClinicRenameDlg. The constructor loads the list with selectClinics, and only when that succeeds
 * are the table and its Add and Rename buttons built and the list set as the table's data. Adding
 * appends the dialog's clinic as a table row. Renaming takes the clinic at the selected row index
 * in m_clinics, replaces that entry with the renamed object and refreshes the table. The static
 * clinicExists is the duplicate-name check that both dialogs call before writing.
 */
package vallanix.admin.resource;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTable;

import vallanix.res.ResResource;

import ralradex.res.RxText;

import solmetra.iserver.IResourceProxy;
import solmetra.typesg.Clinic;

public final class ClinicPanel extends RxPanel
{

    public ClinicPanel(Frame parentFrame, IResourceProxy resourceProxy)
    {
        super(BoxLayout.Y_AXIS, null);

        m_resourceProxy = resourceProxy;
        m_parentFrame = parentFrame;
        // If loading fails, the error has already been shown, and the panel stays empty with no
        // table or buttons and with m_clinicTable left null.
        if (getClinics()) {
            create_GUI();
            m_clinicTable.setTableData(m_clinics);  // Can also display empty table
        }
    }


    // ##########   Private 'create' Methods  ###########

    void create_GUI()
    {
        // TableModelClinic fixes two columns, external ID and clinic name, and sorts on either
        // one.
        TableModelClinic tableModel = new TableModelClinic();
        m_clinicTable = new RxTable(tableModel);

        JScrollPane sp = new JScrollPane();
        // Painting the viewport in the table's background colour makes the area below the last row
        // match the rows.
        sp.getViewport().setBackground(m_clinicTable.getBackground());
        sp.getViewport().add(m_clinicTable);
        this.add(sp);

        this.add(PanelFactory.createFillerY());
        this.add(PanelFactory.createFillerY());
        addButtonPanel();
        this.add(PanelFactory.createFillerY());
    }


    private void addButtonPanel()
    {
        Action actionAdd = new AbstractAction(RxText.L_ADD)
        {
            public void actionPerformed(ActionEvent e) {
                onAdd();
            }
        };

        Action actionRename = new AbstractAction(RxText.L_RENAME)
        {
            public void actionPerformed(ActionEvent e) {
                onRename();
            }
        };

        JButton buttonAdd = new JButton(actionAdd);
        JButton buttonRename = new JButton(actionRename);
        JComponent[] components = { buttonAdd, buttonRename };
        LayoutTools.makeSameSize(components, (short) 4);
        JPanel buttonPanel = PanelFactory.createButtonPanel(components);
        add(buttonPanel);
    }


    /**
     * Returns false after showing a database-error message when selectClinics throws; m_clinics
     * then keeps its previous value, which is null in the constructor. The list is loaded by
     * passing null, while clinicExists passes a name.
     */
    private boolean getClinics()
    {
        try {
            m_clinics = m_resourceProxy.selectClinics(null);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }


    // ##########   Event Handlers   ####################

    protected void onCancel() {}    // A panel cannot be cancelled.
    protected void onOK() {}    // A panel cannot be OKd.

    /**
     * The result is read as soon as setVisible returns. A row is added only when getReturnValue
     * reports OK_OPTION, and it uses the clinic that ClinicAddDlg inserted.
     */
    private void onAdd()
    {
        ClinicAddDlg clinicAddDlg = new ClinicAddDlg(m_parentFrame, m_resourceProxy, m_clinics);
        clinicAddDlg.setVisible(true);

        if (clinicAddDlg.getReturnValue() == JOptionPane.OK_OPTION)
        {
            Clinic clinic = clinicAddDlg.getAddedClinic();
            m_clinicTable.addRow(clinic);
        }
    }


    private void onRename()
    {
        Clinic clinic = null;
        // nIndex is -1 when no row is selected. The same number is used as the index into
        // m_clinics, the list that was handed to the table as its data.
        int nIndex = m_clinicTable.getSelectedRow();

        if (nIndex >= 0 && m_clinics != null)
        {
            clinic = (Clinic)m_clinics.get(nIndex);
        }
        else
        {
            JOptionPane.showMessageDialog(this, "CLINIC NOT SELECTED", "Modify Clinic", JOptionPane.ERROR_MESSAGE);
            return;
        }

        ClinicRenameDlg clinicRenameDlg = new ClinicRenameDlg(m_parentFrame, m_resourceProxy, clinic);
        clinicRenameDlg.setVisible(true);

        if (clinicRenameDlg.getReturnValue() == JOptionPane.OK_OPTION)
        {
            clinic = clinicRenameDlg.getRenamedClinic();
            // The renamed clinic is a copy; it takes the place of the row object in the list.
            if (clinic != null) {
                m_clinics.set(nIndex, clinic);
                // Redraws the rows so that the new name shows in place of the old one.
                m_clinicTable.onTableChanged();
            }
        }
    }


    /**
     * Asks selectClinics for the given name and treats any non-empty result as a clash: it shows a
     * warning with the name on its own line and returns true. Example: a result list of size 1
     * gives true, and an empty or null list gives false. If the query throws, the error is shown,
     * clinicList stays null and the method returns false, so the caller goes on as if the name
     * were free.
     */
    public static boolean clinicExists(IResourceProxy resourceProxy, Component parentComponent, String strClinic)
    {
        LinkedList clinicList = null;

        try {
            clinicList = resourceProxy.selectClinics(strClinic);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(parentComponent, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
        }

        if (clinicList != null && clinicList.size() > 0)
        {
            String strMsg = ResResource.E_NAME_IN_USE;
            JOptionPane.showMessageDialog(parentComponent, strMsg + "\n" + strClinic,
                    "", JOptionPane.WARNING_MESSAGE);
            return true;
        }
        else return false;
    }

    // ##########   Private Data Members   ##############

    private Frame m_parentFrame; // For the use of sub-dialogs
    /**
     * Filled by getClinics and passed to the table; onRename reads and replaces its entries by
     * table row index.
     */
    private LinkedList m_clinics;
    private RxTable m_clinicTable;
    private IResourceProxy m_resourceProxy; // Not owned
}
