package belsatec.ui;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import belsatec.implant.ActionStateChangeListener;
import belsatec.implant.ModelChangeListener;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import ralradex.res.RxText;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import solmetra.types.CUser;

public class ImageControl extends JPanel implements IAdjustListener, IUndoListener, ActionStateChangeListener, ModelChangeListener {

  private IImagingProxy     m_ImagingProxy;
  protected ImageView       m_ImageView;

  private ArrayList<ImageView> m_ImageViewStack = new ArrayList<ImageView>();

  protected TitlePanel      m_TitlePanel;
  private JPanel            m_PrevNextPanel;
  private JPanel            m_AnnotationPanel;
  private RxTextField       m_AnnotationWidth;
  private JPanel            m_AnnotationColor;
  private CAnnotation       m_AnnotationSelection;

  private JPanel            m_ToolBarPanel;
  private JToolBar          m_ToolBar;

  private JPanel            m_IpToolBarPanel;
  
  private JButton           m_ButtonMaximize;
  private JButton           m_ButtonRestore;
  private boolean           m_Maximized;     // current state
  private JButton           m_ButtonShowIpToolBar;
  private JButton           m_ButtonClose;
  protected JButton         m_ButtonProperties;

  /**
   * This list holds the buttons that enableButtons switches together; the close button is
   * deliberately left out.
   */
  private LinkedList<AbstractButton>  m_Buttons;    // all buttons for en/dis

  private boolean           m_ShowTitlePanel;
  public  MultiImageFrame   m_Parent;
  protected Frame           m_ParentFrame;

  /**
   * These static fields are shared by all ImageControl instances, so a sketch colour or width set
   * in one view becomes the default in every view. Null and -1.0 mean that no value has been
   * chosen yet.
   */
  private static Color      m_SketchColor = null;
  private static double     m_SketchWidth = -1.0d;

  private ImgPropertiesDlg  m_PropertiesDlg;

  private static final Color TITLE_BACKGROUND_COLOR = UITools.DEFAULT_BACKGROUND_COLOR; 
  
  
  private void setAlignments() {
    // Without a displayed image there is nothing to align, so no dialog is shown.
    if(m_ImageView==null || m_ImageView.getViewImage()==null) return;

    int alignX = m_ImageView.getAlignmentX();
    int alignY = m_ImageView.getAlignmentY();

    AlignmentDlg    alDlg = new AlignmentDlg(m_ParentFrame, this, alignX, alignY);
    alDlg.setVisible(true);
    // A return value of 0 means the dialog was confirmed. The new alignment is then applied to
    // every view in the stack, so the views stay aligned to each other.
    if(alDlg.getReturnValue()==0) {
      alignX = alDlg.getAlignX();
      alignY = alDlg.getAlignY();
      if(m_ImageViewStack!=null) {
        for(ImageView imageView: m_ImageViewStack) {
          if(imageView!=null) {
            imageView.setAlignmentX(alignX);
            imageView.setAlignmentY(alignY);
          }
        }
      }
      repaintFrame();
    }
  }


  private void showProperties() {
    showProperties(-1);
  }

