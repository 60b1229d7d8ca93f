package drabero;

import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.vecmath.Point2d;

import tallelio.MAT;

/**
 * Produces subpixel resolution of calibration points using cornerfinder.
 */
public class CornerFinder {

  /** Finds subpixels using MATLAB translation routines.
   * @param in list of corners
   * @param I0 dewarped image
   * @param wintx window in x
   * @param winty window in y
   * @param wx2 X part to ignore
   * @param wy2 Y part to ignore
   * @return a list of points */
  @SuppressWarnings("boxing")
  public static LinkedList<Point2d> cornerFinder2(LinkedList<Point2d> in, BufferedImage I0, int wintx,
      int winty, double wx2, double wy2) {
    MAT xt = MAT.MAT();
    for (Point2d p : in) {
      // Appends each point as a new column [x; y], building a 2 x N matrix.
      xt = MAT.MAT(xt, MAT.MAT(p.x, MAT.$, p.y));
    }
    // Only the first plane returned for the image is used.
    MAT I = MAT.BufferedImage2MAT(I0)[0];

    MAT r = cornerFinder2(xt, I, wintx, winty, wx2, wy2);

    LinkedList<Point2d> out = new LinkedList<Point2d>();
    // MAT indices start at 1, as in MATLAB.
    for (int j = 1; j <= MAT.columns(r); j++) {
      out.add(new Point2d(r.gets(Integer.valueOf(1), Integer.valueOf(j)),
          r.gets(Integer.valueOf(2), Integer.valueOf(j))));
    }
    return out;
  }


  /** Square a double.
   * @param x number to square
   * @return x^2 */
  private static double sqr(double x) {
    return x * x;
  }


