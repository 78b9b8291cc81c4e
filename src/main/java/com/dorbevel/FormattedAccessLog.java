/*
 * Writes one access-log line per HTTP request into a shared byte buffer and on to a log file,
 * following a format of literal text and $-directives. The constructor splits the log path into a
 * base and a suffix and calls parseFormat, which builds parallel arrays of literal bytes,
 * directive codes and directive arguments. logRequest is synchronized because it shares buffer and
 * count. It flushes a full buffer, opens or rotates the file, then writes literal i and directive
 * i in turn and ends with a newline. Without a format it delegates to the superclass.
 */
package com.dorbevel;

import com.dorbevel.server.http.DorbevelHttpServletRequest;
import com.dorbevel.server.http.DorbevelHttpServletResponse;
import com.dorbevel.server.http.HttpDateFormat;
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
 * Access log that writes each request in a configurable format of literal
 * text and $-directives, with optional date-based rotation of the log file.
 */
public class FormattedAccessLog extends RequestLogger {
    
    /**
     * Parses a format string into literal parts and directives.
     */
    public void parseFormat(String fmt) 
        throws InstantiationException
    {
        // offset is the scan position in fmt: literal text runs up to each '$', and a directive
        // name follows it.
        int   offset = 0;
        final int n   = fmt.length();
        
        int   spareOffset = 0;
        
        // The two lists grow in step, so the literal before directive k is textParts[k]; after the
        // padding below, textParts has exactly one entry more than directiveTypes.
        List textParts       = new ArrayList();
        List directiveTypes  = new ArrayList();

        this.format = fmt;

        while(offset < n) {
            int dollarOff = fmt.indexOf('$', offset);

            // With no further '$', the rest of the format is the final literal, and moving offset
            // to the end stops the outer loop.
            if(dollarOff < 0) {
                textParts.add(fmt.substring(offset).getBytes());
                offset = fmt.length();
                continue;
            }
            
            textParts.add(fmt.substring(offset, dollarOff).getBytes());
            
            // find a directive
            int argData = 0;
            offset = dollarOff + 1;
            // A directive name is made of Java identifier characters other than '$', so
            // "$status$ip" splits into two directives with an empty literal between them. A name
            // that is exactly "cookie" or "header" followed by ':' turns argData on, after which
            // '-' is also accepted, so "$header:User-Agent" scans as one directive. Any other
            // character ends the name and starts the next literal.
            while(offset < fmt.length()) {
                
                if(   (   Character.isJavaIdentifierPart(fmt.charAt(offset))
                       && fmt.charAt(offset) != '$')
                   || (argData != 0 && fmt.charAt(offset) == '-'))
                {
                    offset++;
                } else if(   (   fmt.charAt(offset) == ':'
                              && fmt.substring(dollarOff+1, offset)
                                        .equals("cookie"))
                          || (   fmt.charAt(offset) == ':'
                              && fmt.substring(dollarOff+1, offset)
                                        .equals("header")))
                {
                    argData = 1;
                    offset++;
                } else {
                    break;
                }
            }

            dollarOff++;
            if(offset < dollarOff)
                throw new InstantiationException
                    ("Standalone $ found in log format");
            
            // directivePart is the text between the '$' and the point where scanning stopped; for
            // "$ x" it is empty, matches no branch below and ends in the unknown-directive
            // exception.
            String directivePart = fmt.substring(dollarOff, offset);

            if(directivePart.equals("path")) {
                directiveTypes.add(new Integer(DIRECTIVE_PATH));
            } else if(directivePart.equals("size")) {
                directiveTypes.add(new Integer(DIRECTIVE_SIZE));
            } else if(directivePart.equals("request")) {
                directiveTypes.add(new Integer(DIRECTIVE_REQUEST));
            } else if(directivePart.equals("method")) {
                directiveTypes.add(new Integer(DIRECTIVE_METHOD));
            } else if(directivePart.equals("protocol")) {
                directiveTypes.add(new Integer(DIRECTIVE_PROTOCOL));
            } else if(directivePart.equals("ip")) {
                directiveTypes.add(new Integer(DIRECTIVE_IP));
            } else if(directivePart.equals("host")) {
                directiveTypes.add(new Integer(DIRECTIVE_HOST));
            } else if(directivePart.equals("user")) {
                directiveTypes.add(new Integer(DIRECTIVE_USER));
            } else if(directivePart.equals("status")) {
                directiveTypes.add(new Integer(DIRECTIVE_STATUS));
            } else if(directivePart.equals("referer")) {
                directiveTypes.add(new Integer(DIRECTIVE_REFERER));
            } else if(directivePart.equals("time")) {
                directiveTypes.add(new Integer(DIRECTIVE_TIME));
            } else if(directivePart.equals("agent")) {
                directiveTypes.add(new Integer(DIRECTIVE_AGENT));
            } else if(directivePart.equals("mime")) {
                directiveTypes.add(new Integer(DIRECTIVE_MIME));
            } else if(directivePart.startsWith("cookie:")) {
                // The argument is stored at the index this directive is about to take in
                // directiveTypes, so directiveArgs[i] matches directiveTypes[i] when logRequest
                // reads it; for example "$ip $cookie:sid" stores "sid" at index 1.
                setDirectiveArg
                    (directiveTypes.size(), 
                     directivePart.substring("cookie:".length()));
                directiveTypes.add(new Integer(DIRECTIVE_COOKIE));
            } else if(directivePart.startsWith("header:")) {
                setDirectiveArg
                    (directiveTypes.size(), 
                     directivePart.substring("header:".length()));
                directiveTypes.add(new Integer(DIRECTIVE_HEADER));
            } else {
                throw new InstantiationException
                    ("Unknown log directive: '"+directivePart+'\'');
            }
        }

        // Pads to one literal more than there are directives, which is the shape logRequest walks;
        // for example "$ip - $status" gives literals "", " - " and a padded "" around the
        // directives ip and status.
        while(textParts.size() <= directiveTypes.size())
            textParts.add(new byte[0]);

        // The literal bytes come from String.getBytes, so they use the platform default charset.
        this.literalParts =
            (byte[][])textParts.toArray(new byte[textParts.size()][]);

        this.directiveTypes = new int[directiveTypes.size()];
        for(int i=0; i<this.directiveTypes.length; i++)
            this.directiveTypes[i] =
                ((Number)directiveTypes.get(i)).intValue();
    }

