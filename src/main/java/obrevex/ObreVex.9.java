package obrevex;

import drabero.CalibrationToolkit;

import elterel.Debug3D;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Map;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import tallelio.MAT;

public class ObreVex {

  private int LASER_IMAGE_WIDTH               = 752;
  private int FINAL_MESH_WIDTH                = 100;
  private int FINAL_MESH_HEIGHT               = 100;
  private int NUMBER_OF_CALIBRATION_IMAGES    = 400;
  private int NUMBER_OF_FACE_IMAGES           = 400;

  private String m_ResultDir;

  /**
   * Remap the camera image.
   */
  private BufferedImage createRemappedImage(
      BufferedImage src,
      Map<String, MAT>[] cals, String dataDir, int imageNo, int numBands,
      int x0, int x1, int x2, int x3,
      Point3d[] surface, int rows, int cols, boolean normalDir) {

    // load the calibration
    Map<String, MAT> cal;
    // The low bit of the image number selects the camera calibration, so even images use camera 0
    // and odd images use camera 1.
    cal = cals[imageNo & 1];

    // compute the world transformation matrix
    MAT M = MAT.inv( toWorldMAT(cals) );

    // load the camera calibration internals kc, fc, cc
    MAT R0 = cal.get("R");
    MAT T0 = cal.get("T");
    MAT kc = cal.get("kc");
    MAT fc = cal.get("fc");
    MAT cc = cal.get("cc");
    
    MAT Pcor = cals[0].get("Pcor");
    MAT Ncor = cals[0].get("Ncor");

    // get i_0 for the camera
    double i0 = cal.get("Ino").gets(1);
    
    // shift i0 by one image for the reverse direction
    if (!normalDir)
      i0 = i0 + 1;

    // use Rc_0 and Tc_0 as the starting point
    R0 = cal.get("Rc_0");
    T0 = cal.get("Tc_0");
    double dTheta = MAT.scalar(cals[0].get("dtheta"));
    // The turntable angle is proportional to how many images this one lies past camera's reference
    // image i0; images before i0 give a negative angle.
    double theta = dTheta * (imageNo - i0);

    MAT[] rotcam = rotateCamera(R0, T0, Pcor, Ncor, theta);
    MAT R = rotcam[0];
    MAT T = rotcam[1];
    
    int lo = x0;
    int hi = x3;
    
    // Oversampling factor: each surface cell becomes an osf x osf block of output pixels. With
    // rows = cols = 100 it is (7 + 7) / 2 + 2 = 9, so a 100-row surface yields a 900-pixel-wide
    // image.
    int osf = ((752 / rows) + (752 / cols)) / 2 + 2;
    lo = x0;
    // The loop reads column j + 1, so hi is clamped to cols - 1 to keep that neighbour inside the
    // surface row.
    hi = Math.min(cols - 1, x3);

    // The alpha ramp limits x0..x3 are given in surface columns and are scaled here so they can be
    // compared with output pixel columns.
    x0 *= osf;
    x1 *= osf;
    x2 *= osf;
    x3 *= osf;
    
    // Ceiling division, so that numBands bands of bandSize columns always cover all cols. For
    // example, cols = 100 and numBands = 3 gives 34 columns per band.
    int bandSize = (cols + numBands - 1) / numBands;
    BufferedImage img = new BufferedImage(rows * osf, numBands * bandSize * osf, BufferedImage.TYPE_4BYTE_ABGR);
    int imgh = img.getHeight();
    int imgw = img.getWidth();

    try {

      int srch = src.getHeight();
      int srcw = src.getWidth();
      
      // start mapping
      for (int j = lo; j < hi; j++)
        for (int i = 0; i < rows - 1; i++) {
          Point3d p00 = surface[(i + 0) * cols + (j + 0)];
          Point3d p01 = surface[(i + 0) * cols + (j + 1)];
          Point3d p10 = surface[(i + 1) * cols + (j + 0)];
          Point3d p11 = surface[(i + 1) * cols + (j + 1)];
          
          // Cells with any missing corner are left untouched, so their pixels keep the zero (fully
          // transparent) value of a new ABGR image.
          if (p00 == null || p01 == null || p10 == null || p11 == null)
            continue;
                
          for (int r = 0; r < osf; r++)
            for (int s = 0; s < osf; s++) {

            // P0
            Point3d p = interpolate(p00, p01, p10, p11, (double) r / osf, (double) s / osf);
            MAT P = MAT.MAT(p.x, p.y, p.z).transp();
  
            P = transform(M, P); // assume right frame of reference
  
            MAT Xc = R.times(P).plus(T);
  
            // The point is projected onto the normalized image plane by dividing by depth; a point
            // at zero depth gives infinite or NaN coordinates, and those fail the bounds test
            // below.
            double xn = Xc.gets(1) / Xc.gets(3); // focal length is unity
            double yn = Xc.gets(2) / Xc.gets(3);
            
            double r2 = xn * xn + yn * yn;
            double r4 = r2 * r2;
            
            // distort
            double xx = xn * (1 + kc.gets(1) * r2 + kc.gets(2) * r4) + 2 * kc.gets(3) * xn * yn + kc.gets(4) * (r2 + 2 * xn * xn);
            double yy = yn * (1 + kc.gets(1) * r2 + kc.gets(2) * r4) + kc.gets(3) * (r2 + 2 * yn * yn) + 2 * kc.gets(4) * xn * yn;
  
            // image pixel
            double wx = fc.gets(1) * xx + cc.gets(1);
            double wy = fc.gets(2) * yy + cc.gets(2);
            
            // transfer the pixel value
            int ty = i * osf + r;
            int tx = j * osf + s;
  
            // alpha
            double f = 0;
            // Trapezoidal alpha across the columns: it rises linearly from 0 at x0 to 1 at x1,
            // stays 1 up to x2, and falls back to 0 at x3. Columns outside [x0, x3) get alpha 0.
            if (tx >= x0 && tx < x3)
              if (tx < x1)
                f = (double) (tx - x0) / (x1 - x0);
              else if (tx > x2)
                f = (double) (x3 - tx) / (x3 - x2);
              else
                f = 1;
            
            int nv;
            // Projections that fall outside the camera frame are written as 0, which is
            // transparent black, so these pixels add nothing to a later alpha blend.
            if (wx < 0 || wy < 0 || wx >= srcw || wy >= srch) {
              nv = 0;
              if (tx >= 0 && tx < imgw && ty >= 0 && ty < imgh)
                img.setRGB(tx, ty, nv);
              continue;
            }
            
            double fadingBorderWidth = 100;
            // Within 100 pixels of a source border the alpha is scaled down linearly, so seams
            // between camera views fade instead of cutting off sharply.
            if (wx < fadingBorderWidth)
              f *= wx / fadingBorderWidth;
            
            if (wy < fadingBorderWidth)
              f *= wy / fadingBorderWidth;
            
            if (wx >= srcw - fadingBorderWidth)
              f *= (srcw - wx) / fadingBorderWidth;
            
            if (wy >= srch - fadingBorderWidth)
              f *= (srch - wy) / fadingBorderWidth;
            
            int lowWX = (int)Math.floor(wx);
            int highWX = (int)Math.ceil(wx);
            int lowWY = (int)Math.floor(wy);
            int highWY = (int)Math.ceil(wy);
            if (lowWX < 0)
              lowWX = 0;
            if (lowWY < 0)
              lowWY = 0;
            if (highWX >= srcw)
              highWX = srcw - 1;
            if (highWY >= srch)
              highWY = srch - 1;
            int v_lowWX_lowWY = src.getRGB(lowWX, lowWY);
            int v_highWX_lowWY = src.getRGB(highWX, lowWY);
            int v_lowWX_highWY = src.getRGB(lowWX, highWY);
            int v_highWX_highWY = src.getRGB(highWX, highWY);
            
            // Bilinear weights use (high - w) and (w - low). When w is an exact integer, low
            // equals high and all four weights are zero, so that pixel comes out black.
            int rv = (int)(((((v_lowWX_lowWY >> 16) & 0xff)) * (highWX - wx) * (highWY - wy)) + 
                             ((((v_highWX_lowWY >> 16) & 0xff)) * (wx - lowWX) * (highWY - wy)) +
                             ((((v_lowWX_highWY >> 16) & 0xff)) * (highWX - wx) * (wy - lowWY)) +
                             ((((v_highWX_highWY >> 16) & 0xff)) * (wx - lowWX) * (wy - lowWY)));
            int gv = (int)(((((v_lowWX_lowWY >> 8) & 0xff)) * (highWX - wx) * (highWY - wy)) + 
                             ((((v_highWX_lowWY >> 8) & 0xff)) * (wx - lowWX) * (highWY - wy)) +
                             ((((v_lowWX_highWY >> 8) & 0xff)) * (highWX - wx) * (wy - lowWY)) +
                             ((((v_highWX_highWY >> 8) & 0xff)) * (wx - lowWX) * (wy - lowWY)));
            int bv = (int)(((((v_lowWX_lowWY >> 0) & 0xff)) * (highWX - wx) * (highWY - wy)) + 
                             ((((v_highWX_lowWY >> 0) & 0xff)) * (wx - lowWX) * (highWY - wy)) +
                             ((((v_lowWX_highWY >> 0) & 0xff)) * (highWX - wx) * (wy - lowWY)) +
                             ((((v_highWX_highWY >> 0) & 0xff)) * (wx - lowWX) * (wy - lowWY)));
            int av = (int) (f * 255);
            
            // Rounding can push a weighted sum slightly above 255, and that would spill into the
            // next channel's bits.
            rv = Math.min(255, rv);
            gv = Math.min(255, gv);
            bv = Math.min(255, bv);
            nv = (av << 24) + (rv << 16) + (gv << 8) + bv;
            // image bound check
            if (tx >= 0 && tx < imgw && ty >= 0 && ty < imgh)
              img.setRGB(tx, ty, nv);
            
          }
        }
    } catch (Exception e) {
      // Any failure during mapping is only printed, and the image drawn up to that point is still
      // returned.
      e.printStackTrace();
    }
    
    return img;
  }

