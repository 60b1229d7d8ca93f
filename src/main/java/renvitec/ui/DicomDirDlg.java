/*
 * Presents a modal dialog that imports the images listed in a DICOMDIR into the imaging database,
 * or builds and writes a new DICOMDIR from the database images of chosen patients. A
 * DicomDirectory is the model of a JTree, and m_ChkBoxes maps each record node to its checkbox.
 * Counting, previews, import and export all walk the tree from row 0 and read those boxes. Import
 * and export run on worker threads and report back through invokeLater, while thumbnails load on
 * separate threads into m_PrevImgMap. updateDicomDirTree must run before any selection is read,
 * because it replaces the tree and both maps together.
 */
package renvitec.ui;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeListTableBrowser;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.CodeStringAttribute;
import com.pixelmed.dicom.DecimalStringAttribute;
import com.pixelmed.dicom.DicomDirectory;
import com.pixelmed.dicom.DicomDirectoryRecord;
import com.pixelmed.dicom.DicomDirectoryRecordFactory;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.DicomInputStream;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.LongStringAttribute;
import com.pixelmed.dicom.PersonNameAttribute;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.SequenceItem;
import com.pixelmed.dicom.ShortStringAttribute;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.UniqueIdentifierAttribute;
import com.pixelmed.dicom.UnsignedLongAttribute;
import com.pixelmed.dicom.UnsignedShortAttribute;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.ResViewer;
import belsatec.res.img.ResImg;
import belsatec.tools.ExportTools;
import belsatec.tools.RxBurner;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import renvitec.tools.ImgExporter;
import renvitec.types.ImgLoader;

import vallanix.patient.IPatientSelection;
import vallanix.patient.PatientSelectionDlg;
import vallanix.res.ResResource;
import vallanix.tools.ResTools;

import cyrerex.LAFConstants;
import cyrerex.datatips.DataTipManager;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import valroro.pmdicom.PMAttributeListTableModel;
import valroro.pmdicom.PMDcmTools;
import valroro.pmdicom.StorageMsgOut;
import valroro.service.DcmImage;
import valroro.types.DcmConstants;

import evronia.iclient.IDentalRecordServices;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.tools.ImageStatistics;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.RawImage;
import sellemex.types.TransferImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Person;

/**
 * 
 * Navigate DICOMDIR structure on tree, select images and export them.
 * Includes preview image list allowing to check which images are selected.
 */
