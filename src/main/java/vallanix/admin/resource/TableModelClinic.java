package vallanix.admin.resource;

import java.util.Collections;
import java.util.Comparator;

import javax.swing.JLabel;

import belsatec.uikit.RxTableModel;

import ralradex.tools.StrTools;
import vallanix.res.ResourceLabels;

import solmetra.typesg.Clinic;

/**
 * Table model for clinics with two columns: external ID and clinic name.
 */
public class TableModelClinic extends RxTableModel
{
    public TableModelClinic()
    {
        createColumns(null);
    }

    protected void createColumns(String[] strColNames)
    {
        // String[] strColNames - parameter not used.

        int COL_NUM = 2;
        String[] titles = new String[COL_NUM];
        ColumnData[] cols = new ColumnData[COL_NUM];

        int pos = 0;
        titles[pos] = ResourceLabels.L_ClinicID;
        cols[pos] = new ColumnData(titles[pos], CW_ID, JLabel.LEFT);
        pos++;
        titles[pos] = ResourceLabels.L_ClinicName;
        cols[pos] = new ColumnData(titles[pos], CW_NAME, JLabel.LEFT);
        pos++;

        m_columns = cols;    // Otetaan objektin arraylist kayttoon
    }


    // This method will return the data (or Object) for each Cell.
    // It will map the data in the object to whichever Cell requires the information.

    public Object getValueAt(int nRow, int nCol)
    {
        // Ellei m_listData is null.
        if (m_listData == null) return "";

        // Assumes each list item is a Clinic, and nRow must be inside the list.
        Clinic clinic = (Clinic)m_listData.get(nRow);

        String str = null;
        // Missing values show as an empty string rather than null.
        if (nCol == COL_ID) str = clinic.getExternalID();
        else if (nCol == COL_NAME) str = clinic.getClinicName();

        if (str != null) return str;
        else return "";
    }


    public boolean removeRow(Object ob)
    {
        boolean bRemoved = false;

        // Rows are matched by clinic ID, so any Clinic with the same ID removes the row. At most
        // one row is removed, the first match.
        if (ob instanceof Clinic && m_listData != null)
        {
            //
            // Clinic voi olla mikka tahansa, koska vertailu tehdaan clinicID:n
            // perusteella

            int nSize = m_listData.size();
            int nID = ((Clinic)ob).getClinicID();

            for (int n = 0; !bRemoved && n < nSize; n++) 
            {
                Clinic clinic = (Clinic)m_listData.get(n);
                if (clinic.getClinicID() == nID)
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
        // Sorting reorders m_listData in place, so a list shared with the panel is reordered as
        // well.
        Collections.sort(m_listData, new ClinicComparator(m_nSortCol, m_bSortAsc));
    }


    // #########################################################
    // ##########   Sisainen Komparaattoriluokka   #############
    // #########################################################

    private class ClinicComparator implements Comparator
    {
        public ClinicComparator(int colNum, boolean ascending)
        {
            m_nSortCol = colNum;
            m_bSortAsc = ascending;
        }

        public int compare(Object o1, Object o2)
        {
            // Items that are not Clinic objects compare as equal.
            if ((o1 instanceof Clinic) == false || (o2 instanceof Clinic) == false)
            {
                return 0;
            }
            Clinic clinic1 = (Clinic)o1;
            Clinic clinic2 = (Clinic)o2;
            int result = 0;

            if (m_nSortCol == COL_ID) {
                // Comparison is case-sensitive; a null external ID or name sorts first.
                result = StrTools.safeCompare(clinic1.getExternalID(), clinic2.getExternalID());
            }
            else if (m_nSortCol == COL_NAME) {
                result = StrTools.safeCompare(clinic1.getClinicName(), clinic2.getClinicName());
            }

            // Negation reverses the order for descending sort; for example, a result of 3 becomes
            // -3.
            if (!m_bSortAsc) result = -result;
            return result;
        }


        // Data Members of Class ClinicComparator
        protected int m_nSortCol;
        protected boolean m_bSortAsc;
    }

    // #####################################################
    // ##########   VAKIOT ja DATA-JASENET   ###############
    // #####################################################

    // Clinic table indecing for columns
    private final static int COL_ID = 0;
    private final static int COL_NAME = 1;

    // Clinic table column widths (Now works as preferredWidth)
    private static final int CW_ID = 150;
    private static final int CW_NAME = 400;
}
