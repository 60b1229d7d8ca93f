/*
 * Renders plan tree entries through the multi-line parent renderer, turning each kind of tree
 * value into display text first. Approved strings get an approval icon that depends on whether
 * they are expanded, and plan summaries get a top border. Options get their group prefix. Plans
 * are bold HTML when they hold the planning tree's selection and are marked when they match the
 * current plan by name. Node values also get their consult and note texts appended in bold, and
 * the selection and current plan are read from static fields of TreatmentPlanPanel and
 * TreatmentPlanDataModel.
 */
package sytavio.txplan;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import sytavio.txplan.datamodel.Node;
import sytavio.txplan.datamodel.Option;
import sytavio.txplan.datamodel.OptionHelper;
import sytavio.txplan.datamodel.Plan;
import sytavio.txplan.datamodel.PlanSummary;
import sytavio.txplan.datamodel.ProblemHelper;
import sytavio.txplan.datamodel.Treatment;
import sytavio.txplan.datamodel.TreatmentPlanDataModel;
import sytavio.ui.CaseHistoryPanel;

/**
 * This class is designed to show each tree element using a styled JLabel
 * that can be seen in the interface. The class also handles tag elements to be
 * identified in the text.
 */
public class PlanTreeCellRenderer extends MultiLineCellRenderer
{

    public PlanTreeCellRenderer(JComponent parent, int childident)
    {
        super(parent, childident);
    }

    /**
     * Widens cells to at least 550 while keeping the height: a 400x30 preferred size becomes
     * 550x30, while 600x30 is returned unchanged.
     */
    @Override
    public Dimension getPreferredSize()
    {
        Dimension d = super.getPreferredSize();
        if (d.width > 550)
        {
            return d;
        } else
        {
            return new Dimension(550, d.height);
        }
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value,boolean selected, boolean expanded,boolean leaf, int row, boolean hasFocus)
    {
        boolean wasstring=false;
        if (value instanceof String)
        {
            String v = (String) value;
            if (v.startsWith("<approved>"))
            {
                System.out.println("VAL:" + v);
                // The 10-character "<approved>" prefix is stripped before rendering. If the parent
                // returns something other than a JLabel, the original tagged string falls through
                // to the general path below.
                Component cc = super.getTreeCellRendererComponent(tree, v.substring(10, v.length()), selected, expanded, leaf, row, hasFocus);
                if (cc instanceof JLabel)
                {
                    JLabel c = (JLabel) cc;
                    c.setBorder(null);
                    c.setOpaque(false);


                    if (expanded)
                    {
                        c.setIcon(CaseHistoryPanel.m_ExpandedApprovedIcon);
                    } else
                    {
                        c.setIcon(CaseHistoryPanel.m_CollapsedApprovedIcon);
                    }

                    return c;
                }
            }
        }

        String nt = "";
        if (value instanceof Node)
        {
            Node n = (Node) value;
            // Consult and note texts are added only when they contain non-whitespace characters,
            // and they end up after whatever text the value is turned into below.
            if (n.getConsultText() != null && n.getConsultText().trim().length() > 0)
            {
                nt += " <b>" + TreatmentPlanPanel.m_ConsultText + n.getConsultText() + "</b>";
            }

            if (n.getNoteText() != null && n.getNoteText().trim().length() > 0)
            {
                nt += " <b>" + TreatmentPlanPanel.m_NoteText + n.getNoteText() + "</b>";
            }
        }

        // Plan summaries are drawn with a one-pixel black top border and no icon. When the parent
        // does not return a JLabel, wasstring makes the final step return this renderer instead.
        if (value instanceof PlanSummary)
        {
            value = value.toString();
            Component cc = super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
            if (cc instanceof JLabel)
            {
                JLabel c = (JLabel) cc;
                c.setBorder(javax.swing.BorderFactory.createMatteBorder(1, 0, 0, 0, Color.BLACK));
                c.setOpaque(false);
                c.setIcon(null);
                return c;
            }
            wasstring=true;
        }

        if (value instanceof Option)
        {
            Option option = (Option) value;
            option.toString();
            // Options are shown as "group/option".
            value = option.getGroup().toString() + "/" + option.toString();
        }

        if (value instanceof Treatment)
        {
            value = TreatmentPlanPanel.printTreatment((Treatment) value);
        }

        if (value instanceof Plan)
        {
            Plan p = (Plan) value;
            TreatmentPlanDataModel m_DataModel = TreatmentPlanPanel.m_DataModel;
            // The plan is bold when its row is the planning tree's highest selected row, or when
            // it lies on the path to that row, so a plan above the selection is bold too.
            int selrow = TreatmentPlanDataModel.m_Parent.m_PlanningTree.getMaxSelectionRow();
            boolean bold = selrow == row;
            if (!bold && selrow >= 0)
            {
                TreePath path = tree.getPathForRow(selrow);
                if (path != null && path.getPathCount() > 0)
                {
                    for (int i = 0; i < path.getPathCount(); i++)
                    {
                        Object o = path.getPathComponent(i);
                        if (o instanceof Plan && p == o)
                        {
                            bold = true;
                        }
                    }
                }
            }

            boolean selected2 = false;
            Plan tp = (Plan) value;
            Plan cp = TreatmentPlanPanel.m_DataModel.getCurrentPlan();
            if (tp != null && cp != null)
            {
                // A plan counts as current when both names are non-null and equal, so two plans
                // with the same name are both marked.
                if (tp.getName() != null && cp.getName() != null && tp.getName().equals(cp.getName()))
                {
                    selected2 = true;
                }
            }

            if (bold)
            {
                value = "<html><b>" + ((Plan) value).getName() + "</b>";
            } else
               {
                value = ((Plan) value).getName();
            }

            // Ensures HTML rendering even when the plan is not bold, leaving alone a name that
            // already starts with <html> in any case. For example, a non-bold current plan "Plan
            // A" becomes "<html>Plan A<b>(Selected Plan)</b>".
            if (!((String) value).toLowerCase().startsWith("<html>"))
            {
                value = "<html>" + value;
            }

            if (selected2)
            {
                value += "<b>(Selected Plan)</b>";
            }
        }
        if (value instanceof ProblemHelper)
        {
            value = ((ProblemHelper) value).toString();
        }

        if (value instanceof OptionHelper)
        {
            value = ((OptionHelper) value).toString();
        }
        
        // Every value ends as a string with the node texts appended; for plans these land after
        // the HTML markup.
        value = value.toString() + nt;
        
        if(!wasstring)
        {
            // Ordinary values return the parent's JLabel with its border removed and a transparent
            // background.
            Component cc = super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
            if (cc instanceof JLabel) {
                JLabel c = (JLabel) cc;
                c.setBorder(null);
                c.setOpaque(false);
                return c;
            }
        }
        // Reached for plan summaries and for non-JLabel results: the parent still configures this
        // renderer, which is returned itself.
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        return this;
    }
}
