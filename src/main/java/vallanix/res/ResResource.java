/*
 * Loads localized user-interface text and icon file names into constants that the rest of the
 * program reads. When the class initializes, it opens one resource bundle and reads each label,
 * error and message string into a public static final field, so callers use constants instead of
 * bundle keys. The icon constants hold bare image file names, and the two loadIcon methods turn
 * them into ImageIcon objects by resolving them beside this class and passing the URL to
 * ImageFactory. Parallel arrays for gender, marital status and recall method are kept
 * index-aligned, so one selection index yields both a stored code and its localized label.
 */
package vallanix.res;

import java.util.ResourceBundle;

import javax.swing.ImageIcon;

import cyrerex.ImageFactory;

import ralradex.tools.RxRes;

/**
 * Every member is static, so the class acts as a holder and is never instantiated here.
 * getResBundle and getResString are called unqualified from static initializers and are neither
 * declared in this class nor statically imported, so they must be static members inherited from
 * RxRes. The first access to any non-literal field, or to loadIcon, triggers class initialization.
 * That reads the whole bundle at once, not one string per use.
 */
public class ResResource extends RxRes {

    /**
     * This name matches the fully qualified name of this class, in dotted form. It is only handed
     * to the inherited getResBundle, and every localized field below reads from the bundle that
     * call returns.
     */
    private static final String MESSAGE_FILE = "vallanix.res.ResResource"; //$NON-NLS-1$
    /**
     * Static initializers run in textual order, so this field must stay above every getResString
     * call. If it were moved below, for example under L_PATIENT, those earlier initializers would
     * read rb while it is still null. If getResBundle or any later getResString call throws during
     * initialization, class initialization fails. The first user then gets
     * ExceptionInInitializerError, and each later access gets NoClassDefFoundError.
     */
    private static final ResourceBundle rb = getResBundle( MESSAGE_FILE );
    
    // ------------------------------------------------------
    // Icon file names
    // ------------------------------------------------------
    public static final String I_CH_E_L                 = "i_ch_expand_left.png"; //$NON-NLS-1$
    /**
     * Icon names are bare file names. loadIcon resolves them through
     * ResResource.class.getResource, relative to this class's package, so the image files must sit
     * beside this class in vallanix/res.
     */
    public static final String I_CH_E_R                 = "i_ch_expand_right.png"; //$NON-NLS-1$
    /**
     * This is the rollover variant of the left-pointing expand icon. Each direction has a plain
     * name and a name ending in _S, so code that swaps icons on hover needs both files present
     * beside this class.
     */
    public static final String I_CH_E_L_S               = "i_ch_expand_left_rollover.png"; //$NON-NLS-1$
    public static final String I_CH_E_R_S               = "i_ch_expand_right_rollover.png"; //$NON-NLS-1$
    
    /**
     * The up and down expand icons follow the same plain and _S pairing as left and right. Four
     * directions times two states gives eight file names in this group.
     */
    public static final String I_CH_E_U                 = "i_ch_expand_up.png"; //$NON-NLS-1$
    public static final String I_CH_E_U_S               = "i_ch_expand_up_rollover.png"; //$NON-NLS-1$
    public static final String I_CH_E_D                 = "i_ch_expand_down.png"; //$NON-NLS-1$
    public static final String I_CH_E_D_S               = "i_ch_expand_down_rollover.png"; //$NON-NLS-1$
    /**
     * These four names end in .gif while the neighbouring groups use .png. getResource matches the
     * exact name, including the extension, so converting one of these images to another format
     * means changing its constant as well, or the lookup finds nothing.
     */
    public static final String I_MV_EXPANDED            = "i_mv_expanded.gif"; //$NON-NLS-1$
    public static final String I_MV_NOT_EXPANDED        = "i_mv_not_expanded.gif"; //$NON-NLS-1$
    public static final String I_MV_EXPANDED_DISABLED   = "i_mv_expanded_disabled.gif"; //$NON-NLS-1$
    public static final String I_MV_NOT_EXPANDED_DISABLED = "i_mv_not_expanded_disabled.gif"; //$NON-NLS-1$
    
    /**
     * This group has seven colour variants of the unit icon. A caller that picks a colour by state
     * must choose among these exact names, since loadIcon does no fallback to another colour.
     */
    public static final String I_UNIT_BLACK             = "i_unit_black.png"; //$NON-NLS-1$
    public static final String I_UNIT_GRAY              = "i_unit_gray.png"; //$NON-NLS-1$
    public static final String I_UNIT_YELLOW            = "i_unit_yellow.png"; //$NON-NLS-1$
    public static final String I_UNIT_GREEN             = "i_unit_green.png"; //$NON-NLS-1$
    public static final String I_UNIT_RED               = "i_unit_red.png"; //$NON-NLS-1$
    public static final String I_UNIT_ORANGE            = "i_unit_orange.png"; //$NON-NLS-1$
    public static final String I_UNIT_BLUE              = "i_unit_blue.png"; //$NON-NLS-1$
    
    /**
     * The pc group has five colours: black, gray, yellow, green and red. It has no orange or blue
     * counterpart to I_UNIT_ORANGE or I_UNIT_BLUE, so code that maps one state onto both icon
     * families needs a separate choice for those two cases.
     */
    public static final String I_PC_BLACK               = "i_pc_black.png"; //$NON-NLS-1$
    public static final String I_PC_GRAY                = "i_pc_gray.png"; //$NON-NLS-1$
    public static final String I_PC_YELLOW              = "i_pc_yellow.png"; //$NON-NLS-1$
    public static final String I_PC_GREEN               = "i_pc_green.png"; //$NON-NLS-1$
    public static final String I_PC_RED                 = "i_pc_red.png"; //$NON-NLS-1$
    
