/*
 * Shows the plan's regular and STL implants in a table inside a non-modal dialog and keeps that
 * table in step with the plan controller through model change events. The constructor registers
 * the dialog as a listener, builds the table and buttons in createPanel, then positions the
 * dialog. Events with id 1 or 10 reload the implant table from the plan and refill the rows. Id 2
 * moves the row selection to the plan's current implant, and id 4 clears it. Rows are matched to
 * implants by position in the implant table's iteration order: setValues, activateCurrentRow, the
 * selection listener and the delete button all rely on this.
 */
package torrotor.implant;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.implant.ImplantPropertiesDlg;
import belsatec.implant.ImplantTableModel;
import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.implant.TableColorRenderer;
import belsatec.res.img.ResImg;
import belsatec.ui.ColorChooserDlg;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import ralradex.types.RxProperties;

 /** Implant list dialog.
 */

public final class ImplantListDlg extends RxDialog implements
	ModelChangeListener
{
    Frame m_DialogOwner;
    /**
     * Implants keyed by id, rebuilt from the plan on events 1 and 10. Table row i shows the i-th
     * entry in this table's iteration order.
     */
    private Hashtable<Integer, ImplantModel> m_Implants = new Hashtable<Integer, ImplantModel>();
    /**
     * -1 means no current implant. It is reset to -1 on event 4.
     */
    private Integer m_CurrentID = new Integer(-1);
    private PlanActionController m_Controller;
    ColorChooserDlg m_ColorDlg;
    ImplantPropertiesDlg m_ImplantPropDlg;
    JToggleButton m_PropButton;
    JButton m_DeleteButton, m_DeleteAbutButton;
    ImplantTableModel m_ImplantTableModel;
    JTable m_ImplantTable;
    JToggleButton m_Source;
	
	// enables the additional controls for testing of implants
	private boolean m_ImplantCheck;
    
    /**
     * Kept in a field so activateCurrentRow can detach it while it selects a row in code.
     */
    private ListSelectionListener m_ListListener;

    public ImplantListDlg(Frame dialogOwner, Component source, 
	PlanActionController controller, ImplantPropertiesDlg implantPropDlg)
    {
	super(dialogOwner, ResImg.L_IMPLANT_LIST, false, true);
	m_DialogOwner	= dialogOwner;
	// The source must be a JToggleButton or this cast throws. onOK and onCancel deselect it when
	// the dialog closes.
	m_Source 	= (JToggleButton)source;
	m_Controller	= controller;
	m_Controller.addModelChangeListener(this);
	m_ImplantPropDlg = implantPropDlg;
	
	m_ImplantCheck = RxProperties.getBoolProperty("implant_testing");
	
 	createPanel();
	
	// The dialog is centred on its owner if there is one. Otherwise it is placed at the source's
	// screen position, moved down by half the dialog's height as packed by createPanel.
	if (dialogOwner != null)
	    setLocationRelativeTo( dialogOwner );
	else if (source != null)
	{
		Point pt = new Point(source.getLocationOnScreen());
		pt.y += getHeight() / 2;
		setLocation(pt);
	}	
    }
    
    
    @Override
    protected int getHelpCode(){ return 572; }
    
    
    @Override
    protected void onOK()
    {
	// Deselects the toggle that opened the list so it shows the dialog as closed.
	m_Source.setSelected(false);
	dispose();
    }
    
    
    @Override
    protected void onCancel()
    {
	// The visible Close button leads here, so closing also deselects the opening toggle before
	// disposing.
	m_Source.setSelected(false);
	dispose();	
    }
    
    
    public void modelChangePerformed(ModelChangeEvent event)
    {
	int id = event.getID();	
	
	// Id 2 reports a changed current implant. Nothing is done if it already matches m_CurrentID.
	if (id == 2)
	{
	    PlanController plan = (PlanController)event.getSource();
	    int currentId = plan.getCurrentId();
	    if (m_CurrentID.intValue() == currentId)
		return;
		
	    m_CurrentID = new Integer(currentId);	    
	    activateCurrentRow();
	}
	else if (id == 1 || id == 10 )
	{
	    
	    PlanController plan = (PlanController)event.getSource();
	    
	    // regular and STL implants
	    m_Implants = new Hashtable<Integer, ImplantModel>();
	    m_Implants.putAll(plan.getImplants());
	    m_Implants.putAll(plan.getSTLImplants());
	    m_CurrentID = new Integer(plan.getCurrentId());
	    
	    setValues();
	    
	    // activate the newly created implant row
	    m_Controller.activateObject( m_CurrentID );
	}
	else if (id == 4)
	{
	    // Id 4 leaves no current implant. The abutment button is disabled, and the selection
	    // listener returns early on the empty selection.
	    m_ImplantTable.clearSelection();
	    m_CurrentID = new Integer(-1);
	    m_DeleteAbutButton.setEnabled(false);
	}
    }
    
    
    /**
     * Finds the current implant's row by counting the keys that come before its id, for example
     * keys 7, 3, 9 with current id 3 give row 1. On the way it enables the delete-abutment button
     * only if that implant has an abutment. Returns without change if the current id is not in the
     * table, e.g. -1.
     */
    private void activateCurrentRow()
    {
	if (!m_Implants.containsKey(m_CurrentID)){
	    return;}
	
	int currentIndex = 0;
	
	Enumeration e = m_Implants.keys();
	while (e.hasMoreElements())
	{
	   Integer id = (Integer) e.nextElement();
	   if (!m_CurrentID.equals(id)){
	       currentIndex++;
	       continue;
	   }
	   
	   ImplantModel im = m_Implants.get(id);
	   if (im.hasAbutment())
		m_DeleteAbutButton.setEnabled(true);
	   else
		m_DeleteAbutButton.setEnabled(false);
	   break;
	}
	
	// If the row is already part of a multi-row selection it is left alone, because
	// setRowSelectionInterval would replace the whole selection with one row.
	int[] alreadySelected = m_ImplantTable.getSelectedRows();
	boolean selected = false;
	for (int j = 0; j < alreadySelected.length; j++)
	    if (alreadySelected[j] == currentIndex)
	    {
		selected = true;
		break;
	    }
	
	if (!selected && currentIndex < m_ImplantTable.getRowCount())
	{
	    // The listener is detached so that selecting in code does not call activateObject back
	    // into the controller.
	    m_ImplantTable.getSelectionModel().removeListSelectionListener( m_ListListener );
	    m_ImplantTable.setRowSelectionInterval(currentIndex, currentIndex);
	    m_ImplantTable.getSelectionModel().addListSelectionListener( m_ListListener );
	}
    }
    

    /**
     * Fills one row per implant with seven columns: name, colour, length, display diameter, model,
     * product line and manufacturer. Null strings become empty. Any exception is printed and the
     * table model is left as it was.
     */
    public void setValues()
    {
	try
	{
	    Object[][] tableData = new Object[m_Implants.size()][7];
	    
	    int i = 0;
	    
	    Enumeration e = m_Implants.elements();
	    while (e.hasMoreElements())
	    {
		ImplantModel implant = (ImplantModel) e.nextElement();
		
		tableData[i][0] = checkValue(implant.getName());
		tableData[i][1] = implant.getColor();
		tableData[i][2] = new Double(implant.getlength_mm());
		tableData[i][3] = new Double(implant.getDisplayDiameter_mm());
		tableData[i][4] = checkValue(implant.getModel());
		tableData[i][5] = checkValue(implant.getProductLine());
		tableData[i][6] = checkValue(implant.getManufacturer());
		
		i++;
	    }
	    
	    m_ImplantTableModel.setData(tableData);
	    
	    // The current row is selected again once the new data is in place.
	    activateCurrentRow();
	}
	catch (Exception e){
	    e.printStackTrace(System.out);}
    }
    

    private String checkValue(String value)
    {
	if (value == null)
	    value = "";
	
	return value;
    }

    
    private void createPanel()
    {
	Container contentPane = this.getContentPane();
	
	JPanel basePanel = PanelFactory.createEmptyPanel(1);
	
	m_ImplantTable = new JTable();
	m_ImplantTableModel = new ImplantTableModel(1);
	
	m_ImplantTable.setModel( m_ImplantTableModel );
        
        m_ImplantTable.setPreferredScrollableViewportSize(new Dimension(350, 70));
	// Multiple-interval selection is what lets the delete button remove several implants at once.
	m_ImplantTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	m_ImplantTable.setColumnSelectionAllowed(false);
	m_ImplantTable.setRowSelectionAllowed(true);
	// Ask for list selection events from the selection model.
	ListSelectionModel rowSM = m_ImplantTable.getSelectionModel();
	m_ListListener = new ListSelectionListener()
	{	    		
	    public void valueChanged(ListSelectionEvent e)
	    {		
		// Ignores intermediate drag events and empty selections, so only a settled non-empty
		// selection activates an implant.
		if (e.getValueIsAdjusting())
		    return;
	    		    		
		ListSelectionModel lsm = (ListSelectionModel)e.getSource();
		if (lsm.isSelectionEmpty())
		{
		    return;
		}
		else
		{
		    
		    // The anchor row is used if it is still selected, otherwise the first selected row.
		    // For example, select rows 2–4 and then ctrl-click row 2 off: the anchor 2 is not
		    // selected, so row 3 is activated.
		    int selectedRow = lsm.getAnchorSelectionIndex();
		    
		    int[] selection = m_ImplantTable.getSelectedRows();
		    
		    boolean activateAnchor = false;
		    
		    for (int i = 0; i < selection.length; i++)
			if (selectedRow == selection[i])
			    activateAnchor = true;
		
		    if (! activateAnchor)
			selectedRow = selection[0];
		    	
		    int impCnt = m_Implants.size();
		    ImplantModel implant = null;
		    
		    if (selectedRow < impCnt)
		    {
		        // The row index is looked up by position in values().toArray(), which follows the
		        // same order setValues used to fill the rows.
		        Object[] implants = m_Implants.values().toArray();
		        implant = (ImplantModel)implants[selectedRow];
		        System.out.println("ImplantListDlg activate object " + implant.getId());
		    }
		    
	
		    m_Controller.activateObject(implant.getId());
		} 
	    }
	};
	rowSM.addListSelectionListener(m_ListListener);
	
	JScrollPane scrollPane = new JScrollPane(m_ImplantTable);
	
	// Colour cells are painted by TableColorRenderer instead of showing text.
	m_ImplantTable.setDefaultRenderer(Color.class, new TableColorRenderer(true));
	
	basePanel.add( scrollPane );	
	basePanel.add( PanelFactory.createSeparatorY() );
	
	JPanel buttonPanel =  PanelFactory.createEmptyPanel(0);
	
	m_PropButton = new JToggleButton( ResImg.L_PROPERTIES );
	m_PropButton.setAlignmentX( 1.0f ); 
	m_PropButton.addActionListener( new ActionListener()
	{
	    public void actionPerformed( ActionEvent e )
	    {
		// The properties dialog opens only if its setValues returns true. Otherwise the toggle is
		// released at once.
		if (m_ImplantPropDlg.setValues())
		{
		    m_ImplantPropDlg.setSource(m_PropButton);
		    m_ImplantPropDlg.setVisible(true);	
		}
		else	    
		    m_PropButton.setSelected( false );
	    }	
	});
	buttonPanel.add(m_PropButton);
	
	buttonPanel.add(  PanelFactory.createFillerX() );
	
	m_DeleteButton = new JButton( ResImg.L_DELETE );
	m_DeleteButton.setAlignmentX( 1.0f ); 
	m_DeleteButton.addActionListener( new ActionListener()
	{
	    public void actionPerformed( ActionEvent e )
	    {
		int[] selection = m_ImplantTable.getSelectedRows();
		
		// With several rows selected, the implants at those positions are collected and deleted
		// together. With exactly one row, the controller deletes its current implant, which the
		// selection listener set when the row was selected. With none, nothing happens.
		if (selection.length > 1)
		{					    	
		    Object[] implants = m_Implants.values().toArray();
		    Vector<ImplantModel> deletedImplants = new Vector<ImplantModel>();
		    for (int i = 0; i < selection.length; i++)
		    {
		        ImplantModel implant = (ImplantModel)implants[selection[i]];
		        deletedImplants.add(implant);
		    }
		    m_Controller.deleteImplants(deletedImplants);
		}
		else if (selection.length > 0)
		    m_Controller.deleteCurrentImplant();
	    }	
	});
	buttonPanel.add(m_DeleteButton);
	
	buttonPanel.add(  PanelFactory.createFillerX() );
	
	m_DeleteAbutButton = new JButton( ResImg.L_DELETE_ABUTMENT );
	m_DeleteAbutButton.setAlignmentX( 1.0f ); 
	m_DeleteAbutButton.addActionListener( new ActionListener()
	{
	    public void actionPerformed( ActionEvent e )
	    {
		// Acts on the controller's current implant, not on the table selection.
		m_Controller.deleteAbutmentOfCurrentImplant();
	    }	
	});
	buttonPanel.add(m_DeleteAbutButton);
        buttonPanel.add(  PanelFactory.createFillerX() );
	
	// buttons that get the same size
	JComponent[] components = new JComponent[3];
	
	if(m_ImplantCheck) {
	    components = new JComponent[4];
	    components[0] = m_PropButton;
	    components[1] = m_DeleteButton;
	    components[2] = m_DeleteAbutButton;
	    
	    JButton deleteAllButton = new JButton( "Delete all" );
            deleteAllButton.setAlignmentX( 1.0f ); 
            deleteAllButton.addActionListener( new ActionListener()
            {
                public void actionPerformed( ActionEvent e )
                {
            	m_Controller.deleteAllImplants();
                }	
            });
            buttonPanel.add(deleteAllButton);
	    
            components[3] = deleteAllButton;
	}
	else {
	    components[0] = m_PropButton;
	    components[1] = m_DeleteButton;
	    components[2] = m_DeleteAbutButton;
	}

	LayoutTools.makeSameSize(components, (short) 4);
	buttonPanel.setAlignmentX(1.0f);
	
	basePanel.add(buttonPanel);
	
	contentPane.add(basePanel);
	
	addOkCancelPanel();
	
	
	// Only a Close button remains. It goes through onCancel.
	m_ButtonOK.setVisible(false);
	m_ButtonCancel.setText(ResImg.L_CLOSE);
	
	// The first pack lays out the components. The content pane is then fixed at 700×350, resizing
	// is turned off, and the second pack applies that fixed size.
	pack();		
	
	Dimension d = new Dimension(700, 350);
	
	contentPane.setMinimumSize(d);
	contentPane.setMaximumSize(d);
	contentPane.setPreferredSize(d);
	contentPane.setSize(d);
	
	setResizable(false);
	pack();
    }
}

// END OF FILE
