/*
 * Builds a two-column table of AD groups and organization units inside a scroll pane and reports
 * row clicks to registered listeners. createTablePanel must run before setCases, because it
 * creates the table and the mouse adapter that setCases detaches and reattaches around each data
 * load. A click copies the clicked row's two cells into m_ADName and m_OUUnit and into m_tableMap.
 * It then fires a CASE_SELECTED event with this object as source, so listeners read the choice
 * through getADName and getOUUnit.
 */
package belsatec.adgroups;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.EventListenerList;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTableModel;

import solmetra.types.CADGroup;

public class ADGroups
{
	protected EventListenerList m_EventListeners = new EventListenerList();

	JPanel m_TablePanel = null;
	RxTable m_ADTable = null;
	MouseListener m_TableListener;
	
	private Dimension m_TextAreaSize = new Dimension(100, 50);
	private Dimension m_TableSize = new Dimension(100, 80);

	/**
	* m_ADName
	*/
	private String m_ADName = "";
	/**
	* m_OUUnit
	*/
	private String m_OUUnit = "";
	
	Map<String, String> m_tableMap = new HashMap<>();
	
	/**
	 * constructor
	 */
	public ADGroups(Dimension tableSize, Dimension textAreaSize)
	{
		// The given sizes replace the field defaults; tableSize later sets both the table viewport
		// and the scroll pane.
		m_TableSize = tableSize;
		m_TextAreaSize = textAreaSize;
	}
	
	/**
	 * getADName	
	 * @return String
	 */
	public String getADName()
	{
		return m_ADName;
	}
	
	/**
	 * getOUUnit
	 * @return String
	 */
	public String getOUUnit()
	{
		return m_OUUnit;
	}


	public JPanel createTablePanel()
	{
		JPanel basePanel	= PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_TablePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_TablePanel.setCursor(null);
		
		// The second entry "1" marks a column visible for TableModelLDAPGroup, which also matches
		// these exact titles to its data columns.
		String COLUMN_HEADER_ADGROUPS[][] = {
				{ "AD Group", "1" },
				{ "Organization Unit", "1" },
		};
		
		TableModelLDAPGroup tableModel	 = new TableModelLDAPGroup( COLUMN_HEADER_ADGROUPS, null );
		m_ADTable = new RxTable( tableModel );
		m_ADTable.setCursor(null);
		m_ADTable.setPreferredScrollableViewportSize(m_TableSize);
		JScrollPane sp = new JScrollPane();
		sp.getViewport().setBackground(m_ADTable.getBackground());
		sp.getViewport().add(m_ADTable);
		sp.setPreferredSize(m_TableSize);

		sp.setCursor(null);
		m_TablePanel.add(sp);
		
		m_TableListener = new MouseAdapter()
		{
			@Override
			public void mouseClicked(final MouseEvent e)
			{
				int selectedRow = m_ADTable.getSelectedRow();
				RxTableModel model = m_ADTable.getTableModel();
				m_ADName = (String) model.getValueAt(selectedRow, 0);
				m_OUUnit = (String) model.getValueAt(selectedRow, 1);
				
				m_tableMap.put("ADName", m_ADName);
				m_tableMap.put("OUUnit", m_OUUnit);
				System.out.println("(DEBUG) FIRE EVENT: ADName= " + m_ADName + "  OUUnit= " + m_OUUnit );
				fireADChangeEvent(ADChangeEvent.CASE_SELECTED);
			}
		};
		m_ADTable.addMouseListener(m_TableListener);
		
		basePanel.add(m_TablePanel);
		
		// Runs last, once the scroll pane sized to m_TableSize is in the panel, so the width
		// passed follows that layout.
		tableModel.setColumnWidths(m_TablePanel.getPreferredSize().width);
		
		return basePanel;
	}
	

	/**
	 * @param ccl
	 */
	public void addADChangeListener(IADChangeListener ccl)
	{
		// The array alternates class objects and listeners, so comparing each entry with ccl finds
		// an existing registration and keeps a listener from being added twice.
		Object listeners[] = m_EventListeners.getListenerList();
		for (Object o : listeners)
		{
			if (o.equals(ccl))
			{
				System.out.println("Accounts:IADChangeListener:already a listener:"+ccl.getClass().getName());
				return;
			}
		}
		m_EventListeners.add(IADChangeListener.class, ccl);
	}

	/**
	 * @param ccl
	 */
	public void removeADChangeListener(IADChangeListener ccl)
	{
		m_EventListeners.remove(IADChangeListener.class, ccl);
	}

	/**
	 * fireADChangeEvent
	 * @param type int
	 */
	protected void fireADChangeEvent(int type)
	{
		try
		{
			ADChangeEvent changeEvent = new ADChangeEvent(this, type);
			Object listeners[] = m_EventListeners.getListenerList();
			// Walks the pairs from the end, so the most recently added listener is told first. A
			// Throwable from any listener ends the loop, leaving the rest unnotified, and is only
			// printed.
			for (int i = listeners.length - 2; i >= 0; i -= 2)
			{
				if (listeners[i] == IADChangeListener.class)
					((IADChangeListener) listeners[i + 1])
						.ADChangeActionPerformed(changeEvent);
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace(System.out);
		}
	}
	

	/**
	 * @param adGroups
	 */
	public void setCases(LinkedList<CADGroup> adGroups)
	{
		// Detaching before the load and reattaching after keeps the same adapter registered once.
		// Both fields stay null until createTablePanel has run.
		m_ADTable.removeMouseListener(m_TableListener);
		m_ADTable.setTableData(adGroups);
		m_ADTable.onTableChanged();
		m_ADTable.addMouseListener(m_TableListener);
	}

}
