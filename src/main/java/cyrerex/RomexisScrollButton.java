/*
 * Paints a scroll-bar arrow button by hand, without calling the Metal painting: a gradient
 * background, outline lines on the three sides away from the track, then a small triangular arrow.
 * The parent JScrollBar picks the style. Its orientation sets the gradient axis, and its
 * "Romexis.ScrollBarBlack" client property chooses between a dark style with a rounded outer end
 * and the default light style. In the light style the arrow is drawn twice: a translucent white
 * copy, then a dark copy shifted one pixel, which gives an embossed look. A model listener
 * repaints the parent bar whenever the button's state changes.
 */
package cyrerex;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Container;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Stroke;

import javax.swing.ButtonModel;
import javax.swing.JScrollBar;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.metal.MetalScrollButton;

public class RomexisScrollButton extends MetalScrollButton
{
  private static final int m_CornerSize=2;

  private static ImageSet m_ScrollBarUp=new ImageSet("scrollbar_up",".gif");
  private static ImageSet m_ScrollBarDown=new ImageSet("scrollbar_down",".gif");
  private static ImageSet m_ScrollBarLeft=new ImageSet("scrollbar_left",".gif");
  private static ImageSet m_ScrollBarRight=new ImageSet("scrollbar_right",".gif");

  /**
   * Constructor
   */
   public RomexisScrollButton(int direction, int width, boolean freeStanding)
   {
     super(direction,width,freeStanding);
     // Any button model change, such as press, release, arm or rollover, repaints the whole parent
     // scroll bar so the bar stays in step with the button. Nothing is repainted when the parent
     // is not a JScrollBar.
     getModel().addChangeListener(new ChangeListener()
     {
       public void stateChanged(ChangeEvent se)
       {
         Container c=getParent();
         if(c!=null)
         {
           if(c instanceof JScrollBar)
           {
             c.repaint();
           }
         }
       }
     });
     // Non-opaque so Swing paints what lies behind first; the dark style's rounded corners leave
     // pixels unfilled.
     setOpaque(false);
   }


