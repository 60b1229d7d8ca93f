/*
 * Converts between packed date and time numbers, Calendar objects and display strings. A date int
 * holds year*10000 + month*100 + day, a time int holds hour*10000000 + minute*100000 + second*1000
 * + milliseconds, and a datetime long puts the date int in the high 32 bits and the time int in
 * the low 32. Arithmetic on these values decodes them into a Calendar in the default time zone,
 * changes the epoch milliseconds, and encodes the result again with getDateInt and getTimeInt.
 * Display methods use locale DateFormat instances created once, and the time formatters also share
 * one static Calendar whose time fields each call overwrites.
 */
package ralradex.tools;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Time utility class
 */

@SuppressWarnings("deprecation")
public class RxTimeTools {

        // Integer array indexes to dates in dateArrFromLong() -method.
    public static final int IDX_DYEAR  = 0;
    /**
     * dateToIntArr uses these same indexes but leaves the month 1-based, whereas dateArrFromLong
     * stores it 0-based.
     */
    public static final int IDX_DMONTH = 1;
    public static final int IDX_DDAY   = 2;

    /**
     * Every member is static, so the private constructor keeps the class from being instantiated.
     */
    private RxTimeTools() {}

    /**
     * Time must be non-negative and below 2^31 so that it stays in the low word; the largest time
     * int, 235959999, fits. Example: (20240305, 134501050) gives 20240305 * 2^32 + 134501050, and
     * dateArrFromLong and timeArrFromLong split it again.
     */
    public static long dateTimeToLong(int date, int time) {
            // result is ((date as long)<<32) + time
        long longtime = date;
        // Shifting before the addition moves the date into the high word, leaving the low 32 bits
        // free for the time.
        longtime = longtime << 32;
        longtime += time;
        return longtime;
    }

    /**
     * Returns current timestamp in actual time zone
     */
    public static String getTimeStamp() {

        Calendar rightNow = Calendar.getInstance();
        // Calendar.HOUR runs 0-11, so adding 12 when AM_PM is 1 (PM) gives a 24-hour value, e.g. 1
        // PM becomes 13.
        int pm = 0;
        if (rightNow.get(Calendar.AM_PM) == 1) {
            pm = 12;
        }

        String strYear = Integer.toString(rightNow.get(Calendar.YEAR));
        // Calendar.MONTH is 0-based, so one is added to get 01-12.
        String strMonth = Integer.toString(rightNow.get(Calendar.MONTH) + 1);
        String strDay = Integer.toString(rightNow.get(Calendar.DATE));

        String strHour = Integer.toString(rightNow.get(Calendar.HOUR) + pm);
        String strMinute = Integer.toString(rightNow.get(Calendar.MINUTE));
        String strSecond = Integer.toString(rightNow.get(Calendar.SECOND));

        strMonth = StrTools.addLeadingZeros(strMonth, 2);
        strDay = StrTools.addLeadingZeros(strDay, 2);
        strHour = StrTools.addLeadingZeros(strHour, 2);
        strMinute = StrTools.addLeadingZeros(strMinute, 2);
        strSecond = StrTools.addLeadingZeros(strSecond, 2);

        // Result looks like "20240305_134501"; the year is not padded, the other parts are padded
        // to two digits.
        return new String(strYear + strMonth + strDay + "_" + strHour + strMinute + strSecond);

      } // getTimeStamp()

    public static String getDateString() {
        // Uses the current instant in the default time zone.
        return( getDateString( Calendar.getInstance() ) );
    } // getDateString()

    public static String getDateString(Calendar rightNow) {

        String strYear = Integer.toString(rightNow.get(Calendar.YEAR));
        String strMonth = Integer.toString(rightNow.get(Calendar.MONTH) + 1);
        String strDay = Integer.toString(rightNow.get(Calendar.DATE));

        strMonth = StrTools.addLeadingZeros(strMonth, 2);
        strDay = StrTools.addLeadingZeros(strDay, 2);

        return new String(strYear + strMonth + strDay);

      } // getDateString()

    public static String getTimeString() {
        return (getTimeString(Calendar.getInstance()));
    } // getTimeString()

