/*
 * Shows one instrument setting as a row: an icon, a name, a text label and up to two value bars.
 * The constructor picks bar range and unit from the type and from fixed codes in the parameter
 * list, and sizes itself for the bars it built. setParameter then routes each value by index to
 * the on/off state, a bar, or a text label looked up from the ParameterInfo value names. The row
 * starts hidden, and its three size getters return one shared Dimension that setValueBarsVisible
 * resizes.
 */
package beltalio.instruments;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

import garrerex.ParameterInfo;
import garrerex.Unit;

import beltalio.UITools;
import beltalio.images.ImageRes;
import beltalio.res.UIResource;

public class Setting extends JComponent {

	private static final Logger logger = Logger.getLogger(Setting.class);

	
	/**
	 * Chooses how setParameter reads its index and value.
	 */
	public enum SettingType 
	{
		ON_OFF,					// e.g. ondot piézo ON/OFF
		ON_OFF_W_N_VALUES,		// ondot point ON/OFF, irrigration ON/OFF, Power Linear %, ...
		N_VALUES,				// {20 s}
		STR_VALUES				// {Cool water, Intermittent water}
		
	} ;
	
	public enum ValuesType 
	{
		N_VALUES,
		STR_VALUES,
		BOTH_VALUES		
	};
	
	protected ImageIcon m_Icon;
	protected JLabel m_NameLabel;
	protected JPanel m_DataPanel;

	protected JLabel m_IconLabel;
	protected JLabel m_TextLabel;
	
	
	protected ValueBar m_FirstBar;
	protected ValueBar m_SecondBar;

	protected static final int MARGIN = 2;
	protected static final int WIDTH = 200;
	protected static final int HEIGHT = 46;
	protected static final int HEIGHT_W_ONE_BAR = 49; 
	protected static final int HEIGHT_W_TWO_BARS = 70; 

	protected boolean m_On = true;

	/**
	 * Codes passed to the constructor; elements 0 and 1 select special labels and ranges, and the
	 * count decides whether a second bar is built.
	 */
	protected Integer[] m_Parameters;

	/**
	 * The same object is returned by all three size getters, so the row keeps a fixed size that
	 * changes whenever this height is updated.
	 */
	protected Dimension m_Size = new Dimension(WIDTH, HEIGHT);

	protected ParameterInfo m_info;
	protected Unit.UnitTypes m_unitType;

	protected SettingType m_type;
		
