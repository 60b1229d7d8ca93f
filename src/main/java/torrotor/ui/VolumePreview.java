/*
 * Shows a patient's volume and surface images as rows of a Swing table. Each row lists capture
 * details and a small preview that a vertical slider steps through frame by frame. Calls must go
 * in order: the constructor keeps the module, addVolumeList builds the table, renderers and
 * listeners, and setVolumeImagesToVolumesTab then fills it. Filling sizes the row-indexed arrays
 * (images, files, indices, cached previews, row panels), loads each image description at once, and
 * starts a background thread whose results reach the table through updateRowLater on the event
 * thread. The renderers draw previews from loaded pixel data, readDicomPreview reads single frames
 * straight from DICOM files, and sortData reorders every row array together.
 */
package torrotor.ui;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomInputStream;
import com.pixelmed.dicom.TagFromName;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTableModel;

import torrotor.module.Img3DModule;
import torrotor.res.ResImg3D;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import valroro.service.DcmImage;

import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;

public class VolumePreview
{
   /**
    * The table and its model are created by addVolumeList and stay null until then, yet every
    * other method reads them.
    */
   public RxTable m_VolumeTable;
   public VolumeTableModel m_VolumeTableModel;;
   
   /**
    * Table model whose rows (m_listData, holding ImageInfo entries) run parallel to the arrays
    * below and to the outer class's preview and panel arrays. Row r of each describes the same
    * image, so anything that reorders one must reorder all.
    */
   public class  VolumeTableModel extends RxTableModel
   {
        /**
         * Entries may be null when loading failed. The background loader and the slider listener
         * can replace an entry with a newer CImage.
         */
        public CImage[] m_CImages;
        public File[] m_Files;
        /**
         * m_Indices[r] holds the position the image had when the list was filled, so after sorting
         * a row still maps back to that position.
         */
        public int[] m_Indices;
        int[] m_ColWidths;

        public VolumeTableModel(String[] cols,int[] colwidths)
        {
            m_ColWidths=colwidths;
            createColumns(cols);
        }

        /**
         * Only column 9, the preview, is editable. This lets the table install the row panel as an
         * editor so its slider receives mouse input.
         */
        public boolean isCellEditable(int row, int col)
        {
            if (col==9 ) return true;
            else return false;
        }
        /**
         * cols and m_ColWidths are paired by position and must be the same length; for example the
         * fifth title "kV" gets width 15.
         */
        public void createColumns(String[] cols)
        {
            m_columns = new ColumnData[cols.length];
            int i=0;
            for (String col: cols) m_columns[i]=new ColumnData(col, m_ColWidths[i++], 2);
        }


       /**
        * Only a sort on column 0 (exposure date and time) has a comparator. For any other
        * m_nSortCol the data and arrays are left as they are.
        */
       public void sortData()
       {
          Comparator comparator = null;

          switch(m_nSortCol)
          {
             case 0:
               comparator = new Comparator() {
                      public int compare(Object o1, Object o2)
                      {
                          ImageInfo info1 = (ImageInfo)o1;
                          ImageInfo info2 = (ImageInfo)o2;
                          // The date is shifted nine decimal places left and the time added, so
                          // date 7 with time 123 gives 7000000123. An earlier date then sorts
                          // first whatever the time, as long as the time is below 10^9.
                          long dt1 = info1.getImageDate() * 1000000000L + info1.getImageTime();
                          long dt2 = info2.getImageDate() * 1000000000L + info2.getImageTime();
                          long sub=0;;
                          int res=0;
                          // Swapping the subtraction gives descending order. The long difference
                          // is reduced to -1, 0 or 1 rather than cast to int, which could lose its
                          // sign.
                          if(m_bSortAsc){ sub= dt1 - dt2;}
                          else{ sub= dt2 - dt1;}
                          if (sub > 0) res= 1;
                          else if (sub < 0) res= -1;
                          return res;
                      }
               };
               break;
             default:
                break;
          }

          if(comparator != null)
          {
             // A copy of the old order is kept to match rows whose CImage is null, since they have
             // no image ID to compare.
             ArrayList oldList=new ArrayList(m_listData);
             Collections.sort(m_listData, comparator);

             CImage[] nimages=new CImage[m_listData.size()];
             File[] nfiles=new File[m_listData.size()];
             BufferedImage[] npreviews=new BufferedImage[m_listData.size()];
             JPanel[] npanels=new JPanel[m_listData.size()];
             int[] nindices=new int[m_listData.size()];
             int newRow=0;
             
             // For each row in its new position, finds the old row and copies every parallel entry
             // across. For example, if old row 2 sorts first, slot 0 of each new array takes old
             // row 2's image, file, preview, panel and original index 2.
             for (ImageInfo ii: (ArrayList<ImageInfo>)m_listData)
             {
                int oldRow=0;
                for (CImage cim: m_CImages)
                {
                    // Rows with a loaded CImage match by image ID. Rows without one match by
                    // identity against the pre-sort list at the same position.
                    if (cim!=null ? cim.getImageID()==ii.getImageID() : oldList.get(oldRow)==ii) break;
                    oldRow++;
                }
                nimages[newRow]=m_CImages[oldRow];                
                nfiles[newRow]=m_Files[oldRow];
                npreviews[newRow]=m_PreviewImages[oldRow];
                npanels[newRow]=m_RowPanels[oldRow];
                //set new index
                nindices[newRow]= m_Indices[oldRow];
                newRow++;
             }
             m_CImages=nimages;
             m_Files=nfiles;
             m_Indices=nindices;
             m_PreviewImages=npreviews;
             m_RowPanels=npanels;
             // Makes the table redraw every row from the reordered arrays.
             fireTableDataChanged();
          }
       }

       /**
        * Returns true but leaves m_listData and all row arrays unchanged.
        */
       public boolean removeRow(Object value)
       {
        return true;
       }

