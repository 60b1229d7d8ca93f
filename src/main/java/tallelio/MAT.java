package tallelio;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

/**
 * <pre>
 * Numeric matrix class that mimics a subset of Matlab operations, so that
 * code can be carried over to and from Matlab with little effort.
 *
 * Matrices are created with the static MAT(...) method, rows are separated
 * by the "$" element:
 *
 *     MAT x = MAT(1, 2, 3, $, 4, 5, 6);   // 2x3 matrix
 *     MAT y = x.plus(2).times(pi);
 *     MAT a = sin(y);
 *
 * Matrices (of matching size) can be combined the same way:
 *
 *     MAT M = MAT(x, $, x);               // 4x3 matrix [x;x]
 *     MAT N = MAT(x, x);                  // 2x6 matrix [x,x]
 *
 * Data is stored column by column. Operations returning a MAT always create
 * a new matrix, only set(...) modifies a matrix in place.
 * </pre>
 */
public final class MAT implements Iterable<Double> {
 public static final String m_Version = "1.0.0";

 public static class ShortImage {

  public int m_Width;
  public int m_Height;
  public short[] m_Pixels;

  public ShortImage(int w, int h) {
   // m_Pixels holds w*h samples.
   m_Pixels = new short[w * h];
   m_Width = w;
   m_Height = h;
  }

  public int getWidth() {
   return m_Width;
  }

  public int getHeight() {
   return m_Height;
  }
 }

 /**
  * Double representation of the Not-a-Number quantity
  */
 public static final double NaN = Double.NaN;
 /**
  * Double representation of the Infinite
  */
 public static final double inf = Double.POSITIVE_INFINITY;
 /**
  * Closest double representation of &pi;
  */
 public static final double pi = 3.14159265358979323846;
 /**
  * Closest double representation of the constant <it>e</it>
  */
 public static final double e = 2.71828182845904523536;
 /**
  * Smallest double value a, such that 1+a>1
  *
  * @see Math#ulp(double)
  */
 public static final double eps = Math.ulp(1.0);
 private static int m_FieldWidth = 10;
 private static int m_SigDigits = 5;

 /**
  * English symbols make the formatter write "." and "E", which toString() searches for.
  */
 private static final Format m_SciFormatter = new DecimalFormat("0.####E0", new DecimalFormatSymbols(Locale.ENGLISH));
 /**
  * Elements are kept in column order, with 0-based (i,j) at i + j*m_Rows. The column count is not
  * stored; it is m_Data.length / m_Rows.
  */
 private double m_Data[];
 /**
  * A value of 0 together with a null m_Data marks the empty MATrix, which concatenation drops.
  */
 private int m_Rows;

 /**
  * Closest double representation of the constant <it>e</it>
  */
 public static final double E = 2.718281828459045;
 /**
  * Closest double representation of &pi;
  */
 public static final double PI = 3.141592653589793;

 /**
  * Element separator for matrix definitions
  *
  * @see #MAT(Object...)
  */
 public static final Object $ = new String("$");

 /**
  * Returns the arc cosinus of a number.
  *
  * @param x number
  * @return arc cosinus of argument in radians
  */
 public static double acos(double x) {
  return Math.acos(x);
 }

 /**
  * Returns the arc sinus of a number.
  *
  * @param x number
  * @return arc sinus of argument in radians
  */
 public static double asin(double x) {
  return Math.asin(x);
 }

 /**
  * Returns the arc tanges of a number.
  *
  * @param x number
  * @return arc tanges of x in radians
  */
 public static double atan(double x) {
  return Math.atan(x);
 }

 /**
  * Returns the arc tangens of 2 numbers.
  *
  * @param y numerator of tan(theta)
  * @param x denominator of tan(theta)
  * @return arc tanges 2 of x and y in radians, in the range -pi to pi
  */
 public static double atan2(double y, double x) {
  return Math.atan2(y, x);
 }

 /**
  * Returns smallest integer number greater or equal to x.
  *
  * @param x number
  * @return ceiling of x
  */
 public static double ceil(double x) {
  return Math.ceil(x);
 }

 /**
  * Returns the trigonometric cosinus of an angle (rad). Special cases: If the
  * argument is NaN or an infinity, then the result is NaN. If the argument is
  * zero, then the result is 1.0.
  *
  * @param x angle in rad
  * @return cos(x)
  */
 public static double cos(double x) {
  return Math.cos(x);
 }

 /**
  * Return m with sign adopted from s. E.g. copySign(-1,9)=1 and
  * copySign(1,-2)=-1
  *
  * @param m magnitude
  * @param s sign
  * @return sign of m has sign of s
  */
 public static double copySign(double m, double s) {
  // -0.0 and NaN in s are not < 0 and so count as positive.
  if (s < 0) {
   if (m < 0) {
    return m;
   } else {
    return -1 * m;
   }
  } else {
   if (m > 0) {
    return m;
   } else {
    return -1 * m;
   }
  }
 }

 /**
  * Returns e raised to the power x.
  *
  * @param x number
  * @return e raised to x power
  */
 public static double exp(double x) {
  return Math.exp(x);
 }

 /**
  * Returns the largest integer number less or equal to x.
  *
  * @param x number
  * @return floor of x
  */
 public static double floor(double x) {
  return Math.floor(x);
 }

 /**
  * Remainder of division operation.
  *
  * @param f1 divident
  * @param f2 divisor
  * @return IEEE 754 remainder of f1/f2
  */
 public static double IEEEremainder(double f1, double f2) {
  return Math.IEEEremainder(f1, f2);
 }

 /**
  * Returns the natural logarithm of x.
  *
  * @param x number
  * @return log of x (base e)
  */
 public static double log(double x) {
  return Math.log(x);
 }

 /**
  * Returns the max of 2 integers.
  *
  * @param a first integer number
  * @param b second integer number
  * @return a or b, whichever is larger
  */
 public static int max(int a, int b) {
  return (Math.max(a, b));
 }

 /**
  * Returns the max of 2 numbers.
  *
  * @param a first number
  * @param b second number
  * @return a or b, whichever is larger
  */
 public static double max(double a, double b) {
  return Math.max(a, b);
 }

 /**
  * Returns a number raised to a power.
  *
  * @param x (base)
  * @param p (exponent)
  * @return x<sup>p</sup>
  */
 public static double pow(double x, double p) {
  return Math.pow(x, p);
 }

 /**
  * Returns a pseudorandom number.
  *
  * @return a number in [0,1)
  * @see Math#random()
  */
 public static double random() {
  return Math.random();
 }

 /**
  * Rounds to an integer value (given as a double) closest to the argument.<br>
  * Special cases: If the argument is NaN, then the result is NaN.<br>
  * If the argument is zero or infinity, then the result is the same as the
  * argument.<br>
  *
  * @param x number
  * @return double value nearest to x
  */
 public static double rint(double x) {
  return Math.rint(x);
 }

 /**
  * Rounds to nearest integer number
  *
  * @param x number
  * @return nearest integer to x, halves rounded up
  */
 public static long round(double x) {
  return Math.round(x);
 }

 /**
  * Calculation of x*2<sup>f</sup>
  *
  * @param x mantissa
  * @param f exponent
  * @return x scaled to exponent f
  */
 public static double scalb(double x, int f) {
  return (x * Math.pow(2, f));
 }

 /**
  * Return 1.0 if x > 0, 0 if x=0 and -1.0 if x &lt; 0.
  *
  * @param x number
  * @return sign of x
  */
 public static double signum(double x) {
  return Math.signum(x);
 }

 /**
  * Returns the trigonometric sinus of an angle (rad). Special cases: If the
  * argument is NaN or an infinity, then the result is NaN. If the argument is
  * zero, then the result is a zero that has the same sign as the argument.
  *
  * @param x number
  * @return sin(x)
  */
 public static double sin(double x) {
  return Math.sin(x);
 }

 /**
  * Returns the hyperbolic sinus of a number.
  *
  * @param x
  * @return sinh(x)
  */
 public static double sinh(double x) {
  return Math.sinh(x);
 }

 /**
  * Returns the square root of a number.
  *
  * @param x number
  * @return sqrt(x), NaN if x &lt; 0
  */
 public static double sqrt(double x) {
  return Math.sqrt(x);
 }

 /**
  * Returns the tangens of a number.
  *
  * @param x number
  * @return tan(x)
  */
 public static double tan(double x) {
  return Math.tan(x);
 }

 /**
  * @return Iterator over all elements in column order
  */
 public Iterator<Double> iterator() {

  // Each call reads m_Data, so changes made by set(...) after the iterator was created are seen.
  // remove() always throws.
  return new Iterator() {
   int m_Index = 0;

   public Object next() {
    return (m_Data[m_Index++]);
   }

   @Override
   public void remove() {
    throw new IllegalArgumentException("Not supported operation");
   }

   @Override
   public boolean hasNext() {
    return (m_Index < m_Data.length);
   }
  };
 }

 /**
  * Converts the elements of argument into a double array.
  *
  * @param args MATrix or scalar
  * @return double[] double array with the argument elements
  */
 public static double[] toDoubleArray(Object... args) {
  // A scalar yields a one-element array. The array is a separate copy of the data.
  MAT ARGS[] = checkArgs(1, 1, args);
  MAT M = ARGS[0];
  int n = M.m_Data.length;
  double t[] = new double[n];
  System.arraycopy(M.m_Data, 0, t, 0, n);
  return t;
 }

 /**
  * Converts the elements of an MATrix into an int array
  *
  * @param args = MATrix
  * @return int[] array with the rounded argument elements
  */
 public static int[] toIntArray(Object... args) {
  MAT ARGS[] = checkArgs(1, 1, args);
  MAT M = ARGS[0];
  int n = M.m_Data.length;
  int t[] = new int[n];
  for (int i = 0; i < n; i++) {
   // Math.round rounds halves up, e.g. 2.5 to 3 and -2.5 to -2, and the long is then narrowed to
   // int.
   t[i] = (int) round(M.m_Data[i]);
  }
  return t;
 }

 @Override
 public boolean equals(Object obj) {
  if (!(obj instanceof MAT)) {
   return false;
  }
  MAT M = (MAT) obj;
  // Equal rows and equal element order are required; the column count follows from the data
  // length.
  if (this.m_Rows != M.m_Rows || this.m_Data.length != M.m_Data.length) {
   return false;
  }
  int n = m_Data.length;
  for (int i = 0; i < n; i++) {
   // Elements are compared with !=, so NaN never matches and a MATrix holding NaN is not equal to
   // itself, while 0.0 and -0.0 count as equal.
   if (m_Data[i] != M.m_Data[i]) {
    return false;
   }
  }
  return true;
 }

 /**
  * Creates a MATrix from numbers, matrices and double arrays. Rows are
  * separated by <code>MAT.$</code>.
  * <pre>
  *
  * Examples:
  *
  * a=MAT(1,2,3);                   // a = (1,2,3)
  * b=MAT(1,$,2,$,3);               // b = (1,2,3)'
  * M=MAT(1,2,$,3,4);               // M = 1 2
  *                                 //     3 4
  * </pre>
  *
  * @param I elements
  * @return the created MATrix
  * @see #MAT(Object...)
  */
 public static MAT MAT(Object... I) {
  return new MAT(I);
 }

 /**
  * Creates a MATrix from a list of points.
  *
  * @param I - list of Point2d or Point3d objects
  * @return MATrix 2xn or 3xn depending on input (2 or 3 dimensional points)
  */
 public static MAT MAT(List I) {
  Object t;
  int i = 1;
  // The first point fixes the row count at 2 or 3. An empty list returns null.
  MAT M = null;
  for (Iterator it = I.iterator(); it.hasNext();) {
   t = it.next();
   if (t instanceof Point2d) {
    if (M == null) {
     M = MAT$(2, I.size());
    }
    Point2d p = (Point2d) t;
    // The list position becomes the 1-based column i.
    M.set(1, i, p.x);
    M.set(2, i, p.y);
   } else if (t instanceof Point3d) {
    if (M == null) {
     M = MAT$(3, I.size());
    }
    Point3d p = (Point3d) t;
    M.set(1, i, p.x);
    M.set(2, i, p.y);
    M.set(3, i, p.z);
   } else {
    throw new IllegalArgumentException("Only List<Point2/Point3d> allowed");
   }
   i++;
  }
  return M;
 }

 /**
  * Returns the row vector [first, first+d, first+2d, ...] up to last,
  * replacement for Matlab's first:last or first:d:last notation.
  * <pre>
  *
  * Examples:
  * x=MAT.range(1,3);     // returns [1,2,3]
  * z=MAT.range(3);       // returns [3]
  * x=MAT.range(3,-1,1);  // returns [3,2,1]
  * x=MAT.range(1,2,5);   // returns [1,3,5]
  * </pre>
  *
  * @param I1 (first), (first,last) or (first,step,last)
  * @return the row vector
  */
 public static MAT range(Object... I1) {
  double first, last, x, d;
  int n;
  double t[];
  MAT m;
  // The step defaults to 1. With a single argument first and last are the same, which gives a one
  // element row.
  d = 1.0;
  switch (I1.length) {
   case 1:
    last = first = scalar(I1[0]);
    break;
   case 2:
    first = scalar(I1[0]);
    last = scalar(I1[1]);
    break;
   case 3:
    first = scalar(I1[0]);
    d = scalar(I1[1]);
    last = scalar(I1[2]);
    break;
   default:
    throw new IllegalArgumentException("1-3 arguments required");
  }
  x = first;
  // Count the elements with the same repeated additions that fill t below, so rounding in x += d
  // gives the same count and the same values in both loops. Example: (1,2,5) counts x = 1, 3, 5,
  // so n = 3, and (3,-1,1) counts 3, 2, 1. If last lies behind first in the step direction, n is 0
  // and the result is a 1x0 row.
  for (n = 0; ((d > 0) ? (x <= last) : (x >= last)); n++) {
   x += d;
  }
  t = new double[n];
  x = first;
  for (int i = 0; i < n; i++, x += d) {
   t[i] = x;
  }
  m = new MAT();
  m.m_Data = t;
  m.m_Rows = 1;
  return (m);
 }

 /**
  * Creates a 1xn row vector from a copy of a double array.
  *
  * @param t = double array, neither null nor empty
  */
 public MAT(double[] t) {
  if ((t == null) || (t.length == 0)) {
   throw new IllegalArgumentException("Null or zero length array not allowed");
  }
  this.m_Data = new double[t.length];
  System.arraycopy(t, 0, this.m_Data, 0, t.length);
  this.m_Rows = 1;
 }

 /**
  * <pre>
  *
  * Creates a MATrix from numbers, matrices and double arrays.
  * Elements separated by commas are put side by side, "$" starts
  * a new row, analogous to Matlab's [a,b] and [a;b]:
  *
  *    x=MAT(1,2,3,$,4,5,6);              //    x=  1  2  3
  *                                       //        4  5  6
  *    y=MAT(x,$,x);                      //    y=  1  2  3
  *                                       //        4  5  6
  *                                       //        1  2  3
  *                                       //        4  5  6
  *    z=MAT(x,x);                        //    z=  1  2  3  1  2  3
  *                                       //        4  5  6  4  5  6
  *
  * Double arrays are unfolded into single elements, empty matrices
  * are skipped.
  * </pre>
  *
  * @param elems elements and row separators
  */
 public MAT(Object... elems) {

  // Unfold all double array elements in the argument list
  int un = 0;
  double[] ta;
  Object t;
  for (int i = 0; i < elems.length; i++) {
   t = elems[i];
   if (t instanceof double[]) {
    // A double[] of length L adds L-1 slots to the list, and an empty array subtracts one, so un
    // is the net change in length.
    un += ((double[]) t).length - 1;
   }
  }
  // The list is rebuilt only when un is non-zero; flat then has exactly elems.length + un slots,
  // filled in order with each array replaced by its elements.
  if (un != 0) {
   Object flat[] = new Object[elems.length + un];
   for (int i = 0, k = 0; i < elems.length; i++) {
    t = elems[i];
    if (t instanceof double[]) {
     ta = (double[]) t;
     for (int j = 0; j < ta.length; j++) {
      flat[k++] = ta[j];
     }
    } else {
     flat[k++] = t;
    }
   }
   elems = flat;
  }
  Object packed[] = new Object[elems.length];
  int n2;

  // Remove empty matrices; when nothing was kept so far,
  // also skip the $'s following an empty matrix.
  n2 = elems.length;
  int n = 0;
  for (int i = 0; i < n2; i++) {
   t = elems[i];
   // $ is matched by identity, and $ is a separate String object, so only MAT.$ itself separates
   // rows; an equal "$" literal does not. An element with 0 rows is an empty MATrix and is
   // dropped.
   if ((t != $) && (rows(t) == 0)) {
    // While nothing has been kept yet, the separators after a dropped empty MATrix are skipped
    // too, so packed never starts with $. Example: MAT(MAT(), $, 3) packs to just [3].
    if (n == 0) {
     for (; i + 1 < n2; i++) {
      t = elems[i + 1];
      if (t != $) {
       break;
      }
     }
    }
   } else {
    packed[n++] = t;
   }
  }
  // When every element was empty, m_Data stays null and m_Rows 0, which is the empty MATrix.
  if (n == 0) {
   return;
  }

  // Collect rows and columns of each element and the number of
  // block rows and block columns:
  int irows = 0, icols = 0, c = 0;
  int rows[] = new int[n];
  int cols[] = new int[n];
  // At k == n a closing $ is assumed, so the last block row is counted and checked like the
  // others. c counts the blocks in the current block row, and every block row must hold the same
  // count icols.
  for (int k = 0; k <= n; k++) {
   t = (k < n) ? packed[k] : $;
   if (t == $) {
    if (icols > 0 && icols != c) {
     throw new IllegalArgumentException("Number of columns must match, had " + sizesToString(packed));
    }
    icols = c;
    c = 0;
    irows++;
   } else {
    rows[k] = MAT.rows(t);
    cols[k] = columns(t);
    c++;
   }
  }

  // Check for consistent sizes and determine size of final matrix:
  int clen = (icols + 1);
  // In packed, each block row is followed by one $, so block (i,j) sits at packed index j + i*clen
  // with clen = icols + 1. The height comes from the first block of each block row and the width
  // from the blocks of the first block row. Example: MAT(x,$,x) with x 2x3 packs to [x,$,x],
  // giving icols 1, irows 2, clen 2, frows 2 + 2 = 4 and fcols 3.
  int frows = 0, fcols = 0;
  for (int i = 0; i < irows; i++) {
   frows += rows[i * clen];
  }
  for (int j = 0; j < icols; j++) {
   fcols += cols[j];
  }
  // Each block must be as wide as the block above it and as high as its left neighbour.
  for (int i = 0; i < irows; i++) {
   for (int j = 0; j < icols; j++) {
    int k = j + i * clen;
    if (i >= 1) {
     if (cols[k] != cols[k - clen]) {
      throw new IllegalArgumentException("Number of columns must match, had " + sizesToString(packed));
     }
    }
    if (j >= 1) {
     if (rows[k] != rows[j - 1 + i * clen]) {
      throw new IllegalArgumentException("Number of rows must match, had " + sizesToString(packed));
     }
    }
   }
  }

  // Allocate the matrix and copy the blocks into place:
  m_Data = new double[frows * fcols];
  m_Rows = frows;
  int i = 0, j = 0, ii, jj, rr = 0, cc = 0, ti;
  int k = 0;
  // i and j are the 0-based row and column of the next block's top left corner. k follows ti, so
  // rows[k] and cols[k] belong to packed[ti]; the $ slots hold zeros there.
  for (ti = 0; ti < n; ti++) {
   t = packed[ti];
   // At $, move down by the height of the last block, which every block in that row shares.
   if (t == $) {
    i += rr;
    j = 0;
   } else {
    rr = rows[k];
    cc = cols[k];
    for (ii = 0; ii < rr; ii++, i++) {
     for (jj = 0; jj < cc; jj++) {
      set$(i, j + jj, get$(t, ii, jj));
     }
    }
    // Go back to the top row of this block row and step right by the block width.
    i -= rr;
    j += cc;
   }
   k++;
  }
 }

