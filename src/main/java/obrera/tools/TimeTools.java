package obrera.tools;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
* This is class is used to transform the time
 * as it is in our data management system
 * in a format that the regular "fancy" Java
 * class understands: The UDT (Calendar)
*/
public class TimeTools
{
    public static final int IDX_DYEAR = 0;
    public static final int IDX_DMONTH = 1;
    public static final int IDX_DDAY = 2;

    /**
     * A UDT time is hour*10000000 + minute*100000 + second*1000 + millisecond. For example,
     * 14:30:05.250 is 143005250.
     */
    public static final int HOUR_SCALE = 10000000;
    public static final int MINUTE_SCALE = 100000;
    public static final int SECOND_SCALE = 1000;

    /**
     * A UDT date is year*10000 + month*100 + day. For example, 5 March 2014 is 20140305.
     */
    private static final int YEAR_SCALE = 10000;
    private static final int MONTH_SCALE = 100;
    private static final int TIME_HHMM_SCALE = 100;

    private TimeTools()
	{
	}
    /**
	* Calculates the difference in days between two dates
        in the UDT( int ) representation.
	*
	* @param src      source date
	* @param des      date to subtract
	* @return      difference in days
	*/
	public static int getDateDiff( int src, int des )
    {
        return getDateDiff( src, des, false);
    }

        /**
	* Calculates the difference in days between two dates
        in the UDT( int ) representation.
	*
	* @param src      source date
	* @param des      date to subtract
        * @param allowNegative  allow diff to be negative
	* @return      difference in days
	*/
	public static int getDateDiff( int src, int des, boolean allowNegative)
    {
        // Splits a date such as 20140305 into year 2014, month 3 and day 5.
        int src_years = src / YEAR_SCALE;
		int scratch = src_years * YEAR_SCALE;
		int rest = src - scratch;

		int src_months = rest / MONTH_SCALE;
		scratch = src_months * MONTH_SCALE;

		int src_dates = rest - scratch;

        int des_years = des / YEAR_SCALE;
		scratch = des_years * YEAR_SCALE;
		rest = des - scratch;

		int des_months = rest / MONTH_SCALE;
		scratch = des_months * MONTH_SCALE;

		int des_dates = rest - scratch;

        Calendar source = Calendar.getInstance();
        Calendar target = Calendar.getInstance();

        source.clear();
        target.clear();

        // Calendar months are zero based
        source.set( src_years, src_months - 1, src_dates );
        target.set( des_years, des_months - 1, des_dates );

        long s = source.getTimeInMillis();
        long d = target.getTimeInMillis();

        // Without allowNegative the result is the absolute difference. With allowNegative it is
        // src minus des, so it is negative when src is earlier.
        if( allowNegative == false && s <= d)
            s = d - s;
        else
            s = s - d;

        // Only whole days are counted, and any remainder is truncated.
        long days = s / (1000 * 60 * 60 * 24);

        return (int)days;
    }