  /**
   * Sum input images.  Pixels are blended by their alpha values.
   * 
   * @param src is an array of input images
   * @return a non-alpha image
   */
  public BufferedImage sumImage(BufferedImage ... src) {
    
    // check the dimensions
    int n = src.length;
    int rows = 0;
    int cols = 0;
    // The output size is taken from the first non-null image. All non-null images are assumed to
    // share that size; if every entry is null, the output is 0 x 0.
    for (int k = 0; k < n; k++)
      if (src[k] != null) {
        rows = src[k].getHeight();
        cols = src[k].getWidth();
        break;
      }

    // prep
    BufferedImage image = new BufferedImage(cols, rows, BufferedImage.TYPE_INT_RGB);
    
    for (int i = 0; i < rows; i++)
      for (int j = 0; j < cols; j++) {
        int v, nv; 

        // count
        double alpha = 0;
        int r = 0;
        int g = 0;
        int b = 0;
        int count = 0;
        int lastband = 0;
        double alphaSum = 0;
        for (int k = 0; k < n; k++)
          if (src[k] != null) {
            v = src[k].getRGB(j, i);
            alpha = (v >> 24) & 0xff;
            if (alpha != 0) {
              count++;
              lastband = k;
            }
            alphaSum += alpha;
          }

        for (int k = 0; k < n; k++)
          if (src[k] != null) {
            v = src[k].getRGB(j, i);
            // When only one image covers this pixel, it is copied at full weight, whatever its
            // alpha is.
            if (count == 1 && k == lastband)
              alpha = 1;
            else {
              alpha = ((v >> 24) & 0xff) / 255.0;
            
              // If the alphas at this pixel sum to less than 255, they are scaled up so that
              // partial coverage is not darkened. For example, alphas of 51 and 51 give weights of
              // 0.5 each.
              if (alphaSum < 255 && alphaSum > 0)
                alpha *= 255.0 / alphaSum;
            }
              
            // Adding 0.5 rounds each channel contribution to the nearest integer instead of
            // truncating it.
            r += (int) (alpha * ((v >> 16) & 0xff) + 0.5);
            g += (int) (alpha * ((v >>  8) & 0xff) + 0.5);
            b += (int) (alpha * ((v >>  0) & 0xff) + 0.5);
          }
        
        // check
        if (r > 255) r = 255;
        if (g > 255) g = 255;
        if (b > 255) b = 255;
        
        // new pixel value
        nv = (((r & 0xff) << 16) + ((g & 0xff) << 8) + (b & 0xff));
        image.setRGB(j, i, nv);
      }
    
    return image;
  }

