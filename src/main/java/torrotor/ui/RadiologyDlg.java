/*
 * Non-modal dialog that hosts a RadiologyPanel3d built from the application's dental record; OK
 * and Cancel hide it through the 3D module.
 */
package torrotor.ui;

import java.awt.Container;

import javax.swing.BoxLayout;
import javax.swing.JFrame;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.uikit.RxDialog;

import sytavio.ui.DentalRecord;

import renvitec.ui.RadiologyPanel;

import torrotor.module.Img3DModule;

import ralradex.tools.RxLogWriter;

import evronia.iclient.IDentalRecordServices;

@SuppressWarnings("serial")
public class RadiologyDlg extends RxDialog {
    Img3DModule m_3dmodule;
    RadiologyPanel3d m_panel;

    public RadiologyDlg(JFrame dialogOwner, Img3DModule module3d, IRxApplication app) {
        super(dialogOwner, ResImg.L_DENTAL_FINDINGS, false, true);
        // Swing's default close action is turned off, and hiding is requested from the module in
        // onOK and onCancel.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        try {
            m_3dmodule = module3d;
            // The panel may be null (see createPanel); any exception during setup is only logged,
            // and the dialog starts hidden.
            m_panel = createPanel(app, module3d);
            createUI(m_panel);
            if (dialogOwner != null)
                setLocationRelativeTo(dialogOwner);
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("RadiologyDlg: createUI: ", e);
        }
        setVisible(false);
    }

    /**
     * Returns a panel only when the dental-record service exists and supplies a DentalRecord, and
     * otherwise null; a missing service and any exception are logged.
     */
    private RadiologyPanel3d createPanel(IRxApplication app, Img3DModule module3d) {
        RadiologyPanel3d panel = null;
        try {
            Object drServices = app.getServiceProvider(IDentalRecordServices.class);
            if (drServices != null) {
                Object o = ((IDentalRecordServices) drServices).getDentalRecord();
                if (o != null && o instanceof DentalRecord) {
                    DentalRecord dr = (DentalRecord) o;
                    panel = new RadiologyPanel3d(dr, module3d);
                }
            } else
                RxLogWriter.writeLogMsg("RadiologyDlg: cannot initialize, Dental Record missing!");
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("RadiologyDlg: failed to create RadiologyPanel: ", e);
        }
        return panel;
    }

    public RadiologyPanel3d getPanel() {
        return m_panel;
    }

    @Override
    public int getHelpCode() {
        return 0;
    }

    @Override
    public void onOK() {
        // Both buttons ask the module to hide the dialog instead of disposing it.
        m_3dmodule.setRadiologyDlgVisible(false);
    }

    @Override
    public void onCancel() {
        m_3dmodule.setRadiologyDlgVisible(false);
    }

    /**
     * Stacks the panel vertically and sizes the dialog to fit it with pack.
     */
    private void createUI(RadiologyPanel radPanel) {
        Container contentPane = getContentPane();
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
        contentPane.add(radPanel);
        pack();
        validate();
    }

}
