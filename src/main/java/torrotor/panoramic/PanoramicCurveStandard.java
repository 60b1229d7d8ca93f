/*
 * Builds default panoramic curves as lists of integer pixel control points for a volume.
 * Hard-coded millimetre tables come in three shapes (plain, V and Box). Each table is symmetric
 * about x = 0 with its lowest point at the origin, and is returned as Object[]{X, Y}. The create
 * methods pick the 9-point or 13-point table using isWideVolume and hand it to alignToVolume,
 * which scales it with getScale2 and places it inside the volume. addExtCurvePoints and
 * alignToPoint move whole curves so that the point picked by PanoramicFit.getIndexMinY lands on a
 * target point. Apart from the constants, no state is shared between calls.
 */
package torrotor.panoramic;

import java.awt.Point;
import java.util.LinkedList;

import sellemex.types.VolumePosition;

public class PanoramicCurveStandard
{ 
  private static final boolean Debug = false;
  
  /**
   * Size limits in the units of sizeX*pixelSize, which the log lines call millimetres.
   */
  private static final int SMALL_VOLUME_SIZE  = 71;  

  private static final int WIDE_VOLUME_SIZE   = 95; 
  
  private static final int WIDE20_VOLUME_SIZE = 200;

  /**
   * Wide when either extent is over 95, e.g. 501 pixels at 0.2 gives 100.2 and returns true. Only
   * the X extent is printed, even when Y decided the result.
   */
  public static boolean isWideVolume(VolumePosition pos) {
    if ((pos.sizeX*pos.pixelSize > WIDE_VOLUME_SIZE 
         || pos.sizeY*pos.pixelSize > WIDE_VOLUME_SIZE)) {
      System.out.println( "isWideVolume: YES width " + pos.sizeX*pos.pixelSize + " mm");
      return true;
    } else {
      System.out.println( "isWideVolume: NO width " + pos.sizeX*pos.pixelSize + " mm");
      return false;
    }
  }
  
  /**
   * Same test as isWideVolume with the 200 limit, so any volume that passes here also passes
   * isWideVolume.
   */
  public static boolean isWide20Volume (VolumePosition pos) {
    if ((pos.sizeX*pos.pixelSize > WIDE20_VOLUME_SIZE 
        || pos.sizeY*pos.pixelSize > WIDE20_VOLUME_SIZE ))  {
      System.out.println( "isWide20Volume: YES width " + pos.sizeX*pos.pixelSize + " mm");
      return true;
    } else {
      System.out.println( "isWide20Volume: NO width " + pos.sizeX*pos.pixelSize + " mm");
      return false;
    }
  } 
  
  /**
   * Small when either extent is under 71, e.g. 400 pixels at 0.154 gives 61.6 and returns true.
   */
  public static boolean isSmallVolume (VolumePosition pos) {
    // determine mm size
    if (pos.sizeX*pos.pixelSize < SMALL_VOLUME_SIZE || 
        pos.sizeY*pos.pixelSize < SMALL_VOLUME_SIZE)  {
       System.out.println( "isSmallVolume: YES width " + pos.sizeX*pos.pixelSize + " mm");
       return true;
    } else {
      System.out.println( "isSmallVolume: NO width " + pos.sizeX*pos.pixelSize + " mm");
      return false;
    }
  }
  
  /**
   * Thirteen points with the vertex (0, 0) at index 6. New arrays are built on each call, so
   * callers may change them. Callers cast element 0 to the X array and element 1 to the Y array.
   */
  public static Object[] getStandardCtrlPoints() {
    double[] X = {    -30.17,-25.84,-23.24,-19.79,-15.02,-8.82,   0.0,   8.82,  15.02,  19.79,  23.24, 25.84, 30.17 };
    double[] Y = {     44.96, 34.49, 25.37, 15.55,  7.58, 2.24,  0.0,   2.24,   7.58,  15.55,  25.37, 34.49, 44.96 };
    return new Object[] {X,Y};
  }
  