    public static String getTimeString(Calendar rightNow) {

        int pm = 0;
        if (rightNow.get(Calendar.AM_PM) == 1) {
            pm = 12;
        }

        String strHour = Integer.toString(rightNow.get(Calendar.HOUR) + pm);
        String strMinute = Integer.toString(rightNow.get(Calendar.MINUTE));
        String strSecond = Integer.toString(rightNow.get(Calendar.SECOND));

        strHour = StrTools.addLeadingZeros(strHour, 2);
        strMinute = StrTools.addLeadingZeros(strMinute, 2);
        strSecond = StrTools.addLeadingZeros(strSecond, 2);

        return new String(strHour + strMinute + strSecond);
    } // getTimeString()


    public static String getDateTimeString() {

        String date = getDateString();
        String time = getTimeString();

        // The date and time are joined with two spaces, e.g. "20240305  134501".
        return date + "  " + time;
    }


    public static String getISO8601DateTime() {
        TimeZone tz;
        // The Z is a quoted literal rather than a zone pattern, so it is accurate only because the
        // formatter's zone is set to UTC below; seconds are not included.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
        tz = TimeZone.getTimeZone("UTC");
        df.setTimeZone(tz);

        return df.format(new Date());

    } // getISO8601DateTime()



    public static String formatISO8601Date(int nDate) {
        String dob = "";
        // 18000000 is year 1800 in the yyyymmdd encoding, so any earlier value, including 0,
        // yields an empty string.
        if (nDate < 18000000) {
            return dob;  // not a real date...
        }
        // Example: 20240305 gives year 2024, remainder 305, month 3 and day 5, formatted as
        // "2024-03-05".
        int year = nDate / YEAR_SCALE;
        nDate = nDate - (YEAR_SCALE * year);
        int month = nDate / MONTH_SCALE;
        int day = nDate - (MONTH_SCALE * month);

        String strYear = "";
        String strMonth = "";
        String strDay = "";
        try {
            strYear = Integer.toString(year);
            strMonth = Integer.toString(month);
            strDay = Integer.toString(day);

        } catch (Exception ex) {
            System.out.println("formatISO8601Date: Illegal conversion" + year + " " + month + " " + day);
            return dob;

        }

        int nMinLen = 2;
        strMonth = StrTools.addLeadingZeros(strMonth, nMinLen);
        strDay = StrTools.addLeadingZeros(strDay, nMinLen);

        return strYear + "-" + strMonth + "-" + strDay;
    }


    public static int getDateDiff( int src, int des ) {

        // Returns the unsigned number of days between the two date ints.
        return( getDateDiff( src, des, false ) );
    }

      // what difference between dates, & what units
    public static int getDateDiff( int src, int des, boolean allowNegative ) {
            // Format: [int year] [int month 01-12] [int day of month 01-31]

        int src_years, src_months, src_dates;
        int des_years, des_months, des_dates;

        int i;  // Temp for calculation
        int j;  // Temp for calculation

        // Splits src into year, month and day with the same division as formatISO8601Date, e.g.
        // 20240110 into 2024, 1, 10.
        src_years = src / YEAR_SCALE;
        i = ( src_years * YEAR_SCALE );
        j = src - i;

        src_months = j / MONTH_SCALE;
        i = ( src_months * MONTH_SCALE );
        src_dates  = j - i;

          // The same for destination
        des_years = des / YEAR_SCALE;
        i = ( des_years * YEAR_SCALE );
        j = des - i;

        des_months = j / MONTH_SCALE;
        i = ( des_months * MONTH_SCALE );
        des_dates  = j - i;

            // Init &  clear calendar
        Calendar source = Calendar.getInstance();
        Calendar target = Calendar.getInstance();
        // clear() resets the hour, minute, second and millisecond taken from the current instant,
        // so both calendars sit at local midnight and only the dates differ.
        source.clear();
        target.clear();

            // Add corrects values to calendars (Calendar months are 0-based)
        source.set( src_years, src_months - 1, src_dates );
        target.set( des_years, des_months - 1, des_dates );

        long s = source.getTimeInMillis();
        long d = target.getTimeInMillis();

        // With allowNegative the result is src minus des, so it is negative when src is earlier;
        // otherwise the larger value minus the smaller gives a magnitude. Example: src 20240101,
        // des 20240110 gives 9, or -9 with allowNegative.
        if ( allowNegative || s > d )
            s = s - d;
        else
            s = d - s;

            // Milliseconds in day (logically 24*60*60*1000)
        long days = Math.round( s / 86400000.0 );

        return( (int)days );
    } // getDateDiff


