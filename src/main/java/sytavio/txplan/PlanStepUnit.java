/*
 * Records single treatment-plan editing steps and converts lists of them to and from flat PlanAttr
 * rows for storage. toAttrs maps each step type onto a row whose attribute code is the step number
 * offset by ATTR_PLAN_ATTRIB_FIRST. It packs the step's fields into the row's int, double and
 * string slots and follows the row with one tooth-site row per selection entry. fromAttrs reverses
 * this row by row, rejoining split free text from the preceding row and collecting tooth-site rows
 * that point at the row's attribute id. Neither method reads or changes the fields of the instance
 * it is called on, and a type's slot layout must be kept the same in both.
 */
package sytavio.txplan;

import java.util.Iterator;
import java.util.LinkedList;

import sytavio.enums.NumericInputType;
import sytavio.enums.PlanStepType;
import sytavio.enums.ToothSiteType;
import sytavio.notes.AreaSet;
import sytavio.notes.ExtraoralAreaSet;
import sytavio.notes.MucosalAreaSet;
import sytavio.notes.PlainSelection;
import sytavio.notes.SelectionEntry;

import evronia.types.DRConstants;
import evronia.typesg.PlanAttr;
import evronia.typesg.TreatmentPlan;

public class PlanStepUnit
{

	/**
	 * Two units are equal when the step type (compared by reference), the six id fields, the
	 * approval stamp, m_Completed and the six text fields match; two null strings count as equal.
	 * Selection, option and menu ids, creation stamps, m_CompletedDate and the input and material
	 * fields are ignored, so steps that differ only there compare equal.
	 */
	@Override
	public boolean equals(Object o)
	{
		if(o == null || !(o instanceof PlanStepUnit)) return false;
		PlanStepUnit u = (PlanStepUnit)o;

		if(m_StepType != u.m_StepType) return false;
		if(m_NoteId != u.m_NoteId) return false;
		if(m_NodeId != u.m_NodeId) return false;
		if(m_GroupId != u.m_GroupId) return false;
		if(m_PlanId != u.m_PlanId) return false;
		if(m_FatherId != u.m_FatherId) return false;
		if(m_TFatherId != u.m_TFatherId) return false;
		if(m_ApprovedDate != u.m_ApprovedDate) return false;
		if(m_ApprovedTime != u.m_ApprovedTime) return false;
		if(m_ApprovedBy != u.m_ApprovedBy) return false;
		if(m_Completed != u.m_Completed) return false;
		if(m_NoteText == null && u.m_NoteText != null) return false;
		if(m_NoteText != null && !m_NoteText.equals(u.m_NoteText)) return false;
		if(m_Name == null && u.m_Name != null) return false;
		if(m_Name != null && !m_Name.equals(u.m_Name)) return false;
		if(m_Prognosis == null && u.m_Prognosis != null) return false;
		if(m_Prognosis != null && !m_Prognosis .equals(u.m_Prognosis)) return false;
		if(m_Price == null && u.m_Price != null) return false;
		if(m_Price != null && !m_Price .equals(u.m_Price)) return false;
		if(m_Phase == null && u.m_Phase != null) return false;
		if(m_Phase != null && !m_Phase.equals(u.m_Phase)) return false;
		if(m_Completion == null && u.m_Completion != null) return false;
		if(m_Completion != null && !m_Completion.equals(u.m_Completion)) return false;


		return true;
	}

	/**
	 * Builds a colon-separated debug label of type, name, node, note and group ids. For example, a
	 * step with no type, name "Visit 1", node 12, note 0 and group 3 gives "null:Visit 1:12:0:3".
	 */
	@Override
	public String toString()
	{
		String s="";
		s += (m_StepType != null ? m_StepType.asString() : "null")+":"+m_Name+":"+m_NodeId+":"+m_NoteId+":"+m_GroupId;
		return s;
	}

