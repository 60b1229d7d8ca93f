/*
 * Renders cells of the radiology notes table from NoteRow values. Header rows get a tiled
 * gradient, text and a thumbnail in column 0, a collapse arrow in other columns, and a fixed
 * HEADER_HEIGHT. Note rows get a link icon in column 1. In column 0 they get a panel with a bullet
 * or arrow and an HTML pane whose wrapped height becomes the row height. One instance renders
 * every cell, so each call to getTableCellRendererComponent resets its state and leaves m_isHeader
 * and m_headerBG set for paintComponent to read.
 */
package sytavio.radiology;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.text.html.HTMLDocument;

import sytavio.enums.NoteTypeType;
import sytavio.notes.ADentalNote;
import sytavio.res.ResDR;
import sytavio.ui.DentalRecord;

import cyrerex.ImageFactory;
import cyrerex.LAFConstants;
import cyrerex.icons.Icons;

public class RadiologyTableCellRenderer extends DefaultTableCellRenderer {

  static final String BLACK_RIGHT_POINTING_SMALL_TRIANGLE = "\u25b8";
  static final String WHITE_ARROW_RIGHT = "\u21e8";
  static final String WHITE_BULLET = "\u25e6";
  static final String BLACK_BULLET = "\u2022";
    
  static final Icon I_ARROW_DOWN = ResDR.loadIcon("arrow_down.png");
  static final Icon I_ARROW_LEFT = ResDR.loadIcon("arrow_left.png");
  static final Icon I_LINK_CASE = ResDR.loadIcon("icon_radiology_view_link.png");
    
  /**
   * Tile drawn behind header rows; its width is the tiling step.
   */
  private static Image GRADIENT_IMG = ImageFactory.loadImage(Icons.class, "grad1.png");
    
  public static final int HEADER_HEIGHT = 20;
  
  DentalRecord m_DR;
  RadiologyController m_ctrl;
  private boolean m_isHeader = false;
  /**
   * Set on each header cell: study headers use COLOR_STUDY_HEADER, other headers COLOR_IMG_HEADER.
   */
  private Color m_headerBG = COLOR_IMG_HEADER;
    
  final static Color COLOR_IMG_HEADER = LAFConstants.COMPONENT_BACKGROUND;
  final static Color COLOR_STUDY_HEADER = new Color(222,241,251);
  final static Color COLOR_ODD_ROW = new Color(243,247,251);
      
  public RadiologyTableCellRenderer(final DentalRecord dr) {
      m_DR = dr;
      m_ctrl = RadiologyController.getInstance();
  }
	  
  @Override
  public void paintComponent(Graphics g) {
      if(m_isHeader) {
          //tile the gradient image over the whole header width
          int width = getWidth();              
          int imgWidth = GRADIENT_IMG.getWidth(null);
          int x = 0;
          // The do-while draws at least one tile even at width 0. At width 50 with a 16 px tile,
          // it draws at x 0, 16, 32 and 48. m_headerBG fills any transparent pixels of the tile.
          do {
              g.drawImage(GRADIENT_IMG, x, 0, imgWidth, HEADER_HEIGHT, m_headerBG, null);
              x += imgWidth;
          } while ( x < width);
      }
      // Called after the gradient so the text and icon draw on top.
      super.paintComponent(g);
  }
    
  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      Component retComp = this;
      if(m_ctrl == null) {
          m_ctrl = RadiologyController.getInstance();
      }
      Color bgColor = Color.WHITE;
      if(isSelected) {
          bgColor = new Color(151,169,255);
      } else if(row % 2 == 1) {
          bgColor = COLOR_ODD_ROW;
      }
      // Reset first because the reused label would otherwise keep the previous cell's icon, text
      // or header state.
      setBackground(bgColor);
      setForeground(Color.BLACK);
      setIcon(null);
      setText("");
      m_isHeader = false;
      setOpaque(true);
      
      if(value instanceof NoteRow) {
          NoteRow noteRow = (NoteRow)value;     
          if(noteRow.isHeader()) {
              
              retComp = createHeaderComponent(column, noteRow);
              
              // Set only when it differs, because setRowHeight makes the table resize and repaint,
              // which renders the cell again.
              if(table.getRowHeight(row) != HEADER_HEIGHT) {
                  table.setRowHeight(row, HEADER_HEIGHT);
              }
              
              m_isHeader = true;
              int type = noteRow.getType();
              if(type == NoteRow.TYPE_HEADER_STUDY) {
                  m_headerBG = COLOR_STUDY_HEADER;
              } else {
                  m_headerBG = COLOR_IMG_HEADER;
              }
              // Not opaque, so the label does not fill its background over the gradient that
              // paintComponent draws.
              setOpaque(false);
          } else if(column == 1) {
              setText("");
              
              Icon icon = noteRow.hasLink() ? I_LINK_CASE : null;
              setIcon(icon);
              retComp = this;
          } else if(column == 0) {
              setIcon(null);
              ADentalNote note = noteRow.getNote();
              String symbol = BLACK_BULLET;
              // Exported-image notes get an arrow; every other note gets a bullet.
              if(note.getNoteType() == NoteTypeType.IMAGE_EXPORTED) {
                  symbol = WHITE_ARROW_RIGHT;
              }

              boolean html = true;
              String noteString = RadiologyTools.getNoteString(note, m_DR.getClinicalContent(), html);
              String text = "<html>" + noteString + "</html>";

              JComponent comp = createEditorComponent(table, row, symbol, text, bgColor);
              comp.setToolTipText(note.getToolTip(text));
              retComp = comp;
          }
      } else if(value instanceof Icon) {
          setIcon((Icon)value);
          setText("");
      }
      return retComp;
   }

