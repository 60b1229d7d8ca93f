/*
 * Holds a surface scan as a row-major grid of 3D points plus a texture image and turns it into
 * Java 3D shapes and appearances. Each grid cell is split into two triangles, and a parallel flag
 * array marks triangles cut away by cutData; calculateDisabledVertices derives per-vertex flags
 * from it, and the point selection skips those vertices. createGeometryInfo builds the triangle
 * list, smoothed normals and texture coordinates from the current mesh and flags, and createShape
 * and createAppearance wrap that geometry with material, polygon and texture settings. A list of
 * selected vertex indices is kept, merged or erased by setPointsInSelection. It is drawn either as
 * translucent squares painted onto a copy of the texture or as a point cloud.
 */
package torrotor.surfacescan;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.image.TextureLoader;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.util.ArrayList;
import java.util.Arrays;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Material;
import javax.media.j3d.PointArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture2D;
import javax.media.j3d.TextureAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;

import belsatec.res.img.ResImg;

import ralradex.tools.RxLogWriter;

import sellemex.tools.ImageTools;

/**
 * Relies on inherited fields such as m_Offset, m_ThumbImage, m_UseTexture, m_Fill, m_Shiny,
 * m_Color, m_IsSelectionActive and m_SelectionColor, which are read here but not declared in this
 * class.
 */
public class ProFaceImage extends SurfaceModel {

	private int m_Version = 3;
	private int m_GridWidth = 80;
	private int m_GridHeight = 80;

	/**
	 * Grid points in row-major order, with index = row * m_GridWidth + column. A null entry is a
	 * missing point and is left out of every triangle, selection and selection square.
	 */
	protected Point3d[] m_Mesh;
	protected Point3f[] m_MeshF;
	private Point3f m_NullPoint = new Point3f();
	/**
	 * Float copy of m_Mesh, rebuilt by createGeometryInfo and set back to null at its end. Between
	 * calls it holds only what setNodes stores.
	 */
	protected Point3f[] m_Nodes;
	/**
	 * Triangle vertex indices, three per triangle. It starts as the constructor argument and is
	 * replaced by the trimmed list each time createGeometryInfo runs.
	 */
	protected int[] m_Indices;
	protected Vector3f[] m_Normals;
	protected int[] m_NormalIndices;
	// Two triangles per grid cell: length = (gridwidth-1) * (gridheight-1) * 2
	protected boolean[] m_DisabledTriangleArray;
	/**
	 * One flag per grid vertex, true when any triangle touching it is disabled. It is allocated
	 * only when a triangle array exists and the model is not an import; while it is null, the cut
	 * and selection code skips every vertex check.
	 */
	private boolean[] m_DisabledVertexArray;
	/**
	 * Set by cutData and resetCut. No method in this class clears it again.
	 */
	private boolean m_IsCutDirty = false;
	protected BufferedImage m_TextureImage;

	private double m_TargetX = 0;
	private double m_TargetY = 0;
	private double m_TargetZ = 0;

	private double m_XRayTargetX = 0;
	private double m_XRayTargetY = 0;
	private double m_XRayTargetZ = 0;

	private boolean m_IsCBVTSnapshot = false;
	
	/**
	 * Selected grid vertex indices in the order they were added; null means no selection.
	 */
	int m_SelectionIndices[] = null;
	/**
	 * Appearance flags: setting m_AdjustmentStarted makes the next createAppearance call build a
	 * writable, modulating texture once and then clear the flag.
	 */
	private boolean m_AdjustBrightnessContrastSharpness = false;
	private boolean m_AdjustmentStarted = false;

	/**
	 * Constructor with layer plane and x-ray plane target coordinates.
	 *
	 * @param thumbImage if null default will be inserted
	 * @param offset if null new identity-offset will be inserted
	 * @param isImportModel true if it's an insertion of a model file
	 */
	public ProFaceImage(int version, int date, int time, String serialnumber, int gridWidth, int gridHeight,
			Point3d[] mesh, Point3f[] meshF, int[] indices, boolean[] disabledTriangleArray,
			BufferedImage texImage, BufferedImage thumbImage,double targetX,double targetY,double targetZ, double xrayTargetX,double xrayTargetY,double xrayTargetZ, Matrix4d offset,boolean isImportModel) {

		// Both public constructors pass false for isCBVTSnapshot; only setIsCBVTSnapshot changes
		// it afterwards.
		init(version, date, time, serialnumber, gridWidth, gridHeight, mesh, meshF, indices, disabledTriangleArray,texImage,thumbImage,offset,targetX,targetY,targetZ,xrayTargetX,xrayTargetY,xrayTargetZ,false,isImportModel);

	}
	/**
	 * Constructor without target coordinates; all targets are 0.
	 *
	 * @param thumbImage If null default is inserted
	 * @param offset If null identity is inserted
	 * @param isImportModel true if importing a model file
	 */
	public ProFaceImage(int version, int date, int time, String serialnumber, int gridWidth, int gridHeight,
			Point3d[] mesh, Point3f[] meshF, int[] indices, boolean[] disabledTriangleArray,
			BufferedImage texImage, BufferedImage thumbImage, Matrix4d offset,boolean isImportModel) {

		// Layer and x-ray targets are all 0 here.
		init(version, date, time, serialnumber, gridWidth, gridHeight, mesh, meshF, indices, disabledTriangleArray,texImage,thumbImage,offset,0,0,0,0,0,0,false,isImportModel);
	}