	/**
	 * Returns a new list with one row per step whose type is handled below, plus a continuation
	 * row for long free text and one row per selection entry. Row order follows the input order,
	 * every row takes its plan id from plan, and each main row carries the step's creation stamp
	 * as its update stamp.
	 */
	public LinkedList<PlanAttr> toAttrs(LinkedList<PlanStepUnit> units,TreatmentPlan plan)
	{
		LinkedList<PlanAttr> pa = new LinkedList<PlanAttr>();
		Iterator<PlanStepUnit> it = units.iterator();
		while(it.hasNext())
		{
			PlanStepUnit psu = it.next();
			PlanAttr pattr = new PlanAttr();
			PlanAttr extraattr=null;
			// fromAttrs subtracts the same offset and accepts only codes strictly between the
			// first and last bounds.
			pattr.setAttrType(psu.m_StepType.intValue()+DRConstants.ATTR_PLAN_ATTRIB_FIRST);
			pattr.setPlanID(plan.getPlanID());
			pattr.setUpdatedBy(psu.m_CreatedBy);
			pattr.setUpdatedDate(psu.m_CreatedDate);
			pattr.setUpdatedTime(psu.m_CreatedTime);
			boolean noadd=false;

			if(psu.m_StepType == PlanStepType.SET_AS_PROBLEM)
			{
				// One of the layouts that put the node id in the double slot; fromAttrs casts it
				// back to int.
				pattr.setIntValue(psu.m_NoteId);
				pattr.setDoubleValue(psu.m_NodeId);
			}
			else if(psu.m_StepType == PlanStepType.ADD_NOTE)
			{
				pattr.setIntValue(psu.m_NodeId);
				pattr.setStringValue(psu.m_NoteText);
			}
			else if(psu.m_StepType == PlanStepType.ADD_APPROVAL)
			{
				pattr.setIntValue(psu.m_NodeId);
				// The approval stamp is joined as "date;time;by", for example "5;930;7"; fromAttrs
				// needs all three parts to restore any of them.
				pattr.setStringValue(psu.m_ApprovedDate+";"
						+psu.m_ApprovedTime+";"
						+psu.m_ApprovedBy);
			}
			else if(psu.m_StepType == PlanStepType.ADD_NEW_GROUP)
			{
				pattr.setIntValue(psu.m_NodeId);
				pattr.setStringValue(psu.m_Name);
			}
			else if(psu.m_StepType == PlanStepType.ADD_NEW_VISIT)
			{
				pattr.setIntValue(psu.m_NodeId);
				pattr.setStringValue(psu.m_Name);
			}
			else if(psu.m_StepType == PlanStepType.ADD_INPUT_FREE_TEXT1)
			{
				pattr.setIntValue(psu.m_NodeId);
				// Text of 259 characters or more is split: the first 259 stay in this row and the
				// remainder, capped again at 259, goes to a continuation row, so at most 518
				// characters are stored. For example, 300 characters give 259 here and 41 in the
				// continuation, and exactly 259 characters give an empty continuation.
				if(psu.m_InputStringValue!=null && psu.m_InputStringValue.length()>=259)
				{
					// Text too long for one attribute: the rest goes to a follow-up attribute
					String s1 = psu.m_InputStringValue.substring(0, 259);
					String s2 = psu.m_InputStringValue.substring(259,psu.m_InputStringValue.length());
					pattr.setStringValue(s1);
					extraattr = new PlanAttr();
					// One code above this step's own, which fromAttrs matches as
					// ADD_INPUT_FREE_TEXT2 by the same node id in the row before the main row.
					extraattr.setAttrType(psu.m_StepType.intValue()+301);
					extraattr.setPlanID(plan.getPlanID());
					extraattr.setIntValue(psu.m_NodeId);
					if(s2.length()>=259)
					{
						s2=s2.substring(0,259);
					}
					extraattr.setStringValue(s2);
					// The continuation is added here, ahead of the main row that is appended after
					// the branch, which is the order fromAttrs expects.
					pa.add(extraattr);
				}
				else pattr.setStringValue(psu.m_InputStringValue);

			}
			else if(psu.m_StepType == PlanStepType.ADD_INPUT_INFO)
			{
				pattr.setIntValue(psu.m_NodeId);
				pattr.setDoubleValue(psu.m_InputDoubleValue);
				// The string slot holds the input type number, then ";materialID" only when the
				// material id is positive, then ";lot" only when a lot is also set. For example,
				// type 2, material 15 and lot "A7" give "2;15;A7", while material 0 gives just
				// "2".
				String inputValue = (""+psu.m_InputType.intValue());
				if(psu.m_MaterialID>0)
				{
					inputValue+=(";"+psu.m_MaterialID);
					if(psu.m_MaterialLot!=null)
					{
						inputValue+=(";"+psu.m_MaterialLot);
					}
				}
				pattr.setStringValue(inputValue);
			}
			else if(psu.m_StepType == PlanStepType.ADD_PROBLEM_TO_GROUP)
			{
				// Here the note id goes into the string slot and the group id into the int slot;
				// fromAttrs parses the string back with Integer.parseInt.
				pattr.setStringValue(""+psu.m_NoteId);
				pattr.setIntValue(psu.m_GroupId);
			}
			else if(psu.m_StepType == PlanStepType.ADD_NEW_OPTION)
			{
				pattr.setStringValue(psu.m_Name);
				pattr.setIntValue(psu.m_NodeId);
				pattr.setDoubleValue(psu.m_GroupId);
			}
			else if(psu.m_StepType == PlanStepType.ADD_TREATMENT_TO_OPTION
					|| psu.m_StepType == PlanStepType.ADD_TREATMENT_TO_CURRENT
					|| psu.m_StepType == PlanStepType.ADD_TREATMENT_TO_VISIT)
			{
				// Treatment steps keep the option id as int, the menu id as double and four ids
				// joined as "father:node:group:tfather", for example "4:17:2:0".
				pattr.setIntValue(psu.m_OptionId);
				pattr.setDoubleValue(psu.m_MenuId);
				pattr.setStringValue(""+psu.m_FatherId+":"+psu.m_NodeId+":"+psu.m_GroupId+":"+psu.m_TFatherId);
			}
			else if(psu.m_StepType == PlanStepType.ADD_NEW_PLAN)
			{
				pattr.setIntValue(psu.m_NodeId);
				pattr.setStringValue(psu.m_Name);
			}
			else if(psu.m_StepType == PlanStepType.ADD_OPTION_TO_PLAN)
			{
				pattr.setStringValue(psu.m_Name);
				// The node id goes into the double slot and the plan id into the int slot.
				pattr.setDoubleValue(psu.m_NodeId);
				pattr.setIntValue(psu.m_PlanId);
			}
			else if(psu.m_StepType == PlanStepType.SET_PROGNOSIS)
			{
				pattr.setStringValue(psu.m_Prognosis);
				pattr.setIntValue(psu.m_NodeId);
			}
			else if(psu.m_StepType == PlanStepType.SET_PRICE)
			{
				pattr.setStringValue(psu.m_Price);
				pattr.setIntValue(psu.m_NodeId);
			}
			else if(psu.m_StepType == PlanStepType.SET_PHASE)
			{
				pattr.setStringValue(psu.m_Phase);
				pattr.setIntValue(psu.m_NodeId);
			}
			else if(psu.m_StepType == PlanStepType.SET_COMPLETION)
			{
				pattr.setStringValue(psu.m_Completion);
				pattr.setIntValue(psu.m_NodeId);
			}
			else if(psu.m_StepType == PlanStepType.SET_COMPLETED)
			{
				// The completion flag is stored as decimal text next to the node id.
				pattr.setStringValue(""+psu.m_Completed);
				pattr.setIntValue(psu.m_NodeId);
			}
			else if(psu.m_StepType == PlanStepType.SET_APPROVED)
			{
				// The approver id is written as text, the date as int and the time as double;
				// fromAttrs parses the text back without catching failures.
				pattr.setStringValue(""+psu.m_ApprovedBy);
				pattr.setIntValue(psu.m_ApprovedDate);
				pattr.setDoubleValue(psu.m_ApprovedTime);
			}
			else if(psu.m_StepType == PlanStepType.SET_AS_CURRENT)
			{
				pattr.setStringValue(psu.m_Name);
				pattr.setIntValue(psu.m_PlanId);
			}else
			{
				// Any other step type, including the ADD_INPUT_FREE_TEXT2 continuation type,
				// writes no row and none of its selection rows.
				noadd=true;
			}

			// The 259-character cap applies to every main row's string, including names, prices
			// and the joined id strings.
			if(pattr.getStringValue()!=null && pattr.getStringValue().length()>=259)
			{
				pattr.setStringValue(pattr.getStringValue().substring(0,259));
			}
			if(!noadd)
			{
				pa.add(pattr);
				// Selection rows follow directly after their step's row and are written only for
				// steps that produced a main row.
				if(psu.m_Selection!=null && !psu.m_Selection.isEmpty())
				{
					Iterator<SelectionEntry> ite = psu.m_Selection.iterator();
					while(ite.hasNext())
					{
						SelectionEntry se = ite.next();
						PlanAttr sattr = new PlanAttr();
						sattr.setPlanID(plan.getPlanID());
						// The code is ATTR_TOOTHSITE_FIRST plus the tooth site number. The int
						// slot is the area set's value with bit 31 set for a primary entry, so a
						// primary entry with areas 5 stores 0x80000005.
						sattr.setAttrType(DRConstants.ATTR_TOOTHSITE_FIRST+se.getToothSite().intValue());
						sattr.setIntValue(se.getAreas().asInt()|(se.isPrimary()?0x80000000:0));
						String mu = se.getMucosalAreas().asByteString();
						String eo = se.getExtraoralAreas().asByteString();
						// The string slot is written as "mucosal:extraoral" only when at least one
						// byte string is non-null; otherwise it stays null.
						if(mu!=null ||eo!=null)
						{
							sattr.setStringValue(mu+":"+eo);
						}

						if(sattr.getStringValue()!=null && sattr.getStringValue().length()>=259)
						{
							sattr.setStringValue(sattr.getStringValue().substring(0,259));
						}
						pa.add(sattr);
					}
				}
			}
		}

		return pa;
	}

