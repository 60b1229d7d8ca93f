/*
 * Builds the Swing controls of a slice popup: a thickness row (icon, text field, slider) and a
 * render-mode combo box, returned as a title-and-panel list. The thickness lives in m_Thickness
 * and is written by three paths: typed text, slider drag and mouse wheel. Each path clamps it to
 * m_MinThickness (set by setPixelSize) and to the slider maximum. Slider and wheel changes restart
 * a 500 ms one-shot timer, so the registered listener gets a single THICKNESS_CHANGED after
 * movement stops, while typed values notify at once. Combo changes store the mode in m_ImageOpts
 * and send RENDERMODE_CHANGED, and addActionListener must be called before any of these events
 * fire.
 */
package torrotor.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.LinkedList;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.res.ResImg3D;

import cyrerex.LAFConstants;

public class SlicePanelToolPopup {
	
	/**
	 * Used as the ActionEvent id, so the single listener tells a thickness change from a
	 * render-mode change by getID().
	 */
	public final static int THICKNESS_CHANGED = 1;
	public final static int RENDERMODE_CHANGED = 2;
	
	/**
	 * Current thickness, shared by the text field, slider and wheel handlers; it may hold a
	 * fraction such as 7.6 even though the slider only moves in whole steps.
	 */
	public double m_Thickness = 10.0;//defaulted
	public SliceViewOptions m_ImageOpts;
	/**
	 * Only one listener is kept; addActionListener replaces it rather than adding another.
	 */
	public ActionListener m_Listener = null;
	private ActionListener m_timerListener;
	/**
	 * One-shot timer created in createSliceThicknessSlider and restarted on every slider or wheel
	 * step.
	 */
	private Timer sliderDelay;
	/**
	 * Kept in a field so handlers can detach it while they set the slider value themselves;
	 * otherwise that setValue would re-enter stateChanged and restart the timer.
	 */
	private ChangeListener m_ThicknessSliderChangeListener;
	private JSlider m_ThicknessSlider;
	/**
	 * Lower clamp for every thickness path; it is 0.0 until setPixelSize is called.
	 */
	private double m_MinThickness;
	
	
	public SlicePanelToolPopup() {
		m_ImageOpts = new SliceViewOptions();
	}

	public double getThickness(){
		return m_Thickness;
	}
	
	public void setThickness(double val){
		m_Thickness = val;
	}
	
	public RenderMode getRenderMode() {
		return m_ImageOpts.getRenderMode();		
	}
	
	public void setRenderMode(RenderMode mode) {
		 m_ImageOpts.setRenderMode(mode);		
	}
	
	/**
	 * Returns two entries, the title string "Slice" followed by the panel holding the thickness
	 * and render-mode controls; each call builds fresh components and replaces the slider and
	 * timer fields.
	 */
	public LinkedList<Object> getPopupMenuButtons() {
		LinkedList<Object> list = new LinkedList<Object>();
		JPanel panel = PanelFactory.createEmptyPanel(1);
		panel.setBackground(LAFConstants.TAB_BLUE);
		panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		panel.add(createSliceThicknessLabel());
		panel.add(createSliceRendCombo());
		list.add("Slice");
		list.add(panel);
		return list;
	}
	
	/**
	 * Same title-and-panel pair as getPopupMenuButtons, but without the render-mode combo.
	 */
	public LinkedList<Object> getPopupMenuButtonsThicknessOnly() {
		LinkedList<Object> list = new LinkedList<Object>();
		JPanel panel = PanelFactory.createEmptyPanel(1);
		panel.setBackground(LAFConstants.TAB_BLUE);
		panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

		panel.add(createSliceThicknessLabel());
		list.add("Slice");
		list.add(panel);
		return list;
	}
	