    /**
	* Calculates the difference in seconds between two UDT
        date and time values.
	*
	* @param srcdt      source date and time
	* @param desdt      date and time to subtract
	* @return      difference in seconds
	*/
	public static int getSecDiff( long srcdt, long desdt )
    {
       // The date is packed in the upper 32 bits and the time in the lower 32 bits, as built by
       // dateTimeToLong.
       int src = (int)(srcdt >> 32);
       int des = (int)(desdt >> 32);

       int srct = (int)(srcdt & 0xFFFFFFFFL);
       int dest = (int)(desdt & 0xFFFFFFFFL);


        int src_years = src / YEAR_SCALE;
		int scratch = src_years * YEAR_SCALE;
		int rest = src - scratch;

		int src_months = rest / MONTH_SCALE;
		scratch = src_months * MONTH_SCALE;

		int src_dates = rest - scratch;


        int src_hours = srct / HOUR_SCALE;
		scratch = src_hours * HOUR_SCALE;
		rest = srct - scratch;

		int src_minutes = rest / MINUTE_SCALE;
		scratch = src_minutes * MINUTE_SCALE;
                rest = rest - scratch;

	// Milliseconds are dropped, so the result counts whole seconds only.
	int src_seconds = rest / SECOND_SCALE;


        int des_years = des / YEAR_SCALE;
		scratch = des_years * YEAR_SCALE;
		rest = des - scratch;

		int des_months = rest / MONTH_SCALE;
		scratch = des_months * MONTH_SCALE;

		int des_dates = rest - scratch;


        int des_hours = dest / HOUR_SCALE;
		scratch = des_hours * HOUR_SCALE;
		rest = dest - scratch;

		int des_minutes = rest / MINUTE_SCALE;
		scratch = des_minutes * MINUTE_SCALE;
                rest = rest - scratch;

	int des_seconds = rest / SECOND_SCALE;

        Calendar source = Calendar.getInstance();
        Calendar target = Calendar.getInstance();

        source.clear();
        target.clear();

        // Calendar months are zero based
        source.set( src_years, src_months - 1, src_dates, src_hours, src_minutes, src_seconds );
        target.set( des_years, des_months - 1, des_dates, des_hours, des_minutes, des_seconds );

        long s = source.getTimeInMillis();
        long d = target.getTimeInMillis();

        s = s - d;

        int secs = (int)(s / 1000);

        return secs;
    }

	/**
	* Adds a number of seconds to a UDT date and time value.
	*
	* @param srcdt      source date and time
	* @param secstoadd  seconds to add
	* @return      the resulting date and time
	*/
	public static long addSecsToLong( long srcdt, int secstoadd )
    {
        Calendar source = longToCalendar(srcdt);
        long mt = source.getTimeInMillis();
        // The value is widened to long before multiplying. A negative secstoadd moves the time
        // backwards.
        mt += ((long)secstoadd * 1000);
        source.setTimeInMillis(mt);

        int time = getTimeInt(source);
        int date = getDateInt(source);

        return dateTimeToLong(date, time);
    }

    public static Calendar longToCalendar(long srcdt)
    {
        // dateArrFromLong already returns a zero-based month, so no -1 is applied here, unlike in
        // getDateDiff.
        int[] dates = dateArrFromLong(srcdt);
        int src_years = dates[0];
        int src_months = dates[1];
        int src_dates = dates[2];

        int[] times = timeArrFromLong(srcdt);
        int src_hours = times[0];
        int src_minutes = times[1];
        int src_seconds = times[2];
        int src_mseconds = times[3];

        Calendar source = Calendar.getInstance();
        source.clear();
        source.set(src_years, src_months, src_dates, src_hours, src_minutes, src_seconds);
        source.set(Calendar.MILLISECOND, src_mseconds);

       return source;
    }
   /**
	* From a calendar the current date
	* the date will be "compressed"to
        * the UDT as used by metadata.
	*
	* @return Returns the date as int.
	*/
    public static int getDateInt() {
        return getDateInt( Calendar.getInstance () );
    }

    //=========================================================================

    /**
	* From a calendar the current date
	* the date will be "compressed"to
        * the UDT as used by metadata.
	*
	* @param rightNow  the current time as Calendar
	* @return Returns the date as int.
	*/
    private static int getDateInt( Calendar rightNow ) {
        // Calendar months are zero-based, so 1 is added. March gives 2+1=3.
        return (( rightNow.get (Calendar.YEAR) * 10000)
           + (( rightNow.get(Calendar.MONTH) + 1) * 100)
           + ( rightNow.get (Calendar.DATE)));
    }

    /**
	* From a calendar the current time
	* will be "compressed" to the UDT as
        * used by the metadata.
	*
	* @return Returns the time as int.
	*/
    public static int getTimeInt() {
        return  getTimeInt(Calendar.getInstance ());
    }

    /**
	 * Strips the milliseconds from a UDT time.
	 *
	 * @return Returns the time as int without the milliseconds.
	 */
    public static int getTimeWithoutMilliseconds(int rightNow) {
        return  rightNow/1000;
    }

