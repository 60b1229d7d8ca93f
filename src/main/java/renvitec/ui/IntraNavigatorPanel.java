/*
 * Shows a tooth-numbered navigator. It has two bars of 32 toggle buttons, thumbnail rows for
 * upper-jaw, lower-jaw and bitewing images above and below them, per-tooth image counts, and
 * optional date radio buttons and image-type check boxes. setImages loads the image list, rebuilds
 * the date and type controls, then recomputes which image each row slot shows and one common
 * thumbnail scale. Button, check box and date choices are copied into the shared
 * IntraNavigatorState by saveState and written back by restoreState. Every change ends in
 * selChanged, which refilters the rows, updates the state's image selection and notifies the
 * listener, while the row panels paint thumbnails under their tooth buttons and turn double-clicks
 * back into an image.
 */
package renvitec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;

import cyrerex.RomexisLookAndFeel;

import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.ToothMask;

//=============================== IntraNavigatorPanel ==============================================

public class IntraNavigatorPanel extends RxPanel {
   
   /**
    * Number of teeth; buttons and count labels are indexed 0 to 31 for teeth 1 to 32.
    */
   private static final int N_TEETH = 32;
   private static final int ALL_DATES = 0;
   private static final String CMD_ALL_DATES = "0";

   /**
    * Pixel widths of the 16 upper and 16 lower buttons and count labels, filled by setSizes; each
    * array is mirror-symmetric (index i equals index 15 - i), so filling the lower bar in reverse
    * keeps each label as wide as the button above or below it.
    */
   private int[] UP_WIDTHS;
   private int[] LO_WIDTHS;
   
   private int m_FontSize;		 // = 9
   private int m_NumIconHeight;  // = 15
    
   /**
    * Button index ranges for the two bars: upper teeth are added 0 to 15 left to right, lower
    * teeth are added from 31 down to 16.
    */
   private static final int BEG_IDX_UP = 0;
   private static final int END_IDX_UP = 15;
   private static final int BEG_IDX_LO = 31;
   private static final int END_IDX_LO = 16;
   
   /**
    * Fixed size computed once in create_GUI and returned by both getMinimumSize and
    * getPreferredSize.
    */
   private final Dimension m_MinimumSize = new Dimension();
   
   private IntraNavigatorState m_NavigatorState; 
  
   /**
    * Images currently shown; null until setImages, and many methods return early while it is null.
    */
   private ArrayList<CDecodedImage> m_arrImages;
   /**
    * Date passed to CImage.isIncluded: ALL_DATES (0) for the all-dates button, otherwise the
    * integer parsed from the chosen radio button's action command.
    */
   private int m_DateFilter = ALL_DATES;
   /**
    * Factor applied to every thumbnail so the tallest one fills a row; stays -1 until
    * calcImageScale runs with images set.
    */
   private double m_dImageScale = -1.;
   
   private JScrollPane  m_DateSelectionPane;
   private JPanel  m_SelectionPanel;
   private JCheckBox m_cbPeriapicals;
   private JCheckBox m_cbBitewings;
   /**
    * Date radio buttons: element 0 is the all-dates choice and the rest follow image order; null
    * when no image has a date above 0.
    */
   private JRadioButton[] m_rbDates;
   private Color  m_BackgroundColor;

   /** font used to render tooth numbers and image counts. */
   public static Font   m_Font;
   private IIntraNavigatorListener   m_parent;
   private ImageRowPanel   m_UpperJawPanel;
   private ImageRowPanel   m_LowerJawPanel;
   private ImageRowPanel   m_BitewingPanel;
   /**
    * Height of each of the three thumbnail rows, the tooth-number panel width times m_ThumbScale.
    */
   private int  m_nRowHeight;

   private JToolBar  m_ToothNumBarUp;
   private JToolBar  m_ToothNumBarLo;
   private JPanel   m_ToothNumPanel;

   private JToggleButton[] m_Buttons;
   /**
    * One count label per tooth, created in createImageCntPanel at the same index as the matching
    * button in m_Buttons.
    */
   private final JLabel[]  m_ImageCntLabels = new JLabel[N_TEETH];
   private IImgOverviewListener m_ImgOverviewListener;
    
   Dimension m_ScreenSize;
   /**
    * Row height as a fraction of the tooth panel width; it is static, so switching it to .18 in
    * small-Y mode inside setSizes also affects every instance built later.
    */
   private static double m_ThumbScale = .228d;
   
   /** constructor.
    * @param screenSize 
    */
   public IntraNavigatorPanel(IIntraNavigatorListener parent,
                              IntraNavigatorState navigatorState,
                              Dimension screenSize,
                              IImgOverviewListener overviewlistener
                              ) {
      super(0, null);
      // Widths must exist before create_GUI builds the buttons and labels that use them.
      setSizes(screenSize);
      m_NavigatorState = navigatorState;
      m_parent = parent;
      m_ImgOverviewListener = overviewlistener;
      m_BackgroundColor = new Color(RxSettings.getGN(200, -13158596));
      m_ScreenSize = screenSize;
      
      // Builds the whole component tree; the date and type selection panel is added only when
      // screenSize is not null.
      create_GUI();
   }
   
   /**
    * The resetState flag picks the order. True clears the stored state, pushes it into the widgets
    * and ends with selChanged. False captures the current widget choices before the controls are
    * rebuilt and reapplies them at the end with restoreState.
    */
   public void    setImages(ArrayList<CDecodedImage> arrImages, boolean resetState){
      m_arrImages = arrImages;
      if(resetState){
         m_NavigatorState.initState();
         restoreState();
      }
      else{
         saveState();
      }
      // setDatePanel resets m_DateFilter to ALL_DATES, so the type check boxes and row indices
      // below are computed over all dates until a stored date is restored.
      setDatePanel();
      setImageTypeButtons();
      updateSelectionFilter();
      // Must follow updateSelectionFilter, because each row's maximum image height is read from
      // its freshly set slot indices.
      calcImageScale(m_nRowHeight);
      enableSelectable();
      setImageCounts();
      // Reapplies the saved tooth, type and date choices onto the rebuilt controls; restoreState
      // itself ends in selChanged.
      if(resetState == false){
         restoreState();
      }
      else{
         selChanged();
      }
      
   }

