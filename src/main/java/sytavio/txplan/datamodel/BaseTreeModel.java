/*
 * Supplies the shared tree-table model behaviour for treatment plans: a default column set, cell
 * editability, path lookup, event construction and firing, and optional column sorting of
 * treatments. Paths are found by a depth-first search from the root using getChild and
 * getChildCount, and createEvent, getParent and fireTreeStructureChanged all build on that search.
 * Listeners are registered with the superclass and also kept in a local list, which the fire
 * methods here iterate. sortData reorders the treatment lists of Plan and PlanSummary children of
 * the root. It keeps an unsorted backup per Plan in m_SortCache so that a PlanSummary can return
 * to its original order.
 */
package sytavio.txplan.datamodel;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.JComboBox;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreePath;

import sytavio.txplan.DynamicTreeTableModel;
import sytavio.txplan.TreatmentPlanPanel;
import sytavio.txplan.TreeTableModel;

import ralradex.tools.StrTools;

// -------------------------------------------------------------------------
/**
 * Base-class of the tree-structure models for tree-tables.
 */
public abstract class BaseTreeModel extends DynamicTreeTableModel
{
    // ~ Static/Instance variables .............................................

    private static final String[] columnNamesD = { "Name", "Prognosis", "Cost Estimate", "Phase", "Completion Date", "Completed" };

    /**
     * Setter names per column, matched by index to the column names; a non-null entry makes that
     * column editable in isCellEditable.
     */
    private static final String[] setterMethodNamesD = { "setName", "setPrognosis", "setCostEstimate", "setPhase", "setCompletion", "setCompleted" };

    /**
     * Getter names per column; the name column at index 0 has no getter entry.
     */
    private static final String[] getterMethodNamesD = { null, "getPrognosis", "getCostEstimate", "getPhase", "getCompletion", "getCompleted" };

    /**
     * Column classes: TreeTableModel marks the tree column, and sortData picks its comparison from
     * these classes, so, for example, the String column compares minimum cost estimates.
     */
    private static final Class[] classesD = { TreeTableModel.class, JComboBox.class, String.class, JComboBox.class, Date.class, Boolean.class };

    private String m_Name;


    // ~ Constructors ..........................................................

    // ----------------------------------------------------------
    /**
     * Creates a new BaseTreeModel object.
     */
    public BaseTreeModel(String name, Object root)
    {
        // This constructor takes an explicit root. The other two make the model itself the root,
        // which is why sortData asks getChild(this, j) for the top-level children.
        super(root, columnNamesD, getterMethodNamesD, setterMethodNamesD, classesD);
        m_Name = name;
    }


    // ----------------------------------------------------------
    /**
     * Creates a new BaseTreeModel object. Root is the tree-model.
     */
    public BaseTreeModel(String name, String[] columnNames)
    {
        super(columnNames, getterMethodNamesD, setterMethodNamesD, classesD);
        setRoot(this);
        m_Name = name;
    }


    // ----------------------------------------------------------
    /**
     * Creates a new BaseTreeModel object. Root is the tree-model.
     */
    public BaseTreeModel(
        String name,
        String[] columnNames,
        String[] getterMethodNames,
        String[] setterMethodNames,
        Class[] classes)
    {
        super(columnNames, getterMethodNames, setterMethodNames, classes);
        setRoot(this);
        m_Name = name;
    }


    // ----------------------------------------------------------

    private boolean m_CanSort = false;


    //~ Methods ...............................................................

    // ----------------------------------------------------------
    public void setCanSort(boolean cansort)
    {
        // Sorting is off by default; sortData returns at once until this is set true.
        m_CanSort = cansort;
    }


    // ----------------------------------------------------------
    @Override
    public boolean canSort()
    {
        return m_CanSort;
    }

    
    // ----------------------------------------------------------
    public void clearSortCache()
    {
        // Dropping the backups makes the next sort of a PlanSummary take the treatments' current
        // order as its new original.
        m_SortCache = new Hashtable<Plan, LinkedList<Treatment>>();
    }