  /**
   * Nineteen points: the 13 above plus three outer points on each side, reaching x = ±52.71.
   */
  public static Object[] getStandardCtrlPointsExt ()
  {
    double[] X = {-52.71,-45.56,-34.71,-30.17,-25.84,-23.24,-19.79,-15.02,-8.82,  0.0,    8.82,  15.02,  19.79,  23.24, 25.84, 30.17,  34.71,  45.56,  52.71};
    double[] Y = {104.24, 73.92, 53.07, 44.96, 34.49, 25.37, 15.55,  7.58, 2.24, 0.0,    2.24,   7.58,  15.55,  25.37, 34.49, 44.96,  53.07,  73.92, 104.24 };
    return new Object[] {X,Y};
  }
  
  /**
   * Nine-point subset of the plain and Ext tables, ending at x = ±34.71.
   */
  public static Object[] getStandardCtrlPoints7 ()
  {
    double[] X = {   -34.71, -30.17, -23.24, -15.02,        0.0,  15.02, 23.24,  30.17,  34.71 };
    double[] Y = {    53.07,  44.96,  25.37,  7.58,         0.0,   7.58, 25.37,  44.96,  53.07 };
    return new Object[] {X,Y};
  }
  
  /**
   * The nine points of the 7 table plus the two outermost Ext points on each side, giving 13.
   */
  public static Object[] getStandardCtrlPoints7Ext()
  {
    double[] X = {   -52.71,-45.56, -34.71, -30.17, -23.24, -15.02,        0.0,  15.02, 23.24,  30.17,  34.71, 45.56,  52.71 };
    double[] Y = {   104.24, 73.92,  53.07,  44.96,  25.37,  7.58,         0.0,   7.58, 25.37,  44.96,  53.07, 73.92, 104.24 };
    return new Object[] {X,Y};
  }
  
  /**
   * Same end points as the plain table, but with different inner points between x = ±25.84.
   */
  public static Object[] getStandardVCtrlPoints() {
    double[] X = {  -30.17,-25.84,-22.7,  -18.62,-13.78,   -8.28,   0.0,    8.28,  13.78,  18.62,   22.7,    25.84,    30.17 };
    double[] Y = {   44.96, 34.49, 25.7,   16.62,  9.29,    3.69,  0.0,    3.69,   9.29,  16.62,   25.7,    34.49,    44.96 };
    return new Object[] {X,Y};
  }
  
  public static Object[] getStandardVCtrlPointsExt() {
    double[] X = {  -52.71,-45.56,-34.71, -30.17,-25.84,-22.7,  -18.62,-13.78,   -8.28,   0.0,    8.28,  13.78,  18.62,   22.7,    25.84,    30.17,     34.71,    45.56,    52.71 };
    double[] Y = {  104.24, 73.92, 53.07,  44.96, 34.49, 25.7,   16.62,  9.29,    3.69,  0.0,    3.69,   9.29,  16.62,   25.7,    34.49,    44.96,     53.07,    73.92,   104.24 };
    return new Object[] {X,Y};
  }
  
  public static Object[] getStandardVCtrlPoints7()
  {
    double[] X = {   -34.71, -30.17, -22.7,  -13.78,   0.0,   13.78, 22.7,  30.17, 34.71 };
    double[] Y = {    53.07,  44.96,  25.7,   9.29,    0.0,    9.29,  25.7,  44.96, 53.07 };
    return new Object[] {X,Y};
  } 
  
  public static Object[] getStandardVCtrlPoints7Ext() {
    double[] X = {  -52.71,-45.56, -34.71, -30.17, -22.7,  -13.78,   0.0,   13.78, 22.7,  30.17, 34.71, 45.56, 52.71 };
    double[] Y = {   104.24, 73.92,  53.07,  44.96,  25.7,   9.29,   0.0,    9.29,  25.7,  44.96,  53.07, 73.92, 104.24 };
    return new Object[] {X,Y};
  }
  
  /**
   * Box shape: shares the outer points with the plain table but has its own inner points, which
   * stay flatter near the vertex (y = 1.31 at x = ±9.17).
   */
  public static Object[] getStandardBoxCtrlPoints() {
    double[] X = {  -30.17,-25.84,-23.24, -20.16,-16.2,   -9.17,   0.0,    9.17,  16.2,  20.16,   23.24,    25.84,    30.17 }; 
    double[] Y = {   44.96, 34.49, 25.37,  15.22,  5.96,    1.31,  0.0,    1.31,   5.96,  15.22,  25.37,    34.49,    44.96 };
    return new Object[] {X,Y};
  }
  
