/*
 * Loads a triangle mesh from STL data, given either as a byte array or as a file, and turns it
 * into Java 3D scene objects. Each constructor tests whether the data is binary or ASCII STL,
 * rewinds or reopens the source, and parses it into the vertices and normals arrays, three
 * vertices per triangle. getShape or getBranchGroup then builds a TriangleArray from those
 * vertices, with normals computed by NormalGenerator and a material from the stored color.
 * setTransform works only after getBranchGroup has created the TransformGroup it writes to.
 */
package belsatec.implant;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

public class STLObjectJ3D
{
	// STL filename
	private String m_Filename;
	// The STL normal vector
	private Vector<Vector3f> m_Normals;
	/**
	 * Reused buffers for the ASCII parser; a line with fewer than three numbers keeps the leftover
	 * values from the previous line.
	 */
	private double[] m_TmpVertex;
	private float[] m_TmpVertexNormals;
	// Bounding Box
	private Vector3d m_BoundingBoxMin;
	private Vector3d m_BoundingBoxMax;
	// Shape3D
	private Shape3D shapeSTL;

	private BranchGroup m_BranchGroup;
	private Switch m_Switch;
	private TransformGroup m_TransformGroup;
	private Transform3D m_Transform;

	private Color3f m_Color;
	private Point3d[] vertices;
	private Vector3f[] normals;
	/**
	 * Filled only by the ASCII parser, then copied into vertices when parsing ends.
	 */
	private Vector<Point3d> m_verticesVector;

	public STLObjectJ3D(byte[] stlBytes, Color3f color)
	{
		m_Normals = new Vector<Vector3f>();
		m_TmpVertex = new double[3];
		m_TmpVertexNormals = new float[3];
		// Min starts at the largest double and max at the most negative one, so the first vertex
		// sets both corners.
		m_BoundingBoxMin = new Vector3d(Double.MAX_VALUE,
				Double.MAX_VALUE, 
				Double.MAX_VALUE);
		m_BoundingBoxMax = new Vector3d(-Double.MAX_VALUE,
				-Double.MAX_VALUE, 
				-Double.MAX_VALUE);

		m_verticesVector = new Vector<Point3d>();


		// With no bytes, vertices stays null, and getShape or getBranchGroup would then fail on
		// vertices.length.
		if(stlBytes == null) return;

		ByteArrayInputStream bais = new ByteArrayInputStream(stlBytes);
		m_Color = color;

		if (isBinarySTL(bais))
		{
			// The type test has consumed the stream. Closing a ByteArrayInputStream has no effect
			// and its mark defaults to the start, so reset rewinds to byte 0 for the parser.
			bais.reset();
			parseBinaryFile(bais);
		}
		else
		{
			bais.reset();
			parseASCIIFile(bais);
		}

		bais = null;
	}

