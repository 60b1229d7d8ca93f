/*
 * Extends JTable so that, for an RxTableModel, it builds its columns from the model's column
 * descriptions, renders rows striped in a light or dark palette, and sorts when a header is
 * clicked. A header click goes through ColumnListener: it updates the model's sort column or
 * direction, refreshes the header icons, calls sortData, and then fires a full table-changed
 * event. The row helpers change m_model first and then call onTableChanged, because the model's
 * shown mutators fire no events of their own. Only one row can be selected at a time.
 */
package belsatec.uikit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.AbstractList;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;
import cyrerex.datatips.DataTipManager;

public class RxTable extends JTable {
	/**
	 * Set only when the model is an RxTableModel; for any other TableModel it stays null, and
	 * onTableChanged and the header listener then do nothing.
	 */
	protected RxTableModel m_model;
	/**
	 * Sum of the model's column widths, collected in init.
	 */
	protected int m_nWidth = 0;
	
	/**
	 * Switches the default renderer to the dark palette; it is read at render time, so a change
	 * shows on the next repaint.
	 */
	public boolean m_Black = false;

	private RxTable()
	{
	  super();
	}
	
	/**
	 * A plain TableModel keeps JTable's auto-created columns and is registered for data tips.
	 */
	public RxTable(TableModel model) 
	{
		super();
		init(model,true);
	}

	public RxTable(RxTableModel model) 
	{
		this(model,true);
	}
	
	public RxTable(RxTableModel model, boolean datatips) 
	{
		super();
		
		init(model,datatips);
	}
	
