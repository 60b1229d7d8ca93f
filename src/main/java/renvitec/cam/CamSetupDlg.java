package renvitec.cam;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import belsatec.uikit.RxDialog;

/**
 * Modal device picker for the Intracam capture source; read the result with getSelectedDevice
 * after the dialog closes.
 */
public class CamSetupDlg extends RxDialog
{
  private String            m_SelectedDevice;
  JComboBox<String>         m_ComboDev;
  
  public CamSetupDlg(Frame owner, Component parent, String[] devices, String defaultDevice)
  {
    super(owner, "Intracam Capture Setup", true, true); //$NON-NLS-1$
    // Starts as the given default so that Cancel, or OK with nothing selected, returns the default
    // unchanged.
    m_SelectedDevice = defaultDevice;
    createGUI(devices, defaultDevice);
    this.setLocationRelativeTo(owner);
  }//end constructor
  
  public String getSelectedDevice()
  {
    return m_SelectedDevice;
  }//end getSelectedDevice   

  @Override
  protected void onOK()
  {
    // A negative index means no selection, in which case the previous value is kept.
    int selIndex = m_ComboDev.getSelectedIndex();
    if(selIndex >= 0)
    {
      m_SelectedDevice = m_ComboDev.getItemAt(selIndex);
    }
    dispose();
  }//end onOK
  
  @Override
  protected void onCancel()
  {
    dispose();
  }//end onCancel
  
  @Override
  protected int getHelpCode()
  {
    return 0;
  }//end getHelpCode
  
  private void createGUI(String[] devices, String defaultDevice)
  {
    Container cp = getContentPane();
    // combo device
    m_ComboDev = new JComboBox<String>(devices);
    cp.add(m_ComboDev);
    m_ComboDev.setAlignmentX(Component.LEFT_ALIGNMENT);
    m_ComboDev.setEditable(false);
    // Falls back to the first entry when the default is null or not in the list; an empty device
    // array leaves nothing selected.
    int selectedIndex = devices.length > 0 ? 0 : -1;
    if(defaultDevice != null)
    {
      for(int i=0;i < devices.length;i++)
      {
        if(devices[i].equals(defaultDevice))
        {
          selectedIndex = i;
          break;
        }//end if
      }//end for
    }//end if
    m_ComboDev.setSelectedIndex(selectedIndex);
    JPanel okPanel = createOkCancelPanel();
    okPanel.setBorder(BorderFactory.createEmptyBorder (2,2,2,2));
    cp.add(okPanel);
    pack();
  }//end createGUI
}//end class