	/**
	 * Returns one unit for every input row, in order. Plan-step rows get their type, creation
	 * stamp and fields decoded, while tooth-site rows and unknown rows still yield a unit whose
	 * step type stays null. Every unit gets a non-null selection, filled from tooth-site rows
	 * anywhere in the list.
	 */
	public  LinkedList<PlanStepUnit> fromAttrs(LinkedList<PlanAttr> attrs)
	{
		LinkedList<PlanStepUnit> ps = new LinkedList<PlanStepUnit>();
		Iterator<PlanAttr> it = attrs.iterator();
		PlanAttr planattr = null;
		while(it.hasNext())
		{
			// The previous row is kept so that a free-text row can pick up the continuation
			// written just before it.
			PlanAttr before = planattr;
			planattr = it.next();
			PlanStepUnit psu = new PlanStepUnit();
			int t = planattr.getAttrType();
			// Bounds are exclusive, matching the offset added in toAttrs.
			if(t>DRConstants.ATTR_PLAN_ATTRIB_FIRST && t<DRConstants.ATTR_PLAN_ATTRIB_LAST)
			{
				psu.m_StepType = PlanStepType.fromInt(PlanStepType.class,t-DRConstants.ATTR_PLAN_ATTRIB_FIRST);
				psu.m_CreatedDate = planattr.getUpdatedDate();
				psu.m_CreatedTime = planattr.getUpdatedTime();
				psu.m_CreatedBy = planattr.getUpdatedBy();

				if(psu.m_StepType == PlanStepType.SET_AS_PROBLEM)
				{
					psu.m_NoteId = planattr.getIntValue();
					psu.m_NodeId = (int)planattr.getDoubleValue();
				}
				else if(psu.m_StepType == PlanStepType.ADD_NEW_GROUP)
				{
					psu.m_Name = planattr.getStringValue();
					psu.m_NodeId = planattr.getIntValue();
				}
				else if(psu.m_StepType == PlanStepType.ADD_NEW_VISIT)
				{
					psu.m_Name = planattr.getStringValue();
					psu.m_NodeId = planattr.getIntValue();
				}
				else if(psu.m_StepType == PlanStepType.ADD_NOTE)
				{
					psu.m_NoteText = planattr.getStringValue();
					psu.m_NodeId = planattr.getIntValue();
				}
				else if(psu.m_StepType == PlanStepType.ADD_INPUT_FREE_TEXT1)
				{
					psu.m_InputStringValue = planattr.getStringValue();
					psu.m_NodeId = planattr.getIntValue();
					// Append the continuation part stored for the same node, if any; toAttrs writes
					// it directly before this row
					PlanAttr pa2=before;
					if(pa2!=null)
					{
						int q = pa2.getAttrType();
						if(q>DRConstants.ATTR_PLAN_ATTRIB_FIRST && q<DRConstants.ATTR_PLAN_ATTRIB_LAST)
						{
							PlanStepType pet = PlanStepType.fromInt(PlanStepType.class,q-DRConstants.ATTR_PLAN_ATTRIB_FIRST);
							// The continuation row is also decoded into a unit of its own that
							// carries only its type and stamps, because no branch below handles
							// its type.
							if(pet == PlanStepType.ADD_INPUT_FREE_TEXT2 && pa2.getIntValue()==psu.m_NodeId)
							{
								// The continuation holds the later characters, so it is appended
								// after this row's text; for example, 259 plus 41 characters
								// rebuild the original 300.
								psu.m_InputStringValue+=pa2.getStringValue();
							}
						}
					}
				}
				else if(psu.m_StepType == PlanStepType.ADD_INPUT_INFO)
				{
					psu.m_NodeId = planattr.getIntValue();
					psu.m_InputDoubleValue = planattr.getDoubleValue();
					// The string is split on ';' into type, material id and lot. Any parse failure
					// is swallowed and keeps the fields parsed before it, so "2;abc" sets the
					// input type and leaves the material id at 0.
					String outStr = planattr.getStringValue();
					if(outStr!=null){
						try{
							String[] outparts = outStr.split(";");
							if(outparts.length > 0)
							{
								int tindex = Integer.parseInt(outparts[0]);
								psu.m_InputType = NumericInputType.fromInt(tindex);
							}
							if(outparts.length > 1)
							{
								psu.m_MaterialID = Integer.parseInt(outparts[1]);
							}
							if(outparts.length > 2)
							{
								psu.m_MaterialLot = outparts[2];
							}
						}catch(Exception e){}
					}

				}

				else if(psu.m_StepType == PlanStepType.ADD_APPROVAL)
				{
					psu.m_NodeId = planattr.getIntValue();
					// At least three parts are needed; with fewer, only the node id is set, and a
					// parse failure keeps the fields already read.
					String[] apps = planattr.getStringValue().split(";");
					if(apps!=null && apps.length>2)
					{
						try{
							psu.m_ApprovedDate = Integer.parseInt(apps[0]);
							psu.m_ApprovedTime = Integer.parseInt(apps[1]);
							psu.m_ApprovedBy = Integer.parseInt(apps[2]);
						}catch(Exception e){}
					}
				}
				else if(psu.m_StepType == PlanStepType.ADD_PROBLEM_TO_GROUP)
				{
					// A non-numeric string makes Integer.parseInt throw NumberFormatException out
					// of fromAttrs, since this parse is not caught.
					psu.m_NoteId = Integer.parseInt(planattr.getStringValue());
					psu.m_GroupId = planattr.getIntValue();
				}
				else if(psu.m_StepType == PlanStepType.ADD_NEW_OPTION)
				{
					psu.m_Name = planattr.getStringValue();
					psu.m_NodeId = planattr.getIntValue();
					psu.m_GroupId = (int)planattr.getDoubleValue();
				}
				else if(psu.m_StepType == PlanStepType.ADD_TREATMENT_TO_OPTION
						|| psu.m_StepType == PlanStepType.ADD_TREATMENT_TO_CURRENT
						|| psu.m_StepType == PlanStepType.ADD_TREATMENT_TO_VISIT)
				{
					psu.m_OptionId = planattr.getIntValue();
					psu.m_MenuId = (int)planattr.getDoubleValue();
					// Present parts fill father, node, group and tfather in that order. Missing
					// trailing parts leave the remaining ids at 0, and a non-numeric part throws
					// NumberFormatException.
					String[] s = planattr.getStringValue().split(":");
					if(s!=null)
					{
						if(s.length > 0)psu.m_FatherId = Integer.parseInt(s[0]);
						if(s.length > 1)psu.m_NodeId = Integer.parseInt(s[1]);
						if(s.length > 2)psu.m_GroupId = Integer.parseInt(s[2]);
						if(s.length > 3)psu.m_TFatherId = Integer.parseInt(s[3]);
					}
				}
				else if(psu.m_StepType == PlanStepType.ADD_NEW_PLAN)
				{
					psu.m_NodeId = planattr.getIntValue();
					psu.m_Name = planattr.getStringValue();
				}
				else if(psu.m_StepType == PlanStepType.ADD_OPTION_TO_PLAN)
				{
					psu.m_Name = planattr.getStringValue();
					psu.m_NodeId = (int)planattr.getDoubleValue();
					psu.m_PlanId = planattr.getIntValue();
				}
				else if(psu.m_StepType == PlanStepType.SET_PROGNOSIS)
				{
					psu.m_Prognosis= planattr.getStringValue();
					psu.m_NodeId = planattr.getIntValue();
				}
				else if(psu.m_StepType == PlanStepType.SET_PRICE)
				{
					psu.m_Price= planattr.getStringValue();
					psu.m_NodeId = planattr.getIntValue();
				}
				else if(psu.m_StepType == PlanStepType.SET_PHASE)
				{
					psu.m_Phase= planattr.getStringValue();
					psu.m_NodeId = planattr.getIntValue();
				}
				else if(psu.m_StepType == PlanStepType.SET_COMPLETION)
				{
					psu.m_Completion= planattr.getStringValue();
					psu.m_NodeId = planattr.getIntValue();
				}
				else if(psu.m_StepType == PlanStepType.SET_COMPLETED)
				{
					// The completion date is read from the double slot and truncated to int.
					psu.m_CompletedDate = (int)planattr.getDoubleValue();
					psu.m_NodeId = planattr.getIntValue();
				}
				else if(psu.m_StepType == PlanStepType.SET_APPROVED)
				{
					psu.m_ApprovedDate= planattr.getIntValue();
					psu.m_ApprovedTime=(int) planattr.getDoubleValue();
					// A non-numeric approver string throws NumberFormatException here.
					psu.m_ApprovedBy = Integer.parseInt(planattr.getStringValue());
				}
				else if(psu.m_StepType == PlanStepType.SET_AS_CURRENT)
				{
					psu.m_Name = planattr.getStringValue();
					psu.m_PlanId = planattr.getIntValue();
				}
			}else if(t<DRConstants.ATTR_TOOTHSITE_FIRST || t>DRConstants.ATTR_TOOTHSITE_LAST)
			{
				System.out.println("PlanStepUnit:fromAttrs:unknown plan attr:"+t);
			}

			// Each row's unit, tooth-site rows included, scans the whole list, so decoding n rows
			// costs n times n comparisons.
			psu.m_Selection = new PlainSelection();
			Iterator<PlanAttr> onitit = attrs.iterator();
			while(onitit.hasNext())
			{
				PlanAttr other = onitit.next();
				t=other.getAttrType();
				int id = (int)other.getDoubleValue();
				// A tooth-site row belongs to the current row when its double slot, cast to int,
				// equals the current row's attribute id.
				if(t>=DRConstants.ATTR_TOOTHSITE_FIRST && t<=DRConstants.ATTR_TOOTHSITE_LAST && id==planattr.getAttrID())
				{
					int intval = other.getIntValue();
					// Bit 31 marks the primary entry and is cleared before the rest is used as the
					// area bitmask, reversing toAttrs; for example, 0x80000005 gives primary true
					// and areas 5.
					boolean primary = (intval & 0x80000000)!= 0;
					intval = intval & 0x7fffffff;

					//Selection entry:
					ToothSiteType site = ToothSiteType.fromInt(t-DRConstants.ATTR_TOOTHSITE_FIRST);
					AreaSet areaset = new AreaSet(intval);
					// Both area sets are built from the same whole string, which toAttrs wrote as
					// "mucosal:extraoral", so each constructor receives both halves.
					MucosalAreaSet mucosalareaset = new MucosalAreaSet(other.getStringValue());
					ExtraoralAreaSet extraoralareaset = new ExtraoralAreaSet(other.getStringValue());
					SelectionEntry selectionentry = new SelectionEntry(primary,site,areaset,mucosalareaset,extraoralareaset);
					psu.m_Selection.add(selectionentry);
				}
			}


			ps.add(psu);
		}
		return ps;
	}

