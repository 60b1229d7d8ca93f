/*
 * Turns the current mouth model and the dental notes behind it into NonProblem entries in the
 * treatment plan data model. parseOralStatus clears the model's non-problems and walks tooth
 * positions 1 to 32, emitting entries for missing teeth, denture runs, bridge groups, whole-tooth
 * states, surface and root-canal findings, and per-tooth custom conditions. After that loop it
 * adds site-independent conditions and one entry per periodontal note group. Each entry gets a
 * synthetic negative note ID built from the tooth number, and its text, free text and discipline
 * come from the matching source note. That note is found by the findNote overloads through the
 * cached notea array.
 */
package sytavio.txplan;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;

import sytavio.enums.AbutmentType;
import sytavio.enums.ActionType;
import sytavio.enums.AreaType;
import sytavio.enums.AttributeType;
import sytavio.enums.CariesType;
import sytavio.enums.CrownKindType;
import sytavio.enums.DefectType;
import sytavio.enums.FillingType;
import sytavio.enums.NoteTypeType;
import sytavio.enums.OverhangType;
import sytavio.enums.PonticType;
import sytavio.enums.RootFillingType;
import sytavio.enums.RootPartState;
import sytavio.enums.SensitivityType;
import sytavio.enums.ToothSiteType;
import sytavio.menueditor.ClinicalConditionDesc;
import sytavio.menueditor.ClinicalConditionRoot;
import sytavio.menueditor.MenuRoot;
import sytavio.menueditor.RootDesc;
import sytavio.menus.DentalMenuItem;
import sytavio.model.CustomCondition;
import sytavio.model.Mouth;
import sytavio.model.Tooth;
import sytavio.notes.ADentalNote;
import sytavio.notes.AreaSet;
import sytavio.notes.AttributeValue;
import sytavio.notes.MenuPath;
import sytavio.notes.PlainSelection;
import sytavio.notes.SelectionEntry;
import sytavio.txplan.datamodel.NonProblem;
import sytavio.txplan.datamodel.Problem;
import sytavio.txplan.datamodel.TreatmentPlanDataModel;
import sytavio.ui.DentalRecord;
import sytavio.ui.StatusTextPane.NonGraphicalStatusItem;

import ralradex.tools.RxTimeTools;
import ralradex.tools.StrTools;

import evronia.typesg.DentalNote;

/**
 * Class for recognizing the actual oral status options from the Mouth Status model in DR.
 * The results are converted to Problems/Non-Problems in the TreatmentPlanDataModel.
 */

public class ParseOralStatus {
	
	/**
	 * Record that supplies the mouth model, the clinical content menus and the dental notes
	 * manager.
	 */
	DentalRecord m_DR;
	/**
	 * Destination of every NonProblem built here; its non-problem list is cleared at the start of
	 * each parse.
	 */
	TreatmentPlanDataModel m_DataModel;
	/**
	 * Clinical content captured at construction and used to render menu path texts and note
	 * strings in addNonProblemFromStatus.
	 */
	RootDesc m_ClinicalContent;
	/**
	 * Running bridge counter stamped on each NonProblem as m_BridgeInt. The tooth loop raises it
	 * when a new bridge group starts and lowers it, never below zero, on teeth with no abutment
	 * and no pontic.
	 */
	int m_BridgeVal;
	/**
	 * Maps each generated negative note ID to the ID of the note it was copied from. It is static,
	 * so every instance shares it, and each constructor call replaces it with an empty table.
	 */
	public static Hashtable<Integer, Integer> m_NoteIDMap=new Hashtable<Integer, Integer>();
	/**
	 * Lazily filled snapshot of the notes manager's list, shared by every findNote overload and
	 * the perio pass, and reset to null at the start of each parse.
	 */
	ADentalNote[] notea=null;
		
	/**
	 * Constructor
	 * @param DR DR instance
	 * @param tpm TreatmentPlanDataModel to be filled
	 */
	public ParseOralStatus(DentalRecord DR, TreatmentPlanDataModel tpm) {
		// The clinical content is read once here, so later changes to the record's content are not
		// seen by addNonProblemFromStatus.
		this.m_DR=DR;
		this.m_DataModel=tpm;
		m_ClinicalContent=DR.getClinicalContent();
		m_NoteIDMap=new Hashtable<Integer, Integer>();
	}
	
