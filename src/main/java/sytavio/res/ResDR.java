/*
 * Holds the text labels and image file names for a dental charting user interface, and turns an
 * image name into a Swing icon. Every label is read from one resource bundle while the class
 * initializes, so `res` must be set before any label field runs. The image constants are only file
 * names; callers pass one of them to loadIcon, which resolves it against this class's package and
 * wraps the result in an ImageIcon. Nothing here is per-instance: all access goes through static
 * members.
 */
package sytavio.res;

import java.awt.Image;
import java.awt.Toolkit;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

import ralradex.tools.RxRes;

/**
 * Holds only static members, so it is used without creating an instance; getResBundle and
 * getResString are called unqualified from static initializers, so they come from RxRes.
 */
public class ResDR extends RxRes {

	/**
	 * Base name of the bundle, the same string as this class's fully qualified name; because it is
	 * a compile-time constant, it is already available when `res` is initialized on the next line.
	 */
	static final String MESSAGE_FILE = "sytavio.res.ResDR";
	/**
	 * Must stay above every getResString field: static initializers run in textual order, so a
	 * label declared above this line would be evaluated while `res` is still null.
	 */
	static final ResourceBundle res  = getResBundle(MESSAGE_FILE);

	/**
	 * Each label is fetched once, during class initialization, and is final, so the bundle
	 * contents present at that moment stay fixed for as long as the class is loaded. Throughout
	 * this class the key string equals the field name. Renaming only the field therefore leaves
	 * the lookup unchanged, but changing the key string requires a matching entry in the bundle.
	 * An exception thrown by any of these lookups surfaces as ExceptionInInitializerError, and
	 * every later use of the class then fails.
	 */
	public static final String  L_NEW_MATERIAL                          = getResString(res, "L_NEW_MATERIAL");
	public static final String  L_EDIT_MATERIAL                         = getResString(res, "L_EDIT_MATERIAL");
	public static final String  L_DELETE_MATERIAL                       = getResString(res, "L_DELETE_MATERIAL");

	/**
	 * Image constants are compile-time string constants, so other classes get them inlined when
	 * they are compiled. Changing a file name here needs those classes to be recompiled as well,
	 * and reading one of these constants does not initialize ResDR or load the bundle. Reading any
	 * label field, by contrast, initializes the whole class.
	 */
	static public final String I_CH_SEARCH_HISTORY           = "i_ch_search_history.png";
	static public final String I_CH_HIGHLIGHT_HISTORY        = "i_ch_highlight_history.png";
	static public final String I_CH_GOBACKIN_HISTORY         = "i_ch_gobackin_history.png";
    static public final String I_CH_APPROVED                 = "i_ch_approved.png";
    static public final String I_CH_APPROVED_EXPIRES         = "i_ch_approved_expires.png";
    static public final String I_CH_APPROVED_EXPIRED         = "i_ch_approved_expired.png";
    static public final String I_CH_COLLAPSED                = "i_ch_collapsed.png";
    static public final String I_CH_COLLAPSED_REQUIRES_APPROVAL = "i_ch_collapsed_requires_approval.png";
    static public final String I_CH_COLLAPSED_APPROVED       = "i_ch_collapsed_approved.png";
    static public final String I_CH_EXPANDED_REQUIRES_APPROVAL = "i_ch_expanded_requires_approval.png";
    static public final String I_CH_EXPANDED_APPROVED        = "i_ch_expanded_approved.png";
    static public final String I_CH_NO_APPROVAL_REQUIRED     = "i_ch_no_approval_required.png";
    static public final String I_CH_REQUIRES_APPROVAL        = "i_ch_requires_approval.png";
    static public final String I_CH_EXPANDED                 = "i_ch_expanded.png";
    static public final String I_CH_APPROVE_HISTORY          = "i_ch_approve_history.png";
    static public final String I_CH_EDIT_HISTORY             = "i_ch_edit_history.png";
    static public final String I_CH_PRINT_HISTORY            = "i_ch_print_history.png";
    static public final String I_CH_DELETE_HISTORY           = "i_ch_delete_history.png";
    static public final String I_CH_VERBOSE_VIEW             = "i_ch_verbose_view.png";
    static public final String I_CH_TOOTH_VIEW               = "i_ch_tooth_view.png";
    static public final String I_CH_IMAGE_VIEW               = "i_ch_image_view.png";
    static public final String I_CH_IMAGE_ADD                = "i_ch_image_add.png";
    static public final String I_CH_EXPAND_HISTORY           = "i_ch_expand_history.png";
    static public final String I_CH_COLLAPSE_HISTORY         = "i_ch_collapse_history.png";
    /**
     * The file name does not follow the constant name: the constant is I_CH_TOP_LEVEL_HISTORY but
     * the file is "i_ch_expand_top_level_casehistory.png", so search by file name when tracing
     * this image.
     */
    static public final String I_CH_TOP_LEVEL_HISTORY        = "i_ch_expand_top_level_casehistory.png";
    static public final String I_CH_ACQUIRE_IMAGES           = "i_ch_acquire_images.png";
    