  /**
   * Load and display a surface.
   */
  private void displaySurface(String resultDir, boolean combined, boolean texture, boolean fill) throws Exception {
    Debug3D D = new Debug3D();
    D.setVisible(true);
    m_ResultDir = resultDir;
      
    BufferedImage img = readImage(false, null, "sumimage");
    
    if (!combined) {
      
      // cam-0
      Point3d[] mesh0 = readMesh(false, null, "mesh-cam-0");
      // The per-camera meshes are LASER_IMAGE_WIDTH wide, and each camera takes half of the face
      // images as its rows.
      D.addMesh(fill, Color.red, texture ? img : null, mesh0, LASER_IMAGE_WIDTH, NUMBER_OF_FACE_IMAGES / 2);

      // cam-1
      Point3d[] mesh1 = readMesh(false, null, "mesh-cam-1");
      D.addMesh(fill, Color.green, texture ? img : null, mesh1, LASER_IMAGE_WIDTH, NUMBER_OF_FACE_IMAGES / 2);
      
    } else {
      
      // final
      Point3d[] mesh = readMesh(false, null, "mesh-final");
      D.addMesh(fill, Color.pink, texture ? img : null, mesh, FINAL_MESH_WIDTH, FINAL_MESH_HEIGHT);

    }

  }

