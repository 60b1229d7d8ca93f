/*
 * Provides the abstract Swing panel that the 3D viewing modes build on. It holds the voxel cube,
 * image controller, module and an optional rendering panel, and builds the shared controls: slice
 * and renderer sliders, renderer toggle buttons, annotation buttons and the render mode combo.
 * Slider listeners store a value in a field, pass it to the image controller and push it to the
 * rendering panel; the programmatic setters detach the listener while they move a slider, so the
 * value is not handled twice. Action mode events keep a list of mutually exclusive buttons in
 * step. onSave2D and onQuickshot turn printable panels into snapshot images on a background
 * thread, and PanelFiFo keeps collapsible side panels within a height limit.
 */
package torrotor.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.res.img.ResImg;
import belsatec.ui.GradientJPanel;
import belsatec.ui.LineProfileDlg;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.dicom.DicomStorage3DDlg;
import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ImageChangeListener;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.Model2D;
import torrotor.panoramic.ViewSaveDlg;
import torrotor.panoramic.ViewSaver;
import torrotor.renderer.RayTracingPanel;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceScanUI;

import vallanix.tools.LoginDialog;

import cyrerex.RomexisLookAndFeel;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;

import sellemex.iclient.IImagingServices;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.tools.Lut;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CView3d;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import sellemex.typesg.ViewAttrib;

/**
 * Subclasses supply the mode key, action controller, slice panels, view attributes and the render
 * combo handlers; this class carries the state and controls they share and receives action mode
 * changes from the module.
 */
public abstract class AbstractUI extends JPanel implements ActionModeChangeListener, ImageChangeListener {

	/**
	 * May be null: isBusy, showOverlays, updateRendButtonStates and updateRendSliderValues check
	 * for that, while the renderer slider and button handlers call it directly and so need a
	 * renderer to exist.
	 */
	public AbstractRenderingPanel		m_RendererPanel;
	/**
	 * Decides in setDividerLocations whether limits are also computed for the lower split pane,
	 * which only exists next to a renderer.
	 */
	protected boolean						m_RendereringEnabled;

	/**
	 * Factor between slider positions and the 12-bit values they stand for: position 100 gives
	 * 1600. Labels show the inverted value 16 * maximum - value, so with maximum 255 they read
	 * 4080 - 1600 = 2480.
	 */
	protected final int						SLIDER_SCALE				= 16;

	/**
	 * One-letter keys for the viewing modes; createRadiologyView stores the subclass's getUIKey
	 * result as a string attribute of every view it creates.
	 */
	public static final String				EXPLORER_UIKEY				= "E";
	public static final String				PANORAMIC_UIKEY				= "P";
	public static final String				CROSS_SECTION_UIKEY			= "C";
	public static final String				TMJ_UIKEY					= "T";
	public static final String				SURFACE_SCAN_UIKEY			= "S";

	/**
	 * Mode ids passed to the module's onMeasureMode; the annotation buttons built here use TEXT,
	 * ARROW, RECTANGLE and ELLIPSE.
	 */
	public static final int					ANGLE						= 1;
	public static final int					LENGTH						= 2;
	public static final int					POLY_LENGTH					= 3;
	public static final int					TEXT						= 4;
	public static final int					ARROW						= 5;
	public static final int					RECTANGLE					= 6;
	public static final int					ELLIPSE						= 7;
	public static final int					CUBE						= 8;
	public static final int					SHPERE						= 9;

	/**
	 * The split panes whose sizes setDividerLocations turns into minimum and maximum divider
	 * locations.
	 */
	public JSplitPane					m_CenterPanel;
	protected JSplitPane					m_UpperPanel;
	protected JSplitPane					m_LowerPanel;

	/**
	 * Keeps collapsible panels within a height limit; resetPanels and ResizeAdapter use it.
	 */
	public PanelFiFo						m_PanelFiFo;

	protected int							m_DividerSize				= 10;

	/**
	 * Slider positions 0..255, multiplied by SLIDER_SCALE by updateWindowLabel and
	 * updateLevelLabel to get the 0..4080 value.
	 */
	protected final JSlider					m_LevelSlider				= new JSlider( JSlider.VERTICAL, 0, 255, 0 );
	protected final JSlider					m_WindowSlider				= new JSlider( JSlider.VERTICAL, 0, 255, 0 );
	/**
	 * Sharpen uses its position -10..10 unscaled, as updateSharpenLabel shows.
	 */
	protected final JSlider					m_SharpenSlider				= new JSlider( JSlider.VERTICAL, -10, 10, 0 );

	protected final JLabel					m_LevelLabel				= new JLabel( "4095" );
	protected final JLabel					m_WindowLabel				= new JLabel( "4095" );
	protected final JLabel					m_SharpenLabel				= new JLabel( "0" );

	protected final JSlider					m_RendLevelSlider			= new JSlider( JSlider.VERTICAL, 0, 255, 0 );
	protected final JSlider					m_RendWindowSlider			= new JSlider( JSlider.VERTICAL, 0, 255, 0 );

	/**
	 * The four-digit starting text matters: createRendCntlPanel fixes these labels' preferred and
	 * maximum size to their minimum size while they still show it, so later values up to four
	 * digits fit.
	 */
	protected final JLabel					m_RendLevelLabel			= new JLabel( "4095" );
	protected final JLabel					m_RendWindowLabel			= new JLabel( "4095" );

	/**
	 * createRendCntlPanel replaces the threshold text with "4095" before fixing the label size,
	 * and sizes the transparency label from its two-digit "10".
	 */
	protected final JLabel					m_Threshold1Label			= new JLabel( "400" );
	protected final JLabel					m_Threshold2Label			= new JLabel( "400" );
	protected final JLabel					m_TransparencyLabel			= new JLabel( "10" );

	/**
	 * The threshold slider works on raw values 1..4095 without SLIDER_SCALE. The transparency
	 * slider is not final because createRendCntlPanel creates a new one, starting at 5 or, with
	 * new rendering, at 2.
	 */
	protected JSlider						m_Threshold1Slider			= new JSlider( JSlider.VERTICAL, 1, 4095, 4095 );
	protected JSlider						m_TransparencySlider		= new JSlider( JSlider.VERTICAL, 0, 10, 6 );

	/**
	 * 128 << 4 = 2048, the middle of the 0..4095 range. With contrast also 2048,
	 * updateRendLookupTable maps 2048 - 1024 = 1024 up to 2048 + 1024 = 3072.
	 */
	protected int							m_RendBrightness			= 128 << 4;
	protected int							m_RendContrast				= 128 << 4;
	protected int							m_RendTransparency			= 5; // 0..10
	protected int							m_RendThreshold				= 1350;
	protected double						m_RendGamma					= 1.0f;

	/**
	 * Static and overwritten by every constructor; the static createSliderPanel reads it, so it
	 * only holds a font once an instance exists.
	 */
	public static Font						m_SmallFont;

	/**
	 * Kept in fields so the slider setters further down can detach and reattach exactly these
	 * listeners.
	 */
	protected ChangeListener				m_Threshold1SliderChangeListener;
	protected ChangeListener				m_TransparencySliderChangeListener;

	protected ChangeListener				m_RendLevelSliderChangeListener;
	protected ChangeListener				m_RendWindowSliderChangeListener;

	/**
	 * Toggle buttons of which unselectOtherExclusiveButtons keeps at most the named one selected;
	 * createAnnotationButtons appends to it on each call.
	 */
	protected LinkedList<AbstractButton>	m_ExclusiveButtons			= new LinkedList<AbstractButton>();

	protected JToggleButton					m_ButtonXPlane;
	protected JToggleButton					m_ButtonYPlane;
	protected JToggleButton					m_ButtonZPlane;
	protected JToggleButton					m_ButtonXYZPlane;
	protected JToggleButton					m_SmoothingButton;
	protected JToggleButton					m_PseudoButton;
	protected JToggleButton					m_MeasureButton;
	protected JToggleButton					m_PerspectiveButton;

	protected JToggleButton					m_ShowVBoxButton;
	public JToggleButton					m_ShowRendButton;
	protected JToggleButton					m_ShowOverlaysButton;
	protected JButton						m_CreateOverlayButton;
	protected JToggleButton					m_OverlayDlgButton;
	protected JToggleButton					m_DrawTextButton;
	protected JToggleButton					m_DrawArrowButton;
	protected JToggleButton					m_DrawRectButton;
	protected JToggleButton					m_DrawEllipseButton;
	protected JToggleButton					m_DrawCubeButton;
	protected JToggleButton					m_DrawShpereButton;
	protected JToggleButton					m_LockIOSButton;
	protected JToggleButton					m_RendLightDirButton;

	protected JToggleButton					m_EditCubeButton;

	protected JFrame						m_DialogOwner;
	/**
	 * Final, so onShowPseudo's null check always passes once the constructor has run.
	 */
	public final VoxelCube				m_VoxelCube;
	public ImageController					m_ImageController;

	protected Img3DModule					m_Img3DModule;

	/**
	 * Produces the views that createRadiologyView names and fills.
	 */
	protected CubeOrientation				m_Orientation;

	/**
	 * 4096-entry renderer lookup table, allocated on the first updateRendLookupTable call and
	 * rebuilt in place afterwards.
	 */
	protected short[]						m_LookupTable;

	/**
	 * setWindow, setLevel and setSharpen remove these around their programmatic slider moves and
	 * add them back afterwards.
	 */
	protected ChangeListener				m_WindowSliderChangeListener;
	protected ChangeListener				m_LevelSliderChangeListener;
	protected ChangeListener				m_SharpenSliderChangeListener;

	protected ViewSaveDlg					m_ViewSaveDlg;

	protected OverlayListDlg			m_OverlayListDlg;
	protected OverlayPropertiesDlg		m_OverlayDlg;

	/**
	 * Filled by setDividerLocations from the current split pane sizes.
	 */
	public int							m_MinCenterLocation;
	public int							m_MaxCenterLocation;
	protected int							m_MinUpperLocation;
	protected int							m_MaxUpperLocation;
	protected int							m_MinLowerLocation;
	protected int							m_MaxLowerLocation;

	public int							m_PrevCenterLocation = -1;
	protected int							m_PrevUpperLocation = -1;
	protected int							m_PrevLowerLocation;

	protected Action						m_ActionMaxR;
	protected Action						m_ActionRestore;

	protected DecimalFormat					m_DecimalFormat;
	protected NumberFormat					m_TwoDigitFormat;

	protected Icon							m_DownIcon;
	protected Icon							m_UpIcon;

	protected boolean						m_FirstVisit				= true;
	public boolean						m_IsMaximized				= false;

	/**
	 * The selected 2D model; deleteCurrent acts on it, and deleteView and the Delete All item
	 * reset it to null.
	 */
	protected Model2D						m_CurrentModel2D			= null;
	protected boolean						m_Selected					= false;

	protected ResizeAdapter					m_CenterPanelSizeAdapter;

	protected LineProfileDlg				m_LineProfDlg;

	protected OverlayList						m_OverlayList;
	protected JPanel 						m_OverlayLabelPanel;
	
	protected boolean 						m_OverlayListInitDone	= false;
	
	/**
	 * Cube edit state remembered from the last CUBE_EDITING event, restored to the cube edit
	 * button when panoramic editing or cropping ends.
	 */
	protected boolean 						m_PrevCubeEditMode 		= false;
	
	protected JComboBox 					m_RenderModeCombo;
	protected JComboBox 					m_RendSettingsSelectionCombo;
	
	/**
	 * View names handed to removeVoxelCubeViews by the Delete All menu item, which empties the
	 * vector after removal.
	 */
	protected Vector<String> 				m_DeleteAllCollection	= new Vector<String>();


	/**
	 * Only stores collaborators and prepares formats, icons and the small font; the panels,
	 * sliders and buttons are built later by the create methods.
	 */
	public AbstractUI( JFrame owner, VoxelCube cube, CubeOrientation orient, boolean enableRenderer,
						AbstractRenderingPanel rendererPanel, Img3DModule module, ImageController imageController ) {
		m_DialogOwner = owner;
		m_VoxelCube = cube;

		m_ImageController = imageController;

		m_Orientation = orient;
		m_Img3DModule = module;

		m_RendereringEnabled = enableRenderer;
		m_RendererPanel = rendererPanel;

		// The separator is forced to '.', so m_DecimalFormat writes 1.5 as "1.500000" and
		// m_TwoDigitFormat as "1.50" whatever the default locale's separator is.
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator( '.' );

		m_DecimalFormat = new DecimalFormat( "0.000000", dfs );
		m_TwoDigitFormat = new DecimalFormat( "0.00", dfs );

		m_DownIcon = ResImg.loadIcon( "i_expand_down_white.png" );
		m_UpIcon = ResImg.loadIcon( "i_expand_up_white.png" );
		
		// Eleven-point variant of the look and feel font, used for slider value labels.
		m_SmallFont = RomexisLookAndFeel.getFont().deriveFont( 11F );
	}


	public AbstractRenderingPanel getRenderingPanel() {
		return m_RendererPanel;
	}


	public VoxelCube getCube() {
		return m_VoxelCube;
	}


