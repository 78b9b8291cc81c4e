package com.dorbevel;

import com.dorbevel.server.http.DorbevelHttpServletRequest;
import com.dorbevel.server.http.DorbevelHttpServletResponse;
import com.dorbevel.server.http.HttpDateFormat;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.LogEvent;
import com.dorbevel.util.Logger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.servlet.http.Cookie;

/**
 * A RequestLogger that writes request log lines to a file in a
 * user-customizable format. Supports periodic rotation of the log file.
 */

public class RotatingAccessLog extends RequestLogger
{
  
  /** 
   * Sets the Logger object that receives errors raised while opening log files.
   */
  
  public void setLogger(Logger s)
  {
    this.logger = s;
  }
  
  /**
   * Appends one newline-terminated log line for the request to the buffer,
   * rotating the log file first if the rotation period has passed.
   */
  
  public synchronized void handleRequest(DorbevelHttpServletRequest request, 
                                         DorbevelHttpServletResponse response)
  throws IOException {
    // Flush the buffer once it is nearly full
    if(bufferPos > 3800) {
      if(bufferPos > buffer.length) {
        bufferPos = buffer.length;  
      }

      output.write(buffer, 0, bufferPos);
      bufferPos = 0;
    } else if(bufferPos < 0)
      bufferPos = 0;
    
    // Period 0 uses one file at logFilePath, opened lazily below. Periods 1 to 4 open a dated
    // file.
    if(rotationPeriod != 0) {
      // If rotation is enabled, we'll check to see if the rotation
      // period has passed before each logging operation.
      long now = HttpDateFormat.currentTimeLong;
      
      // Rotation is only examined when the cached server clock has moved since the last check.
      if(now != lastRotationTime) {
      
        switch(rotationPeriod)
        {
          case 1: // hourly
            if((now & ~0x36ee80) == (lastRotationTime & ~0x36ee80)) break;

            // Had an hour passed, then roll over
            if(output != null) {
              flushLog();  // Make sure we finish out this file.
              output.close();
            }

            // Construct new log file name
            DateFormat f = new SimpleDateFormat(
              rotationDateFormat == null?
              "-yyyy-MM-dd - HH":rotationDateFormat);

            try {
              // The formatted date goes between base and extension, so "access.log" becomes
              // "access<date>.log". Append mode lets a restart within the same period continue the
              // existing file.
              output = new FileOutputStream(
                  logFileBase + f.format(new Date(now)) + logFileExtension,
                  true);
            } catch(IOException e) {
              if(logger != null)
                logger.log(new LogEvent("Error logging HTTP request: " + e.getMessage(), e));
              
              // The error is reported to the logger if one is set, and the request still fails
              // with it.
              throw e;
            }
            break;

          case 2: // daily
            if((now & 0x5265c17) == (lastRotationTime & 0x5265c17)) break;

            // Had a day passed, then roll over
            if(output != null) {
              flushLog();  // Make sure we finish out this file.            
              output.close();
            }

            // Construct new log file name
            f = new SimpleDateFormat(
              rotationDateFormat == null?
              "-yyyy-MM-dd":rotationDateFormat);

            try {
              output = new FileOutputStream(
                logFileBase + f.format(new Date(now)) + logFileExtension,
                  true);
            } catch(IOException e) {
              if(logger != null)
                logger.log(new LogEvent("Error logging HTTP request: " + e.getMessage(), e));
              
              throw e;
            }

            break;
          case 3: // weekly
            if((now & 0x5265c17) == (lastRotationTime & 0x5265c17)) break;

            // Week and month are compared in the default time zone and locale. Week boundaries
            // therefore follow the locale's first day of the week.
            Calendar cl = Calendar.getInstance();
            Calendar cn = Calendar.getInstance();
            cl.setTime(new Date(lastRotationTime));
            cn.setTime(new Date(now));

            if(cl.get(Calendar.YEAR) == cn.get(Calendar.YEAR) &&
              cl.get(Calendar.WEEK_OF_YEAR) == cn.get(Calendar.WEEK_OF_YEAR)) break;

            // Had a week passed, then roll over
            if(output != null) {
              flushLog();  // Make sure we finish out this file.            
              output.close();
            }

            // Construct new log file name
            f = new SimpleDateFormat(
              rotationDateFormat == null?
              "-YYYY-ww":rotationDateFormat);

            try {
              output = new FileOutputStream(
                logFileBase + f.format(new Date(now)) + logFileExtension,
                  true);
            } catch(IOException e) {
              if(logger != null)
                logger.log(new LogEvent("Error logging HTTP request: " + e.getMessage(), e));
              
              throw e;
            }

            break;

          case 4: // monthly
            if((now & 0x5265c17) == (lastRotationTime & 0x5265c17)) break;

            cl = Calendar.getInstance();
            cn = Calendar.getInstance();
            cl.setTime(new Date(lastRotationTime));
            cn.setTime(new Date(now));

            if(cl.get(Calendar.YEAR) == cn.get(Calendar.YEAR) &&
              cl.get(Calendar.MONTH) == cn.get(Calendar.MONTH)) break;

            // Had a month passed, then roll over
            if(output != null) {
              flushLog();  // Make sure we finish out this file.            
              output.close();
            }

            // Construct new log file name
            f = new SimpleDateFormat(
              rotationDateFormat == null?
              "-yyyy-MM":rotationDateFormat);

            try {
              output = new FileOutputStream(
                logFileBase + f.format(new Date(now)) + logFileExtension,
                  true);
            } catch(IOException e) {
              if(logger != null)
                logger.log(new LogEvent("Error logging HTTP request: " + e.getMessage(), e));
              
              throw e;
            }
            
            break;
        }
      
        // This is updated whether or not the file rolled over, so the next check compares against
        // this request.
        lastRotationTime = now;
      }
    } else if(output == null) {
      try {
        // Without rotation the file is opened once and then kept open.
        output = new FileOutputStream(logFilePath, true);
      } catch(IOException e) {
        if(logger != null)
          logger.log(new LogEvent("Error logging HTTP request: " + e.getMessage(), e));

        throw e;
      }
    }
    

    // With no pattern parsed, the line format is left to RequestLogger.
    if(directiveTypes == null) {
      super.handleRequest(request, response);
      return;
    }
    
    byte[][] literals = literalParts;
    
    // parseLogFormat pads literalParts to one more entry than directiveTypes. Literal i comes
    // before directive i, and the last literal ends the line.
    for(int i = 0; i < literals.length; i++) {
      byte[] literal = literals[i];
      
      appendLogBytes(literal, 0, literal.length);
      
      // The last literal has no directive after it
      if(i != literals.length - 1) {
          switch(directiveTypes[i])
          {
            case 1: // path
              // The logged path is the context prefix followed by the request path. Either one is
              // skipped when null.
              if(request.context != null && request.context.pathPrefix != null) {
                appendLogBytes(
                  request.context.pathPrefix.data, 
                  ((ByteString) request.context.pathPrefix).offset,  
                  request.context.pathPrefix.length );
              }
              
              if(request.requestPath != null) {
                appendLogBytes(
                  request.requestPath.data, 
                  ((ByteString) request.requestPath).offset, 
                  request.requestPath.length );
              }
                
              break;
              
            case 2: // size
              // Twenty bytes holds any decimal int, sign included.
              reserveLogSpace(20);
              bufferPos = ByteCharUtil.writeDecimalInt(
                buffer, bufferPos, response.servletOutput.bytesWritten);
              break;
            case 3: // request
              // The two lengths differ only when the request line carries a query string.
              if(request.requestLineLength != request.requestLineLengthWithoutQuery) {
                // Copy the request line without its query string, then its protocol tail
                appendLogBytes(request.inputBuffer, request.requestLineOffset, 
                               request.requestLineLengthWithoutQuery - 9);
                reserveLogSpace(9);
                // Copies the final 9 bytes of the full request line after the prefix without the
                // query.
                System.arraycopy(request.inputBuffer, request.requestLineOffset + request.requestLineLength - 9, 
                                 buffer, bufferPos, 9);
                bufferPos += 9;
                // A control byte at the end means the copied tail ended in a line break. Two bytes
                // are dropped so the log line is not split.
                if(buffer[bufferPos - 1] < 0x10) {
                  bufferPos -= 2;
                }
              } else {
                int countBytesRemaining = 0;
                
                // No query string: copy the request line up to its line break
                
                int i2; for(i2 = 0; i2 < request.requestLineLength; i2++) {
                  byte b = request.inputBuffer[request.requestLineOffset + i2];
                  if(b == '\r' || b == '\n') break;
                }
                  
                appendLogBytes(request.inputBuffer, request.requestLineOffset, i2);
                // The bufferPos guard avoids reading before the buffer start when nothing was
                // appended.
                if(bufferPos > 0 && buffer[bufferPos - 1] < 0x10) {
                  bufferPos -= 2;
                }
              }
              break;              
            case 4: // method
              appendLogValue(request.getMethod());
              break;
            case 5: // protocol
              appendLogValue(request.getProtocol());
              break;
            case 6: // ip
              reserveLogSpace(64);
              bufferPos = writeAddress(buffer, bufferPos, 
                request.socket.getInetAddress());
              break;
            case 7: // host
              // getHostName may do a reverse DNS lookup while this method holds the object lock.
              appendLogValue(request.socket.getInetAddress().getHostName());
              break;
            case 8: // user
              String remote_user = request.getRemoteUser();
              // The user is wrapped in single quotes with embedded quotes doubled, so a'b is
              // logged as 'a''b'. No user is logged as -.
              if(remote_user != null) {
                reserveLogSpace(1);
                buffer[bufferPos++] = (byte) '\'';
                if(remote_user.indexOf('\'') >= 0)
                  remote_user = StringUtils.replaceChar(remote_user, '\'', "''");

                appendLogValue(remote_user);
                reserveLogSpace(1);
                buffer[bufferPos++] = (byte) '\'';
              } else {
                reserveLogSpace(1);
                buffer[bufferPos++] = (byte) '-';
              }
              break;
            case 9: // status
              reserveLogSpace(20);
              bufferPos = ByteCharUtil.writeDecimalInt(
              buffer, bufferPos, 
                response.statusCode == 0 ? 200 : response.statusCode);
              break;
            case 10: // referer
              String referer = request.getHeader("referer");
              // A missing header writes nothing, not even a placeholder.
              if(referer != null)
                appendLogValue(referer);
              break;
            case 11: // time
              
              // The time is always a fixed 26-byte field.
              reserveLogSpace(timeBuffer.length);
              bufferPos = writeTime(buffer, bufferPos);
              break;
            case 12: // agent
              String user_agent = request.getHeader("user-agent");
              if(user_agent != null)
                appendLogValue(user_agent);
              break;
            case 13: // mime
              if(response.contentType != null) {
                appendLogValue(response.contentType);
              }
              break;
            case 14: // cookie:<name>
              Cookie[] cookies = request.getCookies();
              if(cookies != null) {
                for(int c = 0; c < cookies.length; c++) {
                  // Only the first cookie whose name matches exactly is logged. Its quotes are
                  // doubled but it is not wrapped in quotes.
                  if(cookies[c].getName().equals(directiveArgs[i])) {
                    String value = cookies[c].getValue();
                    if(value != null) {
                      if(value.indexOf('\'') >= 0)
                        value = StringUtils.replaceChar(value, '\'', "''");
                      
                      appendLogValue(value);
                    }
                    break;
                  }
                }
              }
              break;
            case 15: // header:<name>
              String header = request.getHeader((String) directiveArgs[i]);
              if(header != null) {
                if(header.indexOf('\'') >= 0)
                  header = StringUtils.replaceChar(header, '\'', "''");
                
                appendLogValue(header);
              }
              break;
            default:
              // parseLogFormat only produces codes 1 to 15.
              throw new RuntimeException("Unsupported log directive: " + directiveTypes[i]);
          }
      }
    }
    
    reserveLogSpace(1);
    buffer[bufferPos++] = '\n';
       
    // Flushing after the newline means the file only receives whole lines from this path.
    if(bufferPos > 3800) {
      if(bufferPos > buffer.length) 
        bufferPos = buffer.length;
     
      output.write(buffer, 0, bufferPos);
      bufferPos = 0;
    }
    bufferPos = bufferPos;
  }
  
