/*
 * Turns the bytes of one connection into the servlet view of one request. readRequest fills the
 * buffer until a blank line ends the head, parses the request line, indexes each header into
 * parallel name and value arrays, and rewrites the head's line breaks in place as length records.
 * It also notes where the body and any bytes of a following request lie. The body is served from
 * the buffer's remainder before the socket, while parameters, cookies, the character encoding and
 * the session are worked out on first use and cached in fields until reset clears them.
 */
package com.dorbevel.server.http;

import com.dorbevel.CacheFile;
import com.dorbevel.FileRequestDispatcher;
import com.dorbevel.FilterChainImpl;
import com.dorbevel.HttpSite;
import com.dorbevel.WebAppContext;
import com.dorbevel.WebSiteManager;
import com.dorbevel.net.AddressContainer;
import com.dorbevel.security.Group;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.security.User;
import com.dorbevel.util.ByteString;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.Principal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.FilterChain;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * One HTTP request, read from a connection into the request's buffer. A worker keeps one and
 * reuses it for every request it serves: readRequest parses the request line and headers and
 * picks the web site, reset clears it for the next request. The dispatchers and the response
 * read and set its fields directly.
 */
public class DorbevelHttpServletRequest implements HttpServletRequest, AddressContainer
{
  /**
   * The Server response header line, Latin-1 encoded with its CRLF, ready to be written as bytes.
   */
  public static final byte[] serverHeader = WebSiteManager.encodeLatin1("Server: Dorbevel/2.0.7\r\n");
  /** The header naming the page a form login was sent from. */
  public static final ByteString headerName = new ByteString("referer");
  /** The header whose first value becomes the response's charset when none is set. */
  public static final ByteString acceptCharsetHeader = new ByteString("accept-charset");
  /**
   * The buffer may double while a head is read, but only up to this size; a full buffer of this
   * size with no blank line in it is refused with 413.
   */
  protected static final int maxHeadLength = 65536;
  /**
   * Shared by every request; getSession draws the random part of each new session id from it.
   */
  protected static final SecureRandom sessionRandom = new SecureRandom();

  /**
   * Chosen by readRequest from the Host header; null before that and after reset, which makes
   * isSecure false.
   */
  public HttpSite site;
  public WebAppContext application;
  /** The application whose context path the access log writes. */
  public WebAppContext contextInfo;
  public DorbevelHttpServletResponse response;
  public Socket socket;

  /** The bytes read from the connection: the request line starts at offset. */
  public byte[] buffer = new byte[8192];
  public byte[] readBuffer = new byte[2];
  /**
   * Where the request line starts in buffer; readRequest sets it to zero after moving leftover
   * bytes down.
   */
  public int offset;
  /** The length of the request line as it is logged, and as it was read. */
  public int headLength;
  public int totalLength;
  /**
   * Where the header records start: each header line's CRLF before it becomes a two-byte length
   * (low byte first, counting those two bytes), and a zero length ends them (TunnelServlet).
   */
  public int headerStart;
  /** The part of the buffer that holds bytes of the next request on the connection. */
  public int savedCounterA;
  /**
   * The length of that part. Both are zero when nothing follows the body in the buffer or the body
   * is not wholly in it; they fit readRequest's start and length parameters.
   */
  public int savedCounterB;

  /** Interned, so the dispatchers compare it by identity. */
  public String method;
  /**
   * 9, 10 or 11 for HTTP/0.9, 1.0 and 1.1, as parseRequestLine reads it and getProtocol writes it
   * back.
   */
  public int httpVersion;
  /**
   * The decoded path, without the query string, any ;jsessionid part or a scheme and host.
   */
  public ByteString requestPath;
  public ByteString originalPath;
  public ByteString queryString;
  public ByteString pathInfo;
  public ByteString servletPath;
  public ByteString servletPathHolder;
  /**
   * The path as sent, undecoded, still holding any ;jsessionid part but not the query string.
   */
  protected ByteString requestURI;
  /**
   * Parallel to headerValues; only the first headerCount entries are live, and both arrays double
   * together when full.
   */
  protected ByteString[] headerNames = new ByteString[16];
  protected ByteString[] headerValues = new ByteString[16];
  protected int headerCount;

  /**
   * -1 when the request has no Content-Length header.
   */
  public int contentLength;
  public String contentType;
  protected String characterEncoding;
  /** What is left of the body on the connection. */
  public int remainingBodyBytes;
  /**
   * The unread body bytes already in buffer lie from bodyStart up to bodyEnd; BodyReader advances
   * bodyStart as it hands them out.
   */
  protected int bodyStart;
  protected int bodyEnd;
  public BodyReader bodyReader;
  /**
   * When set, getInputStream reads from this stream instead of the connection.
   */
  public InputStream bodyStream;
  public InputStream inputStream;
  /**
   * The form body that getRequestParameters read, kept for getFormBody.
   */
  public byte[] bodyCache;