  public void paint(Graphics g)
  {
    ButtonModel model=getModel();
    int dir=getDirection();
    ImageSet set=null;
    int w=getWidth();
    int h=getHeight();

    Graphics2D g2=(Graphics2D)g;
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    
    // Four points are filled in, but each Polygon below uses only the first three. Example: NORTH
    // with w=15 and h=15 gives xoff=7 and yoff=8, so the points are (8,6), (12,11) and (4,11), a
    // triangle pointing up.
    int xpoints[]=new int[4];
    int ypoints[]=new int[4];
    int xoff=w/2;
    int yoff=h/2+1;
    int xp=0;
    int yp=0;

    //Create Icon
    switch(dir)
    {
      case SwingConstants.NORTH:
      {
        xpoints[0]=xoff+1;
        xpoints[1]=xoff+5;
        xpoints[2]=xoff-3;
        xpoints[3]=xoff+1;
        ypoints[0]=yoff-2;
        ypoints[1]=yoff+3;
        ypoints[2]=yoff+3;
        ypoints[3]=yoff-3;
        // yp and xp are the one-pixel offset for the second, dark arrow pass: vertical arrows move
        // up, horizontal arrows move left.
        yp=1;
        break;
      }
      case SwingConstants.EAST:
      {
        xpoints[0]=xoff-1;
        xpoints[1]=xoff+4;
        xpoints[2]=xoff-1;
        xpoints[3]=xoff-1;
        ypoints[0]=yoff-4;
        ypoints[1]=yoff;
        ypoints[2]=yoff+4;
        ypoints[3]=yoff-3;
        xp=1;
        break;
      }
      case SwingConstants.SOUTH:
      {
        xpoints[0]=xoff+1;
        xpoints[1]=xoff+5;
        xpoints[2]=xoff-3;
        xpoints[3]=xoff+1;
        ypoints[0]=yoff+3;
        ypoints[1]=yoff-2;
        ypoints[2]=yoff-2;
        ypoints[3]=yoff+4;
        yp=1;
        break;
      }
      case SwingConstants.WEST:
      {
        xpoints[0]=xoff-2;
        xpoints[1]=xoff+3;
        xpoints[2]=xoff+3;
        xpoints[3]=xoff-2;
        ypoints[0]=yoff;
        ypoints[1]=yoff-4;
        ypoints[2]=yoff+4;
        ypoints[3]=yoff;
        xp=1;
        break;
      }
    }
    
    // Without a JScrollBar parent, the button keeps the vertical light style.
    boolean vert=true;
    Container c=getParent();
    boolean isblack=false;
    if(c!=null)
    {
      if(c instanceof JScrollBar)
      {
        vert=(((JScrollBar)c).getOrientation()==JScrollBar.VERTICAL);

        Object o=((JScrollBar)c).getClientProperty("Romexis.ScrollBarBlack");
        // Only the Boolean.TRUE instance selects the dark style, because the test uses reference
        // equality.
        isblack=(o!=null && o==Boolean.TRUE);
      }
    }

    GradientPaint gp=null;
    // The gradient runs across the bar, not along it: left to right for a vertical bar and top to
    // bottom for a horizontal one. Pressed uses the thumb colours; otherwise it uses the track
    // colours.
    if(model.isPressed())
    {
      if(vert)
      {
        gp=new GradientPaint(0.0f,0.0f,RomexisScrollBarUI.m_ThumbFade1,w,0.0f,RomexisScrollBarUI.m_ThumbFade2);
      }
      else
      {
        gp=new GradientPaint(0.0f,0.0f,RomexisScrollBarUI.m_ThumbFade1,0.0f,h,RomexisScrollBarUI.m_ThumbFade2);
      }
    }
    else
    {
      if(vert)
      {
        gp=new GradientPaint(0.0f,0.0f,RomexisScrollBarUI.m_TrackFade1,w,0.0f,RomexisScrollBarUI.m_TrackFade2);
      }
      else
      {
        gp=new GradientPaint(0.0f,0.0f,RomexisScrollBarUI.m_TrackFade1,0.0f,h,RomexisScrollBarUI.m_TrackFade2);
      }
    }
    
    
    //Paint button background
    Composite old=g2.getComposite();
    // The current composite is kept so the translucent arrow step can put it back.
    Stroke os=g2.getStroke();
    if(isblack)
    {
      //Paint Background
      switch(dir)
      {
        case SwingConstants.NORTH:
        {
          // The rounded rectangle is twice the button's length and offset so that only the outer
          // end falls inside the button. Its radius-14 corners round that end, and the inner end
          // is cut square by the button bounds. For NORTH the rectangle spans 0..2h, so the bottom
          // corners lie below the button.
          if(model.isPressed())gp=new GradientPaint(0.0f,0.0f,new Color(200,200,200),w,0.0f,new Color(86,86,86));
          else gp=new GradientPaint(0.0f,0.0f,Color.DARK_GRAY.brighter(),w,0.0f,Color.BLACK);
          g2.setPaint(gp);
          g2.fillRoundRect(0,0,w,h*2,14,14);
          break;
        }
        case SwingConstants.EAST:
        {
          if(model.isPressed())gp=new GradientPaint(0.0f,0.0f,new Color(200,200,200),0.0f,h,new Color(86,86,86));
          else gp=new GradientPaint(0.0f,0.0f,Color.DARK_GRAY.brighter(),0.0f,h,Color.BLACK);
          g2.setPaint(gp);
          g2.fillRoundRect(-w,0,w*2,h,14,14);
          break;
        }
        case SwingConstants.SOUTH:
        {
          if(model.isPressed())gp=new GradientPaint(0.0f,0.0f,new Color(200,200,200),w,0.0f,new Color(86,86,86));
          else gp=new GradientPaint(0.0f,0.0f,Color.DARK_GRAY.brighter(),w,0.0f,Color.BLACK);
          g2.setPaint(gp);
          g2.fillRoundRect(0,-h,w,h*2,14,14);
          break;
        }
        case SwingConstants.WEST:
        {
          if(model.isPressed())gp=new GradientPaint(0.0f,0.0f,new Color(200,200,200),0.0f,h,new Color(86,86,86));
          else gp=new GradientPaint(0.0f,0.0f,Color.DARK_GRAY.brighter(),0.0f,h,Color.BLACK);
          g2.setPaint(gp);
          g2.fillRoundRect(0,0,w*2,h,14,14);
          break;
        }
      }
      // Half-transparent white, 1.5 px wide, for the dark style's outline.
      g2.setColor(new Color(255,255,255,128));//Corner lighting
      g2.setStroke(new BasicStroke(1.5f));
    }
    else
    {
      g2.setPaint(gp);
      // The fill overshoots 10 px above and below so the whole button is covered. The outline that
      // follows is black at 50% alpha.
      g2.fillRect(0,-10,w,h+20);
      g2.setColor(Color.BLACK);//Corner lighting
      g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.5f));
      
    }


    // Each direction leaves open the side that faces the track. In the dark style the straight
    // lines stop 8 px from the outer end, and a 14 px arc, matching the fill's corner radius,
    // closes it. The arrow is also nudged toward the button's centre.
    switch(dir)
    {
      case SwingConstants.NORTH:
      {
        if(!isblack)
        {
          g2.drawLine(0,0,w-1,0);
          g2.drawLine(0,1,0,h-1);
          g2.drawLine(w-1,1,w-1,h-1);
        }
        else
        {
          g2.drawLine(0,8,0,h-1);
          g2.drawLine(w-1,8,w-1,h-1);
          g2.drawArc(0,0,14,14,-180,-180);


          xpoints[0]--;
          xpoints[1]--;
          xpoints[2]--;
          xpoints[3]--;
          ypoints[0]++;
          ypoints[1]++;
          ypoints[2]++;
          ypoints[3]++;
        }
        break;
      }
      case SwingConstants.EAST:
      {
        if(!isblack)
        {
          g2.drawLine(0,0,w-1,0);
          g2.drawLine(w-1,1,w-1,h-1);
          g2.drawLine(0,h-1,w-1,h-1);
        }
        else
        {
          g2.drawLine(0,0,w-1-8,0);
          g2.drawLine(0,h-1,w-1-8,h-1);
          g2.drawArc(w-15,0,14,14,90,-180);


          xpoints[0]-=2;
          xpoints[1]-=2;
          xpoints[2]-=2;
          xpoints[3]-=2;
        }
        break;
      }
      case SwingConstants.SOUTH:
      {
        if(!isblack)
        {
          g2.drawLine(0,h-1,w-1,h-1);
          g2.drawLine(0,0,0,h-2);
          g2.drawLine(w-1,0,w-1,h-2);
        }
        else
        {
          g2.drawLine(0,0,0,7);
          g2.drawLine(w-1,0,w-1,7);
          g2.drawArc(0,h-15,14,14,0,-180);


          xpoints[0]--;
          xpoints[1]--;
          xpoints[2]--;
          xpoints[3]--;
          ypoints[0]--;
          ypoints[1]--;
          ypoints[2]--;
          ypoints[3]--;
        }
        break;
      }
      case SwingConstants.WEST:
      {
        if(!isblack)
        {
          g2.drawLine(0,0,w-1,0);
          g2.drawLine(0,1,0,h-1);
          g2.drawLine(1,h-1,w-1,h-1);
        }
        else
        {
          g2.drawLine(8,0,w-1,0);
          g2.drawLine(8,h-1,w-1,h-1);
          g2.drawArc(0,0,14,14,-90,-180);


          xpoints[0]+=2;
          xpoints[1]+=2;
          xpoints[2]+=2;
          xpoints[3]+=2;
        }
        break;
      }
      // Only a direction outside the four compass values gets here; the arrow arrays are then all
      // zero.
      default:
      {
        g2.drawRect(0,0,w-1,h-1);
        break;
      }
    }
    Polygon arrow=new Polygon(xpoints,ypoints,3);
    // The white highlight copy, at 76% opacity, is drawn only in the light style. The saved
    // composite is then restored so the dark arrow is opaque.
    if(!isblack)
    {
      g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.76f));
      g2.setColor(Color.WHITE);
      g2.fill(arrow);
      g2.setComposite(old);
    }

    if(isblack)
    {
      if(model.isPressed())
      {
        g2.setColor(Color.WHITE);
      }
      else g2.setColor(Color.LIGHT_GRAY);
    }
    else g2.setColor(Color.DARK_GRAY);

    //Make sure icon is centered on button
    ypoints[0]-=yp;
    ypoints[1]-=yp;
    ypoints[2]-=yp;
    ypoints[3]-=yp;
    xpoints[0]-=xp;
    xpoints[1]-=xp;
    xpoints[2]-=xp;
    xpoints[3]-=xp;
    // The shifted arrays make the dark arrow sit one pixel off the white one, leaving a white edge
    // below or to the right in the light style.
    arrow=new Polygon(xpoints,ypoints,3);
    g2.fill(arrow);
  }
}
