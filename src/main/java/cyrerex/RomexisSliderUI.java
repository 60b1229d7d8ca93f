/*
 * Replaces the slider thumb with an image chosen by orientation and text direction, using a
 * "selected" variant while the mouse is over the slider. The hover state sits in a static map
 * keyed by slider. The mouse listener added in installUI writes it, and paintThumb reads it. The
 * track is drawn as a thin bevelled groove instead of the basic one.
 */
package cyrerex;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSliderUI;

public class RomexisSliderUI extends BasicSliderUI
{
  private static Image m_Right=ImageFactory.loadImage("slider_right_unselected.png");
  private static Image m_RightS=ImageFactory.loadImage("slider_right_selected.png");

  private static Image m_Left=ImageFactory.loadImage("slider_left_unselected.png");
  private static Image m_LeftS=ImageFactory.loadImage("slider_left_selected.png");

  private static Image m_Down=ImageFactory.loadImage("slider_down_unselected.png");
  private static Image m_DownS=ImageFactory.loadImage("slider_down_selected.png");

  /**
   * Weak keys let a slider be collected without an explicit removal.
   */
  private static WeakHashMap<JSlider,Boolean> m_MouseOn=new WeakHashMap<>();

  public RomexisSliderUI(JSlider slider)
  {
    super(slider);
  }
  
  public static ComponentUI createUI(JComponent c)
  {
    return new RomexisSliderUI((JSlider)c);
  }

  public void installUI(JComponent c)
  {
    super.installUI(c);
    final JSlider slider=(JSlider)c;
    // Seeding false means the first mouse entry counts as a change and repaints.
    m_MouseOn.put(slider,false);
    
    c.addMouseListener(new MouseAdapter()
    {
      JSlider s=slider;
      // The slider is repainted only when the stored state actually flips. A missing entry still
      // records true, but without a repaint.
      public void mouseEntered(MouseEvent evt)
      {
        if(m_MouseOn==null)return;

        Boolean b=m_MouseOn.get(s);
        if(b!=null && b==false)
        {
          m_MouseOn.put(s,true);
          s.repaint();
        }
        else
        {
          m_MouseOn.put(s,true);
        }
      }

      public void mouseExited(MouseEvent evt)
      {
        if(m_MouseOn==null)return;
        
        Boolean b=m_MouseOn.get(s);
        if(b!=null && b==true)
        {
          m_MouseOn.put(s,false);
          s.repaint();
        }
        else
        {
          m_MouseOn.put(s,false);
        }
      }
    });
  }

  public void paintThumb(Graphics g)
  {
    Rectangle knobBounds = thumbRect;
    int w = knobBounds.width;
    int h = knobBounds.height;

    boolean rollover=false;
    
    try
    {
      // With no entry, get returns null and unboxing it for == throws NullPointerException, which
      // the catch turns into rollover=false.
      rollover=m_MouseOn!=null?m_MouseOn.get(slider)==true:false;
    }
    catch(Exception ex)
    {
      //Do Nothing
    }
    
    if ( slider.getOrientation() == JSlider.HORIZONTAL )
    {
      // The image is drawn 1 px below the thumb's origin. Vertical thumbs go 2 px right in
      // left-to-right layout and 2 px left otherwise. Each translate is undone so g is left as it
      // was found.
      g.translate(knobBounds.x+0,knobBounds.y+1);
      if(rollover)g.drawImage(m_DownS,0,0,null);
      else g.drawImage(m_Down,0,0,null);
      g.translate(-(knobBounds.x+0),-(knobBounds.y+1));

    }
    else
    {
      if ( slider.getComponentOrientation().isLeftToRight() )
      {
        g.translate(knobBounds.x+2,knobBounds.y+0);
        if(rollover)g.drawImage(m_RightS,0,0,null);
        else g.drawImage(m_Right,0,0,null);
        g.translate(-(knobBounds.x+2),-(knobBounds.y+0));

      }
      else
      {
        g.translate(knobBounds.x-2,knobBounds.y+0);
        if(rollover)g.drawImage(m_LeftS,0,0,null);
        else g.drawImage(m_Left,0,0,null);
        g.translate(-(knobBounds.x-2),-(knobBounds.y + 0));

      }
    }
  }

  public void paintTrack(Graphics g)
  {
    Rectangle trackBounds = trackRect;
    // A horizontal groove is 4 px tall, centred on the track: shadow on top and left, highlight on
    // the bottom and right, with single focus-colour pixels at two corners. Example: track height
    // 20 gives cy=8, so the groove fills rows 8 to 11.
    if ( slider.getOrientation() == JSlider.HORIZONTAL )
    {
      int pad = trackBuffer;
      int cx=pad;
      int cy = (trackBounds.height / 2) - 2;
      int cw=trackBounds.width;

      g.translate(trackBounds.x, trackBounds.y + cy);

      // Draw dark line at top horizontally, and left vertically
      g.setColor( getShadowColor() );
      g.drawLine(0, 0,             cw-1, 0);
      g.drawLine(0, 1,             0, 2);

      // Draw light line below shadow visa versa
      g.setColor( getHighlightColor() );
      g.drawLine(0, 3,              cw, 3);
      g.drawLine(cw, 0,       cw, 3);

      // Draw focus color line at bottom, and right
      g.setColor( getFocusColor() );
      g.drawLine(0, 3,              0, 3);
      g.drawLine(cw, 0,             cw, 0);


      g.translate(-trackBounds.x, -(trackBounds.y + cy));
    }
    else
    {
      // The vertical groove mirrors the horizontal one, with x and y swapped.
      int pad = trackBuffer;
      int cx = (trackBounds.width / 2) - 2;
      int cy = pad;
      int ch = trackBounds.height;

      g.translate(trackBounds.x + cx, trackBounds.y);

      // Draw dark line at left veritcally and top b
      g.setColor( getShadowColor() );
      g.drawLine(0, 0,             0, ch-1);
      g.drawLine(1, 0,             2, 0);

      // Draw light line after shadow versa basically
      g.setColor( getHighlightColor() );
      g.drawLine(3, 0,        3,    ch);
      g.drawLine(0, ch,       3,    ch);

      // Draw focus colored line on far side, and bottom
      g.setColor( getFocusColor() );
      g.drawLine(3, 0,        3, 0);
      g.drawLine(0, ch,       0, ch);


      g.translate(-(trackBounds.x + cx), -trackBounds.y);    }
  }

}
