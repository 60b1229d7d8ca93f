/*
 * Combines a formatted date text field with a button that pops up a DatePicker in an undecorated,
 * always-on-top dialog. The picker owns the calendar. Its date-changed events write the short date
 * text into the field and hide the dialog, and a value committed in the field is pushed back into
 * the picker. Dates can also be read and written as integers in yyyymmdd form, with 0 standing for
 * an empty field. The popup dialog is built on first use, reused afterwards, and hidden whenever
 * it loses activation.
 */
package belsatec.uikit;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.text.DateFormatter;

import cyrerex.LAFConstants;
import cyrerex.RomexisBorderFactory;
import cyrerex.icons.Icons;

import ralradex.tools.RxTimeTools;

/**
 * A text field and combo button combination for date entry.
 * The date can be typed into the text field directly or the date can be selected via
 * a date picker dialog.
 */
public class DateComboBox extends JPanel
{
	/** The date picker, which is popup by the button */
	protected DatePicker m_DatePicker;
	protected JTextField m_DateField;
	protected JButton m_ComboButton;
    protected JDialog m_Dialog;
    protected JMenuItem m_MenuItem;
    /**
     * Both icons are static and loaded once from the Icons resource package, then shared by every
     * instance.
     */
    protected static Icon m_PopupArrowIcon = new ImageIcon(Icons.class.getResource("popuparrow_l.png"));
    protected static Icon m_PopupArrowIconR = new ImageIcon(Icons.class.getResource("popuparrow_rollover.png"));
    
	/**
	 * The constructors apply this flag only to the text field. Only setEditable also enables or
	 * disables the combo button.
	 */
	protected boolean m_bEditable = false;
    
    protected static final int BUTTON_WIDTH = 24;
    protected static final int BUTTON_HEIGHT = 24;
	/**
	 * Year times 10000 plus month times 100 plus day packs a date so that month and day fill the
	 * last four decimal digits.
	 */
	protected static final int YEAR_SCALE	= 10000;
	protected static final int MONTH_SCALE	= 100;
	
    /**
     * Year range runs from 1900 to the current year, with typing allowed.
     */
    public static DateComboBox getDateOfBirthCombo() {
        return new DateComboBox(1900,Calendar.getInstance().get(Calendar.YEAR), true);
    }
    
	public DateComboBox() {
		this(false);
	}
	
	public DateComboBox(boolean editable) {
		
		m_bEditable = editable;
		
		createUI();
	}
	
	public DateComboBox(int minYear, int maxYear, boolean editable) {
		this(editable);
		setYearRange(minYear, maxYear);
	}
	
	public DateComboBox(int minYear, int maxYear, boolean editable, boolean enforceYearRange) {
		this(editable);
		setYearRange(minYear, maxYear);
		// Sets the picker's m_Enforce field directly, after the year range has been applied.
		m_DatePicker.m_Enforce = enforceYearRange;
	}
    
