package torrotor.surfacescan;

import com.planmeca.jicp.IFittingReporter;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.LinkedList;
import javax.media.j3d.BranchGroup;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.vecmath.Color3f;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;

@SuppressWarnings("serial")
public class SurfaceScanUI extends AbstractUI implements ActionModeChangeListener, ModuleChangeListener, IFittingReporter {
	
	/**
	 * Information about a FIT group.
	 *
	 */
	public static enum FITGroup {
		
		NONE,
		A,
		B};
	
	protected FittingSettingsDlg m_FittingSettingsDlg;
	protected FittingDialog m_FittingDialog = null;
	
	/**
	 * Records the last mode set by this UI, ROI or SHOW_DEVIATION. It starts as VIEW.
	 */
	protected PMCanvas3D.GUIMode m_LastGUIMode = PMCanvas3D.GUIMode.VIEW;
	
	protected JToggleButton m_ROIButton;
	protected JToggleButton m_DeviationButton;
	protected JToggleButton m_BeforePaintbrush;
	protected JToggleButton m_AfterPaintbrush;
	protected JToggleButton m_EraserPaintbrush;
	protected JToggleButton m_TrimPaintbrush;
	
	/**
	 * Mixed list of section label strings and buttons, in display order.
	 */
	protected LinkedList<Object> m_ButtonList = new LinkedList<Object>();
	
	private PMCanvas3D m_Canvas;
	private BranchGroup m_Scene;
	
	DeviationMapAdjustmentPanel m_AdjustmentPanel = null;
	SurfaceDeviationCalculatorF m_SdcF = null;
	SurfaceDeviationCalculator m_Sdc = null;
	
	SurfaceModel m_SmDeviationA = null;
	SurfaceModel m_SmDeviationB = null;
	
	/**
	 * Builds the fitting dialog with a fixed 700x700 preferred and minimum size, centred on this
	 * panel. m_Canvas must be non-null here.
	 */
	private void initFittingDialog() {
		
		m_FittingDialog = new FittingDialog(m_Img3DModule, m_DialogOwner, this, ResImg3D.L_FITTING_DIALOG, true, m_Canvas.m_IsParallelProjection);
		m_FittingDialog.setPreferredSize(new Dimension(700, 700));
		m_FittingDialog.setMinimumSize(new Dimension(700, 700));
		m_FittingDialog.setLocationRelativeTo(this);
		m_FittingDialog.resetPanel(m_VoxelCube.getCImage() != null, m_Canvas.m_IsParallelProjection);
	}
	
	private void onFitSurfaceScans() {
		
		// The dialog is created lazily on first use. The constructor already receives the
		// parallel-projection flag, and initFittingDialog resets the panel, so the early return
		// skips a second reset.
		if (m_FittingDialog == null) {
			initFittingDialog();
			m_FittingDialog.setVisible(true);
			return;
		}
		
		// On later opens the panel is reset again, so it reflects whether a CImage is currently
		// loaded and the current projection mode.
		m_FittingDialog.resetPanel(m_VoxelCube.getCImage() != null, m_Canvas.m_IsParallelProjection);
		m_FittingDialog.setVisible(true);
	}
	