public class DicomDirDlg extends RxDialog implements IPatientSelection
  {
    /**
     * Fill colour of the option strip below the tree, applied in createGUI.
     */
    public static final Color BACKGROUND_COLOR = new Color(196, 207, 230);    
    public static final Color BACKGROUND_COLOR_HEADER = new Color(151, 169, 207);
    /**
     * Fixed by the constructor. It selects the import flow (open a DICOMDIR, import checked
     * images) or the export flow (add patients from the database, write checked records and
     * images), and createGUI builds different controls for each.
     */
    protected boolean m_ExportMode;
    /**
     * Set only by the viewer constructor, after the delegated constructor has finished. When true,
     * a successful import shows no success message and stacked series get an extra attribute.
     */
    protected boolean m_IsInViewerMode = false;
    /**
     * When false, setDICOMPatient accepts every image without looking up or creating patients.
     * When true in import mode, the prompt and stacking checkboxes are added to the option strip.
     */
    protected boolean m_ImportPatients;
    /**
     * Replaced on every updateDicomDirTree. Row 0 is the root, so the recursive walks all start
     * from getPathForRow(0) of whatever tree is current when they are called.
     */
    protected JTree m_Tree;
    /**
     * Tree from the previous rebuild, kept so updateCheckBoxes can carry checkbox states over to
     * the new tree.
     */
    protected JTree m_OldTree;
    /**
     * Directory model built from the current attribute list; its record nodes are the keys of
     * m_ChkBoxes and m_ItemPanels.
     */
    protected DicomDirectory treeModel;
    /**
     * Folder of the opened DICOMDIR. ReferencedFileID values are resolved against it, and
     * getReferencedFileName drops any result that lies outside it.
     */
    protected String parentFilePath;
    
    /**
     * Tags hidden from the attribute browser, one set per record type. chooseExcludeList picks the
     * set and createExcludeLists fills them.
     */
    protected HashSet defaultExcludeList;
    protected HashSet patientExcludeList;
    protected HashSet studyExcludeList;
    protected HashSet seriesExcludeList;
    protected HashSet imageExcludeList;
    protected HashSet srExcludeList;
    
    protected JPanel m_HeaderPanel;
    /**
     * Owner frame, reused as parent of the patient selection dialog and of the additional options
     * dialog.
     */
    protected Frame m_Owner;
    protected ImgLoader m_ImgLoader;
    protected CUser m_CUser;
    /**
     * Patient given to the constructor. In export mode with a loader it is added at once, and
     * saveDicomImage writes a case history note only for images of this patient.
     */
    protected CPatient m_CurRxCPatient;
    /**
     * Target patient for storing imported images. It starts as the constructor's patient, is
     * replaced by setDICOMPatient with each matched or inserted patient, and is read by
     * saveImageToDB.
     */
    protected CPatient m_CPatient;
    protected MainImageFrame m_ImageFrame;

    protected IRxApplication m_App;
    protected IImagingProxy m_ImagingProxy;
    protected IResourceProxy m_ResourceProxy;
    protected IBaseProxy m_BaseProxy;
    protected IDentalRecordServices m_DentalRecordServices;
    /**
     * AE title written into the file meta information of the DICOMDIR and of rebuilt image files.
     */
    protected String m_ClientAeTitle;
    /**
     * Told to refresh its image list after an import that stored at least one image.
     */
    protected IImgOverviewListener m_ImgOverviewListener;
    /**
     * Workstation ID passed with every inserted image.
     */
    protected int m_ClientWsID;
    
    /**
     * When selected, checkUID skips the database lookup by SOP instance UID, so duplicates are
     * stored.
     */
    protected JCheckBox m_AllowDuplicates;
    /**
     * When selected, setDICOMPatient asks before adding images to an existing patient not yet
     * accepted in this run.
     */
    protected JCheckBox m_PromptOnExisting;
    /**
     * When selected, single-frame series with more than one qualifying file are merged into one
     * multiframe image on import.
     */
    protected JCheckBox m_StackSFCTImages;
    protected JCheckBox m_UseProcessedImage;
    /**
     * In export, leaving this off copies the stored bytes of images kept in DCM format instead of
     * rebuilding them. Its listener disables the options that only apply to rebuilt files.
     */
    protected JCheckBox m_RegenerateHeaders;
    protected JCheckBox m_SaveAnnotations;
    protected JCheckBox m_AnonymizeFile;
    /**
     * Created only in export mode, like the ISO and burn controls below, so these stay null in
     * import mode.
     */
    protected JCheckBox m_CbExportViewer;
    protected JCheckBox m_CbExportWithViewerToISO;
    protected RxTextField m_ISOImageFileTF;
    protected JButton m_ISOBrowseButton;
    protected JCheckBox m_CbBurnWithViewer;
    
    /**
     * Shows the number of checked leaf records; refreshed by updateSelImgCount.
     */
    protected JLabel m_selCountLabel;
    
    protected JScrollPane m_TreeScrollPane;
    protected JScrollPane attributeBrowserScrollPane;
    protected JSplitPane m_SplitPane;
    
    /**
     * Read-only path field. In import mode it holds the opened DICOMDIR; in export mode it holds
     * the chosen folder plus DICOMDIR.
     */
    protected RxTextField m_DicomDirFile;
    /**
     * Images refused as already present during the current import. It is reset when each import
     * starts and reported afterwards.
     */
    protected int m_Duplicates;
    
    /**
     * Holds m_SplitPane in its centre. updateDicomDirTree swaps the split pane so the new tree is
     * shown.
     */
    JPanel treeInnerPanel;
    /**
     * Selection state of the tree: each record node maps to its checkbox, and the root also has
     * one when several patients may be selected. getSelImgCount and setChildrenSelected read every
     * child node from it, so every non-root node must have an entry.
     */
    protected HashMap m_ChkBoxes;
    /**
     * Checkbox map of the previous tree, read by updateCheckBoxes and updateCheckBoxState.
     */
    protected HashMap m_OldChkBoxes;
    /**
     * Maps each node to its panel of checkbox plus label. Both the renderer and the editor return
     * these same panels, so a click on an edited row toggles the very checkbox stored in
     * m_ChkBoxes.
     */
    protected HashMap m_ItemPanels;
    /**
     * Checkboxes of PATIENT records only. In single-patient mode the checkbox action walks them to
     * clear every other patient.
     */
    protected HashMap m_PatientChkBoxes;
    protected ChkBoxAction m_ChkBoxAction;
    /**
     * Export image files keyed by IMAGES plus separator plus file name, as built by
     * addImageRecords. saveDicomImage and anonymizeDirectoryFile look entries up by joining
     * ReferencedFileID values with File.separator, so both sides must produce the same form.
     */
    protected HashMap<String, ImageWrapper> m_ImageFiles;    
        
    protected CheckRenderer m_Renderer;
    protected CheckEditor m_Editor;
    
    protected JButton m_AddPatientBtn;
    protected PatientSelectionDlg m_PatientDlg;
    
    // Exports dir thread
    protected Attribute m_SequenceAt;
    /**
     * Export DICOMDIR attribute list. It is created when the first patient is added, extended by
     * processPatientSelection, and replaced by createExportableAttributeList when the export runs.
     */
    protected AttributeList m_List;
    /**
     * Byte offset at which the next directory record will start, measured from the serialized
     * header. Each added record advances it by its serialized length plus ITEM_TAGS_OFFSET.
     */
    protected int m_Offset;
    /**
     * Running image counter for export file names. It is not reset between patients, so names stay
     * unique within one dialog.
     */
    protected int m_ImgCount;
    /**
     * Last patient, study and series records written, kept so that each one's next-record offset
     * can be set once a sibling follows.
     */
    protected AttributeList m_LastPatient;
    protected AttributeList m_LastStudy;
    protected AttributeList m_LastSeries;
    /**
     * Person IDs already placed in m_List. processPatientSelection skips them, so adding a patient
     * twice creates no second set of records.
     */
    protected Vector<String> m_AddedPatients = new Vector<String>();
    
    // Imports dir thread.    
    protected ProgressMonitor m_ProgressMonitor;    
    /**
     * Numerator of the progress bar. It rises once per processed file on import and once per
     * written image on export. After import the worker overwrites it with the number of images
     * stored, and updateGUI uses that number to decide whether to close the dialog.
     */
    protected int m_FilesWritten;
    // SF CT_images
    protected boolean m_ContainsSF_CT = false;
    /**
     * Set once the grouped single-frame series have been handled. It completes the extra progress
     * step that is counted when m_ContainsSF_CT is true.
     */
    protected boolean m_SF_CTs_Done = false;
    /**
     * True once an import has finished or was refused for having no checked image; read through
     * isLoadFinished.
     */
    private boolean m_finished = false;
    
    /**
     * Images stored by the import worker. updateGUI copies the vector on the EDT before passing
     * the images on.
     */
    protected Vector<CDecodedImage> m_ImportedImages = new Vector<CDecodedImage>();    
    // Map for importer (runnable will read this after the import is done, names of 3D files)
    protected Hashtable<Integer, String> m_Imported3DFilePaths = new Hashtable<Integer, String>();
        
    /**
     * Progress update posted with invokeLater. Each import or export replaces it with a runnable
     * on its own scale.
     */
    protected Runnable m_PM_Runnable;
    /**
     * Posted with invokeLater whenever preview images arrive, so that updatePrevImgList runs on
     * the EDT.
     */
    protected Runnable m_PrevImgRunnable;
        
    // preview img variables
    protected ImageList m_ImgList = new ImageList();
    /**
     * Preview images loaded for export patients, kept here until cleanUp.
     */
    protected ArrayList<CDecodedImage> m_PrevImgs = new ArrayList<CDecodedImage>();
    /**
     * False while a preview loader is running. Checkbox clicks refresh the preview list only when
     * it is true.
     */
    protected boolean m_PrevImgsLoaded = false;
    /**
     * Icon drawn into placeholder previews by createTempPreviewImage.
     */
    protected ImageIcon m_NoPreviewImage;
    /**
     * Images of the patient being added, grouped by study instance UID and then by series instance
     * UID. getStudies clears and refills it for each patient.
     */
    protected HashMap<String, HashMap<String, Vector<StudyImage>>> m_Studies = new HashMap<String, HashMap<String, Vector<StudyImage>>>();
    /**
     * Study ID for each study instance UID, used as the StudyID of study records.
     */
    protected HashMap<String, String> m_StudyIDs = new HashMap<String, String>();    
    // <sopInstanceUID, cdecodedImage>
    protected HashMap<String, CDecodedImage> m_PrevImgMap = new HashMap<String, CDecodedImage>();
    /**
     * Held by getPreviewImages, so that preview loaders started for several patients run one after
     * another.
     */
    private final Object m_PreviewLock = new Object();
        
    /**
     * Person IDs accepted during this import; an accepted patient is not asked about again.
     */
    protected Vector<String> m_IncludedPatients = new Vector<String>(); 
    /**
     * Person IDs the user declined. Further images of these patients are skipped without another
     * question.
     */
    protected Vector<String> m_ExcludedPatients = new Vector<String>(); // <personID>
    /**
     * Series number for the next series record; restarted at 0 for each study.
     */
    protected int m_SeriesNumber = 0;
    /**
     * Negative IDs for preview images that have no database ID, counting down from -1, so that
     * each entry in the list carries a distinct non-zero ID.
     */
    protected int m_nPrevImgTempID = -1;
    /**
     * Last error message. It is shown after import or export and cleared when an import starts.
     */
    protected String m_Error = null;
    
    /**
     * False for the viewer. Then only one patient can be checked, the root gets no checkbox and
     * the first patient is checked by default.
     */
    private boolean m_multiplePatientsEnabled = true;
    /**
     * When true, import accepts only DICOMDIR files that pass the media UID check.
     */
    private boolean m_allowOnlyPlanmecaStorages = false;    
    /**
     * Text of the path field at the last accepted OK press.
     */
    private String m_lastOpenedFileName = "";
    /**
     * Set by the OK button; it stops the DICOMDIR preview walk in fillPrevImgMap. It is volatile
     * because that walk runs on another thread.
     */
    protected volatile boolean m_OKButtonPressed = false;

    public static final int WINDOW_WIDTH = 500;
    public static final int WINDOW_HEIGHT = 600;

    private static int m_LocationX = 0;
    private static int m_LocationY = 0;
    /**
     * Static, so every dialog instance opens its chooser in the folder last used for import or
     * export.
     */
    private static File g_LAST_IMPORT_DIR;
    private static File g_LAST_EXPORT_DIR;
    /**
     * Returned by getHelpCode; the constructor sets it according to the mode.
     */
    private int m_HelpCode = 0;
    // Length of the item tag and item length preceding each directory record
    protected static final int ITEM_TAGS_OFFSET = 16;
    
    /**
     * @param isExportMode True if dialog is used to export DICOMDIR 
     */
    public DicomDirDlg(Frame owner, ImgLoader imgLoader, CUser user, CPatient patient, 
                       MainImageFrame imageFrame,
                       IRxApplication app, IImagingProxy imgProxy, IResourceProxy resProxy, IBaseProxy baseProxy, 
                       IDentalRecordServices dentalRecordServices, 
                       IImgOverviewListener overviewListener, String clientAeTitle, int clientWsID, boolean isExportMode, boolean importPatients)
    {
        // Fields are assigned before createGUI because the GUI builder reads the mode flags and
        // proxies. In export mode with a loader and a current patient, that patient is added at
        // once through processPatientSelection, so the tree opens already filled. Any exception
        // during building is only logged, leaving a partly built dialog.
        super(owner, ResImg.L_IMPORT_DICOMDIR, true, true);
        this.setHelpText(ResImg.T_DICOMDIR_HELP_I);
        m_Owner = owner;
        m_ImgLoader = imgLoader;
        m_CUser = user;
        m_CurRxCPatient = patient;
        m_CPatient = patient;
        m_ImageFrame = imageFrame;        
        
        m_App = app;
        m_ImagingProxy = imgProxy;
        m_ResourceProxy = resProxy;
        m_BaseProxy = baseProxy;
        m_DentalRecordServices = dentalRecordServices;
        m_ImgOverviewListener = overviewListener;
        m_ClientAeTitle = clientAeTitle;
        m_ClientWsID = clientWsID;
        m_ExportMode = isExportMode;
        m_ImportPatients = importPatients;
        
        m_NoPreviewImage = ResImg.loadIcon("icon_no_preview.png");
        m_finished = false;
        // Progress on a 0 to 100 scale. Import and export each install their own runnable before
        // they start.
        m_PM_Runnable = createProgressMonitorRunnable(100);
        m_PrevImgRunnable = new Runnable() 
        { 
            public void run() 
            {
                updatePrevImgList();
            }
        };
        // Export mode replaces the title and help text set by super with the export ones.
        if (m_ExportMode)
        {
            super.setBodyTitle(ResImg.L_EXPORT_DICOMDIR);
            this.setHelpText(ResImg.T_DICOMDIR_HELP_E);
            m_HelpCode = 31;
        }            
        else
        {
            m_HelpCode = 30;
        }
        
        // Counters and flags start clean; onButtonOkPress and importDicomFiles reset some of them
        // again for each run.
        m_Duplicates = 0;
        m_ImgCount = 0;
        m_FilesWritten = 0;
        m_ContainsSF_CT = false;
        m_SF_CTs_Done = false;
        m_finished = false;
        
        // One renderer, one editor and one action are shared by all trees built later.
        m_Renderer = new CheckRenderer();
        m_Editor = new CheckEditor();        
        m_ChkBoxAction = new ChkBoxAction();
        
        // Clicking a preview selects the matching record in the tree.
        ImageListMouseListener ilml = new ImageListMouseListener();
        m_ImgList.addMouseListener(ilml);
        
        // Built before the GUI, so the tree selection listener always finds its lists.
        createExcludeLists();      
        
        try
        {
            createGUI();
            if (isExportMode && m_ImgLoader != null && m_CurRxCPatient != null)
            { 
                LinkedList<CPatient> selected = new LinkedList<CPatient>();
                selected.add(m_CurRxCPatient);
                processPatientSelection(selected);
            }
        }
        catch (Exception e)
        {
            RxLogWriter.writeLogMsg("DicomDirDlg:DicomDirDlg - GUI creation failed: " + " - " + e.getMessage(), true);
            RxLogWriter.writeAllStackTraces();
            e.printStackTrace();
        }        
    }    
    
    @Override
    protected int getHelpCode()
    {
        return m_HelpCode;
    }
    
    /**
     * True after the import worker ends or after an import is refused for an empty selection;
     * reset when OK is pressed.
     */
    public boolean isLoadFinished()
    {
        return m_finished;
    }
    
    // Constructor for viewer.
    public DicomDirDlg(boolean isViewer, Frame owner, CUser user, CPatient patient, IImagingProxy imgProxy, IResourceProxy resProxy, String clientAeTitle, boolean importPatients)
    {
        // Delegates in import mode with no loader, frame, application, base proxy, dental record
        // services or overview listener. m_IsInViewerMode is set only after that constructor
        // returns, so code run during it sees false.
        this(owner, null, user, patient, null, null, imgProxy, resProxy, null, null, null, clientAeTitle, 0, false, importPatients);
        System.out.println("DicomDirDlg::DicomDirDlg() -   constructor f.ex Viewer");
        m_IsInViewerMode = isViewer;
        if (isViewer)
        {
            super.setBodyTitle(ResViewer.L_OPEN_DICOM_DIR);
            // The viewer opens one patient at a time, and only media that pass the UID check.
            this.enableMultiplePatientSelection(false);
            this.allowOnlyPlanmecaStorages(true);
            // Set these settings for viewer
            m_AllowDuplicates.setSelected(true);
            m_AllowDuplicates.setEnabled(false);
            m_PromptOnExisting.setSelected(false);
            m_PromptOnExisting.setEnabled(false);
            m_StackSFCTImages.setSelected(true);
            m_StackSFCTImages.setEnabled(true);
            
            // These export controls are null in import mode, which this constructor always uses,
            // so the checks keep the block from failing.
            if (m_CbExportViewer != null)
            {
                m_CbExportViewer.setSelected(false);
                m_CbExportViewer.setVisible(false);
            }
            if (m_CbExportWithViewerToISO != null)
            {
                m_CbExportWithViewerToISO.setSelected(false);
                m_CbExportWithViewerToISO.setVisible(false);
            }
            if (m_CbBurnWithViewer != null)
            {
                m_CbBurnWithViewer.setSelected(false);
                m_CbBurnWithViewer.setVisible(false);
            }
        }
    }
    
    /**
     * Builds the progress update that runs on the EDT. The steps are the checked leaf records at
     * run time, plus one when single-frame series are pending. The value is completed steps
     * divided by steps, scaled to maxVal. Example: 10 checked images with a pending series, 5
     * files done and stacking not done gives (5 + 0) / 11 * 100 = 45. Export with a viewer option
     * uses maxVal 50, so the viewer part can fill the rest.
     */
    private Runnable createProgressMonitorRunnable(final int maxVal)
    {
        Runnable pmRunnable = new Runnable() 
        { 
            public void run() 
            {
                int nSteps = getSelImgCount(m_Tree.getPathForRow(0));
                if (m_ContainsSF_CT)
                    nSteps += 1;
                // With nothing checked the bar is left alone, avoiding a division by zero.
                if (nSteps > 0)
                {
                    int sfDone = m_SF_CTs_Done ? 1 : 0;
                    int nValue = (int)((double)(m_FilesWritten + sfDone) / (double)nSteps * maxVal);
                    if (m_ProgressMonitor != null)
                        m_ProgressMonitor.setProgress(nValue);
                }
            }
        };
        return pmRunnable;
    }
    
    /**
     * Entry point for a chosen path. In import mode the file must parse as a DICOMDIR and, if
     * required, pass the media check before it is shown and loaded. In export mode the path is
     * only stored for the later write.
     */
    public void setFileAndStartLoading(String filename)
    {
        if (!m_ExportMode && !this.isDicomDirFile(filename)) // Make sure the file is a DICOMDIR file
        {
            JOptionPane.showMessageDialog(this, ResImg.T_DICOMDIR_NOT_VALID, 
                                          this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        
        if (m_allowOnlyPlanmecaStorages && !m_ExportMode)
        {
            boolean mediaOK = isPlanmecaTagFound(filename);    // check if file is a vendor dicomdir
            if (!mediaOK)
            {
                JOptionPane.showMessageDialog(this, "Dicom Media in file: \"" + filename + "\" is not a valid Exampleco Media");
                return;
            }
        }
        m_DicomDirFile.setText(filename);
        
        // Answers given for a previous file are dropped, so each DICOMDIR load asks again about
        // existing patients.
        if (!m_ExportMode)
        {
            m_IncludedPatients.clear();
            m_ExcludedPatients.clear();
            loadDicomDirFromFile(m_DicomDirFile.getText());    // Always load the file upon entry.
        }
    }
    
    /**
     * Reads the file up to PixelData and tries to build a DicomDirectory from it. Any exception,
     * whether a missing file or a structure that is not a DICOMDIR, yields false and is logged.
     */
    private boolean isDicomDirFile(String filename)
    {
        boolean isDicomDir = false;
        BufferedInputStream in = null;
        try
        {
            in = new BufferedInputStream(new FileInputStream(filename));
            DicomInputStream dis = new DicomInputStream(in);
            AttributeList list = new AttributeList();
            list.read(dis, TagFromName.PixelData);
            dis.close();

            new DicomDirectory(list);           //If this constructor fails, an exception will be thrown
            isDicomDir = true;
        }
        catch (Exception e)
        {
            e.printStackTrace(System.out);
            RxLogWriter.writeLogMsg("DicomDirDlg: Not a valid dicomdir-file: " + filename, e);
            // Only the failure path closes the buffered stream here; the success path already
            // closed the DicomInputStream that wraps it.
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (Exception ignore)
                {}
            }
        }
        return isDicomDir;
    }
    /**
     * By default it is always possible to choose multiple patients. 
     * This feature is disabled for Viewer.
     * @param enabled
     */
    public void enableMultiplePatientSelection(boolean enabled)
    {
        // Read by updateDicomDirTree, createChkBoxes and the checkbox action, so it must be set
        // before a tree is built.
        m_multiplePatientsEnabled = enabled;
    }
    
    /**
     * Do not use with multi-patient selection
     */
    public Hashtable<Integer, String> getImported3dFilePaths()
    {
        // Maps the database image ID to the source file path of each imported type 5, subtype 1
        // image, as filled by importImagePerFileDicom. Each import starts a new map.
        return m_Imported3DFilePaths;
    }
    
    public String getLastOpenedFilename()
    {
        return m_lastOpenedFileName;
    }
    
    /**
     * Enables the media UID check in setFileAndStartLoading for import.
     */
    public void allowOnlyPlanmecaStorages(boolean allow)
    {
        m_allowOnlyPlanmecaStorages = allow;
    }
    
    /**
     * Records the DICOMDIR folder, reads the file, rebuilds the tree, then starts a thread that
     * loads thumbnails of every leaf. It returns false when reading or tree building fails. The
     * preview thread is still started if only the tree step failed.
     */
    private boolean loadDicomDirFromFile(String filename)
    {
        boolean bOK = true;
        AttributeList list = new AttributeList();
        
        try
        {
            // Get the parent file path
            String parentFilePath = new File(filename).getParent();
            this.parentFilePath = parentFilePath;
            DicomInputStream dis = new DicomInputStream(new BufferedInputStream(new FileInputStream(filename)));
            list.read( dis, TagFromName.PixelData );
            dis.close();
            bOK = updateDicomDirTree(list);            
            // Start getting preview images. thread
            Thread previewthread = new Thread("DicomDirPreviewThread " + RxTimeTools.getDateTimeString()) 
            {
                // The flag is cleared before the walk and set after it, so checkbox clicks during
                // loading do not rebuild the list; each loaded thumbnail posts its own refresh
                // instead.
                public void run()
                {
                    m_PrevImgsLoaded = false;
                    fillPrevImgMap(m_Tree.getPathForRow(0));
                    m_PrevImgsLoaded = true;
                    SwingUtilities.invokeLater( m_PrevImgRunnable );
                }
            };
            previewthread.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            bOK = false;
        }
        return bOK;
    }
    
    /**
     * Depth-first walk that reads a thumbnail from the referenced file of every leaf with a
     * resolvable file and a SOP instance UID, and stores it in m_PrevImgMap. Once OK is pressed
     * each level leaves its loop, so the whole walk unwinds without loading more thumbnails.
     */
    private void fillPrevImgMap(TreePath path)
    {
        TreeNode node = (TreeNode)path.getLastPathComponent();
        Enumeration children = node.children();
        while (children != null && children.hasMoreElements())
        {
            TreeNode tn = (TreeNode)children.nextElement();
            TreePath tp = path.pathByAddingChild(tn);
            if (tn.isLeaf())
            {
                String filename = getReferencedFileName((DicomDirectoryRecord)tn, parentFilePath);
                String SOPInstance = getImageInstanceUID((DicomDirectoryRecord)tn);
                if (filename != null && SOPInstance != null)
                {
                    CDecodedImage cdimage = PMDcmTools.getImageThumb(filename, false);                
                    if (cdimage != null)
                    {
                        updatePrevImgMap(SOPInstance, cdimage);
                        SwingUtilities.invokeLater( m_PrevImgRunnable );
                    }
                }
            }
            // The check comes before the recursive call, so an OK press stops the walk between
            // records.
            if (m_OKButtonPressed)
                break;
            fillPrevImgMap(tp);
        }
    }
    
    /**
     * Synchronized on the dialog, the same monitor used by getSelImgCount and getSelImgUIDs.
     * updatePrevImgList and the tree listener read the map without taking this lock.
     */
    private synchronized void updatePrevImgMap(String sopInstance, CDecodedImage cdimage)
    {
        m_PrevImgMap.put(sopInstance, cdimage);
    }
    
    /** 
     * Builds the DICOMDIR tree from the attribute list of a dicomdir file, checks for its correctness
     * @param   list Attribute list of the dicomdir file
     * @return
     */
    private boolean updateDicomDirTree(AttributeList list)
    {
        // Builds a new DicomDirectory from the list and a JTree over it, with fresh checkbox and
        // panel maps for every record. In export mode the previous states are copied in; in
        // single-patient mode the first patient is checked. The old split pane is replaced by one
        // holding the new tree. Any exception shows the invalid DICOMDIR message and returns
        // false.
        try
        {
            treeModel = new DicomDirectory(list);
            // The previous map must be saved before it is replaced, because updateCheckBoxes reads
            // it.
            m_OldChkBoxes = m_ChkBoxes;
            m_ChkBoxes = new HashMap();
            m_PatientChkBoxes = new HashMap();

            //Set the value as selected or deselected
            JCheckBox chkBox = new JCheckBox();
            // In single-patient mode the root has no checkbox and no entry in m_ChkBoxes.
            if (m_multiplePatientsEnabled)
            {
                chkBox.setSelected(true);
                chkBox.addActionListener(m_ChkBoxAction);
                m_ChkBoxes.put((TreeNode) treeModel.getRoot(), chkBox);
            }
            
            m_ItemPanels = new HashMap();
            // The root gets a fixed label panel; createChkBoxes then adds panels for all other
            // records.
            JPanel rootPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            JLabel rootLabel = new JLabel("All Patients");
            rootPanel.setBackground(m_Tree.getBackground());
            if (m_multiplePatientsEnabled)
            {
                rootPanel.add(chkBox);
            }
            rootPanel.add(rootLabel);
            m_ItemPanels.put((TreeNode) treeModel.getRoot(), rootPanel);

            //Add all child nodes to the map
            createChkBoxes((TreeNode) treeModel.getRoot());
            // Keep the previous tree for restoring the check box states
            m_OldTree = m_Tree;
            
            // The model is set only after all maps exist, because the renderer fetches each row's
            // panel from m_ItemPanels while painting.
            m_Tree = new JTree(treeModel);
            // Editable so that a click installs the editor panel and the real checkbox receives
            // the mouse event.
            m_Tree.setEditable(true);
            m_Tree.setCellRenderer(m_Renderer);
            m_Tree.setCellEditor(m_Editor);
            m_Tree.addTreeSelectionListener(buildTreeSelectionListenerToDisplayAttributesOfSelectedRecord(attributeBrowserScrollPane));
            m_Tree.setVisible(true);
            //Tree may need a repainting
            m_Tree.updateUI();
            m_Tree.repaint();
            // Trees with fewer than six visible rows are expanded fully, so small DICOMDIRs show
            // their images at once.
            if (m_Tree.getRowCount() > 0 && m_Tree.getRowCount() < 6)
                expandAll(m_Tree, m_Tree.getPathForRow(1), true);
            // Export rebuilds the tree after each added patient; copying the old states keeps the
            // user's earlier checks on records that were already present.
            if (m_ExportMode && m_OldChkBoxes != null)
                updateCheckBoxes();
            if (!m_multiplePatientsEnabled)
            {
                // Select by default patient checkbox of first patient
                selectFirstPatientBox();
            }
            this.updateSelImgCount();
            
            // The split pane is recreated rather than having its content swapped, because the tree
            // scroll pane is new.
            this.treeInnerPanel.remove(m_SplitPane);
            this.treeInnerPanel.revalidate();
            m_Tree.revalidate();
            m_TreeScrollPane = new JScrollPane();
            m_TreeScrollPane.setViewportView(m_Tree);
            
            m_SplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_TreeScrollPane, attributeBrowserScrollPane);
            m_SplitPane.setDividerLocation(425);
            m_SplitPane.setResizeWeight(1.0);
            treeInnerPanel.add(m_SplitPane, BorderLayout.CENTER);
            treeInnerPanel.revalidate();
            
            return true;
        }
        catch (Exception e)
        {
            RxLogWriter.writeLogMsg("DicomDirDlg: updateDicomDirTree: ", e);
            JOptionPane.showMessageDialog(this, ResImg.T_DICOMDIR_NOT_VALID, this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
    }
    
    // Expands all rows of the tree
    private void expandAll(JTree tree, TreePath parent, boolean expand) 
    {
        // Expanding row i inserts its children right after it, and the bound is read again on each
        // pass. The loop therefore also reaches and expands the new rows until the whole tree is
        // open.
        for (int i = 0; i < m_Tree.getRowCount(); i++) 
        {
            m_Tree.expandRow(i);
        }
    }
    
    /**
     * Creates the map of checkboxes
     * @param node The root node of the tree
     */
    private void createChkBoxes(TreeNode node) 
    {
        // Recursively gives every descendant record a checkbox and a label panel. Boxes start
        // checked when several patients may be selected and unchecked otherwise. PATIENT records
        // get a bold label and are also put into m_PatientChkBoxes.
        for (int i = 0; i < node.getChildCount(); i++) 
        {
            TreeNode tn = node.getChildAt(i);
            JCheckBox chkBox = new JCheckBox();
            m_ChkBoxes.put(tn, chkBox);
            chkBox.setSelected(m_multiplePatientsEnabled);
            chkBox.addActionListener(m_ChkBoxAction);
            JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            panel.setBackground(m_Tree.getBackground());
            JLabel label = new JLabel(((DicomDirectoryRecord)tn).toString());
            
            AttributeList list = ((DicomDirectoryRecord)tn).getAttributeList();
            String directoryRecordType = Attribute.getSingleStringValueOrNull(list, TagFromName.DirectoryRecordType);
            // The record type is matched ignoring case here, unlike in chooseExcludeList.
            if (directoryRecordType != null && directoryRecordType.equalsIgnoreCase("PATIENT"))
            {
                Font f = label.getFont();
                // Bolded 
                Font newFont = f.deriveFont(Font.BOLD);
                label.setFont(newFont);
                m_PatientChkBoxes.put(tn, chkBox);
            }
            
            panel.add(chkBox);
            panel.add(label);
            m_ItemPanels.put(tn, panel);

            createChkBoxes(node.getChildAt(i));
        }
    }

    /**
     * Builds the TreePath of a node by first counting its ancestors and then filling the array
     * from the end. Example: an image under series, study, patient and root gives a count of 5, so
     * path[4] is the image and path[0] is the root.
     */
    private TreePath getPathForNode(TreeNode node)
    {
        int count = 0;
        //Walk up the family tree to get the depth of the path
        TreeNode current = node;
        while(current != null){
            count++;
            current = current.getParent();
        }

        //Walk back up and get the nodes
        TreeNode[] path = new TreeNode[count];
        current = node;
        while(current != null){
            count--;
            path[count] = current;
            current = current.getParent();
        }

        return new TreePath(path);
    }
    
    /**
    * Updates the checkboxes according to previous checkboxes because the records are always the same (ISO image, floppy diskette etc. generates always the same DICOMDIR)
    */
    private void updateCheckBoxes()
    {
        // Copies checkbox states from the old tree to the new one: the root box first, then each
        // old patient matched to a new patient by PatientID, whose subtree updateCheckBoxState
        // copies. Patients present only in the new tree keep their default state.
        TreePath rootPath = m_OldTree.getPathForRow(0);
        // check all patientChkBoxes first
        JCheckBox chkBoxOld = (JCheckBox)m_OldChkBoxes.get((TreeNode)m_OldTree.getModel().getRoot());
        JCheckBox chkBoxNew = (JCheckBox)m_ChkBoxes.get((TreeNode)m_Tree.getModel().getRoot());
        if (chkBoxOld != null && chkBoxNew != null)
            chkBoxNew.setSelected(chkBoxOld.isSelected());
        
        TreeNode node = (TreeNode)rootPath.getLastPathComponent();
        Enumeration children = node.children();
        while (children != null && children.hasMoreElements())
        {
            TreeNode tnOld = (TreeNode)children.nextElement();
            DicomDirectoryRecord ddr = (DicomDirectoryRecord)tnOld;
            TreePath tpOld = rootPath.pathByAddingChild(tnOld);
            String ID = getPatientID(ddr);
            if (ID != null)
            {
                TreePath tpNew = getPatientTreePathWithUID(ID);
                updateCheckBoxState(tpNew, tpOld);
                // Update patient check boxes
                chkBoxOld = (JCheckBox)m_OldChkBoxes.get(tnOld);
                chkBoxNew = (JCheckBox)m_ChkBoxes.get(tpNew.getLastPathComponent());
                if (chkBoxOld != null && chkBoxNew != null)
                    chkBoxNew.setSelected(chkBoxOld.isSelected());
            }
        }
    }
    
    /**
     * Returns the path of the first top-level record whose PatientID, trimmed and compared
     * ignoring case, equals ID. It returns null when no record matches.
     */
    private TreePath getPatientTreePathWithUID(String ID)
    {
        TreePath rootPath = m_Tree.getPathForRow(0);
        TreeNode node = (TreeNode)rootPath.getLastPathComponent();
        Enumeration children = node.children();
        while (children != null && children.hasMoreElements())
        {
            TreeNode tn = (TreeNode)children.nextElement();
            DicomDirectoryRecord ddr = (DicomDirectoryRecord)tn;
            TreePath tp = rootPath.pathByAddingChild(tn);
            String testUID = getPatientID(ddr);
            if (testUID != null && testUID.trim().equalsIgnoreCase(ID))
                return tp;
        }
        return null;
    }
    
    /**
     * Updates ChkBox states of the new tree from the old tree.
     * 
     * @param Path tpN        Path of the new Tree.
     * @param Path tpO        Path of the old Tree.
     */
    private void updateCheckBoxState(TreePath tpN, TreePath tpO)
    {
        // Walks both subtrees in step and pairs children by position, copying each old box state
        // onto the new box. It therefore relies on the new subtree listing the same records in the
        // same order as the old one.
        TreeNode nodeNew = (TreeNode)tpN.getLastPathComponent();
        TreeNode nodeOld = (TreeNode)tpO.getLastPathComponent();
        // Go through child-nodes
        Enumeration childrenNew = nodeNew.children();
        Enumeration childrenOld = nodeOld.children();
        while (childrenOld != null && childrenOld.hasMoreElements())
        {
            TreeNode tnOld = (TreeNode)childrenOld.nextElement();
            TreePath tpOld = tpO.pathByAddingChild(tnOld);

            TreeNode tnNew = (TreeNode)childrenNew.nextElement();
            TreePath tpNew = tpN.pathByAddingChild(tnNew);

            JCheckBox chkBoxOld = (JCheckBox)m_OldChkBoxes.get(tnOld);
            JCheckBox chkBoxNew = (JCheckBox)m_ChkBoxes.get(tnNew);

            if (chkBoxOld != null && chkBoxNew != null)
                chkBoxNew.setSelected(chkBoxOld.isSelected());
            updateCheckBoxState(tpNew, tpOld);
        }
    }
    
    /**
     * Returns the record's PatientID. The result is an empty string when the attribute is present
     * but empty, and null when the record has no attributes or no PatientID.
     */
    private String getPatientID(DicomDirectoryRecord ddr)
    {
        AttributeList al = ddr.getAttributeList();
        if (al != null && al.size() > 0)
        {
            LongStringAttribute patientID = (LongStringAttribute)al.get(TagFromName.PatientID);
            if (patientID != null)
            {
                return patientID.getSingleStringValueOrEmptyString();
            }   
        }
        return null;
    }
    
    /**
     * When importing - Select the first patient by default
     */
    private void selectFirstPatientBox()
    {
        // Row 0 is the root, so row 1 is the first patient; that patient and its whole subtree are
        // checked.
        if (m_Tree.getRowCount() > 1)
        {
            TreePath path = m_Tree.getPathForRow(1);
            TreeNode firstNode = (TreeNode)path.getLastPathComponent();            
            JCheckBox patientBox = (JCheckBox)m_ChkBoxes.get(firstNode);
            if (patientBox != null)
            {
                patientBox.setSelected(true);
            }
            setChildrenSelected(path, true);
        }
    }
    
    //Inner class for the checks box
    private class ChkBoxAction extends AbstractAction 
    {
        /**
         * Maps the clicked checkbox back to its row through the top-left corner of its panel,
         * which is the editor component placed in the tree's coordinates. In single-patient mode,
         * checking a box checks the subtree under the clicked row within the patient that holds
         * it, and unchecks every other patient with all its descendants. Otherwise the new state
         * is pushed to all descendants. The count label and, once previews are loaded, the preview
         * list follow.
         */
        public void actionPerformed(ActionEvent ae) 
        {
            JCheckBox chkBox = (JCheckBox)ae.getSource();            
            Rectangle rect = chkBox.getParent().getBounds();  
            TreePath tp = m_Tree.getPathForLocation(rect.x, rect.y);
            boolean select = chkBox.isSelected();
            
            if (!m_multiplePatientsEnabled && select)
            {
                Set patientNodeSet = m_PatientChkBoxes.keySet();
                Iterator iter = patientNodeSet.iterator();
                while (iter.hasNext())
                {
                    TreeNode searchNode = (TreeNode)iter.next();
                    TreePath patientPath = getPathForNode(searchNode);
                    // True when tp lies at or below this patient, that is, when the click was
                    // inside this patient's subtree.
                    boolean isDescendantOfPatientPath = patientPath.isDescendant(tp);
                    if (isDescendantOfPatientPath)
                        setChildrenSelected(tp, true);
                    else
                    {
                        // Deselect all other patient boxes when a patient box
                        // is selected.
                        JCheckBox patientBox = (JCheckBox)m_ChkBoxes.get(searchNode);
                        patientBox.setSelected(false);
                        setChildrenSelected(patientPath, false);
                    }
                }
            }
            else
            {
                setChildrenSelected(tp, select);
            }
            
            m_Tree.revalidate();
            m_Tree.repaint();
            updateSelImgCount();
            
            // update preview images when check-box states are updated
            if (m_PrevImgsLoaded)
                updatePrevImgList();
        }
    }
    
    /**
     * Rebuilds the preview list from the SOP instance UIDs of checked leaves, in tree order.
     * Images found in m_PrevImgMap are reused. A missing UID gets a placeholder that is cached, so
     * it is built only once. Each image with ID 0 receives the next negative temporary ID.
     */
    private void updatePrevImgList()
    {
        Vector<String> v = getSelImgUIDs(m_Tree.getPathForRow(0));
        ArrayList<CDecodedImage> imgs = new ArrayList<CDecodedImage>();
        for (String s : v)
        {
            CDecodedImage cdimage = m_PrevImgMap.get(s);
            if (cdimage != null)
            {
                if (cdimage.getImageID() == 0)
                    cdimage.getCImage().getImageInfo().setImageID(m_nPrevImgTempID--);
                imgs.add(cdimage);
            }
            else
            {
                CDecodedImage cdimageTemp = createTempPreviewImage(s);
                cdimageTemp.getCImage().getImageInfo().setImageID(m_nPrevImgTempID--);
                imgs.add(cdimageTemp);
                updatePrevImgMap(s, cdimageTemp);
            }
        }
        m_ImgList.setImages(imgs, false);
        m_ImgList.repaint();
    }
    
    /**
     * Creates the controls for the current mode. The tree starts as a hidden placeholder until a
     * DICOMDIR is loaded or a patient is added. The file button routes the chosen path to
     * setFileAndStartLoading.
     */
    public void createGUI() throws DicomException
    {
        this.setResizable(true);
        m_ImageFiles = new HashMap<String, ImageWrapper>();
                
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("Top");
        m_Tree = new JTree(root);
        m_Tree.setVisible(false);
        
        JPanel paddPanel = new JPanel(new BorderLayout());
        
        JPanel content = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        JPanel filePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);        
        
        if (m_ExportMode)
            m_DicomDirFile = new RxTextField(30);
        else
            m_DicomDirFile = new RxTextField(37);
        m_DicomDirFile.setEditable(false);
        m_DicomDirFile.setMaxLength(256);
        JButton browseButton;
        if (m_ExportMode)
            browseButton = new JButton(ResImg.L_SAVEAS);
        else
            browseButton = new JButton(ResImg.L_BROWSE);
        browseButton.addActionListener(new AbstractAction() 
        {
            public void actionPerformed(ActionEvent ae) 
            {
                UITools.setSystemLookAndFeel();
                JFileChooser chooser = new JFileChooser();
                chooser.setMultiSelectionEnabled(false);
                int returnVal = 0;
                
                // Export picks a folder and always writes a file named DICOMDIR into it; import
                // picks the DICOMDIR file itself. The system look and feel is active only while
                // the chooser is open.
                if (m_ExportMode)
                {
                    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    chooser.setSelectedFile(new File("DICOMDIR"));
                    if (g_LAST_EXPORT_DIR != null && g_LAST_EXPORT_DIR.exists())
                        chooser.setCurrentDirectory(g_LAST_EXPORT_DIR);
                    returnVal = chooser.showSaveDialog(DicomDirDlg.this);
                }
                else
                {
                    if (g_LAST_IMPORT_DIR != null && g_LAST_IMPORT_DIR.exists())
                        chooser.setCurrentDirectory(g_LAST_IMPORT_DIR);
                    returnVal = chooser.showOpenDialog(DicomDirDlg.this);
                }
                UITools.setRomexisLookAndFeel();
                if (returnVal == JFileChooser.APPROVE_OPTION) 
                {
                    String absolutePath = chooser.getSelectedFile().getAbsolutePath();
                    if (m_ExportMode)
                    {
                        g_LAST_EXPORT_DIR = chooser.getSelectedFile().getAbsoluteFile();
                        absolutePath += File.separator + "DICOMDIR";
                    }
                    else
                    {
                        // The import folder remembered is the parent of the chosen file, so the
                        // next dialog opens beside it.
                        String basePath = chooser.getSelectedFile().getAbsoluteFile().getParent();
                        if (basePath != null && basePath.length() > 0)
                            g_LAST_IMPORT_DIR = new File(basePath);
                    }
                    setFileAndStartLoading(absolutePath);
                }
            }
        });
        filePanel.add(m_DicomDirFile);        
        filePanel.add(Box.createHorizontalGlue());
        filePanel.add(browseButton);
        
        if (m_ExportMode)
        {
            m_AddPatientBtn = new JButton(ResImg.L_ADD_PATIENT);
            m_AddPatientBtn.addActionListener(new AbstractAction() 
            {
                public void actionPerformed(ActionEvent ae) 
                {
                    // This dialog is passed as the IPatientSelection callback, so the chosen
                    // patients arrive in processPatientSelection.
                    m_PatientDlg = new PatientSelectionDlg(m_Owner, m_ResourceProxy, DicomDirDlg.this);
                    m_PatientDlg.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
                    m_PatientDlg.setVisible(true);

                }
            });
            filePanel.add(PanelFactory.createFillerX());
            filePanel.add(m_AddPatientBtn);
        }                
        content.add(filePanel);
        
        m_TreeScrollPane = new JScrollPane(m_Tree);        
        attributeBrowserScrollPane = new JScrollPane();
        attributeBrowserScrollPane.setPreferredSize(new Dimension(0, 58));

        JPanel treeOuterPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

        treeInnerPanel = new JPanel();
        m_SplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_TreeScrollPane, attributeBrowserScrollPane);
        m_SplitPane.setDividerLocation(425);
        m_SplitPane.setResizeWeight(1.0);
        treeInnerPanel.setLayout(new BorderLayout());        
        treeInnerPanel.add(m_SplitPane, BorderLayout.CENTER);
        treeOuterPanel.add(treeInnerPanel);
        content.add(treeOuterPanel);
        
        JPanel optionPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        JPanel exportPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        
        m_AllowDuplicates = new JCheckBox(ResImg.L_DICOMDIR_ALLOW_DUPLICATES);
        m_PromptOnExisting = new JCheckBox(ResImg.L_DICOMDIR_PROMPT_ON_EXISTING);
        m_StackSFCTImages = new JCheckBox(ResImg.L_STACK_SINGLE_FRAME_CT_IMAGES);
        m_selCountLabel = new JLabel("0");
        JLabel selCountLabelTxt = new JLabel(ResImg.L_IMGS_SELECTED);
        
        optionPanel.setBackground(BACKGROUND_COLOR);
        optionPanel.add(PanelFactory.createFillerX());
        
        if (m_ExportMode)
        {
            m_UseProcessedImage = new JCheckBox(ResImg.L_USE_PROC_IMG);
            m_RegenerateHeaders = new JCheckBox(ResImg.L_REGENERATE_DICOM_HEADERS, true);
            m_SaveAnnotations = new JCheckBox(ResImg.L_SAVE_ANNOTATIONS);
            m_AnonymizeFile = new JCheckBox(ResImg.L_ANONYMIZE_DICOM_FILE);
            
            m_RegenerateHeaders.addActionListener(new AbstractAction() 
            {
                public void actionPerformed(ActionEvent ae) 
                {
                    if (ae != null && ae.getSource() instanceof JCheckBox)
                    {
                        JCheckBox cb = (JCheckBox)ae.getSource();
                        // With headers not rebuilt and processed images off, saveDicomImage copies
                        // stored DCM files unchanged, so anonymizing and annotations have no
                        // effect; they are cleared and disabled. Turning regeneration back on
                        // enables them again.
                        if (!cb.isSelected() && !m_UseProcessedImage.isSelected())        // Regenerate headers = false && useProcessed = false --> anonymize = false, annotations are not needed
                        {
                            m_AnonymizeFile.setSelected(false);
                            m_AnonymizeFile.setEnabled(false);
                            m_UseProcessedImage.setSelected(false);
                            m_UseProcessedImage.setEnabled(false);
                            m_SaveAnnotations.setSelected(false);
                            m_SaveAnnotations.setEnabled(false);
                        }
                        else
                        {                            
                            m_AnonymizeFile.setEnabled(true);
                            m_UseProcessedImage.setEnabled(true);
                            m_SaveAnnotations.setEnabled(true);
                        }
                    }
                }
            });
            
            optionPanel.add(m_UseProcessedImage);
            optionPanel.add(m_SaveAnnotations);
            
            exportPanel.add(m_RegenerateHeaders);
            exportPanel.add(m_AnonymizeFile);
            
            m_CbExportViewer = new JCheckBox(new AbstractAction()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // The three viewer options exclude one another; selecting this one clears the
                    // other two.
                    if (m_CbExportViewer.isSelected())
                    {
                        m_CbExportWithViewerToISO.setSelected(false);
                        m_CbBurnWithViewer.setSelected(false);
                    }
                }
            });            
            m_CbExportWithViewerToISO = new JCheckBox(new AbstractAction()
            {
                public void actionPerformed(ActionEvent e)
                {
                    if (m_CbExportWithViewerToISO.isSelected())
                    {
                        m_CbBurnWithViewer.setSelected(false);
                        m_CbExportViewer.setSelected(false);
                    }
                }
            });        
            
            m_ISOImageFileTF = new RxTextField(22);
            m_ISOImageFileTF.setEditable(false);
            m_ISOImageFileTF.setMaxLength(256);
            m_ISOBrowseButton = new JButton(ResImg.L_BROWSE);
            m_ISOBrowseButton.addActionListener(new AbstractAction()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    UITools.setSystemLookAndFeel();
                    JFileChooser chooser = new JFileChooser();
                    chooser.setMultiSelectionEnabled(false);
                    int returnVal = 0;

                    // The chosen ISO path is stored as given; onButtonOkPress adds the .iso suffix
                    // when it is missing.
                    returnVal = chooser.showSaveDialog(DicomDirDlg.this);
                    UITools.setRomexisLookAndFeel();
                    if (returnVal == JFileChooser.APPROVE_OPTION) 
                    {
                        String isoFilename = chooser.getSelectedFile().getAbsoluteFile().getPath();
                        m_ISOImageFileTF.setText(isoFilename);
                    }
                }
            });
            
            m_CbBurnWithViewer = new JCheckBox(new AbstractAction()
            {
                public void actionPerformed(ActionEvent e)
                {
                    if (m_CbBurnWithViewer.isSelected())
                        m_CbExportWithViewerToISO.setSelected(false);
                    m_CbExportViewer.setSelected(false);
                }
            });
            
            m_CbExportViewer.setText(ResImg.L_EXPORT_VIEWER);
            m_CbExportWithViewerToISO.setText(ResImg.L_EXPORT_DICOMDIR_AND_VIEWER);
            m_CbBurnWithViewer.setText(ResImg.L_BURN_VIEWER);
            
            JPanel isoImageTxtPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            
            // Without a burner the ISO and burn options are hidden and unchecked, leaving only the
            // plain export and the viewer export.
            if (!RxBurner.isBurnerAvailable())
            {
                m_CbExportWithViewerToISO.setSelected(false);
                m_CbExportWithViewerToISO.setVisible(false);
                
                isoImageTxtPanel.setVisible(false);
                
                m_CbBurnWithViewer.setSelected(false);
                m_CbBurnWithViewer.setVisible(false);
            }
            
            exportPanel.add(m_CbExportViewer);
            exportPanel.add(m_CbExportWithViewerToISO);
            
            isoImageTxtPanel.add(Box.createRigidArea(new Dimension(21, 1)));            
            isoImageTxtPanel.add(new JLabel(ResBase.L_FILENAME + ":"));
            isoImageTxtPanel.add(PanelFactory.createFillerX());
            isoImageTxtPanel.add(m_ISOImageFileTF);
            isoImageTxtPanel.add(PanelFactory.createFillerX());
            isoImageTxtPanel.add(PanelFactory.createFillerX());
            isoImageTxtPanel.add(m_ISOBrowseButton);
            
            exportPanel.add(isoImageTxtPanel);
            exportPanel.add(m_CbBurnWithViewer);
            
            // The extra export options live in a separate dialog opened by this button, and the
            // checkboxes keep their state between openings.
            DicomDirExportOptionDlg optionDlg = new DicomDirExportOptionDlg(m_Owner, ResImg.L_ADDITIONAL_OPTIONS, exportPanel);
            JButton advancedOptionsBtn = new JButton(ResImg.L_ADDITIONAL_OPTIONS);
            advancedOptionsBtn.addActionListener(new AbstractAction()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    optionDlg.setVisible(true);
                }
            });
            optionPanel.add(Box.createHorizontalBox());
            optionPanel.add(advancedOptionsBtn);
        }
        else
        {
            // In import mode the duplicate switch is always shown. The prompt and stacking options
            // appear, checked, only when patients are imported.
            optionPanel.add(m_AllowDuplicates);
            if (m_ImportPatients)
            {                
                m_PromptOnExisting.setSelected(true);
                optionPanel.add(m_PromptOnExisting);
                
                m_StackSFCTImages.setSelected(true);
                optionPanel.add(m_StackSFCTImages);
            }
        }
        optionPanel.add(Box.createHorizontalGlue());
        optionPanel.add(m_selCountLabel);
        optionPanel.add(PanelFactory.createFillerX());
        optionPanel.add(selCountLabelTxt);
        optionPanel.add(PanelFactory.createFillerX());
        
        content.setPreferredSize(new Dimension(WINDOW_WIDTH, WINDOW_HEIGHT));
        content.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLACK));
        paddPanel.add(content, BorderLayout.CENTER);
        
        // Preview cells are 150 by 150 pixels, matching the 150-pixel width of placeholder
        // previews.
        m_ImgList.setCellSize(150, 150);
        
        JScrollPane imgScrollPane = new JScrollPane(m_ImgList);
        imgScrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        imgScrollPane.setAlignmentY(Component.TOP_ALIGNMENT);
        imgScrollPane.setMaximumSize(new Dimension(9999, 9999));
        imgScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);        
        imgScrollPane.getVerticalScrollBar().setBlockIncrement(100);
        imgScrollPane.getVerticalScrollBar().setUnitIncrement(20);
        imgScrollPane.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        
        paddPanel.add(imgScrollPane, BorderLayout.EAST);
        paddPanel.add(optionPanel, BorderLayout.SOUTH);
       
        this.add(paddPanel);
        paddPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        this.addOkCancelPanel();
        if (m_ExportMode)
            m_ButtonOK.setText(ResImg.L_EXPORT);
        else
            m_ButtonOK.setText(ResImg.L_IMPORT);
        // OK and Cancel are handled by these listeners; onOK is overridden empty, so the base
        // class adds no behaviour of its own.
        m_ButtonOK.addActionListener(new AbstractAction() 
        {
            public void actionPerformed(ActionEvent ae) 
            {
                onButtonOkPress();              
            }
        });
        
        m_ButtonCancel.addActionListener(new AbstractAction() 
        {
            public void actionPerformed(ActionEvent ae) 
            {
                onButtonCancelPress();              
            }
        });
        
        this.pack();
        this.setLocationRelativeTo(this.getOwner());        
    }
    
    /**
     * Starts the import or, after some checks, the export. The OK flag is set first, so a running
     * DICOMDIR preview walk stops. In export the DICOMDIR name is needed only when neither burning
     * nor writing an ISO, because those write to a temporary folder. An ISO name without the .iso
     * suffix gets it appended, and at least one image must be checked. The work runs on worker
     * threads, so this method returns before it ends.
     */
    public void onButtonOkPress()
    {
        System.out.println("DiComDirDlg::onButtonOkPress() >");
        m_OKButtonPressed = true;
        m_ContainsSF_CT = false;
        m_finished = false;
        m_SF_CTs_Done = false;
        if (m_IncludedPatients != null)
            m_IncludedPatients.clear();
        if (m_ExcludedPatients != null)
            m_ExcludedPatients.clear();
        if (!m_ExportMode)
        {
            importDicomFiles();
        }
        else
        {
            // Check out file name
            boolean checkFileName = !m_CbBurnWithViewer.isSelected() && !m_CbExportWithViewerToISO.isSelected();
            boolean checkISOFileName = m_CbExportWithViewerToISO.isSelected();
            if (checkFileName)
            {
                String filename = m_DicomDirFile.getText();
                if (filename.length() == 0)
                {
                    JOptionPane.showMessageDialog(this, ResImg.T_SPECIFY_FILENAME,
                                                  ResImg.L_EXPORT_DICOMDIR, JOptionPane.INFORMATION_MESSAGE);
                    return;
                }             
                if (getFileExists(filename))
                {
                    if (JOptionPane.showConfirmDialog(this, RxText.Q_FILE_EXISTS_OVERWRITE,
                                                      ResImg.L_EXPORT_DICOMDIR, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.NO_OPTION)
                        return;
                }
            }
            if (checkISOFileName)
            {
                String filename = m_ISOImageFileTF.getText();
                if (filename.length() == 0)
                {
                    JOptionPane.showMessageDialog(this, ResImg.T_SPECIFY_ISO_IMAGE_FILENAME,
                                                  ResImg.L_EXPORT_DICOMDIR, JOptionPane.INFORMATION_MESSAGE);
                    return;
                }             
                if (getFileExists(filename))
                {
                    if (JOptionPane.showConfirmDialog(this, RxText.Q_FILE_EXISTS_OVERWRITE,
                                                      ResImg.L_EXPORT_DICOMDIR, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.NO_OPTION)
                        return;
                }
                String suffix = ".iso";
                if (!filename.toLowerCase().trim().endsWith(suffix))
                {
                    filename += suffix;
                    m_ISOImageFileTF.setText(filename);
                }
            }
            // Check image count
            if (getSelImgCount(m_Tree.getPathForRow(0)) == 0)
            {
                JOptionPane.showMessageDialog(this, ResImg.T_SELECT_AT_LEAST_ONE, 
                                              ResImg.L_EXPORT_DICOMDIR, JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            exportDicomDir();
        }
        // Recorded in both modes once the checks pass, before the worker threads finish.
        m_lastOpenedFileName = m_DicomDirFile.getText();
        System.out.println("DiComDirDlg::onButtonOkPress() <");
    }
    
    private void onButtonCancelPress()
    {
        cleanUp();
        this.dispose();
    }
    
    /**
     * Empties the preview caches, the imported image list, the study grouping and the patient
     * answer lists before the dialog is disposed. Any exception is logged, so disposal still
     * proceeds.
     */
    private void cleanUp()
    {        
        System.out.println("------------------------------- DicomDirDlg - cleanUp()  ---------------------");
        try
        {
            if (m_PrevImgMap != null)
                m_PrevImgMap.clear();

            System.out.println("DicomDirDlg: cleanUp():  m_ImgList.size() removeAll()");
            
            m_ImgList.removeAll();
            m_PrevImgs.clear();
            m_ImportedImages.clear();

            // Each inner list and map is emptied through its iterator while iterating, which
            // avoids the ConcurrentModificationException that removing directly from the map
            // during the loop would raise.
            Iterator itr = m_Studies.keySet().iterator();
            while (itr.hasNext())
            {
                String key = (String)itr.next();
                HashMap map = m_Studies.get(key);
                Iterator secondItr = map.keySet().iterator();
                while (secondItr.hasNext())
                {
                    String keyVect = (String)secondItr.next();
                    Vector vect = (Vector)map.get(keyVect);
                    vect.clear();
                    secondItr.remove();
                }
                map.clear();
                itr.remove();
            }
            m_Studies.clear();
            m_StudyIDs.clear();            

            m_PrevImgMap.clear();

            m_IncludedPatients.clear();
            m_ExcludedPatients.clear();
        }
        catch (Exception e)
        {
            RxLogWriter.writeLogMsg("DicomDirDlg: cleanUp(): ", e);
            e.printStackTrace();
        }
    }
    
    private boolean getFileExists(String filename)
    {
        File f = new File(filename);
        return f.exists();
    }
    
    private void updateSelImgCount()
    {
        // Does nothing before a tree exists.
        if (m_Tree == null)
            return;
        int nCount = getSelImgCount(m_Tree.getPathForRow(0));
        m_selCountLabel.setText(String.valueOf(nCount));
    }
    
    /**
     * Counts checked leaf records below path, recursing into every child whether or not its own
     * box is checked. Example: a series with three images, two of them checked, yields 2. Every
     * child node must have a box in m_ChkBoxes.
     */
    private synchronized int getSelImgCount(TreePath path)
    {
        int nCount = 0;
        TreeNode node = (TreeNode)path.getLastPathComponent();
        Enumeration children = node.children();
        while (children != null && children.hasMoreElements())
        {
            TreeNode tn = (TreeNode)children.nextElement();
            TreePath tp = path.pathByAddingChild(tn);
            JCheckBox chkBox = (JCheckBox)m_ChkBoxes.get(tn);
            if (chkBox.isSelected() && tn.isLeaf())
            {
                nCount++;
            }
            nCount += getSelImgCount(tp);
        }
        return nCount;
    }
    
    /**
     * Collects the ReferencedSOPInstanceUIDInFile values of checked leaves below path, in
     * depth-first order; leaves without the attribute are left out.
     */
    private synchronized Vector<String> getSelImgUIDs(TreePath path)
    {
        Vector<String> v = new Vector<String>();
        TreeNode node = (TreeNode)path.getLastPathComponent();
        Enumeration children = node.children();        
        while (children != null && children.hasMoreElements())
        {
            TreeNode tn = (TreeNode)children.nextElement();
            TreePath tp = path.pathByAddingChild(tn);            
            JCheckBox chkBox = (JCheckBox)m_ChkBoxes.get(tn);
            if (chkBox != null && chkBox.isSelected() && tn.isLeaf())            
            {
                String uid = getImageInstanceUID((DicomDirectoryRecord)tn);
                if (uid != null)
                    v.add(getImageInstanceUID((DicomDirectoryRecord)tn));
            }
            v.addAll(getSelImgUIDs(tp));            
        }
        return v;
    }
    
    /**
     * Reads the referenced SOP instance UID of a record. It returns an empty string when the
     * attribute is empty, and null when it is missing or the record has no attributes.
     */
    private String getImageInstanceUID(DicomDirectoryRecord ddr)
    {
        AttributeList al = ddr.getAttributeList();
        if (al != null && al.size() > 0)
        {
            UniqueIdentifierAttribute aSOPInstanceUID = (UniqueIdentifierAttribute)al.get(TagFromName.ReferencedSOPInstanceUIDInFile);
            if (aSOPInstanceUID != null)
            {
                return aSOPInstanceUID.getSingleStringValueOrEmptyString();
            }   
        }
        return null;
    }
    
    /**
     * Sets the box of every descendant to bSelected; the box of the node at path itself is left
     * unchanged.
     */
    private void setChildrenSelected(TreePath path, boolean bSelected)
    {
        TreeNode node = (TreeNode)path.getLastPathComponent();
        Enumeration children = node.children();
        while (children != null && children.hasMoreElements())
        {
            TreeNode tn = (TreeNode)children.nextElement();
            TreePath tp = path.pathByAddingChild(tn);
            JCheckBox chkBox = (JCheckBox)m_ChkBoxes.get(tn);
            chkBox.setSelected(bSelected);
            setChildrenSelected(tp, bSelected);
        }        
    }
    
    /**
     * Checks that something is selected, then runs importSelectedImages on a worker thread.
     * Disabling the buttons, handling the results and enabling them again are posted to the EDT in
     * that order, so updateGUI sees the final counts. If no image was stored, the dialog stays
     * open with its buttons enabled again.
     */
    protected void importDicomFiles()
    {
        m_Duplicates = 0;
        m_Error = null;
        m_ImportedImages.clear();
        // An empty selection also marks loading as finished, so isLoadFinished reports true.
        if (this.getSelImgCount(m_Tree.getPathForRow(0)) == 0)
        {
            JOptionPane.showMessageDialog(this, ResImg.T_SELECT_AT_LEAST_ONE, 
                                          this.getTitle(), JOptionPane.ERROR_MESSAGE);
            m_finished = true;
            return;
        }
        // Buttons are disabled during the import, so a second OK cannot start another worker while
        // one runs.
        Runnable disableButtons = new Runnable() 
        { 
            public void run()
            {                    
                if (m_ButtonOK != null) 
                    m_ButtonOK.setEnabled(false);
                if (m_ButtonCancel != null)
                    m_ButtonCancel.setEnabled(false);
            } 
        };
        
        Runnable enableButtons = new Runnable() 
        { 
            public void run()
            {                
                if (m_ButtonOK != null) 
                    m_ButtonOK.setEnabled(true);
                if (m_ButtonCancel != null)
                    m_ButtonCancel.setEnabled(true);
            } 
        };
        
        Runnable updateGUI = new Runnable() 
        { 
            public void run()
            {                
                // Stored images go to the loader, which is sorted and whose overview is refreshed
                // only when at least one image arrived. The viewer constructor passes no loader,
                // so this block is skipped there.
                if (m_ImgLoader != null && m_ImportedImages != null)
                {              
                    // Make a duplicate of the images vector. This avoids
                    // exceptions caused by concurrent attempts to modify
                    // the vector (in processing and in the EDT).
                    Vector<CDecodedImage> importedImages = new Vector<CDecodedImage>(m_ImportedImages);
                    
                    for (CDecodedImage cdimage : importedImages)                        
                        m_ImgLoader.addImage(cdimage);                    
                    
                    if (importedImages.size() > 0)
                    {                     
                        m_ImgLoader.sortData();
                        boolean flushOldImageList = false;
                        m_ImgOverviewListener.refreshImageList(flushOldImageList);
                    }
                }
                
                // The duplicate count is reported only when duplicates were not allowed, since
                // checkUID counts nothing otherwise.
                if (!m_AllowDuplicates.isSelected() && m_Duplicates > 0)
                    JOptionPane.showMessageDialog(DicomDirDlg.this, String.valueOf(m_Duplicates) + " " + ResImg.T_DICOMDIR_DUPLICATES, 
                                                  getTitle(),JOptionPane.INFORMATION_MESSAGE);
                if (m_Error != null)
                {
                    JOptionPane.showMessageDialog(DicomDirDlg.this, m_Error, 
                                                  getTitle(), JOptionPane.ERROR_MESSAGE);                
                }
                // At this point m_FilesWritten holds the worker's count of stored images.
                if (m_FilesWritten > 0)
                {
                    if (!m_IsInViewerMode && m_Error == null)
                        JOptionPane.showMessageDialog(DicomDirDlg.this, ResImg.T_DICOMDIR_IMPORT_SUCCESS,
                                                      getTitle(), JOptionPane.INFORMATION_MESSAGE);
                    cleanUp();
                    DicomDirDlg.this.dispose();
                }
                
                if (m_ProgressMonitor != null)
                    m_ProgressMonitor.close();
            }
        };        
                
        createProgressMonitor(ResImg.T_IMPORT_IMAGES);
        // Each import starts a new 3D path map and a new progress runnable on the 0 to 100 scale.
        m_Imported3DFilePaths = new Hashtable<Integer, String>();
        m_PM_Runnable = createProgressMonitorRunnable(100);       
        
        // Start importing thread
        Thread progressthread = new Thread("ImportDicomDirThread " + RxTimeTools.getDateTimeString()) 
        {
            public void run()
            {
                SwingUtilities.invokeLater( disableButtons );
                // Replaces the per-file progress count with the number of stored images once the
                // import ends.
                m_FilesWritten = importSelectedImages(m_Tree.getPathForRow(0));
                SwingUtilities.invokeLater( updateGUI );
                SwingUtilities.invokeLater( enableButtons );
            }
        };
        progressthread.start();
    }
    
    protected void createProgressMonitor(String text)
    {
        // A 0 to 100 monitor set to pop up without delay; the first value of 1 gives it an update
        // right away.
        m_ProgressMonitor = new ProgressMonitor(this, text, ResImg.L_PLEASE_WAIT, 0, 100);
        m_ProgressMonitor.setMillisToDecideToPopup(0);
        m_ProgressMonitor.setMillisToPopup(0);
        m_ProgressMonitor.setProgress(1);
    }
    
    /**
     * Depth-first list of the resolved file paths of checked leaves. Leaves whose reference is
     * missing or resolves outside the DICOMDIR folder give null and are skipped.
     */
    private LinkedList<String> recurseSelectedFilenames(TreePath path, LinkedList<String> filenames)
    {
        if (filenames == null)
            filenames = new LinkedList<String>();
        
        TreeNode node = (TreeNode)path.getLastPathComponent();
        Enumeration children = node.children();
        while (children != null && children.hasMoreElements())
        {
            TreeNode tn = (TreeNode)children.nextElement();
            TreePath tp = path.pathByAddingChild(tn);
            JCheckBox chkBox = (JCheckBox)m_ChkBoxes.get(tn);
            if (chkBox.isSelected() && tn.isLeaf())
            {
                String filename = getReferencedFileName((DicomDirectoryRecord)tn, parentFilePath);                
                if (filename != null)
                    filenames.add(filename);
            }
            recurseSelectedFilenames(tp, filenames);
        }
        
        return filenames;
    }
    
    /**
     * Out-parameter for isSingleFrameCTImages; importSelectedImages clears both fields before each
     * file.
     */
    private class UIDWrapper
    {
        public String m_SeriesInstanceUID = null;
        public String m_SOPInstanceUID = null;
        
        public UIDWrapper()
        {            
        }
    }
    
    /**
     * Keeps an image loaded during import together with its patient and source path until its
     * series is stored.
     */
    private class CDImageWrapper
    {
        private CDecodedImage m_CDecodedImage = null;
        private CPatient m_CPatient = null;
        private String m_Filename = null;
        
        public CDImageWrapper(CDecodedImage cdimage, 
                              CPatient cpatient,
                              String filename)
        {
            m_CDecodedImage = cdimage;
            m_CPatient = cpatient;
            m_Filename = filename;
        }
        
        public CDecodedImage getCDecodedImage()
        {
            return m_CDecodedImage;
        }
        
        public CPatient getCPatient()
        {
            return m_CPatient;
        }
        
        public String getFilename()
        {
            return m_Filename;
        }
        
        /**
         * Drops the references so the decoded data can be collected once the series is done.
         */
        public void cleanUp()
        {
            m_CDecodedImage = null;
            m_CPatient = null;
            m_Filename = null;
        }
    }
    
    /**
     * Imports the checked files in two phases and returns how many images were stored. Files that
     * qualify as single-frame slices and carry series and SOP instance UIDs are fully loaded and
     * grouped by series; all other files are imported at once. Afterwards each group is stored: a
     * single file on its own, several files either stacked into one multiframe image or imported
     * one by one, depending on the stacking option.
     */
    private int importSelectedImages(TreePath path)
    {        
        int nCount = 0;
        UIDWrapper uidWrapper = new UIDWrapper();
        // Each map includes list of single frame ct-images (list contains wrapper objects)
        // SeriesInstanceUID is used as key
        HashMap<String, LinkedList<CDImageWrapper>> ctimages = new HashMap<String, LinkedList<CDImageWrapper>>();
        // List of seriesInstanceUIDs which shouldn't be stacked.
        LinkedList<String> excludedCTImages = new LinkedList<String>();
        
        LinkedList<String> filenames = recurseSelectedFilenames(path, null);
        boolean stackSingleFrames = m_StackSFCTImages.isSelected();
        
        if (filenames != null && !filenames.isEmpty())
        {
            for (String filename : filenames)
            {
                uidWrapper.m_SeriesInstanceUID = null;
                uidWrapper.m_SOPInstanceUID = null;
                // Loaded with its header only. The same object is handed to
                // importImagePerFileDicom for files that are not grouped, which saves a second
                // header read.
                DcmImage loaded = new DcmImage(true);
                DcmImage.m_DoGarbaceCollection = false;
                if (isSingleFrameCTImages(filename, uidWrapper, loaded) && uidWrapper.m_SeriesInstanceUID != null && uidWrapper.m_SOPInstanceUID != null)      // Single frame images -> save them later.
                {
                    // Once a patient is declined for a series, later slices of that series are
                    // skipped; continue also skips the progress increment below.
                    if (excludedCTImages.contains(uidWrapper.m_SeriesInstanceUID))
                        continue;
                    
                    File file = new File(filename);
                    DcmImage dcmImage = new DcmImage();
                    dcmImage.setProgressMonitor(null);
                    try
                    {
                        dcmImage.loadFile(file);
                    }
                    catch (Exception e)
                    {
                        RxLogWriter.writeLogMsg("DicomDirDlg:importSelectedImages() - problem loading DcmImage for file " + filename, true);
                        RxLogWriter.writeStackTrace(e);
                    }                        
                    CDecodedImage cdimage = dcmImage.getCDImage();
                    CPatient cpatient = dcmImage.getPatient();
                    // A declined patient excludes the whole series, not just this slice.
                    if (!setDICOMPatient(cpatient))                    
                    {
                        excludedCTImages.add(uidWrapper.m_SeriesInstanceUID);
                        continue;
                    }
                    if (cdimage != null)
                    {
                        m_ContainsSF_CT = true;
                        LinkedList<CDImageWrapper> wimages = null;
                        // The image is grouped under its series UID. A slice whose SOP instance
                        // UID is already in the group is not added a second time.
                        CDImageWrapper wimage = new CDImageWrapper(cdimage, dcmImage.getPatient(), filename);
                        // Create new seriesUID wrapper
                        if (!ctimages.containsKey(uidWrapper.m_SeriesInstanceUID))
                        {
                            wimages = new LinkedList<CDImageWrapper>();
                            wimages.add(wimage);
                            ctimages.put(uidWrapper.m_SeriesInstanceUID, wimages);
                        }
                        else
                        {
                            wimages = ctimages.get(uidWrapper.m_SeriesInstanceUID);
                            if (wimages != null)
                            {
                                boolean imageAdded = false;
                                for (CDImageWrapper wimg : wimages)
                                {
                                    CDecodedImage cdi = wimg.getCDecodedImage();
                                    ImageAttrib aSOPInstanceUID = cdi.getCImage().getAttrib(CImage.AT_IMAGE_INSTANCE_UID);    // SOP instance UID
                                    if (aSOPInstanceUID != null && aSOPInstanceUID.getStringValue() != null && 
                                            aSOPInstanceUID.getStringValue().equalsIgnoreCase(uidWrapper.m_SOPInstanceUID))                                    
                                        imageAdded = true;                                    
                                }
                                if (!imageAdded)
                                    wimages.add(wimage);
                            }
                        }
                    }
                    else
                    {
                        RxLogWriter.writeLogMsg("DicomDirDlg:importSelectedImages() - Couldn't get CDecodedImage from DcmImage object", true);
                    }
                }
                else
                {
                    if (importImagePerFileDicom(filename, loaded))
                        nCount++;
                }
                m_FilesWritten++;                    
                SwingUtilities.invokeLater( m_PM_Runnable ); 
            }
        }
        
        Set<String> ctSeriesUIDs = ctimages.keySet();
        Iterator it = ctSeriesUIDs.iterator();
        while (it.hasNext())
        {
            String seriesUID = (String)it.next();
            if (seriesUID != null)
            {
                LinkedList<CDImageWrapper> singleFrameImage = ctimages.get(seriesUID);
                if (singleFrameImage != null)
                {
                    // A single slice needs no stacking and is imported from its file like any
                    // other image.
                    if (singleFrameImage.size() == 1)   // don't stack, save only one image
                    {
                        String filename = singleFrameImage.getFirst().getFilename();
                        if (filename != null)
                        {
                            if (importImagePerFileDicom(filename, null))
                                nCount++;
                        }
                    }
                    else
                    {
                        LinkedList<CDecodedImage> cdimages = new LinkedList<CDecodedImage>();
                        for (CDImageWrapper wimage : singleFrameImage)
                            cdimages.add(wimage.getCDecodedImage());

                        // When stacking, the first slice's patient is used for the multiframe
                        // image, and the stored image counts once per slice. Example: 40 slices
                        // stacked and stored add 40 to the result.
                        if (stackSingleFrames)
                        {                            
                            System.out.println("Creating a multiframe CT image");
                            CPatient cpatient = singleFrameImage.getFirst().getCPatient();
                            CImage cimage = null;
                            try 
                            {
                                cimage = ImageTools.createMFCImageFromSingleFrames(cdimages, cpatient);
                                // Mark object as stacked in viewer
                                if (m_IsInViewerMode)
                                {
                                    ImageAttrib stackedInViewerAttrib = new ImageAttrib();
                                    stackedInViewerAttrib.setAttribType(500);
                                    stackedInViewerAttrib.setIntValue(1);
                                    cimage.replaceAttribute(stackedInViewerAttrib);                                                
                                }
                            }
                            catch (Throwable e) 
                            { 
                                m_Error = e.getMessage();                    
                                RxLogWriter.writeLogMsg("DicomDirDlg:importSelectedImages() - MultiFrame DICOM creation failed - " + e.getMessage(), true); 
                            }
                            if (cimage != null)
                            {
                                CDecodedImage cdimage = new CDecodedImage(cimage);
                                RawImage rawImage= cdimage.getCImage().getRawImage();
                                if (rawImage != null)
                                {

                                    // The middle frame becomes the displayed image: 5 frames give
                                    // (5 + 1) / 2 = 3, and 4 frames give 2.
                                    int nFrame = (rawImage.getNumFrames() + 1) / 2;
                                    BufferedImage bimage = rawImage.getFrameAsBufferedImage(nFrame, 16);
                                    cdimage.setImage(bimage);
                                }
                                if (storeCDImageToDB(cdimage))
                                    nCount += singleFrameImage.size();                                
                            }
                            
                            
                        }
                        else // don't stack, save images separately
                        {
                            for (CDImageWrapper wimage : singleFrameImage)
                            {
                                if (importImagePerFileDicom(wimage.getFilename(), null))
                                    nCount++;
                            }
                        }

                        // Decoded frames and wrappers are released as each group is stored,
                        // freeing memory before the next group.
                        for (CDecodedImage cdimage : cdimages)
                            cdimage.setImage(null);
                        cdimages.clear();
                    }
                    for (CDImageWrapper wimage : singleFrameImage)
                        wimage.cleanUp();                    
                    singleFrameImage.clear();
                }
            }
        }
        m_SF_CTs_Done = true;
        m_finished = true;
        excludedCTImages.clear();
        ctimages.clear();
        filenames.clear();
        return nCount;
    }
    
    /**
     * Loads the file's header into dcmImage and reports whether the file counts as a slice for
     * grouping. It must exist, load, carry a SliceThickness and have one of two fixed SOP class
     * UIDs. On success the series and SOP instance UIDs are copied into imageUIDs when present,
     * and either may stay null.
     */
    private boolean isSingleFrameCTImages(String filename, UIDWrapper imageUIDs, DcmImage dcmImage)
    {
        // Clears the static progress monitor of DcmImage, so loading shows no progress of its own.
        DcmImage.m_ProgressMonitor = null;
        File file = new File(filename);
        if (file.exists())
        {
            try
            {
                dcmImage.loadFile(file);
            }
            catch (Exception ex)
            {
                return false;
            }
            AttributeList al = dcmImage.getAttributeList();
            String slt = Attribute.getSingleStringValueOrNull(al, TagFromName.SliceThickness);
            if (slt == null)
                return false;
            UniqueIdentifierAttribute aSOPClassUID = (UniqueIdentifierAttribute)al.get(TagFromName.SOPClassUID);
            if (aSOPClassUID != null)
            {
                String sopClassUID = aSOPClassUID.getSingleStringValueOrNull();
                if (sopClassUID != null)
                {
                    if (sopClassUID.equalsIgnoreCase("1.2.840.10008.5.1.4.1.1.2") || sopClassUID.equalsIgnoreCase("1.2.840.10008.5.1.4.1.1.4"))
                    {
                        if (imageUIDs != null)
                        {
                            UniqueIdentifierAttribute aSeriesInstanceUID = (UniqueIdentifierAttribute)al.get(TagFromName.SeriesInstanceUID);
                            if (aSeriesInstanceUID != null)
                            {
                                String seriesInstanceUID = aSeriesInstanceUID.getSingleStringValueOrNull();                        
                                imageUIDs.m_SeriesInstanceUID = seriesInstanceUID;
                            }
                            UniqueIdentifierAttribute aSOPInstanceUID = (UniqueIdentifierAttribute)al.get(TagFromName.SOPInstanceUID);
                            if (aSOPInstanceUID != null)
                            {
                                String sopInstanceUID = aSOPInstanceUID.getSingleStringValueOrNull();                        
                                imageUIDs.m_SOPInstanceUID = sopInstanceUID;
                            }
                        }
                        return true;
                    }
                    return false;
                }
                return false;
            }
            return false;
        }        
        return false;
    }
    
    /**
     * Joins the components onto parent one by one with File. Example: parent /media/cd with IMAGES
     * and CT2 gives /media/cd/IMAGES/CT2. With a null parent, the first component starts a
     * relative path.
     */
    private static String buildPathFromParentAndStringArray(String parent,String[] components)
    		{
    	File path = parent == null ? null : new File(parent);
    	for (int i=0; i<components.length; ++i)
    	{
    		path=path==null ? new File(components[i]) : new File(path,components[i]);
    	}
    	return path.getPath();
    }
    
    /**
     * Compares canonical paths, which resolve .. segments and links, and requires the target to
     * begin with the base plus a separator. Example: base /media/cd accepts /media/cd/IMAGES/CT2
     * but refuses /media/cd2/x and /media/cd/../etc/x. Any IOException gives false.
     */
    private static boolean isWithinFolder(String parent, File file)
    {
        try
        {
            String base = new File(parent == null ? "" : parent).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        }
        catch (IOException e)
        {
            return false;
        }
    }
    
    /**
     * Resolves a record's ReferencedFileID against the DICOMDIR folder. It returns null when the
     * record has no attributes or no reference, when reading the values throws, or when the
     * resolved path lies outside the folder; that last case is also logged.
     */
    private static String getReferencedFileName(DicomDirectoryRecord record, String parentFilePath)
    {
        String name = null;
        AttributeList list = record.getAttributeList();
        if (list != null)
        {
            try
            {
                Attribute a = list.get(TagFromName.ReferencedFileID);
                if (a != null)
                {
                    String[] filePath = a.getStringValues();
                    name = buildPathFromParentAndStringArray(parentFilePath,filePath);
                    if (name != null && !isWithinFolder(parentFilePath, new File(name)))
                    {
                        RxLogWriter.writeLogMsg("DicomDirDlg: Referenced file is outside of the DICOMDIR folder: " + name, true);
                        name = null;
                    }
                }
            }
            catch(DicomException e)
            {
            }
        }
        return name;
    }
    
    /**
     * Returns a listener that shows the selected record's attributes in the given scroll pane,
     * hiding the tags in the exclude list for its record type. For a leaf with a loaded preview,
     * that preview is also marked as selected in the image list.
     */
    protected TreeSelectionListener buildTreeSelectionListenerToDisplayAttributesOfSelectedRecord(final JScrollPane attributeBrowserScrollPane)
    {
        return new TreeSelectionListener()
        {
            public void valueChanged(TreeSelectionEvent tse)
            {
                TreePath tp = tse.getNewLeadSelectionPath();
                if (tp != null)
                {
                    Object lastPathComponent = tp.getLastPathComponent();
                    if (lastPathComponent instanceof DicomDirectoryRecord)
                    {
                        DicomDirectoryRecord dirRecord = (DicomDirectoryRecord)lastPathComponent;
                        HashSet includeList = null;
                        HashSet excludeList = chooseExcludeList(dirRecord);
                        AttributeListTableBrowser table = new AttributeListTableBrowser(new PMAttributeListTableModel(dirRecord.getAttributeList(),includeList,excludeList));
                        DataTipManager.get().register(table);
                        attributeBrowserScrollPane.setViewportView(table);
                        if (dirRecord.isLeaf())
                        {
                            String sopInstance = getImageInstanceUID(dirRecord);
                            if (sopInstance != null)
                            {
                                CDecodedImage cdimage = m_PrevImgMap.get(sopInstance);
                                if (cdimage != null)
                                {
                                    m_ImgList.clearSelection();
                                    cdimage.setSelected(true);
                                    m_ImgList.repaint();
                                }
                            }
                        }
                    }
                }
            }
        };
    }
    
    /**
     * Media check. It reads the DICOMDIR without pixel data and accepts it when its
     * MediaStorageSOPInstanceUID starts with a fixed UID prefix; otherwise the image records are
     * checked by the next method. A failure while reading is logged and gives false.
     */
    private boolean isPlanmecaTagFound(String filename)
    {
        boolean isFound = false;        
        try
        {
            AttributeList list = new AttributeList();
            DicomInputStream dis = new DicomInputStream(new BufferedInputStream(new FileInputStream(filename)));
            list.read(dis, TagFromName.PixelData);
            dis.close(); 
            
            Iterator i = list.values().iterator();
            while (i.hasNext())
            {                
                Attribute a = (Attribute)i.next();
                AttributeTag t = a.getTag();
                String value = Attribute.getDelimitedStringValuesOrEmptyString(list, t);
                if (t.equals(TagFromName.MediaStorageSOPInstanceUID) && value.startsWith("2.16.840.1.113669.632.10"))
                {
                    isFound = true;
                    break;                
                }
            }
            if (!isFound)
                isFound = isPlanmecaRootFoundInImages(list);
            return isFound;
        }
        catch (Exception e)
        {
            RxLogWriter.writeLogMsg("DicomDirDlg: isPlanmecaTagFound(): ", e);
            RxLogWriter.writeAllStackTraces();
        }
        return isFound;
    }
    
    
    /**
     * Accepts the list only when at least one IMAGE record has a referenced SOP instance UID and
     * every such UID starts with the fixed prefix; the first UID without it returns false at once.
     * IMAGE records without the attribute or its value are ignored, and a list with none of them
     * gives false.
     */
    private boolean isPlanmecaRootFoundInImages(AttributeList list)
    {
        boolean found = false;
        if (list != null)
        {
            Collection c = list.values();
            Iterator i = c.iterator();
            Attribute a;
            try
            {
                if (i != null)
                {
                    while (i.hasNext())
                    {
                        a = (Attribute)i.next();
                        if (a != null && a.getTag().equals(TagFromName.DirectoryRecordSequence)) 
                        {
                            SequenceAttribute sa = ((SequenceAttribute)a);
                            if (sa != null)
                            {
                                Iterator it = sa.iterator();
                                while (it.hasNext())
                                {
                                    SequenceItem item = (SequenceItem)it.next();
                                    if (item != null)
                                    {
                                        AttributeList sqalist = item.getAttributeList();
                                        Attribute aRecordType = sqalist.get(TagFromName.DirectoryRecordType);
                                        if (aRecordType != null)
                                        {
                                            String type = aRecordType.getSingleStringValueOrEmptyString();
                                            if (type.trim().equalsIgnoreCase("IMAGE"))
                                            {
                                                Attribute aSOPInstanceUID = sqalist.get(TagFromName.ReferencedSOPInstanceUIDInFile);
                                                if (aSOPInstanceUID != null)
                                                {
                                                    String refSOPInstanceUID = aSOPInstanceUID.getSingleStringValueOrNull();                                                    
                                                    if (refSOPInstanceUID != null)
                                                    {
                                                        if (refSOPInstanceUID.trim().startsWith("2.16.840.1.113669.632.10"))                                                        
                                                            found = true;
                                                        else
                                                            return false;
                                                    }
                                                }                                                
                                            }
                                        }
                                    }                                        
                                }
                            }
                        }
                    }
                    return (found == true) ? true : false;
                }
                else
                    return found;
            }
            catch (Exception e)
            {
                RxLogWriter.writeLogMsg("DicomDirDlg: isPlanmecaRootFoundInImages(): ", e);
                RxLogWriter.writeAllStackTraces();
            }
            return found;
        }
        return found;
    }
    
    /**
     * Picks the exclude set by the exact DirectoryRecordType. A missing type uses the default set,
     * and any other type gets null, which shows all tags.
     */
    protected HashSet chooseExcludeList(DicomDirectoryRecord dirRecord)
    {
        HashSet excludeList = null;
        AttributeList list = dirRecord.getAttributeList();
        String directoryRecordType = Attribute.getSingleStringValueOrNull(list,TagFromName.DirectoryRecordType);
        if (directoryRecordType == null)				excludeList = defaultExcludeList;		else
        if (directoryRecordType.equals("PATIENT"))		excludeList = patientExcludeList;		else
        if (directoryRecordType.equals("STUDY"))		excludeList = studyExcludeList;			else
        if (directoryRecordType.equals("SERIES"))		excludeList = seriesExcludeList;		else
        if (directoryRecordType.equals("IMAGE"))		excludeList = imageExcludeList;			else
        if (directoryRecordType.equals("SR DOCUMENT"))	excludeList = srExcludeList;
        return excludeList;
    }
    
    /**
     * The four structural tags are hidden for every record type. Each per-type set is a separate
     * copy, so tags added for one type do not appear for the others.
     */
    protected void createExcludeLists()
    {
        defaultExcludeList = new HashSet();
        defaultExcludeList.add(TagFromName.OffsetOfTheNextDirectoryRecord);
        defaultExcludeList.add(TagFromName.RecordInUseFlag);
        defaultExcludeList.add(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);
        defaultExcludeList.add(TagFromName.DirectoryRecordType);
        patientExcludeList = new HashSet(defaultExcludeList);
        studyExcludeList = new HashSet(defaultExcludeList);
        seriesExcludeList = new HashSet(defaultExcludeList);
        imageExcludeList = new HashSet(defaultExcludeList);
        srExcludeList = new HashSet(defaultExcludeList);
    }
    
    /**
     * Import file found from DICOMDIR-file.
     * 
     * @param filename Path to the file which is to be imported.
     * @return True if import was made successfully.
     */
    private boolean importImagePerFileDicom(String filename, DcmImage dicomImage)
    {
        // Imports one file. Without a preloaded image only the header is read. After the patient
        // check the file is loaded again in full, except in the viewer for type 5, subtype 1
        // images, which keep the header-only object. After storing, the paths of such images are
        // recorded by image ID. The result is true whenever no exception occurs, including when
        // the patient is declined or storing refuses the image.
        try
        {
            File file = new File(filename);
            if (dicomImage == null)
            {
                boolean readOnlyHeader = true;
                dicomImage = new DcmImage(readOnlyHeader);
                dicomImage.setProgressMonitor(null);
                dicomImage.loadFile(file);
            }
            boolean patientOK = setDICOMPatient(dicomImage.getPatient()); 

            if (patientOK)
            {
                Boolean isViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
                boolean skip = false;
                boolean isCBCT = false;
                if (dicomImage.getCDImage() != null)
                    isCBCT = dicomImage.getCDImage().getImageType() == 5 && dicomImage.getCDImage().getImageInfo().getImageSubType() == 1;    // CT, CBCT
                if (isViewer && isCBCT)
                {
                    skip = true;
                    // Dont do anything, Viewer decodes these in smaller chunks to reserve memory
                }
                else
                {
                    // This dicomImage does not have cdecodedimage decoded
                    dicomImage = new DcmImage();
                    dicomImage.setProgressMonitor(null);
                    dicomImage.loadFile(file);
                }
                CDecodedImage cdimage = dicomImage.getCDImage();
                // Create image
                if (!skip)
                {
                    RawImage rawImage = cdimage.getCImage().getRawImage();
                    if (rawImage != null)
                    {
                        // Same middle-frame choice as for stacked series: 7 frames give frame 4.
                        int nFrame = (rawImage.getNumFrames() + 1) / 2;
                        BufferedImage bimage = rawImage.getFrameAsBufferedImage(nFrame, 16);
                        cdimage.setImage(bimage);           
                    }
                    else if (isViewer)
                    {
                        // regular image.. get bufferedimage for viewer
                        BufferedImage bimage = dicomImage.getImage();
                        TransferImage transferImage = new TransferImage(bimage);
                        cdimage.getCImage().setTransferImage(transferImage);
                    }
                    else if (cdimage.getCImage().getArrImage() == null)
                    {
                        // Images with neither raw data nor a byte array take the whole file as
                        // their image bytes.
                        byte[] arrImage = FileTools.readAsBytes(file);
                        cdimage.getCImage().setImageArr(arrImage);
                    }
                }
                
                storeCDImageToDB(cdimage);
                
                ImageInfo imageInfo = cdimage.getImageInfo();
                // The image ID is read after storing, so it reflects the contents updated by the
                // insert.
                if (imageInfo.getImageType() == 5 && imageInfo.getImageSubType() == 1)    // CT, CBCT
                {
                    int imageID = imageInfo.getImageID();
                    m_Imported3DFilePaths.put(imageID, filename);
                }
            }
            return true;
        }
        catch (FileNotFoundException fnfe)
        {
            RxLogWriter.writeLogMsg("DicomDirDlg:importImagePerFileDicom: File Not Found: " + filename + " - " + fnfe.getMessage(), true);
            m_Error = ResImg.E_DICOMDIR_FILE_NOT_FOUND + " " + filename;            
            return false;
        }   
        catch (Exception e)
        {
            e.printStackTrace(System.out);
            RxLogWriter.writeLogMsg("DicomDirDlg:importImagePerFileDicom - Tried to save file: " + filename + " - " + e.getMessage(), true);            
            m_Error = ResImg.E_IMPORT_DICOMDIR;            
            return false;
        }
    }
    
    /**
     * Resolves the image's patient against the server and sets m_CPatient to it; without patient
     * import everything is accepted. An existing person is looked up by external and other ID,
     * then by name and birth date, and the first match is used. Declined patients are skipped,
     * deleted ones restored, inactivated ones reactivated and active ones accepted; the last two
     * are confirmed first when prompting is on and the patient is new to this run. An unknown
     * person is inserted. Returns false when skipped or when a step fails.
     */
    private boolean setDICOMPatient(CPatient cpatient)
    {  
        try
        {
            if (!m_ImportPatients)       // Patient data is not imported
            {
                return true;
            }   
            CPatient patient = cpatient;
            Person person = patient.getPerson();
            if (ResTools.personExists(this, m_ResourceProxy, person, false))
            {
                LinkedList<Person> persons = null;
                persons = ResTools.findPersonByExtID(m_ResourceProxy, person.getExternalID(), person.getOtherID());
                if (persons == null)
                    persons = ResTools.findPersonByNameAndBirthDate(m_ResourceProxy, person);
                // When no match is found, m_CPatient keeps its previous value and the image is
                // still accepted.
                if (persons != null)
                {
                    patient.setPerson(persons.getFirst());
                    String personID = String.valueOf(patient.getPersonID());
                    // A patient declined earlier is skipped silently for all later images.
                    if (m_ExcludedPatients.indexOf(personID) >= 0)
                        return false;   // Skip this patient
                    if (ResTools.isPatientDeleted(m_ResourceProxy, patient.getPersonID()))
                    {
                        if (!m_IncludedPatients.contains(personID))
                            m_IncludedPatients.add(personID);
                        // Restore this patient from the recycle bin
                        ResTools.undeletePatient(m_ResourceProxy, patient.getPersonID(), 
                                                 m_CUser.getPersonID());
                    }
                    else if (ResTools.isPatientInactivated(m_ResourceProxy, 
                                                           patient.getPersonID()))
                    {
                        if (!m_IncludedPatients.contains(personID) && m_PromptOnExisting.isSelected())
                        {
                            if (JOptionPane.showConfirmDialog(this, ResResource.L_PATIENT + " " + 
                                                              patient.getLastName() + ", " + 
                                                              patient.getFirstName() + " (" + 
                                                              String.valueOf(patient.getExternalID()) + ") " +
                                                              ResImg.T_DICOMDIR_CONFIRM_IMPORT, 
                                                              ResImg.L_EXPORT_DICOMDIR, JOptionPane.YES_NO_OPTION, 
                                                              JOptionPane.QUESTION_MESSAGE) == JOptionPane.NO_OPTION)
                            {
                                m_ExcludedPatients.add(personID);
                                return false;   // Skip this patient
                            }                                
                        }
                        if (!m_IncludedPatients.contains(personID))
                            m_IncludedPatients.add(personID);
                        // Restore this patient
                        ResTools.reactivatePatient(m_ResourceProxy, 
                                                   patient.getPersonID(), m_CUser.getPersonID());
                    }
                    else
                    {
                        if (!m_IncludedPatients.contains(personID) && m_PromptOnExisting.isSelected())
                        {
                            if (JOptionPane.showConfirmDialog(this, ResResource.L_PATIENT + " " + 
                                                              patient.getLastName() + ", " + 
                                                              patient.getFirstName() + " (" + 
                                                              String.valueOf(patient.getExternalID()) + ") " + 
                                                              ResImg.T_DICOMDIR_CONFIRM_IMPORT,
                                                              ResImg.L_EXPORT_DICOMDIR, JOptionPane.YES_NO_OPTION, 
                                                              JOptionPane.QUESTION_MESSAGE) == JOptionPane.NO_OPTION)
                            {
                                m_ExcludedPatients.add(personID);
                                return false;   // Skip this patient
                            }                                
                            else
                                m_IncludedPatients.add(personID);
                        }
                    }
                    m_CPatient = patient;
                }
                return true;
            }
            try
            {
                if (person.getLanguageID() == null)
                    person.setLanguageID(RxSettings.getGS(60, ""));    // default patient language
                m_CPatient = m_ResourceProxy.insertCPatient(patient);                
                // The inserted patient counts as accepted, so later images of it bring no prompt.
                m_IncludedPatients.add(String.valueOf(m_CPatient.getPersonID()));
                return true;
            }
            catch (Throwable ex)
            {
                String strCaption, strMsg;
                if (m_CPatient == null)
                    strCaption = ResResource.E_INSERT_PATIENT;
                else
                    strCaption = ResResource.E_UPDATE_PATIENT;
                RxLogWriter.writeLogMsg(strCaption, ex);
                strMsg = strCaption + "\n" + ex.getMessage();
                ex.printStackTrace();
                JOptionPane.showMessageDialog(this, strMsg , strCaption, JOptionPane.ERROR_MESSAGE);
            }
            return false;
        }
        catch (Exception e)
        {            
            RxLogWriter.writeLogMsg("DicomDirDlg:storeCDImageToDB - Tried to setup patient for DICOMDIR - " + e.getMessage(), true);            
            m_Error = ResImg.E_IMPORT_DICOMDIR ;            
            return false;
        }
    }
    
    /**
     * Stores one image unless it is refused as a duplicate; stored images are collected for
     * updateGUI.
     */
    private boolean storeCDImageToDB(CDecodedImage cdimage)
    {
        CDecodedImage cdImage = cdimage;
        if (!checkUID(cdImage))
        {            
            return false;
        }
        if (!saveImageToDB(cdImage))
            return false;
        m_ImportedImages.add(cdImage);
        return true;
    }
    
    /**
     * Reports whether the image may be stored. With duplicates allowed, or with no SOP instance
     * UID, it may. Otherwise the server is asked for attributes of type 3 with this UID, and any
     * hit counts as a duplicate and refuses the image. A failing query shows an error and also
     * refuses it.
     */
    private boolean checkUID(CDecodedImage cdImage)
    {
        if (m_AllowDuplicates.isSelected()) // duplicate images are allowed
            return true;
        try
        {
            String uid = cdImage.getCImage().getStringAttrib(CImage.AT_IMAGE_INSTANCE_UID);    // SOP instance UID
            if (uid == null || uid.length() <= 0)
                return true;
            
            ImageAttrib attrib = new ImageAttrib();
            attrib.setAttribType(3);
            attrib.setStringValue(uid);
            
            LinkedList<ImageAttrib> attribs = m_ImagingProxy.selectImageAttrib(attrib);
            if (attribs != null && attribs.size() > 0)
            {
                m_Duplicates++;
                return false;
            }                  
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, ResImg.E_DICOM_CHECK + "\n" + e.getMessage(), 
                                          this.getTitle(), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }
    
    /**
     * Completes the image metadata and inserts the image for m_CPatient. A missing patient,
     * operator, date, time and source are filled in, the bit depth is recomputed, and a negative
     * image type refuses the image. Only images with ID 0 are inserted, so one already stored is
     * not inserted again. With no m_CPatient nothing is saved and true is returned.
     */
    private boolean saveImageToDB(CDecodedImage cdImage)
    {
        if (m_CPatient != null)
        {            
            this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            CImage cimage = cdImage.getCImage();
            cimage.resetShapes();
            ImageInfo imageInfo = cimage.getImageInfo();    
            if (m_CPatient != null && imageInfo.getPatientID() == 0)
                imageInfo.setPatientID(m_CPatient.getPerson().getPersonID());
            if (m_CUser != null)
            {
                imageInfo.setUpdatedBy(m_CUser.getPersonID());
                cimage.replaceAttribute(23, m_CUser.getPersonID());    // updated by
                if (imageInfo.getOperatorID() < 1)
                    imageInfo.setOperatorID(m_CUser.getPersonID());
            }

            int nType = cdImage.getImageType();                

            if (nType < 0)
            {
                this.setCursor(Cursor.getDefaultCursor());
                return false;
            }
            
            imageInfo.setImageType(nType);
            
            if (imageInfo.getImageDate() == 0)
                imageInfo.setImageDate(RxTimeTools.getDateInt());
            if (imageInfo.getImageTime() == 0)
                imageInfo.setImageTime(RxTimeTools.getTimeInt());

            imageInfo.setBitDepth(ImageTools.getBitDepth(cdImage.getOrigImage()));
            if (imageInfo.getImageSource() == 0)
                imageInfo.setImageSource(3);    // imported

            try
            {
                if (cdImage.getImageID() == 0)
                {
                    boolean returnData = false;                
                    imageInfo.setUpdatedBy(m_CUser.getPersonID());
                    cdImage.getCImage().getRawImage();                
                    
                    // Raw data is sent to the server only with type 5 images; for all others it is
                    // dropped before the insert.
                    if (nType != 5)
                    {
                        // Raw image is kept only for CT images
                        cdImage.getCImage().setRawImage(null);       
                    }                
                    CStudy cstudy = null;
                    CImage savedImage = m_ImagingProxy.insertImage(m_CPatient, cstudy, cimage, cimage.getArrImage(), m_ClientWsID, returnData);
                    
                    cimage = cdImage.getCImage();                    
                    // The local image takes over the contents returned by the server, and its byte
                    // array is then reset.
                    cimage.updateContents(savedImage);                    
                    cimage.resetImageArr();
                }
            }

            catch (Throwable ex)
            {
                this.setCursor(Cursor.getDefaultCursor());
                ex.printStackTrace();
                JOptionPane.showMessageDialog(this, ResImg.E_DATABASE + " " + ex.getMessage(), this.getTitle(),
                                              JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        this.setCursor(Cursor.getDefaultCursor());
        return true;   
    }
    
    @Override
    public final void onOK() {}
    
    /**
     * Recursively enables or disables every button inside the container, descending into all
     * nested containers. The class checks by name amount to instanceof tests for AbstractButton
     * and Container.
     */
    private void setContainerEnabledMode(Container c, boolean bEnabled)
    {
        Component[] comps = c.getComponents();
        try
        {
            for (int i = 0; i < comps.length; ++i)
            {            
                if ((Class.forName("javax.swing.AbstractButton")).isInstance(comps[i]))
                {                
                    comps[i].setEnabled(bEnabled);
                }
                if (Class.forName("java.awt.Container").isInstance(comps[i]))
                {
                    setContainerEnabledMode((Container)comps[i], bEnabled);
                }
            }
        }
        catch (Exception e)
        {
            RxLogWriter.writeLogMsg("DicomDirDlg: setContainerEnabledMode: ", e);
            e.printStackTrace();
        }
    }
    
    /**
     * Exports images from the imported patients and creates new dicomdir-file.
     */
    private void exportDicomDir()
     {
        // Runs the export on a worker thread; the viewer options are read into finals first. With
        // a viewer option the DICOMDIR and image part fills the bar to 50 and ExportTools
        // continues from there. When burning or writing an ISO, everything goes into a temporary
        // viewer folder that is cleared before and deleted after. The dispose runnable closes the
        // monitor and the dialog, then shows the error or the success message.
        Runnable disposeExportDlg = new Runnable()
        { 
            public void run()
            {
                if (m_ProgressMonitor != null)
                    m_ProgressMonitor.close();
                dispose(); 
                
                if (m_Error != null)
                {
                    JOptionPane.showMessageDialog(DicomDirDlg.this, m_Error, ResImg.E_EXPORT_DICOMDIR, JOptionPane.ERROR_MESSAGE);                                    
                }
                else
                    JOptionPane.showMessageDialog(DicomDirDlg.this, ResImg.T_DICOMDIR_EXPORT_SUCCESS,
                                                  getTitle(), JOptionPane.INFORMATION_MESSAGE);
            }
        };

        final boolean exportWithViewerToISO = m_CbExportWithViewerToISO.isSelected();
        final boolean burnWithViewer = m_CbBurnWithViewer.isSelected();
        final boolean exportViewer = m_CbExportViewer.isSelected();
        final boolean writeInfoFile = exportViewer || burnWithViewer || exportWithViewerToISO;
        
        if (burnWithViewer && !RxBurner.isBurnerAvailable())
        {
            JOptionPane.showMessageDialog(this, ResImg.MSG_BURN_NOT_SUPPORTED, getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }

        // How much the progress bar is increased by Runnable
        if (!burnWithViewer && !exportWithViewerToISO && !exportViewer)
            m_PM_Runnable = createProgressMonitorRunnable(100);
        else
            m_PM_Runnable = createProgressMonitorRunnable(50);
        
        createProgressMonitor(ResImg.T_EXPORT_IMAGES);
        
        // Start exporting thread
        Thread progressthread = new Thread("ExportDicomDirThread " + RxTimeTools.getDateTimeString()) 
        {
            public void run()
            {
                boolean downloadViewerFiles = burnWithViewer || exportViewer || exportWithViewerToISO;
                String TEMP_DIR = FileTools.getTempDir() + "viewer/";
                try
                {
                    String basePath, dicomFileName;
                    
                    if (!burnWithViewer && !exportWithViewerToISO)
                    {
                        dicomFileName = m_DicomDirFile.getText();             
                        basePath = new File(dicomFileName).getParent();
                    }
                    else                    
                    {
                        // Store dicomdir only in tempfolder if we are burning or creating an ISO image
                        File tempDir = new File(TEMP_DIR);
                        tryDeleteTempFolder(TEMP_DIR);                
                        if (!tempDir.exists())
                                tempDir.mkdirs();
                        basePath = TEMP_DIR;
                        dicomFileName = basePath + "DICOMDIR";
                    }
                    System.out.println("Exporting dicomdir to: " + basePath + " with dicomname: " + dicomFileName);
                    // Anonymizing must run before createExportableAttributeList, because it stores
                    // each patient's anonymizing index in m_ImageFiles, and saveDicomImage reads
                    // that index while the new list is built.
                    if (m_AnonymizeFile != null && m_AnonymizeFile.isSelected())
                        anonymizeDirectoryFile(m_List);
                    createExportableAttributeList(basePath, writeInfoFile);
                    // Written with file meta information in explicit VR little endian, the same
                    // transfer syntax used in createDicomDirHeader.
                    m_List.write(dicomFileName, "1.2.840.10008.1.2.1", true, true);                                        
                    
                    // Viewer export continues the bar from 75 to 100, while ISO and burn continue
                    // it from 50 to 100.
                    if (exportViewer)
                    {
                        ExportTools.exportWithViewer(DicomDirDlg.this, basePath, 
                                                     m_App, m_ProgressMonitor, 75, 100);
                    }
                    else if (exportWithViewerToISO)
                    {
                        ExportTools.exportWithViewerToISO(DicomDirDlg.this, m_ISOImageFileTF.getText().trim(), 
                                                          basePath, m_App, m_ProgressMonitor, 50, 100);
                    }
                    else if (burnWithViewer)
                    {
                        ExportTools.exportWithViewerAndBurn(DicomDirDlg.this, basePath,
                                                            m_App, m_ProgressMonitor, 50, 100);                        
                    }
                    

                    SwingUtilities.invokeLater( disposeExportDlg );
                }
                catch (Exception e)
                {
                    m_Error = e.getMessage();
                    e.printStackTrace();
                    SwingUtilities.invokeLater( disposeExportDlg );                    
                }
                // Temporary files are removed only for ISO and burn, where the export went to the
                // temporary folder.
                if (burnWithViewer || exportWithViewerToISO)
                    tryDeleteTempFolder(TEMP_DIR);
            }
        };
        progressthread.start();
    }
    
    /**
     * Replaces PatientName and PatientID in every directory record with numbered anonymous values,
     * and shifts the stored offsets by the accumulated change in value length. The index grows
     * with each PATIENT record, starting at 1, and IMAGE records pass it to their ImageWrapper.
     * Errors are stored in m_Error and logged.
     */
    private void anonymizeDirectoryFile(AttributeList list)
    {
        if (list != null)
        {
            
            int offsetSubtraction = 0; 
            int lastRecordOffset = 0;
            int index = 0;
            
            Collection c = list.values();
            Iterator i = c.iterator();
            Attribute a;
            try
            {
                if (i != null)
                {
                    while (i.hasNext())
                    {
                        a = (Attribute)i.next();
                        if (a != null && a.getTag().equals(TagFromName.DirectoryRecordSequence)) 
                        {
                            SequenceAttribute sa = ((SequenceAttribute)a);
                            if (sa != null)
                            {
                                Iterator it = sa.iterator();
                                while (it.hasNext())
                                {
                                    SequenceItem item = (SequenceItem)it.next();
                                    if (item != null)
                                    {
                                        AttributeList sqalist = item.getAttributeList();
                                        Attribute aRecordType = sqalist.get(TagFromName.DirectoryRecordType);
                                        if (aRecordType != null)
                                        {
                                            String type = aRecordType.getSingleStringValueOrEmptyString();
                                            if (type.trim().equalsIgnoreCase("PATIENT"))
                                            {
                                                // The change counted since the last PATIENT record
                                                // restarts here, so at the end it holds only the
                                                // change made at or after the last patient record.
                                                lastRecordOffset = 0;
                                                index++;
                                            }
                                            else if (type.trim().equalsIgnoreCase("IMAGE"))
                                            {
                                                Attribute aFileName = sqalist.get(TagFromName.ReferencedFileID);
                                                if (aFileName != null)
                                                {
                                                    String filename = String.join(File.separator, aFileName.getStringValues());
                                                    if (filename != null)
                                                    {
                                                        ImageWrapper imgWrapper = m_ImageFiles.get(filename);
                                                        if (imgWrapper != null)
                                                            imgWrapper.setAnonymizingIndex(index);
                                                    }
                                                }
                                            }
                                        }
                                        Attribute aPatientName = sqalist.get(TagFromName.PatientName);
                                        if (aPatientName != null)
                                        {
                                            // Padded lengths are taken before and after, so the
                                            // difference is exactly the number of bytes the record
                                            // loses or gains. Example: a 12-byte name replaced by
                                            // a 10-byte one adds 2 to offsetSubtraction, and every
                                            // later offset moves back by 2.
                                            long offset = aPatientName.getPaddedVL();
                                            offsetSubtraction += offset;
                                            lastRecordOffset += offset;
                                            
                                            aPatientName.removeValues();
                                            aPatientName.addValue(DcmConstants.DCM_ANONYMOUS_PATIENT_NAME_PREFIX + String.valueOf(index) + "^^^^");
                                            offset = aPatientName.getPaddedVL();
                                            offsetSubtraction -= offset;
                                            lastRecordOffset -= offset;
                                        }
                                        Attribute aPatientID = sqalist.get(TagFromName.PatientID);
                                        if (aPatientID != null)
                                        {
                                            long offset = aPatientID.getPaddedVL();
                                            offsetSubtraction += offset;
                                            lastRecordOffset += offset;
                                            
                                            aPatientID.removeValues();
                                            aPatientID.addValue(DcmConstants.DCM_ANONYMOUS_PATIENT_ID_PREFIX + String.valueOf(index));
                                            offset = aPatientID.getPaddedVL();
                                            offsetSubtraction -= offset;
                                            lastRecordOffset -= offset;
                                        }
                                        Attribute aNextOffset = sqalist.get(TagFromName.OffsetOfTheNextDirectoryRecord);
                                        if (aNextOffset != null)
                                        {
                                            // An offset of 0 means there is no next record and
                                            // stays 0. Other offsets move back by all change so
                                            // far, including this record's own, since their target
                                            // follows this record.
                                            long offset = aNextOffset.getSingleLongValueOrDefault(0);
                                            if (offset > 0)
                                            {
                                                offset = offset - offsetSubtraction;
                                                sqalist.remove(TagFromName.OffsetOfTheNextDirectoryRecord);
                                                aNextOffset = new UnsignedLongAttribute(TagFromName.OffsetOfTheNextDirectoryRecord);
                                                aNextOffset.addValue(offset);
                                                sqalist.put(aNextOffset);
                                            }
                                        }
                                        Attribute aLowerOffset = sqalist.get(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);
                                        if (aLowerOffset != null)
                                        {
                                            long offset = aLowerOffset.getSingleLongValueOrDefault(0);
                                            if (offset > 0)
                                            {
                                                offset = offset - offsetSubtraction;
                                                sqalist.remove(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);
                                                aLowerOffset = new UnsignedLongAttribute(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);
                                                aLowerOffset.addValue(offset);
                                                sqalist.put(aLowerOffset);
                                            }
                                        }
                                    }                                        
                                }
                            }
                        }
                    }
                }
                // The root's last-record offset points at the last patient record, which moves
                // only by the change made before it: the total minus the change from that record
                // onwards. Example: two patients shrinking by 4 bytes each give 8 - 4 = 4.
                Attribute aLastRecord = list.get(TagFromName.OffsetOfTheLastDirectoryRecordOfTheRootDirectoryEntity);
                if (aLastRecord != null)
                {
                    long offset = aLastRecord.getSingleLongValueOrDefault(0);
                    if (offset > 0)
                    {
                        offset = offset - (offsetSubtraction - lastRecordOffset);
                        list.remove(TagFromName.OffsetOfTheLastDirectoryRecordOfTheRootDirectoryEntity);
                        aLastRecord = new UnsignedLongAttribute(TagFromName.OffsetOfTheLastDirectoryRecordOfTheRootDirectoryEntity);
                        aLastRecord.addValue(offset);
                        list.put(aLastRecord);
                    }
                }
            }
            catch (Exception e)
            {
                m_Error = e.getMessage();
                RxLogWriter.writeLogMsg("DicomDirDlg: anonymizeDirectoryFile: Clearing person information failed", e);
            }
        }
    }
    
    /**
     * Deletes the folder's files if the folder exists; failures are only logged.
     */
    private void tryDeleteTempFolder(String folderName)
    {
        try
        {
            File fFolder = new File(folderName);
            if (fFolder.exists())
                FileTools.deleteAllFiles(fFolder);
        }
        catch (Exception e)
        {
            RxLogWriter.writeLogMsg("DicomDirDlg: Export: tryDeleteTempFolder: foldername: " + folderName, e);
        }        
    }
    
    /**
     * Builds the export list afresh: the header, a first-record offset equal to the header length
     * less 8, the checked records appended by addDicomDirItem, and finally the filled sequence.
     * Errors are logged and leave whatever had been built.
     */
    private void createExportableAttributeList(String folderToSave, boolean writeInfoFile)
    {
        m_List = createDicomDirHeader();       // contains sequence attribute (yet empty)
        m_SequenceAt = new SequenceAttribute(TagFromName.DirectoryRecordSequence);
        m_Offset = getAttributeListLength(m_List, true) - 8;
        try
        {
            Attribute aFirstRecord = new UnsignedLongAttribute(TagFromName.OffsetOfTheFirstDirectoryRecordOfTheRootDirectoryEntity);
            aFirstRecord.addValue(m_Offset);
            m_List.remove(TagFromName.OffsetOfTheFirstDirectoryRecordOfTheRootDirectoryEntity);
            m_List.put(aFirstRecord);
            addDicomDirItem(m_Tree.getPathForRow(0), folderToSave, writeInfoFile);
            // Put sequence attribute which contains all directory records to header
            m_List.put(m_SequenceAt);
        }
        catch (Exception e)
        {            
            RxLogWriter.writeLogMsg("DicomDirDlg: createExportableAttributeList", e);
            e.printStackTrace();
        }
    }
    
    /**
     * Recursively add all selected records to the directory record sequence and save the selected images
     * @param path
     * @param saveRootPath
     * @param writeInfoFile
     */
    private void addDicomDirItem(TreePath path, String saveRootPath, boolean writeInfoFile)
    {
        // Appends the records below path in depth-first order and writes each image file along the
        // way. The path count gives the level: 2 patient, 3 study, 4 series, 5 image. Levels above
        // images are skipped when no checked image lies below them; images are skipped when
        // unchecked. Each record's next-record offset is set once its next written sibling is
        // known, and set to 0 for the last one; errors go to m_Error.
        TreeNode tn = null;
        TreeNode previous = null;
        TreePath tp = null;
        TreePath prevPath = null;
        int nDirOffset = 0;
        if (path == null)
            return;
        
        TreeNode node = (TreeNode)path.getLastPathComponent();
        Enumeration children = node.children();
        try
        {
            while (children != null && children.hasMoreElements())
            {
                // By now m_Offset has passed the previous sibling's whole subtree, so it is
                // exactly where the next written record starts. If that record is then skipped,
                // the next pass sets the value again.
                if (previous != null)
                {
                    DicomDirectoryRecord ddr = (DicomDirectoryRecord)previous;
                    AttributeList list = ddr.getAttributeList();
                    Attribute aNextOffset = new UnsignedLongAttribute(TagFromName.OffsetOfTheNextDirectoryRecord);
                    list.remove(TagFromName.OffsetOfTheNextDirectoryRecord);
                    aNextOffset.addValue(m_Offset);
                    list.put(aNextOffset);
                }
                tn = (TreeNode)children.nextElement();
                tp = path.pathByAddingChild(tn);
                
                // Do not include child-nodes if no images was selected
                if (tp.getPathCount() < 5)         // exclude series from non-selected images
                {
                    if (getSelImgCount(tp) == 0)    // skip if no images below are selected
                        continue;                    
                }
                JCheckBox chkBox = (JCheckBox)m_ChkBoxes.get(tn);
                if (tp.getPathCount() == 5) //Image nodes
                {
                    if (chkBox != null && !chkBox.isSelected()) //Skip this node if not selected
                        continue;
                }
                
                DicomDirectoryRecord ddr = (DicomDirectoryRecord)tn;
                ((SequenceAttribute)m_SequenceAt).addItem(ddr.getAttributeList());
                // A path count of 2 means this is a top-level patient record. Each written
                // patient moves the root directory's last-record offset to its own position.
                if (tp.getPathCount() == 2)
                {
                    Attribute aLastRecord = new UnsignedLongAttribute(TagFromName.OffsetOfTheLastDirectoryRecordOfTheRootDirectoryEntity);
                    aLastRecord.addValue(m_Offset);
                    m_List.remove(TagFromName.OffsetOfTheLastDirectoryRecordOfTheRootDirectoryEntity);
                    m_List.put(aLastRecord);
                }
                // Offsets are set after measuring, but an unsigned long value always keeps its 4
                // bytes, so the measured length stays valid. Example: a 120-byte record at offset
                // 400 moves m_Offset to 400 + 120 + 16 = 536.
                nDirOffset = getAttributeListLength(ddr.getAttributeList(), false) + ITEM_TAGS_OFFSET; 
                m_Offset += nDirOffset;
                //Set lower levels offset ==> always points first child node(or 0 if no child nodes)
                if (tn.getChildCount() > 0)                  // has child nodes
                {
                    AttributeList list = ddr.getAttributeList();
                    Attribute aLowerOffset = new UnsignedLongAttribute(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);
                    list.remove(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);
                    // The first child is written right after its parent, so the current m_Offset
                    // is where that child starts.
                    aLowerOffset.addValue(m_Offset);
                    list.put(aLowerOffset);
                }
                if (tp.getPathCount() == 5)          // is image record
                {
                    // The referenced path joined with the platform separator matches the keys of
                    // m_ImageFiles.
                    CodeStringAttribute refFile = (CodeStringAttribute)ddr.getAttributeList().get(TagFromName.ReferencedFileID);
                    if (refFile != null)
                        saveDicomImage(String.join(File.separator, refFile.getStringValues()), saveRootPath, writeInfoFile);
                }
                previous = tn;
                prevPath = tp;
                addDicomDirItem(tp, saveRootPath, writeInfoFile);
            }
            if (previous != null)                // last record on this level
            {
                DicomDirectoryRecord ddr = (DicomDirectoryRecord)previous;
                AttributeList list = ddr.getAttributeList();
                Attribute aNextOffset = new UnsignedLongAttribute(TagFromName.OffsetOfTheNextDirectoryRecord);
                list.remove(TagFromName.OffsetOfTheNextDirectoryRecord);
                aNextOffset.addValue(0);
                list.put(aNextOffset);
            } 
        }
        catch (Exception e)
        {
            m_Error = e.getMessage();
            RxLogWriter.writeLogMsg("DicomDirDlg:addDicomDirItem - " + e.getMessage(), true);
        }
    }
    
    /**
     * Measures a list by serializing it in memory in explicit VR little endian; bIncHeader decides
     * whether the file meta information is written too. Returns 0 when writing fails.
     */
    private int getAttributeListLength(AttributeList list, boolean bIncHeader)
    {
        int length = 0;
        try
        {             
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            list.write(dos, "1.2.840.10008.1.2.1", bIncHeader, true);
            length = dos.size();
            dos.close();
            baos.close();
        }
        catch (Exception e)
        {
            RxLogWriter.writeLogMsg("DicomDirDlg:getAttributeListLength - " + e.getMessage(), true);
        }
        return length;
    }
    
    /**
     * Header of an empty DICOMDIR: file meta information with a new instance UID, FileSetID
     * DICOMDIR, first and last record offsets of 0 as placeholders, a consistency flag of 0, and
     * an empty record sequence that m_SequenceAt now refers to. Returns null if an attribute
     * cannot be built.
     */
    private AttributeList createDicomDirHeader()
    {
        AttributeList al = new AttributeList();
        try
        {
            // Media Storage Directory SOP class, explicit VR little endian
            FileMetaInformation.addFileMetaInformation(al, "1.2.840.10008.1.3.10", DicomTools.generateUID(1), "1.2.840.10008.1.2.1", m_ClientAeTitle);
            Attribute aFileSetId = new CodeStringAttribute(TagFromName.FileSetID);
            aFileSetId.addValue("DICOMDIR");
            al.put(aFileSetId);
            Attribute aFirstRecord = new UnsignedLongAttribute(TagFromName.OffsetOfTheFirstDirectoryRecordOfTheRootDirectoryEntity);
            aFirstRecord.addValue(0);
            al.put(aFirstRecord);
            Attribute aLastRecord = new UnsignedLongAttribute(TagFromName.OffsetOfTheLastDirectoryRecordOfTheRootDirectoryEntity);
            aLastRecord.addValue(0);
            al.put(aLastRecord);
            Attribute aConsistency = new UnsignedShortAttribute(TagFromName.FileSetConsistencyFlag);
            aConsistency.addValue(0);
            al.put(aConsistency);
            Attribute aSequence = new SequenceAttribute(TagFromName.DirectoryRecordSequence);
            al.put(aSequence);
            m_SequenceAt = aSequence;
            return al;
        }
        catch (DicomException de)
        {
            RxLogWriter.writeLogMsg("DicomDirDlg:createDicomDirHeader - " + de.getMessage(), true);
            return null;
        }
    }

    /**
     * Called with the chosen patients by the patient selection dialog and by the constructor. A
     * first pass counts each patient's images without surface scans and collects notes on patients
     * with no images or only archived ones; if none can be added, it only shows the notes. A
     * second pass appends patient, study, series and image records to m_List and starts a preview
     * loader per patient. The tree is then rebuilt and the notes are shown.
     */
    @Override
    public void processPatientSelection(LinkedList<CPatient> patients)
    {        
        new DicomDirectoryRecordFactory();
        int nPatientsToAdd = 0;
        LinkedList<String> msgList = new LinkedList<String>();
        
        try 
        {
            this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));	               
            m_ProgressMonitor = new ProgressMonitor(this, ResImg.T_EXPORT_IMAGES, ResImg.L_PLEASE_WAIT, 0, 100);
            m_ProgressMonitor.setMillisToDecideToPopup(1);
            m_ProgressMonitor.setMillisToPopup(1);
            m_ProgressMonitor.setProgress(1);
            
            if (m_ProgressMonitor == null)
                m_ProgressMonitor.setProgress(1);
            
            int currentPatient = 0;
            for (CPatient p : patients)
            {
                if (m_ProgressMonitor.isCanceled())
                {
                    System.out.println("processPatientSelection canceled!");
                    break;
                }
                
                if (m_ProgressMonitor != null)
                    m_ProgressMonitor.setProgress((int)((currentPatient / (double)patients.size()) * 90.0 * 2.0));
                // First of all get all the image records from database and check that there's at least one image saved in database AND possibly in longtermarchive
                if (m_AddedPatients.contains(String.valueOf(p.getPersonID())))
                    continue;
                currentPatient++;
                ImageInfo ii = new ImageInfo();
                ii.setPatientID(p.getPersonID());
                // The first count includes archived images and the second only those held in the
                // database, so their difference is the number in the archive.
                int allImgCount = m_ImagingProxy.getImageCount(ii, true, false);		// get images which includes lta-images or original images
                int notInArchiveCount = m_ImagingProxy.getImageCount(ii, false, false);              
                
                // Surface scans are excluded
                ii.setImageType(8);
                int surfaceScanCount = m_ImagingProxy.getImageCount(ii, false, false);
                ii.setImageType(9);
                surfaceScanCount += m_ImagingProxy.getImageCount(ii, false, false);
                allImgCount -= surfaceScanCount;
                notInArchiveCount -= surfaceScanCount;
                if (allImgCount == 0)
                {
                    String msg = ResResource.L_PATIENT + " " + p.getLastName() + ", " + p.getFirstName() +
                            "(" + String.valueOf(p.getExternalID()) + ") " + ResImg.T_HAS_NO_IMAGES;
                    msgList.add(msg);
                    continue;
                }
                if (notInArchiveCount == 0)
                {
                    String msg = ResResource.L_PATIENT + " " + p.getLastName() + ", " + p.getFirstName() +
                            "(" + String.valueOf(p.getExternalID()) + ") " + ResImg.T_HAS_IMAGES_ONLY_IN_LTA;
                    msgList.add(msg);
                    continue;
                }   
                // Patients with some archived images are still added, with a note that those
                // images are left out.
                if ((allImgCount - notInArchiveCount) > 0)                  // Some image is in lta and some of them are in database
                {
                    nPatientsToAdd++;
                    String msg = ResResource.L_PATIENT + " " + p.getLastName() + ", " + p.getFirstName() +
                            "(" + String.valueOf(p.getExternalID()) + ") " + ResImg.T_HAS_IMAGES_IN_LTA;
                    msgList.add(msg);
                    continue;
                }
                nPatientsToAdd++;                
            }
            if (nPatientsToAdd == 0)
            {
                String strAllMsg = new String();
                for (String s : msgList)
                    strAllMsg += s + "\n";
                JOptionPane.showMessageDialog(this, strAllMsg, this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
                return;
            }
        }
        catch (Exception e)
        {
            RxLogWriter.writeLogMsg("DicomDirDlg:processPatientSelection - " + e.getMessage(), true);
        }        
        
        System.out.println("processPatientSelection() -- 1");
        // The header is created only for the first patient; later calls keep appending to the same
        // list and offsets.
        if (m_List == null)
        {
            m_Offset = 0;
            m_List = createDicomDirHeader();
            m_Offset = getAttributeListLength(m_List, true) - 8;
            try
            {
                Attribute aFirstRecord = new UnsignedLongAttribute(TagFromName.OffsetOfTheFirstDirectoryRecordOfTheRootDirectoryEntity);
                aFirstRecord.addValue(m_Offset);
                m_List.remove(TagFromName.OffsetOfTheFirstDirectoryRecordOfTheRootDirectoryEntity);
                m_List.put(aFirstRecord);
            }
            catch (DicomException de)
            {
                RxLogWriter.writeLogMsg("DicomDirDlg:processPatientSelection - " + de.getMessage(), true);
            }
        }

        try
        {
            System.out.println("processPatientSelection() -- 1");
            int currentPatient = 0;
            
            for (CPatient p : patients)
            {                
                System.out.println("processPatientSelection() -- processing patient");
                if (m_ProgressMonitor != null && m_ProgressMonitor.isCanceled())
                {
                    System.out.println("processPatientSelection canceled!");
                    break;
                }
                if (m_ProgressMonitor != null)
                    m_ProgressMonitor.setProgress((int)((currentPatient / (double)patients.size()) * 90.0 * 2.0));
                                
                if (m_AddedPatients.contains(String.valueOf(p.getPersonID())))
                    continue;
                
                m_Studies.clear();
                getStudies(p);
                if (m_Studies.isEmpty())
                    continue;
                
                // Update RootDirectoryLastRecordOffset
                Attribute aLastRecord = new UnsignedLongAttribute(TagFromName.OffsetOfTheLastDirectoryRecordOfTheRootDirectoryEntity);
                aLastRecord.addValue(m_Offset);
                m_List.remove(TagFromName.OffsetOfTheLastDirectoryRecordOfTheRootDirectoryEntity);
                m_List.put(aLastRecord);
                
                // The previous patient, possibly one added by an earlier call, now points to this
                // one.
                if (m_LastPatient != null)
                {
                    // Remove previous offset
                    m_LastPatient.remove(TagFromName.OffsetOfTheNextDirectoryRecord);
                    Attribute aNextOffset = new UnsignedLongAttribute(TagFromName.OffsetOfTheNextDirectoryRecord);
                    aNextOffset.addValue(m_Offset);
                    m_LastPatient.put(aNextOffset);
                }
                m_LastPatient = addPatientRecord(p);

                // Each patient gets its own preview loader, and m_PreviewLock makes these loaders
                // run one after another.
                Thread previewthread = new Thread("DicomDirPreviewThread " + RxTimeTools.getDateTimeString()) 
                {
                    public void run()
                    {
                        getPreviewImages(p);
                    }
                };
                previewthread.start();

                Set set = m_Studies.keySet();
                Iterator i = set.iterator();			// iterate through studies

                m_LastStudy = null;
                while (i.hasNext())
                {                        
                    // The same next-offset linking is repeated for studies within a patient and
                    // for series within a study.
                    if (m_LastStudy != null)
                    {
                        m_LastStudy.remove(TagFromName.OffsetOfTheNextDirectoryRecord);
                        Attribute aNextOffset = new UnsignedLongAttribute(TagFromName.OffsetOfTheNextDirectoryRecord);
                        aNextOffset.addValue(m_Offset);
                        m_LastStudy.put(aNextOffset);
                    }   
                    String studyInstanceUID = (String)i.next();
                    HashMap<String, Vector<StudyImage>> series = m_Studies.get(studyInstanceUID);
                    // Map includes all series under specific study (series maps includes vectors of created imagerecords)
                    String studyID = "";
                    if (m_StudyIDs.get(studyInstanceUID) != null)
                        studyID = m_StudyIDs.get(studyInstanceUID);
                    m_LastStudy = addStudyRecord(p, studyInstanceUID, studyID);
                    m_LastSeries = null;
                    // Add series records
                    m_SeriesNumber = 0;
                    Set seriesSet = series.keySet();
                    Iterator j = seriesSet.iterator();
                    while (j.hasNext())
                    {                            
                        if (m_LastSeries != null)
                        {                                
                            m_LastSeries.remove(TagFromName.OffsetOfTheNextDirectoryRecord);
                            Attribute aNextOffset = new UnsignedLongAttribute(TagFromName.OffsetOfTheNextDirectoryRecord);
                            aNextOffset.addValue(m_Offset);
                            m_LastSeries.put(aNextOffset);
                        }
                        String seriesInstanceUID = (String)j.next();

                        m_LastSeries = addSeriesRecord(p, seriesInstanceUID);
                        addImageRecords(p, series.get(seriesInstanceUID));
                    }
                }
                m_AddedPatients.add(String.valueOf(p.getPersonID()));
                currentPatient++;
            }
        }
        catch (DicomException de)
        {
            RxLogWriter.writeLogMsg("DicomDirDlg:processPatientSelection - " + de.getMessage(), true);
        }

        // The tree is rebuilt from the whole list, and updateDicomDirTree keeps earlier checkbox
        // states in export mode.
        updateDicomDirTree(m_List);

        this.setCursor(Cursor.getDefaultCursor());
        if (m_ProgressMonitor != null)
        {
            m_ProgressMonitor.setProgress(100);
            m_ProgressMonitor.close();
        }
        if (!msgList.isEmpty())
        {
            String strAllMsg = new String();
            for (String s : msgList)
                    strAllMsg += s + "\n";
            JOptionPane.showMessageDialog(this, strAllMsg, this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
        }
    }
    
    /**
     * Appends a PATIENT record at m_Offset with the name as Last^First and the external ID, then
     * advances m_Offset past it. Its lower-level offset then points at the new m_Offset, where its
     * first study will follow. Returns the record's list, or null on error.
     */
    private AttributeList addPatientRecord(CPatient p)
    {
        AttributeList al = new AttributeList();
        try
        {
            Attribute aNextOffset = new UnsignedLongAttribute(TagFromName.OffsetOfTheNextDirectoryRecord);
            aNextOffset.addValue(0);
            al.put(aNextOffset);
            Attribute aInUse = new UnsignedShortAttribute(TagFromName.RecordInUseFlag);
            aInUse.addValue(65535);
            al.put(aInUse);
            Attribute aLowerOffset = new UnsignedLongAttribute(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);
            aLowerOffset.addValue(0);
            al.put(aLowerOffset);
            Attribute aRecType = new CodeStringAttribute(TagFromName.DirectoryRecordType);
            aRecType.addValue("PATIENT");
            al.put(aRecType);
            Attribute aPatientName = new PersonNameAttribute(TagFromName.PatientName);
            aPatientName.addValue(p.getLastName() + "^" + p.getFirstName());
            al.put(aPatientName);
            Attribute aPatientID = new LongStringAttribute(TagFromName.PatientID);
            aPatientID.addValue(p.getExternalID());
            al.put(aPatientID);
            ((SequenceAttribute)m_SequenceAt).addItem(al, m_Offset);
            m_Offset += getAttributeListLength(al, false) + ITEM_TAGS_OFFSET;
            // Reset DirectoryRecordOffset
            al.remove(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);
            aLowerOffset = new UnsignedLongAttribute(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);
            aLowerOffset.addValue(m_Offset);
            al.put(aLowerOffset);
            return al;
        }
        catch (Exception e)
        {
            RxLogWriter.writeLogMsg("DicomDirDlg:addPatientRecord - " + e.getMessage(), true);
            return null;
        }
    }
    
    /**
     * Study record built the same way, with the study instance UID and study ID; its lower-level
     * offset points at the first series that follows.
     */
    private AttributeList addStudyRecord(CPatient p, String studyInstanceUID, String studyID)
    {
        AttributeList al = new AttributeList();
        try
        {
            Attribute aNextOffset = new UnsignedLongAttribute(TagFromName.OffsetOfTheNextDirectoryRecord);
            aNextOffset.addValue(0);
            al.put(aNextOffset);
            Attribute aInUse = new UnsignedShortAttribute(TagFromName.RecordInUseFlag);
            aInUse.addValue(65535);
            al.put(aInUse);                
            Attribute aLowerOffset = new UnsignedLongAttribute(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);
            aLowerOffset.addValue(0);
            al.put(aLowerOffset);
            Attribute aRecType = new CodeStringAttribute(TagFromName.DirectoryRecordType);
            aRecType.addValue("STUDY");
            al.put(aRecType);
            Attribute aStudyInstanceUID = new UniqueIdentifierAttribute(TagFromName.StudyInstanceUID);
            aStudyInstanceUID.addValue(studyInstanceUID);
            al.put(aStudyInstanceUID);
            Attribute aStudyID = new ShortStringAttribute(TagFromName.StudyID);
            aStudyID.addValue(studyID);
            al.put(aStudyID);
            ((SequenceAttribute)m_SequenceAt).addItem(al, m_Offset);                
            m_Offset += getAttributeListLength(al, false) + ITEM_TAGS_OFFSET;
            // Reset DirectoryRecordOffset
            al.remove(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);
            aLowerOffset = new UnsignedLongAttribute(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);
            aLowerOffset.addValue(m_Offset);
            al.put(aLowerOffset);
            return al;
        }
        catch (DicomException de)
        {
            RxLogWriter.writeLogMsg("DicomDirDlg:addStudyRecord - " + de.getMessage(), true);
            return null;
        }
    }
    
    /**
     * Series record with a fixed DX modality and a series number counted within the study from 0.
     */
    private AttributeList addSeriesRecord(CPatient p, String seriesInstanceUID)
    {
        AttributeList al = new AttributeList();
        try
        {
            Attribute aNextOffset = new UnsignedLongAttribute(TagFromName.OffsetOfTheNextDirectoryRecord);
            aNextOffset.addValue(0);
            al.put(aNextOffset);
            Attribute aInUse = new UnsignedShortAttribute(TagFromName.RecordInUseFlag);
            aInUse.addValue(65535);
            al.put(aInUse);                
            Attribute aLowerOffset = new UnsignedLongAttribute(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);
            aLowerOffset.addValue(0);
            al.put(aLowerOffset);
            Attribute aRecType = new CodeStringAttribute(TagFromName.DirectoryRecordType);
            aRecType.addValue("SERIES");
            al.put(aRecType);
            Attribute aModality = new CodeStringAttribute(TagFromName.Modality);
            aModality.addValue("DX");
            al.put(aModality);
            Attribute aSeriesInstanceUID = new UniqueIdentifierAttribute(TagFromName.SeriesInstanceUID);
            aSeriesInstanceUID.addValue(seriesInstanceUID);
            al.put(aSeriesInstanceUID);
            Attribute aSeriesNumber = new ShortStringAttribute(TagFromName.SeriesNumber);
            aSeriesNumber.addValue(String.valueOf(m_SeriesNumber++));
            al.put(aSeriesNumber);
            ((SequenceAttribute)m_SequenceAt).addItem(al, m_Offset);                
            m_Offset += getAttributeListLength(al, false) + ITEM_TAGS_OFFSET;

            // Reset DirectoryRecordOffset
            al.remove(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);
            aLowerOffset = new UnsignedLongAttribute(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);
            aLowerOffset.addValue(m_Offset);
            al.put(aLowerOffset);

            return al;
        }
        catch (DicomException de)
        {
            RxLogWriter.writeLogMsg("DicomDirDlg:addSeriesRecord - " + de.getMessage(), true);
            return null;
        }
    }    
    
    /**
     * Creates image records and updates offsets for image records.
     * Each referenced file name is a modality prefix followed by the image number.
     */
    protected void addImageRecords(CPatient patient, Vector<StudyImage> studyImages)
    {
        // Appends one IMAGE record for each image that is not archived, and registers a wrapper
        // under its path for saveDicomImage. SOP class and instance UIDs come from StorageMsgOut
        // through a scratch list. Instance numbers start at 0 for each series.
        AttributeList al2 = new AttributeList();
        try
        {
            int index = 0;
            for (StudyImage ds : studyImages)
            {
                CImage cimage = ds.getCImage();
                if (cimage.isArchived()) // skip images that are in long-term archive
                    continue;
                CDecodedImage cdimage = new CDecodedImage(cimage);
                String filename;

                // The prefix follows the image type; any type not listed gets DX.
                if (cdimage.getImageType() == 1)
                    filename = "PX";
                else if (cdimage.getImageType() == 3)
                    filename = "IO";
                else if (cdimage.getImageType() == 4)
                    filename = "XC"; 
                else if (cdimage.getImageType() == 5)
                    filename = "CT";
                else
                    filename = "DX";
                // m_ImgCount runs across all patients and series, so each referenced file name is
                // unique within the export. Example: the third image overall, if it is of type 5,
                // becomes the file ID IMAGES\CT2, the file IMAGES/CT2 below the export folder.
                filename += String.valueOf(m_ImgCount);
                String[] fileID = { "IMAGES", filename };
                filename = "IMAGES" + File.separator + filename;
                
                ImageWrapper imgWrapper = new ImageWrapper(patient, ds.getImageInfo());
                m_ImageFiles.put(filename, imgWrapper);
                
                al2 = new AttributeList();
                Attribute aNextOffset = new UnsignedLongAttribute(TagFromName.OffsetOfTheNextDirectoryRecord);
                aNextOffset.addValue(0);
                al2.put(aNextOffset);
                Attribute aInUse = new UnsignedShortAttribute(TagFromName.RecordInUseFlag);
                aInUse.addValue(65535);
                al2.put(aInUse);
                Attribute aLowLevelOffset = new UnsignedLongAttribute(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);
                aLowLevelOffset.addValue(0);
                al2.put(aLowLevelOffset);
                Attribute aRecType = new CodeStringAttribute(TagFromName.DirectoryRecordType);
                aRecType.addValue("IMAGE");
                al2.put(aRecType);
                Attribute aRefFile = new CodeStringAttribute(TagFromName.ReferencedFileID);
                for (String component : fileID)
                    aRefFile.addValue(component);
                al2.put(aRefFile);
                
                String[] forcedSOPClasses = null;
                AttributeList tempList = new AttributeList();
                StorageMsgOut.setSopClassUID(cimage, -1, forcedSOPClasses, tempList);
                UniqueIdentifierAttribute tmpSOPClassUID = (UniqueIdentifierAttribute)tempList.get(TagFromName.SOPClassUID);
                Attribute refSOPClassUID = new UniqueIdentifierAttribute(TagFromName.ReferencedSOPClassUIDInFile);
                refSOPClassUID.addValue(tmpSOPClassUID.getSingleStringValueOrEmptyString());
                al2.put(refSOPClassUID);
                
                
                StorageMsgOut.setSopInstanceUID(cimage, -1, tempList);
                UniqueIdentifierAttribute tmpSOPInstanceUID = (UniqueIdentifierAttribute)tempList.get(TagFromName.SOPInstanceUID);
                Attribute refSOPInstanceUID = new UniqueIdentifierAttribute(TagFromName.ReferencedSOPInstanceUIDInFile);
                refSOPInstanceUID.addValue(tmpSOPInstanceUID.getSingleStringValueOrEmptyString());
                al2.put(refSOPInstanceUID);
                
                Attribute aTransferSyntax = new UniqueIdentifierAttribute(TagFromName.ReferencedTransferSyntaxUIDInFile);
                aTransferSyntax.addValue("1.2.840.10008.1.2.1");
                al2.put(aTransferSyntax);
                StorageMsgOut.setSopInstanceUID(cimage, -1, al2);
                Attribute aImgNumber = new DecimalStringAttribute(TagFromName.InstanceNumber);
                aImgNumber.addValue(index);
                al2.put(aImgNumber);
                ((SequenceAttribute)m_SequenceAt).addItem(al2, m_Offset);
                m_Offset += getAttributeListLength(al2, false) + ITEM_TAGS_OFFSET;
                
                // Records before the last list position point to the offset where the next record
                // will start; the record at the final position keeps 0.
                if (index < (studyImages.size() - 1))
                {
                    al2.remove(TagFromName.OffsetOfTheNextDirectoryRecord);
                    aNextOffset = new UnsignedLongAttribute(TagFromName.OffsetOfTheNextDirectoryRecord);
                    aNextOffset.addValue(m_Offset);
                    al2.put(aNextOffset);
                }
                index++;
                m_ImgCount++;
            }
        }
        catch (Exception e)
        {
            RxLogWriter.writeLogMsg("DicomDirDlg:addImageRecords - " + e.getMessage(), true);
        }
    }
    
    /**
     * Writes the image referenced by the given DICOMDIR file name into the folder.
     * @param filename Referenced file name of the image record
     */
    private boolean saveDicomImage(String filename, String folder, boolean createInfoFile)
    {
        // Writes one export image and returns whether it succeeded. When headers are not rebuilt
        // and the stored format is DCM, the stored bytes from the server are copied unchanged;
        // otherwise StorageMsgOut builds a new DICOM file with the chosen processing, annotation
        // and anonymizing options. Parent folders are created as needed. Afterwards a case history
        // note, an info file and a value export may follow, and progress advances. Failures are
        // shown or stored in m_Error, and give false.
        ImageWrapper imgWrapper = m_ImageFiles.get(filename);
        AttributeList al = new AttributeList();
        if (!folder.endsWith("/") || !folder.endsWith("\\"))
            folder += File.separator;

        String fullFilename = folder + filename;
        if (fullFilename != null && fullFilename != "")
        {
            // Anonymizing applies only to rebuilt files and uses the per-patient index set by
            // anonymizeDirectoryFile.
            boolean anonymize = m_AnonymizeFile.isSelected();
            try
            {
                boolean isCT = imgWrapper.getImageInfo().getImageType() == 5 && imgWrapper.getImageInfo().getImageSubType() == 1;    // CT, CBCT
                CDecodedImage cdimage = null;
                CImage cimage = null;
                // Copying needs both an unchecked regenerate option and the DCM format; images in
                // other formats are always rebuilt.
                if (!m_RegenerateHeaders.isSelected() && imgWrapper.getImageInfo().getImageFormat().equalsIgnoreCase("DCM"))
                {
                    cimage = m_ImagingProxy.getCImage(imgWrapper.getImageInfo(), false, false);
                    cdimage = new CDecodedImage(cimage);
                    byte[] arrImage = null;
                    try
                    {
                        arrImage = m_ImagingProxy.getOrigImageData(cimage);
                    }
                    catch (Throwable e)
                    {
                        String msg = ResImg.E_GET_IMAGE_FROM_SERVER + "\n" + e;
                        RxLogWriter.writeLogMsg(msg, false);
                        JOptionPane.showMessageDialog(this, msg, ResImg.T_DICOM_ERROR, JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                    try
                    {
                        File f = new File(fullFilename).getParentFile();
                        f.mkdirs();
                        FileTools.writeByteArr(fullFilename, arrImage, false);
                    }
                    catch (Throwable e)
                    {
                        String msg = ResImg.E_WRITE_IMAGE_FAILED + "\n" + fullFilename + "\n" + e;
                        RxLogWriter.writeLogMsg(msg, true);
                        JOptionPane.showMessageDialog(this, msg, ResImg.T_DICOM_ERROR, JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                }
                else
                {
                    // The rebuilt path loads the image with its data. Images other than type 5,
                    // subtype 1 are decoded and regenerated before StorageMsgOut uses them.
                    cimage = m_ImagingProxy.getCImage(imgWrapper.getImageInfo(), true, false);
                    cdimage = new CDecodedImage(cimage);
                    if (!isCT)
                    {
                        cdimage.decode(true);
                        cdimage.regenerateImage();
                    }
                    else    // raw image values above 12 bits are cropped to 12 bits
                    {
                        if (cdimage.getCImage().getRawImage() != null)
                        {                        
                            int[] minMax = ImageStatistics.getMinMax16A(cimage.getRawImage().getData16());
                            // Values above 4095 need more than 12 bits, and only then is the raw
                            // image cropped.
                            if (minMax[1] > 4095)      
                            {
                                if (!CImage.cropRawImageMSBTo12bit(cimage))
                                {
                                    String msg = ResImg.E_CROP_RAWIMAGE_TO_12_BIT_FAILED;
                                    JOptionPane.showMessageDialog(this, msg, ResImg.T_DICOM_ERROR, JOptionPane.ERROR_MESSAGE);
                                    RxLogWriter.writeLogMsg("DicomDirDlg:saveDicomImage: Conversion of 15 bit 3D image to 12 bit failed.", true);
                                }
                            }
                        }
                    }

                    boolean sendVOI_LUT = false;
                    String[] forcedSOPClasses = null;   // no forced SOP classes
                    String[] forcedModalities = null;   // use original modality
                    StorageMsgOut.makeStorageMsg(imgWrapper.getCPatient(), cdimage,
                                                 m_UseProcessedImage.isSelected(),
                                                 -1, -1, null, al,
                                                 m_SaveAnnotations.isSelected(),
                                                 anonymize,
                                                 imgWrapper.getAnonymizingIndex(),
                                                 sendVOI_LUT,
                                                 forcedSOPClasses,
                                                 forcedModalities);

                    FileMetaInformation.addFileMetaInformation(al, "1.2.840.10008.1.2.1", m_ClientAeTitle);
                    File f = new File(fullFilename).getParentFile();
                    f.mkdirs();
                    al.write(fullFilename, "1.2.840.10008.1.2.1", true, true); 
                }
                // Add a case history note about the exported image
                if (m_DentalRecordServices != null && m_CurRxCPatient != null && m_CurRxCPatient.equals(imgWrapper.getCPatient()))
                {
                    // The note is written only for images of the patient given to the constructor.
                    m_DentalRecordServices.insertImageExportedCaseHistoryNote(cdimage.getCImage(), m_CUser);
                }
                // When any viewer option is set, an info file is written next to the image as the
                // image file name plus .txt.
                if (createInfoFile)
                {
                    CPerson provider = m_CUser.getCPerson();                    
                    String format = "dcm";
                    String infoFileName = fullFilename + ".txt";
                    ImgExporter.writeInfoFile(cdimage, format, imgWrapper.getCPatient(), provider, infoFileName, anonymize);
                }
                // Type 5, subtype 1 images also get their values exported to the file name plus
                // .dcm, beside the image.
                if (isCT)
                    DicomTools.exportCImageValues(cdimage.getCImage(), fullFilename + "." + "dcm", true, true, true, true);
                m_FilesWritten++;
                SwingUtilities.invokeLater(m_PM_Runnable);                
            }
            catch (Exception e) 
            {
                String eMsg = ResImg.E_SAVE_DICOM_IMAGE + " " + filename;
                RxLogWriter.writeLogMsg("DicomDirDlg:saveDicomImage: " + eMsg + " - " + e.getMessage(), true);
                
                StackTraceElement[] stes = e.getStackTrace();
                if (stes != null)       // Write the stack trace to log
                {
                    for (StackTraceElement ste : stes)
                        RxLogWriter.writeLogMsg("DicomDirDlg:saveDicomImage - " + ste, true);
                }
                m_Error = eMsg;
                return false;
            }
            return true;
        }
        return false;
    }
    
    /**
     * Export data for one image file: the patient, the database image info and the anonymizing
     * index, which stays 1 unless anonymizeDirectoryFile sets it.
     */
    private class ImageWrapper
    {
        private ImageInfo m_ImageInfo;
        private CPatient m_CPatient;
        private int m_AnonymizingIndex = 1;
        
        public ImageWrapper(CPatient patient, ImageInfo info)
        {
            m_CPatient = patient;
            m_ImageInfo = info;
        }
        
        public CPatient getCPatient()
        {
            return m_CPatient;
        }
        
        public ImageInfo getImageInfo()
        {
            return m_ImageInfo;
        }
        
        public void setAnonymizingIndex(int value)
        {
            m_AnonymizingIndex = value;
        }
        
        public int getAnonymizingIndex()
        {
            return m_AnonymizingIndex;
        }
    }

    class CheckRenderer implements TreeCellRenderer 
    {
        public CheckRenderer() {}

        /**
         * Returns the panel stored for the node instead of a new component, so the painted
         * checkbox is the one in m_ChkBoxes. Its background is reset because the editor may have
         * tinted it.
         */
        public Component getTreeCellRendererComponent(JTree tree, Object value,
                boolean selected, boolean expanded, boolean leaf, int row,
                boolean hasFocus) 
        {
            JPanel panel = (JPanel)m_ItemPanels.get((TreeNode)value);   
            panel.setBackground(m_Tree.getBackground());
            return panel;
        }
    }

    //The editor for the nodes
    class CheckEditor implements TreeCellEditor 
    {
        /**
         * Returns the same stored panel, tinted to mark the row being edited.
         */
        public Component getTreeCellEditorComponent(JTree tree, Object value,
                boolean selected, boolean expanded, boolean leaf, int row) 
        {
            JPanel panel = (JPanel)m_ItemPanels.get((TreeNode)value);       
            panel.setBackground(LAFConstants.DIALOG_BOT);
            return panel;
        }

        public Object getCellEditorValue() {
            return this;
        }

        public void addCellEditorListener(CellEditorListener l) {}

        public void removeCellEditorListener(CellEditorListener l) {}

        public void cancelCellEditing() {}

        public boolean stopCellEditing() {
            return true;
        }

        /**
         * One click, or a start with no event, begins editing, so a single click reaches the
         * checkbox.
         */
        public boolean isCellEditable(EventObject eventObject) 
        {
            if (eventObject == null) 
            {
                return true;
            }
            if (eventObject instanceof MouseEvent) 
            {
                MouseEvent mouseEvent = (MouseEvent)eventObject;
                if (mouseEvent.getClickCount() == 1) 
                {
                    return true;
                }
            }
            return false;
        }

        public boolean shouldSelectCell(EventObject eventObject) 
        {
            return true;
        }
    }
    
    /**
     * Groups the patient's non-archived images, without surface scans, into m_Studies by study and
     * series UID. An image lacking a study UID gets a new study UID and, with it, a new series
     * UID; one lacking only a series UID gets a new series UID. Both are written back to the
     * server. Since new UIDs are made per image, two images without a study UID end up in separate
     * studies.
     */
    protected void getStudies(CPatient patient)
    {        
        try
        {    
            ImageInfo imageInfo = new ImageInfo();
            imageInfo.setPatientID(patient.getPersonID());
            LinkedList<ImageInfo> imgInfos = m_ImagingProxy.getImageInfos(imageInfo);
            // Remove surface scans
            LinkedList<ImageInfo> surfaceScanList = new LinkedList<ImageInfo>();
            for (ImageInfo ii : imgInfos)
            {
                if (ii != null && (ii.getImageType() == 8 || ii.getImageType() == 9))
                {
                    surfaceScanList.add(ii);
                }                
            }
            for (ImageInfo ii : surfaceScanList)
                imgInfos.remove(ii);
            surfaceScanList.clear();                
            for (ImageInfo ii : imgInfos)
            {
                // Fresh candidate UIDs for each image, used only when the image lacks the matching
                // UID.
                String studyUIDforMissing = DicomTools.generateUID(0);
                String seriesUIDforMissing = DicomTools.generateUID(0);
                CImage cimage = m_ImagingProxy.getCImage(ii, false, false); // gets attributes also                    
                if (cimage != null && !cimage.isArchived()) // skip archived images
                {                    
                    ImageAttrib aStudyUID = cimage.getAttrib(CImage.AT_STUDY_INSTANCE_UID);     // study instance UID
                    ImageAttrib aSeriesUID = cimage.getAttrib(CImage.AT_SERIES_INSTANCE_UID);   // series instance UID
                    ImageAttrib aStudyID = cimage.getAttrib(CImage.AT_STUDY_ID);     // study ID
                    String studyInstanceUID;
                    if (aStudyUID == null || aStudyUID.getStringValue() == null)
                    {
                        cimage.replaceAttribute(CImage.AT_STUDY_INSTANCE_UID, studyUIDforMissing);
                        m_ImagingProxy.updateImage(cimage);
                        studyInstanceUID = studyUIDforMissing;
                    }
                    else
                        studyInstanceUID = aStudyUID.getStringValue();
                    String seriesInstanceUID;
                    // An image given a new study UID also gets a new series UID, even if it had
                    // one, so its series is not shared with another study.
                    if (aSeriesUID == null || aSeriesUID.getStringValue() == null || studyInstanceUID.equalsIgnoreCase(studyUIDforMissing))
                    {
                        cimage.replaceAttribute(CImage.AT_SERIES_INSTANCE_UID, seriesUIDforMissing);
                        m_ImagingProxy.updateImage(cimage);
                        seriesInstanceUID = seriesUIDforMissing;
                    }
                    else
                        seriesInstanceUID = aSeriesUID.getStringValue();

                    String studyID = "";
                    if (aStudyID != null)
                    {
                        studyID = aStudyID.getStringValue();
                        m_StudyIDs.put(studyInstanceUID, studyID);
                    }
                    
                    if (m_Studies.get(studyInstanceUID) == null)
                    {
                        HashMap<String, Vector<StudyImage>> shm = new HashMap<String, Vector<StudyImage>>();
                        Vector<StudyImage> v = new Vector<StudyImage>();
                        StudyImage si = new StudyImage(studyInstanceUID, ii, cimage);
                        v.add(si);
                        shm.put(seriesInstanceUID, v);
                        m_Studies.put(studyInstanceUID, shm);
                    }
                    else
                    {
                        boolean bFound = false;
                        HashMap<String, Vector<StudyImage>> shm = m_Studies.get(studyInstanceUID);
                        Vector<StudyImage> v;
                        if (shm.get(seriesInstanceUID) != null)
                        {
                            v = shm.get(seriesInstanceUID);
                            bFound = true;
                        }
                        else
                            v = new Vector<StudyImage>();
                        StudyImage si = new StudyImage(studyInstanceUID, ii, cimage);
                        v.add(si);
                        if (!bFound)
                        {
                            shm.put(seriesInstanceUID, v);
                        }
                    }                    
                }                
            }   
        }
        catch (Exception e)
        {
            RxLogWriter.writeLogMsg("DicomDirDlg:getStudies - " + e.getMessage(), true);
        }    
    }
    
    // Loads the preview images of the patient's images
    private void getPreviewImages(CPatient patient)
    {
      // Loads a preview for each of the patient's images except surface scans and puts it in
      // m_PrevImgMap under its SOP instance UID. Type 5, subtype 1 images use their first raw
      // frame; others are decoded. A failing image is logged and skipped, and the lock keeps
      // concurrent loaders from interleaving.
      synchronized (m_PreviewLock)
      {
        LinkedList<ImageInfo> imgInfos = null;
        try
        {            
            m_PrevImgsLoaded = false;
            
            ImageInfo imageInfo = new ImageInfo();
            imageInfo.setPatientID(patient.getPersonID());
            imgInfos = m_ImagingProxy.getImageInfos(imageInfo);
            
            // Remove surface scans
            LinkedList<ImageInfo> surfaceScanList = new LinkedList<ImageInfo>();
            for (ImageInfo ii : imgInfos)
            {
                if (ii != null && (ii.getImageType() == 8 || ii.getImageType() == 9))
                {
                    surfaceScanList.add(ii);
                }
            }
            for (ImageInfo ii : surfaceScanList)
                imgInfos.remove(ii);
            surfaceScanList.clear();      
        }
        catch (Exception e)
        {
            RxLogWriter.writeLogMsg("DicomDirDlg:getPreviewImages - " + e.getMessage(), true);
        } 
        if (imgInfos != null)
        {
            for (ImageInfo ii : imgInfos)
            {
                try
                {
                    if (ii.getImageType() == 5 && ii.getImageSubType() == 1)    // CT, CBCT
                    {
                        CImage cimage = m_ImagingProxy.getCImage(ii, false, true); //gets thumbnail also                    		
                        BufferedImage bi = cimage.getRawImage().getFrameAsBufferedImage(0, 16);
                        CDecodedImage cdimage = new CDecodedImage(cimage);
                        cdimage.setImage(bi);           
                        m_PrevImgs.add(cdimage);
                        ImageAttrib ia = cdimage.getCImage().getAttrib(CImage.AT_IMAGE_INSTANCE_UID);    // SOP instance UID
                        if (bi != null && ia != null)
                            updatePrevImgMap(ia.getStringValue(), cdimage);
                    }                
                    else
                    {
                        CImage cimage = m_ImagingProxy.getCImage(ii, true, true); // gets thumbnail also
                        CDecodedImage cdimage = new CDecodedImage(cimage);
                        cdimage.decode();                            
                        m_PrevImgs.add(cdimage);
                        ImageAttrib ia = cdimage.getCImage().getAttrib(CImage.AT_IMAGE_INSTANCE_UID);    // SOP instance UID
                        if (cdimage.getOrigImage() != null && ia != null)
                            updatePrevImgMap(ia.getStringValue(), cdimage);
                    }
                }
                catch (Exception e)
                {
                    RxLogWriter.writeLogMsg("DicomDirDlg:getPreviewImages - " + e.getMessage(), true);
                }
            }
        }
        // The list refresh is posted before the flag is set; once the flag is true, later checkbox
        // clicks refresh the list again.
        SwingUtilities.invokeLater( m_PrevImgRunnable );
        m_PrevImgsLoaded = true;
      }
    }
    
    /**
     * Image of an export patient, with the study UID it was grouped under, its info and its loaded
     * CImage.
     */
    private class StudyImage
    {
        private String m_StudyInstanceUID;        
        private ImageInfo m_ImageInfo;
        private CImage m_CImage;
        
        public StudyImage(String studyInstanceUID, ImageInfo imageInfo, CImage cimage)
        {
            m_StudyInstanceUID = studyInstanceUID;            
            m_ImageInfo = imageInfo;
            m_CImage = cimage;
        }
        
        public String getStudyInstanceUID()
        {
            return m_StudyInstanceUID;
        }
        
        public ImageInfo getImageInfo()
        {
            return m_ImageInfo;
        }
        
        public CImage getCImage()
        {
            return m_CImage;
        }
    }
    
    /**
     * Builds a 150 by 80 placeholder with a transparent background, the no-preview icon and a
     * white frame. It carries the SOP instance UID as an attribute of type 3, so clicking it still
     * finds its tree row.
     */
    private CDecodedImage createTempPreviewImage(String sopInstance)
    {
        int width = 150;
        int height = 80;
        String text = "No Preview";
        
        ImageInfo imageInfo = new ImageInfo();        
        CDecodedImage cdimage = new CDecodedImage(imageInfo, null);
        ImageAttrib attrib = new ImageAttrib();
        attrib.setAttribType(3);    // SOP instance UID
        attrib.setStringValue(sopInstance);
        cdimage.getCImage().replaceAttribute(attrib);
        BufferedImage bimage = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
        
        Graphics2D g2d = bimage.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g2d.setColor(Color.WHITE);
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR, 0.0f));
        // The CLEAR composite makes every pixel in the rectangle transparent before anything is
        // drawn.
        g2d.fill(new Rectangle2D.Float(0, 0, width - 1, height - 1));          // clear image
        Composite c = AlphaComposite.getInstance(AlphaComposite.SRC, 1.0f);
        g2d.setComposite(c);        
        
        // Draw image
        g2d.drawImage(m_NoPreviewImage.getImage(), 0, 0, null);
        // Bounding rect
        g2d.setColor(Color.WHITE);
        g2d.draw(new Rectangle2D.Float(0, 0, width - 1, height - 1));
        
        g2d.dispose();
        cdimage.setImage(bimage);
        cdimage.setImageThumbnail(bimage);        
        return cdimage;
    }
    
    private class ImageListMouseListener extends MouseAdapter
    {        
        /**
         * Selects the tree row whose record has the clicked preview's SOP instance UID, and shows
         * an error when no row has it.
         */
        public void mousePressed(MouseEvent me)
        {
            ImageList list = (ImageList)me.getSource();
            if (list != null)
            {
                Object image = list.getSelectedImage();
                if (image != null && image instanceof CDecodedImage)
                {
                    ImageAttrib ia = ((CDecodedImage)image).getCImage().getAttrib(CImage.AT_IMAGE_INSTANCE_UID);    // SOP instance UID
                    if (ia != null)
                    {
                        boolean bFound = 
                            selectRowWithImageUID(m_Tree.getPathForRow(0), ia.getStringValue());
                        if (!bFound)
                        {
                            JOptionPane.showMessageDialog(DicomDirDlg.this, 
                                                          ResImg.E_DICOMDIR_SOP_INSTANCE, 
                                                          DicomDirDlg.this.getTitle(), 
                                                          JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Depth-first search for a leaf with the given UID. The first match is scrolled into view,
     * selected and put into editing, and true is returned at once.
     */
    private boolean selectRowWithImageUID(TreePath path, String sopInstance)
    {
        boolean retVal = false;
        TreeNode node = (TreeNode)path.getLastPathComponent();
        Enumeration children = node.children();
        while (children != null && children.hasMoreElements())
        {
            TreeNode tn = (TreeNode)children.nextElement();
            TreePath tp = path.pathByAddingChild(tn);            
            if (tn.isLeaf())                
            {
                String tmpSOPInstance = getImageInstanceUID((DicomDirectoryRecord)tn);
                if (tmpSOPInstance != null && sopInstance.equals(tmpSOPInstance))
                {                    
                    m_Tree.scrollPathToVisible(tp);
                    m_Tree.setSelectionPath(tp);                    
                    m_Tree.startEditingAtPath(tp);
                    return true;
                }
            }
            if (selectRowWithImageUID(tp, sopInstance))
                retVal = true;
        }
        return retVal;
    }
}