 /**
  * Distance from |X| to the next larger double (analogon to Matlab's eps(X)).
  *
  * @param X number or 1x1 MATrix
  * @return ulp of X
  * @see Math#ulp(double d)
  */
 public static double eps(Object X) {
  return Math.ulp(scalar(X));
 }

 private int rows() {
  return m_Rows;
 }

 private int columns() {
  return m_Data.length / m_Rows;
 }

 /**
  * Returns the scalar at the given (1-based) subscripts.
  *
  * @param args list of 1 or 2 indices
  * @return the single element addressed by the indices
  * @see #get(Object[])
  */
 public double gets(Object... args) {
  return scalar(get(args));
 }

 /**
  * Returns the MATrix at the given subscripts or linear subscripts (one
  * index), all 1-based. args[0] = row subscripts or linear subscripts,
  * optional args[1] = column subscripts. <code>$</code> selects all.
  *
  * @param args indices
  * @return MATrix at argument indices
  */
 public MAT get(Object... args) {
  int index[] = index(args, args.length);
  MAT out = new MAT();
  int n = index[0];
  out.m_Data = new double[n];
  out.m_Rows = index[1];
  for (int i = 0; i < n; i++) {
   out.m_Data[i] = m_Data[index[2 + i]];
  }
  return (out);
 }

 /**
  * Assigns values at the given subscripts. All arguments but the last are
  * indices as in {@link #get(Object...)}, the last argument is the value:
  * either a scalar assigned to all addressed elements, or a MATrix with as
  * many elements as addressed.
  *
  * @param I1 indices followed by the value
  */
 public void set(Object... I1) {
  if (I1.length < 2) {
   throw new IllegalArgumentException("Atleast two arguments reguired");
  }
  // The last argument is the value. index() only sees the first ni entries, so the value is never
  // rewritten as an index.
  int ni = I1.length - 1;
  Object v = I1[ni];
  int index[] = index(I1, ni);
  int n = index[0];
  int r = index[1];
  int c = n / r;
  // A scalar, meaning a Number or a 1x1 MATrix, fills every addressed element. A MATrix must have
  // as many elements as are addressed, and its elements are copied in column order whatever its
  // shape, so set(2, $, MAT(7, 8, 9)) writes row 2.
  if (isScalar(v)) {
   double sv = scalar(v);
   for (int i = 0; i < n; i++) {
    m_Data[index[2 + i]] = sv;
   }
  } else {
   try {
    MAT m = (MAT) v;
    if (m.linLength() != n) {
     throw new IllegalArgumentException("Matrix sizes do not match, had " + sizesToString(this, m));
    }
    for (int i = 0; i < n; i++) {
     m_Data[index[2 + i]] = m.m_Data[i];
    }
   } catch (ClassCastException e) {
    throw new IllegalArgumentException("Matrix or number expected");
   }
  }
 }

 /**
  * @return elements as Double array, in column order
  */
 public Object[] toArray() {
  int n = m_Data.length;
  Double t[] = new Double[n];
  for (int i = 0; i < n; i++) {
   t[i] = m_Data[i];
  }
  return t;
 }

 /**
  * Sets the number format applied in MAT.toString() for all matrices.
  *
  * @param width field width
  * @param digits number of significant digits
  * @see #toString()
  */
 public void setNumFormat(int width, int digits) {
  // These are static fields, so the setting applies to every MATrix from then on, even though it
  // is called on one instance.
  m_FieldWidth = width;
  m_SigDigits = digits;
 }

 /**
  * Formats the matrix in a Matlab-like layout. All elements are shown as
  * integers if possible, otherwise in decimal or scientific notation, with
  * decimal points aligned.
  *
  * @return The MATrix in matlab-like format converted to string.
  */
 @Override
 public String toString() {
  // Format modes: integer, decimal, scientific
  final int INT = 0, DES = 1, SCI = 2;
  StringBuffer out = new StringBuffer();
  int n = m_Data.length;
  String x[] = new String[n];

  int mode = INT;   // Format mode, start with integers
  int despoint = -1; // Position of the decimal point
  int width = 0;    // field width (incl padding)

  // Whenever the mode, decimal point position or width changes, all
  // elements are formatted again (i = -1).
  for (int i = 0; i < n; i++) {
   // Restarts (i = -1) end because mode only moves forward from INT to DES to SCI, and within a
   // mode despoint and width only grow. x[i] is written only once an element needs no further
   // change, so the last pass fills all of x.
   double v = m_Data[i];
   String s = null;
   if (Double.isNaN(v) || Double.isInfinite(v)) {
    if (Double.isNaN(v)) {
     s = "NaN";
    } else if (v < 0) {
     s = "-Inf";
    } else {
     s = "+Inf";
    }
   } else {
    switch (mode) {
     case INT:
      // limit range, otherwise conversion double-->long overflows
      if ((Math.rint(v) != v) || (v < Long.MIN_VALUE) || (v > Long.MAX_VALUE)) {
       mode = DES;
       width = 0;
       despoint = -1;
       i = -1;
       continue;
      }
      // The space flag puts a blank before non-negative numbers, so their digits line up with
      // those of negative numbers.
      s = String.format(Locale.ENGLISH, "% d", (long) v);
      break;
     case DES: {
      // With the default width 10 the pattern is "% 1.8g": 8 significant digits, decimal notation
      // for magnitudes from 1e-4 up to below 1e8, and an exponent otherwise.
      s = String.format(Locale.ENGLISH, "% 1." + (m_FieldWidth - 2) + "g", v);
      // Switch to scientific format if %g produced an exponent
      if (s.indexOf("e") >= 0) {
       mode = SCI;
       width = 0;
       despoint = -1;
       i = -1;
       continue;
      }
      // Check for length constraint and significant digits:
      s = s.substring(0, Math.min(m_FieldWidth, s.length()));
      // Count the significant digits left after truncation: every non-zero digit, plus zeros once
      // a non-zero digit has been seen. Example: 0.5 formats as " 0.50000000", is cut to "
      // 0.5000000" and counts 7. A count below m_SigDigits means the field is too narrow for
      // decimal notation.
      int sd = 0;
      if (v != 0.0) {
       for (int j = 0; j < s.length(); j++) {
        char ch = s.charAt(j);
        if ((ch >= '1' && ch <= '9') || (ch == '0' && sd > 0)) {
         sd++;
        }
       }
       if (sd < m_SigDigits) {
        mode = SCI;
        width = 0;
        despoint = -1;
        i = -1;
        continue;
       }
      } else {
       // Zero has no significant digits, so it gets a fixed form.
       s = " 0.0";
      }
      break;
     }
     // Fallback, show in scientific format:
     case SCI: {
      // Example: 12345.678 gives "1.2346E4", which is rewritten below as " 1.2346e+04".
      s = m_SciFormatter.format(v);

      // Use a lower case e and a signed exponent of at least two digits:
      int ei = s.indexOf("E");
      String e = s.substring(ei + 1);
      if (ei >= 0) {
       s = s.substring(0, ei) + "e";
      }

      if (!e.startsWith("-")) {
       e = "+" + e;
      }
      while (e.length() < 3) {
       e = e.substring(0, 1) + "0" + e.substring(1);
      }
      s = (s + e);
      if (!s.startsWith("-")) {
       s = " " + s;
      }
      break;
     }
    }
   }
   // Make sure there is a decimal point before the exponent and enough digits after it:
   int pi = s.indexOf(".");
   int ei;
   if ((ei = s.indexOf("e")) < 0) {
    ei = s.length();
   } else if (pi < 0) {
    s = s.substring(0, ei) + "." + s.substring(ei, s.length());
    pi = ei;
    ei++;
   }
   if (pi >= 0) {
    // Pad the mantissa until ei - pi reaches m_SigDigits. With 5, " 1.2e+04" grows to "
    // 1.2000e+04".
    while (ei - pi < m_SigDigits) {
     s = s.substring(0, ei) + "0" + s.substring(ei, s.length());
     ei++;
    }
   }

   // Check the decimal point, if there is one:
   if ((pi = s.indexOf(".")) >= 0) {
    if (despoint < 0) {
     despoint = pi;
    } else if (pi > despoint) {
     // A decimal point further right than in earlier elements means those need more left padding,
     // so record it and format them again.
     despoint = pi;
     i = -1;
     continue;
    } else {
     // Add padding before the decimal point:
     while (pi < despoint) {
      pi++;
      s = " " + s;
     }
    }
   }
   // Check if length restriction is violated:
   if ((mode != SCI) && (s.length() > m_FieldWidth)) {
    mode = SCI;
    despoint = -1;
    width = 0;
    i = -1;
   } else // Update field width, if necessary.
   if (s.length() > width) {
     width = s.length();
     i = -1;
    } else // Pad to width.
    {
     while (s.length() < width) {
      s = " " + s;
     }
     x[i] = s;
    }
  }
  int cols = columns();
  for (int i = 0; i < m_Rows; i++) {
   for (int j = 0; j < cols; j++) {
    // x is in column order like m_Data, so row i, column j is x[i + j*m_Rows].
    out.append("  ").append(x[i + j * m_Rows]);
   }
   out.append("\n");
  }
  return (out.toString());
 }

 /**
  * @param m MATrix
  * @return maximum of MATrix dimensions (Matlab length)
  */
 public static int length(MAT m) {
  int r = m.rows(), c = m.columns();
  return ((r > c) ? r : c);
 }

 /**
  * @param args two or more MATrices or scalars
  * @return true if all arguments have the same shape and elements, false
  * otherwise.
  */
 public static boolean isequal(Object... args) {
  MAT ARGS[] = checkArgs(2, Integer.MAX_VALUE, args);
  int n = ARGS.length;
  for (int i = 1; i < n; i++) {
   if (!ARGS[i - 1].equals(ARGS[i])) {
    return (false);
   }
  }
  return (true);
 }

 /**
  * Column wise product of array.
  *
  * @param M MATrix or vector.
  * @return vector product of columns.
  */
 public static MAT prod(MAT M) {
  return MAT.prod(M, 1);
 }

 /**
  * Column wise sum of a matrix, sum of all elements for a vector.
  *
  * @param M MATrix or vector
  * @return row vector of column sums, or 1x1 sum for a vector
  * @see #sum(MAT,int)
  */
 public static MAT sum(MAT M) {
  return MAT.sum(M, 1);
 }

 /**
  * Sum along a dimension
  * <pre>
  * A =
  *     0     1     2
  *     3     4     5
  *     sum(A,1) =3 5 7
  *     sum(A,2) =3
  *              12
  * For vectors all elements are summed.
  * </pre>
  *
  * @param M MATrix
  * @param d dimension of summing
  * @return sums along dimension d
  */
 public static MAT sum(MAT M, int d) {
  int r = MAT.rows(M);
  int c = columns(M);
  // Vectors, 1x1 included, sum all their elements and ignore d. An empty vector gives 0.
  if (r == 1 || c == 1) {
   int n = M.m_Data.length;
   double s = 0;
   if (n > 0) {
    s = M.m_Data[0];
   }
   for (int i = 1; i < n; i++) {
    s += M.m_Data[i];
   }
   return (MAT(s));
  }
  MAT R;
  double p;
  switch (d) {
   case 1:
    R = MAT.MAT$(1, c);
    for (int j = 0; j < c; j++) {
     p = M.get$(0, j);
     for (int i = 1; i < r; i++) {
      p += M.get$(i, j);
     }
     R.set$(0, j, p);
    }
    break;
   case 2:
    R = MAT.MAT$(r, 1);
    for (int i = 0; i < r; i++) {
     p = M.get$(i, 0);
     for (int j = 1; j < c; j++) {
      p += M.get$(i, j);
     }
     R.set$(i, 0, p);
    }
    break;
   default:
    throw new IllegalArgumentException("Second argument must be 1 or 2");
  }
  return (R);
 }

 /**
  * Product along a dimension, product of all elements for a vector.
  *
  * @param M MATrix or vector.
  * @param d dimension (1 = along columns, 2 = along rows)
  * @return products along dimension d.
  */
 public static MAT prod(MAT M, int d) {
  int r = rows(M);
  int c = columns(M);
  // Vectors multiply all their elements and ignore d.
  if (r == 1 || c == 1) {
   int n = M.m_Data.length;
   double s = 0;
   if (n > 0) {
    s = M.m_Data[0];
   }
   for (int i = 1; i < n; i++) {
    s *= M.m_Data[i];
   }
   return (MAT(s));
  }
  MAT R;
  double p;
  switch (d) {
   case 1:
    R = MAT.MAT$(1, c);
    for (int j = 0; j < c; j++) {
     p = M.get$(0, j);
     for (int i = 1; i < r; i++) {
      p *= M.get$(i, j);
     }
     R.set$(0, j, p);
    }
    break;
   case 2:
    R = MAT.MAT$(r, 1);
    for (int i = 0; i < r; i++) {
     p = M.get$(i, 0);
     for (int j = 1; j < c; j++) {
      p *= M.get$(i, j);
     }
     R.set$(i, 0, p);
    }
    break;
   default:
    throw new IllegalArgumentException("Second argument must be 1 or 2");
  }
  return (R);
 }

 /**
  * Transpose (alias for transp)
  */
 public MAT t() {
  return transp();
 }

 /**
  * Transpose.
  *
  * @return new transposed MATrix
  */
 public MAT transp() {
  // For vectors only the number of rows changes
  MAT R = copy(this);
  int n = m_Data.length;
  int c = columns(this);
  int r = rows(this);
  R.m_Rows = c;
  // Otherwise source index i walks this in column order. One row down in the source is c places
  // further on in the result, whose columns have length c. Past the end (j >= n) the next source
  // column starts, and j - n + 1 points to the next result row. Example 2x3: i = 0..5 map to j =
  // 0, 3, 1, 4, 2, 5.
  if (c > 1 && r > 1) {
   for (int i = 0, j = 0; i < n; i++) {
    R.m_Data[j] = m_Data[i];
    j += c;
    if (j >= n) {
     j += -n + 1;
    }
   }
  }
  return (R);
 }

 /**
  * Flip MATrix/vector horizontally.
  *
  * @param args MATrix
  * @return flipped MATrix
  */
 public static MAT fliplr(Object... args) {
  MAT ARGS[] = checkArgs(1, 1, args);
  MAT M = ARGS[0];
  MAT R = notCopy(M);
  int r = rows(M), c = columns(M);
  for (int i = 0; i < r; i++) {
   for (int j = 0; j < c; j++) {
    R.m_Data[i + j * r] = M.m_Data[i + (c - j - 1) * r];
   }
  }
  return (R);
 }

 /**
  * Flip MATrix or vector vertically
  *
  * @param args MATrix
  * @return vertically flipped MATrix.
  */
 public static MAT flipud(Object... args) {
  MAT ARGS[] = checkArgs(1, 1, args);
  MAT M = ARGS[0];
  MAT R = notCopy(M);
  int r = rows(M), c = columns(M);
  for (int j = 0; j < c; j++) {
   for (int i = 0; i < r; i++) {
    R.m_Data[i + j * r] = M.m_Data[r - i - 1 + j * r];
   }
  }
  return (R);
 }

 /**
  * Two dimensional convolution of A and B. The full result has size
  * [am+bm-1,an+bn-1], where [am,an] resp. [bm,bn] denote the sizes of A and B.
  *
  * @param args A, B and optionally the shape: null for the full result or
  * "same" for the central part with the size of A
  * @return convolution of A and B
  */
 public static MAT conv2(Object... args) {
  String shape = null;

  // Remove optional shape parameter
  if (args.length == 3) {
   // The shape must be a String. It is removed before checkArgs, which would reject it.
   shape = (String) args[2];
   args = new Object[]{args[0], args[1]};
  }

  MAT ARGS[] = checkArgs(2, 2, args);
  MAT A = ARGS[0];
  MAT B = ARGS[1];
  int am = rows(A), an = columns(A);
  int bm = rows(B), bn = columns(B);
  int rm = am + bm - 1;
  int rn = an + bn - 1;
  MAT R = MAT.MAT$(rm, rn);
  for (int n1 = 0; n1 < rm; n1++) {
   for (int n2 = 0; n2 < rn; n2++) {
    double s = 0;
    for (int k1 = 0; k1 < am; k1++) {
     // Only terms where (n1-k1, n2-k2) lies inside B contribute, which gives the full [am+bm-1,
     // an+bn-1] result.
     if (n1 - k1 >= 0 && n1 - k1 < bm) {
      for (int k2 = 0; k2 < an; k2++) {
       if (n2 - k2 >= 0 && n2 - k2 < bn) {
        s = s + A.m_Data[k1 + k2 * am] * B.m_Data[n1 - k1 + (n2 - k2) * bm];
       }
      }
     }
    }
    R.m_Data[n1 + n2 * rm] = s;
   }
  }

  // Chop to size of A:
  if (shape == null) {
   return (R);
  } else if ("same".equals(shape)) {
   // rm - am + 1 equals bm, so the "same" window starts bm/2 rows in (integer division), and the
   // columns work the same way. Example: for a 3x3 B the window starts at row and column 2,
   // 1-based.
   int ir = (rm - am + 1) / 2;
   int ic = (rn - an + 1) / 2;
   return (R.get(MAT.range(ir + 1, ir + am), MAT.range(ic + 1, ic + an)));
  } else {
   throw new IllegalArgumentException("Unsupported shape '" + shape + "'");
  }
 }

 /**
  * Numerical gradient of a matrix: central differences inside, one sided
  * differences at the borders.
  *
  * @param args MATrix
  * @return [Fy, Fx], the differences along rows and along columns
  */
 public static MAT[] gradient(Object... args) {
  MAT ARGS[] = checkArgs(1, 1, args);
  MAT M = ARGS[0];
  int r = rows(M);
  int c = columns(M);

  MAT Fx = MAT$(r, c);
  MAT Fy = MAT$(r, c);
  // With fewer than two columns, gets(i, 2) fails the index check; the Fy loop needs two rows in
  // the same way.
  for (int i = 1; i <= r; i++) {
   Fx.set(i, 1, M.gets(i, 2) - M.gets(i, 1));
   Fx.set(i, c, M.gets(i, c) - M.gets(i, c - 1));
   for (int j = 2; j <= c - 1; j++) {
    Fx.set(i, j, (M.gets(i, j + 1) - M.gets(i, j - 1)) / 2.0);
   }
  }
  for (int j = 1; j <= c; j++) {
   Fy.set(1, j, M.gets(2, j) - M.gets(1, j));
   Fy.set(r, j, M.gets(r, j) - M.gets(r - 1, j));
   for (int i = 2; i <= r - 1; i++) {
    Fy.set(i, j, (M.gets(i + 1, j) - M.gets(i - 1, j)) / 2.0);
   }
  }
  return new MAT[]{Fy, Fx};
 }

 /**
  * Matrix condition number: ratio of the largest to the smallest singular
  * value.
  *
  * @param args MATrix (a second argument is accepted and ignored)
  * @return condition number
  */
 public static double cond(Object... args) {
  MAT ARGS[] = checkArgs(1, 2, args);
  return (new SingularValueDecomposition(true, true, ARGS[0])).cond();
 }