	/**
	 * Builds the fitting tool panel and registers its buttons in m_ButtonList under the L_FITTING
	 * label. This should be called once per panel, because each call appends to m_ButtonList
	 * again.
	 */
	protected JPanel createFittingControlsPanel() {
		
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.setAlignmentX(CENTER_ALIGNMENT);
		
		Action action = null;
		AbstractButton button;
		
		/**
		 * boolean flags
		 *
		 */
		boolean isModeButton = false;
		boolean toggleButton = false;
	
		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
		
		
		action = new AbstractAction() {
			
			public void actionPerformed(ActionEvent e) {
				
				addToGroup(Color.BLUE, FITGroup.B, false, null);
			}
		};
		
		button = (JButton) createButton(	action,
											ResImg3D.loadIcon("i_prof_addblue.png"),
											ResImg3D.loadIcon("i_prof_addblue_s.png"),
											ResImg3D.loadIcon("i_prof_addblue_h.png"),
											ResImg3D.TIP_ADD_TO_BEFORE_GROUP,
											isModeButton,
											toggleButton);
		
		buttonList.add(button);
		
		
		action = new AbstractAction() {
			
			public void actionPerformed(ActionEvent e) {
				
				addToGroup(Color.GREEN, FITGroup.A, false, null);
			}
		};
				
				button = (JButton) createButton(	action,
													ResImg3D.loadIcon("i_prof_addgreen.png"),
													ResImg3D.loadIcon("i_prof_addgreen_s.png"),
													ResImg3D.loadIcon("i_prof_addgreen_h.png"),
													ResImg3D.TIP_ADD_TO_AFTER_GROUP,
													isModeButton,
													toggleButton);
				
				buttonList.add(button);
				
				
				action = new AbstractAction() {
					
					public void actionPerformed(ActionEvent e) {
						
						addROIToGroup(Color.BLUE, FITGroup.B, false, null, null);
					}
				};
 
				toggleButton = false;
				
				button = (JButton) createButton(	action,
													ResImg3D.loadIcon("i_prof_addroiblue.png"),
													ResImg3D.loadIcon("i_prof_addroiblue_s.png"),
													ResImg3D.loadIcon("i_prof_addroiblue_h.png"),
													ResImg3D.TIP_ADD_ROI_TO_BEFORE_GROUP,
													isModeButton,
													toggleButton);
				
				buttonList.add(button);
				
				action = new AbstractAction() {
					
					public void actionPerformed(ActionEvent e) {
						
						addROIToGroup(Color.GREEN, FITGroup.A, false, null, null);
					}
				};
						
				button = (JButton) createButton(	action,
													ResImg3D.loadIcon("i_prof_addroigreen.png"),
													ResImg3D.loadIcon("i_prof_addroigreen_s.png"),
													ResImg3D.loadIcon("i_prof_addroigreen_h.png"),
													ResImg3D.TIP_ADD_ROI_TO_AFTER_GROUP,
													isModeButton,
													toggleButton);
				
				buttonList.add(button);
		
		action = new AbstractAction() {
			
			public void actionPerformed(ActionEvent e) {
				
				// The four paintbrush buttons and m_ROIButton are mutually exclusive. The others
				// are unselected before this button's own state is read, so at most one paintbrush
				// stays selected.
				m_TrimPaintbrush.setSelected(false);
				m_EraserPaintbrush.setSelected(false);
				m_AfterPaintbrush.setSelected(false);
				m_ROIButton.setSelected(false);
				
				// The other buttons are unselected even when there is no canvas. Only the mode
				// change is skipped.
				if (m_Canvas == null) return;
				
				if (m_BeforePaintbrush.isSelected()) {
					
					// Mode buttons outside the paintbrush set are released as well, so only one
					// canvas mode is active.
					untoggleModeButtons(m_BeforePaintbrush);
					
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.ROI);
					m_LastGUIMode = PMCanvas3D.GUIMode.ROI;
					m_Canvas.setROIType(PMCanvas3D.ROIType.PAINTBRUSH);
					m_Canvas.setSelectionColor(Color.BLUE);
					
					// Each finished paintbrush stroke on the canvas adds the painted region to
					// group B, the blue before group, matching the add-ROI-to-before button.
					Action ROIAction = new AbstractAction() {
						
						public void actionPerformed(ActionEvent ae) {
							
							addROIToGroup(Color.BLUE, FITGroup.B, false, null, null);
						}
					};
					
					m_Canvas.setROIAction(ROIAction);
				}
				else {
					
					// Unselecting the brush discards any pending selection and returns the canvas
					// to view mode with the default GENERAL_PATH ROI type.
					m_Canvas.clearROI();
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
					m_Canvas.setROIType(PMCanvas3D.ROIType.GENERAL_PATH);
				}
			}
		};
		// createButton is called with toggleButton true here, and the JToggleButton cast depends
		// on that flag.
		toggleButton = true;
		
		m_BeforePaintbrush = (JToggleButton) createButton(	action,
											ResImg3D.loadIcon("i_ROI_beforegroup_pen.png"),
											ResImg3D.loadIcon("i_ROI_beforegroup_pen_s.png"),
											ResImg3D.loadIcon("i_ROI_beforegroup_pen_h.png"),
											 ResImg3D.TIP_BEFORE_PAINTBRUSH,
											isModeButton,
											toggleButton);
		
