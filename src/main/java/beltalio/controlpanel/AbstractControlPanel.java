package beltalio.controlpanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.net.URL;
import java.util.LinkedList;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.ToolTipManager;

import garrerex.DentalUnit;

import beltalio.ScalableImage;
import beltalio.UIConstants;

/**
 *  Base class for all button panel graphics components.
 */
public abstract class AbstractControlPanel extends JPanel {

    /** The image showing which represents the button panel. */
    protected Image m_Image;

    /** An image for double buffering for smooth repainting. */
    protected Image m_BGImage;

    /** Graphics for the double buffer image. */
    protected Graphics m_BGGraphics;

    /** A list holding all button objects on the panel. */
    protected LinkedList<ControlPanelButton> m_Buttons;

    /** This counts as much seven segment displays as the controlpanel holds. */
    protected LCD[] m_Display;

    /** This counts all the LEDs of the controlpanel. */
    protected LinkedList<Led> m_Leds;

    /** Timer for blinking LEDs. */
    protected Timer m_LedTimer;

    /** A common blink interval, initialized to 300 milliseconds. */
    protected int m_BlinkInterval = 300;

    /** Timer repeating the key press while a button is held down. */
    protected Timer m_ButtonDownTimer;

    /** Saves the button down state of the mouse. */
    protected boolean m_bButtonDown = false;

    /** Repeat interval of the button down timer in milliseconds. */
    protected int m_nButtonDownLimit = 300;

    /** Saves the start time of a button press. */
    protected long m_StartTime;

    /** Counts the times, the button down timer was called. */
    protected int m_ButtonDownTimerCounter = 0;

    /** Represents the currently hit button. */
    protected ControlPanelButton m_CurrentButton;

    /** Press duration limit for a short press. */
    protected final int SHORT_PRESS_LIMIT = 400;

    /** Saves the button which was entered just the last time. */
    private ControlPanelButton m_EnteredButton;

    /** Delay for a tooltip to first time show. */
    private static final int TOOLTIP_DELAY = 1600;

    /** Delay until a tooltip disappears. */
    private static final int TOOLTIP_DISMISS_DELAY = 20000;

    /** Manager to handle the tooltips. */
    private ToolTipManager m_ToolTipManager;

    /** Prefered size of the panel. */
    protected static final int SIZE = 42;

    /** The underlying garrerex dental unit. */
    protected DentalUnit m_GarrerexUnit;

    /**
     * The no-argument constructor runs init() immediately, so subclass fields set in their own
     * constructors are not yet assigned when readImage() and createButtons() are called.
     */
    public AbstractControlPanel() {
        init();
    }

    /**
     * Creates the panel without initializing it.
     */
    public AbstractControlPanel(@SuppressWarnings("unused") int firmwareVersion) {
    }

    protected void init() {
        setOpaque(true);
        setBackground(UIConstants.COLOR_IMAGE_BACKGROUND);

        setBorder(BorderFactory.createLineBorder(UIConstants.COLOR_IMAGE_BORDER));
        setAlignmentX(0.0f);
        readImage();

        // readImage() must have set m_Image before this line; the preferred size comes from the
        // image, so a null image fails here.
        setPreferredSize(new Dimension(m_Image.getWidth(this), m_Image.getHeight(this)));
        createButtons();

        MapSelector mapListener = new MapSelector();
        addMouseListener(mapListener);
        addMouseMotionListener(mapListener);

        // The LED timer runs for the life of the panel and only repaints LEDs in state 3; steady
        // LEDs are drawn by paint().
        m_LedTimer = new Timer(m_BlinkInterval, new ActionListener() {

            public void actionPerformed(ActionEvent arg0) {
                paintBlinkingLeds();
            }
        });
        m_LedTimer.start();

        // The timer is created but not started here; mousePressed restarts it and mouseReleased
        // stops it.
        m_ButtonDownTimer = new Timer(m_nButtonDownLimit, new AbstractAction() {

            public void actionPerformed(ActionEvent arg0) {
                // The counter grows on every tick, so the reported hold time rises by the repeat
                // interval each time: with 300 ms, the third tick sends 900.
                m_ButtonDownTimerCounter++;
                if (m_bButtonDown) {
                    pressUnitKey(m_CurrentButton.getCode(), m_ButtonDownTimerCounter * m_nButtonDownLimit);
                }
            }
        });

        // set up tooltipmanager
        m_ToolTipManager = ToolTipManager.sharedInstance();
        m_ToolTipManager.setInitialDelay(TOOLTIP_DELAY);
        m_ToolTipManager.setDismissDelay(TOOLTIP_DISMISS_DELAY);
        m_ToolTipManager.setReshowDelay(TOOLTIP_DELAY);
        m_ToolTipManager.registerComponent(this);
    }

