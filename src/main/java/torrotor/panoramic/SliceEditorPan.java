/*
 * Shows vertical distance and thickness sliders for one panoramic slice axis, and keeps them in
 * step with the PanActionController. The axis is chosen by a module key ending in "A" or "S". User
 * drags and mouse-wheel steps go out to adjustDistance and adjustThickness in millimetres.
 * Controller changes come back through sliceChangePerformed, which reads the SliceControllerPan
 * that fired the event. Slider positions are tenths of a millimetre, floored at the pixel size,
 * and controller-driven updates detach the change listener and record the last position in
 * m_Distance or m_Thickness so that unchanged values are skipped.
 */
package torrotor.panoramic;

import java.awt.Color;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.text.DecimalFormat;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.res.ResImg3D;

import ralradex.tools.StrTools;

/**
 * Panel with distance and thickness sliders for one panoramic slice module.
 */
public class SliceEditorPan implements SliceChangeListener {

	private JSlider m_DistanceSlider;
	private JSlider m_ThicknessSlider;
	private JLabel m_DistanceValueLb;
	private JLabel m_ThicknessValueLb;
	private ChangeListener m_DistanceSliderListener;
	private ChangeListener m_ThicknessSliderListener;
	/**
	 * May be null; the constructor then skips registration.
	 */
	private PanActionController m_Controller;
	private String m_ModuleKey;
	private boolean m_InitialVisibleState = true;
	/**
	 * Pixel size in mm; rounded to tenths it is the lowest slider position, e.g. 0.16 gives 2.
	 */
	private double m_PixelSize = 0.16;
	
	private DecimalFormat m_ValueFormat;
	
	private final JPanel m_BasePanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
	
	private ImageIcon m_ThicknessIcon = ResImg3D.loadIcon("i_edit_layer_thickness_blue.png");
	private ImageIcon m_DistIcon = ResImg3D.loadIcon("i_edit_layer_distance_blue.png");

	/**
	 * Last thickness and distance in tenths of a mm, written by the update methods and by the user
	 * input handlers; updates that match them are ignored.
	 */
	private int m_Thickness;
	private int m_Distance;
	/**
	 * Constructor
	 */
	public SliceEditorPan(PanActionController controller, String moduleKey) {
		m_Controller = controller;
		m_ModuleKey = moduleKey;
		if ( m_Controller != null ) {
			m_Controller.addSliceChangeListener(this);
		}
		
		// Keys ending in neither "A" nor "S" keep the blue default icons.
		if ( axialModule() ) {
			m_ThicknessIcon = ResImg3D.loadIcon("i_edit_layer_thickness_blue.png");
			m_DistIcon = ResImg3D.loadIcon("i_edit_layer_distance_blue.png");
		} else if ( sagittalModule() ) {
			m_ThicknessIcon = ResImg3D.loadIcon("i_edit_layer_thickness_red.png");
			m_DistIcon = ResImg3D.loadIcon("i_edit_layer_distance_red.png");
		}

		// Set before createPanel, which formats the initial labels with it.
		m_ValueFormat = new DecimalFormat("00.0");
		createPanel();
	}
	