  public DorbevelHttpSession session;
  public boolean sessionIdFromCookie;
  /** True where the session id came by cookie, so that pages write no ;jsessionid into their URLs. */
  public boolean urlRewritingDisabled;
  protected ByteString requestedSessionId;
  public User user;
  protected Map attributes;
  protected Map parameters;
  /**
   * When set, getRequestParameters returns it in place of parsing the query string and body.
   */
  public Map savedParameters;
  protected Cookie[] cookies;

  /** The state of forwards and includes through the dispatchers. */
  public ServletInstanceInfo servletInfo;
  public Servlet currentServlet;
  public WebAppContext currentApplication;
  public FileRequestDispatcher currentDispatcher;
  public boolean dispatchInclude;
  public byte dispatchState;
  public byte includedState;
  public ByteString includePath;
  public ByteString includeRequestPath;
  public ByteString includePathInfo;
  public ByteString includeQueryString;
  public ByteString includeServletPath;
  public WebAppContext includeApplication;
  public ByteString includedRequestPath;
  public ByteString includedPathInfo;
  public ByteString includedQueryString;
  public WebAppContext includedApplication;
  public DorbevelHttpServletRequest parentRequest;
  public FilterChainImpl[] chainPool;
  public int chainPoolSize;
  public FilterChainImpl[] filterChainPool;
  public int filterChainPoolSize;
  public Object outputFilter;
  public File tempDir;
  public CacheFile tempCache;

  /**
   * Reads the next request of the connection: the request line and headers, then picks the web
   * site by the Host header, the last site being the default. Bytes already read stand in the
   * buffer from start, length of them. False if the connection ended before a request came.
   */
  public boolean readRequest(InputStream in, OutputStream out, HttpSite[] sites, int start, int length, boolean preRead)
    throws IOException, HttpException
  {
    // Moves leftover bytes of the previous request to the front, so the head always starts at
    // index zero.
    if (start > 0 && length > 0)
      System.arraycopy(buffer, start, buffer, 0, length);
    int end = length;
    int headEnd;
    // Rescans from zero after every read, so a blank line split across two reads is still found.
    while ((headEnd = findHeadEnd(0, end)) < 0)
    {
      // Only a full buffer grows: 8192 bytes fill and it doubles to 16384, then 32768, then 65536;
      // a full 65536-byte buffer without a blank line gives 413.
      if (end == buffer.length)
      {
        if (buffer.length >= maxHeadLength)
          throw new HttpException(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, "Request head too large");
        byte[] larger = new byte[buffer.length * 2];
        System.arraycopy(buffer, 0, larger, 0, end);
        buffer = larger;
      }
      int n = in.read(buffer, end, buffer.length - end);
      // End of stream with nothing read means the connection closed between requests and yields
      // false; with part of a head read it is an error.
      if (n < 0)
      {
        if (end == 0)
          return false;
        throw new HttpIOException("Premature end of stream reached");
      }
      end += n;
    }
    offset = 0;
    int lineEnd = lineEnd(0, headEnd);
    totalLength = lineEnd;
    headLength = lineEnd;
    parseRequestLine(0, lineEnd);
    int pos = skipLineBreak(lineEnd);
    headerCount = 0;
    // The header records begin at the request line's own line break.
    headerStart = lineEnd;
    while (pos < headEnd)
    {
      int e = lineEnd(pos, headEnd);
      // An empty line before headEnd ends the headers early.
      if (e == pos)
        break;
      addHeaderLine(pos, e);
      // Only CRLF breaks become records: the CRLF before this line is overwritten with the line's
      // length plus those two bytes, so a record at pos-2 leads to the next at e. For "Host: a"
      // that is 7+2=9, stored as 9 then 0. The overwrite comes after addHeaderLine and after
      // lineEnd found e, so neither of them sees the changed bytes.
      if (buffer[pos - 2] == '\r')
        putRecordLength(pos - 2, e - pos + 2);
      pos = skipLineBreak(e);
    }
    // Must run before the next line overwrites the blank line's first bytes, since it reads
    // whether the head ended in CRLF CRLF, putting the body four bytes on, or LF LF, two bytes on.
    bodyStart = headEnd + (buffer[headEnd] == '\r' ? 4 : 2);
    // A zero-length record closes the header records.
    putRecordLength(headEnd, 0);
    bodyEnd = end;

    ByteString contentLengthHeader = getHeaderBytes(new ByteString("content-length"));
    // A value that is not a number is answered with 400 through parseLength.
    contentLength = contentLengthHeader == null ? -1 : parseLength(contentLengthHeader);
    ByteString type = getHeaderBytes(new ByteString("content-type"));
    contentType = type == null ? null : type.toString();
    // Without Content-Length no body is read.
    remainingBodyBytes = contentLength < 0 ? 0 : contentLength;
    int bodyInBuffer = Math.min(remainingBodyBytes, bodyEnd - bodyStart);
    int next = bodyStart + bodyInBuffer;
    // Bytes past the body are kept only when the whole body is in the buffer. For example, with
    // bodyStart 100, bodyEnd 150 and Content-Length 20, all 20 body bytes are present, next is
    // 120, and the 30 bytes from 120 belong to the next request.
    if (next < bodyEnd && remainingBodyBytes == bodyInBuffer)
    {
      savedCounterA = next;
      savedCounterB = bodyEnd - next;
    }
    else
    {
      savedCounterA = 0;
      savedCounterB = 0;
    }
    site = selectSite(sites, getVirtualHost());
    return true;
  }