 /**
  * Matrix multiplication. If either operand is a scalar (or 1x1 MATrix),
  * all elements are multiplied by it.
  *
  * @param args the right operand
  * @return this * args[0]
  */
 public MAT times(Object... args) {
  MAT M = checkArgs(1, 1, args)[0];
  // A scalar left operand with a matrix right operand is handled by swapping the operands, since
  // scaling commutes.
  if (isScalar(this) && !isScalar(M)) {
   return (M.times(this));
  }
  MAT R;
  if (isScalar(M)) {
   R = copy(this);
   int n = R.m_Data.length;
   double s = scalar(M);
   for (int i = 0; i < n; i++) {
    R.m_Data[i] *= s;
   }
  } else {
   int c1 = columns(this), r1 = rows(this);
   int c2 = columns(M), r2 = rows(M);
   // Only c1 == r2 is checked; a 1x1 M never reaches this point because it is treated as a scalar
   // factor.
   if (c1 != r2) {
    throw new IllegalArgumentException("Matrix inner dimensions must agree, had " + sizesToString(this, M));
   }

   R = new MAT();
   R.m_Rows = r1;
   int n = r1 * c2;
   R.m_Data = new double[n];

   // Walk the row of this (p1) and the column of M (p2) with pointer
   // increments instead of computing indices for each element.
   int p1 = 0, p2 = 0, c1r1 = -c1 * r1 + 1;
   for (int di = 0; di < n; di++) {
    double s = 0;
    for (int k = 0; k < c1; k++) {
     s += this.m_Data[p1] * M.m_Data[p2];
     p1 += r1;
     p2++;
    }
    p1 += c1r1;
    p2 -= c1;
    if (p1 >= r1) {
     p1 = 0;
     p2 += r2;
    }
    R.m_Data[di] += s;
   }
  }
  return (R);
 }

 /**
  * RESHAPE( A, M, N ) returns the MxN MATrix whose elements are taken
  * columnwise from A.
  *
  * @param M MATrix
  * @param r rows of new
  * @param c columns of new
  * @return reshaped copy
  * @throws IllegalArgumentException if r*c differs from the number of elements
  */
 public static MAT reshape(MAT M, int r, int c) {
  if (r * c != M.m_Data.length) {
   throw new IllegalArgumentException("Size mismatch");
  }
  // A reshape keeps the column order, so the copy only needs a new m_Rows. Example: [1 2 3;4 5 6]
  // as 3x2 gives [1 5;4 3;2 6].
  MAT R = copy(M);
  R.m_Rows = r;
  return (R);
 }

 /**
  * Element-wise addition; either operand may be a scalar.
  *
  * @param args the right operand
  * @return this + args[0]
  */
 public MAT plus(Object... args) {
  MAT M = checkArgs(1, 1, args)[0];
  MAT R = notCopy(this, M);
  int n = R.m_Data.length;
  // A scalar this is tested first, so two 1x1 operands take this branch. In every branch R already
  // has the non-scalar operand's shape.
  if (isScalar(this)) {
   double s = scalar(this);
   for (int i = 0; i < n; i++) {
    R.m_Data[i] = s + M.m_Data[i];
   }
  } else if (isScalar(M)) {
   double s = scalar(M);
   for (int i = 0; i < n; i++) {
    R.m_Data[i] = m_Data[i] + s;
   }
  } else {
   for (int i = 0; i < n; i++) {
    R.m_Data[i] = m_Data[i] + M.m_Data[i];
   }
  }
  return (R);
 }

 /**
  * Unary minus.
  *
  * @param args MATrix or scalar
  * @return negation of each element.
  */
 public static MAT uminus(Object... args) {
  MAT M = checkArgs(1, 1, args)[0];
  MAT R = copy(M);
  int n = R.m_Data.length;
  for (int i = 0; i < n; i++) {
   R.m_Data[i] = -R.m_Data[i];
  }
  return (R);
 }

 /**
  * Element-wise subtraction; either operand may be a scalar.
  *
  * @param args the right operand
  * @return this - args[0]
  */
 public MAT minus(Object... args) {
  MAT M = checkArgs(1, 1, args)[0];
  MAT R = notCopy(this, M);
  int n = R.m_Data.length;
  if (isScalar(this)) {
   double s = scalar(this);
   for (int i = 0; i < n; i++) {
    R.m_Data[i] = s - M.m_Data[i];
   }
  } else if (isScalar(M)) {
   double s = scalar(M);
   for (int i = 0; i < n; i++) {
    R.m_Data[i] = m_Data[i] - s;
   }
  } else {
   for (int i = 0; i < n; i++) {
    R.m_Data[i] = m_Data[i] - M.m_Data[i];
   }
  }
  return (R);
 }

 /**
  * <pre>
  * Returns the number of rows and columns of a given MATrix:
  *
  * size(A)      returns [rows, columns]
  * size(A,1)    returns the number of rows
  * size(A,2)    returns the number of columns
  * </pre>
  *
  * @param args MATrix and optional dimension
  * @return the requested size(s)
  */
 public static MAT size(Object... args) {
  MAT ARGS[] = checkArgs(1, 2, args);
  int d = 0;
  MAT M;
  if (ARGS.length == 2) {
   // The dimension is truncated; 0, which means no dimension was given, returns both sizes.
   d = (int) scalar(ARGS[1]);
  }
  M = ARGS[0];
  switch (d) {
   case 0:
    return (MAT(rows(M), columns(M)));
   case 1:
    return (MAT(rows(M)));
   case 2:
    return (MAT(columns(M)));
   default:
    throw new IllegalArgumentException("Requested dimension out of range");
  }
 }

 /**
  * Function definitions for MAT.apply(MAT,Func) and MAT.apply(MAT,MAT,Func);
  * override the variant that is used.
  */
 public static class Func {

  /**
   * Override for functions of one argument, example:
   * <pre>
   * MAT m1 = apply(m,
   * new Func() {
   * public double func(double x) {
   * return Math.sqrt(x);
   * }
   * });
   * </pre>
   *
   * @param x double argument
   * @return function value f(x)
   */
  public double func(double x) {
   throw new IllegalArgumentException("Func.func(double) needs to be overridden");
  }

  /**
   * Override for functions of two arguments.
   *
   * @param x double argument
   * @param y double argument
   * @return function value f(x,y)
   * @see #apply(MAT,MAT,Func)
   */
  public double func(double x, double y) {
   throw new IllegalArgumentException("Func.func(double,double) needs to be overridden");
  }
 }

 /**
  * Apply a one argument function to all elements of a MAT.
  *
  * @param M MATrix
  * @param F function
  * @return MATrix with elements f(M(i))
  */
 public static MAT apply(MAT M, Func F) {
  int n = M.m_Data.length;
  MAT R = MAT$(M.rows(), M.columns());
  for (int i = 0; i < n; i++) {
   R.m_Data[i] = F.func(M.m_Data[i]);
  }
  return (R);
 }

 /**
  * Apply a two argument function element-wise to two MATrices of the same
  * size.
  *
  * @param M MATrix
  * @param N MATrix
  * @param F function of two arguments
  * @return MATrix with elements f(M(i),N(i))
  * @throws IllegalArgumentException if sizes differ
  */
 public static MAT apply(MAT M, MAT N, Func F) {
  if (!sizesEquals(M, N)) {
   throw new IllegalArgumentException("Sizes must match");
  }
  MAT R = MAT$(M.rows(), M.columns());
  int n = M.m_Data.length;
  for (int i = 0; i < n; i++) {
   R.m_Data[i] = F.func(M.m_Data[i], N.m_Data[i]);
  }
  return (R);
 }

 /**
  * Linear (1-based) indices of the non-zero elements; a row vector for a
  * row vector input, a column vector otherwise.
  *
  * @param args MATrix
  * @return Indices of non-zero elements.
  */
 public static MAT find(Object... args) {
  MAT M = checkArgs(1, 1, args)[0];
  int n = M.m_Data.length;
  int n2 = 0;
  for (int i = 0; i < n; i++) {
   // NaN != 0 is true, so NaN elements count as non-zero.
   if (M.m_Data[i] != 0) {
    n2++;
   }
  }
  MAT R = (rows(M) == 1) ? MAT.MAT$(1, n2) : MAT.MAT$(n2, 1);
  int i2 = 0;
  for (int i = 0; i < n; i++) {
   if (M.m_Data[i] != 0) {
    // The stored indices are 1-based, as in Matlab.
    R.m_Data[i2++] = i + 1;
   }
  }
  return (R);
 }

 /**
  * Main diagonal of a MATrix as column vector.
  *
  * @param M MATrix
  * @return diagonal
  * @see #diag(MAT,int)
  */
 public static MAT diag(MAT M) {
  return (MAT.diag(M, 0));
 }

 /**
  * k-th diagonal of a MATrix as column vector; k&gt;0 above, k&lt;0 below
  * the main diagonal.
  *
  * @param M MATrix
  * @param k diagonal
  * @return diagonal
  */
 public static MAT diag(MAT M, int k) {
  // The diagonal length depends on both the row and the column count.
  int n = (k > 0) ? Math.min(rows(M), columns(M) - k) : Math.min(rows(M) + k, columns(M));
  if (n < 1) {
   throw new IllegalArgumentException("No such diagonal");
  }
  // Start at (0,k) for k > 0, linear index m_Rows*k, or at (-k,0), index -k; a step of m_Rows+1
  // goes one place down and right. Example: [1 2 3;4 5 6;7 8 9] with k = 1 starts at index 3 and
  // reads 2, then 6.
  int i = (k > 0) ? (M.m_Rows * k) : -k;
  int di = M.m_Rows + 1;
  MAT R = MAT.MAT$(n, 1);
  for (int j = 0; j < n; j++) {
   R.m_Data[j] = M.m_Data[i];
   i += di;
  }
  return (R);
 }

 /**
  * Trace of a MATrix.
  *
  * @param M MATrix
  * @return sum of the diagonal elements
  */
 public static double trace(MAT M) {
  return (scalar(sum(diag(M))));
 }

 /**
  * Matlab compatibility, MATrices are always full.
  *
  * @param X MATrix
  * @return X
  */
 public static MAT full(MAT X) {
  return (X);
 }

 /**
  * Element-wise square root.
  *
  * @param args MATrix or number
  * @return sqrt of each element
  * @see Math#sqrt(double x)
  */
 public static MAT sqrt(Object... args) {
  MAT M = checkArgs(1, 1, args)[0];
  MAT R = notCopy(M);
  int n = M.m_Data.length;
  for (int i = 0; i < n; i++) {
   R.m_Data[i] = Math.sqrt(M.m_Data[i]);
  }
  return (R);
 }

 /**
  * Element-wise tangens.
  *
  * @param args MATrix or number
  * @return tangens of each element
  * @see #tan(double x)
  */
 public static MAT tan(Object... args) {
  MAT M = checkArgs(1, 1, args)[0];
  MAT R = notCopy(M);
  int n = M.m_Data.length;
  for (int i = 0; i < n; i++) {
   R.m_Data[i] = tan(M.m_Data[i]);
  }
  return (R);
 }

 /**
  * Element-wise cosinus.
  *
  * @param args MATrix or number
  * @return cosinus of each element
  * @see Math#cos(double x)
  */
 public static MAT cos(Object... args) {
  MAT M = checkArgs(1, 1, args)[0];
  MAT R = notCopy(M);
  int n = M.m_Data.length;
  for (int i = 0; i < n; i++) {
   R.m_Data[i] = cos(M.m_Data[i]);
  }
  return (R);
 }

 /**
  * Element-wise sinus.
  *
  * @param args MATrix or number
  * @return sine of each element
  * @see Math#sin(double x)
  */
 public static MAT sin(Object... args) {
  MAT M = checkArgs(1, 1, args)[0];
  MAT R = notCopy(M);
  int n = M.m_Data.length;
  for (int i = 0; i < n; i++) {
   R.m_Data[i] = sin(M.m_Data[i]);
  }
  return (R);
 }

 /**
  * Element-wise arc cosinus.
  *
  * @param args MATrix or number
  * @return arc cosinus of each element
  * @see #acos(double)
  */
 public static MAT acos(Object... args) {
  MAT M = checkArgs(1, 1, args)[0];
  MAT R = notCopy(M);
  int n = M.m_Data.length;
  for (int i = 0; i < n; i++) {
   R.m_Data[i] = acos(M.m_Data[i]);
  }
  return (R);
 }

 /**
  * Element-wise arc tangens.
  *
  * @param args MATrix or number
  * @return arc tangens of each element
  * @see #atan(double)
  */
 public static MAT atan(Object... args) {
  MAT M = checkArgs(1, 1, args)[0];
  MAT R = notCopy(M);
  int n = M.m_Data.length;
  for (int i = 0; i < n; i++) {
   R.m_Data[i] = atan(M.m_Data[i]);
  }
  return (R);
 }

 /**
  * Standard deviation normalized by N-1.
  *
  * @param M MATrix or vector
  * @return standard deviation of a vector, or 1xM row of column deviations
  * @see #std(MAT,Object)
  */
 public static MAT std(MAT M) {
  return (std(M, 0));
 }

 /**
  * Calculate std as 1xM MATrix. Consider:
  * <pre>
  * If A is a vector of observations, then std(A) returns
  * the standard deviation of the observations.
  * If A is a matrix, then std(A) returns a row vector
  * containing the standard deviation of each column.
  * </pre>
  *
  * @param M MATrix or vector
  * @param x variant: 0 normalizes by N-1, 1 by N
  * @return standard deviation; 1xM MATrix if not vector.
  */
 public static MAT std(MAT M, Object x) {
  double d = scalar(x);
  int r = rows(M), c = columns(M);
  int nc, nr;
  double N;
  if (r == 1 || c == 1) {
   nc = 1;
   nr = M.m_Data.length;
  } else {
   nc = c;
   nr = r;
  }
  if (d == 0) {
   N = nr - 1;
  } else if (d == 1) {
   N = nr;
  } else {
   throw new IllegalArgumentException("Bad std variant requested");
  }
  MAT R = MAT$(1, nc);
  double mean, std, v;
  // k runs over m_Data column by column. The first pass sums nr values, k is rewound, and the
  // second pass leaves k at the start of the next column. A vector counts as one column of all its
  // elements. Example (1, 5, 9): mean 5, squared deviations 32, N = 2, result 4.
  for (int j = 0, k = 0; j < nc; j++) {
   int k0 = k;
   mean = 0.0;
   for (int i = nr; i > 0; i--) {
    mean += M.m_Data[k++];
   }
   k = k0;
   mean /= nr;
   std = 0;
   for (int i = nr; i > 0; i--) {
    v = M.m_Data[k++] - mean;
    std += v * v;
   }
   R.m_Data[j] = sqrt(std / N);
  }
  return (R);
 }

 /**
  * Matrix inverse of a square MATrix.
  *
  * @param M MATrix
  * @return inverse of M
  */
 public static MAT inv(MAT M) {
  // Solves M*X = I; a singular M makes the LU solve throw.
  return (mldivide(M, eye(rows(M))));
 }

 /**
  * Returns the absolute value of a double value.
  *
  * @param x number
  * @return absolute value of x
  */
 public static double abs(double x) {
  return Math.abs(x);
 }

 /**
  * Element-wise absolute value.
  *
  * @param args MATrix or number
  * @return absolute value of each element
  */
 public static MAT abs(Object... args) {
  MAT M = checkArgs(1, 1, args)[0];
  MAT R = notCopy(M);
  int n = M.m_Data.length;
  for (int i = 0; i < n; i++) {
   R.m_Data[i] = Math.abs(M.m_Data[i]);
  }
  return (R);
 }

 /**
  * Element-wise floor.
  *
  * @param args MATrix or number
  * @return the largest integer value not greater than each element
  */
 public static MAT floor(Object... args) {
  MAT M = checkArgs(1, 1, args)[0];
  MAT R = notCopy(M);
  int n = M.m_Data.length;
  for (int i = 0; i < n; i++) {
   R.m_Data[i] = Math.floor(M.m_Data[i]);
  }
  return (R);
 }

 /**
  * Same as {@link #min(Object...)}.
  *
  * @param args one MATrix, or two MATrices of the same size
  * @return minimum of a vector, column minima of a matrix, or element-wise
  * minimum of two matrices
  */
 public static MAT minx(Object... args) {
  MAT ARGS[] = checkArgs(1, 2, args);
  MAT M = ARGS[0];
  MAT N = (ARGS.length > 1) ? ARGS[1] : null;
  int n = M.m_Data.length;
  int c = columns(M);
  int r = rows(M);
  if (N == null) {
   if ((c == 1) || (r == 1)) {
    double mx = M.m_Data[0];
    for (int i = 1; i < n; i++) {
     mx = Math.min(mx, M.m_Data[i]);
    }
    return (MAT(mx));
   } else {
    MAT R = MAT$(1, c);
    for (int j = 0, k = 0; j < c; j++) {
     double mx = M.m_Data[k++];
     for (int i = 1; i < r; i++) {
      mx = Math.min(mx, M.m_Data[k++]);
     }
     R.m_Data[j] = mx;
    }
    return (R);
   }
  } else if (!sizesEquals(M, N)) {
   throw new IllegalArgumentException("Sizes must match");
  } else {
   MAT R = notCopy(M);
   for (int i = 0; i < n; i++) {
    R.m_Data[i] = Math.min(M.m_Data[i], N.m_Data[i]);
   }
   return (R);
  }
 }

 /**
  * Mininum of two integer numbers
  *
  * @param a arg1
  * @param b arg2
  * @return a &lt; b ? a : b.
  */
 public static int min(int a, int b) {
  return Math.min(a, b);
 }

 /**
  * @param a double arg
  * @param b double arg
  * @return a &lt; b ? a : b.
  */
 public static double min(double a, double b) {
  return Math.min(a, b);
 }

 /**
  * Minimum of a vector, column minima of a matrix, or element-wise minimum
  * of two matrices of the same size.
  *
  * @param args one or two MATrices
  * @return the minima
  */
 public static MAT min(Object... args) {
  MAT ARGS[] = checkArgs(1, 2, args);
  MAT M = ARGS[0];
  MAT N = (ARGS.length > 1) ? ARGS[1] : null;
  int n = M.m_Data.length;
  int c = columns(M);
  int r = rows(M);
  if (N == null) {
   if ((c == 1) || (r == 1)) {
    // The search starts from the first element. Math.min returns NaN when either value is NaN, so
    // one NaN makes the result NaN.
    double mx = M.m_Data[0];
    for (int i = 1; i < n; i++) {
     mx = Math.min(mx, M.m_Data[i]);
    }
    return (MAT(mx));
   } else {
    MAT R = MAT$(1, c);
    for (int j = 0, k = 0; j < c; j++) {
     double mx = M.m_Data[k++];
     for (int i = 1; i < r; i++) {
      mx = Math.min(mx, M.m_Data[k++]);
     }
     R.m_Data[j] = mx;
    }
    return (R);
   }
  } else if (!sizesEquals(M, N)) {
   throw new IllegalArgumentException("Sizes must match");
  } else {
   MAT R = notCopy(M);
   for (int i = 0; i < n; i++) {
    R.m_Data[i] = Math.min(M.m_Data[i], N.m_Data[i]);
   }
   return (R);
  }
 }

