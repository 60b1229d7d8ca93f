/*
 * Shows an undecorated dialog in which the user picks one of six image filters by radio button and
 * adjusts gamma, contrast and brightness with sliders. The constructor copies the starting values
 * out of the given FlashlightSettings and then builds the controls. From then on, two listeners
 * write every radio or slider change straight back into that same settings object, so the caller
 * sees the edits while the dialog is still open. Closing through onOK only notifies the adjust
 * listener and disposes of the window.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.res.img.ResImg;
import belsatec.types.FlashlightSettings;
import belsatec.uikit.PanelFactory;

/** 
 * This class puts up a dialog for setup of the flashlight
 */
public class FlashlightSetupDlg  extends AdjustmentDlg 
{

	private static final boolean USE_LUT = false;
	 
	/**
	 * The gamma slider works in tenths, so its 0..20 range covers gamma 0.0 to 2.0. The contrast
	 * and brightness sliders use their values directly, in the range -50..50.
	 */
	private final static int GAMMA_MIN_VALUE =  0;
	private final static int GAMMA_MAX_VALUE = 20;
	private final static int CB_MAX_VALUE = 50;
	private final static int CB_MIN_VALUE = -50;
	
	private JRadioButton[] m_RadioButtons;
	
	private JSlider m_GammaSlider;
	private JSlider m_ContrastSlider;
	private JSlider m_BrightnessSlider;
	private JLabel  m_GammaLabel;
	private JLabel  m_ContrastLabel;
	private JLabel  m_BrightnessLabel;
	/**
	 * Gamma is kept as a double while its slider holds an int in tenths. create_GUI2 and
	 * SliderChangeListener convert between the two.
	 */
	private double  m_Gamma;
	private int  m_Contrast=0;
	private int  m_Brightness=0;
 
	private FlashlightSettings m_FlashSettings;
	
	/**
	 * Index of the selected filter radio button. It is clamped into 0..5 before it is used as an
	 * array index.
	 */
	protected int m_nFilter = 0;
    
    
	/** 
	 * Constructor
	 * @param parent
	 * @param adjustListener 
	 * @param img 
	 */
	public FlashlightSetupDlg(Frame owner, 
			Component parent, 
			IAdjustListener adjustListener, 
			BufferedImage img,
			FlashlightSettings flashSettings) 
	{ 
		super(owner, "Flashlight Setup", parent, adjustListener, img, false);
		
		m_FlashSettings = flashSettings;
		
		m_nFilter = m_FlashSettings.getFilterType(); 
		
		m_Gamma = m_FlashSettings.getGamma(); 
		m_Contrast = m_FlashSettings.getContrast();
		m_Brightness = m_FlashSettings.getBrightness();
		
		// The settings values must be read before this call, because the sliders and the radio
		// selection are built from these fields.
		create_GUI2();  
	}

    
    @Override
    public void create_GUI()
    {    
    	// Reselects the radio button from the stored filter type. When settings are present this
    	// indexes m_RadioButtons, so create_GUI2 must already have built the buttons. With null
    	// settings nothing happens.
    	if (m_FlashSettings != null)
    	{
         	m_nFilter = m_FlashSettings.getFilterType();
            m_nFilter = Math.max(m_nFilter, 0);
            m_nFilter = Math.min(m_nFilter, m_RadioButtons.length-1);
            m_RadioButtons[m_nFilter].setSelected(true);
    	}
    }    
	