  /**
   * Only the low 16 bits of length are kept, low byte first.
   */
  protected void putRecordLength(int at, int length)
  {
    buffer[at] = (byte) length;
    buffer[at + 1] = (byte) (length >> 8);
  }

  /**
   * Returns the index of the blank line's first break byte, for LF LF or CR LF CR LF, or -1 when
   * neither occurs before end.
   */
  protected int findHeadEnd(int from, int end)
  {
    for (int i = from; i + 1 < end; i++)
    {
      if (buffer[i] == '\n' && buffer[i + 1] == '\n')
        return i;
      if (buffer[i] == '\r' && i + 3 < end && buffer[i + 1] == '\n' && buffer[i + 2] == '\r' && buffer[i + 3] == '\n')
        return i;
    }
    return -1;
  }

  /**
   * Stops at the first CR or LF, or at end; returns from itself for an empty line.
   */
  protected int lineEnd(int from, int end)
  {
    int i = from;
    while (i < end && buffer[i] != '\r' && buffer[i] != '\n')
      i++;
    return i;
  }

  /**
   * Steps over a CRLF, a lone CR or a lone LF, and never past the buffer's length.
   */
  protected int skipLineBreak(int pos)
  {
    if (pos < buffer.length && buffer[pos] == '\r')
      pos++;
    if (pos < buffer.length && buffer[pos] == '\n')
      pos++;
    return pos;
  }

