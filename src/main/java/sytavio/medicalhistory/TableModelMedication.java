/*
 * Table model showing one MedicationSummary per row, with columns for condition, type, actual
 * medication and dose. Header strings are mapped to internal column codes once, and getValueAt and
 * setValueAt dispatch on those codes. Edits never change row objects directly. setValueAt,
 * clearRow and overstrikeRow build new attributes or reference attributes, wrap them in a
 * CMedicalHistory, and add that to the manager's save queue. Read-only mode and approved rows
 * block edits. One unsaved placeholder row from addEmptyRow is tracked, and the tracking is
 * dropped whenever the data is replaced.
 */
package sytavio.medicalhistory;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import belsatec.uikit.RxTableModel;

import sytavio.res.ResDR;

import ralradex.tools.RxLogWriter;

import evronia.types.CMedicalHistory;
import evronia.typesg.MedHistAttr;

public class TableModelMedication extends RxTableModel {
	
	private final static int	COL_WIDTH		= 100;
	/**
	 * Column codes start at 1, so a header that matches none of them keeps code 0 in m_colNumbers.
	 * Its cells stay empty and cannot be edited.
	 */
	private final static int	COL_ITEM_NAME	= 1;
	private final static int	COL_TYPE		= 2;
	private final static int	COL_ACTUAL		= 3;
	private final static int	COL_DOSE		= 4;
	 
	/**
	 * Maps each view column index to one of the COL_ codes.
	 */
	private int[]          	    m_colNumbers;      
	private MedHistManager      m_HistoryMgr;             
	private boolean             m_readOnly;
	/**
	 * The placeholder row added by addEmptyRow that has no saved data yet. clearRow and
	 * overstrikeRow refuse to act on it.
	 */
	private MedicationSummary   m_unsavedSummary = null; // keeps track of ongoing work 
	
	/**
	 * @param columnHeaders Contains the titles of the Table columns.
	 * @param items List content.
	 * @param historyMgr MedicalHistoryManager used for saving changes.
	 * @param readOnly
	 */

	public TableModelMedication(String[] columnHeaders,
	        					LinkedList items,
	        					MedHistManager historyMgr,
	        					boolean readOnly) {
		
		m_HistoryMgr = historyMgr;
		m_readOnly = readOnly;
		// The list is assigned without a copy, so removeRow, addEmptyRow and sortData change the
		// caller's list.
		m_listData = items;
		createColumns(columnHeaders);
		
	}
	
	
	
	/**
	 * Create columns to given table.
	 * 
	 * @param columnHeaders
	 */
	@Override
	protected void createColumns(String[] columnHeaders) {
		
		m_colNumbers = new int[columnHeaders.length];
		ColumnData columns[] = new ColumnData[columnHeaders.length];
		int nWidth = 0;
		int nAlign = 0;
		String strTitle = null;
		
		for (int n = 0; n < columnHeaders.length; n++) {
			
			// Every column gets the same alignment value.
			nAlign = 2;
			strTitle = columnHeaders[n];
			
			// nWidth is not reset for each header, so a header that matches nothing takes the
			// previous column's width, or 0 if it comes first. Its title stays the header text.
			if (columnHeaders[n].equals(ResDR.L_HISTORY_ITEM)) {
                m_colNumbers[n] = COL_ITEM_NAME;
				nWidth = COL_WIDTH;
				strTitle = ResDR.L_HISTORY_ITEM;
			}

			if (columnHeaders[n].equals(ResDR.L_MEDICATION_TYPE)) {
                m_colNumbers[n] = COL_TYPE;
				nWidth = COL_WIDTH;
				strTitle = ResDR.L_MEDICATION_TYPE;
			}
			else if (columnHeaders[n].equals(ResDR.L_ACTUAL_MEDICATION)) {
                m_colNumbers[n] = COL_ACTUAL;
				nWidth = COL_WIDTH;
				strTitle = ResDR.L_ACTUAL_MEDICATION;
			}
			else if (columnHeaders[n].equals(ResDR.L_MEDICATION_DOSE)) {
                m_colNumbers[n] = COL_DOSE;
				nWidth = COL_WIDTH;
				strTitle = ResDR.L_MEDICATION_DOSE;
			}
			columns[n] = new ColumnData(strTitle,	nWidth,	nAlign);
		}
		m_columns = columns;
	}

	
	@Override
	public Object getValueAt(int rowIndex, int colIndex) {

		if (m_listData == null)
			return "";

		String value = "";

		try {
			// Errors such as a row out of range or a wrong element type are logged, and the value
			// built so far is returned, usually an empty string.
			MedicationSummary summary = (MedicationSummary) m_listData.get(rowIndex);
			
			if (summary == null)
				return "";

            if (m_colNumbers[colIndex] == COL_ITEM_NAME) {
                value = summary.getConditionAsString();
            }
            else if (m_colNumbers[colIndex] == COL_TYPE) {
				value = summary.getTypeAsString();
			} 
			else if (m_colNumbers[colIndex] == COL_ACTUAL) {
				value = summary.getBrandAsString();
			} 
			else if (m_colNumbers[colIndex] == COL_DOSE) {
				value = summary.getDoseAsString();
			} 
			
			// An overstricken row is wrapped in an HTML line-through in every column, including
			// columns whose text is empty.
			if (summary.isOverStricken()) {
				
				value = "<html><body><font style=\"text-decoration:line-through\">" + value  + "</font></body></html>";
			}

			
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("TableModelMedication: getValueAt: ", e);
		}
		return value;

	}
	
	
	public String getTooltipAt(int rowIndex) {
		
		// Rows outside the list's range get null instead of an exception.
		if (m_listData != null && rowIndex >= 0 && rowIndex < m_listData.size()) {
			
			MedicationSummary summary = (MedicationSummary) m_listData.get(rowIndex);
			return summary.getToolTip(m_HistoryMgr.getDentalNotesMgr());
		}
		return null;
	}

	
	/**
	 * If any of the items are approved (signed) row can not be edited since
	 * that will remove approvment!
	 * 
	 * @param rowIndex
	 * @return
	 */
	public boolean isApprovedRow(int rowIndex) {
		
		if (m_listData != null && rowIndex >= 0 && rowIndex < m_listData.size()) {
			
			 MedicationSummary summary = (MedicationSummary) m_listData.get(rowIndex);
			 return summary.isApproved();
		}
		return false;
	}
	
	