	/**
	 * Inits the ProFaceImage with the generated data from the different constructors
	 *
	 * @param thumbImage If null default is inserted
	 * @param offset if null identity is inserted
	 */
	protected void init(int version, int date, int time, String serialnumber, int gridWidth, int gridHeight, Point3d[] mesh,
			Point3f[] meshF,int[] indices,boolean[] disabledTriangleArray,BufferedImage texImage, BufferedImage thumbImage,Matrix4d offset,
			double targetX,double targetY,double targetZ, double xrayTargetX,double xrayTargetY,double xrayTargetZ,boolean isCBVTSnapshot,boolean isImportModel) {
		
		m_Version = version;
		m_Date = date;
		m_Time = time;
		m_SerialNumber = serialnumber;

		m_GridWidth = gridWidth;
		m_GridHeight = gridHeight;
		// Arrays are kept by reference, so removeSinglePoints below nulls entries in the caller's
		// own mesh array.
		m_Mesh = mesh;
		m_MeshF = meshF;
		m_Indices = indices;

		m_DisabledTriangleArray = disabledTriangleArray;
		// The vertex flags are created only for non-import models with a triangle array. Without
		// them, cutData and resetCut skip the per-vertex recalculation.
		if (m_DisabledTriangleArray != null && !isImportModel) {
			m_DisabledVertexArray = new boolean[m_GridWidth * m_GridHeight];
		}

		m_TextureImage = texImage;

		m_ThumbImage = thumbImage;

		// texImage must be non-null. Any other image type is redrawn into 4-byte ABGR so that
		// removeAllBlackFromTexture can read the raster as a byte array with four bytes per pixel.
		if (m_TextureImage.getType() != BufferedImage.TYPE_4BYTE_ABGR) {
			BufferedImage temp = new BufferedImage(m_TextureImage.getWidth(),
					m_TextureImage.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
			Graphics2D g2 = temp.createGraphics();
			g2.drawImage(m_TextureImage, 0, 0, null);
			g2.dispose();
			m_TextureImage = temp;
		}

		m_TargetX = targetX;
		m_TargetY = targetY;
		m_TargetZ = targetZ;

		m_XRayTargetX = xrayTargetX;
		m_XRayTargetY = xrayTargetY;
		m_XRayTargetZ = xrayTargetZ;

		// Used the provided thumbnail image or use default one
		if (thumbImage == null) {
			// If the icon cannot be loaded, the message is logged and m_ThumbImage stays null.
			try {
				m_ThumbImage = ImageTools.iconToBufferedImage(ResImg.loadIcon("icon_proface.png"));
			} catch (Exception e) {
				RxLogWriter.writeLogMsg("ProFaceImage:init() - ProFace-thumbnail missing. Failed to set default thumbnail. - " + e.getMessage(), true);
			}
		}

		if (offset == null) {
			m_Offset = new Matrix4d();
			m_Offset.setIdentity();
		} else {
			m_Offset = offset;
		}
		m_IsCBVTSnapshot = isCBVTSnapshot;

		// Vertex flags are derived from the triangle flags first; points then removed from the
		// mesh by removeSinglePoints are not reflected in those flags.
		if (m_DisabledTriangleArray != null && !isImportModel) {
			calculateDisabledVertices();
			removeSinglePoints(m_Mesh);
		}
	}

	public int getVersion() {
		return m_Version;
	}

	@Override
	public int getGridWidth() {
		return m_GridWidth;
	}

	@Override
	public int getGridHeight() {
		return m_GridHeight;
	}

	public Point3d[] getCoordinates() {
		return m_Mesh;
	}

	@Override
	public BufferedImage getTexture() {
		return m_TextureImage;
	}

	/**
	 * Replaces pure black texels of the texture by a nearly black colour
	 *
	 */
	public void removeAllBlackFromTexture() {
	    if (m_TextureImage != null) {
	        DataBuffer db = m_TextureImage.getRaster().getDataBuffer();
	        byte[] data = ((DataBufferByte) db).getData();
	        // In ABGR byte order each pixel is A,B,G,R, so starting at 1 checks B, G and R and
	        // ignores alpha, and data[i+2] is the red byte. For example, FF 00 00 00 becomes FF 00
	        // 00 01. The bound keeps i+2 inside the array for the last pixel.
	        for (int i = 1; i < data.length - 2; i += 4){
	           if ((data[i]&0xFF) == 0x00 && (data[i+1]&0xFF) == 0x00 && (data[i+2]&0xFF) == 0x00){
	              data[i+2] = (byte)0x01;//change 00 00 00 -> 00 00 01 RGB  black removed
	           }
	        }
	     }
	}

	@Override
	public boolean isCBVTSnapshot() {
		return m_IsCBVTSnapshot;
	}

	public void setIsCBVTSnapshot(boolean value) {
		m_IsCBVTSnapshot = value;
	}
	
	/**
	 * Creates the necessary GeometryInfo for 3D-representation
	 */
	public GeometryInfo createGeometryInfo(boolean texture,Color3f[] colors) {

		// Remembered so that getShape3D and getAppearance later request or skip the texture.
		m_UseTexture = texture;

		int r = m_GridHeight;
		int c = m_GridWidth;

		Point3f nullPoint = new Point3f();
		// Missing points all map to the one local nullPoint object, which addIndex detects by
		// reference comparison rather than by value.
		m_Nodes = new Point3f[m_Mesh.length];
		for (int i = 0; i < m_Mesh.length; i++) {
			if (m_Mesh[i] == null) {
				m_Nodes[i] = nullPoint;
			} else {
				m_Nodes[i] = new Point3f(m_Mesh[i]);
			}
		}

		GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);

		// Sized for the worst case of two triangles of three indices per cell. An 80 x 80 grid
		// gives 6 * 79 * 79 = 37446 slots; the list is trimmed after the loop.
		int[] indices = new int[6 * (r - 1) * (c - 1)];
		int ic = 0;

		for (int i = 0; i < r - 1; i++) {
			for (int j = 0; j < c - 1; j++) {

				if (m_DisabledTriangleArray == null) {
					// The first triangle of cell (i,j) is (i,j+1),(i,j),(i+1,j) and the second is
					// (i+1,j+1),(i,j+1),(i+1,j). cutData recognises which triangle it was given
					// from this vertex order.
					ic = addIndex(nullPoint, ic, indices, m_Nodes, i * c + (j + 1), i * c + j, (i + 1) * c + j);
					ic = addIndex(nullPoint, ic, indices, m_Nodes, (i + 1) * c + (j + 1), i * c + (j + 1), (i + 1) * c + j);
				} else {
					// The flags of cell (i,j) sit at 2 * (i * (c - 1) + j) for the first triangle
					// and at the next index for the second.
					if (m_DisabledTriangleArray[2 * (i * (c - 1) + j)] == false) {
						ic = addIndex(nullPoint, ic, indices, m_Nodes, i * c + (j + 1), i * c + j, (i + 1) * c + j);
					}
					if (m_DisabledTriangleArray[2 * (i * (c - 1) + j) + 1] == false) {
						ic = addIndex(nullPoint, ic, indices, m_Nodes, (i + 1) * c + (j + 1), i * c + (j + 1), (i + 1) * c + j);
					}
				}

			}
		}

		int tc = ic / 3;
		// Keeps only the ic filled entries, so triangles skipped for missing or disabled points
		// leave no zero-index triangles behind.
		int[] trimmed = new int[ic];
		System.arraycopy(indices, 0, trimmed, 0, ic);
		indices = trimmed;

		Vector3f[] normals = new Vector3f[m_Nodes.length];
		for (int i = 0; i < m_Nodes.length; i++) {
			normals[i] = new Vector3f();
		}

		// normal() returns unit vectors, so each triangle adds equal weight to its three vertices
		// whatever its size. The sums are normalised below to give smooth per-vertex normals.
		for (int i = 0; i < ic; ) {
			int i1 = indices[i++];
			int i2 = indices[i++];
			int i3 = indices[i++];

			Vector3f n1 = normal(m_Nodes, i1, i2, i3);
			normals[i1].add(n1);
			normals[i2].add(n1);
			normals[i3].add(n1);
		}

		for (int i = 0; i < m_Nodes.length; i++) {
			normals[i].normalize();
		}

		// The same index list is used for coordinates, normals, colours and texture coordinates,
		// so colors must hold one entry per grid vertex.
		gi.setCoordinates(m_Nodes);
		gi.setCoordinateIndices(indices);
		gi.setNormals(normals);
		gi.setNormalIndices(indices);

		if (colors != null) {
			gi.setColors(colors);
			gi.setColorIndices(indices);
		}

		TexCoord2f[] texcoords = new TexCoord2f[m_Nodes.length];

		for (int i = 0; i < r; i++) {
			for (int j = 0; j < c; j++) {
				// u = j / c and v = i / r. With c = 80, the last column gets u = 79 / 80 = 0.9875,
				// so the texture edge is never reached exactly.
				texcoords[i * c + j] = new TexCoord2f((float) j / c, (float) i / r);
			}
		}

		gi.setTextureCoordinateParams(1, 2);
		gi.setTextureCoordinates(0, texcoords);
		gi.setTextureCoordinateIndices(0, indices);

		m_Normals = normals;
		// From here on, getIndices and getNormals return the lists built by this call.
		m_Indices = indices;

		// getNodes returns null after this call unless setNodes is used.
		m_Nodes = null;

		return gi;
	}