	/**
	 * Rebuilds all oral-status NonProblems; calling it again first clears the model's non-problems
	 * and forces the note snapshot to be reloaded.
	 */
	public void parseOralStatus() {
		int nodeid=0;
		notea=null;
		m_DataModel.m_NonProblems.clear();
		Mouth model=m_DR.getModel();
		Hashtable<SelectionEntry, Hashtable<String, CustomCondition>> 
			hashes=model.getSiteCustomConditions();
		ClinicalConditionRoot root=m_DR.getClinicalContent().getClinicalConditionRoot();
		// Position in this array matters. Index 0 drives the missing-tooth pass, indices 5 to 7
		// are the denture kinds used by the denture scan, and every index is used as the last two
		// digits of the generated note ID, for example 13 for POST_AND_CORE.
		ActionType[] actions={ActionType.MISSING, ActionType.ERUPTING_PRIMARY, ActionType.ERUPTING_PERMANENT,
			ActionType.IMPACTED, ActionType.ROOT_TIP, ActionType.DENTURE_PARTIAL,
			ActionType.DENTURE_OVERDENTURE,ActionType.DENTURE_FULL,
			ActionType.FISSURE_SEALING, ActionType.IMPLANT, ActionType.SENSITIVITY_PLUS,
			ActionType.SENSITIVITY_MINUS, ActionType.SENSITIVITY_HYPER,
			ActionType.POST_AND_CORE, ActionType.RETENTION_PINS, 
			ActionType.ABUTMENT_METAL_CERAMIC_CONVENTIONAL,ActionType.ABUTMENT_CERAMIC_CONVENTIONAL,
			ActionType.ABUTMENT_FULL_CAST_CONVENTIONAL,ActionType.ABUTMENT_RESIN_BONDED_CONVENTIONAL,
			ActionType.ABUTMENT_TELESCOPIC_CONVENTIONAL,
			ActionType.PONTIC_METAL_CERAMIC,ActionType.PONTIC_FULL_CAST,
			ActionType.PONTIC_CERAMIC,ActionType.PONTIC_RESIN_BONDED,
			ActionType.PONTIC_PROVISIONAL, ActionType.TEMPORARY_BRIDGE,
			ActionType.ABUTMENT_METAL_CERAMIC_ADHESIVE,ActionType.ABUTMENT_FULL_CAST_ADHESIVE,
			ActionType.ABUTMENT_RESIN_BONDED_ADHESIVE, ActionType.ABUTMENT_PROVISIONAL,
			ActionType.ABUTMENT_PARTIAL_VENEER,
			ActionType.ABUTMENT_INLAY_METAL,ActionType.ABUTMENT_INLAY_CERAMIC,
			ActionType.ABUTMENT_ONLAY_METAL,ActionType.ABUTMENT_ONLAY_CERAMIC,
			ActionType.ROOT_FRACTURE,ActionType.CROWN_FRACTURE,ActionType.CROWN_ROOT_FRACTURE,
			ActionType.CROWN_MISSING, ActionType.PULPITIS,ActionType.PULP_NECROSIS,
			ActionType.CROWN_RESIN_COMPOSITE,
			ActionType.CROWN_RESIN_VENEER,ActionType.CROWN_METAL_CERAMIC,
			ActionType.CROWN_RESIN_BONDED, ActionType.CROWN_FULL_CAST,
			ActionType.CROWN_CERAMIC, ActionType.CROWN_TELESCOPIC,
			ActionType.CROWN_QUARTER, ActionType.CROWN_VENEER,
			ActionType.CROWN_TEMPORARY, ActionType.CROWN_PREFABRICATED_METAL};
		AreaType[] area_types={AreaType.TOOTH};
		// Map missing teeth
		for (int no=1; no<=32;no++) {
			ToothSiteType i=ToothSiteType.fromInt(no);
  		    Tooth t=model.getTooth(i);
  		    ToothSiteType ts=t.toothnumber();
  		    ActionType curact=actions[0];
  		    ADentalNote setnote=null;
			if (hasCondition(model,t,curact)) {
				PlainSelection ns=new PlainSelection();
				ns.add(new SelectionEntry(t.isPrimary(),ts,new AreaSet(AreaType.TOOTH)));
				ADentalNote newnote=ADentalNote.createNote(m_DR,NoteTypeType.PROBLEM_FINDING,
						ActionType.MISSING,ns,new MenuPath());	
				// Missing-tooth IDs use a factor of 1000, so tooth 14 gets -(14*1000+99) = -14099,
				// apart from the per-tooth IDs built with a factor of 100.
				newnote.getNote().setNoteID(-(ts.intValue()*1000+99));
				NonProblem d=new NonProblem(newnote,ns.asString()+" missing",Problem.class);				
				d.setID(newnote.getNoteID());
				d.m_Discipline=m_DR.getClinicalContent().getMenu(MenuRoot.DISCIPLINE_GENERAL).getNodeText();	
				m_DataModel.addNonProblem(d);
				nodeid++;			
			}
		}
		// Check bridges
		m_BridgeVal=0;
		// Set if any tooth carries perio data; it decides whether the perio-note pass after the
		// tooth loop runs.
		boolean hasperio=false;;
		LinkedList<Integer> groups=new LinkedList<Integer>();
		LinkedList<ToothSiteType> dentures=new LinkedList<ToothSiteType>();
		for (int no=1; no<=32;no++) {
			ToothSiteType i=ToothSiteType.fromInt(no);
  		    Tooth t=model.getTooth(i);
  		    ToothSiteType ts=t.toothnumber();
  		    if (t.getPerio().hasPerioData())
  		    	hasperio=true;
  		    // Handles a denture only on the first tooth of a run, because later teeth of the run
  		    // are added to dentures when the run is built.
  		    if (t.isDenture() && t.getGroup()>0 && !dentures.contains(i)) {
  		    	// The first denture note found decides ai, with partial (5) tried before
  		    	// overdenture (6) and full (7). That index is later both the action matched for
  		    	// the rest of the run and the ID suffix.
  		    	int ai=5;
  				ADentalNote setnote=findNote(ActionType.DENTURE_PARTIAL,i);
  				if (setnote==null) {
 				    ai=6;
 				    setnote=findNote(ActionType.DENTURE_OVERDENTURE,i);
  				}
  				if (setnote==null) {
  					ai=7;
  					setnote=findNote(ActionType.DENTURE_FULL,i);
  				}
  				// A denture note must carry a positive group for a run to be built; otherwise this
  				// tooth yields no denture entry.
  				int ogroup=setnote==null ? 0 : setnote.getGroup();
				if (setnote!=null && ogroup>0) {
					PlainSelection ns=new PlainSelection();
	  		    	// Scans forward from the current tooth and stops at the first tooth whose note
	  		    	// of the same kind is missing, belongs to another note group, or whose model
	  		    	// group differs. So a run covers only consecutive teeth, e.g. 3,4,5 but not
	  		    	// 3,5 when 4 breaks it.
	  		    	for (int nos=no; nos<=32;nos++) {
	  		    		ToothSiteType is=ToothSiteType.fromInt(nos);
	  		    		Tooth tsub=model.getTooth(is);
	  		    		ADentalNote tnote=findNote(actions[ai],is);
	  		    		if (tnote!=null && tnote.getGroup()==ogroup && t.getGroup()==tsub.getGroup()) {
	  		    			ns.add(new SelectionEntry(tsub.isPrimary(),is,new AreaSet(AreaType.CROWN)));
	  		    			dentures.add(is);
	  		    		}
	  		    		else
	  		    			break;
	  		    	}
			    	if (!ns.isEmpty()) {
			    		DentalMenuItem dmi=setnote.getDentalMenuItem();
						boolean isPlanOnlyCustom=false;
						if (dmi!=null)
							isPlanOnlyCustom=dmi.isPlanOnlyCustom();
						// Notes whose menu item is marked plan-only custom are left out of the
						// status list.
						if (isPlanOnlyCustom==false) {
							nodeid=addNonProblemFromStatus(setnote,ns,ai, ts,nodeid);
						}
					}
		    	}
			}		
  		    // Teeth without abutment or pontic lower the bridge counter, which stays at zero or
  		    // above.
  		    if (t.getCrown().getAbutmentType()==AbutmentType.NONE &&
  		    		t.getCrown().getPonticType()==PonticType.NONE) {
  		    	if (m_BridgeVal>0)
  		    		m_BridgeVal--;
  		    }
  		    else if (t.getGroup()>0) {
  		    	// Only a group different from the most recently recorded one starts a new bridge,
  		    	// so a bridge's later teeth, which share its group, do not create more entries.
  		    	if (groups.isEmpty() || groups.getLast().intValue()!=t.getGroup()) {
	  		    	groups.add(new Integer(t.getGroup()));
	  		    	m_BridgeVal++;
	  		    	PlainSelection ns=new PlainSelection();
		  		    	// Collects the consecutive teeth of this group; each is marked as pontic,
		  		    	// else abutment, else plain crown, with pontic checked last so it wins.
		  		    	for (int nos=no; nos<=32;nos++) {
		  		    		ToothSiteType is=ToothSiteType.fromInt(nos);
		  		    		Tooth tsub=model.getTooth(is);
		  		    		if (t.getGroup()!=tsub.getGroup())
		  		    			break;
		  		    		AreaType set=AreaType.CROWN;
		  		    		if (tsub.getCrown().getAbutmentType()!=AbutmentType.NONE)
		  		    			set=AreaType.ABUTMENT;
		  		    		if (tsub.getCrown().getPonticType()!=PonticType.NONE)
		  		    			set=AreaType.PONTIC;
			  		    	ns.add(new SelectionEntry(tsub.isPrimary(),is,new AreaSet(set)));
		  		    	}
		  		    if (!ns.isEmpty()) {
			  		    ADentalNote newnote=ADentalNote.createNote(m_DR,NoteTypeType.PROBLEM_FINDING,
			  					ActionType.NONE,ns,new MenuPath());	
			  		    // Bridge entries take the 99 suffix with a factor of 100, e.g. first tooth
			  		    // 3 gives -399.
			  		    newnote.getNote().setNoteID(-(ts.intValue()*100+99));
			  		    NonProblem d=new NonProblem(newnote,"FPD "+ns.asString(),Problem.class);				
			  		    d.setID(newnote.getNoteID());
			  		    d.m_Discipline=m_DR.getClinicalContent().getMenu(MenuRoot.DISCIPLINE_GENERAL).getNodeText();	
			  		    // Stored one below the counter just raised, so the first bridge in the
			  		    // mouth carries 0.
			  		    d.m_BridgeInt=m_BridgeVal-1;
			  		    m_DataModel.addNonProblem(d);
			  		    nodeid++;
		  		    }
  		    	}
  		    }
			// Surface and canal findings use indices offset by the length of actions, 52, so their
			// ID suffixes (52 to 93) follow the whole-tooth ones (1 to 51) and stay below the 99
			// used by bridges.
			int aioff=actions.length;
			// Starts at 1 because MISSING was handled in the first pass. Indices 5 to 7 (dentures)
			// always get false from hasCondition, so dentures come only from the scan above.
			for (int ai=1; ai<actions.length;ai++) {
	  		    ActionType curact=actions[ai];
	  		    ADentalNote setnote=null;
				// An entry needs both the model state and a matching non-progress note on this
				// tooth; a state without a note is skipped.
				if (hasCondition(model,t,curact)) {					
					setnote=findNote(curact,i);
					if (setnote!=null) {
						DentalMenuItem dmi=setnote.getDentalMenuItem();
						boolean isPlanOnlyCustom=false;
						if (dmi!=null)
							isPlanOnlyCustom=dmi.isPlanOnlyCustom();
						if (isPlanOnlyCustom==false) {
							PlainSelection ns=new PlainSelection();
							AreaType set=null; // last area of the note's selection is used
							for (SelectionEntry se:setnote.getSelection()) {
								AreaSet as=se.getAreas();
								for (AreaType at:as)
									set=at;
							}
							if (set==null)
								set=AreaType.TOOTH; // no area selected in the note
							ns.add(new SelectionEntry(t.isPrimary(),ts,new AreaSet(set)));
							nodeid=addNonProblemFromStatus(setnote,ns,ai,ts,nodeid);
						}
					}
				}
			}
			// Surface groups checked below; the same crown and root-surface areas are reused for
			// caries, recurring caries and fillings.
			AreaType[] crown_surfaces={AreaType.CROWN_BUCCAL, AreaType.CROWN_DISTAL, AreaType.CROWN_LINGUAL,
					AreaType.CROWN_MESIAL, AreaType.CROWN_OCCLUSAL};
			AreaType[] crown_root_surfaces={AreaType.ROOT_SURFACE_BUCCAL, AreaType.ROOT_SURFACE_DISTAL, AreaType.ROOT_SURFACE_LINGUAL,
					AreaType.ROOT_SURFACE_MESIAL};
			AreaType[] root_canals={AreaType.ROOT_BUCCAL, AreaType.ROOT_DISTAL, AreaType.ROOT_LINGUAL,
					AreaType.ROOT_MESIAL};

			// Parallel to cs_actions: the value at index ai is compared against the model and
			// cs_actions[ai] selects the note. The ranges 0-3 overhang, 4-12 caries, 13-18
			// recurring caries, 19 resection, 20-23 defects, 24 root caries, 25-35 fillings, 36-39
			// root fillings and 40-41 apical findings pick the test applied.
			Object[] cs_types={OverhangType.NONSPECIFIC, OverhangType.RESTORABLE, OverhangType.MARGINAL,
					OverhangType.RESTORABLE,
					CariesType.CARIES, CariesType.CARIES_INCIPIENT_1, CariesType.CARIES_INCIPIENT_2,
					CariesType.CARIES_SICCA, CariesType.CARIES_ARRESTED, CariesType.CARIES_ENAMEL, CariesType.CARIES_DENTIN,
					CariesType.CARIES_RESTORABLE, CariesType.CARIES_PULPAL,
					
					CariesType.CARIES_ARRESTED, CariesType.CARIES_ENAMEL, CariesType.CARIES_DENTIN,
					CariesType.CARIES_RESTORABLE, CariesType.CARIES_PULPAL,
					CariesType.CARIES, null,
					
					DefectType.NONSPECIFIC, DefectType.MARGINAL, DefectType.PROFYLACTIC,
					DefectType.NONSPECIFIC,CariesType.CARIES_INCIPIENT_1,
					FillingType.TEMPORARY, FillingType.COMPOSITE, FillingType.GLASIONOMER, FillingType.AMALGAM,
					FillingType.INLAY, FillingType.ONLAY, FillingType.RESIN_COMPOSITE_INLAY, FillingType.RESIN_COMPOSITE_ONLAY,
					FillingType.CERAMIC_INLAY, FillingType.CERAMIC_ONLAY, FillingType.PREVENTIVE_RESIN,
					RootFillingType.TEMPORARY, RootFillingType.FULL_ROOT_CANAL, RootFillingType.HALF_ROOT_CANAL,
					RootFillingType.OVER_APEX_ROOT_CANAL, null, null
					};
			ActionType[] cs_actions={ActionType.ABRASION, ActionType.OVERHANG, ActionType.OVERHANG_MARGINAL,
					ActionType.OVERHANG_RESTORABLE,
					ActionType.CARIES ,ActionType.CARIES_INCIPIENT_1,ActionType.CARIES_INCIPIENT_2,
					ActionType.CARIES_SICCA,ActionType.CARIES_ARRESTED,ActionType.CARIES_ENAMEL,ActionType.CARIES_DENTIN,
					ActionType.CARIES_RESTORABLE, ActionType.CARIES_PULPAL,
					ActionType.RECURRING_ARRESTED,ActionType.RECURRING_ENAMEL,ActionType.RECURRING_DENTIN,
					ActionType.RECURRING_RESTORABLE,ActionType.RECURRING_PULPAL, ActionType.RECURRING,
					ActionType.ROOT_RESECTION,
					ActionType.DEFECT,ActionType.DEFECT_MARGINAL,ActionType.DEFECT_PROFYCLACTIC,
					ActionType.DEFECT_RESTORABLE,ActionType.ROOT_CARIES,
					ActionType.FILLING_TEMPORARY, ActionType.FILLING_COMPOSITE,ActionType.FILLING_GLASIONOMER,
					ActionType.FILLING_AMALGAM, ActionType.FILLING_INLAY, ActionType.FILLING_ONLAY,
					ActionType.FILLING_RESIN_COMPOSITE_INLAY, ActionType.FILLING_RESIN_COMPOSITE_ONLAY,
					ActionType.FILLING_CERAMIC_INLAY, ActionType.FILLING_CERAMIC_ONLAY, ActionType.FILLING_PREVENTIVE_RESIN,
					ActionType.ROOT_FILLING_TEMPORARY, ActionType.ROOT_FILLING_FULL,
					ActionType.ROOT_FILLING_HALF, ActionType.ROOT_FILLING_OVER_APEX,
					ActionType.APIC_ACUTE, ActionType.APIC_CHRONIC	
					};			
			ADentalNote setnote=null;
			// For each finding kind, gathers every matching area of this tooth into one AreaSet,
			// so all carious surfaces of one kind become a single entry.
			for (int ai=0; ai<cs_types.length; ai++) {
				PlainSelection ns=new PlainSelection();
				AreaSet as=new AreaSet();
				if (ai>=0 && ai<=3) {
					for (AreaType at:crown_surfaces) {
						if (t.getCrownSurface(at).getOverhang()==cs_types[ai])
							as=as.add(at);
					}
				}
				if (ai>=4 && ai<=12) {
					for (AreaType at:crown_surfaces) {
						if (t.getCrownSurface(at).getCaries()==cs_types[ai])
							as=as.add(at);
					}
					for (AreaType at:crown_root_surfaces) {
						if (t.getRootSurface(at).getCaries()==cs_types[ai])
							as=as.add(at);
					}
				}
				// Recurring caries needs both the caries kind and the recurring flag on the
				// surface, so a surface can also appear under the plain caries kind from range
				// 4-12.
				if (ai>=13 && ai<=18) {
					for (AreaType at:crown_surfaces) {
						if (t.getCrownSurface(at).getCaries()==cs_types[ai] &&
								t.getCrownSurface(at).getRecurring()==true)
							as=as.add(at);
					}
					for (AreaType at:crown_root_surfaces) {
						if (t.getRootSurface(at).getCaries()==cs_types[ai] &&
								t.getRootSurface(at).getRecurring()==true)
							as=as.add(at);
					}
				}
				// Indices 19, 40 and 41 have null in cs_types and test canal flags instead of
				// comparing values.
				if (ai==19) {
					for (AreaType at:root_canals) {
						// mapArea2Canal turns a root area into an index into the tooth's canal
						// array.
						if (t.getRoot().getCanals()[Tooth.mapArea2Canal(at)].isResected())
							as=as.add(at);
					}
				}
				if (ai>=20 && ai<=23) {
					for (AreaType at:crown_surfaces) {
						if (t.getCrownSurface(at).getDefect()==cs_types[ai])
							as=as.add(at);
					}
				}				
				if (ai==24) { // root caries in root surfaces
					for (AreaType at:crown_root_surfaces) {
						if (t.getRootSurface(at).getCaries()==cs_types[ai])
							as=as.add(at);
					}
				}
				if (ai>=25 && ai<=35) { // Fillings in surfaces
					for (AreaType at:crown_surfaces) {
						if (t.getCrownSurface(at).getFilling()==cs_types[ai])
							as=as.add(at);
					}
					for (AreaType at:crown_root_surfaces) {
						if (t.getRootSurface(at).getFilling()==cs_types[ai])
							as=as.add(at);
					}
				}				
				if (ai>=36 && ai<=39) {
					for (AreaType at:root_canals) {
						if (t.getRoot().getCanals()[Tooth.mapArea2Canal(at)].getRootFilling()==cs_types[ai])
							as=as.add(at);
					}
				}
				if (ai==40) {
					for (AreaType at:root_canals) {
						if (t.getRoot().getCanals()[Tooth.mapArea2Canal(at)].isAcuteApic())
							as=as.add(at);
					}
				}
				if (ai==41) {
					for (AreaType at:root_canals) {
						if (t.getRoot().getCanals()[Tooth.mapArea2Canal(at)].isChronicApic())
							as=as.add(at);
					}
				}				
				// Example: caries (index 4) on a tooth whose number is 30 gives suffix 4+52 = 56
				// and ID -3056.
				if (!as.isEmpty()) {
					ns.add(new SelectionEntry(t.isPrimary(),ts,as));
					setnote=findNote(cs_actions[ai],ts);
					// Unlike the whole-tooth pass, a note without a menu item is skipped here as
					// well.
					if (setnote!=null && setnote.getDentalMenuItem()!=null 
							&& !setnote.getDentalMenuItem().isPlanOnlyCustom()) 					
						nodeid=addNonProblemFromStatus(setnote,ns,ai+aioff,ts,nodeid);
				}
			}			
			// Clinical Condition Framework...
			LinkedList<NonGraphicalStatusItem> collection=new LinkedList<NonGraphicalStatusItem>();
			// Custom conditions are keyed by selection entry; only entries on the current tooth
			// are taken, so each tooth's conditions are grouped separately.
			for (SelectionEntry se:hashes.keySet()) {
				if (se.getToothSite()==ts) {
					Hashtable<String, CustomCondition> conditions=hashes.get(se);
					for (String conditionName:conditions.keySet()) {
						CustomCondition condition=conditions.get(conditionName);
						ClinicalConditionDesc descriptor=root.getClinicalCondition(conditionName);	
						// Only conditions flagged present and whose descriptor is shown both in
						// the non-graphical view and in the treatment plan are listed.
						if (condition.getAttribute(AttributeType.HAS_CONDITION)==Boolean.TRUE) {
							if (descriptor.showInNGF() && descriptor.showInTxPlan()) {
								NonGraphicalStatusItem item=null;
								boolean addedtosel=false;
								// Merges the entry into an existing item with the same descriptor
								// and equal attribute values whose selection already has this
								// tooth site; otherwise a new item is started.
								for (NonGraphicalStatusItem ngsi:collection) {
									item=ngsi;
									if (ngsi.getDescriptor()==descriptor &&
										condition.compareLists(item.getAttributeValues(),
											condition.getAttributeValues(null))) {
										ToothSiteType tst=ToothSiteType.NONE;
										for(SelectionEntry ses:item.getSelection()) {
											if (ses.getToothSite()!=ToothSiteType.NONE)
												tst=ses.getToothSite();						
										}
										if (tst!=ToothSiteType.NONE && tst==se.getToothSite()) {
											item.addSelectionEntry(se);
											addedtosel=true;
											break;
										}
									}
								}
								if (addedtosel==false)
									collection.add(new NonGraphicalStatusItem(descriptor,condition,se));
							}
						}
					}
				}
			}
			if (!collection.isEmpty()) {
				int cnt=1;
				for (NonGraphicalStatusItem item:collection) {
					// Mark primary teeth in the selection
					for (SelectionEntry se:item.getSelection()) {
							if (se.getToothSite()!=null && se.getToothSite()!=ToothSiteType.NONE 
								&& m_DR.getModel().getTooth(se.getToothSite()).isPrimary()) 
									se.setPrimary(true);
						}
					// texts[0] becomes the entry text after the descriptor's category; the second
					// text is not used in this per-tooth pass.
					String[] texts=NonGraphicalStatusItem.finalizeTexts(item.getDescriptor(), item.getSelection(), 
							item.getConditions().getFirst(), item.getAttributeValues());
					
					ADentalNote newnote=ADentalNote.createNote(m_DR,NoteTypeType.PROBLEM_FINDING,
							ActionType.NONE,item.getSelection(),new MenuPath());
					// Per-tooth condition IDs count up from the bridge ID, e.g. tooth 3 gives
					// -398, -397 and so on for its first, second and later items.
					newnote.getNote().setNoteID(-(ts.intValue()*100+99)+cnt);
					cnt++;
					// The source note is found by attribute values, supplying free text and
					// discipline when present.
					setnote=findNote(item.getAttributeValues());					
					NonProblem d=new NonProblem(newnote,item.getDescriptor().getCategoryNGF()+" "+texts[0],Problem.class);				
					d.setID(newnote.getNoteID());
					if (setnote!=null && setnote.getFreeTextString()!=null)
						d.setNoteText(setnote.getFreeTextString());					
					// A missing note leaves the discipline unset and prints a message, except for
					// furcation involvement, whose missing note is not reported.
					if (setnote!=null)
						d.m_Discipline=getDiscipline(setnote);
					else if (item.getAttributeValues().isEmpty() || 
							item.getAttributeValues().getFirst().m_CustomCondition.equals("furcation_involvement")==false)
						System.out.println("NOTE NOT FOUND FOR:"+d);
					d.m_BridgeInt=m_BridgeVal;					
					m_DataModel.addNonProblem(d);
					nodeid++;
				}
			}
		} // main tooth iteration
		
		// Second stage: conditions stored on the mouth as a whole rather than on a site.
		LinkedList<NonGraphicalStatusItem> collection=new LinkedList<NonGraphicalStatusItem>();
		Hashtable<String, CustomCondition> conditions=model.getCustomConditions();
		for (String conditionName:conditions.keySet()) { // site independent ones
			CustomCondition condition=conditions.get(conditionName);
			if (condition.getAttribute(AttributeType.HAS_CONDITION)!=null &&
				condition.getAttribute(AttributeType.HAS_CONDITION).equals(Boolean.TRUE)) {
				ClinicalConditionDesc descriptor=root.getClinicalCondition(conditionName);
				NonGraphicalStatusItem ngsi=new NonGraphicalStatusItem(descriptor,condition);		
				// Unlike the per-tooth pass, only the non-graphical flag is checked, not the
				// treatment-plan flag.
				if (descriptor.showInNGF()) 
						collection.add(ngsi);
			}
		}
		if (!collection.isEmpty()) {
			for (NonGraphicalStatusItem item:collection) {
				// Mark primary teeth in the selection
				for (SelectionEntry se:item.getSelection()) {
						if (se.getToothSite()!=null && se.getToothSite()!=ToothSiteType.NONE 
							&& m_DR.getModel().getTooth(se.getToothSite()).isPrimary()) 
								se.setPrimary(true);
					}
				String[] texts=NonGraphicalStatusItem.finalizeTexts(item.getDescriptor(), item.getSelection(), 
						item.getConditions().getFirst(), item.getAttributeValues());
				// Texts are stored on the item before sorting, so the sort order of the items can
				// take them into account.
				item.m_CText=texts[1];
				item.m_Text=texts[0];
			}	
			// Sorting here fixes the order of both the entries and the IDs given out below.
			Collections.sort(collection);
			int cnt=1;
			for (NonGraphicalStatusItem item:collection) {
				ADentalNote setnote=findNote(item.getAttributeValues().getFirst().m_CustomCondition);
				ADentalNote newnote=ADentalNote.createNote(m_DR,NoteTypeType.PROBLEM_FINDING,
						ActionType.NONE,item.getSelection(),new MenuPath());
				// IDs count up from -3398 in sorted order.
				newnote.getNote().setNoteID(-3399+cnt);
				cnt++;
				NonProblem d=new NonProblem(newnote,item.m_Text,Problem.class);
				d.setID(newnote.getNoteID());
				if (setnote!=null && setnote.getFreeTextString()!=null)
					d.setNoteText(setnote.getFreeTextString());	
				d.m_NGFPath=item.getDescriptor().getCategoryNGF();
				if (setnote!=null) { // Check if in path starts with discipline - remove
					d.m_Discipline=getDiscipline(setnote);
					if (d.m_Discipline!=null) {
						// Drops a leading path segment that repeats the discipline. With
						// discipline "Periodontics" the prefix is "Periodonti", so a path
						// "Periodontal;Gingiva" becomes "Gingiva", and a path made only of that
						// segment becomes empty.
						String[] dis=d.m_Discipline.split(" ");
						// The path is split on semicolons when one appears after its first
						// character, otherwise on spaces.
						String[] ite=d.m_NGFPath.indexOf(";")>0 ? d.m_NGFPath.split(";") : d.m_NGFPath.split(" ");
						if (dis!=null && dis.length>0 && ite!=null && ite.length>0 && 
								ite[0].startsWith(dis[0].substring(0, dis[0].length()-2))) {
							if ((ite[0].length()+1)<d.m_NGFPath.length())
								d.m_NGFPath=d.m_NGFPath.substring(ite[0].length()+1, d.m_NGFPath.length());
							else
								d.m_NGFPath="";
						}
					}
				}
				d.m_BridgeInt=m_BridgeVal;
				m_DataModel.addNonProblem(d);
				nodeid++;
			}
		}
		// Perio pass: one entry per group of notes flagged as perio, run only when some tooth
		// carried perio data.
		if (true && hasperio) {
			LinkedList<Integer> periogroups=new LinkedList<Integer>();
			LinkedList<ADentalNote> perionotes=new LinkedList<ADentalNote>();
			HashMap<Integer, String> texts=new HashMap<Integer, String>();
			if (notea==null) {			
				LinkedList<ADentalNote> notes=m_DR.getDentalNotesMgr().getDentalNotes();
				notea=new ADentalNote[notes.size()];
				notes.toArray(notea);
			}
			// Scans the snapshot from its last element to its first, so the first note kept per
			// group is the one nearest the end of the list.
			int i=notea.length; while (--i>=0){
				ADentalNote cur=notea[i];
				if (cur==null)
					continue;
				if (cur.getFreeTextString()!=null) {
				}
				if (cur.m_HasPerio!=null && cur.m_HasPerio==true) {
					if (cur.getFreeTextString()!=null) {
						// Free texts of all perio notes in a group are joined with semicolons in
						// scan order.
						String oldt=texts.get(cur.getGroup());
						if (oldt!=null)
							oldt=oldt+";"+cur.getFreeTextString();
						else
							oldt=cur.getFreeTextString();
						texts.put(cur.getGroup(),oldt);
					}
					if (periogroups.contains(cur.getGroup())==false) {
						periogroups.add(cur.getGroup());
						perionotes.add(cur);
					}
				}
			}
			// The entry text is the kept note's recorded date followed by the perio-update menu
			// label, and the discipline is always periodontic.
			for (ADentalNote adn:perionotes) {				
				ADentalNote newnote=ADentalNote.createNote(m_DR,NoteTypeType.PROBLEM_FINDING,
						ActionType.NONE,new PlainSelection(),new MenuPath());
				// Every perio entry gets the same ID, -3499.
				newnote.getNote().setNoteID(-3499);
				String perio_update=RxTimeTools.formatDate(adn.getRecordedDate())+" "+
					m_DR.getClinicalContent().getMenu(MenuRoot.PERIO_UPDATE_MENU_ID).getNodeText();
				NonProblem d=new NonProblem(newnote,perio_update,Problem.class);
				d.setID(newnote.getNoteID());
				if (texts.get(adn.getGroup())!=null) 
					d.setNoteText(texts.get(adn.getGroup()));
				d.m_BridgeInt=m_BridgeVal;
				d.m_Discipline=m_DR.getClinicalContent().getMenu(MenuRoot.DISCIPLINE_PERIODONTIC).getNodeText();		
				m_DataModel.addNonProblem(d);
				nodeid++;
			}
		}
	}