  public static Object[] getStandardBoxCtrlPointsExt()
  {
    double[] X = {-52.71,-45.56,-34.71, -30.17, -25.84, -23.24, -20.16, -16.2,   -9.17,   0.0,    9.17,  16.2,  20.16,   23.24,    25.84,    30.17,     34.71,    45.56,    52.71};
    double[] Y = {104.24, 73.92, 53.07,  44.96,  34.49,  25.37,  15.22,  5.96,    1.31,  0.0,    1.31,   5.96,  15.22,   25.37,    34.49,    44.96,     53.07,    73.92,   104.24 };
    return new Object[] {X,Y};
  }
  
  
  /**
   * Nine-point Box subset, laid out like getStandardCtrlPoints7.
   */
  public static Object[] getStandardBoxCtrlPoints7 ()
  {
    double[] X = {   -34.71,-30.17,-23.24, -16.2,        0.0,  16.2, 23.24,  30.17,  34.71 };
    double[] Y = { 53.07,  44.96,  25.37,  5.96,         0.0,   5.96, 25.37,  44.96,  53.07 };
    return new Object[] {X,Y};
  }
  
  public static Object[] getStandardBoxCtrlPoints7Ext ()
  {
    double[] X = {   -52.71,-45.56,-34.71,-30.17,-23.24, -16.2,        0.0,  16.2, 23.24,  30.17,  34.71, 45.56,  52.71 };
    double[] Y = {    104.24, 73.92, 53.07, 44.96, 25.37,  5.96,         0.0,   5.96, 25.37,  44.96,  53.07, 73.92, 104.24 }; 
    return new Object[] {X,Y};
  }
    
  /**
   * Wide volumes get the 13-point 7Ext table and all others the 9-point 7 table, and the result is
   * placed with alignToVolume.
   */
  public static LinkedList<Point> createStandardCtrlPoints (VolumePosition pos)
  {
    double[] X = new double[0];
    double[] Y = new double[0];
    
    Object[] points = new Object[0];
  
    // detect wide volume automatically
    points = isWideVolume(pos) ? getStandardCtrlPoints7Ext () :  getStandardCtrlPoints7 ();
    
    // These casts rely on every table getter putting X at index 0 and Y at index 1.
    X = (double[]) points[0];
    Y = (double[]) points[1];
    return alignToVolume (X,Y,pos);
  }
  
  
  /**
   * Same selection and placement as createStandardCtrlPoints, using the V tables.
   */
  public static LinkedList<Point> createStandardVCtrlPoints (VolumePosition pos)
  {
    double[] X = new double[0];
    double[] Y = new double[0];
    
    Object[] points = new Object[0];
    
    // detect wide volume automatically
    points = isWideVolume(pos) ? getStandardVCtrlPoints7Ext () :  getStandardVCtrlPoints7 ();
    
    X = (double[]) points[0];
    Y = (double[]) points[1];
    return alignToVolume (X,Y,pos);
  }
  
  
  /**
   * Same selection and placement as createStandardCtrlPoints, using the Box tables.
   */
  public static LinkedList<Point> createStandardBoxCtrlPoints (VolumePosition pos)
  {
    double[] X = new double[0];
    double[] Y = new double[0];
      
    Object[] points = new Object[0];
    
    // detect wide volume automatically
    points = isWideVolume(pos) ? getStandardBoxCtrlPoints7Ext () :  getStandardBoxCtrlPoints7 ();
    
    X = (double[]) points[0];
    Y = (double[]) points[1];
    return alignToVolume (X,Y,pos);
  }
  
  
  /**
   * Scales by the smaller volume side against 501. E.g. a 501 x 400 volume gives 0.154 /
   * (400/501.0) ≈ 0.193.
   */
  public static double getScale1 (VolumePosition pos) {
    // standard PAX-i volume 501 wide. Standard scaling based on pixel size = 0.154 mm)
    return (0.154 / (Math.min(pos.sizeX,pos.sizeY)/501.0));
  }
  