	/**
	 * Keeps the toggle buttons consistent with the module's action mode. The event id selects the
	 * branch, and the on flag says whether that mode starts or ends; ids not listed are ignored.
	 */
	@Override
	public void actionModeChangePerformed( ActionModeChangeEvent event ) {
		int id = event.getID();
		boolean on = event.on();

		// Back to the default state: the module clears its annotation buttons and every exclusive
		// button except the cube edit button is deselected.
		if (id == ActionModeChangeEvent.DEFAULT_STATE ) {
			m_Img3DModule.unselectAnnotationButtons();
			unselectOtherExclusiveButtons( m_EditCubeButton );
		}
		else if (id == ActionModeChangeEvent.CUBE_EDITING ) {
			m_PrevCubeEditMode = on;
			m_Img3DModule.unselectAnnotationButtons();
			unselectOtherExclusiveButtons( m_EditCubeButton );
		}
		else if (id == ActionModeChangeEvent.EDIT_PANORAMIC  
				|| id == ActionModeChangeEvent.DRAW_PANORAMIC ) {
			if (on)   {
				m_Img3DModule.unselectAnnotationButtons();
				unselectOtherExclusiveButtons( null );
			}
			else   {
				// setSelected changes only the button state and fires no action event, so the cube
				// edit action itself does not run again here.
				m_EditCubeButton.setSelected( m_PrevCubeEditMode );
			}
		}
		else if ((id == ActionModeChangeEvent.DRAW_RIGHT_PA )
				|| (id == ActionModeChangeEvent.DRAW_LEFT_PA )  ) {
			if (on) {
				m_Img3DModule.unselectAnnotationButtons();
				unselectOtherExclusiveButtons( null );
			}
		}
		else if ( id == ActionModeChangeEvent.CROP ) {
			if (!on) {
				if ( m_RendererPanel.getCropRawImage() != null ) {
					hideAllRendAnnotations();
				}
				unselectOtherExclusiveButtons(  m_EditCubeButton );
				m_EditCubeButton.setSelected( m_PrevCubeEditMode );
			}
		}
		else if (  id == ActionModeChangeEvent.ADD_TEXT 
				|| id == ActionModeChangeEvent.ADD_ARROW
				|| id == ActionModeChangeEvent.ADD_RECTANGLE 
				|| id == ActionModeChangeEvent.ADD_ELLIPSE
				|| id == ActionModeChangeEvent.ADD_CUBE
				|| id == ActionModeChangeEvent.ADD_SHPERE 
				|| id == ActionModeChangeEvent.ANGLE_MEASURING
				|| id == ActionModeChangeEvent.LENGTH_MEASURING ) {
			if ( !on ) {
				unselectOtherExclusiveButtons( null );
			}
		}
	}


	/**
	 * Builds an intensity profile along the segment from (x1, y1) to (x2, y2) and opens it in a
	 * new dialog, replacing the previous reference in m_LineProfDlg. A null profile returns
	 * without any dialog; the view uses the cube's image, with no source component and no pseudo
	 * colours.
	 */
	public void showLineProfile( BufferedImage image, int x1, int y1, int x2, int y2 ) {
		BufferedImage profile = ImageTools.getProfileFromImage( image, x1, y1, x2, y2 );

		if (profile == null) {
			return;
		}
		
		Component source = null;
		boolean          showPseudos  = false;

		ImageView	imageView = new ImageView( new CDecodedImage( m_VoxelCube.getCImage() ) );
		
		m_LineProfDlg = new LineProfileDlg( m_DialogOwner, source, null, profile, imageView, null, showPseudos  );
		m_LineProfDlg.setVisible( true );
	}


	public abstract LinkedList getButtonList();

	public abstract ActionController getController();

	public abstract String getUIKey();

	/**
	 * createRadiologyView calls this with onPrint false and adds the view's own attributes to the
	 * returned list.
	 */
	public abstract LinkedList<ViewAttrib> getViewAttributes( int viewID, boolean onPrint );

	public abstract SlicePanel getPanel( Object arg );

	public abstract int getSlice(Object arg );

	public abstract int getHelpCode();

	/**
	 * Subclasses answer this themselves; deleteCurrent reads the m_CurrentModel2D field instead.
	 */
	public abstract Model2D getCurrentModel2D();

	/**
	 * Called by the render mode combo's action listener and by setRendModeComboIndex after it
	 * changes the selection.
	 */
	public abstract void onRendComboAction();

	public abstract void onRendSettingsComboAction();

	// OverlayList
	public void initOverlayList() {
		m_OverlayList.initOverlayList(m_RendererPanel, m_ImageController, m_Orientation, m_Img3DModule.m_CPatient, m_Img3DModule.m_ImagingProxy);
	}
	
	public void clearOverlayList() {
		m_OverlayList.clearOverlayList();
	}
	
	public OverlayList getOverlayList() {
		return m_OverlayList;
	}

	public void setOverlayListInitDone(boolean value){
		m_OverlayListInitDone = value;
	}
	
	public boolean isOverlayListInitDone(){
		return m_OverlayListInitDone;
	}
	
	public HashMap<Integer, OverlayListElementValues> getOverlayListElementValues(){
		return m_OverlayList.getOverlayListElementValues();
	}
	
	public void updateOverlayListElementValues(HashMap<Integer, OverlayListElementValues> elementValues){
		m_OverlayList.updateOverlayListElementValues(elementValues);
	}

	/**
	 * Deletes the selected model after a confirmation. Models for which viewType() is true get the
	 * "delete selected annotations" question, spline models the "delete nerve" question; other
	 * types and a null selection do nothing. Only a Yes answer deletes and clears the selection.
	 */
	public void deleteCurrent() {
		if ( m_CurrentModel2D != null ) {
			int opt = JOptionPane.NO_OPTION;
			if ( m_CurrentModel2D.viewType() ) {
				opt = JOptionPane.showConfirmDialog( this, ResImg.L_DELETE_SELECTED_ANNOTATIONS + "?", RxText.T_CONFIRM_DELETE,
						JOptionPane.YES_NO_OPTION );
				if ( opt == JOptionPane.YES_OPTION ) {
					deleteCurrentModel2D();
					setCurrentModel2D( null );
				}
			}
			else if ( m_CurrentModel2D.getType() == Model2D.SPLINE ) {
				opt = JOptionPane.showConfirmDialog( this, ResImg.L_DELETE + " " + ResImg3D.L_NERVE + "?",
						RxText.T_CONFIRM_DELETE, JOptionPane.YES_NO_OPTION );
				if ( opt == JOptionPane.YES_OPTION ) {
					deleteCurrentModel2D();
					setCurrentModel2D( null );
				}
			}
		}
	}

	/**
	 * Empty hooks that subclasses may override to react to keys.
	 */
	public void keyPressed( int keyCode ) {
	}

	public void keyReleased( int keyCode ) {
	}

	public abstract void deleteCurrentModel2D();

	public abstract void setGenerationState( boolean enabled );

	public abstract CImage getCurrentImage();

	/**
	 * Removes the named view from the controller; the selection is cleared even when view is null
	 * and nothing is removed.
	 */
	protected void deleteView( CView3d view ) {
		if ( view != null ) {
			m_ImageController.removeVoxelCubeView( m_VoxelCube, view.getViewName() );
		}
		m_CurrentModel2D = null;
	}

	/**
	 * Adds a Delete All item only when the menu already holds more than one entry. The item goes
	 * in at index 1 and the separator at the end: a menu [A, B] becomes [A, Delete All, B,
	 * separator].
	 */
	protected void addDeleteAllMenuItem( JPopupMenu viewmenu ) {
		System.out.println( "Component cnt " + viewmenu.getComponentCount() );
		if ( viewmenu.getComponentCount() > 1 ) {
			AbstractAction menuaction = new AbstractAction( ResImg.L_DELETE_ALL ) {
				@Override
				public void actionPerformed( ActionEvent e ) {
					// Asks first; on Yes every name collected in m_DeleteAllCollection is removed
					// from the cube's views, the selection is cleared and the collection emptied
					// for the next menu.
					int opt = JOptionPane.showConfirmDialog( AbstractUI.this, ResImg.L_DELETE_ALL + "?",
							RxText.T_CONFIRM_DELETE, JOptionPane.YES_NO_OPTION );
					if ( opt == JOptionPane.YES_OPTION ) {
						m_ImageController.removeVoxelCubeViews( m_VoxelCube, m_DeleteAllCollection );
						m_CurrentModel2D = null;
						m_DeleteAllCollection.removeAllElements();
					}
				}
			};
			JRadioButtonMenuItem item = new JRadioButtonMenuItem( menuaction );
			viewmenu.addSeparator();
			viewmenu.add( item, 1 );
		}
	}


	/**
	 * The one-argument form passes a null source to the module.
	 */
	public void showPopup( Point point ) {
		m_Img3DModule.showPopup( point, null );
	}

	public void showPopup( Point point, Object src ) {
		m_Img3DModule.showPopup( point, src );
	}


	/**
	 * With null every exclusive button is deselected; otherwise all except the given one, matched
	 * with equals. setSelected fires no action events, so no mode handler runs for the buttons
	 * turned off here.
	 */
	public void unselectOtherExclusiveButtons( AbstractButton button ) {
		if ( button == null ) {
			for ( AbstractButton b : m_ExclusiveButtons ) {
				b.setSelected( false );
			}
		}
		else {
			for ( AbstractButton b : m_ExclusiveButtons ) {
				if ( b.equals( button ) ) {
					continue;
				}
				b.setSelected( false );
			}
		}
	}


	public void setCurrentModel2D( Model2D current ) {
		m_CurrentModel2D = current;
	}


	/**
	 * Asks the orientation for a view, names it, sets view type 7 and stores the attribute list:
	 * the subclass's attributes first, then those the view already had, then a type 28 attribute
	 * carrying getUIKey. Any exception is logged and the view is returned as far as it was built,
	 * or null if getView failed.
	 */
	public CView3d createRadiologyView( String name ) {
		CView3d view = null;
		try {
			view = m_Orientation.getView( this );
			view.setViewName( name );
			view.setViewType( 7 );
			LinkedList<ViewAttrib> viewAttributes = getViewAttributes( view.getViewID(), false );
			LinkedList<ViewAttrib> crossAttribs = view.getViewAttributes();
			if ( crossAttribs != null ) {
				viewAttributes.addAll( crossAttribs );
			}
			ViewAttrib viewAttr = new ViewAttrib();
			viewAttr.setViewID( view.getViewID() );
			viewAttr.setAttribType( 28 );
			viewAttr.setStringValue( getUIKey() );
			viewAttributes.add( viewAttr );
			view.setViewAttributes( viewAttributes );
		}
		catch ( Exception e ) {
			RxLogWriter.writeLogMsg( "AbstractUI: createRadiologyView: Exception: ", e );
			e.printStackTrace();
		}
		return view;
	}


	/**
	 * The createViewAttrib overloads each set view id, module key and attribute type plus a single
	 * value field: int, double or string; the five-argument double form also sets the view
	 * position.
	 */
	public ViewAttrib createViewAttrib( int viewId, int attribType, String moduleKey, int value ) {
		ViewAttrib viewAttr = new ViewAttrib();
		viewAttr.setViewID( viewId );
		viewAttr.setModuleKey( moduleKey );
		viewAttr.setAttribType( attribType );
		viewAttr.setIntValue( value );
		return viewAttr;
	}


	public ViewAttrib createViewAttrib( int viewId, int attribType, String moduleKey, double value ) {
		ViewAttrib viewAttr = new ViewAttrib();
		viewAttr.setViewID( viewId );
		viewAttr.setModuleKey( moduleKey );
		viewAttr.setAttribType( attribType );
		viewAttr.setDoubleValue( value );
		return viewAttr;
	}


	public ViewAttrib createViewAttrib( int viewId, int attribType, String moduleKey, double value, int position ) {
		ViewAttrib viewAttr = new ViewAttrib();
		viewAttr.setViewID( viewId );
		viewAttr.setModuleKey( moduleKey );
		viewAttr.setAttribType( attribType );
		viewAttr.setDoubleValue( value );
		viewAttr.setViewPosition( position );
		return viewAttr;
	}


	public ViewAttrib createViewAttrib( int viewId, int attribType, String moduleKey, String value ) {
		ViewAttrib viewAttr = new ViewAttrib();
		viewAttr.setViewID( viewId );
		viewAttr.setModuleKey( moduleKey );
		viewAttr.setAttribType( attribType );
		viewAttr.setStringValue( value );
		return viewAttr;
	}

	/**
	 * Images produced by the save dialog or ViewSaver; the generator thread walks them and sets
	 * the field to null when it is done.
	 */
	Vector<BufferedImage>					m_PrintableImages			= null;
	
	/**
	 * The latest generator thread; joinPrintImageGenerator waits for it before a new run refills
	 * the shared fields it reads.
	 */
	public Thread							m_GeneratePrintImages		= null;

	/**
	 * Snapshots built by the generator thread; it sets the field to null after handing them on.
	 */
	public LinkedList<CDecodedImage>		m_PrintedCDimages			= null;

	/**
	 * One row per printable image, same index: [0] Integer snapshot type, [1] Double distance, [2]
	 * Double thickness, [3]..[6] optional orientation strings, [7] Double scale and [8] Boolean
	 * incoherent-scale flag, the last two read only by onSave2D.
	 */
	public Object[][]												m_PrintableImageInfos		= null;

	/**
	 * PANEL_3DREND is the only item of the combo built by createRendSettingsSelectionCombo.
	 */
	protected static final String									PANEL_3DREND				= "3D Rend Settings";
	protected static final String									PANEL_ALL					= "All Panoramics";

