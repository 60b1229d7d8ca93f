/*
 * Turns byte counts pushed in through transferred and downloaded into a 0-100 progress property on
 * a SwingWorker. doInBackground waits until outside code raises progress to m_Min with
 * setNonCloudProgress. It then maps m_Count against m_nFileLen every 500 ms into the band up to
 * m_Max, and finally waits again until progress reaches 100. setFileSize must be called before
 * progress reaches m_Min.
 */
package belsatec.cloud;

import java.awt.Toolkit;

import javax.swing.SwingWorker;

import ralradex.tools.ICloudProgressCounter;

/**
 * Background worker that tracks the progress of a file transfer and
 * publishes it as the worker's progress property.
 */
public class TaskProg extends SwingWorker<Void, Void> implements ICloudProgressCounter {
	public int  m_Count;
	private int m_nFileLen;
	private String m_TargetFile;
	private int m_Min;
	private int m_Max;
    private int m_Progress;
    boolean m_bCancelRequest;

	public TaskProg(){
		m_Count = 0;
		m_nFileLen = 0;
		m_TargetFile = null;
		m_Min = 0;
		m_Max = 100;
        m_Progress = 0;
        m_bCancelRequest = false;
	}

    public void setCancel(boolean bRequest) {
        m_bCancelRequest = bRequest;
    }

	public void setCloudProcessLimits(int min, int max) {
		// Out-of-range limits fall back to 0 and 100; for example, min 120 becomes 0.
		if ((min >= 0)&&(min < 100)){
			m_Min = min;
		}else{
			m_Min = 0;
		}
		if ((max > 0)&&(max <= 100)){
			m_Max = max;
		}else{
			m_Max = 100;
		}
	}

	public void setFileSize(int nLen){
		m_nFileLen = nLen;
	}

	public void setFileName(String targetFile) {
        m_TargetFile = targetFile;
	}

	public String getFileName() {
		return m_TargetFile;
	}

	public void setNonCloudProgress(int progress) {
		// Only values up to m_Min or from m_Max to 100 are taken. With limits 10 and 90, a value
		// of 50 is ignored and 95 is accepted, because the band between belongs to the transfer
		// loop.
		if ((progress >= 0)&&(progress <= m_Min)){
			m_Progress = progress;
			System.out.println("TaskProg Set progress "+Math.min(m_Progress, m_Max));
			setProgress(m_Progress);
		}else if ((progress >= m_Max)&&(progress <= 100)){
			m_Progress = progress;
			System.out.println("TaskProg Set progress "+Math.min(m_Progress, m_Max));
			setProgress(m_Progress);
		}
	}

	public int getCurrentProgress() {
		return m_Progress;
	}

	public void cloudTransferDone() {
		m_Progress = m_Max;
		System.out.println("TaskProg Set progress "+Math.min(m_Progress, m_Max));
		setProgress(m_Progress);
	}


       @Override
       public Void doInBackground() {

		// Wait until the pre-transfer phase has reached the lower limit
		while ((m_Progress < m_Min)&&(!isCancelled())){
			try {
				Thread.sleep(500);
			}catch (InterruptedException ignore){
			}
		}
		if (m_nFileLen <= 0) {
			System.out.println("File length = 0. Can not start uploading!");
            return null;
		}
		 while ((m_Progress < m_Max)&&(!isCancelled())){
            if (m_nFileLen > 500000){
				try {
					Thread.sleep(500);
                }catch (InterruptedException ignore) {
                }
			}else{
				try {
					Thread.sleep(500);
                }catch (InterruptedException ignore) {
				}
			}
			// Once the count is within 640*512 = 327680 bytes of the length, progress jumps to
			// m_Max.
			if (m_Count >= (m_nFileLen-(640*512))){
				System.out.println("Updating progress 100%" + " m_Count "+m_Count+" m_FileLen "+ m_nFileLen+ " "+(m_nFileLen-(640*512)));
				m_Progress = m_Max;
			}else{
				// Adds m_Min to the transferred fraction of m_Max: min 10, max 90 and 600000 of
				// 1000000 bytes give 64. With min 50 the same count gives 104, which the next
				// check clamps to 90.
				m_Progress = (int) (m_Min + (((double)m_Count / (double)m_nFileLen) * m_Max));
			}
			if (m_Progress > m_Max){
				m_Progress = m_Max;
			}
            setProgress(Math.min(m_Progress, m_Max));
		}
		// Wait until the remaining progress is reported from outside
		while ((m_Progress < 100)&&(!isCancelled())){
			try {
				Thread.sleep(500);
            }catch (InterruptedException ignore){
            }
        }
		return null;
    }

	/*
     * Executed in event dispatching thread
     */
	@Override
	public void done() {
		// Runs when the worker ends, whether it finished or was cancelled.
		Toolkit.getDefaultToolkit().beep();
	}

	@Override
	public void transferred(int num) {

		m_Count = num;
		System.out.println("UL-Property changed from lib: Count= " + Integer.toString(m_Count) + "\n");
	}

	@Override
	public void downloaded(int num) {
		
		m_Count = num;
		try {
			Thread.sleep(50);
		} catch (InterruptedException ignore) {
		}
	}

    public boolean hasCancelRequest() {
        return m_bCancelRequest;
    }
}
