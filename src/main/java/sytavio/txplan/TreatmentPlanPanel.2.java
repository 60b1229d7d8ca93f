package sytavio.txplan;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.LinkedList;
import javax.swing.JPanel;
import sytavio.enums.PlanStepType;
import sytavio.medicalhistory.AlertConditionListener;
import sytavio.menueditor.RootDesc;
import sytavio.menus.DentalMenuItem;
import sytavio.notes.DentalNoteListener;
import sytavio.res.ResDR;
import sytavio.txplan.datamodel.BaseTreeModel;
import sytavio.txplan.datamodel.ChiefConcern;
import sytavio.txplan.datamodel.Consultation;
import sytavio.txplan.datamodel.Diagnosis;
import sytavio.txplan.datamodel.Etiology;
import sytavio.txplan.datamodel.Group;
import sytavio.txplan.datamodel.MedicalAlert;
import sytavio.txplan.datamodel.Node;
import sytavio.txplan.datamodel.NonProblem;
import sytavio.txplan.datamodel.Option;
import sytavio.txplan.datamodel.Plan;
import sytavio.txplan.datamodel.Problem;
import sytavio.txplan.datamodel.Prognosis;
import sytavio.txplan.datamodel.Treatment;
import sytavio.txplan.datamodel.TreatmentPlanDataModel;
import sytavio.txplan.datamodel.Visit;
import sytavio.ui.DentalRecord;
import sytavio.ui.IPatientChangeListener;

import ralradex.tools.RxTimeTools;

import evronia.typesg.PlanAttr;

/**
 * Panel that holds the treatment plan trees for the dental record. It reacts to patient changes,
 * dental notes and alert conditions.
 */
