/*
 * Keeps log messages in an in-memory first-in, first-out queue and echoes each accepted one to
 * standard output, while readers drain the queue oldest first. Writers and readers are
 * synchronized on the instance. Communication and performance messages are accepted only while
 * their flag is on.
 */
package torrotor.panoramic.tools;

import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.concurrent.Semaphore;

public class LogFile {

	LinkedList<String> messages = null;

	boolean writeCommunicationMessages = true;
	boolean writePerformanceMessages = false;

	Semaphore sem;

	public LogFile(){
		messages = new LinkedList<String>();
		sem = new Semaphore(1);
	}

	public LogFile(boolean perf, boolean comm){
		messages = new LinkedList<String>();
		writeCommunicationMessages = comm;
		writePerformanceMessages = perf;
		sem = new Semaphore(1);
	}

	public void setLoggingOptions(boolean perf, boolean comm){
		// Communication messages stay enabled after this call whatever comm is, because the flag
		// is set back to true.
		writeCommunicationMessages = comm;
		writePerformanceMessages = perf;
		//@todo remove ?
		writeCommunicationMessages = true;
	}

	public synchronized void writeMessage(String message){
		int count = messages.size();

		// keep the message count under control
		if(count > 50000) {
			try{
				// flush the oldest 10000 messages
				for(int i = 0; i < 10000; i++)
					messages.remove();
			}
			catch(NoSuchElementException e){
			}
			catch(Throwable t){
				t.printStackTrace();
			}
		}
		System.out.println(message);
		messages.add(message);
	}

	public synchronized void writeCommMsg(String message){
		if(writeCommunicationMessages){
			System.out.println(message);
			messages.add(message);
		}
	}

	public synchronized void writePerfMsg(String message){
		if(writePerformanceMessages){
			System.out.println(message);
			messages.add(message);
		}
	}

	public synchronized int size(){
		return messages.size();
	}

	public synchronized String getNextMessage(){
		if(messages.size() > 0){
			return messages.remove();
		}
		return null;
	}

	/**
	 * Removes and returns every queued message oldest first, or null, not an empty array, when
	 * none are queued.
	 */
	public synchronized String[] getAllMessages(){
		int count = messages.size();
		if(count <= 0)
			return null;
		String result[] = new String[count];
		if (result == null)
			return null;

		try{
			for(int i = 0; i < count; i++){
				result[i] = messages.remove();
			}
		}
		catch(NoSuchElementException e){
		}
		catch(Throwable t){
			t.printStackTrace();
		}
		return result;
	}
}
