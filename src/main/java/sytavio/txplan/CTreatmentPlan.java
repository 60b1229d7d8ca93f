/*
 * Wraps a treatment plan and its root plan together with their attribute lists, and derives the
 * plan type and approval records from those attributes. The constructor scans root attributes
 * first and then the plan's own, so a later non-zero plan type overrides an earlier one, and it
 * routes each approval attribute to addApprover. addApprover files an approval under its phase,
 * skips duplicates and appends a readable entry to that phase's display string. isApprovedBy then
 * queries the plan-level approvals.
 */
package sytavio.txplan;

import java.util.LinkedList;

import sytavio.enums.PlanStepType;
import sytavio.notes.DentalNotesMgr;
import sytavio.txplan.datamodel.Node;

import ralradex.tools.RxTimeTools;

import evronia.types.DRConstants;
import evronia.typesg.PlanAttr;
import evronia.typesg.TreatmentPlan;

public class CTreatmentPlan {
  public TreatmentPlan m_Plan;
  public TreatmentPlan m_RootPlan;

  /**
   * One approval. Equality compares approver and date only, so two approvals by the same person on
   * the same date at different times count as duplicates.
   */
  public class ApprovalInfo {
    public int m_ApprovedBy;
    public int m_ApprovedDate;
    public int m_ApprovedTime;
    @Override
    public boolean equals(Object o) {
      if(!(o instanceof ApprovalInfo))
        return false;
      ApprovalInfo ai = (ApprovalInfo)o;
      if(ai.m_ApprovedBy == m_ApprovedBy && ai.m_ApprovedDate == m_ApprovedDate)
        return true;
      return false;
    }
  }
  LinkedList<ApprovalInfo> m_PlanApprovers = new LinkedList<ApprovalInfo>(); 
  LinkedList<ApprovalInfo> m_Phase1Approvers = new LinkedList<ApprovalInfo>(); 
  LinkedList<ApprovalInfo> m_Phase2Approvers = new LinkedList<ApprovalInfo>(); 
  LinkedList<ApprovalInfo> m_Phase3Approvers = new LinkedList<ApprovalInfo>(); 
  
  /**
   * Comma-separated display text for each list; each entry is the formatted date, time and
   * approver name.
   */
  String m_PlanApproversS = new String("");
  String m_Phase1ApproversS = new String("");
  String m_Phase2ApproversS = new String("");
  String m_Phase3ApproversS = new String("");
  
  
  public boolean m_Approved = false;
  
  /**
   * Kept unless a plan-type attribute carries a non-zero value.
   */
  public int m_PlanType = 1;
  LinkedList<PlanAttr> m_Attrs = new LinkedList<PlanAttr>();
  LinkedList<PlanAttr> m_RootAttrs = new LinkedList<PlanAttr>();
  
