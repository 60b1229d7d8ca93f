/*
 * Backs a Swing table of diagnostic items. createColumns turns the caller's column names into
 * internal column ids, headers and widths, and getValueAt and the sort comparator both dispatch on
 * those ids, so what a column shows and how it sorts stay in step. The row list is held by the
 * base model. setData replaces it and sorts it by the inherited sort column and direction, and
 * removeRow deletes a row by its diagnostic event id.
 */
package vallanix.diagnostics;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import javax.swing.JLabel;

import garrerex.GARREREX;

import belsatec.uikit.RxTableModel;

import vallanix.res.DiagResource;
import vallanix.res.ResourceLabels;

/**
 * Defines the ColumnData and overrides the column methods
 * for diagnostic items.
 */
public class TableModelDiagnostics extends RxTableModel {
	
    /**
     * For each table column index, the internal COL_ id chosen in createColumns; a name that
     * matches none of the known labels keeps the default 0.
     */
    private int m_colNumbers[];

	/**
	 * Ids start at 1, so the default 0 left for an unrecognised column matches no branch in
	 * getValueAt or the comparator.
	 */
	private static final int COL_UnitName = 1;
	private static final int COL_UnitType = 2;
	private static final int COL_EventType = 3;
	private static final int COL_DiagnosticCode = 4;
	private static final int COL_DiagnosticText = 5;
	private static final int COL_EventDateTime = 6;
	private static final int COL_EventTime = 7;
	private static final int COL_UserName = 8;
	private static final int COL_OffEventDateTime = 9;
	
	/**
	 * Preferred pixel widths passed to ColumnData, one per column id.
	 */
	private static final int CW_UnitName = 120;
	private static final int CW_UnitType = 30;
	private static final int CW_EventType = 120;
	private static final int CW_DiagnosticCode = 40;
	private static final int CW_DiagnosticText = 500;
	private static final int CW_EventDateTime = 100;
	private static final int CW_EventTime = 100;
	private static final int CW_UserName = 120;
	private static final int CW_OffEventDateTime = 100;
	
	/**
	 * The list is assigned before createColumns runs; value and sort lookups need the m_colNumbers
	 * array that createColumns builds.
	 */
	public TableModelDiagnostics( String[] colNames, LinkedList listData ) {
		m_listData = listData;
        createColumns( colNames );
	}

	/**
	 * Instantiates the ColumnData objects with our table
	 * model data;
	 * @param colNames
	 */
	protected void createColumns(String[] colNames) {
		
        // Both arrays have one slot per requested column, in the caller's order, so the table
        // column index n selects both its id and its ColumnData.
        m_colNumbers = new int[colNames.length];
        ColumnData[] colData = new ColumnData[colNames.length];
        
        int nWidth = 0;
        int nAlign=0;
        String s=null;
        
        for( int n=0; n<colNames.length; n++ ) {
        	
        	nAlign=JLabel.LEFT;
        	s=colNames[n];
        	
        	// Names are matched by equals against resource labels; some columns swap in a
        	// different header label (s), and the others keep the caller's name as header.
        	if( colNames[n].equals( ResourceLabels.L_DeviceName ) ) {
        		m_colNumbers[n] = COL_UnitName;
        		nWidth=CW_UnitName;
        		s=DiagResource.L_UNIT;
        	} else if( colNames[n].equals( ResourceLabels.L_DeviceType ) ) {
        		m_colNumbers[n] = COL_UnitType;
        		nWidth=CW_UnitType;
        		s=DiagResource.L_UNIT_TYPE;
        	} else if( colNames[n].equals( ResourceLabels.L_EventType ) ) {
        		m_colNumbers[n] = COL_EventType;
        		nWidth=CW_EventType;
        	} else if( colNames[n].equals( DiagResource.L_DIAGNOSTIC_CODE ) ) {
        		m_colNumbers[n] = COL_DiagnosticCode;
        		nWidth=CW_DiagnosticCode;
        	} else if( colNames[n].equals( DiagResource.L_DIAGNOSTIC_TEXT ) ) {
        		m_colNumbers[n] = COL_DiagnosticText;
        		nWidth=CW_DiagnosticText;
        	} else if( colNames[n].equals( ResourceLabels.L_EventDate ) ) {
        		m_colNumbers[n] = COL_EventDateTime;
        		nWidth=CW_EventDateTime;
        		s=DiagResource.L_DATE;
        	} else if( colNames[n].equals( ResourceLabels.L_EventTime ) ) {
        		m_colNumbers[n] = COL_EventTime;
        		nWidth=CW_EventTime;
        		s=DiagResource.L_TIME;
        	} else if( colNames[n].equals( ResourceLabels.L_Username ) ) {
        		m_colNumbers[n] = COL_UserName;
        		nWidth=CW_UserName;
        		s=DiagResource.L_USER_NAME;
        	} else if( colNames[n].equals( DiagResource.L_EVENT_OFF_TIME ) ) {
        		m_colNumbers[n] = COL_OffEventDateTime;
        		nWidth=CW_OffEventDateTime;
        		s=DiagResource.L_EVENT_OFF_TIME;
        	}

            // Every column is left-aligned, since nAlign is reset to JLabel.LEFT at the top of
            // each pass.
            colData[n] = new ColumnData( s, nWidth, nAlign );
        }
		m_columns=colData;
	}
	