    /**
     * This close icon is a single file with no rollover or disabled variant, unlike the expand
     * icons above.
     */
    public static final String I_IMAGE_CLOSE_16         = "i_image_close_16.png"; //$NON-NLS-1$
    // ------------------------------------------------------
    // Label-related resource strings
    // ------------------------------------------------------
    public static final String L_PATIENT                = getResString( rb, "L_PATIENT" ); //$NON-NLS-1$
    /**
     * From here on, each localized field passes getResString a key string that is identical to the
     * field's own name, so L_USER reads key "L_USER". Renaming a field leaves its key untouched,
     * while changing a key string needs a matching entry in the bundle.
     */
    public static final String L_USER                   = getResString( rb, "L_USER" ); //$NON-NLS-1$
    public static final String L_RECENT                 = getResString( rb, "L_RECENT" ); //$NON-NLS-1$
    public static final String L_TODAYS                 = getResString( rb, "L_TODAYS" ); //$NON-NLS-1$
    /**
     * Like all fields in this class, each label is read once during class initialization. A change
     * to the default locale after that does not alter values already stored.
     */
    public static final String L_FIND_ASSIGNED          = getResString( rb, "L_FIND_ASSIGNED" ); //$NON-NLS-1$
    public static final String L_PHONE_HOME             = getResString( rb, "L_PHONE_HOME" ); //$NON-NLS-1$
    public static final String L_PHONE_WORK             = getResString( rb, "L_PHONE_WORK" ); //$NON-NLS-1$
    public static final String L_PHONE_MOBILE           = getResString( rb, "L_PHONE_MOBILE" ); //$NON-NLS-1$
    public static final String L_PHONE_NUMBER           = getResString( rb, "L_PHONE_NUMBER" ); //$NON-NLS-1$
    public static final String L_EMAIL_HOME             = getResString( rb, "L_EMAIL_HOME" ); //$NON-NLS-1$
    public static final String L_EMAIL_WORK             = getResString( rb, "L_EMAIL_WORK" ); //$NON-NLS-1$
    public static final String L_EMAIL                  = getResString( rb, "L_EMAIL" ); //$NON-NLS-1$
    public static final String L_CONTACT_AT             = getResString( rb, "L_CONTACT_AT" ); //$NON-NLS-1$
    public static final String L_CONTACT_TIME           = getResString( rb, "L_CONTACT_TIME" ); //$NON-NLS-1$
    public static final String L_COUNTRY                = getResString( rb, "L_COUNTRY" ); //$NON-NLS-1$
    public static final String L_STATE                  = getResString( rb, "L_STATE" ); //$NON-NLS-1$
    public static final String L_NAME                   = getResString( rb, "L_NAME" ); //$NON-NLS-1$
    public static final String L_CLINIC                 = getResString( rb, "L_CLINIC" ); //$NON-NLS-1$
    public static final String L_CHAIR                  = getResString( rb, "L_CHAIR" ); //$NON-NLS-1$
    public static final String L_PHOTO                  = getResString( rb, "L_PHOTO" ); //$NON-NLS-1$
    public static final String L_DOCTOR                 = getResString( rb, "L_DOCTOR" ); //$NON-NLS-1$
    public static final String L_DENTIST                = getResString( rb, "L_DENTIST" ); //$NON-NLS-1$
    public static final String L_HYGIENIST              = getResString( rb, "L_HYGIENIST" ); //$NON-NLS-1$
    public static final String L_STUDENT                = getResString( rb, "L_STUDENT" ); //$NON-NLS-1$
    public static final String L_PROVIDER               = getResString( rb, "L_PROVIDER" ); //$NON-NLS-1$
    public static final String L_TYPE                   = getResString( rb, "L_TYPE" ); //$NON-NLS-1$
    public static final String L_VIRTUAL                = getResString( rb, "L_VIRTUAL" ); //$NON-NLS-1$
    public static final String L_TEMPLATE               = getResString( rb, "L_TEMPLATE" ); //$NON-NLS-1$
    public static final String L_AGE                    = getResString( rb, "L_AGE" ); //$NON-NLS-1$
    public static final String L_ASSIGNMENTS            = getResString( rb, "L_ASSIGNMENTS" ); //$NON-NLS-1$
    
    /**
     * These labels are plain strings with no arguments built in here. Any text that must contain a
     * patient name or number is assembled by the caller.
     */
    public static final String L_FREE_ACCESS            = getResString( rb, "L_FREE_ACCESS" ); //$NON-NLS-1$
    public static final String L_FIND_PATIENT           = getResString( rb, "L_FIND_PATIENT" ); //$NON-NLS-1$
    public static final String L_SELECT_PATIENT         = getResString( rb, "L_SELECT_PATIENT" ); //$NON-NLS-1$
    public static final String L_ADD_PATIENT            = getResString( rb, "L_ADD_PATIENT" ); //$NON-NLS-1$
    public static final String L_EDIT_PATIENT           = getResString( rb, "L_EDIT_PATIENT" ); //$NON-NLS-1$
    public static final String L_ADD_TEMPLATE           = getResString( rb, "L_ADD_TEMPLATE" ); //$NON-NLS-1$
    