    /**
     * This small-size group maps to files with the "i_16_" prefix, except at two places: the
     * radiology link image has a different prefix, and the tooth-by-tooth file drops the "_case"
     * suffix.
     */
    static public final String I_16_APPROVE_CASE             = "i_16_approve_case.png";
    static public final String I_16_DELETE_CASE              = "i_16_delete_case.png";
    static public final String I_16_ADD_ATTACHMENT           = "i_16_add_attachment.png";
    static public final String I_16_EXPAND_CASE              = "i_16_expand_case.png";
    static public final String I_16_HIGHLIGHT_CASE           = "i_16_highlight_case.png";
    static public final String I_16_LINK_CASE                = "i_16_link_case.png";
    /**
     * The file name starts with "icon_" rather than "i_16_", so a resource listing sorted by
     * prefix will not show it beside the rest of this group.
     */
    static public final String I_16_RADIOLOGY_VIEW_LINK      = "icon_radiology_view_link.png";
    static public final String I_16_PRINT_CASE               = "i_16_print_case.png";
    static public final String I_16_SEARCH_CASE              = "i_16_search_case.png";
    static public final String I_16_SEL_IMAGE_CASE           = "i_16_sel_image_case.png";
    static public final String I_16_SEL_TOOTH_CASE           = "i_16_sel_tooth_case.png";
    /**
     * The file is "i_16_tooth_by_tooth.png", without "_case", and I_TOOTH_BY_TOOTH_CASE below
     * follows the same pattern; the constant names and file names differ here.
     */
    static public final String I_16_TOOTH_BY_TOOTH_CASE      = "i_16_tooth_by_tooth.png";
    static public final String I_16_UPTO_THIS_CASE           = "i_16_upto_this_case.png";    

    /**
     * From here through I_UPTO_THIS_CASE_S, there are twelve groups of three: a base name, an _H
     * form and an _S form. The file names add "_h" or "_s" before ".png". For example,
     * "i_approve_case.png" becomes "i_approve_case_h.png" and "i_approve_case_s.png". A new group
     * that follows this pattern needs all three files present next to this class.
     */
    static public final String I_APPROVE_CASE                = "i_approve_case.png";
    static public final String I_APPROVE_CASE_H              = "i_approve_case_h.png";
    static public final String I_APPROVE_CASE_S              = "i_approve_case_s.png";
    
    /**
     * Same three-form pattern as the approve group: base, "_h" and "_s" files.
     */
    static public final String I_DELETE_CASE                 = "i_delete_case.png";
    static public final String I_DELETE_CASE_H               = "i_delete_case_h.png";
    static public final String I_DELETE_CASE_S               = "i_delete_case_s.png";
    
    static public final String I_EXPAND_CASE                 = "i_expand_case.png";
    static public final String I_EXPAND_CASE_H               = "i_expand_case_h.png";
    static public final String I_EXPAND_CASE_S               = "i_expand_case_s.png";
    
    static public final String I_HIGHLIGHT_CASE              = "i_highlight_case.png";
    static public final String I_HIGHLIGHT_CASE_H            = "i_highlight_case_h.png";
    static public final String I_HIGHLIGHT_CASE_S            = "i_highlight_case_s.png";
    
    static public final String I_ADD_ATTACHMENT              = "i_add_attachment.png";
    static public final String I_ADD_ATTACHMENT_H            = "i_add_attachment_h.png";
    static public final String I_ADD_ATTACHMENT_S            = "i_add_attachment_s.png";
    