	/**
	 * Returns the item at given row index. Rows are
	 * kept in sync with our table model.
	 * @param rowIndex
	 * @return
	 */
	public DiagnosticItem getItemAt( int rowIndex ) {
        if(m_listData == null) return null;
        // The index is not range-checked here, so an index outside the list fails in
        // LinkedList.get.
        return (DiagnosticItem)m_listData.get(rowIndex);
    }

	/**
	 * Returns the value at given row and column
	 * @param rowIndex Zero based row No.
	 * @param columnIndex Used column mapping to return the correct value
	 */
	public Object getValueAt( int rowIndex, int columnIndex ) {
        // A missing list shows an empty string in every cell.
        if(m_listData == null ) return "";
        DiagnosticItem item = (DiagnosticItem)m_listData.get(rowIndex);
        String s = null;
        
        // columnIndex is mapped through m_colNumbers, so the caller's column order decides which
        // item field each column shows.
        if( m_colNumbers[ columnIndex ] == COL_UnitName ) {
        	// Shows the unit name, then two spaces, then the IP address.
        	s = item.getUnitName() + "  " + item.getIpAddress();
        }else if( m_colNumbers[ columnIndex ] == COL_UnitType ) {
        	s = GARREREX.getUnitTypeName( item.getDeviceSubType() );
        }else if( m_colNumbers[ columnIndex ] == COL_EventType ) {
        	s = item.getEventType();
        }else if( m_colNumbers[ columnIndex ] == COL_DiagnosticCode ) {
        	s = item.getDiagnosticCode();
        }else if(m_colNumbers[ columnIndex ] == COL_DiagnosticText ) {
        	s = item.getDiagnosticText();
        }else if(m_colNumbers[ columnIndex ] == COL_EventDateTime ) {
        	s = item.getDateTime(true);
        }else if(m_colNumbers[ columnIndex ] == COL_EventTime ) {
        	s = item.getEventTime();
        }else if(m_colNumbers[ columnIndex ] == COL_UserName ) {
        	s = item.getUserName();
        }else if( m_colNumbers[ columnIndex ] == COL_OffEventDateTime ) {
        	s = item.getOffEventDateTime(true);
        }        
        
        // A null field, or a column with id 0, is shown as an empty string.
        return (s==null?"":s);
    }

	/**
	 * Removes the row whose diagnostic event id matches the given item's
	 */
	public boolean removeRow( Object item_id ) {
        boolean bRemoved = false;
        int nSize, nID;
        // Anything that is not a DiagnosticItem is ignored and false is returned.
        if( item_id instanceof DiagnosticItem ) {
        	if( m_listData == null ) return false;
        	nSize = m_listData.size();
        	// Retrieve the event id of this diagnosis item
        	nID = ((DiagnosticItem)item_id).getDiagnosticEvent().getEventID();
        	// Only the first row with a matching event id is removed. The loop ends right after
        	// the removal, so the shifted indices and the stale nSize are never used.
        	for( int n=0; !bRemoved && n<nSize; n++ ) {
        		DiagnosticItem anItem = (DiagnosticItem)m_listData.get( n );
        		if( anItem.getDiagnosticEvent().getEventID() == nID ) {
        			m_listData.remove( n );
        			bRemoved = true;
        		}
        	}
        }
        return bRemoved;
    }
    
	/**
	 * Sorts the data and replaces old data set
	 */
	public void setData( AbstractList listData ) {
        // The base class stores the new list, and sorting then puts it in the current sort order
        // in place.
        super.setData( listData );
        sortData();
    }
    
	/**
	 * Returns the current data set
	 */
	public AbstractList getData() {
        return m_listData;
    }
	