		buttonList.add(m_BeforePaintbrush);
		
		
		action = new AbstractAction() {
			
			public void actionPerformed(ActionEvent e) {
				
				m_BeforePaintbrush.setSelected(false);
				m_EraserPaintbrush.setSelected(false);
				m_TrimPaintbrush.setSelected(false);
				m_ROIButton.setSelected(false);
				
				if (m_Canvas == null) return;
				
				if (m_AfterPaintbrush.isSelected()) {
					
					untoggleModeButtons(m_AfterPaintbrush);
					
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.ROI);
					m_LastGUIMode = PMCanvas3D.GUIMode.ROI;
					m_Canvas.setROIType(PMCanvas3D.ROIType.PAINTBRUSH);
					m_Canvas.setSelectionColor(Color.GREEN);
					
					Action ROIAction = new AbstractAction() {
						
						public void actionPerformed(ActionEvent ae) {
							
							// Strokes from the after brush go to group A, the green after group.
							addROIToGroup(Color.GREEN, FITGroup.A, false, null, null);
						}
					};
					
					m_Canvas.setROIAction(ROIAction);
				}
				else {
					
					m_Canvas.clearROI();
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
					m_Canvas.setROIType(PMCanvas3D.ROIType.GENERAL_PATH);
				}
			}
		};
		toggleButton = true;
		
		m_AfterPaintbrush = (JToggleButton) createButton(	action,
											ResImg3D.loadIcon("i_ROI_aftergroup_pen.png"),
											ResImg3D.loadIcon("i_ROI_aftergroup_pen_s.png"),
											ResImg3D.loadIcon("i_ROI_aftergroup_pen_h.png"),
											 ResImg3D.TIP_AFTER_PAINTBRUSH,
											isModeButton,
											toggleButton);
		
		buttonList.add(m_AfterPaintbrush);
		
		
		action = new AbstractAction() {
			
			public void actionPerformed(ActionEvent e) {
				
				m_BeforePaintbrush.setSelected(false);
				m_TrimPaintbrush.setSelected(false);
				m_AfterPaintbrush.setSelected(false);
				m_ROIButton.setSelected(false);
				
				if (m_Canvas == null) return;
				
				if (m_EraserPaintbrush.isSelected()) {
					
					untoggleModeButtons(m_EraserPaintbrush);
					
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.ROI);
					m_LastGUIMode = PMCanvas3D.GUIMode.ROI;
					m_Canvas.setROIType(PMCanvas3D.ROIType.PAINTBRUSH);
					m_Canvas.setSelectionColor(Color.DARK_GRAY);
					
					Action ROIAction = new AbstractAction() {
						
						public void actionPerformed(ActionEvent ae) {
							
							// The eraser passes no colour or group and sets the erase flag, so the
							// stroke removes the region from the groups instead of adding it.
							addROIToGroup(null, null, true, null, null);
						}
					};
					
					m_Canvas.setROIAction(ROIAction);
				}
				else {
					
					m_Canvas.clearROI();
					m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
					m_Canvas.setROIType(PMCanvas3D.ROIType.GENERAL_PATH);
				}
			}
		};	
		toggleButton = true;
		
		m_EraserPaintbrush = (JToggleButton) createButton(	action,
															ResImg3D.loadIcon("i_ROI_group_eraser.png"),
															ResImg3D.loadIcon("i_ROI_group_eraser_s.png"),
															ResImg3D.loadIcon("i_ROI_group_eraser_h.png"),
															 ResImg3D.TIP_ERASER_PAINTBRUSH,
															isModeButton,
															toggleButton);
		
		buttonList.add(m_EraserPaintbrush);
			
		action = new AbstractAction() {
			
			public void actionPerformed(ActionEvent e) {
				
				// Acts on the selected shape, or on the only shape when exactly one exists in the
				// scene.
				ControllableShape3D cs = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
				onRemoveGrouping(cs);
			}
		};
 
		// The flag is reset to false before the next JButton cast. A toggle button at this point
		// would fail the cast.
		toggleButton = false;
		
		button = (JButton) createButton(	action,
											ResImg3D.loadIcon("i_prof_removegroup.png"),
											ResImg3D.loadIcon("i_prof_removegroup_s.png"),
											ResImg3D.loadIcon("i_prof_removegroup_h.png"),
											 ResImg3D.TIP_REMOVE_GROUPING,
											isModeButton,
											toggleButton);
		
		buttonList.add(button);
		
		
		action = new AbstractAction() {
			
			public void actionPerformed(ActionEvent e) {
				
				onRemoveAllGroupings();
			}
		};
 
		button = (JButton) createButton(	action,
											ResImg3D.loadIcon("i_prof_removeallgroups.png"),
											ResImg3D.loadIcon("i_prof_removeallgroups_s.png"),
											ResImg3D.loadIcon("i_prof_removeallgroups_h.png"),
											 ResImg3D.TIP_REMOVE_ALL_GROUPINGS,
											isModeButton,
											toggleButton);
		
		buttonList.add(button);
		
		
		action = new AbstractAction() {
			
			public void actionPerformed(ActionEvent e) {
				
				onFitAfterToBefore(true);
			}
		};
		
		button = (JButton) createButton(	action,
											ResImg3D.loadIcon("i_prof_fitgreento.png"),
											ResImg3D.loadIcon("i_prof_fitgreento_s.png"),
											ResImg3D.loadIcon("i_prof_fitgreento_h.png"),
											 ResImg3D.TIP_FIT_AFTER_TO_BEFORE,
											isModeButton,
											toggleButton);
		
		buttonList.add(button);

		
		toggleButton = true;
		
		action = new AbstractAction() {
			
			public void actionPerformed(ActionEvent e) {
				
				showDeviationMap();
			}
		};
		
		m_DeviationButton = (JToggleButton) createButton(action,
											ResImg3D.loadIcon("i_prof_deviation.png"),
											ResImg3D.loadIcon("i_prof_deviation_s.png"),
											ResImg3D.loadIcon("i_prof_deviation_h.png"),
											ResImg3D.TIP_SHOW_DEVIATION_MAP,
											isModeButton,
											toggleButton);
		
		buttonList.add(m_DeviationButton);
		
		toggleButton = false;
		
		action = new AbstractAction() {
			
			public void actionPerformed(ActionEvent e) {
				
				// m_FittingSettingsDlg must have been created before this button is pressed.
				m_FittingSettingsDlg.setVisible(true);
			}
		};
 
		button = (JButton) createButton(	action,
											ResImg3D.loadIcon("i_prof_fittingset.png"),
											ResImg3D.loadIcon("i_prof_fittingset_s.png"),
											ResImg3D.loadIcon("i_prof_fittingset_h.png"),
											 ResImg3D.TIP_SHOW_FITTING_SETTINGS_DIALOG,
											isModeButton,
											toggleButton);
		
		buttonList.add(button);			
		
		toggleButton = false;

		action = new AbstractAction() {
			
			public void actionPerformed(ActionEvent e) {
				
				onSaveRenderingSnapshot();
			}
		};
 
		button = (JButton) createButton(	action,
											ResImg3D.loadIcon("i_prof_snapshot.png"),
											ResImg3D.loadIcon("i_prof_snapshot_s.png"),
											ResImg3D.loadIcon("i_prof_snapshot_h.png"),
											ResImg3D.TIP_CREATE_RENDERING_SNAPSHOT,
											isModeButton,
											toggleButton);
		
		buttonList.add(button);
		
		action = new AbstractAction() {
			
			public void actionPerformed(ActionEvent e) {
				
				saveOverlayOffset();
			}
		};
 
		button = (JButton) createButton(	action,
											ResImg3D.loadIcon("i_overlay_offset.png"),
											ResImg3D.loadIcon("i_overlay_offset_s.png"),
											ResImg3D.loadIcon("i_overlay_offset_h.png"),
											ResImg3D.TIP_SAVE_OVERLAY_OFFSET,
											isModeButton,
											toggleButton);
		
		buttonList.add(button);

		action = new AbstractAction() {
			
			public void actionPerformed(ActionEvent e) {
				
				onFitSurfaceScans();
			}
		};
		
		button = (JButton) createButton(	action,
											ResImg3D.loadIcon("i_prof_fitting_wizard.png"),
											ResImg3D.loadIcon("i_prof_fitting_wizard_s.png"),
											ResImg3D.loadIcon("i_prof_fitting_wizard_h.png"),
											 ResImg3D.TIP_LAUNCH_FITTING_WIZARD,
											isModeButton,
											toggleButton);
		
		buttonList.add(button);

		// Fifteen buttons at four per row give rows of 4, 4, 4 and 3.
		int buttonsPerRow = 4;
		
		JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	
		UITools.addButtonsToPanel(buttonPanel, buttonList, buttonsPerRow);
		
		buttonPanel.setOpaque(false);
		
		// m_ButtonList holds a section label string followed by the buttons, which is why its
		// element type is Object.
		m_ButtonList.add(new String(ResImg3D.L_FITTING));
		m_ButtonList.addAll(buttonList);
		
		panel.add(buttonPanel);
		
		buttonPanel.setAlignmentX(CENTER_ALIGNMENT);
		
		return panel;
	}
	
	/**
	 * This is the programmatic way to switch the map off. It unselects the button first, because
	 * showDeviationMap reads the button state to choose its branch.
	 */
	public void turnOffDeviationMap() {
		
		m_DeviationButton.setSelected(false);
		showDeviationMap();
	}
	
	/**
	 * Toggles the deviation map to match m_DeviationButton. On entry it builds the calculators,
	 * panel and colours, and switches the canvas mode. On exit it frees all of them and clears
	 * every grouping.
	 */
	private void showDeviationMap() {
		
		if (m_DeviationButton.isSelected()) {
			
			onShowDeviation();
			
			// onShowDeviation is expected to set m_Sdc or m_SdcF. If it set neither, the button is
			// unselected and the method returns before any mode change, so the canvas stays in its
			// current mode.
			if (m_Sdc == null && m_SdcF == null) {
				
				m_DeviationButton.setSelected(false);
				return;
			}
			
			untoggleModeButtons(m_DeviationButton);
			
			m_Canvas.setGUIMode(PMCanvas3D.GUIMode.SHOW_DEVIATION);
			m_LastGUIMode = PMCanvas3D.GUIMode.SHOW_DEVIATION;
			
			m_AdjustmentPanel = new DeviationMapAdjustmentPanel(m_DialogOwner, this, m_Sdc, m_SdcF, m_Canvas);
			
			int spectrumWidth = m_AdjustmentPanel.getDefaultSpectrumWidth();
			
			if (m_AdjustmentPanel != null) {
				
				m_AdjustmentPanel.init();
				
				Point t = m_Canvas.getLocationOnScreen();
				// Places the adjustment panel 15 pixels right of and below the canvas's top-left
				// corner on screen. For example, a canvas at (100, 200) puts the panel at (115,
				// 215).
				t.x += 15;
				t.y += 15;
				
				m_AdjustmentPanel.setLocation(t);
				// Not focusable, so keyboard focus remains with the canvas while the panel is
				// shown.
				m_AdjustmentPanel.setFocusable(false);
				m_AdjustmentPanel.setVisible(true);
			}
			
			Color3f[] colors;
			
			// When both calculators exist, m_SdcF takes precedence. m_Sdc is used only when m_SdcF
			// is null.
			if (m_SdcF != null)
				colors = m_SdcF.getDeviationColorArray(spectrumWidth, null, true);
			else
				colors = m_Sdc.getDeviationColorArray(spectrumWidth, null);
			
			updateDeviationColors(colors);
			
			//--- remove grouping B
			
			setM_GroupB(null);
			removeGrouping(FITGroup.B, null);
			
			m_Canvas.setSurfaceDeviationCalculator(m_Sdc, m_SdcF);
		}
		else { // clean up deviation map
						
			// The colours are reset and the canvas is detached from the calculators before cleanUp
			// runs, so the canvas never holds a cleaned-up calculator.
			updateDeviationColors(null);
			m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
			m_Canvas.setDeviationMapCS(null);
			m_Canvas.setSurfaceDeviationCalculator(null, null);
			
			if (m_Sdc != null) {
				
				m_Sdc.cleanUp();
				m_Sdc = null;
			}
			
			if (m_SdcF != null) {
				
				m_SdcF.cleanUp();
				m_SdcF = null;
			}
						
			if (m_AdjustmentPanel != null) {
				
				m_AdjustmentPanel.dispose();
				m_AdjustmentPanel = null;
			}
						
			m_SmDeviationA = null;
			m_SmDeviationB = null;			

			// Leaving the map also removes the groupings of both groups, not only group B, which
			// the entry branch already dropped.
			onRemoveAllGroupings();
		}
	}
}