    static public final String I_LINK_CASE                   = "i_link_case.png";
    static public final String I_LINK_CASE_H                 = "i_link_case_h.png";
    static public final String I_LINK_CASE_S                 = "i_link_case_s.png";
    
    static public final String I_PRINT_CASE                  = "i_print_case.png";
    static public final String I_PRINT_CASE_H                = "i_print_case_h.png";
    static public final String I_PRINT_CASE_S                = "i_print_case_s.png";
    
    static public final String I_SEARCH_CASE                 = "i_search_case.png";
    static public final String I_SEARCH_CASE_H               = "i_search_case_h.png";
    static public final String I_SEARCH_CASE_S               = "i_search_case_s.png";
    
    static public final String I_SEL_IMAGE_CASE              = "i_sel_image_case.png";
    static public final String I_SEL_IMAGE_CASE_H            = "i_sel_image_case_h.png";
    static public final String I_SEL_IMAGE_CASE_S            = "i_sel_image_case_s.png";
    
    static public final String I_SEL_TOOTH_CASE              = "i_sel_tooth_case.png";
    static public final String I_SEL_TOOTH_CASE_H            = "i_sel_tooth_case_h.png";
    static public final String I_SEL_TOOTH_CASE_S            = "i_sel_tooth_case_s.png";
    
    /**
     * The file names drop "_case" even though the constant names keep it: "i_tooth_by_tooth.png",
     * "_h.png" and "_s.png".
     */
    static public final String I_TOOTH_BY_TOOTH_CASE         = "i_tooth_by_tooth.png";
    static public final String I_TOOTH_BY_TOOTH_CASE_H       = "i_tooth_by_tooth_h.png";
    static public final String I_TOOTH_BY_TOOTH_CASE_S       = "i_tooth_by_tooth_s.png";
    
    static public final String I_UPTO_THIS_CASE              = "i_upto_this_case.png";
    static public final String I_UPTO_THIS_CASE_H            = "i_upto_this_case_h.png";
    static public final String I_UPTO_THIS_CASE_S            = "i_upto_this_case_s.png";
    
    /**
     * Arrow images have no "i_" prefix. Each direction has four files: plain, "_rollover", "_d"
     * and "_l". Only the down and left directions are defined here.
     */
    static public final String I_ARROW_DOWN_ROLLOVER         = "arrow_down_rollover.png";
    static public final String I_ARROW_DOWN                  = "arrow_down.png";
    static public final String I_ARROW_DOWN_D                = "arrow_down_d.png";
    static public final String I_ARROW_DOWN_L                = "arrow_down_l.png";
    static public final String I_ARROW_LEFT_ROLLOVER         = "arrow_left_rollover.png";
	static public final String I_ARROW_LEFT                  = "arrow_left.png";
	static public final String I_ARROW_LEFT_D                = "arrow_left_d.png";
	static public final String I_ARROW_LEFT_L                = "arrow_left_l.png";
	/**
	 * From here the names end in ".gif" rather than ".png". loadIcon uses the name exactly as
	 * given, so the extension must match the file on the classpath.
	 */
	static public final String I_ME_TAB                      = "i_me_tab.gif";
    static public final String I_ME_MENU                     = "i_me_menu.gif";
    static public final String I_ME_MENUITEM                 = "i_me_menuitem.gif";
    static public final String I_ME_COLUMN                   = "i_me_column.gif";
    static public final String I_ME_POPUP                    = "i_me_popup.gif";
    /**
     * The constant is spelled I_ME_SEPRATOR, while the file it names is "i_me_separator.gif"; a
     * text search for one spelling will not find the other.
     */
    static public final String I_ME_SEPRATOR                 = "i_me_separator.gif";
    static public final String I_ME_BUTTON                   = "i_me_button.gif";
    static public final String I_MV_CHECKED                  = "i_mv_checked.gif";
    static public final String I_MV_PLUSSED                  = "i_mv_plussed.gif";
    static public final String I_MV_UNCHECKED                = "i_mv_unchecked.gif";
    /**
     * These use a "C_" prefix instead of "I_", but they are plain file names like the rest and can
     * be passed to loadIcon in the same way.
     */
    static public final String C_DT_COPY                     = "c_dt_copy.gif";
    static public final String C_DT_LINK                     = "c_dt_link.gif";
    static public final String I_DT_ANGLE                    = "i_dt_angle.gif";
    static public final String I_DT_BAR                      = "i_dt_bar.gif";
    static public final String I_DT_LEAF                     = "i_dt_leaf.gif";
    /**
     * Within the I_DT_ group, only the minus and plus images are PNG files; the others are GIF
     * files.
     */
    static public final String I_DT_MINUS                    = "i_dt_minus.png";
    static public final String I_DT_PLUS                     = "i_dt_plus.png";
    static public final String I_DT_TEE                      = "i_dt_tee.gif";
    static public final String I_DT_EXPANDED                 = "i_dt_expanded.gif";
    static public final String I_DT_COLLAPSED                = "i_dt_collapsed.gif";
    
