/*
 * Finds, for every point of surface A, its nearest point in surface B, and turns the resulting
 * distances into colors. The constructor builds a KD-tree over B and splits A's indices into one
 * contiguous range per processor. A NearestNeighbor thread runs on each range and writes the
 * matched B index into m_IndexOfClosestInB. After joining, calculateDistanceArray converts those
 * indices into distances and a second KD-tree over A is built. getDeviationColorArray maps each
 * distance through the shared 256-entry pseudo-color table, findClosestDistance looks up the
 * cached distance of the A point nearest an arbitrary 3D point, and HeapSort orders point indices
 * by one coordinate.
 */
package torrotor.surfacescan;

import com.harium.storage.kdtree.KDTree;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

/**
 * This class is responsible for mapping closest points of 3D surface models and
 * calculating their distance values.
 */
public class SurfaceDeviationCalculatorF {

    private KDTree<Integer> m_KDTreeB;
    private KDTree<Integer> m_KDTreeA;
    private Point3f[] m_A;
    private Point3f[] m_B;
    /**
     * For each A index, the index of its nearest B point, or -1 when the lookup threw; filled by
     * the worker threads.
     */
    private int[] m_IndexOfClosestInB = null;
    /**
     * Euclidean distance from each A point to its matched B point, NaN where there is no match;
     * read by both the color mapping and findClosestDistance.
     */
    private double[] m_DistanceArray = null;
    /**
     * Static, so every instance shares it and each constructor rewrites it; this is the color for
     * distances outside the requested spectrum.
     */
    private static Color3f m_OutOfRange = new Color3f();
    /**
     * 256 colors indexed 0..255, built once in the static block; index 0 is the dark red end and
     * 255 the dark blue end.
     */
    private static Color3f[] m_PseudoLUT = null;
    private int m_CPUcount = 1;
    private NearestNeighbor[] m_Threads;
    private long m_Timer;

    static {
        // Seven stops run from dark red through red, pale yellow, green, cyan and blue to dark
        // blue, spaced evenly over 0..1. Only the x of each Point2D is read, so the 10.0 y values
        // have no effect. With 256 pixels the stop at 0.5 lands on column 128, so the middle of
        // the table is pure green.
        m_PseudoLUT = new Color3f[256];

        Color colArr[] = {new Color(0.35f, 0.0f, 0.0f), new Color(1.0f, 0.0f, 0.0f),
            new Color(1.0f, 1.0f, 0.4f), new Color(0.0f, 1.0f, 0.0f),
            new Color(0.2f, 1.0f, 1.0f), new Color(0.0f, 0.0f, 1.0f),
            new Color(0.0f, 0.0f, 0.35f)};
        Point2D posArr[] = {new Point2D.Double(0.0, 10.0), new Point2D.Double(0.1666, 10.0),
            new Point2D.Double(0.3333, 10.0), new Point2D.Double(0.5, 10.0),
            new Point2D.Double(0.6666, 10.0), new Point2D.Double(0.8333, 10.0),
            new Point2D.Double(1.0, 10.0)};
        calculatePseudoLUT(m_PseudoLUT, posArr, colArr);
    }

