package belsatec.ui;

import java.awt.Component;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import belsatec.res.ResBase;

import valroro.types.IDicomResponseLogger;

/**
 *   This class represents a reporter for DICOM verification result.
 *
 */
public class DicomVerificationReporter extends UnicastRemoteObject implements IDicomResponseLogger, Serializable
{
  protected Component m_Parent;

  /**
   *  Constructor for DicomVerificationReporter
   */
  public DicomVerificationReporter(Component parent) throws RemoteException {
    super();
    m_Parent = parent;
  }

  /**
   * Function for reporting text messages
   *
   * @param  text  The text to be logged
   */
  public void setLogText(String text) throws RemoteException {
    // doesn't do anything, this logger displays only the result
  }

  /**
   *  Function for reporting the status of verification
   */
  public void reportStatus(final int status) throws RemoteException {

    // Callbacks may arrive on an RMI or network thread, so the dialog is shown on the Swing event
    // thread.
    SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    // Status 0 means success, and any other value is reported as failure.
                    if(status == 0) {
                      JOptionPane.showMessageDialog(m_Parent, ResBase.L_VERIFICATION_SUCCESSFUL,
                          ResBase.L_DICOM_VERIFICATION, JOptionPane.WARNING_MESSAGE);
                    }
                    else {
                        JOptionPane.showMessageDialog(m_Parent, ResBase.L_VERIFICATION_FAILED,
                            ResBase.L_DICOM_VERIFICATION, JOptionPane.WARNING_MESSAGE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

}
