/*
 * Sums the surface area of an indexed triangle mesh given as double or float points, where each
 * three consecutive indices form one triangle. calculateArea splits the triangle range into
 * contiguous batches, one per available processor. Each AreaWorker starts its own thread as soon
 * as it is built and adds its partial sum to m_ResultArea while holding the outer instance's lock.
 * Each worker counts down a shared latch, and calculateArea waits on that latch before it returns
 * the total.
 */
package torrotor.surfacescan;

import java.util.concurrent.CountDownLatch;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

public class TriangleAreaCalculator {

	/**
	 * The constructor that was called fills one of these two arrays, and run takes the float path
	 * whenever m_VerticesF is non-null.
	 */
	protected Point3d[] m_Vertices = null;
	protected Point3f[] m_VerticesF = null;
	protected int[] m_Indices;

	protected double m_ResultArea = 0.0;

	public TriangleAreaCalculator(Point3d[] vertices, int[] indices, boolean copyData)
	{
		// With copyData true, each point is copied so that later edits by the caller do not change
		// the result; with false, the caller's arrays are shared.
		if(copyData)
		{
			m_Vertices = new Point3d[vertices.length];
			m_Indices = new int[indices.length];
			for(int i=0; i<vertices.length; i++)
				m_Vertices[i] = new Point3d(vertices[i]);

			System.arraycopy(indices, 0, m_Indices, 0, indices.length);
		}
		else
		{
			m_Vertices = vertices;
			m_Indices = indices;
		}
	}

	public TriangleAreaCalculator(Point3f[] vertices, int[] indices, boolean copyData)
	{
		if(copyData)
		{
			m_VerticesF = new Point3f[vertices.length];
			m_Indices = new int[indices.length];
			for(int i=0; i<vertices.length; i++)
				m_VerticesF[i] = new Point3f(vertices[i]);

			System.arraycopy(indices, 0, m_Indices, 0, indices.length);
		}
		else
		{
			m_VerticesF = vertices;
			m_Indices = indices;
		}
	}

	public double calculateArea() {

		int cpuCount = Runtime.getRuntime().availableProcessors();

		 // Integer division drops trailing indices: 10 indices give 3 triangles.
		 int triangleCount = m_Indices.length/3;
		 // For example, 3 triangles on 8 processors run as a single worker over triangles [0,3).
		 if(triangleCount < cpuCount) {
			 // Fewer triangles than processors: a single worker handles them all
			 CountDownLatch cdl = new CountDownLatch(1);
			 new AreaWorker(cdl, 0, m_Indices.length/3);

			 try {
				 cdl.await();
			 } catch (InterruptedException e) {
				 e.printStackTrace();
			 }
		 } else {
			 CountDownLatch cdl = new CountDownLatch(cpuCount);

			 // With 10 triangles and 4 processors the batch is 2, giving ranges [0,2), [2,4),
			 // [4,6) and [6,10); the last worker takes the remainder.
			 int batchSize = triangleCount/cpuCount;

			 for(int i=0; i<cpuCount; i++) {
				 if(i == (cpuCount-1))
					 new AreaWorker(cdl, i*batchSize, m_Indices.length/3);
				 else
					 new AreaWorker(cdl, i*batchSize, (i+1)*batchSize);
			 }

			 try {
				 cdl.await();
			 } catch (InterruptedException e) {
				 e.printStackTrace();
			 }
		 }

		 return m_ResultArea;
	}


	public class AreaWorker implements Runnable
	{
		private final CountDownLatch stopLatch;
		int startIndex;
		int endIndex;

		public AreaWorker(CountDownLatch cdl, int startIndex, int endIndex) {
			this.startIndex = 0;
			this.endIndex = m_Indices.length/3;

			stopLatch = cdl;
			this.startIndex = startIndex;
			this.endIndex = endIndex;

			// The thread starts inside the constructor, so creating a worker is enough to run it,
			// and no reference to the worker is kept.
			Thread t = new Thread(this);
			t.start();
		}

		@Override
		public void run() {

			Vector3d v1 = new Vector3d();
			Vector3d v2 = new Vector3d();
			Vector3d vc = new Vector3d();

			double area = 0.0;

			try {
				 for(int i=startIndex; i<endIndex; i++)
				 {
					 if(m_VerticesF == null)
					 {
						 // v1 = p1 − p0 and v2 = p2 − p0, the two edges that leave the first
						 // vertex.
						 v1.set(m_Vertices[m_Indices[i * 3 + 1]].x - m_Vertices[m_Indices[i * 3]].x,
								 m_Vertices[m_Indices[i * 3 + 1]].y - m_Vertices[m_Indices[i * 3]].y,
								 m_Vertices[m_Indices[i * 3 + 1]].z - m_Vertices[m_Indices[i * 3]].z);
						 v2.set(m_Vertices[m_Indices[i * 3 + 2]].x - m_Vertices[m_Indices[i * 3]].x,
								 m_Vertices[m_Indices[i * 3 + 2]].y - m_Vertices[m_Indices[i * 3]].y,
								 m_Vertices[m_Indices[i * 3 + 2]].z - m_Vertices[m_Indices[i * 3]].z);
					 }
					 else
					 {
						 v1.set(m_VerticesF[m_Indices[i * 3 + 1]].x - m_VerticesF[m_Indices[i * 3]].x,
								 m_VerticesF[m_Indices[i * 3 + 1]].y - m_VerticesF[m_Indices[i * 3]].y,
								 m_VerticesF[m_Indices[i * 3 + 1]].z - m_VerticesF[m_Indices[i * 3]].z);
						 v2.set(m_VerticesF[m_Indices[i * 3 + 2]].x - m_VerticesF[m_Indices[i * 3]].x,
								 m_VerticesF[m_Indices[i * 3 + 2]].y - m_VerticesF[m_Indices[i * 3]].y,
								 m_VerticesF[m_Indices[i * 3 + 2]].z - m_VerticesF[m_Indices[i * 3]].z);
					 }

					 vc.cross(v1, v2); // cross product
					 // |v1×v2| is the area of the parallelogram, so half of it is the triangle;
					 // for (0,0,0), (2,0,0), (0,3,0) the cross product is (0,0,6), giving an area
					 // of 3.
					 area += 0.5*vc.length(); // area of the triangle
				 }
			} catch (Exception e) {
				// An exception, such as an index out of range, ends this worker's loop, but its
				// partial sum is still added and the latch still counts down, so calculateArea
				// does not wait forever.
				e.printStackTrace();
			}

			// Workers finish concurrently, so the shared sum is updated under the outer instance's
			// lock.
			synchronized (TriangleAreaCalculator.this) {
				m_ResultArea +=area;
			}

			if(stopLatch != null)
				stopLatch.countDown();
		}
	}
}
