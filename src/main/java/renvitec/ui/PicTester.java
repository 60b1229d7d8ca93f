/*
 * Opens a test frame that shows decoded images as a cascade that follows the mouse. On the event
 * dispatch thread, the constructor copies each image into a screen-compatible BufferedImage and
 * VolatileImage and keeps them in two lists, one entry per image. PaintPics reads both lists on
 * every repaint and draws each image smaller than the one before. Mouse movement moves the
 * cascade, and the wheel changes its base scale. Each paint prints its duration in microseconds.
 */
package renvitec.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.image.LookupOp;
import java.awt.image.LookupTable;
import java.awt.image.ShortLookupTable;
import java.awt.image.VolatileImage;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import sellemex.types.CDecodedImage;

public class PicTester {

    /**
     * Kept parallel to bpics: PaintPics pairs the two lists by position, so entries must be added
     * to both together.
     */
    LinkedList<VolatileImage> pics = new LinkedList<VolatileImage>();
    LinkedList<BufferedImage> bpics = new LinkedList<BufferedImage>();
    /**
     * Last mouse position; it is the top-left corner of the first image drawn.
     */
    Point mp = new Point(0, 0);

    JFrame f;
    JPanel p;
    LookupOp op;
    /**
     * Base scale of the first image. Wheel rotation up subtracts 0.1 and rotation down adds 0.1,
     * with no bounds applied.
     */
    double startscale = 1;

    String[] fnames = {
        "C:\\Flowing Rock.jpg",//0
        "C:\\test112.jpg",//1
        "C:\\test111.jpg",//2
        "C:\\t1.jpg",//3
        "C:\\tempu.jpg",//4
        "C:\\279_5702.jpg"
    };

    public PicTester(final ArrayList<CDecodedImage> cdimages) {

      // The fields f, p and op are only assigned inside this runnable, so they stay null until the
      // event thread has run it.
      SwingUtilities.invokeLater(new Runnable() {

            public void run() {

                JFrame frame = new JFrame("zoom test");
                frame.setBounds(30, 30, 1500, 1000);
                frame.setVisible(true);
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                f = frame;
                JPanel posse = new JPanel() {

                    // Overrides paint as a whole, so PaintPics does all the drawing and the time
                    // it takes is printed.
                    public void paint(Graphics g) {
                        long s1 = System.nanoTime();
                        PaintPics((Graphics2D) g);
                        long s2 = System.nanoTime();
                        System.out.println("Took:" + (s2 - s1) / 1000);
                    }
                };
                f.add(posse);
                f.validate();
                p = posse;


                for (CDecodedImage cdi : cdimages) {
                    BufferedImage bi2 = cdi.getDisplayImage(true);
                    // Images with no display image are skipped before either list is touched, so
                    // pics and bpics stay the same length.
                    if(bi2 == null)
                        continue;

                    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
                    GraphicsConfiguration gc = ge.getDefaultScreenDevice().getDefaultConfiguration();

                    // Copying into an image in the screen's own format lets the volatile copy and
                    // later scaled draws skip format conversion.
                    BufferedImage bi = gc.createCompatibleImage(bi2.getWidth(), bi2.getHeight());
                    Graphics2D g2 = bi.createGraphics();
                    g2.drawImage(bi2,0,0,null);
                    g2.dispose();
                    VolatileImage vi = gc.createCompatibleVolatileImage(bi.getWidth(), bi.getHeight(), VolatileImage.OPAQUE);
                    vi.validate(gc);
                    Graphics2D v2 = vi.createGraphics();
                    v2.drawImage(bi, null, 0, 0);
                    v2.dispose();
                    pics.add(vi);
                    bpics.add(bi);

                }


                posse.repaint();

                posse.addMouseMotionListener(new MouseMotionAdapter() {

                    public void mouseMoved(MouseEvent me) {

                        mp = me.getPoint();
                        f.repaint();
                    }
                });
                posse.addMouseWheelListener(new MouseWheelListener() {

                    public void mouseWheelMoved(MouseWheelEvent mwe) {
                        if (mwe.getWheelRotation() < 0) {
                            startscale -= .1;
                        }
                        if (mwe.getWheelRotation() > 0) {
                            startscale += .1;
                        }
                        f.repaint();
                    }
                });

                // Builds an inverting table, mapping each 8-bit value i to 255 - i: 0 becomes 255
                // and 200 becomes 55.
                short[] data = new short[256];
                for (int i = 0; i < 256; i++) {
                    data[i] = (short) (255 - i);
                }
                LookupTable lookuptable = new ShortLookupTable(0, data);
                op = new LookupOp(lookuptable, null);



            }
        });

    }

    private void PaintPics(Graphics2D g) {
        g.setRenderingHint(
                RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);


        g.setColor(Color.BLACK);
        // Only the clip region is cleared to black before the images are drawn over it.
        Rectangle r = g.getClipBounds();
        g.fillRect(r.x, r.y, r.width, r.height);

        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsConfiguration gc = ge.getDefaultScreenDevice().getDefaultConfiguration();

        int offsetX = 0;
        int offsetY = 0;
        int index = 0;

        double scale = startscale;

        for (VolatileImage vi : pics) {

            BufferedImage bi = bpics.get(index);

            // Volatile images can become incompatible or lose their contents between paints. When
            // that happens, the contents are restored from the BufferedImage at the same index.
            int valid = vi.validate(gc);
            if (valid == VolatileImage.IMAGE_INCOMPATIBLE) {
                System.out.println("GOUTS");
                vi = gc.createCompatibleVolatileImage(bi.getWidth(), bi.getHeight(), VolatileImage.OPAQUE);
            }
            if (vi.contentsLost()) {
                System.out.println("OUTS");
                Graphics2D v2 = vi.createGraphics();
                v2.drawImage(bi, null, 0, 0);
                v2.dispose();
            }

            // Draws the BufferedImage, scaled from the volatile image's size. With startscale 1
            // and 800x600 images, the first image is 800x600 at the mouse, the second 600x450 at
            // +20,+20 and the third 450x337 at +40,+40.
            g.drawImage(bi, mp.x + offsetX, mp.y + offsetY, (int) (scale * vi.getWidth()), (int) (scale * vi.getHeight()), null);


            // Prints Y or N per image to show whether its volatile copy is hardware accelerated.
            if (vi.getCapabilities().isAccelerated()) {
                System.out.print("Y");
            } else {
                System.out.print("N");
            }
            offsetX += 20;
            offsetY += 20;
            index++;
            scale *= .75;
        }

    }
}
