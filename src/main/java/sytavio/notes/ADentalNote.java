/*
 * Holds one clinical dental note in memory and keeps it in step with its stored rows: a DentalNote
 * header, a shared DentalSession and a list of typed DentalNoteAttr attributes. A note is built
 * either from UI input, through the factory methods and the public constructor, which flatten the
 * fields into attributes and mark the note INSERT, or from loaded rows, through the second public
 * constructor, which parses the attributes back into fields and marks it CLEAN. Several mutators
 * record what changed, both in the Dirty state and in queues of new, changed and removed
 * attributes. updateDatabase later writes that pending change through the record proxy and resets
 * the state to CLEAN. The plugIn methods fill bracketed tags in menu text to render the
 * description, tooltip and plain string, and the perio methods map measurements to and from
 * attribute types.
 */
package sytavio.notes;

import java.awt.Frame;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import sytavio.enums.ActionType;
import sytavio.enums.ApprovalStatus;
import sytavio.enums.AttributeType;
import sytavio.enums.LociType;
import sytavio.enums.MeasurementType;
import sytavio.enums.NoteTypeType;
import sytavio.enums.NumericInputType;
import sytavio.enums.PerioKindType;
import sytavio.enums.PerioLocType;
import sytavio.enums.ToothSiteType;
import sytavio.materials.AMaterial;
import sytavio.materials.MaterialsMgr;
import sytavio.menueditor.RootDesc;
import sytavio.menus.DentalMenuItem;
import sytavio.model.Perio;
import sytavio.model.Tooth;
import sytavio.res.ResDR;
import sytavio.txplan.TreatmentPlanPanel;
import sytavio.ui.DentalRecord;
import sytavio.ui.MenuViewItem;
import sytavio.ui.Units;

import ralradex.tools.RxDateTime;
import ralradex.tools.RxRes;
import ralradex.tools.RxTimeTools;
import ralradex.tools.StrTools;
import ralradex.types.RxSettings;

import evronia.iserver.IDentalRecordProxy;
import evronia.types.DRConstants;
import evronia.typesg.DentalNote;
import evronia.typesg.DentalNoteAttr;
import evronia.typesg.DentalSession;

import sellemex.iclient.IImagingServices;
import sellemex.types.CImage;
import sellemex.types.CImagingPlan;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImagingPlan;

public class ADentalNote implements Serializable, Cloneable {
	/**
	 * Turned on by the presence of the DEBUG_NOTES_WRITE system property, whatever its value; it
	 * only gates console tracing of attribute writes.
	 */
	private static boolean DEBUG_WRITE = System.getProperty("DEBUG_NOTES_WRITE")!=null;
	// constants
	static final long serialVersionUID = 1L;

	/**
	 * Pending persistence state; updateDatabase dispatches on it and returns it to CLEAN. Only one
	 * state is held, so a later mutator overwrites an earlier one. For example, setEvaluation
	 * after addImage leaves EVALUATION, which still writes the queued attribute lists because both
	 * states share that branch.
	 */
	public static enum Dirty { CLEAN, INSERT, APPROVAL_CHANGED, DELETE, 
		ALERT, IMAGE_LINK_CHANGED, ERGO_LINK_CHANGED, EVALUATION, 
		NO_LONGER_APPLIES, SELECTION_CHANGED }

	/**
	 * Static, so all notes share it: every constructor overwrites it, and instance methods such as
	 * generateText and getPlainString use whichever DentalRecord was set last.
	 */
	private static DentalRecord m_DR;

	public Boolean m_HasPerio=null;

	/**
	 * Prints the name of the current dirty state to the console.
	 */
	private void printDirty() {
		if (m_Dirty==Dirty.CLEAN)
			System.out.println("CLEAN");
		if (m_Dirty==Dirty.INSERT)
			System.out.println("INSERT");
		if (m_Dirty==Dirty.APPROVAL_CHANGED)
			System.out.println("APPROVAL_CHANGED");
		if (m_Dirty==Dirty.DELETE)
			System.out.println("DELETE");
		if (m_Dirty==Dirty.ALERT)
			System.out.println("ALERT");
		if (m_Dirty==Dirty.IMAGE_LINK_CHANGED)
			System.out.println("IMAGE_LINK_CHANGED");
		if (m_Dirty==Dirty.ERGO_LINK_CHANGED)
			System.out.println("ERGO_LINK_CHANGED");
		if (m_Dirty==Dirty.EVALUATION)
			System.out.println("EVALUATION");
		if (m_Dirty==Dirty.NO_LONGER_APPLIES)
			System.out.println("NO_LONGER_APPLIES");
		if (m_Dirty==Dirty.SELECTION_CHANGED)
			System.out.println("SELECTION_CHANGED");
	}
	/**
	 * Returns false for CLEAN and INSERT, so a note that still awaits its first insert is not
	 * reported here; every other state returns true.
	 */
	public boolean getDirty() {
		if (m_Dirty==Dirty.APPROVAL_CHANGED ||
			m_Dirty==Dirty.DELETE ||
			m_Dirty==Dirty.ALERT ||
			m_Dirty==Dirty.IMAGE_LINK_CHANGED||
			m_Dirty==Dirty.ERGO_LINK_CHANGED||
			m_Dirty==Dirty.NO_LONGER_APPLIES ||
			m_Dirty==Dirty.EVALUATION ||
			m_Dirty==Dirty.SELECTION_CHANGED
			) {
			return true;
		}
		return false;
	}
	public void setDirty(Dirty d) {m_Dirty = d;}

	/**
	 * Visit reason copied from the patient, or 5 in stand-alone mode without a patient; it is
	 * stored as an attribute, and getAccessReason turns it into text.
	 */
	private int m_AccessReasonCode;

	/**
	 * Recording date and time as integers; new notes take them from server time, loaded notes from
	 * the note row.
	 */
	private int m_Date;
	private int m_Time;

	private int m_TreatmentPlanID;
	/**
	 * Note group from DentalNotesMgr; applyPerioMeasurements resets the model's perio data when
	 * this changes between calls.
	 */
	private int m_GroupID;
	private int m_ActionID;
	private int m_MaterialID;
	private String m_MaterialLot;
	private int m_ImageID;
	private int m_ViewID=0;
	private boolean m_ImageIsDiagnostic;
	private String m_ImageRefString; //decodable annotation
	private int m_StudyID;
	private String m_StudyRefString; //decodable annotation
	private NumericInputType m_InputType=NumericInputType.NONE;
	private double m_InputDoubleValue; //double input value for clinical conditions
	private String m_InputStringValue;
	/**
	 * Custom-condition values; they are written as attribute types 250 and up in the form
	 * condition;type;value and parsed back by the loading constructor.
	 */
	private LinkedList<AttributeValue> m_Attributes=new LinkedList<AttributeValue>();

	/**
	 * Tooth-site selection; each entry becomes one attribute whose type is ATTR_TOOTHSITE_FIRST
	 * plus the site value.
	 */
	private PlainSelection m_Selection=new PlainSelection();
	private MenuPath m_MenuPath=new MenuPath();
	/**
	 * Replaced by the constructor according to requiresApproval and autoApproved.
	 */
	private ApprovalStatus m_ApprovalStatus=ApprovalStatus.REQUIRES_APPROVAL;

	/**
	 * Stored as an attribute; when it is non-zero, the loading constructor fetches the plan into
	 * m_ImagingPlan.
	 */
	private int m_ImagePlanID;
	public CImagingPlan m_ImagingPlan;
	public int m_ImagingPlanUsed; //image count of the plan, to detect changes to the plan
	private NoteTypeType m_NoteType;

	/**
	 * Rendered through the [tn] tag; for loaded notes with a plan template it gets image counts
	 * appended.
	 */
	private String m_TemplateName;

	private int m_ImagePlanExpiryTime;

	//stuff from DB
	private transient DentalSession m_DentalSession;
	/**
	 * Header row for this note; null until createProxyObjects or the loading constructor sets it,
	 * and getNoteID returns -1 while it is null.
	 */
	private transient DentalNote m_DentalNote; 
	/**
	 * Index of m_DentalNoteAttrs by attribute type. It holds one attribute per type, so a later
	 * add of the same type replaces the index entry while the list keeps both.
	 */
	private transient Hashtable<Integer, DentalNoteAttr> m_DentalNoteAttrHash=new Hashtable<Integer, DentalNoteAttr>();
	/**
	 * Full attribute list sent with the insert. Null means it has not been built;
	 * addDentalNoteAttrs uses that as its trigger, and several setters use it to skip attribute
	 * bookkeeping.
	 */
	private transient LinkedList<DentalNoteAttr> m_DentalNoteAttrs; 
	/**
	 * Attributes created since the last write; updateDatabase inserts them and then clears this
	 * queue.
	 */
	private transient LinkedList<DentalNoteAttr> m_NewDentalNoteAttrs=new LinkedList<DentalNoteAttr>(); 
	/**
	 * Existing attributes whose values changed; updateDatabase sends each through
	 * updateDentalNoteAttr.
	 */
	private transient LinkedList<DentalNoteAttr> m_ChangedDentalNoteAttrs=new LinkedList<DentalNoteAttr>(); 
	/**
	 * Attributes dropped locally; updateDatabase writes them with status 3 instead of deleting
	 * rows.
	 */
	private transient LinkedList<DentalNoteAttr> m_RemovedDentalNoteAttrs=new LinkedList<DentalNoteAttr>(); 
	private Dirty m_Dirty=Dirty.CLEAN;
	private int m_NoLongerAppliesByID;
	private String m_RName; //Name of the person performing the entry
	/**
	 * Approval history is kept as four parallel lists (name, person ID, date, time), filled
	 * through addApprovedDateTimeByName, so index i in each list describes the same approval.
	 */
	protected ArrayList<String> m_AName; //Name of the person performing the approval
	private ArrayList<Integer> m_ApprovedByID;
	protected ArrayList<Integer> m_ApprovedDate;
	protected ArrayList<Integer> m_ApprovedTime;
	private String m_NLAName; //Name of the person performing the no longer applies
	private int m_NoLongerAppliesDate;
	private int m_NoLongerAppliesTime;
	private boolean m_IsAlert;

	private  LinkedList<String> m_ImageLinks = new LinkedList<String>(); //decodable annotation
	/**
	 * Parallel to m_ImageLinks; addImageLinksAttribute pairs the two lists by position.
	 */
	private  LinkedList<Integer> m_ImageLinkIds = new LinkedList<Integer>(); //id's of imagelinks
	// Ergo
	private  LinkedList<String> m_ErgoLinks = new LinkedList<String>(); //decodable annotation
	private  LinkedList<Long> m_ErgoLinkIds = new LinkedList<Long>(); //timepos of ergoLinks

	private String m_FreeEvaluation; //freeform evaluation
	private int m_GradeEvaluation=-1; //evaluation as number
	/**
	 * ID of the note this one declares as no longer applying; -1 means none, and
	 * plugInNoLongerAppliesRef renders only values above 0.
	 */
	private int m_NoLongerAppliesRef=-1;
	/**
	 * Cached rendering of the referenced note, filled on first use.
	 */
	private String m_NoLongerAppliesRefString;

	private boolean m_NoLongerApplies=false; 

	/**
	 * Consult and free-text references each keep note IDs and display strings in parallel lists;
	 * the add methods skip IDs already present.
	 */
	private LinkedList<Integer> m_ConsultRef = new LinkedList<Integer>();
	private String m_ConsultString=null;
	private LinkedList<String> m_ConsultLinkStrings = new LinkedList<String>();
	private LinkedList<Integer> m_FreeTextRef = new LinkedList<Integer>();
	private String m_FreeTextString=null;
	private LinkedList<String> m_FreeTextLinkStrings = new LinkedList<String>();