  /**
   * Create a new RotatingAccessLog that writes to a log file that may be
   * rotated periodically.<p>
   *
   * @param path The path of the log file
   * @param period The log rotation period:
   *        <ul>
   *         <li>0: No log rotation (normal access log)</li>
   *         <li>1: Roll over the log file every hour</li>
   *         <li>2: Roll over the log file every day</li>
   *         <li>3: Roll over the log file every week</li>
   *         <li>4: Roll over the log file every month</li>
   *        </ul>
   * @param pattern The log line format, or null to leave the format to
   *        RequestLogger. The supported directives are:
   *        <ul>
   *         <li>$path: the URI of the document requested</li>
   *         <li>$size: the size of the response</li>
   *         <li>$request: the HTTP request line, without its query string</li>
   *         <li>$method: method of the request</li>
   *         <li>$protocol: protocol of the request</li>
   *         <li>$ip: the IP address of the HTTP client</li>
   *         <li>$host: the hostname of the HTTP client (requires a DNS lookup)</li>
   *         <li>$user: the quoted remote user, or - if there is none</li>
   *         <li>$status: The HTTP status code of the response</li>
   *         <li>$referer: referer, if provided by the browser</li>
   *         <li>$time: the current time</li>
   *         <li>$agent: user agent, if identified by the browser</li>
   *         <li>$mime: the MIME type of the response</li>
   *         <li>$cookie:(cookie name): the value of the specified cookie</li>
   *         <li>$header:(header name): the value of the specified request header</li>
   *        </ul>
   * @param append The append flag handed to the RequestLogger constructor.
   * @param rotationDateFormat Date and time formatting pattern appended to
   *        the log file name when it is rolled over. If null, default
   *        patterns are applied.
   */

