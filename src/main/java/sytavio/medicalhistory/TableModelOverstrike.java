/*
 * Adapts a list of overstrikable medical-history attributes into a Swing table model. Each row is
 * one OverstrickableAttribute: a row is shown struck through when the attribute is overstricken,
 * and approved rows are never edited or cleared. Edits, clears and overstrikes do not change the
 * value in place. They append a reference attribute (or, for the single unsaved row made by
 * addEmptyRow, write into its own attribute), wrap the row in a CMedicalHistory and hand it to the
 * MedHistManager save queue. setData and clearData drop the unsaved row and re-sort the rows.
 */
package sytavio.medicalhistory;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import javax.swing.SwingConstants;

import belsatec.uikit.RxTableModel;

import sytavio.res.ResDR;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import evronia.types.CMedicalHistory;
import evronia.typesg.MedHistAttr;

public class TableModelOverstrike extends RxTableModel
{
    private static final int COL_WIDTH = 100;

    private static final int COL_CC = 1;
    private static final int COL_ADD_NOTE = 2;

    private int[] m_colNumbers;
    /**
     * Supplies the user id stamped on new attributes, the pregnancy flag copied into queued
     * histories, the history-viewing switch and the dental notes manager used for tooltips.
     */
    private MedHistManager m_HistoryMgr;
    /**
     * The one row added by addEmptyRow that has not been saved yet; it is edited directly instead
     * of through reference attributes.
     */
    private OverstrickableAttribute m_unsavedItem = null;
    /**
     * Attribute type passed to MedHistTools for every attribute this model creates.
     */
    private int m_AttrType = 0;

    /**
     * Creates a new OverStrikeTableModel.
     * @param String[] names of the table columns to be used.
     * @param LinkedList<Object> list that contains oberstrikable elements
     * to be shown in table
     * @param MedHistManager Medical History handler
     */
    public TableModelOverstrike(String[] columnHeaders,
		    LinkedList<OverstrickableAttribute> items,
		    MedHistManager historyMgr, int attrType)
    {
	super();
	m_AttrType = attrType;
	m_HistoryMgr = historyMgr;
	// The caller's list is used directly as the row storage, so later changes to that list show up
	// in the table.
	m_listData = items;
	createColumns(columnHeaders);
    }

    @Override
    protected void createColumns(String[] columnHeaders)
    {
	m_colNumbers = new int[columnHeaders.length];
	ColumnData[] columns = new ColumnData[columnHeaders.length];

	int nWidth = 0;
	int nAlign = 0;
	String strTitle = null;

	// nWidth is not reset inside the loop, so every column after the chief concern header also
	// gets COL_WIDTH. For example, headers {"A", chief concern, "B"} give widths 0, 100 and 100,
	// and only the middle entry of m_colNumbers becomes COL_CC.
	for (int n = 0; n < columnHeaders.length; n++)
	{
	    nAlign = SwingConstants.LEFT;
	    strTitle = columnHeaders[n];

	    if (columnHeaders[n].equals(ResDR.L_CHIEF_CONCERN))
	    {
		m_colNumbers[n] = COL_CC;
		nWidth = COL_WIDTH;
		strTitle = ResDR.L_CHIEF_CONCERN;
	    }

	    columns[n] = new ColumnData(strTitle, nWidth, nAlign);
	}

	m_columns = columns;
    }