  /** Finds subpixels using MATLAB translation routines.
   * @param xt list of corners
   * @param I dewarped image
   * @param wintx window in x
   * @param winty window in y
   * @param wx2 X part to ignore
   * @param wy2 Y part to ignore
   * @return corner list */
  public static MAT cornerFinder2(MAT xt, MAT I, int wintx, int winty, double wx2, double wy2) {

    // Transposing gives one corner per row; fliplr swaps the columns so column 1 holds the image
    // row and column 2 the image column.
    xt = xt.transp();
    xt = MAT.fliplr(xt);

    int wintxn = 2 * wintx + 1;
    int wintyn = 2 * winty + 1;
    MAT mask = MAT.zeros(wintxn, wintyn);
    for (int ix = 0; ix < wintxn; ix++) {
      for (int iy = 0; iy < wintyn; iy++) {
        // Gaussian weight that falls off away from the window centre; at the centre it is 1. A
        // zero wintx or winty divides by zero.
        double v = MAT.exp(-sqr((double) (ix - wintx) / wintx)) * MAT.exp(-sqr((double) (iy - winty) / winty));
        mask.set(ix + 1, iy + 1, v);
      }
    }

    // The centre hole is cut only if at least 2 pixels of ring remain on each side.
    if (wx2 > 0 && wy2 > 0 && wintx - wx2 >= 2 && winty - wy2 >= 2) {
      int iwx2 = (int) wx2;
      int iwy2 = (int) wy2;
      for (int ix = -iwx2; ix <= iwx2; ix++) {
        for (int iy = -iwy2; iy <= iwy2; iy++) {
          // Zeros a (2*wx2+1) x (2*wy2+1) block at the centre, so pixels at the corner itself
          // carry no weight.
          mask.set(wintxn / 2 + ix + 1, wintyn / 2 + iy + 1, 0);
        }
      }
    }

    MAT offx = MAT.ones(wintxn, wintyn);
    for (int ix = 0; ix < wintxn; ix++) {
      for (int iy = 0; iy < wintyn; iy++) {
        // offx holds each window pixel's row offset from the centre, -wintx..wintx; offy does the
        // same for columns.
        offx.set(ix + 1, iy + 1, ix - wintx);
      }
    }

    MAT offy = MAT.ones(wintxn, wintyn);
    for (int ix = 0; ix < wintxn; ix++) {
      for (int iy = 0; iy < wintyn; iy++) {
        offy.set(ix + 1, iy + 1, iy - winty);
      }
    }

    double a, b, c;
    double bb1, bb2;
    double dt;
    MAT G;
    MAT S, V;
    double cIx, cIy; // corner values in x and y
    double itIx, itIy; // fractional parts of corners
    double crIx, crIy; // rounded corners
    double xmin, xmax, ymin, ymax;
    MAT vIx, vIy; // interpolation kernels for the sub-pixel shift
    MAT px, py; // coordinates of pixels within window
    MAT SI; // sub-image
    MAT gx, gy; // gradient image of sub-image
    MAT gxx, gyy, gxy; // weighted gradients of sub-image
    MAT xc2; // corner refined by gradient
    int MaxIter = 10;
    double resolution = 0.005;
    int nx = MAT.rows(I); // number of rows of image
    int ny = MAT.columns(I); // number of columns of image
    int N = MAT.rows(xt);
    MAT xc = MAT.MAT(xt);
    // Its result is not kept.
    MAT.zeros(1, N);

    // CORNERS in pixel in order, ready for corner finder
    for (int i = 1; i <= N; i++) { // corner loop
      int compt = 0;

      MAT v_extra = MAT.MAT(resolution + 1.0);

      // Iterates until the estimate moves by at most resolution pixels, or for at most 10 steps.
      while (MAT.norm(v_extra) > resolution && compt < MaxIter) {
        compt += 1; // increment counter

        cIx = xc.gets(i, 1); // corner refinement along x-direction
        cIy = xc.gets(i, 2); // corner refinement along y-direction

        crIx = MAT.round(cIx); // nearest-neighbor pixel coordinates of corner (MATLAB round-values)
        crIy = MAT.round(cIy);

        itIx = cIx - crIx; // fraction between corner pixel around and non-rounded coordinates
        itIy = cIy - crIy;

        vIx = null;
        // Linear-interpolation weights shift the image by the fractional offset; e.g. itIx=0.3
        // gives [0.3; 0.7; 0].
        if (itIx > 0) { // fraction between two diff. input coordiniates (maximum of 2 non-zero values, rest 0)
          vIx = MAT.MAT(itIx, 1 - itIx, 0).transp(); // [3 x 1]
        } else {
          vIx = MAT.MAT(0, 1 + itIx, -itIx).transp(); // [3 x 1]
        }

        vIy = null;
        if (itIy > 0) {
          vIy = MAT.MAT(itIy, 1 - itIy, 0); // [1 x 3]
        } else {
          vIy = MAT.MAT(0, 1 + itIy, -itIy);
        }

        // Near the image edge the window slides inward but keeps its size of 2*wintx+5 rows.
        if (crIx - wintx - 2.0 < 1.0) {
          xmin = 1;
          xmax = 2 * wintx + 5;
        } else if (crIx + wintx + 2.0 > nx) {
          xmax = nx;
          xmin = nx - 2 * wintx - 4;
        } else {
          xmin = crIx - wintx - 2.0;
          xmax = crIx + wintx + 2.0;
        }

        if (crIy - winty - 2.0 < 1.0) {
          ymin = 1;
          ymax = 2 * winty + 5;
        } else if (crIy + winty + 2.0 > ny) {
          ymax = ny;
          ymin = ny - 2 * winty - 4;
        } else {
          ymin = crIy - winty - 2.0;
          ymax = crIy + winty + 2.0;
        }

        SI = I.get(MAT.range(xmin, xmax), MAT.range(ymin, ymax)); // get the sub-image

        // sub-pixel interpolation of the sub-image
        SI = MAT.conv2(MAT.conv2(SI, vIx, "same"), vIy, "same");

        // Drops the outer ring smeared by the interpolation, leaving 2*wintx+3 rows.
        SI = SI.get(MAT.range(2, 2 * wintx + 4), MAT.range(2, 2 * winty + 4)); // crop 1 pixel around boundary using non-rounded coordinates

        // getting derivatives of the image (gradient)
        MAT[] gl = MAT.gradient(SI);
        gx = gl[0]; // Top to bottom gradient, along x, the image row
        gy = gl[1]; // Left to right gradient

        // Drops the one-sided border gradients, leaving a (2*wintx+1) x (2*winty+1) block that
        // matches mask.
        gx = gx.get(MAT.range(2, 2 * wintx + 2), MAT.range(2, 2 * winty + 2));
        gy = gy.get(MAT.range(2, 2 * wintx + 2), MAT.range(2, 2 * winty + 2));

        px = offx.plus(cIx);
        py = offy.plus(cIy);

        gxx = gx.$times(gx).$times(mask);
        gyy = gy.$times(gy).$times(mask);
        gxy = gx.$times(gy).$times(mask);

        // Right-hand side of the normal equations: the gradient tensor times pixel positions,
        // summed over the window.
        bb1 = MAT.scalar(MAT.sum(MAT.sum(gxx.$times(px).plus(gxy.$times(py)))));
        bb2 = MAT.scalar(MAT.sum(MAT.sum(gxy.$times(px).plus(gyy.$times(py)))));

        MAT.MAT(bb1, bb2);
        a = MAT.scalar(MAT.sum(MAT.sum(gxx)));
        b = MAT.scalar(MAT.sum(MAT.sum(gxy)));
        c = MAT.scalar(MAT.sum(MAT.sum(gyy)));

        // If dt is zero, e.g. a flat window, the division below yields infinite or NaN
        // coordinates.
        dt = a * c - sqr(b);
        xc2 = MAT.MAT((c * bb1 - b * bb2) / dt, (a * bb2 - b * bb1) / dt);
        /* solves G * xc2 = [bb1; bb2] with the symmetric matrix G = [a b; b c] */

        // calculating singular values
        G = new MAT(a, b, MAT.$, b, c);
        MAT[] svd = MAT.svd3(G);
        S = svd[0];
        V = svd[2];

        // condition for corner detection
        if (S.gets(1, 1) / S.gets(2, 2) > 50) { // kind of instability measure
          MAT xci$ = xc.get(i, MAT.$);
          MAT V$2 = V.get(MAT.$, 2).transp();
          xc2 = xc2.plus(MAT.sum(xci$.minus(xc2).$times(V$2)).times(V$2));
        }

        // Step size used by the loop's stop test.
        v_extra = xc.get(i, MAT.$).minus(xc2); // change of the corner estimate
        xc.set(i, MAT.$, xc2);
      }
    }

    for (int i = 1; i <= MAT.rows(xc); i++) {
      // Corners that drift more than the window half size are reset to their input position.
      if (MAT.abs(xc.gets(Integer.valueOf(i), Integer.valueOf(1)) - xt.gets(Integer.valueOf(i), Integer.valueOf(1))) > wintx
          || MAT.abs(xc.gets(Integer.valueOf(i), Integer.valueOf(2)) - xt.gets(Integer.valueOf(i), Integer.valueOf(2))) > winty) {
        xc.set(i, 1, xt.get(i, 1));
        xc.set(i, 2, xt.get(i, 2));
      }
    }
    // Undoes the column swap and returns the 2 x N layout the caller reads.
    xc = MAT.fliplr(xc).transp();
    return xc;
  }
}