    /** Class constructor. */
    public SurfaceDeviationCalculatorF(Point3f a[], Point3f b[], long timer) {
        m_A = a;
        m_B = b;

        m_IndexOfClosestInB = new int[ m_A.length];
        m_DistanceArray = new double[m_A.length];

        Color c = Color.DARK_GRAY;
        m_OutOfRange.x = c.getRed() / 255f;
        m_OutOfRange.y = c.getRed() / 255f;
        m_OutOfRange.z = c.getRed() / 255f;

        // Tree B must exist before the threads start, since every thread queries it.
        createKDTree(m_B, "B");
        if (m_KDTreeB == null) {
            return;
        }

        m_CPUcount = Runtime.getRuntime().availableProcessors();
        m_Threads = new NearestNeighbor[m_CPUcount];

        // Ranges are inclusive, and each thread after the first starts one past the previous end;
        // the last thread always ends at the final index. Example: 10 points on 4 processors gives
        // len 2 and ranges 0..2, 3..5, 6..8 and 9..9.
        int len = m_A.length / m_CPUcount;
        int first = 0;
        int last = len;

        for (int i = 0; i < m_CPUcount; i++) {
            if (i == (m_CPUcount - 1)) {
                last = m_A.length - 1;
            }
            m_Threads[i] = new NearestNeighbor(first, last, i);
            m_Threads[i].start();

            first = last + 1;
            last = first + len;
        }

        // Distances are only derived after every thread has been joined; an interrupt is swallowed
        // and construction carries on.
        try {
            for (int i = 0; i < m_CPUcount; i++) {
                m_Threads[i].join();
            }
        } catch (InterruptedException ex) {
        }

        calculateDistanceArray();
        // Tree A is built last and is only needed by findClosestDistance, which maps arbitrary
        // points back onto A's indices.
        createKDTree(m_A, "A");
    }

    /**
     * Multithread version with KDTree
     */
    class NearestNeighbor extends Thread {

        /**
         * Inclusive index range of A that this thread handles; ranges of different threads don't
         * overlap, so each m_IndexOfClosestInB slot is written by one thread only.
         */
        private int first;
        private int last;
        private int threadNumber;

        public NearestNeighbor(int firstIndex, int lastIndex, int threadNum) {
            first = firstIndex;
            last = lastIndex;
            threadNumber = threadNum;
        }

        @Override
        public void run() {
            double[] minDistSquared = new double[] {0.0};

            //First we find the closest point in mesh B for each point in mesh A
            for (int i = first; i <= last; i++) {
                // Null points keep the default 0 in m_IndexOfClosestInB; calculateDistanceArray
                // checks m_A[i] for null first, so that 0 is never used.
                if (m_A[i] == null) {
                    continue;
                }
                double[] key = new double[3];
                int closestPoint = -1;

                try {
                    key[0] = m_A[i].x;
                    key[1] = m_A[i].y;
                    key[2] = m_A[i].z;
                    // nearest returns the Integer value stored at insertion, which createKDTree
                    // sets to the point's index in B.
                    closestPoint = m_KDTreeB.nearest(key);

                    if (m_B[closestPoint] != null && minDistSquared != null && minDistSquared.length > 0) {
                        minDistSquared[0] = m_A[i].distanceSquared(m_B[closestPoint]);
                    } else {
                        minDistSquared[0] = Double.NaN;
                    }


                } catch (Exception kse) {
                    // Any exception lands here, not only a key-size one, and leaves closestPoint
                    // at -1; that value is stored below and later turned into NaN.
                    System.out.println("SurfaceDeviationCalculator:MapClosestPoints - KeySizeException occured");
                }

                m_IndexOfClosestInB[i] = closestPoint;

            }
        }
    }

    /**
     * Releases the trees, both meshes, the index map and the threads but keeps m_DistanceArray.
     * Afterwards findClosestDistance hits a null tree, catches the exception, prints its message
     * and returns NaN.
     */
    public void cleanUp() {
        m_KDTreeB = null;
        m_KDTreeA = null;
        m_A = null;
        m_B = null;
        m_IndexOfClosestInB = null;
        m_Threads = null;
    }

