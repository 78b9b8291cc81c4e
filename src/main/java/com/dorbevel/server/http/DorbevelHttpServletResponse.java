/*
 * Implements the servlet response for one HTTP exchange: it collects status, headers, cookies and
 * content type, then commitResponse serializes the status line and headers into a 512-byte scratch
 * buffer and picks chunked, fixed-length or unframed output on the shared
 * BufferedServletOutputStream. Servlets write through getOutputStream or getWriter, which both
 * feed that buffered stream, and the first commit sends or prepends the header block. Failures go
 * through handleError, which maps a throwable to an error page or an HTML stack trace, and through
 * sendErrorInternal, which maps a status code to an error page, a redirect or a built-in HTML
 * page; both end in commitResponse. While request.includePath is non-null, most header setters
 * return without effect, and recycle plus bindOutput prepare the object for the next request.
 */
package com.dorbevel.server.http;

import com.dorbevel.BufferedServletOutputStream;
import com.dorbevel.ChunkedOutputStream;
import com.dorbevel.ErrorPageDescriptor;
import com.dorbevel.SystemProperties;
import com.dorbevel.WebAppContext;
import com.dorbevel.WebSiteManager;
import com.dorbevel.ByteArrays;
import com.dorbevel.StringUtils;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.util.ByteString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.UnavailableException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class DorbevelHttpServletResponse implements HttpServletResponse
{
  /**
   * Read once at class load; the property is in seconds and is scaled to milliseconds, so the
   * default of 15 gives 15000.
   */
  public static final int keepAliveTimeout = SystemProperties.getIntProperty("http.keepalive.timeout", 15) * 1000;
  /**
   * Shared with setContentType, which stores these when it is given the identical interned
   * literal, so commitResponse can copy the bytes without encoding the string again.
   */
  public static final ByteString htmlContentType = new ByteString("text/html");
  public static final ByteString plainTextContentType = new ByteString("text/plain");
  /**
   * Only the exact property value "true" enables it; setContentLength then prints a stack trace on
   * every call and sendErrorInternal prints a line per error.
   */
  public static final boolean contentLengthDebug = "true".equals(System.getProperty("debug.http.contentLength"));
  /**
   * Pre-encoded Latin-1 fragments that commitResponse copies straight into the header buffer;
   * those ending in a line break are whole header lines, the rest are prefixes followed by a
   * value.
   */
  public static final byte[] statusOkLine = WebSiteManager.encodeLatin1("HTTP/1.1 200 OK\r\n");
  public static final byte[] notModifiedLine = WebSiteManager.encodeLatin1("HTTP/1.1 304 Not Modified\r\n");
  public static final byte[] httpVersionPrefix = WebSiteManager.encodeLatin1("HTTP/1.1 ");
  public static final byte[] contentTypeHeader = WebSiteManager.encodeLatin1("Content-Type: ");
  public static final byte[] contentLengthHeader = WebSiteManager.encodeLatin1("Content-Length: ");
  public static final byte[] lastModifiedHeader = WebSiteManager.encodeLatin1("Last-Modified: ");
  public static final byte[] cacheControlPrivate = WebSiteManager.encodeLatin1("Cache-Control: private\r\n");
  public static final byte[] transferEncodingChunked = WebSiteManager.encodeLatin1("Transfer-Encoding: chunked\r\n");
  public static final byte[] keepAliveHeader = WebSiteManager.encodeLatin1("Keep-Alive: timeout=15, max=100\r\n");
  public static final byte[] connectionKeepAlive = WebSiteManager.encodeLatin1("Connection: Keep-Alive\r\n");
  /**
   * Lowercase and without a line ending, because it is matched against the request's header lines
   * to detect a client that asked for keep-alive.
   */
  public static final byte[] connectionKeepAliveLowercase = WebSiteManager.encodeLatin1("connection: Keep-Alive");
  public static final byte[] connectionClose = WebSiteManager.encodeLatin1("Connection: Close\r\n");
  /**
   * Begins with a line break because it is written directly after lastModifiedValue, whose bytes
   * carry no terminator, so this one array closes that line and adds the Accept-Ranges line.
   */
  public static final byte[] acceptRangesHeader = WebSiteManager.encodeLatin1("\r\nAccept-Ranges: bytes\r\n");
  public static final byte[] contentLocationHeader = WebSiteManager.encodeLatin1("Content-Location: ");
  public static final byte[] contentBaseHeader = WebSiteManager.encodeLatin1("Content-Base: ");

  /**
   * Scratch area of 512 bytes allocated in init; commitResponse assembles headers here and writes
   * parts to rawOutput early whenever a piece would not fit.
   */
  private byte[] headerBuffer;
  /**
   * When true at commit time, the prepared Last-Modified bytes and any Last-Modified header entry
   * are dropped before headers are written.
   */
  public boolean lastModifiedSet;
  /**
   * Connection stream set by bindOutput; header bytes and cookies written here bypass the response
   * buffer.
   */
  public OutputStream rawOutput;
  /**
   * Shared body stream behind both getOutputStream and the writer; commitResponse chooses its
   * target (out) and its length limit.
   */
  public BufferedServletOutputStream bufferedOutput;
  public boolean committed;
  /**
   * Flat name/value array: pair i sits at slots 2i and 2i+1, headerCount counts pairs, and the
   * array starts at 4 slots and doubles when full.
   */
  private String[] headerPairs;
  private int headerCount;
  public String contentType;
  public PrintWriter writer;
  /**
   * -1 means unknown, which lets commitResponse choose chunked framing on HTTP/1.1.
   */
  public int contentLength;
  /**
   * 0 means never set and is written as a 200 status line on commit.
   */
  public int statusCode;
  private String statusMessage;
  public ServletInstanceInfo chainingServlet;
  public ByteString contentLocation;
  /**
   * 0 means no body accessor yet, 1 means the output stream was handed out, 2 means the writer
   * was; the two are mutually exclusive.
   */
  public byte outputState;
  private Cookie[] cookies;
  public DorbevelHttpServletRequest request;
  public byte[] lastModifiedValue;
  public byte[] expiresValue;
  public long modifiedTime;
  /**
   * When non-null it is written in place of the Content-Length line computed from contentLength;
   * setContentLength clears it.
   */
  public byte[] contentLengthLine;
  public ByteString contentTypeBytes;
  public byte[] extraHeaderBytes;
  public byte[] extraHeaderPrefix;
  public byte[] extraHeaderValue;
  public boolean chunked;
  protected Locale locale;
  /**
   * Nesting count of error-page dispatches through this response; both error paths stop
   * dispatching at 8 and print a plain message instead.
   */
  private byte errorPageDepth;
  public String characterEncoding;

  /**
   * Calls service on each tracker servlet of the application with this request and response; a
   * throwable from one tracker is logged under its name and the remaining trackers still run.
   * commitResponse calls this before any header byte is written.
   */
  protected void runRequestTrackers(WebAppContext context)
  {
    for (int i = 0; i < context.requestTrackers.length; i++) {
      try {
        context.requestTrackers[i].servlet.service(this.request, this);
      } catch (Throwable t) {
        context.logError("Error in RequestTracker " + context.requestTrackers[i].name, t, this.request);
      }
    }
  }

  public void handleError(Throwable t, String servletName) throws IOException {
    handleError(t, this.request, servletName);
  }

  /**
   * Resolves a throwable into output: unwraps ServletException root causes, tries the
   * application's error-page descriptors in order, and if none handles it logs the error and
   * renders an HTML page holding the stack trace or the servlet error message.
   */
  public void handleError(Throwable t, DorbevelHttpServletRequest request, String servletName) throws IOException
  {
    // Each pass replaces t with its root cause, so a ServletException wrapping a ServletException
    // wrapping an IOException ends at the IOException.
    while (((t instanceof ServletException)) && (((ServletException)t).getRootCause() != null)) {
      t = ((ServletException)t).getRootCause();
    }
    // An HttpIOException, which commitResponse throws when the connection write fails, ends error
    // handling with no further output.
    if (t instanceof HttpIOException)
      return;
    // With no body target chosen yet, any declared length is dropped so the error output, whose
    // size differs from the servlet's, is not cut to the old Content-Length.
    if (this.bufferedOutput.out == null) {
      this.contentLength = -1;
      this.contentLengthLine = null;
    }

    if ((t instanceof HttpIOException)) {
      throw ((IOException)t);
    }
    // The first descriptor whose exception type is assignable from the throwable wins; a throwable
    // anywhere in the attempt, such as an unknown class name or a failing include, is swallowed
    // and the next descriptor is tried.
    if ((request != null) && (request.application != null) && (request.application.errorPageDescriptors != null)) {
      for (Iterator iter = request.application.errorPageDescriptors.iterator(); iter.hasNext(); ) {
        ErrorPageDescriptor errorPageDescriptor = (ErrorPageDescriptor)iter.next();
        try {
          // The class is loaded through the throwable's own class loader, so exception types
          // defined by the web application resolve.
          Class exceptionClass = Class.forName(errorPageDescriptor.getExceptionType(), 
            true, t.getClass().getClassLoader());

          if (!exceptionClass.isAssignableFrom(t.getClass())) {
            continue;
          }
          String errorPageLocation = errorPageDescriptor.getLocation();
          // Locations are made application-absolute, so "errors/oops.jsp" becomes
          // "/errors/oops.jsp".
          if (!errorPageLocation.startsWith("/")) {
            errorPageLocation = "/" + errorPageLocation;
          }
          // Sets the standard error attributes that the error page reads; the status attribute is
          // always 500 on this path.
          if (t != null) {
            request.setAttribute("javax.servlet.jsp.jspException", t);

            request.setAttribute("javax.servlet.error.exception", t);
          }
          if (servletName != null) {
            request.setAttribute("javax.servlet.error.servlet_name", servletName);
          }

          request.setAttribute("javax.servlet.error.request_uri", request.getRequestURI());

          request.setAttribute("javax.servlet.error.status_code", new Integer(SC_INTERNAL_SERVER_ERROR));

          if (t != null) {
            request.setAttribute("javax.servlet.error.exception_type", t.getClass());

            if (t.getMessage() != null) {
              request.setAttribute("javax.servlet.error.message", t.getMessage());
            }
          }

          // A null dispatcher falls through to a 500 error whose message names the missing error
          // page.
          RequestDispatcher dispatcher = request.application.getRequestDispatcher(errorPageLocation);

          if (dispatcher != null) {
            // guard against error pages that fail recursively
            if (this.errorPageDepth < 8) {
              this.errorPageDepth = ((byte)(this.errorPageDepth + 1));

              // includePath is set to the request path while the page runs, so header-changing
              // calls made during the include are ignored; the finally block restores it and
              // lowers the depth even when the include throws.
              ByteString oldStamp = request.includePath;
              try {
                request.includePath = request.requestPath;

                String mimeType = this.request.application.getMimeType(errorPageLocation);

                if (mimeType != null) {
                  setContentType(mimeType);
                }
                setContentLength(-1);
                dispatcher.include(request, this);
              } finally {
                request.includePath = oldStamp;
                this.errorPageDepth = ((byte)(this.errorPageDepth - 1));
              }
            } else {
              // Past 8 nested levels, the error is logged unless it is an IOException, a plain
              // line is printed to the body and the status is set to 500; any failure while
              // printing is ignored.
              if (!(t instanceof IOException)) {
                request.application.log("Recursive error in error-page calling for " + errorPageLocation, t);
              }

              try
              {
                getOutputStream().println("Recursive error in error-page calling for " + errorPageLocation + ", see the application log for details.");

                this.statusCode = SC_INTERNAL_SERVER_ERROR;
              }
              catch (Throwable t1)
              {
              }
            }
            return;
          }

          sendError(SC_INTERNAL_SERVER_ERROR, "Error-page '" + errorPageDescriptor.getLocation() + "' not found");

          return;
        } catch (Throwable throwable) {
        }
      }
    }
    // No descriptor handled the error, so it is logged to the application log, or to the server
    // log with the request line when there is no application.
    if (request != null) {
      if (request.application != null)
      {
        request.application.logError("Servlet error", t, request);
      }
      else if (request.site != null) {
        request.site.appManager.getServer().log("Internal server error during HTTP-request serving of:\n" + request.getRequestLine(), t);
      }
    }

    // The stack trace is rendered in memory to become the HTML body of the fallback error page.
    ByteArrayOutputStream fakeStream = new ByteArrayOutputStream();
    PrintWriter out = new PrintWriter(fakeStream, true);

    t.printStackTrace(out);
    fakeStream.close();
    String stuff = new String(fakeStream.toByteArray());

    if (request.application != null)
    {
      // The trace text passes through the application's resolvePagePath and replaceProductName
      // before it is escaped.
      stuff = request.application.resolvePagePath(stuff, null);
      stuff = request.application.application.replaceProductName(stuff);
    }
    // Turns angle brackets into entities and newlines into line breaks so the trace keeps its
    // layout in the page.
    stuff = escapeHtml(stuff);

    // For a ServletException with a message, only the escaped message is shown and the trace is
    // left out.
    if ((t instanceof ServletException) && (t.getMessage() != null)) {
      stuff = "<PRE>Servlet error: " + escapeMarkup(t.getMessage()) + "</PRE>" + "</BODY>" + "</HTML>";
    }
    else
    {
      stuff = "<PRE>" + stuff + "</PRE>" + "</BODY>" + "</HTML>";
    }

    // Before commit, an UnavailableException becomes a 503 with Retry-After when its seconds are
    // positive, and anything else becomes a 500 page. After commit, the text is appended to the
    // body only when the length is unknown or still has room.
    if (!this.committed) {
      if ((t instanceof UnavailableException)) {
        UnavailableException e2 = (UnavailableException)t;

        if (e2.getUnavailableSeconds() > 0) {
          setIntHeader("Retry-After", e2.getUnavailableSeconds());
        }
        sendError(SC_SERVICE_UNAVAILABLE, e2.getMessage());
      } else {
        sendErrorInternal(SC_INTERNAL_SERVER_ERROR, stuff, servletName);
      }
    } else {
      byte[] bytes = stuff.getBytes(this.characterEncoding == null ? "ISO-8859-1" : this.characterEncoding);

      // With contentLength 1000 and 900 bytes written, an 80-byte page is written (1000 > 980) and
      // a 100-byte page is skipped (1000 > 1000 is false).
      if ((this.bufferedOutput.contentLength == -1) || (this.bufferedOutput.contentLength > this.bufferedOutput.bytesWritten + bytes.length))

        this.bufferedOutput.write(bytes);
    }
  }

  public boolean isCommitted()
  {
    return this.committed;
  }

  public void setLocale(Locale lc) {
    this.locale = lc;
  }

  public Locale getLocale() {
    return this.locale;
  }

  /**
   * Escapes only angle brackets and newlines, not ampersands or quotes; each indexOf check skips a
   * replacement pass when that character is absent.
   */
  public static String escapeHtml(String in) {
    if (in.indexOf(60) >= 0) in = StringUtils.replaceChar(in, '<', "&lt;");

    if (in.indexOf(62) >= 0) in = StringUtils.replaceChar(in, '>', "&gt;");

    if (in.indexOf(10) >= 0) in = StringUtils.replaceChar(in, '\n', "<br>");

    return in;
  }

  /**
   * Appends without looking for an existing name, so repeated names become separate pairs; ignored
   * while an include is active. With 4 slots, the third pair triggers doubling to 8.
   */
  public void addHeader(String name, String value) {
    if (this.request.includePath != null) {
      return;
    }
    if (this.headerPairs == null) this.headerPairs = new String[4];

    if (this.headerCount * 2 >= this.headerPairs.length) {
      String[] temp = new String[this.headerPairs.length * 2];
      System.arraycopy(this.headerPairs, 0, temp, 0, this.headerPairs.length);

      this.headerPairs = temp;
    }
    this.headerPairs[(this.headerCount * 2)] = name;
    this.headerPairs[(this.headerCount * 2 + 1)] = value;
    this.headerCount += 1;
  }

  public void addIntHeader(String name, int value) {
    addHeader(name, String.valueOf(value));
  }

  public void addDateHeader(String name, long value) {
    // The time is formatted as an RFC 1123 date string and stored as an ordinary header.
    addHeader(name, HttpDateFormat.formatRfc1123(value));
  }

  public void reset()
  {
    // Clears the buffer, length, type, status, headers and cookies; resetBuffer throws first if
    // the response is already committed.
    resetState(true);
  }

  /**
   * Discards buffered body bytes before commit; throws once the response is committed.
   */
  public void resetBuffer()
  {
    if (this.committed) {
      throw new IllegalStateException("Response has already been committed");
    }
    // Pending writer characters are flushed into the stream first so they are discarded with the
    // buffer rather than showing up after later output. The stream's contentLength is set to -2
    // for that flush and restored in finally.
    if (this.writer != null) {
      int saved = this.bufferedOutput.contentLength;
      try
      {
        this.bufferedOutput.contentLength = -2;
        this.writer.flush();
      } finally {
        this.bufferedOutput.contentLength = saved;
      }
    }

    // Zeroing both counters drops the buffered bytes while keeping the buffer array.
    this.bufferedOutput.bytesWritten = 0;
    this.bufferedOutput.count = 0;
  }

  /**
   * With includeHeaders false, as sendErrorInternal uses it, headers and cookies set before the
   * error survive while body, length, type and status are cleared.
   */
  public void resetState(boolean includeHeaders)
  {
    resetBuffer();
    this.contentLength = -1;
    this.contentLengthLine = null;

    this.contentTypeBytes = null;
    this.contentType = null;
    if (includeHeaders) {
      this.headerCount = 0;
      this.headerPairs = null;
      this.cookies = null;
    }
    this.statusCode = 0;
  }

  public void flushBuffer()
    throws IOException
  {
    this.bufferedOutput.flushBuffer();
  }

  /**
   * Sizes above 40960 are capped, zero or negative sizes are rejected, and the call fails once any
   * byte has been written. An existing buffer only grows, with its content kept, so
   * setBufferSize(4096) on an 8192-byte buffer keeps the array and only records 4096 as
   * bufferSize.
   */
  public void setBufferSize(int size)
  {
    if (size <= 0) {
      throw new IllegalArgumentException("Negative buffer size");
    }

    if (size > 40960)
      size = 40960;
    if (this.bufferedOutput.bytesWritten > 0)
    {
      throw new IllegalStateException("Data has already been written to the OutputStream");
    }
    if (this.bufferedOutput.buffer == null) {
      this.bufferedOutput.buffer = new byte[size];
    } else if (this.bufferedOutput.buffer != null) {
      if (this.bufferedOutput.count > size) {
        throw new IllegalStateException("Data has already been written to the OutputStream");
      }

      if (this.bufferedOutput.buffer.length < size) {
        byte[] temp = new byte[size];
        if (this.bufferedOutput.count > 0) {
          System.arraycopy(this.bufferedOutput.buffer, 
            0, temp, 0, this.bufferedOutput.count);
        }
        this.bufferedOutput.buffer = temp;
      }

    }

    this.bufferedOutput.bufferSize = size;
  }

  /**
   * Reports the real array length, which can exceed the size last passed to setBufferSize.
   */
  public int getBufferSize()
  {
    if (this.bufferedOutput.buffer == null) return 0;
    return this.bufferedOutput.buffer.length;
  }

  protected OutputStream getRawOutput()
  {
    return this.rawOutput;
  }

  /**
   * Writes the status line and headers once per response and fixes how the body is framed; a
   * second call returns immediately. The header block either goes straight to rawOutput or is
   * prepended to the buffered body when it fits.
   */
  public void commitResponse()
    throws HttpIOException
  {
    WebAppContext dv = this.request.application;

    // A locale becomes Content-Language, such as "en-US", or just "en" when the country is empty.
    if (this.locale != null) {
      String country = this.locale.getCountry();
      putHeader("Content-Language", 
        this.locale.getLanguage() + (country.length() > 0 ? "-" + country : country));
    }

    boolean addDefaultHeaders = true;
    try {
      // Framing and connection headers are only added when a body can follow: not HEAD, not 204
      // and not 1xx. The method is compared by identity, so only the interned "HEAD" literal
      // matches.
      if (((this.request.method != "HEAD")) && (this.statusCode != SC_NO_CONTENT) && (((this.statusCode < 100) || (this.statusCode >= 200))))
      {
        addDefaultHeaders = true;
      }
      else addDefaultHeaders = false;

      // putHeader with a null value keeps the name but makes writeHeaders skip it, so no
      // Last-Modified line is sent.
      if (this.lastModifiedSet) {
        this.lastModifiedValue = null;
        putHeader("Last-Modified", null);
      }

      // A repeated commit is a no-op, but a committed response with no body target is an internal
      // failure.
      if (this.committed) {
        if (this.bufferedOutput.out == null) {
          throw new RuntimeException("Internal Server Error, out was null");
        }

        return;
      }
      // Marked committed before anything is written, so nested calls such as sendError during
      // chaining return early instead of writing headers twice.
      this.committed = true;

      byte[] hdrbuf = this.headerBuffer;
      int pos = 0;

      // a servlet may be chained to the response's content type
      if ((dv != null) && (dv.properties != null) && ((this.statusCode == 0) || (this.statusCode == SC_OK)) && (this.contentType != null) && ((this.request.method != "HEAD")) && (this.statusCode != SC_NO_CONTENT) && (((this.statusCode < 100) || (this.statusCode >= 200))))
      {
        // properties maps a content type either to a servlet name (ByteString) or to an already
        // loaded ServletInstanceInfo; a successful load is cached back under the content type.
        Object obj = dv.properties.get(this.contentType);

        if (obj != null) {
          ServletInstanceInfo dii = null;

          if ((obj instanceof ByteString)) {
            try
            {
              dii = dv.getOrLoadServlet((ByteString)obj);
            } catch (ServletException se) {
              dii = null;
            }
          } else {
            dii = (ServletInstanceInfo)obj;
          }
          // An invalidated servlet, or an auto-reload servlet whose class or source file is newer
          // than the recorded times, is unloaded and then loaded again by name.
          if ((dii != null) && ((dii.invalidated) || ((dii.autoReload) && (dii.file != null) && ((dii.file.lastModified() > dii.binaryLastModified) || ((dii.sourceFile != null) && (dii.sourceFile.lastModified() > dii.sourceLastModified))))))
          {
            dv.unloadServlet(dii.name, true);

            obj = dii.name;
            dii = null;
          }

          if (dii == null) {
            try {
              dii = dv.getOrLoadServlet((ByteString)obj);
            } catch (ServletException se) {
              dii = null;
            }
            if (dii != null) {
              dv.properties.put(this.contentType, dii);
            }
          }

          // If no chaining servlet can be loaded, a 500 is sent, and a stream length of 0 is
          // turned into -1 (unknown).
          if (dii == null) {
            StringBuffer buf = new StringBuffer();
            buf.append("Failed to initialize chaining servlet for contenttype ");
            buf.append(this.contentType);
            buf.append(" (");
            buf.append(obj);
            buf.append(')');
            sendError(SC_INTERNAL_SERVER_ERROR, buf.toString());
            if (this.bufferedOutput.contentLength == 0) {
              this.bufferedOutput.contentLength = -1;
            }
          } else if (!(((this.request.inputStream instanceof ByteArrayInputStream)) && (this.contentType != null) && (this.contentType.equals(this.request.contentType))))
          {
            this.chainingServlet = dii;
            if (this.contentLength >= 0) {
              this.bufferedOutput.contentLength = this.contentLength;
              this.bufferedOutput.out = new ByteArrayOutputStream(this.contentLength);
            }
            else {
              this.bufferedOutput.out = new ByteArrayOutputStream();
              this.bufferedOutput.contentLength = -1;
            }
            return;
          }
        }
      }

      if ((dv != null) && (dv.requestTrackers != null)) {
        runRequestTrackers(dv);
      }

      // Status 0 writes the 200 line and 304 writes its own line with no default headers. Any
      // other code writes the version prefix and the number, then statusMessage or the standard
      // phrase from statusPhrases indexed by the code, then the line end.
      if (this.statusCode == 0) {
        System.arraycopy(statusOkLine, 0, hdrbuf, pos, statusOkLine.length);

        pos += statusOkLine.length;
      } else if (this.statusCode == SC_NOT_MODIFIED) {
        System.arraycopy(notModifiedLine, 0, hdrbuf, pos, notModifiedLine.length);

        pos += notModifiedLine.length;

        addDefaultHeaders = false;
      } else {
        System.arraycopy(httpVersionPrefix, 0, hdrbuf, 0, httpVersionPrefix.length);

        pos += httpVersionPrefix.length;

        byte[] statusConvert = WebSiteManager.encodeLatin1(String.valueOf(this.statusCode));

        System.arraycopy(statusConvert, 0, hdrbuf, pos, statusConvert.length);

        pos += statusConvert.length;
        if (this.statusMessage != null) {
          hdrbuf[(pos++)] = 32;
          statusConvert = WebSiteManager.encodeLatin1(this.statusMessage);

          System.arraycopy(statusConvert, 0, hdrbuf, pos, statusConvert.length);

          pos += statusConvert.length;
        } else if (WebSiteManager.statusPhrases[this.statusCode] != null) {
          hdrbuf[(pos++)] = 32;
          statusConvert = WebSiteManager.encodeLatin1(WebSiteManager.statusPhrases[this.statusCode]);

          System.arraycopy(statusConvert, 0, hdrbuf, pos, statusConvert.length);

          pos += statusConvert.length;
        }
        hdrbuf[(pos++)] = 13;
        hdrbuf[(pos++)] = 10;
      }
      try
      {
        // Framing: with no default headers the body goes raw with limit -2. Otherwise it is
        // chunked when the length is unknown or above 50000, the status is not 206, the request is
        // HTTP/1.1 or later (version 11 and up) and no Transfer-Encoding header was set. Else it
        // goes raw with the declared length, so 60000 bytes on HTTP/1.1 are chunked and 20000 are
        // not.
        if (!addDefaultHeaders) {
          this.bufferedOutput.contentLength = -2;
          this.bufferedOutput.out = this.rawOutput;
        }
        else if (((this.contentLength < 0) || (this.contentLength > 50000)) && (this.statusCode != SC_PARTIAL_CONTENT) && (this.request.getHttpVersion() >= 11) && (!containsHeader("Transfer-Encoding"))) {
          this.chunked = true;
          putHeader("Transfer-Encoding", "chunked");
          this.bufferedOutput.out = new ChunkedOutputStream(this.rawOutput);
          this.bufferedOutput.contentLength = -1;
        } else {
          this.bufferedOutput.out = this.rawOutput;
          this.bufferedOutput.contentLength = this.contentLength;
        }
      }
      catch (ArrayIndexOutOfBoundsException aioobe)
      {
        this.bufferedOutput.out = this.rawOutput;
        this.bufferedOutput.contentLength = this.contentLength;
      }

      // The Date and Server lines come from shared pre-encoded arrays held by other classes.
      System.arraycopy(HttpDateFormat.dateHeader, 
        0, hdrbuf, pos, HttpDateFormat.dateHeader.length);

      pos += HttpDateFormat.dateHeader.length;
      System.arraycopy(DorbevelHttpServletRequest.serverHeader, 
        0, hdrbuf, pos, DorbevelHttpServletRequest.serverHeader.length);

      pos += DorbevelHttpServletRequest.serverHeader.length;

      // Content-Location is written as an absolute URL: scheme, one extra byte when the site is
      // SSL, separator, host, a port only when it differs from 443 (SSL) or 80, the application
      // prefix and the stored path. Paths of 400 bytes or more are left out.
      if (this.contentLocation != null) {
        ByteString loc = this.contentLocation;
        int ll = loc.length;

        if (ll < 400) {
          System.arraycopy(contentLocationHeader, 
            0, hdrbuf, pos, contentLocationHeader.length);

          pos += contentLocationHeader.length;

          hdrbuf[(pos++)] = 104;
          hdrbuf[(pos++)] = 116;
          hdrbuf[(pos++)] = 116;
          hdrbuf[(pos++)] = 112;

          if (this.request.site.ssl) {
            hdrbuf[(pos++)] = 115;
          }
          hdrbuf[(pos++)] = 58;
          hdrbuf[(pos++)] = 47;
          hdrbuf[(pos++)] = 47;

          ByteString vhost = this.request.getVirtualHost();

          // Without a virtual host from the request, the site's configured host name is used.
          if (vhost == null) {
            vhost = this.request.site.hostName;
          }
          try
          {
            System.arraycopy(vhost.data, vhost.offset, hdrbuf, 
              pos, vhost.length);

            pos += vhost.length;
          } catch (ArrayIndexOutOfBoundsException aioobe) {
            this.rawOutput.write(hdrbuf, 0, pos);

            pos = 0;
            this.rawOutput.write(vhost.data, vhost.offset, vhost.length);
          }

          if (this.request.site.ssl ? 
            this.request.site.port != 443 : 
            this.request.site.port != 80) {
            hdrbuf[(pos++)] = 58;
            pos = ByteArrays.writeInt(hdrbuf, pos, this.request.site.port);
          }

          if (dv.prefixBytes != null) {
            System.arraycopy(dv.prefixBytes.data, 
              dv.prefixBytes.offset, hdrbuf, pos, dv.prefixBytes.length);

            pos += dv.prefixBytes.length;
          }

          System.arraycopy(loc.data, loc.offset, hdrbuf, pos, ll);
          pos += ll;

          hdrbuf[(pos++)] = 13;
          hdrbuf[(pos++)] = 10;
        }
      }

      // The stored Last-Modified bytes have no line end; acceptRangesHeader supplies it and adds
      // Accept-Ranges, so Accept-Ranges is sent only alongside Last-Modified.
      if (this.lastModifiedValue != null) {
        System.arraycopy(this.lastModifiedValue, 
          0, hdrbuf, pos, this.lastModifiedValue.length);

        pos += this.lastModifiedValue.length;
        System.arraycopy(acceptRangesHeader, 
          0, hdrbuf, pos, acceptRangesHeader.length);

        pos += acceptRangesHeader.length;
      }

      if (this.contentLengthLine != null) {
        System.arraycopy(this.contentLengthLine, 
          0, hdrbuf, pos, this.contentLengthLine.length);

        pos += this.contentLengthLine.length;
        hdrbuf[(pos++)] = 13;
        hdrbuf[(pos++)] = 10;
      } else if (this.contentLength >= 0) {
        System.arraycopy(contentLengthHeader, 
          0, hdrbuf, pos, contentLengthHeader.length);

        pos += contentLengthHeader.length;

        // count the decimal digits, then write them back to front
        int rem = 1;
        int col = this.contentLength / 10;
        while (col > 0) {
          rem++;
          col /= 10;
        }
        int spos = rem;
        col = this.contentLength;
        rem--;
        while (rem >= 0) {
          hdrbuf[(pos + rem)] = (byte)(col % 10 + 48);
          col /= 10;
          rem--;
        }

        pos += spos;
        hdrbuf[(pos++)] = 13;
        hdrbuf[(pos++)] = 10;
      }

      if (this.expiresValue != null) {
        System.arraycopy(this.expiresValue, 
          0, hdrbuf, pos, this.expiresValue.length);

        pos += this.expiresValue.length;
      }

      if (this.extraHeaderBytes != null) {
        System.arraycopy(this.extraHeaderBytes, 
          0, hdrbuf, pos, this.extraHeaderBytes.length);

        pos += this.extraHeaderBytes.length;
        hdrbuf[(pos++)] = 13;
        hdrbuf[(pos++)] = 10;
      }

      // Cookies force the bytes built so far out first, because writeCookies writes its Set-Cookie
      // lines directly to rawOutput; the extra header line then goes into the cleared buffer.
      if ((this.cookies != null) || (this.extraHeaderValue != null))
      {
        if (this.cookies != null) {
          this.rawOutput.write(hdrbuf, 0, pos);

          pos = 0;
          writeCookies(this.cookies);
        }

        if (this.extraHeaderValue != null) {
          System.arraycopy(this.extraHeaderPrefix, 
            0, hdrbuf, pos, this.extraHeaderPrefix.length);

          pos += this.extraHeaderPrefix.length;
          System.arraycopy(this.extraHeaderValue, 
            0, hdrbuf, pos, this.extraHeaderValue.length);

          pos += this.extraHeaderValue.length;

          // The application's cookiePathHeader bytes, when present, are appended to the extra
          // header value on the same line.
          if (dv.cookiePathHeader != null) {
            System.arraycopy(dv.cookiePathHeader, 
              0, hdrbuf, pos, dv.cookiePathHeader.length);

            pos += dv.cookiePathHeader.length;
          }

          hdrbuf[(pos++)] = 13;
          hdrbuf[(pos++)] = 10;
        }

        // Responses carrying cookies or the extra header get Cache-Control: private unless the
        // servlet set its own Cache-Control header.
        if ((this.headerCount == 0) || (!containsHeader("Cache-Control"))) {
          System.arraycopy(cacheControlPrivate, 
            0, hdrbuf, pos, cacheControlPrivate.length);

          pos += cacheControlPrivate.length;
        }
      }

      // Keep-Alive is granted only on a site flagged secure, when the body length is determinable
      // (no body, chunked, or a known length) and the client sent a keep-alive connection line.
      // chunked is overwritten here and ends up true exactly when Keep-Alive was granted.
      if ((this.request.site.secure) && ((!addDefaultHeaders) || (this.chunked) || (this.contentLength >= 0)) && (this.request.containsHeaderLine(connectionKeepAliveLowercase)))
      {
        this.chunked = true;
        System.arraycopy(connectionKeepAlive, 
          0, hdrbuf, pos, connectionKeepAlive.length);

        pos += connectionKeepAlive.length;
        System.arraycopy(keepAliveHeader, 
          0, hdrbuf, pos, keepAliveHeader.length);

        pos += keepAliveHeader.length;
      } else {
        this.chunked = false;
        System.arraycopy(connectionClose, 
          0, hdrbuf, pos, connectionClose.length);

        pos += connectionClose.length;
      }

      System.arraycopy(contentTypeHeader, 
        0, hdrbuf, pos, contentTypeHeader.length);

      pos += contentTypeHeader.length;
      // Cached bytes exist only for the interned html and plain-text literals; any other type is
      // encoded here.
      if (this.contentTypeBytes != null) {
        System.arraycopy(this.contentTypeBytes.data, 
          this.contentTypeBytes.offset, 
          hdrbuf, 
          pos, 
          this.contentTypeBytes.length);

        pos += this.contentTypeBytes.length;
      } else {
        // With no type set, it comes from the mime type of the request path, then from
        // dv.defaultEncoding, and the result is stored back in contentType.
        if (this.contentType == null) {
          this.contentType = dv.getMimeType(this.request.requestPath.toString());

          if (this.contentType == null) {
            this.contentType = dv.defaultEncoding;
          }
        }

        byte[] typeBytes = WebSiteManager.encodeLatin1(this.contentType);

        System.arraycopy(typeBytes, 0, hdrbuf, pos, typeBytes.length);

        pos += typeBytes.length;
      }

      hdrbuf[(pos++)] = 13;
      hdrbuf[(pos++)] = 10;

      // writeHeaders may send partial output itself; if fewer than two bytes remain afterwards,
      // the buffer is sent so the closing line break fits.
      if (this.headerCount != 0) {
        pos = writeHeaders(this.headerPairs, hdrbuf, pos);

        if (pos >= hdrbuf.length - 2) {
          this.rawOutput.write(hdrbuf, 0, pos);

          pos = 0;
        }
      }

      // The empty line ends the header block.
      hdrbuf[(pos++)] = 13;
      hdrbuf[(pos++)] = 10;

      // prepend the headers to the buffered body when they fit, otherwise send them directly
      if ((this.bufferedOutput.bufferSize >= this.bufferedOutput.count + pos) && (this.bufferedOutput.out == this.rawOutput) && (this.chainingServlet == null) && (this.request.outputFilter == null) && (addDefaultHeaders) && (this.bufferedOutput.bodyWriter == null)) {
        // The buffered body is shifted right by the header length and the headers are copied to
        // the front, so one later flush sends both; with 300 body bytes and 200 header bytes the
        // body moves to 200..499 and count becomes 500.
        if (this.bufferedOutput.count > 0) {
          System.arraycopy(this.bufferedOutput.buffer, 0, 
            this.bufferedOutput.buffer, pos, this.bufferedOutput.count);
        }

        System.arraycopy(hdrbuf, 0, this.bufferedOutput.buffer, 0, pos);
        this.bufferedOutput.count += pos;
      } else {
        this.rawOutput.write(hdrbuf, 0, pos);
      }
    } catch (IOException ioe) {
      this.committed = false;
      throw new HttpIOException(ioe.getMessage());
    } catch (Throwable anything) {
      this.request.site.appManager.getServer().log("Internal error while committing HTTP response", anything);

      throw ((RuntimeException)anything);
    }
  }

  /**
   * All Set-Cookie lines are built in one string and written to rawOutput in a single Latin-1
   * write, outside the header buffer.
   */
  private final void writeCookies(Cookie[] newCookies) throws IOException {
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < newCookies.length; i++) {
      Cookie cookie = newCookies[i];
      buf.append("Set-Cookie: ");
      appendCookie(buf, cookie);
      buf.append("\r\n");
    }

    this.rawOutput.write(WebSiteManager.encodeLatin1(buf.toString()));
  }

  /**
   * Version 0 cookies are written unquoted with an Expires date computed from the max age;
   * versions above 0 quote every value and add Version and Max-Age. For name id, value 42, max age
   * 60, version 0 the text is id=42, then an Expires date 60 seconds ahead, then a Path attribute.
   */
  protected void appendCookie(StringBuffer buf, Cookie cookie) {
    int version = cookie.getVersion();

    buf.append(cookie.getName());
    if (version > 0) {
      buf.append("=\"");
    }
    else {
      buf.append("=");
    }
    if (cookie.getValue() != null) {
      buf.append(cookie.getValue());
    }

    if (version > 0) {
      buf.append("\"");
    }

    if (version != 0) {
      buf.append("; Version=\"");
      buf.append(String.valueOf(cookie.getVersion()));
      buf.append('"');
    }

    String comment = cookie.getComment();
    String path = cookie.getPath();
    String domain = cookie.getDomain();

    if (comment != null) {
      buf.append("; Comment=");
      if (version > 0) buf.append('"');
      buf.append(comment);
      if (version > 0) buf.append('"');
    }

    int age = cookie.getMaxAge();
    if (domain != null) {
      buf.append("; Domain=");
      if (version > 0) buf.append('"');
      buf.append(domain);
      if (version > 0) buf.append('"');
    }

    // A max age of -1 adds no expiry attribute, so the cookie ends with the browser session; 0
    // gives an Expires date of the current time.
    if (age != -1) {
      if (version > 0) {
        buf.append("; Max-Age=\"");
        buf.append(String.valueOf(age));
        buf.append('"');
      } else {
        buf.append("; Expires=");
        // The multiplication uses a long literal, so large ages in seconds do not overflow int
        // arithmetic.
        buf.append(HttpDateFormat.formatRfc1123(System.currentTimeMillis() + age * 1000L));
      }
    }

    // Without an explicit path, the application's servletPrefix is used, or an empty path when it
    // is null.
    if (path != null) {
      buf.append("; Path=");
      if (version > 0) buf.append('"');
      buf.append(path);
      if (version > 0) buf.append('"');
    }
    else if (version > 0)
    {
      buf.append("; Path=\"" + (this.request.application.servletPrefix == null ? "" : this.request.application.servletPrefix) + '"');
    }
    else
    {
      buf.append("; Path=" + (this.request.application.servletPrefix == null ? "" : this.request.application.servletPrefix));
    }

    if (cookie.getSecure())
      buf.append("; Secure");
  }

  /**
   * Writes each pair as a header line into buf from pos and returns the new position; pairs whose
   * value is null are skipped, which is how putHeader with null removes a header. Line breaks
   * inside names and values become spaces, so one pair always yields one line.
   */
  private final int writeHeaders(String[] headerPairs, byte[] buf, int pos)
    throws IOException
  {
    int count = this.headerCount;
    for (int i = 0; i < count; i++) {
      if (headerPairs[(i * 2 + 1)] != null) {
        String name = replaceLineBreaks(headerPairs[(i * 2)]);
        int nameLen = name.length();
        String value = replaceLineBreaks(headerPairs[(i * 2 + 1)]);
        int valueLen = value.length();

        boolean oversizedName = false;

        // A name that does not fit sends the bytes so far; a name longer than the whole buffer is
        // encoded and written directly instead of being copied.
        if (nameLen + pos > buf.length) {
          this.rawOutput.write(buf, 0, pos);

          pos = 0;

          if (nameLen > buf.length) {
            byte[] temp = WebSiteManager.encodeLatin1(name);
            this.rawOutput.write(temp, 0, temp.length);
            oversizedName = true;
          }
        }
        boolean oversizedValue = false;

        if (!oversizedName) {
          for (int j = 0; j < nameLen; j++) {
            // Each char is cast to a byte, keeping only its low 8 bits.
            buf[(pos++)] = ((byte)name.charAt(j));
          }
        }
        // At least two bytes must be free for the colon and space that follow the name.
        if (pos >= buf.length - 1) {
          this.rawOutput.write(buf, 0, pos);

          pos = 0;
        }
        buf[(pos++)] = 58;
        buf[(pos++)] = 32;

        // Values follow the same overflow rule as names: send the pending bytes, and write an
        // oversized value directly.
        if (valueLen + pos > buf.length) {
          this.rawOutput.write(buf, 0, pos);

          pos = 0;

          if (valueLen > buf.length) {
            byte[] temp = WebSiteManager.encodeLatin1(value);
            this.rawOutput.write(temp, 0, temp.length);
            oversizedValue = true;
          }
        }
        if (!oversizedValue) {
          for (int j = 0; j < valueLen; j++) {
            buf[(pos++)] = ((byte)value.charAt(j));
          }
        }
        // The line end needs two free bytes, so the buffer is sent first when it is nearly full.
        if (pos + 2 >= buf.length) {
          this.rawOutput.write(buf, 0, pos);

          pos = 0;
        }
        buf[(pos++)] = 13;
        buf[(pos++)] = 10;
      }
    }
    return pos;
  }

  /**
   * Returns the same instance when there is nothing to replace, avoiding two string copies per
   * header.
   */
  private static String replaceLineBreaks(String text) {
    if ((text.indexOf('\r') < 0) && (text.indexOf('\n') < 0)) {
      return text;
    }
    return text.replace('\r', ' ').replace('\n', ' ');
  }

  /**
   * Unlike escapeHtml, this escapes all five markup-significant characters; it is used for servlet
   * error messages and for the redirect location shown in the redirect page.
   */
  private static String escapeMarkup(String in) {
    StringBuffer out = new StringBuffer(in.length() + 16);
    for (int i = 0; i < in.length(); i++) {
      char c = in.charAt(i);
      switch (c) {
      case '&': out.append("&amp;"); break;
      case '<': out.append("&lt;"); break;
      case '>': out.append("&gt;"); break;
      case '"': out.append("&quot;"); break;
      case '\'': out.append("&#39;"); break;
      default: out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * Derived once and cached until recycle: the charset parameter of the content type, otherwise
   * the first entry of the request's Accept-Charset header, otherwise ISO-8859-1. The interned
   * html and plain-text literals and a null type skip parsing.
   */
  public String getCharacterEncoding()
  {
    if (this.characterEncoding == null) {
      if ((this.contentType != "text/html") && (this.contentType != "text/plain") && (this.contentType != null))
      {
        int pos = 0;

        while (pos < this.contentType.length()) {
          int checkPos = this.contentType.indexOf("charset=", pos);

          if (checkPos < 0) {
            break;
          }

          // A charset= match counts only when the nearest non-space character before it is a
          // semicolon, so text such as xcharset= earlier in the type is passed over and the search
          // continues after it.
          int i = checkPos - 1;

          boolean foundSemicolon = false;
          while (i >= 0) {
            char c = this.contentType.charAt(i);

            if (c == ' ') {
              i--;
            }
            else {
              if (c != ';') break;
              foundSemicolon = true; break;
            }

          }

          if (foundSemicolon) {
            // For "text/html; charset=UTF-8 ; level=1" the value is cut at the next semicolon and
            // trailing spaces are removed, giving "UTF-8"; trailing spaces are only trimmed when a
            // semicolon follows.
            this.characterEncoding = this.contentType.substring(checkPos + "charset=".length());

            int sc = this.characterEncoding.indexOf(';');
            if (sc > 0) {
              this.characterEncoding = this.characterEncoding.substring(0, sc);

              while (this.characterEncoding.charAt(this.characterEncoding.length() - 1) == ' ')
              {
                this.characterEncoding = 
                  this.characterEncoding.substring(0, 
                  this.characterEncoding.length() - 1);
              }
            }
            break;
          }

          pos = checkPos + "charset=".length();
        }
      }

      if (this.characterEncoding == null) {
        String agent = this.request.getHeaderValue(DorbevelHttpServletRequest.acceptCharsetHeader);

        if (agent != null) {
          // "utf-8, iso-8859-1;q=0.5" yields "utf-8"; a single entry such as "utf-8;q=1" keeps its
          // parameter until the semicolon cut below.
          if (agent.indexOf(',') >= 0)
            this.characterEncoding = agent.substring(0, agent.indexOf(',')).trim();
          else
            this.characterEncoding = agent;
        }
        else
        {
          this.characterEncoding = "ISO-8859-1";
        }

      }

      if (this.characterEncoding.indexOf(';') >= 0) {
        this.characterEncoding = this.characterEncoding.substring(0, this.characterEncoding.indexOf(';'));
      }

    }

    return this.characterEncoding;
  }

  /**
   * Refused after getWriter per the servlet rules; a writer that already exists is flushed so its
   * pending characters reach the buffer before stream bytes.
   */
  public ServletOutputStream getOutputStream() throws IOException {
    if (this.outputState == 2) {
      throw new IllegalStateException("Writer already retrieved");
    }
    this.outputState = 1;

    if (this.writer != null) {
      this.writer.flush();
    }
    return this.bufferedOutput;
  }

  /**
   * The writer is created once, over the same buffered stream, with getCharacterEncoding. An
   * unsupported encoding falls back to ISO-8859-1 only when the content type names no charset; a
   * charset explicitly named in the content type that cannot be used is rethrown.
   */
  public PrintWriter getWriter() throws IOException {
    if (this.outputState == 1) {
      throw new IllegalStateException("OutputStream already retrieved");
    }
    this.outputState = 2;

    if (this.writer == null) {
      try {
        this.writer = new PrintWriter(new OutputStreamWriter(this.bufferedOutput, getCharacterEncoding()));
      }
      catch (UnsupportedEncodingException e) {
        if ((this.contentType == null) || (this.contentType.indexOf("charset=") < 0)) {
          this.writer = new PrintWriter(new OutputStreamWriter(this.bufferedOutput, "ISO-8859-1"));
        }
        else
        {
          throw e;
        }
      }
    }

    return this.writer;
  }

  /**
   * Attaches the connection stream and resets the buffered stream against this response before a
   * request is served.
   */
  public void bindOutput(OutputStream out)
  {
    this.rawOutput = out;
    this.bufferedOutput.reset(this);
  }

  /**
   * Clears per-request state for reuse; bufferedOutput, rawOutput, request, errorPageDepth and the
   * header buffer keep their values.
   */
  public void recycle() {
    this.lastModifiedSet = false;
    this.modifiedTime = -1L;
    this.committed = false;
    this.headerPairs = null;
    this.headerCount = 0;
    this.contentLocation = null;
    this.contentType = null;
    this.characterEncoding = null;
    this.writer = null;
    this.contentLength = -1;
    this.statusCode = 0;
    this.statusMessage = null;
    this.chainingServlet = null;
    this.outputState = 0;
    this.cookies = null;
    this.lastModifiedValue = null;
    this.expiresValue = null;
    this.contentLengthLine = null;
    this.contentTypeBytes = null;
    this.extraHeaderBytes = null;
    this.extraHeaderPrefix = null;
    this.extraHeaderValue = null;
    this.chunked = false;
    this.locale = null;
  }

  /**
   * Returns the slot index of the name (always even), matching case-insensitively on the first
   * hit, or -1 when absent.
   */
  public int indexOfHeader(String name) {
    if (this.headerCount == 0) {
      return -1;
    }
    for (int i = 0; i < this.headerCount; i++) {
      if (this.headerPairs[(i * 2)].equalsIgnoreCase(name)) {
        return i * 2;
      }
    }
    return -1;
  }

  public boolean containsHeader(String name) {
    if (this.headerCount == 0) {
      return false;
    }
    for (int i = 0; i < this.headerCount; i++) {
      if (this.headerPairs[(i * 2)].equalsIgnoreCase(name)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Each call copies the array into one a slot longer, keeping insertion order and any duplicate
   * names.
   */
  public void addCookie(Cookie cookie) {
    int count;
    if (this.cookies == null) {
      this.cookies = new Cookie[1];
      this.cookies[0] = cookie;
      return;
    }

    Cookie[] old = this.cookies;

    count = old.length;

    this.cookies = new Cookie[count + 1];
    System.arraycopy(old, 0, this.cookies, 0, 
      count);

    this.cookies[count] = cookie;
  }

  /**
   * Ignored while an include is active; internal code calls putHeader directly to bypass that
   * check.
   */
  public void setHeader(String name, String value)
  {
    if (this.request.includePath != null) {
      return;
    }
    putHeader(name, value);
  }

  /**
   * Content-Type is routed to setContentType. Last-Modified, Expires and Content-Location clear
   * their pre-encoded fields so only the generic entry is written. The first case-insensitive
   * match has its value replaced; otherwise a pair is appended, doubling the array when full.
   */
  public void putHeader(String name, String value)
  {
    if (name.equalsIgnoreCase("Content-Type")) {
      setContentType(value);
      return;
    }if (name.equalsIgnoreCase("Last-modified")) {
      this.lastModifiedValue = null;
    } else if (name.equalsIgnoreCase("Expires"))
      this.expiresValue = null;
    else if (name.equalsIgnoreCase("Content-Location")) {
      this.contentLocation = null;
    }
    if (this.headerPairs == null) this.headerPairs = new String[4];

    for (int i = 0; i < this.headerCount; i++) {
      if (this.headerPairs[(i * 2)].equalsIgnoreCase(name)) {
        this.headerPairs[(i * 2 + 1)] = value;
        return;
      }

    }

    if (this.headerCount * 2 >= this.headerPairs.length) {
      String[] temp = new String[this.headerPairs.length * 2];
      System.arraycopy(this.headerPairs, 0, temp, 0, this.headerPairs.length);

      this.headerPairs = temp;
    }
    this.headerPairs[(this.headerCount * 2)] = name;
    this.headerPairs[(this.headerCount * 2 + 1)] = value;
    this.headerCount += 1;
  }

  public void setIntHeader(String name, int value)
  {
    setHeader(name, String.valueOf(value));
  }

  public void setDateHeader(String name, long date)
  {
    setHeader(name, HttpDateFormat.formatRfc1123(date));
  }

  /**
   * Identity comparison means only the interned literals get the cached bytes; an equal but
   * distinct string takes the general path and is encoded at commit.
   */
  public void setContentType(String type)
  {
    if (this.request.includePath != null) {
      return;
    }
    if (type == "text/html") {
      this.contentTypeBytes = htmlContentType;
      this.contentType = type;
    } else if (type == "text/plain") {
      this.contentTypeBytes = plainTextContentType;
      this.contentType = type;
    } else {
      this.contentTypeBytes = null;
      this.contentType = type;
    }
  }

  /**
   * Ignored during an include or after commit; negative values are normalized to -1, and the
   * prepared line is dropped so commit builds it from the number.
   */
  public void setContentLength(int newContentLength) {
    if (this.request.includePath != null) {
      return;
    }
    if (this.committed) {
      return;
    }
    if (contentLengthDebug) {
      new Throwable("setting contentLength to " + newContentLength).printStackTrace();
    }

    if (newContentLength < 0)
      this.contentLength = -1;
    else
      this.contentLength = newContentLength;
    this.contentLengthLine = null;
  }

  /**
   * The message is ignored, so the status line gets the standard phrase.
   */
  public void setStatus(int statusCode, String statusMessage)
  {
    setStatus(statusCode);
  }

  public void setStatus(int statusCode) {
    if (this.request.includePath != null) {
      return;
    }
    this.statusCode = statusCode;
  }

  public void sendError(int sc, String msg) throws IOException {
    sendErrorInternal(sc, msg, null);
  }

  /**
   * Sets the status, then tries the application's error page for that code: a location prefixed
   * with '*' is redirected to, any other is forwarded to. Without one, a built-in HTML page is
   * written. Each path ends in commitResponse.
   */
  public void sendErrorInternal(int sc, String msg, String servletName) throws IOException
  {
    if (ApplicationServer.debug) {
      System.out.println("Returning error " + sc + ": " + msg + ", " + servletName);
    }

    this.statusCode = sc;

    if (contentLengthDebug) {
      System.out.println("sendError for " + this.request.requestPath + ": " + sc + ", " + msg);
    }

    // resetState(false) also clears statusCode, so each branch below sets the status again.
    if (!isCommitted()) {
      resetState(false);
    }
    String statusString = WebSiteManager.statusPhrases[sc];

    if ((this.request.application != null) && (this.request.application.errorPageNames != null))
      try
      {
        // errorPageNames is indexed directly by status code.
        String errorPageLocation = this.request.application.errorPageNames[sc];

        if (errorPageLocation != null) {
          // a leading '*' marks an error page reached by redirect
          if (errorPageLocation.startsWith("*")) {
            errorPageLocation = errorPageLocation.substring(1);

            if (errorPageLocation.indexOf("://") < 0) {
              errorPageLocation = (this.request.site.ssl ? "https://" : "http://") + this.request.site.hostName + (this.request.site.ssl ? this.request.site.port == 443 ? "" : ":" + String.valueOf(this.request.site.port) : this.request.site.port == 80 ? "" : ":" + String.valueOf(this.request.site.port)) + errorPageLocation;
            }

            // sendRedirect sets 302 and commits, so the commitResponse after this branch does
            // nothing.
            sendRedirect(errorPageLocation);
          } else {
            this.statusCode = sc;

            if (!errorPageLocation.startsWith("/")) {
              errorPageLocation = "/" + errorPageLocation;
            }
            RequestDispatcher errorPageDispatch = this.request.application.getRequestDispatcher(errorPageLocation);

            if (errorPageDispatch != null) {
              try {
                if (msg != null) {
                  this.request.setAttribute("javax.servlet.error.message", msg);
                }

                this.request.setAttribute("javax.servlet.error.status_code", new Integer(sc));

                this.request.setAttribute("javax.servlet.error.request_uri", this.request.getRequestURI());

                // Without an explicit name, the name of the servlet currently serving the request
                // is reported.
                if ((servletName == null) && (this.request.servletInfo != null)) {
                  servletName = this.request.servletInfo.config.getServletName();
                }
                if (servletName != null) {
                  this.request.setAttribute("javax.servlet.error.servlet_name", servletName);
                }

                if (this.errorPageDepth < 8) {
                  this.errorPageDepth = ((byte)(this.errorPageDepth + 1));

                  ByteString oldStamp = this.request.includePath;
                  try {
                    // As in handleError, the forwarded page runs with includePath set, so its
                    // header changes are ignored, and depth and path are restored in finally.
                    this.request.includePath = this.request.requestPath;
                    String mimeType = this.request.application.getMimeType(errorPageLocation);

                    if (mimeType != null) {
                      setContentType(mimeType);
                    }
                    setContentLength(-1);
                    errorPageDispatch.forward(this.request, this);
                  } finally {
                    this.request.includePath = oldStamp;
                    this.errorPageDepth = ((byte)(this.errorPageDepth - 1));
                  }
                } else {
                  this.request.application.log("Recursive error in error-page calling for " + errorPageLocation, new ServletException("Recursive error in error-page calling for " + errorPageLocation + " (status " + this.statusCode + ')'));

                  try
                  {
                    getOutputStream().println("Recursive error in error-page calling for " + errorPageLocation + ", see the application log for details.");

                    this.statusCode = SC_INTERNAL_SERVER_ERROR;
                  }
                  catch (Throwable t1)
                  {
                  }
                }

              }
              catch (Throwable t)
              {
                // A failing error page is logged unless the failure is an IOException, and the
                // response is still committed below.
                if (!(t instanceof IOException)) {
                  this.request.application.log("Error in errorPage " + errorPageLocation, t);
                }
              }
            }

          }

          commitResponse();

          return;
        }
      } catch (Throwable t) {
      }
    try {
      // Removes a Content-Encoding pair so the plain page is not labeled encoded. With 3 pairs and
      // the match at slot 2, headerCount drops to 2 and the 2 slots from index 4 shift down to
      // index 2.
      int encoderHeaderIndex = indexOfHeader("Content-Encoding");

      if (encoderHeaderIndex > -1)
      {
        this.headerCount -= 1;
        System.arraycopy(this.headerPairs, encoderHeaderIndex + 2, 
          this.headerPairs, encoderHeaderIndex, 
          this.headerCount * 2 - encoderHeaderIndex);
      }

      this.statusCode = sc;
      // Storing the phrase as statusMessage makes the status line use it.
      this.statusMessage = statusString;
      StringBuffer errorMessage = new StringBuffer();

      errorMessage.append("<HTML><HEAD><TITLE>");
      errorMessage.append(sc);

      if (statusString != null) {
        errorMessage.append(' ');
        errorMessage.append(statusString);
      }
      errorMessage.append("</TITLE></HEAD>");
      errorMessage.append("<BODY><H1>");
      errorMessage.append(sc);

      if (statusString != null) {
        errorMessage.append(' ');
        errorMessage.append(statusString);
      }
      errorMessage.append("</H1>");

      // msg is inserted without escaping; handleError escapes the text it passes in.
      if (msg != null) {
        errorMessage.append(msg);
      }
      errorMessage.append("</BODY>");
      errorMessage.append("</HTML>");

      byte[] bytes = errorMessage.toString().getBytes(this.characterEncoding == null ? "ISO-8859-1" : this.characterEncoding);

      setContentType("text/html");

      // Before commit the page replaces the body; after commit it is appended only when the length
      // is unknown or enough declared length remains.
      if (!isCommitted()) {
        setContentLength(-1);
        setContentType("text/html");
        this.bufferedOutput.write(bytes);
      }
      else if ((this.bufferedOutput.contentLength < 0) || (this.bufferedOutput.contentLength - this.bufferedOutput.bytesWritten >= bytes.length))

      {
        this.bufferedOutput.write(bytes);
      }
    } catch (Throwable t) { if ((t instanceof IOException)) throw ((IOException)t);
      this.request.application.log("Internal error in sendError()", t);
    }
    commitResponse();
  }

  public void sendError(int sc) throws IOException {
    sendError(sc, null);
  }

  /**
   * Must precede commit. Sets 302 with a Location header and, except for HEAD, a small HTML link
   * page with an exact Content-Length, then commits.
   */
  public void sendRedirect(String location)
    throws IllegalStateException, IOException
  {
    if (this.committed) {
      throw new IllegalStateException("Response has already been committed, be sure not to write to the OutputStream or to trigger a commit due to any other action before calling this method.");
    }

    // A location without ":/" is made absolute with scheme, server name and a port only when it is
    // not the default for the scheme.
    if (location.indexOf(":/") < 0) {
      StringBuffer absolut = new StringBuffer();
      String scheme = this.request.getScheme();
      int port = this.request.getServerPort();

      absolut.append(scheme);
      absolut.append("://");
      absolut.append(this.request.getServerName());

      if (((scheme.equals("http")) && (port != 80)) || ((scheme.equals("https")) && (port != 443)))

      {
        absolut.append(':');
        absolut.append(this.request.getServerPort());
      }

      // A location without a leading slash resolves against the context path plus the directory of
      // the servlet path: context "/app", servlet path "/dir/page.jsp" and "next.jsp" give
      // "/app/dir/next.jsp".
      if (!location.startsWith("/")) {
        absolut.append(this.request.getContextPath());

        String prefix = this.request.getServletPath();
        absolut.append(prefix.substring(0, prefix.lastIndexOf(47) + 1));
      }
      else
      {
        // InstantiationException and SecurityException from these lookups leave the location
        // unchanged.
        try {
          // a site-relative path that only resolves inside this application gets the context path prepended
          if ((this.request.application != this.request.site.getRootApp()) && (this.request.application.hostContext.getRootApp().getRequestDispatcher(location) == null) && (this.request.application.getRequestDispatcher(location) != null))
          {
            location = this.request.application.getPathPrefix() + location;

            if (this.request.application.logRedirectWarnings) {
              this.request.application.log("sendRedirect(...) call with missing prepended call to request.getContextPath() detected. When forwarding to application-local resources the call needs to prepend request.getContextPath() (response.sendRedirect(request.getContextPath() + \"/somepage.html\") for instance) since the parameter is specified to be site-relative, not application-relative (according to the Servlet 2.3 specification).");
            }
          }
        }
        catch (InstantiationException ie)
        {
        }
        catch (SecurityException ie)
        {
        }
      }
      absolut.append(location);

      location = absolut.toString();
    }

    this.statusCode = SC_MOVED_TEMPORARILY;
    putHeader("Location", location);

    if ((this.request.method != "HEAD") && (!isCommitted())) {
      String htmlLocation = escapeMarkup(location);
      byte[] bytes = new StringBuffer("<HTML><HEAD><TITLE>Redirect to ").append(htmlLocation).append("</TITLE>").append("</HEAD><BODY><A HREF=\"").append(htmlLocation).append("\">").append(htmlLocation).append("</A>").append("</BODY>").append("</HTML>").toString().getBytes("ISO-8859-1");

      setContentLength(bytes.length);

      if (this.bufferedOutput == null) {
        getOutputStream();
      }

      this.bufferedOutput.write(bytes);
    }

    commitResponse();
  }

  /**
   * Adds the session id as a ;jsessionid path parameter unless there is no session, the id arrived
   * in a cookie, or the site is SSL. It is inserted before the first '?', '#' or ';', so
   * "/a/b?x=1" becomes "/a/b;jsessionid=ID?x=1".
   */
  public String encodeURL(String anUrl)
  {
    if (((this.request.session == null) && (this.request.getSession(false) == null)) || (this.request.sessionIdFromCookie) || (this.request.site.ssl))
    {
      return anUrl;
    }

    int colon = -1;
    int len = anUrl.length();
    int i = 0;
    for (; i < len; 
      i++) {
      char c = anUrl.charAt(i);
      if ((c == '?') || (c == '#') || (c == ';')) {
        colon = i;
        break;
      }
    }
    if (colon < 0) {
      return anUrl + ";jsessionid=" + this.request.session.id;
    }
    // An existing ;jsessionid value is replaced up to the next '?', '#', '&' or the end, so
    // "/a;jsessionid=OLD?x" becomes "/a;jsessionid=ID?x"; a ';' without that parameter gets the id
    // inserted before it.
    if (anUrl.charAt(colon) == ';')
    {
      int rouIdx = anUrl.indexOf(";jsessionid=");
      if (rouIdx >= 0) {
        int rouEnd = -1;
        for (int j = rouIdx + ";jsessionid".length(); 
          j < anUrl.length(); j++) {
          char c = anUrl.charAt(j);
          if (c == '?' || c == '#' || c == '&') {
            rouEnd = j;
            break;
          }
        }
        if (rouEnd < 0)
          rouEnd = anUrl.length();
        return anUrl.substring(0, rouIdx + ";jsessionid=".length()) + this.request.session.id + anUrl.substring(rouEnd);
      }
    }

    return anUrl.substring(0, colon) + ";jsessionid=" + this.request.session.id + anUrl.substring(colon);
  }

  /**
   * Same rewriting as encodeURL, except it also applies when the id came from a cookie or the site
   * is SSL; only the absence of a session stops it.
   */
  public String encodeRedirectURL(String anUrl)
  {
    if ((this.request.session == null) && (this.request.getSession(false) == null)) {
      return anUrl;
    }

    int colon = -1;
    int len = anUrl.length();
    int i = 0;
    for (; i < len; 
      i++) {
      char c = anUrl.charAt(i);
      if ((c == '?') || (c == '#') || (c == ';')) {
        colon = i;
        break;
      }
    }
    if (colon < 0) {
      return anUrl + ";jsessionid=" + this.request.session.id;
    }
    if (anUrl.charAt(colon) == ';')
    {
      int rouIdx = anUrl.indexOf(";jsessionid=");
      if (rouIdx >= 0) {
        int rouEnd = -1;
        for (int j = rouIdx + ";jsessionid".length(); 
          j < anUrl.length(); j++) {
          char c = anUrl.charAt(j);
          if (c == '?' || c == '#' || c == '&') {
            rouEnd = j;
            break;
          }
        }
        if (rouEnd < 0)
          rouEnd = anUrl.length();
        return anUrl.substring(0, rouIdx + ";jsessionid=".length()) + this.request.session.id + anUrl.substring(rouEnd);
      }
    }

    return anUrl.substring(0, colon) + ";jsessionid=" + this.request.session.id + anUrl.substring(colon);
  }

  /**
   * Deprecated servlet API spelling kept as an alias.
   */
  public String encodeUrl(String anUrl)
  {
    return encodeURL(anUrl);
  }

  public String encodeRedirectUrl(String anUrl) {
    return encodeRedirectURL(anUrl);
  }

  public DorbevelHttpServletResponse()
  {
    init();
  }

  /**
   * The buffered stream is created unattached; bindOutput connects it to this response and to a
   * connection stream.
   */
  private final void init() {
    this.headerBuffer = new byte[512];

    this.bufferedOutput = new BufferedServletOutputStream();
    this.contentLength = -1;
  }
}
