/*
 * Builds a row of three vertical sliders that edit a panoramic section's distance, width and
 * thickness in millimetres, and passes each edit to a PlanActionController. Every slider holds
 * tenths of a millimetre. Drags and mouse-wheel notches on the distance and width sliders call
 * adjustSection with both current values, while the thickness slider calls adjustThickness with
 * the module key. In the other direction the class receives slice change events and writes the
 * controller's section values back into the sliders, detaching each slider's own change listener
 * meanwhile so the refresh is not sent back as an edit. The pixel size taken from those events
 * sets the sliders' lower bounds, and getPanel hands out the assembled panel.
 */
package torrotor.implant;

import java.awt.Color;
import java.awt.Component;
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
import torrotor.panoramic.SliceControllerPan;
import torrotor.res.ResImg3D;

import ralradex.tools.StrTools;

/**
 * Editor panel with sliders for section distance, section width and thickness.
 */
public class SectionSliceEditor
	implements	SliceChangeListener
{
	/*==========================================================================*
	 | PRIVATE MEMBERS
	 *==========================================================================*/
	// UIs
	private JSlider		m_SecDistanceSlider;
	private JSlider		m_ThicknessSlider;
	private JLabel		m_ThicknessValueLb;
	private JSlider		m_SecWidthSlider;
	/**
	 * Value labels show the slider value divided by ten, formatted through m_ValueFormat, so 5.0
	 * mm reads as 05.0.
	 */
	private JLabel		m_SecDistanceValueLb;
	private JLabel		m_SecWidthValueLb;
	
    // Listeners
    private ChangeListener m_SecDistanceSliderListener;
    /**
     * Listeners are kept in fields so the update methods can detach and reattach the exact same
     * instances around programmatic slider changes.
     */
    private ChangeListener m_ThicknessSliderListener;
    private ChangeListener m_WidthSliderListener;

    // Controller
    private PlanActionController m_Controller;

	// Misc.
    private boolean m_InitialSectionState = true;
    /**
     * Millimetres per pixel, replaced by each panoramic update event; it feeds the slider minimums
     * and the initial distance and thickness labels.
     */
    private double m_PixelSize = 0.16;		// mm
    /**
     * The pattern gives at least two integer digits and one decimal, so 0.16 is shown as 00.2.
     */
    private DecimalFormat m_ValueFormat;

	// The panel
	private final JPanel m_BasePanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
	/**
	 * Only passed on to adjustThickness; the section calls carry no key.
	 */
	private String m_ModuleKey;
	private double m_Thickness;					// mm
	/**
	 * Precomputed factor for the width slider maximum in updateWidthSlider.
	 */
	private double m_Sqrt2 = Math.sqrt( 2.0 );
	/**
	 * Initial width slider maximum in millimetres; the first section update replaces it with a
	 * value derived from the data range.
	 */
	private double m_MaxWidth;					// mm
	
	
	/*==========================================================================*
	 | PUBLIC CONSTRUCTORS
	 *==========================================================================*/
	public SectionSliceEditor( PlanActionController controller, String moduleKey, double maxWidth )
	{
		// Registration happens only when a controller is given; with null the sliders still move
		// and relabel, but nothing is sent or received.
		m_Controller = controller;
		if( m_Controller != null ) {
			m_Controller.addSliceChangeListener( this );
		}
		m_ModuleKey = moduleKey;
		m_MaxWidth = maxWidth;
		// The format must exist before createPanel, which uses it for every initial label.
		m_ValueFormat = new DecimalFormat( "00.0" );
		createPanel();
	}

    public void sliceChangePerformed( SliceChangeEvent event )
    {
        // Only two event ids are acted on and all others are ignored; both branches cast the
        // source to SliceControllerPan, so events with these ids must come from one.
        int id = event.getID();
        if( id == 4 ) {
            // Section information has been updated
            SliceControllerPan controller = ( SliceControllerPan ) event.getSource();
            double distance = controller.getSectionDistance();
            updateDistanceSlider( distance );
            // The width maximum depends on both getDataRangeMax and the pixel size stored by the
            // other branch.
            updateWidthSlider( controller.getSectionWidth(), controller.getDataRangeMax() );
            updateThicknessSlider( controller.getSectionThickness() );
        } else if( id == 18 ) {
            // Panoramic information has been updated
            SliceControllerPan controller = ( SliceControllerPan ) event.getSource();
            // Stored only: the new minimums take effect at the next section update, not now.
            m_PixelSize = controller.getPixelSize();
        }
    }

    /**
     * Converts millimetres to tenths with half-up rounding: 2.34 mm gives (int)(23.4 + 0.5) = 23.
     * The minimum becomes the pixel size in tenths, 0.16 mm giving 2. With an extent of 1, the
     * model keeps value plus extent within the maximum, so the value stops one step below it.
     */
    private void updateDistanceSlider( double value )
    {
        // Detaching first matters because setMinimum and setValue fire change events; with the
        // listener attached, the refresh would go back to the controller as a user edit.
        m_SecDistanceSlider.removeChangeListener( m_SecDistanceSliderListener );
        m_SecDistanceSlider.setMinimum( ( int ) ( m_PixelSize * 10 + 0.5 ) );
        m_SecDistanceSlider.setValue( ( int ) ( value * 10 + 0.5 ) );
        m_SecDistanceSlider.setExtent( 1 );
        m_SecDistanceValueLb.setText( StrTools.getSmallString( m_ValueFormat.format( value ) ) );
        m_SecDistanceSlider.addChangeListener( m_SecDistanceSliderListener );
    }

    /**
     * Same scheme as the distance slider but without setExtent, so the thickness can reach the
     * maximum of 50 tenths set in createPanel.
     */
    private void updateThicknessSlider( double value )
    {
        m_ThicknessSlider.removeChangeListener( m_ThicknessSliderListener );
        m_ThicknessSlider.setMinimum( ( int ) ( m_PixelSize * 10 + 0.5 ) );
        m_ThicknessSlider.setValue( ( int ) ( value * 10 + 0.5 ) );
        m_ThicknessValueLb.setText( StrTools.getSmallString( m_ValueFormat.format( value ) ) );
        m_ThicknessSlider.addChangeListener( m_ThicknessSliderListener );
    }
        
    /**
     * The width minimum is ten pixels, not one: 0.16 mm gives (int)(16 + 0.5) = 16, i.e. 1.6 mm.
     * The maximum is dataWidth times pixel size times the square root of two, in tenths: dataWidth
     * 500 at 0.16 mm gives (int)(1131.37 + 0.5) = 1131, i.e. 113.1 mm.
     */
    private void updateWidthSlider( double value, double dataWidth )
    {
        m_SecWidthSlider.removeChangeListener( m_WidthSliderListener );
        m_SecWidthSlider.setMinimum( ( int ) ( m_PixelSize * 100 + 0.5 ) );
        // The maximum is set before the value, so a width above the old maximum is not clamped
        // down by the model.
        m_SecWidthSlider.setMaximum( ( int ) ( m_PixelSize * dataWidth * m_Sqrt2 * 10 + 0.5 ) );
        m_SecWidthSlider.setValue( ( int ) ( value * 10 + 0.5 ) );
        m_SecWidthSlider.setExtent( 1 );
        m_SecWidthValueLb.setText( StrTools.getSmallString( m_ValueFormat.format( value ) ) );
        m_SecWidthSlider.addChangeListener( m_WidthSliderListener );
    }
    
	/**
	 * Visibility flag that is passed to showAllSections once a width change ends; setting it has
	 * no effect on its own.
	 */
	public void setInitialSectionState( boolean selected )
	{
		m_InitialSectionState = selected;
	}

	
	/*==========================================================================*
	 | PRIVATE METHODS
	 *==========================================================================*/
	private void createPanel()
	{
        ////////////////////////////////////////////////////////////
        // 1. Section distance adjustment for panoramic
        ////////////////////////////////////////////////////////////

        // Panel
        final JPanel distPanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
        
        distPanel.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );
        distPanel.setOpaque( false );

        // Slider
        m_SecDistanceValueLb = new JLabel( StrTools.getSmallString( m_ValueFormat.format( m_PixelSize ) ) );
        // Range 1 to 121 tenths, starting at 50, i.e. 5.0 mm; the first section update replaces
        // the minimum and the value.
        m_SecDistanceSlider = new JSlider( JSlider.VERTICAL, 1, 121, 50 );
        ImageIcon distIcon = ResImg3D.loadIcon( "i_edit_sec_dist.png" );
        JLabel distIconlabel = new JLabel( distIcon );
        distIconlabel.setAlignmentX( Component.CENTER_ALIGNMENT );

        // Small Y mode halves the slider height to 45 instead of 90; the other two sliders follow
        // the same rule.
        if( UITools.isInSmallYMode() )
        	LayoutTools.setComponentSize( m_SecDistanceSlider, 20, 45 );
        else
        	LayoutTools.setComponentSize( m_SecDistanceSlider, 20, 90 );
        
        m_SecDistanceSlider.setAlignmentX( Component.CENTER_ALIGNMENT );
        m_SecDistanceSlider.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );
        m_SecDistanceValueLb.setAlignmentX( Component.CENTER_ALIGNMENT );
        m_SecDistanceValueLb.setHorizontalAlignment( SwingConstants.CENTER );

        distPanel.add( m_SecDistanceValueLb );
        JLabel mmLabel = new JLabel( "mm" );
        mmLabel.setFont( mmLabel.getFont().deriveFont( 8.0f ) );
        mmLabel.setAlignmentX( Component.CENTER_ALIGNMENT );
        distPanel.add( mmLabel );
        distPanel.add( m_SecDistanceSlider );
        distPanel.add( distIconlabel );

        //-----------------------------------------------
        // Section slice up/down
        //-----------------------------------------------
        m_SecDistanceSliderListener = new ChangeListener() 
        {
            public void stateChanged( ChangeEvent e )
            {
                // Both values are read from the sliders, so a distance change also resends the
                // current width.
                double width = 0.1 * m_SecWidthSlider.getValue();
                double distance = 0.1 * m_SecDistanceSlider.getValue();
                m_SecDistanceValueLb.setText( StrTools.getSmallString( m_ValueFormat.format( distance ) ) );
                // getValueIsAdjusting is true during a drag and false on release or keyboard
                // steps, letting the controller tell interim from final positions.
                if( m_Controller != null ) {
                    m_Controller.adjustSection(
                        distance,
                        width,
                        m_SecDistanceSlider.getValueIsAdjusting()
                    );
                }
            }
        };
        m_SecDistanceSlider.addChangeListener( m_SecDistanceSliderListener );

        //-----------------------------------------------
        // Mouse wheeling for section slice up/down
        //-----------------------------------------------
        m_SecDistanceSlider.addMouseWheelListener( new MouseWheelListener() 
        {
            // Each event moves one step of 0.1 mm however many notches it carries; positive
            // rotation lowers the value. Because the change listener stays attached, setValue
            // below also runs it, which calls adjustSection before the call at the end does.
            public void mouseWheelMoved( MouseWheelEvent mwe )
            {
                int value = m_SecDistanceSlider.getValue();
                if( mwe.getWheelRotation() > 0 ) {
                    value--;
                } else if( mwe.getWheelRotation() < 0 ) {
                    value++;
                }
                double distance = 0.1 * value;
                double width = 0.1 * m_SecWidthSlider.getValue();
                // With zero rotation the value is unchanged, setValue fires no event, and only the
                // call below reaches the controller.
                m_SecDistanceSlider.setValue( value );
                m_SecDistanceValueLb.setText( StrTools.getSmallString( m_ValueFormat.format( distance ) ) );
                if( m_Controller != null ) {
                    m_Controller.adjustSection(
                        distance,
                        width,
                        false
                    );
                }
            }
        } );

        
        ////////////////////////////////////////////////////////////
        // 2. Thickness adjustment
        ////////////////////////////////////////////////////////////

        // Panel
        final JPanel thickPanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
        
        thickPanel.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );

        // Slider
        m_ThicknessValueLb = new JLabel( StrTools.getSmallString( m_ValueFormat.format( m_PixelSize * 40 ) ) );
        // Range 1 to 50 tenths, i.e. 0.1 to 5.0 mm, starting at 0.9 mm.
        m_ThicknessSlider = new JSlider( JSlider.VERTICAL, 1, 50, 9 );
        ImageIcon thicknessIcon = ResImg3D.loadIcon( "i_edit_layer_thickness_red.png" );
        JLabel thickIconlabel = new JLabel( thicknessIcon );
        thickIconlabel.setAlignmentX( Component.CENTER_ALIGNMENT );

        if( UITools.isInSmallYMode() )
        	LayoutTools.setComponentSize( m_ThicknessSlider, 20, 45 );
        else
        	LayoutTools.setComponentSize( m_ThicknessSlider, 20, 90 );
        
        m_ThicknessSlider.setAlignmentX( Component.CENTER_ALIGNMENT );
        m_ThicknessSlider.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );
        m_ThicknessValueLb.setAlignmentX( Component.CENTER_ALIGNMENT );
        m_ThicknessValueLb.setHorizontalAlignment( SwingConstants.CENTER );

        thickPanel.add( m_ThicknessValueLb );
        JLabel thickMmLabel = new JLabel( "mm" );
        // The font is derived from the distance unit label, so all three unit labels share the
        // 8-point size.
        thickMmLabel.setFont( mmLabel.getFont().deriveFont( 8.0f ) );
        thickMmLabel.setAlignmentX( Component.CENTER_ALIGNMENT );
        thickPanel.add( thickMmLabel );
        thickPanel.add( m_ThicknessSlider );
        thickPanel.add( thickIconlabel );
		
        //-----------------------------------------------
        // Thickness slice up/down
        //-----------------------------------------------
        m_ThicknessSliderListener = new ChangeListener() 
        {
            public void stateChanged( ChangeEvent e )
            {
                // Thickness is sent alone, with the module key, independent of distance and width.
                double thickness = 0.1 * m_ThicknessSlider.getValue();
                m_ThicknessValueLb.setText( StrTools.getSmallString( m_ValueFormat.format( thickness ) ) );
                if( m_Controller != null ) {
                    m_Controller.adjustThickness(
                        thickness,
                        m_ThicknessSlider.getValueIsAdjusting(),
                        m_ModuleKey
                    );
                }
            }
        };
        m_ThicknessSlider.addChangeListener( m_ThicknessSliderListener );
        
        //-----------------------------------------------
        // Mouse wheeling for thickness slice up/down
        //-----------------------------------------------
        m_ThicknessSlider.addMouseWheelListener( new MouseWheelListener() 
        {
            public void mouseWheelMoved( MouseWheelEvent mwe )
            {
                int value = m_ThicknessSlider.getValue();
                if( mwe.getWheelRotation() > 0 ) {
                    value--;
                } else if( mwe.getWheelRotation() < 0 ) {
                    value++;
                }
                double thickness = 0.1 * value;
                // As with distance, setValue runs the attached thickness listener, so
                // adjustThickness can be called twice for one notch.
                m_ThicknessSlider.setValue( value );
                m_ThicknessValueLb.setText( StrTools.getSmallString( m_ValueFormat.format( thickness ) ) );
                if( m_Controller != null ) {
                    m_Controller.adjustThickness(
                        thickness,
                        false,
                        m_ModuleKey
                    );
                }
            }
        } );
        

        ////////////////////////////////////////////////////////////
        // 3. Section width adjustment for panoramic
        ////////////////////////////////////////////////////////////

        // Panel
        final JPanel widthPanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
        
        widthPanel.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );

        // Slider
        m_SecWidthValueLb = new JLabel( StrTools.getSmallString( m_ValueFormat.format( 16L ) ) );
        // For example, maxWidth 40.0 gives 400. The JSlider constructor rejects a starting value
        // of 160 outside 1..max with IllegalArgumentException, so maxWidth must be at least 16.0
        // mm.
        int max = ( int ) ( m_MaxWidth * 10 + 0.5 );
        m_SecWidthSlider = new JSlider( JSlider.VERTICAL, 1, max, 160 );
        ImageIcon widthIcon = ResImg3D.loadIcon( "i_edit_sec_width.png" );
        JLabel widthIconlabel = new JLabel( widthIcon );
        widthIconlabel.setAlignmentX( Component.CENTER_ALIGNMENT );
        
        if( UITools.isInSmallYMode() )
        	LayoutTools.setComponentSize( m_SecWidthSlider, 20, 45 );
        else
        	LayoutTools.setComponentSize( m_SecWidthSlider, 20, 90 );
        
        m_SecWidthSlider.setAlignmentX( Component.CENTER_ALIGNMENT );
        m_SecWidthSlider.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );
        m_SecWidthValueLb.setAlignmentX( Component.CENTER_ALIGNMENT );
        m_SecWidthValueLb.setHorizontalAlignment( SwingConstants.CENTER );

        widthPanel.add( m_SecWidthValueLb );
        JLabel widthMmLabel = new JLabel( "mm" );
        widthMmLabel.setFont( mmLabel.getFont().deriveFont( 8.0f ) );
        widthMmLabel.setAlignmentX( Component.CENTER_ALIGNMENT );
        widthPanel.add( widthMmLabel );
        widthPanel.add( m_SecWidthSlider );
        widthPanel.add( widthIconlabel );

        //-----------------------------------------------
        // Section width up/down
        //-----------------------------------------------
        m_WidthSliderListener = new ChangeListener() 
        {
            public void stateChanged( ChangeEvent e )
            {
                double distance = 0.1 * m_SecDistanceSlider.getValue();
                double width = 0.1 * m_SecWidthSlider.getValue();
                m_SecWidthValueLb.setText( StrTools.getSmallString( m_ValueFormat.format( width ) ) );

		        // All sections are shown before every adjustSection, and the stored state is
		        // restored only when the drag ends, so all sections stay visible throughout a
		        // drag.
		        if( m_Controller != null ) {
		            // Show all sections while the width is being adjusted
		            m_Controller.showAllSections( true );
		            
		            m_Controller.adjustSection(
		                distance,
		                width,
		                m_SecWidthSlider.getValueIsAdjusting()
		            );
		            if( !m_SecWidthSlider.getValueIsAdjusting() ) {
		                m_Controller.showAllSections( m_InitialSectionState );
		            }
		        }
            }
        };
        m_SecWidthSlider.addChangeListener( m_WidthSliderListener );

        //-----------------------------------------------
        // Mouse wheeling for section width up/down
        //-----------------------------------------------
        m_SecWidthSlider.addMouseWheelListener( new MouseWheelListener() 
        {
            public void mouseWheelMoved( MouseWheelEvent mwe )
            {
                int value = m_SecWidthSlider.getValue();
                if( mwe.getWheelRotation() > 0 ) {
                    value--;
                } else if( mwe.getWheelRotation() < 0 ) {
                    value++;
                }
                double width = 0.1 * value;
                double distance = 0.1 * m_SecDistanceSlider.getValue();
                m_SecWidthValueLb.setText( StrTools.getSmallString( m_ValueFormat.format( width ) ) );
                // setValue runs the width listener, which itself toggles section visibility and
                // calls adjustSection before the calls below repeat it.
                m_SecWidthSlider.setValue( value );

		        if( m_Controller != null ) {
		            m_Controller.showAllSections( true );
		            
		            m_Controller.adjustSection(
		                distance,
		                width,
		                false
		            );
		            // A wheel step has no adjusting phase, so the stored visibility is restored at
		            // once.
		            m_Controller.showAllSections( m_InitialSectionState );
		        }
            }
        } );

        
        // Left to right the order is distance, width, thickness, unlike the creation order above.
        final JPanel panel = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
        
        panel.setBackground( new Color( 151, 168, 203 ) );
        panel.add( distPanel );
        panel.add( widthPanel );
        panel.add( thickPanel );
        m_BasePanel.add( panel );
        m_BasePanel.setBackground( new Color( 151, 168, 203 ) );
        m_BasePanel.setAlignmentX( Component.CENTER_ALIGNMENT );
	}
	
	
	/*==========================================================================*
	 | PUBLIC METHODS
	 *==========================================================================*/
	public JPanel getPanel()
	{
		// Returns the same instance on every call; the caller is responsible for placing it in a
		// container.
		return m_BasePanel;
	}
}
