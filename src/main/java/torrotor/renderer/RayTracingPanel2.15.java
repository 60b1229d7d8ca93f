package torrotor.renderer;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.Random;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class RayTracingPanel2 extends JPanel {

    /** the Resolution of a traced Voxel. an ultra high resolution, the square count that covers the voxel diameter */
    public static int m_VoxelTraceCount = 6;

    public static int m_RendQual=1;
    /** The length (or width) of the image plane in model coordinates */
    private double m_ImgPlaneWidth = 110;
    private double m_ImgPlaneHeight = 110;

    /** The threshold value to use for the isosurface computation. */
    public int m_Threshold = 1250;

    /**
     * If someone changed something in the visualization, for example an offset somewhere, we must re-calculate it even
     * if its the same position and the same threshold. This flag tells us when to retrace again.
     */
    public boolean m_NeedToTrace = true;

    public int m_RendMode = 2;

    private volatile double m_Pan = -Math.PI / 2;


    /**
     * true = render quickly since the user is dragging the mouse. If this is false, we can render more slowly and in
     * more detail since the user released the mouse button and we hope that its the image we want to show.
     */
    public boolean m_FastRendering = false;

    public boolean m_UseJ3DRendering = true;

    private boolean m_OpenGLRendering = true;

    public Worker[] workers;

    /** frame counters and frame rate shown by the benchmark window */
    static int allframes = 0;
    static int curframe = 0;
    static float framespersec = 0.0F;

    /**
     * Benchmark: renders a synthetic sphere volume while rotating the view and prints frame and trace timings.
     */
    public static void main(String[] args) {
        int xs = 256;
        int ys = 256;
        int zs = 256;
        // One slice per z, each a flat x-major array; a voxel sits at testdata[z][y * xs + x], so
        // 256 slices of 65536 shorts.
        short[][] testdata = new short[zs][];
        for (int i = 0; i < zs; i++) {
            testdata[i] = new short[ys * xs];
        }
        RayTracingPanel2 panel = new RayTracingPanel2(null, null, null);
        Point2D[] points = new Point2D[4];
        Color[] colors = new Color[4];
        points[0] = new Point2D.Double(0.0, 10.0);
        points[1] = new Point2D.Double(0.2, 10.0);
        points[2] = new Point2D.Double(0.5, 10.0);
        points[3] = new Point2D.Double(0.8, 10.0);
        colors[0] = new Color(23, 10, 0);
        colors[1] = new Color(107, 89, 56);
        colors[2] = new Color(191, 179, 138);
        colors[3] = new Color(255, 250, 250);
        panel.m_Threshold = 2048;
        panel.setSize(512, 512);
        System.out.println("Generating random data");
        // A fixed seed makes every run trace the same noise, so timings from different runs can be
        // compared.
        Random r = new Random(666L);
        for (int i = 0; i < testdata.length; i++) {
            for (int j = 0; j < testdata[i].length; j++) {
                testdata[i][j] = 0;
            }
        }
        // a sphere: left half solid, right half random noise
        double hx = xs / 2.0;
        double hy = ys / 2.0;
        // Only the left half of the sphere gets the fixed value 4000; the right half gets uniform
        // noise in 0..4094, so the threshold of 2048 cuts through it and about half of those
        // voxels count as surface.
        double hz = zs / 2.0;
        for (int z = 0; z < zs; z++) {
            for (int y = 0; y < ys; y++) {
                for (int x = 0; x < xs; x++) {
                    double dist = Math.sqrt((hx - x) * (hx - x) + (hy - y) * (hy - y) + (hz - z) * (hz - z));
                    if (dist < hx) {
                        if (x < hx) {
                            testdata[z][y * xs + x] = 4000;
                        } else {
                            testdata[z][y * xs + x] = (short) (int) (r.nextDouble() * 4095.0);
                        }
                    }
                }
            }
        }
        // Voxel spacing 0.16 gives a 40.96 wide cube in model coordinates for 256 voxels, inside
        // the 110 wide image plane.
        panel.init(testdata, xs, ys, zs, 0.16 * xs, 0.16 * ys, 0.16 * zs, points, colors);
        BufferedImage b = new BufferedImage(512, 512, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = b.createGraphics();
        int loops = 10;
        int frames = 36;
        allframes = loops * frames;
        long cumul = 0L;
        long cpucumul = 0L;
        int paints = 0;
        panel.m_FastRendering = false;
        panel.m_NeedToTrace = true;
        m_RendQual = 2;
        panel.m_RendMode = 2;
        // One trace square per voxel, the lowest detail, and no GPU paths, so the benchmark
        // measures the software tracer alone.
        m_VoxelTraceCount = 1;
        panel.m_OpenGLRendering = false;
        panel.m_UseJ3DRendering = false;
        // One paint before the timing loop; the worker statistics read later from panel.workers
        // need at least one trace to have run.
        panel.paint(g2);
        JFrame frame = null;
        frame = new JFrame() {
            @Override
            public void paint(Graphics g) {
                g.drawImage(b, 0, 0, null);
                g.setColor(Color.WHITE);
                g.setFont(new Font("SansSerif", Font.BOLD, 12));
                g.drawString(RayTracingPanel2.curframe + "/" + RayTracingPanel2.allframes, 10, 20);
                g.drawString("FPS:" + RayTracingPanel2.framespersec, 400, 20);
            }
        };
        frame.setSize(new Dimension(512, 512));
        JFrame frame1 = frame;
        JFrame.setDefaultLookAndFeelDecorated(false);
        frame.setUndecorated(true);
        frame.setVisible(true);
        long mindif = -1L;
        long maxdif = -1L;
        long mintra = -1L;
        long maxtra = -1L;
        for (int j = 0; j < loops; j++) {
            for (int i = 0; i < frames; i++) {
                panel.m_FastRendering = false;
                panel.m_NeedToTrace = true;
                m_RendQual = 2;
                // Each frame is painted on a fresh thread and joined right away, so the measured
                // time covers one full paint including thread start.
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        panel.paint(g2);
                    }
                });
                long time = System.nanoTime();
                t.start();
                try {
                    t.join();
                } catch (InterruptedException ex) {}
                long stop = System.nanoTime();
                long sdif = stop - time;
                // The value -1 marks a minimum or maximum as not yet set; the first sample fills
                // it.
                if (mindif < 0L) {
                    mindif = sdif;
                }
                if (sdif < mindif) {
                    mindif = sdif;
                }
                if (maxdif < 0L) {
                    maxdif = sdif;
                }
                if (sdif > maxdif) {
                    maxdif = sdif;
                }
                cumul += sdif;
                paints++;
                curframe++;
                if (frame != null) {
                    frame.repaint();
                }
                // rotate one degree per frame and zoom in and out
                panel.m_Pan += 0.017453292519943295;
                // curframe counts all frames, so 180 frames shrink the plane by 18 and the next
                // 180 grow it back by 18; with 360 frames in total it ends at 110 again.
                if (curframe % 360 < 180) {
                    panel.m_ImgPlaneWidth -= 0.1;
                    panel.m_ImgPlaneHeight -= 0.1;
                } else {
                    panel.m_ImgPlaneWidth += 0.1;
                    panel.m_ImgPlaneHeight += 0.1;
                }
            }
            long lastcumul = cpucumul;
            cpucumul = 0L;
            for (int i = 0; i < panel.workers.length; i++) {
                // Worker CPU time is converted to milliseconds (divide by 1E06), implying it is
                // reported in nanoseconds; the sum is cumulative, so a loop's share is its
                // difference from the previous sum.
                cpucumul = (long) (cpucumul + panel.workers[i].getUsedCPUTime() / 1E06);
            }
            // The first loop has no previous sum, so it yields no trace figure and leaves
            // framespersec at 0.
            if (lastcumul > 0L) {
                long dif = (cpucumul - lastcumul) / frames;
                if (mintra < 0L) {
                    mintra = dif;
                }
                if (dif < mintra) {
                    mintra = dif;
                }
                if (maxtra < 0L) {
                    maxtra = dif;
                }
                if (dif > maxtra) {
                    maxtra = dif;
                }
                // A dif of 0 ms gives an infinite float rate rather than an exception.
                framespersec = 1000.0F / dif;
            }
            // discard the warm-up loops from the statistics
            if (j == 2) {
                paints = 0;
                cumul = 0L;
                cpucumul = 0L;
                maxdif = -1L;
                for (int i = 0; i < panel.workers.length; i++) {
                    panel.workers[i].resetUsedCPUTime();
                }
            }
        }
        System.out.println("---");
        // Times are truncated to whole milliseconds before dividing, so a frame under 1 ms prints
        // an infinite rate.
        System.out.println("Fastest frame:" + mindif / 1000000L + "\tFPS:" + 1000.0F / (mindif / 1000000L));
        System.out.println("Average frame:" + (float) ((double) (cumul / 1000000L) / paints) + "\tFPS:"
                + (float) (1000.0 / ((double) (cumul / 1000000L) / paints)));
        System.out.println("Slowest frame:" + maxdif / 1000000L + "\tFPS:" + 1000.0F / (maxdif / 1000000L));
        System.out.println("---");
        // Trace times are CPU milliseconds summed over all workers, so on several cores they can
        // exceed the frame time.
        System.out.println("Fastest trace:" + mintra + "\tFPS:" + 1000.0F / mintra);
        System.out.println("Average trace:" + (float) ((double) cpucumul / paints) + "\tFPS:"
                + (float) (1000.0 / ((double) cpucumul / paints)));
        System.out.println("Slowest trace:" + maxtra + "\tFPS:" + 1000.0F / maxtra);
        System.exit(0);
    }
}//end class