	/**
	 * Passes every field, including study and 3D view, to the private constructor, with no perio
	 * data and autoApproved false.
	 */
	public static ADentalNote createMenuNote(DentalRecord DR, int imagePlanID, String templateName, NoteTypeType noteType, ActionType action, AMaterial material, String materialLot, NumericInputType inputType,double inputValue, String inputText, LinkedList<AttributeValue> attribs, PlainSelection selection, MenuPath menuPath, int imageID, String imageRefString, boolean requiresApproval, boolean imageIsDiagnostic, int studyID, String studyRefString, int viewID) {
		return new ADentalNote(DR, imagePlanID, templateName, noteType, action, material, materialLot, inputType,inputValue, inputText, attribs, selection, menuPath, imageID, imageRefString, null, requiresApproval, imageIsDiagnostic, false, studyID, studyRefString,viewID);	
	}

	/**
	 * Perio notes require approval and carry their measurements as attributes through
	 * addPerioAttributes.
	 */
	public static ADentalNote createPerioNote(DentalRecord DR, PlainSelection selection, MenuPath path, Perio p) {
		return new ADentalNote(DR, 0, null, NoteTypeType.NONE, ActionType.PERIO_MEASUREMENT, null, null, NumericInputType.NONE, 0., null, null, selection, path, 0, null, p, true, false, false);	
	}

	/**
	 * Image notes get an empty selection, require approval and carry only the image ID and
	 * reference string.
	 */
	public static ADentalNote createImagingNote(DentalRecord DR, NoteTypeType noteType, MenuPath menuPath, int imageId, String imgRefString) {
		return new ADentalNote(DR,0, null, noteType, ActionType.NONE, null, null, NumericInputType.NONE, 0.,"", null, new PlainSelection(), menuPath, imageId, imgRefString, null, true,false, false);	
	}

	/**
	 * Without the requiresApproval flag the note gets NONE_REQUIRED status.
	 */
	public static ADentalNote createNote(DentalRecord DR, NoteTypeType noteType, ActionType action, PlainSelection selection, MenuPath menuPath) {
		return new ADentalNote(DR, 0, null, noteType, action, null, null, NumericInputType.NONE, 0d, null, null, selection, menuPath, 0, null, null, false,false, false);	
	}
	public static ADentalNote createNote(DentalRecord DR, NoteTypeType noteType, ActionType action, PlainSelection selection, MenuPath menuPath, boolean requiresApproval) {
		return new ADentalNote(DR, 0, null, noteType, action, null, null, NumericInputType.NONE, 0d,"", null, selection, menuPath, 0, null, null, requiresApproval,false, false);	
	}
	// /////////////////////////////////////////////////////////////////////////
	// Constructor
	// /////////////////////////////////////////////////////////////////////////

	public ADentalNote(DentalRecord DR, 
						int imagePlanID,
						String templateName,
						NoteTypeType noteType,
						ActionType action, AMaterial material, String materialLot,
						NumericInputType inputType,double inputValue, String inputText, LinkedList<AttributeValue> attribs, PlainSelection selection, MenuPath menuPath, int imageID, String imageRefString, Perio perio, boolean requiresApproval, boolean imageIsDiagnostic,boolean autoApproved) {
		// Delegates with study ID 0, no study reference and view 0.
		this(DR, imagePlanID,templateName,noteType,action,material, materialLot, inputType,inputValue, inputText, attribs, selection, menuPath, imageID, imageRefString, perio, requiresApproval, imageIsDiagnostic,autoApproved, 0, null, 0 );
	}
	/**
	 * Builds a new note from UI input. It stamps server time and the recorder name, copies the
	 * fields and sets the approval status. When both a user and a patient are present, it then
	 * builds the proxy rows and the attribute list. Perio attributes are added after that, so they
	 * join the same lists. The state is set to INSERT last because addDentalNoteAttrs calls
	 * setEvaluation, which sets EVALUATION.
	 */
	private ADentalNote(DentalRecord DR, int imagePlanID,String templateName,
			NoteTypeType noteType, ActionType action, 
			AMaterial material, String materialLot, 
			NumericInputType inputType, 
			double inputValue, String inputText, 
			LinkedList<AttributeValue> attribs, 
			PlainSelection selection, 
			MenuPath menuPath, int imageID, String imageRefString, Perio perio, boolean requiresApproval, boolean imageIsDiagnostic,boolean autoApproved, int studyID, String studyRefString, int viewID) {
		m_DR = DR;
		RxDateTime timestamp;
		// DR must be non-null: it is dereferenced here to read the server time.
		timestamp = DR.getServerTime();
		m_Time = timestamp.m_Time;
		m_Date = timestamp.m_Date;
		// The recorder name stays null when there is no current user, and becomes empty for a user
		// without a positive person ID.
		if(DR !=null && DR.getCUser() != null){
			if(DR.getCUser().getPersonID() > 0)
				m_RName = DR.getDentalNotesMgr().getName(DR.getCUser().getPersonID());
			else
				m_RName="";
		}

		if (noteType==null) noteType=NoteTypeType.NONE;
		m_NoteType=noteType;
		m_GroupID=DR.getDentalNotesMgr().getGroupID();
		m_TreatmentPlanID = DR.getCurrentTreatmentPlanID();
		m_ImagePlanID=imagePlanID;
		m_ImageIsDiagnostic=imageIsDiagnostic;
		m_AccessReasonCode=0;
		// The access reason comes from the patient. Stand-alone mode without a patient uses code
		// 5, which getAccessReason renders as treatment in progress; otherwise the code stays 0.
		if(DR !=null){
			if(DR.getCPatient() != null)
				m_AccessReasonCode=DR.getCPatient().getAccessReason();
			else if (m_DR.inStandAloneMode())
				m_AccessReasonCode=5;
		}
		m_ActionID=action.intValue();
		m_MaterialID = material==null? 0:material.getMaterialID();
		m_MaterialLot=materialLot;
		m_InputType=inputType;
		m_InputDoubleValue=inputValue;
		m_InputStringValue= inputText;
		m_ImageID=imageID;
		m_ImageRefString = imageRefString;		
		m_StudyID=studyID;
		m_StudyRefString = studyRefString;		
		m_ViewID=viewID;
		// A null attribute list keeps the empty default, so m_Attributes is not null after
		// construction.
		if(attribs!=null)
			m_Attributes=attribs;
		m_Selection = selection;
		if (m_Selection == null) m_Selection = new PlainSelection();
		m_MenuPath = menuPath;

		// requiresApproval takes precedence over autoApproved. An auto-approved note records the
		// recorder as its first approver using the local clock, unlike the server time used for
		// the record itself.
		if(requiresApproval)
			m_ApprovalStatus=ApprovalStatus.REQUIRES_APPROVAL;
		else if (autoApproved){
			m_ApprovalStatus=ApprovalStatus.APPROVED;
			addApprovedDateTimeByName(RxTimeTools.getDateInt(), RxTimeTools.getTimeInt(), DR.getCUser()!=null? DR.getCUser().getPersonID():0,m_RName);
		}
		else
			m_ApprovalStatus=ApprovalStatus.NONE_REQUIRED;
		m_TemplateName=templateName;

		// Without both a current user and a patient, no session, header or attribute list is
		// built. m_DentalNoteAttrs then stays null, and later attributes go only to
		// m_NewDentalNoteAttrs.
		if(DR.getCUser()!=null && DR.getCPatient()!=null)
			createProxyObjects(DR.getCUser().getPersonID(), DR.getCPatient().getPersonID());

		if(perio!=null)
			addPerioAttributes(perio);

		m_Dirty=Dirty.INSERT;
	}
 
	/**
	 * Appends one approval entry to each of the four parallel lists, creating the lists on first
	 * use; nothing here removes entries, so the last index holds the latest approval.
	 */
	public void addApprovedDateTimeByName(int date, int time, int by, String name){
		if(m_ApprovedDate==null)
			m_ApprovedDate = new ArrayList<Integer>();
		m_ApprovedDate.add(date);

		if(m_ApprovedTime==null)
			m_ApprovedTime= new ArrayList<Integer>();
		m_ApprovedTime.add(time);

		if( m_ApprovedByID == null)
			m_ApprovedByID= new ArrayList<Integer>();
		m_ApprovedByID.add(by);

		if (m_AName==null)
			m_AName=new ArrayList<String>();
		m_AName.add(new String(name));
	}


	/**
	 * Reuses the session held by DentalNotesMgr, so notes created one after another share it. The
	 * first note creates the session from the patient, user, language and workstation room and
	 * registers it. The header row is built once from this note's fields, and then the attribute
	 * list.
	 */
	private void createProxyObjects(int userID, int patientID) {
		if(m_DentalSession == null){
			if (m_DR.getDentalNotesMgr().getSession()==null) {
				if(DEBUG_WRITE)System.out.println("new DentalSession()");
				m_DentalSession =new DentalSession();
				m_DentalSession.setReasonForCall(m_DR.getCPatient().getAccessReason());
				m_DentalSession.setPatientID(patientID);
				m_DentalSession.setUpdatedBy(userID);

				// Falls back to the UI locale language when the patient has none.
				String language = m_DR.getCPatient().getPerson().getLanguageID();
				if(language == null)
					language = RxRes.getLocale().getLanguage();

				m_DentalSession.setLanguageID(language);

				m_DentalSession.setRoomID(m_DR.getApp().getClientWorkstation().getRoomID());
				m_DR.getDentalNotesMgr().setSession(m_DentalSession);
			}
			else 
				m_DentalSession =  m_DR.getDentalNotesMgr().getSession();
		}
		if(m_DentalNote == null){
			if(DEBUG_WRITE)System.out.println("new m_DentalNote()");
			m_DentalNote = new DentalNote();
			m_DentalNote.setPlanID(m_TreatmentPlanID);
			m_DentalNote.setNoteGroupID(m_GroupID);
			m_DentalNote.setActionID(m_ActionID );
			m_DentalNote.setRecordDate(m_Date);
			m_DentalNote.setRecordTime(m_Time);
			m_DentalNote.setRecordedBy(userID);
			m_DentalNote.setUpdatedBy(userID);
			m_DentalNote.setApprovalStatus(m_ApprovalStatus.intValue());
		}
		addDentalNoteAttrs();
	}



	/**
	 * Builds the attribute list and its index only when the list is null;
	 * updateSelectionAttributes nulls the list to force a rebuild. addAttribute skips zero and
	 * empty values, so those are absent from storage and read back as 0 or null.
	 */
	private void addDentalNoteAttrs() {
		if(m_DentalNoteAttrs == null){
			if(DEBUG_WRITE)System.out.println("new m_DentalNoteAttrs()");
			m_DentalNoteAttrs = new LinkedList<DentalNoteAttr>();
			m_DentalNoteAttrHash = new Hashtable<Integer,DentalNoteAttr>();
			// menu path ids are stored from attribute type 200 on
			for (int i=0; i<m_MenuPath.size(); i++) {
				addAttribute(DRConstants.ATTR_MENUPATH_START + i, m_MenuPath.getMenuIDat(i));
			}
			addAttribute(DRConstants.ATTR_ACCESS_REASON_CODE, m_AccessReasonCode);
			
			if (m_Attributes != null){
				int index=0;
				// custom condition attributes are stored from attribute type 250 on
				for(AttributeValue av : m_Attributes){
					if(av.m_CustomCondition != null && av.m_AttributeType != null && av.m_AttributeValue != null){
						String s =av.m_CustomCondition + ";"+  av.m_AttributeType.asString() + ";" + av.m_AttributeValue.toString();
						addAttribute(250 + index, s);
						index++;
						if(DEBUG_WRITE)System.out.println("DEBUG: addAttribute "+av.m_AttributeType+" "+s );
					}
				}
			}

			addAttribute(DRConstants.ATTR_MATERIAL, m_MaterialID);
			addAttribute(DRConstants.ATTR_MATERIAL_LOT, m_MaterialLot);
			addAttribute(DRConstants.ATTR_INPUT_TYPE, m_InputType.intValue());
			addAttribute(DRConstants.ATTR_IMAGE_ID, m_ImageID);
			addAttribute(DRConstants.ATTR_IMAGE_DATETIME, m_ImageRefString);
			addAttribute(DRConstants.ATTR_STUDY_ID, m_StudyID);
			addAttribute(DRConstants.ATTR_STUDY_REF, m_StudyRefString);
			addAttribute(DRConstants.ATTR_IMAGE_PLAN_ID, m_ImagePlanID);
			addAttribute(DRConstants.ATTR_VIEW_3D_ID, m_ViewID);
			
			addAttribute(DRConstants.ATTR_IMAGE_DIAGNOSTIC, m_ImageIsDiagnostic ? 1 : 0);
			addAttribute(DRConstants.ATTR_ALERT, m_IsAlert ? 1 : 0);
			addImageLinksAttribute(m_ImageLinkIds, m_ImageLinks);
			addErgoLinksAttribute(m_ErgoLinkIds, m_ErgoLinks);
			// Runs after the list exists, so it adds an evaluation attribute, which has int -1
			// when there is no evaluation yet. It also sets EVALUATION, which the constructor
			// overrides afterwards.
			setEvaluation(m_FreeEvaluation, m_GradeEvaluation);
			addAttribute(DRConstants.ATTR_INPUT_DOUBLE_VALUE, m_InputDoubleValue);
			// long input text is split over two attributes
			if( m_InputStringValue!=null && m_InputStringValue.length()>=259){
				String s1 = m_InputStringValue.substring(0,259);
				String s2 = m_InputStringValue.substring(259, m_InputStringValue.length());
				addAttribute(DRConstants.ATTR_INPUT_STRING_VALUE, s1);
				addAttribute(DRConstants.ATTR_INPUT_STRING_VALUE_ADDITIONAL, s2);
			}
			else
				addAttribute(DRConstants.ATTR_INPUT_STRING_VALUE, m_InputStringValue);
			addAttribute(DRConstants.ATTR_NOTE_TYPE, m_NoteType.intValue());

			addSelectionAttributes(m_DentalNoteAttrs);
		}
	}

