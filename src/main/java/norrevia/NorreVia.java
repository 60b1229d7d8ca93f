package norrevia;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import dorvatec.capture.StitchingInfo;

/**
 * Client of the reconstruction PC of the CBCT X-ray unit. The reconstruction PC drives the X-ray
 * unit and the sensor, reconstructs the volume and keeps every frameset (frames, metadata,
 * reconstructions, SmartPan files) under its frameset id.
 *
 * Protocol (TCP, java.io.DataInput/DataOutput types): every request opens a connection and
 * starts with a UTF command name.
 * <ul>
 * <li>VERSION -> UTF version</li>
 * <li>CAPTURE UTF kind, UTF datasetId, boolean artefact, double threshold, int mode,
 *     boolean impression, double impressionThreshold, int n, n*(UTF key, UTF value) -> a stream
 *     of events (STATUS int type int value, ACTION int tag UTF reason, ERROR int code UTF reason,
 *     LOG UTF text, FRAMES int count, SCAN int index int w int h int len bytes, PREVIEW int index
 *     int w int h int type double pixelSize double magnification int len shorts, STITCH int n
 *     n*(UTF id int type), VOLUME UTF id params int x int y int z shorts, DONE). While the stream
 *     runs the client may send SET UTF key UTF value and CANCEL.</li>
 * <li>FRAMESETS boolean smartPan -> int n, n*UTF id</li>
 * <li>FILES UTF id -> int n (-1 for an unknown frameset), n*UTF name</li>
 * <li>FILE UTF id UTF name -> int len (-1 when missing), bytes</li>
 * <li>RESULT UTF id boolean artefactResult -> boolean found, params, int x int y int z, shorts</li>
 * <li>QUEUE UTF id double threshold boolean smartPan int huCorrection boolean artefact -> int</li>
 * <li>JOBS int list (0 failed, 1 finished, 2 running, 3 waiting) -> int n, n*UTF id</li>
 * <li>FAILSTRING UTF id -> UTF; REMOVE int n n*UTF id -> int; PROGRESS int n n*UTF id ->
 *     n*double; CANCELJOB UTF id -> int; MAXJOBS int -> int</li>
 * <li>IMPRESSION UTF id -> double progress (negative while not ready), double threshold</li>
 * <li>PROFACECAL UTF sensorId, 6*double -> boolean</li>
 * </ul>
 * params = int n, n*(int tag, boolean isString, double value, UTF text).
 */
public class NorreVia
{
	/** Texts of the general status values, in the order of PmCBCTStatus.GeneralStatusValue. */
	public static String[] generalStatusMessages = {
		"Connecting to the reconstruction PC",
		"Connecting to the X-ray unit",
		"Connecting to the sensor",
		"Initializing",
		"Waiting for the ready button",
		"Waiting for the exposure",
		"Capturing dark frames",
		"Exposure",
		"Downloading frames from the sensor",
		"Reconstruction",
		"Downloading the voxel image",
		"Done"
	};

	private static final int CONNECT_TIMEOUT = 10000;

	private PmCBCTStatus m_UI;
	private String m_Host;
	private int m_Port;

	/**
	 * Insertion order is the order in which the parameters are sent with CAPTURE.
	 */
	private final Map<String, String> m_RecoParameters = new LinkedHashMap<String, String>();
	private boolean m_RealTimePreview = true;
	private boolean m_ProFacePreview = true;

	// the running capture
	private Socket m_CaptureSocket;
	private DataOutputStream m_CaptureOut;
	private String m_FileName;

	// results of the capture
	private int m_NumberOfFrames;
	private StitchingInfo[] m_StitchingInfos;
	private boolean m_2DImage;
	private double m_PixelSize;
	private double m_Magnification = 1.0;
	private String m_ImageID;
	private LinkedList<P3DParam> m_Params;
	private short[][] m_Data;
	private int m_X, m_Y, m_Z;
	/**
	 * Volumes received during captures, by id; m_Results caches fetched artefact results.
	 */
	private final Map<String, Volume> m_Volumes = new HashMap<String, Volume>();
	private final Map<String, Volume> m_Results = new HashMap<String, Volume>();
	private final LinkedList<String> m_LogMessages = new LinkedList<String>();