  /**
   * Apply a homogeneous 4x4 transformation to a 3D point.
   */
  public MAT transform(MAT M, MAT P) {
    // P is extended with a homogeneous 1, and the result is divided by its fourth component, so
    // projective matrices are handled as well as affine ones.
    MAT Pt = M.times(MAT.MAT(P, MAT.$, 1));
    return Pt.get(MAT.range(1, 3)).times(1.0 / Pt.gets(4));
  }

  /**
   * The matrix converting between world and camera frames.
   * 
   * @param cals is the calibration result.
   * @return the matrix.
   */
  public MAT toWorldMAT(Map<String, MAT>[] cals) {
    return toWorldMAT(
        cals[0].get("Pcor"), cals[0].get("Ncor"), 
        cals[1].get("Pcor"), cals[1].get("Ncor"));
  }

  private MAT toWorldMAT(MAT Pcor0, MAT Ncor0, MAT Pcor1, MAT Ncor1) {

    // find the rotation center
    MAT Protc = Pcor0.plus(Pcor1).times(.5);
    MAT Nrotaxis = Ncor0.plus(Ncor1).times(.5);    
    
    // M takes the scene to the world frame with origin at Protc and Z axis along Nrotaxis
    MAT Zaxis = MAT.MAT(0, 0, 1).transp();
    // This is an axis-angle vector that turns Z onto the averaged axis: its direction is Z x N and
    // its length is acos(Z . N). It assumes N is unit length; if N is parallel to Z, the cross
    // product is zero and no rotation results.
    MAT V = MAT.cross(Zaxis, Nrotaxis).times(MAT.acos(MAT.scalar(MAT.dot(Zaxis, Nrotaxis))));
    MAT Rzalign = CalibrationToolkit.rodrigues(V);
    
    MAT M1 = MAT.eye(4); M1.set(MAT.range(1, 3), 4, Protc.times(-1));
    MAT M2 = MAT.eye(4); M2.set(MAT.range(1, 3), MAT.range(1, 3), Rzalign);
    // The translation is applied first and the rotation second, so Protc maps to the origin.
    MAT M = M2.times(M1);
    
    return M;
  }

  public Debug3D Debug3D_2 = null;

  public static final int    FACE_ACTION_NORMAL =        0;
  public static final int     FACE_ACTION_CALIB =        1;
  public static final int      FACE_ACTION_BOTH =        2;

