package torrotor.renderer;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Comparator;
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
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import torrotor.implant.ImplantModel;

/**
 * STLObjectJ3D.java <br>
 * creates a Java 3D shape from an STL file, and handles Java 3D functions
 */
public class STLObjectJ3D {
	private String    	m_Filename;
	private Vector<Vector3f> m_Normals=new Vector<Vector3f>();
	private double[] 	m_TmpVertex = new double[3];
	private float[] 	m_TmpVertexNormals = new float[3];
	private Vector<Point3d> m_verticesVector = new Vector<Point3d>();
	private Point3d[] vertices;
	private Point3f[] verticesF;
	private Vector3f[] normals;

	private Shape3D 	m_ShapeSetSTL;
	private BranchGroup m_BranchGroup;
	private Switch 		m_Switch;
	private TransformGroup m_TransformGroup;
	private Transform3D m_Transform;
	private Color3f 	m_Color;
	private boolean     m_ParseNormals=true;

	public STLObjectJ3D(byte bytes[],Color3f color){
		this(bytes,color,true);
	}
	/**
	 Creates a Java 3D shape from an STL byte array and
	 specified color. Parsing of normals can be turned on/off
	 * @param bytes STL data
	 * @param color shape color
	 * @param parseNormals whether normals are parsed
	 */
	public STLObjectJ3D(byte bytes[], Color3f color, boolean parseNormals){
		// With null bytes nothing is parsed and vertices stays null, so getShape returns null.
		if(bytes==null) return;
		m_ParseNormals=parseNormals;
		ByteArrayInputStream bais=new ByteArrayInputStream(bytes);
		m_Color = color;
		// isBinarySTL closes the stream it reads; a ByteArrayInputStream can still be reset and
		// reread after close, and reset returns to position 0 since no mark was set.
		if (isBinarySTL(bais)) {
			bais.reset();
			parseBinaryFile(bais);// Read in the binary data
		} else {
			bais.reset();
			parseASCIIFile(bais);// Read in the ASCII data
		}	
		bais=null;
	}

	public STLObjectJ3D(String filename,Color3f color){
		this(filename,color,true);
	}
	/**
	 Creates a Java 3D shape from a specified STL file and
	 specified color. Parsing of normals can be turned on/off
	 * @param filename STL file
	 * @param color shape color
	 * @param parseNormals whether normals are parsed
	 */
	public STLObjectJ3D(String filename, Color3f color, boolean parseNormals){
		m_Filename=filename;
		m_Color = color;
		m_ParseNormals=parseNormals;
		File f=new File(filename);
		// A missing file leaves the object empty, as with null bytes.
		if(!f.exists()) return;
		FileInputStream fis=null;
		try{
			fis=new FileInputStream(f);
			if (fis!= null ) {
				if (isBinarySTL(fis) ) {
					// A file stream cannot be rewound, so it is reopened for the real parse.
					fis.close();// reset input stream
					fis=new FileInputStream(f);
					parseBinaryFile(fis);// Read in the binary data
				}
				else{
					fis.close();// reset input stream
					fis=new FileInputStream(f);
					parseASCIIFile(fis);// Read in the ASCII data
				}
			}
			fis.close();
			fis=null;
		}catch(Exception e){e.printStackTrace(System.out);} 
	}

	public Point3d[] getVertices(){
		return vertices;
	}
	public Point3f[] getVerticesF(){
		return verticesF;
	}
	public void setVertices(Point3d[] verts){
		vertices=verts;
	}

	public void setShape(Shape3D shape){
		m_ShapeSetSTL=shape;
	}
	public Vector3f[] getNormals(){
		return normals;
	}