    /** Adds hours, minutes & seconds to dateTimeSrc parameter and returns new long (datetime). */
    public static long addToDateTime( long dateTimeSrc, int hoursToAdd, int minutesToAdd, int secondsToAdd ) {
        Calendar source = longToCalendar( dateTimeSrc );
        long sourceMs = source.getTimeInMillis();
        // Example: 1 hour 30 minutes gives ((60 + 30) * 60 + 0) * 1000 = 5,400,000 ms.
        long addMs = ( (( 60 * hoursToAdd ) + minutesToAdd) * 60 + secondsToAdd ) * 1000;
        long ms = sourceMs + addMs;
        source.setTimeInMillis( ms );
            // calculate date&time ints
        int time = getTimeInt( source );
        int date = getDateInt( source );
        return( RxTimeTools.dateTimeToLong( date, time ) );
    }

    public static int getNextDate( int dateSrc ) {
        // The cast comes before the shift so the shift happens in long arithmetic; the low word
        // stays zero, so the calendar starts at local midnight.
        long dateAsLong = ((long) dateSrc ) << 32;
        Calendar source = longToCalendar( dateAsLong );
        // Adds one calendar day, so a daylight-saving shift does not change which date results.
        source.add( Calendar.DATE, 1 );
        // Month and year ends roll over through the calendar, e.g. 20241231 gives 20250101.
        int date = getDateInt( source );
        return date;
    }

    public static double getSecDiff( long srcdt, long desdt ) {
            // what difference between dates, & what units
            // Format: [int year] [int month 01-12] [int day of month 01-31]

        Calendar source = longToCalendar( srcdt );
        Calendar target = longToCalendar( desdt );

        long s = source.getTimeInMillis();
        long d = target.getTimeInMillis();

        // The result is positive when srcdt is the later moment; 90 minutes apart gives 5400.0.
        s = s - d;

        double secs = s / 1000.0;
        return( secs );
    }

    public static long addSecsToLong( long srcdt, double secstoadd ) {
        Calendar source = longToCalendar( srcdt );

        long mt = source.getTimeInMillis();
        // The cast drops any fraction of a millisecond, so sub-millisecond parts of secstoadd are
        // lost.
        mt = ( long )( mt + ( secstoadd * 1000 ));

        source.setTimeInMillis( mt );

            // calculate date&time ints
        int time = getTimeInt( source );
        int date = getDateInt( source );

        return( RxTimeTools.dateTimeToLong( date, time ) );
    }

    /**
     * Decodes a datetime long into a Calendar in the default time zone; the fields are taken as
     * local wall-clock time.
     */
    public static Calendar longToCalendar(long srcdt) {
        int[] dates = dateArrFromLong(srcdt);
        int src_years  = dates[0];
        int src_months = dates[1];
        int src_dates  = dates[2];
        int[] times = timeArrFromLong(srcdt);
        int src_hours = times[0];
        int src_minutes = times[1];
        int src_seconds = times[2];
        int src_mseconds = times[3];

            // Init &  clear calendar
        Calendar source = Calendar.getInstance();
        // Clearing first leaves no field from the current instant to affect the result.
        source.clear();

            // Add corrects values to calendar
        source.set( src_years, src_months, src_dates, src_hours, src_minutes, src_seconds );
        source.set( Calendar.MILLISECOND, src_mseconds );
        return source;
    }

    /**
     * Returns today's date in int type
     */

    public static int getDateInt() {
        return getDateInt( Calendar.getInstance() );
    }

