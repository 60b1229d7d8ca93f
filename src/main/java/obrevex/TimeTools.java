package obrevex;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * This is a set of methods for helping work with time and date values.
 *
 * <br>
 *
 * To keep things simple, integer date and long datetime is used.  A date
 * integer comprises the year, month and day as yyyymmdd, for example
 * 20020214.
 *
 * <br>
 *
 * A time integer comprises the hour (0 to 23), minute, seconds and milliseconds
 * as hhmmssmmm, that is hour*HOUR_SCALE + minute*MINUTE_SCALE +
 * second*SECOND_SCALE + millisecond.
 *
 * <br>
 *
 * A long datetime holds the date integer in the upper 32 bits and the
 * time integer in the lower 32 bits.
 *
 */
public class TimeTools
{ private TimeTools()
  { }

  /**
   * Index for date year part
   */
  public final static int IDX_DYEAR = 0;

  /**
   * Index for date month part
   */
  public final static int IDX_DMONTH = 1;

  /**
   * Index for date day part
   */
  public final static int IDX_DDAY = 2;

  /**
   * Time scale for the hour part of an segment of time
   */
  public final static int HOUR_SCALE   = 10000*1000;

  /**
   * Time scale for the minute part of an segment of time
   */
  public final static int MINUTE_SCALE = 100*1000;

  /**
   * Time scale for the second part of an segment of time
   */
  public final static int SECOND_SCALE = 1000;

  /**
   * Date scale for the year part
   */
  public final static int YEAR_SCALE = 10000;

  /**
   * Date scale for the month part
   */
  public final static int MONTH_SCALE = 100;

  /**
   * Time scale for the hour part of an HHMM time value
   */
  public final static int TIME_HHMM_SCALE = 100;


  /**
   * Combines a date integer and a time integer into a long datetime.
   *
   * @param date
   * @param time
   * @return long
   */
  public static long dateTimeToLong(int date, int time)
  { long datetime = (((long)date) << 32) + time;
    // The int time is sign-extended when added, so a negative time would borrow from the date
    // half; valid hhmmssmmm values stay below 2^31 and keep the upper 32 bits intact.
    return datetime;
  }

  /**
   * This method converts the current time to a string of the form YYYYMMDD_hhmmss
   *
   * @return String
   */
  public static String getTimeStamp()
  { Calendar rightNow = Calendar.getInstance();

    int pm = 0;
    // Calendar.HOUR runs 0 to 11, so PM adds 12 to give a 24 hour value; 3 PM reads HOUR 3 and
    // becomes 15.
    if(rightNow.get(Calendar.AM_PM) == Calendar.PM) pm = 12;

    // The year is not padded, so years below 1000 give a stamp shorter than 15 characters.
    String strYear = Integer.toString(rightNow.get(Calendar.YEAR));
    String strMonth = Integer.toString(rightNow.get(Calendar.MONTH)+1);
    String strDay = Integer.toString(rightNow.get(Calendar.DAY_OF_MONTH));

    String strHour = Integer.toString(rightNow.get(Calendar.HOUR)+pm);
    String strMinute = Integer.toString(rightNow.get(Calendar.MINUTE));
    String strSecond = Integer.toString(rightNow.get(Calendar.SECOND));

    strMonth = addLeadingZeros(strMonth,2);
    strDay = addLeadingZeros(strDay,2);
    strHour = addLeadingZeros(strHour,2);
    strMinute = addLeadingZeros(strMinute,2);
    strSecond = addLeadingZeros(strSecond,2);

    return new String(strYear + strMonth + strDay + "_" + strHour + strMinute + strSecond);
  }

  /**
   * This method converts the current time to a string of the form YYYYMMDD
   *
   * @return String
   */
  public static String getDateString()
  { Calendar rightNow = Calendar.getInstance();
    return getDateString(rightNow);
  }

  /**
   * This method converts a Calendar to a string of the form YYYYMMDD
   *
   * @param rightNow Calendar
   * @return String
   */
  public static String getDateString(Calendar rightNow)
  { String strYear = Integer.toString(rightNow.get(Calendar.YEAR));

    // Calendar.MONTH is 0 based, so January (0) is written as 01.
    String strMonth = Integer.toString(rightNow.get(Calendar.MONTH)+1);
    String strDay = Integer.toString(rightNow.get(Calendar.DAY_OF_MONTH));
    strMonth = addLeadingZeros(strMonth,2);
    strDay = addLeadingZeros(strDay,2);
    return new String(strYear + strMonth + strDay);
  }

