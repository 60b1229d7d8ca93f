/*
 * Drag-and-drop rules for the several trees of a treatment-plan panel. canPerformAction runs while
 * dragging and decides, from which tree is the target and the runtime types of the dragged node
 * and the hovered row, whether a drop is allowed. As a side effect it moves that tree's selection
 * onto the row that will receive the drop. executeDrop then changes the panel's data model, and
 * several of its branches read the parent from that same selection rather than from newParentNode.
 * The selection set during the drag is therefore part of the drop's input.
 */
package sytavio.txplan;

import java.awt.Point;

import javax.swing.tree.TreePath;

import sytavio.txplan.datamodel.BaseTreeModel;
import sytavio.txplan.datamodel.ChiefConcern;
import sytavio.txplan.datamodel.Consultation;
import sytavio.txplan.datamodel.Diagnosis;
import sytavio.txplan.datamodel.Group;
import sytavio.txplan.datamodel.MedicalAlert;
import sytavio.txplan.datamodel.Node;
import sytavio.txplan.datamodel.NonProblem;
import sytavio.txplan.datamodel.Option;
import sytavio.txplan.datamodel.Plan;
import sytavio.txplan.datamodel.Problem;
import sytavio.txplan.datamodel.TreatedProblem;
import sytavio.txplan.datamodel.Treatment;
import sytavio.txplan.datamodel.TreatmentPlanDataModel;
import sytavio.txplan.datamodel.Visit;

public class TreatmentPlanTransferHandler extends AbstractTreeTransferHandler {


    /**
     * Panel whose tree fields are matched by identity in every branch and whose m_DataModel
     * receives every change.
     */
    TreatmentPlanPanel m_TPP;

    /**
     * Both constructors differ only in the component type handed to the superclass; each passes
     * true as its third argument.
     */
    public TreatmentPlanTransferHandler(TreatmentPlanPanel tpp,TreeTableCellRenderer tree, int action,String s) {
        super(tree,action, true,s);
        m_TPP=tpp;
    }

    public TreatmentPlanTransferHandler(TreatmentPlanPanel tpp,JTreeTable tree, int action,String s) {
        super(tree,action,true,s);
        m_TPP=tpp;
    }