 /**
  * Maximum of a vector, column maxima of a matrix, or element-wise maximum
  * of two matrices of the same size.
  *
  * @param args one or two MATrices
  * @return the maxima
  */
 public static MAT max(Object... args) {
  MAT ARGS[] = checkArgs(1, 2, args);
  MAT M = ARGS[0];
  MAT N = (ARGS.length > 1) ? ARGS[1] : null;
  int n = M.m_Data.length;
  int c = columns(M);
  int r = rows(M);
  if (N == null) {
   if ((c == 1) || (r == 1)) {
    double mx = M.m_Data[0];
    for (int i = 1; i < n; i++) {
     mx = Math.max(mx, M.m_Data[i]);
    }
    return (MAT(mx));
   } else {
    MAT R = MAT$(1, c);
    for (int j = 0, k = 0; j < c; j++) {
     double mx = M.m_Data[k++];
     for (int i = 1; i < r; i++) {
      mx = Math.max(mx, M.m_Data[k++]);
     }
     R.m_Data[j] = mx;
    }
    return (R);
   }
  } else if (!sizesEquals(M, N)) {
   throw new IllegalArgumentException("Sizes must match");
  } else {
   MAT R = notCopy(M);
   for (int i = 0; i < n; i++) {
    R.m_Data[i] = Math.max(M.m_Data[i], N.m_Data[i]);
   }
   return (R);
  }
 }

 /**
  * 2-norm of a vector or matrix.
  *
  * @param M vector or MATrix
  * @return norm(M, 2)
  */
 public static double norm(MAT M) {
  return (norm(M, 2));
 }

 /**
  * <pre>
  * Vectors: (sum |x|^p)^(1/p)
  * Matrices:
  * p=1                       largest column sum of abs(M)
  * p=2                       largest singular value
  * p=inf                     largest row sum of abs(M)
  * </pre>
  *
  * @param M vector or MATrix
  * @param v p
  * @return the p-norm
  * @throws IllegalArgumentException for other p with matrices
  */
 public static double norm(MAT M, Object v) {
  double p = scalar(v);
  int r = rows(M);
  int c = columns(M);
  double s;
  if (r == 1 || c == 1) {
   int n = M.m_Data.length;
   s = 0;
   for (int i = 0; i < n; i++) {
    s += pow(Math.abs(M.m_Data[i]), p);
   }
   return (pow(s, 1.0 / p));
  } else {
   if (p == 1) {
    return (scalar(max(sum(abs(M)))));
   } else if (p == 2) {
    return (scalar(max(svd(M))));
   } else if (p == inf) {
    // Column sums of the transpose are the row sums of M. Example [1 2 3;4 5 6;7 8 9]: p = 1 gives
    // 18 and p = inf gives 24.
    return (scalar(max(sum(abs(M.transp())))));
   } else {
    throw new IllegalArgumentException("Bad norm variant requested");
   }
  }
 }

 /**
  * Element-wise power (Matlab .^) with a scalar exponent.
  *
  * @param args scalar exponent
  * @see Math#pow(double a, double b)
  */
 public MAT $power(Object... args) {
  MAT M = checkArgs(1, 1, args)[0];
  MAT R = copy(this);
  int n = R.m_Data.length;
  if (!isScalar(M)) {
   throw new IllegalArgumentException("Matrix can only be raised to scalar power");
  }
  double s = scalar(M);
  for (int i = 0; i < n; i++) {
   R.m_Data[i] = pow(R.m_Data[i], s);
  }
  return (R);
 }

 /**
  * Element-wise product (Matlab .*); either operand may be a scalar.
  *
  * @param args the right operand
  * @return this .* args[0]
  */
 public MAT $times(Object... args) {
  MAT M = checkArgs(1, 1, args)[0];
  MAT R = notCopy(this, M);
  int n = R.m_Data.length;
  if (isScalar(this)) {
   double s = scalar(this);
   for (int i = 0; i < n; i++) {
    R.m_Data[i] = s * M.m_Data[i];
   }
  } else if (isScalar(M)) {
   double s = scalar(M);
   for (int i = 0; i < n; i++) {
    R.m_Data[i] = m_Data[i] * s;
   }
  } else {
   for (int i = 0; i < n; i++) {
    R.m_Data[i] = m_Data[i] * M.m_Data[i];
   }
  }
  return (R);
 }

 /**
  * Element-wise division (Matlab ./); either operand may be a scalar.
  *
  * @param args the right operand
  * @return this ./ args[0]
  */
 public MAT $divide(Object... args) {
  MAT M = checkArgs(1, 1, args)[0];
  MAT R = notCopy(this, M);
  int n = R.m_Data.length;
  if (isScalar(this)) {
   double s = scalar(this);
   for (int i = 0; i < n; i++) {
    R.m_Data[i] = s / M.m_Data[i];
   }
  } else if (isScalar(M)) {
   double s = scalar(M);
   for (int i = 0; i < n; i++) {
    R.m_Data[i] = m_Data[i] / s;
   }
  } else {
   for (int i = 0; i < n; i++) {
    R.m_Data[i] = m_Data[i] / M.m_Data[i];
   }
  }
  return (R);
 }

 /**
  * ISNAN(X) returns a MATrix of the size of X with 1 where X is NaN and 0
  * elsewhere.
  *
  * @param I1 MATrix or number
  * @return MATrix of 0 and 1
  * @see Double#isNaN(double)
  */
 public static MAT isnan(Object... I1) {
  if (I1.length != 1) {
   throw new IllegalArgumentException("Exactly one argument required");
  }
  if (isScalar(I1[0])) {
   return MAT(Double.isNaN(scalar(I1[0])) ? 1 : 0);
  } else {
   MAT M = (MAT) I1[0];
   MAT R = notCopy(M);
   int n = M.m_Data.length;
   for (int i = 0; i < n; i++) {
    R.m_Data[i] = Double.isNaN(M.m_Data[i]) ? 1.0 : 0.0;
   }
   return (R);
  }
 }

 /**
  * End of first dimension
  *
  * @param M MATrix
  * @return number of rows
  * @see #end(MAT,int)
  */
 public static int end(MAT M) {
  return (MAT.rows(M));
 }

 /**
  * End of a dimension, as Matlab's end in indexing.
  *
  * @param M MATrix
  * @param i 1 for rows, 2 for columns, everything else throws an exception
  * @return size of dimension i
  */
 public static int end(MAT M, int i) {
  switch (i) {
   case 1:
    return (MAT.rows(M));
   case 2:
    return (MAT.columns(M));
   default:
    throw new IllegalArgumentException("Second argument needs to be 1 or 2");
  }
 }

 /**
  * End of second dimension
  *
  * @param M MATrix
  * @return number of columns
  * @see #end(MAT,int)
  */
 public static int end2(MAT M) {
  return MAT.columns(M);
 }

 /**
  * zeros(n), zeros(r,c) or zeros([r c]).
  *
  * @param args sizes
  * @return MATrix of zeros
  */
 public static MAT zeros(Object... args) {
  MAT ARGS[] = checkArgs(1, 2, args);
  MAT A0 = ARGS[0];
  int n = args.length;
  int r, c;
  // A first argument with two elements is read as [r c] and rounded. Otherwise it is truncated and
  // used for both sizes, unless a second size follows.
  if (A0.m_Data.length == 2) {
   r = (int) Math.round(A0.m_Data[0]);
   c = (int) Math.round(A0.m_Data[1]);
  } else {
   r = c = (int) MAT.scalar(A0);
   if (n > 1) {
    c = (int) MAT.scalar(ARGS[1]);
   }
  }
  return MAT.MAT$(r, c);
 }

 /**
  * ones(n) or ones(r,c).
  *
  * @param args sizes
  * @return MATrix filled with ones, rows=columns if only one argument is
  * given.
  */
 public static MAT ones(Object... args) {
  MAT ARGS[] = checkArgs(1, 2, args);
  int n = args.length;
  // Sizes are truncated toward zero.
  int r = (int) scalar(ARGS[0]);
  int c = r;
  if (n > 1) {
   c = (int) scalar(ARGS[1]);
  }
  MAT R = MAT$(r, c);
  n = r * c;
  for (int i = 0; i < n; i++) {
   R.m_Data[i] = 1.0;
  }
  return R;
 }

 /**
  * Determinant of a square matrix, computed by LU decomposition.
  *
  * @param args MATrix
  * @return determinant of the given matrix
  */
 public static double det(Object... args) {
  MAT M = MAT.checkArgs(1, 1, args)[0];
  LUDecomposition decomp = new LUDecomposition(M);
  double det = decomp.det();
  return (det);
 }

 /**
  * Scalar product
  *
  * @param args as for dot
  * @return dot product as double
  */
 public static double dots(Object... args) {
  return MAT.scalar(MAT.dot(args));
 }

 /**
  * DOT(A,B[,dim]) returns sum(A.*B, dim), dim defaults to 1. B is
  * transposed if that makes the sizes match.
  *
  * @param args A, B and optional dim
  * @return dot products
  * @see #sum(MAT,int)
  */
 public static MAT dot(Object... args) {
  MAT ARGS[] = checkArgs(2, 3, args);
  int dim = (ARGS.length < 3) ? 1 : (int) scalar(ARGS[2]);
  MAT A = ARGS[0];
  MAT B = ARGS[1];
  // B is transposed only when the shapes differ, so a row dotted with a column works. Example: [1
  // 2 3;4 5 6;7 8 9] with itself gives the column sums of squares 66, 93, 126.
  if (!sizesEquals(A, B)) {
   B = B.transp();
   if (!sizesEquals(A, B)) {
    throw new IllegalArgumentException("Shapes must match");
   }
  }
  return sum(A.$times(B), dim);
 }

 /**
  * Calculate the cross product of arg1 and arg2.
  *
  * @param args A, B (3xn or nx3) and optional dim (1 or 2), the dimension
  * along which the cross product is computed
  * @return cross product of A and B
  * @exception IllegalArgumentException if A and B have different sizes, or
  * no dimension of size 3 is found
  */
 public static MAT cross(Object... args) {
  MAT ARGS[] = checkArgs(2, 3, args);
  MAT A = ARGS[0];
  MAT B = ARGS[1];
  MAT z;
  int dim = 0;
  // A column and a row vector are brought to the same orientation by transposing one of them.
  if (columns(A) == 1 && rows(B) == 1) {
   B = B.transp();
  } else if (rows(A) == 1 && columns(B) == 1) {
   A = A.transp();
  }
  if (!sizesEquals(A, B)) {
   throw new IllegalArgumentException("Sizes must match");
  }
  if (ARGS.length < 3) {
   // Without dim, the first dimension of size 3 is used, so a 3x3 input is taken column-wise.
   if (rows(A) == 3) {
    dim = 1;
   } else if (columns(A) == 3) {
    dim = 2;
   }
  } else {
   dim = (int) scalar(ARGS[2]);
   if (dim < 1 || dim > 2) {
    throw new IllegalArgumentException(" dim must be 1 or 2");
   }
   if ((dim == 1 && rows(A) != 3) || (dim == 2 && columns(A) != 3)) {
    throw new IllegalArgumentException("dim must point to dimension with size 3");
   }
  }
  if (dim == 0) {
   throw new IllegalArgumentException("args must have dimension nx3 or 3xn");
  }
  if (dim == 1) {
   // dim 1 stacks three rows with $, giving 3 x n; dim 2 puts three columns side by side, giving n
   // x 3.
   z = MAT(
           A.get(2, $).
           $times(B.get(3, $)).
           minus(A.get(3, $).
                   $times(B.get(2, $))), $,
           A.get(3, $).
           $times(B.get(1, $)).
           minus(A.get(1, $).
                   $times(B.get(3, $))), $,
           A.get(1, $).
           $times(B.get(2, $)).
           minus(A.get(2, $).
                   $times(B.get(1, $))));
  } else {
   z = MAT(
           A.get($, 2).
           $times(B.get($, 3)).
           minus(A.get($, 3).
                   $times(B.get($, 2))),
           A.get($, 3).
           $times(B.get($, 1)).
           minus(A.get($, 1).
                   $times(B.get($, 3))),
           A.get($, 1).
           $times(B.get($, 2)).
           minus(A.get($, 2).
                   $times(B.get($, 1))));
  }
  return (z);
 }

 /**
  * Mean of a vector, or row vector of column means of a matrix.
  *
  * @param M MATrix
  * @return means
  * @see #mean(MAT,int)
  */
 public static MAT mean(MAT M) {
  return (MAT.mean(M, 1));
 }

 /**
  * Means along a specified dimension.
  * <pre>
  * A = 0 1 2
  *     3 4 5
  *
  * mean(A,1) = 1.5 2.5 3.5
  * mean(A,2) = 1
  *             4
  * </pre>
  * For vectors the mean of all elements is returned.
  *
  * @param M vector or MATrix
  * @param d dimension
  * @return means along dimension d
  * @see #mean(MAT)
  */
 public static MAT mean(MAT M, int d) {
  int r = rows(M);
  int c = columns(M);
  // Vectors average all their elements whatever d is.
  if (r == 1 || c == 1) {
   int n = M.m_Data.length;
   double s = M.m_Data[0];
   for (int i = 1; i < n; i++) {
    s += M.m_Data[i];
   }
   return (MAT(s / n));
  }
  double p;
  MAT R;
  switch (d) {
   case 1:
    R = MAT.MAT$(1, c);
    for (int j = 0; j < c; j++) {
     p = M.get$(0, j);
     for (int i = 1; i < r; i++) {
      p += M.get$(i, j);
     }
     R.set$(0, j, p / r);
    }
    break;
   case 2:
    R = MAT.MAT$(r, 1);
    for (int i = 0; i < r; i++) {
     p = M.get$(i, 0);
     for (int j = 1; j < c; j++) {
      p += M.get$(i, j);
     }
     R.set$(i, 0, p / c);
    }
    break;
   default:
    throw new IllegalArgumentException("Second argument must be 1 or 2");
  }
  return (R);
 }

 /**
  * EYE(N) returns the N-by-N identity matrix, EYE(M,N) an M-by-N matrix
  * with 1's on the diagonal and zeros elsewhere. Negative sizes are
  * treated as 0.
  *
  * @param args sizes
  * @return identity MATrix
  */
 public static MAT eye(Object... args) {
  MAT ARGS[] = checkArgs(1, 2, args);
  int r = Math.max((int) scalar(ARGS[0]), 0);
  int c = r;
  if (ARGS.length > 1) {
   c = Math.max((int) scalar(ARGS[1]), 0);
  }
  MAT R = MAT$(r, c);
  // A step of m_Rows+1 moves down the diagonal, and the loop stops at the end of the data. So
  // eye(2,3) sets indices 0 and 3, and eye(3,2) sets indices 0 and 4.
  for (int f = R.m_Rows + 1, di = 0, n = R.m_Data.length; di < n; di += f) {
   R.m_Data[di] = 1.0;
  }
  return R;
 }

 /**
  * S=SVD(A) returns the singular values of A.
  *
  * @param M MATrix
  * @return a column vector of singular values
  */
 public static MAT svd(MAT M) {
  SingularValueDecomposition svd = new SingularValueDecomposition(false, false, M);
  return (svd.gets());
 }

 /**
  * <pre>
  * [U,S,V]=SVD(A) produces a diagonal S, and orthogonal U and V so that
  * A = U*S*V'.
  *
  *    MAT[] svdT = svd3(A);
  *    MAT U = svdT[0];
  *    MAT S = svdT[1];
  *    MAT V = svdT[2];
  * </pre>
  *
  * @param M MATrix
  * @return {U, S, V}
  */
 public static MAT[] svd3(MAT M) {
  SingularValueDecomposition svd = new SingularValueDecomposition(true, true, M);
  return (new MAT[]{svd.getU(), svd.getS(), svd.getV()});
 }

 /**
  * Creates a <code>MAT</code> of zeros.
  *
  * @param I sizes, as for zeros(Object...)
  * @return a MATrix of zeros
  */
 public static MAT zeros(Number... I) {
  // Number arguments such as ints pick this overload as the more specific one. Each size is
  // wrapped into a 1x1 MATrix, and the array is passed on as the argument list.
  int n = I.length;
  MAT[] T = new MAT[n];
  for (int i = 0; i < n; i++) {
   T[i] = MAT(I[i]);
  }
  return zeros(T);
 }

 /**
  * [X,Y]=MESHGRID(x,y) transforms the domain specified by vectors x and y
  * into arrays X and Y. The rows of X are copies of x, the columns of Y are
  * copies of y.
  *
  * @param args vectors x and y
  * @return {X, Y}
  */
 public static MAT[] meshgrid(Object... args) {
  MAT ARGS[] = MAT.checkArgs(2, 2, args);
  MAT x = ARGS[0];
  MAT y = ARGS[1];
  int c = x.m_Data.length;
  int r = y.m_Data.length;
  MAT X = MAT$(r, c);
  MAT Y = MAT$(r, c);
  int k = 0;
  // Column j of X repeats x(j) down all r rows, and every column of Y repeats y. r is the length
  // of y and c that of x.
  for (int j = 0; j < c; j++) {
   for (int i = 0; i < r; i++) {
    X.m_Data[k++] = x.m_Data[j];
   }
  }
  k = 0;
  for (int j = 0; j < c; j++) {
   for (int i = 0; i < r; i++) {
    Y.m_Data[k++] = y.m_Data[i];
   }
  }
  return new MAT[]{X, Y};
 }

 /**
  * REPMAT Replicate and tile a matrix.
  * <pre>
  * B = REPMAT(A,M,N) creates a large matrix B consisting of an M-by-N
  * tiling of copies of A.  The size of B is [size(A,1)*M, size(A,2)*N].
  * B = REPMAT(A,[M N]) accomplishes the same result as REPMAT(A,M,N).
  * </pre>
  *
  * @param args A and the tiling
  * @return The large repeated array.
  */
 public static MAT repmat(Object... args) {
  MAT ARGS[] = checkArgs(2, 3, args);
  MAT M = ARGS[0];
  int m, n;
  if (ARGS.length == 3) {
   m = (int) scalar(ARGS[1]);
   n = (int) scalar(ARGS[2]);
  } else {
   // With two arguments, the tiling is read from the first two elements of the second argument.
   m = (int) scalar(ARGS[1].get(1));
   n = (int) scalar(ARGS[1].get(2));
  }
  // The list holds m block rows of n copies each, with m-1 separators between them. Example: m =
  // 4, n = 2 gives 4*2 + 3 = 11 entries.
  int na = m * n + m - 1;
  Object t[] = new Object[na];
  for (int i = 0, k = 0; i < m; i++) {
   for (int j = 0; j < n; j++) {
    t[k++] = M;
   }
   if (i < m - 1) {
    t[k++] = $;
   }
  }
  return MAT(t);
 }

 /**
  * @param t Object to check
  * @return true if t is a MATrix with a single row or a single column.
  * @see #isScalar(Object)
  */
 public static boolean isVector(Object t) {
  if (t instanceof MAT) {
   MAT M = (MAT) t;
   // A 1x1 MATrix passes both tests, so it counts as a vector too.
   return M.m_Data.length == M.m_Rows || M.m_Rows == 1;
  } else {
   return false;
  }
 }

 /**
  * @param t Object to check
  * @return true for a Number or a MATrix with one element, false otherwise.
  * @see #isVector(Object)
  */
 public static boolean isScalar(Object t) {
  if (t instanceof Number) {
   return true;
  } else if (t instanceof MAT) {
   return ((MAT) t).m_Data.length == 1;
  } else {
   return false;
  }
 }

 /**
  * Convert to integer.
  *
  * @param t Number or 1x1 MATrix
  * @return value truncated to int
  */
 public static int iscalar(Object t) {
  return (int) scalar(t);
 }

