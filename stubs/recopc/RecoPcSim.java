package recopc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the reconstruction PC of the CBCT X-ray unit (with the X-ray unit and the sensor
 * behind it), which is hardware that can't be had here. It speaks the protocol of
 * norrevia.NorreVia on loopback: a capture "exposes" a small generated head phantom (soft
 * tissue, jaw bone, teeth, one metal filling with streaks), sends the status sequence, the
 * projection frames and the reconstructed volume, and keeps each frameset under
 * DATA_DIR/frameset-id (metadata, frames.raw, smartpan1.raw, impression.stl), so that
 * reconstruction again, the artefact removal queue, SmartPan recovery and impression models work
 * on it. The ready button of the unit counts as pressed at once.
 *
 * Start: java recopc.RecoPcSim [PORT (5000)] [DATA_DIR (java.io.tmpdir/recopc)]
 */
public class RecoPcSim
{
	public static final String VERSION = "2.6.0";
	static final int NX = 64, NY = 64, NZ = 48, FRAMES = 24;
	static final double VOXEL = 0.4;
	// status types and values, the ordinals of norrevia.PmCBCTStatus
	static final int GENERAL = 0, PROMAX = 1, SENSOR = 2, RECPC = 3, GRABBED = 4, MOVED = 5, PROGRESS = 6,
			PROGRAM = 7, TOTAL = 8, CURRENT = 9;

	private final ServerSocket m_Server;
	private final File m_Dir;
	private final long m_StepMillis;
	private int m_MaxJobs = 1;
	private final LinkedList<Job> m_Waiting = new LinkedList<Job>();
	private final LinkedList<Job> m_Running = new LinkedList<Job>();
	private final Map<String, Job> m_Finished = new LinkedHashMap<String, Job>();
	private final Map<String, Job> m_Failed = new LinkedHashMap<String, Job>();
	private final Map<String, Volume> m_Results = new HashMap<String, Volume>();

	static class Volume
	{
		String id;
		short[][] data = new short[NZ][NX * NY];
		Map<Integer, Object> params = new LinkedHashMap<Integer, Object>();
	}

	class Job
	{
		String id;
		double threshold;
		int huCorrection;
		boolean artefact;
		volatile double progress;
		volatile boolean cancelled;
		String failure;
	}

	public RecoPcSim(int port, File dir, long stepMillis) throws IOException
	{
		m_Server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		m_Dir = dir;
		m_Dir.mkdirs();
		m_StepMillis = stepMillis;
		Thread accept = new Thread(this::acceptLoop, "recopc accept");
		accept.setDaemon(true);
		accept.start();
		Thread worker = new Thread(this::jobLoop, "recopc jobs");
		worker.setDaemon(true);
		worker.start();
	}

	public int getPort()
	{
		return m_Server.getLocalPort();
	}