       /**
        * Every cell of a row shows " " until its CImage has been loaded, and also when row is past
        * the end of m_CImages.
        */
       public Object getValueAt(int row, int col)
       {
          ImageInfo info = (ImageInfo)m_listData.get(row);
          if(info != null)
          {
            if(row >= m_CImages.length || m_CImages[row] == null) return " ";

            if (col ==0)//DATE AND TIME
            {
                String d=RxTimeTools.formatDate(info.getImageDate())+" "+RxTimeTools.formatTime(info.getImageTime());
                // The date text gains " (ROI)" when AT_ROI_RECO is 1, otherwise " (AR)" when param
                // 606 is positive. " (AINO)" is added independently when attribute 613 is 1, so a
                // row can end in "(ROI) (AINO)".
                ImageParam af=m_CImages[row].getImageParam(606);
                int roi=m_CImages[row].getIntAttrib(CImage.AT_ROI_RECO);
                if (roi==1)
                {
                    d+=" (ROI)";
                }
                else if (af!=null && af.getDoubleValue()>0)
                {
                  d+=" (AR)";
                }
                int aino=m_CImages[row].getIntAttrib(613);
                if (aino==1)
                {                    
                    d+=" (AINO)";
                }
                return d;
            }            
            else if (col==1) //IMAGE SIZE
            {
                // Type 8 images show two dimensions from AT_WIDTH and AT_HEIGHT. All others show
                // width × height × frames. Either form becomes "-" when any part is zero or
                // negative.
                if (m_CImages[row].getImageType() == 8){
                    int width=m_CImages[row].getIntAttrib(CImage.AT_WIDTH);
                    int height=m_CImages[row].getIntAttrib(CImage.AT_HEIGHT);
                    if (width>0 && height>0) return width +" \u00D7 "+height;
                    else return "-";
                }
                else {
                int width=m_CImages[row].getIntAttrib(CImage.AT_VOLUME_WIDTH);
                int height=m_CImages[row].getIntAttrib(CImage.AT_VOLUME_HEIGHT);
                int frames=m_CImages[row].getIntAttrib(CImage.AT_VOLUME_FRAMES);
                if (width>0 && height>0 && frames>0)
                    return width +" \u00D7 "+height+" \u00D7 "+frames;
                else return "-";
                }
            }
            else if (col==2) // PIXEL SIZE
            {
                return info.getPixelSize();
            }
            else if (col==3) //SERIAL
            {
               // Prefers string param 500 and falls back to the AT_DETECTOR_ID attribute when that
               // param is null.
               String serialNumber=m_CImages[row].getStringParam(500);
               if (serialNumber==null) serialNumber=m_CImages[row].getStringAttrib(CImage.AT_DETECTOR_ID);
               return serialNumber;
            }
            else if (col==4)//KV
            {
               // Columns 4 to 7 share one rule: a negative numeric param means no number, so the
               // stored string attribute is shown instead. Otherwise the number is formatted with
               // Locale.US so the decimal mark is a dot, e.g. 2.5 mA shows as "2.5" and 12.3456 s
               // as "12.346".
               double voltage=m_CImages[row].getDoubleParam(100);
               if (voltage<0) return m_CImages[row].getStringAttrib(CImage.AT_VOLTAGE);
               else return String.format(Locale.US, "%.0f", voltage);
               
            }
            else if (col==5)//MA
            {
                double current=m_CImages[row].getDoubleParam(101);
                if (current<0) return m_CImages[row].getStringAttrib(CImage.AT_CURRENT);
                else return String.format(Locale.US, "%.1f", current);
            }
            else if (col==6)//S
            {
               double expTime=m_CImages[row].getDoubleParam(102);
               if (expTime<0) return m_CImages[row].getStringAttrib(CImage.AT_EXP_TIME);
               else return String.format(Locale.US, "%.3f", expTime);
            }
            else if (col==7) //DAP
            {
               double dap=m_CImages[row].getDoubleParam(107);
               if (dap<0) return m_CImages[row].getStringAttrib(CImage.AT_DAP);
               else return String.format(Locale.US, "%.0f", dap);
             }
            else if (col==8) { //COMMENTS

                 return m_CImages[row].getStringAttrib(CImage.AT_IMAGE_COMMENTS);
            }
            else if (col==9) return m_NoPreviewImage;
          }
          return null;
       }

   }

   /**
    * Callback for pick mode. picked receives the row's entry from m_Indices, not the table row
    * number.
    */
   public interface IPickInterface
   {
       public void picked(int index);
   }

    /**
     * The width of this icon sets the table row height and the side of every square preview, so
     * all previews are scaled to it.
     */
    public static ImageIcon m_NoPreviewImage=ResImg.loadIcon("icon_no_preview.png");
    public static ImageIcon m_ArchivedImage=ResImg.loadIcon("icon_archived.png");
    public static ImageIcon m_ProFaceImage=ResImg.loadIcon("icon_proface.png");
    public static ImageIcon m_STLImage=ResImg.loadIcon("icon_stl.png");
    public static ImageIcon m_CadCamPreop=ResImg.loadIcon("icon_cadcam_preop.png");
    public static ImageIcon m_CadCamPrep=ResImg.loadIcon("icon_cadcam_prep.png");
    public static ImageIcon m_CadCamOpposing=ResImg.loadIcon("icon_cadcam_opposing.png");
    public static ImageIcon m_CadCamBuccal=ResImg.loadIcon("icon_cadcam_buccal.png");
    public static ImageIcon m_CadCamBite=ResImg.loadIcon("icon_cadcam_bite.png");
    public static ImageIcon m_CadCamRestoration=ResImg.loadIcon("icon_cadcam_restoration.png");

    /**
     * When true, setVolumeImagesToVolumesTab keeps only images of type 8 with subtype 111.
     */
    public boolean m_SurfaceOnly=false;
    /**
     * One panel per row, built lazily by the column 9 renderer. It holds the preview label at
     * index 0 and the frame slider at index 1, and other code fetches the slider by that index.
     */
    JPanel[] m_RowPanels;
    /**
     * Per-row cache of the unscaled preview. For type 8 images a non-null entry stops the renderer
     * from decoding again.
     */
    public BufferedImage[] m_PreviewImages;
    /**
     * When set, this dialog is disposed on each settled selection change and repainted after a
     * slider move.
     */
    JDialog m_Popup;
    /**
     * Built on the first popup trigger by createPopupMenu.
     */
    private JPopupMenu m_PopupMenu;
    Img3DModule m_Module;