	public STLObjectJ3D(String filename, Color3f color)
	{
		m_Normals = new Vector<Vector3f>();
		m_TmpVertex = new double[3];
		m_TmpVertexNormals = new float[3];
		m_BoundingBoxMin = new Vector3d(Double.MAX_VALUE,
				Double.MAX_VALUE, 
				Double.MAX_VALUE);
		m_BoundingBoxMax = new Vector3d(-Double.MAX_VALUE,
				-Double.MAX_VALUE, 
				-Double.MAX_VALUE);

		m_verticesVector = new Vector<Point3d>();

		// Save filename
		m_Filename = filename;
		m_Color = color;

		File f = new File(filename);
		// A missing file leaves vertices null, as with null bytes.
		if (!f.exists())  return;

		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(f);

			// Check if the STL file is binary or ASCII
			if(fis != null)
			{
				if (isBinarySTL(fis))
				{
					// A fresh stream is opened because the type test has read past the start and
					// closed the first one.
					fis = new FileInputStream(f);
					parseBinaryFile(fis);
				}
				else
				{
					fis = new FileInputStream(f);
					parseASCIIFile(fis);
				}
			}
			fis = null;
		}
		catch (Exception e) {}
	}

	public Point3d[] getVertices()
	{
		return vertices;
	}

	public Vector3f[] getNormals()
	{
		return normals;
	}

	/**
	 * Decides the format from the first 80-byte header: the word "ascii" means text and "binary"
	 * means binary. If neither appears, the rest is scanned in 80-byte blocks. Any non-whitespace
	 * byte below 32 marks the data binary; if none is found it is treated as ASCII, and an
	 * IOException also returns false. Java bytes are signed, so bytes 0x80 to 0xFF read as
	 * negative and fall under the below-32 test.
	 */
	private boolean isBinarySTL(InputStream in)
	{
		boolean retValue = false;
		DataInputStream dis = null;
		byte[] charBuffer = new byte[80]; // The 80 character header


		try
		{
			dis = new DataInputStream(in);

			// Read first 80 characters
			dis.read(charBuffer, 0, 80);

			String headerStr = new String(charBuffer);
			// Check for word "ASCII"
			if (headerStr.toLowerCase().indexOf("ascii") >= 0)
			{
				dis.close();
				return false;
			}

			// Check for word "BINARY"
			if (headerStr.toLowerCase().indexOf("binary") >= 0)
			{
				dis.close();
				return true;
			}

			// Read the rest in blocks of 80 bytes and look for
			// control or high (>165) characters that are not whitespace
			while (dis.read(charBuffer, 0, 80) > 0)
			{
				for (int i = 0; i < charBuffer.length; i++)
				{
					if (((charBuffer[i] < 32) || (charBuffer[i] > 165)) && !Character.isWhitespace(charBuffer[i]))
					{
						// It doesn't appear to be a text file so assume its binary
						dis.close();
						return true;
					}
				}
			}

			// Only text characters found, treat as ASCII
			return retValue;
		}
		catch (IOException ioe)
		{
			if (dis != null)
				try
			{
					dis.close();
				}
				catch (IOException ioe2)
				{
				}
		}
		return retValue;
	}

	/**
	 * Reads the binary layout: an 80-byte header, a little-endian triangle count, then one 50-byte
	 * record per triangle holding 12 floats (normal, then three vertices) and a 2-byte attribute.
	 * Returns true when all declared triangles were read. It returns false on a short file, though
	 * the triangles read so far are still stored.
	 */
	public boolean parseBinaryFile(InputStream in)
	{
		DataInputStream dis = null;
		try
		{
			dis = new DataInputStream(in);
			byte stlHeader[] = new byte[80];
			byte triCount[] = new byte[4];
			float x = 0.0f, y = 0.0f, z = 0.0f;
			int attribute = 0;

			dis.read(stlHeader, 0, 80);
			dis.read(triCount, 0, 4);
			long triangles = extractUnsigned32(triCount);

			// Three vertices per triangle must still fit an int count for the arrays and the
			// TriangleArray; a larger declared count is rejected before anything is stored.
			if (triangles > Integer.MAX_VALUE / 3)
			{
				dis.close();
				return false;
			}

			// Grow with the data actually present rather than the declared count
			Vector<Point3d> vertexList = new Vector<Point3d>();
			Vector<Vector3f> normalList = new Vector<Vector3f>();

			for (int i = 0; i < triangles; i++) {
				try
				{
					// Get the normals
					dis.read(triCount, 0, 4);
					// Each float is four little-endian bytes reinterpreted as IEEE bits. For
					// example, bytes 00 00 80 3F give 0x3F800000, which is 1.0f.
					x = Float.intBitsToFloat((int) extractUnsigned32(triCount));
					dis.read(triCount, 0, 4);
					y = Float.intBitsToFloat((int) extractUnsigned32(triCount));
					dis.read(triCount, 0, 4);
					z = Float.intBitsToFloat((int) extractUnsigned32(triCount));
					normalList.add(new Vector3f(x, y, z));

					// Get vertex 1
					dis.read(triCount, 0, 4);
					x = Float.intBitsToFloat((int) extractUnsigned32(triCount));
					dis.read(triCount, 0, 4);
					y = Float.intBitsToFloat((int) extractUnsigned32(triCount));
					dis.read(triCount, 0, 4);
					z = Float.intBitsToFloat((int) extractUnsigned32(triCount));
					vertexList.add(new Point3d(x, y, z));
					// Get vertex 2
					dis.read(triCount, 0, 4);
					x = Float.intBitsToFloat((int) extractUnsigned32(triCount));
					dis.read(triCount, 0, 4);
					y = Float.intBitsToFloat((int) extractUnsigned32(triCount));
					dis.read(triCount, 0, 4);
					z = Float.intBitsToFloat((int) extractUnsigned32(triCount));
					vertexList.add(new Point3d(x, y, z));
					// Get vertex 3
					dis.read(triCount, 0, 4);
					x = Float.intBitsToFloat((int) extractUnsigned32(triCount));
					dis.read(triCount, 0, 4);
					y = Float.intBitsToFloat((int) extractUnsigned32(triCount));
					dis.read(triCount, 0, 4);
					z = Float.intBitsToFloat((int) extractUnsigned32(triCount));
					vertexList.add(new Point3d(x, y, z));

					// 2 byte attribute at the end of each triangle - read but ignore 
					attribute = dis.readUnsignedShort();
				}
				catch (EOFException eof)
				{
					// Keeps the partial mesh so the caller still gets the triangles read before
					// the end.
					vertices = vertexList.toArray(new Point3d[vertexList.size()]);
					normals = normalList.toArray(new Vector3f[normalList.size()]);
					dis.close();
					return false;
				}
			}
			vertices = vertexList.toArray(new Point3d[vertexList.size()]);
			normals = normalList.toArray(new Vector3f[normalList.size()]);
			dis.close();
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Assembles four bytes into an unsigned 32-bit value. Masking with 0xff stops sign extension.
	 * With the little-endian branch, bytes 01 00 00 00 give 1 and bytes FF FF FF FF give
	 * 4294967295.
	 */
	final long extractUnsigned32(byte[] buffer)
	{
		boolean bigEndian = false;
		// Binary STL stores values little-endian
		long v1 = buffer[0] & 0xffL;
		long v2 = buffer[1] & 0xffL;
		long v3 = buffer[2] & 0xffL;
		long v4 = buffer[3] & 0xffL;
		if (bigEndian)
		{
			return (((((v1 << 8) | v2) << 8) | v3) << 8) | v4;
		}

		return (((((v4 << 8) | v3) << 8) | v2) << 8) | v1;
	}

	/**
	 * Reads the text format line by line, trimmed and case-insensitive. Each "facet normal" line
	 * adds a normal and each "vertex" line adds a point and widens the bounding box. At the end
	 * both lists are copied into the normals and vertices arrays. Only IOException is caught here;
	 * a token that is not a number throws NumberFormatException out of this method.
	 */
	public boolean parseASCIIFile(InputStream in)
	{
		BufferedReader input;
		int nVtxCount = 0;

		try {
			input = new BufferedReader(new InputStreamReader(in));
			try {
				String line = null;
				String tempLine = "";
				int lineLength = 0;

				while ((line = input.readLine()) != null) {
					line = line.trim();
					lineLength = line.length();
					if (lineLength > 11)
						line.substring(0, 12);
					if ((lineLength > 4)
							&& (line.substring(0, 4).equalsIgnoreCase("SOLID"))) {
						continue;
					}
					if ((lineLength > 11)
							&& (line.substring(0, 12)
									.equalsIgnoreCase("FACET NORMAL"))) {
						tempLine = line.substring(12, line.length()).trim();
						StringTokenizer st = new StringTokenizer(tempLine);
						int i = 0;
						while ((i < 3) && (st.hasMoreTokens())) {
							this.m_TmpVertexNormals[(i++)] = Float.valueOf(
									st.nextToken()).floatValue();
						}
						// Vector3f copies the three values, so reusing the buffer on the next
						// facet is harmless.
						Vector3f p = new Vector3f(this.m_TmpVertexNormals);
						this.m_Normals.add(p);
						continue;
					}
					if ((lineLength > 9)
							&& (line.substring(0, 9).equalsIgnoreCase("OUTER LOOP"))) {
						continue;
					}
					if ((lineLength > 5)
							&& (line.substring(0, 6).equalsIgnoreCase("VERTEX"))) {
						tempLine = line.substring(6, line.length()).trim();
						StringTokenizer st = new StringTokenizer(tempLine);
						int i = 0;
						while ((i < 3) && (st.hasMoreTokens())) {
							this.m_TmpVertex[(i++)] = Double.valueOf(
									st.nextToken()).doubleValue();
						}
						Point3d p = new Point3d(this.m_TmpVertex);

						if (p.x < this.m_BoundingBoxMin.x) {
							this.m_BoundingBoxMin.x = p.x;
						}
						if (p.y < this.m_BoundingBoxMin.y) {
							this.m_BoundingBoxMin.y = p.y;
						}
						if (p.z < this.m_BoundingBoxMin.z) {
							this.m_BoundingBoxMin.z = p.z;
						}
						if (p.x > this.m_BoundingBoxMax.x) {
							this.m_BoundingBoxMax.x = p.x;
						}
						if (p.y > this.m_BoundingBoxMax.y) {
							this.m_BoundingBoxMax.y = p.y;
						}
						if (p.z > this.m_BoundingBoxMax.z) {
							this.m_BoundingBoxMax.z = p.z;
						}
						this.m_verticesVector.add(p);
						// Counts 0, 1, 2 within each triangle and wraps on the third vertex.
						if (++nVtxCount == 3) {
							nVtxCount = 0;
						}
						continue;
					}
					if (((lineLength > 6) && (line.substring(0, 6)
							.equalsIgnoreCase("ENDLOOP")))
							|| ((lineLength > 7) && (line.substring(0, 7)
									.equalsIgnoreCase("ENDFACET")))
									|| ((lineLength <= 7) || (!(line.substring(0, 7)
											.equalsIgnoreCase("ENDSOLID"))))) {
					}
				}
			} finally {
				input.close();
			}
		}
		catch (IOException ex) {
			ex.printStackTrace();
			return false;
		}
		vertices = new Point3d[this.m_verticesVector.size()];
		this.normals = new Vector3f[this.m_Normals.size()];

		for (int i = 0; i < this.m_verticesVector.size(); i++) {
			this.vertices[i] = this.m_verticesVector.get(i);
		}
		for (int i = 0; i < this.m_Normals.size(); i++) {
			this.normals[i] = this.m_Normals.get(i);
		}
		return true;
	}

	/**
	 * Builds a material from m_Color for the ambient and diffuse colors, with a white specular
	 * highlight. Culling is off so the back faces of the triangles are drawn too. The color is
	 * read at build time, so setColor affects only shapes built afterwards.
	 */
	private Appearance createAppearance()
	{
		Appearance appear = new Appearance();
		Material material = new Material();
		Color3f ambientColor = new Color3f(m_Color);

		Color3f diffuseColor = new Color3f(m_Color);
		Color3f specularColor = new Color3f(1.0f, 1.0f, 1.0f);

		material.setShininess(12.5f);
		material.setAmbientColor(ambientColor);
		material.setDiffuseColor(diffuseColor);
		material.setSpecularColor(specularColor);
		material.setCapability(Material.ALLOW_COMPONENT_READ);
		material.setCapability(Material.ALLOW_COMPONENT_WRITE);

		appear.setMaterial(material);
		PolygonAttributes po = new PolygonAttributes();
		po.setCullFace(PolygonAttributes.CULL_NONE);
		appear.setPolygonAttributes(po);

		return appear;
	}

	public void setColor(Color3f color)
	{
		m_Color = color;
	}

	public Shape3D getShape()
	{
		// The format flag 1 is GeometryArray.COORDINATES: positions only. The normals read from
		// the file are not used, and NormalGenerator computes new ones from the triangle
		// positions.
		TriangleArray myTris = new TriangleArray(vertices.length, 1);
		myTris.setCoordinates(0, vertices);
		GeometryInfo gi = new GeometryInfo(myTris);
		NormalGenerator ng = new NormalGenerator();
		ng.generateNormals(gi);
		GeometryArray result = gi.getGeometryArray();

		shapeSTL = new Shape3D(result, createAppearance());

		// These loops run up to the ASCII lists' sizes. After an ASCII parse every entry is
		// cleared, while after a binary parse those lists are empty and the arrays keep their
		// points.
		for (int i = 0; i < this.m_verticesVector.size(); i++) this.vertices[i] = null;
		for (int i = 0; i < this.m_Normals.size(); i++) this.normals[i] = null;

		this.m_verticesVector.clear();
		this.m_Normals.clear();


		return this.shapeSTL;
	}

	/**
	 * Builds the subtree BranchGroup, then Switch, then TransformGroup, then Shape3D, with a fresh
	 * shape each call. The TransformGroup it stores is the one setTransform writes to later.
	 */
	public BranchGroup getBranchGroup()
	{
		m_BranchGroup = new BranchGroup();
		// These capabilities let children be added or replaced and the group be detached after it
		// is live in a scene.
		m_BranchGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND); // 14
		m_BranchGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE); // 13
		m_BranchGroup.setCapability(BranchGroup.ALLOW_DETACH); //17

		m_Switch = new Switch();
		m_Switch.setCapability(Switch.ALLOW_SWITCH_WRITE); // 18
		// CHILD_ALL shows the object; the write capability lets the switch hide it later while the
		// scene is live.
		m_Switch.setWhichChild(Switch.CHILD_ALL);

// transform the object
		m_TransformGroup = new TransformGroup();
		// Read and write capabilities allow the transform to be changed after the group is live,
		// which setTransform needs.
		m_TransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		m_TransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

		Transform3D translation = new Transform3D();
		m_Transform = new Transform3D(translation);

		TriangleArray myTris = new TriangleArray(vertices.length, 1);
		myTris.setCoordinates(0, vertices);
		GeometryInfo gi = new GeometryInfo(myTris);
		NormalGenerator ng = new NormalGenerator();
		ng.generateNormals(gi);
		GeometryArray result = gi.getGeometryArray();

		shapeSTL = new Shape3D(result, createAppearance());

		m_TransformGroup.setTransform(m_Transform);

		m_TransformGroup.addChild(shapeSTL);
		m_Switch.addChild(m_TransformGroup);

		m_BranchGroup.addChild(m_Switch);


		return m_BranchGroup;
	}

	public void setTransform(Transform3D transform)
	{
		System.out.println("STLObjectJ3D:setTransform:");
		System.out.println(transform);
		// Throws a NullPointerException if getBranchGroup has not yet been called.
		m_TransformGroup.setTransform(transform);
	}
}
