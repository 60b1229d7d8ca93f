/*
 * Shows a modal dialog for viewing and editing the properties of one decoded image, or of the
 * current image of a stack, on a general tab, a diagnosis tab and a parameters tab. The
 * constructors copy the image's attributes, init makes a working copy of its ImageInfo, and
 * create_GUI builds every panel plus a preview image, m_TmpImage, which rotation, mirroring and
 * the storage checkbox change first. onOK writes the working values back, spreading tooth mask,
 * comments and diagnosis over every image in m_CDImageStack, while onCancel puts the attribute
 * copies back; both dispose the dialog. Edits in the DICOM table change the image's attributes at
 * once.
 */
package belsatec.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import belsatec.res.AdmText;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.uikit.DateComboBox;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTextArea;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import sellemex.types.CImplant;
import sellemex.types.DidapiParams;
import sellemex.types.ToothMask;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import sellemex.typesg.TemplateImage;

import solmetra.types.CUser;

/**
 * Overrides the RxDialog hooks onOK, onCancel and getHelpCode; the OK and Cancel buttons come from
 * addOkCancelPanel, called at the end of create_GUI.
 */
@SuppressWarnings("serial")
public class ImgPropertiesDlg extends RxDialog{
    /**
     * Tabs are added in create_GUI in the order general, diagnosis, parameters, so their indices
     * match TAB_GENERAL, TAB_DIAGNOSE and TAB_PARAMETERS.
     */
    private JTabbedPane m_TabPane;
    /**
     * Built in init from the working tooth mask; onOK reads the edited mask back from it.
     */
    private ToothRangePanel m_ToothRangePanel;
    /**
     * Preview panel that shows m_TmpImage, so rotation and mirror changes are visible before OK.
     */
    private IntraOffsetPanel m_ImagePanel;
    /**
     * Stays null when createExpDatePanel shows the date as a plain label, and onOK then leaves the
     * image date alone.
     */
    private DateComboBox m_ExpDateCombo;
    /**
     * The only field of the file info panel that can be editable, and only for images where
     * isPmImage is false.
     */
    private RxTextField m_PixelSizeField;
    private RxTextField m_SerialNumberField;
    /**
     * The x-ray fields stay null when createXRayParamsPanel is skipped, which happens for a PM
     * image of type 4.
     */
    private RxTextField m_VoltageField;
    private RxTextField m_CurrentField;
    private RxTextField m_ExpTimeField;
    private RxTextField m_DapField;
    private RxTextField m_ExpQualityField;
    private RxTextField m_CommentsField;
    private JCheckBox m_MirrorCheckBox;
    private JPanel m_MirrorPanel;
    private OrientationPanel m_OrientationPanel;
    /**
     * Created only when createDicomStatusPanel offers the automatic storage choice; otherwise
     * null, and onOK then skips the storage step.
     */
    private JCheckBox m_DicomStorageCheckBox;
    /**
     * Both status texts are filled in by createDicomStatusPanel and later passed to
     * createParamTables, so that panel has to be built first.
     */
    private String m_DicomStorageStatus;
    private String m_DicomStorageCommitmentStatus;
    @SuppressWarnings("unused")
    private int m_NumFrames;
    private IImagingProxy  m_ImagingProxy;
    private CUser         m_CUser;

    /**
     * The image the dialog edits; in stack mode it is the element at indexOfCurImage.
     */
    private CDecodedImage m_CDImage;
    /**
     * In single mode a list created by the dialog holding just m_CDImage; in stack mode the
     * caller's own list.
     */
    protected ArrayList<CDecodedImage> m_CDImageStack;
    /**
     * The CImage of m_CDImage; onOK writes rotation, mirroring, type and pixel size to its
     * ImageInfo.
     */
    private CImage        m_CImage;
    /**
     * Working copy of the image's ImageInfo; the radio buttons and onOK change this copy before
     * values are copied to the real one.
     */
    private ImageInfo	  m_ImageInfo;
    /**
     * Holds the image type and orientation shown by the orientation panel; onOK takes the rotation
     * angle from its orientation.
     */
    private final TemplateImage m_TemplateImage = new TemplateImage();
    /**
     * Preview image built in create_GUI from the working ImageInfo and cloned attributes; onOK
     * copies its left offset and storage status back to m_CImage.
     */
    private CDecodedImage m_TmpImage;
    private RxTextArea    m_DiagTextArea;

    /**
     * Indices into m_TabPane, used by setActiveTab callers and by deleteSelectedText.
     */
    public static final int TAB_GENERAL    	= 0;
    public static final int TAB_DIAGNOSE 	= 1;
    public static final int TAB_PARAMETERS 	= 2;

    /**
     * True only when the stack constructor ran; it makes orientation and mirroring read-only and
     * keeps onOK and onCancel from clearing the caller's list.
     */
    public boolean m_IsInStackMode;

    /**
     * Copies of the current image's attributes taken before any edit; onCancel puts them back.
     */
    LinkedList<ImageAttrib>		m_OrigAttrs;




    /**
     * Single-image mode: wraps the image in a new one-element stack, so the per-stack loops in
     * onOK touch only this image.
     */
    public ImgPropertiesDlg(Frame owner, IImagingProxy imagingProxy, Component source, CUser cuser, CDecodedImage cdimage){

        super(owner, ResBase.L_IMAGE_PROPERTIES, true);
        
        this.m_IsInStackMode = false;
        m_CDImage = cdimage;
        m_CDImageStack = new ArrayList<CDecodedImage>();
        m_CDImageStack.add(m_CDImage);

        // Each attribute is copied with the ImageAttrib copy constructor, so later edits to the
        // image's attributes do not reach the copies onCancel restores.
        LinkedList<ImageAttrib>		oattrs = m_CDImage.getCImage().getAttributes();
        m_OrigAttrs = new LinkedList<ImageAttrib>();
        for(ImageAttrib attr :  oattrs){
        	ImageAttrib nat = new ImageAttrib(attr);
        	m_OrigAttrs.add(nat);
            	
        }
        
        init(imagingProxy, source, cuser, cdimage);
    }

    /**
     * Stack mode: edits the image at indexOfCurImage while onOK spreads tooth mask, comments and
     * diagnosis over every image of cdimageStack.
     */
    public ImgPropertiesDlg(Frame owner, IImagingProxy imagingProxy, Component source, CUser cuser, ArrayList<CDecodedImage> cdimageStack, int indexOfCurImage){

        super(owner, ResBase.L_IMAGE_PROPERTIES, true);
        // A null or empty list or an index outside it disposes the dialog and returns before init,
        // so no panel is built.
        if (cdimageStack == null || cdimageStack.isEmpty() || indexOfCurImage < 0 || indexOfCurImage >= cdimageStack.size()) {
            dispose();
            return;
        }
        // Stack-mode.
        // Add to the dialog to the title the number of images that will be affected.
        m_IsInStackMode = true;
        String title = super.getTitle();
        // The suffix counts the images from the current one to the end; with 5 images and index 1
        // the title ends in "[STACK-TEXT 4/5]", where the text is ResBase.T_IMAGE_STACK in upper
        // case.
        title = title + " [" + ResBase.T_IMAGE_STACK.toUpperCase() + " " + String.valueOf(cdimageStack.size() - indexOfCurImage) + "/" + String.valueOf(cdimageStack.size()) + "]";
        super.setTitle(title);
        // The CDecodedImage member handles only the current selected image.
        m_CDImage = cdimageStack.get(indexOfCurImage);
        // The caller's list is kept, not copied, so onOK writes into the caller's images and
        // onClose does not clear it.
        m_CDImageStack = cdimageStack;

        // Only the current image's attributes are copied, so onCancel restores that image alone.
        LinkedList<ImageAttrib>		oattrs = m_CDImage.getCImage().getAttributes();
        m_OrigAttrs = new LinkedList<ImageAttrib>();
        for(ImageAttrib attr :  oattrs){
        	ImageAttrib nat = new ImageAttrib(attr);
        	m_OrigAttrs.add(nat);
            	
        }

        init(imagingProxy, source, cuser, m_CDImage);
    }

    /**
     * Must run before create_GUI, which reads m_CImage, m_ImageInfo and m_ToothRangePanel.
     */
    public void init(IImagingProxy imagingProxy, Component source, CUser cuser, CDecodedImage cdimage){
        m_ImagingProxy = imagingProxy;
        m_CUser = cuser;
        m_CImage = cdimage.getCImage();
        // The dialog edits a copy, and both copies are marked clean so later changes can be told
        // apart from the loaded state.
        m_ImageInfo = new ImageInfo(m_CImage.getImageInfo());
        m_ImageInfo.setClean();
        m_CImage.getImageInfo().setClean();
        
        m_ToothRangePanel = new ToothRangePanel(m_ImageInfo.getToothMask());

        create_GUI();
        if (source != null){
            setLocationRelativeTo(source);
        }
    }

