/*
 * Each object is one node in a tree of dental charting menu entries. It wraps a DentalMenuItem and
 * keeps its expanded, checked and enabled state along with the user's inputs: material, numeric
 * value, text and attributes. A static rule engine decides whether an entry may run for the
 * current selection and mouth model. countEntries tests AcceptType classifiers, the two
 * custom*Allows methods evaluate stack expressions taken from the clinical content, canExecute
 * combines all of them, and the why* methods turn the same rules into tooltip text.
 * updateEnableStatus walks the tree and calls canExecute to set the enabled flags. itemClicked
 * expands or collapses a node, or takes input and calls generateDentalNote. Notes are either
 * stored through DentalNotesMgr or held as provisional notes in m_Provisional or m_ProvisionalWW,
 * and a later click commits them.
 */
package sytavio.ui;

import java.awt.Toolkit;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import sytavio.auxs.Funcs;
import sytavio.enums.AcceptType;
import sytavio.enums.ActionType;
import sytavio.enums.ApprovalStatus;
import sytavio.enums.AreaType;
import sytavio.enums.AttributeType;
import sytavio.enums.AttributeValueType;
import sytavio.enums.ConditionLocationType;
import sytavio.enums.CrownPartState;
import sytavio.enums.EnumeratedType;
import sytavio.enums.FillingType;
import sytavio.enums.LociType;
import sytavio.enums.LogicOperationType;
import sytavio.enums.MaskType;
import sytavio.enums.NoteTypeType;
import sytavio.enums.NumericInputType;
import sytavio.enums.RootFillingType;
import sytavio.enums.RootPartState;
import sytavio.enums.SelectionGroupType;
import sytavio.enums.SelectionItemType;
import sytavio.enums.TargetType;
import sytavio.enums.ToothSiteType;
import sytavio.enums.XrayImageType;
import sytavio.materials.AMaterial;
import sytavio.menueditor.ClinicalConditionDesc;
import sytavio.menueditor.ClinicalConditionRoot;
import sytavio.menueditor.PreconditionDesc;
import sytavio.menueditor.PreconditionSpecifier;
import sytavio.menueditor.RootDesc;
import sytavio.menueditor.SelectionDesc;
import sytavio.menueditor.SelectionSpecifier;
import sytavio.menus.DentalMenuItem;
import sytavio.model.CustomCondition;
import sytavio.model.Mouth;
import sytavio.model.Surface;
import sytavio.model.Tooth;
import sytavio.notes.ADentalNote;
import sytavio.notes.AreaSet;
import sytavio.notes.AttributeValue;
import sytavio.notes.DentalNotesMgr;
import sytavio.notes.MenuPath;
import sytavio.notes.PlainSelection;
import sytavio.notes.SelectionEntry;
import sytavio.radiology.RadiologyController;

import ralradex.tools.RxTimeTools;

import sellemex.types.CImage;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImagingPlan;
import sellemex.typesg.PlanImage;
import sellemex.typesg.Study;

public class MenuViewItem  {	
	private DentalRecord m_DR;
	/**
	 * Parent node, or null for items built by the first constructor or by the third constructor
	 * with a null father. Child clicks reach through it to commit or read the parent's pending
	 * provisional note.
	 */
	private MenuViewItem m_Father;
	/**
	 * Raw list whose entries are all MenuViewItem objects, because the child constructors add
	 * themselves here. Its order drives getChildAt, getFirstChild and the numbering in
	 * addjustNumbers.
	 */
	private LinkedList m_Children = new LinkedList(); 
	private DentalMenuItem m_DentalMenuItem;	
	/**
	 * Children that the grouping constructor registered with grp set to true;
	 * uncheckMutuallyExclusive clears the checked flag on every member.
	 */
	private LinkedList m_OneOfManyGrouping = new LinkedList();	
	private boolean m_IsExpanded = false;
	private boolean m_IsChecked = false;
	private String m_Description;
	private boolean m_Enabled;
	private AMaterial m_Material;
	private String m_MaterialLot;
	/**
	 * Numeric input from the dialog. getImagingPlan truncates it to an image count, where 0 means
	 * use the menu item's default x-ray count, and generateDentalNote plugs its integer part into
	 * the "[n]" placeholder of the plan title.
	 */
	private double m_InputValue;	
	private String      m_InputText = "";
	public  File 		m_Attach;
	private boolean 	m_Alert;
	private NumericInputType m_InputType = NumericInputType.NONE;
	private MenuPath m_MenuPath;
	private LociType m_LociType = LociType.NONE;	
	private CImagingPlan m_CImagingPlan;
	/**
	 * Snapshot of the model's image selection taken on click. generateDentalNote emits one note
	 * per image for some note types, and moves the list aside when the images match a study.
	 */
	private LinkedList<CImage> m_Images;	
	/**
	 * Study matched by generateDentalNote from the image snapshot; it is reset to null at the
	 * start of every call.
	 */
	private CStudy     m_Study;
	private boolean m_hasBeenExpanded;
	private boolean m_isExtendedItem;
	private String m_IntegerPart;
	private String m_DecimalPart;
	private LinkedList<AttributeValue> m_AttributeValues = new LinkedList<AttributeValue>();
	/**
	 * Case history open count captured when this node expands; on collapse a different count
	 * triggers a replay of the notes.
	 */
	private int m_OpenCount;
	/**
	 * Set to 0 when a click is refused because another menu holds the focus; decreaseBlinkCount
	 * lowers it one step at a time.
	 */
	private int m_BlinkCount;

	public LinkedList<AttributeValue> getAttributeValues(){
		return m_AttributeValues;
	}
	
	public double getInputValue()	 {
		return m_InputValue;
	}
	
	public String getInputText(){
		return m_InputText;
	}
	/**
	 * Gives 0 when no material has been set.
	 */
	public int getMaterialID(){
		if (m_Material!=null)
			return m_Material.getMaterialID();
		else
			return 0;
	}
	public String getMaterialLot(){
		return m_MaterialLot;
	}
	
	/**
	 * Keeps the caller's list object itself, so later changes the caller makes to that list are
	 * visible to notes generated from this item.
	 */
	public void setAttributes(LinkedList<AttributeValue> attribs){
		m_AttributeValues = attribs;
	}
	
    
	public int getBlinkCount(){
		return m_BlinkCount;
	}
	
	public void setBlinkCount(int c){
		m_BlinkCount = c;
	}
	
	public void decreaseBlinkCount(){
		m_BlinkCount--;
	}
	
	public void setLoci(LociType loci) {
		m_LociType = loci;
	}

	
	/**
	 * Sets the type and the numeric value only; the text value from setMAFInput stays as it was,
	 * and the reverse holds for setMAFInput.
	 */
	public void setNumericInput(NumericInputType type, double value){	
		m_InputType = type;
		m_InputValue = value;
	}
	
	public void setMAFInput(NumericInputType type, String value){	
		m_InputType = type;
		m_InputText = value;
	}
	
	public void setInputText(String value){			
		m_InputText = value;
	}
		
	public void setAlert(boolean value)	{
		m_Alert = value;
	}
	public void setMaterial(AMaterial m, String lot) {		
		m_Material = m;
		m_MaterialLot = lot;
	}
	
	/**
	 * Reports the input type configured on the menu item; m_InputType, which the setters change,
	 * is what generateDentalNote passes to the note.
	 */
	public NumericInputType getInputType()	{
		return m_DentalMenuItem.getInputType();
	}
	
	
	/**
	 * An image counts as found only when a study in the list has the given study ID and that study
	 * resolves the image ID. A null list gives false.
	 */
	static boolean foundInStudies(int imageID, int studyID, ArrayList<CStudy> studies)
	{
		if (studies == null)
			return false;
		for (CStudy cstudy : studies)
		{
			if (cstudy.getStudy().getStudyID() == studyID)
			{
				CStudyImage csi = cstudy.findImageByID(imageID);
				if (csi != null)
					return true;
			}
		}
		return false;
	}