	public boolean[] getDisabledVerticesArray() {
		return m_DisabledVertexArray;
	}

	/**
	 * Marks a vertex disabled when any of the up to six triangles touching it is disabled. The
	 * corner, edge and interior branches keep cell lookups inside the grid. Both arrays must be
	 * allocated and the grid must be at least 2 x 2.
	 */
	protected void calculateDisabledVertices() {

		int r = m_GridHeight;
		int c = m_GridWidth;

		for (int i = 0; i < r; i++) {
			for (int j = 0; j < c; j++) {
				boolean isFullyConnected = true;
				if (i == 0) {
					if (j == 0) {
						// The top-left vertex belongs only to the first triangle of cell (0,0).
						if (m_DisabledTriangleArray[2 * (i * (c - 1) + j)]) {
							isFullyConnected = false;
						}
					} else if (j == c - 1) {
						// The top-right vertex belongs to both triangles of cell (0, c-2).
						if (m_DisabledTriangleArray[2 * (i * (c - 1) + (j - 1))]) {
							isFullyConnected = false;
						}
						if (m_DisabledTriangleArray[2 * (i * (c - 1) + (j - 1)) + 1]) {
							isFullyConnected = false;
						}
					} else {
						// A top-edge vertex touches both triangles of the cell to its left and the
						// first triangle of the cell to its right.
						if (m_DisabledTriangleArray[2 * (i * (c - 1) + (j - 1))]) {
							isFullyConnected = false;
						}
						if (m_DisabledTriangleArray[2 * (i * (c - 1) + (j - 1)) + 1]) {
							isFullyConnected = false;
						}
						if (m_DisabledTriangleArray[2 * (i * (c - 1) + j)]) {
							isFullyConnected = false;
						}
					}
				} else if (i == r - 1) {
					if (j == 0) {
						// The bottom-left vertex belongs to both triangles of cell (r-2, 0).
						if (m_DisabledTriangleArray[2 * ((i - 1) * (c - 1) + j)]) {
							isFullyConnected = false;
						}
						if (m_DisabledTriangleArray[2 * ((i - 1) * (c - 1) + j) + 1]) {
							isFullyConnected = false;
						}

					} else if (j == c - 1) {
						// The bottom-right vertex belongs only to the second triangle of cell
						// (r-2, c-2).
						if (m_DisabledTriangleArray[2 * ((i - 1) * (c - 1) + (j - 1)) + 1]) {
							isFullyConnected = false;
						}

					} else {
						if (m_DisabledTriangleArray[2 * ((i - 1) * (c - 1) + j)]) {
							isFullyConnected = false;
						}
						if (m_DisabledTriangleArray[2 * ((i - 1) * (c - 1) + j) + 1]) {
							isFullyConnected = false;
						}
						if (m_DisabledTriangleArray[2 * ((i - 1) * (c - 1) + (j - 1)) + 1]) {
							isFullyConnected = false;
						}
					}
				} else {
					if (j == 0) {
						// A left-edge vertex touches both triangles of the cell above and the
						// first triangle of its own cell.
						if (m_DisabledTriangleArray[2 * ((i - 1) * (c - 1) + j)]) {
							isFullyConnected = false;
						}
						if (m_DisabledTriangleArray[2 * ((i - 1) * (c - 1) + j) + 1]) {
							isFullyConnected = false;
						}
						if (m_DisabledTriangleArray[2 * (i * (c - 1) + j)]) {
							isFullyConnected = false;
						}
					} else if (j == c - 1) {
						if (m_DisabledTriangleArray[2 * (i * (c - 1) + (j - 1))]) {
							isFullyConnected = false;
						}
						if (m_DisabledTriangleArray[2 * (i * (c - 1) + (j - 1)) + 1]) {
							isFullyConnected = false;
						}
						if (m_DisabledTriangleArray[2 * ((i - 1) * (c - 1) + (j - 1)) + 1]) {
							isFullyConnected = false;
						}
					} else if (i > 0 && j > 0 && i < r - 1 && j < c - 1) {
						// An interior vertex touches six triangles: the second of cell (i-1,j-1),
						// both of cell (i,j-1), the first of cell (i,j) and both of cell (i-1,j).
						if (m_DisabledTriangleArray[2 * ((i - 1) * (c - 1) + (j - 1)) + 1]) {
							isFullyConnected = false;
						}
						if (m_DisabledTriangleArray[2 * (i * (c - 1) + (j - 1))]) {
							isFullyConnected = false;
						}
						if (m_DisabledTriangleArray[2 * (i * (c - 1) + (j - 1)) + 1]) {
							isFullyConnected = false;
						}
						if (m_DisabledTriangleArray[2 * (i * (c - 1) + j)]) {
							isFullyConnected = false;
						}
						if (m_DisabledTriangleArray[2 * ((i - 1) * (c - 1) + j) + 1]) {
							isFullyConnected = false;
						}
						if (m_DisabledTriangleArray[2 * ((i - 1) * (c - 1) + j)]) {
							isFullyConnected = false;
						}
					}
				}
				// Every entry is rewritten, so triangles re-enabled by resetCut re-enable their
				// vertices too.
				if (isFullyConnected) {
					m_DisabledVertexArray[i * c + j] = false;
				} else {
					m_DisabledVertexArray[i * c + j] = true;
				}
			}
		}
	}