  /**
   * Millimetres are divided by this value to get pixels. At pixelSize 0.2 it is 60/52*0.2 ≈
   * 0.2308, so 34.71 mm maps to about 150 pixels instead of 173.5; the curve is shrunk by 52/60.
   */
  public static double getScale2 (VolumePosition pos) {
    double curveWidthPixels = 60.0;  // pixels
    double curveWidthMM = 52.0; // mm
    
    // scale the standard curve with the pixel size
    return (curveWidthPixels / curveWidthMM) * pos.pixelSize;
  }
  
  /**
   * Places the curve like alignToVolume with the same factor (coef4 equals getScale2), but prints
   * extra coefficients along the way.
   */
  public static LinkedList<Point> alignToVolumeOld (double[] X, double[] Y , VolumePosition pos)
  {      
    System.out.println("PanoramicCurve size:");
    LinkedList<Point> ctrlPoints = new LinkedList<Point>();
    
    getBoundaryBox(X,Y);
    // standard PAX-i volume 501 wide. Standard scaling based on pixel size = 0.154 mm)
    double coef1 = (0.154 / (pos.sizeX/501.0) )  * (0.154/pos.pixelSize);
    double coef2 = (0.154 / (pos.sizeX/501.0) );
    double coef3 = (100.0 / (60.0   /pos.pixelSize) );
    
    double coef4 = (60.0   /52.0) * pos.pixelSize;
    System.out.println("alignToVolume: SizeX :" + pos.sizeX + " Pixel " + pos.pixelSize + "  coef1: " + coef1 + "  coef2: " + coef2 + "  coef3: " + coef3);
        System.out.println("alignToVolume:  coef4: " + coef4  + " pano box mm:" + (60.0   /coef4 * pos.pixelSize));

    if (pos.posX != 0 && pos.posY != 0) {      
      double coef = (0.154 / ((Math.min(pos.sizeX,pos.sizeY)/501.0)*(0.154/pos.pixelSize))) ;
      coef = coef4;
      System.out.println("alignToVolume: POSX " + pos.posX + "  POSY " + pos.posY + "  POSZ " + pos.posZ + " Pixel " + pos.pixelSize + "  coef: " + coef);
      // place around the volume centre, shifted by the volume position (mm converted to pixels)
      for (int i = 0; i < X.length; i++) {
        int x = (int) ((X[i] /coef) + (pos.sizeX/2) - (pos.posX/pos.pixelSize));
        int y = (int) ((Y[i] /coef) + (pos.sizeY/2) - ((pos.posY-9)/pos.pixelSize));
        ctrlPoints.add(new Point(x,y));
      }
    }
    else
    {
      double coef = (0.154 / (Math.min(pos.sizeX,pos.sizeY)/501.0));
      coef = coef4;
      System.out.println("alignToVolume: no POSX,POSY defined for the volume, using default scalling : " + coef);
      for (int i = 0; i < X.length; i++) {
        int x = (int) ((X[i] / coef) + (pos.sizeX/2));
        int y = (int) ((Y[i] / coef) + (pos.sizeY/4.55));
        ctrlPoints.add(new Point(x,y));
      }
    }      
    System.out.println("PanoramicCurve scaled size:");
    getBoundaryBox(ctrlPoints);
    return ctrlPoints;
  }
  
  /**
   * Converts each millimetre point to pixels by dividing by getScale2 and adding an offset chosen
   * by whether the volume position is set. The two getBoundaryBox calls are made only for their
   * printed width and height.
   */
  public static LinkedList<Point> alignToVolume (double[] X, double[] Y , VolumePosition pos) {
    LinkedList<Point> ctrlPoints = new LinkedList<Point>();
    System.out.println("PanoramicCurve size:");
    getBoundaryBox(X,Y);
    double coef = getScale2(pos);   
    
    System.out.println("alignToVolume: SizeX :" + pos.sizeX + " Pixel " + pos.pixelSize + "  coef: " + coef);

    // The position counts as set only when posX and posY are both non-zero. If either is 0, the
    // default layout is used.
    if (pos.posX != 0 && pos.posY != 0) {      
      System.out.println("alignToVolume: POSX " + pos.posX + "  POSY " + pos.posY + "  POSZ " + pos.posZ );
      // place around the volume centre, shifted by the volume position (mm converted to pixels)
      for (int i = 0; i < X.length; i++) {
        // Centres the curve in the volume, then moves it back by the position converted to pixels.
        // For Y, 9 is subtracted from posY first. The int cast truncates toward zero.
        int x = (int) ((X[i] /coef) + (pos.sizeX/2) - (pos.posX/pos.pixelSize));
        int y = (int) ((Y[i] /coef) + (pos.sizeY/2) - ((pos.posY-9)/pos.pixelSize));
        ctrlPoints.add(new Point(x,y));
      }
    } else {
      System.out.println("alignToVolume: no POSX,POSY defined for the volume, using default aligning");
      for (int i = 0; i < X.length; i++) {
        // Default layout: horizontally centred, with the vertex (Y = 0) at sizeY/4.55. E.g. sizeY
        // 500 puts it at y = 109.
        int x = (int) ((X[i] / coef) + (pos.sizeX/2));
        int y = (int) ((Y[i] / coef) + (pos.sizeY/4.55));
        ctrlPoints.add(new Point(x,y));
      }
    }          
     
    System.out.println("PanoramicCurve scaled size:");
    getBoundaryBox(ctrlPoints);
    return ctrlPoints;
  }
  
