package valroro.pmdicom;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import valroro.types.IDicomResponseLogger;

/**
 * The log of a DICOM query/retrieve: the server calls it back (it is exported for RMI), each text
 * goes as a new line into the panel's log area, and a status other than 0 is shown in a message
 * under the log's title.
 */
public class DicomQRLogger extends UnicastRemoteObject implements IDicomResponseLogger {

    private final JTextArea m_LogArea;
    private final String m_Title;
    private final JOptionPane m_OptionPane;

    public DicomQRLogger(JTextArea logArea, String title, JOptionPane optionPane) throws RemoteException {
        super();
        m_LogArea = logArea;
        m_Title = title;
        m_OptionPane = optionPane;
    }

    /**
     * The server calls this on an RMI thread, so the text area is only touched later on the Swing
     * event thread.
     */
    public void setLogText(final String text) throws RemoteException {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                m_LogArea.append(text + "\n");
                // Moves the caret to the end so the newest line stays in view.
                m_LogArea.setCaretPosition(m_LogArea.getDocument().getLength());
            }
        });
    }

    public void reportStatus(final int status) throws RemoteException {
        // Success shows nothing; only a non-zero status opens a dialog.
        if (status == 0) {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The status is shown in hex, e.g. 42752 appears as "0xa700".
                m_OptionPane.setMessage(m_Title + ": 0x" + Integer.toHexString(status));
                m_OptionPane.setMessageType(JOptionPane.WARNING_MESSAGE);
                JDialog dialog = m_OptionPane.createDialog(m_LogArea, m_Title);
                // The dialog is modal, so setVisible returns only once the user closes it. dispose
                // then frees it.
                dialog.setVisible(true);
                dialog.dispose();
            }
        });
    }
}