  /**
   * Display the properties dialog and react on any modifications of the
   * decoded image's properties.
   * 
   * Whenever the image type or the orientation (rotation, mirror) is changed,
   * the current display image is reset and the frame is repainted.
   *  
   * @param tab         specified tab in properties dialog 
   */
  protected void showProperties(int tab) {
    CDecodedImage cdimage = null;
    ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>();
    // An empty stack or a view without an image returns before any dialog is created.
    if(m_ImageViewStack==null || m_ImageViewStack.isEmpty()) {
      return;
    }
    if(m_ImageView==null || m_ImageView.getViewImage()==null) {
      return;
    }
    cdimage = m_ImageView.getViewImage();
    ImageInfo imageInfo = cdimage.getCImage().getImageInfo();
    // Rotation, mirroring and type are captured before the dialog opens so that afterwards the
    // code can tell whether the image has to be regenerated.
    int rotAngle = imageInfo.getRotationAngle();
    int isMirrored = imageInfo.getIsMirrored();
    int type = imageInfo.getImageType();
    CUser      cuser = (m_Parent!=null)? m_Parent.getUser(): null;
    // Only this image goes to the dialog when the stack holds one view, or in study mode for a
    // non-SmartPan image. Otherwise every decoded image in the stack goes, with the current one's
    // index. m_Parent is dereferenced here without a null check, unlike the line above.
    if(m_ImageViewStack.size()==1 || (m_Parent.isInStudyMode()==true && cdimage.getCImage().isSmartPanImage()==false)) {
      cdimageStack.add(cdimage);
      m_PropertiesDlg = new ImgPropertiesDlg(m_ParentFrame, m_ImagingProxy, m_ButtonProperties, cuser, cdimage);
    } else {
      for(ImageView imageView: m_ImageViewStack) {
         CDecodedImage cdi = imageView.getViewImage();
         if(cdi!=null) {
           cdimageStack.add(cdi);
         }
      }
      m_PropertiesDlg = new ImgPropertiesDlg(m_ParentFrame, m_ImagingProxy, m_ButtonProperties, cuser, cdimageStack, cdimageStack.indexOf(cdimage));
    }
    // Tab 0 is the dialog's default, so only positive indices are applied; the diagnose button
    // passes 1.
    if(tab>0) m_PropertiesDlg.setActiveTab(tab);
    m_PropertiesDlg.setVisible(true);
    if(m_PropertiesDlg.getReturnValue()==0) {
      boolean repaint = false;
      if(cdimage.getCImage().isDirty() && m_Parent!=null) {
        // regenerate image
        if(imageInfo.getRotationAngle()!=rotAngle || imageInfo.getIsMirrored()!=isMirrored) {
          m_ImageView.resetDisplayImage();
          for(CDecodedImage cdi: cdimageStack) {
            cdi.setModifiedFlag();
            cdi.regenerateImage();
          }
          repaint = true;
        }
        // A changed image type only resets this view's display image; the other images in the
        // stack are not regenerated.
        if(type!=cdimage.getImageType()) {
          m_ImageView.resetDisplayImage();
          repaint = true;
        }
        String text = m_ImageView.getImageTitle();
        if(m_ShowTitlePanel) m_TitlePanel.setImageTitle(text, m_ImageView.getImageEval(), m_ImageView.getImageComment(), m_ImageView.isMirrored());
        boolean isClosing = false;
        // Every image passed to the dialog is handed to the parent, even the ones whose
        // orientation did not change, because the dialog may have changed their other properties.
        for(CDecodedImage cdi: cdimageStack) {
          m_Parent.updateImage(cdi, isClosing);
        }
        // The parent recomputes its weights before repainting, because a rotation can change the
        // image's proportions.
        if(repaint) {
          m_Parent.setWeights();
          repaint();
        }
      }
    }
    // The local list is cleared so the dialog's references to the decoded images are not held
    // through it.
    if(cdimageStack!=null) {
      cdimageStack.clear();
      cdimageStack = null;
    }
  }
  
  private void addTextAnnotation(int x, int y) {
    if(m_ImageView.pointInImage(x, y)) {
      String  inputValue = JOptionPane.showInputDialog(this, null, "Text Annotation", JOptionPane.PLAIN_MESSAGE);
      // A cancelled or empty input adds no annotation.
      if(inputValue!=null && inputValue.length()>0) {
        m_ImageView.addTextAnnotation(x, y, inputValue);
        repaintFrame();
      }
    }
  }
  
  private void editTextAnnotation(CAnnotation cann) {
    Icon    icon = null;
    Object  selectionValues[] = null;
    String  selection = cann.getText();
    Object obj = JOptionPane.showInputDialog(this, null, "Edit Text Annotation", JOptionPane.PLAIN_MESSAGE,
                                                         icon, selectionValues, selection);
    String inputValue = (obj!=null)? (String)obj: null;
    // Nothing changes when the dialog is cancelled, when it returns an empty string, or when the
    // text is the same as before.
    if(inputValue!=null && inputValue.length()>0 && inputValue.equals(cann.getText())==false) {
      cann.setText(inputValue);
      repaintFrame();
    }
  }
  