    public synchronized void logRequest
        (DorbevelHttpServletRequest request,
         DorbevelHttpServletResponse response)
            throws IOException
    {
        // A buffer already past 3800 bytes is written out before this request adds to it. count is
        // clamped to buffer.length, and a negative count is reset to zero, so the write and later
        // appends stay inside the array.
        if(count > 3800) {
            if(count > buffer.length)
                count = buffer.length;
            output.write(buffer, 0, count);
            count = 0;
        } else if(count < 0)
            count = 0;

        // Type 0 keeps the single file logFile, opened on first use below. The other types build a
        // file name from the current time and reopen the file when the period changes.
        if(rotationType != 0) {
            long now = HttpDateFormat.currentTimeLong;
            // Rotation is checked only when the server clock value differs from the one seen last
            // time; lastRotationTime is updated after the switch.
            if(now != lastRotationTime) {
                // rotate the log?
                switch(rotationType) {
                case 2:
                    // Compares the two times under a fixed bit mask. When they differ, the current
                    // file is closed and logBase + formatted time + logSuffix is opened in append
                    // mode, with "-yyyy-MM-dd" as the default pattern; for example
                    // "logs/access.log" becomes logs/access, then the formatted date, then .log.
                    if(   (now & 0x5265c17L)
                       != (lastRotationTime & 0x5265c17L))
                    {
                        if(output != null) {
                            flushBuffer();
                            output.close();
                        }
                        
                        DateFormat df;
                        if(this.datePattern == null)
                            df = new SimpleDateFormat("-yyyy-MM-dd");
                        else
                            df = new SimpleDateFormat(datePattern);
                            
                        try {
                            output =
                                new FileOutputStream
                                (logBase + df.format
                                 (new Date(now)) + logSuffix, true);
                        } catch(IOException e) {
                            // A failed open is reported to the logger, if one was set, and then
                            // rethrown to the caller of logRequest.
                            if(logger != null) {
                                logger.log(new LogEvent
                                    ("Error logging HTTP request: "
                                     +e.getMessage(), e));
                            }
                            
                            throw e;
                        }
                    }
                    break;

                case 1:
                    // The same steps as above, but the mask is complemented so it clears bits
                    // rather than keeping them, and the default pattern "-yyyy-MM-dd - HH" adds
                    // the hour to the name.
                    if(   (now & ~0x36ee80L)
                       != (lastRotationTime & ~0x36ee80L))
                    {
                        if(output != null) {
                            flushBuffer();
                            output.close();
                        }
                        
                        DateFormat df;
                        if(this.datePattern == null)
                            df = new SimpleDateFormat("-yyyy-MM-dd - HH");
                        else
                            df = new SimpleDateFormat(datePattern);
                        
                        try {
                            output =
                                new FileOutputStream
                                (logBase + df.format
                                 (new Date(now)) + logSuffix, true);
                        } catch(IOException e) {
                            if(logger != null) {
                                logger.log(new LogEvent
                                    ("Error logging HTTP request: "
                                     +e.getMessage(), e));
                            }
                            
                            throw e;
                        }
                    }
                    break;

                case 3:
                    // The masked test only gates a calendar check: the file is replaced only when
                    // the year or WEEK_OF_YEAR differs between the last and current time, using
                    // the default Calendar's time zone and week rules.
                    if(   (now & 0x5265c17L)
                       != (lastRotationTime & 0x5265c17L))
                    {
                        Calendar origCal = Calendar.getInstance();
                        Calendar newCal = Calendar.getInstance();

                        origCal.setTime(new Date(lastRotationTime));
                        newCal.setTime(new Date(now));

                        if(   origCal.get(Calendar.YEAR)
                           != newCal.get(Calendar.YEAR)
                           || origCal.get(Calendar.WEEK_OF_YEAR)
                           != newCal.get(Calendar.WEEK_OF_YEAR))
                        {
                            // we rotate!
                            if(output != null) {
                                flushBuffer();
                                output.close();
                            }
                            
                            DateFormat df;
                            
                            // In "-YYYY-ww" the capital YYYY is SimpleDateFormat's week year,
                            // which stays consistent with the week number around the turn of the
                            // year, unlike yyyy.
                            if(this.datePattern == null)
                                df = new SimpleDateFormat("-YYYY-ww");
                            else
                                df = new SimpleDateFormat(datePattern);
                            
                            try {
                                output =
                                    new FileOutputStream
                                    (logBase + df.format(new Date(now)) + logSuffix, true);
                            } catch(IOException e) {
                                if(logger != null) {
                                    logger.log(new LogEvent("Error logging HTTP request: "+e.getMessage(), e));
                                }
                                
                                throw e;
                            }
                        }
                    }
                    break;

                case 4:
                    if(   (now & 0x5265c17L)
                       != (lastRotationTime & 0x5265c17L))
                    {
                        Calendar origCal = Calendar.getInstance();
                        Calendar newCal = Calendar.getInstance();

                        origCal.setTime(new Date(lastRotationTime));
                        newCal.setTime(new Date(now));

                        // As for weeks, but the file is replaced when the year or the month
                        // differs, and the default name pattern is "-yyyy-MM".
                        if(   origCal.get(Calendar.YEAR)
                           != newCal.get(Calendar.YEAR)
                           || origCal.get(Calendar.MONTH)
                           != newCal.get(Calendar.MONTH))
                        {
                            // we rotate!
                            if(output != null) {
                                flushBuffer();
                                output.close();
                            }
                            
                            DateFormat df;
                            
                            if(this.datePattern == null)
                                df = new SimpleDateFormat("-yyyy-MM");
                            else
                                df = new SimpleDateFormat(datePattern);
                            
                            try {
                                output =
                                    new FileOutputStream
                                    (logBase + df.format(new Date(now)) + logSuffix, true);
                            } catch(IOException e) {
                                if(logger != null) {
                                    logger.log(new LogEvent("Error logging HTTP request: "+e.getMessage(), e));
                                }
                                
                                throw e;
                            }
                        }
                    }
                    break;
                }
                
                lastRotationTime = now;
            }
        } else if(output == null) {
            // Without rotation, the file given to the constructor is opened in append mode on
            // first use and then kept open.
            try {
                output = new FileOutputStream(logFile, true);
            } catch(IOException e) {
                if(logger != null) {
                    logger.log(new LogEvent
                        ("Error logging HTTP request: "+e.getMessage(), e));
                }
                
                throw e;
            }
        }
        
        // without a format, fall back to the default log line
        if(directiveTypes == null) {
            super.logRequest(request, response);
            return;
        }

        int j;
        int targetIndex;
        
        // Literal i is written and then directive i, except after the last literal; because
        // literalParts is one longer than directiveTypes, each line ends on a literal.
        for(int i=0, n=literalParts.length; i<n; i++) {
            // copy data from the literal areas
            appendBytes(literalParts[i], 0, literalParts[i].length);

            // if this is not the end, process the directive
            if(i == n-1) continue;
            switch(directiveTypes[i]) {
            case DIRECTIVE_PATH:
                // The path is the context path followed by the request path, each skipped when
                // null, and each copied straight from its backing array.
                if(   request.contextInfo != null
                   && request.contextInfo.contextPath != null)
                {
                    appendBytes(
                        request.contextInfo.contextPath.data,
                        request.contextInfo.contextPath.offset,
                        request.contextInfo.contextPath.length);
                }

                if(request.requestPath != null) {
                    appendBytes(
                        request.requestPath.data,
                        request.requestPath.offset,
                        request.requestPath.length);
                }
                break;

            case DIRECTIVE_STATUS:
                // Reserves 11 bytes, enough for any int in decimal with a minus sign; a status
                // code of 0 is written as 200.
                makeRoom(11);
                count = ByteArrays.writeInt(
                    buffer, count, response.statusCode == 0 ? 200 : response.statusCode);
                break;

            case DIRECTIVE_SIZE:
                makeRoom(11);
                // The size logged is response.bufferedOutput.bytesWritten at the moment of
                // logging.
                count = ByteArrays.writeInt(
                    buffer, count, response.bufferedOutput.bytesWritten);
                break;

            case DIRECTIVE_METHOD:
                appendText(request.getMethod());
                break;

            case DIRECTIVE_PROTOCOL:
                appendText(request.getProtocol());
                break;

            case DIRECTIVE_REQUEST:
                // When totalLength and headLength differ, a line of headLength bytes is built from
                // the first headLength-9 bytes at request.offset and the last 9 of the totalLength
                // bytes. If its final byte is below 0x10, the last two bytes are dropped. For
                // example, with headLength 20 and totalLength 50, bytes 0 to 10 are joined with
                // bytes 41 to 49.
                if(request.totalLength != request.headLength) {
                    byte[] line = new byte[request.headLength];
                    System.arraycopy(
                        request.buffer, request.offset, line, 0,
                        request.headLength-9);
                    System.arraycopy(
                        request.buffer,
                        request.offset+request.totalLength-9, line,
                        request.headLength-9, 9);
                    j = line.length;
                    if(line[j-1] < 0x10)
                        j -= 2;
                    appendBytes(line, 0, j);
                } else {
                    // copy the request line up to the first line break
                    for(j=0; j<request.totalLength; j++) {
                        if(   request.buffer[request.offset+j] == '\r'
                           || request.buffer[request.offset+j] == '\n')
                            break;
                    }

                    if(   j >= 2
                       && request.buffer[request.offset+j-1] < 0x10)
                        j -= 2;
                    appendBytes(request.buffer, request.offset, j);
                }
                break;

            case DIRECTIVE_IP:
                // Reserves 64 bytes because appendAddress writes straight into buffer at count
                // rather than going through appendBytes.
                makeRoom(64);
                count = appendAddress(buffer, count,
                    request.socket.getInetAddress());
                break;

            case DIRECTIVE_HOST:
                // InetAddress.getHostName may do a reverse name lookup, and this happens for each
                // logged request.
                appendText(request.socket.getInetAddress().getHostName());
                break;

            case DIRECTIVE_USER:
                // The user is written in single quotes with embedded quotes doubled, so a'b
                // becomes 'a''b'; with no remote user a single '-' is written.
                String authUser = request.getRemoteUser();
                
                if(authUser != null) {
                    makeRoom(1);
                    buffer[count++] = '\'';
                    if(authUser.indexOf('\'') >= 0)
                        authUser = StringUtils.replaceChar(authUser, '\'', "''");
                    appendText(authUser);
                    makeRoom(1);
                    buffer[count++] = '\'';
                } else {
                    makeRoom(1);
                    buffer[count++] = '-';
                }
                break;

            case DIRECTIVE_TIME:
                makeRoom(26);
                count = appendDate(buffer, count);
                break;

            case DIRECTIVE_REFERER:
                // Referer and user-agent values are written unquoted and unchanged, and nothing is
                // written when the header is absent.
                String s = request.getHeader("referer");
                if(s != null)
                    appendText(s);
                break;

            case DIRECTIVE_MIME:
                if(response.contentType != null)
                    appendText(response.contentType);
                break;
                
            case DIRECTIVE_AGENT:
                s = request.getHeader("user-agent");
                if(s != null)
                    appendText(s);
                break;

            case DIRECTIVE_COOKIE:
                // Only the first cookie whose name equals this directive's argument is written,
                // with quotes doubled but no surrounding quotes. A missing cookie, or a null
                // cookie array, writes nothing.
                Cookie[] cookies =
                    request.getCookies();
                
                if(cookies != null) {
                    for(targetIndex = 0;
                        targetIndex<cookies.length; targetIndex++)
                    {
                        if(cookies[targetIndex].getName().equals
                           (directiveArgs[i]))
                        {
                            s = cookies[targetIndex].getValue();
                            
                            if(s != null) {
                                if(s.indexOf('\'') >= 0)
                                    s = StringUtils.replaceChar(s, '\'', "''");
                                appendText(s);
                            }
                            break;
                        }
                    }
                }
                break;

            case DIRECTIVE_HEADER:
                // The header named by the argument is written with single quotes doubled, and
                // nothing is written when it is absent.
                s = request.getHeader((String)directiveArgs[i]);
                if(s != null) {
                    if(s.indexOf('\'') >= 0)
                        s = StringUtils.replaceChar(s, '\'', "''");
                    
                    appendText(s);
                }
                break;

            default:
                throw new RuntimeException
                    ("Unsupported log directive: "+directiveTypes[i]);
            }
        }
        
        makeRoom(1);
        buffer[count++] = '\n';
    
        // After the newline, a buffer past 3800 bytes is written at once; a smaller one waits for
        // a later request.
        if(count > 3800) {
            if(count > buffer.length)
                count = buffer.length;
            output.write(buffer, 0, count);
            count = 0;
        }
    }

