/*
 * Records a selected flag for each index in a list that grows on demand, plus the most recently
 * selected index, or -1 when there is none. Indexes past the end read as unselected, and clear
 * keeps the list length but unselects every entry. Indexes must be non-negative; a negative one
 * makes the list access throw.
 */
package belsatec.uikit;

import java.util.ArrayList;

public class SelectionSet {
    private ArrayList<Boolean>    m_selection;
    private int                 m_nLastSelected;

    public SelectionSet( int initialCapacity ) {
    	m_selection = new ArrayList<Boolean>( initialCapacity );
        
        m_nLastSelected = -1;
    }
    
    public SelectionSet() {
        this(50);
    }
    
    public void setSelected( int nIndex, boolean bSelected ) {
        
        // Example on an empty set: setSelected(3, true) adds four false entries, then sets index
        // 3, giving false, false, false, true and a last selected index of 3.
        if ( nIndex >= m_selection.size() ) {
        	// Grow the list with unselected entries up to nIndex
        	m_selection.ensureCapacity( nIndex + 1 );
            int diff = nIndex + 1 - m_selection.size();
            for(int n=0; n<diff; n++)
            {
            	m_selection.add( false );
            }
        }
        
        m_selection.set( nIndex, bSelected );
        if( bSelected ) {
            m_nLastSelected = nIndex;
        }
        else {
            // Unselecting any index clears the last selection, even when the last selection was a
            // different index.
            m_nLastSelected = -1;
        }
    }
    
    public void resetLastSelected() {
        m_nLastSelected = -1;
    }
    
    public boolean isSelected( int nIndex ) {
        if( nIndex < m_selection.size() && m_selection.get( nIndex ) != null ) {
            return m_selection.get( nIndex ).booleanValue();
        }
        return false;
    }
    
    public int getLastSelected() {
        return m_nLastSelected;
    }
    
    public void clear() {
    	int size = m_selection.size();
    	for( int n=0; n<size; n++ )
    	{
    		m_selection.set( n, false );
    	}
        m_nLastSelected = -1;
    }

    // Manual test
    public static void main (String[] args) {
        
        // Expected output: indexes 2 and 3 print true and all others false; getLastSelected would
        // return 2.
        SelectionSet ss = new SelectionSet(2);
        
        ss.setSelected(3, true);
        ss.setSelected(2, true);
        
        for (int n=0; n<10; n++) {
            System.out.println("Index " + n + " " + ss.isSelected(n));
        }
    }
}
