package torrotor.renderer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.GeometryUpdater;
import javax.media.j3d.IndexedTriangleArray;
import javax.swing.JPanel;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

public class RayTracingPanel2 extends JPanel {

    private double m_ImgPlaneWidth = 110;
    private double m_ImgPlaneHeight = 110;
    
    //TODO pridat do keru
    private double m_PixelSize = 1.0;
    
    private int[] m_TriangleIndices;
    private QuadMask m_QuadMask;
    private float[] m_Normals;

    /**
     * Returns true if using rendering as texture on quadmask else it is using processing and storing the rendering as 
     * BufferedImage and then displaying manually.
     */
    private boolean m_OpenGLRendering = true;
    
    
    private void updateMask(int width, int height) {
        int offset = 0;
        
        m_NeedToUpdateGeometry = false;
        
        
        if (m_UseJ3DRendering && m_OpenGLRendering && m_TriangleIndices != null) {
            // Rebuilds the Java 3D buffers whenever the index array no longer holds two triangles
            // (6 indices) per cell of the (w-1)x(h-1) grid, e.g. a 101x101 buffer needs 100*100*6
            // = 60000 indices.
            if (m_TriangleIndices.length != (m_BufImgWidth - 1) * (m_BufImgHeight - 1) * 6 ) {
                refreshJava3DBuffers();
            }
            // The hit buffer holds x,y,z per pixel; a NaN first vertex is replaced by the origin
            // so index 0, which cleared slots point to, stays a finite coordinate.
            if (Double.isNaN(m_HitBuffer[0])) {
                m_HitBuffer[0] = 0;
                m_HitBuffer[1] = 0;
                m_HitBuffer[2] = 0;
            }
            int quads = 0;
            int bufiw3 = m_BufImgWidth * 3;
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    offset = i*(m_BufImgWidth) + j;
                    int offset3 = 3 * offset;
                    // get neighboring depths
                    // build mostly up/down pointing diagonals
                    if (!Double.isNaN(m_HitBuffer[1 + offset3])  && !Double.isNaN(m_HitBuffer[4 + offset3 + bufiw3]) ) {
                        if (!Double.isNaN(m_HitBuffer[1 + offset3 + bufiw3])) {
                            int qoff = 3 * quads;
                            // Winding is lower-left, lower-right, current for the first triangle
                            // and lower-right, right, current for the second; changing the order
                            // flips the facing of the surface.
                            m_TriangleIndices[qoff] = offset + m_BufImgWidth;
                            m_TriangleIndices[qoff + 1] = offset + m_BufImgWidth + 1;
                            m_TriangleIndices[qoff + 2] = offset;
                            quads++;
                        }
                        if (!Double.isNaN(m_HitBuffer[4 + offset3])) {
                            int qoff = 3 * quads;
                            m_TriangleIndices[qoff] = offset + m_BufImgWidth + 1;
                            m_TriangleIndices[qoff + 1] = offset + 1;
                            m_TriangleIndices[qoff + 2] = offset;
                            quads++;
                        }
                    }
                }
            }
            
