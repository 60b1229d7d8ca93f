package vallanix.admin.resource;

import java.util.Collections;
import java.util.Comparator;

import javax.swing.JLabel;

import belsatec.uikit.RxTableModel;

import vallanix.res.ResourceLabels;

import ralradex.tools.StrTools;

import solmetra.types.CGroup;
import solmetra.typesg.Group;

/**
 * Table model for groups with two columns: group name and description.
 */
public class TableModelGroup extends RxTableModel
{
    public TableModelGroup()
    {
        createColumns(null);
    }

    //
    // Creates the column titles and widths.

    protected void createColumns(String[] strColNames)
    {
        // String[] strColNames - parameter not used.

        int COL_NUM = 2;
        String[] titles = new String[COL_NUM];
        ColumnData[] cols = new ColumnData[COL_NUM];

        int pos = 0;
        titles[pos] = ResourceLabels.L_GroupName;
        cols[pos] = new ColumnData(titles[pos], CW_GROUP_NAME, JLabel.LEFT);
        pos++;
        titles[pos] = ResourceLabels.L_Description;
        cols[pos] = new ColumnData(titles[pos], CW_DESCRIPTION, JLabel.LEFT);
        pos++;

        m_columns = cols;    // Otetaan objektin arraylist kayttoon
    }


    // This method will return the data (or Object) for each Cell.
    // It will map the data in the object to whichever Cell requires the information.

    public Object getValueAt(int nRow, int nCol)
    {
        // Ellei m_listData is null.
        if (m_listData == null) return "";

        // Assumes each item is a CGroup with a non-null group, and nRow must be inside the list.
        CGroup cgroup = (CGroup)m_listData.get(nRow);

        String str = null;
        if (nCol == COL_GROUP_NAME) str = cgroup.getGroup().getGroupName();
        else if (nCol == COL_DESCRIPTION) str = cgroup.getGroup().getDescription();

        if (str != null) return str;
        else return "";
    }


    public boolean removeRow(Object ob)
    {
        boolean bRemoved = false;

        // Rows are matched by group ID, so any CGroup carrying the same ID removes the row. Only
        // the first match is removed.
        if (ob instanceof CGroup && m_listData != null)
        {
            //
            // CGroup voi olla mikka tahansa, koska vertailu tehdaan groupID:n
            // perusteella

            int nSize = m_listData.size();
            int nID = ((CGroup)ob).getGroup().getGroupID();

            for (int n = 0; !bRemoved && n < nSize; n++)
            {
                CGroup cgroup = (CGroup)m_listData.get(n);
                if (cgroup.getGroup().getGroupID() == nID)
                {
                    m_listData.remove(n);
                    bRemoved = true;
                }
            }
        }
        return bRemoved;
    }

    public void sortData()
    {
        // Nothing to sort without data
        if (m_listData == null || m_listData.size() <= 0) return;
        // Sorting reorders the shared list in place; the panel indexes rows by this same list.
        Collections.sort(m_listData, new GroupComparator(m_nSortCol, m_bSortAsc));
    }


    // #########################################################
    // ##########   Sisainen Komparaattoriluokka   #############
    // #########################################################

    private class GroupComparator implements Comparator
    {
        public GroupComparator(int colNum, boolean ascending)
        {
            m_nSortCol = colNum;
            m_bSortAsc = ascending;
        }

        public int compare(Object o1, Object o2)
        {
            // Items that are not CGroup objects compare as equal.
            if ((o1 instanceof CGroup) == false || (o2 instanceof CGroup) == false)
            {
                return 0;
            }

            CGroup cgroup1 = (CGroup)o1;
            CGroup cgroup2 = (CGroup)o2;
            Group group1 = cgroup1.getGroup();
            Group group2 = cgroup2.getGroup();

            int result = 0;
            if (m_nSortCol == COL_GROUP_NAME)
            {
                // Unlike the clinic comparator, this comparison ignores case and uses a helper
                // whose name suggests it tolerates null names and descriptions.
                result = StrTools.safeCompareCI(group1.getGroupName(), group2.getGroupName());
            } else if (m_nSortCol == COL_DESCRIPTION)
            {
                result = StrTools.safeCompareCI(group1.getDescription(), group2.getDescription());
            }

            if (!m_bSortAsc) result = -result;
            return result;
        }


        // Data Members of Class GroupComparator
        protected int m_nSortCol;
        protected boolean m_bSortAsc;
    }


    // #####################################################
    // ##########   VAKIOT ja DATA-JASENET   ###############
    // #####################################################

    // Group table indecing for columns (Column order within table, starting from 0)
    private final static int COL_GROUP_NAME = 0;  // 0
    private final static int COL_DESCRIPTION = 1; // 1

    // Group table column widths (Now works as preferredWidth)
    private static final int CW_GROUP_NAME = 150;
    private static final int CW_DESCRIPTION = 400;
}