    /**
     * Method to read all necessary images for the map and initialize a height and a width.
     */
    protected abstract void readImage();

    protected abstract void createButtons();

    protected abstract void createLeds();

    protected abstract void createLCDDisplay();

    public abstract void setIndicators(Set<Integer> bitmask);

    public void setUnit(DentalUnit garrerexUnit) {
        m_GarrerexUnit = garrerexUnit;
    }

    public void resetUnit() {
        m_GarrerexUnit = null;
    }

    /**
     * Set a hex byte array to display on the seven segment displays.
     */

    public void setDisplay(byte[] displaysignals, boolean bDraw) {
        // Each input byte drives one display, so the array must not be longer than m_Display or
        // indexing fails.
        if (displaysignals != null && m_Display != null) {

            for (int i = 0; i < displaysignals.length; i++) {
                Byte b = new Byte(displaysignals[i]);
                int bvalue = b.intValue();

                // Bits 0x40 down to 0x01 map to segments 0 to 6 in that order.
                m_Display[i].setSegment(0, (bvalue & 0x40) > 0 ? 1 : 0);
                m_Display[i].setSegment(1, (bvalue & 0x20) > 0 ? 1 : 0);
                m_Display[i].setSegment(2, (bvalue & 0x10) > 0 ? 1 : 0);
                m_Display[i].setSegment(3, (bvalue & 0x08) > 0 ? 1 : 0);
                m_Display[i].setSegment(4, (bvalue & 0x04) > 0 ? 1 : 0);
                m_Display[i].setSegment(5, (bvalue & 0x02) > 0 ? 1 : 0);
                m_Display[i].setSegment(6, (bvalue & 0x01) > 0 ? 1 : 0);

                // The top bit 0x80 goes to segment 7 on display index 3 and to segment 8 on every
                // other display.
                if (i == 3)
                {
                    m_Display[i].setSegment(7, (bvalue & 0x80) > 0 ? 1 : 0);
                } else {
                    m_Display[i].setSegment(8, (bvalue & 0x80) > 0 ? 1 : 0);
                }
                m_Display[i].draw();
            }

            // The displays are drawn straight onto the screen graphics only when the panel is
            // showing, without a full repaint.
            if (isShowing() && bDraw) {
                paintDisplay(getGraphics());
            }
        }
    }

    /**
     * Set all sevensegments to zero (turned off).
     */
    public void resetDisplay() {
        if (m_Display != null) {
            for (int i = 0; i < m_Display.length; i++) {
                m_Display[i].clear();
            }
        }
    }

    /**
     * Make sure all leds are set to off initially.
     */
    protected void resetLeds() {
        if (m_Leds != null) {
            for (Led led : m_Leds) {
                // State 0 is off, 1 is steady on and 3 is blinking; paintLeds and
                // paintBlinkingLeds test for these values.
                led.m_State = 0;
            }
        }
    }

    /**
     * Sets one LED to on or blinking with color.
     * 
     * @param ledID the unique led id.
     * @param color the led color.
     * @param blink set to true means a blinking led, false an always on led.
     */
    protected void setLed(int ledID, Color color, boolean blink) {
        if (m_Leds != null) {
            for (Led led : m_Leds) {
                // Every LED with a matching id is updated, not just the first one.
                if (led.m_ID == ledID) {
                    led.m_Color = color;
                    if (blink) {
                        led.m_State = 3;
                    } else {
                        led.m_State = 1;
                    }

                }
            }
        }
    }

