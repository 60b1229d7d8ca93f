package belsatec.uikit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class DatePicker extends RxPanel
{
    private int m_MinYear = 0; // the minimum selectable year
    private int m_MaxYear = 0; //the maximum selectable year
    private Locale m_Locale; //the locale used for printing month and day names
    private Calendar m_Calendar; //the calendar keeping the current selected date
    private Calendar m_PrevCalendar; //the previous calendar before the user selected the current date
    private DayField m_SelectedDayField; //the field currently used for day selection
    private DayField[] m_Days; //the array of days (6 weeks with 7 days)
    private DayField[] m_Weekdays; //the field showing the weekday names
    private JComboBox m_MonthChooser; //the month chooser
    private JComboBox m_YearChooser; //the year chooser
    private int m_Year; //the current selected year
    private int m_Month; //the current selected month
    private int m_Day; //the current selected day
    /**
     * If enforce is true, then a year value outside of the min
     * and max can't be set, it will be forced to the min/max
     * respectively.
     * False otherwise.
     */
    protected boolean m_Enforce = true;

    private static final Color COLOR_BROWN_LINE = new Color( 133, 124, 93 );
    private static final Color COLOR_MEDIUM_BLUE = new Color( 151, 169, 207 );
    private static final Color COLOR_DARK_BLUE = new Color( 89, 116, 185 );
    private static final Color COLOR_SELECTION = new Color( 223, 227, 238 );
    private static final Color COLOR_BACKGROUND = UIManager.getColor( "Panel.background" );

    private static final int FONT_SIZE = 12;
    private final Font FONT_UNSELECTED = new Font( getFont().getFontName(), Font.PLAIN, FONT_SIZE );
    private final Font FONT_SELECTED = new Font( getFont().getFontName(), Font.BOLD, FONT_SIZE );
    
    private LinkedList<DateChangedListener> m_Listeners = new LinkedList<DateChangedListener>(); // The datechanged listeners
    
    private boolean m_ForceInit = false;
    
    /**
     * calendar field class for displaying days and weekdays.
     */
    class DayField extends JLabel
    {
        DayField()
        {
            super();
            init();
        }

        DayField( String label )
        {
            super( label );
            init();
        }

        void init()
        {
            setHorizontalAlignment( CENTER );
            setBorder( BorderFactory.createEmptyBorder( 3, 3, 3, 6 ) );
            setOpaque( true );
        }
    }

    public DatePicker()
    {
        this( Locale.getDefault(), false );
    }
    
    public DatePicker( boolean forceinit )
    {
        this( Locale.getDefault(), forceinit );
        m_ForceInit = forceinit;
    }
    
    /**
     * Unlike the other constructors, this one never sets m_ForceInit, so the grid is always built
     * lazily, on the first hierarchy change or setVisible(true).
     */
    public DatePicker( int minYear, int maxYear )
    {
        super( BoxLayout.Y_AXIS, null );
        m_Locale = Locale.getDefault();
        m_Calendar = Calendar.getInstance( m_Locale );

        m_MinYear = minYear;
        m_MaxYear = maxYear;
        
        createUI();
    }
    
    public DatePicker( Calendar cal )
    {
        this( Locale.getDefault(), cal );
    }
    
    public DatePicker( Locale loc, boolean forceinit )
    {
        this( loc, Calendar.getInstance( loc ), forceinit );
    }
    
    public DatePicker( Locale loc, Calendar cal )
    {
        this( loc, cal, false );
    }
    
    /**
     * The selectable range defaults to the calendar's own year through fifteen years later; for
     * example, a calendar in 2020 allows 2020 to 2035.
     */
    public DatePicker( Locale loc, Calendar cal, boolean forceinit )
    {
        super( BoxLayout.Y_AXIS, null );
        
        m_Locale = loc;
        // The given calendar is kept, not copied, so later picks change the caller's object, and
        // getCalendar returns this same instance.
        m_Calendar = cal;
        m_MinYear = cal.get( Calendar.YEAR );
        m_MaxYear = m_MinYear + 15;
        m_ForceInit = forceinit;

        createUI();
    }
    
    private boolean m_LazyInitDone = false;
    @Override
    public void setVisible( boolean flag )
    {
        if ( flag && !m_LazyInitDone )
            lazyInit();
        
        super.setVisible( flag );
    }
    
    /**
     * creates and initializes the user interface: chooser panel and calendar
     */
    private void createUI()
    {
        // With forceinit the grid is built at once; otherwise it waits for the first hierarchy
        // change, such as being added to a parent.
        if ( m_ForceInit )
            lazyInit();
        else 
        {
            //Lazy init within hierarchy change
            addHierarchyListener( new HierarchyListener()
            {
                @Override
                public void hierarchyChanged( HierarchyEvent he )
                {
                    // The m_Calendar check skips hierarchy events that arrive before a constructor
                    // has assigned the calendar.
                    if ( !m_LazyInitDone && m_Calendar != null )
                        lazyInit();
                }
            } );
        }
    }

    private void lazyInit()
    {
        // The flag is set first, so a hierarchy event fired while components are added below
        // cannot start a second build.
        m_LazyInitDone = true;
        
        setLayout( new BorderLayout() );
        
        // get current date
        m_Day = m_Calendar.get( Calendar.DAY_OF_MONTH );
        m_Month = m_Calendar.get( Calendar.MONTH );
        m_Year = m_Calendar.get( Calendar.YEAR );

        // create and fill month chooser
        m_MonthChooser = new JComboBox<Object>();
        populateMonthChooser();
        m_MonthChooser.setSelectedIndex( m_Month );
        m_MonthChooser.setComponentOrientation( ComponentOrientation.RIGHT_TO_LEFT );
        m_MonthChooser.setFocusable( false );
        m_MonthChooser.setMaximumRowCount( 12 );

        // create and fill year chooser
        m_YearChooser = new JComboBox<Object>();
        populateYearChooser();
        // If the calendar year lies outside the range, the chooser shows the first year in the
        // range, while m_Year keeps the real year.
        if( m_Year < m_MinYear || m_Year > m_MaxYear )
            m_YearChooser.setSelectedIndex( 0 );
        else
            m_YearChooser.setSelectedIndex( m_Year - m_MinYear );
        m_YearChooser.setFocusable( false );
        m_YearChooser.setMaximumRowCount( 20 );

        // create days / weeks
        m_Days = new DayField[42];
        m_Weekdays = new DayField[7];

        // Listeners are attached only after the initial selections are set, so those selections do
        // not trigger a redraw or fire an event.
        m_MonthChooser.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent ev )
            {
                onMonthSelectionChanged();
            }
        } );

        m_YearChooser.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent ev )
            {
                onYearSelectionChanged();
            }
        } );
        
        JPanel monthYearPanel = new JPanel();
        monthYearPanel.setLayout( new BoxLayout( monthYearPanel, BoxLayout.X_AXIS ) );
        monthYearPanel.add( m_MonthChooser );
        monthYearPanel.add( Box.createVerticalGlue() );
        monthYearPanel.add( m_YearChooser );
        
        JPanel gridPanel = new JPanel( new GridLayout( 0, 7 ) );

        for( int i = 0; i < 7; i++ )
        {
            m_Weekdays[i] = new DayField();
            m_Weekdays[i].setBackground( COLOR_MEDIUM_BLUE );
            m_Weekdays[i].setForeground( Color.WHITE );
            gridPanel.add( m_Weekdays[i] );
        }

        populateWeekDays();

        for( int ind = 0; ind < 42; ind++ )
        {
            m_Days[ind] = new DayField( Integer.toString( ind ) );
            m_Days[ind].addMouseListener( new MouseAdapter()
            {
                public void mouseClicked( MouseEvent ev )
                {
                    DayField day = ( DayField )ev.getComponent();
                    onDayClicked( day );
                }

                public void mouseEntered( MouseEvent ev )
                {
                    DayField day = ( DayField )ev.getComponent();
                    dayEntered( day );
                }

                public void mouseExited( MouseEvent ev )
                {
                    DayField day = ( DayField )ev.getComponent();
                    dayExited( day );
                }
            } );

            gridPanel.add( m_Days[ind] );
        }
        
        JPanel pan = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
        pan.setBorder( BorderFactory.createEmptyBorder( 3, 3, 3, 3 ) );
        pan.add( monthYearPanel );
        pan.add( gridPanel );
        
        add( pan );
        createCalendar();
        // Building the picker fires a date-changed event with the starting date, before any user
        // action.
        updateDay( true );
    }

    /**
     * creates all calendar fields corresponding with the current selected month.
     */
    private void createCalendar()
    {
        Calendar cal = Calendar.getInstance( m_Locale );
        cal.set( m_Year, m_Month, m_Day );

        Calendar tmpCalendar =( Calendar ) cal.clone();
        int firstDayOfWeek = tmpCalendar.getFirstDayOfWeek();
        tmpCalendar.set( Calendar.DAY_OF_MONTH, 1 );

        // This is the column of the 1st, counted from the locale's first weekday. For example,
        // with Monday first (2) and the 1st on a Sunday (1), the result is -1, which wraps to 6.
        int firstDay = tmpCalendar.get( Calendar.DAY_OF_WEEK ) - firstDayOfWeek;
        if( firstDay < 0 )
        {
            firstDay += 7;
        }

        int i;
        for( i = 0; i < firstDay; i++ )
        {
            m_Days[i].setText( "" );
        }

        // Going forward one month and back again fixes the end point for the loop while keeping
        // tmpCalendar on the 1st.
        tmpCalendar.add( Calendar.MONTH, 1 );
        Date firstDayInNextMonth = tmpCalendar.getTime();
        tmpCalendar.add( Calendar.MONTH, -1 );

        Date day = tmpCalendar.getTime();
        int n = 0;
        while( day.before( firstDayInNextMonth ) )
        {
            m_Days[i + n].setText( Integer.toString( n + 1 ) );
            m_Days[i + n].setForeground( Color.BLACK );
            if( tmpCalendar.get( Calendar.DAY_OF_YEAR ) == cal.get( Calendar.DAY_OF_YEAR ) && cal.get( Calendar.YEAR ) == cal.get( Calendar.YEAR ) )
            {
            }

            n++;
            tmpCalendar.add( Calendar.DAY_OF_MONTH, 1 );
            day = tmpCalendar.getTime();
        }

        int j = 1;
        for( int k = n + i; k < 42; k++ )
        {
            m_Days[k].setText( Integer.toString( j++ ) );
            m_Days[k].setForeground( Color.GRAY );
        }

        // The grid text has changed, so the old highlight no longer points at the right day;
        // updateDay sets a new one.
        unselectDay();
    }

    private void populateYearChooser()
    {
        if( m_YearChooser.getItemCount() > 0 )
        {
            m_YearChooser.removeAllItems();
        }
        for( int i = m_MinYear; i <= m_MaxYear; i++ )
        {
            // The index of each item equals its year minus m_MinYear, and setCalendar relies on
            // that to select by index.
            m_YearChooser.addItem( new Integer( i ) );
        }
    }

    private void populateMonthChooser()
    {
        DateFormatSymbols dateFormatSymbols = new DateFormatSymbols( m_Locale );
        String[] monthNames = dateFormatSymbols.getMonths();
        if( m_MonthChooser.getItemCount() > 0 )
        {
            m_MonthChooser.removeAllItems();
        }
        // Only the first twelve names are used; getMonths can return a thirteenth entry that is
        // empty for most calendars.
        for( int i = 0; i < 12; i++ )
        {
            m_MonthChooser.addItem( monthNames[i] );
        }
    }

    private void populateWeekDays()
    {
        // populate array with weekday names (SUNDAY - SATURDAY or other
        // according to the locale)
        DateFormatSymbols dateFormatSymbols = new DateFormatSymbols( m_Locale );
        String[] weekdays = dateFormatSymbols.getShortWeekdays();
        // Calendar weekday constants run from SUNDAY = 1 to SATURDAY = 7, and getShortWeekdays is
        // indexed the same way. An index past 7 wraps back by 7; for example, with Monday first, i
        // = 6 gives index 1, which is Sunday.
        int firstWeekDay = Calendar.getInstance( m_Locale ).getFirstDayOfWeek();

        for (int i = 0; i < 7; i++)
        {
            // Each weekday header shows only the first character of its short name.
            if ( i + firstWeekDay <= 7 )        m_Weekdays[i].setText( weekdays[i + firstWeekDay].substring( 0, 1 ) );
            else                                m_Weekdays[i].setText( weekdays[i + firstWeekDay - 7].substring( 0, 1 ) );
        }
    }

    /**
     * called if a day field has been clicked by the user. this method
     * determines the day and update the calendar.
     * 
     * @param day
     *            the clicked day field
     */
    private void onDayClicked( DayField day )
    {
        // A blank field is padding before the 1st and is ignored. A grey field from the next month
        // is parsed as a day of the month currently shown.
        if( !day.getText().equals( "" ) )
        {
            m_Day = Integer.parseInt( day.getText() );
            // updateDay copies the calendar as the previous date before it sets the new one.
            updateDay( true );
            day.setBackground( COLOR_BACKGROUND );
        }
    }

    /**
     * called if a day field is entered by the mouse. this method
     * highlights the entered day field.
     * 
     * @param day
     *            the entered day field
     */
    private void dayEntered( DayField day )
    {
        day.setBackground( COLOR_SELECTION );
    }

    /**
     * called if a day field is exited by the mouse. this method
     * removes the highlight of the exited day field.
     * 
     * @param day
     *            the exited day field
     */
    private void dayExited( DayField day )
    {
        day.setBackground( COLOR_BACKGROUND );
    }

    /**
     * called if a month is selected in the month combo box. this method
     * creates a new calendar corresponding to the selected month an redraws all
     * labels.
     * 
     */
    private void onMonthSelectionChanged()
    {
        m_Month = m_MonthChooser.getSelectedIndex();
        createCalendar();
        // The highlight is restored only when the grid shows the month and year of the committed
        // date, and no event is fired for browsing.
        if( m_Month == m_Calendar.get( Calendar.MONTH ) && 
                m_Year == m_Calendar.get( Calendar.YEAR ) )
        {
            updateDay( false );
        }
    }
    
    /**
     * called if a new year is selected in the year combo box. this method
     * creates a new calendar for the corresponding year and redraws all labels.
     * 
     */
    private void onYearSelectionChanged()
    {
        // The index is -1 while populateYearChooser clears and refills the items, and the year is
        // kept in that case.
        if( m_YearChooser.getSelectedIndex() > -1 )
        {
            m_Year = ( ( Integer )m_YearChooser.getSelectedItem() ).intValue();
        }
        createCalendar();
        if( m_Month == m_Calendar.get( Calendar.MONTH ) && 
                m_Year == m_Calendar.get( Calendar.YEAR ) )
        {
            updateDay( false );
        }
    }

    /**
     * updates the current day by marking the correct field with selected color.
     * 
     * @param fireEvent
     *            whether to update the calendar and fire the date changed event
     */
    private void updateDay( boolean fireEvent )
    {
        for( int i = 0; i < 42; i++ )
        {
            // The first field whose text matches the day wins. This is always inside the current
            // month, because leading fields are blank and trailing fields start again at 1 after
            // the last day.
            if( m_Days[i].getText().equals( Integer.toString( m_Day ) ) )
            {
                if( m_SelectedDayField != null )
                {
                    m_SelectedDayField.setBorder( BorderFactory.createEmptyBorder() );
                    m_SelectedDayField.setFont( FONT_UNSELECTED );
                }
                m_Days[i].setBorder( BorderFactory.createMatteBorder( 2, 1, 2, 1, COLOR_DARK_BLUE ) );
                m_Days[i].setFont( FONT_SELECTED );
                m_SelectedDayField = m_Days[i];

                break;
            }
        }
        if( fireEvent )
        {
            // The old value is cloned before the change so listeners receive the previous date as
            // well as the new one.
            m_PrevCalendar = ( Calendar )m_Calendar.clone();
            m_Calendar.set( m_Year, m_Month, m_Day );
            fireDateChangedEvent();
        }
    }

    /**
     * unselects the selected day
     */
    private void unselectDay()
    {
        if( m_SelectedDayField != null )
        {
            m_SelectedDayField.setBorder( BorderFactory.createEmptyBorder() );
            m_SelectedDayField.setFont( FONT_UNSELECTED );
            m_SelectedDayField = null;
        }
    }

    /**
     * adds a DateChangedListener to this date picker.
     * 
     * @param listener
     *          the date changed listener
     */
    public void addDateChangedListener( DateChangedListener listener )
    {
        m_Listeners.add( listener );
    }
    
    /**
     * removes a DateChangedListener from this date picker.
     * 
     * @param listener
     *          the date changed listener
     */
    public void removeDateChangedListener( DateChangedListener listener )
    {
        m_Listeners.remove( listener );
    }
    
    /**
     * called for firing the DateChanged Event.
     * 
     */
    private void fireDateChangedEvent()
    {
        DateChangedEvent event = new DateChangedEvent( this, m_Calendar, m_PrevCalendar );
        // A listener that throws an Exception does not stop the remaining listeners from being
        // called.
        for( DateChangedListener listener : m_Listeners )
        {
            try
            {
                listener.dateChanged( event );
            } catch( Exception e )
            {
                
            }
        }
    }
    
    public String getName()
    {
        return "DatePicker";
    }
    
    /**
     * Set max year.
     * 
     * @param maxYear 
     *                   int value representing max year.
     */
    public void setMaxYear( int maxYear )
    {
        m_MaxYear = maxYear;
        if ( m_LazyInitDone )
        {
            Object item = m_YearChooser.getSelectedItem();
            populateYearChooser();
            // Re-selecting the old item after refilling lets the combo keep its year if that year
            // is still in the range.
            m_YearChooser.setSelectedItem( item );
            updateDay( false );
        }
    }
    
    /**
     * Set min year.
     * 
     * @param minYear 
     *                   int value representing min year.
     */
    public void setMinYear( int minYear )
    {
        m_MinYear = minYear;
        if ( m_LazyInitDone )
        {
            Object item = m_YearChooser.getSelectedItem();
            populateYearChooser();
            m_YearChooser.setSelectedItem( item );
            updateDay( false );
        }
    }
    
    /**
     * sets the given Calendar for this data picker and fire date changed event
     * @param cal 
     *              the new calendar for this date picker.
     */
    public void setCalendar( Calendar cal )
    {
        setCalendar( cal, true );
    }
    
    /**
     * sets the given Calendar for this data picker
     * @param cal 
     *              the new calendar for this date picker.
     */
    public void setCalendar( Calendar cal, boolean fireEvent )
    {
        m_Year = cal.get( Calendar.YEAR );
        // Out-of-range years are clamped to January 1 of the minimum year or December 31 of the
        // maximum year. With m_Enforce false the year is kept, even if the chooser cannot show it.
        if( m_Year < m_MinYear && m_Enforce )
        {
            m_Year = m_MinYear;
            m_Month = 0;
            m_Day = 1;
        }
        else if( m_Year > m_MaxYear && m_Enforce )
        {
            m_Year = m_MaxYear;
            m_Month = 11;
            m_Day = 31;
        }
        else
        {
            m_Month = cal.get( Calendar.MONTH );
            m_Day = cal.get( Calendar.DAY_OF_MONTH );   
        }
        
        // Before the grid exists, only the stored date and calendar are updated; lazyInit later
        // reads them from m_Calendar.
        if ( m_LazyInitDone ) 
        {
            createCalendar();
            m_MonthChooser.setSelectedIndex( m_Month );
            int newindex = (m_Year - m_MinYear);
            if ( newindex >= 0 && newindex < m_YearChooser.getItemCount() ) 
                m_YearChooser.setSelectedIndex( newindex );
            updateDay( fireEvent );
        }
        else if ( fireEvent )
        {
            m_PrevCalendar = ( Calendar )m_Calendar.clone();
            m_Calendar.set( m_Year, m_Month, m_Day );
            fireDateChangedEvent();
        }
    }
    
    /**
     * Set the current date for this date picker.
     * 
     * @param date 
     *               {@link Date} object which represents the date to be set.
     */
    public void setDate( Date date )
    {
        Calendar cal = Calendar.getInstance(m_Locale);
        cal.setTime( date );
        setCalendar( cal );
    }
    
    /**
     * Set the current date for this date picker.
     * 
     * @param date 
     *               {@link Date} object which represents the date to be set.
     */
    public void setDate( Date date, boolean fireEvent )
    {
        Calendar cal = Calendar.getInstance(m_Locale);
        cal.setTime( date );
        setCalendar( cal, fireEvent );
    }
    
    /**
     * Set the current locale for this date picker.
     * 
     * @param locale
     */
    public void setLocale( Locale locale )
    {
        m_Locale = locale;
        if ( m_LazyInitDone )
        {
            populateMonthChooser();
            populateWeekDays();
        }
    }

    /**
     * Get the max year
     * 
     * @return 
     *          int value representing the max year.
     */
    public int getMaxYear()
    {
        return m_MaxYear;
    }
    
    public int getMinYear()
    {
        return m_MinYear;
    }
    
    public Calendar getCalendar()
    {
        return m_Calendar;
    }
    
    /**
     * Get the current date in medium format.
     */
    public String getDateShort()
    {
        Date d = m_Calendar.getTime();
        DateFormat df = DateFormat.getDateInstance( DateFormat.MEDIUM, m_Locale );
        return df.format( d ).toString();
    }
    
    /**
     * Get current locale for this date picker.
     * 
     * @return 
     *          {@link Locale} for this date picker.
     */
    public Locale getLocale()
    {
        return m_Locale;
    }
}
