package ralradex.tools;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;

/**
 * Class to help debugging
 * 
 */
public class RxDebug {
	private RxDebug() {
	}

	private static Boolean m_enabled = true;
	private static long m_startTime;

	public static void enableDebug() {
		m_enabled = true;
	}

	public static void print(String print) {
		if (!m_enabled) {
			return;
		}

		String DATE_FORMAT_NOW = "HH:mm:ss:SSS";
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
		System.out.println("Debug " + sdf.format(cal.getTime()) + " :  " + print);
	}

	public static void print(LinkedList<Point> points) {
		for (Point p : points) {
			System.out.printf(" (%d, %d)", p.x, p.y);
		}
		System.out.printf("\n");
	}

	public static void printTrace() {
		if (m_enabled == false) {
			return;
		}
		try {
			// The exception is thrown and caught here only to get a stack trace of the caller; it
			// is printed to standard output, not the error stream.
			throw new Exception("DEBUG");
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Start DebugTimer
	 */
	public static void timerStart() {
		if (m_enabled == false) {
			return;
		}
		// A single shared start time: starting the timer again from any caller resets it for every
		// caller.
		m_startTime = System.nanoTime();
	}

	/**
	 * Print "msg: elapsed xx ms" since the timer was started
	 * 
	 * @param msg
	 */
	public static void timerPrint(String msg) {
		if (m_enabled == false) {
			return;
		}
		long elapsed = System.nanoTime() - m_startTime;
		// Integer division truncates, so 1999999 ns prints as 1 ms.
		long ms = elapsed / 1000000;
		System.out.println(msg + ": elapsed " + ms + " ms");
	}

	/**
	 * Print "DebugTimer: elapsed xx ms"
	 */
	public static void timerPrint() {
		timerPrint("DebugTimer");
	}

	public static void timerRestart() {
		timerRestart("DebugTimer");
	}

	/**
	 * Print the elapsed time with given msg and restart the debug timer
	 */
	public static void timerRestart(String msg) {
		if (m_enabled == false) {
			return;
		}
		timerPrint(msg);
		// The restart happens after printing, so the time spent printing is not counted in the
		// next interval.
		m_startTime = System.nanoTime();
	}

	/**
	 * dump an int array to a comma separated text file
	 * 
	 * @param data
	 * @param file
	 * @param desc
	 *            description
	 */
	public static void dumpArray(int[] data, String file, String desc) {
		PrintWriter out = null;
		try {
			out = new PrintWriter(file);
			// An empty description writes only the values; a null description throws before any
			// value is written.
			if (desc.isEmpty() == false) {
				out.println("-BEGIN- " + desc);
			}
			for (int i = 0; i < data.length; i++) {
				// Every value gets a trailing comma, including the last, and no line break follows
				// the values, so the -END- marker shares their line.
				out.print(data[i] + ",");
			}
			if (desc.isEmpty() == false) {
				out.println("-END- " + desc);
			}
		} catch (IOException e) {
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * dump a short array to a comma separated text file
	 * 
	 * @param data
	 * @param file
	 * @param desc
	 *            description
	 */
	public static void dumpArray(short[] data, String file, String desc) {
		PrintWriter out = null;
		try {
			out = new PrintWriter(file);
			if (desc.isEmpty() == false) {
				out.println("-BEGIN- " + desc);
			}
			for (int i = 0; i < data.length; i++) {
				out.print(data[i] + ",");
			}
			if (desc.isEmpty() == false) {
				out.println("-END- " + desc);
			}
		} catch (IOException e) {
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * dump a 2D short array to a comma separated text file, one row per line
	 * 
	 * @param data
	 * @param file
	 */
	public static void dumpArray(short[][] data, String file) {
		PrintWriter out = null;
		try {
			out = new PrintWriter(file);
			for (int i = 0; i < data.length; i++) {
				short d[] = data[i];
				for (int j = 0; j < d.length; j++) {
					out.print(d[j] + ",");
				}
				out.println();
			}
		} catch (IOException e) {
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Function writes all ints as bytes to a file
	 * 
	 * @param filename filename
	 * @param buffer
	 */
	public static void writeToFile(String filename, int[] buffer) {
		FileOutputStream out = null;
		try {
			System.out.println("writeToFile: " + filename + " buf.length: " + buffer.length);
			out = new FileOutputStream(filename);
			for (int i = 0; i < buffer.length; i++) {
				// OutputStream.write keeps only the low 8 bits of each int, so 256 is written as 0
				// and -1 as 255.
				out.write(buffer[i]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if (out != null) {
				out.flush();
				out.close();
			}
		} catch (IOException e) {

		}
	}

	/**
	 * Function writes all bytes to a file
	 */
	public static void writeToFile(String filename, byte[] buffer) {
		FileOutputStream out = null;
		try {
			System.out.println("writeToFile: " + filename + " buf.length: " + buffer.length);
			out = new FileOutputStream(filename);
			out.write(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if (out != null) {
				out.flush();
				out.close();
			}
		} catch (IOException e) {

		}
	}

	/**
	 * Function writes all shorts as ints to an object stream file
	 * 
	 * @param filename filename
	 * @param buffer
	 */
	public static void writeToFile(String filename, short[] buffer) {
		ObjectOutputStream out = null;
		try {
			System.out.println("writeToFile: " + filename + " length: " + buffer.length);
			// The file gets an object stream header followed by 4-byte ints, so only readFromFile
			// can read it back, not a plain binary reader.
			out = new ObjectOutputStream(new FileOutputStream(filename));
			for (int i = 0; i < buffer.length; i++) {
				out.writeInt(buffer[i]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if (out != null) {
				out.flush();
				out.close();
			}
		} catch (IOException e) {

		}
	}

	/**
	 * Read int data from file
	 * 
	 * @param filename filename
	 * @param buffer
	 */
	public static void readFromFile(String filename, int[] buffer) {
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(filename));
			for (int i = 0; i < buffer.length; i++) {
				// Reads exactly buffer.length ints; a shorter file stops at the first missing int
				// and leaves the rest of the buffer unchanged.
				buffer[i] = in.readInt();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (in != null) {
				in.close();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Read short data from file
	 */
	public static void readFromFile(String filename, short[] buffer) {
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(filename));
			for (int i = 0; i < buffer.length; i++) {
				// The cast keeps the low 16 bits, matching writeToFile for short arrays, which
				// widened each short to an int.
				buffer[i] = (short) in.readInt();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (in != null) {
				in.close();
			}
		} catch (IOException e) {
		}
	}

	public static void writeToFile(String filename, ArrayList<String> pData) {
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(filename));
			for (String s : pData) {
				// Strings are written with no separator, so each element must carry its own line
				// break to come back as separate lines from readFromFile.
				out.write(s);
			}
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static ArrayList<String> readFromFile(String filename) {
		ArrayList<String> pData = new ArrayList<String>();
		try {
			BufferedReader in = new BufferedReader(new FileReader(filename));
			String line = new String();
			while ((line = in.readLine()) != null) {
				pData.add(line);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return pData;
	}

}