  public RotatingAccessLog(String path, int period, String pattern, 
                           boolean append, String rotationDateFormat)
  throws InstantiationException {
    super(null, append);

    logFilePath = path;
    
    // The split is at the last dot. "access.log" gives base "access" and extension ".log". With no
    // dot, the extension is empty.
    int dotPos = logFilePath.lastIndexOf('.');
    if(dotPos == -1) {
      logFileBase = path;
      logFileExtension = "";
    } else {
      logFileBase = path.substring(0, dotPos);
      logFileExtension = path.substring(dotPos);
    }
    
    rotationPeriod = period;

    if(pattern != null)  {
      // Format errors surface from the constructor as InstantiationException.
      parseLogFormat(pattern);
    }
    
    this.rotationDateFormat = rotationDateFormat;
  }

  public void parseLogFormat(String format)
    throws InstantiationException {
    logFormat = format;

    int pos, last = 0;
    List directives = new ArrayList();
    List buffers = new ArrayList();

    while(last < format.length()) {
      int dollarPos = format.indexOf('$', last);
      
      if(dollarPos < 0) {
        // If there is no complex directive in this part of the string
        // then treat the entire substring as a literal.
        buffers.add(format.substring(last).getBytes());
        last = format.length();
      } else {
        buffers.add(format.substring(last, dollarPos).getBytes());

        // We've got a directive. Identify the argument
        boolean hyphenIsIdentifier = false;
        
        for(pos = dollarPos; pos < format.length(); pos++) {
          // A directive name runs over identifier characters. '$' itself counts as one, so the
          // scan can start on it. "$status " stops at the space.
          if(Character.isJavaIdentifierPart(format.charAt(pos)))
            continue;

          // Process the hyphen that's in some replacement headers
          if(hyphenIsIdentifier && format.charAt(pos) == '-')
            continue;

          // After "cookie" or "header", a ':' is accepted and hyphens count as name characters
          // from then on. This keeps "$header:user-agent" as one directive.
          if(format.charAt(pos) == ':' 
            && format.substring(dollarPos+1, pos).equals("cookie"))
            hyphenIsIdentifier = true;
          else if(format.charAt(pos) == ':' 
            && format.substring(dollarPos+1, pos).equals("header"))
            hyphenIsIdentifier = true;
          else
            break;
        }
        last = pos;

        if(pos < ++dollarPos)
          throw new InstantiationException("Standalone $ found in log format");

        String directive = format.substring(dollarPos, pos);

        if(directive.equals("path"))
          directives.add(new Integer(1));
        else if(directive.equals("size"))
          directives.add(new Integer(2));
        else if(directive.equals("request"))
          directives.add(new Integer(3));
        else if(directive.equals("method"))
          directives.add(new Integer(4));
        else if(directive.equals("protocol"))
          directives.add(new Integer(5));
        else if(directive.equals("ip"))
          directives.add(new Integer(6));
        else if(directive.equals("host"))
          directives.add(new Integer(7));
        else if(directive.equals("user"))
          directives.add(new Integer(8));
        else if(directive.equals("status"))
          directives.add(new Integer(9));
        else if(directive.equals("referer"))
          directives.add(new Integer(10));
        else if(directive.equals("time"))
          directives.add(new Integer(11));
        else if(directive.equals("agent"))
          directives.add(new Integer(12));
        else if(directive.equals("mime"))
          directives.add(new Integer(13));
        else if(directive.startsWith("cookie:")) {
          // The argument goes at the index the next directive will take, so directiveArgs[i] lines
          // up with directiveTypes[i].
          setDirectiveArg(directives.size(), directive.substring("cookie:".length()));
          directives.add(new Integer(14));
        } else if(directive.startsWith("header:")) {
          setDirectiveArg(directives.size(), directive.substring("header:".length()));
          directives.add(new Integer(15));
        } else
          throw new InstantiationException("Unknown log directive: '" + directive + "'");
      }
    }

    // Fill the literals array with spacers if necessary
    while(buffers.size() <= directives.size())
      buffers.add(new byte[0]);

    // Unbox the representations of the log file parts for performance
    literalParts = (byte[][]) buffers.toArray(new byte[buffers.size()][]);
    directiveTypes = new int[directives.size()];

    for(int i = 0; i < directiveTypes.length; i++) {
      Number n = (Number) directives.get(i);

      directiveTypes[i] = n.intValue();
    }
  }

