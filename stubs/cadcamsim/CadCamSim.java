package cadcamsim;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the external CAD/CAM scan-and-design program that the CAD/CAM module launches (its
 * launch target PRESET_PLANCAD), a Windows program with an intraoral scanner behind it that can't
 * be had here. It takes the arguments that torrotor.ui.CadCamLauncher gives it (each one
 * "-key='value'", in double quotes as the launcher writes them) and works in the patient folder
 * that -datapath and -patientname name:
 * <pre>
 * DATAPATH/PATIENTNAME/pinfo.txt                          the patient the program works for
 * DATAPATH/PATIENTNAME/restorations/SCANID/inventory.txt  the case's name ("[tracking_name] - ...")
 * DATAPATH/PATIENTNAME/restorations/SCANID/prep/model.stl, opposing/model.stl   the scans
 * DATAPATH/PATIENTNAME/restorations/SCANID/stl/*.stl, summary.xml               what the module imports
 * </pre>
 * -startupmode='new' (and 'import_3m') makes a new case under a new SCANID (the time): the scans are
 * the -prepSTL and -opposingSTL models when given, else a prepared stump and its antagonist made up
 * here in place of the scanner; the design is a crown (tooth "3" in ADA numbers, as the program
 * names teeth) capped over the stump and kept clear of the opposing jaw. -startupmode='open' works
 * on the case folder -casetimestamp names, which the module unpacked there, and designs its crown
 * again. 'settings' changes nothing. Each design writes its time into the STL header. The -license
 * token is not read. Exit code 3 is a start that failed (missing arguments or case folder).
 * Run: java stubs/cadcamsim/CadCamSim.java ARGS (or the compiled class cadcamsim.CadCamSim).
 */
public class CadCamSim {

	static final String TOOTH = "3";

	public static void main(String[] args) throws Exception {
		HashMap<String, String> opts = new HashMap<String, String>();
		for (String arg : args) {
			String a = arg.replaceAll("^\"|\"$", "");
			int eq = a.indexOf('=');
			if (a.startsWith("-") && eq > 0)
				opts.put(a.substring(1, eq).toLowerCase(Locale.ROOT), a.substring(eq + 1).replaceAll("^'|'$", ""));
		}
		String dataPath = opts.get("datapath"), patientName = opts.get("patientname");
		String mode = opts.getOrDefault("startupmode", "new");
		if (dataPath == null || patientName == null) {
			System.err.println("CadCamSim: -datapath and -patientname are needed");
			System.exit(3);
		}
		if (mode.equals("settings"))
			return;
		File patientDir = new File(dataPath, patientName);
		File restorations = new File(patientDir, "restorations");
		File caseDir;
		if (mode.equals("open")) {
			caseDir = new File(restorations, opts.getOrDefault("casetimestamp", ""));
			if (!new File(caseDir, "prep/model.stl").isFile()) {
				System.err.println("CadCamSim: no case to open at " + caseDir);
				System.exit(3);
			}
		} else {
			String scanId = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			caseDir = new File(restorations, scanId);
			for (int n = 2; caseDir.exists(); n++)
				caseDir = new File(restorations, scanId + "_" + n);
			scan(caseDir, "prep", opts.get("prepstl"), stump());
			scan(caseDir, "opposing", opts.get("opposingstl"), antagonist());
			Files.write(new File(caseDir, "inventory.txt").toPath(), ("[tracking_name] - Crown " + TOOTH + "\n")
					.getBytes(StandardCharsets.US_ASCII));
		}
		Files.createDirectories(patientDir.toPath());
		Files.write(new File(patientDir, "pinfo.txt").toPath(), ("name|" + patientName + "\n").getBytes(StandardCharsets.UTF_8));
		design(caseDir);
	}