   /**
    * Recomputes, for every row, which image fills each of its 16 slots under the current check
    * boxes and date filter.
    */
   public void updateSelectionFilter(){
      m_UpperJawPanel.setIndices();
      m_LowerJawPanel.setIndices();
      m_BitewingPanel.setIndices();
   }
   
   /**
    * Sums the tooth bars, three thumbnail rows, 4 pixels of spacing and two count-label rows; for
    * example a 30-pixel tooth panel, rows of 91 and labels of 12 give 30 + 273 + 4 + 24 = 331.
    */
   public int getRequiredHeight(){
      return m_ToothNumPanel.getPreferredSize().height
         + 3 * m_nRowHeight + 4 + 2*m_ImageCntLabels[0].getPreferredSize().height;
   }
   
   @Override
public void setVisible(boolean bVisible){
      // Showing reapplies the stored state and fires selChanged; hiding records the current
      // widgets so the state keeps them while hidden.
      super.setVisible(bVisible);
      if(bVisible){
         restoreState();
      }
      else{
         saveState();
      }
   }
   
   
   public void clearSelection(boolean imagesonly){
      // The state object clears its selection, then the cleared values are pushed back into the
      // widgets and selChanged fires.
      m_NavigatorState.clearSelection(imagesonly);
      restoreState();
      
   }
   
   /**
    * Base widths are set as mirrored pairs and then scaled by 1.2 with truncation, e.g. 13 becomes
    * 15 and 22 becomes 26; the scaled upper widths sum to 318 and the lower ones to 282.
    */
   private void setSizes(Dimension screenSize){
      int[] upWidths = new int[16];
      upWidths[8] = 13;
      upWidths[7] = 13;
      upWidths[9] = 13;
      upWidths[6] = 13;
      upWidths[10] = 14;
      upWidths[5] = 14;
      upWidths[11] = 18;
      upWidths[4] = 18;
      upWidths[12] = 20;
      upWidths[3] = 20;
      upWidths[13] = 19;
      upWidths[2] = 19;
      upWidths[14] = 22;
      upWidths[1] = 22;
      upWidths[15] = 17;
      upWidths[0] = 17;
      UP_WIDTHS = upWidths;
      
      int[] loWidths = new int[16];
      loWidths[8] = 13;
      loWidths[7] = 13;
      loWidths[9] = 10;
      loWidths[6] = 10;
      loWidths[10] = 10;
      loWidths[5] = 10;
      loWidths[11] = 13;
      loWidths[4] = 13;
      loWidths[12] = 14;
      loWidths[3] = 14;
      loWidths[13] = 18;
      loWidths[2] = 18;
      loWidths[14] = 20;
      loWidths[1] = 20;
      loWidths[15] = 22;
      loWidths[0] = 22;
      LO_WIDTHS = loWidths;
      
      double dLabelScale = 1.2d;
      m_FontSize = 9;
      m_NumIconHeight = 15;
      if(UITools.isInSmallYMode()){
         m_ThumbScale = .18d; 
      }
      //scale label widths
      for(int n=0;n<UP_WIDTHS.length; n++){
         UP_WIDTHS[n] = (int) (UP_WIDTHS[n] * dLabelScale);
      }
      for(int n=0;n<LO_WIDTHS.length; n++){
         LO_WIDTHS[n] = (int) (LO_WIDTHS[n] * dLabelScale);
      }
      
   }
   
   public void saveState(){
      // Check boxes and date buttons are null when the selection panel was not built, so only the
      // tooth buttons are always copied; the loop relies on m_ToothSelection being no longer than
      // m_Buttons.
      if(m_cbPeriapicals != null){
         m_NavigatorState.m_bShowPeriapicals = m_cbPeriapicals.isSelected();
      }
      if(m_cbBitewings != null){
         m_NavigatorState.m_bShowBitewings = m_cbBitewings.isSelected();
      }
      for(int n=0; n<m_NavigatorState.m_ToothSelection.length;n++){
         m_NavigatorState.m_ToothSelection[n]=  m_Buttons[n].isSelected();
      }
      if(m_rbDates != null){
         // A button group allows at most one selected date, so this records its index; if none is
         // selected the stored index is left unchanged.
         for(int n = 0; n < m_rbDates.length; n++){
            if(m_rbDates[n].isSelected()){
               m_NavigatorState.m_nDateSelectionIndex = n;
            }
         }
      }
   }

   public void restoreState(){
      // Reverse of saveState, finishing with selChanged so the rows and the listener reflect the
      // restored values.
      if(m_cbPeriapicals != null && m_cbBitewings != null){
         m_cbPeriapicals.setSelected(m_NavigatorState.m_bShowPeriapicals);
         m_cbBitewings.setSelected(m_NavigatorState.m_bShowBitewings);
      }
      for(int n = 0; n < m_NavigatorState.m_ToothSelection.length; n++){
         m_Buttons[n].setSelected(m_NavigatorState.m_ToothSelection[n]);
      }
      if(m_rbDates != null){
         // A stored index outside the current button array is ignored, leaving the date buttons
         // and m_DateFilter as they are.
         if(m_NavigatorState.m_nDateSelectionIndex >= 0 
            && m_NavigatorState.m_nDateSelectionIndex < m_rbDates.length){
            m_rbDates[m_NavigatorState.m_nDateSelectionIndex].setSelected(true);  
            // The command is either CMD_ALL_DATES, giving 0, or the image date as digits, so the
            // filter equals what the button's own action would set.
            m_DateFilter = Integer.parseInt(
               m_rbDates[m_NavigatorState.m_nDateSelectionIndex].getActionCommand());
         }
      }
      selChanged();
   }
   
   
   
   
   //set all buttons to disabled, then enable those with images
   private void enableSelectable(){
      // Every tooth button stays disabled until images exist; a null or empty list leaves them all
      // off.
      if(m_Buttons == null){
         return;
      }
      for(int n=0;n<m_Buttons.length; n++){
         m_Buttons[n].setEnabled(false);
      }
      if(m_arrImages == null){
         return;
      }
      int size = m_arrImages.size();
      if(size == 0){
         return;
      }
      int nTooth;
      int nimg;
      CDecodedImage cdimage;
      int placementFilter = 0;
      int dateFilter = 0;
      // A button is enabled once any image is included for its tooth (n + 1); both filters are
      // fixed at 0, so the current date choice does not change which buttons are enabled.
      for(int n=0;n<m_Buttons.length; n++){
         nTooth = n + 1;
         for(nimg=0;nimg<size; nimg++){
            cdimage = m_arrImages.get(nimg);
            if(cdimage.getCImage().isIncluded(nTooth, dateFilter, placementFilter)){
               m_Buttons[n].setEnabled(true);
               break;
            }
         }
      }
      
   }
   
   
   