 /**
  * Convert a Number or 1x1 MATrix to double.
  *
  * @param t Number or MATrix
  * @return double representation
  * @throws IllegalArgumentException if t is neither a Number nor a MATrix
  * with exactly one element
  */
 public static double scalar(Object t) {
  if (t instanceof Number) {
   return (((Number) t).doubleValue());
  } else {
   MAT M;
   try {
    M = (MAT) t;
   } catch (ClassCastException e) {
    throw new IllegalArgumentException("Number or matrix expected");
   }
   if (M.m_Data.length != 1) {
    throw new IllegalArgumentException("Not a 1 x 1 matrix");
   }
   return M.m_Data[0];
  }
 }

 /**
  * Returns rows for a Matrix, 1 for a Number
  *
  * @param t MATrix or Number
  */
 public static int rows(Object t) {
  if (t instanceof Number) {
   return 1;
  } else {
   try {
    return (((MAT) t).rows());
   } catch (ClassCastException e) {
    throw new IllegalArgumentException("Matrix or number expected");
   }
  }
 }

 /**
  * Returns columns for a Matrix, 1 for a Number
  *
  * @param t MATrix or Number
  */
 public static int columns(Object t) {
  if (t instanceof Number) {
   return 1;
  } else {
   try {
    return (((MAT) t).columns());
   } catch (ClassCastException e) {
    throw new IllegalArgumentException("Matrix or number expected");
   }
  }
 }

 /**
  * Matlab A\B
  *
  * @param A MATrix
  * @param B MATrix
  * @return A.ldivide(B)
  */
 public static MAT mldivide(MAT A, MAT B) {
  return A.ldivide(B);
 }

 /**
  * Matlab A/B
  *
  * @param A MATrix
  * @param B MATrix
  * @return A.rdivide(B)
  */
 public static MAT mrdivide(MAT A, MAT B) {
  return A.rdivide(B);
 }

 /**
  * Left divide, solves this*X = M. Square matrices are solved by LU
  * decomposition, others in the least squares sense by QR decomposition.
  * If either operand is a scalar, element-wise division is performed.
  *
  * @param M right hand side
  * @return solution X
  */
 public MAT ldivide(MAT M) {
  if (isScalar(this) || isScalar(M)) {
   return this.$divide(M);
  } else {
   // Square systems are solved by LU with partial pivoting. Rectangular ones get the least squares
   // solution by QR, which needs full column rank.
   if (MAT.rows(this) == MAT.columns(this)) {
    return (new MAT.LUDecomposition(this)).solve(M);
   } else {
    return (new MAT.QRDecomposition(this)).solve(M);
   }
  }
 }

 /**
  * Right divide, solves X*M = this via (M'\this')'. If either operand is
  * a scalar, element-wise division is performed.
  *
  * @param M MATrix
  * @return solution X
  */
 public MAT rdivide(MAT M) {
  if (isScalar(this) || isScalar(M)) {
   return this.$divide(M);
  } else {
   // X*M = this is solved as M'*X' = this', and the result is transposed back.
   return (M.transp().ldivide(this.transp()).transp());
  }
 }

 /**
  * Leaves m_Data null and m_Rows 0; callers set both fields.
  */
 private MAT() {
 }

 private static MAT[] checkArgs(int n, int m, Object[] args) {
  if (args.length < n) {
   throw new IllegalArgumentException("At least " + n + " arguments reguired");
  }
  if (args.length > m) {
   throw new IllegalArgumentException("At most " + m + " arguments reguired");
  }
  n = args.length;
  MAT ARGS[] = new MAT[n];
  for (int i = 0; i < n; i++) {
   Object t = args[i];
   // null is rejected here, while any other non-MAT object fails with a ClassCastException at the
   // cast below.
   if (t == null) {
    throw new IllegalArgumentException("Null argument not allowed");
   }
   // A Number or a 1x1 MATrix becomes a new 1x1 MATrix, so callers can always work with m_Data.
   if (isScalar(t)) {
    t = MAT(t);
   }
   ARGS[i] = (MAT) t;
  }
  return ARGS;
 }

 private static boolean sizesEquals(MAT a, MAT b) {
  // The same row count and the same element count imply the same column count.
  return a.m_Rows == b.m_Rows && a.m_Data.length == b.m_Data.length;
 }

 private static boolean shapeEquals(MAT a, MAT b) {
  // This is also true for transposed shapes, where a has as many rows as b has columns.
  return a.m_Data.length == b.m_Data.length
          && ((a.m_Rows == b.m_Rows)
          || a.m_Rows == b.m_Data.length / b.m_Rows);
 }

 /**
  * Returns a zero-filled rows x columns MATrix.
  */
 private static MAT MAT$(int rows, int columns) {
  MAT M = new MAT();
  M.m_Rows = rows;
  M.m_Data = new double[rows * columns];
  return M;
 }

 private int linLength() {
  return m_Data.length;
 }

 private void set$(int i, int j, double v) {
  m_Data[i + j * m_Rows] = v;
 }

 private double get$(int i, int j) {
  return m_Data[i + j * m_Rows];
 }

 // Element (i,j) of a MATrix, or the Number itself
 private static double get$(Object t, int i, int j) {
  // A Number used as a block is 1x1, so every subscript returns the number itself.
  if (t instanceof Number) {
   return ((Number) t).doubleValue();
  } else {
   try {
    MAT m = (MAT) t;
    return m.m_Data[i + j * m.m_Rows];
   } catch (ClassCastException e) {
    throw new IllegalArgumentException("Number or matrix expected");
   }
  }
 }

 // Only return a structure with dimensions set
 private static MAT notCopy(MAT M) {
  // Same shape as M, with all elements zero; no data is copied.
  MAT r = new MAT();
  r.m_Data = new double[M.m_Data.length];
  r.m_Rows = M.m_Rows;
  return r;
 }

 private static MAT notCopy(MAT M, MAT N) {
  new MAT();
  // The result takes the shape of the non-scalar operand; two matrices of different size are
  // rejected.
  if (isScalar(M)) {
   return notCopy(N);
  } else if (isScalar(N)) {
   return notCopy(M);
  } else if (sizesEquals(M, N)) {
   return notCopy(M);
  } else {
   throw new IllegalArgumentException("Sizes must match");
  }
 }

 // Return a full copy
 private static MAT copy(MAT M) {
  MAT R = notCopy(M);
  int n = M.m_Data.length;
  System.arraycopy(M.m_Data, 0, R.m_Data, 0, n);
  return R;
 }

 /**
  * Computes the linear indices addressed by 1 (linear) or 2 (row, column)
  * 1-based index arguments; <code>$</code> selects all. Numbers in args
  * are replaced by MATrices.
  *
  * @param args index arguments
  * @param na number of index arguments
  * @return [count, rows of result, 0-based linear indices...]
  */
 private int[] index(Object[] args, int na) {
  // Numbers in args are replaced in place by 1x1 MATrices, and $ below by full index vectors, so
  // the caller's array is changed.
  for (int i = 0; i < na; i++) {
   Object t = args[i];
   if (t instanceof Number) {
    args[i] = MAT(t);
   }
  }
  int i0, ri, ci, nr = m_Rows;
  int n, r, c, nl = m_Data.length, nc = nl / nr;
  switch (na) {
   case 1:
    try {
     if (args[0] == $) {
      args[0] = MAT.ivector(linLength());
     }
     MAT I0 = (MAT) args[0];
     n = I0.linLength();
     int index[] = new int[n + 2];
     index[0] = n;
     r = I0.m_Rows;
     // A vector indexed by a vector keeps the orientation of this: a row for a row vector, a
     // column otherwise. Any other linear indexing takes the shape of the index MATrix.
     if (isVector(this) && isVector(I0)) {
      r = (m_Rows == 1) ? 1 : n;
     }
     index[1] = r;
     for (int i = 0; i < n; i++) {
      // Indices are truncated to int, not rounded, and each must lie in 1..number of elements.
      i0 = (int) I0.m_Data[i];
      if (i0 < 1) {
       throw new IllegalArgumentException("Index < 1");
      } else if (i0 > nl) {
       throw new IllegalArgumentException("Index > " + nl);
      }
      index[i + 2] = i0 - 1;
     }
     return (index);
    } catch (ClassCastException e) {
     throw new IllegalArgumentException("Number or matrix expected");
    }
   case 2:
    if (args[0] == $) {
     args[0] = MAT.ivector(rows());
    }
    MAT I0 = (MAT) args[0];
    if (args[1] == $) {
     args[1] = MAT.ivector(columns());
    }
    MAT I1 = (MAT) args[1];
    r = I0.m_Data.length;
    c = I1.m_Data.length;
    n = r * c;
    int[] index = new int[n + 2];
    index[0] = n;
    index[1] = r;
    for (int i = 0; i < r; i++) {
     for (int j = 0; j < c; j++) {
      ri = (int) I0.m_Data[i];
      if (ri < 1) {
       throw new IllegalArgumentException("Row index < 1");
      } else if (ri > nr) {
       throw new IllegalArgumentException("Row index > " + nr);
      }
      ci = (int) I1.m_Data[j];
      if (ci < 1) {
       throw new IllegalArgumentException("Column index < 1");
      } else if (ci > nc) {
       throw new IllegalArgumentException("Column index > " + nc);
      }
      // The selection is listed in its own column order: entry (i,j) of the r x c result goes to
      // slot 2 + i + j*r. Example: a 3x3 MATrix with rows (3,2) and columns (2,1) first selects
      // row 3, column 2, at linear index 2 + 1*3 = 5.
      index[2 + i + j * r] = ri - 1 + (ci - 1) * m_Rows;
     }
    }
    return (index);
   default:
    throw new IllegalArgumentException("Indexing requires 1 or 2 arguments");
  }
 }

 /**
  * Creates a column vector 1, 2, ..., t.
  *
  * @param t length
  * @return the index vector
  */
 private static MAT ivector(int t) {
  MAT m = new MAT();
  m.m_Data = new double[t];
  m.m_Rows = t;
  for (int i = 0; i < t; i++) {
   m.m_Data[i] = i + 1;
  }
  return m;
 }

 static class LUDecomposition implements Serializable {

  /**
   * LU Decomposition with partial pivoting.
   *
   * @param A rectangular MATrix
   */
  public LUDecomposition(MAT A) {
   // Use a "left-looking", dot-product, Crout/Doolittle algorithm

   LU = MAT.copy(A);
   m = MAT.rows(A);
   n = MAT.columns(A);
   // piv[i] is the row of A now stored in row i of LU; solve() reads B in this order.
   piv = new int[m];
   for (int i = 0; i < m; i++) {
    piv[i] = i;
   }
   pivsign = 1;
   double[] LUrowi;
   double[] LUcolj = new double[m];

   // Outer loop.

   for (int j = 0; j < n; j++) {

    // Make a copy of the j-th column to localize references.

    for (int i = 0; i < m; i++) {
     LUcolj[i] = LU.get$(i, j);
    }

    // Apply previous transformations.

    for (int i = 0; i < m; i++) {
     // The row of LU is copied out and written back whole, and only entry j changes.
     LUrowi = new double[n];
     for (int k = 0; k < n; k++) {
      LUrowi[k] = LU.get$(i, k);
     }

     // Left-looking step: entry (i,j) loses the dot product of the first min(i,j) entries of row i
     // (multipliers of L) and of column j (entries of U already updated).
     int kmax = Math.min(i, j);
     double s = 0.0;
     for (int k = 0; k < kmax; k++) {
      s += LUrowi[k] * LUcolj[k];
     }

     // The new value goes into both the column copy, which the pivot search reads, and the row.
     LUrowi[j] = LUcolj[i] -= s;
     for (int k = 0; k < n; k++) {
      LU.set$(i, k, LUrowi[k]);
     }
    }

    // Find pivot and exchange if necessary.

    int p = j;
    // Partial pivoting picks the entry of largest magnitude at or below the diagonal.
    for (int i = j + 1; i < m; i++) {
     if (Math.abs(LUcolj[i]) > Math.abs(LUcolj[p])) {
      p = i;
     }
    }
    if (p != j) {
     for (int k = 0; k < n; k++) {
      double t = LU.get$(p, k);
      LU.set$(p, k, LU.get$(j, k));
      LU.set$(j, k, t);
     }
     int k = piv[p];
     piv[p] = piv[j];
     piv[j] = k;
     // Each swap flips pivsign, which det() multiplies in.
     pivsign = -pivsign;
    }

    // Compute multipliers.

    if (j < m && LU.get$(j, j) != 0.0) {
     // A zero pivot leaves its column unscaled and a zero on the diagonal, which isNonsingular()
     // reports.
     for (int i = j + 1; i < m; i++) {
      LU.set$(i, j, LU.get$(i, j) / LU.get$(j, j));
     }
    }
   }
  }

  /**
   * Array for internal storage of LU MATrix decomposition.
   */
  private MAT LU;
  /**
   * Row and column dimensions.
   */
  private int m, n;
  /**
   * Row permutation array.
   */
  private int[] piv;

  /**
   * The pivot sign is (-1)^k, where k denotes the number of row swaps.
   */
  private int pivsign;

  /**
   * Determinant
   *
   * @return determinant of A
   * @throws IllegalArgumentException if A is not square
   */
  public double det() {
   if (m != n) {
    throw new IllegalArgumentException("Matrix must be square.");
   }
   // The determinant is pivsign times the product of U's diagonal. Example: one row swap and
   // diagonal 2, 3 give -6.
   double d = (double) pivsign;
   for (int j = 0; j < n; j++) {
    d *= LU.get$(j, j);
   }
   return d;
  }

  /**
   * Returns the 0-based pivot permutation as doubles.
   */
  public double[] getDoublePivot() {
   double[] vals = new double[m];
   for (int i = 0; i < m; i++) {
    vals[i] = piv[i];
   }
   return vals;
  }

  /**
   * Return lower triangular factor
   *
   * @return L
   */
  public MAT getL() {
   int d;
   MAT L;
   d = StrictMath.min(m, n);
   L = MAT.MAT$(m, d);
   for (int i = 0; i < m; i++) {
    for (int j = 0; j < d; j++) {
     if (i > j) {
      L.set$(i, j, LU.get$(i, j));
     } else if (i == j) {
      L.set$(i, j, 1.0);
     }
    }
   }
   return L;
  }

  /**
   * Returns the 0-based pivot permutation.
   *
   * @return copy of piv
   */
  public int[] getPivot() {
   int[] p = new int[m];
   for (int i = 0; i < m; i++) {
    p[i] = piv[i];
   }
   return p;
  }

  /**
   * Return upper triangular factor
   *
   * @return U, part of LU decomp.
   */
  public MAT getU() {
   int d;
   MAT U;
   d = StrictMath.min(m, n);
   U = MAT.MAT$(d, n);
   for (int i = 0; i < d; i++) {
    for (int j = 0; j < n; j++) {
     if (i <= j) {
      U.set$(i, j, LU.get$(i, j));
     }
    }
   }
   return (U);
  }

  /**
   * Is the MATrix nonsingular?
   *
   * @return true if U has no zero on its diagonal
   */
  public boolean isNonsingular() {
   for (int j = 0; j < n; j++) {
    if (LU.get$(j, j) == 0) {
     return false;
    }
   }
   return true;
  }

  /**
   * Solves AX=B
   *
   * @param B right hand side with as many rows as A
   * @return Solution MATrix X of AX=B
   * @throws RuntimeException if the MATrix is singular.
   * @throws IllegalArgumentException if row dimensions do not agree.
   */
  public MAT solve(MAT B) {
   if (MAT.rows(B) != m) {
    throw new IllegalArgumentException("Matrix row dimensions must agree");
   }
   // This runs before the divisions by the diagonal of U below.
   if (!this.isNonsingular()) {
    throw new RuntimeException("Matrix is singular");
   }

   // Copy right hand side with pivoting
   int nx = MAT.columns(B);
   MAT Xmat = MAT.MAT$(piv.length, nx);
   for (int i = 0; i < piv.length; i++) {
    for (int j = 0; j <= nx - 1; j++) {
     Xmat.set$(i, j, B.get$(piv[i], j));
    }
   }

   // Solve L*Y = B(piv,:)
   for (int k = 0; k < n; k++) {
    // L has a unit diagonal, so forward substitution needs no division.
    for (int i = k + 1; i < n; i++) {
     for (int j = 0; j < nx; j++) {
      Xmat.set$(i, j, Xmat.get$(i, j) - Xmat.get$(k, j) * LU.get$(i, k));
     }
    }
   }
   // Solve U*X = Y;
   for (int k = n - 1; k >= 0; k--) {
    for (int j = 0; j < nx; j++) {
     Xmat.set$(k, j, Xmat.get$(k, j) / LU.get$(k, k));
    }
    for (int i = 0; i < k; i++) {
     for (int j = 0; j < nx; j++) {
      Xmat.set$(i, j, Xmat.get$(i, j) - Xmat.get$(k, j) * LU.get$(i, k));
     }
    }
   }
   return Xmat;
  }
 } // class LUDecomposition

 static class QRDecomposition implements Serializable {

  /**
   * QR Decomposition, computed by Householder reflections.
   *
   * @param A rectangular MATrix
   */
  public QRDecomposition(MAT A) {
   // Initialize.
   QR = MAT.copy(A);
   m = MAT.rows(A);
   n = MAT.columns(A);
   Rdiag = new double[n];

   // Main loop.
   for (int k = 0; k < n; k++) {
    // Compute 2-norm of k-th column without under/overflow.
    double nrm = 0;
    for (int i = k; i < m; i++) {
     nrm = Math.hypot(nrm, QR.get$(i, k));
    }

    if (nrm != 0.0) {
     // Form k-th Householder vector.
     if (QR.get$(k, k) < 0) {
      // nrm takes the sign of the diagonal entry, so QR(k,k)/nrm + 1 is at least 1 and the
      // addition does not cancel.
      nrm = -nrm;
     }
     for (int i = k; i < m; i++) {
      QR.set$(i, k, QR.get$(i, k) / nrm);
     }
     // The column now holds the Householder vector v with v_k = 1 + |x_k|/|x|, which lies in
     // [1,2]. The reflection is I - v*v'/v_k, and the s = -s/QR(k,k) steps apply it.
     QR.set$(k, k, QR.get$(k, k) + 1.0);

     // Apply transformation to remaining columns.
     for (int j = k + 1; j < n; j++) {
      double s = 0.0;
      for (int i = k; i < m; i++) {
       s += QR.get$(i, k) * QR.get$(i, j);
      }
      s = -s / QR.get$(k, k);
      for (int i = k; i < m; i++) {
       QR.set$(i, j, QR.get$(i, j) + s * QR.get$(i, k));
      }
     }
    }
    // -nrm is R's diagonal entry. An all-zero column leaves 0 here, which isFullRank() reports.
    Rdiag[k] = -nrm;
   }
  }

  /**
   * Is the MATrix full rank?
   *
   * @return true if R has no zero on its diagonal.
   */
  public boolean isFullRank() {
   for (int j = 0; j < n; j++) {
    if (Rdiag[j] == 0) {
     return false;
    }
   }
   return true;
  }

