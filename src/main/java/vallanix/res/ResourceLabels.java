/*
 * Loads a fixed set of display labels from the resource bundle named by MESSAGE_FILE and exposes
 * each one as a public static final String. The bundle is fetched once into m_res while the class
 * initializes. Each label constant is then filled, in declaration order, by calling getResString
 * with that bundle and a key spelled exactly like the constant's own name. Callers read the
 * constants directly, and nothing is looked up again after class initialization, so the values
 * stay whatever the bundle returned at that moment.
 */
package vallanix.res;

import java.util.ResourceBundle;

import ralradex.tools.RxRes;

/**
 * Extends RxRes so that the inherited helpers getResBundle and getResString can be called
 * unqualified inside the static field initializers below; being called from a static context, they
 * are static methods.
 */
public class ResourceLabels extends RxRes {

	/**
	 * The constructor is private and every member is static, so the class only holds constants and
	 * cannot be instantiated from outside.
	 */
	private ResourceLabels() {}
    
    /**
     * Base name of the bundle in dotted package form, passed once to getResBundle to obtain m_res.
     */
    private static final String MESSAGE_FILE  =
    	"vallanix.res.ResourceLabels";

    /**
     * Static initializers run in textual order, so this field must stay above every label
     * constant. If it were moved below them, each getResString call would receive m_res while it
     * is still null.
     */
    private static final ResourceBundle m_res   = getResBundle(MESSAGE_FILE);
    
