/*
 * A modal export dialog that collects a surface-scan export format, an export folder and a file
 * name, and builds the output path from them when OK is pressed. The folder, file name, path and
 * suffix are static, so they carry over from one dialog instance to the next. The constructor
 * loads the folder from local setting 5 and builds the controls. onOK reads the controls back into
 * the fields, and updateSettings can then store a changed folder. In DDX mode STL is preselected,
 * the proface choice is disabled, the folder, name and option controls are left out, and the
 * folder is never saved.
 */
package torrotor.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import torrotor.module.Img3DModule;
import torrotor.res.ResImg3D;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.types.CLocalSettings;
import ralradex.typesg.LocalSetting;

public class ExportSurfaceScanDlg extends RxDialog
{
    private CLocalSettings m_CLocalSettings;
    private Img3DModule m_Module;
    /**
     * Chosen once in the constructor; it drives which controls are shown, the default type and
     * whether updateSettings writes anything.
     */
    private boolean m_bDDXCloudExport = false;
    private RxTextField m_FolderField;
    private JButton m_ButtonBrowseFolder;
    private RxTextField m_NameField;
    private JCheckBox exportWithViewerCB;
    private JCheckBox exportWithActiveOffsetCB;
    /**
     * Static and only overwritten when settings are present, so without settings the last dialog's
     * folder is reused.
     */
    private static String m_Folder;
    private static String m_FileName;
    /**
     * Only assigned in onOK, so after a cancel getPath still returns the previous successful
     * export's path, or null if there never was one.
     */
    private static String m_Path;
    /**
     * Kept in step with m_ExportType by onOK; if the selected index matches none of the three
     * types, the previous suffix stays.
     */
    private static String m_Suffix = ".pro";

    public static final int TYPE_PROFACE = 0;
    public static final int TYPE_WAVEFRONT_OBJECT = 1;
    public static final int TYPE_STL = 2;
    /**
     * Label order must match the TYPE_ constants, because a button's array index is used as its
     * export type.
     */
    private final String EXPORT_TYPES[] = {
        ResImg3D.L_SURFACE_EXPORT_TYPE_PRO,
        ResImg3D.L_SURFACE_EXPORT_TYPE_WAVE,
        ResImg3D.L_SURFACE_EXPORT_TYPE_STL
    };
    private int m_ExportType = TYPE_PROFACE;
    private final JRadioButton m_ExportTypeButtons[]
        = new JRadioButton[EXPORT_TYPES.length];

    public ExportSurfaceScanDlg(Img3DModule module
        , Component source
        , CLocalSettings clocalSettings
        , boolean bDDXCloudExport
        )
    {
        super(module.m_App.getMainFrame(), ResImg.L_EXPORT, true, true);
        m_CLocalSettings = clocalSettings;
        m_Module = module;
        m_bDDXCloudExport = bDDXCloudExport;
        if (m_bDDXCloudExport)
            m_ExportType = TYPE_STL;
        if (m_CLocalSettings != null)
        {
            // setting 5: export folder
            m_Folder = m_CLocalSettings.getStringVal(5);
        }
        // The name is cleared on every opening, unlike the folder.
        m_FileName = "";
        create_GUI(source);
    }

    public int getExportType()
    {
        return m_ExportType;
    }

    public void setExportType(int exportType)
    {
        m_ExportType = exportType;
    }

    public String getPath()
    {
        return m_Path;
    }

    public String getFolder()
    {
        return m_Folder;
    }

    public void setFolder(String folder)
    {
        m_Folder = folder;
    }

    public String getFilename()
    {
        return m_FileName;
    }

    public void setFilename(String fileName)
    {
        m_FileName = fileName;
    }

    public boolean getExportWithActiveOffset()
    {
        return exportWithActiveOffsetCB.isSelected();
    }

    public void setExportWithActiveOffset(boolean enable)
    {
        exportWithActiveOffsetCB.setSelected(enable);
    }

    public boolean getExportWithViewer()
    {
        return exportWithViewerCB.isSelected();
    }

    public void setExportWithViewer(boolean enable)
    {
        exportWithViewerCB.setSelected(enable);
    }

