/*
 * Holds fixed version numbers, a status letter and a date for display and comparison. toString
 * formats all of them, isEqual compares only the numeric parts, and the getters expose major and
 * minor.
 */
package ralradex.types;

import java.io.Serializable;

import ralradex.tools.RxTimeTools;

//*****************************************************************************
//***  ClinicCareVersion
//*****************************************************************************
public class ClinicCareVersion implements Serializable
{
  //***  members
  private int VMAJOR = 1;
  private int VMINOR = 0;
  private int VFIX = 0;
  private int VDEVELOP = 0;
  private char STATUS = 'R';
  private int DATE = 20080827;

  //-----------------------------------------------------------------------------
  //--- toString
  //-----------------------------------------------------------------------------

  public String toString()
  {
    // Yields "1.0.0.R  " followed by the formatted date, or "1.0.0.3.R  ..." when VDEVELOP is 3;
    // two spaces separate the status letter from the date.
    String version = "" + VMAJOR + "." + VMINOR + "." + VFIX + ".";
    // the develop number is shown only when it is set
    if (VDEVELOP != 0)
    {
      version += VDEVELOP + ".";
    }

    version += STATUS + "  " + RxTimeTools.formatDate(DATE);
    return version;
  }

  //-----------------------------------------------------------------------------
  //--- isEqual
  //-----------------------------------------------------------------------------

  public boolean isEqual(ClinicCareVersion version)
  {
    // STATUS and DATE are ignored, so versions differing only in those compare equal; a null
    // argument throws NullPointerException.
    return (VMAJOR == version.VMAJOR)
      && (VMINOR == version.VMINOR)
      && (VFIX == version.VFIX)
      && (VDEVELOP == version.VDEVELOP);
  }

  //-----------------------------------------------------------------------------
  //--- getMajor
  //-----------------------------------------------------------------------------

  public int getMajor()
  {
    return VMAJOR;
  }

  //-----------------------------------------------------------------------------
  //--- getMinor
  //-----------------------------------------------------------------------------

  public int getMinor()
  {
    return VMINOR;
  }
}
