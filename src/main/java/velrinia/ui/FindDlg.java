/*
 * Shows the feature codes from FeatureCode.values(0) as a checkbox list and, on OK, asks the
 * license proxy for licenses that match the checked codes. A click toggles a checked flag kept in
 * each CheckableItem rather than the list's selection, and CheckListRenderer draws that flag. onOK
 * first splits the checked codes into modules and features, queries licenses by module, then drops
 * licenses lacking any checked feature. The caller reads the result through getCLicenses once the
 * dialog has closed.
 */
package velrinia.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import ralradex.res.RxText;

import obrera.iserver.ILicenseProxy;
import obrera.types.CLicense;
import obrera.types.FeatureCode;
import obrera.typesg.License;

/**
 * Dialog to find licenses containing the selected features.
 */
public class FindDlg extends RxDialog
{
    /**
     * Proxy object for client/server communication
     */
    private ILicenseProxy m_LicenseProxy;

	private JLabel m_FeatureListTitle;
	/**
	 * Its model holds CheckableItem objects, one per feature code, in the order
	 * FeatureCode.values(0) returns them.
	 */
	private JList m_FeatureList;
	
	/**
	 * Result of the last OK; stays null for a fresh dialog if the first proxy query throws or
	 * Cancel is used.
	 */
	private LinkedList<CLicense> m_CLicenses;
	
	/**
	 * Rebuilt by getFeatureCodesFromUI on each OK; m_Modules drives the server query and
	 * m_Features the local filtering.
	 */
	private LinkedList<FeatureCode> m_Modules;
	private LinkedList<FeatureCode> m_Features;

    /**
     * Gets the help code for the context-sensitive help.
     * @return the help code
     */
    protected int getHelpCode() { return 0; }
	
    public FindDlg(Frame ownerFrame, ILicenseProxy proxy)
    {
        super(ownerFrame, "Find License", true, true);
        m_LicenseProxy  = proxy;

        createUI();

        setLocationRelativeTo(ownerFrame);
    }

    /**
     * Creates the UI for the dialog.
     */
    private void createUI()
    {
    	JPanel featurePanel = PanelFactory.createEmptyPanel(1);    	
        
    	m_FeatureListTitle = new JLabel("Containing Feature:");
		createFeatureList();
		// The fixed 220x260 preferred size keeps pack() from sizing the dialog to the full list
		// height.
		JScrollPane featureScroll = new JScrollPane(m_FeatureList) {
			public Dimension getPreferredSize() {
				return new Dimension(220, 260);
			}
		};
		featureScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		// Horizontal scrolling is off, so long feature names are cut at the 220-pixel width.
		featureScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        
    	m_FeatureListTitle.setAlignmentX(LEFT_ALIGNMENT);
    	featureScroll.setAlignmentX(LEFT_ALIGNMENT);
    	
    	featurePanel.add(m_FeatureListTitle);
    	
    	featurePanel.add(PanelFactory.createFillerY());
    	featurePanel.add(PanelFactory.createFillerY());
    	
    	featurePanel.add(featureScroll);
    	
    	featurePanel.add(PanelFactory.createFillerY());
    	featurePanel.add(PanelFactory.createFillerY());
    	
    	/* Add panel to mainpanel and add ok/cancel panel */
    	getContentPane().add(featurePanel);
    	addOkCancelPanel();
    	// Enter then triggers OK; m_ButtonOK is read only after addOkCancelPanel has run.
    	getRootPane().setDefaultButton(m_ButtonOK);
    	
    	pack();
    }
    
    
    private void createFeatureList()
    {
    	// Every item starts unchecked, since the CheckableItem constructor sets its flag to false.
    	m_FeatureList = new JList(createData(FeatureCode.values(0)));
    	m_FeatureList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        m_FeatureList.setCellRenderer(new CheckListRenderer());
        m_FeatureList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // toggle the check state of the clicked item
        m_FeatureList.addMouseListener(new MouseAdapter() {
          // Any click flips the item under the pointer, whatever the list selection is, so a
          // second click on the same row unchecks it.
          public void mouseClicked(MouseEvent e) {
            int index = m_FeatureList.locationToIndex(e.getPoint());
            // locationToIndex gives the nearest row, so a click below the last row toggles the
            // last item.
            CheckableItem item = (CheckableItem) m_FeatureList.getModel().getElementAt(index);
            
            item.setSelected(!item.isSelected());
            Rectangle rect = m_FeatureList.getCellBounds(index, index);
            // Only the clicked cell is repainted, because the flag lives in the item and the list
            // does not know it changed.
            m_FeatureList.repaint(rect);
            
          }
        });
    }
    
