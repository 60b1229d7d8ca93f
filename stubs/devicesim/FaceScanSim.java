package devicesim;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the face scanner's calibration run (camera hardware that can't be had here): it
 * writes the frame set that the calibration reads, DIR/imageNNN.raw, 752 x 480 8-bit raw Bayer
 * frames (green sites where x + y is odd), rendered from a pinhole camera model with known
 * intrinsics and poses. The chessboard (8 x 17 inner corners, one square per unit, white margin) stays
 * still; both cameras, with the laser, turn about an axis by DTHETA per frame number. Frame
 * i*4+2+cam shows the lit chessboard to camera cam; frame i*4+cam, within the laser ranges, shows
 * the dim board and the green stripe where the camera's laser plane meets it.
 * Start: java devicesim.FaceScanSim DIR
 */
public class FaceScanSim
{
	public static final int W = 752, H = 480, FRAMES = 400;
	public static final double DTHETA = Math.toRadians(0.2); // per frame number, frame 200 at angle 0
	public static final double[][] FC = { { 620, 624 }, { 640, 642 } }; // focal lengths of camera 0 and 1, pixels
	public static final double[][] CC = { { 380, 236 }, { 372, 243 } }; // principal points
	/** Board point that both cameras look at from distance DIST, pitched by PITCH about the board's x axis. */
	public static final double[] CENTER = { 3.5, 8, 0 };
	public static final double DIST = 32, PITCH = Math.toRadians(20), AXIS_BEHIND = 3;
	/** The laser plane in camera coordinates, n.X + d = 0, with n = (0, cos, sin) of LASER_TILT. */
	public static final double LASER_TILT = Math.toRadians(10);
	private static final double GREY = 110;
	private static final int[][] LASER_RANGE = { { 184, 304 }, { 113, 233 } };

	/** Camera rotation at angle 0 (board to camera): the pitch about the x axis. */
	public static double[][] rotation0()
	{
		double c = Math.cos(PITCH), s = Math.sin(PITCH);
		return new double[][] { { 1, 0, 0 }, { 0, c, -s }, { 0, s, c } };
	}

	/** The turntable axis direction in board coordinates: the cameras' y axis. */
	public static double[] axis()
	{
		return row(rotation0(), 1);
	}

	/** A point of the axis in board coordinates, AXIS_BEHIND behind the board centre along the view. */
	public static double[] axisPoint()
	{
		return add(CENTER, scale(row(rotation0(), 2), AXIS_BEHIND));
	}

	/** Camera centre in board coordinates at angle 0. */
	public static double[] center0()
	{
		return add(CENTER, scale(row(rotation0(), 2), -DIST));
	}

	/** The laser plane (nx, ny, nz, d) in camera coordinates: through the board point (3.5, 8.5, 0) at angle 0. */
	public static double[] laserPlane()
	{
		double[] n = { 0, Math.cos(LASER_TILT), Math.sin(LASER_TILT) };
		double[] q = mul(rotation0(), sub(new double[] { 3.5, 8.5, 0 }, center0()));
		return new double[] { n[0], n[1], n[2], -dot(n, q) };
	}

	/** Writes all frames into dir. */
	public static void write(File dir) throws IOException
	{
		dir.mkdirs();
		for (int i = 0; i < FRAMES / 4; i++)
			for (int cam = 0; cam < 2; cam++)
			{
				int chess = i * 4 + 2 + cam, laser = i * 4 + cam;
				Files.write(new File(dir, String.format("image%03d.raw", chess)).toPath(), render(cam, chess, false));
				if (laser >= LASER_RANGE[cam][0] && laser <= LASER_RANGE[cam][1])
					Files.write(new File(dir, String.format("image%03d.raw", laser)).toPath(), render(cam, laser, true));
			}
	}

	/** One raw frame of camera cam at frame number n. */
	public static byte[] render(int cam, int n, boolean laser)
	{
		double theta = (n - 200) * DTHETA;
		double[][] m = rodrigues(axis(), theta);
		double[] p = axisPoint();
		double[] c = add(mul(m, sub(center0(), p)), p); // camera centre turned about the axis
		double[][] r = times(rotation0(), transpose(m)); // board to camera
		double[][] rt = transpose(r);
		double[] plane = laserPlane();
		byte[] raw = new byte[W * H];
		final int S = 3;
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
			{
				double sum = 0, stripe = 0;
				for (int sy = 0; sy < S; sy++)
					for (int sx = 0; sx < S; sx++)
					{
						double[] ray = { (x + (sx + 0.5) / S - 0.5 - CC[cam][0]) / FC[cam][0],
								(y + (sy + 0.5) / S - 0.5 - CC[cam][1]) / FC[cam][1], 1 };
						double[] d = mul(rt, ray); // ray in board coordinates
						double t = -c[2] / d[2];
						double bx = c[0] + t * d[0], by = c[1] + t * d[1];
						double v = shade(bx, by);
						if (laser)
						{
							double[] xc = scale(ray, t); // the board point in camera coordinates
							if (v != GREY && Math.abs(dot(plane, xc) + plane[3]) < 0.08)
								stripe += 1;
							v = v * 0.22; // the LEDs are off
						}
						sum += v;
					}
				double value = sum / (S * S);
				if (laser && (x + y) % 2 == 1)
					value += 230 * stripe / (S * S);
				raw[y * W + x] = (byte) Math.min(255, Math.round(value));
			}
		return raw;
	}

	/** Light of a board point: squares of the 9 x 18 board, a white margin of one square, grey beyond. */
	private static double shade(double bx, double by)
	{
		if (bx < -2 || bx > 9 || by < -2 || by > 18)
			return GREY;
		if (bx < -1 || bx > 8 || by < -1 || by > 17)
			return 220;
		return (Math.floorMod((int) Math.floor(bx), 2) + Math.floorMod((int) Math.floor(by), 2)) % 2 == 1 ? 220 : 25;
	}

	private static double[][] rodrigues(double[] u, double a)
	{
		double c = Math.cos(a), s = Math.sin(a), t = 1 - c, x = u[0], y = u[1], z = u[2];
		return new double[][] { { t * x * x + c, t * x * y - s * z, t * x * z + s * y },
				{ t * x * y + s * z, t * y * y + c, t * y * z - s * x }, { t * x * z - s * y, t * y * z + s * x, t * z * z + c } };
	}

	private static double[] row(double[][] m, int i)
	{
		return m[i].clone();
	}

	private static double[][] transpose(double[][] m)
	{
		double[][] t = new double[3][3];
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				t[i][j] = m[j][i];
		return t;
	}

	private static double[][] times(double[][] a, double[][] b)
	{
		double[][] p = new double[3][3];
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				for (int k = 0; k < 3; k++)
					p[i][j] += a[i][k] * b[k][j];
		return p;
	}

	private static double[] mul(double[][] m, double[] v)
	{
		return new double[] { dot(m[0], v), dot(m[1], v), dot(m[2], v) };
	}

	private static double dot(double[] a, double[] b)
	{
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	private static double[] add(double[] a, double[] b)
	{
		return new double[] { a[0] + b[0], a[1] + b[1], a[2] + b[2] };
	}

	private static double[] sub(double[] a, double[] b)
	{
		return new double[] { a[0] - b[0], a[1] - b[1], a[2] - b[2] };
	}

	private static double[] scale(double[] a, double s)
	{
		return new double[] { a[0] * s, a[1] * s, a[2] * s };
	}

	public static void main(String[] args) throws IOException
	{
		write(new File(args[0]));
	}
}