    /**
     * Creates a new attribute or a reference attribute to the existing one
     * for the edited cell and adds it to the save queue.
     */
	
	@Override
	public void setValueAt(Object value, int row, int col) {

	    
	    // Nothing is queued in read-only mode, for a missing row, or for an approved row.
	    if (m_listData == null || m_readOnly == true) {
            return;
        }
        
        MedicationSummary summary = (MedicationSummary) m_listData.get(row);
        if (summary == null) {
            return;
        }

        if (summary.isApproved()) {
            return;
        }

        boolean dataChanged =  false;
        
        try {
	    	
            // A value that is not a String throws ClassCastException, which the catch below logs.
            String newValue = (String) value;
            if (newValue == null) {
                return;
            }

	    	OverstrickableAttribute osAttr = null;
	    	
	    	int newAttrType = 0;

            // Only the type, actual and dose columns are editable here, using base attribute types
            // 8, 9 and 10. Any other column returns without change.
            if (m_colNumbers[col] == COL_TYPE) {
                osAttr = summary.getTypeAttr();
                newAttrType = 8;
            }
            else if (m_colNumbers[col] == COL_ACTUAL) {
                osAttr = summary.getActualAttr();
                newAttrType = 9;
            }
            else if (m_colNumbers[col] == COL_DOSE) {
                osAttr = summary.getDoseAttr();
                newAttrType = 10;
            }
            else {
                return;
            }

            // There are three cases. With no attribute in an empty summary, a new attribute is
            // made, but only for non-empty text. With no attribute but other cells filled, a new
            // attribute is tied to the row's oldest attribute. With an existing attribute, a
            // reference carrying the new value is added.
            if (osAttr == null) {
                if (summary.isEmpty()) {
                    if (newValue.length() > 0) {
                        int code = summary.getConditionCode();
                        MedHistAttr newAttr = MedHistTools.newAttribute(newAttrType, code);
                        newAttr.setStringValue(newValue);
                        osAttr = new OverstrickableAttribute(newAttr);
                        
                        
                        dataChanged = true;
                    }
                }
                else {
                    OverstrickableAttribute refOsAttr = summary.getOldestAttr();
                    if (refOsAttr == null) {
                        RxLogWriter.writeLogMsg("TableModelMedication: setValueAt: INTERNAL ERROR: cant find old OverstrickableAttribute!");
                        return;
                    }

                    int code = summary.getConditionCode();

                    // offset type until it is same as old attr
                    int origAttrType = refOsAttr.getAttrType();
                    // The column's base type is shifted by the oldest attribute's offset. For
                    // example, an offset of N in the dose column gives type N + 10.
                    int origOffset = MedHistTools.getOffsetFromAttrId(origAttrType);
                    int newType = origOffset + newAttrType;

                    // create subitem
                    MedHistAttr newAttr = MedHistTools.newAttribute(newType, code);
                    newAttr.setStringValue(newValue);

                    // do not forget to set mhid here
                    int origMhId = refOsAttr.getOriginalMhId();
                    newAttr.setIntValue(origMhId);

                    // The new attribute is not attached to the summary here. It only goes to the
                    // save queue.
                    osAttr = new OverstrickableAttribute(newAttr);
                    dataChanged = true;
                }
            }
            else  {
                
                String oldValue = osAttr.getStringValue();
                // Unchanged text creates no reference and queues nothing.
                if (oldValue != null && oldValue.equals(newValue) == true) {
                    return;
                }

                int origId      = osAttr.getOriginalId();
                int origAttrType = osAttr.getAttrType();
                MedHistAttr newAttr = MedHistTools.newRefAttribute(origAttrType, origId, osAttr.getAttrGroup());
                newAttr.setStringValue(newValue);
                // The reference points at the original's ID. addReferenceAttribute stamps it with
                // the current user and time for the tooltip.
                osAttr.addReferenceAttribute(newAttr, m_HistoryMgr.getUser().getPersonID());
                
                
                dataChanged = true;
                
            }  

            if (dataChanged == true && osAttr != null) {
                
                CMedicalHistory saveThis = MedHistTools.newCMedicalHistory(osAttr, m_HistoryMgr.isPregnant());
                m_HistoryMgr.addToSaveQueue(saveThis);
            }
                
        }
        catch (Exception e) {
            RxLogWriter.writeLogMsg("TableModelMedication: setValueAt: row = " + row + " col = " + col, e);
            e.printStackTrace();
        }

        // The table refreshes only when something was queued. Each early return above skips the
        // refresh.
        if (dataChanged == true)
            fireTableDataChanged();   
    }

