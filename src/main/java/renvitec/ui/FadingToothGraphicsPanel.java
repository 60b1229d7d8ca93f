/*
 * Draws a rounded banner with a text message over the tooth graphics panel and fades it in or out.
 * A background thread moves m_curAlpha in steps of 2 toward 0 or 40 percent about 15 times a
 * second, asking for a repaint after each step. paint then draws the banner at that opacity.
 * Calling fade while a fade is already running only flips the direction of the running thread, so
 * at most one thread is started by each run of fade calls.
 */
package renvitec.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import belsatec.res.img.ResImg;

import sytavio.model.Mouth;
import sytavio.ui.DentalRecord;
import sytavio.ui.ToothGraphicsPanel;
import sytavio.view.View;

public class FadingToothGraphicsPanel extends ToothGraphicsPanel {

  // all alphas are percentages, so alpha 5 means 5 percent
  static final int MAX_ALPHA = 40;
  /**
   * With 1000 / FPS giving 66 ms per step, a full fade from 0 to 40 takes 20 steps, or about 1.3
   * seconds.
   */
  static final int MIN_ALPHA = 0;
  static final int STEP_SIZE = 2;
  static final int FPS = 15;
  
  Color m_color = Color.DARK_GRAY;
  String m_text = ResImg.SELECT_SINGLE_IMG;
  /**
   * Shown when a fade-in starts and hidden when a fade ends fully transparent, if it has been set.
   */
  JComponent m_glass;

  boolean m_fadeActive = false;

  boolean m_fadeIn = true;
  /** range 0/100 */
  int m_curAlpha = 0;

  public FadingToothGraphicsPanel(DentalRecord DR, View view, Mouth model) {
    super(DR, view, model);
  }

  public void fadeIn() {
    fade(true);
  }

  public void fadeOut() {
    fade(false);
  }

  /**
   * If a fade thread is running, only the direction flag changes and the loop reverses at its next
   * step. Otherwise a new thread is started.
   */
  public synchronized void fade(boolean in) {
    if (m_fadeActive) {
      m_fadeIn = in;
    } else {
      m_fadeIn = in;
      final Thread fadeThread = new Thread(
          new Runnable() {
            @Override
            public void run() {
              boolean hideAfterFinish = false;
              if (m_fadeIn) {
                if (m_glass != null) m_glass.setVisible(true);
              }
              try {
                // The loop stops once alpha reaches either limit. The first step runs before the
                // check, so a fade-in from 0 first goes to 2.
                do {
                  Thread.sleep(1000 / FPS);
                  if (m_fadeIn) {
                    m_curAlpha += STEP_SIZE;
                    if (m_curAlpha > MAX_ALPHA) m_curAlpha = MAX_ALPHA;
                  } else {
                    m_curAlpha -= STEP_SIZE;
                    if (m_curAlpha < MIN_ALPHA) m_curAlpha = MIN_ALPHA;
                  }
                  repaintMe();
                } while (m_curAlpha < MAX_ALPHA && m_curAlpha > MIN_ALPHA);
                // Only a fade that ended at 0 hides the glass component; one that ended at 40
                // leaves it shown.
                hideAfterFinish = m_curAlpha <= MIN_ALPHA;
              }
              catch (Exception ex) {
                ex.printStackTrace();
              }
              
              if (hideAfterFinish) { 
                if (m_glass != null) m_glass.setVisible(false);
              }
              
              m_fadeActive = false;
            }
          }
      );
      fadeThread.start();
      m_fadeActive = true;
    }
  }

  /**
   * Simply invoke a repaint() from the EDT
   */
  private void repaintMe(){
    // The fade thread is not the event dispatch thread, so the repaint is queued onto it.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        repaint();
      }
    });
  }
  
  @Override
  public void paint(Graphics g) {
    super.paint(g);
    Graphics2D g2d = (Graphics2D) g;
    // Converts the percentage to AlphaComposite's 0 to 1 range; at the maximum of 40 the banner is
    // drawn at 0.4.
    float alpha = (float) m_curAlpha / 100F;
    int type = AlphaComposite.SRC_OVER;
    AlphaComposite composite = AlphaComposite.getInstance(type, alpha);
    g2d.setComposite(composite);

    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2d.setColor(m_color);
    final int REC_HEIGHT = 60;
    final int X_OFFSET = 20;
    int x = X_OFFSET, y = getHeight() / 2;
    int w = getWidth() - 2 * X_OFFSET, h = REC_HEIGHT, arc = 30;
    g2d.fillRoundRect(x, y, w, h, arc, arc);
    // The text is skipped while fully faded out. A black copy offset by one pixel is drawn as a
    // shadow under the white text.
    if (m_curAlpha > MIN_ALPHA && m_text != null) {
      g2d.setFont(new Font("Verdana", Font.PLAIN, 30));
      FontMetrics fontMetrics = g2d.getFontMetrics();
      int textWidth = fontMetrics.stringWidth(m_text);
      x = getWidth() / 2 - textWidth / 2;
      int textHeight = fontMetrics.getHeight();
      g2d.setColor(Color.BLACK);
      g2d.drawString(m_text, x + 1, y + 1 + textHeight);
      // The white text fades four times faster than the banner, capped at 1, so at alpha 25 or
      // more it is fully opaque; at 10 it is 0.4.
      alpha = (float) (4 * m_curAlpha) / 100F;
      if (alpha > 1) alpha = 1F;
      type = AlphaComposite.SRC_OVER;
      composite = AlphaComposite.getInstance(type, alpha);
      g2d.setComposite(composite);
      g2d.setColor(Color.WHITE);
      g2d.drawString(m_text, x, y + textHeight);
    }
  }
}