    // ----------------------------------------------------------
    public LinkedList<Treatment> getSortCache(Plan p)
    {
        return m_SortCache.get(p);
    }


    // ----------------------------------------------------------
    public String getName()
    {
        return m_Name;
    }


    
    /**
     * Per-Plan copy of the treatment order, taken the first time a PlanSummary is sorted; later
     * sorts start from this copy.
     */
    private Hashtable<Plan, LinkedList<Treatment>> m_SortCache = new Hashtable<Plan, LinkedList<Treatment>>();


	@Override
    public void sortData(final int column, int asc)
    {
    	if (!m_CanSort)
    	{
    		return;
    	}
    	
    	// asc encodes the direction: 1 sorts ascending, any other positive value sorts descending,
    	// and zero or a negative value skips sorting, which for a PlanSummary restores the
    	// backed-up order.
    	final boolean ascending = (asc == 1);
    	
        // Only direct children of the root that are Plan or PlanSummary are sorted; for a
        // PlanSummary the Plan it wraps is sorted.
        final int i = getChildCount(this);
        for (int j = 0; j < i; j++)
        {
            Object o = getChild(this, j);
            if (o instanceof Node)
            {
                final Node n = (Node)o;
                if ((o instanceof Plan) || (o instanceof PlanSummary))
                {
                	Plan p;
                	if (o instanceof Plan)
                	{
                		p = (Plan)o;
                	}
                	else
                	{
                		p = ((PlanSummary)o).m_Plan;
                	}

                	class TComparator implements Comparator
                	{
        				@Override
        				public int compare(Object o1, Object o2)
        				{
        					Treatment t1 = (Treatment)o1;
        					Treatment t2 = (Treatment)o2;

        					// The comparison depends on the column's class. A JComboBox column
        					// other than 1 or 3 matches none of the branches and falls through to
        					// the ID comparison at the end.
        					Class c = cTypes[column];
        					
        					if (c == TreeTableModel.class)
        					{
    							Collator myCollator = Collator.getInstance();
    							if (ascending)
    							{
    								return myCollator.compare(t1.m_Name, t2.m_Name);
    							}
    							else
    							{
    								return myCollator.compare(t2.m_Name, t1.m_Name);
    							}
        					}
        					else if (c == JComboBox.class)
        					{
        					
	        					if (column == 1)
	        					{
	        						if (ascending)
	        						{
	        							// Prognosis and phase sort by the integer ranks from Node.
	        							// For example, ranks 3 and 1 give 2, so the first
	        							// treatment sorts after the second when ascending.
	        							return Node.prognosisToInt(t1.getPrognosis()) - Node.prognosisToInt(t2.getPrognosis());
	        						}
	        						else
	        						{
	        							return Node.prognosisToInt(t2.getPrognosis()) - Node.prognosisToInt(t1.getPrognosis());
	        						}
	        					}
	        					else if (column == 3)
	        					{
	        						if (ascending)
	        						{
	        							return Node.phaseToInt(t1.getPhase()) - Node.phaseToInt(t2.getPhase());
	        						}
	        						else
	        						{
	        							return Node.phaseToInt(t2.getPhase()) - Node.phaseToInt(t1.getPhase());
	        						}
	        					}
        					}
        					
        					if (c == String.class)
        					{
        						if (ascending)
        						{
        							// Cost sorts by the minimum estimate only.
        							return t1.m_CostEstimateMin - t2.m_CostEstimateMin;
        						}
        						else
        						{
        							return t2.m_CostEstimateMin - t1.m_CostEstimateMin;
        						}
        					}
        					
        					if (c == Date.class)
        					{
        						// A missing completion date sorts before any date in both
        						// directions, because these returns ignore ascending.
        						if ((t1.getCompletion() == null) || (t2.getCompletion() == null))
        						{
	        						if ((t1.getCompletion() == null) && (t2.getCompletion() == null))
	        						{
	        							return 0;
	        						}
	        						else if (t1.getCompletion() == null)
	        						{
	        							return -1;
	        						}
	        						else
	        						{
	        							return 1;
	        						}
        						}
        						else
        						{
	        						if (ascending)
	        						{
	        							return t1.getCompletion().compareTo(t2.getCompletion());
	        						}
	        						else
	        						{
	        							return t2.getCompletion().compareTo(t1.getCompletion());
	        						}
        						}
         					}
        					
        					if (c == Boolean.class)
        					{
        						if (ascending)
        						{
        							// Boolean ordering puts incomplete treatments before completed
        							// ones when ascending.
        							return Boolean.valueOf(t1.getCompleted()).compareTo(Boolean.valueOf(t2.getCompleted()));
        						}
        						else
        						{
        							return Boolean.valueOf(t2.getCompleted()).compareTo(Boolean.valueOf(t1.getCompleted()));
        						}
        					}

 							// Every other case sorts by treatment ID.
 							if (ascending)
							{
	    						return t1.getID() - t2.getID();								
							}
							else
							{
	    						return t2.getID() - t1.getID();								
							}
        				}
                    }
	
					if (o instanceof PlanSummary)
					{
						final LinkedList<Treatment> lst;
						{
							// On the first sort the current order is backed up and the live list
							// is sorted in place. Later sorts copy the backup and sort the copy,
							// so each sort starts from the original order rather than the last
							// sorted one. Collections.sort is stable, so ties keep that starting
							// order.
							LinkedList<Treatment> original = m_SortCache.get(p);
							if (original == null)
							{
								System.out.println("BaseTreeModel:sortData:creating backup");
								original = new LinkedList<Treatment>();
								original.addAll(p.m_Treatments);
								m_SortCache.put(p, original);
								lst = p.m_Treatments;
							}
							else
							{
								System.out.println("BaseTreeModel:sortData:reading backup");
								LinkedList<Treatment> current = new LinkedList<Treatment>();
								current.addAll(original);
								lst = current;
							}
						}
						
						if (column >= 0)
						{
							if (asc > 0)
							{		
								System.out.println("BaseTreeModel:sortData:sorting:" + asc);		
								Collections.sort(lst, new TComparator());
							}
						}
						
						p.m_Treatments = lst;

						// Signals a structure change for the root's child at index 1, then
						// re-expands the tree and refreshes the table rows so the reordered
						// treatments are shown expanded.
						fireTreeStructureChanged(getChild(this, 1));
						TreatmentPlanPanel.expandTree(getTreeTable().getTree());
						((AbstractTableModel)getTreeTable().getModel()).fireTableDataChanged();
					}
					else
					{
						System.out.println("BaseTreeModel:sortData:NOT instanceof PlanSummary");
						int childc = 0;
						// Plans have no backup: each option's treatments are copied and sorted, so
						// a zero or negative asc leaves the current order in place.
						for (Option option : p.m_Options)
						{
							LinkedList<Treatment> lst = new LinkedList<Treatment>();
							for (Treatment t : option.m_Treatments)
							{
								lst.add(t);
							}
							
							if (column >= 0)
							{
								if (asc > 0)
								{														
									Collections.sort(lst, new TComparator());
								}
							}
							
							option.m_Treatments = lst;

							fireTreeStructureChanged(getChild(o, childc));
							// After each option's structure change, the row for the path to that
							// option's first child is expanded again; childc tracks the option's
							// index under the Plan.
							getTreeTable().getTree().expandRow(getTreeTable().getTree().getRowForPath(new TreePath(getPathTo(getChild(getChild(o, childc), 0)))));
							childc++;
						}
						TreatmentPlanPanel.expandTree(getTreeTable().getTree());
						((AbstractTableModel)getTreeTable().getModel()).fireTableDataChanged();
					}
                }
            }
        }
    }


