/*
 * Renders each list row as a panel of two labels: devices show their name, IP address and a status
 * icon from IconFactory, and groups show the group name with a folder icon. One panel is shared
 * and returned for every cell, so each call resets the border, icon and texts before filling them.
 * Background and foreground come from the list's selection state.
 */
package vallanix.monitoring;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

import belsatec.res.ResBase;

import vallanix.module.DiagnosticsModule;

import solmetra.types.CDevice;

class ListItemRenderer extends DefaultListCellRenderer
{
  
    JPanel m_panel;
    JLabel m_nameLabel;
    JLabel m_ipLabel;

    /**
     * Loaded once per renderer and reused for every group row.
     */
    final javax.swing.Icon GROUP_ICON = ResBase.loadIcon("i_folder_expanded.png");
    javax.swing.border.Border m_border;
    
    boolean m_useModernIcons = false;
    

    /**
     * Constructor
     */
    public ListItemRenderer()
    {
        super();

        setOpaque(true);
        
        // Read once here, so the icon style for all rows follows this flag for the renderer's
        // whole lifetime.
        m_useModernIcons = DiagnosticsModule.showModernIcons();

        java.awt.LayoutManager layout = new GridLayout(1, 3);
        m_panel = new JPanel(layout);
        m_panel.setBorder(BorderFactory.createEmptyBorder( 1, 1, 1, 1 ));
        m_nameLabel = new JLabel();
        m_ipLabel = new JLabel();
        m_panel.add(m_nameLabel);
        m_panel.add(m_ipLabel);

        setHorizontalAlignment(JLabel.LEFT);
        setVerticalAlignment(JLabel.CENTER);
    }

    /**
     * Returns m_panel instead of this label, so the label settings made in the constructor do not
     * affect what is painted. A value that is not a ListItem yields an empty row that shows only
     * the background colour.
     */
    @Override
    public java.awt.Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        if (isSelected)
        {
            m_panel.setBackground(list.getSelectionBackground());
            m_panel.setForeground(list.getSelectionForeground());
        }
        else
        {
            m_panel.setBackground(list.getBackground());
            m_panel.setForeground(list.getForeground());
        }
        
        m_panel.setBorder(null);
        m_nameLabel.setIcon(null);
        
        m_nameLabel.setText("");
        m_ipLabel.setText("");
        
        IconFactory.IconType iconType = (m_useModernIcons) ? IconFactory.IconType.SMALL_MODERN_LIGHT: IconFactory.IconType.SMALL_ICON; 
        
        if(value instanceof ListItem)
        {
            ListItem item = (ListItem)value;
            if(item.isDeviceItem())
            {
                CDevice cdev = item.m_device;
                m_nameLabel.setText(cdev.getDeviceName());
                m_ipLabel.setText(cdev.getIpAddress());
                Icon icon = IconFactory.createUnitIcon(cdev.getDeviceStatus(), iconType);
                m_nameLabel.setIcon(icon);
            }
            else 
            {
                // group item
                m_nameLabel.setText(item.m_group.getGroupName());
                m_nameLabel.setIcon(GROUP_ICON);
                m_panel.setBorder( m_border );
            }
        }
        
        return m_panel;
    }
}