	/**
	 * Builds one NonProblem from a copy of a status note, restricted to the selection ns, and
	 * returns nodeid plus one. The ID is -(ts*100+ai), e.g. tooth 2 and ai 13 give -213, and the
	 * text is the filtered menu path followed by the copy's own string.
	 */
	private int addNonProblemFromStatus(ADentalNote setnote, PlainSelection ns, int ai, ToothSiteType ts,int nodeid) {
		MenuPath p=setnote.getMenuPath();
		// work on a copy so the original note stays unchanged
		ADentalNote newnote=(ADentalNote)setnote.clone();
		if (setnote.getFreeTextString()!=null) {
		}
		// Gives the copy its own DentalNote built from the source, so the ID set on the next lines
		// is placed on that new object.
		newnote.setNote(new DentalNote(setnote.getNote()));
		newnote.setSelection(ns);
		newnote.getNote().setNoteID(-(ts.intValue()*100+ai));
		// Records where the generated entry came from, so its negative ID can be traced back to
		// the real note.
		m_NoteIDMap.put(newnote.getNote().getNoteID(),setnote.getNote().getNoteID());
		String s="";
		// Walks every path element except the last, skipping the root, examination, radiographic,
		// general, progress-note and diagnosis menus. Only the inner categories therefore prefix
		// the text.
		for (int ji=0; ji<p.size()-1; ji++) {
			if (p.getMenuIDat(ji)!=MenuRoot.ORAL_STATUS_UPDATE_ID &&
					p.getMenuIDat(ji)!=MenuRoot.ORAL_STATUS_UPDATE_ID_OLD &&
					p.getMenuIDat(ji)!=MenuRoot.MAIN_EXAMINATION &&
					p.getMenuIDat(ji)!=MenuRoot.MAIN_RADIOGRAPHIC &&
					p.getMenuIDat(ji)!=MenuRoot.DISCIPLINE_GENERAL &&
					p.getMenuIDat(ji)!=MenuRoot.MAIN_PROGRESS_NOTES &&
					p.getMenuIDat(ji)!=MenuRoot.MAIN_DIAGNOSIS) {
				s=s+StrTools.stripTags(p.getMenuText(m_ClinicalContent,ji));
				s=s+" ";
			}
		}
		// Tags are stripped from both the path texts and the note string before they are joined.
		s=s+StrTools.stripTags(newnote.asString(m_ClinicalContent,true));
		NonProblem d=new NonProblem(newnote,s,Problem.class);
		d.setID(newnote.getNoteID());
		d.setNoteText(newnote.getFreeTextString());
		d.setConsultText(newnote.getConsultString());
		d.m_BridgeInt=m_BridgeVal;
		d.m_Discipline=getDiscipline(setnote);
		m_DataModel.addNonProblem(d);
		nodeid++;
		return nodeid;
	}

	
	/**
	 * Picks the discipline label from the first element of the note's menu path. Radiographic and
	 * progress-note roots use their own menu, an examination root uses the second path element,
	 * and anything else falls back to general. It returns "Not Found2" and prints the path when
	 * the menu lookup gives null.
	 */
	private String getDiscipline(ADentalNote setnote) {
		MenuPath mp=setnote.getMenuPath();
		int id=0;
		if (mp.getMenuIDat(0)==MenuRoot.MAIN_RADIOGRAPHIC)
			id=MenuRoot.MAIN_RADIOGRAPHIC;
		else if (mp.getMenuIDat(0)==MenuRoot.MAIN_EXAMINATION)
			id=mp.getMenuIDat(1);
		else if (mp.getMenuIDat(0)==MenuRoot.MAIN_PROGRESS_NOTES)
			id=MenuRoot.MAIN_PROGRESS_NOTES;
		else
			id=MenuRoot.DISCIPLINE_GENERAL;
		if (id!=0) {
			DentalMenuItem dmi=m_DR.getClinicalContent().getMenu(id);
			if (dmi!=null)
				return dmi.getNodeText();
		}
		System.out.println("DISCIPLINE NOT FOUND:"+mp.getMenuIDat(0)+":"+mp.getMenuIDat(1));
		return "Not Found2";
	}
	