	/**
	 * Given an input stream to an STL file, determines if it is a
	 * binary STL file or an ASCII STL file.
	 */
	private boolean isBinarySTL ( InputStream in ) {
		boolean retValue = false;
		DataInputStream dis = null;
		byte[] charBuffer = new byte[80];
		try {
			dis = new DataInputStream(in);
			// read in the STL header
			dis.read(charBuffer, 0, 80);
			String headerStr=new String(charBuffer);
			// The header is lowercased before searching, so these uppercase keywords never match
			// and detection relies on the byte scan below.
			if(headerStr.toLowerCase().indexOf("ASCII")>=0){
				dis.close();
				return false;
			}
			else if(headerStr.toLowerCase().indexOf("BINARY")>=0){
				dis.close();
				return true;
			}
			// The first 80 bytes are not rescanned; any later byte below 32 or above 165 that is
			// not whitespace marks the data as binary. Java bytes are signed, so values from 128
			// up read as negative and count as below 32.
			while(dis.read(charBuffer, 0, 80)>0){
				for(int i=0;i<charBuffer.length;i++){
					if((charBuffer[i]<32)||(charBuffer[i]>165)){ // not ASCII
						if(!Character.isWhitespace(charBuffer[i])){
							dis.close();
							return true;
						}
					}
				}
			}
		} catch (IOException ioe) {
			if (dis != null) {
				try { dis.close();} catch (IOException ioe2) { }
			}
		}
		// If every byte passes the scan, or reading fails, the data is treated as ASCII.
		return retValue;		
	}

