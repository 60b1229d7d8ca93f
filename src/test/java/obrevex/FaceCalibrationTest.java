package obrevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

import tallelio.MAT;

import devicesim.FaceScanSim;

/**
 * The face scanner's calibration, from its own start (action 1), on the frame set that the camera
 * stand-in renders from a known pinhole model: it finds back each camera's intrinsics, the
 * turntable's axis and step per frame, and the laser plane.
 */
public class FaceCalibrationTest
{
	/**
	 * The calibration is slow, so the timeout is 20 minutes.
	 */
	@Test(timeout = 1200000)
	public void calibrationFindsTheModelOfItsFrames() throws Exception
	{
		File root = Files.createTempDirectory("facecal").toFile();
		FaceScanSim.write(new File(root, "calib-data"));
		String dir = root.getPath() + File.separator;
		// Frames, output and calibration all use the same folder.
		ObreVex calibration = new ObreVex(ObreVex.FACE_ACTION_CALIB, false, dir, dir, "SN1", dir, false, 0, 0, true, 0, 0, 0, 0);
		// The calibration runs on its own, so the test polls until it has finished.
		while (!calibration.isFinished())
			Thread.sleep(500);

		double[] axisPoint = FaceScanSim.axisPoint(), axis = FaceScanSim.axis(), laser = FaceScanSim.laserPlane();
		for (int cam = 0; cam < 2; cam++)
		{
			Map<String, MAT> cal = MAT.load(ObreVex.calFileName(dir + "facecal" + File.separator + "SN1", cam));
			String at = "camera " + cam + ": ";
			// MAT.gets is 1-based. Focal lengths must match within 1 %.
			assertEquals(at + "fx", FaceScanSim.FC[cam][0], cal.get("fc").gets(1), 0.01 * FaceScanSim.FC[cam][0]);
			assertEquals(at + "fy", FaceScanSim.FC[cam][1], cal.get("fc").gets(2), 0.01 * FaceScanSim.FC[cam][1]);
			// The principal point must match within 5 pixels.
			assertEquals(at + "cx", FaceScanSim.CC[cam][0], cal.get("cc").gets(1), 5);
			assertEquals(at + "cy", FaceScanSim.CC[cam][1], cal.get("cc").gets(2), 5);
			// the axis, in board squares: its direction and its distance from the model's axis line
			assertTrue(at + "axis direction", angle(axis, vector(cal.get("Ncor"), 3)) < Math.toRadians(2));
			double[] d = vector(cal.get("Pcor"), 3);
			double along = 0, off = 0;
			// along is the projection of d − axisPoint onto the axis, and off is the squared
			// distance of d from the model's axis line. This is a distance only if axis() is a
			// unit vector.
			for (int i = 0; i < 3; i++)
				along += (d[i] - axisPoint[i]) * axis[i];
			for (int i = 0; i < 3; i++)
				off += Math.pow(d[i] - axisPoint[i] - along * axis[i], 2);
			assertEquals(at + "axis position", 0, Math.sqrt(off), 0.2);
			assertEquals(at + "step", FaceScanSim.DTHETA, MAT.scalar(cal.get("dtheta")), 0.02 * FaceScanSim.DTHETA);
			// the laser plane in camera coordinates (its sign is free)
			double[] plane = vector(cal.get("lplane"), 4);
			// The sign turns the found plane to face the same way as the model's plane, and the
			// offset is flipped with it.
			double sign = Math.signum(plane[0] * laser[0] + plane[1] * laser[1] + plane[2] * laser[2]);
			assertTrue(at + "laser plane normal", angle(laser, new double[] { sign * plane[0], sign * plane[1], sign * plane[2] }) < Math.toRadians(1));
			assertEquals(at + "laser plane offset", laser[3], sign * plane[3], 0.2);
		}
	}

	/**
	 * This returns the first n elements of m, read 1-based.
	 */
	private static double[] vector(MAT m, int n)
	{
		double[] v = new double[n];
		for (int i = 0; i < n; i++)
			v[i] = m.gets(i + 1);
		return v;
	}

	/**
	 * This gives the angle between the first three components of a and b, from 0 to π.
	 */
	private static double angle(double[] a, double[] b)
	{
		double dot = 0, na = 0, nb = 0;
		for (int i = 0; i < 3; i++)
		{
			dot += a[i] * b[i];
			na += a[i] * a[i];
			nb += b[i] * b[i];
		}
		// min(1, …) keeps rounding above 1 from making acos return NaN.
		return Math.acos(Math.min(1, dot / Math.sqrt(na * nb)));
	}
}