	/**
	 * Evaluates one AcceptType classifier against selection s and the record's mouth model. Some
	 * branches return a 0/1 flag and others a count of matching teeth or areas, so callers only
	 * test the result for greater than 0. The branches are independent if-blocks in sequence, and
	 * an unknown classifier reaches the final return of 0.
	 */
	public static int countEntries(DentalRecord DR, PlainSelection s, AcceptType classifier) {
		Mouth model = DR.getModel();
		int retval = 0;		

		// Each selected image needs at least one note that is approved, an image evaluation,
		// diagnostic and still applicable. Example: with 3 images selected and only 2 covered,
		// imagesok is 2, which is not 3, so the result is 0. An empty image selection gives 0 at
		// once.
		if (classifier == AcceptType.APPROVED_EVALUATED_DIAGNOSTIC_IMAGE_SELECTED){			
			if (model.getImageSelection().size()<1)
				return 0;
			int imagesok = 0;
			for (CImage cdi : model.getImageSelection()){
				int imgID = cdi.getImageID();
				LinkedList<ADentalNote> list = DR.getDentalNotesMgr().getNotes();
				for (ADentalNote note:list)
				{
					// A note covers an image either through its study, when it has a non-zero
					// study ID and the study contains the image, or directly through its own image
					// ID.
					boolean found = false;
					if (note.getStudyID()!=0)
					{				
						found = foundInStudies(imgID, note.getStudyID(), DR.getImaginServices().getStudies());
					}
					else
						if (note.getImageID()==imgID)
							found = true;
					if ((note.getApprovalState() == ApprovalStatus.APPROVED) && found && 
							(note.getNoteType() == NoteTypeType.IMAGE_EVALUATION)	&&
							(note.isDiagnostic()) && (!note.getNoLongerApplies())){
						// The break stops the note scan for this image, so each image adds at most
						// 1 to imagesok however many notes cover it.
						imagesok++;
						break;
								
					}
				}	
			}
			if (imagesok == model.getImageSelection().size())
				return 1;
			return 0;			
		}
		// Same scan as above, but without the approval requirement: any applicable diagnostic
		// image evaluation is enough.
		if (classifier == AcceptType.EVALUATED_DIAGNOSTIC_IMAGE_SELECTED){			
			if (model.getImageSelection().size()<1)
				return 0;		
				int imagesok = 0;
				for (CImage cdi : model.getImageSelection()){
					int imgID = cdi.getImageID();
					LinkedList<ADentalNote> list = DR.getDentalNotesMgr().getNotes();
					for (ADentalNote note:list)
					{
						boolean found = false;
						if (note.getStudyID()!=0)
						{				
							found = foundInStudies(imgID, note.getStudyID(), DR.getImaginServices().getStudies());
						}
						else
							if (note.getImageID()==imgID)
								found = true;
						if ((note.getNoteType() == NoteTypeType.IMAGE_EVALUATION) && found && (note.isDiagnostic())&& (!note.getNoLongerApplies())){
							imagesok++;
							break;
									
						}
					}	
				}
				if (imagesok == model.getImageSelection().size())
					return 1;
				return 0;	
		}
		// Same scan again, requiring approval but not the diagnostic flag.
		if (classifier == AcceptType.APPROVED_EVALUATED_IMAGE_SELECTED){			
			if (model.getImageSelection().size()<1)
				return 0;		
				int imagesok = 0;
				for (CImage cdi : model.getImageSelection()){
					int imgID = cdi.getImageID();
					LinkedList<ADentalNote> list = DR.getDentalNotesMgr().getNotes();
					for (ADentalNote note:list)
					{
						boolean found = false;
						if (note.getStudyID()!=0)
						{				
							found = foundInStudies(imgID, note.getStudyID(), DR.getImaginServices().getStudies());
						}
						else
							if (note.getImageID()==imgID)
								found = true;
						if ((note.getApprovalState() == ApprovalStatus.APPROVED) && found && (note.getNoteType() == NoteTypeType.IMAGE_EVALUATION)&& (!note.getNoLongerApplies())){
							imagesok++;
							break;
									
						}
					}	
				}
				if (imagesok == model.getImageSelection().size())
					return 1;
				return 0;	
		}
		// Gives 1 as soon as any selected area on an existing tooth carries a filling. Teeth the
		// model does not return are skipped.
		if (classifier == AcceptType.RESTORED_SURFACE_SELECTED) {			
			for (SelectionEntry se : s) {
				for (AreaType at : se.getAreas()) {
					Tooth tt = model.getTooth(se.getToothSite());
					if (tt != null && tt.getFilling(at) != FillingType.NONE) {
						return 1;
					}
				}
			}
			return retval;
		}
		if (classifier == AcceptType.NON_RESTORED_SURFACE_SELECTED) {			
			for (SelectionEntry se : s) {
				for (AreaType at : se.getAreas()) {
					Tooth tt = model.getTooth(se.getToothSite());
					if (tt != null && tt.getFilling(at) == FillingType.NONE) {
						return 1;
					}
				}
			}
			return retval;
		}
		// Gives 1 only outside addition mode, when the selection is not empty and every selected
		// tooth site is in the initial selection; any site outside it gives 0.
		if (classifier == AcceptType.INITIAL_SELECTION) {
			if (model.isInAdditionSelectionMode())
				return 0;
			PlainSelection original = model.getInitialSelection();
			for (SelectionEntry se : s) {
				if (!original.contains(se.getToothSite())) {
					return 0;
				}
			}
			if (!s.isEmpty()) {
				return 1;
			}
			return 0;
		}
		// Looks at the model's current selection rather than s. When that selection is empty,
		// control continues into the later checks, none of which matches this classifier, and ends
		// at the final return of 0.
		if (classifier == AcceptType.RESELECTED) {			
			if (!model.isInAdditionSelectionMode())
				return 0;					
			if (!model.getCurrentSelection().isEmpty()) {
				return 1;
			}				
		}
		// The same containment test as INITIAL_SELECTION, but it applies only while in addition
		// mode.
		if (classifier == AcceptType.RESELECTED_SAME_TEETH) {
			if (!model.isInAdditionSelectionMode())
				return 0;
			PlainSelection original = model.getInitialSelection();
			for (SelectionEntry se : s) {
				if (!original.contains(se.getToothSite())) {
					return 0;
				}
			}
			if (!s.isEmpty()) {
				return 1;
			}
			return 0;
		}		
		// Quadrants of the initial selection are marked in a four-slot array indexed by quadrant
		// minus 1. Example: an initial tooth in quadrant 2 marks slot 1; a newly selected tooth in
		// quadrant 3 looks up slot 2, which is unmarked, so the result is 0.
		if (classifier == AcceptType.RESELECTED_SAME_QUADRANT) {
			if (!model.isInAdditionSelectionMode())
				return 0;
			PlainSelection original = model.getInitialSelection();
			boolean[] quads = new boolean[4];
			for (SelectionEntry se : original) {
				quads[Mouth.getQuadrant(se.getToothSite()) - 1] = true;
			}
			for (SelectionEntry se : s) {
				if (!quads[Mouth.getQuadrant(se.getToothSite()) - 1]) {
					return 0;
				}
			}
			if (!s.isEmpty()) {
				return 1;
			}
			return 0;
		}
		// (quadrant - 1) / 2 folds quadrants 1 and 2 into slot 0 and quadrants 3 and 4 into slot
		// 1, so every selected tooth must share a jaw with some initial tooth.
		if (classifier == AcceptType.RESELECTED_SAME_JAW) {
			if (!model.isInAdditionSelectionMode())
				return 0;
			PlainSelection original = model.getInitialSelection();
			boolean[] jaws = new boolean[2];
			for (SelectionEntry se : original) {
				jaws[(Mouth.getQuadrant(se.getToothSite()) - 1) / 2] = true;
			}
			for (SelectionEntry se : s) {
				if (!jaws[(Mouth.getQuadrant(se.getToothSite()) - 1) / 2]) {
					return 0;
				}
			}
			if (!s.isEmpty()) {
				return 1;
			}
			return 0;
		}
		// Exactly one selected image is required; ONE_OR_MORE_IMAGES_SELECTED below accepts any
		// non-zero count.
		if (classifier == AcceptType.IMAGE_SELECTED)
		{
			if (model.getImageSelection().size() == 1)
				retval=1;  
			return retval;
		}
		if (classifier == AcceptType.MUCOSAL_SELECTED) {
			if (s.containsMucosal())
				retval=1;
			return retval;
		}
		if (classifier == AcceptType.EXTRAORAL_SELECTED) {
			if (s.containsExtraoral())
				retval=1;
			return retval;
		}
		if (classifier == AcceptType.ONE_OR_MORE_IMAGES_SELECTED)
		{
			if (model.getImageSelection().size() >= 1)
				retval =1;
			return retval;
		}
		if (classifier == AcceptType.ALWAYS) {
			retval = 1;
			return retval;
		}
		// These surface classifiers, and the jaw classifiers after them, return 1 on the first
		// hit. On a miss they fall into the remaining checks, none of which matches, and end at
		// the final return of 0.
		if (classifier == AcceptType.BUCCAL_SURFACE_SELECTED) {			
			for (SelectionEntry se : s) {
				if (se.getAreas().contains(AreaType.CROWN_BUCCAL)
						|| se.getAreas().contains(AreaType.ROOT_SURFACE_BUCCAL)
						|| se.getAreas().contains(AreaType.SOFT_TISSUE_BUCCAL)) {
					return 1;
				}
			}
		}
		if (classifier == AcceptType.DISTAL_SURFACE_SELECTED) {			
			for (SelectionEntry se : s) {
				if (se.getAreas().contains(AreaType.CROWN_DISTAL)
						|| se.getAreas().contains(AreaType.ROOT_SURFACE_DISTAL)
						|| se.getAreas().contains(AreaType.SOFT_TISSUE_DISTAL)) {
					return 1;
				}
			}
		}
		if (classifier == AcceptType.LINGUAL_SURFACE_SELECTED) {			
			for (SelectionEntry se : s) {
				if (se.getAreas().contains(AreaType.CROWN_LINGUAL)
						|| se.getAreas().contains(AreaType.ROOT_SURFACE_LINGUAL)
						|| se.getAreas().contains(AreaType.SOFT_TISSUE_LINGUAL)) {
					return 1;
				}
			}
		}
		if (classifier == AcceptType.MESIAL_SURFACE_SELECTED) {			
			for (SelectionEntry se : s) {
				if (se.getAreas().contains(AreaType.CROWN_MESIAL)
						|| se.getAreas().contains(AreaType.ROOT_SURFACE_MESIAL)
						|| se.getAreas().contains(AreaType.SOFT_TISSUE_MESIAL)) {
					return 1;
				}
			}
		}
		if (classifier == AcceptType.OCCLUSAL_SURFACE_SELECTED) {			
			for (SelectionEntry se : s) {
				if (se.getAreas().contains(AreaType.CROWN_OCCLUSAL)) {
					return 1;
				}
			}
		}
		// Quadrants 1 and 2 count as the upper jaw and quadrants 3 and 4 as the lower jaw, in line
		// with the jaw slot mapping above.
		if (classifier == AcceptType.UPPER_JAW) {			
			for (SelectionEntry se : s) {
				if (Mouth.getQuadrant(se.getToothSite()) <= 2) {
					return 1;
				}
			}
		}
		if (classifier == AcceptType.LOWER_JAW) {			
			for (SelectionEntry se : s) {
				if (Mouth.getQuadrant(se.getToothSite()) >= 3) {
					return 1;
				}
			}
		}
		if (classifier == AcceptType.SOMETHING_SELECTED) {			
			// Walks every tooth site from FIRST up to but not including END through next(); a
			// non-zero surface value on any site counts as a selection.
			for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i =(ToothSiteType)i.next()) {
				if (s.getSurfacesOnTooth(i) > 0) {
					return 1;
				}
			}
			return retval;
		}
		// Counts teeth whose root part is an implant and whose selected surfaces pass the ROOT
		// check in Funcs.checkMask; the number returned is the count of such teeth.
		if (classifier == AcceptType.IMPLANT_SELECTED) {			
			for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i =(ToothSiteType)i.next()) {
				if (model.getTooth(i).getRootPart_State() == RootPartState.IMPLANT &&
						Funcs.checkMask(s.getSurfacesOnTooth(i), AreaType.ROOT)) {
					retval ++;
				}
			}
			return retval;
		}
		if (classifier == AcceptType.ROOT_TIP_SELECTED) {			
			for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i =(ToothSiteType)i.next()) {
				if ( (model.getTooth(i).getRootPart_State() == RootPartState.ROOT_TIP) &&
						Funcs.checkMask(s.getSurfacesOnTooth(i), AreaType.ROOT)) {
					retval ++;
				}
			}
			return retval;
		}
		if (classifier == AcceptType.ROOT_SURFACE_SELECTED) {			
			for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i =(ToothSiteType)i.next()) {
				if (Funcs.inRootSurface(s.getSurfacesOnTooth(i))) {
					retval ++;
				}
			}
			return retval;
		}
		// A tooth counts when its root area or root mask is selected and the model reports exactly
		// one root canal left on it.
		if (classifier == AcceptType.SINGLE_ROOT_CANAL_SELECTED) {			
			for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i =(ToothSiteType)i.next())
				if ( Funcs.checkMask(s.getSurfacesOnTooth(i), AreaType.ROOT) ||
						Funcs.checkMask(s.getSurfacesOnTooth(i), MaskType.ROOT_MASK)  ) 
					if (model.countRootCanalsLeft(i) == 1)							
						retval ++;			
			return retval;
		}
		if (classifier == AcceptType.NOTHING_SELECTED) {			
			if (s.isEmpty())
				retval ++;
			return retval;
		}
		// Once any tooth has its root mask selected, every area of every selection entry is
		// scanned. The first area with a root filling other than NONE gives 1, whichever tooth it
		// belongs to.
		if (classifier == AcceptType.ROOT_FILLING_SELECTED) {			
			for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i =(ToothSiteType)i.next())
				if ( Funcs.checkMask(s.getSurfacesOnTooth(i), MaskType.ROOT_MASK))							
					for (SelectionEntry se : s) {
						for (AreaType at : se.getAreas()) {
							if (model.getTooth(se.getToothSite()).getRootFilling(at) != RootFillingType.NONE)
								return 1;
						}
					}
			return retval;
		}
		if (classifier == AcceptType.ROOT_WITHOUT_FILLING_SELECTED) {			
			for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i =(ToothSiteType)i.next())
				if ( Funcs.checkMask(s.getSurfacesOnTooth(i), MaskType.ROOT_MASK)) 							
					for (SelectionEntry se : s) {
						for (AreaType at : se.getAreas()) {
							if (model.getTooth(se.getToothSite()).getRootFilling(at) == RootFillingType.NONE)
								return 1;
						}
					}								
			return retval;
		}
		if (classifier == AcceptType.ROOT_SELECTED) {			
			for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i =(ToothSiteType)i.next())
				if ( Funcs.checkMask(s.getSurfacesOnTooth(i), MaskType.ROOT_MASK) || 
						Funcs.checkMask(s.getSurfacesOnTooth(i), AreaType.ROOT))  
					retval++;
			return retval;
		}
		if (classifier == AcceptType.IMPACTED_ROOT_SELECTED) {			
			for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i =(ToothSiteType)i.next()) {
				if ( (model.getTooth(i).getRootPart_State() == RootPartState.IMPACTED) && 
						Funcs.checkMask(s.getSurfacesOnTooth(i), AreaType.ROOT)) {
					retval++;
				}
			}
			return retval;
		}
		if (classifier == AcceptType.ERUPTING_ROOT_SELECTED) {			
			for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i =(ToothSiteType)i.next()) {
				if ( (model.getTooth(i).getRootPart_State() == RootPartState.ERUPTING) && 
						Funcs.checkMask(s.getSurfacesOnTooth(i), AreaType.ROOT)) {
					retval++;
				}
			}
			return retval;
		}
		if (classifier == AcceptType.MISSING_ROOT_SELECTED) {			
			for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i =(ToothSiteType)i.next()) {
				if ( (model.getTooth(i).getRootPart_State() == RootPartState.MISSING) && 
						Funcs.checkMask(s.getSurfacesOnTooth(i), AreaType.ROOT)) {
					retval++;
				}
			}
			return retval;
		}
		// A normal-root tooth can add 2: once for containing the ROOT area and once more when its
		// surfaces also pass the root mask check.
		if (classifier == AcceptType.NORMAL_ROOT_SELECTED) {			
			for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i =(ToothSiteType)i.next()) {
				if (model.getTooth(i).getRootPart_State() == RootPartState.NORMAL) {
					if (s.contains(i, AreaType.ROOT)) { 
						retval++;
					}
					if ( Funcs.checkMask(s.getSurfacesOnTooth(i), MaskType.ROOT_MASK)) 
						retval++;
				}
			}				
			return retval;
		}
		if (classifier == AcceptType.NORMAL_CROWN_SELECTED) {			
			for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i =(ToothSiteType)i.next()) {
				if (model.getTooth(i).getCrownPart_State() == CrownPartState.NORMAL) {
					if (s.contains(i, AreaType.CROWN)) { 
						retval++;
					}
					if ( Funcs.checkMask(s.getSurfacesOnTooth(i), MaskType.CROWN_MASK)) 
						retval++;
				}
			}				
			return retval;
		}
		
		// Counts PONTIC areas across all selection entries, not teeth; ABUTMENT below does the
		// same for abutment areas.
		if (classifier == AcceptType.PONTIC_SELECTED) {			
			for(Iterator i = s.iterator(); i.hasNext();){				
				SelectionEntry se = (SelectionEntry)i.next();
				for(Iterator j = se.getAreas().iterator(); j.hasNext();){
					AreaType area = (AreaType)j.next();
					if (area == AreaType.PONTIC){
						retval++;
					}
				}				
			}				
			return retval;
		}
		if (classifier == AcceptType.ABUTMENT) {			
			for(Iterator i = s.iterator(); i.hasNext();){				
				SelectionEntry se = (SelectionEntry)i.next();
				for(Iterator j = se.getAreas().iterator(); j.hasNext();){
					AreaType area = (AreaType)j.next();
					if (area == AreaType.ABUTMENT){
						retval++;
					}
				}				
			}				
			return retval;
		}
		
		// Counts selected teeth whose crown part is anything other than MISSING.
		if (classifier == AcceptType.TOOTH_WITHOUT_MISSING_CROWN_SELECTED) {			
			for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i =(ToothSiteType)i.next()) {
				if (s.getSurfacesOnTooth(i) > 0) {
					 if (model.getTooth(i).getCrownPart_State() != CrownPartState.MISSING) {
						 retval++;
					 }
				}
			}
			return retval;
		}
		if (classifier == AcceptType.IMPLANT_WITH_PONTIC_SELECTED) {			
			for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i =(ToothSiteType)i.next()) {
				if (s.getSurfacesOnTooth(i) > 0) {
					if ( (model.getTooth(i).getRootPart_State() == RootPartState.IMPLANT)  &&	(model.getTooth(i).getCrownPart_State() == CrownPartState.PONTIC) ){
						retval++;
					}					
				}
			}
			return retval;
		}
		if (classifier == AcceptType.IMPLANT_WITH_ABUTMENT_SELECTED) {			
			for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i =(ToothSiteType)i.next()) {
				if (s.getSurfacesOnTooth(i) > 0) {
					if ( (model.getTooth(i).getRootPart_State() == RootPartState.IMPLANT)  &&	(model.getTooth(i).getCrownPart_State() == CrownPartState.ABUTMENT) ){
						retval++;
					}					
				}
			}
			return retval;
		}
		


		// A selected crown area on a tooth with a missing crown still counts when a normal root or
		// an implant remains as support.
		if (classifier == AcceptType.TOOTH_WITH_MISSING_CROWN_AND_PILLAR_SELECTED) {
			for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i =(ToothSiteType)i.next()) {
				if (Funcs.checkMask(s.getSurfacesOnTooth(i), AreaType.CROWN)) {
					if ( (model.getTooth(i).getCrownPart_State() == CrownPartState.MISSING) &&
							( (model.getTooth(i).getRootPart_State() == RootPartState.NORMAL) || 
									(model.getTooth(i).getRootPart_State() == RootPartState.IMPLANT) ) ) {
						retval++;
					}					
				}
			}
			return retval;
		}
		
		// The same missing-crown test, but only teeth whose root part is not an implant are
		// counted.
		if (classifier == AcceptType.MISSING_CROWN_WITH_NO_PILLAR) {
			for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i =(ToothSiteType)i.next()) {
				if (Funcs.checkMask(s.getSurfacesOnTooth(i), AreaType.CROWN)){
					if (model.getTooth(i).getCrownPart_State() == CrownPartState.MISSING) {
						if ( (model.getTooth(i).getRootPart_State() != RootPartState.IMPLANT) ) {
							retval++;
						}
					}					
				}
			}
			return retval;
		}
		
		// Runs only when a recursive count with TOOH_WITH_MISSING_CROWN_SELECTED is positive. It
		// then counts teeth whose root part is MISSING and that have a root or crown area
		// selected.
		if (classifier == AcceptType.MISSING_TOOTH_SELECTED) {
			if (countEntries(DR, s, AcceptType.TOOH_WITH_MISSING_CROWN_SELECTED) > 0) {			
				for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i =(ToothSiteType)i.next()) {
					if ( (model.getTooth(i).getRootPart_State() == RootPartState.MISSING) &&
							(Funcs.checkMask(s.getSurfacesOnTooth(i), AreaType.ROOT) ||
							Funcs.checkMask(s.getSurfacesOnTooth(i), AreaType.CROWN))		
						) {
						retval++;
					}
				}			
			}
			return retval;
		}
		
		if (classifier == AcceptType.TOOTH_WITH_ARTIFICIAL_CROWN_SELECTED) {			
			for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i =(ToothSiteType)i.next()) {
				if (model.getTooth(i).getCrownPart_State() == CrownPartState.ARTIFICIAL && Funcs.checkMask(s.getSurfacesOnTooth(i), MaskType.CROWN_MASK))
					retval++;
			}
			return retval;
		}
		if (classifier == AcceptType.DENTURE_SELECTED) {			
			for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i =(ToothSiteType)i.next()) {
				if (model.getTooth(i).getCrownPart_State() == CrownPartState.DENTURE && Funcs.checkMask(s.getSurfacesOnTooth(i), MaskType.CROWN_MASK))
					retval++;
			}
			return retval;
		}

		
		if (classifier == AcceptType.TOOH_WITH_MISSING_CROWN_SELECTED) {			
			for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i =(ToothSiteType)i.next())
				if (model.getTooth(i).getCrownPart_State() == CrownPartState.MISSING && s.getSurfacesOnTooth(i) > 0 )  
					retval++;
			return retval;
		}

		// Builds the full root set expected for each tooth from its number of roots and its
		// quadrant. The tooth counts only when its selected surface value equals that set exactly.
		// Example: a two-rooted tooth in quadrant 3 must have exactly ROOT_DISTAL plus
		// ROOT_MESIAL, and adding any further area stops it from counting. For a root count other
		// than 1, 2 or 3, "all" stays 0.
		if (classifier == AcceptType.ALL_ROOTS_SELECTED) {			
			for(ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i =(ToothSiteType)i.next()) {
				int all = 0;
				int roots = Mouth.numberOfRoots(i);
				int quarter = Mouth.getQuadrant(i);
				if(roots == 3) {
					all = AreaType.ROOT_BUCCAL.intValue() + 
						  AreaType.ROOT_DISTAL.intValue() +
						  AreaType.ROOT_MESIAL.intValue();
				}
				if(roots == 2 && (quarter == 1 || quarter == 2)){
					all = AreaType.ROOT_BUCCAL.intValue() + 
						  AreaType.ROOT_LINGUAL.intValue();
				}
				if(roots == 2 && (quarter == 3 || quarter == 4)) {
					all = AreaType.ROOT_DISTAL.intValue() +
						  AreaType.ROOT_MESIAL.intValue();
				}
				if(roots == 1) {
					all = AreaType.ROOT_BUCCAL.intValue();
				}
				if(s.getSurfacesOnTooth(i) == all) {
					retval++;
				}				
			}				
			return retval;		
		}

		// Gives 1 as soon as a selected site cannot be a primary tooth according to
		// Tooth.canBePrim; the next branch is the mirror test.
		if (classifier == AcceptType.NOT_VALID_PRIMARY_SELECTED) {			
			for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i =(ToothSiteType)i.next()) {
				if (s.getSurfacesOnTooth(i) > 0 && !Tooth.canBePrim(i)) {
					return 1;
				}
			}
			return retval;
		}
		if (classifier == AcceptType.VALID_PRIMARY_TOOTH_SELECTED) {			
			for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i =(ToothSiteType)i.next()) {
				if (s.getSurfacesOnTooth(i) > 0 && Tooth.canBePrim(i)) {
					return 1;
				}
			}
			return retval;
		}
		if (classifier == AcceptType.ERUPTING_TOOTH_SELECTED) {			
			for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i =(ToothSiteType)i.next()) {
				if (s.getSurfacesOnTooth(i) > 0 && model.getTooth(i).getRootPart_State() == RootPartState.ERUPTING) {
					retval++;
				}
			}
			return retval;
		}
		
		// Always gives 0 on this path.
		if (classifier == AcceptType.IN_TREATMENT_PLAN) {
			return retval;
		}
			
		return retval;
	}

	
	
	/**
	 * Evaluates the menu item's named custom precondition, an expression list stored in the
	 * clinical content. Each term reads one attribute of one custom condition, either on the
	 * selected teeth or on the mouth, and compares it with the expected value. The term then
	 * enters a boolean stack according to its logic operation.
	 */
	private static boolean customPreconditionAllows(DentalRecord DR, PlainSelection selection, DentalMenuItem menu) {
		String precondName = menu.getCustomPreconditon();		
			
		// An empty name means no precondition applies, so the item is allowed.
		if(precondName.length() == 0)
			return true;
												
		LinkedList<Boolean> evaluationStack = new LinkedList<Boolean>();
		ClinicalConditionRoot clinicalContent = DR.getClinicalContent().getClinicalConditionRoot();
		Mouth mouth = DR.getModel();

		// When no precondition has this name, the loop is skipped, the stack stays empty and the
		// method returns false at the end.
		PreconditionDesc precondition = DR.getClinicalContent().getPreconditionRoot().getPrecondition(precondName);
		if(precondition != null){
			LinkedList<PreconditionSpecifier> expression = precondition.getExpression();
			for (PreconditionSpecifier term:expression){
				
				AttributeType attribute = term.getAttribute();
				String conditionName = term.getClinicalCondition();	
				AttributeValueType expectedValue = term.getAttributeValueType();				
				// SET and CLEAR become Boolean.TRUE and Boolean.FALSE. Any other value type is
				// compared as the enum constant itself.
				Object expectedObj = expectedValue;
				if(expectedValue == AttributeValueType.SET)
					expectedObj = Boolean.TRUE;
				if(expectedValue == AttributeValueType.CLEAR)
					expectedObj = Boolean.FALSE;
				
				ClinicalConditionDesc description = clinicalContent.getClinicalCondition(conditionName);
				// A condition name missing from the clinical content allows the item at once, and
				// the remaining terms are not evaluated.
				if(description == null){
					System.out.println("MenuViewItem:customPreconditionAllows:PreC:" + precondName + ":CustomCondition:" + conditionName + ":description not found in CC");
					return true;
				}

				ConditionLocationType location = description.getLocation();
				LogicOperationType operation = term.getLogicOperation();				
				
				boolean termValue = false;
				
				// For tooth conditions every selected tooth must match. The first tooth sets
				// termValue to its own match, and each later tooth is ANDed in. Example: the first
				// tooth matches, giving true, and the second does not, giving (true | false) &
				// false = false. An empty selection or no tooth found leaves false.
				if(location == ConditionLocationType.TOOTH || location == ConditionLocationType.TOOTH_IR){	
					termValue = false;
					boolean first = true;
					for(SelectionEntry selected : selection){
						ToothSiteType site = selected.getToothSite();
						if(site != null) {
							Tooth t = mouth.getTooth(site);
							if(t != null){
								Hashtable<String, CustomCondition> conditions = t.getCustomConditions();
								CustomCondition condition = conditions.get(conditionName);								
								Object value = condition == null ? null : condition.getAttribute(attribute);								
								// The comparison uses == on references, so the attribute value
								// must be the very object that expectedObj holds.
								termValue = (termValue | first) & (value == expectedObj);								
								first = false;
							}
						}						
					}
				}
				
				// For mouth conditions an absent condition or attribute reads as Boolean.FALSE, so
				// a CLEAR term matches when nothing is recorded.
				if(location == ConditionLocationType.MOUTH){
					Hashtable<String, CustomCondition> conditions = mouth.getCustomConditions();
					CustomCondition condition = conditions.get(conditionName);
					Object value = condition == null ? null : condition.getAttribute(attribute);
					if(value == null)
						value = Boolean.FALSE;
					termValue = (value == expectedObj);		
				}				
				
				// ENTER pushes the term, while AND and OR combine it with the top of the stack.
				// Example: [A ENTER, B AND, C OR] leaves a single value, (A & B) | C. An AND or OR
				// on an empty stack is only logged, and the term is dropped.
				if(operation == LogicOperationType.ENTER){					
					evaluationStack.addLast(termValue);
				}
				
				if(operation == LogicOperationType.AND){
					if(evaluationStack.isEmpty()){
						System.out.println("precondition '" + precondName + "' expression stack underflow on AND, clinical condition '" + conditionName + "' atribute " + attribute);
					} else {
						evaluationStack.addLast(evaluationStack.removeLast() & termValue);					
					}
				}
				
				if(operation == LogicOperationType.OR){
					if(evaluationStack.isEmpty()){
						System.out.println("precondition '" + precondName + "' expression stack underflow on OR, clinical condition '" + conditionName + "' atribute " + attribute);
					} else {
						evaluationStack.addLast(evaluationStack.removeLast() | termValue);
					}
				}				
			}
		}
		
		// An empty stack, whether from no precondition or no ENTER term, makes the item not
		// allowed.
		if(evaluationStack.isEmpty()){
			System.out.println("precondition '" + precondName + "' expression stack underflow");
			return false;
		}
		
		// The top of the stack is the result. Values left below it, as when two ENTER terms were
		// never combined, are only reported.
		Boolean result = evaluationStack.removeLast();
		if(!evaluationStack.isEmpty()){
			System.out.println("precondition '" + precondName + "' expression incomplete");			
		}
		
		return result.booleanValue();		
	}
	
	
	
	/**
	 * Evaluates the menu item's named custom selection restriction. Each term first checks a
	 * selection group gate, initial selection or reselection and how new teeth relate to the
	 * initial ones. When the gate passes, the term tests an attribute of an item kind (tooth,
	 * crown, surface, root, canal, soft tissue, intra- or extraoral, image) against ';'-separated
	 * values. Terms combine on the same ENTER/AND/OR stack as customPreconditionAllows. guidance
	 * only switches off the single-tooth shortcut of SUBSET_OF_INIT_SELECTION.
	 */
	public static boolean customSelectionRestrictionAllows(DentalRecord DR, PlainSelection selection, DentalMenuItem menu, boolean guidance) {
		String precondName = menu.getCustomSelection();		
			
		// A null or empty name means there is no restriction.
		if(precondName == null || precondName.length() == 0)
			return true;
		
		LinkedList<Boolean> evaluationStack = new LinkedList<Boolean>();
		DR.getClinicalContent().getClinicalConditionRoot();
		Mouth mouth = DR.getModel();

		SelectionDesc precondition = DR.getClinicalContent().getSelectionRoot().getSelection(precondName);
		if(precondition != null){
			LinkedList<SelectionSpecifier> expression = precondition.getExpression();
			for (SelectionSpecifier term:expression){
				
				String attribute = term.getAttribute();
				String value = term.getAttributeValues();		
				// Allowed values are ';'-separated. Example: "1;2" yields ["1", "2"], and any one
				// of them matching is enough.
				String[] values = value.split(";");
				
				SelectionGroupType group = term.getSelectionGroupType();
				SelectionItemType item = term.getSelectionItemType();
				LogicOperationType operation = term.getLogicOperation();				
				
				boolean termValue = false;
				
				//If selection belongs to any kind, set true and go to item check
				if(group == SelectionGroupType.ANY) {
					termValue = true;
				}
				
				
				//If selection belongs to initial selection, set true and go to item check
				if(group == SelectionGroupType.INITIAL_SELECTION) {
					// With an empty initial selection the INITIAL_SELECTION and RESELECTION gates
					// are always open; otherwise they depend on whether addition mode is off or
					// on.
					PlainSelection original = mouth.getInitialSelection();
					if ( original.isEmpty() ) {
						termValue = true;
					}
					else if (!mouth.isInAdditionSelectionMode())
						termValue = true;
				}
				
				//If selection belongs to reselection, set true and go to item check
				if(group == SelectionGroupType.RESELECTION) {
					PlainSelection original = mouth.getInitialSelection();
					if ( original.isEmpty() ) {
						termValue = true;
					}
					else if (mouth.isInAdditionSelectionMode())
						termValue = true;
				}
				
				//If selection is subset of initial selection, check if
				//new selection includes only items in initial selection
				if(group == SelectionGroupType.SUBSET_OF_INIT_SELECTION) {
					PlainSelection original = mouth.getInitialSelection();
					if ( original.isEmpty() ) {
						termValue = true;
					}
					else {
						//Check if initial selection consists of only one entry
						int count = 0;
						for (SelectionEntry se : original) {
							if (se.getToothSite() != ToothSiteType.NONE)
								count++;				
						}
						// When exactly one tooth was selected initially and guidance is false, the
						// subset test applies even outside addition mode; otherwise addition mode
						// is required. If neither branch runs, the gate stays closed.
						if ( count == 1 && !selection.isEmpty() && !guidance) {
							termValue = true;
							for (SelectionEntry se : selection) {
								if (!original.contains(se.getToothSite())) {
									termValue = false;
									break;
								}
							}
						}
						else if (!selection.isEmpty() && mouth.isInAdditionSelectionMode()) {
							termValue = true;
							for (SelectionEntry se : selection) {
								if (!original.contains(se.getToothSite())) {
									termValue = false;
									break;
								}
							}
						}						
					}
				}
				
				//If selection is subset of initial selection without self items,
				//check if new selection includes only items from initial selection
				//(all without self items included)
				if(group == SelectionGroupType.SUBSET_OF_INIT_SELECTION_WO_EXCEPTIONS) {					
					// Same as the general branch of SUBSET_OF_INIT_SELECTION without the
					// single-tooth shortcut, so addition mode is always needed.
					PlainSelection original = mouth.getInitialSelection();
					if ( original.isEmpty() ) {
						termValue = true;
					}
					else if (!selection.isEmpty() && mouth.isInAdditionSelectionMode()) {
						termValue = true;
						for (SelectionEntry se : selection) {
							if (!original.contains(se.getToothSite())) {
								termValue = false;
								break;
							}
						}						
					}
				}
				
				//Check if selected items have same jaw as any in initial selection
				if(group == SelectionGroupType.SAME_JAW_AS_INIT_SELECTION) {
					PlainSelection original = mouth.getInitialSelection();
					if ( original.isEmpty() ) {
						termValue = true;
					}
					else {
						int count = 0;
						for (SelectionEntry se : original) {
							if (se.getToothSite() != ToothSiteType.NONE)
								count++;				
						}
						// The jaw slot mapping is the same as in countEntries: quadrants 1 and 2
						// go to slot 0 and quadrants 3 and 4 to slot 1. Each newly selected tooth
						// must fall into a slot marked by the initial selection.
						if (!selection.isEmpty() && mouth.isInAdditionSelectionMode()) {
							boolean[] jaws = new boolean[2];
							for (SelectionEntry se : original) {
								jaws[(Mouth.getQuadrant(se.getToothSite()) - 1) / 2] = true; 
							}
							termValue = true;
							for (SelectionEntry se : selection) {
								if (!jaws[(Mouth.getQuadrant(se.getToothSite()) - 1) / 2]) {
									termValue = false;
									break;
								}
							}
						}						
					}
				}
				
				//Check if selected items have same quadrant as any in initial selection
				if(group == SelectionGroupType.SAME_QUAD_AS_INIT_SELECTION) {
					PlainSelection original = mouth.getInitialSelection();
					if ( original.isEmpty() ) {
						termValue = true;
					}
					else {
						int count = 0;
						for (SelectionEntry se : original) {
							if (se.getToothSite() != ToothSiteType.NONE)
								count++;				
						}
						if (!selection.isEmpty() && mouth.isInAdditionSelectionMode()) {
							boolean[] quads = new boolean[4];
							for (SelectionEntry se : original) {
								quads[Mouth.getQuadrant(se.getToothSite()) - 1] = true; 
							}
							termValue = true;
							for (SelectionEntry se : selection) {
								if (!quads[Mouth.getQuadrant(se.getToothSite()) - 1]) {
									termValue = false;
									break;
								}
							}
						}						
					}
				}
				
				
				//If value is true, check selection item
				if(termValue) {
					// A term whose group gate failed skips this block entirely and stays false.
					// Inside the block the result is rebuilt from scratch.
					termValue = false;
					boolean first = true;
					
					int itemcount = 0;					
					if(item != SelectionItemType.IMAGE) {
						// Every selection entry is visited. For "No of Items" each entry adds to
						// itemcount. For other attributes termValue is overwritten entry by entry,
						// and the loop ends at the first entry that leaves it false.
						for(SelectionEntry selected : selection){
							ToothSiteType site = selected.getToothSite();
							if(site != null) {
								Tooth t = mouth.getTooth(site);
								if(t != null){
									
									if (item == SelectionItemType.TOOTH) {
										// Attribute names are compared with case-sensitive equals
										// against fixed labels, so the labels in the clinical
										// content must be spelled exactly like this.
										if (attribute.equals("No of Items")) {
											++itemcount;
										}
										if (attribute.equals("Fissure Sealing")) {
											termValue = checkBoolean(t.hasFissureSealing(), values);
										}
										if (attribute.equals("Erupting")) {
											termValue = checkBoolean(t.isErupting(), values);
										}
										if (attribute.equals("Impacted")) {
											termValue = checkBoolean(t.isImpacted(), values);
										}
										if (attribute.equals("Primary")) {
											termValue = checkBoolean(t.isPrimary(), values);
										}
										if (attribute.equals("Root Tip")) {
											termValue = checkBoolean(t.isRootTip(), values);
										}
										if (attribute.equals("Mesial Drift")) {
											termValue = checkBoolean(t.isMesialDrift(), values);
										}
										if (attribute.equals("Root Fracture")) {
											termValue = checkBoolean(t.hasRootFracture(), values);
										}
										if (attribute.equals("Crown Fracture")) {
											termValue = checkBoolean(t.hasCrownFracture(), values);
										}
										if (attribute.equals("Sensitivity")) {
											termValue = checkEnum(t.getSensitivity(), values);
										}
										// "Number of Roots" compares the root canals still left on
										// the tooth, not its anatomical root count.
										if (attribute.equals("Number of Roots")) {
											termValue = checkNumber(t.rootCanalsLeft(), values);
										}
									}									
									if (item == SelectionItemType.CROWN) {
										if (attribute.equals("No of Items")) {  
											++itemcount;
										}
										if (attribute.equals("Type")) {
											termValue = checkEnum(t.getCrown().getCrownType(), values); 
										}
										if (attribute.equals("Kind")) {
											termValue = checkEnum(t.getCrown().getCrownKind(), values);
										}
										if (attribute.equals("Abutment")) {
											termValue = checkEnum(t.getCrown().getAbutmentType(), values);
										}
										if (attribute.equals("Pontic")) {
											termValue = checkEnum(t.getCrown().getPonticType(), values);
										}
										if (attribute.equals("Missing")) {
											termValue = checkBoolean(t.getCrown().isMissing(), values);
										}
										if (attribute.equals("Defect")) {
											termValue = checkBoolean(t.getCrown().isDefect(), values);
										}
									}
									// Surface items only look at entries whose area value lies in
									// the crown range; "No of Items" adds one per crown surface
									// present in the entry.
									if (item == SelectionItemType.CROWN_SURFACE && Funcs.inCrown(selected.getAreas().asInt())) {   
										if (attribute.equals("No of Items")) {
											AreaSet areas = selected.getAreas();
											if (areas.contains(AreaType.CROWN_BUCCAL))  
												++itemcount;
											if (areas.contains(AreaType.CROWN_DISTAL))  
												++itemcount;
											if (areas.contains(AreaType.CROWN_LINGUAL))  
												++itemcount;
											if (areas.contains(AreaType.CROWN_MESIAL))  
												++itemcount;
											if (areas.contains(AreaType.CROWN_OCCLUSAL))  
												++itemcount;
										}
										if (attribute.equals("Location")) {
											// "Location" holds when any area of the entry matches
											// one of the values; the loop stops at the first
											// match.
											Boolean tempValue = null;
											for (AreaType area : selected.getAreas()) {
												tempValue = checkEnum(area, values);
												if (tempValue) break;
											}
											if (tempValue != null && tempValue)
												termValue = true;
										}
									}
									if (item == SelectionItemType.ROOT_CARIES_SURFACE && Funcs.inRootSurface(selected.getAreas().asInt())) {   
										if (attribute.equals("No of Items")) {
											AreaSet areas = selected.getAreas();
											if (areas.contains(AreaType.ROOT_SURFACE_BUCCAL))  
												++itemcount;
											if (areas.contains(AreaType.ROOT_SURFACE_DISTAL))  
												++itemcount;
											if (areas.contains(AreaType.ROOT_SURFACE_LINGUAL))  
												++itemcount;
											if (areas.contains(AreaType.ROOT_SURFACE_MESIAL))  
												++itemcount;
										}
										if (attribute.equals("Location")) {
											Boolean tempValue = null;
											for (AreaType area : selected.getAreas()) {
												tempValue = checkEnum(area, values);
												if (tempValue) break;
											}
											if (tempValue != null && tempValue)
												termValue = true;
										}
									}
									if (item == SelectionItemType.SOFT_TISSUE && Funcs.inSoftTissue(selected.getAreas().asInt())) {   
										if (attribute.equals("No of Items")) {
											AreaSet areas = selected.getAreas();
											if (areas.contains(AreaType.SOFT_TISSUE_BUCCAL))  
												++itemcount;
											if (areas.contains(AreaType.SOFT_TISSUE_DISTAL))  
												++itemcount;
											if (areas.contains(AreaType.SOFT_TISSUE_LINGUAL))  
												++itemcount;
											if (areas.contains(AreaType.SOFT_TISSUE_MESIAL))  
												++itemcount;
										}
										if (attribute.equals("Location")) {
											Boolean tempValue = null;
											for (AreaType area : selected.getAreas()) {
												tempValue = checkEnum(area, values);
												if (tempValue) break;
											}
											if (tempValue != null && tempValue)
												termValue = true;
										}
									}
									// Crown and root-surface entries share this check of surface
									// state. For each area the matching Surface is fetched, the
									// attribute is tested, and the first area that passes makes
									// the term true. When no area passes, termValue keeps whatever
									// it held before.
									if ((item == SelectionItemType.CROWN_SURFACE && Funcs.inCrown(selected.getAreas().asInt())) ||   
											(item == SelectionItemType.ROOT_CARIES_SURFACE && Funcs.inRootSurface(selected.getAreas().asInt()))) {
										Boolean tempValue = null;
										for (AreaType area : selected.getAreas()) {
											Surface s = null;
											if (Funcs.inCrown(area)) 
												s = t.getCrownSurface(area);
											if (Funcs.inRootSurface(area)) 
												s = t.getRootSurface(area);
											if (s != null) {
												if (attribute.equals("Filling")) {
													tempValue = checkEnum(s.getFilling(), values);
												}
												if (attribute.equals("Defect")) {
													tempValue = checkEnum(s.getDefect(), values);
												}
												if (attribute.equals("Overhang")) {
													tempValue = checkEnum(s.getOverhang(), values);
												}
												if (attribute.equals("Caries")) {
													tempValue = checkEnum(s.getCaries(), values);
												}
												if (attribute.equals("Spot")) {
													tempValue = checkBoolean(s.getSpot(), values);
												}												
											}											
											if (tempValue != null && tempValue)
												break;
										}
										if (tempValue != null && tempValue)
											termValue = true;
									}
									if (item == SelectionItemType.ROOT) {
										if (attribute.equals("Missing")) {
											termValue = checkBoolean(t.isRootMissing(), values);
										}
										if (attribute.equals("Pulpitis")) {
											termValue = checkBoolean(t.hasPulpitis(), values);
										}
										if (attribute.equals("Pulp Necrosis")) {
											termValue = checkBoolean(t.hasPulpNecrosis(), values);
										}
										if (attribute.equals("Post And Core")) {
											termValue = checkBoolean(t.hasPostAndCore(), values);
										}
										if (attribute.equals("Implant")) {
											termValue = checkBoolean(t.isImplant(), values);
										}
									}
									// Canal items look only at entries with apex areas, counting
									// one per root canal area present.
									if (item == SelectionItemType.ROOT_CANAL && Funcs.inApex(selected.getAreas().asInt())) {   
										if (attribute.equals("No of Items")) {
											AreaSet areas = selected.getAreas();
											if (areas.contains(AreaType.ROOT_BUCCAL))  
												++itemcount;
											if (areas.contains(AreaType.ROOT_DISTAL))  
												++itemcount;
											if (areas.contains(AreaType.ROOT_LINGUAL))  
												++itemcount;
											if (areas.contains(AreaType.ROOT_MESIAL))  
												++itemcount;
										}
										if (attribute.equals("Location")) {
											Boolean tempValue = null;
											for (AreaType area : selected.getAreas()) {
												tempValue = checkEnum(area, values);
												if (tempValue) break;
											}
											if (tempValue != null && tempValue)
												termValue = true;
										}
										// Per-area root canal state, where the first area that
										// passes wins; for attributes outside this list tempValue
										// stays null and the term is left as it was.
										Boolean tempValue = null;
										for (AreaType area : selected.getAreas()) {
											if (attribute.equals("Resected")) {
												tempValue = checkBoolean(t.isRootResected(area), values);
											}
											if (attribute.equals("Acute Apic")) {
												tempValue = checkBoolean(t.hasAcuteApic(area), values);
											}
											if (attribute.equals("Chronic Apic")) {
												tempValue = checkBoolean(t.hasChronicApic(area), values);
											}
											if (attribute.equals("Filling")) {
												tempValue = checkEnum(t.getRootFilling(area), values);
											}
											if (tempValue != null && tempValue)
												break;
										}
										if (tempValue != null && tempValue)
											termValue = true;
									}																	
									first = false;
								}
							}
							// Mucosal and extraoral entries add the cardinality of their area
							// sets, so a single entry can contribute several items.
							if (item == SelectionItemType.INTRAORAL && !selected.getMucosalAreas().isEmpty()) {   
								if (attribute.equals("No of Items")) {  
									itemcount += selected.getMucosalAreas().getSet().cardinality();
								}
							}
							if (item == SelectionItemType.EXTRAORAL && !selected.getExtraoralAreas().isEmpty()) {   
								if (attribute.equals("No of Items")) {  
									itemcount += selected.getExtraoralAreas().getSet().cardinality();
								}
							}
							// Any other attribute needs every selected entry to match
							if (!attribute.equals("No of Items")) {				
								// termValue carries over between entries, so an entry that sets
								// nothing, for example one of the wrong item kind, inherits the
								// result of the entry before it.
								if (!termValue) {
									break;
								}
							}						
						};
						// The count is checked once, after every entry has been tallied. Example:
						// three crown surfaces against ">0" give true.
						if (attribute.equals("No of Items")) {							
							termValue = checkNumber(itemcount, values);
						}
							
						//End if item != SelectionItemType.IMAGE
					}
					else if (item == SelectionItemType.IMAGE) {
						// With no images selected the term stays false for every image attribute.
						if (mouth.getImageSelection().size() > 0) { 
							if (attribute.equals("No of Items")) {
								itemcount += mouth.getImageSelection().size();
								termValue = checkNumber(itemcount, values);
							}
							if (attribute.equals("Type")) {
								Boolean tempValue = null;
								for (CImage image : mouth.getImageSelection()) {
									XrayImageType type = null;
									// Image type codes map to XrayImageType here: 3 to INTRAORAL,
									// 1 to PANORAMIC, 2 to CEPHALOMETRIC and 5 to CBVT. Images
									// with any other code are skipped.
									if (image.getImageType() == 3)
										type = XrayImageType.INTRAORAL;
									if (image.getImageType() == 1)
										type = XrayImageType.PANORAMIC;
									if (image.getImageType() == 2)
										type = XrayImageType.CEPHALOMETRIC;
									if (image.getImageType() == 5)
										type = XrayImageType.CBVT;
									if (type != null)
										tempValue = checkEnum(type, values);
									if (tempValue != null && tempValue)
										break;
								}
								if (tempValue != null && tempValue)
									termValue = true;								
							}
							if (attribute.equals("Evaluated") || attribute.equals("Adequate") || attribute.equals("Approved")) {
								// Only the first selected image is checked for an applicable
								// evaluation note. Notes that no longer apply are ignored.
								int imgID = mouth.getImageSelection().get(0).getImageID();
								LinkedList<ADentalNote> list = DR.getDentalNotesMgr().getNotes();
								for (ADentalNote note:list) {
									if (note.getNoLongerApplies()) continue;
									boolean found = false;
									if (note.getStudyID() != 0) {				
										found = foundInStudies(imgID, note.getStudyID(), DR.getImaginServices().getStudies());
									}
									else if (note.getImageID() == imgID) {
											found = true;
									}
									if (found && note.getNoteType() == NoteTypeType.IMAGE_EVALUATION) {
										if (attribute.equals("Evaluated")) {
											termValue = true;
											break;
										}
										if (attribute.equals("Adequate") && note.isDiagnostic()) {
											termValue = true;
											break;
										}
										if (attribute.equals("Approved") && note.getApprovalState() == ApprovalStatus.APPROVED) {
											termValue = true;
											break;
										}
									}
								} 
							}
							
						}
					}
				}
				
				// Same stack handling as in customPreconditionAllows: ENTER pushes, and AND or OR
				// fold into the top value.
				if(operation == LogicOperationType.ENTER){					
					evaluationStack.addLast(termValue);
				}
				
				if(operation == LogicOperationType.AND){
					if(evaluationStack.isEmpty()){
						System.out.println("selection '" + precondName + "' expression stack underflow on AND, attribute " + attribute);
					} else {
						evaluationStack.addLast(evaluationStack.removeLast() & termValue);					
					}
				}
				
				if(operation == LogicOperationType.OR){
					if(evaluationStack.isEmpty()){
						System.out.println("selection '" + precondName + "' expression stack underflow on OR, attribute " + attribute);
					} else {
						evaluationStack.addLast(evaluationStack.removeLast() | termValue);
					}
				}				
			}
		}
		
		if(evaluationStack.isEmpty()){
			System.out.println("selection '" + precondName + "' expression stack underflow");
			return false;
		}
		
		Boolean result = evaluationStack.removeLast();
		if(!evaluationStack.isEmpty()){
			System.out.println("selection '" + precondName + "' expression incomplete");			
		}
		
		return result.booleanValue();		
	}
	
	
	/**
	 * Matches when the decimal text of value equals one of the tokens, or a token is ">0" and
	 * value is positive. Example: 3 against ["1", "2"] is false and against [">0"] is true. No
	 * other comparison token is recognised.
	 */
	private static boolean checkNumber(int value, String[] ex) {
		String check = "" + value;
		for (String s : ex) {
			if (s.equals(check))
				return true;
			if (s.equals(">0") && value>0)
				return true;
		}
		return false;
	}

	/**
	 * Tokens must be exactly "TRUE" or "FALSE" in capitals.
	 */
	private static boolean checkBoolean(boolean value, String[] ex) {
		String check = "FALSE";
		if (value)
			check = "TRUE";
		for (String s : ex) {
			if (s.equals(check))
				return true;
		}
		return false;
	}
	
	/**
	 * Compares the enum's asString text with each token exactly.
	 */
	private static boolean checkEnum(EnumeratedType value, String[] ex) {
		String check = value.asString();
		for (String s : ex) {
			if (s.equals(check))
				return true;
		}
		return false;
	}
	
	/**
	 * Set by the owning view. In the plan tab, canExecute checks only the treatment selection
	 * flags, and itemClicked swaps pontic and abutment targets for whole teeth.
	 */
	private boolean m_InPlanTab = false;
	ProgressMenuView m_CurrentTreeView;
	/**
	 * Provisional progress note created when this node expands. A child leaf click or leaving
	 * what-where mode commits it, and collapsing discards it.
	 */
	ADentalNote m_Provisional;
	/**
	 * Provisional what-where note created by a disabled leaf in progress note mode. It waits for
	 * the where part and is committed on the next click.
	 */
	ADentalNote m_ProvisionalWW;
	/**
	 * Popup position of the click, stored just after the input dialog is offered.
	 */
	public int  m_PopupX; 
	public int  m_PopupY;
	
	public void setInPlanTab(boolean inplantab) {		
		m_InPlanTab = inplantab;		
	}
	
	public boolean isInPlanTab(){
		return m_InPlanTab;
	}
	
	
	/**
	 * Decides whether a menu item may run for a given selection. Outside the plan tab the order
	 * is: any matching reject rule blocks it, then the custom selection restriction and the custom
	 * precondition must both allow it, then the accept rules decide. A null accept collection
	 * means false.
	 */
	public static boolean canExecute(       DentalRecord 		DR, 
											PlainSelection 		selection, 
											DentalMenuItem 		menuItem,
											boolean 			inplantab,
											boolean 			guidance) {		
		// In the plan tab only two flags on the menu item matter: whether it needs a treatment
		// selection and whether it is disabled while one exists.
		if(inplantab){
			//If menu requires selection of teeth, but selection is empty, disable it
			if(menuItem.m_RequiresTxSelection && selection.isEmpty())
				return false;			
			if(menuItem.m_DisabledWTxSelection && !selection.isEmpty())
				return false;
			return true;
		}				
		DR.getModel();
		// Any reject classifier with a positive count blocks the item before anything else is
		// evaluated.
		if (menuItem.getRejectCollection() != null) {
			Iterator li = menuItem.getRejectCollection().iterator();
			while (li.hasNext()) {
				AcceptType o = (AcceptType) li.next();
				if (countEntries(DR, selection, o) > 0) {
					return false;
				}
			}
		}
		
		if (!customSelectionRestrictionAllows(DR, selection, menuItem, guidance)) {
			return false;
		}
		
		if (!customPreconditionAllows(DR, selection, menuItem)) {
			return false;
		}
		
		if (menuItem.getAcceptCollection() != null) {		
			boolean haveImageRules=false, imageRuleAccepts=false;
			boolean haveOtherRules=false, otherRuleAccepts=false;
			
			// With exclusive rules each single area of each entry is wrapped in its own one-area
			// selection and must pass every accept rule alone. Example: an entry with a crown and
			// a root area fails if a crown-only rule rejects the root area.
			if (menuItem.isExclusiveRules()) {
				for (SelectionEntry se : selection) {
					AreaSet ar = se.getAreas();																	
					for (AreaType at : ar) {
						PlainSelection sele = new PlainSelection();									
						sele.add(se.isPrimary(), se.getToothSite(), at);
						Iterator li = menuItem.getAcceptCollection().iterator();																							
						while (li.hasNext()) {
							AcceptType o = (AcceptType) li.next();
							boolean ok = countEntries(DR, sele, o) > 0;
							if (!ok) {
								return false;
							}
						}
					}
				}				
			} 
			
			Iterator li = menuItem.getAcceptCollection().iterator();
			while (li.hasNext()) {
				AcceptType o = (AcceptType) li.next();
				boolean ok = countEntries(DR, selection, o) > 0;
				
				// Accept rules are split into image rules and selection rules and a flag is kept
				// for each group, but the three returns below amount to one test: true as soon as
				// any rule of either kind matched.
				boolean isImageRule = 	o == AcceptType.IMAGE_SELECTED ||
										o == AcceptType.ONE_OR_MORE_IMAGES_SELECTED || 
										o == AcceptType.APPROVED_EVALUATED_IMAGE_SELECTED ||
										o == AcceptType.APPROVED_EVALUATED_DIAGNOSTIC_IMAGE_SELECTED ||
										o == AcceptType.EVALUATED_DIAGNOSTIC_IMAGE_SELECTED;
				if (isImageRule){
					haveImageRules = true;
					if (ok)
						imageRuleAccepts = true;
				}
				else {
					haveOtherRules = true;	
					if (ok)
						otherRuleAccepts = true;
				}		
			}
			if (imageRuleAccepts && otherRuleAccepts)
				return true;
			if (haveImageRules && imageRuleAccepts)
				return true;
			if (haveOtherRules && otherRuleAccepts)
				return true;
		}
		return false;
		
		
	}
	
	/**
	 * Builds the text explaining why an item is disabled, using the same selection that
	 * getRelevantSelection produces. In short form the parts join as "NOT(a,b)", then tooltip
	 * texts, then "(x,y)" for the accept rules. The long form returns HTML rows under a heading as
	 * soon as a reject or custom rule explains the state.
	 */
	public static String whyCannotExecute(DentalRecord DR, DentalMenuItem menu, boolean shortform){
		Mouth model = DR.getModel();
		PlainSelection s = MenuViewItem.getRelevantSelection(model, menu);
		String reason="";
		// Example in short form: two matching reject rules give "a,b,", the trailing comma is cut
		// and the text becomes "NOT(a,b)".
		if (menu.getRejectCollection()!=null){
			Iterator li = menu.getRejectCollection().iterator();
			while (li.hasNext()) {
				AcceptType o = (AcceptType) li.next();
				if (countEntries(DR, s, o) > 0) {
					if (shortform)	
						reason += s.acceptWhat(o) + ",";
					else
						reason += "<tr><td>- "+s.acceptWhat(o)+"</tr>";
				}
			}		
			if (reason.length()>0){
				if (shortform)
					reason = reason.substring(0, reason.length() - 1);
				String result =  shortform?"NOT(":"<table><tr><td>Disabled because you have selected</tr>";
				result += reason;
				if (!shortform)				
					return result+"</body></html>";
				reason = result+")";		
			}
		}
		
		// guidance is passed as false, so the single-tooth subset shortcut is considered here just
		// as in updateEnableStatus.
		if (!MenuViewItem.customSelectionRestrictionAllows(DR, s, menu, false)) {			
			SelectionDesc precondition = DR.getClinicalContent().getSelectionRoot().getSelection(menu.getCustomSelection());
			if (precondition != null){				
				if (!shortform){
					reason += "<tr><td>- "+precondition.getTooltipText()+"</tr>";
					return "<table><tr><td>Disabled because you have <b>NOT</b> selected</tr>"+reason+"</body></html>";
				}
				else
					reason +=(reason.length()>0?",":"")+precondition.getTooltipText();
			}																			
		}
		
		if (!MenuViewItem.customPreconditionAllows(DR, s, menu)) {			
			PreconditionDesc precondition = DR.getClinicalContent().getPreconditionRoot().getPrecondition(menu.getCustomPreconditon());
			if (precondition != null){				
				if (!shortform){
					reason += "<tr><td>- "+precondition.getTooltipText()+"</tr>";
					return "<table><tr><td>Disabled because you have <b>NOT</b> selected</tr>"+reason+"</body></html>";
				}
				else
					reason +=(reason.length()>0?",":"")+precondition.getTooltipText();
			}																			
		}
	
		// Every accept rule is listed whether it matched or not, since the text names what must be
		// selected. In long form this replaces any reason gathered so far.
		if (menu.getAcceptCollection()!=null){
			AcceptType fo = null;		
				
			if (shortform)
				reason += reason.length()>0?",(":"(";
			else
				reason = "";
			Iterator li = menu.getAcceptCollection().iterator();
			while (li.hasNext()) {
				AcceptType o = (AcceptType) li.next();
				if (fo == null)
					fo = o;
				if (shortform)
					reason +=  s.acceptWhat(o)+",";
				else
					reason += "<tr><td>- "+s.acceptWhat(o)+"</tr>";
				}
			
			if (fo!=null){	
				reason = reason.substring(0, reason.length() - 1);
				if (shortform)
					return reason+")";
				else
					return "<table><tr><td>Disabled because you have <b>NOT</b> selected</tr>"+reason+"</body></html>";
			}
			}
		return reason;
	}
	
	
	/**
	 * Builds the restriction text shown for an item: reject rules as "NOT" entries, the
	 * precondition tooltip, and the list of accept rules. Short form returns at the accept step;
	 * long form gathers rows under a single "Selection Restricted To" heading, added only once
	 * through hastitle.
	 */
	public static String whyCanExecute(DentalRecord DR, DentalMenuItem menu, boolean shortform) {
		Mouth model = DR.getModel();	
		PlainSelection s = getRelevantSelection( model, menu );		
		String reason = "";
		String result = "";
		boolean hastitle = false;
		
		if (menu.getRejectCollection() != null)
		{
			Iterator li = menu.getRejectCollection().iterator();
	        while(li.hasNext()) {
	           AcceptType o = (AcceptType) li.next();
	           if(MenuViewItem.countEntries(DR, s, o) > 0){		  
	        	   if ( shortform )			   
	        		   reason += s.acceptWhat(o) + ",";
	        	   else
	        		   reason += "<tr><td>- NOT "+s.acceptWhat(o)+"</tr>";	        	   
	            }
	        }        	
	        if ( reason.length() > 0 ) {	        	
	        	if ( shortform )	   
	        		reason = reason.substring(0, reason.length() - 1);
	        	hastitle = true;
	        	// In short form the result is folded back into reason so the later parts are
	        	// appended after "NOT(...)"; in long form it stays in result.
	        	result = shortform?"NOT(":"<table><tr><td>Selection Restricted To</tr>";
	        	result += reason;		      	 
	        	if ( shortform )
	        		reason = result+")";
	        }
	    }
	    if (!MenuViewItem.customPreconditionAllows(DR, s, menu)) {
	         PreconditionDesc precondition = DR.getClinicalContent().getPreconditionRoot().getPrecondition(menu.getCustomPreconditon());
	         if (precondition != null ){
	        	 if ( shortform )
	        		 reason +=(reason.length() > 0 ? "," : "") + precondition.getTooltipText();	
	        	 else{
	        		 if ( !hastitle ) {
	        			 hastitle = true;
	        			 result = "<table><tr><td>Selection Restricted To</tr>";
	        		 }	        		
	        		 result += "<tr><td>- "+precondition.getTooltipText()+"</tr>";
	        	 }     
	         }
	    }
		if (menu.getAcceptCollection()!=null)	{
				AcceptType fo = null;		
				
				if (shortform)
					reason += reason.length()>0?",(":"(";
				else
					reason = "";
				Iterator li = menu.getAcceptCollection().iterator();
			    while(li.hasNext()) {
			           AcceptType o = (AcceptType) li.next();
			           if (fo == null)
			        	   fo = o;
			           if (shortform)
			        	   reason +=  s.acceptWhat(o)+",";
			           else
			        	   reason += "<tr><td>- "+s.acceptWhat(o)+"</tr>";
			        }
			    if ( fo != null ) {			    	 
			    	 reason = reason.substring(0, reason.length() - 1);
			    	 if ( shortform ) {
			    		 return reason+")";
			    	 }
					 else {						
						if ( !hastitle ) {
							hastitle = true;
							result = "<table><tr><td>Selection Restricted To</tr>";
						}							
						result += reason;							
					}					 
			     }
		}		
		return result+"</body></html>";
	}

	/**
	 * Produces the selection a menu item acts on. For pontic or abutment targets only the matching
	 * areas are kept, as new entries that are not primary. The primary flag is then forced for
	 * primary or permanent action types, and the result is adjusted to the item's target.
	 */
	public static PlainSelection getRelevantSelection(Mouth model, DentalMenuItem item) {
		PlainSelection selection = model.getCurrentSelection();
		if (item.getTarget() == TargetType.PONTIC) {
			selection = new PlainSelection();
			Iterator e = model.getCurrentSelection().iterator();
			while (e.hasNext()) {					
				SelectionEntry se = (SelectionEntry) e.next();
				Tooth tooth = model.getTooth(se.getToothSite());
				if (se.getAreas().contains(AreaType.PONTIC)) {
					selection.add(false, tooth.toothnumber(), AreaType.PONTIC);
				}					
			}
		}
		if (item.getTarget() == TargetType.ABUTMENT) {
			selection = new PlainSelection();
			Iterator e = model.getCurrentSelection().iterator();
			while (e.hasNext()) {					
				SelectionEntry se = (SelectionEntry) e.next();
				Tooth tooth = model.getTooth(se.getToothSite());
				if (se.getAreas().contains(AreaType.ABUTMENT)) {
					selection.add(false, tooth.toothnumber(), AreaType.ABUTMENT);
				}					
			}
		}
		
		// For other targets this changes the entries of the selection object returned by
		// getCurrentSelection, since no copy is made here.
		if (item.getActionType() == ActionType.EXISTS_PRIMARY  ||
            item.getActionType() == ActionType.ERUPTING_PRIMARY) {
			for (SelectionEntry se : selection) {
				se.setPrimary(true);
			}
			   
		}
		if (item.getActionType() ==  ActionType.EXISTS_PERMANENT ||
			item.getActionType() == ActionType.ERUPTING_PERMANENT) 
		{
			for (SelectionEntry se : selection) {
				se.setPrimary(false);
			}
		}
		
		return selection.adjustSelection(item.getTarget()); 
	}	
	
	
	/**
	 * Used to reset the selection after an item runs. For an ABUTMENT target it keeps only PONTIC
	 * areas and for a PONTIC target only ABUTMENT areas, as new non-primary entries. Any other
	 * target returns the current selection unchanged.
	 */
	public static PlainSelection filterRelevantSelection(Mouth model, DentalMenuItem item) {
		PlainSelection selection = model.getCurrentSelection();
		if (item.getTarget() == TargetType.ABUTMENT) {
			selection = new PlainSelection();
			Iterator e = model.getCurrentSelection().iterator();
			while (e.hasNext()) {					
				SelectionEntry se = (SelectionEntry) e.next();
				Tooth tooth = model.getTooth(se.getToothSite());
				if (se.getAreas().contains(AreaType.PONTIC)) {
					selection.add(false, tooth.toothnumber(), AreaType.PONTIC);
				}					
			}
		}				
		if (item.getTarget() == TargetType.PONTIC) {
			selection = new PlainSelection();
			Iterator e = model.getCurrentSelection().iterator();
			while (e.hasNext()) {					
				SelectionEntry se = (SelectionEntry) e.next();
				Tooth tooth = model.getTooth(se.getToothSite());
				if (se.getAreas().contains(AreaType.ABUTMENT)) {
					selection.add(false, tooth.toothnumber(), AreaType.ABUTMENT);
				}					
			}
		}				
		return selection; 
	}	

	/**
	 * A leaf reports its own checked flag. An inner node ignores its own flag and is true when any
	 * descendant leaf is checked.
	 */
	public boolean hasCheckedChildren() {
		
		if( m_Children.isEmpty() ) return m_IsChecked; 		
		Iterator i = m_Children.listIterator();
		while(i.hasNext()) {
		   MenuViewItem child = (MenuViewItem)i.next();
		   if(child.hasCheckedChildren()) {
			   return true;
		   }
		}
		return false;
	}

	/**
	 * Marks this node and every descendant whose menu item has the same ID as item; nodes already
	 * checked stay checked.
	 */
	public void checkItem(DentalMenuItem item) {		
		if (m_DentalMenuItem.getID() == item.getID() )
			setChecked(true);		
		Iterator i = m_Children.listIterator();
		while(i.hasNext()) {
			MenuViewItem child = (MenuViewItem)i.next();
			child.checkItem(item);
		}		
	}

	/**
	 * An unsaved study, one whose ID is 0, gets six spaces instead of a date so it lines up with
	 * dated entries; saved studies show the formatted date, two spaces and the template
	 * description.
	 */
	public static String formStudyRefString(CStudy cstudy){
		String text="";

		Study study = cstudy.getStudy();
		CTemplate ctemplate = cstudy.getCTemplate();
		
		if (study.getStudyID()==0){	
			text = "      " + ctemplate.getDescription();
		}
		else{				
			String date = RxTimeTools.formatDate(study.getStudyDate());
			text = date + "  " + ctemplate.getDescription();				
		}
		return text;
	}

	/**
	 * Prefixes the formatted date and time with a short label for the image type code, or with the
	 * image format for code 9. Example: code 2 gives "ceph <date> <time>". Unknown codes get no
	 * prefix.
	 */
	public static String formImageRefString(CImage image){
		String imageRefText="";
		String imageName="";		
		
		switch (image.getImageInfo().getImageType()) {
            case 1:  imageName = "pan ";	break;
            case 2:  imageName = "ceph ";break;
            case 3:  imageName = "intra ";break;
            case 4:  imageName = "photo ";break;
            case 5:  imageName = "cbct ";break;
            case 9: {            		
            		imageName= image.getImageInfo().getImageFormat()+" ";            		
            		break;
            	  }
            default:
            		break;
		}
        String date = RxTimeTools.formatDate(image.getImageInfo().getImageDate());
        String time = RxTimeTools.formatTimeWithSecs(image.getImageInfo().getImageTime());
        imageRefText = imageName+date+" "+time;
        return imageRefText;
	}
	
	/**
	 * The same text as the CImage variant, built straight from an ImageInfo.
	 */
	public static String formImageRefString(ImageInfo image) {
		String imageRefText="";
		String imageName="";		
		
		switch (image.getImageType()) {
            case 1:  imageName = "pan ";	break;
            case 2:  imageName = "ceph ";break;
            case 3:  imageName = "intra ";break;
            case 4:  imageName = "photo ";break;
            case 5:  imageName = "cbct ";break;
            case 9: {            		
            		imageName= image.getImageFormat()+" ";            		
            		break;
            	  }
            default:
            		break;
		}
        String date = RxTimeTools.formatDate(image.getImageDate());
        String time = RxTimeTools.formatTimeWithSecs(image.getImageTime());
        imageRefText = imageName+date+" "+time;
        return imageRefText;
	}


	public void updateImageSelection() {
		m_Images = m_DR.getModel().getImageSelection();		
	}
	
	/**
	 * Creates the dental notes for this item. It first commits the parent's pending provisional
	 * note when this note is final or what-where, and stores an imaging plan if there is one. It
	 * then decides how many notes to make and whether the selected images form a known study, and
	 * builds each note through ADentalNote.createMenuNote. Final notes are added to the notes
	 * manager and saved in one updateDatabase call. Provisional ones are kept on this item and
	 * shown in the case history panel.
	 */
	public void generateDentalNote(DentalRecord dr, PlainSelection selection, int approveid, int noteref, boolean provisional, boolean whatWhere) {
		DentalNotesMgr dmr = dr.getDentalNotesMgr();
		// The parent's provisional note survives a provisional child click, but a final note or a
		// what-where note makes it permanent first.
		if (m_Father != null)
			if (m_Father.m_Provisional != null){
				if (!provisional || whatWhere){
					dmr.addNote(m_Father.m_Provisional);
					dmr.updateDatabase();	
					m_Father.m_Provisional = null;
				}
			}
				
				
		String templateName = null;
		
		// The plan title gets the integer input for "[n]" and "(template actual/max)" for "[tn]".
		// Example: 2 free of 4 slots in template "Bitewing" gives "(Bitewing 2/4)". The insert
		// call's return value replaces the plan, and later notes read its plan ID from it.
		if (m_CImagingPlan != null && !dr.inStandAloneMode()) {			
			String title = m_CImagingPlan.getPlanTitle();
			int n = (int) m_InputValue;			
			title = ADentalNote.plugin(title, "[n]", Integer.toString(n));			
            int templateID = m_CImagingPlan.getPlan().getTemplateID();
            templateName = m_DR.getDRImaginServices().getTemplateName(templateID);
            int max = m_DR.getDRImaginServices().getTemplateImageCount(templateID);
            int actual = m_CImagingPlan.getFreeCount(0);                        
            templateName += " "+Integer.toString(actual) + "/" + Integer.toString(max);                         
            title = ADentalNote.plugin(title, "[tn]", "("+templateName+")");
            m_CImagingPlan.getPlan().setPlanTitle(title);
            m_CImagingPlan.getPlan().setPatientID(dr.getCPatient().getPersonID());
            m_CImagingPlan.getPlan().setUpdatedBy(dr.getCUser().getPersonID());
            m_CImagingPlan = dr.getImaginServices().insertImagingPlan(dr.getMainFrame(), m_CImagingPlan);            
        }
		
		// By default one note is made. Retake, evaluation and radiological finding notes with
		// selected images get one note per image.
		int n = 1;		
		if( ((dr.getMenuPanel().getNoteType() == NoteTypeType.IMAGE_RETAKE) || 
			(dr.getMenuPanel().getNoteType() == NoteTypeType.IMAGE_EVALUATION) ||
			(dr.getMenuPanel().getNoteType() == NoteTypeType.RADIOLOGICAL_FINDING) ) && m_Images!=null && m_Images.size()>0) {
            n = m_Images.size();
		}
		
		m_Study = null;
		LinkedList<CImage> m_StudyImages = null;		
		// A study matches when every template slot that has a topmost image finds that image in
		// the selection, and at least one slot is filled. On a match the images move to
		// m_StudyImages, m_Images is cleared so notes carry the study instead of single images,
		// and evaluation or finding notes drop back to one note.
		if (m_Images!=null && m_Images.size()>0){			
			//check if images are from the same template
			ArrayList<CStudy> studies = null;
			if (dr.getImaginServices()!=null) {
				studies = dr.getImaginServices().getStudies();
			}
			if (studies != null) {				
				for (CStudy s:studies) {					
					LinkedList<CTemplateImage> tims = s.getCTemplateImages();
					boolean allempty = true;
					boolean fullmatch=false;
					if (tims!=null) {
						fullmatch = true;
						for (CTemplateImage ctimage:tims){
							CStudyImage cst = ctimage.getTopmostStudyImage();
							if (cst!=null){
								allempty=false;
								boolean found = false;
								for (CImage image:m_Images){									
									if (cst.getStudyImage().getImageID()==image.getImageID()){
										found = true;
										break;
									}
								}
								if (!found)	{
									fullmatch = false;
									break;
								}
							}
						}						
					}
										
					if (fullmatch && !allempty) {						
						m_StudyImages = m_Images;
						m_Images = null;						
						m_Study = s;
						if ((dr.getMenuPanel().getNoteType() == NoteTypeType.IMAGE_EVALUATION)||
								(dr.getMenuPanel().getNoteType() == NoteTypeType.RADIOLOGICAL_FINDING) )							
							n = 1;
						break;
					}
				}
			}
		}
		for (int i = 0; i < n; ++i) {
			
			int imagePlanID = m_CImagingPlan != null ? m_CImagingPlan.getPlan().getPlanID() : 0; 
	        int imageTemplateID = m_CImagingPlan != null ? m_CImagingPlan.getPlan().getTemplateID(): 0;	        
		
	        int imageID = 0;	 
	        int studyID = 0;
	        
	        String imageRefText = null;	  
	        String studyRefText = null;
	        
	        if (m_Images != null && m_Images.size()>0){
	        	// Only reached while m_Images is still set, and then n is either 1 or the size of
	        	// m_Images, so index i stays in range.
	        	CImage image = m_Images.get(i);
	        	imageRefText = formImageRefString(image);
	        	imageID = image.getImageID();
	        }
	        if (m_Study!= null){
	        	studyRefText = formStudyRefString( m_Study );
	        	studyID = m_Study.getStudy().getStudyID();	        	
	        }
		
	        // A 3D view ID is requested only when a radiology controller instance exists;
	        // otherwise 0 is passed.
	        int view3dID = 0;
			RadiologyController ctrl = RadiologyController.getInstance();
			if (ctrl != null)
				view3dID = ctrl.createViewID("radiology");
	        
			ADentalNote note = ADentalNote.createMenuNote(
						m_DR,												
						imagePlanID,
						templateName,
						dr.getMenuPanel().getNoteType(),
						getMenuItem().getActionType(),
						m_Material,
						m_MaterialLot,
						m_InputType, 
						m_InputValue,
						m_InputText,
						m_AttributeValues,
						selection, 											
						m_MenuPath, 
						imageID, 
						imageRefText,
						getMenuItem().requiresApproval(),
						getMenuItem().getMarksImageAsDiagnostic(),
						studyID,
						studyRefText,
						view3dID
						);
			
			
			// A positive approveid approves the note at once, and a positive noteref links it to
			// the note it supersedes. Both mark the note dirty as an insert.
			if (approveid>0) {
				note.setApproved2(m_DR, ApprovalStatus.APPROVED,approveid);
				note.setDirty(ADentalNote.Dirty.INSERT);
			}
			if (noteref>0){
				note.setNoLongerAppliesRef(noteref);
				note.setDirty(ADentalNote.Dirty.INSERT);
			}				
				
			// An image evaluation writes its final node abbreviation to the imaging and dental
			// record services, either for its single image or, for a study note, for every image
			// moved to m_StudyImages; each service is skipped when absent.
			if (note.getNoteType() == NoteTypeType.IMAGE_EVALUATION && note.getImageID()!=0){
				String neval = note.getMenuPath().getFinalNode(dr.getClinicalContent()).getAbbreviation(note.getApprovalState());
						
				if (dr.getDRImaginServices()!=null){
					dr.getDRImaginServices().setImageEvaluationAbbrevation(note.getImageID(), neval);
				}
				if (dr.getDentalRecordServices()!=null){
					dr.getDentalRecordServices().updateEvaluation(note.getImageID(),neval);
				}
				
			}
			if (note.getNoteType() == NoteTypeType.IMAGE_EVALUATION && note.getStudyID()!=0){
				String neval = note.getMenuPath().getFinalNode(dr.getClinicalContent()).getAbbreviation(note.getApprovalState());
				for(CImage image: m_StudyImages){
					if (dr.getDRImaginServices()!=null){
						dr.getDRImaginServices().setImageEvaluationAbbrevation(image.getImageID(), neval);
					}
					if (dr.getDentalRecordServices()!=null){
						dr.getDentalRecordServices().updateEvaluation(image.getImageID(),neval);
					}
				}
				
			}
			// Final notes carry the imaging plan and join the manager. Provisional ones replace
			// the field for their kind, so with several images only the last note is held.
			if (!provisional){
				note.m_ImagingPlan = m_CImagingPlan;
				dmr.addNote(note);
			}
			else 
				if (whatWhere)
					m_ProvisionalWW = note;
				else
					m_Provisional = note;
				
		}
		// A single database update covers every final note made above.
		if (!provisional)		
			dmr.updateDatabase();
		else{
			if (m_Provisional != null && !whatWhere){				
				m_DR.getCaseHistoryPanel().addNote(m_Provisional);
				m_DR.getCaseHistoryPanel().addedLastNote();
			}
			if (m_ProvisionalWW != null && whatWhere){
				m_DR.getCaseHistoryPanel().addNote(m_ProvisionalWW);
				m_DR.getCaseHistoryPanel().addedLastNote();
			}
		}
	}
	
	/**
	 * Root constructor: no parent, and a fresh menu path built from the menu item's ID.
	 */
	public MenuViewItem( DentalRecord DR, String desciption, DentalMenuItem dmi) {
		m_DR = DR;
		m_Description = desciption;
		m_DentalMenuItem = dmi;
		m_MenuPath = new MenuPath(dmi.getID());
	}

	public MenuViewItem getFather() {
		return m_Father;
	}
	
	public DentalMenuItem getMenuItem() {
		return m_DentalMenuItem;
	}
	
	
	/**
	 * Builds the imaging plan for an x-ray or retake item, or returns null in stand-alone mode or
	 * for other items. A STUDY type asks the user for a template and gives null if none with a
	 * positive ID is chosen. Other types get a plan with one PlanImage per requested image.
	 */
	private CImagingPlan getImagingPlan(ProgressMenuView treeView){
		if (m_DR.inStandAloneMode())
			return null;
		XrayImageType type = getImageType();
		if(!getMenuItem().isXrayEnabler() && !getMenuItem().isRetakeEnabler()) return null;			
		if(type==XrayImageType.STUDY) {			
			CImagingPlan cip = m_DR.getImaginServices().requestTemplate(m_DR.getMainFrame(), treeView );			
			if (cip != null)
                if (cip.getPlan().getTemplateID() <= 0) 
                    cip = null;
            if (cip != null)
	            cip.getPlan().setPlanTitle(getMenuItem().getDescription());			
			return cip;
		}
		ImagingPlan iplan = new ImagingPlan();
		LinkedList<PlanImage> ilist = new LinkedList<PlanImage>();
		// Image count priority: the truncated input value, then the menu default when the input is
		// 0, then, for retake items with images selected, one per selected image.
		int ic = (int)m_InputValue;
		if(ic==0) {
			ic = getMenuItem().getXrayImageCount();
		}		
		LinkedList<CImage> retakeList = m_DR.getModel().getImageSelection();
		if( retakeList!=null && !retakeList.isEmpty() && getMenuItem().isRetakeEnabler() ) {
			ic = retakeList.size();
		}
		for(int i = 0; i < ic; i++) {
			CImage retakeOfImage = null;
			if( retakeList!=null && !retakeList.isEmpty() && getMenuItem().isRetakeEnabler() ) {
				retakeOfImage = retakeList.get(i);
			}
			PlanImage image = new PlanImage();
			// New images carry the type code for the x-ray type and a tooth bitmask of the
			// selection. Retakes copy the type, mask and source image ID. The plan title is set on
			// each pass, so the last image decides it.
			if(retakeOfImage == null) {
				int itype = 0;
				if(type==XrayImageType.INTRAORAL) itype = 3;
				if(type==XrayImageType.PANORAMIC) itype = 1;
				if(type==XrayImageType.CEPHALOMETRIC) itype = 2;
				if(type==XrayImageType.CBVT) itype = 5;
				image.setImageType(itype);
				int teeth = 0;
				for(Iterator j = m_DR.getModel().getSelection().iterator();j.hasNext();) {
					SelectionEntry se = (SelectionEntry)j.next();
					// Each selected site sets bit intValue - 1. Example: sites with values 1 and 3
					// give 1 | 4 = 5.
					teeth |= 1<<se.getToothSite().intValue()-1;
				}			
				image.setToothMask(teeth);
				iplan.setPlanTitle(getMenuItem().getDescription());				
			} else {
				image.setImageType(retakeOfImage.getImageInfo().getImageType());
				image.setRetakeOfImageID(retakeOfImage.getImageID());
				image.setToothMask(retakeOfImage.getImageInfo().getToothMask());
				iplan.setPlanTitle("retake");
			}
			ilist.add(image);
		}
		return new CImagingPlan(iplan, ilist);
	}	
	
	public ProgressMenuView getCurrentTreeView(){		
		return m_CurrentTreeView;
	}
	
	/**
	 * Handles a click on this node. A click outside the focused menu is refused with a beep.
	 * Pending what-where work is committed first. Inner nodes toggle expansion and manage the
	 * parent-level provisional note. Leaves ask for input, then either update the treatment plan
	 * or create notes, and reset the selection or enter what-where mode.
	 */
	public void itemClicked(ProgressMenuView treeView, int x, int y) {			
		
		DentalMenuItem item = getMenuItem();		
		if (treeView.getFocusedMenu()!=null){			
			// isFocused accepts the focused menu itself and any of its descendants; anything else
			// is refused while a menu is focused.
			if (!isFocused(treeView)){
				Toolkit.getDefaultToolkit().beep();					
				m_BlinkCount = 0;
				return;
			}
		}		
			
		// Leaving what-where mode: store pending provisional notes first
		if ( m_DR.getModel().isInWhatWhereMode() ) {						
			if (m_Father!=null){
				if (m_Father.m_Provisional!=null){									
					m_DR.getDentalNotesMgr().addNote(m_Father.m_Provisional);
					m_DR.getDentalNotesMgr().updateDatabase();
					m_Father.m_Provisional = null;
				}
			}
			// The item that started what-where mode holds a provisional note; its selection
			// attributes are refreshed from the current selection before it is committed and
			// cleared.
			MenuViewItem mvic = m_DR.getModel().getCurrentMenuViewItem();
			if (mvic!=null)
				if (mvic.m_ProvisionalWW!=null){					
					mvic.m_ProvisionalWW.updateSelectionAttributes();
					m_DR.getDentalNotesMgr().addNote(mvic.m_ProvisionalWW);
					m_DR.getDentalNotesMgr().updateDatabase();
					mvic.m_ProvisionalWW = null;															
					m_DR.getModel().setCurrentMenuViewItem(null);									    			
				}					
			m_DR.getModel().setWhatWhereMode(false);
			m_DR.getMenuPanel().getCloseButton().setEnabled(true);
			m_DR.getTreatmentPlanPanel2().m_WhatWhereTreatment = null;
			
			// Clicking a different item than the one waiting for a location may move the current
			// selection into the initial selection before it is restored.
			if (!this.equals(mvic))
				if (item.isModifyInitial()) 
					m_DR.getModel().setInitialSelection(m_DR.getModel().getCurrentSelection());
	    
			
			m_DR.getModel().restoreInitialSelection();
			m_DR.getModel().setSelection(filterRelevantSelection(m_DR.getModel(),getMenuItem()));
			
			NoteTypeType t = m_DR.getMenuPanel().getNoteType();
			if (t == NoteTypeType.IMAGE_EVALUATION || t == NoteTypeType.IMAGE_RETAKE){
				m_DR.clearImageSelection();				
			}
			
			// Clicking the waiting item again ends what-where mode without running it: focus goes
			// back to the parent and addition mode is turned on.
			if (this.equals(mvic)){
				System.out.println("what where still clicked");	
				treeView.focusOnMenu(m_Father); 					
				m_DR.setSelectionRestrictionItem(null);												
				m_DR.getModel().setAdditionSelectionMode(true);									
				m_DR.getModel().restoreInitialSelection();
				return;
			}
			
		}	
		
			
				
		
		// The expand/collapse path runs for enabled nodes with children, and also for disabled
		// nodes that are already expanded so that they can still be closed.
		if(isEnabled() && hasChildren() || isExpanded() && hasChildren() ){
			if(isExpanded()) {				
				setExpanded(false);
				treeView.focusOnMenu(m_Father); 					
				m_DR.setSelectionRestrictionItem(null);  				
				// Collapsing discards the uncommitted provisional note, and replays the notes only
				// when the case history open count changed while the node was open.
				m_Provisional = null;									
				int curCount = m_DR.getCaseHistoryPanel().getOpenCount();
				if (curCount != m_OpenCount){
					m_DR.getDentalNotesMgr().replayNotes(m_DR.getCaseHistoryPanel());
				}
			} 
			else {
				// Expanding in progress note mode outside the plan tab creates a provisional note
				// on a copy of the selection adjusted to the target; a child leaf or what-where
				// exit later commits it.
				m_OpenCount = m_DR.getCaseHistoryPanel().getOpenCount();
				NoteTypeType t = m_DR.getMenuPanel().getNoteType();								
				if (t==NoteTypeType.PROGRESS_NOTE){					
					m_CurrentTreeView = treeView;
					if (!treeView.inPlanTab()){
							PlainSelection ps = (PlainSelection) m_DR.getModel().getCurrentSelection().clone();							
							generateDentalNote( m_DR, ps.adjustSelection( m_DentalMenuItem.getTarget() ), 0, 0, true, false );							
					}
				}
				if (item.isModifyInitial()) {					
					m_DR.getModel().setInitialSelection(m_DR.getModel().getCurrentSelection());					
					m_DR.getModel().restoreInitialSelection();					
				}
										
				setExpanded(true);
				treeView.focusOnMenu(this);
				
				if (treeView.inPlanTab() && !m_DR.inStandAloneMode()){	
					if( m_Father != null && m_Father.getMenuItem() != null) {
						m_DR.getTreatmentPlanPanel2().updateTreatmentOption(treeView,m_Father.getMenuItem().getID(),item.getID(),(PlainSelection) MenuViewItem.getRelevantSelection(m_DR.getModel(), item).clone(), false);
					}
				}
			}
		} else {	
			// A disabled leaf is only usable in progress note mode, where it starts a what-where
			// note; elsewhere the click is ignored.
			if (!(m_DR.getMenuPanel().getNoteType() == NoteTypeType.PROGRESS_NOTE || isEnabled()))
				return;						
			// Only enabled leaves show the input dialog; a disabled leaf proceeds as if input had
			// been confirmed.
			boolean input= true;
			if (isEnabled())
				input = InputDialog.getInput(m_DR, m_DR.getParentForInputDialog(), this, x, y, !m_DR.isMenuPanelInDR());
			
			m_PopupX = x;
			m_PopupY = y;
			
			if (input){
								
				// A STUDY x-ray item whose template request was cancelled stops here without
				// creating any note.
				m_CImagingPlan = getImagingPlan(treeView);
                if(getMenuItem().isXrayEnabler() || getMenuItem().isRetakeEnabler()) {
                    if(getImageType() == XrayImageType.STUDY && m_CImagingPlan == null) 
                    	return;                    
					if(m_InputValue==0){
						m_InputValue = getMenuItem().getXrayImageCount();
						m_InputType = NumericInputType.PIECES;
					}
                }
                m_Images = m_DR.getModel().getImageSelection();
                
                // In the plan tab, pontic/abutment targets are temporarily treated as whole teeth
                TargetType old = null;
                if ( m_InPlanTab ) {
                	old = m_DentalMenuItem.getTarget();
                	if ( old == TargetType.ABUTMENT || old == TargetType.PONTIC)
                		m_DentalMenuItem.setTarget(TargetType.TOOTH);                	
                }   
                
				// The target is swapped only for this call and restored immediately, so the shared
				// menu item keeps its pontic or abutment target.
				PlainSelection selection = MenuViewItem.getRelevantSelection(m_DR.getModel(), getMenuItem());	
				if (old != null)
					m_DentalMenuItem.setTarget(old);
				if (treeView.inPlanTab() && !m_DR.inStandAloneMode()) {					
					int fatherid = 0;
					if( m_Father != null && m_Father.getMenuItem() != null) {
						fatherid = m_Father.getMenuItem().getID();
					}
					// In the plan tab a disabled leaf in progress note mode records a what-where
					// treatment option instead of a normal one.
					boolean whatWhere = (m_DR.getMenuPanel().getNoteType() == NoteTypeType.PROGRESS_NOTE) && !isEnabled() ;											
					m_DR.getTreatmentPlanPanel2().updateTreatmentOption(treeView, fatherid, item.getID(), selection, whatWhere);
				}
				else{																				
					// Enabled leaves make final notes on the relevant selection. Disabled ones
					// make a provisional what-where note with an empty selection, to be filled by
					// the next selection.
					generateDentalNote(m_DR,isEnabled()?selection:new PlainSelection(),0,0,!isEnabled(),!isEnabled());
				}
				if (isEnabled()){											
					if (item.isModifyInitial()){
						m_DR.getModel().setInitialSelection(m_DR.getModel().getCurrentSelection());
					}
					m_DR.getModel().restoreInitialSelection();						
					m_DR.getModel().setSelection(filterRelevantSelection(m_DR.getModel(),getMenuItem()));
					
					NoteTypeType t = m_DR.getMenuPanel().getNoteType();
					if (t == NoteTypeType.IMAGE_EVALUATION || t == NoteTypeType.IMAGE_RETAKE){
						m_DR.clearImageSelection();						
					}
				}
				else
					if (m_DR.getMenuPanel().getNoteType()==NoteTypeType.PROGRESS_NOTE) {
						// Entering what-where mode clears the selection, remembers this item as
						// the one waiting for a location, and disables the close button until the
						// mode ends.
						m_DR.getModel().clearSelection();
						m_DR.getModel().setWhatWhereMode(true);								
						m_DR.getModel().setCurrentMenuViewItem(this);
						m_DR.getMenuPanel().getCloseButton().setEnabled(false);					    	    					
					}							

			}
			else {
				
				// A cancelled input dialog returns focus to the parent and restores the initial
				// selection.
				treeView.focusOnMenu(m_Father);
				m_DR.setSelectionRestrictionItem(null);
				m_DR.getModel().restoreInitialSelection();					
			}	
		}
	}
	
	/**
	 * Collapses item and each ancestor in turn, focusing each one; the topmost ancestor ends up
	 * focused.
	 */
	private void unexpandParents(ProgressMenuView view, MenuViewItem item) {
		
		if(item == null) return;
		item.setExpanded(false);
		view.focusOnMenu(item);
		unexpandParents(view, item.m_Father);		
	}	
	
		
	/**
	 * Unchecks every member of the parent's one-of-many group, including this item if it belongs
	 * to it; the caller then checks the chosen one. m_Father must not be null.
	 */
	public void uncheckMutuallyExclusive() {
		if(m_Father.m_OneOfManyGrouping != null) {
			Iterator i = m_Father.m_OneOfManyGrouping.listIterator();
			while(i.hasNext()) {
				
				MenuViewItem item = (MenuViewItem) i.next();
				item.setChecked(false);
			}
		}
	}

	/**
	 * LinkedList.getFirst throws when there are no children, so callers check hasChildren first.
	 */
	public MenuViewItem getFirstChild() {
		return (MenuViewItem) m_Children.getFirst();
	}

	public LinkedList getChildren() {
		return m_Children;
	}

	/**
	 * Collapsing cascades down to every descendant, while expanding only changes this node.
	 */
	public void setExpanded(boolean expanded) {
		m_IsExpanded = expanded;
		if (!expanded)
			if (m_Children != null) {
				Iterator i = m_Children.listIterator();
				while(i.hasNext()) {
					MenuViewItem child = (MenuViewItem)i.next();
					child.setExpanded(false);
				}
			}
	}

	public boolean isExpanded() {
		return m_IsExpanded;
	}
	
	/**
	 * Root nodes count as not inside an expanded menu.
	 */
	public boolean inExpandedMenu(){
		if (m_Father!=null)
			return m_Father.isExpanded();
		else
			return false; 
	}

	public boolean hasChildren() {
		return m_Children.size() > 0;
	}

	public boolean isEnabled() {
		return m_Enabled;
	}

	/**
	 * Walks up from this node through its ancestors looking for the view's focused menu.
	 */
	public boolean isFocused(ProgressMenuView view) {
		MenuViewItem t = this;
		while ( t!=null ) {
			if (t == view.getFocusedMenu())
				return true;
			t = t.m_Father;
		}
		return false;
	}
	
	
	/**
	 * True when any descendant at any depth is expanded.
	 */
	public boolean hasExpandedChildren() {
		if(m_Children.size() == 0) return false;
		
		ListIterator i = m_Children.listIterator();
		while(i.hasNext()) {
		   MenuViewItem child = (MenuViewItem)i.next();
		   if(child.isExpanded()) return true;
		   if(child.hasExpandedChildren()) return true;
		}
		return false;
	}

	public boolean isChecked() {
		return m_IsChecked;
	}

	public void setChecked( boolean isChecked ) {
		m_IsChecked = isChecked;
	}

		
	
	/**
	 * Grouping child constructor: father must not be null. The child clones the father's menu
	 * item, marks the clone as non-original, and shares the father's MenuPath object rather than
	 * copying it.
	 */
	public MenuViewItem( DentalRecord DR, MenuViewItem father, String desciption, boolean grp ) {		
		m_DR = DR;
		m_BlinkCount = 0;
		m_Father = father;
		m_Father.m_Children.add(this);
		m_Description = desciption;
		m_IntegerPart = "";
		m_MenuPath = father.m_MenuPath; 
		m_DentalMenuItem = (DentalMenuItem)father.getMenuItem().clone();
		m_DentalMenuItem.markAsNonOriginalItem();												
		if ( grp )
			m_Father.m_OneOfManyGrouping.add(this);
	}
	
	/**
	 * Returns the text before the first dot, treating a missing dot as ".0". Example: "12.5" gives
	 * "12" and "7" gives "7"; pullDecimalPart gives "5" and "0" for the same inputs.
	 */
	private String pullIntegetPart(String x) {
		int i = x.indexOf(".");
		if (i<0) {
		   x+=".0";
		   i = x.indexOf(".");
		}		
	    return x.substring(0,i);	    
	}
	
	private String pullDecimalPart(String x) {
		int i = x.indexOf(".");
		if (i<0) {
		   x+=".0";
		   i = x.indexOf(".");
		}		   		   
	    return x.substring(i+1);	    
	}

	/**
	 * Numbers child i of parent as integer.decimal, where items grouped with the previous one
	 * share its integer part. Example: children A, B, C with C grouped with B, then D, become 1.0,
	 * 2.1, 2.2, 3.0. The previous sibling must already be numbered, so calls go in ascending i.
	 * The numbers are parsed with Integer.parseInt, so they must be plain digits.
	 */
	public void addjustNumbers(MenuViewItem parent, int i) {		
		if (i==0) {
			m_IntegerPart = "1";
			if ( i < parent.getChildCount() - 1 && parent.getChildAt(i + 1).getMenuItem().getGroupWithPrevious())
				m_DecimalPart = "1";
			else
				m_DecimalPart = "0"; 
		}
		else {
			MenuViewItem previous = parent.getChildAt(i-1);
			if (m_DentalMenuItem.getGroupWithPrevious()) {
				m_IntegerPart = previous.getIntegerPart();
				m_DecimalPart = Integer.toString( Integer.parseInt(previous.getDecimalPart()) + 1 );
			}
			else {
				m_IntegerPart = Integer.toString( Integer.parseInt(previous.getIntegerPart()) + 1);
				if ( i < parent.getChildCount() - 1 && parent.getChildAt(i + 1).getMenuItem().getGroupWithPrevious())
					m_DecimalPart = "1";
				else
					m_DecimalPart = "0";
			} 															
				
		}
	}

	public int getChildCount() {		
		return m_Children.size();
	}

	/**
	 * General constructor: registers with the father when there is one and takes its description
	 * from the menu item.
	 */
	public MenuViewItem( DentalRecord DR, MenuViewItem father, DentalMenuItem menuItem, MenuPath menuPath) {
		m_DR = DR;
		m_BlinkCount = 0;
		m_Father = father;
		if (m_Father != null)
			m_Father.m_Children.add(this);
		m_DentalMenuItem = menuItem;			
		m_Description = menuItem.getDescription();
		m_MenuPath = menuPath;
	}	

	public String getIntegerPart() {
		return m_IntegerPart;
	}

	public String getDecimalPart() {
		return m_DecimalPart;
	}


	/**
	 * Returns the same text as getDescription.
	 */
	public String toStriGng() {
		return getDescription(m_DR);
	}
	
	/**
	 * The DentalRecord argument is not used; the stored description is returned.
	 */
	public String getDescription(DentalRecord DR) {
		return m_Description;
	}

	public boolean belongsToGroup(MenuViewItem t) {		
		return m_OneOfManyGrouping.contains(t);
	}

	/**
	 * Prints the tree depth-first, three spaces per tab unit, with children two units deeper than
	 * their parent, and "[X]" before checked nodes.
	 */
	public void dump( int tab ) {
		int i;
		for( i = 0; i < tab; i++ ) {
			System.out.print( "   " );
		}
		if(m_IsChecked)System.out.print("[X]");
		System.out.print(m_MenuPath.toString() + " TreeItem(desc=\'" + m_Description + "\')" );
		System.out.println();
		Iterator j = m_Children.listIterator();
		while( j.hasNext() ) {
			( (MenuViewItem) j.next() ).dump( tab + 2 );
		}
	}
	
	public void setEnabled(boolean x) {
		this.m_Enabled = x;
    }
    
    /**
     * Recomputes the enabled flag of item and all its descendants. In what-where mode the initial
     * selection is used with addition mode briefly switched off, and the saved mode is restored
     * after each item. Items that clear the initial selection are tested against an empty
     * selection outside addition mode. This node's plan-tab flag applies to the whole subtree.
     */
    public void updateEnableStatus(DentalRecord DR, MenuViewItem item) {
    	if(item == null) return;
    	Mouth model = DR.getModel();
    	DentalMenuItem menuItem = item.getMenuItem();
    	PlainSelection selection = getRelevantSelection(model, menuItem);
    	boolean isInAdditionSelectionMode = model.isInAdditionSelectionMode();
    	if (model.isInWhatWhereMode()){
    		selection = model.getInitialSelection();    		
    		model.setAdditionSelectionMode( false );
    	}
    	if (menuItem.isClearInitial() && !model.isInAdditionSelectionMode()) {
    		selection = new PlainSelection();
    	}    	
    	boolean enable = MenuViewItem.canExecute(DR, selection, menuItem, m_InPlanTab, false);  
    	item.setEnabled(enable);  
        model.setAdditionSelectionMode( isInAdditionSelectionMode );
    	Iterator i = item.getChildren().iterator();
    	while(i.hasNext()) {
    		MenuViewItem t = (MenuViewItem) i.next();
    		updateEnableStatus(DR, t);
    	}
    }

    public void setIsExtendedItem() {
    	m_isExtendedItem = true;
    }
    
    public boolean isExtendedItem() {
    	return m_isExtendedItem;
    }

	public void setHasBeenExtended( boolean f ) {
		m_hasBeenExpanded = f;
	}

	public boolean hasBeenExtended() {
		return m_hasBeenExpanded;
	}
	
	
	public XrayImageType getImageType() {
		return m_DentalMenuItem.getXrayImageType();
	}
	
	public MenuViewItem getChildAt(int i){		
		return (MenuViewItem)m_Children.get(i);
	}
	
	/**
	 * Gives an empty RootDesc when no dental record is attached.
	 */
	public RootDesc getClinicalContent(){
		if (m_DR==null)
			return new RootDesc();
		else
			return m_DR.getClinicalContent();
	}
}
