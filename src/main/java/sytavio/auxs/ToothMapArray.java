/*
 * Maps each ToothSiteType to another ToothSiteType. The table is filled quadrant by quadrant from
 * a four-row array and read back by site index in get.
 */
package sytavio.auxs;

import sytavio.enums.ToothSiteType;

public final class ToothMapArray
{
  private ToothSiteType[] mValues = new ToothSiteType[ToothSiteType.size];

  /**
   * Returns null for any site the constructor did not fill.
   */
  public ToothSiteType get(ToothSiteType i)
  {
    return mValues[i.intValue()];
  }

  public ToothMapArray(ToothSiteType[][] values)
  {
    int j = 0;
    // The row is the quadrant, 0 for Q1 through 3 for Q4. Column j counts from 0 at each
    // quadrant's FIRST site and resets before every loop, so each row is read independently of the
    // others.
    for (ToothSiteType idx = ToothSiteType.FIRST_Q1; idx != ToothSiteType.END_Q1; j++, idx = (ToothSiteType)idx.next())
    {
      mValues[idx.intValue()] = values[0][j];
    }
    j = 0;
    for (ToothSiteType idx = ToothSiteType.FIRST_Q2; idx != ToothSiteType.END_Q2; j++, idx = (ToothSiteType)idx.next())
    {
      mValues[idx.intValue()] = values[1][j];
    }
    j = 0;
    for (ToothSiteType idx = ToothSiteType.FIRST_Q3; idx != ToothSiteType.END_Q3; j++, idx = (ToothSiteType)idx.next())
    {
      mValues[idx.intValue()] = values[2][j];
    }
    j = 0;
    for (ToothSiteType idx = ToothSiteType.FIRST_Q4; idx != ToothSiteType.END_Q4; j++, idx = (ToothSiteType)idx.next())
    {
      mValues[idx.intValue()] = values[3][j];
    }
  }
}
