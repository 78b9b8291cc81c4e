/*
 * Writes one access-log line per request in the common log layout: client address, " - - ", a
 * bracketed timestamp, the quoted request line, the status code and the response byte count. Lines
 * collect in a 6000-byte buffer. They are written to the output stream once more than 3800 bytes
 * are pending, or on every call when autoFlush is set; flushBuffer and reset write whatever is
 * left. logRequest and flushBuffer are synchronized because both use buffer and count.
 */
package com.dorbevel;

import com.dorbevel.server.http.DorbevelHttpServletRequest;
import com.dorbevel.server.http.DorbevelHttpServletResponse;
import com.dorbevel.server.http.HttpDateFormat;
import com.dorbevel.util.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class RequestLogger implements RequestHandler {
  OutputStream output;
  final byte[] buffer = new byte[6000];
  
  /**
   * Number of bytes in buffer that have not been written yet.
   */
  int count;

  
  private final static byte[] statusOkSuffix = "\" 200 ".getBytes();
  private final static byte[] notModifiedSuffix = "\" 304 ".getBytes();
  
  
  private final static String[] monthNames = { "Jan", "Feb", "Mar", "Apr",
      "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
  
  private boolean autoFlush;
  /**
   * Holds " - - [", the 26-byte timestamp and "] \"" for 35 bytes in all. It is rebuilt only when
   * HttpDateFormat.currentTimeLong changes, so requests within the same tick reuse it.
   */
  private byte[] dateBuffer = new byte[35];
  private long lastDateTime;
  private GregorianCalendar calendar = new GregorianCalendar();
  private TimeZone timeZone = calendar.getTimeZone();

  public void setLogger(Logger logger) {}

  public void service(DorbevelHttpServletRequest request, DorbevelHttpServletResponse response) throws IOException {
    logRequest(request, response);
  }

  public void reset() {
    flushBuffer();
  }

  public synchronized void logRequest(DorbevelHttpServletRequest request,
      DorbevelHttpServletResponse response) throws IOException {
    
    final byte[] buf = buffer;
    
    // A new line is appended after the pending bytes of earlier lines.
    int pos = count;

    // Log line: address - - [date] "request line" status bytes
    pos = appendAddress(buf, pos, request.socket.getInetAddress());

    if (lastDateTime != HttpDateFormat.currentTimeLong)
    {
      lastDateTime = HttpDateFormat.currentTimeLong;
      
      dateBuffer[0] = ' ';
      dateBuffer[1] = '-';
      dateBuffer[2] = ' ';
      dateBuffer[3] = '-';
      dateBuffer[4] = ' ';
      dateBuffer[5] = '[';
      formatTimestamp(dateBuffer, 6, lastDateTime);
      dateBuffer[32] = ']';
      dateBuffer[33] = ' ';
      dateBuffer[34] = '"';
    }
    
    // Because the buffer is written out once it passes 3800 bytes, a line starts at 3800 at most.
    // After at most 15 address bytes and this 35-byte block, maxLineLength is still at least 2118.
    System.arraycopy(dateBuffer, 0, buf, pos, 35);
    pos += 35;

    // room left for the request line, keeping space for status, byte count and newline
    final int maxLineLength = buf.length - pos - 32;

    // When the whole request is its head, the line is copied up to the first CR or LF, limited to
    // maxLineLength.
    if (request.totalLength == request.headLength)
    {
      int lineLength;
      for (lineLength = 0; lineLength < request.totalLength && lineLength < maxLineLength && request.buffer[request.offset+lineLength] != '\r' && request.buffer[request.offset+lineLength] != '\n'; lineLength++) 
      {
      }

      System.arraycopy(request.buffer, request.offset, buf, pos, lineLength);
      pos += lineLength;
      
      if (buf[pos-1] < 16)
      {
        pos -= 2;
      }
      
    }
    else
    {
      // Otherwise the line is the first headLength-9 bytes followed by the last 9 bytes of the
      // request. For example, headLength 40 and totalLength 100 join bytes 0 to 30 with bytes 91
      // to 99. firstLineEnd is capped so that both parts fit within maxLineLength.
      int firstLineEnd = request.headLength - 9;
      
      if (firstLineEnd > maxLineLength - 9)
      {
        firstLineEnd = maxLineLength - 9;
      }
      
      System.arraycopy(request.buffer, request.offset, buf, pos, firstLineEnd);
      pos += firstLineEnd + 9;
      
      System.arraycopy(request.buffer, request.offset + request.totalLength - 9, buf, pos - 9, 9);
      
      if (buf[pos-1] < 16)
      {
        pos -= 2;
      }
    }

    // A status of 0 is logged as 200; 200 and 304 use prebuilt suffixes, and any other code is
    // written out digit by digit.
    if (response.statusCode == 0 || response.statusCode == 200)
    {
      System.arraycopy(statusOkSuffix, 0, buf, pos, statusOkSuffix.length);
      pos += statusOkSuffix.length;
    }
    else if (response.statusCode == 304)
    {
      System.arraycopy(notModifiedSuffix, 0, buf, pos, notModifiedSuffix.length);
      pos += notModifiedSuffix.length;
    }
    else
    {
      // write status code
      buf[pos++] = (byte) '"';
      buf[pos++] = (byte) ' ';
      // The value writeInt returns is taken as the next free position in buf.
      pos = ByteArrays.writeInt(buf, pos, response.statusCode);
      buf[pos++] = (byte) ' '; 
    }
    
    pos = ByteArrays.writeInt(buf, pos, response.bufferedOutput.bytesWritten);
    buf[pos++] = (byte) '\n';
    
    // For example, with autoFlush false and pos at 3900 after this line, all pending bytes are
    // written and count goes back to 0.
    if (pos > 3800 || autoFlush)
    {
      output.write(buf, 0, pos);
      pos = 0;
    }
    
    count = pos;
  }

  public RequestLogger(OutputStream out, boolean autoFlush) {
    this.autoFlush = autoFlush;
    this.output = out;
  }

  /**
   * Writes the 26 bytes dd/Mon/yyyy:HH:mm:ss +hhmm starting at pos and returns pos plus 26, using
   * the calendar's default zone and that zone's raw offset.
   */
  protected final int formatTimestamp(final byte[] buf, int pos, final long theDate)
  {
    calendar.setTime(new Date(theDate));
    
    int c = calendar.get(Calendar.DATE);
    
    buf[pos++] = (byte) (c / 10 + '0');
    buf[pos++] = (byte) (c % 10 + '0');
    buf[pos++] = '/';
    
    int m = calendar.get(Calendar.MONTH);
    
    buf[pos++] = (byte) monthNames[m].charAt(0);
    buf[pos++] = (byte) monthNames[m].charAt(1);
    buf[pos++] = (byte) monthNames[m].charAt(2);
    buf[pos++] = '/';

    int y = calendar.get(Calendar.YEAR);
    
    buf[pos++] = (byte) ((y / 1000) % 10 + '0');
    buf[pos++] = (byte) ((y / 100) % 10 + '0');
    buf[pos++] = (byte) ((y / 10) % 10 + '0');
    buf[pos++] = (byte) ((y % 10) + '0');
    buf[pos++] = ':';

    y = calendar.get(Calendar.HOUR_OF_DAY);
    
    buf[pos++] = (byte) (y / 10 + '0');
    buf[pos++] = (byte) (y % 10 + '0');
    buf[pos++] = ':';

    y = calendar.get(Calendar.MINUTE);
    
    buf[pos++] = (byte) (y / 10 + '0');
    buf[pos++] = (byte) (y % 10 + '0');
    buf[pos++] = ':';

    y = calendar.get(Calendar.SECOND);
    
    buf[pos++] = (byte) (y / 10 + '0');
    buf[pos++] = (byte) (y % 10 + '0');
    buf[pos++] = ' ';

    y = timeZone.getRawOffset(); 
    
    if (y >= 0)
    {
      buf[pos++] = '+';
    }
    else
    {
      buf[pos++] = '-';
      y = -y;
    }
    
    // The offset digits come from milliseconds. For example, 19,800,000 ms (5 h 30 min) gives the
    // digits 0, 5, 3 and 0, so the offset reads "+0530".
    buf[pos++] = (byte) (y / (10 * 60 * 60 * 1000) % 10 + '0');
    buf[pos++] = (byte) (y / (1 * 60 * 60 * 1000) % 10 + '0');
    buf[pos++] = (byte) (y / (10 * 60 * 1000) % 6 + '0');
    buf[pos++] = (byte) (y / (1 * 60 * 1000) % 10 + '0');
    
    return pos;
  }


  protected final int appendAddress(final byte[] buf, int pos,final InetAddress inetAddress) {
    
    byte[] bytes = inetAddress.getAddress();
    int tmp;
    
    // Masking makes the byte unsigned, so 200 is not read as -56.
    tmp = (bytes[0] & 0xFF);
    
    if (tmp >= 100)
    {
      buf[pos++] = (byte) (tmp / 100 + '0');
    }

    if (tmp >= 10)
    {
      buf[pos++] = (byte) (tmp / 10 % 10 + '0');
    }
    
    buf[pos++] = (byte) (tmp % 10 + '0');
    buf[pos++] = '.';
    
    tmp = (bytes[1] & 0xFF);
    
    if (tmp >= 100)
    {
      buf[pos++] = (byte) (tmp / 100 + '0');
    }

    if (tmp >= 10)
    {
      buf[pos++] = (byte) (tmp / 10 % 10 + '0');
    }
    
    buf[pos++] = (byte) (tmp % 10 + '0');
    buf[pos++] = '.';
    
    tmp = (bytes[2] & 0xFF);
    
    if (tmp >= 100)
    {
      buf[pos++] = (byte) (tmp / 100 + '0');
    }

    if (tmp >= 10)
    {
      buf[pos++] = (byte) (tmp / 10 % 10 + '0');
    }
    
    buf[pos++] = (byte) (tmp % 10 + '0');
    buf[pos++] = '.';
    
    tmp = (bytes[3] & 0xFF);
    
    if (tmp >= 100)
    {
      buf[pos++] = (byte) (tmp / 100 + '0');
    }

    if (tmp >= 10)
    {
      buf[pos++] = (byte) (tmp / 10 % 10 + '0');
    }
    
    buf[pos++] = (byte) (tmp % 10 + '0');
    return pos;
  }
  
  public synchronized void flushBuffer()
  {
    // count is reset only after a successful write, or when output is null, in which case the
    // bytes are dropped. On an IOException the bytes stay pending and are tried again on a later
    // flush.
    if (count > 0)
    { 
      try
      {
        if (output != null)
          output.write(buffer, 0, count);
          
        count = 0;
      }
      catch (IOException e)
      {
      }
    }
  }
  

}