    @Override
    public boolean removeRow(Object object) {
        
        boolean bRemoved = false;
        if (m_listData != null) {
            bRemoved = m_listData.remove(object);
        }
        return bRemoved;
    }
    

    /**
     * Clears all items in row
     * @param row
     * @return
     */
    public boolean clearRow(int row) {
        
        if (m_listData == null || m_readOnly == true) {
            return false;
        }
        
        MedicationSummary summary = (MedicationSummary) m_listData.get(row);
        if (summary == null) {
            return false;
        }

        // Approved rows and the placeholder row cannot be cleared.
        if (summary.isApproved() == true || summary == m_unsavedSummary) {
            return false;
        }

        boolean bRemoved = false;

        try {

            // Each existing type, dose and actual attribute gets a status-16 reference. They go
            // out together in one CMedicalHistory, and true is returned only if at least one was
            // made.
            LinkedList<MedHistAttr> removalAttrs = new LinkedList<MedHistAttr>();

            // create reference attributes that expire each attribute of the row
            
            OverstrickableAttribute typeAttr = summary.getTypeAttr();
            if (typeAttr != null) {
                MedHistAttr removal = createStatusAttribute(typeAttr, 16);
                if (removal != null) {
                    removalAttrs.add(removal);
                }
            }

            OverstrickableAttribute doseAttr = summary.getDoseAttr();
            if (doseAttr != null) {
                MedHistAttr removal = createStatusAttribute(doseAttr, 16);
                if (removal != null) {
                    removalAttrs.add(removal);
                }
            }

            OverstrickableAttribute actualAttr = summary.getActualAttr();
            if (actualAttr != null) {
                MedHistAttr removal = createStatusAttribute(actualAttr, 16);
                if (removal != null) {
                    removalAttrs.add(removal);
                }
            }
           
            if (removalAttrs.size() > 0) {

                CMedicalHistory saveThis = MedHistTools.newCMedicalHistory(removalAttrs, m_HistoryMgr.isPregnant());
                m_HistoryMgr.addToSaveQueue(saveThis);
                bRemoved = true;
            }

        } catch (Exception e) {
            RxLogWriter.writeLogMsg("TableModelMedication: clearRow: ", e);
        }

        return bRemoved;
    }

