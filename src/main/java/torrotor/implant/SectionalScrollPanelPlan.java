/*
 * Shows a row or grid of cross-section panels, each a fixed offset from a central section, above a
 * toolbar of mode buttons and a horizontal scroll bar that moves through the sections. The
 * constructor registers this panel with the controller for slice and mode events, then builds a
 * pool of section panels, then the GUI. The pool must come first because the first layout takes
 * panels from it. Slice events refresh the cached section count, position and spacing that drive
 * the scroll bar, and scroll bar moves go back to the controller as a new sectional slice. A grid
 * dialog opened from the toolbar calls setGridSize, which picks which pooled panels are shown and
 * where the zero-offset panel sits.
 */
package torrotor.implant;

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
import javax.swing.AbstractButton;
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
import torrotor.module.Img3DModule;
import torrotor.panoramic.PanActionController;
import torrotor.panoramic.SliceControllerPan;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.VoxelCube;

public class SectionalScrollPanelPlan extends JPanel
	implements ActionModeChangeListener, SliceChangeListener, IGridSizeReceiver {

	/**
	 * Pool of every section panel created by createPanels, ordered by offset, so index m_Focus
	 * holds the panel at offset 0.
	 */
	private Vector<SectionalPlanPanel> m_Panels = new Vector<SectionalPlanPanel>();
	JScrollBar m_ScrollBar = null;
	private JButton m_GridButton;
	private JButton m_QuickshotButton;
	private JButton m_MaximizeButton;
	private JButton m_RestoreButton;
	private AbstractButton m_MirrorButton;
	private AbstractButton m_MirrorArchButton;
	private AbstractButton m_FullArcButton;
	private boolean m_MirrorSelected = false;
	private boolean m_MirrorArchSelected = false;
	private boolean m_FullArcSelected = false;
	JPanel m_BasePanel;
	JPanel m_EastPanel;
	GridSelectionDlg m_Dialog;
	/**
	 * Index in m_Panels of the offset-0 panel; it stays fixed, and layouts choose the visible
	 * range around it.
	 */
	private int m_Focus = 38;
	/**
	 * Starts as the size of the pool createPanels builds, then holds the visible count after each
	 * layout. Because the first layout asks for 5, the rebuild always runs.
	 */
	private int m_PanelCnt = 77;
	LinkedList<BufferedImage> m_ImageCache = null;
	public VoxelCube m_Cube;
	private CubeOrientation m_Orientation;
	private int m_CurrentRowCnt = 1;
	private PlanActionController m_Controller;
	private AdjustmentListener m_AdjustmentListener;
	private AbstractUI m_CubeContainer;
	private String m_ModuleKey;
	private int m_CurrentSlice;
	/**
	 * m_CurrentDSlice is the exact section from the controller, and m_CurrentSlice is that value
	 * rounded to the nearest int for the normal scroll range.
	 */
	private double m_CurrentDSlice;
	private int m_SliceCnt;
	/**
	 * Section spacing in pixels, set from the millimetre spacing in m_SliceDistance_mm divided by
	 * the pixel size.
	 */
	private double m_SliceDistance;
	private double m_SliceDistance_mm;
	private boolean m_GenerationState = false;
	protected JPanel m_GlassPanel;

	public SectionalScrollPanelPlan(VoxelCube cube, CubeOrientation orient, AbstractUI container,
		PlanActionController controller, String moduleKey) {
		m_Cube = cube;
		m_Orientation = orient;
		m_CubeContainer = container;
		m_Controller = controller;
		m_ModuleKey = moduleKey;
		m_Controller.addSliceChangeListener(this);
		m_Controller.addModeChangeListener(this);
		// The glass pane is fetched here, before createGUI, because createGUI adds a listener to
		// it.
		m_GlassPanel = (JPanel) m_CubeContainer.getMainFrame().getGlassPane();
		createPanels();
		createGUI();
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseExited(MouseEvent me) {
				// Leaving this panel clears any highlighted section, signalled by -1.
				m_Controller.setHighlitedSection(-1);
			}
		});
	}

	private void createGUI() {
		m_ScrollBar = new JScrollBar(JScrollBar.HORIZONTAL);
		m_ScrollBar.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_ScrollBar.setAlignmentY(Component.TOP_ALIGNMENT);
		m_ScrollBar.setMaximumSize(new Dimension(9999, 15));
		m_ScrollBar.setPreferredSize(new Dimension(9999, 15));
		// In full arc mode the scroll value counts whole spacing steps, so it is mapped back to a
		// section. Example: spacing 4.0 and current section 10.0 give ratio 2, offset 2.0, so
		// scroll value 3 becomes 3*4+2 = 14.
		m_AdjustmentListener = new AdjustmentListener() {
			@Override
			public void adjustmentValueChanged(AdjustmentEvent adjustmentEvent) {
				double index = adjustmentEvent.getValue();
				if (m_FullArcSelected) {
					double dratio = m_CurrentDSlice / m_SliceDistance;
					int ratio = (int) dratio;
					double min = (dratio - ratio) * m_SliceDistance;
					index = index * m_SliceDistance + min;
				}
				m_Controller.setSectionalSlice(index, m_ScrollBar.getValueIsAdjusting());
			}
		};
		m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);
		SectionSliceEditor sectionEditor = new SectionSliceEditor(m_Controller, m_ModuleKey, 110.0);
		m_Dialog = new GridSelectionDlg(m_CubeContainer.getDialogOwner(), this,
			sectionEditor.getPanel(), 11, 7, 20);
		// The glass pane is shown while the grid dialog is open; any click on it closes the dialog
		// and hides the pane again.
		m_GlassPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				m_Dialog.dispose();
				m_GlassPanel.setVisible(false);
			}
		});
		Action action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_GlassPanel.setVisible(true);
				m_Dialog.setLocationRelativeTo(m_GridButton);
				m_Dialog.setVisible(true);
			}
		};
		m_GridButton = UITools.createButton(action,
			ResImg.loadIcon("i_image_toolbar_16.png"),
			ResImg.loadIcon("i_image_toolbar_16_h.png"),
			ResImg.loadIcon("i_image_toolbar_16_s.png"), ResImg3D.TIP_SHOW_VIEWPORT_SETTINGS,
			true);
		m_Dialog.setLocationRelativeTo(m_GridButton);
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onQuickshot();
			}
		};
		m_QuickshotButton = UITools.createButton(action,
			ResImg.loadIcon("i_snapshot_16.png"),
			ResImg.loadIcon("i_snapshot_16.png"),
			ResImg.loadIcon("i_snapshot_16.png"), ResImg3D.TIP_QUICKSHOT,
			true);
		m_QuickshotButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_Controller.maximizeCrossSection(true);
				m_MaximizeButton.setVisible(false);
				m_RestoreButton.setVisible(true);
			}
		};
		m_MaximizeButton = UITools.createButton(action,
			ResImg.loadIcon("i_image_maximize_black_16.png"),
			ResImg.loadIcon("i_image_maximize_black_16_h.png"),
			ResImg.loadIcon("i_image_maximize_black_16_s.png"),
			ResImg.TIP_IMAGE_MAXIMIZE, true);
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_Controller.maximizeCrossSection(false);
				m_RestoreButton.setVisible(false);
				m_MaximizeButton.setVisible(true);
			}
		};
		m_RestoreButton = UITools.createButton(action,
			ResImg.loadIcon("i_image_restore_black_16.png"),
			ResImg.loadIcon("i_image_restore_black_16_h.png"),
			ResImg.loadIcon("i_image_restore_black_16_s.png"),
			ResImg.TIP_IMAGE_RESTORE, true);
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_MirrorSelected = !m_MirrorSelected;
				m_Controller.mirrorCrossSections(m_MirrorSelected);
				m_Controller.localSettingsChange();
			}

		};
		m_MirrorButton = Img3DModule.createButton(action,
			ResImg.loadIcon("i_mirror_16.png"),
			ResImg.loadIcon("i_mirror_16_s.png"),
			ResImg.loadIcon("i_mirror_16_h.png"), ResImg3D.L_MIRROR_CROSS_SECTIONS,
			true);
		m_MirrorButton.setEnabled(true);
		m_MirrorButton.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_MirrorButton.setAlignmentY(Component.TOP_ALIGNMENT);
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_MirrorArchSelected = !m_MirrorArchSelected;
				m_Controller.archMirrorCrossSections(m_MirrorArchSelected);
			}
		};
		m_MirrorArchButton = Img3DModule.createButton(action,
			ResImg.loadIcon("i_mirror_arch_16.png"),
			ResImg.loadIcon("i_mirror_arch_16_s.png"),
			ResImg.loadIcon("i_mirror_arch_16_h.png"),
			ResImg3D.L_ARCH_MIRROR_CROSS_SECTIONS, true);
		m_MirrorArchButton.setEnabled(true);
		m_MirrorArchButton.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_MirrorArchButton.setAlignmentY(Component.TOP_ALIGNMENT);
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// On entering full arc mode the current section is first snapped to the nearest
				// multiple of the spacing, before the mode is switched. Example: section 10.0,
				// spacing 4.0 gives step 3 and section 12.0.
				m_FullArcSelected = m_FullArcButton.isSelected();
				if (m_FullArcSelected) {
					int step = (int) ((m_CurrentDSlice / m_SliceDistance) + 0.5);
					double evenSlice = step * m_SliceDistance;
					m_Controller.setSectionalSlice(evenSlice, false);
				}
				m_Controller.setFullCrossSectionMode(m_FullArcSelected);
				updateScrollBar();
			}
		};
		m_FullArcButton = Img3DModule.createButton(action,
			ResImg.loadIcon("i_locked_16.png"), ResImg.loadIcon("i_locked_16_s.png"),
			ResImg.loadIcon("i_locked_16_h.png"), ResImg3D.L_FULL_ARC_MODE, true);
		m_FullArcButton.setEnabled(true);
		m_FullArcButton.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_FullArcButton.setAlignmentY(Component.TOP_ALIGNMENT);
		m_MaximizeButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_RestoreButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_GridButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_QuickshotButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_MirrorButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_MirrorArchButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_FullArcButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_RestoreButton.setVisible(false);
		m_EastPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel eastInner1 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JPanel eastInner11 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel eastInner2 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		eastInner2.add(Box.createHorizontalStrut(1));
		eastInner2.add(m_FullArcButton);
		eastInner2.add(m_MirrorButton);
		eastInner2.add(m_MirrorArchButton);
		eastInner2.add(m_GridButton);
		eastInner2.add(m_QuickshotButton);
		eastInner2.add(m_RestoreButton);
		eastInner2.add(m_MaximizeButton);
		eastInner2.add(Box.createHorizontalStrut(1));
		eastInner11.add(Box.createVerticalStrut(1));
		eastInner11.add(m_ScrollBar);
		eastInner1.add(eastInner11);
		eastInner1.add(eastInner2);
		m_EastPanel.add(Box.createVerticalStrut(1));
		m_EastPanel.add(eastInner1);
		m_EastPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		eastInner1.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		eastInner2.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_BasePanel = new JPanel();
		m_BasePanel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
		setVisiblePanels(5, 2, 1);
		setLayout(new BorderLayout());
		add(m_BasePanel, BorderLayout.CENTER);
		add(m_EastPanel, BorderLayout.NORTH);

		// Resizes are forwarded so the controller can refit the section images.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent event) {
				m_Controller.panelResized();
			}
		});
	}

	public void removeGlassPanel() {
		m_GlassPanel.setVisible(false);
	}

	@Override
	public void setGridSize(int x, int y) {
		m_GridButton.setSelected(false);
		if (x > 0) {
			int fx = 0, fy;
			if (y % 2 == 0) {
				fy = (1 * y / 2) - 1;
			} else {
				fy = 1 * y / 2;
			}
			fx = 1 * x / 2;
			int focus = fy * x + fx;
			boolean change = setVisiblePanels(x * y, focus, y);
			if (change)
				m_Controller.setPanelGrid(x * y, y, focus, m_ModuleKey);
		}
	}

	private void onQuickshot() {
		// The controller quickshot is called with true, then again with false 200 ms later on a
		// separate thread. The container's own quickshot of the visible panels runs on the calling
		// thread first, because the thread starts last.
		Thread invertThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					m_Controller.quickshot(m_ModuleKey, true);
					Thread.sleep(200);
					m_Controller.quickshot(m_ModuleKey, false);
				} catch (Exception e) {
				}
			}
		});
		IPrintablePanel[] panels = getVisiblePanels();
		m_CubeContainer.onQuickshot(panels, m_CurrentRowCnt, false, false, false, false,
				false);
		invertThread.start();
	}

	private void createPanels() {
		// Offsets run from -m_Focus up to m_PanelCnt-m_Focus-1, so the list index is
		// offset+m_Focus. With the starting values that is -38..38, 77 panels. Only offset 0 gets
		// the primary colour.
		int max = m_PanelCnt - m_Focus;
		for (int i = -1 * m_Focus; i < max; i++) {
			Color color;
			if (i == 0)
				color = CubeOrientation.SAGITTAL;
			else
				color = CubeOrientation.SECONDARY_SAGITTAL;
			SectionalPlanPanel panel = new SectionalPlanPanel(m_Cube, m_Orientation,
					m_CubeContainer,
					m_Controller, color, i, m_ModuleKey);
			m_Controller.addSliceChangeListener(panel);
			m_Controller.addModeChangeListener(panel);
			m_Controller.addModelChangeListener(panel);
			m_Controller.addAnnotationChangeListener(panel);
			m_Panels.add(panel);
		}
	}

	/**
	 * Adds every pooled panel, including hidden ones, as a listener on a second controller.
	 */
	public void linkSliceChanges(PanActionController controller) {
		for (int i = 0; i < m_Panels.size(); i++) {
			controller.addSliceChangeListener(m_Panels.get(i));
		}
	}

	public void linkModelChanges(PlanActionController controller) {
		for (int i = 0; i < m_Panels.size(); i++) {
			controller.addModelChangeListener(m_Panels.get(i));
		}
	}

	public void setButtonState(boolean maximized) {
		m_MaximizeButton.setVisible(!maximized);
		m_RestoreButton.setVisible(maximized);
	}

	/**
	 * Only turns mirroring on when bit 1024 is set; a clear bit leaves the current state
	 * unchanged.
	 */
	public void setMirrorValue(int value) {
		if ((value & 1024) == 1024) {
			m_MirrorSelected = true;
			m_MirrorButton.setSelected(true);
			m_Controller.mirrorCrossSections(m_MirrorSelected);

		}
	}

	/**
	 * Sets bit 1024 when mirroring is on. Otherwise it masks with 0xFFBFF, which has that bit
	 * clear.
	 */
	public int getMirrorValue(int val) {
		int nval = val;
		if (m_MirrorSelected)
			nval |= 1024;
		else
			nval &= 0xFFBFF;
		return nval;
	}

	public boolean getArchMirrorMode() {
		return m_MirrorArchSelected;
	}

	public boolean getFullArcMode() {
		return m_FullArcSelected;
	}

	/**
	 * The grid is rebuilt only when the count or the row count differs, so a new focus alone with
	 * the same sizes shows the same panels. The visible range is m_Focus-focus up to that plus
	 * panelCnt, and it must lie inside the pool. Example: count 5, focus 2 shows indices 36..40,
	 * offsets -2..2. GridLayout with nonzero rows works out its column count from the number of
	 * panels added.
	 */
	public boolean setVisiblePanels(int panelCnt, int focus, int rows) {
		boolean change = false;
		if (panelCnt != m_PanelCnt || rows != m_CurrentRowCnt) {
			m_PanelCnt = panelCnt;
			change = true;
			m_BasePanel.removeAll();
			m_BasePanel.setLayout(new GridLayout(rows, m_PanelCnt));
			int min = m_Focus - focus;
			int max = min + panelCnt;
			// All panels are deselected first, so panels dropped from view lose their selection;
			// the shown ones are then selected with the current generation state.
			for (SectionalPlanPanel spp : m_Panels) {
				spp.setSelected(false, false);
			}
			for (int i = min; i < max; i++) {
				SectionalPlanPanel panel = m_Panels.get(i);
				m_BasePanel.add(panel);
				panel.setSelected(true, m_GenerationState);
			}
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
	 * Every child of m_BasePanel is a section panel added by setVisiblePanels, so each cast holds.
	 * The array follows grid order.
	 */
	public IPrintablePanel[] getVisiblePanels() {
		Component[] c = m_BasePanel.getComponents();
		IPrintablePanel[] panels = new IPrintablePanel[c.length];
		for (int i = 0; i < c.length; i++) {
			panels[i] = (IPrintablePanel) c[i];
		}
		return panels;
	}

	public double getSlice() {
		return m_CurrentDSlice;
	}

	public String getModuleKey() {
		return m_ModuleKey;
	}

	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		int id = event.getID();
		boolean on = event.on();
		if (id == 31) {
			m_GenerationState = on;
		} else if (id == 57) {
			m_FullArcButton.setSelected(on);
			m_FullArcSelected = on;
			updateScrollBar();
		} else if (id == 71) {
			m_MirrorArchButton.setSelected(on);
			m_MirrorArchSelected = on;
		}
	}

	@Override
	public void sliceChangePerformed(SliceChangeEvent event) {
		int id = event.getID();
		if (id == 1
			|| id == 4
			|| id == 29) {
			SliceControllerPan sc = (SliceControllerPan) event.getSource();
			boolean update = false;
			int peakPosition = sc.getCurrentPeakSection();
			// With no peak section, -1, arch mirroring is disabled and unselected in the UI, but
			// the stored flag is kept, so it reappears once a peak exists.
			if (peakPosition == -1) {
				m_MirrorArchButton.setSelected(false);
				m_MirrorArchButton.setEnabled(false);
			} else {
				if (m_MirrorArchSelected)
					m_MirrorArchButton.setSelected(true);
				m_MirrorArchButton.setEnabled(true);
			}
			double newCurrentSection = sc.getCurrentSection();
			m_CurrentSlice = (int) (newCurrentSection + 0.5);
			if (newCurrentSection != m_CurrentDSlice) {
				m_CurrentDSlice = newCurrentSection;
				update = true;
			}
			int val = sc.getSections().size();
			if (val != m_SliceCnt) {
				m_SliceCnt = val;
				update = true;
			}
			m_SliceDistance_mm = sc.getSectionDistance();
			// Example: 2.0 mm spacing at 0.25 mm pixels gives 8.0 pixels. A new spacing in full
			// arc mode re-snaps the section to a multiple of it.
			double newSliceDistance = m_SliceDistance_mm / sc.getPixelSize();
			if (newSliceDistance != m_SliceDistance) {
				m_SliceDistance = newSliceDistance;
				if (m_FullArcSelected) {
					int step = (int) ((m_CurrentDSlice / m_SliceDistance) + 0.5);
					double evenSlice = step * m_SliceDistance;
					m_Controller.setSectionalSlice(evenSlice, false);
				}
				update = true;
			}
			if (update)
				updateScrollBar();
		}
	}

	public void updateScrollBar() {
		// The listener is removed while values are set, so changing the range does not send a
		// slice back to the controller.
		m_ScrollBar.removeAdjustmentListener(m_AdjustmentListener);
		int min = 0;
		int max = m_SliceCnt - 1;
		int current = m_CurrentSlice;
		int intDist = (int) (m_SliceDistance + 0.5);
		// In full arc mode the range counts whole steps on each side of the current section.
		// Example: 101 sections, current 50, spacing 10 give before 5, after 5, max 10, value 5.
		// The visible extent is 0, so the value can reach max.
		if (m_FullArcSelected) {
			current = (int) (m_CurrentDSlice / m_SliceDistance);
			int before = (int) (m_CurrentSlice / m_SliceDistance);
			int after = (int) ((m_SliceCnt - 1 - m_CurrentSlice) / m_SliceDistance);
			max = before + after;
		}
		m_ScrollBar.setValues(current, 0, min, max);
		// Outside full arc mode a block move jumps one rounded spacing; in full arc mode one unit
		// is already one spacing.
		m_ScrollBar.setBlockIncrement(m_FullArcSelected ? 1 : intDist);
		m_ScrollBar.setUnitIncrement(1);
		m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);
	}

	/**
	 * Returns each visible panel's position in grid order, matching getVisiblePanels.
	 */
	public ArrayList<Integer> getVisiblePanelIds() {
		Component[] c = m_BasePanel.getComponents();
		ArrayList<Integer> ids = new ArrayList<Integer>(c.length);
		for (int i = 0; i < c.length; i++) {
			ids.add(((SectionalPlanPanel) c[i]).getPosition());
		}
		return ids;
	}
}