    /**
     * The L_ACCESS_ fields are independent bundle lookups. Their order in this file does not
     * define any list order, since no array here groups them.
     */
    public static final String L_ADD_VIRTUAL                    = getResString( rb, "L_ADD_VIRTUAL" ); //$NON-NLS-1$
    public static final String L_ASSIGN_PATIENT                 = getResString( rb, "L_ASSIGN_PATIENT" ); //$NON-NLS-1$
    public static final String L_ACCESS_NEW_PATIENT_EXAM        = getResString( rb, "L_ACCESS_NEW_PATIENT_EXAM" ); //$NON-NLS-1$
    public static final String L_ACCESS_URGENT_CONDITION        = getResString( rb, "L_ACCESS_URGENT_CONDITION" ); //$NON-NLS-1$
    public static final String L_ACCESS_RECALL_EXAM             = getResString( rb, "L_ACCESS_RECALL_EXAM" ); //$NON-NLS-1$
    public static final String L_ACCESS_TREATMENT_RE_EVALUATION = getResString( rb, "L_ACCESS_TREATMENT_RE_EVALUATION" ); //$NON-NLS-1$
    public static final String L_ACCESS_TREATMENT_IN_PROGRESS   = getResString( rb, "L_ACCESS_TREATMENT_IN_PROGRESS" ); //$NON-NLS-1$
    public static final String L_ACCESS_NO_VISIT                = getResString( rb, "L_ACCESS_NO_VISIT" ); //$NON-NLS-1$
    public static final String L_ACCESS_OFFICE_WORK             = getResString( rb, "L_ACCESS_OFFICE_WORK" ); //$NON-NLS-1$
    /**
     * The title and help text for the access-reason choice are separate keys, so each can be
     * translated or changed on its own.
     */
    public static final String L_ACCESS_REASON_TITLE            = getResString( rb, "L_ACCESS_REASON_TITLE" ); //$NON-NLS-1$
    public static final String L_ACCESS_REASON_HELP             = getResString( rb, "L_ACCESS_REASON_HELP" ); //$NON-NLS-1$
    
    
    // ------------------------------------------------------
    // Errors
    // ------------------------------------------------------
    public static final String E_PERSON_EXISTS          = getResString( rb, "E_PERSON_EXISTS" ); //$NON-NLS-1$
    /**
     * Error strings are read the same way as labels, at class load. A key missing here affects
     * only what getResString returns for it, not the other fields, provided that call does not
     * throw.
     */
    public static final String E_NAME_IN_USE            = getResString( rb, "E_NAME_IN_USE" ); //$NON-NLS-1$
    public static final String E_TEMPLATE_NOT_SELECTED  = getResString( rb, "E_TEMPLATE_NOT_SELECTED" ); //$NON-NLS-1$
    public static final String E_ASSIGN_TEMPLATE_PATIENT= getResString( rb, "E_ASSIGN_TEMPLATE_PATIENT" ); //$NON-NLS-1$
    /**
     * The three person-exists question strings are three separate keys read independently. How
     * they are joined, and with which data, is left entirely to the code that shows them.
     */
    public static final String QMSG_PERSON_EXISTS_1     = getResString( rb, "QMSG_PERSON_EXISTS_1" ); //$NON-NLS-1$
    public static final String QMSG_PERSON_EXISTS_2     = getResString( rb, "QMSG_PERSON_EXISTS_2" ); //$NON-NLS-1$
    public static final String QMSG_PERSON_EXISTS_3     = getResString( rb, "QMSG_PERSON_EXISTS_3" ); //$NON-NLS-1$
    /**
     * The insert, update, create and find error texts are distinct keys, so each failing operation
     * can report its own message.
     */
    public static final String E_INSERT_PATIENT         = getResString( rb, "E_INSERT_PATIENT" ); //$NON-NLS-1$
    public static final String E_UPDATE_PATIENT         = getResString( rb, "E_UPDATE_PATIENT" ); //$NON-NLS-1$
    public static final String E_CREATE_ASSIGNMENT      = getResString( rb, "E_CREATE_ASSIGNMENT" ); //$NON-NLS-1$
    public static final String E_UPDATE_ASSIGNMENT      = getResString( rb, "E_UPDATE_ASSIGNMENT" ); //$NON-NLS-1$
    public static final String E_FIND_ASSIGNMENT        = getResString( rb, "E_FIND_ASSIGNMENT" ); //$NON-NLS-1$
    public static final String E_ALREADY_ASSIGNED       = getResString( rb, "E_ALREADY_ASSIGNED" ); //$NON-NLS-1$
    public static final String E_GET_GROUPS             = getResString( rb, "E_GET_GROUPS" ); //$NON-NLS-1$
    public static final String E_WORKLIST_QUERY         = getResString( rb, "E_WORKLIST_QUERY" ); //$NON-NLS-1$
    public static final String E_FIND_PATIENT           = getResString( rb, "E_FIND_PATIENT" ); //$NON-NLS-1$
    
    // ------------------------------------------------------
    // Query and retrieval messages
    // ------------------------------------------------------
    public static final String T_QUERYING_PATIENT_DATA  = getResString( rb, "T_QUERYING_PATIENT_DATA" ); //$NON-NLS-1$
    /**
     * These progress texts are plain strings. Any patient or study detail shown next to them is
     * added by the caller.
     */
    public static final String T_RETRIEVING_DATA_FOR_PATIENT    = getResString( rb, "T_RETRIEVING_DATA_FOR_PATIENT" ); //$NON-NLS-1$
    public static final String T_RETRIEVING_IMAGES_FOR_STUDY    = getResString( rb, "T_RETRIEVING_IMAGES_FOR_STUDY" ); //$NON-NLS-1$
    public static final String T_RETRIEVING_IMAGE               = getResString( rb, "T_RETRIEVING_IMAGE" ); //$NON-NLS-1$

    /**
     * The two no-approval messages are independent keys: one is read for adding patients and one
     * for retrieval.
     */
    public static final String T_NO_APPROVAL_FOR_ADDING_PATIENTS    = getResString( rb, "T_NO_APPROVAL_FOR_ADDING_PATIENTS" ); //$NON-NLS-1$
    public static final String T_NO_APPROVAL_FOR_RETRIEVE    = getResString( rb, "T_NO_APPROVAL_FOR_RETRIEVE" ); //$NON-NLS-1$
    // ------------------------------------------------------
    // Patient dialog labels
    // ------------------------------------------------------
    public static final String L_BIRTH_DATE             = getResString( rb, "L_BIRTH_DATE" ); //$NON-NLS-1$
    /**
     * Date and time labels are text only. The formats used to display the values are not decided
     * here.
     */
    public static final String L_PERSON_ID              = getResString( rb, "L_PERSON_ID" ); //$NON-NLS-1$
    public static final String L_DATE                   = getResString( rb, "L_DATE" ); //$NON-NLS-1$
    public static final String L_TIME                   = getResString( rb, "L_TIME" ); //$NON-NLS-1$
    