  /**
   * Moves the points of curve in place and returns the same list; an empty list is returned
   * unchanged. E.g. a picked point of (100, 50) and a minPoint of (90, 40) give dX = dY = 10, and
   * every point moves by (-10, -10).
   */
  public static LinkedList<Point> alignToPoint(LinkedList<Point> curve, Point minPoint)
  {
    // shift curve to point minPoint
    if (!curve.isEmpty()) {
      int minEstPointIndex = PanoramicFit.getIndexMinY(curve);
      Point minEstPoint = curve.get(minEstPointIndex);
      System.out.println("alignToPoint: minStdPoint  (" + minPoint.x + "," + minPoint.y + ")");
      System.out.println("alignToPoint: minEstPoint  (" + minEstPoint.x + "," + minEstPoint.y + ")" + " Index: " +minEstPointIndex);
      
      int dX = minEstPoint.x - minPoint.x;
      int dY = minEstPoint.y - minPoint.y;
      System.out.println("alignToPoint: dX:" + dX + "  dY:" + dY + "\n");
      for (Point p: curve) {
        p.x -= dX;
        p.y -= dY;
      }
    }
    
    return curve;
  }
     
  /**
   * Copies the point coordinates into double arrays so that both overloads share one scan.
   */
  public static Point[] getBoundaryBox(LinkedList<Point> ctrlPoints) {
    double[] X = new double[ctrlPoints.size()];
    double[] Y = new double[ctrlPoints.size()];
    int i = 0;
    for (Point p :ctrlPoints) { X[i] = p.x; Y[i] = p.y; i++;}
    return getBoundaryBox(X, Y);
  }
  
  /**
   * Returns {min corner, max corner} with truncated int coordinates. The max corner starts at 0,
   * so when all values are negative its coordinates stay 0. Empty arrays return Integer.MAX_VALUE
   * for the min corner and a negative printed width.
   */
  public static Point[] getBoundaryBox(double[] X, double[] Y)
  {
    Point boxLeftCorner = new Point();
    Point boxRightCorner = new Point();
    
    boxLeftCorner.x = Integer.MAX_VALUE;
    boxLeftCorner.y = Integer.MAX_VALUE;
    
    boxRightCorner.x = 0;
    boxRightCorner.y = 0;
    
    for (int i = 0; i < X.length; i++) {
       if (X[i] < boxLeftCorner.x) boxLeftCorner.x = (int) X[i];
       if (X[i] > boxRightCorner.x) boxRightCorner.x = (int) X[i];
    }
    
    for (int i = 0; i < Y.length; i++) {
       if (Y[i] < boxLeftCorner.y) boxLeftCorner.y = (int) Y[i];
       if (Y[i] > boxRightCorner.y) boxRightCorner.y = (int) Y[i];
    }
    
    int curveWidth  = boxRightCorner.x - boxLeftCorner.x;
    int curveHeigh = boxRightCorner.y - boxLeftCorner.y;
    
    System.out.println("getBoundaryBox: width: " + curveWidth + " height: " + curveHeigh);
    
    return  new Point[] { boxLeftCorner, boxRightCorner} ;   
  }
  
