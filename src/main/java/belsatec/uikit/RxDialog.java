package belsatec.uikit;

import java.awt.AWTException;
import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.RxHelp;

import cyrerex.LAFConstants;
import cyrerex.RomexisLAFUtil;
import cyrerex.RomexisLookAndFeel;

import ralradex.res.RxText;

/**
 * Root class derivative for all dialogs in application.
 */
public abstract class RxDialog extends JDialog {

    /** Dialog "OK". */
    public static final int IDOK = 0;
    /** Dialog "Cancel". */
    public static final int IDCANCEL = 2;
    /** Dialog user defined. */
    public static final int IDOTHER = 3;

    /** Fixed titlebar texts */
    public static final String ROMEXIS_TITLE = "Nordvale Romexis";
    public static final String CLINIC_CARE_TITLE = "Nordvale Romexis Clinic Edition";
    public static final String VIEWER_TITLE = "Nordvale Romexis Viewer";
    public static final String CALIB_APP_TITLE = "Nordvale Device Tool";
    /** Default titlebar text. */
    public static final String DEFAULT_TITLE = "Nordvale Romexis";
    /** Application wide content for dialog title bar - set to one of fixed titles during initialization. */
    public static String m_DialogTitle = DEFAULT_TITLE;

    protected static final int TITLEBAR_HEIGHT = 30;

    protected int m_ReturnValue = IDOK;

    /** help button availability */
    private static boolean m_HelpEnabled = true;

    /** dialog dirty - set to true if field content is modified */
    protected boolean m_bIsDirty = false;

    /** Fields checked by isDirty() and cleared by clearFields(). */
    protected JComponent[] m_Fields = null;

    /** OK button. */
    protected JButton m_ButtonOK;
    /** Cancel button. */
    protected JButton m_ButtonCancel;
    /** Help button */
    protected JButton m_ButtonHelp;

    private String m_HelpText;
    private String m_Title;
    private JPanel m_HelpPanel;
    private JLabel m_HelpLabel;
    protected JLabel m_TitleLabel;
    private boolean m_LargeTitle;

    private boolean m_IsBlack;
    private boolean m_Focusable;
    private boolean m_TransparencySupported;
    private boolean m_ShapeSupported;
    private BufferedImage m_ScreenBackground;
    public JPanel m_OutermostPanel;
    public JPanel m_TitlePanel;
    public JButton m_CloseButton;
    private JComponent[] m_CustomButtons;
    protected RxAdapter m_CloseListener;
    public JPanel m_DeviationPanel;
    protected JPanel m_ButtonPanel;
    public float m_Transparency = 0.85f;

    public RxDialog(Frame frameOwner, String title, boolean modal) {
        super(frameOwner, title, modal);
        m_LargeTitle = false;
        initDlg(frameOwner, title);
    }

    public RxDialog(Dialog owner, String title, boolean modal) {
        super(owner, title, modal);
        m_LargeTitle = false;
        initDlg(owner, title);
    }

    public RxDialog(Frame frameOwner, String title, boolean modal, boolean largetitle) {
        // The window bar shows the application-wide title; the given title is kept for the body
        // label or the black title bar.
        super(frameOwner, m_DialogTitle, modal);
        m_LargeTitle = largetitle;
        initDlg(frameOwner, title);
    }

    public RxDialog(Frame frameOwner, String title, boolean modal, boolean largetitle, boolean isBlack) {
        super(frameOwner, m_DialogTitle, modal);
        m_LargeTitle = largetitle;
        m_IsBlack = isBlack;
        initDlg(frameOwner, title);
    }

    public RxDialog(Dialog owner, String title, boolean modal, boolean largetitle) {
        super(owner, m_DialogTitle, modal);
        m_LargeTitle = largetitle;
        initDlg(owner, title);
    }

    public RxDialog(Dialog owner, String title, boolean modal, boolean largetitle, boolean isBlack) {
        super(owner, m_DialogTitle, modal);
        m_LargeTitle = largetitle;
        m_IsBlack = isBlack;
        initDlg(owner, title);
    }

    public RxDialog(Frame owner, boolean modal, boolean isFullTransparent) {
        super(owner, m_DialogTitle, modal);
        initDlg(owner);
    }