	/**
	 * One reconstructed volume with its params, dimensions and slices, as read by readVolume.
	 */
	private static class Volume
	{
		LinkedList<P3DParam> params;
		int x, y, z;
		short[][] data;
	}

	public NorreVia()
	{
		this(null);
	}

	public NorreVia(PmCBCTStatus ui)
	{
		m_UI = ui;
	}

	public NorreVia(PmCBCTStatus ui, String host, int port)
	{
		m_UI = ui;
		m_Host = host;
		m_Port = port;
	}

	public void setUI(PmCBCTStatus ui)
	{
		m_UI = ui;
	}

	// ------------------------------------------------------------------ connection

	private Socket connect(String host, int port) throws IOException
	{
		// A null host reuses the last host and port. A non-null one is remembered for the later
		// calls that pass null.
		if (host != null)
		{
			m_Host = host;
			m_Port = port;
		}
		Socket socket = new Socket();
		// Only the connect is bounded by CONNECT_TIMEOUT. Reads block until the server answers.
		socket.connect(new java.net.InetSocketAddress(m_Host, m_Port), CONNECT_TIMEOUT);
		return socket;
	}

	private static DataOutputStream out(Socket s) throws IOException
	{
		return new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
	}

	private static DataInputStream in(Socket s) throws IOException
	{
		return new DataInputStream(new BufferedInputStream(s.getInputStream()));
	}

	private static LinkedList<P3DParam> readParams(DataInputStream in) throws IOException
	{
		LinkedList<P3DParam> params = new LinkedList<P3DParam>();
		int n = in.readInt();
		for (int i = 0; i < n; i++)
		{
			int tag = in.readInt();
			boolean isString = in.readBoolean();
			double value = in.readDouble();
			String text = in.readUTF();
			// Every entry carries both a double and a text on the wire, so both are always read.
			// The text is kept only for string params.
			params.add(new P3DParam(tag, value, isString ? text : null));
		}
		return params;
	}

	private static Volume readVolume(DataInputStream in) throws IOException
	{
		Volume v = new Volume();
		v.params = readParams(in);
		v.x = in.readInt();
		v.y = in.readInt();
		v.z = in.readInt();
		// The volume is z slices of x*y shorts, filled in the order received. For example, x=512,
		// y=512, z=400 gives 400 arrays of 262144 shorts.
		v.data = new short[v.z][v.x * v.y];
		for (short[] slice : v.data)
		{
			for (int i = 0; i < slice.length; i++)
			{
				slice[i] = in.readShort();
			}
		}
		return v;
	}

	private static String[] readIds(DataInputStream in) throws IOException
	{
		int n = in.readInt();
		// A negative count (FILES of an unknown frameset) gives null, which callers can tell apart
		// from an empty array.
		if (n < 0) return null;
		String[] ids = new String[n];
		for (int i = 0; i < n; i++)
		{
			ids[i] = in.readUTF();
		}
		return ids;
	}

	private static void writeIds(DataOutputStream out, String[] ids) throws IOException
	{
		out.writeInt(ids.length);
		for (String id : ids)
		{
			out.writeUTF(id);
		}
	}

	// ------------------------------------------------------------------ version

	public String getRecPCVersion(String host, int port)
	{
		try (Socket s = connect(host, port))
		{
			DataOutputStream out = out(s);
			out.writeUTF("VERSION");
			out.flush();
			return in(s).readUTF();
		}
		catch (IOException e)
		{
			writeLogMessage("getRecPCVersion failed: " + e);
			return null;
		}
	}

