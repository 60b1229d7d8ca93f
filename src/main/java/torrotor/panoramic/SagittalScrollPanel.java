/*
 * Shows sixteen sagittal slice panels, with a chosen subset laid out in a grid, next to a column
 * of buttons and a vertical scroll bar. The panels sit at fixed offsets from the current slice,
 * running from minus m_Focus upward. The scroll bar sends slice changes to the shared
 * PanActionController. Slice events from the controller move the scroll bar back without echoing a
 * new change. The grid button opens a dialog over the frame's glass pane, and the dialog's choice
 * returns through setGridSize. Panels must be built before the GUI, because the first layout call
 * indexes m_Panels.
 */
package torrotor.panoramic;

import java.awt.Adjustable;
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
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.VoxelCube;

/**
 * Scroll panel showing a grid of sagittal slice panels.
 *
 */

public class SagittalScrollPanel extends JPanel implements ActionModeChangeListener,SliceChangeListener, IGridSizeReceiver{


	/**
	 * Index i holds the panel at offset i - m_Focus, so with m_Focus 6 the panel at index 6 is
	 * offset 0.
	 */
	private Vector <SagittalSlicePanel>m_Panels = new Vector<SagittalSlicePanel>();
	JScrollBar m_ScrollBar = null;

	private JButton m_GridButton,m_QuickshotButton,m_MaximizeButton,m_RestoreButton;
	public JPanel m_BasePanel;
	JPanel m_EastPanel;
	GridSelectionDlg m_Dialog;
	/**
	 * Index in m_Panels of the offset 0 panel, which is the only one drawn in the SAGITTAL color.
	 */
	private int m_Focus = 6;//Defines focus
	/**
	 * Starts at 16 so the first setVisiblePanels(1,0,1) differs from it and always builds the
	 * layout.
	 */
	private int m_PanelCnt = 16;//Number of all panels
	LinkedList <BufferedImage> m_ImageCache = null;
	public VoxelCube m_Cube;
	private CubeOrientation m_Orientation;
	private int m_CurrentRowCnt = 0;
	private PanActionController m_Controller;
	private AdjustmentListener m_AdjustmentListener;
	private AbstractUI m_CubeContainer;
	private String m_ModuleKey;
	private int m_CurrentSlice;
	/**
	 * Last on state seen for mode event id 31; passed to panels as they are selected in
	 * setVisiblePanels.
	 */
	protected boolean m_GenerationState = false;


	protected JPanel m_GlassPanel;

	public SagittalScrollPanel(VoxelCube cube,CubeOrientation orient, AbstractUI container, PanActionController controller,String moduleKey){
		super();

		m_Cube = cube;
		m_Orientation = orient;
		m_CubeContainer=container;
		m_Controller = controller;
		m_ModuleKey = moduleKey;
		m_Controller.addSliceChangeListener(this);
		m_Controller.addModeChangeListener(this);


		// The cast assumes the main frame's glass pane is a JPanel; it is shown as a click catcher
		// while the grid dialog is open.
		m_GlassPanel = (JPanel) m_CubeContainer.getMainFrame().getGlassPane();

		// createPanels must run first, since createGUI calls setVisiblePanels, which reads
		// m_Panels by index.
		createPanels();
		createGUI();

		addMouseListener(new MouseAdapter()
		{
			public void mouseExited(MouseEvent me)
			{
				// Passes -1 to the controller whenever the pointer leaves this panel.
				m_Controller.setHighlitedSagittal(-1);
			}
		});

	}

	private void createGUI(){
		m_ScrollBar = new JScrollBar(Adjustable.VERTICAL);
		m_ScrollBar.setBlockIncrement(1);//We need to change it because when there is a big greyzone cube, block
		//increments can be unforesseeble
		//So, lets fix them at 1
		m_ScrollBar.setMaximumSize(new Dimension(15,9999));
		m_ScrollBar.setPreferredSize(new Dimension(15,9999));
		m_AdjustmentListener = new AdjustmentListener()
		{
			public void adjustmentValueChanged(AdjustmentEvent adjustmentEvent)
			{
		        int index = adjustmentEvent.getValue();
		        // Forwards the scroll value as the sagittal slice, together with whether the user
		        // is still dragging.
		        m_Controller.setSagittalSlice(index, m_ScrollBar.getValueIsAdjusting());
			}
		};
		m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);