  private void addHorizLineAnnotation(int x, int y) {
    if(m_ImageView.pointInImage(x, y)) {
      m_ImageView.addHorizLineAnnotation(y);
      repaintFrame();
    }
  }
  
  private void addVertLineAnnotation(int x, int y) {
    if(m_ImageView.pointInImage(x, y)) {
      m_ImageView.addVertLineAnnotation(x);
      repaintFrame();
    }
  }
  
  private void addCalibration(double length) {
    // Locale.US with "%.0f" shows the pixel length as a whole number with no grouping separators,
    // whatever the default locale is.
    String  text = ResImg.L_LENGTH_IN_PIXELS + String.format(Locale.US, "%.0f", length) + "\n" + ResImg.L_LENGTH_IN_MM + " ";
    String  inputValue = null;
    CDecodedImage cdimage = null;
    if(m_ImageView!=null && (cdimage=m_ImageView.getViewImage())!=null) {
      CImage  cimage = cdimage.getCImage();
      // ask until a valid reference length is entered or the dialog is cancelled
      while(true) {
        inputValue = JOptionPane.showInputDialog(this, text, ResImg.T_REFERENCE_LENGTH, JOptionPane.PLAIN_MESSAGE);
        if(inputValue!=null) {
          double  refLength = -1.0;
          try {
            refLength = (new Double(inputValue)).doubleValue();
            // The scale is millimetres per pixel. For example, 10 mm entered for a 200-pixel line
            // gives a scale of 0.05. A length of 0 px gives an infinite scale rather than an
            // exception.
            double scale = refLength / length;
            cimage.replaceAttribute(20, scale);
            setDefaultMode();
            break;
          } catch(Throwable e) { /*nop*/ }
          JOptionPane.showMessageDialog(this, RxText.E_INVALID_INPUT, ResImg.T_REFERENCE_LENGTH, JOptionPane.ERROR_MESSAGE);
        } else return;
      }
      repaint();
    }
  }
  
  /**
   * When the toolbar has not been created yet, m_Buttons is null and this method does nothing.
   */
  private void enableButtons(boolean enable) {
    if(m_Buttons!=null) {
      for(AbstractButton btn: m_Buttons) btn.setEnabled(enable);
    }
  }

