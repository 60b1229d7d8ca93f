/*
 * Shows medical and dental alert strings in two stacked one-column tables, and turns its tab in
 * the surrounding tabbed pane red while any alert is present and blue once both lists are empty.
 * The alert lists, tables and tab reference are static, and the constructor stores the new panel
 * in m_AlertTab. The static methods therefore forward to the most recently constructed panel, and
 * the add, remove and clear methods do nothing before one exists. Each change edits a list and
 * then installs a new table model, whose row count and cells are read live from that list.
 */
package sytavio.ui;

import java.awt.Color;
import java.awt.GridLayout;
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
import cyrerex.datatips.DataTipManager;

/**
 * AlertTab is the alert messages tab.
 * It contains two parts: 
 * - A JPanel containing Alert messages about the patient, concerning the medical issues. 
 * - A similar JPanel containing Alerts about the status/progress of the treatment.
 */
public class AlertTab extends JPanel implements AlertConditionListener
{
	/**
	 * Set by the constructor; the null checks in the add, remove and clear methods depend on it.
	 */
	private static AlertTab m_AlertTab=null;
	private DentalRecord m_DRI;
	private static JEditorPane m_TextArea;
	private static JTabbedPane m_Container;
	private static String m_Alerts="";
	/**
	 * Position of this panel's tab within m_Container; setTabColor colours only that tab.
	 */
	private static int m_ContainerIndex;
	private static JTable	m_MedicalAlerts;
	private static JTable m_DentalAlerts;
	private static LinkedList<String> m_MAlerts=new LinkedList<String>();
	private static LinkedList<String> m_DAlerts=new LinkedList<String>();
	private static TableModelM dataModelM;
	private static TableModelD dataModelD;
	
	
	/**
	 * Duplicates are kept, so adding the same text twice shows two rows; the new model makes the
	 * table re-read the list.
	 */
	public void addAlertM(String s)
	{
		if (m_AlertTab==null) return;
		m_MAlerts.add(s);
		m_MedicalAlerts.setModel(new TableModelM());
		setTabColor(LAFConstants.ALERT_RED);
	}
	
	/**
	 * Static accessors, so that it is not needed to get a reference to the AlertTab in order use it.
	 * Add an alert about the status/progress of treatment.
	 * @param alert text of the alert
	 */
	public static void addAlert(String alert)
	{
		if (m_AlertTab==null) return;
		m_AlertTab.addAlertD(alert);
	}
	
	/**
	 * Forwards to removeAlertD, which removes only the first entry equal to alert.
	 */
	public static void removeAlert(String alert)
	{
		if (m_AlertTab==null) return;
		m_AlertTab.removeAlertD(alert);
	}

	public void addAlertD(String s)
	{
		if (m_AlertTab==null) return;
		m_DAlerts.add(s);
		m_DentalAlerts.setModel(new TableModelD());
		setTabColor(LAFConstants.ALERT_RED);
	}
	
	public void clearAlerts()
	{
		clearAlertsM();
		clearAlertsD();
	}
	
	public static void clearAlertsDS()
	{
		if (m_AlertTab==null) return;
		m_AlertTab.clearAlertsD();
	}
	
	public static void clearAlertsMS()
	{
		if (m_AlertTab==null) return;
		m_AlertTab.clearAlertsM();
	}
	
	public void clearAlertsD()
	{
		if (m_AlertTab==null) return;
		// Clearing replaces the list and resets the table model, so the table updates at once.
		m_DAlerts=new LinkedList<String>();
		m_DentalAlerts.setModel(new TableModelD());
		// The tab goes back to blue only if the medical list is empty too; otherwise it stays red.
		if (m_MAlerts.size()==0) setTabColor(LAFConstants.TAB_BLUE);
	}
	
	public void clearAlertsM()
	{
		if (m_AlertTab==null) return;
		m_MAlerts=new LinkedList<String>();
		m_MedicalAlerts.setModel(new TableModelM());
		if (m_DAlerts.size()==0) setTabColor(LAFConstants.TAB_BLUE);
	}
	
	public void removeAlertD(String s)
	{
		if (m_AlertTab==null) return;
		// LinkedList.remove drops only the first equal string, so an alert added twice needs two
		// removals before its row disappears.
		m_DAlerts.remove(s);
		m_DentalAlerts.setModel(new TableModelD());
		
		if (m_DAlerts.size()==0 && m_MAlerts.size()==0) setTabColor(LAFConstants.TAB_BLUE);
	}
	
