package torrotor.renderer;
import javax.swing.JPanel;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4d;

/**
 * Panel that lights a ray-traced image and an optional threshold surface per pixel into
 * imageLight, split by rows across m_CPUcount threads.
 */
public class RayTracingPanel2 extends JPanel {

  private Vector4d m_EYE;

  protected int m_Threshold2 = 600,
          m_ThresholdColor = 0xFFAAAA;
  protected double m_ThresholdTransparency = 0.5D;
  protected boolean m_ThresholdFaint = false;
  public boolean m_NeedToTrace = true;
  int m_Smoothing = 0;
  public int m_RendMode = 2;

  int m_LightMode = 0;
  Vector3f m_Light = new Vector3f( -1.0f, 0.0f, 0.0f);
  Vector3d m_LightH = new Vector3d( -1.0D, 0.1D, 0.2D);//Half-way vector - normalized vector of direction of sight + directional light vector
  protected boolean[] m_AlphaImg;
  private int m_BufImgWidth, m_BufImgHeight;
  public int[] image,
          image2,
          imageLight;
  protected volatile double[] m_HitBuffer, //RT image data - buffer of hit vectors X Y Z
          m_HitBuffer2,
          m_DepthBuffer,
          m_DepthBuffer2;
  private double m_CurPan,
          m_CurTilt,
          m_CurLightPan,
          m_CurLightTilt,
          m_XLimit,
          m_YLimit,
          m_ZLimit;
  public boolean m_FastRendering = false;
  double[] w = new double[2];
  private int m_CPUcount = 1;
  private volatile double maxDistance;
  Vector3d[] m_NormalBuf,
          m_NormalBuf2,
          m_AveNormalBuf;
  double[] m_Angles;