	/**
	 * Shows the save/print dialog, then builds the 2D images on a background thread. The method
	 * returns null in every case; the results are handed on to printing, to DICOM storage or to
	 * process2DImage, never returned.
	 */
	public LinkedList<CDecodedImage> onSave2D( final IImagingServices imagingServices, boolean print, boolean colorOption, boolean dicom ) {
		// Without a current image there is nothing to snapshot: a warning is shown and no dialog
		// opens.
		final CImage cimg = getCurrentImage();
		if ( cimg == null ) {
			JOptionPane.showMessageDialog( this, ResImg3D.MSG_IMAGE_NOT_AVAILABLE, ResImg3D.L_SAVE_2D,
					JOptionPane.WARNING_MESSAGE );
			return null;
		}
		final CImage image = cimg;
		// Surface scan snapshots are flagged to the dialog and later get image type 4 like type 8
		// images.
		final boolean isSurfaceScanSnapshot = this instanceof SurfaceScanUI;
		m_ViewSaveDlg = new ViewSaveDlg( m_DialogOwner, print, colorOption, isSurfaceScanSnapshot );
		m_ViewSaveDlg.setDataParameters( image.getPixelSize_mm(), m_VoxelCube.getSizeX() );
		// Dialog defaults come from local settings 530 to 534, the same keys written back below;
		// the colour default falls back to colorOption, and DICOM output always starts as
		// grayscale.
		boolean colorImg = m_Img3DModule.m_CLocalSettings.getIntVal( 530, colorOption ? 1 : 0 ) == 1;
		if ( dicom ) {
			colorImg = false;
		}
		boolean largeImg = m_Img3DModule.m_CLocalSettings.getIntVal( 531, 0 ) == 1;
		boolean singleImg = m_Img3DModule.m_CLocalSettings.getIntVal( 532, 1 ) == 1;
		boolean largeFonts = m_Img3DModule.m_CLocalSettings.getIntVal( 533, 0 ) == 1;
		boolean defaultPrintAsShown = m_Img3DModule.m_CLocalSettings.getIntVal( 534, 0 ) == 1;
		m_ViewSaveDlg.setDefaultOptions( colorImg, largeImg, singleImg, largeFonts, defaultPrintAsShown );
		// Lets the subclass register its printable panels on the dialog before it is shown; the
		// return value is read right after setVisible, so this relies on the dialog blocking until
		// it is closed.
		setPrintablePanels();
		m_ViewSaveDlg.setVisible( true );
		LoginDialog.centerOnComponent( this, m_ViewSaveDlg );
		if ( m_ViewSaveDlg.getReturnValue() == JOptionPane.OK_OPTION ) {
			// Waits for an earlier run so it cannot still be reading m_PrintableImages or filling
			// m_PrintedCDimages when they are reset below.
			joinPrintImageGenerator();
			// Zero delays make the monitor pop up at once; it starts at 10 percent.
			final ProgressMonitor pm = new ProgressMonitor( this, "Generating Print Images...", " ", 0, 100 );
			pm.setMillisToDecideToPopup( 0 );
			pm.setMillisToPopup( 0 );
			pm.setProgress( 10 );
			m_PrintedCDimages = new LinkedList<CDecodedImage>();
			m_PrintableImages = null;
			// getPrintableImages may throw ArrayIndexOutOfBoundsException; that case shows the
			// upgrade-Java message, closes the monitor and ends without images.
			try {
				m_PrintableImages = m_ViewSaveDlg.getPrintableImages( pm );
			}
			catch ( ArrayIndexOutOfBoundsException ai ) {
				ai.printStackTrace( System.out );
				JOptionPane.showMessageDialog( null, ResImg.E_UPGRADE_JAVA, "", JOptionPane.ERROR_MESSAGE );
				pm.close();
				return null;
			}
			m_PrintableImageInfos = m_ViewSaveDlg.getPrintablePanelInfos();
			boolean scaleop = m_ViewSaveDlg.largeImage();
			final boolean colorImage = m_ViewSaveDlg.colorImage();
			boolean singleImage = m_ViewSaveDlg.singleImage();
			largeFonts = m_ViewSaveDlg.largeFonts();
			final boolean printAsShown = m_ViewSaveDlg.printAsShown();
			boolean setAsDefault = m_ViewSaveDlg.setAsDefault();
			// The chosen options become the new defaults only when the user ticked set-as-default.
			if ( setAsDefault ) {
				m_Img3DModule.setLocalSettingValue( 531, scaleop ? 1 : 0 );
				m_Img3DModule.setLocalSettingValue( 530, colorImage ? 1 : 0 );
				m_Img3DModule.setLocalSettingValue( 532, singleImage ? 1 : 0 );
				m_Img3DModule.setLocalSettingValue( 533, largeFonts ? 1 : 0 );
				m_Img3DModule.setLocalSettingValue( 534, printAsShown ? 1 : 0 );
			}
			m_ViewSaveDlg = null;
			// Builds one CDecodedImage per rendered image. Each gets a copy of the source
			// ImageInfo with id 0 and subtype 2, type 4 when the source is type 8 or a surface
			// scan, the source's cloned attributes and parameters, and the source image id as an
			// attribute.
			m_GeneratePrintImages = new Thread( new Runnable() {

				@Override
				public void run() {
					int c = 0;
					for ( BufferedImage bi : m_PrintableImages ) {
						ImageInfo imageInfo = new ImageInfo( image.getImageInfo() ); // clone
						imageInfo.setImageID( 0 );
						imageInfo.setImageSubType( 2 );
						if ( imageInfo.getImageType() == 8 || isSurfaceScanSnapshot ) {
							imageInfo.setImageType( 4 );
						}
						CImage cimage = new CImage( imageInfo, null );
						LinkedList<ImageAttrib> attribs = image.cloneAttributes();
						// remove calibration from 2d-snapshots, and the volume's instance UID: each
						// snapshot is an image of its own
						LinkedList<ImageAttrib> remove = new LinkedList<ImageAttrib>();
						// cloneAttributes may give null; then nothing is filtered and null is set
						// as the attribute list.
						if ( attribs != null ) for ( ImageAttrib attr : attribs ) {
							if ( attr.getAttribType() == 20 || attr.getAttribType() == 3 ) {
								remove.add( attr );
							}
						}
						if ( ! remove.isEmpty() ) {
							System.out.println( "AbstractUI:onSave2D:removing calib attr from 2d snapshot:" + remove.size() );
							attribs.removeAll( remove );
						}
						cimage.setAttributes( attribs );
						cimage.replaceAttribute( CImage.AT_SOURCE_IMAGE_ID, image.getImageInfo().getImageID() );
						// Pixel size starts from the volume's. With print-as-shown and a
						// nine-entry info row it is divided by the panel's scale, or set to 0 with
						// a 0 calibrated scale when the flag says the scale is incoherent.
						// Example: 200 with scale 2.0 gives 100, and the large-image option halves
						// it to 50.
						double pixelsize = imageInfo.getPixelSize();
						boolean rendPixelSize = false;
						// The info array may be shorter than the image list or hold nulls; such
						// images keep only the volume-based pixel size and no snapshot attributes.
						if ( c < m_PrintableImageInfos.length && m_PrintableImageInfos[c] != null ) {
							Object[] info = m_PrintableImageInfos[c];
							int snaptype = (Integer) info[0];
							cimage.replaceAttribute( CImage.AT_SNAPSHOT_TYPE, snaptype );
							cimage.replaceAttribute( CImage.AT_SNAPSHOT_DISTANCE, ((Double) info[1]).doubleValue() );
							cimage.replaceAttribute( CImage.AT_SNAPSHOT_THICKNESS, ((Double) info[2]).doubleValue() );
							if ( info.length > 3 ) {
								cimage.replaceAttribute( CImage.AT_SNAPSHOT_ORIENTATION_ROW_AXIS, (String) info[3] );
							}
							if ( info.length > 4 ) {
								cimage.replaceAttribute( CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_AXIS, (String) info[4] );
							}
							if ( info.length > 5 ) {
								cimage.replaceAttribute( CImage.AT_SNAPSHOT_ORIENTATION_ROW_VECTOR, (String) info[5] );
							}
							if ( info.length > 6 ) {
								cimage.replaceAttribute( CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_VECTOR, (String) info[6] );
							}
							// info.length > 8 alone decides here, since it implies the > 7 check;
							// both index 7 and 8 are then read.
							if ( info.length > 7 && printAsShown && info.length > 8 ) {
								boolean incoherentScale = (Boolean) info[8];
								if ( incoherentScale ) {
									pixelsize = 0.0;
									cimage.replaceAttribute( CImage.AT_CALIBRATED_SCALE, 0.0 );
								}
								else {
									double scale = (Double) info[7];
									pixelsize /= scale;
								}
							}
							// Snapshot type 13 with new rendering takes its pixel size from the
							// ray tracing step length times 1000, truncated: 0.25 becomes 250.
							// rendPixelSize then keeps the scaling below from overwriting it;
							// without a ray tracing panel only a log line is written.
							if ( snaptype == 13 && m_Img3DModule.m_NewRenderingEnabled ) {
								RayTracingPanel rayTracingPanel = m_Img3DModule.getRayTracingPanel();
								if ( rayTracingPanel != null ) {
									int pixelSize = (int) (rayTracingPanel.m_TraceStepLen * 1000.0);
									imageInfo.setPixelSize( pixelSize );
									rendPixelSize = true;
									System.out.println( "AbstractUI:onSave2D:setting rend pixel size:" + pixelSize );
								}
								else {
									System.out.println( "AbstractUI:onSave2D:setting failed - RayTracingPanel is null" );
								}
							}
						}
						// The large-image option halves the size, truncated to int: 75 becomes 37.
						if ( scaleop && ! rendPixelSize ) {
							imageInfo.setPixelSize( (int) (0.5 * pixelsize) );
						}
						else if ( ! rendPixelSize ) {
							imageInfo.setPixelSize( (int) (pixelsize) );
						}
						LinkedList<ImageParam> params = image.getImageParams();
						cimage.setImageParams( params );
						CDecodedImage cdimage = new CDecodedImage( cimage );
						cdimage.setImage( bi );
						m_PrintedCDimages.add( cdimage );
						c++;
					}
					// Frees the rendered images once they are attached to the snapshots.
					m_PrintableImages = null;
					// No snapshots: the monitor closes and a warning titled for print or for save
					// is shown.
					if ( m_PrintedCDimages.isEmpty() ) {
						pm.close();
						if ( print ) {
							JOptionPane.showMessageDialog( AbstractUI.this, ResImg3D.MSG_IMAGE_NOT_AVAILABLE,
									ResImg.L_DICOM_PRINT, JOptionPane.WARNING_MESSAGE );
						}
						else {
							JOptionPane.showMessageDialog( AbstractUI.this, ResImg3D.MSG_IMAGE_NOT_AVAILABLE,
									ResImg3D.L_SAVE_2D, JOptionPane.WARNING_MESSAGE );
						}
						return;
					}
					if ( print ) {
						pm.close();
						// Printed snapshots are marked read-only and clean and numbered -1, -2, -3
						// and so on before going to the print service with the dicom flag.
						int id = -1;
						for ( CDecodedImage cdi : m_PrintedCDimages ) {
							cdi.getCImage().setReadOnly( true );
							cdi.getCImage().getImageInfo().setImageID( id );
							cdi.getCImage().getImageInfo().setClean();
							id--;
						}
						imagingServices.printCDImages( m_PrintedCDimages, dicom );
						m_PrintedCDimages = null;
					}
					else if ( dicom ) {
						// DICOM storage sends the images to the storage node, as the reslicer sends its own
						pm.close();
						// Copied to a final local because the field is set to null right below,
						// before the queued runnable runs; that runnable asks for a storage node
						// on the event thread and opens the DICOM storage dialog only when one is
						// returned.
						final LinkedList<CDecodedImage> images = m_PrintedCDimages;
						SwingUtilities.invokeLater( new Runnable() {

							@Override
							public void run() {
								CDicomAe storageAE = imagingServices.getStorageAE( AbstractUI.this );
								if ( storageAE != null ) {
									new DicomStorage3DDlg( m_Img3DModule.m_App, AbstractUI.this, m_Img3DModule.m_ImagingProxy,
											m_Img3DModule.m_CPatient, m_Img3DModule.getCUser(), storageAE,
											m_Img3DModule.m_CLocalSettings.getDefaultClientAeTitle( m_Img3DModule.m_ClientWorkstation.getDeviceID() ),
											images, null, false ).setVisible( true );
								}
							}
						} );
						m_PrintedCDimages = null;
					}
					else {
						// Plain saving hands the snapshots to the module with the monitor, then
						// closes it.
						m_Img3DModule.process2DImage( m_PrintedCDimages, colorImage, pm, true, false, false );
						pm.close();
						m_PrintedCDimages = null;
					}
				}
			} );
			m_GeneratePrintImages.start();
			// Advances the monitor by one percent every 100 ms from 10 toward 99, about nine
			// seconds at most, and stops early once the generator thread has ended; exceptions end
			// it silently.
			Thread progress = new Thread( new Runnable() {

				@Override
				public void run() {
					int progress = 10;
					try {
						while ( true ) {
							pm.setProgress( progress );
							if ( progress == 99 ) {
								break;
							}
							Thread.sleep( 100 );
							progress++;
							if ( m_GeneratePrintImages == null || ! m_GeneratePrintImages.isAlive() ) {
								break;
							}
						}
						// the generating thread closes the monitor itself when it outlives the progress
						if ( m_GeneratePrintImages != null && m_GeneratePrintImages.isAlive() ) {
							// Leaving the monitor open here is what lets the generator close it
							// when it finishes later.
							return;
						}
						pm.close();
					}
					catch ( Exception e ) {
					}
				}
			} );
			progress.start();
		}
		else {
			// user clicked cancel or closed the dialog
			boolean setAsDefault = m_ViewSaveDlg.setAsDefault();
			// Even a cancelled dialog stores its options as defaults when set-as-default was
			// ticked, using the same five settings as the OK path.
			if ( setAsDefault ) {
				boolean scaleop = m_ViewSaveDlg.largeImage();
				boolean colorImage = m_ViewSaveDlg.colorImage();
				boolean singleImage = m_ViewSaveDlg.singleImage();
				largeFonts = m_ViewSaveDlg.largeFonts();
				boolean printAsShown = m_ViewSaveDlg.printAsShown();
				
				m_Img3DModule.setLocalSettingValue( 531, scaleop ? 1 : 0 );
				m_Img3DModule.setLocalSettingValue( 530, colorImage ? 1 : 0 );
				m_Img3DModule.setLocalSettingValue( 532, singleImage ? 1 : 0 );
				m_Img3DModule.setLocalSettingValue( 533, largeFonts ? 1 : 0 );
				m_Img3DModule.setLocalSettingValue( 534, printAsShown ? 1 : 0 );
			}
		}
		return null;
	}