   /**
    * Builds the table and its scroll pane and adds the scroll pane to base. It must run once
    * before setVolumeImagesToVolumesTab, which writes into the model created here.
    */
   public void addVolumeList(JPanel base)
   {
       String[] cols={ResImg3D.L_EXPOSURE_DATE, ResImg3D.L_IMAGE_SIZE, ResImg3D.L_VOXEL_SIZE, ResImg.L_XRAY_SERIAL_NUMBER, "kV", "mA", "s","DAP(mGy\u00D7cm\u00B2)", ResImg3D.L_COMMENTS, ResImg.L_PREVIEW};
       // Ten widths, one per title above, in the same order.
       int[] colwidths={100, 60, 50, 50, 15, 15, 15, 45, 140, 130};

       m_VolumeTableModel=new VolumeTableModel(cols,colwidths);


       m_VolumeTable=new RxTable(m_VolumeTableModel,false);
       // Rows are as tall as the placeholder icon is wide, matching the square preview buffers
       // drawn by the column 9 renderer.
       m_VolumeTable.setRowHeight(m_NoPreviewImage.getIconWidth());

       // The editor hands the table the row's existing panel, so during editing the live slider
       // sits in the cell and takes drags. It returns null for a row whose panel has not yet been
       // built. The edited value is a constant 0 because the slider works through its own
       // listener.
       class myTableCellEditor extends AbstractCellEditor implements TableCellEditor
       {
          JSlider slider;
          public myTableCellEditor()
          {
              super();
          }
           public Component getTableCellEditorComponent(JTable table, Object value, boolean selected, int row, int column)
           {
               if (m_RowPanels[row] != null){
                   JSlider s=(JSlider)m_RowPanels[row].getComponent(1);
                return m_RowPanels[row];
               }
               return null;
           }

          public Object getCellEditorValue()
          {
             return new Integer(0);
          }
       }
       m_VolumeTable.getColumnModel().getColumn(9).setCellEditor(new myTableCellEditor());
       // Comment text in column 8 is drawn as wrapping text in a JTextArea; other values fall
       // through to the default label.
       m_VolumeTable.getColumnModel().getColumn(8).setCellRenderer(new DefaultTableCellRenderer()
       {
           public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
           {
               Component c=super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

                      if (value instanceof String)
                      {
                          JTextArea ta=new JTextArea();
                          ta.setWrapStyleWord(true);
                          ta.setLineWrap(true);
                          ta.setText((String)value);
                          if(isSelected) ta.setBackground(m_VolumeTable.getSelectionBackground());
                          else
                          {
                             // Even rows use the table background and odd rows a light blue, the
                             // same stripe used for non-text values below.
                             if(row % 2 == 0) ta.setBackground(m_VolumeTable.getBackground());
                             else                          
                                 ta.setBackground(new Color(232, 236, 254));
                          }
                          int cw=m_VolumeTable.getColumnModel().getColumn(8).getWidth();
                          // Setting the area to the column width with a very large height makes
                          // getPreferredSize return the height the wrapped text needs.
                          ta.setSize(new Dimension(cw,9999));
                          int h=ta.getPreferredSize().height;                          
                          // Shorter text is centred vertically by two equal struts; row height 128
                          // and text height 32 give struts of 48 each. Taller text is returned as
                          // the bare area and is clipped to the cell.
                          if (h<m_VolumeTable.getRowHeight())
                          {
                            JPanel buffa=PanelFactory.createEmptyPanel(1);
                            if(isSelected) {
                                 buffa.setBackground(m_VolumeTable.getSelectionBackground());
                                 ta.setForeground(m_VolumeTable.getSelectionForeground());
                            }
                            else
                            {                               
                                ta.setForeground(m_VolumeTable.getForeground());
                                if(row % 2 == 0) buffa.setBackground(m_VolumeTable.getBackground());
                                else
                                    buffa.setBackground(new Color(232, 236, 254));
                            }
                            int strutSize=(m_VolumeTable.getRowHeight()-h)/2;
                            buffa.add(Box.createVerticalStrut(strutSize));
                            buffa.add(ta);
                            buffa.add(Box.createVerticalStrut(strutSize));
                            return buffa;
                          }
                         return ta;
                      }

                      if(isSelected) c.setBackground(m_VolumeTable.getSelectionBackground());
                      else
                      {
                         if(row % 2 == 0) c.setBackground(m_VolumeTable.getBackground());
                          else
                          c.setBackground(new Color(232, 236, 254));
                      }
               return c;
           }
       });
       // Column 9 draws the row panel rather than the label. The label's icon is chosen in this
       // order: the archived icon, then for type 8 images a decoded preview or a symbolic icon,
       // otherwise one frame of the 16-bit raw pixel data.
       m_VolumeTable.getColumnModel().getColumn(9).setCellRenderer(new DefaultTableCellRenderer()
       {
           public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
           {
               Component c=super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
               if (c instanceof JLabel)
               {                   
                   
                   if (m_RowPanels[row] == null)
                   {
                      JPanel p=PanelFactory.createEmptyPanel(0);
                      JLabel l=new JLabel(m_NoPreviewImage);
                      p.add(l);
                      // The slider runs 0 to 500 starting at 250, and the frame shown is maximum
                      // minus value, so the top end gives frame 0. The range is reset to the frame
                      // count once raw data is known.
                      final JSlider s=new JSlider(JSlider.VERTICAL, 0, 500, 250);
                      s.addChangeListener(new ChangeListener()
                      {
                          public void stateChanged(ChangeEvent ce)
                          {
                              // Acts only once the drag is released, on the table's selected row
                              // as read at that moment.
                              if (!s.getValueIsAdjusting())
                              {

                                  final int row = m_VolumeTable.getSelectedRow();
                                  if (row >= 0)
                                  {
                                      final CImage cimage = m_VolumeTableModel.m_CImages[row];
                                      // Archived images get no new frame.
                                      if (cimage.isArchived())
                                      {

                                          return;
                                      }

                                      if (cimage == m_Module.m_VoxelCube.getCImage())
                                      {
                                      }

                                      // For type 5 images with a known file, the chosen frame is
                                      // read from the DICOM file into the existing CImage.
                                      // Otherwise the imaging proxy supplies a preview CImage for
                                      // that frame, which replaces the row's entry; on failure the
                                      // row keeps its old image.
                                      if (m_VolumeTableModel.m_Files[row] != null && cimage.getImageInfo() != null && cimage.getImageInfo().getImageType() == 5)
                                      {
                                          cimage.setRawImage(readDicomPreview(m_VolumeTableModel.m_Files[row], cimage, (s.getMaximum() - s.getValue())));
                                      } else
                                      {
                                          try
                                          {
                                              CImage newc = m_Module.m_ImagingProxy.getPreviewCImage(m_VolumeTableModel.m_CImages[row], (s.getMaximum() - s.getValue()));
                                              m_VolumeTableModel.m_CImages[row] = newc;
                                          } catch (Exception e)
                                          {
                                              e.printStackTrace(System.out);
                                          }
                                      }

                                      // The row is redrawn and editing is stopped so the renderer
                                      // draws the cell again. On a later event cycle the row is
                                      // reselected and the slider regains focus, so wheel and keys
                                      // keep acting on it.
                                      m_VolumeTableModel.fireTableRowsUpdated(row, row);
                                      m_VolumeTable.getColumnModel().getColumn(9).getCellEditor().stopCellEditing();

                                      SwingUtilities.invokeLater(new Runnable()
                                      {
                                          public void run()
                                          {
                                              m_VolumeTable.repaint();
                                              if (m_Popup != null)
                                              {
                                                  m_Popup.repaint();
                                              }
                                              m_VolumeTable.setRowSelectionInterval(row, row);
                                              s.requestFocus(true);
                                          }
                                      });
                                  }
                              }
                          }
                      });
                      p.add(s);

                      // Type 8 images have no frames to step through, so their slider is hidden.
                      if (m_VolumeTableModel.m_CImages[row]!=null && m_VolumeTableModel.m_CImages[row].getImageType()==8) s.setVisible(false);
                      m_RowPanels[row] = p;
                   } 
                   
                   if (m_VolumeTableModel.m_CImages[row]!=null)
                   {
                      JLabel label =(JLabel)m_RowPanels[row].getComponent(0);
                      CImage cimage=m_VolumeTableModel.m_CImages[row];

                      // Any exception from isArchived is treated as not archived.
                      boolean archived=false;
                      try
                      {
                          archived=cimage.isArchived();
                      }
                      catch (Exception ex){;}

                      if (archived)
                      {
                            label.setIcon(m_ArchivedImage);
                      }
                      else if (cimage.getImageInfo()!=null && cimage.getImageInfo().getImageType()==8){

                         // A type 8 preview is worked out once. After m_PreviewImages[row] is set,
                         // later renders keep the icon already on the label.
                         if (m_PreviewImages[row]==null) {

                         JSlider s=(JSlider)m_RowPanels[row].getComponent(1);
                         s.setVisible(false);
                         CDecodedImage cdimage = new CDecodedImage(cimage);
                         // Without array data the icon is symbolic. Subtypes other than 111 get
                         // the ProFace icon. Subtype 111 gets a CAD/CAM icon from
                         // AT_CADCAM_STL_TYPE when present, else one matched from the lower-cased
                         // original file name, else the plain STL icon.
                         if (cimage.getArrImage()==null)
                         {  if (cimage.getImageInfo().getImageSubType()!=111) label.setIcon(m_ProFaceImage);
                            else {
                                ImageAttrib cadcamStlTypeAttrib=cimage.getAttrib(CImage.AT_CADCAM_STL_TYPE);
                                ImageAttrib stlOrigNameAttrib=cimage.getAttrib(CImage.AT_IMPORTED_FILE_ORIG_NAME);
                                if (cadcamStlTypeAttrib!=null){
                                   int cadcamType=cadcamStlTypeAttrib.getIntValue();
                                   // Type values 5, 6, 4, 3 and 1 map to pre-op, prep, opposing,
                                   // buccal and bite; any other value shows the restoration icon.
                                   if (cadcamType==5) label.setIcon(m_CadCamPreop);
                                   else if (cadcamType==6) label.setIcon(m_CadCamPrep);
                                   else if (cadcamType==4) label.setIcon(m_CadCamOpposing);
                                   else if (cadcamType==3) label.setIcon(m_CadCamBuccal);
                                   else if (cadcamType==1) label.setIcon(m_CadCamBite);
                                   else {label.setIcon(m_CadCamRestoration);}
                                }
                                else if (stlOrigNameAttrib!=null){
                                    String cadcamOrigName=(stlOrigNameAttrib.getStringValue()!=null)?stlOrigNameAttrib.getStringValue():"";
                                    cadcamOrigName=cadcamOrigName.toLowerCase();
                                    // Suffixes are tested in this order, so "Case_Bite.STL"
                                    // lowercases to "case_bite.stl" and gets the bite icon. Names
                                    // containing bridge, crown or restoration anywhere get the
                                    // restoration icon, and all others the STL icon.
                                    if (      cadcamOrigName.endsWith("pre-op.stl") || cadcamOrigName.endsWith("pre-opstl.stl")) label.setIcon(m_CadCamPreop);
                                    else if (cadcamOrigName.endsWith("prep.stl")    || cadcamOrigName.endsWith("prepstl.stl"))    label.setIcon(m_CadCamPrep);
                                    else if (cadcamOrigName.endsWith("opposing.stl")|| cadcamOrigName.endsWith("opposingstl.stl"))label.setIcon(m_CadCamOpposing);
                                    else if (cadcamOrigName.endsWith("buccal.stl")  || cadcamOrigName.endsWith("buccalstl.stl")) label.setIcon(m_CadCamBuccal);
                                    else if (cadcamOrigName.endsWith("bite.stl")    || cadcamOrigName.endsWith("bitestl.stl"))    label.setIcon(m_CadCamBite);
                                    else if (cadcamOrigName.endsWith("bite_trimmed.stl")|| cadcamOrigName.endsWith("bite_trimmedstl.stl"))  label.setIcon(m_CadCamBite);
                                    else if (cadcamOrigName.contains("bridge")      || cadcamOrigName.contains("crown") || cadcamOrigName.contains("restoration"))   label.setIcon(m_CadCamRestoration);
                                    else label.setIcon(m_STLImage);
                                }
                                else label.setIcon(m_STLImage);
                            }
                         }
                         else {
                           try
                           {
                                cdimage.decode();

                                // The decoded display image is cached at full size; a decode
                                // failure shows the ProFace icon instead.
                                BufferedImage bimageSS = cdimage.getDisplayImage(false);
                                m_PreviewImages[row] = bimageSS;
                                

                                int rw = bimageSS.getWidth();
                                int rh = bimageSS.getHeight();
                                int rwo = 0;int rho = 0;
                                // The longer side is fitted to the icon and the shorter one
                                // centred with bars. A 512 × 256 image with a 128-wide icon gives
                                // scale 4, so it is drawn 128 × 64 at y offset 32. Square images
                                // use scalex and no offset.
                                double scalex = (double) rw / (double) m_NoPreviewImage.getIconWidth();
                                double scaley = (double) rh / (double) m_NoPreviewImage.getIconHeight();
                                double scale = scalex;
                                if (rw < rh) {rwo = rh - rw;   scale = scaley;}
                                if (rh < rw) {rho = rw - rh;   scale = scalex;}

                                // Both sides use the icon width, giving the square buffer that the
                                // row height matches.
                                BufferedImage bu = new BufferedImage(m_NoPreviewImage.getIconWidth(), m_NoPreviewImage.getIconWidth(), BufferedImage.TYPE_3BYTE_BGR);
                                Graphics2D g = (Graphics2D) bu.getGraphics();
                                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                                g.drawImage(m_PreviewImages[row], (int)(rwo / 2 / scale), (int)(rho / 2 / scale), (m_NoPreviewImage.getIconWidth()-(int) (rwo / scale)), m_NoPreviewImage.getIconWidth() - (int)(rho / scale), null);
                                g.dispose();

                                ImageIcon ii = new ImageIcon(bu);
                                label.setIcon(ii);
                        }
                        catch (Exception e)
                        {
                           label.setIcon(m_ProFaceImage);
                        }
                    }
                 }
                }
                else
                     {
                          RawImage r=cimage.getRawImage();
                          // The raw path runs only with at least 2 × 2 pixels, frame 0 data
                          // present and the row panel built.
                          if (r!=null && r.getWidth()>1 && r.getHeight()>1 && r.getData16()!=null && r.getData16()[0]!=null && m_RowPanels[row]!=null)
                          {
                              short[] rdata16=r.getData16()[0];

                              JSlider s=(JSlider)m_RowPanels[row].getComponent(1);
                              s.setVisible(true);
                              // The chosen frame is clamped into 0 to frames minus 1; value 250 of
                              // maximum 500 with 10 frames gives 250, clamped to 9. If that
                              // frame's data is missing, frame 0 is used.
                              int sel=s.getMaximum()-s.getValue();
                              if (sel>=r.getNumFrames()) sel=r.getNumFrames()-1;
                              if (sel<0) sel=0;
                              if (r.getData16()[sel]!=null) rdata16=r.getData16()[sel];
                              s.updateUI();

                              int bblen=rdata16.length;
                              // An empty frame array sizes the buffer from width × height instead,
                              // and the buffer always gets height extra bytes beyond that count.
                              if (bblen<1) bblen=r.getWidth()*r.getHeight();

                              byte[] buf=new byte[bblen+r.getHeight()];

                              // Each 16-bit sample becomes an 8-bit grey level: negatives are
                              // raised by 1000, the value divided by 15 and capped at 255. So 3000
                              // gives 200, -200 gives 53 and 4095 gives 255.
                              for (int i=0;i<rdata16.length;i++)
                              {
                                    short val=rdata16[i];
                                    if (val<0) val=(short)(val+1000);
                                    val=(short)(val/15);
                                    if (val>255) val=255;
                                    buf[i]=(byte)val;

                              }
                               // On the first render with raw data the slider still has its 0 to
                               // 500 range. It is then set to the frame count with the middle
                               // selected: 10 frames give maximum 9 and value 4, which shows frame
                               // 5 on the next render.
                               int oldmax=s.getMaximum();
                               if (oldmax!=r.getNumFrames()-1)
                              {
                                s.setMaximum(r.getNumFrames()-1);
                                s.setValue(s.getMaximum()/2);
                              }

                              int rw = r.getWidth();int rh = r.getHeight();int rwo = 0;int rho = 0;
                              double scalex = (double) rw / (double) m_NoPreviewImage.getIconWidth();double scaley = (double) rh / (double) m_NoPreviewImage.getIconHeight();
                              double scale = scalex;
                              if (rw < rh) {rwo = rh - rw;   scale = scaley;}
                              if (rh < rw) {rho = rw - rh;   scale = scalex;}

                              m_PreviewImages[row]=ImageTools.createGrayscaleImage(r.getWidth(), r.getHeight(), buf);
                              // Same letterbox fit as the type 8 path, into a grey buffer of
                              // icon-width square.
                              BufferedImage bu = new BufferedImage(m_NoPreviewImage.getIconWidth(), m_NoPreviewImage.getIconWidth(), BufferedImage.TYPE_BYTE_GRAY);
                              Graphics2D g = (Graphics2D) bu.getGraphics();
                              g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                              g.drawImage(m_PreviewImages[row], (int)(rwo / 2 / scale), (int)(rho / 2 / scale), (m_NoPreviewImage.getIconWidth()-(int) (rwo / scale)), m_NoPreviewImage.getIconWidth() - (int)(rho / scale), null);
                              g.dispose();

                              ImageIcon ii=new ImageIcon(bu);
                              label.setIcon(ii);

                          }
                     }
                // The panel, not the label, is the rendered component, so label and slider draw
                // together.
                return (Component)m_RowPanels[row];
               }
             }
             return c;
           }
       });
       
       m_VolumeTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
       {
           public void valueChanged(ListSelectionEvent lse)
           {
                // Runs once a selection has settled. It closes any m_Popup, then in pick mode only
                // remembers the row. Otherwise it selects the row's original index in the module's
                // image combo.
                if (!lse.getValueIsAdjusting())
                {                                            
                  if (m_Popup!=null)
                  {
                      m_Popup.dispose();
                      m_Popup=null;
                  }
                  int row=m_VolumeTable.getSelectedRow();

                 if(m_PickMode){
                    m_PickRow=row;
                 }
                 else{

                  if (row >= 0)
                  {
                      m_Module.m_ComboImageList.setSelectedIndex(m_VolumeTableModel.m_Indices[m_VolumeTable.getSelectedRow()]);
                      
                      // The properties button follows the selection only while the voxel cube has
                      // no image loaded; with one loaded it is left as it is.
                      if (m_Module.m_VoxelCube.getCImage()==null)
                      {
                        m_Module.m_ButtonProperties.setEnabled(true);
                      }
                  }
                  else if (m_Module.m_VoxelCube.getCImage()==null)
                  {
                      m_Module.m_ButtonProperties.setEnabled(false);
                  }
                }
             }
            }
       });
       m_VolumeTable.addMouseListener(new MouseAdapter()
       {
          // The popup trigger is checked on both press and release because platforms raise it on
          // either.
          @Override
          public void mousePressed(MouseEvent me)
          {
              if (me.isPopupTrigger())
              {
                  popup(me);
              }
          }
          @Override
          public void mouseReleased(MouseEvent me)
          {
              if (me.isPopupTrigger())
              {
                  popup(me);
              }
          }

          // In pick mode no menu appears. Otherwise the row under the pointer is selected first so
          // the menu items act on it. The menu is built once and shown only while the table is on
          // screen.
          private void popup(MouseEvent me)
          {
            if(m_PickMode){
              return;
             }
            
            Point tp=SwingUtilities.convertPoint( (Component)me.getSource(), me.getX(), me.getY(), m_VolumeTable);

            int row=m_VolumeTable.rowAtPoint(new Point(tp.x, tp.y));
            m_VolumeTable.getSelectionModel().setSelectionInterval(row, row);
            if (m_PopupMenu==null)
            {
               createPopupMenu();
            }
            if (m_VolumeTable.isShowing())
            {
               m_PopupMenu.show(m_VolumeTable, tp.x, tp.y);
            }
          }

           @Override
           public void mouseClicked(MouseEvent me)
           {
             if (SwingUtilities.isLeftMouseButton(me))
             {
                 Point tp=SwingUtilities.convertPoint( (Component)me.getSource(), me.getX(), me.getY(), m_VolumeTable);

                 // When the deepest component at the click is the table itself in column 9, the
                 // click is ignored, so double-clicking a preview does not open the image.
                 Component d=SwingUtilities.getDeepestComponentAt(m_VolumeTable, tp.x, tp.y);
                 int ind=m_VolumeTable.getColumnModel().getColumnIndexAtX(me.getX());
                 if (d!=null && d instanceof RxTable && ind==9)
                 {
                     return;
                 }

                 // A double click opens the selected image through the module. In pick mode it
                 // instead passes the picked row's original index to the callback.
                 if (me.getClickCount()>1)
                 {
                    if(!m_PickMode){
                     m_Module.onViewImage();
                    }
                    else{                       
                      m_PickAction.picked(m_VolumeTableModel.m_Indices[m_PickRow]);
                    }
                 }
             }
           }
       });
       final JScrollPane scroller=new JScrollPane(m_VolumeTable);
       scroller.getVerticalScrollBar().setBlockIncrement(150);
       scroller.getVerticalScrollBar().setUnitIncrement(50);
       // A wheel listener on the table keeps wheel events from reaching the scroll pane, so this
       // one handles both cases. Over column 9 it moves the selected row's slider; elsewhere it
       // passes the event to the scroll pane's own listeners.
       m_VolumeTable.addMouseWheelListener(new MouseWheelListener()
       {
           public void mouseWheelMoved(MouseWheelEvent mwe)
           {
                int ind=m_VolumeTable.getColumnModel().getColumnIndexAtX(mwe.getX());
                if (ind==9)
                {
                    int row=m_VolumeTable.rowAtPoint(mwe.getPoint());
                    // Over the preview column of an unselected row, or below the last row, the
                    // wheel does nothing.
                    if (row<0 || row!=m_VolumeTable.getSelectedRow()) return;
                     JSlider s=(JSlider)m_RowPanels[row].getComponent(1);
                     // One notch down (rotation 1) lowers the value by 3, which moves three frames
                     // forward since the frame is maximum minus value. The slider listener then
                     // loads that frame.
                     s.setValue(s.getValue()-(3*mwe.getWheelRotation()));
                }
             else
                {
                    MouseWheelListener[] wheels=scroller.getMouseWheelListeners();
                    for (MouseWheelListener mwl: wheels)
                    {
                        if (mwl==this) continue;
                        mwl.mouseWheelMoved(mwe);
                    }
                }
           }
       });

