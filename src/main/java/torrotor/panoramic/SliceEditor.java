/*
 * Shows a pair of vertical sliders that edit the distance and thickness of one slice axis, and
 * keeps them in step with the controller. The axis is chosen by a module key of "X", "Y" or "Z".
 * User moves go out through the change listeners to the ActionController's adjustDistance and
 * adjustThickness, in millimetres. Controller changes come back through sliceChangePerformed,
 * which reads the SliceController that fired the event and calls the two update methods. Both
 * sliders hold tenths of a millimetre as ints, so 2.3 mm is position 23, and the update methods
 * detach the listeners while they move a slider so a controller-driven change is not sent back.
 */
package torrotor.panoramic;

import java.awt.Color;
import java.text.DecimalFormat;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.res.ResImg3D;
import torrotor.ui.SmoothSlider;

import ralradex.tools.StrTools;

/**
 * Panel with distance and thickness sliders for one slice module.
 */
public class SliceEditor implements SliceChangeListener {

	private SmoothSlider m_DistanceSlider;
	private SmoothSlider m_ThicknessSlider;
	private JLabel m_DistanceValueLb;
	private JLabel m_ThicknessValueLb;
	/**
	 * Kept as fields so the update methods can remove and re-add the very same listener instances
	 * around a programmatic slider change.
	 */
	private ChangeListener m_DistanceSliderListener;
	private ChangeListener m_ThicknessSliderListener;
	/**
	 * May be null; the constructor then skips listener registration.
	 */
	private ActionController m_Controller;
	private String m_ModuleKey;
	private boolean m_InitialVisibleState = true;
	/**
	 * Pixel size in mm; rounded to tenths it becomes the lowest slider position, e.g. 0.16 gives
	 * position 2 (0.2 mm). The pixel-size event replaces it with the controller's value.
	 */
	private double m_PixelSize = 0.16;
	
	/**
	 * Last thickness in tenths of a mm, written by the thickness listener and by
	 * updateThicknessSlider; incoming thickness that matches it is not reapplied.
	 */
	private int m_Thickness;
	/**
	 * Distance in tenths of a mm as last set by the distance listener; incoming distance events
	 * that match it are skipped.
	 */
	private int m_Distance;
	double m_ThicknessSliderValue = 0.0;
	/**
	 * The "00.0" pattern pads to two integer digits and one decimal, so 2.3 is shown as "02.3".
	 */
	private DecimalFormat m_ValueFormat;
	
	private final JPanel m_BasePanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
	
	/**
	 * Blue icons are the default; the constructor swaps in green ones for key "Y" and red ones for
	 * key "X", and any other key keeps blue.
	 */
	private ImageIcon m_ThicknessIcon = ResImg3D.loadIcon("i_edit_layer_thickness_blue.png");
	private ImageIcon m_DistIcon = ResImg3D.loadIcon("i_edit_layer_distance_blue.png");
	private Timer m_ThicknessSliderListenerTimer;

	/**
	 * Constructor
	 */
	public SliceEditor(ActionController controller, String moduleKey) {
		m_Controller = controller;
		m_ModuleKey = moduleKey;
		// Registers this editor so the controller's slice events reach sliceChangePerformed.
		if ( m_Controller != null ) {
			m_Controller.addSliceChangeListener(this);
		}
		
		if ( axialModule() ) {
			m_ThicknessIcon = ResImg3D.loadIcon("i_edit_layer_thickness_blue.png");
			m_DistIcon = ResImg3D.loadIcon("i_edit_layer_distance_blue.png");
		} else if ( coronalModule() ) {
			m_ThicknessIcon = ResImg3D.loadIcon("i_edit_layer_thickness_green.png");
			m_DistIcon = ResImg3D.loadIcon("i_edit_layer_distance_green.png");
		} else if ( sagittalModule() ) {
			m_ThicknessIcon = ResImg3D.loadIcon("i_edit_layer_thickness_red.png");
			m_DistIcon = ResImg3D.loadIcon("i_edit_layer_distance_red.png");
		}

		// Must be created before createPanel, which formats the initial label texts with it.
		m_ValueFormat = new DecimalFormat("00.0");
		createPanel();
	}
	