	/**
	 * Blocks the caller until the previous generator finishes; an interrupt ends the wait early
	 * and is otherwise ignored.
	 */
	private void joinPrintImageGenerator() {
		if ( m_GeneratePrintImages != null && m_GeneratePrintImages.isAlive() ) {
			try {
				m_GeneratePrintImages.join();
			}
			catch ( InterruptedException e ) {
			}
		}
	}

	/**
	 * Like onSave2D but without a dialog: a ViewSaver lays out the given panels with the stored
	 * defaults and the images are built on a background thread at once. It always returns null;
	 * results go to printing or to the module.
	 */
	public LinkedList<CDecodedImage> onQuickshot( final IPrintablePanel[] panels, int rows, boolean hasBottom,
			boolean hasRendering, boolean scaledRendering, boolean print, boolean dicom ) {
		joinPrintImageGenerator();
		final IImagingServices imagingServices = m_Img3DModule.getImagingServices();
		CImage cimg = m_VoxelCube.getCImage();
		if ( cimg == null ) {
			JOptionPane.showMessageDialog( this, ResImg3D.MSG_IMAGE_NOT_AVAILABLE, ResImg3D.L_SAVE_2D,
					JOptionPane.WARNING_MESSAGE );
			return null;
		}
		final CImage image = cimg;
		ViewSaver viewSaver = new ViewSaver( print );
		viewSaver.setActionController( getController() );
		viewSaver.setDataParameters( image.getPixelSize_mm(), m_VoxelCube.getSizeX() );
		// Here the colour default falls back to 1 rather than to a parameter; DICOM output still
		// forces it off.
		boolean colorImg = m_Img3DModule.m_CLocalSettings.getIntVal( 530, 1 ) == 1;
		if ( dicom ) {
			colorImg = false;
		}
		boolean largeImg = m_Img3DModule.m_CLocalSettings.getIntVal( 531, 0 ) == 1;
		boolean singleImg = m_Img3DModule.m_CLocalSettings.getIntVal( 532, 1 ) == 1;
		boolean largeFonts = m_Img3DModule.m_CLocalSettings.getIntVal( 533, 0 ) == 1;
		final boolean printAsShown = m_Img3DModule.m_CLocalSettings.getIntVal( 534, 0 ) == 1;
		viewSaver.setDefaultOptions( colorImg, largeImg, singleImg, largeFonts, printAsShown );
		viewSaver.addPanelGroup( panels, rows, true, hasBottom, hasRendering, scaledRendering );
		m_PrintedCDimages = new LinkedList<CDecodedImage>();
		m_PrintableImages = null;
		m_PrintableImages = viewSaver.getPrintableImages();
		m_PrintableImageInfos = viewSaver.getPrintablePanelInfos();
		// One scale and one incoherent-scale flag from the ViewSaver apply to every image, instead
		// of per-image values from the info rows.
		final boolean scaleop = viewSaver.m_ScaleOption;
		// Processing below always passes true for colour, whatever the stored colour setting says.
		final boolean colorImage = true;
		final double scale = viewSaver.m_Scale;
		final boolean hasIncoherentScale = viewSaver.hasIncoherentScale();
		m_ViewSaveDlg = null;
		m_GeneratePrintImages = new Thread( new Runnable() {

			@Override
			public void run() {
				int c = 0;
				for ( BufferedImage bi : m_PrintableImages ) {
					ImageInfo imageInfo = new ImageInfo( image.getImageInfo() ); // clone
					imageInfo.setImageID( 0 );
					imageInfo.setImageSubType( 2 );
					CImage cimage = new CImage( imageInfo, null );
					// Unlike onSave2D, the cloned attributes are kept as they are, without
					// filtering any attribute types.
					LinkedList<ImageAttrib> attribs = image.cloneAttributes();
					cimage.setAttributes( attribs );
					cimage.replaceAttribute( CImage.AT_SOURCE_IMAGE_ID, image.getImageInfo().getImageID() );
					double pixelsize = imageInfo.getPixelSize();
					// Pixel size is worked out before the snapshot info is read: 200 with scale
					// 2.0 becomes 100, halved to 50 with the scale option, or 0 with a 0
					// calibrated scale when the scale is incoherent.
					if ( printAsShown ) {
						if ( hasIncoherentScale ) {
							pixelsize = 0.0;
							cimage.replaceAttribute( CImage.AT_CALIBRATED_SCALE, 0.0 );
						}
						else {
							pixelsize /= scale;
						}
					}
					if ( scaleop ) {
						imageInfo.setPixelSize( (int) (0.5 * pixelsize) );
					}
					else {
						imageInfo.setPixelSize( (int) (pixelsize) );
					}
					if ( c < m_PrintableImageInfos.length && m_PrintableImageInfos[c] != null ) {
						Object[] info = m_PrintableImageInfos[c];
						int snaptype = (Integer) info[0];
						cimage.replaceAttribute( CImage.AT_SNAPSHOT_TYPE, snaptype );
						cimage.replaceAttribute( CImage.AT_SNAPSHOT_DISTANCE, ((Double) info[1]).doubleValue() );
						cimage.replaceAttribute( CImage.AT_SNAPSHOT_THICKNESS, ((Double) info[2]).doubleValue() );
						if ( info.length > 3 ) {
							cimage.replaceAttribute( CImage.AT_SNAPSHOT_ORIENTATION_ROW_AXIS, (String) info[3] );
						}
						if ( info.length > 4 ) {
							cimage.replaceAttribute( CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_AXIS, (String) info[4] );
						}
						if ( info.length > 5 ) {
							cimage.replaceAttribute( CImage.AT_SNAPSHOT_ORIENTATION_ROW_VECTOR, (String) info[5] );
						}
						if ( info.length > 6 ) {
							cimage.replaceAttribute( CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_VECTOR, (String) info[6] );
						}
						// For snapshot type 13 with new rendering the ray tracing step length
						// times 1000 overwrites the size computed above.
						if ( snaptype == 13 && m_Img3DModule.m_NewRenderingEnabled ) {
							RayTracingPanel rayTracingPanel = m_Img3DModule.getRayTracingPanel();
							if ( rayTracingPanel != null ) {
								int pixelSize = (int) (rayTracingPanel.m_TraceStepLen * 1000.0);
								imageInfo.setPixelSize( pixelSize );
								System.out.println( "AbstractUI:onSave2D:setting rend pixel size:" + pixelSize );
							}
							else {
								System.out.println( "AbstractUI:onSave2D:setting failed - RayTracingPanel is null" );
							}
						}
					}
					LinkedList<ImageParam> params = image.getImageParams();
					cimage.setImageParams( params );
					CDecodedImage cdimage = new CDecodedImage( cimage );
					cdimage.setImage( bi );
					m_PrintedCDimages.add( cdimage );
					c++;
				}
				m_PrintableImages = null;
				// No snapshots: only the warning is shown, as this path has no progress monitor to
				// close.
				if ( m_PrintedCDimages.isEmpty() ) {
					if ( print ) {
						JOptionPane.showMessageDialog( AbstractUI.this, ResImg3D.MSG_IMAGE_NOT_AVAILABLE,
								ResImg.L_DICOM_PRINT, JOptionPane.WARNING_MESSAGE );
					}
					else {
						JOptionPane.showMessageDialog( AbstractUI.this, ResImg3D.MSG_IMAGE_NOT_AVAILABLE,
								ResImg3D.L_SAVE_2D, JOptionPane.WARNING_MESSAGE );
					}
					return;
				}
				if ( print ) {
					// Printed quickshots are numbered 1, 2, 3 and so on, read-only and clean, then
					// printed with the dicom flag.
					int id = 1;
					for ( CDecodedImage cdi : m_PrintedCDimages ) {
						cdi.getCImage().setReadOnly( true );
						cdi.getCImage().getImageInfo().setImageID( id );
						cdi.getCImage().getImageInfo().setClean();
						id++;
					}
					imagingServices.printCDImages( m_PrintedCDimages, dicom );
					m_PrintedCDimages = null;
				}
				else {
					// Saving passes no progress monitor to the module.
					m_Img3DModule.process2DImage( m_PrintedCDimages, colorImage, null, false, false, false );
					m_PrintedCDimages = null;
				}
			}
		} );
		m_GeneratePrintImages.start();
		// Counts up in 100 ms steps until it reaches 99 or the generator thread has ended.
		Thread progress = new Thread( new Runnable() {

			@Override
			public void run() {
				int progress = 10;
				try {
					while ( progress != 99 ) {
						Thread.sleep( 100 );
						progress++;
						if ( m_GeneratePrintImages == null || ! m_GeneratePrintImages.isAlive() ) {
							break;
						}
					}
				}
				catch ( Exception e ) {
					if ( m_GeneratePrintImages == null || ! m_GeneratePrintImages.isAlive() ) {
						return;
					}
				}
			}
		} );
		progress.start();
		return null;
	}


	/**
	 * Called by onSave2D just before the save dialog is shown, so the subclass can hand its
	 * printable panels to m_ViewSaveDlg.
	 */
	protected abstract void setPrintablePanels();


	public abstract void onAdjustLevels();

	public abstract void onMeasureMode( boolean on, int measureMode );

	public abstract void setView( CView3d view, boolean show, boolean setAsPlacemarker );

	public abstract void setViews( LinkedList<CView3d> views, JPopupMenu menu, boolean corrected );

	public abstract void updateViews();

	public abstract void resetView();

	protected abstract void setImageVisible();

	public abstract void setDefaultEditState();

	/**
	 * Empty hooks for subclasses; resetPanels calls them in this order.
	 */
	public void closeAllPanels() {
	}

	public void openDefaultPanels() {
	}
	
	/**
	 * Sets the new height limit, then closes every panel and reopens the defaults so the limit
	 * applies; does nothing when no PanelFiFo exists.
	 */
	public void resetPanels(int maxheight) {
		if ( m_PanelFiFo != null) {
			m_PanelFiFo.setMaxSize( maxheight );
			closeAllPanels();
			openDefaultPanels();
		}
	}


	public Frame getDialogOwner() {
		return m_DialogOwner;
	}


	/**
	 * Recomputes divider limits from current sizes: a centre pane 600 high with a 10 pixel divider
	 * allows 1 to 589. The lower pane's limits only change when rendering is enabled.
	 */
	protected void setDividerLocations() {
		m_MinCenterLocation = 1; 
		m_MaxCenterLocation = m_CenterPanel.getHeight() - m_CenterPanel.getDividerSize() - 1;
		
		m_MinUpperLocation = 0;
		m_MaxUpperLocation = m_UpperPanel.getWidth() - m_UpperPanel.getDividerSize();
		
		if (m_RendereringEnabled) {
			m_MinLowerLocation = 1;
			m_MaxLowerLocation = m_LowerPanel.getWidth() - m_LowerPanel.getDividerSize() - 1;
		}
	}


	/**
	 * Takes a slider position, not a scaled value. The listener is detached while the slider moves
	 * so the change is not treated as user input; the label is updated directly instead. An equal
	 * value does nothing.
	 */
	public void setWindow( int window ) {
		if ( m_WindowSlider.getValue() != window ) {
			m_WindowSlider.removeChangeListener( m_WindowSliderChangeListener );
			m_WindowSlider.setValue( window );
			updateWindowLabel();
			m_WindowSlider.addChangeListener( m_WindowSliderChangeListener );
		}
	}


	/**
	 * Same scheme as setWindow for the level slider.
	 */
	public void setLevel( int level ) {
		if ( m_LevelSlider.getValue() != level ) {
			m_LevelSlider.removeChangeListener( m_LevelSliderChangeListener );
			m_LevelSlider.setValue( level );
			updateLevelLabel();
			m_LevelSlider.addChangeListener( m_LevelSliderChangeListener );
		}
	}


	/**
	 * Same scheme for the sharpen slider, whose position is the value itself.
	 */
	public void setSharpen( int sharpen ) {
		if ( m_SharpenSlider.getValue() != sharpen ) {
			m_SharpenSlider.removeChangeListener( m_SharpenSliderChangeListener );
			m_SharpenSlider.setValue( sharpen );
			updateSharpenLabel();
			m_SharpenSlider.addChangeListener( m_SharpenSliderChangeListener );
		}
	}


	/**
	 * Returns the scaled value but shows it inverted: position 200 returns 3200 and the label
	 * reads 4080 - 3200 = 880.
	 */
	public int updateWindowLabel() {
		int window = SLIDER_SCALE * m_WindowSlider.getValue();
		m_WindowLabel.setText( Integer.toString( (SLIDER_SCALE * m_WindowSlider.getMaximum() - window) ) );
		return window;
	}


	/**
	 * Same inversion as updateWindowLabel: position 50 returns 800 and shows 3280.
	 */
	public int updateLevelLabel() {
		int level = SLIDER_SCALE * m_LevelSlider.getValue();
		m_LevelLabel.setText( Integer.toString( (SLIDER_SCALE * m_LevelSlider.getMaximum() - level) ) );
		return level;
	}


