package sytavio.txplan;
import java.util.LinkedList;
import javax.swing.JPanel;
import javax.swing.event.TreeModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreePath;
import sytavio.medicalhistory.AlertConditionListener;
import sytavio.menueditor.FeeGuide;
import sytavio.menueditor.RootDesc;
import sytavio.menus.DentalMenuItem;
import sytavio.notes.DentalNoteListener;
import sytavio.notes.PlainSelection;
import sytavio.txplan.datamodel.BaseTreeModel;
import sytavio.txplan.datamodel.Plan;
import sytavio.txplan.datamodel.Problem;
import sytavio.txplan.datamodel.ProblemHelper;
import sytavio.txplan.datamodel.Treatment;
import sytavio.txplan.datamodel.TreatmentPlanDataModel;
import sytavio.ui.DentalRecord;
import sytavio.ui.IPatientChangeListener;
import sytavio.ui.MenuViewItem;
import sytavio.ui.ProgressMenuView;

import ralradex.tools.RxTimeTools;

public class TreatmentPlanPanel extends JPanel implements IPatientChangeListener, DentalNoteListener,AlertConditionListener {
    /**
     * The data model is static, so it is shared by every panel instance.
     */
    public static TreatmentPlanDataModel m_DataModel;
    public Treatment m_WhatWhereTreatment;
    Treatment m_DetailingParent = null;