    /**
	 * Converts seconds to milliseconds.
	 *
	 * @return Returns the milliseconds as double
	 */
   
    public static double secondsToMilliseconds(double twentieSeconds)
   {
       return twentieSeconds*1000;
    }


    /**
	 * From a calendar this function will return the current year 
	 *
	 * @return Returns the Current Year.
	 */
    public static int getCurrentYear()
   {
       Calendar cal = Calendar.getInstance();
       return cal.get(Calendar.YEAR); 
    }


    /**
	 * From the UDT the current age will be calculated
	 *
	 * @return Returns the patients age.
	 */
    public static int getAge(int dateOfBirth)
   {
       int today = getDateInt(); 
       // Whole years from the packed difference. For today 20240301 and birth 20000302 the
       // difference is 239999, giving 23, because the birthday has not yet been reached.
       int age = (today-dateOfBirth)/10000;
       return age;
    }

    /**
	 * From the UDT the current age will be calculated in months
	 *
	 * @return Returns the patients age in months
	 */
    public static int getAgeInMonths(int birth)
    {
       int today = getDateInt(); 
       
       int years = (today / 10000) - (birth / 10000);
       // Days are ignored, and a year is borrowed when the month difference is negative. For today
       // 20240201 and birth 20231115: 1 year and -9 months becomes 0 years and 3 months, giving 3.
       int months = ((today % 10000) / 100) - ((birth % 10000) / 100);
     
      
       if (months < 0) {
           years--;
           months += 12;
       }
       return years * 12 + months;
    }
    

    //=========================================================================

    /**
	* From a calendar the current time
	* will be "compressed" to the UDT as
        * used by the metadata.
	*
	* @param rightNow  the current time as Calendar
	* @return Returns the time as int.
	*/
    private static int getTimeInt( Calendar rightNow ) {
        // convert to 24 hr clock if stupid 12 hr flag is set
	int pm = (rightNow.get (Calendar.AM_PM) == Calendar.PM) ? 12 : 0;

        // HOUR runs from 0 to 11. Adding 12 for PM gives a 0 to 23 hour.
        return(( (pm + rightNow.get (Calendar.HOUR)) * 10000000 )
           + (rightNow.get (Calendar.MINUTE) * 100000 )
           + (rightNow.get (Calendar.SECOND) * 1000)
           + (rightNow.get (Calendar.MILLISECOND)));
    }

    /**
	* From a calendar the current time
	* will be "compressed" to HHMM.
	*
	* @return Returns the time as int.
	*/
    public static int getTimeHHMM() {
    	Calendar rightNow = Calendar.getInstance ();
    	// convert to 24 hr clock if stupid 12 hr flag is set
	int pm = (rightNow.get (Calendar.AM_PM) == Calendar.PM) ? 12 : 0;

	int hour =  pm + rightNow.get (Calendar.HOUR);
	int minute = rightNow.get (Calendar.MINUTE);

	return ( (hour * TIME_HHMM_SCALE) + minute );
    }

   /**
	* From an UDT date a Gregorian calendar object
	* will be generated. The time will be 0.00.00h
	* the milliseconds will be 0.
	*
	* @param date  the date as UDT
	* @return Returns the calendar.
	*/
    public static Calendar getCalendar( int date )
    {
        int year = date / 10000;
        date -= ( year * 10000 );

        int month = date / 100;
        date -= ( month * 100 );

        int day = date;

        // The month is made zero-based for GregorianCalendar.
        month--;

	GregorianCalendar gc = new GregorianCalendar (year,  month, day, 0, 0, 0);
        return gc;
    }

    /**
     * These formats and this calendar are shared by all static calls and use the default locale
     * that applies when the class is loaded.
     */
    private static DateFormat m_DateInstance = DateFormat.getDateInstance(DateFormat.SHORT);
    private static DateFormat m_TimeInstance = DateFormat.getTimeInstance(DateFormat.SHORT);