  protected void createToolbarPanel() {
    m_ToolBar = new JToolBar(JToolBar.HORIZONTAL);
    m_ToolBar.setAlignmentX(JToolBar.LEFT_ALIGNMENT);
    m_ToolBar.setAlignmentY(JToolBar.LEFT_ALIGNMENT);
    m_ToolBar.setLayout(new BoxLayout(m_ToolBar, BoxLayout.X_AXIS));
    m_ToolBar.setBackground(TITLE_BACKGROUND_COLOR);
    boolean bFloatable = false;
    boolean bRollover  = true;
    m_ToolBar.setFloatable(bFloatable);
    m_ToolBar.setRollover(bRollover);
    m_ToolBar.setBorderPainted(false);               // no 3D-Border
    m_Buttons = new LinkedList<AbstractButton>();
    
    boolean   sizeByIcon = true;
    JButton   btn;
    Action action = null;

    // prev button
    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        prevStudyImage();
      }
    };
    JButton prevbtn = UITools.createButton(action,
                                              ResImg.loadIcon("i_prev_study_image_16.png"),      // normal icon
                                              ResImg.loadIcon("i_prev_study_image_16_h.png"),    // hilite icon
                                              ResImg.loadIcon("i_prev_study_image_16_s.png"),    // select icon
                                              ResImg.L_PREV_STUDY_IMAGE, true);

    // next button
    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        nextStudyImage();
      }
    };
    JButton nextbtn = UITools.createButton(action,
                                              ResImg.loadIcon("i_next_study_image_16.png"),      // normal icon
                                              ResImg.loadIcon("i_next_study_image_16_h.png"),    // hilite icon
                                              ResImg.loadIcon("i_next_study_image_16_s.png"),    // select icon
                                              ResImg.L_NEXT_STUDY_IMAGE, true);
    m_PrevNextPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    m_PrevNextPanel.setOpaque(false);
    prevbtn.setOpaque(false);
    nextbtn.setOpaque(false);
    m_PrevNextPanel.add(prevbtn);
    m_PrevNextPanel.add(nextbtn);
    m_PrevNextPanel.add(Box.createHorizontalStrut(8));
    
    m_AnnotationPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    m_AnnotationPanel.setOpaque(false);

    m_AnnotationColor = new JPanel();
    m_AnnotationColor.setSize(new Dimension(18, 18));
    m_AnnotationColor.setBackground(Color.RED);
    Border outer = BorderFactory.createLineBorder(UITools.DEFAULT_BACKGROUND_COLOR, 1);
    Border inner = BorderFactory.createLineBorder(Color.WHITE, 1);
    m_AnnotationColor.setBorder(BorderFactory.createCompoundBorder(outer, inner));
    
    JLabel colorl = new JLabel (ResBase.L_IMAGE_TOOLBAR_COLOR + ":");
    colorl.setFont(colorl.getFont().deriveFont(colorl.getFont().getSize2D()/1.2f));
    m_AnnotationColor.addMouseListener(new MouseAdapter() {
      @Override public void mousePressed (MouseEvent me) {
        // The chosen colour is applied to the selected annotation. For a sketch it is also kept as
        // the shared default colour for sketches.
        Color c = new QuickColorChooser(new Dialog(m_ParentFrame), m_AnnotationColor, Color.RED, false).getColor();
        m_AnnotationColor.setBackground(c);
        if(m_AnnotationSelection!=null) {
          m_AnnotationSelection.setColor(c);
          if(m_AnnotationSelection.getType()==53) m_SketchColor = new Color(c.getRGB());   // sketch
        }
        repaintFrame();
      }
    });
    
    m_AnnotationPanel.add(colorl);
    m_AnnotationPanel.add(Box.createHorizontalStrut(2));
    m_AnnotationPanel.add(m_AnnotationColor);

    m_AnnotationPanel.add(Box.createHorizontalStrut(4));

    m_AnnotationWidth  = new RxTextField(4,5);
    m_AnnotationWidth.setDoubleValue(12.0d);
    m_AnnotationWidth.setNumberOfDecimals(1);
    LayoutTools.setComponentSize(m_AnnotationWidth, 40, 18);
    m_AnnotationWidth.getDocument().addDocumentListener(new DocumentListener() {

      @Override
      public void insertUpdate(DocumentEvent e) {
        if(m_AnnotationSelection!=null) {
          Double val = m_AnnotationWidth.getDoubleValue();
          // Widths from 0.1 to 50.0 are applied and stored in hundredths. For example, 12.5
          // becomes a size of 1250.
          if(val>=0.1d && val<=50.0d) {
            m_AnnotationSelection.getAnnotation().setAnnotationSize((int)(val.doubleValue()*100.0d));
            // Type 2 annotations rebuild their cached shapes for the new size. Type 53, a sketch,
            // also stores the width as the default for later sketches.
            if(m_AnnotationSelection.getType()==2) {
              m_AnnotationSelection.resetShapes();
            } else if(m_AnnotationSelection.getType()==53) {
              m_SketchWidth = val;
            }
            repaintFrame();
          } else {
            // clamp out-of-range input later, not while the document is being modified
            if(val<0.1d) SwingUtilities.invokeLater(new Runnable() {
              public void run() { m_AnnotationWidth.setDoubleValue(0.1d); }
            });
            if(val>50.0d) SwingUtilities.invokeLater(new Runnable() {
              public void run() { m_AnnotationWidth.setDoubleValue(50.0d); }
            });
          }
        }
      }

      // Deleting characters does not apply a width; only insertions are checked and applied.
      @Override public void removeUpdate(DocumentEvent e) { }
      @Override public void changedUpdate(DocumentEvent e) { }
    });
    
    JLabel saizul = new JLabel (ResBase.L_IMAGE_TOOLBAR_WIDTH + ":");
    saizul.setFont(saizul.getFont().deriveFont(saizul.getFont().getSize2D()/1.2f));

    m_AnnotationPanel.add(saizul);
    m_AnnotationPanel.add(Box.createHorizontalStrut(2));
    
    JPanel p = new JPanel();
    p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
    p.setOpaque(false);
    p.add(m_AnnotationWidth);
    m_AnnotationPanel.add(p);
    
    IncrementPanel mp = new IncrementPanel(m_AnnotationWidth, 0.1d, true);
    
    m_AnnotationPanel.add(mp);
    
    m_AnnotationPanel.add(Box.createHorizontalStrut(8));
    
    m_ToolBar.add(Box.createHorizontalGlue());
    m_ToolBar.add(m_AnnotationPanel);
    m_ToolBar.add(m_PrevNextPanel);

    LinkedList<AbstractButton> tb = new LinkedList<AbstractButton>();

    // actual button
    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        zoomActual();
      }
    };
    btn = UITools.createButton(action,
                                  ResImg.loadIcon("i_image_onetoone_16.png"),      // normal icon
                                  ResImg.loadIcon("i_image_onetoone_16_h.png"),    // hilite icon
                                  ResImg.loadIcon("i_image_onetoone_16_s.png"),    // select icon
                                  ResImg.L_ZOOM_ACTUAL, true);
    m_Buttons.add(btn);
    tb.add(btn);

    // zoom-to-fit button
    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        zoomToFit();
      }
    };
    btn = UITools.createButton(action,
                                  ResImg.loadIcon("i_zoom_to_fit_16.png"),      // normal icon
                                  ResImg.loadIcon("i_zoom_to_fit_16_h.png"),    // hilite icon
                                  ResImg.loadIcon("i_zoom_to_fit_16_s.png"),    // select icon
                                  ResImg.L_ZOOM_TO_FIT, true);
    m_Buttons.add(btn);
    tb.add(btn);

    // zoom-in button
    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        zoomInOnce();
      }
    };
    btn = UITools.createButton(action,
                                  ResImg.loadIcon("i_zoom_in_16.png"),
                                  ResImg.loadIcon("i_zoom_in_16_h.png"),
                                  ResImg.loadIcon("i_zoom_in_16_s.png"),
                                  ResImg.L_ZOOM_IN, true);
    m_Buttons.add(btn);
    tb.add(btn);

    // zoom-out button
    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        zoomOutOnce();
      }
    };
    btn = UITools.createButton(action,
                                  ResImg.loadIcon("i_zoom_out_16.png"),
                                  ResImg.loadIcon("i_zoom_out_16_h.png"),
                                  ResImg.loadIcon("i_zoom_out_16_s.png"),
                                  ResImg.L_ZOOM_OUT, true);
    m_Buttons.add(btn);
    tb.add(btn);

    // properties button
    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        showProperties();
      }
    };
    m_ButtonProperties = UITools.createButton(action,
                                              ResImg.loadIcon("i_image_properties_16.png"),      // normal icon
                                              ResImg.loadIcon("i_image_properties_16_h.png"),    // hilite icon
                                              ResImg.loadIcon("i_image_properties_16_s.png"),    // select icon
                                              ResImg.TIP_IMAGE_PROPERTIES, true);
    m_Buttons.add(m_ButtonProperties);   // remember
    tb.add(m_ButtonProperties);

    // diagnose button
    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        showProperties(1);
      }
    };

    m_ButtonProperties = UITools.createButton(action,
                                              ResImg.loadIcon("i_image_diagnose_16.png"),      // normal icon
                                              ResImg.loadIcon("i_image_diagnose_16_h.png"),    // hilite icon
                                              ResImg.loadIcon("i_image_diagnose_16_s.png"),    // select icon
                                              ResImg.TIP_IMAGE_DIAGNOSE, true);
    m_Buttons.add(m_ButtonProperties);   // remember
    tb.add(m_ButtonProperties);


    // show (hide) imaging toolbar button
    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        setIpToolBarVisible(!m_IpToolBarPanel.isVisible());
      }
    };
    m_ButtonShowIpToolBar = UITools.createButton(action,
                                              ResImg.loadIcon("i_show_ip_toolbar_16.png"),
                                              ResImg.loadIcon("i_show_ip_toolbar_16_h.png"),
                                              ResImg.loadIcon("i_show_ip_toolbar_16_s.png"),
                                              ResImg.TIP_SHOW_IP_TOOLBAR, true);
    m_Buttons.add(m_ButtonShowIpToolBar);   // remember
    tb.add(m_ButtonShowIpToolBar);

    
    // maximize button (opens panel at full size)
    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Maximize and restore both call toggleMaximize with the same argument; which state
        // results depends on m_Maximized.
        toggleMaximize(true);
      }
    };
    m_ButtonMaximize = UITools.createButton(action,
                                              ResImg.loadIcon("i_image_maximize_16.png"),      // normal icon
                                              ResImg.loadIcon("i_image_maximize_16_h.png"),    // hilite icon
                                              ResImg.loadIcon("i_image_maximize_16_s.png"),    // select icon
                                              ResImg.TIP_IMAGE_MAXIMIZE, true);
    m_Buttons.add(m_ButtonMaximize);   // remember
    tb.add(m_ButtonMaximize);
    m_Maximized = false;

    // restore button (resets from maximized panel)
    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        toggleMaximize(true);
      }
    };
    m_ButtonRestore = UITools.createButton(action,
                                              ResImg.loadIcon("i_image_restore_16.png"),      // normal icon
                                              ResImg.loadIcon("i_image_restore_16_h.png"),    // hilite icon
                                              ResImg.loadIcon("i_image_restore_16_s.png"),    // select icon
                                              ResImg.TIP_IMAGE_RESTORE, true);
    // Restore starts hidden because the panel is not maximized yet. It is kept in m_Buttons for
    // enabling and disabling, but it is not added to tb.
    m_ButtonRestore.setVisible(false);
    m_Buttons.add(m_ButtonRestore);    // remember


    // close button
    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        closeImage();
      }
    };
    m_ButtonClose = UITools.createButton(action,
                                         ResImg.loadIcon("i_image_close_16.png"),      // normal icon
                                         ResImg.loadIcon("i_image_close_16_h.png"),    // hilite icon
                                         ResImg.loadIcon("i_image_close_16_s.png"),    // select icon
                                         ResImg.TIP_IMAGE_CLOSE, true);
    // The close button is not added to m_Buttons, so enableButtons(false) never disables it.
    tb.add(m_ButtonClose);                               // always enabled

    JPanel tp = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    tp.setOpaque(false);
    // The toolbar is registered before its panel is created, and the panel is looked up under the
    // same TOOLBAR_2DIMAGING_TITLE id.
    RomexisToolBar.registerMainToolBar(tp, RomexisToolBar.TOOLBAR_2DIMAGING_TITLE, ResBase.L_TOOLBAR_2DIMAGING_TITLE); 
    m_ToolBarPanel = RomexisToolBar.createToolBarPanel("TITLE", tb, -1, RomexisToolBar.TOOLBAR_2DIMAGING_TITLE, 1);
    tp.add(m_ToolBarPanel);
    m_ToolBar.add(tp);
    m_ToolBar.setMargin(new Insets(0, 0, 0, 0));        // no insets
    m_ToolBar.setBorder(null);                          // no border
    // The width is measured after all children are added, and the height is then fixed at 20 px so
    // the title bar does not grow vertically.
    Dimension d = m_ToolBar.getMinimumSize();
    m_ToolBar.setMinimumSize(new Dimension(20, 20));
    m_ToolBar.setMaximumSize(new Dimension(d.width, 20));
    m_ToolBar.setPreferredSize(new Dimension(d.width, 20));
    // The annotation and previous/next panels are built hidden; they are shown only when an
    // annotation is selected or study mode applies.
    m_AnnotationPanel.setVisible(false);
    m_PrevNextPanel.setVisible(false);
  }

}