  /**
   * The caller must leave room for the bytes. Overrunning the buffer throws from arraycopy.
   */
  protected final int writeString(byte[] buffer, int pos, String s) {
    byte[] data = s.getBytes();
    
    System.arraycopy(data, 0, buffer, pos, data.length);
    
    return pos + data.length;
  }

  /**
   * Flushes the whole buffer when the request will not fit. A length larger than the buffer still
   * does not fit afterwards.
   */
  private void reserveLogSpace(int length) throws IOException {
    if(bufferPos + length > buffer.length) {
      output.write(buffer, 0, bufferPos);
      bufferPos = 0;
    }
  }

  private void appendLogBytes(byte[] data, int offset, int length) throws IOException {
    reserveLogSpace(length);
    // Data longer than the buffer is written straight out after the flush, so byte order is kept.
    if(length > buffer.length) {
      output.write(data, offset, length);
    } else {
      System.arraycopy(data, offset, buffer, bufferPos, length);
      bufferPos += length;
    }
  }

  private void appendLogValue(String s) throws IOException {
    // Uses the platform default charset.
    byte[] data = s.getBytes();
    appendLogBytes(data, 0, data.length);
  }
  
  /**
   * Stores the argument (such as a cookie or header name) of the directive
   * at the given index, growing the argument array as needed.
   *
   * @param directiveIndex The index of the directive (starts at the first directive)
   * @param arg The argument of the directive
   */
  