	/**
	 * Reads the STL data into the coords and normals vectors. This method
	 * will only work if the STL file is a <em>binary STL file</em>.
	 * @param in Input Stream to STL file.
	 * @return True on success, false otherwise.
	 */
	public boolean parseBinaryFile(InputStream in) {

		DataInputStream dis = null;
		try {
			dis = new DataInputStream(new BufferedInputStream(in,1024*1024));
			byte[] stlHeader = new byte[80];
			byte[] triCount = new byte[4];
			int attribute = 0;

			// Read in the STL header
			dis.read(stlHeader, 0, 80);

			// Read in the number of triangles
			dis.read(triCount, 0, 4);
			long triangles = extractUnsigned32(triCount);

			// each triangle record takes 50 bytes; the count must fit the remaining data
			if (triangles * 3L > Integer.MAX_VALUE || triangles * 50L > dis.available()) {
				dis.close();
				return false;
			}

			// for all triangles, read the normal record, then the vertex records
			if(m_ParseNormals){
				vertices = new Point3d[(int)(triangles*3L)];
				normals = new Vector3f[(int)(triangles*3L)];
			}
			else{
				verticesF= new Point3f[(int)(triangles*3L)];
			}
			float x=0, y=0, z=0;
			for (int i=0; i< triangles; i++) {
				try{
					// read in normals
					dis.read(triCount, 0, 4);
					// Each float is stored little endian; the 32 bits are rebuilt as an unsigned
					// value and reinterpreted, so the cast to int keeps the raw bit pattern.
					x = Float.intBitsToFloat((int)extractUnsigned32(triCount));
					dis.read(triCount, 0, 4);
					y = Float.intBitsToFloat((int)extractUnsigned32(triCount));
					dis.read(triCount, 0, 4);
					z = Float.intBitsToFloat((int)extractUnsigned32(triCount));
					if(m_ParseNormals){
						normals[i*3] = new Vector3f(x,y,z);
						// The facet normal is shared by all three vertices, so normals stay
						// index-aligned with the vertex array; the three slots hold the same
						// object.
						normals[i*3+1] = normals[i*3];
						normals[i*3+2] = normals[i*3];
					}
					// read in vertices
					dis.read(triCount, 0, 4);
					x =Float.intBitsToFloat((int)extractUnsigned32(triCount));
					dis.read(triCount, 0, 4);
					y =Float.intBitsToFloat((int)extractUnsigned32(triCount));
					dis.read(triCount, 0, 4);
					z =Float.intBitsToFloat((int)extractUnsigned32(triCount));
					if(m_ParseNormals){
						vertices[3*i] = new Point3d(x,y,z);
					}
					else{
						verticesF[3*i] = new Point3f(x,y,z);
					}
					dis.read(triCount, 0, 4);
					x =Float.intBitsToFloat((int)extractUnsigned32(triCount));
					dis.read(triCount, 0, 4);
					y =Float.intBitsToFloat((int)extractUnsigned32(triCount));
					dis.read(triCount, 0, 4);
					z =Float.intBitsToFloat((int)extractUnsigned32(triCount));
					if(m_ParseNormals){
						vertices[3*i+1] = new Point3d(x,y,z);
					}
					else{
						verticesF[3*i+1] = new Point3f(x,y,z);
					}
					dis.read(triCount, 0, 4);
					x =Float.intBitsToFloat((int)extractUnsigned32(triCount));
					dis.read(triCount, 0, 4);
					y =Float.intBitsToFloat((int)extractUnsigned32(triCount));
					dis.read(triCount, 0, 4);
					z =Float.intBitsToFloat((int)extractUnsigned32(triCount));
					if(m_ParseNormals){
						vertices[3*i+2] = new Point3d(x,y,z);
					}
					else{
						verticesF[3*i+2] = new Point3f(x,y,z);
					}
					// Read in the extra attribute
					attribute = dis.readUnsignedShort();
				} catch (EOFException eof) {
					dis.close();
					return false;
				}
			}
			dis.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}	

	/**
	 * Translates the next 4 bytes as an unsigned 32 bit integer.  Gets
	 * the big endian or little endian value; little endian is used.
	 * @param buffer A buffer of at least 4 bytes, with the first byte starting on the
	 * value to be read.
	 * @return an unsigned int, as a long.
	 */
	final long extractUnsigned32(byte[] buffer) {
		boolean bigEndian = false;
		long v1, v2, v3, v4;
		v1 = buffer[0] & 0xff;
		v2 = buffer[1] & 0xff;
		v3 = buffer[2] & 0xff;
		v4 = buffer[3] & 0xff;
		if (bigEndian) return ((((v1 << 8 | v2) << 8 | v3) << 8) | v4);
		                    else    return ((((v4 << 8 | v3) << 8 | v2) << 8) | v1);
	}
	public boolean parseASCIIFile(InputStream in){
		boolean errorOccurred = false;
		try {
			BufferedReader input = new BufferedReader(new InputStreamReader(in));
			// Vertices are appended in file order, so every three consecutive vertices form one
			// facet; this counter only cycles 0 to 2.
			int nVtxCount = 0; // counts number of vertices 0 through 2 of facet.

			try {
				String line = null; // Read in line for processing
				String tempLine = ""; // Used in parsing the data
				int lineLength = 0;

				while (( line = input.readLine()) != null) {

					line = line.trim();
					lineLength = line.length();
					if(lineLength>11){
						line.substring(0,12);
					}
					// Skip line if it is SOLID
					if (lineLength > 4 && line.substring(0,4).equalsIgnoreCase("SOLID")) {
						// continue reading
					}
					// Check if line starts with "FACET NORMAL", if so, read in normals
					else if (lineLength > 11
							&& line.substring(0, 12).equalsIgnoreCase("FACET NORMAL")) {
						// Process line for normals
						tempLine = line.substring(12, line.length()).trim();
						// Create a tokenizer to parse out the data
						StringTokenizer st = new StringTokenizer(
								tempLine);
						// Tokenizer should have 3 tokens
						int i = 0;
						// Fewer than three numbers leave the remaining components from the
						// previous facet, since the temporary array is reused.
						while (i < 3 && st.hasMoreTokens()) {
							m_TmpVertexNormals[i++] = Float.valueOf(st
									.nextToken())
									.floatValue();
						}
						// The Vector3f copies the array, so reusing the buffer for the next facet
						// does not change stored normals.
						Vector3f p=new Vector3f(m_TmpVertexNormals);
						m_Normals.add(p);
					}
					// Check if line starts with "OUTER LOOP" if so, continue with reading
					else if(lineLength > 9
							&& line.substring(0, 9).equalsIgnoreCase("OUTER LOOP")){
						
					}
					// Check if line starts with "VERTEX", if so, read in vertices
					else if (lineLength > 5
							&& line.substring(0, 6).equalsIgnoreCase("VERTEX")) {
						// Process line for vertices
						tempLine = line.substring(6, line.length()).trim();
						// Create a tokenizer to parse out the data
						StringTokenizer st = new StringTokenizer(
								tempLine);
						// Tokenizer should have 3 tokens
						int i = 0;
						while (i < 3 && st.hasMoreTokens()) {
							m_TmpVertex[i++] = Double.valueOf(st
									.nextToken())
									.doubleValue();
						}
						Point3d p=new Point3d(m_TmpVertex);
						m_verticesVector.add(p);
						// Count number of vertices
						nVtxCount += 1;
						if (nVtxCount == 3)
							nVtxCount = 0;
					}
					// Check if line starts with "ENDLOOP", if so, continue with reading
					else if ((lineLength > 6
							&& line.substring(0, 6).equalsIgnoreCase("ENDLOOP"))||
									(lineLength > 7
											&& line.substring(0, 7).equalsIgnoreCase("ENDFACET"))||
											(lineLength > 7
													&& line.substring(0, 7).equalsIgnoreCase("ENDSOLID"))
									) {
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				errorOccurred = true;
			}finally{
				input.close();
				}
		} catch (IOException ex) {
			ex.printStackTrace();
			return false;
		}
		if (errorOccurred)
			return false;
		else {
			vertices  = new Point3d[m_verticesVector.size()];
			// Normals are expanded three per facet to match vertex order; this assumes one facet
			// normal for each three vertices.
			normals=new Vector3f[m_Normals.size()*3];
			for(int i=0;i<m_verticesVector.size();i++){
				vertices[i] = (m_verticesVector.get(i));
			}
			for(int i=0;i<normals.length/3;i++){
				normals[3*i+0]   = (m_Normals.get(i));
				normals[3*i+1]   = (m_Normals.get(i));
				normals[3*i+2]   = (m_Normals.get(i));
			}
			return true;
		}
	}
	public static Appearance createAppearance(Color3f color) {
		Appearance appear = new Appearance();
		Material material= new Material();
		Color3f ambientColor=new Color3f(color);
		Color3f diffuseColor=new Color3f(color);
		Color3f specularColor=new Color3f(0.957f, 0.878f, 0.804f);
		float shinyness=120.5f;
		material.setShininess(shinyness);
		material.setAmbientColor(ambientColor);
		material.setDiffuseColor(diffuseColor);
		material.setSpecularColor(specularColor);
		// Enable the reading and writing of material attributes at runtime
		material.setCapability(Material.ALLOW_COMPONENT_READ);
		material.setCapability(Material.ALLOW_COMPONENT_WRITE);

		// Set element to the Material defined
		appear.setMaterial(material);

		PolygonAttributes po= new PolygonAttributes();
		po.setCullFace(PolygonAttributes.CULL_NONE);
		appear.setPolygonAttributes(po);

		return appear;
	}

	public void setColor(Color3f color){
		m_Color=color;
	}
	/**
	 * Sorts the triangles by their maximum z, then by their maximum x.
	 */
	public static Point3d[] sortVertices(Point3d[] vertices){
		System.out.println("STLObjectJ3D:Z-order sort:vertices:"+vertices.length);
		class Blob {
			double maxz;
			double maxx;
			int index;
			public Blob() {}

		}
		Blob[] verts_blob=new Blob[vertices.length/3];
		int j=0;
		for(int i=0;i<vertices.length;i+=3){
			verts_blob[j]=new Blob();
			double maxz=vertices[i].z;
			if(vertices[i+1].z>maxz) maxz=vertices[i+1].z;
			if(vertices[i+2].z>maxz) maxz=vertices[i+2].z;
			verts_blob[j].maxz=maxz;
			double maxx=vertices[i].x;
			if(vertices[i+1].x>maxx) maxx=vertices[i+1].x;
			if(vertices[i+2].x>maxx) maxx=vertices[i+2].x;
			verts_blob[j].maxx=maxx;
			verts_blob[j].index=i;
			j++;
		}
		// sort by (maxz,maxx) as first priority
		Arrays.sort(verts_blob,new Comparator<Blob>() {
			public int compare(Blob b1,Blob b2){
				// Z is compared by its truncated integer part, so triangles whose maximum z falls
				// in the same unit band are ordered by maximum x instead. This makes the
				// comparator non-transitive across band edges, as a fractional z difference is
				// used once the bands differ.
				if((int)b1.maxz==(int)b2.maxz){
					double v=b1.maxx-b2.maxx;	
					if(v==0)
						return 0;
					else if(v<0)
						return -1;
					else 
						return 1;
				}
				else{
					double v=b1.maxz-b2.maxz;
					if(v==0)
						return 0;
					else if(v<0)
						return -1;
					else 
						return 1;
				}
			}
		});
		// set new sorted vertices
		Point3d[] new_verts=new Point3d[vertices.length];
		for(int i=0;i<verts_blob.length;i++){
			int ind=(verts_blob[i]).index;
			new_verts[i*3+0]=vertices[ind+0];
			new_verts[i*3+1]=vertices[ind+1];
			new_verts[i*3+2]=vertices[ind+2];
		}
		verts_blob=null;
		return new_verts;
	}	
	/**
	 * Sorts the triangles by their maximum z, then by their maximum x,
	 * and remaps the given indices to the new order.
	 */
	public static Point3f[] sortVertices(Point3f[] vertices,int[] indices){
		System.out.println("STLObjectJ3D:Z-order sort:vertices:"+vertices.length);
		class Blob {
			float maxz;
			float maxx;
			int index;
			public Blob() {}
		}
		// One extra slot covers a trailing partial triangle when the length is not a multiple of
		// three.
		Blob[] verts_blob=new Blob[(vertices.length+2)/3];
		int j=0;
		for(int i=0;i<vertices.length;i+=3){
			verts_blob[j]=new Blob();
			float maxz=vertices[i].z;
			if((i+1<vertices.length)&&(vertices[i+1].z>maxz)) 
				maxz=vertices[i+1].z;
			if((i+2<vertices.length)&&(vertices[i+2].z>maxz)) 
				maxz=vertices[i+2].z;
			verts_blob[j].maxz=maxz;
			float maxx=vertices[i].x;
			if((i+1<vertices.length)&&(vertices[i+1].x>maxx)) 
				maxx=vertices[i+1].x;
			if((i+2<vertices.length)&&(vertices[i+2].x>maxx)) 
				maxx=vertices[i+2].x;
			verts_blob[j].maxx=maxx;
			verts_blob[j].index=i;
			j++;
		}
		Arrays.sort(verts_blob,new Comparator<Blob>() {
			public int compare(Blob b1,Blob b2){
				if((int)b1.maxz==(int)b2.maxz){
					double v=b1.maxx-b2.maxx;	
					if(v==0)
						return 0;
					else if(v<0)
						return -1;
					else 
						return 1;
				}
				else{
					double v=b1.maxz-b2.maxz;
					if(v==0)
						return 0;
					else if(v<0)
						return -1;
					else 
						return 1;
				}
			}
		});
		// make new sorted vertices
		Point3f[] new_verts=new Point3f[vertices.length];

		// ind_lut maps each old vertex index to its new position; three extra entries let a
		// trailing partial triangle be written without bounds checks.
		int[] ind_lut=new int[vertices.length+3];
		for(int i=0;i<verts_blob.length;i++){
			int ind=(verts_blob[i]).index;
			new_verts[i*3+0]=vertices[ind+0];
			if((i*3+1<vertices.length)&&(ind+1<vertices.length)){
				new_verts[i*3+1]=vertices[ind+1];
			}
			if((i*3+2<vertices.length)&&(ind+2<vertices.length)){
				new_verts[i*3+2]=vertices[ind+2];
			}
			ind_lut[ind+0]=i*3+0;
			ind_lut[ind+1]=i*3+1;
			ind_lut[ind+2]=i*3+2;
		}
		// create new sorted indices
		int[] new_ind=new int[indices.length];
		for(int i=0;i<indices.length;i++){
			new_ind[i]=ind_lut[indices[i]];
		}
		// The caller's index array is overwritten in place with the remapped indices.
		System.arraycopy(new_ind,0,indices,0,indices.length);
		verts_blob=null;
		return new_verts;
	}	
	
	/**
	 * Returns the Java 3D Shape from the STL data
	 * @return Shape3D
	 */
	public Shape3D getShape(){
		return getShape(false);
	}
	/**
	 * Returns the Java 3D Shape from the STL data
	 * @param free_vertices whether the vertices are released afterwards
	 * @return Shape3D
	 */
	public Shape3D getShape(boolean free_vertices){
		// A shape given through setShape takes priority over parsed data.
		if(m_ShapeSetSTL!=null){
			return m_ShapeSetSTL;
		}
		if(vertices==null)
			return null;
		if(vertices.length<3)
			return null;

		// sort vertices 
		vertices = sortVertices(vertices);
		// Create a TriangleArray to store the Vertices
		TriangleArray myTris = new TriangleArray(vertices.length, GeometryArray.COORDINATES);
		myTris.setCoordinates(0, vertices);
		// Put array into GeometryInfo to generate normals and store in a shape
		GeometryInfo gi = new GeometryInfo(myTris);
		NormalGenerator ng = new NormalGenerator();
		// Normals are always regenerated from geometry here; parsed normals are not used and are
		// released below.
		ng.generateNormals(gi);

		GeometryArray result = gi.getGeometryArray();
		Appearance a = createAppearance(m_Color);
		Shape3D shapeSTL = new Shape3D(result, a);
		// Enable the appearance and geometry reading and writing capabilities
		shapeSTL.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_READ);
		shapeSTL.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		shapeSTL.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);
		shapeSTL.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		shapeSTL.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		shapeSTL.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		shapeSTL.setPickable(true);
		
		if(free_vertices){
			for(int i=0;i<vertices.length;i++){
				vertices[i] = null;
			}
			vertices = null;
		}
		// Normals are released even when free_vertices is false.
		if(normals!=null){
			for(int i=0;i<normals.length;i++){
				normals[i] = null;
			}
			normals = null;
		}
		m_verticesVector.clear();
		m_Normals.clear();
		System.out.println("STLObjectJ3D:getShape:shape geometry:"+((TriangleArray)shapeSTL.getGeometry()).getVertexCount());
		return shapeSTL;
	}
	public BranchGroup getBranchGroup(){
		// Each call builds a new scene subgraph and replaces the stored groups; vertices must not
		// be null, so it cannot follow getShape(true).
		m_BranchGroup= new BranchGroup();
		m_BranchGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		m_BranchGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		m_BranchGroup.setCapability(BranchGroup.ALLOW_DETACH);

		m_Switch=new Switch(); 
		m_Switch.setCapability(Switch.ALLOW_SWITCH_WRITE); 
		m_Switch.setWhichChild(Switch.CHILD_ALL); 

		m_TransformGroup=new TransformGroup();
		m_TransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		m_TransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

		Transform3D translation = new Transform3D();
		m_Transform = new Transform3D(translation);

		// Create a TriangleArray to store the Vertices
		TriangleArray myTris = new TriangleArray(vertices.length, GeometryArray.COORDINATES);
		myTris.setCoordinates(0, vertices);
		// Put array into GeometryInfo to generate normals and store in a shape
		GeometryInfo gi = new GeometryInfo(myTris);
		NormalGenerator ng = new NormalGenerator();
		ng.generateNormals(gi);
		// put everything together
		GeometryArray result = gi.getGeometryArray();
		Shape3D shapeSTL = new Shape3D(result,createAppearance(m_Color));
		
		m_TransformGroup.setTransform(m_Transform);
		m_TransformGroup.addChild(shapeSTL);
		m_Switch.addChild(m_TransformGroup);
		m_BranchGroup.addChild(m_Switch);
		return m_BranchGroup;
	}
	public void setTransform(Transform3D transform){
		// Only valid after getBranchGroup has created the transform group.
		m_TransformGroup.setTransform(transform);
	}

	/******************************************************************************************/
	/*makeIOImportAdjustments                                                                                                */
	/* Make the adjustments deduced from the dialog box.
		/******************************************************************************************/
	public void makeIOImportAdjustments(ImplantModel implant, double pixelSize, double zSize)
	{
		double px;double py;double pz;
		// The bounds start at plus and minus 99999, so coordinates beyond that range are clipped
		// in the computed dimensions; with no vertices they yield negative dimensions.
		double minx=99999.0f, miny=99999.0f, minz=99999.0f, maxx=-99999.0f, maxy=-99999.0f, maxz=-99999.0f;
		double[] dimensions;
		Point3d initTop;
		Point3d initBottom;

		// zSize in slices times pixel size gives the volume depth in millimetres; 200 slices at
		// 0.2 give 40.
		double zSize_mm = zSize*pixelSize;

		if(implant.hasIOImportAdjustements())
		{
			Matrix3d rot = implant.getIOImportRotation();
			Vector3d transRtoL = implant.getIOImportTranslation(); 
			double[] autoTrans = implant.getIOImportAutoTranslation();
			double[] autoRot = implant.getIOImportAutoRotation();
			double[] autoRotCenter = implant.getIOImportAutoRotationCenter();

			Point3d[] initPoints = new Point3d[2];

			// make L/R switch and user rotation (rot)
			Matrix3d rotRtoL = new Matrix3d(rot);
			// Vertices are changed in place, so this must run once before a shape is built;
			// running it again applies the transforms twice.
			for(Point3d p : this.getVertices())
			{
				Point3d np = new Point3d(p);
				// Swapping y and z changes the axis convention before the user rotation and
				// translation are applied.
				double t = np.y; np.y = np.z; np.z = t; // swap y,z

				rotRtoL.transform(np);

				np.add(transRtoL);

				p.x = np.x;
				p.y = np.y;
				p.z = np.z;
			}

			// auto alignment: (1) translate, (2) rotate around the rotation center

			// make auto rotation
			double cx = Math.cos(autoRot[0]);
			double sx = Math.sin(autoRot[0]);
			double cy = Math.cos(autoRot[1]);
			double sy = Math.sin(autoRot[1]);
			double cz = Math.cos(autoRot[2]);
			double sz = Math.sin(autoRot[2]);
			
			// make auto translation
			double auto_trans_x = autoTrans[0];
			double auto_trans_y = autoTrans[1];
			double auto_trans_z = autoTrans[2];

			double auto_rot_center_x = autoRotCenter[0];
			double auto_rot_center_y = autoRotCenter[1];
			double auto_rot_center_z = autoRotCenter[2];
			
			for(Point3d p : this.getVertices())
			{
				double offtox = p.x;
				double offtoy = p.y;
				double offtoz = p.z;

				// translate like request
				offtox += auto_trans_x;
				offtoy += auto_trans_y;
				offtoz += auto_trans_z;
				// move relative to the rotation center
				double nox = offtox - auto_rot_center_x;
				double noy = offtoy - auto_rot_center_y;
				double noz = offtoz - auto_rot_center_z;

				// Rotate around x axis
				double nofftoy = noy*cx - noz*sx;
				double nofftoz = noy*sx + noz*cx;
				noy = nofftoy;
				noz = nofftoz;

				// Rotate around y axis
				double nofftoz3 = noz*cy - nox*sy;
				double nofftox = noz*sy + nox*cy;
				noz = nofftoz3;
				nox = nofftox;

				// Rotate around z axis
				double nofftox2 = nox*cz - noy*sz;
				double nofftoy2 = nox*sz + noy*cz;
				noy = nofftoy2;
				nox = nofftox2;

				// back
				nox += auto_rot_center_x;
				noy += auto_rot_center_y;
				noz += auto_rot_center_z;

				// Calculate minima and maxima
				if(nox < minx) { minx = nox; }
				if(nox > maxx) { maxx = nox; }
				if(noy < miny) { miny = noy; }
				if(noy > maxy) { maxy = noy; }
				if(zSize_mm - noz < minz) { minz = zSize_mm - noz; }
				if(zSize_mm - noz > maxz) { maxz = zSize_mm - noz; }

				// Set px, py, pz
				p.x = nox;
				p.y = noy;
				// Bounds use the flipped z, as in the branch below.
				p.z = zSize_mm - noz; // flip in Z
			}
		}
		else
		{
			// Without adjustments the vertices are not modified; the flip is applied only to the
			// bounds.
			for(Point3d p : this.getVertices())
			{
				// no auto alignment necessary
				px = p.x;
				py = p.y;
				pz = zSize_mm - p.z; // flip in Z

				// Calculate minima and maxima
				if(px < minx) { minx = px; }
				if(px > maxx) { maxx = px; }
				if(py < miny) { miny = py; }
				if(py > maxy) { maxy = py; }
				if(pz < minz) { minz = pz; }
				if(pz > maxz) { maxz = pz; }
			}
		}
		// Output
		dimensions = new double[3];
		dimensions[0] = maxx - minx;
		dimensions[1] = maxy - miny;
		dimensions[2] = maxz - minz;

		implant.setIOImportDimensions(dimensions);

		// Set initial points:
		initTop = new Point3d( 
				0.5*(dimensions[0])+minx,
				0.5*(dimensions[1])+miny,
				minz  );
		initTop.scale(1.0/pixelSize);

		initBottom = new Point3d( 
				0.5*(dimensions[0])+minx,
				0.5*(dimensions[1])+miny,
				maxz  );
		initBottom.scale(1.0/pixelSize);

		implant.setInitCtrlPoints( initTop, initBottom ); // given in pixels
	}
}