   private void create_GUI(){
      String FONT_NAME = "NavigatorFont";
      // The font must exist before any icon, button or label is built, since they all draw with
      // m_Font; it is also handed to ImageView through its static field.
      m_Font = new Font(FONT_NAME, Font.PLAIN, m_FontSize);
      ImageView.m_IntraNavigatorPanelFont = m_Font;
      JPanel navigatorPanel = createNavigatorPanel();
      this.add(navigatorPanel);
      // Without a screen size no check boxes or date pane are made, and every method that uses
      // them skips that part.
      if(m_ScreenSize != null){
         addSelectionPanel();
      }

      // Width comes from the current maximum size and height from getRequiredHeight; all four size
      // properties of the navigator column and of this panel are then pinned so layouts cannot
      // stretch the rows.
      Dimension d = getMaximumSize();
      m_MinimumSize.width = d.width;
      m_MinimumSize.height = getRequiredHeight();
      //maintain size of image row panel
      Dimension navid = new Dimension(navigatorPanel.getMinimumSize().width,
            m_MinimumSize.height);
      navigatorPanel.setMaximumSize(navid);
      navigatorPanel.setPreferredSize(navid);
      navigatorPanel.setMinimumSize(navid);
      navigatorPanel.setSize(navid);
      
      // Each setter gets its own copy, so none of them shares the m_MinimumSize object that the
      // getters return.
      this.setMaximumSize(new Dimension(m_MinimumSize));
      this.setPreferredSize(new Dimension(m_MinimumSize));
      this.setMinimumSize(new Dimension(m_MinimumSize));
      this.setSize(new Dimension(m_MinimumSize));
      
      this.setBackground(m_BackgroundColor);
      
   }
   
   @Override
public Dimension getMinimumSize(){
      return (m_MinimumSize);
   }
   
   @Override
public Dimension getPreferredSize(){
      return (m_MinimumSize);
   }
   
   @Override
public void setBackground(java.awt.Color bg){
      // Each child is null-checked so the call also works before create_GUI has built them.
      m_BackgroundColor = bg;
      super.setBackground(m_BackgroundColor);
      if(navigatorPanel != null)
         navigatorPanel.setBackground(m_BackgroundColor);
      if(m_ToothNumBarUp != null)
         m_ToothNumBarUp.setBackground(m_BackgroundColor);
      if(m_ToothNumBarLo != null)
         m_ToothNumBarLo.setBackground(m_BackgroundColor);
      if(m_ToothNumPanel != null)
         m_ToothNumPanel.setBackground(m_BackgroundColor);
      if(m_BitewingPanel != null)
         m_BitewingPanel.setBackground(m_BackgroundColor);
      if(m_UpperJawPanel != null)
         m_UpperJawPanel.setBackground(m_BackgroundColor);
      if(m_LowerJawPanel != null)
         m_LowerJawPanel.setBackground(m_BackgroundColor);
   }
   
   /**
    * Column holding the rows and tooth bars; created by createNavigatorPanel and read by
    * setBackground.
    */
   JPanel navigatorPanel;