	@Override
	public Point3f[] getNodes() {
		return m_Nodes;
	}

	@Override
	public Vector3f[] getNormals() {
		return m_Normals;
	}

	public Point3f getNullPoint() {
		return m_NullPoint;
	}

	/**
	 * Unit normal of (first - origin) x (second - origin); its direction follows the winding order
	 * of the three points.
	 */
	static Vector3f normal(Point3f origin, Point3f first, Point3f second) {

		Vector3f d1 = new Vector3f(first);
		Vector3f d2 = new Vector3f(second);
		Vector3f v = new Vector3f(origin);

		d1.sub(v);
		d2.sub(v);

		Vector3f n = new Vector3f();
		n.cross(d1, d2);
		n.normalize();

		return n;
	}

	/**
	 * Same computation for double points, converted to float vectors first.
	 */
	static Vector3f normal(Point3d origin, Point3d first, Point3d second) {

		Vector3f d1 = new Vector3f(first);
		Vector3f d2 = new Vector3f(second);
		Vector3f v = new Vector3f(origin);

		d1.sub(v);
		d2.sub(v);

		Vector3f n = new Vector3f();
		n.cross(d1, d2);
		n.normalize();

		return n;
	}

	public static Vector3f normal(Point3f[] nodes, int i, int j, int k) {
		return normal(nodes[i], nodes[j], nodes[k]);
	}

	public static Vector3f normal(Point3d[] nodes, int i, int j, int k) {
		return normal(nodes[i], nodes[j], nodes[k]);
	}

	/**
	 * Appends the triangle only when none of its corners is the null marker, and returns the new
	 * fill count. For example, i = 9 with all corners present writes slots 9 to 11 and returns 12.
	 */
	static int addIndex(Point3f nullPoint, int i, int[] indices, Point3f[] nodes, int i1, int i2, int i3) {
		if (nodes[i1] != nullPoint && nodes[i2] != nullPoint && nodes[i3] != nullPoint) {
			indices[i++] = i1;
			indices[i++] = i2;
			indices[i++] = i3;
		}
		return i;
	}

	/**
	 * Removes points that have too few neighbours from the mesh
	 */
	public void removeSinglePoints(Point3d[] mesh) {

		for (int i = 0; i < m_GridHeight; i++) {
			for (int j = 0; j < m_GridWidth; j++) {
				int index = (i * m_GridWidth) + j;

				// At least two neighbours, one above or below AND one to the left or right
				int neighbors = 0;

				int row1 = 0;
				int row2 = 0;
				int row3 = 0;
				int col1 = 0;
				int col3 = 0;

				if ((i - 1) >= 0) {
					if (mesh[index - m_GridWidth] != null) {
						neighbors++;
						row1++;
					}
				}

				if ((i - 1) >= 0 && (j + 1) < m_GridWidth) {
					if (mesh[index - m_GridWidth + 1] != null) {
						neighbors++;
						row1++;
						col3++;
					}
				}

				if ((j - 1) >= 0) {
					if (mesh[index - 1] != null) {
						neighbors++;
						row2++;
						col1++;
					}
				}

				if ((j + 1) < m_GridWidth) {
					if (mesh[index + 1] != null) {
						neighbors++;
						row2++;
						col3++;
					}
				}

				if ((i + 1) < m_GridHeight && (j - 1) >= 0) {
					if (mesh[index + m_GridWidth - 1] != null) {
						neighbors++;
						row3++;
						col1++;
					}
				}

				if ((i + 1) < m_GridHeight) {
					if (mesh[index + m_GridWidth] != null) {
						neighbors++;
						row3++;
					}
				}

				// A point is removed when it has fewer than two neighbours, none in the rows above
				// and below, or none in the columns left and right. For example, a point with only
				// left and right neighbours has neighbors = 2 but row1 = row3 = 0, so it is
				// removed.
				if (neighbors < 2
						|| ((row1 <= 0 && row3 <= 0) || (col1 <= 0 && col3 <= 0))) {
					// Works in place in row-major order, so a removal changes the checks for later
					// points in the same pass; earlier points are not revisited.
					mesh[index] = null;
				}
			}
		}

	}

