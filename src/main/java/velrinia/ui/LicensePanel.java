/*
 * Swing panel for searching license records through the license proxy, then viewing, creating,
 * editing, deleting them and writing a selected one to a license file. Each search replaces
 * m_CLicenses, and updateData hands that list to the license table, so table row i is list element
 * i. Selecting a row fills the feature table and, while the history strip is open, reloads the
 * history. m_LicUser stays null until setUser is called, and that value is what the dialogs and
 * the delete call receive. File creation runs on its own thread and, in a dev environment with
 * client major version 4 or higher, also exchanges data with the cloud connector.
 */
package velrinia.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ProgressMonitor;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTable;

import velrinia.res.LicResource;
import velrinia.tools.CloudConnector;
import velrinia.tools.ConfigEditor;

import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;

import obrera.iserver.ILeanProxy;
import obrera.iserver.ILicenseProxy;
import obrera.tools.LicenseFile;
import obrera.tools.LicenseManagerVersion;
import obrera.types.CLicUser;
import obrera.types.CLicense;
import obrera.types.PermissionCode;
import obrera.typesg.License;

public class LicensePanel extends JPanel {
    private ILicenseProxy       m_LicenseProxy;
    private ILeanProxy          m_LeanProxy;
    private CloudConnector      m_LicenseCloud;
    private JFrame              m_Frame;
    private JButton             m_NewButton;
    private JButton             m_EditButton;
    private JButton             m_FileButton;
    private JComboBox           m_FindByCombo;
    private JTextField          m_FindField;
    private JButton             m_FindButton;
    private JButton             m_FindByFeatureButton;
    private JButton             m_HistoryButton;
    private JButton             m_DeleteButton;
    private RxTable             m_LicenseTable;
    private RxTable             m_FeatureTable;
    private RxTable             m_HistoryTable;
    private JPanel              m_HistoryPanel;
    /**
     * Current search results, in the same order as the license table rows; null until the first
     * search or new license, and every handler indexes it by the selected row.
     */
    private LinkedList<CLicense> m_CLicenses;
    /**
     * User given to setUser; passed to the license dialogs and to deleteCLicense.
     */
    private CLicUser            m_LicUser;
    /**
     * Supplies the license file path used by onCreateFile.
     */
    private ConfigEditor        m_ConfigEditor;

    /**
     * Pale yellow used for the selected license row and as the whole feature table background.
     */
    private static final Color SELECTION_COLOR = new Color(255, 255, 204);

    public LicensePanel(JFrame frame, ILicenseProxy proxy,ILeanProxy leanProxy,CloudConnector licenseCloud)
    {
        m_Frame = frame;
        m_LicenseProxy = proxy;
        m_LeanProxy=leanProxy;
        m_LicenseCloud=licenseCloud;
        createUI();
        // Only onCreateFile reads the config editor, so assigning it after createUI does not
        // affect building the UI.
        m_ConfigEditor=ConfigEditor.getInstance();
    }