  /**
   * Blanks around the number are allowed; anything else that Integer.parseInt refuses becomes a
   * 400.
   */
  protected static int parseLength(ByteString s) throws HttpException
  {
    try
    {
      return Integer.parseInt(s.toString().trim());
    }
    catch (NumberFormatException e)
    {
      throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, "Bad Content-Length: " + s);
    }
  }

  /**
   * "GET /a/b%20c?x=1 HTTP/1.1": the method, the decoded path, the query string and the version.
   */
  protected void parseRequestLine(int from, int end) throws HttpException
  {
    int space = indexOf(' ', from, end);
    if (space < 0)
      throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, "Bad request line");
    // Interning also lets getRequestParameters compare method with == against string literals.
    method = new String(buffer, 0, from, space - from).intern();
    int uriStart = space + 1;
    int uriEnd = indexOf(' ', uriStart, end);
    // A request line without a second space has no version and counts as HTTP/0.9; any other
    // version starting with "HTTP/" than 1.0 counts as 1.1.
    if (uriEnd < 0)
    {
      uriEnd = end;
      httpVersion = 9;
    }
    else
    {
      String protocol = new String(buffer, 0, uriEnd + 1, end - uriEnd - 1).trim();
      httpVersion = protocol.equals("HTTP/1.0") ? 10 : protocol.startsWith("HTTP/") ? 11 : 9;
    }
    int query = indexOf('?', uriStart, uriEnd);
    int pathEnd = query < 0 ? uriEnd : query;
    queryString = query < 0 ? null : new ByteString(buffer, query + 1, uriEnd - query - 1);
    requestURI = new ByteString(buffer, uriStart, pathEnd - uriStart);
    String path = requestURI.toString();
    // The session id is everything after the marker up to the path's end; it is cut from the path
    // but stays in requestURI.
    int session = path.indexOf(";jsessionid=");
    if (session >= 0)
    {
      requestedSessionId = new ByteString(path.substring(session + ";jsessionid=".length()));
      path = path.substring(0, session);
    }
    if (path.startsWith("http://") || path.startsWith("https://"))
    {
      int slash = path.indexOf('/', path.indexOf("//") + 2);
      path = slash < 0 ? "/" : path.substring(slash);
    }
    try
    {
      // URLDecoder turns + into a space, so escaping it first keeps a plus in a path as a plus; a
      // broken % escape gives 400.
      path = URLDecoder.decode(path.replace("+", "%2B"), "ISO-8859-1");
    }
    catch (IllegalArgumentException e)
    {
      throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, "Bad request URI");
    }
    catch (UnsupportedEncodingException e)
    {
      throw new HttpException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
    }
    // Checked after decoding so escaped dots are caught as well: "/a/%2e%2e/b" becomes "/a/../b"
    // and is refused with 400.
    if (!path.startsWith("/") || path.indexOf("/../") >= 0 || path.endsWith("/.."))
      throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, "Bad request URI");
    requestPath = new ByteString(path);
  }

  protected int indexOf(char c, int from, int end)
  {
    for (int i = from; i < end; i++)
      if (buffer[i] == c)
        return i;
    return -1;
  }

  protected void addHeaderLine(int from, int end)
  {
    // A line without a colon is skipped and headerCount stays as it was.
    int colon = indexOf(':', from, end);
    if (colon < 0)
      return;
    // Capacity goes 16, 32, 64 as headers arrive.
    if (headerCount == headerNames.length)
    {
      ByteString[] names = new ByteString[headerCount * 2];
      ByteString[] values = new ByteString[headerCount * 2];
      System.arraycopy(headerNames, 0, names, 0, headerCount);
      System.arraycopy(headerValues, 0, values, 0, headerCount);
      headerNames = names;
      headerValues = values;
    }
    headerNames[headerCount] = new ByteString(buffer, from, colon - from).trim();
    headerValues[headerCount] = new ByteString(buffer, colon + 1, end - colon - 1).trim();
    headerCount++;
  }

  /**
   * The site whose host name or an alias is the given host, the Host header's without its port,
   * else the last one.
   */
  protected static HttpSite selectSite(HttpSite[] sites, ByteString host)
  {
    // Host names and aliases match in any case; a null host or no match falls to the last site, so
    // sites must not be empty.
    if (host != null)
    {
      for (int i = 0; i < sites.length; i++)
      {
        if (sites[i].hostName != null && sites[i].hostName.equalsIgnoreCase(host))
          return sites[i];
        if (sites[i].aliases != null)
          for (int j = 0; j < sites[i].aliases.length; j++)
            if (sites[i].aliases[j].equalsIgnoreCase(host))
              return sites[i];
      }
    }
    return sites[sites.length - 1];
  }

  /**
   * The first value of the header, by its name in any case; null if it is not there.
   */
  public ByteString getHeaderBytes(ByteString name)
  {
    // A linear scan, so of repeated headers only the first value is returned; getHeaders returns
    // them all.
    for (int i = 0; i < headerCount; i++)
      if (headerNames[i].equalsIgnoreCase(name))
        return headerValues[i];
    return null;
  }

  public String getHeaderValue(ByteString name)
  {
    ByteString value = getHeaderBytes(name);
    return value == null ? null : value.toString();
  }

  /**
   * True if a header line is the given "name: value", the name in any case.
   */
  public boolean containsHeaderLine(byte[] line)
  {
    // The byte-per-char String constructor with a zero high byte reads the line as Latin-1; the
    // line must hold a colon.
    String text = new String(line, 0, 0, line.length);
    int colon = text.indexOf(':');
    ByteString value = getHeaderBytes(new ByteString(text.substring(0, colon)));
    // The stored value is already trimmed, so only the given value is trimmed here before the
    // case-insensitive compare.
    return value != null && value.toString().equalsIgnoreCase(text.substring(colon + 1).trim());
  }

  public boolean acceptsGzip()
  {
    // Looks for "gzip" anywhere in the first Accept-Encoding value; q values are not read.
    String encodings = getHeader("accept-encoding");
    return encodings != null && encodings.indexOf("gzip") >= 0;
  }

  /**
   * The request line, as the error log shows it.
   */
  public String getRequestLine()
  {
    // Uses offset and totalLength as readRequest set them, so it shows the first line only.
    return new String(buffer, 0, offset, totalLength);
  }

  public int getHttpVersion()
  {
    return httpVersion;
  }

  /** The host that the Host header names, without its port. */
  public ByteString getVirtualHost()
  {
    ByteString host = getHeaderBytes(new ByteString("host"));
    int colon = host == null ? -1 : host.lastIndexOf(':');
    // The colon is taken as a port separator only when it follows any closing bracket:
    // "[::1]:8080" gives "[::1]", "[::1]" stays whole, "a.org:80" gives "a.org", and a missing
    // header gives null.
    return colon < 0 || colon < host.lastIndexOf(']') ? host : host.substring(0, colon);
  }

  public InetAddress getAddress()
  {
    return socket == null ? null : socket.getInetAddress();
  }

  public User getUser()
  {
    return user;
  }

  public WebAppContext getContextContainer()
  {
    return application;
  }

  public void bindSocket(Socket socket)
  {
    this.socket = socket;
  }

  public void setSocket(Socket socket)
  {
    bindSocket(socket);
  }

  /**
   * Clears what one request left, for the next on the worker.
   */
  public void reset()
  {
    // Only per-request state is cleared: socket, response, the buffer, the header arrays, the
    // filter chain pools and savedCounterA/B stay, the last so the next readRequest can reuse
    // bytes already read. contentLength returns to -1, the value for no header.
    site = null;
    application = null;
    contextInfo = null;
    method = null;
    requestPath = null;
    originalPath = null;
    queryString = null;
    pathInfo = null;
    servletPath = null;
    servletPathHolder = null;
    requestURI = null;
    headerCount = 0;
    contentLength = -1;
    contentType = null;
    characterEncoding = null;
    remainingBodyBytes = 0;
    bodyReader = null;
    bodyStream = null;
    inputStream = null;
    bodyCache = null;
    session = null;
    sessionIdFromCookie = urlRewritingDisabled = false;
    requestedSessionId = null;
    user = null;
    attributes = null;
    parameters = null;
    savedParameters = null;
    cookies = null;
    servletInfo = null;
    currentServlet = null;
    currentApplication = null;
    currentDispatcher = null;
    dispatchInclude = false;
    dispatchState = 0;
    includedState = 0;
    includePath = includeRequestPath = includePathInfo = includeQueryString = includeServletPath = null;
    includedRequestPath = includedPathInfo = includedQueryString = null;
    includeApplication = includedApplication = null;
    parentRequest = null;
    outputFilter = null;
    tempDir = null;
    tempCache = null;
  }

  /**
   * Reads the body: first what is in the buffer, then from the connection, up to its length.
   * release() skips what is left of it, so the next request can be read.
   */
  public class BodyReader extends ServletInputStream
  {
    protected InputStream in;

    public BodyReader(InputStream in)
    {
      this.in = in;
    }

    /**
     * Returns the byte as 0 to 255, or -1 once the body is used up.
     */
    public int read() throws IOException
    {
      byte[] one = new byte[1];
      return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
      // Once the body's length is used up this returns -1 even if the connection holds more bytes,
      // as those belong to the next request.
      if (remainingBodyBytes <= 0)
        return -1;
      len = Math.min(len, remainingBodyBytes);
      int n;
      // Bytes read in with the head are handed out before the connection is read.
      if (bodyStart < bodyEnd)
      {
        n = Math.min(len, bodyEnd - bodyStart);
        System.arraycopy(buffer, bodyStart, b, off, n);
        bodyStart += n;
      }
      else
      {
        n = in.read(b, off, len);
        // The connection ending before Content-Length bytes arrived is an error, not end of
        // stream.
        if (n < 0)
          throw new HttpIOException("premature POST end");
      }
      remainingBodyBytes -= n;
      return n;
    }

    public void release() throws IOException
    {
      // Drains through read, so both the buffered and the unread body bytes are counted off
      // remainingBodyBytes.
      byte[] skip = new byte[1024];
      while (read(skip, 0, skip.length) > 0)
        ;
    }
  }

  public ServletInputStream getInputStream() throws IOException
  {
    // Only read() is overridden, so InputStream's array reads go byte by byte through it.
    if (bodyStream != null)
    {
      inputStream = bodyStream;
      return new ServletInputStream()
      {
        public int read() throws IOException
        {
          return bodyStream.read();
        }
      };
    }
    // Created once per request and reused on later calls; needs a bound socket.
    if (bodyReader == null)
      bodyReader = new BodyReader(socket.getInputStream());
    inputStream = bodyReader;
    return bodyReader;
  }

  public BufferedReader getReader() throws IOException
  {
    // Decodes with the request's charset, or Latin-1 when it names none.
    return new BufferedReader(new InputStreamReader(getInputStream(), getCharacterEncoding() == null ? "ISO-8859-1" : getCharacterEncoding()));
  }

  /**
   * The parameters of the query string and of a form body, by name.
   */
  public Map getRequestParameters()
  {
    if (savedParameters != null)
      return savedParameters;
    if (parameters == null)
    {
      parameters = new LinkedHashMap();
      if (queryString != null)
        parseParameters(queryString.toString());
      // Only POST or PUT with a form content type and a positive length has its body parsed; query
      // pairs are parsed first, so for a name in both the query's values come first.
      if (("POST" == method || "PUT" == method) && contentType != null && contentType.startsWith("application/x-www-form-urlencoded") && contentLength > 0)
      {
        try
        {
          ByteArrayOutputStream body = new ByteArrayOutputStream();
          InputStream in = getInputStream();
          byte[] chunk = new byte[4096];
          // Reads at most contentLength bytes, stopping early if a read returns no bytes; for a
          // length of 5000 it reads 4096, then 904.
          for (int n; body.size() < contentLength && (n = in.read(chunk, 0, Math.min(chunk.length, contentLength - body.size()))) > 0; )
            body.write(chunk, 0, n);
          bodyCache = body.toByteArray();
          parseParameters(new String(bodyCache, "ISO-8859-1"));
        }
        catch (IOException e)
        {
          // A read failure drops every parameter, those of the query string too, and the emptied
          // map stays cached for the request.
          parameters.clear();
        }
      }
    }
    return parameters;
  }

  /**
   * The form body that the parameters were read from, for a program that reads it again (a CGI
   * script); with commaSeparate, the values of one name are joined by commas.
   */
  public byte[] getFormBody(boolean commaSeparate) throws UnsupportedEncodingException
  {
    // Relies on bodyCache, which getRequestParameters fills when it parses a form body; without
    // commaSeparate the bytes go back as sent.
    if (!commaSeparate)
      return bodyCache;
    // Values stay encoded as sent and names keep the order they first appear in: "a=1&b=2&a=3"
    // gives "a=1,3&b=2".
    Map joined = new LinkedHashMap();
    for (StringTokenizer pairs = new StringTokenizer(new String(bodyCache, "ISO-8859-1"), "&"); pairs.hasMoreTokens(); )
    {
      String pair = pairs.nextToken();
      int eq = pair.indexOf('=');
      String name = eq < 0 ? pair : pair.substring(0, eq);
      String value = eq < 0 ? "" : pair.substring(eq + 1);
      String old = (String) joined.get(name);
      joined.put(name, old == null ? value : old + "," + value);
    }
    StringBuffer body = new StringBuffer();
    for (Iterator i = joined.entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry entry = (Map.Entry) i.next();
      body.append(body.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
    }
    return body.toString().getBytes("ISO-8859-1");
  }

  protected void parseParameters(String text)
  {
    // Both names and values are decoded with the request's charset, or Latin-1 when it names none.
    String encoding = characterEncoding == null ? "ISO-8859-1" : characterEncoding;
    for (StringTokenizer pairs = new StringTokenizer(text, "&"); pairs.hasMoreTokens(); )
    {
      String pair = pairs.nextToken();
      int eq = pair.indexOf('=');
      try
      {
        String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), encoding);
        String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), encoding);
        // Each value copies the array into one a slot longer: "x=1&x=2&y" gives x as ["1", "2"]
        // and y as [""].
        String[] old = (String[]) parameters.get(name);
        String[] values = new String[old == null ? 1 : old.length + 1];
        if (old != null)
          System.arraycopy(old, 0, values, 0, old.length);
        values[values.length - 1] = value;
        parameters.put(name, values);
      }
      catch (Exception e)
      {
        // A badly encoded pair is left out.
      }
    }
  }

  public String getParameter(String name)
  {
    Object value = getRequestParameters().get(name);
    // Maps set through savedParameters may hold values other than String[]; those answer by
    // toString.
    if (value instanceof String[])
      return ((String[]) value).length == 0 ? null : ((String[]) value)[0];
    return value == null ? null : value.toString();
  }

  public String[] getParameterValues(String name)
  {
    Object value = getRequestParameters().get(name);
    if (value == null || value instanceof String[])
      return (String[]) value;
    return new String[] {value.toString()};
  }

  public Enumeration getParameterNames()
  {
    return Collections.enumeration(getRequestParameters().keySet());
  }

  public Map getParameterMap()
  {
    return Collections.unmodifiableMap(getRequestParameters());
  }

  public Object getAttribute(String name)
  {
    // The temporary directory is served from tempDir before the map is asked, and only while
    // tempDir is set.
    if (name.equals("javax.servlet.context.tempdir") && tempDir != null)
      return tempDir;
    return attributes == null ? null : attributes.get(name);
  }

  public Enumeration getAttributeNames()
  {
    // Enumerates a copy of the names, so attributes may change while it is walked.
    return Collections.enumeration(attributes == null ? Collections.EMPTY_LIST : new ArrayList(attributes.keySet()));
  }

  public void setAttribute(String name, Object value)
  {
    // A null value removes the attribute, as the servlet API asks.
    if (value == null)
    {
      removeAttribute(name);
      return;
    }
    if (attributes == null)
      attributes = new HashMap();
    attributes.put(name, value);
  }

  public void removeAttribute(String name)
  {
    if (attributes != null)
      attributes.remove(name);
  }

  /**
   * The directory a dispatched resource keeps its temporary files in, and its cache there.
   */
  public void attachTempDir(File dir, CacheFile cache, boolean include)
  {
    tempDir = dir;
    tempCache = cache;
  }

  public FilterChain getFilterChain(ByteString path, Servlet target)
  {
    return application == null ? null : application.getFilterChain(path, target);
  }

  public String getHeader(String name)
  {
    return getHeaderValue(new ByteString(name));
  }

  public Enumeration getHeaders(String name)
  {
    ByteString key = new ByteString(name);
    List values = new ArrayList();
    for (int i = 0; i < headerCount; i++)
      if (headerNames[i].equalsIgnoreCase(key))
        values.add(headerValues[i].toString());
    return Collections.enumeration(values);
  }

  public Enumeration getHeaderNames()
  {
    List names = new ArrayList();
    for (int i = 0; i < headerCount; i++)
      names.add(headerNames[i].toString());
    return Collections.enumeration(names);
  }

  public long getDateHeader(String name)
  {
    String value = getHeader(name);
    // -1 for a missing header; a value that is no HTTP date throws IllegalArgumentException.
    if (value == null)
      return -1;
    try
    {
      return HttpDateFormat.parseDate(value).getTime();
    }
    catch (java.text.ParseException e)
    {
      throw new IllegalArgumentException("Not a date: " + value);
    }
  }

  public int getIntHeader(String name)
  {
    String value = getHeader(name);
    // -1 for a missing header; a value that is no number throws NumberFormatException.
    return value == null ? -1 : Integer.parseInt(value.trim());
  }

  public Cookie[] getCookies()
  {
    // Parsed once per request and cached, even when empty; null is returned when there are none.
    if (cookies == null)
    {
      List list = new ArrayList();
      for (Enumeration e = getHeaders("cookie"); e.hasMoreElements(); )
      {
        for (StringTokenizer pairs = new StringTokenizer((String) e.nextElement(), ";,"); pairs.hasMoreTokens(); )
        {
          String pair = pairs.nextToken().trim();
          int eq = pair.indexOf('=');
          // Pairs with no name and $ attributes are skipped: "a=1; $Path=/; b="x y"" yields a as
          // "1" and b as "x y".
          if (eq <= 0 || pair.charAt(0) == '$')
            continue;
          String value = pair.substring(eq + 1).trim();
          if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
            value = value.substring(1, value.length() - 1);
          try
          {
            // Cookie's constructor refuses some names with IllegalArgumentException; such pairs
            // are dropped.
            list.add(new Cookie(pair.substring(0, eq).trim(), value));
          }
          catch (IllegalArgumentException ignored)
          {
          }
        }
      }
      cookies = (Cookie[]) list.toArray(new Cookie[list.size()]);
    }
    return cookies.length == 0 ? null : cookies;
  }

  public String getMethod()
  {
    return method;
  }

  public String getProtocol()
  {
    return httpVersion == 10 ? "HTTP/1.0" : httpVersion == 9 ? "HTTP/0.9" : "HTTP/1.1";
  }

  public String getScheme()
  {
    return isSecure() ? "https" : "http";
  }

  public boolean isSecure()
  {
    return site != null && site.ssl;
  }

  public String getServerName()
  {
    ByteString host = getVirtualHost();
    if (host != null)
      return host.toString();
    // Without a Host header, the local address's host name, or "localhost" when no socket is
    // bound.
    return socket == null ? "localhost" : socket.getLocalAddress().getHostName();
  }

  public int getServerPort()
  {
    ByteString host = getHeaderBytes(new ByteString("host"));
    // Takes the port after the last colon only when that colon follows any closing bracket, as
    // getVirtualHost does.
    if (host != null && host.lastIndexOf(':') > host.lastIndexOf(']'))
    {
      try
      {
        return Integer.parseInt(host.substring(host.lastIndexOf(':') + 1).toString().trim());
      }
      catch (NumberFormatException e)
      {
        // a port that is no number: the connection's port
      }
    }
    // Without a port in Host, the connection's local port, or 80 with no socket.
    return socket == null ? 80 : socket.getLocalPort();
  }

  public String getRemoteAddr()
  {
    return socket == null ? null : socket.getInetAddress().getHostAddress();
  }

  public String getRemoteHost()
  {
    return socket == null ? null : socket.getInetAddress().getHostName();
  }

  public String getCharacterEncoding()
  {
    if (characterEncoding == null && contentType != null)
    {
      // Searches for "charset=" in any case and caches what follows, so "text/html; Charset=UTF-8"
      // gives "UTF-8".
      int charset = contentType.toLowerCase().indexOf("charset=");
      if (charset >= 0)
        characterEncoding = contentType.substring(charset + "charset=".length()).trim();
    }
    return characterEncoding;
  }

  /**
   * Checks the name by encoding with it: an unsupported one throws UnsupportedEncodingException
   * before the field changes.
   */
  public void setCharacterEncoding(String encoding) throws UnsupportedEncodingException
  {
    "".getBytes(encoding);
    characterEncoding = encoding;
  }

  public int getContentLength()
  {
    return contentLength;
  }

  public String getContentType()
  {
    return contentType;
  }

  public Locale getLocale()
  {
    Enumeration locales = getLocales();
    // getLocales always holds at least one locale, so nextElement cannot fail here.
    return (Locale) locales.nextElement();
  }

  public Enumeration getLocales()
  {
    List locales = new ArrayList();
    String accept = getHeader("accept-language");
    if (accept != null)
    {
      // Tags keep the header's order and q values are dropped: "en-US,fr;q=0.8,*" gives en_US,
      // then fr.
      for (StringTokenizer tokens = new StringTokenizer(accept, ","); tokens.hasMoreTokens(); )
      {
        String tag = tokens.nextToken().trim();
        int semicolon = tag.indexOf(';');
        if (semicolon >= 0)
          tag = tag.substring(0, semicolon).trim();
        if (tag.length() == 0 || tag.equals("*"))
          continue;
        int dash = tag.indexOf('-');
        locales.add(dash < 0 ? new Locale(tag) : new Locale(tag.substring(0, dash), tag.substring(dash + 1)));
      }
    }
    // No usable tag falls back to the default locale.
    if (locales.isEmpty())
      locales.add(Locale.getDefault());
    return Collections.enumeration(locales);
  }

  public String getRealPath(String path)
  {
    return application == null ? null : application.getRealPath(path);
  }

  public RequestDispatcher getRequestDispatcher(String path)
  {
    if (application == null)
      return null;
    // A relative path is resolved against the directory of the current servlet path plus path
    // info: "/shop/cart" and "item.jsp" give "/shop/item.jsp".
    if (!path.startsWith("/"))
    {
      String base = getServletPath() + (pathInfo == null ? "" : pathInfo.toString());
      path = base.substring(0, base.lastIndexOf('/') + 1) + path;
    }
    return application.getRequestDispatcher(path);
  }

  public String getContextPath()
  {
    return application == null || application.contextPath == null ? "" : application.contextPath.toString();
  }

  public String getRequestURI()
  {
    return requestURI == null ? null : requestURI.toString();
  }

  public StringBuffer getRequestURL()
  {
    StringBuffer url = new StringBuffer();
    int port = getServerPort();
    url.append(getScheme()).append("://").append(getServerName());
    if (port != (isSecure() ? 443 : 80))
      url.append(':').append(port);
    url.append(getRequestURI());
    return url;
  }

  public String getServletPath()
  {
    if (servletPath != null)
      return servletPath.toString();
    // With no servlet path set, the whole decoded request path stands in.
    return requestPath == null ? "" : requestPath.toString();
  }

  public String getPathInfo()
  {
    return pathInfo == null ? null : pathInfo.toString();
  }

  public String getPathTranslated()
  {
    return pathInfo == null ? null : getRealPath(pathInfo.toString());
  }

  public String getQueryString()
  {
    return queryString == null ? null : queryString.toString();
  }

  public String getAuthType()
  {
    // The realm of the application's deny handler, or BASIC when it has none; null without a user.
    return user == null ? null : application.denyHandler == null ? HttpServletRequest.BASIC_AUTH : application.denyHandler.getRealm();
  }

  public String getRemoteUser()
  {
    return user == null ? null : user.getName();
  }

  public Principal getUserPrincipal()
  {
    return user;
  }

  public boolean isUserInRole(String role)
  {
    if (user == null || application == null || application.getUserManager() == null)
      return false;
    // The role is looked up as a group of the application's user manager.
    Group group = application.getUserManager().getGroup(role);
    return group != null && user.isMemberOf(group);
  }

  /**
   * The session the request names, by cookie or in its URI; with create, a new one if none is
   * valid, whose cookie the response then sets.
   */
  public HttpSession getSession(boolean create)
  {
    // Once found or made, the session is cached for the rest of the request.
    if (session != null)
      return session;
    if (application == null)
      return null;
    ByteString id = getRequestedSessionIdBytes();
    if (id != null)
    {
      // Lookups and additions both lock the application's sessions map.
      synchronized (application.sessions)
      {
        session = (DorbevelHttpSession) application.sessions.get(id);
      }
      if (session != null)
        return session;
    }
    if (!create)
      return null;
    byte[] binary;
    // The class lock lets one thread at a time, across every request, build an id.
    synchronized (DorbevelHttpServletRequest.class)
    {
      binary = DorbevelHttpSession.buildSessionId(sessionRandom.nextLong(), socket == null ? null : socket.getInetAddress().getAddress());
    }
    // The random part is letters already; the address bytes are written in hex.
    StringBuffer printable = new StringBuffer();
    for (int i = 0; i < binary.length; i++)
    {
      // The first 12 bytes are copied as chars; each later byte becomes two hex digits, so 0x7f
      // becomes "7f".
      if (i < 12)
        printable.append((char) binary[i]);
      else
        printable.append(Character.forDigit((binary[i] >> 4) & 0xf, 16)).append(Character.forDigit(binary[i] & 0xf, 16));
    }
    id = new ByteString(printable.toString());
    session = new DorbevelHttpSession(application, id, id.toByteArray(), application.sessionTimeout);
    synchronized (application.sessions)
    {
      application.sessions.put(session.id, session);
    }
    // The cookie is set on the response's extra header fields only for a cachable application and
    // when a response is attached.
    if (application.appDescriptor.isCachable() && response != null)
    {
      response.extraHeaderPrefix = WebSiteManager.encodeLatin1("Set-Cookie: JSESSIONID=");
      response.extraHeaderValue = session.id.toByteArray();
    }
    return session;
  }

  public HttpSession getSession()
  {
    return getSession(true);
  }

  protected ByteString getRequestedSessionIdBytes()
  {
    // An id taken from the URI by parseRequestLine wins; cookies are read only without one, and
    // the last JSESSIONID cookie wins, as the loop does not stop.
    if (requestedSessionId == null)
    {
      Cookie[] all = getCookies();
      if (all != null)
        for (int i = 0; i < all.length; i++)
          if (all[i].getName().equals("JSESSIONID"))
          {
            requestedSessionId = new ByteString(all[i].getValue());
            sessionIdFromCookie = urlRewritingDisabled = true;
          }
    }
    return requestedSessionId;
  }

  public String getRequestedSessionId()
  {
    ByteString id = getRequestedSessionIdBytes();
    return id == null ? null : id.toString();
  }

  public boolean isRequestedSessionIdValid()
  {
    ByteString id = getRequestedSessionIdBytes();
    if (id == null || application == null)
      return false;
    synchronized (application.sessions)
    {
      return application.sessions.get(id) != null;
    }
  }

  public boolean isRequestedSessionIdFromCookie()
  {
    // Called first so that sessionIdFromCookie is filled in before it is read.
    getRequestedSessionIdBytes();
    return sessionIdFromCookie;
  }

  public boolean isRequestedSessionIdFromURL()
  {
    return getRequestedSessionIdBytes() != null && !sessionIdFromCookie;
  }

  public boolean isRequestedSessionIdFromUrl()
  {
    return isRequestedSessionIdFromURL();
  }

  /**
   * The text of a 404 for the request.
   */
  public static String buildNotFoundMessage(DorbevelHttpServletRequest request)
  {
    // The URI is HTML-escaped because it is written into the page.
    return "Resource " + DorbevelHttpServletResponse.escapeHtml(request.getRequestURI()) + " not found on this server";
  }

  public String toString()
  {
    return method + " " + getRequestURI();
  }
}