            // Slots past the last built triangle are overwritten with zeros so the array keeps its
            // declared length while the triangle count varies between frames.
            int toclear = m_TriangleIndices.length - 3 * quads;
            if (toclear < 1) return;
            // The zero buffer only grows, so repeated clears reuse it without allocating each
            // frame.
            if ( m_IntClearBuffer == null || m_IntClearBuffer.length < toclear) {
                m_IntClearBuffer = new int[toclear];
            }
            //stupid api, setCoordIndexRef when the length of the provided buffer differs from what has been declared with maxcoord index etc.
            // throws an illegalargumentexception. Of course during rotation number of coords/quads is changing, so this has to be kept in sync
            // just cleanup crap from previous faces. At least the index array is pretty much valid this way, so not all faces needs to rerendered.
            // at some point this could be even left out, problem occurs at huge long lasting (oom) resizing
            //in which case shape automatically grows but does not calculate the length itself
            System.arraycopy(m_IntClearBuffer, 0, m_TriangleIndices, 3 * quads, toclear);
        }
    }

    /**
     * Converts from set distance and angle do actual camera positions and vectors
     */
    public void calculateCameraParams(Vector3d pos, Vector3d ray, Matrix4d m_ViewingOp) {
        // Pixel size comes from the image plane width over the true pixel width, e.g. 110 / 550 =
        // 0.2; the height-based value is computed but only the width is used.
        double pixelW = m_ImgPlaneWidth / (double) trueWidth;
        double pixelH = m_ImgPlaneHeight / (double) trueHeight;
        //TODO pri rozdielnej velkosti okna bude zly pixel
        
        double pixelSize = pixelW;
        int centerX = trueWidth / 2;
        int centerY = trueHeight / 2;
        
        //last pixel of the middle row of the viewing plane
        int i = centerY;
        int j = trueWidth - 1;
        
        m_PixelSize = pixelSize;

        pos.x = m_ImagePlane.m03 + m_COI.x;
        pos.y = m_ImagePlane.m13 + (j - centerX) * pixelSize + m_COI.y;
        pos.z = m_ImagePlane.m23 + (centerY - i) * pixelSize + m_COI.z;
        
        // The position is moved to be relative to the centre of interest, rotated by the upper 3x3
        // of the viewing matrix, then moved back, so the rotation pivots around the centre of
        // interest.
        pos.x -=m_COI.x;
        pos.y -=m_COI.y;
        pos.z -=m_COI.z;
        
        double x = m_ViewingOp.m00 * pos.x + m_ViewingOp.m01 * pos.y + m_ViewingOp.m02 * pos.z;
        double y = m_ViewingOp.m10 * pos.x + m_ViewingOp.m11 * pos.y + m_ViewingOp.m12 * pos.z;
        double z = m_ViewingOp.m20 * pos.x + m_ViewingOp.m21 * pos.y + m_ViewingOp.m22 * pos.z;

        pos.x = x;
        pos.y = y;
        pos.z = z;
        
      

        //inverse should be correct, at least quick test with mirror showed so
        pos.x +=m_COI.x;
        pos.y +=m_COI.y;
        pos.z +=m_COI.z;

        ray.x = pos.x - m_EYE.x;
        ray.y = pos.y - m_EYE.y;
        ray.z = pos.z - m_EYE.z;

        Vector3d s = new Vector3d(m_COI.x - m_EYE.x, m_COI.y - m_EYE.y, m_COI.z - m_EYE.z);
        // The angle between the view axis and the edge ray is half the field of view, hence the
        // doubling after converting to degrees.
        double ang = s.angle(ray);
        s.cross(ray, s);
        // The cross product components are rotated (y,z,x) into the up vector; this order defines
        // which axis counts as vertical.
        m_Up.x = s.y;
        m_Up.y = s.z;
        m_Up.z = s.x;
        
        //TODO vlastny vektor pre FOV
        m_FOV = ang * (180.0 / Math.PI) * 2;
        
    }

    boolean m_NeedToUpdateGeometry = true;

    private void updateGeometry() {
        final GeometryArray geometryArray = (GeometryArray) (m_QuadMask.getShape().getGeometry());


        geometryArray.updateData(new GeometryUpdater() {

            public void updateData(Geometry geometry) {

                long startt = System.nanoTime();
                // Indices are rebuilt only when flagged, and updateMask clears the flag; the width
                // and height passed are one less than the buffer because each cell needs its right
                // and lower neighbour.
                if (m_OpenGLRendering && m_NeedToUpdateGeometry) {

                    updateMask(m_BufImgWidth - 1, m_BufImgHeight - 1);
                }
                startt = System.nanoTime();

                if (geometry != null) {
                    if (geometry instanceof IndexedTriangleArray) {
                        ((IndexedTriangleArray) geometry).setCoordRefDouble(m_HitBuffer);

                    }
                }

                ((IndexedTriangleArray) geometry).setCoordIndicesRef(m_TriangleIndices);
                ((IndexedTriangleArray) geometry).setNormalRefFloat(m_Normals);
                
                
            }
        });
    }

    /**
     * If no pixel has been hit(black) set alpha = 0
     *
     * @param image 
     */
    public void setTransparency(BufferedImage image) {
        WritableRaster raster = image.getRaster();
        DataBufferInt dbi = (DataBufferInt) raster.getDataBuffer();
        int[] buffer = dbi.getData();
        for (int i = 0; i < buffer.length; i++) {
            // Any non-zero RGB pixel is made fully opaque; pure black gets alpha 0, so a hit that
            // renders exactly black also becomes transparent.
            if ((buffer[i] & 0x00FFFFFF) != 0) {
                buffer[i] |= 0xFF000000;
                continue;
            }
            buffer[i] &= 0x00FFFFFF;

        }
    }

    private void waitThreadsToFinish() {}

    private int m_BufImgWidth;
    private int m_BufImgHeight;
    protected volatile double[] m_HitBuffer;
  

    private int trueWidth;
    private int trueHeight;

    
    /**
     * If j3d rendering is enabled
     */
    public boolean m_UseJ3DRendering = true;

    
    /**
     * Vertical field of view, if perspective rendering is used
     */
    private double m_FOV;
    
   
    
    /**
     * Vertical direction
     */
    private Vector3d m_Up = new Vector3d(0, 1, 0);

   
    
    
       /**
     * Center Of Interest.
     */
    private Vector4d m_COI;
    /**
     * Eye position.
     */
    private Vector4d m_EYE;
    
    
     /**
     * Image plane for pixel to world coordinates.
     */
    private Matrix4d m_ImagePlane;

    
    int catcher = 0;
    
    int catcher2 = 0;
    
     /**
      * One worker per thread index; run() holds the monitor and releases it only inside wait(), so
      * startWork and waitUntilFinished can enter only while the worker is idle.
      */
     public class Worker implements Runnable {

        private volatile boolean doit = false;
        private int m_Thread;
        private java.lang.management.ThreadMXBean m_MXBean;
        private long m_CPUTime;
        Method m_Work;
        
        public Worker(int thread, Method work) {
            m_Thread = thread;
            m_Work=work;
        }

        /**
         * Tells worker to start doing his part.
         */
        synchronized void startWork() {
            doit = true;
            notify();
        }
        
        public long getUsedCPUTime() {
            return m_CPUTime;
        }
        
        public void resetUsedCPUTime() {
            m_CPUTime = 0;
        }
    /**
     * Invokes the work method for this worker's thread index.
     */

        private void doWork() {

        try {
                    // The work method is invoked reflectively on the outer panel with this
                    // worker's index; exceptions are printed and the worker still reports
                    // completion.
                    m_Work.invoke(RayTracingPanel2.this,m_Thread);
                } catch (Exception ie) {
                   ie.printStackTrace();
                }

        }

        /**
         * Waits untill worker has finished.
         * 
         * @throws java.lang.InterruptedException
         */
        public synchronized void waitUntilFinished() throws InterruptedException {
            // Loops to tolerate spurious wakeups; interruption is passed on to the caller while
            // other errors are printed and the wait continues.
            while (doit == true) {
                try {
                    wait();
                } catch (InterruptedException ie) {
                    // TODO zavolaj v main threade doWork();
                    throw ie;
                } catch (Throwable te) {
                    te.printStackTrace();
                }

            }
        }

        public synchronized void run() {

            for (;;) {
                try {
                    while (doit == false) {
                        wait();
                    }
                    doWork();
                    // doit is cleared before notify so waiters see the finished state when they
                    // wake.
                    doit = false;
                    notify();
                } catch (InterruptedException ie) {
                    break;
                } catch (Throwable te) {
                    te.printStackTrace();
                }
            }
        }
    }
    
    double[] alphas;
    
        
    
    short[][] min_steps = new short[360][360];
    
     
  
    /**
     * Zero-filled buffer used to clear unused triangle indices.
     */
    int[] m_IntClearBuffer;

    
    Matrix4d m_COItoWorld;
        
 
    
    int[] suspects;
    
    public Thread[] workerThreads;
    public Worker[] workers;
    Thread[] workerThreads2;
    Worker[] workers2;
    public int m_ForcedWidth;
    public int m_ForcedHeight;


}
