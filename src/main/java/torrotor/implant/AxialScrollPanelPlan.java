/*
 * Shows a grid of axial slice panels next to a button column and a vertical scrollbar, and keeps
 * both in step with a shared PlanActionController. The constructor registers this panel with the
 * controller and builds a fixed set of 16 panels before building the GUI, because the GUI's first
 * call to setVisiblePanels indexes into that set. Scrollbar moves go to the controller as
 * setAxialSlice calls. Slice events from the controller come back through sliceChangePerformed,
 * which moves the scrollbar without firing the listener again. The grid dialog reports its choice
 * through setGridSize, which picks a focus cell, rebuilds the grid and tells the controller.
 */
package torrotor.implant;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

import belsatec.res.img.ResImg;
import belsatec.ui.GridSelectionDlg;
import belsatec.ui.IGridSizeReceiver;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.panoramic.PanActionController;
import torrotor.panoramic.SliceControllerPan;
import torrotor.panoramic.SliceEditorPan;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.VoxelCube;

/**
 * This panel contains a configurable grid of
 * {@link AxialPlanPanel}s.
 * 
 */
public class AxialScrollPanelPlan extends JPanel implements ActionModeChangeListener, SliceChangeListener, IGridSizeReceiver {

	/** Panels */
	private Vector<AxialPlanPanel> m_Panels = new Vector<AxialPlanPanel>();
	
	/** ScrollBar */
	JScrollBar m_ScrollBar = null;

	/** Button for opening the viewport grid dialog */
	private JButton m_GridButton;
	
	/**
	 * Opens a quickshot of the visible panels, see onQuickshot.
	 */
	private JButton m_QuickshotButton;

	/** Button for maximizing the panel */
	private JButton m_MaximizeButton;

	/** Button for restoring the panel size/state - only visible when m_MaximizeButton is invisible */
	private JButton m_RestoreButton;
	
	/** Panel holding the grid of visible panels */
	public JPanel m_BasePanel;
	/** Panel holding the buttons and the scrollbar */
	JPanel m_EastPanel;    

	/** Dialog to set the viewport grid size */
	GridSelectionDlg m_Dialog;
	
	/** Id of the panel on focus */
	private int m_Focus = 6;
	/** Visible panel count */
	private int m_PanelCnt = 16;
	/** Cache for Images */
	LinkedList<BufferedImage> m_ImageCache=null;

	public VoxelCube m_Cube;
	private CubeOrientation m_Orientation;

	/** Current number of rows shown */
	private int m_CurrentRowCnt=0;

	/**
	 * Shared controller; every panel and this view register with it as listeners.
	 */
	private PlanActionController m_Controller;

	/**
	 * Kept as a field so updatePanel can detach it and attach it again around programmatic
	 * scrollbar changes.
	 */
	private AdjustmentListener m_AdjustmentListener;

	private AbstractUI m_CubeContainer;

	private String m_ModuleKey;

	private int m_CurrentSlice;

	/**
	 * Passed to each panel as it is selected, so newly shown panels follow the generation mode set
	 * by actionModeChangePerformed.
	 */
	protected boolean m_GenerationState=false;

	/**
	 * The main frame's glass pane, shown while the grid dialog is open so that a press anywhere
	 * else closes the dialog.
	 */
	protected JPanel m_GlassPanel;
	
	/**
	 * Constructor
	 * 
	 * @param cube
	 * @param orient
	 * @param container
	 * @param controller
	 * @param moduleKey
	 */
	public AxialScrollPanelPlan(VoxelCube cube, CubeOrientation orient,final AbstractUI container, final PlanActionController controller , String moduleKey) {
		m_Cube=cube;
		m_Orientation = orient;
		m_CubeContainer = container;
		m_Controller = controller;
		m_ModuleKey = moduleKey;
		m_Controller.addSliceChangeListener(this);		
		m_Controller.addModeChangeListener(this);
		// Cast to JPanel, so the frame's glass pane must be a JPanel.
		m_GlassPanel = (JPanel)m_CubeContainer.getMainFrame().getGlassPane();

		createPanels();
		createGUI();

		// Leaving the panel clears any axial highlight by passing -1.
		addMouseListener(new MouseAdapter() {
			public void mouseExited ( MouseEvent me ) {
				m_Controller.setHighlitedAxial(-1);
			}
		});
	}