	/** The noise filter (AINO) of the reconstruction came with version 2.5. */
	public boolean isAINOSuppoted()
	{
		// The host is known only after a connecting call or the three-argument constructor.
		if (m_Host == null) return false;
		String version = getRecPCVersion(m_Host, m_Port);
		if (version == null) return false;
		// "2.5.1" splits into 2, 5, 1 and passes. "2.4" fails, and "3.0" passes on the major
		// alone.
		String[] tokens = version.split("[.]");
		if (tokens.length < 2) return false;
		int major = Integer.parseInt(tokens[0]);
		int minor = Integer.parseInt(tokens[1]);
		return major > 2 || (major == 2 && minor >= 5);
	}

	// ------------------------------------------------------------------ capture

	public void setRealTimePreview(boolean preview)
	{
		m_RealTimePreview = preview;
	}

	public void setProFacePreview(boolean preview)
	{
		m_ProFacePreview = preview;
	}

	public void setRecoParameter(String key, String value)
	{
		synchronized (m_RecoParameters)
		{
			m_RecoParameters.put(key, value);
		}
		// The value is stored for every later capture and also sent at once to a running one.
		sendToCapture(key, value);
	}

	/** 1 corrects the HU values with the model of the tissue outside the field of view. */
	public void setOutFovModel(int model)
	{
		setRecoParameter("outfov", Integer.toString(model));
	}

	public void setNewArtefactThreshold(boolean artefact, double threshold)
	{
		setRecoParameter("artefact", artefact ? "1" : "0");
		setRecoParameter("threshold", Double.toString(threshold));
	}

	private void sendToCapture(String key, String value)
	{
		// The field is copied once, so a concurrent closeCapture that nulls it cannot strike
		// between the check and the write.
		DataOutputStream out = m_CaptureOut;
		if (out == null) return;
		try
		{
			// SET and CANCEL can come from other threads. Locking the stream keeps their UTF
			// fields from interleaving.
			synchronized (out)
			{
				out.writeUTF("SET");
				out.writeUTF(key);
				out.writeUTF(value);
				out.flush();
			}
		}
		catch (IOException e)
		{
			writeLogMessage("setting " + key + " failed: " + e);
		}
	}

	public boolean captureNewImage(String fileName, String host, int port)
	{
		m_FileName = fileName;
		return startCapture("capture", null, host, port, false, 0.0, 1, false, 0.0);
	}

	public boolean captureNewImageWithArtefact(String host, int port, boolean artefact, double threshold)
	{
		m_FileName = null;
		return startCapture("capture", null, host, port, artefact, threshold, 1, false, 0.0);
	}

	public boolean captureNewImageImpression(String host, int port, boolean artefact, double threshold, int mode,
			boolean impression, double impressionThreshold)
	{
		m_FileName = null;
		return startCapture("capture", null, host, port, artefact, threshold, mode, impression, impressionThreshold);
	}

	/** Reconstructs a stored frameset again; the result is fetched with getolderReconstruction. */
	public boolean rereconstruction(String host, int port, boolean artefact, double threshold, String id)
	{
		m_FileName = null;
		return startCapture("rereconstruction", id, host, port, artefact, threshold, 1, false, 0.0);
	}

