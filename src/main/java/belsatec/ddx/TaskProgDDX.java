/*
 * Runs as a SwingWorker that reports a transfer count supplied by another caller through the
 * ICloudProgressCounter methods. transferred and downloaded store the latest count, and
 * cloudTransferDone jumps it to the maximum. doInBackground polls every half second and pushes the
 * count to the worker's progress property until the count reaches m_Max or the worker is
 * cancelled. done beeps when the worker ends. The cancel-request flag is only stored and returned.
 */
package belsatec.ddx;

import java.awt.Toolkit;

import javax.swing.SwingWorker;

import ralradex.tools.ICloudProgressCounter;

public class TaskProgDDX extends SwingWorker<Void, Void> implements ICloudProgressCounter
{
    /**
     * These fields bound the count. SwingWorker.setProgress accepts only values from 0 to 100, so
     * any value passed to it must stay in that range.
     */
    private int m_Min = 0;
    private int m_Max = 100;
    private int m_Progress = 0;
    private boolean m_bCancelRequest = false;
    
    public void cloudTransferDone( )
    {
    	m_Progress = m_Max;
    	System.out.println( "DDX TaskProg Set progress " + Math.min(m_Progress, m_Max) );
        setProgress( m_Progress );
    }
    
    public void setCancelRequest( boolean bRequest )
    {
    	m_bCancelRequest = bRequest;
    }
    
    @Override
    public Void doInBackground() 
    {
        // With m_Min at 0, this wait ends at once unless a negative count has been stored.
        while ( m_Progress < m_Min && !isCancelled() ) 
        {            
            try 
            {
                Thread.sleep(500); 
            } 
            catch (InterruptedException ignore) 
            {}
        }
        while (m_Progress < m_Max && !isCancelled() ) 
        {            
            try 
            {
                Thread.sleep(500); 
            } 
            catch (InterruptedException ignore) 
            {
            }
            // Math.min caps the reported value at m_Max. For example, a stored count of 120 is
            // reported as 100.
            setProgress(Math.min(m_Progress, m_Max));
        }
        // With m_Max at 100, the second loop ends either at a count of at least 100 or on
        // cancellation, and in both cases this loop exits at once.
        while (m_Progress < 100 && !isCancelled() ) 
        {
            try 
            {
                Thread.sleep(500); 
            } 
            catch (InterruptedException ignore) 
            {}
        }
        
        return null;
    }

    /*
     * Executes after the doInBackground method is finished.
     */
    @Override
    public void done() 
    {
        Toolkit.getDefaultToolkit().beep();
    }

	@Override
	public void transferred(int num) 
	{
		m_Progress = num;
		
	}

	@Override
	public void downloaded(int num)
	{
		m_Progress = num;
		// Sleeps the calling thread for 50 ms after each downloaded count. An interrupt cuts the
		// pause short and is swallowed.
		try 
        {
            Thread.sleep(50); 
        } 
        catch (InterruptedException ignore) 
        {}
	}

	public boolean hasCancelRequest()
	{
		return m_bCancelRequest;
	}
}
