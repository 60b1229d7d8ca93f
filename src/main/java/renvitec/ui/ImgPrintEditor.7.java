package renvitec.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.LinkedList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.TableModelListener;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;
import renvitec.module.XRayModule;

import vallanix.res.ResResource;

import cyrerex.LAFConstants;
import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudyImage;
import sellemex.types.ImgContext;

import solmetra.types.CPatient;

public final class ImgPrintEditor extends RxDialog
        implements IImgOverviewListener,
        IFontChangeListener,
        IPrintImage {
    
    private ImgContext m_ImgContext;
    private XRayModule m_Module;
    private CPatient m_CPatient;

    boolean m_SelectPosForAll=true;

    LinkedList<ImgPrintEditorPage> m_Pages=new LinkedList<ImgPrintEditorPage>();
    private int m_PageNumber;

    LayoutObject m_Selected;
    
    protected EditorPane editorPane;
    JTable m_ContentTable;

    ContentTablePanel m_ContentPanel;

    class EditorPane extends JPanel implements TableModelListener {
        volatile boolean m_Printing;

        double m_Scale;
        
        private void drawBorder (Graphics g, LayoutObject o, int ix, int iy, int iw, int ih) {
            // A border is drawn only when at least one of its sizes is positive; zero or negative
            // sizes on both axes skip both fill and edge.
            if (o.m_BorderWidth<=0 && o.m_BorderHeight<=0)
                return;

            // Border sizes are layout units scaled to the pane and rounded to the nearest pixel; a
            // width of 3 at scale 2.5 gives 8.
            int bw = (int) ((o.m_BorderWidth*m_Scale) + 0.5);
            int bh = (int) ((o.m_BorderHeight*m_Scale) + 0.5);
            int br = (int) ((o.m_BorderRadius*m_Scale) + 0.5);

            if (o.m_BorderFill!=null) {
                g.setColor(o.m_BorderFill);
                // The fill extends the image rectangle by the border size on every side, so the
                // total width is twice the border plus the image width.
                g.fillRoundRect(ix-bw, iy-bh, bw*2+iw, bh*2+ih, br, br);
            }
            
            if (o.m_BorderEdge!=null) {
                double sw = 0.75*m_Scale;
                if (m_Printing)
                    ((Graphics2D)g).setStroke(new BasicStroke((float)sw));
                else 
                    ((Graphics2D)g).setStroke(new BasicStroke((float)sw));
                
                // The edge is inset by half the stroke width less two pixels, rounded; at scale 10
                // the stroke is 7.5, giving an inset of 2, and any scale below about 5.3 rounds to
                // a negative value that is clamped to 0.
                int bew = (int) ((sw/2d) - 2d + 0.5);
                
                if (bew<0)
                    bew=0;
                g.setColor(o.m_BorderEdge);
                g.drawRoundRect(ix-bw+bew, iy-bh+bew, bw*2+iw-2*bew, bh*2+ih-2*bew, br, br);
            }
        }
    }
        
    /**
     * Splits text into lines that stay narrower than iw pixels in the current font; text already
     * narrower is returned unchanged as a single line.
     */
    private String[] lineWrap (String dl, Graphics g, int iw, boolean word) {
        FontMetrics fm = g.getFontMetrics();
        int tw = fm.stringWidth(dl);
        
        if (tw>=iw) {
            char[] chars = dl.toCharArray();
            int ii=0;
            LinkedList<String> lines = new LinkedList<String>();
            int whitepoint=-1;
            int startpoint=0;
            do {
                if (ii>0) {
                    tw = fm.stringWidth(dl.substring(startpoint, ii));
                    if (tw>=iw) {
                        // When word wrapping is on and a space was seen since the line start, the
                        // break falls at that space, the space itself is dropped, and the line is
                        // trimmed; otherwise the break falls mid-word at the current character.
                        if (whitepoint>0 && word) {
                            lines.add(dl.substring(startpoint, whitepoint).trim());
                            startpoint = whitepoint+1;
                            whitepoint = -1;
                        } else {
                            lines.add(dl.substring(startpoint, ii));
                            
                            startpoint = ii;
                        }
                    }
                }
                // Only the first whitespace of a run is recorded as the break point, so several
                // spaces in a row still break before the whole run.
                if (Character.isWhitespace(chars[ii])) {
                    // A whitespace at index 0 records whitepoint 0, which the break test ignores
                    // because it requires whitepoint above 0.
                    if (ii<1)
                        whitepoint=ii;
                    else if (!Character.isWhitespace(chars[ii-1]))
                        whitepoint=ii;
                }
                ii++;
            } while (ii<chars.length);

            // Any characters left after the last break make up the final line.
            if (startpoint<chars.length)
                lines.add(dl.substring(startpoint, chars.length));
            
            return lines.toArray(new String[0]);
        } else
            return new String[] { dl };
    }

    /**
     * Rebuilds the table model from the selected object's lists and keeps the previous row
     * selection; a selected object must be present, since its fields are read without a null
     * check.
     */
    private void resetContentTable () {
        int oldsel = m_ContentPanel.m_ContentTable.getSelectedRow();
                
        editorPane.m_TableModel = new ContentTableModel(m_Selected.m_TextBoxContents, m_Selected.m_TextBoxLineBreaks, m_Selected.m_CustomTexts);
        m_ContentPanel.setModel(editorPane.m_TableModel);
        // The pane listens to each new model, so edits in the table reach the pane.
        editorPane.m_TableModel.addTableModelListener(editorPane);
        
        if (oldsel>=0)
            m_ContentPanel.m_ContentTable.getSelectionModel().setSelectionInterval(oldsel, oldsel);
        
        m_ContentPanel.setSelected(m_Selected);
    }
        
    /**
     * Appends the value of text field type partype for object o to curline; an unknown type, or a
     * value that is missing or not positive, leaves curline unchanged.
     */
    private String addPar (String curline, int partype, LayoutObject o) {
        CImage ci;
        CDecodedImage cdimage = o.m_Image; 
        if (cdimage!=null)
            ci = cdimage.getCImage();
        else
            ci = null;

        Double voltage=0d;
        Double current=0d;
        Double expTime=0d;
        Double dap=0d;
        
        if (ci!=null) {
            // Parameter 1003 holds the frame count; images with 2 to 5 frames take their exposure
            // values from the 1100 range of tags, all others from the 100 range.
            int m_NumFrames = (int) ci.getDoubleParam(1003);
            short tagVoltage, tagCurrent, tagExpTime;
        
            // images with a few frames keep their exposure values in separate tags
            if (m_NumFrames>1 && m_NumFrames<=5) {
                tagVoltage= 1100;
                tagCurrent= 1101;
                tagExpTime= 1102;
            } else {
                tagVoltage= 100;
                tagCurrent= 101;
                tagExpTime= 102;
            }
        
            voltage = new Double(ci.getDoubleParam(tagVoltage));
            current = new Double(ci.getDoubleParam(tagCurrent));
            expTime = new Double(ci.getDoubleParam(tagExpTime));
            dap = new Double(ci.getDoubleParam(107));

            // A negative parameter is treated as absent and replaced by the matching string
            // attribute; a missing or non-numeric string leaves the negative value, which the
            // format cases then skip.
            try {
                if (voltage<0) voltage = new Double(Double.parseDouble(ci.getStringAttrib(11)));
            } catch (Exception ex) {}
            try {
                if (current<0) current = new Double(Double.parseDouble(ci.getStringAttrib(12)));
            } catch (Exception ex) {}
            try {
                if (expTime<0) expTime = new Double(Double.parseDouble(ci.getStringAttrib(13)));
            } catch (Exception ex) {}
            try {
                if (dap<0) dap = new Double(Double.parseDouble(ci.getStringAttrib(14)));
            } catch (Exception ex) {}
        }

        DecimalFormat df = new DecimalFormat("0.0");                
        DecimalFormat edf = new DecimalFormat("0.000"); 
        
        switch (partype) {
            case 1:
                if (cdimage!=null)
                    curline+=RxTimeTools.formatDate(cdimage.getCImage().getImageInfo().getImageDate());
                break;
            case 2:
                if (cdimage!=null)
                    curline+=RxTimeTools.formatTime(cdimage.getCImage().getImageInfo().getImageTime());
                break;
            case 3:
                if (voltage<=0) return curline;
                curline+=(df.format(voltage)); break;
            case 4:
                if (current<=0) return curline;
                curline+=(df.format(current)); break;
            case 5:
                if (expTime<=0) return curline;
                // Exposure times below one are shown with three decimals, so 0.016 stays 0.016
                // rather than becoming 0.0.
                if (expTime<1) {
                    curline+=(edf.format(expTime));
                } else
                    curline+=(df.format(expTime));
                break;
            case 6:
                // When the image has no dose of its own, it is looked up across related images; a
                // total that is still zero adds nothing.
                if (dap<=0 && cdimage!=null) {
                    dap = getStackDAP(cdimage);
                    if (dap>0)
                        curline+=(df.format(dap));
                    return curline;
                }
                
                curline+=(df.format(dap));

                break;
            case 7:
                if (cdimage!=null)
                    curline+=(int)((o.m_Scale*100));
                break;
            case 8:
                if (cdimage!=null) {
                    String comments = cdimage.getCImage().getStringAttrib(2);
                    
                    if (comments!=null && comments.length()>0)
                        curline+=(comments);
                }
                break;
            case 9:
                if (cdimage!=null) {
                    String eval = cdimage.getEvaluationText();
                    
                    if (eval!=null && eval.length()>0)
                        curline+=(eval);
                }
                break;
            case 10:
                if (cdimage!=null) {
                    String diag = cdimage.getCImage().getDiagnose();

                    if (diag!=null && diag.length()>0)
                        curline+=(diag);

                }
                break;
            case 11:
                if (m_CPatient!=null)
                    curline+=(m_CPatient.getName(RxSettings.getGN(51, 0)));
                else
                    return curline;
                break;
            case 12:
                if (m_CPatient!=null)
                    curline+=(m_CPatient.getDispID(RxSettings.getGN(52, 0)));
                else
                    return curline;
                break;
            case 13:
                if (m_CPatient!=null)
                    curline+=(m_CPatient.getBirthDate());
                else
                    return curline;
                break;
            case 17:
                if (o.m_CropRec!=null)
                    curline+=(df.format(o.m_CropRec.width*o.m_PixelSize_mm));
                 
                break;
            case 18:
                curline+=(RxTimeTools.formatDate(RxTimeTools.getDateInt()));
                break;
            case 19:
                curline+=(RxTimeTools.formatTime(RxTimeTools.getTimeInt()));
                break;
            case 20:
                if (m_CPatient!=null)
                    curline+=(m_CPatient.getAge());
                else
                    return curline;
                break;
            case 21:
                if (m_CPatient!=null) {
                    if (m_CPatient.getPerson().getGender()!=null)
                        curline+=(UITools.getTextForCode(m_CPatient.getPerson().getGender(), ResResource.GENDER_CODES , ResResource.GENDER_STRINGS));
                } else
                    return curline;
                break;
            case 22:
                // A worklist entry takes precedence over the accession number stored on the image.
                if (m_Module.m_WorklistEntry!=null)
                    curline+=(m_Module.m_WorklistEntry.getAccessionNumber());
                else if (cdimage!=null) {// try getting accession number from image
                    String acc = cdimage.getCImage().getStringAttrib(5);
                    if (acc!=null)
                        return curline+acc;
                } else
                    return curline;
                
                break;
            case 23:
                curline+=(m_PageNumber+1);
                break;
            case 24:
                curline+=(m_Pages.size());
                break;
            case 25:
                if (cdimage!=null) {
                    int st = cdimage.getCImage().getIntAttrib(190);

                    // Images without a snapshot type fall back to their image type, which indexes
                    // this array; type 0 maps to a blank.
                    if (st<1) {
                        String[] types = {" ", RxText.L_PANORAMIC, RxText.L_CEPHALOMETRIC, RxText.L_INTRAORAL, RxText.L_PHOTO, RxText.L_CBCT };

                        curline+=(types[cdimage.getCImage().getImageInfo().getImageType()]);
                    } else
                        curline+=(snapshotTypeToString(st));
                    
                }
                break;
            case 26:
                if (cdimage!=null) {
                    double t = cdimage.getCImage().getDoubleAttrib(191);
                    if (t>0)
                        curline+=(df.format(t));
                }
                break;
            case 27:
                if (cdimage!=null) {
                    double t = cdimage.getCImage().getDoubleAttrib(192);
                    if (t>0)
                        curline+=(df.format(t));
                }
                break;
            case 28:
                if (m_CPatient!=null)
                    curline+=(m_CPatient.getAttribString(106));
                else
                    return curline;
                break;
        }
        
        return curline;
    }

    /**
     * Dose per image ID, so a stack search runs only once per image; a zero result is cached too
     * and is not searched again.
     */
    private Hashtable<Integer, Double> m_StackDAPCache = new Hashtable<Integer, Double>();
    
    /**
     * Returns the dose for an image of type 1 from the first image sharing its stack UID, or
     * failing that its study, that carries a positive value; it returns 0 when none is found.
     */
    private double getStackDAP(CDecodedImage cdimage) {
        Double dap = m_StackDAPCache.get(cdimage.getImageID());
        
        if (dap==null) {
            dap = new Double (0);
            
            if (cdimage.getImageType()==1) {
                // DAP could be in any of stack panoramic images
                String stackUID = cdimage.getCImage().getStringAttrib(171);
                
                System.out.println("Finding DAP for STACK:"+stackUID);
                
                if (stackUID!=null) {
                    for (CDecodedImage tim : m_ImgContext.getImages()) {                
                        if (tim.getImageType()==1) {
                            String tstackUID = tim.getCImage().getStringAttrib(171);
                            
                            if (stackUID.equals(tstackUID)) {
                                dap = new Double (tim.getCImage().getDoubleParam(107));
                                // A parameter value above zero ends the search; otherwise the
                                // string attribute is tried before moving on.
                                if (dap>0) break;
                                try {
                                    String daps = tim.getCImage().getStringAttrib(14);
                                    if (daps!=null) dap = Double.parseDouble(daps);
                                } catch (NumberFormatException ex) {}
                                if (dap>0) break;                            
                            }
                        }
                    }
                }
                
                if (dap<=0 && cdimage.getIsInStudy()) {
                    CStudyImage cs =  cdimage.getCStudy();
                    for (CDecodedImage tim : m_ImgContext.getImages()) {                
                        if (tim.getImageType()==1) {
                            CStudyImage tcs = tim.getCStudy();
                            
                            if (tcs!=null && tcs.getStudyImage().getStudyID()==cs.getStudyImage().getStudyID()){
                                dap = new Double (tim.getCImage().getDoubleParam(107));
                                if (dap>0) break;
                                try {
                                    String daps = tim.getCImage().getStringAttrib(14);
                                    if (daps!=null) dap = Double.parseDouble(daps);
                                } catch (NumberFormatException ex) {}
                                if (dap>0) break;
                            }
                        }
                    }
                }
            }
            m_StackDAPCache.put(cdimage.getImageID(), dap);
            return dap;
        } else
            return dap;

    }
      
    /**
     * Maps a snapshot type code from 1 to 13 to its label; any other code yields an empty string.
     */
    public static String snapshotTypeToString (int st) {
        String curline="";   
        
        switch (st) {
            case 1: curline+= RxText.L_SNAPSHOT_EXPLORER_CORONAL; break;
            case 2: curline+=RxText.L_SNAPSHOT_EXPLORER_SAGITTAL; break;
            case 3: curline+=RxText.L_SNAPSHOT_EXPLORER_AXIAL; break;
            case 4: curline+=RxText.L_SNAPSHOT_PANORAMIC_SAGITTAL; break;
            case 5: curline+=RxText.L_SNAPSHOT_PANORAMIC_AXIAL; break;
            case 6: curline+=RxText.L_SNAPSHOT_PANORAMIC_PANORAMIC; break;
            case 7: curline+=RxText.L_SNAPSHOT_IMPLANT_AXIAL; break;
            case 8: curline+=RxText.L_SNAPSHOT_IMPLANT_PANORAMIC; break;
            case 9: curline+=RxText.L_SNAPSHOT_IMPLANT_SECTIONAL; break;
            case 10: curline+=RxText.L_SNAPSHOT_TMJ_AXIAL; break;
            case 11: curline+=RxText.L_SNAPSHOT_TMJ_RIGHT_SECTIONAL; break;
            case 12: curline+=RxText.L_SNAPSHOT_TMJ_LEFT_SECTIONAL; break;
            case 13: curline+=RxText.L_SNAPSHOT_RENDERING; break;
        }
                
        return curline;
    }    
    
    class TextPositionSelection extends JPanel {
        int m_Position;
        
        /**
         * Hit areas for the text positions around the preview; the array index is the stored
         * position value, so reordering them changes the meaning of saved positions.
         */
        Rectangle[] m_PosRecs = {
        new Rectangle (0,21,26,20),
        new Rectangle (27,0,26,20),
        new Rectangle (27,21,26,20),
        new Rectangle (108,21,26,20),
        
        new Rectangle (81,21,26,20),
        
        new Rectangle (81,0,26,20),
        new Rectangle (108,57,26,20),

        new Rectangle (81,78,26,20),
        new Rectangle (81,57,26,20),
        new Rectangle (0,57,26,20),
        new Rectangle (27,57,26,20),
        new Rectangle (27,78,26,20),
        new Rectangle (54,39,26,20)
        };

        public TextPositionSelection() {
            setBackground(new Color(RxSettings.getGN(200, -13158596)));
            addMouseListener(new MouseAdapter () {
                @Override
                public void mousePressed(MouseEvent me) {
                    // A click outside every area keeps the previous position, but that position is
                    // still applied to the selection below.
                    for (int i=0; i<m_PosRecs.length; i++)
                        if (m_PosRecs[i].contains(me.getPoint())) {
                            m_Position = i;
                            repaint();
                            break;
                        }

                    if (m_Selected!=null) {
                        // The position goes either to every text box of the selected object or
                        // only to the table's selected row; with no row selected, nothing changes.
                        if (m_SelectPosForAll) {
                            for (int i=0; i< m_Selected.m_TextBoxPos.length; i++)
                                m_Selected.m_TextBoxPos[i] = m_Position;
                        } else {
                            int selpos = m_ContentTable.getSelectedRow();
                            if (selpos>=0)
                                m_Selected.m_TextBoxPos[selpos] = m_Position;
                        }
                        editorPane.repaint();
                    }                        
                }
            });
        }
        
        public void setPosition (int pos) {
            m_Position = pos;
            repaint();
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension (134,98);
        }
        
        @Override
        public Dimension getMaximumSize() {
            return new Dimension (134,98);
        }
        
        @Override
        public Dimension getMinimumSize() {
            return new Dimension (134,98);
        }

        @Override
        public void paint(Graphics g) {
            super.paint(g);
            Graphics2D g2 = (Graphics2D) g;
            
            g.setColor(Color.GRAY);
            g.fillRect(26, 20, 81, 57);
            
            g.setColor(Color.WHITE);
            g.drawRect(26, 20, 81, 57);
            
            Composite oldcomposite = g2.getComposite();
            AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
            
            g2.setComposite(composite);

            // Paint requires an object to be selected, since its fields are read without a null
            // check.
            if (m_Selected.m_ScreenImage!=null) {
                g2.drawImage(m_Selected.m_ScreenImage, 27, 21, 107, 77, 0,0,m_Selected.m_ScreenImage.getWidth(null),m_Selected.m_ScreenImage.getHeight(null),null);
            } else {
                g.setColor(Color.DARK_GRAY);
                g.fillRect(27, 21, 79, 55);
            }
            
            // The position boxes are drawn semi-transparent so the image preview stays visible
            // beneath them.
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.85f));
            
            for (int i=0; i<m_PosRecs.length; i++)
                drawPosRect (g2, m_PosRecs[i], m_Position==i);
            
            g2.setComposite(oldcomposite);
        }
        
        private void drawPosRect (Graphics2D g, Rectangle rec, boolean selected) {
            if (selected)
                g.setColor(Color.LIGHT_GRAY);
            else
                g.setColor(Color.GRAY);

            g.fillRect(rec.x, rec.y, rec.width-1, rec.height-1);

            if (selected)
                g.setColor(LAFConstants.BACKGROUND);                
            else
                g.setColor(Color.LIGHT_GRAY);

            if (selected) {
                Stroke st = g.getStroke();
                g.setStroke(new BasicStroke(3));
                g.drawRect(rec.x+1, rec.y+1, rec.width-3, rec.height-3);

                g.setColor(Color.BLACK);
                g.setStroke(new BasicStroke(1));
                g.drawRect(rec.x, rec.y, rec.width-1, rec.height-1);
                
                g.setStroke(st);
            }
        }
    }

    /**
     * Font and colour changes apply only to the selected object; with nothing selected they are
     * ignored.
     */
    public void fontChanged(Font font,Color background,Color foreground) {
        if (m_Selected!=null)
        {
            m_Selected.m_Font=font;
            m_Selected.m_Background=background;
            m_Selected.m_Foreground=foreground;
            editorPane.repaint();
        }
    }
    
    BufferedImage m_DICOMPrintBufferedImage;
    CDecodedImage m_DICOMPrintCDImage;

    JMenuItem m_AddEmptyPage,m_AddCopyPage;
}
