/*
 * Shows firmware update progress for devices as a tree table, refreshed every two seconds by a
 * Swing timer that calls actionPerformed on this panel. Each refresh reads the device list from
 * the MonitoringPoll and picks the devices that are updating or have a recorded progress. For each
 * one it finds or creates a UnitNode by device name under a hidden root, with one child node per
 * sub-device. The table model reads node columns through the getter names set in createUI, and the
 * custom renderers take the label, icon and progress bar from the node on each row. A clear button
 * empties the tree, and a check box decides whether older updates are still shown.
 */
package vallanix.monitoring.firmware_update;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.Timer;
import javax.swing.table.DefaultTableCellRenderer;

import belsatec.ui.jtreetable.DynamicTreeTableModel;
import belsatec.ui.jtreetable.TreeTableModel;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;

import vallanix.monitoring.IconFactory;
import vallanix.monitoring.MonitoringPanel;
import vallanix.monitoring.MonitoringPoll;
import vallanix.monitoring.UpdatableUnit;
import vallanix.res.DiagResource;

import ralradex.tools.RxTimeTools;

import solmetra.types.CDevice;

public class ActiveUpdatePanel extends RxPanel implements ActionListener {

    private Frame m_Frame;
    private MonitoringPoll m_DB;
    UnitTreeTable m_unitTable;
    UnitNode m_unitTree = null;
    /**
     * The timer has this panel as its listener and runs actionPerformed every 2000 ms;
     * actionPerformed skips its work while the panel is hidden.
     */
    private Timer m_panelUpdateTimer = new Timer(2000, this);
    /**
     * Mirrors the check box, which is also created selected; the check box listener flips this
     * flag on each click rather than reading the box.
     */
    private boolean m_showPreviousUpdates = true;
    /**
     * 5 * 60 * 1000 = 300000 ms; updates with an upgrade time newer than now minus this window are
     * shown even when previous updates are hidden.
     */
    private final long FIVE_MINUTES_IN_MILLIS=300000;

    public ActiveUpdatePanel(Frame frame, MonitoringPoll db, MonitoringPanel parent) {
        super(0, null);

        m_Frame = frame;
        m_DB = db;

        createUI();
        m_panelUpdateTimer.start();
    }

    private void createUI() {
        // Hidden root whose children are device nodes; the children of device nodes are sub-device
        // nodes.
        m_unitTree = new UnitNode("root", null, null, null, null, 1, "--");

        String[] names = {
        		DiagResource.L_NAME,
        		DiagResource.L_SW_VERSION_OLD,
        		DiagResource.L_SW_VERSION_NEW, 
        		DiagResource.L_STATUS, 
        		DiagResource.L_TIME};

        // Method names that DynamicTreeTableModel calls on each node, matched by position to the
        // column names and classes; only the label column has a setter.
        String[] getters = {
        		"getLabel", //$NON-NLS-1$
                "getOldSWVersion", //$NON-NLS-1$
                "getNewSWVersion", //$NON-NLS-1$
                "getStatus", //$NON-NLS-1$
                "getTime"}; //$NON-NLS-1$

        String[] setters = {"setLabel"}; //$NON-NLS-1$

        // Column classes select the renderers registered below: TreeTableModel for the tree column
        // and JProgressBar for the status column.
        Class<?>[] classes = {
                TreeTableModel.class, 
                JLabel.class, 
                JLabel.class, 
                JProgressBar.class,
                JLabel.class,
                };

        final UnitTreeTableCellRenderer tree = new UnitTreeTableCellRenderer(
                new DynamicTreeTableModel(this.m_unitTree, names, getters, setters, classes));
        tree.setRootVisible(false);
        tree.setEditable(false);
        tree.setToggleClickCount(1);
        
        m_unitTable = new UnitTreeTable(tree);
        m_unitTable.setDefaultRenderer(TreeTableModel.class,
                new DefaultTableCellRenderer() {
                    @Override
                    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                            int row, int column) {
                        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                        // Maps the table row back to its tree node through the shared renderer
                        // tree.
                        Object tc = tree.getPathForRow(row).getLastPathComponent();

                        JLabel label = new JLabel();
                        if (tc instanceof UnitNode) {
                            label = ((UnitNode) tc).getLabel();
                            if (isSelected) {
                                label.setIcon(((UnitNode) tc).getSelectedIcon());
                            } else {
                                label.setIcon(((UnitNode) tc).getIcon());
                            }
                        } else {
                            label.setBackground(Color.red);
                            label.setText("---"); //$NON-NLS-1$
                        }

                        // The path count includes the hidden root, so a count of 2 is a device row
                        // and 3 or more is a sub-device row, indented by 10 pixels.
                        if (tree.getPathForRow(row).getPathCount() > 2) {
                            label.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
                        }

                        return label;

                    }
                });