    /** chart images */
    static public final String MUCOSAL_COLORMAP              = "mucosal_colormap.gif";
    /**
     * Forms a colormap/outlines pair with the constant above. The extraoral pair below uses the
     * same naming, and all four are GIF files.
     */
    static public final String MUCOSAL_OUTLINES              = "mucosal_outlines.gif";
    static public final String I_FINDING_R                   = "i_finding_r.png";
    static public final String I_FINDING_P                   = "i_finding_p.png";
    static public final String I_FINDING_W                   = "i_finding_w.png";
    static public final String I_FINDING_U                   = "i_finding_u.png";
    static public final String EXTRAORAL_COLORMAP            = "extraoral_colormap.gif";
    static public final String EXTRAORAL_OUTLINES            = "extraoral_outlines.gif";
    
    static public final String I_RASTER                      = "i_raster.png";
    
    /** non-graphical findings empty tree leaf */
    static public final String I_NGF_EMPTY_TREE_LEAF         = "i_ngf_empty_tree_leaf.png";
    /** icon for selected planning problem */
    static public final String I_PLAN_SELECTED_PROBLEM       = "i_plan_selected_problem.png";
    
    /**
     * The file "i_image_close_16.png" follows neither the "i_16_" prefix nor the I_ME_ naming, so
     * it has to be located by its full name.
     */
    static public final String I_CLOSE_MENU                  = "i_image_close_16.png";
    
    /* findings, concerns and alerts labels */
    static public final String L_NON_GRAPHICAL_FINDINGS      = getResString(res,"L_NON_GRAPHICAL_FINDINGS");
    static public final String L_CHIEF_CONCERNS              = getResString(res,"L_CHIEF_CONCERNS");
    static public final String L_MEDICAL_AND_DENTAL_ALERTS   = getResString(res,"L_MEDICAL_AND_DENTAL_ALERTS");
    static public final String L_MEDICAL_ALERTS              = getResString(res,"L_MEDICAL_ALERTS");
    static public final String L_DENTAL_ALERTS               = getResString(res,"L_DENTAL_ALERTS");
    
    /* odontogram selection labels */
    static public final String L_CLEAR_SELECTION             = getResString(res,"L_CLEAR_SELECTION");
    static public final String L_REVERT_SELECTION            = getResString(res,"L_REVERT_SELECTION");
    /** label for showing root surfaces */
    static public final String L_SHOW_ROOT_SURFACES          = getResString(res,"L_SHOW_ROOT_SURFACES");
    /** label for showing soft tissue */
    static public final String L_SHOW_SOFT_TISSUE            = getResString(res,"L_SHOW_SOFT_TISSUE");
    
    /* tooltips for selection state buttons */
    static public final String TIP_RESTORE_INITIAL_SELECTION = getResString(res,"TIP_RESTORE_INITIAL_SELECTION");
    static public final String TIP_CLEAR_SELECTION           = getResString(res,"TIP_CLEAR_SELECTION");
    static public final String TIP_REVERT_SELECTION          = getResString(res,"TIP_REVERT_SELECTION");
    static public final String TIP_SHOW_ROOT_SURFACES        = getResString(res,"TIP_SHOW_ROOT_SURFACES");
    static public final String TIP_SHOW_SOFT_TISSUE          = getResString(res,"TIP_SHOW_SOFT_TISSUE");
    /** tooltip for the current selection */
    static public final String TIP_SHOWS_CURRENT_SELECTION   = getResString(res,"TIP_SHOWS_CURRENT_SELECTION");
    