    // ------------------------------------------------------
    // Information messages
    // ------------------------------------------------------
    public static final String T_PERSON_EXISTS           = getResString( rb, "T_PERSON_EXISTS" ); //$NON-NLS-1$
    /**
     * T_CHECK_INPUT and Q_SAVE_ANYWAY are separate lookups, so a caller that shows a validation
     * message and then asks whether to continue reads two fields.
     */
    public static final String T_CHECK_INPUT            = getResString( rb, "T_CHECK_INPUT" ); //$NON-NLS-1$
    public static final String E_MSG_INVALID_SSN_NUMBER   = getResString( rb, "E_MSG_INVALID_SSN_NUMBER" ); //$NON-NLS-1$
    public static final String Q_SAVE_ANYWAY              = getResString( rb, "Q_SAVE_ANYWAY" ); //$NON-NLS-1$
    // ------------------------------------------------------
    // Dialog labels
    // ------------------------------------------------------
    public static final String L_RETYPE_PASSWORD                = getResString( rb, "L_RETYPE_PASSWORD" ); //$NON-NLS-1$
    /**
     * Both retype labels are kept, so the same screen can tell an initial password entry apart
     * from a change of password.
     */
    public static final String L_RETYPE_NEW_PASSWORD            = getResString( rb, "L_RETYPE_NEW_PASSWORD" ); //$NON-NLS-1$
    
    // ------------------------------------------------------
    // Messages to display in error dialogs
    // ------------------------------------------------------
    public static final String E_INCORRECT_PASSWORD             = getResString( rb, "E_INCORRECT_PASSWORD" ); //$NON-NLS-1$
    /**
     * The username and password error texts are read one by one, so a new validation rule needs a
     * new field here and a new key in the bundle.
     */
    public static final String E_INCORRECT_USER                 = getResString( rb, "E_INCORRECT_USER" ); //$NON-NLS-1$
    public static final String E_USERNAME_REQUIRED              = getResString( rb, "E_USERNAME_REQUIRED" ); //$NON-NLS-1$
    public static final String E_PWD_UPDATE_MISSED              = getResString( rb, "E_PWD_UPDATE_MISSED" ); //$NON-NLS-1$
    public static final String E_PASSWORD_REQUIRED              = getResString( rb, "E_PASSWORD_REQUIRED" ); //$NON-NLS-1$
    public static final String E_PASSWORDS_DONT_MATCH           = getResString( rb, "E_PASSWORDS_DONT_MATCH" ); //$NON-NLS-1$
    public static final String E_TOO_MANY_WRONG_PASSWORDS       = getResString( rb, "E_TOO_MANY_WRONG_PASSWORDS" ); //$NON-NLS-1$
    public static final String E_PASSWORDS_ARE_NOT_EQUAL        = getResString( rb, "E_PASSWORDS_ARE_NOT_EQUAL" ); //$NON-NLS-1$
    /**
     * The digit, special-character and length checks each have their own text. The thresholds
     * those checks use are not defined in this class.
     */
    public static final String E_PASSWORD_CHECK_DIGIT           = getResString( rb, "E_PASSWORD_CHECK_DIGIT" ); //$NON-NLS-1$
    public static final String E_PASSWORD_CHECK_SPECIAL_CHAR    = getResString( rb, "E_PASSWORD_CHECK_SPECIAL_CHAR" ); //$NON-NLS-1$
    public static final String E_PASSWORD_CHECK_LENGTH          = getResString( rb, "E_PASSWORD_CHECK_LENGTH" ); //$NON-NLS-1$
    public static final String E_CHANGE_PASSWORD                = getResString( rb, "E_CHANGE_PASSWORD" ); //$NON-NLS-1$
    public static final String E_AD_AUTHENTICATION_FAILED       = getResString( rb, "E_AD_AUTHENTICATION_FAILED" ); //$NON-NLS-1$
    /**
     * The login and swipe titles are separate keys, so the two sign-in paths can show different
     * dialog titles.
     */
    public static final String T_ERR_LOGIN                      = getResString( rb, "T_ERR_LOGIN" ); //$NON-NLS-1$
    public static final String T_ERR_SWIPE                      = getResString( rb, "T_ERR_SWIPE" ); //$NON-NLS-1$
    
    
    
    
    // ------------------------------------------------------
    // Login dialog related
    // ------------------------------------------------------
    public static final String L_LOGIN                  = getResString( rb, "L_LOGIN" ); //$NON-NLS-1$
    /**
     * There are three help variants for the login screen, plain, NOPW and SWIPE. The caller
     * chooses which field to show; nothing here selects one.
     */
    public static final String L_LOGIN_HELP             = getResString( rb, "L_LOGIN_HELP" ); //$NON-NLS-1$
    public static final String L_LOGIN_HELP_NOPW        = getResString( rb, "L_LOGIN_HELP_NOPW" ); //$NON-NLS-1$
    public static final String L_LOGIN_HELP_SWIPE       = getResString( rb, "L_LOGIN_HELP_SWIPE" ); //$NON-NLS-1$
    public static final String L_USERNAME               = getResString( rb, "L_USERNAME" ); //$NON-NLS-1$
    public static final String L_PASSWORD               = getResString( rb, "L_PASSWORD" ); //$NON-NLS-1$
    
    // AD login
    public static final String L_AD_USERNAME            = getResString( rb, "L_AD_USERNAME" ); //$NON-NLS-1$

    // ------------------------------------------------------
    // Quick search panel related
    // ------------------------------------------------------
    public static final String L_FIND_BY                   = getResString( rb, "L_FIND_BY" ); //$NON-NLS-1$
    /**
     * The quick-search list labels are independent fields with no array tying them to an index.
     * Adding a choice means adding both a field and a key.
     */
    public static final String L_ALL_PATIENTS              = getResString( rb, "L_ALL_PATIENTS" ); //$NON-NLS-1$
    public static final String L_RECENT_PATIENTS           = getResString( rb, "L_RECENT_PATIENTS" ); //$NON-NLS-1$
    public static final String L_TODAYS_PATIENTS           = getResString( rb, "L_TODAYS_PATIENTS" ); //$NON-NLS-1$
    public static final String L_WAITING_PATIENTS          = getResString( rb, "L_WAITING_PATIENTS" ); //$NON-NLS-1$
    public static final String L_PATIENTS_IN_TREATMENT     = getResString( rb, "L_PATIENTS_IN_TREATMENT" ); //$NON-NLS-1$