    public static int getDateInt( Calendar rightNow ) {
        // Example: 5 March 2024 gives 2024 * 10000 + 3 * 100 + 5 = 20240305.
        return (rightNow.get( Calendar.YEAR ) * YEAR_SCALE) + ((rightNow.get( Calendar.MONTH ) + 1) * MONTH_SCALE)
                            + rightNow.get( Calendar.DATE );
    }

    /**
     * Steps back a fixed 86,400,000 ms per day from the current instant rather than counting
     * calendar days; a negative count moves forward.
     */
    public static int getDateInt( int dayslessthantoday ) {
        Calendar source = Calendar.getInstance();
        long ms = source.getTimeInMillis(); // today
        // The 24L literal makes the product long, so large day counts do not overflow int.
        long substractMs = dayslessthantoday * 24L * 60L * 60L * 1000L;
        ms = ms - substractMs; // X days less than today
        source.setTimeInMillis( ms );
        return( getDateInt( source ));
    }

    public static int getTimeInt() {
        return (getTimeInt( Calendar.getInstance() ) );
    } // getTimeInt()


    public static RxDateTime getRxDateTime() {
        Calendar rightNow = Calendar.getInstance();
        // Date int, time int and epoch milliseconds all come from one Calendar snapshot, so the
        // three agree on the same instant.
        RxDateTime t = new RxDateTime( getDateInt( rightNow ), getTimeInt( rightNow ), rightNow.getTimeInMillis() );
        return t;
    }

    public static long getDateTime() {
        Calendar rightNow = Calendar.getInstance();
        // One snapshot serves both parts, so the date and time cannot come from either side of
        // midnight.
        return dateTimeToLong( getDateInt( rightNow ), getTimeInt( rightNow ) );
    }


    public static int getTimeWithoutMilliseconds(int time) {
        // Drops the millisecond digits, e.g. 134501050 becomes 134501 (HHMMSS).
        return (time / 1000);
    }


    public static double secondsToMilliseconds(double sec) {
        return (sec * 1000);
    }

    public static int addMilliseconds(int time) {
        // Inverse of getTimeWithoutMilliseconds: 134501 becomes 134501000, with zero milliseconds.
        return (time * 1000);
    }

