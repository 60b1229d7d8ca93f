package sytavio.VBlayer;

import java.awt.Color;

/**
 * The markers of IPictureDisp.Line: NOPCOLOR draws with the fore colour, NOPOBJECT draws a plain
 * line, B a box outline and BF a filled box. They are compared by identity.
 */
public interface VBGraphicConstants
{
   /**
    * Fully transparent black. Line recognises it by identity, so an equal new Color is not treated
    * as this marker.
    */
   public static final Color NOPCOLOR = new Color(0, 0, 0, 0);

   public static final Object NOPOBJECT = new Object();

   public static final Object B = new Object();

   public static final Object BF = new Object();
}