    private void createUI()
    {
        setLayout(new BorderLayout(2, 4));
        setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));

        // Tables must exist before the scroll panes below wrap them.
        createTables();

        JScrollPane licenseScroll = new JScrollPane(m_LicenseTable);
        // BorderLayout gives the EAST component its preferred width, so returning the maximum
        // keeps the feature column at a fixed 275 pixels.
        JScrollPane featureScroll = new JScrollPane(m_FeatureTable) {
            public Dimension getMaximumSize() {
                return new Dimension(275, 1000);
            }

            public Dimension getPreferredSize() {
                return getMaximumSize();
            }
        };
        // History strip starts hidden; onHistory shows it, and updateData or the history button
        // hides it.
        m_HistoryPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        JScrollPane historyScroll = new JScrollPane(m_HistoryTable);
        m_HistoryPanel.add(historyScroll);
        m_HistoryPanel.setVisible(false);

        JPanel buttonPanel = createButtonPanel();

        add(buttonPanel, BorderLayout.NORTH);
        add(licenseScroll, BorderLayout.CENTER);
        add(featureScroll, BorderLayout.EAST);
        add(m_HistoryPanel, BorderLayout.SOUTH);


    }

    private JPanel createButtonPanel()
    {
        JPanel p = new JPanel();
        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

        // onFindLicense compares the selected item's text with these constants to decide which
        // License field to fill.
        String[] findBys = { LicResource.L_FindByOrderNumber, LicResource.L_FindBySerialNumber,
                             LicResource.L_FindByEndUser, LicResource.L_FindByDealer,
                             LicResource.L_FindByCountry, LicResource.L_FindByComments,
                             LicResource.L_FindByUser };

        m_FindByCombo = new JComboBox(findBys);
        // The prototype fixes the combo width to the order-number label plus a few characters
        // instead of measuring every item.
        m_FindByCombo.setPrototypeDisplayValue(LicResource.L_FindByOrderNumber + "plus");

        m_FindField = new JTextField()
        {
            public Dimension getPreferredSize()
            {
                return new Dimension(200, 24);
            }
            public Dimension getMaxmimumSize()
            {
                return new Dimension(200, 24);
            }
        };
        // Enter in the search field runs the same search as the Find button.
        m_FindField.addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER)
                    onFindLicense();
            }
        });

        AbstractAction findAction = new AbstractAction(LicResource.L_Find)
        {
            public void actionPerformed(ActionEvent e)
            {
                onFindLicense();
            }
        };
        AbstractAction newAction = new AbstractAction(LicResource.L_NewLicense)
        {
            public void actionPerformed(ActionEvent e)
            {
                onNewLicense();
            }
        };
        AbstractAction editAction = new AbstractAction(LicResource.L_EditLicense)
        {
            public void actionPerformed(ActionEvent e)
            {
                onEditLicense();
            }
        };
        AbstractAction fileAction = new AbstractAction(LicResource.L_CreateLicenseFile)
        {
            public void actionPerformed(ActionEvent e)
            {
                // Runs file creation on a new thread named with the current date-time, so the
                // handler returns at once and the progress monitor can repaint.
                Thread fileThread = new Thread("CreateFileThread " + RxTimeTools.getDateTimeString()){
                    public void run() {
                        onCreateFile();
                    }
                };
                fileThread.start();
            }
        };
        AbstractAction findByFeatureAction = new AbstractAction(LicResource.L_FindByFeature)
        {
            public void actionPerformed(ActionEvent e)
            {
                onFindByFeature();
            }
        };
        AbstractAction historyAction = new AbstractAction(LicResource.L_LicenseHistory)
        {
            public void actionPerformed(ActionEvent e)
            {
                // The history button toggles: an open strip is closed, otherwise history is loaded
                // and shown.
                if (m_HistoryPanel.isVisible())
                    m_HistoryPanel.setVisible(false);
                else
                    onHistory();
            }
        };
        AbstractAction deleteAction = new AbstractAction(LicResource.L_DeleteLicense)
        {
            public void actionPerformed(ActionEvent e)
            {
                onDelete();
            }
        };

        m_FindButton = new JButton(findAction);
        m_NewButton = new JButton(newAction);
        m_EditButton = new JButton(editAction);
        m_FileButton = new JButton(fileAction);
        m_FindByFeatureButton = new JButton(findByFeatureAction);
        m_HistoryButton = new JButton(historyAction);
        m_DeleteButton = new JButton(deleteAction);

        // Each control is separated from the next by two horizontal fillers.
        panel.add(m_FindByCombo);
        panel.add(PanelFactory.createFillerX());
        panel.add(PanelFactory.createFillerX());
        panel.add(m_FindField);
        panel.add(PanelFactory.createFillerX());
        panel.add(PanelFactory.createFillerX());
        panel.add(m_FindButton);
        panel.add(PanelFactory.createFillerX());
        panel.add(PanelFactory.createFillerX());
        panel.add(m_FindByFeatureButton);
        panel.add(PanelFactory.createFillerX());
        panel.add(PanelFactory.createFillerX());
        panel.add(m_NewButton);
        panel.add(PanelFactory.createFillerX());
        panel.add(PanelFactory.createFillerX());
        panel.add(m_EditButton);
        panel.add(PanelFactory.createFillerX());
        panel.add(PanelFactory.createFillerX());
        panel.add(m_FileButton);
        panel.add(PanelFactory.createFillerX());
        panel.add(PanelFactory.createFillerX());
        panel.add(m_HistoryButton);
        panel.add(PanelFactory.createFillerX());
        panel.add(PanelFactory.createFillerX());
        panel.add(m_DeleteButton);

        // Wrapping the box row in a default FlowLayout panel keeps the row at its preferred size,
        // centred in NORTH.
        p.add(panel);
        return p;
    }

    private void createTables()
    {
        TableModelLicense modelLicense = new TableModelLicense();
        m_LicenseTable = new RxTable(modelLicense);
        m_LicenseTable.setSelectionBackground(SELECTION_COLOR);
        // Single selection means getSelectedRow names the one license every handler acts on.
        m_LicenseTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        m_LicenseTable.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
            public void valueChanged(ListSelectionEvent e) {
                // Ignores intermediate events while a selection is being dragged and reacts once
                // to the final row.
                if (!e.getValueIsAdjusting()) {
                    int row = m_LicenseTable.getSelectedRow();
                    // The row is -1 when the selection is cleared, for example after new table
                    // data is set.
                    if (row >= 0) {
                        // History is reloaded only when already visible, so an open history
                        // follows the selection.
                        if (m_HistoryPanel.isVisible())
                            onHistory();
                        // The row index is used directly as a list index, matching the order
                        // updateData gave the table.
                        CLicense clicense = m_CLicenses.get(row);
                        m_FeatureTable.setTableData(clicense.getLicensedFeatures());
                    }
                }
            }
        });

        TableModelLicensedFeature modelFeatureCode = new TableModelLicensedFeature();
        m_FeatureTable = new RxTable(modelFeatureCode);
        m_FeatureTable.setBackground(SELECTION_COLOR);

        TableModelLicenseHistory modelHistory = new TableModelLicenseHistory();
        m_HistoryTable = new RxTable(modelHistory);
    }

    /**
     * Builds a License whose set fields are the filter for selectCLicense; empty search text
     * leaves every field unset, and the query is made with that blank License.
     */
    private void onFindLicense()
    {
        License  license = new License();
        String   strFind = m_FindField.getText();
        String   strBy = m_FindByCombo.getSelectedItem().toString();

        if (!strFind.equals("")) {
            // The text always gets "%%" appended; end user, serial number and order number also
            // get it prepended, so "AB" becomes "%%AB%%", while dealer gets "AB%%" and country
            // "fi" becomes "FI%%".
            strFind += "%%";
            if (strBy.equals(LicResource.L_FindByEndUser)) {
                String strFindNew="%%";
               strFindNew+= strFind ;
                license.setName(strFindNew);
            } else if (strBy.equals(LicResource.L_FindBySerialNumber)) {
                String strFindNew="%%";
                strFindNew+= strFind ;
                license.setSerialNumber(strFindNew);
            } else if (strBy.equals(LicResource.L_FindByDealer)) {
                license.setDealer(strFind);
            } else if (strBy.equals(LicResource.L_FindByCountry)) {
                license.setCountry(strFind.toUpperCase());
            } else if (strBy.equals(LicResource.L_FindByOrderNumber)) {
                String strFindNew="%%";
                strFindNew+= strFind ;
                license.setOrderNumber(strFindNew);
            } else if (strBy.equals(LicResource.L_FindByUser)) {
                // User id "42" becomes "42%%", and the substring restores "42" for parsing;
                // non-numeric input is printed and the search runs with no user filter.
                try {
                    // strip the appended "%%" before parsing the user id
                    license.setUpdatedBy(Integer.valueOf(strFind.substring(0, strFind.length()-2)));
                } catch (Exception e) {
                    System.err.println("Invalid User ID: " + strFind);
                }
            }
        }

        try {
            // On failure the previous list and table stay as they were and an error dialog is
            // shown.
            m_CLicenses = m_LicenseProxy.selectCLicense(license);
            updateData();
        } catch (Exception ex) {
            ex.printStackTrace();
            String str = "Failed to select CLicense";
            JOptionPane.showMessageDialog(m_Frame, str, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
            System.out.println(str);
        }
    }

    /**
     * Lets the dialog run its own feature search; its list replaces the results only when the
     * return value is 0 and the list is not null.
     */
    private void onFindByFeature()
    {
        FindDlg dlg = new FindDlg(m_Frame, m_LicenseProxy);
        dlg.setVisible(true);
        if (dlg.getReturnValue() == 0) {
            LinkedList<CLicense> list = dlg.getCLicenses();
            if (list != null) {
                m_CLicenses=list;
                updateData();
            }
        }
    }

    /**
     * After a confirmed new license, results shrink to that one license, re-read from the proxy;
     * if the lookup fails or finds nothing, the list is left empty and the table is cleared.
     */
    private void onNewLicense()
    {
        LicenseDlg dlg = new LicenseDlg(m_Frame, m_LicenseProxy,m_LeanProxy,m_LicenseCloud, m_LicUser);
        dlg.setVisible(true);
        if (dlg.getReturnValue() == 0&& dlg.getCLicenseNew() != null) {
            if (m_CLicenses==null)
                m_CLicenses=new LinkedList<>();
            m_CLicenses.clear();
            try {
                LinkedList<CLicense> clicenses = m_LicenseProxy.selectCLicense(dlg.getCLicenseNew().getLicense());
                if (clicenses != null && clicenses.size() > 0)
                    m_CLicenses.add(clicenses.getFirst());
            } catch (Exception e) { }

            updateData();
        }
    }

    private void onEditLicense() {
        int row = m_LicenseTable.getSelectedRow();
        if (row < 0) {
            JOptionPane.showMessageDialog(m_Frame, "Please, select a license.", "Edit License", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        CLicense clicense = m_CLicenses.get(row);

        // Only licenses with status 1 are opened for editing; any other status is reported as
        // already updated.
        if (clicense.getLicense().getStatus() != 1) {
            JOptionPane.showMessageDialog(m_Frame, "License has already been updated.", "Edit License", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        LicenseDlg dlg = new LicenseDlg(m_Frame, m_LicenseProxy,m_LicenseCloud, clicense,m_LicUser);
        dlg.setVisible(true);
        // After a confirmed edit, the current search is re-run and the same row index is selected
        // again.
        if (dlg.getReturnValue() == 0) {
            onFindLicense();
            m_LicenseTable.setRowSelectionInterval(row, row);
        }
    }

    private void onCreateFile() {
        // Both delays are zero so the monitor shows at once; progress moves through 15, 30, 50 and
        // 70 before closing.
        ProgressMonitor progMon = new ProgressMonitor(this, "Creating License", "Creating license", 0, 100);
        progMon.setMillisToDecideToPopup(0);
        progMon.setMillisToPopup(0);
        progMon.setProgress(15);

        CLicense oldVersion = null;

        int row = m_LicenseTable.getSelectedRow();
        if (row < 0) {
            progMon.close();
            JOptionPane.showMessageDialog(m_Frame, LicResource.MSG_SelectLicense, LicResource.MSG_CreateLicenseFile, JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        CLicense clicense = m_CLicenses.get(row);
        // Version 2 licenses are written in the form returned by createOldVersion instead of as
        // they are.
        if(clicense.getVersion()==2)
            oldVersion=clicense.createOldVersion();

        try {


            File file = new File(m_ConfigEditor.getPath());
            // An empty file is created if missing before LicenseFile opens it.
            if(!file.exists())
               file.createNewFile();
            LicenseFile licenseFile = new LicenseFile(file);
            LicenseManagerVersion clientVersion=new LicenseManagerVersion();
            // Cloud steps run only when the dev environment property is true and the client major
            // version is 4 or more.
            boolean devEnv=RxProperties.getBoolProperty(RxProperties.KEY_B_IS_DEV_ENV);
            if(devEnv) {
                try {
                    if (clientVersion.getMajor() >= 4) {
                        progMon.setNote("Connecting to cloud");
                        progMon.setProgress(30);
                        // The unique id is set before the write, so the written license carries
                        // it; a cloud failure is printed and the file is still written.
                        clicense.setUniqueID(m_LicenseCloud.getUniqueID());
                        progMon.setNote("Writing license file");
                        progMon.setProgress(50);
                    }
                }catch (Exception er){
                    er.printStackTrace(System.out);
                }
            }
            if(oldVersion!=null)
                licenseFile.write(oldVersion);
            else
                licenseFile.write(clicense);
            try {
                if(devEnv&&clientVersion.getMajor()>=4) {
                    progMon.setNote("Sending to Cloud");
                    progMon.setProgress(70);
                    // The checksum is taken from the file just written and sent with the order
                    // number, the expiry date as a decimal string, the unique id and the
                    // isModuleOrFeatureLicensed(51) result; errors here are printed without
                    // stopping the success message.
                    String MD5Sum = FileTools.getMD5Checksum(file);
                    String orderNumber = clicense.getLicense().getOrderNumber();
                    String licenseExpiry = Integer.toString(clicense.getLicense().getExpiryDate());
                    m_LicenseCloud.insertToCloud(orderNumber, licenseExpiry, clicense.getUniqueID(), MD5Sum, clicense.isModuleOrFeatureLicensed(51));
                }
            }catch (Exception er){
                er.printStackTrace(System.out);
            }
            progMon.close();
            JOptionPane.showMessageDialog(m_Frame, file.getAbsolutePath(), "FILE CREATED", JOptionPane.INFORMATION_MESSAGE);
        } catch(Exception ex) {
            ex.printStackTrace();
            progMon.close();
            JOptionPane.showMessageDialog(m_Frame, ex.getMessage(), LicResource.E_CreateFile, JOptionPane.ERROR_MESSAGE);
        }
    }

    private void onHistory()
    {
        int row = m_LicenseTable.getSelectedRow();
        if (row < 0) {
            JOptionPane.showMessageDialog(m_Frame, "Please, select a license.", "License History", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        CLicense clicense = m_CLicenses.get(row);
        LinkedList<CLicense> history = new LinkedList<>();
        // The history table's first row is the selected license itself, followed by whatever the
        // proxy returns.
        history.add(clicense);
        try {
            LinkedList<CLicense> list = m_LicenseProxy.selectCLicenseHistory(clicense.getLicense());
            if (list != null)
                history.addAll(list);

            m_HistoryTable.setTableData(history);
            // Height fits the rows plus 30 up to 175: three 16-pixel rows give 48 and a height of
            // 78, while eleven rows give 176 and are capped at 175; BorderLayout SOUTH uses only
            // the height.
            int rowsSize = m_HistoryTable.getRowHeight() * history.size();
            if (rowsSize < 175)
                m_HistoryPanel.setPreferredSize(new Dimension(100, rowsSize + 30));
            else
                m_HistoryPanel.setPreferredSize(new Dimension(100, 175));

            // Revalidating makes the layout pick up the new preferred height.
            m_HistoryPanel.revalidate();
            m_HistoryPanel.setVisible(true);
        } catch(Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(m_Frame, "Failed to fetch history", RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
        }
    }

    private void onDelete()
    {
        int row = m_LicenseTable.getSelectedRow();
        if (row < 0) {
            JOptionPane.showMessageDialog(m_Frame, "Please, select a license.", "Delete License", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        CLicense clicense = m_CLicenses.get(row);

        try {
            int n = JOptionPane.showConfirmDialog(this, "Delete selected license?", "Delete License", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
            // Anything but OK, including closing the confirm dialog, cancels the delete.
            if (n != JOptionPane.OK_OPTION)
                return;

            boolean ok = m_LicenseProxy.deleteCLicense(clicense, m_LicUser);
            if (!ok) {
                JOptionPane.showMessageDialog(m_Frame, "Failed to delete license (order number: " + clicense.getLicense().getOrderNumber() + ")", RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
            }
            else {
                // A successful delete re-runs the search with the current field text to refresh
                // the table.
                onFindLicense();
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(m_Frame, "Failed to delete license (order number: " + clicense.getLicense().getOrderNumber() + ")", RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
        }
    }

    private void updateData()
    {
        m_LicenseTable.setTableData(m_CLicenses);
        // A fresh empty model clears the feature table, since no row is selected in the replaced
        // data.
        m_FeatureTable.setModel(new TableModelLicensedFeature());
        // Hidden because the history belonged to the previous selection.
        m_HistoryPanel.setVisible(false);
    }

    /**
     * New and Edit share one permission; Find, Find by feature and History are never disabled
     * here.
     */
    public void setUser(CLicUser user)
    {
        m_LicUser = user;
        m_NewButton.setEnabled(user.hasPermission(PermissionCode.CREATE_AND_EDIT_LICENSES));
        m_EditButton.setEnabled(user.hasPermission(PermissionCode.CREATE_AND_EDIT_LICENSES));
        m_FileButton.setEnabled(user.hasPermission(PermissionCode.CREATE_LICENSE_FILES));
        m_DeleteButton.setEnabled(user.hasPermission(PermissionCode.DELETE_LICENSES));
    }

    /**
     * Later file creation and license dialogs use this connector, as they read the field when they
     * run.
     */
    public void setCloudConnector(CloudConnector licenseCloud){
        this.m_LicenseCloud=licenseCloud;
    }

}