	/**
	 * Adds one attribute per selection entry. The int value is the area bit set, with the sign bit
	 * added for a primary entry: areas 5 on a primary site store 5 | 0x80000000, which the loading
	 * constructor masks back to primary=true and areas 5. Mucosal and extraoral areas go into the
	 * string value as mu:eo.
	 */
	private void addSelectionAttributes(LinkedList<DentalNoteAttr> attrs) {
		Iterator i = m_Selection.iterator();
		while(i.hasNext()) {
			SelectionEntry se = (SelectionEntry)i.next();
			DentalNoteAttr attr = new DentalNoteAttr();
			attr.setAttrType(DRConstants.ATTR_TOOTHSITE_FIRST + se.getToothSite().intValue());
			attr.setIntValue(
					se.getAreas().asInt()
					| (se.isPrimary()?Integer.MIN_VALUE:0));
			String mu= se.getMucosalAreas().asByteString();
			String eo= se.getExtraoralAreas().asByteString();
			if (mu!=null || eo!=null)
				attr.setStringValue(mu+":"+eo);
			if(DEBUG_WRITE)System.out.println("m_DentalNoteAttrs.add()");
			attrs.add(attr);
			m_DentalNoteAttrHash.put(attr.getAttrType(), attr);
		}
	}

	/**
	 * Discards the attribute list and the pending new attributes, then rebuilds everything from
	 * the current fields. It marks INSERT, so the next updateDatabase inserts the note with the
	 * fresh list.
	 */
	public void updateSelectionAttributes(){
		m_DentalNoteAttrs = null; 
		m_NewDentalNoteAttrs=new LinkedList<DentalNoteAttr>();
		addDentalNoteAttrs();
		m_Dirty=Dirty.INSERT;
	}