	public int updateSharpenLabel() {
		int sharpen = m_SharpenSlider.getValue();
		m_SharpenLabel.setText( Integer.toString( sharpen ) );
		return sharpen;
	}


	/**
	 * Resets sharpen to 0, gamma to 1.0 and the cube's lookup table to its default window and
	 * level, then tells the controller the table changed; the sliders are not moved here.
	 */
	protected void setDefaultLevels() {
		int window = VoxelCube.DEFAULT_WINDOW;
		int level = VoxelCube.DEFAULT_LEVEL;
		m_ImageController.setSharpen( 0 );
		m_VoxelCube.setGammaValue( 1.0 );
		m_VoxelCube.updateLookupTable( window, level );
		m_ImageController.lookupTableChanged();
	}


	public int[] getLookupTable() {
		return m_VoxelCube.getRGBLookupTable();
	}


	public JFrame getMainFrame() {
		return m_Img3DModule.getAppFrame();
	}


	public CubeOrientation getOrientation() {
		return m_Orientation;
	}


	/**
	 * Reports false when there is no renderer.
	 */
	public boolean isBusy() {
		if ( m_RendererPanel != null ) {
			return m_RendererPanel.isBusy();
		}
		return false;
	}


	public void setRendSmoothing( boolean on ) {
		m_RendererPanel.setSmoothing( on );
	}


	public boolean getRendSmoothing() {
		return m_RendererPanel.getSmoothing();
	}


	/**
	 * The controller is updated first, then the renderer.
	 */
	public void setRendMode( int mode ) {
		m_ImageController.setRendMode( mode );
		m_RendererPanel.setMode( mode );
	}


	public int getRendMode() {
		return m_RendererPanel.getMode();
	}


	public int getRendTransparency() {
		return m_RendTransparency;
	}


	/**
	 * The listener stays attached, so when the value differs from the slider's current one the
	 * transparency listener also runs and pushes it to the controller and renderer.
	 */
	public void setRendTransparency( int level ) {
		m_RendTransparency = level;
		m_TransparencySlider.setValue( level );
	}


	public int getRendThreshold() {
		return m_RendThreshold;
	}


	/**
	 * As with transparency, the attached threshold listener also runs when the slider value
	 * actually changes.
	 */
	public void setRendThreshold( int level ) {
		m_RendThreshold = level;
		m_Threshold1Slider.setValue( level );
	}


	public short[] getRendLookupTable() {
		return m_LookupTable;
	}


	public int getRendLevel() {
		return m_RendBrightness;
	}


	/**
	 * Only the field and the renderer's brightness change; the lookup table and slider follow
	 * through updateRendVals or setBrightness.
	 */
	public void setRendLevel( int level ) {
		m_RendBrightness = level;
		setRendPanelBrightness( m_RendBrightness );
	}


	public int getRendWindow() {
		return m_RendContrast;
	}


	/**
	 * Only the field and the renderer's contrast change, as with setRendLevel.
	 */
	public void setRendWindow( int window ) {
		m_RendContrast = window;
		setRendPanelContrast( m_RendContrast );
	}


	public double getRendGamma() {
		return m_RendGamma;
	}


	public void setRendGamma( double gamma ) {
		m_RendGamma = gamma;
		setRendPanelGamma( m_RendGamma );
	}


	/**
	 * Rebuilds the 4096-entry table for a window of width contrast centred on brightness, with the
	 * current gamma. Example: brightness 2048 and contrast 1000 give minval 1548 and maxval 2548;
	 * an odd contrast loses one in the integer halving.
	 */
	protected void updateRendLookupTable() {
		final int max = 4096;
		final double scale = 255. / (max - 1);
		if ( m_LookupTable == null ) {
			m_LookupTable = new short[max];
		}
		int minval = m_RendBrightness - (m_RendContrast / 2);
		int maxval = m_RendBrightness + (m_RendContrast / 2);
		VoxelCube.calcLut16( m_LookupTable, max - 1, true, minval, maxval, m_RendGamma );
	}


	/**
	 * Pushes the stored renderer values to sliders, labels and renderer. The sliders get value /
	 * 16, so brightness 2048 sets position 128 and the label 4080 - 2048 = 2032; since their
	 * listeners may be attached, a changed position can also run the slider handlers.
	 */
	public void updateRendVals() {
		m_RendWindowSlider.setValue( m_RendContrast / SLIDER_SCALE );
		m_RendLevelSlider.setValue( m_RendBrightness / SLIDER_SCALE );
		m_RendWindowLabel.setText( Integer.toString( (SLIDER_SCALE * m_RendWindowSlider.getMaximum() - m_RendContrast) ) );
		m_RendLevelLabel.setText( Integer.toString( (SLIDER_SCALE * m_RendLevelSlider.getMaximum() - m_RendBrightness) ) );
		updateRendLookupTable();
		setRendPanelBrightness( m_RendBrightness );
		setRendPanelContrast( m_RendContrast );
		setRendPanelGamma( m_RendGamma );
		setRendPanelLookupTable( m_LookupTable );
		m_RendererPanel.updateImage();
	}


	/**
	 * Rebuilds the cube's lookup table from its own current window and level.
	 */
	public void refreshLookupTable() {
		int window = m_VoxelCube.getWindowValue();
		int level = m_VoxelCube.getLevelValue();
		m_VoxelCube.updateLookupTable( window, level );
	}


