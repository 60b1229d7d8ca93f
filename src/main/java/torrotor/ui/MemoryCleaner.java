package torrotor.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.Timer;

/******************************************************************************
 * MemoryCleaner of shorts (and ints)
 * is used to reduce large allocations in realtime systems
 * as a workaround for slow memory allocation
 *
 * this class is used as a singleton
 *
 * algorithm
 * a shared clean buffer is handed out to callers,
 * when the buffer grows the timer is started,
 * after the timeout the buffers are released so the garbage collector can free the memory
 *
 */

public class MemoryCleaner
{
	/**
	 * Shared source of zeros handed out by getCleanArray; callers only copy from it, so it must
	 * never be written to.
	 */
	private short[] m_buffer = null;
	private int[] m_bufferInt = null;
	/**
	 * Both buffers start at this size so small clears need no allocation until the first larger
	 * request.
	 */
	private static final int DEFAULT_SIZE = 1024 * 1024;     // by default we store 1M elements
	/**
	 * Arrays of this length or more are cleared in chunks of this size, so the shared buffer never
	 * has to grow past it.
	 */
	private static final int MAX_SIZE = 10 * 1024 * 1024;      // max chunk size used for clearing, 10M elements
	private Object m_lockObj = new Object();
	private Object m_lockObjInt = new Object();
	/**
	 * One-shot 30 second timer; when it fires both shared buffers are dropped so a large grown
	 * buffer does not stay alive.
	 */
	private Timer m_timer = new Timer(30 * 1000, new ActionListener() {
		public void actionPerformed(ActionEvent e)
		{
			onTimer();
		}
	});
	private final static boolean DEBUG = false;
	private static final boolean USE_OLD = true;

	/**
	 * Holder idiom: the instance, with its buffers and started timer, is created on the first
	 * getInstance call, and class loading makes that creation thread safe.
	 */
	private static class InstanceHolder
	{
		private static final MemoryCleaner instance = new MemoryCleaner();
	}

	public static MemoryCleaner getInstance()
	{
		return InstanceHolder.instance;
	}



	/**
	 * realloc the short[] array (and do not keep the content)
	 *
	 * @param buffer original
	 * @param size   size of new array
	 * @return short[] of new size
	 */
	public static short[] reallocArray(short[] buffer, int size)
	{
		// Only grows: a longer array is returned unchanged and its old content is kept, so callers
		// must not rely on length equalling size.
		if (buffer == null || buffer.length < size) {
			buffer = new short[size];
		}
		return buffer;
	}

	public static int[] reallocArray(int[] buffer, int size)
	{
		if (buffer == null || buffer.length < size) {
			buffer = new int[size];
		}
		return buffer;
	}

	public static int[] copyArray(int[] source, int[] dest)
	{
		// dest may come back longer than source, for example source 10 and dest 16; the 6 trailing
		// elements are then zeroed from the clean buffer.
		dest = reallocArray(dest, source.length);
		System.arraycopy(source, 0, dest, 0, source.length);
		int diff = dest.length - source.length;
		if (diff > 0)
			System.arraycopy(getInstance().getCleanArrayInt(diff), 0, dest, source.length, diff);
		return dest;

	}

	public static short[] copyArray(short[] source, short[] dest)
	{
		dest = reallocArray(dest, source.length);
		System.arraycopy(source, 0, dest, 0, source.length);
		int diff = dest.length - source.length;
		if (diff > 0)
			System.arraycopy(getInstance().getCleanArray(diff), 0, dest, source.length, diff);
		return dest;
	}

	/**
	 * realloc (and clear) short[] array and clear all data
	 *
	 * @param buffer original
	 * @param size   size of new array
	 * @return (new or old) short[] array of new size and all indexes set by 0
	 */
	public static short[] clearArray(short[] buffer, int size)
	{
		return getInstance().reallocClearArray(buffer, size);
	}

	public static int[] clearArray(int[] buffer, int size)
	{
		return getInstance().reallocClearArray(buffer, size);
	}

	public static void clearArray(short[] buffer)
	{
		// Lengths below MAX_SIZE take a single copy; an empty array copies nothing.
		if (buffer.length < MAX_SIZE) {
			System.arraycopy(getInstance().getCleanArray(buffer.length), 0, buffer, 0, buffer.length);
			return;
		}

		// For example a length of 25M gives 2 full rounds of 10M and a pad of 5M; a MAX_SIZE
		// request covers the pad too.
		int rounds = buffer.length / MAX_SIZE;
		int pad = buffer.length - rounds * MAX_SIZE;
		for (int i = 0; i < rounds; i++)
			System.arraycopy(getInstance().getCleanArray(MAX_SIZE), 0, buffer, i * MAX_SIZE, MAX_SIZE);
		System.arraycopy(getInstance().getCleanArray(MAX_SIZE), 0, buffer, rounds * MAX_SIZE, pad);
	}