    /* selection mode labels and tooltips */
    static public final String L_SELECTION_MODE_SURFACE      = getResString(res,"L_SELECTION_MODE_SURFACE");
    /**
     * Each selection mode has its own label key and its own tooltip key, so the two texts can be
     * translated independently.
     */
    static public final String TIP_SELECTION_MODE_SURFACE    = getResString(res,"TIP_SELECTION_MODE_SURFACE");
    static public final String L_SELECTION_MODE_ABUTMENT     = getResString(res,"L_SELECTION_MODE_ABUTMENT");
    static public final String TIP_SELECTION_MODE_ABUTMENT   = getResString(res,"TIP_SELECTION_MODE_ABUTMENT");
    static public final String L_SELECTION_MODE_PONTIC       = getResString(res,"L_SELECTION_MODE_PONTIC");
    static public final String TIP_SELECTION_MODE_PONTIC     = getResString(res,"TIP_SELECTION_MODE_PONTIC");

    /* label for the current selection */
    static public final String L_CURRENT_SELECTION           = getResString(res,"L_CURRENT_SELECTION");
    
    /* tab headings */
    static public final String TAB_ODONTOGRAM             = getResString(res,"TAB_ODONTOGRAM");
    /**
     * Tab headings use a "TAB_" key prefix. They are fetched the same way as every other label, so
     * adding a tab heading also means adding a matching bundle entry.
     */
    static public final String TAB_MUCOSAL_CHART           = getResString(res,"TAB_MUCOSAL_CHART");
    static public final String TAB_OCCLUSAL_CHART          = getResString(res,"TAB_OCCLUSAL_CHART");
    static public final String TAB_PATIENT_DEMOGRAPHICS    = getResString(res,"TAB_PATIENT_DEMOGRAPHICS");
    static public final String TAB_MEDICAL_AND_DENTAL_HISTORY    = getResString(res,"TAB_MEDICAL_AND_DENTAL_HISTORY");
    static public final String TAB_CLINICAL_RECORD         = getResString(res,"TAB_CLINICAL_RECORD");
    static public final String TAB_HISTORY                 = getResString(res,"TAB_HISTORY");
    static public final String TAB_PLANNING                 = getResString(res,"TAB_PLANNING");
    static public final String TAB_PROGRESS                 = getResString(res,"TAB_PROGRESS");
    static public final String TAB_ERGO                 = getResString(res,"TAB_ERGO");

    /* chief concern missing msg */
    static public final String T_CC_MISSING                = getResString(res,"T_CC_MISSING");
    
    /* common expand tip */
    static public final String TIP_CH_EXPAND               = getResString(res,"TIP_CH_EXPAND");
    /* common collapse tip */
    static public final String TIP_CH_COLLAPSE             = getResString(res,"TIP_CH_COLLAPSE");
    
    /**
     * These keys are separate from TIP_CH_EXPAND and TIP_CH_COLLAPSE above, so each directional
     * tip has its own bundle entry and may differ in text.
     */
    static public final String TIP_CH_EXPAND_UP            = getResString(res,"TIP_CH_EXPAND_UP");
    static public final String TIP_CH_COLLAPSE_DOWN        = getResString(res,"TIP_CH_COLLAPSE_DOWN");
    
    /* clinical record note labels */
    static public final String L_REVIEW_REQUIRED           = getResString(res,"L_REVIEW_REQUIRED");
    static public final String L_UPDATE_DATE               = getResString(res,"L_UPDATE_DATE");
    static public final String L_UPDATE_BY                 = getResString(res,"L_UPDATE_BY");
    static public final String L_APPROVED_BY               = getResString(res,"L_APPROVED_BY");
    
    /* ================================================  */
    /*            Timeline items                          */
    /* ================================================  */
    static public final String  L_MEDICAL_AND_DENTAL_HISTORY            = getResString(res, "L_MEDICAL_AND_DENTAL_HISTORY");
    static public final String  L_MEASUREMENTS                          = getResString(res, "L_MEASUREMENTS");

    /* ================================================  */
    /*          Medical and dental history                */
    /* ================================================  */
    static public final String  L_INSERT                               = getResString(res, "L_INSERT");
    static public final String  L_DELETE                               = getResString(res, "L_DELETE");

