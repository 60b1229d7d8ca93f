/*
 * Non-modal dialog that reslices a voxel cube along a panoramic curve drawn on an axial view,
 * shows the resulting cross-sections, and exports them either as a local series or to a DICOM
 * storage node. The constructor builds the shared orientation and slice controllers, then
 * createGUI wires the axial and sectional panels and the tool buttons to one PlanActionController.
 * Each button and the panels' mode events keep drawing and editing mutually exclusive. On save or
 * OK, getBufferedImages steps the sectional view across the data range and renders one image per
 * step. getDecodedImages then encodes them to PNG with DICOM attributes, and the result goes
 * either to a background processing thread (onSave) or to a storage dialog (onOK).
 */
package torrotor.ui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.vecmath.Vector3d;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.dicom.DicomStorage3DDlg;
import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.implant.PlanActionController;
import torrotor.implant.PlanController;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.CubeDividerDlg;
import torrotor.panoramic.ViewSaveDlg;
import torrotor.res.ResImg3D;

import vallanix.tools.LoginDialog;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;

import valroro.pmdicom.PMDcmTools;

import sellemex.iclient.IImagingServices;
import sellemex.tools.DicomTools;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import sellemex.types.CStudy;
import sellemex.types.TransferImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;

/**
 * setVisible must be called before use: it resets controller state, creates the default curve and
 * enters drawing mode, and it does this on every call, including setVisible(false).
 */
public class ReslicerDlg extends RxDialog implements ActionModeChangeListener
{
		/**
		 * Volume being resliced; its image also supplies the study data, UIDs and window/level
		 * copied into every exported image.
		 */
		protected VoxelCube m_Cube;
		/**
		 * Orientation object shared by the slice controller, both panels and the orientation
		 * combo, so turning it moves all views together.
		 */
		private CubeOrientation m_SliceOrientation;
		private Img3DModule m_Img3DModule;
		/**
		 * Owning 3D container, passed through to both scroll panels.
		 */
		protected AbstractUI m_CubeContainer;
		private JFrame m_DialogOwner;
		private ImageController m_ImageController;
		
		/**
		 * Central controller for the "C" module; mode changes, slice moves and section geometry
		 * all go through it.
		 */
		private PlanActionController m_Controller;
		/**
		 * Sectional (cross-section) panel; getBufferedImages renders from its focus panel only,
		 * since the reslicer has a single sectional.
		 */
		private SectionalScrollPanelReslice m_PanelSS;
		/**
		 * Axial panel showing the curve; its first visible panel is the optional source image in
		 * the export.
		 */
		private AxialScrollPanelReslice m_PanelAS;
		private SliceControllerReslice m_SliceController;
		
		private JComboBox m_OrientationCombo;
		private JToggleButton m_DrawButton;
		private JToggleButton m_EditButton;
		private JToggleButton m_CubeRangeButton;
		private JToggleButton m_OverlayButton;
		/**
		 * Toggle that opened this dialog; it is deselected on every closing path so it mirrors
		 * whether the dialog is open.
		 */
		private JToggleButton m_Source;
		/**
		 * When selected, getBufferedImages reserves one extra array slot and appends the axial
		 * source view after the slices.
		 */
		private JCheckBox m_IncludeSource;
		/**
		 * Module key passed to every controller call that selects a panel set; the axial and
		 * sectional panels use "CA" and "CC".
		 */
		String m_ModuleKey;	// C
		private CubeDividerDlg m_CubeDividerDlg;
		private JButton m_ButtonSave;
		private JCheckBox m_ColorImage;
		/**
		 * Per-image metadata rows, parallel to the last array returned by getBufferedImages;
		 * getDecodedImages reads row i for image i.
		 */
		Object[][] m_PanelInfo;
		
		/**
		 * Construction order matters: the orientation must exist before the slice controller, and
		 * both before the plan controller, which createGUI then uses.
		 */
		public ReslicerDlg(JFrame frameParent,VoxelCube v, AbstractUI container, Img3DModule img3DModule,
			JToggleButton source, ImageController imageController, PlanController planController)
		{
			super(frameParent, ResImg3D.L_RESLICER, false,false,true);
			m_DialogOwner = frameParent;
			m_CubeContainer = container;
			m_Cube = v;
			m_Img3DModule = img3DModule;
			m_ImageController = imageController;
			m_Source = source;

			// Full opacity for the dialog.
			m_Transparency = (float) 1.0;
			
			// Orientation is created from the cube so it starts from the cube's own axes.
			m_SliceOrientation = new CubeOrientation(m_Cube);
			m_SliceController = new SliceControllerReslice(imageController, m_SliceOrientation, m_DialogOwner, true);
			m_Controller = new PlanActionController(
				m_SliceController,
				imageController, planController, m_Cube, m_SliceOrientation, "C");
			
			m_ModuleKey = "C";
			createGUI();
		}
		