    /**
     * Each key string matches its field name character for character; for example, L_AddressID is
     * read with the key "L_AddressID". A new label needs both a field here and an entry with the
     * same key in the bundle.
     */
    public static final String L_AddressID    = getResString(m_res, "L_AddressID");
    public static final String L_HistoryID    = getResString(m_res, "L_HistoryID");
    public static final String L_AddressType  = getResString(m_res, "L_AddressType");
    public static final String L_LanguageID   = getResString(m_res, "L_LanguageID");
    public static final String L_UpdatedBy    = getResString(m_res, "L_UpdatedBy");
    public static final String L_UpdatedDate  = getResString(m_res, "L_UpdatedDate");
    public static final String L_UpdatedTime  = getResString(m_res, "L_UpdatedTime");
    /**
     * The four address-line keys are numbered 1 to 4 and looked up separately, one constant per
     * line rather than in a loop. A fifth line would need a fifth field and a fifth key.
     */
    public static final String L_AddressLine1  = getResString(m_res, "L_AddressLine1");
    public static final String L_AddressLine2  = getResString(m_res, "L_AddressLine2");
    public static final String L_AddressLine3  = getResString(m_res, "L_AddressLine3");
    public static final String L_AddressLine4  = getResString(m_res, "L_AddressLine4");
    public static final String L_PostalCode  = getResString(m_res, "L_PostalCode");
    public static final String L_City  = getResString(m_res, "L_City");
    public static final String L_AreaID  = getResString(m_res, "L_AreaID");
    public static final String L_CountryCode  = getResString(m_res, "L_CountryCode");
    public static final String L_AreaName  = getResString(m_res, "L_AreaName");
    public static final String L_AssignmentID  = getResString(m_res, "L_AssignmentID");
    public static final String L_ExternalID  = getResString(m_res, "L_ExternalID");
    public static final String L_SystemID  = getResString(m_res, "L_SystemID");
    public static final String L_PatientID  = getResString(m_res, "L_PatientID");
    public static final String L_ProviderID  = getResString(m_res, "L_ProviderID");
    public static final String L_StartDate  = getResString(m_res, "L_StartDate");
    public static final String L_EndDate  = getResString(m_res, "L_EndDate");
    public static final String L_AssignmentType  = getResString(m_res, "L_AssignmentType");
    public static final String L_IsPrimary  = getResString(m_res, "L_IsPrimary");
    public static final String L_Comments  = getResString(m_res, "L_Comments");
    public static final String L_ClinicID  = getResString(m_res, "L_ClinicID");
    public static final String L_ClinicName  = getResString(m_res, "L_ClinicName");
    public static final String L_CompanyID  = getResString(m_res, "L_CompanyID");
    /**
     * Like the address lines, L_Name1 through L_Name4 are four independent keys with consecutive
     * numeric suffixes.
     */
    public static final String L_Name1  = getResString(m_res, "L_Name1");
    public static final String L_Name2  = getResString(m_res, "L_Name2");
    public static final String L_Name3  = getResString(m_res, "L_Name3");
    public static final String L_Name4  = getResString(m_res, "L_Name4");
    public static final String L_DeviceID  = getResString(m_res, "L_DeviceID");
    public static final String L_RoomID  = getResString(m_res, "L_RoomID");
    public static final String L_DeviceType  = getResString(m_res, "L_DeviceType");
    public static final String L_DeviceSubType  = getResString(m_res, "L_DeviceSubType");
    public static final String L_DeviceName  = getResString(m_res, "L_DeviceName");
    public static final String L_IpAddress  = getResString(m_res, "L_IpAddress");
    /**
     * L_SerialNumber here and L_SerialNumbers further down are distinct keys that differ only by
     * the trailing s. Each resolves its own bundle entry, so renaming one does not affect the
     * other.
     */
    public static final String L_SerialNumber  = getResString(m_res, "L_SerialNumber");
    public static final String L_FirmwareVer  = getResString(m_res, "L_FirmwareVer");
    public static final String L_DeviceAlertID  = getResString(m_res, "L_DeviceAlertID");
    public static final String L_ListenerID  = getResString(m_res, "L_ListenerID");
    public static final String L_DiagnosticCode  = getResString(m_res, "L_DiagnosticCode");
    public static final String L_GroupID  = getResString(m_res, "L_GroupID");
    public static final String L_GroupName  = getResString(m_res, "L_GroupName");
    public static final String L_Description  = getResString(m_res, "L_Description");
    public static final String L_MemberID  = getResString(m_res, "L_MemberID");
    public static final String L_EventID  = getResString(m_res, "L_EventID");
    public static final String L_EventType  = getResString(m_res, "L_EventType");
    public static final String L_EventDate  = getResString(m_res, "L_EventDate");
    public static final String L_EventTime  = getResString(m_res, "L_EventTime");
    public static final String L_PersonID  = getResString(m_res, "L_PersonID");
    public static final String L_EntryID  = getResString(m_res, "L_EntryID");
    public static final String L_SummaryID  = getResString(m_res, "L_SummaryID");
    public static final String L_SummaryType  = getResString(m_res, "L_SummaryType");
    public static final String L_CategoryID  = getResString(m_res, "L_CategoryID");
    public static final String L_CategoryValue  = getResString(m_res, "L_CategoryValue");
    public static final String L_TimesActivated  = getResString(m_res, "L_TimesActivated");
    public static final String L_TimesSelected  = getResString(m_res, "L_TimesSelected");
    public static final String L_MaxPower  = getResString(m_res, "L_MaxPower");
    /**
     * The ten keys L_HistBin1 to L_HistBin10 are numbered from 1 rather than 0. The last one has a
     * two-digit suffix and must be spelled exactly that way in the bundle.
     */
    public static final String L_HistBin1  = getResString(m_res, "L_HistBin1");
    public static final String L_HistBin2  = getResString(m_res, "L_HistBin2");
    public static final String L_HistBin3  = getResString(m_res, "L_HistBin3");
    public static final String L_HistBin4  = getResString(m_res, "L_HistBin4");
    public static final String L_HistBin5  = getResString(m_res, "L_HistBin5");
    public static final String L_HistBin6  = getResString(m_res, "L_HistBin6");
    public static final String L_HistBin7  = getResString(m_res, "L_HistBin7");
    public static final String L_HistBin8  = getResString(m_res, "L_HistBin8");
    public static final String L_HistBin9  = getResString(m_res, "L_HistBin9");
    public static final String L_HistBin10  = getResString(m_res, "L_HistBin10");
    public static final String L_MembershipID  = getResString(m_res, "L_MembershipID");
    public static final String L_UserID  = getResString(m_res, "L_UserID");
    public static final String L_PermissionID  = getResString(m_res, "L_PermissionID");
    public static final String L_PermissionCode  = getResString(m_res, "L_PermissionCode");
    public static final String L_GuarantorID  = getResString(m_res, "L_GuarantorID");
    public static final String L_RespPersonID  = getResString(m_res, "L_RespPersonID");
    public static final String L_GuarantorType  = getResString(m_res, "L_GuarantorType");
    public static final String L_IsPolicyHolder  = getResString(m_res, "L_IsPolicyHolder");
    public static final String L_Relationship  = getResString(m_res, "L_Relationship");
    public static final String L_EntryType  = getResString(m_res, "L_EntryType");
    public static final String L_VisitDate  = getResString(m_res, "L_VisitDate");
    public static final String L_UsedTime  = getResString(m_res, "L_UsedTime");
    public static final String L_OtherID  = getResString(m_res, "L_OtherID");
    public static final String L_Title  = getResString(m_res, "L_Title");
    public static final String L_FirstName  = getResString(m_res, "L_FirstName");
    public static final String L_SecondName  = getResString(m_res, "L_SecondName");
    public static final String L_ThirdName  = getResString(m_res, "L_ThirdName");
    public static final String L_LastName  = getResString(m_res, "L_LastName");
    public static final String L_MaidenName  = getResString(m_res, "L_MaidenName");
    public static final String L_NickName  = getResString(m_res, "L_NickName");
    public static final String L_NameSuffix  = getResString(m_res, "L_NameSuffix");
    public static final String L_Initials  = getResString(m_res, "L_Initials");
    public static final String L_DateOfBirth  = getResString(m_res, "L_DateOfBirth");
    public static final String L_DateOfDeath  = getResString(m_res, "L_DateOfDeath");
    public static final String L_Gender  = getResString(m_res, "L_Gender");
    public static final String L_MaritalStatus  = getResString(m_res, "L_MaritalStatus");
    public static final String L_Nationality  = getResString(m_res, "L_Nationality");
    public static final String L_Occupation  = getResString(m_res, "L_Occupation");
    /**
     * L_AttribID and L_AttribType sit apart from the separately keyed L_AttrID and L_AttrType
     * further down. The two spellings are different bundle entries and are not interchangeable.
     */
    public static final String L_AttribID  = getResString(m_res, "L_AttribID");
    public static final String L_AttribType  = getResString(m_res, "L_AttribType");
    public static final String L_IntValue  = getResString(m_res, "L_IntValue");
    public static final String L_StringValue  = getResString(m_res, "L_StringValue");
    public static final String L_ViewDate  = getResString(m_res, "L_ViewDate");
    public static final String L_ReplacementID  = getResString(m_res, "L_ReplacementID");
    public static final String L_Quantity  = getResString(m_res, "L_Quantity");
    public static final String L_PartNumber  = getResString(m_res, "L_PartNumber");
    public static final String L_PartName  = getResString(m_res, "L_PartName");
    public static final String L_SerialNumbers  = getResString(m_res, "L_SerialNumbers");
    public static final String L_RoomName  = getResString(m_res, "L_RoomName");
    public static final String L_PlanID  = getResString(m_res, "L_PlanID");
    public static final String L_LayoutOrientation  = getResString(m_res, "L_LayoutOrientation");
    /**
     * L_X and L_Y have the shortest keys in the class; like the rest, they are resolved by exact
     * name, so the single letters must match the bundle entries.
     */
    public static final String L_X  = getResString(m_res, "L_X");
    public static final String L_Y  = getResString(m_res, "L_Y");
    /**
     * L_SettingID here and L_SettingsID three lines below are likewise two separate keys that
     * differ by a single letter.
     */
    public static final String L_SettingID  = getResString(m_res, "L_SettingID");
    public static final String L_SettingType  = getResString(m_res, "L_SettingType");
    public static final String L_UnitType  = getResString(m_res, "L_UnitType");
    public static final String L_SettingsID  = getResString(m_res, "L_SettingsID");
    public static final String L_SettingIndex  = getResString(m_res, "L_SettingIndex");
    public static final String L_CupMiscParams  = getResString(m_res, "L_CupMiscParams");
    public static final String L_InstrParams  = getResString(m_res, "L_InstrParams");
    public static final String L_InstrPositions  = getResString(m_res, "L_InstrPositions");
    public static final String L_ChairPositions  = getResString(m_res, "L_ChairPositions");
    public static final String L_BamxParams  = getResString(m_res, "L_BamxParams");
    public static final String L_OpLightParams  = getResString(m_res, "L_OpLightParams");
    public static final String L_SettingName  = getResString(m_res, "L_SettingName");
    public static final String L_AttrID  = getResString(m_res, "L_AttrID");
    public static final String L_AttrType  = getResString(m_res, "L_AttrType");
    public static final String L_DoubleValue  = getResString(m_res, "L_DoubleValue");
    public static final String L_ActiveFrom  = getResString(m_res, "L_ActiveFrom");
    public static final String L_ActiveTo  = getResString(m_res, "L_ActiveTo");
    public static final String L_PasswordType  = getResString(m_res, "L_PasswordType");
    public static final String L_Username  = getResString(m_res, "L_Username");
    public static final String L_Password  = getResString(m_res, "L_Password");
    public static final String L_OldPassword  = getResString(m_res, "L_OldPassword");
    public static final String L_NewPassword  = getResString(m_res, "L_NewPassword");
    public static final String L_AduserName  = getResString(m_res, "L_AduserName");
    public static final String L_ClientWsID  = getResString(m_res, "L_ClientWsID");
    /**
     * Last constant. Each label initializer depends only on m_res and not on any other label, so
     * the order among the label fields does not matter; they only need to follow m_res.
     */
    public static final String L_EventParam  = getResString(m_res, "L_EventParam");
    
}
