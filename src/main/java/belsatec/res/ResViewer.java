/*
 * Exposes localized strings from one resource bundle as constants, read once when the class
 * initializes, and loads icon images stored beside the class.
 */
package belsatec.res;

import java.util.ResourceBundle;

import javax.swing.ImageIcon;

import ralradex.tools.RxRes;

public class ResViewer extends RxRes
{
  private static final String MESSAGE_FILE= "belsatec.res.ResViewer";
  /**
   * Declared before the string constants because static initializers run in textual order; placed
   * after them, every lookup would get a null bundle.
   */
  private static final ResourceBundle bundle = getResBundle( MESSAGE_FILE);

  public static final String L_OPEN_DICOM_DIR = getResString( bundle, "L_OPEN_DICOM_DIR");

  public static final String TT_OPEN_DICOM_DIR = getResString( bundle, "TT_OPEN_DICOM_DIR");

  public static final String L_OPEN_DCM_FILE = getResString( bundle, "L_OPEN_DCM_FILE");

  public static final String TT_OPEN_DCM_FILE = getResString( bundle, "TT_OPEN_DCM_FILE");

  public static final String E_MSG_CANT_FIND_LICENSE = getResString( bundle, "E_MSG_CANT_FIND_LICENSE");

  public static final String T_LICENSE_NOT_FOUND = getResString( bundle, "T_LICENSE_NOT_FOUND");

  public static final String T_SELECT_DICOM = getResString( bundle, "T_SELECT_DICOM");

  public static final String T_SELECT_FOLDER = getResString( bundle, "T_SELECT_FOLDER");

  public static final String L_PATIENT_NAME = getResString( bundle, "L_PATIENT_NAME");

  public static final String MSG_SELECT_IMAGE = getResString( bundle, "MSG_SELECT_IMAGE");

  public static final String E_NOT_ENOUGH_MEMORY_FOR_3D_VOLUME = getResString( bundle, "E_NOT_ENOUGH_MEMORY_FOR_3D_VOLUME");

  /**
   * Private so the class is never instantiated; everything is reached through static members.
   */
  private ResViewer()
  {
  }
  
  /**
   * Load an image from
   * the resources and return an ImageIcon object for it.
   */
  public static ImageIcon loadIcon(String strIconName)
  {
    // The name resolves relative to this class's package unless it starts with a slash; a missing
    // resource yields a null URL, and the ImageIcon constructor then throws.
    return new ImageIcon(ResViewer.class.getResource(strIconName));
  }

}