    // ------------------------------------------------------
    // DICOM Query related
    // ------------------------------------------------------
    public static final String L_DICOM_WORKLIST             = getResString( rb, "L_DICOM_WORKLIST" ); //$NON-NLS-1$
    /**
     * The DICOM worklist and query/retrieve labels sit beside the AE-title labels further down.
     * All are plain text read once from the bundle.
     */
    public static final String L_DICOM_QR                   = getResString( rb, "L_DICOM_QR" ); //$NON-NLS-1$
    public static final String L_QUERY                      = getResString( rb, "L_QUERY" ); //$NON-NLS-1$
    
    /**
     * These retrieve and study labels are read in the same pass as the rest, so their values
     * reflect the locale in effect at class initialization.
     */
    public static final String L_RETRIEVE                   = getResString( rb, "L_RETRIEVE" ); //$NON-NLS-1$
    public static final String L_STUDY                      = getResString( rb, "L_STUDY" ); //$NON-NLS-1$
    public static final String L_DICOM_QR_LOG               = getResString( rb, "L_DICOM_QR_LOG" ); //$NON-NLS-1$
    public static final String L_STUDY_SELECTION            = getResString( rb, "L_STUDY_SELECTION" ); //$NON-NLS-1$
    public static final String L_STUDY_INSTANCE_UID         = getResString( rb, "L_STUDY_INSTANCE_UID" ); //$NON-NLS-1$
    public static final String L_FIND_BY_IMAGE              = getResString( rb, "L_FIND_BY_IMAGE" ); //$NON-NLS-1$
    
    public static final String L_DICOM                      = getResString( rb, "L_DICOM" ); //$NON-NLS-1$
    public static final String L_PROCEDURE                  = getResString( rb, "L_PROCEDURE" ); //$NON-NLS-1$
    
    /**
     * The four AE-title labels name input fields only. The AE-title values themselves come from
     * elsewhere.
     */
    public static final String L_SCHEDULED_AE_TITLE         = getResString( rb, "L_SCHEDULED_AE_TITLE" ); //$NON-NLS-1$
    public static final String L_CALLING_AE_TITLE           = getResString( rb, "L_CALLING_AE_TITLE" ); //$NON-NLS-1$
    public static final String L_WORKLIST_AE_TITLE          = getResString( rb, "L_WORKLIST_AE_TITLE" ); //$NON-NLS-1$
    public static final String L_QR_AE_TITLE                = getResString( rb, "L_QR_AE_TITLE" ); //$NON-NLS-1$
    // ------------------------------------------------------
    // DICOM Query criteria
    // ------------------------------------------------------
    public static final String L_START_DATE_FROM            = getResString( rb, "L_START_DATE_FROM" ); //$NON-NLS-1$
    /**
     * The from and to labels for the start date are separate keys, which allows different word
     * order per language.
     */
    public static final String L_START_DATE_TO              = getResString( rb, "L_START_DATE_TO" ); //$NON-NLS-1$
    
    // ------------------------------------------------------
    // Dialog messages related to DICOM Queries
    // ------------------------------------------------------
    public static final String MSG_PLEASE_SELECT_ROW        = getResString( rb, "MSG_PLEASE_SELECT_ROW" ); //$NON-NLS-1$
    /**
     * Each selection prompt has its own key, so the worklist and query/retrieve screens can word
     * their prompts differently.
     */
    public static final String MSG_SELECT_WORKLIST          = getResString( rb, "MSG_SELECT_WORKLIST" ); //$NON-NLS-1$
    public static final String MSG_SELECT_QR                = getResString( rb, "MSG_SELECT_QR" ); //$NON-NLS-1$
    public static final String MSG_PATIENT_CONFIRMATION     = getResString( rb, "MSG_PATIENT_CONFIRMATION" ); //$NON-NLS-1$
    
    // ------------------------------------------------------
    // Miscellaneous messages
    // ------------------------------------------------------
    public static final String L_EXPOSURE_DATE              = getResString( rb, "L_EXPOSURE_DATE" ); //$NON-NLS-1$
    
    /**
     * These general from and to labels are distinct from L_START_DATE_FROM and L_START_DATE_TO,
     * and can be translated differently.
     */
    public static final String L_FROM                       = getResString( rb, "L_FROM" ); //$NON-NLS-1$
    public static final String L_TO                         = getResString( rb, "L_TO" ); //$NON-NLS-1$
    public static final String MSG_PLEASE_SELECT_PATIENT  = getResString( rb, "MSG_PLEASE_SELECT_PATIENT" ); //$NON-NLS-1$
    
    // ------------------------------------------------------
    // Registration related
    // ------------------------------------------------------
    
    public static final String L_GENERAL                   = getResString( rb, "L_GENERAL" ); //$NON-NLS-1$
    /**
     * The L_REG_ fields are independent labels, one per section or action, each read once.
     */
    public static final String L_ADDITIONAL                = getResString( rb, "L_ADDITIONAL" ); //$NON-NLS-1$
    public static final String L_REG_PERSONAL              = getResString( rb, "L_REG_PERSONAL" ); //$NON-NLS-1$
    public static final String L_REG_CONTACT               = getResString( rb, "L_REG_CONTACT" ); //$NON-NLS-1$
    public static final String L_REG_ASSIGNMENT            = getResString( rb, "L_REG_ASSIGNMENT" ); //$NON-NLS-1$
    public static final String L_REG_ADDRESS               = getResString( rb, "L_REG_ADDRESS" ); //$NON-NLS-1$
    public static final String L_REG_COMMENTS              = getResString( rb, "L_REG_COMMENTS" ); //$NON-NLS-1$
    public static final String L_REG_EDIT                  = getResString( rb, "L_REG_EDIT" ); //$NON-NLS-1$
    public static final String L_REG_SAVE                  = getResString( rb, "L_REG_SAVE" ); //$NON-NLS-1$
    
    
    // ------------------------------------------------------
    // Tab labels
    // ------------------------------------------------------
    public static final String L_DEMOGRAPHICS               = getResString( rb, "L_DEMOGRAPHICS" ); //$NON-NLS-1$
    /**
     * These two tab labels are plain strings. The order of the tabs is set where the tabs are
     * built, not here.
     */
    public static final String L_IMAGE_STATUS               = getResString( rb, "L_IMAGE_STATUS" ); //$NON-NLS-1$

