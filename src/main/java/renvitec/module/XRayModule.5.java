package renvitec.module;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.ui.GradientJPanel;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.RxPanel;

import sytavio.radiology.RadiologyController;
import renvitec.types.ImgLoader;
import renvitec.ui.ImgOverviewPanel;
import renvitec.ui.ImgOverviewPanel2;
import renvitec.ui.IntraNavigatorState;
import renvitec.ui.MainImageFrame;

import ralradex.iserver.IBaseProxy;
import ralradex.types.CLocalSettings;
import ralradex.typesg.LaunchTarget;
import sellemex.iclient.IImagingServices;

import branovo.DidapiWrapper;

public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices, IImgOverviewListener,
        ICloudSteward
{
    private IBaseProxy m_BaseProxy;
    protected IRxApplication m_App;
    public CLocalSettings m_CLocalSettings;
    protected ImgLoader m_ImgContext;
    /**
     * Shared by all instances; when null, createButtons makes no capture buttons and createToolBar
     * adds no capture group.
     */
    public static DidapiWrapper m_DidapiWrapper = null;

    /**
     * Filled only while m_DidapiWrapper is non-null; createToolBar shows it only under the same
     * check, so both stay in step.
     */
    private final LinkedList<AbstractButton> m_CaptureButtons = new LinkedList<AbstractButton>();
    /**
     * Every button created, whatever its group; the group lists below decide where each one is
     * placed.
     */
    protected final LinkedList<AbstractButton> m_Buttons = new LinkedList<AbstractButton>(); // Alle Schalter
    protected final LinkedList<AbstractButton> m_InputButtons = new LinkedList<AbstractButton>(); // Buttons für Bild-Import/Eingabe
    protected final LinkedList<AbstractButton> m_ViewButtons = new LinkedList<AbstractButton>(); // Buttons für Bildsuche/Layout
    protected final LinkedList<AbstractButton> m_OutputButtons = new LinkedList<AbstractButton>();

    private AbstractButton m_ButtonPrintEditor;
    private AbstractButton m_ButtonDicomPrintEditor;
    private AbstractButton m_ButtonDicomStorage;
    private AbstractButton m_ButtonExport;
    private AbstractButton m_ButtonLaunchApp;
    private AbstractButton m_ButtonSendiPhone;
    protected AbstractButton m_ButtonShowOverview;

    protected JPanel m_ToolBarPanel;

    private ImgOverviewPanel m_OverviewPopup;
    protected ImgOverviewPanel2 m_OverviewPanel;

    protected IntraNavigatorState m_IntraNavigatorState = new IntraNavigatorState();

    protected MainImageFrame m_ImageFrame;

    private RadiologyController m_RadiologyController;

    /**
     * Refills the overview panel, the optional popup and the radiology thumbnails from
     * m_ImgContext, or clears them when no images are loaded.
     */
    public void setOverviewImages(boolean resetImageFrame)
    {
        if (resetImageFrame)
        {
            // Runs before the layout reset and before setImages, so both start from the initial
            // navigator state.
            m_IntraNavigatorState.initState(); 
        }

        if (resetImageFrame)
        {
            m_ImageFrame.resetLayout(2);
        } 

        if (m_ImgContext!=null && m_OverviewPanel!=null &&
            m_ImgContext.imagesLoaded())
        {
            // Thumbnails are rebuilt before any panel reads them in setImages.
            m_ImgContext.resetThumbnails(false);
            boolean setDefaultState = resetImageFrame;        
            // When keeping state, each panel saves its navigator state before setImages so it can
            // be restored after the refill; with the default state there is nothing to keep.
            if (!setDefaultState)
            {
                m_OverviewPanel.saveNavigatorState();
                if (m_OverviewPopup!=null)
                {
                    m_OverviewPopup.saveNavigatorState();
                }
            }
            // The popup and the radiology controller are optional, so each is null-checked; the
            // overview panel is not checked in the else branch.
            m_OverviewPanel.setImages(m_ImgContext, setDefaultState);
            if (m_OverviewPopup!=null)
            {
                m_OverviewPopup.setImages(m_ImgContext, setDefaultState);
            }
            if (m_RadiologyController!=null)
            {
                // m_RadiologyController is non-null only after createRadiologyModule ran under a
                // valid license.
                m_RadiologyController.updateThumbnails(m_ImgContext);
            }
        }
        else 
        {
            m_OverviewPanel.clearImages();  
            if (m_OverviewPopup!=null)
            {
                m_OverviewPopup.clearImages();
            }
        }
        
        // One repaint after all panels change, rather than one per panel.
        repaint();
    }
    
    
    /**
     * Returns null when the license check fails; m_RadiologyController then stays null and
     * setOverviewImages skips the thumbnail update.
     */
    protected RadiologyModule createRadiologyModule()
    {
        RadiologyModule module = null;
        if (this.m_App.isModuleOrFeatureLicensed(25))
        {
            // createModule builds the shared instance that getInstance returns next, so this call
            // has to come first.
            RadiologyModule.createModule(m_App, this, m_ImageFrame, this);
            module = RadiologyModule.getInstance();
            m_RadiologyController = module.getRadiologyController();
        }
        return module;
    }
    
    
    /**
     * createButtons must run first, since it fills the group lists the toolbar panels are built
     * from.
     */
    protected void createToolBar()
    {
        createButtons();

        // Final so the anonymous panel below can use it in paint.
        final ImageIcon rc = ResBase.loadIcon("i_rounded_corner.png");
        
        m_ToolBarPanel = new GradientJPanel(new Color(222, 228, 241), false, false)
        {
            @Override
            public void paint(Graphics g)
            {
                // The icon is drawn after super.paint so it lies on top of the gradient, pinned to
                // the bottom-left corner for any panel height.
                super.paint(g);
                rc.paintIcon(m_ToolBarPanel, g, 0, m_ToolBarPanel.getHeight() - rc.getIconHeight());
            }
        };

        m_ToolBarPanel.setLayout(new BoxLayout(m_ToolBarPanel, BoxLayout.X_AXIS));
        m_ToolBarPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_ToolBarPanel.setAlignmentY(Component.TOP_ALIGNMENT);

        // Registered before the groups are added.
        RomexisToolBar.registerMainToolBar(m_ToolBarPanel, RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL,
            ResBase.L_TOOLBAR_2DIMAGING_HORIZONTAL);

        // Same check as in createButtons; without it an empty capture group would be shown.
        if (m_DidapiWrapper!=null)
        {
            m_ToolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G0, m_CaptureButtons, 0, RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL_S1));
        }
        // A 2-pixel strut after each group keeps the groups apart.
        m_ToolBarPanel.add(Box.createHorizontalStrut(2));
        m_ToolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G1, m_InputButtons, 0, RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL_S2));
        m_ToolBarPanel.add(Box.createHorizontalStrut(2));
        m_ToolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G2, m_ViewButtons, 0, RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL_S3));
        m_ToolBarPanel.add(Box.createHorizontalStrut(2));
        m_ToolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G3, m_OutputButtons, 0, RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL_S4));
        m_ToolBarPanel.add(Box.createHorizontalStrut(2));


        // Glue takes up the remaining width, so the groups stay at the left edge.
        m_ToolBarPanel.add(Box.createHorizontalGlue());
        m_ToolBarPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // A 1-pixel empty top border; no space on the other sides.
        m_ToolBarPanel.setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 0));
    }

    /**
     * Creates every toolbar button and sorts it into m_Buttons and one group list; the order of
     * the add calls is the order on the toolbar.
     */
    protected void createButtons()
    {
        Action action = null;
        AbstractButton button = null;

        if (m_DidapiWrapper!=null)
        {
            // 1) ----- Pan-Exp
            action = new AbstractAction()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    onCapturePan();
                }
            };
            // Pan is the first capture button, so it takes the leading flag.
            boolean isFirst = true;
            button = createButton(action, ResImg.loadIcon("icon_xpan.png"), ResImg.loadIcon("icon_xpan_s.png"),
                ResImg.loadIcon("icon_xpan_h.png"), ResImg.L_PANORAMIC_EXP, false, isFirst, ResImg.L_TB_H_PAN_EXP);
            m_Buttons.add(button);
            m_CaptureButtons.add(button);

            // 2) ----- Ceph-Exp
            action = new AbstractAction()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    onCaptureCeph();
                }
            };
            button = createButton(action, ResImg.loadIcon("icon_xceph.png"), ResImg.loadIcon("icon_xceph_s.png"),
                ResImg.loadIcon("icon_xceph_h.png"), ResImg.L_CEPHALOMETRIC_EXP, false, false, ResImg.L_TB_H_CEPH_EXP);
            m_Buttons.add(button);
            m_CaptureButtons.add(button);

            // 3) ----- Intra-Exp-Study
            if (this.m_App.isModuleOrFeatureLicensed(20))
            {
                action = new AbstractAction()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        onCaptureIntra(true, false);
                    }
                };
                button = createButton(action, ResImg.loadIcon("icon_xintra_study.png"), ResImg.loadIcon("icon_xintra_study_s.png"),
                        ResImg.loadIcon("icon_xintra_study_h.png"), ResImg.L_INTRA_STUDY_EXP, false, false, ResImg.L_TB_H_INTRA_STUDY);
                m_Buttons.add(button);
                m_CaptureButtons.add(button);
            }

            // 4) ----- Intra-Exp
            action = new AbstractAction()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    onCaptureIntra(false, false);
                }
            };
            button = createButton(action, ResImg.loadIcon("icon_xintra.png"), ResImg.loadIcon("icon_xintra_s.png"),
                ResImg.loadIcon("icon_xintra_h.png"), ResImg.L_INTRA_EXP, false, false, ResImg.L_TB_H_INTRA_EXP);
            m_Buttons.add(button);
            m_CaptureButtons.add(button);

            // 5) ---- Intra Psp
            action = new AbstractAction()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // The clicked component is passed on to the handler.
                    onExposePsp((Component) e.getSource());
                }
            };
            button = createButton(action, ResImg.loadIcon("icon_xintra_psp.png"), ResImg.loadIcon("icon_xintra_psp_s.png"),
                ResImg.loadIcon("icon_xintra_psp_h.png"), ResImg.L_INTRA_PSP_EXP, false, false, ResImg.L_TB_H_INTRA_PSP); 
            m_Buttons.add(button);
            m_CaptureButtons.add(button);

        }

        // 6) ----- Cam
        boolean isFirst = (m_DidapiWrapper==null);
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onCaptureCam();
            }
        };
        button = createButton(action, ResImg.loadIcon("icon_cam.png"), ResImg.loadIcon("icon_cam_s.png"),
            ResImg.loadIcon("icon_cam_h.png"), ResImg.L_CAPTURE_CAM, false, isFirst, ResImg.L_TB_H_INTRA_CAM);
        m_Buttons.add(button);
        m_InputButtons.add(button);
        
        // 6b) ---- Scanner
        createScannerButton();

        // 7) --- Twain
        createTwainButtons();


        // 8) ----- Import
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onImportImage();
            }
        };
        button = createButton(action, ResImg.loadIcon("icon_import.png"), ResImg.loadIcon("icon_import_s.png"),
            ResImg.loadIcon("icon_import_h.png"), ResImg.TIP_IMPORT, false, false, ResImg.L_TB_H_IMPORT_IMAGE);
        m_Buttons.add(button);
        m_InputButtons.add(button);

        // 9) --- Dicom Import
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onImportDicomImage();
            }
        };
        button = createButton(action, ResImg.loadIcon("icon_import_dicom.png"), ResImg.loadIcon("icon_import_dicom_s.png"),
            ResImg.loadIcon("icon_import_dicom_h.png"), ResImg.TIP_IMPORT_DICOM, false, false, ResImg.L_TB_H_DICOM_IMPORT);
        m_Buttons.add(button);
        m_InputButtons.add(button);

        // 10) - Dicomdir Import
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onImportDicomDirImages();
            }
        };
        button = createButton(action, ResImg.loadIcon("icon_import_dicomdir.png"),
            ResImg.loadIcon("icon_import_dicomdir_s.png"), ResImg.loadIcon("icon_import_dicomdir_h.png"),
            ResImg.TIP_IMPORT_DICOMDIR, false, false, ResImg.L_TB_H_DICOMDIR_IMPORT);
        m_Buttons.add(button);
        m_InputButtons.add(button);

        // 11) - New Study
        if (this.m_App.isModuleOrFeatureLicensed(20))
        {
            action = new AbstractAction()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    onNewStudy();
                }
            };
            // The leading flag is set here because New Study opens the view group when licensed.
            button = createButton(action, ResImg.loadIcon("icon_new_study.png"),
                ResImg.loadIcon("icon_new_study_s.png"), ResImg.loadIcon("icon_new_study_h.png"),
                ResImg.TIP_NEW_STUDY, false, true, ResImg.L_TB_H_NEW_STUDY);
            m_Buttons.add(button);
            m_ViewButtons.add(button);
        }

        // 12) ---- Navigator
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onShowOverview(e);
            }
        };
        // Created with the flag set and selected at start, so it begins in the pressed state.
        m_ButtonShowOverview = createButton(action, ResImg.loadIcon("icon_navigator.png"),
            ResImg.loadIcon("icon_navigator_s.png"), ResImg.loadIcon("icon_navigator_h.png"),
            ResImg.TIP_IMAGE_BROWSER, true, false, ResImg.L_TB_H_IMAGE_BROWSER);
        m_ButtonShowOverview.setSelected(true);
        m_Buttons.add(m_ButtonShowOverview);
        m_ViewButtons.add(m_ButtonShowOverview);

        // 13) ---- Set layout
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onSelectLayout();
            }
        };
        button = createButton(action, ResImg.loadIcon("icon_layout.png"), ResImg.loadIcon("icon_layout_s.png"),
            ResImg.loadIcon("icon_layout_h.png"), ResImg.TIP_SET_LAYOUT, false, false, ResImg.L_TB_H_SET_LAYOUT);
        m_Buttons.add(button);
        m_ViewButtons.add(button);

        // 14) --- Close all
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onCloseAll();
            }
        };
        button = createButton(action, ResImg.loadIcon("icon_close_all.png"), ResImg.loadIcon("icon_close_all_s.png"),
            ResImg.loadIcon("icon_close_all_h.png"), ResImg.TIP_CLOSE_ALL, false, false, ResImg.L_TB_H_CLOSE_ALL);
        m_Buttons.add(button);
        m_ViewButtons.add(button);

        // 15) --- Export image
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onExportImage();
            }
        };
        // The leading flag is set because Export opens the output group.
        m_ButtonExport = createButton(action, ResImg.loadIcon("icon_export.png"), ResImg.loadIcon("icon_export_s.png"),
            ResImg.loadIcon("icon_export_h.png"), ResImg.TIP_EXPORT, false, true, ResImg.L_TB_H_EXPORT_IMAGE);
        m_Buttons.add(m_ButtonExport);
        m_OutputButtons.add(m_ButtonExport);

        // 16) --- Dicom Export image
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onExportDicomImage();
            }
        };
        m_ButtonExport = createButton(action, ResImg.loadIcon("icon_export_dicom.png"),
            ResImg.loadIcon("icon_export_dicom_s.png"), ResImg.loadIcon("icon_export_dicom_h.png"),
            ResImg.TIP_EXPORT_DICOM, false, true, ResImg.L_TB_H_DICOM_EXPORT);
        m_Buttons.add(m_ButtonExport);
        m_OutputButtons.add(m_ButtonExport);

        // 17) --- Export Dicom-Dir
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onExportDicomDir();
            }
        };
        button = createButton(action, ResImg.loadIcon("icon_export_dicomdir.png"),
            ResImg.loadIcon("icon_export_dicomdir_s.png"), ResImg.loadIcon("icon_export_dicomdir_h.png"),
            ResImg.TIP_EXPORT_DICOMDIR, false, false, ResImg.L_TB_H_DICOMDIR_EXPORT);
        m_Buttons.add(button);
        m_OutputButtons.add(button);

        // 18) --- Print Editor
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onPrintEditor(false);
            }
        };
        m_ButtonPrintEditor = createButton(action, ResImg.loadIcon("icon_print_editor.png"),
            ResImg.loadIcon("icon_print_editor_s.png"), ResImg.loadIcon("icon_print_editor_h.png"),
            ResImg.TIP_PRINT_EDITOR, false, false, ResImg.L_TB_H_PRINT_EDITOR);
        m_Buttons.add(m_ButtonPrintEditor);
        m_OutputButtons.add(m_ButtonPrintEditor);

        // 18.1) --- Dicom Print Editor
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onPrintEditor(true);
            }
        };
        // Always created and kept in the field, but added to the toolbar only with at least one of
        // the two licenses below.
        m_ButtonDicomPrintEditor = createButton(action, ResImg.loadIcon("icon_dicom_print_editor.png"),
            ResImg.loadIcon("icon_dicom_print_editor_s.png"), ResImg.loadIcon("icon_dicom_print_editor_h.png"),
            ResImg.TIP_DICOM_PRINT_EDITOR, false, false, ResImg.L_TB_H_DICOM_PRINT);

        boolean dicomprintEnabled = this.m_App.isModuleOrFeatureLicensed(7);
        boolean dicomfullEnabled = this.m_App.isModuleOrFeatureLicensed(8);

        // Either license is enough for DICOM printing; storage below needs the second one.
        if (dicomprintEnabled || dicomfullEnabled)
        {
            m_Buttons.add(m_ButtonDicomPrintEditor);
            m_OutputButtons.add(m_ButtonDicomPrintEditor);
        }

        // 19) --- Dicom Storage
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onDicomStorage(false);
            }
        };
        m_ButtonDicomStorage = createButton(action, ResImg.loadIcon("icon_dicom_storage.png"),
            ResImg.loadIcon("icon_dicom_storage_s.png"), ResImg.loadIcon("icon_dicom_storage_h.png"),
            ResImg.TIP_DICOM_STORAGE, false, false, ResImg.L_TB_H_DICOM_STORAGE);
        // Needs the full license alone; the print license is not enough.
        if (dicomfullEnabled)
        {
            m_Buttons.add(m_ButtonDicomStorage);
            m_OutputButtons.add(m_ButtonDicomStorage);
        }

        // 20) --- Launch App
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onLaunchApp();
            }
        };
        m_ButtonLaunchApp = createButton(action, ResImg.loadIcon("icon_launch_app.png"),
            ResImg.loadIcon("icon_launch_app_s.png"), ResImg.loadIcon("icon_launch_app_h.png"),
            ResImg.TIP_LAUNCH_APP, false, false, ResImg.L_TB_H_LAUNCH);
        // The resource text is the tooltip unless a default launch target with a name is found.
        String launchToolTip = ResImg.TIP_LAUNCH_APP;

        LaunchTarget target = DbTools.getDefaultLaunchTarget(this.m_BaseProxy, 4, null,
            this.m_CLocalSettings, 33);
        // A null target or a target without a name keeps the resource text.
        if (target != null && target.getName() != null)
        {
            launchToolTip = target.getName();
        }

        m_ButtonLaunchApp.setToolTipText(launchToolTip);
        m_Buttons.add(m_ButtonLaunchApp);
        m_OutputButtons.add(m_ButtonLaunchApp);

        // 21) --- Send to iPhone
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onSendToiPhone();
            }
        };
        m_ButtonSendiPhone = createButton(action, ResImg.loadIcon("i_send_iphone.png"),
            ResImg.loadIcon("i_send_iphone_s.png"), ResImg.loadIcon("i_send_iphone_h.png"),
            ResImg.TIP_SEND_TO_IPHONE, false, false, ResImg.L_SEND_TO_IPHONE);
        // Read with no default; the button is shown only when the value is exactly 1.
        if (CLocalSettings.getIntVal(403) == 1)
        {
            m_Buttons.add(m_ButtonSendiPhone);
            m_OutputButtons.add(m_ButtonSendiPhone);
        }

        // Default 1: the cloud export button is shown unless the setting holds another value.
        if (CLocalSettings.getIntVal(407, 1) == 1)
        {
            // 22) --- Cloud Export
            action = new AbstractAction()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    onCloudExport();
                }
            };
            button = createButton(action, ResImg.loadIcon("i_cloud_export.png"),
                ResImg.loadIcon("i_cloud_export_s.png"), ResImg.loadIcon("i_cloud_export_h.png"), ResImg.TIP_EXPORT_CLOUD,
                false, false, ResImg.L_TB_H_CLOUD_EXPORT);
            m_Buttons.add(button);
            m_OutputButtons.add(button);
        }

        // Default 0: the DDX export button is hidden unless the setting is set to 1.
        if (CLocalSettings.getIntVal(406, 0) == 1)
        {
            // 23) --- DDX Export
            action = new AbstractAction()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    onDDXExport();
                }
            };
            button = createButton(action, ResImg.loadIcon("i_ddx_export.png"), ResImg.loadIcon("i_ddx_export_s.png"),
                ResImg.loadIcon("i_ddx_export_h.png"), ResImg.TIP_EXPORT_DDX, false, false, ResImg.L_TB_H_DDX_EXPORT);
            m_Buttons.add(button);
            m_OutputButtons.add(button);

        }

        // 24) --- Ceph-Module
        if (this.m_App.isModuleOrFeatureLicensed(29))
        {
            action = new AbstractAction()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    onLaunchCephModule();
                }
            };
            button = createButton(action, ResImg.loadIcon("i_ceph_module.png"), ResImg.loadIcon("i_ceph_module_s.png"),
                ResImg.loadIcon("i_ceph_module_h.png"), ResImg.TIP_CEPH_MODULE, false, false, ResImg.L_CEPH_MODULE);
            m_Buttons.add(button);
            m_OutputButtons.add(button);

        }

        // 25) --- Partition image
        if (this.m_App.isModuleOrFeatureLicensed(20))
        {
            action = new AbstractAction()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    onPartitionImage();
                }
            };
            // The selected and hover icons are those of New Study; only the normal icon is its
            // own.
            button = createButton(action, ResImg.loadIcon("i_partition_image.png"),
                ResImg.loadIcon("icon_new_study_s.png"), ResImg.loadIcon("icon_new_study_h.png"),
                ResImg.TIP_PARTITION_IMAGE, false, true, ResImg.L_PARTITION_IMAGE);
            m_Buttons.add(button);
            m_OutputButtons.add(button);
        }

    }
}
