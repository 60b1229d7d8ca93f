/*
 * Paints a panel with a two-colour gradient taken from its background and an optional highlight
 * colour, and animates a hover glow. Entering the panel starts a Swing timer that raises
 * m_FadeCount step by step, and paintComponent blends both gradient ends toward a midtone
 * according to that count. Leaving starts a faster timer that lowers the count again. Linked
 * panels count as part of the hover area and get the same fade count copied into them on every
 * tick. A polling thread started on entry checks the pointer position and triggers the fade-out
 * when no exit event arrives.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * This class is a colored Panel that works as lightbox
 *
 */
public class GradientJPanel extends JPanel {

    Color m_Color1;
    Color m_Color2;

    /**
     * True while the pointer is taken to be over this panel or its linked panels.
     */
    boolean m_MouseOn;
    /**
     * Fade step: -1 just after entry, 0..10 while blending, above 10 a flat midtone. It is pushed
     * into linked panels on each timer tick.
     */
    int m_FadeCount;
    private Timer m_CurrentTimer;
    private Timer m_FadeOutTimer;
    private java.util.Timer m_CleanupTimer;
    /**
     * These panels widen the hover area and mirror this panel's fade. Linking only goes one way.
     */
    LinkedList<GradientJPanel> m_Linked = new LinkedList<>();
    /**
     * When true the gradient runs left to right across the width; when false it runs top to
     * bottom.
     */
    boolean m_Vert;

    /**
     * Constructor
     */
    public GradientJPanel() {
        attachMouseListener();
    }

    /**
     * Constructor for panel with a highlight color and mouse hover
     *
     * @param high
     */
    public GradientJPanel(Color high) {
        m_Color2 = high;
        attachMouseListener();
    }

    /**
     * Constructor for panel with optional mouse hover fade
     *
     * @param high
     */
    public GradientJPanel(Color high, boolean fade, boolean vert) {
        // With fade false no mouse listener is attached. The panel can still show a fade if
        // another panel has linked it, because painting reacts to m_FadeCount > 0 alone.
        m_Color2 = high;
        if (fade) {
            attachMouseListener();
        }

        m_Vert = vert;
    }

    public void linkPanel(GradientJPanel panel) {
        m_Linked.add(panel);
    }