    protected static Image getImage(URL url) {
        BufferedImage image = null;
        // Read an image
        image = (BufferedImage) ScalableImage.getImage(url);
        return image;
    }

    public void update(Graphics g) {
        // The back buffer is created once at the first size and not recreated when the panel is
        // later resized.
        if (m_BGImage == null) {
            // First time
            m_BGImage = createImage(getWidth(), getHeight());
            m_BGGraphics = m_BGImage.getGraphics();
        }
        // First fill the background.
        m_BGGraphics.setColor(UIConstants.COLOR_IMAGE_BACKGROUND);
        m_BGGraphics.fillRect(0, 0, getWidth(), getHeight());
        // Paint the image.
        paint(m_BGGraphics);
        g.drawImage(m_BGImage, 0, 0, this);
    }

    /**
     * Paints the control panel.
     */
    public void paint(Graphics g) {
        super.paint(g);
        if (m_Image == null) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g;
        // draw the background image
        g2.drawImage(m_Image, 0, 0, this);

        // paint active buttons which are not under the mouse
        for (ControlPanelButton button : m_Buttons) {
            if (button.m_bActive && !button.m_bEntered) {
                button.setState(g, false);
            }
        }

        // paint the button under the mouse
        for (ControlPanelButton button : m_Buttons) {
            if (button.m_bEntered) {
                button.setState(g, true);
            }
        }

        // The displays, LEDs and border are painted after the buttons so they stay visible over
        // button images.
        paintDisplay(g);
        paintLeds(g);
        paintBorder(g);
    }

    /**
     * Cut out a part of the background image of the button panel.
     * <p>
     * Can be used to aquire cropped images for the lcd backgrounds.
     */
    public Image getCroppedImage(int x, int y, int w, int h) {
        Image img = createImage(new FilteredImageSource(m_Image.getSource(), new CropImageFilter(x, y, w, h)));
        return img;
    }

    /**
     * Lets all lcd displays paint their current content.
     * 
     * @param g the graphics context to paint on.
     */
    protected void paintDisplay(Graphics g) {
        if (m_Display != null) {
            for (int i = 0; i < m_Display.length; i++) {
                m_Display[i].paint(g);
            }
        }
    }

    /**
     * Lets all blinking LED objects paint their current color.
     */
    protected void paintBlinkingLeds() {
        if (isShowing()) {
            if (m_Leds != null) {
                Graphics2D g2 = (Graphics2D) getGraphics();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                for (Led led : m_Leds) {
                    // Each tick toggles m_bVisible, so a blinking LED alternates between its color
                    // and COLOR_OFF every m_BlinkInterval ms.
                    if (led.m_State == 3) {
                        if (led.m_bVisible) {
                            g2.setColor(led.m_Color.darker());
                            g2.draw(led);
                            g2.setColor(led.m_Color);
                            g2.fill(led);
                        } else {
                            g2.setColor(Led.COLOR_OFF);
                            g2.draw(led);
                            g2.fill(led);
                        }
                        led.m_bVisible = !led.m_bVisible;
                    }
                }
            }
        }
    }

    /**
     * Lets all Leds paint their current color.
     * 
     * @param g the graphics context to paint on.
     */
    protected void paintLeds(Graphics g) {
        Graphics2D g2 = ((Graphics2D) g);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        if (m_Leds != null) {
            for (Led led : m_Leds) {
                // Any state other than 1, including blinking state 3, is drawn as off here; the
                // blink timer paints blinking LEDs in between.
                if (led.m_State == 1) {
                    g2.setColor(led.m_Color.darker());
                    g2.draw(led);
                    g2.setColor(led.m_Color);
                    g2.fill(led);
                } else {
                    g2.setColor(Led.COLOR_OFF);
                    g2.draw(led);
                    g2.fill(led);
                }
            }
        }
    }

    /**
     * Method to update a buttons image whenever its active state changes.
     * 
     * @param img the button image.
     * @param infoflags passed on to the imageUpdate method.
     * @param x the x coordinate of the button.
     * @param y the y coordinate of the button.
     * @param w the width of the button.
     * @param h the height of the button.
     */
    public boolean updateMapArea(Image img, int infoflags, int x, int y, int w, int h) {
        return imageUpdate(img, infoflags, x, y, w, h);
    }