    // ----------------------------------------------------------
    public boolean isCellEditable(Object node, int column)
    {
        // The tree column is always editable; other columns need a setter name, so with the
        // default setter array every column is editable.
        if (column == 0)
        {
            return true;
        }
        return (setterMethodNames != null) && (setterMethodNames[column] != null);
    }


    // ~ Updaters ..........................................................

    private LinkedList<TreeModelListener> m_Listeners = new LinkedList<TreeModelListener>();


    // ----------------------------------------------------------
    public void addTreeModelListener(TreeModelListener l)
    {
        // The local copy exists because the fire methods below iterate m_Listeners rather than the
        // superclass's list.
        super.addTreeModelListener(l);
        m_Listeners.add(l);
    }


    // ----------------------------------------------------------
    public void removeTreeModelListener(TreeModelListener l)
    {
        super.removeTreeModelListener(l);
        m_Listeners.remove(l);
    }


    // ----------------------------------------------------------
    public void fireTreeNodesChanged(TreeModelEvent e)
    {
        // The try encloses the whole loop, so an exception from one listener is printed and the
        // remaining listeners are not notified; the other fire methods catch per listener instead.
        try
        {
            for (TreeModelListener lsnr : m_Listeners)
            {
                lsnr.treeNodesChanged(e);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace(System.out);
        }
    }


    // ----------------------------------------------------------
    public Object[] getPathTo(Object node)
    {
        // Returns the ancestors from the root down to the node's parent, excluding the node
        // itself. For the root it returns an empty array, and it returns null if the node is not
        // found.
        return getPathTo(new Object[] {}, getRoot(), node);
    }


    // ----------------------------------------------------------
    public Object getParent(Object node)
    {
        // The last ancestor is the parent, so the node must be in the tree and must not be the
        // root; otherwise the array is null or empty.
        Object[] t = getPathTo(new Object[] {}, getRoot(), node);
        return t[t.length - 1];
    }


    // ----------------------------------------------------------
    public static Object[] newPath(Object[] oldpath, Object node)
    {
        // Appends node to a copy of oldpath, leaving the input array unchanged; for example, {R,
        // A} plus B gives {R, A, B}.
        Object[] newpath = new Object[oldpath.length + 1];
        System.arraycopy(oldpath, 0, newpath, 0, oldpath.length);
        newpath[oldpath.length] = node;
        return newpath;
    }


    // ----------------------------------------------------------
    public Object[] getPathTo(Object[] oldpath, Object parent, Object node)
    {
        // A null parent or node is logged, with the partial path and a stack trace for a null
        // parent, and the search returns null for this branch.
        if (parent == null)
        {
            System.out.print("BaseTreeModel:" + m_Name + ":getPathTo:parent is null:");
            for (Object o : oldpath)
            {
                System.out.print(o.toString() + "->");
            }

            System.out.println(".");

            try
            {
                throw new Exception();
            }
            catch (Exception e)
            {
                e.printStackTrace(System.out);
            }
        }

        if (node == null)
        {
            System.out.println("BaseTreeModel:" +m_Name + ":getPathTo:node is null");
        }

        if (((parent == null)) || ((node == null)))
        {
            return null;
        }

        // Example: for root R with child A whose child is B, the search from R builds {R}, then
        // {R, A}, and on reaching B returns {R, A}.
        if (parent.equals(node))
        {
            return oldpath;
        }

        Object[] newpath = newPath(oldpath, parent);

        int n = getChildCount(parent);

        for (int i = 0; i < n; i++)
        {
            Object child = getChild(parent, i);

            if (child == null)
            {
                System.out.println("childcount for:" + parent + ":" + n + ":null for:" + i);
            }
            else
            {
                // The search is depth-first, so if equal nodes sit in several places, the one
                // found first by child index wins.
                Object[] rtnpath = getPathTo(newpath, getChild(parent, i), node);

                if (rtnpath != null)
                {
                    return rtnpath;
                }
            }
        }

        return null;
    }


    // ----------------------------------------------------------
    public TreeModelEvent createEvent(Object node)
    {
        return createEvent(new Object[] { node });
    }


    // ----------------------------------------------------------
    public TreeModelEvent createEvent(Object[] nodes)
    {
        // All nodes are expected to be siblings. The path is the first node's ancestors, and each
        // index is taken under the last element of that path, so the first node must not be the
        // root, whose path is empty.
        Object[] path = getPathTo(nodes[0]);

        int[] indexes = new int[nodes.length];

        // Returns null when the first node cannot be found, and callers receive that null event.
        if (path == null)
        {
            System.out.println("BaseTreeModel:" + m_Name + ":createEvent:path is null");
            return null;
        }

        for (int i = 0; i < nodes.length; i++)
        {
            indexes[i] = getIndexOfChild(path[path.length - 1], nodes[i]);
            // Indexes must rise strictly, for example 2 then 5. A repeat or a decrease is logged
            // with a stack trace, but the event is still built.
            if ((i > 0) && (indexes[i] <= indexes[i - 1]))
            {
                System.out.println("BaseTreeModel:" + m_Name + ":createEvent:bad order of nodes:" + indexes[i] + ":" + indexes[i - 1] + ":" + i);
                try
                {
                    throw new Exception();
                }
                catch (Exception e)
                {
                    e.printStackTrace(System.out);
                }
            }
        }

        return new TreeModelEvent(this, path, indexes, nodes);
    }


    // ----------------------------------------------------------
    public void fireTreeNodesInserted(TreeModelEvent e)
    {
        for (TreeModelListener lsnr : m_Listeners)
        {
            try
            {
                lsnr.treeNodesInserted(e);
            }
            catch (Exception ex)
            {
                ex.printStackTrace(System.out);
            }
        }
    }


    // ----------------------------------------------------------
    protected void fireTreeNodesRemoved(TreeModelEvent e)
    {
        for (TreeModelListener lsnr : m_Listeners)
        {
            try
            {
                lsnr.treeNodesRemoved(e);
            }
            catch (Exception ex)
            {
                ex.printStackTrace(System.out);
            }
        }
    }


    // ----------------------------------------------------------
    public void fireTreeStructureChanged(Object node)
    {
        // Unlike createEvent, the event path here ends with the node itself, for example {R, A, B}
        // for B, so the event names the root of the changed subtree.
        TreeModelEvent e = new TreeModelEvent(this, newPath(getPathTo(node), node));

        for (TreeModelListener lsnr : m_Listeners)
        {
            try
            {
                lsnr.treeStructureChanged(e);
            }
            catch (Exception ex)
            {
                ex.printStackTrace(System.out);
            }
        }
    }


    // ----------------------------------------------------------
    public int getIndexOfChild(Object parent, Object child)
    {
        int n = getChildCount(parent);
        int i;

        // Children are matched with equals, scanning in child order. Null children are logged and
        // skipped, and a child that is not found is logged and yields -1.
        for (i = 0; i < n; i++)
        {
            Object co = getChild(parent, i);

            if (co == null)
            {
                System.out.println("BaseTreeModel:" + m_Name + ":getIndexOfChild:getChild returned null:" + parent + ":" + i + "/" + n);
            }
            else if (co.equals(child))
            {
                return i;
            }
        }

        System.out.println("BaseTreeModel:" + m_Name + ":getIndexOfChild:could not find index for child:" + StrTools.stripTags(child.toString()) + ":" + i + "/" + n);
        return -1;
    }

	@Override
    public void valueForPathChanged(TreePath path, Object newValue)
    {
    	Object n = path.getLastPathComponent();
    	
    	// Only Group nodes accept edits through this path, and only String values; any other edit
    	// is ignored here.
    	if ((n instanceof Group) && (newValue instanceof String))
    	{
    		((Group)n).setName(((String)newValue));
    	}
    }
}