    private void attachMouseListener() {
        addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent me) {
                m_MouseOn = true;
                repaint();

                // A running fade-in timer means this is a repeated entry, so nothing new is
                // started.
                if (m_CurrentTimer != null && m_CurrentTimer.isRunning()) {
                    return;   // defend against flickering
                }

                // defend against re-trigger, if prior fade out has not
                // been completed
                if (m_FadeCount > 0) {
                    return;
                }
                // -1 to force repaint

                m_FadeCount = -1;

                // The timer and the polling thread are created later on the event dispatch thread,
                // after any earlier fade-in timer is stopped.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (m_CurrentTimer != null && m_CurrentTimer.isRunning()) {
                            m_CurrentTimer.stop();
                        }
                        // Ticks every 100 ms. Starting from -1, the count reaches 11 after 12
                        // ticks (about 1.2 s), and the timer then stops on a flat midtone.
                        m_CurrentTimer = new Timer(100,
                                new ActionListener() {
                                    public void actionPerformed(ActionEvent ae) {
                                        m_FadeCount++;
                                        if (m_FadeCount > 10) {
                                            m_CurrentTimer.stop();
                                        }
                                        repaint();
                                        //also repaint all linked panels
                                        for (GradientJPanel p : m_Linked) {
                                            p.m_FadeCount = m_FadeCount;
                                            p.repaint();
                                        }
                                    }
                                });
                        m_CurrentTimer.start();
                        // Fallback exit detection: every 200 ms it checks whether the pointer is
                        // still inside this panel or a visible linked panel, and it ends as soon
                        // as m_MouseOn is cleared elsewhere.
                        Thread m_CleanupThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                poll:
                                while (true) {
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException ex) {
                                        // assume OK
                                    }
                                    if (!m_MouseOn) {
                                        return;
                                    }
                                    Point p = java.awt.MouseInfo.
                                            getPointerInfo().getLocation();
                                    // An exception here, such as asking a hidden linked panel for
                                    // its screen location, is printed and then treated as the
                                    // pointer being outside.
                                    try {
                                        if (isShowing() && isVisible()) {
                                            Point pp = getLocationOnScreen();
                                            Rectangle r = new Rectangle(pp,
                                                    getSize());
                                            if (r.contains(p)) {
                                                continue;
                                            }
                                            for (GradientJPanel gp : m_Linked) {
                                                if (!gp.isVisible()) {
                                                    continue;
                                                }
                                                pp = gp.getLocationOnScreen();
                                                r = new Rectangle(pp, gp.getSize());
                                                if (r.contains(p)) {
                                                    continue poll;
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace(System.out);
                                    }
                                    // mouse not over panel, wait a bit
                                    try {
                                        // Grace period of 500 ms before the exit is declared, in
                                        // case the pointer returns or mouseExited has already
                                        // handled it.
                                        Thread.sleep(500);
                                    } catch (InterruptedException ex) {
                                        // assume OK
                                    }
                                    if (!m_MouseOn) {
                                        return;
                                    }

                                    // finally, assume entry is over 
                                    // and trigger the exit event
                                    m_MouseOn = false;
                                    if (m_CurrentTimer != null && m_CurrentTimer.
                                            isRunning()) {
                                        m_CurrentTimer.stop();
                                    }
                                    startFadeOutTimer();
                                }
                            }

                        });
                        m_CleanupThread.start();
                    }
                });
            }

            public void mouseExited(MouseEvent me) {
                Point p;
                try {
                    // Uses the event's screen point, or converts the component-relative point if
                    // that call fails.
                    p = me.getLocationOnScreen();
                } catch (java.lang.Throwable e) {
                    // fall back to converting the component point
                    p = new Point(me.getX(), me.getY());
                    SwingUtilities.convertPointToScreen(p, GradientJPanel.this);
                }

                if (!GradientJPanel.this.isShowing()) {
                    return;
                }

                Point pp = GradientJPanel.this.getLocationOnScreen();
                Rectangle r = new Rectangle(pp, GradientJPanel.this.getSize());
                // An exit reported while the point is still inside the panel's own bounds, for
                // example when the pointer moves onto a child, is ignored.
                if (r.contains(p)) {
                    return;
                }
                for (GradientJPanel gp : m_Linked) {
                    if (!gp.isVisible() || !gp.isShowing()) {
                        continue;
                    }
                    pp = gp.getLocationOnScreen();
                    r = new Rectangle(pp, gp.getSize());
                    // Grows each linked panel's bounds by 2 px on every side, so crossing a small
                    // gap between adjacent panels does not end the hover.
                    r.x -= 2;
                    r.y -= 2;
                    r.width += 4;
                    r.height += 4;
                    if (r.contains(p)) {
                        return;
                    }
                }

                m_MouseOn = false;
                repaint();
                if (m_CurrentTimer != null && m_CurrentTimer.isRunning()) {
                    m_CurrentTimer.stop();
                }
                startFadeOutTimer();
            }
        });
    }

    /**
     * Any running fade-out is stopped first, so two timers never lower the count at the same time.
     */
    private void startFadeOutTimer() {
        if (m_FadeOutTimer != null && m_FadeOutTimer.isRunning()) {
            m_FadeOutTimer.stop();
        }

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                m_FadeOutTimer = new Timer(50, new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        // Steps every 50 ms. From 11 it takes 11 ticks (about 0.55 s) to reach 0,
                        // where the timer stops and the plain gradient returns.
                        m_FadeCount--;
                        if (m_FadeCount <= 0) {
                            m_FadeOutTimer.stop();
                        }
                        repaint();
                        //also repaint all linked panels
                        for (GradientJPanel p : m_Linked) {
                            p.m_FadeCount = m_FadeCount;
                            p.repaint();
                        }
                    }
                });
                m_FadeOutTimer.start();
            }
        });
    }

    /* Paint the gradient panel 
     *  */
    protected void paintComponent(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        Color color1 = getBackground();
        // The default far end is halfway between the background and its brighter variant. For grey
        // 100, brighter gives 142, so the far end is 121.
        Color color2 = color1.brighter();
        Color color3 = new Color((color1.getRed() + color2.getRed()) / 2,
                (color1.getGreen() + color2.getGreen()) / 2,
                (color1.getBlue() + color2.getBlue()) / 2);

        // A highlight colour, when given, replaces the derived far end.
        if (m_Color2 != null) {
            color3 = m_Color2;
        }

        if (m_MouseOn || m_FadeCount > 0) {
            //midtone
            Color color4 = new Color((color1.getRed() + color3.getRed()) / 2,
                    (color1.getGreen() + color3.getGreen()) / 2,
                    (color1.getBlue() + color3.getBlue()) / 2);

            // Above 10 both ends take the midtone, so the panel fills with one flat colour. At -1
            // neither branch runs and the normal gradient is painted.
            if (m_FadeCount > 10) {
                color1 = color4;
                color3 = color4;
            }
            else if (m_FadeCount >= 0) {
                // mix it gradually
                // w1 + w2 = 1
                double w1 = (10 - m_FadeCount) / 10.0;
                double w2 = m_FadeCount / 10.0;

                //first box component
                int nr = mix(color1.getRed(), w1, color4.getRed(), w2);
                int ng = mix(color1.getGreen(), w1, color4.getGreen(), w2);
                int nb = mix(color1.getBlue(), w1, color4.getBlue(), w2);
                color1 = new Color(nr, ng, nb);

                //second comp
                nr = mix(color4.getRed(), w2, color3.getRed(), w1);
                ng = mix(color4.getGreen(), w2, color3.getGreen(), w1);
                nb = mix(color4.getBlue(), w2, color3.getBlue(), w1);
                color3 = new Color(nr, ng, nb);
            }
        }
        GradientPaint gp;
        if (m_Vert) {
            gp = new GradientPaint(0, 0, color1, w, 0, color3);
        }
        else {
            gp = new GradientPaint(0, 0, color1, 0, h, color3);
        }

        Graphics2D g2d = (Graphics2D) g;
        Paint old = g2d.getPaint();
        g2d.setPaint(gp);
        g2d.fillRect(0, 0, w, h);

        g2d.setPaint(old);
        // Marking the panel non-opaque stops the inherited painting from filling the background
        // over the gradient. Opacity is restored afterwards.
        setOpaque(false);
        super.paintComponent(g);
        setOpaque(true);
    }

    private int mix(int c1, double w1, int c2, double w2) {
        // Clamps to 0..255, the range the Color constructor accepts.
        int nr = (int) (c1 * w1 + c2 * w2);
        if (nr < 0) {
            nr = 0;
        }
        if (nr > 255) {
            nr = 255;
        }
        return nr;
    }

}// Class