    static public final String  L_LAST_DENTAL_TREATMENT                = getResString(res, "L_LAST_DENTAL_TREATMENT");
    static public final String  L_CHIEF_CONCERN                        = getResString(res, "L_CHIEF_CONCERN");
    /**
     * The key string is spelled exactly as the field name, "PREGNENT". The bundle entry must use
     * that same spelling, or the lookup will not match.
     */
    static public final String  L_PREGNENT_EXPECTED_DELIVERY           = getResString(res, "L_PREGNENT_EXPECTED_DELIVERY");
    static public final String  L_MEDICAL_TREATMENT_INFO               = getResString(res, "L_MEDICAL_TREATMENT_INFO");
    static public final String  L_MEDICATION_REGIMEN                   = getResString(res, "L_MEDICATION_REGIMEN");
    static public final String  L_ADDITIONAL_COMMENTS                  = getResString(res, "L_ADDITIONAL_COMMENTS");
    
    

    /* ================================================  */
    /*            Medical and dental history menu         */
    /* ================================================  */
    static public final String  L_UPDATE_HISTORY                       = getResString(res, "L_UPDATE_HISTORY");
    static public final String  L_NOTHING_SELECTED                     = getResString(res, "L_NOTHING_SELECTED");

    /* ================================================  */
    /*            Medical and dental history dialog       */
    /* ================================================  */
    static public final String  L_YES                                  = getResString(res, "L_YES");
    static public final String  L_NO                                   = getResString(res, "L_NO");

    static public final String  L_ALERT_CONDITION                      = getResString(res, "L_ALERT_CONDITION");
    static public final String  L_PROBING_LANGUAGE                     = getResString(res, "L_PROBING_LANGUAGE");
    static public final String  L_MEDICATION_TYPE                      = getResString(res, "L_MEDICATION_TYPE");
    static public final String  L_ACTUAL_MEDICATION                    = getResString(res, "L_ACTUAL_MEDICATION");
    static public final String  L_MEDICATION_DOSE                      = getResString(res, "L_MEDICATION_DOSE");
    static public final String  L_HISTORY_ITEM                         = getResString(res, "L_HISTORY_ITEM");
    static public final String  L_ADDITIONAL_NOTES                     = getResString(res, "L_ADDITIONAL_NOTES");

    static public final String  L_SAVE                                 = getResString(res, "L_SAVE");
    static public final String  L_CANCEL                               = getResString(res, "L_CANCEL");
    static public final String  L_APPROVE                              = getResString(res, "L_APPROVE");

    static public final String  L_PREV_HIST                            = getResString(res, "L_PREV_HIST");
    static public final String  L_NEXT_HIST                            = getResString(res, "L_NEXT_HIST");
    static public final String  L_REVERT                               = getResString(res, "L_REVERT");
    static public final String  L_REVERT_TO                            = getResString(res, "L_REVERT_TO");
    static public final String  L_REVERT_TO_TODAY                      = getResString(res, "L_REVERT_TO_TODAY");

    /* ================================================  */
    /*          Medical and dental history viewer/editor  */
    /* ================================================  */
    static public final String  L_VITAL_SIGNS                          = getResString(res, "L_VITAL_SIGNS");
    static public final String  L_HEART_RATE                           = getResString(res, "L_HEART_RATE");
    static public final String  L_RESPIRATION_RATE                     = getResString(res, "L_RESPIRATION_RATE");
    static public final String  L_SYSTOLIC                             = getResString(res, "L_SYSTOLIC");
    static public final String  L_DIASTOLIC                            = getResString(res, "L_DIASTOLIC");
    static public final String  L_TEMPERATURE                          = getResString(res, "L_TEMPERATURE");
	/**
	 * "public static" and "static public" are the same modifiers in a different order; these
	 * fields behave exactly like their neighbours.
	 */
	public static final String	L_LIST_OF_NOTES 			               = getResString(res, "L_LIST_OF_NOTES");
	public static final String	L_LIST_OF_MEDICATION 		               = getResString(res, "L_LIST_OF_MEDICATION");
	public static final String	L_DOCTOR_CONTACT 			               = getResString(res, "L_DOCTOR_CONTACT");

    static public final String  L_VIEWING_HISTORY                      = getResString(res, "L_VIEWING_HISTORY");
    static public final String  L_EDITING_SELECTION                    = getResString(res, "L_EDITING_SELECTION");

