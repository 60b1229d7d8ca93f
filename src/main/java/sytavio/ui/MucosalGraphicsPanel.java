/*
 * Displays a mouth outline image and lets the user select mucosal areas on it by clicking. A
 * second colormap image of the same layout stores an area id in each pixel's red channel; a click
 * reads that id, toggles the area in both `m_SelectionList` and the model selection, and
 * `makeSelectionImage` flood-fills the matching outline pixels into an overlay. Notes arrive
 * through the `DentalNoteListener` calls and become findings, drawn as icons at their recorded
 * points. Tooltips, double-clicks and `paint` all share the findings list and the selection list.
 * A listener on the model selection keeps the selection list in step when the selection changes
 * elsewhere.
 */
package sytavio.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import sytavio.enums.AreaType;
import sytavio.enums.MucosalAreaType;
import sytavio.enums.ToothSiteType;
import sytavio.model.Mouth;
import sytavio.notes.ADentalNote;
import sytavio.notes.DentalNoteListener;
import sytavio.notes.MenuPath;
import sytavio.notes.MucosalAreaSet;
import sytavio.notes.PlainSelection;
import sytavio.notes.SelectionEntry;
import sytavio.res.ResDR;
import sytavio.view.View;

import cyrerex.LAFConstants;

import ralradex.tools.StrTools;