  /**
   * This method converts the current time to a string of the form HHMMSSmmm
   * (Hour(24 hr adj) Minute Second Millisecond)
   *
   * @return String
   */
  public static String getTimeString()
  { Calendar rightNow = Calendar.getInstance();
    return getTimeString(rightNow);
  }

  /**
   * This method converts the Calendar passed as a paramater to a
   * string of the form HHMMSSmmm (Hour(24 hr adj) Minute Second Millisecond)
   *
   * @param rightNow Calendar
   * @return String
   */
  public static String getTimeString(Calendar rightNow)
  { int pm = 0;

    // HOUR plus 12 for PM yields 0 to 23, matching HOUR_OF_DAY.
    if(rightNow.get(Calendar.AM_PM) == Calendar.PM) pm = 12;
    String strHour = Integer.toString(rightNow.get(Calendar.HOUR)+pm);

    String strMinute = Integer.toString(rightNow.get(Calendar.MINUTE));
    String strSecond = Integer.toString(rightNow.get(Calendar.SECOND));
    String strMillisecond = Integer.toString(rightNow.get(Calendar.MILLISECOND));

    strHour = addLeadingZeros(strHour,2);
    strMinute = addLeadingZeros(strMinute,2);
    strSecond = addLeadingZeros(strSecond,2);
    // Milliseconds need three digits, so 7 ms becomes 007 and the string stays nine characters.
    strMillisecond = addLeadingZeros(strMillisecond,3);

    return new String(strHour+strMinute+strSecond+strMillisecond);
  }

  /**
   * This method returns a string of the form YYYYMMDD  hhmmssmmm
   * where YYYY is year, MM is months, DD is days, hh is hours
   * mm is minutes, ss is seconds and mmm is milliseconds.
   * The hour part is a 24 hour value.
   *
   * @return String
   */
  public static String getDateTimeString()
  { return getDateString() + "  " + getTimeString();
  }

  /**
   * This method returns the number of days difference between a source date
   * in the form yyyymmdd and a destination date in the same format.
   * The month is based as 1=jan, 2=feb .. 12=dec and is made 0 based
   * for the Calendar.
   * The day is based as 1st = 1, 2nd = 2 .. 31st = 31
   *
   * @param src int
   * @param des int
   * @return int
   */
  public static int getDateDiff(int src, int des)
  { int src_years = src / 10000; int i = src_years*10000; int j = src-i;
    // Splits yyyymmdd by division; 20020214 gives years 2002, months 2 and dates 14.
    int src_months = j / 100; i = src_months*100; int src_dates = j-i;

    int des_years = des / 10000; i = des_years*10000; j = des-i;
    int des_months = j / 100; i = des_months*100; int des_dates = j-i;

    Calendar source = Calendar.getInstance();
    Calendar target = Calendar.getInstance();
    source.clear(); target.clear();

    // Calendar months are 0 based, so month 2 (February) is set as 1.
    source.set(src_years,src_months-1,src_dates);
    target.set(des_years, des_months-1, des_dates);

    long s = source.getTimeInMillis();
    long d = target.getTimeInMillis();
    // The result is always the absolute difference, so argument order does not matter.
    if (s>d) s = s-d; else s = d-s;
    long msperday = 1000*60*60*24;
    // The span is rounded to the nearest whole day, so a 23 or 25 hour span across a daylight
    // saving change counts as 1 day.
    long days = (s + msperday/2) / msperday;
    return (int)days;
  }

  /**
   * Add specified hours, minutes and seconds in the range
   * +-23 for hours, +- 59 for minutes and +-59 for seconds
   *
   * @param dateTimeSrc long
   * @param hoursToAdd int
   * @param minutesToAdd int
   * @param secondsToAdd int
   * @return long
   */
  public static long addToDateTime(long dateTimeSrc, int hoursToAdd, int minutesToAdd, int secondsToAdd)
  { Calendar source = longToCalendar(dateTimeSrc);
    long sourceMs = source.getTimeInMillis();
    // The sum is computed in int before widening; within the documented ranges it is at most about
    // 86,399,000 and does not overflow.
    long addMs = ((60*hoursToAdd+minutesToAdd)*60+secondsToAdd)*1000;
    long ms = sourceMs+addMs;

    // Adding raw milliseconds lets Calendar roll over the day, month and year boundaries.
    source.setTimeInMillis(ms);
    int time = getTimeInt(source);
    int date = getDateInt(source);

    //Now build it back up into datetime in long format
    return dateTimeToLong(date,time);
  }