    public Treatment updateTreatmentOption(ProgressMenuView pmv, int fatherID, int menuID, PlainSelection s, boolean whatWhere) {
        // Nothing is added or updated while a menu is being opened or in stand-alone mode; callers
        // get null.
        if (m_OpeningMenu || m_DR.inStandAloneMode()) return null;
        DentalMenuItem dmi = m_ClinicalContent.getMenu(menuID);

        // In what-where mode an existing treatment is updated in place with the new selection and
        // input, and no new treatment is created.
        if (whatWhere && m_WhatWhereTreatment != null) {
            m_WhatWhereTreatment.setSelection(s);
            MenuViewItem input=null;
            // The input values come from the menu item under the mouse, or from the tree's top
            // item when nothing is under the mouse.
            if (pmv != null) {
                if (pmv.getItemUnderMouse() != null) {
                    input = pmv.getItemUnderMouse();
                } else if (pmv.getTreeTopItem() != null) {
                    input = pmv.getTreeTopItem();
                }
            }

            if (input != null) {
                m_WhatWhereTreatment.m_InputDoubleValue = input.getInputValue();
                m_WhatWhereTreatment.m_InputType = input.getInputType();
                m_WhatWhereTreatment.m_InputStringValue = input.getInputText();
                m_WhatWhereTreatment.m_MaterialID = input.getMaterialID();
                m_WhatWhereTreatment.m_MaterialLot = input.getMaterialLot();
            }
            // A cost is estimated only on tabs 3 and 4, outside short mode, and only when the fee
            // rule is longer than one character. A null or blank cost range is stored as a red
            // MISSING marker.
            if (m_CurTab == 3 || m_CurTab == 4) {
                if (!m_DataModel.m_IsShort && dmi.getFeeRule().length() > 1) {
                    String cost = FeeGuide.getCostRange(dmi.getFeeRule(), s);
                    if (cost != null && cost.trim().length() >= 1) {
                        m_WhatWhereTreatment.setCostEstimate(cost);
                    } else {
                        cost = "<html><font color=red>MISSING</font></html>";
                        m_WhatWhereTreatment.m_CostEstimate = new String(cost);
                    }
                }
            }
            // Every view that currently contains the treatment gets a node-changed event and a
            // full table refresh, so all open views show the new values.
            LinkedList<BaseTreeModel> models = new LinkedList<BaseTreeModel>();
            models.add((BaseTreeModel) m_DataModel.getOptionalizingView());
            models.add((BaseTreeModel) m_DataModel.getOptionsTree());
            models.add((BaseTreeModel) m_DataModel.getPlanningTree());
            models.add((BaseTreeModel) m_DataModel.getSelectedPlanTree());
            models.add((BaseTreeModel) m_DataModel.getDetailSelectedPlanTree());
            models.add((BaseTreeModel) m_DataModel.getSequenceLeftTree());
            
            for (BaseTreeModel mod : models) {
                BaseTreeModel opt = mod;
                if (opt.getPathTo(m_WhatWhereTreatment) != null) {
                    TreeModelEvent e = opt.createEvent(m_WhatWhereTreatment);
                    opt.fireTreeNodesChanged(e);
                    ((AbstractTableModel) opt.getTreeTable().getModel()).fireTableDataChanged();
                    Object[] op = mod.getPathTo(m_WhatWhereTreatment);
                    if (op != null) {
                        // The path from getPathTo stops before the treatment, so the treatment is
                        // appended to make the full path. For example, a 2-element path becomes a
                        // 3-element path that ends with the treatment.
                        Object[] op2 = new Object[op.length + 1];
                        for (int i = 0; i < op.length; i++) {
                            op2[i] = op[i];
                        }
                        op2[op.length] = m_WhatWhereTreatment;
                        TreePath treePath = new TreePath(op2);
                        if (treePath != null) {
                            opt.getTreeTable().getTree().expandPath(treePath);
                            opt.getTreeTable().scrollRectToVisible(opt.getTreeTable().getCellRect(opt.getTreeTable().getTree().getRowForPath(treePath), 0, true));
                        }
                    }
                }
            }

            return m_WhatWhereTreatment;
        }
        // Creating a new treatment always clears the previous what-where target. It is set again
        // at the end only if whatWhere is true.
        m_WhatWhereTreatment = null;
        String desc = dmi.getDescription();
        // A non-empty treatment description takes precedence over the menu description.
        if (dmi.getTxDescription() != null && dmi.getTxDescription().length() > 0) {
            desc = dmi.getTxDescription();
        }
        Treatment treatment = new Treatment(desc, s, menuID,
                fatherID);
        MenuViewItem input=null;
        if (pmv != null) {
            if (pmv.getItemUnderMouse() != null) {
                input = pmv.getItemUnderMouse();
            } else if (pmv.getTreeTopItem() != null) {
                input = pmv.getTreeTopItem();
            }
        }

        if (input != null) {
            treatment.m_InputDoubleValue = input.getInputValue();
            treatment.m_InputType = input.getInputType();
            treatment.m_InputStringValue = input.getInputText();
            treatment.m_MaterialID = input.getMaterialID();
            treatment.m_MaterialLot = input.getMaterialLot();
        }
        
        // Every created treatment, including any ancestors added automatically, is stamped with
        // the current date, time and user.
        treatment.m_CreatedDate = RxTimeTools.getDateInt();
        treatment.m_CreatedTime = RxTimeTools.getTimeInt();
        treatment.m_CreatedBy = m_DR.getCUser().getPersonID();

        Treatment t = null;
        // On tab 5 the treatment goes to the detail tree with the flag false; the other
        // detail-tree path below passes true.
        if (m_CurTab == 5) {
            // Parent lookup runs only when a detailing parent exists and fatherID is positive. A
            // fatherID of 0 marks a top-level item.
            if (m_DetailingParent != null && fatherID > 0) {
                Plan p = null;
                if (m_DataModel.m_IsShort) {
                    p = m_DataModel.m_SelectedShortPlan;
                } else {
                    p = m_DataModel.getCurrentPlan();
                }
                Treatment currentTParent = null;
                treatment.m_TParent = m_DetailingParent;
                // The candidate parents are the detailing parent and its descendants in the
                // current plan. The first one whose menu ID equals fatherID becomes the parent.
                LinkedList<Treatment> children = m_DataModel.getTreatmentChildren(m_DetailingParent, p.m_Treatments, m_DetailingParent.m_Level);
                children.add(0, m_DetailingParent);
                boolean found = false;
                for (Treatment ot : children) {
                    if (ot.getMenuID() == fatherID) {
                        treatment.m_TParent = ot;
                        found = true;
                        break;
                    }
                }
                // If no candidate matches, missing ancestors are recreated. The walk goes up the
                // menu tree from the item under the mouse, so pmv must be non-null here. It
                // collects each father that is not yet in the plan, stopping at the first father
                // that is found or at the menu root.
                if (!found) {
                    System.out.println("adding parents first...");
                    MenuViewItem cur = pmv.getItemUnderMouse();
                    if (cur != null && cur.getFather() != null) {
                        LinkedList<MenuViewItem> toadd = new LinkedList<MenuViewItem>();
                        while (true) {
                            MenuViewItem father = cur.getFather();
                            found = false;
                            for (Treatment ot : children) {
                                if (ot.getMenuID() == father.getMenuItem().getID()) {
                                    currentTParent = ot;
                                    found = true;
                                    break;
                                }
                            }
                            cur = father;
                            if (!found) {
                                toadd.add(father);
                            }
                            if (found || cur.getFather() == null) {
                                System.out.println("found " + toadd.size() + " parents to add");
                                // If no menu ancestor exists in the plan, the added chain hangs
                                // under the detailing parent.
                                if (currentTParent == null) {
                                    currentTParent = m_DetailingParent;
                                }
                                // toadd is filled from child to root, so taking the last entry
                                // first creates the outermost ancestor first. Each created
                                // ancestor becomes the parent of the next one. For example, with a
                                // menu chain A > B > C where C is clicked and neither A nor B is
                                // in the plan, toadd is [B, A]. A is created first, then B under
                                // A, and C ends up under B.
                                while (!toadd.isEmpty()) {
                                    MenuViewItem add = toadd.getLast();
                                    toadd.remove(add);
                                    DentalMenuItem adddmi = add.getMenuItem();
                                    int addid = add.getMenuItem().getID();
                                    int addfid = add.getFather() != null ? add.getFather().getMenuItem().getID() : 0;
                                    String txt = adddmi.getDescription();
                                    if (adddmi.getTxDescription() != null && adddmi.getTxDescription().length() > 0) {
                                        txt = adddmi.getTxDescription();
                                    }
                                    Treatment atreatment = new Treatment(txt, s, addid,
                                        addfid);
                                    atreatment.m_TParent = currentTParent;
                                    atreatment.m_CreatedDate = RxTimeTools.getDateInt();
                                    atreatment.m_CreatedTime = RxTimeTools.getTimeInt();
                                    atreatment.m_CreatedBy = m_DR.getCUser().getPersonID();
                                    currentTParent = m_DataModel.addDetailTreatment(atreatment, false, m_DetailingParent);

                                }
                                break;
                            }

                        }

                    }
                    // When the item under the mouse is null or has no father, the walk does not
                    // run, and the parent set above is replaced by null.
                    treatment.m_TParent = currentTParent;
                }
            }
            t = m_DataModel.addDetailTreatment(treatment, false, m_DetailingParent);
        } else {
            // Routing by tab: tab 6, or tab 3 in short mode, goes to the detail tree. Tabs 3 and
            // 4, or tab 2 in short mode, go to the procedures tree. Any other tab adds nothing.
            if (m_CurTab != 6 && (!m_DataModel.m_IsShort || m_CurTab != 3)) {
                if (m_CurTab != 3 && m_CurTab != 4 && (!m_DataModel.m_IsShort || m_CurTab != 2)) {
                    return null;
                }
                //else add to procs tree

                Treatment currentTParent = null;
                // Here the candidate parents come from the selected option's treatments, so a
                // selected option is required in addition to the detailing parent.
                if (m_DetailingParent != null && fatherID > 0 && m_DataModel.m_SelectedOption != null) {
                    LinkedList<Treatment> children = m_DataModel.getTreatmentChildren(m_DetailingParent, m_DataModel.m_SelectedOption.m_Treatments, m_DetailingParent.m_Level);
                    children.add(0, m_DetailingParent);
                    boolean found = false;
                    for (Treatment ot : children) {
                        if (ot.getMenuID() == fatherID) {
                            found = true;
                            treatment.m_TParent = ot;
                            break;
                        }
                    }
                    if (!found) {
                        System.out.println("adding parents first...");
                        MenuViewItem cur = pmv.getItemUnderMouse();
                        if (cur != null && cur.getFather() != null) {
                            LinkedList<MenuViewItem> toadd = new LinkedList<MenuViewItem>();
                            // Unlike the detail-tree branches, this one has no fallback to the
                            // detailing parent. If no ancestor is found, the first created
                            // ancestor gets a null parent.
                            currentTParent = null;
                            while (true) {
                                MenuViewItem father = cur.getFather();
                                found = false;
                                for (Treatment ot : children) {
                                    if (ot.getMenuID() == father.getMenuItem().getID()) {
                                        currentTParent = ot;
                                        found = true;
                                        break;
                                    }
                                }
                                cur = father;
                                if (!found) {
                                    toadd.add(father);
                                }
                                if (found || cur.getFather() == null) {
                                    System.out.println("found " + toadd.size() + " parents to add");
                                    // The outermost missing ancestor is created first, and each
                                    // result becomes the parent of the next, as in the detail
                                    // branch.
                                    while (!toadd.isEmpty()) {
                                        MenuViewItem add = toadd.getLast();
                                        toadd.remove(add);
                                        DentalMenuItem cdmi = add.getMenuItem();
                                        DentalMenuItem pdmi = add.getFather() == null ? null : add.getFather().getMenuItem();
                                        String txt = cdmi.getDescription();
                                        if (cdmi.getTxDescription() != null && cdmi.getTxDescription().length() > 0) {
                                            txt = cdmi.getTxDescription();
                                        }
                                        if (cdmi != null) {
                                            Treatment atreatment = new Treatment(txt, s, cdmi.getID(),
                                                pdmi == null ? 0 : pdmi.getID());
                                            atreatment.m_TParent = currentTParent;
                                            atreatment.m_CreatedDate = RxTimeTools.getDateInt();
                                            atreatment.m_CreatedTime = RxTimeTools.getTimeInt();
                                            atreatment.m_CreatedBy = m_DR.getCUser().getPersonID();
                                            currentTParent = m_DataModel.addTreatment(atreatment, m_DetailingParent);
                                        }
                                    }
                                    break;
                                }

                            }

                        }
                        treatment.m_TParent = currentTParent;
                    }
                }
                t = m_DataModel.addTreatment(treatment, m_DetailingParent);
            } else //else add to detail tree
            if (m_DetailingParent != null && fatherID > 0) {
                Plan p = null;
                if (m_DataModel.m_IsShort) {
                    p = m_DataModel.m_SelectedShortPlan;
                } else {
                    p = m_DataModel.getCurrentPlan();
                }
                Treatment currentTParent = null;
                treatment.m_TParent = m_DetailingParent;
                LinkedList<Treatment> children = m_DataModel.getTreatmentChildren(m_DetailingParent, p.m_Treatments, m_DetailingParent.m_Level);
                children.add(0, m_DetailingParent);
                boolean found = false;
                for (Treatment ot : children) {
                    if (ot.getMenuID() == fatherID) {
                        treatment.m_TParent = ot;
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    System.out.println("adding parents first...");
                    MenuViewItem cur = pmv.getItemUnderMouse();
                    if (cur != null && cur.getFather() != null) {
                        LinkedList<MenuViewItem> toadd = new LinkedList<MenuViewItem>();
                        while (true) {
                            MenuViewItem father = cur.getFather();
                            found = false;
                            for (Treatment ot : children) {
                                if (ot.getMenuID() == father.getMenuItem().getID()) {
                                    currentTParent = ot;
                                    found = true;
                                    break;
                                }
                            }
                            cur = father;
                            if (!found) {
                                toadd.add(father);
                            }
                            if (found || cur.getFather() == null) {
                                System.out.println("found " + toadd.size() + " parents to add");
                                if (currentTParent == null) {
                                    currentTParent = m_DetailingParent;
                                }
                                while (!toadd.isEmpty()) {
                                    MenuViewItem add = toadd.getLast();
                                    toadd.remove(add);
                                    DentalMenuItem adddmi = add.getMenuItem();
                                    int addid = add.getMenuItem().getID();
                                    int addfid = add.getFather() != null ? add.getFather().getMenuItem().getID() : 0;
                                    String txt = adddmi.getDescription();
                                    if (adddmi.getTxDescription() != null && adddmi.getTxDescription().length() > 0) {
                                        txt = adddmi.getTxDescription();
                                    }
                                    Treatment atreatment = new Treatment(txt, s, addid,
                                        addfid);
                                    atreatment.m_TParent = currentTParent;
                                    atreatment.m_CreatedDate = RxTimeTools.getDateInt();
                                    atreatment.m_CreatedTime = RxTimeTools.getTimeInt();
                                    atreatment.m_CreatedBy = m_DR.getCUser().getPersonID();
                                    currentTParent = m_DataModel.addDetailTreatment(atreatment, true, m_DetailingParent);

                                }
                                break;
                            }

                        }

                    }
                    treatment.m_TParent = currentTParent;
                }
            }
            t = m_DataModel.addDetailTreatment(treatment, true, m_DetailingParent);
        }
        // If the model refuses the treatment, the detailing parent is left unchanged.
        if (t == null) {
            return null;
        }
        // A top-level treatment (fatherID 0) becomes the detailing parent for the child treatments
        // added after it.
        if (fatherID == 0) {
            m_DetailingParent = t;
        }
        if (whatWhere) {
            m_WhatWhereTreatment = t;
        } else {
            m_WhatWhereTreatment = null;
        }

        if (m_CurTab == 3 || m_CurTab == 4) {
            if (!m_DataModel.m_IsShort && dmi.getFeeRule().length() > 1) {
                String cost = FeeGuide.getCostRange(dmi.getFeeRule(), s);
                if (cost != null && cost.trim().length() > 0) {

                    // A successful cost is kept only on the new treatment. Every ancestor's
                    // estimate is blanked so that the cost is not shown twice up the chain.
                    Treatment tp = t.m_TParent;
                    while (tp != null) {
                        tp.setCostEstimate("");
                        tp = tp.m_TParent;
                    }
                    t.setCostEstimate(cost);
                } else {
                    cost = "<html><font color=red>MISSING</font></html>";
                    t.m_CostEstimate = new String(cost);
                }
            }
        }

        // The treatment keeps a reference to the menu view it was created from.
        t.m_PMV = pmv;
        LinkedList<BaseTreeModel> models = new LinkedList<BaseTreeModel>();
        models.add((BaseTreeModel) m_DataModel.getOptionalizingView());
        models.add((BaseTreeModel) m_DataModel.getOptionsTree());
        models.add((BaseTreeModel) m_DataModel.getPlanningTree());
        models.add((BaseTreeModel) m_DataModel.getSelectedPlanTree());
        models.add((BaseTreeModel) m_DataModel.getDetailSelectedPlanTree());
        models.add((BaseTreeModel) m_DataModel.getSequenceLeftTree());
        for (BaseTreeModel mod : models) {
            BaseTreeModel opt = mod;
            if (opt.getPathTo(t) != null) {
                TreeModelEvent e = opt.createEvent(t);
                opt.fireTreeNodesChanged(e);
                ((AbstractTableModel) opt.getTreeTable().getModel()).fireTableDataChanged();
                Object[] op = mod.getPathTo(t);
                if (op != null) {
                    Object[] op2 = new Object[op.length + 1];
                    for (int i = 0; i < op.length; i++) {
                        op2[i] = op[i];
                    }
                    op2[op.length] = t;
                    // The parent path is expanded so the new row is visible, and the full path
                    // gives the row to scroll to.
                    TreePath treePath = new TreePath(op);
                    TreePath treePath2 = new TreePath(op2);
                    if (treePath != null) {
                        opt.getTreeTable().getTree().expandPath(treePath);
                    }
                    if (treePath2 != null) {
                        opt.getTreeTable().scrollRectToVisible(opt.getTreeTable().getCellRect(opt.getTreeTable().getTree().getRowForPath(treePath2), 0, true));
                    }
                }

            }
        }
        return t;
    }

    /**
     * getRowCount is read on each pass, so rows revealed by an expansion are visited as well.
     * Problem and ProblemHelper rows stay collapsed. A failing row is printed and skipped without
     * stopping the loop.
     */
    public static void expandTree(DNDTree tree) {
        for (int i = 0; i < tree.getRowCount(); i++) {
            Object c = tree.getPathForRow(i).getLastPathComponent();
            if (c instanceof Problem || c instanceof ProblemHelper) {
                continue;
            }
            try {
                tree.expandRow(i);
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }


        }
    }
    /**
     * Until a tab is set, this value matches none of the tab checks, so updateTreatmentOption adds
     * nothing.
     */
    private int m_CurTab = -2;
    private boolean m_OpeningMenu = false;
    public static DentalRecord m_DR;
    public RootDesc m_ClinicalContent;
}