    @Override
    public boolean canPerformAction(TreeTableCellRenderer target, Object draggedNode, int action, Point location)
    {
        // Null when the pointer is over no row; every branch that uses targetPath checks it first.
        TreePath targetPath = target.getPathForLocation(location.x, location.y);

        if (draggedNode instanceof Node) {
            // Grouping tree: any leaf is accepted. Over a Group row that group is selected; over
            // any other row its parent row is selected instead. executeDrop only acts when the
            // parent it receives is a Group.
            if(target==m_TPP.m_GroupingTree&&((Node) draggedNode).isLeaf()&&targetPath!=null) {
                if(targetPath.getLastPathComponent() instanceof Group) {
                    if(m_TPP.m_GroupingTree.getSelectionPath()!=targetPath)
                        m_TPP.m_GroupingTree.setSelectionPath(targetPath);
                    return true;
                }  else {
                    TreePath p=targetPath.getParentPath();
                    if(m_TPP.m_GroupingTree.getSelectionPath()!=p)
                        m_TPP.m_GroupingTree.setSelectionPath(p);
                    return true;
                }

            } else if((target==m_TPP.m_PlanningTree||target==m_TPP.m_OptionalizingTree||target==m_TPP.m_OptionsTree)&&(draggedNode instanceof Treatment&&targetPath!=null&&targetPath.getLastPathComponent() instanceof Treatment)) {
                Treatment t1=(Treatment)draggedNode;
                Treatment t2=(Treatment)targetPath.getLastPathComponent();
                if(t1.m_TParent==t2.m_TParent&&t1.m_Parent==t2.m_Parent&&t1!=t2) {
                    if(target.getSelectionPath()!=targetPath)
                        target.setSelectionPath(targetPath);
                    return true;
                }
                return false;
            } else if(target==m_TPP.m_PlanningTree&&draggedNode instanceof Node&&(targetPath!=null)) {
                // select the Plan itself or the nearest enclosing Plan
                if(targetPath.getLastPathComponent() instanceof Plan ) {
                    if(m_TPP.m_PlanningTree.getSelectionPath()!=targetPath)
                        m_TPP.m_PlanningTree.setSelectionPath(targetPath);
                } else {
                    TreePath p=targetPath.getParentPath();
                    while(p!=null&&!(p.getLastPathComponent() instanceof Plan))
                        p=p.getParentPath();
                    if(p!=null&&m_TPP.m_PlanningTree.getSelectionPath()!=p)
                        m_TPP.m_PlanningTree.setSelectionPath(p);
                }
                return true;
            } else if(target==m_TPP.m_DetailSelectedPlanTree&&(draggedNode instanceof Treatment&&targetPath!=null&&targetPath.getLastPathComponent() instanceof Treatment)) {
                Treatment t1=(Treatment)draggedNode;
                Treatment t2=(Treatment)targetPath.getLastPathComponent();
                boolean parentmatch=true;
                if(t1.m_TParent instanceof Treatment&&t2.m_TParent instanceof Treatment&&t1.m_TParent!=t2.m_TParent)
                    parentmatch=false;
                if(parentmatch&&t1!=t2) {
                    if(m_TPP.m_DetailSelectedPlanTree.getSelectionPath()!=targetPath)
                        m_TPP.m_DetailSelectedPlanTree.setSelectionPath(targetPath);
                    return true;
                }
                return false;
            } else if(target==m_TPP.m_SequenceRightTree&&(draggedNode instanceof Treatment&&targetPath!=null&&targetPath.getLastPathComponent() instanceof Visit)) {
                Treatment t1=(Treatment)draggedNode;
              if (t1.m_Approved)
                return false;
              if(t1.m_TParent!=null&&t1.m_TParent.m_Approved)
                  return false;
              Visit t2=(Visit)targetPath.getLastPathComponent();
              if(m_TPP.m_SequenceRightTree.getSelectionPath()!=targetPath)
                  m_TPP.m_SequenceRightTree.setSelectionPath(targetPath);
              return true;
            } else if(target==m_TPP.m_SequenceRightTree&&(draggedNode instanceof Visit&&targetPath!=null&&targetPath.getLastPathComponent() instanceof Visit)) {
                Visit t1=(Visit)draggedNode;
                Visit t2=(Visit)targetPath.getLastPathComponent();
                if(m_TPP.m_SequenceRightTree.getSelectionPath()!=targetPath)
                    m_TPP.m_SequenceRightTree.setSelectionPath(targetPath);
                return true;
            } else if(target==m_TPP.m_SequenceLeftTree&&(draggedNode instanceof Treatment&&targetPath!=null&&targetPath.getLastPathComponent() instanceof String)) {
                Treatment t1=(Treatment)draggedNode;
                if(t1.m_TParent!=null)
                  return false;
                if(t1.m_Approved)
                    return false;

                String t2=(String)targetPath.getLastPathComponent();
                if(m_TPP.m_SequenceLeftTree.getSelectionPath()!=targetPath)
                    m_TPP.m_SequenceLeftTree.setSelectionPath(targetPath);
                return true;
            }

        }
        //Set the label as selected in its tree
        if((target==m_TPP.m_SourceTree||target==m_TPP.m_PSourceTree)&&(draggedNode instanceof Problem||draggedNode instanceof NonProblem||draggedNode instanceof TreatedProblem)&&targetPath!=null) {
            if((targetPath.getLastPathComponent() instanceof NonProblem&&draggedNode instanceof Problem)||(targetPath.getLastPathComponent() instanceof Problem&&draggedNode instanceof NonProblem)) {
                TreePath p=targetPath.getParentPath();
                if(target==m_TPP.m_PSourceTree&&m_TPP.m_PSourceTree.getSelectionPath()!=p)
                    m_TPP.m_PSourceTree.setSelectionPath(p); //concern
                if(target==m_TPP.m_SourceTree&&m_TPP.m_SourceTree.getSelectionPath()!=p)
                    m_TPP.m_SourceTree.setSelectionPath(p); //concern
                return true;
            }
            String s=targetPath.getLastPathComponent().toString();
            // category index 2 is the problem category
            if(s.equals(TreatmentPlanDataModel.getCategories()[2])&&(draggedNode instanceof NonProblem||draggedNode instanceof TreatedProblem)) {
                if(target==m_TPP.m_PSourceTree&&m_TPP.m_PSourceTree.getSelectionPath()!=targetPath)
                    m_TPP.m_PSourceTree.setSelectionPath(targetPath); //concern
                if(target==m_TPP.m_SourceTree&&m_TPP.m_SourceTree.getSelectionPath()!=targetPath)
                    m_TPP.m_SourceTree.setSelectionPath(targetPath); //concern
                return true;
            } else {
                return false;
            }
        } else if(target==m_TPP.m_PlanningTree&&draggedNode instanceof Option&&(targetPath!=null)&&targetPath.getLastPathComponent() instanceof Plan) {
            return true;
        } else   return false;
    }

