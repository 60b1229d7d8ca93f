/*
 * Shows the extraoral outline picture, lets the user pick areas on it by clicking, and marks
 * recorded findings and picked areas with icons. A second picture that is never drawn, the
 * colormap, gives each pixel an area id in its red channel, and clicks and mouse moves look that
 * id up. makeSelectionImage then flood-fills every picked area on a copy of the outline pixels,
 * and paint draws that buffer over the outline label. Notes come in through clearNotes, addNote
 * and addedLastNote and fill the findings list, which tool tips and double clicks search. A
 * listener on the model selection copies outside selection changes into the selection list, so the
 * highlight follows selections made elsewhere.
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
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import sytavio.enums.AreaType;
import sytavio.enums.ExtraoralAreaType;
import sytavio.enums.ToothSiteType;
import sytavio.model.Mouth;
import sytavio.notes.ADentalNote;
import sytavio.notes.DentalNoteListener;
import sytavio.notes.ExtraoralAreaSet;
import sytavio.notes.MenuPath;
import sytavio.notes.PlainSelection;
import sytavio.notes.SelectionEntry;
import sytavio.res.ResDR;
import sytavio.view.View;

import cyrerex.LAFConstants;

import ralradex.tools.StrTools;

public class ExtraoralGraphicsPanel extends JPanel implements DentalNoteListener
{
	private DentalRecord m_DR;
	  private View m_View;
	  private Mouth m_Model;
	  private ToothSiteType m_LastToolTipTooth;
	  private AreaType m_LastToolTipArea;
	  /**
	   * Loaded once for the class. Its pixels are read lazily into m_Pixels, row by row, at index
	   * y * width + x.
	   */
	  private static ImageIcon m_ExtraoralColormap = ResDR.loadIcon("extraoral_colormap.gif");

	  /**
	   * Shown in the JLabel, and also the source of the pixels that highlights are painted into.
	   */
	  private static ImageIcon m_ExtraoralOutlines = ResDR.loadIcon("extraoral_outlines.gif");
	  /**
	   * Colormap pixels, filled by makeColormap on the first click or mouse move.
	   */
	  private int[] m_Pixels;
	  /**
	   * Working copy of the outline pixels that flood fills recolor. makeSelectmap resets it on
	   * every makeSelectionImage call, so areas that were unpicked lose their highlight.
	   */
	  private int[] m_OPixels;
	  /**
	   * Untouched outline pixels, kept only after a successful grab. While it is null, each call
	   * grabs the image again.
	   */
	  private int[] m_ORPixels;
	  /**
	   * ARGB image built from m_OPixels and drawn over the label. It is null until the first
	   * selection image is built.
	   */
	  private BufferedImage m_BI;
	  // Triples of (area id, x + 1000, y + 1000) for each selected area
	  private LinkedList<Integer> m_SelectionList;
	  /**
	   * One entry per note area that has a stored point. It is null when there are no notes, and
	   * paint, the tool tip and the double click all test for that.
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

	  /**
	   * Afterwards the next addNote recreates the findings list. Until a click creates the
	   * selection list again, the model listener cannot add areas to it, because it skips a null
	   * list.
	   */
	  public void clearNotes() {
	    this.m_SelectionList = null;
	    this.m_FindingsList = null;
	  }

	  /**
	   * Walks every selection entry of the note and adds one Finding per extraoral area that has a
	   * stored point. A note with two such areas gets two markers, and an area without a point
	   * gets none.
	   */
	  public void addNote(ADentalNote note)
	  {
	    PlainSelection selection = note.getSelection();
	    Iterator entryIt = selection.iterator();
	    while (entryIt.hasNext()) {
	      SelectionEntry entry = (SelectionEntry)entryIt.next();

	      ExtraoralAreaSet areas = entry.getExtraoralAreas();
	      if (!areas.isEmpty()) {
	        Iterator areaIt = areas.iterator();
	        while (areaIt.hasNext()) {
	          ExtraoralAreaType areaType = (ExtraoralAreaType)areaIt.next();

	          Point point = areas.getPoint(areaType.intValue());
	          if (point != null) {
	            if (this.m_FindingsList == null) {
	              this.m_FindingsList = new LinkedList();
	            }

	            Finding f = new Finding(note, point);
	            this.m_FindingsList.add(f);
	          }
	        }
	      }
	    }
	  }

	  /**
	   * One repaint after a batch of addNote calls, not one per note.
	   */
	  public void addedLastNote()
	  {
	    repaint();
	  }

	  public boolean receivesNoLongerAppliesNotes()
	  {
	    return false;
	  }

	  public ExtraoralGraphicsPanel(DentalRecord dr, final View view, final Mouth model)
	  {
	    setAlignmentX(0.5F);
	    setAlignmentY(0.0F);

	    this.m_DR = dr;
	    this.m_View = view;
	    this.m_Model = model;

	    // Axis 1 is BoxLayout.Y_AXIS, so the outline label sits at the top left of the panel,
	    // where the pixel coordinates and paint line up with it.
	    setLayout(new BoxLayout(this, 1));

	    add(new JLabel(m_ExtraoralOutlines));

	    addMouseMotionListener(new MouseMotionAdapter()
	    {
	      public void mouseMoved(MouseEvent e) {
	        ExtraoralGraphicsPanel.this.setToolTip(e);
	      }
	    });
	    addMouseListener(new MouseAdapter()
	    {
	      // A double click first arrives as a press with click count 1, so it toggles the area
	      // under the pointer and then, on the second press, runs the double-click handling.
	      public void mousePressed(MouseEvent e) {
	        Point mousePoint = e.getPoint();

	        if (e.getClickCount() < 2){
	        ExtraoralGraphicsPanel.this.ExtraoralClick(e);
	      }else{
	        ExtraoralGraphicsPanel.this.ExtraoralDoubleClick(e);
	      }
	      }
	    });
	    // For each id in the area range, drops the triple of an area that left the selection, and
	    // appends a triple for a newly selected area that has a point. It rebuilds and repaints
	    // only when the list changed.
	    model.getSelection().addListener(new SelectionListener()
	    {
	      public void selectionChanged(Selection s) {
	        boolean changed = false;
	        for (int i = ExtraoralAreaType.minInt(ExtraoralAreaType.class); 
	          i <= ExtraoralAreaType.maxInt(ExtraoralAreaType.class); i++) {
	          if (!s.contains(ExtraoralAreaType.fromInt(ExtraoralAreaType.class, i)))
	          {
	            if ((ExtraoralGraphicsPanel.this.m_SelectionList != null) && 
	              (ExtraoralGraphicsPanel.this.m_SelectionList.contains(new Integer(i)))) {
	              // The id, x and y sit next to each other, so removing three times at the same
	              // index takes out the whole triple.
	              int r = ExtraoralGraphicsPanel.this.m_SelectionList.indexOf(new Integer(i));
	              ExtraoralGraphicsPanel.this.m_SelectionList.remove(r);
	              ExtraoralGraphicsPanel.this.m_SelectionList.remove(r);
	              ExtraoralGraphicsPanel.this.m_SelectionList.remove(r);
	              changed = true;
	            }
	            continue;
	          }
	          // Areas already in the list are not added twice. A null list means no click has
	          // built one yet, so nothing is added.
	          if ((ExtraoralGraphicsPanel.this.m_SelectionList == null) || 
	            (ExtraoralGraphicsPanel.this.m_SelectionList.contains(new Integer(i))))
	            continue;
	          Iterator selIt = s.iterator();
	          while (selIt.hasNext()) {
	            SelectionEntry entry = (SelectionEntry)selIt.next();

	            ExtraoralAreaSet areas = entry.getExtraoralAreas();

	            Iterator areaIt = areas.iterator();
	            while (areaIt.hasNext()) {
	              ExtraoralAreaType areaType = (ExtraoralAreaType)areaIt.next();
	              if (areaType.intValue() == i)
	              {
	                Point point = areas.getPoint(areaType.intValue());
	                if (point == null)
	                  continue;
	                ExtraoralGraphicsPanel.this.m_SelectionList.add(new Integer(i));
	                ExtraoralGraphicsPanel.this.m_SelectionList.add(new Integer(point.x + 1000));
	                ExtraoralGraphicsPanel.this.m_SelectionList.add(new Integer(point.y + 1000));
	                changed = true;
	              }
	            }
	          }
	        }
	        if (changed) {
	          // A red value of -1 rebuilds the highlight from the stored triples without toggling
	          // anything, and the x and y of 0 go unused.
	          ExtraoralGraphicsPanel.this.makeSelectionImage(0, 0, -1);
	          ExtraoralGraphicsPanel.this.repaint();
	        }
	      }
	    });
	  }

	  private void ExtraoralClick(MouseEvent e)
	  {
	    int x = e.getX();
	    int y = e.getY();
	    if (this.m_Pixels == null) makeColormap();

	    // The red channel of the colormap encodes the area id
	    if ((x < 0) || (y < 0) || (x >= m_ExtraoralColormap.getIconWidth()) || (y >= m_ExtraoralColormap.getIconHeight()))
	      return;
	    // For example, with a colormap 300 pixels wide, a click at (10, 2) reads index 2 * 300 +
	    // 10 = 610.
	    int pix = this.m_Pixels[(y * m_ExtraoralColormap.getIconWidth() + x)];
	    // For example, a pixel of 0xFF05A0B0 gives (pix >> 16) & 0xFF = 0x05, area id 5.
	    int red = pix >> 16 & 0xFF;

	    makeSelectionImage(x, y, red);

	    repaint();
	  }

	  private void ExtraoralDoubleClick(MouseEvent e)
	  {
	    // Both selections are cleared first, so the notes under the pointer end up as the only
	    // selected ones.
	    this.m_Model.clearSelection();
	    this.m_DR.getCaseHistoryPanel().clearTreeSelection();

	    int x = e.getX();
	    int y = e.getY();
	    ADentalNote imagelink = null;
	    if (this.m_FindingsList != null) {
	      for (Finding f : this.m_FindingsList) {
	        int fx = f.m_Point.x;
	        int fy = f.m_Point.y;
	        // The hit box reaches m_FindingX left and right and m_FindingY up and down from the
	        // marker point, the same box the tool tip uses.
	        if ((x >= fx - MucosalGraphicsPanel.m_FindingX) && 
	          (x <= fx + MucosalGraphicsPanel.m_FindingX) && (y >= fy - MucosalGraphicsPanel.m_FindingY) && 
	          (y <= fy + MucosalGraphicsPanel.m_FindingY)) {
	          // Every hit note is appended to the tree selection. If several notes have images,
	          // the last one in the list is the one whose image link opens, after the loop ends.
	          if ((f.m_Note.getImageID() > 0) || (f.m_Note.getImageLinkIds().size() > 0))
	            imagelink = f.m_Note;
	          this.m_DR.getCaseHistoryPanel().selectNoteAppend(f.m_Note);
	        }
	      }
	    }

	    if (imagelink != null)
	      CaseHistoryPanel.triggerImageHyperLink(imagelink);
	  }

	  private void makeSelectionImage(int x, int y, int red)
	  {
	    int w = m_ExtraoralOutlines.getIconWidth();
	    int h = m_ExtraoralOutlines.getIconHeight();

	    // Starts from clean outline pixels, so only the areas still in the list get filled.
	    makeSelectmap();

	    // A red value outside the area range, such as a background pixel, changes nothing, and the
	    // previous m_BI stays in place.
	    if (((red >= ExtraoralAreaType.minInt(ExtraoralAreaType.class)) && (red <= ExtraoralAreaType.maxInt(ExtraoralAreaType.class))) || (red == -1))
	    {
	      if (this.m_SelectionList == null) this.m_SelectionList = new LinkedList();
	      // Red 0 inside the range, or -1, only redraws. A positive id toggles the area both in
	      // the list and in the model, with the click point.
	      if (red > 0)
	      {
	        if (this.m_SelectionList.contains(new Integer(red))) {
	          int r = this.m_SelectionList.indexOf(new Integer(red));
	          this.m_SelectionList.remove(r);
	          this.m_SelectionList.remove(r);
	          this.m_SelectionList.remove(r);
	          Point p = new Point(x, y);
	          this.m_Model.getSelection().toggleExtraoral(this.m_Model, 
	            ExtraoralAreaType.fromInt(ExtraoralAreaType.class, red), p);
	        } else {
	          this.m_SelectionList.add(new Integer(red));
	          this.m_SelectionList.add(new Integer(x + 1000));
	          this.m_SelectionList.add(new Integer(y + 1000));
	          Point p = new Point(x, y);
	          this.m_Model.getSelection().toggleExtraoral(this.m_Model, 
	            ExtraoralAreaType.fromInt(ExtraoralAreaType.class, red), p);
	        }

	      }

	      int ls = this.m_SelectionList.size() / 3;
	      int sp = 0;
	      for (int ll = 0; ll < ls; ll++) {
	        // sp steps over the id slot and reads the x and y slots, which are stored 1000 higher,
	        // so after three increments it points at the next triple.
	        sp++; x = this.m_SelectionList.get(sp).intValue() - 1000;
	        sp++; y = this.m_SelectionList.get(sp).intValue() - 1000;
	        sp++;
	        // Holds pending (x, y) pairs. A pixel is recolored before it is pushed and only
	        // unrecolored pixels are pushed, so at most w * h pairs are ever pending.
	        int[] pixelsToCheck = new int[2 * w * h];
	        // The fill color is the outline pixel under the stored point.
	        int startColor = this.m_OPixels[(y * w + x)];
	        int secColor = new Color(192, 192, 192).getRGB();
	        Color white = new Color(255, 255, 255);
	        Color whitg = new Color(196, 207, 230);
	        Color black = new Color(0, 0, 0);
	        Color backg = new Color(255, 128, 128);
	        // Move left until reaching a fillable background color
	        if ((startColor != white.getRGB()) && (startColor != whitg.getRGB()) && (startColor != backg.getRGB()) && 
	          (startColor != black.getRGB()))
	        {
	          Color c1 = new Color(startColor);
	          // Walks left one pixel at a time from a point on another color, such as a stroke,
	          // until it reaches one of the four fillable colors, which then becomes the start
	          // color.
	          do {
	            x--;
	            startColor = this.m_OPixels[(y * w + x)]; } while ((startColor != white.getRGB()) && (startColor != whitg.getRGB()) && (startColor != backg.getRGB()) && 
	            (startColor != black.getRGB()));
	        }

	        // Flood fill the area with the highlight color
	        int c = LAFConstants.TAB_BLUE.getRGB();
	        // If the start is already highlighted, for example by another point in the same
	        // region, the fill is skipped, since it would treat highlighted pixels as fillable and
	        // keep pushing them.
	        if (startColor == c)
	          continue;
	        this.m_OPixels[(y * w + x)] = c;
	        int pixelsToCheckSize = 2;
	        pixelsToCheck[0] = x;
	        pixelsToCheck[1] = y;
	        // Pairs are pushed x first, so they pop y first.
	        while (pixelsToCheckSize > 0) {
	          pixelsToCheckSize--; y = pixelsToCheck[pixelsToCheckSize];
	          pixelsToCheckSize--; x = pixelsToCheck[pixelsToCheckSize];
	          // This is a four-neighbour fill. A neighbour that has the start color or the 192
	          // grey is recolored and pushed, so the fill also spreads across grey pixels inside
	          // the region. The edge tests keep indexes inside the picture.
	          if ((x > 0) && (
	            (this.m_OPixels[(y * w + x - 1)] == startColor) || (this.m_OPixels[(y * w + x - 1)] == secColor))) {
	            this.m_OPixels[(y * w + x - 1)] = c;
	            pixelsToCheck[pixelsToCheckSize] = (x - 1);
	            pixelsToCheck[(pixelsToCheckSize + 1)] = y;
	            pixelsToCheckSize += 2;
	          }
	          if ((x < w - 1) && (
	            (this.m_OPixels[(y * w + x + 1)] == startColor) || (this.m_OPixels[(y * w + x + 1)] == secColor))) {
	            this.m_OPixels[(y * w + x + 1)] = c;
	            pixelsToCheck[pixelsToCheckSize] = (x + 1);
	            pixelsToCheck[(pixelsToCheckSize + 1)] = y;
	            pixelsToCheckSize += 2;
	          }
	          if ((y > 0) && (
	            (this.m_OPixels[((y - 1) * w + x)] == startColor) || (this.m_OPixels[((y - 1) * w + x)] == secColor))) {
	            this.m_OPixels[((y - 1) * w + x)] = c;
	            pixelsToCheck[pixelsToCheckSize] = x;
	            pixelsToCheck[(pixelsToCheckSize + 1)] = (y - 1);
	            pixelsToCheckSize += 2;
	          }
	          // This is the same test for the pixel below, written inverted with continue.
	          if ((y >= h - 1) || (
	            (this.m_OPixels[((y + 1) * w + x)] != startColor) && (this.m_OPixels[((y + 1) * w + x)] != secColor))) continue;
	          this.m_OPixels[((y + 1) * w + x)] = c;
	          pixelsToCheck[pixelsToCheckSize] = x;
	          pixelsToCheck[(pixelsToCheckSize + 1)] = (y + 1);
	          pixelsToCheckSize += 2;
	        }
	      }
	      // Type 2 is BufferedImage.TYPE_INT_ARGB.
	      this.m_BI = new BufferedImage(w, h, 2);
	      this.m_BI.setRGB(0, 0, w, h, this.m_OPixels, 0, w);
	    }
	  }

	  private void makeColormap()
	  {
	    int w = m_ExtraoralColormap.getIconWidth();
	    int h = m_ExtraoralColormap.getIconHeight();
	    Image image = m_ExtraoralColormap.getImage();

	    this.m_Pixels = new int[w * h];
	    PixelGrabber pg = new PixelGrabber(image, 0, 0, w, h, this.m_Pixels, 0, w);
	    try {
	      pg.grabPixels();
	    } catch (InterruptedException ie) {
	      System.err.println("mcm:interrupted waiting for pixels!");
	      return;
	    }
	    // 0x80 is the ImageObserver.ABORT bit. On failure m_Pixels stays allocated, so
	    // makeColormap is not called again.
	    if ((pg.getStatus() & 0x80) != 0) {
	      System.err.println("mcm:image fetch aborted or errored" + pg.toString());

	      return;
	    }
	  }

	  /**
	   * After the first successful grab, this only copies m_ORPixels into m_OPixels.
	   */
	  private void makeSelectmap()
	  {
	    int w = m_ExtraoralOutlines.getIconWidth();
	    int h = m_ExtraoralOutlines.getIconHeight();
	    Image image = m_ExtraoralOutlines.getImage();
	    if (this.m_ORPixels != null) {
	      this.m_OPixels = this.m_ORPixels.clone();
	      return;
	    }
	    this.m_OPixels = new int[w * h];
	    PixelGrabber pg = new PixelGrabber(image, 0, 0, w, h, this.m_OPixels, 0, w);
	    try
	    {
	      pg.grabPixels();
	    } catch (InterruptedException ie) {
	      System.err.println("msm:interrupted waiting for pixels!");
	      return;
	    }
	    if ((pg.getStatus() & 0x80) != 0) {
	      System.err.println("msm:image fetch aborted or errored:" + pg.toString() + ":" + pg.getStatus());

	      return;
	    }
	    this.m_ORPixels = this.m_OPixels.clone();
	  }

	  /**
	   * Findings under the pointer take precedence. When there are none, the tip names the
	   * colormap area under the pointer, or is cleared.
	   */
	  private void setToolTip(MouseEvent e) {
	    int x = e.getX();
	    int y = e.getY();
	    String s;
	    int w = m_ExtraoralColormap.getIconWidth();
	    int h = m_ExtraoralColormap.getIconHeight();
	    if (this.m_FindingsList != null) {
	      boolean found = false;
	      s = "<html>";
	      for (Finding f : this.m_FindingsList) {
	        int fx = f.m_Point.x;
	        int fy = f.m_Point.y;
	        if ((x >= fx - MucosalGraphicsPanel.m_FindingX) && 
	          (x <= fx + MucosalGraphicsPanel.m_FindingX) && (y >= fy - MucosalGraphicsPanel.m_FindingY) && 
	          (y <= fy + MucosalGraphicsPanel.m_FindingY)) {
	          found = true;

	          MenuPath p = f.m_Note.getMenuPath();
	          // Joins every menu path text except the last, stripped of tags, then the note text
	          // and any image links. Each matching note gets its own line in the HTML tip.
	          for (int i = 0; i < p.size() - 1; i++) {
	            s = s + StrTools.stripTags(p.getMenuText(this.m_DR.getClinicalContent(), i)).trim();
	            s = s + " ";
	          }

	          s = s + StrTools.stripTags(f.m_Note.asString(this.m_DR.getClinicalContent(), true));
	          if (f.m_Note.getImageLinksString() != null) {
	            s = s + " (" + f.m_Note.getImageLinksString() + ")";
	          }
	          s = s + "<br>";
	        }
	      }

	      if (found) {
	        setToolTipText(s + "</html>");
	        return;
	      }
	    }

	    if (this.m_Pixels == null) makeColormap();

	    if ((x < 0) || (y < 0) || (x >= w) || (y >= h)) {
	      setToolTipText(null);
	      return;
	    }
	    int pix = this.m_Pixels[(y * w + x)];
	    int red = pix >> 16 & 0xFF;

	    String tip = "";
	    if ((red >= ExtraoralAreaType.minInt(ExtraoralAreaType.class)) && (red <= ExtraoralAreaType.maxInt(ExtraoralAreaType.class))) {
	      tip = tip + ExtraoralAreaType.fromInt(ExtraoralAreaType.class, red).toString(0);
	    }
	    if (tip.trim().isEmpty()) {
	      tip = null;
	      setToolTipText(tip);
	      return;
	    }
	    // Sets the text only when it differs, so moving within one area does not reset the tool
	    // tip each time.
	    if ((tip != null) && (!tip.equals(getToolTipText())))
	      setToolTipText(tip);
	  }

	  /**
	   * Draws in this order: the children, which is the outline label, then the highlight buffer,
	   * then the finding markers, and the selection markers last, on top.
	   */
	  public void paint(Graphics g)
	  {
	    super.paint(g);

	    if (this.m_BI != null) {
	      g.drawImage(this.m_BI, 0, 0, this);
	    }

	    if (this.m_FindingsList != null) {
	      for (Finding f : this.m_FindingsList) {
	        int x = f.m_Point.x;
	        int y = f.m_Point.y;

	        MucosalGraphicsPanel.m_Finding_R.paintIcon(this, g, x - MucosalGraphicsPanel.m_FindingX, y - 
	          MucosalGraphicsPanel.m_FindingY);
	      }

	    }

	    if (this.m_SelectionList != null)
	      for (int i = 0; i < this.m_SelectionList.size(); i += 3) {
	        // Slot i holds the id, and slots i + 1 and i + 2 hold x and y, from which the 1000
	        // offset is removed.
	        int x = this.m_SelectionList.get(i + 1).intValue() - 1000;
	        int y = this.m_SelectionList.get(i + 2).intValue() - 1000;
	        MucosalGraphicsPanel.m_Finding_U.paintIcon(this, g, x - MucosalGraphicsPanel.m_FindingX, y - 
	          MucosalGraphicsPanel.m_FindingY);
	      }
	  }
}
