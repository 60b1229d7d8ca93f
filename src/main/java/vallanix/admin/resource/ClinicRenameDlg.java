/*
 * Renames one clinic. The dialog shows the current name read-only above an editable field for the
 * new name, and on OK writes the change through updateClinic. The new name must be non-empty and
 * must not already be found by ClinicPanel.clinicExists. The renamed clinic is built from the
 * original and given the new name, and the original object is passed to the update alongside it
 * without being changed here. ClinicPanel reads getRenamedClinic after the dialog closes.
 */
package vallanix.admin.resource;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;

import javax.swing.JOptionPane;

import belsatec.res.AdmText;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import ralradex.res.RxText;

import solmetra.iserver.IResourceProxy;
import solmetra.typesg.Clinic;

public class ClinicRenameDlg extends RxDialog
{
    public ClinicRenameDlg(Frame frameOwner, IResourceProxy resourceProxy, Clinic clinic)
    {
        super(frameOwner, AdmText.L_RENAME_CLINIC, true);

        m_resourceProxy = resourceProxy;
        m_oldClinic = clinic;
        // clinic must be non-null, since its name is read here to fill the old-name field.
        create_GUI(clinic.getClinicName());
        setLocationRelativeTo(frameOwner);
    }


    public Clinic getRenamedClinic() {
        return m_newClinic;
    }


    private void create_GUI(String strOldName)
    {
        // The old-name field can be neither edited nor focused, so typing goes to the new-name
        // field. Both fields have a maximum length of 100, the same as the add dialog's name
        // field.
        m_clinicOldNameField = new RxTextField(50);
        m_clinicOldNameField.setMaxLength(100);
        m_clinicOldNameField.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_clinicOldNameField.setEditable(false);
        m_clinicOldNameField.setFocusable(false);
        m_clinicOldNameField.setText(strOldName);

        m_clinicNewNameField = new RxTextField(50);
        m_clinicNewNameField.setMaxLength(100);
        m_clinicNewNameField.setAlignmentX(Component.LEFT_ALIGNMENT);

        Container contentPane = this.getContentPane();

        contentPane.add(PanelFactory.createFillerY());

        contentPane.add(m_clinicOldNameField);
        contentPane.add(PanelFactory.createFillerY());
        contentPane.add(m_clinicNewNameField);

        contentPane.add(PanelFactory.createFillerY());
        addOkCancelPanel();
        pack();
    }


    protected void onCancel() {
        dispose();    // Owner Dialog stays visible
    }


    protected int getHelpCode() {
        return 0;
    }

    /**
     * Runs the same checks as ClinicAddDlg: a null or empty name returns silently with the dialog
     * still open, and a taken name returns after the warning.
     */
    protected void onOK()
    {
        // Tarkistetaan, että Clinic Name on annettu.

        String strClinic = m_clinicNewNameField.getText();
        boolean bNameOK = true;
        if (strClinic == null) bNameOK = false;
        else if (strClinic.length() == 0) bNameOK = false;
        if (!bNameOK)
        {
            return;
        }

        // Tarkistetaan, ettei sama nimi ole jo käytössä.

        if (ClinicPanel.clinicExists(m_resourceProxy, this, strClinic)) return;

        // Tehdaan uusi Clinic

        m_newClinic = new Clinic(m_oldClinic);
        // m_oldClinic is never changed by this dialog; instead, the caller swaps its list entry
        // for m_newClinic.
        m_newClinic.setClinicName(strClinic);

        try {
            m_resourceProxy.updateClinic(m_oldClinic, m_newClinic);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
            m_newClinic = null;
        }

        // The dialog closes even when the update fails, and getRenamedClinic then returns null,
        // as after a cancel.
        dispose();    // Owner Dialog stays visible
    }


    // ##########   Private Data Members   #############

    private RxTextField m_clinicOldNameField;
    private RxTextField m_clinicNewNameField;

    /**
     * The clinic as it was when the dialog opened; it is passed unchanged to updateClinic together
     * with m_newClinic.
     */
    private Clinic m_oldClinic;
    /**
     * Null until OK, and set back to null when the update throws.
     */
    private Clinic m_newClinic;
    private IResourceProxy m_resourceProxy;

}
