package torrotor.implant;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.ui.ColorChooserDlg;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.panoramic.SplineModel;
import torrotor.res.ResImg3D;

/**
 * Implements a dialog with a table view of the current list of nerves. Allows selection, 
 * modification and deletion of a nerve.
 */
public final class NerveListDlg extends RxDialog implements ModelChangeListener {
	
	Frame m_DialogOwner; 			// the container that creates, opens and closes the dialog
	
	/**
	 * Used to call API change methods and to register as a listener for API change events.
	 */
	private PlanActionController m_Controller;
	
	private Hashtable<Integer, SplineModel> m_Nerves =
        new Hashtable<Integer, SplineModel>();
	
	ColorChooserDlg m_ColorDlg;
	NervePropertiesDlg m_NervePropDlg;	// used to view/change currently active nerve's properties
		
	JToggleButton m_PropButton;
	JButton m_DeleteButton;
	
	NerveTableModel m_NerveTableModel;
	JTable m_NerveTable;
	ListSelectionListener m_SelectionListener;
	
	private int m_CurrentId;
	
	JToggleButton m_Source;
	
	/**
	 * Creates a dialog which lists the nerves of the plan in a table.
	 * @param dialogOwner the dialog's container
	 * @param source	the JToggleButton triggering the opening of the dialog. Allows the dialog
	 * 					to fix its position with at a set offset from the trigger button.
	 * @param controller	the dialog's controller
	 */
	public NerveListDlg(Frame dialogOwner, Component source, PlanActionController controller) {
		super(dialogOwner, ResImg3D.L_NERVE_LIST, false, true);
		m_DialogOwner = dialogOwner;
		m_Source = (JToggleButton)source;
		m_Controller = controller;
		m_Controller.addModelChangeListener(this);
		
		createPanel();
		
		// set dialog position
		if( dialogOwner != null ){
			setLocationRelativeTo(dialogOwner);
		}else if( source != null ){
			Point pt = new Point(source.getLocationOnScreen());
			pt.y += getHeight()/2; // show under the source
			setLocation( pt );
		}
	}

	/**
	 * Does nothing, no helpfile.
	 */
	protected int getHelpCode() { return 0; }

	/**
	 * Closes the dialog.
	 */
	protected void onOK() {
		m_Source.setSelected(false);
		dispose();
	}

	/**
	 * Closes the dialog.
	 */
	protected void onCancel() {
		m_Source.setSelected(false);
		dispose();
	}

	/**
	 * Updates the table and its selection when the current nerve, the nerve list or
	 * the current zone changes.
	 * @param event event containing information on the change that occurred as well as what changed.
	 */
	public void modelChangePerformed(ModelChangeEvent event) {
		int id = event.getID();
		if(id == 7) {
			// current nerve changed
			PlanController plan = (PlanController)event.getSource();

			m_CurrentId = plan.getCurrentId();
			// The nerve id is boxed so it can be compared as a key of m_Nerves.
			Integer current = new Integer(m_CurrentId);

			if(m_Nerves.containsKey(current)) {
				int i = 0;

				// The row index is the position of the current id in the key enumeration. The
				// table rows are filled from elements() and the selection listener reads values(),
				// so all three must iterate the Hashtable in the same order for a row to map to
				// the right nerve.
				Enumeration e = m_Nerves.keys();
				while(e.hasMoreElements() && (!(current.equals(e.nextElement())))) i++;
				selectRow(i);
			} else {
				// The current id is not a listed nerve, so no row is shown as selected.
				selectRow(-1);
			}			
		} else if(id == 6) {
			// nerve list changed
	        PlanController plan = (PlanController)event.getSource();
	        // The dialog keeps the controller's table rather than a private list, so the row order
	        // comes from that table's iteration order.
	        m_Nerves = plan.getNerves();
	        
	        setValues(); 
	    } else if(id == 4) {
	    	// current zone changed
	    	PlanController plan = (PlanController)event.getSource();
	    	m_CurrentId = plan.getCurrentId();
	    	// The current zone is no nerve, so no row stays highlighted.
	    	m_NerveTable.clearSelection();
	    }	    
	}

