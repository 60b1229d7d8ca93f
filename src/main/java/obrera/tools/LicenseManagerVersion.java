/*
 * Holds a fixed release number, status letter and build date, renders them as a dotted string and
 * compares versions.
 */
package obrera.tools;

import java.io.Serializable;

public class LicenseManagerVersion implements Serializable {
   private int VMAJOR   = 4;
   private int VMINOR   = 0;
   private int VFIX     = 0;
   private int VDEVELOP = 0;
   private char STATUS  = 'R';
   /**
    * A yyyymmdd value, formatted through TimeTools.formatDate.
    */
   private int DATE     = 20140305;

   public String toString()
   {
      return VMAJOR + "." + VMINOR + "." + VFIX + "." + VDEVELOP + "." + STATUS + "  " + TimeTools.formatDate(DATE);
   }

   public boolean isEqual(LicenseManagerVersion version)
   {
      // Status and date are ignored, so only the four numbers decide equality.
      return (VMAJOR == version.VMAJOR && VMINOR == version.VMINOR && VFIX == version.VFIX && VDEVELOP == version.VDEVELOP);
   }

   public int getMajor()
   {
      return VMAJOR;
   }

   public int getMinor()
   {
      return VMINOR;
   }

   public static void main(String[] args)
   {
      System.out.println(new LicenseManagerVersion());
   }
}