	public void close() throws IOException
	{
		m_Server.close();
	}

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 5000;
		File dir = new File(args.length > 1 ? args[1] : System.getProperty("java.io.tmpdir") + "/recopc");
		RecoPcSim sim = new RecoPcSim(port, dir, 40);
		System.out.println("reconstruction PC stand-in on localhost:" + sim.getPort() + ", framesets in " + dir);
		Thread.currentThread().join();
	}

	private void acceptLoop()
	{
		while (!m_Server.isClosed())
		{
			try
			{
				final Socket s = m_Server.accept();
				Thread t = new Thread(() -> serve(s), "recopc client");
				t.setDaemon(true);
				t.start();
			}
			catch (IOException e)
			{
				return;
			}
		}
	}

	private void serve(Socket s)
	{
		try (Socket socket = s)
		{
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			String cmd = in.readUTF();
			switch (cmd)
			{
				case "VERSION": out.writeUTF(VERSION); break;
				case "CAPTURE": capture(in, out); break;
				case "FRAMESETS": writeList(out, frameSets(in.readBoolean())); break;
				case "FILES":
				{
					File f = new File(m_Dir, safe(in.readUTF()));
					String[] names = f.isDirectory() ? f.list() : null;
					if (names != null) Arrays.sort(names);
					out.writeInt(names == null ? -1 : names.length);
					if (names != null) for (String n : names) out.writeUTF(n);
					break;
				}
				case "FILE":
				{
					File f = new File(new File(m_Dir, safe(in.readUTF())), safe(in.readUTF()));
					byte[] b = f.isFile() ? Files.readAllBytes(f.toPath()) : null;
					out.writeInt(b == null ? -1 : b.length);
					if (b != null) out.write(b);
					break;
				}
				case "RESULT":
				{
					String id = in.readUTF();
					boolean artefactResult = in.readBoolean();
					Volume v;
					synchronized (m_Results)
					{
						v = m_Results.get(id);
					}
					if (v == null && !artefactResult) v = reconstruct(id, readMetadata(id), null);
					out.writeBoolean(v != null);
					if (v != null) writeVolume(out, v);
					break;
				}
				case "QUEUE": out.writeInt(queue(in.readUTF(), in.readDouble(), in.readBoolean(), in.readInt(), in.readBoolean())); break;
				case "JOBS": writeList(out, jobs(in.readInt())); break;
				case "FAILSTRING":
				{
					String id = in.readUTF();
					synchronized (this)
					{
						Job j = m_Failed.get(id);
						out.writeUTF(j == null ? "" : j.failure);
					}
					break;
				}
				case "REMOVE":
				{
					int n = 0;
					for (String id : readList(in))
					{
						synchronized (this)
						{
							if (m_Finished.remove(id) != null || m_Failed.remove(id) != null) n++;
						}
					}
					out.writeInt(n);
					break;
				}
				case "PROGRESS":
					for (String id : readList(in)) out.writeDouble(progressOf(id));
					break;
				case "CANCELJOB": out.writeInt(cancelJob(in.readUTF())); break;
				case "MAXJOBS":
					synchronized (this)
					{
						m_MaxJobs = Math.max(1, in.readInt());
						notifyAll();
					}
					out.writeInt(m_MaxJobs);
					break;
				case "IMPRESSION":
				{
					Properties md = readMetadata(in.readUTF());
					boolean ready = md != null && md.getProperty("impressionThreshold") != null;
					out.writeDouble(ready ? 100.0 : -1.0);
					out.writeDouble(ready ? Double.parseDouble(md.getProperty("impressionThreshold")) : -1.0);
					break;
				}
				case "PROFACECAL":
				{
					String sensor = in.readUTF();
					StringBuilder line = new StringBuilder(sensor);
					for (int i = 0; i < 6; i++) line.append(i == 0 ? "=" : ",").append(in.readDouble());
					try (FileWriter w = new FileWriter(new File(m_Dir, "proface_calibration.txt"), true))
					{
						w.write(line + "\n");
					}
					out.writeBoolean(true);
					break;
				}
				default: return;
			}
			out.flush();
		}
		catch (IOException e)
		{
			// the client went away
		}
	}

	private static String safe(String name)
	{
		return new File(name).getName();
	}

	private static void writeList(DataOutputStream out, String[] ids) throws IOException
	{
		out.writeInt(ids.length);
		for (String id : ids) out.writeUTF(id);
	}

	private static String[] readList(DataInputStream in) throws IOException
	{
		String[] ids = new String[in.readInt()];
		for (int i = 0; i < ids.length; i++) ids[i] = in.readUTF();
		return ids;
	}

	private String[] frameSets(boolean smartPan)
	{
		ArrayList<String> ids = new ArrayList<String>();
		String[] names = m_Dir.list();
		if (names != null)
		{
			Arrays.sort(names);
			for (String n : names)
			{
				if (new File(m_Dir, n + "/" + (smartPan ? "smartpan1.raw" : "frames.raw")).isFile()) ids.add(n);
			}
		}
		return ids.toArray(new String[0]);
	}

	Properties readMetadata(String id)
	{
		File f = new File(new File(m_Dir, safe(id)), "metadata");
		if (!f.isFile()) return null;
		Properties p = new Properties();
		try (java.io.FileReader r = new java.io.FileReader(f))
		{
			p.load(r);
			return p;
		}
		catch (IOException e)
		{
			return null;
		}
	}

	private void writeMetadata(String id, Properties p) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		for (String k : new java.util.TreeSet<String>(p.stringPropertyNames())) sb.append(k).append('=').append(p.getProperty(k)).append('\n');
		Files.write(new File(new File(m_Dir, id), "metadata").toPath(), sb.toString().getBytes("ISO-8859-1"));
	}

	// ------------------------------------------------------------------ capture

	private static void status(DataOutputStream out, int type, int value) throws IOException
	{
		synchronized (out)
		{
			out.writeUTF("STATUS");
			out.writeInt(type);
			out.writeInt(value);
			out.flush();
		}
	}

	private void step() throws IOException
	{
		try
		{
			Thread.sleep(m_StepMillis);
		}
		catch (InterruptedException e)
		{
			throw new IOException("interrupted");
		}
	}

	private void capture(DataInputStream in, DataOutputStream out) throws IOException
	{
		String kind = in.readUTF();
		String datasetId = in.readUTF();
		boolean artefact = in.readBoolean();
		double threshold = in.readDouble();
		in.readInt();
		boolean impression = in.readBoolean();
		double impressionThreshold = in.readDouble();
		final Map<String, String> settings = new HashMap<String, String>();
		int n = in.readInt();
		for (int i = 0; i < n; i++) settings.put(in.readUTF(), in.readUTF());
		settings.put("artefact", artefact ? "1" : "0");
		settings.put("threshold", Double.toString(threshold));
		final boolean[] cancelled = { false };
		Thread reader = new Thread(() -> {
			try
			{
				while (true)
				{
					String c = in.readUTF();
					if (c.equals("CANCEL")) break;
					String k = in.readUTF(), v = in.readUTF();
					synchronized (settings)
					{
						settings.put(k, v);
					}
				}
			}
			catch (IOException e)
			{
			}
			cancelled[0] = true;
		}, "recopc capture commands");
		reader.setDaemon(true);
		reader.start();

		if (kind.equals("rereconstruction"))
		{
			Properties md = readMetadata(datasetId);
			if (md == null)
			{
				error(out, 10, "No frameset " + datasetId);
				return;
			}
			status(out, GENERAL, 9);
			for (int p = 0; p <= 500 && !cancelled[0]; p += 50)
			{
				status(out, PROGRESS, p);
				step();
			}
			if (cancelled[0]) return;
			Volume v = reconstruct(datasetId, md, settings);
			synchronized (m_Results)
			{
				m_Results.put(datasetId, v);
			}
			status(out, GENERAL, 11);
			synchronized (out)
			{
				out.writeUTF("DONE");
				out.flush();
			}
			return;
		}

		int program = impression ? 400 : 200;
		int[] general = { 0, 1, 2, 3, 4 };
		for (int g : general)
		{
			status(out, GENERAL, g);
			status(out, RECPC, g);
			step();
		}
		status(out, PROMAX, 6);
		status(out, SENSOR, 2);
		status(out, PROMAX, 8);
		status(out, PROGRAM, program);
		status(out, TOTAL, 1);
		status(out, CURRENT, 0);
		status(out, GENERAL, 5);
		status(out, GENERAL, 6);
		status(out, SENSOR, 4);
		status(out, GENERAL, 7);
		status(out, PROMAX, 10);
		if (cancelled[0]) return;

		String id = newFrameSetId();
		File dir = new File(m_Dir, id);
		dir.mkdirs();
		long seed = id.hashCode();
		Properties md = new Properties();
		md.setProperty("program", Integer.toString(program));
		md.setProperty("kv", "90");
		md.setProperty("ma", "8");
		md.setProperty("exptime", "0.012");
		md.setProperty("dap", "412.0");
		md.setProperty("sensorserial", "SIM-0001");
		md.setProperty("seed", Long.toString(seed));
		md.setProperty("smartpanWidth", Integer.toString(FRAMES * 4));
		md.setProperty("smartpanHeight", Integer.toString(NZ));
		Volume phantom = phantom(seed);
		byte[][] frames = project(phantom);
		for (int i = 0; i < FRAMES && !cancelled[0]; i++)
		{
			status(out, GRABBED, i + 1);
		}
		status(out, PROMAX, 11);
		status(out, GENERAL, 8);
		synchronized (out)
		{
			out.writeUTF("FRAMES");
			out.writeInt(FRAMES);
		}
		try (FileOutputStream f = new FileOutputStream(new File(dir, "frames.raw")))
		{
			for (byte[] frame : frames) f.write(frame);
		}
		writeSmartPan(dir, frames);
		for (int i = 0; i < FRAMES && !cancelled[0]; i++)
		{
			synchronized (out)
			{
				out.writeUTF("SCAN");
				out.writeInt(i);
				out.writeInt(NX);
				out.writeInt(NZ);
				out.writeInt(frames[i].length);
				out.write(frames[i]);
			}
			status(out, MOVED, i + 1);
		}
		status(out, GENERAL, 9);
		status(out, RECPC, 8);
		for (int p = 0; p <= 500 && !cancelled[0]; p += 50)
		{
			log(out, "reconstruction " + (p / 5) + "%");
			status(out, PROGRESS, p);
			step();
		}
		if (cancelled[0]) return;
		Map<String, String> used;
		synchronized (settings)
		{
			used = new HashMap<String, String>(settings);
		}
		for (String k : new String[] { "outfov", "aino", "artefact", "threshold" })
		{
			if (used.get(k) != null) md.setProperty(k, used.get(k));
		}
		writeMetadata(id, md);
		Volume v = reconstruct(id, md, null);
		if (impression)
		{
			double t = impressionThreshold >= 0.0 ? impressionThreshold : isodata(v) / 32767.0;
			Files.write(new File(dir, "impression.stl").toPath(), stl(v, (int) (t * 32767.0)));
			md.setProperty("impressionThreshold", Double.toString(t));
			writeMetadata(id, md);
		}
		if (!"0".equals(used.get("preview")))
		{
			preview(out, 0, v.data[NZ / 2], NX, NY);
			short[] sagittal = new short[NY * NZ];
			for (int z = 0; z < NZ; z++) for (int y = 0; y < NY; y++) sagittal[(NZ - 1 - z) * NY + y] = v.data[z][y * NX + NX / 2];
			preview(out, 1, sagittal, NY, NZ);
		}
		status(out, GENERAL, 10);
		status(out, RECPC, 10);
		synchronized (out)
		{
			out.writeUTF("STITCH");
			out.writeInt(1);
			out.writeUTF(id);
			out.writeInt(0);
			out.writeUTF("VOLUME");
			out.writeUTF(id);
			writeVolume(out, v);
		}
		status(out, GENERAL, 11);
		status(out, RECPC, 11);
		synchronized (out)
		{
			out.writeUTF("DONE");
			out.flush();
		}
	}

	private static void error(DataOutputStream out, int code, String reason) throws IOException
	{
		synchronized (out)
		{
			out.writeUTF("ERROR");
			out.writeInt(code);
			out.writeUTF(reason);
			out.flush();
		}
	}

	private static void log(DataOutputStream out, String text) throws IOException
	{
		synchronized (out)
		{
			out.writeUTF("LOG");
			out.writeUTF(text);
		}
	}

	private static void preview(DataOutputStream out, int index, short[] data, int w, int h) throws IOException
	{
		synchronized (out)
		{
			out.writeUTF("PREVIEW");
			out.writeInt(index);
			out.writeInt(w);
			out.writeInt(h);
			out.writeInt(0);
			out.writeDouble(VOXEL * 1000.0);
			out.writeDouble(1.0);
			out.writeInt(data.length);
			for (short s : data) out.writeShort(s);
		}
	}

	private synchronized String newFrameSetId()
	{
		String base = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		String id = base;
		for (int i = 1; new File(m_Dir, id).exists(); i++) id = base + "_" + i;
		return id;
	}

	static void writeVolume(DataOutputStream out, Volume v) throws IOException
	{
		out.writeInt(v.params.size());
		for (Map.Entry<Integer, Object> e : v.params.entrySet())
		{
			out.writeInt(e.getKey());
			boolean isString = e.getValue() instanceof String;
			out.writeBoolean(isString);
			out.writeDouble(isString ? 0.0 : ((Number) e.getValue()).doubleValue());
			out.writeUTF(isString ? (String) e.getValue() : "");
		}
		out.writeInt(NX);
		out.writeInt(NY);
		out.writeInt(NZ);
		for (short[] slice : v.data) for (short s : slice) out.writeShort(s);
	}

	// ------------------------------------------------------------------ phantom and reconstruction

	/** The head phantom with its noise and the streaks that the metal filling casts. */
	static Volume phantom(long seed)
	{
		Volume v = new Volume();
		java.util.Random r = new java.util.Random(seed);
		double cx = NX / 2.0, cy = NY / 2.0;
		double[][] teeth = new double[8][];
		for (int i = 0; i < 8; i++)
		{
			double a = Math.PI * (i + 0.5) / 8;
			teeth[i] = new double[] { cx + 16 * Math.cos(a), cy + 16 * Math.sin(a) };
		}
		for (int z = 0; z < NZ; z++)
		{
			for (int y = 0; y < NY; y++)
			{
				for (int x = 0; x < NX; x++)
				{
					double dx = (x - cx) / 28, dy = (y - cy) / 26, dz = (z - NZ / 2.0) / 22;
					int val = 0;
					if (dx * dx + dy * dy + dz * dz <= 1.0) val = 1000;
					double ax = x - cx, ay = y - cy, rad = Math.sqrt(ax * ax + ay * ay);
					if (ay >= 0 && Math.abs(rad - 16) < 4 && z >= 12 && z < 24) val = 2000;
					for (int t = 0; t < teeth.length; t++)
					{
						double tx = x - teeth[t][0], ty = y - teeth[t][1];
						if (tx * tx + ty * ty < 6.25 && z >= 22 && z < 36) val = (t == 2 && z >= 32) ? 30000 : 2800;
					}
					if (val > 0 && val < 30000) val += (int) (r.nextGaussian() * 60);
					v.data[z][y * NX + x] = (short) val;
				}
			}
		}
		// streaks through the slices of the metal, along the line of the filling
		int mx = (int) teeth[2][0], my = (int) teeth[2][1];
		for (int z = 32; z < 36; z++)
		{
			for (int x = 0; x < NX; x++)
			{
				int i = my * NX + x;
				if (v.data[z][i] > 0 && v.data[z][i] < 30000) v.data[z][i] += (short) ((x - mx) % 2 == 0 ? 900 : -600);
			}
		}
		return v;
	}

	/** The reconstruction of a frameset with the settings of its capture, or the given ones. */
	Volume reconstruct(String id, Properties md, Map<String, String> settings)
	{
		if (md == null) return null;
		Map<String, String> s = new HashMap<String, String>();
		for (String k : md.stringPropertyNames()) s.put(k, md.getProperty(k));
		if (settings != null) s.putAll(settings);
		Volume v = phantom(Long.parseLong(s.get("seed")));
		v.id = id;
		boolean huCorrection = "1".equals(s.get("outfov"));
		boolean aino = "1".equals(s.get("aino"));
		boolean artefact = "1".equals(s.get("artefact"));
		double threshold = s.get("threshold") == null ? 0.0 : Double.parseDouble(s.get("threshold"));
		if (!huCorrection)
		{
			// the cupping of the tissue outside the field of view stays in
			for (int z = 0; z < NZ; z++)
				for (int y = 0; y < NY; y++)
					for (int x = 0; x < NX; x++)
					{
						double r2 = ((x - NX / 2.0) * (x - NX / 2.0) + (y - NY / 2.0) * (y - NY / 2.0)) / (NX * NX / 4.0);
						int i = y * NX + x;
						if (v.data[z][i] < 30000) v.data[z][i] = (short) (v.data[z][i] * (1.0 - 0.15 * (1.0 - r2)));
					}
		}
		if (artefact && threshold > 0.0) removeArtefacts(v, (int) (threshold * 32767.0));
		if (aino) smooth(v);
		v.params.put(121, VERSION + ".0");
		v.params.put(605, id);
		v.params.put(100, Double.parseDouble(s.get("kv")));
		v.params.put(101, Double.parseDouble(s.get("ma")));
		v.params.put(107, Double.parseDouble(s.get("dap")));
		v.params.put(606, threshold);
		v.params.put(611, VOXEL);
		v.params.put(612, (double) NX);
		v.params.put(613, (double) NY);
		v.params.put(614, (double) NZ);
		v.params.put(619, 0.0);
		v.params.put(620, 0.0);
		v.params.put(636, aino ? 1.0 : 0.0);
		v.params.put(1000, Double.parseDouble(s.get("program")));
		return v;
	}

	/** In the slices holding voxels above the threshold (metal), the other voxels get the median of their 3x3 neighbourhood. */
	static void removeArtefacts(Volume v, int metal)
	{
		for (short[] slice : v.data)
		{
			boolean hasMetal = false;
			for (short s : slice) hasMetal |= s >= metal;
			if (!hasMetal) continue;
			short[] src = slice.clone();
			short[] win = new short[9];
			for (int y = 1; y < NY - 1; y++)
				for (int x = 1; x < NX - 1; x++)
				{
					if (src[y * NX + x] >= metal) continue;
					int k = 0;
					for (int j = -1; j <= 1; j++) for (int i = -1; i <= 1; i++) win[k++] = src[(y + j) * NX + x + i];
					Arrays.sort(win);
					slice[y * NX + x] = win[4] >= metal ? src[y * NX + x] : win[4];
				}
		}
	}

	/** The noise filter: the mean of the 3x3 neighbourhood in each slice. */
	static void smooth(Volume v)
	{
		for (short[] slice : v.data)
		{
			short[] src = slice.clone();
			for (int y = 1; y < NY - 1; y++)
				for (int x = 1; x < NX - 1; x++)
				{
					int sum = 0;
					for (int j = -1; j <= 1; j++) for (int i = -1; i <= 1; i++) sum += src[(y + j) * NX + x + i];
					slice[y * NX + x] = (short) (sum / 9);
				}
		}
	}

	/** Parallel projections around the z axis, NX by NZ bytes each, dark where the absorption is high. */
	static byte[][] project(Volume v)
	{
		byte[][] frames = new byte[FRAMES][NX * NZ];
		for (int f = 0; f < FRAMES; f++)
		{
			double a = Math.PI * 2 * f / FRAMES, c = Math.cos(a), s = Math.sin(a);
			for (int z = 0; z < NZ; z++)
				for (int u = 0; u < NX; u++)
				{
					double sum = 0;
					for (int t = 0; t < NY; t++)
					{
						int x = (int) Math.round(NX / 2.0 + (u - NX / 2.0) * c - (t - NY / 2.0) * s);
						int y = (int) Math.round(NY / 2.0 + (u - NX / 2.0) * s + (t - NY / 2.0) * c);
						if (x >= 0 && x < NX && y >= 0 && y < NY) sum += Math.min(v.data[z][y * NX + x], 4000);
					}
					frames[f][(NZ - 1 - z) * NX + u] = (byte) (255 - Math.min(255, (int) (sum / 400)));
				}
		}
		return frames;
	}

	/** The SmartPan image: for each frame the four middle columns side by side, 16 bit little endian. */
	static void writeSmartPan(File dir, byte[][] frames) throws IOException
	{
		int w = FRAMES * 4;
		ByteBuffer b = ByteBuffer.allocate(w * NZ * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int y = 0; y < NZ; y++)
			for (int x = 0; x < w; x++)
				b.putShort((short) ((frames[x / 4][y * NX + NX / 2 - 2 + x % 4] & 0xff) << 4));
		Files.write(new File(dir, "smartpan1.raw").toPath(), b.array());
	}

	/** The threshold between the two classes of voxel values, found by repeated means (isodata). */
	static int isodata(Volume v)
	{
		double t = 1000;
		for (int it = 0; it < 50; it++)
		{
			double lo = 0, hi = 0;
			long nlo = 0, nhi = 0;
			for (short[] slice : v.data)
				for (short s : slice)
				{
					if (s > t) { hi += s; nhi++; } else { lo += s; nlo++; }
				}
			double nt = ((nlo > 0 ? lo / nlo : 0) + (nhi > 0 ? hi / nhi : 0)) / 2;
			if (Math.abs(nt - t) < 0.5) break;
			t = nt;
		}
		return (int) t;
	}

	/** Binary STL of the voxel faces between voxels at or above the threshold and those below, in millimetres. */
	static byte[] stl(Volume v, int threshold)
	{
		ByteArrayOutputStream tris = new ByteArrayOutputStream();
		int count = 0;
		int[][] dirs = { { 1, 0, 0 }, { -1, 0, 0 }, { 0, 1, 0 }, { 0, -1, 0 }, { 0, 0, 1 }, { 0, 0, -1 } };
		ByteBuffer b = ByteBuffer.allocate(50).order(ByteOrder.LITTLE_ENDIAN);
		for (int z = 0; z < NZ; z++)
			for (int y = 0; y < NY; y++)
				for (int x = 0; x < NX; x++)
				{
					if (v.data[z][y * NX + x] < threshold) continue;
					for (int[] d : dirs)
					{
						int nx = x + d[0], ny = y + d[1], nz = z + d[2];
						boolean inside = nx >= 0 && nx < NX && ny >= 0 && ny < NY && nz >= 0 && nz < NZ
								&& v.data[nz][ny * NX + nx] >= threshold;
						if (inside) continue;
						float[][] q = face(x, y, z, d);
						for (int[] tri : new int[][] { { 0, 1, 2 }, { 0, 2, 3 } })
						{
							b.clear();
							b.putFloat(d[0]).putFloat(d[1]).putFloat(d[2]);
							for (int k : tri) b.putFloat(q[k][0]).putFloat(q[k][1]).putFloat(q[k][2]);
							b.putShort((short) 0);
							tris.write(b.array(), 0, 50);
							count++;
						}
					}
				}
		ByteBuffer head = ByteBuffer.allocate(84).order(ByteOrder.LITTLE_ENDIAN);
		head.put("reconstruction PC stand-in impression".getBytes(), 0, 37);
		head.position(80);
		head.putInt(count);
		byte[] all = new byte[84 + tris.size()];
		System.arraycopy(head.array(), 0, all, 0, 84);
		System.arraycopy(tris.toByteArray(), 0, all, 84, tris.size());
		return all;
	}

	/** The four corners of the face of voxel (x,y,z) toward d, counter-clockwise seen from outside. */
	private static float[][] face(int x, int y, int z, int[] d)
	{
		int axis = d[0] != 0 ? 0 : d[1] != 0 ? 1 : 2;
		int u = (axis + 1) % 3, w = (axis + 2) % 3;
		float[] base = { x, y, z };
		if (d[axis] > 0) base[axis] += 1;
		float[][] q = new float[4][];
		int[][] corners = d[axis] > 0 ? new int[][] { { 0, 0 }, { 1, 0 }, { 1, 1 }, { 0, 1 } } : new int[][] { { 0, 0 }, { 0, 1 }, { 1, 1 }, { 1, 0 } };
		for (int i = 0; i < 4; i++)
		{
			float[] p = base.clone();
			p[u] += corners[i][0];
			p[w] += corners[i][1];
			q[i] = new float[] { (float) (p[0] * VOXEL), (float) (p[1] * VOXEL), (float) (p[2] * VOXEL) };
		}
		return q;
	}

	// ------------------------------------------------------------------ artefact removal queue

	private synchronized int queue(String id, double threshold, boolean smartPan, int huCorrection, boolean artefact)
	{
		if (readMetadata(id) == null) return -1;
		Job j = new Job();
		j.id = id;
		j.threshold = threshold;
		j.huCorrection = huCorrection;
		j.artefact = artefact;
		m_Finished.remove(id);
		m_Failed.remove(id);
		m_Waiting.add(j);
		notifyAll();
		return m_Waiting.size();
	}

	private synchronized String[] jobs(int list)
	{
		java.util.Collection<?> c = list == 0 ? m_Failed.keySet() : list == 1 ? m_Finished.keySet() : list == 2 ? m_Running : m_Waiting;
		ArrayList<String> ids = new ArrayList<String>();
		for (Object o : c) ids.add(o instanceof Job ? ((Job) o).id : (String) o);
		return ids.toArray(new String[0]);
	}

	private synchronized double progressOf(String id)
	{
		for (Job j : m_Running) if (j.id.equals(id)) return j.progress;
		return m_Finished.containsKey(id) ? 100.0 : 0.0;
	}

	private synchronized int cancelJob(String id)
	{
		int n = 0;
		for (Job j : new ArrayList<Job>(m_Waiting)) if (j.id.equals(id) && m_Waiting.remove(j)) n++;
		for (Job j : m_Running) if (j.id.equals(id)) { j.cancelled = true; n++; }
		return n;
	}

	private void jobLoop()
	{
		while (!m_Server.isClosed())
		{
			final Job job;
			synchronized (this)
			{
				while (m_Waiting.isEmpty() || m_Running.size() >= m_MaxJobs)
				{
					try
					{
						wait();
					}
					catch (InterruptedException e)
					{
						return;
					}
				}
				job = m_Waiting.removeFirst();
				m_Running.add(job);
			}
			Thread t = new Thread(() -> run(job), "recopc job " + job.id);
			t.setDaemon(true);
			t.start();
		}
	}

	private void run(Job job)
	{
		Volume v = null;
		try
		{
			for (int p = 0; p <= 100 && !job.cancelled; p += 10)
			{
				job.progress = p;
				step();
			}
			Map<String, String> settings = new HashMap<String, String>();
			settings.put("artefact", job.artefact ? "1" : "0");
			settings.put("threshold", Double.toString(job.threshold));
			if (job.huCorrection >= 0) settings.put("outfov", Integer.toString(job.huCorrection));
			v = reconstruct(job.id, readMetadata(job.id), settings);
			if (v == null) job.failure = "frameset data missing";
		}
		catch (Exception e)
		{
			job.failure = e.toString();
		}
		synchronized (m_Results)
		{
			if (v != null && !job.cancelled) m_Results.put(job.id, v);
		}
		synchronized (this)
		{
			m_Running.remove(job);
			if (!job.cancelled)
			{
				if (job.failure != null) m_Failed.put(job.id, job);
				else m_Finished.put(job.id, job);
			}
			notifyAll();
		}
	}
}
