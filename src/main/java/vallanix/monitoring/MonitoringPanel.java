package vallanix.monitoring;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.Collator;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;

import vallanix.diagnostics.PollEvent;
import vallanix.diagnostics.PollListener;
import vallanix.module.DiagnosticsModule;
import vallanix.monitoring.firmware_update.ActiveUpdatePanel;
import vallanix.res.DiagResource;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import solmetra.types.CDevice;
import solmetra.types.CSessionData;
import solmetra.types.CUnitSett;
import solmetra.types.CUser;
import solmetra.typesg.Room;

public class MonitoringPanel extends RxPanel implements PollListener, 
IFinder
{
	private static final int MAX_IMAGES = 10;

	private FloorPlan []m_PlanImages;
	private int m_nImages;

	/** Floor plans are shown in tabs only when there is more than one. */
	private boolean m_useTabbedPane = false;

	private JTabbedPane m_TabbedPane;
	private DragSourcePanel m_DragSourcePanel;
	private SoftwareUpdatePanel m_SoftwarePanel;
	private ActiveUpdatePanel m_ActiveUpdatePanel;
	private SettingsUpdatePanel m_SettingsPanel;
	private JPanel m_CardPanel;
	private JSplitPane m_SplitPane;

	private JToggleButton m_ConfigButton;
	private JToggleButton m_SoftwareButton;
	private JToggleButton m_SettingsButton;
	private JButton m_FindButton;

	private CardLayout m_CardLayout;

	private JLabel m_ClientSummary;
	private JLabel m_UnitSummary;
	private JLabel m_XraySummary;
	private JLabel m_MillSummary;
	private JLabel m_PatientSummary;

	private final static String CONFIGURE = "Configure";
	private final static String UPDATE = "Update";
	private final static String EMPTY = "Empty";
	private final static String SETTINGS = "Settings";

	private boolean m_isInClinicCareMode = false;
	private boolean m_showModernIcons = false;

	private MonitoringPoll m_monPoll;

	private Frame m_parentFrame;

	public MonitoringPanel( Frame parentFrame )
	{
		super( BoxLayout.Y_AXIS, null );

		m_parentFrame = parentFrame;

		m_isInClinicCareMode = DiagnosticsModule.isInClinicCareMode();
		m_showModernIcons = DiagnosticsModule.showModernIcons();
	}

	/**
	 * Builds the panel from the data held by the given poll.
	 */
	public void init( MonitoringPoll DB )
	{
		m_monPoll = DB;

		Vector<BufferedImage> images =
			new Vector<BufferedImage>( MAX_IMAGES );
		Vector<Integer> imagenos =
			new Vector<Integer>( MAX_IMAGES );

		int planID;
		m_nImages = 0;
		boolean more = true;
		// Floor plans are probed with 1-based IDs until the first missing one, so a gap in the
		// numbering hides every later plan. At most MAX_IMAGES plans are read.
		while( more && m_nImages < MAX_IMAGES )
		{
			try
			{
				if( m_monPoll.floorPlanImageExists( m_nImages + 1 ) )
				{
					
					m_nImages++;
					// Only a null placeholder is stored; each FloorPlan loads its own image lazily
					// from the number kept in imagenos.
					images.add( null );
					imagenos.add( new Integer( m_nImages ) );
				}
				//No more floor plans found - this is normal case
				else 
				{
					// At least one floor plan is required
					if( m_nImages >= 1 )
						more = false;
					else
					{
						RxLogWriter.writeLogMsg( "No floor plan image found", true );
						// With no floor plan the method returns before any component is built or
						// the poll listener is added, leaving the panel empty and later calls on
						// the button and card fields null.
						return;
					}
				}
				
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				JOptionPane.showMessageDialog( null, ex.getMessage(), 
					RxText.T_ERR_DB, 
					JOptionPane.ERROR_MESSAGE );
				
				RxLogWriter.writeLogMsg( 
					"RxClientResource MonitoringPanel: Failed to read a floor plan image "+ex, 
					true );	
				// Stop reading, the same error would repeat on every attempt
				more = false;
			}

		}
		// Array index i holds plan ID i + 1; onFind and the tab index rely on this offset.
		m_PlanImages = new FloorPlan[m_nImages];

		if (m_nImages > 1)
			m_useTabbedPane = true;
		else
			m_useTabbedPane = false;

		JScrollPane []tabs = null;
		JPanel onlyFloorPanel = new JPanel(new BorderLayout());

		m_TabbedPane = new JTabbedPane();
		tabs = new JScrollPane[m_nImages];
		for (int i = 0; i < m_nImages; i++)
		{
			planID = i + 1;
			m_PlanImages[i] = new FloorPlan( m_monPoll, planID, 1.0,
				m_isInClinicCareMode, this );
			m_PlanImages[i].setLazyInitImage(imagenos.get(i));
			tabs[i] = new JScrollPane(m_PlanImages[i],
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

			// The tab order matches the plan order, so tab index i shows plan ID i + 1.
			if( m_useTabbedPane )
				m_TabbedPane.add( m_monPoll.getFloorPlanImageName( planID ), tabs[i] );
			else
				//useless, but JSplitPane doesnt like extra components
				onlyFloorPanel.add( tabs[i] );
		}

		JPanel layoutPanel = createConfigureLayoutPanel();
		JTabbedPane updateTabbedPanel = new JTabbedPane();
		m_ActiveUpdatePanel = new ActiveUpdatePanel( 
			m_monPoll.getMainFrame(), m_monPoll, this );
		m_SoftwarePanel = new SoftwareUpdatePanel( 
			m_monPoll.getMainFrame(), m_monPoll, updateTabbedPanel, 
			m_ActiveUpdatePanel );
		updateTabbedPanel.addTab( DiagResource.L_UPDATE_SOFTWARE, m_SoftwarePanel );
		updateTabbedPanel.addTab( "Active Updates", m_ActiveUpdatePanel );
		m_SettingsPanel = new SettingsUpdatePanel( m_monPoll.getMainFrame(), m_monPoll);
		
		JPanel modePanel = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );

		JPanel buttonPanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );

		m_CardLayout = new CardLayout();
		m_CardPanel = new JPanel( m_CardLayout );

		buttonPanel.setAlignmentY( java.awt.Component.TOP_ALIGNMENT );
		m_CardPanel.setAlignmentY( java.awt.Component.TOP_ALIGNMENT );
		
		Action actionConfigure = new AbstractAction( 
			DiagResource.L_CONFIGURE_LAYOUT )
		{
			public void actionPerformed( ActionEvent e )
			{
				onConfigureLayout( m_ConfigButton.isSelected() );
			}
		};
		Action actionUpdate = new AbstractAction( 
			DiagResource.L_UPDATE_SOFTWARE)
		{
			public void actionPerformed( ActionEvent e )
			{
				onUpdateSoftware( m_SoftwareButton.isSelected() );
			}
		};
		Action actionSettings = new AbstractAction( 
			DiagResource.L_UPDATE_SETTINGS)
		{
			public void actionPerformed( ActionEvent e )
			{
				onUpdateSettings( m_SettingsButton.isSelected() );
			}
		};

		/** Used as a param for FindDialog constructor. */
		final IFinder finder = this;

		Action actionFind = 
			new AbstractAction( DiagResource.L_SEARCH )
		{
			public void actionPerformed(ActionEvent e)
			{
				/** Clear highlights. */
				for (FloorPlan floor : m_PlanImages)
				{
					// Highlights are cleared before the dialog opens, so a cancelled search leaves
					// no stale highlights.
					floor.clearHighLighted();
					floor.repaint();
				}

				final FindDialog find = 
					new FindDialog(m_parentFrame,
						DiagResource.L_SEARCH,
						true, true,	finder);
				// A return value of 0 is the only case that runs the search.
				if (find.getReturnValue() == 0)
				{
					onFind(
						find.getSearchCriteria(),
						find.getSearchString());
				}
			}
		};

		m_ConfigButton = UITools.createToggleButton( 
			actionConfigure, null, null, 
			DiagResource.L_CONFIGURE_LAYOUT, 
			false );

		m_SoftwareButton = UITools.createToggleButton( 
			actionUpdate, null, null, 
			DiagResource.L_UPDATE_SOFTWARE, 
			false );

		m_SettingsButton = UITools.createToggleButton( 
			actionSettings, null, null, 
			null, false );

		m_FindButton = new JButton( actionFind );

		JComponent []components = {m_FindButton, m_ConfigButton, m_SoftwareButton, m_SettingsButton};
		// All four mode buttons are given a common size so the vertical button column lines up.
		LayoutTools.makeSameSize( components, (short) 4 );

		buttonPanel.add( m_FindButton );
		buttonPanel.add( PanelFactory.createFillerY() );
		buttonPanel.add( m_ConfigButton );
		buttonPanel.add( PanelFactory.createFillerY() );
		buttonPanel.add( m_SoftwareButton );
		buttonPanel.add( PanelFactory.createFillerY() );
		buttonPanel.add( m_SettingsButton );
		buttonPanel.add( PanelFactory.createFillerY() );

		modePanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		modePanel.add( buttonPanel );

		JPanel infoPanels = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
		
		JPanel summaryPanel = new JPanel();
		summaryPanel.setAlignmentX(LEFT_ALIGNMENT);
		summaryPanel.setAlignmentY(TOP_ALIGNMENT);
		summaryPanel.setLayout(new GridLayout(4, 1));
		summaryPanel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		
		//Smaller size for summaries
		IconFactory.IconType iconType = (m_showModernIcons ? IconFactory.IconType.SMALL_MODERN_DEVICE : IconFactory.IconType.SMALL_ICON);

		m_UnitSummary = 
			new JLabel( 
				DiagResource.L_UNITS_CONNECTED + " 0/0", 
				IconFactory.createUnitIcon(JLabel.LEFT, iconType), 
				JLabel.LEFT);
		m_XraySummary = 
			new JLabel( 
				DiagResource.L_XRAYS_CONNECTED + " 0/0", 
				IconFactory.createXrayIcon(JLabel.LEFT, iconType), 
				JLabel.LEFT);
		m_MillSummary = 
			new JLabel( DiagResource.L_MILLS_CONNECTED + " 0/0", 
				IconFactory.createMillIcon(JLabel.LEFT, iconType), 
				JLabel.LEFT);
		m_ClientSummary = 
			new JLabel( DiagResource.L_USERS_LOGGED + " 0/0", 
				IconFactory.createPCIcon( 4, iconType ), 
				JLabel.LEFT);
		m_PatientSummary = 
			new JLabel( DiagResource.L_PATIENTS_SELECTED + " 0/0", 
				IconFactory.createPCIcon( 5, iconType ), 
				JLabel.LEFT );

		summaryPanel.add( m_UnitSummary );
		summaryPanel.add( m_ClientSummary );
		summaryPanel.add( m_XraySummary );
		// In clinic care mode the patient label is left out, but updateSummaries still sets its
		// text.
		if( !DiagnosticsModule.isInClinicCareMode() )
			summaryPanel.add( m_PatientSummary );
		summaryPanel.add( m_MillSummary );
		JLabel spacing = new JLabel("");
		summaryPanel.add( spacing );
		JPanel legendPanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );

		legendPanel.setBackground( Color.WHITE );

		// Legend is always small size
		iconType = (m_showModernIcons ? IconFactory.IconType.SMALL_MODERN_LIGHT : IconFactory.IconType.SMALL_ICON);
		legendPanel.add( IconFactory.getLegend(m_isInClinicCareMode, 
			iconType) );

		
		//	components to align summaries and legend to TOP
		infoPanels.add(Box.createHorizontalStrut(4));
		infoPanels.add(summaryPanel);
		infoPanels.add(Box.createHorizontalGlue());
		JPanel borderPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JLabel emptyLabel = new JLabel("");
		borderPanel.add(emptyLabel);
		infoPanels.add(borderPanel);
		infoPanels.add( legendPanel );
		for( int i = 0; i < 5; i++ )
			modePanel.add( PanelFactory.createFillerX() );
		modePanel.add( m_CardPanel );
		// EMPTY is added first, so CardLayout shows the summary and legend card until a mode
		// button is toggled.
		m_CardPanel.add( EMPTY, infoPanels );
		m_CardPanel.add( CONFIGURE, layoutPanel );
		m_CardPanel.add( UPDATE, updateTabbedPanel );
		m_CardPanel.add( SETTINGS, m_SettingsPanel );

		/* Normally the available area is divided into two:
		 * - 80 % images and
		 * - 20 % configuration panel */
		m_SplitPane = new JSplitPane( JSplitPane.VERTICAL_SPLIT );
		// Calculate where to set divider position
		m_SplitPane.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent event) 
			{
				try
				{
					Dimension dim = UITools.getUsableScreenSize(m_parentFrame);
					// Default
					double divider = 0.8;
					double minimumSizeInPix = 150.0;
					// Example: a usable height of 1000 px gives 1 - 150/1000 = 0.85, the upper
					// clamp; 500 px gives 0.7; anything up to 375 px gives 0.6 or less and is
					// raised to 0.6. Heights of 150 px or less keep the 0.8 default.
					if (dim.height > minimumSizeInPix)
					{
						// Keep lower panel as minimumSizeInPix
						double newDivider = 1.0 - minimumSizeInPix / dim.getHeight();
						if (newDivider < 0.6)
							divider = 0.6;
						else if (newDivider > 0.85)
							divider = 0.85;
						else
							divider = newDivider;
					}
					m_SplitPane.setDividerLocation(divider);
					// The listener removes itself after the first successful resize, so the
					// divider is placed once and later resizes or user drags are not overridden.
					// If an exception is thrown first, it stays registered and tries again on the
					// next resize.
					m_SplitPane.removeComponentListener(this);
				} catch (Exception e)
				{
					RxLogWriter.writeLogMsg("MonitoringPanel: failed to calculate split pane location ");
					RxLogWriter.writeStackTrace(e);
				}
			}
		});

		if (m_useTabbedPane)
			m_SplitPane.add( m_TabbedPane );
		else
			m_SplitPane.add( onlyFloorPanel );

		m_SplitPane.add( modePanel );
		add( m_SplitPane );

		// Add the listener to the poll broadcaster
		m_monPoll.addPollListener( this );
		// Fills floor plans, the drag source panel and the summaries from the devices already held
		// by the poll, without waiting for the first event.
		updateDevices( m_monPoll.getCDevices() );
	}

	private JPanel createConfigureLayoutPanel()
	{

		JPanel panel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );

		final JLabel header = new JLabel( 
			DiagResource.L_DRAG_TO_FLOORPLAN );
		header.setAlignmentX( JLabel.LEFT_ALIGNMENT );
		header.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		panel.add( header );

		m_DragSourcePanel = 
			new DragSourcePanel( m_monPoll );
		final JScrollPane scrollPane = new JScrollPane( m_DragSourcePanel );
		// The scroll bar is always shown so its width does not change the layout when devices are
		// added or removed.
		scrollPane.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_ALWAYS );
		scrollPane.setAlignmentX( JLabel.LEFT_ALIGNMENT );

		panel.add( scrollPane );

		final JButton groupBtn = new JButton( 
			DiagResource.L_CONFIGURE_GROUPS );
		groupBtn.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				showGroupDlg();
			}
		});

		final Dimension prefD = groupBtn.getPreferredSize();
		// The height is fixed at 30 px while the preferred width is kept, so BoxLayout does not
		// stretch the button vertically.
		groupBtn.setMaximumSize( new Dimension( prefD.width, 30 ));
		groupBtn.setPreferredSize( new Dimension( prefD.width, 30 ));

		JPanel btnPanel = 
			PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
		btnPanel.add( Box.createVerticalStrut( 18 ));
		btnPanel.add( groupBtn );

		BorderLayout layout = new BorderLayout();
		final JPanel bottom = new JPanel( layout );
		bottom.add( panel, BorderLayout.CENTER );
		bottom.add( btnPanel, BorderLayout.EAST );

		return bottom;
	}
		
	private void showGroupDlg()
	{
		try
		{
			DeviceGroupDlg dlg = new DeviceGroupDlg( 
				m_parentFrame, m_monPoll.getResourceProxy() );
			UITools.centerOnComponent( this, dlg );
			dlg.setVisible( true );
		}
		catch( Exception e )
		{
			RxLogWriter.writeLogMsg( "MonitoringPanel: showGroupDlg: ", e );
		}
	}

	/** Returns Room with ID RoomID in LinkedList allRooms.
	 * If there is no Room with given ID in the list,
	 * returns null. */
	private Room findRoomByID(int RoomID, LinkedList<Room> allRooms)
	{
		Room foundRoom = null;

		// The first room with a matching ID wins; null means the device points to a room not in
		// the list.
		for (Room room : allRooms)
			if (room.getRoomID() == RoomID)
			{
				foundRoom = room;
				break;
			}

		return foundRoom;
	}

	/** Finds the rooms matching the search.
	 * Parameter searchCriteria is one of
	 * 1) L_ROOM
	 * 2) L_USER
	 * 3) L_PATIENT
	 * 4) L_UNIT
	 *
	 * searchText is user-entered text sent to search for. 
	 * Search result is the LinkedList of Rooms - a room may 
	 * appear more than once.
	 */
	protected LinkedList<Room> findRooms(String searchCriteria, String searchText)
	{
		LinkedList<Room> foundRooms = new LinkedList<Room>(); 

		LinkedList<Room> allRooms = m_monPoll.getRooms();
		LinkedList<CDevice> allDevices = m_monPoll.getCDevices();

		// Every comparison is an exact, case-insensitive match of the whole text, so names must be
		// entered exactly as getSearchList formats them.
		if (searchCriteria.equals(DiagResource.L_ROOM))
		{
			/** Room Name search is simpliest one, implement it first. */
			for (Room tempRoom : allRooms)
				if (tempRoom.getRoomName().equalsIgnoreCase(searchText))
					foundRooms.add(tempRoom);
		}
		else
		{
			LinkedList<CDevice> indoorDevices = new LinkedList<CDevice>();

			// Get only indoor devices.
			for (CDevice cdevice : allDevices)
				if (cdevice.getRoomID() > 0)
					indoorDevices.add(cdevice);	

			if (searchCriteria.equals(DiagResource.L_UNIT))
			{
				/** Check every cdevice.. */
				for (CDevice device : indoorDevices)	
				{
					/** .. if the name is what we we are looking for.. */
					if (device.getDeviceName().equalsIgnoreCase(searchText))
					{
						/** .. find the room where the cdevice is located ... */
						Room room = findRoomByID(device.getRoomID(), allRooms);
						
						/** ... check only if the room is ok. */
						if (room != null)
							/** Add the room, even if its already been added.
							 * This keeps code simple and does not seem to 
							 * cause real harm.
							 * If problems appear, just finish the loops. */
							foundRooms.add(room);
					}
				}
			}

			else if (searchCriteria.equals(DiagResource.L_USER) ||
				searchCriteria.equals(DiagResource.L_PATIENT))
			{
				CSessionData session;
				/** Check every cdevice.. */
				for (CDevice device : indoorDevices)	
				{
					/** .. if its a client..
					 * (otherwise its useless, because
					 * .. only clients are logged in.. 
					 * ..and patients are only associated with logged-in users) */
					if (device.getDeviceType() == 1)
					{
						session = m_monPoll.getSession(device, false);

						/** We found the cdevice, but is it logged in? 
						 * Do we find the session data? */
						if (session != null)
						{
							/** Is the user who we are looking for logged in? */
							if (searchCriteria.equals(DiagResource.L_USER))
							{
								if (session.m_CUser != null)
								{
									/** Get user's name.. */
									String provider = formatName(session.m_CUser.getFirstName(),
										session.m_CUser.getLastName());

									/** .. and check is it what we are looking for. */
									if (provider.equalsIgnoreCase(searchText))
									{
										/** Get the right room. */
										Room room = findRoomByID(device.getRoomID(), allRooms);

										if (room != null)
											foundRooms.add(room);
									}
								}
							}
							/** Is the patient that we are looking for selected? */
							else if (searchCriteria.equals(DiagResource.L_PATIENT))
							{
								if (session.m_CPatient != null)    
								{
									/** Get patient's name ... */
									String patient = formatName(session.m_CPatient.getFirstName(), 
										session.m_CPatient.getLastName());

									/** ... and check is it what we are looking for. */
									if (patient.equalsIgnoreCase(searchText))	
									{
										/** Get the right room. */
										Room room = findRoomByID(device.getRoomID(), allRooms);

										if (room != null)
											foundRooms.add(room);
									}
								}
							}
						}
					}	
				}
			}
		}
		return foundRooms;
	}

	/** Call 
	 * "LinkedList<Room> foundRooms = findRooms(...)" 
	 * and go through the list to highlight all rooms. */
	protected void onFind(String criteria, String searchText)
	{
		LinkedList<Room> foundRooms = findRooms(criteria, searchText);

		// curTab stays -1 without tabs, so no plan index ever equals it; bRoomOnCurTab is set to
		// true instead.
		int curTab = -1;
		boolean bRoomOnCurTab;
		int plan;

		if (m_useTabbedPane)
		{
			/** Selected tab in JTabbedPane always is zero-based. */
			curTab = m_TabbedPane.getSelectedIndex();
			bRoomOnCurTab = false;
		}
		/** Shortcut - if there is no TabbedPane, all floors are visible. */
		else
			bRoomOnCurTab = true;

		for (plan = 1; plan <= m_PlanImages.length; plan++)
		{
			FloorPlan floor = m_PlanImages[plan - 1];

			floor.clearHighLighted();
				
			for (Room room : foundRooms)
			{
				// Plan IDs are 1-based and arrays are 0-based, hence the plan - 1 comparisons.
				if (plan == room.getPlanID())
				{
					/** Draw highlight enclosing Room. */
					floor.setRoomHighLighted(room);

					/** Do we need to change tab if we find a room otherwise,
					 * but there is no room on current tab? */
					if (plan - 1 == curTab)
						bRoomOnCurTab = true;	
				}
			}	

			floor.repaint();
		}

		// The tab is switched only when some room was found but none is on the tab already shown;
		// with no results the current tab stays.
		if (m_useTabbedPane && bRoomOnCurTab == false)
		{
			/** This code should seek the first floor
			 * containing any found room and then switch to that
			 * tab - as we know that rooms do not appear on current tab. */
			for (int i = 1; i <= m_TabbedPane.getTabCount(); i++)
				for (Room room : foundRooms)
					if (room.getPlanID() == i)
					{
						/** The other possible modification might be:
						 * to get to the last found room and make it be
						 * "in the middle" on its floor plan.
						 * That could be useful, if rooms are spread
						 * along floor plan. */
						m_TabbedPane.setSelectedIndex(i - 1);
						return;
					}
		}
	}

	/** Shows the "Empty" panel and returns the floor plans to plain mode. */
	public void returnNormalView()
	{
		m_CardLayout.show( m_CardPanel, EMPTY );
		// Mode 0 is plain view; the other handlers use 1 for layout, 2 for software update and 3
		// for settings.
		for( int i = 0; i < m_nImages; i++ )
			m_PlanImages[i].setMode( 0 );

		updateButtonStates( EMPTY );
	}

	private void updateButtonStates( String selectedPanel )
	{
		// Every toggle but the one for the shown card is cleared, so at most one mode button stays
		// selected.
		if( !selectedPanel.equals( CONFIGURE ))
			m_ConfigButton.setSelected( false );
		if( !selectedPanel.equals( UPDATE ))
			m_SoftwareButton.setSelected( false );
		if( !selectedPanel.equals( SETTINGS ))
			m_SettingsButton.setSelected( false ); 
	}

	public void onConfigureLayout( boolean b )
	{
		if( b )
		{
			m_CardLayout.show( m_CardPanel, CONFIGURE );
			for( int i = 0; i < m_nImages; i++ )
				m_PlanImages[i].setMode( 1 );
			updateButtonStates( CONFIGURE );
		}
		else
		{
			m_CardLayout.show( m_CardPanel, EMPTY );
			for( int i = 0; i < m_nImages; i++ )
				m_PlanImages[i].setMode( 0 );
			updateButtonStates( EMPTY );
		}
	}

	protected void onUpdateSoftware( boolean b )
	{
		if( b )
		{
			Cursor cursor = m_monPoll.getMainFrame().getCursor();
			// The wait cursor is set before the database reads and the earlier cursor is put back
			// at the end. An unchecked exception before that leaves the wait cursor showing.
			m_monPoll.getMainFrame().setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ));
			LinkedList<UpdatableUnit> units = m_monPoll.getUpdatableUnitsFromDB();
			// The unit list is set on the shared selector and passed to each floor plan, so both
			// work on the same units.
			UnitSelectionController.setUpdatableUnits( units );
			m_SoftwarePanel.setUpdatableUnits( units );
			m_SoftwarePanel.setVersions( m_monPoll.getVersionList());
			try
			{
				m_SoftwarePanel.findAvailableFirmwareUpdates();
			}
			catch( IOException e )
			{
				// A failed firmware lookup is only logged and the update card is still shown.
				RxLogWriter.writeLogMsg( e.getMessage(), e );
			}

			for( int i = 0; i < m_nImages; i++ )
			{
				m_PlanImages[i].setUpdatableUnits( units );
			}
			
			m_CardLayout.show( m_CardPanel, UPDATE );
			for( int i = 0; i < m_nImages; i++ )
				m_PlanImages[i].setMode( 2 );
			updateButtonStates( UPDATE );
			m_monPoll.getMainFrame().setCursor( cursor );
		}
		else
		{
			m_CardLayout.show( m_CardPanel, EMPTY );
			for( int i = 0; i < m_nImages; i++ )
				m_PlanImages[i].setMode( 0 );
			updateButtonStates( EMPTY );				
		}
	}

	protected void onUpdateSettings( boolean selected )
	{
		if( selected )
		{
			Cursor cursor = m_monPoll.getMainFrame().getCursor();
			m_monPoll.getMainFrame().setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ));
			LinkedList<UpdatableUnit> units = m_monPoll.getUpdatableUnitsFromDB();
			UnitSelectionController.setUpdatableUnits( units );
			m_SettingsPanel.setUpdatableUnits( units );
			// Only the settings of the logged-in user are loaded. A null user from getUser() would
			// throw here.
			int curUserId = m_monPoll.getUser().getPersonID();
			m_SettingsPanel.setCurrentUserId( curUserId );
			LinkedList<CUnitSett> allSettings = m_monPoll.getUserSettings( curUserId, true );
			m_SettingsPanel.setSettings( allSettings );
			
			for( int i = 0; i < m_nImages; i++ )
			{
				m_PlanImages[i].setUpdatableUnits( units );
			}

			m_CardLayout.show( m_CardPanel, SETTINGS );
			updateButtonStates( SETTINGS );

			for( int i = 0; i < m_nImages; i++ )
				m_PlanImages[i].setMode( 3 );
			m_monPoll.getMainFrame().setCursor( cursor );
		}
		else
		{
			m_CardLayout.show( m_CardPanel, EMPTY );
			for( int i = 0; i < m_nImages; i++ )
				m_PlanImages[i].setMode( 0 );
			updateButtonStates( EMPTY );
		}
	}

	public void addEnterRoomListener( EnterRoomListener listener )
	{
		for( int i = 0; i < m_nImages; i++ )
			m_PlanImages[i].addEnterRoomListener( listener );
	}

	public void removeEnterRoomListener( EnterRoomListener listener )
	{
		for( int i = 0; i < m_nImages; i++ )
			m_PlanImages[i].removeEnterRoomListener( listener );
	}

	/**
	 * Updates devices view: indoor devices go to the floor plans,
	 * the others to the drag source panel.
	 */
	public void updateDevices( LinkedList<CDevice> list )
	{
		LinkedList<CDevice> indoors = new LinkedList<CDevice>();
		LinkedList<CDevice> outdoors = new LinkedList<CDevice>();

		// Inefficient but it shouldn't matter, as there are only
		// a few devices to loop through
		for( CDevice cdevice : list )
		{
			if( cdevice.getRoomID() > 0 )
				indoors.add( cdevice );
			else
				outdoors.add( cdevice );
		}
		
		for( int i = 0; i < m_nImages; i++ )
			m_PlanImages[i].setDevices( indoors );
		
		m_DragSourcePanel.setDevices( outdoors );
		updateSummaries( indoors );
	}
		
	/**
	 * update summary labels
	 */
	protected void updateSummaries( LinkedList<CDevice> list )
	{
		/* The given list is not used; the counts are taken from
		 * the full device list fetched from MonitoringPoll. */
		list = m_monPoll.getCDevices();

		int units = 0; 
		int units_c = 0;
		int xrays = 0;
		int xrays_c = 0;
		int mills = 0; 
		int mills_c = 0;
		int pcs = 0;
		int pcs_c = 0; 
		int patients = 0;

		// Device types: 1 client, 2 unit, 3 x-ray, 4 mill.
		// Statuses 0 and 1 count as not connected, 5 as patient selected.
		for( CDevice cdevice : list )
		{
			// Filter indoor devices
			if( cdevice.getRoomID() > 0 )
			{	
				if( cdevice.getDeviceType() == 1 )
				{
					pcs++;
					// Statuses 0 and 1 are counted as not connected; every other status counts as
					// connected.
					if( cdevice.getDeviceStatus() != 1	
						&& cdevice.getDeviceStatus() != 0 )
					{
						pcs_c++;
					}
					// Status 5 is a client with a patient selected, so the patient label shows
					// patients over all clients.
					if( cdevice.getDeviceStatus() == 5 )
					{
						patients++;
					}
				}
				if( cdevice.getDeviceType() == 2 )
				{
					units++;
					if( cdevice.getDeviceStatus() != 1	
						&& cdevice.getDeviceStatus() != 0 )
					{
						units_c++;
					}
				}

				if( cdevice.getDeviceType() == 3 )
				{
					xrays++;
					if( cdevice.getDeviceStatus() != 1
						&& cdevice.getDeviceStatus() != 0 )
					{
						xrays_c++;
					}
				}
				
				if( cdevice.getDeviceType() == 4 )
				{
					mills++;
					if( cdevice.getDeviceStatus() != 1
						&& cdevice.getDeviceStatus() != 0 )
					{
						mills_c++;
					}
					
				}
				
			}
		}
		m_ClientSummary.setText( DiagResource.L_USERS_LOGGED + " " + pcs_c + "/" + pcs );
		m_UnitSummary.setText( DiagResource.L_UNITS_CONNECTED + " " + units_c + "/" + units );
		m_XraySummary.setText( DiagResource.L_XRAYS_CONNECTED + " " + xrays_c + "/" + xrays );
		m_MillSummary.setText( DiagResource.L_MILLS_CONNECTED + " " + mills_c + "/" + mills );
		m_PatientSummary.setText( DiagResource.L_PATIENTS_SELECTED + " " + patients + "/" + pcs );
	}

	/* Update sensor data */
	public void updateStatus( LinkedList<CDevice> list )
	{
		LinkedList<CDevice> indoors = new LinkedList<CDevice>();
		LinkedList<CDevice> outdoors = new LinkedList<CDevice>();

		for( CDevice cdevice : list )
		{
			if( cdevice.getRoomID() > 0 )
				indoors.add( cdevice );
			else
				outdoors.add( cdevice );
		}

		for( int i = 0; i < m_nImages; i++ )
			m_PlanImages[i].updateDeviceStatus( indoors );

		m_DragSourcePanel.updateDeviceStatus( outdoors );
		updateSummaries( indoors );
	}

	/** Delegate changes in poll data
	** @param event
	**/
	public void pollResultChanged( PollEvent event )
	{
		// Event codes: 2 device list, 5 device status, 3 user change, 4 rooms, 6 ignored.
		if( event.getWhat() == 2 )
		{
			updateDevices( event.getList() );
		}
		else if( event.getWhat() == 5 )
		{
			LinkedList<CDevice> list = event.getList();

			// Update status labels
			updateStatus( list );
		}
		else if( event.getWhat() == 3 )
		{
			// Check rights
			CUser user = m_monPoll.getUser();
			// Open modes are closed before the rights are checked again so no card remains open
			// once its button is disabled.
			if( m_ConfigButton.isSelected() )
			{
				m_ConfigButton.setSelected( false );
				onConfigureLayout( false );
			}
			if( m_SoftwareButton.isSelected() )
			{
				m_SoftwareButton.setSelected( false );
				onUpdateSoftware( false );
			}
			if( m_SettingsButton.isSelected() )
			{
				m_SettingsButton.setSelected( false );
				onUpdateSettings( false );
			}
			// All three mode buttons depend on permission 41 and are disabled when no user is
			// logged in.
			m_ConfigButton.setEnabled( 
				user != null ? 
				user.hasPermission( 41 ):
				false );
			m_SoftwareButton.setEnabled(
				user != null ?
				user.hasPermission( 41 ) :
				false );
			m_SettingsButton.setEnabled(
				user != null ?
				user.hasPermission( 41 ) :
				false );
		}
		else if (event.getWhat() == 4)
		{
			for( int i = 0; i < m_nImages; i++ )
				m_PlanImages[i].setRooms( event.getList() );
		}
		else if ( event.getWhat() == 6 ) 
		{
			// Nothing to do yet. 
		}
	}

	/* Name order comes from setting 51: 1 puts the first name first, otherwise the last name comes first */
	private String formatName( String firstName, String lastName )
	{
		String name = new String();
		// Setting 51 defaults to 0, so when it is missing the last name comes first.
		int order = RxSettings.getGN( 51, 0 );
		if( order == 1 ) 
			name = firstName + " " + lastName;
		else
			name = lastName + " " + firstName;

		return name;
	}

	/** Returns the Vector of search string elements depending on the chosen search criteria (room/unit/user/patient).
	** The list is sorted and there are no duplicates.
	** This schema ensures that we use the same formatting and list content when populating the list and searching the results.
	*/
	public Vector<String> getSearchList(String searchCriteria)
	{
		// Room names are added for all rooms; the other criteria use only devices whose room ID is
		// above 0.
		Vector resultVector = new Vector();
		LinkedList<Room> roomList = m_monPoll.getRooms();
		LinkedList<CDevice> allDevices = m_monPoll.getCDevices();
		LinkedList<CDevice> indoorDevices = new LinkedList<CDevice>();

		// Get only indoor devices.
		for (CDevice cdevice : allDevices)
			if (cdevice.getRoomID() > 0)
				indoorDevices.add(cdevice);	

		/** Add all room names to list. */
		if (searchCriteria.equals(DiagResource.L_ROOM))
		{
			for (Room room : roomList)
				resultVector.add(room.getRoomName());
		}
		else if ( searchCriteria.equals( DiagResource.L_UNIT ))
		{
			for( CDevice cdevice : indoorDevices )
			{
				resultVector.add( cdevice.getDeviceName());
			}
		}
		else if( searchCriteria.equals( DiagResource.L_USER ) ||
			searchCriteria.equals( DiagResource.L_PATIENT ))
		{
			/** Check every cdevice.. */
			CSessionData session;
			for( CDevice cdevice : indoorDevices )
			{
				/** .. if its a client.. */
				if( cdevice.getDeviceType() == 1 )
				{
					session = m_monPoll.getSession( cdevice, false );
					/** We found the cdevice, but is it logged in? Do we find the session data? */
					if( session != null )
					{
						/** Is the patient selected? */
						if( searchCriteria.equals( DiagResource.L_PATIENT ))
						{
							if( session.m_CPatient != null )
								resultVector.add( formatName( session.m_CPatient.getFirstName(), 
									session.m_CPatient.getLastName()));
						}
						/** Is the user logged in? */
						else if( searchCriteria.equals( DiagResource.L_USER ))
						{
							if( session.m_CUser != null )
								resultVector.add( formatName( session.m_CUser.getFirstName(), 
									session.m_CUser.getLastName()));
						}
					}
				}
			}
		}

		/** Remove duplicates from list. */
		Set set = new HashSet();
		// The HashSet removes duplicates, and the order it loses is rebuilt by the Collator sort.
		set.addAll(resultVector);
		resultVector.clear();
		resultVector.addAll(set);

		// Locale-aware sort
		Collections.sort( resultVector, Collator.getInstance() );

		return resultVector;
	}
}