		SliceEditorPan sliceEditor = new SliceEditorPan(m_Controller,m_ModuleKey);
		m_Controller.addSliceChangeListener(sliceEditor);

	  // lets initiate the grid selection dialog
		m_Dialog = new GridSelectionDlg(m_CubeContainer.getDialogOwner(),this,sliceEditor.getPanel(),4,4,20);

		// Any click on the glass pane closes the grid dialog and hides the pane again.
		m_GlassPanel.addMouseListener(new MouseAdapter(){
			public void mousePressed(MouseEvent me)
			{
				m_Dialog.dispose();
				m_GlassPanel.setVisible(false);
			}
		});

		Action action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The glass pane is shown before the dialog so that a click outside the dialog
				// reaches the listener above.
				m_GlassPanel.setVisible(true);
				m_Dialog.setLocation(m_GridButton.getLocationOnScreen());
				m_Dialog.setVisible(true);
			}
		};
		m_GridButton = UITools.createButton(action,ResImg.loadIcon("i_image_toolbar_16.png"),ResImg.loadIcon("i_image_toolbar_16_h.png"), ResImg.loadIcon("i_image_toolbar_16_s.png"),ResImg3D.TIP_SHOW_VIEWPORT_SETTINGS,true);
		m_GridButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				onQuickshot();
			}
		};
    	m_QuickshotButton = UITools.createButton(action,ResImg.loadIcon("i_snapshot_16.png"),ResImg.loadIcon("i_snapshot_16.png"), ResImg.loadIcon("i_snapshot_16.png"), ResImg3D.TIP_QUICKSHOT,true);
    	m_QuickshotButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);



    	action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Maximize and restore each swap which of the two buttons is visible, so only one
				// shows at a time.
				m_Controller.maximizeSagittal(true);
				m_MaximizeButton.setVisible(false);
				m_RestoreButton.setVisible(true);
			}
		};
		m_MaximizeButton = UITools.createButton(action,ResImg.loadIcon("i_image_maximize_black_16.png"),ResImg.loadIcon("i_image_maximize_black_16_h.png"), ResImg.loadIcon("i_image_maximize_black_16_s.png"),ResImg.TIP_IMAGE_MAXIMIZE,true);

		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				m_Controller.maximizeSagittal(false);
				m_RestoreButton.setVisible(false);
		    	m_MaximizeButton.setVisible(true);
			}
		};
		m_RestoreButton = UITools.createButton(action,ResImg.loadIcon("i_image_restore_black_16.png"),ResImg.loadIcon("i_image_restore_black_16_h.png"), ResImg.loadIcon("i_image_restore_black_16_s.png"),ResImg.TIP_IMAGE_RESTORE,true);

		m_MaximizeButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_RestoreButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_RestoreButton.setVisible(false);
		m_EastPanel = PanelFactory.createEmptyPanel(0);
		JPanel innerEast = PanelFactory.createEmptyPanel(1);
		innerEast.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_EastPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		innerEast.add(m_MaximizeButton);
		m_MaximizeButton.setAlignmentX(0.5f);
		innerEast.add(m_RestoreButton);
		m_RestoreButton.setAlignmentX(0.5f);
		innerEast.add(m_QuickshotButton);
		m_QuickshotButton.setAlignmentX(0.5f);
		innerEast.add(m_GridButton);
		m_GridButton.setAlignmentX(0.5f);

		innerEast.add(m_ScrollBar);
		m_EastPanel.add(innerEast);
		m_EastPanel.add(Box.createHorizontalStrut(1));

		//and do it again
		m_GridButton.setAlignmentX(0.5f);
		m_MaximizeButton.setAlignmentX(0.5f);

		m_BasePanel = new JPanel();

		m_BasePanel.setComponentOrientation( ComponentOrientation.LEFT_TO_RIGHT);
		// Shows only the offset 0 panel: min = 6 - 0 = 6 and max = 7, in one row.
		setVisiblePanels(1,0,1);

		this.setLayout(new BorderLayout());
		this.add(m_BasePanel,BorderLayout.CENTER);
		this.add(m_EastPanel,BorderLayout.EAST);
		// Each resize of this panel is reported to the controller.
		addComponentListener(new ComponentAdapter(){
			public void componentResized(ComponentEvent event)
			{
				m_Controller.panelResized();
			}
		});
	}


	public void removeGlassPanel(){
		m_GlassPanel.setVisible(false);
	}
	/**
	 * When called adjusts the visible properties of the panels so that they adhere to the requested x* y grid size.
	 * It also sets the relative focus of the panels.
	 * This is a callback from the grid selection dialog through belsatec.ui.IGridSizeReceiver
	 */
	public void setGridSize( int x, int y){
		m_GridButton.setSelected(false);
		//We have to calculate focus first
		//Focus is wherever the center of the grid is at.
		if(x > 0){//this means that user clicked a fine size NxN
			int fx = 0;
			int fy;


			if(y % 2 == 0){//even number coords
				fy = (int) (1.0*y / 2.0 ) - 1;
			}
			else{//uneven number coords
				fy = (int) (1.0*y / 2.0 );
			}
			fx = (int) (1.0*x / 2.0 );

			int focus = (fy * x) + fx;


			boolean change = setVisiblePanels(x*y,focus,y);

			if(change){
				// The controller is told about the new grid only when the layout was rebuilt.
				m_Controller.setPanelGrid(x*y, y, focus,m_ModuleKey);
			}
		}else{
			System.out.println("Cancelled");
		}
	}

	private void onQuickshot(){
		// Runs off the event thread so the 200 ms pause between the two quickshot calls does not
		// block the UI.
		Thread invertThread = new Thread(new Runnable()
		{
			public void run()
			{
				try{
					m_Controller.quickshot(m_ModuleKey, true);
					Thread.sleep(200);
					m_Controller.quickshot(m_ModuleKey, false);
				}catch(Exception e){}
			}
		});


		IPrintablePanel [] panels=
				 getVisiblePanels();//Fetch the currently visible panels


		// Passes the panels in grid order together with the current row count.
		m_CubeContainer.onQuickshot(panels,m_CurrentRowCnt,false,false,false,false,false);

		invertThread.start(); 
	}






	private void createPanels(){
		// Builds offsets from -m_Focus up to 15 - m_Focus, sixteen panels in all, each registered
		// with the controller.
		int max = 16 - m_Focus;
		for(int i=-1 * m_Focus;i<max;i++){
			Color color;
			if((i)==0){
				color=CubeOrientation.SAGITTAL;
			}else{
				color=CubeOrientation.SECONDARY_SAGITTAL;
			}
			SagittalSlicePanel panel = new SagittalSlicePanel(m_Cube,m_Orientation, m_CubeContainer,m_Controller,i,m_ModuleKey,color);
			m_Controller.addListeningPanel(panel);
			m_Panels.add(panel);

		}
	}




	//Registers every slice panel as a slice change listener of the given controller
		public void linkSliceChanges(PanActionController controller){
			for(int i=0;i<m_Panels.size();i++){
				controller.addSliceChangeListener(m_Panels.get(i));
			}
		}

	/**
	 * Keeps exactly one of maximize and restore visible, matching the state given by the caller.
	 */
	public void setButtonState(boolean maximized){
		m_MaximizeButton.setVisible(!maximized);
		m_RestoreButton.setVisible(maximized);
	}

	public boolean setVisiblePanels(int panelCnt,int focus,int rows){
		boolean change = false;
		// A change of focus alone, with the same count and rows, leaves the layout unchanged.
		if(panelCnt != m_PanelCnt || rows != m_CurrentRowCnt){

		m_PanelCnt = panelCnt;
		change = true;
		m_BasePanel.removeAll();
		// GridLayout ignores the column count when rows is nonzero and derives the columns from
		// the number of added panels.
		m_BasePanel.setLayout(new GridLayout(rows,m_PanelCnt));
		// The visible panels are the contiguous index range from m_Focus - focus up to that index
		// plus panelCnt.
		int min = m_Focus - focus;
		int max = min + panelCnt;
		// All panels are deselected first, so panels that leave the grid end up unselected.
		for(SagittalSlicePanel spp : m_Panels){
			spp.setSelected(false,false);

		}
		for(int i=min;i<max;i++){
			SagittalSlicePanel panel = m_Panels.get(i);
				m_BasePanel.add(panel);
				panel.setSelected(true,m_GenerationState);
		}
		m_BasePanel.validate();
		}

		// Stored even when nothing changed, so getRowCnt reflects the last request.
		m_CurrentRowCnt=rows;
		return change;
	}


	public int getRowCnt(){
		return m_CurrentRowCnt;
	}

	public int getPanelCnt(){
		return m_PanelCnt;
	}

	public IPrintablePanel [] getVisiblePanels(){
		// Components were added in index order, so the array runs from the lowest visible offset
		// to the highest.
		Component [] c = m_BasePanel.getComponents();
		IPrintablePanel []	panels = new IPrintablePanel [ c.length];

		for(int i=0;i<c.length;i++){
			panels[i] = (IPrintablePanel) c[i];
		}





		return panels;
	}

	public int getSlice(){
		return m_CurrentSlice;
	}

	public String getModuleKey(){
		return m_ModuleKey;
	}




	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		int id = event.getID();
		boolean on = event.on();


		// Only mode id 31 is handled; it takes effect on the next layout rebuild.
		if(id==31){
			m_GenerationState = on;

		}

	}



	@Override
	public void sliceChangePerformed(SliceChangeEvent event) {
		int id = event.getID();
		boolean changeOn = event.getChangeState();
		// Ids 18 and 27 always resync the scroll bar. Id 3 does so only when the change state is
		// off and the slice differs from the scroll value. In each case the event source must be a
		// SliceControllerPan.
		if((id == 18 || id == 27))
		{
			SliceControllerPan sc = (SliceControllerPan)(event.getSource());
			//Obtain current slice
			m_CurrentSlice = sc.getCurrentSagittal();
			updatePanel(m_CurrentSlice,0,sc.getMaxSagittal());
		}

		else if(id==3 ){

		{
				if(!changeOn){
					SliceControllerPan sc = (SliceControllerPan)(event.getSource());
					//Obtain current slice
					m_CurrentSlice = sc.getCurrentSagittal();
					if(m_CurrentSlice != m_ScrollBar.getValue())	updatePanel(m_CurrentSlice,0,sc.getMaxSagittal());
				}
			}

		}
	}

	public void updatePanel(int current,int min,int max){
		// The listener is removed while setValues runs, so that moving the bar programmatically
		// does not call setSagittalSlice again. The extent is 0 and the range runs from min to
		// max.
		m_ScrollBar.removeAdjustmentListener(m_AdjustmentListener);
		m_ScrollBar.setValues(current, 0, min, max);
		m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);
	}


	public ArrayList <Integer> getVisiblePanelIds(){
		Component[] c = m_BasePanel.getComponents();
		ArrayList <Integer> ids = new ArrayList<Integer>(c.length);
		for(int i=0;i<c.length;i++){
			// Each visible component is cast to SagittalSlicePanel, and its position is read in
			// grid order.
			ids.add(((SagittalSlicePanel)c[i]).getPosition());
		}
		return ids;
	}



}