    /**
     * Writes the buffer out and empties it when len more bytes would not fit. It never grows the
     * buffer, so a len larger than the whole buffer still does not fit afterwards, and appendBytes
     * handles that case.
     */
    private void makeRoom(int len) throws IOException {
        if(count + len > buffer.length) {
            output.write(buffer, 0, count);
            count = 0;
        }
    }

    /**
     * Data larger than the whole buffer always makes makeRoom write the buffered bytes first, then
     * goes straight to output, so file order is kept; anything else is copied in after count.
     */
    private void appendBytes(byte[] data, int off, int len)
        throws IOException
    {
        makeRoom(len);
        if(len > buffer.length) {
            output.write(data, off, len);
        } else {
            System.arraycopy(data, off, buffer, count, len);
            count += len;
        }
    }

    private void appendText(String str) throws IOException {
        // getBytes uses the platform default charset, so non-ASCII text is encoded however the
        // JVM's default charset does it.
        byte[] data = str.getBytes();
        appendBytes(data, 0, data.length);
    }

    /**
     * Copies without checking capacity, so the caller must ensure buffer has room from offset and
     * must use the returned offset as the new end.
     */
    protected final int appendString(byte[] buffer, int offset, String str) {
        byte[] data = str.getBytes();
        System.arraycopy(data, 0, buffer, offset, data.length);
        return offset+data.length;
    }        
    