    /**
     * Builds the three tabs; the panels must be built in this order because createOrientationPanel
     * sets m_OrientationPanel and m_MirrorPanel, which the size matching below needs, and
     * createDicomStatusPanel sets the checkbox and status texts read by createParamTables.
     */
    protected void create_GUI(){

        m_TabPane = new JTabbedPane(SwingConstants.TOP);
        
        Container contentPane = getContentPane();

        JPanel propertiesPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        JPanel diagnosePanel = new JPanel();
        diagnosePanel.setLayout(new BorderLayout());
        
        JPanel paramPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

        
        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        // Image type radio buttons are disabled for images where isPmImage is true.
        boolean readOnly = m_CImage.isPmImage();
        JPanel typePanel = createImageTypePanel(readOnly);
        JPanel expDatePanel = createExpDatePanel();
        panel.add(typePanel);
        panel.add(Box.createVerticalGlue());
        panel.add(expDatePanel);
        paramPanel.add(panel);
        // Orientation and mirroring are read-only in stack mode because rotation and mirror are
        // written only to the current image.
        JPanel orPanel = createOrientationPanel(m_IsInStackMode); // orientation is read-only in stack mode

        int type = m_ImageInfo.getImageType();
        // Fixing preferred and maximum size to the minimum keeps the box layout from stretching
        // the orientation panel.
        Dimension d = orPanel.getMinimumSize();
        orPanel.setPreferredSize(new Dimension(d));
        orPanel.setMaximumSize(new Dimension(d));
        paramPanel.add(orPanel);
        JComponent[] c1 = {typePanel, m_OrientationPanel};
        LayoutTools.makeSameSize(c1, (short) 2);
        
        JComponent[] c2 = {m_MirrorPanel, expDatePanel};
        LayoutTools.makeSameSize(c2, (short) 2);

        JPanel imgPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        m_ImagePanel = new IntraOffsetPanel();
        propertiesPanel.add(imgPanel);

        JPanel fileInfoPanel = createFileInfoPanel();
        paramPanel.add(fileInfoPanel);

        // Build a temporary image for the preview from copies of the
        // attributes and annotations
        LinkedList<CImageOp> imageOps = m_CDImage.getCImage().getImageOps();
        LinkedList<ImageAttrib> imageAttribs = m_CDImage.getCImage().cloneAttributes();
        LinkedList<CAnnotation> imageAnnos = m_CDImage.getCImage().cloneCAnnotations();
        LinkedList<CImplant> imageImps = m_CDImage.getCImage().getImplants();         
        // The preview shares the working m_ImageInfo and gets cloned attributes and annotations,
        // while image ops and implants are passed as returned by the image.
        CImage cimage = new CImage(m_ImageInfo, null, imageAttribs, null, null, imageAnnos, imageOps, imageImps);
        m_TmpImage = new CDecodedImage(cimage);

        JComponent[] components2 = {typePanel, expDatePanel};
        LayoutTools.makeSameSize(components2, (short) 1);
       
        // The x-ray parameter panel is left out only for a PM image whose type is 4, which
        // createParamTables labels as a photo.
        if (!m_CImage.isPmImage() || type != 4){
            JPanel xrayParamPanel = createXRayParamsPanel();
            paramPanel.add(xrayParamPanel);
        }

        // createDicomStatusPanel returns null when it has neither a storage checkbox nor status
        // fields to show.
        JPanel dcmPanel = createDicomStatusPanel();
        if (dcmPanel != null) {
            paramPanel.add(dcmPanel);
        }

        propertiesPanel.add(paramPanel);
        propertiesPanel.add(PanelFactory.createFillerY());
        
        // The comments panel is widened to match the parameter row's preferred width, which must
        // therefore be complete by now.
        JPanel commentsPanel = createCommentsPanel(paramPanel.getPreferredSize().width); 
        JComponent[] components = {paramPanel, commentsPanel};
        LayoutTools.makeSameSize(components, (short) 1);       
        
        propertiesPanel.add(commentsPanel);
        propertiesPanel.add(PanelFactory.createFillerY());

        imgPanel.add(Box.createHorizontalGlue());
        imgPanel.add(m_ImagePanel);
        imgPanel.add(Box.createHorizontalGlue());

        JPanel trPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        trPanel.add(Box.createHorizontalGlue());
        trPanel.add(m_ToothRangePanel);
        trPanel.add(Box.createHorizontalGlue());

        propertiesPanel.add(trPanel);

        propertiesPanel.add(PanelFactory.createFillerY());
        
        // First sizing of the preview: a square with the tooth range panel's width, halved in
        // either small mode; it is sized again after pack below.
        d = m_ToothRangePanel.getPreferredSize();
        if (UITools.isInSmallXMode() || UITools.isInSmallYMode()){
            // do not allow the preferred width of the image to exceed half of the tooth range panel's width
            d.width /= 2;
        }
        LayoutTools.setComponentSize(m_ImagePanel, d.width, d.width);
        // add the tmp image
        if (m_CDImage.getProcessedImage() == null){
            // Without a processed image the preview regenerates one from the original; otherwise
            // the existing processed image is reused.
            m_TmpImage.setImage(m_CDImage.getOrigImage());
            m_TmpImage.regenerateImage();
        }else{
            m_TmpImage.setImage(m_CDImage.getOrigImage());
            m_TmpImage.setProcessedImage(m_CDImage.getProcessedImage());
        }
        m_ImagePanel.setImage(m_TmpImage);

        propertiesPanel.add(PanelFactory.createFillerY());

        // The diagnosis text is limited to 5000 characters and wraps at word boundaries.
        m_DiagTextArea = new RxTextArea(0);
        m_DiagTextArea.setMaxLength(5000);
        m_DiagTextArea.setLineWrap(true);
        m_DiagTextArea.setWrapStyleWord(true);
        JScrollPane diagnoseScroll = new JScrollPane(m_DiagTextArea);
        diagnosePanel.add(diagnoseScroll, BorderLayout.CENTER);

        // Snapshot of the storage checkbox at build time; null when there is no checkbox, which
        // leaves out the scheduled row of the DICOM table.
        Boolean sel = null;
        if (m_DicomStorageCheckBox != null){
            sel = new Boolean(m_DicomStorageCheckBox.isSelected());
        }
        
        { // the 'parameter tab' is built in the following few lines
        	
        	
        	// Built with the real m_CImage, so edits in its DICOM table change the image's
        	// attributes immediately; onCancel undoes them by restoring m_OrigAttrs.
        	JPanel parameterPanel = createParamTables(this, m_CDImage, m_CImage, sel, m_DicomStorageStatus, m_DicomStorageCommitmentStatus, false);
        	
        	
        	
      
            m_TabPane.add(ResImg.TAB_GENERAL, propertiesPanel);
            m_TabPane.add(ResImg.TAB_DIAGNOSIS, diagnosePanel);
            m_TabPane.add(ResBase.L_ALL_PARAMETERS, parameterPanel);
        }
        
        contentPane.add(m_TabPane);
        ((JComponent)contentPane).setBorder(BorderFactory.createEmptyBorder(4,4,2,4));

        // pack runs after the OK/Cancel panel is added so the dialog size includes it.
        JPanel okCancelPanel = addOkCancelPanel();
        okCancelPanel.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        pack();

        // The saved diagnosis is loaded after pack so its length does not affect the packed size.
        if (m_CImage != null){
            String savedDiagnosis = m_CImage.getDiagnose();
            m_DiagTextArea.setText(savedDiagnosis);
        }
        // Second sizing of the preview, now using the packed dialog width less 18 pixels, halved
        // in small X mode, and the tooth range width, halved in small Y mode.
        if (m_ImagePanel != null){
            d = m_ToothRangePanel.getPreferredSize();
            int w = getWidth() - 18;
            if (UITools.isInSmallXMode()){
                w /= 2;
            }
            if (UITools.isInSmallYMode()){
                // do not allow the preferred width of the image to exceed half of the tooth range panel's width
                d.width /= 2;
            }
            LayoutTools.setComponentSize(m_ImagePanel, w, d.width);
        }
    }
    

