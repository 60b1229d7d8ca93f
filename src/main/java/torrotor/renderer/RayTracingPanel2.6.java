package torrotor.renderer;

import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.Shape3D;
import javax.swing.JPanel;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

// This file shows one part of the RayTracingPanel2 class. This part covers interpolating
// neighbouring image samples, building the outline geometry of the volume, and setting up
// the Java 3D triangle buffers used for rendering.
public class RayTracingPanel2 extends JPanel {

  private double m_RealSizeX, m_RealSizeY, m_RealSizeZ;

  protected boolean[] m_AlphaImg;
  private int m_BufImgWidth, m_BufImgHeight;
  public int[] image;
  protected volatile double[] m_HitBuffer;
  protected volatile double[] m_DepthBuffer;
  public volatile short[] m_GrayBuffer;
  private double m_VolumeRay_2;
  private double m_XLimit, m_YLimit, m_ZLimit;
  protected int[] m_PseudoLUT = new int[256];
  public short[] m_LUT = new short[4096];

  private J3DPanelRT m_J3DPanel;
  private IndexedTriangleArray m_TriangleArray;
  private int[] m_TriangleIndices;
  private QuadMask m_QuadMask;
  public boolean m_UseJ3DRendering = true;

  private float[] m_Normals;
  private boolean m_OpenGLRendering = true;

  Vector3d[] m_NormalBuf;

  /**
   * Fills pixel doffset with the average of two neighbouring samples: hit point, normal, depth,
   * gray value, colour and alpha. Each hit-buffer pixel takes three doubles, so pixel n starts at
   * index 3n.
   */
  private void imageInterpol(int doffset, int soffset1, int soffset2) {
    int off1 = soffset1 * 3;
    int off2 = soffset2 * 3;
    int off3 = doffset * 3;
    m_HitBuffer[off3 + 2] = (m_HitBuffer[off1 + 2] + m_HitBuffer[off2 + 2]) / 2;
    m_HitBuffer[off3 + 1] = (m_HitBuffer[off1 + 1] + m_HitBuffer[off2 + 1]) / 2;
    m_HitBuffer[off3 + 0] = (m_HitBuffer[off1 + 0] + m_HitBuffer[off2 + 0]) / 2;

    m_NormalBuf[doffset].x = (m_NormalBuf[soffset1].x + m_NormalBuf[soffset2].x) / 2;
    m_NormalBuf[doffset].y = (m_NormalBuf[soffset1].y + m_NormalBuf[soffset2].y) / 2;
    m_NormalBuf[doffset].z = (m_NormalBuf[soffset1].z + m_NormalBuf[soffset2].z) / 2;
    // Averaging two unit normals shortens the result, so it is rescaled to unit length.
    m_NormalBuf[doffset].normalize();

    // The hit buffer stores each sample in the order (y, z, x), so matrix row terms pair m00 with
    // slot 2, m01 with slot 0 and m02 with slot 1.
    m_DepthBuffer[doffset] = m_VolumeRay_2
      - (m_COItoWorld.m00 * (m_HitBuffer[off3 + 2] - m_XLimit)
        + m_COItoWorld.m01 * (m_HitBuffer[off3 + 0] - m_YLimit)
        + m_COItoWorld.m02 * (m_HitBuffer[off3 + 1] - m_ZLimit)
      );
    short gray = (short) ((m_GrayBuffer[soffset1] + m_GrayBuffer[soffset2]) / 2);
    // Negative averages are clamped to 0 so the LUT is never indexed below zero.
    if (gray < 0)
      gray = 0;
    m_GrayBuffer[doffset] = gray;
    // Values past the end of the LUT use its last entry.
    if(gray < m_LUT.length)
      gray = m_LUT[gray & 0xffff];
    else
      gray = m_LUT[m_LUT.length-1];
    // The 12-bit LUT output is shifted down to an 8-bit pseudo-colour index; for example, 4095 >>
    // 4 = 255.
    image[doffset] = m_PseudoLUT[(gray >> 4) & 0xff];
    m_AlphaImg[doffset] = false;
  }

  Matrix4d m_COItoWorld;