  public void setDirectiveArg(int directiveIndex, Object arg)  {
    // The array grows to exactly directiveIndex+1. Indexes without an argument stay null.
    if(directiveArgs == null)  {
      directiveArgs = new Object[directiveIndex+1];

      directiveArgs[directiveIndex] = arg;
    } else if(directiveArgs.length > directiveIndex)
      directiveArgs[directiveIndex] = arg;
    else  {
      Object[] newDirectiveArgs = new Object[directiveIndex+1];

      System.arraycopy(directiveArgs, 0, newDirectiveArgs, 0, directiveArgs.length);
      directiveArgs = newDirectiveArgs;

      directiveArgs[directiveIndex] = arg;
    }
  }

  private long lastFormatTime;
  private byte[] timeBuffer = new byte[26];

  protected final int writeTime(byte[] buffer, int pos)  {
    // The formatted time is cached until the server clock changes, and timeBuffer is reused.
    if(lastFormatTime != HttpDateFormat.currentTimeLong) {
      lastFormatTime = HttpDateFormat.currentTimeLong;
      
      // Rewrite the interior of the date array
      writeLogDate(timeBuffer, 0, lastFormatTime);
    }
    
    System.arraycopy(timeBuffer, 0, buffer, pos, timeBuffer.length);
    return pos + timeBuffer.length;
  }

  private String logFilePath, logFileBase, logFileExtension;
  
  private int[]       directiveTypes;
  private Object[]    directiveArgs;
  private byte[][]    literalParts;
  private String      logFormat;
  private long        lastRotationTime;
  private Calendar    calendar   = Calendar.getInstance();
  private int         rotationPeriod;
  private Logger logger;
  private String rotationDateFormat;
}