    // Intraoral Camera image related
    public static final String L_IMPORT_PHOTO               = getResString( rb, "L_IMPORT_PHOTO" ); //$NON-NLS-1$
    /**
     * The photo import and removal texts include both labels and confirmation messages, each read
     * from its own key.
     */
    public static final String L_REMOVE_PHOTO               = getResString( rb, "L_REMOVE_PHOTO" ); //$NON-NLS-1$
    public static final String L_PHOTO_NOT_AVAILABLE        = getResString( rb, "L_PHOTO_NOT_AVAILABLE" ); //$NON-NLS-1$
    public static final String MSG_REMOVE_PHOTO             = getResString( rb, "MSG_REMOVE_PHOTO" ); //$NON-NLS-1$
    public static final String MSG_CONTINUE_IMPORTING       = getResString( rb, "MSG_CONTINUE_IMPORTING" ); //$NON-NLS-1$
    
    // Import and contact information
    public static final String L_IMPORT                     = getResString( rb, "L_IMPORT" ); //$NON-NLS-1$
    /**
     * The physician and family-dentist labels come in pairs, a name label and a work-phone label,
     * and each pair member is a separate key.
     */
    public static final String L_PHYSICIAN_OR_DENTIST_INFO  = getResString( rb, "L_PHYSICIAN_OR_DENTIST_INFO" ); //$NON-NLS-1$
    public static final String L_PHYSICIANS_NAME            = getResString( rb, "L_PHYSICIANS_NAME" ); //$NON-NLS-1$
    public static final String L_PHYSICIANS_WORK_PHONE      = getResString( rb, "L_PHYSICIANS_WORK_PHONE" ); //$NON-NLS-1$
    public static final String L_FAMILY_DENTIST             = getResString( rb, "L_FAMILY_DENTIST" ); //$NON-NLS-1$
    public static final String L_FAMILY_DENTISTS_WORK_PHONE = getResString( rb, "L_FAMILY_DENTISTS_WORK_PHONE" ); //$NON-NLS-1$
    
    public static final String L_PARENT_OR_GUARDIAN_INFO    = getResString( rb, "L_PARENT_OR_GUARDIAN_INFO" ); //$NON-NLS-1$
    /**
     * The parent or guardian section has one heading and two person labels, all looked up
     * independently.
     */
    public static final String L_MOTHER                     = getResString( rb, "L_MOTHER" ); //$NON-NLS-1$
    public static final String L_OTHER_PARENT               = getResString( rb, "L_OTHER_PARENT" ); //$NON-NLS-1$
    
    public static final String L_ALTERNATE_CONTACT_INFORMATION  = getResString( rb, "L_ALTERNATE_CONTACT_INFORMATION" ); //$NON-NLS-1$
    public static final String L_CONTACT_NAME               = getResString( rb, "L_CONTACT_NAME" ); //$NON-NLS-1$
    public static final String L_RELATIONSHIP_TO_PATIENT    = getResString( rb, "L_RELATIONSHIP_TO_PATIENT" ); //$NON-NLS-1$
    
    public static final String L_TOOLBAR_EDIT               = getResString( rb, "L_TOOLBAR_EDIT" ); //$NON-NLS-1$
    /**
     * The hidden and visible toolbar labels are separate keys, so a toggle shows one field or the
     * other depending on state.
     */
    public static final String L_TOOLBAR_HIDDEN             = getResString( rb, "L_TOOLBAR_HIDDEN" ); //$NON-NLS-1$
    public static final String L_TOOLBAR_VISIBLE            = getResString( rb, "L_TOOLBAR_VISIBLE" ); //$NON-NLS-1$
    
    public static final String L_AVAILABLE                  = getResString( rb, "L_AVAILABLE" ); //$NON-NLS-1$
    /**
     * The available, not-available and current labels are plain strings that carry no state of
     * their own.
     */
    public static final String L_NOT_AVAILABLE              = getResString( rb, "L_NOT_AVAILABLE" ); //$NON-NLS-1$
    public static final String L_CURRENT                    = getResString( rb, "L_CURRENT" ); //$NON-NLS-1$
    
    // ------------------------------------------------------
    // Some standard values
    // ------------------------------------------------------
    public static final String GENDER_MALE = "M"; //$NON-NLS-1$
    /**
     * The gender codes are fixed literals that stay the same in every locale. The matching display
     * text comes from the bundle through GENDER_STRINGS.
     */
    public static final String GENDER_FEMALE = "F";    //$NON-NLS-1$
    public static final String GENDER_UNKNOWN = "U";    //$NON-NLS-1$

    /**
     * This array refers to the three gender constants, so changing GENDER_MALE also changes
     * element 0 here. Its order is M, F, U.
     */
    public static final String[] GENDER_CODES = {
        GENDER_MALE, GENDER_FEMALE, GENDER_UNKNOWN
    };

    /**
     * This array is index-aligned with GENDER_CODES. For example, a selection at index 1 yields
     * code "F" and the text for key L_GENDER_F. Adding a gender means inserting the code and its
     * label at the same index in both arrays.
     */
    public static final String[] GENDER_STRINGS = {
        getResString( rb, "L_GENDER_M"), //$NON-NLS-1$
        getResString( rb, "L_GENDER_F"), //$NON-NLS-1$
        getResString( rb, "L_GENDER_U") //$NON-NLS-1$
    };

    /**
     * The eight marital codes are inline literals rather than named constants, and the count must
     * match the eight entries of MARITAL_STRINGS. Both "M" and "U" also appear among the gender
     * codes, but the two arrays are unrelated.
     */
    public static final String[] MARITAL_CODES = {
        "M", "S", "A", "B", "C", "D", "W", "U" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
    };
    /**
     * This array is index-aligned with MARITAL_CODES, and each key ends with its code's letter.
     * For example, index 6 holds code "W" and the text for L_MARITAL_W. Reordering one array
     * without the other pairs labels with the wrong codes.
     */
    public static final String[] MARITAL_STRINGS = {
        getResString( rb, "L_MARITAL_M"), //$NON-NLS-1$
        getResString( rb, "L_MARITAL_S"), //$NON-NLS-1$
        getResString( rb, "L_MARITAL_A"), //$NON-NLS-1$
        getResString( rb, "L_MARITAL_B"), //$NON-NLS-1$
        getResString( rb, "L_MARITAL_C"), //$NON-NLS-1$
        getResString( rb, "L_MARITAL_D"), //$NON-NLS-1$
        getResString( rb, "L_MARITAL_W"), //$NON-NLS-1$ //$NON-NLS-2$
        getResString( rb, "L_MARITAL_U") //$NON-NLS-1$
    };
    
