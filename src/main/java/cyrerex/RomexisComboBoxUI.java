/*
 * Builds styled combo boxes whose popup carries a soft drop shadow. createUI sets the background
 * from the enabled state and registers one shared instance as a listener, so later enable or
 * disable changes swap the background. Each combo box still receives its own UI object, which
 * supplies the arrow button, renderer and popup. The popup records its final bounds in
 * computePopupBounds. Its setVisible reuses them to capture the strips below and to the right of
 * the popup into two client properties, then redraws the layered pane into those images so they
 * hold this window's own content.
 */
package cyrerex;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;

import cyrerex.borders.RomexisPopupMenuBorder;
import cyrerex.borders.RomexisShadowPopup;
import cyrerex.icons.Icons;

public class RomexisComboBoxUI extends BasicComboBoxUI implements PropertyChangeListener
{
	public static ImageIcon m_popupArrowL = new ImageIcon(Icons.class.getResource("popuparrow_l.png"));
	public static ImageIcon m_popupArrowD = new ImageIcon(Icons.class.getResource("popuparrow_d.png"));
	public static ImageIcon m_popupArrowR = new ImageIcon(Icons.class.getResource("popuparrow_rollover.png"));
	
	private static int ll = 0;

	private static JButton button;
	
	/**
	 * This one instance serves only as the shared "enabled" listener; createUI never returns it.
	 */
	private static RomexisComboBoxUI instance = new RomexisComboBoxUI();
	
	
	public void propertyChange(PropertyChangeEvent evt)
	{
		// White when enabled and LAFConstants.COMPONENT_BACKGROUND when disabled, matching what
		// createUI sets first.
		if (evt.getPropertyName().equals("enabled"))
		{
			Boolean enabled = (Boolean) evt.getNewValue();
			Boolean enabled_old = (Boolean) evt.getOldValue();
			if (enabled != enabled_old)
			{
				JComponent c = (JComponent) evt.getSource();
				if (c != null)
				{
					if (enabled)
						c.setBackground(new Color(255, 255, 255));
					else
						c.setBackground(LAFConstants.COMPONENT_BACKGROUND);
				}
			}
		}
	}

	@Override
	protected JButton createArrowButton()
	{
		JButton button = new JButton(m_popupArrowL);
		button.setRolloverEnabled(true);
		button.setRolloverIcon(m_popupArrowR);
		
		// Gives the arrow the basic button delegate rather than the one the current look and feel
		// would install.
		ComponentUI bui = BasicButtonUI.createUI(button);
		button.setUI((ButtonUI) bui);
		
		button.setName("ComboBox.arrowButton");
		button.setOpaque(false);
		
		button.setBackground(LAFConstants.COMPONENT_BACKGROUND);
		return button;
	}

		
	@Override
	public Dimension getMinimumSize(JComponent c)
	{
		Dimension d = super.getMinimumSize(c);
		// Two pixels of extra width on top of the basic minimum.
		d.width += 2;
		return d;
	}

		
	public static ComponentUI createUI(JComponent c)
	{
		if (c.isEnabled())
			c.setBackground(new Color(255,255,255));
		else
			c.setBackground(LAFConstants.COMPONENT_BACKGROUND);
		c.addPropertyChangeListener(instance);
		RomexisLookAndFeel.setFont(c);
		c.setBorder(RomexisBorderFactory.createRoundedBorder());
		return new RomexisComboBoxUI();
	}

  protected ListCellRenderer createRenderer() {
    return new RomexisComboBoxRenderer();
  }

