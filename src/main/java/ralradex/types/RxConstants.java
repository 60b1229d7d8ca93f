/*
 * Shared constants: object status codes, upper bounds for unsigned bit widths, module ids and
 * folder names. STATUS_ACTIVE and STATUS_INACTIVE mark which task attribute records count.
 */
package ralradex.types;

public interface RxConstants
{
  /* Generic object status */

  public final static int STATUS_ACTIVE = 1;
  public final static int STATUS_UPDATED = 2;
  public final static int STATUS_DELETED = 3;
  public final static int STATUS_DEAD = 4;
  public final static int STATUS_INACTIVE = 5;

  /* MAX sizes */

  public final static int MAX_8BIT = 255;
  public final static int MAX_12BIT = 4095;
  public final static int MAX_15BIT = 32767;
  public final static int MAX_16BIT = 65535;
  public final static int MAX_SSHORT = 32767;

  public final static int MODULE_PATIENTS = 1;
  public final static int MODULE_FILES = 2;
  public final static int MODULE_CLINIC = 3;
  public final static int MODULE_IMAGING = 4;
  public final static int MODULE_IMG3D_MF = 5;
  public final static int MODULE_IMG3D_SF = 6;
  public final static int MODULE_IMG3D_STL = 7;
  public final static int MODULE_IMG3D_FITTED_STL = 8;

  /* Directories */

  public final static String FOLDER_IMAGES = "romexis_images";
  public final static String FOLDER_CACHE = "romexis_cache";
  public final static String FOLDER_ERGO = "romexis_ergodata";

}
