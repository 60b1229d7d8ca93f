/*
 * Dialog for editing the print settings stored as local settings for one client workstation. These
 * are the four margins, the orientation, an optional intraoral scale factor, shrink-to-fit, and
 * whether the operating system's print dialog is shown. createGUI builds the fields and fills them
 * from CLocalSettings. onOK first checks the margins and the scale and returns early on a bad
 * value, leaving the dialog open. It then writes only the values that differ from the stored ones
 * through updateSetting. createGUI and onOK use the same numeric keys.
 */
package renvitec.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import belsatec.tools.DbTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.types.CLocalSettings;
import ralradex.typesg.LocalSetting;

import solmetra.typesg.Device;

public final class ImgPrintSetupDlg extends RxDialog
{
    /**
     * Used as the parent of the error message that updateSetting shows.
     */
    private Frame m_Owner;
    private JTextField m_ScaleFactorField,m_MarginLeftField,m_MarginRightField,m_MarginTopField,m_MarginBottomField;
    private JComboBox m_OrientationCombo;
    private JCheckBox m_ShowSysPrintDlgCB, m_FitToPageCB;
    private Device m_ClientWS;
    private CLocalSettings m_CLocalSettings;
    private IBaseProxy m_BaseProxy;
    /**
     * Controls whether m_ScaleFactorField is created at all; that field stays null unless this
     * flag is true.
     */
    private boolean m_ScaleEnabled;

    public ImgPrintSetupDlg(Frame owner, Component source, Device clientWorkstation, IBaseProxy baseProxy, CLocalSettings clocalSettings, boolean scaleOption)
    {
        super(owner, RxText.L_PRINT_SETUP,true,true);
        m_Owner=owner;
        m_ClientWS=clientWorkstation;
        m_BaseProxy=baseProxy;
        m_CLocalSettings=clocalSettings;
        m_ScaleEnabled = scaleOption;
        createGUI();
        // Positions the dialog relative to the source component when one is given, otherwise
        // relative to the owner.
        if (source!=null) setLocationRelativeTo(source);
        else setLocationRelativeTo(owner);
    }

    @Override
	public void onCancel()
    {
        dispose();
    }

    @Override
	protected int getHelpCode()
    {
        return 40;
    }

