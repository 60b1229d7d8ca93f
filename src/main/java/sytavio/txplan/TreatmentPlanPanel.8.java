package sytavio.txplan;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import sytavio.enums.PlanStepType;
import sytavio.medicalhistory.AlertConditionListener;
import sytavio.notes.DentalNoteListener;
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
import evronia.typesg.TreatmentPlan;

import solmetra.types.CPatient;

public class TreatmentPlanPanel extends JPanel 
  implements IPatientChangeListener,DentalNoteListener,
             AlertConditionListener 
{
    static public DentalRecord    m_DR;
    private Hashtable<Integer,TreatmentPlan> m_UserCPlans
      = new Hashtable<Integer,TreatmentPlan>();
    private LinkedList<TreatmentPlan> m_AllPlans
      = new LinkedList<TreatmentPlan>();
    private LinkedList<CTreatmentPlan> m_CurrentCPlanList
      = new LinkedList<CTreatmentPlan>();
    private CTreatmentPlan m_TheCPlan;
    
    private TreatmentPlanPanel m_Panel;
    private int m_Date;
    public  static TreatmentPlanDataModel m_DataModel;
    
    private boolean m_ViewMode;
    
    protected LinkedList<PlanStepUnit> m_PlanSteps
      = new LinkedList<PlanStepUnit>();
    
    public volatile boolean m_SavingPlan;

    LinkedList<PlanStepUnit> m_SavedPlanSteps;

    CPatient m_CPatient   = null;
    
    /**
     * Turns the data model into a flat, ordered list of steps in m_PlanSteps. Structure comes
     * first: problems, groups with their problems and options, plans, and the current plan with
     * its treatments and visits. Notes and inputs follow. The order matters because savePlan
     * compares step lists position by position. Returns the current plan's name, or null.
     */
    private String createPlanSteps()
    {
      String planname = null;
      m_PlanSteps = new LinkedList<PlanStepUnit>();
      PlanStepUnit psu = null;
      Iterator problemIter = m_DataModel.m_Problems.iterator();
      while (problemIter.hasNext())
      {
        Problem n = (Problem)problemIter.next();
        psu = new PlanStepUnit();
        psu.m_StepType = PlanStepType.SET_AS_PROBLEM;
        psu.m_NoteId   = n.getNote().getNoteID();
        // n is always a Problem here, so the node id is always m_OldId and never getID().
        if (n instanceof Problem)
          psu.m_NodeId = ((Problem)n).m_OldId;
        else
          psu.m_NodeId = n.getID();
        m_PlanSteps.add(psu);
      }
      // save groups
      for (Group g:m_DataModel.m_Groups)
      {
        psu = new PlanStepUnit();
        psu.m_StepType = PlanStepType.ADD_NEW_GROUP;
        psu.m_Name   = g.getName();
        psu.m_NodeId = g.getID();
        m_PlanSteps.add(psu);
        for (Node n:g.m_Problems)
        {
          psu = new PlanStepUnit();
          psu.m_StepType = PlanStepType.ADD_PROBLEM_TO_GROUP;
          psu.m_GroupId  = g.getID();
          psu.m_NoteId   = n.getNote().getNoteID();
          m_PlanSteps.add(psu);
        }
        for (Option o:g.m_Options)
        {
          // save options
          psu = new PlanStepUnit();
          psu.m_StepType = PlanStepType.ADD_NEW_OPTION;
          psu.m_GroupId  = g.getID();
          psu.m_NodeId   = o.getID();
          psu.m_Name     = o.getName();
          m_PlanSteps.add(psu);
          addSets(o);
          for (Treatment t:o.m_Treatments)
          {
            psu = new PlanStepUnit();
            psu.m_StepType = PlanStepType.ADD_TREATMENT_TO_OPTION;
            psu.m_NodeId   = t.getID();
            psu.m_OptionId = o.getID();
            psu.m_MenuId   = t.getMenuID();
            psu.m_FatherId = t.getFatherID();
            psu.m_Selection = t.getSelection();
            psu.m_TFatherId = 
              t.m_TParent!=null ? t.m_TParent.getID() : 0;
            psu.m_CreatedBy = t.m_CreatedBy;
            psu.m_CreatedDate = t.m_CreatedDate;
            psu.m_CreatedTime = t.m_CreatedTime;
            m_PlanSteps.add(psu);
            addSets(t);
          }
        }
      }
      
      // then save plans
      for (Plan p:m_DataModel.m_Plans)
      {
        // save plan name here
        psu = new PlanStepUnit();
        psu.m_StepType = PlanStepType.ADD_NEW_PLAN;
        psu.m_Name     = p.getName();
        psu.m_NodeId   = p.getID();
        m_PlanSteps.add(psu);
        
        addSets(p);

        // save plan options
        for (Option o:p.m_Options)
        {
          // save options
          psu = new PlanStepUnit();
          psu.m_StepType = PlanStepType.ADD_OPTION_TO_PLAN;
          psu.m_PlanId   = p.getID();
          psu.m_NodeId   = o.getID();
          psu.m_Name     = o.getName();
          m_PlanSteps.add(psu);
        }
      }
      
      // then save current plan

      if (m_DataModel.getCurrentPlan()!=null)
      {
        // save as current plan
        Plan currentPlan = m_DataModel.getCurrentPlan();
        planname = currentPlan.getName();
        psu = new PlanStepUnit();
        psu.m_StepType = PlanStepType.SET_AS_CURRENT;
        psu.m_PlanId   = currentPlan.getID();
        psu.m_Name     = planname;
        m_PlanSteps.add(psu);
        for (Treatment t:currentPlan.m_Treatments)
        {
          psu = new PlanStepUnit();
          psu.m_StepType = PlanStepType.ADD_TREATMENT_TO_CURRENT;
          psu.m_NodeId   = t.getID();
          psu.m_OptionId = 0;
          psu.m_MenuId   = t.getMenuID();
          psu.m_FatherId = t.getFatherID();
          psu.m_Selection = t.getSelection();
          psu.m_TFatherId = 
            t.m_TParent!=null ? t.m_TParent.getID() : 0;
          psu.m_CreatedBy = t.m_CreatedBy;
          psu.m_CreatedDate = t.m_CreatedDate;
          psu.m_CreatedTime = t.m_CreatedTime;
          m_PlanSteps.add(psu);
          addSets(t);
        }
        // save visits
        for (Visit v:m_DataModel.m_Visits)
        {
          psu = new PlanStepUnit();
          psu.m_StepType = PlanStepType.ADD_NEW_VISIT;
          psu.m_Name   = v.getName();
          psu.m_NodeId = v.getID();
          m_PlanSteps.add(psu);
          
          addSets(v);

          for (Treatment t:v.getTreatments())
          {
            psu = new PlanStepUnit();
            psu.m_StepType = PlanStepType.ADD_TREATMENT_TO_VISIT;
            // Visit treatments store m_OldID as the node id and the treatment's own id in
            // m_GroupId, with the visit id in m_OptionId.
            psu.m_NodeId   = t.m_OldID;
            psu.m_OptionId = v.getID();
            psu.m_GroupId  = t.getID();
            psu.m_TFatherId = 
              t.m_TParent!=null ? t.m_TParent.getID() : 0;
            // A negative m_OldID takes its parent from m_OldTParent when that is set, and only
            // such treatments record a selection.
            if (t.m_OldID < 0)
            {
              if (t.m_OldTParent!=null)
                psu.m_TFatherId = 
                t.m_OldTParent.getID();
              psu.m_Selection = t.getSelection();
            }
            psu.m_MenuId   = t.getMenuID();
            psu.m_FatherId = t.getFatherID();
            psu.m_CreatedBy = t.m_CreatedBy;
            psu.m_CreatedDate = t.m_CreatedDate;
            psu.m_CreatedTime = t.m_CreatedTime;
            m_PlanSteps.add(psu);
          }
        }
          

      }
      
      // then save notes
      for (Group p:m_DataModel.m_Groups)
        addNote(p);
      for (Problem p:m_DataModel.m_Problems)
        addNote(p);
      for (MedicalAlert p:m_DataModel.m_MedicalAlerts)
        addNote(p);
      for (Diagnosis p:m_DataModel.m_Diagnoses)
        addNote(p);
      for (Prognosis p:m_DataModel.m_Prognoses)
        addNote(p);
      for (Etiology p:m_DataModel.m_Etiologies)
        addNote(p);
      for (ChiefConcern p:m_DataModel.m_ChiefConcerns)
        addNote(p);
      for (Consultation p:m_DataModel.m_Consultations)
        addNote(p);
      for (NonProblem p:m_DataModel.m_NonProblems)
        addNote(p);
      for (Node p:m_DataModel.m_TreatedProblems)
        addNote(p);
      // notes for Plan:Treatment, Plan:Option
      for (Plan p:m_DataModel.m_Plans)
      {
        addNote(p);
        for (Treatment t:p.m_Treatments)
        {
      		addNote(t);
          addInput(t);
        }
      	for (Option t:p.m_Options)
        {
          addNote(t);
          for (Node n:t.getGroup().m_Problems)
            addNote(n);
          
      		for (Treatment ot:t.m_Treatments)
      			addNote(ot);
        }
      }
      
      // Selected plans repeat notes and inputs for plans that may also be in m_Plans, so the same
      // note can appear twice in the step list.
      for (Plan p:m_DataModel.m_SelectedPlan)
      {
        addNote(p);
        for (Treatment t:p.m_Treatments)
        {
      		addNote(t);
          addInput(t);
        }
      	for (Option t:p.m_Options)
        {
          addNote(t);
        }
      }
      
      // notes for Visit:Treatment
      for (Visit p:m_DataModel.m_Visits)
      {
        addNote(p);
        for (Treatment t:p.m_Treatments)
        {
      		addNote(t);
          addInput(t);
        }
      }
      return planname;
    }

    public void savePlan(
      boolean prompt, String name, boolean saveApproved)
    {
      if (m_TheCPlan==null)
        return;
      // Nothing is saved unless there is at least one problem or one group.
      if (!(m_DataModel.m_Problems.size()>=1
        || m_DataModel.m_Groups.size()>=1))
        return;
      // Naming order: an explicit plan title wins. Otherwise the current plan's name is used, and
      // if there is none, "Plan " plus the formatted panel date. A non-null name argument, applied
      // further down, overrides all three.
      String planname = "Plan "+RxTimeTools.formatDate(m_Date);
      // Building the steps replaces m_PlanSteps. It returns the current plan's name, or null when
      // there is no current plan.
      String n2 = createPlanSteps();
      if ((n2!=null) && (m_TheCPlan.m_Plan.getPlanTitle()==null))
        planname = n2;
      if (m_TheCPlan.m_Plan.getPlanTitle()!=null)
        planname = m_TheCPlan.m_Plan.getPlanTitle();

      // An unchanged plan is not saved again: if the step list built just now equals the last
      // saved or skipped list step by step, nothing is written. PlanStepUnit.equals decides what
      // counts as a change, and the order of steps counts.
      if ((m_SavedPlanSteps!=null) && !m_SavedPlanSteps.isEmpty())
      {
        if (m_SavedPlanSteps.size()==m_PlanSteps.size())
        {
          // check each unit
          System.out.println(
"TreatmentPlanPanel:savePlan:Same number of steps:"+
          m_SavedPlanSteps.size()+", checking steps");
          Iterator savedIter   = m_SavedPlanSteps.iterator();
          Iterator currentIter = m_PlanSteps.iterator();
          boolean match = true;
          PlanStepUnit savedStep =
           (PlanStepUnit)savedIter.next();
          PlanStepUnit currentStep =
           (PlanStepUnit)currentIter.next();
          // The first pair was read before the loop, so the loop stops with the last pair still
          // unread. The check after the loop covers that pair. Both lists have the same size and
          // were checked non-empty, so each next() call here has an element.
          while (savedIter.hasNext() &&
                 currentIter.hasNext())
          {
            if (!savedStep.equals(currentStep))
            {
              match = false;
              break;
            }
            else
            {
              savedStep =
               (PlanStepUnit)savedIter.next();
              currentStep =
               (PlanStepUnit)currentIter.next();
            }
          }
          // the last pair is not compared inside the loop
          if (match && !savedStep.equals(currentStep))
            match = false;
          if (match)
          {
            System.out.println(
"TreatmentPlanPanel:savePlan:No need to save plan:"+
            "steps identical");
            return;
          }
        }
      }

      if (m_TheCPlan.m_Approved)
      {
        // check changes to adding completion status
        if (m_DataModel.getCurrentPlan()!=null)
        {
          // compute list of entries from saved attributes
          // read completed attributes
          LinkedList<Integer> completed = new LinkedList<Integer>();
          // Completion attrs are replayed in stored order. A positive double value marks the step
          // completed, and anything else clears it, so the last record for an id wins. For
          // example, records (id 7, set), (id 7, clear) leave 7 out of the list.
          for (PlanAttr attr:m_TheCPlan.m_Attrs)
          {
            // Completion attrs use type 300 plus the SET_COMPLETED code. The same offset is used
            // below when writing them, so the two must stay in step.
            if (attr.getAttrType()!=300+(PlanStepType.SET_COMPLETED)
                    .intValue())
              continue;
            Integer c = new Integer(attr.getIntValue());
            if (attr.getDoubleValue() > 0)
            {
              completed.add(c);
              continue;
            }
            if (completed.contains(c))
              completed.remove(c);
          }
          System.out.println(
"TreatmentPlanPanel:savePlan:previously completed steps:"
  +completed.size());
          // go through all list of treatments in current plan
          // and determine entries for adding and removing
          LinkedList<Integer> needtoclear = new LinkedList<Integer>();
          LinkedList<Integer> needtoadd = new LinkedList<Integer>();
  
          Iterator iter = 
            m_DataModel.getCurrentPlan().m_Treatments.iterator();
          while (iter.hasNext())
          {
            Treatment t = (Treatment)iter.next();
            Integer c = new Integer(t.getID());
            // Only differences are written: ids already completed but no longer marked get a
            // clearing attr, and newly marked ids get one dated today. Unchanged ids produce no
            // attr.
            if (completed.contains(c))
            {
              if (!t.m_Completed) // in list --> not marked --> clear
                needtoclear.add(c);
              continue;
            }
            if (t.m_Completed) // not in list --> marked ---> add
              needtoadd.add(c);
          }
  
          // create attrs for clearing and setting datecompleted
          LinkedList<PlanAttr> attrs = new LinkedList<PlanAttr>();
          iter = needtoclear.iterator();
          while (iter.hasNext())
          {
            Integer i = (Integer)iter.next();
            PlanAttr type = new PlanAttr();
            type.setPlanID(m_TheCPlan.m_Plan.getPlanID());
            type.setAttrType(300+(PlanStepType.SET_COMPLETED)
                    .intValue());
            type.setIntValue(i.intValue());
            type.setDoubleValue(0d);
            attrs.add(type);
          }
  
          iter = needtoadd.iterator();
          while (iter.hasNext())
          {
            Integer i = (Integer)iter.next();
            PlanAttr type = new PlanAttr();
            type.setPlanID(m_TheCPlan.m_Plan.getPlanID());
            type.setAttrType(300+(PlanStepType.SET_COMPLETED)
                    .intValue());
            type.setIntValue(i.intValue());
            type.setDoubleValue(RxTimeTools.getDateInt());
            attrs.add(type);
          }
  
          // insert attrs
          if (!attrs.isEmpty())
          {
            System.out.println(
"TreatmentPlanPanel:savePlan:adding new completion attrs:"+
              attrs.size());
            // Completion changes on an approved plan are stored against the existing plan id,
            // before the check that may skip the rest of the save.
            m_TheCPlan.m_Attrs.addAll(
              m_DR.instertPlanAttrs(attrs));
          }
        }

        // completed handling without saving
        if (!saveApproved)
        {
          // approved plans cannot be edited
          if (prompt)
          {
            JOptionPane.showOptionDialog(
              m_Panel,
              "To edit this plan use the Copy Plan functionality"
              +" in the List of Treatment Plans.",
              "Edits made to an Approved Plan are not Saved",
              0, JOptionPane.WARNING_MESSAGE,
              null,
              new String[]{"Close"},0);
          }
          // mark saved plan steps as current->no subsequent save
          m_SavedPlanSteps = m_PlanSteps;
          System.out.println(
"TreatmentPlanPanel:savePlan:not saving"+
            " approved plan changes");
          return;
        }
      }
      // View mode blocks only the new-plan write below. Completion attrs for an approved plan are
      // written above even in view mode.
      if (m_ViewMode)
      {
        System.out.println("TreatmentPlanPanel:savePlan:"+
                             "in viewing mode");
        return;
      }
      
      // start saving
      m_SavingPlan = true;
      
      // Saved steps are recorded before the insert, so if the insert fails the same steps are not
      // retried on the next call.
      m_SavedPlanSteps = m_PlanSteps;
      long t1 = System.currentTimeMillis();

      int ref = m_TheCPlan.m_Plan.getPlanRef();
      System.out.println("TreatmentPlanPanel:savePlan:ref:" +
               ref);
      if (name!=null)
        planname = name;

      // Every save inserts a new plan row. It refers to the first plan in the chain: the current
      // plan's own id when its ref is 0, otherwise the ref it already carries.
      TreatmentPlan newPlan =
          m_DR.createTreatmentPlan(planname,
          m_CPatient.getPerson().getPersonID(),
          ref==0 ? m_TheCPlan.m_Plan.getPlanID() :
          ref);
      long t2 = System.currentTimeMillis();
      System.out.println("TreatmentPlanPanel:save"+
        "Plan:time to insert plan:"+(t2-t1)+" ms");
      if (newPlan!=null)
      {
        m_AllPlans.add(newPlan);
        m_UserCPlans.put(newPlan.getPlanID(), newPlan);
        PlanStepUnit u = new PlanStepUnit();
        LinkedList<PlanAttr> attrs =
          u.toAttrs(m_PlanSteps,newPlan);
        TreatmentPlan rootPlan;
        LinkedList<PlanAttr> rootAttrs;
        // The root plan and its attrs follow the same rule: the current plan itself when ref is 0,
        // otherwise the root it already holds.
        if (ref==0)
        {
          rootPlan = m_TheCPlan.m_Plan;
          rootAttrs = m_TheCPlan.m_Attrs;
        }
        else
        {
          rootPlan = m_TheCPlan.m_RootPlan;
          rootAttrs = m_TheCPlan.m_RootAttrs;
        }
        
        // create new CPlan to replace old
        CTreatmentPlan newCPlan =
          new CTreatmentPlan(newPlan,attrs,
          rootPlan, rootAttrs);
        // replace old CPlan at old position
        int oldpos = m_CurrentCPlanList.indexOf(
            m_TheCPlan);
        System.out.println("TreatmentPlanPanel"+
          ":savePlan:oldpos:"+oldpos+":size:"+
          m_CurrentCPlanList.size());
        // The new CPlan takes the old one's index, so list order is kept. If the old plan is not
        // listed, it is appended.
        if (oldpos>=0)
        {
          m_CurrentCPlanList.remove(m_TheCPlan);
          if (oldpos<=m_CurrentCPlanList.size())
            m_CurrentCPlanList.add(
              oldpos,newCPlan);
          else
            m_CurrentCPlanList.add(newCPlan);
        }
        else
          m_CurrentCPlanList.add(newCPlan);

        // get approvals
        Iterator iter = m_TheCPlan.m_Attrs.iterator();
        while (iter.hasNext())
        {
          PlanAttr attr = (PlanAttr)iter.next();
          if (attr.getAttrType()!=
              300+(PlanStepType.ADD_APPROVAL)
              .intValue())
            continue;
          PlanAttr nattr =
            new PlanAttr(attr);
          nattr.setAttrID(0);
          nattr.setPlanID(
            newCPlan.m_Plan.getPlanID());
          attrs.add(nattr);
        }
        
        m_TheCPlan = newCPlan;
        // add plan type
        PlanAttr type = new PlanAttr();
        type.setPlanID(m_TheCPlan.m_Plan.getPlanID());
        // Attr type 400 stores the plan type of the data model.
        type.setAttrType(400);
        type.setIntValue(m_DataModel.m_PlanType);
        attrs.add(type);

        // The attrs returned by the insert replace the list on the new CPlan. Those include the
        // approvals copied above.
        m_TheCPlan.m_Attrs =
          m_DR.instertPlanAttrs(attrs);
        
        long t3 = System.currentTimeMillis();
        System.out.println("TreatmentPlanPanel"+
          ":savePlan:time to insert plan attrs:"+
          (t3-t2)+" ms");
      } // plan inserted
      m_SavingPlan = false;
    }

    /**
     * Blank or whitespace-only notes add no step. Problems are keyed by m_OldId, like their
     * SET_AS_PROBLEM step.
     */
    void addNote(Node p)
    {
      if ((p.m_NoteText==null) ||
          (p.m_NoteText.trim().length()==0))
        return;
      PlanStepUnit psu = new PlanStepUnit();
      psu.m_StepType = PlanStepType.ADD_NOTE;
      psu.m_NoteText = p.getNoteText();
      int id = p.getID();
      if (p instanceof Problem)
        id = ((Problem)p).m_OldId;
      psu.m_NodeId   = id;
      m_PlanSteps.add(psu);
    }
    
    /**
     * Free text is added only when non-empty. The info step is added only when the double value or
     * the material id is positive, so 0 or a negative value records nothing.
     */
    void addInput(Treatment p)
    {
      if ((p.m_InputStringValue!=null) &&
          p.m_InputStringValue.length()>0)
      {
        PlanStepUnit psu = new PlanStepUnit();
        psu.m_StepType = PlanStepType.ADD_INPUT_FREE_TEXT1;
        psu.m_InputStringValue = p.m_InputStringValue;
        psu.m_NodeId   = p.getID();
        m_PlanSteps.add(psu);
      }
      if ((p.m_InputDoubleValue>0) ||
          (p.m_MaterialID>0))
      {
        PlanStepUnit psu = new PlanStepUnit();
        psu.m_StepType = PlanStepType.ADD_INPUT_INFO;
        psu.m_InputDoubleValue = p.m_InputDoubleValue;
        psu.m_InputType        = p.m_InputType;
        psu.m_MaterialID       = p.m_MaterialID;
        psu.m_MaterialLot      = p.m_MaterialLot;
        psu.m_NodeId   = p.getID();
        m_PlanSteps.add(psu);
      }
    }
    
    /**
     * Adds a step only for approved treatments.
     */
    void addApproval(Treatment p)
    {
      if (p.m_Approved)
      {
        PlanStepUnit psu = new PlanStepUnit();
        psu.m_StepType = PlanStepType.ADD_APPROVAL;
        int id = p.getID();
        psu.m_NodeId   = id;
        psu.m_ApprovedBy = p.m_ApprovedBy;
        psu.m_ApprovedDate = p.m_ApprovedDate;
        psu.m_ApprovedTime = p.m_ApprovedTime;
        m_PlanSteps.add(psu);
      }
    }
}