	@Override
	public void sliceChangePerformed(SliceChangeEvent event) {
		int id = event.getID();
		boolean changeOn = event.getChangeState();
		
		// A new pixel size moves the minimum of both sliders, so both are refreshed from the
		// axis-specific values of the event source; the source must be a SliceController or the
		// cast fails.
		if ( id == 18 ) { // pixel size set
			SliceController sc = (SliceController)event.getSource();
			m_PixelSize = sc.getPixelSize();

			if ( axialModule() ) {
				updateDistanceSlider(sc.getAxialDistance());
				updateThicknessSlider(sc.getAxialThickness());
			}
			else if ( sagittalModule() ) {
				updateDistanceSlider(sc.getSagittalDistance());
				updateThicknessSlider(sc.getSagittalThickness());
			}
			else if ( coronalModule() ) {
				updateDistanceSlider(sc.getCoronalDistance());
				updateThicknessSlider(sc.getCoronalThickness());
			}
		}
		else if ( id == 12 ) { // thickness set
			SliceController sc = (SliceController)event.getSource();
			// Reads the thickness stored for this editor's key, so it applies to whichever axis
			// this editor serves.
			updateThicknessSlider(sc.getThickness( m_ModuleKey ));
		}
		else if ( id == 11 ) { // distance changed
			// Only events whose change state is false are applied, and the current value is read
			// back from the event source.
			if ( !changeOn ) {
				
				SliceController sc = (SliceController)event.getSource();
				double distance = sc.getDistance(m_ModuleKey);
				// The update is skipped only when 0.1 times the stored tenths equals the
				// controller's distance exactly as doubles.
				if ( ( 0.1 * m_Distance ) != distance ) {
					updateDistanceSlider( distance );
				}
			}
		}
		else if ( id == 8 ) { // sagittal thickness changed
			if ( !changeOn ) {

				SliceController sc = (SliceController)event.getSource();
				double thickness = sc.getSagittalThickness();
				
				// Each thickness event belongs to one axis; only the editor with the matching key
				// applies it, and only when the value differs from the stored one.
				if ( ( 0.1 * m_Thickness ) != thickness && sagittalModule() ) {
					updateThicknessSlider( thickness );
				}
			}
		}
		else if ( id == 9 ) { // coronal thickness changed
			if ( !changeOn ) {
				
				SliceController sc = (SliceController)event.getSource();
				double thickness = sc.getCoronalThickness();

				if ( ( 0.1 * m_Thickness ) != thickness && coronalModule() ) {
					updateThicknessSlider( thickness );
				}
			}
		}
		else if ( id == 7 ) { // axial thickness changed
			if ( !changeOn ) {
				
				SliceController sc = (SliceController)event.getSource();
				double thickness = sc.getAxialThickness();

				if ( ( 0.1 * m_Thickness ) != thickness && axialModule() ) {
					updateThicknessSlider( thickness );
				}
			}
		}
	}
	
	/**
	 * @return true if this editor belongs to the axial module
	 */
	private boolean axialModule() {
		if ( m_ModuleKey.equals("Z") ) {
			return true;
		}
		
		return false;
	}