	public void removeAlertM(String s)
	{
		if (m_AlertTab==null) return;
		m_MAlerts.remove(s);
		m_MedicalAlerts.setModel(new TableModelM());
		
		if (m_DAlerts.size()==0 && m_MAlerts.size()==0) setTabColor(LAFConstants.TAB_BLUE);
	}
	
	private static void setTabColor(Color c)
	{
		// Needs the constructor to have run, since m_Container is assigned there.
		m_Container.setBackgroundAt(m_ContainerIndex, c);
	}

	
	class TableModelM extends DefaultTableModel
	{
		public int getColumnCount()
		{
			return 1;
		}

		public int getRowCount()
		{
			return m_MAlerts.size();
		}
		
		public String getColumnName(int col)
		{
			return "Medical Alert";
		}
		
		public Object getValueAt(int row,int col)
		{
			// Rows past the end of the list yield null instead of throwing.
			return (m_MAlerts!=null && row<m_MAlerts.size()) ?m_MAlerts.get(row):null;
		}
		
		public boolean isCellEditable(int row,int col)
		{
			return false;
		}

		
	}
	
	class TableModelD extends DefaultTableModel
	{
		public int getColumnCount()
		{
			return 1;
		}

		public int getRowCount()
		{
			return m_DAlerts.size();
		}
		
		public String getColumnName(int col)
		{
			return "Dental Alert";
		}
		
		public Object getValueAt(int row,int col)
		{
			return (m_DAlerts!=null && row<m_DAlerts.size()) ?m_DAlerts.get(row):null;
		}
		
		public boolean isCellEditable(int row,int col)
		{
			return false;
		}

		
	}
	
	/**
	 * A StatusTextPane is stored as the JTabbedPane whose tab at index this panel colours;
	 * constructing another panel redirects every static method to it, while the static alert lists
	 * carry over.
	 */
	public AlertTab(DentalRecord dri,StatusTextPane container,int index)
	{
		
		m_AlertTab=this;
		m_DRI=dri;
		m_Container=container;
		m_ContainerIndex=index;
		
		setOpaque(false);
		// Two rows of equal height, medical alerts above and dental alerts below.
		setLayout(new GridLayout(2,1));
		setAlignmentX(0f);
		setAlignmentY(0f);
			
		// Medical alerts table
		JPanel map=new JPanel(new GridLayout(1,1));
				map.setBackground(Color.WHITE);
		// dataModelM is not assigned in this class, so it is null here and JTable falls back to
		// its own empty default model; alerts appear once an add, remove or clear installs a
		// TableModelM.
		m_MedicalAlerts=new JTable(dataModelM);
		DataTipManager.get().register(m_MedicalAlerts);
		// With the header removed, the column name from the table model is not displayed.
		m_MedicalAlerts.setTableHeader(null);
		m_MedicalAlerts.setGridColor(Color.WHITE);
		m_MedicalAlerts.setBackground(Color.WHITE);
		JScrollPane ma=new JScrollPane(m_MedicalAlerts);
		ma.getViewport().setBackground(Color.WHITE);
		ma.setColumnHeader(null);
		map.add(ma);
		Border brd=javax.swing.BorderFactory.createTitledBorder(ResDR.L_MEDICAL_ALERTS);
		map.setBorder(brd);
		add(map);
				
		// Dental alerts table
		JPanel dap=new JPanel(new GridLayout(1,1));
		dap.setBackground(Color.WHITE);
		m_DentalAlerts=new JTable(dataModelD);
		DataTipManager.get().register(m_DentalAlerts);
		m_DentalAlerts.setTableHeader(null);
		m_DentalAlerts.setGridColor(Color.WHITE);
		m_DentalAlerts.setBackground(Color.WHITE);
		JScrollPane da=new JScrollPane(m_DentalAlerts);
		da.getViewport().setBackground(Color.WHITE);
		da.setColumnHeader(null);
		dap.add(da);
		brd=javax.swing.BorderFactory.createTitledBorder(ResDR.L_DENTAL_ALERTS);
		dap.setBorder(brd);
		add(dap);
		
		// Registers as an alert listener only when the record has a medical history manager.
		if (m_DRI.getMedicalHistoryMgr()!=null)
			m_DRI.getMedicalHistoryMgr().addAlertListener(this);
		
		
	}
}