    static public final String  L_ADD_NEW                              = getResString(res, "L_ADD_NEW");
    static public final String  L_CLEAR                                = getResString(res, "L_CLEAR");
    static public final String  L_OVERSTRIKE                           = getResString(res, "L_OVERSTRIKE");
    static public final String  L_REMOVE_OVERSTRIKE                    = getResString(res, "L_REMOVE_OVERSTRIKE");
    static public final String  L_ADD_NEW_TOOLTIP                      = getResString(res, "L_ADD_NEW_TOOLTIP");

    static public final String  L_ITEM_TITLE                           = getResString(res, "L_ITEM_TITLE");
    static public final String  L_REVIEW_TITLE                         = getResString(res, "L_REVIEW_TITLE");
    
    static public final String  L_REVIEW_NOW                           = getResString(res, "L_REVIEW_NOW");
    static public final String  L_GET_OVERSTRIKE_REASON                = getResString(res, "L_GET_OVERSTRIKE_REASON");
    static public final String  L_OVERRIDE_REVIEW                      = getResString(res, "L_OVERRIDE_REVIEW");

    static public final String  L_REVIEW_OPT_ALWAYS                    = getResString(res, "L_REVIEW_OPT_ALWAYS");
    static public final String  L_REVIEW_OPT_DAYS                      = getResString(res, "L_REVIEW_OPT_DAYS");
    static public final String  L_REVIEW_OPT_WEEKS                     = getResString(res, "L_REVIEW_OPT_WEEKS");
    static public final String  L_REVIEW_OPT_MONTHS                    = getResString(res, "L_REVIEW_OPT_MONTHS");

    static public final String  L_REVIEW_TOO_LONG                      = getResString(res, "L_REVIEW_TOO_LONG");	 
     
    /* ================================================  */
    /*          Measurements                             */
    /* ================================================  */
    public static final String  L_RESTART_REGISTRATION                 = getResString(res, "L_RESTART_REGISTRATION");

    public static final String  L_START_REGISTRATION                   = getResString(res, "L_START_REGISTRATION");
    
    static public final String  L_CALCULUS                             = getResString(res, "L_CALCULUS");
    static public final String  L_BLEEDING                             = getResString(res, "L_BLEEDING");
    static public final String  L_MOBILITY                             = getResString(res, "L_MOBILITY");
    static public final String  L_PLAQUE                               = getResString(res, "L_PLAQUE");

    static public final String  L_TWO_POINT                            = getResString(res, "L_TWO_POINT");
    static public final String  L_FOUR_POINT                           = getResString(res, "L_FOUR_POINT");
    static public final String  L_SIX_POINT                            = getResString(res, "L_SIX_POINT");

    static public final String  L_DONE                                 = getResString(res, "L_DONE");

    static public final String  L_FURCATION                            = getResString(res, "L_FURCATION");
    static public final String  L_POCKET_DEPTH                         = getResString(res, "L_POCKET_DEPTH");
    static public final String  L_RECESSION                            = getResString(res, "L_RECESSION");
    /**
     * As with the other keys, the spelling "GINGEVAL" must match the bundle entry character for
     * character.
     */
    static public final String  L_SUPRA_GINGEVAL                       = getResString(res, "L_SUPRA_GINGEVAL");
    static public final String  L_SUB_GINGEVAL                         = getResString(res, "L_SUB_GINGEVAL");
    static public final String  L_SUPPURATION                          = getResString(res, "L_SUPPURATION");
    static public final String  L_ATTACHED_GINGIVA                     = getResString(res, "L_ATTACHED_GINGIVA");

    static public final String  L_COMPARE                                = getResString(res, "L_COMPARE");
    static public final String  L_VIEW_PREVIOUS                          = getResString(res, "L_VIEW_PREVIOUS");
    static public final String  L_MEASUREMENT_TIME                       = getResString(res, "L_MEASUREMENT_TIME");
    static public final String  L_START_TIME                             = getResString(res, "L_START_TIME");
    static public final String  L_END_TIME                               = getResString(res, "L_END_TIME");
    static public final String  L_BTN_SAVE_CLOSE                         =  getResString(res, "L_BTN_SAVE_CLOSE");
    static public final String  L_BTN_CLOSE                              =  getResString(res, "L_BTN_CLOSE");
    
