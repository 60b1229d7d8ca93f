package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import belsatec.res.img.ResImg;

import sellemex.tools.ImageView;

/** Overview Dialog.
 */
public final class OverviewDlg extends AdjustmentDlg
{
  private static final int MAX_VALUE = 50;
  private static final int MIN_VALUE = -50;
  private static final boolean USE_LUT = true;

  private int m_Width;
  private int m_Height;
  private java.awt.Rectangle m_Over;
  private Point m_LastPoint = null;
  private Point m_LastOffset = new Point(0,0);
  private int m_Contrast = 0;
  private int m_Brightness = 0;

  private JSlider m_ContrastSlider;
  private JSlider m_BrightnessSlider;
  private JLabel m_ContrastLabel;
  private JLabel m_BrightnessLabel;
  private JPanel m_OkCancelPanel;
  private ImageView m_ImageView;
  private static Cursor m_HandCursor = ResImg.getCursor("c_hand.gif");
  private MultiImageFrame m_Parent;
  private java.awt.image.BufferedImage m_OverviewImage;

  /** Dialog Konstruktor
   *  @param _parent    Owner Frame
   *  @param _oparent   Bildfenster, das bei Verschiebung neu gezeichnet wird
   *  @param _source    der Button dieses Dialogs
   *  @param _listener  Adjust Listener
   *  @param _imageview das Bild dieses Dialogs
   */

  public OverviewDlg( Frame _parent, MultiImageFrame _oparent, AbstractButton _source,
              IAdjustListener _listener, ImageView _imageview)
  {
    // The display image is handed to the base class as the processed image; create_GUI derives the
    // overview size from it.
    super( _parent, "", _source, _listener, _imageview.getDisplayImage(), true );
    m_ImageView = _imageview;
    m_Parent = _oparent;
  }

  @Override
  public void mouseDragged( int _deltaX, int _deltaY )
  {
  }

  public void setOverviewImage(ImageView _imageview)
  {
    m_ImageView = _imageview;
    if (m_ImageView != null)
      m_ProcessedImage = m_ImageView.getDisplayImage();

    m_Height = 100;
    // The overview is always 100 pixels high and its width follows the aspect ratio, e.g. a
    // 3000x2000 image gives a width of 150. A null m_ImageView keeps the old m_ProcessedImage.
    m_Width =  (int)((double)m_ProcessedImage.getWidth()/m_ProcessedImage.getHeight()*m_Height);

    // create the overview image
    refreshImage();
  }

  public void refreshImage()
  {
    // A zero size would make BufferedImage throw, so in that case only a stack trace is written
    // and the old overview is kept.
    if ((m_Width != 0) && (m_Height != 0))
    {
      if (m_ImageView != null)
        m_ProcessedImage = m_ImageView.getDisplayImage();

      m_OverviewImage =
          new BufferedImage(m_Width, m_Height, BufferedImage.TYPE_INT_RGB);

      // create the overview image
      m_OverviewImage.getGraphics().drawImage(m_ProcessedImage, 0, 0, m_Width,m_Height,Color.BLACK, null);
    }
    else
      try
      {
        throw new Exception();
      }
      catch( Exception e )
      {
        e.printStackTrace( System.out );
      }
  }

