/*
 * Shows a palette of draggable labels: two room templates (types 5 and 6) in the first column,
 * then one label per device placed in a PC, unit, X-ray or mill column by device type 1 to 4.
 * setDevices sorts the given list and rebuilds every device label, and updateDeviceStatus
 * refreshes the status icons of labels that are already shown. Each label gets a drag gesture
 * recognizer with this panel as listener, and a drag carries the label's device. A successful drop
 * removes the dragged device's label and its entry in m_Devices, while a popup on a label asks the
 * poll to inactivate the device and then rebuilds the labels.
 */
package vallanix.monitoring;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;

import vallanix.module.DiagnosticsModule;
import vallanix.res.DiagResource;
import vallanix.tools.DeviceComparator;

import ralradex.tools.RxLogWriter;

import solmetra.types.CDevice;

public class DragSourcePanel extends RxPanel implements
		DragSourceListener, DragGestureListener
{
	
	protected DraggableLabel m_RoomVertical;
	protected DraggableLabel m_RoomHorizontal;
	protected JToggleButton m_ConfigButton;
	
	protected DragSource m_DragSource;
	/**
	 * Holds only the labels created by addDevice; the two room templates are never in it, so
	 * clearLabels leaves them in place.
	 */
	protected LinkedList<DraggableLabel> m_Labels;
	/**
	 * Null until setDevices is first called. It is the caller's list itself, so sorting, drops and
	 * inactivation change that list.
	 */
	protected LinkedList<CDevice> m_Devices;
	
	protected ActionListener m_actionListener = null;	

	protected JPanel m_RoomPanel;
	protected JPanel m_UnitPanel;
	protected JPanel m_PCPanel;
	protected JPanel m_XRAYPanel;
	protected JPanel m_MillPanel;
  
	private MonitoringPoll m_poll;
	
	private final Color BG_COLOR = Color.WHITE;
	private boolean m_showModernIcons = false;
	
	public DragSourcePanel(MonitoringPoll poll)
	{
		super(0, null);
		
		m_poll = poll;
		// Must be read before the labels are built below, because DraggableLabel.updateIcon reads
		// this flag while each label is constructed.
		m_showModernIcons = DiagnosticsModule.showModernIcons();
		setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
		
		m_RoomPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_UnitPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_PCPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_XRAYPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_MillPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		m_RoomPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		m_UnitPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		m_PCPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		m_XRAYPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		m_MillPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		
		m_RoomPanel.setBackground(BG_COLOR);
		m_UnitPanel.setBackground(BG_COLOR);
		m_PCPanel.setBackground(BG_COLOR);
		m_XRAYPanel.setBackground(BG_COLOR);
		m_MillPanel.setBackground(BG_COLOR);

		// Template labels get a fresh CDevice of type 5 or 6 that is not part of m_Devices.
		m_RoomVertical = new DraggableLabel(5);
		m_RoomHorizontal = new DraggableLabel(6);
    m_RoomPanel.add(m_RoomVertical);
	m_RoomPanel.add(PanelFactory.createFillerY());
	m_RoomPanel.add(m_RoomHorizontal);
		
		m_Labels = new LinkedList<DraggableLabel>();
		
		
		m_DragSource = DragSource.getDefaultDragSource();
		// Templates use ACTION_COPY and device labels use ACTION_MOVE; both report back to this
		// panel.
		m_DragSource.createDefaultDragGestureRecognizer(m_RoomVertical, 
				DnDConstants.ACTION_COPY, this);
		m_DragSource.createDefaultDragGestureRecognizer(m_RoomHorizontal, 
				DnDConstants.ACTION_COPY, this);
		// Column order from left to right is room, PC, unit, X-ray, mill, with two horizontal
		// fillers between neighbouring columns.
		add(m_RoomPanel);
		add(PanelFactory.createFillerX());
		add(PanelFactory.createFillerX());
		add(m_PCPanel);
		add(PanelFactory.createFillerX());
		add(PanelFactory.createFillerX());
		add(m_UnitPanel);
		add(PanelFactory.createFillerX());
		add(PanelFactory.createFillerX());
		add(m_XRAYPanel);
		add(PanelFactory.createFillerX());
		add(PanelFactory.createFillerX());
		add(m_MillPanel);
		
		setBackground(BG_COLOR);
	}
	
	public LinkedList<CDevice> getDevices() {
		return m_Devices;
	}
	
	public void setDevices(LinkedList<CDevice> devices)
	{
		m_Devices = devices;
		// Old labels must go before the sort and re-add; otherwise every call would leave
		// duplicate labels in the columns.
		clearLabels();
		// Sorts in place, so labels within each column follow DeviceComparator order.
		Collections.sort(m_Devices, new DeviceComparator());
		for(CDevice device: m_Devices) {
			addDevice(device);
		}
		repaint();    
	}
	
	/**
	 * Call this to update devices status.
	 *  
	 * @param cdevices list of CDevice containing only current devices
	 */
	public void updateDeviceStatus(LinkedList<CDevice> cdevices)
	{
		// Status updates that arrive before any device list has been set are ignored.
		if(m_Devices == null) {
			return;
		}
		
		// Matches devices by ID in a nested scan. Incoming devices with no stored match are
		// skipped, and break stops after the first stored device with that ID.
		for(CDevice newStatusDev : cdevices) {
			for(CDevice oldStatusDev : m_Devices) {
				if(oldStatusDev.getDeviceID() == newStatusDev.getDeviceID()) {
					
					// Status is read from the incoming device before cloneStatus runs, and that
					// value is the one pushed to the label.
					int newStatus = newStatusDev.getDeviceStatus();
					oldStatusDev.cloneStatus(newStatusDev);
					DraggableLabel label = findLabel(newStatusDev);
					if(label != null) {
						label.updateStatus(newStatus);
					}
					break;
				}
			}
		}
		repaint();
	}
	
	/**
	 * Linear search by device ID. Returns null for a null device or when no label matches, and
	 * skips labels whose device is null.
	 */
	private DraggableLabel findLabel(CDevice cdevice)
	{
		if(cdevice == null || m_Labels == null) {
			return null;
		}
		
		for(DraggableLabel label : m_Labels) {
			CDevice labelDev = label.getDevice();
			if(labelDev == null) {
				continue;
			}
			if(labelDev.getDeviceID() == cdevice.getDeviceID()) {
				return label;
			}
		}
		return null;
	}
	
	/**
	 * Removes all device labels from their panels.
	 */
	private void clearLabels()
	{
		for(DraggableLabel label: m_Labels) {
			
			int type = label.getType();
			
            // Labels whose type is outside 1 to 4 sit in no column, so nothing is removed for
            // them, but they are still dropped from m_Labels.
            if(type == 1) {
            	m_PCPanel.remove(label);
            }
			else if(type == 2) {
				m_UnitPanel.remove(label);
			}
			else if(type == 3) {
				m_XRAYPanel.remove(label);
			}
			else if(type == 4) {
				m_MillPanel.remove(label);
			}
		}
		m_Labels.clear();
	}
	
	/**
	 * Registers the label and places it in its column, but does not add the device to m_Devices. A
	 * type outside 1 to 4 leaves the label in m_Labels without showing it.
	 */
	public void addDevice(CDevice device)
	{
		DraggableLabel label = new DraggableLabel(device);
		m_Labels.add(label);
        
        int type = device.getDeviceType();
        
        if(type == 1) {
        	m_PCPanel.add(label);
        }
        else if(type == 2) {
        	m_UnitPanel.add(label);
        }
		else if(type == 3) {
			m_XRAYPanel.add(label);
		}
		else if(type == 4) {
			m_MillPanel.add(label);
		}
        m_DragSource.createDefaultDragGestureRecognizer(label,
        		DnDConstants.ACTION_MOVE, this);
        revalidate();
	}
	
	/**
	 * Label bound to one CDevice; its cursor comes from the device type and its icon from type or
	 * status.
	 */
	class DraggableLabel extends JLabel
	{
		
		Cursor m_DragCursor;
		ImageIcon m_ImageIcon;
		CDevice m_Device;
		
		public DraggableLabel(int type)
		{
			m_Device = new CDevice();
			m_Device.setDeviceType(type);
			if(type == 6 || 
					type == 5) {
				m_Device.setDeviceName(DiagResource.L_CREATE_ROOM);
			}
			else {
				m_Device.setDeviceName("Unknown device");
			}
			
			setAlignmentY(Component.CENTER_ALIGNMENT);
			
			init();
		}
		
		public DraggableLabel(CDevice device)
		{
			m_Device = device;			
			init();
		}
		
		/**
		 * m_Device must be set before this runs. Template labels also get the popup listener.
		 */
		void init()
		{
			m_DragCursor = IconFactory.getCursor(m_Device.getDeviceType());
			setText(m_Device.getDeviceName());			
			addMouseListener(new DeviceLabelMouseListener(this));
			updateIcon();
		}
		
		/**
		 * Stores the new status on the label's device first so that updateIcon builds the icon
		 * from it.
		 */
		public void updateStatus(int newStatus)
		{
			m_Device.setDeviceStatus(newStatus);
			updateIcon();
			repaint();
		}
		
		private void updateIcon()
		{
			int type = m_Device.getDeviceType();
			IconFactory.IconType iconType = m_showModernIcons ? IconFactory.IconType.SMALL_MODERN_LIGHT : IconFactory.IconType.SMALL_ICON;
			// room templates (5 and 6) use a plain type icon, devices a status icon
			if(type == 6 || 
					type == 5) {
				m_ImageIcon = IconFactory.getIcon(type, iconType);
			}
			else {
				m_ImageIcon = IconFactory.getDeviceIcon(m_Device, iconType);
			}
			
			setIcon(m_ImageIcon);
		}
		
		/**
		 * Returning the type cursor makes it both the hover cursor and the cursor passed to
		 * startDrag.
		 */
		@Override
		public Cursor getCursor() {
			return m_DragCursor;
		}
		
		public CDevice getDevice() {
			return m_Device;
		}

		public int getType() {
			return m_Device.getDeviceType();
		}
		
		public ImageIcon getImageIcon() {
			return m_ImageIcon;
		}
	};
	
	/**
	 * These four drag feedback callbacks are required by DragSourceListener and do nothing here.
	 */
	@Override
	public void dragEnter(DragSourceDragEvent dsde) {
		
	}

	@Override
	public void dragOver(DragSourceDragEvent dsde) {
		
	}

	@Override
	public void dropActionChanged(DragSourceDragEvent dsde) {
		
	}

	@Override
	public void dragExit(DragSourceEvent dse) {		
		
	}

	@Override
	public void dragDropEnd(DragSourceDropEvent e) {
		
		// Failed or cancelled drops leave everything unchanged.
		if(e.getDropSuccess()) {
			DraggableLabel label = 
				(DraggableLabel)e.getDragSourceContext().getComponent();
			// A template of type 5 or 6 matches no branch, and its device is not in m_Devices, so
			// templates stay in the palette after a drop.
			int type = label.getType();
			
			if(type == 1) {
				m_PCPanel.remove(label);
            }
            else if(type == 2) {
            	m_UnitPanel.remove(label);
            }
			else if(type == 3) {
            	m_XRAYPanel.remove(label);	
            }
			else if(type == 4) {
            	m_MillPanel.remove(label);
            }
			
			// LinkedList.remove(Object) matches by equals, not by the device ID comparison used
			// elsewhere.
			m_Devices.remove(label.getDevice());
			m_Labels.remove(label);
			revalidate();
			repaint();
		}
	}
	
	/**
	 * The popup check runs on click, press and release because platforms report the popup trigger
	 * on different mouse events.
	 */
	class DeviceLabelMouseListener extends MouseAdapter 
	{
		private DraggableLabel m_label;
		public DeviceLabelMouseListener(DraggableLabel label) {
			m_label = label;
		}
		
		@Override
		public void mouseClicked(MouseEvent e) {
			maybeShowPopup(e);
		}

		@Override
		public void mousePressed(MouseEvent e) {
			maybeShowPopup(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			maybeShowPopup(e);
		}

		private void maybeShowPopup(MouseEvent e) {
			
			if (e.isPopupTrigger()) {
				
				if( m_label == null ) return;
				final CDevice inactivateThis = m_label.getDevice();
				if(inactivateThis != null) {
					JPopupMenu m_PopupMenu = new JPopupMenu();
					JMenuItem item = new JMenuItem(DiagResource.L_INACTIVATE + " " 
							+ inactivateThis.getDeviceName());
					item.addActionListener(
							new ActionListener() {
								public void actionPerformed(ActionEvent e) {
									inactivateDevice(inactivateThis);
								}
							});
					m_PopupMenu.add(item);
				    m_PopupMenu.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		}
	}

	private void inactivateDevice(CDevice oldCDev) {
		if(oldCDev == null) {
			return;
		}
		// When the poll reports failure, nothing is changed.
		boolean success = m_poll.inactivateDevice(oldCDev);
		if(success) {
			// The iterator removal avoids modifying the list during a for-each, and it removes
			// only the first device with that ID.
			for(ListIterator<CDevice> itr = m_Devices.listIterator(); itr.hasNext();) {
				CDevice cd = itr.next();
				if(cd.getDeviceID() == oldCDev.getDeviceID()) {
					itr.remove();
					break;
				}
			}
			// Rebuilds every label from the shortened, re-sorted list.
			setDevices(m_Devices);
		}
	}

	@Override
	public void dragGestureRecognized(DragGestureEvent e) {
		try {
			// Only DraggableLabels have recognizers registered with this panel, so the cast holds
			// for gestures that come from them.
			DraggableLabel label = (DraggableLabel)e.getComponent();
			Transferable t = new DeviceTransferable(label.getDevice()); 
			// startDrag can throw, for example when a drag is already in progress. The catch logs
			// the failure, and no drag starts.
			m_DragSource.startDrag(e, label.getCursor(), t, this);
		} catch (Exception ex) {
			ex.printStackTrace();
			RxLogWriter.writeLogMsg("RxClientResource DragSourcePanel: " +
					"Failed to drag and drop" + ex, true);
		}
	}
}
