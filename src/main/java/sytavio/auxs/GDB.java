/*
 * Debug drawing window. init creates a small JFrame at a fixed screen position with Swing double
 * buffering turned off, and the static draw methods then paint straight onto its content pane's
 * Graphics. Every drawing call and wait returns at once until init has run, because gdbf stays
 * null.
 */
package sytavio.auxs;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.RepaintManager;

public class GDB
{
  public static JFrame gdbf;

  public static void init()
  {
    gdbf = new JFrame();
    // With double buffering off for this frame's repaint manager, painting goes directly to the
    // screen rather than through an offscreen buffer.
    RepaintManager.currentManager(gdbf).setDoubleBufferingEnabled(false);
    gdbf.setBounds(1100, 0, 100, 620);
    gdbf.setVisible(true);
  }

  static void clear()
  {
    if (gdbf == null)
      return;

    getGraphics().clearRect(0, 0, 1000, 1000);
  }

  /**
   * Busy-waits by polling the clock until time milliseconds have passed, holding the calling
   * thread the whole time. It then wipes the window so the next drawing starts blank.
   */
  public static void wait(int time)
  {
    if (gdbf == null)
      return;

    long t, timeStart = System.currentTimeMillis();
    do
    {
      t = System.currentTimeMillis();
    } while (t - timeStart < time);

    GDB.clear();
  }

  private static Graphics getGraphics()
  {
    return gdbf.getContentPane().getGraphics();
  }

  public static void drawImage(BufferedImage image, int x, int y, int w, int h)
  {
    if (gdbf == null)
      return;

    // A zero width or height means the image's own size is used for that dimension.
    if (h == 0)
      h = image.getHeight();
    if (w == 0)
      w = image.getWidth();
    getGraphics().drawImage(image, x, y, w, h, null);
  }

  /**
   * pixels must hold at least w*h packed RGB ints in row-major order. The scanline stride w means
   * row r starts at index r*w.
   */
  public static void drawPixels(int[] pixels, int x, int y, int w, int h)
  {
    if (gdbf == null)
      return;

    BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    im.setRGB(0, 0, w, h, pixels, 0, w);
    getGraphics().drawImage(im, x, y, w, h, null);
  }

  public static void drawString(String str, int x, int y)
  {
    if (gdbf == null)
      return;

    getGraphics().drawString(str, x, y);
  }
}