       base.add(scroller);
   }


   /**
    * Builds three items: properties, move to another patient, and inactivate. Each acts on the
    * selected row's CImage.
    */
   private void createPopupMenu()
   {
       m_PopupMenu=new JPopupMenu();
       Action action=new AbstractAction()
       {
           public void actionPerformed(ActionEvent e)
           {
               showProperties();
           }
       };

       JMenuItem menuItem=new JMenuItem(ResImg.TIP_IMAGE_PROPERTIES);
       menuItem.addActionListener(action);
       m_PopupMenu.add(menuItem);

       m_PopupMenu.addSeparator();

       action=new AbstractAction()
       {
           public void actionPerformed(ActionEvent e)
           {
               moveSelectedImage();
           }
       };
       menuItem=new JMenuItem(ResImg.L_MOVE_IMAGE);
       menuItem.addActionListener(action);
       m_PopupMenu.add(menuItem);
       m_PopupMenu.addSeparator();
       action=new AbstractAction()
       {
           public void actionPerformed(ActionEvent e)
           {
               inactivateSelectedImage();
           }
       };
       Icon deleteicon=ResImg.loadIcon("icon_delete.png");
       menuItem=new JMenuItem(RxText.L_INACTIVATE, deleteicon);
       menuItem.addActionListener(action);
       m_PopupMenu.add(menuItem);
   }

   /**
    * Returns null when no row is selected or that row's CImage failed to load, and the three menu
    * actions then do nothing.
    */
   private CImage getSelectedImage()
   {
       CImage cimage=null;
       int row=m_VolumeTable.getSelectedRow();
       if (row>=0)
       {
         cimage=m_VolumeTableModel.m_CImages[row];
       }
       return cimage;
   }
   private void moveSelectedImage()
   {
      CImage cimage=getSelectedImage();
      if (cimage!=null) m_Module.onMoveImageToOtherPatient(cimage);
   }

   private void showProperties()
   {
       CImage cimage=getSelectedImage();
       if (cimage!=null)
       {
         m_Module.showProperties(cimage);
       }
   }
   private void inactivateSelectedImage()
   {
      CImage cimage=getSelectedImage();
      if (cimage!=null) m_Module.deleteImage(cimage);
   }
   /**
    * Rebuilds the table from the module's CT image list, or empties all row arrays when that list
    * is null.
    */
   public void setVolumeImagesToVolumesTab()
   {
      AbstractList dataList=new ArrayList();
      if (m_Module.m_CTImages!=null){

         LinkedList<ImageInfo> CTImages=m_Module.m_CTImages;
         
         // Surface-only mode keeps type 8 images with subtype 111, and all arrays below are sized
         // to the filtered count.
         if(m_SurfaceOnly){
             CTImages=new LinkedList<ImageInfo>();
             for(ImageInfo ii:m_Module.m_CTImages)    {
                 if(ii.getImageType()==8 && ii.getImageSubType()==111)
                     CTImages.add(ii);
                
             }
            
         }
         
         m_VolumeTableModel.m_CImages= new CImage[CTImages.size()];

         m_RowPanels= new JPanel[CTImages.size()];

         m_PreviewImages=new BufferedImage[CTImages.size()];

         m_VolumeTableModel.m_Files=new File[CTImages.size()];

         m_VolumeTableModel.m_Indices=new int[CTImages.size()];

         // Indices start as list positions; sortData later permutes them along with the rows.
         for(int i=0;i<m_VolumeTableModel.m_Indices.length;i++){
             m_VolumeTableModel.m_Indices[i]=i;
         }
         int i=0;
         for(ImageInfo ii: CTImages)
         {
             dataList.add(ii);
             // Image descriptions are fetched here on the calling thread, one per row, asking for
             // thumbnails only for type 8. A failure is logged and leaves the row's CImage null,
             // so its cells stay blank and the loader skips it.
             try
             {
                 boolean getThumbnail=false;
                 if(ii.getImageType()==8) getThumbnail=true;
                 CImage c=m_Module.m_ImagingProxy.getCImage(ii, false,getThumbnail);
                 m_VolumeTableModel.m_CImages[i]=c;

             }
             catch (Throwable e)
             {
                 e.printStackTrace(System.out);
                 RxLogWriter.writeLogMsg("Failed to get 3D image ", e);
             }
             i++;
         }

        // The loader fills in previews away from the calling thread. Archived rows are redrawn
        // with no file recorded and type 8 rows are just redrawn. Rows with a DICOM file on disk
        // get the middle frame and have the file recorded. Rows whose file is gone get a fresh
        // CImage with thumbnail. After all rows, the module's overlay lists are updated.
        Thread loadPreviews=new Thread(new Runnable()
        {
           public void run()
           {
               for(CImage im: m_VolumeTableModel.m_CImages)
               {

                   if (im==null)
                   {
                       continue;
                   }
                   
                   if (im.isArchived())
                   {
                       updateRowLater(im, null, null, true);
                      System.out.println("VolumePreview:setVolumeImages: image archived:"+im.getImageID());
                   }
                   else if (im.getImageInfo()!=null && im.getImageInfo().getImageType()==8){
                      try{
                          updateRowLater(im, null, null, false);
                      }
                      catch (Exception e)
                      {
                          e.printStackTrace(System.out);
                      }
                   }
                   else
                   {
                      ImageAttrib fileAttrib=im.getAttrib(CImage.AT_IMAGE_PATH);
                      if (fileAttrib!=null && fileAttrib.getStringValue()!=null)
                      {
                          File pf=new File(fileAttrib.getStringValue());
                          if (pf.exists())
                          {
                              // Frame -1 reads the middle frame; the raw image is replaced only
                              // when the read succeeded.
                              RawImage ri=readDicomPreview(pf, im,-1);
                              if (ri!=null) im.setRawImage(ri);

                              updateRowLater(im, null, pf, true);
                          }
                          else
                          {
                              try
                              {
                                 CImage newc=m_Module.m_ImagingProxy.getCImage(im.getImageInfo(), false, true);
                                 updateRowLater(im, newc, null, false);
                              }
                              catch (Throwable e)
                              {
                                e.printStackTrace(System.out);
                                RxLogWriter.writeLogMsg("Failed to get 3D image", e);
                              }
                          }
                      }
                   }
               }
               m_Module.updateOverlayLists();
           }
        });
        // Minimum priority keeps preview loading behind interface work.
        loadPreviews.setPriority(Thread.MIN_PRIORITY);
        loadPreviews.start();
      }
      else
      {
          m_VolumeTableModel.m_CImages= new CImage[0];
          m_RowPanels= new JPanel[0];
          m_PreviewImages=new BufferedImage[0];
          m_VolumeTableModel.m_Files=new File[0];
          m_VolumeTableModel.m_Indices=new int[0];
      }

      // Model data is set after the loader starts. The loader's row updates are queued with
      // invokeLater, so when this method runs on the event thread they apply after these lines.
      m_VolumeTableModel.setData(dataList);
      m_VolumeTableModel.fireTableDataChanged();

   }

   /**
    * Posts the change to the event thread, where the table arrays are otherwise used. With
    * setFile, it stores file, first growing m_Files when the row index is past its end. A non-null
    * newc replaces the row's CImage. If im is no longer in the table, nothing happens.
    */
   private void updateRowLater(final CImage im, final CImage newc, final File file, final boolean setFile)
   {
       SwingUtilities.invokeLater(new Runnable()
       {
           public void run()
           {
               // The row is looked up by identity when this runs, because a sort may have moved it.
               for (int r=0;r<m_VolumeTableModel.m_CImages.length;r++)
               {
                   if (m_VolumeTableModel.m_CImages[r]!=im) continue;
                   if (setFile)
                   {
                       if (r>m_VolumeTableModel.m_Files.length-1)
                       { File[] newFiles=new File[r+1];
                         int fc=0;
                         for (File f:m_VolumeTableModel.m_Files) newFiles[fc++]=f;
                         m_VolumeTableModel.m_Files=newFiles;
                       }
                       m_VolumeTableModel.m_Files[r]=file;
                   }
                   if (newc!=null) m_VolumeTableModel.m_CImages[r]=newc;
                   m_VolumeTableModel.fireTableRowsUpdated(r, r);
                   return;
               }
           }
       });
   }

   /**
    * Reads one frame of 16-bit pixels from a DICOM file into a RawImage. It returns null for a
    * missing file, a type 8 image or any error. The first read parses the header up to the pixel
    * data; later reads reuse sizes and the data offset from the image attributes and skip straight
    * there. frameno -1 asks for the middle frame.
    */
   public RawImage readDicomPreview(File file, CImage im, int frameno)
   {
      new DcmImage(); //to initialize class
      RawImage rawImage=null;
      try{
       if (file==null || !file.exists() || im.getImageType()==8) return null;
       DcmImage.m_ProgressMonitor=null;
       DcmImage.m_DoGarbaceCollection=false;
       FileInputStream fis = new FileInputStream(file);
       DicomInputStream dicomIn = new DicomInputStream(fis);
       int offset;int width;int height;int depth;int numFrames;
       if (im.getRawImage()==null){
           AttributeList list = new AttributeList();
           list.read(dicomIn, TagFromName.PixelData);
           long readsofar=dicomIn.getByteOffsetOfStartOfData();

           // offset counts the bytes the header parse consumed beyond the stream's reported start
           // of data. It is stored below so the other branch can skip that many bytes on a newly
           // opened stream.
           offset= (int)(file.length()-dicomIn.available() - readsofar);
           width=Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Columns, 0);
           height=Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Rows, 0);
           depth=Attribute.getSingleIntegerValueOrDefault(list, TagFromName.BitsAllocated, 0);
           numFrames=Attribute.getSingleIntegerValueOrDefault(list, TagFromName.NumberOfFrames, 1);
       }
       else{
           width=im.getIntAttrib(CImage.AT_VOLUME_WIDTH);
           height=im.getIntAttrib(CImage.AT_VOLUME_HEIGHT);
           numFrames=im.getIntAttrib(CImage.AT_VOLUME_FRAMES);
           offset=im.getIntAttrib(CImage.AT_VOLUME_OFFSET_TO_DATA);
           dicomIn.skip(offset);
           depth=16; 
       }

       if (numFrames>0)
       {

           // For frameno -1 the skip is (frames/2) × framesize bytes. With 4 × 3 pixels and 10
           // frames, framesize is 24, the skip is 120 bytes, and then 48 bytes are read into 24
           // samples.
           int framesize= width * height *2; //*2 for 16 bit
           short[] frame=new short[framesize];
           byte[] buffer=new byte[framesize*2];

           if (frameno<0)
           {
              dicomIn.skip((numFrames/2)*framesize);
           }
           else
           {
               dicomIn.skip((frameno)*framesize);
           }

           dicomIn.read(buffer, 0,framesize*2);
           for (int j=0;j<framesize;j++)
           {
               // Each sample is made from two bytes, high byte first for big-endian streams and
               // low byte first otherwise; bytes 0x01 0x02 give 0x0102 big-endian and 0x0201
               // little-endian.
               int v1= 0x000000FF & ((int)buffer[j*2]);
               int v2= 0x000000FF & ((int)buffer[j*2+1]);
               int v = (dicomIn.isBigEndian())?(v1<<8|v2):(v2<<8|v1);
               frame[j]=(short)v;
           }
           boolean neg=false;
           for (int j=0;j<framesize;j++)
           {
               if (frame[j]<0)
               {
                  neg=true;
                  break;
               }
           }
           
           // If any sample is negative, all are raised by 1000, the same offset the renderer
           // applies to negative samples.
           if (neg)
           {
               for (int j=0;j<framesize;j++)
               {
                   frame[j]=(short)(frame[j]+1000);
               }
           }

           rawImage= new RawImage(width, height, numFrames, frame, null);
           // The value range 0 to 4095 is set whatever the frame actually holds.
           rawImage.setMinValue(0);
           rawImage.setMaxValue(4095);
       }

       dicomIn.close();

       ImageAttrib attrib;
       // Size, frame count and offset are appended as new attributes on every call. Entries of the
       // same type already present are not removed. They go to a copy of the list that then
       // replaces the image's list, as the table and other preview threads read it meanwhile.
       LinkedList<ImageAttrib> attrs=new LinkedList<ImageAttrib>(im.getAttributes());


       attrib =new ImageAttrib();
       attrib.setImageID(im.getImageID());
       attrib.setAttribType(140);
       attrib.setIntValue(width);
       attrs.add(attrib);
       
       attrib =new ImageAttrib();
       attrib.setImageID(im.getImageID());
       attrib.setAttribType(141);
       attrib.setIntValue(height);
       attrs.add(attrib);

       attrib =new ImageAttrib();
       attrib.setImageID(im.getImageID());
       attrib.setAttribType(142);
       attrib.setIntValue(numFrames);
       attrs.add(attrib);

       attrib =new ImageAttrib();
       attrib.setImageID(im.getImageID());
       attrib.setAttribType(143);
       attrib.setIntValue(offset);
       attrs.add(attrib);
       im.setAttributes(attrs);

       return rawImage;
       }
       catch (Throwable e)
       {
           e.printStackTrace(System.out);
           return null;
       }
   }


   /**
    * While picking, m_PickRow is the last selected row, and a double click reports
    * m_Indices[m_PickRow] for it.
    */
   boolean m_PickMode=false;
   IPickInterface m_PickAction=null;
   int m_PickRow=0;
   /**
    * While pick mode is on, selection only records the row, the popup menu is suppressed, and
    * double clicks call action instead of opening the image.
    */
   public void setPickMode(boolean mode, IPickInterface action)
   {
       m_PickMode=mode;
       m_PickAction=action;
   }
   /**
    * Keeps the module that supplies the imaging proxy, combo, buttons and actions; addVolumeList
    * must run before the table can be filled.
    */
   public VolumePreview(Img3DModule module)
   {
       m_Module=module;
   }
}