	/**
	 * Tests one whole-tooth state in the model for the given action; any action without a branch,
	 * including the three denture kinds, gives false. MISSING is also true for implants, and the
	 * crown-missing case needs the root part to be normal.
	 */
	private boolean hasCondition(Mouth model, Tooth t, ActionType at) {
		if (at==ActionType.MISSING) {
			if (t.isImplant())
				return true;
			return t.isMissingOrPonticOrDenture();
		}
		if (at==ActionType.ERUPTING_PRIMARY)
			return t.isErupting() && t.isPrimary();
		if (at==ActionType.ERUPTING_PERMANENT)
			return t.isErupting() && !t.isPrimary();
		if (at==ActionType.IMPACTED)
			return t.isImpacted();
		if (at==ActionType.ROOT_TIP)
			return t.isRootTip();
		if (at==ActionType.FISSURE_SEALING)
			return t.hasFissureSealing();			
		if (at==ActionType.IMPLANT)
			return t.isImplant();
		if (at==ActionType.SENSITIVITY_PLUS)
			return t.hasSensitivity(SensitivityType.PLUS);	
		if (at==ActionType.SENSITIVITY_MINUS)
			return t.hasSensitivity(SensitivityType.MINUS);
		if (at==ActionType.SENSITIVITY_HYPER)
			return t.hasSensitivity(SensitivityType.HYPER);
		if (at==ActionType.POST_AND_CORE)
			return t.hasPostAndCore();	
		if (at==ActionType.RETENTION_PINS)
			return t.getRetPins()>0;
		if (at==ActionType.ABUTMENT_METAL_CERAMIC_CONVENTIONAL) {
			return t.getCrown().getAbutmentType()==AbutmentType.CONVENTIONAL &&
				t.isCrown(CrownKindType.METAL_CERAMIC);
		}
		if (at==ActionType.ABUTMENT_CERAMIC_CONVENTIONAL) {
			return t.getCrown().getAbutmentType()==AbutmentType.CONVENTIONAL &&
			t.isCrown(CrownKindType.CERAMIC);
		}
		if (at==ActionType.ABUTMENT_FULL_CAST_CONVENTIONAL) {
			return t.getCrown().getAbutmentType()==AbutmentType.CONVENTIONAL &&
			t.isCrown(CrownKindType.FULL_CAST);
		}
		if (at==ActionType.ABUTMENT_RESIN_BONDED_CONVENTIONAL) {
			return t.getCrown().getAbutmentType()==AbutmentType.CONVENTIONAL &&
			t.isCrown(CrownKindType.RESIN_BONDED);
		}
		if (at==ActionType.ABUTMENT_TELESCOPIC_CONVENTIONAL) {
			return t.getCrown().getAbutmentType()==AbutmentType.CONVENTIONAL &&
				t.isCrown(CrownKindType.TELESCOPIC);
		}
		if (at==ActionType.PONTIC_METAL_CERAMIC) {
			return t.getCrown().getPonticType()==PonticType.CONVENTIONAL &&
				t.isCrown(CrownKindType.METAL_CERAMIC);
		}
		if (at==ActionType.PONTIC_CERAMIC) {
			return t.getCrown().getPonticType()==PonticType.CONVENTIONAL &&
				t.isCrown(CrownKindType.CERAMIC);
		}
		if (at==ActionType.PONTIC_FULL_CAST) {
			return t.getCrown().getPonticType()==PonticType.CONVENTIONAL &&
				t.isCrown(CrownKindType.FULL_CAST);
		}
		if (at==ActionType.PONTIC_RESIN_BONDED) {
			return t.getCrown().getPonticType()==PonticType.CONVENTIONAL &&
				t.isCrown(CrownKindType.RESIN_BONDED);
		}
		if (at==ActionType.PONTIC_PROVISIONAL) {
			return t.getCrown().getPonticType()==PonticType.CONVENTIONAL &&
				t.isCrown(CrownKindType.TEMPORARY);
		}			
		if (at==ActionType.TEMPORARY_BRIDGE) {
			// A temporary bridge counts either as a missing-crown pontic or as an abutment that
			// still has its crown, with a temporary crown in both cases.
			return (t.getCrown().isMissing() && t.isPontic() && t.isCrown(CrownKindType.TEMPORARY)) ||
			(t.getCrown().isMissing()==false && t.isAbutment() && t.isCrown(CrownKindType.TEMPORARY));
		}			
		if (at==ActionType.ABUTMENT_METAL_CERAMIC_ADHESIVE) {
			return t.getCrown().getAbutmentType()==AbutmentType.ACID_ETCHED &&
				t.isCrown(CrownKindType.METAL_CERAMIC);
		}
		if (at==ActionType.ABUTMENT_FULL_CAST_ADHESIVE) {
			return t.getCrown().getAbutmentType()==AbutmentType.ACID_ETCHED &&
				t.isCrown(CrownKindType.FULL_CAST);
		}
		if (at==ActionType.ABUTMENT_RESIN_BONDED_ADHESIVE) {
			return t.getCrown().getAbutmentType()==AbutmentType.ACID_ETCHED &&
				t.isCrown(CrownKindType.RESIN_BONDED);
		}
		if (at==ActionType.ABUTMENT_PROVISIONAL) {
			return t.getCrown().getAbutmentType()==AbutmentType.CONVENTIONAL &&
				t.isCrown(CrownKindType.TEMPORARY);
		}		
		if (at==ActionType.ABUTMENT_PARTIAL_VENEER) {
			return t.getCrown().getAbutmentType()==AbutmentType.CONVENTIONAL &&
				t.isCrown(CrownKindType.RESIN_VENEER);
		}
		if (at==ActionType.ABUTMENT_INLAY_METAL) {
			return t.getCrown().getAbutmentType()==AbutmentType.CONVENTIONAL &&
				t.isCrown(CrownKindType.FULL_CAST);
		}
		if (at==ActionType.ABUTMENT_INLAY_CERAMIC) {
			return t.getCrown().getAbutmentType()==AbutmentType.CONVENTIONAL &&
			t.isCrown(CrownKindType.CERAMIC);
		}
		if (at==ActionType.ABUTMENT_ONLAY_METAL) {
			return t.getCrown().getAbutmentType()==AbutmentType.CONVENTIONAL &&
				t.isCrown(CrownKindType.FULL_CAST);
		}
		if (at==ActionType.ABUTMENT_ONLAY_CERAMIC) {
			return t.getCrown().getAbutmentType()==AbutmentType.CONVENTIONAL &&
				t.isCrown(CrownKindType.CERAMIC);
		}
		if (at==ActionType.ROOT_FRACTURE) {
			return t.hasRootFracture();				
		}
		if (at==ActionType.CROWN_FRACTURE) {
			return t.hasCrownFracture();
		}
		if (at==ActionType.CROWN_ROOT_FRACTURE) {
			// Requires both fractures, so such a tooth also meets the root-fracture and
			// crown-fracture tests above and can produce entries for each.
			return t.hasRootFracture() && t.hasCrownFracture();
		}
		if (at==ActionType.CROWN_MISSING) {
			return t.getCrown().isMissing() && t.getRootPart_State()==RootPartState.NORMAL;
		}
		if (at==ActionType.PULPITIS) {
			return t.hasPulpitis();				
		}
		if (at==ActionType.PULP_NECROSIS) {
			return t.hasPulpNecrosis();				
		}
		if (at==ActionType.CROWN_RESIN_COMPOSITE) {
			return t.isCrown(CrownKindType.RESIN_COMPOSITE);
		}
		if (at==ActionType.CROWN_RESIN_VENEER) {
			return t.isCrown(CrownKindType.RESIN_VENEER);
		}
		if (at==ActionType.CROWN_METAL_CERAMIC) {
			return t.isCrown(CrownKindType.METAL_CERAMIC);
		}
		if (at==ActionType.CROWN_RESIN_BONDED) {
			return t.isCrown(CrownKindType.RESIN_BONDED);
		}
		if (at==ActionType.CROWN_FULL_CAST) {
			return t.isCrown(CrownKindType.FULL_CAST);
		}
		if (at==ActionType.CROWN_CERAMIC) {
			return t.isCrown(CrownKindType.CERAMIC);
		}
		if (at==ActionType.CROWN_TELESCOPIC) {
			return t.isCrown(CrownKindType.TELESCOPIC);
		}
		if (at==ActionType.CROWN_QUARTER) {
			return t.isCrown(CrownKindType.QUARTER);
		}
		if (at==ActionType.CROWN_VENEER) {
			return t.isCrown(CrownKindType.VENEER);
		}
		if (at==ActionType.CROWN_TEMPORARY) {
			return t.isCrown(CrownKindType.TEMPORARY);
		}
		if (at==ActionType.CROWN_PREFABRICATED_METAL) {
			return t.isCrown(CrownKindType.PREFABRICATED_METAL);
		}
		return false;
	}