  /**
   * Shades rows starth to stoph-1 for this thread; the first and last rows and columns are skipped
   * because each pixel reads its four neighbours. With height 101 and 4 CPUs, batch is 25 and
   * thread 1 covers rows 26 to 50; any remainder rows past the last batch are not shaded.
   */
  public void drawSurface(int thread) {
    int fnbl = m_BufImgHeight * m_BufImgWidth,
            height = m_BufImgHeight - 1,
            width = m_BufImgWidth - 1,
            batch = height / m_CPUcount,
            starth = thread == 0 ? 1 : 1 + thread * batch,
            stoph = (starth + batch) > height ? height : starth + batch,
            nbl0 = starth * m_BufImgWidth,
            nbl = stoph * m_BufImgWidth;

    boolean nonormals = false;
    // Modes 0 and 1 copy the unlit image straight through, with no lighting.
    if (m_RendMode == 0 || m_RendMode == 1) {
      for (int i = nbl0; i < nbl; i++) {
        imageLight[i] = image[i];
      }
      return;
    }
    // Clearing starts one row after nbl0, so the first row of this thread's band keeps its old
    // value until the shading loop writes it.
    for (int i = nbl0 + m_BufImgWidth; i < nbl; i++) {
      imageLight[i] = 0;//CLEAR
    }

    double dX = 0.0D,
             dY = 0.0D,
             dZ = 0.0D;
    Matrix4d tmpMat = new Matrix4d();
    tmpMat.setIdentity();
    Vector3d H = new Vector3d( -1.0D, 0.1D, 0.2D);
    H.normalize();
    Matrix4d rotZ2 = null,
            rotY2 = null;
    if (m_LightMode == 2) {
      rotZ2 = MatrixOp.rotateZ(m_CurLightPan, null);
      rotY2 = MatrixOp.rotateY(m_CurLightTilt, null);
    } else {
      // Unless light mode 2 gives its own light angles, the light follows the view pan and tilt.
      rotZ2 = MatrixOp.rotateZ(m_CurPan, null);
      rotY2 = MatrixOp.rotateY(m_CurTilt, null);
    }

    tmpMat.mul(rotZ2, rotY2);

    // The light points against the rotated x axis, the first column of the pan and tilt rotation.
    m_Light.x = -(float) tmpMat.m00;
    m_Light.y = -(float) tmpMat.m10;
    m_Light.z = -(float) tmpMat.m20;
    // Rotates the fixed half-way vector by the same matrix, so the highlight moves with the view
    // or the light.
    dX = tmpMat.m00 * H.x + tmpMat.m01 * H.y + tmpMat.m02 * H.z;
    dY = tmpMat.m10 * H.x + tmpMat.m11 * H.y + tmpMat.m12 * H.z;
    dZ = tmpMat.m20 * H.x + tmpMat.m21 * H.y + tmpMat.m22 * H.z;
    H.x = dX;
    H.y = dY;
    H.z = dZ;
    // Light mode 1 keeps the stored half-way vector, and the copy below then writes it back
    // unchanged.
    if (m_LightMode == 1) {
      H = m_LightH;
    }
    m_LightH.x = H.x;
    m_LightH.y = H.y;
    m_LightH.z = H.z;

    Vector3d normal = new Vector3d(),
            p1 = new Vector3d(),
            p2 = new Vector3d(),
            p3 = new Vector3d(),
            p4 = new Vector3d(),
            p5 = new Vector3d();
    Vector3d differenceVector1 = new Vector3d(),
            differenceVector2 = new Vector3d(),
            differenceVector3 = new Vector3d(),
            differenceVector4 = new Vector3d();
    double d1 = 0.0D,
            d2 = 0.0D,
            d3 = 0.0D,
            d4 = 0.0D,
            d5 = 0.0D,
            d6 = 0.0D,
            d7 = 0.0D,
            d8 = 0.0D,
            d9 = 0.0D,
            d01 = 0.0D,
            d02 = 0.0D,
            d03 = 0.0D,
            d04 = 0.0D,
            d05 = 0.0D,
            d06 = 0.0D,
            d07 = 0.0D,
            d08 = 0.0D,
            d09 = 0.0D,
            phong = 0.0D;
    double Ka,
            Kd,
            Ks,
            K1,
            K2;
    // Ambient, diffuse, specular and depth constants for each render mode; the depth divisor is K1
    // + K2 * depth / maxDistance, so farther hits come out darker.
    switch (m_RendMode) {
      case 5:
        Ka = 0.1D;
        Kd = 1.0D;
        Ks = 0.3D;
        K1 = 0.6D;
        K2 = 1.45D;
        break;
      case 2:
        Ka = 0.33D;
        Kd = 0.55D;
        Ks = 0.12D;
        K1 = 0.22D;
        K2 = 1.15D;
        break;
      case 4:
        Ka = 0.33D;
        Kd = 0.55D;
        Ks = 0.82D;
        K1 = 0.22D;
        K2 = 1.15D;
        break;
      default:
        Ka = 0.6D;
        Kd = 0.65D;
        Ks = 0.35D;
        K1 = 0.32D;
        K2 = 1.35D;
    }
    double Ka2,
            Kd2,
            Ks2,
            K12,
            K22;
    if (m_ThresholdFaint) {
      Ka2 = 0.6D;
      Kd2 = 0.65D;
      Ks2 = 0.35D;
      K12 = 0.32D;
      K22 = 1.35D;
    } else {
      Ka2 = 0.13D;
      Kd2 = 0.45D;
      Ks2 = 0.65D;
      K12 = 0.32D;
      K22 = 1.35D;
    }
    double Dx = 0.0D,
            diffusePart = 0.0D,
            specularPart = 0.0D,
            difPlusSpec = 0.0D,
            depthPart = 0.0D,
            greenphong,
            bluephong,
            redphong,
            greenphong2,
            bluephong2,
            redphong2;
    redphong = greenphong = bluephong = redphong2 = greenphong2 = bluephong2 = 0.0D;

    int phongpos = -1,
            phongpos2 = -1;
    Vector3d L = new Vector3d(m_Light);
    double red;
    double blue;
    double green;
    boolean st = false, rt = false;

    double rtred, rtblue, rtgreen;
    // mixst is the threshold surface's share of the colour and mixrt the ray-traced share. A
    // transparency of 0.5 gives 0.5 each; 0 or 1 would leave one share at zero, so it is raised to
    // 0.01 to keep the reciprocals below finite.
    double mixst = 1.0D - m_ThresholdTransparency,
            mixrt = 1.0D - mixst,
            imixst,
            imixrt;
    if (mixst == 0) {
      mixst = 0.01D;
    }
    if (mixrt == 0) {
      mixrt = 0.01D;
    }
    // In faint mode the ray-traced image keeps full weight under the threshold surface.
    if (m_ThresholdFaint) {
      mixrt = 1.0f;
    }
    imixst = 1.0D / mixst;
    imixrt = 1.0D / mixrt;
    double stblue, stgreen, stred;
    stred = (m_ThresholdColor & 0x00FF0000) >> 16;
    stgreen = (m_ThresholdColor & 0x0000FF00) >> 8;
    stblue = (m_ThresholdColor & 0x000000FF) >> 0;

    //Render smooth surface
    if (m_NeedToTrace) {
      if (m_Threshold2 > 0 && m_HitBuffer2 != null) {
        for (int i = starth; i < stoph; i++) {
          for (int j = 1; j < width; j++) {
            int ioffset = i * m_BufImgWidth + j,
                    offset3 = 3 * ioffset;
            // Negative or NaN hit coordinates mark pixels the ray did not hit; the negated test
            // skips both.
            if (!(m_HitBuffer2[offset3 + 2] >= 0.0D)) {
              continue;
            }
            // Hit buffers store each point as three doubles in the order y, z, x, which is why
            // offsets 2, 0 and 1 fill x, y and z.
            p1.x = m_HitBuffer2[offset3 + 2];
            p1.y = m_HitBuffer2[offset3 + 0];
            p1.z = m_HitBuffer2[offset3 + 1];
            p2.x = m_HitBuffer2[offset3 - 3 * m_BufImgWidth + 2];
            p2.y = m_HitBuffer2[offset3 - 3 * m_BufImgWidth + 0];
            p2.z = m_HitBuffer2[offset3 - 3 * m_BufImgWidth + 1];

            p3.x = m_HitBuffer2[offset3 + 3 + 2];
            p3.y = m_HitBuffer2[offset3 + 3 + 0];
            p3.z = m_HitBuffer2[offset3 + 3 + 1];

            p4.x = m_HitBuffer2[offset3 + 3 * m_BufImgWidth + 2];
            p4.y = m_HitBuffer2[offset3 + 3 * m_BufImgWidth + 0];
            p4.z = m_HitBuffer2[offset3 + 3 * m_BufImgWidth + 1];

            p5.x = m_HitBuffer2[offset3 - 3 + 2];
            p5.y = m_HitBuffer2[offset3 - 3 + 0];
            p5.z = m_HitBuffer2[offset3 - 3 + 1];
            //determine quadrangle edges
            d1 = ((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y) + (p1.z - p2.z) * (p1.z - p2.z));
            d2 = ((p3.x - p2.x) * (p3.x - p2.x) + (p3.y - p2.y) * (p3.y - p2.y) + (p3.z - p2.z) * (p3.z - p2.z));
            d3 = ((p4.x - p2.x) * (p4.x - p2.x) + (p4.y - p2.y) * (p4.y - p2.y) + (p4.z - p2.z) * (p4.z - p2.z));
            d4 = ((p5.x - p2.x) * (p5.x - p2.x) + (p5.y - p2.y) * (p5.y - p2.y) + (p5.z - p2.z) * (p5.z - p2.z));
            if ((d1 + d2) - (d3 + d4) > 0.0D) {
              p2.x = p4.x;
              p2.y = p4.y;
              p2.z = p4.z;
              p3.x = p5.x;
              p3.y = p5.y;
              p3.z = p5.z;
            }
            p2.x -= p1.x;
            p2.y -= p1.y;
            p2.z -= p1.z;
            p3.x -= p1.x;
            p3.y -= p1.y;
            p3.z -= p1.z;
            // p3 cross p2 points the normal along the surface's outward side; faint mode flips it
            // so the inside faces are lit.
            normal.cross(p3, p2);
            normal.normalize();

            if (m_ThresholdFaint) {
              normal.negate();
            }
            m_NormalBuf2[ioffset].x = normal.x;
            m_NormalBuf2[ioffset].y = normal.y;
            m_NormalBuf2[ioffset].z = normal.z;
          }
        }
      }
      // Smoothing averages normals into a separate buffer first so that each average reads only
      // unsmoothed neighbours, then copies the results back.
      if (m_Threshold2 > 0 && !m_FastRendering && m_Smoothing > 0) {
        if (m_AveNormalBuf == null
                || m_AveNormalBuf.length < fnbl) {
          m_AveNormalBuf = new Vector3d[fnbl];
          for (int i = 0; i < fnbl; i++) {
            m_AveNormalBuf[i] = new Vector3d();
          }
        }
        if (m_Angles == null
                || m_Angles.length < m_NormalBuf2.length) {
          m_Angles = new double[m_NormalBuf2.length];
        }

        for (int i = starth; i < stoph; i++) {
          for (int j = 1; j < width; j++) {
            int ioffset = i * m_BufImgWidth + j;
            // The cached angle is the normal's angle to the x axis; smoothNormals compares
            // neighbours by it.
            m_Angles[ioffset] = Math.acos(m_NormalBuf2[ioffset].x);
          }
        }

        for (int i = starth; i < stoph; i++) {
          for (int j = 1; j < width; j++) {
            int ioffset = i * m_BufImgWidth + j;
            normal.x = m_NormalBuf2[ioffset].x;
            normal.y = m_NormalBuf2[ioffset].y;
            normal.z = m_NormalBuf2[ioffset].z;
            // This passes the threshold depth buffer, while the bounds check inside smoothNormals
            // uses m_DepthBuffer's length.
            smoothNormals(ioffset, i, j, m_DepthBuffer2[ioffset], normal, m_DepthBuffer2, m_NormalBuf2, m_Angles);
            m_AveNormalBuf[ioffset].x = normal.x;
            m_AveNormalBuf[ioffset].y = normal.y;
            m_AveNormalBuf[ioffset].z = normal.z;
          }
        }
        //assign
        for (int i = nbl0; i < nbl; i++) {
          m_NormalBuf2[i].x = m_AveNormalBuf[i].x;
          m_NormalBuf2[i].y = m_AveNormalBuf[i].y;
          m_NormalBuf2[i].z = m_AveNormalBuf[i].z;
        }
      }
    }
    //Shade the threshold surface and the ray-traced image
    for (int i = starth; i < stoph; i++) {
      // The phong carry-over values are reset at each row, so a negative value is replaced only by
      // the left neighbour on the same row.
      greenphong = bluephong = redphong = greenphong2 = bluephong2 = redphong2 = 0.0D;
      phongpos = phongpos2 = -1;
      for (int j = 1; j < width; j++) {
        int ioffset = i * m_BufImgWidth + j;
        int offset3 = 3 * ioffset;
        //Threshold surface
        if (m_HitBuffer2 == null || !(m_HitBuffer2[offset3] >= 0.0D)) {
          //RT//
          if (!(m_HitBuffer[offset3] >= 0.0D)) {
            if (!nonormals) {
              imageLight[ioffset] = 0;
            }
            continue;
          }
        }
        red = blue = green = 0.0D;
        st = rt = false;
        if (m_HitBuffer2 != null && m_HitBuffer2[offset3 + 2] >= 0.0D) {
          // Mode 5 shades in a flat grey of 220 instead of the surface colour.
          stblue = m_RendMode == 5 ? 220 : (image2[ioffset] & 0x000000FF);
          stgreen = m_RendMode == 5 ? 220 : (image2[ioffset] >> 8) & 0xFF;
          stred = m_RendMode == 5 ? 220 : (image2[ioffset] >> 16) & 0xFF;
          st = true;
          normal.x = m_NormalBuf2[ioffset].x;
          normal.y = m_NormalBuf2[ioffset].y;
          normal.z = m_NormalBuf2[ioffset].z;

          if (m_LightMode != 2) {
            // Unless the light is directional, L points from the hit point, shifted by the volume
            // limits, towards the eye, so the light sits at the viewer.
            L.x = m_EYE.x - (m_HitBuffer2[offset3 + 2] - m_XLimit);
            L.y = m_EYE.y - (m_HitBuffer2[offset3 + 0] - m_YLimit);
            L.z = m_EYE.z - (m_HitBuffer2[offset3 + 1] - m_ZLimit);
            L.normalize();
          }
          // Pixels flagged in m_AlphaImg set the second constant set; they are reset below, and
          // the shading here uses only Ka, Kd and Ks.
          if (m_AlphaImg[ioffset]) {
            Ka2 = 0.4D;
            Kd2 = 0.45D;
            Ks2 = 0.55D;
            K12 = 0.32D;
            K22 = 1.35D;
          }
          diffusePart = Kd * normal.dot(L);
          specularPart = Ks * Math.pow(normal.dot(H), 40.0D);
          difPlusSpec = diffusePart + specularPart;
          Dx = m_DepthBuffer2[ioffset] / maxDistance;
          depthPart = K1 + K2 * Dx;

          phong = stblue * Ka + stblue / depthPart * difPlusSpec;
          // A negative result, from a surface facing away from the light, reuses the last positive
          // value when that value came from the pixel just to the left; otherwise the channel
          // stays 0.
          if (phong >= 0) {
            blue = mixst * phong;
            bluephong2 = phong;
            phongpos2 = j;
          } else if ((j - phongpos2) == 1) {
            blue = mixst * bluephong2;
          }

          phong = stgreen * Ka + stgreen / depthPart * difPlusSpec;
          if (phong >= 0) {
            green = mixst * phong;
            greenphong2 = phong;
          } else if ((j - phongpos2) == 1) {
            green = mixst * greenphong2;
          }

          phong = stred * Ka + stred / depthPart * difPlusSpec;
          if (phong >= 0) {
            red = mixst * phong;
            redphong2 = phong;
          } else if ((j - phongpos2) == 1) {
            red = mixst * redphong2;
          }
          if (m_AlphaImg[ioffset]) {
            if (m_ThresholdFaint) {
              Ka2 = 0.6D;
              Kd2 = 0.65D;
              Ks2 = 0.35D;
              K12 = 0.32D;
              K22 = 1.35D;
            } else {
              Ka2 = 0.13D;
              Kd2 = 0.45D;
              Ks2 = 0.65D;
              K12 = 0.32D;
              K22 = 1.35D;
            }
          }
        }
        //Ray-traced image
        if (nonormals || !(m_HitBuffer[offset3 + 2] >= 0.0D)) {
        } else {
          //Ray tracing image color
          rtblue = (m_RendMode == 5) ? 220 : (image[ioffset] & 0x000000FF);
          rtgreen = (m_RendMode == 5) ? 220 : (image[ioffset] >> 8) & 0xFF;
          rtred = (m_RendMode == 5) ? 220 : (image[ioffset] >> 16) & 0xFF;
          if (rtblue <= 0.0D && rtgreen <= 0.0D && rtred <= 0.0D) {
          } else {
            rt = true;
            normal.x = m_NormalBuf[ioffset].x;
            normal.y = m_NormalBuf[ioffset].y;
            normal.z = m_NormalBuf[ioffset].z;
            if (m_LightMode != 2) {
              L.x = m_EYE.x - (m_HitBuffer[offset3 + 2] - m_XLimit);
              L.y = m_EYE.y - (m_HitBuffer[offset3 + 0] - m_YLimit);
              L.z = m_EYE.z - (m_HitBuffer[offset3 + 1] - m_ZLimit);
              L.normalize();
            }
            diffusePart = Kd * normal.dot(L);
            specularPart = Ks * Math.pow(normal.dot(H), 40.0D);
            difPlusSpec = diffusePart + specularPart;
            Dx = m_DepthBuffer[ioffset] / maxDistance;
            depthPart = K1 + K2 * Dx;
            phong = rtblue * Ka + rtblue / depthPart * difPlusSpec;
            if (phong >= 0) {
              blue += mixrt * phong;
              bluephong = phong;
              phongpos = j;
            } else if ((j - phongpos) == 1) {
              blue += mixrt * bluephong;
            }
            phong = rtgreen * Ka + rtgreen / depthPart * difPlusSpec;
            if (phong >= 0) {
              green += mixrt * phong;
              greenphong = phong;
            } else if ((j - phongpos) == 1) {
              green += mixrt * greenphong;
            }
            phong = rtred * Ka + rtred / depthPart * difPlusSpec;
            if (phong >= 0) {
              red += mixrt * phong;
              redphong = phong;
            } else if ((j - phongpos) == 1) {
              red += mixrt * redphong;
            }
          }
        }
        // With no threshold hit, dividing by mixrt undoes the ray-traced share, so the image shows
        // at full strength. For example, 0.5 * 200 becomes 200 again.
        if (!st) {
          red *= imixrt;
          green *= imixrt;
          blue *= imixrt;
        }
        if (nonormals) {
          double ir = (image[ioffset] >> 16) & 0xFF;
          double ig = (image[ioffset] >> 8) & 0xFF;
          double ib = image[ioffset] & 0xFF;
          if (ir != 0.0D || ig != 0.0D || ib != 0.0D) {
            rt = true;
          }
          if (m_Threshold2 > 0 && st) {
            red += mixrt * ir;
            green += mixrt * ig;
            blue += mixrt * ib;
          } else {
            red += ir;
            green += ig;
            blue += ib;
          }
        }
        // With no ray-traced hit, the threshold colour is likewise brought back to full strength.
        if (!rt) {
          red *= imixst;
          green *= imixst;
          blue *= imixst;
        }
        if (!st && !rt) {
        } else {
          // Channels are capped at 255, since diffuse plus specular can push values over that;
          // pixels with neither hit keep their cleared value.
          if (red > 255.0D) {
            red = 255.0D;
          }
          if (green > 255.0D) {
            green = 255.0D;
          }
          if (blue > 255.0D) {
            blue = 255.0D;
          }
          imageLight[ioffset] = ((int) red) << 16 | ((int) green) << 8 | ((int) blue);
        }
      }
    }
  }