    // Recall codes matching RECALL_STRINGS: e-mail, SMS, mail, none
    public static final int[] RECALL_CODES = {
        0,
        1,
        2,
        4
    };
    /**
     * This array is paired by index with RECALL_CODES, but the codes are not the indices. Index 3
     * holds L_RECALL_NONE and pairs with code 4. Using a stored code directly as an index into
     * this four-element array would overrun it for code 4, so callers must search RECALL_CODES for
     * the code and use the index where it is found.
     */
    public static final String[] RECALL_STRINGS = {
        getResString( rb, "L_RECALL_EMAIL"), //$NON-NLS-1$
        getResString( rb, "L_RECALL_SMS"), //$NON-NLS-1$
        getResString( rb, "L_RECALL_MAIL"), //$NON-NLS-1$
        getResString( rb, "L_RECALL_NONE") //$NON-NLS-1$
    };

    /**
     * L_REFRESH_DONE and MSG_REFRESH_DONE are different keys, so the title and the body of a
     * refresh notice can differ.
     */
    public static final String L_REFRESH_DONE               = getResString( rb, "L_REFRESH_DONE" ); //$NON-NLS-1$

    public static final String MSG_REFRESH_DONE                     = getResString( rb, "MSG_REFRESH_DONE" ); //$NON-NLS-1$
    /**
     * These search-result messages are plain text. Whether a count or any other value accompanies
     * them is up to the caller.
     */
    public static final String MSG_FETCH_ALL                        = getResString( rb, "MSG_FETCH_ALL" ); //$NON-NLS-1$
    public static final String MSG_NO_PATIENTS_FOUND                = getResString( rb, "MSG_NO_PATIENTS_FOUND" ); //$NON-NLS-1$

    /**
     * The single and multiple creation labels are separate keys, so each mode can be worded on its
     * own.
     */
    public static final String L_CREATE_VIRTUAL_SINGLE              = getResString( rb, "L_CREATE_VIRTUAL_SINGLE" ); //$NON-NLS-1$
    public static final String L_CREATE_VIRTUAL_MULTIPLE              = getResString( rb, "L_CREATE_VIRTUAL_MULTIPLE" ); //$NON-NLS-1$
    public static final String L_CREATE_VIRTUAL_PATIENT                 = getResString( rb, "L_CREATE_VIRTUAL_PATIENT" ); //$NON-NLS-1$
    public static final String MSG_CREATE_VIRTUAL_PATIENT              = getResString( rb, "MSG_CREATE_VIRTUAL_PATIENT" ); //$NON-NLS-1$
    public static final String MSG_SELECT_PROVIDER                      = getResString( rb, "MSG_SELECT_PROVIDER" ); //$NON-NLS-1$
    
    /**
     * These assignment labels and messages are independent lookups read in the same initialization
     * pass as everything above.
     */
    public static final String L_ASSIGNMENT_REPLACE_PRIMARY             = getResString( rb, "L_ASSIGNMENT_REPLACE_PRIMARY" ); //$NON-NLS-1$
    public static final String L_ASSIGNMENT_SECONDARY                 = getResString( rb, "L_ASSIGNMENT_SECONDARY" ); //$NON-NLS-1$
    public static final String MSG_PRIMARY_ASSIGNMENT_EXISTS            = getResString( rb, "MSG_PRIMARY_ASSIGNMENT_EXISTS" ); //$NON-NLS-1$
    public static final String MSG_NO_ASSIGNMENTS                       = getResString( rb, "MSG_NO_ASSIGNMENTS" ); //$NON-NLS-1$
    public static final String L_ASSIGNMENT_PATIENT_EXISTS              = getResString( rb, "L_ASSIGNMENT_PATIENT_EXISTS" ); //$NON-NLS-1$
    public static final String MSG_ASSIGNMENT_PATIENT_EXISTS            = getResString( rb, "MSG_ASSIGNMENT_PATIENT_EXISTS" ); //$NON-NLS-1$
    public static final String L_ASSIGNMENT_PROVIDERS_BY_GROUP          = getResString( rb, "L_ASSIGNMENT_PROVIDERS_BY_GROUP" ); //$NON-NLS-1$
    public static final String L_ASSIGNMENT_EXPIRY_DATE                 = getResString( rb, "L_ASSIGNMENT_EXPIRY_DATE" ); //$NON-NLS-1$
    /**
     * L_SEED_FOR_VIRTUAL_PATIENT and L_INCLUDE_PROVIDER_NAME label inputs only. How a name is
     * built from them is not done in this class.
     */
    public static final String L_SEED_FOR_VIRTUAL_PATIENT               = getResString( rb, "L_SEED_FOR_VIRTUAL_PATIENT" ); //$NON-NLS-1$
    public static final String L_INCLUDE_PROVIDER_NAME                  = getResString( rb, "L_INCLUDE_PROVIDER_NAME" ); //$NON-NLS-1$
    public static final String L_ASSIGNMENTS_FOR_PATIENT                = getResString( rb, "L_ASSIGNMENTS_FOR_PATIENT" ); //$NON-NLS-1$
    public static final String L_FIND_PATIENTS                          = getResString( rb, "L_FIND_PATIENTS" ); //$NON-NLS-1$
    public static final String L_PLEASE_SPECIFY_CRITERIA                = getResString( rb, "L_PLEASE_SPECIFY_CRITERIA" ); //$NON-NLS-1$
    /**
     * This constant's name starts with ERR_ rather than E_, but it is read exactly like the
     * others: the key equals the field name.
     */
    public static final String ERR_FAILED_TO_GET_ASSIGNMENTS            = getResString( rb, "ERR_FAILED_TO_GET_ASSIGNMENTS" ); //$NON-NLS-1$