public class MucosalGraphicsPanel
  extends JPanel
  implements DentalNoteListener
{
  private DentalRecord m_DR;
  private View m_View;
  private Mouth m_Model;
  private ToothSiteType m_LastToolTipTooth;
  private AreaType m_LastToolTipArea;
  private static ImageIcon m_MucosalColormap = ResDR.loadIcon("mucosal_colormap.gif");
  private static ImageIcon m_MucosalOutlines = ResDR.loadIcon("mucosal_outlines.gif");
  protected static Icon m_Finding_R = ResDR.loadIcon("i_finding_r.png");
  protected static Icon m_Finding_P = ResDR.loadIcon("i_finding_p.png");
  protected static Icon m_Finding_W = ResDR.loadIcon("i_finding_w.png");
  protected static Icon m_Finding_U = ResDR.loadIcon("i_finding_u.png");
  /**
   * Half the icon size: findings are drawn centred on their point, and this is also the half-width
   * of the box used for hit tests in tooltips and double-clicks.
   */
  protected static int m_FindingX = m_Finding_U.getIconWidth() / 2;
  protected static int m_FindingY = m_Finding_U.getIconHeight() / 2;
  /**
   * Lazily grabbed ARGB pixels of the colormap image, indexed y * width + x; the red channel holds
   * the area id.
   */
  private int[] m_Pixels;
  /**
   * Working copy of the outline pixels that the flood fill recolours; `m_ORPixels` is the
   * untouched copy it is reset from.
   */
  private int[] m_OPixels;
  private int[] m_ORPixels;
  /**
   * Overlay built from `m_OPixels` and painted over the outline label.
   */
  private BufferedImage m_BI;
  // Triples of (area id, x + 1000, y + 1000)
  private LinkedList<Integer> m_SelectionList = new LinkedList();
  /**
   * Null until the first note with a point arrives.
   */
  private LinkedList<Finding> m_FindingsList;
  
  private class Finding
  {
    public ADentalNote m_Note;
    public Point m_Point;
    
    public Finding(ADentalNote n, Point p)
    {
      this.m_Note = n;
      this.m_Point = p;
    }
  }
  
  public void clearNotes()
  {
    this.m_SelectionList = new LinkedList();
    this.m_FindingsList = new LinkedList();
  }
  
  /**
   * Adds one finding for every mucosal area, in every selection entry of the note, that has a
   * recorded point; areas without a point are skipped, so a note may add several findings or none.
   */
  public void addNote(ADentalNote note)
  {
    PlainSelection p = note.getSelection();
    Iterator li = p.iterator();
    while (li.hasNext())
    {
      SelectionEntry e = (SelectionEntry)li.next();
      MucosalAreaSet m = e.getMucosalAreas();
      if (!m.isEmpty()) {
        for (Iterator mi = m.iterator(); mi.hasNext();)
        {
          MucosalAreaType a = (MucosalAreaType)mi.next();
          Point po = m.getPoint(a.intValue());
          
          if (po != null)
          {
            if (this.m_FindingsList == null) {
              this.m_FindingsList = new LinkedList();
            }
            Finding f = new Finding(note, po);
            this.m_FindingsList.add(f);
          }
        }
      }
    }
  }
  
  /**
   * Called once after a batch of `addNote` calls, so the panel repaints once per batch instead of
   * once per note.
   */
  public void addedLastNote()
  {
    repaint();
  }
  
  public boolean receivesNoLongerAppliesNotes()
  {
    return false;
  }
  
  public MucosalGraphicsPanel(DentalRecord dr, View view, Mouth model)
  {
    setAlignmentX(0.5F);
    setAlignmentY(0.0F);
    this.m_DR = dr;
    this.m_View = view;
    this.m_Model = model;
    
    // Vertical box holding only the outline image; the overlay and icons are drawn over it in
    // `paint`.
    setLayout(new BoxLayout(this, 1));
    add(new JLabel(m_MucosalOutlines));
    addMouseMotionListener(new MouseMotionAdapter()
    {
      public void mouseMoved(MouseEvent e)
      {
        MucosalGraphicsPanel.this.setToolTip(e);
      }
    });
    addMouseListener(new MouseAdapter()
    {
      public void mousePressed(MouseEvent e)
      {
        // The first press of a double-click has a click count of 1, so it goes through
        // `mucosalClick` before the second press reaches `mucosalDoubleClick`.
        if (e.getClickCount() < 2) {
          MucosalGraphicsPanel.this.mucosalClick(e);
        } else {
          MucosalGraphicsPanel.this.mucosalDoubleClick(e);
        }
      }
    });
    model.getSelection().addListener(new SelectionListener()
    {
      // Brings the selection list in line with a model selection changed elsewhere. It checks
      // every area id in the enum range: triples for areas no longer selected are dropped, and
      // areas newly selected are appended only if the selection records a point for them.
      public void selectionChanged(Selection s)
      {
        boolean changed = false;
        for (int i = MucosalAreaType.minInt(MucosalAreaType.class); i <= MucosalAreaType.maxInt(MucosalAreaType.class); i++)
        {
          if (!s.contains(MucosalAreaType.fromInt(MucosalAreaType.class, i))) {
            if ((MucosalGraphicsPanel.this.m_SelectionList != null) && (MucosalGraphicsPanel.this.m_SelectionList.contains(new Integer(i))))
            {
              int r = MucosalGraphicsPanel.this.m_SelectionList.indexOf(new Integer(i));
              // Removing at the same index three times takes out the id and both coordinates,
              // because later elements shift down after each removal.
              MucosalGraphicsPanel.this.m_SelectionList.remove(r);
              MucosalGraphicsPanel.this.m_SelectionList.remove(r);
              MucosalGraphicsPanel.this.m_SelectionList.remove(r);
              changed = true;
            }
          } else if ((MucosalGraphicsPanel.this.m_SelectionList != null) && (!MucosalGraphicsPanel.this.m_SelectionList.contains(new Integer(i)))) {
            for (Iterator si = s.iterator(); si.hasNext();)
            {
              SelectionEntry se = (SelectionEntry)si.next();
              MucosalAreaSet m = se.getMucosalAreas();
              for (Iterator mi = m.iterator(); mi.hasNext();)
              {
                MucosalAreaType a = (MucosalAreaType)mi.next();
                if (a.intValue() == i)
                {
                  Point po = m.getPoint(a.intValue());
                  if (po != null)
                  {
                    MucosalGraphicsPanel.this.m_SelectionList.add(new Integer(i));
                    MucosalGraphicsPanel.this.m_SelectionList.add(new Integer(po.x + 1000));
                    MucosalGraphicsPanel.this.m_SelectionList.add(new Integer(po.y + 1000));
                    changed = true;
                  }
                }
              }
            }
          }
        }
        if (changed)
        {
          // Red value -1 redraws the overlay from the current list without toggling anything in
          // the model.
          MucosalGraphicsPanel.this.makeSelectionImage(0, 0, -1);
          MucosalGraphicsPanel.this.repaint();
        }
      }
    });
  }
  
  private void mucosalClick(MouseEvent e)
  {
    int x = e.getX();
    int y = e.getY();
    if (this.m_Pixels == null) {
      makeColormap();
    }
    // Clicks outside the colormap bounds are ignored before the pixel array is indexed.
    if ((x < 0) || (y < 0) || (x >= m_MucosalColormap.getIconWidth()) || (y >= m_MucosalColormap.getIconHeight())) {
      return;
    }
    int pix = this.m_Pixels[(y * m_MucosalColormap.getIconWidth() + x)];
    // The red channel is the area id; for example, pixel 0xFF07A0B0 gives red 7.
    int red = pix >> 16 & 0xFF;
    makeSelectionImage(x, y, red);
    repaint();
  }
  
  /**
   * Clears the model and tree selections, then appends every finding whose icon box contains the
   * point to the case-history selection. It opens the image link of the last such note that has an
   * image id or image links.
   */
  private void mucosalDoubleClick(MouseEvent e)
  {
    this.m_Model.clearSelection();
    
    this.m_DR.getCaseHistoryPanel().clearTreeSelection();
    int x = e.getX();
    int y = e.getY();
    ADentalNote selection = null;
    if (this.m_FindingsList != null) {
      for (Finding f : this.m_FindingsList)
      {
        int fx = f.m_Point.x;
        int fy = f.m_Point.y;
        if ((x >= fx - m_FindingX) && (x <= fx + m_FindingX) && (y >= fy - m_FindingY) && (y <= fy + m_FindingY))
        {
          if ((f.m_Note.getImageID() > 0) || (f.m_Note.getImageLinkIds().size() > 0)) {
            selection = f.m_Note;
          }
          this.m_DR.getCaseHistoryPanel().selectNoteAppend(f.m_Note);
        }
      }
    }
    if (selection != null) {
      CaseHistoryPanel.triggerImageHyperLink(selection);
    }
  }
  
  /**
   * Rebuilds the highlight overlay from scratch, starting from the pristine outline pixels each
   * time, so the overlay shows exactly the areas in `m_SelectionList`. A positive in-range `red`
   * toggles that area first. A value outside the range (and not -1) leaves the list and `m_BI`
   * unchanged.
   */
  private void makeSelectionImage(int x, int y, int red)
  {
    int w = m_MucosalOutlines.getIconWidth();
    int h = m_MucosalOutlines.getIconHeight();
    makeSelectmap();
    if (((red >= MucosalAreaType.minInt(MucosalAreaType.class)) && (red <= MucosalAreaType.maxInt(MucosalAreaType.class))) || (red == -1))
    {
      if (this.m_SelectionList == null) {
        this.m_SelectionList = new LinkedList();
      }
      // Only positive ids toggle; -1 (and 0 if the range includes it) just redraws.
      if (red > 0) {
        // The list is updated before the model is toggled. If the model's selection listener then
        // runs, it finds the list already matching and does nothing.
        if (this.m_SelectionList.contains(new Integer(red)))
        {
          int r = this.m_SelectionList.indexOf(new Integer(red));
          this.m_SelectionList.remove(r);
          this.m_SelectionList.remove(r);
          this.m_SelectionList.remove(r);
          
          Point p = new Point(x, y);
          this.m_Model.getSelection().toggleMucosal(this.m_Model, MucosalAreaType.fromInt(MucosalAreaType.class, red), p);
        }
        else
        {
          this.m_SelectionList.add(new Integer(red));
          this.m_SelectionList.add(new Integer(x + 1000));
          this.m_SelectionList.add(new Integer(y + 1000));
          
          Point p = new Point(x, y);
          this.m_Model.getSelection().toggleMucosal(this.m_Model, MucosalAreaType.fromInt(MucosalAreaType.class, red), p);
        }
      }
      // Each triple is one stored click, for example [7, 1040, 1025] is area 7 at (40, 25); `sp`
      // steps past the id to the two offset coordinates.
      int ls = this.m_SelectionList.size() / 3;
      int sp = 0;
      for (int ll = 0; ll < ls; ll++)
      {
        sp++;
        x = this.m_SelectionList.get(sp).intValue() - 1000;
        sp++;
        y = this.m_SelectionList.get(sp).intValue() - 1000;
        sp++;
        
        // Stack of x,y pairs for the fill. Each pixel is recoloured when pushed, so it is pushed
        // at most once and w * h pairs always fit.
        int[] pixelsToCheck = new int[2 * w * h];
        int startColor = this.m_OPixels[(y * w + x)];
        Color white = new Color(255, 255, 255);
        // The four colours white, bluish grey, pink background and black mark the limits of a
        // region; any other start colour means the point lies inside a coloured area.
        Color whitg = new Color(196, 207, 230);
        Color black = new Color(0, 0, 0);
        Color backg = new Color(255, 128, 128);
        // Inside an area: walk left until an outline or background pixel is reached
        if ((startColor != white.getRGB()) && (startColor != whitg.getRGB()) && (startColor != backg.getRGB()) && (startColor != black.getRGB()))
        {
          new Color(startColor);
          do
          {
            x--;startColor = this.m_OPixels[(y * w + x)];
          } while ((startColor != white.getRGB()) && (startColor != whitg.getRGB()) && (startColor != backg.getRGB()) && (startColor != black.getRGB()));
        }
        // Fill colour used for the highlight.
        int c = LAFConstants.TAB_BLUE.getRGB();
        // Flood fill the region of startColor with the highlight color
        if (startColor != c)
        {
          this.m_OPixels[(y * w + x)] = c;
          int pixelsToCheckSize = 2;
          
          pixelsToCheck[0] = x;
          pixelsToCheck[1] = y;
          while (pixelsToCheckSize > 0)
          {
            // Pops y before x, because each pair is pushed as x then y; the four checks below
            // cover the left, right, up and down neighbours within the image.
            pixelsToCheckSize--;
            y = pixelsToCheck[pixelsToCheckSize];
            
            pixelsToCheckSize--;
            x = pixelsToCheck[pixelsToCheckSize];
            if ((x > 0) && (this.m_OPixels[(y * w + x - 1)] == startColor))
            {
              this.m_OPixels[(y * w + x - 1)] = c;
              pixelsToCheck[pixelsToCheckSize] = (x - 1);
              pixelsToCheck[(pixelsToCheckSize + 1)] = y;
              pixelsToCheckSize += 2;
            }
            if ((x < w - 1) && (this.m_OPixels[(y * w + x + 1)] == startColor))
            {
              this.m_OPixels[(y * w + x + 1)] = c;
              pixelsToCheck[pixelsToCheckSize] = (x + 1);
              pixelsToCheck[(pixelsToCheckSize + 1)] = y;
              pixelsToCheckSize += 2;
            }
            if ((y > 0) && (this.m_OPixels[((y - 1) * w + x)] == startColor))
            {
              this.m_OPixels[((y - 1) * w + x)] = c;
              pixelsToCheck[pixelsToCheckSize] = x;
              pixelsToCheck[(pixelsToCheckSize + 1)] = (y - 1);
              pixelsToCheckSize += 2;
            }
            if ((y < h - 1) && (this.m_OPixels[((y + 1) * w + x)] == startColor))
            {
              this.m_OPixels[((y + 1) * w + x)] = c;
              pixelsToCheck[pixelsToCheckSize] = x;
              pixelsToCheck[(pixelsToCheckSize + 1)] = (y + 1);
              pixelsToCheckSize += 2;
            }
          }
        }
      }
      // Type 2 is TYPE_INT_ARGB, matching the ARGB ints produced by `PixelGrabber`.
      this.m_BI = new BufferedImage(w, h, 2);
      
      this.m_BI.setRGB(0, 0, w, h, this.m_OPixels, 0, w);
    }
  }
  
  /**
   * Fills `m_Pixels` with the colormap pixels; both `mucosalClick` and `setToolTip` call it on
   * first use.
   */
  private void makeColormap()
  {
    int w = m_MucosalColormap.getIconWidth();
    int h = m_MucosalColormap.getIconHeight();
    Image i = m_MucosalColormap.getImage();
    this.m_Pixels = new int[w * h];
    PixelGrabber pg = new PixelGrabber(i, 0, 0, w, h, this.m_Pixels, 0, w);
    try
    {
      pg.grabPixels();
    }
    catch (InterruptedException ie)
    {
      System.err.println("mcm:interrupted waiting for pixels!");
      return;
    }
    if ((pg.getStatus() & 0x80) != 0)
    {
      System.err.println("mcm:image fetch aborted or errored" + pg.toString());
      return;
    }
  }
  
  /**
   * Resets `m_OPixels` to the original outline pixels. The first successful grab is cached in
   * `m_ORPixels`, and later calls clone that cache, so recolouring never alters it. After a failed
   * grab the cache stays null and the next call grabs again.
   */
  private void makeSelectmap()
  {
    int w = m_MucosalOutlines.getIconWidth();
    int h = m_MucosalOutlines.getIconHeight();
    Image i = m_MucosalOutlines.getImage();
    if (this.m_ORPixels != null)
    {
      this.m_OPixels = this.m_ORPixels.clone();
      return;
    }
    this.m_OPixels = new int[w * h];
    PixelGrabber pg = new PixelGrabber(i, 0, 0, w, h, this.m_OPixels, 0, w);
    try
    {
      pg.grabPixels();
    }
    catch (InterruptedException ie)
    {
      System.err.println("msm:interrupted waiting for pixels!");
      return;
    }
    if ((pg.getStatus() & 0x80) != 0)
    {
      System.err.println("msm:image fetch aborted or errored:" + pg.toString() + ":" + pg.getStatus());
      return;
    }
    this.m_ORPixels = this.m_OPixels.clone();
  }
  
  /**
   * Builds the tooltip: the area name under the pointer from the colormap, or, when the pointer is
   * inside one or more finding icons, an HTML list of those findings under the bold area name.
   */
  private void setToolTip(MouseEvent e)
  {
    int x = e.getX();
    int y = e.getY();
    int w = m_MucosalColormap.getIconWidth();
    int h = m_MucosalColormap.getIconHeight();
    String tip = "";
    if (this.m_Pixels == null) {
      makeColormap();
    }
    boolean inside = (x >= 0) && (y >= 0) && (x < w) && (y < h);
    // Outside the image the red value is -1, which is treated as no area.
    int red = inside ? (this.m_Pixels[(y * w + x)] >> 16 & 0xFF) : -1;
    if ((red >= MucosalAreaType.minInt(MucosalAreaType.class)) && (red <= MucosalAreaType.maxInt(MucosalAreaType.class))) {
      tip = tip + MucosalAreaType.fromInt(MucosalAreaType.class, red).toString(0);
    }
    tip = tip.trim();
    boolean once = true;
    if (this.m_FindingsList != null)
    {
      boolean found = false;
      String s = "<html>";
      // Last menu text seen at each path depth. A level repeated from the previous finding at the
      // same depth is replaced by indentation, and `row` collects those repeated texts.
      String[] lasts = new String[16];
      for (Finding f : this.m_FindingsList)
      {
        int fx = f.m_Point.x;
        int fy = f.m_Point.y;
        if ((x >= fx - m_FindingX) && (x <= fx + m_FindingX) && (y >= fy - m_FindingY) && (y <= fy + m_FindingY))
        {
          if (!found) {
            s = s + "<b>" + tip + "</b><br>";
          }
          found = true;
          MenuPath p = f.m_Note.getMenuPath();
          String row = "";
          // Skips level 0 and prints levels 1 to size-2; the last level is only recorded in
          // `lasts`.
          for (int i = 1; i < p.size() - 1; i++)
          {
            String pc = StrTools.stripTags(p.getMenuText(this.m_DR.getClinicalContent(), i)).trim();
            if ((lasts[i] == null) || (!lasts[i].equals(pc))) {
              s = s + pc;
            } else {
              s = s + "&nbsp&nbsp&nbsp&nbsp";row = row + pc + " ";
            }
            lasts[i] = pc;
            s = s + " ";
          }
          lasts[(p.size() - 1)] = StrTools.stripTags(p.getMenuText(this.m_DR.getClinicalContent(), p.size() - 1)).trim();
          // Only for the first finding with a repeated prefix: a line break is inserted after the
          // first occurrence of that prefix. For example, after "A B C X", a following "A B D Y"
          // turns the first line into "A B" then an indented "C X", so the indented rows line up
          // under it.
          if ((once) && (row.length() > 0))
          {
            int ind = s.indexOf(row);
            if (ind >= 0)
            {
              ind += row.length();
              String t = s.substring(0, ind);
              t = t + "<br> &nbsp &nbsp &nbsp &nbsp &nbsp ";
              t = t + s.subSequence(ind, s.length());
              s = t;
              once = false;
            }
          }
          s = s + StrTools.stripTags(f.m_Note.asString(this.m_DR.getClinicalContent(), true));
          if (f.m_Note.getImageLinksString() != null) {
            s = s + " (" + f.m_Note.getImageLinksString() + ")";
          }
          s = s + "<br>";
        }
      }
      if (found)
      {
        setToolTipText(s + "</html>");
        return;
      }
    }
    // With no area and no finding the tooltip is removed; otherwise it is set only when the text
    // differs from the current one.
    if (tip == "")
    {
      tip = null;
      setToolTipText(null);
    }
    else if ((tip != null) && (!tip.equals(getToolTipText())))
    {
      setToolTipText(tip);
    }
  }
  
  /**
   * Painting order is the children (outline label), then the highlight overlay at the panel
   * origin, then the finding icons, then a marker at each selected point; every icon is centred on
   * its point.
   */
  public void paint(Graphics g)
  {
    super.paint(g);
    if (this.m_BI != null) {
      g.drawImage(this.m_BI, 0, 0, this);
    }
    if (this.m_FindingsList != null) {
      for (Finding f : this.m_FindingsList)
      {
        int x = f.m_Point.x;
        int y = f.m_Point.y;
        m_Finding_R.paintIcon(this, g, x - m_FindingX, y - m_FindingY);
      }
    }
    if (this.m_SelectionList != null) {
      for (int i = 0; i < this.m_SelectionList.size(); i += 3)
      {
        int x = this.m_SelectionList.get(i + 1).intValue() - 1000;
        int y = this.m_SelectionList.get(i + 2).intValue() - 1000;
        m_Finding_U.paintIcon(this, g, x - m_FindingX, y - m_FindingY);
      }
    }
  }
}