	/**
	 * Creates the GUI
	 */
	private void createGUI() {
		// ScrollBar for positioning
		m_ScrollBar=new JScrollBar(JScrollBar.VERTICAL);
		m_ScrollBar.setBlockIncrement(1);
		// The 9999 height lets the scrollbar stretch to fill the rest of the BoxLayout column
		// under the buttons.
		m_ScrollBar.setMaximumSize(new Dimension(15,9999));
		m_ScrollBar.setPreferredSize(new Dimension(15,9999));
		
		m_AdjustmentListener = new AdjustmentListener(){
			public void adjustmentValueChanged(AdjustmentEvent adjustmentEvent) {
				int index = adjustmentEvent.getValue();
				// Passes the adjusting flag so the controller can tell a drag in progress from a
				// finished move.
				m_Controller.setAxialSlice(index, m_ScrollBar.getValueIsAdjusting());
			}
		};
		m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);


		SliceEditorPan sliceEditor = new SliceEditorPan(m_Controller, m_ModuleKey);
		m_Controller.addSliceChangeListener(sliceEditor);
		m_Dialog=new GridSelectionDlg(m_CubeContainer.getDialogOwner(), this, sliceEditor.getPanel(), 4, 4, 20);
		// A press on the glass pane closes the dialog and hides the pane again, which works as the
		// dialog's dismiss gesture.
		m_GlassPanel.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent me)
			{
				m_Dialog.dispose();
				m_GlassPanel.setVisible(false);
			}
		});


		Action action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// The glass pane goes up before the dialog is shown so outside presses are caught
				// while it is open.
				m_GlassPanel.setVisible(true);
				m_Dialog.setLocation(m_GridButton.getLocationOnScreen());
				m_Dialog.setVisible(true);
			}
		};
		m_GridButton = UITools.createButton(action, ResImg.loadIcon("i_image_toolbar_16.png"),ResImg.loadIcon("i_image_toolbar_16_h.png"), ResImg.loadIcon("i_image_toolbar_16_s.png"),ResImg3D.TIP_SHOW_VIEWPORT_SETTINGS, true);
		m_GridButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

		action=new AbstractAction(){
			public void actionPerformed(ActionEvent e) {
				onQuickshot();				
			}
		};
		m_QuickshotButton = UITools.createButton(action, ResImg.loadIcon("i_snapshot_16.png"),ResImg.loadIcon("i_snapshot_16.png"), ResImg.loadIcon("i_snapshot_16.png"), ResImg3D.TIP_QUICKSHOT, true);
		m_QuickshotButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

		
		// Maximize and restore swap their visibility, so only one of the two buttons is ever shown
		// at a time.
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				m_Controller.maximizeAxial(true);
				m_MaximizeButton.setVisible(false);
				m_RestoreButton.setVisible(true);
			}
		};
		m_MaximizeButton = UITools.createButton(action, ResImg.loadIcon("i_image_maximize_black_16.png"),ResImg.loadIcon("i_image_maximize_black_16_h.png"), ResImg.loadIcon("i_image_maximize_black_16_s.png"),ResImg.TIP_IMAGE_MAXIMIZE, true);		
		// Restore-Button
		action=new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				m_Controller.maximizeAxial(false);
				m_RestoreButton.setVisible(false);
				m_MaximizeButton.setVisible(true);
			}
		};
		m_RestoreButton = UITools.createButton(action, ResImg.loadIcon("i_image_restore_black_16.png"),ResImg.loadIcon("i_image_restore_black_16_h.png"), ResImg.loadIcon("i_image_restore_black_16_s.png"),ResImg.TIP_IMAGE_RESTORE, true);		

		m_MaximizeButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_RestoreButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_RestoreButton.setVisible(false);
		
		m_EastPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JPanel innerEast = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		innerEast.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_EastPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		
		innerEast.add(m_MaximizeButton);
		m_MaximizeButton.setAlignmentX(Component.CENTER_ALIGNMENT);

		innerEast.add(m_RestoreButton);
		m_RestoreButton.setAlignmentX(Component.CENTER_ALIGNMENT);

		innerEast.add(m_QuickshotButton);
		m_QuickshotButton.setAlignmentX(Component.CENTER_ALIGNMENT);

		innerEast.add(m_GridButton);
		m_GridButton.setAlignmentX(Component.CENTER_ALIGNMENT);

		innerEast.add(m_ScrollBar);


		m_EastPanel.add(innerEast);


		m_EastPanel.add(Box.createHorizontalStrut(1));

		//center buttons
		m_GridButton.setAlignmentX(Component.CENTER_ALIGNMENT);
		m_MaximizeButton.setAlignmentX(Component.CENTER_ALIGNMENT);


		m_BasePanel = new JPanel();
		m_BasePanel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
		// Starts with a 1x1 grid holding only the offset-0 panel: with focus 0, setVisiblePanels
		// takes index 6 alone.
		setVisiblePanels(1,0,1);		

		this.setLayout(new BorderLayout());			
		this.add(m_BasePanel, BorderLayout.CENTER);
		this.add(m_EastPanel, BorderLayout.EAST);

		addComponentListener(new ComponentAdapter(){
			public void componentResized(ComponentEvent event) {
				m_Controller.panelResized();
			}
		});
	}
	
	/**
	 * Hides the glass panel
	 */
	public void removeGlassPanel(){
		m_GlassPanel.setVisible(false);
	}

	/**
	 * Called by the grid dialog with x columns and y rows; x of 0 or less is treated as a cancel.
	 */
	public void setGridSize( int x, int y ) {
		m_GridButton.setSelected(false);

		if(x>0){
			int fx=0;
			int fy;
			// Chooses the cell for the offset-0 panel near the grid centre, with an even row count
			// leaning to the upper middle row. For 4x4, fy = 1 and fx = 2, so focus = 6. For 3x3,
			// fy = 1 and fx = 1, so focus = 4.
			if ( y % 2 == 0 ) {
				fy = (int)(1.0*y/2.0) - 1;
			} else {
				fy = (int)(1.0*y/2.0);
			}
			fx=(int)(1.0*x/2.0);
			int focus = fy * x + fx;
			boolean change = setVisiblePanels(x*y, focus , y);

			// The controller is told only when the panel count or row count actually changed.
			if(change)
				m_Controller.setPanelGrid(x*y,y,focus,m_ModuleKey);
		} else {
			System.out.println("Cancelled");
		}
	}
	
	private void onQuickshot(){
		// Runs in its own thread because of the 200 ms pause between the true and false quickshot
		// calls, which keeps that pause off the event thread.
		Thread invertThread = new Thread(new Runnable() {
			public void run() {
				try{
					m_Controller.quickshot(m_ModuleKey,true);
					Thread.sleep(200);
					m_Controller.quickshot(m_ModuleKey,false);
				}catch(Exception e)
				{
				}
			}
		});
		
		// Visible panels are collected and handed to the container before the thread starts.
		IPrintablePanel[] panels = getVisiblePanels();
		m_CubeContainer.onQuickshot(panels,m_CurrentRowCnt,false,false,false,false,false);
		invertThread.start();

	}
	

	/**
	 * Creates the AxialPlanPanels
	 */
	private void createPanels() {
		// Makes offsets -6 through 9, which is 16 panels, with offset 0 at index m_Focus. Only
		// offset 0 gets the AXIAL colour.
		int max = 16-m_Focus;		
		for (int i = -1 * m_Focus; i < max; i++) {
			Color color;
			if(i==0){
				color=CubeOrientation.AXIAL;
			}
			else{
				color=CubeOrientation.SECONDARY_AXIAL;
			}
			
			AxialPlanPanel panel = new AxialPlanPanel(m_Cube, m_Orientation, m_CubeContainer, m_Controller, i, m_ModuleKey,color);
			m_Controller.addSliceChangeListener(panel);
			m_Controller.addModeChangeListener(panel);
			m_Controller.addModelChangeListener(panel);
			m_Controller.addAnnotationChangeListener(panel);
			m_Panels.add(panel);

		}
	}

	/**
	 * Links all panels with the specified controller
	 * 
	 * @param controller
	 */
	public void linkSliceChanges(PanActionController controller) {
		// Adds the same panels as listeners on a second controller, on top of their registration
		// in createPanels.
		for (int i = 0; i < m_Panels.size(); i++) {
			controller.addSliceChangeListener(m_Panels.get(i));
		}		
	}
	
	public void linkModelChanges(PlanActionController controller) {
		for (int i = 0; i < m_Panels.size(); i++) {
			controller.addModelChangeListener(m_Panels.get(i));
		}		
	}

	/**
	 * Sets the state of visible buttons
	 * 
	 * @param maximized
	 */
	public void setButtonState(boolean maximized){
		// Lets outside code match the button pair to a maximize state that was changed somewhere
		// else.
		m_MaximizeButton.setVisible(!maximized);
		m_RestoreButton.setVisible(maximized);
	}
	
	/**
	 * Sets the visible panels
	 * @param panelCnt screen count
	 * @return true if the panel count or row count changed
	 */
	public boolean setVisiblePanels(int panelCnt,int focus, int rows){		
		boolean change = false;
		// Nothing is rebuilt when both counts match. A new focus alone with the same sizes leaves
		// the grid as it is.
		if(panelCnt!=m_PanelCnt || rows!=m_CurrentRowCnt){
			m_PanelCnt=panelCnt;
			change = true;
			m_BasePanel.removeAll();	
			// GridLayout ignores the column count when rows is non-zero, so columns come from
			// panelCnt divided by rows.
			m_BasePanel.setLayout(new GridLayout(rows,m_PanelCnt));
			// The window of m_Panels starts at m_Focus - focus so that index m_Focus lands in cell
			// focus. For 3x3, min = 2 and max = 11, which shows indices 2 to 10. The caller must
			// keep focus <= m_Focus and min + panelCnt <= 16, or get() runs out of range.
			int min = m_Focus-focus;
			int max = min + panelCnt;
			// All panels are deselected first, so panels dropped from the grid stay unselected.
			for(AxialPlanPanel spp : m_Panels){
				spp.setSelected(false, false);
			}

			for(int i=min; i<max;i++){
				AxialPlanPanel panel=m_Panels.get(i);
				m_BasePanel.add(panel);
				panel.setSelected(true, m_GenerationState);
			}
			m_BasePanel.validate();
		}
		// The row count is stored even when nothing changed.
		m_CurrentRowCnt = rows;
		return change;
	}
	
	/**
	 * Gets the current number of rows
	 * @return row count 
	 */
	public int getRowCnt(){
		return m_CurrentRowCnt;
	}
	/**
	 * Returns the amount of panels in the axial view
	 * 
	 * @return the count of visible panels
	 */
	public int getPanelCnt(){
		return m_PanelCnt;
	}

	/**
	 * Gets all currently shown {@link IPrintablePanel}s 
	 * @return {@link IPrintablePanel} array
	 */
	public IPrintablePanel[] getVisiblePanels(){
		Component[] c = m_BasePanel.getComponents();
		IPrintablePanel[] panels = new IPrintablePanel[c.length];
		for(int i=0;i<c.length;i++){
			// The cast holds because setVisiblePanels adds only AxialPlanPanels to m_BasePanel.
			panels[i]=(IPrintablePanel)c[i];			
		}
		return panels;
	}
	/**
	 * Gets the current slice
	 * @return slice
	 */
	public int getSlice(){
		return m_CurrentSlice;
	}

	/**
	 * Gets the modulekey
	 * @return modulekey
	 */
	public String getModuleKey() {
		return m_ModuleKey;
	}
	
	/**
	 * Stores the generation state
	 */
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		int id = event.getID();
		boolean on=event.on();
		// 31: generation mode
		if(id==31){
			m_GenerationState=on;			
		}
	}	
	
	/**
	 * Updates the scrollbar when the axial slice changes.
	 */
	public void sliceChangePerformed(SliceChangeEvent event) {		
		int id = event.getID();
		boolean changeOn = event.getChangeState();
		// Events 17, 18 and 27 always move the scrollbar to the controller's axial slice and data
		// range.
		if(id==17||
		id==18||
		id==27)
		{			
			// The event source must be a SliceControllerPan, or the cast throws.
			SliceControllerPan sc = (SliceControllerPan)event.getSource();
			m_CurrentSlice = sc.getCurrentAxial();
			updatePanel(sc.getCurrentAxial(),sc.getDataRangeMin(),sc.getDataRangeMax());
		}else if(id==2 && !changeOn){
			SliceControllerPan sc = (SliceControllerPan)event.getSource();
			m_CurrentSlice = sc.getCurrentAxial();
			if(m_CurrentSlice!=m_ScrollBar.getValue()){
				updatePanel(m_CurrentSlice,sc.getDataRangeMin(),sc.getDataRangeMax());
			}
		}
	}
	
	/**
	 * Sets axial values
	 * @param current axial
	 * @param min minimum axial
	 * @param max maximum axial
	 */
	public void updatePanel(int current, int min,int max){
		m_ScrollBar.removeAdjustmentListener(m_AdjustmentListener);
		// With an extent of 0, the scrollbar value can span the whole range from min to max.
		m_ScrollBar.setValues(current,0,min,max);
		// Removing the listener around setValues stops the change from going back to the
		// controller as a new setAxialSlice call.
		m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);
	}
	
	/**
	 * Gets visible panel ids
	 * @return ids
	 */
	public ArrayList<Integer> getVisiblePanelIds(){
		// Ids come back in grid order, from left to right and then top to bottom.
		Component[] c = m_BasePanel.getComponents();
		ArrayList<Integer> ids = new ArrayList<Integer>(c.length);		
		for(int i=0; i<c.length;i++){
			ids.add(((AxialPlanPanel)c[i]).getPosition());
		}
		return ids;
	}
}