	/** Keeps a scan as caseDir/NAME/model.stl: the given model's triangles, else the made-up ones. */
	static void scan(File caseDir, String name, String modelPath, List<float[]> madeUp) throws IOException {
		List<float[]> triangles = modelPath != null && new File(modelPath).isFile() ? readStl(new File(modelPath)) : madeUp;
		writeStl(new File(caseDir, name + "/model.stl"), "cadcamsim scan " + name, triangles);
	}

	/**
	 * The crown: a dome over the stump (the prep's points in its top third), with its base at the
	 * stump's shoulder and its top 0.2 mm below the lowest opposing point over it.
	 */
	static void design(File caseDir) throws IOException {
		List<float[]> prep = readStl(new File(caseDir, "prep/model.stl"));
		List<float[]> opposing = readStl(new File(caseDir, "opposing/model.stl"));
		float minZ = Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
		for (float[] t : prep)
			for (int v = 0; v < 3; v++) {
				minZ = Math.min(minZ, t[3 * v + 2]);
				maxZ = Math.max(maxZ, t[3 * v + 2]);
			}
		float shoulder = maxZ - (maxZ - minZ) / 3, x0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y0 = Float.MAX_VALUE,
				y1 = -Float.MAX_VALUE;
		for (float[] t : prep)
			for (int v = 0; v < 3; v++)
				if (t[3 * v + 2] >= shoulder) {
					x0 = Math.min(x0, t[3 * v]);
					x1 = Math.max(x1, t[3 * v]);
					y0 = Math.min(y0, t[3 * v + 1]);
					y1 = Math.max(y1, t[3 * v + 1]);
				}
		float cx = (x0 + x1) / 2, cy = (y0 + y1) / 2, r = Math.max(x1 - x0, y1 - y0) / 2 + 0.5f;
		float top = maxZ + r;
		for (float[] t : opposing)
			for (int v = 0; v < 3; v++)
				if (Math.hypot(t[3 * v] - cx, t[3 * v + 1] - cy) <= r)
					top = Math.min(top, t[3 * v + 2] - 0.2f);
		float height = Math.max(top - shoulder, 0.5f);
		List<float[]> crown = new ArrayList<float[]>();
		int rings = 8, segments = 24;
		for (int i = 0; i < rings; i++)
			for (int j = 0; j < segments; j++) {
				float[] a = dome(cx, cy, shoulder, r, height, i, j, rings, segments);
				float[] b = dome(cx, cy, shoulder, r, height, i + 1, j, rings, segments);
				float[] c = dome(cx, cy, shoulder, r, height, i + 1, j + 1, rings, segments);
				float[] d = dome(cx, cy, shoulder, r, height, i, j + 1, rings, segments);
				crown.add(triangle(a, b, c));
				if (i > 0)
					crown.add(triangle(a, c, d));
			}
		String designed = "cadcamsim design " + System.currentTimeMillis();
		writeStl(new File(caseDir, "stl/crown_" + TOOTH + ".stl"), designed, crown);
		writeStl(new File(caseDir, "stl/prep.stl"), "cadcamsim prep", prep);
		writeStl(new File(caseDir, "stl/opposing.stl"), "cadcamsim opposing", opposing);
		String summary = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<restorations case=\"" + caseDir.getName() + "\">\n"
				+ String.format(Locale.ROOT,
						"  <restoration type=\"crown\" tooth=\"%s\" file=\"crown_%s.stl\" height=\"%.2f\" radius=\"%.2f\"/>\n",
						TOOTH, TOOTH, height, r)
				+ "</restorations>\n";
		Files.write(new File(caseDir, "stl/summary.xml").toPath(), summary.getBytes(StandardCharsets.UTF_8));
	}

	/** Point j of ring i of the dome: ring 0 is its top, ring RINGS its base at the shoulder. */
	static float[] dome(float cx, float cy, float base, float r, float h, int i, int j, int rings, int segments) {
		double polar = Math.PI / 2 * i / rings, azimuth = 2 * Math.PI * j / segments;
		return new float[] { cx + (float) (r * Math.sin(polar) * Math.cos(azimuth)),
				cy + (float) (r * Math.sin(polar) * Math.sin(azimuth)), base + (float) (h * Math.cos(polar)) };
	}