  /**
   * This method determines the date following the date passed as a parameter
   * @param dateSrc int
   * @return int
   */
  public static int getNextDate(int dateSrc)
  { long dateAsLong = (long)dateSrc;
    // Placing the date in the upper 32 bits with a zero time gives midnight of that date.
    dateAsLong = dateAsLong << 32;

    Calendar source = longToCalendar(dateAsLong);

    // The Calendar advances by one calendar day, so days shortened or lengthened by daylight
    // saving still land on the next date.
    source.add(Calendar.DATE, 1);
    return getDateInt(source);
  }

  /**
   * This method determines the difference in seconds (with decimal fractions)
   * between two long datetime values (date in the upper 32 bits,
   * time in the lower 32 bits).
   *
   * @param srcdt long
   * @param desdt long
   * @return double
   */
  public static double getSecDiff(long srcdt, long desdt)
  { Calendar source = longToCalendar(srcdt);
    Calendar target = longToCalendar(desdt);

    long s = source.getTimeInMillis();
    long d = target.getTimeInMillis();
    // The sign is source minus target, so a later srcdt gives a positive result.
    s = s-d;
    return s / 1000.0;
  }

  /**
   * This method increments the srcdt datetime (the first parameter)
   * by the number of seconds in the second parameter and returns
   * a new long integer value
   *
   * @param srcdt long
   * @param secstoadd double
   * @return long
   */
  public static long addSecsToLong(long srcdt, double secstoadd)
  { Calendar source = longToCalendar(srcdt);

    long mt = source.getTimeInMillis();
    // The cast truncates toward zero, so fractions below a millisecond are dropped.
    mt = (long)(mt+(secstoadd*1000));
    source.setTimeInMillis(mt);
    int time = getTimeInt(source);
    int date = getDateInt(source);

    return dateTimeToLong(date,time);
  }

  /**
   * This method converts a long datetime value (date in the upper 32 bits,
   * time in the lower 32 bits) to a Calendar rep.
   * Milliseconds are transferred but not fractional milliseconds.
   *
   * @param srcdt long
   * @return Calendar
   */
  public static Calendar longToCalendar(long srcdt)
  { int[] dates = dateArrFromLong(srcdt);

    int src_years = dates[0];
    int src_months = dates[1];
    int src_dates = dates[2];

    int[] times = timeArrFromLong(srcdt);
    int src_hours = times[0];
    int src_minutes = times[1];
    int src_seconds = times[2];
    int src_mseconds = times[3];

    //Build the calendar from the date and time parts
    Calendar source = Calendar.getInstance();
    source.clear();
    // dateArrFromLong already returns a 0 based month, so no further adjustment is made here.
    source.set(src_years,src_months,src_dates,src_hours,src_minutes,src_seconds);
    // clear() left milliseconds at 0; they are set separately because set(y,m,d,h,m,s) has no
    // millisecond argument.
    source.set(Calendar.MILLISECOND, src_mseconds);

    return source;
  }

  /**
   * This method determines the integer date for the current system date
   *
   * @return int
   */
  public static int getDateInt()
  { Calendar rightNow = Calendar.getInstance();
    return getDateInt(rightNow);
  }

  /**
   * This method determines the integer date for the Calendar parameter passed.
   *
   * @param rightNow Calendar
   * @return int
   */
  public static int getDateInt(Calendar rightNow)
  { return rightNow.get(Calendar.YEAR)*YEAR_SCALE +
    (rightNow.get(Calendar.MONTH)+1)*MONTH_SCALE+
    rightNow.get(Calendar.DATE);
  }

  /**
   * This method determines the integer date the given number of days
   * before the current system date
   *
   * @param dayslessthantoday int
   * @return int
   */
  public static int getDateInt(int dayslessthantoday)
  {
      Calendar source = Calendar.getInstance();
      long ms = source.getTimeInMillis();
      // The long cast keeps large day counts from overflowing int before the multiply.
      ms-=(((long)dayslessthantoday)*24*60*60*1000);
      source.setTimeInMillis(ms);
      return getDateInt(source);
  }