    public RxDialog(Window owner, String title, boolean modal, boolean largetitle) {
        // This variant always uses the fixed ROMEXIS_TITLE for the window bar, whatever
        // m_DialogTitle is set to.
        super(owner, ROMEXIS_TITLE, modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
        m_LargeTitle = largetitle;
        initDlg(owner, title);
    }

    // Window dragging state for undecorated dialogs
    int nLocX = 0;
    int nLocY = 0;
    Point orig = null;
    Point loca = null;

    @Override
    public void setFocusable(final boolean focusable) {
        // Only stores the flag; the window's focusability is applied after the fade-in in
        // componentShown, not here.
        m_Focusable = focusable;
    }

    private void initDlg(Container owner, String title) {
        m_Focusable=true;
        m_Title=title;
        // Build main container by adding vertical BoxLayout
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
        setLocationRelativeTo(owner);
        setResizable(false);
        // closing the window is routed to onCancel()
        m_CloseListener = new RxAdapter();
        addWindowListener(m_CloseListener);
        // DISPOSE_ON_CLOSE is set as well as the RxAdapter, so closing disposes the window even if
        // onCancel is overridden without disposing.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        if(m_IsBlack)
        {
            // remove the default shadow.
            final JRootPane root = getRootPane();
            root.putClientProperty("Window.shadow", Boolean.FALSE);
            setFocusableWindowState(false);
            setUndecorated(true);
            setBackground(Color.BLACK);
            getContentPane().setBackground(Color.BLACK);
            addMouseMotionListener(new MouseMotionAdapter() {
                public void mouseMoved(final MouseEvent me) {
                    // Drag origin is recorded only while the pointer is over the outer panel.
                    // Moving outside clears orig, which disables dragging from there.
                    if (m_OutermostPanel.getBounds().contains(me.getPoint())) {
                        Point conv=new Point(me.getPoint());
                        SwingUtilities.convertPointToScreen(conv, m_OutermostPanel);
                        orig = conv;
                        loca = getLocation();
                    } else {
                        orig = null;
                    }
                };
                public void mouseDragged(final MouseEvent me) {
                    Point conv=new Point(me.getPoint());
                    SwingUtilities.convertPointToScreen(conv, m_OutermostPanel);
                    final Point curp = conv;
                    // Both the origin and the window location are captured at the last mouse move.
                    // The new position is that old location plus the pointer's screen offset since
                    // then.
                    if (orig != null) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                // orig is checked again because a mouse move may clear it before
                                // this queued task runs.
                                if (orig!=null) {
                                    nLocX = loca.x - (orig.x-curp.x);
                                    nLocY = loca.y - (orig.y-curp.y);
                                    setLocation(nLocX, nLocY);
                                }
                            };
                        });
                    }
                };
            });

            // Setup transparency and window shape support, if available.
            // com.sun.awt.AWTUtilities is accessed by reflection.
            m_ShapeSupported = false;
            m_TransparencySupported = false;
            // com.sun.awt.AWTUtilities is looked up reflectively, so the code compiles and runs
            // where that class is absent. Any failure simply leaves the matching flag false.
            try {
                Class<?> awtUtilitiesClass = Class.forName("com.sun.awt.AWTUtilities");
                // Set default transparency value
                Method mSetWindowOpacity = awtUtilitiesClass.getMethod("setWindowOpacity", Window.class, float.class);
                // Opacity starts at 0 so the dialog is invisible until componentShown fades it in.
                mSetWindowOpacity.invoke(null, this, 0.00f);
                // Set only after the opacity call succeeded. m_ShapeSupported below is set only
                // when transparency also worked.
                m_TransparencySupported = true;
                // Apply the shape to the window
                Method mSetWindowShape = awtUtilitiesClass.getMethod("setWindowShape", Window.class, Shape.class);
                // The size at this point is whatever the window has before packing. The resize
                // listener below reapplies the rounded shape whenever the size changes.
                Shape shape = new RoundRectangle2D.Float(0,0, getWidth(), getHeight(), 15, 15);
                mSetWindowShape.invoke(null, this, shape);
                m_ShapeSupported = true;
            } catch (final Throwable ex) { }

            if (m_ShapeSupported)
            {
                addComponentListener(new ComponentAdapter() {
                    public void componentResized(final ComponentEvent ce) {
                        Shape shape=null;
                        // Redefine shape area for the default state (when frame size changed)
                        shape = new RoundRectangle2D.Float(0,0, getWidth(), getHeight(), 15, 15);
                        try {
                            Class<?> awtUtilitiesClass = Class.forName("com.sun.awt.AWTUtilities");
                            Method mSetWindowShape = awtUtilitiesClass.getMethod("setWindowShape", Window.class, Shape.class);
                            // Failures are ignored, so a resize then keeps the previous shape.
                            mSetWindowShape.invoke(null, RxDialog.this, shape);
                        } catch (final Throwable ex) { }
                    };
                });
            } // if( m_ShapeSupported)
            
            if(m_TransparencySupported)
            {
                addComponentListener(new ComponentAdapter() {
                    public void componentShown(final ComponentEvent ce) {
                        try {
                            // Fades in through 0.1, 0.25, 0.4, 0.55, 0.7 and 0.85 with a 10 ms
                            // pause between steps. With the default 0.85 the last step lands at or
                            // near the target. Float rounding can leave the loop just below an
                            // exact value.
                            for (float t = 0.1f; t <=m_Transparency; t += 0.15f) {
                                setTransparency(t);
                                Thread.sleep(10);
                            }
                            // The 0.15 steps never reach exactly 1.0, so a fully opaque target is
                            // set explicitly after the loop.
                            if(m_Transparency==1) {
                                setTransparency(1.0f);
                            }
                            // Black dialogs start as non-focusable windows. Focus is only enabled
                            // after the fade, and only if setFocusable(true) has not been
                            // overridden with false.
                            if(m_Focusable) {
                                setFocusableWindowState(true);
                            }
                        } catch (final Exception e) { }
                    }
                });
            }
            
            // Without native support the painted screen capture depends on the window position, so
            // every move forces a repaint.
            if (!m_TransparencySupported || !m_ShapeSupported)
            {
                //fail safe for systems that doesn't support transparency and shaping
                addComponentListener(new ComponentAdapter() {
                    public void componentMoved(final ComponentEvent ce) {
                        repaint();
                    }
                });
            } // if( !(m_TransparencySupported && m_ShapeSupported))
            
            // paint the visible area dark blue
            m_OutermostPanel = new JPanel() {
                public void paint(final Graphics g) {
                    Graphics2D g2d = (Graphics2D) g;
                    int w=0,h=0;
                    Point p=null;
                    // on systems that doesn't support transparency and shaping we must draw the captured screen image in order to produce the translucent effect.
                    if (!m_ShapeSupported || !m_TransparencySupported) {
                        if (m_ScreenBackground!=null) {
                            w = RxDialog.this.getWidth();
                            h = RxDialog.this.getHeight();
                            p = RxDialog.this.getLocationOnScreen();
                            g.drawImage(m_ScreenBackground, 0, 0, w, h, p.x, p.y, p.x + w, p.y + h, null);
                        }
                    }
                    //background
                    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g.setColor(new Color(25,25,40));
                    g.fillRoundRect(0,0, getWidth(), getHeight(), 16,16);
                    paintBorder(g);
                    paintChildren(g);
                    // A second 15% copy of the captured screen is blended over the painted
                    // content, clipped to a rounded rectangle. It runs only when the capture
                    // exists and opacity is not 1. w, h and p come from the first block, which
                    // runs under the same conditions.
                    if(!m_TransparencySupported && m_ScreenBackground!=null && m_Transparency!=1)
                    {
                        Composite oldc=((Graphics2D)g).getComposite();
                        g2d.setComposite(AlphaComposite.getInstance( AlphaComposite.SRC_OVER, .15f ) );
                        Shape oldclip=g2d.getClip();
                        Shape shape = new RoundRectangle2D.Float(0,0, RxDialog.this.getWidth(), RxDialog.this.getHeight(), 19, 19);
                        g2d.setClip(shape);
                        g.drawImage(m_ScreenBackground, 0, 0, w, h, p.x, p.y, p.x + w, p.y + h, null);
                        g2d.setClip(oldclip);
                        ((Graphics2D)g).setComposite(oldc);
                    }
                }
            };
            m_OutermostPanel.setLayout(new BoxLayout(m_OutermostPanel, BoxLayout.Y_AXIS));
            m_OutermostPanel.setAlignmentX(LEFT_ALIGNMENT);
            m_OutermostPanel.setAlignmentY(TOP_ALIGNMENT);
            m_OutermostPanel.setOpaque(true);
            getContentPane().add(m_OutermostPanel);

            m_OutermostPanel.setBackground(new Color(25,25,40));
            m_OutermostPanel.setBorder(RoundedBorder.createRoundedBorder(16, 1.0f, new Color(155,155,170)));

            // displays the titlebar
            m_TitlePanel = new JPanel() {
                public void paintComponent(final Graphics g) {
                    ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    //background
                    g.setColor(new Color(15,15,30));
                    // The fill extends TITLEBAR_HEIGHT below the panel. Only the top corners are
                    // rounded inside the visible area; the bottom is clipped square.
                    g.fillRoundRect(1,1, m_TitlePanel.getWidth()-2, m_TitlePanel.getHeight()+TITLEBAR_HEIGHT, 16,16);
                    super.paintComponent(g);
                }
            };
            final Color darkGrayBlue = new Color(59,59,74);
            m_TitlePanel.setLayout(new BoxLayout(m_TitlePanel, BoxLayout.X_AXIS));
            m_TitlePanel.setAlignmentX(LEFT_ALIGNMENT);
            m_TitlePanel.setAlignmentY(TOP_ALIGNMENT);
            m_TitlePanel.setBackground(Color.BLACK);
            m_TitlePanel.setOpaque(false);
            //icon and titlebar
            m_TitlePanel.add(Box.createHorizontalGlue());
            final Border inner = BorderFactory.createEmptyBorder(4,4,4,4);
            final Border outer = BorderFactory.createMatteBorder(0, 0, 1, 0, darkGrayBlue);
            m_TitlePanel.setBorder(BorderFactory.createCompoundBorder(outer, inner));

            // app title
            final JLabel tl = new JLabel(title);
            tl.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
            tl.setOpaque(false);
            tl.setForeground(Color.LIGHT_GRAY);
            m_TitlePanel.add(tl);
            m_TitlePanel.add(Box.createHorizontalGlue());
            //close button
            final Icon icon=ResImg.loadIcon("i_image_close_16.png");
            m_CloseButton = new JButton(icon);
            m_CloseButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
            m_CloseButton.setRolloverIcon(ResImg.loadIcon("i_image_close_16_h.png"));
            m_CloseButton.setRolloverSelectedIcon(ResImg.loadIcon("i_image_close_16_s.png"));
            m_CloseButton.setSelectedIcon(ResImg.loadIcon("i_image_close_16_s.png"));
            m_CloseButton.setPressedIcon(ResImg.loadIcon("i_image_close_16_s.png"));
            m_CloseButton.setOpaque(false);
            // The close button is fixed to the icon size, so BoxLayout neither stretches nor
            // shrinks it.
            final Dimension cbsize= new Dimension(icon.getIconWidth(), icon.getIconHeight());
            m_CloseButton.setMinimumSize(cbsize);
            m_CloseButton.setPreferredSize(cbsize);
            m_CloseButton.setMaximumSize(cbsize);
            m_CloseButton.setSize(cbsize);
            m_CloseButton.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent ae) {
                    onCancel();
                }
            });
            m_TitlePanel.add(m_CloseButton);
            m_OutermostPanel.add(m_TitlePanel);

            // Check if dialog has help text and show information if this is the case
            final JPanel helpPanel = new JPanel();
            helpPanel.setAlignmentX(LEFT_ALIGNMENT);
            helpPanel.setAlignmentY(TOP_ALIGNMENT);
            helpPanel.setLayout(new BoxLayout(helpPanel, BoxLayout.X_AXIS));
            helpPanel.setOpaque(false);
            helpPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 2, 8));
            m_HelpLabel = new JLabel();
            m_OutermostPanel.add(helpPanel);
            helpPanel.add(m_HelpLabel);
            PanelFactory.setDockedLookAndFeel(m_HelpLabel);

            // m_HelpText is still null during construction unless set earlier, so the help row
            // starts hidden until setHelpText supplies text.
            if (m_HelpText != null)
                m_HelpLabel.setText(m_HelpText);
            else
                helpPanel.setVisible(false);
            m_HelpPanel = helpPanel;
        }
    }

    private void initDlg(Container owner) {
        // Build main container by adding horizontal BoxLayout
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.X_AXIS));
        setLocationRelativeTo(owner);
        setResizable(false);
        // closing the window is routed to onCancel()
        m_CloseListener = new RxAdapter();
        addWindowListener(m_CloseListener);
        // Closing here does nothing by default; RxAdapter still routes the close request to
        // onCancel().
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        // remove the default shadow.
        final JRootPane root = getRootPane();
        root.putClientProperty("Window.shadow", Boolean.FALSE);
        setFocusableWindowState(false);
        setUndecorated(true);

        final JPanel cont = (JPanel) getContentPane();
        cont.setOpaque(false);

        m_DeviationPanel = new JPanel();
        m_DeviationPanel.setLayout(new BoxLayout(m_DeviationPanel, BoxLayout.Y_AXIS));
        m_DeviationPanel.setAlignmentX(LEFT_ALIGNMENT);
        m_DeviationPanel.setAlignmentY(TOP_ALIGNMENT);
        cont.add(m_DeviationPanel);
    }

    /**
        A method that must be called to change the transparency level of a
        dialog. The window must be visible in order to see the effect.
    */
    public void setTransparency(final float alpha) {
        try {
            // com.sun.awt.AWTUtilities is accessed by reflection
            Class<?> awtUtilitiesClass = Class.forName("com.sun.awt.AWTUtilities");
            Method mSetWindowOpacity = awtUtilitiesClass.getMethod("setWindowOpacity", Window.class, float.class);
            mSetWindowOpacity.invoke(null, this, alpha);
        } catch (final Exception e) { }
    }

    @Override
    public void setVisible(final boolean flag) {
        // Without native opacity or shaping, the whole screen is captured once before the first
        // show. The panel paints that image behind itself to imitate translucency. Later calls
        // reuse the first capture.
        if (m_IsBlack && (!m_TransparencySupported || !m_ShapeSupported) && m_ScreenBackground==null) {
            // capture the screen once for systems that doesn't support transparency and shaping
            Robot r = null;
            try {
                r = new Robot();
                Rectangle scr = new Rectangle(UITools.getScreenSize(this));
                m_ScreenBackground = r.createScreenCapture(scr);
            } catch (final AWTException ex) { }
        } else if (m_IsBlack) {
            // start fully transparent; componentShown fades the dialog in
            setTransparency(0.00f);
        }
        super.setVisible(flag);
    }

    /**
     * Disables close button so that this dialog cannot be closed.
     */
    public void disableClose() {
        // With the listener removed and DO_NOTHING_ON_CLOSE set, the window close request has no
        // effect at all.
        removeWindowListener(m_CloseListener);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    }

    /**
     * Enables close button.
     */
    public void enableClose() {
        // Must only follow disableClose; calling it twice registers the adapter twice and calls
        // onCancel twice per close.
        addWindowListener(m_CloseListener);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /**
     * Gets the return value for modal dialog.
     */
    public final int getReturnValue() {
        return m_ReturnValue;
    }

    /**
     * Sets help text at dialog top
     */
    public void setHelpText(final String h) {
        m_HelpText = h;
        if (m_HelpLabel != null) {
            // Makes the help row visible once text exists. A later null does not hide it again;
            // only the label is cleared.
            if (h != null && m_HelpPanel != null)
                m_HelpPanel.setVisible(true);
            m_HelpLabel.setText(m_HelpText);
        }
    }

    /** Calling this method changes application wide dialog title. */
    public static void setDialogTitleToRomexis() {
        m_DialogTitle = ROMEXIS_TITLE;
    }

    /** Calling this method changes application wide dialog title. */
    public static void setDialogTitleToClinicCare() {
        m_DialogTitle = CLINIC_CARE_TITLE;
    }

    /** Calling this method changes application wide dialog title. */
    public static void setDialogTitleToCalibApp() {
        m_DialogTitle = CALIB_APP_TITLE;
    }

    /** Calling this method changes application wide dialog title. */
    public static void setDialogTitleToViewer() {
        m_DialogTitle = VIEWER_TITLE;
    }

    /** Enables help usage. */
    public static void setHelpEnabled(boolean enabled) {
        m_HelpEnabled = enabled;
    }


    /**
     * Sets the title of the dialog. When a large title label exists, the window title
     * shows the application wide title and the label shows the given one.
     */
    public void setTitle(final String t) {
        // With a large title label, the window bar keeps the application-wide title and the label
        // shows t.
        if (m_TitleLabel != null)
            super.setTitle(m_DialogTitle);
        else
            super.setTitle(t);
        m_Title=t;
        if(m_TitleLabel != null) m_TitleLabel.setText(m_Title);
    }

    /**
     * Sets the title shown in the dialog body.
     */
    public void setBodyTitle(final String title) {
        m_Title=title;
        if(m_TitleLabel != null) m_TitleLabel.setText(m_Title);
    }

    /**
     * Resizes the dialog depending on the parent frame.
     *
     * @param frameOwner The frame of which the size of the dialog will be affected by.
     * @param nMinWidth Minimum width of the dialog.
     * @param nMinHeight Minimum height of the dialog.
     */
    public final Rectangle resizeWithOwner(final Frame frameOwner, final int nMinWidth, final int nMinHeight) {
        final Rectangle rect = new Rectangle(frameOwner.getBounds());
        final Insets insets = getInsets();
        // Shrinks the owner's bounds on each side by its inset total plus 5 pixels. With insets of
        // 4 on every side, an 800x600 owner becomes 774x574, since each side loses 13.
        rect.grow(-(insets.left + insets.right + 5), -(insets.top + insets.bottom + 5));
        // A minimum larger than the shrunk size widens the rectangle back out. With a 774-wide
        // rect and nMinWidth 900, dx is 126 and each side grows by 63. An odd difference loses one
        // pixel to the integer halving.
        int dx = nMinWidth - rect.width;
        if (dx < 0)
            dx = 0;
        int dy = nMinHeight - rect.height;
        if (dy < 0)
            dy = 0;
        if (dx > 0 || dy > 0)
            rect.grow(dx / 2, dy / 2);
        setBounds(rect);
        // Centering on the owner after setBounds keeps the computed size and moves only the
        // location.
        setLocationRelativeTo(frameOwner);
        // A copy is returned, so callers cannot change the rectangle used for the bounds.
        return new Rectangle(rect);
    }


    /**
     * Resizes the dialog.
     *
     * @param source The Component from where the window position is taken
     * @param w Width for the dialog
     * @param h Height for the dialog
     */
    public final void resizeDlg(Component source, final int w, final int h) {
        final Rectangle rect = new Rectangle(getBounds());
        rect.width = w;
        rect.height = h;
        setBounds(rect);
        if (source != null)
            setLocationRelativeTo(source);
    }

    /**
     * Returns true if the user has modified any of the fields.
     */
    public boolean isDirty() {
        if (m_Fields != null) {
            // Stops at the first dirty field. m_bIsDirty is never reset here, so once dirty, the
            // dialog stays dirty. Only RxTextField entries are examined; other types are ignored.
            for (int n = 0; n < m_Fields.length && !m_bIsDirty; n++) {
                if (m_Fields[n] != null && m_Fields[n] instanceof RxTextField)
                    if (((RxTextField)m_Fields[n]).isDirty())
                        m_bIsDirty = true;
            }
        }
        return m_bIsDirty;
    }

    /**
     * Clear all related components on the frame.
     */
    public void clearFields() {
        if (m_Fields != null) {
            // Text components are emptied, combo boxes set to no selection (-1), and DateComboBox
            // to date value 0. Null entries and other types are skipped.
            for (int n = 0; n < m_Fields.length; n++) {
                if (m_Fields[n] != null) {
                    if (m_Fields[n] instanceof JTextComponent)
                        ((JTextComponent)m_Fields[n]).setText("");
                    else if (m_Fields[n] instanceof JComboBox)
                        ((JComboBox)m_Fields[n]).setSelectedIndex(-1);
                    else if (m_Fields[n] instanceof DateComboBox)
                        ((DateComboBox)m_Fields[n]).setDateInt(0);
                }
            }
        }
    }

    /**
     * Callback for OK button.
     */
    protected abstract void onOK();

    /**
     * Return provides help code for this dialog, if dialog contains help
     * button.
     */
    protected abstract int getHelpCode();

    /**
     * Callback for Cancel button.<br>
     * Called also when user click close (x) button on title bar of dialog.<br><br>
     *
     * Sets the return value to IDCANCEL and disposes the dialog.
     * Can be overridden; overriding versions should call this base version.
     */
    protected void onCancel() {
        // IDCANCEL is also set by the callers, but setting it here covers direct calls too.
        m_ReturnValue = IDCANCEL;
        dispose();
    }

    /**
     * Adds OK and Cancel buttons to the dialog under frame. Method will generate OK and Cancel buttons and associate
     * window actions to those buttons. Callback onOK will be called for OK and
     * onCancel for cancel.
     */
    protected final JPanel addOkCancelPanel() {
        // Black dialogs put buttons in the rounded outer panel; others use the content pane.
        return addOkCancelPanel(m_IsBlack ? m_OutermostPanel : getContentPane());
    }

    /**
     * Basically, acts like addOkCancelPanel(), but enables custom buttons on OK Cancel panel.
     * Custom buttons are added before Ok and Cancel buttons in specified order
     * and kept in sync with them with LayoutTools.makeSameSize().
     */
    protected final JPanel addCustomButtonsPanel(final JButton[] customButtons) {
        // Stored before the panel is built, because createOkCancelButtons reads it.
        this.m_CustomButtons = customButtons;
        return addOkCancelPanel(m_IsBlack ? m_OutermostPanel : getContentPane());
    }

    /**
     * Requires that getHelpCode() delivers permanent value.
     */
    protected final JPanel addOkCancelPanel(final Container contentpanel) {
        final JPanel panel = createOkCancelPanel();
        return addPanel(panel, contentpanel);
    }

    protected final JPanel addOkPanel(final Container contentpanel) {
        final JPanel panel = createOkPanel();
        return addPanel(panel, contentpanel);
    }

    /**
     * Add panel to dialog content in correct way.
     */
    protected final JPanel addPanel(JPanel panel, final Container contentpanel) {
        // Undecorated dialogs, including the black ones, never get the large-title layout, even
        // when m_LargeTitle is set.
        if (!isUndecorated() && m_LargeTitle) {
            // In large-title mode the existing content is moved into a new wrapper together with
            // the button panel. The returned value is still the bare button panel, not the
            // wrapper.
            contentpanel.add(createNewLookOkCancelPanel(panel, contentpanel));
            return panel;
        }
        contentpanel.add(panel);
        return panel;
    }

    /** Creates panel with large title top of OK and Cancel panel. */
    protected JPanel createNewLookOkCancelPanel(final JPanel panel, final Container content) {
        panel.setBackground(LAFConstants.DIALOG_BOT);
        final JPanel t = new JPanel();
        final JLabel la =   RomexisLAFUtil.createFiller(16, 16, LAFConstants.DIALOG_BOT);
        final JLabel lc = RomexisLAFUtil.createFiller(16, 16, LAFConstants.DIALOG_BOT);
        final JLabel lb = RomexisLAFUtil.createFiller(16, 16, LAFConstants.DIALOG_BOT);
        t.setLayout(new BorderLayout());
        JPanel ttt = new JPanel();
        ttt.setBackground(LAFConstants.DIALOG_BOT);
        ttt.setLayout(new BoxLayout(ttt, BoxLayout.X_AXIS));
        ttt.add(la);
        ttt.add(panel);
        ttt.add(lb);
        t.add(ttt, BorderLayout.CENTER);
        t.add(lc, BorderLayout.SOUTH);
        t.setBackground(LAFConstants.DIALOG_BOT);

        final JPanel tt = new JPanel(new BorderLayout());
        tt.setBackground(LAFConstants.DIALOG_BOT);
        tt.add(RomexisLAFUtil.createSeparatorBar(5), BorderLayout.NORTH);
        tt.add(t, BorderLayout.CENTER);
        tt.setAlignmentX(LEFT_ALIGNMENT);
        tt.setAlignmentY(TOP_ALIGNMENT);

        // move the existing content into the new main panel
        final JPanel main = new JPanel();
        main.setLayout(new BoxLayout(main, BoxLayout.Y_AXIS));
        // The count is taken once because every pass removes index 0. Reading getComponentCount()
        // inside the loop would stop after about half the children.
        final int i = content.getComponentCount();
        for (int j = 0; j < i; ++j) {
            // Always index 0: removing a child shifts the rest down, so this moves the children
            // into main in their original order.
            final Component c = content.getComponent(0);
            content.remove(c);
            main.add(c);
        }
        main.doLayout();

        final JPanel buffer = new JPanel(new BorderLayout());

        final JLabel bn = RomexisLAFUtil.createFiller(16, 16, LAFConstants.DIALOG_TOP);
        buffer.add(bn, BorderLayout.NORTH);
        final JLabel be = RomexisLAFUtil.createFiller(16, 16, LAFConstants.DIALOG_TOP);
        buffer.add(be, BorderLayout.EAST);
        final JLabel bs = RomexisLAFUtil.createFiller(16, 16, LAFConstants.DIALOG_TOP);
        buffer.add(bs, BorderLayout.SOUTH);
        final JLabel bw = RomexisLAFUtil.createFiller(16, 16, LAFConstants.DIALOG_TOP);
        buffer.add(bw, BorderLayout.WEST);

        final JPanel buffer3 = new JPanel(new BorderLayout());
        m_TitleLabel = new JLabel(m_Title);
        final Font f = m_TitleLabel.getFont();
        final float fs = f.getSize();
        // The title font is 1.5 times the default size; a 12-point font becomes 18 points.
        m_TitleLabel.setFont(f.deriveFont((float)(fs * 1.5)));
        m_TitleLabel.setForeground(new Color(55, 100, 130));
        JPanel buffer4 = new JPanel();
        buffer4.setLayout(new BoxLayout(buffer4, BoxLayout.Y_AXIS));
        buffer4.add(m_TitleLabel);
        // BoxLayout ignores the BorderLayout constraint, so the filler simply follows the title.
        buffer4.add(RomexisLAFUtil.createFiller(16, 16, LAFConstants.DIALOG_TOP), BorderLayout.CENTER);

        // This replaces any help label from initDlg, so setHelpText updates this one afterwards.
        m_HelpLabel = new JLabel();
        if (m_HelpText != null) {
            m_HelpLabel.setText(m_HelpText);
            buffer4.add(m_HelpLabel);
            buffer4.add(RomexisLAFUtil.createFiller(8, 8, LAFConstants.DIALOG_TOP));
        }

        JPanel buffer5 = new JPanel(new BorderLayout());
        buffer5.add(RomexisLAFUtil.createFiller(8, 8, LAFConstants.DIALOG_TOP), BorderLayout.WEST);
        buffer5.add(main, BorderLayout.CENTER);
        buffer3.add(buffer4, BorderLayout.NORTH);
        buffer3.add(buffer5, BorderLayout.CENTER);
        buffer.add(buffer3, BorderLayout.CENTER);

        final JPanel buffer2 = new JPanel(new BorderLayout());
        buffer2.add(buffer, BorderLayout.CENTER);
        buffer2.add(tt, BorderLayout.SOUTH);

        return buffer2;
    }

    protected final JPanel createVerticalOkCancelPanel() {
        createOkCancelButtons();
        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        panel.add(m_ButtonOK);
        panel.add(PanelFactory.createFillerY());
        panel.add(m_ButtonCancel);
        return panel;
    }

    protected JPanel createOkCancelPanel() {
        JComponent[] buttons = createOkCancelButtons();
        LayoutTools.checkMinWidth( buttons );
        JPanel panel;
        // The help variant is used only when help is globally enabled and the dialog has a
        // non-zero help code. getHelpCode() is called again later when help is launched, so it
        // must return the same value.
        if (m_HelpEnabled && getHelpCode() != 0) {
            panel = createButtonPanelWithHelp( buttons );
        } else {
            panel = PanelFactory.createButtonPanel( buttons );
            if (m_LargeTitle) {
                // In large-title mode the trailing filler from the factory is replaced by leading
                // glue, so the buttons align to the right.
                panel.remove(panel.getComponentCount() - 1); // remove filler
                panel.add(Box.createHorizontalGlue(), 0); // replace with alignment filler
            }
        }
        m_ButtonPanel = panel;

        // for shaded panels, add shaded borders to button
        if (m_IsBlack) {
            PanelFactory.setDockedLookAndFeel(panel);
            for (int i = 0; i < buttons.length; i++) {
                if (buttons[i] == null)
                    continue;
                PanelFactory.createRoundShadedBorder(buttons[i]);
                buttons[i].putClientProperty("CYREREX_PLAIN_BUTTON", true);
            }
            // Black dialogs also replace the trailing filler with leading glue. In large-title
            // mode the panel has no trailing filler left, so nothing is replaced.
            if (!m_LargeTitle) {
                panel.remove(panel.getComponentCount() - 1); // remove filler
                panel.add(Box.createHorizontalGlue(), 0); // replace with alignment filler
            }

        }
        return panel;
    }

    protected JPanel createButtonPanelWithHelp( final JComponent[] buttons )
    {
        JPanel panel = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
        Dimension d = new Dimension(2, 0);
        Dimension dSep = new Dimension(14, 0);

        LayoutTools.makeSameSize( buttons, (short) 4 );

        m_ButtonHelp = createHelpButton();
        boolean helpConfigured = RxHelp.isHelpCodeConfigured(getHelpCode());
        // The button is still added when hidden, so the layout order stays the same.
        m_ButtonHelp.setVisible(helpConfigured); // hidden when no help is configured for the code
        panel.add(m_ButtonHelp);

        // add fillx to have help button to one side and other customs next
        panel.add( Box.createHorizontalGlue() );

        // A null entry in buttons becomes a 14-pixel separator. Real buttons are spaced 2 pixels
        // apart, with no gap after the last one.
        for (int n = 0; n < buttons.length; ++n) {
            if (buttons[n] != null) {
                panel.add(buttons[n]);
                buttons[n].setAlignmentX(LEFT_ALIGNMENT);
                if (n < buttons.length - 1)
                    panel.add( Box.createRigidArea(d) );
            } else {
                panel.add( Box.createRigidArea(dSep) );
            }
        }
        panel.setAlignmentX(LEFT_ALIGNMENT);
        panel.setAlignmentY(TOP_ALIGNMENT);
        // Trailing glue is omitted in large-title mode, so the buttons sit against the right edge.
        if (! m_LargeTitle) {
            panel.add(Box.createHorizontalGlue());
        }
        return panel;
    }


    protected final JPanel createOkPanel() {
        JComponent[] buttons = createOkButton();
        LayoutTools.checkMinWidth( buttons );
        return PanelFactory.createButtonPanel( buttons );
    }

    protected JComponent[] createOkButton() {
        final Action actionOK = new AbstractAction(RxText.L_OK) {
            public void actionPerformed(final ActionEvent e) {
                // m_ReturnValue is set before onOK so that handler can read or override it.
                m_ReturnValue = IDOK;
                onOK();
            }
        };
        m_ButtonOK = new JButton(actionOK);
        return new JComponent[] { m_ButtonOK };
    }

    protected JButton createHelpButton()
    {
        JButton btnHelp = new JButton( ResBase.loadIcon("i_help_small16.png") );
        btnHelp.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                RxHelp.launchHelp(getHelpCode());
            }
        });
        return btnHelp;
    }

    protected JComponent[] createOkCancelButtons() {
        createOkButton();
        final Action actionCancel = new AbstractAction(RxText.L_CANCEL) {
            public void actionPerformed(final ActionEvent e) {
                m_ReturnValue = IDCANCEL;
                onCancel();
            }
        };
        m_ButtonCancel = new JButton(actionCancel);

        JComponent[] buttons;
        buttons = new JComponent[] { m_ButtonOK, m_ButtonCancel };

        // Custom buttons are placed before OK and Cancel and sized together with them.
        if (m_CustomButtons != null)
            buttons = addCustomButtons();

        LayoutTools.makeSameSize(buttons, (short) 4);
        return buttons;
    }

    /**
     * Returns the custom buttons followed by the OK and Cancel buttons.
     */
    private JComponent[] addCustomButtons() {
        JComponent[] buttons;
        // Two extra slots hold OK and Cancel after the custom buttons. Null custom entries are
        // copied unchanged and later become separators.
        buttons = new JComponent[m_CustomButtons.length + 2];
        
        for (int i = 0; i < m_CustomButtons.length; i++) {
            buttons[i] = m_CustomButtons[i];
        }

        buttons[m_CustomButtons.length] = m_ButtonOK;
        buttons[m_CustomButtons.length + 1] = m_ButtonCancel;
        return buttons;
    }

    /** Routes window closing to onCancel(). */
    public class RxAdapter extends WindowAdapter {
        RxAdapter() {
            super();
        }
        /**
         * The return value is set before onCancel, so overriding versions see IDCANCEL.
         */
        public void windowClosing(final WindowEvent e) {
            m_ReturnValue = IDCANCEL;
            onCancel();
        }
    }

}