    /**
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    public Object getValueAt(int rowIndex, int columnIndex)
    {
	if (m_listData == null)
	{
	    return "";
	}

	String value = "";

	// An invalid row index or any other failure is logged, and the cell then shows the empty
	// string or whatever value was read before the failure.
	try
	{
	    OverstrickableAttribute osAttr = (OverstrickableAttribute) m_listData.get(rowIndex);

	    if (osAttr != null)
	    {
		value = osAttr.getStringValue();
	    }

	    // Swing labels render text that starts with html as HTML, so the wrapper draws
	    // overstricken rows with a line through them.
	    if (osAttr.isOverStricken())
	    {
		value = "<html><body><font style=\"text-decoration:line-through\">" + value + "</font></body></html>";
	    }

	} catch (Exception e)
	{
	    RxLogWriter.writeLogMsg("TableModelOverstrike: getValueAt: ", e);
	}

	return value;
    }

    public String getTooltipAt(int rowIndex)
    {
	String toolTip;
	
	if (m_listData != null && m_listData.size() > rowIndex)
	{
	    OverstrickableAttribute osAttr = (OverstrickableAttribute)m_listData.get(rowIndex);
	    // The row's tooltip text is built by the attribute itself, using the dental notes manager.
	    toolTip = osAttr.getToolTip(m_HistoryMgr.getDentalNotesMgr());
	    
	    return toolTip;
	}
	
	return null;
    }
    
    public boolean isApprovedRow(int rowIndex)
    {
	if (m_listData != null && m_listData.size() > rowIndex)
	{
	    OverstrickableAttribute osAttr = (OverstrickableAttribute)m_listData.get(rowIndex);
	    return osAttr.isApproved();
	}
	
	return false;
    }
    
    public boolean isUnsavedRow(int rowIndex)
    {
	if (m_listData != null && m_listData.size() > rowIndex)
	{
	    OverstrickableAttribute osAttr = (OverstrickableAttribute)m_listData.get(rowIndex);
	    // Only a positive original id counts as saved: 0 or a negative id means the row has no
	    // stored record.
	    int id = osAttr.getOriginalId();
	    
	    boolean unsaved = true;
	    if(id > 0)
	    {
		unsaved = false;
	    }
	    
	    return unsaved;
	}
	
	return false;
    }

    @Override
    public void setValueAt(Object value, int row, int col)
    {
	if (m_listData == null)
	{
	    return;
	}

	OverstrickableAttribute osAttr = (OverstrickableAttribute) m_listData.get(row);
	
	if (osAttr == null || osAttr.isApproved())
	{
	    return;
	}
	
	boolean dataChanged = false;
	
	try
	{
	    String osString = (String) value;

	    if (osString == null)
	    {
		return;
	    }

	    String oldValue = osAttr.getStringValue();

	    // Returning when the text is unchanged keeps a plain commit with no edit from queuing a
	    // save.
	    if (oldValue != null && oldValue.equals(osString))
	    {
		return;
	    }
      
	    // The unsaved row still owns its attribute, so its text is overwritten. An empty string is
	    // ignored, which keeps a blank new row from being queued.
	    if (osAttr == m_unsavedItem)
	    {
		if (osString.length() > 0)
		{
		    MedHistAttr attr = osAttr.getOriginalAttribute();
		    attr.setStringValue(osString);
		    osAttr.setOriginalAttribute(attr);
		    dataChanged = true;
		}
	    }
	    else
	    {
		// A saved row keeps its history: the new text becomes a reference attribute that points
		// back to the original id and is stamped with the current user.
		int origId = osAttr.getOriginalId();

		MedHistAttr newValue = MedHistTools.newRefAttribute(
			m_AttrType, origId, osAttr.getAttrGroup());
		
		newValue.setStringValue(osString);
		osAttr.addReferenceAttribute(newValue, m_HistoryMgr.getUser().getPersonID());
		dataChanged = true;
	    }   
	    
	    if (dataChanged)
	    {
	      // Only the changed row is queued; the manager decides when the queue is written.
	      CMedicalHistory saveThis = MedHistTools.newCMedicalHistory(osAttr, m_HistoryMgr.isPregnant());
	      m_HistoryMgr.addToSaveQueue(saveThis);
	    }

	} catch (Exception e)
	{
	    RxLogWriter.writeLogMsg("TableModelOverstrike: setValueAt: row = " + row, e);
	    e.printStackTrace();
	}
	
	if (dataChanged)
	{
	    // The cell update is sent after the try block, so a row that was changed and queued is
	    // repainted even if an exception came later.
	    fireTableCellUpdated(row, col);
	}
    }

    /**
     * @see belsatec.uikit.RxTableModel#removeRow(java.lang.Object)
     */
    @Override
    public boolean removeRow(Object object)
    {
	boolean bRemoved = false;

	if (m_listData != null)
	{
	    // Removes the first element equal to the given object; it does not fire a table event.
	    bRemoved = m_listData.remove(object);
	}

	return bRemoved;
    }

   /**
    * Marks this row as cleared and queues the change for saving.
    * Approved rows and the unsaved row are not handled.
    * @param int index to the handled row
    * @return boolean true if successful
    */
   public boolean clearRow(int rowIndex)
   {
       if (m_listData == null)
       {
   	    return false;
       }

       boolean bRemoved = false;

       try
       {
   	OverstrickableAttribute osAttr = (OverstrickableAttribute) m_listData.get(rowIndex);
   	
   	if (osAttr == null || osAttr.isApproved() || osAttr == m_unsavedItem)
   	{
   	    return false;
   	}
   	
   	// add a reference attribute with 
   	// original Id = the cleared one's id
   	int origId = osAttr.getOriginalId();
   	int condCode = osAttr.getAttrGroup();
   	
   	// Like overstrikeRow, this appends a reference attribute linked to the original id instead of
   	// deleting the row. The row stays in the list, and a true result means a save was queued.
   	MedHistAttr newValue = MedHistTools.newRefAttribute(
		    m_AttrType, origId, condCode, 16);
   	osAttr.addReferenceAttribute(newValue, this.m_HistoryMgr.getUser().getPersonID());
   	
   	CMedicalHistory saveThis = MedHistTools.newCMedicalHistory(osAttr,
   		m_HistoryMgr.isPregnant());
      
   	m_HistoryMgr.addToSaveQueue(saveThis);
   	bRemoved = true;
   	
       } catch (Exception e)
       {
   	RxLogWriter.writeLogMsg("TableModelOverstrike: clearRow: ", e);
       }
       
       return bRemoved;
	}