	public Setting(String text, String icon, Unit.UnitTypes unitType, ParameterInfo info, SettingType type, Integer... parameters) {

		setOpaque(false);
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		// Hidden until a caller shows it.
		setVisible(false);

		m_Parameters = parameters;
		m_info = info;
		m_type = type;
		m_unitType = unitType;
		
		
		m_Icon = UITools.loadIcon(ImageRes.class, icon);

		m_DataPanel = UITools.createEmptyPanel(1);

		m_NameLabel = new JLabel(text);
		m_NameLabel.setAlignmentX(LEFT_ALIGNMENT);


		m_IconLabel = new JLabel(m_Icon); // TODO: Disable change of icon!
		m_TextLabel = new JLabel(); // TODO: Generic value for text (On-Off, cool water etc.)
		m_IconLabel.setAlignmentY(CENTER_ALIGNMENT);
		m_DataPanel.setAlignmentY(CENTER_ALIGNMENT);

		m_DataPanel.setOpaque(false);
		m_NameLabel.setOpaque(false);
		m_IconLabel.setOpaque(false);
		m_TextLabel.setOpaque(false);
		
		JPanel panel = UITools.createEmptyPanel(BoxLayout.X_AXIS);
		panel.add(m_NameLabel);
		panel.add(Box.createHorizontalGlue());
		panel.add(m_TextLabel); 
		panel.add(Box.createRigidArea(new Dimension(MARGIN, 0)));
		
		panel.setAlignmentX(LEFT_ALIGNMENT);
		panel.setOpaque(false);
		
		m_DataPanel.add(panel);

		add(Box.createRigidArea(new Dimension(MARGIN, 0)));
		add(m_IconLabel);
		add(Box.createRigidArea(new Dimension(MARGIN, 0)));
		add(m_DataPanel);
		add(Box.createRigidArea(new Dimension(MARGIN, 0)));
		
		// Set default values
		int min = 0;
		// Range 0 to 100 in percent unless a parameter code below changes it.
		int max = 100;
		String sUnit = "%";
		String sText = "";
		
		// The first bar exists only for these two types; other types keep m_FirstBar null.
		if (m_type == SettingType.ON_OFF_W_N_VALUES || m_type == SettingType.N_VALUES) {

			// For example element 0 equal to 6 gives 0 to 255 in seconds, and element 1 equal to
			// 46 gives 0 to 60 in tenths of a second, which ValueBar shows as seconds.
			if (m_Parameters.length > 0 && m_Parameters[0] == 6) {

				max = 255;
				sUnit = "s";
			}

			if (m_Parameters.length > 1) {

				// Water cooling
				if (m_Parameters[1] == 1 || m_Parameters[1] == 3 || m_Parameters[1] == 48) {
					sText = UIResource.L_WATER;
				}

				if (m_Parameters[1] == 40) {
					max = 40000;
					sUnit = UIResource.L_RPM;
				}

				if (m_Parameters[1] == 46) {
					max = 60;
					sUnit = "1/10 s";
				}

				if (m_Parameters[1] == 60) {
					max = 50;
					sUnit = "Ncm";
				}
			}
			
			
		
		
		// Starts at 0 with extent 1 inside the chosen range.
		DefaultBoundedRangeModel firstModel = new DefaultBoundedRangeModel(0, 1, min, max);

			m_FirstBar = new ValueBar(firstModel, sText, sUnit);

			m_DataPanel.add(Box.createRigidArea(new Dimension(0, MARGIN)));
			m_DataPanel.add(m_FirstBar);

			m_Size.height = HEIGHT_W_ONE_BAR;
			
		} 
		
		// A third parameter adds a second bar with the air label for any type, sharing the range
		// and unit chosen above.
		if (m_Parameters.length > 2) {

			// TODO: Set one and two bars with parameter name
			sText = UIResource.L_AIR;
			
			DefaultBoundedRangeModel secondModel = new DefaultBoundedRangeModel(0, 1, min, max);

			m_SecondBar = new ValueBar(secondModel, sText, sUnit);

			m_DataPanel.add(Box.createRigidArea(new Dimension(0, MARGIN)));
			m_DataPanel.add(m_SecondBar);

			m_Size.height = HEIGHT_W_TWO_BARS;
			
		}

		// On this unit, element 0 equal to 41 hides the text label.
		if (unitType == Unit.UnitTypes.PLANMECA_SOVEREIGN ) {
			if (m_Parameters.length >= 1 && m_Parameters[0] == 41) {
				m_TextLabel.setVisible(false);
			} 
		}
		
	}

	public int getParameterName() {
		
		// Returns -1 when no ParameterInfo was given.
		if (m_info != null) {
			return m_info.getParameterName();
			
		} else {
			return -1;
		}
	}
	
	/**
	 * For the on/off types index 0 is the flag, and only 0 or 1 change it; for ON_OFF_W_N_VALUES
	 * indexes 1 and 2 feed the bars, for N_VALUES indexes 0 and 1.
	 */
	public void setParameter(int ind, int value) {
		
		// special drive mode
		if (ind == 0 && m_Parameters.length > 0 && m_Parameters[0] == 47) {
			
			updateSpecialDriveMode(value);
			
		} else if (m_type == SettingType.ON_OFF) { // e.g. ondot piézo ON/OFF

			if (ind == 0) {
				if (value == 0) {
					setOn(false);
					setValueBarsVisible(false);
				} else if (value == 1) {
					setOn(true);
					setValueBarsVisible(true);
				}
			}
		
		} else if (m_type == SettingType.ON_OFF_W_N_VALUES) { // ondot point ON/OFF, irrigration ON/OFF, Power Linear %, ...

			if (ind == 0) {
				if (value == 0) {
					setOn(false);
					setValueBarsVisible(false);
				} else if (value == 1) {
					setOn(true);
					setValueBarsVisible(true);
				} 
			} else if (ind == 1) {
				m_FirstBar.setValue(value);
			} else if (ind == 2) {
				m_SecondBar.setValue(value);
			}
		
		
		} else if (m_type == SettingType.N_VALUES) { 
			
			// Update value bars
			if (ind == 0) {
				m_FirstBar.setValue(value);
			} else if (ind == 1) {
					
				m_SecondBar.setValue(value);
			}
		
		} else if (m_type == SettingType.STR_VALUES) {
			
			/** Update string based setting **/
		
			if (m_info == null) {
				logger.warn("Setting: Error updating String-setting, no parameterInfo available!"); 
				return;
			}

			String[] strValues = m_info.getValueNames(); 

			String text = "";
			// A value outside the name list blanks the label; with three names, value 2 shows the
			// third.
			if (value >= 0 && value < strValues.length) {
					
				text = strValues[value];
			}
			
			m_TextLabel.setText(text);
		}	
	}
	
