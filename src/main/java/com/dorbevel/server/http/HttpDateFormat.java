/*
 * Formats and parses HTTP date strings in GMT, and caches the Date and Expires header lines as
 * Latin-1 bytes. Each method builds its own GMT calendar through the private constructor and reads
 * or writes fixed character positions. The parsers choose a form by the character at index 3: a
 * comma means the "Www, DD Mon YYYY hh:mm:ss" form, a space means asctime, and anything else means
 * the comma-and-two-digit-year form. Each parser has a String variant and a byte[] offset/length
 * variant. updateCurrentTime refreshes the shared static time and header bytes, and getDateHeader
 * and getCurrentTimeLong return them without recomputing.
 */
package com.dorbevel.server.http;

import com.dorbevel.WebSiteManager;

import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Every method is static and creates its own instance, so no calendar object is shared between
 * calls or threads.
 */
public class HttpDateFormat extends GregorianCalendar
{
  /**
   * Indexed directly by Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7 (Saturday), so index
   * 0 is a filler that is never produced.
   */
  public final static String WEEKDAY[] = {"Unknown","Sun",  "Mon",  "Tue",  "Wed",  "Thu",  "Fri",  "Sat" };
  /**
   * Latin-1 bytes indexed by Calendar.MONTH (0 = January); parsers compare them one position at a
   * time against input chars or bytes, and formatters cast each byte back to a char.
   */
  public final static byte MONTH[][] = {WebSiteManager.encodeLatin1("Jan"),
                                        WebSiteManager.encodeLatin1("Feb"),
                                        WebSiteManager.encodeLatin1("Mar"),
                                        WebSiteManager.encodeLatin1("Apr"),
                                        WebSiteManager.encodeLatin1("May"),
                                        WebSiteManager.encodeLatin1("Jun"),
                                        WebSiteManager.encodeLatin1("Jul"),
                                        WebSiteManager.encodeLatin1("Aug"),
                                        WebSiteManager.encodeLatin1("Sep"),
                                        WebSiteManager.encodeLatin1("Oct"),
                                        WebSiteManager.encodeLatin1("Nov"),
                                        WebSiteManager.encodeLatin1("Dec")};

  /**
   * Every calendar here is built in this zone, so formatted output and parsed Dates are both GMT.
   */
  public final static TimeZone GMT_TIMEZONE = TimeZone.getTimeZone("GMT+00:00");

  private static String currentTime;
  /**
   * Holds "Date: <time>\r\n" as Latin-1 bytes; each updateCurrentTime call replaces it with a new
   * array.
   */
  public static byte[]  dateHeader;
  private static String neverExpiresTime;
  /**
   * Built like dateHeader but for a time 365 days ahead, and rebuilt only when the interval check
   * in updateCurrentTime passes.
   */
  static byte[] neverExpiresHeader;
  /**
   * Written inside lock by updateCurrentTime, but read without it by the formatting that follows
   * and by getCurrentTimeLong.
   */
  public static long currentTimeLong;
  /**
   * Compared with currentTimeLong to decide whether neverExpiresHeader is rebuilt; it starts at 0,
   * so the first update from the static block always builds it.
   */
  static long lastExpiresNeverUpdate;
  /**
   * Guards only the clock read into currentTimeLong; formatting and header assignment happen
   * outside it.
   */
  static final Object lock  = new Object();
  public final static String WEEKDAY2[];