  /**
   * This method determines the integer time for the current system date
   *
   * @return int
   */
  public static int getTimeInt()
  { Calendar rightNow = Calendar.getInstance();
    return getTimeInt(rightNow);
  }

  /**
   * This method return the number of seconds from the time
   * passed in Milleseconds
   *
   * @param time int
   * @return int
   */
  public static int getTimeWithoutMilliseconds(int time)
  { return time/1000;
  }

  /**
   * This method returns the number of milliseconds from the time
   * passed in secons
   *
   * @param sec double
   * @return double
   */
  public static double secondsToMilliseconds(double sec)
  { return sec*1000;
  }

  /**
   *  This method returns the number of milliseconds from the time
   * passed in secons
   *
   * @param time int
   * @return int
   */
  public static int addMilliseconds(int time)
  { return time*1000;
  }

  /**
   * This method returns the current year as an int
   *
   * @return int
   */
  public static int getCurrentYear()
  { Calendar cal = Calendar.getInstance();
    return cal.get(Calendar.YEAR);
  }


  /**
   * This method determines the age in years for a date of birth
   * relative to today. The dateOfBirth parameter is in the form yyyymmdd.
   *
   * @param dateOfBirth int
   * @return int
   */
  public static int getAge(int dateOfBirth)
  { int today = TimeTools.getDateInt();
    // Subtracting yyyymmdd values and dividing by 10000 counts whole years, because mmdd below the
    // birthday makes the difference fall short of the next multiple; 20020214 - 19900215 = 119999
    // gives 11.
    return (today-dateOfBirth)/10000;
  }

  /**
   * This method determines the age in months for a date of birth
   * relative to today.
   *
   * @param birth int
   * @return int
   */
  public static int getAgeInMonths(int birth)
  { int today = TimeTools.getDateInt();
    int years = today/10000 - birth/10000;
    // Only months are compared, the day of month is ignored, so the count rises on the first of
    // the birth month.
    int months = (today%10000)/100 - (birth%10000)/100;
    // A negative month gap borrows one year; today 200203 and birth 199011 give 11 years and 4
    // months.
    if(months < 0)
    { years -= 1;
      months += 12;
    }
    return years*12 + months;
  }

  /**
   * This method retuens an int representation of a timestamp
   * for the given time. The int values for hour, min.. ms
   * is shown in the following format:
   * <pre>
   * HHMMSSmmm
   * 12049699  : 1:20:49.699
   * 102049699 : 10:20:49.699
   * </pre>
   *
   * @param rightNow Calendar
   * @return int
   */
  public static int getTimeInt(Calendar rightNow)
  { int pm = 0;
    if(rightNow.get(Calendar.AM_PM) == Calendar.PM) pm = 12;

    // Result is hour*10,000,000 + minute*100,000 + second*1000 + ms, at most 235,959,999, within
    // int range.
    return (rightNow.get(Calendar.HOUR)+pm)*HOUR_SCALE +
      rightNow.get(Calendar.MINUTE)*MINUTE_SCALE +
      rightNow.get(Calendar.SECOND)*SECOND_SCALE +
      rightNow.get(Calendar.MILLISECOND);
  }

  /**
   * This method returns the current hour and minute as HHMM, e.g. 430 for 04:30
   *
   * @return int
   */
  public static int getTimeHHMM()
  { Calendar rightNow = Calendar.getInstance();

      int pm = 0;
      if(rightNow.get(Calendar.AM_PM) == Calendar.PM) pm = 12;

      int hour = rightNow.get(Calendar.HOUR)+pm;
      int minute = rightNow.get(Calendar.MINUTE);
      // Hour times 100 plus minute; 16:05 gives 1605.
      return 100*hour+minute;
  }

  //-----------------------------------------------------------------------
  //Getting the calendar corresponding to a date and converting the date
  //to a Calendar (must be in yyyymmdd format 4+2+2 digits)