    static public final String TT_SKIP                 = getResString(res, "TT_SKIP");
    static public final String TT_CLEAR_POCKET_DEPTH   = getResString(res, "TT_CLEAR_POCKET_DEPTH");
    static public final String TT_CONTINUE_MEASURE     = getResString(res, "TT_CONTINUE_MEASURE");
    static public final String TT_RESTART_MEASURE      = getResString(res, "TT_RESTART_MEASURE");
    static public final String TT_COMPARE_DELTAS       = getResString(res, "TT_COMPARE_DELTAS");
    static public final String TT_VIEW_PREVIOUS        = getResString(res, "TT_VIEW_PREVIOUS");
    static public final String TT_COMMIT_MEASUREMENTS  = getResString(res, "TT_COMMIT_MEASUREMENTS");
    
    /**
     * The title and the message come from separate keys and separate fields, so a caller that
     * shows both must read both.
     */
    static public final String T_INVALID_DATES         = getResString(res, "T_INVALID_DATES");
    static public final String MSG_INVALID_DATES       = getResString(res, "MSG_INVALID_DATES");
    
    /* ================================================  */
    /*            Approval labels                         */
    /* ================================================  */
    static public final String L_APPROVAL              = getResString(res, "L_APPROVAL");
    static public final String T_ERR_APPROVAL          = getResString(res, "T_ERR_APPROVAL");
    
    /* ================================================  */
    /*            Odontogram status labels                */
    /* ================================================  */
    static public final String L_EDIT_TOOTH_SELECTION  = getResString(res, "L_EDIT_TOOTH_SELECTION");
    static public final String L_SHOW_ORAL_STATUS      = getResString(res, "L_SHOW_ORAL_STATUS");
    
    /* ================================================  */
    /*            Odontogram status info labels           */
    /* ================================================  */
    static public final String L_EMPTY_ODONTOGRAM      = getResString(res, "L_EMPTY_ODONTOGRAM");
   
    static public final String L_STATUS_TO_CUR_NOTE    = getResString(res, "L_STATUS_TO_CUR_NOTE");
    static public final String L_STATUS_INC_CUR_NOTE   = getResString(res, "L_STATUS_INC_CUR_NOTE");
    
    static public final String L_CUR_STATUS            = getResString(res, "L_CUR_STATUS");
    
    static public final String L_SAVE_CHANGES          = getResString(res, "L_SAVE_CHANGES");
    
    /* ================================================  */
    /*            Delete notes dialog texts               */
    /* ================================================  */
    
    /** dialog title */
    static public final String L_DELETE_NOTES          = getResString(res, "L_DELETE_NOTES");
    /** dialog message, first part */
    static public final String MSG_ARE_YOU_SURE_TO_DELETE_1 = getResString(res, "MSG_ARE_YOU_SURE_TO_DELETE_1");
    /** dialog message, second part */
    static public final String MSG_ARE_YOU_SURE_TO_DELETE_2 = getResString(res, "MSG_ARE_YOU_SURE_TO_DELETE_2");
    
    /**
     * Obtained once during class initialization, after every label has been read. The field is
     * neither final nor private, so code in the same package could replace it, and loadIcon reads
     * it on each call. Toolkit.getImage(URL) may return a shared Image for repeated requests with
     * the same URL, so icons created from the same name may share one image.
     */
    static Toolkit toolkit = Toolkit.getDefaultToolkit();
    
    /**
     * Loads an icon from the resources next to this class.
     */
   public static ImageIcon loadIcon (String name)
   {
	   // Class.getResource resolves a name without a leading slash relative to this class's
	   // package directory. For example, loadIcon(I_ARROW_DOWN) passes "arrow_down.png", which is
	   // looked up as sytavio/res/arrow_down.png through ResDR's class loader. A name starting
	   // with "/" is resolved from the classpath root instead. If no resource is found,
	   // getResource returns null.
	   Image img = toolkit.getImage(ResDR.class.getResource(name));
       // The ImageIcon constructor loads the image and returns only when loading has finished, so
       // this call can block its caller. The description is set to an empty string. Each call
       // creates a new ImageIcon, so a caller that wants to reuse an icon must keep its own
       // reference to it.
       return new ImageIcon(img,"");
   }
}
