/*
 * Shows a patient's CAD/CAM cases and the STL surface images attached to them in a tree table,
 * with task buttons for scanning and design, STL import, and model export. initModule must run
 * before createUI, because createUI reads m_App and the licence flags that initModule sets.
 * setPatient calls updateCaseList, which loads case and surface images on a worker thread and
 * rebuilds the tree on the Swing event thread. Every launch path checks and sets the shared
 * m_processRunning guard, reserves licences through checkCadcamLicense and hands work to a
 * CadCamLauncher together with an Img3DModule that is created on first need. A dental unit
 * listener turns unit events into text commands and sends them over a localhost socket whose port
 * comes from a local setting.
 */
package torrotor.module;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.media.j3d.Shape3D;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import garrerex.DentalUnitEvent;
import garrerex.DentalUnitEventListener;
import garrerex.Unit;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import belsatec.imodule.RxAppListenerAdapter;
import belsatec.res.ResBase;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.ui.CadCamAnimatedPanel;
import belsatec.ui.FadeBoxPanel;
import belsatec.ui.PseudoButtonPanel;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import sytavio.txplan.DynamicTreeTableModel;
import sytavio.txplan.JTreeTable;
import sytavio.txplan.TreeTableCellRenderer;
import sytavio.txplan.TreeTableModel;

import renvitec.res.ImagingLabels;
import renvitec.ui.SendToiPhoneDlg;

import torrotor.res.ResImg3D;
import torrotor.surfacescan.ImportModel;
import torrotor.surfacescan.ProFaceImageReader;
import torrotor.surfacescan.SurfaceScanSelectionDlg;
import torrotor.ui.CadCamLauncher;
import torrotor.ui.ExportSTLDlg;
import torrotor.ui.VolumePreview;

import vallanix.res.ResResource;

import cyrerex.LAFConstants;

import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;