    @Override
	public void onOK()
    {
    	// All four margins are checked before anything is saved, so one bad field means no setting
    	// is written. An empty field skips the check because it means no margin.
    	for (JTextField marginField : new JTextField[] {m_MarginTopField, m_MarginBottomField, m_MarginLeftField, m_MarginRightField})
    	{
    		String smargin = marginField.getText();
    		if (smargin != null && smargin.length() > 0)
    		{
    			try
    			{
    				Double.valueOf(smargin);
    			}
    			catch(NumberFormatException e)
    			{
    				// Returning here leaves the dialog open so the value can be corrected.
    				JOptionPane.showMessageDialog(this, "Invalid margin: "+smargin, this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
    				return;
    			}
    		}
    	}
    	if(m_ScaleEnabled)
    	{
    	    String scale = m_ScaleFactorField.getText();
            // Empty or unparsable text becomes 100 without a message. For example, "abc" against a
            // stored 120 results in 100 being saved.
            int scaleValue=100;
			if (scale!=null && scale.length()>0)
			{
				try
				{
					scaleValue = Integer.parseInt(scale);
				}
				catch(Exception e)
				{
					System.out.println("ImgPrintSetup, invalid number: "+scale);
					scaleValue=100;
				}
			}
			// The minimum of 100 is enforced only when the value differs from the stored one,
			// which defaults to 100. A rejection happens before any margin is written.
			if (scaleValue != m_CLocalSettings.getIntVal(35,100))
			{
			    if (scaleValue<100)
			    {
			    	JOptionPane.showMessageDialog(this, "Only scales >= 100 accepted", this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
                	return;
			    }
			    LocalSetting setting = new LocalSetting();
			    setting.setIntValue(scaleValue);
			    updateSetting(35, setting);
			}
    	}
    	
    	// Margins are written only after the scale check has passed.
    	updateMargin(m_MarginTopField, 72);
    	updateMargin(m_MarginBottomField, 73);
    	updateMargin(m_MarginLeftField, 70);
    	updateMargin(m_MarginRightField, 71);
    	
    	int selectedOrientation = m_OrientationCombo.getSelectedIndex();
    	// An index of -1 means no orientation is selected, and in that case the stored value is
    	// left alone.
    	if(selectedOrientation >= 0)
    	{
	    	//Orientation values: 1 = Portrait, 2 = Landscape
	    	int savedOrientation = m_CLocalSettings.getIntVal(74,-1);
	    	// Combo index 0 or 1 maps to stored value 1 or 2. For example, Landscape (index 1)
	    	// against a stored 2 gives 1 == 1, so nothing is written. When nothing is stored, the
	    	// default -1 gives -2, so any selection is saved.
	    	if(selectedOrientation != savedOrientation-1)
	    	{
	    		LocalSetting setting = new LocalSetting();
	    		setting.setIntValue(selectedOrientation+1);
	     		updateSetting(74, setting);
	    	}
    	}
    	
    	int showSysDlgChecked = (m_ShowSysPrintDlgCB.isSelected() ? 1 : 0);
    	// The default of 1 counts a missing setting as checked. A checked box with nothing stored
    	// is therefore not written, while unchecking the box writes 0.
    	int savedShowSysDlg = m_CLocalSettings.getIntVal(75,1);
    	if(showSysDlgChecked != savedShowSysDlg)
    	{
    		LocalSetting setting = new LocalSetting();
    		setting.setIntValue(showSysDlgChecked);
     		updateSetting(75, setting);
    	}
    	int fitToPageChecked = (m_FitToPageCB.isSelected() ? 1 : 0);
    	int fitToPageDlg = m_CLocalSettings.getIntVal(76,1);
    	if(fitToPageChecked != fitToPageDlg)
    	{
    		LocalSetting setting = new LocalSetting();
    		setting.setIntValue(fitToPageChecked);
     		updateSetting(76, setting);
    	}
    	// Reached only after every check has passed. A failure inside updateSetting shows a
    	// message but does not prevent the dialog from closing.
    	this.dispose();
    }

    private void createGUI()
    {
        Container contentPane = getContentPane();
        
        m_MarginLeftField = new RxTextField(4,5);
        m_MarginRightField = new RxTextField(4,5);
        m_MarginTopField = new RxTextField(4,5);
        m_MarginBottomField = new RxTextField(4,5);
        
        String[] orientations = {"PORTRAIT", "LANDSCAPE"};
        m_OrientationCombo = new JComboBox(orientations);
        
        JPanel inputPanel;
        if (m_ScaleEnabled)
        {
	        // The scale field and its "%" row exist only when scaling is enabled, which is why
	        // onOK reads the field only under m_ScaleEnabled.
	        m_ScaleFactorField = new RxTextField(3,4);
	        JPanel pctPanel = PanelFactory.createEmptyPanel(0);
	        pctPanel.add(m_ScaleFactorField);
	        pctPanel.add(PanelFactory.createFillerX());
	        pctPanel.add(new JLabel("%"));
	        
	        String[] labels=new String[] {"Scale factor for intraoral images",
	        		"Top Margin (cm)",
	        		"Bottom Margin (cm)",
	        		"Left Margin (cm)",
	        		"Right Margin (cm)",
	        		"Orientation"
	        };
	        JComponent[] comps=new JComponent[] {pctPanel, 
	        		m_MarginTopField, 
	        		m_MarginBottomField, 
	        		m_MarginLeftField, 
	        		m_MarginRightField, 
	        		m_OrientationCombo
	        		
	        };
	        inputPanel=PanelFactory.createInputPanel(labels,comps,null);
        }
        else
        {
        	String[] labels=new String[] {"Top Margin (cm)",
	        		"Bottom Margin (cm)",
	        		"Left Margin (cm)",
	        		"Right Margin (cm)",
	        		"Orientation"
	        };
	        JComponent[] comps=new JComponent[] {m_MarginTopField,
	        		m_MarginBottomField, 
	        		m_MarginLeftField, 
	        		m_MarginRightField,
	        		m_OrientationCombo
	        };
	        inputPanel=PanelFactory.createInputPanel(labels,comps,null);
        }
        m_FitToPageCB = new JCheckBox("Shrink To Fit To Page");
        contentPane.add(m_FitToPageCB);
        contentPane.add(inputPanel);
		
		m_ShowSysPrintDlgCB = new JCheckBox("Show operating system's Print dialog");
		contentPane.add(m_ShowSysPrintDlgCB);
		
        addOkCancelPanel();
        pack();
        if (m_ScaleEnabled)
        {
	        int scale=m_CLocalSettings.getIntVal(35, 100);
			m_ScaleFactorField.setText(Integer.toString(scale));
		}
		// A stored margin that is missing (-1) or not positive leaves the field empty, and an
		// empty field is treated later as no margin.
		double margin=m_CLocalSettings.getDoubleValue(72, -1);
		if(margin > 0)
			m_MarginTopField.setText(Double.toString(margin));
		margin=m_CLocalSettings.getDoubleValue(73, -1);
		if(margin > 0)
			m_MarginBottomField.setText(Double.toString(margin));
		margin=m_CLocalSettings.getDoubleValue(70, -1);
		if(margin > 0)
			m_MarginLeftField.setText(Double.toString(margin));
		margin=m_CLocalSettings.getDoubleValue(71, -1);
		if(margin > 0)
			m_MarginRightField.setText(Double.toString(margin));
		
		// Only stored values 1 and 2 select an entry; anything else leaves the combo with no
		// selection (-1).
		int orientation=m_CLocalSettings.getIntVal(74, 0);
		if (orientation > 0 && orientation < 3)
			m_OrientationCombo.setSelectedIndex(orientation-1);
		else
			m_OrientationCombo.setSelectedIndex(-1);
		
		int showSysDlg = m_CLocalSettings.getIntVal(75,1);
		m_ShowSysPrintDlgCB.setSelected(showSysDlg == 1);
		
		int fitToPageDlg = m_CLocalSettings.getIntVal(76,1);
		m_FitToPageCB.setSelected(fitToPageDlg == 1);
    }
    
    /**
     * Non-empty text is saved only if it differs from the stored double, so "2" and a stored 2.0
     * count as equal. When the text is empty and a positive margin is stored, a LocalSetting with
     * no value set is written under that key.
     */
    private void updateMargin(JTextField field, int key)
    {
    	String smargin = field.getText();
    	if(smargin != null && smargin.length() > 0)
    	{
     		// onOK has already checked that the text is a number before anything is saved.
     		double newMargin = Double.valueOf(smargin);
	    	double savedMargin = m_CLocalSettings.getDoubleValue(key,-1);
	    	if(newMargin != savedMargin)
	    	{
	    		LocalSetting setting = new LocalSetting();
	    		setting.setDoubleValue(newMargin);
	     		updateSetting(key, setting);
	    	}
    	}
    	else
    	{
	    	double savedMargin = m_CLocalSettings.getDoubleValue(key,-1);
	    	if(savedMargin > 0)
	    	{
	    		LocalSetting setting = new LocalSetting();
	     		updateSetting(key, setting);
	    	}
    	}
    }
    
    /**
     * Catches every Throwable and shows its message with the owner as parent. It then returns
     * normally, so onOK goes on with the remaining settings.
     */
    private void updateSetting(int key, LocalSetting newSetting)
    {
		try
		{
		    // Each setting is stored under the client workstation's device ID together with the
		    // key.
		    DbTools.updateSetting(m_BaseProxy,m_CLocalSettings,key,m_ClientWS.getDeviceID(),newSetting);
		}
		catch(Throwable e)
		{
		    JOptionPane.showMessageDialog(m_Owner,
		            e.getMessage(),
		            "Local Settings",
		            JOptionPane.ERROR_MESSAGE);
		}
    }
}