private Component createHeaderComponent(int col, NoteRow noteRow) {


    if(col == 0) {
        setText(noteRow.getText());

        //draw thumbnail to the left of text
        if(m_ctrl == null) {
            m_ctrl = RadiologyController.getInstance();
        }
        if(m_ctrl != null) {
            // With no controller the icon is cleared. A null thumbnail leaves the icon already
            // cleared by the caller.
            int imageId = noteRow.getImageId();
            BufferedImage bi = m_ctrl.getThumbnail(imageId);
            if(bi != null) {
                ImageIcon icon = new ImageIcon(bi);
                setIcon(icon);
            }
        } else {
            setIcon(null);
        }
    } else {
        setText("");
        //arrow showing the collapsed state of the header
        Icon icon = (noteRow.isCollapsed(false) ? I_ARROW_LEFT : I_ARROW_DOWN);
        setIcon(icon);
    }
    setBackground(Color.LIGHT_GRAY);

    return this;
}
    
	/* The panel containing the image symbol & the editor pane (that will contain the text) */  
    private JComponent createEditorComponent(JTable table, final int row, final String symbol, final String text, final Color c) {

        //first, create panel that contains the symbol (bullet or arrow)
        JPanel panelLabel = new JPanel();
        // Symbol strip: a 15 px indent, the symbol, then a 4 px gap, all on the row's background
        // colour.
        panelLabel.setLayout(new BoxLayout(panelLabel, BoxLayout.X_AXIS));
        panelLabel.setBackground(c);
        JLabel labelSymbol = new JLabel(symbol);
        labelSymbol.setBackground(c);
        panelLabel.add( Box.createHorizontalStrut (15));
        panelLabel.add(labelSymbol);
        panelLabel.add( Box.createHorizontalStrut (4));
        
        //create a base panel
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setBackground(c);
        panel.add(panelLabel);
        
        //create the editor pane
        JEditorPane editor = new JEditorPane("text/html", text);
        // The empty border adds 2 px above and below the text.
        editor.setEditable(false);
        editor.setOpaque(false);
        editor.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0)); 
        editor.setBackground(c);
        // The HTML document does not take the component's font, so a body rule copies the
        // look-and-feel label font family and size into its style sheet.
        Font font = UIManager.getFont("Label.font");
        String bodyRule = "body { font-family: " + font.getFamily() + "; " +
            "font-size: " + font.getSize() + "pt; }";
        ((HTMLDocument)editor.getDocument()).getStyleSheet().addRule(bodyRule);
        
        //use preferred size from symbol panel, and column size from table
        Dimension labelDim = panelLabel.getPreferredSize();
        // The editor width is the table width minus the symbol strip and column 1: a total of 600
        // with a 25 px strip and a 40 px column 1 gives 535.
        int allColWidth = table.getColumnModel().getTotalColumnWidth();
        TableColumn column = table.getColumnModel().getColumn(1);
        int secondColWidth = column.getWidth();
        int w = allColWidth - labelDim.width - secondColWidth;
        
        //store that size to editor
        Dimension d = new Dimension(w, 9999);
        // Fixing the width with a very large height makes the HTML wrap at that width, so the
        // preferred height then counts the wrapped lines.
        editor.setSize(d);
        //get prefered size by increasing height
        Dimension p = editor.getPreferredSize();
       
        //store the size again, -1 to get rid of possible extra space
        d = new Dimension(w, (int)p.getHeight()-1);
        // Pinning the minimum, preferred and maximum sizes keeps BoxLayout from stretching or
        // shrinking the pane.
        editor.setMinimumSize(d);
        editor.setPreferredSize(d);
        editor.setMaximumSize(d);
        editor.setSize(d);
        
        //set row height to match editor pane
        if(table.getRowHeight(row) != d.height) {
            // The row grows or shrinks to fit the wrapped note text.
            table.setRowHeight(row, d.height);
        }

        panel.add(editor);
        return panel;
    }
}
