package torrotor.ui;

import javax.swing.ProgressMonitor;

/**
 * A surgical guide order on its way to the vendor by FTP: the state of its upload, which
 * GuideOrderFtpTransferListener keeps up to date. m_FTPTransferStatus is 1 while sending, -1 when
 * completed, -2 aborted and -3 failed; m_FTPSent of m_FTPSize bytes are sent.
 */
class GuideOrder
{
    /**
     * Starts at 0, which is none of the listed states, until a status is first set.
     */
    int m_FTPTransferStatus = 0;
    long m_FTPSent = 0;
    long m_FTPSize = 0;
    ProgressMonitor m_ProgressMonitor;
}