   /**
    * Mark this row as overstricken with the given comment
    * @param int index to the handled row
    * @param String reason for the overstrike
    * @return boolean true if successful
    */
   public boolean overstrikeRow(int rowIndex, String comment)
   {
       if (m_listData == null)
       {
   	    return false;
       }

       boolean bOverstriked = false;

       try
       {
   	OverstrickableAttribute osAttr = (OverstrickableAttribute) m_listData.get(rowIndex);
   	
   	if (osAttr == null)
   	{
   	    return false;
   	}
   	
   	// Unlike clearRow, approved rows are not refused here, so an approved entry can still be
   	// overstricken.
   	if (osAttr == m_unsavedItem)
   	{
   	    return false;
   	}
   	
   	// set overstrike flag into attribute
   	int origId = osAttr.getOriginalId();
   	int condCode = osAttr.getAttrGroup();
   	
   	MedHistAttr newValue = MedHistTools.newRefAttribute(
		    m_AttrType, origId, condCode, 1);
   	
   	// The reason comment is stored as the reference attribute's text.
   	newValue.setStringValue(comment);
   	osAttr.addReferenceAttribute(newValue, this.m_HistoryMgr.getUser().getPersonID());
   	
   	CMedicalHistory saveThis = MedHistTools.newCMedicalHistory(osAttr,
   		m_HistoryMgr.isPregnant());
   	
   	m_HistoryMgr.addToSaveQueue(saveThis);
   	bOverstriked = true;

       } catch (Exception e)
       {
   	RxLogWriter.writeLogMsg("TableModelOverstrike: overstrikeRow: ", e);
       }
       
       return bOverstriked;
   }

   /**
    * Overridden to unset m_unsavedItem pointer
    * @see belsatec.uikit.RxTableModel#setData(java.util.AbstractList)
    */
   @Override
   public void setData(AbstractList data)
   {
       super.setData(data);
       
       // The new list cannot contain the old unsaved row, so the pointer is dropped before sorting
       // and repainting.
       m_unsavedItem = null;
       sortData();
       fireTableDataChanged();
   }
   
   /**
    * Unsets m_unsavedItem pointer
    * @see belsatec.uikit.RxTableModel#setData(java.util.AbstractList)
    */
   public void clearData()
   {
       m_unsavedItem = null;
       // A fresh empty list gives the table zero rows, and setData then sorts and repaints it.
       setData(new LinkedList());
   }

   /**
    * Adds an editable row to the table if Condition Code is != with 
    * m_unsavedItem's condition code
    */
   public void addEmptyRow(int conditionCode)
   {
       if (m_unsavedItem != null)
       {	   
	   // Only one unsaved row exists at a time. Asking again with the same condition code does
	   // nothing, while a different code replaces the old row.
	   if (m_unsavedItem.getConditionCode() == conditionCode)
	   {
	       // a row with this condition code has already been added
	       return;
	   } else
	   {
	       // remove the previous
	       m_listData.remove(m_unsavedItem);
	   }
       }
       
       MedHistAttr osAttr = MedHistTools.newAttribute(m_AttrType, conditionCode);
       
       // The new row is stamped with the current date, time and user id.
       m_unsavedItem = new OverstrickableAttribute(osAttr, RxTimeTools.getDateInt(), 
	       RxTimeTools.getTimeInt(), m_HistoryMgr.getUser().getPersonID());
       
       // The row is appended without sorting, so it stays last until setData or sortData runs.
       m_listData.add(m_unsavedItem);
       fireTableDataChanged();
   }
   
   public OverstrickableAttribute getUnsavedItem()
   {
       return m_unsavedItem;
   }
   
   /**
    * @see belsatec.uikit.RxTableModel#sortData()
    */
   @Override
   public void sortData()
   {
       try
       {
   	if (m_listData != null && m_listData.size() > 0)
   	{
   	    Comparator comp = MedHistTools.getOverstrickableAttrComparator();
   	    // The list is sorted in place with the comparator from MedHistTools; an empty or null list
   	    // is skipped.
   	    Collections.sort(m_listData, comp);
   	}

       } catch (Exception e)
       {
   	RxLogWriter.writeLogMsg("TableModelOverstrike: sortData: ", e);
       }
   }

   @Override
   public boolean isCellEditable(int row, int col)
   {
       // Viewing a past history makes the whole table read-only, whatever the rows contain.
       if (this.m_HistoryMgr.isViewingHistory())
       {
	   return false;
       }
       
       if (m_listData == null)
       {
	   return true;
       }

       boolean editable = true;

       // Only approved rows are locked. If reading the row fails, for example on a bad index, the
       // failure is logged and the cell stays editable.
       try
       {
   	OverstrickableAttribute osAttr = (OverstrickableAttribute) m_listData.get(row);
   	
   	if (osAttr != null)
   	{
   	    editable = !osAttr.isApproved();
   	}

       } catch (Exception e)
       {
   	RxLogWriter.writeLogMsg("TableModelOverstrike: isCellEditable: ", e);
       }

       return editable;
   }
}