	/**
	 * Returns the first note, scanning from the end of the snapshot, whose action matches, which
	 * is not a progress note and whose selection holds the tooth site; a null site never matches.
	 * It returns null when nothing matches.
	 */
	private ADentalNote findNote(ActionType at, ToothSiteType ts) {
		ADentalNote ret=null;
		if (notea==null) {			
			LinkedList<ADentalNote> notes=m_DR.getDentalNotesMgr().getDentalNotes();
			notea=new ADentalNote[notes.size()];
			notes.toArray(notea);
		}
		int i=notea.length; 
		while (--i>=0){
			ADentalNote cur=notea[i];
			if (cur.getActionID()==at.intValue()) {
				if (cur.getNoteType()!=NoteTypeType.PROGRESS_NOTE) {
					if (ts!=null && cur.getSelection().contains(ts))
						return cur;
				}
			}
		}
		return ret;
	}

	/**
	 * Returns the note nearest the end of the snapshot that has any attribute value naming the
	 * given custom condition, or null for a null name or no match.
	 */
	private ADentalNote findNote(String customCondition) {
		if (customCondition==null)
			return null;
		ADentalNote ret=null;
		if (notea==null) {			
			LinkedList<ADentalNote> notes=m_DR.getDentalNotesMgr().getDentalNotes();
			notea=new ADentalNote[notes.size()];
			notes.toArray(notea);
		}
		int i=notea.length; 
		while (--i>=0){
			ADentalNote cur=notea[i];
			LinkedList<AttributeValue> attrs=cur.getAttributeValues();
			if (attrs!=null && !attrs.isEmpty()) {
				for (AttributeValue av:attrs) {
					if (av.m_CustomCondition.equals(customCondition))
						return cur;
				}
			}
		}
		return ret;
	}
		