    /**
     * Saves the folder only when it is non-null and differs from the stored setting 5, so an
     * unchanged folder causes no database write. After a cancel m_Folder still holds the value
     * read in the constructor, unless setFolder changed it, so nothing is written. Requires
     * non-null settings whenever the dialog is not in DDX mode.
     */
    public void updateSettings(final IBaseProxy baseProxy, int clientWsID)
        throws Exception
    {
        if (!m_bDDXCloudExport)
        {
            final String oldFolder = m_CLocalSettings.getStringVal(5);
            if ((m_Folder != null) && !m_Folder.equals(oldFolder))
            {
                LocalSetting localSetting = new LocalSetting();
                localSetting.setStringValue(m_Folder);
                DbTools.updateSetting(baseProxy,
                    m_CLocalSettings,
                    5,
                    clientWsID,
                    localSetting);
            }
        }
    }

    private void create_GUI(Component source)
    {
        Container contentPane = getContentPane();
        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        for (int n = 0; n < EXPORT_TYPES.length; ++n)
        {
            m_ExportTypeButtons[n] = new JRadioButton(EXPORT_TYPES[n]);
            // Preselects the initial type: PROFACE normally, STL in DDX mode, as set in the
            // constructor.
            if (n == m_ExportType)
                m_ExportTypeButtons[n].setSelected(true);
            if (m_bDDXCloudExport && n == TYPE_PROFACE)
                m_ExportTypeButtons[n].setEnabled(false);

            m_ExportTypeButtons[n].addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Outside DDX mode the viewer option is only allowed for proface; choosing OBJ
                    // or STL unticks it and greys it out, and going back to proface enables it
                    // again without re-ticking it.
                    if (!m_bDDXCloudExport)
                    {
                        if (m_ExportTypeButtons[TYPE_WAVEFRONT_OBJECT].isSelected() ||
                                m_ExportTypeButtons[TYPE_STL].isSelected())
                        {
                            exportWithViewerCB.setSelected(false);
                            exportWithViewerCB.setEnabled(false);
                        } else
                            exportWithViewerCB.setEnabled(true);
                    }
                }
            });
        }
        JPanel rbPanel =
            PanelFactory.createRadioButtonPanel(ResImg3D.L_EXP_FILETYPE, m_ExportTypeButtons);
        panel.add(rbPanel);
        panel.add(PanelFactory.createFillerX());
        exportWithActiveOffsetCB =
            new JCheckBox(ResImg3D.L_SURFACE_EXPORT_OFFSET);
        exportWithViewerCB =
            new JCheckBox(ResImg3D.L_SURFACE_EXPORT_WITH_VIEWER);
        final JPanel expPanelO = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        final JPanel expPanelI = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        // In DDX mode the two check boxes are never added, so their getters return the unchanged
        // default state.
        if (!m_bDDXCloudExport)
        {
            expPanelI.add(exportWithActiveOffsetCB);
            expPanelI.add(exportWithViewerCB);
        }
        expPanelI.add(Box.createRigidArea(new Dimension(8, 4)));
        expPanelO.add(expPanelI);
        // Inserts the option column at index 1 of the radio-button panel, so it sits among that
        // panel's children rather than after them.
        rbPanel.add(expPanelO, 1);
        rbPanel.add(Box.createVerticalGlue());
        expPanelI.add(Box.createVerticalStrut(1));
        contentPane.add(panel);
        contentPane.add(PanelFactory.createFillerY());

        m_NameField = new RxTextField(20);
        m_NameField.setMaxLength(50);
        if (m_FileName != null)
            m_NameField.setText(m_FileName);
        m_FolderField = new RxTextField(35);
        m_FolderField.setMaxLength(256);
        if (m_Folder != null)
            m_FolderField.setText(m_Folder);

        final AbstractAction action = new AbstractAction("...")
        {
            public void actionPerformed(ActionEvent e)
            {
                selectFolder();
            }
        };
        m_ButtonBrowseFolder = new JButton(action);

        panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        JLabel labelF = new JLabel("" + ResImg3D.L_FOLDER + ": ");
        labelF.setHorizontalAlignment(SwingConstants.RIGHT);
        panel.add(labelF);
        panel.add(m_FolderField);
        panel.add(PanelFactory.createFillerX());
        panel.add(m_ButtonBrowseFolder);
        // The folder row is still built in DDX mode so that the field exists for onOK, but it is
        // never shown.
        if (!m_bDDXCloudExport)
            contentPane.add(panel);
        contentPane.add(PanelFactory.createFillerY());

        panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        JLabel labelN = new JLabel("" + ResImg3D.L_FILENAME + ": ");
        labelN.setHorizontalAlignment(SwingConstants.RIGHT);
        panel.add(labelN);
        panel.add(m_NameField);
        if (!m_bDDXCloudExport)
            contentPane.add(panel);
        contentPane.add(PanelFactory.createFillerY());

        JComponent labels[] = {labelF, labelN};
        // Gives the folder and file-name labels the same size so both fields line up, even when
        // the rows are hidden.
        LayoutTools.makeSameSize(labels, (short)1);
        contentPane.add(PanelFactory.createFillerY());
        addOkCancelPanel();
        if (m_bDDXCloudExport)
        {
            String title = getTitle();
            // The DDX suffix is appended to whatever title the superclass set.
            title += " for DDX";
            setTitle(title);
        }
        // Packing must come after every row has been added, or the dialog would be sized too
        // small.
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Disabling OBJ while it is selected moves the selection to proface, so a disabled type can
     * never stay selected.
     */
    public void enableObjType(boolean enable)
    {
        if (m_ExportTypeButtons[TYPE_WAVEFRONT_OBJECT] != null)
        {
            m_ExportTypeButtons[TYPE_WAVEFRONT_OBJECT].setEnabled(enable);
            if ((!enable) &&
                (m_ExportTypeButtons[TYPE_WAVEFRONT_OBJECT].isSelected()))
            {
                m_ExportTypeButtons[TYPE_WAVEFRONT_OBJECT].setSelected(false);
                m_ExportTypeButtons[TYPE_PROFACE].setSelected(true);
            }
        }
    }

    private void selectFolder()
    {
        // The chooser runs under the system look and feel, and the application look and feel is
        // restored as soon as it closes, whatever the result.
        UITools.setSystemLookAndFeel();
        File currentDirectory = null;
        String folder = m_FolderField.getText();
        // An empty field gives a null start directory, which makes JFileChooser open in the user's
        // default directory.
        if ((folder != null) && (folder.length() > 0))
            currentDirectory = new File(folder);

        final JFileChooser folderChooser = new JFileChooser(currentDirectory);
        folderChooser.setDialogType(JFileChooser.SAVE_DIALOG);
        folderChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        folderChooser.setDialogTitle(ResImg.T_CHOOSE_EXPORT_FOLDER);
        folderChooser.setApproveButtonText(RxText.L_OK);
        int returnVal = folderChooser.showSaveDialog(this);
        UITools.setRomexisLookAndFeel();
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            File file = folderChooser.getSelectedFile();
            // If the typed or selected entry is not an existing directory, the chooser's current
            // directory is used instead. Only the text field changes here; m_Folder is updated in
            // onOK.
            if (!(file.exists() && file.isDirectory()))
                file = folderChooser.getCurrentDirectory();
            folder = file.getAbsolutePath();
            m_FolderField.setText(folder);
        }
    }

    protected int getHelpCode()
    {
        return 0;
    }

    protected void onOK()
    {
        m_ExportType = UITools.getSelectedRadioButton(m_ExportTypeButtons);
        if (m_ExportType == TYPE_PROFACE)
            m_Suffix = ".pro";
        else if (m_ExportType == TYPE_WAVEFRONT_OBJECT)
            m_Suffix = ".obj";
        else if (m_ExportType == TYPE_STL)
            m_Suffix = ".stl";
        m_Folder = m_FolderField.getText();
        m_FileName = m_NameField.getText();
        // For example, folder "/data/exp", name "scan1" and STL give "/data/exp/scan1.stl" when
        // the separator is "/". Neither part is checked, so an empty name gives "/data/exp/.stl".
        m_Path = m_Folder
            + FileTools.getFileSeparator()
            + m_FileName
            + m_Suffix
        ;
        dispose();
    }

    protected void onCancel()
    {
        dispose();
    }
}
