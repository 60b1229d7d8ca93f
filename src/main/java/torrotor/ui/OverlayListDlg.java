/*
 * Shows the overlays that the ImageController holds for one cube orientation in a five-column
 * table: name, color, transparency, type and enabled. From the table the user can toggle, edit or
 * delete overlays. Each change goes to the controller and the rendering panel, and then setValues
 * rebuilds the table rows from m_Overlays. The properties dialog opens from the toggle button and
 * reports back through createComplete and modifyComplete. m_OverlayBeforeMods holds the selected
 * overlay as it was before editing, so the renderer can be reset to it, while m_OverlayToShow
 * holds a working copy.
 */
package torrotor.ui;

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
import java.rmi.RemoteException;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.ui.ColorChooserDlg;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import ralradex.tools.RxLogWriter;

import torrotor.module.ImageController;
import torrotor.res.ResImg3D;

import sellemex.typesg.Overlay;

@SuppressWarnings("serial")
public final class OverlayListDlg extends RxDialog implements IOverlaySetup {

	Frame m_DialogOwner;
	/**
	 * Replaced in the constructor by the controller's list for the orientation. setValues builds
	 * table row i from element i, so after a refresh a selected row index also indexes this list.
	 */
	private LinkedList<Overlay> m_Overlays = new LinkedList<Overlay>();
	private ImageController m_Controller;
	private CubeOrientation m_Orientation;
	private AbstractRenderingPanel m_RendererPanel;
	ColorChooserDlg m_ColorDlg;
	OverlayPropertiesDlg m_OverlayPropDlg;
	JButton m_AddButton;
	JToggleButton m_PropButton;
	JButton m_DeleteButton;
	OverlayTableModel m_OverlayTableModel;
	JTable m_OverlayTable;
	JToggleButton m_Source;
	private CheckBoxAction m_CheckBoxAction = new CheckBoxAction();
	private ListSelectionListener m_SelectionListener;
	/**
	 * Overlay ID whose row setValues reselects after a rebuild; if no overlay has this ID, row 0
	 * is selected.
	 */
	private int m_CurrentId;
	private Overlay m_OverlayBeforeMods;	
	private Overlay m_OverlayToShow;
	
	/**
	 * Index 0 is the threshold label and index 1 the 3D photo label; setValues picks index 1 only
	 * for type 1.
	 */
	public static final String[] m_TYPES = {ResImg3D.L_THRESHOLD, ResImg3D.L_3D_PHOTO};

	public OverlayListDlg(Frame dialogOwner, Component source,
						  ImageController controller, AbstractRenderingPanel rendererPanel,
						  CubeOrientation orientation) {
		super(dialogOwner, ResImg3D.L_OVERLAY, false, true);
		m_DialogOwner = dialogOwner;
		// The source must be a JToggleButton or null; any other component fails this cast.
		m_Source = (JToggleButton)source;
		m_Controller = controller;
		m_RendererPanel = rendererPanel;
		m_Orientation = orientation;
		m_Overlays = m_Controller.getOverlays(orientation);
		// createPanel must run before setValues, because setValues writes into m_OverlayTable and
		// its model, which createPanel creates.
		createPanel();		
		setValues();
		if (dialogOwner != null)
			setLocationRelativeTo(dialogOwner);
		else {
			// With no owner, the dialog is placed at the source's screen position and moved down
			// by half its own height; the height is already known because createPanel packed the
			// dialog.
			if (source != null) {
				Point pt = new Point(source.getLocationOnScreen());
				pt.y += this.getHeight() / 2;
				this.setLocation(pt);
			}
		}
	}

	@Override
	protected void onOK() {
		// onOK and onCancel act the same: close the properties dialog, release the toggle button
		// that opened this dialog, then dispose.
		if(m_OverlayPropDlg != null)
			m_OverlayPropDlg.dispose();
		if(m_Source != null)
			m_Source.setSelected(false);
		dispose();
	}

	@Override
	protected int getHelpCode() {		
		return 0;
	}

	@Override
	protected void onCancel() {
		if(m_OverlayPropDlg != null)
			m_OverlayPropDlg.dispose();
		if(m_Source != null)
			m_Source.setSelected(false);
		dispose();
	}

