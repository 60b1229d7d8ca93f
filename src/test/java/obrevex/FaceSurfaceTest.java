package obrevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import javax.vecmath.Point3d;

import org.junit.Test;

import tallelio.MAT;

/**
 * The face scanner builds a face surface from its frames: two cameras turning about an axis that
 * a cylinder of radius 6 shares, the green laser stripe on each frame, four grey texture frames.
 * The surface it writes lies on that cylinder.
 */
public class FaceSurfaceTest
{
	private static final int W = 752, H = 480, FRAMES = 40;
	private static final double F = 700, D = 20, R = 6, PHI = Math.toRadians(30);

	@Test(timeout = 120000)
	public void surfaceFromFramesLiesOnTheScannedCylinder() throws Exception
	{
		File root = Files.createTempDirectory("proface").toFile();
		Files.write(new File(root, "proface.txt").toPath(),
				("frames=" + FRAMES + "\nall_textures=11,14,27,29\nused_textures=27,29,11,14\n").getBytes());
		Map<String, MAT> cal = new HashMap<String, MAT>();
		cal.put("fc", MAT.MAT(F, F).transp());
		cal.put("cc", MAT.MAT(376.0, 240.0).transp());
		cal.put("kc", MAT.zeros(5, 1));
		cal.put("alpha_c", MAT.MAT(0.0));
		cal.put("Rc_0", MAT.eye(3));
		cal.put("Tc_0", MAT.zeros(3, 1));
		cal.put("Pcor", MAT.MAT(0.0, 0.0, D).transp());
		cal.put("Ncor", MAT.MAT(1.0, 0.0, 0.0).transp());
		cal.put("dtheta", MAT.MAT(Math.toRadians(5)));
		cal.put("Ino", MAT.MAT(20.0));
		// the laser plane holds the axis and turns 30 degrees from the view towards +y
		cal.put("lplane", MAT.MAT(0.0, Math.cos(PHI), Math.sin(PHI), -Math.sin(PHI) * D).transp());
		File calDir = new File(root, "facecal/SN1");
		calDir.mkdirs();
		MAT.save(ObreVex.calFileName(calDir.getPath(), 0), cal);
		MAT.save(ObreVex.calFileName(calDir.getPath(), 1), cal);

		File face = new File(root, "scan");
		File data = new File(face, "face-data");
		data.mkdirs();
		int stripe = (int)Math.round(F * R * Math.sin(PHI) / (D - R * Math.cos(PHI)) + 240);
		for (int n = 0; n < FRAMES; n++)
		{
			boolean texture = n == 11 || n == 14 || n == 27 || n == 29;
			byte[] raw = new byte[W * H];
			for (int y = 0; y < H; y++)
				for (int x = 0; x < W; x++)
					if (texture)
						raw[y * W + x] = (byte)128;
					else if (Math.abs(y - stripe) <= 3 && (x + y) % 2 == 1)
						raw[y * W + x] = (byte)200; // green sites of the Bayer pattern
			Files.write(new File(data, String.format("image%03d.raw", n)).toPath(), raw);
		}

		ObreVex scanner = new ObreVex(ObreVex.FACE_ACTION_NORMAL, false, face.getPath() + File.separator,
				root.getPath() + File.separator, "SN1", calDir.getPath() + File.separator, false, 0, 0, true, 0, 0, 0, 0);
		while (!scanner.isFinished())
			Thread.sleep(200);

		File result = new File(face, "face-res");
		assertTrue("no surface file", new File(result, "proface.pro").length() > 0);
		int points = 0;
		try (Scanner mesh = new Scanner(new File(result, "mesh-final.txt")))
		{
			for (int n = mesh.nextInt(); n > 0; n--)
			{
				boolean valid = mesh.nextInt() == 1;
				double x = mesh.nextDouble(), y = mesh.nextDouble();
				mesh.nextDouble();
				if (valid && points++ >= 0)
					assertEquals(R, Math.hypot(x, y), 0.3);
			}
		}
		assertTrue("no surface points", points > 1000);
	}

	/** A smoothing pass leaves the mesh it reads unchanged and keeps a flat grid where it is. */
	@Test
	public void smoothingReadsItsMeshUnchangedAndKeepsAFlatGrid()
	{
		PointCloudMesher mesher = new PointCloudMesher(3, 3, 9.0);
		Point3d[] bump = new Point3d[9], flat = new Point3d[9];
		for (int i = 0; i < 9; i++)
		{
			bump[i] = new Point3d(0, 0, i == 4 ? 1 : 0);
			flat[i] = new Point3d(1, 2, 3);
		}
		mesher.resample3(bump, bump);
		assertEquals(1.0, bump[4].z, 0.0);
		assertTrue(mesher.resample3(flat, flat)[4].epsilonEquals(new Point3d(1, 2, 3), 1e-9));
	}

