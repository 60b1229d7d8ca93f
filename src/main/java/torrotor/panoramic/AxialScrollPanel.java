/*
 * Shows a strip of neighbouring axial slice panels in a configurable grid, with a vertical scroll
 * bar and buttons for maximizing, snapshotting and picking the grid size. Sixteen slice panels are
 * built once, each with an offset around the current slice, and a chosen grid size selects a
 * contiguous range of them centred on the focus panel. Scroll bar moves go to the shared
 * PanActionController, and slice change events from the controller move the scroll bar back
 * without re-firing. The panel list must exist before the GUI is built, because the first layout
 * pass reads from it.
 */
package torrotor.panoramic;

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
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.VoxelCube;

public class AxialScrollPanel extends JPanel implements ActionModeChangeListener, SliceChangeListener, IGridSizeReceiver
{
	//Scroll capability fields
	private  Vector<AxialSlicePanel> m_Panels = new Vector<AxialSlicePanel>();
	/**
	 * All 16 panels are kept here in offset order, from -6 to +9, so the panel for offset k sits
	 * at index k + m_Focus.
	 */
	JScrollBar m_ScrollBar = null;

	//Control panel buttons
	private JButton m_GridButton;
	private JButton m_QuickshotButton;
	private JButton m_MaximizeButton;
	private JButton m_RestoreButton;

	//Layout fields
	public JPanel m_BasePanel;
	JPanel m_EastPanel;
	GridSelectionDlg m_Dialog;

	//Calculation and Data fields
	private int m_Focus = 6;
	/**
	 * Index in m_Panels of the offset-0 panel, which is the current slice.
	 */
	private int m_PanelCnt = 16;
	/**
	 * Starts at 16 so that the first setVisiblePanels(1,0,1) call counts as a change and builds
	 * the initial layout.
	 */
	LinkedList<BufferedImage> m_ImageCache = null;
	public VoxelCube m_Cube;
	private CubeOrientation m_Orientation;
	private int m_CurrentRowCnt = 0;

	//Listener fields
	private PanActionController m_Controller;
	private AdjustmentListener m_AdjustmentListener;
	private AbstractUI m_CubeContainer;
	private String m_ModuleKey;

	//State fields
	private int m_CurrentSlice;


	//States
	protected boolean m_GenerationState = false;

	protected JPanel m_GlassPanel;

	/*-----------------------------------------------------------------------
	Constructor
	 * ---------------------------------------------------------------------*/