	private boolean startCapture(final String kind, String id, String host, int port, boolean artefact, double threshold,
			int mode, boolean impression, double impressionThreshold)
	{
		// These results are reset before connecting, so a failed or fresh capture never shows the
		// previous capture's frame count, stitching or 2D flag.
		m_NumberOfFrames = 0;
		m_StitchingInfos = null;
		m_2DImage = false;
		try
		{
			final Socket socket = connect(host, port);
			DataOutputStream out = out(socket);
			synchronized (out)
			{
				out.writeUTF("CAPTURE");
				out.writeUTF(kind);
				// writeUTF cannot take null, so a new capture sends an empty id.
				out.writeUTF(id == null ? "" : id);
				out.writeBoolean(artefact);
				out.writeDouble(threshold);
				out.writeInt(mode);
				out.writeBoolean(impression);
				out.writeDouble(impressionThreshold);
				synchronized (m_RecoParameters)
				{
					// The copy keeps the preview flags out of the stored parameters. Putting them
					// replaces any value set under the same key, and LinkedHashMap keeps that
					// key's first position in the sent order.
					Map<String, String> params = new LinkedHashMap<String, String>(m_RecoParameters);
					params.put("preview", m_RealTimePreview ? "1" : "0");
					params.put("profacepreview", m_ProFacePreview ? "1" : "0");
					out.writeInt(params.size());
					for (Map.Entry<String, String> e : params.entrySet())
					{
						out.writeUTF(e.getKey());
						out.writeUTF(e.getValue());
					}
				}
				out.flush();
			}
			// The stream is published only after the whole CAPTURE request is flushed, so a SET
			// from setRecoParameter can never land inside the request header.
			m_CaptureSocket = socket;
			m_CaptureOut = out;
			Thread t = new Thread(new Runnable()
			{
				public void run()
				{
					readCaptureEvents(socket);
				}
			}, "NorreVia " + kind);
			// A daemon reader does not keep the JVM alive while a capture runs.
			t.setDaemon(true);
			t.start();
			return true;
		}
		catch (IOException e)
		{
			writeLogMessage("capture failed: " + e);
			// Code 1 is a failed connect. A connection lost during the stream is reported as code
			// 2.
			if (m_UI != null) m_UI.error(1, "Failed to connect the reconstruction PC " + m_Host + ":" + m_Port);
			return false;
		}
	}

	private void readCaptureEvents(Socket socket)
	{
		try
		{
			DataInputStream in = in(socket);
			while (true)
			{
				String event = in.readUTF();
				if (event.equals("STATUS"))
				{
					// The int is the ordinal of StatusType, so the enum order must match the
					// reconstruction PC's numbering.
					PmCBCTStatus.StatusType type = PmCBCTStatus.StatusType.values()[in.readInt()];
					int value = in.readInt();
					if (m_UI != null) m_UI.statusChanged(type, value);
				}
				else if (event.equals("ACTION"))
				{
					int tag = in.readInt();
					String reason = in.readUTF();
					if (m_UI != null) m_UI.userActionNeededToProceed(tag, reason);
				}
				else if (event.equals("ERROR"))
				{
					int code = in.readInt();
					String reason = in.readUTF();
					if (m_UI != null) m_UI.error(code, reason);
					// ERROR and DONE both end the event stream. The finally block then closes the
					// socket.
					break;
				}
				else if (event.equals("LOG"))
				{
					String text = in.readUTF();
					synchronized (m_LogMessages)
					{
						m_LogMessages.add(text);
					}
				}
				else if (event.equals("FRAMES"))
				{
					m_NumberOfFrames = in.readInt();
				}
				else if (event.equals("SCAN"))
				{
					int index = in.readInt();
					int w = in.readInt();
					int h = in.readInt();
					byte[] data = new byte[in.readInt()];
					in.readFully(data);
					if (m_UI != null) m_UI.setScanImage(index, w, h, data);
				}
				else if (event.equals("PREVIEW"))
				{
					int index = in.readInt();
					int w = in.readInt();
					int h = in.readInt();
					int type = in.readInt();
					double pixelSize = in.readDouble();
					double magnification = in.readDouble();
					short[] data = new short[in.readInt()];
					for (int i = 0; i < data.length; i++)
					{
						data[i] = in.readShort();
					}
					// Only type 1 marks the capture as 2D and keeps pixel size and magnification.
					// Other types leave them unchanged.
					if (type == 1)
					{
						m_2DImage = true;
						m_PixelSize = pixelSize;
						m_Magnification = magnification;
					}
					if (m_UI != null) m_UI.setImage(index, w, h, data, type);
				}
				else if (event.equals("STITCH"))
				{
					int n = in.readInt();
					StitchingInfo[] infos = new StitchingInfo[n];
					for (int i = 0; i < n; i++)
					{
						String id = in.readUTF();
						infos[i] = new StitchingInfo(id, in.readInt());
					}
					m_StitchingInfos = infos;
				}
				else if (event.equals("VOLUME"))
				{
					String id = in.readUTF();
					Volume v = readVolume(in);
					synchronized (m_Volumes)
					{
						m_Volumes.put(id, v);
					}
					// Each VOLUME becomes the current image. With a file name from captureNewImage
					// it is written there, and every later VOLUME overwrites that file.
					setCurrent(id, v);
					writeVolumeFile(v);
				}
				else if (event.equals("DONE"))
				{
					if (m_UI != null) m_UI.done();
					break;
				}
			}
		}
		catch (IOException e)
		{
			// Only the current capture reports a lost connection. cancel() and closeCapture()
			// clear m_CaptureSocket first, so the read failure that follows a cancel or a newer
			// capture ends this thread silently.
			if (m_CaptureSocket == socket)
			{
				writeLogMessage("connection to the reconstruction PC lost: " + e);
				if (m_UI != null) m_UI.error(2, "Connection to the reconstruction PC lost");
			}
		}
		finally
		{
			closeCapture(socket);
		}
	}

