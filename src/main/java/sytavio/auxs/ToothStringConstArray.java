/*
 * String lookup table indexed by ToothSiteType. The constructor copies one input row per quadrant
 * into a flat array at each site's intValue, walking each quadrant's sites with next(), and get
 * returns the string stored for a site.
 */
package sytavio.auxs;

import sytavio.enums.ToothSiteType;

public final class ToothStringConstArray
{
  private String[] m_Values = new String[ToothSiteType.size];

  /**
   * Returns null for any slot the constructor did not fill.
   */
  public String get(ToothSiteType i)
  {
    return (m_Values[i.intValue()]);
  }

  public ToothStringConstArray(String[][] values)
  {
    // initialize quadrant 1
    int j = 0;
    // A jagged input works as long as each row has an entry for every site in its quadrant's
    // range. Entries beyond that range are ignored, because the loop bound comes from the sites
    // and not from the row length.
    for (ToothSiteType idx = ToothSiteType.FIRST_Q1; idx != ToothSiteType.END_Q1; j++, idx = (ToothSiteType)idx.next())
    {
      m_Values[idx.intValue()] = values[0][j];
    }
    // initialize quadrant 2
    j = 0;
    for (ToothSiteType idx = ToothSiteType.FIRST_Q2; idx != ToothSiteType.END_Q2; j++, idx = (ToothSiteType)idx.next())
    {
      m_Values[idx.intValue()] = values[1][j];
    }
    // initialize quadrant 3
    j = 0;
    for (ToothSiteType idx = ToothSiteType.FIRST_Q3; idx != ToothSiteType.END_Q3; j++, idx = (ToothSiteType)idx.next())
    {
      m_Values[idx.intValue()] = values[2][j];
    }
    // initialize quadrant 4
    j = 0;
    for (ToothSiteType idx = ToothSiteType.FIRST_Q4; idx != ToothSiteType.END_Q4; j++, idx = (ToothSiteType)idx.next())
    {
      m_Values[idx.intValue()] = values[3][j];
    }
  }
}