	protected void updateSpecialDriveMode(int value) {

		if (m_info == null) {
			logger.warn("Setting: Error updating DriveMode-setting, no parameterInfo available!"); 
			return;
		}

		String[] strValues = m_info.getValueNames(); 

		// A value in range shows its name; one out of range is logged, shows <unknown> and hides
		// the bars.
		if (value >= 0 && value < strValues.length) {

			String text = strValues[value];
			m_TextLabel.setText(text);

			// Value bars are shown only on Compact units, and only for value 2
			if (m_unitType == Unit.UnitTypes.PLANMECA_COMPACT_UNIT ||
				m_unitType == Unit.UnitTypes.PLANMECA_COMPACT_UNIT_UBC) {
					
				if (value == 2) {
					setValueBarsVisible(true);
					
				} else {
					setValueBarsVisible(false);
				} 
			} else {
				setValueBarsVisible(false);
			}
		} else {
			logger.warn("Setting: Error updating DriveMode-setting, Value out of range: " + value);
			
			m_TextLabel.setText("<unknown>");
			setValueBarsVisible(false);
		}
	}
	
	public ImageIcon getIcon() {

		return m_Icon;
	}

	/**
	 * Replaces only the stored icon returned by getIcon; m_IconLabel keeps the icon it was built
	 * with.
	 */
	public void setName(ImageIcon icon) {

		m_Icon = icon;
	}

	public boolean isOn() {

		return m_On;
	}

	public void setOn(boolean on) {

		m_On = on;

		// Element 0 equal to 12 prefixes AUTO to the on/off text, and 44 leaves the label empty
		// either way.
		if (m_Parameters.length > 0 && m_Parameters[0] == 12) {
			m_TextLabel.setText(m_On ? "AUTO " + UIResource.L_ON : "AUTO " + UIResource.L_OFF);
			
		} else if (m_Parameters.length > 0 && m_Parameters[0] == 44) {
			m_TextLabel.setText(m_On ? "" : "");
		
		} else {
			m_TextLabel.setText(m_On ? UIResource.L_ON : UIResource.L_OFF);
		}
	}

	/**
	 * Height follows the last bar handled: with both bars shown it ends at 70, with only the first
	 * at 49, and hidden at 46.
	 */
	public void setValueBarsVisible(boolean bars) {
		
		if (m_FirstBar != null) {
			m_FirstBar.setVisible(bars);

			if (bars) {
				m_Size.height = HEIGHT_W_ONE_BAR;
				
			} else {

				m_Size.height = HEIGHT;
			}
		}

		if (m_SecondBar != null) {
			m_SecondBar.setVisible(bars);

			if (bars) {
				m_Size.height = HEIGHT_W_TWO_BARS;
				
			} else {

				m_Size.height = HEIGHT;
			}
		}

	}

	/**
	 * Returns the same array given to the constructor.
	 */
	public Integer[] getParameters() {
		return m_Parameters;
	}

	public Dimension getPreferredSize() {

		return m_Size;
	}

	public Dimension getMaximumSize() {

		return m_Size;
	}

	public Dimension getMinimumSize() {

		return m_Size;
	}
}