	private void setCurrent(String id, Volume v)
	{
		m_ImageID = id;
		m_Params = v.params;
		m_Data = v.data;
		m_X = v.x;
		m_Y = v.y;
		m_Z = v.z;
	}

	/** The capture given a file name also leaves the volume there, 16 bit little endian, slice after slice. */
	private void writeVolumeFile(Volume v)
	{
		if (m_FileName == null) return;
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(m_FileName))))
		{
			for (short[] slice : v.data)
			{
				for (short s : slice)
				{
					// DataOutputStream writes big endian, so the bytes are swapped first. For
					// example, 0x0102 lands in the file as 02 01.
					out.writeShort(Short.reverseBytes(s));
				}
			}
		}
		catch (IOException e)
		{
			writeLogMessage("writing " + m_FileName + " failed: " + e);
		}
	}

	/**
	 * Synchronized, and it clears the fields only while they still belong to this socket. A reader
	 * of an older capture that ends late then leaves a newer running capture attached.
	 */
	private synchronized void closeCapture(Socket socket)
	{
		if (m_CaptureSocket == socket)
		{
			m_CaptureSocket = null;
			m_CaptureOut = null;
		}
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
		}
	}

	public void cancel()
	{
		// Socket and stream are copied before the check for the same reason as in sendToCapture.
		Socket socket = m_CaptureSocket;
		DataOutputStream out = m_CaptureOut;
		if (socket == null) return;
		try
		{
			synchronized (out)
			{
				out.writeUTF("CANCEL");
				out.flush();
			}
		}
		catch (IOException e)
		{
		}
		// The socket is closed right after CANCEL without waiting for DONE. The reader's
		// IOException then stays unreported, because closeCapture has already detached it.
		closeCapture(socket);
	}

	public int getNumberOfFrames()
	{
		return m_NumberOfFrames;
	}

	public StitchingInfo[] getStitshingInfos()
	{
		return m_StitchingInfos;
	}

	public boolean wasIt2DImage()
	{
		return m_2DImage;
	}

	public double getPixelSize()
	{
		return m_PixelSize;
	}

	public double getMagnification()
	{
		return m_Magnification;
	}

	// ------------------------------------------------------------------ data of the capture

	public String getImageID()
	{
		return m_ImageID;
	}

	public LinkedList<P3DParam> getP3DParams()
	{
		return m_Params;
	}

	private double getParam(int tag)
	{
		if (m_Params == null) return 0.0;
		for (P3DParam p : m_Params)
		{
			// The first param with the tag wins. No current params or no such tag gives 0.0, so
			// isProFaceUsed is false then.
			if (p.paramTag == tag) return p.doubleValue;
		}
		return 0.0;
	}

	/** Voxel size in millimetres. */
	public double getVoxelSize()
	{
		return getParam(611);
	}

	public boolean isProFaceUsed()
	{
		return getParam(620) > 0.0;
	}

	public int getX()
	{
		return m_X;
	}

	public int getY()
	{
		return m_Y;
	}

	public int getZ()
	{
		return m_Z;
	}

	public short[][] getDataArray2D()
	{
		return m_Data;
	}

	/**
	 * A new array is built on each call, x*y*z long, slice after slice.
	 */
	public short[] getDataArray()
	{
		return flatten(m_Data);
	}

	private static short[] flatten(short[][] data)
	{
		if (data == null) return null;
		int n = 0;
		for (short[] s : data) n += s.length;
		short[] flat = new short[n];
		int off = 0;
		for (short[] s : data)
		{
			System.arraycopy(s, 0, flat, off, s.length);
			off += s.length;
		}
		return flat;
	}

	/**
	 * fromCapture: a volume of the running capture; otherwise the result of the artefact removal
	 * job of this frameset on the reconstruction PC.
	 */
	private Volume getVolume(String id, boolean fromCapture)
	{
		// A capture volume is looked up only among volumes already received and never fetched. An
		// artefact result is fetched once and cached; a missing result is not cached, so it is
		// asked for again next time.
		if (fromCapture)
		{
			synchronized (m_Volumes)
			{
				return m_Volumes.get(id);
			}
		}
		// The lock is held across the network fetch, so concurrent result lookups wait for it.
		synchronized (m_Results)
		{
			Volume v = m_Results.get(id);
			if (v == null)
			{
				v = fetchResult(id, true);
				if (v != null) m_Results.put(id, v);
			}
			return v;
		}
	}

	private Volume fetchResult(String id, boolean artefactResult)
	{
		try (Socket s = connect(null, 0))
		{
			DataOutputStream out = out(s);
			out.writeUTF("RESULT");
			out.writeUTF(id);
			out.writeBoolean(artefactResult);
			out.flush();
			DataInputStream in = in(s);
			if (!in.readBoolean()) return null;
			return readVolume(in);
		}
		catch (IOException e)
		{
			writeLogMessage("fetching the result of " + id + " failed: " + e);
			return null;
		}
	}

	public LinkedList<P3DParam> getParams(String id, boolean fromCapture)
	{
		Volume v = getVolume(id, fromCapture);
		return v == null ? null : v.params;
	}

	public short[][] getData2D(String id, boolean fromCapture)
	{
		Volume v = getVolume(id, fromCapture);
		return v == null ? null : v.data;
	}

	public short[] getData(String id, boolean fromCapture)
	{
		Volume v = getVolume(id, fromCapture);
		return v == null ? null : flatten(v.data);
	}

	/** Takes the reconstruction that the reconstruction PC made of this frameset as the current image. */
	public boolean getolderReconstruction(String host, int port, String id)
	{
		// The host and port are remembered so the null-host fetch below reaches this PC.
		m_Host = host;
		m_Port = port;
		// artefactResult false asks for the plain reconstruction. It becomes current but is not
		// put into m_Results.
		Volume v = fetchResult(id, false);
		if (v == null) return false;
		setCurrent(id, v);
		return true;
	}

	public void releaseData()
	{
		m_Params = null;
		m_Data = null;
		synchronized (m_Volumes)
		{
			m_Volumes.clear();
		}
		synchronized (m_Results)
		{
			m_Results.clear();
		}
	}

	// ------------------------------------------------------------------ files of a frameset

	private byte[] fetchFile(String id, String name)
	{
		try (Socket s = connect(null, 0))
		{
			DataOutputStream out = out(s);
			out.writeUTF("FILE");
			out.writeUTF(id);
			out.writeUTF(name);
			out.flush();
			DataInputStream in = in(s);
			int len = in.readInt();
			if (len < 0) return null;
			byte[] data = new byte[len];
			in.readFully(data);
			return data;
		}
		catch (IOException e)
		{
			writeLogMessage("fetching " + name + " of " + id + " failed: " + e);
			return null;
		}
	}

	public byte[] getProFaceModel(String id)
	{
		return fetchFile(id, "proface.pro");
	}

	public byte[] getStl(String id)
	{
		return fetchFile(id, "impression.stl");
	}

	private double[] getImpression(String id)
	{
		// Without an id or a known host there is no request, and the callers report -1.
		if (id == null || m_Host == null) return null;
		try (Socket s = connect(null, 0))
		{
			DataOutputStream out = out(s);
			out.writeUTF("IMPRESSION");
			out.writeUTF(id);
			out.flush();
			DataInputStream in = in(s);
			// The answer is progress first, then threshold.
			return new double[] { in.readDouble(), in.readDouble() };
		}
		catch (IOException e)
		{
			writeLogMessage("impression of " + id + " failed: " + e);
			return null;
		}
	}

	/** Percent done of the impression model of the last image, negative while it is not ready. */
	public double getImpressionProgress()
	{
		double[] r = getImpression(m_ImageID);
		return r == null ? -1.0 : r[0];
	}

	/** The material threshold that the reconstruction PC found in the impression scan, negative when none. */
	public double getImpressionThreshold(String id)
	{
		double[] r = getImpression(id);
		return r == null ? -1.0 : r[1];
	}

	public String[] getFrameSetList(String host, int port, boolean smartPan)
	{
		try (Socket s = connect(host, port))
		{
			DataOutputStream out = out(s);
			out.writeUTF("FRAMESETS");
			out.writeBoolean(smartPan);
			out.flush();
			return readIds(in(s));
		}
		catch (IOException e)
		{
			writeLogMessage("getFrameSetList failed: " + e);
			return null;
		}
	}

	public String[] getFileListForFrameSet(String host, int port, String id)
	{
		try (Socket s = connect(host, port))
		{
			DataOutputStream out = out(s);
			out.writeUTF("FILES");
			out.writeUTF(id);
			out.flush();
			return readIds(in(s));
		}
		catch (IOException e)
		{
			writeLogMessage("getFileListForFrameSet failed: " + e);
			return null;
		}
	}

	/** The SmartPan images of a frameset are its files "smartpan*.raw". */
	public ArrayList<String> parseSmartPanImagesFromFileList(String[] files)
	{
		ArrayList<String> images = new ArrayList<String>();
		for (String f : files)
		{
			// Matching ignores case, but the name is kept as given.
			String name = f.toLowerCase();
			if (name.startsWith("smartpan") && name.endsWith(".raw"))
			{
				images.add(f);
			}
		}
		return images;
	}

	public boolean fetchSmartPanFile(String host, int port, String name, String id, String targetPath)
	{
		m_Host = host;
		m_Port = port;
		byte[] data = fetchFile(id, name);
		if (data == null) return false;
		try (FileOutputStream out = new FileOutputStream(targetPath))
		{
			out.write(data);
			return true;
		}
		catch (IOException e)
		{
			writeLogMessage("writing " + targetPath + " failed: " + e);
			return false;
		}
	}

	public boolean saveProFaceOverlayCalibration(String host, int port, String sensorId, double x, double y, double z,
			double rx, double ry, double rz)
	{
		try (Socket s = connect(host, port))
		{
			DataOutputStream out = out(s);
			out.writeUTF("PROFACECAL");
			out.writeUTF(sensorId);
			for (double d : new double[] { x, y, z, rx, ry, rz })
			{
				out.writeDouble(d);
			}
			out.flush();
			return in(s).readBoolean();
		}
		catch (IOException e)
		{
			writeLogMessage("saveProFaceOverlayCalibration failed: " + e);
			return false;
		}
	}

	// ------------------------------------------------------------------ artefact removal queue

	private int requestInt(String command, Object... args)
	{
		try (Socket s = connect(null, 0))
		{
			DataOutputStream out = out(s);
			out.writeUTF(command);
			writeArgs(out, args);
			out.flush();
			return in(s).readInt();
		}
		catch (IOException e)
		{
			writeLogMessage(command + " failed: " + e);
			// -1 on failure cannot be told apart from a server answer of -1.
			return -1;
		}
	}

	/**
	 * Only String, Double, Integer, Boolean and String[] are expected. Anything else is cast to
	 * String[]. Boxed arguments keep their call order, which must match the protocol order.
	 */
	private static void writeArgs(DataOutputStream out, Object[] args) throws IOException
	{
		for (Object a : args)
		{
			if (a instanceof String) out.writeUTF((String) a);
			else if (a instanceof Double) out.writeDouble((Double) a);
			else if (a instanceof Integer) out.writeInt((Integer) a);
			else if (a instanceof Boolean) out.writeBoolean((Boolean) a);
			else writeIds(out, (String[]) a);
		}
	}

	/** How many artefact removal jobs the reconstruction PC runs at the same time. */
	public void howManyJobsAtTheTime(int jobs)
	{
		requestInt("MAXJOBS", jobs);
	}

	public int addToArtefactRemovalQueue(String id, double threshold, boolean smartPan)
	{
		return addToArtefactRemovalQueue(id, threshold, smartPan, -1, true);
	}

	/**
	 * huCorrection -1 keeps the setting of the capture, 0 and 1 set it; artefact false
	 * reconstructs again without removing artefacts. Negative result: the frameset is unknown.
	 */
	public int addToArtefactRemovalQueue(String id, double threshold, boolean smartPan, int huCorrection, boolean artefact)
	{
		synchronized (m_Results)
		{
			// The cached result is dropped because the queued job will produce a new one.
			m_Results.remove(id);
		}
		return requestInt("QUEUE", id, threshold, smartPan, huCorrection, artefact);
	}

	/** The ids of one job list; null when the list is empty or the reconstruction PC can't be reached. */
	private String[] getJobs(int list)
	{
		try (Socket s = connect(null, 0))
		{
			DataOutputStream out = out(s);
			out.writeUTF("JOBS");
			out.writeInt(list);
			out.flush();
			String[] ids = readIds(in(s));
			// An empty list is reported as null, the same as a failed request.
			return (ids == null || ids.length == 0) ? null : ids;
		}
		catch (IOException e)
		{
			writeLogMessage("JOBS failed: " + e);
			return null;
		}
	}

	public String[] getFailedJobs()
	{
		return getJobs(0);
	}

	public String[] getFinishedJobs()
	{
		return getJobs(1);
	}

	public String[] getCurrentArtefactRemovalJob()
	{
		return getJobs(2);
	}

	public String[] getWaitingArtefactRemovalJobList()
	{
		return getJobs(3);
	}

	public String getFailString(String id)
	{
		try (Socket s = connect(null, 0))
		{
			DataOutputStream out = out(s);
			out.writeUTF("FAILSTRING");
			out.writeUTF(id);
			out.flush();
			return in(s).readUTF();
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public void removeFinishedJobs(String[] ids)
	{
		// The cast passes the array as one argument instead of spreading it into separate Strings.
		requestInt("REMOVE", (Object) ids);
	}

	/** Percent done of each running job. */
	public double[] getProgressOfArtefactRemovalJob(String[] ids)
	{
		try (Socket s = connect(null, 0))
		{
			DataOutputStream out = out(s);
			out.writeUTF("PROGRESS");
			writeIds(out, ids);
			out.flush();
			DataInputStream in = in(s);
			// The answer holds one double per id, in the order the ids were sent.
			double[] progress = new double[ids.length];
			for (int i = 0; i < progress.length; i++)
			{
				progress[i] = in.readDouble();
			}
			return progress;
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public void cancelArtefactRemoval(String id)
	{
		requestInt("CANCELJOB", id);
	}

	// ------------------------------------------------------------------ log

	public void writeLogMessage(String msg)
	{
		System.out.println("NorreVia: " + msg);
	}

	/** The log lines that the reconstruction PC sent since the last call; they are also written to the log. */
	public String[] getLogMessages()
	{
		String[] lines;
		synchronized (m_LogMessages)
		{
			// The buffer is drained, so each line is returned only once.
			lines = m_LogMessages.toArray(new String[0]);
			m_LogMessages.clear();
		}
		for (String line : lines)
		{
			writeLogMessage("reconstruction PC: " + line);
		}
		return lines;
	}
}
