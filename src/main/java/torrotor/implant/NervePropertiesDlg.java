package torrotor.implant;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.ui.ColorChooserDlg;
import belsatec.ui.IColorReceiver;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.panoramic.SplineModel;
import torrotor.res.ResImg3D;

/**
 * Implements a dialog showing/modifying parameters of the currently active nerve.
 */
public final class NervePropertiesDlg extends RxDialog 
		implements ModelChangeListener, IColorReceiver {
	
	Frame m_DialogOwner; 			// the container that creates, opens and closes the dialog
	
	private SplineModel m_CurrentNerve;
	
	private JPanel m_NamePanel;
	private JTextField m_NameField;
		
	private JTextField m_ColorField;
	private JSlider m_DiameterSlider;
	
	private JToggleButton m_ColorButton;
	private JLabel m_DiameterValueLb;
			
	private ChangeListener m_SliderListener;
	
	/**
	 * Used to call API change methods and to register as a listener for API change events.
	 */
	private PlanActionController m_Controller;
	
	/**
	 * The default pixel size only feeds the initial diameter label. It is replaced when the nerve
	 * list changes.
	 */
	private double m_PixelSize = .16;
	private Color m_DefaultColor;
	private float m_DefaultDiameter;
	
	/** Formats the diameter value */
	private DecimalFormat m_ValueFormat;
	
	ColorChooserDlg m_ColorDlg;
	
	JToggleButton m_Source;
	
	/**
	 * Creates a dialog which displays the properties of the currently active nerve:
	 * its name, its color and a JSlider to edit its diameter.
	 * @param dialogOwner the dialog's container
	 * @param source	the JToggleButton triggering the opening of the dialog. Allows the dialog
	 * 					to fix its position with at a set offset from the trigger button.
	 * @param controller	the dialog's controller
	 */
	public NervePropertiesDlg(Frame dialogOwner, Component source, PlanActionController controller) {
		super(dialogOwner, ResImg3D.L_NERVE_PROPERTIES, false, true);
		m_DialogOwner = dialogOwner;
		m_Source = (JToggleButton)source;
		m_Controller = controller;
		m_Controller.addModelChangeListener(this);
		
		// Diameters are shown with two integer and two fraction digits, for example 1.5 becomes
		// "01.50".
		m_ValueFormat = new DecimalFormat("00.00");
				
		createPanel();
		
		m_NameField.setText(ResImg3D.L_DEFAULT);
        m_NameField.setEnabled(false);
		
		// set dialog position
		if( dialogOwner != null ){
			setLocationRelativeTo(dialogOwner);
		}else if( source != null ){
			Point pt = new Point(source.getLocationOnScreen());
			pt.y += getHeight()/2; // show under the source
			setLocation( pt );
		}
	}
	
	/**
	 * Does nothing, no helpfile.
	 */
	protected int getHelpCode() { return 0; }
	
    /**
     * Closes an open color chooser, sets the entered name with PlanController 
     * and closes the dialog.
     */
	protected void onOK() {
		// An open color chooser is concluded and closed before this dialog goes away, so it is not
		// left orphaned.
		if( m_ColorButton.isSelected() ){
			m_ColorDlg.conclude();
			m_ColorDlg.dispose();
			m_ColorButton.setSelected( false );
		}
		// The name is stored only when a nerve is current. The default entry cannot be renamed.
		if (m_CurrentNerve != null) m_Controller.setName(m_NameField.getText());
        m_Source.setSelected(false);
		dispose();
	}

    /**
     * Closes an open color chooser and closes the dialog without setting the name.
     */
	protected void onCancel(){
		if( m_ColorButton.isSelected() ){
			m_ColorDlg.conclude();
			m_ColorDlg.dispose();
			m_ColorButton.setSelected( false );
		}	
		m_Source.setSelected(false);
		dispose();
	}
    
	/**
	 * Got a new color from the color dialog. Sets it to the field next to the button and 
     * forwards the color to the PlanController.
	 */
	public void setColor( Color color ) {
		m_ColorField.setBackground(color);
		String name = null;
		// When no nerve is current, the default diameter is sent along with a null name.
		float diameter = 0.0f;
		if(m_CurrentNerve != null) {
			diameter = m_CurrentNerve.getDiameter();
			name = m_NameField.getText();
		} else {
			diameter = m_DefaultDiameter;
		}
		m_Controller.updateNerve(diameter, name, color);
	}
	
	/**
	 * Updates the shown values when the current nerve, the current zone or the nerve list changes.
	 * @param event event containing information on the change that occurred as well as what changed.
	 */
	public void modelChangePerformed(ModelChangeEvent event) {	
		int id = event.getID();
		// 7: current nerve changed, 4: current zone changed
		if((id == 7) || (id == 4)) {
			PlanController plan = (PlanController)event.getSource();
					
			m_CurrentNerve = plan.getCurrentNerve();
			setValues();
	        
		} else if(id == 6) {
			// nerve list changed
	        PlanController plan = (PlanController)event.getSource();
	        // Pixel size and the default color and diameter are refreshed only on list changes.
	        // Until the first such event, m_DefaultColor is null.
	        m_PixelSize = plan.getPixelSize();
			m_DefaultColor = plan.getDefaultNerveColor();
			m_DefaultDiameter = plan.getDefaultNerveDiameter();
			
			m_CurrentNerve = plan.getCurrentNerve();
			setValues();
	    } 
	}
	
	/**
	 * Shows the name, color and diameter of the current nerve, or the default values
	 * when there is no current nerve.
	 */
	public void setValues() {
		if(m_CurrentNerve == null) {
			m_NameField.setText(ResImg3D.L_DEFAULT);
	        m_NameField.setEnabled(false);
			m_ColorField.setBackground(m_DefaultColor);
			// The slider is set without firing its listener, so showing values does not write them
			// back to the model.
			updateDiameterSlider(m_DefaultDiameter);
		} else {
			m_NameField.setEnabled(true);
			m_NameField.setText(m_CurrentNerve.getName());
			m_ColorField.setBackground(m_CurrentNerve.getColor());
			this.updateDiameterSlider(m_CurrentNerve.getDiameter());
			
		}
	}
        
    /**
     * Creates the visual components of the dialog.
     */
	private void createPanel() {
		Container contentPane = this.getContentPane();
	
		// The window close box does nothing. The dialog closes only through OK or Close, which
		// also reset the source button.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		
		// build base panel
		JPanel basePanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
		
        // create the name selection field
        JLabel nameLabel = new JLabel(ResImg.L_NAME + ": ");
        nameLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        basePanel.add(PanelFactory.createSeparatorY());
        m_NamePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        m_NameField = new JTextField();
        m_NamePanel.add(nameLabel);
        m_NamePanel.add(PanelFactory.createFillerX());
        m_NamePanel.add(m_NameField);
        basePanel.add(m_NamePanel);
        
		basePanel.add(PanelFactory.createSeparatorY());
		
		// create the color selection field
		JLabel colorLabel = new JLabel( ResImg.L_COLOR+": " );
		m_ColorField = new JTextField();
		m_ColorField.setEditable(false);
		
		// create the color selection button
		ImageIcon icon = ResImg.loadIcon( "i_choose_color.png" );
		ImageIcon selectedIcon = ResImg.loadIcon( "i_choose_color_s.png" );
		m_ColorButton = new JToggleButton();
		m_ColorButton.setIcon(icon);
		m_ColorButton.setSelectedIcon(selectedIcon);
		m_ColorButton.setPressedIcon(selectedIcon);
		m_ColorButton.setRolloverIcon(selectedIcon);
		m_ColorButton.setRolloverSelectedIcon(selectedIcon);
		Image image = icon.getImage();
		// The button is sized exactly to the icon image. The width and height are read with a null
		// observer, so the image must already be loaded.
		int w = image.getWidth(null);
		int h = image.getHeight(null);
		m_ColorButton.setMinimumSize(new Dimension(w, h));
		m_ColorButton.setPreferredSize(new Dimension(w, h));
		m_ColorButton.setMaximumSize(new Dimension(w, h));
		m_ColorButton.setToolTipText(ResImg.L_CHOOSE_COLOR);
		m_ColorButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
		m_ColorButton.addActionListener(
			new ActionListener() {
				
				public void actionPerformed(ActionEvent e) {
					
					// The color chooser is created lazily on first use and then reused.
					if(m_ColorDlg == null) {
						m_ColorDlg = new ColorChooserDlg(m_DialogOwner, NervePropertiesDlg.this, m_ColorButton);	
					}
					
					m_ColorDlg.setVisible( true );
					
				}// actionPerformed
			}
		);// addActionListener
		
		// pack color panel
		JPanel colorPanel = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
		colorPanel.add( colorLabel );
		colorPanel.add( PanelFactory.createFillerX() );
		colorPanel.add( m_ColorField );
		colorPanel.add( PanelFactory.createFillerX() );
		colorPanel.add( m_ColorButton );
		basePanel.add( colorPanel );
		
		
		// create the diameter slider
		JLabel diameterLabel = new JLabel( ResImg.L_DIAMETER+": " );
		diameterLabel.setAlignmentX( Component.LEFT_ALIGNMENT );
		basePanel.add(PanelFactory.createSeparatorY());
		m_DiameterValueLb = new JLabel(m_ValueFormat.format(m_PixelSize * 6) + " mm");
		m_DiameterValueLb.setAlignmentX(Component.LEFT_ALIGNMENT);
		// The slider counts hundredths of a millimetre, from 1 to 500, which is 0.01 to 5.00 mm.
		// Its start value of 100 shows as 1.00 mm.
		m_DiameterSlider = new JSlider( JSlider.HORIZONTAL, 1, 500, 100 );
		m_DiameterSlider.setAlignmentX( Component.LEFT_ALIGNMENT );
		
		// handle diameter slider changes
		m_SliderListener = new ChangeListener() {
			
			public void stateChanged( ChangeEvent e )
			{
				// get new diameter
				float diameter = (float)m_DiameterSlider.getValue();
				// For example, a slider value of 250 gives 2.50 mm, which is sent to the
				// controller.
				float pixelValue = diameter / 100f;
				m_DiameterValueLb.setText(m_ValueFormat.format(pixelValue) + " mm");

				// notify the model
				String name = null;
				Color color;
				if(m_CurrentNerve != null) {
					color = m_CurrentNerve.getColor();
                    name = m_NameField.getText();
				} else {
					color = m_DefaultColor;
                    // With no current nerve an empty name is sent, whereas setColor sends null in
                    // the same case.
                    name = "";
				}
				m_Controller.updateNerve(pixelValue, name, color);
					
			}// stateChanged
		};
		m_DiameterSlider.addChangeListener( m_SliderListener );
		
		// pack both diameter gadgets
		JPanel diameterPanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
		JPanel valuePanel = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
		valuePanel.add(diameterLabel);
		valuePanel.add(PanelFactory.createFillerX());
		valuePanel.add(m_DiameterValueLb);
		diameterPanel.add(valuePanel);
		diameterPanel.add(PanelFactory.createSeparatorY());
		diameterPanel.add(m_DiameterSlider);
		basePanel.add(diameterPanel);
		
    	contentPane.add(basePanel);
    	addOkCancelPanel();
		m_ButtonCancel.setText(ResImg.L_CLOSE);
    	pack();
		
    	// widen the dialog so that the whole title fits
		String title = this.getTitle();
		Graphics g = contentPane.getGraphics();
		FontMetrics fm = g.getFontMetrics();
		Rectangle2D r2d = fm.getStringBounds(title, g);
		// This reuses w, which earlier held the icon width. From here on it holds the title width
		// plus 28 pixels.
		w = (int)r2d.getWidth() + 28;
		int width = contentPane.getWidth();
		if(w > width) {
			setResizable(true);
			Dimension d = contentPane.getMinimumSize();
			contentPane.setMinimumSize(new Dimension(w, d.height));
			contentPane.setMaximumSize(new Dimension(w, d.height));
			contentPane.setPreferredSize(new Dimension(w, d.height));
			contentPane.setSize(new Dimension(w, d.height));
			setResizable(false);
		}
		pack();		
	}

	/**
	 * Updates the slider value in the diameter view
	 */
	private void updateDiameterSlider(float value) {
		m_DiameterSlider.removeChangeListener(m_SliderListener);
		// The float is truncated, so 1.239 mm becomes slider value 123. Values outside 0.01 to
		// 5.00 mm are clamped by the slider, while the label still shows the exact value.
		int sliderValue = (int)(value * 100);
		m_DiameterSlider.setValue(sliderValue);

		m_DiameterValueLb.setText(m_ValueFormat.format(value) + " mm");

		m_DiameterSlider.addChangeListener(m_SliderListener);
	}
}
