/*
 * Builds the hygiene info view: a header with a device combo, a column of grouped toggle buttons,
 * and a card-layout container holding one HtmlViewerPanel per info page. The poll passed to init
 * supplies the pages and the web server address. The first setVisible(true) creates the shared
 * download manager and builds the buttons and page panels for the stored device type, and each
 * page panel then queues its own download on that manager. Choosing another device in the combo
 * saves the choice as a workstation setting and rebuilds everything; each button shows its card by
 * page index.
 */
package vallanix.hygiene;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.Border;

import belsatec.tools.DbTools;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;

import vallanix.monitoring.Constants;
import vallanix.monitoring.MonitoringPoll;
import vallanix.res.DiagResource;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;

import solmetra.types.InfoPage;
import solmetra.typesg.Device;

/**
 * Shows product info in HTML. Navigation is performed using simple
 * buttons. HTML data is collected from a separate web server.
 *
 *
 */
public class HygienePanel extends JPanel
{

    private JPanel m_headerPanel;
    private JPanel m_buttonPanel;
    private JPanel m_clPanel; //for help panel
    private CardLayout m_cl;
    private JComboBox m_deviceCombo;
    private static final String DEFAULT_WEB_SERVER_IP = "127.0.0.1";
    private static final int DEFAULT_WEB_SERVER_PORT = 8081;
    private String m_webServerAddress = "127.0.0.1";
    private int m_webServerPort = DEFAULT_WEB_SERVER_PORT;
    private int m_infoPageType = 0;
    private HttpDownloadManager m_httpManager;
    private IBaseProxy m_baseProxy;

    /**
     * Combo entry whose toString gives the shown text and whose m_code is the info page type
     * compared with m_infoPageType and saved in setting 700.
     */
    class DeviceComboItem
    {

        public String m_text;
        public int m_code = 0;

        public DeviceComboItem(String text, int code) {
            m_text = text;
            m_code = code;
        }

        @Override
        public String toString() {
            return m_text;
        }
    }
    /**
     * Indexed like the page list of the last rebuild; a slot stays null when building that page
     * threw.
     */
    private JToggleButton[] m_buttons; //contains all buttons
    private String[] m_btnNames; //button names use as cardlayout keys
    private MonitoringPoll m_monPoll;
    private static final Color FONT_COLOR = Constants.ROMEXIS_BLUE_MEDIUM;
    private static final int BUTTON_PANEL_MAX_WIDTH = 300;

    public HygienePanel(IBaseProxy baseProxy) {
        m_baseProxy = baseProxy;

        try {
            // The device type defaults to 0 when setting 700 is unset, and onCombo writes the same
            // setting; any exception here is logged and the panel may stay partly built.
            m_infoPageType = CLocalSettings.getIntVal(700, 0);

            createUI();

        } catch (Exception ex) {
            RxLogWriter.writeLogMsg("HygienePanel: createUI: ", ex);
        }
    }

    private void createUI() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setAlignmentX(LEFT_ALIGNMENT);
        setAlignmentY(TOP_ALIGNMENT);
        setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

        JPanel helpPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

        m_headerPanel = createHeaderPanel();
        m_buttonPanel = createButtonPanel();
        m_clPanel = createHelpPanel(); //THIS IS A CONTAINER FOR HTML PANELS

        helpPanel.add(m_buttonPanel);
        helpPanel.add(m_clPanel);

        add(m_headerPanel);
        add(Box.createRigidArea(new Dimension(0, 10)));
        add(helpPanel);