    public void sortData() {
    	
    	// A null or empty list is left alone, so there is nothing to sort.
    	if( m_listData==null || m_listData.size()<=0 ) return;
    	
        // Collections.sort is stable, so items that compare equal keep their previous relative
        // order.
        Collections.sort( m_listData, new CDiagnosticsItemComparator( m_nSortCol, m_bSortAsc ) );
    }
//	 ************************************************************************************
	// Comparator helper for sorting the rows in the data set
	// ************************************************************************************
    /**
     * Compare is used to sort diagnostic items in
     * a desired sort order.
     */
	private class CDiagnosticsItemComparator implements Comparator {

        /**
         * A copy of the sort column and direction taken when the comparator is built; these shadow
         * the outer model's fields for the length of one sort.
         */
        protected int     m_nSortCol;
        protected boolean m_bSortAsc;

        public CDiagnosticsItemComparator(int nSortCol, boolean bSortAsc ) {
            m_nSortCol = nSortCol;
            m_bSortAsc = bSortAsc;
        }

        public int compare(Object o1, Object o2) {
        	
            // A pair that mixes in a non-DiagnosticItem compares as equal.
            if( !(o1 instanceof DiagnosticItem) || !(o2 instanceof DiagnosticItem) ) {
            	return 0;
            }
            
            DiagnosticItem item1 = (DiagnosticItem)o1;
            DiagnosticItem item2 = (DiagnosticItem)o2;
            
            int result = 0;

            // m_nSortCol is a table column index, so it goes through m_colNumbers just as
            // getValueAt does.
            if( m_colNumbers[ m_nSortCol ] == COL_UnitName ) {
            	result = item1.getUnitName().compareTo( item2.getUnitName() );
            	// Equal unit names fall back to the IP address, matching the combined text that
            	// column shows.
            	if( result==0 ) {
            		// Unit names are equal -> resort by IP address
                	result = item1.getIpAddress().compareTo( item2.getIpAddress() );
            	}
            } else if( m_colNumbers[ m_nSortCol ] == COL_UnitType ) {
            	// Sorts by the displayed type name, not by the numeric subtype.
            	final String s1 = GARREREX.getUnitTypeName( item1.getDeviceSubType() );
            	final String s2 = GARREREX.getUnitTypeName( item2.getDeviceSubType() );
            	result = s1.compareTo( s2 );
            } else if( m_colNumbers[ m_nSortCol ] == COL_EventType ) {
            	// Compares the event type without its HTML markup, so tags do not affect the
            	// order.
            	final String s1 = item1.getEventTypeWithoutHTML();
            	final String s2 = item2.getEventTypeWithoutHTML();
            	result = s1.compareTo( s2 );
            } else if( m_colNumbers[ m_nSortCol ] == COL_DiagnosticCode ) {
            	result = item1.getDiagnosticCode().compareTo( item2.getDiagnosticCode() );
            } else if( m_colNumbers[ m_nSortCol ] == COL_DiagnosticText ) {
            	result = item1.getDiagnosticText().compareTo( item2.getDiagnosticText() );
            } else if( m_colNumbers[ m_nSortCol ] == COL_EventDateTime ) {
            	// The integer date decides first and the integer time breaks ties. For example,
            	// equal dates with times 900 and 1430 give -530, which places the first item
            	// earlier.
            	result = item1.getEventDateInt() - item2.getEventDateInt();
            	if( result == 0 ) {
            		// Equal event date -> resort by event time
            		result = item1.getEventTimeInt() - item2.getEventTimeInt();
            	}
            } else if(m_colNumbers[ m_nSortCol ] == COL_EventTime ) {
            	result = item1.getEventTime().compareTo( item2.getEventTime());
            } else if(m_colNumbers[ m_nSortCol ] == COL_UserName ) {
            	result = item1.getUserName().compareTo( item2.getUserName());
            } else if(m_colNumbers[ m_nSortCol ] == COL_OffEventDateTime ) {
            	// Same date-then-time rule as the event date column, applied to the off-event
            	// timestamp.
            	result = item1.getOffEventDateInt() - item2.getOffEventDateInt();
            	if( result == 0 ) {
            		// Equal event date -> resort by event time
            		result = item1.getOffEventTimeInt() - item2.getOffEventTimeInt();
            	}
            }

            // Descending order negates the ascending result. An id with no matching branch leaves
            // result at 0, so the sort keeps the existing order.
            if (!m_bSortAsc) {
            	// Invert the result vice versa
                result = -result;
            }
            return result;
        }        
	}    
}