    /**
     * Example: checking a feature F whose module is M yields modules [M] and features [F];
     * checking only M yields modules [M] and no features.
     */
    private void getFeatureCodesFromUI()
    {
    	m_Modules = new LinkedList<FeatureCode>();	
    	m_Features = new LinkedList<FeatureCode>();
    	
        ListModel model = m_FeatureList.getModel();
        // Walks the model in list order, so the module list keeps the order in which modules are
        // first met.
        for (int i= 0; i < model.getSize(); i++) 
        {
        	CheckableItem item = (CheckableItem) m_FeatureList.getModel().getElementAt(i);
        	if (item.isSelected())
        	{
        		FeatureCode code = item.getFeatureCode();
        		
        		// if item is module add it directly to module list
        		if (code.isModule())
        		{
        			m_Modules.add(code);
        		}
        		// if item is feature but module is not on module list add module to module list
        		else
        		{
        			// A feature pulls in its parent module, added only when that module is not
        			// already on the list.
        			FeatureCode module = FeatureCode.fromInt(code.getModuleInt());
        			if (!m_Modules.contains(module))
        				m_Modules.add(module);
        			// add item to feature list
        			m_Features.add(code);
        		}
        	}
        }
    }
    
    /**
     * Errors are shown to the user, but the dialog is disposed either way, so getCLicenses may
     * then hold a partial list or null.
     */
    protected void onOK()
    {
    	getFeatureCodesFromUI();
        try {
        	// With nothing checked, the query uses an empty License filter, run once as built and
        	// once more with status 2, and the two results are joined.
        	if (m_Modules == null || m_Modules.size() == 0)
        	{
        		License lic = new License();
                
                m_CLicenses = m_LicenseProxy.selectCLicense(lic);
                lic.setStatus(2);                
                m_CLicenses.addAll(m_LicenseProxy.selectCLicense(lic));
        	}
        	else
        	{
        	    boolean bIncludeUpdated = false;
        	    // Passing false for the include-updated flag means updated licenses are not asked
        	    // for in this search.
        	    m_CLicenses = m_LicenseProxy.selectCLicense(m_Modules, bIncludeUpdated);
        		
        		// remove all licenses from list that does not contain all features present in feature List
        		LinkedList<CLicense> list = new LinkedList<CLicense>();
        		// The loop walks a copy so that m_CLicenses can be changed while iterating without
        		// a ConcurrentModificationException.
        		list.addAll(m_CLicenses);
        		for (CLicense clicense : list)
        		{
        			for (FeatureCode featureCode : m_Features)
        			{
        				// A license survives only if it contains every checked feature; missing
        				// one is enough to remove it.
        				if (!clicense.containsFeature(featureCode))
        						m_CLicenses.remove(clicense);
        			}
        		}
        	}

        
        } catch (Exception ex) {
  		  ex.printStackTrace();
  		  JOptionPane.showMessageDialog(getOwner(), ex, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
  		  System.out.println(ex);
        }
        
        // Disposing ends the dialog; the caller then calls getCLicenses.
        dispose();
    }
    
    public LinkedList<CLicense> getCLicenses()
    {
    	return m_CLicenses;
    }
    
    protected void onCancel()
    {
        dispose();
    }

	/**
	 * Wraps each code in an unchecked CheckableItem, keeping the list order.
	 */
	private CheckableItem[] createData(LinkedList<FeatureCode> codes) {
		Object[] codeArray = codes.toArray();
		CheckableItem[] items = new CheckableItem[codeArray.length];
		for (int i = 0; i < codeArray.length; i++)
		{
			items[i] = new CheckableItem((FeatureCode)codeArray[i]);
		}
		return items;
	}
  
  /**
   * Holds one feature code and its checked flag; toString gives the text the renderer shows.
   */
  private class CheckableItem 
  {
    private FeatureCode code;
    private boolean isSelected;
    
    public CheckableItem(FeatureCode code) 
    {
      this.code = code;
      isSelected = false;
    }
    
    public void setSelected(boolean b) 
    {
      isSelected = b;
    }
    
    public boolean isSelected() 
    {
      return isSelected;
    }
    
    public String toString() 
    {
      return code.toString();
    }
    
    public FeatureCode getFeatureCode()
    {
    	return code;
    }
    
    public int getFeatureCodeInt()
    {
    	return code.intValue();
    }
  }
  
  /**
   * A single checkbox is reused to paint every cell, so each call must reset every property it
   * sets.
   */
  private class CheckListRenderer extends JCheckBox implements ListCellRenderer
  {

    public CheckListRenderer() 
    {
      setBackground(UIManager.getColor("List.textBackground"));
      setForeground(UIManager.getColor("List.textForeground"));
    }

    // This is the ONLY method of ListCellRenderer
    public Component getListCellRendererComponent(JList list, Object value,
        int index, boolean isSelected, boolean hasFocus) 
    {
      setEnabled(list.isEnabled());
      // The box shows the item's own flag, not the list's isSelected argument, so list selection
      // has no visible effect.
      setSelected(((CheckableItem) value).isSelected());
      setFont(list.getFont());
      setText(value.toString());
      return this;
    }
  }
}
