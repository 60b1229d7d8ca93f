/*
 * Turns ftp4j transfer callbacks into progress updates on a GuideOrder. It writes a status code
 * into the order, where 1 is started, -1 completed, -2 aborted and -3 failed, and it adds up the
 * bytes sent to drive the order's progress monitor.
 */
package torrotor.ui;

import it.sauronsoftware.ftp4j.FTPDataTransferListener;

import torrotor.res.ResImg3D;

class GuideOrderFtpTransferListener implements FTPDataTransferListener
{
    final GuideOrder guideOrder;

    GuideOrderFtpTransferListener(GuideOrder guideOrder)
    {
        this.guideOrder = guideOrder;
    }

    @Override
    public void started()
    {
        guideOrder.m_FTPTransferStatus = 1;
    }

    @Override
    public void transferred(int length)
    {
        // m_FTPSize must already hold the total size. For example, 512000 of 1024000 bytes gives
        // 50.0, so progress is set to 50 and the note ends "(500/1000 kB) 50%", with kB rounded
        // down by integer division.
        guideOrder.m_FTPSent += length;
        double progress =
            ((double)guideOrder.m_FTPSent / guideOrder.m_FTPSize) * 100;
        guideOrder.m_ProgressMonitor.setProgress((int)progress);
        guideOrder.m_ProgressMonitor.setNote(
                ResImg3D.MSG_PROMODEL_SENDING_DATA +
                " (" +
                guideOrder.m_FTPSent / 1024 +
                "/" +
                guideOrder.m_FTPSize / 1024 +
                " kB)" +
                " " + (int)progress + "%"
            );
    }

    @Override
    public void completed()
    {
        guideOrder.m_FTPTransferStatus = -1;
    }

    @Override
    public void aborted()
    {
        guideOrder.m_FTPTransferStatus = -2;
    }

    @Override
    public void failed()
    {
        guideOrder.m_FTPTransferStatus = -3;
    }
}
