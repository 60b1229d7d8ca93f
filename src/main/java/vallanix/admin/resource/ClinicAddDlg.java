/*
 * Collects an external ID and a name for a new clinic, checks the name, and inserts the clinic
 * through the resource proxy. ClinicPanel builds and shows the dialog, then reads getAddedClinic.
 * onOK first rejects an empty name, then asks ClinicPanel.clinicExists whether the name is taken,
 * and only then builds the Clinic and calls insertClinic. The result is kept in m_newClinic, which
 * is null until an insert succeeds and is set back to null when an insert fails.
 */
package vallanix.admin.resource;

import java.awt.Container;
import java.awt.Frame;
import java.util.LinkedList;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import belsatec.res.AdmText;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import vallanix.res.ResourceLabels;

import ralradex.res.RxText;

import solmetra.iserver.IResourceProxy;
import solmetra.typesg.Clinic;

public class ClinicAddDlg extends RxDialog
{
    /**
     * Builds the input form and centres the dialog on frameOwner. Showing it is left to the
     * caller, as ClinicPanel.onAdd does with setVisible.
     */
    public ClinicAddDlg(Frame frameOwner, IResourceProxy resourceProxy, LinkedList clinics)
    {
        super(frameOwner, AdmText.L_ADD_CLINIC, true);

        m_resourceProxy = resourceProxy;
        m_clinics = clinics;
        create_GUI();
        setLocationRelativeTo(frameOwner);
    }


    /**
     * Returns null until onOK completes a successful insert, and null again if the insert fails;
     * after success the clinic carries the ID returned by insertClinic.
     */
    public Clinic getAddedClinic() {
        return m_newClinic;
    }


    protected int getHelpCode() {
        return 0;
    }

    private void create_GUI()
    {
        // The field and label arrays have nine slots, but only slot 0 (external ID) and slot 8
        // (clinic name) are filled, so slots 1 to 7 stay null. onOK reads the text back from these
        // same two indices, so moving a field means changing both places.
        int nLabelCount = 9;
        int param_nClinicID = 0;

        m_Fields = new RxTextField[nLabelCount];
        String strLabels[] = new String[nLabelCount];

        strLabels[param_nClinicID] = ResourceLabels.L_ClinicID;
        strLabels[8] = ResourceLabels.L_ClinicName;

        m_Fields[param_nClinicID] = new RxTextField(21);
        m_Fields[8] = new RxTextField(33);

        ((RxTextField)m_Fields[param_nClinicID]).setMaxLength(64);
        ((RxTextField)m_Fields[8]).setMaxLength(100);

        Container contentPane = this.getContentPane();

        contentPane.add(PanelFactory.createFillerY());

        // The labels and fields go into one panel, with vertical fillers above and below it and
        // the OK/Cancel row after it; pack then sizes the dialog to this content.
        JPanel panel = PanelFactory.createInputPanel(strLabels, m_Fields, null);
        contentPane.add(panel);

        contentPane.add(PanelFactory.createFillerY());
        addOkCancelPanel();
        pack();
    }


    /**
     * Closes without inserting anything, so the caller gets no new clinic from this path.
     */
    protected void onCancel()
    {
        dispose();    // Owner Dialog stays visible
    }


    /**
     * Validation runs in order: a null or empty name returns silently, and a taken name returns
     * after clinicExists has shown its warning; in both cases the dialog stays open for
     * correction. A name of only spaces has a length above zero and passes.
     */
    protected void onOK()
    {
        // Tarkistetaan että ClinicName on annettu.

        String strClinic = ((JTextField)m_Fields[8]).getText();
        boolean bNameOK = true;
        if (strClinic == null) bNameOK = false;
        else if (strClinic.length() == 0) bNameOK = false;
        if (!bNameOK)
        {
            return;
        }

        // Tarkistetaan, ettei sama nimi ole jo kaytossa.

        if (ClinicPanel.clinicExists(m_resourceProxy, this, strClinic)) return;

        // Tehdaan uusi Clinic
        m_newClinic = new Clinic();
        // The name from slot 8 is set before strClinic is reused for the external ID from slot 0.
        // The ID may be empty, since only the name is checked.
        m_newClinic.setClinicName(strClinic);
        strClinic = ((RxTextField)m_Fields[0]).getText();   // externalID
        m_newClinic.setExternalID(strClinic);
        int nID;

        try {
            // The ID is assigned only when the insert succeeds; on failure no clinic is kept and
            // the dialog stays open.
            nID = m_resourceProxy.insertClinic(m_newClinic);
            m_newClinic.setClinicID(nID);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
            // Clearing the reference keeps getAddedClinic from returning a clinic that was never
            // stored.
            m_newClinic = null;
            return;
        }

        // The dialog closes here only after a successful insert.
        dispose();    // Owner Dialog stays visible
    }


    // ##########   Private Data Members   #############
    private Clinic m_newClinic;

    private LinkedList m_clinics;
    /**
     * Used for both the duplicate-name lookup and the insert.
     */
    private IResourceProxy m_resourceProxy;
}