  /**
   * Static initializers run in textual order, so this block needs WEEKDAY, MONTH and GMT_TIMEZONE
   * to be set above it; placed earlier, formatAsctime would see nulls. WEEKDAY2 is not used by the
   * formatting, so assigning it afterwards is harmless.
   */
  static
  {
    // prepare the cached date headers before first use
    updateCurrentTime();
    WEEKDAY2 = new String[] {"Unknown", "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
  }

  /**
   * Produces "Www, DD-Mon-YY hh:mm:ss GMT" with a two-digit year; day, hour, minute and second are
   * each zero-padded to two digits.
   */
  public static String formatRfc1123(long time)
  {
    Calendar calndr = new HttpDateFormat(GMT_TIMEZONE);
    calndr.setTime(new java.util.Date(time));

    StringBuffer tmp = new StringBuffer();

    tmp.append(WEEKDAY[calndr.get(Calendar.DAY_OF_WEEK)]).append(", ");

    int day = calndr.get(Calendar.DATE);

    if (day < 10) tmp.append('0');

    tmp.append(String.valueOf(day)).append('-');

    int    mon = calndr.get(Calendar.MONTH);
    tmp.append((char) MONTH[mon][0]).
        append((char) MONTH[mon][1]).
        append((char) MONTH[mon][2]).append('-');

    int    yr = calndr.get(Calendar.YEAR);
    // Keeps only the last two digits, and the appends below write the tens and units as
    // characters: 2007 → 7 → '0','7', and 1994 → 94 → '9','4'.
    yr %= 100;

    tmp.append((char) ('0' + (yr / 10))).
        append((char) ('0' + (yr % 10))).
        append(' ');

    int hour = calndr.get(Calendar.HOUR_OF_DAY);

    if (hour < 10) tmp.append('0');

    tmp.append(String.valueOf(hour)).append(':');

    int mins = calndr.get(Calendar.MINUTE);

    if (mins < 10) tmp.append('0');

    tmp.append(String.valueOf(mins)).append(':');

    int sec = calndr.get(Calendar.SECOND);

    if (sec < 10) tmp.append('0');

    tmp.append(String.valueOf(sec)).append(" GMT");

    return tmp.toString();
  }

  /**
   * Inputs shorter than 5 characters fail at offset 0 before the dispatch; the comma after a full
   * day name falls past index 3, so that form goes to parseRfc850.
   */
  public static java.util.Date parseDate(String stringDate) throws ParseException
  {
    if (stringDate.length() < 5)
    {
      throw new ParseException("Invalid length", 0);
    }
    if (stringDate.charAt(3) != ',')
    {
      if (stringDate.charAt(3) == ' ')
      {
        return parseAsctime(stringDate);
      }
      else
      {
        return parseRfc850(stringDate);
      }
    }

    // The last seconds digit is at index 24, so 25 characters is the minimum for the fixed
    // positions read below.
    if (stringDate.length() < 25)
    {
      throw new ParseException("Invalid length", stringDate.length());
    }

    Calendar calndr = new HttpDateFormat(GMT_TIMEZONE);
    // Zeroes every field, including MILLISECOND, which the six-argument set below leaves alone;
    // without it the result would carry the milliseconds of the moment the calendar was created.
    calndr.setTimeInMillis(0);

    // Each field is digit minus '0' weighted by position, e.g. "06" gives 0*10+6 = 6 and "1994"
    // gives 1000+900+90+4 = 1994; the weekday name and the zone text are not read.
    int dd   =   (stringDate.charAt(5)  - '0') * 10  +
                  stringDate.charAt(6)  - '0';
    int yyyy =  ((stringDate.charAt(12) - '0') * 1000) +
                ((stringDate.charAt(13) - '0') * 100)  +
                ((stringDate.charAt(14) - '0') * 10)   +
                  stringDate.charAt(15) - '0';
    int hh   =  ((stringDate.charAt(17) - '0') * 10)  +
                  stringDate.charAt(18) - '0';
    int mm   =  ((stringDate.charAt(20) - '0') * 10)  +
                  stringDate.charAt(21) - '0';
    int ss   =  ((stringDate.charAt(23) - '0') * 10)  +
                  stringDate.charAt(24) - '0';

    int mon = -1;

    // The loop index matches Calendar's zero-based month, so "Nov" yields 10 directly.
    for (int i = 0; i < 12; i++)
    {
      if (stringDate.charAt(8) == MONTH[i][0] &&
          stringDate.charAt(9) == MONTH[i][1] &&
          stringDate.charAt(10) == MONTH[i][2])
      {
        mon = i;
        break;
      }
    }
    if (mon < 0)
    {
      throw new ParseException("Illegal month name: " + stringDate.substring(8,11) + ", total HttpDate string: '" + stringDate + "'", 8);
    }

    calndr.set(yyyy, mon, dd, hh, mm, ss);

    return calndr.getTime();
  }

  /**
   * Uses the same positions as the String variant, counted from offset, and compares bytes with
   * MONTH without decoding; this variant needs a length of at least 29 for the comma form.
   */
  public static java.util.Date parseDate(byte[] stringDate, int offset, int length) throws ParseException
  {
    if (length < 5)
    {
      throw new ParseException("Invalid length", 0);
    }
    if (stringDate[offset + 3] != ',')
    {
      if (stringDate[offset + 3] == ' ')
      {
        return parseAsctime(stringDate, offset, length);
      }
      else
      {
        return parseRfc850(stringDate, offset, length);
      }
    }
    if (length < 29)
    {
      throw new ParseException("Invalid length", length);
    }

    Calendar calndr = new HttpDateFormat(GMT_TIMEZONE);
    calndr.setTimeInMillis(0);

    int dd   = ((stringDate[offset + 5]  - '0') * 10)  +
                 stringDate[offset + 6]  - '0';
    int yyyy = ((stringDate[offset + 12] - '0') * 1000) +
               ((stringDate[offset + 13] - '0') * 100)  +
               ((stringDate[offset + 14] - '0') * 10)   +
                 stringDate[offset + 15] - '0';
    int hh   = ((stringDate[offset + 17] - '0') * 10)  +
                 stringDate[offset + 18] - '0';
    int mm   = ((stringDate[offset + 20] - '0') * 10)  +
                 stringDate[offset + 21] - '0';
    int ss   = ((stringDate[offset + 23] - '0') * 10)  +
                 stringDate[offset + 24] - '0';

    int mon = -1;

    for (int i = 0; i < 12; i++)
    {
      if (stringDate[offset + 8] == MONTH[i][0] &&
          stringDate[offset + 9] == MONTH[i][1] &&
          stringDate[offset + 10] == MONTH[i][2])
      {
        mon = i;
        break;
      }
    }
    if (mon < 0)
    {
      throw new ParseException("Illegal month name: " + new String(stringDate, offset + 8, 3) + ", total HttpDate string: '" + new String(stringDate, offset, length) + "'", 8);
    }

    calndr.set(yyyy, mon, dd, hh, mm, ss);

    return calndr.getTime();
  }

  /**
   * Reads "Www Mon DD hh:mm:ss YYYY" at fixed positions: month at 4-6, day at 8-9, time at 11-18
   * and year at 20-23. Any exception, including the month ParseException and index errors on short
   * input, is caught and replaced by "Invalid date format" at offset 0.
   */
  public static java.util.Date parseAsctime(String dateString) throws ParseException
  {
    Calendar calndr = new HttpDateFormat(GMT_TIMEZONE);
    calndr.setTimeInMillis(0);

    try
    {
      int mon = -1;

      for (int i = 0; i < 12; i++)
      {
        if (dateString.charAt(4) == MONTH[i][0] &&
            dateString.charAt(5) == MONTH[i][1] &&
            dateString.charAt(6) == MONTH[i][2])
        {
          mon = i;
          break;
        }
      }
      if (mon < 0)
      {
        throw new ParseException("Illegal month name: " + dateString.substring(4,7) + ", total HttpDate string: '" + dateString + "'", 4);
      }

      // a single-digit day is padded with a space
      int dd = (dateString.charAt(8) == ' '?0:
               ((dateString.charAt(8) - '0') * 10)) +
               (dateString.charAt(9) - '0');
      int hh =  ((dateString.charAt(11) - '0') * 10)  +
                  dateString.charAt(12) - '0';
      int mm =  ((dateString.charAt(14) - '0') * 10)  +
                  dateString.charAt(15) - '0';
      int ss =  ((dateString.charAt(17) - '0') * 10)  +
                  dateString.charAt(18) - '0';
      int yy = (((dateString.charAt(20) - '0') * 1000) +
               ((dateString.charAt(21) - '0') * 100)  +
               ((dateString.charAt(22) - '0') * 10)   +
                 dateString.charAt(23) - '0');
      calndr.set(yy, mon, dd, hh, mm, ss);
      return calndr.getTime();
    }
    catch (Exception e)
    {
      throw new ParseException("Invalid date format",0);
    }
  }

  /**
   * Byte form of parseAsctime, with positions counted from offset; the length check sits outside
   * the try, so a short input fails with "Illegal length" rather than the generic message.
   */
  public static java.util.Date parseAsctime(byte[] dateString, int offset, int length) throws ParseException
  {
    Calendar calndr = new HttpDateFormat(GMT_TIMEZONE);
    calndr.setTimeInMillis(0);
    if (length < 24)
    {
      throw new ParseException("Illegal length", 0);
    }

    try
    {
      int mon = -1;

      for (int i = 0; i < 12; i++)
      {
        if (dateString[offset + 4] == MONTH[i][0] &&
            dateString[offset + 5] == MONTH[i][1] &&
            dateString[offset + 6] == MONTH[i][2])
        {
          mon = i;
          break;
        }
      }
      if (mon < 0)
      {
        throw new ParseException("Illegal month name: " + new String(dateString, 4, 3) + ", total HttpDate string: '" + dateString + "'", 4);
      }

      // A space at offset+8 counts as a zero tens digit, so " 6" gives 0 + 6 = 6 and "16" gives 10
      // + 6 = 16.
      int dd = (dateString[offset + 8] == ' '?0:
               ((dateString[offset + 8] - '0') * 10)) +
                (dateString[offset + 9] - '0');
      int hh =  ((dateString[offset + 11] - '0') * 10)  +
                 dateString[offset + 12] - '0';
      int mm =  ((dateString[offset + 14] - '0') * 10)  +
                 dateString[offset + 15] - '0';
      int ss =  ((dateString[offset + 17] - '0') * 10)  +
                 dateString[offset + 18] - '0';
      int yy = (((dateString[offset + 20] - '0') * 1000) +
               ((dateString[offset + 21] - '0') * 100)  +
               ((dateString[offset + 22] - '0') * 10)   +
                 dateString[offset + 23] - '0');
      calndr.set(yy, mon, dd, hh, mm, ss);
      return calndr.getTime();
    }
    catch (Exception e)
    {
      throw new ParseException("Invalid date format",0);
    }
  }

  /**
   * Produces "Www, DD Mon YYYY hh:mm:ss GMT" with the full year from String.valueOf and two-digit
   * padded day and time fields; updateCurrentTime uses this form for both cached headers.
   */
  public static String formatAsctime(long time)
  {
    Calendar calndr = new HttpDateFormat(GMT_TIMEZONE);
    calndr.setTime(new java.util.Date(time));

    StringBuffer tmp = new StringBuffer();

    tmp.append(WEEKDAY[calndr.get(Calendar.DAY_OF_WEEK)]).append(", ");

    int day = calndr.get(Calendar.DATE);

    if (day < 10)
    {
      tmp.append('0');
    }

    tmp.append(String.valueOf(day)).append(' ');

    int    mon = calndr.get(Calendar.MONTH);

    tmp.append((char) MONTH[mon][0]).
        append((char) MONTH[mon][1]).
        append((char) MONTH[mon][2]).append(' ');

    tmp.append(String.valueOf(calndr.get(Calendar.YEAR))).append(' ');

    int hour = calndr.get(Calendar.HOUR_OF_DAY);

    if (hour < 10)
    {
      tmp.append('0');
    }

    tmp.append(String.valueOf(hour)).append(':');

    int mins = calndr.get(Calendar.MINUTE);

    if (mins < 10)
    {
      tmp.append('0');
    }

    tmp.append(String.valueOf(mins)).append(':');

    int sec = calndr.get(Calendar.SECOND);

    if (sec < 10)
    {
      tmp.append('0');
    }

    tmp.append(String.valueOf(sec)).append(" GMT");

    return tmp.toString();
  }

  /**
   * Private, so instances come only from the static methods here, each in the zone they pass.
   */
  private HttpDateFormat(TimeZone ztimezone)
  {
    super(ztimezone);
  }

  /**
   * Returns the array stored by the last updateCurrentTime call itself, so all callers share that
   * one array.
   */
  public static byte[] getDateHeader()
  {
    return dateHeader;
  }
  /**
   * Reads the clock under lock, then rebuilds dateHeader on every call; neverExpiresHeader is
   * rebuilt only when currentTimeLong is at least 100000000 ms (about 27.8 hours) past
   * lastExpiresNeverUpdate.
   */
  public static void updateCurrentTime()
  {
    synchronized(lock)
    {
      currentTimeLong = System.currentTimeMillis();
    }

    currentTime = formatAsctime(currentTimeLong);
    dateHeader = WebSiteManager.encodeLatin1("Date: " + currentTime + "\r\n");

    if ((currentTimeLong - lastExpiresNeverUpdate) >= 100000000)
    {
      // Format Expire header for 1 year in the future
      neverExpiresTime = formatAsctime(currentTimeLong + 31536000000l);
      // The offset is 365 × 86400000 = 31536000000 ms, with no extra day for leap years.
      neverExpiresHeader = WebSiteManager.encodeLatin1("Expires: " + neverExpiresTime + "\r\n");
    }
  }
  /**
   * Reads "Weekday, DD-Mon-YY hh:mm:ss" starting two characters past the first comma, so a day
   * name of any length works; each separator is stepped over with index++ and its value is not
   * read.
   */
  public static java.util.Date parseRfc850(String dateString) throws ParseException
  {
    Calendar calndr = new HttpDateFormat(GMT_TIMEZONE);
    calndr.setTimeInMillis(0);

    try
    {
      int index = dateString.indexOf(',') + 2;
      int dd = (dateString.charAt(index++) - '0') * 10 +
               (dateString.charAt(index++) - '0');
      index++;
      int mon = -1;

      for (int i = 0; i < 12; i++)
      {
        if (dateString.charAt(index) == MONTH[i][0] &&
            dateString.charAt(index + 1) == MONTH[i][1] &&
            dateString.charAt(index + 2) == MONTH[i][2])
        {
          mon = i;
          break;
        }
      }
      if (mon < 0)
      {
        throw new ParseException("Illegal month name: " + dateString.substring(index,index + 4) + ", total HttpDate string: '" + dateString + "'", index);
      }

      // Moves past the three month letters and the separator after them.
      index+=4;

      int yy = ((dateString.charAt(index++) - '0') * 10) +
                (dateString.charAt(index++) - '0');

      // Two-digit years above 50 map to the 1900s and the rest to the 2000s: "94" → 1994, "51" →
      // 1951, "50" → 2050.
      if (yy > 50)
      {
        yy += 1900;
      }
      else
      {
        yy += 2000;
      }
      index++;
      int hh =  ((dateString.charAt(index++) - '0') * 10)  +
                  dateString.charAt(index++) - '0';
      index++;
      int mm =  ((dateString.charAt(index++) - '0') * 10)  +
                  dateString.charAt(index++) - '0';
      index++;
      int ss =  ((dateString.charAt(index++) - '0') * 10)  +
                  dateString.charAt(index++) - '0';

      calndr.set(yy, mon, dd, hh, mm, ss);
      return calndr.getTime();
    }
    catch (Exception e)
    {
      throw new ParseException("Invalid date format",0);
    }
  }

  /**
   * Scans up to length for the comma and throws if none is found, then needs at least 20 bytes
   * from the comma because the last seconds digit sits at commaPos + 19. As in the String form,
   * every exception becomes "Invalid date format" at offset 0.
   */
  public static java.util.Date parseRfc850(byte[] dateString, int offset, int length) throws ParseException
  {
    Calendar calndr = new HttpDateFormat(GMT_TIMEZONE);
    calndr.setTimeInMillis(0);

    try
    {
      int commaPos = 0;
      while (dateString[offset + commaPos] != ',')
      {
        if (++commaPos == length)
        {
          throw new ParseException("No ',' in the string", commaPos);
        }
      }
      if (length < commaPos + 20)
      {
        throw new ParseException("Illegal length", 0);
      }
      // skip ", " in front of the day
      commaPos += 2;

      int dd = (dateString[offset + commaPos++] - '0') * 10 +
               (dateString[offset + commaPos++] - '0');
      commaPos++;
      int mon = -1;

      for (int i = 0; i < 12; i++)
      {
        if (dateString[offset + commaPos] == MONTH[i][0] &&
            dateString[offset + commaPos + 1] == MONTH[i][1] &&
            dateString[offset + commaPos + 2] == MONTH[i][2])
        {
          mon = i;
          break;
        }
      }
      if (mon < 0)
      {
        throw new ParseException("Illegal month name: " + new String(dateString, commaPos,4) + ", total HttpDate string: '" + dateString + "'", commaPos);
      }

      commaPos += 4;

      int yy = ((dateString[offset + commaPos++] - '0') * 10) +
                (dateString[offset + commaPos++] - '0');

      if (yy > 50)
      {
        yy += 1900;
      }
      else
      {
        yy += 2000;
      }
      commaPos++;
      int hh =  ((dateString[offset + commaPos++] - '0') * 10)  +
                  dateString[offset + commaPos++] - '0';
      commaPos++;
      int mm =  ((dateString[offset + commaPos++] - '0') * 10)  +
                  dateString[offset + commaPos++] - '0';
      commaPos++;
      int ss =  ((dateString[offset + commaPos++] - '0') * 10)  +
                  dateString[offset + commaPos++] - '0';

      calndr.set(yy, mon, dd, hh, mm, ss);
      return calndr.getTime();
    }
    catch (Exception e)
    {
      throw new ParseException("Invalid date format",0);
    }
  }
  
  /**
   * Returns the time recorded by the last call of updateCurrentTime().
   **/

  public static long getCurrentTimeLong()
  {
    return currentTimeLong;
  }

}
