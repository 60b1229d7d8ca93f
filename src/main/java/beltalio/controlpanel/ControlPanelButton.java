package beltalio.controlpanel;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageObserver;

/**
 * Control Panel push button component
 */
public class ControlPanelButton implements ImageObserver
{
   protected int m_Code; // GARREREX key code
   protected int m_nX, m_nY, m_nW, m_nH; // position and size
   protected int m_nBorder = 2; // border thickness to calculate button status images
   protected int m_nHiglightPercent = 40; // percentage to calculate 
                                          //light (for higlight) or dark button
   protected Image m_HLImage; // image of the higlighted button
   protected Image m_UpImage; // image of the released button
   protected Image m_DownImage; // image of the pressed button
   protected Image m_DisabledImage; // image of the disabled button

   public boolean m_bPressed = false; // pressed key
   public boolean m_bEntered = false; // mouse entered
   public boolean m_bActive = false;  // active state
   private boolean m_bEnabled = true;

   protected int m_nPressTime = 100; // time to generate API COMMAND: PRESS KEY

   protected AbstractControlPanel m_Parent;
   
   protected String m_ToolTip;

   /**
    * Constructor.
    */
   public ControlPanelButton(AbstractControlPanel parent,int code,int x,int y,
      int w, int h)
   {
      m_Parent = parent;
      m_Code = code;
      m_nX = x;
      m_nY = y;
      m_nW = w;
      m_nH = h;
      makeImages();
   }

   /**
    * Constructor.
    */
   public ControlPanelButton(AbstractControlPanel parent, int code, int x, int y, 
      int w, int h, String tooltip)
   {
      m_Parent = parent;
      m_Code = code;
      m_nX = x;
      m_nY = y;
      m_nW = w;
      m_nH = h;
      m_ToolTip = tooltip;
      makeImages();
   }
   
   /**
    * Constructor.
    */
   public ControlPanelButton(AbstractControlPanel parent,int code,int x,int y,
      int w, int h, int t)
   {
      m_Parent = parent;
      m_Code = code;
      m_nX = x;
      m_nY = y;
      m_nW = w;
      m_nH = h;
      m_nPressTime = t;
      makeImages();
   }

   /**
    * Constructor.
    */
   public ControlPanelButton(AbstractControlPanel parent, int code, int x, int y, 
      int w, int h, int t, String tooltip)
   {
      m_Parent = parent;
      m_Code = code;
      m_nX = x;
      m_nY = y;
      m_nW = w;
      m_nH = h;
      m_nPressTime = t;
      m_ToolTip = tooltip;
      makeImages();
   }

   /**
    * Prepare normal and pressed button images
    */
   private void makeImages()
   {
      // The cropped region of the panel image at the button's own bounds is the source for both
      // state images, so the button must lie inside the panel image.
      Image img = m_Parent.getCroppedImage(m_nX, m_nY, m_nW, m_nH);
      // Both images are filtered from the same crop; false gives the released look and true the
      // pressed look, using the border width and highlight percentage set above.
      m_UpImage = m_Parent.createImage(new FilteredImageSource(img.getSource(),
         new ButtonImageFilter(false, m_nHiglightPercent, m_nBorder, m_nW, m_nH)));
      m_DownImage = m_Parent.createImage(new FilteredImageSource(img.getSource(),
         new ButtonImageFilter(true, m_nHiglightPercent, m_nBorder, m_nW, m_nH)));
   }

   /**
    * Get Code.  The "Code" is the GARREREX key code.
    */
   public int getCode()
   {
      return m_Code;
   }

   /**
    * Get Press Time.  The "Press Time" is the time assigned to the button's key
    */
   public int getPressTime()
   {
      return m_nPressTime;
   }

   /**
    * Set highlight image of the button
    */
   public void setHighlight(Image img)
   {
      m_HLImage = img;
   }

   /**
    * Contains.  True if a point is within the button.
    */
   public boolean contains(int x, int y)
   {
      // Right and bottom edges are exclusive: with x 38 and width 40, x 77 is inside and x 78 is
      // not.
      return (x >= m_nX && x < m_nX + m_nW && y >= m_nY && y < m_nY + m_nH);
   }

   /**
    * Draw an image clipped to the given area
    */
   public void drawImage(Graphics g,Image img,int imgx,int imgy,int x,int y,int w,int h)
   {
      // Drawing goes through a copy so the clip does not narrow the caller's Graphics.
      Graphics ng = g.create();
      ng.clipRect(x,y,w,h);
      ng.drawImage(img,imgx,imgy,this);
   }

   public boolean imageUpdate(Image img, int infoflags, int x, int y, int w, int h)
   {
      // Only the image currently shown for the pressed state is forwarded, with its coordinates
      // shifted by the button position into panel space.
      if (img == ((m_bPressed)?m_DownImage:m_UpImage))
         return m_Parent.imageUpdate(img, infoflags, x+m_nX, y+m_nY, w, h);
      // The other state image still reports true so loading continues while it is not shown.
      return (img == m_DownImage || img == m_UpImage);
   }

   /**
    * Highlight.  Enables brighter image on mouse over
    */
   public void highlight(Graphics g,boolean bOn)
   {
      if(bOn)
      {
         // The highlight image is always replaced by the current state image before drawing, so a
         // value set earlier through setHighlight is not kept here.
         setHighlight((m_bPressed)?m_DownImage:m_UpImage);
         g.drawImage(m_HLImage,m_nX,m_nY,this);
      }
      else
         drawImage(g,m_Parent.m_Image,0,0,m_nX,m_nY,m_nW,m_nH);
   }

   /**
    * Set state. Enables state change for the switches
    */
   public void setState(Graphics g, boolean bOn)
   {
      highlight(g,bOn);
      // The active flag is set after drawing; highlight itself does not read it.
      m_bActive = bOn;
   }

   /**
    * Press
    */
   public void press()
   {
      m_bPressed = true;
      // Only the flag changes here; the repaint of the whole parent picks the down image.
      m_Parent.repaint();
   }

   /**
    * Lift
    */
   public void lift()
   {
      m_bPressed = false;
      m_Parent.repaint();
   }
   
   /**
    * Sets the string to be used as the tool tip for this component.  
    */
   public void setToolTipText(String str)
   {
       m_ToolTip = str;
   }

   /**
    * Gets the string to be used for tool tips on this component.  
    */
   public String getToolTipText()
   {
       return m_ToolTip;
   }

   /**
    * Toggle availability
    */
   public void setEnabled(boolean b)
   {
      if(!b)
      {
         // While disabled, both states show the plain crop so pressing gives no visible change.
         Image img = m_Parent.getCroppedImage(m_nX, m_nY, m_nW, m_nH);
         m_DownImage = img;
         m_UpImage = img;
      }
      else if(!m_bEnabled) // false -> true
         makeImages();
      m_bEnabled = b;
   }

   /**
    * Is enabled
    */
   public boolean isEnabled()
   {
      return m_bEnabled;
   }
}