   /**
    * Builds top to bottom: upper-jaw row, upper count labels, tooth bars, lower count labels,
    * lower-jaw row, a vertical filler, then the bitewing row. The tooth panel comes first because
    * its width fixes the row size, e.g. 400 pixels wide gives rows 91 high at the default .228
    * scale.
    */
   private JPanel createNavigatorPanel() {
      navigatorPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
      navigatorPanel.setBackground(m_BackgroundColor);
      m_ToothNumPanel = createToothNumPanel();
      Dimension d = m_ToothNumPanel.getPreferredSize();

      Dimension sizeImageRow = new Dimension(d.width, (int) (d.width * m_ThumbScale));
      
      m_nRowHeight =  sizeImageRow.height;
      // placement 1: upper jaw
      m_UpperJawPanel = new ImageRowPanel(sizeImageRow, 1);
      navigatorPanel.add(m_UpperJawPanel);
      m_UpperJawPanel.setRowHeight(m_nRowHeight);
      
      //upper jaw label
      JPanel imgNumPanelUp = createImageCntPanel(UP_WIDTHS,m_ImageCntLabels, BEG_IDX_UP, END_IDX_UP);
      imgNumPanelUp.setOpaque(false);
      navigatorPanel.add(imgNumPanelUp);
      imgNumPanelUp.setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 0));
      
      navigatorPanel.add(m_ToothNumPanel);

      //lower jaw label
      JPanel imgNumPanelLo = createImageCntPanel(LO_WIDTHS, m_ImageCntLabels, BEG_IDX_LO, END_IDX_LO);
      imgNumPanelLo.setOpaque(false);
      navigatorPanel.add(imgNumPanelLo);
      imgNumPanelLo.setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0));
      
      m_ToothNumPanel.setBackground(m_BackgroundColor);
      
      // placement 2: lower jaw
      m_LowerJawPanel = new ImageRowPanel(sizeImageRow, 2);
      navigatorPanel.add(m_LowerJawPanel);
      m_LowerJawPanel.setRowHeight(m_nRowHeight);
      // placement 3: bitewings
      m_BitewingPanel = new ImageRowPanel(sizeImageRow, 3);
      
      navigatorPanel.add(PanelFactory.createFillerY());  
      
      navigatorPanel.add(m_BitewingPanel);
      m_BitewingPanel.setRowHeight(m_nRowHeight);
      // No images exist yet during construction, so this returns without changing m_dImageScale.
      calcImageScale(m_nRowHeight);
      return navigatorPanel;
   }

   
   private void addSelectionPanel(){
      
      // The scroll pane starts empty and is filled by setDatePanel whenever images are set.
      m_DateSelectionPane = new JScrollPane();
      m_DateSelectionPane.setAlignmentX(LEFT_ALIGNMENT);

      //2 check boxes for periapicals and bitewings
      JPanel typePanel = createImageTypeCheckBoxPanel();
      m_SelectionPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

      //1) date selection 
      m_SelectionPanel.add(m_DateSelectionPane);
      //2) checkboxes 
      m_SelectionPanel.add(typePanel);      
      this.add(m_SelectionPanel);

      Dimension d = new Dimension(m_SelectionPanel.getPreferredSize());
      Dimension dmax = new Dimension(m_SelectionPanel.getMaximumSize());
      dmax.width = d.width;
      
      // The panel keeps its preferred width but its maximum height is capped at the navigator's
      // required height.
      dmax.height = getRequiredHeight();
      m_SelectionPanel.setMaximumSize(dmax); 

   }
   
   
   /**
    * Counts, per tooth, the images whose tooth mask has that tooth's bit set; unlike the rows,
    * this ignores the date and type filters, and teeth with no images keep a blank label.
    */
   private void setImageCounts(){
      
      //clear old counts
      for(int n=0; n<m_ImageCntLabels.length; n++){
         m_ImageCntLabels[n].setText("");
      }
      
      int size = 0;
      if(m_arrImages != null){
         size = m_arrImages.size();
      }
      if(size == 0){
         return;
      }
      
      int nCount;
      int i;
      CDecodedImage  cdimage;

      for(int n=0; n<m_ImageCntLabels.length; n++){
         nCount = 0;
         for(i=0;i< size; i++){
            cdimage = m_arrImages.get(i);
            int mask = cdimage.getImageInfo().getToothMask();
            if(ToothMask.isBitSet(mask, n+1)){
               nCount++;
            }
         }
         if(nCount > 0){
            m_ImageCntLabels[n].setText(Integer.toString(nCount));
         }
      }         
   }
   
   
   
   private void setImageTypeButtons(){
      // Returns at once when the selection panel was not built; with a null image list the boxes
      // are left as they are.
      if(m_cbPeriapicals == null || m_cbBitewings == null){
         return;
         
      }
      //get image count for different placements:
      int nBitewings = 0;
      int nImages = 0;
      int mask = 0;
      int placementFilter = 0;
      
      // Only images included for the current date are counted, with tooth 0 and placement 0 passed
      // as the other filters. No bitewings locks periapicals on, only bitewings locks bitewings
      // on, and a mix selects and enables both.
      if(m_arrImages != null){
         int size = m_arrImages.size();
         for(int n=0; n<size; n++){
            if(m_arrImages.get(n).getCImage().isIncluded(mask, m_DateFilter, placementFilter)){
               // placement 3: bitewings
               if(m_arrImages.get(n).getCImage().getImagePlacement() == 3){
                  nBitewings++;
               }
               nImages++;
            }
         }
      
         if(nBitewings == 0){
            //no bitewings:
            m_cbBitewings.setSelected(false);
            m_cbBitewings.setEnabled(false);
            m_cbPeriapicals.setSelected(true);
            m_cbPeriapicals.setEnabled(false);
            
         }
         else{   
            if(nBitewings == nImages){
               //only bitewings:
               m_cbBitewings.setSelected(true);
               m_cbBitewings.setEnabled(false);
               m_cbPeriapicals.setSelected(false);
               m_cbPeriapicals.setEnabled(false);
            }
            else{
               //enable if not all alike:
               //always show bitewings if periapicals present:
               m_cbBitewings.setSelected(true);
               m_cbBitewings.setEnabled(true);
               m_cbPeriapicals.setSelected(true);
               m_cbPeriapicals.setEnabled(true);
               
            }
         }
      }
   }
   
   private void selChanged(){

      // At least one type must stay checked, so periapicals is forced on when both boxes are off.
      if(m_cbPeriapicals != null && m_cbBitewings != null){
         if((m_cbPeriapicals.isSelected() == false)
               && (m_cbBitewings.isSelected() == false)){
            //force to select periapicals if checkboxes shown
            m_cbPeriapicals.setSelected(true);
         }
      }
      updateSelectionFilter();
      // With images set, the widget state is saved, the state object recomputes its image
      // selection for the current date and the parent gets the new selection; the three rows
      // repaint in every case.
      if(m_arrImages != null){
         saveState();
         m_NavigatorState.updateSelection(m_arrImages, m_DateFilter);
         if(m_parent != null){
            m_parent.navigatorSelectionChanged(m_NavigatorState.getImageSelection());
         }
      }
      m_UpperJawPanel.repaint();
      m_LowerJawPanel.repaint();
      m_BitewingPanel.repaint();
      this.repaint(this.getBounds());
   }
   
   /** create labels showing number of images per tooth. */
   private JPanel createImageCntPanel(final int[] widths, 
         final JLabel[] labels, final int begIndex, final int endIndex){
      
      // Equal rigid spacers on both sides center the labels under the tooth bar; with a 360-pixel
      // tooth panel and upper widths summing to 318, each spacer is (360 - 318) / 2 = 21.
      JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
      panel.setBackground(m_BackgroundColor);
      
      //get tooth number bar size to align label size
      int toothNumPanelWidth = m_ToothNumPanel.getPreferredSize().width;
      
      int width = 0;
      for(int n=0;n<widths.length;n++){
         width += widths[n];
      }
      
      int offset = (toothNumPanelWidth - width)/2;
      Dimension drig = new Dimension(offset,0);
      //indent size of space before toolbar
      panel.add(Box.createRigidArea(drig));
      
      //create group of labels
      int widx = 0;

      // Upper labels fill indexes 0 to 15 in order; lower ones run from 31 down to 16 while widths
      // are taken from index 0 onward, matching the reversed lower button bar.
      if( begIndex < endIndex){
         for(int n=begIndex; n<= endIndex; n++){
            labels[n] = createToothCntLabel(widths[widx++]);
            panel.add(labels[n]);
         }         
      }
      // add the numbers in reverse order:
      else{
         for(int n=begIndex; n>= endIndex; n--){
            labels[n] = createToothCntLabel(widths[widx++]);
            panel.add(labels[n]);
         }
      }
      panel.add(Box.createRigidArea(drig));
      
      return panel;
  }
   
   private JLabel createToothCntLabel(final int width){
      // The placeholder text only sizes the height; the width is forced to the tooth width and the
      // height trimmed by 2 pixels to keep the label row tight.
      JLabel label = new JLabel("1");
      label.setFont(m_Font);
      label.setHorizontalAlignment(SwingConstants.CENTER);
      label.setForeground(Color.WHITE);
      Dimension d = new Dimension(label.getPreferredSize());
      d.width = width;
      d.height-=2;
      LayoutTools.setComponentSize(label,  d.width, d.height);
      return label;
   }
   
   /** create image type selection check boxes.
    */
   private JPanel createImageTypeCheckBoxPanel(){
      // Both check boxes call selChanged directly; the first box's bottom margin and the second's
      // top margin are zeroed so they stack without a gap.
      String strLabel =  ResImg.L_PERIAPICALS;
      AbstractAction actionPeriapicals = new AbstractAction(strLabel) {
         @Override
		public void actionPerformed(ActionEvent e){
            selChanged();
         }
      };
      strLabel =  ResImg.L_BITEWINGS;
      AbstractAction actionBitewings = new AbstractAction(strLabel) {
         @Override
		public void actionPerformed(ActionEvent e){
            selChanged();
         }
      };
      
      m_cbPeriapicals = new JCheckBox(actionPeriapicals);
      m_cbBitewings = new JCheckBox(actionBitewings);
      Insets insets = m_cbPeriapicals.getMargin();
      insets.bottom = 0;
      m_cbPeriapicals.setMargin(insets);
      m_cbPeriapicals.setAlignmentX(Component.LEFT_ALIGNMENT);
      m_cbPeriapicals.setAlignmentY(Component.TOP_ALIGNMENT);
      
      insets = m_cbBitewings.getMargin();
      insets.top = 0;
      m_cbBitewings.setMargin(insets);
      m_cbBitewings.setAlignmentX(Component.LEFT_ALIGNMENT);
      m_cbBitewings.setAlignmentY(Component.TOP_ALIGNMENT);
     
      //this panel aligned Top in Selection Panel:
      JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
      panel.add(m_cbPeriapicals);
      panel.add(m_cbBitewings);
      panel.setAlignmentX(Component.LEFT_ALIGNMENT);      
      panel.setAlignmentY(Component.TOP_ALIGNMENT);
      return panel;
   }
   
   private void setDatePanel(){
      // Buttons are shown only when the array has more than two entries, i.e. at least two
      // distinct dates plus all dates; with one date the pane stays empty, though m_rbDates still
      // exists.
      m_DateFilter = ALL_DATES;
      createDateRadioButtons();
      final JPanel datePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
      //add radio buttons only if more than one date:
      if(m_rbDates != null  && m_rbDates.length > 2){
         for(int n = 0; n < m_rbDates.length; n++){
            datePanel.add(m_rbDates[n]);
            m_rbDates[n].setMargin(new Insets(0, 0, 0 ,0));
         }
      }
      if(m_DateSelectionPane != null){
         m_DateSelectionPane.setViewportView(datePanel);
      }
      
   }
   
   private void dateSelChanged(){
      // A date change can alter which placements are present, so the type boxes are recomputed
      // before the refresh.
      setImageTypeButtons();
      selChanged();
   }
   private JRadioButton  createDateButton(String strDate){
      String strLabel;
      String strCmd;
      // A null date makes the all-dates button with command "0"; otherwise the label is the
      // formatted date and the command is the raw digit string, which the action parses back into
      // m_DateFilter.
      if(strDate == null){
         strLabel =  ResImg.L_ALL_DATES;
         strCmd = CMD_ALL_DATES;
      }
      else{
         strLabel = RxTimeTools.formatDate(strDate);  
         strCmd = strDate;
      }
      AbstractAction action = new AbstractAction(strLabel) {
         @Override
		public void actionPerformed(ActionEvent e){
            String strDateFilter = e.getActionCommand();

            m_DateFilter = Integer.parseInt(strDateFilter);
            dateSelChanged();
         }
      };
      action.putValue(Action.ACTION_COMMAND_KEY, strCmd);
      return new JRadioButton(action);
   }
   
   private void createDateRadioButtons(){
      // Each call starts with a new group and array; element 0 (all dates) is selected initially,
      // so a fresh list applies no date filter until a date is chosen or restored.
      m_rbDates = null;
      ButtonGroup group = new ButtonGroup();
      ArrayList arrList = getImageDates();
      if(arrList == null || arrList.size() == 0){
         return;
        }
      // One extra slot for the all-dates button ahead of the dates.
      int nSize = arrList.size()+1;
      m_rbDates = new JRadioButton[nSize];
      m_rbDates[0] = createDateButton(null);
      group.add(m_rbDates[0]);
      String strDate;
      for(int n=1; n < nSize; n++){
         strDate = (String) arrList.get(n-1);
         m_rbDates[n] = createDateButton(strDate);
         group.add(m_rbDates[n]);
      }
      m_rbDates[0].setSelected(true);
   }
   
   private ArrayList<String>   getImageDates(){
      // Collects image dates as strings in image order, skipping dates of 0 or less and any date
      // equal to the last one kept, so only adjacent repeats are dropped: dates a, a, b, a give a,
      // b, a.
      if((m_arrImages == null) || m_arrImages.size() == 0){
         return null;
      }
      int     date,
              prevDate = 0;
      int     size = m_arrImages.size();
      ArrayList arrList = new ArrayList(size);
      for(int n=0; n < size; n++){ 
         date = m_arrImages.get(n).getCImage().getImageInfo().getImageDate();
         if((date > 0) && (date != prevDate)){
            arrList.add(Integer.toString(date));
            prevDate = date;
         }
      }
      return arrList;
   }
   

   private void calcImageScale(int nRowHeight) {
      // One scale serves all three rows so thumbnails keep their relative sizes; the tallest
      // thumbnail in any row becomes exactly one row high, e.g. a row of 91 and a tallest image of
      // 182 give 0.5.
      if(m_arrImages == null){
         return;
      }
      int nHeightUp = m_UpperJawPanel.getMaxImageHeight();
      int nHeightLo = m_LowerJawPanel.getMaxImageHeight();
      int nHeightBw = m_BitewingPanel.getMaxImageHeight();
      int nMaxHeight = Math.max(nHeightUp, nHeightBw);
      nMaxHeight = Math.max(nMaxHeight, nHeightLo);
      
      //the displayed height may not be higher than avail height
      m_dImageScale = ((double) nRowHeight/nMaxHeight);
   }

   
  
   private JPanel  createToothNumPanel(){
      // Each bar gets a strut one button wide on both sides; the lower struts grow by half the
      // width difference so the narrower lower bar is centered under the upper one, e.g. bars 318
      // and 282 wide add 18.
      m_Buttons = createToothNumButtons();
      
      m_ToothNumBarUp = createToothNumBar(m_Buttons, BEG_IDX_UP, END_IDX_UP);
      m_ToothNumBarLo = createToothNumBar(m_Buttons, BEG_IDX_LO, END_IDX_LO);
      m_ToothNumBarUp.setBackground(m_BackgroundColor);
      m_ToothNumBarLo.setBackground(m_BackgroundColor);
      int nWidthUp = m_ToothNumBarUp.getPreferredSize().width;
      int nWidthLo = m_ToothNumBarLo.getPreferredSize().width;
      
      JPanel panelUp = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
      JPanel panelLo = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

      
      //adjust width because label bar is wider than button bar:
      //the gap between each button in the bar makes the
      //empty space not equal for upper and lower jaw.
      Dimension d = new Dimension(m_Buttons[0].getPreferredSize());
      d.height = 0;
      
      //center on button
      panelUp.add(Box.createHorizontalStrut(d.width));

      panelUp.add(m_ToothNumBarUp);
      panelUp.add(Box.createHorizontalStrut(d.width));

      d = new Dimension(d);
      d.width += (nWidthUp - nWidthLo)/2;
      panelLo.add(Box.createHorizontalStrut(d.width));

      panelLo.add(m_ToothNumBarLo);
      panelLo.add(Box.createHorizontalStrut(d.width));
      
      //set background
      panelUp.setBackground(m_BackgroundColor);
      panelLo.setBackground(m_BackgroundColor);
      panelUp.setOpaque(false);
      panelLo.setOpaque(false);

      JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);      
      panel.add(panelUp);
      panel.add(panelLo);
      panel.setOpaque(false);
      
      return panel;
   }
   
   private JToolBar  createToothNumBar(JToggleButton[] buttons, int nBegIndex, int nEndIndex) {
      // Buttons go in index order, or in reverse when nBegIndex is larger; the 1-pixel empty
      // border sits on the side facing the other bar.
      JToolBar toolBar = new JToolBar();
      toolBar.setFloatable(false);
         
      if( nBegIndex < nEndIndex){
         for(int n=nBegIndex; n<= nEndIndex; n++){
            toolBar.add(buttons[n]);
         }         
      }
      // add the numbers in reverse order:
      else{
         for(int n=nBegIndex; n>= nEndIndex; n--){
            toolBar.add(buttons[n]);
         }
      }
      toolBar.setBorderPainted(false);
      
      if(nBegIndex == 0){
         // for upper jaw panel
         toolBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0));
      }
      else{
         //for lower jaw panel
         toolBar.setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 0));
      }
      toolBar.setOpaque(false);
      return toolBar;
   }
   
   // ---------------- Actions for Selection, Buttons etc ---------------------
   private void updateToothSelection(String strNum){
      // The command is the zero-based index set in createToothActions. The entry is flipped here,
      // but when images are set, selChanged calls saveState, which copies each button's own
      // selected flag over it.
      int nTooth = Integer.parseInt(strNum);
      m_NavigatorState.m_ToothSelection[nTooth] = !m_NavigatorState.m_ToothSelection[nTooth];
      selChanged();
   }
   
   private JToggleButton[] createToothNumButtons(){
      Action[] actions = createToothActions();
      // This setting selects the labeling scheme passed to ToothMask.getToothLabel for tooth n +
      // 1.
      int toothIdSystem = RxSettings.getGN(100, 0);
      JToggleButton[]  buttons = new JToggleButton[N_TEETH];
      String label;
      int width;
      Icon icon;
      for(int n = 0; n < N_TEETH; n++){
         buttons[n] = new JToggleButton(actions[n]);
         label = ToothMask.getToothLabel(n+1,toothIdSystem);
         
         // Buttons 0 to 15 take UP_WIDTHS in order, buttons 16 to 31 take LO_WIDTHS at n - 16.
         if(n < 16){
            width = UP_WIDTHS[n];
         }
         else{
            width  = LO_WIDTHS[n - 16];
         }
         // Prebuilt icons stand in for look-and-feel painting: white with black text normally,
         // blue with white text when selected, gray with white text when pressed or hovered.
         icon = getToothNumIcon(label, width, m_NumIconHeight, Color.WHITE, Color.BLACK);

         buttons[n].setIcon(icon);
         icon = getToothNumIcon(label, width, m_NumIconHeight, new Color(90,117,188), Color.WHITE);
         buttons[n].setSelectedIcon(icon);
         buttons[n].setRolloverSelectedIcon(icon);
         icon = getToothNumIcon(label, width, m_NumIconHeight, Color.GRAY, Color.WHITE);
         buttons[n].setPressedIcon(icon);
      
         buttons[n].setRolloverIcon(icon);
         
         // The button is fixed to the icon size, so each bar's width follows the width arrays and
         // the thumbnails line up with the button bounds.
         buttons[n].setMaximumSize(new Dimension(width, m_NumIconHeight));
         buttons[n].setPreferredSize(new Dimension(width, m_NumIconHeight));
         buttons[n].setMinimumSize(new Dimension(width, m_NumIconHeight));
         buttons[n].setBorder(null);
         //make plain button
         buttons[n].putClientProperty("CYREREX_PLAIN_BUTTON","TRUE");
         //make transparent since it floats on bg
         buttons[n].setOpaque(false);
      }
      return buttons;
   }
   
   
   private Action[] createToothActions(){
      Action[] actions = new AbstractAction[N_TEETH];
      String strCmd = null;
      for(int n = 0; n < actions.length; n++){    
         strCmd = Integer.toString(n);
         actions[n] = new AbstractAction(){
            @Override
            public void actionPerformed(ActionEvent e) {
               updateToothSelection(e.getActionCommand());
            }
         };
         actions[n].putValue(Action.ACTION_COMMAND_KEY, strCmd);
      }
      
      return actions;
   }
   
   private static String getToothLabelFDI(int nToothIndex){
      // Maps a zero-based index to a quadrant digit plus a tooth digit: 0 gives 18, 7 gives 11, 8
      // gives 21, 15 gives 28, 16 gives 38, 23 gives 31, 24 gives 41 and 31 gives 48.
      int nQuad,
      nTooth;
      
      if(nToothIndex < 8){
         // right upper jaw
         nQuad = 1;
         nTooth = 8-nToothIndex;         
      }
      else if (nToothIndex < 16){
         // left upper jaw
         nQuad = 2;
         nTooth = nToothIndex - 7;         
      }
      else if (nToothIndex < 24){
         // left lower jaw
         nQuad = 3;
         nTooth = 16-(nToothIndex - 8);  
      }
      else{
         // right lower jaw
         nQuad = 4;
         nTooth = nToothIndex - 23;         
      }
      
      return new String(Integer.toString(nQuad) + Integer.toString(nTooth));
   }
   private Icon getToothNumIcon(String label, int width, int height, Color color, Color textColor){
      
      // Fills a rounded rectangle one pixel in from the top and bottom, outlines it in white one
      // pixel smaller, and draws the label centered horizontally with its baseline 4 pixels above
      // the bottom (y = 11 for the 15-pixel height).
      BufferedImage bimage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = bimage.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());      
      g.setFont(m_Font);
      g.setColor(color);
      
      g.fillRoundRect(0, 1, width-1, height-2, 8, 6);
      g.setColor(Color.WHITE);
      g.drawRoundRect(0, 1, width-2, height-3, 8, 6);

      g.setColor(textColor);
      FontMetrics fm = g.getFontMetrics();
      //center label
      Rectangle2D r2d = fm.getStringBounds(label, g);
      int w = (int) r2d.getWidth();
      int h = (int) r2d.getHeight();
      int x = (width - w)/2;
      g.drawString(label, x, height-4);
      Image image = bimage;
      g.dispose();
      return (new ImageIcon(image));
   }
   
   /**
    * One thumbnail row for a placement (1 upper jaw, 2 lower jaw, 3 bitewings) with 16 slots; each
    * slot holds the index in m_arrImages of the image drawn there, or -1.
    */
   private class ImageRowPanel extends RxPanel  {
      private int m_nPlacement;
      private int[] m_Indices;
      
      /**
       * Rectangle-to-image-ID map of what was last painted; rebuilt on each paint and used to
       * resolve double-clicks.
       */
      private LinkedHashMap<Rectangle,Integer> m_ImageRects = new LinkedHashMap<Rectangle,Integer>();
      /**
       * create image panel where all bitmaps belonging to a defined row are
       * painted.
       * @param size size of the panel
       * @param nPlacement image placement shown in this row
       */
      public ImageRowPanel(Dimension size, int nPlacement) {
         super(1, null);
         m_nPlacement = nPlacement;
         m_Indices = new int[16];
         this.setMinimumSize(size);
         this.setPreferredSize(size);
         this.setMaximumSize(size);
         this.setBackground(m_BackgroundColor);
         this.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent me) {
               // Only double-clicks act. Every painted rectangle holding the point is tested and
               // the last one in paint order wins, so an image drawn over another is the one
               // picked.
               if(me.getClickCount() > 1){
                  Rectangle hitr = null;
                  Integer imageid;
                  for(Iterator rectIterator = m_ImageRects.keySet().iterator(); rectIterator.hasNext();){
                  Object r = rectIterator.next();
                     if(r instanceof Rectangle){
                           Rectangle re = (Rectangle) r;
                           if(re.contains(me.getPoint())){
                              hitr = re;
                           }
                     }
                  }
                    if(hitr != null){
                        imageid = m_ImageRects.get(hitr);
                        CDecodedImage ci = null;
                        // Clears every image's selection, selects only the first image with the
                        // hit ID, lets the state recompute from those flags and informs the
                        // overview listener.
                        for(CDecodedImage ci2: m_arrImages){
                           ci2.setSelected(false);
                        }
                        for(Iterator imageIterator = m_arrImages.iterator(); imageIterator.hasNext();){
                           ci = (CDecodedImage)imageIterator.next();
                           if(ci.getImageID() == imageid.intValue()){
                              ci.setSelected(true);
                              m_NavigatorState.updateSelection(m_arrImages);
                              if (m_ImgOverviewListener != null){
                                    m_ImgOverviewListener.imageDblClicked(ci);
                              }
                              break;
                           }
                        }
                    }
                  
               }
            }
         });
      }
      
      /**
       * this is the method that is called by Swing to
       * render the actual panel.
       */
      @Override
      public void paintComponent(Graphics g) {
         super.paintComponent(g);
         // A fresh map on every paint means rectangles from an earlier layout or filter can no
         // longer be hit.
         this.m_ImageRects = new LinkedHashMap<Rectangle,Integer>();
         if(m_arrImages == null){
            return;
         }
         // Any exception while painting is printed, and the rest of the row is skipped instead of
         // the error leaving the paint call.
         try{
            Rectangle rect = getBounds();
            
            for(int n=0; n<m_Indices.length; n++){
               if(m_Indices[n] >= 0){
                  paintImage(g, rect, n);
               }
            }
         }
         catch(Exception e){
            e.printStackTrace(System.out);
         }
         
      }
      
      /** called to set row height.
       */
      private void setRowHeight(int nHeight){
         // Keeps the current preferred width and changes only the height, pinning all four sizes
         // to it.
         Dimension size = new Dimension(getPreferredSize());
         size.height = nHeight;
         this.setMinimumSize(size);
         this.setPreferredSize(new Dimension(size));
         this.setMaximumSize(new Dimension(size));
         this.setSize(new Dimension(size));
      }
      
      /** paint one bitmap.
       */
      private void paintImage(Graphics g, Rectangle rect, int nIndex){
         CImage  cimage = m_arrImages.get(m_Indices[nIndex]).getCImage();
         CDecodedImage  cdimage = m_arrImages.get(m_Indices[nIndex]);

         BufferedImage image = getBufferedImage(cdimage);
         // Upper and bitewing slots map straight to button n; lower slot n is tooth 32 - n, which
         // is button 31 - n.
         int nBtn = nIndex;
         // lower jaw buttons are in reverse order
         if(m_nPlacement == 2){
            nBtn = 31 - nIndex;
         }
         
         Rectangle rectBtn = m_Buttons[nBtn].getBounds();
         Dimension sizeImage = new Dimension(image.getWidth(), image.getHeight());
         
         sizeImage.width = (int)(sizeImage.width * m_dImageScale);
         sizeImage.height = (int)(sizeImage.height * m_dImageScale);
         // Button bounds are relative to its tool bar, so the bar's x within its strut panel is
         // added to get the row position.
         Rectangle rectParent = m_Buttons[nBtn].getParent().getBounds();
         int x = rectBtn.x + rectParent.x;
         int y = 0;
         
         // A positive left-offset attribute is a percentage of the scaled width; the image moves
         // left by that amount less half a button, e.g. width 60, offset 25 and a 20-pixel button
         // shift it left by 15 - 10 = 5.
         int offset = cimage.getIntAttrib(CImage.AT_LEFT_OFFSET);        
         if(offset > 0){
            offset = (int) ((double) sizeImage.width * offset / 100.0);
            offset -= rectBtn.width/2;
            x -= offset;
         }
         
         
         // upper jaw images are aligned to the bottom
         if(m_nPlacement == 1){
            y = rect.height - sizeImage.height;
         }
         
         g.drawImage(image, x, y, sizeImage.width, sizeImage.height, this);
         Rectangle r = new Rectangle(x,y,sizeImage.width,sizeImage.height);
         // A rectangle equal to an existing key with the same image ID is not added again.
         boolean isthere = false;
         for(Rectangle kr: this.m_ImageRects.keySet()){
            if(r.x == kr.x && r.y == kr.y && r.width==kr.width && r.height==kr.height){
               int id = m_ImageRects.get(kr);
               if(cimage.getImageID() == id){
                  isthere = true;
                  break;
               }
            }
         }
         if(isthere == false){
            m_ImageRects.put(r, cimage.getImageID());
         }
      }
      
      /** called when selection changed to update indices.
       */
      private void setIndices(){
         // The whole row is emptied when its type box is off: bitewings for placement 3,
         // periapicals for the others. Otherwise each slot takes the first image in list order
         // that passes the date filter, has this row's placement and whose leftmost tooth equals
         // the slot's tooth.
         if(m_arrImages == null){
            return;
         }
         int mask = 0;
         int size = m_arrImages.size();
         boolean bShow = true;
         if(m_cbPeriapicals != null && m_cbBitewings != null){
            if(m_nPlacement == 3){
               if(m_cbBitewings.isSelected() == false){
                  bShow = false;
               }
            }
            else{
               if(m_cbPeriapicals.isSelected() == false){
                  bShow = false;
               }
            }
            
         }
         
         int nTooth;
         for(int n=0; n<m_Indices.length; n++){
            m_Indices[n] = -1;
            // Slots are still reset to -1 for a hidden row, so nothing from an earlier filter is
            // painted.
            if(bShow == false){
               continue;
            }
            if(m_nPlacement == 2){
               nTooth = N_TEETH - n;
            }
            else{
               nTooth = n + 1; 
            }
            for(int i=0; (i< size) && (m_Indices[n] < 0); i++){
               CImage  cimage = m_arrImages.get(i).getCImage();
               if(cimage.isIncluded(0, m_DateFilter,mask)){
                  if(cimage.getImagePlacement() == m_nPlacement){
                     if(cimage.getLeftmostTooth(m_nPlacement) == nTooth){
                        m_Indices[n] = i;
                     }
                  }
               }
            }
         }
      }

      /**
       * Height of the tallest unscaled thumbnail in the row; 0 while the row has no height or no
       * filled slot.
       */
      private int getMaxImageHeight() {
         int nMaxHeight = 0;
         CDecodedImage cdimage;
         BufferedImage image;
         if(getBounds().height > 0){
            for(int n=0; n<m_Indices.length; n++){
               if(m_Indices[n] >= 0){
                  cdimage = m_arrImages.get(m_Indices[n]);
                  image = getBufferedImage(cdimage);
                  if(image != null){
                     nMaxHeight = Math.max(nMaxHeight, image.getHeight());
                  }
               }
            }
            
         }
         return nMaxHeight;
      }

   private BufferedImage getBufferedImage(CDecodedImage cdimage) {
      // Prefers the cached thumbnail. Otherwise it takes the display image and, when that image is
      // not itself a thumbnail and exceeds its max thumbnail size, scales it down and caches it:
      // max 200 with 800 x 600 gives min(0.25, 0.333) = 0.25, a 200 x 150 thumbnail.
      BufferedImage image = cdimage.getImageThumbnail();
      if(image == null){  
         boolean readOnly = true;
         image = cdimage.getDisplayImage(true);
         
         //save thumbnail for future use:
         if(cdimage.getCImage().isThumbnail() == false){
            image = cdimage.getDisplayImage(true);
            
            double maxSize = cdimage.getCImage().getMaxThumbnailSize();
            double scaleX = maxSize / image.getWidth();
            double scaleY = maxSize / image.getHeight();
            
            double scale = Math.min(scaleX, scaleY);
            // A scale of 1 or more means the image already fits, so nothing is cached and the
            // display image is fetched again on the next call.
            if(scale < 1.d){
               BufferedImage thumbnailImage = ImageTools.scaleImage(image, scale, BufferedImage.TYPE_INT_ARGB);
               image = thumbnailImage;
               cdimage.setImageThumbnail(image);
            }
         }
      }
      return image;
   }
 }

   public static void main(String[] args) {
      // Prints each label from getToothLabelFDI with its index, starting with "18 0".
      for(int n=0; n <N_TEETH; n++){
         System.out.println(getToothLabelFDI(n) + " " + n);
      }
      
   }

}