	public AxialScrollPanel(VoxelCube cube, CubeOrientation orient, AbstractUI container, PanActionController controller, String moduleKey)
	{
		super();

		m_Cube = cube;
		m_Orientation = orient;
		m_CubeContainer = container;
		m_Controller = controller;
		m_ModuleKey = moduleKey;
		m_Controller.addSliceChangeListener(this);
		m_Controller.addModeChangeListener(this);

		m_GlassPanel = (JPanel) m_CubeContainer.getMainFrame().getGlassPane();
		// Must run before createGUI, since createGUI calls setVisiblePanels, which reads panels
		// from m_Panels by index.
		createPanels();
		createGUI(); //GUI Layout

		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseExited(MouseEvent me) {
				// -1 clears any highlighted axial panel once the pointer leaves this panel.
				m_Controller.setHighlitedAxial(-1);
			}
		});
	}

	/*-----------------------------------------------------------------------
	Gui creators
	 * ---------------------------------------------------------------------*/
	private void createGUI()
	{
		m_ScrollBar = new JScrollBar(JScrollBar.VERTICAL);
		m_ScrollBar.setBlockIncrement(1);
		m_ScrollBar.setMaximumSize(new Dimension(15,9999));
		m_ScrollBar.setPreferredSize(new Dimension(15,9999));

	    this.m_AdjustmentListener = new AdjustmentListener()
	    {
			public void adjustmentValueChanged( AdjustmentEvent adjustmentEvent )
			{
				final int index = adjustmentEvent.getValue( );
				// Also passes the dragging flag, so the controller can tell a live drag from a
				// final value.
				m_Controller.setAxialSlice(index, m_ScrollBar.getValueIsAdjusting());
			}
		};

		m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);

		SliceEditorPan sliceEditor = new SliceEditorPan(m_Controller, m_ModuleKey);
		m_Controller.addSliceChangeListener(sliceEditor);
		m_Dialog = new GridSelectionDlg(this.m_CubeContainer.getDialogOwner(), this, sliceEditor.getPanel(), 4, 4, 20);


		// The glass pane is shown together with the dialog, so a press anywhere outside the dialog
		// lands here, closes the dialog and hides the pane again.
		m_GlassPanel.addMouseListener(new MouseAdapter()
		{
			@Override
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
				m_GlassPanel.setVisible(true);
				m_Dialog.setLocation(m_GridButton.getLocationOnScreen());
				m_Dialog.setVisible(true);
			}
		};

		this.m_GridButton = UITools.createButton(action,
												 ResImg.loadIcon("i_image_toolbar_16.png"),
												 ResImg.loadIcon("i_image_toolbar_16_h.png"),
												 ResImg.loadIcon("i_image_toolbar_16_s.png"),
												 ResImg3D.TIP_SHOW_VIEWPORT_SETTINGS,true);
		this.m_GridButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

		//Maximize individual Axial slice panel
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				m_Controller.maximizeAxial(true);
				m_MaximizeButton.setVisible(false);
				m_RestoreButton.setVisible(true);
			}
		};

		this.m_MaximizeButton = UITools.createButton(action,
				 					  ResImg.loadIcon("i_image_maximize_black_16.png"),
				 					  ResImg.loadIcon("i_image_maximize_black_16_h.png"),
				 					  ResImg.loadIcon("i_image_maximize_black_16_s.png"),
				 					  ResImg.TIP_IMAGE_MAXIMIZE,true);

		//Restore Maximized Axial Slice panel
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				m_Controller.maximizeAxial(false);
				m_RestoreButton.setVisible(false);
				m_MaximizeButton.setVisible(true);
			}
		};

		this.m_RestoreButton = UITools.createButton(action,
				 					  ResImg.loadIcon("i_image_restore_black_16.png"),
				 					  ResImg.loadIcon("i_image_restore_black_16_h.png"),
				 					  ResImg.loadIcon("i_image_restore_black_16_s.png"),
				 					  ResImg.TIP_IMAGE_RESTORE,true);

		m_MaximizeButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_RestoreButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_RestoreButton.setVisible(false);

		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				onQuickshot();
			}

		};

		this.m_QuickshotButton = UITools.createButton(action,
	 					  ResImg.loadIcon("i_snapshot_16.png"),
	 					  ResImg.loadIcon("i_snapshot_16.png"),
	 					  ResImg.loadIcon("i_snapshot_16.png"),
	 					  ResImg3D.TIP_QUICKSHOT,true);

		this.m_QuickshotButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

		//Layouts the panels
		this.m_EastPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JPanel innerEast = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		innerEast.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		this.m_EastPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		innerEast.add(this.m_MaximizeButton);
		m_MaximizeButton.setAlignmentX((float)0.5);
		innerEast.add(this.m_RestoreButton);
		m_RestoreButton.setAlignmentX((float)0.5);
		innerEast.add(this.m_QuickshotButton);
		m_QuickshotButton.setAlignmentX((float)0.5);

		innerEast.add(this.m_GridButton);

		m_GridButton.setAlignmentX((float)0.5);
		innerEast.add(m_ScrollBar);
		m_EastPanel.add(innerEast);

		m_EastPanel.add(Box.createHorizontalStrut(1));
		m_GridButton.setAlignmentX((float)0.5);
		m_MaximizeButton.setAlignmentX((float)0.5);

		this.m_BasePanel = new JPanel();
		this.m_BasePanel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);

		// Initial layout shows one panel with focus 0: min = 6 - 0 = 6 and max = 7, so only the
		// offset-0 panel is visible.
		setVisiblePanels(1,0,1);

		this.setLayout(new BorderLayout());
		this.add(this.m_BasePanel, BorderLayout.CENTER);
		this.add(this.m_EastPanel, BorderLayout.EAST);


		addComponentListener( new ComponentAdapter()
		{
			@Override
			public void componentResized(ComponentEvent  event )
			{
				m_Controller.panelResized();
			}
		});

	}

	/*-----------------------------------------------------------------------
	Actions
	 * ---------------------------------------------------------------------*/

	public void removeGlassPanel()
	{
		m_GlassPanel.setVisible(false);
	}


	/**
	 * Gets the grid chosen in the dialog and works out which panel in the x by y grid holds the
	 * current slice. For 4x4: y is even, so fy = 4/2 - 1 = 1, fx = 2 and focus = 1*4 + 2 = 6. That
	 * shows panels 0..15, which is all of them. For 3x3: fy = 1, fx = 1, focus = 4, which shows
	 * indices 2..10, offsets -4..+4.
	 */
	public void setGridSize(int x, int y)
	{
		this.m_GridButton.setSelected(false);

		// An x of zero or less is taken as a cancelled dialog, and the layout is left unchanged.
		if(x>0)
		{
			int fx = 0, fy;
			if(y%2==0)
			{
				fy = (int) (1.*y/2.) - 1;
			}
			else
			{
				fy = (int) (1.*y/2.);
			}
			fx = (int) (1.*x/2.);

			int focus = fy*x + fx;
			boolean change = setVisiblePanels(x*y, focus,y);
			// The controller hears of the new grid only when the layout really changed.
			if (change)
			{
				m_Controller.setPanelGrid(x*y, y, focus,m_ModuleKey);

			}
		}
		else
		{
			System.out.println("Cancelled");
		}

	}

	/**
	 * Hands the visible panels to the container for the snapshot first. A background thread then
	 * switches the controller's quickshot state on and, after 200 ms, off again.
	 */
	private void onQuickshot()
	{

		// Create the invert thread
		final Thread invertThread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{


					m_Controller.quickshot(m_ModuleKey, true);
					Thread.sleep( 200 );
					m_Controller.quickshot(m_ModuleKey, false);
				}
				catch (Exception e)
				{}

			}
		});

		//Get the current visible panels
		IPrintablePanel[] panels = this.getVisiblePanels();
		this.m_CubeContainer.onQuickshot(panels, this.m_CurrentRowCnt, false, false, false, false, false);
		invertThread.start();
	}

	/*-----------------------------------------------------------------------
	Panel Creation
	 * ---------------------------------------------------------------------*/

	private void createPanels()
	{
		// Builds offsets -6 through +9, which makes 16 panels. Only offset 0 gets the primary
		// axial colour.
		int max = 16-m_Focus;
		for(int i = -1 * m_Focus; i<max;i++)
		{
			Color color;
			if(i==0)
			{
				color = CubeOrientation.AXIAL;
			}
			else
			{
				color = CubeOrientation.SECONDARY_AXIAL;

			}
			AxialSlicePanel panel = new AxialSlicePanel(this.m_Cube, this.m_Orientation, this.m_CubeContainer, this.m_Controller, i, m_ModuleKey, color);

			m_Controller.addListeningPanel(panel);
			m_Panels.add(panel);
		}
	}

	/**
	 * Registers every slice panel with a second controller so it also gets that controller's slice
	 * changes.
	 */
	public void linkSliceChanges(PanActionController controller)
	{

		for(int i = 0; i<m_Panels.size();i++)
		{
			controller.addSliceChangeListener(m_Panels.get(i));
		}
	}

	/**
	 * Lets outside callers keep the two buttons in step with a maximize state that was changed
	 * elsewhere.
	 */
	public void setButtonState(boolean maximized)
	{
		m_MaximizeButton.setVisible(!maximized);
		m_RestoreButton.setVisible(maximized);
	}

	/**
	 * Shows panelCnt panels taken from m_Panels starting at index m_Focus - focus, so the panel at
	 * grid cell focus is the offset-0 panel. The range must stay within 0..16, otherwise get
	 * throws. Only a change in count or rows rebuilds the layout, so a request that differs only
	 * in focus returns false and leaves the grid as it is.
	 */
	public boolean setVisiblePanels(int panelCnt, int focus, int rows)
	{
		//Flag to notify if the change is actually performed
		//This method is called from various events (even when no change is needed), so a flag is needed
		boolean change = false;

		//Check if the request involves a change;
		if(panelCnt != m_PanelCnt|| rows!=m_CurrentRowCnt)
		{
			this.m_PanelCnt = panelCnt;
			change = true;

			this.m_BasePanel.removeAll();

			// When rows is non-zero, GridLayout ignores the column count and derives the columns
			// from rows and the number of components.
			this.m_BasePanel.setLayout(new GridLayout(rows,m_PanelCnt));

			int min = m_Focus-focus;
			int max = min+panelCnt;

			//Remove selection from all panels
			for(AxialSlicePanel spp : m_Panels)
			{
				spp.setSelected(false, false);
			}

			//Add grid and focus to visible panels.
			for(int i = min;i<max; i++)
			{
				AxialSlicePanel panel = m_Panels.get(i);
				this.m_BasePanel.add(panel);

				// Visible panels are selected with the current generation state, which the mode
				// change with id 31 sets.
				panel.setSelected(true, this.m_GenerationState);
			}
			this.m_BasePanel.validate();
		}

		// The row count is recorded even when nothing changed, so getRowCnt and the next
		// comparison use the last request.
		this.m_CurrentRowCnt = rows;
		return change;
	}

	/*-----------------------------------------------------------------
	Getters
	 ----------------------------------------------------------------*/

	public int getRowCnt()
	{
		return m_CurrentRowCnt;
	}

	public int getPanelCnt()
	{
		return m_PanelCnt;
	}

	/**
	 * Returns the visible panels in the order they were added, which is row-major grid order. It
	 * relies on the base panel holding only slice panels, since each component is cast.
	 */
	public IPrintablePanel[] getVisiblePanels()
	{
		Component[] c = this.m_BasePanel.getComponents();
		IPrintablePanel[] panels = new IPrintablePanel[c.length];
		for(int i = 0; i<c.length;i++)
		{
			panels[i] = (IPrintablePanel) c[i];
		}
		return panels;
	}

	public int getSlice()
	{
		return m_CurrentSlice;
	}

	public String getModuleKey()
	{
		return this.m_ModuleKey;
	}
	/*-----------------------------------------------------------------
	Modular functions
	 ----------------------------------------------------------------*/

	public void actionModeChangePerformed(ActionModeChangeEvent event)
	{
		int id = event.getID();
		boolean on = event.on();
		// Only mode id 31 is tracked. It sets the generation flag that setVisiblePanels passes to
		// panels it selects.
		if(id==31)
		{
			m_GenerationState = on;
		}

	}

	public void sliceChangePerformed(SliceChangeEvent event)
	{
		int id = event.getID();
		boolean changeOn = event.getChangeState();

		//Always update the scroll bar for these events
		if(id==17
		|| id==18
		|| id==27
		)
		{

			SliceControllerPan sc = (SliceControllerPan) event.getSource();
			this.m_CurrentSlice = sc.getCurrentAxial();
			updatePanel(this.m_CurrentSlice, sc.getDataRangeMin(), sc.getDataRangeMax());
		}

		//Only perform on not changing
		else if(id==2 && !changeOn)
		{
			SliceControllerPan sc = (SliceControllerPan) event.getSource();
			this.m_CurrentSlice = sc.getCurrentAxial();

			if(this.m_CurrentSlice!= m_ScrollBar.getValue())
			{
				updatePanel(this.m_CurrentSlice, sc.getDataRangeMin(), sc.getDataRangeMax());
			}

		}
	}
	/**
	 * The listener is taken off while the values are set, so a programmatic move does not send a
	 * fresh setAxialSlice back to the controller and start a loop. The extent is 0, so the whole
	 * range from min to max can be reached.
	 */
	public void updatePanel(int current, int min, int max)
	{
		m_ScrollBar.removeAdjustmentListener(m_AdjustmentListener);
		this.m_ScrollBar.setValues(current, 0, min, max);
		m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);
	}
	/**
	 * Collects getPosition from each visible panel in grid order. Like getVisiblePanels, it
	 * expects every component to be an AxialSlicePanel.
	 */
	public ArrayList<Integer> getVisiblePanelIds()
	{
		Component[] c = this.m_BasePanel.getComponents();
		ArrayList<Integer> ids = new ArrayList<Integer>(c.length);
		for(int i = 0; i<c.length; i++)
		{
			ids.add(((AxialSlicePanel) c[i]).getPosition());
		}
		return ids;
	}
}
