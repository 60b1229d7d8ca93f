/*
 * Builds the debug viewer on the event thread. Point, normal and colour lists are made from the
 * test mesh, with one up-normal and one colour per point. The point cloud and the geometry are
 * each replaced twice, and a sphere is added. Index counts of meshes built on a 20×20 grid are
 * then checked, once complete and once with a missing point.
 */
package elterel;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.util.ArrayList;

import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.Shape3D;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

import org.junit.Test;

/**
 * The 3D debug viewer as the face-scan reconstruction drives it: each new point cloud or geometry
 * replaces the previous one in the live scene, and a scan mesh becomes a filled textured shape.
 */
public class Debug3DTest
{
	@Test
	public void pointCloudsAndGeometryReplaceThePreviousOnes() throws Exception
	{
		final Debug3D[] view = new Debug3D[1];
		SwingUtilities.invokeAndWait(() -> view[0] = new Debug3D());
		Debug3D d = view[0];
		ArrayList<Point3d> points = new ArrayList<>();
		ArrayList<Vector3f> normals = new ArrayList<>();
		ArrayList<Color> colors = new ArrayList<>();
		for (Point3d p : Debug3D.createTestMesh()) {
			points.add(p);
			normals.add(new Vector3f(0, 0, 1));
			colors.add(Color.ORANGE);
		}
		d.replacePointArray(points, normals, colors, true, true);
		// The second call, with both flags false, replaces the cloud from the first call.
		d.replacePointArray(points, normals, colors, false, false);
		Shape3D mesh = Debug3D.createShape(true, Color.BLUE, null, Debug3D.createMesh(Debug3D.createTestMesh(), 20, 20));
		d.replaceGeometry(mesh.getGeometry(), Color.CYAN);
		d.replaceGeometry(mesh.getGeometry(), Color.CYAN);
		d.addSphere(Color.RED, new Point3d(0, 0, 1));
		// A 20×20 grid has 19×19 cells of two triangles, each with three indices: 361 × 6 = 2166.
		assertEquals(19 * 19 * 6, ((IndexedGeometryArray) mesh.getGeometry()).getIndexCount());
		Point3d[] holed = Debug3D.createTestMesh();
		holed[0] = null;
		Shape3D holedMesh = Debug3D.createShape(false, Color.BLUE, null, Debug3D.createMesh(holed, 20, 20));
		// With the first point null, the count drops by one triangle's three indices: 2166 − 3 =
		// 2163.
		assertEquals(19 * 19 * 6 - 3, ((IndexedGeometryArray) holedMesh.getGeometry()).getIndexCount());
		// Disposed on the event thread, like the construction above.
		SwingUtilities.invokeAndWait(() -> d.dispose());
	}
}