	/**
	 * Wraps the geometry with read and write capabilities so the appearance and geometry can be
	 * swapped while the shape is live. The selection appearance is used only for a textured,
	 * uncoloured model with an active selection.
	 */
	protected Shape3D createShape(GeometryInfo gi,boolean fill,boolean shiny,Color c,boolean useTexture,boolean useColorMap) {
		Shape3D shape = new Shape3D(gi.getGeometryArray());
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_READ);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);
		shape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		shape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);

		if (useColorMap) {
			// If color map is present use no texture.
			useTexture = false;
		}

		Appearance appearance = null;
		if (m_IsSelectionActive && useTexture && !useColorMap) {
			appearance = getSelectionAppearance();
		} else {
			appearance = createAppearance(c, useTexture, fill, shiny,useColorMap,m_TextureImage);
		}
		shape.setAppearance(appearance);
		return shape;
	}
	public void setAdjustBrightnessContrastSharpness(boolean adjustBrightnessContrastSharpness)
	 {
	  m_AdjustBrightnessContrastSharpness=adjustBrightnessContrastSharpness;      
	 }
	 public boolean getAdjustBrightnessContrastSharpness()
	 {
	  return m_AdjustBrightnessContrastSharpness;      
	 }
	 public boolean getAdjustmentStarted()
	 {
	  return m_AdjustmentStarted;      
	 }
	 public void setAdjustmentStarted(boolean adjustmentStarted)
	 {
	  m_AdjustmentStarted=adjustmentStarted;      
	 }


	/**
	 * Builds the appearance for the given mode. A colour map disables texturing, and texture
	 * without shine uses no material, so the texture alone gives the colour.
	 */
	public Appearance createAppearance(Color c,boolean useTexture,boolean fill,boolean shiny,boolean useColorMap,BufferedImage textureImage) {
		Appearance ap = new Appearance();

		// A started adjustment switches the writable texture on for this appearance only
		setAdjustBrightnessContrastSharpness (false);
		if (getAdjustmentStarted())
		 {
		  setAdjustBrightnessContrastSharpness (true);
		  setAdjustmentStarted(false);
		 }



		if ((useTexture && !shiny) || useColorMap) {
			// If no shiny material needed do not set color material
			if (useColorMap) {
				// Unlit material with diffuse colour target, so vertex colours of the colour map
				// show unchanged.
				Material material = new Material();
				material.setColorTarget(Material.DIFFUSE);
				material.setLightingEnable(false);
				ap.setMaterial(material);
			}
		} else {
			// Lit material from colour c, which must be non-null here. Shininess is 127.5 for
			// shiny textured models and 2.5 otherwise, and specular is white.
			Material material = new Material();
			float r = c.getRed() / 255.0f;
			float g = c.getGreen() / 255.0f;
			float b = c.getBlue() / 255.0f;
			Color3f ambientColor = new Color3f(r, g, b);
			Color3f diffuseColor = new Color3f(r, g, b);
			Color3f specularColor = new Color3f(1.0f, 1.0f, 1.0f);
			if (shiny && useTexture) {
				material.setShininess(127.5f);
			} else {
				material.setShininess(2.5f);
			}
			material.setAmbientColor(ambientColor);
			material.setDiffuseColor(diffuseColor);
			material.setSpecularColor(specularColor);
			material.setCapability(Material.ALLOW_COMPONENT_READ);
			material.setCapability(Material.ALLOW_COMPONENT_WRITE);
			ap.setMaterial(material);
		}

		PolygonAttributes polygonAtt = new PolygonAttributes();
		// Both faces are drawn, and back-face normals are flipped so the inside of the surface is
		// lit as well.
		polygonAtt.setCullFace(PolygonAttributes.CULL_NONE);
		polygonAtt.setBackFaceNormalFlip(true);
		int mode = fill ? PolygonAttributes.POLYGON_FILL : PolygonAttributes.POLYGON_LINE;
		polygonAtt.setPolygonMode(mode);
		ap.setPolygonAttributes(polygonAtt);

		// The normal path textures with the textureImage argument (for example the selection
		// image) and REPLACE mode, so texels override the lit colour.
		if (useTexture && m_TextureImage != null && !useColorMap && getAdjustBrightnessContrastSharpness()==false) {
			TextureLoader loader = new TextureLoader(textureImage, TextureLoader.BY_REFERENCE | TextureLoader.Y_UP, null);
			Texture texture = loader.getTexture();
			texture.setBoundaryModeT(Texture.CLAMP);
			texture.setMagFilter(Texture2D.BASE_LEVEL_LINEAR);
			ap.setTexture(texture);
			TextureAttributes ta = new TextureAttributes();
			ta.setTextureMode(TextureAttributes.REPLACE);
			ap.setTextureAttributes(ta);
		}
		
		// The adjustment path always loads m_TextureImage, ignoring the argument, and uses
		// MODULATE mode. ALLOW_TEXTURE_WRITE lets the texture be replaced later on the live
		// appearance.
		if (useTexture && m_TextureImage != null && getAdjustBrightnessContrastSharpness()==true) {
			ap.setCapability(Appearance.ALLOW_TEXTURE_WRITE);
			TextureLoader loader = new TextureLoader(m_TextureImage, TextureLoader.BY_REFERENCE | TextureLoader.Y_UP);
			Texture2D texture = (Texture2D) loader.getTexture();
			ImageComponent2D imageComp = (ImageComponent2D) texture.getImage(0);
			BufferedImage bImage = imageComp.getImage();
			imageComp.set(bImage);

			// Allow writing the texture image
			texture.setCapability(7);

			texture.setBoundaryModeT(Texture.CLAMP);
			texture.setMagFilter(Texture2D.BASE_LEVEL_LINEAR);
			texture.setImage(0, imageComp);

			ap.setTexture(texture);
			TextureAttributes ta = new TextureAttributes();
			ta.setTextureMode(TextureAttributes.MODULATE);
			ap.setTextureAttributes(ta);
		}

		// Vertex colours are honoured only when a colour map is used.
		if (!useColorMap) {
			RenderingAttributes ra = new RenderingAttributes();
			ra.setIgnoreVertexColors(true);
			ap.setRenderingAttributes(ra);
		} else {
			RenderingAttributes ra = new RenderingAttributes();
			ra.setIgnoreVertexColors(false);
			ap.setRenderingAttributes(ra);
		}

		ColoringAttributes coloringAtt = new ColoringAttributes();
		if (useColorMap) {
			// Flat shading gives each triangle of the colour map a single colour.
			coloringAtt.setShadeModel(ColoringAttributes.SHADE_FLAT);
		} else {
			coloringAtt.setShadeModel(ColoringAttributes.NICEST);
		}
		ap.setColoringAttributes(coloringAtt);

		return ap;
	}

	@Override
	public boolean[] getDisabledTriangleArray() {
		return m_DisabledTriangleArray;
	}

	@Override
	public void setDisabledTriangleArray(boolean[] array) {
		m_DisabledTriangleArray = array;
	}

	/**
	 * Antialiased points of the given size, in a fixed colour with components from 0 to 1.
	 */
	private Appearance createPointAppearance(float r,float g,float b,float pointSize) {
		Appearance appear = new Appearance();

		PointAttributes pointAttributes = new PointAttributes();
		pointAttributes.setPointSize(pointSize);
		pointAttributes.setPointAntialiasingEnable(true);
		appear.setPointAttributes(pointAttributes);

		ColoringAttributes ca = new ColoringAttributes();
		ca.setColor(r, g, b);
		appear.setColoringAttributes(ca);

		return appear;
	}

	@Override
	public Shape3D getShape3D() {
		// Each call rebuilds the geometry, so current cut flags and removed points show in the new
		// shape. It returns null when there is no mesh, or when a texture is wanted but missing.
		if (m_Mesh == null) {
			return null;
		}
		if (m_UseTexture && m_TextureImage == null) {
			return null;
		} else {
			GeometryInfo gi = createGeometryInfo(m_UseTexture,null);
			boolean useColorMap = false;
			Shape3D shape = createShape(gi,m_Fill,m_Shiny,m_Color,m_UseTexture,useColorMap);
			shape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
			shape.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_READ);
			shape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
			shape.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);
			shape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
			shape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
			return shape;
		}
	}


	@Override
	public Shape3D getShape3D(Color3f[] colors) {
		if (m_Mesh == null) {
			return null;
		}
		if (m_UseTexture && m_TextureImage == null) {
			return null;
		} else {
			GeometryInfo gi = createGeometryInfo(m_UseTexture, colors);
			boolean useColorMap = true;
			// The colour is irrelevant here because the colour map branch of createAppearance does
			// not read it.
			Shape3D shape = createShape(gi, m_Fill, m_Shiny, Color.BLACK, m_UseTexture, useColorMap);
			shape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
			shape.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_READ);
			shape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
			shape.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);
			shape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
			shape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
			return shape;
		}
	}

	@Override
	public Appearance getAppearance() {
		// Returns null whenever the texture image is missing, even when the texture is not in use.
		if (m_TextureImage == null) {
			return null;
		}

		Appearance ap = null;
		if (m_IsSelectionActive && m_UseTexture && !m_UseColorMap) {
			ap = getSelectionAppearance();
		} else {
			ap = createAppearance(m_Color, m_UseTexture, m_Fill, m_Shiny,m_UseColorMap,m_TextureImage);
		}

		return ap;
	}

	@Override
	public String getModelType() {
		return "PROFACE";
	}

	@Override
	public Matrix4d getResetOffset() {
		return m_ResetOffset;
	}

	@Override
	public Point3d[] getMesh() {
		return m_Mesh;
	}

	@Override
	public Point3f[] getMeshF() {
		return m_MeshF;
	}

	@Override
	public int[] getIndices() {
		return m_Indices;
	}

	@Override
	public boolean getTextureSupport() {
		return true;
	}

	@Override
	public Point3d[] getPointsInSelection() {
		// Returns new Point3d copies, skipping null points and disabled vertices. It counts in a
		// first pass to size the array and fills it in a second pass. Without a selection, the
		// whole mesh is used.
		Point3d[] selection = null;
		if (m_SelectionIndices != null) {
			// Any points of ROI -> remove disabled ones
			int count = 0;
			for (int i = 0; i < m_SelectionIndices.length; i++) {
				if (m_Mesh[m_SelectionIndices[i]] != null && (m_DisabledVertexArray == null || m_DisabledVertexArray[m_SelectionIndices[i]] == false)) {
					count++;
				}
			}
			selection = new Point3d[count];

			int index = 0;
			for (int i = 0; i < m_SelectionIndices.length; i++) {
				if (m_Mesh[m_SelectionIndices[i]] != null && (m_DisabledVertexArray == null || m_DisabledVertexArray[m_SelectionIndices[i]] == false)) {
					selection[index++] = new Point3d(m_Mesh[m_SelectionIndices[i]]);
				}
			}
		} else {
			// All mesh points -> remove disabled ones
			int count = 0;
			for (int i = 0; i < m_Mesh.length; i++) {
				if (m_Mesh[i] != null && (m_DisabledVertexArray == null || m_DisabledVertexArray[i] == false)) {
					count++;
				}
			}
			selection = new Point3d[count];

			int index = 0;
			for (int i = 0; i < m_Mesh.length; i++) {
				if (m_Mesh[i] != null && (m_DisabledVertexArray == null || m_DisabledVertexArray[i] == false)) {
					selection[index++] = new Point3d(m_Mesh[i]);
				}
			}
		}

		return selection;
	}

	@Override
	public void setPointsInSelection(int[] indices,boolean eraserOperation) {
		// Eraser mode subtracts the indices. Otherwise the first call stores the array by
		// reference, and later calls append only indices not already selected. For example, {3,5}
		// plus {5,7} gives {3,5,7}. Duplicates inside indices itself are kept.
		if (eraserOperation) {
			erasePointSelection(indices);
		} else if (m_SelectionIndices == null) {
			m_SelectionIndices = indices;
		} else {
			boolean[] removeIndices = new boolean[indices.length];
			Arrays.fill(removeIndices, false);
			int trueCount = 0;
			for (int i = 0; i < indices.length; i++) {
				for (int j = 0; j < m_SelectionIndices.length; j++) {
					if (indices[i] == m_SelectionIndices[j]) {
						removeIndices[i] = true;
						trueCount++;
						break;
					}
				}
			}
			// Holds the new indices minus those already selected; when none match, the argument
			// array is used directly.
			int[] newIndices = new int[indices.length - trueCount];

			if (trueCount > 0) {
				int j = 0;
				for (int i = 0; i < removeIndices.length; i++) {
					if (removeIndices[i] == false) {
						newIndices[j] = indices[i];
						j++;
					}
				}
			} else {
				newIndices = indices;
			}

			// Append selection

			int[] tempIndices = new int[m_SelectionIndices.length];
			System.arraycopy(m_SelectionIndices, 0, tempIndices, 0, m_SelectionIndices.length);

			m_SelectionIndices = new int[tempIndices.length + newIndices.length];
			System.arraycopy(tempIndices, 0, m_SelectionIndices, 0, tempIndices.length);
			System.arraycopy(newIndices, 0, m_SelectionIndices, tempIndices.length, newIndices.length);
		}
	}

	/**
	 * Keeps the order of the remaining selection. For example, {3,5,7} erased by {5,9} gives
	 * {3,7}. Erasing everything leaves an empty array rather than null, and without a selection
	 * nothing happens.
	 */
	private void erasePointSelection(int[] indices) {
		if (m_SelectionIndices != null) {
			boolean[] removeIndices = new boolean[m_SelectionIndices.length];
			Arrays.fill(removeIndices, false);
			int trueCount = 0;
			for (int i = 0; i < m_SelectionIndices.length; i++) {
				for (int j = 0; j < indices.length; j++) {
					if (indices[j] == m_SelectionIndices[i]) {
						removeIndices[i] = true;
						trueCount++;
						break;
					}
				}
			}
			if (trueCount > 0) {
				// Difference selection
				int[] tempIndices = new int[m_SelectionIndices.length];
				System.arraycopy(m_SelectionIndices, 0, tempIndices, 0, m_SelectionIndices.length);

				m_SelectionIndices = new int[tempIndices.length - trueCount];

				if (trueCount > 0) {
					int j = 0;
					for (int i = 0; i < removeIndices.length; i++) {
						if (removeIndices[i] == false) {
							m_SelectionIndices[j] = tempIndices[i];
							j++;
						}
					}
				}
			}
		}
	}

	@Override
	public void clearPointSelection() {
		m_SelectionIndices = null;
	}

	@Override
	public int[] getIndicesInSelection() {
		return m_SelectionIndices;
	}

	@Override
	public boolean getShowSelectionAsAppearance() {
		return true;
	}

	@Override
	public boolean getSupportsROIOperations() {
		return true;
	}

	/**
	 * Creates an appearance whose texture shows the selected points as translucent squares
	 */
	protected Appearance getSelectionAppearance() {

		if (m_TextureImage == null) {
			return null;
		}

		int[] selectionIndices = m_SelectionIndices;
		// With no selection, every non-null grid point is treated as selected.
		if (m_SelectionIndices == null) {
			// Create selection consisting of all points
			int count = 0;
			for (int i = 0; i < m_GridHeight; i++) {
				for (int j = 0; j < m_GridWidth; j++) {
					int index = (i * m_GridWidth) + j;
					if (m_Mesh[index] != null) {
						count++;
					}
				}
			}
			selectionIndices = new int[count];
			count = 0;
			for (int i = 0; i < m_GridHeight; i++) {
				for (int j = 0; j < m_GridWidth; j++) {
					int index = (i * m_GridWidth) + j;
					if (m_Mesh[index] != null) {
						selectionIndices[count++] = index;
					}
				}
			}
		}

		// Draw squares in the selection colour at selected points
		BufferedImage biSelection = new BufferedImage(m_TextureImage.getWidth(), m_TextureImage.getHeight(),
				BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g2d = (Graphics2D) biSelection.getGraphics();

		g2d.drawImage(m_TextureImage, 0, 0, null);

		// Each square is blended at 35% opacity over the texture copy; m_TextureImage itself is
		// not changed.
		Composite c = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.35F);
		g2d.setComposite(c);

		// Pixels per grid step, taken from the width and used for both axes. For example, 800 px
		// over 80 columns gives 10, so index 165 maps to x = 5, y = 2 and a 10 x 10 square at (45,
		// 15).
		int factor = m_TextureImage.getWidth() / getGridWidth();
		int sideLen = factor;

		for (int i = 0; i < selectionIndices.length; i++) {
			g2d.setColor(m_SelectionColor);
			int x = selectionIndices[i] % getGridWidth();
			int y = selectionIndices[i] / getGridWidth();
			g2d.fillRect((x * factor) - (sideLen / 2), (y * factor) - (sideLen / 2), sideLen, sideLen);
		}
		g2d.dispose();


		// The painted copy reaches the texture only through the normal path of createAppearance,
		// not through the adjustment path.
		Appearance ap = createAppearance(m_Color, m_UseTexture, m_Fill, m_Shiny,m_UseColorMap,biSelection);

		return ap;
	}

	@Override
	public Shape3D getSelectionShape3D(Color color) {
		// Returns null when there is no selection or when no selected index points at an existing
		// mesh point.
		GeometryArray pointArray = createSelectionGeometryInfo();
		if (pointArray == null) {
			return null;
		}
		Shape3D selectionShape = new Shape3D(pointArray, createPointAppearance(color.getRed() / 255f, color.getGreen() / 255f, color.getBlue() / 255f,5.0f));
		selectionShape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		selectionShape.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_READ);
		selectionShape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		selectionShape.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);
		selectionShape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		selectionShape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		return selectionShape;
	}

	public GeometryArray createSelectionGeometryInfo() {

		// Empty and null selections produce no geometry, so callers get null instead of an empty
		// PointArray.
		if (m_SelectionIndices == null  || m_SelectionIndices.length == 0) {
			return null;
		}

		ArrayList<Point3d> points = new ArrayList<Point3d>();
		int counter = 0;
		for (int i = 0; i < m_Mesh.length; i++) {
			if (m_Mesh[i] != null) {
				counter++;
			}
		}

		counter = 0;
		for (int i = 0; i < m_GridHeight; i++) {
			for (int j = 0; j < m_GridWidth; j++) {
				int index = (i * m_GridWidth) + j;
				if (m_Mesh[index] != null) {
					points.add(m_Mesh[index]);
				}
			}
		}

		// Points follow the selection order. An index pointing at a removed mesh point is
		// skipped.
		ArrayList<Point3d> selected = new ArrayList<Point3d>();
		for (int i = 0; i < m_SelectionIndices.length; i++) {
			if (m_Mesh[m_SelectionIndices[i]] != null) {
				selected.add(m_Mesh[m_SelectionIndices[i]]);
			}
		}
		if (selected.isEmpty()) {
			return null;
		}
		Point3d[] pointsArr = selected.toArray(new Point3d[selected.size()]);

		PointArray pa = new PointArray(pointsArr.length, PointArray.COORDINATES);
		pa.setCoordinates(0, pointsArr);
		return pa;

	}

	@Override
	public void cutData(int[] triangles) {
		if (m_DisabledTriangleArray == null) {
			return;
		}
		boolean[] disabledTriangles = m_DisabledTriangleArray;
		int row = 0;
		int col = 0;
		for (int i = 0; i < triangles.length / 3; i++) {
			// The first triangle starts at (i,j+1) and ends at (i+1,j), so its first index is
			// smaller than its third; the second starts at (i+1,j+1), which is larger. With width
			// 80 and cell (2,5), the first triangle 166,..,245 sets flag 2 * (2 * 79 + 5) = 326,
			// and the second triangle 246,..,245 sets 327.
			if (triangles[3 * i] < triangles[3 * i + 2]) {
				// First triangle of the cell: 0. vertex is upper right vertex
				row = triangles[3 * i] / m_GridWidth;
				col = (triangles[3 * i] % m_GridWidth) - 1;
				disabledTriangles[2 * (row * (m_GridWidth - 1) + col)] = true;
			} else {
				// Second triangle of the cell: 0. vertex is bottom right vertex
				row = (triangles[3 * i] / m_GridWidth) - 1;
				col = (triangles[3 * i] % m_GridWidth) - 1;
				disabledTriangles[2 * (row * (m_GridWidth - 1) + col) + 1] = true;
			}
		}

		// Mark vertices of disabled triangles as disabled
		if (m_DisabledVertexArray != null) {
			// Recomputes all vertex flags so that the vertices of newly cut triangles drop out of
			// the point selection.
			calculateDisabledVertices();
		}
		m_IsCutDirty = true;
	}

	/**
	 * Reactivates all triangles and all their vertices
	 *
	 */
	@Override
	public void resetCut() {
		if (m_DisabledTriangleArray == null) {
			return;
		}
		// Re-enables every triangle; missing mesh points remain excluded by createGeometryInfo.
		Arrays.fill(m_DisabledTriangleArray, false);
		if (m_DisabledVertexArray != null) {
			calculateDisabledVertices();
		}
		m_IsCutDirty = true;
	}

	public boolean isCutDirty() {
		return m_IsCutDirty;
	}

	public void setOffset(Matrix4d offset) {
		// Singular or null matrices are ignored. Values are copied into the existing m_Offset,
		// which may be the matrix the caller passed to the constructor, so any holder of that
		// object sees the change.
		if (offset != null && offset.determinant() != 0) {
			// Only non-singular matrices are accepted
			m_Offset.set(offset);
		}
	}

	/**
	 *   Getters for the target and x-ray target coordinates.
	 */
	public double getTargetX() {
		return m_TargetX;
	}
	public double getTargetY() {
		return m_TargetY;
	}
	public double getTargetZ() {
		return m_TargetZ;
	}
	public double getXRayTargetX() {
		return m_XRayTargetX;
	}
	public double getXRayTargetY() {
		return m_XRayTargetY;
	}
	public double getXRayTargetZ() {
		return m_XRayTargetZ;
	}


	/**
	 * Replaces the float node array, which createGeometryInfo otherwise leaves null.
	 */
	public void setNodes(Point3f[] nodes) {
		m_Nodes = nodes;
	}

}