  /**
   * Least squares solution of AX = B
   *
   * @param B MATrix with as many rows as A and any number of columns.
   * @return X that minimizes the two norm of Q*R*X-B.
   * @throws IllegalArgumentException if row dimensions do not agree.
   * @throws RuntimeException if the MATrix is rank deficient.
   */
  public MAT solve(MAT B) {
   if (MAT.rows(B) != m) {
    throw new IllegalArgumentException("Matrix row dimensions must agree.");
   }
   if (!this.isFullRank()) {
    throw new RuntimeException("Matrix is rank deficient.");
   }

   // Copy right hand side
   int nx = MAT.columns(B);
   MAT X = MAT.copy(B);

   // Compute Y = transpose(Q)*B
   for (int k = 0; k < n; k++) {
    for (int j = 0; j < nx; j++) {
     double s = 0.0;
     for (int i = k; i < m; i++) {
      s += QR.get$(i, k) * X.get$(i, j);
     }
     s = -s / QR.get$(k, k);
     for (int i = k; i < m; i++) {
      X.set$(i, j, X.get$(i, j) + s * QR.get$(i, k));
     }
    }
   }
   // Solve R*X = Y;
   for (int k = n - 1; k >= 0; k--) {
    for (int j = 0; j < nx; j++) {
     // Rdiag holds R's diagonal, and the part of R above the diagonal is the upper triangle of QR.
     X.set$(k, j, X.get$(k, j) / Rdiag[k]);
    }
    for (int i = 0; i < k; i++) {
     for (int j = 0; j < nx; j++) {
      X.set$(i, j, X.get$(i, j) - X.get$(k, j) * QR.get$(i, k));
     }
    }
   }
   // After the reflections only the first n rows carry the solution; rows n+1..m of X hold the
   // residual components.
   return X.get(MAT.range(1, n), MAT.range(1, nx));
  }

  /**
   * Array for internal storage of decomposition.
   */
  private MAT QR;
  /**
   * Row and column dimensions.
   */
  private int m, n;
  /**
   * Array for internal storage of diagonal of R.
   */
  private double[] Rdiag;
 } // class QRDecomposition

 /**
  * Singular Value Decomposition.
  * <P>
  * For an m-by-n matrix A with m &gt;= n, the singular value decomposition is
  * an m-by-n orthogonal matrix U, an n-by-n diagonal matrix S, and an n-by-n
  * orthogonal matrix V so that A = U*S*V'.
  * <P>
  * The singular values, sigma[k] = S[k][k], are ordered so that sigma[0] &gt;=
  * sigma[1] &gt;= ... &gt;= sigma[n-1].
  */
 static class SingularValueDecomposition implements Serializable {

  /**
   * Computes the decomposition.
   *
   * @param needU compute U
   * @param needV compute V
   * @param M MATrix to decompose
   */
  public SingularValueDecomposition(boolean needU, boolean needV, MAT M) {

   // Derived from LINPACK code.
   // Initialize.
   MAT A = MAT.copy(M);

   m = MAT.rows(A);
   n = MAT.columns(A);
   // U gets nu = min(m, n) columns, and s holds min(m+1, n) values.
   int nu = MAT.min(m, n);
   if (needU) {
    U = MAT.MAT$(m, nu);
   }
   if (needV) {
    V = MAT.MAT$(n, n);
   }
   s = new double[MAT.min(m + 1, n)];
   double[] e = new double[n];
   double[] work = new double[m];

   // Reduce A to bidiagonal form, storing the diagonal elements
   // in s and the super-diagonal elements in e.
   int nct = MAT.min(m - 1, n);
   // nct column and nrt row Householder steps reduce A to upper bidiagonal form. For m >= n these
   // are min(m-1, n) and n-2 steps.
   int nrt = MAT.max(0, MAT.min(n - 2, m));

   for (int k = 0; k < MAT.max(nct, nrt); k++) {
    if (k < nct) {

     // Compute the transformation for the k-th column and
     // place the k-th diagonal in s[k].
     // Compute 2-norm of k-th column without under/overflow.
     s[k] = 0;
     for (int i = k; i < m; i++) {
      s[k] = Math.hypot(s[k], A.get$(i, k));
     }
     if (s[k] != 0.0) {
      if (A.get$(k, k) < 0.0) {
       s[k] = -s[k];
      }
      for (int i = k; i < m; i++) {
       A.set$(i, k, A.get$(i, k) / s[k]);
      }
      A.set$(k, k, A.get$(k, k) + 1.0);
     }
     // s[k] ends up negated, as Rdiag does in the QR decomposition.
     s[k] = -s[k];
    }
    for (int j = k + 1; j < n; j++) {
     if ((k < nct) & (s[k] != 0.0)) {

      // Apply the transformation.
      double t = 0;
      for (int i = k; i < m; i++) {
       t += A.get$(i, k) * A.get$(i, j);
      }
      t = -t / A.get$(k, k);
      for (int i = k; i < m; i++) {
       A.set$(i, j, A.get$(i, j) + t * A.get$(i, k));
      }
     }

     // Place the k-th row of A into e for the
     // subsequent calculation of the row transformation.
     e[j] = A.get$(k, j);
    }
    if (needU & k < nct) {
     // Place the transformation in U for subsequent back multiplication.
     for (int i = k; i < m; i++) {
      U.set$(i, k, A.get$(i, k));
     }
    }
    if (k < nrt) {

     // Compute the k-th row transformation and place the
     // k-th super-diagonal in e[k].
     // Compute 2-norm without under/overflow.
     e[k] = 0;
     for (int i = k + 1; i < n; i++) {
      e[k] = Math.hypot(e[k], e[i]);
     }
     if (e[k] != 0.0) {
      if (e[k + 1] < 0.0) {
       e[k] = -e[k];
      }
      for (int i = k + 1; i < n; i++) {
       e[i] = e[i] / e[k];
      }
      e[k + 1] += 1.0;
     }
     e[k] = -e[k];

     if ((k + 1 < m) & (e[k] != 0.0)) {
      // Apply the transformation.
      for (int i = k + 1; i < m; i++) {
       work[i] = 0.0;
      }
      for (int j = k + 1; j < n; j++) {
       for (int i = k + 1; i < m; i++) {
        work[i] += e[j] * A.get$(i, j);
       }
      }
      for (int j = k + 1; j < n; j++) {
       double t = -e[j] / e[k + 1];
       for (int i = k + 1; i < m; i++) {
        A.set$(i, j, A.get$(i, j) + t * work[i]);
       }
      }
     }
     if (needV) {
      // Place the transformation in V for subsequent back multiplication.
      for (int i = k + 1; i < n; i++) {
       V.set$(i, k, e[i]);
      }
     }
    }
   }

   // Set up the final bidiagonal matrix of order p.
   int p = MAT.min(n, m + 1);
   if (nct < n) {
    s[nct] = A.get$(nct, nct);
   }
   if (m < p) {
    s[p - 1] = 0.0;
   }
   if (nrt + 1 < p) {
    e[nrt] = A.get$(nrt, p - 1);
   }
   e[p - 1] = 0.0;

   // If required, generate U.
   if (needU) {
    for (int j = nct; j < nu; j++) {
     for (int i = 0; i < m; i++) {
      U.set$(i, j, 0.0);
     }
     U.set$(j, j, 1.0);
    }
    for (int k = nct - 1; k >= 0; k--) {
     if (s[k] != 0.0) {
      for (int j = k + 1; j < nu; j++) {
       double t = 0;
       for (int i = k; i < m; i++) {
        t += U.get$(i, k) * U.get$(i, j);
       }
       t = -t / U.get$(k, k);
       for (int i = k; i < m; i++) {
        U.set$(i, j, U.get$(i, j) + t * U.get$(i, k));
       }
      }
      for (int i = k; i < m; i++) {
       U.set$(i, k, -U.get$(i, k));
      }
      U.set$(k, k, 1.0 + U.get$(k, k));
      for (int i = 0; i < k - 1; i++) {
       U.set$(i, k, 0.0);
      }
     } else {
      for (int i = 0; i < m; i++) {
       U.set$(i, k, 0.0);
      }
      U.set$(k, k, 1.0);
     }
    }
   }

   // If required, generate V.
   if (needV) {
    for (int k = n - 1; k >= 0; k--) {
     if ((k < nrt) & (e[k] != 0.0)) {
      for (int j = k + 1; j < nu; j++) {
       double t = 0;
       for (int i = k + 1; i < n; i++) {
        t += V.get$(i, k) * V.get$(i, j);
       }
       t = -t / V.get$(k + 1, k);
       for (int i = k + 1; i < n; i++) {
        V.set$(i, j, V.get$(i, j) + t * V.get$(i, k));
       }
      }
     }
     for (int i = 0; i < n; i++) {
      V.set$(i, k, 0.0);
     }
     V.set$(k, k, 1.0);
    }
   }

   // Main iteration loop for the singular values.
   int pp = p - 1;
   int iter = 0;
   // eps is 2^-52, the gap between 1.0 and the next double. Entries no larger than tiny plus eps
   // times their neighbours are treated as zero below.
   double eps = MAT.pow(2.0, -52.0);
   double tiny = MAT.pow(2.0, -966.0);
   while (p > 0) {
    int k, kase;

    // This section inspects for negligible elements in the s and e
    // arrays. On completion kase and k are set as follows:
    // kase=1 if s[p-1] and e[k-1] are negligible and k<p-1
    // kase=2 if s[k] is negligible and k<p-1
    // kase=3 if e[k-1] is negligible, k<p-1, and
    // s[k], ...,s[p-1] are not negligible (qr step).
    // kase=4 if e[p-2] is negligible (convergence).
    for (k = p - 2; k >= -1; k--) {
     if (k == -1) {
      break;
     }
     if (Math.abs(e[k]) <= tiny + eps * (Math.abs(s[k]) + Math.abs(s[k + 1]))) {
      e[k] = 0.0;
      break;
     }
    }
    if (k == p - 2) {
     kase = 4;
    } else {
     int ks;
     for (ks = p - 1; ks >= k; ks--) {
      if (ks == k) {
       break;
      }
      double t = (ks != p ? Math.abs(e[ks]) : 0.)
              + (ks != k + 1 ? Math.abs(e[ks - 1]) : 0.);
      if (Math.abs(s[ks]) <= tiny + eps * t) {
       s[ks] = 0.0;
       break;
      }
     }
     if (ks == k) {
      kase = 3;
     } else if (ks == p - 1) {
      kase = 1;
     } else {
      kase = 2;
      k = ks;
     }
    }
    // k now points just past the negligible element, at the start of the block still to be
    // reduced.
    k++;

    // Perform the task indicated by kase.
    switch (kase) {

     // Deflate negligible s[p-1].
     case 1: {
      double f = e[p - 2];
      e[p - 2] = 0.0;
      for (int j = p - 2; j >= k; j--) {
       double t = Math.hypot(s[j], f);
       double cs = s[j] / t;
       double sn = f / t;
       s[j] = t;
       if (j != k) {
        f = -sn * e[j - 1];
        e[j - 1] = cs * e[j - 1];
       }
       if (needV) {
        for (int i = 0; i < n; i++) {
         t = cs * V.get$(i, j) + sn * V.get$(i, p - 1);
         V.set$(i, p - 1, -sn * V.get$(i, j) + cs * V.get$(i, p - 1));
         V.set$(i, j, t);
        }
       }
      }
     }
     break;

     // Split at negligible s[k].
     case 2: {
      double f = e[k - 1];
      e[k - 1] = 0.0;
      for (int j = k; j < p; j++) {
       double t = Math.hypot(s[j], f);
       double cs = s[j] / t;
       double sn = f / t;
       s[j] = t;
       f = -sn * e[j];
       e[j] = cs * e[j];
       if (needU) {
        for (int i = 0; i < m; i++) {
         t = cs * U.get$(i, j) + sn * U.get$(i, k - 1);
         U.set$(i, k - 1, -sn * U.get$(i, j) + cs * U.get$(i, k - 1));
         U.set$(i, j, t);
        }
       }
      }
     }
     break;

     // Perform one qr step.
     case 3: {

      // Calculate the shift.
      double scale = Math.max(Math.max(Math.max(Math.max(
              Math.abs(s[p - 1]), Math.abs(s[p - 2])), Math.abs(e[p - 2])),
              Math.abs(s[k])), Math.abs(e[k]));
      double sp = s[p - 1] / scale;
      double spm1 = s[p - 2] / scale;
      double epm1 = e[p - 2] / scale;
      double sk = s[k] / scale;
      double ek = e[k] / scale;
      double b = ((spm1 + sp) * (spm1 - sp) + epm1 * epm1) / 2.0;
      double c = (sp * epm1) * (sp * epm1);
      double shift = 0.0;
      if ((b != 0.0) | (c != 0.0)) {
       shift = Math.sqrt(b * b + c);
       if (b < 0.0) {
        shift = -shift;
       }
       shift = c / (b + shift);
      }
      double f = (sk + sp) * (sk - sp) + shift;
      double g = sk * ek;

      // Chase zeros.
      for (int j = k; j < p - 1; j++) {
       double t = Math.hypot(f, g);
       double cs = f / t;
       double sn = g / t;
       if (j != k) {
        e[j - 1] = t;
       }
       f = cs * s[j] + sn * e[j];
       e[j] = cs * e[j] - sn * s[j];
       g = sn * s[j + 1];
       s[j + 1] = cs * s[j + 1];
       if (needV) {
        for (int i = 0; i < n; i++) {
         t = cs * V.get$(i, j) + sn * V.get$(i, j + 1);
         V.set$(i, j + 1, -sn * V.get$(i, j) + cs * V.get$(i, j + 1));
         V.set$(i, j, t);
        }
       }
       t = Math.hypot(f, g);
       cs = f / t;
       sn = g / t;
       s[j] = t;
       f = cs * e[j] + sn * s[j + 1];
       s[j + 1] = -sn * e[j] + cs * s[j + 1];
       g = sn * e[j + 1];
       e[j + 1] = cs * e[j + 1];
       if (needU && (j < m - 1)) {
        for (int i = 0; i < m; i++) {
         t = cs * U.get$(i, j) + sn * U.get$(i, j + 1);
         U.set$(i, j + 1, -sn * U.get$(i, j) + cs * U.get$(i, j + 1));
         U.set$(i, j, t);
        }
       }
      }
      e[p - 2] = f;
      iter = iter + 1;
     }
     break;

     // Convergence.
     case 4: {

      // Make the singular values positive.
      if (s[k] <= 0.0) {
       // A negative value is made positive and the matching column of V negated, so A = U*S*V'
       // still holds.
       s[k] = (s[k] < 0.0 ? -s[k] : 0.0);
       if (needV) {
        for (int i = 0; i <= pp; i++) {
         V.set$(i, k, -V.get$(i, k));
        }
       }
      }

      // Order the singular values.
      while (k < pp) {
       // The converged value moves down until s is in descending order, and the columns of U and V
       // are swapped along with it.
       if (s[k] >= s[k + 1]) {
        break;
       }
       double t = s[k];
       s[k] = s[k + 1];
       s[k + 1] = t;
       if (needV && (k < n - 1)) {
        for (int i = 0; i < n; i++) {
         t = V.get$(i, k + 1);
         V.set$(i, k + 1, V.get$(i, k));
         V.set$(i, k, t);
        }
       }
       if (needU && (k < m - 1)) {
        for (int i = 0; i < m; i++) {
         t = U.get$(i, k + 1);
         U.set$(i, k + 1, U.get$(i, k));
         U.set$(i, k, t);
        }
       }
       k++;
      }
      iter = 0;
      p--;
     }
     break;
    }
   }
   // S is n x n with the values of s on its diagonal.
   S = MAT.MAT$(n, n);
   for (int i = 0; i < n; i++) {
    S.set$(i, i, s[i]);
   }
  }

  /**
   * Condition number max(s) / min(s)
   *
   * @return condition number
   */
  public double cond() {
   // s is sorted in descending order, so this is the largest over the smallest singular value. A
   // zero smallest value with a non-zero largest one gives infinity.
   return s[0] / s[Math.min(this.m, this.n) - 1];
  }

  /**
   * Return the left singular vectors
   *
   * @return U
   */
  public MAT getU() {
   return U;
  }

  /**
   * Return the diagonal MATrix of singular values
   *
   * @return S
   */
  public MAT getS() {
   return S;
  }

  /**
   * Return the right singular vectors
   *
   * @return V
   */
  public MAT getV() {
   return V;
  }

  /**
   * Return singular values
   *
   * @return s as column MAT
   */
  public MAT gets() {
   MAT V = MAT.MAT$(s.length, 1);
   // The returned column wraps the s array itself, so writing to it changes what cond(), norm2()
   // and rank() read.
   V.m_Data = s;
   return V;
  }

  /**
   * Two norm
   *
   * @return max(s)
   */
  public double norm2() {
   return s[0];
  }

  /**
   * Effective numerical MATrix rank
   *
   * @return number of singular values larger than max(m,n)*s[0]*eps
   */
  public int rank() {
   double eps = Math.pow(2.0, -52.0);
   // Example: a 3x3 matrix with largest singular value 10 gives tol = 3*10*2^-52, about 6.7e-15.
   double tol = Math.max(this.m, this.n) * s[0] * eps;
   int r = 0;
   for (int i = 0; i < s.length; i++) {
    if (s[i] > tol) {
     r++;
    }
   }
   return r;
  }

  /**
   * Arrays for internal storage of U, S and V.
   */
  private MAT U, S, V;
  /**
   * Array for internal storage of singular values.
   */
  private double[] s;
  /**
   * Row and column dimensions.
   */
  private int m, n;
 } // class SingularValueDecomposition

 /**
  * Converts an image into MATrices of size height x width: {R, G, B, A} for
  * color images, {G} for byte gray images. Other image types are first
  * converted to ARGB.
  *
  * @param image the image
  * @return component MATrices
  */
 public static MAT[] BufferedImage2MAT(BufferedImage image) {
  int nc, nr;
  nr = image.getHeight();
  nc = image.getWidth();
  BufferedImage argbCopy = null;
  int r, c, s, d, nc2 = nc;
  while (true) {
   switch (image.getType()) {
    case BufferedImage.TYPE_INT_ARGB: {
     MAT R = MAT.MAT$(nr, nc);
     MAT G = MAT.MAT$(nr, nc);
     MAT B = MAT.MAT$(nr, nc);
     MAT A = MAT.MAT$(nr, nc);
     double rdp[] = R.m_Data;
     double gdp[] = G.m_Data;
     double bdp[] = B.m_Data;
     double adp[] = A.m_Data;
     int pv;
     // getData() is the image's own pixel array. It is read from index 0 with one int per pixel
     // and no gap between rows.
     int sp[] = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
     // Raster pixels are in row order and MAT data in column order. d steps by nr along an image
     // row; after nc2 pixels d is r + nc2*nr, so adding 1 - nc2*nr moves it to index r + 1, the
     // next row. Example: a 2x3 image gives d = 0, 2, 4, then 1, 3, 5.
     for (r = 0, d = 0, s = 0; r < nr; r++) {
      for (c = 0; c < nc2; c++) {
       pv = sp[s];
       // A packed ARGB int holds alpha in bits 24-31, red in 16-23, green in 8-15 and blue in 0-7.
       // The & 0xff also removes the sign extension that >> 24 brings in for alpha.
       adp[d] = (pv >> 24) & 0xff;
       rdp[d] = (pv >> 16) & 0xff;
       gdp[d] = (pv >> 8) & 0xff;
       bdp[d] = (pv >> 0) & 0xff;
       d += nr;
       s++;
      }
      d += -nc2 * nr + 1;
     }
     return (new MAT[]{R, G, B, A});
    }
    case BufferedImage.TYPE_BYTE_GRAY: {
     double dp[];
     byte sp[];
     MAT G = MAT.MAT$(nr, nc);
     dp = G.m_Data;
     sp = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
     for (r = 0, d = 0, s = 0; r < nr; r++) {
      for (c = 0; c < nc2; c++) {
       // & 0xff reads the signed byte as 0..255.
       dp[d] = sp[s] & 0xff;
       d += nr;
       s++;
      }
      d += -nc2 * nr + 1;
     }
     return (new MAT[]{G});
    }
    default:
     // Convert once to ARGB and retry
     if (argbCopy == null) {
      // Any other type is drawn once onto a new TYPE_INT_ARGB image, and the switch runs again on
      // that copy. A non-null argbCopy means the conversion has already been done.
      argbCopy = new BufferedImage(nc, nr, BufferedImage.TYPE_INT_ARGB);
      argbCopy.getGraphics().drawImage(image, 0, 0, null);
      image = argbCopy;
     } else {
      throw new IllegalArgumentException("Unsupported image type " + image.getType());
     }
   }
  }
 }

