package renvitec.cam;

import java.io.IOException;

import javax.media.Time;
import javax.media.protocol.DataSource;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;

/**
 * Capture data source that passes everything through to the capture device's own data source, so
 * that the capture can be monitored and recorded from one source.
 */
public class MonitorCDS extends PushBufferDataSource {

	private final DataSource m_Source;

	/**
	 * The source must not be null, because every method calls it.
	 */
	public MonitorCDS(DataSource source) {
		m_Source = source;
	}

	public PushBufferStream[] getStreams() {
		// A source that is not push-based gives an empty array instead of an exception.
		return m_Source instanceof PushBufferDataSource ? ((PushBufferDataSource) m_Source).getStreams() : new PushBufferStream[0];
	}

	public String getContentType() {
		return m_Source.getContentType();
	}

	public void connect() throws IOException {
		m_Source.connect();
	}

	public void disconnect() {
		m_Source.disconnect();
	}

	public void start() throws IOException {
		m_Source.start();
	}

	public void stop() throws IOException {
		m_Source.stop();
	}

	public Object getControl(String controlType) {
		return m_Source.getControl(controlType);
	}

	public Object[] getControls() {
		return m_Source.getControls();
	}

	public Time getDuration() {
		return m_Source.getDuration();
	}
}