	/**
	 * Chooses which fields a step uses and how toAttrs and fromAttrs lay them out.
	 */
	PlanStepType m_StepType;
	String m_Name;
	String m_NoteText;
	int m_NoteId;
	int m_GroupId;
	/**
	 * Tooth-site entries that toAttrs writes as extra rows after the step; fromAttrs always sets
	 * it, possibly to an empty selection.
	 */
	PlainSelection m_Selection;
	int m_OptionId;
	int m_MenuId;
	int m_FatherId;
	int m_PlanId;
	/**
	 * The node the step acts on for most types; treatment steps carry it inside the joined id
	 * string.
	 */
	int m_NodeId;
	int m_TFatherId;
	String m_Prognosis;
	String m_Price;
	String m_Phase;
	String m_Completion;
	int m_Completed;
	/**
	 * fromAttrs fills this from the double slot for SET_COMPLETED steps.
	 */
	int m_CompletedDate;
	int m_ApprovedDate;
    int m_ApprovedTime;
    int m_ApprovedBy;
	/**
	 * Creation stamp, written by toAttrs as the row's update stamp and restored from it by
	 * fromAttrs.
	 */
	int m_CreatedDate;
    int m_CreatedTime;
    int m_CreatedBy;
    /**
     * Material id and lot are stored with ADD_INPUT_INFO steps; the lot is written only when the
     * id is positive.
     */
    public int m_MaterialID;
    public String m_MaterialLot;
    public NumericInputType m_InputType;
    public double m_InputDoubleValue;
    /**
     * Free text for ADD_INPUT_FREE_TEXT1, split over two rows when it is 259 characters or longer.
     */
    public String m_InputStringValue;
}