	/**
	 * Type 1 overlays get color 0x00FFFFFF before they are stored. The controller's returned
	 * overlay replaces the argument; if addOverlay throws, the argument itself is added. Then the
	 * table is rebuilt, the column editors are reinstalled and the overlay is drawn.
	 */
	public void createComplete(Overlay overlay) {
		if (overlay != null && overlay.getType() == 1)
			overlay.setColor(0x00FFFFFF);
		try {
			overlay = m_Controller.addOverlay(overlay);
		} catch (RemoteException ex) {
		} catch (Exception ex) {
		}
		m_Overlays.add(overlay);
		setValues();
		m_OverlayTableModel.fireTableStructureChanged();
		if(m_RendererPanel != null)
			m_RendererPanel.addOverlay(overlay, true);		
	}

	/**
	 * When the properties toggle is down, it is released first and the renderer is reset to the
	 * pre-edit overlay.
	 */
	public void modifyComplete(Overlay overlay) {	
		if (m_PropButton != null && m_PropButton.isSelected()) {
			m_PropButton.setSelected(false);
			if(m_RendererPanel != null && m_OverlayBeforeMods != null) {				
				m_RendererPanel.updateOverlay(m_OverlayBeforeMods, true);
			}
		}	

		if (overlay == null)
			return;
		try {				
			Overlay ol=null;
			// Matches by overlay ID, and the last match wins. With no match the method returns
			// before any refresh.
			for (int i=0; i<m_Overlays.size(); i++)
				if (m_Overlays.get(i).getOverlayID() == overlay.getOverlayID())
					ol=m_Overlays.get(i);				

			if (ol == null)  {
				return;
			}
			// The controller receives both the old and the new version. The new object then takes
			// the old one's list index, so the row order stays unchanged.
			m_Controller.updateOverlay(m_OverlayBeforeMods, overlay);
			int index=m_Overlays.indexOf(ol);
			if (index >= 0) {
				m_Overlays.remove(ol);
				m_Overlays.add(index, overlay);
			}
		} catch (Exception ex) {
			// On failure the error is logged and shown, but the table is still rebuilt and the
			// renderer still gets the new overlay.
			String msg = ResBase.E_FAILED_TO_UPDATE_DB + "\n" + ex;
			RxLogWriter.writeLogMsg(msg, true);
			JOptionPane.showMessageDialog(this, msg, ResImg3D.L_OVERLAY, JOptionPane.ERROR_MESSAGE);
		}
		setValues();
		m_OverlayTableModel.fireTableStructureChanged();
		if(m_RendererPanel != null)		
			m_RendererPanel.updateOverlay(overlay, true);		
	}

	public void setValues() {
		try {
			// The five columns follow OverlayTableModel.columnNames in order.
			Object tableData[][] = new Object[m_Overlays.size()][5];
			int currentIndex = 0;			
			for (int i=0; i<m_Overlays.size(); i++) {				
				tableData[i][0] = (Object)m_Overlays.get(i);
				tableData[i][1] = (Object) new Color(m_Overlays.get(i).getColor());
				// Transparency is stored as a fraction; for example, 0.25 becomes "25.0 %".
				tableData[i][2] = (Object) new String(String.valueOf(m_Overlays.get(i).getTransparency()*100.0)+" %");
				// A threshold overlay drawn as an outline has type 3; only type 1 is a 3D photo.
				tableData[i][3] = (Object) m_TYPES[m_Overlays.get(i).getType() == 1 ? 1 : 0].toUpperCase();
				// Any positive enabled value shows as checked.
				tableData[i][4] = (Object) new Boolean(m_Overlays.get(i).getEnabled()>0);                      
				if (m_Overlays.get(i).getOverlayID() == m_CurrentId)
					currentIndex = i;
			}
			// A JTable that rebuilds its columns loses custom editors and renderers, so they are
			// set here and again in the model's fireTableStructureChanged.
			m_OverlayTable.getColumnModel().getColumn(4).setCellEditor(new CheckBoxCellEditor());
			m_OverlayTable.getColumnModel().getColumn(2).setCellRenderer(new PercentRenderer());
			m_OverlayTableModel.setData(tableData);
			selectRow(currentIndex);
		} catch (Exception e) {
		  e.printStackTrace(); 
		}		
		
	}
	/**
	 * Runs when the column 4 checkbox is clicked. It sets the enabled flag on the selected row's
	 * overlay, which is the same object held in m_Overlays, and passes a copy to modifyComplete to
	 * be stored. modifyComplete releases the properties toggle, so the toggle is pressed again
	 * here if the properties dialog is still visible. In that case the renderer shows the working
	 * copy, whose flag was synced just before; otherwise it shows the overlay itself.
	 */
	private class CheckBoxAction extends AbstractAction {	
		public void actionPerformed(ActionEvent ae) {
			if(ae != null) 
				if(ae.getSource() != null)
					if(ae.getSource()  instanceof JCheckBox) {
						JCheckBox cb = (JCheckBox)ae.getSource();
						if(m_OverlayTable.getSelectedRow()>=0) {
							Overlay overlay = (Overlay) m_OverlayTable.getModel().getValueAt(m_OverlayTable.getSelectedRow(), 0);		 					
							overlay.setEnabled(cb.isSelected()? 1 : 0);
							if(m_OverlayToShow != null && m_OverlayToShow.getOverlayID() == overlay.getOverlayID())
								m_OverlayToShow.setEnabled(overlay.getEnabled());
							
							 m_OverlayBeforeMods = overlay;
							 Overlay overlayToModify = new Overlay(overlay);							 
							 modifyComplete(overlayToModify);
							 if(m_PropButton != null && m_OverlayPropDlg != null && m_OverlayPropDlg.isVisible())
								 m_PropButton.setSelected(true);							 
							if(m_RendererPanel != null) {
								if(m_OverlayPropDlg != null && m_OverlayPropDlg.isVisible()) {								
									if(m_OverlayToShow != null)
										m_RendererPanel.updateOverlay(m_OverlayToShow, true);
								}
								else
									m_RendererPanel.updateOverlay(overlay, true);								  		
							}							
						}
					}
		}
	}		
	
	
	/**
	 * The listener is detached so that a selection made in code does not run the selection
	 * handler, which would reset m_OverlayBeforeMods and redraw the renderer. An index out of
	 * range, such as 0 on an empty table, throws inside setRowSelectionInterval; the exception is
	 * swallowed and the selection is left unchanged.
	 */
	private void selectRow(int index) {		
		ListSelectionModel rowSM = m_OverlayTable.getSelectionModel();
		rowSM.removeListSelectionListener(m_SelectionListener);
		if(index!= -1)
			try { m_OverlayTable.setRowSelectionInterval(index, index); } catch (Exception ex) {}
		else
			m_OverlayTable.clearSelection();
		rowSM.addListSelectionListener(m_SelectionListener);
	}		

