/*
 * Exposes the text of a permission resource bundle as public static final String constants: one
 * per permission key, a set of group titles, and a help text per permission read from the same key
 * with "_HELP" appended. The inherited getResBundle loads the bundle once. Each constant is then
 * filled through getResString while the class initializes, in declaration order, so all values are
 * fixed once the class is loaded. Lookups go purely by key, so each Java field name and its bundle
 * key must be kept in step by hand.
 */
package belsatec.res;

import java.util.ResourceBundle;

import ralradex.tools.RxRes;

public class ResPermission extends RxRes
  {
  /**
   * Concatenated literals form a compile-time constant, "belsatec.res.ResPermission", so the value
   * is available even though the next static initializer reads it.
   */
  private static final String MESSAGE_FILE= "belsatec.res."+"ResPermission";
  
  /**
   * Must stay declared before every field below: Java runs static initializers top to bottom, and
   * any getResString call placed above this line would receive a null bundle.
   */
  private static final ResourceBundle resBundle = getResBundle(MESSAGE_FILE);

  /**
   * Permission entries start here; each uses its field's own name as the key, so renaming a
   * constant alone does not change which bundle entry it reads.
   */
  public static final String PERM_ALL = getResString(resBundle, "PERM_ALL");
  public static final String MANAGE_USERS = getResString(resBundle, "MANAGE_USERS");

  public static final String MANAGE_GLOBAL_SETTINGS = getResString(resBundle, "MANAGE_GLOBAL_SETTINGS");

  public static final String MANAGE_MATERIALS = getResString(resBundle, "MANAGE_MATERIALS");

  public static final String VIEW_CLINIC_STATUS = getResString(resBundle, "VIEW_CLINIC_STATUS");

  public static final String CONFIGURE_CLINIC = getResString(resBundle, "CONFIGURE_CLINIC");

  public static final String VIEW_OWN_DEVICE = getResString(resBundle, "VIEW_OWN_DEVICE");

  public static final String VIEW_ALL_DEVICES = getResString(resBundle, "VIEW_ALL_DEVICES");

  public static final String VIEW_DIAGNOSTIC_LOG = getResString(resBundle, "VIEW_DIAGNOSTIC_LOG");

  public static final String VIEW_DEVICE_SUMMARY = getResString(resBundle, "VIEW_DEVICE_SUMMARY");

  public static final String EDIT_SERVICE_HISTORY = getResString(resBundle, "EDIT_SERVICE_HISTORY");

  public static final String VIEW_REPORTS = getResString(resBundle, "VIEW_REPORTS");

  public static final String CONFIGURE_REPORTS = getResString(resBundle, "CONFIGURE_REPORTS");

  public static final String ASSIGN_PATIENTS = getResString(resBundle, "ASSIGN_PATIENTS");

  public static final String MANAGE_TEMPLATE_PATIENTS = getResString(resBundle, "MANAGE_TEMPLATE_PATIENTS");

  public static final String VIEW_PATIENTS = getResString(resBundle, "VIEW_PATIENTS");

  public static final String UPDATE_PATIENTS = getResString(resBundle, "UPDATE_PATIENTS");

  public static final String VIEW_ALL_PATIENTS = getResString(resBundle, "VIEW_ALL_PATIENTS");

  public static final String UPDATE_ALL_PATIENTS = getResString(resBundle, "UPDATE_ALL_PATIENTS");

  /**
   * Key and field keep this exact spelling, and the PRINT_DEMOGRAPHCIS_HELP entry below repeats
   * it; the bundle entries must match it character for character, since a lookup only matches
   * identical keys.
   */
  public static final String PRINT_DEMOGRAPHCIS = getResString(resBundle, "PRINT_DEMOGRAPHCIS");

  public static final String ADD_PATIENTS = getResString(resBundle, "ADD_PATIENTS");

  public static final String INACTIVATE_PATIENTS = getResString(resBundle, "INACTIVATE_PATIENTS");

  public static final String MANAGE_CLINICAL_CONTENT = getResString(resBundle, "MANAGE_CLINICAL_CONTENT");

  public static final String VIEW_CLINICAL_INFO = getResString(resBundle, "VIEW_CLINICAL_INFO");

  public static final String UPDATE_CLINICAL_INFO = getResString(resBundle, "UPDATE_CLINICAL_INFO");

  public static final String PRINT_CLINICAL_INFO = getResString(resBundle, "PRINT_CLINICAL_INFO");

  public static final String MANAGE_TEMPLATES = getResString(resBundle, "MANAGE_TEMPLATES");

  public static final String CAPTURE_XRAY = getResString(resBundle, "CAPTURE_XRAY");

  public static final String IMPORT_IMAGE = getResString(resBundle, "IMPORT_IMAGE");

  public static final String EXPORT_IMAGE = getResString(resBundle, "EXPORT_IMAGE");

  /**
   * This key and the FOR_VIRTUAL key below are separate entries; neither is derived from the
   * other, so each needs its own text in the bundle.
   */
  public static final String CAPTURE_XRAY_WITHOUT_APPROVAL = getResString(resBundle, "CAPTURE_XRAY_WITHOUT_APPROVAL");

  public static final String CAPTURE_XRAY_WITHOUT_APPROVAL_FOR_VIRTUAL = getResString(resBundle,
      "CAPTURE_XRAY_WITHOUT_APPROVAL_FOR_VIRTUAL");

  public static final String INACTIVATE_IMAGE = getResString(resBundle, "INACTIVATE_IMAGE");

  public static final String DELETE_IMAGE = getResString(resBundle, "DELETE_IMAGE");

  public static final String MOVE_IMAGE = getResString(resBundle, "MOVE_IMAGE");

  public static final String DELETE_STUDY = getResString(resBundle, "DELETE_STUDY");

  /**
   * CAPTURE_TWAIN's help text is declared at the very end of the class rather than in the help
   * block; the order has no effect on lookup, since each field reads its own key.
   */
  public static final String CAPTURE_TWAIN = getResString(resBundle, "CAPTURE_TWAIN");

  public static final String APPROVE_CLINICAL_INFO = getResString(resBundle, "APPROVE_CLINICAL_INFO");

  public static final String BYPASS_MDH_REVIEW = getResString(resBundle, "BYPASS_MDH_REVIEW");

  public static final String RECORD_WITHOUT_TXPLAN = getResString(resBundle, "RECORD_WITHOUT_TXPLAN");

  /**
   * This key carries a PERM_ prefix, unlike most permission keys here; the prefix is part of the
   * key and of its _HELP key as well.
   */
  public static final String PERM_BYPASS_IMG_INTERPR_LOCKDOWN = getResString(resBundle, "PERM_BYPASS_IMG_INTERPR_LOCKDOWN");

  public static final String VIEW_WORKLIST = getResString(resBundle, "VIEW_WORKLIST");

  public static final String VIEW_QR = getResString(resBundle, "VIEW_QR");

  public static final String VIEW_FIND_BY_IMAGE = getResString(resBundle, "VIEW_FIND_BY_IMAGE");

  /**
   * The ACCESS_ keys from here through ACCESS_ADMIN are looked up the same way, and their help
   * texts appear later in the _HELP block.
   */
  public static final String ACCESS_PATIENTS = getResString(resBundle, "ACCESS_PATIENTS");

  public static final String ACCESS_FILES = getResString(resBundle, "ACCESS_FILES");

  public static final String ACCESS_BOOK = getResString(resBundle, "ACCESS_BOOK");

  public static final String ACCESS_RECORD = getResString(resBundle, "ACCESS_RECORD");

  public static final String ACCESS_2D_IMAGING = getResString(resBundle, "ACCESS_2D_IMAGING");

  public static final String ACCESS_3D_IMAGING = getResString(resBundle, "ACCESS_3D_IMAGING");

  public static final String ACCESS_CLINIC = getResString(resBundle, "ACCESS_CLINIC");
  
  public static final String ACCESS_REPORT = getResString(resBundle, "ACCESS_REPORT");
  
  public static final String ACCESS_ADMIN = getResString(resBundle, "ACCESS_ADMIN");
  

  /**
   * Group titles start here; their keys begin with TITLE_ and end with _GROUP and, unlike the
   * permissions, have no _HELP counterpart in this class.
   */
  public static final String TITLE_ADMINISTRATIVE_GROUP = getResString(resBundle,"TITLE_ADMINISTRATIVE_GROUP");
  public static final String TITLE_REPORTING_GROUP = getResString(resBundle,"TITLE_REPORTING_GROUP");
      
  public static final String TITLE_PATIENT_MANAGEMENT_GROUP = getResString(resBundle,"TITLE_PATIENT_MANAGEMENT_GROUP");
      
  public static final String TITLE_PATIENT_QUERIES_GROUP = getResString(resBundle,"TITLE_PATIENT_QUERIES_GROUP");
  
  public static final String TITLE_CLINIC_MANAGEMENT_GROUP = getResString(resBundle,"TITLE_CLINIC_MANAGEMENT_GROUP");
  
  public static final String TITLE_CLINICAL_INFORMATION_GROUP = getResString(resBundle,"TITLE_CLINICAL_INFORMATION_GROUP");

  public static final String TITLE_IMAGING_GROUP = getResString(resBundle,"TITLE_IMAGING_GROUP");
    
  public static final String TITLE_MODULES_GROUP = getResString(resBundle,"TITLE_MODULES_GROUP");
  
  
  /**
   * Help texts start here; each key is the permission key plus "_HELP", so "PERM_ALL"+"_HELP"
   * folds at compile time into the single constant "PERM_ALL_HELP" and the split form changes
   * nothing at run time.
   */
  public static final String PERM_ALL_HELP = getResString(resBundle, "PERM_ALL"+"_HELP");

  public static final String MANAGE_USERS_HELP = getResString(resBundle, "MANAGE_USERS"+"_HELP");
  
  public static final String MANAGE_GLOBAL_SETTINGS_HELP = getResString(resBundle, "MANAGE_GLOBAL_SETTINGS"+"_HELP");
  
  public static final String MANAGE_MATERIALS_HELP = getResString(resBundle, "MANAGE_MATERIALS"+"_HELP");

  public static final String VIEW_CLINIC_STATUS_HELP = getResString(resBundle, "VIEW_CLINIC_STATUS"+"_HELP");

  public static final String CONFIGURE_CLINIC_HELP = getResString(resBundle, "CONFIGURE_CLINIC"+"_HELP");

  public static final String VIEW_OWN_DEVICE_HELP = getResString(resBundle, "VIEW_OWN_DEVICE"+"_HELP");

  public static final String VIEW_ALL_DEVICES_HELP = getResString(resBundle, "VIEW_ALL_DEVICES"+"_HELP");

  public static final String VIEW_DIAGNOSTIC_LOG_HELP = getResString(resBundle, "VIEW_DIAGNOSTIC_LOG"+"_HELP");

  public static final String VIEW_DEVICE_SUMMARY_HELP = getResString(resBundle, "VIEW_DEVICE_SUMMARY"+"_HELP");

  public static final String EDIT_SERVICE_HISTORY_HELP = getResString(resBundle, "EDIT_SERVICE_HISTORY"+"_HELP");

  public static final String VIEW_REPORTS_HELP = getResString(resBundle, "VIEW_REPORTS"+"_HELP");

  public static final String CONFIGURE_REPORTS_HELP = getResString(resBundle, "CONFIGURE_REPORTS"+"_HELP");

  public static final String ASSIGN_PATIENTS_HELP = getResString(resBundle, "ASSIGN_PATIENTS"+"_HELP");

  public static final String MANAGE_TEMPLATE_PATIENTS_HELP = getResString(resBundle, "MANAGE_TEMPLATE_PATIENTS"+"_HELP");

  public static final String VIEW_PATIENTS_HELP = getResString(resBundle, "VIEW_PATIENTS"+"_HELP");

  public static final String UPDATE_PATIENTS_HELP = getResString(resBundle, "UPDATE_PATIENTS"+"_HELP");

  public static final String VIEW_ALL_PATIENTS_HELP = getResString(resBundle, "VIEW_ALL_PATIENTS"+"_HELP");

  public static final String UPDATE_ALL_PATIENTS_HELP = getResString(resBundle, "UPDATE_ALL_PATIENTS"+"_HELP");

  public static final String PRINT_DEMOGRAPHCIS_HELP = getResString(resBundle, "PRINT_DEMOGRAPHCIS"+"_HELP");

  public static final String ADD_PATIENTS_HELP = getResString(resBundle, "ADD_PATIENTS"+"_HELP");

  public static final String INACTIVATE_PATIENTS_HELP = getResString(resBundle, "INACTIVATE_PATIENTS"+"_HELP");

  public static final String MANAGE_CLINICAL_CONTENT_HELP = getResString(resBundle, "MANAGE_CLINICAL_CONTENT"+"_HELP");

  public static final String VIEW_CLINICAL_INFO_HELP = getResString(resBundle, "VIEW_CLINICAL_INFO"+"_HELP");

  public static final String UPDATE_CLINICAL_INFO_HELP = getResString(resBundle, "UPDATE_CLINICAL_INFO"+"_HELP");

  public static final String PRINT_CLINICAL_INFO_HELP = getResString(resBundle, "PRINT_CLINICAL_INFO"+"_HELP");

  public static final String MANAGE_TEMPLATES_HELP = getResString(resBundle, "MANAGE_TEMPLATES"+"_HELP");

  public static final String CAPTURE_XRAY_HELP = getResString(resBundle, "CAPTURE_XRAY"+"_HELP");

  public static final String IMPORT_IMAGE_HELP = getResString(resBundle, "IMPORT_IMAGE"+"_HELP");

  public static final String EXPORT_IMAGE_HELP = getResString(resBundle, "EXPORT_IMAGE"+"_HELP");

  public static final String CAPTURE_XRAY_WITHOUT_APPROVAL_HELP = getResString(resBundle, "CAPTURE_XRAY_WITHOUT_APPROVAL"+"_HELP");

  /**
   * The line break inside this call is layout only; the key is still
   * "CAPTURE_XRAY_WITHOUT_APPROVAL_FOR_VIRTUAL_HELP".
   */
  public static final String CAPTURE_XRAY_WITHOUT_APPROVAL_FOR_VIRTUAL_HELP = getResString(resBundle,
      "CAPTURE_XRAY_WITHOUT_APPROVAL_FOR_VIRTUAL"+"_HELP");

  public static final String INACTIVATE_IMAGE_HELP = getResString(resBundle, "INACTIVATE_IMAGE"+"_HELP");

  public static final String DELETE_IMAGE_HELP = getResString(resBundle, "DELETE_IMAGE"+"_HELP");

  public static final String MOVE_IMAGE_HELP = getResString(resBundle, "MOVE_IMAGE"+"_HELP");

  public static final String DELETE_STUDY_HELP = getResString(resBundle, "DELETE_STUDY"+"_HELP");

  /**
   * Help for APPROVE_CLINICAL_INFO sits here, while help for BYPASS_MDH_REVIEW,
   * RECORD_WITHOUT_TXPLAN and PERM_BYPASS_IMG_INTERPR_LOCKDOWN follows the ACCESS_ block; help
   * order need not match permission order.
   */
  public static final String APPROVE_CLINICAL_INFO_HELP = getResString(resBundle, "APPROVE_CLINICAL_INFO"+"_HELP");

  public static final String VIEW_WORKLIST_HELP = getResString(resBundle, "VIEW_WORKLIST"+"_HELP");

  public static final String VIEW_QR_HELP = getResString(resBundle, "VIEW_QR"+"_HELP");

  public static final String VIEW_FIND_BY_IMAGE_HELP = getResString(resBundle, "VIEW_FIND_BY_IMAGE"+"_HELP");

  public static final String ACCESS_PATIENTS_HELP = getResString(resBundle, "ACCESS_PATIENTS"+"_HELP");

  public static final String ACCESS_FILES_HELP = getResString(resBundle, "ACCESS_FILES"+"_HELP");

  public static final String ACCESS_BOOK_HELP = getResString(resBundle, "ACCESS_BOOK"+"_HELP");

  public static final String ACCESS_RECORD_HELP = getResString(resBundle, "ACCESS_RECORD"+"_HELP");

  public static final String ACCESS_2D_IMAGING_HELP = getResString(resBundle, "ACCESS_2D_IMAGING"+"_HELP");

  public static final String ACCESS_3D_IMAGING_HELP = getResString(resBundle, "ACCESS_3D_IMAGING"+"_HELP");

  public static final String ACCESS_CLINIC_HELP = getResString(resBundle, "ACCESS_CLINIC"+"_HELP");

  public static final String ACCESS_REPORT_HELP = getResString(resBundle, "ACCESS_REPORT"+"_HELP");

  public static final String ACCESS_ADMIN_HELP = getResString(resBundle, "ACCESS_ADMIN"+"_HELP");
 
  /**
   * These help entries come after ACCESS_ADMIN_HELP although their permission keys were declared
   * before the ACCESS_ block; the pairing comes only from the shared key prefix.
   */
  public static final String BYPASS_MDH_REVIEW_HELP = getResString(resBundle, "BYPASS_MDH_REVIEW"+"_HELP");
  
  public static final String RECORD_WITHOUT_TXPLAN_HELP = getResString(resBundle, "RECORD_WITHOUT_TXPLAN"+"_HELP");

  public static final String PERM_BYPASS_IMG_INTERPR_LOCKDOWN_HELP = getResString(resBundle, "PERM_BYPASS_IMG_INTERPR_LOCKDOWN"+"_HELP");
  
  /**
   * MANAGE_TOOLBARS is declared after the help block, yet it is a permission entry read the same
   * way; since resBundle is already set above, its position among these fields does not matter for
   * the lookup.
   */
  public static final String MANAGE_TOOLBARS = getResString(resBundle, "MANAGE_TOOLBARS");

  /**
   * Its help entry follows directly and uses the same key-plus-"_HELP" pattern.
   */
  public static final String MANAGE_TOOLBARS_HELP = getResString(resBundle, "MANAGE_TOOLBARS"+"_HELP");

  /**
   * Reads a key separate from the plain CAPTURE_TWAIN entry, so both keys need text in the bundle.
   */
  public static final String CAPTURE_TWAIN_HELP = getResString(resBundle, "CAPTURE_TWAIN"+"_HELP");
  
  } // END OF: Class ResPermission.