	@Override
	public void sliceChangePerformed(SliceChangeEvent event) {
		int id = event.getID();
		boolean changeOn = event.getChangeState();
		

		// Each distance and thickness event is tied to one axis; it is applied only by the editor
		// with the matching key and only when its change state is false.
		if ( id == 13 ) { // axial distance changed
			if ( axialModule() && !changeOn ) {
				SliceControllerPan sc = (SliceControllerPan)event.getSource();
				double distance = sc.getAxialDistance();
				
				// Skipped when 0.1 times the stored tenths equals the controller value exactly as
				// doubles; updateDistanceSlider compares again after rounding.
				if ( ( 0.1 * m_Distance ) != distance ) {
					updateDistanceSlider( distance );
				}
			}
		}
		else if ( id == 15 ) { // sagittal distance changed
			if ( sagittalModule() && !changeOn ) {
				SliceControllerPan sc = (SliceControllerPan)event.getSource();
				double distance = sc.getSagittalDistance();
				
				if ( ( 0.1 * m_Distance ) != distance ) {
					updateDistanceSlider( distance );
				}
			}
		}
		else if ( id == 8 ) { // sagittal thickness changed
			if ( sagittalModule() && !changeOn ) {

				SliceControllerPan sc = (SliceControllerPan)event.getSource();
				double thickness = sc.getSagittalThickness();
				
				if ( ( 0.1 * m_Thickness ) != thickness ) {
					updateThicknessSlider( thickness );
				}
			}
		}
		else if ( id == 7 ) { // axial thickness changed
			if ( axialModule() && !changeOn ) {
				
				SliceControllerPan sc = (SliceControllerPan)event.getSource();
				// The axial thickness getter takes this editor's key, unlike the sagittal one.
				double thickness = sc.getAxialThickness( m_ModuleKey );

				if ( ( 0.1 * m_Thickness ) != thickness ) {
					updateThicknessSlider( thickness );
				}
			}
		}
		else if ( id == 12 ) { // thickness set
			// Applies to any key, reading the thickness stored for it.
			SliceControllerPan sc = (SliceControllerPan)event.getSource();
			updateThicknessSlider(sc.getThickness( m_ModuleKey ));
		}
		else if ( id == 18 ) { // pixel size set
			SliceControllerPan sc = (SliceControllerPan)event.getSource();
			m_PixelSize = sc.getPixelSize();

			if ( axialModule() ) {
				updateDistanceSlider(sc.getAxialDistance());
				updateThicknessSlider(sc.getAxialThickness( m_ModuleKey ));
			}
			else if ( sagittalModule() ) {
				updateDistanceSlider(sc.getSagittalDistance());
				updateThicknessSlider(sc.getSagittalThickness());
			}
		}
	}
	
	/**
	 * @return true if this editor belongs to the axial module
	 */
	private boolean axialModule() {
		// The key is matched by its last character and the constructor calls this, so moduleKey
		// must not be null.
		if ( m_ModuleKey.endsWith("A") ) {
			return true;
		}
		
		return false;
	}

