/*
 * Shows a patient's dental-unit events for one day on a GraphPanel timeline, and links
 * case-history notes to points on that timeline. setPatient runs initErgo, which fills the unit,
 * date and provider boxes, starts a one-second Swing Timer and installs the box listeners.
 * changeDate then reloads the day, and each timer tick calls updateErgoView, which fetches only
 * the events after m_LastUpdate and appends them to m_MEvents. Timestamps keep the date in their
 * upper 32 bits, so a day starts at date << 32. The setData overload that takes an event list
 * shows those events frozen, with no timer.
 */
package sytavio.ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.swing.ScrollPaneConstants;
import javax.swing.Timer;

import garrerex.DentalUnitEvent;
import garrerex.Unit;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;

import sytavio.enums.ApprovalStatus;
import sytavio.notes.ADentalNote;
import sytavio.notes.DentalNoteListener;
import sytavio.notes.DentalNotesMgr;

import vallanix.monitoring.GraphPanel;
import vallanix.monitoring.IErgoGraphListener;

import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;

import solmetra.iclient.IClinic;
import solmetra.types.CDevice;
import solmetra.types.CPatient;
import solmetra.types.CSessionData;
import solmetra.types.CUser;
import solmetra.types.ErgoEvent;
import solmetra.typesg.Clinic;
import solmetra.typesg.Device;

/**
 * Listens for patient changes, for note load and clear batches from the notes manager, and for
 * clicks on note markers in the graph.
 */
public class ErgoPanel extends JPanel implements IPatientChangeListener, DentalNoteListener, IErgoGraphListener
{
	private static final long 	serialVersionUID = -7285042042499846265L;
	private DentalRecord		m_DR;
	private IRxApplication		m_App;
	private CPatient			m_CurrentPatient;
	private CUser				m_CurrentUser;
	private LinkedList<Clinic>	m_Clinics;
	private LinkedList<Device>	m_Devices;
	private LinkedList<CDevice>	m_CDevices = new LinkedList<CDevice>();
	private LinkedList<Unit>	m_Units = new LinkedList<Unit>();
	private JComboBox 			m_UnitSelection;
	private JComboBox 			m_ProviderSelection;
	private JComboBox			m_DateSelection;
	private JCheckBox			m_Linear;	
	private JTextArea			m_Messages;
	private JScrollPane			m_MsgScroll;
	private Unit				m_DentalUnit;
	private JButton				m_GotoDeviceMonitoring;
	private JButton				m_LinkNote;
	private JButton				m_ZoomPlus;
	private JButton				m_ZoomMinus;
	private JButton				m_ZoomReset;
	private CDevice				m_CDevice;
	private GraphPanel			m_GraphPanel;
	private JToggleButton		m_Freeze;
	private JButton				m_ZoomIn;
	private JButton				m_ZoomOut;
	private JButton				m_Now;
	private JScrollPane			m_Scroll;
	/**
	 * Maps a timeline timestamp to the note linked there. A note with several links appears under
	 * several keys, but each timestamp holds only one note, because put replaces the earlier one.
	 */
	private Hashtable<Long, ADentalNote>	m_Links = new Hashtable<Long, ADentalNote>();
	private Timer				m_UpdateTimer;
	/**
	 * Date int in RxTimeTools.getDateInt form; shifted left 32 bits, it is the lowest timestamp
	 * fetched for the shown day.
	 */
	private int					m_CurrentDate;
	Hashtable<Integer, String>	m_Providers = new Hashtable<Integer, String>();
	/**
	 * Person id passed to getErgoEvents; initErgo sets it to the current user and the provider
	 * listener changes it.
	 */
	private int					m_SelectedProvider = -1;
	/**
	 * Fetch cursor: 0 means fetch from the start of m_CurrentDate, otherwise it holds the
	 * timestamp of the last event loaded.
	 */
	private long 				m_LastUpdate = 0;
	/**
	 * Every event loaded for the current day and provider; the graph is always redrawn from this
	 * whole list.
	 */
	private LinkedList<ErgoEvent>	m_MEvents = new LinkedList<ErgoEvent>();
	/**
	 * The three listeners are kept in fields so initErgo can detach them while it refills the
	 * boxes and attach the same objects again afterwards.
	 */
	ItemListener				m_DateSelectionListener;
	ItemListener				m_ProviderSelectionListener;
	ItemListener				m_UnitSelectionListener;
	