    /**
     * Renders the gradient into a 256x1 image and samples each pixel into lut. Each points[i].x in
     * 0..1 is scaled by 256 to a pixel column, and consecutive stops form GradientPaint segments.
     * Returns false if either array is null or a stop reached in the loop is null.
     */
    public static boolean calculatePseudoLUT(Color3f[] lut, Point2D[] points, Color[] colors) {
        if (points == null || colors == null) {
            return false;
        }

        if (lut == null) {
            lut = new Color3f[256];
        }

        BufferedImage b = new BufferedImage(256, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D bg2 = b.createGraphics();
        bg2.setPaint(colors[0]);
        // Pre-fills with the first color so any columns left of the first stop are still painted.
        bg2.fillRect(0, 0, 256, 1);

        Point2D p1 = new Point2D.Double(0, 0);
        Point2D p2 = new Point2D.Double(0, 0);

        for (int i = 0; i < colors.length - 1; i++) {
            if (points[i] == null || colors[i] == null) {
                return false;
            }
            p1.setLocation(points[i].getX() * 256, 0);
            p2.setLocation(points[i + 1].getX() * 256, 0);
            GradientPaint gp = new GradientPaint(p1, colors[i], p2, colors[i + 1]);
            // Width is set to the end column, so for later segments the rectangle reaches past p2
            // and the next segment paints over the excess; the last segment is sized to end at
            // column 256. Example: the first segment starts at column 0 with width
            // (int)(0.1666*256) = 42.
            int width = (int) p2.getX();
            if (i == (colors.length - 2)) {
                width = 256 - (int) p1.getX();
            }
            bg2.setPaint(gp);
            bg2.fill(new Rectangle((int) p1.getX(), 0, width, 1));
        }

        for (int i = 0; i < 256; i++) {
            // getRGB gives packed ARGB; Color(int) keeps only the RGB part, and Color3f holds the
            // components as floats 0..1.
            Color rgb = new Color(b.getRGB(i, 0));
            lut[i] = new Color3f(rgb);
        }

        bg2.dispose();

        return true;
    }

    /**
     * Builds a 16x128 legend with LUT entry 0 on the bottom row and entry 254 on the top row; only
     * every second entry is used, so row 127 - i shows m_PseudoLUT[2i].
     */
    public static BufferedImage getDeviationColorMap() {
        BufferedImage image = new BufferedImage(16, 128, BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g2d = (Graphics2D) image.getGraphics();

        float[] colorArray = new float[] {0.0f, 0.0f, 0.0f};
        for (int i = 0; i < 128; i++) {
            m_PseudoLUT[2 * i].get(colorArray);
            Color color = new Color(colorArray[0], colorArray[1], colorArray[2]);
            g2d.setColor(color);
            g2d.drawLine(0, 127 - i, image.getWidth(), 127 - i);
        }
        return image;
    }

    /**
     * Writes one color per slot into resultColors, allocating the array and any null slots, and
     * returns it. resultColors must be no longer than m_DistanceArray, since slot i reads
     * m_DistanceArray[i]. NaN distances become black and distances outside the range become
     * m_OutOfRange.
     */
    public Color3f[] getDeviationColorArray(double spectrumWidth, Color3f[] resultColors, boolean startFromZero) {
        if (resultColors == null) {
            resultColors = new Color3f[m_A.length];
        }

        for (int i = 0; i < resultColors.length; i++) {
            if (resultColors[i] == null) {
                resultColors[i] = new Color3f();
            }

            if (Double.isNaN(m_DistanceArray[i])) {
                resultColors[i].set(Color.BLACK);
            } else {
                double dist = m_DistanceArray[i];
                double dpos;
                // Unsigned mode stretches 0..spectrumWidth across the whole table; with width 5, a
                // distance of 2.5 gives 127.5, truncated to index 127.
                if (startFromZero) {
                    if (dist > spectrumWidth) {
                        resultColors[i].set(this.m_OutOfRange);
                        continue;
                    } else {
                        dpos = (dist / spectrumWidth) * 255;
                    }
                } else {
                    if (dist < -spectrumWidth) {
                        resultColors[i].set(this.m_OutOfRange);
                        continue;
                    } else if (dist > spectrumWidth) {
                        resultColors[i].set(this.m_OutOfRange);
                        continue;
                    } else {
                        // Signed mode centres zero on the table: with width 5, -5 maps to 0, 0
                        // maps to 127 and 5 maps to 255, so the value here stays within 0..255.
                        dpos = (dist / spectrumWidth) * 127.5;
                        dpos += 127.5;
                    }
                }
                // The cast truncates toward zero; a distance equal to spectrumWidth gives exactly
                // 255, the last valid index.
                int pos = (int) (dpos);
                resultColors[i].set(m_PseudoLUT[pos]);
            }
        }

        return resultColors;

    }

    /**
     * This method is used to calculate the distance between each point of
     * surface model m_A and its closest point in m_B. The distances are
     * stored in m_DistanceArray (NaN where no closest point exists).
     */
    private void calculateDistanceArray() {
        double minSquaredDistance = Double.MAX_VALUE;
        Point3f closestPointInB = new Point3f();

        for (int i = 0; i < m_A.length; i++) {
            minSquaredDistance = Double.MAX_VALUE;
            if (m_A[i] == null) {
                m_DistanceArray[i] = Double.NaN;
                continue;
            }
            // A negative index means the thread's lookup threw.
            if (m_IndexOfClosestInB[i] < 0) {
                m_DistanceArray[i] = Double.NaN;
                continue;
            }
            closestPointInB = m_B[m_IndexOfClosestInB[i]];
            // Uses the plain Euclidean distance, not the squared one, so the stored values are in
            // the meshes' own units.
            minSquaredDistance = m_A[i].distance(closestPointInB);
            m_DistanceArray[i] = minSquaredDistance;
        }
    }

    /**
     * This method is used to find the closest point to the supplied
     * hitPoint from the m_A surface model (it uses m_DistanceArray for
     * cached information).
     */
    public double findClosestDistance(Point3d hitPoint) {
        // Returns NaN if the lookup throws or the nearest A point is null. Otherwise it returns
        // the distance already computed for that A point, without measuring hitPoint itself.
        double distance = Double.NaN;
        double[] key = new double[3];
        int closestPoint = -1;

        try {
            key[0] = hitPoint.x;
            key[1] = hitPoint.y;
            key[2] = hitPoint.z;
            closestPoint = m_KDTreeA.nearest(key);

            if (m_A[closestPoint] != null) {
                distance = m_DistanceArray[closestPoint];
            }
        } catch (Exception kse) {
            System.out.println("SurfaceDeviationCalculatorF:MapClosestPoints - KeySizeException occured");
        }

        return distance;
    }

    /**
     * Creates KD-Tree from the supplied surface model for faster retrieval of
     * closest distance values.
     */
    protected void createKDTree(Point3f[] mesh, String label) {
        // Label "B" targets m_KDTreeB and any other label targets m_KDTreeA; the chosen tree is
        // replaced with a fresh empty 3D tree on each call.
        KDTree<Integer> kDTree = null;

        if (label.equals("B")) {
            m_KDTreeB = null;
            m_KDTreeB = new KDTree<Integer>(3);
            kDTree = m_KDTreeB;
        }
        else {
            m_KDTreeA = null;
            m_KDTreeA = new KDTree<Integer>(3);
            kDTree = m_KDTreeA;
        }


        // Four cursors walk the array: up1 up from 0, down1 down from the middle, up2 up from
        // middle + 1 and down2 down from the end. Each pass therefore inserts points from four
        // separate parts of the array rather than in array order. Example with 8 points: the first
        // pass inserts 0, 5, 4 and 7.
        int down1 = (mesh.length / 2);
        int up1 = 0;
        int down2 = mesh.length - 1;
        int up2 = down1 + 1;

        // Runs until both cursor pairs have crossed; where a pair meets, the same index can be
        // offered twice, as with index 6 in the 8-point case.
        do {
            if (mesh[up1] != null) {
                double[] key = new double[]{mesh[up1].x, mesh[up1].y, mesh[up1].z};
                try {
                    // The stored value is the array index, which nearest later returns; an
                    // exception from insert is ignored and just leaves this point out of the tree.
                    kDTree.insert(key, new Integer(up1));
                }
                catch (Exception ex) {
                }
            }
            up1++;

            if (mesh[up2] != null) {
                double[] key = new double[]{mesh[up2].x, mesh[up2].y, mesh[up2].z};
                try {
                    kDTree.insert(key, new Integer(up2));
                }
                catch (Exception ex) {
                }
            }
            up2++;

            if (mesh[down1] != null) {
                double[] key = new double[]{mesh[down1].x, mesh[down1].y, mesh[down1].z};
                try {
                    kDTree.insert(key, new Integer(down1));
                }
                catch (Exception ex) {
                }
            }
            down1--;


            if (mesh[down2] != null) {
                double[] key = new double[]{mesh[down2].x, mesh[down2].y, mesh[down2].z};
                try {
                    kDTree.insert(key, new Integer(down2));
                }
                catch (Exception ex) {
                }
            }
            down2--;

        }
        while (down1 >= up1 || down2 >= up2);
    }

    /**
     * Sorts point indices by one coordinate with an in-place max-heap. a holds the coordinate
     * values and index holds the matching point indices. exchange swaps both together, so index
     * ends up listing points in ascending coordinate order.
     */
    public class HeapSort {
        private Point3f[] points;
        private float a[];
        private int index[];
        private int n;
        private int left;
        private int right;
        private int largest;

        public HeapSort(Point3f[] arr) {
            this.points = arr;

        }

        /**
         * "X" and "Y" select those axes and any other string selects Z. Non-null points are
         * counted in j, and the first j entries of the scratch arrays are copied into a and index.
         * With no points j is 0, n becomes -1 and the result is an empty array.
         */
        public int[] sort(String dimension) {
            float a2[] = new float[points.length];
            int index2[] = new int[points.length];
            int j = 0;

            if (dimension.equals("X")) {
                for (int i = 0; i < points.length; i++) {
                    if (points[i] != null) {
                        a2[i] = points[i].x;
                        index2[i] = i;
                        j++;
                    }

                }
            }
            else if (dimension.equals("Y")) {
                for (int i = 0; i < points.length; i++) {
                    if (points[i] != null) {
                        a2[i] = points[i].y;
                        index2[i] = i;
                        j++;
                    }
                }
            }
            else {
                for (int i = 0; i < points.length; i++) {
                    if (points[i] != null) {
                        a2[i] = points[i].z;
                        index2[i] = i;
                        j++;
                    }
                }
            }

            this.a = new float[j];
            index = new int[j];

            System.arraycopy(a2, 0, this.a, 0, j);
            System.arraycopy(index2, 0, this.index, 0, j);

            buildheap();

            // Each pass moves the maximum at the root to position i and shrinks the heap, so the
            // largest values collect at the end.
            for (int i = n; i > 0; i--) {
                exchange(0, i);
                n = n - 1;
                maxheap(0);
            }

            return index;
        }

        /**
         * Returns null until sort has run.
         */
        public int[] getSortedIndices(){
            return index;
        }

        public void buildheap() {
            // n is the last heap index, not the size.
            n = index.length - 1;
            for (int i = n / 2; i >= 0; i--) {
                maxheap(i);
            }
        }

        /**
         * Children of i are taken as 2i and 2i+1. left, right and largest are fields shared by all
         * calls, and each call reads them before recursing.
         */
        public void maxheap(int i) {
            left = 2 * i;
            right = 2 * i + 1;
            if (left <= n && a[left] > a[i]) {
                largest = left;
            }
            else {
                largest = i;
            }
            if (right <= n && a[right] > a[largest]) {
                largest = right;
            }
            if (largest != i) {
                exchange(i, largest);
                maxheap(largest);
            }
        }

        public void exchange(int i, int j) {
            float t = a[i];
            a[i] = a[j];
            a[j] = t;
            int t2 = index[i];
            index[i] = index[j];
            index[j] = t2;
        }
    }
}