public class TreatmentPlanPanel extends JPanel
	implements IPatientChangeListener, DentalNoteListener, AlertConditionListener
	{
	//Reference to the dental record window
	public static DentalRecord m_DR;

	/**
	 * Stored plan that replayPlan rebuilds from. Nothing is replayed while it is null.
	 */
	private CTreatmentPlan m_TheCPlan;
	
	private int m_GroupNameSeed = 0;

	//The root description object
	public RootDesc m_ClinicalContent;

	//The treatment plan data model
	public static TreatmentPlanDataModel m_DataModel;

	protected TreeTableCellRenderer m_GroupingTree;
	public TreeTableCellRenderer m_SequenceRightTree;

	//The list of user activities during this session
	//Represents the treatmentplan audit
	protected LinkedList<PlanStepUnit> m_PlanSteps = new LinkedList<>();

	public static String m_NoteText = "Note:";
	
	/**
	 * Step list captured at the end of replayPlan.
	 */
	LinkedList<PlanStepUnit> m_SavedPlanSteps;

	/**
	 * Rebuilds the data model by replaying the stored audit steps of m_TheCPlan in order. Each
	 * step finds its target by the ids recorded with it, so a step can only reach nodes that
	 * earlier steps, or the data model's initial load, have already created. Targets that aren't
	 * found are logged and skipped, and replay carries on with the next step.
	 */
	private void replayPlan()
		{
		//if the treatementplan is null then return
		if (m_TheCPlan == null)
			{
			System.out.println("TreatementPlanPanel:replayPlan:m_TheCPlan is null");
			return;
			}
		// Node errors are muted while steps are replayed and switched back on after the loop.
		Node.showError = false;
		LinkedList<PlanAttr> attrs = m_TheCPlan.m_Attrs;
		PlanStepUnit u = new PlanStepUnit();
		// Replaces the session's step list with the steps decoded from the stored attributes.
		m_PlanSteps = u.fromAttrs(attrs);

		m_DR.setCurrentTreatmetPlanID(m_TheCPlan.m_Plan.getPlanID());

		planLoop: for (PlanStepUnit psu : m_PlanSteps)
			{
			// Steps without a valid creator or date, or with a negative time, take the plan's
			// last-update stamp. A time of 0 is accepted as it is.
			if (psu.m_CreatedBy <= 0 || psu.m_CreatedDate <= 0 || psu.m_CreatedTime < 0)
				{
				psu.m_CreatedBy = m_TheCPlan.m_Plan.getUpdatedBy();
				psu.m_CreatedDate = m_TheCPlan.m_Plan.getUpdatedDate();
				psu.m_CreatedTime = m_TheCPlan.m_Plan.getUpdatedTime();
				}
			if (psu.m_StepType == PlanStepType.SET_AS_PROBLEM)
				{
				NonProblem n = null;
				for (NonProblem b : m_DataModel.m_NonProblems)
					{
					if (b.getID() == psu.m_NodeId)
						{
						n = b;
						break;
						}
					}
				if (n != null)
					{
					// The note gets the node id before setAsProblem, so the new problem carries
					// the recorded id.
					n.getNote().getNote().setNoteID(psu.m_NodeId);
					setAsProblem(n);
					}
				else
					{
					System.out.println("TreatmentPlanPanel:replayPlan:Problem Note not found:" + psu.m_NoteId + ":" + psu.m_NodeId);
					}
				}
			else if (psu.m_StepType == PlanStepType.ADD_APPROVAL)
				{
				boolean found = false;
				// An approval is added to every treatment with this id in every selected plan, not
				// only the first one found.
				for (Plan p : m_DataModel.m_SelectedPlan)
					{
					for (Treatment t : p.m_Treatments)
						{
						if (t.getID() == psu.m_NodeId)
							{
							t.addApproval(psu.m_ApprovedBy, psu.m_ApprovedDate, psu.m_ApprovedTime);
							found = true;
							}
						}
					}
				if (!found)
					{
					System.out.println("TreatmentPlanPanel:replayPlan:Target for Approval not found:" + psu.m_NoteId + ":" + psu.m_NodeId);
					}
				}
			else if (psu.m_StepType == PlanStepType.ADD_NOTE)
				{
				boolean found = false;
				// Every matching node in every list receives the same text, and a null text clears
				// the note.
				String text = (psu.m_NoteText != null ? new String(psu.m_NoteText) : null);
				for (Group ag : m_DataModel.m_Groups)
					{
					if (ag.getID() == psu.m_NodeId)
						{
						ag.m_NoteText = text;
						found = true;
						}
					}

				for (Problem p : m_DataModel.m_Problems)
					{
					// Problems are matched by m_OldId, and the copies of a problem in the grouping
					// tree are updated as well.
					if (p.m_OldId == psu.m_NodeId)
						{
						p.m_NoteText = text;
						found = true;
						// apply to the grouping tree too
						for (Group g : m_DataModel.m_Groups)
							{
							for (Node gp : g.m_Problems)
								{
								if (gp instanceof Problem)
									{
									if (((Problem) gp).m_OldId == p.m_OldId)
										{
										gp.m_NoteText = text;
										}
									}
								}
							}
						}
					}

				for (MedicalAlert p : m_DataModel.m_MedicalAlerts)
					{
					if (p.getID() == psu.m_NodeId)
						{
						p.m_NoteText = text;
						found = true;
						}
					}

				for (Diagnosis p : m_DataModel.m_Diagnoses)
					{
					if (p.getID() == psu.m_NodeId)
						{
						p.m_NoteText = text;
						found = true;
						}
					}

				for (Prognosis p : m_DataModel.m_Prognoses)
					{
					if (p.getID() == psu.m_NodeId)
						{
						p.m_NoteText = text;
						found = true;
						}
					}

				for (Etiology p : m_DataModel.m_Etiologies)
					{
					if (p.getID() == psu.m_NodeId)
						{
						p.m_NoteText = text;
						found = true;
						}
					}

				for (ChiefConcern p : m_DataModel.m_ChiefConcerns)
					{
					if (p.getID() == psu.m_NodeId)
						{
						p.m_NoteText = text;
						found = true;
						}
					}

				for (Consultation p : m_DataModel.m_Consultations)
					{
					if (p.getID() == psu.m_NodeId)
						{
						p.m_NoteText = text;
						found = true;
						}
					}

				for (NonProblem p : m_DataModel.m_NonProblems)
					{
					if (p.getID() == psu.m_NodeId)
						{
						p.m_NoteText = text;
						found = true;
						}
					}

				for (Node p : m_DataModel.m_TreatedProblems)
					{
					if (p.getID() == psu.m_NodeId)
						{
						p.m_NoteText = text;
						found = true;
						}
					}

				for (Plan p : m_DataModel.m_Plans)
					{
					if (p.getID() == psu.m_NodeId)
						{
						p.m_NoteText = text;
						found = true;
						}
					for (Treatment t : p.m_Treatments)
						{
						if (t.getID() == psu.m_NodeId)
							{
							t.m_NoteText = text;
							found = true;
							}
						}
					for (Option t : p.m_Options)
						{
						if (t.getID() == psu.m_NodeId)
							{
							t.m_NoteText = text;
							found = true;
							}
						for (Treatment ot : t.m_Treatments)
							{
							if (ot.getID() == psu.m_NodeId)
								{
								ot.m_NoteText = text;
								found = true;
								}
							}
						}
					}
				for (Plan p : m_DataModel.m_SelectedPlan)
					{
					if (p.getID() == psu.m_NodeId)
						{
						p.m_NoteText = text;
						found = true;
						}
					for (Treatment t : p.m_Treatments)
						{
						if (t.getID() == psu.m_NodeId)
							{
							t.m_NoteText = text;
							found = true;
							}
						}
					for (Option t : p.m_Options)
						{
						if (t.getID() == psu.m_NodeId)
							{
							t.m_NoteText = text;
							found = true;
							}
						}
					}

				for (Visit p : m_DataModel.m_Visits)
					{
					if (p.getID() == psu.m_NodeId)
						{
						p.m_NoteText = text;
						found = true;
						}
					for (Treatment t : p.m_Treatments)
						{
						if (t.getID() == psu.m_NodeId)
							{
							t.m_NoteText = text;
							found = true;
							}
						}
					}
				if (!found)
					{
					System.out.println("TreatmentPlanPanel:replayPlan:Target for Note not found:" + psu.m_NoteId + ":" + psu.m_NodeId + ":" + psu.m_NoteText);
					}
				}
			else if (psu.m_StepType == PlanStepType.ADD_INPUT_FREE_TEXT1)
				{
				boolean found = false;
				// The same free text goes to every treatment with this id across plans, selected
				// plans and visits.
				String text = (psu.m_InputStringValue != null ? new String(psu.m_InputStringValue) : null);
				for (Plan p : m_DataModel.m_Plans)
					{
					for (Treatment t : p.m_Treatments)
						{
						if (t.getID() == psu.m_NodeId)
							{
							t.m_InputStringValue = text;
							found = true;
							}
						}
					}
				for (Plan p : m_DataModel.m_SelectedPlan)
					{
					for (Treatment t : p.m_Treatments)
						{
						if (t.getID() == psu.m_NodeId)
							{
							t.m_InputStringValue = text;
							found = true;
							}
						}
					}

				for (Visit p : m_DataModel.m_Visits)
					{
					for (Treatment t : p.m_Treatments)
						{
						if (t.getID() == psu.m_NodeId)
							{
							t.m_InputStringValue = text;
							found = true;
							}
						}
					}
				if (!found)
					{
					System.out.println("TreatmentPlanPanel:replayPlan:Target for free text input not found:" + psu.m_NoteId + ":" + psu.m_NodeId + ":" + psu.m_InputStringValue);
					}
				}
			else if (psu.m_StepType == PlanStepType.ADD_INPUT_INFO)
				{
				boolean found = false;
				for (Plan p : m_DataModel.m_Plans)
					{
					for (Treatment t : p.m_Treatments)
						{
						if (t.getID() == psu.m_NodeId)
							{
							t.m_InputDoubleValue = psu.m_InputDoubleValue;
							t.m_InputType = psu.m_InputType;
							t.m_MaterialID = psu.m_MaterialID;
							// A null lot keeps the treatment's existing lot. The numeric value,
							// input type and material are always overwritten.
							if (psu.m_MaterialLot != null)
								{
								t.m_MaterialLot = new String(psu.m_MaterialLot);
								}
							found = true;
							}
						}
					}

				for (Plan p : m_DataModel.m_SelectedPlan)
					{
					for (Treatment t : p.m_Treatments)
						{
						if (t.getID() == psu.m_NodeId)
							{
							t.m_InputDoubleValue = psu.m_InputDoubleValue;
							t.m_InputType = psu.m_InputType;
							t.m_MaterialID = psu.m_MaterialID;
							if (psu.m_MaterialLot != null)
								{
								t.m_MaterialLot = new String(psu.m_MaterialLot);
								}
							found = true;
							}
						}
					}

				for (Visit p : m_DataModel.m_Visits)
					{
					for (Treatment t : p.m_Treatments)
						{
						if (t.getID() == psu.m_NodeId)
							{
							t.m_InputDoubleValue = psu.m_InputDoubleValue;
							t.m_InputType = psu.m_InputType;
							t.m_MaterialID = psu.m_MaterialID;
							if (psu.m_MaterialLot != null)
								{
								t.m_MaterialLot = new String(psu.m_MaterialLot);
								}
							found = true;
							}
						}
					}


				if (!found)
					{
					System.out.println("TreatmentPlanPanel:replayPlan:Target for dialog input not found:" + psu.m_NoteId + ":" + psu.m_NodeId + ":" + psu.m_InputDoubleValue);
					}
				}
			// ADD_NEW_GRP
			else if (psu.m_StepType == PlanStepType.ADD_NEW_GROUP)
				{
				// A null return means the group wasn't added. The row selection below still moves
				// to the last row either way.
				Group ng = m_DataModel.addGroup(new Group(psu.m_Name));
				if (ng != null)
					{
					ng.setID(psu.m_NodeId);
					// Counts only the groups that were added successfully.
					m_GroupNameSeed++;
					}
				else
					{
					System.out.println("TreatmentPlanPanel:replayPlan:Error adding group:" + psu.m_Name);
					}
				m_GroupingTree.setSelectionRow(m_GroupingTree.getRowCount() - 1);
				}
			// ADD_NEW_VISIT
			else if (psu.m_StepType == PlanStepType.ADD_NEW_VISIT)
				{
				Visit ng = m_DataModel.addVisit(new Visit(psu.m_Name));
				if (ng != null)
					{
					ng.setID(psu.m_NodeId);
					}
				else
					{
					System.out.println("TreatmentPlanPanel:replayPlan:Error adding visit:" + psu.m_Name);
					}
				m_SequenceRightTree.setSelectionRow(m_SequenceRightTree.getRowCount() - 1);
				}
			//ADD_PROBLEM TREE TO GRP
			else if (psu.m_StepType == PlanStepType.ADD_PROBLEM_TO_GROUP)
				{
				boolean found = false;
				//find the target grp
				for (Group ag : m_DataModel.m_Groups)
					{
					if (ag.getID() == psu.m_GroupId)
						{
						for (Problem p : m_DataModel.m_Problems)
							{
							// Items are matched by note id, and only the first match in each list
							// is added. If the same note id appears in several lists, one copy per
							// list goes into the group.
							if (p.getNote().getNoteID() != psu.m_NoteId)
								{
								continue;
								}
							// The copy keeps m_OldId and the note and consult texts, so later
							// ADD_NOTE steps matched by m_OldId reach it.
							Problem pa = new Problem(p.getNote(), p.getName(), ag);
							pa.m_OldId = p.m_OldId;
							pa.setNoteText(p.getNoteText());
							pa.setConsultText(p.getConsultText());
							m_DataModel.addToGroup(ag, pa);
							found = true;
							break;
							}
						for (Diagnosis p : m_DataModel.m_Diagnoses)
							{
							if (p.getNote().getNoteID() == psu.m_NoteId)
								{
								m_DataModel.addToGroup(ag, new Diagnosis(p.getNote(), p.getName(), ag));
								found = true;
								break;
								}
							}
						for (Prognosis p : m_DataModel.m_Prognoses)
							{
							if (p.getNote().getNoteID() == psu.m_NoteId)
								{
								m_DataModel.addToGroup(ag, new Prognosis(p.getNote(), p.getName(), ag));
								found = true;
								break;
								}
							}

						for (Etiology p : m_DataModel.m_Etiologies)
							{
							if (p.getNote().getNoteID() == psu.m_NoteId)
								{
								m_DataModel.addToGroup(ag, new Etiology(p.getNote(), p.getName(), ag));
								found = true;
								break;
								}
							}

						for (ChiefConcern p : m_DataModel.m_ChiefConcerns)
							{
							if (p.getNote().getNoteID() == psu.m_NoteId)
								{
								m_DataModel.addToGroup(ag, new ChiefConcern(p.getNote(), p.getName(), ag));
								found = true;
								break;
								}
							}
						for (MedicalAlert p : m_DataModel.m_MedicalAlerts)
							{
							// Alerts without a note are skipped here, unlike the other lists.
							if (p.getNote() != null)
								{
								if (p.getNote().getNoteID() == psu.m_NoteId)
									{
									m_DataModel.addToGroup(ag, new MedicalAlert(p.getNote(), p.getName(), ag));
									found = true;
									break;
									}
								}
							}
						for (Consultation p : m_DataModel.m_Consultations)
							{
							if (p.getNote().getNoteID() == psu.m_NoteId)
								{
								m_DataModel.addToGroup(ag, new Consultation(p.getNote(), p.getName(), ag));
								found = true;
								break;
								}
							}

						//since group found break from loop
						break;
						}
					}
				}
			// ADD OPTION TO GRP
			else if (psu.m_StepType == PlanStepType.ADD_NEW_OPTION)
				{
				Option o = new Option(psu.m_Name);
				for (Group g : m_DataModel.m_Groups)
					{
					if (g.getID() == psu.m_GroupId)
						{
						// The option goes to whichever group is selected when addOption runs. If
						// no group matches, the previous selection stays in effect.
						m_DataModel.setSelectedGroup(g);
						break;
						}
					}
				o = m_DataModel.addOption(o);
				if (o != null)
					{
					o.setID(psu.m_NodeId);
					}
				else
					{
					System.out.println("TreatmentPlanPanel:replayPlan:Error adding option:" + psu.m_Name);
					}
				}
			//ADD TREA TO OPTION
			else if (psu.m_StepType == PlanStepType.ADD_TREATMENT_TO_OPTION)
				{
				// The menu's treatment description is preferred when it isn't empty. A menu that
				// no longer exists gets a placeholder text and is never schedulable.
				DentalMenuItem dmi = m_ClinicalContent.getMenu(psu.m_MenuId);
				String txt;
				boolean schd = false;
				if (dmi != null)
					{
					txt = dmi.getDescription();
					if (dmi.getTxDescription() != null && dmi.getTxDescription().length() > 0)
						{
						txt = dmi.getTxDescription();
						}
					schd = dmi.m_ShowInScheduling;
					}
				else
					{
					txt = ResDR.T_CC_MISSING;
					}
				Treatment treatment = new Treatment(txt, psu.m_Selection, psu.m_MenuId, psu.m_FatherId, schd);
				treatment.m_CreatedDate = psu.m_CreatedDate;
				treatment.m_CreatedTime = psu.m_CreatedTime;
				treatment.m_CreatedBy = psu.m_CreatedBy;
				// Only the inner loop breaks, so if an id matches in several groups, the last
				// match stays selected.
				for (Group g : m_DataModel.m_Groups)
					{
					for (Option o : g.m_Options)
						{
						if (o.getID() == psu.m_OptionId)
							{
							m_DataModel.setSelectedOption(o);
							break;
							}
						}
					}
				// addTreatment adds the treatment to the option that was selected just above.
				Treatment t = m_DataModel.addTreatment(treatment, null);
				if (t != null)
					{
					t.setID(psu.m_NodeId);
					}
				else
					{
					System.out.println("TreatmentPlanPanel:replayPlan:Error adding treatment to option:" + txt);
					}
				}
			//ADD_TREA_SEQ
			else if (psu.m_StepType == PlanStepType.ADD_TREATMENT_TO_CURRENT)
				{
				DentalMenuItem dmi = m_ClinicalContent.getMenu(psu.m_MenuId);
				String txt;
				boolean schd = false;
				if (dmi != null)
					{
					txt = dmi.getDescription();
					if (dmi.getTxDescription() != null && dmi.getTxDescription().length() > 0)
						{
						txt = dmi.getTxDescription();
						}
					schd = dmi.m_ShowInScheduling;
					}
				else
					{
					txt = ResDR.T_CC_MISSING;
					}
					
				// In short mode, a schedulable treatment whose id is already in the selected short
				// plan is treated as not schedulable. The check below then skips it, so replaying
				// the step twice doesn't add it twice.
				if (m_DataModel.m_IsShort && schd)
					{
					for (Treatment t : m_DataModel.m_SelectedShortPlan.m_Treatments)
						{
						if (t.getID() == psu.m_NodeId)
							{
							System.out.println("NODE:" + psu.m_NodeId + ":ALREADY IN SELECTED PLAN");
							schd = false;
							break;
							}
						}
					}
				// Short mode only accepts schedulable treatments, so every other step of this type
				// is dropped.
				if (m_DataModel.m_IsShort && !schd)
					{
					// this can't be added in short mode
					continue;
					}

				Plan p = null;
				if (m_DataModel.m_IsShort)
					{
					p = m_DataModel.m_SelectedShortPlan;
					}
				else
					{
					p = m_DataModel.getCurrentPlan();
					}
				//find if parent exists:
				Treatment tparent = null;
				// The parent link is set only if a treatment with the recorded father id is
				// already in the plan. Otherwise it stays null.
				for (Treatment t : p.m_Treatments)
					{
					if (t.getID() == psu.m_TFatherId)
						{
						tparent = t;
						break;
						}
					}
				Treatment treatment = new Treatment(txt, psu.m_Selection, psu.m_MenuId, psu.m_FatherId, schd);
				treatment.m_TParent = tparent;
				treatment.m_CreatedDate = psu.m_CreatedDate;
				treatment.m_CreatedTime = psu.m_CreatedTime;
				treatment.m_CreatedBy = psu.m_CreatedBy;
				Treatment t = m_DataModel.addDetailTreatment(treatment, schd, null);
				if (t != null)
					{
					t.setID(psu.m_NodeId);
					}
				}
			// ADD TREA_TO_VISIT
			else if (psu.m_StepType == PlanStepType.ADD_TREATMENT_TO_VISIT)
				{
				// Visit steps are ignored when there is no current plan.
				Plan p = m_DataModel.getCurrentPlan();
				if (p != null)
					{
					Treatment toadd = null;
					for (Treatment t : p.m_Treatments)
						{
						if (t.getID() == psu.m_NodeId)
							{
							toadd = t;
							break;
							}
						}
					Visit to = null;
					for (Visit g : m_DataModel.m_Visits)
						{
						if (g.getID() == psu.m_OptionId)
							{
							to = g;
							break;
							}
						}
					if (toadd == null)
						{
						// A negative node id means the treatment isn't in the current plan, so a
						// new Treatment is built from the step and keeps that negative id.
						if (psu.m_NodeId < 0)
							{
							// decode count and index from the negative node id
							int count = -(psu.m_NodeId) / 100000;
							// Negative node ids pack a count and an index. For example, -300005
							// gives count = 300005 / 100000 = 3 and index = -(-300005 + 300000) =
							// 5, and count is then lowered to 2. Integer division truncates, so
							// the index has to stay below 100000.
							int index = -(psu.m_NodeId + 100000 * count);
							count--;
							Treatment tparent = null;
							int nc = 0;
							for (Treatment t : p.m_Treatments)
								{
								if (t.getID() == psu.m_TFatherId)
									{
									tparent = t;
									break;
									}
								nc++;
								}
							boolean schd = false;
							DentalMenuItem dmi = m_ClinicalContent.getMenu(psu.m_MenuId);
							String txt;
							if (dmi != null)
								{
								txt = dmi.getDescription();
								if (dmi.getTxDescription() != null && dmi.getTxDescription().length() > 0)
									{
									txt = dmi.getTxDescription();
									}
								schd = dmi.m_ShowInScheduling;
								}
							else
								{
								txt = ResDR.T_CC_MISSING;
								}
							System.out.println("TreatmentPlanPanel:add to visit: count:" + count + ":index:" + index + ":nc:" + nc + ":TP:" + tparent);
							Treatment treatment = new Treatment(txt, psu.m_Selection, psu.m_MenuId, psu.m_FatherId, schd);
							treatment.m_TParent = tparent;
							treatment.m_CreatedDate = psu.m_CreatedDate;
							treatment.m_CreatedTime = psu.m_CreatedTime;
							treatment.m_CreatedBy = psu.m_CreatedBy;
							treatment.setID(psu.m_NodeId);
							toadd = treatment;
							}

						}
					if (toadd != null && to != null)
						{
						Treatment added = m_DataModel.addToVisit(to, toadd, false);
						if (added != null)
							{
							// The copy placed in the visit takes its id from the step's group id
							// field, not from the node id. Later steps that target visit
							// treatments have to use that value.
							added.setID(psu.m_GroupId);
							}
						}
					else
						{
						System.out.println("TreatmentPlanPanel:replayPlan:Error adding treatment to visit:" + toadd + ":" + to + ":nodeid:" + psu.m_NodeId + ":tfather:" + psu.m_TFatherId);
						}
					}

				}
			// ADD PLAN
			else if (psu.m_StepType == PlanStepType.ADD_NEW_PLAN)
				{
				// The id is set again after addPlan, so the plan keeps the recorded id even if
				// addPlan assigns another one.
				Plan p = new Plan(psu.m_Name, m_DataModel.m_IsShort, m_DataModel.m_PlanType);
				p.setID(psu.m_NodeId);
				m_DataModel.addPlan(p, false);
				p.setID(psu.m_NodeId);
				}
			// ADD OPTION to PLAN
			else if (psu.m_StepType == PlanStepType.ADD_OPTION_TO_PLAN)
				{
				for (Plan p : m_DataModel.m_Plans)
					{
					if (p.getID() == psu.m_PlanId)
						{
						for (Group g : m_DataModel.m_Groups)
							{
							for (Option o : g.m_Options)
								{
								if (o.getID() == psu.m_NodeId)
									{
									m_DataModel.addToPlan(p, o, false);
									// Moves on to the next step after the first matching option
									// has been added to the plan.
									continue planLoop;
									}
								}
							}
						}
					}
				}
			// SET CURRENT
			else if (psu.m_StepType == PlanStepType.SET_AS_CURRENT)
				{
				for (Plan p : m_DataModel.m_Plans)
					{
					if (p.getID() == psu.m_PlanId)
						{
						m_DataModel.setCurrentPlan(p, false);
						if (!m_DataModel.m_IsShort)
							{
							// The current plan's treatments are emptied in full mode so that the
							// ADD_TREATMENT_TO_CURRENT steps that follow rebuild the list from
							// scratch.
							m_DataModel.getCurrentPlan().m_Treatments = new LinkedList<>();
							}
						break;
						}
					}
				}
			//SET PROGNOSIS,PRICE,PHASE,COMPLETED,COMPLYDATE
			else if (psu.m_StepType == PlanStepType.SET_PROGNOSIS
				|| psu.m_StepType == PlanStepType.SET_PRICE
				|| psu.m_StepType == PlanStepType.SET_PHASE
				|| psu.m_StepType == PlanStepType.SET_COMPLETION
				|| psu.m_StepType == PlanStepType.SET_COMPLETED)
				{
				//find the target node
				//try option
				Node target = null;
				// Targets are searched in a fixed order: group options and their treatments first,
				// then plans, then treatments of the current plan, then visits. The first match
				// wins, so when ids collide an option beats a plan.
				targets:
				{
				for (Group g : m_DataModel.m_Groups)
					{
					for (Option o : g.m_Options)
						{
						if (o.getID() == psu.m_NodeId)
							{
							target = o;
							break targets;
							}
						for (Treatment t : o.m_Treatments)
							{
							if (t.getID() == psu.m_NodeId)
								{
								target = t;
								break targets;
								}
							}
						}
					}
				}
				if (target == null)
					{
					for (Plan p : m_DataModel.m_Plans)
						{
						if (p.getID() == psu.m_NodeId)
							{
							target = p;
							break;
							}
						}
					}
				if (target == null)
					{
					if (m_DataModel.getCurrentPlan() != null)
						{
						for (Treatment t : m_DataModel.getCurrentPlan().m_Treatments)
							{
							if (t.getID() == psu.m_NodeId)
								{
								target = t;
								break;
								}
							}
						}

					}
				if (target == null)
					{
					for (Visit p : m_DataModel.m_Visits)
						{
						if (p.getID() == psu.m_NodeId)
							{
							target = p;
							break;
							}
						}
					}
				if (target != null)
					{
					if (psu.m_StepType == PlanStepType.SET_PROGNOSIS)
						{
						target.setPrognosis(psu.m_Prognosis);
						}
					else if (psu.m_StepType == PlanStepType.SET_PRICE)
						{

						target.setCostEstimate(psu.m_Price);
						}
					else if (psu.m_StepType == PlanStepType.SET_PHASE)
						{
						target.setPhase(psu.m_Phase);
						}
					else if (psu.m_StepType == PlanStepType.SET_COMPLETED)
						{
						System.out.println("SET_COMPLETED:" + psu.m_CompletedDate);
						// A completed date of 0 or less means not completed, and the completion
						// date is cleared.
						if (psu.m_CompletedDate > 0)
							{
							target.m_Completed = true;
							target.m_Completion = RxTimeTools.getCalendar(psu.m_CompletedDate).getTime();
							
							}
						else
							{
							target.m_Completed = false;
							target.m_Completion = null;
							}

						}
					else if (psu.m_StepType == PlanStepType.SET_COMPLETION)
						{
						if (psu.m_Completion != null && psu.m_Completion.trim().length() > 0)
							{
							// The completion string is parsed with the default locale's date
							// format. If it doesn't parse, the target's completion stays
							// unchanged.
							DateFormat df = DateFormat.getDateInstance();
							try
								{
								target.setCompletion(df.parse(psu.m_Completion));
								}
							catch (ParseException e)
								{
								System.out.println("TreatmentPlanPanel:invalid date string read from db:" + psu.m_Completion);
								}
							}
						}
					else
						{
						System.out.println("TreatmentPlanPanel:nop for target:" + psu + ":" + target);
						}
					}
				else
					{
					System.out.println("TreatmentPlanPanel:target not found for set operation:" + psu);
					}
				}
			else
				{
				// Steps with a null type are skipped without a message.
				if (psu.m_StepType != null)
					{
					System.out.println("TreatmentPlanPanel:replayPlan:na:" + psu);
					}
				}
			}
		Node.showError = true;
		//and re-apply auto-completes and expand...
		Plan p = m_DataModel.getCurrentPlan();
		// Once all steps are applied, every option in the current plan whose treatments are all
		// completed marks its group's problems as treated. An option with no treatments counts as
		// completed.
		if (p != null)
			{
			LinkedList<Node> treated = new LinkedList<>();
			for (Option o : p.m_Options)
				{
				boolean allcompleted = true;
				for (Treatment t : o.m_Treatments)
					{
					if (!t.getCompleted())
						{
						allcompleted = false;
						break;
						}
					}
				if (allcompleted)
					{
					for (Node n : o.getGroup().m_Problems)
						{
						// Skips duplicates so a problem shared by several completed options is set
						// as treated once.
						if (!treated.contains(n))
							{
							treated.add(n);
							}
						}
					}
				}
			if (!treated.isEmpty())
				{
				for (Node n : treated)
					{
					setAsTreatedProblem(n);
					}
				}
			}

		((BaseTreeModel) m_DataModel.getProblemsView()).fireTreeStructureChanged(((BaseTreeModel) m_DataModel.getProblemsView()).getRoot());
		((BaseTreeModel) m_DataModel.getPlanningTree()).fireTreeStructureChanged(((BaseTreeModel) m_DataModel.getPlanningTree()).getRoot());
		((BaseTreeModel) m_DataModel.getSelectedPlanTree()).fireTreeStructureChanged(((BaseTreeModel) m_DataModel.getSelectedPlanTree()).getRoot());
		((BaseTreeModel) m_DataModel.getSequenceLeftTree()).fireTreeStructureChanged(((BaseTreeModel) m_DataModel.getSequenceLeftTree()).getRoot());
		((BaseTreeModel) m_DataModel.getSequenceRightTree()).fireTreeStructureChanged(((BaseTreeModel) m_DataModel.getSequenceRightTree()).getRoot());

		expandAll();
		// createPlanSteps runs after the model has been rebuilt.
		this.createPlanSteps();
		// The saved list is the same object as m_PlanSteps, not a copy.
		m_SavedPlanSteps=m_PlanSteps;
		
		}

}
