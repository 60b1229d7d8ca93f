package sytavio.txplan;

import java.lang.reflect.Method;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A tree table model whose column values come from the nodes' own methods: column i is read by
 * the no-argument method getterMethodNames[i] and written by setterMethodNames[i] (one argument of
 * the column's class). Over a tree of TreeNodes it works as it is; subclasses over other trees
 * give the children themselves. A model may sort its data by a column (canSort, sortData).
 */
public class DynamicTreeTableModel implements TreeTableModel
{
    /**
     * Stays null until setRoot when the model was built without a root.
     */
    private Object root;
    protected String[] columnNames;
    protected String[] getterMethodNames;
    protected String[] setterMethodNames;
    /**
     * A column whose class is TreeTableModel.class is the tree column: the tree draws it, and
     * valueForPathChanged and isCellEditable treat it apart.
     */
    protected Class[] cTypes;
    private EventListenerList listenerList = new EventListenerList();
    /**
     * Null until setTreeTable is called; the JTreeTable constructor does not set it.
     */
    private JTreeTable m_TreeTable;

    public DynamicTreeTableModel(Object root, String[] columnNames, String[] getterMethodNames,
            String[] setterMethodNames, Class[] cTypes)
    {
        // The arrays are kept as given, not copied, so later changes to them show in the model.
        this(columnNames, getterMethodNames, setterMethodNames, cTypes);
        this.root = root;
    }

    /** A model whose root is set later (setRoot). */
    public DynamicTreeTableModel(String[] columnNames, String[] getterMethodNames,
            String[] setterMethodNames, Class[] cTypes)
    {
        this.columnNames = columnNames;
        this.getterMethodNames = getterMethodNames;
        this.setterMethodNames = setterMethodNames;
        this.cTypes = cTypes;
    }

    public void setRoot(Object root)
    {
        this.root = root;
    }

    public Object getRoot()
    {
        return root;
    }

    /** The tree table that shows this model. */
    public JTreeTable getTreeTable()
    {
        return m_TreeTable;
    }

    public void setTreeTable(JTreeTable treeTable)
    {
        m_TreeTable = treeTable;
    }

    /**
     * Subclasses that sort return true here and override sortData.
     */
    public boolean canSort()
    {
        return false;
    }

    /** Sorts the data by the column, ascending for asc 1; this model keeps its order. */
    public void sortData(int column, int asc)
    {
    }

    public Object getChild(Object parent, int index)
    {
        // Nodes must be TreeNodes here, or the cast throws; models over other trees override
        // getChild and getChildCount.
        return ((TreeNode) parent).getChildAt(index);
    }

    public int getChildCount(Object parent)
    {
        return ((TreeNode) parent).getChildCount();
    }

    public boolean isLeaf(Object node)
    {
        // Any node without children counts as a leaf, even one that could take children.
        return getChildCount(node) == 0;
    }

    public int getIndexOfChild(Object parent, Object child)
    {
        // Matches by identity, not equals; -1 means the child is not under this parent.
        for (int i = 0; i < getChildCount(parent); i++)
            if (getChild(parent, i) == child)
                return i;
        return -1;
    }

    /** A value edited in the tree column goes through that column's setter. */
    public void valueForPathChanged(TreePath path, Object newValue)
    {
        // Only the first tree column is written; with no tree column the edit is dropped.
        for (int i = 0; i < cTypes.length; i++)
        {
            if (cTypes[i] == TreeTableModel.class)
            {
                setValueAt(newValue, path.getLastPathComponent(), i);
                return;
            }
        }
    }

    public void addTreeModelListener(TreeModelListener l)
    {
        listenerList.add(TreeModelListener.class, l);
    }

    public void removeTreeModelListener(TreeModelListener l)
    {
        listenerList.remove(TreeModelListener.class, l);
    }

    public int getColumnCount()
    {
        return columnNames.length;
    }

    public String getColumnName(int column)
    {
        return columnNames[column];
    }

    public Class getColumnClass(int column)
    {
        return cTypes[column];
    }

    public Object getValueAt(Object node, int column)
    {
        // A missing getter array, a short array or a null entry leaves the column without values.
        if (getterMethodNames == null || column >= getterMethodNames.length || getterMethodNames[column] == null)
            return null;
        try
        {
            // getMethod finds public methods only, inherited ones included. A missing method or a
            // failing getter shows as an empty cell, with nothing reported.
            Method m = node.getClass().getMethod(getterMethodNames[column]);
            return m.invoke(node);
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    public boolean isCellEditable(Object node, int column)
    {
        // The tree column is editable whatever the setters are; other columns only where a setter
        // name is given.
        return cTypes[column] == TreeTableModel.class
                || (setterMethodNames != null && column < setterMethodNames.length && setterMethodNames[column] != null);
    }

    public void setValueAt(Object value, Object node, int column)
    {
        if (setterMethodNames == null || column >= setterMethodNames.length || setterMethodNames[column] == null)
            return;
        // Takes the first public one-argument method of that name whose parameter accepts the
        // value. A null value matches the first such overload.
        for (Method m : node.getClass().getMethods())
        {
            if (m.getName().equals(setterMethodNames[column]) && m.getParameterTypes().length == 1
                    && (value == null || box(m.getParameterTypes()[0]).isInstance(value)))
            {
                try
                {
                    m.invoke(node, value);
                    // The event names only the node, not its path from the root; listeners such as
                    // the table adapter refresh on it.
                    TreeModelEvent e = new TreeModelEvent(this, new Object[] { node });
                    for (TreeModelListener l : listenerList.getListeners(TreeModelListener.class))
                        l.treeNodesChanged(e);
                }
                catch (Exception ex)
                {
                    // A failing setter is printed, and no change event is sent.
                    ex.printStackTrace(System.out);
                }
                // The search ends at the first match, even when its call failed; with no match
                // nothing is set.
                return;
            }
        }
    }

    /**
     * isInstance is false for primitive class objects, so these are mapped to their wrappers.
     * Other primitive parameter types stay primitive and match only a null value.
     */
    private static Class box(Class c)
    {
        if (c == boolean.class) return Boolean.class;
        if (c == int.class) return Integer.class;
        if (c == double.class) return Double.class;
        if (c == long.class) return Long.class;
        return c;
    }
}