	private void createUI() {
		// layout
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        
		// The picker is created first because both the field listener and updateDate read from it.
		m_DatePicker = new DatePicker();
		
		// Picker changes drive the text field. This is the reverse direction of the field's value
		// listener below.
		m_DatePicker.addDateChangedListener( new DateChangedListener() {
			public void dateChanged(DateChangedEvent event) {
				// copy date to text field
				updateDate();
				// hide the popup dialog
				if ( m_Dialog != null )
					m_Dialog.setVisible(false);
			}
		});
        
		m_DatePicker.setBorder( BorderFactory.createLineBorder( Color.black ) );
		
		// edit field
		DateFormatter formatter = new DateFormatter( DateFormat.getDateInstance() );
		// The formatter uses the default locale's date format, and parsed text becomes a Date
		// value.
		m_DateField = new JFormattedTextField( formatter );
		m_DateField.addPropertyChangeListener( new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				// Only committed values are handled. A null value resets the picker through
				// setDateInt(0), which also blanks the text.
				if (event.getPropertyName().equals("value")) {
					if ( event.getNewValue() != null )
						m_DatePicker.setDate( (Date)event.getNewValue() );
                    else
                        setDateInt(0);
				}
			}
		}
		);
		
		m_DateField.setEditable( m_bEditable );
		m_DateField.setHorizontalAlignment( SwingConstants.RIGHT );
		
		updateDate();
		
        // The field starts blank even though the picker holds a date, so getDateInt reports 0
        // until a date is chosen or set.
        m_DateField.setText("");
        
		// button
		m_ComboButton = new JButton() {
			public Dimension getPreferredSize() {
				return new Dimension(BUTTON_WIDTH, BUTTON_HEIGHT);
			}
			public Dimension getMaximumSize() {
				return getPreferredSize();
			}
			public Dimension getMinimumSize() {
				return getPreferredSize();
			}
		};
        
		m_ComboButton.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				// When enabled, the button gets a white background; when disabled, it uses the
				// look-and-feel component background.
				if (evt.getPropertyName().equals("enabled")) {
                    Boolean enabled = (Boolean)evt.getNewValue();
                    Boolean enabled_old = (Boolean)evt.getOldValue();
                    if ( enabled != enabled_old ) {
                        JComponent c = (JComponent)evt.getSource();
                        if ( c != null ) {
                            if ( enabled )
                                c.setBackground(new Color(255, 255, 255));
                            else
                                c.setBackground(LAFConstants.COMPONENT_BACKGROUND);
                        }
                    }
				}
			}
		});
        
        m_ComboButton.setIcon(m_PopupArrowIcon);
        m_ComboButton.setRolloverEnabled(true);
        m_ComboButton.setRolloverIcon(m_PopupArrowIconR);
        // Basic UI is installed so the custom icons and rounded border are drawn without the
        // platform button styling.
        ComponentUI bui = BasicButtonUI.createUI(m_ComboButton);
        m_ComboButton.setUI((ButtonUI)bui);
        m_ComboButton.setBorder(RomexisBorderFactory.createRoundedBorder());
		// The button toggles the popup: hides it if showing, otherwise positions and shows it.
		m_ComboButton.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (m_Dialog != null && m_Dialog.isShowing()) {
					m_Dialog.setVisible(false);
				}
				else {
					showDialog();
				}
			}
		});
        
		add(m_DateField);
		add( PanelFactory.createFillerX() );
		add(m_ComboButton);
	}
	
	public void setEditable(boolean editable) {

		m_bEditable = editable;
		
		m_DateField.setEditable(m_bEditable);
		m_ComboButton.setEnabled(m_bEditable);
	}
	
	/** 
	 * Updates date text field to display the selected date. 
	 */
	private void updateDate() {
		// The text comes from the picker's short form, not from the field's formatter.
		m_DateField.setText( m_DatePicker.getDateShort() );
		revalidate();
	}

	/** 
	 * Shows the date picker dialog 
	 */
	private void showDialog() {
		
		Window w = SwingUtilities.windowForComponent(this);
		
		// create dialog if it doesn't exist.
		if (m_Dialog == null) {
			// The popup is owned by the enclosing dialog or frame and is non-modal, so the owner
			// window keeps working while it is open.
			if ( w instanceof Dialog )
				m_Dialog = new JDialog( (Dialog) w, false );
			else
				m_Dialog = new JDialog( (Frame) w, false );
			
			m_Dialog.getContentPane().add(m_DatePicker);
			m_Dialog.setUndecorated(true);
			m_Dialog.setAlwaysOnTop(true);
			m_Dialog.pack();
			
			// Deactivation hides the popup, so clicking elsewhere closes it.
			m_Dialog.addWindowListener( new WindowAdapter() {
				public void windowDeactivated(WindowEvent e) {
					m_Dialog.setVisible(false);
				}
			} );
		}
		
		// position dialog
		Dimension dialogSize = m_Dialog.getPreferredSize();
		Dimension buttonSize = m_ComboButton.getSize();
		Point location = m_ComboButton.getLocationOnScreen();
		// Aligns the popup's right edge with the button's right edge. For example, a button at x
		// 500 with width 24 and a dialog 200 wide gives x = 324.
		int x = location.x + buttonSize.width - dialogSize.width;
		int y = location.y + buttonSize.height;
		
		// adjust vertical position (x is not adjusted)
		if ( (location.y + dialogSize.height) > UITools.getUsableScreenSize(w).height )
			y = location.y - dialogSize.height;
		
		m_Dialog.setLocation(x, y);
		m_Dialog.setVisible(true);
	}
	
	public Calendar getDate() {
		// Returns the picker's calendar even when the text field is blank.
		return m_DatePicker.getCalendar();
	}

	public int getDateInt() {
		
        // return 0 if date field has no content
        if ( m_DateField.getText().equals("") )
            return 0;
		// internal format yyyymmdd as integer value
		Calendar cal = m_DatePicker.getCalendar();
		// Calendar.MONTH counts from 0, hence the +1 before scaling.
		return ( (cal.get( Calendar.YEAR)) * YEAR_SCALE +
					(cal.get( Calendar.MONTH) + 1) * MONTH_SCALE +
					cal.get( Calendar.DAY_OF_MONTH) );
	}
	
	public void setDate(Calendar cal) {
		m_DatePicker.setCalendar(cal);
	}

	public void setDateInt(int date) {
        // Zero resets the picker to the current time with the false flag and blanks the field.
        // Other values are converted by RxTimeTools.getCalendar.
        if ( date == 0 ) {
            m_DatePicker.setCalendar(Calendar.getInstance(), false);
            m_DateField.setText("");
        }
        else
            m_DatePicker.setCalendar(RxTimeTools.getCalendar(date));
	}

    public void setYearRange(int minYear, int maxYear) {
        
        // Non-positive or inverted ranges are ignored without error, and the previous range stays
        // in effect.
        if ( minYear <= 0 || maxYear <= 0 || minYear > maxYear )
            return;
            
        m_DatePicker.setMinYear(minYear);
        m_DatePicker.setMaxYear(maxYear);
    }
    
    public void emptyDateField() {
        // Only the text is cleared. The picker keeps its date, so getDate still returns it while
        // getDateInt returns 0.
        m_DateField.setText("");
    }
    
    public void addDateChangedListener(DateChangedListener listener) {
        // Listeners are registered on the picker itself, so they receive the same events that
        // update the text field.
        m_DatePicker.addDateChangedListener(listener);
    }
    
    public void removeDateChangedListener(DateChangedListener listener) {
        m_DatePicker.removeDateChangedListener(listener);
    }
    
	public Dimension getPreferredSize() {
		// The preferred and minimum size are both fixed at 110×20, whatever the field contents.
		return new Dimension(110, 20);
	}
	
	public Dimension getMinimumSize() {
		return new Dimension(110, 20);
	}
}