    public static int getCurrentYear() {
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.YEAR);
    }

    public static int getAge( int dateOfBirth ) {
        int today = RxTimeTools.getDateInt();
        // Subtracting packed dates borrows through the month-day digits, so the birthday must be
        // reached: 20240305 - 19900306 = 339999 gives 33, while 20240306 - 19900306 = 340000 gives
        // 34.
        int age = ( today - dateOfBirth ) / 10000;
        return( age );
    }

    // Calculates the age in months
    public static int getAgeInMonths( int birth ) {
        int today = RxTimeTools.getDateInt();
        // Only years and months count and the day of month is ignored. Example: today 20240305,
        // birth 20231120 gives years 1 and months 3 - 11 = -8, adjusted to 0 years and 4 months,
        // so 4.
        int years = ( today / 10000 ) - ( birth / 10000 );
        int months = ( ( today % 10000 ) / 100 ) - ( ( birth % 10000) / 100 );
        if( months < 0 ) {
            --years; months += 12;
        }
        return( ( 12 * years ) + months );
    }


    public static int getTimeInt( Calendar rightNow ) {
        int pm = 0;
        if( rightNow.get( Calendar.AM_PM ) == 1 )
            pm = 12;

        // Example: 13:45:01.050 gives 13 * 10000000 + 45 * 100000 + 1 * 1000 + 50 = 134501050.
        int total = ( (rightNow.get( Calendar.HOUR) + pm ) * HOUR_SCALE
                    + (rightNow.get( Calendar.MINUTE ) * MINUTE_SCALE)
                    + (rightNow.get( Calendar.SECOND ) * SECOND_SCALE)
                    + (rightNow.get( Calendar.MILLISECOND )) );

        return( total );
    } // getTimeInt()


    public static int getTimeHHMM() {

        Calendar rightNow = Calendar.getInstance();

        int pm = 0;
        if (rightNow.get(Calendar.AM_PM) == 1) {
            pm = 12;
        }

        int hour = rightNow.get(Calendar.HOUR) + pm;
        int minute = rightNow.get(Calendar.MINUTE);
        // Example: 13:45 gives 100 * 13 + 45 = 1345.
        return (TIME_HHMM_SCALE * hour + minute);
    }


    /**
     * Scales for packing hour, minute and second into the time int, and year and month into the
     * date int; milliseconds use the lowest three digits with no scale.
     */
    public static final int HOUR_SCALE = 10000000;
    public static final int MINUTE_SCALE = 100000;
    public static final int SECOND_SCALE = 1000;
    public static final int YEAR_SCALE = 10000;
    public static final int MONTH_SCALE = 100;
    public static final int TIME_HHMM_SCALE = 100;



    /**
     * Builds a GregorianCalendar at local midnight of a yyyymmdd date int; out-of-range parts roll
     * over because the calendar is lenient by default.
     */
    public static Calendar getCalendar(int date) {
            // Now we get calendar from parameter date
        int year = date / YEAR_SCALE;
        date -= year * YEAR_SCALE;
        int month = date / MONTH_SCALE;
        int day = date - month * MONTH_SCALE;

        month--; // note: Jan = 0, Feb = 1, ...

        GregorianCalendar gc = new GregorianCalendar(year, month, day, 0, 0, 0);

        return gc;
    }


    /**
     * Formatters are built once, when the class loads, from the default locale: SHORT for dates,
     * SHORT for times without seconds, MEDIUM for times with seconds.
     */
    static private DateFormat m_DateInstance = DateFormat.getDateInstance(DateFormat.SHORT);
    static private DateFormat m_TimeInstance = DateFormat.getTimeInstance(DateFormat.SHORT);
    static private DateFormat m_TimeWithSecsInstance = DateFormat.getTimeInstance(DateFormat.MEDIUM);
    /**
     * Shared by formatTime and formatTimeWithSecs, which overwrite only its time fields; its date
     * fields keep what they held, and only the time is formatted from it.
     */
    static private Calendar m_Calendar = Calendar.getInstance();


    public static String formatDate(int date) {
        int year = date / YEAR_SCALE;
        date -= year * YEAR_SCALE;
        int month = date / MONTH_SCALE;
        int day = date - month * MONTH_SCALE;

        month--; // note: Jan = 0, Feb = 1, ...

        GregorianCalendar gc = new GregorianCalendar(year, month, day, 0, 0, 0);
        Date d = gc.getTime();

        // Result follows the locale's short date pattern, e.g. "3/5/24" in a US locale.
        return m_DateInstance.format(d);
    }


    public static String formatDateWithoutYear(int date) {
        int year = date / YEAR_SCALE;
        date -= year * YEAR_SCALE;
        int month = date / MONTH_SCALE;
        int day = date - month * MONTH_SCALE;

        month--; // note: Jan = 0, Feb = 1, ...

        GregorianCalendar gc = new GregorianCalendar(year, month, day, 0, 0, 0);
        Date d = gc.getTime();

        StringBuffer des = new StringBuffer();
        // The FieldPosition records where the year appears in the formatted text, so it can be cut
        // out whatever the locale's field order is.
        FieldPosition fp = new FieldPosition(DateFormat.YEAR_FIELD);
        m_DateInstance.format(d, des, fp);
        int bi = fp.getBeginIndex();
        int ei = fp.getEndIndex();
        String ret;
        // If the year leads, the text after the year and one separator character is kept;
        // otherwise the text before the year minus its preceding separator. Example: "3/5/24" has
        // the year at index 4, giving substring(0, 3) = "3/5".
        if (bi == 0) {
            ret = des.substring(ei + 1, des.length());
        } else {
            ret = des.substring(0, bi - 1);
        }
        return ret;
    }


    public static String formatTime(int time) {
        int hour = time / HOUR_SCALE;
        time -= hour * HOUR_SCALE;
        int ampm = 0;
        // Hours 13 to 23 become 1 to 11 with AM_PM set to PM, matching Calendar.HOUR's 12-hour
        // range. Example: 134501050 gives hour 1, PM.
        if (hour > 12) {
            hour -= 12;
            ampm = 1;
        }

        int minute = time / MINUTE_SCALE;
        time -= minute * MINUTE_SCALE;
        int second = time / SECOND_SCALE;
        time -= second * SECOND_SCALE;
        int millisec = time;

        m_Calendar.set(Calendar.HOUR, hour);
        m_Calendar.set(Calendar.AM_PM, ampm);
        m_Calendar.set(Calendar.MINUTE, minute);
        m_Calendar.set(Calendar.SECOND, second);
        m_Calendar.set(Calendar.MILLISECOND, millisec);

        Date d = m_Calendar.getTime();
        return m_TimeInstance.format(d);
    }


    /**
     * Reads date and time ints as wall-clock time in the named zone and returns the same instant
     * as {short date, short time} strings in the default zone.
     */
    public static String[] formatDateAndTimeToLocalTimezone(int date_orig, int time_orig, String strTimeZone) {
        String[] dateAndTime = { "", "" };

        int origYear = date_orig / YEAR_SCALE;
        date_orig -= origYear * YEAR_SCALE;
        int origMonth = date_orig / MONTH_SCALE;
        int origDay = date_orig - origMonth * MONTH_SCALE;
        origMonth--; // note: Jan = 0, Feb = 1, ...

        int hour = time_orig / HOUR_SCALE;
        time_orig -= hour * HOUR_SCALE;
        int ampm = 0;
        if (hour > 12) {
            hour -= 12;
            ampm = 1;
        }
        int minute = time_orig / MINUTE_SCALE;
        time_orig -= minute * MINUTE_SCALE;
        int second = time_orig / SECOND_SCALE;
        time_orig -= second * SECOND_SCALE;
        int millisec = time_orig;

            // Get Date in specified timezome (strTimeZone)
        Calendar calendarOrig = Calendar.getInstance(TimeZone.getTimeZone(strTimeZone));
        calendarOrig.set(Calendar.YEAR, origYear);
        calendarOrig.set(Calendar.MONTH, origMonth);
        calendarOrig.set(Calendar.DATE, origDay);
        calendarOrig.set(Calendar.HOUR, hour);
        calendarOrig.set(Calendar.AM_PM, ampm);
        calendarOrig.set(Calendar.MINUTE, minute);
        calendarOrig.set(Calendar.SECOND, second);
        calendarOrig.set(Calendar.MILLISECOND, millisec);

            // Get epoch value
        long origTimeInMillis = calendarOrig.getTimeInMillis();

        // The epoch value is independent of zone, so loading it into a default-zone calendar
        // converts the wall-clock time.
        Calendar calendarLocal = Calendar.getInstance();
        calendarLocal.setTimeInMillis(origTimeInMillis);
        Calendar cDate = (Calendar)calendarLocal.clone();
        // The time is cleared on a clone, so cTime below still holds the converted time.
        cDate.set(Calendar.HOUR, 0);
        cDate.set(Calendar.AM_PM, 0);
        cDate.set(Calendar.MINUTE, 0);
        cDate.set(Calendar.SECOND, 0);
        cDate.set(Calendar.MILLISECOND, 0);
        Date dDate = cDate.getTime();
        String formattedDate = m_DateInstance.format(dDate);
        dateAndTime[0] = formattedDate;

        Calendar cTime = (Calendar)calendarLocal.clone();
        Date dTime = cTime.getTime();
        String formattedTime = m_TimeInstance.format(dTime);
        dateAndTime[1] = formattedTime;
        return dateAndTime;
    }


    /**
     * Hours are not padded, so 9:05:01.050 (90501050) gives "90501.050".
     */
    public static String formatDICOMTimeWithSecs(int time) {

            // Take whole part and millisec part of total msecs
        int nWholePart = time / 1000;
        // Splits the time int into whole and millisecond parts; the fractional part is
        // zero-padded to three digits, so 134501050 gives "134501.050".
        int nFractPart = time - (nWholePart * 1000);
        String DICOMtime = Integer.toString(nWholePart) + "." + StrTools.addLeadingZeros(Integer.toString(nFractPart), 3);

        return(DICOMtime);
    }



    /**
     * Same decoding as formatTime, but the MEDIUM formatter includes seconds in the output.
     */
    public static String formatTimeWithSecs(int time) {

        int hour = time / HOUR_SCALE;
        time -= hour * HOUR_SCALE;
        int ampm = 0;
        if (hour > 12) {
            hour -= 12;
            ampm = 1;
        }

        int minute = time / MINUTE_SCALE;
        time -= minute * MINUTE_SCALE;
        int second = time / SECOND_SCALE;
        time -= second * SECOND_SCALE;
        int millisec = time;

        m_Calendar.set(Calendar.HOUR, hour);
        m_Calendar.set(Calendar.AM_PM, ampm);
        m_Calendar.set(Calendar.MINUTE, minute);
        m_Calendar.set(Calendar.SECOND, second);
        m_Calendar.set(Calendar.MILLISECOND, millisec);

        Date d = m_Calendar.getTime();
        return m_TimeWithSecsInstance.format(d);
    }



    /**
     * Conversion from int to String
     *
     * @param time
     * @return
     */
    public static String timeToString(int time) {
        String st = Integer.toString(time);
        // Only 5- and 4-digit values are padded to six digits, e.g. 90501 gives "090501"; after
        // the first pad the length is 6, so the second check does not apply. Other lengths come
        // back unchanged.
        if (st.length() == 5) {
            st = "0" + st;
        }
        if (st.length() == 4) {
            st = "00" + st;
        }
        return st;
    }


    public static int[] dateToIntArr( String strDate ) throws NumberFormatException {
            // Gets "20120925" & creates int[3]: {2012, 09, 25}
        int len = strDate.length();
        // Characters after the eighth are ignored; a non-digit part makes Integer.parseInt throw
        // NumberFormatException.
        if( strDate.length()< 8 ) {
            throw new NumberFormatException( "Invalid date string, length=" + len );
        }

        int[] iarr = new int[ 3 ];
        // Example: "20120925" gives {2012, 9, 25}, with the month left 1-based.
        iarr[ IDX_DYEAR  ] = Integer.parseInt( strDate.substring( 0, 4 ) );
        iarr[ IDX_DMONTH ] = Integer.parseInt( strDate.substring( 4, 6 ) );
        iarr[ IDX_DDAY   ] = Integer.parseInt( strDate.substring( 6, 8 ) );

        return iarr;
    }


    public static String getDebugTimeString() {

        Calendar rightNow = Calendar.getInstance();
        int pm = 0;
        if (rightNow.get(Calendar.AM_PM) == 1) {
            pm = 12;
        }

        String strHour = Integer.toString(rightNow.get(Calendar.HOUR) + pm);
        if (strHour.length() == 1) {
            strHour = "0" + strHour;
        }
        String strMinute = Integer.toString(rightNow.get(Calendar.MINUTE));
        if (strMinute.length() == 1) {
            strMinute = "0" + strMinute;
        }
        String strSecond = Integer.toString(rightNow.get(Calendar.SECOND));
        if (strSecond.length() == 1) {
            strSecond = "0" + strSecond;
        }

        // Milliseconds are padded to three digits, so the result looks like "13:45:01:050".
        String strMS = Integer.toString(rightNow.get(Calendar.MILLISECOND));
        if (strMS.length() == 1) {
            strMS = "00" + strMS;
        }
        if (strMS.length() == 2) {
            strMS = "0" + strMS;
        }

        return new String(strHour + ":" + strMinute + ":" + strSecond + ":" + strMS);

      } // getDebugTimeString()



    public static String formatDate(String strDate) {

        // A null or short input returns "0" rather than an empty string.
        if (strDate == null || strDate.length() < 8)
            return "0";
        int year = subStringToInt(strDate, 0, 4);
        // The third argument of subStringToInt is a length, not an end index, so (4, 2) takes the
        // two month digits.
        int month = subStringToInt(strDate, 4, 2);
        int day = subStringToInt(strDate, 6, 2);

        // A part that fails to parse comes back as 0 from subStringToInt; the lenient calendar
        // then rolls month -1 or day 0 back into the previous period.
        month--; // Jan = 0, Feb = 1, ...

        GregorianCalendar gc = new GregorianCalendar(year, month, day, 0, 0, 0);
        Date date = gc.getTime();
        return m_DateInstance.format(date);
    }


    public static int subStringToInt(String str, int nBeg, int nLen) {

        // substring runs before the try, so an out-of-range position throws; only a parse failure
        // is caught and gives 0.
        String ss = str.substring(nBeg, nBeg + nLen);
        int nVal = 0;
        try {
            nVal = Integer.parseInt(ss);
        } catch (Exception e) {
        }
        return (nVal);
    }


    public static int hoursFromLong(long datetime) {
        // Keeping the low 32 bits recovers the time int; e.g. a time of 134501050 gives hour 13.
        int time = (int) (datetime & 0xFFFFFFFF);
        int hour = time / HOUR_SCALE;
        time -= hour * HOUR_SCALE;

        // Hours above 12 are folded into 12-hour form only when the shared calendar reports a
        // day-hour maximum below 23.
        if (m_Calendar.getActualMaximum(Calendar.HOUR_OF_DAY) < 23) {
            if (hour > 12) {
                hour -= 12;
            }
        }
        return hour;
    }



    public static int minutesFromLong(long datetime) {
        int time = (int) (datetime & 0xFFFFFFFF);
        int hour = time / HOUR_SCALE;
        time -= hour * HOUR_SCALE;

        // Example: 134501050 leaves 4501050 after the hour is removed, and dividing by 100000
        // gives 45.
        int minute = time / MINUTE_SCALE;

        return minute;
    }



    /**
     * @return int[4]-array {hours, minutes seconds, milliseconds}
     */
    public static int[] timeArrFromLong(long datetime) {
        int time = (int) (datetime & 0xFFFFFFFF);
        int hour = time / HOUR_SCALE;
        time -= hour * HOUR_SCALE;

        int minute = time / MINUTE_SCALE;
        time -= minute * MINUTE_SCALE;

        int second = time / SECOND_SCALE;
        time -= second * SECOND_SCALE;

        // Example: 134501050 gives {13, 45, 1, 50}.
        int msecond = time;

        int[] times = new int[4];
        times[0] = hour;
        times[1] = minute;
        times[2] = second;
        times[3] = msecond;

        return times;
    }




    public static int[] dateArrFromLong( long datetime ) {
            // Format: [int year] [int month 01-12] [int day of month 01-31]

        int src = ( int ) (datetime >> 32);

        int src_years, src_months, src_dates;
        int i, j;  // Tmps for calculation


        src_years = src / YEAR_SCALE;
        i = ( src_years * YEAR_SCALE );
        j = src - i;

        src_months = j / MONTH_SCALE;
        i = ( src_months * MONTH_SCALE );
        src_dates = j - i;

            // Get values to int-array
        int[] times = new int[3];

        times[ IDX_DYEAR  ] = src_years;
        // The month is stored 0-based so longToCalendar can pass it to Calendar.set directly.
        // Example: 20240305 gives {2024, 2, 5}.
        times[ IDX_DMONTH ] = src_months - 1;
        times[ IDX_DDAY   ] = src_dates;

        return times;
    }






    /**
     * Calls formatDate() & formatTime() and composes datetime-string.
     * @param datetime
     * @param sep separator between date & time
     * @return date & time string
     */
    public static String formatDateTime(long datetime, String sep) {
        // The round trip through a lenient Calendar rolls any out-of-range fields over into valid
        // ones before formatting.
        Calendar source = longToCalendar( datetime );
        int date = getDateInt( source );
        int time = getTimeInt( source );
        return( formatDate( date ) + sep + formatTime( time ) );
    }



    public static void main(String[] args) {


        // Prints sample outputs for a fixed date string and the current date and time in the
        // default locale.
        String str = formatDate("20020214");
        System.out.println(str);

        int date = getDateInt();
        System.out.println(date);
        System.out.println(formatDate(date));

        int time = getTimeInt();
        System.out.println(time);
        System.out.println(formatTime(time));

        System.out.println(getTimeHHMM());

    }



} // End of RxTimeTools
