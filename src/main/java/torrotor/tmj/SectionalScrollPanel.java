/*
 * Shows a grid of sectional image panels for one module, with a horizontal scroll bar that picks
 * the slice and tool buttons for the grid layout dialog, quickshot, and maximize/restore. The
 * constructor first builds a fixed strip of panels, with positions running from -m_Focus up to
 * m_PanelCnt - m_Focus - 1 around a focus panel, and then builds the GUI. setVisiblePanels places
 * a contiguous window of that strip into the grid. User input goes out to TMJActionController:
 * slice index, grid size, maximize and quickshot. Slice-change events from the controller come
 * back in to move the scroll bar, apply grid layouts and track whether sections exist.
 */
package torrotor.tmj;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Graphics2D;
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
import torrotor.panoramic.SliceController;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.VoxelCube;

public class SectionalScrollPanel extends JPanel implements ActionModeChangeListener, SliceChangeListener,
		IGridSizeReceiver {

	/**
	 * Holds every panel built by createPanels; list index equals panel position plus m_Focus, so
	 * index m_Focus is the focus panel at position 0.
	 */
	private Vector<SectionalTMJPanel> m_Panels = new Vector<SectionalTMJPanel>();
	JScrollBar m_ScrollBar = null;
	private JButton m_GridButton;
	private JButton m_QuickshotButton;
	private JButton m_MaximizeButton;
	private JButton m_RestoreButton;
	JPanel m_BasePanel;
	JPanel m_EastPanel;
	GridSelectionDlg m_Dialog;
	/**
	 * List index of the focus panel, which is also the number of panels placed before it; with the
	 * defaults, positions run from -27 to 27.
	 */
	private int m_Focus = 27;
	/**
	 * While createPanels runs, this is the total number of panels to build; afterwards
	 * setVisiblePanels overwrites it with the number currently shown.
	 */
	private int m_PanelCnt = 55;
	LinkedList<BufferedImage> m_ImageCache = null;
	public VoxelCube m_Cube;
	private CubeOrientation m_Orientation;
	private int m_CurrentRowCnt = 1;
	private TMJActionController m_Controller;
	private AdjustmentListener m_AdjustmentListener;
	private AbstractUI m_CubeContainer;
	private String m_ModuleKey;
	/**
	 * Last slice state read from the controller; sliceChangePerformed compares against these so
	 * the scroll bar is reset only when one of them differs.
	 */
	private int m_CurrentSlice;
	private int m_SliceCnt;
	private int m_SliceDistance;
	/**
	 * Set by mode event 31 and handed to each panel that setVisiblePanels selects.
	 */
	private boolean m_GenerationState = false;
	protected JPanel m_GlassPanel;
	/**
	 * Starts true; slice events set it from whether sections exist for this module, and events 20
	 * and 27 set it back to true.
	 */
	private boolean m_PanelsCleared = true;

	public SectionalScrollPanel(VoxelCube cube, CubeOrientation orient,
			AbstractUI container, TMJActionController controller, String moduleKey) {
		m_Cube = cube;
		m_Orientation = orient;
		m_CubeContainer = container;
		m_Controller = controller;
		m_ModuleKey = moduleKey;

		m_Controller.addSliceChangeListener(this);
		m_Controller.addModeChangeListener(this);

		m_GlassPanel = (JPanel) m_CubeContainer.getMainFrame().getGlassPane();

		// createPanels must run first, because the scroll bar listener built in createGUI reads
		// m_Panels.get(0).
		createPanels();
		createGUI();
	}

	private void createGUI() {

		m_ScrollBar = new JScrollBar(JScrollBar.HORIZONTAL);
		m_ScrollBar.setAlignmentX(0f);
		m_ScrollBar.setAlignmentY(0f);
		m_ScrollBar.setBlockIncrement(1);
		m_ScrollBar.setMaximumSize(new Dimension(9999, 15));
		m_ScrollBar.setPreferredSize(new Dimension(9999, 15));
		m_AdjustmentListener = new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent adjustmentEvent) {
				// The value is a slice index, since updatePanel sets the range to 0..m_SliceCnt-1;
				// the call also passes whether the user is still dragging the knob.
				int index = adjustmentEvent.getValue();
				m_Controller.setSectionalSlice(index,
						m_ScrollBar.getValueIsAdjusting(),
						m_Panels.get(0).getModuleKey());
			}
		};

		m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);

		TMJSliceEditor sectionEditor = new TMJSliceEditor(m_Controller,
				m_ModuleKey);

		m_Dialog = new GridSelectionDlg(m_CubeContainer.getDialogOwner(), this,
				sectionEditor.getPanel(), 11, 5, 20);

		// A press on the glass pane closes the grid dialog and hides the pane again.
		m_GlassPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				m_Dialog.dispose();
				m_GlassPanel.setVisible(false);
			}
		});

		Action action = new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				// The glass pane is shown before the dialog, so presses elsewhere in the frame
				// reach the listener above while the dialog is open.
				m_GlassPanel.setVisible(true);
				m_Dialog.setLocationRelativeTo(m_GridButton);
				m_Dialog.setVisible(true);
			}
		};

		m_GridButton = UITools.createButton(action, ResImg
				.loadIcon("i_image_toolbar_16.png"),
				ResImg.loadIcon("i_image_toolbar_16_h.png"), ResImg
						.loadIcon("i_image_toolbar_16_s.png"),
				ResImg3D.TIP_SHOW_VIEWPORT_SETTINGS, true);
		m_Dialog.setLocationRelativeTo(m_GridButton);

		
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onQuickshot();
			}
		};
		m_QuickshotButton = UITools.createButton(action, ResImg
				.loadIcon("i_snapshot_16.png"), ResImg.loadIcon("i_snapshot_16.png"), ResImg
				.loadIcon("i_snapshot_16.png"), ResImg3D.TIP_QUICKSHOT, true);
		m_QuickshotButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

	
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Maximize and restore swap visibility after telling the controller, so only one
				// of the two buttons shows at a time; setButtonState applies the same pairing from
				// outside.
				m_Controller.maximizeCrossSection(true, m_ModuleKey);
				m_MaximizeButton.setVisible(false);
				m_RestoreButton.setVisible(true);
			}
		};

		m_MaximizeButton = UITools.createButton(action, ResImg
				.loadIcon("i_image_maximize_black_16.png"),
				ResImg.loadIcon("i_image_maximize_black_16_h.png"), ResImg
						.loadIcon("i_image_maximize_black_16_s.png"),
				ResImg.TIP_IMAGE_MAXIMIZE, true);

		
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				m_Controller.maximizeCrossSection(false, m_ModuleKey);
				m_RestoreButton.setVisible(false);
				m_MaximizeButton.setVisible(true);
			}
		};

		m_RestoreButton = UITools.createButton(action, ResImg
				.loadIcon("i_image_restore_black_16.png"),
				ResImg.loadIcon("i_image_restore_black_16_h.png"), ResImg
						.loadIcon("i_image_restore_black_16_s.png"),
				ResImg.TIP_IMAGE_RESTORE, true);

		m_MaximizeButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_RestoreButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

		// Starts in the not-maximized state, with only the maximize button shown.
		m_RestoreButton.setVisible(false);

		// Build Tool panel
		m_EastPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		JPanel eastInner1 = PanelFactory
				.createEmptyPanel(BoxLayout.X_AXIS);
		JPanel eastInner2 = PanelFactory
				.createEmptyPanel(BoxLayout.X_AXIS);

		eastInner2.add(Box.createHorizontalStrut(1));

		eastInner2.add(m_GridButton);
		eastInner2.add(m_QuickshotButton);
		eastInner2.add(m_MaximizeButton);
		eastInner2.add(m_RestoreButton);
		eastInner2.add(Box.createHorizontalStrut(1));

		eastInner1.add(m_ScrollBar);
		eastInner1.add(eastInner2);

		m_EastPanel.add(eastInner1);
		m_EastPanel.add(Box.createVerticalStrut(1));

		m_EastPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		eastInner1.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		eastInner2.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_GridButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

		m_BasePanel = new JPanel();
		m_BasePanel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);

		setLayout(new BorderLayout());
		add(m_BasePanel, BorderLayout.CENTER);
		add(m_EastPanel, BorderLayout.NORTH);

		this.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent event) {
				m_Controller.panelResized();
			}
		});
	}

	public void removeGlassPanel() {
		m_GlassPanel.setVisible(false);
	}

	/**
	 * x is the column count and y the row count, and panels fill row by row. The focus is the
	 * middle cell, using the upper middle row when y is even. For x=3, y=2: fy=0, fx=1, focus=1, 6
	 * panels. For x=5, y=3: fy=1, fx=2, focus=7. A non-positive x is ignored, and the grid is sent
	 * to the controller only if the layout changed.
	 */
	public void setGridSize(int x, int y) {

		m_GridButton.setSelected(false);

		if (x > 0) {
			int fx = 0;
			int fy;
			if (y % 2 == 0) {
				fy = ((int) (1.0 * y / 2.0)) - 1;
			} else {
				fy = ((int) (1.0 * y / 2.0));
			}
			fx = (int) (1.0 * x / 2.0);
			int focus = (fy * x) + fx;
			boolean change = setVisiblePanels(x * y, focus, y);
			if (change) {
				m_Controller.setPanelGrid(x * y, y, focus, m_ModuleKey);
			}
		}
	}

	private void onQuickshot() {
		// The capture below runs synchronously before this thread starts. The thread then calls
		// quickshot with true, waits 200 ms and calls it with false; any exception, including an
		// interruption, is dropped.
		Thread invertThread = new Thread(new Runnable() {
			public void run() {
				try {
					m_Controller.quickshot(m_ModuleKey, true);
					Thread.sleep(200);
					m_Controller.quickshot(m_ModuleKey, false);
				} catch (Exception e) {
					// nothing to invert
				}
			}
		});

		IPrintablePanel[] panels = getVisiblePanels();
		m_CubeContainer.onQuickshot(panels, m_CurrentRowCnt, false, false,
				false, false, false);
		invertThread.start();
	}

	private void createPanels() {

		Color focusColor;
		Color color;

		// Module keys starting with "P" use the panorama colours, and the others use the sagittal
		// ones; only position 0 gets the focus colour.
		if (m_ModuleKey.startsWith("P")) {
			focusColor = m_Orientation.PANORAMA;
			color = m_Orientation.SECONDARY_PANORAMA;
		} else {
			focusColor = m_Orientation.SAGITTAL;
			color = m_Orientation.SECONDARY_SAGITTAL;
		}

		Color currColor;

		// With the defaults max is 28, so i runs from -27 to 27, giving 55 panels stored at index
		// i + 27.
		int max = m_PanelCnt - m_Focus;

		// panel indices are relative to the focus panel (index 0)
		for (int i = -1 * m_Focus; i < max; i++)
		{
			if (i == 0) {
				currColor = focusColor;
			} else {
				currColor = color;
			}

			SectionalTMJPanel panel = new SectionalTMJPanel(m_Cube,
					m_Orientation, m_CubeContainer, m_Controller, currColor, i,
					m_ModuleKey);

			// Every panel is registered with the controller, including panels that are never
			// shown.
			m_Controller.addListeningPanel(panel);// listen to changes in the
													// cube itself

			m_Panels.add(panel);

		}
	}

	public void linkSliceChanges(PanActionController controller) {
		// Every created panel, visible or not, also listens to the given panoramic controller.
		for (int i = 0; i < m_Panels.size(); i++) {
			controller.addSliceChangeListener(m_Panels.get(i));
		}
	}

	public void setButtonState(boolean maximized) {
		m_MaximizeButton.setVisible(!maximized);
		m_RestoreButton.setVisible(maximized);
	}

	/**
	 * Rebuilds only when the count or the row count differs, so a change of focus alone does
	 * nothing. It shows m_Panels[min..max) with min = m_Focus - focus, which puts the focus panel
	 * at grid index focus. For example, (6, 1, 2) gives min=26 and max=32, which are positions -1
	 * to 4. It needs focus <= m_Focus and min + panelCnt <= m_Panels.size(), or Vector.get throws.
	 * Because the initial state is 55 panels in 1 row, a first call with exactly those values
	 * leaves the grid empty.
	 */
	public boolean setVisiblePanels(int panelCnt, int focus, int rows) {
		boolean change = false;
		if (panelCnt != m_PanelCnt || rows != m_CurrentRowCnt) {
			m_PanelCnt = panelCnt;
			change = true;
			m_BasePanel.removeAll();

			// When rows is nonzero, GridLayout ignores the column argument and uses ceil(count /
			// rows) columns.
			m_BasePanel.setLayout(new GridLayout(rows, m_PanelCnt));

			int min;

			min = m_Focus - focus;

			int max = min + panelCnt;

			// Deselecting all panels first ensures that panels leaving the grid do not stay
			// selected.
			for (SectionalTMJPanel spp : m_Panels) {
				spp.setSelected(false, false);
			}

			for (int i = min; i < max; i++) {

				SectionalTMJPanel panel = m_Panels.get(i);

				m_BasePanel.add(panel);
				panel.setSelected(true, m_GenerationState);
			}

			// Lays out the newly added children.
			m_BasePanel.validate();
		}
		m_CurrentRowCnt = rows;
		return change;
	}

	public void paintOrientationLabels(JPanel panel) {
		Graphics2D g = (Graphics2D) panel.getGraphics();
	}

	public int getRowCnt() {
		return m_CurrentRowCnt;
	}

	public int getPanelCnt() {
		return m_PanelCnt;
	}

	/**
	 * Reads the focus panel at list index m_Focus, whether or not it is currently in the grid.
	 */
	public boolean imageAvailable() {
		return m_Panels.get(m_Focus).imageAvailable();
	}

	public BufferedImage getFullSizeImage() {
		if (m_Panels.get(m_Focus).imageAvailable()) {
			return m_Panels.get(m_Focus).getFullSizeImage();
		} else {
			return null;
		}
	}

	/**
	 * Returns panels in grid order; the array is empty until setVisiblePanels has rebuilt the grid
	 * once.
	 */
	public IPrintablePanel[] getVisiblePanels() {
		Component[] c = m_BasePanel.getComponents();
		IPrintablePanel[] panels = new IPrintablePanel[c.length];
		for (int i = 0; i < c.length; i++) {
			panels[i] = (IPrintablePanel) c[i];
		}

		return panels;
	}

	public boolean panelsCleared() {
		return m_PanelsCleared;
	}

	public int getSlice() {
		return m_CurrentSlice;
	}

	public String getModuleKey() {
		return m_ModuleKey;
	}

	public void actionModeChangePerformed(ActionModeChangeEvent event) {

		int id = event.getID();
		boolean on = event.on();

		// Affects only panels selected by later setVisiblePanels calls; panels already shown keep
		// their state.
		if (id == 31) {

			m_GenerationState = on;

		}
	}

	public void sliceChangePerformed(SliceChangeEvent event) {

		int id = event.getID();

		// For events 31 and 33, a null key applies to every module; otherwise the event key must
		// match the end of this module key.
		if (id == 31 ||

		id == 33) {

			SliceControllerTMJ sc = (SliceControllerTMJ) event.getSource();

			String sideKey = event.getKey();

			if (sideKey == null || m_ModuleKey.endsWith(sideKey)) {// only listen
																	// to the
																	// side we
																	// belong
																	// to

				int current = sc.getCurrentSection(m_ModuleKey);
				int cnt = sc.getSectionCnt(m_ModuleKey);
				// The section distance is divided by the pixel size and truncated; for example 1.0
				// / 0.25 gives 4, which becomes the scroll bar block increment.
				int dist = (int) (sc.getSectionDistance(m_ModuleKey) / sc
						.getPixelSize());

				if (current != m_CurrentSlice || cnt != m_SliceCnt
						|| dist != m_SliceDistance) {
					m_CurrentSlice = current;
					m_SliceCnt = cnt;
					m_SliceDistance = dist;
					updatePanel();
				}

				// Updated on every matching event, even when the scroll bar is left unchanged.
				m_PanelsCleared = !sc.exist(m_ModuleKey);
			}

		} else if (id == 35) {
			// Unlike events 31 and 33, event 35 needs an exact key match and refreshes only the
			// distance.
			if (m_ModuleKey.equals(event.getKey())) {
				SliceControllerTMJ sc = (SliceControllerTMJ) event.getSource();
				m_SliceDistance = (int) (sc.getSectionDistance(m_ModuleKey) / sc
						.getPixelSize());
				updatePanel();
			}

		}

		else if (id == 36) {
			SliceControllerTMJ sc = (SliceControllerTMJ) event.getSource();
			String moduleKey = event.getKey();
			// Applies this module's stored grid without sending it back to the controller.
			if (m_ModuleKey.equals(moduleKey)) {
				SliceController.Grid g = sc.getPanelGrid(moduleKey);
				int focus = g.getFocus();
				int cnt = g.getPanelCnt();
				int rows = g.getRowCnt();
				setVisiblePanels(cnt, focus, rows);
			}

		} else if (id == 29) {
			SliceControllerTMJ sc = (SliceControllerTMJ) event.getSource();
			// While slices are locked, the module paired with the event's module copies that
			// module's grid, and stores it for itself only when its layout changed.
			if (sc.isLocked()) {
				String moduleKey = event.getKey();
				if (m_ModuleKey.equals(sc.getPairKey(moduleKey))) {
					SliceController.Grid g = sc.getPanelGrid(moduleKey);
					int focus = g.getFocus();
					int cnt = g.getPanelCnt();
					int rows = g.getRowCnt();
					boolean change = setVisiblePanels(cnt, focus, rows);
					if (change) {
						m_Controller.setPanelGrid(cnt, rows, focus, m_ModuleKey);
					}
				}
			}
		} else if (id == 20
				|| id == 27) {

			m_PanelsCleared = true;
		}
	}

	public void updatePanel() {
		// setValues fires an adjustment event, so the listener is detached to keep this update
		// from calling setSectionalSlice. The extent is 0, the range is 0..m_SliceCnt-1, and one
		// block step moves one section distance.
		m_ScrollBar.removeAdjustmentListener(m_AdjustmentListener);
		m_ScrollBar.setValues(m_CurrentSlice, 0, 0, m_SliceCnt - 1);
		m_ScrollBar.setBlockIncrement(m_SliceDistance);
		m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);
	}

	public ArrayList<Integer> getVisiblePanelIds() {
		Component[] c = m_BasePanel.getComponents();
		ArrayList<Integer> ids = new ArrayList<Integer>(c.length);
		for (int i = 0; i < c.length; i++) {
			// The cast holds because only setVisiblePanels adds children, and they are all
			// SectionalTMJPanel.
			ids.add(((SectionalTMJPanel) c[i]).getPosition());
		}
		return ids;
	}
}
