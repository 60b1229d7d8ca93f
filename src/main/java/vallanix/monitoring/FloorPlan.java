package vallanix.monitoring;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;

import garrerex.GARREREX;
import garrerex.Unit;

import beltalio.ScalableImage;

import vallanix.module.DiagnosticsModule;
import vallanix.res.DiagResource;
import vallanix.res.ResResource;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import solmetra.types.CDevice;
import solmetra.types.CSessionData;
import solmetra.types.CUser;
import solmetra.types.TriggerMessage;
import solmetra.typesg.Room;

public class FloorPlan extends ScalableImage implements IUnitSelectionListener
	{
	public static final int	MODE_NORMAL		= 0;
	public static final int	MODE_LAYOUT		= 1;
	public static final int	MODE_SOFTWARE	= 2;
	public static final int	MODE_SETTINGS	= 3;

	private static final int ROUND = 5;
	// 20 seconds to look over room info
	private static final int TOOLTIP_DISMISS_DELAY = 20000;
	private ToolTipManager m_ToolTipManager;

	// popup menu
	private JPopupMenu m_PopupMenu;
	// title for popup menu
	private JMenuItem m_PopupMenuTitle;

	private MonitoringPoll m_monPoll;

	// database variables
	private int m_PlanID;

	// room variables
	/**
	 * All rooms held in this floorplan.
	 */
	private LinkedList<Room> m_Rooms;
	private Room m_PreviousRoom;
	private Room m_SelectedRoom;
	private LinkedList<Room> m_HighLightedRooms;
	private Room m_DropOverRoom;
	private LinkedList<CDevice> m_CDevices;
	// list of installed PMU units with status and flags
	private LinkedList<UpdatableUnit> m_Units;

	// Legend
	private JPanel m_Legend;

	// drag & drop
	private DropTarget m_DropTarget;
	private DropListener m_DropTargetListener;

	// listeners
	private ArrayList m_Listeners = new ArrayList();

	// mode
	private int	m_Mode			= MODE_NORMAL;
	// should the legend be shown or not
	private boolean	m_bShowLegend	= false;
	// is clinic care available
	private boolean	m_isInClinicCareMode;
	// should use modern icons
	private boolean m_showModernIcons = false;

	// ref to parent
	private MonitoringPanel m_parentPanel;

	// number of the floor plan image, loaded lazily on first paint
	private Integer	m_nImage;

	public FloorPlan(MonitoringPoll DB, int planID, double scale, boolean isInClinicCareMode, MonitoringPanel panel)
		{
		super(scale);
		setBackground(Color.WHITE);

		// Store params
	    this.m_monPoll = DB;
		this.m_PlanID = planID;
		this.m_isInClinicCareMode = isInClinicCareMode;
		m_showModernIcons = DiagnosticsModule.showModernIcons();

		// add listener to unit selection 
		UnitSelectionController.addListener(this);
		
		
		// Create listeners
		m_DropTarget = new DropTarget(this, DnDConstants.ACTION_COPY, new FloorPlan.DropListener(), true );
		// Tooltip
		m_ToolTipManager = ToolTipManager.sharedInstance();
		m_ToolTipManager.setDismissDelay(TOOLTIP_DISMISS_DELAY);
		m_ToolTipManager.registerComponent(this);

		// Popup menu: Create popup menu, listeners and items
		m_PopupMenu = new JPopupMenu(DiagResource.L_ROOM);
		PopupActionListener popListener = new PopupActionListener();

		// Rename room menu item
		JMenuItem item1 = new JMenuItem(DiagResource.L_RENAME_ROOM);
		item1.addActionListener(popListener);

		// Turn room orientation menu item
		JMenuItem item2 = new JMenuItem(DiagResource.L_SWITCH_ROOM_ORIENTATION);
		item2.addActionListener(popListener);

		// Resize room menu item
		JMenuItem item3 = new JMenuItem(DiagResource.L_SWITCH_ROOM_SIZE);
		item3.addActionListener(popListener);

		// Remove equipment menu item
		JMenuItem item4 = new JMenuItem(DiagResource.L_REMOVE_EQUIPMENT);
		item4.addActionListener(popListener);

		// Remove room menu item
		JMenuItem item5 = new JMenuItem(DiagResource.L_REMOVE_ROOM);
		item5.addActionListener(popListener);

		// Title menu item
		m_PopupMenuTitle = new JMenuItem("");
		Font boldFont = item5.getFont().deriveFont(Font.BOLD);
		m_PopupMenuTitle.setFont(boldFont);

		// Add popup menu items
		m_PopupMenu.add(m_PopupMenuTitle);
		m_PopupMenu.add(item1);
		m_PopupMenu.add(item2);
		m_PopupMenu.add(item3);
		m_PopupMenu.add(item4);
		m_PopupMenu.add(item5);


		// Get rooms if any
		m_Rooms = m_monPoll.getRooms(m_PlanID);
		if (m_Rooms == null)
			m_Rooms = new LinkedList<Room>();
		m_CDevices = new LinkedList<CDevice>();
		m_HighLightedRooms = new LinkedList<Room>();
        // Create legend
		IconFactory.IconType iconType = 
				m_showModernIcons ? IconFactory.IconType.SMALL_MODERN_LIGHT : IconFactory.IconType.SMALL_ICON;
		m_Legend = IconFactory.getLegend(m_isInClinicCareMode, iconType);
		m_Legend.setVisible(false);

		// Map listener
		MapSelector mapListener = new MapSelector();
		addMouseListener(mapListener);
		addMouseMotionListener(mapListener);

		m_parentPanel = panel;

		final int mapName = WHEN_IN_FOCUSED_WINDOW;
		InputMap	inputMap = getInputMap(mapName);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, false), "Delete");

		ActionMap actionMap = getActionMap();
		actionMap.put
			(
			"Delete",
			new AbstractAction()
				{
				public void actionPerformed(ActionEvent arg0)
					{
					if (m_Mode == FloorPlan.MODE_LAYOUT && m_SelectedRoom != null)
						removeRoom();
					}
				}
			);	
		}

	public void setRoomHighLighted(Room room)
		{
		m_HighLightedRooms.add(room);
		}
	
	public void clearHighLighted()
		{
		m_HighLightedRooms.clear();
		}
	
	public void setUpdatableUnits(LinkedList<UpdatableUnit> units)
		{
		m_Units = units;
		}

	public void unitSelectionChanged()
		{
		if (isVisible())
			repaint();
		}
	
	public synchronized void addEnterRoomListener(EnterRoomListener l)
		{
		m_Listeners.add(l);
		}

	public synchronized void removeEnterRoomListener(EnterRoomListener l)
		{
		m_Listeners.remove(l);
		}

	/**
	 * Every listener gets roomEntryComing before any listener gets enteredRoom. The room is passed
	 * as a copy, so listeners cannot change the plan's own object. Requires m_SelectedRoom to be
	 * set.
	 */
	private synchronized void fireEnterRoomEvent()
		{
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		Room room = new Room(m_SelectedRoom);
		EnterRoomEvent e = new EnterRoomEvent(this, room, getDevices(m_SelectedRoom), 2);
		// This loop and the next call listeners in order on the caller's thread. The wait cursor
		// stays on until all of them return.
		for (@SuppressWarnings("rawtypes") Iterator iter = m_Listeners.iterator() ; iter.hasNext() ; )
			{
			EnterRoomListener listener = (EnterRoomListener)iter.next();
			listener.roomEntryComing(e);
			}
		for (@SuppressWarnings("rawtypes") Iterator iter = m_Listeners.iterator() ; iter.hasNext() ; )
			{
			EnterRoomListener listener = (EnterRoomListener)iter.next();
			listener.enteredRoom(e);
			}
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}

	private synchronized void fireEnterSummaryEvent()
		{
		if (m_SelectedRoom == null)
			return;
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		Room room = new Room(m_SelectedRoom);
		// The last constructor argument is 2 for the room view and 3 for the summary view.
		EnterRoomEvent e = new EnterRoomEvent(this, room, getDevices(m_SelectedRoom), 3);
		for (@SuppressWarnings("rawtypes") Iterator iter = m_Listeners.iterator() ; iter.hasNext() ; )
			((EnterRoomListener)iter.next()).enteredRoom(e);
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}

	public void setMode(int mode)
		{
		m_Mode = mode;
		repaint();
		}

	/**
	 * Devices whose room is not in this plan are dropped. Entries replace the previous list
	 * entirely.
	 */
	public void setDevices(LinkedList<CDevice> cdevices)
		{
		// Keep only devices whose room is in this plan
		if( m_CDevices == null )
			m_CDevices = new LinkedList<CDevice>();
		m_CDevices.clear();
		for( CDevice cd : cdevices )
			{
			if( isRoomInPlan(cd.getRoomID()) )
				m_CDevices.add(cd);
			}	
		repaint();
		}

	/**
	 * Copies the status into the existing device objects, matched by device ID. Unknown devices
	 * are ignored, and no device is added.
	 */
	public void updateDeviceStatus(LinkedList<CDevice> cdevices)
		{
		for( CDevice cd1 : cdevices )
			{
			if( isRoomInPlan(cd1.getRoomID()) )
				{
				for( CDevice cd2 : m_CDevices )
					{
					if( cd2.getDeviceID() == cd1.getDeviceID() )
						{
						cd2.cloneStatus(cd1);
						break;
						}
					}
				}
			}	
		repaint();
		}
	
	public LinkedList<CDevice> getDevices()
		{
		return m_CDevices;
		}
	
	/**
	 * Adds only rooms that belong to this plan and are not already known by ID. Existing rooms are
	 * never replaced or removed.
	 */
	public void setRooms(LinkedList<Room> rooms)
		{
		if( m_Rooms == null )
			m_Rooms = new LinkedList<Room>();
		for( Room r : rooms )
			{
			if( r.getPlanID() == m_PlanID && !isRoomInPlan(r.getRoomID()))
				m_Rooms.add(r);
			}	
		repaint();
		}

	public void setLazyInitImage(Integer no)
	{
		m_nImage = no;
	}

    @Override
	public void paint(Graphics g)
		{
		// Get the image if we did not get it earlier
		if( m_Image == null && m_monPoll != null )
			{
			BufferedImage im = null;
			try
				{
				im = m_monPoll.getFloorPlanImage(m_nImage);				
				}
			catch (RemoteException ex)
				{
				}
			catch (IOException ex)
					{
					}
			catch( Exception ex )
					{
					}
			setImage(im);
			}

		// Set legend position
		m_Legend.setLocation(20, this.getHeight()-m_Legend.getHeight()-20);

		// Draw floorplan image
		super.paint(g);

		// Paint
		if( m_Mode == MODE_NORMAL )
			{
			paintDevices(g);
			m_Legend.setVisible(true);
			}	
		else if( m_Mode == MODE_LAYOUT )
			{
			paintRooms(g);
			paintDevices(g);
			m_Legend.setVisible(true);
			}	
		else if( m_Mode == MODE_SOFTWARE )
			{
			paintVersions(g);
			m_Legend.setVisible(false);
			}
		else if( m_Mode == MODE_SETTINGS )
			{
			paintSettingsTransfers(g);
			m_Legend.setVisible(false);
			}
		// Highlighted rooms are drawn last, over the icons of every mode.
		paintHighLighted(g);
		}

	
	// paints only the highlighted rooms
	private void paintHighLighted(Graphics g) 
		{
		IconFactory.IconType iconType =
				m_showModernIcons ? IconFactory.IconType.LARGE_MODERN : IconFactory.IconType.SMALL_ICON;

		// Highlights are matched by room ID, so a room object from another source still highlights
		// the plan's own room.
		for (Room roomHL : m_HighLightedRooms)
			{
			for (Room room : m_Rooms)
				{
				// Identify room
				if (room.getRoomID() == roomHL.getRoomID()) 
					{
					int w = IconFactory.getRoomWidth(room.getLayoutOrientation(), iconType)/2;
					int h = IconFactory.getRoomHeight(room.getLayoutOrientation(), iconType)/2;

				// Load room icon
					ImageIcon icon = IconFactory.createRoomIcon(room.getLayoutOrientation(), iconType);
					icon.paintIcon(this, g, room.getX() - w, room.getY() - h);
					}
				}
			}
		}
	
	
	/**
	 * Paints the room icons on the floorplan.
	 * 
	 * @param g
	 */
	private void paintRooms(Graphics g)
		{
		IconFactory.IconType iconType = 
				m_showModernIcons ? IconFactory.IconType.LARGE_MODERN : IconFactory.IconType.SMALL_ICON;

		for (Room room : m_Rooms)
			{
			int w = IconFactory.getRoomWidth(room.getLayoutOrientation(), iconType)/2;
			int h = IconFactory.getRoomHeight(room.getLayoutOrientation(), iconType)/2;
			ImageIcon icon;
			// A room under a drag and the selected room use the same selected icon.
			if (m_DropOverRoom != null && m_DropOverRoom == room)
				icon = IconFactory.createSelectedRoomIcon(room.getLayoutOrientation(), iconType);
			else if (m_SelectedRoom != null && m_SelectedRoom == room)
				icon = IconFactory.createSelectedRoomIcon(room.getLayoutOrientation(), iconType);
			else
				icon = IconFactory.createRoomIcon(room.getLayoutOrientation(), iconType);

			icon.paintIcon(this, g, room.getX() - w, room.getY() - h);
			}
		}

	/**
	 * Paints the device icons on the floorplan.
	 * @param g
	 */
	private void paintDevices(Graphics g)
		{
		// Tracks which rooms already have a PC drawn. The first PC goes in slot 1 and any further
		// PC in slot 3, so PCs beyond two overlap in slot 3.
		LinkedList<Room> rooms = new LinkedList<Room>();

		IconFactory.IconType iconType = 
				m_showModernIcons ? IconFactory.IconType.LARGE_MODERN : IconFactory.IconType.SMALL_ICON;

		for( CDevice device : m_CDevices )
			{
			// Get the room where this unit is located
			Room room = getRoom(device.getRoomID());
			if( room == null )
				continue;

			ImageIcon icon = null;
			int type = device.getDeviceType();
			int position = 0;
			if( type == 1 )
				{
				if( !rooms.contains(room))
					{
					// First PC of the room
					position = 1;
					rooms.add(room);
					}		
				else
					// Additional PCs of the room
					position = 3;
				
				icon = IconFactory.createPCIcon(device.getDeviceStatus(), iconType);
				Point p = IconFactory.getDeviceLocation( position, new Point(room.getX(), room.getY()), room.getLayoutOrientation(), iconType);
				icon.paintIcon(this, g, p.x, p.y);		
				}
			else if( type == 3 )
				{
				icon = IconFactory.createXrayIcon(device.getDeviceStatus(), iconType);
				position = 2;		
				Point p = IconFactory.getDeviceLocation( position, new Point(room.getX(), room.getY()), room.getLayoutOrientation(), iconType);
				icon.paintIcon(this, g, p.x, p.y);
				}
			else if( type == 4 )
			{
				icon = IconFactory.createMillIcon(device.getDeviceStatus(), iconType);
				position = 2;
				Point p = IconFactory.getDeviceLocation( position, new Point(room.getX(), room.getY()), room.getLayoutOrientation(), iconType);
				icon.paintIcon(this, g, p.x, p.y);
			}
			else if( type == 2 )
				{
				icon = IconFactory.createUnitIcon(device.getDeviceStatus(), iconType);
				position = 2;
				Point p = IconFactory.getDeviceLocation( position, new Point(room.getX(), room.getY()), room.getLayoutOrientation(), iconType);
				icon.paintIcon(this, g, p.x, p.y);
				}
			}
		}

	private void paintVersions(Graphics g)
		{
		IconFactory.IconType iconType = IconFactory.IconType.SMALL_PAINTED;

		// Requires setUpdatableUnits to have been called before painting in software or settings
		// mode.
		for (UpdatableUnit unit : m_Units)
			{
			Room room = getRoomOfDevice(unit.getUnitID());
			if (room != null)
				{
				ImageIcon icon = IconFactory.getColoredUnitIcon(unit.getColorIndex(), unit.isSelected());
				Point roomCenter = new Point(room.getX(), room.getY());
				Point p = IconFactory.getDeviceLocation(2, roomCenter, room.getLayoutOrientation(), iconType);
				icon.paintIcon(this, g, p.x, p.y);
				}
			}
		
		// Units with a firmware update in progress
		for( CDevice device : m_CDevices )
			{
			// Get the room where this unit is located
			Room room = getRoom(device.getRoomID());
			if( room == null )
				continue;

			ImageIcon icon = null;
			int type = device.getDeviceType();
			int position = 0;
			// Status 7 is a firmware update in progress. Those units are drawn over the coloured
			// icons.
			if(( type == 2 ) && (device.getDeviceStatus() == 7))
				{
				icon = IconFactory.createUnitIcon(device.getDeviceStatus(), IconFactory.IconType.SMALL_ICON);
				position = 2;
				Point p = IconFactory.getDeviceLocation( position, new Point(room.getX(), room.getY()), room.getLayoutOrientation(), iconType);
				icon.paintIcon(this, g, p.x, p.y);
				}
			}		
		}

	private void paintSettingsTransfers(Graphics g)
		{
		IconFactory.IconType iconType = IconFactory.IconType.SMALL_PAINTED;

		for (UpdatableUnit unit : m_Units)
			{
			Room room = getRoomOfDevice(unit.getUnitID());
			if (room != null)
				{
				ImageIcon icon = IconFactory.getSettingsTransferIcon
					(
					unit.getSettingsTransferStatus(),
					unit.isSelected()
					);
				Point roomCenter = new Point(room.getX(), room.getY());
				Point p = IconFactory.getDeviceLocation(2, roomCenter, room.getLayoutOrientation(), iconType);
				icon.paintIcon(this, g, p.x, p.y);
				}
			}
		}

	/**
	 * When we enter the floorplan with rooms present, we should remember which room is at DnD position.
	 * @param p
	 */
	private void dropOverRoom(Point p)
		{
		// null, unless we drop on an existing room
		m_DropOverRoom = null;
		// Determine if the drop point is over a room
		Room room = getRoom(p);
		if( room != null )
			{
			m_DropOverRoom = room;
			}
		// Repaint
		paintRooms(getGraphics());
		}

	/**
	 * Selects a room based on mouse coordinates.
	 * @param p
	 * @return
	 */
	private boolean selectRoom(Point p)
		{
		// Unselect if no room is detected
		m_SelectedRoom = null;
		// Get room at room coordinates
		Room room = getRoom(p);
		if( room != null )
			{
			m_SelectedRoom = room;
			}
		// Repaint
		if( m_Mode == MODE_LAYOUT )
			paintRooms(getGraphics());
		if( m_SelectedRoom != null )
			return true;
		else
			return false;
		}

	/**
	 * Unselect room.
	 *
	 */
	private void unselectRoom()
		{
		m_SelectedRoom = null;
		// Repaint
		paintRooms(getGraphics());
		}

	/**
	 * Is the room with that roomID in this floorplan?
	 * @param roomID
	 * @return
	 */
	private boolean isRoomInPlan(int roomID)
		{
		for( Room r : m_Rooms )
			{
			if( r.getRoomID() == roomID )
				return true;	
			} 
		return false;
		}

	/**
	 * Returns the Room at the point p, if any.
	 * @param p
	 * @return
	 */
	private Room getRoom(Point p)
		{
		IconFactory.IconType iconType = 
				m_showModernIcons ? IconFactory.IconType.LARGE_MODERN : IconFactory.IconType.SMALL_ICON;

		for (Room room : m_Rooms)
			{
			// Room coordinates
			int x = room.getX();
			int y = room.getY();
			int w = IconFactory.getRoomWidth(room.getLayoutOrientation(), iconType)/2;
			int h = IconFactory.getRoomHeight(room.getLayoutOrientation(), iconType)/2;
			// Is the point inside?
			if( p.x >= x-w && p.x <= x+w && p.y >= y-h && p.y <= y+h )
				return room;
			}
		return null;
		}
	
	/**
	 * Returns the Room of the device, if any.
	 * @param deviceID
	 * @return
	 */
	private Room getRoomOfDevice(int deviceID)
		{
		for (CDevice device : m_CDevices)
			{
			if (device.getDeviceID() == deviceID)
				{
				return getRoom(device.getRoomID());
				}
			}
		return null;
		}

	private Room getRoom(int ID)
		{
		for( Room room : m_Rooms )
			{
			if( room.getRoomID() == ID )
				return room;		
			}
		return null;	
		}

	private LinkedList<CDevice> getDevices(Room room)
		{
		LinkedList<CDevice> ret = new LinkedList<CDevice>();
		int roomID = room.getRoomID();
		for( CDevice device : m_CDevices )
			if( device.getRoomID() == roomID )
				ret.add(device);
		return ret;
		}
	
	private CDevice getUnit(Room room)
		{
		int roomID = room.getRoomID();
		for( CDevice device : m_CDevices )
			{
			// Returns the first dental unit or X-ray in the room. Mills (type 4) and PCs are not
			// counted.
			if( device.getDeviceType() == 2 || device.getDeviceType() == 3 )	
				{
				if( device.getRoomID() == roomID )
					return device;
				}		
			}
		return null;
		}
	/**
	 * Round coordinates to nearest ROUND multiple.
	 * @param coord
	 * @return
	 */
	private int round(int coord)
		{
		// Snaps to the nearest multiple of ROUND, and a remainder of 1 or 2 rounds down (ROUND/2 +
		// 1 is 3 in integer math). With ROUND 5, 12 becomes 10 and 13 becomes 15. A negative
		// coordinate gives a negative remainder, so it always takes the first branch, and -3
		// becomes 0.
		int mod = coord % ROUND;
		int ret = 0;
		if( mod == 0 )
			ret = coord;
		else if( mod < ROUND/2 + 1 )
			ret = coord - mod;
		else
			ret = coord + (ROUND-mod);
		return ret;
		}

	private int getNumberPCs(int roomID)
		{
		int n = 0;
		for( CDevice device : m_CDevices )
			{
			if( device.getRoomID() == roomID  && device.getDeviceType() == 1 )
				n++;
			}
		return n;
		}
    
    private void toggleUnitSelection()
    	{
    	CDevice device = getUnit(m_SelectedRoom);
    	if( device == null )
    		return;
    	int unitID = device.getDeviceID();
    	// Units are matched by device ID, and the room's unit is toggled through the shared
    	// controller so all listeners see the change.
    	for( UpdatableUnit unit : m_Units )
    		{
    		if( unit.getUnitID() == unitID )
    			{
				boolean select = !unit.isSelected();
    			UnitSelectionController.setSelected(unit, select, true);
    			return;
    			}
    		}
    	}
    
	/**
	 * Asks for a room name and adds the room to the floorplan and the database.
	 * @param p
	 * @param orientation
	 */
	public void addRoom(Point p, int orientation)
		{
		String name = JOptionPane.showInputDialog(DiagResource.L_ROOM_NAME);
		addRoom(p, orientation, name, true);
		}
	
	public void addRoom(Point p, int orientation, String name, boolean doRepaint)
		{
		// A null name (dialog cancelled) or an empty name adds nothing. Names must be unique
		// within this plan.
		if( name != null && !name.equals("") )
			{
			// Check if room exists
			boolean roomExists = roomExists(name);
			if( roomExists )
				{
				// Show Message Dialog
				JOptionPane.showMessageDialog(this, DiagResource.E_ROOMNAME_ALREADY_EXISTS,
						DiagResource.T_ROOM_EXISTS, JOptionPane.ERROR_MESSAGE);
				return;
				}

			// Create a new room
			Room room = new Room();
			room.setRoomName(name);
			room.setPlanID(m_PlanID);
			room.setLayoutOrientation(orientation);
			// Set coordinates
			room.setX(round(p.x));
			room.setY(round(p.y));
			// Add to database
			room = m_monPoll.addRoom(room);
			// Add room to floorplan image
			if( room != null )
				{
				m_Rooms.add(room);
				if (doRepaint)
					{
					repaint();
					}
				}
			}
		}

	/**
	 * Returns true or false depending on whether this roomname is already taken.
	 *
	 * @param roomname
	 * @return
	 */
	private boolean roomExists(String roomname)
		{
		boolean roomExists = false;
		for( Room r : m_Rooms )
			{
			if( roomname.equals(r.getRoomName()) )
				{
				roomExists = true;
				break;
				}
			}
		return roomExists;
		}

	/**
	 * Rename the selected room.
	 * 
	 */
	private void renameRoom()
		{
		String name = JOptionPane.showInputDialog(DiagResource.L_RENAME_ROOM + " \"" + m_SelectedRoom.getRoomName() + "\":");
		if( name == null || name.equals("") )
			return;
		// Check if room exists
		boolean roomExists = roomExists(name);
		if( roomExists )
			{
			// Show Message Dialog
			JOptionPane.showMessageDialog(this, DiagResource.E_MSG_ROOM_EXISTS,
					                      DiagResource.L_ROOM_EXISTS, JOptionPane.ERROR_MESSAGE);
			return;
			}
		// Set new name and update database
		m_PreviousRoom = new Room(m_SelectedRoom);
		m_SelectedRoom.setRoomName(name);
		m_monPoll.updateRoom(m_PreviousRoom, m_SelectedRoom);
		}

	/**
	 * Toggle orientation of the currently selected room.
	 */
	private void turnRoom()
		{
		// Snapshots the room before the change, because updateRoom receives both the old and the
		// new state.
		m_PreviousRoom = new Room(m_SelectedRoom);
		// Swap layouts 0 and 1, 2 and 3
		if( m_SelectedRoom.getLayoutOrientation() == 1 )
			{
			m_SelectedRoom.setLayoutOrientation(0);
			}
		else if( m_SelectedRoom.getLayoutOrientation() == 0 )
			{
			m_SelectedRoom.setLayoutOrientation(1);
			}
		else if( m_SelectedRoom.getLayoutOrientation() == 3 )
			{
			m_SelectedRoom.setLayoutOrientation(2);
			}
		else if( m_SelectedRoom.getLayoutOrientation() == 2 )
			{
			m_SelectedRoom.setLayoutOrientation(3);
			}
		// Update database
		m_monPoll.updateRoom(m_PreviousRoom, m_SelectedRoom);
		repaint();
		}

	/**
	 * Change the size of the currently selected room.
	 *
	 */
	private void resizeRoom()
		{
		m_PreviousRoom = new Room(m_SelectedRoom);
		// Single rooms (0, 1) grow into double rooms (2, 3)
		if( m_SelectedRoom.getLayoutOrientation() == 1 )
			{
			m_SelectedRoom.setLayoutOrientation(3);
			}
		else if( m_SelectedRoom.getLayoutOrientation() == 0 )
			{
			m_SelectedRoom.setLayoutOrientation(2);
			}
		// Double rooms shrink into single rooms
		else if( m_SelectedRoom.getLayoutOrientation() == 3 )
			{
			// Equipment needs to be removed when deducting room size
			if( getNumberPCs(m_SelectedRoom.getRoomID()) > 1 )
				{
				String msg = DiagResource.T_MSG_UNABLE_TO_DEDUCT;
				JOptionPane.showMessageDialog(this, msg, DiagResource.T_MESSAGE, JOptionPane.INFORMATION_MESSAGE);
				return;
				}

			m_SelectedRoom.setLayoutOrientation(1);
			}
		else if( m_SelectedRoom.getLayoutOrientation() == 2 )
			{
			// Equipment needs to be removed when deducting room size
			if( getNumberPCs(m_SelectedRoom.getRoomID()) > 1 )
				{
				String msg = DiagResource.T_MSG_UNABLE_TO_DEDUCT;
				JOptionPane.showMessageDialog(this, msg, DiagResource.T_MESSAGE, JOptionPane.INFORMATION_MESSAGE);
				return;
				}

			m_SelectedRoom.setLayoutOrientation(0);
			}
		// Update database
		m_monPoll.updateRoom(m_PreviousRoom, m_SelectedRoom);
		repaint();
		}

	/**
	 * Updates database by moving the selected room.
	 *
	 */
	private void moveRoom()
		{
		m_monPoll.updateRoom(m_PreviousRoom, m_SelectedRoom);
		}

	/**
	 * Call for removing the selected room.
	 *
	 */
	private void removeRoom()
		{
		// Equipment is detached first so no device keeps pointing at a room that is being deleted.
		if( getDevices(m_SelectedRoom).size() > 0 )
			removeEquipment();
		Room oldRoom = new Room(m_SelectedRoom);
		// Status 3 marks the room as removed in the update sent to removeRoom. The local list
		// drops it afterwards.
		m_SelectedRoom.setStatus(3);
		// Update database and remove from list 
		m_monPoll.removeRoom(oldRoom, m_SelectedRoom);
		m_Rooms.remove(m_SelectedRoom);
		repaint();
		}
	
	/**
	 * Remove all equipment in selected room.
	 */
	private void removeEquipment()
		{
		// Get devices
		LinkedList<CDevice> equip = getDevices(m_SelectedRoom);
		// Remove each
		for( CDevice device : equip )
			{
			// The copy keeps the old room ID, because the previous state is passed along with the
			// updated device.
			CDevice prev = new CDevice(device);
			// Remove
			m_CDevices.remove(device);
			// Update database
			device.setRoomID(0);
			m_monPoll.removeDeviceFromFloorplan(prev, device);
			}	
		}

	private void addDevice(CDevice dropDevice)
		{
		if( m_DropOverRoom != null )
			{
			// The device is moved by sending the old state and a copy with the new room ID. A
			// non-null result triggers a repaint, but the list refreshes through setDevices or
			// updateDeviceStatus.
			CDevice device = new CDevice(dropDevice);
			device.setRoomID(m_DropOverRoom.getRoomID());
			// Update in database
			dropDevice = m_monPoll.updateDevice(dropDevice, device);
			// Repaint devices
			if( dropDevice != null )
				repaint();
			}
		}


	@Override
	public String getToolTipText(MouseEvent e)
		{
		// Was there a room last time
		if( m_SelectedRoom != null )
			{
			// Room is set
			// Start filling the tooltip buffer
			StringBuffer buffer = new StringBuffer();
			buffer.append("<html><body><table><tr><th>");
			buffer.append(DiagResource.L_ROOM + "<td>" + m_SelectedRoom.getRoomName());
			buffer.append("</table><table>");

			// Variables for tooltip
			String devicename = "";
			String devicestatus = "";
			String deviceType = "";
			String user = "";
			String userstatus = "";
			String patient = "";
			String patientstatus = "";
			String pc = "";
			String alertMessage = "";
			String errorCode = null;
			String errorMsg = null;
			String progress = "";
			String operation = "";
			int operationProgress = -1;

			// Flush times
			String strInstr = "";
			String strAll = "";
			String strSuction = "";

			String unitType = DiagResource.L_UNIT;

			// Order of names: surname firstname or firstname surname
			int order = RxSettings.getGN(51, 0);

			// Get devices in this room
			LinkedList<CDevice> devices = getDevices(m_SelectedRoom);
			// When a room holds several devices of the same kind, the last one in the list fills
			// the tooltip fields.
			for( CDevice device : devices )
				{
					{
					if (device.getDeviceType() == 2)
						unitType = DiagResource.L_DENTAL_UNIT;
					if (device.getDeviceType() == 2 || device.getDeviceType() == 3 || device.getDeviceType() == 4)
						{
						if (device.getDeviceType() == 4)
						{
						operation = device.getDeviceOperation();
						// Keeps only the text before the first colon of a mill operation. The
						// milling line further down depends on this.
						if (operation.contains(":"))
							operation = operation.substring(0, operation.indexOf(":"));
						if(device.getDeviceOperationEndTime() > 0)
							{
							operationProgress = device.getDeviceOperationEndTime();
							}
						}	
						devicename = device.getDeviceName();
						deviceType = GARREREX.getUnitTypeName(device.getDeviceSubType());
						switch( device.getDeviceStatus() )
							{
							case 1:
								devicestatus = DiagResource.STATUS_CONN_LOST;
								break;
							case 2:
								devicestatus = DiagResource.STATUS_OK;
								break;
							case 3:
								devicestatus = DiagResource.STATUS_ERROR;
								errorCode = GARREREX.getDiagnosticCode(Unit.UnitTypes.getDentalUnitTypeByCode(device.getDeviceSubType()), device.getLastErrorCode());
								errorMsg = GARREREX.getDiagnosticText(Unit.UnitTypes.getDentalUnitTypeByCode(device.getDeviceSubType()), device.getLastErrorCode());
								break;
							case 6:
								devicestatus = DiagResource.STATUS_USAGE_ALERT;
								break;
							case 7:
								devicestatus = DiagResource.STATUS_FIRMWARE_UPDATE_IN_PROGRESS;
								progress = Integer.toString(device.getProgressBarValue())+" %";
								break;
							default:
								devicestatus = DiagResource.STATUS_NO_CONN;
								break;
							}

						if( devicestatus.equals(DiagResource.STATUS_USAGE_ALERT) )
							{
							try
								{
								LinkedList<TriggerMessage> msgs = m_monPoll.getTriggerMessage(102, device.getDeviceID());
								if( msgs != null && msgs.size() > 0 )
									{
									// Only show the newest message
									TriggerMessage latestMsg = msgs.getFirst();
									for( TriggerMessage msg : msgs )
										{
										if( msg.m_timestamp > latestMsg.m_timestamp )
											{
											latestMsg = msg;
											}
										}
									alertMessage = latestMsg.m_msgText;
									}
								else
									{
									alertMessage = DiagResource.L_UNKNOWN_MSG;
									}
								}
							catch( Exception ignore )
								{
								alertMessage = DiagResource.L_UNKNOWN_MSG;
								}
							}

						HashMap<Integer, String> flushingTimes = m_monPoll.getFlushTexts(device.getDeviceID());
						if( flushingTimes.containsKey(1) )
							{
							strAll = flushingTimes.get(1);
							}
						if( flushingTimes.containsKey(0) )
							{
							strInstr = flushingTimes.get(0);   
							}
						if( flushingTimes.containsKey(2) )
							{
							strSuction = flushingTimes.get(2);
							}
						continue;
						}

					if( device.getDeviceType() == 1 )
						{
						pc = device.getDeviceName();
						// Get currently logged on user/patient
						CSessionData session = m_monPoll.getSession(device,false);
						if( session != null )
							{
							if( session.m_CUser != null )
								{
								if( order == 0 )
									user = session.m_CUser.getLastName() + " " + session.m_CUser.getFirstName();
								else
									user = session.m_CUser.getFirstName() + " " + session.m_CUser.getLastName();
								userstatus = DiagResource.STATUS_USER_LOGGED_IN;
								}
							if( session.m_CPatient != null )
								{
								if( order == 0 )
									patient = session.m_CPatient.getLastName() + " " + session.m_CPatient.getFirstName();
								else
									patient = session.m_CPatient.getFirstName() + " " + session.m_CPatient.getLastName();
								patientstatus = DiagResource.STATUS_PATIENT_SELECTED;
								}
							}

						continue;
						}
					}
				}
			// Show user/patient/dental unit info
			if( user.trim().length() > 1 )
				{
				buffer.append("<tr><th><div style=\"text-align:left\">");
				buffer.append(ResResource.L_PROVIDER + "<td>" + user + "<td>" + userstatus);
				if( patient.trim().length() > 1 )
					{
					buffer.append("<tr><th><div style=\"text-align:left\">");
					buffer.append(DiagResource.L_PATIENT + "<td>" + patient + "<td>" + patientstatus);
					}
				}
			else if( !pc.equals(""))
				{
				buffer.append("<tr><th><div style=\"text-align:left\">");
				buffer.append(DiagResource.L_ROMEXIS_CLIENT + "<td>" + pc + "<td>" + DiagResource.STATUS_NO_CONN);
				}

			if( devicename.trim().length() > 1 )
				{
				buffer.append("<tr><th><div style=\"text-align:left\">");
				buffer.append(unitType + "<td>" + deviceType + "<tr><td><td>" + devicename + "<td>" + devicestatus);
				if( errorCode != null )
					{
					buffer.append(": " + errorCode);
					}
				if( errorMsg != null )
					{
					// Long diagnostic texts are cut to 30 characters plus an ellipsis to keep the
					// tooltip narrow.
					if (errorMsg.length()>30)
						errorMsg = errorMsg.substring(0,30) + "...";
					
					buffer.append("<tr><th><div style=\"text-align:left\">");
					buffer.append("<td><td>" + errorMsg);
					}
				}

			if( devicestatus.equals(DiagResource.STATUS_USAGE_ALERT) )
				{
				buffer.append("</table><table><tr><th><div style=\"text-align:left\">");
				buffer.append(DiagResource.L_ALERT_MSG + "<td>" + alertMessage);
				}

			if( devicestatus.equals(DiagResource.STATUS_FIRMWARE_UPDATE_IN_PROGRESS) )
				{
				buffer.append("</table><table><tr><th><div style=\"text-align:left\">");
				buffer.append(DiagResource.L_STATUS + "<td>" + progress);
				}

			if( !"".equals(strAll) )
				{
				buffer.append("<tr><th><div style=\"text-align:left\">");
				buffer.append("<td>" + DiagResource.L_WATERLINE_CLEANING + "<td>" + strAll);
				}
			if( !"".equals(strInstr) )
				{
				buffer.append("<tr><th><div style=\"text-align:left\">");
				buffer.append("<td>" + DiagResource.L_INSTR_FLUSH + "<td>" + strInstr);
				}
			if( !"".equals(strSuction) )
				{
				buffer.append("<tr><th><div style=\"text-align:left\">");
				buffer.append("<td>" + DiagResource.L_SUCTION_CLEANING + "<td>" + strSuction);
				}

			// Compares references, not contents. The milling line therefore rests on contains()
			// and appears only when the text holds "Milling".
			if(( operation != "" ) && ( operation.contains("Milling")))
				{
				buffer.append("<tr><th><div style=\"text-align:left\">");
				buffer.append("<td>" + operation + "");
				buffer.append("<tr><th><div style=\"text-align:left\">");
				if( operationProgress>0 )
					buffer.append("<td>" + DiagResource.L_ESTIMATED_COMPLETION_TIME + ": " + RxTimeTools.formatTime(operationProgress) );
				}
			buffer.append("</html>");
			return buffer.toString();
			}

		// If no room present do not show tooltip
		return null;
		}

	/**
	 * Limits per room: one dental unit, one X-ray, one PC in a single room (layouts 0 and 1), and
	 * two PCs in a double room (layouts 2 and 3). Other types are always accepted. Requires
	 * m_DropOverRoom to be set.
	 */
	private boolean isDropAcceptable(int type)
		{
		// Get devices in this room
		LinkedList<CDevice> devices = getDevices(m_DropOverRoom);
		int n = 0;
		for( CDevice device : devices )
			{
			if( device.getDeviceType() == type )
				n++;
			}
		// If dropped type is Unit and there is already a unit
		if( type == 2 && n > 0 )
			return false;
		// If dropped type is PC
		if( type == 1 )
			{
			int roomSize;
			// Determine the roomsize
			int layout = m_DropOverRoom.getLayoutOrientation();
			// roomSize is just a class marker, where 2 means single and 3 means double. Its value
			// is not a device count.
			if( layout == 1 || layout == 0 )
				roomSize = 2;
			else
				roomSize = 3;
			// Determine acceptability by dropping over single room with a PC
			if( roomSize == 2 && n > 0 )
				return false;
			// Determine acceptability by dropping over double room with 2 PCs
			if( roomSize == 3 && n > 1 )
				return false;
			}
		// If dropped type is Xray and there is already an Xray
		if( type == 3 && n > 0 )
			return false;

		// Device can be accepted
		return true;
		}

	class DropListener implements DropTargetListener
		{
		CDevice m_Device;
		int m_Type;

		@Override
		public void dragEnter(DropTargetDragEvent e)
			{
			Transferable t = e.getTransferable();
			try
				{
				Object data = t.getTransferData(DataFlavor.stringFlavor);
				// The payload is read with stringFlavor but cast to CDevice. If the cast fails,
				// the exception is logged, and m_Device and m_Type keep their values from the
				// previous drag.
				m_Device = (CDevice) data;
				m_Type = m_Device.getDeviceType();
				}
			catch( Exception ex )
				{
				ex.printStackTrace();
				RxLogWriter.writeLogMsg("RxClientResource FloorPlan: Failed to drag and drop" + ex, true);
				}
			}

		@Override
		public void dragOver(DropTargetDragEvent e)
			{
			// Types 5 and 6 are rooms being dropped
			if( m_Type != 6 && m_Type != 5 )
				dropOverRoom(e.getLocation());
			}

		@Override
		public void dropActionChanged(DropTargetDragEvent e)
			{
			}

		@Override
		public void dragExit(DropTargetEvent e)
			{
			}

		@Override
		public void drop(DropTargetDropEvent e)
			{
			// Get drop location
			Point p = e.getLocation();
			// Indicates a room was dropped
			if( m_Type == 5 )
				{
				// Type 5 creates a room with orientation 0 and type 6 one with orientation 1.
				// addRoom asks for a name, and cancelling still completes the drop as successful.
				e.acceptDrop(DnDConstants.ACTION_MOVE);
				// Add room to panel and save in DB
				addRoom(p, 0);
				e.dropComplete(true);
				}
			else if( m_Type == 6 )
				{
				e.acceptDrop(DnDConstants.ACTION_MOVE);
				// Add room to panel and save in DB
				addRoom(p, 1);
				e.dropComplete(true);
				}
			// Indicates a unit was dropped
			else // m_Type is some other type of device
				{
				// If the device is dropped on an existing room, it is only attached when
				// isDropAcceptable allows it. The drop is still accepted, and the result is
				// reported through dropComplete.
				if( m_DropOverRoom != null )
					{
					// Accept drop and let parent know
					e.acceptDrop(DnDConstants.ACTION_MOVE);
					boolean b = isDropAcceptable(m_Type);
					if( b )
						{
						addDevice(m_Device);
						}
					e.dropComplete(b);
					}
				else // m_DropOverRoom == null, create a room named after the device
					{
					// Add room to panel and save in DB
					addRoom(p, 0, m_Device.getDeviceName(), false);
					// The room is looked up at the drop point, not at the snapped centre that
					// addRoom stored. The hit test still finds it because rounding moves the
					// centre by at most 2 pixels.
					Room room = getRoom(p);
					if( room != null )
						{
						m_DropOverRoom = room;
						dropOverRoom(e.getLocation());
						// Accept drop and let parent know
						e.acceptDrop(DnDConstants.ACTION_MOVE);
						// The room was only just created, so it holds no devices. The check uses
						// type 0, which matches none of the type rules, so it always returns true.
						boolean b = isDropAcceptable(0);
						if( b )
							{
							addDevice(m_Device);
							}
						e.dropComplete(b);
						}
					else
						{
						// No room was created
						e.dropComplete(true);
						}
					// Show popup menu with room information
					m_SelectedRoom = room;
					// The title uses the device name, which the new room was also given.
					m_PopupMenuTitle.setText(DiagResource.L_ROOM + ": " + m_Device.getDeviceName());
					m_PopupMenu.show(FloorPlan.this, e.getLocation().x, e.getLocation().y);
					}
				}
			// Cleared after every drop, whatever its outcome, so the next drag starts with no room
			// highlighted.
			m_DropOverRoom = null;
			}
		}

	/**
	 * Is this point on the map?
	 * @param p
	 * @return
	 */
	private boolean isPositionOnMap(Point p)
		{
		// Get bounds of map
		Rectangle bounds = getBounds();
		// Make sure the room has not been moved outside the map
		if( p.x< 0 || p.y < 0 )
			return false;
		if( p.x > bounds.getWidth() || p.y > bounds.getHeight() )
			return false;
		return true;
		}

	/**
	 * Is this position on the map?
	 * @param x
	 * @param y
	 * @return
	 */
	private boolean isPositionOnMap(int x, int y)
		{
		return isPositionOnMap(new Point(x, y));
		}

	class MapSelector extends MouseAdapter implements MouseMotionListener
	{
	@Override
	public void mouseClicked(MouseEvent e)
		{
		// Get location and select room
		if (selectRoom(e.getPoint()))
		    {
			if( m_Mode == MODE_NORMAL && e.getClickCount() > 1 )
			    {
                boolean hasRights = m_monPoll.userHasRightsForRoom(m_monPoll.getUser(), m_SelectedRoom);
                // Entering a room on double-click needs room rights for the current user. Without
                // them the click only selects the room.
                if (hasRights)
                    {
                    // Fire event to master panel
                    fireEnterRoomEvent();
                    }
			    }
			else if (m_Mode == MODE_SOFTWARE || m_Mode == MODE_SETTINGS)
		    	{
		    	toggleUnitSelection();	
				}
		    }
		else // click outside any room icon
			{
			// A double-click on empty map space asks the parent panel to return to the normal
			// view.
			if (e.getClickCount() > 1)
				{
				m_parentPanel.returnNormalView();
				}
			}
		}

	@Override
	public void mousePressed(MouseEvent e)
		{
		// Every press updates the selection, so m_PreviousRoom below snapshots the room under the
		// pointer. mouseReleased compares against this snapshot to decide whether the room moved.
		selectRoom(e.getPoint());

		// If in layout mode and a room is selected
		if( m_Mode == MODE_LAYOUT && m_SelectedRoom != null )
			{
			// Show popup menu
			maybeShowPopup(e);

			// Remember previous room coordinates
			m_PreviousRoom = new Room(m_SelectedRoom);
			}
		}
	
	@Override
	public void mouseReleased(MouseEvent e)
		{
		// If in layout mode and a room is selected
		if( m_Mode == MODE_LAYOUT && m_SelectedRoom != null )
			{
			// Show popup menu
			maybeShowPopup(e);

			// Was the room moved
			Point p = e.getPoint();
			// Make sure room was moved
			if( m_SelectedRoom.getX() == m_PreviousRoom.getX() &&
				m_SelectedRoom.getY() == m_PreviousRoom.getY() )
				{
				// Do nothing
				}
			else if( isPositionOnMap(p) )
				{
				// Room is not outside image - update DB
				moveRoom();
				}
	
			}
		else if( m_SelectedRoom != null && e.isPopupTrigger() )
			{
			// Popup trigger outside layout mode
			final Room selectedRoom = m_SelectedRoom;
			final CUser curUser = m_monPoll.getUser();

			// Create popup menu
			JPopupMenu menu = new JPopupMenu();

			// Title
			JMenuItem title = new JMenuItem(m_SelectedRoom.getRoomName());
			title.setEnabled(false);
			menu.add(title);
			// Separator
			menu.addSeparator();

			// View device monitoring menu item
			JMenuItem dev = new JMenuItem(DiagResource.L_MENU_VIEW_DEV_MON);
			dev.addActionListener(new ActionListener()
				{
				@Override
				public void actionPerformed(ActionEvent ae)
					{
					// Selected room needs to be room for popup menu
					m_SelectedRoom = selectedRoom;
					// Fire event to master panel
					fireEnterRoomEvent();
					}
				});
			menu.add(dev);
			boolean enabled = m_monPoll.userHasRightsForRoom(curUser, selectedRoom);
			dev.setEnabled(enabled);

			// View summary menu item
			JMenuItem devSum = new JMenuItem(DiagResource.L_MENU_VIEW_SUMMARY);
			devSum.addActionListener(new ActionListener()
				{
				@Override
				public void actionPerformed(ActionEvent ae)
					{
					// Selected room needs to be room for popup menu
					m_SelectedRoom = selectedRoom;
					// Fire event to master panel
					fireEnterSummaryEvent();
					}
				});
			menu.add(devSum);
			// Permission 143 controls the summary view and 41 controls resetting alerts. With no
			// current user, both items are disabled.
			boolean enabledSumm = curUser != null ? curUser.hasPermission(143) : false;
			devSum.setEnabled(enabledSumm);

			// Find alarm icons to clear
			LinkedList<CDevice> devices = getDevices(selectedRoom);
			for( CDevice device : devices )
				{
				// Status 6 is the usage alert, and each alerting device gets its own reset item.
				if( device.getDeviceStatus() == 6 )
					{
					// Selected device needs to be local variable
					final CDevice alertDev = device;
					// Unit usage alert needs to be cleared in database
					JMenuItem removeAlerts = new JMenuItem(DiagResource.L_MENU_RESET_ALERT);
					removeAlerts.addActionListener(new ActionListener()
						{
						@Override
						public void actionPerformed(ActionEvent ae)
							{
							try
								{	
								m_monPoll.removeTriggerAlerts(102, alertDev.getDeviceID());
								}
							catch( Exception ex )
								{
								RxLogWriter.writeLogMsg("FloorPlan: exception while resetting usage alert.", ex);
								}
							}
						});
					// Separator
					menu.addSeparator();

					menu.add(removeAlerts);

					enabled = curUser != null ? curUser.hasPermission(41) : false;
					removeAlerts.setEnabled(enabled);
					}
				}

			// Show menu
			menu.show(e.getComponent(), e.getX(), e.getY());
			}
		}

	@Override
	public void mouseMoved(MouseEvent e)
		{
		// If popupMenu is not visible
		if( !m_PopupMenu.isVisible() )
			{
			// The selection follows the pointer only while the layout popup is hidden, so a popup
			// action acts on the room it was opened for.
			selectRoom(e.getPoint());
			}
		}
	
	@Override
	public void mouseDragged(MouseEvent e)
		{
		Point p = e.getPoint();
		// We are only interested in dragging rooms in layout mode
		if( m_Mode == MODE_LAYOUT && m_SelectedRoom != null )
			{
			// Nothing to do if the pointer is at the room center
			if( m_SelectedRoom.getX() == p.getX() &&
				m_SelectedRoom.getY() == p.getY() )
				{
				return;
				}

			// Get room coordinates
			IconFactory.IconType iconType =
					m_showModernIcons ? IconFactory.IconType.LARGE_MODERN : IconFactory.IconType.SMALL_ICON;

			int w = IconFactory.getRoomWidth(m_SelectedRoom.getLayoutOrientation(), iconType)/2;
			int h = IconFactory.getRoomHeight(m_SelectedRoom.getLayoutOrientation(), iconType)/2;
			// The icon's bounding box is centred on the pointer. Both corners must lie on the map,
			// otherwise the move is ignored, so an icon never crosses the edge.
			int xMin = e.getX() - w;
			int yMin = e.getY() - h;
			int xMax = e.getX() + w;
			int yMax = e.getY() + h;
			if( isPositionOnMap(xMin, yMin) && isPositionOnMap(xMax, yMax) )
				{
				// Room is not outside image - update coordinates
				m_SelectedRoom.setX(round(e.getX()));
				m_SelectedRoom.setY(round(e.getY()));
				repaint();
				}
			}
		}

	private void maybeShowPopup(MouseEvent e)
		{
		// Show popup menu if this is a platform-specific popup trigger event
		if( e.isPopupTrigger() )
			{
			// Get the name of the room that we are clicking
			String roomname = getRoom(e.getPoint()).getRoomName();
			// Update Popup menu
			m_PopupMenuTitle.setText(DiagResource.L_ROOM + ": " + roomname);
			// Show popup menu
			m_PopupMenu.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}

	class PopupActionListener implements ActionListener
		{
		public void actionPerformed(ActionEvent e)
			{
			if( m_SelectedRoom != null )
				{
				// Menu items are told apart by their localized label text. A new item must
				// therefore use a label that differs from the existing ones, ignoring case.
				if( e.getActionCommand().equalsIgnoreCase(DiagResource.L_RENAME_ROOM) )
					{
					// Show input dialog and set new name
					renameRoom();
					}
				else if( e.getActionCommand().equalsIgnoreCase(DiagResource.L_SWITCH_ROOM_ORIENTATION) )
					{
					// Toggle orientation of the currently selected room
					turnRoom();
					}
				else if( e.getActionCommand().equalsIgnoreCase(DiagResource.L_SWITCH_ROOM_SIZE) )
					{
					// Change size of the currently selected room
					resizeRoom();
					}
				else if( e.getActionCommand().equalsIgnoreCase(DiagResource.L_REMOVE_EQUIPMENT) )
					{
					// Remove all equipment in selected room
					removeEquipment();
					}
				else if( e.getActionCommand().equalsIgnoreCase(DiagResource.L_REMOVE_ROOM) )
					{
					removeRoom();
					}
				}
			}
		}
	}