	public ErgoPanel(DentalRecord dri, IRxApplication app)
	{
		m_App = app;
		m_DR = dri;
		// In stand-alone mode only m_App and m_DR are stored; no components are built, so the
		// panel stays empty.
		if ( m_DR != null && m_DR.inStandAloneMode() )
			return;
		setAlignmentY(TOP_ALIGNMENT);
		setAlignmentX(LEFT_ALIGNMENT);
		setOpaque(false);
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		JPanel top = new JPanel();
		top.setOpaque(false);
		top.setLayout(new BoxLayout(top, BoxLayout.X_AXIS));
		JPanel middle = new JPanel();
		middle.setLayout(new BoxLayout(middle, BoxLayout.X_AXIS));
		m_GraphPanel = new GraphPanel();
		middle.add(m_GraphPanel);
		m_UnitSelection = new JComboBox();
		m_UnitSelection.setEnabled(false);
		JLabel l = new JLabel("Unit");
		top.add(l);
		top.add(Box.createHorizontalStrut(2));
		top.add(m_UnitSelection);
		top.add(Box.createHorizontalStrut(4));
		m_ProviderSelection = new JComboBox();
		l = new JLabel("Provider");
		top.add(l);
		top.add(Box.createHorizontalStrut(2));
		top.add(m_ProviderSelection);
		top.add(Box.createHorizontalStrut(4));
		m_DateSelection = new JComboBox();
		l = new JLabel("Date");
		top.add(l);
		top.add(Box.createHorizontalStrut(2));
		top.add(m_DateSelection);
		top.add(Box.createHorizontalStrut(4));
		m_Linear = new JCheckBox("Linear Timeline");
		m_Linear.setSelected(true);
		m_Linear.setEnabled(false);
		top.add(m_Linear);
		m_Freeze = new JToggleButton("Freeze");
		m_Freeze.setToolTipText("Disable AutoScrolling");
		m_Freeze.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if ( m_Freeze.isSelected() )
				{
					m_GraphPanel.setFreeze(true);
					m_Freeze.setToolTipText("Enable AutoScrolling");
				}
				else
				{
					m_GraphPanel.setFreeze(false);
					m_Freeze.setToolTipText("Disable AutoScrolling");
				}
			}
		});
		top.add(Box.createHorizontalStrut(2));
		top.add(m_Freeze);

		// Without a DentalRecord the panel is a bare viewer: Freeze, Link and Device Monitoring
		// are hidden and the top bar is never added.
		if ( m_DR == null )
			m_Freeze.setVisible(false);

		m_ZoomIn = new JButton(ResBase.loadIcon("i_zoom_in_once_16.gif"));
		m_ZoomIn.setToolTipText("Zoom Graph In");
		top.add(Box.createHorizontalStrut(2));
		top.add(m_ZoomIn);
		m_ZoomIn.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// zoomInOut(false) zooms in and zoomInOut(true) zooms out, matching the two
				// buttons.
				m_GraphPanel.zoomInOut(false);
			}

		});
		m_ZoomOut = new JButton(ResBase.loadIcon("i_zoom_out_once_16.gif"));
		m_ZoomOut.setToolTipText("Zoom Graph Out");
		top.add(Box.createHorizontalStrut(2));
		top.add(m_ZoomOut);
		m_ZoomOut.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				m_GraphPanel.zoomInOut(true);
			}
		});
		// Starts the timeline at the current date and time, before any data is loaded.
		m_GraphPanel.setPos(RxTimeTools.getDateInt(), RxTimeTools.getTimeInt());
		m_LinkNote = new JButton("Link");
		m_LinkNote.setToolTipText("Link/UnLink a Case History Note to This Point in Timeline");
		m_LinkNote.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) { linkNote(); } 	
		});
		top.add(Box.createHorizontalStrut(4));
		top.add(m_LinkNote);

		if ( m_DR == null )
			m_LinkNote.setVisible(false);
		
		m_GotoDeviceMonitoring = new JButton("Device Monitoring");
		m_GotoDeviceMonitoring.setToolTipText("Goto Clinic View/Device Monitoring");
		m_GotoDeviceMonitoring.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{ 
			   // Does nothing if no IClinic service is registered or if switchUnit found no device
			   // for the selected unit name.
			   IClinic cl = (IClinic)m_App.getServiceProvider(IClinic.class);
			   if ( cl != null && m_CDevice != null )
				   cl.monitorDevice(m_CDevice);
			} 	
		});
		top.add(Box.createHorizontalStrut(4));
		top.add(m_GotoDeviceMonitoring);
		if ( m_DR == null )
			m_GotoDeviceMonitoring.setVisible(false);
		
		
		// Fixes the bar at 24 pixels high while letting it stretch in width up to 9999.
		top.setPreferredSize(new Dimension((int)top.getPreferredSize().getWidth(), 24));
		top.setMaximumSize(new Dimension(9999, 24));
		if ( m_DR != null )
			add(top);
		
		// The middle area's height is the bar's preferred height minus 24 for the bar and 42 for
		// the message area's maximum height.
		middle.setPreferredSize(new Dimension((int)top.getPreferredSize().getWidth(), (int)top.getPreferredSize().getHeight()-24- 42));
		m_Messages = new JTextArea("Dental Unit Messages");
		m_MsgScroll = new JScrollPane(m_Messages);
		m_MsgScroll.setMaximumSize(new Dimension(9999, 42));
		m_MsgScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		add(middle);
		try
		{
			m_Clinics = m_App.getResourceProxy().selectClinics(null);
			m_Devices = m_App.getResourceProxy().getDevices(null);
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
			m_Devices = new LinkedList<Device>();
			// m_Clinics keeps its earlier value here, and the user sees the database error text.
			JOptionPane.showMessageDialog(this, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
		}
		
		// m_Devices is an empty list when the device query above threw.
		for ( Device device : m_Devices )
		{
			// device type 2: dental unit
			if ( device.getDeviceType() == 2 )
			{
				// Combo items and m_CDevices are added in the same order; switchUnit later maps a
				// name back to its CDevice by comparing names.
				m_UnitSelection.addItem(new String(device.getDeviceName()));
				CDevice cd = new CDevice(device);
				m_CDevices.add(cd);
			}
		}

	}

	@Override
	public void addNote(ADentalNote note)
	{
		// Notes without links are ignored. Otherwise every link id is mapped to this note and the
		// graph markers are rebuilt once after the loop.
		if ( note.getErgoLinkIds().size() > 0 )
		{
			for ( Long ts : note.getErgoLinkIds() )
			{
				m_Links.put(ts, note);
			}
			updateGraphLinks();
		}
	}

	@Override
	public void addedLastNote()
	{
		// Called after the last note of a load, so one repaint covers the whole batch.
		repaint();
	}

	@Override
	public boolean receivesNoLongerAppliesNotes()
	{
		return false;
	}

	@Override
	public void clearNotes()
	{
		// A new table replaces the old one, so any map fetched earlier from m_Links no longer
		// changes.
		m_Links = new Hashtable<Long, ADentalNote>();
		updateGraphLinks();
	}

	@Override
	public boolean canClose()
	{
		return true;
	}

	@Override
	public void setPatient(CPatient c)
	{
		// A null patient only stops the timer, and the last patient's data stays on screen.
		if ( c != null )
		{
			m_CurrentPatient = c;
			if ( m_DR != null )
				m_CurrentUser = m_DR.getCUser();
			initErgo();
		}
		else if ( m_UpdateTimer != null )
			m_UpdateTimer.stop();
	}

	@Override
	public void dentalNoteClicked(long timestamp)
	{
	   if ( m_DR != null )
	   {
		   // Only an exact timestamp match selects a note; clicks on unlinked points do nothing.
		   ADentalNote note = m_Links.get(timestamp);
		   if ( note != null )
		   {
			   m_DR.getCaseHistoryPanel().selectNote(note);
		   }
	   }
	}
	
	/**
	 * Uses the unit name to pick m_CDevice without changing the unit box, selects the last date
	 * entry and forces a reload. An existing timer is restarted instead of a second one being
	 * created.
	 */
	public void setData(String unitname, CUser user, CPatient patient)
	{
	    m_CurrentUser = user;
	    m_CurrentPatient = patient;
		switchUnit(unitname);
		m_DateSelection.setSelectedIndex(m_DateSelection.getItemCount()-1);
		m_CurrentDate = RxTimeTools.getDateInt();		
		changeDate(true);
		if ( m_UpdateTimer != null )
			m_UpdateTimer.start();
		else
		{
			Action ergoUpdate = new AbstractAction()
			{
				private static final long serialVersionUID = 748424502643423329L;

				public void actionPerformed(ActionEvent e)
				{
					updateErgoView(false);
				}

			};
			m_UpdateTimer = new Timer(1000, ergoUpdate);
			m_UpdateTimer.start();		
		}
	}
	
	/**
	 * Keeps the toggle button and the graph in the same freeze state.
	 */
	public void setFreeze(boolean freeze)
	{
        m_Freeze.setSelected(freeze);
        m_GraphPanel.setFreeze(freeze);
	}

	/**
	 * Each box is replaced by a single entry and the graph shows exactly the given events, frozen,
	 * with the Freeze button locked.
	 */
	public void setData(String unitname, String provider, int patient, int date, LinkedList<ErgoEvent> data)
	{
	   // the given events are shown as they are, so no update timer is needed
	   m_ProviderSelection.removeAllItems();
	   m_ProviderSelection.addItem(provider);
	   m_UnitSelection.removeAllItems();
	   m_UnitSelection.addItem(unitname);
	   switchUnit(unitname);
	   m_DateSelection.removeAllItems();
	   m_DateSelection.addItem(RxTimeTools.formatDate(date));
	   m_CurrentDate = date;

	   if ( m_UpdateTimer != null )
		   m_UpdateTimer.stop();
	   m_Freeze.setSelected(true);
	   m_Freeze.setEnabled(false);
	   m_GraphPanel.setFreeze(true);
	   m_MEvents.clear();
	   m_MEvents.addAll(data);
	   m_GraphPanel.update(m_MEvents);
	   repaint();
	}
	
	/**
	 * Empties the boxes and the graph, stops polling and locks freeze on, leaving the panel blank
	 * until data is set again.
	 */
	public void clearData()
	{
		m_ProviderSelection.removeAllItems();   
		m_UnitSelection.removeAllItems();
		m_DateSelection.removeAllItems();
		if ( m_UpdateTimer != null )
			m_UpdateTimer.stop();
		m_Freeze.setSelected(true);
		m_Freeze.setEnabled(false);
		m_GraphPanel.setFreeze(true);
		m_MEvents.clear();
		m_GraphPanel.update(m_MEvents);
		repaint();
	}
	
	/**
	* Selects the date of the given linked timestamp and scrolls the graph to it.
	*/
	public void setErgoSelected(long timestamp)
	{
		boolean linkfound = false;
		// The date sits in the upper 32 bits, the same layout updateErgoView uses for lowdate.
		int date = (int)(timestamp >> 32);
		String dates = RxTimeTools.formatDate(date);
		Set<Long> set = m_Links.keySet();
		m_GraphPanel.resetClickedTimestamp();
		// Only a timestamp that is a key in m_Links, and whose date is listed in the date box, is
		// followed; every other case ends in the error dialog below.
		for (Iterator i = set.iterator(); i.hasNext();)
		{
			Long key = (Long) i.next();
			if (key.longValue() == timestamp)
			{
				int sel, erg;
				int j = m_DateSelection.getItemCount();
				for (int i2 = 0; i2 < j; i2++)
				{
					String s = (String) m_DateSelection.getItemAt(i2);
					if (s.equals(dates))
					{
						if (m_DR != null)
						{
							sel = m_DR.getBottomPanel().getSelectedIndex();
							// Brings the bottom panel's "Ergo" tab forward so the jump can be
							// seen.
							erg = m_DR.getBottomPanel().indexOfTab("Ergo");
							if (sel != erg)
							{
								m_DR.getBottomPanel().setSelectedIndex(erg);
							}
						}
						m_DateSelection.setSelectedIndex(i2);
						// changeDate(false) reloads only when the selected entry names a date
						// other than m_CurrentDate, so calling it after the date listener has
						// already run does not fetch the day twice.
						changeDate(false);

						if (!m_MEvents.isEmpty())
						{
							// freeze scrolling and scroll to this timestamp
						   m_Freeze.setSelected(true);
						   m_GraphPanel.scrollToTime(timestamp, true);
						}
						linkfound = true;
						break;
					}
				}
				break;
			}
		}
		repaint();
		if ( !linkfound )
			JOptionPane.showMessageDialog(this, "Ergo Data Not Found For Date " + dates, "Unable To Follow Ergo Link", JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Only delegates to the superclass.
	 */
	@Override
	public void paint(Graphics g)
	{
		super.paint(g);
	}

	private void linkNote()
	{
	   if ( m_DR == null ) return;
	   CaseHistoryPanel chp = m_DR.getCaseHistoryPanel();
	   LinkedList<ADentalNote> lst = chp.getSelectedNotes(true);
	   boolean updates = false;

	   if ( lst.isEmpty() )
		{
			JOptionPane.showMessageDialog(this, "Select the Case Notes to Link Here.", "Unable To Link Case Notes",
				JOptionPane.ERROR_MESSAGE);
			return;
		}
		// A timestamp of 0 or less means no graph point was clicked, and the Link button then
		// removes links instead of adding them. Approved notes are skipped on both paths.
		long mouseClickPoint = m_GraphPanel.getClickedTimestamp();
		if ( mouseClickPoint <= 0 )
		{
		   for ( ADentalNote dn : lst )
			{
				if ( dn.getApprovalState() == ApprovalStatus.APPROVED )
					continue;
				if ( dn.getErgoLinkIds() != null && !dn.getErgoLinkIds().isEmpty() )
				{
					Object[] options = { "Remove", "Cancel" };
					int n = JOptionPane.showOptionDialog(this, "This Case Note has " + dn.getErgoLinkIds().size()
						+ " Ergo Links.  Do you want to remove the links?", "Remove Ergo Link", JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
					// Option index 1 is "Cancel", so only that keeps the note's links. Closing the
					// dialog returns -1 and is handled like "Remove".
					if (n == 1)
					{
						continue;
					}
				}
				// Each id leaves m_Links and is passed to the note's addErgo. updates makes the
				// database write and redraw below happen once for all notes.
				for ( Long ergoid : dn.getErgoLinkIds() )
				{
					m_Links.remove(ergoid);
					dn.addErgo(ergoid);
					updates = true;
				}
			}
			if (updates)
			{
				m_DR.getDentalNotesMgr().updateDatabase();
				updateGraphLinks();
				m_DR.getCaseHistoryPanel().getPanel().repaint();
			}
				repaint();
			return;
		}
		// must have clicked on a graphpoint
		for ( ADentalNote dn : lst )
		{
			if ( dn.getApprovalState() == ApprovalStatus.APPROVED )
				continue;
		   // The confirmation is shown only when this note already holds the clicked timestamp;
		   // otherwise the note is linked without asking.
		   if ( dn.getErgoLinkIds() != null && dn.getErgoLinkIds().contains(mouseClickPoint) )
			{
				Object[] options = { "Remove", "Cancel" };
				int n = JOptionPane.showOptionDialog(this, "This Ergo Data Point (" + RxTimeTools.formatDateTime(mouseClickPoint, " ") + ") is already Linked to this Case Note.  Do you want to remove the link?", "Remove Image Link", JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
				if (n == 1)
					continue;
			}
			// link case history to ergo data point.  data does not need to exist.
			m_Links.put(mouseClickPoint, dn);
			dn.addErgo(mouseClickPoint);
			updates = true;
		}
		if ( updates )
		{
			m_DR.getDentalNotesMgr().updateDatabase();
			updateGraphLinks();
			m_DR.getCaseHistoryPanel().getPanel().repaint();
		}
		// Clearing the click makes the next Link press without a new click take the unlink path.
		m_GraphPanel.resetClickedTimestamp();
		repaint();
	}

	private void updateGraphLinks()
	{
		if ( m_Links == null )
			return;
		// The whole timestamp-to-tooltip map is rebuilt on each call, so links removed from
		// m_Links also vanish from the graph.
		Hashtable<Long, String> links = new Hashtable<Long, String>();
		for ( Long timestamp : m_Links.keySet() )
		{
			ADentalNote note = m_Links.get(timestamp);
			String tooltip = "";
			if ( note != null )
				note.getToolTip(null);
			links.put(timestamp, tooltip);
		}
		m_GraphPanel.setDentalNoteLinks(links);
	}
	
	private void switchUnit(String unitname)
	{
		CDevice device = null;
		// Linear search by name. When no device matches, m_CDevice becomes null and Device
		// Monitoring does nothing.
		for ( CDevice d : m_CDevices )
		{
			if ( unitname.equals(d.getDeviceName()) )
			{
			   device = d;
			   break;
			}
		}
		m_CDevice = device;
	}
	

	private void initErgo()
	{
		if ( m_CurrentUser != null )
			m_SelectedProvider = m_CurrentUser.getPersonID();
		m_ProviderSelection.removeAllItems();
		m_Providers.clear();
		// remove item listeners before changing any items
		if ( m_DateSelectionListener != null )
			m_DateSelection.removeItemListener(m_DateSelectionListener);
		if ( m_ProviderSelectionListener != null )
			m_ProviderSelection.removeItemListener(m_ProviderSelectionListener);
		if ( m_UnitSelectionListener != null )
			m_UnitSelection.removeItemListener(m_UnitSelectionListener);
		Device clientpc = null;
		LinkedList<CSessionData> sessions = null;
		try
		{
			// A failed session query is ignored and leaves the unit box on its current selection.
			sessions = m_App.getResourceProxy().getSessions();
		}
		catch ( Exception ex){}
		if ( sessions != null )
		{
		   // Finds the client PC of the current user's session, then the dental unit in the same
		   // room. For example, a session PC in room 7 selects the type-2 device whose room id is
		   // 7.
		   for ( CSessionData sd : sessions )
		   {
			  if ( sd.m_CUser != null && m_CurrentUser != null )
			  {
				 if ( m_CurrentUser.getPersonID() == sd.m_CUser.getPersonID() )
				 {
					clientpc = sd.m_ClientPC;
					break;
				 }
			  }
		   }
		}
		if ( clientpc != null )
		{
			for ( Device device : m_Devices )
			{
			   if ( device.getDeviceType() == 2 )
			   {
				  if ( device.getRoomID() == clientpc.getRoomID()  )
				  {
					  m_UnitSelection.setSelectedItem(device.getDeviceName());
					  break;
				  }
			   }
			}
		}
		else
			System.out.println("ErgoPanel:Current Session Not Found!");
		switchUnit((String)m_UnitSelection.getSelectedItem());
		LinkedList<Integer> ergodates = null;
		try
		{
			// If the date query fails, only today's date is offered.
			ergodates = m_App.getResourceProxy().getErgoEventDates(m_CurrentPatient.getPersonID());
		}
		catch ( Exception ex){}
		m_DateSelection.removeAllItems();
		m_CurrentDate = RxTimeTools.getDateInt();
		String curd = RxTimeTools.formatDate(m_CurrentDate);
		// Dates are listed in query order, and today is appended unless it is already the last
		// entry. For example, dates A and B give A, B, today, and index 2 is selected.
		if ( ergodates != null )
		{
			String s = "";
			for ( Integer i : ergodates )
			{
				s = RxTimeTools.formatDate(i.intValue());
				m_DateSelection.addItem(s);
			}
			if ( !s.equals(curd) )
				m_DateSelection.addItem(curd);
		}
		else
			m_DateSelection.addItem(curd);
		m_DateSelection.setSelectedIndex(m_DateSelection.getItemCount()-1);
		changeDate(true);
		if ( m_DR != null && m_DR.getCUser() != null )
		{
			// The provider box is enabled only for users with permission 1, or with both 54 and
			// 61. Without a DentalRecord user, the provider and date boxes are both disabled.
			if (m_DR != null && !m_DR.getCUser().hasPermission(1)
				&& !(m_DR.getCUser().hasPermission(54) && m_DR.getCUser().hasPermission(61)) )
					m_ProviderSelection.setEnabled(false);
			else
				m_ProviderSelection.setEnabled(true);
		}
		else
		{
			m_ProviderSelection.setEnabled(false);
			m_DateSelection.setEnabled(false);
		}
		Action ergoUpdate = new AbstractAction()
		{
			private static final long serialVersionUID = 1685205231762437164L;

			public void actionPerformed(ActionEvent e)
			{
				updateErgoView(false);
			}
		};
		// A new timer is made on every patient change. Only the current one is kept in
		// m_UpdateTimer, and the previous one is stopped here.
		if ( m_UpdateTimer != null )
			m_UpdateTimer.stop();
		m_UpdateTimer = new Timer(1000, ergoUpdate);
		m_UpdateTimer.start();
		// install listeners
		if ( m_DateSelectionListener == null )
		{
			m_DateSelectionListener = new ItemListener()
			{
				@Override
				public void itemStateChanged(ItemEvent e)
				{
					if ( e.getStateChange() == ItemEvent.SELECTED )
						changeDate(false);
				}
			};
		}
		if ( m_ProviderSelectionListener == null )
		{
			m_ProviderSelectionListener = new ItemListener()
			{
				@Override
				public void itemStateChanged(ItemEvent e)
				{
					String s;
					int key;
					if ( e.getStateChange() == ItemEvent.SELECTED )
					{
						// Maps the shown name back to a person id. If two ids share a name, the
						// first one the hash iteration reaches wins.
						s = (String) m_ProviderSelection.getSelectedItem();
						Set<Integer> set = m_Providers.keySet();
						for (Iterator<Integer> i = set.iterator(); i.hasNext();)
						{
							key = i.next();
							if (m_Providers.get(key).equals(s))
							{
								m_SelectedProvider = key;
								// Clearing the events and the cursor makes the forced update
								// reload the whole day for the new provider.
								m_MEvents.clear();
								m_LastUpdate = 0;
								updateErgoView(true);
								break;
							}
						}
					}
				}	
			};
		}
		if ( m_UnitSelectionListener == null )
		{
			m_UnitSelectionListener = new ItemListener()
			{
				@Override
				public void itemStateChanged(ItemEvent e)
				{
					String us;
					if ( e.getStateChange() == ItemEvent.SELECTED )
					{
						us = (String)e.getItem();
						// switchUnit runs only for the item that is now selected.
						if ( m_UnitSelection.getSelectedItem().equals(us) )
							switchUnit(us);
					}
				}
			};
		}
		// Attached only after the boxes are filled, so the changes made above fire none of these
		// listeners.
		m_DateSelection.addItemListener(m_DateSelectionListener);
		m_ProviderSelection.addItemListener(m_ProviderSelectionListener);
		m_UnitSelection.addItemListener(m_UnitSelectionListener);
	}

	private void changeDate(boolean force)
	{
		// The box index is used as an index into the date query's result. This works because the
		// box holds those dates in the same order, plus possibly today at the end.
		int selno = m_DateSelection.getSelectedIndex();
		LinkedList<Integer> ergodates = null;
		try
		{
			ergodates = m_App.getResourceProxy().getErgoEventDates(m_CurrentPatient.getPersonID());
		}
		catch (Exception ex){}
		if (ergodates != null)
		{
			if (selno < 0)
				selno = ergodates.size() - 1; // nothing selected yet, use the last ergo date
			// An index past the list is the appended today entry: it keeps m_CurrentDate and
			// counts as changed on every call. If the date query fails, nothing happens at all.
			if (selno >= ergodates.size() || m_CurrentDate != ergodates.get(selno).intValue() || force)
			{
				// changed date
				m_LastUpdate = 0;
				if (selno < ergodates.size())
				{
					m_CurrentDate = ergodates.get(selno).intValue();
				}
				String msg = "Fetching Ergo Data for date " + RxTimeTools.formatDate(m_CurrentDate) + " from the Server";
				// The monitor is set to 0 before the reload and to 100 after it.
				ProgressMonitor pm = new ProgressMonitor(this, msg, null, 0, 100);
				pm.setProgress(0);
				// now apply disable freeze for all dates other than today
				if (m_CurrentDate != RxTimeTools.getDateInt())
				{
					m_Freeze.setSelected(true);
					m_Freeze.setEnabled(false);
					m_GraphPanel.setFreeze(true);
					m_Freeze.setToolTipText("Disabled for dates other than today.");
				}
				else
				{
					m_Freeze.setSelected(false);
					m_Freeze.setEnabled(true);
					m_GraphPanel.setFreeze(false);
					m_Freeze.setToolTipText("Disable AutoScrolling");
				}
				m_MEvents.clear();
				// With m_LastUpdate at 0 and the list empty, the forced update fetches from the
				// start of m_CurrentDate.
				updateErgoView(true);
				//
				// update providers
				//
				LinkedList<Integer> ergoproviders = null;
				// After the update, m_LastUpdate holds either the day start or the last event's
				// timestamp, so >> 32 gives the loaded date. For example, with no events it gives
				// m_CurrentDate again.
				int selecteddate = (int)(m_LastUpdate >> 32);
				try
				{
					ergoproviders = m_App.getResourceProxy().getErgoEventProviders(m_CurrentPatient.getPersonID(),
							selecteddate);
				}
				catch (Exception ex)
				{
					System.out.println("getErgoEventProviders:" + ex);
				}
				if (ergoproviders != null)
				{
					for (Integer pr : ergoproviders)
					{
						// Providers are only ever added here, and m_Providers is cleared only in
						// initErgo, so names from earlier dates stay in the box.
						if (m_Providers.get(pr) == null)
						{
							String name = "" + pr;
							// Without a DentalRecord the person id itself is shown as the name.
							if (m_DR != null)
								name = DentalNotesMgr.getName(pr);
							m_Providers.put(pr, name);
							m_ProviderSelection.addItem(name);
						}
					}
				}
				if (m_DR != null)
				{
					int curprovider = m_DR.getCUser().getPersonID();
					// The current user is always offered, even with no events for that date.
					if (m_Providers.get(curprovider) == null)
					{
						String name = DentalNotesMgr.getName(curprovider);
						m_Providers.put(curprovider, name);
						m_ProviderSelection.addItem(name);
					}
					// A user who cannot change the box has it set to their own name.
					if (!m_ProviderSelection.isEnabled())
					{
						String name = DentalNotesMgr.getName(curprovider);
						m_ProviderSelection.setSelectedItem(name);
					}
				}
				repaint();
				pm.setProgress(100);
			} // end of changed date
		} // end of ergodates != null
	}

	
	private void updateErgoView(boolean force)
	{
		// Timer ticks are skipped while the panel is hidden; the forced calls used for date and
		// provider changes still fetch.
		if ( !isShowing() && !force )
			return;
		LinkedList<ErgoEvent> events = new LinkedList<ErgoEvent>();
		long lowdate = (long)m_CurrentDate << 32;
		if ( m_CurrentPatient != null )
		{
			try
			{
				int provider = m_SelectedProvider;
				int patient = m_CurrentPatient.getPersonID();
				// The first fetch starts at the day start and later ones start at the cursor; -1L
				// is passed as the upper bound.
				if (m_MEvents.isEmpty() && m_LastUpdate <= 0)
					events = m_App.getResourceProxy().getErgoEvents(null, provider, patient, lowdate, -1L);
				else
					events = m_App.getResourceProxy().getErgoEvents(null, provider, patient, m_LastUpdate, -1L);
			}
			catch (Exception e)
			{
				System.out.println("ErgoPanel:updateErgoView:Exception fetching ErgoEvents:" + e);
				e.printStackTrace(System.out);
			}
		}
		m_MEvents.addAll(events);
		for ( ErgoEvent ev : events )
		{
			// A lost connection stops polling; only setData or a new patient starts a timer again.
			if ( ev.m_EventType == DentalUnitEvent.Types.CONNECTION_LOST )
			{
				if ( m_UpdateTimer != null )
					m_UpdateTimer.stop();
				break;
			}
		}
		// m_Linear is set selected and disabled in the constructor, so the graph is redrawn on
		// every tick even when nothing new arrived.
		if ( !events.isEmpty() || m_Linear.isSelected() )
		{
			// Unless frozen, the view follows the current time.
			if ( !m_Freeze.isSelected() )
			   m_GraphPanel.setPos(RxTimeTools.getDateInt(), RxTimeTools.getTimeInt());
			m_GraphPanel.update(m_MEvents);
		}
		// The cursor moves to the last loaded event. With nothing loaded it is set to the day
		// start, so the next fetch still covers the whole day.
		if (m_MEvents.isEmpty())
		{
			if ( m_LastUpdate <= 0 )
				m_LastUpdate = ((long)m_CurrentDate) << 32;
		}
		else
			m_LastUpdate = m_MEvents.getLast().m_DateTime;
	}
}