	/**
	 * Tries each attribute value in order and returns the first note found for it. For the
	 * furcation-involvement condition any note flagged as perio matches; for others a note must
	 * name the same custom condition. It returns null when the list is empty or nothing matches.
	 */
	private ADentalNote findNote(LinkedList<AttributeValue> vals) {
		if (vals==null || vals.isEmpty())
			return null;
		if (notea==null) {			
			LinkedList<ADentalNote> notes=m_DR.getDentalNotesMgr().getDentalNotes();
			notea=new ADentalNote[notes.size()];
			notes.toArray(notea);
		}
		ADentalNote ret=null;
		for (AttributeValue val:vals) {
			String customCondition=val.m_CustomCondition;		
			int i=notea.length; 
			while (--i>=0){
				ADentalNote cur=notea[i];
				if (cur==null)
					continue;
				if (customCondition.equals(Mouth.m_FurcationInvolvementCC)) {
					if (cur.m_HasPerio!=null && cur.m_HasPerio==true)
						return cur;
				}
				else {
					LinkedList<AttributeValue> attrs=cur.getAttributeValues();
					if (attrs!=null && !attrs.isEmpty()) {
						for (AttributeValue av:attrs) {
							if (av.m_CustomCondition.equals(customCondition))
								return cur;
						}
					}
				}
			}
		}
		return ret;
	}	
}