  /**
   * Builds the 12 edges of the volume box as 24 endpoints taken in pairs. Indices 0-7 hold the
   * edges along Y, 8-15 the edges along X, and 16-23 the edges along Z.
   */
  private LineArray getVOIShapeGeometry() {
    Point3d plaPts[] = new Point3d[24];
    plaPts[0] = new Point3d(m_RealSizeX, 0, m_RealSizeZ);
    plaPts[1] = new Point3d(m_RealSizeX, m_RealSizeY, m_RealSizeZ);
    plaPts[2] = new Point3d(m_RealSizeX, m_RealSizeY, 0);
    plaPts[3] = new Point3d(m_RealSizeX, 0, 0);
    plaPts[4] = new Point3d(0, 0, m_RealSizeZ);
    plaPts[5] = new Point3d(0, m_RealSizeY, m_RealSizeZ);
    plaPts[6] = new Point3d(0, m_RealSizeY, 0);
    plaPts[7] = new Point3d(0, 0, 0);

    plaPts[8] = new Point3d(m_RealSizeX, m_RealSizeY, m_RealSizeZ);
    plaPts[9] = new Point3d(0, m_RealSizeY, m_RealSizeZ);
    plaPts[10] = new Point3d(m_RealSizeX, m_RealSizeY, 0);
    plaPts[11] = new Point3d(0, m_RealSizeY, 0);
    plaPts[12] = new Point3d(m_RealSizeX, 0, m_RealSizeZ);
    plaPts[13] = new Point3d(0, 0, m_RealSizeZ);
    plaPts[14] = new Point3d(m_RealSizeX, 0, 0);
    plaPts[15] = new Point3d(0, 0, 0);

    plaPts[16] = new Point3d(m_RealSizeX, m_RealSizeY, 0);
    plaPts[17] = new Point3d(m_RealSizeX, m_RealSizeY, m_RealSizeZ);
    plaPts[18] = new Point3d(m_RealSizeX, 0, 0);
    plaPts[19] = new Point3d(m_RealSizeX, 0, m_RealSizeZ);
    plaPts[20] = new Point3d(0, m_RealSizeY, 0);
    plaPts[21] = new Point3d(0, m_RealSizeY, m_RealSizeZ);
    plaPts[22] = new Point3d(0, 0, 0);
    plaPts[23] = new Point3d(0, 0, m_RealSizeZ);

    LineArray pla = new LineArray(24, LineArray.COORDINATES);
    pla.setCoordinates(0, plaPts);
    return pla;
  }

  private void refreshJava3DBuffers() {
    if (!m_UseJ3DRendering || !m_OpenGLRendering)
      return;
    // Each grid quad becomes two triangles of three indices each. For example, a 4x3 image gives
    // 3*2 quads and 36 indices.
    int size = (m_BufImgWidth - 1) * (m_BufImgHeight - 1) * 6;
    int triangleCount = (m_BufImgWidth - 1) * (m_BufImgHeight - 1) * 2;
    int trueSize = m_BufImgWidth * m_BufImgHeight;
    // The array is rebuilt only when the pixel count changes. Otherwise the same geometry keeps
    // referencing the reused buffers.
    if (m_TriangleArray == null || m_TriangleArray.getVertexCount() != trueSize) {
      // by-reference coordinates and normals with by-reference coordinate indices
      m_TriangleArray = new IndexedTriangleArray(trueSize, 8835, size);
      m_TriangleArray.setCapability(19);
    }// if

    //
    // Setup the coordinate indices
    //
    if (m_TriangleIndices == null || m_TriangleIndices.length != size) {
      m_TriangleIndices = new int[size];
    }

    // The coordinates point straight at the hit buffer, so it must hold trueSize*3 doubles.
    m_TriangleArray.setCoordRefDouble(m_HitBuffer);
    m_TriangleArray.setCoordIndicesRef(m_TriangleIndices);

    //Allocate the normal array
    if (m_Normals == null || m_Normals.length != trueSize * 3) {
      m_Normals = new float[trueSize * 3];
    }//if

    m_TriangleArray.setNormalRefFloat(m_Normals);

    m_QuadMask = new QuadMask(m_TriangleArray);

    if (m_J3DPanel != null) {

      Shape3D shape = m_J3DPanel.getMaskShape();
      // The old geometry is removed first so the shape draws only the current triangle array.
      shape.removeAllGeometries();
      shape.addGeometry(m_TriangleArray);

    }//if

  }//refreshJava3DBuffers

}//class RayTracingPanel2