    private static Calendar m_Calendar = Calendar.getInstance();

    /**
	* The input parameter in the UDT format
	* will be translated into a "nice" string.
	*
	* @param date  the date as UDT
	* @return Returns the formatted date.
	*/
    public static String formatDate( int date )
    {
        int year = date / 10000;
        date -= ( year * 10000 );

        int month = date / 100;
        date -= ( month * 100 );

        int day = date;

        month--;

	GregorianCalendar gc = new GregorianCalendar (year,  month, day, 0, 0, 0);
        Date d = gc.getTime();

        return (m_DateInstance.format(d));
    }

     /**
	* The input parameter in the UDT format
	* will be translated into a "nice" string.
	*
	* @param time  the time as UDT
	* @return Returns the formatted time.
	*/
    public static String formatTime( int time )
    {
        int hour = time / 10000000;
        time -= ( hour * 10000000 );

        // convert to 12 hr clock
        int ampm = 0;
        // Hours 13 to 23 become 1 to 11 with PM set.
        if( hour > 12 )
        {
            hour -= 12;
            ampm = 1;
        }

        int minute = time / 100000;
        time -= ( minute * 100000 );

        int second = time / 1000;
        time -= ( second * 1000 );

        int millisec = time;

        // Only the time fields are set, and the date part of the shared calendar is left as it is.
        m_Calendar.set( Calendar.HOUR, hour );
        m_Calendar.set( Calendar.AM_PM, ampm );
        m_Calendar.set( Calendar.MINUTE, minute );
        m_Calendar.set( Calendar.SECOND, second );
        m_Calendar.set( Calendar.MILLISECOND, millisec );

        Date d = m_Calendar.getTime();

        return (m_TimeInstance.format(d));
    }

    /**
     * Parses a date string into an integer array of year, month and day.
     * @param strDate the date string, at least 8 characters
     * @return the year, month and day values
     * @throws NumberFormatException if the string is too short or not numeric
     */
    public static int[] dateToIntArr(String strDate)
            throws NumberFormatException
    {
        int len = strDate.length ();
        if (strDate.length() < 8)
        {
            throw new NumberFormatException( "Invalid date string, length=" + len );
        }

        int iarr[] = new int[3];

        iarr[IDX_DYEAR] = Integer.parseInt ( strDate.substring(0, 4) );
        iarr[IDX_DMONTH] = Integer.parseInt ( strDate.substring(4, 6) );
        iarr[IDX_DDAY] = Integer.parseInt ( strDate.substring(6, 8) );

        return(iarr);
    }

    /**
    * Returns the current time as H:M:S:MS for debug output.
    */
    public static String getDebugTimeString() {
        Calendar rightNow = Calendar.getInstance ();
        int pm = (rightNow.get (Calendar.AM_PM) == Calendar.PM) ? 12 : 0;

        String strHour = Integer.toString( pm + rightNow.get (Calendar.HOUR) );
        String strMinute = Integer.toString( rightNow.get (Calendar.MINUTE) );
        String strSecond = Integer.toString( rightNow.get (Calendar.SECOND) );
        String strMS = Integer.toString( rightNow.get (Calendar.MILLISECOND) );

        return( new String(strHour + ":" + strMinute + ":" + strSecond + ":" + strMS ));
    }
 /**
    * The input parameter in the UDT format
    * will be translated into a "nice" string.
    *
    * @param strDate  the date in format : YYYYMMDD
    * @return Returns the formatted date, or "0" for a missing or short string.
    */
    public static String formatDate( String strDate )
    {
        // A null string or one shorter than 8 characters gives "0" instead of throwing.
        if( strDate == null || strDate.length() < 8)
        {
            return( "0" );
        }

        int year = subStringToInt( strDate, 0,4 );
        int month = subStringToInt( strDate, 4,2 );
        int day = subStringToInt( strDate, 6,2 );

        month--;

    GregorianCalendar gc = new GregorianCalendar (year,  month, day, 0, 0, 0);
        Date date = gc.getTime();

        return (m_DateInstance.format(date));
    }