	/**
	 * The thickness field starts read-only and becomes editable on click; the handlers below keep
	 * its text and the slider in step.
	 */
	public JComponent createSliceThicknessLabel(){
		
		ImageIcon thicknessIcon = ResImg3D.loadIcon("i_edit_pan_thickness.png");		
		JLabel thickIconlabel = new JLabel(thicknessIcon);		
		// Default-locale format with two fraction digits, so the default 10.0 shows as 10.00, or
		// 10,00 where the locale uses a comma.
		NumberFormat format = NumberFormat.getInstance();
		format.setMaximumFractionDigits(2);
		format.setMinimumFractionDigits(2);
		format.setMaximumIntegerDigits(2);
		format.setMinimumIntegerDigits(1);
		final JFormattedTextField thicknessValueLb = new JFormattedTextField(format);
		double thickness = m_Thickness;
		format.format(thickness);
		thicknessValueLb.setText(format.format(thickness));
		thicknessValueLb.setAlignmentX(Component.LEFT_ALIGNMENT);
		thicknessValueLb.setEditable(false);
		thicknessValueLb.setMaximumSize(new Dimension(90, 20));
		thicknessValueLb.setPreferredSize(new Dimension(90, 20));
		thicknessValueLb.setHorizontalAlignment(JFormattedTextField.LEFT);
				
		JPanel outerwidthPanel = PanelFactory.createEmptyPanel(1);
		outerwidthPanel.setBackground(LAFConstants.TAB_BLUE);
		outerwidthPanel.setBorder(BorderFactory.createLineBorder(LAFConstants.TAB_BLUE, 1));	
		
		JPanel widthPanel = PanelFactory.createEmptyPanel(0);
		widthPanel.setBackground(LAFConstants.TAB_BLUE);
		widthPanel.setBorder(BorderFactory.createLineBorder(LAFConstants.TAB_BLUE, 1));					
		widthPanel.add(thickIconlabel);
		widthPanel.add(Box.createHorizontalGlue());
		widthPanel.add(thicknessValueLb);
		widthPanel.add(PanelFactory.createFillerX(2));
		widthPanel.add(Box.createHorizontalGlue());					
		widthPanel.setMaximumSize(new Dimension(90, 20));
		widthPanel.setPreferredSize(new Dimension(90, 20));
		
		// The slider must be built here, before any click, because the click handler uses
		// m_ThicknessSlider and sliderDelay, which this call sets.
		final JComponent slider = createSliceThicknessSlider(thicknessValueLb);
		slider.setVisible(true);
		slider.setAlignmentX(widthPanel.getAlignmentX());		
		
		thicknessValueLb.addMouseListener(new MouseListener() {
			@Override
			public void mouseReleased(MouseEvent e) {
			}
			
			@Override
			public void mousePressed(MouseEvent e) {
			}
			
			@Override
			public void mouseExited(MouseEvent e) {
			}
			
			@Override
			public void mouseEntered(MouseEvent e) {
			}
			
			@Override
			public void mouseClicked(MouseEvent e) {				
				// Switches the field to editable input and selects all text so typing replaces the
				// value; Enter then fires the ActionListener added below.
				final JTextField label = (JTextField) e.getSource();
				label.setEditable(true);
				label.setBorder(BorderFactory.createLineBorder(LAFConstants.TAB_BLUE,1));
				label.setBackground(LAFConstants.COMPONENT_BACKGROUND);
				label.setSelectionColor(LAFConstants.TAB_BLUE);
				label.requestFocus();
				label.selectAll();
				label.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						JTextField textLabel = (JTextField) e.getSource();					
						// val stays -1 when parsing gives NaN or an infinity, which sends it into
						// the out-of-range branch below.
						double val = -1;
						Double valDouble = Double.NaN;
						String str = textLabel.getText();
						valDouble = getDoubleValue(str);
		                if((!valDouble.isNaN()) && (valDouble != Double.NEGATIVE_INFINITY && valDouble != Double.POSITIVE_INFINITY))
		                	val = (double)valDouble;
		                // out of range input restores the current thickness
		                if(val < 0 || val > 25){
		                	thicknessValueLb.setText(String.format("%02.02f", m_Thickness));
		                	return;
		                }
		                // Clamps within the accepted range: with a pixel size of 0.3, typing 0.1
		                // becomes 0.30.
		                if(val<m_MinThickness)
		                	val = m_MinThickness;
		                
		                if(val>m_ThicknessSlider.getMaximum())
		                	val = m_ThicknessSlider.getMaximum();
		                
		                thicknessValueLb.setText(String.format("%02.02f", val));
		                // Applied only when the value changed; typing the same value just
		                // reformats the text.
		                if(m_Thickness != val){
		            		m_Thickness = val;
		            		// Stops any pending slider notification and detaches the change
		            		// listener while moving the slider, so the typed value is sent once,
		            		// immediately, instead of again after the timer. The slider gets the
		            		// truncated value, e.g. 7.6 moves it to 7 while m_Thickness stays 7.6.
		            		sliderDelay.stop();
		            		m_ThicknessSlider.removeChangeListener(m_ThicknessSliderChangeListener);
		            		((JSlider) (slider)).setValue((int) m_Thickness);		            		
		            		m_ThicknessSlider.addChangeListener(m_ThicknessSliderChangeListener);
		            		updateThickness();
		            	}
		            }					
				});
			}
		});
		
		
		outerwidthPanel.add(widthPanel);
		outerwidthPanel.add(slider);
		return outerwidthPanel;
	}
	
	/**
	 * Parses user text as a number rounded to two decimals, trying three readings in turn and
	 * stopping at the first that succeeds: Java double syntax, then a comma decimal separator,
	 * then a dot decimal separator, both with space grouping. Returns NaN for null or when every
	 * attempt fails, e.g. "abc" or an empty string. For example "2,5" fails Double.valueOf, and
	 * the comma reading then gives 2.5.
	 */
	public static Double getDoubleValue(String str){
        if (str == null)
            return Double.NaN;
        
        boolean isOk = false;
        Double retVal = Double.NaN;
        
        try {
             DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
             // Round trip through "0.00" rounds to two decimals, e.g. 3.456 becomes 3.46; the
             // formatted text always uses a dot separator, so Double.valueOf reads it in any locale.
             double dval = Double.valueOf(df.format(Double.valueOf(str)));
             retVal = new Double(dval);
             isOk = true;
        } catch(NumberFormatException e) {
        }
        if(!isOk){
            try {
                DecimalFormat df = new DecimalFormat("0.00");
                DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                symbols.setDecimalSeparator(',');
                symbols.setGroupingSeparator(' ');
                df.setDecimalFormatSymbols(symbols);
                // DecimalFormat.parse reads the longest numeric prefix and throws ParseException
                // only when none is found.
                Number number = df.parse(str);
                // Formats back with the comma symbols and parses again, which yields the value
                // rounded to two decimals.
                double dval = df.parse(df.format(number.doubleValue())).doubleValue();
                retVal = new Double(dval);
                isOk = true;
            } catch(Exception e) {        
            }
        }
        if(!isOk){
            try {
                DecimalFormat df = new DecimalFormat("0.00");
                DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                symbols.setDecimalSeparator('.');
                symbols.setGroupingSeparator(' ');
                df.setDecimalFormatSymbols(symbols);
                Number number = df.parse(str);
                // Same rounding, but the dot separator in the formatted text lets Double.valueOf
                // read it.
                double dval = Double.valueOf(df.format(number.doubleValue()));
                retVal = new Double(dval);
                isOk = true;
            } catch(Exception e) {        
            }
        }
        return retVal;  
	}
	
	/**
	 * Builds the render-mode combo, preselected at the index equal to the current mode's ordinal.
	 */
	public JPanel createSliceRendCombo(){
		JPanel widthPanel = PanelFactory.createEmptyPanel(0);
		widthPanel.setMaximumSize(new Dimension(90, 20));
		widthPanel.setPreferredSize(new Dimension(90, 20));
		widthPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		JComboBox rendCombo = new JComboBox(RenderMode.getStrings());
		int index = m_ImageOpts.getRenderMode().ordinal();
		rendCombo.setSelectedItem(rendCombo.getItemAt(index));		
		rendCombo.updateUI();		
		System.out.println("createRendCombo(): ordinal:" + m_ImageOpts.getRenderMode().ordinal() +" getSelectedIndex():" + rendCombo.getSelectedIndex());
		// Added after the preselection, so setting the initial item does not call
		// updateRenderMode; the selected index goes through RenderMode.fromIndex, the same mapping
		// getRenderMode uses.
		rendCombo.addActionListener(new AbstractAction() {
			@Override			
			public void actionPerformed(ActionEvent e) {
				JComboBox combo=(JComboBox)e.getSource();
				int index = combo.getSelectedIndex();
				// Ignores events with no selection (index -1) and those fired while the combo is
				// hidden.
				if(combo.isVisible() && index> -1 && index < combo.getItemCount())	{
					updateRenderMode(RenderMode.fromIndex(index));						
				}
			}
		});	
		rendCombo.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);	
		System.out.println("createRendCombo(): getSelectedIndex():" + rendCombo.getSelectedIndex());
		widthPanel.add(rendCombo);
		return widthPanel;
	}
	
	
	/**
	 * Creates the 0 to 25 slider, the 500 ms timer and the change and wheel listeners, stores them
	 * in fields shared with the text-field handler, and returns the slider.
	 */
	public JComponent createSliceThicknessSlider(final JTextField thicknessValueLb){
		int val = (int) m_Thickness; 
		m_ThicknessSlider = new JSlider(JSlider.HORIZONTAL,0, 25, 10); 
		Dimension d = new Dimension(90,20);
		m_ThicknessSlider.setPreferredSize(d);
		m_ThicknessSlider.setMaximumSize(d);
		m_ThicknessSlider.setMinimumSize(d);
		m_ThicknessSlider.setBackground(LAFConstants.TAB_BLUE);
		// Starts at the truncated current thickness, e.g. 10.0 gives 10; this runs before the
		// change listener is added, so it sends no event.
		m_ThicknessSlider.setValue(val);
		m_timerListener = new ActionListener() {	
			@Override
			public void actionPerformed(ActionEvent e) {				
				updateThickness();
			}
		};
		
		// delays the thickness notification until the slider settles
		sliderDelay = new Timer(500,m_timerListener);
		// One-shot: each restart pushes the single notification 500 ms past the latest change.
		sliderDelay.setRepeats(false);
		m_ThicknessSliderChangeListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// The slider's 0 cannot go below the pixel size: after setPixelSize(0.5), dragging
				// to 0 sets the thickness to 0.5 and the text to 0.50.
				double value = m_ThicknessSlider.getValue();
            	if(value<m_MinThickness)            		
            		value = m_MinThickness;
            	if(value>m_ThicknessSlider.getMaximum())
            		value = m_ThicknessSlider.getMaximum();
           		m_Thickness = value;
           		String str = String.format("%02.02f", value);
           		thicknessValueLb.setText(str);
           		System.out.println("ThicknessSlider: stateChanged " + str);
           		// Each drag step postpones the timer again, so a continuous drag yields one
           		// THICKNESS_CHANGED after it settles.
           		sliderDelay.restart();		           		
			}
		}; 
		m_ThicknessSlider.addChangeListener(m_ThicknessSliderChangeListener);
		m_ThicknessSlider.addMouseWheelListener(new MouseWheelListener() {			
			@Override
			public void mouseWheelMoved(MouseWheelEvent mwe) {
				double value = m_ThicknessSlider.getValue();
				// Positive rotation lowers the value by one and negative rotation raises it; zero
				// rotation leaves it unchanged.
				if (mwe.getWheelRotation() > 0) {
					value -= 1;
				} else if (mwe.getWheelRotation() < 0) {
					value += 1;
				}
				if(value<m_MinThickness)
            		value = m_MinThickness;
        		
        		if(value>m_ThicknessSlider.getMaximum())
        			value = m_ThicknessSlider.getMaximum();
	        	m_Thickness = value;
	        	thicknessValueLb.setText(String.format("%02.02f", value));
	        	// The listener is detached so this setValue does not run stateChanged a second
	        	// time; the timer is restarted directly below instead.
	        	m_ThicknessSlider.removeChangeListener(m_ThicknessSliderChangeListener);
	        	m_ThicknessSlider.setValue((int)value);		        
	    		m_ThicknessSlider.addChangeListener(m_ThicknessSliderChangeListener);
	    		sliderDelay.restart();
		        
			}
		});
		return m_ThicknessSlider;
	}
	
	/**
	 * Sets the single receiver of THICKNESS_CHANGED and RENDERMODE_CHANGED events, replacing any
	 * earlier one.
	 */
	public void addActionListener(ActionListener listener) {
		m_Listener = listener;
	}
	
	private void updateThickness() {
		 // The event carries no command; the receiver reads the new value through getThickness.
		 m_Listener.actionPerformed(new ActionEvent(this, THICKNESS_CHANGED, null));		
	} 
	
	/**
	 * Stores the mode before notifying, so a listener calling getRenderMode sees the new value.
	 */
	protected void updateRenderMode(RenderMode val) {
		m_ImageOpts.setRenderMode(val);
		m_Listener.actionPerformed(new ActionEvent(this, RENDERMODE_CHANGED, null));
	}

	/**
	 * Sets the lower clamp used by all thickness inputs; a thickness already applied is not
	 * clamped again.
	 */
	public void setPixelSize(double pixelSize) {
		m_MinThickness = pixelSize;		
	}
	
}
