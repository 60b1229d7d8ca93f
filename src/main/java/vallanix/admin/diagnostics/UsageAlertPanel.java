/*
 * Edits the server's list of usage-alert triggers in a split pane: a single-selection table of
 * triggers on the left and, on the right, a CardLayout holding one TrigParamPanel per trigger,
 * keyed by the trigger ID as a decimal string. A separate "default" card is shown when no row is
 * selected, and ShowSelectedTrigger switches cards as the selection changes. New and Remove change
 * only the in-memory list m_triggers. Edits typed into the panels are read back only on Save, when
 * updateTriggerList rebuilds m_triggers from the panels before the list is sent to the server.
 */
package vallanix.admin.diagnostics;

import java.awt.CardLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.res.AdmText;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTable;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import solmetra.iserver.IResourceProxy;
import solmetra.types.TriggerParameters;

public class UsageAlertPanel extends RxPanel
{
	protected Frame							m_ParentFrame;

	private IResourceProxy					m_ResourceProxy;

	private RxTable							m_TriggerTable;
	/**
	 * Same object as the table's model, kept with its own type so that table rows map back to
	 * TriggerParameters through getItemAt.
	 */
	private TableModelTriggerNames	m_model;
	
	private CardLayout							m_cl;
	private JPanel									m_clPanel;
	
	private JButton									m_RemoveButton;
	private JButton									m_newButton;
	private JButton									m_SaveButton;

	protected String 								m_newTrigName = new String("");
	/**
	 * Working copy of the triggers, and the table rows follow its order; onSave swaps in a new
	 * list object, so never hold on to this reference elsewhere.
	 */
	private LinkedList<TriggerParameters> m_triggers;
	/**
	 * Holds every panel created for a trigger, including panels whose trigger was removed;
	 * updateTriggerList looks panels up here by ID.
	 */
	private LinkedList<TrigParamPanel> m_trigPanels = new LinkedList<TrigParamPanel>();
	protected final static LinkedList<Character> m_badChars = new LinkedList<Character>();
	
	
	public UsageAlertPanel(Frame parentFrame, IResourceProxy resourceProxy)
	{
		super( BoxLayout.X_AXIS, null );
		m_ParentFrame = parentFrame;
		m_ResourceProxy = resourceProxy;
		
		boolean loaded = false;
		try
		{
			// If the server call fails, the panel still opens with an empty trigger list instead
			// of aborting, but saving is disabled so the stored triggers are not overwritten.
			m_triggers = m_ResourceProxy.getTriggers();
			loaded = true;
		}
		catch (Exception e)
		{
			RxLogWriter.writeLogMsg( "UsageAlertPanel: Exception while reading trigger-parameters from server.", e );
		}

		if( m_triggers == null )
		{
			m_triggers = new LinkedList<TriggerParameters>();
		}

		m_badChars.add('\\');
		m_badChars.add('"');
		m_badChars.add('\'');
		m_badChars.add('<');
		m_badChars.add('>');

		createUI();
		// Must run after createUI, because createUI is what creates the button.
		m_SaveButton.setEnabled( loaded );
		// createUI builds the cards but leaves the table empty; this call fills the table from
		// m_triggers.
		updateTable();
	}


	private void createUI()
	{
		JPanel lPanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
		JPanel aPanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
		
		TableModelTriggerNames tableModel = new TableModelTriggerNames();
		m_TriggerTable = new RxTable( tableModel );
		m_model = (TableModelTriggerNames) m_TriggerTable.getModel();
		m_TriggerTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

		JScrollPane sp = new JScrollPane();
		sp.getViewport().setBackground(m_TriggerTable.getBackground());
		sp.getViewport().add(m_TriggerTable);

		lPanel.add(sp);
		lPanel.add( createTriggerButtonPanel() );
		
		m_clPanel = new JPanel(new CardLayout());

		// Placeholder card registered as "default", built from a trigger with ID -1;
		// ShowSelectedTrigger falls back to it whenever no row is selected.
		TriggerParameters defTrigger= new TriggerParameters( -1 );
		TrigParamPanel tempPanel= new TrigParamPanel( defTrigger.getID() );
		m_clPanel.add(tempPanel, "default");

		for( TriggerParameters trig : m_triggers )
		{
			createTrigParamPanel(trig);
		}

		m_cl = (CardLayout) m_clPanel.getLayout();
		m_cl.show(m_clPanel, "default");

		JScrollPane sp2 = new JScrollPane();
		sp2.getViewport().setBackground(m_clPanel.getBackground());
		sp2.getViewport().add(m_clPanel);

		aPanel.add(sp2);
		
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, lPanel, aPanel);
		add(splitPane);