		private void createGUI()
		{
			// Layout: a control row, the two 400x400 image panels side by side in an 860x400 row,
			// then the checkbox row, all inside an 8-pixel empty border.
			JPanel basePanel = PanelFactory.createEmptyPanel(SwingConstants.HORIZONTAL);
			JPanel container = PanelFactory.createEmptyPanel(SwingConstants.VERTICAL);
			JPanel upperPanel = PanelFactory.createEmptyPanel(SwingConstants.HORIZONTAL);
			upperPanel.setMinimumSize(new Dimension(860,400));
			upperPanel.setPreferredSize(new Dimension(860,400));
			upperPanel.setMaximumSize(new Dimension(860,400));
			upperPanel.setSize(new Dimension(860,400));
			
			m_PanelAS = new AxialScrollPanelReslice(m_Cube,
				m_SliceOrientation, m_CubeContainer,m_Controller,"CA",this);
			// Both panels and the dialog itself listen for mode changes, so a mode switched from a
			// panel also updates the toggle buttons here.
			m_Controller.addModeChangeListener(m_PanelAS);
			m_Controller.addModeChangeListener(this);
			m_PanelAS.setMinimumSize(new Dimension(400,400));
			m_PanelAS.setPreferredSize(new Dimension(400,400));
			m_PanelAS.setMaximumSize(new Dimension(400,400));
			m_PanelAS.setSize(new Dimension(400,400));
			
			m_PanelSS = new SectionalScrollPanelReslice(m_Cube,
				m_SliceOrientation, m_CubeContainer, m_Controller,"CC",this);
			m_Controller.addModeChangeListener(m_PanelSS);
			
			upperPanel.add(m_PanelAS);
			upperPanel.add(Box.createHorizontalStrut(5));
			upperPanel.add(m_PanelSS);
	
			// Draw Curve tool
			ImageIcon icon = ResImg3D.loadIcon("i_draw_pan_curve.png");
			ImageIcon selectedIcon = ResImg3D.loadIcon("i_draw_pan_curve_s.png");
			m_DrawButton = new JToggleButton();
			m_DrawButton.setIcon(icon);
			m_DrawButton.setSelectedIcon(selectedIcon);
			m_DrawButton.setPressedIcon(selectedIcon);
			m_DrawButton.setRolloverIcon(selectedIcon);
			m_DrawButton.setRolloverSelectedIcon(selectedIcon);
			// Each tool button is fixed to the size of its unselected icon so the plain-button
			// rendering shows no extra padding.
			Image image = icon.getImage();
			int w = image.getWidth(null);
			int h = image.getHeight(null);
			m_DrawButton.setMinimumSize(new Dimension(w,h));
			m_DrawButton.setPreferredSize(new Dimension(w,h));
			m_DrawButton.setMaximumSize(new Dimension(w,h));
			m_DrawButton.putClientProperty(
				"CYREREX_PLAIN_BUTTON", true);
			m_DrawButton.setToolTipText(ResImg3D.L_DRAW_ARC);
			m_DrawButton.setAlignmentY((float)0.5);
			// Leaving draw mode: width and distance are read before drawing mode is switched off,
			// then re-applied so the sections are rebuilt for the finished curve, and the cube
			// returns to edit mode. Entering draw mode freezes sectional scrolling and turns off
			// edit mode.
			m_DrawButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					JToggleButton button = (JToggleButton)e.getSource();
					if (button.isSelected() == false)
					{
						double wid = m_Controller.getSectionWidth();
						double dist = m_Controller.getSectionDistance();
						m_Controller.setPanoramicDrawingMode(false);
						m_Controller.adjustSection(dist,wid,false);
						m_Controller.setCubeEditMode(true);
					}
					else
					{
						m_PanelSS.freezeScroll();
						m_Controller.setPanoramicDrawingMode(true);
						m_EditButton.setSelected(false);
					}
				}
			});
			
			// Edit Curve mode
			icon = ResImg3D.loadIcon("i_edit_pan_curve.png");
			selectedIcon = ResImg3D.loadIcon("i_edit_pan_curve_s.png");
			m_EditButton = new JToggleButton();
			m_EditButton.setIcon(icon);
			m_EditButton.setSelectedIcon(selectedIcon);
			m_EditButton.setPressedIcon(selectedIcon);
			m_EditButton.setRolloverIcon(selectedIcon);
			m_EditButton.setRolloverSelectedIcon(selectedIcon);
			image = icon.getImage();
			w = image.getWidth(null);
			h = image.getHeight(null);
			m_EditButton.setMinimumSize(new Dimension(w,h));
			m_EditButton.setPreferredSize(new Dimension(w,h));
			m_EditButton.setMaximumSize(new Dimension(w,h));
			m_EditButton.putClientProperty(
				"CYREREX_PLAIN_BUTTON", true);
			m_EditButton.setToolTipText(ResImg3D.L_EDIT_ARC);
			m_EditButton.setAlignmentY((float)0.5);
			// Edit mode is passed straight to the controller; turning it off returns to cube edit
			// mode, turning it on clears the draw button so only one curve tool is active.
			m_EditButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					JToggleButton button = (JToggleButton)e.getSource();
					m_Controller.setPanoramicEditMode(button.isSelected());

					if (button.isSelected() == false)
					{
						m_Controller.setCubeEditMode(true);
					}
					else
					{
						m_DrawButton.setSelected(false);
					}
				}
			});
			
			// Define Cube range
			if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL))
			{
				icon = ResImg3D.loadIcon("i_define_cube_range2.png");
				selectedIcon = ResImg3D.loadIcon("i_define_cube_range2_s.png");
			}
			else
			{
				icon = ResImg3D.loadIcon("i_define_cube_range.png");
				selectedIcon = ResImg3D.loadIcon("i_define_cube_range_s.png");
			}
			
			m_CubeRangeButton = new JToggleButton();
			m_CubeRangeButton.setIcon(icon);
			m_CubeRangeButton.setSelectedIcon(selectedIcon);
			m_CubeRangeButton.setPressedIcon(selectedIcon);
			m_CubeRangeButton.setRolloverIcon( selectedIcon);
			m_CubeRangeButton.setRolloverSelectedIcon( selectedIcon);
			image = icon.getImage();
			w = image.getWidth(null);
			h = image.getHeight(null);
			m_CubeRangeButton.setMinimumSize(new Dimension(w,h));
			m_CubeRangeButton.setPreferredSize(new Dimension(w,h));
			m_CubeRangeButton.setMaximumSize(new Dimension(w,h));
			m_CubeRangeButton.putClientProperty(
				"CYREREX_PLAIN_BUTTON", true);
			m_CubeRangeButton.setToolTipText(ResImg3D.L_DATA_RANGE);
			m_CubeRangeButton.setAlignmentY((float)0.5);
			// The range button only opens the divider dialog; onCubeDividerDialog deselects it
			// again when that dialog closes.
			m_CubeRangeButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					onCubeDividerDialog(e);
				}
			});
			// Created once and reused for every press of the range button.
			m_CubeDividerDlg = new CubeDividerDlg(m_DialogOwner,m_Controller);
			
			// Show/hide overlay
			icon = ResImg3D.loadIcon("i_show_orient_lines.png");
			selectedIcon = ResImg3D.loadIcon("i_show_orient_lines_s.png");
			m_OverlayButton = new JToggleButton();
			// Starts selected, matching overlays shown by default.
			m_OverlayButton.setSelected(true);
			m_OverlayButton.setIcon(icon);
			m_OverlayButton.setSelectedIcon(selectedIcon);
			m_OverlayButton.setPressedIcon(selectedIcon);
			m_OverlayButton.setRolloverIcon(selectedIcon);
			m_OverlayButton.setRolloverSelectedIcon(selectedIcon);
			image = icon.getImage();
			w = image.getWidth(null);
			h = image.getHeight(null);
			m_OverlayButton.setMinimumSize(new Dimension(w,h));
			m_OverlayButton.setPreferredSize(new Dimension(w,h));
			m_OverlayButton.setMaximumSize(new Dimension(w,h));
			m_OverlayButton.putClientProperty(
				"CYREREX_PLAIN_BUTTON", true);
			m_OverlayButton.setToolTipText(ResImg3D.TIP_SHOW_ANNOS);
			m_OverlayButton.setAlignmentY((float)0.5);
			m_OverlayButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					JToggleButton button = (JToggleButton)e.getSource();
					m_Controller.showOverlay(button.isSelected());
				}
			});
			
			JPanel controlLeft = PanelFactory.createEmptyPanel(SwingConstants.HORIZONTAL);
			controlLeft.setMinimumSize(new Dimension(400,50));
			controlLeft.setPreferredSize(new Dimension(400,50));
			controlLeft.setMaximumSize(new Dimension(400,50));
			controlLeft.setSize(new Dimension(400,50));
			controlLeft.setAlignmentX((float)0.0);
			controlLeft.setAlignmentY((float)0.0);
			
			JPanel controlRight = PanelFactory.createEmptyPanel(SwingConstants.HORIZONTAL);
			controlRight.setMinimumSize(new Dimension(400,50));
			controlRight.setPreferredSize(new Dimension(400,50));
			controlRight.setMaximumSize(new Dimension(400,50));
			controlRight.setSize(new Dimension(400,50));
			controlRight.setAlignmentX((float)0.0);
			controlRight.setAlignmentY((float)0.0);

			m_OrientationCombo = new JComboBox<>();
			m_OrientationCombo.addItem(ResImg3D.L_AXIAL);
			m_OrientationCombo.addItem(ResImg3D.L_SAGITTAL);
			m_OrientationCombo.addItem(ResImg3D.L_CORONAL);		
			
			JPanel comboPanel = PanelFactory.createComboBoxPanel(null, m_OrientationCombo);		
			comboPanel.setAlignmentY((float) 0.5);
			
			controlLeft.add(new JLabel(ResImg3D.L_SOURCE + ": "));
			controlLeft.add(comboPanel);
			controlLeft.add(Box.createHorizontalGlue());
			controlLeft.add(m_DrawButton);
			controlLeft.add(Box.createHorizontalStrut(4));
			controlLeft.add(m_EditButton);
			controlLeft.add(Box.createHorizontalStrut(4));
			controlLeft.add(m_CubeRangeButton);
			controlRight.add(Box.createHorizontalGlue());
			controlRight.add(m_OverlayButton);
			
			// Index 0 is selected before the listener is attached, so this initial selection does
			// not reset the orientation.
			m_OrientationCombo.setSelectedIndex(0);
			m_OrientationCombo.addActionListener(
					new AbstractAction()
					{
						public void actionPerformed(ActionEvent e)
						{
							// Index 0 restores the default axial view. Index 1 (sagittal) maps
							// view X to cube Y, view Y to cube Z and the normal to cube X. Index 2
							// (coronal) uses negative cube X, cube Z and cube Y. Both rotate about
							// the cube centre, half of each size. cubeTurned runs after every
							// choice so listeners redraw.
							int index = m_OrientationCombo.getSelectedIndex();
							if(index == 0)
							{
								m_SliceController.setPerspective(SliceControllerReslice.AXIAL);
								m_SliceOrientation.resetView();
							}
							else if(index == 1)
							{
								Vector3d baseX = new Vector3d(0,1,0);
								Vector3d baseY = new Vector3d(0,0,1);
								Vector3d baseZ = new Vector3d(1,0,0);
								Vector3d center = 
									new Vector3d(m_Cube.getSizeX()/2,
											m_Cube.getSizeY()/2,
											m_Cube.getSizeZ()/2);
								m_SliceController.setPerspective(SliceControllerReslice.SAGITTAL);
								m_SliceOrientation.setOrientation(baseX,baseY,baseZ,center);
							}			
							else if(index == 2)
							{
								Vector3d baseX = new Vector3d(-1,0,0);
								Vector3d baseY = new Vector3d(0,0,1);
								Vector3d baseZ = new Vector3d(0,1,0);
								Vector3d center = 
									new Vector3d(m_Cube.getSizeX()/2,
											m_Cube.getSizeY()/2,
											m_Cube.getSizeZ()/2);
								m_SliceController.setPerspective(SliceControllerReslice.CORONAL);
								m_SliceOrientation.setOrientation(baseX,baseY,baseZ,center);
							}
							m_SliceOrientation.cubeTurned();
						}
					});
			
			JPanel controlRow = PanelFactory.createEmptyPanel(SwingConstants.HORIZONTAL);
			controlRow.add(controlLeft);
			controlRow.add(Box.createHorizontalStrut(60));
			controlRow.add(controlRight);

			controlRow.setOpaque(false);
			
			container.add(controlRow);
			container.add(Box.createVerticalStrut(4));
			container.add(upperPanel);
			container.add(Box.createVerticalStrut(4));
			container.add(createCheckBoxPanel());
			
			basePanel.add(container);
			basePanel.setBorder(BorderFactory.createEmptyBorder(8,8,16,8));
			// m_OutermostPanel comes from RxDialog; the docked look is applied after the panel is
			// attached.
			m_OutermostPanel.add(basePanel);
			PanelFactory.setDockedLookAndFeel(basePanel);
		
			// The single save button is added beside RxDialog's own OK and Cancel buttons.
			JPanel p = addCustomButtonsPanel(createSaveSlicesButton(basePanel));
			p.setOpaque(false);
			p.setBorder(BorderFactory.createEmptyBorder(0,8,8,8));
			basePanel.setOpaque(false);
			
			// OK is relabelled as the storage action; onOK sends the slices to a storage node.
			m_ButtonOK.setText(ResImg3D.L_SEND_TO_STORAGE);
			Dimension dim = getPreferredButtonSize(ResImg3D.L_SEND_TO_STORAGE);
			m_ButtonOK.setMinimumSize(dim);
			m_ButtonOK.setPreferredSize(dim);

			dim = getPreferredButtonSize(RxText.L_CANCEL);
			m_ButtonCancel.setMinimumSize(dim);
			m_ButtonCancel.setPreferredSize(dim);		
			
			// pack runs after all sizes are fixed so the dialog takes the fixed panel sizes.
			pack();
			setLocationRelativeTo(m_DialogOwner);
		}
		/**
		 * Source inclusion starts on and colour output off; both are read at export time, not when
		 * toggled.
		 */
		private JPanel createCheckBoxPanel() {
			JPanel checkBoxPanel = PanelFactory.createEmptyPanel(2);
			m_IncludeSource = new JCheckBox(ResImg3D.L_INCLUDE_SOURCE_VIEW_IN_STORAGE);
			m_ColorImage = new JCheckBox(ResImg3D.L_COLOR_IMAGE);
			m_IncludeSource.setSelected(true);
			m_ColorImage.setSelected(false);
			checkBoxPanel.add(m_IncludeSource);
			checkBoxPanel.add(Box.createRigidArea(new Dimension(10, 0)));
			checkBoxPanel.add(m_ColorImage);
			return checkBoxPanel;
		}

		/**
		 * Measures a bold label padded with three spaces on each side, giving buttons room for
		 * their text plus a margin.
		 */
		private Dimension getPreferredButtonSize(String text)
		{
			JLabel sizer = new JLabel("   " + text + "   ");
			sizer.setFont(sizer.getFont().deriveFont(Font.BOLD));
			Dimension dim = sizer.getPreferredSize();
			
			return dim;
		}

		/**
		 * Returns an array because addCustomButtonsPanel takes a button list; the button is sized
		 * for the longer "save slices locally" text.
		 */
		private JButton[] createSaveSlicesButton(final JPanel basePanel)
		{
			JButton[] buttons = new JButton[1];
			Dimension dim = getPreferredButtonSize(ResImg3D.L_SAVE_SLICES_LOCALLY);
			
			Action actionSave = new AbstractAction(ResImg3D.L_SAVE_VIEW)
			{
				public void actionPerformed(ActionEvent e)
				{
					// Sets the dialog's return value before saving; onSave itself disposes the
					// dialog later.
					m_ReturnValue = 3;
					onSave(basePanel);
				}
			};
			m_ButtonSave = new JButton(actionSave);
			m_ButtonSave.setText(ResImg3D.L_SAVE_SLICES_LOCALLY);
			m_ButtonSave.setMinimumSize(dim);
			m_ButtonSave.setPreferredSize(dim);
			buttons[0] = m_ButtonSave;
			return buttons;
		}
		
		/**
		 * Keeps the toggle buttons in step with mode changes that start in the controller or the
		 * panels. Mode off deselects the matching button (only if selected, to avoid a redundant
		 * event) and returns to cube edit mode. Mode on deselects the other tool.
		 */
		public void actionModeChangePerformed(ActionModeChangeEvent event)
		{
			int id = event.getID();
			boolean on = event.on();
			
			if (id == ActionModeChangeEvent.DRAW_PANORAMIC)
			{
				if (on == false)
				{
					if (m_DrawButton.isSelected())
						m_DrawButton.setSelected(on);
					m_Controller.setCubeEditMode(true);
				}
				else
				{
					m_EditButton.setSelected(false);
				}
			}
			else if (id == ActionModeChangeEvent.EDIT_PANORAMIC)
			{
				if (on == false)
				{
					if (m_EditButton.isSelected())
						m_EditButton.setSelected(on);
					m_Controller.setCubeEditMode(true);
				}
				else
				{
					m_DrawButton.setSelected(false);
				}
			}
		}
		
		@Override
		public void setVisible(boolean b)
		{
	    	// The base dialog is shown first, then all state is reset, so each opening starts from
	    	// a fresh straight curve regardless of the last session.
	    	super.setVisible(b);
	    	
	    	m_Controller.resetData();
	    	
			m_SliceOrientation.resetView();
			m_SliceOrientation.cubeTurned();
			
			// Tool popups are disabled and a 1x1 sectional grid is forced, so the sectional panel
			// is the one getBufferedImages renders from.
			m_Controller.allowToolPopup(false);
			m_PanelSS.setGridSize(1,1);
			m_PanelSS.freezeScroll();
	    	m_Controller.setPanelGrid(1,1,0,m_ModuleKey);
	    	
	    	createDefaultLine();
	    	// Resetting the combo to axial matches the resetView above; the listener does not fire
	    	// because the index is already 0 or changes the same way.
	    	m_OrientationCombo.setSelectedIndex(0);
			m_Controller.setCubeEditMode(true);
			m_Controller.setGenerationState(true);

			// The dialog opens in draw mode with the button shown pressed, so the user can draw a
			// new curve immediately.
			m_DrawButton.setSelected(true);
			m_Controller.setPanoramicDrawingMode(true);
			
			// Default section width equals the cube's full depth in millimetres, for example 400
			// slices × 0.2 mm = 80 mm.
			m_SliceController.setDefaultSectionWidth(
					m_Cube.getSizeZ()*m_Cube.getPixelSizeMM());
		}
		
		/**
		 * Default curve: a horizontal line across the middle of the axial view, inset 10 voxels
		 * from each side. For a 400x400 cube the points are (10,200) and (390,200).
		 */
		private void createDefaultLine()
		{
			LinkedList<Point> ctrlPnts = new LinkedList<Point>();
			ctrlPnts.add(new Point(10,m_Cube.getSizeY()/2));
			ctrlPnts.add(new Point(m_Cube.getSizeX()-10,m_Cube.getSizeY()/2));
			m_SliceController.createNewPanoramicCurve(ctrlPnts);
			
			// Sections are set from 2.0 and the cube depth in millimetres, and the "CC" sectional
			// gets a 2.0 thickness, so the default slicing exists before the user draws.
			m_SliceController.adjustSections(2.0,
					m_Cube.getPixelSizeMM()*m_Cube.getSizeZ(),false);
			m_SliceController.adjustSectionThickness(2.0,false,"CC");
			
			// Labels every fifth section with ordinal numbers and turns zoom off so the rendered
			// images are unzoomed.
			m_Controller.showEvery5th(true);
			m_Controller.showOrdinalSectionLabels(true);
			m_Controller.setZoomMode(false);
		}
		
		protected void onSave(final JPanel basePanel)
		{
			// Rendering runs on the event thread. Only the processing runs off it, and the dialog
			// is closed back on the event thread.
			final boolean colorImage = m_ColorImage.isSelected();
			// Slices are rendered with savingSlices true so the colour checkbox is honoured, and
			// decoded with saveToDb true so volume attributes and the shared series UID are added.
			// An empty or failed conversion aborts before any progress dialog appears.
			BufferedImage[] images =  getBufferedImages(true);
			final LinkedList<CDecodedImage> cdimages = getDecodedImages(images,true);
			if (cdimages == null || cdimages.size() == 0)
			{
				return;
			}

			// Progress runs from 0 to the image count; zero popup delays plus setProgress(1) make
			// the monitor's dialog exist at once, which hideCancelButton needs.
			final ProgressMonitor pm =
					new ProgressMonitor(basePanel,null,"",0,cdimages.size());
			pm.setMillisToDecideToPopup(0);
			pm.setMillisToPopup(0);
			pm.setProgress(1);
			
			// do not allow premature cancellation
			hideCancelButton(pm);
			// Disabled so a second save cannot start while the worker thread runs; it is
			// re-enabled in the invokeLater block.
			m_ButtonSave.setEnabled(false);
			Thread process2DImages = new Thread(new Runnable()
			{
				public void run()
				{
					// The potentially long processing runs on its own thread and receives the
					// monitor to update.
					m_Img3DModule.process2DImage(cdimages, colorImage, pm, true, false, true, true);
					
					// Closing is posted back to the event thread because Swing components must
					// only be changed there.
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							m_Source.setSelected(false);
							m_PanelSS.m_Dialog.setVisible(false);
							dispose();
							m_ButtonSave.setEnabled(true);
						}
					});
				}
			});
		
			process2DImages.start();
		}
		
		@Override
		protected void onOK()
		{		
			// Storage export always renders grayscale (savingSlices false), whatever the colour
			// checkbox says.
			BufferedImage[] images =  getBufferedImages(false);
			storeImages(images);
	
			// The source toggle is cleared and the dialog disposed even when storeImages returned
			// early.
			m_Source.setSelected(false);

			dispose();
		}
		
		/**
		 * Renders one image per section step across the data range, plus the axial source view if
		 * requested, and fills m_PanelInfo in parallel. Colour output is used only when saving
		 * slices with the checkbox on; every other case renders short (grayscale) images.
		 */
		private BufferedImage[] getBufferedImages(boolean savingSlices)
		{
			boolean colorImage = m_ColorImage.isSelected() && savingSlices;
			boolean shortImage = !m_ColorImage.isSelected() && savingSlices ||
				!savingSlices;
			
			double wid = m_Controller.getSectionWidth();
			double dist = m_Controller.getSectionDistance();
			
			// A curve still being drawn is finished first, so its sections are built before
			// rendering starts.
			if (m_DrawButton.isSelected())
			{
				m_Controller.setPanoramicDrawingMode(false);
				m_Controller.adjustSection(dist,wid,false);
			}

			// The curve contour is hidden while slices render and shown again only for the source
			// image.
			m_Controller.showPanoramicContour(false);
			
			// Reslicer only has one sectional
			IPrintablePanel panel;
			int startpos, index;
	    	startpos = index = 0;
			panel = (IPrintablePanel)
						m_PanelSS.getFocusPanel();
			
			double pixelSize = m_Controller.getPixelSize();
			double oldpos = m_Controller.getCurrentSlice(m_ModuleKey);
			// Stepping is aligned to the current slice. Example: pixel size 0.2 mm, current slice
			// 123, data range 500, distance 2 mm gives focuspos 24.6, maxpos 100, maxsteps 50,
			// focusstep 12, zeropos 0.6. Positions 0.6, 2.6 … 98.6 then give 50 images, with one
			// slice passing through the current position.
			double focuspos = oldpos*pixelSize;
			double maxpos = pixelSize*m_Controller.getDataRange(m_ModuleKey);
			dist = m_Controller.getDistance(m_ModuleKey);
			int maxsteps = (int) (maxpos/dist);
			int focusstep = (int)(focuspos/dist);
			double zeropos = focuspos - focusstep*dist;
			if (zeropos < 0.0)
				zeropos += dist;
			double curpos = zeropos + dist*startpos;
			if (curpos < 0.0)
				curpos = 0.0;
			boolean scaleOption = false;
			boolean wysiwygOption = false;
			// With scaleOption false, one millimetre equals 1/pixelSize pixels, e.g. 5 pixels at
			// 0.2 mm.
			double mmUnit = scaleOption ? (1/pixelSize)*2 : (1/pixelSize);
			System.out.println("ReslicerDlg:getShortImage:zeropos:" + (float)zeropos +
					":curpos:" + (float)curpos + 
					":maxpos:" + (float)maxpos + ":focuspos:" + (float)focuspos);
			// One throwaway render fixes the width and height used for every slice image.
			BufferedImage dummy = panel.getImage(wysiwygOption);
			int width = dummy.getWidth();
			int height = dummy.getHeight();
			// At most maxsteps+1 positions fit below maxpos, so maxsteps+1 slots always hold the
			// loop's output. Unused slots stay null and getDecodedImages skips them.
			int imagearraysize = maxsteps + 1;
			if (m_IncludeSource.isSelected())
			{
				imagearraysize++;
			}

			BufferedImage[] images = new BufferedImage[imagearraysize];
			m_PanelInfo = new Object[imagearraysize][];
		
			// Generation is suspended and full-range printing enabled during rendering; both are
			// restored after the loop together with the original slice.
			m_Controller.setGenerationState(false);
			m_Controller.setFullRangePrint(true);
			// do-while: the first pass always creates an image, but it is only painted if curpos
			// is below maxpos, so a blank image can result when the range is shorter than zeropos.
			do
			{
				m_PanelInfo[index] = new Object[7];
				
				// Each row holds panel type, section distance and thickness in slots 0 to 2. Slots
				// 3 to 6 are not set here, and the row is handed to paintPanelImage.
				m_PanelInfo[index][0] = ViewSaveDlg.getPanelType(m_ModuleKey);
				m_PanelInfo[index][1] = m_Controller.getDistance(m_ModuleKey);
				m_PanelInfo[index][2] = panel.getThickness();
				
				images[index] = createBufferedImage(colorImage,width,height);
				
				Graphics2D graph = images[index].createGraphics();
				if (curpos < maxpos)
				{
					// Millimetre position is converted to the nearest slice index, e.g. 0.6 / 0.2
					// + 0.5 = 3.5, truncated to 3.
					m_Controller.sliceChange((int)(curpos/pixelSize + 0.5),m_ModuleKey, false);
					// Print positions are 1-based, so the first slice is printed as section 1.
					panel.setFullRangePrintPosition(startpos+index+1);
					ViewSaveDlg.paintPanelImage(panel,shortImage,colorImage,
						0, 0, 1.0,mmUnit,graph,scaleOption,wysiwygOption,
						false,pixelSize,null,m_PanelInfo[index]);
					System.out.println("ReslicerDlg:onOK:generated image for:" + curpos +
						":" + (startpos+index+1));
				}

				graph.dispose();
				index++;
				
				curpos += dist;
			} while (curpos < maxpos);
			
			if (m_IncludeSource.isSelected())
			{
				// add the source image to output images
				m_Controller.showPanoramicContour(true);
				m_Controller.showOverlay(true);
				
				// The axial panel is rendered after the slices with contour and overlay forced on.
				// The 16-bit render only supplies the size for the final painted image that
				// replaces it in the same slot.
				images[index] = m_PanelAS.getVisiblePanels()[0].getImage16(wysiwygOption);
				width = images[index].getWidth();
				height = images[index].getHeight();
				
				m_PanelInfo[index] = new Object[7];
				m_PanelInfo[index][0] = new Integer(ViewSaveDlg.getPanelType(m_ModuleKey));
				m_PanelInfo[index][1] = new Double(m_Controller.getDistance(m_ModuleKey));
				m_PanelInfo[index][2] = new Double(panel.getThickness());
				BufferedImage t = createBufferedImage(colorImage,width,height);
				
				Graphics2D graph = t.createGraphics();
				ViewSaveDlg.paintPanelImage(m_PanelAS.getVisiblePanels()[0],
					shortImage,colorImage,
					0,0, 1.0,mmUnit,graph,scaleOption,wysiwygOption,false,pixelSize,null,m_PanelInfo[index]);

				graph.dispose();
				images[index] = t;
			}			

			m_Controller.setFullRangePrint(false);
			// Slice position is restored from oldpos truncated to an int, the slice shown before
			// export.
			m_Controller.sliceChange((int)oldpos,m_ModuleKey, false);
			m_Controller.setGenerationState(true);
			
			return images;
		}
		
		/**
		 * Colour output uses 24-bit RGB; otherwise ImageTools builds a grayscale image with 12
		 * passed as its third argument.
		 */
		private BufferedImage createBufferedImage(boolean colorImage,int width,int height)
		{
			BufferedImage t;
			if (colorImage)
				t = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
			else
				t = ImageTools.createGrayscaleImage(width, height, 12);
			return t;
		}
		
		/**
		 * Asks the imaging services for a storage node and does nothing if none is returned.
		 * Otherwise it converts the images without volume-attribute copying and shows the storage
		 * dialog.
		 */
		protected void storeImages(BufferedImage[] images)
		{
			IImagingServices imagingServices = m_Img3DModule.getImagingServices();
			CDicomAe storageAE = imagingServices.getStorageAE(this);

			if (storageAE == null)
				return;
			
			CLocalSettings clocalSettings = m_Img3DModule.m_CLocalSettings;
			// Client AE title is looked up per workstation device ID from the module's local
			// settings.
			String clientAeTitle = clocalSettings.getDefaultClientAeTitle(m_Img3DModule.m_ClientWorkstation.getDeviceID());
			
		    	LinkedList<CDecodedImage> cdimages = getDecodedImages(images,false);
		    	
			if (cdimages == null || cdimages.size() == 0)
			{
				return;
			}

			CStudy cstudy = null;
			
			boolean phone = false; 
			
			System.out.println("ReslicerDlg:storeImages:DicomStorage3DDlg called with images:" + cdimages.size());
			
			// For nodes sent via a server, each decoded image gets the buffered image at the same
			// running index attached as its transfer image.
			if (storageAE.getIntAttrib(CDicomAe.ATS_VIA_SERVER) > 0)
			{
				int i = 0;
				for (CDecodedImage cdimage : cdimages)
					cdimage.getCImage().setTransferImage(new TransferImage(images[i++]));
			}

			DicomStorage3DDlg dicomStorageDlg =
				new DicomStorage3DDlg(
						m_Img3DModule.m_App,
						m_Img3DModule.m_VoxelCubeUI,
						m_Img3DModule.m_ImagingProxy,
						m_Img3DModule.m_CPatient,
						m_Img3DModule.getCUser(),
						storageAE,
						clientAeTitle,
						cdimages,
						cstudy,phone);
		
			dicomStorageDlg.setVisible(true);
		}
		
		/**
		 * Converts each non-null image into a decoded DICOM-style image carrying PNG bytes,
		 * snapshot metadata, fresh UIDs and, for grayscale, window/level and an intensity op. Any
		 * encode or decode failure shows an error and returns null for the whole batch.
		 */
		private LinkedList<CDecodedImage> getDecodedImages(BufferedImage[] images,boolean saveToDb)
		{
			LinkedList<CDecodedImage> cdimages = new LinkedList<CDecodedImage>();
			boolean colorImage = m_ColorImage.isSelected() && saveToDb;
		
			String studyInstanceUID = m_Cube.getCImage().getStringAttrib(CImage.AT_STUDY_INSTANCE_UID);
			// A missing study UID is taken from the worklist entry if there is one; otherwise a
			// new UID is generated and written back to the cube's image, so later exports reuse
			// the same study.
			if (studyInstanceUID == null || studyInstanceUID.length() == 0)
			{
				if (m_Img3DModule.m_WorklistEntry != null)
				{
					PMDcmTools.addWorklistInfo(m_Cube.getCImage(), m_Img3DModule.m_WorklistEntry);
					studyInstanceUID = m_Cube.getCImage().getStringAttrib(CImage.AT_STUDY_INSTANCE_UID);
				}
				PMDcmTools.addWorkstationInfo(m_Cube.getCImage());
				
				if (studyInstanceUID == null || studyInstanceUID.length() == 0)
				{
					studyInstanceUID = DicomTools.generateUID(0);
					m_Cube.getCImage().replaceAttribute(CImage.AT_STUDY_INSTANCE_UID, studyInstanceUID);
				}
			}
			
			// Create UID to identify the grouping of all the images in these series.
			ImageInfo seriesInfo = new ImageInfo(m_Cube.getCImage().getImageInfo());
			seriesInfo.setImageDate(RxTimeTools.getDateInt());
			seriesInfo.setImageTime(RxTimeTools.getTimeInt());
			String seriesInstanceUID = DicomTools.generateUID(seriesInfo.getImageID());

			for (int i = 0; i < images.length; i++)
			{
				if (images[i] == null)
				{
					continue;
				}
				
				byte[] arrImage = null;
				ImageInfo imageInfo = null;
			
				try
				{
					CImage cimageVolume = m_Cube.getCImage();
					// Each image starts from a copy of the volume's info, so patient and study
					// fields carry over, with type, subtype and PNG format overridden.
					imageInfo = new ImageInfo(cimageVolume.getImageInfo());
					imageInfo.setImageType(5);
					imageInfo.setImageSubType(2);
					imageInfo.setImageFormat("png");
				
					imageInfo.setPatientID(m_Img3DModule.m_CPatient.getPersonID());
					imageInfo.setUpdatedBy(m_Img3DModule.getCUser().getPersonID());
					imageInfo.setUpdatedDate(0);
					imageInfo.setUpdatedTime(0);
						
					// Storage export numbers images 1, 2, … by array position; the local-save path
					// keeps the volume's image ID.
					if (!saveToDb)
						imageInfo.setImageID(i + 1);
					arrImage = ImageTools.getImageAsByteArr(images[i], "png");
					
					int bitDepth = ImageTools.getBitDepth(images[i]);
					imageInfo.setBitDepth(bitDepth);
				}
				catch(Throwable e)
				{
					String msg = ResImg3D.MSG_IMAGE_ENCODING_FAILED + "\n" + e;
					RxLogWriter.writeLogMsg(msg, true);
					JOptionPane.showMessageDialog(this,msg,ResImg3D.L_RESLICER,JOptionPane.ERROR_MESSAGE);
					return null;
				}
				
				CDecodedImage cdimage = new CDecodedImage(imageInfo, arrImage);
				try
				{
					cdimage.decode();
				}
				catch(Exception e)
				{
					String msg = ResImg3D.MSG_IMAGE_DECODING_FAILED + "\n" + e;
					RxLogWriter.writeLogMsg(msg, true);
					JOptionPane.showMessageDialog(this,msg,ResImg3D.L_RESLICER,JOptionPane.ERROR_MESSAGE);
					return null;
				}
				
				CImage cimage = cdimage.getCImage();
				// Metadata is applied only if a row exists for this position; rows come from the
				// last getBufferedImages call.
				if (m_PanelInfo != null && m_PanelInfo.length > i)
				{
					Object[] info = m_PanelInfo[i];
					int snaptype = ((Integer)info[0]).intValue();
					cimage.replaceAttribute(CImage.AT_SNAPSHOT_TYPE, snaptype);
					cimage.replaceAttribute(CImage.AT_SNAPSHOT_DISTANCE, ((Double)info[1]).doubleValue());
					cimage.replaceAttribute(CImage.AT_SNAPSHOT_THICKNESS, ((Double)info[2]).doubleValue());
					if (info.length > 3)
					{
						System.out.println("ReslicerDlg:getDecodedImages:setting row axis label");
						cimage.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_ROW_AXIS, (String)info[3]);
					}
					if (info.length > 4)
					{
						cimage.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_AXIS, (String)info[4]);
					}
					if (info.length > 5)
					{
						cimage.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_ROW_VECTOR, (String)info[5]);
					}
					if (info.length > 6)
					{
						cimage.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_VECTOR, (String)info[6]);
					}
				}
				else
					System.out.println("ReslicerDlg:getDecodedImages:no panel info received:" + m_PanelInfo);

				// Instance UID is generated after the snapshot attributes are set, so each image
				// gets its own UID.
				cdimage.getCImage().replaceAttribute(CImage.AT_IMAGE_INSTANCE_UID, 
					DicomTools.generateImageInstanceUID(cdimage.getCImage()));
				cimage.replaceAttribute(CImage.AT_DICOM_STORAGE, CImage.STORAGE_NOT_SCHEDULED);
				cimage.replaceAttribute(CImage.AT_DICOM_STORAGE_CMT, 0);
				cimage.replaceAttribute(CImage.AT_DICOM_STORAGE_CMT, 0.0);

				// Only the local-save path copies the volume's parameters and attributes, and tags
				// slice index and series UID, the latter only when there is more than one image.
				if(saveToDb)
					copyImageParamsAndAttribs(m_Cube.getCImage(),cimage);

				if (saveToDb &&
					getNonNullImageListSize(images) > 1)
				{
					cimage.replaceAttribute(CImage.AT_RESLICER_SLICE, i);
					cimage.replaceAttribute(CImage.AT_RESLICER_INSTANCE_UID, seriesInstanceUID);
				}
				PMDcmTools.copyWorklistInfo(m_Cube.getCImage(), cimage);
				PMDcmTools.addWorkstationInfo(cimage);
	
				// all but the last image carry the series UID
				if (i < getNonNullImageListSize(images) - 1)
				{
					cimage.replaceAttribute(CImage.AT_SERIES_INSTANCE_UID, seriesInstanceUID);
				}

				if (!colorImage)
				{
					// Window centre is the cube level minus 1000 and the width is the cube window,
					// each clamped to at least 1. Example: level 1400 gives centre 400.
					cdimage.m_WindowCenter = m_ImageController.getVoxelCubeLevel() + Integer.parseInt("-1000");
					cdimage.m_WindowWidth = m_ImageController.getVoxelCubeWindow();
					
					if (cdimage.m_WindowCenter < 1)
						cdimage.m_WindowCenter = 1;
					if (cdimage.m_WindowWidth < 1)
						cdimage.m_WindowWidth = 1;
					
					// Storage export also writes level and window as attributes; the local path
					// keeps them only on the decoded image.
					if (saveToDb == false)
					{
						cimage.replaceAttribute(CImage.AT_DICOM_LEVEL, cdimage.m_WindowCenter);
						cimage.replaceAttribute(CImage.AT_DICOM_WINDOW, cdimage.m_WindowWidth);
					}
					
					CImageOp cimageOp = new CImageOp(2);

					cimageOp.setGamma(m_Cube.getGammaValue());
					// Intensity range is level ± half the window, clamped to 1..4095. Example:
					// level 2000, window 1000 gives 1500..2500.
					int level = m_Cube.getLevelValue();
					int window = m_Cube.getWindowValue();
					int minval = level - window/2;
					int maxval = level + window/2;
					if (minval < 1)
					minval = 1;
					if (maxval > 4095)
					maxval = 4095;

					cimageOp.setMinVal(minval);
					cimageOp.setMaxVal(maxval);
					cimage.addImageOp(cimageOp);
				}
				cdimages.add(cdimage);
			}
			
			return cdimages;
		}

		/**
		 * Counts the filled slots, so null slots left by getBufferedImages do not count as images.
		 */
		private int getNonNullImageListSize(BufferedImage[] images) 
		{
			int count = 0;
			for (BufferedImage image : images)
			{
				if(image != null)
					count++;
			}
			return count;
		}

		/**
		 * Links the exported image to its source volume. Parameters are cloned from the cube
		 * image; attributes are copied except types 1, 3, 4 and 7. Section thickness and distance
		 * are then added as types 191 and 192.
		 */
		private void copyImageParamsAndAttribs(CImage originalImage, CImage image) 
		{
			try
			{
				LinkedList<ImageParam> originalParams = m_Cube.getCImage().getImageParams();
				LinkedList<ImageAttrib> originalAttributes = originalImage.getAttributes();
				int[] excluded = new int[] 
				{
					1,
					3,
					4,
					7,
				};
				image.replaceAttribute(CImage.AT_SOURCE_IMAGE_ID, originalImage.getImageInfo().getImageID());
				
				image.setImageParams((LinkedList<ImageParam>) originalParams.clone());
				for (ImageAttrib attrib : originalAttributes)
				{
					boolean updateAttr = true;
	
					for (int i = 0; i < excluded.length; i++)
					{
						if (excluded[i] == attrib.getAttribType())
						{
							updateAttr = false;
							break;
						}
					}
					
					if (updateAttr)
					{
						// Double, int and string values are written one after another for the same
						// type.
						image.replaceAttribute(attrib.getAttribType(), attrib.getDoubleValue());
						image.replaceAttribute(attrib.getAttribType(), attrib.getIntValue());
						image.replaceAttribute(attrib.getAttribType(), attrib.getStringValue());
					}
				}
				
				double thickness = m_Controller.getSectionThickness();
				ImageAttrib attrib = new ImageAttrib();
				attrib.setAttribType(191);
				attrib.setDoubleValue(thickness);
				image.replaceAttribute(attrib);
	
				double distance = m_Controller.getSectionDistance();
				attrib = new ImageAttrib();
				attrib.setAttribType(192);
				attrib.setDoubleValue(distance);
				image.replaceAttribute(attrib);
			}
			catch (Exception e)
			{
				RxLogWriter.writeLogMsg("Failed to copy image parameters");		
			}
		}

		@Override
		protected int getHelpCode()
		{
			return 0;
		}
		
		@Override
		protected void onCancel()
		{
			// Generation is switched off and the source toggle cleared before disposing, matching
			// the other close paths.
			m_Controller.setGenerationState(false);
			m_Source.setSelected(false);
			
			dispose();
		}

		private void onCubeDividerDialog(ActionEvent e)
		{
			JToggleButton button = (JToggleButton)e.getSource();
			// The divider dialog gets the full-size sectional image, the cube depth and the
			// current data range bounds. Being modal, it blocks until closed.
			m_CubeDividerDlg.setImage(m_PanelSS.getFocusPanel().getFullSizeImage(),
				null,m_Cube.getSizeZ(),m_Controller.getDataRangeMin(),
				m_Controller.getDataRangeMax());
			
			LoginDialog.centerOnComponent(this, m_CubeDividerDlg);
			m_CubeDividerDlg.setVisible(true);
			
			// Whatever the dialog returns, the range button is deselected, so it acts as a
			// momentary button.
			if (m_CubeDividerDlg.getReturnValue() == 0)
			{
				button.setSelected(false);
				return;
			}
			else
				button.setSelected(false);
		}
		
		/**
		 * Removes the Cancel option from the progress monitor's dialog by reaching it through the
		 * accessibility parent. It does nothing unless that parent is a JDialog whose first
		 * content component is a JOptionPane.
		 */
		private void hideCancelButton(ProgressMonitor pm)
		{
			AccessibleContext ac = pm.getAccessibleContext();
			if (ac == null)
				return;
			
			Accessible a = ac.getAccessibleParent();
			if (a == null || (a instanceof JDialog) == false)
				return;
			
			JDialog dialog = (JDialog)a;
			if (dialog.getContentPane() == null)
				return;
			if (dialog.getContentPane().getComponent(0) == null)
				return;
			
			if (dialog.getContentPane().getComponent(0) instanceof JOptionPane)
			{
				JOptionPane pane = (JOptionPane)dialog.getContentPane().getComponent(0);
				pane.setOptions(new Object[0]);
			}
		}
}
