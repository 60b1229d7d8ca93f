/*
 * Holds fixed version numbers, a status letter and a date. It formats them for display and
 * compares versions by number; main prints the formatted version.
 */
package ralradex.types;

import java.io.Serializable;

import ralradex.tools.RxTimeTools;

public class RomexisVersion implements Serializable
{
  //***  members
  private int VMAJOR = 3;
  private int VMINOR = 8;
  private int VFIX = 1;
  private int VDEVELOP = 0;
  private char STATUS = 'R';
  private int DATE = 20141103;

  //-----------------------------------------------------------------------------
  //--- toString
  //-----------------------------------------------------------------------------

  public String toString()
  {
    // With the defaults this gives "3.8.1.R  " followed by the date formatted by RxTimeTools. A
    // nonzero VDEVELOP, say 2, would add "2." after the fix number.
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

  public boolean isEqual(RomexisVersion version)
  {
    // Only the four numbers are compared, so the status letter and the date do not affect
    // equality; a null argument throws NullPointerException.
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

  public int getFix()
  {
    return VFIX;
  }

  public char getStatus()
  {
    return STATUS;
  }

  /**
   * Prints the toString form to standard output.
   */
  public static void main(String[] args)
  {
    System.out.println(new RomexisVersion());
  }
}