    /**
     * Pushes a key button hit
     * 
     * @param button the key code.
     * @param time the press time.
     */
    protected void pressUnitKey(int button, int time) {
        // Without a unit attached, key presses and releases are ignored.
        if (m_GarrerexUnit == null) {
            return;
        }
        m_GarrerexUnit.pressKey(button, time);
    }

    /**
     * Released a key button hit
     */
    protected void releaseUnitKey() {
        if (m_GarrerexUnit == null) {
            return;
        }
        m_GarrerexUnit.releaseKey();
    }

    /**
     * Presents a multiline tooltip for the hovered button.
     * 
     */
    public String getToolTipText(MouseEvent event) {
        if (m_EnteredButton != null) {
            StringBuffer buffer = new StringBuffer();
            // The text is wrapped in HTML so Swing can show it on more than one line.
            buffer.append("<html><p>");
            buffer.append(m_EnteredButton.getToolTipText());
            buffer.append("</p>");
            buffer.append("</html>");
            return buffer.toString();
        }
        return null;
    }

    /**
     * This matches both the code and the press time, because the same code can belong to a
     * short-press button and a long-press button.
     */
    protected ControlPanelButton getButton(int action, int pressTime) {
        for (ControlPanelButton btn : m_Buttons) {
            if (btn.getCode() == action
                // distinction between long or short push of key
                && (btn.getPressTime() == pressTime)) {
                return btn;
            }
        }
        return null;
    }

    /**
     * This returns the first button with the given code, whatever its press time.
     */
    protected ControlPanelButton getButton(int action) {
        for (ControlPanelButton btn : m_Buttons) {
            if (btn.getCode() == action) {
                return btn;
            }
        }
        return null;
    }

    /**
     * Change the button user rights. Does nothing by default.
     * 
     * @param newUserRights user rights bitmask.
     */
    public void setUserRights(int newUserRights) {
    }

    /**
     * Reacts on mouse events (hover/click).
     * 
     */
    class MapSelector implements MouseListener, MouseMotionListener {

        public void mouseClicked(MouseEvent evt) {
        }

        /**
         * Only the first button that contains the point is pressed; the loop stops there.
         */
        public void mousePressed(MouseEvent e) {
            int x = e.getX();
            int y = e.getY();
            for (ControlPanelButton button : m_Buttons) {
                if (button.contains(x, y)) {
                    button.press();
                    m_StartTime = e.getWhen();
                    m_ButtonDownTimerCounter = 0;
                    m_CurrentButton = button;
                    m_bButtonDown = true;

                    m_ButtonDownTimer.restart();

                    // The first key press is sent at once with the button's own press time; the
                    // timer then repeats it.
                    pressUnitKey(m_CurrentButton.getCode(), m_CurrentButton.getPressTime());

                    break;
                }
            }
        }

        public void mouseReleased(MouseEvent e) {
            // used for press and release
            if (m_bButtonDown) {
                m_CurrentButton.lift();
            }
            m_ButtonDownTimer.stop();
            releaseUnitKey();
            m_bButtonDown = false;
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
            boolean bRepaint = false;
            for (ControlPanelButton button : m_Buttons) {
                if (button.m_bActive) {
                    button.m_bEntered = false;
                    bRepaint = true;
                }
            }
            if (bRepaint) {
                repaint();
            }
        }

        public void mouseDragged(MouseEvent evt) {
        }

        public void mouseMoved(MouseEvent evt) {
            int x = evt.getX();
            int y = evt.getY();
            boolean bRepaint = false;

            m_EnteredButton = null;
            for (ControlPanelButton button : m_Buttons) {
                if (button.contains(x, y)) {
                    button.m_bEntered = true;
                    m_EnteredButton = button;
                } else {
                    button.m_bEntered = false;
                }
                // A repaint is requested whenever a button's hover flag differs from its active
                // flag.
                if (button.m_bActive != button.m_bEntered) {
                    bRepaint = true;
                }
            }

            if (bRepaint) {
                repaint();
            }
        }
    }
}