    /**
     * The new reference is added to osAttr at once, so its in-memory value, overstrike state and
     * tooltip change before anything is saved. Returns null only when osAttr is null.
     */
    private MedHistAttr createStatusAttribute(OverstrickableAttribute osAttr, int status) {

        MedHistAttr removalAttr = null;

        if (osAttr != null) {
            // create attribute with correct type & id and set given status
            int origId = osAttr.getOriginalId();
            int condCode = osAttr.getAttrGroup();
            int attrType = osAttr.getAttrType();

            removalAttr = MedHistTools.newRefAttribute(attrType, origId, condCode, status);
            osAttr.addReferenceAttribute(removalAttr, m_HistoryMgr.getUser().getPersonID());
        }
        return removalAttr;
    }

	
	public boolean overstrikeRow(int rowIndex, String comment) {
		
	    if (m_listData == null || m_readOnly == true) {
            return false;
        }
        
        MedicationSummary summary = (MedicationSummary) m_listData.get(rowIndex);
        if (summary == null) {
            return false;
        }

        if (summary == m_unsavedSummary) {
            return false;
        }

        boolean bOverstriked = false;

        try {

            // Each existing attribute gets a status-1 reference whose string value is the comment.
            // All of them are queued together, and true means at least one was made.
            LinkedList<MedHistAttr> overstrikeAttrs = new LinkedList<MedHistAttr>();

            // create reference attributes to mark overstrikes & comment
            
            OverstrickableAttribute typeAttr = summary.getTypeAttr();
            if (typeAttr != null) {
                MedHistAttr newAttr = createStatusAttribute(typeAttr,
                        1);
                if (newAttr != null) {
                    newAttr.setStringValue(comment);
                    overstrikeAttrs.add(newAttr);
                }
            }

            OverstrickableAttribute doseAttr = summary.getDoseAttr();
            if (doseAttr != null) {
                MedHistAttr newAttr = createStatusAttribute(doseAttr, 
                        1);
                if (newAttr != null) {
                    newAttr.setStringValue(comment);
                    overstrikeAttrs.add(newAttr);
                }
            }

            OverstrickableAttribute actualAttr = summary.getActualAttr();
            if (actualAttr != null) {
                MedHistAttr newAttr = createStatusAttribute(actualAttr, 
                        1);
                if (newAttr != null) {
                    newAttr.setStringValue(comment);
                    overstrikeAttrs.add(newAttr);
                }
            }

            if (overstrikeAttrs.size() > 0) {

                CMedicalHistory saveThis = MedHistTools.newCMedicalHistory(overstrikeAttrs, m_HistoryMgr.isPregnant());
                m_HistoryMgr.addToSaveQueue(saveThis);
                bOverstriked = true;
            }

        } catch (Exception e) {
            RxLogWriter.writeLogMsg("TableModelMedication: overstrikeRow: ", e);
        }

        return bOverstriked;
	}
	
	
	@Override
	public void setData(AbstractList data) {
		super.setData(data);
		// Replacing the data drops the placeholder tracking, then sorts and refreshes the table.
		m_unsavedSummary = null;
		sortData();
		fireTableDataChanged();
	}
	
	
	/**
	 * Removes recently created rows
	 */
	public void clearData() {
		m_unsavedSummary = null;
		setData(new LinkedList<MedicationSummary>());
	}
	
	/**
	 * Adds empty row for given condition
	 * @param conditionCode
	 */
	public void addEmptyRow(int conditionCode) {
		
		// remove previously added unsaved row
		if (m_unsavedSummary != null) {
			
			// Asking again for the same condition adds nothing. A different condition replaces the
			// old placeholder, so at most one placeholder exists at a time.
			if (m_unsavedSummary.getConditionCode() == conditionCode)
				return;
			else
				m_listData.remove(m_unsavedSummary);
		}
		
		// create dummy id for the unsaved row
		long dummyId = MedHistTools.createNullMedicationSummaryId();
		m_unsavedSummary = new MedicationSummary(conditionCode, dummyId);
		
		// add to list
		m_listData.add(m_unsavedSummary);
		// The placeholder is appended without sorting, so it shows last until the next setData.
		fireTableDataChanged();
		
		
	}


	
	/**
     * @see belsatec.uikit.RxTableModel#sortData()
	 */
	@Override
	public void sortData() {

	    try {
    		if (m_listData != null && m_listData.size() > 0) {
    		    // Sort failures are logged and not thrown.
    		    Comparator comp = MedHistTools.getMedicationComparator();
    			Collections.sort(m_listData, comp);
    		}
	    } catch (Exception e) {
	        RxLogWriter.writeLogMsg("TableModelMedication: sortData: ", e);
	    }
	}


	@Override
	public boolean isCellEditable(int row, int col) {

		// Read-only mode or viewing history makes every cell non-editable. With no list, cells are
		// reported as editable.
		if (m_readOnly == true 
			|| m_HistoryMgr.isViewingHistory() == true)
			return false;
		
		if (m_listData == null) {
			return true;
		}
		
		boolean editable = true;
		try {
			
			MedicationSummary summary = (MedicationSummary) m_listData.get(row);
			if (summary != null) {
				// Approved rows are read-only. If reading the row fails, the cell stays editable.
				editable = !summary.isApproved();
			}
			
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("TableModelMedication: isCellEditable: ", e);
		}
		
		
		return editable;
	}

	
}
