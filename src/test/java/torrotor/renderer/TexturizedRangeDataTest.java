package torrotor.renderer;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

import javax.vecmath.Vector3f;

import org.junit.Test;

/** The textured mesh read from a range data file. */
public class TexturizedRangeDataTest {

	/** A flat 2x2 grid whose triangles wind clockwise seen from +z gets normals pointing to -z. */
	@Test
	public void normalsFollowTheTriangleWinding() throws Exception {
		File file = File.createTempFile("range", ".txt");
		file.deleteOnExit();
		FileWriter writer = new FileWriter(file);
		writer.write("1 2 2\nP 0 0 0 0 0\nP 1 0 0 1 0\nP 0 1 0 0 1\nP 1 1 0 1 1\n");
		writer.close();

		Vector3f[] normals = new TexturizedRangeData(file.getPath()).getGeometryInfo(false).getNormals();

		for (Vector3f normal : normals)
			assertEquals(normal.toString(), -1f, normal.z, 1e-6f);
	}
}
