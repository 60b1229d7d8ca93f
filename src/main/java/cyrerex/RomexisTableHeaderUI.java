/*
 * Paints the whole table header itself instead of letting each column's renderer paint. It
 * stretches a gradient image across the header. For each column it draws a 3D border, the header
 * renderer's icon right-aligned over a second gradient, and the column name in bold, cut short
 * with "..." to fit. The preferred height is fixed.
 */
package cyrerex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTableHeaderUI;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import cyrerex.icons.Icons;

public class RomexisTableHeaderUI extends BasicTableHeaderUI
{
  private static Image src=ImageFactory.loadImage(Icons.class,"grad1.png");
  private static Image src2=ImageFactory.loadImage(Icons.class,"grad2.png");
  
  public static ComponentUI createUI(JComponent c)
  {
    RomexisLookAndFeel.setFont(c);
    return new RomexisTableHeaderUI();
  }
 public Dimension getPreferredSize(JComponent c)
    {
        Dimension d = super.getPreferredSize(c);
        // The height is 23 px whatever the font; the text baseline below assumes this height.
        d.height = 23;
        return d;
    }
  public void paint(Graphics g, JComponent c)
  {
    Graphics2D g2=(Graphics2D)g;
    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RomexisLookAndFeel.getTextAntialias());

    JTableHeader t=(JTableHeader)c;
    JTable jt=t.getTable();
    TableModel tm=jt.getModel();
    TableColumnModel cm=jt.getColumnModel();

    if(src!=null)
    {
      // The image is scaled to the header minus a one-pixel margin, and the background colour
      // fills any transparent pixels.
      g.drawImage(src,1,1,c.getWidth()-1,c.getHeight()-1,c.getBackground(),null);
    }
    int columnCount=tm.getColumnCount();
    int x=0;
    // Columns are walked in screen order through the column model, each named by its model
    // index; a column the column model cannot return is skipped and adds no width.
    for(int k=0;k<columnCount;k++)
    {
      TableColumn tc=null;
      try{tc=cm.getColumn(k);}catch(Exception ex){continue;}
      int w=tc.getWidth();

      //Draw background for icons....
      ImageIcon si=null;
      Image sii=null;
      int iconw=0;
      TableCellRenderer renderer=tc.getHeaderRenderer();
      // A header renderer is cast to JLabel and its icon to ImageIcon, so any other renderer or
      // icon type throws ClassCastException.
      if(renderer!=null)
      {
        ((JLabel)renderer).paint(g);
        si=(ImageIcon)((JLabel)renderer).getIcon();
        if(si!=null)
        {
          if(src2!=null)
          {
            g.drawImage(src2,x,1,w-1,c.getHeight()-1,c.getBackground(),null);
          }

          sii=si.getImage();
          if(sii!=null)
          {
            // The icon sits 4 px in from the column's right edge, centred vertically. Its width is
            // taken out of the space left for text.
            g.drawImage(sii,x+w-si.getIconWidth()-4,c.getHeight()/2-si.getIconHeight()/2,null);
            iconw=si.getIconWidth();
          }
        }
      }


      g.setColor(Color.LIGHT_GRAY);
      g.draw3DRect(x,0,w-1,c.getHeight()-1,true);

      g.setColor(Color.BLACK);
      
      String n=tm.getColumnName(tc.getModelIndex());
      if(n!=null && n.length()>0)
      {
        int sw=g.getFontMetrics().stringWidth(n);
        // One character is dropped at a time until the text plus "..." fits in w-5-iconw, or one
        // character remains. Example: w=60 with no icon allows 55 px.
        if(sw>w-5-iconw)
        {
          do
          {
            n=n.substring(0,n.length()-1);
            sw=g.getFontMetrics().stringWidth(n+"...");
          }
          while(n.length()>1 && sw>w-5-iconw);
          n=n+"...";
        }
        g.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
        // With the 23 px height, the baseline is at y=15.
        g.drawString(n,x+2,c.getHeight()/2+4);
      }
      x+=w;
    }
  }
}