	/**
	 * Fills the table from the list of nerves and selects the current nerve's row.
	 * Exceptions are caught and printed.
	 */
	public void setValues() {
		// Any exception while reading a nerve is printed and the table keeps its previous data.
		try {
			// Build the values for name, color, diameter.
			Object[][] tableData = new Object[m_Nerves.size()][3];
			int i = 0;
			int currentIndex = -1;
			Enumeration e = m_Nerves.elements();

			while(e.hasMoreElements()) {
				SplineModel nerve = (SplineModel)e.nextElement();
				tableData[i][0] = nerve.getName();
				tableData[i][1] = nerve.getColor();
				tableData[i][2] = new Double(nerve.getDiameter());

	            // The current nerve's row is remembered so the selection can be restored after the
	            // data is replaced. If no nerve matches, the index stays -1 and the selection is
	            // cleared.
	            if(nerve.getId() == m_CurrentId) currentIndex = i; 

				i++;
			}
			
			// setData fires a full data change, which drops the table's selection. Because of
			// that, the selection is reapplied after it.
			m_NerveTableModel.setData(tableData);
			selectRow(currentIndex);								
		} catch(Exception e){
			e.printStackTrace(System.out);
		}
	}

    /**
     * Selects the given row without notifying the selection listener, or clears the selection.
     * @param index the row number to select, -1 for none
     */
    private void selectRow(int index) {
        ListSelectionModel rowSM = m_NerveTable.getSelectionModel();
        // The listener is detached so a selection made by code does not call activateObject and
        // send a change event back into this dialog.
        rowSM.removeListSelectionListener(m_SelectionListener);
        if(index != -1) m_NerveTable.setRowSelectionInterval(index, index);
        else { 
            m_NerveTable.clearSelection();
        }
        // The listener is reattached even when the selection is cleared.
        rowSM.addListSelectionListener(m_SelectionListener);
	}
        
    /**
     * Creates the visual components of the dialog.
     */
	private void createPanel() {
		Container contentPane = this.getContentPane();
	
		// build base panel
		JPanel basePanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
		
        
        // create nerve table
		m_NerveTable = new JTable();
        
        m_NerveTableModel = new NerveTableModel();
        m_NerveTable.setModel(m_NerveTableModel);
        m_NerveTable.setPreferredScrollableViewportSize(new Dimension(300, 70));
        m_NerveTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);       
        m_NerveTable.setColumnSelectionAllowed(false);
        m_NerveTable.setRowSelectionAllowed(true);
        
        // handle changing nerve selection
        m_SelectionListener = new ListSelectionListener() {
        	public void valueChanged(ListSelectionEvent e) {
                // Ignore extra messages.
                if (e.getValueIsAdjusting()) return;

                ListSelectionModel lsm = (ListSelectionModel)e.getSource();
                if (!lsm.isSelectionEmpty()) {
                    // Selected row.
                    int selectedRow = lsm.getMinSelectionIndex();
                    
                    // values() is expected to iterate in the same order as elements() used in
                    // setValues, so the row number indexes the right nerve.
                    Object[] nerves = m_Nerves.values().toArray();
                    SplineModel nerve = (SplineModel)nerves[selectedRow];
                    
                    m_Controller.activateObject(nerve.getId());
                }
            }
        };
        ListSelectionModel rowSM = m_NerveTable.getSelectionModel();
        rowSM.addListSelectionListener(m_SelectionListener);

        JScrollPane scrollPane = new JScrollPane(m_NerveTable);
        
        // set renderer for color cells
        m_NerveTable.setDefaultRenderer(Color.class, new ColorRenderer(true));
        	
		basePanel.add(scrollPane);
		basePanel.add(PanelFactory.createSeparatorY());
				
