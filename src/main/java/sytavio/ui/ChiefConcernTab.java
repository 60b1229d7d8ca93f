/*
 * Shows a tab whose table lists the patient's chief concerns from the dental record's medical
 * history manager, and colors this tab's header in its JTabbedPane. Adding an alert turns the
 * header red, and it turns blue when a clear or a removal leaves both alert lists empty. Almost
 * all state is static, so the static entry points forward to whichever instance was constructed
 * last and do nothing before one exists. Each change to a list swaps in a fresh table model that
 * reads that list directly, then adjusts the color.
 */
package sytavio.ui;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableModel;

import sytavio.medicalhistory.AlertConditionListener;
import sytavio.res.ResDR;

import cyrerex.LAFConstants;

public class ChiefConcernTab extends JPanel implements AlertConditionListener {

    /**
     * Set first thing in the constructor; building a second tab rebinds this and the other static
     * fields to the new container, index and tables.
     */
    private static ChiefConcernTab m_AlertTab = null;
    private DentalRecord m_DRI;
    private static JEditorPane m_TextArea;
    private static JTabbedPane m_Container;

    private static String m_Alerts = "";
    private static int m_ContainerIndex;

    private static JTable m_MedicalAlerts;

    private static JTable m_DentalAlerts;

    /**
     * Backing lists for the two tables; add accepts duplicates and remove deletes only the first
     * equal entry, so an alert added twice needs two removals.
     */
    private static LinkedList<String> m_MAlerts = new LinkedList<String>();
    private static LinkedList<String> m_DAlerts = new LinkedList<String>();

    private static TableModelM dataModelM;
    private static TableModelD dataModelD;

    /**
     * Replacing the model makes the table re-read its row count; the tab turns red whatever the
     * dental list holds.
     */
    public void addAlertM(String alertText) {
        if (m_AlertTab == null) {
            return;
        }
        m_MAlerts.add(alertText);
        m_MedicalAlerts.setModel(new TableModelM());
        setTabColor(LAFConstants.ALERT_RED);
    }

    /**
     * Static route for callers without a reference; it always targets the dental list, never the
     * medical one.
     */
    public static void addAlert(String alertText) {
        if (m_AlertTab == null) {
            return;
        }
        m_AlertTab.addAlertD(alertText);
    }

    public static void removeAlert(String alertText) {
        if (m_AlertTab == null) {
            return;
        }
        m_AlertTab.removeAlertD(alertText);
    }

    public void addAlertD(String alertText) {
        if (m_AlertTab == null) {
            return;
        }
        m_DAlerts.add(alertText);
        m_DentalAlerts.setModel(new TableModelD());
        setTabColor(LAFConstants.ALERT_RED);
    }

    /**
     * The tab always ends blue: clearAlertsD runs after the medical list is already empty, so its
     * check passes.
     */
    public void clearAlerts() {
        clearAlertsM();
        clearAlertsD();
    }

    public static void clearAlertsDS() {
        if (m_AlertTab == null) {
            return;
        }
        m_AlertTab.clearAlertsD();
    }

    public static void clearAlertsMS() {
        if (m_AlertTab == null) {
            return;
        }
        m_AlertTab.clearAlertsM();
    }

    public void clearAlertsD() {
        if (m_AlertTab == null) {
            return;
        }
        // Swaps in a new empty list instead of clearing the old one; the table models read the
        // static field on each call, so they follow the new list.
        m_DAlerts = new LinkedList<String>();
        // With medical alerts left, the tab stays red.
        if (m_MAlerts.size() == 0) {
            setTabColor(LAFConstants.TAB_BLUE);
        }
    }

    public void clearAlertsM() {
        if (m_AlertTab == null) {
            return;
        }
        m_MAlerts = new LinkedList<String>();
        if (m_DAlerts.size() == 0) {
            setTabColor(LAFConstants.TAB_BLUE);
        }
    }

    /**
     * Text that is absent changes nothing but the model. Example: with one dental and one medical
     * alert, removing the dental one keeps the tab red, and removing both turns it blue.
     */
    public void removeAlertD(String alertText) {
        if (m_AlertTab == null) {
            return;
        }
        m_DAlerts.remove(alertText);
        m_DentalAlerts.setModel(new TableModelD());
        if (m_DAlerts.size() == 0 && m_MAlerts.size() == 0) {
            setTabColor(LAFConstants.TAB_BLUE);
        }
    }