        m_unitTable.setDefaultRenderer(JProgressBar.class,
                new DefaultTableCellRenderer() {
                    @Override
                    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                            int row, int column) {
                        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                        Object tc = tree.getPathForRow(row).getLastPathComponent();
                        JProgressBar bar = null;
                        if (tc instanceof UnitNode) {
                            // Returns the node's own progress bar as the cell component, so the
                            // bar is painted with the node's current value.
                            bar = ((UnitNode) tc).getBar();

                            return bar;
                        }
                        JLabel label = new JLabel();
                        label.setBackground(Color.red);
                        label.setText("---"); //$NON-NLS-1$

                        return label;
                    }
                });
        
        JScrollPane updateScroll = new JScrollPane(m_unitTable);
        JButton clearButton = new JButton(DiagResource.L_CLEAR);
        clearButton.setAlignmentY(0f);
        clearButton.addActionListener( new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					// Clearing removes nodes from the root only; a device that is still reported
					// with progress comes back on the next timer tick unless the filter excludes
					// it.
					if(m_unitTable.getRowCount()>0){
						m_unitTree.removeAllChildren();
						m_unitTable.updateUI();
					}
				}});
        
        JCheckBox showPreviousUpdates = new JCheckBox(DiagResource.L_SHOW_PREVIOUS_UPDATES, true);
        showPreviousUpdates.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				m_showPreviousUpdates = !m_showPreviousUpdates;
			}});
        
        JPanel panel = PanelFactory.createEmptyPanel(1);
        panel.add(clearButton);
        panel.add(showPreviousUpdates);
        
        this.add(updateScroll);
        this.add(panel);
    }
    
    public void actionPerformed(ActionEvent event) {
        if (!this.isVisible()) 
            return;
        LinkedList<CDevice> allDevices = m_DB.copyCDevices();
        // The child count before the refresh decides at the end whether the table needs updateUI
        // or just a repaint.
        int previousUnitTreeSize = m_unitTree.getChildCount();
        long time5minAgo=RxTimeTools.getDateTime()-FIVE_MINUTES_IN_MILLIS;
        for (CDevice dev : allDevices) {
            // Only devices of type 2 are listed. Device status 7 marks a device busy and ok and
            // always adds it; any other device needs a progress value other than -1 plus either a
            // recent upgrade time or the show-previous flag.
            if (dev.getDeviceType() == 2) {
            	boolean updateBusy = false;
                boolean updateOk = false;
                boolean updateUnit = false;
                if(dev.getDeviceStatus()==7){
                	updateBusy = true;
                    updateOk = true;
                    updateUnit = true;
                } else if((dev.getProgressBarValue() != -1 && dev.getUpgradeTime()>=time5minAgo) ||
                        (dev.getProgressBarValue() != -1 && this.m_showPreviousUpdates)) {
                    updateUnit = true;
                	// A progress of 100 sets ok; any other value leaves busy and ok false.
                	// Example: a device at progress 40 whose upgrade time was ten minutes ago is
                	// shown only while previous updates are enabled.
                	if(dev.getProgressBarValue()==100) {
                        updateBusy = false;
                        updateOk = true;
                        updateUnit = true;
                	} else {
                        updateBusy = false;
                        updateOk = false;
                	}
                }
                if(updateUnit){
                	UnitNode node = updateUpgradeStatus(m_unitTree, dev.getDeviceName(), dev.getProgressStatus(), dev.getProgressBarValue(), updateBusy, updateOk);
                	node.setTime(RxTimeTools.formatDateTime(dev.getUpgradeTime(), " "));
                	
                	// Sub-devices are matched by name under their device node and get the same
                	// busy and ok flags as the device.
                	LinkedList<CDevice.SubDevice> devices = dev.copySubDevices();
                	for(CDevice.SubDevice d: devices){
                		updateUpgradeStatus(node, d.getName(), d.getProgressStatus(), d.getProgressBarValue(), updateBusy, updateOk);
                	}
                }
            }
        }
        
        // A change in the number of device nodes calls updateUI so the table picks up the new
        // rows; if the count is unchanged, a repaint shows the updated values.
        if(previousUnitTreeSize != m_unitTree.getChildCount()) {
            m_unitTable.updateUI();
        } else
            m_unitTable.repaint();
    }

    @Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if(visible){
			// Refreshes the table when it is shown, because timer ticks made no changes while the
			// panel was hidden.
			m_unitTable.updateUI();
		}
			
	}

	/**
	 * Public entry point that updates or adds a top-level node by name with busy and ok both set.
	 */
	public UnitNode updateUpgradeStatus(String name, String statusText, int progressbar) {
        return updateUpgradeStatus(m_unitTree, name, statusText, progressbar, true, true);
    }

    /**
     * Searches the node's children linearly for an exact name match; a match is updated in place
     * with a maximum of 100 and then returned.
     */
    private UnitNode updateUpgradeStatus(UnitNode node, String name, String statusText, int progressbar, boolean busy, boolean ok) {
        UnitNode newNode = null;
        for (int i = 0; i < node.getChildCount(); i++) {
            if (node.getChildAt(i) instanceof UnitNode) {
                newNode = (UnitNode) node.getChildAt(i);
                if (newNode.getName().equals(name)) {
                    newNode.updateProgressed(progressbar, 100, statusText, busy, ok);
                    return newNode;
                }
            }
        }
        // When no child matches, a node is created with settings-transfer icons for the default
        // and success states. Its first update uses busy true and ok false whatever flags were
        // passed; later refreshes apply the given flags.
        newNode = new UnitNode(name, IconFactory.getSettingsTransferIcon(-1, false), IconFactory.getSettingsTransferIcon(-1, true),
                IconFactory.getSettingsTransferIcon(UpdatableUnit.SETTING_TRANSFER_SUCCESS, false), IconFactory.getSettingsTransferIcon(
                        UpdatableUnit.SETTING_TRANSFER_SUCCESS, true), 4, "--");  //$NON-NLS-1$
        newNode.updateProgressed(progressbar, 100, statusText, true, false);
        node.add(newNode);
        return newNode;
    }

}
