/*
 * Loads the localized label strings from a resource bundle into public constants when the class is
 * first initialized, and loads image icons from the classpath. The static block runs once, before
 * any constant or loadIcon can be used. Each constant is filled from the bundle key with the same
 * name.
 */
package valroro.res;

import java.util.ResourceBundle;

import javax.swing.ImageIcon;

import ralradex.tools.RxRes;

/**
 * Holds only static members; getResBundle and getResString come from RxRes.
 */
public class DicomRes extends RxRes {
    /**
     * The private constructor stops instances from being created, since every member is static.
     */
    private DicomRes() {
    }
    
    // String-Bundle-File for messages and labels
    private static final String MESSAGE_FILE = "valroro.res.DicomRes";
    
    static {
		// Any exception thrown in this static block fails class initialization, which the caller
		// sees as ExceptionInInitializerError on first use of DicomRes.
		ResourceBundle mRb = getResBundle(MESSAGE_FILE);

		// Every blank final constant below must be assigned exactly once in this block, or the
		// class will not compile. A new label needs both a field declaration and a line here, with
		// the bundle key spelled like the field.
		T_QR = getResString(mRb, "T_QR");
	
		T_QR_REFUSED_OUT_OF_RESOURCES = getResString(mRb, "T_QR_REFUSED_OUT_OF_RESOURCES");
		T_QR_REFUSED_OUT_OF_RESOURCES_1 = getResString(mRb, "T_QR_REFUSED_OUT_OF_RESOURCES_1");
		T_QR_RETRIEVE = getResString(mRb, "T_QR_RETRIEVE");
		T_QR_REFUSED_OUT_OF_RESOURCES_2 = getResString(mRb, "T_QR_REFUSED_OUT_OF_RESOURCES_2");
		T_QR_REFUSED_MOVE_DEST_UNKNOWN = getResString(mRb, "T_QR_REFUSED_MOVE_DEST_UNKNOWN");
		T_QR_FAILED_SOP_CLASS_MISMATCH = getResString(mRb, "T_QR_FAILED_SOP_CLASS_MISMATCH");
		T_QR_FAILED_UNABLE_TO_PROCESS = getResString(mRb, "T_QR_FAILED_UNABLE_TO_PROCESS");
		T_QR_CANCEL = getResString(mRb, "T_QR_CANCEL");
		T_QR_WARNING = getResString(mRb, "T_QR_WARNING");
		T_QR_SUCCESS = getResString(mRb, "T_QR_SUCCESS");
		T_QR_PENDING = getResString(mRb, "T_QR_PENDING");
		T_QR_SUB_OPS_REMAINING = getResString(mRb, "T_QR_SUB_OPS_REMAINING");
		T_QR_FINISHED_WITH_STATUS = getResString(mRb, "T_QR_FINISHED_WITH_STATUS");
		T_QR_SERIES_INSTANCE_UID = getResString(mRb, "T_QR_SERIES_INSTANCE_UID");
		T_QR_SF_CT_ADDED_TO_STACKING_LIST = getResString(mRb, "T_QR_SF_CT_ADDED_TO_STACKING_LIST");
		T_QR_STACKING_SINGLE_FRAME_CT = getResString(mRb, "T_QR_STACKING_SINGLE_FRAME_CT");
		T_QR_ONLY_ONE_FRAME_IN_SF_CT = getResString(mRb, "T_QR_ONLY_ONE_FRAME_IN_SF_CT");
		T_QR_SF_CT_STACKING_FAILED = getResString(mRb, "T_QR_SF_CT_STACKING_FAILED");
		T_QR_SF_CT_STACKING_SUCCESSFUL = getResString(mRb, "T_QR_SF_CT_STACKING_SUCCESSFUL");
		T_QR_STORING_SF_CT_TO_DB_FAILED = getResString(mRb, "T_QR_STORING_SF_CT_TO_DB_FAILED");
		T_QR_PLEASE_WAIT = getResString(mRb, "T_QR_PLEASE_WAIT");

    }

    // Labels   
    public static final String T_QR;

    public static final String T_QR_REFUSED_OUT_OF_RESOURCES;
    public static final String T_QR_REFUSED_OUT_OF_RESOURCES_1;
    public static final String T_QR_RETRIEVE;
    public static final String T_QR_REFUSED_OUT_OF_RESOURCES_2;
    public static final String T_QR_REFUSED_MOVE_DEST_UNKNOWN;
    public static final String T_QR_FAILED_SOP_CLASS_MISMATCH;
    public static final String T_QR_FAILED_UNABLE_TO_PROCESS;
    public static final String T_QR_CANCEL;
    public static final String T_QR_WARNING;
    public static final String T_QR_SUCCESS;
    public static final String T_QR_PENDING;
    public static final String T_QR_SUB_OPS_REMAINING;
    public static final String T_QR_FINISHED_WITH_STATUS;
    public static final String T_QR_SERIES_INSTANCE_UID;
    public static final String T_QR_SF_CT_ADDED_TO_STACKING_LIST;
    public static final String T_QR_STACKING_SINGLE_FRAME_CT;
    public static final String T_QR_ONLY_ONE_FRAME_IN_SF_CT;
    public static final String T_QR_SF_CT_STACKING_FAILED;
    public static final String T_QR_SF_CT_STACKING_SUCCESSFUL;
    public static final String T_QR_STORING_SF_CT_TO_DB_FAILED;
    public static final String T_QR_PLEASE_WAIT;
    
	/**
	 * Class.getResource resolves a name without a leading slash relative to the valroro/res
	 * package, and returns null when the resource does not exist.
	 */
	public static ImageIcon loadIcon(String strIconName) {
		return new ImageIcon(valroro.res.DicomRes.class.getResource(strIconName));
	}
}