    public void removeAlertM(String alertText) {
        if (m_AlertTab == null) {
            return;
        }
        m_MAlerts.remove(alertText);
        m_MedicalAlerts.setModel(new TableModelM());
        if (m_DAlerts.size() == 0 && m_MAlerts.size() == 0) {
            setTabColor(LAFConstants.TAB_BLUE);
        }
    }

    private static void setTabColor(Color c) {
        m_Container.setBackgroundAt(m_ContainerIndex, c);
    }

    /**
     * Read-only one-column view that reads m_MAlerts directly instead of DefaultTableModel's own
     * storage; row order is list order.
     */
    class TableModelM extends DefaultTableModel {

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public int getRowCount() {
            return m_MAlerts.size();
        }

        @Override
        public String getColumnName(int col) {
            return "Medical Alert";
        }

        @Override
        public Object getValueAt(int row, int col) {
            return m_MAlerts.get(row);
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            return false;
        }
    }

    class TableModelD extends DefaultTableModel {

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public int getRowCount() {
            return m_DAlerts.size();
        }

        @Override
        public String getColumnName(int col) {
            return "Dental Alert";
        }

        @Override
        public Object getValueAt(int row, int col) {
            return m_DAlerts.get(row);
        }
    }

    public ChiefConcernTab(DentalRecord dri, JTabbedPane container, final int index) {
        m_AlertTab = this;
        m_DRI = dri;
        m_Container = container;
        m_ContainerIndex = index;
        setOpaque(false);
        setLayout(new GridLayout(1, 1));
        setAlignmentX(JPanel.LEFT_ALIGNMENT);
        setAlignmentY(JPanel.TOP_ALIGNMENT);

        JPanel map = new JPanel(new GridLayout(1, 1));
        map.setBackground(Color.WHITE);
        m_MedicalAlerts = new JTable(dataModelM);
        // With no header and a white grid and background the table looks like a plain list, so the
        // model's column name is never shown.
        m_MedicalAlerts.setTableHeader(null);
        m_MedicalAlerts.setGridColor(Color.WHITE);
        m_MedicalAlerts.setBackground(Color.WHITE);
        JScrollPane ma = new JScrollPane(m_MedicalAlerts);
        ma.getViewport().setBackground(Color.WHITE);
        ma.setColumnHeader(null);
        map.add(ma);
        Border brd = BorderFactory.createTitledBorder(ResDR.L_CHIEF_CONCERNS);
        map.setBorder(brd);

        add(map);

        // The dental alerts panel is built but not added to this tab.
        JPanel dap = new JPanel(new GridLayout(1, 1));
        dap.setBackground(Color.WHITE);
        m_DentalAlerts = new JTable(dataModelD);
        m_DentalAlerts.setTableHeader(null);
        m_DentalAlerts.setGridColor(Color.WHITE);
        m_DentalAlerts.setBackground(Color.WHITE);
        JScrollPane da = new JScrollPane(m_DentalAlerts);
        da.getViewport().setBackground(Color.WHITE);
        da.setColumnHeader(null);
        dap.add(da);
        brd = BorderFactory.createTitledBorder(ResDR.L_DENTAL_ALERTS);
        dap.setBorder(brd);

        // Any show, hide, move or resize of the tab reloads the chief concerns from the record.
        this.addComponentListener(new ComponentListener() {
            @Override
            public void componentHidden(ComponentEvent ce) {
                updateCC();
            }

            @Override
            public void componentShown(ComponentEvent ce) {
                updateCC();
            }

            @Override
            public void componentMoved(ComponentEvent ce) {
                updateCC();
            }

            @Override
            public void componentResized(ComponentEvent ce) {
                updateCC();
            }
        });
    }

    /**
     * Clears before checking the manager, so with no medical history manager the list is left
     * empty; otherwise it is refilled with the chief concerns and given a new model. Alerts added
     * through addAlertM are dropped on the next refresh.
     */
    private void updateCC() {
        m_MAlerts.clear();

        if (m_DRI.getMedicalHistoryMgr() == null) {
            return;
        }

        m_MAlerts.addAll(m_DRI.getMedicalHistoryMgr().getChiefConcernsAsString());
        m_MedicalAlerts.setModel(new TableModelM());
    }

    public static void updateChiefConcerns() {
        if (m_AlertTab == null) {
            return;
        }
        m_AlertTab.updateCC();
    }
}