	/**
	 * Rebuilds the type index from the list; when types repeat, the later entry wins.
	 */
	private void createAttrHash() {
		m_DentalNoteAttrHash = new Hashtable<Integer,DentalNoteAttr>();
		for (DentalNoteAttr attr :m_DentalNoteAttrs) {
			m_DentalNoteAttrHash.put(attr.getAttrType(),attr);
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// Constructor
	// /////////////////////////////////////////////////////////////////////////

	public ADentalNote(DentalRecord DR, DentalSession session, DentalNote note, 
			LinkedList<DentalNoteAttr> attrs, String recordedName, String approvedName, int approvedDate, int approvedTime, int approvedBy) {
		// Restores a note from stored rows. The index is built first because every field below is
		// read through it. Then the menu path, custom attributes, scalar fields, links and
		// selection are decoded, and the state ends CLEAN. The approval history gets at most one
		// entry here, and only when approvedBy is positive.
		m_DR = DR;
		m_DentalSession=session;
		m_DentalNote=note;
		m_DentalNoteAttrs=attrs;
		createAttrHash();

		m_TreatmentPlanID = note.getPlanID();
		m_GroupID=note.getNoteGroupID();
		m_Date = note.getRecordDate();
		m_Time = note.getRecordTime();
		// Rows without a record date fall back to the last update date and time.
		if(m_Date == 0){
			m_Date=note.getUpdatedDate();
			m_Time=note.getUpdatedTime();
		}
		m_ActionID = note.getActionID();
		m_MenuPath=new MenuPath();
		m_RName = recordedName;

		if(approvedBy > 0)
			addApprovedDateTimeByName(approvedDate, approvedTime, approvedBy, approvedName);

		int n;
		// Reads menu IDs from consecutive types until one is missing or zero, mirroring how
		// addDentalNoteAttrs writes them.
		for(int i=DRConstants.ATTR_MENUPATH_START; (n=getDentalNoteAttrInt(i)) != 0;i++){
			m_MenuPath.addToMenuPath(n);
		}
		m_ApprovalStatus = ApprovalStatus.fromInt(note.getApprovalStatus());
		m_AccessReasonCode=getDentalNoteAttrInt(DRConstants.ATTR_ACCESS_REASON_CODE);


		// Walks types from 250 upward until the first missing type. Each value is split on ';'
		// into condition, type name and value text. The value is rebuilt by calling the
		// single-String constructor of the class that AttributeType maps the type to. A malformed
		// entry is logged and skipped without ending the loop.
		for(int i=250; ; ++i){
			DentalNoteAttr attr =getDentalNoteAttr(i);
			if (attr == null) break;
			try {
				if(attr.getStringValue()!=null){
					String[] stringattrs = attr.getStringValue().split(";");
					AttributeType at = AttributeType.fromString(stringattrs[1]);
					Class atc = AttributeType.getClass(at);
					Constructor co=null;

					co = atc.getConstructor(String.class);
					Object instance = co.newInstance(stringattrs[2]);
					
					// Boolean results are swapped for the shared Boolean.TRUE or Boolean.FALSE
					// instances. plugInAttributes tests x == Boolean.TRUE by identity, which a
					// freshly constructed Boolean would fail.
					if(instance instanceof Boolean){
						Boolean test = (Boolean)instance;
						if(test)
							instance = Boolean.TRUE;
						else
							instance = Boolean.FALSE;
					}
					AttributeValue av = new AttributeValue(stringattrs[0], at, instance);
					m_Attributes.add(av);
				}
			} catch (Exception ex) {
				System.out.println("ADentalNote:ADentalNote:attr parse failed:" + attr.getStringValue());
				ex.printStackTrace();
			  System.out.println(ex);
			  for (StackTraceElement ste : ex.getStackTrace())
			     System.out.println(ste);
			}
		}


		LinkedList<ImageInfo> images = null;		
		// Image metadata is fetched only outside stand-alone mode. Without it, the stored image
		// reference stays as saved and image links are not restored.
		if (!m_DR.inStandAloneMode()) {
			images = m_DR.m_Module.getPatientImages();			
		}
		m_MaterialID = getDentalNoteAttrInt(DRConstants.ATTR_MATERIAL);
		m_MaterialLot = getDentalNoteAttrString(DRConstants.ATTR_MATERIAL_LOT);
		m_InputType = NumericInputType.fromInt(getDentalNoteAttrInt(DRConstants.ATTR_INPUT_TYPE));
		m_InputDoubleValue=getDentalNoteAttrDouble(DRConstants.ATTR_INPUT_DOUBLE_VALUE);
		m_InputStringValue = getDentalNoteAttrString(DRConstants.ATTR_INPUT_STRING_VALUE);
		String s2 = getDentalNoteAttrString(DRConstants.ATTR_INPUT_STRING_VALUE_ADDITIONAL);
		if (s2!=null)
			m_InputStringValue = m_InputStringValue + s2;
		m_ImageID = getDentalNoteAttrInt(DRConstants.ATTR_IMAGE_ID);
		m_ImageRefString  = getDentalNoteAttrString(DRConstants.ATTR_IMAGE_DATETIME);
		m_StudyID  = getDentalNoteAttrInt(DRConstants.ATTR_STUDY_ID);
		m_StudyRefString  = getDentalNoteAttrString(DRConstants.ATTR_STUDY_REF);
		m_ViewID  = getDentalNoteAttrInt(DRConstants.ATTR_VIEW_3D_ID);
		//if the image has been renamed in the meantime:
		if (m_ImageRefString!=null && images!=null) {
			// Rebuilds the reference string from current image data for the matching ID; with no
			// match, the stored string is kept.
			for (ImageInfo cdi : images) {
				if (cdi.getImageID() == m_ImageID) {
					m_ImageRefString = MenuViewItem.formImageRefString(cdi); 
					break;
				}
			}
		}

		m_ImagePlanID = getDentalNoteAttrInt(DRConstants.ATTR_IMAGE_PLAN_ID);
		m_NoteType = NoteTypeType.fromInt(getDentalNoteAttrInt(DRConstants.ATTR_NOTE_TYPE));
		m_ImageIsDiagnostic = getDentalNoteAttrInt(DRConstants.ATTR_IMAGE_DIAGNOSTIC)!=0;
		m_IsAlert = getDentalNoteAttrInt(DRConstants.ATTR_ALERT)!=0;
		m_NoLongerAppliesRef = getDentalNoteAttrInt(DRConstants.ATTR_NO_LONGER_APPLIES_REF);
		String imagelinks = getDentalNoteAttrString(DRConstants.ATTR_ILINK);
		m_ImageLinks = new LinkedList<String>();			
		m_ImageLinkIds = new LinkedList<Integer>();
		// Links are stored as id_ref pairs joined by commas, e.g. 12_A,40_B gives IDs 12 and 40.
		// Each display string is refreshed from current image data when the ID is found.
		if (imagelinks!=null && images!=null) {
			String[] imagenos = imagelinks.split(",");
			for (String s : imagenos) {
				String[] t = s.split("\\_");
				int imageid = Integer.parseInt(t[0]);
				m_ImageLinkIds.add(imageid);
				String is = t[1];
				for (ImageInfo cdi : images) {
					if (cdi.getImageID() == imageid) {
						is = MenuViewItem.formImageRefString(cdi); 
						break;
					}
				}
				m_ImageLinks.add(is);
			}
			
		}
		//Ergo
		String ergolinks = getDentalNoteAttrString(DRConstants.ATTR_ELINK);
		m_ErgoLinks = new LinkedList<String>();			
		m_ErgoLinkIds = new LinkedList<Long>();
		// Ergo links use the same id_ref format with a long time position as the ID, and their
		// stored text is kept as it is.
		if (ergolinks!=null) {
			String[] imagenos = ergolinks.split(",");
			for (String s : imagenos) {
				String[] t = s.split("\\_");
				m_ErgoLinkIds.add(Long.parseLong(t[0]));
				m_ErgoLinks.add(t[1]);
			}
			
		}

		//read selection again
		m_Selection = new PlainSelection();
		// Scans every stored attribute. The evaluation type restores both evaluation fields. Types
		// inside the tooth-site range decode into selection entries, and the site is the offset
		// from ATTR_TOOTHSITE_FIRST.
		for(DentalNoteAttr attr : attrs) {
			int at = attr.getAttrType();
			if (at==DRConstants.ATTR_EVALUATION) {
				m_FreeEvaluation = attr.getStringValue();
				m_GradeEvaluation = attr.getIntValue();
			}			
			if (at < DRConstants.ATTR_TOOTHSITE_FIRST) continue;
			if (at > DRConstants.ATTR_TOOTHSITE_LAST) continue;
			int ia = attr.getIntValue();
			boolean primary = (ia & 0x80000000) != 0;
			ia = ia & 0x7fffffff;
			ToothSiteType site = ToothSiteType.fromInt(at - DRConstants.ATTR_TOOTHSITE_FIRST);
			AreaSet areaset = new AreaSet(ia);
			// Both area sets are parsed from the same mu:eo string value.
			MucosalAreaSet mucosalareaset = new MucosalAreaSet(attr.getStringValue());
			ExtraoralAreaSet extraoralareaset= new ExtraoralAreaSet(attr.getStringValue());
			SelectionEntry selectionentry = new SelectionEntry(primary, site, areaset, mucosalareaset, extraoralareaset);
			m_Selection.add(selectionentry);
		}
		//fill in image plan status
		if (m_ImagePlanID!=0) {
			ImagingPlan iplan = new ImagingPlan();
			iplan.setPlanID(m_ImagePlanID);
			LinkedList<CImagingPlan> plans = DR.getImaginServices().selectImagingPlans(DR.getMainFrame(), iplan);
			m_ImagingPlan = plans.getFirst();
			m_ImagingPlanUsed = m_ImagingPlan.getImageCount();
			int templateID=m_ImagingPlan.getPlan().getTemplateID();
			// With a template, the name gets the getFreeCount(0) result and the template image
			// count appended with no separator; a template named T with 2 and 5 gives T2/5.
			if (templateID!=0) {
				m_TemplateName = DR.getDRImaginServices().getTemplateName(templateID);
				
				int max=DR.getDRImaginServices().getTemplateImageCount(templateID);
				int actual = m_ImagingPlan.getFreeCount(0);
				m_TemplateName += Integer.toString(actual)+"/"+Integer.toString(max);
			}			
		}
		m_Dirty=Dirty.CLEAN;
	}

	/**
	 * Returns null when all four link lists are empty. Otherwise it joins one link per entry, in
	 * the order consult, free text, image, ergo, separated by commas.
	 */
	public String getImageLinksString() {
		if (((m_ImageLinks==null) || m_ImageLinks.size()<1) && 
				((m_ErgoLinks==null) || m_ErgoLinks.size()<1) &&
				((m_ConsultLinkStrings==null) || m_ConsultLinkStrings.size()<1) &&
				((m_FreeTextLinkStrings==null) || m_FreeTextLinkStrings.size()<1)
		) return null;
		
		String s="";

		//linkno starts at 1 if this note has a material, image or study reference
		int linkno=0;
		// Example: a note with a material, one consult and one image gets CLINK;1 and ILINK;2;
		// without a material, image or study they would be 0 and 1.
		if (m_MaterialID>0 || m_ImageID>0 || m_StudyID>0)
			linkno=1;

		for (String m : m_ConsultLinkStrings) {
			s += StrTools.getLinkString(m,"http://CLINK;"+linkno)+",";
			linkno +=1;
		}		

		for (String m : m_FreeTextLinkStrings) {
			s += StrTools.getLinkString(m,"http://FLINK;"+linkno)+",";
			linkno +=1;
		}

		for (String m : m_ImageLinks) {
			s += StrTools.getLinkString(m,"http://ILINK;"+linkno)+",";
			linkno +=1;
		}
		for (String m : m_ErgoLinks) {
			s += StrTools.getLinkString(m,"http://ELINK;"+linkno)+",";
			linkno +=1;
		}

		// Drops the trailing comma; the emptiness check above ensures that at least one link was
		// added.
		s = s.substring(0, s.length()-1);
		return s;
	}

	public LinkedList<String> getImageLinks() {return m_ImageLinks;}
	public LinkedList<Integer> getImageLinkIds() {return m_ImageLinkIds;}

	public LinkedList<String> getErgoLinks() {return m_ErgoLinks;}
	public LinkedList<Long> getErgoLinkIds() {return m_ErgoLinkIds;}

	public LinkedList<Integer> getConsultRefs() {return m_ConsultRef;}
	/**
	 * Skips a note that is already referenced. The display string combines the consult prefix from
	 * TreatmentPlanPanel with the referenced note's recorded date and time.
	 */
	public void addConsultRef(ADentalNote note) {
		if (m_ConsultRef.contains(new Integer(note.getNoteID()))) return;
		m_ConsultRef.add(new Integer(note.getNoteID()));
		m_ConsultLinkStrings.add(new String(TreatmentPlanPanel.m_ConsultText+
				RxTimeTools.formatDate(note.getRecordedDate()) + " " + RxTimeTools.formatTime(note.getRecordedTime())));
	}


	public LinkedList<String> getConsultLinks() {return m_ConsultLinkStrings;}

	public LinkedList<Integer> getFreeTextRefs() {return m_FreeTextRef;}
	public void addFreeTextRef(ADentalNote note) {
		if (m_FreeTextRef.contains(new Integer(note.getNoteID()))) return;
		m_FreeTextRef.add(new Integer(note.getNoteID()));
		m_FreeTextLinkStrings.add(new String(TreatmentPlanPanel.m_NoteText+
				RxTimeTools.formatDate(note.getRecordedDate()) + " " + RxTimeTools.formatTime(note.getRecordedTime())));
	}
	public LinkedList<String> getFreeTextLinks() {return m_FreeTextLinkStrings;}

	public String getConsultString() { return m_ConsultString; }
	/**
	 * The first call adds the consult prefix from TreatmentPlanPanel, and later calls append with
	 * '; ', so a then b gives the prefix, then a; b.
	 */
	public void setConsult(String consult) {
		if (m_ConsultString==null)
			m_ConsultString = TreatmentPlanPanel.m_ConsultText+consult;
		else m_ConsultString+="; "+consult;
	}

	public String getFreeTextString() { return m_FreeTextString; }
	/**
	 * The first text is taken as it is; later calls append with '; '.
	 */
	public void setFreeText(String freetext) {
		if (m_FreeTextString==null)
			m_FreeTextString = freetext;
		else m_FreeTextString+="; "+freetext;
	}
	
	public int getNoLongerAppliesRef() { return m_NoLongerAppliesRef; }
	public boolean getNoLongerApplies() {return m_NoLongerApplies; }
	public void clearNoLongerApplies() {
		m_NoLongerApplies=false; 
	}
	public void clearConsults() {
		m_ConsultLinkStrings.clear();
		m_ConsultRef.clear();
		m_ConsultString = null;		
	}
	public void clearFreeTexts() {
		m_FreeTextLinkStrings.clear();
		m_FreeTextRef.clear();
		m_FreeTextString = null;		
	}
	/**
	 * Only a CLEAN note moves to NO_LONGER_APPLIES, so a pending INSERT or other change is kept
	 * and written instead.
	 */
	public void setNoLongerApplies(boolean applies, boolean changeDirty) {
		
		m_NoLongerApplies=applies; 
		if (m_Dirty==Dirty.CLEAN) {
			m_Dirty=Dirty.NO_LONGER_APPLIES;
		}
	}
		
	/**
	 * Records the referenced ID. Once an attribute list exists, it either updates the existing
	 * attribute and queues it as changed, or creates one and queues it as new; removing before
	 * adding keeps each attribute queued once. The dirty state is not changed, so the queued
	 * attribute is written when a state that writes attribute queues is pending.
	 */
	public void setNoLongerAppliesRef(int noteid) { 
		m_NoLongerAppliesRef =noteid;
		if (m_DentalNoteAttrs==null)
			return;
		DentalNoteAttr dna = m_DentalNoteAttrHash.get(DRConstants.ATTR_NO_LONGER_APPLIES_REF); 
		if (dna!=null) {
			dna.setIntValue( noteid );
			if(m_ChangedDentalNoteAttrs.contains(dna))
				m_ChangedDentalNoteAttrs.remove(dna);
			m_ChangedDentalNoteAttrs.add(dna);
		}
		else { //brand new one
			DentalNoteAttr attr= new DentalNoteAttr();
			attr.setAttrType(DRConstants.ATTR_NO_LONGER_APPLIES_REF);
			attr.setIntValue(noteid);
			m_DentalNoteAttrs.add(attr);
			m_DentalNoteAttrHash.put(DRConstants.ATTR_NO_LONGER_APPLIES_REF,attr);
			if(m_NewDentalNoteAttrs.contains(attr))
				m_NewDentalNoteAttrs.remove(attr);			
			m_NewDentalNoteAttrs.add(attr);
		}
	}
	
	/**Generate a short piece of text from a menupath, but not the desc 
	 * @param nesting index into the menupath; a negative value selects the end node of the menupath
	 * @return the formatted description of the selected menu item
	 */
	public String generateText(int nesting) {
		// Starts from the missing-content text; when no menu item exists for the ID, the ID is
		// appended to that text.
		String text =ResDR.T_CC_MISSING;
		MenuPath p = getMenuPath();
		if (p!=null && p.size()>0) {
			if (nesting<0) nesting=p.size()-1;
			DentalMenuItem dmi = m_DR.getClinicalContent().getMenu(p.getMenuIDat(nesting));
			if (dmi!=null) {
				text=dmi.getDescription();
				text = getFormattedDescription(text,false);
			} else
				text+=""+p.getMenuIDat(nesting);
		}

		return text;
	}

	/**
	 * Builds an HTML table with a description row, either base or the generated text with tooth
	 * range and links. It then adds rows for creation, each approval, plan expiry, grading and
	 * no-longer-applies status.
	 */
	public String getToolTip(String base) {
		String tip = "<html><body><table><tr><td>";
		String withlink = "";
		if (base!=null) {
			withlink += base;
		} else {
			String raw = generateText(-1);
			String range = m_Selection.asString();
			String text = plugInTootRange(raw, range);
			withlink += text;
			String ilink = getImageLinksString();
			if (ilink!=null)
				withlink += " ("+ilink+")";
		}
		tip += withlink;
		tip += "</table><table><tr><th><div style=\"text-align:left\">";
		tip += "Created<td>"+RxTimeTools.formatDate(getRecordedDate())+"<td>"
				+RxTimeTools.formatTime(getRecordedTime())+"<td>"+getRecordedName();
		// Reads the parallel approval lists by index, one row per approval.
		if (m_AName!=null && !m_AName.isEmpty()) {
			for (int app=0; app<m_AName.size(); app++) {
				tip += "<tr><th><div style=\"text-align:left\">Approved<td>"
						+RxTimeTools.formatDate(m_ApprovedDate.get(app))+"<td>"
						+RxTimeTools.formatTime(m_ApprovedTime.get(app))+"<td>"+m_AName.get(app);
			}
		}
		if (m_ImagingPlan!=null && m_ImagingPlan.getPlan().getExpiryDate()>0) {
			int exd = m_ImagingPlan.getPlan().getExpiryDate();
			int ext = m_ImagingPlan.getPlan().getExpiryTime();
			String exs = "Expires";
			// The plan counts as expired when its date is before today, or when it is today and
			// the time has already passed.
			if (exd<RxTimeTools.getDateInt() || (exd==RxTimeTools.getDateInt() && ext<RxTimeTools.getTimeInt()))
				exs = "Expired";
			tip += "<tr><th><div style=\"text-align:left\">"+exs+"<td>"+RxTimeTools.formatDate(exd)+"<td>"
					+RxTimeTools.formatTime(ext)+"<td>"+" ";
		}
		if (m_GradeEvaluation>=0 || m_FreeEvaluation!=null) {
			String freeval = "";
			if (m_FreeEvaluation!=null)
				freeval = m_FreeEvaluation;
			String grade = "";
			// The grade text comes from setting 311 plus the grade, so grade 0 reads setting 311
			// and grade 2 reads setting 313.
			if (m_GradeEvaluation>=0)
				grade = RxSettings.getGS(311+m_GradeEvaluation, "");
			tip += "<tr><th><div style=\"text-align:left\">Graded<td>"+grade+"<td>"+freeval;
		}
		if (getNoLongerApplies()) {
			tip += "<tr><th><div style=\"text-align:left\">No Longer Applies<td>"
					+RxTimeTools.formatDate(getNoLongerAppliesDate())+"<td>"
					+RxTimeTools.formatTime(getNoLongerAppliesTime())+"<td>"+getNoLongerAppliesName();
		}
		tip += "</table></body></html>";
		return tip;
	}

	/**
	 * Joins the stripped menu texts of every path level except the last, then appends the note's
	 * formatted final text with tooth range; it uses the static DentalRecord.
	 */
	public static String getPlainString(ADentalNote dn) {
		MenuPath p = dn.getMenuPath();
		String s="";
		for (int i=0; i<p.size()-1;i++) {			
			s+=StrTools.stripTags(p.getMenuText(m_DR.getClinicalContent(),i)).trim();
			s+=" ";
		}
		s+=StrTools.stripTags(dn.asString(m_DR.getClinicalContent(),true)).trim();
		return s;
	}
	
	/**
	 * Toggles the image: an image that is already linked is removed, and any other image is
	 * appended. In both cases the single ILINK attribute is dropped and queued as removed, then
	 * rewritten from the lists and queued as new. When the last link goes, no new attribute is
	 * written.
	 */
	public void addImage(CImage image) {
		m_Dirty=Dirty.IMAGE_LINK_CHANGED;
		//check if the image is already included
		if (m_ImageLinkIds.contains(new Integer(image.getImageID()))) {
			m_ImageLinkIds.remove(new Integer(image.getImageID()));
			m_ImageLinks.remove(MenuViewItem.formImageRefString(image));
			//remove all image link attributes and add them again
			removeDentalNoteAttr(DRConstants.ATTR_ILINK);
			addImageLinksAttribute(m_ImageLinkIds, m_ImageLinks);
		} else {
			m_ImageLinkIds.add(image.getImageID());
			m_ImageLinks.add(MenuViewItem.formImageRefString(image));
			//remove all image link attributes and add them again
			removeDentalNoteAttr(DRConstants.ATTR_ILINK);
			addImageLinksAttribute(m_ImageLinkIds, m_ImageLinks);
		}
	}
	/**
	 * Toggles an ergo link by time position. The display text is the formatted date-time plus the
	 * third element of timeArrFromLong as two digits. Removal depends on rebuilding that same text
	 * to find the entry.
	 */
	public void addErgo(long timepos) {
		m_Dirty=Dirty.ERGO_LINK_CHANGED;
		int[] times = RxTimeTools.timeArrFromLong(timepos);
		String ergoref = "ergo "+RxTimeTools.formatDateTime(timepos, " ")+":"+
				String.format("%1$02d", times[2]);
		

		if (m_ErgoLinkIds.contains(new Long(timepos))) {
			m_ErgoLinkIds.remove(new Long(timepos));
			m_ErgoLinks.remove(ergoref);
			removeDentalNoteAttr(DRConstants.ATTR_ELINK);
			addErgoLinksAttribute(m_ErgoLinkIds, m_ErgoLinks);
		} else {
			m_ErgoLinkIds.add(timepos);
			m_ErgoLinks.add(ergoref);
			removeDentalNoteAttr(DRConstants.ATTR_ELINK);
			addErgoLinksAttribute(m_ErgoLinkIds, m_ErgoLinks);
		}
	}

	public int getGradeEvaluation() {return m_GradeEvaluation; }
	public String getFreeEvaluation() { return m_FreeEvaluation; }
	/**
	 * Sets EVALUATION even before the attribute list exists; once the list exists, it updates the
	 * evaluation attribute or creates one. A null string leaves any stored string untouched, while
	 * the grade is written in either case.
	 */
	public void setEvaluation(String evalstring, int evalint) {
		m_Dirty=Dirty.EVALUATION;
		m_FreeEvaluation=evalstring;
		m_GradeEvaluation=evalint;
		if (m_DentalNoteAttrs==null)
			return;
		DentalNoteAttr dna = m_DentalNoteAttrHash.get(DRConstants.ATTR_EVALUATION); 
		if (dna!=null) {
			if (evalstring!=null) dna.setStringValue(evalstring);
			dna.setIntValue( evalint );
			if(m_ChangedDentalNoteAttrs.contains(dna))
				m_ChangedDentalNoteAttrs.remove(dna);
			m_ChangedDentalNoteAttrs.add(dna);
		}
		else { //brand new one
			DentalNoteAttr attr= new DentalNoteAttr();
			attr.setAttrType(DRConstants.ATTR_EVALUATION);
			if (evalstring!=null) attr.setStringValue(evalstring);
			attr.setIntValue(evalint);
			m_DentalNoteAttrs.add(attr);
			m_DentalNoteAttrHash.put(DRConstants.ATTR_EVALUATION,attr);
			if(m_NewDentalNoteAttrs.contains(attr))
				m_NewDentalNoteAttrs.remove(attr);			
			m_NewDentalNoteAttrs.add(attr);
		}
	}
	public CImagingPlan getImagingPlan() { return m_ImagingPlan; }
	public void setImagingPlan(CImagingPlan plan) { m_ImagingPlan = plan; }
	/**
	 * True once the plan's image count differs from the count saved when the note was loaded or
	 * last approved.
	 */
	public boolean checkIfImagingPlanUsed() {
		if (m_ImagingPlan==null) return false;
		int u =m_ImagingPlan.getImageCount();
		if (u!=m_ImagingPlanUsed) 
			return true;
		return false;
	}
	/**
	 * Only an approved note with a plan can expire. The time is compared only when the expiry date
	 * is the given day. On expiry the note reverts to REQUIRES_APPROVAL, credited to the last
	 * approver.
	 */
	public boolean checkIfImageApprovalExpired(DentalRecord DR, int day, int time) {
		if (m_ImagingPlan==null) return false;
		if (m_ApprovalStatus!=ApprovalStatus.APPROVED) return false;
		if (m_ImagingPlan.getPlan().getExpiryDate()>day)
			 return false;
		if (m_ImagingPlan.getPlan().getExpiryDate()==day && m_ImagingPlan.getPlan().getExpiryTime()>time)
			return false;
		// Needs at least one recorded approval, because it reads the last approver ID.
		setApproved(DR, ApprovalStatus.REQUIRES_APPROVAL,m_ApprovedByID.get(m_ApprovedByID.size()-1) );
		return true;
	}
	
	/**
	 * Writes the pending change for the current dirty state through the record proxy, then marks
	 * the note CLEAN. Each block below handles one state. A null proxy skips the remote calls but
	 * still clears the local queues. The status panel expands the note only after an insert or a
	 * selection change.
	 */
	public void updateDatabase(DentalRecord DR) throws Exception {
		// Stand-alone mode does no writes; a deleted note gets a fresh header with status 3, so
		// hasBeenDeleted reports true.
		if (DR.inStandAloneMode()) {
			if(m_Dirty==Dirty.DELETE) {
				m_DentalNote = new DentalNote();
				m_DentalNote.setStatus(3);
			}
			m_Dirty=Dirty.CLEAN;
			return;
		}
		IDentalRecordProxy proxy = DR.getDentalRecordProxy();
		IImagingServices iservices = DR.getImaginServices();
		Frame parent = DR.getMainFrame();

		// The insert sends the header and the full attribute list together and keeps the returned
		// header, whose note ID the later attribute writes use. New attributes are cleared because
		// the insert covered them.
		if (m_Dirty==Dirty.INSERT) {
			if(DEBUG_WRITE)System.out.println("insertDentalNote");
			if(proxy != null )
				m_DentalNote = proxy.insertDentalNote(m_DentalSession, m_DentalNote, m_DentalNoteAttrs);
			m_NewDentalNoteAttrs.clear();
		}
		
		if (m_Dirty==Dirty.APPROVAL_CHANGED) {
			if(DEBUG_WRITE)System.out.println("updateDentalNote");
			// Updates from a copy, so the proxy receives the old and new versions; the updater is
			// the latest approver.
			DentalNote oldnote = m_DentalNote;
			DentalNote newnote = new DentalNote(oldnote);
			newnote.setUpdatedBy(m_ApprovedByID.get(m_ApprovedByID.size()-1));
			newnote.setApprovalStatus(m_ApprovalStatus.intValue());
			if(proxy != null ){
				m_DentalNote = proxy.updateDentalNote(oldnote, newnote);
				// Approving a note with an imaging plan also sets the plan's expiry from the
				// configured days (setting 301) and hours (setting 302).
				if (m_ImagePlanID>0 && m_ApprovalStatus==ApprovalStatus.APPROVED) {
					ImagingPlan plan = new ImagingPlan();
					plan.setPlanID(m_ImagePlanID);
					LinkedList<CImagingPlan> plans = iservices.selectImagingPlans(parent, plan);
					CImagingPlan oldplan = plans.getFirst();
					CImagingPlan newplan = CImagingPlan.cloneCPlan(oldplan);
					//adjust expiry date according to settings
					RxDateTime now = DR.getServerTime();
					int ed = RxSettings.getGN(301,1); //days
					int et = RxSettings.getGN(302,0)*10000000; //hours
					int exptime = now.m_Time+et;
					// With 10000000 per hour, a sum above 240000000 rolls whole days into ed.
					// Example: hour setting 6 and a current time of 200000000 give 260000000,
					// which means one extra day and an expiry time of 20000000.
					if (exptime>240000000) {
						int days = (now.m_Time+et)/240000000;
						ed +=days;
						exptime -=days*24*10000000;
					}
					
					// The expiry date comes from getDateInt called with the negated day count.
					int expdate  = RxTimeTools.getDateInt(-ed);
					System.out.println("ADentalNote:updateDatabase:date now:" + RxTimeTools.getDateInt() + ":exp date:"
							+ expdate + ":days:" + ed + ":time now:" + now.m_Time + ":exp time:" + exptime + ":hours:"
							+ et);
					newplan.getPlan().setExpiryDate(expdate);
					newplan.getPlan().setExpiryTime(exptime);
					
					
					m_ImagingPlan = iservices.updateImagingPlan( parent, oldplan, newplan);
					// Saves the plan's image count, so checkIfImagingPlanUsed compares against the
					// updated plan.
					m_ImagingPlanUsed = m_ImagingPlan.getImageCount();
				}
			}
			//set the evaluation in Study and image data structures
			if (m_StudyID!=0)				
				DR.getDRImaginServices().
					setStudyEvaluationAbbrevation(m_StudyID, m_MenuPath.getFinalNode(DR.getClinicalContent()).getAbbreviation(m_ApprovalStatus));				
			// Study and image records receive the final menu node's abbreviation for the new
			// approval status.
			if (m_ImageID!=0)				
				DR.getDRImaginServices().
					setImageEvaluationAbbrevation(m_ImageID, m_MenuPath.getFinalNode(DR.getClinicalContent()).getAbbreviation(m_ApprovalStatus));
			
		}
		// A selection change updates the header and writes every stored tooth-site attribute with
		// status 3, keeping the other attributes. It then inserts freshly built selection
		// attributes under this note's ID and rebuilds the index, since the list was replaced.
		// Without a current user, the updater ID falls back to 2.
		if (m_Dirty==Dirty.SELECTION_CHANGED) {
			DentalNote oldnote = m_DentalNote;
			DentalNote newnote = new DentalNote(oldnote);
			int pid=2;
			if (DR.getCUser()!=null)
				pid = DR.getCUser().getPersonID();
			newnote.setUpdatedBy(pid);
			if(proxy != null ){
				m_DentalNote = proxy.updateDentalNote(oldnote, newnote);
			}
			//update other attributes, specifically the selection
			LinkedList<DentalNoteAttr> newlist = new LinkedList<DentalNoteAttr>();
			for (DentalNoteAttr dna : m_DentalNoteAttrs) {
				if (dna.getAttrType()>=DRConstants.ATTR_TOOTHSITE_FIRST && dna.getAttrType()<= DRConstants.ATTR_TOOTHSITE_LAST) {						
					DentalNoteAttr old = new DentalNoteAttr(dna);
					dna.setStatus(3);
					if(proxy != null ){
						proxy.updateDentalNoteAttr(old, dna);
					}
				} else {
					newlist.add(dna);
				}
			}
			m_DentalNoteAttrs = newlist;
			
			LinkedList<DentalNoteAttr> sellist = new LinkedList<DentalNoteAttr>();
			addSelectionAttributes(sellist);
			for (DentalNoteAttr dna : sellist) {
				dna.setNoteID(getNoteID());
				if(proxy != null )
					proxy.insertDentalNoteAttr(dna);
			}
			m_DentalNoteAttrs.addAll(sellist);
			createAttrHash(); //attr has changed
		}
		//create new DentalNoteAttr for linked Images and to DB
		if (m_Dirty==Dirty.IMAGE_LINK_CHANGED || m_Dirty==Dirty.ERGO_LINK_CHANGED || 
				m_Dirty==Dirty.EVALUATION || m_Dirty==Dirty.NO_LONGER_APPLIES || 
				m_Dirty==Dirty.ALERT) {
			//insert tasks
			for (DentalNoteAttr dna : m_NewDentalNoteAttrs) {
				// Each queued new attribute gets this note's ID and is inserted. The returned row
				// joins the list and index only when the index has no attribute of that type;
				// addAttribute has usually added one already.
				dna.setNoteID(getNoteID());
				if(proxy != null ){
					DentalNoteAttr newattr = proxy.insertDentalNoteAttr(dna);
					boolean found=false;
					for(DentalNoteAttr attr : m_DentalNoteAttrs){
						if(newattr.getAttrType() == attr.getAttrType()){
							found=true;
							break;
						}
					}
					if(m_DentalNoteAttrHash.get(newattr.getAttrType()) == null){
						m_DentalNoteAttrs.add(newattr);
						m_DentalNoteAttrHash.put(newattr.getAttrType(), newattr);
					}
				}
			}
			m_NewDentalNoteAttrs.clear();
			//update tasks
			for (DentalNoteAttr dna : m_ChangedDentalNoteAttrs) {
				// Pairs the index entry for the type with the queued attribute; a type missing
				// from the index is not sent.
				DentalNoteAttr old = m_DentalNoteAttrHash.get(dna.getAttrType());
				if(proxy != null  && old != null){
					proxy.updateDentalNoteAttr(old, dna);
				}
			}
			m_ChangedDentalNoteAttrs.clear();
			//delete tasks
			for (DentalNoteAttr dna : m_RemovedDentalNoteAttrs) {
				// Removed attributes are written with status 3 instead of being deleted.
				DentalNoteAttr old = new DentalNoteAttr(dna);
				dna.setStatus(3);
				if(proxy != null )
					proxy.updateDentalNoteAttr(old, dna);
			}
			m_RemovedDentalNoteAttrs.clear();
		}
		
		// Deletion is a header update with status 3, which hasBeenDeleted reads.
		if(m_Dirty==Dirty.DELETE) {
			if(DEBUG_WRITE)System.out.println("updateDentalNote");
			DentalNote oldnote = m_DentalNote;
			m_DentalNote = new DentalNote(oldnote);
			m_DentalNote.setStatus(3);
			if(proxy != null ){
				m_DentalNote = proxy.updateDentalNote(oldnote, m_DentalNote);
			}
		}
		if (m_Dirty==Dirty.INSERT || m_Dirty==Dirty.SELECTION_CHANGED)
			DR.getStatusTextPanel().expandNoteNode(this);
		m_Dirty=Dirty.CLEAN;
	}

	public int getImagePlanID() { return m_ImagePlanID; }

	public boolean hasBeenDeleted() {
		if (m_DentalNote==null) return false;
		return (m_DentalNote.getStatus()==3);
	}
	public LinkedList<DentalNoteAttr> getDentalNoteAttrs() { return m_DentalNoteAttrs; }
	public DentalNoteAttr getDentalNoteAttr(int attrType) { return m_DentalNoteAttrHash.get(attrType); }
	/**returns 0 if the field is NULL or non-existent*/
	public int getDentalNoteAttrInt(int attrType) { 
		DentalNoteAttr attr = m_DentalNoteAttrHash.get(attrType);
		if (attr==null) return 0;
		return attr.getIntValue();
	}
	/**returns -1 if the field is NULL or non-existent*/
	public int getDentalNoteAttrInt2(int attrType) { 
		// The perio methods use this to tell missing measurement attributes from present ones.
		DentalNoteAttr attr = m_DentalNoteAttrHash.get(attrType);
		if (attr==null) return -1;
		return attr.getIntValue();
	}
	/**
	 * Missing attributes read as 0.0.
	 */
	public double getDentalNoteAttrDouble(int attrType) {
		DentalNoteAttr attr = m_DentalNoteAttrHash.get(attrType);
		if (attr==null) return 0d;
		return attr.getDoubleValue();		
	}
	private String getDentalNoteAttrString(int attrType) {
		DentalNoteAttr attr = m_DentalNoteAttrHash.get(attrType);
		if (attr==null) return null;
		return attr.getStringValue();		
	}
	/**
	 * Drops the attribute from the list and the index and queues it for a status-3 write in
	 * updateDatabase; a type that is not present is ignored.
	 */
	private void removeDentalNoteAttr(int attrType) {
		DentalNoteAttr attr = m_DentalNoteAttrHash.get(attrType);
		if (attr==null) return;
		m_DentalNoteAttrs.remove(attr);
		m_DentalNoteAttrHash.remove(attrType);
		m_RemovedDentalNoteAttrs.add(attr);
	}
	/**
	 * Pairs IDs and display strings by position into id_ref entries joined by commas; IDs 12, 40
	 * with A, B give 12_A,40_B. An empty list produces no attribute.
	 */
	private void addImageLinksAttribute(LinkedList<Integer> i, LinkedList<String> l) {
		String s="";
		if (i.size()>0) {
			Iterator<Integer> nos = i.iterator();
			for (String t : l) {
				int ino = nos.next(); 
				s+= ino +"_"+t+",";
			}
			s = s.substring(0,s.length()-1); //remove trailing comma
		}
		if (s.length()>1)
			addAttribute(DRConstants.ATTR_ILINK, s);
	}
	/**
	 * Same encoding for ergo links, with long time positions as IDs.
	 */
	private void addErgoLinksAttribute(LinkedList<Long> i, LinkedList<String> l) {
		String s="";
		if (i.size()>0) {
			Iterator<Long> nos = i.iterator();
			for (String t : l) {
				long ino = nos.next(); 
				s+= ino +"_"+t+",";
			}
			s = s.substring(0,s.length()-1); //remove trailing comma
		}
		if (s.length()>1)
			addAttribute(DRConstants.ATTR_ELINK, s);
	}

	/**
	 * Creates and queues an int attribute; with suppress set, a zero value is not stored. The
	 * attribute goes into the list and index only once the list exists, and into the new queue
	 * whenever that queue exists.
	 */
	private void addAttribute(int attrType, int attrValue, boolean suppress) {
		if (suppress && attrValue==0) return;
		DentalNoteAttr attr = new DentalNoteAttr();
		attr.setAttrType(attrType);
		attr.setIntValue(attrValue);
		if (m_DentalNoteAttrs!=null) {
			m_DentalNoteAttrs.add(attr);
			m_DentalNoteAttrHash.put(attr.getAttrType(),attr);
		}
		if (m_NewDentalNoteAttrs!=null)
			m_NewDentalNoteAttrs.add(attr);
	}
	private void addAttribute(int attrType, int attrValue) {
		addAttribute(attrType, attrValue,true);
	}
	/**
	 * Same as the int version, for a double value.
	 */
	private void addAttribute(int attrType, double attrValue, boolean suppress) {
		if (suppress && attrValue==0d) return;
		DentalNoteAttr attr = new DentalNoteAttr();
		attr.setAttrType(attrType);
		attr.setDoubleValue(attrValue);
		if (m_DentalNoteAttrs!=null) {
			m_DentalNoteAttrs.add(attr);
			m_DentalNoteAttrHash.put(attr.getAttrType(),attr);
		}
		if (m_NewDentalNoteAttrs!=null)
			m_NewDentalNoteAttrs.add(attr);

	}
	private void addAttribute(int attrType, double attrValue) {
		addAttribute(attrType, attrValue, true);
	}
	/**
	 * With suppress set, a null or empty value is not stored. Strings of 260 or more characters
	 * keep only their first 260.
	 */
	private void addAttribute(int attrType, String attrValue, boolean suppress) {
		if (suppress && (attrValue==null || attrValue.length()==0)) return;
		DentalNoteAttr attr = new DentalNoteAttr();
		attr.setAttrType(attrType);
		if( attrValue.length()>=260 ){
			attr.setStringValue(attrValue.substring(0,260));
		}
		else
			attr.setStringValue(attrValue);
		if (m_DentalNoteAttrs!=null) {
			m_DentalNoteAttrs.add(attr);
			m_DentalNoteAttrHash.put(attr.getAttrType(),attr);
		}
		if (m_NewDentalNoteAttrs!=null)
			m_NewDentalNoteAttrs.add(attr);
	}
	private void addAttribute(int attrType, String attrValue) {
		addAttribute(attrType, attrValue,true);
	}
	// /////////////////////////////////////////////////////////////////////////

	public int getValueAsInt() { return (int) m_InputDoubleValue; }
	public double getValueAsDouble() { return m_InputDoubleValue; }
	public int getTreamentPlanID(){return m_TreatmentPlanID;}
	
	/**
	 * Object.clone copies fields only, so the clone shares the lists, selection and database
	 * objects with this note; if cloning fails, it returns null.
	 */
	public Object clone() {
		Object obj = null;
		try {
			obj = super.clone();
		} 
		catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Returns a copy, so callers cannot change this note's selection in place.
	 */
	public PlainSelection getSelection() {
		return (PlainSelection)m_Selection.clone();
	}
	/**
	 * These setters change fields only; the stored attributes and dirty state change only when the
	 * list is rebuilt, for example by updateSelectionAttributes.
	 */
	public void setNumericInput(NumericInputType type, double value) {
		m_InputType = type;
		m_InputDoubleValue = value;
	}

	public void setInputText(String value) {
		m_InputStringValue = value;
	}
	public void setMaterial(AMaterial m, String lot) {
		m_MaterialID = m==null ? 0 : m.getMaterialID();
		m_MaterialLot=lot;
	}

	/**
	 * Replaces the selection without marking it dirty. changeSelection does the same but marks
	 * SELECTION_CHANGED, so updateDatabase rewrites the tooth-site attributes.
	 */
	public void setSelection(PlainSelection n) {
		m_Selection = n;
	}

	public void changeSelection(PlainSelection n) {
		m_Selection = n;
		m_Dirty=Dirty.SELECTION_CHANGED;
	}
	public static String getToothRangeString(PlainSelection selection) {
		if(selection == null) return "?";
		return selection.asString();
	}

	public LociType getLociType() { return LociType.NONE; }
	public String getMaterialLot() { return m_MaterialLot; }
	public int getGroup() { return m_GroupID; }
	public int getActionID() { return m_ActionID; }
	/**
	 * Requires a session to be set.
	 */
	public int getPatientID() { return m_DentalSession.getPatientID();	}
	public int getMaterialID() {return m_MaterialID;}
	
	public String getInputText() { return m_InputStringValue; }
	public NumericInputType getInputType() { return m_InputType; }
	/**
	 * Looks up the last menu ID of the path in the clinical content; an empty or null path gives
	 * null.
	 */
	public DentalMenuItem getDentalMenuItem() {
		if (m_MenuPath!=null) {
			int i = m_MenuPath.size();
			if (i==0) return null;
			int j = m_MenuPath.getMenuIDat(i-1);
			
			return m_DR.getClinicalContent().getMenu(j);
		}
		return null;
	}

	/**
	 * Replaces the first occurrence of tag with insert. A non-empty insert gets a space before it
	 * unless the tag starts the text, and a space after it unless the tag ends the text, so
	 * Tooth[r] with 16 gives Tooth 16. For the [,] tag, a whitespace character just before the tag
	 * is consumed instead. An empty insert just deletes the tag, and an absent tag leaves the text
	 * unchanged.
	 */
	public static String plugin(String text, String tag, String insert) {
		
		int b = text.indexOf(tag);
		if (b<0) return text;
		if (insert.length()>0) {
			if (tag.equals("[,]") && b>0) {
				if (Character.isWhitespace(text.charAt(b-1))) 
					text = text.substring(0, b-1) + insert + text.substring(b+tag.length());
				else
					text = text.substring(0, b) + insert + text.substring(b+tag.length());
				return text;
			}
			if (b>0) insert = " "+insert;
			if (b<text.length()-tag.length()) insert = insert+" ";
		}
		text = text.substring(0, b) + insert + text.substring(b+tag.length());
		return text;
	}
	
	/**
	 * Same as plugin but for the last occurrence; a null insert leaves the text unchanged.
	 */
	public static String pluginReverse(String text, String tag, String insert) {
		if (insert==null) return text;

		int b = text.lastIndexOf(tag);
		if (b==-1) return text;
		if (insert.length()>0) {
			if (tag.equals("[,]") && b>0) {
				// a preceding whitespace is replaced together with the tag
				if (Character.isWhitespace(text.charAt(b-1))) 
					text = text.substring(0, b-1) + insert + text.substring(b+tag.length());
				else
					text = text.substring(0, b) + insert + text.substring(b+tag.length());
				return text;
			}
			if (b>0) insert = " "+insert;
			if (b<text.length()-tag.length()) insert = insert+" ";
		}
		text = text.substring(0, b) + insert + text.substring(b+tag.length());
		return text;
	}
	
	public static String plugInTootRange(String text, String range) {
		return plugin(text, "[r]", range);
	}
	public static String plugInMucosalArea(String text, String range) {
		return plugin(text, "[m]", range);
	}

	private String plugInMaterialName(String text) {
		return plugInMaterialName(text, m_MaterialID);
	} 
	/**
	 * Material IDs below 1 remove the [a] tag; an unknown material also inserts nothing.
	 */
	public static String plugInMaterialName(String text, int materialID) {
		if (materialID<1) return plugin(text, "[a]", "");
		String name ="";
			AMaterial af = MaterialsMgr.getAMaterial(materialID);
			if (af!=null)
				name="(<a>" +af.getName()+"</a>)";
		return plugin(text, "[a]", name);
	}
	private String plugInNumericValue(String text) {
		return plugInNumericValue(text, m_InputType, m_InputDoubleValue);
	}
	/**
	 * INTEGER and PIECES values are truncated to whole numbers; others use Double.toString, so 2.5
	 * stays 2.5 and 3 becomes 3.0. The unit name, when there is one, follows after a space, and
	 * the result fills [n].
	 */
	public static String plugInNumericValue(String text, NumericInputType inputType, double inputDoubleValue) {

		String value = "???";
		NumericInputType type = inputType;
		if (type == NumericInputType.INTEGER || type == NumericInputType.PIECES) {
			value = Integer.toString((int) inputDoubleValue);
		} else
			value = Double.toString(inputDoubleValue);

		String unit = Units.getUnitName(type);
		if (unit != null)
			value += " " + unit;

		return plugin(text, "[n]", value);
	}

	/**
	 * Fills attribute tags in menu text. True booleans insert the type's plugin text, and numbers
	 * and strings insert their text; HAS_CONDITION is skipped and CUSTOM takes only strings.
	 * Surface types are collected into one comma list placed at the LINGUAL tag, so MESIAL then
	 * DISTAL gives their two texts joined by a comma. Numeric types fill the next [n]. Afterwards,
	 * [-] becomes '-' and each tag from FIRST up to END is removed.
	 */
	public static String plugInAttributes(String text, LinkedList<AttributeValue> attributes){
		String lmbdovalue="";
		for(AttributeValue av : attributes){
			AttributeType at = av.m_AttributeType;
			Object x = av.m_AttributeValue;
			String tag = AttributeType.getTag(at);
			
			String plugin = null;
			if( at != AttributeType.HAS_CONDITION){
				if( at != AttributeType.CUSTOM){
				if(x == Boolean.TRUE){
					plugin =AttributeType.getPluginText(at);
				}
				if( x instanceof Double)
					plugin = Double.toString((Double)x);
				if( x instanceof Integer)
					plugin = Integer.toString((Integer)x);
				}
				// The string Undefined Clinical Condition inserts nothing.
				if( x instanceof String){
					plugin = (String)x;
					if( plugin.equals("Undefined Clinical Condition"))
						plugin = "";
				}
			}
			if( plugin!=null){
				if( at==AttributeType.LINGUAL||
					at==AttributeType.DISTAL||
					at==AttributeType.OCCLUSAL||
					at==AttributeType.MESIAL||
					at==AttributeType.BUCCAL){
					if(lmbdovalue.length()>0)
							lmbdovalue+=",";
					lmbdovalue += plugin;
				}
				else if(	at==AttributeType.DECIMAL||
							at==AttributeType.HEIGHT||
							at==AttributeType.INTEGER||
							at==AttributeType.LENGTH||
							at==AttributeType.SIZE||
							at==AttributeType.WIDTH){
					text = plugin(text, "[n]", plugin);
				}
				else
					text = plugin(text, tag, plugin);
			}
		}
			text = plugin(text, AttributeType.getTag(AttributeType.LINGUAL), lmbdovalue);
			//replace all minus tags
			while( text.indexOf("[-]")>=0){
				text = plugin(text, "[-]", "-");
			}
			for(AttributeType atx = AttributeType.FIRST; atx!=AttributeType.END;  atx = (AttributeType) atx.next()){
				String tag = AttributeType.getTag(atx);
				while(text.indexOf(tag)>=0){
					text = plugin(text, tag, "");					
				}
			}
		return text;
	} 
	public String plugInInputText(String text) {
		return plugInInputText(text,m_InputStringValue);
	}
	/**
	 * Non-empty input is wrapped in single quotes; null or empty input removes the [t] tag.
	 */
	public static String plugInInputText(String text, String input) {
		String value = "";
		if (input!=null && input.length()>0) value = "'"+input+"'";
		return plugin(text, "[t]", value);
	}
	/**
	 * The study reference takes precedence over the image reference.
	 */
	private String plugInImageInfo(String text) {
		String value = "";
		if (m_StudyRefString!=null) {
			value = "(<a>" + m_StudyRefString+ "</a>)";
		} else
			if (m_ImageRefString!=null)
				value = "(<a>" +m_ImageRefString+"</a>)";
		return plugin(text, "[i]", value);
	}
	/**
	 * Looks up the referenced note among the manager's notes once and caches its text, falling
	 * back to a no-longer-exists message. A reference of 0 or less removes the [dn] tag.
	 */
	private String plugInNoLongerAppliesRef(String text) {
		String value = "";
		if (m_NoLongerAppliesRef>0) {
			if (m_NoLongerAppliesRefString==null) {
				for (ADentalNote note : m_DR.getDentalNotesMgr().getNotes()) {
					if (note.getNoteID()==m_NoLongerAppliesRef) {
						m_NoLongerAppliesRefString = note.asString(m_DR.getClinicalContent(), true);
						break;
					}					
				}
			}
			if (m_NoLongerAppliesRefString==null) {
				m_NoLongerAppliesRefString = "<note id "+m_NoLongerAppliesRef+" no longer exists>";
			}
			value = "(<a>" + m_NoLongerAppliesRefString+ "</a>)";
		}
		return plugin(text, "[dn]", value);
	}
	public String getNoLongerAppliesRefString() {
		return m_NoLongerAppliesRefString;
	}

	public String getAccessReason() {
		String value;
		switch (m_AccessReasonCode) {
		case 1:
			value = "new patient exam";
			break;
		case 2:
			value = "urgent condition";
			break;
		case 3:
			value = "recall exam";
			break;
		case 4:
			value = "treatment re-evaluation";
			break;
		case 5:
			value = "treatment in progress";
			break;
		case 20:
			value = "update/no visit";
			break;
		case 30:
			value = "office work";
			break;
		default:
			value = "?access reason?";
			break;
		}

		return value;
	}


	public String plugInImagingPlan(String text) {
		String value = "";
		// With a plan, [iu] gets the used image count and [in] the plan's image count; without
		// one, [iu] gets 0 and [in] the truncated numeric input.
		if (m_ImagingPlan!=null) {
		int t = m_ImagingPlan.getPlanImageCount();
		int u = m_ImagingPlan.getImageCount();
		value = Integer.toString(u);
	
			text = plugin(text, "[iu]", value);
			value = Integer.toString(t);
		text = plugin(text, "[in]", value);
		} else {
		value = Integer.toString(0);
		text = plugin(text, "[iu]", value);
		value = Integer.toString((int)m_InputDoubleValue);
		text = plugin(text, "[in]", value);
 		}
		return text;
	}
	public String plugInTemplateName(String text) {
		String value = "";
		if (m_TemplateName!=null) {
			value = "("+m_TemplateName+")";
		}
		return plugin(text, "[tn]", value);
	}

	public String plugInMinus(String text) {
		String value = "-";
		return plugin(text, "[-]", value);
	}

	/**
	 * Resolves each [,] from the last one backwards. A tag with more text after it, measured by
	 * the trimmed length, becomes a comma, and a tag at the end is removed. Example: A [,] B
	 * becomes A, B because the preceding space is consumed, and A [,] becomes A followed by a
	 * space.
	 */
	public static String plugInComma(String text) {
		int i = text.lastIndexOf("[,]");
			if(i>=0){
				if(text.trim().length()>i+3)
					return plugInComma(pluginReverse(text, "[,]", ","));
				else
					return plugInComma(pluginReverse(text, "[,]", ""));
			}
			else
				return text;
	}

	/**
	 * Fills [parent] with the final menu node's parent text; an empty path leaves the text
	 * unchanged.
	 */
	public String plugInParent(String text) {
		if (m_MenuPath==null || m_MenuPath.isEmpty()) return text;
		DentalMenuItem dmi = m_MenuPath.getFinalNode(m_DR.getClinicalContent());
		String value = "";
		if (dmi !=null)
			value = dmi.getParentText();
		return plugin(text, "[parent]", value);
	}

	/**
	 * Applies the tag fillers in a fixed order. Range and mucosal area come first, both filled
	 * with the selection string. Then come parent, attributes, material, numeric value, input
	 * text, image, template, no-longer-applies reference, minus, commas and imaging plan.
	 * Attributes run before the numeric value, so numeric attributes take the first [n].
	 */
	public String getFormattedDescription(String t, boolean withRange) {
		if (m_MenuPath==null || m_MenuPath.isEmpty()) return "Dental Note Problem, menupath is empty";

		if (withRange) {
			t = plugInTootRange(t, getToothRangeString(m_Selection));
			t = plugInMucosalArea(t, getToothRangeString(m_Selection));
		}
		t= plugInParent(t);
		t = plugInAttributes(t, m_Attributes);
		t = plugInMaterialName(t);
		t = plugInNumericValue(t);
		t = plugInInputText(t);
		t = plugInImageInfo (t);
		t=plugInTemplateName(t);
		t=plugInNoLongerAppliesRef(t);
		t = plugInMinus(t);
		t = plugInComma(t);
		t=plugInImagingPlan(t);

		return t;
	}

	/**
	 * Checks whether the menu text at the given level has an [r] range tag; negative levels give
	 * false.
	 */
	public boolean canDisplayToothRange(RootDesc cc, int level) {
		if (level<0) return false;
		return m_MenuPath.getMenuText(cc, level).contains("[r]"); 
	}

	public String asString(RootDesc cc, boolean withRange) {
		return getFormattedDescription(m_MenuPath.getFinalNodeText(cc), withRange);
	}
	

	public MenuPath getMenuPath() { return m_MenuPath; }
	public String toString() {
		return "ProgressNote(" +
		",action="+m_ActionID+
		",artifact="+m_MaterialID+
		",group="+m_GroupID+
		",menus="+m_MenuPath+
		")";
	}

	public ApprovalStatus getApprovalState() { return m_ApprovalStatus; }
	/**
	 * Appends a server-time approval entry, named through DentalNotesMgr, and marks
	 * APPROVAL_CHANGED. updateDatabase then writes the status and, for approved plan notes, the
	 * new expiry.
	 */
	public void setApproved(DentalRecord DR, ApprovalStatus newStatus, int id) {
		m_ApprovalStatus = newStatus;
		m_Dirty = Dirty.APPROVAL_CHANGED;
		RxDateTime timestamp = DR.getServerTime();
		int m_Date = timestamp.m_Date;
		int m_Time = timestamp.m_Time;
		addApprovedDateTimeByName(m_Date, m_Time, id, DR.getDentalNotesMgr().getName(id));
	}
	/**
	 * Keeps the same approval record but leaves the dirty state alone, and writes status, updater
	 * and update time straight into the header, which must already exist.
	 */
	public void setApproved2(DentalRecord DR, ApprovalStatus newStatus, int id) {
		m_ApprovalStatus = newStatus;
		RxDateTime timestamp = DR.getServerTime();
		int m_Date = timestamp.m_Date;
		int m_Time = timestamp.m_Time;
		addApprovedDateTimeByName(m_Date, m_Time, id, DR.getDentalNotesMgr().getName(id));
		m_DentalNote.setApprovalStatus(m_ApprovalStatus.intValue());
		m_DentalNote.setUpdatedBy(id);
		m_DentalNote.setUpdatedDate(timestamp.m_Date);
		m_DentalNote.setUpdatedTime(timestamp.m_Time);
	}

	/**
	 * Marks the note for the status-3 header update in updateDatabase, whatever its approval
	 * status.
	 */
	public void setDeleted() {
		if (m_ApprovalStatus!=ApprovalStatus.APPROVED) {
		}
		m_Dirty = Dirty.DELETE;
	}

	// perio measurements are stored from attribute type 2000 on, 64 locations per kind
	public static int perioLocKindToAttributeType(PerioKindType kind, PerioLocType loc) {
		// Example: kind 1 and location 3 give ATTR_PERIO_MEASUREMENT_FIRST + 67, and the two
		// decoders below get 3 from 67 % 64 and 1 from 67 / 64. Location values must stay below 64
		// for this to round-trip.
		return kind.intValue()*64 + loc.intValue() + DRConstants.ATTR_PERIO_MEASUREMENT_FIRST;
	}
	private PerioLocType perioLocFromAttributeType(int type) {
		return PerioLocType.fromInt((type-DRConstants.ATTR_PERIO_MEASUREMENT_FIRST)%64);
	}
	private PerioKindType perioKindFromAttributeType(int type) {
		return PerioKindType.fromInt((type-DRConstants.ATTR_PERIO_MEASUREMENT_FIRST)/64);
	}

	/**
	 * Stores gingiva, mobility and the two flags, leaving out zero values, then one attribute for
	 * each kind and location with a positive measurement.
	 */
	private void addPerioAttributes(Perio perio) {
		if(DEBUG_WRITE)System.out.println("addPerioAttributes()");
		addAttribute(DRConstants.ATTR_PERIO_ATTACHED_GINGIVA, perio.getAttachedGingiva());
		addAttribute(DRConstants.ATTR_PERIO_MOBILITY, perio.getMobility());
		addAttribute(DRConstants.ATTR_PERIO_SUBGINGEVAL, perio.hasSubGingeval() ? 1 : 0);
		addAttribute(DRConstants.ATTR_PERIO_SUPRAGINGEVAL, perio.hasSupraGingeval() ? 1 : 0);
		for (PerioKindType kind = PerioKindType.FIRST; kind!=null; kind = (PerioKindType) kind.next()) {
			for (PerioLocType loc = PerioLocType.FIRST; loc!=null; loc = (PerioLocType) loc.next()) {
				int val = perio.getMeasurement(kind, loc);
				if (val>0) {
					if(DEBUG_WRITE)System.out.println("addAttribute() "+perioLocKindToAttributeType(kind, loc)+" "+val);
					addAttribute(perioLocKindToAttributeType(kind, loc), val);
				}
			}
		}
	}

	/**
	 * Group of the last note applied; all notes share it.
	 */
	static int m_LastPerioGroup = -1;

	/**
	 * Loads this note's perio data into the tooth. When the group differs from the previous call's
	 * group, the model's two-, four- and six-point measurements are cleared first, so notes of one
	 * group add up on a clean model. Missing measurements are written as 0. The returned array
	 * flags each location that has a stored value for any kind.
	 */
	public boolean[] applyPerioMeasurements(Tooth tooth) {
		if (m_LastPerioGroup!=getGroup()) {
			m_DR.getModel().clearPerioMeasurements(MeasurementType.TWO_POINT);
			m_DR.getModel().clearPerioMeasurements(MeasurementType.FOUR_POINT);
			m_DR.getModel().clearPerioMeasurements(MeasurementType.SIX_POINT);
		}
		m_LastPerioGroup = getGroup();
		Perio perio = tooth.getPerio();
		perio.setAttachedGingiva(getDentalNoteAttrInt(DRConstants.ATTR_PERIO_ATTACHED_GINGIVA));
		perio.setMobility(getDentalNoteAttrInt(DRConstants.ATTR_PERIO_MOBILITY));
		perio.setSubGingeval(getDentalNoteAttrInt(DRConstants.ATTR_PERIO_SUBGINGEVAL)!=0);
		perio.setSupraGingeval(getDentalNoteAttrInt(DRConstants.ATTR_PERIO_SUPRAGINGEVAL)!=0);
		for (PerioKindType kind = PerioKindType.FIRST; kind!=null; kind = (PerioKindType) kind.next()) {
			for (PerioLocType loc = PerioLocType.FIRST; loc!=null; loc = (PerioLocType) loc.next()) {
				perio.setMeasurement(kind, loc, getDentalNoteAttrInt(perioLocKindToAttributeType(kind, loc)));
			}
		}
		boolean[] m = new boolean[PerioLocType.size];
		for (PerioKindType kind = PerioKindType.FIRST; kind!=null; kind = (PerioKindType) kind.next()) {
			for (PerioLocType loc = PerioLocType.FIRST; loc!=null; loc = (PerioLocType) loc.next()) {
				if (getDentalNoteAttrInt2(perioLocKindToAttributeType(kind, loc))>=0)
					m[loc.intValue()] = true;
			}
		}
		return m;
	}

	/**
	 * Same as applyPerioMeasurements, but it fills the delta start or end values and does not
	 * clear the model.
	 */
	public boolean[] applyPerioDeltaMeasurements(Tooth tooth, boolean isStartMeasure) {
		Perio perio = tooth.getPerio();
		for (PerioKindType kind = PerioKindType.FIRST; kind!=null; kind = (PerioKindType) kind.next()) {
			for (PerioLocType loc = PerioLocType.FIRST; loc!=null; loc = (PerioLocType) loc.next()) {
				int attributeID = perioLocKindToAttributeType(kind, loc);
				int value = getDentalNoteAttrInt(attributeID);
				if (isStartMeasure)
					perio.setDeltaStartMeasurement(kind, loc, value);
				else
					perio.setDeltaEndMeasurement(kind, loc, value);
			}
		}
		boolean[] m = new boolean[PerioLocType.size];
		for (PerioKindType kind = PerioKindType.FIRST; kind!=null; kind = (PerioKindType) kind.next()) {
			for (PerioLocType loc = PerioLocType.FIRST; loc!=null; loc = (PerioLocType) loc.next()) {
				if (getDentalNoteAttrInt2(perioLocKindToAttributeType(kind, loc))>=0)
					m[loc.intValue()] = true;
			}
		}
		return m;
	}

	public int getRecordedDate() { return m_Date; }
	public int getRecordedTime() { return m_Time; }

	public ArrayList<Integer> getApprovedDates() { return m_ApprovedDate; }
	public ArrayList<Integer> getApprovedTimes() { return m_ApprovedTime; }
	public ArrayList<Integer> getApprovedBys() { return m_ApprovedByID; }

	/**
	 * Returns the first approver, while checkIfImageApprovalExpired and updateDatabase use the
	 * last one.
	 */
	public int getApprovedBy() {
		if (m_ApprovedByID!=null && !m_ApprovedByID.isEmpty())
			return m_ApprovedByID.get(0);
		return 0;
	}
	public int getApprovedDate() {
		if (m_ApprovedDate!=null && !m_ApprovedDate.isEmpty())
			return m_ApprovedDate.get(0);
		return 0;
	}

public int getNoLongerAppliesDate() {return m_NoLongerAppliesDate;}
public int getNoLongerAppliesTime() {return m_NoLongerAppliesTime;}

public void setNoLongerAppliesDate(int date) { m_NoLongerAppliesDate = date;}
public void setNoLongerAppliesTime(int time) {  m_NoLongerAppliesTime = time;}

public long getRecordedDateTime() {return RxTimeTools.dateTimeToLong(			m_Date, m_Time);} 

	public int getImageID() { return m_ImageID; }
	public String getImageRefString() { return m_ImageRefString; }
	public int getStudyID() { return m_StudyID; }
	public int getView3dID() { return m_ViewID; }
	public String getStudyRefString() { return m_StudyRefString; }
	public DentalNote getNote() { return m_DentalNote; }

	/**
	 * Returns null rather than an empty list when there are no approvals.
	 */
	public ArrayList<String> getApprovedName() {
		if (m_AName!=null && !m_AName.isEmpty())
			return m_AName;
		return null;
	}
	public int getNoLongerAppliesBy() { return m_NoLongerAppliesByID; }
	public String getNoLongerAppliesName() { return m_NLAName; }
	public void setNoLongerAppliesBy(int id) { m_NoLongerAppliesByID = id; }
	public void setNoLongerAppliesName(String name) { m_NLAName = name; }
	public String getRecordedName() { return m_RName; }
	public void setNote(DentalNote note) { m_DentalNote = note; }

	/**
	 * Returns -1 until a header exists; after the insert, the ID comes from the returned header.
	 */
	public int getNoteID() {
		if (m_DentalNote!=null)
			return m_DentalNote.getNoteID();
		return -1;
	}
	public NoteTypeType getNoteType() { return m_NoteType; }
	public boolean isDiagnostic() { return m_ImageIsDiagnostic; }
	public boolean isAlert() { return m_IsAlert; }

	/**
	 * Attributes change only when the flag actually changes: turning it off removes the alert
	 * attribute, turning it on adds one with value 1, and both mark ALERT.
	 */
	public void setIsAlert(boolean d) {
		if (m_IsAlert && !d) {
			removeDentalNoteAttr(DRConstants.ATTR_ALERT);
			m_Dirty = Dirty.ALERT;
		}
		if (!m_IsAlert && d) {
			addAttribute(DRConstants.ATTR_ALERT, 1);
			m_Dirty = Dirty.ALERT;
		}
		m_IsAlert = d;
	}

	/**
	 * Returns the value of the first entry that matches both condition and type, or null.
	 */
	public Object getCustomConditionAttributeValue(String customcondition, AttributeType type) {
		for (AttributeValue av : m_Attributes) {
			if (av.m_CustomCondition.equals(customcondition) && av.m_AttributeType.equals(type))
				return av.m_AttributeValue;
		}
		return null;
	}

	public LinkedList<AttributeValue> getAttributeValues() { return m_Attributes; }
	public void setAttributeValues(LinkedList<AttributeValue> values) { m_Attributes = values; }
}