	/**
	 * In a flat mesh of 4 rows by 3 columns with the last cell of row 0 and the first of row 3
	 * raised, the first cell of row 1 and the last of row 2 stay flat: neither is next to a raised cell.
	 */
	@Test
	public void smoothingKeepsEachRowsEndsToTheirOwnRow()
	{
		Point3d[] mesh = new Point3d[12];
		for (int i = 0; i < 12; i++)
			mesh[i] = new Point3d(0, 0, i == 2 || i == 9 ? 1 : 0);
		Point3d[] smoothed = new PointCloudMesher(4, 3, 9.0).resample3(mesh, mesh);
		assertEquals(0.0, smoothed[3].z, 0.0);
		assertEquals(0.0, smoothed[8].z, 0.0);
	}

	/** Summing a bin of two points leaves both points as they were. */
	@Test
	public void medianFilterLeavesTheBinnedPointsUnchanged()
	{
		Point3d first = new Point3d(1, 2, 3), second = new Point3d(3, 4, 5);
		ArrayList<ArrayList<Point3d>> bins = new ArrayList<ArrayList<Point3d>>();
		bins.add(new ArrayList<Point3d>(Arrays.asList(first, second)));
		Point3d[] sums = new PointCloudMesher(1, 1, 9.0).medianFilterMesh(bins);
		assertTrue(sums[0].epsilonEquals(new Point3d(4, 6, 8), 1e-9));
		assertTrue(first.epsilonEquals(new Point3d(1, 2, 3), 1e-9));
	}

	/**
	 * Points on a cylinder of radius 10 about the z axis, one at the centre of each cell of a rows by
	 * cols mesh, cells chord apart across and height apart up, and two points that set the far
	 * bounds of the mesh and fall out of it.
	 */
	private static Point3d[] cylinderCells(int rows, int cols, double chord, double height)
	{
		double step = 2 * Math.asin(chord / 20);
		Point3d[] cloud = new Point3d[rows * cols + 2];
		for (int n = 0; n < cloud.length; n++)
		{
			double a = n < rows * cols ? (n % cols + 0.5) * step : n == rows * cols ? 0 : cols * step;
			double z = n < rows * cols ? (n / cols + 0.5) * height : n == rows * cols ? rows * height : 0;
			cloud[n] = new Point3d(10 * Math.sin(a), 10 * Math.cos(a), z);
		}
		return cloud;
	}

	/** Two cells 2 apart, within the mesh's limit of 20/9, are both kept. */
	@Test
	public void meshKeepsNeighboursWithinTheDistanceLimit()
	{
		PointCloudMesher mesher = new PointCloudMesher(1, 2, 9.0);
		mesher.resample(cylinderCells(1, 2, 2.0, 1.0));
		Point3d[] mesh = mesher.getMesh(0);
		assertNotNull(mesh[0]);
		assertNotNull(mesh[1]);
	}

	/**
	 * A 3 by 2 mesh whose neighbours lie 0.8 apart, within the limit of 20/20, keeps every cell,
	 * though the end of one line lies more than the limit from the start of the next.
	 */
	@Test
	public void meshKeepsTheFirstCellOfEachLine()
	{
		PointCloudMesher mesher = new PointCloudMesher(3, 2, 20.0);
		mesher.resample(cylinderCells(3, 2, 0.8, 0.8));
		for (Point3d cell : mesher.getMesh(0))
			assertNotNull(cell);
	}

	/**
	 * In a row of 10 cells with cells 1 and 2 missing, a gap too long to fill, and cell 4 missing,
	 * cell 4 is filled halfway between its neighbours 3 and 5.
	 */
	@Test
	public void gapIsFilledFromItsOwnNeighbours()
	{
		Point3d[] cloud = cylinderCells(1, 10, 0.7, 1.0);
		cloud[8] = cloud[7] = cloud[5] = null; // point 9 - c lands in cell c
		PointCloudMesher mesher = new PointCloudMesher(1, 10, 9.0);
		mesher.resample(cloud);
		Point3d[] mesh = mesher.getMesh(0);
		Point3d middle = new Point3d();
		middle.interpolate(mesh[3], mesh[5], 0.5);
		assertTrue(mesh[4].epsilonEquals(middle, 1e-9));
	}

	/** The days between two dates of the scan's yyyymmdd form, across the end of February. */
	@Test
	public void dateDiffAcrossAMonthEnd()
	{
		assertEquals(1, TimeTools.getDateDiff(20230228, 20230301));
	}
}
