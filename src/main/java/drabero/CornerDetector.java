package drabero;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.util.Collections;
import java.util.LinkedList;

import javax.vecmath.Point2d;

/* Corner detector based on the corner response det(M) - alpha * trace(M)^2.
 * Minimum spatial distance of 10 pixels between corners. */
public class CornerDetector {

  /** Corner. */
  static class Corner implements Comparable {
    /** Corner at u. */
    int u;

    /** Corner at v. */
    int v;
    /** Quality metric (C). */
    float q;


    /** Constructs a new corner.
     * @param u value of u
     * @param v value of v
     * @param q quality metric */
    Corner(int u, int v, float q) {
      this.u = u;
      this.v = v;
      this.q = q;
    }


    @Override
    public String toString() {
      return String.format("%d %d %f", u, v, q);
    }


    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object) */
    public int compareTo(Object obj) {
      Corner c2 = (Corner) obj;
      if (q > c2.q) {
        return -1;
      } else if (q < c2.q) {
        return 1;
      }
      return 0;
    }


    /** Returns squared distance between two corners.
     * @param c2 Corner
     * @return squared distance */
    double dist2(Corner c2) {
      int dx, dy;
      dx = u - c2.u;
      dy = v - c2.v;
      return dx * dx + dy * dy;
    }

  }


  /** Minimum distance between corners (in pixels). */
  private double dmin = 10;

  /** Border to ignore (in pixels). */
  private final int border = 10;

  /** Prefiltering. */
  private final float[] m_Pfilt = { 0.223755f, 0.552490f, 0.223755f };

  /** First derivative. */
  private final float[] m_Dfilt = { 0.453014f, 0.000000f, -0.453014f };

  /** Bluring. */
  private final float[] m_Bfilt = { 0.015630f, 0.093750f, 0.234375f, 0.312500f, 0.234375f,
      0.093750f, 0.015630f };

  /** Image containing corners. */
  private BufferedImage m_Image;

  /** A(u,v) = Ix^2. */
  private BufferedImage m_A;

  /** B(u,v) = Iy^2. */
  private BufferedImage m_B;

  /** C(u,v) = Ix.Iy. */
  private BufferedImage m_C;

  /** Corner response C(u,v). */
  private float[] Qpix;

  /** Image width. */
  private int m_Width;

  /** Image height. */
  private int m_Height;

  /** List of corners. */
  private LinkedList<Corner> corners;
  /** Alpha value. */
  private float m_Aplha;
  /** Corner detection threshold. */
  private int m_Threshold;
  /** Debug. */
  @SuppressWarnings("unused")
  private BufferedImage m_Debug;


  /** Detects corners in image.
   * @param img image to detect corners
   * @param a alpha
   * @param t threshold
   * @return a LinkedList of points
   * @see Corner */
  public LinkedList<Point2d> findCorners(BufferedImage img, double a, int t) {

    // The image must be backed by a byte buffer (e.g. TYPE_BYTE_GRAY); conv2UShort casts its data
    // buffer directly.
    m_Image = img;
    m_Width = m_Image.getWidth();
    m_Height = m_Image.getHeight();
    BufferedImage I = conv2UShort(m_Image);
    m_Aplha = (float) a;
    m_Threshold = t;

    BufferedImage Ix;
    BufferedImage Iy;
    // This result is discarded; only the two filter chains below feed the gradients.
    convolve1h(I, m_Dfilt);

    // Ix uses prefilter then derivative, both along rows; Iy does the same along columns.
    Ix = convolve1h(convolve1h(I, m_Pfilt), m_Dfilt);
    Iy = convolve1v(convolve1v(I, m_Pfilt), m_Dfilt);

    // Products are stored as unsigned shorts, so the structure tensor entries are taken modulo
    // 65536 before blurring.
    m_A = sqr(Ix);
    m_A = convolve2(m_A, m_Bfilt);

    m_B = sqr(Iy);
    m_B = convolve2(m_B, m_Bfilt);

    m_C = mult(Ix, Iy);
    m_C = convolve2(m_C, m_Bfilt);

    // Qpix is filled here and read by collectCorners, so makeCrf must run first.
    makeCrf();
    corners = collectCorners(border);
    // Sorting by strength inside collectCorners makes this pass keep the strongest corner of each
    // close cluster.
    corners = cleanupCorners(corners);

    // Drops references to the working images so they can be collected between calls; the corner
    // list stays.
    m_Image = null;
    m_A = null;
    m_B = null;
    m_C = null;
    Qpix = null;

    LinkedList<Point2d> points = new LinkedList<Point2d>();
    for (Corner c : corners) {
      points.add(new Point2d(c.u, c.v));
    }
    return points;
  }


  /** Converts a byte image into a short image.
   * @param src byte image
   * @return short image */
  public static BufferedImage conv2UShort(BufferedImage src) {
    BufferedImage dst = new BufferedImage(src.getWidth(), src.getHeight(), 
        BufferedImage.TYPE_USHORT_GRAY);
    // Copies only width*height samples, so the source must hold one byte per pixel.
    int n = src.getWidth() * src.getHeight();
    byte srcp[] = ((DataBufferByte) src.getRaster().getDataBuffer()).getData();
    short dstp[] = ((DataBufferUShort) dst.getRaster().getDataBuffer()).getData();
    for (int i = 0; i < n; i++) {
      // converting srcp[i] from byte to short
      // & 255 avoids negative numbers
      dstp[i] = (short) (srcp[i] & 255);
    }
    return dst;
  }


  /** Calculates the corner response Q(u,v) = det(M(u,v)) - alpha * trace(M(u,v))^2. */
  void makeCrf() {

    Qpix = new float[m_Width * m_Height];

    short Apix[] = ((DataBufferUShort) m_A.getRaster().getDataBuffer()).getData();
    short Bpix[] = ((DataBufferUShort) m_B.getRaster().getDataBuffer()).getData();
    short Cpix[] = ((DataBufferUShort) m_C.getRaster().getDataBuffer()).getData();

    for (int v = 0; v < m_Height; v++) {
      for (int u = 0; u < m_Width; u++) {

        int i = v * m_Width + u;
        // Short values are read signed here, so samples at 32768 or above turn negative.
        float a = (float) Apix[i];
        float b = (float) Bpix[i];
        float c = (float) Cpix[i];
        float det = a * b - c * c;
        float trace = a + b;

        // Example: a=4, b=4, c=0, alpha=0.05 gives det=16, trace=8, Q=16-3.2=12.8.
        Qpix[i] = det - m_Aplha * (trace * trace);
      }
    }

    return;
  }


  /** Collects corners above the threshold that are local maxima, sorted by strength.
   * @param border border to ignore (in pixels)
   * @return LinkedList of corners. */
  LinkedList<Corner> collectCorners(int border) {
    LinkedList<Corner> cornerList = new LinkedList<Corner>();
    // The border skips pixels whose blurred response is built mostly from clamped edge samples.
    for (int v = border; v < m_Height - border; v++) {
      for (int u = border; u < m_Width - border; u++) {
        float q = Qpix[v * m_Width + u];
        // Only responses strictly above the threshold count; equal responses still pass the
        // local-maximum test because it uses >=.
        if (q > m_Threshold && isLocalMax(Qpix, u, v)) {
          Corner c = new Corner(u, v, q);
          cornerList.add(c);
        }
      }
    }
    // Corner.compareTo orders by falling q, so the strongest corner comes first.
    Collections.sort(cornerList);
    return cornerList;
  }


  /** Removes close corners (less than dmin pixels apart).
   * @param corners list of corners
   * @return a list of corners dmin pixels apart */
  LinkedList<Corner> cleanupCorners(LinkedList<Corner> corners) {

    // Squared distances are compared, so no square root is needed; dmin 10 gives a limit of 100.
    double dmin2 = dmin * dmin;
    Corner[] cornerArray = new Corner[corners.size()];
    cornerArray = corners.toArray(cornerArray);
    LinkedList<Corner> goodCorners = new LinkedList<Corner>();

    // Greedy suppression: a kept corner nulls every weaker corner closer than dmin, and nulled
    // corners can no longer suppress others.
    for (int i = 0; i < cornerArray.length; i++) {
      if (cornerArray[i] != null) {
        Corner c1 = cornerArray[i];
        goodCorners.add(c1);
        for (int j = i + 1; j < cornerArray.length; j++) {
          if (cornerArray[j] != null) {
            Corner c2 = cornerArray[j];
            // Corners exactly dmin apart both survive, since the test is strict.
            if (c1.dist2(c2) < dmin2) {
              cornerArray[j] = null;
            }
          }
        }
      }
    }
    return goodCorners;
  }


  /** Single-channel horizontal convolution.
   * @param img image to convolute
   * @param h kernel
   * @return convoluted BufferedImage */
  static BufferedImage convolve1h(BufferedImage img, float[] h) {
    // A row kernel: width is the kernel length and height 1.
    return convolve(img, h, 1, h.length);
  }


  /** Single-channel vertical convolution.
   * @param img image to convolute
   * @param h kernel
   * @return convoluted BufferedImage */
  static BufferedImage convolve1v(BufferedImage img, float[] h) {
    return convolve(img, h, h.length, 1);
  }


  /** Double-channel convolution.
   * @param I image to convolute
   * @param h kernel
   * @return doubly convoluted BufferedImage */
  static BufferedImage convolve2(BufferedImage I, float[] h) {
    // Separable filtering: the same 1-D kernel is applied along rows, then along columns.
    I = convolve1h(I, h);
    I = convolve1v(I, h);
    return I;
  }


  /** Square pixels.
   * @param src input image
   * @return image with squared pixels */
  static BufferedImage sqr(BufferedImage src) {

    short srcp[] = ((DataBufferUShort) src.getRaster().getDataBuffer()).getData();
    BufferedImage dst = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_USHORT_GRAY);
    short[] dstp = ((DataBufferUShort) dst.getRaster().getDataBuffer()).getData();
    int n = dstp.length;
    for (int i = 0; i < n; i++) {
      int v = srcp[i];
      // The square of the signed short is cast back to 16 bits, so only its low 16 bits are kept.
      dstp[i] = (short) (v * v);
    }
    return dst;
  }


  /** Multiply image by another image.
   * @param I1 first image
   * @param I2 second image
   * @return multiplied images */
  static BufferedImage mult(BufferedImage I1, BufferedImage I2) {

    short sdp1[] = ((DataBufferUShort) I1.getRaster().getDataBuffer()).getData();
    short sdp2[] = ((DataBufferUShort) I2.getRaster().getDataBuffer()).getData();
    BufferedImage dst = new BufferedImage(I1.getWidth(), I1.getHeight(),
        BufferedImage.TYPE_USHORT_GRAY);
    short dstp[] = ((DataBufferUShort) dst.getRaster().getDataBuffer()).getData();
    int n = dstp.length;
    for (int i = 0; i < n; i++) {
      // As in sqr, the product keeps only its low 16 bits.
      dstp[i] = (short) (sdp1[i] * sdp2[i]);
    }
    return dst;
  }


  /** Tests if pixel is a local maximum ie stronger than its eight neighbours.
   * @param pix corner response C(u,v)
   * @param u value of u
   * @param v value of v */
  boolean isLocalMax(float[] pix, int u, int v) {
    // Border pixels have no full ring of eight neighbours, so they are never maxima; this also
    // keeps the indices below in range.
    if (u <= 0 || u >= m_Width - 1 || v <= 0 || v >= m_Height - 1) {
      return false;
    }
    int i0, i1, i2;
    float cp;
    i0 = (v - 1) * m_Width + u;
    i1 = v * m_Width + u;
    i2 = (v + 1) * m_Width + u;
    cp = pix[i1];
    // Ties pass, so a flat plateau yields several maxima; cleanupCorners then thins them.
    return cp >= pix[i0 - 1] && cp >= pix[i0] && cp >= pix[i0 + 1] && cp >= pix[i1 - 1]
        && cp >= pix[i1 + 1] && cp >= pix[i2 - 1] && cp >= pix[i2] && cp >= pix[i2 + 1];
  }


  /** Convolution with a kernel, e.g. box blur operation.
   * @param src the source image
   * @param kernel the kernel, for example h[9]={.1,.1,.1,.1,.2,.1,.1,.1,.1}
   * @param kw width of convolution matrix 1, 3, 5, ..
   * @param kh height of convolution matrix 1, 3, 5, ..
   * @return the filtered image */
  public static BufferedImage convolve(BufferedImage src, float[] kernel, int kw, int kh) {

    // The destination takes the source type, yet its buffer is cast to DataBufferUShort, so the
    // source must be TYPE_USHORT_GRAY.
    BufferedImage dst = new BufferedImage(src.getWidth(), src.getHeight(), src.getType());
    int width = src.getWidth();
    int height = src.getHeight();
    short pixels[] = ((DataBufferUShort) dst.getRaster().getDataBuffer()).getData();
    short pixels2[] = ((DataBufferUShort) src.getRaster().getDataBuffer()).getData();

    for (int i = 0; i < width * height; i++)
      pixels[i] = 0; // black background

    // Kernel half sizes; a 7-tap row kernel gives uc=3, vc=0.
    int uc = kw / 2;
    int vc = kh / 2;
    double scale = 1.0; // gain for edge values
    int u, v, x, y, i;
    int offset;
    double sum;
    boolean edgePixel;
    for (y = 0; y < height; y++) {
      // edgePixel is reset only per row; once set inside a row, it stays true for the remaining
      // pixels of that row.
      edgePixel = (y < vc || y >= height - vc);
      for (x = 0; x < width; x++) {
        sum = 0; // for weighted sum of neighbours
        i = 0; // kernel array counter
        if (x < uc || x >= height - uc)
          edgePixel = true;
        for (v = -vc; v <= vc; v++) {
          // The row offset is computed before the edge test, so it may point outside the image; it
          // is only used on the non-edge path.
          offset = x + (y + v) * width; // point to the current kernel row
          for (u = -uc; u <= uc; u++) {
            if (edgePixel)
              sum += getPixel(x + u, y + v, pixels2, width, height) * kernel[i++]; // nearest border pixel outside
            else
              sum += pixels2[offset + u] * kernel[i++]; // relative offset instead of (x+u,y+v)
          }
        }
        // The weighted sum is truncated to 16 bits with no clamping.
        pixels[x + y * width] = (short) (sum * scale);
      }
    }
    return dst;
  }


  /** Finds 'sharp' edges in the image from the squared vertical and horizontal gradients,
   * each divided by the source pixel value - "squaring the pixel" can reduce noise.
   * @param src the source image
   * @return the filtered image. */
  public static BufferedImage findSharpEdges(BufferedImage src) {
    // vertical and horizontal 3x3 edge detection kernels
    float kernelV[] = { -0.1f, 0.0f, 0.1f, -0.1f, 0.0f, 0.1f, -0.1f, 0.0f, 0.1f }; // weaken noise
    float kernelH[] = { -0.1f, -0.1f, -0.1f, 0.0f, 0.0f, 0.0f, 0.1f, 0.1f, 0.1f };

    int kw = 3, kh = 3;
    BufferedImage dst = new BufferedImage(src.getWidth(), src.getHeight(), src.getType());
    int width = src.getWidth();
    int height = src.getHeight();
    short pixelsDest[] = ((DataBufferUShort) dst.getRaster().getDataBuffer()).getData();
    short pixelsSrc[] = ((DataBufferUShort) src.getRaster().getDataBuffer()).getData();

    for (int i = 0; i < width * height; i++)
      pixelsDest[i] = 0; // black background

    int uc = kw / 2;
    int vc = kh / 2;
    double scale = 1.0; // gain for egde values
    int u, v, x, y, i;
    int offset; // pixel offset
    double sum;
    boolean edgePixel;
    // first vertical edge detection
    for (y = 0; y < height; y++) {
      edgePixel = (y < vc || y >= height - vc);
      for (x = 0; x < width; x++) {
        sum = 0; // for weighted sum of neighbour pixel values
        i = 0; // kernel array counter
        if (x < uc || x >= height - uc)
          edgePixel = true;
        for (v = -vc; v <= vc; v++) {
          offset = x + (y + v) * width; // point to the current kernel row
          for (u = -uc; u <= uc; u++) {
            if (edgePixel)
              sum += (getPixel(x + u, y + v, pixelsSrc, width, height)) * kernelV[i++]; // nearest border pixel outside
            else
              sum += pixelsSrc[offset + u] * kernelV[i++]; // relative offset instead of (x+u,y+v)
          }
        }
        // The squared response is divided by the source pixel; a source value of 0 is taken as 1
        // so the result stays finite before the cast.
        pixelsDest[x + y * width] = (short) (sum * scale * (sum * scale)
            / (pixelsSrc[x + y * width] == 0 ? 1 : pixelsSrc[x + y * width]));
      }
    }

    // then horizontal edge detection: (sum*sum) = squared, to reduce background noise
    for (y = 0; y < height; y++) {
      edgePixel = (y < vc || y >= height - vc);
      for (x = 0; x < width; x++) {
        sum = 0;
        i = 0; // kernel array counter
        if (x < uc || x >= height - uc)
          edgePixel = true;
        for (v = -vc; v <= vc; v++) {
          offset = x + (y + v) * width; // point to the current kernel row
          for (u = -uc; u <= uc; u++) {
            if (edgePixel)
              sum += (getPixel(x + u, y + v, pixelsSrc, width, height)) * kernelH[i++]; // nearest border pixel outside
            else
              sum += pixelsSrc[offset + u] * kernelH[i++];
          }
        }
        // The horizontal term is added to the vertical one already stored, so the vertical pass
        // must run first.
        pixelsDest[x + y * width] = (short) (pixelsDest[x + y * width] + sum * scale * (sum * scale)
            / (pixelsSrc[x + y * width] == 0 ? 1 : pixelsSrc[x + y * width]));
      }
    }

    // rescale [min,max] to [0,32767]
    int min = 10;
    int max = 15;
    for (y = 0; y < height; y++)
      for (x = 0; x < width; x++) {
        // Example: with min 10 and max 15, a value of 12 maps to 2*32767/5 = 13106; values outside
        // [10,15] are clamped.
        int value = (pixelsDest[x + y * width] - min) * 32767 / (max - min);
        if (value < 0)
          value = 0;
        if (value > 32767)
          value = 32767;
        pixelsDest[x + y * width] = (short) value;
      }
    return dst;
  }


  /** Returns a pixel at (x,y). If pixel is outside x,y bounds, returns nearest border pixel.
   * @param x x-axis of pixel
   * @param y y-axis of pixel
   * @param pixels pixels array
   * @param width Bufferedimage width
   * @param height Bufferedimage height
   * @see <code>convolve</code>
   */
  private static short getPixel(int x, int y, short[] pixels, int width, int height) {
    // Clamping on the low side means any negative coordinate repeats the first row or column.
    if (x <= 0) // brings [-inf,0] values to 0
      x = 0;
    if (x >= width) // brings [width,+inf] values to width-1
      x = width - 1;
    if (y <= 0)
      y = 0;
    if (y >= height)
      y = height - 1;
    // Row-major index: y full rows of width pixels, then x.
    return pixels[x + y * width];
  }
}