	private void createPanel() {
		Container contentPane = this.getContentPane();
		JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS); 
		
		m_OverlayTable = new JTable();
		m_OverlayTableModel = new OverlayTableModel();
		m_OverlayTable.setModel(m_OverlayTableModel);	
		m_OverlayTable.setPreferredScrollableViewportSize(new Dimension(400, 70));
		m_OverlayTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_OverlayTable.setColumnSelectionAllowed(false);
		m_OverlayTable.setRowSelectionAllowed(true);	
		// Ignores events while the selection is still adjusting. On a new selection with the
		// properties dialog open, the renderer is first reset to the previous pre-edit overlay.
		// Then the new row's overlay and a fresh copy of it are recorded.
		m_SelectionListener = new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (e.getValueIsAdjusting())
					return;
				ListSelectionModel lsm=(ListSelectionModel)e.getSource();
				if (!lsm.isSelectionEmpty()) {
					int selectedRow = lsm.getMinSelectionIndex();
					
					// restore the unmodified overlay of the previous selection
					if(m_OverlayPropDlg != null && m_OverlayPropDlg.isVisible()) {
						if(m_RendererPanel!=null && m_OverlayBeforeMods != null) 
							m_RendererPanel.updateOverlay(m_OverlayBeforeMods, true);
					}
					Overlay overlay = (Overlay) m_OverlayTable.getModel().getValueAt(selectedRow, 0);
					m_OverlayBeforeMods = overlay;
					m_OverlayToShow = new Overlay(overlay);
					if(m_OverlayPropDlg != null) 
						;
			}
		}};
		ListSelectionModel rowSM = m_OverlayTable.getSelectionModel();         
		rowSM.addListSelectionListener(m_SelectionListener);		
		JScrollPane scrollPane = new JScrollPane(m_OverlayTable);		
		// getColumnClass reports the class of the row-0 value, so these default renderers apply to
		// the name and color columns.
		m_OverlayTable.setDefaultRenderer(Overlay.class, new OverlayRenderer());
		m_OverlayTable.setDefaultRenderer(Color.class,new ColorRenderer(true));				
		basePanel.add(scrollPane);		
		
		basePanel.add(PanelFactory.createSeparatorY());		
		JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_AddButton = new JButton(ResImg3D.L_ADD);
		m_AddButton.setAlignmentX(JButton.RIGHT_ALIGNMENT);
		m_AddButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {				
				if(m_PropButton != null && m_PropButton.isSelected()) return;
			}
		});
		buttonPanel.add(m_AddButton);
		buttonPanel.add(PanelFactory.createFillerX());
		m_PropButton = new JToggleButton(ResImg.L_PROPERTIES);
		m_PropButton.setAlignmentX(JButton.RIGHT_ALIGNMENT);
		// Releasing the toggle disposes the properties dialog. Pressing it with a row selected
		// records that row's overlay and a copy of it, creates the properties dialog once and
		// reuses it later, then refreshes and shows it. Pressing it with no row selected releases
		// it again.
		m_PropButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			
				if(m_PropButton != null && !m_PropButton.isSelected() && m_OverlayPropDlg != null) {
					m_OverlayPropDlg.dispose();					
					return;
				}				
			
				if(m_OverlayTable.getSelectedRow()>=0) {					 
					 m_OverlayBeforeMods = (Overlay) m_OverlayTable.getModel().getValueAt(m_OverlayTable.getSelectedRow(), 0);
					 m_OverlayToShow= new Overlay(m_OverlayBeforeMods);
					 if(m_OverlayPropDlg == null) 
						 m_OverlayPropDlg = new OverlayPropertiesDlg(m_DialogOwner, m_PropButton, m_Controller.getImagingProxy(),
								 m_Controller.getModule().m_VoxelCube.getCImage(), m_Controller.getModule().m_CPatient,
								 m_Controller, m_RendererPanel, m_Orientation, false, null);
					 m_OverlayPropDlg.setValues();				
					 m_OverlayPropDlg.setVisible(true);
				}
				else {					
					 if(m_PropButton!= null && m_PropButton.isSelected()) m_PropButton.setSelected(false);
				}				
			}
		});
		buttonPanel.add(m_PropButton);
		buttonPanel.add(PanelFactory.createFillerX());
        m_DeleteButton = new JButton(ResImg.L_DELETE);
        m_DeleteButton.setAlignmentX(JButton.RIGHT_ALIGNMENT);
        // The overlay is removed from the renderer, the list and the controller, in that order,
        // and the table is then rebuilt.
        m_DeleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				 if(m_OverlayTable.getSelectedRow()>=0) {					 
					 Overlay overlayToDelete = (Overlay) m_OverlayTable.getModel().getValueAt(m_OverlayTable.getSelectedRow(), 0);
					 if(m_RendererPanel != null)
						 m_RendererPanel.deleteOverlay(overlayToDelete, true);
					 m_Overlays.remove(overlayToDelete);
                    
					 m_Controller.deleteOverlay(overlayToDelete);					
					 overlayToDelete = null;
					 setValues();
					 m_OverlayTableModel.fireTableStructureChanged();
				 }
			}
		});		
		
		buttonPanel.add(m_DeleteButton);
		JComponent[] components={m_PropButton, m_DeleteButton};
		// Only the properties and delete buttons are made the same size.
		LayoutTools.makeSameSize(components, (short) 4);
		buttonPanel.setAlignmentX(RIGHT_ALIGNMENT);
		basePanel.add(buttonPanel);
		contentPane.add(basePanel);
		addOkCancelPanel();
		// With OK hidden, Cancel serves as the Close button and runs onCancel.
		m_ButtonOK.setVisible(false);		
		m_ButtonCancel.setText(ResImg.L_CLOSE);		
				
		// widen the dialog so that the whole title fits
		pack();
		String title = getTitle();
		Graphics g = contentPane.getGraphics();		
		FontMetrics fm = g.getFontMetrics();		
		Rectangle2D r2d = fm.getStringBounds(title, g);
		// A 28-pixel margin is added to the title width. For example, a 300-pixel title gives 328;
		// if the content pane is narrower, it is fixed to 328 wide and the dialog is packed again.
		int w = (int) r2d.getWidth() + 28;
		
		int width = contentPane.getWidth();	
		if(w > width) {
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
	 * Rows are kept in one Object[][] that setData replaces as a whole; setValueAt writes into the
	 * current array.
	 */
	class OverlayTableModel extends AbstractTableModel {
		private String[] columnNames = {ResImg.L_NAME, ResImg.L_COLOR, ResImg3D.L_TRANSPARENCY, ResImg3D.L_TYPE, ResImg3D.L_ENABLED};
		private Object[][] m_Data = new Object[0][5];
		
		public OverlayTableModel(){}			

		public void setData(Object[][] data) {
			m_Data = data;
			this.fireTableDataChanged();
		}
		
		public int getColumnCount() {
			return columnNames.length;
		}

		public int getRowCount() {
			return m_Data.length;
		}

		@Override
		public String getColumnName(int col) {
			return columnNames[col];
		}

		public Object getValueAt(int row, int col) {
			return m_Data[row][col];
		}

		@Override
		public Class getColumnClass(int c) {
			// Column type comes from row 0; with no rows it is Object.
			if (getRowCount() == 0) return Object.class;
			Object value = getValueAt(0, c);
			return (value == null) ? Object.class: value.getClass();
		}
	
		@Override
		public boolean isCellEditable(int row, int col) {
			// Only the enabled column can be edited.
			if (col != 4) return false;
			return true;
		}	
		
		@Override
		public void setValueAt(Object value, int row, int col) {
			m_Data[row][col] = value;
			fireTableCellUpdated(row, col);
		}
		
		/**
		 * A structure change makes the JTable recreate its columns, so the checkbox editor and
		 * percent renderer are attached again.
		 */
		@Override
		public void fireTableStructureChanged() {
			super.fireTableStructureChanged();		
			m_OverlayTable.getColumnModel().getColumn(4).setCellEditor(new CheckBoxCellEditor());
			m_OverlayTable.getColumnModel().getColumn(2).setCellRenderer(new PercentRenderer());
		}
	}	
	
	/**
	 * Shows the overlay's name; the cell value must be an Overlay.
	 */
	static class OverlayRenderer extends DefaultTableCellRenderer  {
		   public OverlayRenderer() {}			
		   
		   @Override
		   public void setValue(Object overlay)  {	              
		       setText(((Overlay)overlay).getName());
		   }		   
	}
	
	/**
	 * Right-aligns the percent strings in the transparency column.
	 */
	static class PercentRenderer extends DefaultTableCellRenderer  {
		   public PercentRenderer() {}						  
		
		   @Override
		   public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,boolean hasFocus, int row, int column) {	            
		       super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);  
		       setHorizontalAlignment(SwingConstants.RIGHT);
		       return this;
		   }	
		   
	}
		
	/**
	 * Fills the cell with its color. The matte border, 2 px at top and bottom and 5 px at the
	 * sides, takes the table's selection or background color, so the swatch appears inset. Each
	 * border is created on first use and then reused.
	 */
	class ColorRenderer extends JLabel  implements TableCellRenderer {
		    Border unselectedBorder = null;
		    Border selectedBorder = null;
		    boolean isBordered = true;
		 
		    public ColorRenderer(boolean isBordered) {
		        this.isBordered = isBordered;
		        setOpaque(true);
		    }			
		   
		    public Component getTableCellRendererComponent(JTable table,Object color,boolean isSelected,boolean hasFocus,int row,int column) {		    	
		        Color newColor = (Color)color;
		        setBackground(newColor);
		        if (isBordered) {
		            if (isSelected) {
		                if (selectedBorder == null) {
		                    selectedBorder = BorderFactory.createMatteBorder(2,5,2,5,table.getSelectionBackground());
		                }
		                setBorder(selectedBorder);
		            } else  {
		                if (unselectedBorder == null) {
		                    unselectedBorder = BorderFactory.createMatteBorder(2,5,2,5,table.getBackground());
		                }
		                setBorder(unselectedBorder);
		            }
		        }
		        return this;
		    }
		}	
	
	/**
	 * The checkbox is bound to the shared m_CheckBoxAction, so a click both changes the value and
	 * stores it through that action.
	 */
	private class CheckBoxCellEditor extends AbstractCellEditor implements TableCellEditor {
	    protected JCheckBox checkBox;

	    public CheckBoxCellEditor() {
	        checkBox = new JCheckBox(m_CheckBoxAction);
	        checkBox.setHorizontalAlignment(SwingConstants.CENTER);
	        checkBox.setBackground(Color.white);
	    }

	    public Component getTableCellEditorComponent(JTable table,Object value,boolean isSelected,int row,int column) {	        
	    	// The value must be a Boolean, which setValues puts in column 4.
	    	checkBox.setSelected((Boolean)value);
	        // The background is taken from the String renderer, so the editing checkbox matches
	        // the row's selected or unselected color.
	        Component c = table.getDefaultRenderer(String.class).getTableCellRendererComponent(table, value, isSelected, false, row, column);
	         if (c != null) checkBox.setBackground(c.getBackground());
	        return checkBox;
	    }
	    public Object getCellEditorValue() {
	        return checkBox.isSelected();
	    }
	}

}