  public CTreatmentPlan(TreatmentPlan plan, LinkedList<PlanAttr> attrs, TreatmentPlan rootPlan, LinkedList<PlanAttr> rootAttrs) {
    m_Plan = plan;
    m_RootPlan = rootPlan;
    m_Attrs = attrs;
    m_RootAttrs = rootAttrs;
    LinkedList<PlanAttr> sumattrs = new LinkedList<PlanAttr>();
    if(rootAttrs != null)
      sumattrs.addAll(rootAttrs);
    if(attrs != null)
      sumattrs.addAll(attrs);
    
    // attr type 400 holds the plan type; plan step attrs are the step type + 300
    for(PlanAttr pa : sumattrs) {
      if(pa.getAttrType() == DRConstants.ATTR_PLAN_ATTRIB_TYPE) {
        if(pa.getIntValue() != 0)
          m_PlanType = pa.getIntValue();
      } else if (pa.getAttrType() == PlanStepType.ADD_APPROVAL.intValue()+DRConstants.ATTR_PLAN_ATTRIB_FIRST) {
        // ADD_APPROVAL values are "date;time;by", with the node id in the int value. A missing or
        // non-numeric part leaves its field at -1, and a result with by not above 0 is logged and
        // dropped.
        int nodeid = pa.getIntValue();
        String[] val = pa.getStringValue().split(";");
        int by = -1;
        int date = -1;
        int time = -1;
        try {
          date = Integer.parseInt(val[0]);
          time = Integer.parseInt(val[1]);
          by = Integer.parseInt(val[2]);
        } catch (Exception e) {}
        if(by > 0) {
          // The phase comes from the SET_PHASE attribute with the same node id; without one, the
          // approval is silently ignored.
          PlanAttr found = null;
          for(PlanAttr spa : sumattrs) {
            if(spa.getAttrType() == PlanStepType.SET_PHASE.intValue()+DRConstants.ATTR_PLAN_ATTRIB_FIRST && spa.getIntValue() == nodeid) {
              found = spa;
              break;
            }
          }
          if(found != null) {
            int phase = Node.phaseToInt(found.getStringValue());

            addApprover(phase, by, date, time);
          }
        } else {
          System.out.println("CTreatmentPlan:parse error for ADD_APPROVAL attr:" + pa.getStringValue());
        }
      } else if(pa.getAttrType() == PlanStepType.SET_APPROVED.intValue()+DRConstants.ATTR_PLAN_ATTRIB_FIRST) {
        // SET_APPROVED carries the date in the int value, the time in the double value, and "by"
        // or "by;phase" in the string; a single part means phase 0, the whole plan. These parses
        // are not inside a try, so a non-numeric value throws out of the constructor.
        m_Approved = true;
        int date = pa.getIntValue();
        int time = (int) pa.getDoubleValue();
        String[] split = pa.getStringValue().split(";");
        int phase = 0;
        String appint;
        if(split.length == 1) {
          appint = pa.getStringValue();
        } else {
          phase = Integer.parseInt(split[1]);
          appint = split[0];
        }
        int by = Integer.parseInt(appint);
        addApprover(phase, by, date, time);
      }
    }
  }
  /**
   * Phases 1 to 3 have their own lists; any other phase, 0 included, goes to the plan-level list,
   * and phase 0 also marks the plan approved. A separator is added only once the string holds more
   * than one character, so the text reads "date time name, date time name".
   */
  public void addApprover(int phase, int by, int date, int time) {
    if(phase == 0)
      m_Approved = true;
    String s = RxTimeTools.formatDate(date) + " " + RxTimeTools.formatTime(time);
    ApprovalInfo ai = new ApprovalInfo();
    ai.m_ApprovedBy = by;
    ai.m_ApprovedDate = date;
    ai.m_ApprovedTime = time;
    switch(phase) {
      case 1:
        if(!m_Phase1Approvers.contains(ai)) {
          m_Phase1Approvers.add(ai);
          if(m_Phase1ApproversS.length() > 1)
            m_Phase1ApproversS += ", ";
          m_Phase1ApproversS += s + " " + DentalNotesMgr.getName(by);
        }
        break;
      case 2:
        if(!m_Phase2Approvers.contains(ai)) {
          m_Phase2Approvers.add(ai);
          if(m_Phase2ApproversS.length() > 1)
            m_Phase2ApproversS += ", ";
          m_Phase2ApproversS += s + " " + DentalNotesMgr.getName(by);
        }
        break;
      case 3:
        if(!m_Phase3Approvers.contains(ai)) {
          m_Phase3Approvers.add(ai);
          
          if(m_Phase3ApproversS.length() > 1)
            m_Phase3ApproversS += ", ";
          m_Phase3ApproversS += s + " " + DentalNotesMgr.getName(by);
        }
        break;
        default:
          if(!m_PlanApprovers.contains(ai)) {
            m_PlanApprovers.add(ai);
            if(m_PlanApproversS.length() > 1)
              m_PlanApproversS += ", ";
            m_PlanApproversS += s + " " + DentalNotesMgr.getName(by);
          }
    }
  }
  
  
  
  /**
   * Looks only at plan-level approvals; approvals recorded for phases 1 to 3 do not count.
   */
  public boolean isApprovedBy(int by) {
    for(ApprovalInfo ai: m_PlanApprovers) {
      if(ai.m_ApprovedBy == by)
        return true;
    }
    return false;
  }
}