   /**
   * Parses a substring as an integer, 0 if it is not a number.
   */
   public static int subStringToInt(String text,int nBeg,int nLen)
   {
        // A substring that is not a number gives 0. A range past the end of the text throws here,
        // outside the try block.
        String ss = text.substring (nBeg,(nBeg+nLen));

        int nVal = 0;

        try
        {
                nVal = Integer.parseInt(ss);
        }
        catch (Exception e)
        {
        }
        return(nVal);
   }

   /**
    * Extract hour from UDT full date and time representation.
    *
    * @param datetime    UDT date and time
    * @return                The hour as int < 24
    */

    public static int hoursFromLong(long datetime) {
        int time = (int)(datetime & 0xFFFFFFFFL);

        int hour = time / 10000000;
        time -= ( hour * 10000000 );

        // convert to 12 hr clock if the calendar has no 24 hr day
        if( m_Calendar.getActualMaximum (Calendar.HOUR_OF_DAY) < 23 )
        {
            if( hour > 12 )
            {
                hour -= 12;
            }
        }

    return hour;
    }

        /**
    * Extract minutes from UDT full date and time representation.
    *
    * @param datetime    UDT date and time
    * @return                The minutes as int < 60
    */

    public static int minutesFromLong(long datetime) {
        int time = (int)(datetime & 0xFFFFFFFFL);

        int hour = time / 10000000;
        time -= ( hour * 10000000 );

        int minute = time / 100000;

    return minute;
    }

     /**
    * From UDT full date and time representation
    *
    * @param datetime    UDT date and time
    * @return                hour, minute, second and millisecond
    */
     public static int[] timeArrFromLong(long datetime)
     {
        int time = (int)(datetime & 0xFFFFFFFFL);
        int hour = time / 10000000;
        time -= ( hour * 10000000 );

        int minute = time / 100000;
        time -= ( minute * 100000 );

        int second = time / 1000;
        time -= ( second * 1000 );

        int msecond = time;

         int times[] = new int[4];
         times[0] = hour;
         times[1] = minute;
         times[2] = second;
         times[3] = msecond;

         return times;
     }

     public static int[] dateArrFromLong(long datetime)
     {
       int src = (int)(datetime >> 32);

       int src_years = src / YEAR_SCALE;
		int scratch = src_years * YEAR_SCALE;
		int rest = src - scratch;

		int src_months = rest / MONTH_SCALE;
		scratch = src_months * MONTH_SCALE;

		int src_dates = rest - scratch;

         int times[] = new int[3];
         times[0] = src_years;
         // The month is returned zero-based, ready for Calendar.set.
         times[1] = src_months-1;
         times[2] = src_dates;

         return times;
     }

     public static String formatDateTime(long datetime, String separator)
     {
         Calendar source = longToCalendar(datetime);
         int date = getDateInt(source);
         int time = getTimeInt(source);

         // The value passes through a Calendar, so out-of-range fields are normalised before
         // formatting.
         return formatDate(date) + separator + formatTime(time);
     }

     /**
      * Packs a UDT date into the upper and a UDT time into the lower 32 bits.
      */
     public static long dateTimeToLong(int date, int time)
     {
         // For example, date 20140305 and time 143005250 give (20140305 << 32) + 143005250. A
         // valid time is at most 235959999, which fits in the lower 32 bits without reaching the
         // sign bit.
         long d = (long)date;
         d = d << 32;
         d = d + time;
         return d;
     }

    public static void main( String argv[] ){

        String str = TimeTools.formatDate( "20020214" );

        System.out.println( str );

        int date = getDateInt();

        System.out.println( date );

        str = formatDate( date );

        System.out.println( str );

        int time = getTimeInt();

        System.out.println( time );

        str = formatTime( time );

        System.out.println( str );

        int timehhmm = getTimeHHMM();

        System.out.println( timehhmm );


    }
}