	private void init(TableModel model, boolean datatips) {
		
		if( model instanceof RxTableModel ) {
			m_model = (RxTableModel)model;
		}
		
		m_nWidth = 0;
		
		setRowHeight(RomexisLookAndFeel.getFontSize()+4);
		
		if(model instanceof RxTableModel) {
			// Turned off before setModel so that JTable does not create columns of its own; the
			// columns added from ColumnData below are then the only ones.
			this.setAutoCreateColumnsFromModel(false);
		}
		
		this.setModel(model);
		
		if(datatips)
			DataTipManager.get().register(this);
		
		if(model instanceof RxTableModel) {
			RxTableModel.ColumnData[] columns = m_model.getColumns();
			for (int k = 0; k < m_model.getColumnCount(); k++)
			{ 
				m_nWidth += columns[k].getWidth();
				// Each column maps to model index k and gets the centered header renderer, which
				// ColumnListener later casts to JLabel to set the sort icon.
				TableColumn column = new TableColumn(k, columns[k].getWidth());
				column.setHeaderRenderer(createDefaultRenderer());
				this.addColumn(column);
		  }
		}
		
		JTableHeader header = getTableHeader();
		header.setUpdateTableInRealTime(true);
		header.addMouseListener(new ColumnListener());
		header.setReorderingAllowed(false);
		this.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		this.onTableChanged();
		this.setShowGrid(false);
		this.setSelectionBackground(new Color(81,129,209));
		
		this.setSelectionForeground(Color.WHITE);

		this.setIntercellSpacing(new Dimension(0,0));
		// Replaces the row height set near the top of init.
		this.setRowHeight(RomexisLookAndFeel.getFont().getSize()+6);
		
		// Cells with no more specific renderer are styled by setLabelStyle, using m_Black as it is
		// at render time.
		this.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
			
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value,
					boolean isSelected, boolean hasFocus, int row, int column) {
				
				Component o = super.getTableCellRendererComponent(table, value,
						isSelected, hasFocus, row, column);
				if(o instanceof JLabel)
					setLabelStyle(table,(JLabel)o, isSelected, hasFocus, row, column, m_Black );
				return o;
			}
			
			
		}
		);
	}
	
	/**
	 * Sets the same renderer on every column currently in the column model; columns added later
	 * keep their own renderer.
	 */
	public void setCellRenderer(TableCellRenderer renderer) {
		TableColumnModel model = this.getColumnModel();
		TableColumn column;
		int i=0;
		while(i<model.getColumnCount()){
			column = model.getColumn(i);
			column.setCellRenderer(renderer);
			i++;
		}
	}
	
	/**
	 * Static so other renderers can reuse it. Unselected rows alternate by row parity: even rows
	 * are white (dark gray in black mode) and odd rows use the table-background constant (black).
	 * Black mode also makes the font bold.
	 */
	public static void setLabelStyle(JTable table, JLabel l, boolean isSelected, boolean hasFocus, int row, int column, boolean black) {
		Color nonSelectedTextFGColor = black?Color.WHITE:Color.BLACK;
		Color nonSelectedEvenBGColor = black?Color.DARK_GRAY.darker():Color.WHITE;
		Color nonSelectedOddBGColor = black?Color.BLACK:LAFConstants.TABLE_BACKGROUND;
		

		Color selectedTextFGColor = black?Color.BLACK:Color.WHITE;
		Color selectedTextBGColor = black?Color.LIGHT_GRAY:new Color(81,129,209);

		Color outerBorderSelected =  black?Color.GRAY:new Color(51,99,179);
		Color outerBorderNonSelected = black?Color.GRAY:new Color(220,220,220);

		Color outerBorderUpperSelected =  black?Color.DARK_GRAY:new Color(101,149,229);
		
		
		if(black){
			if(!l.getFont().isBold())
				l.setFont(l.getFont().deriveFont(Font.BOLD));
		}
		
		
		
		
		if( !isSelected ) {
			l.setForeground(nonSelectedTextFGColor);
			if( row % 2 == 0 ) {
				l.setBackground(nonSelectedEvenBGColor);
			} else {
				l.setBackground(nonSelectedOddBGColor);
			}
		} else {
			l.setForeground(selectedTextFGColor);
			l.setBackground(selectedTextBGColor);
		}
		
		
		Border outer = null;
		Border inner = null;

	
		// Each cell gets a 1-pixel right divider and 2 pixels of padding on each side; the last
		// column skips the divider.
		outer = BorderFactory.createMatteBorder(0, 0, 0, 1, isSelected?outerBorderSelected:outerBorderNonSelected);
		inner = BorderFactory.createEmptyBorder(0, 2, 0, 2);
		
		Border outer2 = null;

		// A selected row gets a 1-pixel top line when the row above it is also selected. With rows
		// 3 and 4 selected, row 4 gets the line and row 3 does not.
		if( isSelected ) {
			if( row > 0 ) {
				int[] sel = table.getSelectedRows();
				boolean uppersel = false;
				for( int r : sel ) {
					if( r == (row-1) ) {
						uppersel = true;
						break;
					}
				}

				if( uppersel ) {
					outer2 = BorderFactory.createMatteBorder(1, 0, 0, 0, outerBorderUpperSelected);
				}
			}
		} 
		
		if(column == table.getColumnCount() - 1){
			if( outer2 == null ) {

				l.setBorder(inner);
			} else {
				l.setBorder(BorderFactory.createCompoundBorder(outer2, inner));
			}
		} else {

			if( outer2 == null ) {
				l.setBorder(BorderFactory.createCompoundBorder(outer,inner));
			} else {
				Border compo = BorderFactory.createCompoundBorder(outer2, outer);
				l.setBorder(BorderFactory.createCompoundBorder(compo, inner));
			
			}
		}
		
	}

	public void resetTable() 
	{
		m_model.resetData();
		onTableChanged();
	}
	
	/**
	 * A null list still reaches the model, but setModel and the change event are applied only for
	 * a non-null list.
	 */
	public void setTableData(AbstractList data) {
		m_model.setData(data);
		if(data!=null){
			this.setModel(m_model);
			this.onTableChanged();
		}
	}
	
	/**
	 * Selects the last row, which is the new one when the model accepted it; RxTableModel.addRow
	 * ignores a null row or a missing list.
	 */
	public void addRow(Object ob) {
		m_model.addRow(ob);
		this.onTableChanged();
		int nRows = this.getRowCount(); 
		ListSelectionModel lsm = this.getSelectionModel();
		lsm.setSelectionInterval(nRows-1, nRows-1);
	}
	
	/**
	 * The selection is cleared only when the model reports that it removed the row.
	 */
	public void removeRow(Object ob) {
		if(m_model.removeRow(ob)){
			this.onTableChanged();
			ListSelectionModel lsm = this.getSelectionModel();
			lsm.setSelectionInterval(-1, -1);
		}
	}
		
	public void onTableChanged()
	{
		if (m_model != null) {
		  // An event carrying only its source means all rows changed, so the whole table is
		  // refreshed; the columns are kept.
		  TableModelEvent ev = new TableModelEvent(m_model);
		  this.tableChanged(ev);
		}	
	}

	public RxTableModel getTableModel() {
		return m_model;
	}
	
	/**
	 * Builds a centered header label that takes the header's colors and the look-and-feel's header
	 * cell border.
	 */
	protected TableCellRenderer createDefaultRenderer() 
	{
	  DefaultTableCellRenderer label = new DefaultTableCellRenderer() 
	  {
		  @Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
			        int column) 
		  {
	      if (table != null) 
	      {
	        JTableHeader header = table.getTableHeader();
	        if (header != null) 
	        {
	          setForeground(header.getForeground());
	          setBackground(header.getBackground());
	        }
	      }
	      setText((value == null) ? "" : value.toString());
	      
	      // set up custom border
	      Border border = UIManager.getBorder( "TableHeader.cellBorder" );
	      setBorder( border );
	      
	      return this;
	    }
	  };
	  label.setHorizontalAlignment(SwingConstants.CENTER);
	  return label;
	}

	/**
	 * Clicking the current sort column flips the direction; clicking another column makes it the
	 * sort column and keeps the current direction.
	 */
	class ColumnListener extends MouseAdapter {
	  
		@Override
		public void mouseClicked(MouseEvent e) 
		{
			if( m_model!=null ) {

				// Sorting is skipped with fewer than two rows.
				if(m_model.getRowCount()<2) // nothing to sort with fewer than two rows
					return;
			} else {
				return;
			}
		
			TableColumnModel colModel = getColumnModel();
			// Turns the click's x position into a view column, or -1 when the click falls outside
			// every column.
			int columnModelIndex = colModel.getColumnIndexAtX(e.getX());
			if (columnModelIndex < 0)
				return;
			int modelIndex = colModel.getColumn(columnModelIndex).getModelIndex();
			
			if (modelIndex < 0)
				return;
			if (m_model.getSortCol()==modelIndex) 
				m_model.toggleSortAsc();
			else
				m_model.setSortCol(modelIndex);
		  
			for (int i=0; i<m_model.getColumnCount(); i++) 
			{
				TableColumn column = colModel.getColumn(i);
				int index = column.getModelIndex();
				// Relies on each header renderer being the JLabel from createDefaultRenderer,
				// which holds for the columns built in init; only the sort column gets an icon.
				JLabel renderer = (JLabel)column.getHeaderRenderer();
				renderer.setIcon(m_model.getColumnIcon(index));
			}
			getTableHeader().repaint();

			// Sorts after the icons are updated, then fires a full change event so the table
			// redraws the reordered rows.
			m_model.sortData();
			tableChanged(new TableModelEvent(m_model));
			repaint();
		}
	}
}
