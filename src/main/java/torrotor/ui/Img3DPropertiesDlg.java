/*
 * Builds a non-modal Swing dialog that shows and edits the properties of one 3D image (a
 * `CImage`), then writes changed values back to that image when OK is pressed. `create_GUI`
 * assembles three stacked panels and shows one at a time through a three-way toggle bar: general
 * parameters, diagnosis text, and a table of all parameters. The general panel combines read-only
 * file info, X-ray exposure values, an optional DICOM status block and an editable comment. The
 * DICOM checkbox writes into a scratch image `m_TmpImage`, and `onOK` copies the differences from
 * it and from the fields into `m_CImage`. `onCancel` only disposes, so cancelling writes no field
 * edits to the image.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.border.TitledBorder;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.ui.ImgPropertiesDlg;
import belsatec.uikit.DateComboBox;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextArea;
import belsatec.uikit.RxTextField;

import torrotor.res.ResImg3D;

import cyrerex.RomexisLookAndFeel;

import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import sellemex.types.CImplant;
import sellemex.types.RawImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

public class Img3DPropertiesDlg extends RxDialog
{
    /**
     * Date picker built only by `createExpDatePanel`; `onOK` applies its date only when it is
     * non-null.
     */
    private DateComboBox m_ExpDateCombo;

    /**
     * Read-only pixel size field; `onOK` parses its text back through `getPixelSize` for images
     * where `isPmImage()` is false.
     */
    private RxTextField m_PixelSizeField;

    /**
     * Exposure fields filled by `setXRayParams`; voltage, current and exposure time stay editable
     * only when the measured numeric parameters are missing.
     */
    private RxTextField m_SerialNumberField;
    private RxTextField m_VoltageField;
    private RxTextField m_CurrentField;
    private RxTextField m_ExpTimeField;
    private RxTextField m_DapField;
    private RxTextField m_ExpQualityField;
    
    /**
     * Single-line comment editor, loaded from and saved to the `AT_IMAGE_COMMENTS` attribute.
     */
    private RxTextField m_CommentsField;

    /**
     * Exists only when `createDicomStatusPanel` chose to show the storage option; `onOK` uses its
     * non-null state to decide whether to copy the storage status.
     */
    private JCheckBox m_DicomStorageCheckBox;

    /**
     * Optional server proxy used to query DICOM storage and commitment attributes; when it is
     * null, both stay unknown.
     */
    private IImagingProxy m_ImagingProxy;

    /**
     * The image being edited; `onOK` writes accepted changes into it directly.
     */
    private final CImage m_CImage;
    /**
     * A separate `ImageInfo` constructed from the image's info at open time; it feeds the file
     * info panel and the scratch image.
     */
    private final ImageInfo m_ImageInfo;

    /**
     * Read-only text fields for DICOM storage and commitment status, built in
     * `createDicomStatusPanel`.
     */
    private RxTextField m_DICOMStatusField;

    private RxTextField m_DICOMcommitmentField;

    /**
     * Scratch image holding cloned attributes; the storage checkbox edits this, and `onOK`
     * compares it with `m_CImage`.
     */
    private CImage m_TmpImage;
    
    /**
     * Mutually exclusive toggles that choose which of the three content panels is visible.
     */
    private JToggleButton m_GeneralButton;
    private JToggleButton m_DiagnoseButton;
    private JToggleButton m_AllParamsButton;
    
    /**
     * Content panels stacked in one column; exactly one is visible at a time, starting with
     * `m_ParamPanel`.
     */
    private JPanel m_ParamPanel;
    private JPanel m_DiagnosePanel;
    private JPanel m_AllPanel;
    
    /**
     * Free-text diagnosis editor, limited to 5000 characters and saved through
     * `CImage.setDiagnose`.
     */
    private RxTextArea m_DiagTextArea;
    
    public Img3DPropertiesDlg(Frame owner, Component source, IImagingProxy imagingProxy, CImage cimage)
    {
        super(owner, ResImg3D.L_IMAGE_PROPERTIES, false, false, true);
        m_ImagingProxy = imagingProxy;
        m_CImage = cimage;
        // The image's info is marked clean before `m_ImageInfo` is constructed from it.
        m_CImage.getImageInfo().setClean();

        m_ImageInfo = new ImageInfo(m_CImage.getImageInfo());

        // The GUI must be built after `m_CImage` and `m_ImageInfo` are set, because every panel
        // builder reads from them.
        create_GUI();
        
        // With no source component, the dialog keeps whatever location `RxDialog` gives it.
        if (source != null) {
            setLocationRelativeTo(source);
        }
    }

    /**
     * Builds every control, loads current values into them, sizes the panels against each other,
     * and packs the dialog. The order matters: `m_TmpImage` must exist before
     * `createDicomStatusPanel` wires its checkbox listener, and the comment panel is added before
     * the panel sizes are equalised.
     */
    protected void create_GUI()
    {
        getContentPane();
        
        JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        JPanel buttonPanel = createButtonPanel();
        
        m_ParamPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_ParamPanel.setBorder(BorderFactory.createEmptyBorder(0,16,16,16));
        m_ParamPanel.setOpaque(false);
        
        m_DiagnosePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_DiagnosePanel.setBorder(BorderFactory.createEmptyBorder(0,16,16,16));
        m_DiagnosePanel.setOpaque(false);
        
        m_AllPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_AllPanel.setBorder(BorderFactory.createEmptyBorder(0, 16, 16, 16));
        m_AllPanel.setOpaque(false);
        
        Boolean sel = null;
        if(m_DicomStorageCheckBox != null)
            sel = new Boolean(m_DicomStorageCheckBox.isSelected());
        String stat = null;
        if(m_DICOMStatusField != null)
            stat = m_DICOMStatusField.getText();
        String cstat = null;
        if(m_DICOMcommitmentField != null)
            cstat = m_DICOMcommitmentField.getText();
        // The all-parameters view comes from the shared `ImgPropertiesDlg` table builder, fed with
        // this image and whatever DICOM control values exist at this point.
        JPanel allParmsPanel = ImgPropertiesDlg.createParamTables(this, null, m_CImage, sel, stat, cstat, true);
        m_AllPanel.add(Box.createVerticalStrut(8));
        m_AllPanel.add(allParmsPanel);
        allParmsPanel.setOpaque(false);
        allParmsPanel.setPreferredSize(new Dimension(370, 350));
        PanelFactory.setTitleBorder(allParmsPanel, ResBase.L_ALL_PARAMETERS);

        // A 5000-character cap keeps the diagnosis text bounded; word wrapping avoids horizontal
        // scrolling in the fixed 370×330 scroll pane.
        m_DiagTextArea = new RxTextArea(0);
        m_DiagTextArea.setMaxLength(5000);
        m_DiagTextArea.setLineWrap(true);
        m_DiagTextArea.setWrapStyleWord(true);
        m_DiagTextArea.setBackground(Color.DARK_GRAY);
        m_DiagTextArea.setForeground(Color.WHITE);
        m_DiagTextArea.setCaretColor(Color.WHITE);
        JScrollPane diagnoseScroll = new JScrollPane(m_DiagTextArea);
        m_DiagnosePanel.add(Box.createVerticalStrut(8));
        m_DiagnosePanel.add(diagnoseScroll);
        PanelFactory.setTitleBorder(diagnoseScroll, ResImg.TAB_DIAGNOSIS);
        diagnoseScroll.setPreferredSize(new Dimension(370, 330));
        diagnoseScroll.setOpaque(false);
        
        JPanel fileInfoPanel = createFileInfoPanel();
        
        m_ParamPanel.add(Box.createVerticalStrut(8));
        m_ParamPanel.add(fileInfoPanel);
        m_ParamPanel.add(Box.createVerticalStrut(8));
        fileInfoPanel.setOpaque(false);

        JPanel xrayParamPanel = createXRayParamsPanel();
        m_ParamPanel.add(Box.createVerticalStrut(8));
        m_ParamPanel.add(xrayParamPanel);
        m_ParamPanel.add(Box.createVerticalStrut(8));
        xrayParamPanel.setOpaque(false);

        // The scratch image shares the image's op and implant lists but gets cloned attributes, so
        // checkbox edits to its attributes stay separate until `onOK`.
        LinkedList<CImageOp> imageOps = m_CImage.getImageOps();
        LinkedList<ImageAttrib> imageAttribs = m_CImage.cloneAttributes();
        LinkedList<CImplant> implants = m_CImage.getImplants();
        
        m_TmpImage = new CImage(m_ImageInfo, null, imageAttribs, null, null, null, imageOps, implants);

        // A null result means there is nothing DICOM-related to show, so no strut or panel is
        // added.
        JPanel dcmPanel = createDicomStatusPanel();
        if (dcmPanel != null)
        {
            m_ParamPanel.add(Box.createVerticalStrut(8));
            m_ParamPanel.add(dcmPanel);
            m_ParamPanel.add(Box.createVerticalStrut(8));
            dcmPanel.setOpaque(false);
        }

        basePanel.add(Box.createVerticalStrut(8));
        basePanel.add(buttonPanel);
        basePanel.add(m_ParamPanel);
        basePanel.add(m_DiagnosePanel);
        basePanel.add(m_AllPanel);
        // Only the general panel starts visible, matching the General toggle that
        // `createButtonPanel` preselects.
        m_DiagnosePanel.setVisible(false);
        m_AllPanel.setVisible(false);
        basePanel.setOpaque(false);
        
        m_OutermostPanel.add(basePanel);

        // Comments are capped at 260 characters; the 30-column start is widened further below.
        m_CommentsField = new RxTextField(30);
        m_CommentsField.setMaxLength(260);
        m_CommentsField.setBackground(Color.DARK_GRAY);
        m_CommentsField.setForeground(Color.WHITE);
        PanelFactory.createRoundShadedBorder(m_CommentsField);
        
        JPanel commentsPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        commentsPanel.setOpaque(false);
        commentsPanel.add(m_CommentsField);
        PanelFactory.setTitleBorder(commentsPanel, ResImg3D.L_COMMENTS);

        m_ParamPanel.add(Box.createVerticalStrut(8));
        m_ParamPanel.add(commentsPanel);
        
        JPanel okPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        okPanel.setOpaque(false);
        JButton okButton = new JButton(ResBase.L_OK);
        okButton.setOpaque(false);
        PanelFactory.createRoundShadedBorder(okButton);

        JButton cancelButton = new JButton(ResBase.L_CANCEL);
        cancelButton.setOpaque(false);
        PanelFactory.createRoundShadedBorder(cancelButton);
        okButton.putClientProperty("CYREREX_PLAIN_BUTTON", Boolean.TRUE);
        cancelButton.putClientProperty("CYREREX_PLAIN_BUTTON", Boolean.TRUE);
        
        okPanel.add(Box.createHorizontalGlue());
        okPanel.add(okButton);
        okPanel.add(Box.createHorizontalStrut(4));
        okPanel.add(cancelButton);
        okPanel.add(Box.createHorizontalGlue());
        m_ParamPanel.add(Box.createVerticalStrut(4));

        basePanel.add(okPanel);
        basePanel.add(Box.createVerticalStrut(8));
        
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                onCancel();
            }
        });
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                onOK();
            }
        });

        // Both buttons get the cancel button's minimum width and a height of font size plus 10;
        // for example, a 12-point font gives 22 pixels.
        Dimension bdim = new Dimension(cancelButton.getMinimumSize().width, cancelButton.getFont().getSize()+10);

        okButton.setPreferredSize(bdim);
        cancelButton.setPreferredSize(bdim);
        JComponent[] components;

        // The first size group ties the parameter sub-panels together; when the DICOM panel
        // exists, it replaces `m_AllPanel` in that group.
        components = new JComponent[] { fileInfoPanel, xrayParamPanel, m_ParamPanel, commentsPanel, m_AllPanel };
        if (dcmPanel != null)
            components = new JComponent[] { fileInfoPanel, xrayParamPanel, m_ParamPanel, commentsPanel, dcmPanel };
        LayoutTools.makeSameSize(components, (short) 1);
        
        // The three switchable panels form a second size group.
        components = new JComponent[] { m_ParamPanel, m_DiagnosePanel, m_AllPanel };
        LayoutTools.makeSameSize(components, (short) 2);

        // Widen the comments field until it fills its panel
        int n = 0;
        // The target is the panel width minus 20 pixels. Each pass adds one column and
        // re-measures, capped at 20 passes, so the field grows from 30 to at most 50 columns.
        int width = commentsPanel.getPreferredSize().width - 20;
        int commentsWidth = m_CommentsField.getPreferredSize().width;
        while (commentsWidth < width && n++ < 20)
        {
            int columns = m_CommentsField.getColumns() + 1;
            m_CommentsField.setColumns(columns);
            commentsWidth = m_CommentsField.getPreferredSize().width;
        }

        // An empty or missing comment leaves the field blank. `setClean` runs after loading so the
        // loaded text is the baseline.
        String comments = m_CImage.getStringAttrib(CImage.AT_IMAGE_COMMENTS);
        if (comments != null && comments.length() > 0)
            m_CommentsField.setText(comments);
        m_CommentsField.setClean();
        
        if(m_CImage != null)
        {
            // The stored diagnosis is loaded into the text area; `onOK` compares against it again
            // before saving.
            String savedDiagnosis = m_CImage.getDiagnose();
            m_DiagTextArea.setText(savedDiagnosis);
        }
        
        pack();
    }

    /**
     * Builds the centred three-toggle bar that switches content panels, flanked by two 70-pixel
     * blank spacer panels.
     */
    private JPanel createButtonPanel()
    {
        JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        
        m_GeneralButton = new JToggleButton(ResImg.TAB_GENERAL);
        m_DiagnoseButton = new JToggleButton(ResImg.TAB_DIAGNOSIS);
        m_AllParamsButton = new JToggleButton(ResBase.L_ALL_PARAMETERS);
        
        // One shared action serves all three toggles. The `ButtonGroup` keeps exactly one
        // selected, so checking General, then Diagnosis, and otherwise falling back to All is
        // enough. Each branch acts only when its panel is hidden, so clicking the already-selected
        // toggle changes nothing.
        AbstractAction changePanelAct = new AbstractAction() {
            public void actionPerformed(ActionEvent ae)
            {
                if (m_GeneralButton.isSelected())
                {
                    if (!m_ParamPanel.isVisible())
                    {
                        m_AllPanel.setVisible(false);
                        m_DiagnosePanel.setVisible(false);
                        m_ParamPanel.setVisible(true);
                    }
                }
                else if(m_DiagnoseButton.isSelected())
                {
                    if(!m_DiagnosePanel.isVisible())
                    {
                        // The text area is revalidated before its panel becomes visible, so its
                        // layout is recomputed for the shown state.
                        m_DiagTextArea.revalidate();
                        m_DiagnosePanel.setVisible(true);
                        m_ParamPanel.setVisible(false);
                        m_AllPanel.setVisible(false);
                    }
                }
                else 
                {
                    if (!m_AllPanel.isVisible())
                    {
                        m_AllPanel.setVisible(true);
                        m_DiagnosePanel.setVisible(false);
                        m_ParamPanel.setVisible(false);
                    }
                }
            }
        };
        m_GeneralButton.addActionListener(changePanelAct);
        m_DiagnoseButton.addActionListener(changePanelAct);
        m_AllParamsButton.addActionListener(changePanelAct);
        
        m_GeneralButton.setOpaque(false);
        m_DiagnoseButton.setOpaque(false);
        m_AllParamsButton.setOpaque(false);

        buttonPanel.add(Box.createHorizontalGlue());
        
        JPanel buffer1 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        buffer1.setPreferredSize(new Dimension(70, 10));
        JLabel empty1 = new JLabel("        ");
        buffer1.add(empty1);
        buffer1.setOpaque(false);
        PanelFactory.setTitleBorder(buffer1, "");
        
        JPanel buffer2 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        buffer2.setPreferredSize(new Dimension(70, 10));
        JLabel empty2 = new JLabel("        ");
        buffer2.add(empty2);
        buffer2.setOpaque(false);
        PanelFactory.setTitleBorder(buffer2, "");
        
        buttonPanel.add(buffer1);
        buttonPanel.add(m_GeneralButton);
        buttonPanel.add(m_DiagnoseButton);
        buttonPanel.add(m_AllParamsButton);
        buttonPanel.add(buffer2);
        buttonPanel.add(Box.createHorizontalGlue());
        
        buttonPanel.setOpaque(false);
        
        // The `ButtonGroup` makes the toggles mutually exclusive; General starts selected to match
        // the initially visible panel.
        ButtonGroup gr = new ButtonGroup();
        gr.add(m_GeneralButton);
        gr.add(m_DiagnoseButton);
        gr.add(m_AllParamsButton);
        
        m_GeneralButton.setSelected(true);
        
        m_GeneralButton.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.TRUE);
        m_DiagnoseButton.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
        m_AllParamsButton.putClientProperty("CYREREX_TOGGLE_BUTTON_RIGHT", Boolean.TRUE);
        
        return buttonPanel;
    }
    
    @Override
    protected int getHelpCode()
    {
        return 520;
    }

    /**
     * Copies accepted edits into `m_CImage` in order: pixel size, exposure date, typed exposure
     * values, DICOM storage status, comments and diagnosis. Each value is written only when it
     * differs from what the image already holds. The dialog is disposed afterwards.
     */
    @Override
    protected void onOK()
    {
        ImageInfo imageInfo = m_CImage.getImageInfo();
        // For images where `isPmImage()` is true, the pixel size and the exposure fields (which
        // `createXRayParamsPanel` made read-only) are not read back.
        if (!m_CImage.isPmImage())
            getPixelSize(imageInfo);
                
        if (m_ExpDateCombo != null)
        {
            if (imageInfo.getImageDate() != m_ExpDateCombo.getDateInt())
                m_CImage.setImageDate(m_ExpDateCombo.getDateInt());
        }

        if (!m_CImage.isPmImage())
            getTypedExpValues();

        // The checkbox only edits `m_TmpImage`, so its storage status is copied to the real image
        // only when the two differ.
        if (m_DicomStorageCheckBox != null)
        {
            int storageStatus1 = m_CImage.getIntAttrib(CImage.AT_DICOM_STORAGE);
            int storageStatus2 = m_TmpImage.getIntAttrib(CImage.AT_DICOM_STORAGE);
            if (storageStatus1 != storageStatus2)
                m_CImage.replaceAttribute(CImage.AT_DICOM_STORAGE, storageStatus2);
        }
        
        String comments = m_CommentsField.getText();
        if (comments != null)
        {
            // An empty default lets a blank field match a missing attribute, so that case writes
            // nothing.
            String savedComments = m_CImage.getStringAttrib(CImage.AT_IMAGE_COMMENTS, "");
            if (!comments.equals(savedComments))
                m_CImage.replaceAttribute(CImage.AT_IMAGE_COMMENTS, comments);
        }
        
        String diagnosis = m_DiagTextArea.getText();
        if (diagnosis != null)
        {
            String savedDiagnosis = m_CImage.getDiagnose();
            // When the stored diagnosis is null, any non-null text counts as changed and is saved.
            if (!diagnosis.equals(savedDiagnosis))
                m_CImage.setDiagnose(diagnosis);
        }

        dispose();
    }

    /**
     * Only disposes the dialog; edits stay in fields and in `m_TmpImage`, and none are written to
     * `m_CImage`.
     */
    @Override
    protected void onCancel()
    {
        dispose();
    }

    /**
     * Создает и возвращает панель с комбо-боксом выбора даты снимка
     */
    private JPanel createExpDatePanel()
    {
        boolean editable = true;
        
        JPanel expDatePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        // Years range from 1990 to the current year. A stored date of 0 is shown as today's date
        // instead.
        m_ExpDateCombo = new DateComboBox(1990, RxTimeTools.getCurrentYear(), editable);
        expDatePanel.add(m_ExpDateCombo);
        
        int date = m_ImageInfo.getImageDate();
        if (date == 0) {
            date = RxTimeTools.getDateInt();
        }
        m_ExpDateCombo.setDateInt(date);
        
        expDatePanel.setBorder(BorderFactory.createTitledBorder(ResImg3D.L_EXPOSURE_DATE));
    
        return expDatePanel;
    }

    /**
     * Создает и возвращает панель с информацией о файле
     */
    private JPanel createFileInfoPanel()
    {
        // Titles and fields correspond by index: date/time, width, height, frame count and voxel
        // size.
        String[] titles = new String[] { ResImg3D.L_EXPOSURE_DATE, RxText.L_WIDTH, RxText.L_HEIGHT, ResImg3D.L_NUM_FRAMES, ResImg3D.L_VOXEL_SIZE };
        RawImage rawImage = m_CImage.getRawImage();
        // Width, height and frame count show 0 when the image has no raw image.
        int width = 0;
        if (rawImage != null) {
            width = rawImage.getWidth();
        }
        int height = 0;
        if (rawImage != null) {
            height = rawImage.getHeight();
        }
        int numFrames = 0;
        if (rawImage != null) {
            numFrames = rawImage.getNumFrames();
        }
        int pixelSize = m_ImageInfo.getPixelSize();

        m_PixelSizeField = new RxTextField(4);
        RxTextField expF = new RxTextField(9);
        expF.setMaxLength(20);
        
        // The last field is `m_PixelSizeField`, which `getPixelSize` later parses; because it is
        // read-only, it always holds the integer text set here.
        RxTextField[] fields = new RxTextField[] { expF, new RxTextField(4), new RxTextField(4), new RxTextField(4), m_PixelSizeField };
        fields[1].setText(Integer.toString(width));
        fields[2].setText(Integer.toString(height));
        fields[3].setText(Integer.toString(numFrames));
        fields[4].setText(Integer.toString(pixelSize));
        // Date and time are joined with a single space; 20 characters is the maximum length for
        // this field.
        fields[0].setText(RxTimeTools.formatDate(m_ImageInfo.getImageDate()) + " " + RxTimeTools.formatTime(m_ImageInfo.getImageTime()));

        for (int n = 0; n < fields.length; n++) {
            fields[n].setEditable(false);
            fields[n].setFocusable(false);
            fields[n].setHorizontalAlignment(JTextField.RIGHT);
        }
        
        JPanel panel = PanelFactory.createInputPanel(titles, fields, null, true, null, false, true);
        PanelFactory.setTitleBorder(panel, ResImg3D.L_FILE_INFO);
        panel.add(Box.createVerticalGlue());
        
        return panel;
    }

    /**
     * Создает и возвращает панель DICOM-статуса
     */
    private JPanel createDicomStatusPanel()
    {
        // Builds the DICOM block, or returns null when it would be empty. Storage status and
        // commitment come from the server when possible, falling back to the image's own
        // attributes if a query throws. The storage checkbox appears only when a global setting
        // enables it and the status is not 2.
        JPanel dcmPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        boolean isEmpty = true;
        ImageAttrib attrib = null;
        ImageAttrib attribStorageCmt = null;
        // Without a proxy, both attributes stay null: storage status becomes 3 and the commitment
        // field stays blank.
        if(m_ImagingProxy != null)
        {
            try {
                ImageAttrib storageAttrib = new ImageAttrib();
                storageAttrib.setImageID(m_CImage.getImageID());
                storageAttrib.setAttribType(102);
                // Only the first attribute returned for type 102 and this image ID is used; an
                // empty or null list leaves `attrib` null.
                LinkedList<ImageAttrib> attribs = m_ImagingProxy.selectImageAttrib(storageAttrib);
                if (attribs != null && attribs.size() > 0)
                    attrib = attribs.getFirst();
            } catch (Exception e) {
                // Try from local CImage if the above DB query fails
                attrib = m_CImage.getAttrib(CImage.AT_DICOM_STORAGE);
            }
            
            try {
                ImageAttrib commitmentAttrib = new ImageAttrib();
                commitmentAttrib.setImageID(m_CImage.getImageID());
                commitmentAttrib.setAttribType(103);
                // Same lookup for attribute type 103; a failure falls back to the image's local
                // `AT_DICOM_STORAGE_CMT` attribute.
                LinkedList<ImageAttrib> attribs = m_ImagingProxy.selectImageAttrib(commitmentAttrib);
                if(attribs != null && attribs.size() > 0)
                    attribStorageCmt = attribs.getFirst();
            } catch (Exception e) {
                //Try from local CImage if the above DB query fails
                attribStorageCmt = m_CImage.getAttrib(CImage.AT_DICOM_STORAGE_CMT);
            }
        }

        // The checkbox is offered only when global setting 175 equals 1 (default 0).
        boolean autoStorage = RxSettings.getGN(175, 0) == 1;
        // A missing storage attribute counts as status 3. Status 3 leaves the checkbox unchecked,
        // any other non-2 value checks it, and status 2 hides the checkbox entirely.
        int storageStatus = attrib != null ? attrib.getIntValue() : 3;
        if(autoStorage && storageStatus != 2)
        {
            String s = ResImg3D.L_IMG_IS_SCHED_TO_BE_STORED;
            m_DicomStorageCheckBox = new JCheckBox(s, storageStatus != 3);
            m_DicomStorageCheckBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if(m_TmpImage != null)
                    {
                        // Toggling writes 1 (checked) or 3 (unchecked) into the scratch image
                        // only; `onOK` copies it across if it differs.
                        int store = m_DicomStorageCheckBox.isSelected() ? 1 : 3;
                        m_TmpImage.replaceAttribute(CImage.AT_DICOM_STORAGE, store);
                    }
                }
            });
            dcmPanel.add(m_DicomStorageCheckBox);
            isEmpty = false;

            int ns = m_DicomStorageCheckBox.getFont().getSize();
            m_DicomStorageCheckBox.setFont(m_DicomStorageCheckBox.getFont().deriveFont(Font.BOLD, ns - 1));
            PanelFactory.setDockedLookAndFeel(m_DicomStorageCheckBox);
        }

        // From here, `attrib` is the image's local storage attribute, so date, time and
        // destination come from the local copy while `storageStatus` keeps the server value.
        attrib = m_CImage.getAttrib(CImage.AT_DICOM_STORAGE);

        String statusTitle = ResImg3D.L_STORAGE_STATUS;
        String dateTitle = ResImg3D.L_DATE;
        String timeTitle = ResImg3D.L_TIME;
        String destTitle = ResImg3D.L_DESTINATION;
        String cmtTitle = ResBase.L_COMMITMENT;
        String[] titles = { statusTitle, dateTitle, timeTitle, destTitle, cmtTitle };

        m_DICOMStatusField = new RxTextField(10);

        // Only statuses 2 and 99 produce status text; every other value leaves the field empty.
        if (storageStatus == 2)
            m_DICOMStatusField.setText(ResImg3D.L_SUCCESS);
        else if (storageStatus == 99)
            m_DICOMStatusField.setText(ResImg3D.L_FAILED);
        m_DICOMStatusField.setEditable(false);
        m_DICOMStatusField.setFocusable(false);

        JTextField dateField = new JTextField(10);
        if (attrib != null) {
            dateField.setText(RxTimeTools.formatDate(attrib.getUpdatedDate()));
        }
        dateField.setEditable(false);
        dateField.setFocusable(false);

        JTextField timeField = new JTextField(10);
        if (attrib != null) {
            timeField.setText(RxTimeTools.formatTime(attrib.getUpdatedTime()));
        }
        timeField.setEditable(false);
        timeField.setFocusable(false);

        RxTextField aeField = new RxTextField(16);
        if (attrib != null) {
            aeField.setText(attrib.getStringValue());
        }
        aeField.setEditable(false);
        aeField.setFocusable(false);

        m_DICOMcommitmentField = new RxTextField(16);
        m_DICOMcommitmentField.setMaxLength(50);
        if(attribStorageCmt != null)
        {
            // Codes not listed in the switch keep the plain unknown-failure text without the
            // failure prefix. For example, code 272 becomes the failure label, a colon, and the
            // processing-failure text.
            String commitmentStatusStr = ResBase.T_SC_UNKNOWN_FAILURE;
            int commitmentStatus = attribStorageCmt.getIntValue();
            switch(commitmentStatus)
            {
                case 1:
                    commitmentStatusStr = ResBase.T_SC_SUCCESS;
                    break;
                case 2:
                    commitmentStatusStr = ResBase.L_FAILURE + ": " + ResBase.T_SC_UNKNOWN_FAILURE;
                    break;
                case 272:
                    commitmentStatusStr = ResBase.L_FAILURE + ": " + ResBase.T_SC_PROCESSING_FAILURE;
                    break;
                case 274:
                    commitmentStatusStr = ResBase.L_FAILURE + ": " + ResBase.T_SC_NO_SUCH_OBJECT_INSTANCE;
                    break;
                case 281:
                    commitmentStatusStr = ResBase.L_FAILURE + ": " + ResBase.T_SC_CLASS_INSTANCE_CONFLICT;
                    break;
                case 290:
                    commitmentStatusStr = ResBase.L_FAILURE + ": " + ResBase.T_SC_REFERENCED_SOP_CLASS_NOT_SUPPORTED;
                    break;
                case 305:
                    commitmentStatusStr = ResBase.L_FAILURE + ": " + ResBase.T_SC_DUPLICATE_TRANSACTION_UID;
                    break;
                case 531:
                    commitmentStatusStr = ResBase.L_FAILURE + ": " + ResBase.T_SC_RESOURCE_LIMITATION;
                    break;
            }
            m_DICOMcommitmentField.setText(commitmentStatusStr);
        }
        m_DICOMcommitmentField.setEditable(false);
        m_DICOMcommitmentField.setFocusable(false);

        // All five fields are tested for text below, so the panel's visibility depends on each of
        // them.
        JComponent[] fields = new JComponent[] { m_DICOMStatusField, dateField, timeField, aeField, m_DICOMcommitmentField };
        JPanel statusPanel = PanelFactory.createInputPanel(titles, fields, null, true, null, false, true);
        dcmPanel.add(statusPanel);
        dcmPanel.add(Box.createVerticalGlue());

        PanelFactory.setTitleBorder(dcmPanel, ResImg3D.L_DICOM_STATUS);

        // If all fields are empty, avoid presenting this panel
        boolean allempty = true;
        for (JComponent jc: fields) {
            if (((JTextField)jc).getText().trim().length() > 0) {
                allempty = false;
                break;
            }
        }
        // For example, with no proxy, no local storage attribute and the setting off, every field
        // is blank and there is no checkbox, so null is returned and `create_GUI` skips the panel.
        if (allempty && m_DicomStorageCheckBox == null) {
            return null;
        }
        
        return dcmPanel;
    }

    /**
     * Создает и возвращает панель с настройками рентгеновского аппарата
     */
    private JPanel createXRayParamsPanel()
    {
        // Titles pair by index with the five-entry fields array; the quality field is filled but
        // not part of that array.
        String[] titles = new String[] { ResImg.L_XRAY_SERIAL_NUMBER, ResImg.L_XRAY_VOLTAGE, ResImg.L_XRAY_CURRENT, ResImg.L_XRAY_EXP_TIME, ResImg.L_XRAY_DAP };

        m_SerialNumberField = new RxTextField(12);
        m_VoltageField = new RxTextField(7, 5);
        m_CurrentField = new RxTextField(7, 5);
        m_ExpTimeField = new RxTextField(7, 5);
        m_DapField = new RxTextField(7);
        m_ExpQualityField = new RxTextField(7);

        RxTextField[] fields = new RxTextField[] {m_SerialNumberField, m_VoltageField, m_CurrentField, m_ExpTimeField, m_DapField};
        
        // Values are loaded first, because `setXRayParams` also decides editability from the
        // measured parameters.
        setXRayParams();
        
        // For images where `isPmImage()` is true, the three exposure fields are always read-only,
        // whatever `setXRayParams` decided.
        if (m_CImage.isPmImage())
        {
            m_VoltageField.setEditable(false);
            m_VoltageField.setFocusable(false);

            m_CurrentField.setEditable(false);
            m_CurrentField.setFocusable(false);
            
            m_ExpTimeField.setEditable(false);
            m_ExpTimeField.setFocusable(false);
        }

        // DAP, quality and serial number are always read-only.
        m_DapField.setEditable(false);
        m_DapField.setFocusable(false);

        m_ExpQualityField.setEditable(false);
        m_ExpQualityField.setFocusable(false);

        m_SerialNumberField.setEditable(false);
        m_SerialNumberField.setFocusable(false);
        
        JPanel panel = PanelFactory.createInputPanel(titles, fields, null, true, null, false, true);
        
        // The X-ray block gets a top-line titled border in bold white look-and-feel font, unlike
        // the other panels' title borders.
        panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY), ResImg3D.L_XRAY_PARAMS, TitledBorder.LEADING, TitledBorder.TOP, RomexisLookAndFeel.getFont().deriveFont(Font.BOLD), Color.WHITE));
        panel.add(Box.createVerticalGlue());
        
        return panel;
    }

    
    /**
     * Both of these helpers delegate to the default-tag `setXRayParams`.
     */
    private void setCephImageParams()
    {
        setXRayParams();
    }

    private void setIntraImageParams()
    {
        setXRayParams();
    }

    /**
     * Uses parameter tags 100, 101 and 102, the same tags `getTypedExpValues` re-reads on OK.
     */
    private void setXRayParams()
    {
        setXRayParams((short) 100, (short) 101, (short) 102);
    }

    /**
     * Fills the exposure fields from numeric image parameters when all three are positive, and
     * from string attributes otherwise.
     */
    private void setXRayParams(short tagVoltage, short tagCurrent, short tagExpTime)
    {
        // The serial number comes from string parameter 500, falling back to the `AT_DETECTOR_ID`
        // attribute; if both are null, the field stays empty.
        String serialNumber = m_CImage.getStringParam(500);
        if (serialNumber == null) {
            serialNumber = m_CImage.getStringAttrib(CImage.AT_DETECTOR_ID);
        }
        if (serialNumber != null) {
            m_SerialNumberField.setText(serialNumber);
        }
        
        double voltage = m_CImage.getDoubleParam(tagVoltage);
        double current = m_CImage.getDoubleParam(tagCurrent);
        double expTime = m_CImage.getDoubleParam(tagExpTime);
        double dap = m_CImage.getDoubleParam(107);
        double expQuality = m_CImage.getDoubleParam(507);
        
        // All three values must be positive to count as measured. For example, voltage 90, current
        // 8 and time 12.5 display as "90", "8.0" and "12.500", with `Locale.US` forcing a dot
        // separator. DAP and quality are shown only when positive.
        if (expTime > 0 && current > 0 && voltage > 0)
        {
            m_VoltageField.setText(String.format(Locale.US, "%.0f", voltage));
            m_CurrentField.setText(String.format(Locale.US, "%.1f", current));
            m_ExpTimeField.setText(String.format(Locale.US, "%.3f", expTime));
            if (dap > 0) {
                m_DapField.setText(String.format(Locale.US, "%.0f", dap));
            }
            if (expQuality > 0) {
                m_ExpQualityField.setText(String.format(Locale.US, "%.0f", expQuality));
            }
            m_VoltageField.setEditable(false);
            m_CurrentField.setEditable(false);
            m_ExpTimeField.setEditable(false);
        }
        else
        {
            // The fallback path leaves the fields editable so the user can type values; missing
            // attributes show as empty strings.
            m_VoltageField.setText(m_CImage.getStringAttrib(CImage.AT_VOLTAGE, ""));
            m_CurrentField.setText(m_CImage.getStringAttrib(CImage.AT_CURRENT, ""));
            m_ExpTimeField.setText(m_CImage.getStringAttrib(CImage.AT_EXP_TIME, ""));
            m_DapField.setText(m_CImage.getStringAttrib(CImage.AT_DAP, ""));
        }
    }

    /**
     * Writes the field's integer into the given info only when it is non-empty and differs from
     * the current pixel size.
     */
    private void getPixelSize(ImageInfo imageInfo)
    {
        String s = m_PixelSizeField.getText();
        if (s != null && s.length() > 0)
        {
            int size = Integer.parseInt(s);
            if (size != imageInfo.getPixelSize())
                imageInfo.setPixelSize(size);
        }
    }

    /**
     * Re-reads the three measured parameters to decide whether the exposure fields could have been
     * typed into.
     */
    private void getTypedExpValues()
    {
        double voltage = m_CImage.getDoubleParam(100);
        double current = m_CImage.getDoubleParam(101);
        double expTime = m_CImage.getDoubleParam(102);

        // Typed values are saved only when at least one of the three measured parameters is not
        // positive, the case where setXRayParams left the fields editable.
        if (voltage <= 0 || current <= 0 || expTime <= 0)
        {
            // Typed voltage, current and exposure time are stored as attribute types 11, 12 and 13
            // respectively.
            replaceModifiedAttrib(11, m_VoltageField.getText());
            replaceModifiedAttrib(12, m_CurrentField.getText());
            replaceModifiedAttrib(13, m_ExpTimeField.getText());
        }
    }

    /**
     * Writes a string attribute only when it is absent or its text differs, so unchanged values
     * are not rewritten.
     */
    private void replaceModifiedAttrib(int attribyteType, String value)
    {
        String s = m_CImage.getStringAttrib(attribyteType);
        if (s == null || !s.equals(value))
        {
            m_CImage.replaceAttribute(attribyteType, value);
        }
    }
}