  /**
   * This method converts a date given as an integer to a
   * gregorian calendar. The date passed must be of the form
   * yyyymmdd.
   *
   * @param date int
   * @return Calendar
   */
  public static Calendar getCalendar(int date)
  { int year = date/YEAR_SCALE;

    //subtract the year
    date -= year*10000;
    int month = date/MONTH_SCALE;

    date -= month*100;
    int day = date;

    //In the Java gregorian calendar the month starts at 0 to 11 ....
    month--;

    // The time is midnight in the default time zone.
    return new GregorianCalendar(year, month, day, 0, 0, 0);
  }

  /**
   * These shared formatters and calendar are static and not synchronized, so concurrent calls can
   * interfere.
   */
  private static DateFormat m_DateInstance = DateFormat.getDateInstance(DateFormat.SHORT);
  private static DateFormat m_TimeInstance = DateFormat.getTimeInstance(DateFormat.SHORT);
  private static DateFormat m_TimeWithSecsInstance = DateFormat.getTimeInstance(DateFormat.MEDIUM);
  private static Calendar m_Calendar = Calendar.getInstance();

  /**
   * Format the date value using the computers current
   * locale.  The input parameter is yyyymmdd
   * as in 19980609.
   *
   * @param date int
   * @return String
   */
  public static String formatDate(int date)
  { int year = date/YEAR_SCALE;

    //subtract the year
    date -= year*10000;
    int month = date/MONTH_SCALE;

    date -= month*100;
    int day = date;

    //In the Java gregorian calendar the month starts at 0 to 11 ....
    month--;

    GregorianCalendar gc = new GregorianCalendar(year, month, day, 0, 0, 0);
    Date d = gc.getTime();

    // Output depends on the default locale at class load time.
    return m_DateInstance.format(d);
  }

  /**
   * Format the date value using the computers current
   * locale.  The input parameter is yyyymmdd
   * as in 19980609.
   * This method formats the date without the year part.
   *
   * @param date int
   * @return String
   */
  public static String formatDateWithoutYear(int date)
  { int year = date/YEAR_SCALE;

    //subtract the year
    date -= year*10000;
    int month = date/MONTH_SCALE;

    date -= month*100;
    int day = date;

    //In the Java gregorian calendar the month starts at 0 to 11 ....
    month--;

    GregorianCalendar gc = new GregorianCalendar(year, month, day, 0, 0, 0);

    Date d = gc.getTime();
    StringBuffer des = new StringBuffer();
    FieldPosition fp = new FieldPosition(DateFormat.YEAR_FIELD);
    m_DateInstance.format(d, des, fp);
    // The year field is located in the formatted text so it and one separator character can be
    // removed.
    int bi = fp.getBeginIndex();
    int ei = fp.getEndIndex();
    String ret;
    //Cut the year and its adjacent separator out of the formatted date
    if(bi == 0)
      ret = des.substring(ei+1, des.length());
     else
      ret = des.substring(0,bi-1);

    return ret;
  }

  /**
   * Given an int representing a time value (hour minute second fractional part of second)
   * then return the representation of that time for the current locale.
   *
   * @param time int
   * @return String
   */
  public static String formatTime(int time)
  { int hour = time/HOUR_SCALE;
    time -= hour*HOUR_SCALE;

    int ampm = Calendar.AM;
    // Hour 12 stays AM here, so noon is set as HOUR 12 with AM.
    if(hour > 12)
    { hour -= 12; ampm = Calendar.PM;
    }

    int minute = time/MINUTE_SCALE;
    time -= minute*MINUTE_SCALE;

    int second = time/SECOND_SCALE;
    time -= second*SECOND_SCALE;
    int millisec = time;

    // Only time fields are set on the shared calendar; its date part is whatever it held before.
    m_Calendar.set(Calendar.HOUR, hour);
    m_Calendar.set(Calendar.AM_PM, ampm);
    m_Calendar.set(Calendar.MINUTE, minute);
    m_Calendar.set(Calendar.SECOND, second);
    m_Calendar.set(Calendar.MILLISECOND, millisec);

    Date d = m_Calendar.getTime();
    return m_TimeInstance.format(d);
  }