 static ShortImage[] BufferedImage2ShortImage(BufferedImage image) {
  int nc, nr;
  nc = image.getWidth();
  nr = image.getHeight();
  BufferedImage argbCopy = null;
  int n = nc * nr;
  while (true) {
   switch (image.getType()) {
    case BufferedImage.TYPE_INT_ARGB: {
     ShortImage R = new ShortImage(nc, nr);
     ShortImage G = new ShortImage(nc, nr);
     ShortImage B = new ShortImage(nc, nr);
     ShortImage A = new ShortImage(nc, nr);
     short rdp[] = R.m_Pixels;
     short gdp[] = G.m_Pixels;
     short bdp[] = B.m_Pixels;
     short adp[] = A.m_Pixels;
     int pv;
     int sp[] = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
     // ShortImage pixels keep the raster's row order, one entry per pixel, without the reordering
     // done for MATrices.
     for (int i = 0; i < n; i++) {
      pv = sp[i];
      adp[i] = (short) ((pv >> 24) & 0xff);
      rdp[i] = (short) ((pv >> 16) & 0xff);
      gdp[i] = (short) ((pv >> 8) & 0xff);
      bdp[i] = (short) ((pv >> 0) & 0xff);
     }
     return (new ShortImage[]{R, G, B, A});
    }
    case BufferedImage.TYPE_BYTE_GRAY: {
     ShortImage G = new ShortImage(nc, nr);
     short dp[] = G.m_Pixels;
     byte sp[] = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
     for (int i = 0; i < n; i++) {
      dp[i] = (short) (sp[i] & 0xff);
     }
     return (new ShortImage[]{G});
    }
    case BufferedImage.TYPE_USHORT_GRAY: {
     ShortImage G = new ShortImage(nc, nr);
     short dp[] = G.m_Pixels;
     short sp[] = ((DataBufferShort) image.getRaster().getDataBuffer()).getData();
     // Raw 16 bit samples are copied unchanged; read as a signed short, a sample above 32767 is
     // negative.
     System.arraycopy(sp, 0, dp, 0, n);
     return (new ShortImage[]{G});
    }
    default:
     // Convert once to ARGB and retry
     if (argbCopy == null) {
      argbCopy = new BufferedImage(nc, nr, BufferedImage.TYPE_INT_ARGB);
      argbCopy.getGraphics().drawImage(image, 0, 0, null);
      image = argbCopy;
     } else {
      throw new IllegalArgumentException("Unsupported image type " + image.getType());
     }
   }
  }
 }

 private static int clamp2byte(double x) {
  // Values are clamped to 0..255 and truncated toward zero. NaN fails both comparisons and the
  // (int) cast turns it into 0.
  return (x < 0) ? 0 : (x > 255) ? 255 : ((int) x);
 }

 /**
  * The image is nc wide and nr high, and every component matrix must have the size of the first.
  */
 public static BufferedImage MAT2BufferedImage(int imageType, MAT... args) {
  if (args.length < 1) {
   throw new IllegalArgumentException("At least one MATrix required");
  }
  for (int i = 1; i < args.length; i++) {
   if (!MAT.sizesEquals(args[0], args[i])) {
    throw new IllegalArgumentException("Color component matrix size mismatch");
   }
  }
  int nc = columns(args[0]);
  int nr = rows(args[0]);
  switch (imageType) {
   case BufferedImage.TYPE_INT_RGB:
   case BufferedImage.TYPE_INT_ARGB: {
    BufferedImage image = new BufferedImage(nc, nr, imageType);
    double rsp[] = args[0].m_Data;
    // With fewer than three matrices an absent component repeats the previous one, so a single
    // matrix gives a gray RGB image.
    double gsp[] = (args.length > 1) ? args[1].m_Data : rsp;
    double bsp[] = (args.length > 2) ? args[2].m_Data : gsp;
    double asp[] = (args.length > 3) ? args[3].m_Data : null;
    int d, s, i;
    int dp[] = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
    for (i = 0, s = 0, d = 0; i < nr; i++) {
     for (int j = 0; j < nc; j++) {
      dp[d] = (clamp2byte(rsp[s]) << 16)
              + (clamp2byte(gsp[s]) << 8)
              + (clamp2byte(bsp[s]) << 0);
      if (asp != null) {
       dp[d] += clamp2byte(asp[s]) << 24;
      } else {
       // Without an alpha matrix the top byte becomes 0xFF (opaque). The RGB sum is below
       // 0x1000000, so the subtraction wraps in two's complement, e.g. 0x00102030 becomes
       // 0xFF102030.
       dp[d] -= 0x1000000;
      }
      // s walks the MATrix in column order: nr per column, then back to the next row, as in
      // BufferedImage2MAT.
      s += nr;
      d++;
     }
     s += -nc * nr + 1;
    }
    return (image);
   }
   case BufferedImage.TYPE_BYTE_GRAY: {
    BufferedImage image = new BufferedImage(nc, nr, imageType);
    double sp[] = args[0].m_Data;
    byte dp[] = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
    for (int i = 0, s = 0, d = 0; i < nr; i++) {
     for (int j = 0; j < nc; j++) {
      dp[d] = (byte) clamp2byte(sp[s]);
      s += nr;
      d++;
     }
     s += -nc * nr + 1;
    }
    return (image);
   }
   default:
    throw new IllegalArgumentException("Unsupported image type");
  }
 }

 public static BufferedImage ShortImage2BufferedImage(int imageType, ShortImage... args) {
  if (args.length < 1) {
   throw new IllegalArgumentException("At least one Image required");
  }
  int nc = args[0].getWidth();
  int nr = args[0].getHeight();
  for (int i = 1; i < args.length; i++) {
   if (args[0].getWidth() != args[i].getWidth() || args[0].getHeight() != args[i].getHeight()) {
    throw new IllegalArgumentException("Color component matrix size mismatch");
   }
  }
  switch (imageType) {
   case BufferedImage.TYPE_INT_RGB:
   case BufferedImage.TYPE_INT_ARGB: {
    BufferedImage image = new BufferedImage(nc, nr, imageType);
    short rsp[] = args[0].m_Pixels;
    short gsp[] = (args.length > 1) ? args[1].m_Pixels : rsp;
    short bsp[] = (args.length > 2) ? args[2].m_Pixels : gsp;
    short asp[] = (args.length > 3) ? args[3].m_Pixels : null;
    int d, s, i;
    int dp[] = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
    for (i = 0, s = 0, d = 0; i < nr; i++) {
     for (int j = 0; j < nc; j++) {
      dp[d] = (clamp2byte(rsp[s]) << 16)
              + (clamp2byte(gsp[s]) << 8)
              + (clamp2byte(bsp[s]) << 0);
      if (asp != null) {
       dp[d] += clamp2byte(asp[s]) << 24;
      } else {
       dp[d] -= 0x1000000;
      }
      // The source is read in row order, one step per pixel, as BufferedImage2ShortImage stores it.
      s++;
      d++;
     }
    }
    return (image);
   }
   case BufferedImage.TYPE_BYTE_GRAY: {
    BufferedImage image = new BufferedImage(nc, nr, imageType);
    short sp[] = args[0].m_Pixels;
    byte dp[] = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
    for (int i = 0, s = 0, d = 0; i < nr; i++) {
     for (int j = 0; j < nc; j++) {
      dp[d] = (byte) clamp2byte(sp[s]);
      s++;
      d++;
     }
    }
    return (image);
   }
   case BufferedImage.TYPE_USHORT_GRAY: {
    BufferedImage image = new BufferedImage(nc, nr, imageType);
    short sp[] = args[0].m_Pixels;
    short dp[] = ((DataBufferShort) image.getRaster().getDataBuffer()).getData();
    for (int i = 0, s = 0, d = 0; i < nr; i++) {
     for (int j = 0; j < nc; j++) {
      // 16 bit gray samples are copied without clamping.
      dp[d] = sp[s];
      s++;
      d++;
     }
    }
    return (image);
   }
   default:
    throw new IllegalArgumentException("Unsupported image type");
  }
 }

 static MAT[] imread(File file) throws IOException {
  return (BufferedImage2MAT(ImageIO.read(file)));
 }

 static MAT[] imread(String name) throws IOException {
  return (BufferedImage2MAT(ImageIO.read(new File(name))));
 }

 static MAT[] imread(InputStream ins) throws IOException {
  return (BufferedImage2MAT(ImageIO.read(ins)));
 }

 static MAT[] imread(ImageInputStream ins) throws IOException {
  return (BufferedImage2MAT(ImageIO.read(ins)));
 }

 static void imwrite(int imageType, File file, String format, MAT... m) throws IOException {
  ImageIO.write(MAT2BufferedImage(imageType, m), format, file);
 }

 static void imwrite(int imageType, String name, String format, MAT... m) throws IOException {
  ImageIO.write(MAT2BufferedImage(imageType, m), format, new File(name));
 }

 static void imwrite(int imageType, OutputStream outs, String format, MAT... m) throws IOException {
  ImageIO.write(MAT2BufferedImage(imageType, m), format, outs);
 }

 static void imwrite(int imageType, ImageOutputStream outs, String format, MAT... m) throws IOException {
  ImageIO.write(MAT2BufferedImage(imageType, m), format, outs);
 }

 static String parse(int[] lineNo, StringBuffer line, String s) {
  // A header line must start with "# <key>: ", and the rest of the line is returned. Example: "#
  // rows: 3" with key "rows" yields "3".
  s = "# " + s + ": ";
  line.indexOf(":");
  if (line.indexOf(s) != 0) {
   throw new IllegalArgumentException("Bad line " + lineNo[0] + " was '" + line + "' expected '" + s + "'");
  }
  return line.substring(s.length());
 }

 // Reads the next line into line; sets lineNo[0] to -1 at end of input
 static StringBuffer readLine(int[] lineNo, BufferedReader reader, StringBuffer line) throws IOException {
  String r;
  // lineNo[0] counts the lines read for error messages. The same buffer is cleared and refilled on
  // every call.
  lineNo[0]++;
  line.delete(0, line.length());
  r = reader.readLine();
  if (r != null) {
   line.append(r);
  } else {
   lineNo[0] = -1;
  }
  return line;
 }

 public static Map<String, MAT> load(String s) throws IOException {
  new File(s);
  System.out.println(s);
  return (load(new FileInputStream(new File(s))));
 }

 /**
  * Reads matrices and scalars in Octave text format.
  *
  * @param ins input
  * @return variables by name
  */
 public static Map<String, MAT> load(InputStream ins) throws IOException {

  Hashtable<String, MAT> vp = new Hashtable<String, MAT>();
  BufferedReader reader = new BufferedReader(new InputStreamReader(ins));
  int[] lineNo = new int[]{0};
  StringBuffer line = new StringBuffer(1000);
  // Two reads: the header line is discarded, and line then holds the first "# name:" line the loop
  // expects.
  readLine(lineNo, reader, line);
  readLine(lineNo, reader, line);  // skip top line
  // readLine sets lineNo[0] to -1 at the end of input, which ends the loop.
  while (lineNo[0] >= 0) {
   String name = parse(lineNo, line, "name");
   String type = parse(lineNo, readLine(lineNo, reader, line), "type");
   if (type.equals("matrix")) {
    int rows = Integer.parseInt(parse(lineNo, readLine(lineNo, reader, line), "rows"));
    int cols = Integer.parseInt(parse(lineNo, readLine(lineNo, reader, line), "columns"));
    MAT M = MAT.MAT$(rows, cols);
    for (int i = 0; i < rows; i++) {
     readLine(lineNo, reader, line);
     Scanner sc = new Scanner(line.toString());
     // With the English locale, "." is read as the decimal separator whatever the default locale
     // is.
     sc.useLocale(Locale.ENGLISH);
     for (int j = 0; j < cols; j++) {
      M.set$(i, j, sc.nextDouble());
     }
    }
    vp.put(name, M);
    // One more line is read after the data; it must be the next "# name:" line or the end of
    // input.
    readLine(lineNo, reader, line);
   } else if (type.equals("scalar")) {
    readLine(lineNo, reader, line);
    vp.put(name, MAT(Double.parseDouble(line.toString())));
    readLine(lineNo, reader, line);
   } else if (type.equals("range")) {
    // A range is skipped as three lines and is not put into the result map.
    readLine(lineNo, reader, line);
    readLine(lineNo, reader, line);
    readLine(lineNo, reader, line);
   } else {
    // Skip other types: their data lines up to the next comment line
    int n = 0;
    // n is 0 while still on comment lines, 1 once a data line has been seen, and 2 at the next
    // line starting with "#", which stays in line for the outer loop. Skipped lines are printed to
    // standard output.
    while (n != 2 && lineNo[0] >= 0) {
     System.out.println("Ignoring line " + lineNo[0] + ": " + line);
     line = readLine(lineNo, reader, line);
     if (line != null) {
      if (n == 0 && line.indexOf("#") != 0) {
       n = 1;
      } else if (n == 1 && line.indexOf("#") == 0) {
       n = 2;
      }
     }
    }
   }
  }
  return vp;
 }

 public static void save(PrintWriter out, String name, Object X) throws IOException {
  out.println("# name: " + name);
  if (X instanceof Number) {
   out.println("# type: scalar");
   out.println(X);
  } else if (X instanceof MAT) {
   MAT M = (MAT) X;
   // A 1x1 MATrix is written as a scalar, and load reads a scalar back as a 1x1 MATrix.
   if (MAT.isScalar(M)) {
    out.println("# type: scalar");
    out.println(MAT.scalar(M));
   } else {
    out.println("# type: matrix");
    // The row and column counts come before the data rows: one row per line, each value preceded
    // by a space, as load reads them.
    out.println("# rows: " + M.rows());
    out.println("# columns: " + M.columns());
    for (int r = 0; r < M.rows(); r++) {
     for (int c = 0; c < M.columns(); c++) {
      out.print(" " + M.get$(r, c));
     }
     out.println();
    }
   }
  } else {
   throw new IllegalArgumentException("Can only save MATs or numeric values, not a " + X.getClass().getSimpleName());
  }
 }

 public static void save(OutputStream outs, Map<String, MAT> map) throws IOException {
  // With autoflush on, every println is flushed.
  PrintWriter out = new PrintWriter(outs, true);
  // This first line is a comment line that load discards.
  out.println("# Created by MAT " + MAT.m_Version + " " + new Date() + " " + System.getProperty("user.name"));
  Set<String> keys = map.keySet();
  for (String key : keys) {
   save(out, key, map.get(key));
  }
 }

 public static void save(String filename, Map<String, MAT> map) throws IOException {
  // This overload closes the stream it opened; save(OutputStream, ...) leaves its stream open.
  FileOutputStream outs = new FileOutputStream(new File(filename));
  save(outs, map);
  outs.flush();
  outs.close();
 }

 public static void save(OutputStream outs, String name, MAT M) throws IOException {
  Hashtable<String, MAT> map = new Hashtable<String, MAT>();
  map.put(name, M);
  save(outs, map);
 }

 public static void save(String filename, String name, MAT M) throws IOException {
  FileOutputStream outs = new FileOutputStream(new File(filename));
  save(outs, name, M);
  outs.flush();
  outs.close();
 }

