/*
 * Presents a list of LicensedFeature objects as table rows whose columns are chosen by header
 * text. createColumns maps each header string to one of three column kinds and a width, and stores
 * the kind for each visible column in m_colNumbers. getValueAt and the comparator then read that
 * mapping to decide what each cell shows or compares. Because the mapping goes by text, the
 * constructor that takes headers can show any subset or order of the three columns. removeRow
 * deletes the first row whose feature code matches that of the given feature.
 */
package velrinia.ui;

import java.util.AbstractList;
import java.util.Comparator;
import java.util.LinkedList;

import javax.swing.JLabel;

import belsatec.uikit.RxTableModel;

import velrinia.res.LicResource;

import obrera.types.FeatureCode;
import obrera.types.LicensedFeature;

public class TableModelLicensedFeature extends RxTableModel
{
  /**
   * Column kinds stored in m_colNumbers; they are compared by value and never used as indexes into
   * the header or data arrays.
   */
  private static final int COL_FeatureCode  = 1;
  private static final int COL_NumberUsers  = 2;
  private static final int COL_ExpiryDate   = 3;

  /**
   * Widths handed to ColumnData for the matching column kind.
   */
  private static final int CW_FeatureCode   = 100;
  private static final int CW_NumberUsers   = 10;
  private static final int CW_ExpiryDate    = 10;

  private int[]  m_colNumbers;
  /**
   * Default headers for the no-argument constructor; createColumns recognises a column only by
   * comparing against these same resource strings.
   */
  private String[] m_ColumnHeaders =
  {
    LicResource.L_SupportedFeatures,
    LicResource.L_NumberUsers,
    LicResource.L_FeatureExpires
  };

  public TableModelLicensedFeature() 
  {
    createColumns(m_ColumnHeaders);
  }
  
  /**
   * features becomes the row data as given, and columnHeaders decides which columns exist and in
   * what order.
   */
  public TableModelLicensedFeature(String[] columnHeaders, LinkedList<LicensedFeature> features)
  {
    m_listData = features;
    createColumns(columnHeaders);
  }

  protected void createColumns(String[] columnHeaders)
  {
    m_colNumbers = new int[columnHeaders.length];
    
    ColumnData[] columns = new ColumnData[columnHeaders.length];

    int nWidth = 0;
    int nAlign = 0;
    String strTitle = null;
    // A header that matches none of the three strings leaves its m_colNumbers entry at 0 and
    // reuses the width of the previous header, or 0 if it comes first, so its cells always show an
    // empty string.
    for(int n = 0; n < columnHeaders.length; n++) {
      nAlign = JLabel.LEFT;
      strTitle = columnHeaders[n];
      if(columnHeaders[n].equals(LicResource.L_SupportedFeatures)) {
        m_colNumbers[n] = COL_FeatureCode;
        nWidth = CW_FeatureCode;
      }
      else if(columnHeaders[n].equals(LicResource.L_NumberUsers)) {
        m_colNumbers[n] = COL_NumberUsers;
        nWidth = CW_NumberUsers;
      }
      else if(columnHeaders[n].equals(LicResource.L_FeatureExpires)) {
        m_colNumbers[n] = COL_ExpiryDate;
        nWidth = CW_ExpiryDate;
      }
      columns[n] = new ColumnData(strTitle, nWidth, nAlign);
    }
    m_columns = columns;
  }
  
  public Object getValueAt(int rowIndex, int columnIndex)
  {
    if (m_listData == null)
      return "";

    LicensedFeature item = (LicensedFeature) m_listData.get(rowIndex);

    String str = null;
    // Example: a feature code whose toString is A_B is shown as "A  B", with each underscore
    // widened to two spaces.
    if (m_colNumbers[columnIndex] == COL_FeatureCode) {
      String s = item.getFeatureCode().toString();
      str = s.replaceAll("_", "  ");
    }
    else if (m_colNumbers[columnIndex] == COL_NumberUsers) {
      // A user count or expiry value of zero or less shows as an empty cell instead of a number.
      if (item.getNumberUsers() > 0)
        str = String.valueOf(item.getNumberUsers());
    }
    else if (m_colNumbers[columnIndex] == COL_ExpiryDate) {
      if (item.getExpiryDate() > 0)
        str = String.valueOf(item.getExpiryDate());
    }
    return (str != null) ? str : "";
  }
  
  /**
   * Matches by feature code with ==, not by the object itself, so a different LicensedFeature with
   * the same code removes the stored row; the loop stops after the first match, so at most one row
   * is removed.
   */
  public boolean removeRow(Object object) 
  {
    boolean bRemoved = false;
    if(object instanceof LicensedFeature && m_listData != null) {
      int nSize = m_listData.size();
      FeatureCode code = ((LicensedFeature)object).getFeatureCode();
      LicensedFeature item;
      for(int n = 0; !bRemoved && n < nSize; n++) {
        item = (LicensedFeature)m_listData.get(n);
        if(item.getFeatureCode() == code) {
          m_listData.remove(n);
          bRemoved = true;
        }
      }
    }
    return bRemoved;
  }
  
  public void setData(AbstractList data) 
  {
    super.setData(data);
  }

  public void sortData()
  {
  }
  
  private class LicenseFeatureComparator implements Comparator
  {
    protected int m_nSortCol;
    protected boolean m_bSortAsc;

    public LicenseFeatureComparator(int nSortCol, boolean bSortAsc)
    {
      m_nSortCol = nSortCol;
      m_bSortAsc = bSortAsc;
    }

    /**
     * Arguments that are not LicensedFeature compare equal. The numeric columns compare by
     * subtraction, so a row with 5 users against one with 3 yields 2.
     */
    public int compare(Object o1, Object o2)
    {
      if (!(o1 instanceof LicensedFeature) || !(o2 instanceof LicensedFeature))
        return 0;
      
      LicensedFeature item1 = (LicensedFeature)o1;
      LicensedFeature item2 = (LicensedFeature)o2;
      int result = 0;
      
      if (m_colNumbers[m_nSortCol] == COL_FeatureCode)
      {
        return item1.getFeatureCode().toString().compareTo(item2.getFeatureCode().toString());

      }
      else if (m_colNumbers[m_nSortCol] == COL_NumberUsers)
      {
        return item1.getNumberUsers() - item2.getNumberUsers();
      }
      else if (m_colNumbers[m_nSortCol] == COL_ExpiryDate)
      {
        return item1.getExpiryDate() - item2.getExpiryDate();
      }
      
      if (!m_bSortAsc)
        result = -result;
      return result;
    }
  }

}