	/**
	 * @return true if this editor belongs to the sagittal module
	 */
	private boolean sagittalModule() {
		if ( m_ModuleKey.endsWith("S") ) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Updates the distance slider without notifying its listener.
	 * @param value distance in mm
	 */
	private void updateDistanceSlider( double value ) {
		
		// Rounds to the nearest tenth and floors at the pixel-size minimum before comparing: 0.1
		// mm with pixel size 0.16 becomes 2, and a stored 2 turns the call into a no-op.
		int distance = (int)((value * 10.0 ) + 0.5 );
		int min = (int)( (m_PixelSize * 10.0 ) + 0.5 );
		if ( distance < min ) distance = min;
		
		if ( m_Distance != distance ) {
			m_Distance = distance;
			// Removing the listener keeps the setValue below from calling adjustDistance back on
			// the controller.
			m_DistanceSlider.removeChangeListener(m_DistanceSliderListener);
			m_DistanceSlider.setMinimum( min );
			// The slider receives the unfloored rounded value; JSlider's default model raises
			// values below the new minimum up to it.
			m_DistanceSlider.setValue( (int)((value * 10.0 ) + 0.5 ) );
			m_DistanceSlider.setExtent(1);
			// The label shows the passed value, not the clamped position.
			m_DistanceValueLb.setText( StrTools.getSmallString( m_ValueFormat.format( value ) ) );
			m_DistanceSlider.addChangeListener(m_DistanceSliderListener);
		}
	}
	
	/**
	 * Updates the thickness slider without notifying its listener.
	 * @param value thickness in mm
	 */
	private void updateThicknessSlider( double value ) {
		

		int thickness = (int)((value * 10.0 ) + 0.5 );
		int minimum = (int)( (m_PixelSize * 10.0 ) + 0.5 );
		// Clamped before comparing, so a request below the minimum puts the slider at the minimum
		// while the label shows the requested value.
		if ( thickness <  minimum ) thickness = minimum;
		
		if ( m_Thickness != thickness ) {
			m_Thickness = thickness;
			
			m_ThicknessSlider.removeChangeListener(m_ThicknessSliderListener);
			m_ThicknessSlider.setMinimum( minimum );

			m_ThicknessSlider.setValue( thickness );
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
		// The initial minimum is truncated (0.16 gives 1), the maximum is 121 and the start is 50,
		// i.e. 5.0 mm; updateDistanceSlider later recomputes the minimum with rounding.
		m_DistanceSlider = new JSlider( SwingConstants.VERTICAL, (int)(m_PixelSize * 10.0 ), 121, 50);
		JLabel distIconlabel = new JLabel( m_DistIcon );
		distIconlabel.setAlignmentX( 0.5f );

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
		
		// Forwards every drag step with the slider's adjusting flag; unlike the thickness listener
		// it leaves m_Distance unchanged.
		m_DistanceSliderListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {

				double distance = 0.1 * m_DistanceSlider.getValue();
				m_DistanceValueLb.setText( StrTools.getSmallString( m_ValueFormat.format( distance ) ) );
				m_Controller.adjustDistance( distance, m_DistanceSlider.getValueIsAdjusting(), m_ModuleKey );
				if ( !m_DistanceSlider.getValueIsAdjusting() ) {
				}
			}
		};
		
		m_DistanceSlider.addChangeListener(m_DistanceSliderListener);
		// Each wheel notch moves one tenth: positive rotation lowers the value, negative raises
		// it, zero leaves it. m_Distance records the position before the step.
		m_DistanceSlider.addMouseWheelListener( new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent mwe) {

				m_Distance = m_DistanceSlider.getValue();
				
				int value = m_Distance;
				if (mwe.getWheelRotation() > 0 ) {
					value--;
				}else if (mwe.getWheelRotation() < 0  ) {
					value++;
				}
				
				double distance = 0.1 * value;
				
				m_DistanceValueLb.setText( StrTools.getSmallString( m_ValueFormat.format( distance ) ) );
				// When the position changes, setValue fires the attached change listener, which
				// forwards the value with the current adjusting flag; the call after it forwards
				// the value again with adjusting false.
				m_DistanceSlider.setValue( value );
				m_Controller.adjustDistance( distance, false, m_ModuleKey );
			}
		} );
		
		JPanel thickPanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
		thickPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		
		// The label starts at four times the pixel size (0.16 gives "06.4") until the first
		// thickness update.
		m_ThicknessValueLb = new JLabel( StrTools.getSmallString( m_ValueFormat.format( (m_PixelSize * 40.0 ) ) ) );
		// Range 1 to 50 tenths, starting at 16, i.e. 1.6 mm.
		m_ThicknessSlider = new JSlider( SwingConstants.VERTICAL, 1, 50, 16 );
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
		
		// Same one-tenth wheel step as the distance slider, but m_Thickness records the position
		// after the step.
		m_ThicknessSlider.addMouseWheelListener( new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent mwe) {
				
				int value = m_ThicknessSlider.getValue();
				if (mwe.getWheelRotation() > 0 ) {
					value--;
				}else if (mwe.getWheelRotation() < 0  ) {
					value++;
				}
				
				double thickness = 0.1 * value;
				
				m_Thickness = value;
				m_ThicknessValueLb.setText( StrTools.getSmallString( m_ValueFormat.format( thickness ) ) );
				// Fires the thickness listener when the position changes, then adjustThickness is
				// called once more with adjusting false.
				m_ThicknessSlider.setValue( value );
				m_Controller.adjustThickness( thickness, false, m_ModuleKey );
			}
		} );

		JPanel panel = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
		panel.setBackground( new Color( 151, 168, 203 ) );
		
		panel.add( distPanel );
		panel.add( thickPanel );
		
		// The two slider columns sit side by side inside m_BasePanel, which getPanel returns.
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
