package velrinia.ui;

import javax.swing.JComboBox;

public class UITools
{
  /**
   * @param cbox
   * @param codes
   * @return code string, from the selection in the combo box.
   */
  public static String getSelectedComboBoxCode(JComboBox cbox, String[] codes)
  {
    // Returns null when nothing is selected (index -1) or the combo has more entries than the code
    // table.
    int index = cbox.getSelectedIndex();
    if((index >= 0) && (index < codes.length))
      return codes[index];
    return null;
  }
  
  /**
   * @param cbox combo box
   * @param codes code table to search
   * @param selectedCode code to look for
   */
  public static void setComboBoxSelection(JComboBox cbox, String[] codes, String selectedCode) 
  {
    // A null or unmatched code clears the selection by setting index -1.
    int nIndex = -1;
    if(selectedCode != null) {
      // Stops at the first match, so a duplicate code selects its earliest entry.
      for(int n = 0; nIndex < 0 && n < codes.length; n++) {
        if(selectedCode.equals(codes[n]))
          nIndex = n;
      }
    }
    cbox.setSelectedIndex(nIndex);
  }
  
}