	static float[] triangle(float[] a, float[] b, float[] c) {
		return new float[] { a[0], a[1], a[2], b[0], b[1], b[2], c[0], c[1], c[2] };
	}

	/** A 10 x 10 mm gum patch with a 3 mm stump of 2 mm radius in its middle, as the scanner gives it. */
	static List<float[]> stump() {
		return surface(0, 1);
	}

	/** The opposing jaw 5 mm above it, facing down, with a cusp over the stump. */
	static List<float[]> antagonist() {
		return surface(5, -1);
	}

	static List<float[]> surface(float level, int facing) {
		List<float[]> triangles = new ArrayList<float[]>();
		int n = 20;
		float step = 0.5f;
		for (int i = 0; i < n; i++)
			for (int j = 0; j < n; j++) {
				float[] a = height(i, j, step, n, level, facing), b = height(i + 1, j, step, n, level, facing),
						c = height(i + 1, j + 1, step, n, level, facing), d = height(i, j + 1, step, n, level, facing);
				triangles.add(facing > 0 ? triangle(a, b, c) : triangle(a, c, b));
				triangles.add(facing > 0 ? triangle(a, c, d) : triangle(a, d, c));
			}
		return triangles;
	}

	static float[] height(int i, int j, float step, int n, float level, int facing) {
		float x = i * step - n * step / 2, y = j * step - n * step / 2;
		double d = Math.hypot(x, y);
		float z = facing > 0 ? (d < 2 ? 3 : 0) : (float) (level - Math.max(0, 1 - d / 2));
		return new float[] { x, y, z };
	}

	/** The triangles (9 coordinates each) of a binary or ASCII STL file. */
	static List<float[]> readStl(File file) throws IOException {
		byte[] data = Files.readAllBytes(file.toPath());
		List<float[]> triangles = new ArrayList<float[]>();
		ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		if (data.length >= 84 && 84L + 50L * (in.getInt(80) & 0xffffffffL) == data.length) {
			for (int t = 0, pos = 84; t < in.getInt(80); t++, pos += 50) {
				float[] tri = new float[9];
				for (int k = 0; k < 9; k++)
					tri[k] = in.getFloat(pos + 12 + 4 * k);
				triangles.add(tri);
			}
			return triangles;
		}
		Matcher m = Pattern.compile("vertex\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)").matcher(new String(data, StandardCharsets.US_ASCII));
		float[] tri = new float[9];
		for (int k = 0; m.find(); k = (k + 3) % 9) {
			for (int c = 0; c < 3; c++)
				tri[k + c] = Float.parseFloat(m.group(c + 1));
			if (k == 6) {
				triangles.add(tri);
				tri = new float[9];
			}
		}
		return triangles;
	}

	static void writeStl(File file, String header, List<float[]> triangles) throws IOException {
		ByteBuffer out = ByteBuffer.allocate(84 + 50 * triangles.size()).order(ByteOrder.LITTLE_ENDIAN);
		byte[] head = header.getBytes(StandardCharsets.US_ASCII);
		out.put(head, 0, Math.min(80, head.length)).position(80);
		out.putInt(triangles.size());
		for (float[] t : triangles) {
			float ux = t[3] - t[0], uy = t[4] - t[1], uz = t[5] - t[2], vx = t[6] - t[0], vy = t[7] - t[1], vz = t[8] - t[2];
			float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
			float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
			out.putFloat(len > 0 ? nx / len : 0).putFloat(len > 0 ? ny / len : 0).putFloat(len > 0 ? nz / len : 0);
			for (float c : t)
				out.putFloat(c);
			out.putShort((short) 0);
		}
		Files.createDirectories(file.getParentFile().toPath());
		Files.write(file.toPath(), out.array());
	}
}