 // Self test of the MAT operations
 private static String test() {
  MAT M1, M2, M3, M4, M5, M6, M7, M8, M9, M10, M11, M12, M13, M14, M15, M16,
          M17, M18, M19, M20, M21, M22, M23, M24, M25, M26, M27, M28, M29, M30, M31, M32,
          M33, M34, M35, M36, R11, R12, R13, R14, R15, R16, R17, R19, R21, R22, R23,
          R24, R25, R26, R27, R29, R31, R41, R5, R6, R7, Mi, R1, B1, M110, M210, R3, R4,
          M111, F1, M211, F2, M, I, R, I1, J, I3, ER, ER1, V1, A, B, X, A1, C, X1,
          A2, B2, C1, D, V2, V3, V11, V21, x, y;
  String msg0 = "Test 1 failed";
  M1 = MAT(1, 2, 3);
  M2 = MAT(1, $, 2, $, 3);
  if (!M1.equals(M2.transp())) {
   return msg0;
  }
  // Test 2: concatenation
  String msg1 = "Test 2.1 failed";
  String msg2 = "Test 2.2 failed";
  String msg3 = "Test 2.3 failed";
  String msg4 = "Test 2.4 failed";
  String msg5 = "Test 2.5 failed";
  String msg6 = "Test 2.6 failed";
  String msg7 = "Test 2.7 failed";
  M11 = MAT(1, 2, 3, $, 4, 5, 6);
  M21 = MAT(M11, $, M11);
  if (MAT.columns(M11) != MAT.columns(M21)) {
   return msg1;
  }
  if (MAT.rows(M11) * 2 != MAT.rows(M21)) {
   return msg2;
  }
  for (int i = 1; i <= M11.rows(); i++) {
   for (int j = 1; j <= M11.columns(); j++) {
    if (!M11.get(i, j).equals(M21.get(i + M11.rows(), j))) {
     return msg3;
    }
   }
  }
  // Empty matrices are skipped
  if (!MAT(MAT(), 3).equals(MAT(3))) {
   return msg4;
  }
  if (!MAT(MAT(), $, 3).equals(MAT(3))) {
   return msg5;
  }
  // Horizontal:
  MAT Mh = MAT(
          1, MAT(2, 3),
          MAT(4, 5, 6));
  if (!Mh.equals(MAT(1, 2, 3, 4, 5, 6))) {
   return msg6;
  }
  // Vertical:
  MAT Mv = MAT(
          1, $, MAT(2, $, 3), $,
          MAT(4, $, 5, $, 6));
  if (!Mv.equals(MAT(1, 2, 3, 4, 5, 6).transp())) {
   return msg7;
  }
  // Test 3
  String msg8 = "Test 3.1 failed";
  String msg9 = "Test 3.2 failed";
  String msg10 = "Test 3.3 failed";
  M12 = MAT(1, 4, $, 2, 5, $, 3, 6);
  M22 = MAT(M12, M12, M12);
  if (MAT.columns(M12) * 3 != MAT.columns(M22)) {
   return msg8;
  }
  if (MAT.rows(M12) != MAT.rows(M22)) {
   return msg9;
  }
  for (int k = 1; k < 3; k++) {
   for (int i = 1; i <= M12.rows(); i++) {
    for (int j = 1; j <= M12.columns(); j++) {
     if (!M12.get(i, j).equals(M22.get(i, j + M12.columns() * k))) {
      return msg10;
     }
    }
   }
  }
  // Test 4: linear indexing
  String msg11a = "Test 4 failed";
  M = MAT(7, 8, 9);
  I = MAT(2, 3, 1);
  R = MAT(8, 9, 7);
  if (!M.get(I).equals(R)) {
   return msg11a;
  }
  // Test 5: row and column indexing
  String msg11b = "Test 5 failed";
  M3 = MAT(1, 2, 3, $, 4, 5, 6, $, 7, 8, 9);
  I1 = MAT(3, 2);
  J = MAT(2, 1);
  R1 = MAT(8, 7, $, 5, 4);
  if (!M3.get(I1, J).equals(R1)) {
   return msg11b;
  }
  // Test 6
  String msg12a = "Test 6.1 failed";
  String msg12b = "Test 6.2 failed";
  M4 = MAT(1, 2, 3, $, 4, 5, 6, $, 7, 8, 9);
  I1 = MAT(3, 2);
  J = MAT(2, 1);
  R1 = MAT(8, 7, $, 5, 4);
  if (!MAT(4, 5, 6).equals(M4.get(2, $))) {
   return msg12a;
  }
  if (!MAT(2, 5, 8).transp().equals(M4.get($, 2))) {
   return msg12b;
  }
  String msg13 = "Test 7 failed";
  M5 = MAT(1, 4, 7, $, 2, 5, 8, $, 3, 6, 9);
  I3 = MAT(9, 8, 7, 6, 5, 4, 3, 2, 1);
  if (!M5.get(I3).equals(I3)) {
   return msg13;
  }
  String msg14 = "Test 8 failed";
  M6 = MAT(1, 4, 7, $, 2, 5, 8, $, 3, 6, 9);
  R11 = M6.plus(pi);
  R21 = MAT(pi).plus(M6);
  if (!R11.equals(R21) || MAT.rows(M6) != MAT.rows(R11) || MAT.columns(M6) != MAT.columns(R11)) {
   return msg14;
  }
  String msg15 = "Test 9 failed";
  M13 = MAT(1, 4, 7, $, 2, 5, 8, $, 3, 6, 9);
  M23 = MAT(1, 2, 3, $, 4, 5, 6, $, 7, 8, 9);
  R12 = M13.plus(M23);
  R22 = M23.plus(M13);
  if (!R12.equals(R22) || MAT.rows(M13) != MAT.rows(R12)
          || MAT.columns(M13) != MAT.columns(R12)) {
   return msg15;
  }
  String msg16 = "Test 10 failed";
  M14 = MAT(1, 4, 7, $, 2, 5, 8, $, 3, 6, 9);
  M24 = MAT(1, 2, 3, $, 4, 5, 6, $, 7, 8, 9);
  R13 = M14.minus(M24);
  R23 = M24.minus(M14).times(-1);
  if (!R13.equals(R23) || MAT.rows(M14) != MAT.rows(R13)
          || MAT.columns(M14) != MAT.columns(R13)) {
   return msg16;
  }
  String msg17 = "Test 11 failed";
  M15 = MAT(1, 5, $, 2, 6, $, 3, 7, $, 4, 8);
  M25 = MAT(1, 2, 3, $, 4, 5, 6);
  ER = MAT(21, 27, 33, $, 26, 34, 42, $, 31, 41, 51, $, 36, 48, 60);
  R3 = M15.times(M25);
  if (!R3.equals(ER)) {
   return msg17;
  }
  String msg18 = "Test 12 failed";
  M7 = MAT(1, 2, 3, $, 4, 5, 6);
  if (!uminus(M7).equals(M7.times(-1))) {
   return msg18;
  }
  String msg19a = "Test 12.1 failed";
  String msg19b = "Test 12.2 failed";
  M16 = MAT(1, 2, 3, $, 4, 5, 6);
  M26 = MAT(1, 4, $, 2, 5, $, 3, 6);
  if (!M26.equals(M16.transp())) {
   return msg19a;
  }
  if (!M16.equals(M26.transp())) {
   return msg19b;
  }
  // Test 13
  String msg20a = "Test 13.1 failed";
  String msg20b = "Test 13.2 failed";
  String msg20c = "Test 13.3 failed";
  if (!MAT.isScalar(1) || MAT.scalar(1) != 1.0) {
   return msg20a;
  }
  if (!MAT.isScalar(MAT(1)) || MAT.scalar(MAT(1)) != 1.0) {
   return msg20b;
  }
  if (MAT.isScalar(MAT(1, 2))) {
   return msg20c;
  }
  // Test 14: ranges
  String msg21a = "Test 14.1 failed";
  String msg21c = "Test 14.3 failed";
  String msg21d = "Test 14.4 failed";
  R14 = MAT.range(1, 10);
  if (MAT.columns(R14) != 10) {
   return msg21a;
  }
  for (int i = 1; i < MAT.length(R14); i++) {
   if (MAT.scalar(R14.get(i)) != (double) i) {
    return msg21c;
   }
  }
  R24 = MAT.range(1, 2, 10);
  if (MAT.columns(R24) != 5) {
   return msg21c;
  }
  for (int i = 1; i < MAT.length(R24); i++) {
   if (MAT.scalar(R24.get(i)) != (double) (i * 2 - 1)) {
    return msg21d;
   }
  }
  // Test 15
  String msgOnes1 = "Test 15.1 failed";
  String msgOnes2 = "Test 15.2 failed";
  String msgOnes3 = "Test 15.3 failed";
  M8 = MAT.ones(7, 8);
  double s = MAT.scalar(MAT.sum(MAT.sum(M8)));
  if (MAT.rows(M8) != 7 || MAT.columns(M8) != 8) {
   return msgOnes1;
  }
  if (MAT.end(M8, 1) != 7 || MAT.end(M8, 2) != 8) {
   return msgOnes3;
  }
  if (MAT.end(M8) != 7 || MAT.end2(M8) != 8) {
   return msgOnes2;
  }
  if (s != 56) {
   return msgOnes3;
  }
  // Test 16
  String msgFind = "Test 16.1 failed";
  M9 = MAT.zeros(new Number[]{Integer.valueOf(7), Integer.valueOf(7)});
  M9.set((5), (5), 1);
  M9.set((6), (5), 1);
  M9.set((5), (6), 1);
  R4 = MAT.find(M9);
  if (MAT.length(R4) != 3) {
   return msgFind;
  }
  // Test 17
  String msgProd1 = "Test 17.1 failed";
  String msgProd2 = "Test 17.2 failed";
  String msgProd3 = "Test 17.3 failed";
  M10 = MAT(1, 2, 3, $, 4, 5, 6, $, 7, 8, 9);
  R15 = MAT.prod(M10);
  R25 = MAT.prod(M10, 2);
  R31 = MAT.prod(R15);
  R41 = MAT.prod(R25);
  if (!MAT(28, 80, 162).equals(R15)) {
   return msgProd1;
  }
  if (!MAT(6, 120, 504).transp().equals(R25)) {
   return msgProd2;
  }
  if (!R31.equals(R41)) {
   return msgProd3;
  }
  // Test 18: svd and diag
  String msgB = "Test 18.1 failed";
  String msgBR = "Test 18.2 failed";
  String msgBSA = "Test 18.3 failed";
  String msgBSA1 = "Test 18.4 failed";
  M17 = MAT(1, 2, 3, $, 4, 5, 6, $, 7, 8, 9);
  MAT[] t = MAT.svd3(M17);
  MAT U = t[0];
  MAT S = t[1];
  MAT V = t[2];
  R5 = U.times(S).times(V.transp());
  if (Math.abs(MAT.scalar(MAT.sum(MAT.sum(R5.minus(M17))))) > 1.0E-14) {
   return msgB;
  }
  if (!MAT(2, $, 6).equals(MAT.diag(M17, (1)))) {
   return msgBR;
  }
  if (!MAT(4, $, 8).equals(MAT.diag(M17, (-1)))) {
   return msgBSA;
  }
  if (!svd(M17).equals(diag(S))) {
   return msgBSA1;
  }

  // Test 19
  String msgcf = "Test 19 failed";
  M18 = MAT(1, 2, 3, $, 4, 5, 6, $, 7, 8, 9);
  if (!M18.plus(M18).equals(M18.$times((2)))) {
   return msgcf;
  }
  // Test 20
  String msgBre = "Test 20 failed";
  M19 = MAT(1, 2, $, 3, 4);
  R16 = MAT(M19, M19);
  R26 = MAT(R16, $, R16);
  R6 = MAT(R26, $, R26);
  if (!R6.equals(MAT.repmat(M19, 4, 2))) {
   return msgBre;
  }
  // Test 21
  String msgBRE = "Test 21 failed";
  M20 = MAT(1, 2, $, 3, 4);
  ER1 = MAT(1, 4, $, 9, 16);
  if (!ER1.equals(M20.$power(2))) {
   return msgBRE;
  }
  // Test 22: norms
  String msgNE = "Test 22.1 failed";
  String msgNE2 = "Test 22.2 failed";
  String msgNE3 = "Test 22.3 failed";
  String msgNE4 = "Test 22.4 failed";
  V1 = MAT(1, 2, 3);
  M27 = MAT(1, 2, 3, $, 4, 5, 6, $, 7, 8, 9);
  if (norm(M27) != MAT.scalar(MAT.svd3(M27)[1].get(1))) {
   return msgNE;
  }
  if (MAT.scalar(norm(M27, 1)) != 18) {
   return msgNE2;
  }
  if (MAT.scalar(norm(M27, MAT.inf)) != 24) {
   return msgNE3;
  }
  if (MAT.scalar(norm(V1)) != (Math.sqrt(14))) {
   return msgNE4;
  }
  // Test 23
  String msgBB = "Test 23.1 failed";
  String msgBB2 = "Test 23.2 failed";
  String msgBB3 = "Test 23.3 failed";
  M28 = MAT.eye(7);
  if (MAT.scalar(MAT.sum(MAT.diag(M28))) != 7) {
   return msgBB;
  }
  if (MAT.scalar(MAT.sum(MAT.sum(M28))) != 7) {
   return msgBB2;
  }
  if (MAT.scalar(MAT.prod(MAT.diag(M28))) != 1) {
   return msgBB3;
  }
  // Test 24
  String msgAC = "Test 24.1 failed";
  String msgAC2 = "Test 24.2 failed";
  String msgAC3 = "Test 24.3 failed";
  M29 = MAT(1, 2, 3, $, 4, 5, 6, $, 7, 8, 9);
  if (MAT.scalar(MAT.sum(MAT.mean(M29))) != 15.0) {
   return msgAC;
  }
  if (!MAT(4, 5, 6).equals(mean(M29, 1))) {
   return msgAC2;
  }
  if (!MAT(2, 5, 8).equals(MAT.mean(M29, 2).transp())) {
   return msgAC3;
  }
  // Test 25
  String msgW = "Test 25.1 failed";
  String msgW2 = "Test 25.2 failed";
  String msgW3 = "Test 25.3 failed";
  M30 = MAT(1, 2, 3, $, 4, 5, 6);
  if (!MAT(2, 3).equals(MAT.size(M30))) {
   return msgW;
  }
  if (MAT.scalar(MAT.size(M30, (1))) != 2.0) {
   return msgW2;
  }
  if (MAT.scalar(MAT.size(M30, (2))) != 3.0) {
   return msgW3;
  }
  // Test 26
  String msgReshape = "Test 26.1 failed";
  M31 = MAT(1, 2, 3, $, 4, 5, 6);
  if (!reshape(M31, 3, 2).equals(MAT(1, 5, $, 4, 3, $, 2, 6))) {
   return msgReshape;
  }
  // Test 27
  String msgA = "Test 27.1 failed";
  M32 = MAT(8, 1, 6, $, 3, 5, 7, $, 4, 9, 2);
  if (Math.abs(cond(M32) - 4.3301) > 1.0E-4) {
   return msgA;
  }
  // Test 28: left and right division
  String msgO = "Test 28.1 failed";
  A = MAT(8, 1, 6, $, 3, 5, 7, $, 4, 9, 2);
  B = MAT(1, 2, 3).transp();
  X = mldivide(A, B);
  R17 = A.times(X).minus(B);
  if (Math.abs(MAT.scalar(MAT.sum(R17))) > 1.0E-15) {
   return msgO;
  }
  String msgO2 = "Test 28.2 failed";
  R27 = mrdivide(A, B.transp()).minus(mldivide(B, A.transp()).transp());
  if (Math.abs(MAT.scalar(MAT.sum(R27))) > 1.0E-15) {
   return msgO2;
  }
  String msgO3 = "Test 28.3 failed";
  if (!mldivide(A, B).equals(A.ldivide(B))) {
   return msgO3;
  }
  String msgO4 = "Test 28.4 failed";
  if (!mrdivide(A, B.transp()).equals(A.rdivide(B.transp()))) {
   return msgO4;
  }
  // Test 29
  String msgW28 = "Test 29.1 failed";
  A1 = MAT(1, 2, 3);
  B1 = MAT(1, 2, 3);
  C = MAT(1, 2, 3);
  X1 = MAT(1, 0, 3);
  if (!MAT.isequal(A1, B1, C)) {
   return msgW28;
  }
  if (MAT.isequal(A1, B1, X1) || MAT.isequal(A1, X1, C) || MAT.isequal(X1, B1, C)) {
   return msgW28;
  }
  // Test 30
  String msgu = "Test 30.1 failed";
  String msguA = "Test 30.2 failed";
  A2 = MAT(1, 2, 3);
  B2 = A2.transp();
  C1 = MAT(1, 2, 3, $, 4, 5, 6);
  D = C1.transp();
  if (MAT.length(A2) != 3 || MAT.length(A2) != MAT.length(B2)) {
   return msgu;
  }
  if (MAT.length(C1) != 3 || MAT.length(C1) != MAT.length(D)) {
   return msguA;
  }
  // Test 31: iterator
  String msgu1b = "Test 31.1 failed";
  M33 = MAT(8, 1, 6, $, 3, 5, 7, $, 4, 9, 2);
  int i = 1;
  Iterator<Double> iterator = M33.iterator();
  while (iterator.hasNext()) {
   Double next = iterator.next();
   if (next.doubleValue() != MAT.scalar(M33.get(i++))) {
    return msgu1b;
   }
  }
  // Test 32: apply
  String msgApply = "Test 32.1 failed";
  M110 = MAT(8, 1, 6, $, 3, 5, 7, $, 4, 9, 2);
  M210 = MAT.ones(3, 3);
  MAT R18 = MAT.apply(M110, new MAT.Func() {

   @Override
   public double func(double x) {
    return (Math.sqrt(x));
   }
  });
  if (!MAT.sqrt(M110).equals(R18)) {
   return msgApply;
  }
  MAT R28 = MAT.apply(M110, M210, new MAT.Func() {

   @Override
   public double func(double x, double y) {
    return (x + y);
   }
  });
  if (!M110.plus(M210).equals(R28)) {
   return msgApply;
  }
  // Test 33: std
  String msgBS = "Test 33.1 failed";
  String msgBS2 = "Test 33.2 failed";
  String msgBS3 = "Test 33.3 failed";
  M34 = MAT(1, 2, 3, $, 4, 5, 6, $, 7, 8, 9);
  V2 = MAT(1, 5, 9);
  if (MAT.scalar(MAT.std(V2)) != 4.0) {
   return msgBS;
  }
  if (MAT.scalar(MAT.std(V2, (1))) != Math.sqrt((32.0) / (3))) {
   return msgBS2;
  }
  if (!MAT.std(M34).equals(MAT(3, 3, 3))) {
   return msgBS3;
  }
  // Test 34: inverse
  String msgOp = "Test 34.1 failed";
  String msgOp2 = "Test 34.2 failed";
  M35 = MAT(8, 1, 6, $, 3, 5, 7, $, 4, 9, 2);
  Mi = MAT.inv(M35);
  R7 = M35.times(Mi);
  if (Math.abs(MAT.scalar(MAT.sum(MAT.sum(R7)))) - 3 > 1.0E-15) {
   return msgOp;
  }
  if (Math.abs(MAT.scalar(MAT.sum(MAT.diag(R7)))) - 3 > 1.0E-15) {
   return msgOp2;
  }
  // Test 35: dot
  String msgPo = "Test 35.1 failed";
  String msgPo3 = "Test 35.3 failed";
  M36 = MAT(1, 2, 3, $, 4, 5, 6, $, 7, 8, 9);
  V3 = MAT(1, 2, 3);
  if (!MAT.dot(M36, M36).equals(MAT(66, 93, 126))) {
   return msgPo;
  }
  if (MAT.scalar(MAT.dot(V3, V3.transp())) != 14) {
   return msgPo3;
  }
  // Test 36: cross
  MAT(1, 2, 3, $, 4, 5, 6, $, 7, 8, 9);
  V11 = MAT(1, 2, 3);
  V21 = MAT(4, 5, 6);
  R19 = MAT.cross(V11, V21);
  R29 = MAT.cross(V21, V11);
  if (!uminus(R19).equals(R29)) {
   return "Test 36.1 failed";
  }
  // The cross product is perpendicular to both arguments
  if (MAT.scalar(MAT.dot(V11, R19)) != 0) {
   return "Test 36.2 failed";
  }
  if (MAT.scalar(MAT.dot(V11, R29)) != 0) {
   return "Test 36.3 failed";
  }
  if (MAT.scalar(MAT.dot(V21, R19)) != 0) {
   return "Test 36.4 failed";
  }
  if (MAT.scalar(MAT.dot(V21, R29)) != 0) {
   return "Test 36.5 failed";
  }
  // Test 37: meshgrid
  x = MAT(1, 2, 3);
  y = MAT(4, 5, 6, 7);
  MAT[] t1 = MAT.meshgrid(x, y);
  MAT X2 = MAT(x, $, x, $, x, $, x);
  MAT Y = MAT(y, $, y, $, y).transp();
  if (!X2.equals(t1[0])) {
   return "Test 37.1 failed";
  }
  if (!Y.equals(t1[1])) {
   return "Test 37.2 failed";
  }
  // Test 38: fliplr and flipud
  M111 = MAT(1, 2, 3, $, 4, 5, 6, $, 7, 8, 9);
  F1 = MAT.fliplr(M111);
  M211 = MAT(1, 2, $, 4, 5, $, 7, 8);
  F2 = MAT.fliplr(M211);
  if (!F1.get($, 1).equals(M111.get($, 3))) {
   return "Test 38.1 failed";
  }
  if (!F1.get($, 3).equals(M111.get($, 1))) {
   return "Test 38.2 failed";
  }
  if (!F1.get($, 2).equals(M111.get($, 2))) {
   return "Test 38.3 failed";
  }
  if (!F2.get($, 1).equals(M211.get($, 2))) {
   return "Test 38.4 failed";
  }
  if (!F2.get($, 2).equals(M211.get($, 1))) {
   return "Test 38.5 failed";
  }
  if (!F1.equals(flipud(M111.transp()).transp())) {
   return "Test 38.6 failed";
  }
  if (!F2.equals(flipud(M211.transp()).transp())) {
   return "Test 38.6 failed";
  }
  return "All tests passed";
 }

 private static String sizesToString(Object... mats) {
  String s = null;
  for (Object t : mats) {
   // Example output: "[2x3] , $ , [1]".
   String x = t == MAT.$ ? "$"
           : t instanceof MAT ? "[" + MAT.rows(t) + "x" + MAT.columns(t) + "]"
           : MAT.isScalar(t) ? "[1]" : "";
   s = ((s == null) ? "" : s + " , ") + x;
  }
  return s;
 }

 /**
  * Runs the self test.
  *
  * @param args not used.
  * @see #test()
  */
 public static void main(String[] args) {
  System.out.println("Testing MAT operations...");
  System.out.println(test());
 }
}