	/**
	 * @return true if this editor belongs to the coronal module
	 */
	private boolean coronalModule() {
		if ( m_ModuleKey.equals("Y") ) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * @return true if this editor belongs to the sagittal module
	 */
	private boolean sagittalModule() {
		if ( m_ModuleKey.equals("X") ) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Updates the distance slider without notifying its listener.
	 * @param value distance in mm
	 */
	private void updateDistanceSlider( double value ) {
		
		// Detaching the listener first keeps this programmatic change from calling adjustDistance
		// back on the controller.
		m_DistanceSlider.removeChangeListener(m_DistanceSliderListener);
		// Minimum and value round to the nearest tenth by adding 0.5 before truncating: pixel size
		// 0.16 gives minimum 2, and 2.34 mm gives position 23.
		m_DistanceSlider.setMinimum( (int)( (m_PixelSize * 10.0 ) + 0.5 ) );
		m_DistanceSlider.setValueOnly( (int)((value * 10.0 ) + 0.5 ) );
		m_DistanceSlider.setExtent(1);
		// The label shows the passed value, not the rounded slider position.
		m_DistanceValueLb.setText( StrTools.getSmallString( m_ValueFormat.format( value ) ) );
		
		m_DistanceSlider.addChangeListener(m_DistanceSliderListener);
	}
	
	/**
	 * Updates the thickness slider without notifying its listener.
	 * @param value thickness in mm
	 */
	private void updateThicknessSlider( double value ) {

		// Rounded to tenths the same way, e.g. 1.26 mm gives 13.
		int thickness = (int)((value * 10.0 ) + 0.5 );

		// When the rounded thickness already matches m_Thickness nothing changes, not even the
		// slider minimum.
		if ( m_Thickness != thickness ) {
			
			m_Thickness = thickness;
		
			m_ThicknessSlider.removeChangeListener(m_ThicknessSliderListener);

			int minimum = (int)( (m_PixelSize * 10.0 ) + 0.5 );
			m_ThicknessSlider.setMinimum( minimum );

			// Below the pixel-size minimum the slider is pinned to the minimum while m_Thickness
			// and the label keep the requested value; pixel size 0.16 and 0.1 mm put the slider at
			// 2 but store 1.
			if ( thickness <  minimum ) {
				m_ThicknessSlider.setValueOnly( minimum );
			} else {
				m_ThicknessSlider.setValueOnly( thickness );
			}

			m_ThicknessValueLb.setText( StrTools.getSmallString( m_ValueFormat.format( value ) ) );

			m_ThicknessSlider.addChangeListener(m_ThicknessSliderListener);
		}
	}

	/**
	 * 
	 * @param selected
	 */
	public void setInitialVisibleState( boolean selected ) {
		m_InitialVisibleState = selected;
	}
	
	/**
	 * Builds the distance and thickness slider panels.
	 */
	private void createPanel() {
		
		JPanel distPanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
		distPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		distPanel.setOpaque(false);
		
		m_DistanceValueLb = new JLabel( StrTools.getSmallString(m_ValueFormat.format( m_PixelSize ))); //!!Toto je len inicialna hodnota. Po panoramatskej snimke alebo sagitalnej sa aktualizuje.
		// The initial minimum is truncated rather than rounded (0.16 gives 1), the maximum is 121
		// and the start is 50, i.e. 5.0 mm; the update methods later recompute the minimum with
		// rounding.
		m_DistanceSlider = new SmoothSlider( SwingConstants.VERTICAL, (int)(m_PixelSize * 10.0 ), 121, 50);
		JLabel distIconlabel = new JLabel( m_DistIcon );
		distIconlabel.setAlignmentX( 0.5f );

		// Small-Y mode halves the slider height from 90 to 45.
		if ( UITools.isInSmallYMode() ) {
			LayoutTools.setComponentSize(m_DistanceSlider, 20, 45);
		}else {
			LayoutTools.setComponentSize(m_DistanceSlider, 20, 90);
		}
		
		m_DistanceSlider.setAlignmentX(0.5f);
		m_DistanceSlider.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );
		m_DistanceValueLb.setAlignmentX(0.5f);
		m_DistanceValueLb.setHorizontalAlignment(SwingConstants.CENTER);
		
		distPanel.add(m_DistanceValueLb);
		JLabel mmLabel = new JLabel("mm");
		mmLabel.setFont( mmLabel.getFont().deriveFont(8.0f) );
		mmLabel.setAlignmentX(0.5f);
		distPanel.add(mmLabel);
		
		distPanel.add(m_DistanceSlider);
		distPanel.add(distIconlabel);
		
		// User changes store the new position, show it in mm and forward it together with the
		// slider's adjusting flag.
		m_DistanceSliderListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {

				m_Distance = m_DistanceSlider.getValue();
				double distance = 0.1 * m_DistanceSlider.getValue();
				m_DistanceValueLb.setText( StrTools.getSmallString( m_ValueFormat.format( distance ) ) );
				m_Controller.adjustDistance( distance, m_DistanceSlider.getValueIsAdjusting(), m_ModuleKey );
			}
		};
		
		m_DistanceSlider.addChangeListener(m_DistanceSliderListener);
		
		JPanel thickPanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
		thickPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		
		// Until the first thickness update the label shows four times the pixel size (0.16 gives
		// "06.4"), while the slider starts at position 16.
		m_ThicknessValueLb = new JLabel( StrTools.getSmallString( m_ValueFormat.format( (m_PixelSize * 40.0 ) ) ) );
		m_ThicknessSlider = new SmoothSlider( SwingConstants.VERTICAL, 1, 50, 16 );
		JLabel thickIconlabel = new JLabel( m_ThicknessIcon );
		thickIconlabel.setAlignmentX( 0.5f );
		
		if ( UITools.isInSmallYMode() ) {
			LayoutTools.setComponentSize(m_ThicknessSlider, 20, 45);
		}else {
			LayoutTools.setComponentSize(m_ThicknessSlider, 20, 90);
		}
		
		m_ThicknessSlider.setAlignmentX(0.5f);
		m_ThicknessSlider.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );
		m_ThicknessValueLb.setAlignmentX(0.5f);
		m_ThicknessValueLb.setHorizontalAlignment(SwingConstants.CENTER);
		
		thickPanel.add(m_ThicknessValueLb);
		JLabel mmLabel2 = new JLabel("mm");
		mmLabel2.setFont( mmLabel.getFont().deriveFont(8.0f) );
		mmLabel2.setAlignmentX(0.5f);
		thickPanel.add(mmLabel2);
		
		thickPanel.add(m_ThicknessSlider);
		thickPanel.add(thickIconlabel);
		
		m_ThicknessSliderListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {

				m_Thickness = m_ThicknessSlider.getValue();
				double thickness = 0.1 * ( m_Thickness );
				m_ThicknessValueLb.setText( StrTools.getSmallString( m_ValueFormat.format( thickness ) ) );
				m_Controller.adjustThickness( thickness, m_ThicknessSlider.getValueIsAdjusting(), m_ModuleKey );
			}
		};

		m_ThicknessSlider.addChangeListener(m_ThicknessSliderListener);
		
		// Only the thickness slider gets mouse-wheel handling here.
		m_ThicknessSlider.enableMouseWheel();

		JPanel panel = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
		panel.setBackground( new Color( 151, 168, 203 ) );
		
		panel.add( distPanel );
		panel.add( thickPanel );
		
		// The two slider columns sit side by side inside m_BasePanel, which getPanel hands out.
		m_BasePanel.add( panel );
		m_BasePanel.setBackground( new Color( 151, 168, 203 ) );
		m_BasePanel.setAlignmentX( 0.5f );
	}
	
	/**
	 * @return the editor panel
	 */
	public JPanel getPanel() {
		return m_BasePanel;
	}
}