		JPanel buttonPanel = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );

        
		// button to edit the selected nerve
		m_PropButton = new JToggleButton(ResImg.L_PROPERTIES);
		m_PropButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
		m_PropButton.addActionListener(
			new ActionListener() {				
				public void actionPerformed( ActionEvent e )
				{
					System.out.println("NerveProperties button "+m_PropButton.isSelected());					
					// show properties dialog
					m_NervePropDlg.setValues();
					m_NervePropDlg.setVisible( true );
				}
			}
		);				
		// The properties dialog is created once and reused. The toggle button is passed so that
		// dialog can unselect it on close.
		m_NervePropDlg = new NervePropertiesDlg(m_DialogOwner, m_PropButton, m_Controller);
		buttonPanel.add(m_PropButton);
		buttonPanel.add(PanelFactory.createFillerX());
		
    	// button to delete the selected nerve
		m_DeleteButton = new JButton(ResImg.L_DELETE);
		m_DeleteButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
		m_DeleteButton.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The current nerve is deleted first and nerve drawing is switched off after.
					// The table is refreshed when the controller reports the list change.
					m_Controller.deleteCurrentNerve();
                    m_Controller.setNerveDrawing(false);
				}
			}
		);
		buttonPanel.add(m_DeleteButton);
		
		// scale buttons
		JComponent components[] = {m_PropButton, m_DeleteButton};
		LayoutTools.makeSameSize(components, (short) 4);
		buttonPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);
		basePanel.add(buttonPanel);
		
    	contentPane.add(basePanel);
    	addOkCancelPanel();
    	// Only a Close button is shown. OK and Cancel both just dispose the dialog.
    	m_ButtonOK.setVisible(false);
    	m_ButtonCancel.setText(ResImg.L_CLOSE);
    	pack();
		
    	// widen the dialog so that the whole title fits
		String title = this.getTitle();
		// getGraphics needs a displayable component, which pack just before this line makes the
		// content pane.
		Graphics g = contentPane.getGraphics();
		FontMetrics fm = g.getFontMetrics();
		Rectangle2D r2d = fm.getStringBounds(title, g);
		// The 28 pixels add room beyond the title text. For example, a 250 px title gives w = 278,
		// and the content pane is widened only if it is narrower than that.
		int w = (int)r2d.getWidth() + 28;
		int width = contentPane.getWidth();
		if(w > width) {
			// The dialog is made resizable only for the moment its size is forced, then fixed
			// again.
			setResizable(true);
			Dimension d = contentPane.getMinimumSize();
			contentPane.setMinimumSize(new Dimension(w, d.height));
			contentPane.setMaximumSize(new Dimension(w, d.height));
			contentPane.setPreferredSize(new Dimension(w, d.height));
			contentPane.setSize(new Dimension(w, d.height));
			setResizable(false);
		}
		pack();		
	}
	
	/**
	 * Inner class holding the table data: name, color and diameter of each nerve.
	 */
	class NerveTableModel extends AbstractTableModel {
        private String[] columnNames = {ResImg.L_NAME,
									    ResImg.L_COLOR,
                                        ResImg.L_DIAMETER};

		private Object[][] m_Data = new Object[0][3];
		
		public void setData(Object[][] data) {
			m_Data = data;
			fireTableDataChanged();
		}
        
        public int getColumnCount() {
            return columnNames.length;
        }
        
        public int getRowCount() {
            return m_Data.length;
        }
        
        public String getColumnName(int col) {
            return columnNames[col];
        }
        
        public Object getValueAt(int row, int col) {
            return m_Data[row][col];
        }
        
        /*
         * JTable uses this method to determine the default renderer/ editor for each cell.
         * If we didn't implement this method, then the Default cell is displayed as a string.
         */
        public Class getColumnClass(int c) {
            // The class is taken from row 0; with no rows it is Object.
            if (getRowCount() == 0) return Object.class;
            Object value = getValueAt(0, c);
            return ( value == null )? Object.class: value.getClass();
        }
        
        public boolean isCellEditable(int row, int col) {
            // All cells are read-only. Changes go through the controller and the properties
            // dialog.
            return false;
        }

        public void setValueAt(Object value, int row, int col) {
            m_Data[row][col] = value;
            fireTableCellUpdated(row, col);
        }

    }

	/**
	 * Inner class to render the cells. The colored cell contains the color value as a tooltip.
	 */
	class ColorRenderer extends JLabel implements TableCellRenderer {
        Border unselectedBorder = null;
        Border selectedBorder = null;
        
        boolean isBordered = true;
        
        public ColorRenderer(boolean isBordered) {
            this.isBordered = isBordered;
            // A JLabel is transparent by default, so the background color would not paint without
            // this.
            setOpaque(true); // MUST do this for background to show up.
        }
        
        public Component getTableCellRendererComponent(JTable table,
                                                       Object color,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column) {
            Color newColor = (Color)color;
            setBackground(newColor);
            if(isBordered) {
                if(isSelected) {
                    if(selectedBorder == null) {
                        // The selected and unselected borders are built once on first use and then
                        // reused.
                        selectedBorder = BorderFactory.createMatteBorder(2,5,2,5,
                                                         table.getSelectionBackground());
                    }
                    setBorder(selectedBorder);
                } else {
                    if(unselectedBorder == null) {
                        unselectedBorder = BorderFactory.createMatteBorder(2,5,2,5,
                                                      table.getBackground());
                    }
                    setBorder(unselectedBorder);
                }
            }

            // The cell value must be a non-null Color, because its RGB parts are read for the
            // tooltip.
            setToolTipText(ResImg.L_RGB_VALUE + ": " + newColor.getRed() + ", " + newColor.getGreen() + ", " + newColor.getBlue());
            return this;
        }
    }
}