	/** 
	 * Draw the controls
	 * */
	public void create_GUI2()
	{ 
		Container c = getContentPane();
		
		PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		
		//filter panel
		JPanel commandPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		commandPanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_PROCESS));
		
		// The group keeps at most one button selected, which RadioButtonListener and
		// getFlashlightType both rely on.
		ButtonGroup group = new ButtonGroup();
		
		int n = 0;
		// Array order fixes the filter index: 0 gamma, 1 contrast/brightness, 2 invert, 3
		// equalize, 4 sharpen, 5 emboss.
		m_RadioButtons = new JRadioButton[6];
		m_RadioButtons[n++] = new JRadioButton(ResImg.L_GAMMA);
		m_RadioButtons[n++] = new JRadioButton(ResImg.L_CONTR_BRIGHT);
		m_RadioButtons[n++] = new JRadioButton(ResImg.L_INVERT);
		m_RadioButtons[n++] = new JRadioButton(ResImg.L_EQUALIZE);
		m_RadioButtons[n++] = new JRadioButton(ResImg.L_SHARPEN);
		m_RadioButtons[n++] = new JRadioButton(ResImg.L_EMBOSS);
		
		RadioButtonListener radListener = new RadioButtonListener();
		for (int i=0; i<m_RadioButtons.length; i++)
		{
			m_RadioButtons[i].addActionListener(radListener);
			group.add(m_RadioButtons[i]);
		}
		
		// Clamps a stored type that is out of range, so 9 becomes 5 and -3 becomes 0, and the
		// index below stays within the array.
		m_nFilter = Math.max(m_nFilter, 0);
        m_nFilter = Math.min(m_nFilter, m_RadioButtons.length-1);
        m_RadioButtons[m_nFilter].setSelected(true);
        
		m_GammaLabel = new JLabel();
		m_ContrastLabel = new JLabel();
		m_BrightnessLabel = new JLabel();
		
		// Gamma 1.5 gives slider value 15, and the cast truncates, so 1.25 gives 12. A start value
		// outside a slider's range makes the JSlider constructor throw IllegalArgumentException.
		m_GammaSlider = new JSlider(JSlider.HORIZONTAL, GAMMA_MIN_VALUE, GAMMA_MAX_VALUE, (int)(m_Gamma * 10.0));
		m_ContrastSlider = new JSlider(JSlider.HORIZONTAL, CB_MIN_VALUE, CB_MAX_VALUE, m_Contrast);
		m_BrightnessSlider = new JSlider(JSlider.HORIZONTAL, CB_MIN_VALUE, CB_MAX_VALUE, m_Brightness);
		
		SliderChangeListener slideListener = new SliderChangeListener();
		m_GammaSlider.addChangeListener(slideListener);
		m_ContrastSlider.addChangeListener(slideListener); 
		m_BrightnessSlider.addChangeListener(slideListener);
		
		
		JPanel gpanel = createSliderPanel(null, m_GammaSlider, m_GammaLabel);
		JPanel cpanel = createSliderPanel("d_contrast.png", m_ContrastSlider,m_ContrastLabel);
		JPanel bpanel = createSliderPanel("d_brightness.png", m_BrightnessSlider, m_BrightnessLabel);
		
		// The gamma button sits directly above its slider, and the contrast/brightness button
		// above both of its sliders. The remaining buttons follow without controls.
		commandPanel.add(m_RadioButtons[0]);
		commandPanel.add(gpanel);
		

		commandPanel.add(m_RadioButtons[1]);
		commandPanel.add(cpanel);
		commandPanel.add(bpanel);
		
		for (int i=2; i<m_RadioButtons.length; i++)
		{
			commandPanel.add(m_RadioButtons[i]);
		}
		
		c.add(commandPanel);
		// Replaces the "0" placeholder that createSliderPanel put into each label.
		m_GammaLabel.setText(Double.toString(m_Gamma));
		m_ContrastLabel.setText(Integer.toString(m_Contrast));
		m_BrightnessLabel.setText(Integer.toString(m_Brightness));
	
		
		// no frame
		this.setUndecorated(true);
		((JComponent)c).setBorder(BorderFactory.createLineBorder(Color.black));
		// setUndecorated has to come before pack, because a Dialog throws
		// IllegalComponentStateException once it is displayable and pack makes it displayable.
		pack(); 
	}   

	/** 
	 * Function returns the flashlight type ( 0 .... 5),
	 * i.e. the index of the selected radio button.
	 * If there is no selected value, -1 is returned.
	 * @return int 
	 * */
	public int getFlashlightType()
	{
		for (int i=0; i<m_RadioButtons.length; i++)
			if (m_RadioButtons[i].isSelected())
				return i;
		return -1;
	}
	
	
	/**
	 * Drag deltas are ignored, so values change only through the sliders and radio buttons.
	 */
	@Override
	public void mouseDragged(int deltaX, int deltaY)
	{
	    //NOP
	}
	
	/**
	 *  Reject the adjustment and close the dialog
	 * */
	@Override
	public void onOK() {
		// Slider and radio changes were already written into m_FlashSettings as they happened.
		// This step only notifies the listener, if one is set, and releases the window.
		if (m_AdjustListener != null)
			m_AdjustListener.adjustmentRejected();
		dispose();
	}

    private class SliderChangeListener implements ChangeListener
    {
        /**
         * Whichever slider fired, all three are reread and all three values written to the
         * settings. For example, a gamma slider at 7 gives gamma 0.7 and the label "0.7".
         */
        public void stateChanged(ChangeEvent e)
        {
            // gamma
            m_Gamma = ((double)m_GammaSlider.getValue() / 10.0);
            m_GammaLabel.setText(Double.toString(m_Gamma));
            m_FlashSettings.setGamma(m_Gamma);
            // contrast
            m_Contrast = m_ContrastSlider.getValue();
            m_ContrastLabel.setText(Integer.toString(m_Contrast));
            m_FlashSettings.setContrast(m_Contrast);
            // brightness
            m_Brightness = m_BrightnessSlider.getValue();
            m_BrightnessLabel.setText(Integer.toString(m_Brightness));
            m_FlashSettings.setBrightness(m_Brightness);
        } 
    }

    private class RadioButtonListener extends AbstractAction
    {
        /**
         * Writes the index of the selected button as the filter type. Thanks to the ButtonGroup
         * that is at most one call.
         */
        public void actionPerformed(ActionEvent e)
        { 
        	for (int i=0; i<m_RadioButtons.length; i++)
    			if (m_RadioButtons[i].isSelected())  			  
    				m_FlashSettings.setFilterType(i);
         }
    }
	
    /**
     * Builds one row: a 16×16 spacer, then the icon or a second spacer so that rows with and
     * without icons line up, then the slider and the value label. The slider is pinned to 100×20
     * through its minimum, preferred and maximum sizes, which BoxLayout respects.
     */
    private JPanel createSliderPanel(String iconName, JSlider slider, JLabel label)
    {
        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        Dimension minSize = new Dimension(16,16);
        Dimension prefSize = new Dimension(16,16);
        Dimension maxSize = new Dimension(16,16);
        panel.add(new Box.Filler(minSize, prefSize, maxSize));                
        if (iconName != null && iconName  != "")
        {
            ImageIcon icon = ResImg.loadIcon(iconName);
            JLabel ilabel = new JLabel(icon);
            ilabel.setAlignmentX(0.5f);
            panel.add(ilabel);            
        }
        else
        	panel.add(new Box.Filler(minSize, prefSize, maxSize));                
             
        slider.setMinimumSize(new Dimension(100,20));
        slider.setMaximumSize(new Dimension(100,20));
        slider.setPreferredSize(new Dimension(100,20));
        slider.setSize(new Dimension(100,20));
        slider.setAlignmentX(0.5f);
        panel.add(slider); 
        label.setText("0");
        panel.add(label);        
        label.setAlignmentX(0.5f);
        label.setHorizontalAlignment(SwingConstants.CENTER);    
        return panel;
    }
}