  /**
   * Given an int representing a time value (hour minute second fractional part of second)
   * then return the representation of that time for the current locale.
   * The format returned includes seconds
   *
   * @param time int
   * @return String
   */
  public static String formatTimeWithSecs(int time)
  { int hour = time/HOUR_SCALE;
    time -= hour*HOUR_SCALE;

    int ampm = Calendar.AM;
    if(hour > 12)
    { hour -= 12; ampm = Calendar.PM;
    }

    int minute = time/MINUTE_SCALE;
    time -= minute*MINUTE_SCALE;

    int second = time/SECOND_SCALE;
    time -= second*SECOND_SCALE;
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
   * Converts an int time value to a string, padding 4 and 5 digit
   * values with leading zeros to 6 digits.
   *
   * @param time int
   * @return String
   */
  public static String timeToString(int time)
  { String st = Integer.toString(time);
    // Only 4 and 5 digit values are padded; other lengths are returned as they are.
    if(st.length() == 5)
      st = "0" + st;
    if(st.length() == 4)
      st = "00" + st;
    return st;
  }

  /**
   * A date string of the form yyyymmdd is returned as an int array
   * of three elements. 0=year 1=month 2=day
   * A date of 20011224 would result in an array containing
   * 2001 12 24
   *
   * @param strDate String
   * @throws NumberFormatException
   * @return int[]
   */
  public static int[] dateToIntArr(String strDate) throws NumberFormatException
  { int len = strDate.length();
    // Only a minimum length is checked; characters past position 8 are ignored.
    if(strDate.length()<8)
      throw new NumberFormatException("Invalid date string, length="+len);

    int[] iarr = new int[3];
    iarr[IDX_DYEAR] = Integer.parseInt(strDate.substring(0,4));
    iarr[IDX_DMONTH] = Integer.parseInt(strDate.substring(4,6));
    iarr[IDX_DDAY] = Integer.parseInt(strDate.substring(6,8));
    return iarr;
  }

  /**
   * Returns the current time as hh:mm:ss:mmm
   *
   * @return String
   */
  public static String getDebugTimeString()
  { Calendar rightNow = Calendar.getInstance();

      int pm = 0;
      if(rightNow.get(Calendar.AM_PM) == Calendar.PM) pm = 12;
      String strHour = Integer.toString(rightNow.get(Calendar.HOUR)+pm);
      if(strHour.length()==1)
        strHour = "0" + strHour;

      String strMinute = Integer.toString(rightNow.get(Calendar.MINUTE));
      if(strMinute.length()==1)
        strMinute = "0" + strMinute;

      String strSecond = Integer.toString(rightNow.get(Calendar.SECOND));
      if(strSecond.length()==1)
        strSecond = "0" + strSecond;

      String strMS = Integer.toString(rightNow.get(Calendar.MILLISECOND));
      if(strMS.length()==1)
        strMS = "00" + strMS;

      if(strMS.length()==2)
        strMS = "0" + strMS;

      return new String(strHour + ":" + strMinute + ":" + strSecond + ":" + strMS);
  }

  /**
   * Formats a yyyymmdd date string using the current locale,
   * returns "0" for null or too short input.
   *
   * @param strDate String
   * @return String
   */
  public static String formatDate(String strDate)
  { if ( strDate==null || strDate.length() < 8 )
      return "0";
    int year = subStringToInt( strDate, 0, 4 );
    // Month is made 0 based for GregorianCalendar; a non numeric part becomes 0 through
    // subStringToInt.
    int month = subStringToInt( strDate, 4, 2 ) - 1;
    int day = subStringToInt( strDate, 6, 2 );
    GregorianCalendar gc = new GregorianCalendar(year, month, day, 0, 0, 0);

    Date date = gc.getTime();
    return m_DateInstance.format(date);
  }

  /**
   * Parses a part of a string as an int, returns 0 if it is not a number.
   *
   * @param str String
   * @param nBeg int
   * @param nLen int
   * @return int
   */
  public static int subStringToInt(String str, int nBeg, int nLen)
  { String ss = str.substring(nBeg, nBeg+nLen);
    int nVal = 0;
    try
    { nVal = Integer.parseInt(ss);
    }
    catch(Exception e){ }
    return nVal;
  }

  /**
   * Determine the hours from the long datatime value given as a parameter
   *
   * @param datetime long
   * @return int
   */
  public static int hoursFromLong(long datetime)
  { int time = (int)(datetime & 0xFFFFFFFFL);
    int hour = time/HOUR_SCALE;
    time -= hour*HOUR_SCALE;

    // Hours are reduced to 12 hour form only when the calendar's day has fewer than 24 hours.
    if(m_Calendar.getActualMaximum(Calendar.HOUR_OF_DAY) < 23)
      if ( hour > 12 )
        hour -= 12;

    return hour;
  }

  /**
   * Determine the minutes from the long datatime value given as a parameter
   *
   * @param datetime long
   * @return int
   */
  public static int minutesFromLong(long datetime)
  { int time = (int)(datetime & 0xFFFFFFFFL);

    int hour = time/HOUR_SCALE;
    time -= hour*HOUR_SCALE;

    return time/MINUTE_SCALE;
  }

  /**
   * Return an array of 4 integers containing the hour, minute, seconds and milliseconds
   * from the time part of a long datetime value
   *
   * @param datetime long
   * @return int[]
   */
  public static int[] timeArrFromLong(long datetime)
  { int time = (int)(datetime & 0xFFFFFFFFL);

    int hour = time/HOUR_SCALE;
    time -= hour*HOUR_SCALE;

    int minute = time/MINUTE_SCALE;
    time -= minute*MINUTE_SCALE;

    int second = time/SECOND_SCALE;
    time -= second*SECOND_SCALE;
    int msecond = time;
    int[] times = new int[4];
    times[0] = hour; times[1] = minute; times[2] = second; times[3] = msecond;
    return times;
  }

  /**
   * Given a long datetime value return an array of ints containing
   * the 0=year, 1=month (0 based), 2=day values
   *
   * @param datetime long
   * @return int[]
   */
  public static int[] dateArrFromLong(long datetime)
  {   int src = (int)(datetime>>32);
    int src_years = src / 10000; int i = src_years*10000; int j = src-i;
    int src_months = j / 100; i = src_months*100; int src_dates = j-i;

    int[] times = new int[3];
    // The month is returned 0 based, ready for Calendar.set.
    times[0] = src_years; times[1] = src_months-1; times[2] = src_dates;
    return times;
  }

  /**
   * Format the date and the time (date time) to a string using the str
   * separator between the date and the time.  Use TimeTools.formatDate and
   * TimeTools.formatTime to determine the actual string representation of
   * date and time.
   *
   * @param datetime long
   * @param separator String
   * @return String
   */
  public static String formatDateTime(long datetime, String separator)
  { Calendar source = longToCalendar(datetime);
    int date = getDateInt(source);
    int time = getTimeInt(source);

    return formatDate(date) + separator + formatTime(time);
  }

  /**
   * Test Application
   *
   * @param args String[]
   */
  public static void main(String[] args)
  { String str = formatDate("20020214");
    System.out.println(str);

    int date = getDateInt();
    System.out.println(date);
    System.out.println(formatDate(date));
    int time = getTimeInt();
    System.out.println(time);
    System.out.println(formatTime(time));

    System.out.println(getTimeHHMM());
  }

  //------------------------------------------------------------------------
  //String manipulation

  /**
   * This method adds leading c chars to the string parameter str
   * until the length of str is equal to the parameter nMinLen.
   *
   * @param str String
   * @param c char
   * @param nMinLen int
   * @return String
   */
  public static String addLeadingChars(String str, char c, int nMinLen)
  { int nInd = 0;
    int nLen = str.length();
    int nDiff = nMinLen - nLen;

    // Strings already at or above nMinLen are returned unchanged, never truncated.
    if(nLen < nMinLen)
    { char[] carr = new char[nMinLen];
      int n;
      for(n = 0; n < nDiff; n++)
        carr[nInd++] = c;
      for(n = 0; n < nLen; n++)
        carr[nInd++] = str.charAt(n);
      str = new String(carr);
    }
    return str;
  }

  /**
   * This method adds trailing c chars to the string parameter str
   * until the length of str is equal to the parameter nMinLen.
   *
   * @param str String
   * @param c char
   * @param nMinLen int
   * @return String
   */
  public static String addTrailingChars(String str, char c, int nMinLen)
  { int nLen = str.length();

    if(nLen < nMinLen)
    { char[] carr = new char[nMinLen];
      int n;
      for(n = 0; n < nMinLen; n++)
      { if(n < nLen)
          carr[n] = str.charAt(n);
          else carr[n] = c;
      }
      str = new String(carr);
    }
    return str;
  }

  public static String addLeadingZeros(String str, int nMinLen)
  { char c = '0';
    return addLeadingChars(str, '0', nMinLen);
  }
}