  /** Erzeugt das Display des Panels */
  @Override
  protected final void create_GUI()
  {

    Container contentPane = getContentPane();

    m_Height = 100;
    m_Width =  (int)((double)m_ProcessedImage.getWidth()/m_ProcessedImage.getHeight()*m_Height);
    // The paint and drag code read m_Width and m_Height directly, so a later setOverviewImage
    // is followed.

    // create the overview image
    refreshImage();

    final JPanel panel = new JPanel()
    {
      @Override
      public void paint(Graphics _g)
      {
        super.paint(_g);
        // if no Image loaded return
        if ((m_ImageView == null) || (m_ImageView.getViewImage() == null) ||
              (m_ImageView.getDisplayImage() == null))
        {
          // Closing is deferred with invokeLater so the dialog is not disposed during its own
          // paint.
          SwingUtilities.invokeLater(new Runnable()
          {
            @Override
            public void run()
            {
              onOK();
            }
          });
          return;
        }

        // close if the view is too small for the overview
        if ((m_ImageView.getViewSize().width/2) < m_Width)
        {
          SwingUtilities.invokeLater(new Runnable()
          {
            @Override
            public void run()
            {
              onOK();
            }
          });
          return;
        }

        // draw overview Image into overview panel
        _g.drawImage(m_OverviewImage,0,0, null);

        //Scale the MainImage to get OverVaiewImage
        //scale is the ratio between the Width of the original Image
        //and the ObeveViewImage
        double zoom = m_ImageView.getZoomFactor();
        //Mini Rectangle that will be drawen
        Point p = m_ImageView.getOffset();
        Rectangle r = m_ImageView.getViewSize();
        Graphics g = _g;
        g.setColor(java.awt.Color.GREEN.darker());

        int origh = m_ImageView.getViewImage().getHeight();
        int origw = m_ImageView.getViewImage().getWidth();

        int zoomh = (int)(zoom*origh);
        int zoomw = (int)(zoom*origw);
        // The frame is only drawn and m_Over only updated while the zoomed image is larger than
        // the view; otherwise m_Over keeps its last value.
        if ((zoomh> r.height) ||  (zoomw > r.width))
        {
          // Image pixels are mapped to overview pixels by m_Width/origw. The offset is negative when
          // the image is scrolled, hence -p.x. Example: m_Width 150, origw 3000, zoom 0.5 and offset
          // -400 give x0 = 0.05*800 = 40.
          double scale = ((double)m_Width/origw);
          int x0 = (int)((scale*(-p.x/zoom))+0.5);
          int y0 = (int)((scale*(-p.y/zoom))+0.5);
          int w =(int)(scale*(r.width/zoom)+0.5);
          int h =(int)(scale*(r.height/zoom)+0.5);

          // The frame is clipped so its right and bottom edges stay inside the overview.
          if (x0 + w >= m_Width)
            w=m_Width-x0-1;

          if (y0+h >= m_Height)
            h=m_Height-y0-1;

          m_Over = new java.awt.Rectangle(x0,y0,w,h);
          g.drawRect(x0,y0,w,h);
        }
      }
    };//new JPanel
    panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
    panel.setAlignmentX(Component.LEFT_ALIGNMENT);
    panel.setAlignmentY(Component.TOP_ALIGNMENT);

    panel.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mousePressed(MouseEvent _me)
      {
        //Move the MainImage relevant to the offset of the MiniRectangle
        if ((m_Over != null) && (! m_Over.isEmpty()) && m_Over.contains(_me.getPoint()))
        {
          // The press point and the image offset are stored as the anchor; a drag is always
          // measured from this pair, so rounding errors do not add up.
          m_LastPoint = new Point(_me.getPoint());
          m_LastOffset = new Point( m_ImageView.getOffset());
        }
        else
          m_LastPoint = null;
      }
    });

    panel.addMouseMotionListener(new MouseMotionListener()
    {
      @Override
      public void mouseMoved(MouseEvent _me )
      {
        if ((m_Over == null) ||  m_Over.isEmpty())
        {
          panel.setCursor(null);
          return;
        }

        if (m_Over.contains(_me.getPoint()))
          panel.setCursor(m_HandCursor);
        else
          panel.setCursor(null);
      }

      @Override
      public void mouseDragged( MouseEvent _e )
      {

        //Move the Rectangle in Overview
        int origw = m_ImageView.getViewImage().getWidth();
        // The inverse of the paint scale: one overview pixel is origw/m_Width image pixels, multiplied
        // by zoom to get view pixels. Dragging right moves the offset negative.
        double scale = ((double)origw/m_Width);
        double zoom = m_ImageView.getZoomFactor();
        // A drag that started outside the frame has no anchor and is ignored.
        if (m_LastPoint == null)
          return;
        double dx = _e.getPoint().x - m_LastPoint.x;
        double dy = _e.getPoint().y - m_LastPoint.y;

        //Offset of oringinal Image based on deplacement of the mouse
        Point p = new Point(m_LastOffset);
        p.x = (int)(p.x -dx*scale*zoom);
        p.y = (int)(p.y -dy*scale*zoom);

        //Set the offset
        m_ImageView.setOffset(p);
        if (m_Parent != null)
          m_Parent.repaintFrame();

        panel.repaint();

        // this event has been handled, no need to forward further up
        _e.consume();
      }
    });
    contentPane.add(panel);

    Dimension d = new Dimension(m_Width,m_Height);
    panel.setMinimumSize(d);
    panel.setPreferredSize(d);
    panel.setMaximumSize(d);

    // This has to come before pack() and before the dialog is shown, because setUndecorated throws
    // once the window is displayable.
    setUndecorated(true);
    ((JComponent)contentPane).setBorder(BorderFactory.createLineBorder(Color.BLACK));

    pack();

  }





  /** Schliesst den Dialog und setzt den Button zurueck
   */
  @Override
  public final void onOK()
  {
    dispose();
    // The toggle button that opened this dialog is reset so it shows the dialog as closed.
    if( m_Source != null )
      ((AbstractButton)m_Source).setSelected(false);
  }

}