  public double displayCalibResults(String calDir) throws Exception {
    Debug3D D = new Debug3D();
    D.setVisible(true);
    Debug3D_2 = D;
    m_ResultDir = calDir;

    Map<String, MAT>[] cals = new Map[] {
        MAT.load(calFileName(calDir, 0)),
        MAT.load(calFileName(calDir, 1))};

    MAT M = toWorldMAT(cals);
    
    MAT N_cam0 = null;
    double p_cam0 = 0;
    
    MAT N_cam1 = null;
    double p_cam1 = 0;
    
    // display camera position and directions as well as line axis
    for (int camNo = 0; camNo < 2; camNo++) {
      Color c = camNo == 0 ? Color.red : Color.green;

      Map<String, MAT> cal = cals[camNo];
      MAT Pcor = cal.get("Pcor");
      MAT Ncor = cal.get("Ncor");
      
      // calibration point
      D.addSphere(c, transform(M, Pcor), .1);
      
      // laser line axis
      D.addArrow(c,
          transform(M, Pcor),
          transform(M, Pcor.plus(Ncor.times(Integer.valueOf(2)))));
      
      // camera calibration positions
      int nima = MAT.iscalar(cal.get("n_ima"));
      for (int i = 1; i <= nima; i++) {
        MAT R = cal.get("Rc_" + i);
        MAT T = cal.get("Tc_" + i);
        
        MAT P0 = CalibrationToolkit.toCalib(MAT.MAT(0, 0, 0).transp(), R, T);
        MAT P1 = CalibrationToolkit.toCalib(MAT.MAT(0, 0, 2).transp(), R, T);
        D.addArrow(c, transform(M, P0), transform(M, P1));
      }

      MAT R = cal.get("Rc_0");
      MAT T = cal.get("Tc_0");
      MAT P0a = CalibrationToolkit.toCalib(MAT.MAT(0, 0, 0).transp(), R, T);
      MAT P1a = CalibrationToolkit.toCalib(MAT.MAT(0, 0, 2).transp(), R, T);
      D.addArrow(Color.blue, transform(M, P0a), transform(M, P1a));

      // The laser plane is shown at the camera pose of the middle calibration image.
      int imageNo = NUMBER_OF_CALIBRATION_IMAGES / 2;
      double ino1 = cal.get("Ino").gets(1);
      double dTheta = MAT.scalar(cal.get("dtheta"));
      double theta = dTheta * (imageNo - ino1);
      MAT R1 = cal.get("Rc_0");
      MAT T1 = cal.get("Tc_0");
      
      MAT[] rotcam = rotateCamera(R1, T1, Pcor, Ncor, theta);
      MAT Rn = rotcam[0];
      MAT Tn = rotcam[1];

      // display laser plane
      MAT lplane = cal.get("lplane");
      MAT N = lplane.get(MAT.range(1, 3));
      double p = lplane.gets(4);
      
      // transform the laser plane to the world frame
      MAT P = N.times(-p);
      N = P.plus(N);
      P = CalibrationToolkit.toCalib(P, Rn, Tn);
      N = CalibrationToolkit.toCalib(N, Rn, Tn);
      P = transform(M, P);
      N = transform(M, N);
      N = N.minus(P);
      D.addDisk(c, P, N, 5);

      // After transforming, the plane offset is recomputed from the new point and normal.
      p = -MAT.dots(P, N); // assume laser plane is the portion of the plane Nx+p=0
      if (camNo == 0) {
        N_cam0 = MAT.MAT(N);
        p_cam0 = p;
      } else {
        N_cam1 = MAT.MAT(N);
        p_cam1 = p;
      }
      
      // display a grid on the laser plane
      MAT P1 = CalibrationToolkit.linePlaneIntersection(MAT.MAT(-1,0,-5).t(), MAT.MAT(1, 0, -5).t(), N, p);
      MAT P2 = CalibrationToolkit.linePlaneIntersection(MAT.MAT(-1,1,-5).t(), MAT.MAT(1, 1, -5).t(), N, p);
      MAT P3 = CalibrationToolkit.linePlaneIntersection(MAT.MAT(-1,0,-4).t(), MAT.MAT(1, 0, -4).t(), N, p);
      
      MAT V1 = P2.minus(P1);
      MAT V2 = P3.minus(P1);
  
      Debug3D d = Debug3D_2;
      D.add(Debug3D.createGrid(c, 10, 10, P1, V1, V2));
      
      // calibration board positions
      int[] lno = MAT.toIntArray(cal.get("Lno"));
      for (int i = 0; i < lno.length; i++) {
        imageNo = lno[i];
        theta = dTheta * (imageNo - ino1);
        
        rotcam = rotateCamera(R1, T1, Pcor, Ncor, theta);
        Rn = rotcam[0];
        Tn = rotcam[1];

        MAT P0 = CalibrationToolkit.toCalib(MAT.MAT(0, 0, -1).transp(), Rn, Tn);
        D.addSphere(c, transform(M, P0), .1);
      }
    }
    
    // compare the laser planes of both cameras
    double goodnessValue = 0;
    // The two laser planes are sampled on an 11 x 11 grid of lines parallel to the x axis. The
    // score sums the x distances between where each plane crosses those lines, so 0 means the
    // planes agree at every sample.
    for (int i = 0; i <= 10; i++)
      for (int j = -5; j <= 5; j++) {
        MAT P0 = CalibrationToolkit.linePlaneIntersection(MAT.MAT(-1,i,j).t(), MAT.MAT(1, i, j).t(), N_cam0, p_cam0);
        MAT P1 = CalibrationToolkit.linePlaneIntersection(MAT.MAT(-1,i,j).t(), MAT.MAT(1, i, j).t(), N_cam1, p_cam1);
        MAT diff = P1.minus(P0);
        goodnessValue += Math.abs(diff.gets(1, 1));
      }

    Debug3D d = Debug3D_2;
    D.add(Debug3D.createGrid(Color.gray, 20, 20, new Point3d(-10, -10, 0), new Vector3d(1, 0, 0), new Vector3d(0, 1, 0)));
    
    return goodnessValue;
  }

  
}
