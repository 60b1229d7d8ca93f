/*
 * Progress bar whose painted string shows a label, the value and a unit instead of a percentage.
 * setValue rebuilds that string each time, and the custom UI keeps the text black over both the
 * filled and empty parts.
 */
package beltalio.instruments;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JProgressBar;
import javax.swing.plaf.basic.BasicProgressBarUI;

import beltalio.UIConstants;

/**
 * Value bar represents single value or value range for various setting.
 *  
 */
public class ValueBar extends JProgressBar {

	private static final Color textColor = Color.black;
	private String m_unit = "";
	private String m_text = "";
	
	public ValueBar( DefaultBoundedRangeModel model) {
			
		super(model);
		
		setAlignmentX(LEFT_ALIGNMENT);

		setStringPainted(true);

		setFont(UIConstants.FONT_SMALL);

		setBackground(UIConstants.INSTRUMENT_BACKGROUND);
		setForeground(UIConstants.ROMEXIS_BLUE_MEDIUM);
		setBorder(BorderFactory.createLineBorder(UIConstants.ROMEXIS_BLUE_DARK));
		
		setUI(new BasicProgressBarUI() {
			
			@Override
			protected Color getSelectionBackground() {
				return textColor;
			}

			@Override
			protected Color getSelectionForeground() {
				return textColor;
			}
		});
		
	}
	
	/**
	 * Text and unit take effect only from the next setValue on.
	 */
	public ValueBar(DefaultBoundedRangeModel model, String text, String unit) {
		this(model);
		
		m_unit = unit;
		m_text = text;
	}
	
	 public void setValue(int value) {
         super.setValue(value);
         
         // Change unit if it's specified  
         if (m_unit.equals("1/10 s")) {
        	setString(m_text + "  " + Double.toString(value/10.0) + " s");
         } else {
        	 // Other units print as given; value 75 with empty text and unit % becomes two spaces,
        	 // then 75 %.
        	 setString(m_text + "  " + Integer.toString(value) + " " + m_unit);
         }
	 }

}