  final double hpi = Math.PI;
  int[] m_IntClearBuffer;

  /**
   * <p>
   * Calculates average normal to current point according to neighbouring
   * points. Takes into account only those points whose depth difference to
   * central is small enough, and whose normal angle difference is below PI.
   * The central normal is weighted by PI, each accepted neighbour by PI minus
   * its angle difference.</p>
   *
   * @param offset offset of the central pixel
   * @param i i coordinate of the pixel we look around
   * @param j j coordinate
   * @param zd1 central pixel depth
   * @param normal variable to store the result
   * @param depthBuffer depths of the pixels
   * @param normalBuffer normals of the pixels
   * @param angles normal angles of the pixels
   * @return true if the normal has been averaged, and false otherwise
   */
  private boolean smoothNormals(final int offset, final int i, final int j,
          final double zd1, final Vector3d normal, final double[] depthBuffer, final Vector3d[] normalBuffer, final double[] angles) {
    // Smoothing 2 scans offsets -2 to 1 on both axes; other values scan rows -1 to 0 and columns
    // -1 to 1. The centre row and column are skipped, so only diagonal neighbours count.
    Vector3d avenormal = new Vector3d();
    // avec starts at 1, so a result of true means at least one neighbour had a positive weight.
    double angle2, angle1 = angles[offset], zd2, adiff, zdiff, avec = 1.0D, w;
    int nj, ni, k, l, ioffsetn;

    // The centre normal is weighted by PI; each neighbour gets PI minus its angle difference. For
    // example, a difference of PI/2 gives half the centre's weight.
    avenormal.x = hpi * normal.x;//central normal has higher authority
    avenormal.y = hpi * normal.y;
    avenormal.z = hpi * normal.z;

    int xlimitl = m_Smoothing == 2 ? -2 : -1,
            xlimith = m_Smoothing == 2 ? 2 : 2,
            ylimitl = m_Smoothing == 2 ? -2 : -1,
            ylimith = m_Smoothing == 2 ? 2 : 1;

    for (k = ylimitl; k < ylimith; k++) {
      ni = i + k;
      if (ni < 0 || ni >= m_BufImgHeight) {
        continue;
      }
      // finds normal in current square - if depth has acceptable difference and angle also
      for (l = xlimitl; l < xlimith; l++) {
        if (k == 0 || l == 0) {
          continue;
        }
        nj = j + l;
        if (nj < 0 || nj >= m_BufImgWidth) {
          continue;
        }
        ioffsetn = ni * m_BufImgWidth + nj;
        if (ioffsetn < 0 || ioffsetn >= m_DepthBuffer.length) {
          continue;
        }
        zd2 = depthBuffer[ioffsetn];
        if (!(zd1 >= 0.0D && zd2 >= 0.0D)) {
          continue;
        }
        zdiff = zd1 - zd2;
        // Neighbours more than 30 units of depth away are treated as another surface and ignored.
        if (!(zdiff > -30.0D && zdiff < 30.0D)) {
          continue;
        }
        angle2 = angles[ioffsetn];
        adiff = angle1 - angle2;
        if (adiff < 0.0D) {
          adiff = -adiff;
        }
        if (!(adiff < hpi)) {
          continue;
        }

        w = hpi - adiff;
        avenormal.x += w * normalBuffer[ioffsetn].x;
        avenormal.y += w * normalBuffer[ioffsetn].y;
        avenormal.z += w * normalBuffer[ioffsetn].z;
        avec += w;
      }
    }

    if (avec > 1.0D) {
      // The sum is divided by avec, which includes the starting 1 rather than the centre's weight
      // of PI. The normalize call removes that scale, so only the direction matters.
      normal.x = avenormal.x / avec;
      normal.y = avenormal.y / avec;
      normal.z = avenormal.z / avec;
      normal.normalize();
      return true;
    }
    return false;
  }
}