import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.ICadCamServices;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.SurfaceParams;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public class ImgCadCamModule extends JPanel implements ICadCamServices, IRxModule {

    /**
     * Assigned in createUI. The background painter in grad reads its innermargin to place the
     * logo, so it must exist before that panel first paints.
     */
    FadeBoxPanel m_FadePanel;
    /**
     * Passed to createStlImportPanel so that a chosen file fills m_prepStlPath (1) or
     * m_opposingStlPath (2).
     */
    final int STL_SELECT_PREP = 1;
    final int STL_SELECT_OPPOSING = 2;
    /**
     * The two licensed flags are read once in initModule from features 31 and 32. They decide
     * which task buttons createUI builds and how launchActions maps button ids.
     */
    boolean m_scanLicensed = false;
    boolean m_designLicensed = false;
    /**
     * The reserved flags record licences actually taken by checkCadcamLicense. They stay set
     * across calls until releaseLicenses clears them, and they are passed on to each
     * CadCamLauncher.
     */
    boolean m_scanLicReserved = false;
    boolean m_designLicReserved = false;
    /**
     * Read from global setting 56 in initModule. Any value above zero makes onExport write into a
     * subfolder named after the patient.
     */
    int m_usePatientName = 0;
    CUser m_CUser;

    IRxApplication m_App;

    JPanel m_VolumePanel;

    VolumePreview m_VolumePreview;
    Img3DModule m_3DModule;

    ImageIcon m_CADLogo;

    /**
     * Cache of the stretched background with its overlay and logo. It is rebuilt only when the
     * panel size changes, so ordinary repaints just copy it.
     */
    BufferedImage m_ScaledBG;

    private CPatient m_patient;

    /**
     * Filled by the STL selection dialog. onLaunchBrowseSTLs resets both to empty strings before
     * showing the dialog and passes them to CadCamLauncher.onRunCadCam.
     */
    private String m_prepStlPath;
    private String m_opposingStlPath;
    /**
     * Set to true only when StlSelectionDlg.onOK has written every pending temporary STL.
     * onLaunchBrowseSTLs reads it after the dialog closes and then resets it.
     */
    private boolean m_okToLaunch = false;

    /**
     * Single-run guard. Each launch method returns early while it is true and sets it before
     * starting. The failure branches clear it, and setCadcamProcessRunning lets outside callers
     * change it.
     */
    boolean m_processRunning = false;
    /**
     * Starting folders for the STL browse chooser and the export chooser. Each is replaced by the
     * last folder the user picked, so later dialogs reopen there.
     */
    File m_prevStlBrowsePath = new File("C:\\");
    File m_modelExportDir = new File("C:\\");

    // PlanScan command connection, driven by dental unit events
    private int m_PlanScanCmdPort = 0;
    /**
     * The m_PlanScanCmdSocket field is shared by every GarreRexListener and by
     * closePlanScanCmdConnector, so all listeners send through one connection.
     */
    private Unit m_GarreRexUnit;
    private Socket m_PlanScanCmdSocket;
    /**
     * Stored surface images that the user picked in StlSelectionDlg, each paired with a temp file
     * path. The files are written in onOK and removed by deleteTempExportedSTLs.
     */
    private ArrayList<ExportableStl> m_exportableSTLs;

    /**
     * The column arrays are parallel: entry i of columnNames, setterMethodNames, getterMethodNames
     * and classes describes column i, so they must keep the same length and order. Each getter
     * name matches a method of CadCamCaseTreeNode.
     */
    final String[] columnNames = {ResBase.L_CASE_NAME,
        ImagingLabels.L_ImageDate,
        ResImg.L_BROWSER_LAST_UPDATED,
        ResBase.L_ARRAY_SIZE,
        ResBase.L_COMMENTS};
    final String[] setterMethodNames = {"setImageName",
        "setImageDate",
        "setLastUpdated",
        "setArraySize",
        "setComments"
    };
    final String[] getterMethodNames = {"getImageName",
        "getImageDate",
        "getLastUpdated",
        "getArraySize",
        "getComments"
    };
    /**
     * Only the first column is typed TreeTableModel; the other four are String.
     */
    final Class[] classes = new Class[]{
        TreeTableModel.class, String.class, String.class, String.class, String.class
    };
    /**
     * Root of the tree. Its children are the case nodes rebuilt by updateCaseList, and each case
     * node holds its STL nodes as children.
     */
    DefaultMutableTreeNode m_root;
    DynamicTreeTableModel m_dttm;
    TreeTableCellRenderer m_ttcr;
    JTreeTable m_jtt;
    JScrollPane m_scroll;
    JPopupMenu m_popupMenu;
    JMenuItem m_openMenuItem;
    JMenuItem m_openDesignOnlyMenuItem;
    JMenuItem m_inactivateItem;

    private boolean m_exportSTLs = true;
    private boolean m_exportPLYs = true;
    private boolean m_exportPTSs = true;

    /**
     * Scan ids of imports that are still running. canClose refuses while any remain.
     * addImportProcess keeps each id at most once.
     */
    ArrayList<String> m_importsList = new ArrayList<String>();

    /**
     * Records which optional export entries createUI added (1 to 8). onExport uses it to turn a
     * button index into an action. For example, with cloud and DDX enabled but the phone entry
     * off, the group is 4 and the buttons are [export, cloud, DDX], so index 2 means DDX.
     */
    int m_nActioCaseGroup = 0;

    /**
     * Tree node for one row. nodeType 1 is a case whose children are STL nodes, and nodeType 2 is
     * an STL image under a case. Any other value, including the default 0, sends menus and open
     * actions to their failure branches.
     */
    public class CadCamCaseTreeNode extends DefaultMutableTreeNode {

        CImage cimage;
        int nodeType = 0;
        ArrayList<CImage> stlChildCimages;

        public CadCamCaseTreeNode(Object o, CImage cimage, int nodeType) {
            super(o);
            this.cimage = cimage;
            this.nodeType = nodeType;
        }

        public CImage getCImage() {
            if (cimage != null) {
                return cimage;
            }
            return null;
        }

        /**
         * Case nodes use the case-name attribute and STL nodes use the comments attribute. Other
         * node types, or an empty attribute, fall back to the image id. Unlike the date getters,
         * this reads cimage without a null check, so it needs a node built with an image.
         */
        public String getImageName() {
            String caseNameAttrib = "";
            if (nodeType == 1) {
                // case name
                caseNameAttrib = cimage.getStringAttrib(CImage.AT_CADCAM_CASENAME);
            } else if (nodeType == 2) {
                // comments
                caseNameAttrib = cimage.getStringAttrib(CImage.AT_IMAGE_COMMENTS);
            }
            if (caseNameAttrib == null || caseNameAttrib.isEmpty()) {
                caseNameAttrib = Integer.toString(cimage.getImageID());
            }
            return caseNameAttrib;
        }

        /**
         * Shows "-" when the node has no image. Otherwise it shows the image's date-time string.
         */
        public String getImageDate() {
            String imDate = "-";
            if (cimage != null) {
                imDate = cimage.getImageDateTime();
            }
            return imDate;
        }

        public String getLastUpdated() {
            String imDate = "-";
            if (cimage != null) {
                imDate = cimage.getUpdatedDateTime();

            }
            return imDate;
        }

        /**
         * Formats the size with a multiplication sign, for example width 640 and height 480 give
         * "640 × 480". If either value is zero or negative the cell shows "-".
         */
        public String getArraySize() {
            int width = cimage.getIntAttrib(CImage.AT_WIDTH);
            int height = cimage.getIntAttrib(CImage.AT_HEIGHT);
            if (width > 0 && height > 0) {
                return width + " \u00D7 " + height;
            }
            return "-";
        }

        /**
         * Returns the comment attribute's value as it stands (it may itself be null) and "-" only
         * when the attribute is absent.
         */
        public String getComments() {
            ImageAttrib commentAttr = cimage.getAttrib(CImage.AT_IMAGE_COMMENTS);
            if (commentAttr != null) {
                return commentAttr.getStringValue();
            }
            return "-";
        }

        public void setNodeType(int nodeType) {
            this.nodeType = nodeType;
        }

        public int getNodeType() {
            return nodeType;
        }

        /**
         * Set by updateCaseList to the same list it used to create this node's STL children.
         * onOpenRestoration passes it to CadCamLauncher along with the case image.
         */
        public void setStlChildCimages(ArrayList<CImage> stlChildCimages) {
            this.stlChildCimages = stlChildCimages;
        }

        public ArrayList<CImage> getStlChildCimages() {
            return stlChildCimages;
        }
    }

    /**
     * Lets code outside this class set or clear the single-run guard that every launch method
     * checks.
     */
    public void setCadcamProcessRunning(boolean running) {
        m_processRunning = running;
    }

    /**
     * A null or empty id, or one already listed, is only logged and not added, so each id appears
     * at most once.
     */
    public void addImportProcess(String scanId) {
        if (scanId != null && !scanId.isEmpty()) {
            if (!m_importsList.contains(scanId)) {
                m_importsList.add(scanId);
            } else {
                RxLogWriter.writeLogMsg("addImportProcess(): scan id was in list already: " + scanId);
            }
        } else {
            RxLogWriter.writeLogMsg("addImportProcess(): scan id was empty: " + scanId);
        }
    }

    /**
     * Removes the id under a lock on the list. An empty id or one not in the list is only logged.
     */
    public void endImportProcess(String scanId) {
        if (scanId != null && !scanId.isEmpty()
                && m_importsList.contains(scanId)) {
            synchronized (m_importsList) {
                m_importsList.remove(scanId);
            }
        } else {
            RxLogWriter.writeLogMsg("endImportProcess(): scan id was not found in list: " + scanId);
        }
    }

    /**
     * True only for a non-empty id that is still listed; that case is also logged.
     */
    public boolean isImportInProcess(String scanId) {
        boolean isImportInProcess = false;
        if (!m_importsList.isEmpty() && scanId != null && !scanId.isEmpty()
                && m_importsList.contains(scanId)) {
            isImportInProcess = true;
            RxLogWriter.writeLogMsg("isImportInProcess(): scan import still in progress: " + scanId);
        }
        return isImportInProcess;
    }

    /**
     * The module may close only when no CAD/CAM process is running and no import id is pending.
     * For example, with m_processRunning false and one import listed it returns false.
     */
    @Override
    public boolean canClose() {
        System.out.println("m_processRunning:" + m_processRunning + " m_importsList.size():" + m_importsList.size());
        return !m_processRunning && m_importsList.size() < 1;
    }

    /**
     * Builds the whole screen. The layout depends on m_scanLicensed and m_designLicensed, so
     * initModule must already have run.
     */
    @Override
    public void createUI() {

        setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        ImageIcon bg = ResApp.loadIcon("background_romexis.png");

        // Background panel. On a size change it stretches the background image to the panel,
        // covers it with the default background colour at 65% opacity, and draws the logo 60 px in
        // from the right edge and innermargin + 10 px from the top.
        JPanel grad = new JPanel() {
            public void paintComponent(java.awt.Graphics g) {
                Graphics2D graphics2D = (Graphics2D) g;
                super.paintComponent(g);

                // The logo is loaded on first paint and reused after that.
                if (m_CADLogo == null) {
                    m_CADLogo = ResBase.loadIcon("plancad_easy.png");
                }

                if (m_ScaledBG == null || m_ScaledBG.getWidth() != getWidth()
                        || m_ScaledBG.getHeight() != getHeight()) {
                    m_ScaledBG = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
                    Graphics2D g2 = m_ScaledBG.createGraphics();
                    g2.setRenderingHint(
                            RenderingHints.KEY_INTERPOLATION,
                            RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    g2.drawImage(bg.getImage(), 0, 0, getWidth(), getHeight(), null);
                    Composite old = g2.getComposite();
                    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .65f));
                    g2.setColor(UITools.DEFAULT_BACKGROUND_COLOR);
                    g2.fillRect(0, 0, getWidth(), getHeight());
                    g2.setComposite(old);
                    g2.drawImage(m_CADLogo.getImage(), getWidth() - m_CADLogo.getIconWidth() - 60,
                            m_FadePanel.innermargin + 10, null);
                    g2.dispose();
                }

                g.drawImage(m_ScaledBG, 0, 0, null);
            }
        };
        grad.setLayout(new BoxLayout(grad, BoxLayout.X_AXIS));
        // An oversized preferred size lets the vertical BoxLayout give this panel all the
        // available room.
        grad.setPreferredSize(new Dimension(9999, 9999));

        add(grad);

        m_VolumePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        m_root = new DefaultMutableTreeNode("Root");
        // The model, renderer and table depend on one another. The model is built first, the
        // renderer wraps it, the table wraps the renderer, and setTreeTable then links the
        // finished table back into the model.
        m_dttm = new DynamicTreeTableModel(m_root, columnNames, getterMethodNames, setterMethodNames, classes);
        m_ttcr = new TreeTableCellRenderer(m_dttm);
        m_jtt = new JTreeTable(m_ttcr);
        m_dttm.setTreeTable(m_jtt);
        m_scroll = new JScrollPane(m_jtt);

        m_popupMenu = new JPopupMenu();
        m_openMenuItem = new JMenuItem(ResImg3D.L_OPEN);
        m_openMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                openSelectedCaseOrSTL(false);
            }
        });
        m_popupMenu.add(m_openMenuItem);

        // This item's visibility is switched by the single-click handler below: it is hidden for
        // STL rows and shown for case rows only when design is licensed.
        m_openDesignOnlyMenuItem = new JMenuItem("Open for Design Only");
        m_openDesignOnlyMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                openSelectedCaseOrSTL(true);
            }
        });
        m_popupMenu.add(m_openDesignOnlyMenuItem);

        m_inactivateItem = new JMenuItem(ResImg3D.L_INACTIVATE);
        m_inactivateItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // deleteImage goes through m_3DModule, which can still be null until it is created
                // here.
                ensure3DModuleInited();

                CadCamCaseTreeNode selectedNode = null;
                // The loop keeps only the last selected path, so with several rows selected only
                // the last node is inactivated. The same pattern recurs wherever this file reads
                // the selection.
                TreePath[] paths = m_ttcr.getSelectionPaths();
                if (paths != null && paths.length > 0) {
                    for (TreePath path : paths) {
                        selectedNode = (CadCamCaseTreeNode) path.getLastPathComponent();
                    }
                }

                if (selectedNode != null && selectedNode.getNodeType() == 2) {
                    CImage stlCimage = selectedNode.getCImage();

                    System.out.println("Inactivate stl image with id: " + stlCimage.getImageID());
                    m_3DModule.deleteImage(stlCimage);
                } else if (selectedNode != null && selectedNode.getNodeType() == 1) {
                    CImage nodeCimage = selectedNode.getCImage();
                    m_3DModule.deleteImage(nodeCimage);
                } else {
                    System.out.println("FAILED to inactivate selected Case node. Selected node NULL or NODE_TYPE not specified?");
                }

                // The list is reloaded from the server so that the removed image disappears from
                // the tree.
                updateCaseList();
            }
        });

        m_popupMenu.add(m_inactivateItem);

        m_jtt.setComponentPopupMenu(m_popupMenu);

        m_jtt.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent me) {
                // Estimates the height taken by the rows. For example, rows 16 px high with a
                // margin of 0 and 5 rows give 80 px, so a click at y = 120 lands below the last
                // row and clears the selection.
                int rowHeight = m_jtt.getRowHeight();
                int rowMargin = m_jtt.getRowMargin();
                int rowCount = m_jtt.getRowCount();

                int rowAreaHeight = (rowHeight + rowMargin) * rowCount;
                int mouseYonList = me.getY();

                //Detect mouse click over blank JTable rows
                if (mouseYonList > rowAreaHeight) {
                    System.out.println("Deselection...");
                    TreePath[] paths = m_ttcr.getSelectionPaths();
                    if (paths != null && paths.length > 0) {
                        m_ttcr.removeSelectionPaths(paths);
                    }
                }

                // A double click with a selection opens the case (an STL row resolves to its
                // parent case in onOpenRestoration). A single click only retitles the popup menu
                // items to match the selected node type.
                if (SwingUtilities.isLeftMouseButton(me)) {
                    if (m_ttcr.getSelectionCount() > 0 && me.getClickCount() > 1) {
                        onOpenRestoration(false);
                    } else if (m_ttcr.getSelectionCount() > 0 && me.getClickCount() == 1) {
                        CadCamCaseTreeNode selectedNode = null;
                        TreePath[] paths = m_ttcr.getSelectionPaths();
                        if (paths != null && paths.length > 0) {
                            for (TreePath path : paths) {
                                selectedNode = (CadCamCaseTreeNode) path.getLastPathComponent();
                            }
                            if (selectedNode != null && selectedNode.getNodeType() == 2) {
                                //stl image
                                m_openMenuItem.setText(ResImg3D.L_VIEW_STL);
                                m_openDesignOnlyMenuItem.setVisible(false);
                                m_inactivateItem.setText(ResImg3D.L_INACTIVATE_STL);
                            } else if (selectedNode != null && selectedNode.getNodeType() == 1) {
                                //case/restoration
                                if (m_designLicensed) {
                                    m_openMenuItem.setText(ResImg3D.L_OPEN_RESTORATION);
                                } else {
                                    m_openMenuItem.setText(ResImg3D.L_OPEN_SCAN_ONLY);
                                }

                                m_openDesignOnlyMenuItem.setVisible(m_designLicensed);

                                m_inactivateItem.setText(ResImg3D.L_INACTIVATE_RESTORATION);
                            } else {
                                m_openMenuItem.setText(ResImg3D.L_OPEN);
                                m_inactivateItem.setText(ResImg3D.L_INACTIVATE);
                                System.out.println("FAILED to open selected Case node. Selected node NULL or NODE_TYPE not specified?");
                            }
                        }
                    }
                } else if (SwingUtilities.isRightMouseButton(me)) {
                    CadCamCaseTreeNode selectedNode = null;
                    TreePath[] paths = m_ttcr.getSelectionPaths();
                    if (paths != null && paths.length > 0) {
                        m_popupMenu.setVisible(true);
                    } else {
                        System.out.println("No selection, don't show popup menu");
                        m_popupMenu.setVisible(false);
                    }
                }
            }
        });

        m_VolumePanel.add(m_scroll);

        // The id values line up with the index each PseudoButtonPanel receives in the loop below,
        // so these branches must follow the title order built from the same licence flags. With
        // both licences the order is 0 scan and design, 1 scan only, 2 settings. With scan only it
        // is 0 scan only, 1 settings. Without a scan licence, 0 is settings.
        AbstractAction launchActions = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                if (m_scanLicensed) {
                    if (m_designLicensed) {
                        if (ae.getID() == 0) {
                            onLaunchCadCam(false);
                        }
                        if (ae.getID() == 1) {
                            onLaunchCadCam(true);
                        }
                        if (ae.getID() == 2) {
                            onLaunchCadCamSettings();
                        }
                    } else {
                        if (ae.getID() == 0) {
                            onLaunchCadCam(true);
                        }
                        if (ae.getID() == 1) {
                            onLaunchCadCamSettings();
                        }
                        if (ae.getID() == 2) {
                        }
                    }
                } else {
                    if (ae.getID() == 0) {
                        onLaunchCadCamSettings();
                    }
                }
            }
        };

        JPanel input_tasks = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        input_tasks.setOpaque(false);

        String[] input_task_titles = {};
        String[] input_task_hints = {};
        Icon[] input_task_icons = {};

        // Uses the same licence branches as launchActions. Every branch includes settings, so
        // input_pbps always has at least one element, and the width code below relies on
        // input_pbps[0].
        if (m_scanLicensed) {
            if (m_designLicensed) {
                input_task_titles = new String[]{ResImg3D.L_SCAN_AND_DESIGN, ResImg3D.L_SCAN_ONLY, ResImg3D.L_SETTINGS};
                input_task_hints = new String[]{ResImg3D.TIP_SCAN_AND_DESIGN, ResImg3D.TIP_SCAN_ONLY, ResImg3D.TIP_SETTINGS};
                input_task_icons = new Icon[]{ResImg3D.loadIcon("i_plancad_newscan.png"),
                    ResImg3D.loadIcon("i_plancad_newscan_only.png"),
                    ResImg3D.loadIcon("i_plancad_settings.png")};
            } else {
                input_task_titles = new String[]{ResImg3D.L_SCAN_ONLY, ResImg3D.L_SETTINGS};
                input_task_hints = new String[]{ResImg3D.TIP_SCAN_ONLY, ResImg3D.TIP_SETTINGS};
                input_task_icons = new Icon[]{ResImg3D.loadIcon("i_plancad_newscan_only.png"),
                    ResImg3D.loadIcon("i_plancad_settings.png")};
            }
        } else {
            input_task_titles = new String[]{ResImg3D.L_SETTINGS};
            input_task_hints = new String[]{ResImg3D.TIP_SETTINGS};
            input_task_icons = new Icon[]{ResImg3D.loadIcon("i_plancad_settings.png")};
        }

        JPanel[] input_panels = new JPanel[input_task_titles.length];
        PseudoButtonPanel[] input_pbps = new PseudoButtonPanel[input_task_titles.length];

        int index = 0;
        // The loop runs once per title; the empty array slots only supply the count. Each row puts
        // an 8 px strut, the title and hint labels and a 9999 px strut side by side, which keeps
        // the text pinned to the left inside the button.
        for (JPanel pan : input_panels) {
            JPanel uberpan = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            uberpan.setOpaque(false);
            pan = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            uberpan.add(Box.createHorizontalStrut(8));
            uberpan.add(pan);
            uberpan.add(Box.createHorizontalStrut(9999));
            input_panels[index] = uberpan;

            pan.setOpaque(false);
            JLabel edit_label = new JLabel(input_task_titles[index]);
            edit_label.setFont(edit_label.getFont().deriveFont(Font.PLAIN, 18f));
            edit_label.setForeground(FadeBoxPanel.m_TextColor);
            pan.add(Box.createVerticalStrut(4));
            pan.add(edit_label);
            JLabel edit_label2 = new JLabel(input_task_hints[index]);
            edit_label2.setFont(edit_label.getFont().deriveFont(Font.PLAIN, 14f));
            edit_label2.setForeground(FadeBoxPanel.m_TextColor);
            pan.add(Box.createVerticalStrut(2));
            pan.add(edit_label2);
            pan.add(Box.createVerticalStrut(4));
            input_pbps[index] = new PseudoButtonPanel(null, index, launchActions, input_task_icons[index], uberpan);
            index++;
        }
        // make all panels full width
        Dimension dim = input_pbps[0].getPreferredSize();
        dim.width = 9999;
        for (JPanel pan : input_pbps) {
            pan.setMaximumSize(dim);
        }

        for (PseudoButtonPanel pbp : input_pbps) {
            input_tasks.add(pbp);
        }

        JPanel layout_tasks = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        layout_tasks.setOpaque(false);

        // Index 0 browses for STL files. Index 1 exists only when the extra import entry below is
        // enabled and runs onLaunchImport3M.
        AbstractAction importAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                if (ae.getID() == 0) {
                    onLaunchBrowseSTLs();
                }
                if (ae.getID() == 1) {
                    System.out.println("Launch with 3M import...");
                    onLaunchImport3M();
                }
            }
        };

        String[] layout_task_titles = {};
        String[] layout_task_hints = {};
        Icon[] layout_task_icons = {};

        // 3M PROFACE IMPORT ENABLED?
        boolean show3Mimport = false;
        m_App.getLocalSettings();
        // Local setting 420 must equal 1 to add the second import entry. It defaults to 0, so the
        // entry is hidden unless the setting is present.
        show3Mimport = CLocalSettings.getIntVal(420, 0) == 1;

        // Without the design licence the import arrays stay empty, so no import buttons are built
        // and layout_tasks is left out of compos below.
        if (m_designLicensed) {
            if (show3Mimport) {
                layout_task_titles = new String[]{ResImg3D.L_3D_MODEL_IMPORT, ResImg3D.L_3M_MODEL_IMPORT};
                layout_task_hints = new String[]{ResImg3D.TIP_3D_MODEL_IMPORT, ResImg3D.TIP_3M_MODEL_IMPORT};
                layout_task_icons = new Icon[]{ResImg.loadIcon("icon_import_proface.png"),
                    ResImg.loadIcon("icon_import_proface.png")};
            } else {
                layout_task_titles = new String[]{ResImg3D.L_3D_MODEL_IMPORT};
                layout_task_hints = new String[]{ResImg3D.TIP_3D_MODEL_IMPORT};
                layout_task_icons = new Icon[]{ResImg.loadIcon("icon_import_proface.png")};
            }
        }

        JPanel[] layout_panels = new JPanel[layout_task_titles.length];
        PseudoButtonPanel[] layout_pbps = new PseudoButtonPanel[layout_task_titles.length];

        index = 0;
        for (JPanel pan : layout_panels) {
            JPanel uberpan = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            uberpan.setOpaque(false);
            pan = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            uberpan.add(Box.createHorizontalStrut(8));
            uberpan.add(pan);
            uberpan.add(Box.createHorizontalStrut(9999));
            layout_panels[index] = uberpan;

            pan.setOpaque(false);
            JLabel edit_label = new JLabel(layout_task_titles[index]);
            edit_label.setFont(edit_label.getFont().deriveFont(Font.PLAIN, 18f));
            edit_label.setForeground(FadeBoxPanel.m_TextColor);
            pan.add(Box.createVerticalStrut(4));
            pan.add(edit_label);
            JLabel edit_label2 = new JLabel(layout_task_hints[index]);
            edit_label2.setFont(edit_label.getFont().deriveFont(Font.PLAIN, 14f));
            edit_label2.setForeground(FadeBoxPanel.m_TextColor);
            pan.add(Box.createVerticalStrut(2));
            pan.add(edit_label2);
            pan.add(Box.createVerticalStrut(4));
            layout_pbps[index] = new PseudoButtonPanel(null, index, importAction, layout_task_icons[index], uberpan);
            index++;
        }
        // make all panels full width
        dim = input_pbps[0].getPreferredSize();
        dim.width = 9999;
        for (JPanel pan : layout_pbps) {
            pan.setMaximumSize(dim);
        }
        for (PseudoButtonPanel pbp : layout_pbps) {
            layout_tasks.add(pbp);
        }

        JPanel layout_tasks2 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        layout_tasks2.setOpaque(false);

        AbstractAction exportActions = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                onExport(ae);
            }
        };

        // The plain export entry is always first, so index 0 always means file export. Optional
        // entries are appended in the order cloud, phone, DDX, and the icon sets and the index
        // decoding in onExport follow that order.
        ArrayList<String> titles2List = new ArrayList<String>();
        ArrayList<String> hints2List = new ArrayList<String>();
        titles2List.add(ResImg3D.L_3D_MODEL_EXPORT);
        hints2List.add(ResImg3D.TIP_3D_MODEL_EXPORT);

        // NOW CHECKING IF SHOULD HAVE CLOUD MENUS
        boolean addcloudsend = false;
        m_App.getLocalSettings();
        // Setting 407 defaults to 1, so the cloud entry shows unless the setting turns it off.
        if (CLocalSettings.getIntVal(407, 1) == 1) {
            addcloudsend = true;
            titles2List.add(ResImg.L_TB_H_CLOUD_EXPORT);
            hints2List.add(ResImg3D.TIP_EXPORT_TO_CLOUD);
        }

        // NOW CHECKING IF SHOULD HAVE iphone MENUS
        boolean addphonesend = false;
        m_App.getLocalSettings();
        if (CLocalSettings.getIntVal(403) == 1) {
            addphonesend = true;
            titles2List.add(ResImg3D.L_EXPORT_TO_IPHONE);
            hints2List.add(ResImg3D.TIP_EXPORT_TO_IPHONE);
        }

        // NOW CHECKING IF SHOULD HAVE DDX MENUS
        boolean addDDXsend = false;
        m_App.getLocalSettings();
        // The DDX entry needs setting 406 to equal 1 and feature 51 to be unlicensed. onExport
        // blocks file and DDX export when 51 is licensed.
        if (CLocalSettings.getIntVal(406, 0) == 1) {
            //Don't add DDX button if feature 51 is licensed
            if (!m_App.isModuleOrFeatureLicensed(51)) {
                addDDXsend = true;
                titles2List.add(ResImg.L_TB_H_DDX_EXPORT);
                hints2List.add(ResImg3D.TIP_EXPORT_TO_DDX);
            }
        }

        // CONVERTING TO ARRAY
        String[] layout_task_titles2 = titles2List.toArray(new String[1]);
        String[] layout_task_hints2 = hints2List.toArray(new String[1]);
        Icon[] layout_task_icons2 = null;

        // Picks icons that match the titles and records the combination in m_nActioCaseGroup: 1
        // all three, 2 cloud and phone, 3 DDX and phone, 4 cloud and DDX, 5 cloud only, 6 phone
        // only, 7 DDX only, 8 none.
        if (addcloudsend && addDDXsend & addphonesend) {
            layout_task_icons2 = new Icon[]{ResImg.loadIcon("icon_export.png"),
                ResImg.loadIcon("i_cloud_export.png"),
                ResImg.loadIcon("i_send_iphone.png"),
                ResImg.loadIcon("i_ddx_export.png")};
            m_nActioCaseGroup = 1;
        } else if (addcloudsend && addphonesend) {
            layout_task_icons2 = new Icon[]{ResImg.loadIcon("icon_export.png"),
                ResImg.loadIcon("i_cloud_export.png"),
                ResImg.loadIcon("i_send_iphone.png")};
            m_nActioCaseGroup = 2;
        } else if (addDDXsend && addphonesend) {
            layout_task_icons2 = new Icon[]{ResImg.loadIcon("icon_export.png"),
                ResImg.loadIcon("i_send_iphone.png"),
                ResImg.loadIcon("i_ddx_export.png")};
            m_nActioCaseGroup = 3;
        } else if (addcloudsend && addDDXsend) {
            layout_task_icons2 = new Icon[]{ResImg.loadIcon("icon_export.png"),
                ResImg.loadIcon("i_cloud_export.png"),
                ResImg.loadIcon("i_ddx_export.png")};
            m_nActioCaseGroup = 4;
        } else if (addcloudsend) {
            // CLOUD ON ONLY
            layout_task_icons2 = new Icon[]{ResImg.loadIcon("icon_export.png"), ResImg.loadIcon("i_cloud_export.png")};
            m_nActioCaseGroup = 5;
        } else if (addphonesend) {
            // SEND TO IPHONE ONLY
            layout_task_icons2 = new Icon[]{ResImg.loadIcon("icon_export.png"), ResImg.loadIcon("i_send_iphone.png")};
            m_nActioCaseGroup = 6;
        } else if (addDDXsend) {
            // SEND TO DDX ONLY
            layout_task_icons2 = new Icon[]{ResImg.loadIcon("icon_export.png"), ResImg.loadIcon("i_ddx_export.png")};
            m_nActioCaseGroup = 7;
        } else {
            //NO ADDITIONALS OPTIONS AVAILABLE
            layout_task_icons2 = new Icon[]{ResImg.loadIcon("icon_export.png")};
            m_nActioCaseGroup = 8;
        }

        JPanel[] layout_panels2 = new JPanel[layout_task_titles2.length];
        PseudoButtonPanel[] layout_pbps2 = new PseudoButtonPanel[layout_task_titles2.length];

        index = 0;
        for (JPanel pan : layout_panels2) {
            JPanel uberpan = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            uberpan.setOpaque(false);
            pan = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            uberpan.add(Box.createHorizontalStrut(8));
            uberpan.add(pan);
            uberpan.add(Box.createHorizontalStrut(9999));
            layout_panels2[index] = uberpan;

            pan.setOpaque(false);
            JLabel edit_label = new JLabel(layout_task_titles2[index]);
            edit_label.setFont(edit_label.getFont().deriveFont(Font.PLAIN, 18f));
            edit_label.setForeground(FadeBoxPanel.m_TextColor);
            pan.add(Box.createVerticalStrut(4));
            pan.add(edit_label);
            JLabel edit_label2 = new JLabel(layout_task_hints2[index]);
            edit_label2.setFont(edit_label.getFont().deriveFont(Font.PLAIN, 14f));
            edit_label2.setForeground(FadeBoxPanel.m_TextColor);
            pan.add(Box.createVerticalStrut(2));
            pan.add(edit_label2);
            pan.add(Box.createVerticalStrut(4));
            layout_pbps2[index] = new PseudoButtonPanel(null, index, exportActions, layout_task_icons2[index], uberpan);
            index++;
        }
        // make all panels full width
        dim = input_pbps[0].getPreferredSize();
        dim.width = 9999;
        for (JPanel pan : layout_pbps2) {
            pan.setMaximumSize(dim);
        }
        for (PseudoButtonPanel pbp : layout_pbps2) {
            layout_tasks2.add(pbp);
        }

        Border outer = BorderFactory.createEmptyBorder(5, 5, 5, 5);

        // An empty 5 px margin surrounds a rounded border whose line and fill use the same tab
        // colour as the panel background.
        m_VolumePanel.setBorder(BorderFactory.createCompoundBorder(outer,
                RoundedBorder.createRoundedBorder(16,
                        6.0F, LAFConstants.TAB_BLUE, LAFConstants.TAB_BLUE)));
        m_VolumePanel.setBackground(LAFConstants.TAB_BLUE);

        JComponent[] compos = {};
        JComponent[] full_compos = {};

        // The case list panel is always the last box. full_compos marks it by position, and the
        // buttons panel and can_maximize also refer to the last index.
        if (m_designLicensed) {
            compos = new JComponent[]{input_tasks, layout_tasks, layout_tasks2, m_VolumePanel};
            full_compos = new JComponent[]{null, null, null, m_VolumePanel};
        } else {
            compos = new JComponent[]{input_tasks, layout_tasks2, m_VolumePanel};
            full_compos = new JComponent[]{null, null, m_VolumePanel};
        }

        CadCamAnimatedPanel logo = new CadCamAnimatedPanel(1);

        JPanel buttonski = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        buttonski.setOpaque(false);

        // Without the design licence the open button is labelled as scan only, matching the popup
        // menu wording.
        String editLabelTxt = ResImg3D.L_OPEN_RESTORATION;
        if (!m_designLicensed) {
            editLabelTxt = ResImg3D.L_OPEN_SCAN_ONLY;
        }

        JPanel cont1 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        cont1.setOpaque(false);
        JLabel edit_label = new JLabel(editLabelTxt);
        edit_label.setFont(edit_label.getFont().deriveFont(Font.PLAIN, 18f));
        edit_label.setForeground(FadeBoxPanel.m_TextColor);
        cont1.add(Box.createVerticalStrut(4));
        cont1.add(edit_label);
        JLabel edit_label2 = new JLabel(ResImg3D.TIP_OPEN_RESTORATION);
        edit_label2.setFont(edit_label.getFont().deriveFont(Font.PLAIN, 14f));
        edit_label2.setForeground(FadeBoxPanel.m_TextColor);
        cont1.add(Box.createVerticalStrut(2));
        cont1.add(edit_label2);
        cont1.add(Box.createVerticalStrut(4));

        AbstractAction openRestoration = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                onOpenRestoration(false);
            }
        };
        PseudoButtonPanel bu1 = new PseudoButtonPanel(null, 0, openRestoration,
                ResImg3D.loadIcon("i_plancad_continue.png"),
                cont1, true);

        buttonski.add(Box.createHorizontalStrut(8));
        buttonski.add(bu1);

        // The design-only open button exists only with the design licence and calls
        // onOpenRestoration(true).
        if (m_designLicensed) {

            JPanel cont2 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            cont2.setOpaque(false);
            JLabel edit2_label = new JLabel(ResImg3D.L_OPEN_DESIGN_ONLY);
            edit2_label.setFont(edit2_label.getFont().deriveFont(Font.PLAIN, 18f));
            edit2_label.setForeground(FadeBoxPanel.m_TextColor);
            cont2.add(Box.createVerticalStrut(4));
            cont2.add(edit2_label);
            JLabel edit2_label2 = new JLabel(ResImg3D.TIP_OPEN_DESIGN_ONLY);
            edit2_label2.setFont(edit2_label.getFont().deriveFont(Font.PLAIN, 14f));
            edit2_label2.setForeground(FadeBoxPanel.m_TextColor);
            cont2.add(Box.createVerticalStrut(2));
            cont2.add(edit2_label2);
            cont2.add(Box.createVerticalStrut(4));

            AbstractAction openRestorationDesignOnly = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    onOpenRestoration(true);
                }
            };

            PseudoButtonPanel bu2 = new PseudoButtonPanel(null, 0, openRestorationDesignOnly,
                    ResImg3D.loadIcon("i_plancad_continue.png"),
                    cont2, true);

            buttonski.add(Box.createHorizontalStrut(8));
            buttonski.add(bu2);
        }

        JPanel button_panels[] = null;
        // The result is 8 only when scan is licensed without design, and 6 in every other case.
        // Value 6 builds a four-slot button array and value 8 a three-slot one, with buttonski in
        // the last slot; the value is also written into m_FadePanel.comps.
        int compNumber = 6;
        if (m_designLicensed) {
            if (m_scanLicensed) {
                //PlanScan + PlanCad 
                compNumber = 6;
            } else {
                //PlanCad only
                compNumber = 6;
            }
        } else {
            compNumber = 6;
            if (m_scanLicensed) {
                //PlanScan only
                compNumber = 8;
            }
        }

        if (compNumber == 6) {
            button_panels = new JPanel[]{null, null, null, buttonski};
        }
        if (compNumber == 7) {
            button_panels = new JPanel[]{null, null, buttonski};
        }
        if (compNumber == 8) {
            button_panels = new JPanel[]{null, null, buttonski};
        }

        m_FadePanel = new FadeBoxPanel(ResApp.T_CADCAM, compos, full_compos, logo, button_panels);
        m_FadePanel.m_ScaleFonts = false;
        m_FadePanel.m_FadePercent = .7f;
        m_FadePanel.comps = new int[]{compNumber, 1};
        m_FadePanel.can_maximize = new boolean[]{false, false, false, true};

        // Titles and icons follow the order of compos, so the import entry appears only when
        // design is licensed, just as layout_tasks does.
        if (m_designLicensed) {
            m_FadePanel.titles = new String[]{ResImg3D.TIP_NEW_RESTORATIONS,
                ResImg3D.TIP_IMPORT_3D_MODELS,
                ResImg3D.TIP_EXPORT_3D_MODELS,
                ResImg3D.TIP_PATIENTS_CASES};
        } else {
            m_FadePanel.titles = new String[]{ResImg3D.TIP_NEW_RESTORATIONS,
                ResImg3D.TIP_EXPORT_3D_MODELS,
                ResImg3D.TIP_PATIENTS_CASES};
        }
        m_FadePanel.helps = new String[]{null, null, null, ResImg3D.TIP_CONTINUE_WORKING};

        if (m_designLicensed) {
            m_FadePanel.icons = new ImageIcon[]{
                ResResource.loadIcon("new_xray.png"),
                ResResource.loadIcon("import_images.png"),
                ResResource.loadIcon("export_images.png"),
                ResResource.loadIcon("browse_images.png")
            };
        } else {
            m_FadePanel.icons = new ImageIcon[]{
                ResResource.loadIcon("new_xray.png"),
                ResResource.loadIcon("export_images.png"),
                ResResource.loadIcon("browse_images.png")
            };
        }

        grad.add(m_FadePanel);

        //garrerex specific connectivity
        m_PlanScanCmdPort = CLocalSettings.getIntVal(550);
        m_GarreRexUnit = m_App.getGarreRexUnit();
        // A unit already connected when the UI is built gets a listener now. Later units arrive
        // through the app listener below.
        if (m_GarreRexUnit != null) {
            RxLogWriter.writeLogMsg("CAD/CAM module Connected to dental unit " + m_GarreRexUnit.getUnitAddress());

            m_GarreRexUnit.addEventListener(new GarreRexListener());
        }

        // A dental unit connected after the UI was built gets its own listener here. A unit lost
        // through CONNECTION_LOST is dropped from m_GarreRexUnit.
        m_App.addAppListener(new RxAppListenerAdapter() {
            public void dentalUnitConnected(garrerex.Unit unit) {
                if (unit != null) {
                    m_GarreRexUnit = unit;
                    RxLogWriter.writeLogMsg("CAD/CAM module connected to dental unit " + m_GarreRexUnit.getUnitAddress());
                    m_GarreRexUnit.addEventListener(new GarreRexListener());
                }
            }
        }
        );
    }

    public int getPlanScanCmdPort() {
        return m_PlanScanCmdPort;
    }

    /**
     * Closes the shared socket and sets it to null, so the next getPrinter call opens a fresh
     * connection. If close throws, the error is logged and the field keeps the old socket.
     */
    private void closePlanScanCmdConnector() {
        try {
            if (m_PlanScanCmdSocket != null) {
                m_PlanScanCmdSocket.close();
                m_PlanScanCmdSocket = null;
            }
        } catch (IOException e) {
            RxLogWriter.writeLogMsg("ImgCadCamModule : Error on closing PlanScan cmd connection", e);
        }
    }

    /**
     * Listens to one dental unit and forwards its scan events as text lines to the command port.
     */
    class GarreRexListener implements DentalUnitEventListener {

        /**
         * Connect timeout in milliseconds for the localhost command socket.
         */
        final int TIMEOUT = 2000;
        PrintWriter m_stringWriter;

        /**
         * Clears the shared socket field and this listener's writer, so the first command after
         * creation opens a new connection.
         */
        public GarreRexListener() {
            m_PlanScanCmdSocket = null;
            m_stringWriter = null;
        }

        /**
         * Reuses the writer while the shared socket is connected. Otherwise it connects to
         * localhost on m_PlanScanCmdPort within TIMEOUT and wraps the stream in an auto-flushing
         * PrintWriter, so each println is sent at once. It returns null when the port is not
         * positive or the connection fails. It is synchronized per listener instance.
         */
        private synchronized PrintWriter getPrinter() {
            if (m_PlanScanCmdPort <= 0) {
                return null;
            }
            if (m_PlanScanCmdSocket != null && m_PlanScanCmdSocket.isConnected() && m_stringWriter != null) {
                return m_stringWriter;
            }
            try {
                m_PlanScanCmdSocket = new Socket();
                m_PlanScanCmdSocket.connect(new InetSocketAddress("localhost", m_PlanScanCmdPort), TIMEOUT);
                m_stringWriter = new PrintWriter(m_PlanScanCmdSocket.getOutputStream(), true);
                RxLogWriter.writeLogMsg("CAD/CAM Module: Successfully created connection for PlanScan messages");
                return m_stringWriter;
            } catch (IOException e) {
                RxLogWriter.writeLogMsg("CAD/CAM Module: Could not open connection for PlanScan messages", e);
            }
            return null;
        }

        /**
         * Activation opens the connection early and deactivation closes it. Four event types each
         * produce one command line, for example PLANSCAN_TOGGLE_SCAN sends "cmd=togglescan".
         * Connection loss unregisters this listener and drops the unit.
         */
        @Override
        public void eventReceived(DentalUnitEvent dentalUnitEvent) {
            DentalUnitEvent.Types type = dentalUnitEvent.getType();
            String msg = "";
            // map the event to a PlanScan command
            switch (type) {
                case PLANSCAN_ACTIVATED:
                    // The returned writer is not needed here; the call only makes sure the
                    // connection is open before the first command.
                    getPrinter();
                    break;
                case PLANSCAN_DEACTIVATED:
                    // The socket is set to null but m_stringWriter is kept. getPrinter also
                    // requires a non-null socket, so the next command reconnects.
                    closePlanScanCmdConnector();
                    break;
                case PLANSCAN_TOGGLE_SCAN:
                    msg = "cmd=togglescan";
                    break;
                case PLANSCAN_CREATE_MODEL:
                    msg = "cmd=createmodel";
                    break;
                case PLANSCAN_STATUS_UP:
                    msg = "cmd=statusup";
                    break;
                case PLANSCAN_STATUS_DOWN:
                    msg = "cmd=statusdown";
                    break;
                // Removes itself from the unit and clears m_GarreRexUnit, so the next unit is
                // attached only through dentalUnitConnected. It then closes both writer and
                // socket, logging any failure.
                case CONNECTION_LOST:
                    if (m_GarreRexUnit != null) {
                        m_GarreRexUnit.removeEventListener(this);
                    }
                    m_GarreRexUnit = null;
                    try {
                        if (m_stringWriter != null) {
                            m_stringWriter.close();
                            m_stringWriter = null;
                        }
                        closePlanScanCmdConnector();
                    } catch (Exception e) {
                        RxLogWriter.writeLogMsg("CAD/CAM Module: Exception while closing connection for PlanScan messages", e);
                    }
                    RxLogWriter.writeLogMsg("CAD/CAM Module:Connection to dental unit lost", true);
                    break;

                default:
                    break;
            }
            // Only the command events set msg. getPrinter connects on demand, so a command sent
            // after deactivation reopens the socket.
            if (!msg.equals("")) {
                PrintWriter writer = getPrinter();
                if (writer != null) {
                    writer.println(msg);
                }
            }
        }
    }

    /**
     * First collects what is selected. An STL node gives that one image. A case node gives all of
     * its child STL images plus the case image. PLY availability comes from the PLY binary
     * attribute, and PTS availability from a case range index of zero or more. The button id is
     * then decoded against m_nActioCaseGroup to pick file, cloud, phone or DDX export.
     */
    private void onExport(ActionEvent ae) {
        ArrayList<ExportableStl> exportableStls = new ArrayList<ExportableStl>();
        boolean exportablePlyFilesFound = false;
        boolean exportablePtsFilesFound = false;
        CImage selectedCaseCimage = null;
        CadCamCaseTreeNode selectedNode = null;
        TreePath[] paths = m_ttcr.getSelectionPaths();
        String selectedNodeName = null;
        if (paths != null && paths.length > 0) {
            for (TreePath path : paths) {
                selectedNode = (CadCamCaseTreeNode) path.getLastPathComponent();
            }

            if (selectedNode != null && selectedNode.getNodeType() == 2) {
                //stl image => get the stl image selected
                CImage stlCImage = selectedNode.getCImage();
                if (stlCImage != null) {
                    exportableStls.add(new ExportableStl(stlCImage, null));

                    if (!exportablePlyFilesFound) {
                        ImageAttrib plyAttrib = stlCImage.getAttrib(CImage.AT_CADCAM_PLY_BINARY);
                        if (plyAttrib != null) {
                            exportablePlyFilesFound = true;
                        }
                    }
                }
            } else if (selectedNode != null && selectedNode.getNodeType() == 1) {
                //case/restoration => get cimages of all stls of this case
                selectedNodeName = selectedNode.toString();
                selectedCaseCimage = selectedNode.getCImage();
                // Children of a case node are always STL nodes built by updateCaseList, so the
                // cast holds for trees built there.
                for (int i = 0; i < selectedNode.getChildCount(); i++) {
                    CadCamCaseTreeNode stlChildNode = (CadCamCaseTreeNode) selectedNode.getChildAt(i);
                    CImage stlCImage = stlChildNode.getCImage();
                    if (stlCImage != null) {
                        exportableStls.add(new ExportableStl(stlCImage, null));

                        if (!exportablePlyFilesFound) {
                            ImageAttrib plyAttrib = stlCImage.getAttrib(CImage.AT_CADCAM_PLY_BINARY);
                            if (plyAttrib != null) {
                                exportablePlyFilesFound = true;
                            }
                        }
                    }
                }

                if (selectedCaseCimage != null) {
                    ImageAttrib rangeAttrib = selectedCaseCimage.getAttrib(CImage.AT_CADCAM_PTS_RANGE_INDEX);
                    if (rangeAttrib != null) {
                        int ptsRange = rangeAttrib.getIntValue();
                        if (ptsRange >= 0) {
                            exportablePtsFilesFound = true;
                        }
                    }
                }
            }
        }

        boolean bDDX = false;
        // DDX sits at index 3 in group 1, index 2 in groups 3 and 4, and index 1 in group 7, which
        // are the positions where createUI appended it. DDX export may proceed with nothing
        // selected.
        if (ae.getID() == 3 && m_nActioCaseGroup == 1
                || ae.getID() == 2 && (m_nActioCaseGroup == 3 || m_nActioCaseGroup == 4)
                || ae.getID() == 1 && (m_nActioCaseGroup == 7)) {
            bDDX = true;
        }

        // exportableStls is always a fresh list here, so only its size matters. Every destination
        // except DDX needs a case or at least one STL selected.
        if (!bDDX && selectedCaseCimage == null && (exportableStls == null || exportableStls.size() < 1)) {
            RxLogWriter.writeLogMsg("No rows were selected in CAD/CAM Case/STL list for export.");
            JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.L_NO_STLS_SELECTED_EXPORT,
                    ResApp.T_CADCAM, JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        if (ae.getID() == 0) {
            //EXPORT..
            if (m_App.isModuleOrFeatureLicensed(51)) {
                JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_NO_PLANCAD_STL_EXPORT,
                        ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            File exportDir = getExportPathSelection(exportableStls, exportablePlyFilesFound, exportablePtsFilesFound);

            // getExportPathSelection returns null on cancel or error, and nothing is exported
            // then. The chosen folder becomes the start folder next time.
            if (exportDir != null && exportDir.isDirectory()) {
                m_modelExportDir = exportDir;
                if (exportDir.isDirectory()) {

                    // The subfolder name is the upper-cased, trimmed last name, then "_" and the
                    // first name. For example, last name "ab " and first name "cd" give "AB_CD",
                    // and a missing last name gives "_CD". m_patient must be set here.
                    if (m_usePatientName > 0) {
                        String patientName = "";
                        if (m_patient.getLastName() != null) {
                            patientName += m_patient.getLastName().toUpperCase().trim();
                        }

                        if (m_patient.getFirstName() != null) {
                            patientName += "_" + m_patient.getFirstName().toUpperCase().trim();
                        }

                        if (patientName != null && patientName.length() > 0) {
                            String expDirWithPatName = exportDir.getAbsolutePath() + FileTools.getFileSeparator() + patientName;
                            exportDir = new File(expDirWithPatName);
                            if (!exportDir.exists() || !exportDir.isDirectory()) {
                                exportDir.mkdirs();
                            }
                        }
                    }

                    // Each STL is named after its comment, or after its image id with an export
                    // timestamp. checkForIdenticalFilenames picks a name that does not overwrite
                    // an existing file. The STL and PLY outputs share the base name, and the
                    // filter chosen in the dialog decides which are written.
                    for (ExportableStl xportableStl : exportableStls) {
                        CImage expCImg = xportableStl.getCimage();
                        String comment = expCImg.getStringAttrib(CImage.AT_IMAGE_COMMENTS);
                        String STL_EXT = ".stl";
                        String PLY_EXT = ".ply";
                        String stlFilePathWithoutExt = "";
                        if (comment != null) {
                            stlFilePathWithoutExt = exportDir + FileTools.getFileSeparator() + comment;
                        } else {
                            stlFilePathWithoutExt = exportDir + FileTools.getFileSeparator()
                                    + expCImg.getImageID() + "(STL_export" + RxTimeTools.getDateTimeString() + ")";
                        }

                        File stlFile = checkForIdenticalFilenames(stlFilePathWithoutExt, STL_EXT);
                        File plyFile = checkForIdenticalFilenames(stlFilePathWithoutExt, PLY_EXT);
                        xportableStl.setExportFile(stlFile);

                        if (m_exportSTLs) {
                            exportExportableStl(xportableStl);
                        }

                        if (m_exportPLYs) {
                            exportBinAttachmentForCimage(expCImg, plyFile, 1121);
                        }
                    }

                    if (m_exportPTSs && selectedCaseCimage != null) {
                        String PTS_EXT = ".pts";
                        // The case's range index counts the PTS files. File i uses binary
                        // attribute 1201 + i and name attribute 1251 + i. For example, an index of
                        // 2 exports attributes 1201 and 1202 named from 1251 and 1252.
                        int ptsFileIndex = selectedCaseCimage.getIntAttrib(CImage.AT_CADCAM_PTS_RANGE_INDEX);
                        for (int i = 0; i < ptsFileIndex; i++) {
                            int actualPtsRangeIndex = i + 1201;
                            int actualPtsNameIndex = i + 1251;
                            String ptsFileName = selectedCaseCimage.getStringAttrib(actualPtsNameIndex);
                            String ptsFilenameWithoutSuffix = CadCamLauncher.getFilenameBase(ptsFileName);
                            String ptsFilePathWithoutSuffix = exportDir + FileTools.getFileSeparator() + ptsFilenameWithoutSuffix;
                            File ptsFile = checkForIdenticalFilenames(ptsFilePathWithoutSuffix, PTS_EXT);
                            exportBinAttachmentForCimage(selectedCaseCimage, ptsFile, actualPtsRangeIndex);
                        }
                    }
                }
            }
        }

        // Cloud, when present, is always the second entry, so id 1 means cloud in every group that
        // has it (1, 2, 4, 5). The case image and the STL ids go to the 3D module together.
        if (ae.getID() == 1 && (m_nActioCaseGroup == 1 || m_nActioCaseGroup == 2 || m_nActioCaseGroup == 4 || m_nActioCaseGroup == 5)) {
            ArrayList<Integer> stlImageIds = new ArrayList<Integer>();
            for (ExportableStl excStl : exportableStls) {
                stlImageIds.add(excStl.getImageId());
            }
            if (selectedCaseCimage == null && (stlImageIds == null || stlImageIds.size() <= 0)) {
                RxLogWriter.writeLogMsg("Found NO STLs for cloud export.");
            } else {
                ensure3DModuleInited();
                RxLogWriter.writeLogMsg("Found " + stlImageIds.size() + " STLs for cloud export.");
                m_3DModule.onCloudExport(true, selectedCaseCimage, stlImageIds);
            }
        }

        // send to iPhone
        if (((ae.getID() == 2 && (m_nActioCaseGroup == 1 || m_nActioCaseGroup == 2))
                || (ae.getID() == 1 && (m_nActioCaseGroup == 3 || m_nActioCaseGroup == 6)))
                && (exportableStls != null && exportableStls.size() > 0)) {
            CDecodedImage cdimage = null;
            BufferedImage thumb = null;
            int imageid = exportableStls.get(0).getImageId();
            if (imageid < 1) {
                JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_SELECT_IMAGE, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            ImageInfo ii = new ImageInfo();
            ii.setImageID(imageid);
            CImage ci = null;
            try {
                // The first fetch asks for the image without pixels but with its preview. If that
                // yields no surface scan data, it fetches again with pixels and no preview. The
                // thumbnail is decoded from the image bytes, and any exception is printed and the
                // method goes on.
                ci = m_App.getImagingProxy().getCImage(ii, false, true);
                //decode surface scan image
                if (ci.getSurfaceScanImage() == null) {
                    ci = m_App.getImagingProxy().getCImage(ii, true, false);
                }
                //get buffered image from preview
                cdimage = new CDecodedImage(ci);
                thumb = ImageIO.read(new ByteArrayInputStream(ci.getArrImage()));
            } catch (Exception ex) {
                ex.printStackTrace(System.out);
            }
            // With no decodable thumbnail, the STL type attribute picks a stock icon: 5, 6, 4, 3
            // and 1 each have their own icon, any other value gets the restoration icon, and a
            // missing attribute gets the generic STL icon. The icon is drawn into an ARGB image.
            if (thumb == null && ci != null) {
                System.out.println("Img3DModule:onSendToiPhone:No preview image");
                // cadcam stl type
                ImageAttrib cadcamStlTypeAttrib = ci.getAttrib(CImage.AT_CADCAM_STL_TYPE);
                ImageIcon icon = null;
                if (cadcamStlTypeAttrib != null) {
                    int cadcamType = cadcamStlTypeAttrib.getIntValue();
                    if (cadcamType == 5) {
                        icon = VolumePreview.m_CadCamPreop;
                    } else if (cadcamType == 6) {
                        icon = VolumePreview.m_CadCamPrep;
                    } else if (cadcamType == 4) {
                        icon = VolumePreview.m_CadCamOpposing;
                    } else if (cadcamType == 3) {
                        icon = VolumePreview.m_CadCamBuccal;
                    } else if (cadcamType == 1) {
                        icon = VolumePreview.m_CadCamBite;
                    } else { // restoration
                        icon = VolumePreview.m_CadCamRestoration;
                    }
                } else {
                    icon = VolumePreview.m_STLImage;
                }
                thumb = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(),
                        BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2 = thumb.createGraphics();
                g2.drawImage(icon.getImage(), 0, 0, null);
                g2.dispose();
            }
            SendToiPhoneDlg dlg = new SendToiPhoneDlg(m_App, m_App.getMainFrame(),
                    cdimage, thumb, m_App.getLocalSettings(), m_patient);
            dlg.setVisible(true);
        }

        // Same index test as bDDX. The first argument to beginDDXExport is true when only an STL
        // was selected and false when a case node was selected, so the case is sent too.
        if (ae.getID() == 3 && m_nActioCaseGroup == 1
                || ae.getID() == 2 && (m_nActioCaseGroup == 3 || m_nActioCaseGroup == 4)
                || ae.getID() == 1 && (m_nActioCaseGroup == 7)) {
            if (m_App.isModuleOrFeatureLicensed(51)) {
                JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_NO_PLANCAD_STL_EXPORT,
                        ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            
            ArrayList<Integer> stlImageIds = new ArrayList<Integer>();
            for (ExportableStl excStl : exportableStls) {
                stlImageIds.add(excStl.getImageId());
            }
            ensure3DModuleInited();
            RxLogWriter.writeLogMsg("Found " + stlImageIds.size() + " STLs for DDX export.");
            if (selectedNodeName == null) {
                m_3DModule.beginDDXExport(true, stlImageIds, selectedCaseCimage);
            } else {
                //case/restoration selected - send the case as well
                m_3DModule.beginDDXExport(false, stlImageIds, selectedCaseCimage);
            }
        }
    }

    /**
     * Shows a folder chooser whose filters also decide which file kinds onExport writes. "All
     * model files" is the default. The STL, PLY and PTS filters are offered only when the
     * selection has that kind. The system look and feel is used while the dialog is open, and
     * finally restores the application's own. It returns null on cancel or on any exception.
     */
    private File getExportPathSelection(ArrayList<ExportableStl> exportableStls,
            boolean exportablePlyFilesFound, boolean exportablePtsFilesFound) {
        File exportDir = null;
        try {
            RxFileFilter ffAll = new RxFileFilter(new String[]{"stl", "ply", "pts"}, "All model files");
            RxFileFilter ffStl = new RxFileFilter(new String[]{"stl"}, "STL files");
            RxFileFilter ffPly = new RxFileFilter(new String[]{"ply"}, "PLY files");
            RxFileFilter ffPts = new RxFileFilter(new String[]{"pts"}, "PTS files");
            UITools.setSystemLookAndFeel();
            JFileChooser chooser = null;
            chooser = new JFileChooser(m_modelExportDir);
            chooser.setDialogTitle(ResImg3D.L_FOLDER_TO_EXPORT_STLS);
            chooser.addChoosableFileFilter(ffAll);
            if (exportableStls.size() > 0) {
                chooser.addChoosableFileFilter(ffStl);
            }
            if (exportablePlyFilesFound) {
                chooser.addChoosableFileFilter(ffPly);
            }
            if (exportablePtsFilesFound) {
                chooser.addChoosableFileFilter(ffPts);
            }
            chooser.setAcceptAllFileFilterUsed(false);
            chooser.setFileFilter(ffAll);
            // All three flags are reset to true for each dialog, because the listener below only
            // runs when the user changes the filter.
            m_exportSTLs = true;
            m_exportPLYs = true;
            m_exportPTSs = true;
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setMultiSelectionEnabled(false);
            chooser.setDialogType(JFileChooser.SAVE_DIALOG);
            chooser.addPropertyChangeListener(JFileChooser.FILE_FILTER_CHANGED_PROPERTY, new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // Each filter change turns on only the flags whose extension the new filter
                    // lists. For example, choosing "PLY files" leaves only m_exportPLYs true,
                    // while returning to "All model files" turns all three back on.
                    RxFileFilter filter = (RxFileFilter) evt.getNewValue();
                    String[] exportFilterExtensions = filter.getFilterExtensions();
                    m_exportSTLs = false;
                    m_exportPLYs = false;
                    m_exportPTSs = false;
                    for (String ext : exportFilterExtensions) {
                        if (ext.contains("stl")) {
                            m_exportSTLs = true;
                        }
                        if (ext.contains("ply")) {
                            m_exportPLYs = true;
                        }
                        if (ext.contains("pts")) {
                            m_exportPTSs = true;
                        }
                    }
                }
            });
            if (chooser.showDialog(this, ResImg.L_EXPORT) == JFileChooser.APPROVE_OPTION) {
                exportDir = chooser.getSelectedFile();
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        } finally {
            UITools.setRomexisLookAndFeel();
        }
        return exportDir;
    }

    /**
     * Adds " (n)" from n = 2 upward until the name is not an existing file. For example, if
     * "x.stl" and "x (2).stl" exist it returns "x (3).stl". Only regular files count, so a folder
     * with that name is not skipped.
     */
    private File checkForIdenticalFilenames(String stlFileWithoutExt, String extension) {
        File file = new File(stlFileWithoutExt + extension);
        int num = 2;
        while (file.isFile()) {
            String newFileName = stlFileWithoutExt + " (" + num + ")" + extension;
            file = new File(newFileName);
            num++;
        }
        return file;
    }

    /**
     * Fetches the bytes stored under binaryAttribID for the image and writes them to targetFile.
     * If the fetch fails or returns null, nothing is written, and errors are only printed.
     */
    private void exportBinAttachmentForCimage(CImage expCImg, File targetFile, int binaryAttribID) {
        byte[] attribFileByteArr = null;

        try {
            attribFileByteArr = m_App.getImagingProxy().getImageSpecificBinaryFile(expCImg, binaryAttribID);
        } catch (RemoteException e) {
            e.printStackTrace(System.out);
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }

        if (attribFileByteArr != null) {
            try {
                RxLogWriter.writeLogMsg("Exporting bin attachment " + binaryAttribID + " to " + targetFile);
                FileTools.writeByteArr(targetFile.getAbsolutePath(), attribFileByteArr, false);
            } catch (IOException e) {
                e.printStackTrace(System.out);
            }
        }
    }

    /**
     * An STL node opens in the 3D module, which needs feature 1, the same feature
     * ensure3DModuleInited checks. A case node goes to onOpenRestoration with the design-only
     * choice. Anything else is only logged.
     */
    private void openSelectedCaseOrSTL(boolean designOnly) {
        CadCamCaseTreeNode selectedNode = null;
        TreePath[] paths = m_ttcr.getSelectionPaths();
        if (paths != null && paths.length > 0) {
            for (TreePath path : paths) {
                selectedNode = (CadCamCaseTreeNode) path.getLastPathComponent();
            }
        }

        if (selectedNode != null && selectedNode.getNodeType() == 2) {
            //imported stl => open 3dmodule
            if (m_App.isModuleOrFeatureLicensed(1)) {
                ensure3DModuleInited();

                CImage stlCimage = selectedNode.getCImage();
                System.out.println("View stl image with id: " + stlCimage.getImageID());
                m_3DModule.setSelectedWithImage(stlCimage.getImageID());
            } else {
                JOptionPane.showMessageDialog(this, ResImg3D.TIP_3D_MODULE_NOT_LICENSED,
                        ResImg3D.L_3D_MODULE_NOT_LICENSED, JOptionPane.WARNING_MESSAGE);
            }
        } else if (selectedNode != null && selectedNode.getNodeType() == 1) {
            //check selected case/restoration
            onOpenRestoration(designOnly);
        } else {
            System.out.println("FAILED to open selected Case node. Selected node NULL or NODE_TYPE not specified?");
        }
    }

    /**
     * Deletes the temporary files left by StlSelectionDlg and starts a new empty list; failed
     * deletions are logged. It does nothing before the first browse, while the list is still null.
     */
    public void deleteTempExportedSTLs() {
        if (m_exportableSTLs != null) {
            for (ExportableStl stlFile : m_exportableSTLs) {
                File file = stlFile.getExportFile();
                if (file != null && file.isFile()) {
                    boolean success = file.delete();
                    if (!success) {
                        RxLogWriter.writeLogMsg("FAILED to delete temporary STL file " + file.getName());
                    }
                }
            }
            m_exportableSTLs = new ArrayList<ExportableStl>();
        }
    }

    /**
     * Shows the modal prep/opposing STL dialog and launches only if onOK set m_okToLaunch. The
     * paths start as empty strings rather than null, so that flag is what decides. If the dialog
     * was cancelled or failed, the guard is released right away.
     */
    private void onLaunchBrowseSTLs() {
        if (m_processRunning) {
            RxLogWriter.writeLogMsg("CAD/CAM process already running, not able to start another process.");
            return;
        }
        m_processRunning = true;
        m_prepStlPath = "";
        m_opposingStlPath = "";
        m_exportableSTLs = new ArrayList<ExportableStl>();

        m_okToLaunch = false;
        final StlSelectionDlg stlDlg = new StlSelectionDlg(m_App.getMainFrame(), ResImg3D.L_SELECT_STLS, true);
        stlDlg.setVisible(true);
        // The worker sleeps 150 ms and then posts the launch to the event thread, so the launch
        // runs after the current UI event has finished. The licence check asks for both licences
        // but requires only design.
        Thread initwaiter = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(150L);
                } catch (Exception ex) {
                }
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        boolean licenseAcquired = checkCadcamLicense(true, false, true, true);
                        if (licenseAcquired) {
                            ensure3DModuleInited();
                            // The command socket is closed before the launcher starts; a later
                            // command event reconnects through getPrinter.
                            closePlanScanCmdConnector();
                            CadCamLauncher m_cadcamLauncher = new CadCamLauncher(ImgCadCamModule.this, m_3DModule, m_App.getBaseProxy(), m_patient, m_designLicReserved, m_scanLicReserved);
                            m_cadcamLauncher.onRunCadCam(m_prepStlPath, m_opposingStlPath);
                        } else {
                            JOptionPane.showMessageDialog(m_3DModule, ResImg3D.L_NO_LICENSES, ResApp.T_CADCAM, JOptionPane.OK_OPTION);
                            m_processRunning = false;
                        }
                    }
                });
            }
        });

        if (m_prepStlPath != null && m_opposingStlPath != null && m_okToLaunch) {
            // run cadcam with 2 stls
            initwaiter.start();
        } else {
            //abort cadcam launch
            m_processRunning = false;
        }
        m_okToLaunch = false;
    }

    /**
     * Uses the same deferred start and licence combination as the STL browse launch (design
     * required, scan optional), without any dialog.
     */
    private void onLaunchImport3M() {
        if (m_processRunning) {
            RxLogWriter.writeLogMsg("CAD/CAM process already running, not able to start another process.");
            return;
        }
        m_processRunning = true;

        Thread initwaiter = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(150L);
                } catch (Exception ex) {
                }
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        boolean licenseAcquired = checkCadcamLicense(true, false, true, true);
                        if (licenseAcquired) {
                            ensure3DModuleInited();
                            CadCamLauncher m_cadcamLauncher = new CadCamLauncher(ImgCadCamModule.this, m_3DModule, m_App.getBaseProxy(), m_patient, m_designLicReserved, m_scanLicReserved);
                            m_cadcamLauncher.onRunCadCamImport3M();
                        } else {
                            JOptionPane.showMessageDialog(m_3DModule, ResImg3D.L_NO_LICENSES, ResApp.T_CADCAM, JOptionPane.OK_OPTION);
                            m_processRunning = false;
                        }
                    }
                });
            }
        });

        // run cadcam import module
        initwaiter.start();
    }

    /**
     * Scan only requests and requires the scan licence and leaves design alone. The full launch
     * requests both licences and requires only scan.
     */
    private void onLaunchCadCam(final boolean scanOnly) {
        if (m_processRunning) {
            RxLogWriter.writeLogMsg("CAD/CAM process already running, not able to start another process.");
            return;
        }
        m_processRunning = true;
        Thread initwaiter = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(150L);
                } catch (Exception ex) {
                }
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        boolean licenseAcquired = false;
                        if (scanOnly) {
                            licenseAcquired = checkCadcamLicense(true, true, false, false);
                        } else {
                            licenseAcquired = checkCadcamLicense(true, true, true, false);
                        }
                        
                        if (licenseAcquired) {
                            ensure3DModuleInited();
                            CadCamLauncher m_cadcamLauncher = new CadCamLauncher(ImgCadCamModule.this, m_3DModule, m_App.getBaseProxy(), m_patient, m_designLicReserved, m_scanLicReserved);
                            m_cadcamLauncher.onRunCadCam();
                        } else {
                            JOptionPane.showMessageDialog(m_3DModule, ResImg3D.L_NO_LICENSES, ResApp.T_CADCAM, JOptionPane.OK_OPTION);
                            m_processRunning = false;
                        }
                    }
                });
            }
        });

        // run cadcam with live scan
        initwaiter.start();
    }

    /**
     * Opens the launcher's settings view through the same 150 ms deferral, with no licence check,
     * so it works even without scan or design licences.
     */
    private void onLaunchCadCamSettings() {
        if (m_processRunning) {
            RxLogWriter.writeLogMsg("CAD/CAM process already running, not able to start another process.");
            return;
        }
        m_processRunning = true;
        Thread initwaiter = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(150L);
                } catch (Exception ex) {
                }
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        ensure3DModuleInited();
                        CadCamLauncher m_cadcamLauncher = new CadCamLauncher(ImgCadCamModule.this, m_3DModule, m_App.getBaseProxy(), m_patient, m_designLicReserved, m_scanLicReserved);
                        m_cadcamLauncher.onRunSettings();
                    }
                });
            }
        });

        initwaiter.start();
    }

    /**
     * On the event thread, an STL selection is resolved to its parent case. Design only requests
     * and requires design. A normal open requests both licences and requires neither, so it
     * succeeds when either one is reserved. Each failure branch clears the guard.
     */
    private void onOpenRestoration(final boolean designOnly) {
        if (m_processRunning) {
            RxLogWriter.writeLogMsg("CAD/CAM process already running, not able to start another process.");
            return;
        }
        m_processRunning = true;
        Thread initwaiter = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(150L);
                } catch (Exception ex) {
                }
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        CadCamCaseTreeNode selectedNode = null;
                        TreePath[] paths = m_ttcr.getSelectionPaths();
                        if (paths != null && paths.length > 0) {
                            for (TreePath path : paths) {
                                selectedNode = (CadCamCaseTreeNode) path.getLastPathComponent();
                                if (selectedNode.getNodeType() == 2) {
                                    selectedNode = (CadCamCaseTreeNode) selectedNode.getParent();
                                }
                            }
                            if (selectedNode != null) {
                                CImage caseCimage = selectedNode.getCImage();
                                RxLogWriter.writeLogMsg("Opening CadCam case with image id: " + caseCimage.getImageID());
                                boolean licenseAcquired = false;
                                if (designOnly) {
                                    licenseAcquired = checkCadcamLicense(false, false, true, true);
                                } else {
                                    licenseAcquired = checkCadcamLicense(true, false, true, false);
                                }
                                if (licenseAcquired) {
                                    ensure3DModuleInited();
                                    CadCamLauncher m_cadcamLauncher = new CadCamLauncher(ImgCadCamModule.this, m_3DModule, m_App.getBaseProxy(), m_patient, m_designLicReserved, m_scanLicReserved);
                                    m_cadcamLauncher.onOpenRestoration(caseCimage, selectedNode.getStlChildCimages());
                                } else {
                                    JOptionPane.showMessageDialog(m_3DModule, ResImg3D.L_NO_LICENSES, ResApp.T_CADCAM, JOptionPane.OK_OPTION);
                                    m_processRunning = false;
                                }
                            } else {
                                RxLogWriter.writeLogMsg("Cannot open selected Cad Cam case (No case selected).");
                                m_processRunning = false;
                            }
                        } else {
                            m_processRunning = false;
                        }
                    }
                });
            }
        });

        initwaiter.start();
    }

    /*
     * Checks the PlanScan and PlanCad license expiry and reserves the requested licenses
     * before launching or opening the requested sub-module.
     */
    private boolean checkCadcamLicense(boolean scanRequested, boolean scanRequired, boolean designRequested, boolean designRequired) {
        boolean okToLaunch = false;
        boolean scanLicenseOk = false;
        boolean designLicenseOk = false;
        String licExpiredTxt = "";
        String licWillExpireText = "";
        int daysPlanScan = m_App.getModuleOrFeatureExpirationDays((byte) 31);
        if (m_scanLicensed) {
            System.out.println("Img3DModule:onLaunchPlanScan:license days:" + daysPlanScan);
            scanLicenseOk = true;
            if (daysPlanScan <= 0) {
                licExpiredTxt = ResImg3D.MSG_SCAN_LIC_EXPIRED;
                scanLicenseOk = false;
            } else if (daysPlanScan <= 30) {
                licWillExpireText += ResImg3D.MSG_SCAN_LIC_DAYS_LEFT + " " + daysPlanScan;
            }
        }

        int daysPlanCad = m_App.getModuleOrFeatureExpirationDays((byte) 32);
        if (m_designLicensed) {
            System.out.println("Img3DModule:onLaunchPlanCad:license days:" + daysPlanCad);
            designLicenseOk = true;
            if (daysPlanCad <= 0) {
                // The expired titles combine: if scan had already expired, the design check
                // replaces the scan title with the combined scan-and-design text.
                if (licExpiredTxt.isEmpty()) {
                    licExpiredTxt = ResImg3D.MSG_DESIGN_LIC_EXPIRED;
                } else {
                    licExpiredTxt = ResImg3D.MSG_SCAN_AND_DESIGN_LIC_EXPIRED;
                }
                designLicenseOk = false;
            } else if (daysPlanCad <= 30) {
                if (licWillExpireText.length() > 0) {
                    licWillExpireText += "<br />" + ResImg3D.MSG_DESIGN_LIC_DAYS_LEFT + " " + daysPlanCad;
                } else {
                    licWillExpireText = ResImg3D.MSG_DESIGN_LIC_DAYS_LEFT + " " + daysPlanCad;
                }
            }

        }

        if (!licExpiredTxt.isEmpty()) {
            JOptionPane.showMessageDialog(this, ResImg3D.MSG_CONTACT_DEALER_FOR_LICENSE, licExpiredTxt, JOptionPane.OK_OPTION);
        }
        if (!licWillExpireText.isEmpty()) {
            JOptionPane.showMessageDialog(this, ResImg3D.MSG_CONTACT_DEALER_FOR_LICENSE,
                    "<html>" + licWillExpireText + "</html>", JOptionPane.WARNING_MESSAGE);
        }

        // Reserved flags are never reset here, so a licence reserved by an earlier call still
        // counts towards the result.
        if (scanRequested && scanLicenseOk) {
            m_scanLicReserved = m_App.getLicense(31);
        }
        if (designRequested && designLicenseOk) {
            m_designLicReserved = m_App.getLicense(32);
        }

        // Decision: if both are required, both must be reserved. If one is required, that one must
        // be reserved. If neither is required, either reservation is enough, and a call that
        // requests nothing returns true.
        if (scanRequired && designRequired) {
            if (m_scanLicReserved && m_designLicReserved) {
                okToLaunch = true;
            }
        } else if (scanRequired) {
            if (m_scanLicReserved) {
                okToLaunch = true;
            }
        } else if (designRequired) {
            if (m_designLicReserved) {
                okToLaunch = true;
            }
        } else if (scanRequired || designRequired) {
            okToLaunch = false;
            releaseLicenses();
        } else {
            if (m_scanLicReserved || m_designLicReserved) {
                okToLaunch = true;
            } else {
                if (scanRequested || designRequested) {
                    okToLaunch = false;
                } else {
                    okToLaunch = true;
                }
            }
        }
        RxLogWriter.writeLogMsg("scanRequested:" + scanRequested + "; scanRequired:" + scanRequired + "; scanReserved:" + m_scanLicReserved + "; scanOk:" + scanLicenseOk + "; designRequested:" + designRequested + "; designRequired:" + designRequired + "; designReserved:" + m_designLicReserved + "; designOk:" + designLicenseOk + "; okToLaunch:" + okToLaunch);

        return okToLaunch;
    }

    /**
     * Releases only licences this module holds and clears their flags, so a second call does
     * nothing.
     */
    public void releaseLicenses() {
        if (m_scanLicReserved) {
            m_App.releaseLicense(31);
            m_scanLicReserved = false;
        }
        if (m_designLicReserved) {
            m_App.releaseLicense(32);
            m_designLicReserved = false;
        }
    }

    /**
     * Works off the event thread. It queries the patient's case images with one type/subtype pair
     * and surface images with another, reusing the same ImageInfo. It fetches each image without
     * pixels or preview and files each STL under the case named by its parent-id attribute. It
     * then replaces the tree's children on the event thread. It does nothing when no patient is
     * set.
     */
    public void updateCaseList() {

        Thread updateThread = new Thread() {
            @Override
            public void run() {

                LinkedList<ImageInfo> caseImageInfos = new LinkedList<ImageInfo>();
                LinkedList<ImageInfo> stlImageInfos = new LinkedList<ImageInfo>();

                ImageInfo imageInfo = new ImageInfo();
                imageInfo.setPatientID(m_patient.getPersonID());
                // cadcam case images
                imageInfo.setImageType(9);
                imageInfo.setImageSubType(130);

                // If a query throws, its list stays the empty LinkedList set above, so the tree
                // simply shows fewer entries.
                try {
                    caseImageInfos = m_App.getImagingProxy().getImageInfos(imageInfo);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // surface (stl) images
                imageInfo.setImageType(8);
                imageInfo.setImageSubType(0);

                try {
                    stlImageInfos = m_App.getImagingProxy().getImageInfos(imageInfo);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                //receive all parent case images and their stl child images at once and add these node by node to m_root
                HashMap<Integer, ArrayList<CImage>> stlCImagesPerCaseCimage = new HashMap<Integer, ArrayList<CImage>>();
                // Every case gets an entry even if no STL points to it. For example, cases 10 and
                // 11 with one STL whose parent is 11 give {10: [], 11: [stl]}, and an STL whose
                // parent is 99 is dropped.
                for (ImageInfo imInfo : caseImageInfos) {
                    stlCImagesPerCaseCimage.put(imInfo.getImageID(), new ArrayList<CImage>());
                }
                for (ImageInfo imInfo : stlImageInfos) {
                    CImage stlIm = null;
                    try {                        
                        //get stl images without pixels and preview
                        boolean getPixels = false;
                        boolean getPreview = false;
                        stlIm = m_App.getImagingProxy().getCImage(imInfo, getPixels, getPreview);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (stlIm != null) {
                        // parent image id
                        ImageAttrib parentAttrib = stlIm.getAttrib(CImage.AT_ATTACHMENT_PARENT_IMAGE_ID);
                        if (parentAttrib != null) {
                            int parentImageId = parentAttrib.getIntValue();
                            if (stlCImagesPerCaseCimage.containsKey(parentImageId)) {
                                stlCImagesPerCaseCimage.get(parentImageId).add(stlIm);
                            }
                        }
                    }
                }

                final ArrayList<CadCamCaseTreeNode> caseNodes = new ArrayList<CadCamCaseTreeNode>();

                for (ImageInfo imInfo : caseImageInfos) {
                    CImage caseIm = null;
                    try {
                        //get case images without pixels and preview
                        boolean getPixels = false;
                        boolean getPreview = false;
                        caseIm = m_App.getImagingProxy().getCImage(imInfo, getPixels, getPreview);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (caseIm != null) {
                        String caseName = caseIm.getStringAttrib(CImage.AT_CADCAM_CASENAME);
                        // Case rows are labelled by case name and STL rows by comment, each
                        // falling back to the image id, which mirrors getImageName.
                        if (caseName == null || caseName.isEmpty()) {
                            caseName = Integer.toString(caseIm.getImageID());
                        }
                        CadCamCaseTreeNode caseNode = new CadCamCaseTreeNode(caseName, caseIm, 1);
                        if (stlCImagesPerCaseCimage.containsKey(caseIm.getImageID())) {
                            ArrayList<CImage> childCimages = stlCImagesPerCaseCimage.get(caseIm.getImageID());
                            for (CImage childIm : childCimages) {
                                String childCaseName = childIm.getStringAttrib(CImage.AT_IMAGE_COMMENTS);
                                if (childCaseName == null || childCaseName.isEmpty()) {
                                    childCaseName = Integer.toString(childIm.getImageID());
                                }
                                CadCamCaseTreeNode childNode = new CadCamCaseTreeNode(childCaseName, childIm, 2);
                                caseNode.add(childNode);
                            }
                            caseNode.setStlChildCimages(childCimages);
                        }
                        caseNodes.add(caseNode);
                    }
                }

                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // The selection is cleared along with the old nodes, so no selection path
                        // points at a removed node. updateUI then redraws the table.
                        m_root.removeAllChildren();
                        TreePath[] paths = m_ttcr.getSelectionPaths();
                        if (paths != null && paths.length > 0) {
                            m_ttcr.removeSelectionPaths(paths);
                        }
                        for (CadCamCaseTreeNode caseNode : caseNodes) {
                            m_root.add(caseNode);
                        }
                        m_jtt.updateUI();
                    }
                });
            }
        };

        if (m_patient != null) {
            updateThread.start();
        }
    }

    /**
     * Puts the imported STLs first in the 3D module's image list, followed by its current CT
     * images, and resets its current image. It then reloads the case tree.
     */
    public void addToCaseList(CImage caseImage, LinkedList<CImage> importedSTLs) {
        ensure3DModuleInited();

        LinkedList<ImageInfo> new3DImageList = new LinkedList<ImageInfo>();
        for (CImage image : importedSTLs) {
            ImageInfo imageInfo = new ImageInfo(image.getImageInfo());
            new3DImageList.add(imageInfo);
        }

        if (m_3DModule.m_CTImages != null) {
            new3DImageList.addAll(m_3DModule.m_CTImages);
        }

        boolean resetCurrentImage = true;
        m_3DModule.setImageList(new3DImageList, false, resetCurrentImage);

        updateCaseList();
    }

    @Override
    public void exitModule() {
    }

    @Override
    public void frameMoved() {
    }

    @Override
    public IAdminModule getAdminModule() {
        return null;
    }

    @Override
    public int getHelpCode() {
        return 0;
    }

    @Override
    public JComponent getMainPanel() {
        return this;
    }

    @Override
    public String getName() {
        return "CAD/CAM";
    }

    @Override
    public int[] getVersion() {
        int[] version = {0, 0, 0, 1};
        return version;
    }

    /**
     * Registers this panel as the CAD/CAM service and takes the 3D module from the service
     * registry; if that is null, ensure3DModuleInited creates one later. The licence flags and the
     * patient-name setting are read here, so createUI must come after.
     */
    @Override
    public void initModule(IRxApplication app) throws Exception {
        m_App = app;
        m_App.registerService(ICadCamServices.class, this);
        m_3DModule = (Img3DModule) app.getServiceProvider(I3DImagingServices.class);
        m_designLicensed = m_App.isModuleOrFeatureLicensed(32);
        m_scanLicensed = m_App.isModuleOrFeatureLicensed(31);
        m_usePatientName = RxSettings.getGN(56, 0);
    }

    @Override
    public void loadServices() {
    }

    @Override
    public boolean needsPatient() {
        return true;
    }

    /**
     * Every patient change reloads the case tree in the background.
     */
    @Override
    public void setPatient(CPatient cpatient) {
        m_patient = cpatient;
        updateCaseList();
    }

    @Override
    public void setSelected() {
    }

    @Override
    public void setUser(CUser cuser) {
        m_CUser = cuser;
    }

    /**
     * Does nothing more when the module exists and setting 12 and feature 1 are both on. Otherwise
     * it creates the module once, calling initModule, loadServices and createUI in that order, and
     * pushes the current patient and user to it. It returns false only when that throws.
     */
    private boolean ensure3DModuleInited() {
        boolean inited = false;

        //check if 3D module is enabled and licensed
        boolean is3DModuleEnabled = CLocalSettings.getIntVal(12) == 1;
        boolean is3DModuleLicensed = m_App.isModuleOrFeatureLicensed(1);

        if (m_3DModule != null && is3DModuleEnabled && is3DModuleLicensed) {
            inited = true;
        } else {
            // create module and open on first startup
            try {
                if (m_3DModule == null) {
                    m_3DModule = new Img3DModule();
                    m_3DModule.initModule(m_App);
                    m_3DModule.loadServices();
                    m_3DModule.createUI();
                }
                m_3DModule.setPatient(m_patient);
                m_3DModule.setUser(m_CUser);
                inited = true;
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }

        return inited;
    }

    /**
     * Uses the last selected row and moves an STL row up to its case, as onOpenRestoration does.
     * It returns null when nothing is selected.
     */
    public CImage getSelectedCaseImage() {
        CImage caseCimage = null;
        CadCamCaseTreeNode selectedNode = null;
        TreePath[] paths = m_ttcr.getSelectionPaths();
        if (paths != null && paths.length > 0) {
            for (TreePath path : paths) {
                selectedNode = (CadCamCaseTreeNode) path.getLastPathComponent();
                if (selectedNode.getNodeType() == 2) {
                    // get parent case node
                    selectedNode = (CadCamCaseTreeNode) selectedNode.getParent();
                }
            }
            if (selectedNode != null) {
                caseCimage = selectedNode.getCImage();
                RxLogWriter.writeLogMsg("Selected CadCam case for export with image id: " + caseCimage.getImageID());
            }
        }

        return caseCimage;
    }

    /**
     * Dialog with two rows, prep and opposing, each filled by browsing to a file or choosing a
     * stored surface image. OK is labelled Done and stays disabled until both paths are set.
     */
    class StlSelectionDlg extends RxDialog {

        JPanel m_dlgBasePanel;

        public StlSelectionDlg(Frame owner, String title, boolean modal) {
            super(owner, title, modal, true);
            getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
            greateGUI();
            setLocationRelativeTo(owner);
        }

        private void greateGUI() {

            m_dlgBasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            JPanel stlSelectionPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            JPanel browsePrepPanel = createStlImportPanel(STL_SELECT_PREP, "Prep");
            JPanel opposingPrepPanel = createStlImportPanel(STL_SELECT_OPPOSING, "Opposing");
            stlSelectionPanel.add(browsePrepPanel);
            stlSelectionPanel.add(Box.createVerticalStrut(6));
            stlSelectionPanel.add(opposingPrepPanel);
            add(m_dlgBasePanel);
            m_dlgBasePanel.setVisible(true);
            m_dlgBasePanel.add(stlSelectionPanel);
            m_dlgBasePanel.setVisible(true);
            addOkCancelPanel();
            m_ButtonOK.setText(RxText.L_DONE);
            m_ButtonOK.setEnabled(false);
            pack();

            validate();
        }

        /**
         * Only ever enables OK, once both paths are non-empty. Picking again never disables it.
         */
        private void enableOkIfPossible() {
            if (m_ButtonOK != null && m_prepStlPath != null && !m_prepStlPath.isEmpty()
                    && m_opposingStlPath != null && !m_opposingStlPath.isEmpty()) {
                m_ButtonOK.setEnabled(true);
            }
        }

        /**
         * Builds one row: a disabled field showing the chosen file name, plus Browse and Select
         * buttons. Whichever button was used last sets the path for this row's type.
         */
        private JPanel createStlImportPanel(final int stlType, final String stlTypeText) {
            JPanel browseStlPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            final JTextField name = new JTextField(ResImg3D.MSG_BROWSE_OR_SELECT + " '" + stlTypeText + "' STL", 30);
            name.setEnabled(false);
            name.setDisabledTextColor(Color.DARK_GRAY);
            int h = name.getPreferredSize().height;
            name.setMinimumSize(new Dimension(330, h));
            name.setPreferredSize(new Dimension(330, h));
            name.setMaximumSize(new Dimension(330, h));
            name.setSize(new Dimension(330, h));
            JButton bro = new JButton(RxText.L_BROWSE + "...");
            bro.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    RxFileFilter ff = new RxFileFilter(new String[]{"stl"});
                    File importDir = null;
                    File[] files = {};
                    try {
                        // The chooser opens at the last browsed folder. If that throws, it is
                        // opened again at the root of drive C.
                        importDir = m_prevStlBrowsePath;
                        files = UITools.openFileChooser(m_App.getMainFrame(), ff, importDir, RxText.L_SELECT + " " + stlTypeText + " STL", RxText.L_OPEN, false, true, false, false, true);
                    } catch (Exception e) {
                        System.out.println("File browser error: " + e.getMessage());
                        importDir = new File("C:\\");
                        files = UITools.openFileChooser(m_App.getMainFrame(), ff, importDir, RxText.L_SELECT + " " + stlTypeText + " STL", RxText.L_OPEN, false, true, false, false, true);
                    }
                    if (files != null && files.length > 0) {
                        m_prevStlBrowsePath = files[0].getParentFile();
                        String stlPath = files[0].getAbsolutePath();
                        if (stlPath != null) {
                            name.setText(files[0].getName());
                        }

                        if (stlType == STL_SELECT_PREP) {
                            m_prepStlPath = stlPath;
                        } else if (stlType == STL_SELECT_OPPOSING) {
                            m_opposingStlPath = stlPath;
                        }
                    }
                    enableOkIfPossible();
                }
            });
            JButton sel = new JButton(RxText.L_SELECT + "...");
            sel.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    // A return value of 0 from the selection dialog means an image was chosen. The
                    // image is fetched again without pixels or thumbnail, since only its
                    // attributes are needed to name the file.
                    SurfaceScanSelectionDlg sssd = new SurfaceScanSelectionDlg(null, m_App.getImagingProxy(), m_patient, true, true);
                    sssd.setPreferredSize(new Dimension(400, 400));
                    sssd.setMinimumSize(new Dimension(400, 400));
                    sssd.setLocationRelativeTo(StlSelectionDlg.this);
                    sssd.setVisible(true);
                    if (sssd.getReturnValue() == 0) {
                        CImage cimage = sssd.getSelectedImage();
                        if (cimage != null) {
                            try {
                                boolean getPixels = false;
                                boolean getThumbnail = false;
                                cimage = m_App.getImagingProxy().getCImage(cimage.getImageInfo(), getPixels, getThumbnail);
                                ImageAttrib commentAttr = cimage.getAttrib(CImage.AT_IMAGE_COMMENTS);
                                String comment = null;
                                if (commentAttr != null && commentAttr.getStringValue() != null) {
                                    comment = commentAttr.getStringValue();
                                }
                                // Names a temp file from nanoTime plus the comment, or plus the
                                // row's type text. For example, comment "upper" gives a temp-dir
                                // path ending in "<nanos>_upper.stl". The file is only planned
                                // here; onOK writes it.
                                String stlPath = "";
                                if (comment != null) {
                                    stlPath = FileTools.getTempDir() + System.nanoTime() + "_" + comment + ".stl";
                                } else {
                                    stlPath = FileTools.getTempDir() + System.nanoTime() + "_" + stlTypeText + ".stl";
                                }
                                File output = new File(stlPath);
                                //temp stl file, written on OK
                                if (output != null) {
                                    m_exportableSTLs.add(new ExportableStl(cimage, output));
                                    name.setText(output.getName());
                                    if (stlType == STL_SELECT_PREP) {
                                        m_prepStlPath = stlPath;
                                    } else if (stlType == STL_SELECT_OPPOSING) {
                                        m_opposingStlPath = stlPath;
                                    }
                                }
                                enableOkIfPossible();
                            } catch (Exception ex) {
                                ex.printStackTrace(System.out);
                            }
                        }
                    }
                }
            });
            // Both buttons take an 80 px width at the Browse button's preferred height, so the
            // rows line up.
            h = bro.getPreferredSize().height;
            Dimension bd = new Dimension(80, h);
            bro.setMinimumSize(bd);
            bro.setPreferredSize(bd);
            bro.setMaximumSize(bd);
            bro.setSize(bd);
            sel.setMinimumSize(bd);
            sel.setPreferredSize(bd);
            sel.setMaximumSize(bd);
            sel.setSize(bd);

            browseStlPanel.add(name);
            browseStlPanel.add(bro);
            browseStlPanel.add(sel);
            browseStlPanel.setVisible(true);
            return browseStlPanel;
        }


        /**
         * Writes every pending temp STL and checks that each file exists. Any failure leaves
         * m_okToLaunch false, so onLaunchBrowseSTLs aborts. The dialog closes in either case.
         */
        @Override
        protected void onOK() {
            try {
                for (ExportableStl exportStl : m_exportableSTLs) {
                    exportExportableStl(exportStl);
                    if (!exportStl.getExportFile().isFile()) {
                        throw new IOException("STL file was not written: " + exportStl.getExportFile().getPath());
                    }
                }
                m_okToLaunch = true;
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
            dispose();
        }

        @Override
        protected int getHelpCode() {
            return 0;
        }
    }

    /**
     * Text field that shows a grey hint while it is empty and unfocused. getText returns "" while
     * the hint is showing, so callers never see the hint as input.
     */
    class HintTextField extends RxTextField implements FocusListener {

        private final String hint;
        private boolean showingHint;
        private Color defaultColor;

        public HintTextField(int cols, final String hint) {
            super(cols);
            this.hint = hint;
            this.showingHint = true;
            defaultColor = super.getForeground();
            // Calling focusLost here shows the hint from the start. Because getText hides the
            // hint, focusGained later sees an empty field and clears it.
            focusLost(null);
            super.addFocusListener(this);
        }

        @Override
        public void focusGained(FocusEvent e) {
            if (this.getText().isEmpty()) {
                super.setText("");
                super.setForeground(defaultColor);
                showingHint = false;
            }

        }

        @Override
        public void focusLost(FocusEvent e) {
            if (this.getText().isEmpty()) {
                super.setText(hint);
                super.setForeground(Color.GRAY);
                showingHint = true;
            }
        }

        @Override
        public String getText() {
            return showingHint ? "" : super.getText();
        }
    }

    /**
     * Pairs a stored STL image with the file it is written to. getImageId returns 0 when there is
     * no image, which the phone path treats as no image.
     */
    class ExportableStl {

        File exportFile;
        CImage cimage;

        public ExportableStl(CImage cimage, File exportFile) {
            this.cimage = cimage;
            this.exportFile = exportFile;
        }

        public File getExportFile() {
            return exportFile;
        }

        public void setExportFile(File exportFile) {
            this.exportFile = exportFile;
        }

        public CImage getCimage() {
            return cimage;
        }

        public int getImageId() {
            if (cimage != null) {
                return cimage.getImageID();
            }
            return 0;
        }
    }

    /**
     * Fetches the image with pixels and rebuilds its surface model. It then applies the
     * disabled-triangle bit array stored as binary attribute 300 and passes the mesh, nodes and
     * indices to ExportSTLDlg.writeSTL. Errors are only printed, so a caller must check the file,
     * as onOK does.
     */
    public void exportExportableStl(ExportableStl exportStl) {
        RxLogWriter.writeLogMsg("CAD/CAM, exporting stl: " + exportStl.getExportFile().getPath());

        CImage cimage = exportStl.getCimage();
        boolean getPixels = true;
        boolean getThumbnail = false;
        try {
            cimage = m_App.getImagingProxy().getCImage(cimage.getImageInfo(), getPixels, getThumbnail);
            SurfaceParams surfaceParams = new SurfaceParams();
            surfaceParams.setImageID(cimage.getImageID());
            surfaceParams.setName("");
            ProFaceImageReader pfir = new ProFaceImageReader(cimage.getSurfaceScanImage());
            ImportModel sm = pfir.getImportModel();
            Shape3D shape = sm.getShape3D();
            if (sm instanceof ImportModel) {
                ImportModel importModel = sm;
                // The bit array is decoded against the triangle count of the model's current
                // disabled array, which is 0 when the model has none.
                int triangleCount = 0;
                if (importModel.getDisabledTriangleArray() != null) {
                    triangleCount = importModel.getDisabledTriangleArray().length;
                }
                boolean[] disableTriangleArray = null;
                try {
                    // The surface model is taken off the image for the attachment fetch and put
                    // back once the call returns.
                    Object model_stash = cimage.getSurfaceModel();
                    cimage.setSurfaceModel(null);
                    // disabled triangle bit array
                    byte[] triangleBitArray = m_App.getImagingProxy().getImageSpecificBinaryFile(cimage, 300);
                    cimage.setSurfaceModel(model_stash);
                    if (triangleBitArray != null) {
                        disableTriangleArray = ProFaceImageReader.getDisabledTriangleArray(triangleCount, triangleBitArray);
                        if (disableTriangleArray != null) {
                            importModel.setDisabledTriangleArray(disableTriangleArray);
                            shape = sm.getShape3D();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                    RxLogWriter.writeLogMsg("SurfaceScanUI:setCImage() - Failed to load disabled triangle array  - " + e.getMessage(), true);
                }
            }
            Point3d[] mesh = sm.getMesh();
            Point3f[] meshF = sm.getNodes();
            int[] indices = sm.getIndices();
            ExportSTLDlg.writeSTL(this, meshF, mesh, indices, exportStl.getExportFile());
        } catch (RemoteException e1) {
            e1.printStackTrace(System.out);
        } catch (Exception e1) {
            e1.printStackTrace(System.out);
        }
    }

}
