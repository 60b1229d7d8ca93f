package torrotor.renderer;

import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;

public class Worker implements Runnable
{
	/**
	 * This flag is volatile and is always changed under this object's lock. It is true from
	 * startWork until run finishes the job.
	 */
	private volatile boolean doit = false;
	private int m_Thread;
	@SuppressWarnings("unused")
	private ThreadMXBean   m_MXBean;
	@SuppressWarnings("unused")
    private long           m_CPUTime;
	private Method m_Work;
	private Object m_Class;
	@SuppressWarnings("unused")
    private int m_ParamCount;
	private Object[] m_Params = null;

	public Worker( int thread, Method work, Object wclass )
	{
		m_Thread = thread;
		m_Work = work;
		m_Class = wclass;
	}

	/**
	 * Asynchronously start the Worker.
	 * Worker will issue a notify when its done.
	 * Use {@link #waitUntilFinished()} for
	 * waiting
	 */
	synchronized void startWork()
	{
		//
		// Signal the run-loop to execute actual work...
		//
		doit = true;
		
		//
		// Signal the Worker has work to do.
		//
		notify();
	}
	
	public void setParams( Object[] params )
	{
		m_Params = params;
	}

	public long getUsedCPUTime()
	{
	    return m_CPUTime;
	}

	public void resetUsedCPUTime()
	{
	    m_CPUTime = 0;
	}

	/**
	 * This method physically executes work
	 */
	private void doWork()
	{
		try
		{
			if( m_Params != null )
			{
				// The target method is invoked with the thread number first, then the whole params
				// array as one argument. Invoke exceptions are printed, not rethrown, so the
				// waiter is still released.
				m_Work.invoke( m_Class, m_Thread, m_Params );
			}
			else
			{
				m_Work.invoke( m_Class, m_Thread );
			}
		}
		catch( Exception ie )
		{
			ie.printStackTrace( System.out );
		}
	}

	@SuppressWarnings("unused")
	public synchronized void waitUntilFinished() throws InterruptedException
	{
		// The loop guards against spurious wakeups. It exits only once run has cleared doit.
		while( doit )
		{
			try
			{
				wait();
			}
			catch( InterruptedException ie )
			{
				//
				// Pass along interrupt...
				//
				throw ie;
			}
			catch( Throwable te )
			{
				te.printStackTrace( System.out );
			}
		}
	}

	@SuppressWarnings("unused")
	public synchronized void run()
	{
		while( true )
		{
			try
			{
				// run holds the monitor except while waiting, so startWork and waitUntilFinished
				// can only get in at these wait points.
				while( doit == false )
				{
					//
					// Wait until there is work to do
					//
					wait();
				}

				//
				// Do the work...
				//
				doWork();

				//
				// We are done...
				//
				doit = false;

				//
				// Signal we are done!
				//
				notify();
			}
			catch( InterruptedException ie )
			{
				//
				// Simply return after interruption...
				//
				return;
			}
			catch( Throwable te )
			{
				te.printStackTrace( System.out );
			}
		}
	}
}
