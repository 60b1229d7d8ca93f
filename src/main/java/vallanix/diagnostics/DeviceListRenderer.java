/*
 * Draws each JList entry by reusing this one label: it takes selection or panel colours from
 * UIManager, then sets the text from whichever of Device, CDevice, Room, String or DeviceGroup the
 * value is, and adds a small status icon for a CDevice whose status is nonzero.
 */
package vallanix.diagnostics;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

import vallanix.monitoring.IconFactory;

import solmetra.types.CDevice;
import solmetra.typesg.Device;
import solmetra.typesg.DeviceGroup;
import solmetra.typesg.Room;

/**
 * The Class DeviceListRenderer is a renderer for showing device name in JList.
 */
public class DeviceListRenderer extends JLabel implements ListCellRenderer {
  
  /**
   * Instantiates a new device list renderer.
   */
  public DeviceListRenderer() {
    super();
    // Without opaque the background colour set per cell would not be painted, since a JLabel is
    // transparent by default.
    setOpaque(true);
  }
  
  /* (non-Javadoc)
   * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList,
   * java.lang.Object, int, boolean, boolean)
   */
  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    if (isSelected) {
      setBackground(UIManager.getColor("List.selectionBackground"));
      setForeground(UIManager.getColor("List.selectionForeground"));
    } else {
      setBackground(UIManager.getColor("Panel.background"));
      setForeground(UIManager.getColor("List.foreground"));
    }
    // The same label draws every cell, so the icon left by the previous cell must be cleared
    // before the type checks.
    setIcon(null);
    if (value instanceof Device) {
      setText(((Device) value).getDeviceName());
    } else if (value instanceof CDevice) {
      setText(((CDevice) value).getDeviceName());
      if (((CDevice) value).getDeviceStatus() != 0) {
        setIcon(IconFactory.getDeviceIcon(((CDevice) value), IconFactory.IconType.SMALL_ICON));
  
      }
    } else if (value instanceof Room) {
      setText(((Room) value).getRoomName());
    } else if (value instanceof String) {
      setText((String) value);
    } else if (value instanceof DeviceGroup) {
      DeviceGroup group = ((DeviceGroup) value);
      // A group named Lab, for example, is shown as "[ Lab ]".
      setText("[ " + group.getGroupName() + " ]");
    }
    
    return this;
  }
}