	/**
	 * Builds the renderer control column: one row of sliders for contrast, brightness, threshold
	 * and transparency with their change listeners, then the toggle button panel. updateRendValues
	 * decides whether the stored values are pushed to sliders and renderer at once.
	 */
	protected JPanel createRendCntlPanel( boolean updateRendValues ) {
		double transparency = 5.0;
		if ( m_Img3DModule != null && m_Img3DModule.m_NewRenderingEnabled  ) {
			transparency = 2.0;
		}
		// Replaces the transparency slider field; the listener is added to this new instance
		// further down.
		m_TransparencySlider = new JSlider( JSlider.VERTICAL, 0, 10, (int) transparency );
		JPanel tpanel = createSliderPanel( "d_transparency.png", m_TransparencySlider, m_TransparencyLabel );
		JPanel wpanel = createSliderPanel( "d_contrast.png", m_RendWindowSlider, m_RendWindowLabel );
		JPanel lpanel = createSliderPanel( "d_brightness.png", m_RendLevelSlider, m_RendLevelLabel );
		m_RendWindowSlider.setInverted( true );
		m_RendLevelSlider.setInverted( true );
		m_TransparencySlider.setToolTipText( ResImg3D.TIP_ADJUST_3D_REND_TRANSPARENCY );
		m_RendLevelSlider.setToolTipText( ResImg3D.TIP_ADJUST_3D_REND_BRIGHTNESS );
		m_RendWindowSlider.setToolTipText( ResImg3D.TIP_ADJUST_3D_REND_CONTRAST );
		m_Threshold1Slider.setToolTipText( ResImg3D.TIP_SET_3D_REND_CUTOFF );
		// Sizes are fixed from the labels' current four- or two-digit texts, keeping the row from
		// shifting as values change.
		m_TransparencyLabel.setPreferredSize( new Dimension( m_TransparencyLabel.getMinimumSize() ) );
		m_TransparencyLabel.setMaximumSize( new Dimension( m_TransparencyLabel.getMinimumSize() ) );
		m_RendWindowLabel.setPreferredSize( new Dimension( m_RendWindowLabel.getMinimumSize() ) );
		m_RendWindowLabel.setMaximumSize( new Dimension( m_RendWindowLabel.getMinimumSize() ) );
		m_RendLevelLabel.setPreferredSize( new Dimension( m_RendLevelLabel.getMinimumSize() ) );
		m_RendLevelLabel.setMaximumSize( new Dimension( m_RendLevelLabel.getMinimumSize() ) );
		m_TransparencyLabel.setText( Integer.toString( (int) transparency ) );
		JPanel panel = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
		panel.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );
		panel.setOpaque( false );
		panel.setAlignmentX( CENTER_ALIGNMENT );
		panel.add( wpanel );
		panel.add( Box.createRigidArea( new Dimension( 6, 0 ) ) );
		panel.add( lpanel );
		JPanel rendcontrols = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
		rendcontrols.setAlignmentX( CENTER_ALIGNMENT );
		rendcontrols.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );
		rendcontrols.setOpaque( false );
		rendcontrols.add( panel );
		// Set before the label size is fixed below, so the label is wide enough for four digits.
		m_Threshold1Label.setText( "4095" );
		m_Threshold1SliderChangeListener = new ChangeListener() {

			@Override
			public void stateChanged( ChangeEvent e ) {
				int thress = m_Threshold1Slider.getValue();
				m_Threshold1Label.setText( Integer.toString( thress ) );
				setRendSliderThreshold( thress );
			}
		};
		m_Threshold1Slider.addChangeListener( m_Threshold1SliderChangeListener );
		wpanel = createSliderPanel( "d_threshold_up.png", m_Threshold1Slider, m_Threshold1Label );
		m_Threshold1Label.setPreferredSize( new Dimension( m_Threshold1Label.getMinimumSize() ) );
		m_Threshold1Label.setMaximumSize( new Dimension( m_Threshold1Label.getMinimumSize() ) );
		m_RendWindowLabel.setFont(m_SmallFont);
		m_RendLevelLabel.setFont(m_SmallFont);
		m_TransparencyLabel.setFont(m_SmallFont);
		m_Threshold1Label.setFont(m_SmallFont);
		panel.add( Box.createRigidArea( new Dimension( 6, 0 ) ) );
		panel.add( wpanel );
		panel.add( Box.createRigidArea( new Dimension( 6, 0 ) ) );
		panel.add( tpanel );
		rendcontrols.add( Box.createVerticalStrut( 8 ) );
		// A component has one parent, so adding the row again moves it behind the strut; all four
		// slider panels end up in this single row.
		rendcontrols.add( panel );
		m_TransparencySliderChangeListener = new ChangeListener() {

			@Override
			public void stateChanged( ChangeEvent e ) {
				int trans = m_TransparencySlider.getValue();
				m_TransparencyLabel.setText( Integer.toString( trans ) );
				setRendSliderTransparency( trans );
			}
		};
		m_TransparencySlider.addChangeListener( m_TransparencySliderChangeListener );
		
		// Brightness and contrast sliders work in steps of SLIDER_SCALE: position 100 sends 1600
		// to the renderer and the label shows 4080 - 1600 = 2480.
		m_RendLevelSliderChangeListener = new ChangeListener() {

			@Override
			public void stateChanged( ChangeEvent e ) {
				int rendLevel = SLIDER_SCALE * m_RendLevelSlider.getValue();
				m_RendLevelLabel.setText( Integer.toString( (SLIDER_SCALE * m_RendLevelSlider.getMaximum() - rendLevel) ) );
				setRendSliderBrightness( rendLevel );
			}
		};
		m_RendLevelSlider.addChangeListener( m_RendLevelSliderChangeListener );
		m_RendWindowSliderChangeListener = new ChangeListener() {

			@Override
			public void stateChanged( ChangeEvent e ) {
				int rendWindow = SLIDER_SCALE * m_RendWindowSlider.getValue();
				m_RendWindowLabel.setText( Integer.toString( (SLIDER_SCALE * m_RendWindowSlider.getMaximum() - rendWindow) ) );
				setRendSliderContrast( rendWindow );
			}
		};
		m_RendWindowSlider.addChangeListener( m_RendWindowSliderChangeListener );
		if ( updateRendValues ) {
			updateRendVals();
		}
		JPanel rendButtonPanel = createRendButtonPanel();
		rendcontrols.add( Box.createVerticalStrut( 8 ) );
		rendcontrols.add( rendButtonPanel );
		rendButtonPanel.setAlignmentX( CENTER_ALIGNMENT );
		return rendcontrols;
	}


	/**
	 * Path taken by slider listeners: controller, then setThreshold without moving the slider,
	 * which stores the value and updates the renderer, then a redraw. The three handlers below
	 * follow the same order.
	 */
	protected void setRendSliderThreshold( int thress ) {
		m_ImageController.setRendThreshold( thress );
		setThreshold( thress, false );
		m_RendererPanel.updateImage();
	}


	protected void setRendSliderTransparency( int trans ) {
		m_ImageController.setRendTransparency( trans );
		setTransparency( trans, false );
		m_RendererPanel.updateImage();
	}


	protected void setRendSliderBrightness( int rendLevel ) {
		m_ImageController.setRendBrightness( rendLevel );
		setBrightness( rendLevel, false );
		m_RendererPanel.updateImage();
	}


	protected void setRendSliderContrast( int rendWindow ) {
		m_ImageController.setRendContrast( rendWindow );
		setContrast( rendWindow, false );
		m_RendererPanel.updateImage();
	}


	protected void setRendPanelThreshold( int val, boolean isAdjusting ) {
		m_RendererPanel.setThreshold( val, isAdjusting );
	}


	protected void updateRendPanelThreshold( int val, boolean isAdjusting ) {
		m_RendererPanel.updateThreshold( val, isAdjusting );
	}


	protected void setRendPanelTransparency( double val, boolean isAdjusting ) {
		m_RendererPanel.setTransparency( val, isAdjusting );
	}


	protected void setRendPanelBrightness( int val ) {
		m_RendererPanel.setRendBrightness( val );
	}


	protected void setRendPanelContrast( int val ) {
		m_RendererPanel.setRendContrast( val );
	}


	protected void setRendPanelGamma( double d ) {
		m_RendererPanel.setRendGamma( d );
	}


	protected void setRendPanelLookupTable( short[] lut ) {
		m_RendererPanel.setLookupTable( lut );
	}


	/**
	 * Stores the threshold and gives it to the controller. When updateSlider is true the slider is
	 * moved without its listener and the renderer gets setThreshold; when the change came from the
	 * slider itself the renderer gets updateThreshold instead.
	 */
	protected void setThreshold( int thress, boolean updateSlider ) {
		m_RendThreshold = thress;
		m_ImageController.setRendThreshold( m_RendThreshold );
		if ( updateSlider ) {
			setThresholdSliderValue( thress );
		}
		m_Threshold1Label.setText( Integer.toString( thress ) );
		if ( updateSlider ) {
			setRendPanelThreshold( thress, true );
		}
		else {
			updateRendPanelThreshold( thress, true );
		}
	}


	/**
	 * Maps 0..10 to the renderer's fraction: 6 becomes 0.6, and 10 becomes 0.95 instead of 1.0.
	 */
	protected void setTransparency( int trans, boolean updateSlider ) {
		m_RendTransparency = trans;
		m_ImageController.setRendTransparency( m_RendTransparency );
		if ( updateSlider ) {
			setTransparencySliderValue( trans );
		}
		m_TransparencyLabel.setText( Integer.toString( trans ) );
		if ( trans == 10 ) {
			setRendPanelTransparency( 0.95, false );
		}
		else {
			setRendPanelTransparency( trans / 10.0, false );
		}
	}


	/**
	 * Stores brightness in 0..4095 units, optionally moves the slider to value / 16, rebuilds the
	 * lookup table with the new centre and sends it to the renderer before the inverted label is
	 * set.
	 */
	protected void setBrightness( int level, boolean updateSlider ) {
		m_RendBrightness = level;
		m_ImageController.setRendBrightness( m_RendBrightness );
		if ( updateSlider ) {
			setBrightnessSliderValue( m_RendBrightness );
		}
		updateRendLookupTable();
		setRendPanelLookupTable( m_LookupTable );
		m_RendLevelLabel.setText( Integer.toString( (SLIDER_SCALE * m_RendLevelSlider.getMaximum() - m_RendBrightness) ) );
	}


	/**
	 * Same as setBrightness but changes the window width of the lookup table.
	 */
	protected void setContrast( int window, boolean updateSlider ) {
		m_RendContrast = window;
		m_ImageController.setRendContrast( m_RendContrast );
		if ( updateSlider ) {
			setContrastSliderValue( m_RendContrast );
		}
		updateRendLookupTable();
		setRendPanelLookupTable( m_LookupTable );
		m_RendWindowLabel.setText( Integer.toString( (SLIDER_SCALE * m_RendWindowSlider.getMaximum() - m_RendContrast) ) );
	}


	/**
	 * Each of these four setters moves its slider with the listener detached, so no handler runs,
	 * then sets the label directly.
	 */
	public void setThresholdSliderValue( int thress ) {
		m_Threshold1Slider.removeChangeListener( m_Threshold1SliderChangeListener );
		m_Threshold1Slider.setValue( thress );
		m_Threshold1Slider.addChangeListener( m_Threshold1SliderChangeListener );
		m_Threshold1Label.setText( Integer.toString( thress ) );
	}


	public void setTransparencySliderValue( int trans ) {
		m_TransparencySlider.removeChangeListener( m_TransparencySliderChangeListener );
		m_TransparencySlider.setValue( trans );
		m_TransparencySlider.addChangeListener( m_TransparencySliderChangeListener );
		m_TransparencyLabel.setText( Integer.toString( trans ) );
	}


	/**
	 * Takes a scaled value: 2048 puts the slider at 128 and the label at 4080 - 2048 = 2032.
	 */
	public void setBrightnessSliderValue( int level ) {
		m_RendLevelSlider.removeChangeListener( m_RendLevelSliderChangeListener );
		m_RendLevelSlider.setValue( level / SLIDER_SCALE );
		m_RendLevelSlider.addChangeListener( m_RendLevelSliderChangeListener );
		m_RendLevelLabel.setText( Integer.toString( (SLIDER_SCALE * m_RendLevelSlider.getMaximum() - level) ) );
	}


	public void setContrastSliderValue( int window ) {
		m_RendWindowSlider.removeChangeListener( m_RendWindowSliderChangeListener );
		m_RendWindowSlider.setValue( window / SLIDER_SCALE );
		m_RendWindowSlider.addChangeListener( m_RendWindowSliderChangeListener );
		m_RendWindowLabel.setText( Integer.toString( (SLIDER_SCALE * m_RendWindowSlider.getMaximum() - window) ) );
	}


	/**
	 * Turns renderer overlays back on and resyncs the toggle buttons; does nothing without a
	 * renderer.
	 */
	protected void resetRendererSwitchButtons() {
		if ( m_RendererPanel != null ) {
			m_RendererPanel.setShowOverlays( true );
			updateRendButtonStates();
		}
	}


	public void showOverlays( boolean show ) {
		if ( m_RendererPanel != null ) {
			m_RendererPanel.setShowOverlays( show );
			updateRendButtonStates();
		}
	}


	/**
	 * Copies the renderer's pseudo colour, measurement, volume box and perspective flags onto
	 * their buttons, which createRendButtonPanel must have built.
	 */
	protected void updateRendButtonStates() {
		if ( m_RendererPanel != null ) {
			m_PseudoButton.setSelected( m_RendererPanel.getShowPseudo() );
			m_MeasureButton.setSelected( m_RendererPanel.getShowMeasurements() );
			m_ShowVBoxButton.setSelected( m_RendererPanel.getShowVBox() );
			m_PerspectiveButton.setSelected( m_RendererPanel.getShowPerspective() );
		}
	}


	protected void updateRendSliderValues() {
		// without 3D (no renderer panel) there are no renderer values to show
		if ( m_RendererPanel == null ) {
			return;
		}
		// Applied in this order, brightness and contrast each rebuilding the lookup table, and all
		// with updateSlider true so the sliders move silently.
		setThreshold( m_ImageController.getRendThreshold(), true );
		setTransparency( m_ImageController.getRendTransparency(), true );
		setBrightness( m_ImageController.getRendBrightness(), true );
		setContrast( m_ImageController.getRendContrast(), true );
		setRendMode( m_ImageController.getRendMode() );
	}

	/**
	 * Ignored when no combo exists, it is disabled or index is not below the item count; otherwise
	 * the selection changes and the subclass handler runs.
	 */
	public void setRendModeComboIndex( int index ) {
		if ( m_RenderModeCombo != null && m_RenderModeCombo.isEnabled() ) {
			if ( index < m_RenderModeCombo.getItemCount() ) {
				m_RenderModeCombo.setSelectedIndex( index );
				onRendComboAction();
			}
		}
	}


	public void setRendSettingsComboIndex( int index ) {
		if ( m_RendSettingsSelectionCombo != null && m_RendSettingsSelectionCombo.isEnabled() ) {
			if ( index < m_RendSettingsSelectionCombo.getItemCount() ) {
				m_RendSettingsSelectionCombo.setSelectedIndex( index );
				onRendSettingsComboAction();
			}
		}
	}

	
	/**
	 * Builds the render mode combo with an icon per entry. Each mode icon is halved, drawn into a
	 * 30 by 30 square, given rounded corners and trimmed; a cell renderer puts the icon at the
	 * row's index beside the mode's text.
	 */
	public JComboBox createRenderModeCombo() {
		Hashtable<Object, Icon> icons = new Hashtable<Object, Icon>();
		final Vector<ImageIcon> renderModeIcons = RenderMode.getIcons();
		for ( int i = 0; i < renderModeIcons.size(); i++ ) {
			ImageIcon icon = renderModeIcons.get( i );
			int iconwidth = 30;
			int iconheight = 30;

			BufferedImage iconImage = ImageTools.resizeImage( icon.getImage(), icon.getIconWidth()/2, icon.getIconHeight()/2 );

			// For a non-square icon the shorter side is padded to centre it: a 20x30 result gives
			// rwo 10 and scale 1, so it is drawn at x 5 with width 20.
			int rw = iconImage.getWidth();
			int rh = iconImage.getHeight();
			int rwo = 0;
			int rho = 0;

			double scalex = rw / iconwidth;
			double scaley = rh / iconheight;
			double scale = scalex;
			if ( rw < rh ) {
				rwo = rh - rw;
				scale = scaley;
			}
			if ( rh < rw ) {
				rho = rw - rh;
				scale = scalex;
			}

			BufferedImage bu = new BufferedImage( iconwidth, iconheight, BufferedImage.TYPE_INT_ARGB );
			Graphics2D g = (Graphics2D) bu.getGraphics();
			g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
			g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

			int imagecornerx = (int) ((rwo / 2) / scale);
			int imagecornery = (int) ((rho / 2) / scale);
			int imagewidth = iconwidth - (int) (rwo / scale);
			int imageheight = iconheight - (int) (rho / scale);
			g.drawImage( iconImage, imagecornerx, imagecornery, imagewidth, imageheight, null );

			// erase the outer edge with a transparent stroke to round the corners
			g.setStroke( new BasicStroke( 8 ) );
			// DST_IN keeps the destination only where the source is opaque; drawing with a fully
			// transparent colour clears the pixels under the 8 pixel stroke, which rounds the
			// corners.
			g.setColor( new Color( 0, 0, 0, 0 ) );
			g.setComposite( AlphaComposite.getInstance( AlphaComposite.DST_IN ) );
			g.drawRoundRect( imagecornerx, imagecornery, imagewidth - 1, imageheight - 1, 15, 15 );

			g.dispose();
			// Trims 4 columns left, 3 right and 3 rows on each side: the 30x30 image becomes 23
			// wide and 24 high.
			bu = bu.getSubimage( 4, 3, bu.getWidth() - 7, bu.getHeight() - 6 );
			icons.put( new Integer( i ), new ImageIcon( bu ) );
		}
		JComboBox rendCombo = new JComboBox<String>( RenderMode.getStrings() );
		rendCombo.setVisible( false );
		rendCombo.setSelectedIndex( 0 );
		rendCombo.revalidate();
		rendCombo.setVisible( true );
		rendCombo.setAlignmentX( CENTER_ALIGNMENT );
		rendCombo.setEditable( false );
		class CustomRenderer extends DefaultListCellRenderer {

			private static final long	serialVersionUID	= 1L;

			private Map<Object, Icon>	icons				= null;


			public CustomRenderer( Map<Object, Icon> icons ) {
				this.icons = icons;
			}


			@Override
			public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus ) {
				JLabel label = (JLabel) super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
				// The closed combo asks for index -1, so only list rows show an icon and the combo
				// itself shows the text.
				Icon icon = index >= 0 && index < icons.size() ? icons.get( index ) : null;
				label.setIcon( icon );
				return label;
			}
		}
		CustomRenderer lcr = new CustomRenderer( icons );
		rendCombo.setRenderer( lcr );
		rendCombo.addActionListener( new AbstractAction() {

			@Override
			public void actionPerformed( ActionEvent e ) {
				onRendComboAction();
			}
		} );
		// One row more than there are items, so the drop-down list needs no scroll bar.
		rendCombo.setMaximumRowCount( rendCombo.getItemCount() + 1 );
		rendCombo.setPreferredSize( new Dimension( 160, 26 ) );
		rendCombo.setMinimumSize( rendCombo.getPreferredSize() );
		rendCombo.setMaximumSize( rendCombo.getPreferredSize() );
		return rendCombo;
	}


	/**
	 * Creates the renderer settings combo with PANEL_3DREND as its only item, disabled, at a fixed
	 * 160x26 size; its action listener calls the subclass's onRendSettingsComboAction.
	 */
	public JComboBox createRendSettingsSelectionCombo() {
		JComboBox rendSettings = new JComboBox();
		rendSettings.setAlignmentX( CENTER_ALIGNMENT );
		rendSettings.setEditable( false );
		rendSettings.addItem( PANEL_3DREND );
		rendSettings.setSelectedIndex( 0 );
		rendSettings.addActionListener( new AbstractAction() {

			@Override
			public void actionPerformed( ActionEvent e ) {
				onRendSettingsComboAction();
			}
		} );
		rendSettings.setEnabled( false );
		updateSelectedRendPanel();
		rendSettings.setPreferredSize( new Dimension( 160, 26 ) );
		rendSettings.setMinimumSize( rendSettings.getPreferredSize() );
		rendSettings.setMaximumSize( rendSettings.getPreferredSize() );
		rendSettings.setVisible( true );
		return rendSettings;
	}

	/**
	 * Empty hook, called while the settings combo is built.
	 */
	public void updateSelectedRendPanel() {
	}


	/**
	 * Builds a toolbar button sized exactly to its icon, with the tooltip set through the action.
	 * The icon parameters come in the order icon, selected, rollover, which differs from
	 * createTbButton's icon, rollover, selected.
	 */
	protected AbstractButton createButton( Action action, ImageIcon icon, ImageIcon selectedIcon, ImageIcon rolloverIcon,
			String toolTip, boolean isModeButton, boolean toggleButton ) {
		action.putValue( Action.SHORT_DESCRIPTION, toolTip );
		AbstractButton button = null;
		if ( toggleButton ) {
			button = new JToggleButton( action );
		}
		else {
			button = new JButton( action );
		}
		button.setIcon( icon );
		button.setSelectedIcon( selectedIcon );
		button.setPressedIcon( selectedIcon );
		button.setRolloverIcon( rolloverIcon );
		button.setRolloverSelectedIcon( selectedIcon );
		button.putClientProperty( "CYREREX_PLAIN_BUTTON", Boolean.TRUE );
		Image image = icon.getImage();
		int w = image.getWidth( null );
		int h = image.getHeight( null );
		button.setMinimumSize( new Dimension( w, h ) );
		button.setPreferredSize( new Dimension( w, h ) );
		button.setMaximumSize( new Dimension( w, h ) );
		button.setOpaque( false );
		return button;
	}


	/**
	 * Creates the text, arrow, rectangle and ellipse toggle buttons. Each one switches the module
	 * into its drawing mode with the clicked button as source, and each is registered as exclusive
	 * so starting another mode deselects it.
	 */
	protected LinkedList<AbstractButton> createAnnotationButtons() {
		Action action = null;
		boolean isModeButton = true;
		boolean toggleButton = true;

		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();

		action = new AbstractAction() {

			@Override
			public void actionPerformed( ActionEvent e ) {
				m_Img3DModule.onMeasureMode( (AbstractButton) e.getSource(), AbstractUI.TEXT );
			}
		};
		m_DrawTextButton = (JToggleButton) createTbButton( action, ResImg.loadIcon( "i_draw_text.png" ),
				ResImg.loadIcon( "i_draw_text_h.png" ), ResImg.loadIcon( "i_draw_text_s.png" ), ResImg.TIP_DRAW_TEXT,
				isModeButton, toggleButton );
		buttonList.add( m_DrawTextButton );
		m_ExclusiveButtons.add( m_DrawTextButton );

		action = new AbstractAction() {

			@Override
			public void actionPerformed( ActionEvent e ) {
				m_Img3DModule.onMeasureMode( (AbstractButton) e.getSource(), AbstractUI.ARROW );
			}
		};
		m_DrawArrowButton = (JToggleButton) createButton( action, ResImg3D.loadIcon( "i_arrow_text.png" ),
				ResImg3D.loadIcon( "i_arrow_text_s.png" ), ResImg3D.loadIcon( "i_arrow_text_h.png" ), ResImg.TIP_DRAW_ARROW,
				isModeButton, toggleButton );
		buttonList.add( m_DrawArrowButton );
		m_ExclusiveButtons.add( m_DrawArrowButton );

		action = new AbstractAction() {

			@Override
			public void actionPerformed( ActionEvent e ) {
				m_Img3DModule.onMeasureMode( (AbstractButton) e.getSource(), AbstractUI.RECTANGLE );
			}
		};
		m_DrawRectButton = (JToggleButton) createButton( action, ResImg.loadIcon( "i_draw_rectangle.png" ),
				ResImg.loadIcon( "i_draw_rectangle_s.png" ), ResImg.loadIcon( "i_draw_rectangle_h.png" ), ResImg.TIP_DRAW_RECT,
				isModeButton, toggleButton );
		buttonList.add( m_DrawRectButton );
		m_ExclusiveButtons.add( m_DrawRectButton );

		action = new AbstractAction() {

			@Override
			public void actionPerformed( ActionEvent e ) {
				m_Img3DModule.onMeasureMode( (AbstractButton) e.getSource(), AbstractUI.ELLIPSE );
			}
		};
		m_DrawEllipseButton = (JToggleButton) createButton( action, ResImg.loadIcon( "i_draw_ellipse.png" ),
				ResImg.loadIcon( "i_draw_ellipse_s.png" ), ResImg.loadIcon( "i_draw_ellipse_h.png" ), ResImg.TIP_DRAW_ELLIPSE,
				isModeButton, toggleButton );
		buttonList.add( m_DrawEllipseButton );
		m_ExclusiveButtons.add( m_DrawEllipseButton );

		return buttonList;
	}


	/**
	 * Lays the annotation buttons out four per row in a centred column.
	 */
	protected JPanel createAnnotationPanel() {
		JPanel annoPanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
		annoPanel.setOpaque( false );
		annoPanel.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );
		annoPanel.setAlignmentX( CENTER_ALIGNMENT );
		LinkedList<AbstractButton> buttonList = createAnnotationButtons();
		int buttonsPerRow = 4;
		if ( UITools.isInSmallYMode() ) {
		}
		JPanel buttonPanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
		UITools.addButtonsToPanel( buttonPanel, buttonList, buttonsPerRow );
		buttonPanel.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );
		annoPanel.add( buttonPanel );
		buttonPanel.setAlignmentX( CENTER_ALIGNMENT );
		return annoPanel;
	}


	/**
	 * Builds the renderer toggle buttons. With a renderer: levels (a plain button), pseudo colour
	 * only without new rendering, light direction only with it. Always: annotations, the three
	 * planes, all planes, volume box and perspective. Smoothing is listed only with new rendering;
	 * its setup reads the renderer's smoothing flag.
	 */
	protected JPanel createRendButtonPanel() {
		Action action = null;
		boolean isModeButton = true;
		boolean toggleButton = true;

		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
		JPanel buttonPanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
		if ( m_RendererPanel != null ) {
			action = new AbstractAction() {

				@Override
				public void actionPerformed( ActionEvent e ) {
					onAdjustColorLevels();
				}
			};
			isModeButton = false;
			AbstractButton button = createTbButton( action, ResImg.loadIcon( "i_measure_histogram.png" ),
					ResImg.loadIcon( "i_measure_histogram_h.png" ), ResImg.loadIcon( "i_measure_histogram_s.png" ),
					ResImg.L_ADJUST_LEVELS, isModeButton, false );
			button.setSelected( false );
			buttonList.add( button );

			action = new AbstractAction() {

				@Override
				public void actionPerformed( ActionEvent e ) {
					onShowPseudo( ((AbstractButton) e.getSource()).isSelected() );
				}
			};
			isModeButton = false;
			button = createTbButton( action, ResImg3D.loadIcon( "i_show_pseudo.png" ),
					ResImg3D.loadIcon( "i_show_pseudo_h.png" ), ResImg3D.loadIcon( "i_show_pseudo_s.png" ),
					ResImg3D.L_SHOW_PSEUDO, isModeButton, toggleButton );
			button.setSelected( m_RendererPanel.getShowPseudo() );
			button.setName( "Pseudo" );
			m_PseudoButton = (JToggleButton) button;
			if ( ! m_Img3DModule.m_NewRenderingEnabled ) {
				buttonList.add( m_PseudoButton );
			}

			action = new AbstractAction() {

				@Override
				public void actionPerformed( ActionEvent e ) {
					m_RendererPanel.setLightDirection(  ((AbstractButton) e.getSource()).isSelected() );
				}
			};
			isModeButton = false;
			m_RendLightDirButton = (JToggleButton) createTbButton( action, ResImg3D.loadIcon( "i_rend_lightdirec.png" ),
					ResImg3D.loadIcon( "i_rend_lightdirec_h.png" ), ResImg3D.loadIcon( "i_rend_lightdirec_s.png" ),
					ResImg3D.L_LIGHT_DIRECTION, isModeButton, toggleButton );
			m_RendLightDirButton.setSelected( m_RendererPanel.getLightDirection() );
			m_RendLightDirButton.setName( "Light" );
			if ( m_Img3DModule.m_NewRenderingEnabled ) {
				buttonList.add( m_RendLightDirButton );
			}
		}
		action = new AbstractAction() {

			@Override
			public void actionPerformed( ActionEvent e ) {
				// Annotations shows or hides measurements, nerves and implants together; on a
				// cropped volume the click is refused and the button reset.
				AbstractButton button = ((AbstractButton) e.getSource());
				if ( ! checkRendRotationState() ) {
					m_RendererPanel.onShowMeasurements( button.isSelected() );
					m_RendererPanel.onShowNerves( button.isSelected() );
					m_RendererPanel.onShowImplants( button.isSelected() );
				}
				else {
					button.setSelected( false );
				}
			}
		};
		AbstractButton button = createTbButton( action, ResImg3D.loadIcon( "i_show_orient_lines.png" ),
				ResImg3D.loadIcon( "i_show_orient_lines_h.png" ), ResImg3D.loadIcon( "i_show_orient_lines_s.png" ),
				ResImg3D.TIP_SHOW_ANNOS, false, true );
		button.setSelected( m_RendererPanel != null ? m_RendererPanel.getShowMeasurements() : false );
		button.setName( "Measurements" );
		m_MeasureButton = (JToggleButton) button;
		buttonList.add( m_MeasureButton );
		action = new AbstractAction() {

			@Override
			public void actionPerformed( ActionEvent e ) {
				if ( ! checkRendRotationState() ) {
					onShowSagittal();
				}
				else {
					((AbstractButton) e.getSource()).setSelected( false );
				}
			}
		};
		button = createTbButton( action, ResImg3D.loadIcon( "i_plane_x.png" ), ResImg3D.loadIcon( "i_plane_x_h.png" ),
				ResImg3D.loadIcon( "i_plane_x_s.png" ), ResImg3D.L_SHOW_SAGITTAL, false, true );
		m_ButtonXPlane = (JToggleButton) button;
		m_ButtonXPlane.setSelected( false );
		buttonList.add( m_ButtonXPlane );
		action = new AbstractAction() {

			@Override
			public void actionPerformed( ActionEvent e ) {
				if ( ! checkRendRotationState() ) {
					onShowCoronal();
				}
				else {
					((AbstractButton) e.getSource()).setSelected( false );
				}
			}
		};
		button = createTbButton( action, ResImg3D.loadIcon( "i_plane_y.png" ), ResImg3D.loadIcon( "i_plane_y_h.png" ),
				ResImg3D.loadIcon( "i_plane_y_s.png" ), ResImg3D.L_SHOW_CORONAL, false, true );
		m_ButtonYPlane = (JToggleButton) button;
		m_ButtonYPlane.setSelected( false );
		buttonList.add( m_ButtonYPlane );
		action = new AbstractAction() {

			@Override
			public void actionPerformed( ActionEvent e ) {
				if ( ! checkRendRotationState() ) {
					onShowAxial();
				}
				else {
					((AbstractButton) e.getSource()).setSelected( false );
				}
			}
		};
		button = createTbButton( action, ResImg3D.loadIcon( "i_plane_z.png" ), ResImg3D.loadIcon( "i_plane_z_h.png" ),
				ResImg3D.loadIcon( "i_plane_z_s.png" ), ResImg3D.L_SHOW_AXIAL, false, true );
		m_ButtonZPlane = (JToggleButton) button;
		m_ButtonZPlane.setSelected( false );
		buttonList.add( m_ButtonZPlane );
		action = new AbstractAction() {

			// The all-planes button sets the three plane buttons to its own state before pushing
			// them to the renderer; each single plane handler in turn selects it only when all
			// three are on.
			@Override
			public void actionPerformed( ActionEvent e ) {
				if ( ! checkRendRotationState() ) {
					m_ButtonXPlane.setSelected( m_ButtonXYZPlane.isSelected() );
					m_ButtonYPlane.setSelected( m_ButtonXYZPlane.isSelected() );
					m_ButtonZPlane.setSelected( m_ButtonXYZPlane.isSelected() );
					onShowAll();
				}
				else {
					m_ButtonXYZPlane.setSelected( false );
				}
			}
		};
		button = createTbButton( action, ResImg3D.loadIcon( "i_plane_xyz.png" ), ResImg3D.loadIcon( "i_plane_xyz_h.png" ),
				ResImg3D.loadIcon( "i_plane_xyz_s.png" ), ResImg3D.L_SHOW_ALL_PLANES, false, true );
		m_ButtonXYZPlane = (JToggleButton) button;
		m_ButtonXYZPlane.setSelected( false );
		buttonList.add( m_ButtonXYZPlane );

		action = new AbstractAction() {

			@Override
			public void actionPerformed( ActionEvent e ) {
				m_RendererPanel.onShowVBox( ((AbstractButton) e.getSource()).isSelected() );
			}
		};
		button = createTbButton( action, ResImg3D.loadIcon( "i_show_vbox.png" ), ResImg3D.loadIcon( "i_show_vbox_h.png" ),
				ResImg3D.loadIcon( "i_show_vbox_s.png" ), ResImg3D.L_SHOW_VBOX, false, true );
		button.setSelected( m_RendererPanel != null ? m_RendererPanel.getShowVBox() : false );
		button.setName( "Volume boundaries" );
		m_ShowVBoxButton = (JToggleButton) button;
		buttonList.add( m_ShowVBoxButton );

		action = new AbstractAction() {

			@Override
			public void actionPerformed( ActionEvent e ) {
				m_RendererPanel.onShowPerspective( ((AbstractButton) e.getSource()).isSelected() );
			}
		};
		button = createTbButton( action, ResImg3D.loadIcon( "i_show_perspective.png" ),
				ResImg3D.loadIcon( "i_show_perspective_h.png" ), ResImg3D.loadIcon( "i_show_perspective_s.png" ),
				ResImg3D.L_SHOW_PERSPECTIVE, false, true );
		button.setSelected( m_RendererPanel != null ? m_RendererPanel.getShowPerspective() : false );
		button.setName( "Perspective" );
		m_PerspectiveButton = (JToggleButton) button;
		buttonList.add( m_PerspectiveButton );

		System.getProperty( "j3d.rend" );
		action = new AbstractAction() {

			@Override
			public void actionPerformed( ActionEvent e ) {
				m_RendererPanel.setSmoothing( ((AbstractButton) e.getSource()).isSelected() );
			}
		};
		isModeButton = false;
		button = createTbButton( action, ResImg3D.loadIcon( "i_render_smooth.png" ),
				ResImg3D.loadIcon( "i_render_smooth_h.png" ), ResImg3D.loadIcon( "i_render_smooth_s.png" ), "Smoothing",
				isModeButton, toggleButton );
		button.setSelected( m_RendererPanel.getSmoothing() );
		button.setName( "Smoothing" );
		m_SmoothingButton = (JToggleButton) button;
		if ( m_Img3DModule.m_NewRenderingEnabled ) {
			buttonList.add( m_SmoothingButton );
		}

		int buttonsPerRow = 4;
		if ( UITools.isInSmallYMode() ) {
		}

		UITools.addButtonsToPanel( buttonPanel, buttonList, buttonsPerRow );
		buttonPanel.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );
		return buttonPanel;
	}


	/**
	 * Turns off every renderer annotation and plane; onShowAll then pushes the cleared plane
	 * buttons to the renderer.
	 */
	protected void hideAllRendAnnotations() {
		m_RendererPanel.onShowMeasurements( false );
		m_RendererPanel.onShowNerves( false );
		m_RendererPanel.onShowImplants( false );
		m_MeasureButton.setSelected( false );
		m_ButtonXPlane.setSelected( false );
		m_ButtonYPlane.setSelected( false );
		m_ButtonZPlane.setSelected( false );
		m_ButtonXYZPlane.setSelected( false );
		onShowAll();
	}


	/**
	 * Returns true, after showing a notice, when the renderer holds a cropped raw image; callers
	 * then refuse to show objects and undo the button click.
	 */
	private boolean checkRendRotationState() {
		if ( m_RendererPanel.getCropRawImage() != null ) {
			JOptionPane.showMessageDialog( null,
					"Cannot show objects in rendering for rotated and cropped volume.\nPlease reset volume first.!", "",
					JOptionPane.INFORMATION_MESSAGE );
			return true;
		}
		return false;
	}


	/**
	 * Wraps the renderer in a black BorderLayout panel; with addRenderer false the panel stays
	 * empty.
	 */
	protected JPanel createRendPanel( boolean addRenderer ) {
		m_RendererPanel.setBackground( Color.BLACK );
		JPanel basePanel = new JPanel();

		basePanel.setLayout( new BorderLayout() );
		basePanel.setAlignmentY( JPanel.TOP_ALIGNMENT );
		if ( addRenderer == true ) {
			basePanel.add( m_RendererPanel, BorderLayout.CENTER );
		}
		basePanel.setBackground( Color.BLACK );
		return basePanel;
	}


	/**
	 * Each plane handler pushes its button state, redraws and selects the all-planes button only
	 * when all three planes are on; the coronal one also refreshes the planes first.
	 */
	protected void onShowAxial() {
		m_RendererPanel.setShowZ( m_ButtonZPlane.isSelected() );
		m_RendererPanel.doUpdate();
		m_ButtonXYZPlane.setSelected( m_ButtonXPlane.isSelected() && m_ButtonYPlane.isSelected() && m_ButtonZPlane.isSelected() );
	}


	protected void onShowCoronal() {
		m_RendererPanel.setShowY( m_ButtonYPlane.isSelected() );
		m_RendererPanel.updatePlanes();
		m_RendererPanel.doUpdate();
		m_ButtonXYZPlane.setSelected( m_ButtonXPlane.isSelected() && m_ButtonYPlane.isSelected() && m_ButtonZPlane.isSelected() );
	}


	protected void onShowSagittal() {
		m_RendererPanel.setShowX( m_ButtonXPlane.isSelected() );
		m_RendererPanel.doUpdate();
		m_ButtonXYZPlane.setSelected( m_ButtonXPlane.isSelected() && m_ButtonYPlane.isSelected() && m_ButtonZPlane.isSelected() );
	}


	/**
	 * Pushes all three plane buttons to the renderer with one redraw.
	 */
	protected void onShowAll() {
		m_RendererPanel.setShowX( m_ButtonXPlane.isSelected() );
		m_RendererPanel.setShowY( m_ButtonYPlane.isSelected() );
		m_RendererPanel.setShowZ( m_ButtonZPlane.isSelected() );
		m_RendererPanel.doUpdate();
	}


	/**
	 * At most one levels dialog at a time, through the dialog's static instance.
	 */
	protected void onAdjustColorLevels() {
		if ( Levels3dDlg.instance != null ) {
			return;
		}
		Levels3dDlg dlg = new Levels3dDlg( m_DialogOwner, m_VoxelCube, this, true );

		dlg.setVisible( true );
	}


	/**
	 * When the cube's image has pseudo colours, a 256-entry colour table is built from its points
	 * and colours and given to the renderer whether or not show is true; then the flag is set and
	 * the image redrawn.
	 */
	protected void onShowPseudo( boolean show ) {
		if ( m_VoxelCube != null ) {
			Point2D[] points = m_VoxelCube.getCImage().getPseudoPoints();
			Color[] colors = m_VoxelCube.getCImage().getPseudoColors();
			if ( colors != null ) {
				int[] lut = new int[256];
				Lut.calculatePseudoLUT( lut, points, colors );
				m_RendererPanel.setColorLookupTable( lut );
			}
		}
		m_RendererPanel.setShowPseudo( show );
		m_RendererPanel.updateImage();
		m_RendererPanel.update();
	}


	/**
	 * Static counterpart of createButton. Without a rollover icon the selected icon serves for
	 * rollover too; a toggle button shows the selected icon when hovered while selected, a plain
	 * button the rollover icon.
	 */
	public static AbstractButton createTbButton( Action action, ImageIcon icon, ImageIcon rolloverIcon, ImageIcon selectedIcon,
			String toolTip, boolean isModeButton, boolean toggleButton ) {
		AbstractButton button = null;
		if ( toggleButton ) {
			button = new JToggleButton( action );
		}
		else {
			button = new JButton( action );
		}
		button.setToolTipText( toolTip );
		button.setIcon( icon );
		button.putClientProperty( "CYREREX_PLAIN_BUTTON", Boolean.TRUE );
		button.setSelectedIcon( selectedIcon );
		button.setPressedIcon( selectedIcon );
		if ( rolloverIcon != null ) {
			button.setRolloverIcon( rolloverIcon );
			if ( toggleButton ) {
				button.setRolloverSelectedIcon( selectedIcon );
			}
			else {
				button.setRolloverSelectedIcon( rolloverIcon );
			}
		}
		else {
			button.setRolloverIcon( selectedIcon );
			button.setRolloverSelectedIcon( selectedIcon );
		}
		Image image = icon.getImage();
		int w = image.getWidth( null );
		int h = image.getHeight( null );
		button.setMinimumSize( new Dimension( w, h ) );
		button.setPreferredSize( new Dimension( w, h ) );
		button.setMaximumSize( new Dimension( w, h ) );
		button.setOpaque( false );
		return button;
	}


	/**
	 * Uses a 50 pixel slider height in small Y mode and 80 otherwise.
	 */
	public static JPanel createSliderPanel( String iconName, JSlider slider, JLabel label ) {
		return createSliderPanel( iconName, slider, label, true, 50, 80 );
	}


	/**
	 * Stacks the value label, the 24-pixel-wide slider and the icon in a column. opaque gives the
	 * slider the default background, otherwise it is transparent.
	 */
	public static JPanel createSliderPanel( String iconName, JSlider slider, JLabel label, boolean opaque, int smally, int bigy ) {
		JPanel panel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
		panel.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );
		panel.setOpaque( false );
		ImageIcon icon = ResImg.loadIcon( iconName );
		JLabel ilabel = new JLabel( icon );
		ilabel.setAlignmentX( CENTER_ALIGNMENT );
		if ( UITools.isInSmallYMode() ) {
			LayoutTools.setComponentSize( slider, 24, smally );
		}
		else {
			LayoutTools.setComponentSize( slider, 24, bigy );
		}
		if ( opaque ) {
			slider.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );
		}
		else {
			slider.setOpaque( false );
		}
		slider.setAlignmentX( CENTER_ALIGNMENT );
		label.setAlignmentX( CENTER_ALIGNMENT );
		label.setHorizontalAlignment( JLabel.CENTER );
		label.setFont( m_SmallFont );
		panel.add( label );
		panel.add( slider );
		panel.add( ilabel );
		return panel;
	}


	/**
	 * Builds a 160-wide header strip with the text on the left and an expand icon on the right,
	 * the up icon when the section is open.
	 */
	public static JPanel getLabelPanel(String label, boolean open) {
		Icon icon = ResImg.loadIcon("i_expand_down_white.png");
		if (open)
			icon = ResImg.loadIcon("i_expand_up_white.png");
		
		JPanel p = new GradientJPanel(null, false, false);
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		p.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		p.setAlignmentY(JPanel.TOP_ALIGNMENT);
		Color dbc = new Color(90, 117, 188);
		JLabel textLabel = new JLabel(label);
		textLabel.setHorizontalTextPosition(JLabel.CENTER);
		textLabel.setBackground(dbc);
		p.setBackground(dbc);
		textLabel.setForeground(Color.WHITE);
		textLabel.setFont(new Font( RomexisLookAndFeel.getFontName(), Font.BOLD, 11));
		p.add(Box.createHorizontalStrut(8));
		p.add(textLabel);
		JLabel iconLabel = new JLabel(icon);
		iconLabel.setHorizontalTextPosition(JLabel.RIGHT);
		iconLabel.setBackground(dbc);
		p.add(Box.createHorizontalGlue());
		p.add(iconLabel);
		p.add(Box.createHorizontalStrut(8));
		iconLabel.setHorizontalAlignment(JLabel.RIGHT);
		// Width is fixed at 160 while the height stays what the layout prefers.
		Dimension d = new Dimension(160, p.getPreferredSize().height);
		p.setPreferredSize(d);
		p.setMaximumSize(d);
		p.setMinimumSize(d);
		return p;
	}


	/**
	 * On resize of a visible UI, recomputes divider limits and caps the FiFo at the module's voxel
	 * cube UI height; m_PanelFiFo must then exist.
	 */
	public class ResizeAdapter extends ComponentAdapter {

		@Override
		public void componentResized( ComponentEvent e ) {
			if ( AbstractUI.this.isVisible() ) {
				setDividerLocations();
				m_PanelFiFo.setMaxSize( m_Img3DModule.m_VoxelCubeUI.getHeight() );
			}
		}
	}

	/**
	 * Tracks collapsible panels with their header labels. m_Opened holds indices in the order
	 * panels were opened, oldest first, so open can close the oldest ones when the visible total
	 * exceeds m_MaxSize.
	 */
	public class PanelFiFo {

		class FiFoInfo {

			Component	panel;
			JLabel		label;
			int			index;
		}

		private ArrayList<FiFoInfo>	m_FiFo	= new ArrayList<FiFoInfo>();
		private int					m_MaxSize;
		/**
		 * Height counted before any open panel, added to every total in open.
		 */
		private int					m_ClosedSize;
		private LinkedList<Integer>	m_Opened = new LinkedList<Integer>();

		public void setMaxSize( int maxSize ) {
			m_MaxSize = maxSize;
		}


		public void setClosedSize( int size ) {
			m_ClosedSize = size;
		}


		/**
		 * Entries are not checked for duplicate indices; close and open act on the first entry
		 * with the index.
		 */
		public void addElement( int index, Component panel, JLabel label ) {
			FiFoInfo ffi = new FiFoInfo();
			ffi.panel = panel;
			ffi.label = label;
			ffi.index = index;
			m_FiFo.add( ffi );
		}


		/**
		 * Hides the panel and shows the down icon. Boxing the index makes remove match by value;
		 * remove(int) would remove by position. An unknown index is ignored.
		 */
		public void close( int index ) {
			for ( FiFoInfo ffi : m_FiFo ) {
				if ( ffi.index == index ) {
					ffi.panel.setVisible( false );
					ffi.label.setIcon( m_DownIcon );
					if (m_Opened.contains( new Integer(index))) {
						m_Opened.remove( new Integer(index) );
					}
					return;
				}
			}
		}


		/**
		 * Shows the panel, sets the up icon and appends the index to the order unless it is
		 * already listed; a reopened panel keeps its earlier place, and when that place is first,
		 * the trimming below may close the panel that was just opened.
		 */
		public void open( int index ) {
			for ( FiFoInfo ffi : m_FiFo ) {
				
				if ( ffi.index == index ) {
					ffi.panel.setVisible( true );
					ffi.label.setIcon( m_UpIcon );
					if (!m_Opened.contains( new Integer(index))) {
						m_Opened.add( new Integer(index) );
					}
					
					int sum = m_ClosedSize;
					for ( FiFoInfo ff : m_FiFo ) {
						if ( ff.panel.isVisible() ) {
							sum += ff.panel.getPreferredSize().height;
						}
					}
					// close the oldest opened panels until the rest fits
					if ( sum > m_MaxSize && (m_Opened.size() > 1) ) {
						// Example: closed size 60, limit 500, open panels 200 and 180 plus a new
						// one of 150 give 590; closing the oldest, 200, leaves 390, which fits.
						// Closing stops when only one panel is left open, even if it is still too
						// tall.
						try {
							do {
								int ind = m_Opened.getFirst();
								close( ind );
								sum = m_ClosedSize;
								for ( FiFoInfo ff : m_FiFo ) {
									if ( ff.panel.isVisible() ) {
										sum += ff.panel.getPreferredSize().height;
									}
								}
							} while ( sum > m_MaxSize && (m_Opened.size() > 1) );
							return;
						}
						catch ( Exception e ) {
							e.printStackTrace( System.out );
						}
					}
					return;
				}
			}
		}
	}


	/**
	 * Gives keyboard focus to the threshold slider when it exists.
	 */
	protected void setFocusThresholdSlider() {
		if ( m_Threshold1Slider != null ) {
			m_Threshold1Slider.requestFocus();
		}
	}
}