    /**
     * This message and its title are separate keys, read once at class load.
     */
    public static final String MSG_ANOTHER_INTRACAM_PROCESS = getResString( rb, "MSG_ANOTHER_INTRACAM_PROCESS" ); //$NON-NLS-1$
    public static final String T_MULTIPLE_PROCESS           = getResString( rb, "T_MULTIPLE_PROCESS" ); //$NON-NLS-1$
    
    // Cloud Management related:
    public static final String L_CLOUD_MANAGEMENT         = getResString( rb, "L_CLOUD_MANAGEMENT" ); //$NON-NLS-1$
    
    // Account Subscription Validation
    public static final String L_ONLINE_TAB = getResString( rb, "L_ONLINE_TAB" );
    /**
     * The online-account fields are read like the rest, in declaration order after rb. Their
     * positions relative to earlier fields do not matter as long as they stay below rb.
     */
    public static final String L_ONLINE_ACCOUNT_GB = getResString( rb, "L_ONLINE_ACCOUNT_GB" );
    public static final String L_ONLINE_SHOP_LINK = getResString( rb, "L_ONLINE_SHOP_LINK" );
    public static final String L_ONLINE_DESCRIPTION1 = getResString( rb, "L_ONLINE_DESCRIPTION1" );
    public static final String L_ONLINE_DESCRIPTION2 = getResString( rb, "L_ONLINE_DESCRIPTION2" );
    /**
     * The user and password labels here are separate from L_USERNAME and L_PASSWORD, so this tab
     * can be worded independently of the login dialog.
     */
    public static final String L_ONLINE_USER = getResString( rb, "L_ONLINE_USER" );
    public static final String L_ONLINE_USERPW = getResString( rb, "L_ONLINE_USERPW" );
    public static final String L_ONLINE_SUBSCRIPTION_GB = getResString( rb, "L_ONLINE_SUBSCRIPTION_GB" );
    public static final String L_ONLINE_CB_OTHER_ACC = getResString( rb, "L_ONLINE_CB_OTHER_ACC" );
    public static final String L_ONLINE_SUBSCR_USER = getResString( rb, "L_ONLINE_SUBSCR_USER" );
    public static final String L_ONLINE_VERIFY = getResString( rb, "L_ONLINE_VERIFY" );
    
    // DDX Dialog:
    public static final String L_DDX_DIALOG         = getResString( rb, "L_DDX_DIALOG" ); //$NON-NLS-1$
    
    // Patient Id conflict notification:
    public static final String T_PATIENT_ID_MISMATCH = getResString( rb, "T_PATIENT_ID_MISMATCH" );
    /**
     * The mismatch and conflict titles are two keys, so a dialog can show a different heading for
     * each case.
     */
    public static final String T_PATIENT_ID_CONFLICT = getResString( rb, "T_PATIENT_ID_CONFLICT" );
    
    public static final String L_CONFLICTING_PATIENT = getResString( rb, "L_CONFLICTING_PATIENT" );
    public static final String L_PATIENT_INFO_IN_DATABASE = getResString( rb, "L_PATIENT_INFO_IN_DATABASE" );
    public static final String L_CONFLICTING = getResString( rb, "L_CONFLICTING" );
    /**
     * The conflict dialog labels are single words or phrases, each read from its own key. Any
     * layout combining them is built by the caller.
     */
    public static final String L_CONFLICTING_ID = getResString( rb, "L_CONFLICTING_ID" );
    public static final String L_SOLUTION = getResString( rb, "L_SOLUTION" );
    public static final String L_NEW = getResString( rb, "L_NEW" );
    public static final String L_USE_EXISTING_PATIENT_ID = getResString( rb, "L_USE_EXISTING_PATIENT_ID" );
    /**
     * The three solution choices, using the existing ID, giving a new ID and updating the
     * database, each have their own label. Related texts follow in
     * L_CREATE_NEW_PATIENT_WITH_NEW_ID and L_USE_EXISTING_PATIENT.
     */
    public static final String L_GIVE_NEW_PATIENT_ID = getResString( rb, "L_GIVE_NEW_PATIENT_ID" );
    public static final String L_UPDATE_DATABASE_WITH_NEW_PATIENT_INFO = getResString( rb, "L_UPDATE_DATABASE_WITH_NEW_PATIENT_INFO" );
    public static final String L_CREATE_NEW_PATIENT_WITH_NEW_ID = getResString( rb, "L_CREATE_NEW_PATIENT_WITH_NEW_ID" );
    public static final String L_USE_EXISTING_PATIENT= getResString( rb, "L_USE_EXISTING_PATIENT" );
    
    /**
     * These three messages go with the conflict choices above. Each is independent text with no
     * placeholders filled in here.
     */
    public static final String MSG_NEW_PATIENT_ID_REQUIRED = getResString( rb, "MSG_NEW_PATIENT_ID_REQUIRED" );
    public static final String MSG_USE_EXISTING_PERSON = getResString( rb, "MSG_USE_EXISTING_PERSON" );
    public static final String MSG_MISMATCH_HELP = getResString( rb, "MSG_MISMATCH_HELP" );
    
    
    /**
     * Loads an icon by file name from this class's package, for example loadIcon(I_UNIT_RED) looks
     * up vallanix/res/i_unit_red.png. Class.getResource returns null when no such
     * file exists, and that null is passed on to ImageFactory.loadIcon as is.
     */
    public static ImageIcon loadIcon( String iconName ) {
        // ResResource.class is used because the method is static. A name without a leading slash
        // resolves inside vallanix/res, while a name starting with "/" would resolve from the
        // class-path root instead.
        return ImageFactory.loadIcon( ResResource.class.getResource( iconName ) );
    }

    /**
     * This overload does the same package-relative lookup as the one-argument form and passes the
     * cache flag on unchanged to the two-argument ImageFactory.loadIcon. A name that matches no
     * file gives a null URL here as well.
     */
    public static ImageIcon loadIcon( String iconName, boolean cache ) {
        return ImageFactory.loadIcon( ResResource.class.getResource( iconName ), cache );
    }

}
