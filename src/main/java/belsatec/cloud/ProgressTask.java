/*
 * Publishes upload or download progress from a SwingWorker: transferred and downloaded store the
 * latest count in m_Count, while doInBackground polls it every four seconds against the length
 * from SetFileSize and stops at 100 percent or on cancel.
 */
package belsatec.cloud;

import java.awt.Toolkit;

import javax.swing.SwingWorker;

import ralradex.tools.ICloudProgressCounter;

public class ProgressTask extends SwingWorker<Void, Void> implements
		ICloudProgressCounter {

	public int m_Count = 0;
	int m_nFileLen = 0;

	public void SetFileSize(int nLen) {
		m_nFileLen = nLen;
		System.out.println("File length = " + Integer.toString(m_nFileLen));
	}

	@Override
	public Void doInBackground() { // called by execute();
		// Without a positive length set before execute, the task ends at once and never reports
		// progress.
		if (m_nFileLen <= 0) {
			System.out.println("File length = 0!!\n");
			return null;
		}

		System.out.println("(DEBUG) ProgressTask: BKB started");
		int progress = 0;
		setProgress(0);

		while (progress < 100 && !isCancelled()) {
			// Sleep for four seconds.
			try {
				Thread.sleep(4000);
			} catch (InterruptedException ignore) {
			}
			// Compute progress from transferred count.
			if (m_Count >= m_nFileLen)
				progress = 100;
			else
				progress = (int) (((m_Count * 1.0) / m_nFileLen * 100.0));
			// Progress is m_Count*100/m_nFileLen truncated, e.g. 2500 of 10000 gives 25; a count
			// at or above the length gives 100, which ends the loop.
			setProgress(Math.min(progress, 100));
		}
		System.out.println("(DEBUG) ProgressTask: "
				+ "Background process ended. Progress=\n"
				+ Integer.toString(progress));

		return null;
	}

	// Called after doInBackground() when complete:
	@Override
	public void done() {
		Toolkit.getDefaultToolkit().beep();
	}

	// Methods called from library class while uploading:
	public void transferred(int num) {
		m_Count = num;
		System.out.println("(DEBUG) UL-Property changed from lib: Count= "
				+ Integer.toString(m_Count) + "\n");
		try {
			Thread.sleep(200);
		} catch (InterruptedException ignore) {
		}
	}

	// Methods called from library class while downloading:
	public void downloaded(int num) {
		m_Count = num;
		try {
			Thread.sleep(200);
		} catch (InterruptedException ignore) {
		}
	}

	@Override
	public void cloudTransferDone() {

	}

	@Override
	public boolean hasCancelRequest() {
		// Always reports no cancel request, so a caller polling this never stops a transfer.
		return false;
	}
}