    @Override
    public boolean executeDrop(TreeTableCellRenderer target, Object draggedNode,
                               Object newParentNode, int action) {
        // Non-problems are never added to a group, whatever the target row.
        if(target==m_TPP.m_GroupingTree&&draggedNode instanceof NonProblem) return false;
        if(target==m_TPP.m_GroupingTree&&(((Node) draggedNode).isLeaf())&&(newParentNode instanceof Group)) {
            // The addToGroup overload is picked by runtime type. For any other leaf type n stays
            // null and the drop fails. The source tree is repainted only after adding a Problem or
            // a Diagnosis.
            Node n=null;
            if(draggedNode instanceof Problem) {
                n=m_TPP.m_DataModel.addToGroup((Group)newParentNode,(Problem)draggedNode);
                m_TPP.m_SourceTree.repaint();
            }
            if(draggedNode instanceof Diagnosis) {
                n=m_TPP.m_DataModel.addToGroup((Group)newParentNode,(Diagnosis)draggedNode);
                m_TPP.m_SourceTree.repaint();
            }
            if(draggedNode instanceof ChiefConcern ) {
                n=m_TPP.m_DataModel.addToGroup((Group)newParentNode,(ChiefConcern)draggedNode);
            }
            if(draggedNode instanceof MedicalAlert ) {
                n=m_TPP.m_DataModel.addToGroup((Group)newParentNode,(MedicalAlert)draggedNode);
            }
            if(draggedNode instanceof Consultation ) {
                n=m_TPP.m_DataModel.addToGroup((Group)newParentNode,(Consultation)draggedNode);
            }
            if(n!=null) {
                // The added node's path is looked up in the target's model so the new row can be
                // scrolled into view and expanded.
                TreePath treePath = new TreePath(((BaseTreeModel) target.getModel()).getPathTo((Object) n));
                target.scrollPathToVisible(treePath);
                target.expandPath(treePath);
                return true;
            }
            else return false;
        } else if((target==m_TPP.m_PlanningTree)&&(draggedNode instanceof Option)) {
            // When the drop point was not a Plan, the Plan selected during canPerformAction is
            // used instead.
            if(!(newParentNode instanceof Plan)) {
                TreePath p=m_TPP.m_PlanningTree.getSelectionPath();
                if(p!=null)
                    newParentNode=p.getLastPathComponent();
                if(!(newParentNode instanceof Plan)) {
                    System.out.println("TreatmentPlanTransferHandler:executeDrop:couldn't find parent Plan");
                    return false;
                }
            }
           // The table's selected row index is saved before the model changes and reapplied
           // afterwards. The same index, not necessarily the same node, ends up selected.
           int oldsel=m_TPP.m_PlanningTreeTable.getSelectedRow();
            System.out.println("restoring old selection:"+oldsel);
            Option o=m_TPP.m_DataModel.addToPlan((Plan)newParentNode,(Option)draggedNode);
            if(o!=null) {
                TreePath treePath = new TreePath(((BaseTreeModel) target.getModel()).getPathTo((Object) o));
                target.expandPath(treePath);
                target.scrollPathToVisible(treePath);

                if(oldsel>=0)
                    m_TPP.m_PlanningTreeTable.setRowSelectionInterval(oldsel,oldsel);
                target.repaint();
                return true;
            }
            else return false;
        } else if((target==m_TPP.m_PlanningTree)&&(draggedNode instanceof Node)&&!(draggedNode instanceof Treatment&&newParentNode instanceof Treatment)) {
            // shortplan
            if(!(newParentNode instanceof Plan)) {
                TreePath p=m_TPP.m_PlanningTree.getSelectionPath();
                if(p!=null)
                    newParentNode=p.getLastPathComponent();
                if(!(newParentNode instanceof Plan)) {
                    System.out.println("TreatmentPlanTransferHandler:executeDrop:couldn't find parent Plan");
                    return false;
                }
            }
            // This branch saves and restores the row of the short planning table rather than the
            // full planning table.
            int oldsel=m_TPP.m_ShortPlanningTreeTable.getSelectedRow();
            System.out.println("restoring old selection:"+oldsel);
            Plan p=(Plan)newParentNode;
            // The dragged node joins the Group of the plan's first option, so the Plan must hold
            // at least one option.
            Group g=p.getOption(0).getGroup();
            Node pr=(Node)draggedNode;

            Node o=m_TPP.m_DataModel.addToGroup(g,pr);
            if(o!=null) {
                TreePath treePath = new TreePath(((BaseTreeModel) target.getModel()).getPathTo((Object) o));
                target.expandPath(treePath);
                target.scrollPathToVisible(treePath);
                if(oldsel>=0)
                    m_TPP.m_ShortPlanningTreeTable.setRowSelectionInterval(oldsel,oldsel);
                target.repaint();
                return true;
            }
            else return false;
        } else if((target==m_TPP.m_PlanningTree||target==m_TPP.m_OptionalizingTree||target==m_TPP.m_OptionsTree)&&(draggedNode instanceof Treatment&&newParentNode!=null&&(newParentNode instanceof Treatment))) {
           Treatment t1=(Treatment)draggedNode;
            Treatment t2=(Treatment)newParentNode;
            if(t1.m_TParent==t2.m_TParent&&t1.m_Parent==t2.m_Parent&&t1!=t2) {
               // Same sibling test as in canPerformAction, checked again because the drop's parent
               // may differ from the hovered row.
               m_TPP.m_DataModel.moveTreatment((Treatment)draggedNode, (Treatment)newParentNode);
                return true;
            }
            return false;
        } else if(target==m_TPP.m_DetailSelectedPlanTree&&(draggedNode instanceof Treatment&&newParentNode!=null&&(newParentNode instanceof Treatment))) {
            Treatment t1=(Treatment)draggedNode;
            Treatment t2=(Treatment)newParentNode;
            boolean parentmatch=true;
            if(t1.m_TParent instanceof Treatment&&t2.m_TParent instanceof Treatment&&t1.m_TParent!=t2.m_TParent)
                parentmatch=false;
            if(parentmatch&&t1!=t2) {
                // Uses the detail-tree rule: a mismatch only when both parents are Treatments and
                // differ.
                System.out.println("executeDrop:t1:"+t1.getName()+":t2:"+t2.getName());
                m_TPP.m_DataModel.moveDetailTreatment((Treatment)draggedNode, (Treatment)newParentNode);
                return true;
            }
            return false;
        } else if(target==m_TPP.m_SequenceRightTree&&(draggedNode instanceof Treatment&&newParentNode!=null)) {
            // The selected Visit, set while dragging, overrides newParentNode.
            TreePath p=m_TPP.m_SequenceRightTree.getSelectionPath();
            if(p!=null)
                newParentNode=p.getLastPathComponent();
            if(newParentNode instanceof Visit) {
                Treatment t1=(Treatment)draggedNode;
                Visit t2=(Visit)newParentNode;
                Visit existing=null;
                // A treatment may sit in at most one visit. Every visit is scanned, and the first
                // one holding t1 is reported.
                for(Visit v:m_TPP.m_DataModel.m_Visits) {
                   if(  v.getTreatments().contains(t1)) {
                        existing=v;
                        break;
                    }
                }
                // A duplicate only shows a message, yet the drop still returns true.
                if(existing!=null) {
                     m_TPP.m_DataModel.showInfo("This Treatment is already included in "+existing+".","Error Adding Treatment");
                } else {
                    int oldsel=m_TPP.m_SequenceRightTreeTable.getSelectedRow();
                    // Adding to the visit changes the tree rows, so the table row selection is
                    // reapplied afterwards.
                    m_TPP.m_DataModel.addToVisit(t2,t1,true);
                    if(oldsel>=0)
                        m_TPP.m_SequenceRightTreeTable.setRowSelectionInterval(oldsel,oldsel);
                }
                return true;
            } else {
                  return false;
            }
        } else if(target==m_TPP.m_SequenceRightTree&&(draggedNode instanceof Visit&&newParentNode!=null)) {
            TreePath p=m_TPP.m_SequenceRightTree.getSelectionPath();
            if(p!=null)
                newParentNode=p.getLastPathComponent();
            if(newParentNode instanceof Visit) {
                Visit t1=(Visit)draggedNode;
                Visit t2=(Visit)newParentNode;
                // oldpos is t1's index. After t1 is removed, c is t2's index in the shorter list.
                // When t2 sat right after t1, c equals oldpos and is bumped so t1 lands after t2.
                // With [A,B,C,D], dropping B on C gives oldpos 1, list [A,C,D], c 1 bumped to 2,
                // result [A,C,B,D]. Dropping A on C gives c 1, result [B,A,C,D]. Dropping D on B
                // gives [A,D,B,C].
                int oldpos=0;
                for (Visit v:m_TPP.m_DataModel.m_Visits) {
                    if(v==t1) break;
                    else oldpos++;
                }
                m_TPP.m_DataModel.m_Visits.remove(t1);
                int c=0;
                for (Visit v:m_TPP.m_DataModel.m_Visits) {
                    if(v==t2) break;
                    else c++;
                }

                // If t2 is t1 itself, the second loop finds nothing and c equals the list size, so
                // t1 moves to the end.
                if(c==oldpos) c++;
                // The clamp keeps c within add's valid range of 0 to size.
                if(c>m_TPP.m_DataModel.m_Visits.size())
                    c=m_TPP.m_DataModel.m_Visits.size();
                m_TPP.m_DataModel.m_Visits.add(c,t1);
                // The visit list is reordered directly, so refreshVisits is needed for the change
                // to show.
                m_TPP.m_DataModel.refreshVisits();
                return true;
            } else {
                return false;
            }
        } else if(target==m_TPP.m_SequenceLeftTree&&(draggedNode instanceof Treatment&&newParentNode!=null)) {
            TreePath p=m_TPP.m_SequenceLeftTree.getSelectionPath();
            if(p!=null)
                newParentNode=p.getLastPathComponent();
            if(newParentNode instanceof String) {
                Treatment t1=(Treatment)draggedNode;
                String t2=(String)newParentNode;
                // The label text is turned into a phase number, then back into the phase string
                // used for the current plan type.
                int phase= m_TPP.m_DataModel.getPhase(t2);
                String phaseString= Node.intToPhase(phase,m_TPP.m_DataModel.m_PlanType);
                t1.setPhase(phaseString);
                return true;
            }
            return false;
        } else if(target==m_TPP.m_PSourceTree) {
            //if giving a category a problem, turn it into a problem
            String s=m_TPP.m_PSourceTree.getSelectionPath().getLastPathComponent().toString();
            // The selected label was set to the hovered row or its concern during
            // canPerformAction. Only the category index 2 label turns a NonProblem into a problem.
            if(s.equals(m_TPP.m_DataModel.getCategories()[2])&&(draggedNode instanceof NonProblem)) {
                //I. non-problem to problem
                m_TPP.setAsProblem((NonProblem) draggedNode);
            }
        }if(target==m_TPP.m_SourceTree) {
            //if giving a category a problem, turn it into a problem
            String s=m_TPP.m_SourceTree.getSelectionPath().getLastPathComponent().toString();
            // The source tree also accepts TreatedProblem, which the panel converts the same way.
            if(s.equals(m_TPP.m_DataModel.getCategories()[2])&&(draggedNode instanceof NonProblem)) {
               //I. non-problem to problem
                m_TPP.setAsProblem((NonProblem) draggedNode);
            }
            // The selection is read again; setAsProblem has just run and may have changed the
            // tree.
            String s1=m_TPP.m_SourceTree.getSelectionPath().getLastPathComponent().toString();
            if(s1.equals(m_TPP.m_DataModel.getCategories()[2])&&(draggedNode instanceof TreatedProblem)) {
               //II. treated problem to problem
                m_TPP.setAsProblem((TreatedProblem) draggedNode);
            }
        }
        // Source-tree conversions also end here, so they return false even when setAsProblem has
        // run.
        return false;
    }
}
