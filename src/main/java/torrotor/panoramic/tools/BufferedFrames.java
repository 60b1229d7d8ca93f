/*
 * Buffers a fixed number of frames as byte arrays indexed by frame number and hands their numbers
 * from a producer to a consumer. setFrame stores a frame, queues its number and releases a
 * semaphore permit; the consumer waits in nextFrameAvailForCalibration and then polls
 * getNextFrameNumber. setNFrames only takes effect if called before
 * allocateBuffersIfNotAllreadyDone, and until that allocation runs setFrame drops every frame.
 */
package torrotor.panoramic.tools;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class BufferedFrames
{
	byte[][] 			m_Frames	= null;
	boolean[] 			m_gotRaw	= null;
	boolean[]			m_corrected = null;
	
	/**
	 * Default capacity, read once when the arrays are allocated.
	 */
	int					m_NFrames	= 300;
	boolean				m_saveRawFrames = false;
	boolean				m_SetupDone = false;  // allocate what is needed only then !
	
	int 				gotFromStart = 0;
	int 				calibratedFromStart = 0;
	int 				m_maxFrameNum = 0;
	long	 			m_finishedTime = 0L;
	boolean 			m_finished = false;
	int					m_canFreeUpTo = 0;
	int 				m_freeFromFrame = 0;

	Semaphore 			m_frameAvailSem					= null;
	ConcurrentLinkedQueue<Integer> 	m_frameQueue 			= null;

	public BufferedFrames()
	{
	}

	public synchronized void allocateBuffersIfNotAllreadyDone()
	{
		if (m_SetupDone)
			return;

		m_Frames 	= new byte[m_NFrames][]; 
		m_gotRaw 	= new boolean[m_NFrames]; 
		m_corrected	= new boolean[m_NFrames]; 
		m_frameQueue = new ConcurrentLinkedQueue<Integer>();
		m_frameAvailSem = new Semaphore(0);
		
		m_SetupDone = true;		
	}	

	public void setNFrames( int nframes )
	{
		m_NFrames = nframes;
	}


	private void updateGotOnStart()
	{
	}

	public synchronized void setFrame( ByteBuffer frameBuffer, int frameNumber )
	{
		if ( m_Frames != null && frameNumber < m_Frames.length )
		{
			// Keeps the buffer's backing array, so the buffer must be array-backed, or array()
			// throws.
			m_Frames[frameNumber] = frameBuffer.array();
			m_gotRaw[frameNumber] = true;

			m_frameQueue.add( new Integer( frameNumber ) );
			
			// One permit per queued number, so each successful tryAcquire matches one poll.
			m_frameAvailSem.release();
			
			frameBuffer = null;
			
			if ( frameNumber > m_maxFrameNum )
				m_maxFrameNum = frameNumber;
		}
	}

	public byte[] getFrame( int frameNumber )
	{
		return m_Frames[ frameNumber ];
	}

	public byte[] getThisOrNextFrame( int frameNumber )
	{
		if ( m_Frames[ frameNumber ] != null )
		{
			// Records the last frame returned directly, which caps how far freeFrame may release.
			m_canFreeUpTo = frameNumber;
			return m_Frames[ frameNumber ];
		}
		if ( frameNumber + 1 < m_Frames.length && m_Frames[ frameNumber + 1 ] != null )
			return m_Frames[ frameNumber + 1 ];

		
		return null;
	}


	public boolean isFrameCalibrated( int frameNumber )
	{
		if ( m_Frames != null && frameNumber < m_Frames.length )
			return m_corrected[ frameNumber ];

		return false;
	}
	
	public void markFrameCalibrated( int frameNumber )
	{		
		if ( frameNumber < m_Frames.length )
			m_corrected[ frameNumber ] = true;				
	}	
	
	
	public void freeFrame( int frameNumber )
	{
		// Example: freeFrame(50) with m_canFreeUpTo 40 and m_freeFromFrame 10 nulls frames 10 to
		// 39 and moves m_freeFromFrame to 40.
		int min = frameNumber;
		if ( m_canFreeUpTo < frameNumber )
			min = m_canFreeUpTo;
		
		// Frees the frames not yet freed below the smaller of frameNumber and m_canFreeUpTo.
		if ( m_freeFromFrame < min )
		{
			for( int i=m_freeFromFrame; i<min; i++ )
			{
				if ( i < m_Frames.length )
					m_Frames[ i ] = null;
			}
			m_freeFromFrame = min;
		}
	}	
	
	public boolean nextFrameAvailForCalibration()
	{		
		if (m_frameAvailSem==null)
			return false;
		
		try
		{
			// Waits up to one second and returns false on timeout or interrupt; only after true
			// does the queue hold a number, since on an empty queue poll returns null and intValue
			// throws.
			return m_frameAvailSem.tryAcquire( 1, TimeUnit.SECONDS);
		}
		catch( InterruptedException e )
		{
			return false;
		} 
	}
	
	public int getNextFrameNumber()
	{
		return m_frameQueue.poll().intValue();
	}
	
	
	
	
	public void freeAll()
	{
		if (m_Frames != null)
		{
			for (int i=0; i < m_Frames.length; i++)
			{
				if (m_Frames[i] != null)
					m_Frames[i] = null;
			}
		}
		
		m_Frames = null;
		m_gotRaw = null;
		m_corrected = null;

		if (m_frameQueue != null) 
		{
			while ( m_frameQueue.poll() != null );
		}
		
		m_frameQueue = null;		
	}	
	
	
	/**
	 * Returns null both before allocation and when nothing is missing; with 5 frames and only 0, 2
	 * and 4 received it returns {1, 3}.
	 */
	public int[] getMissingFrameNumbers()
	{
		if (m_gotRaw==null)
			return null;
		
		int count = 0;
		
		for( int i=0; i<m_gotRaw.length; i++ )
		{
			if ( !m_gotRaw[i] )
				count++;			
		}
	
		if (count==0)
			return null;
				
		int[] res = new int[count];
		
		count = 0;
		for( int i=0; i<m_gotRaw.length; i++ )
		{
			if ( !m_gotRaw[i] )
				res[count++] = i;			
		}

		return res;
	}
}
