/*
 * Keeps one shared log file writer for the whole process and appends timestamped, CRLF-terminated
 * messages to it, flushing after each write. All methods synchronize on the class, so messages
 * from different threads are not interleaved. writeLogMsg echoes messages to standard output
 * whether or not a file is open. When no file is open, writeStackTrace falls back to
 * printStackTrace and writeAllStackTraces does nothing.
 */
package ralradex.tools;

import java.io.File;
import java.io.FileWriter;
import java.util.Map;

/**
 * Writes log messages to a log file and to standard output
 * 
 */
public class RxLogWriter {
	private RxLogWriter() {
	}

	private static FileWriter m_LogFileWriter;

	public static synchronized void openLogFile(String fileName) {
		openLogFile(fileName, false);
	}

	public static synchronized void openLogFile(String fileName, boolean append) {
		// A second open while one is already open is ignored, so closeLogFile must be called first
		// to switch files. A failed open leaves the writer null, and later messages then reach
		// only standard output.
		if (m_LogFileWriter != null) {
			return;
		}
		File file = new File(fileName);
		try {
			m_LogFileWriter = new FileWriter(file, append);
		} catch (Exception e) {
			System.out.println("Failed to open log file\n" + fileName + "\n" + e);
		}
	}

	public static synchronized void writeLogMsg(String msg) {
		writeLogMsg(msg, true);
	}

	public static synchronized void writeLogMsg(String msg, boolean addDate) {
		if (m_LogFileWriter != null) {
			try {
				String str = "";
				if (addDate) {
					// With a date, the line reads date, time, two tabs, then the message.
					str = getDateString() + "\t\t";
				}
				str += msg + "\r\n";
				m_LogFileWriter.write(str);
				m_LogFileWriter.flush();
			} catch (Exception e) {
				System.out.println(msg + "\nFailed to write to log file\n" + e);
			}
		}
		// debug
		System.out.println(msg);
	}

	public static synchronized void writeLogMsg(String msg, Throwable t) {
		if (m_LogFileWriter != null) {
			// Only the throwable's toString is logged, not its stack, and nothing at all happens
			// when no file is open.
			writeLogMsg(msg, true);
			writeLogMsg(t.toString(), false);
		}
	}

	public static synchronized void closeLogFile() {
		if (m_LogFileWriter != null) {
			try {
				m_LogFileWriter.close();
			} catch (Exception e) {
			} finally {
				// Cleared even if close fails, so openLogFile can open a new file afterwards.
				m_LogFileWriter = null;
			}
		}
	}

	public static synchronized void writeStackTrace(Throwable e) {
		if (m_LogFileWriter == null) {
			e.printStackTrace();
			return;
		}

		StackTraceElement[] ste = e.getStackTrace();
		try {
			for (StackTraceElement st : ste) {
				m_LogFileWriter.write(st.toString() + "\r\n");
			}
			m_LogFileWriter.write("\r\n\r\n");
			m_LogFileWriter.flush();
		} catch (Throwable t) {
			System.out.println("Failed to write to log file\n" + t);
		}
	}

	public static synchronized void writeAllStackTraces() {
		if (m_LogFileWriter == null)
			return;
		try {
			Map<Thread, StackTraceElement[]> stacks = Thread.getAllStackTraces();
			for (Thread t : stacks.keySet()) {
				m_LogFileWriter.write("Thread " + t.getName() + " " + t.getId() + " " + t.getState() + " "
						+ t.getThreadGroup() + "\r\n");
				StackTraceElement[] stack = stacks.get(t);
				for (int j = 0; j < stack.length; j++) {
					m_LogFileWriter.write("[" + j + "] " + stack[j] + "\r\n");
				}
				m_LogFileWriter.write("\r\n\r\n");
				m_LogFileWriter.flush();
			}
		} catch (Throwable t) {
			System.out.println("Failed to write to log file\n" + t);
		}
	}

	public static String getDateString() {
		RxDateTime dateTime = RxTimeTools.getRxDateTime();
		String date = RxTimeTools.formatDate(dateTime.m_Date);
		String time = RxTimeTools.formatTimeWithSecs(dateTime.m_Time);
		return date + " " + time;
	}

	@Override
	protected void finalize() {
		closeLogFile();
	}
}
