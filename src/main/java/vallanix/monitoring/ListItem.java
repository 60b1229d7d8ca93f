/*
 * Wraps either a device or a device group for display in a list; the m_isDevice flag, not which
 * field is set, decides the kind. A device item belongs to a group only when it was created with a
 * non-null group, so the single-device constructor never yields one.
 */
package vallanix.monitoring;

import solmetra.types.CDevice;
import solmetra.typesg.DeviceGroup;

class ListItem
{
  protected DeviceGroup m_group;
  protected CDevice m_device;
  private boolean m_isDevice = false;
  
  public ListItem( boolean isDevice, DeviceGroup group, CDevice cdev )
  {
    m_isDevice = isDevice;
    m_device = cdev;
    m_group = group;
  }
  
  public ListItem( CDevice cdev )
  {
    m_isDevice = true;
    m_device = cdev;
  }
  
  public ListItem( DeviceGroup group )
  {
    m_isDevice = false;
    m_group = group;
  }
  
  public boolean isDeviceItem()
  {
    return m_isDevice;
  }
  
  public boolean belongsToGroup()
  {
    if( isDeviceItem() )
    {
      if( m_group != null )
        return true;
      else
        return false;
    }
    return false;
  }
  
}
