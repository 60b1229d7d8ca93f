/*
 * Int lookup table indexed by ToothSiteType. The constructor copies a four-row array, one row per
 * quadrant, into a flat array at each site's intValue, and get reads a value back by site.
 */
package sytavio.auxs;

import sytavio.enums.ToothSiteType;

public final class ToothConstArray
{
  private int[] m_Values = new int[ToothSiteType.size];

  /**
   * Slots the constructor did not fill keep Java's default of 0.
   */
  public int get(ToothSiteType i)
  {
    return (m_Values[i.intValue()]);
  }

  public ToothConstArray(int[][] values)
  {
    int j = 0;
    // Walks the sites from FIRST_Q1 up to, but not including, END_Q1 via next(), pairing each site
    // with column j. Row 0 needs an entry for every site in that range, or
    // ArrayIndexOutOfBoundsException is thrown.
    for (ToothSiteType idx = ToothSiteType.FIRST_Q1; idx != ToothSiteType.END_Q1; j++, idx = (ToothSiteType)idx.next())
    {
      m_Values[idx.intValue()] = values[0][j];
    }
    j = 0;
    for (ToothSiteType idx = ToothSiteType.FIRST_Q2; idx != ToothSiteType.END_Q2; j++, idx = (ToothSiteType)idx.next())
    {
      m_Values[idx.intValue()] = values[1][j];
    }
    j = 0;
    for (ToothSiteType idx = ToothSiteType.FIRST_Q3; idx != ToothSiteType.END_Q3; j++, idx = (ToothSiteType)idx.next())
    {
      m_Values[idx.intValue()] = values[2][j];
    }
    j = 0;
    for (ToothSiteType idx = ToothSiteType.FIRST_Q4; idx != ToothSiteType.END_Q4; j++, idx = (ToothSiteType)idx.next())
    {
      m_Values[idx.intValue()] = values[3][j];
    }
  }
}