	public static void clearArray(int[] buffer)
	{
		if (buffer.length < MAX_SIZE) {
			System.arraycopy(getInstance().getCleanArrayInt(buffer.length), 0, buffer, 0, buffer.length);
			return;
		}

		int rounds = buffer.length / MAX_SIZE;
		int pad = buffer.length - rounds * MAX_SIZE;
		for (int i = 0; i < rounds; i++)
			System.arraycopy(getInstance().getCleanArrayInt(MAX_SIZE), 0, buffer, i * MAX_SIZE, MAX_SIZE);
		System.arraycopy(getInstance().getCleanArrayInt(MAX_SIZE), 0, buffer, rounds * MAX_SIZE, pad);
	}

	/**
	 * Runs on the Swing event thread after the timeout.
	 */
	private static void onTimer()
	{
		System.out.println("MemoryCleaner::onTimer()");
		getInstance().clear();
	}

	/**
	 * Restarting the one-shot timer pushes the release back, so the buffers are kept while they
	 * are still growing.
	 */
	private void resetTimer()
	{
		m_timer.setRepeats(false);
		m_timer.start();
	}

	/**
	 * Public, so callers can make extra instances with their own buffers and timer; the static
	 * helpers always use getInstance.
	 */
	public MemoryCleaner()
	{
		m_timer.setRepeats(false);
		m_timer.start();
		m_buffer = new short[DEFAULT_SIZE];
		m_bufferInt = new int[DEFAULT_SIZE];
	}


    /*
     *  returns short array of at least the specified size
     * array elements are not necessary zero
     */

	public short[] getCleanArray(int size)
	{
		synchronized (m_lockObj) {
			// Uses >= so that a request equal to the current length also allocates; a smaller
			// request reuses the same array.
			if (m_buffer == null || size >= m_buffer.length) {
				m_buffer = new short[size];
				resetTimer();
			}
			// Callers get the shared array itself, not a copy, and it may be longer than
			// requested.
			return m_buffer;
		}
	}

	public int[] getCleanArrayInt(int size)
	{
		synchronized (m_lockObjInt) {
			if (m_bufferInt == null || size >= m_bufferInt.length) {
				m_bufferInt = new int[size];
				resetTimer();
			}
			return m_bufferInt;
		}
	}

	/**
	 * realloc (and clear) short[] array and clear all data
	 *
	 * @param buffer original
	 * @param size   size of new array
	 * @return (new or old) short[] array of new size and all indexes set by 0
	 */
	public short[] reallocClearArray(short[] buffer, int size)
	{
		// Clears the whole array, including any part past size when an existing longer buffer is
		// reused.
		buffer = reallocArray(buffer, size);
		java.util.Arrays.fill(buffer, (short) 0);
		return buffer;
	}

	public int[] reallocClearArray(int[] buffer, int size)
	{
		buffer = reallocArray(buffer, size);
		java.util.Arrays.fill(buffer, 0);
		return buffer;
	}

	/**
	 * do clear the internal array, make GC to free the memory
	 */
	public void clear()
	{
		// Each buffer is released under the same lock that guards it in its getter.
		synchronized (m_lockObj) {
			m_buffer = null;
		}
		synchronized (m_lockObjInt) {
			m_bufferInt = null;
		}
	}


	/**
	 * test
	 */
	public static void main(String[] args)
	{
		// Half the threads read the clean buffer while the other half reallocate and call clear,
		// so the two paths run concurrently.
		Thread[] pool = new Thread[20];

		for (int i = 0; i < pool.length / 2; i++) {
			pool[i] = new Thread(new Runnable() {
				public void run()
				{
					MemoryCleaner mc = MemoryCleaner.getInstance();

					int size = (int) (Math.random() * 1024);
					short[] buff = new short[size];
					for (int i = 0; i < buff.length; i++)
						buff[i] = (short) i;

					try {
						Thread.sleep((int) (Math.random() * 100));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					short[] cleanBuff = mc.getCleanArray(size);

					try {
						Thread.sleep((int) (Math.random() * 200));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					System.arraycopy(cleanBuff, 0, buff, 0, buff.length);

					try {
						Thread.sleep((int) (Math.random() * 100));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			});
			pool[i].setName("mcThread " + i);
		}

		for (int i = pool.length / 2; i < pool.length; i++) {
			pool[i] = new Thread(new Runnable() {
				public void run()
				{
					MemoryCleaner mc = MemoryCleaner.getInstance();

					int size = (int) (Math.random() * 1024);
					short[] buff = new short[size];
					for (int i = 0; i < buff.length; i++)
						buff[i] = (short) i;

					// size2 can be up to about 1M times size, which exercises large allocations.
					int size2 = (int) (size * Math.random() * 1024);
					buff = mc.reallocClearArray(buff, size2);
					if (buff == null || buff.length < size2) {
						try {
							throw new Exception();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					mc.clear();
				}
			});
			pool[i].setName("mcThread " + i);
		}

		System.out.println("Starting");
		for (int i = 0; i < pool.length; i++)
			pool[i].start();
		System.out.println("Waiting");
		for (int i = 0; i < pool.length; i++)
			try {
				pool[i].join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		MemoryCleaner.getInstance().clear();

		short[] buf = null;
		buf = MemoryCleaner.getInstance().reallocClearArray(buf, 100);
		MemoryCleaner.getInstance().clear();
		System.out.println("Done");
	}
}