    protected final int appendDate(byte[] buffer, int offset) {
        // The 26-byte timestamp is re-formatted only when HttpDateFormat.currentTimeLong has
        // changed since the last call, so requests at the same clock value reuse dateBuffer;
        // callers must reserve 26 bytes first, as the TIME directive does.
        if(lastDateMillis != HttpDateFormat.currentTimeLong) {
            lastDateMillis = HttpDateFormat.currentTimeLong;
            formatTimestamp(dateBuffer, 0, lastDateMillis);
        }

        System.arraycopy(dateBuffer, 0, buffer, offset, 26);
        return offset + 26;
    }

    public void setDirectiveArg(int index, Object arg) {
        // Grows the array to exactly index+1 when needed and copies the existing arguments;
        // indexes never set stay null, as for directives that take no argument.
        if(directiveArgs == null) {
            directiveArgs = new Object[index+1];
            directiveArgs[index] = arg;
        } else if(directiveArgs.length > index)
            directiveArgs[index] = arg;
        else {
            Object[] ha = new Object[index+1];
            System.arraycopy(directiveArgs, 0, ha, 0, directiveArgs.length);
            directiveArgs = ha;
            directiveArgs[index] = arg;
        }
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    private final void initCalendar() {
        calendar = Calendar.getInstance();
        // Sized to the 26 bytes that appendDate copies on every call.
        dateBuffer = new byte[26];
    }

    private Calendar calendar;
    private byte[] dateBuffer;
    /**
     * The clock value that dateBuffer was last formatted for; it starts at 0.
     */
    private long lastDateMillis;

    private String format;
    
    private int     rotationType;
    /**
     * The clock value at the last rotation check; it starts at 0.
     */
    private long    lastRotationTime;
    private String  logFile;
    private String  logBase;
    private String  logSuffix;
    /**
     * Indexed in step with directiveArgs, while literalParts holds one entry more.
     */
    private int[]   directiveTypes;
    private Object[] directiveArgs;
    private byte[][] literalParts;
    private String datePattern;

    private Logger logger;

    static final int DIRECTIVE_PATH     = 1;
    static final int DIRECTIVE_SIZE     = 2;
    static final int DIRECTIVE_REQUEST  = 3;
    static final int DIRECTIVE_METHOD   = 4;
    static final int DIRECTIVE_PROTOCOL = 5;
    static final int DIRECTIVE_IP       = 6;
    static final int DIRECTIVE_HOST     = 7;
    static final int DIRECTIVE_USER     = 8;
    static final int DIRECTIVE_STATUS   = 9;
    static final int DIRECTIVE_REFERER  = 10;
    static final int DIRECTIVE_TIME     = 11;
    static final int DIRECTIVE_AGENT    = 12;
    static final int DIRECTIVE_MIME     = 13;
    static final int DIRECTIVE_COOKIE   = 14;
    static final int DIRECTIVE_HEADER   = 15;

    public FormattedAccessLog
        (String log, int rotationType, String format, boolean append, String datePattern)
        throws InstantiationException
    {
        super(null, append);

        initCalendar();

        this.logFile = log;
        
        // Splits at the last '.', so "logs/access.log" gives the base "logs/access" and the suffix
        // ".log"; a name without '.' becomes the whole base with an empty suffix.
        int suffix = this.logFile.lastIndexOf('.');
        if(suffix == -1) {
            this.logBase   = log;
            this.logSuffix = "";
        } else {
            this.logBase   = log.substring(0, suffix);
            this.logSuffix = log.substring(suffix);
        }
        
        this.rotationType = rotationType;

        if(format != null) {
            // A bad format throws InstantiationException here and so fails construction;
            // datePattern is assigned afterwards, and a null pattern selects each rotation type's
            // default.
            parseFormat(format);
        }
        
        this.datePattern = datePattern;
    }

}
