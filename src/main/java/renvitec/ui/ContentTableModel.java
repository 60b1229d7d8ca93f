/*
 * Table model for three columns per row: a label taken from ImgPrintEditor.item_strings by the
 * index stored in m_Contents, a free text from m_CustomStrings, and a yes/no break flag from
 * m_Breaks. All three arrays are shared by reference and indexed by row, and m_Contents alone sets
 * the row count.
 */
package renvitec.ui;

import javax.swing.table.AbstractTableModel;

import ralradex.res.RxText;

public class ContentTableModel extends AbstractTableModel{
	int[] m_Contents;
	boolean[] m_Breaks;
	String[] m_CustomStrings;
	public ContentTableModel(int[] contents, boolean[] breaks, String[] customstrings){
		m_Contents = contents;
		m_Breaks = breaks;
		m_CustomStrings = customstrings;
	}

	public int getRowCount() {
		if(m_Contents == null)
			return 0;
		return m_Contents.length;
	}
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return true;
	}

	public String getColumnName(int col) {
    	if(col == 0)
    		return "Label";
		if(col == 1)
				return "Text";
		if(col == 2)
			return "LB";
		return "-";
    }

	public int getColumnCount() {
		return 3;
	}
	/**
	 * A label matches when it equals the localized or English string at the same index; that index
	 * is stored, and indices 3–7, 17, 26 and 27 also overwrite the text with a unit, e.g. index 4
	 * gives "mA". Unmatched labels change nothing.
	 */
	public void setValueAt(Object aValue,int rowIndex,int columnIndex){
		try{
			if(columnIndex == 0){
				for (int i = 0; i < ImgPrintEditor.item_strings.length; i++) {
					if (aValue.toString().equals(ImgPrintEditor.item_strings[i]) || 
					aValue.toString().equals(ImgPrintEditor.english_item_strings[i])){
						m_Contents[rowIndex] = i;
						if(i == 3)
							m_CustomStrings[rowIndex] = "kV";
						if(i == 4)
							m_CustomStrings[rowIndex] = "mA";
						if(i == 5)
							m_CustomStrings[rowIndex] = "s";
						if(i == 6)
							m_CustomStrings[rowIndex] = "mGy\u00D7cm\u00B2";
						if(i == 7)
							m_CustomStrings[rowIndex] = "%";
						if(i == 17)
							m_CustomStrings[rowIndex] = "mm";
						if(i == 26)
							m_CustomStrings[rowIndex] = "mm";
						if(i == 27)
							m_CustomStrings[rowIndex] = "mm";
						break;
					}
				}
			}
			if(columnIndex == 1){
				m_CustomStrings[rowIndex] = new String(aValue.toString());
			}
			fireTableDataChanged();
		}
		catch(Throwable t){
			t.printStackTrace(System.out);
		}
	} 
	public Object getValueAt(int row, int column) {
		if(column == 0){
			return ImgPrintEditor.item_strings[m_Contents[row]];
		}
		if(column == 1){
			return m_CustomStrings[row] == null?null:m_CustomStrings[row];
		}
		if(column == 2){
			return (m_Breaks[row] ? RxText.L_YES : RxText.L_NO);
		}
		return "" + row +":" + column;
	}
	
	
}