  public void paint(Graphics g, JComponent c) {
    Graphics2D g2d = (Graphics2D) g;
    // The hint is set before super.paint so the selected-item text is drawn with it.
    g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                         RomexisLookAndFeel.getTextAntialias());
    super.paint(g, c);
  }

  protected ComboPopup createPopup() {
    return new BasicComboPopup(comboBox) {
      // The last bounds from computePopupBounds, read by setVisible.
      Rectangle m_Size;
      // Replaces the basic popup setup: the scroller is stacked vertically inside a
      // RomexisPopupMenuBorder, and the popup is non-opaque and takes no focus.
      protected void configurePopup() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorderPainted(true);
        setBorder(new RomexisPopupMenuBorder());
        setOpaque(false);
        add(scroller);
        setDoubleBuffered(true);
        setFocusable(false);
      }

      protected Rectangle computePopupBounds(int px, int py, int pw, int ph) {
        Rectangle s = super.computePopupBounds(px, py, pw, ph);
        // Example: width 100 and border insets of 4 left and 4 right give 108, then x moves right
        // by 2 and width drops by 4, to 104.
        s.width += 8;

        Insets is = comboBox.getBorder().getBorderInsets(comboBox);
        if (is.left > 1) {
          s.x += is.left / 2;
          s.width -= is.left / 2 + is.right / 2;
        }
        m_Size = new Rectangle(s);
        return s;
      }

      // Runs on both show and hide while the combo box is on screen. If m_Size has not been set by
      // computePopupBounds, or any capture step fails, the Throwable is caught and printed, and
      // the popup's visibility still changes.
      public void setVisible(boolean f) {
        if (comboBox.isShowing()) {
          try {
            Point p = comboBox.getLocationOnScreen();
            int x = p.x + m_Size.x;
            int y = p.y + m_Size.y;
            int height = m_Size.height;
            int width = m_Size.width;
            Robot robot = new Robot();
            Rectangle RECT = new Rectangle();
            // The bottom strip is 16 pixels tall and 16 wider than the popup. The right strip is
            // 16 wide and starts at the popup's top.
            RECT.setBounds(x, y + height, width + 16, 16);
            BufferedImage hShadowBg = robot.createScreenCapture(RECT);
            RECT.setBounds(x + width, y, 16, height + 8);
            BufferedImage vShadowBg = robot.createScreenCapture(RECT);
            putClientProperty("romexis.hShadowBg", hShadowBg);
            putClientProperty("romexis.vShadowBg", vShadowBg);

            Container layeredPane = RomexisShadowPopup.getLayeredPane(comboBox);
            // Without a layered pane, the captured images are stored but never repainted, and
            // super.setVisible is skipped.
            if (layeredPane == null) {
              return;
            }
            int SHADOW_SIZE = 16;
            int layeredPaneWidth = layeredPane.getWidth();
            int layeredPaneHeight = layeredPane.getHeight();
            Point POINT = new Point();
            POINT.x = x;
            POINT.y = y;
            // The strips are recomputed in layered-pane coordinates so they can be clipped to that
            // pane. Example: a popup at pane point (300, 50), 120 wide, 200 high, in a pane 400
            // wide gives a bottom strip from x 300 with width 136, which is then cut to 100.
            SwingUtilities.convertPointFromScreen(POINT, layeredPane);
            RECT.x = POINT.x;
            RECT.y = POINT.y + height;
            RECT.width = width + SHADOW_SIZE;
            RECT.height = SHADOW_SIZE;
            if(RECT.x + RECT.width > layeredPaneWidth) {
                RECT.width = layeredPaneWidth - RECT.x;
            }
            if(RECT.y + RECT.height > layeredPaneHeight) {
                RECT.height = layeredPaneHeight - RECT.y;
            }
            if(!RECT.isEmpty()) {
              java.awt.Graphics g = hShadowBg.createGraphics();
              // The translation maps the strip's top-left corner in the layered pane onto pixel
              // (0, 0) of the captured image.
              g.translate(-RECT.x, -RECT.y);
              g.setClip(RECT);
              if(layeredPane instanceof JComponent) {
                  JComponent c = (JComponent)layeredPane;
                  boolean doubleBuffered = c.isDoubleBuffered();
                  // Double buffering is turned off so paintAll draws straight into the image
                  // graphics. The old setting is restored afterwards.
                  c.setDoubleBuffered(false);
                c.paintAll(g);
                  c.setDoubleBuffered(doubleBuffered);
              } else {
                  layeredPane.paintAll(g);
              }
              g.dispose();
            }

            // The same clip-and-repaint is applied to the right-hand strip.
            RECT.x = POINT.x + width;
            RECT.y = POINT.y;
            RECT.width = SHADOW_SIZE;
            RECT.height = height + SHADOW_SIZE;
            if(RECT.x + RECT.width > layeredPaneWidth) {
                RECT.width = layeredPaneWidth - RECT.x;
            }
            if(RECT.y + RECT.height > layeredPaneHeight) {
                RECT.height = layeredPaneHeight - RECT.y;
            }
            if(!RECT.isEmpty()) {
              java.awt.Graphics g = vShadowBg.createGraphics();
              g.translate(-RECT.x, -RECT.y);
              g.setClip(RECT);
              if(layeredPane instanceof JComponent) {
                  JComponent c = (JComponent)layeredPane;
                  boolean doubleBuffered = c.isDoubleBuffered();
                  c.setDoubleBuffered(false);
                c.paintAll(g);
                  c.setDoubleBuffered(doubleBuffered);
              } else {
                  layeredPane.paintAll(g);
              }
              g.dispose();
            }
          } catch (Throwable e) {
            e.printStackTrace(System.out);
          }
        }
        super.setVisible(f);
      }
    };
  }

}