  // add left & right end points to an existing curve
  public static LinkedList<Point> addExtCurvePoints (LinkedList<Point> curve, VolumePosition pos)
  {
    double[] X = new double[0];
    double[] Y = new double[0];
    
    Object[] points = new Object[0];
    // Always uses the 19-point Ext table, whatever isWideVolume says. It is laid out with
    // alignToVolume before being shifted.
    points = getStandardCtrlPointsExt ();     
    X = (double[]) points[0];
    Y = (double[]) points[1];
    LinkedList<Point> curveStd = alignToVolume (X, Y, pos);
    
    // shift std.curve to Est. min Y
    int minStdPointIndex = PanoramicFit.getIndexMinY(curveStd);
    int minEstPointIndex = PanoramicFit.getIndexMinY(curve);
    
    Point minStdPoint = curveStd.get(minStdPointIndex);
    Point minEstPoint = curve.get(minEstPointIndex);
    
    // The offset that moves the point picked in curveStd onto the point picked in curve. It is
    // added to every curveStd point, so both curves share that point before the merge.
    int dX = minEstPoint.x - minStdPoint.x;
    int dY = minEstPoint.y - minStdPoint.y;
    for (Point p: curveStd) {
      p.x += dX;
      p.y += dY;
    }
    
    minStdPoint = curveStd.get(PanoramicFit.getIndexMinY (curveStd));
    minEstPoint = curve.get(PanoramicFit.getIndexMinY (curve));
    
    // merge curves
    return PanoramicFit.mergeCurvePoints (curve, curveStd);
  }
  
  /**
   * Pairs X[i] with Y[i] and truncates toward zero, e.g. -30.17 becomes -30. The loop runs over
   * X.length, so Y must be at least as long as X.
   */
  public static LinkedList<Point> toPointList (double[] X, double[] Y)
  {
    LinkedList<Point> list = new LinkedList<Point> ();
    for (int i = 0; i < X.length; i++)
      list.add (new Point((int) X[i], (int) Y[i]));
    return list;
  }
  
  /**
   * Prints two lines such as "A_X = [1.0, 2.0 ];" for title A, with no comma after the last value.
   * points must follow the {X, Y} layout of the table getters.
   */
  public static void dumpCurve (Object[] points, String title)
  {
    double[] X = new double[0];
    double[] Y = new double[0];
        
    X = (double[]) points[0];
    Y = (double[]) points[1];

    String str = new String(title + "_X = [");
    for (int i = 0; i < X.length; i++) {
      str += X[i];
      if (i != X.length-1) str += ", ";
    }
    str += " ];";
    System.out.println(str);
    
    str = new String(title + "_Y = [");
    for (int i = 0; i < Y.length; i++) {
      str += Y[i];
      if (i != Y.length-1) str += ", ";
    }    
    str += " ];";
    System.out.println(str);    
  }
  
  /**
   * Prints nine tables in three groups, each followed by a blank line: the 13-point base tables,
   * the 7Ext tables and the 19-point Ext tables. The 9-point 7 tables are not printed.
   */
  public static void dumpAllCurves ()
  {
    double[] X = new double[0];
    double[] Y = new double[0];
    
    Object[] points = new Object[0];
    System.out.println();
    points = getStandardCtrlPoints();
    dumpCurve (points, "StandardCtrlPoints");
    points = getStandardVCtrlPoints();
    dumpCurve (points, "StandardVCtrlPoints");
    points = getStandardBoxCtrlPoints();
    dumpCurve (points, "StandardBoxCtrlPoints");
    System.out.println();
    points = getStandardCtrlPoints7Ext();
    dumpCurve (points, "StandardCtrlPoints7Ext");
    points = getStandardVCtrlPoints7Ext();
    dumpCurve (points, "StandardVCtrlPoints7Ext");
    points = getStandardBoxCtrlPoints7Ext();
    dumpCurve (points, "StandardBoxCtrlPoints7Ext");
    System.out.println();
    points = getStandardCtrlPointsExt();
    dumpCurve (points, "StandardCtrlPointsExt");
    points = getStandardVCtrlPointsExt();
    dumpCurve (points, "StandardVCtrlPointsExt");
    points = getStandardBoxCtrlPointsExt();
    dumpCurve (points, "StandardBoxCtrlPointsExt");
    System.out.println();
  }
  
  
}