        revalidate();
    }

    /**
     * Makes the download start only on the first showing; later showings reuse the built panels
     * without a refresh.
     */
    private boolean m_LazyInitDone = false;

    /**
     * connect to polling
     */
    public void init(MonitoringPoll mp) {
        m_monPoll = mp;

        m_webServerAddress = RxSettings.getGS(410, DEFAULT_WEB_SERVER_IP);
        m_webServerPort = RxSettings.getGN(411, DEFAULT_WEB_SERVER_PORT);
    }

    @Override
    public void setVisible(boolean b) {
        if (b && !m_LazyInitDone) {
            lazyInit();
            m_LazyInitDone = true;
        }

        super.setVisible(b);
    }

    /**
     * this is called the first time when panel is set visible
     */
    private void lazyInit() {
        updateHtmlData(); //initiate download
    }

    /**
     * Reached from the first showing and from each device change; the manager is built once and
     * reused, so page panels from every rebuild share its request queue and worker thread.
     */
    private synchronized void updateHtmlData() {
        //create manager here..
        if (m_httpManager == null) {
            m_httpManager = new HttpDownloadManager(m_webServerAddress, m_webServerPort);
        }

        updatePanels();

        selectFirstButton();
    }

    private void selectFirstButton() {
        // After updatePanels returns early on null pages, m_btnNames keeps its old value, which is
        // null until pages were read once.
        m_cl = (CardLayout) m_clPanel.getLayout();
        if (m_btnNames != null && m_btnNames.length > 0) {
            String key = m_btnNames[0];
            m_cl.show(m_clPanel, key);

            selectButton(0);
        }
    }

    private JPanel createHeaderPanel() {
        JPanel retPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        retPanel.setAlignmentX(LEFT_ALIGNMENT);
        retPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

        JLabel labelHeader = new JLabel(DiagResource.L_HYGIENE_PANEL_HEADER);
        labelHeader.setAlignmentX(LEFT_ALIGNMENT);
        Font font = new Font("SansSerif", Font.BOLD, 32);
        labelHeader.setFont(font);
        labelHeader.setForeground(FONT_COLOR);

        retPanel.add(Box.createRigidArea(new Dimension(40, 0)));
        retPanel.add(labelHeader);

        // Codes are not in list order (0, 1, 4, 2); a stored type matching none leaves the combo
        // on its default first entry while m_infoPageType keeps the stored value.
        final Vector<DeviceComboItem> items = new Vector<DeviceComboItem>();
        items.add(new DeviceComboItem("Planmeca Compact i", 0));
        items.add(new DeviceComboItem("Planmeca Compact i Touch", 1));
        items.add(new DeviceComboItem("Planmeca Sovereign Classic", 4));
        items.add(new DeviceComboItem("Planmeca Sovereign", 2));
        DeviceComboItem selected = null;
        for (DeviceComboItem it : items) {
            if (it.m_code == m_infoPageType) {
                selected = it;
            }
        }

        m_deviceCombo = new JComboBox(items);

        if (selected != null) {
            m_deviceCombo.setSelectedItem(selected);
        }

        retPanel.add(Box.createRigidArea(new Dimension(40, 0)));
        retPanel.add(m_deviceCombo);
        m_deviceCombo.setMaximumSize(new Dimension(BUTTON_PANEL_MAX_WIDTH, 1000));
        // The listener is attached after the initial selection, so that selection does not run
        // onCombo.
        m_deviceCombo.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onCombo();
            }
        });
        return retPanel;
    }

    /**
     * Handles device combo selection.
     */
    private void onCombo() {
        try {
            DeviceComboItem item = (DeviceComboItem) m_deviceCombo.getSelectedItem();
            // With no selected item the key equals the current type and nothing changes.
            int key = m_infoPageType;
            if (item != null) {
                key = item.m_code;
            }

            if (key != m_infoPageType) { //did change
                m_infoPageType = key;

                //fetch current workstation
                Device ws = m_monPoll.getClientWorkstation();
                if (ws != null) {
                    int wsId = ws.getDeviceID();
                    DbTools.updateSettingN(m_baseProxy, wsId, 700, m_infoPageType);
                }
                updateHtmlData(); //update panels according to combo selection
            }
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("Hygienepanel: onCombo: ", e);
            e.printStackTrace(System.out);
        }
    }

    private JPanel createButtonPanel() {
        JPanel retPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        retPanel.setAlignmentX(LEFT_ALIGNMENT);
        retPanel.setBorder(BorderFactory.createEmptyBorder(0, 6, 6, 6));

        return retPanel;
    }

    /**
     * This is a container for help pages.
     *
     * @return
     */
    private JPanel createHelpPanel() {
        // Cards are added later by updatePanels under the keys "0", "1", "2" and so on, one per
        // page index.
        JPanel retPanel = new JPanel(new CardLayout());
        retPanel.setAlignmentX(LEFT_ALIGNMENT);
        retPanel.setAlignmentY(TOP_ALIGNMENT);

        return retPanel;
    }

    /**
     * The title label gets a maximum size so the vertical box does not stretch it beyond the
     * button column width.
     */
    private JPanel createGroupPanel(String groupName) {
        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        Border emptyBorder = BorderFactory.createEmptyBorder(0, 3, 8, 3);
        panel.setBorder(emptyBorder);

        JLabel title = new JLabel(groupName);
        title.setMaximumSize(new Dimension(BUTTON_PANEL_MAX_WIDTH, title.getPreferredSize().height));
        panel.add(title);
        panel.add(Box.createVerticalStrut(5));

        return panel;
    }

    /**
     * Update panels using data from polling.
     */
    private void updatePanels() {
        // Both containers are emptied before the null check, so a null page list leaves an empty
        // view while m_buttons and m_btnNames keep their previous arrays.
        LinkedList<InfoPage> pages = m_monPoll.getInfoPages(m_infoPageType);

        m_buttonPanel.removeAll(); //remove all
        m_clPanel.removeAll(); //remove all

        if (pages == null) {
            return;
        }

        int pageCount = pages.size();
        m_buttons = new JToggleButton[pageCount];
        m_btnNames = new String[pageCount];

        int index = 0;
        JPanel groupPanel = null;
        boolean firstGroup = true;
        String previousGroupName = "";

        // Ten or fewer pages give each button 10 pixels of top and bottom padding, eleven or more
        // give 5, which keeps longer lists shorter.
        int topBorderSize = (pages.size() <= 10) ? 10 : 5;
        //create new buttons
        for (InfoPage infoPage : pages) {
            try {
                String groupName = infoPage.getGroupName();

                // Only adjacent pages are compared, so group names A, A, B, A give three group
                // panels: A with two buttons, B, then A again; a finished group is added to the
                // column when the name changes, the last one after the loop.
                if (firstGroup) {
                    groupPanel = createGroupPanel(groupName);
                    firstGroup = false;
                } else if (!groupName.equals(previousGroupName)) {
                    m_buttonPanel.add(groupPanel);
                    groupPanel = createGroupPanel(groupName);
                }
                previousGroupName = groupName;

                //create nav. buttons
                String btnName = infoPage.getTitle();
                JToggleButton button = new JToggleButton(btnName);
                button.setBorder(BorderFactory.createEmptyBorder(topBorderSize, 10, topBorderSize, 10));
                ActionListener btnListener = new BtnListener(index);
                button.addActionListener(btnListener);
                m_buttons[index] = button;
                m_btnNames[index] = btnName;

                groupPanel.add(btnName, button); //button is not added directly into button panel because they are packed into the groups

                //create panel for html ..
                HtmlViewerPanel panel = new HtmlViewerPanel();
                // The card key is the page index as text, the same key BtnListener builds, so
                // button i shows page i.
                String key = Integer.toString(index);
                m_clPanel.add(panel, key);
                // The manager must be set before setPage, otherwise no request is queued and the
                // card keeps its downloading text.
                panel.init(m_httpManager);

                String pageName = infoPage.getPage();
                // Returns once the request is queued; the page appears when the worker calls the
                // panel back.
                panel.setPage(pageName); //downloading may start and take time

            } catch (Exception e) {
                RxLogWriter.writeLogMsg("HygienePanel: UpdateUI(): Exception while creating gui components at index: "
                        + index, e);
            }

            // Advanced after a failure as well, so indexes stay aligned with pages, card keys and
            // listeners.
            index++;
        }

        LayoutTools.makeSameSize(m_buttons, (short) 4, BUTTON_PANEL_MAX_WIDTH, 0);

        //add last button within the latest group
        if (groupPanel != null) {
            m_buttonPanel.add(groupPanel);
        }

        m_buttonPanel.revalidate();
        m_clPanel.revalidate();

        // Caps the column at 300 pixels wide and at its preferred height so the horizontal box
        // does not stretch it.
        m_buttonPanel.setMaximumSize(new Dimension(BUTTON_PANEL_MAX_WIDTH, m_buttonPanel.getPreferredSize().height));
    }

    /**
     * Select correct button
     *
     * @param index
     */
    private void selectButton(int index) {
        // A slot left null by a failed page is skipped.
        for (int i = 0; i < m_buttons.length; i++) {
            JToggleButton button = m_buttons[i];
            if (button == null) {
                continue;
            }
            // The buttons share no group, so clicking the selected one toggles it off; setting it
            // again here keeps exactly the shown page's button selected.
            if (i == index) {
                button.setSelected(true);
            } else {
                button.setSelected(false);
            }
        }
    }

    /**
     * Each button gets its own listener, fixed to its page index by updatePanels.
     */
    class BtnListener implements ActionListener
    {

        private int m_index = 0;

        BtnListener(int index) {
            m_index = index;
        }

        public void actionPerformed(ActionEvent e) {
            try {
                // The layout is re-read because m_cl is set only by selectFirstButton or an
                // earlier click.
                m_cl = (CardLayout) m_clPanel.getLayout();
                String key = Integer.toString(m_index);
                m_cl.show(m_clPanel, key);

                selectButton(m_index);

            } catch (Exception ex) {
                RxLogWriter.writeLogMsg("HygienePanel: BtnListener: actionPerformed ", ex);
            }
        }
    }
}