    /**
     * Removes the selected text in the comments field on the general tab or in the diagnosis area
     * on the diagnosis tab; on the parameters tab nothing happens.
     */
    public void deleteSelectedText(){
        
        int index = m_TabPane.getSelectedIndex();
        if (index == TAB_GENERAL){
            m_CommentsField.replaceSelection("");
        }else if (index == TAB_DIAGNOSE){
            m_DiagTextArea.replaceSelection("");
        }
    }

    
    /**
     * Static so it can be reused outside this dialog; builds three stacked tables from the image's
     * parameters, its properties and its DICOM attributes, with black selecting the dark styling.
     */
    public static JPanel createParamTables(final Component parentComponent, CDecodedImage CDImage, final CImage cimage, Boolean dicomStorageCheckBox, String dicomStorageStatus, String dicomStorageCommitmentStatus, boolean black){

        // Type 3 is the value this method labels intraoral; for it the resolution parameter gets
        // no label or value.
        boolean isIntra =  cimage.getImageInfo().getImageType() == 3;
        Vector<Vector<String>> pars = new Vector<Vector<String>>();
        
        class DP extends DidapiParams{
            public DP() {}
        }
        new DP();
        
        // show imageParams
        int frameno;
        // Each frame gets one header row, placed before the first parameter found in that frame's
        // number band.
        boolean frame1header = false;
        boolean frame2header = false;
        boolean frame3header = false;
        boolean frame4header = false;
        if (cimage.getImageParams() != null){
        	
        	// traverse the parameter table
            for (ImageParam p : cimage.getImageParams()){
                Vector<String> par = new Vector<String>();
                frameno = -1;
                // Bands 1100-1119, 1200-1219, 1300-1319 and 1400-1419 map to frames 1 to 4; a
                // first parameter 1101 yields a row "Frame 1" with a dash line, then the current
                // row.
                if (p.getParamNumber()>= 1100 && p.getParamNumber()<= 1119 && frame1header == false){
                    
                	frameno = 1;
                    frame1header = true;
                    
                }
               
                
                if (p.getParamNumber()>=1200 && p.getParamNumber()<=1219 && frame2header == false){
                    frameno = 2;
                    frame2header = true;
                }
                if (p.getParamNumber()>=1300 && p.getParamNumber()<=1319 && frame3header == false){
                    frameno = 3;
                    frame3header = true;
                }
                if (p.getParamNumber()>=1400 && p.getParamNumber()<=1419 && frame4header == false){
                    frameno = 4;
                    frame4header = true;
                }
                
                if (frameno > 0){
                    par.add(ResBase.L_FRAME + " " + frameno);
                    par.add("------------------------------------------");
                    pars.add(par);
                    par = new Vector<String>();
                }  // if ends
                
                // Parameter numbers with no case set unknown and add no row.
                boolean unknown=false;
                int nshortVal;
                String szMask;
                
                // Numbers 100-102 and their frame forms x100-x102 share the voltage, current and
                // exposure time labels; values are formatted with Locale.US, so the decimal mark
                // is always a dot.
                switch(p.getParamNumber()){
                    case 100:
                    case 1100:
                    case 1200:
                    case 1300:
                    case 1400:
                    
                    	par.add(ResImg.L_XRAY_VOLTAGE);
                        par.add(String.format(Locale.US, "%.0f", p.getDoubleValue()));
                    	
                        break;
                        
                    case 101:
                    case 1101:
                    case 1201:
                    case 1301:
                    case 1401:
                        par.add(ResImg.L_XRAY_CURRENT);
                        par.add(String.format(Locale.US, "%.1f", p.getDoubleValue()));
                    	
 
                        break;

                    case 102:
                    case 1102:
                    case 1202:
                    case 1302:
                    case 1402:
                        par.add(ResImg.L_XRAY_EXP_TIME);
                        par.add(String.format(Locale.US, "%.3f", p.getDoubleValue()));
                        
                        break;

                    case 106:
                        par.add(ResBase.L_MAGNIFICATION);
                        // The stored value is divided by 100; results below 0.05 are multiplied
                        // back by 100. 250 shows "2.50", while 3 gives 0.03 and shows "3.00".
                        double mag = p.getDoubleValue() /100.0;
                        if (mag < 0.05){
                            // very small values are scaled up to a percentage
                            mag *= 100.0;
                        }
                        par.add(String.format(Locale.US, "%.2f", mag));
                        
                        break;
                        
                    case 107:
                        par.add(ResImg.L_XRAY_DAP);
                        par.add(String.format(Locale.US, "%.1f", p.getDoubleValue()));
                        
                        break;

                    case 108:
                        if (!isIntra){
                            par.add(ResBase.L_RESOLUTION);
                            switch ((int)p.getDoubleValue()){
                                case 2:
                                    par.add(RxText.L_HIGH);
                                    break;
                                case 3:
                                    par.add(RxText.L_MEDIUM);
                                    break;
                                default:
                                    par.add(RxText.L_NORMAL);
                            }
                        }

                        break;
                    case 109:
                    case 502:
                    case 503:
                    case 504:
                        // not shown
                        continue;
                    case 110:
                        par.add(ResBase.L_DEVICE_NAME);
                        par.add(p.getStringValue());
                        
                        break;
                    case 111:
                        par.add(ResBase.L_SW_VERSION);
                        par.add(p.getStringValue());
                        
                        break;
                    case 200:
                        par.add(ResBase.L_SENSOR_TYPE);
                        par.add(p.getStringValue());
                        
                        break;
                    case 300:
                        par.add(ResBase.L_PROGRAM);
                        par.add(Integer.toString((int)p.getDoubleValue()));

                        break;

                    case 500:
                        par.add(ResImg.L_XRAY_SERIAL_NUMBER);
                        par.add(p.getStringValue());
                        break;

                    case 508:
                        par.add(ResBase.L_EQN_VALUE);
                        par.add(Integer.toString((int)p.getDoubleValue()));
                        
                        break;

                    case 1000:
                        {
                            // Values at or above 100000000 add no label or value.
                            int ppno = (int)p.getDoubleValue();
                            if (ppno < 100000000) {
                                par.add(ResBase.L_PROGRAM);
                                par.add(Integer.toString(ppno));
                                
                            }
                        }
                        break;
                    case 1001:
                        par.add(ResBase.L_PROGRAM_MAIN_NAME);
                        par.add(p.getStringValue());

                        break;
                    case 1002:
                        par.add(ResBase.L_PROGRAM_SUB_NAME);
                        par.add(p.getStringValue());

                        break;
                    case 1003:
                    {
                        int frames = 0;
                        // The frame count is shown only when it is above zero.
                        if ((frames=(int)p.getDoubleValue()) > 0) {
                            par.add(ResBase.L_NUMBER_OF_FRAMES);
                            par.add(Integer.toString(frames));
                            
                        }
                    }
                        break;

                    case 1004:
                    case 1111:
                    case 1211:
                    case 1311:
                    case 1411:
                        par.add(ResBase.L_JAW_SHAPE);
                        // Values 1 and 2 pick square or protrusive; any other value shows the
                        // normal jaw shape.
                        switch((int)p.getDoubleValue()){
                            case 1:
                                par.add(ResBase.L_JAW_SHAPE_SQUARE);
                                break;
                            case 2:
                                par.add(ResBase.L_JAW_SHAPE_PROTRUSIVE);
                                break;
                            default:
                                par.add(ResBase.L_JAW_SHAPE_NORMAL);
                        }
                        break;
                    case 1005:
                    case 1112:
                    case 1212:
                    case 1312:
                    case 1412:
                        par.add(ResBase.L_JAW_SIZE);
                        switch((int)p.getDoubleValue()){
                            case 1:
                                par.add(ResBase.L_JAW_SIZE_LARGE);
                                break;
                            case 2:
                                par.add(ResBase.L_JAW_SIZE_NARROW);
                                break;
                            default:
                                par.add(ResBase.L_JAW_SIZE_NORMAL);
                        }
                        break;
                    case 1006:
                    case 1113:
                    case 1213:
                    case 1313:
                    case 1413:
                        par.add(ResBase.L_CHILD_MODE);
                        par.add((p.getDoubleValue()>0) ? RxText.L_YES : RxText.L_NO);
                        break;
                    case 1007:
                        par.add(ResBase.L_SEGMENTATION_MASK_X);
                        // The value is inverted, so a cleared bit shows its segment number and a
                        // set bit a dash. Value 6 inverts to bits 0, 3 and 4 set and shows
                        // "1--45".
                        nshortVal = ~((int)p.getDoubleValue());
                        szMask = "";
                        for (short nSeg = 1; nSeg <= 5; nSeg++) {
                            int     nOn  = (nshortVal >> (nSeg-1)) & 1;

                            if ( nOn > 0 )
                                szMask += String.format(Locale.US, "%d", nSeg);
                            else
                                szMask += "-";
                        }
                        par.add(szMask);
                        break;
                    case 1008:
                        par.add(ResBase.L_SEGMENTATION_MASK_Y);
                        // Same scheme for three segments: value 0 shows "123", value 7 shows
                        // "---".
                        nshortVal = ~((int)p.getDoubleValue());
                        szMask = "";
                        for (short nSeg = 1; nSeg <= 3; nSeg++)   {
                            int     nOn  = (nshortVal >> (nSeg-1)) & 1;

                            if ( nOn > 0 )
                                szMask += String.format(Locale.US, "%d", nSeg);
                            else
                                szMask += "-";
                        }
                        par.add(szMask);
                        break;
                    case 1009:
                        par.add(ResBase.L_TOMO_TYPE);
                        // Values other than 0 and 1 add the label with no value; the jaw, side and
                        // size cases below do the same for their unmatched values.
                        switch((int)p.getDoubleValue()){
                            case 0:
                                par.add(ResBase.L_TOMO_NARROW);
                                break;
                            case 1:
                                par.add(ResBase.L_TOMO_TRANS);
                                break;
                        }
                        break;
                    case 1010:
                        par.add(ResBase.L_LAYER_POSITION);
                        par.add(Integer.toString((int)p.getDoubleValue()));
                        break;
                    case 1015:
                        par.add(ResBase.L_PA_RULER);
                        par.add(Integer.toString((int)p.getDoubleValue()));
                        break;
                    case 1016:
                    case 1107:
                    case 1207:
                    case 1307:
                    case 1407:
                        par.add(ResBase.L_LEFT_ANGLE);
                        par.add(Integer.toString((int)p.getDoubleValue()));
                        break;
                    case 1017:
                    case 1108:
                    case 1208:
                    case 1308:
                    case 1408:
                        par.add(ResBase.L_RIGHT_ANGLE);
                        par.add(Integer.toString((int)p.getDoubleValue()));
                        break;
                    case 1103:
                    case 1203:
                    case 1303:
                    case 1403:
                        par.add(ResBase.L_TOMO_X);
                        par.add(Integer.toString((int)p.getDoubleValue()));
                        break;
                    case 1104:
                    case 1204:
                    case 1304:
                    case 1404:
                        par.add(ResBase.L_TOMO_Y);
                        par.add(Integer.toString((int)p.getDoubleValue()));
                        break;
                    case 1106:
                    case 1206:
                    case 1306:
                    case 1406:
                        par.add(ResBase.L_TOMO_LAYER_THICKNESS);
                        par.add(Integer.toString((int)p.getDoubleValue()));
                        break;
                    case 1109:
                    case 1209:
                    case 1309:
                    case 1409:
                        par.add(ResBase.L_LEFT_POS);
                        par.add(Integer.toString((int)p.getDoubleValue()));
                        break;
                    case 1110:
                    case 1210:
                    case 1310:
                    case 1410:
                        par.add(ResBase.L_RIGHT_POS);
                        par.add(Integer.toString((int)p.getDoubleValue()));
                        break;
                    case 1114:
                    case 1214:
                    case 1314:
                    case 1414:
                        par.add(ResBase.L_TOMO_TARGET);
                        par.add(Integer.toString((int) p.getDoubleValue()));
                        break;
                    case 1115:
                    case 1215:
                    case 1315:
                    case 1415:
                        par.add(ResBase.L_TOMO_JAW);
                        switch ((int) p.getDoubleValue()) {
                            case 0: {
                                par.add(ResBase.L_TOMO_JAW_LOWER);
                                break;
                            }
                            case 1: {
                                par.add(ResBase.L_TOMO_JAW_UPPER);
                                break;
                            }
                            case 2: {
                                par.add(ResBase.L_TOMO_JAW_BOTH);
                                break;
                            }
                        }
                        break;
                    case 1116:
                    case 1216:
                    case 1316:
                    case 1416:

                        par.add(ResBase.L_TOMO_SIDE);
                        switch ((int) p.getDoubleValue()) {
                            case 0: {
                                par.add(ResBase.L_TOMO_LEFT);
                                break;
                            }
                            case 1: {
                                par.add(ResBase.L_TOMO_RIGHT);
                                break;
                            }
                        }
                        break;
                    case 1117:
                    case 1217:
                    case 1317:
                    case 1417:
                        par.add(ResBase.L_TOMO_DISTANCE);
                        par.add(Integer.toString((int) p.getDoubleValue()));
                        break;
                    case 1118:
                    case 1218:
                    case 1318:
                    case 1418:
                        par.add(ResBase.L_TOMO_ANGLE);
                        par.add(Integer.toString((int) p.getDoubleValue()));
                        break;
                    case 1119:
                    case 1219:
                    case 1319:
                    case 1419:
                        par.add(ResBase.L_TOMO_SIZE);
                        switch ((int) p.getDoubleValue()) {
                            case 0: {
                                par.add(ResBase.L_TOMO_SIZE_STANDARD);
                                break;
                            }
                            case 1: {
                                par.add(ResBase.L_TOMO_SIZE_FULL);
                                break;
                            }
                        }
                        break;
                    default:
                        unknown = true;
                        break;
                }
                if (!unknown)
                    pars.add(par);
            }
        }
        Vector<String> colnames = new Vector<String>();
        colnames.add("Parameter");
        colnames.add("Value");
        // All cells are read-only; the header is removed below, so the column names are never
        // shown.
        DefaultTableModel DIDAPIParmsModel = new DefaultTableModel(pars, colnames){
            public boolean isCellEditable(int row, int column){
               
            	return false;
            }
        };

        final RxTable DIDAPIParmsTable = new RxTable(DIDAPIParmsModel);
        if (black){
        
        	DIDAPIParmsTable.m_Black = true;
        }
        DIDAPIParmsTable.setTableHeader(null);
        JScrollPane DIDAPIParmsScroll = new JScrollPane(DIDAPIParmsTable);

        // Second table: image properties taken from the ImageInfo and attributes rather than from
        // device parameters.
        pars = new Vector<Vector<String>>();
        Vector<String> par = new Vector<String>();
        par.add(RxText.L_IMAGE_TYPE);
        int type = cimage.getImageInfo().getImageType();
        String strType = " ";
        // Types 1 to 5 map to panoramic, cephalometric, intraoral, photo and CBCT; any other type
        // shows a single space.
        if (type == 1){
            strType = RxText.L_PANORAMIC;
        }else if (type == 2){
            strType = RxText.L_CEPHALOMETRIC;
        }else if (type == 3){
            strType = RxText.L_INTRAORAL;
        }else if (type == 4){
            strType = RxText.L_PHOTO;
        }else if (type == 5){
            strType = RxText.L_CBCT;
        }
        par.add(strType);
        pars.add(par);

        par = new Vector<String>();
        par.add(ResBase.L_EXPOSURE_DATE);
        par.add(RxTimeTools.formatDate(cimage.getImageInfo().getImageDate()));
        pars.add(par);

        par = new Vector<String>();
        // A new row vector is created only after a row is added, so a skipped optional row leaves
        // par empty for the next one.
        ImageAttrib sml = cimage.getAttrib(CImage.AT_SMARTPAN_LAYER);
        if (sml != null){
            par.add(ResBase.L_LAYER);
            par.add(Integer.toString(sml.getIntValue()));
            pars.add(par);
            par = new Vector<String>();
        }
        
        // Shown only when the attribute is above zero, and then always as yes.
        int pr = cimage.getIntAttrib(CImage.AT_IS_PATIENT_PREGNANT);
        if (pr > 0){
            par.add(ResBase.L_PREGNANT_DURING_EXPOSURE);
            par.add(RxText.L_YES);
            pars.add(par);
            par = new Vector<String>();
        }
        par.add(ResBase.L_ROTATION_ANGLE);
        par.add(Integer.toString(cimage.getImageInfo().getRotationAngle()));
        pars.add(par);

        par = new Vector<String>();
        par.add(ResBase.L_MIRRORED);
        par.add(cimage.isMirrored() ? RxText.L_YES : RxText.L_NO);
        pars.add(par);

        par = new Vector<String>();
        par.add(ResImg.L_PIXEL_SIZE);
        par.add(Integer.toString(cimage.getImageInfo().getPixelSize()));
        pars.add(par);

        par = new Vector<String>();
        int width, height, depth;
        // Size and depth come from the decoded original when available, else from the raw image
        // with depth fixed at 15, else from the width, height and bit depth stored with the image.
        if (CDImage != null) {
            BufferedImage     image = CDImage.getOrigImage();
            width = image.getWidth();
            height = image.getHeight();
            depth = ImageTools.getBitDepth(image);
        } else if (cimage.getRawImage() != null){
            width = cimage.getRawImage().getWidth();
            height = cimage.getRawImage().getHeight();
            depth = 15;
        } else {
            width = cimage.getIntAttrib(CImage.AT_WIDTH);
            height = cimage.getIntAttrib(CImage.AT_HEIGHT);
            depth = cimage.getImageInfo().getBitDepth();
        }
        par.add(ResImg.L_BITS_PER_PIXEL);
        par.add(Integer.toString(depth));
        pars.add(par);

        par = new Vector<String>();
        par.add(RxText.L_WIDTH);
        par.add(Integer.toString(width));
        pars.add(par);

        par = new Vector<String>();
        par.add(RxText.L_HEIGHT);
        par.add(Integer.toString(height));
        pars.add(par);

        par = new Vector<String>();
        par.add(ResImg.L_IMAGE_FORMAT);
        par.add(cimage.getImageInfo().getImageFormat());
        pars.add(par);

        par = new Vector<String>();
        if (cimage.getStringAttrib(CImage.AT_IMAGE_COMMENTS) != null) {
            par.add(ResBase.L_COMMENTS);
            par.add(cimage.getStringAttrib(CImage.AT_IMAGE_COMMENTS));
            pars.add(par);
            par = new Vector<String>();
        }

        if (cimage.getDiagnose() != null && cimage.getDiagnose().trim().length() > 0) {
            par.add(ResImg.TAB_DIAGNOSIS);
            par.add(cimage.getDiagnose());
            pars.add(par);
            par = new Vector<String>();
        }

        // A zero mask adds no row; otherwise ToothMask formats the sites using setting 100.
        if (cimage.getImageInfo().getToothMask() != 0){
            par.add(ResBase.L_TOOTH_SITES);
            ToothMask tm = new ToothMask(cimage.getImageInfo().getToothMask());
            String qstr = tm.makeQuadString(RxSettings.getGN(100, 0));
            par.add(qstr);
            pars.add(par);
            par = new Vector<String>();
        }
        // The operator attribute wins; zero or a negative value falls back to the ImageInfo
        // operator ID.
        int operatorid = cimage.getIntAttrib(CImage.AT_OPERATOR_ID);

        if (operatorid <= 0){
            operatorid = cimage.getImageInfo().getOperatorID();
        }
        par.add(ResBase.L_IMAGE_CAPTURER);

        par.add(DbTools.getName(operatorid));
        pars.add(par);

        par = new Vector<String>();
        int wsid = cimage.getIntAttrib(CImage.AT_CLIENT_WS_ID);
        if (wsid > 0){
            par.add(ResBase.L_CAPTURE_WORKSTATION);
            par.add(DbTools.getDeviceName(wsid));
            pars.add(par);
            par = new Vector<String>();
        }

        // The image source is used directly as an index into this array; source 0 shows a blank.
        String[] sources = {" ", ResBase.L_PM_SENSOR, ResBase.L_PM_CAMERA, ResBase.L_IMPORTED, ResBase.L_CR_SCANNER,
                ResBase.L_TWAIN, ResBase.L_DICOM, "ProFace"};
        par.add(ResBase.L_IMAGE_SOURCE);
        par.add(sources[cimage.getImageInfo().getImageSource()]);
        pars.add(par);
        
        par = new Vector<String>();
        String cloudSource = cimage.getStringAttrib(CImage.AT_CLOUD_ID);        
        if (cloudSource != null){
        	par = new Vector<String>();
            par.add(ResBase.L_CLOUD_SOURCE);
            par.add(cloudSource);
            pars.add(par);
            par = new Vector<String>();
        }
        
        // Each of these IDs is shown only when present and non-empty.
        if (cimage.getStringAttrib(CImage.AT_PROVIDER_ID) != null && cimage.getStringAttrib(CImage.AT_PROVIDER_ID).length() > 0){
            par.add("HSA-Provider-ID");
            par.add(cimage.getStringAttrib(CImage.AT_PROVIDER_ID));
            pars.add(par);
            par = new Vector<String>();
        }
        if (cimage.getStringAttrib(CImage.AT_SCANNER_ID) != null && cimage.getStringAttrib(CImage.AT_SCANNER_ID).length() > 0){
            par.add("HSA-Scanner-ID");
            par.add(cimage.getStringAttrib(CImage.AT_SCANNER_ID));
            pars.add(par);
            par = new Vector<String>();
        }
        if (cimage.getStringAttrib(CImage.AT_CLINIC_ID) != null && cimage.getStringAttrib(CImage.AT_CLINIC_ID).length() > 0){
            par.add("HSA-Clinic-ID");
            par.add(cimage.getStringAttrib(CImage.AT_CLINIC_ID));
            pars.add(par);
            par = new Vector<String>();
        }

        colnames = new Vector<String>();
        colnames.add("Parameter");
        colnames.add("Value");
        DefaultTableModel CImageParmsModel = new DefaultTableModel(pars, colnames){
            public boolean isCellEditable(int row, int column){
                return false;
            }
        };
        final RxTable CImageParmsTable = new RxTable(CImageParmsModel);
        if (black){
            CImageParmsTable.m_Black = true;
        }
        CImageParmsTable.setTableHeader(null);
        JScrollPane CImageParmsScroll = new JScrollPane(CImageParmsTable);

        // now get the stuff for the dicom table
        pars = new Vector<Vector<String>>();
        par = new Vector<String>();
        // linkedAttrs runs parallel to the DICOM rows, holding the attribute number each row edits
        // or -1 for status rows; allAttrs lists all nine attribute numbers in the order of the add
        // menu's names, whether present or not.
        final ArrayList<Integer> linkedAttrs = new ArrayList<Integer>();
        final ArrayList<Integer> allAttrs = new ArrayList<Integer>();
        // Rows are edited through this reference: setValueAt writes the new text into the row
        // vectors held here.
        final Vector<Vector<String>> linkedVals = pars;
        if (cimage.getStringAttrib(CImage.AT_IMAGE_INSTANCE_UID) != null) {
            par.add(ResBase.L_IMAGE_INSTANCE_UID);
            par.add(cimage.getStringAttrib(CImage.AT_IMAGE_INSTANCE_UID));
            pars.add(par);
            par = new Vector<String>();
            linkedAttrs.add(new Integer(3));
        }
        allAttrs.add(3);
        
        if (cimage.getStringAttrib(CImage.AT_STUDY_INSTANCE_UID) != null) {
            par.add(ResBase.L_STUDY_INSTANCE_UID);
            par.add(cimage.getStringAttrib(CImage.AT_STUDY_INSTANCE_UID));
            pars.add(par);
            par = new Vector<String>();
            linkedAttrs.add(new Integer(4));
        }
        allAttrs.add(4);
        
        if (cimage.getStringAttrib(CImage.AT_SERIES_INSTANCE_UID) != null) {
            par.add(ResBase.L_SERIES_INSTANCE_UID);
            par.add(cimage.getStringAttrib(CImage.AT_SERIES_INSTANCE_UID));
            pars.add(par);
            par = new Vector<String>();
            linkedAttrs.add(new Integer(16));
        }
        allAttrs.add(16);
        
        if (cimage.getStringAttrib(CImage.AT_REQUESTING_PHYSICIAN) != null) {
            par.add(RxText.L_REQUESTING_PHYSICIAN);
            par.add(cimage.getStringAttrib(CImage.AT_REQUESTING_PHYSICIAN));
            pars.add(par);
            par = new Vector<String>();
            linkedAttrs.add(new Integer(184));
        }
        allAttrs.add(184);
        
        if (cimage.getStringAttrib(CImage.AT_ACCESSION_NUMBER) != null) {
            par.add(RxText.L_ACCESSION_NUMBER);
            par.add(cimage.getStringAttrib(CImage.AT_ACCESSION_NUMBER));
            pars.add(par);
            par = new Vector<String>();
            linkedAttrs.add(new Integer(5));
        }
        allAttrs.add(5);
        
        if (cimage.getStringAttrib(CImage.AT_REFERRING_PHYSICIAN) != null) {
            par.add(RxText.L_REFERRING_PHYSICIAN);
            par.add(cimage.getStringAttrib(CImage.AT_REFERRING_PHYSICIAN));
            pars.add(par);
            par = new Vector<String>();
            linkedAttrs.add(new Integer(182));
        }
        allAttrs.add(182);
        
        if (cimage.getStringAttrib(CImage.AT_PERFORMING_PHYSICIAN) != null) {
            par.add(RxText.L_PERFORMING_PHYSICIAN);
            par.add(cimage.getStringAttrib(CImage.AT_PERFORMING_PHYSICIAN));
            pars.add(par);
            par = new Vector<String>();
            linkedAttrs.add(new Integer(183));
        }
        allAttrs.add(183);
        
        if (cimage.getStringAttrib(CImage.AT_MODALITY) != null) {
            par.add(RxText.L_MODALITY);
            par.add(cimage.getStringAttrib(CImage.AT_MODALITY));
            pars.add(par);
            par = new Vector<String>();
            linkedAttrs.add(new Integer(6));
        }
        allAttrs.add(6);

		if (cimage.getStringAttrib(CImage.AT_STUDY_DESCRIPTION) != null) {
			par.add("Study Description");
			par.add(cimage.getStringAttrib(CImage.AT_STUDY_DESCRIPTION));
			pars.add(par);
			par = new Vector<String>();
			linkedAttrs.add(new Integer(154));
		}
		allAttrs.add(154);
        
        // Storage rows are linked to -1, which makes them read-only and ignored by setValueAt.
        if (dicomStorageCheckBox != null){
            par.add(ResBase.L_IMAGE_IS_SCHEDULED_TO_BE_STORED);
            par.add(dicomStorageCheckBox.booleanValue() ? RxText.L_YES : RxText.L_NO);
            pars.add(par);
            par = new Vector<String>();
            linkedAttrs.add(new Integer(-1));
        }
        ImageAttrib attr = cimage.getAttrib(CImage.AT_DICOM_STORAGE);
        if (attr != null) {
            par.add(AdmText.L_STORAGE + " " + ResBase.L_DESTINATION);
            par.add(attr.getStringValue());
            pars.add(par);
            par = new Vector<String>();
            linkedAttrs.add(new Integer(-1));
            if (dicomStorageStatus != null) {
                par.add(ResBase.L_STORAGE_STATUS);
                par.add(RxTimeTools.formatDate(attr.getUpdatedDate()) + " " + RxTimeTools.formatTime(attr.getUpdatedTime()) + " " + dicomStorageStatus);
                pars.add(par);
                par = new Vector<String>();
                linkedAttrs.add(new Integer(-1));
            }
            attr = cimage.getAttrib(CImage.AT_DICOM_STORAGE_CMT);
            if (attr != null && dicomStorageCommitmentStatus != null) {
                par.add(AdmText.L_STORAGE + " " + ResBase.L_COMMITMENT);
                par.add(RxTimeTools.formatDate(attr.getUpdatedDate()) + " " + RxTimeTools.formatTime(attr.getUpdatedTime()) + " " + dicomStorageCommitmentStatus);
                pars.add(par);
                par = new Vector<String>();
                linkedAttrs.add(new Integer(-1));
            }
        }

        colnames = new Vector<String>();
        colnames.add("Parameter");
        colnames.add("Value");
        DefaultTableModel DICOMParmsModel = new DefaultTableModel(pars, colnames){
            public boolean isCellEditable(int row, int column){
                // Only the value column of rows linked to a positive attribute number can be
                // edited; rows added later are editable because the add handler extends
                // linkedAttrs.
                if (column == 1 && row < linkedAttrs.size() && linkedAttrs.get(row).intValue() > 0){
                    return true;
                }
                return false;
            }
            // Changes the image attribute directly and updates the row text itself instead of
            // calling the superclass; non-String values and status rows are ignored.
            public void setValueAt(Object value, int row, int column){
                
            	if ((value==null) || !(value instanceof String)) {
            		return;
            	}
            	
                if (column == 1 && row < linkedAttrs.size()) {
                    
                	int attrno = linkedAttrs.get(row);
                    String vs = (String)value;
                    
                    if(attrno > 0) {
                         // An empty entry asks whether to clear the tag; on yes the attribute is
                         // set to null and the cell shows an empty string, on no nothing changes.
                         if (vs.length() == 0) {
                            // should the tag be cleared?
                            int i = JOptionPane.showConfirmDialog(parentComponent, null, "Do you want to clear this tag?", JOptionPane.YES_NO_OPTION); 
                            if (i != JOptionPane.YES_OPTION) {
                                return;
                            }
                            cimage.replaceAttribute(attrno, null); // clear the attribute
 
                            ((Vector)linkedVals.get(row)).remove(1);
                            ((Vector)linkedVals.get(row)).add(1, "");
                            
                            return;
                        }
                        // check for certain attributes whether the value is plausible
                        boolean valid = true;
                        // Modality (6) must be upper case letters only; "CT" passes, "ct" fails.
                        if (attrno == 6) {
                            int i = vs.length();
                            for (int j=0; j<i; j++) {
                                if (!Character.isUpperCase(vs.charAt(j))) {
                                    valid = false;
                                    break;
                                }
                            }
                        }
                        // Physician names (182, 183, 184) allow upper case letters, caret and
                        // space, so "DOE^JOHN" passes.
                        if (attrno == 182 || 
                            attrno == 183 || 
                            attrno == 184) {
                            
                        	int i = vs.length();
                            for (int j=0; j<i; j++) {
                                if (!Character.isUpperCase(vs.charAt(j)) && vs.charAt(j) != '^' && vs.charAt(j) != ' ') {
                                    valid = false;
                                    break;
                                }
                            }
                        }
                        // UIDs and accession number (3, 4, 16, 5) allow digits and dots only;
                        // "1.2.840" passes, "1.2a" fails.
                        if (attrno == 3 || 
                            attrno == 4 || 
                            attrno == 16 || 
                            attrno == 5) {
                            
                            int i = vs.length();
                            for (int j=0; j<i; j++) {
                                if (!Character.isDigit(vs.charAt(j)) && vs.charAt(j) != '.') {
                                    valid = false;
                                    break;
                                }
                            }
                        }
                        
                        // A value failing its check is stored only if the user confirms; declining
                        // leaves attribute and cell unchanged.
                        if (!valid) {
                            int i = JOptionPane.showConfirmDialog(parentComponent,
                                                                  "Entered value appears to be invalid for this tag.  Accept anyway?", 
                                                                  "Invalid value for tag", 
                                                                  JOptionPane.YES_NO_OPTION); 
                            if (i != JOptionPane.YES_OPTION) {
                                return;
                            }
                        }
                        cimage.replaceAttribute(attrno, (String)value);
                        
                        ((Vector)linkedVals.get(row)).remove(1);
                        ((Vector)linkedVals.get(row)).add(1, (String)value);
                        
                    }
                }
            }
        };
        final RxTable DICOMParmsTable = new RxTable(DICOMParmsModel){
        	
        	// After a cell editor starts, it takes the focus and its text is selected so typing
        	// replaces the old value.
        	public boolean editCellAt(int row, int column, EventObject e) {
                boolean retval = super.editCellAt(row, column, e);
                if (retval) {
                	editorComp.requestFocus();
                	
                	if (editorComp instanceof JTextField) {
                		final JTextField tf = (JTextField)editorComp;
                    // Selection is deferred to the event queue so it happens after the editor is
                    // shown.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            tf.selectAll();
                        }
                    });
                	}
                }
                return retval;
            }
        };
        if (black){
            DICOMParmsTable.m_Black = true;
        }
        DICOMParmsTable.setTableHeader(null);
        JScrollPane DICOMParmsScroll = new JScrollPane(DICOMParmsTable);

        JPanel parmsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        JPanel DIDAPIParmsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        if (black){
            PanelFactory.setTitleBorder(DIDAPIParmsPanel, ResBase.L_DIDAPI_PARAMETERS);
        }else{
            DIDAPIParmsPanel.setBorder(BorderFactory.createTitledBorder(ResBase.L_DIDAPI_PARAMETERS));
        }
        DIDAPIParmsPanel.add(DIDAPIParmsScroll);
        JPanel CImageParmsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        if (black){
            PanelFactory.setTitleBorder(CImageParmsPanel, ResBase.L_IMAGE_PARAMETERS);
        }else{
            CImageParmsPanel.setBorder(BorderFactory.createTitledBorder(ResBase.L_IMAGE_PARAMETERS));
        }
        CImageParmsPanel.add(CImageParmsScroll);
        JPanel DICOMParmsPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        if (black){
            PanelFactory.setTitleBorder(DICOMParmsPanel, ResBase.L_DICOM_PARAMETERS);
        }else{
            DICOMParmsPanel.setBorder(BorderFactory.createTitledBorder(ResBase.L_DICOM_PARAMETERS));
        }
        DICOMParmsPanel.add(DICOMParmsScroll);
        // Edit and delete start disabled and follow the table selection through the listener
        // below.
        JPanel DICOMButtonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        DICOMParmsScroll.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        DICOMParmsScroll.setAlignmentY(JComponent.TOP_ALIGNMENT);
        final JButton edit = new JButton(RxText.L_EDIT);
        DICOMButtonPanel.add(edit);
        edit.setEnabled(false);
        JButton add = new JButton(ResImg.L_PRINT_EDITOR_CONTENT_ADD);
        DICOMButtonPanel.add(add);
        final JButton del = new JButton(ResImg.L_PRINT_EDITOR_CONTENT_DEL);
        del.setEnabled(false);
        DICOMButtonPanel.add(del);
        DICOMButtonPanel.add(Box.createVerticalGlue());
        if (black){
            DICOMParmsPanel.add(Box.createHorizontalStrut(2));
        }
        DICOMParmsPanel.add(DICOMButtonPanel);
        if (black){
            DICOMButtonPanel.setOpaque(false);
        }

        JComponent[] comps = {edit, add, del};
        LayoutTools.makeSameSize(comps, (short) 1);
        if (black){
            edit.putClientProperty("CYREREX_PLAIN_BUTTON", Boolean.TRUE);
            add.putClientProperty("CYREREX_PLAIN_BUTTON", Boolean.TRUE);
            del.putClientProperty("CYREREX_PLAIN_BUTTON", Boolean.TRUE);
            PanelFactory.createRoundShadedBorder(edit);
            PanelFactory.createRoundShadedBorder(add);
            PanelFactory.createRoundShadedBorder(del);
            DIDAPIParmsScroll.setBorder(BorderFactory.createEmptyBorder());
            CImageParmsScroll.setBorder(BorderFactory.createEmptyBorder());
            DICOMParmsScroll.setBorder(BorderFactory.createEmptyBorder());
            DIDAPIParmsScroll.getViewport().setOpaque(false);
            CImageParmsScroll.getViewport().setOpaque(false);
            DICOMParmsScroll.getViewport().setOpaque(false);
            DIDAPIParmsScroll.setOpaque(false);
            CImageParmsScroll.setOpaque(false);
            DICOMParmsScroll.setOpaque(false);
        }

        // Opens a menu of the nine DICOM fields; choosing one adds the attribute with a
        // placeholder and starts editing the new row.
        add.addActionListener(new ActionListener(){
            
        	public void actionPerformed(ActionEvent ae){
                
            	JPopupMenu sel = new JPopupMenu();

                String[] inames = {ResBase.L_IMAGE_INSTANCE_UID,  ResBase.L_STUDY_INSTANCE_UID, ResBase.L_SERIES_INSTANCE_UID, RxText.L_REQUESTING_PHYSICIAN,
                        RxText.L_ACCESSION_NUMBER, RxText.L_REFERRING_PHYSICIAN, RxText.L_PERFORMING_PHYSICIAN, RxText.L_MODALITY, "Study Description" };
               
                
                for (String name : inames){
                    JMenuItem item = new JMenuItem(name);
                    sel.add(item);
                    item.addActionListener(new ActionListener(){
                        
                    public void actionPerformed(ActionEvent ae){

                            if (ae.getSource() instanceof JMenuItem){
                                JMenuItem seli = (JMenuItem)ae.getSource();
                                String mname = seli.getText();
                                int c = 0;
                                // The chosen name is found by position in inames and the same
                                // position in allAttrs gives its number, so both lists must keep
                                // the same order.
                                for (String oname : inames){
                                    if (mname.equals(oname)){
                                        Integer attrno = allAttrs.get(c);
                                        // check whether this attr already exists
                                        ImageAttrib a = cimage.getAttrib(attrno.intValue());
                                        // An attribute already holding a value is not added again;
                                        // the user is told to edit the existing row.
                                        if (a != null && a.getStringValue() != null) {
                                            JOptionPane.showMessageDialog(add, "Select the Parameter and click on Edit to change its value",
                                                                          "Parameter Already Exists", JOptionPane.ERROR_MESSAGE);
                                            return;
                                        }
                                        // The placeholder is written to the image as well as to
                                        // the new row, and linkedAttrs grows with the row so
                                        // indices stay parallel.
                                        cimage.replaceAttribute(attrno.intValue(), "Enter Value");
                                        Vector<String> rowd = new Vector<String>();
                                        rowd.add(mname);
                                        rowd.add("Enter Value");
                                        DICOMParmsModel.addRow(rowd);
                                        DICOMParmsModel.fireTableDataChanged();
                                        linkedAttrs.add(attrno);
                                        // Editing of the new last row is deferred until the table
                                        // has processed the added row.
                                        SwingUtilities.invokeLater(new Runnable(){
                                            public void run(){
                                                int erow = DICOMParmsModel.getRowCount()-1;
                                                DICOMParmsTable.editCellAt(erow, 1);
                                            }
                                        });
                                        break;
                                    }
                                    c++;
                                }
                            }
                        }
                    });
                }
                sel.show(add, 0, 0);
            }
        });
        // Clearing goes through setValueAt, which asks for confirmation; the attribute is cleared
        // here again only when the cell is empty afterwards, and status rows are unaffected.
        del.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae){
                int row = DICOMParmsTable.getSelectedRow();
                if( row >= 0 && row < linkedAttrs.size()) {
                    DICOMParmsModel.setValueAt("", row, 1);
                    if(((String)DICOMParmsModel.getValueAt(row, 1)).length() == 0) {
                        int attrno = linkedAttrs.get(row);
                        cimage.replaceAttribute(attrno, null);
                    }
                }
            }
        });

        edit.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae){
                int row = DICOMParmsTable.getSelectedRow();
                if( row >= 0 ) {
                	
                    DICOMParmsTable.editCellAt(row, 1);
                }
            }
        });
        DICOMParmsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
            public void valueChanged(ListSelectionEvent lse){
                if (DICOMParmsTable.getSelectedRowCount() > 0){
                    edit.setEnabled(true);
                    del.setEnabled(true);
                }else{
                    edit.setEnabled(false);
                    del.setEnabled(false);
                }
            }
        });

        // Each table panel gets a minimum height of two rows and a width of 300.
        Dimension d1m=new Dimension(300, 2*(DIDAPIParmsTable.getRowHeight()+DIDAPIParmsTable.getRowMargin()));
        DIDAPIParmsPanel.setMinimumSize(d1m);

        // The DIDAPI preferred height uses 1 to 20 rows; 25 rows with row height 16 and margin 1
        // give 20 times 17 = 340 pixels.
        int rows=DIDAPIParmsTable.getRowCount();
        if(rows>20) {
            rows=20;
        }
        if(rows < 1) {
            rows = 1;
        }
        Dimension d1=new Dimension(300, rows*(DIDAPIParmsTable.getRowHeight()+DIDAPIParmsTable.getRowMargin()));
        DIDAPIParmsPanel.setPreferredSize(d1);
        System.out.println("d1:"+d1);
        Dimension d2m=new Dimension(300, 2*(CImageParmsTable.getRowHeight()+CImageParmsTable.getRowMargin()));
        CImageParmsPanel.setMinimumSize(d2m);

        rows=CImageParmsTable.getRowCount();
        if(rows>20) {
            rows=20;
        }
        Dimension d2=new Dimension(300, rows*(CImageParmsTable.getRowHeight()+CImageParmsTable.getRowMargin()));
        CImageParmsPanel.setPreferredSize(d2);

        System.out.println("d2:"+d2);
        // The DICOM panel is at least four button heights tall so the edit, add and delete buttons
        // fit even with few rows.
        int dicomph1=edit.getPreferredSize().height*4;

        Dimension d3m=new Dimension(300, dicomph1);
        DICOMParmsPanel.setMinimumSize(d3m);

        rows=DICOMParmsTable.getRowCount();
        if(rows>20) {
            rows=20;
        }
        int dicomph2=rows*(DICOMParmsTable.getRowHeight()+DICOMParmsTable.getRowMargin());
        if(dicomph2<dicomph1) {
            dicomph2=dicomph1;
        }
        Dimension d3=new Dimension(300, dicomph2);
        DICOMParmsPanel.setPreferredSize(d3);

        System.out.println("d3:"+d3);

        parmsPanel.add(DIDAPIParmsPanel); //puts the didapi panel
        if (black){
            parmsPanel.add(Box.createVerticalStrut(2));
        }
        parmsPanel.add(CImageParmsPanel);
        if (black){
            parmsPanel.add(Box.createVerticalStrut(2));
        }
        parmsPanel.add(DICOMParmsPanel);
        if (black){
            DIDAPIParmsPanel.setOpaque(false);
            CImageParmsPanel.setOpaque(false);
            DICOMParmsPanel.setOpaque(false);
        }
        // The fixed preferred size of 300 by 500 overrides the sum of the three panel heights for
        // the whole tab.
        parmsPanel.setPreferredSize(new Dimension(300, 500));
        
        return parmsPanel;
    }

  

    /**
     * Expects one of the TAB_ constants; the tab pane exists only after create_GUI ran.
     */
    public void setActiveTab(int tab){
        m_TabPane.setSelectedIndex(tab);
    }

    protected int getHelpCode(){
          return 411;
      }

    /**
     * Copies the working values to the image; fields are written only when they differ from the
     * stored ones.
     */
    protected void onOK(){
        // Rotation comes from the template image, which the orientation panel works on, not from
        // the preview image.
        m_ImageInfo.setRotationAngle(m_TemplateImage.getOrientation());
        m_ImageInfo.setToothMask(m_ToothRangePanel.getToothMask());

        // Save all or most of the data in m_ImageInfo in the CImage object
        ImageInfo imageInfo = m_CImage.getImageInfo();
        if (m_ImageInfo.getRotationAngle() != imageInfo.getRotationAngle())
            imageInfo.setRotationAngle(m_ImageInfo.getRotationAngle());
        if (m_ImageInfo.getIsMirrored() != imageInfo.getIsMirrored())
            imageInfo.setIsMirrored(m_ImageInfo.getIsMirrored());
       
        // A changed tooth mask goes to every image in the stack, while rotation, mirroring and
        // type go only to the current one.
        if (m_ImageInfo.getToothMask() != imageInfo.getToothMask())
        	for (CDecodedImage cdimage : this.m_CDImageStack) {
        		cdimage.getImageInfo().setToothMask(m_ImageInfo.getToothMask());
        	}
       
        if (m_ImageInfo.getImageType() != imageInfo.getImageType())
            imageInfo.setImageType(m_ImageInfo.getImageType());
        // Pixel size is read from its field only when the field is editable; non-numeric text is
        // shown in an error box and the dialog stays open.
        if (!m_CImage.isPmImage() && !getPixelSize(imageInfo)){
            // Rotation, mirroring, tooth mask and type have already been written when the pixel
            // size is rejected and the dialog stays open.
            return;
        }
        // The date combo is null when the date was shown read-only, and then the date is left as
        // is.
        if (m_ExpDateCombo != null && imageInfo.getImageDate() != m_ExpDateCombo.getDateInt()){
            m_CImage.setImageDate(m_ExpDateCombo.getDateInt());
        }

        // For type 3 the left offset set on the preview image is copied to the real image when it
        // differs.
        if (imageInfo.getImageType() == 3){
            int offset1 = m_CImage.getIntAttrib(CImage.AT_LEFT_OFFSET);
            int offset2 = m_TmpImage.getCImage().getIntAttrib(CImage.AT_LEFT_OFFSET);
            if (offset1 != offset2){
                m_CImage.replaceAttribute(CImage.AT_LEFT_OFFSET, offset2);
            }
        }
        // Typed exposure values are saved for type 3 or for images where isPmImage is false.
        if (imageInfo.getImageType() == 3 || !m_CImage.isPmImage()){
            getTypedExpValues();
        }

        // The checkbox writes 1 or 3 into the preview image's storage attribute; only a difference
        // is copied to the real image.
        if (m_DicomStorageCheckBox != null) {
            // check for changes
            int storageStatus1 = m_CImage.getIntAttrib(CImage.AT_DICOM_STORAGE);
            int storageStatus2 = m_TmpImage.getCImage().getIntAttrib(CImage.AT_DICOM_STORAGE);
            if (storageStatus1 != storageStatus2) {
                // copy the storage status chosen in the dialog
                m_CImage.replaceAttribute(CImage.AT_DICOM_STORAGE, storageStatus2);
            }
        }

        // An empty comments field leaves the stored comments unchanged; a new non-empty text goes
        // to every image in the stack.
        String comments = m_CommentsField.getText();
        if (comments != null && comments.length() > 0) {
            String savedComments = m_CImage.getStringAttrib(CImage.AT_IMAGE_COMMENTS, "");
            if (!comments.equals(savedComments)) {
                for (CDecodedImage cdimage : this.m_CDImageStack) {
                    cdimage.getCImage().replaceAttribute(CImage.AT_IMAGE_COMMENTS, comments);
                }
            }
        }

        // The diagnosis is compared with the current image's saved one and, when different, set on
        // every image in the stack, so an empty area clears it everywhere.
        String diagnosis = m_DiagTextArea.getText();
        if (diagnosis != null) {
            String savedDiagnosis = m_CImage.getDiagnose();
            if (!diagnosis.equals(savedDiagnosis)) {
                for (CDecodedImage cdimage : this.m_CDImageStack) {
                    cdimage.getCImage().setDiagnose(diagnosis);
                }
            }
        }

        
        // restore m_CDImageStack to be free for new uses
        if (!m_IsInStackMode && m_CDImageStack != null) {
            // In single mode the list belongs to the dialog and is emptied and dropped; in stack
            // mode the caller's list is left intact.
            m_CDImageStack.clear();
            m_CDImageStack = null;
        }
        dispose();
    }

    /**
     * Puts back the attribute copies taken in the constructor, undoing DICOM table edits and other
     * attribute changes on the current image.
     */
    protected void onCancel(){

        m_CDImage.getCImage().setAttributes(m_OrigAttrs);
        
        // restore m_CDImageStack to be free for new uses
        if (!m_IsInStackMode && m_CDImageStack != null) {
            m_CDImageStack.clear();
            m_CDImageStack = null;
        }
        dispose();
    }

    /**
     * The action command of each button holds its type number, which the action parses into the
     * working ImageInfo and template image.
     */
    private JPanel createImageTypePanel(boolean readOnly){
        String[] labels = {RxText.L_PANORAMIC, RxText.L_CEPHALOMETRIC, RxText.L_INTRAORAL, RxText.L_PHOTO, RxText.L_CBCT};
        int[] types = {1, 2, 3, 4, 5};
        JRadioButton[] rbImageTypes = new JRadioButton[types.length];
        for (int n = 0;  n < types.length; n++){
            Action action = new AbstractAction(labels[n]){
                public void actionPerformed(ActionEvent e){
                    String strCmd = e.getActionCommand();
                    m_ImageInfo.setImageType(Integer.parseInt(strCmd));
                    m_TemplateImage.setImageType(m_ImageInfo.getImageType());
                    getContentPane().repaint();
                    // Do NOT dispose of this dialog -- the user may still want to make other changes
                }
            };
            action.putValue(Action.ACTION_COMMAND_KEY, Integer.toString(types[n]));
            rbImageTypes[n] = new JRadioButton(action);
            if (m_ImageInfo.getImageType() == types[n]){
                rbImageTypes[n].setSelected(true);
            }
            // The last button, type 5, is enabled only when the image already has type 5; all
            // buttons are disabled when readOnly.
            if (readOnly || n == types.length - 1 && m_CDImage.getImageType() != 5){
                rbImageTypes[n].setEnabled(false);
                rbImageTypes[n].setFocusable(false);
            }
        }
        return PanelFactory.createRadioButtonPanel(RxText.L_IMAGE_TYPE, rbImageTypes);
    }

    /**
     * Shows the exposure date either as a fixed label or in a date combo limited to the years 1990
     * through the current year.
     */
    private JPanel createExpDatePanel(){
        boolean editable = true;
        JPanel expDatePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        int date = m_ImageInfo.getImageDate();

        // For images where isPmXRay is true and a user lacking permission 1, the date is a label
        // and m_ExpDateCombo stays null.
        if (m_CImage.isPmXRay() && m_CUser != null && !m_CUser.hasPermission(1)){
            String sdate = RxTimeTools.formatDate(date);
            JLabel dateLabel = new JLabel(sdate);
            expDatePanel.add(Box.createHorizontalGlue());
            expDatePanel.add(dateLabel);
            expDatePanel.add(Box.createHorizontalGlue());
        }else{
            m_ExpDateCombo = new DateComboBox(1990, RxTimeTools.getCurrentYear(), editable);
            expDatePanel.add(m_ExpDateCombo);
            // A zero date is replaced by today, so onOK stores today's date unless the user
            // changes it.
            if (date == 0){
                // initialize date to today's date
                date = RxTimeTools.getDateInt();
            }
            m_ExpDateCombo.setDateInt(date);
        }
        expDatePanel.setBorder(BorderFactory.createTitledBorder(ResBase.L_EXPOSURE_DATE));
        return expDatePanel;
    }

    /**
     * Fills pixel size, bit depth, width, height and format; width, height and depth come from the
     * decoded original image.
     */
    private JPanel createFileInfoPanel(){
        String[] titles = {ResImg.L_PIXEL_SIZE, ResImg.L_BITS_PER_PIXEL, RxText.L_WIDTH, RxText.L_HEIGHT, ResImg.L_IMAGE_FORMAT};

        BufferedImage     image = m_CDImage.getOrigImage();

        int width = image.getWidth();
        int height = image.getHeight();
        int depth = ImageTools.getBitDepth(image);
        int pixelSize = m_ImageInfo.getPixelSize();

        m_PixelSizeField = new RxTextField(4);
        RxTextField[] fields = {m_PixelSizeField, new RxTextField(4), new RxTextField(4), new RxTextField(4),
                new RxTextField(4)};
        // A pixel size of zero or less leaves the field empty, which getPixelSize treats as no
        // change.
        if (pixelSize > 0){
            fields[0].setText(Integer.toString(pixelSize));
        }
        fields[1].setText(Integer.toString(depth));
        fields[2].setText(Integer.toString(width));
        fields[3].setText(Integer.toString(height));
        fields[4].setText(m_ImageInfo.getImageFormat());
        for (int n = 0; n < fields.length; n++){
            // All fields but pixel size are read-only, and pixel size is read-only too for images
            // where isPmImage is true.
            if (n > 0 || m_CImage.isPmImage()){
                fields[n].setEditable(false);
            }
            fields[n].setHorizontalAlignment(SwingConstants.RIGHT);
        }

        JPanel panel = PanelFactory.createInputPanel(titles, fields, null);
        panel.setBorder(BorderFactory.createTitledBorder(ResBase.L_FILE_INFO));
        panel.add(Box.createVerticalGlue());

       
        return panel;
    }

    /**
     * Builds the DICOM status box from the storage and commitment attributes; returns null when it
     * has nothing to show.
     */
    private JPanel createDicomStatusPanel(){
        JPanel dcmPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        boolean isEmpty = true;
        ImageAttrib attrib = null;
        ImageAttrib attribStorageCmt = null;
        m_DicomStorageStatus = null;
        // Without an imaging proxy both attributes stay null, so storage status falls back to 3
        // below.
        if (m_ImagingProxy != null) {
            try {
                ImageAttrib storageAttrib = new ImageAttrib();
                storageAttrib.setImageID(m_CImage.getImageID());
                storageAttrib.setAttribType(102);
                LinkedList<ImageAttrib> attribs = m_ImagingProxy.selectImageAttrib(storageAttrib);
                if (attribs != null && attribs.size() > 0) {
                    attrib = attribs.getFirst();
                }
            } catch (Exception e) {
                // When the proxy query throws, the attribute stored with the image is used
                // instead; the same applies to the commitment query.
                attrib = m_CImage.getAttrib(CImage.AT_DICOM_STORAGE);
            }
            try {
                ImageAttrib commitmentAttrib = new ImageAttrib();
                commitmentAttrib.setImageID(m_CImage.getImageID());
                commitmentAttrib.setAttribType(103);
                LinkedList<ImageAttrib> attribs = m_ImagingProxy.selectImageAttrib(commitmentAttrib);
                if (attribs != null && attribs.size() > 0) {
                    attribStorageCmt = attribs.getFirst();
                }
            } catch (Exception e) {
                attribStorageCmt = m_CImage.getAttrib(CImage.AT_DICOM_STORAGE_CMT);
            }
        }
        // Setting 175 equal to 1 enables the storage checkbox; a status of 2 hides it.
        boolean autoStorage = (RxSettings.getGN(175, 0) == 1);
        // With no storage attribute the status is 3, which leaves the checkbox unchecked.
        int storageStatus = (attrib != null) ? attrib.getIntValue() : 3;
        if (autoStorage && storageStatus != 2) {
            
        	String s = ResBase.L_IMAGE_IS_SCHEDULED_TO_BE_STORED;
        	
        	CImage m_CImage = this.m_CImage;
        	
        	m_DicomStorageCheckBox = new JCheckBox(s, storageStatus != 3);
            m_DicomStorageCheckBox.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    if (m_TmpImage != null){
                        // Checked stores 1 and unchecked stores 3 on the preview image; onOK
                        // copies the value to the real image.
                        int store = m_DicomStorageCheckBox.isSelected() ? 1 : 3;
                        m_TmpImage.getCImage().replaceAttribute(CImage.AT_DICOM_STORAGE, store);
                    }
                }
            });
            dcmPanel.add(m_DicomStorageCheckBox);
            isEmpty = false;
        }
        // Status fields appear only for status 2, shown as success, or 99, shown as failed, and
        // only when the attribute exists.
        if ((storageStatus == 2 || storageStatus == 99) && attrib != null) {
            String[] labels = {ResBase.L_STORAGE_STATUS, RxText.L_DATE, RxText.L_TIME, ResBase.L_DESTINATION, ResBase.L_COMMITMENT};

            RxTextField statusField = new RxTextField(10);
            statusField.setText(storageStatus == 2 ? ResBase.L_SUCCESS : ResBase.L_FAILED);
            statusField.setEditable(false);
            statusField.setFocusable(false);
            m_DicomStorageStatus = statusField.getText();
            JTextField dateField = new JTextField(10);
            // Date and time fields stay empty when the attribute's updated date or time is zero.
            if (attrib.getUpdatedDate() > 0) {
                dateField.setText(RxTimeTools.formatDate(attrib.getUpdatedDate()));
            }
            dateField.setEditable(false);
            dateField.setFocusable(false);
            JTextField timeField = new JTextField(10);
            if (attrib.getUpdatedTime() > 0) {
                timeField.setText(RxTimeTools.formatTime(attrib.getUpdatedTime()));
            }
            timeField.setEditable(false);
            timeField.setFocusable(false);
            RxTextField aeField = new RxTextField(16);
            aeField.setText(attrib.getStringValue());
            aeField.setEditable(false);
            aeField.setFocusable(false);
            RxTextField commitmentField = new RxTextField(16);
            commitmentField.setMaxLength(50);
            if (attribStorageCmt != null) {
                // Commitment codes map to their texts; any code not listed shows the unknown
                // failure text without the failure prefix.
                String commitmentStatusStr = ResBase.T_SC_UNKNOWN_FAILURE;
                int commitmentStatus = attribStorageCmt.getIntValue();
                switch (commitmentStatus) {
                case 0x0001:
                    commitmentStatusStr = ResBase.T_SC_SUCCESS;
                    break;
                case 0x0002:
                    commitmentStatusStr = ResBase.L_FAILURE + ": " + ResBase.T_SC_UNKNOWN_FAILURE;
                    break;
                case 0x0110:
                    commitmentStatusStr = ResBase.L_FAILURE + ": " + ResBase.T_SC_PROCESSING_FAILURE;
                    break;
                case 0x0112:
                    commitmentStatusStr = ResBase.L_FAILURE + ": " + ResBase.T_SC_NO_SUCH_OBJECT_INSTANCE;
                    break;
                case 0x0119:
                    commitmentStatusStr = ResBase.L_FAILURE + ": " + ResBase.T_SC_CLASS_INSTANCE_CONFLICT;
                    break;
                case 0x0122:
                    commitmentStatusStr = ResBase.L_FAILURE + ": " + ResBase.T_SC_REFERENCED_SOP_CLASS_NOT_SUPPORTED;
                    break;
                case 0x0131:
                    commitmentStatusStr = ResBase.L_FAILURE + ": " + ResBase.T_SC_DUPLICATE_TRANSACTION_UID;
                    break;
                case 0x0213:
                    commitmentStatusStr = ResBase.L_FAILURE + ": " + ResBase.T_SC_RESOURCE_LIMITATION;
                    break;
                }
                commitmentField.setText(commitmentStatusStr);
                m_DicomStorageCommitmentStatus = commitmentStatusStr;
            }
            commitmentField.setEditable(false);
            commitmentField.setFocusable(false);
            JComponent[] fields = {statusField, dateField, timeField, aeField, commitmentField};
            JPanel statusPanel = PanelFactory.createInputPanel(labels, fields, null);
            dcmPanel.add(statusPanel);
            isEmpty = false;
        }

        if (isEmpty){
            return null;
        }
        dcmPanel.add(Box.createVerticalGlue());
        dcmPanel.setBorder(BorderFactory.createTitledBorder("DICOM " + ResBase.L_STATUS));
        return dcmPanel;
    }

    /**
     * The comments field holds at most 260 characters and is filled from the stored comments.
     */
    private JPanel createCommentsPanel(int preferredWidth){
        m_CommentsField = new RxTextField(50);
        m_CommentsField.setMaxLength(260);

        JPanel commentsPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        commentsPanel.add(m_CommentsField);
        commentsPanel.setBorder(BorderFactory.createTitledBorder(ResBase.L_COMMENTS));
        int n = 0, commentsWidth = m_CommentsField.getPreferredSize().width;
        // Columns are added one at a time until the field is as wide as preferredWidth, at most 20
        // extra columns.
        while (commentsWidth < preferredWidth && n++ < 20){
            int columns = m_CommentsField.getColumns() + 1;
            m_CommentsField.setColumns(columns);
            commentsWidth = m_CommentsField.getPreferredSize().width;
        }
        String comments = m_CImage.getStringAttrib(CImage.AT_IMAGE_COMMENTS);
        if (comments != null && comments.length() > 0){
            m_CommentsField.setText(comments);
        }
        // Marked clean after loading so the loaded text does not count as a change.
        m_CommentsField.setClean();

        return commentsPanel;
    }

    /**
     * Builds the orientation chooser and the mirror checkbox; both are made read-only when
     * readOnly is true.
     */
    private JPanel createOrientationPanel(boolean readOnly){
    	
        {
        System.out.println("ImgPropertiesDlg:createOrientationPanel:getRotationAngle:"+m_ImageInfo.getRotationAngle());
        int imgSize = 85;
        
        m_TemplateImage.setImageType(m_ImageInfo.getImageType());
        m_TemplateImage.setOrientation(m_ImageInfo.getRotationAngle());
        
        
        // The listener rotates the preview whenever the chosen orientation changes.
        m_OrientationPanel = new OrientationPanel(m_TemplateImage, imgSize, new ImgParamListener());
        
        
        
        // The checkbox starts checked when the mirror flag is non-zero and mirrors the preview
        // image when toggled.
        m_MirrorCheckBox = new JCheckBox(ResBase.L_FLIP_HORIZONTALLY, m_ImageInfo.getIsMirrored() == 0 ? false : true);
        m_MirrorCheckBox.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                if (m_TmpImage != null){
                    int mirror = m_MirrorCheckBox.isSelected() ? 1 : 0;
                    m_TmpImage.mirrorAndRegen(mirror);
                    m_ImagePanel.replaceImage(m_TmpImage);
                    m_ImagePanel.repaint();
                }
            }
        });
        if (readOnly){
            m_OrientationPanel.setReadOnly(true);
            m_MirrorCheckBox.setEnabled(false);
            m_MirrorCheckBox.setFocusable(false);
        }

        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        panel.add(m_OrientationPanel);

        m_MirrorPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_MirrorPanel.add(m_MirrorCheckBox);
        m_MirrorPanel.setBorder(BorderFactory.createTitledBorder(ResBase.L_MIRROR));
        panel.add(m_MirrorPanel);

        JComponent[] components = {m_OrientationPanel, m_MirrorPanel};
        LayoutTools.makeSameSize(components, (short) 1);
        
        
        return panel;
        }
    }

    /**
     * Shows serial number, voltage, current, exposure time, DAP and quality from getXRayParms;
     * voltage, current and time are editable only without device values.
     */
    private JPanel createXRayParamsPanel(){
        String[] titles = {ResImg.L_XRAY_SERIAL_NUMBER, ResImg.L_XRAY_VOLTAGE, ResImg.L_XRAY_CURRENT,
                ResImg.L_XRAY_EXP_TIME, ResImg.L_XRAY_DAP, ResImg.L_XRAY_QUALITY};

        m_SerialNumberField = new RxTextField(12);
        m_SerialNumberField.setMaxLength(256);
        m_VoltageField = new RxTextField(7, 5);
        m_CurrentField = new RxTextField(7, 5);
        m_ExpTimeField = new RxTextField(7, 5);
        m_DapField = new RxTextField(7);
        m_ExpQualityField = new RxTextField(7);

        RxTextField[] fields = {m_SerialNumberField, m_VoltageField, m_CurrentField, m_ExpTimeField, m_DapField, m_ExpQualityField};

        String[] xparms = getXRayParms(m_CImage);

        m_SerialNumberField.setText(xparms[0]);
        m_VoltageField.setText(xparms[1]);
        m_CurrentField.setText(xparms[2]);
        m_ExpTimeField.setText(xparms[3]);
        m_DapField.setText(xparms[4]);
        m_ExpQualityField.setText(xparms[5]);

        // exposure values delivered by the device cannot be edited
        if (m_CImage.getDoubleParam(100) > 0
				|| m_CImage.getDoubleParam(1100) > 0) {
            m_VoltageField.setEditable(false);
            m_CurrentField.setEditable(false);
            m_ExpTimeField.setEditable(false);
        }

        // DAP, quality and serial number are always read-only.
        m_DapField.setEditable(false);
        m_DapField.setFocusable(false);
        m_ExpQualityField.setEditable(false);
        m_ExpQualityField.setFocusable(false);
        m_SerialNumberField.setEditable(false);
        m_SerialNumberField.setFocusable(false);

        JPanel panel = PanelFactory.createInputPanel(titles, fields, null);
        panel.setBorder(BorderFactory.createTitledBorder(ResBase.L_XRAY_PARAMETERS));
        panel.add(Box.createVerticalGlue());
        return panel;
    }

    /**
     * PM images of type 1 use initPanImageParams, which handles multi-frame parameters; all others
     * read the single-frame parameters 100 to 102.
     */
    public static String[] getXRayParms(CImage cimage){
        
        String[] xparms = null;
        if (cimage.isPmImage() && cimage.getImageType() == 1){
            xparms = initPanImageParams(cimage);
        }else{
            xparms = setXRayParams(cimage);
        }
        return xparms;
    }

    /**
     * For 2 to 5 frames, voltage and current come from frame 1 and exposure times are summed;
     * otherwise parameters 100 to 102 are used.
     */
    private static String[] initPanImageParams(CImage cimage) {
        int numFrames = (int)cimage.getDoubleParam(1003);
       
        short tagVoltage = 0;
        short tagCurrent = 0;
        short tagExpTime = 0;
        double expTimeS = 0.0;    // for multiframe images we need to total up exposure time of the individual frames.
        if ((numFrames > 1) && (numFrames <= 5)) {
            tagVoltage = 1100;
            tagCurrent = 1101;
            tagExpTime = 1102;   
            
            // Tags 1102, 1202, 1302 and 1402 are summed; with 4.5, 4.5, 0 and 0 the total is 9.0,
            // and values of zero or less are skipped.
            for (int i=0; i<4; i++, tagExpTime+=100) {
                
            	double expTimeF = cimage.getDoubleParam(tagExpTime);
                if (expTimeF > 0) {
                    expTimeS+=expTimeF; // add the frame's exp time to the total
                }
            }
            
            // go back to the exp time tag of frame 1
            tagExpTime = 1102;
        
        } else {
            tagVoltage = (short)100;
            tagCurrent = (short)101;
            tagExpTime = (short)102;
            
        }
        
        return setXRayParams(cimage, tagVoltage, tagCurrent, tagExpTime, expTimeS);
        
    }

    /**
     * Single-frame form with tags 100 to 102 and no summed exposure time.
     */
    private static String[] setXRayParams(CImage cimage) {
       
    	return setXRayParams(cimage, (short)100, (short)101,
                (short)102, 0);
    
    }

    /**
     * Returns six strings in the order serial, voltage, current, exposure time, DAP and quality,
     * matching the field order of createXRayParamsPanel.
     */
    private static String[] setXRayParams(CImage cimage, short tagVoltage, short tagCurrent, short tagExpTime, double expTimeS) {

    	String[] res = new String[6];
    	
    	
        // Parameter 500 wins; without it the detector ID attribute, or an empty string, is used.
        String serialNumber = cimage.getStringParam(500);
        if (serialNumber != null && serialNumber.length() > 0) {
            res[0] = serialNumber;
        } else {
            res[0] = cimage.getStringAttrib(CImage.AT_DETECTOR_ID, "");
        }
        
        double voltage = cimage.getDoubleParam(tagVoltage);
        double current = cimage.getDoubleParam(tagCurrent);
        // A positive summed time replaces the frame's own exposure time parameter.
        double expTime = expTimeS > 0 ? expTimeS : cimage.getDoubleParam(tagExpTime);
        double dap = cimage.getDoubleParam(107);
        double expQuality = cimage.getDoubleParam(508);
        
        // Voltage 70, current 8 and time 0.16 give "70", "8.0" and "0.160"; DAP is empty when zero
        // or less, and without valid values all fields come from the typed attributes.
        if (expTime >= 0 && current > 0 && voltage > 0) {
           
        	res[1] = String.format(Locale.US, "%.0f", voltage);
            res[2] = String.format(Locale.US, "%.1f", current);
            res[3] = String.format(Locale.US, "%.3f", expTime);
            if (dap > 0) {
                res[4] = String.format(Locale.US, "%.1f", dap);
            } else {
                res[4] = "";
            }
            res[5] = String.format(Locale.US, "%.0f", expQuality);
        } else {
            // get the values from attributes
            res[1] = cimage.getStringAttrib(CImage.AT_VOLTAGE, "");
            res[2] = cimage.getStringAttrib(CImage.AT_CURRENT, "");
            res[3] = cimage.getStringAttrib(CImage.AT_EXP_TIME, "");
            res[4] = cimage.getStringAttrib(CImage.AT_DAP, "");
            res[5] = "";
        }
        return res;
    }

    /**
     * Returns false only for non-numeric text, after showing an error; empty text changes nothing
     * and returns true.
     */
    private boolean getPixelSize(ImageInfo imageInfo){
        String s = m_PixelSizeField.getText();
        if (s != null && s.length() > 0){
            int size;
            try {
                size = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                JOptionPane.showMessageDialog(this, ResImg.MSG_INVALID_INPUT + ": " + s + "!",
                        ResImg.MSG_INPUT_ERROR, JOptionPane.ERROR_MESSAGE);
                return false;
            }
            if (size != imageInfo.getPixelSize()){
                imageInfo.setPixelSize(size);
            }
        }
        return true;
    }

    /**
     * Typed values are stored in attributes 11, 12 and 13 only when parameters 100, 101 and 102
     * are all zero or less.
     */
    private void getTypedExpValues(){
        double voltage = m_CImage.getDoubleParam(100);
        double current = m_CImage.getDoubleParam(101);
        double expTime = m_CImage.getDoubleParam(102);
        if (voltage <= 0 && current <= 0 && expTime <= 0){
            // only save valid typed values if we don't already have exposure data from the sensor
            replaceModifiedAttrib(11, m_VoltageField.getText());
            replaceModifiedAttrib(12, m_CurrentField.getText());
            replaceModifiedAttrib(13, m_ExpTimeField.getText());
        }
    }

    /**
     * Writes the value only when the attribute is missing or differs, so an unchanged field does
     * not touch the image.
     */
    private void  replaceModifiedAttrib(int attribyteType, String value){
        String s = m_CImage.getStringAttrib(attribyteType);
        if (s == null || !s.equals(value)){
            // initialize exposure voltage, current, and exposure time from entered data
            m_CImage.replaceAttribute(attribyteType, value);
        }
    }

    /**
     * Rotates the preview image to the new orientation and redraws the preview panel.
     */
    private class ImgParamListener implements IImageParamListener{
        public void orientationChanged(int orientation){
            System.out.println("ImgPropertiesDlg:ImgParamListener:orientationChanged:"+orientation);
            if (m_TmpImage != null){
                m_TmpImage.rotateAndRegen(orientation);
                m_ImagePanel.replaceImage(m_TmpImage);
                m_ImagePanel.repaint();
            }
        }
    }
}