		m_TriggerTable.getSelectionModel().addListSelectionListener( new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				// Skips the intermediate events fired while a selection is being dragged, so the
				// card switches once per settled selection.
				if (!e.getValueIsAdjusting())

					ShowSelectedTrigger();
         }
		} );
		
	}

	// buttons for trigger table
	private JPanel createTriggerButtonPanel() 
	{
		Action removeAction = new AbstractAction( AdmText.L_REMOVE )
		{
			public void actionPerformed( ActionEvent event )
			{
				onRemove();
			}
		};
		
		Action newAction = new AbstractAction( RxText.L_NEW )
		{
			public void actionPerformed( ActionEvent event )
			{
				onNew();
			}
		};
		
		Action saveAction = new AbstractAction( AdmText.L_SAVE_SETTINGS )
		{
			public void actionPerformed( ActionEvent event )
			{
				onSave();
			}
		};
		
		m_RemoveButton = new JButton(removeAction);
		m_RemoveButton.setToolTipText(AdmText.TT_REMOVE_ALERT);
		m_newButton = new JButton(newAction);
		m_newButton.setToolTipText(AdmText.TT_NEW_ALERT);
		m_SaveButton = new JButton(saveAction);
		m_SaveButton.setToolTipText(AdmText.TT_SAVE_ALERT);
		
		
		JComponent[] comps = { m_newButton, m_RemoveButton, m_SaveButton };
		return PanelFactory.createButtonPanel( comps );
	}
	

	private TrigParamPanel createTrigParamPanel(TriggerParameters trigger) 
	{
		// The card name must equal the string ShowSelectedTrigger builds from the same ID; for
		// example, ID 12 gives the card "12".
		String strID = Integer.toString(trigger.getID());
		TrigParamPanel tempPanel= new TrigParamPanel( trigger.getID() );
		tempPanel.setData(trigger);
		m_clPanel.add(tempPanel, strID );
		// Registered so that updateTriggerList can read this panel's edits back at save time.
		m_trigPanels.add(tempPanel);
		return tempPanel;
	}

	private void onNew()
	{
		m_newTrigName = AdmText.L_ALERT_DEFAULT_NAME;
		int id = 0;
		try 
		{
			// If this call throws, id stays 0 and the new trigger is created with ID 0.
			id = m_ResourceProxy.getNextFreeTriggerID();
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		TriggerParameters trigger = new TriggerParameters( id );
		trigger.m_triggerName = m_newTrigName;
		
		// The card must exist before the row is selected, because selecting the row fires the
		// listener that shows the card by ID.
		TrigParamPanel newPanel = createTrigParamPanel(trigger);
		
		m_triggers.add(trigger);
		
		m_model.setData( m_triggers );
		// Refreshing the model clears the table selection, so the new row is then selected again
		// by its ID.
		m_model.fireTableDataChanged();
		selectFromTable(trigger.getID());

		ShowSelectedTrigger();
		newPanel.selectNameText();
	}
	
	private void onRemove()
	{
		try
		{
			int row = m_TriggerTable.getSelectedRow();
			if( row >= 0 )
			{
				int result = JOptionPane.showConfirmDialog( m_ParentFrame, AdmText.MSG_REMOVE_ALERT_CONFIRMATION, RxText.T_CONFIRMATION, JOptionPane.YES_NO_OPTION );
				if (result == JOptionPane.YES_OPTION) {
					TriggerParameters trig = m_model.getItemAt(row);
					// Only the list entry is removed; the trigger's card and its m_trigPanels
					// entry stay, but updateTriggerList walks m_triggers, so the trigger is left
					// out at the next save. Nothing reaches the server until Save.
					m_triggers.remove(trig);
					

					m_model.setData( m_triggers );
					m_model.fireTableDataChanged();
					// The refresh has cleared the selection, so this shows the default card.
					ShowSelectedTrigger();
				}
			}
		}
		catch( Exception ex )
		{
			RxLogWriter.writeLogMsg( "UsageAlertPanel: onRemove(): ", ex );
		}
	}


	private void onSave()
	{
		// Pulls the current panel values into m_triggers first; without this step the save would
		// send the values as they were loaded or created.
		updateTriggerList();

		try
		{
			m_ResourceProxy.saveTriggers(m_triggers);
			JOptionPane.showMessageDialog( m_ParentFrame, AdmText.L_SETTINGS_SAVED_PLEASE_RESTART_SERVER );
		}
		catch (Exception e)
		{
			JOptionPane.showMessageDialog( m_ParentFrame, AdmText.E_MSG_SAVE_SETTINGS );
			RxLogWriter.writeLogMsg( "UsageAlertPanel: onSave(): ", e );
		}
		// Runs after both success and failure; by this point m_triggers already holds the panel
		// data, so the table shows the edited names either way.
		updateTable();
	}

	private void updateTable()
	{
		// The selection is remembered by trigger ID rather than by row, because
		// fireTableDataChanged clears it and rows can shift when the list changes; -1 stands for
		// no selection.
		int oldrow = m_TriggerTable.getSelectedRow();
		int oldID= -1;
		if( oldrow != -1 )
		{
			oldID= m_model.getItemAt(oldrow).getID();
		}
		m_model.setData(m_triggers);
		m_model.fireTableDataChanged();
		
		if( oldID != -1 )
		{
			selectFromTable( oldID );
		}
		
		ShowSelectedTrigger();
	}
	
	private void selectFromTable(int id) 
	{
		// Linear search that selects the first row with a matching ID; when no row matches, the
		// selection is left as it is.
		for(int row=0; row < m_model.getRowCount(); row++)
		{
			if(m_model.getItemAt(row).getID() == id)
			{
				m_TriggerTable.setRowSelectionInterval(row, row);
				break;
			}
		}
	}

	
	private void ShowSelectedTrigger()
	{
		// Any exception during lookup or switching is swallowed, which leaves the previously shown
		// card visible.
		try
		{
			String strID= "default";
			int row= m_TriggerTable.getSelectedRow();
			if( row != -1 )
			{
				TriggerParameters trig = m_model.getItemAt(row);
				strID= Integer.toString(trig.getID());
			}
			m_cl.show( m_clPanel, strID );
		}
		catch (Exception ignore)
		{
		}
	}

	private void updateTriggerList()
	{
		LinkedList<TriggerParameters> tempList = new LinkedList<TriggerParameters>();
		TriggerParameters tempTrig = null;

		// For each trigger, in list order, the panel with the same ID supplies the data. For
		// example, triggers 3 and 5 with panels 3, 5 and 7 yield the data of panels 3 and 5 only.
		// A trigger whose panel returns null, or which has no panel, is dropped.
		for(TriggerParameters trig : m_triggers){
			for(TrigParamPanel panel : m_trigPanels){
				if(panel.getID() == trig.getID()){
					tempTrig = panel.getData();
					if(tempTrig != null)
						tempList.add(tempTrig);
					break;
				}
			}
		}
		// Replaces the list object, so the table and the save that follows both use the
		// TriggerParameters read from the panels.
		m_triggers = tempList;
	}


}
