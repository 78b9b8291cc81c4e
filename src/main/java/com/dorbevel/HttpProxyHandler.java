/*
 * Relays HTTP/1.x traffic between one client socket and a backend socket chosen by the
 * LoadBalancer, one request and one response at a time. start resets the per-connection state and
 * hands the handler to the balancer's thread pool. Its run loop then alternates readRequest and
 * relayResponse while the connection stays reusable. Both directions work on raw byte buffers.
 * Bytes left over after a message are shifted to the front of the buffer, and their count is kept
 * in requestBufferLength or responseBufferLength so the next call resumes from them. When run ends
 * it closes both sockets and returns the handler to the balancer.
 */
package com.dorbevel;

import com.dorbevel.server.http.HttpDateFormat;
import com.dorbevel.server.loadbalancer.LoadBalancer;
import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.servlet.http.HttpServletResponse;

public class HttpProxyHandler
  implements Runnable
{
  /**
   * Header names are lowercase and include the colon, because findHeader matches them with
   * equalsIgnoreCase, which only folds buffer bytes down to lowercase.
   */
  static final ByteString contentLengthHeader = new ByteString("content-length:");
  static final ByteString transferEncodingHeader = new ByteString("transfer-encoding:");
  static final ByteString connectionHeader = new ByteString("connection:");
  static final ByteString chunkedValue = new ByteString("Chunked");
  static final ByteString closeValue = new ByteString("Close");

  /**
   * Start of the interim 100 Continue reply; readRequest appends the current Date header and a
   * final CRLF before sending it.
   */
  static final byte[] continueResponse = "HTTP/1.1 100 Continue\r\nServer: Orion/2.0.7\r\n".getBytes();
  public LoadBalancer balancer;

  /**
   * Backend for this connection; relayResponse binds every session id it finds in response headers
   * to it.
   */
  public BackendServer lastResponse;

  /**
   * Starts at 4096 bytes. readRequest doubles it while headers are incomplete, up to 32768 bytes.
   */
  public byte[] requestBuffer;

  /**
   * Starts at 4096 bytes. relayResponse doubles it while headers are incomplete, up to 65536
   * bytes.
   */
  public byte[] responseBuffer;

  public InputStream clientInput;

  /**
   * Counts of valid bytes at the front of each buffer that were left from the previous exchange,
   * such as a pipelined request.
   */
  int requestBufferLength;
  int responseBufferLength;

  public InputStream serverInput;

  public OutputStream clientOutput;
  public Socket clientSocket;
  public OutputStream serverOutput;
  public Socket serverSocket;
  public String method;
  public boolean closed;

  /**
   * Handlers are reused after releaseHttpHandler, so this clears the sockets, cached streams,
   * counts and method from the last connection before the handler is launched.
   */
  public void start(Socket socket)
    throws IOException
  {
    this.clientSocket = socket;
    this.serverSocket = null;
    this.closed = false;
    this.lastResponse = null;
    this.requestBufferLength = 0;
    this.responseBufferLength = 0;
    this.clientInput = null;
    this.serverInput = null;
    this.clientOutput = null;
    this.serverOutput = null;
    this.method = null;

    // setSoTimeout takes milliseconds, so the value from getPort is used as a number of seconds.
    socket.setSoTimeout(this.balancer.getPort() * 1000);

    balancer.getThreadPool().launch(this);
  }

  /**
   * Hook called by relayResponse with the response buffer and its header end before any header is
   * inspected; it does nothing here so that subclasses can override it.
   */
  protected void onRequestLine(byte[] buffer, int headerEnd)
    throws IOException
  {
  }

  /**
   * The stream getters create their stream on first use and then cache it. The server getters need
   * serverSocket, which readRequest sets before it first uses them.
   */
  public InputStream getClientInput()
    throws IOException
  {
    if (this.clientInput == null)
      this.clientInput = this.clientSocket.getInputStream();
    return this.clientInput;
  }

  public InputStream getServerInput()
    throws IOException
  {
    if (this.serverInput == null)
      this.serverInput = this.serverSocket.getInputStream();
    return this.serverInput;
  }

  public OutputStream getClientOutput()
    throws IOException
  {
    if (this.clientOutput == null)
      this.clientOutput = this.clientSocket.getOutputStream();
    return this.clientOutput;
  }

  public OutputStream getServerOutput()
    throws IOException
  {
    if (this.serverOutput == null)
      this.serverOutput = this.serverSocket.getOutputStream();
    return this.serverOutput;
  }

  /**
   * Loops while each request is forwarded and each response leaves the connection reusable. An
   * IOException ends the connection silently. An InterruptedException, which can come from
   * acquiring a backend in readRequest, sends the client a 503 instead.
   */
  public void run()
  {
    try
    {
      while (((readRequest()) && (relayResponse()))) ;
    }
    catch (IOException ignored)
    {
    }
    catch (InterruptedException interrupted)
    {
      try
      {
        getClientOutput().write("HTTP/1.1 503 Service Unavailable\r\n\r\n".getBytes());
        getClientOutput().close();
      }
      catch (IOException ignored)
      {
      }
    }
    try
    {
      // The == check works because parseMethod returns the string literals "POST" and "PUT". For
      // these methods the client side is half-closed and the client's remaining input is read
      // until end of stream, two bytes at a time into requestBuffer, before the socket is closed.
      if ((this.method == "POST") || (this.method == "PUT"))
      {
        this.clientSocket.shutdownOutput();
        InputStream clientIn = getClientInput();
        while (true)
        {
          int i = clientIn.read(this.requestBuffer, 0, 2);
          if (i < 0) {
            break;
          }
        }
      }
    }
    catch (IOException ignored)
    {
    }
    try
    {
      this.clientSocket.close();
    }
    catch (IOException ignored)
    {
    }
    try
    {
      if (this.serverSocket != null)
        this.serverSocket.close();
    }
    catch (IOException ignored)
    {
    }
    // The handler is released only after both sockets have been closed, so it can be started
    // again.
    this.balancer.releaseHttpHandler(this);
  }

  /**
   * Forwards one backend response and returns true if the connection may carry another request. It
   * buffers until the header block is complete, then picks the body framing. The choices are
   * chunked, Content-Length, a skipped 100 Continue, no body, or reading until the server closes.
   */
  public boolean relayResponse()
    throws IOException
  {
    // Set when the backend sent Connection: Close or the balancer is no longer active; it makes
    // the method return false.
    int closing = 0;
    byte[] buffer = this.responseBuffer;
    InputStream serverIn = getServerInput();
    OutputStream clientOut = getClientOutput();
    int length = this.responseBufferLength;
    try
    {
      // headerEnd is the end of the header block, or negative until the whole block is buffered.
      int headerEnd = length == 0 ? -1 : StreamRelay.findHeaderEnd(buffer, 0, length);
      headers: while (true)
      {
        if (headerEnd >= 0)
        {
          onRequestLine(buffer, headerEnd);
          // Session ids seen in the response headers tie later requests carrying them to the same
          // backend.
          ByteString sessionId = StreamRelay.findSessionIdInHeaders(buffer, 0, headerEnd);
          if (sessionId != null)
            this.balancer.core.bindSession(sessionId, this.lastResponse);
          ByteString contentLength = findHeader(buffer, 0, headerEnd, contentLengthHeader);
          int connectionClose = 0;
          ByteString connection = findHeader(buffer, 0, headerEnd, connectionHeader);
          if ((connection != null) && (connection.equalsIgnoreCase(closeValue)))
            connectionClose = 1;
          if (connectionClose != 0)
          {
            closing = 1;
          }
          else if (!this.balancer.isActive())
          {
            // The backend's Connection value is rewritten to Close. headerEnd moves back by
            // the amount the buffer shrank, e.g. 5 bytes for keep-alive.
            if (connection != null)
            {
              int oldLength = length;
              length = replaceConnectionHeader(buffer, 0, length, connection);

              headerEnd -= oldLength - length;
              // Content-Length is looked up again because the earlier ByteString points into bytes
              // that the rewrite may have shifted.
              contentLength = findHeader(buffer, 0, headerEnd, contentLengthHeader);
            }
            closing = 1;
          }
          ByteString transferEncoding = findHeader(buffer, 0, headerEnd, transferEncodingHeader);
          boolean firstChunk = true;
          // Chunked responses send the header block first, then move the remaining buffered bytes
          // to the front so that the chunk parsing starts at 0.
          if ((transferEncoding != null) && (transferEncoding.equalsIgnoreCase(chunkedValue)))
          {
            clientOut.write(buffer, 0, headerEnd);
            if (headerEnd < length)
            {
              System.arraycopy(buffer, headerEnd, buffer, 0, length - headerEnd);
              length -= headerEnd;
            }
            else
            {
              length = 0;
            }
            while (true)
            {
              // wait until a complete chunk-size line is buffered
              while (!isChunkSizeLine(buffer, 0, length, firstChunk))
              {
                int count = serverIn.read(buffer, length, buffer.length - length);
                if (count < 0)
                  throw new IOException("abrupt end");
                length += count;
              }
              int pos = 0;
              // After the first chunk, the buffer begins with the CRLF that ends the previous
              // chunk's data, and isChunkSizeLine skips the same two bytes.
              if (!firstChunk)
                pos += 2;
              int chunkSize = 0;
              while (true)
              {
                if ((buffer[pos] >= 48) && (buffer[pos] <= 57))
                {
                  // The limit keeps the next shift in range: 0x7FFFFFF * 16 + 15 is exactly
                  // Integer.MAX_VALUE, so any larger value would overflow.
                  if (chunkSize > 0x7FFFFFF)
                    throw new IOException("invalid chunk size");
                  chunkSize = chunkSize * 16 + (buffer[pos] - 48);
                }
                else if ((buffer[pos] >= 97) && (buffer[pos] <= 102))
                {
                  if (chunkSize > 0x7FFFFFF)
                    throw new IOException("invalid chunk size");
                  chunkSize = chunkSize * 16 + (buffer[pos] - 97 + 10);
                }
                else
                {
                  // Any byte that is not a hex digit ends the size.
                  if ((buffer[pos] < 65) || (buffer[pos] > 70))
                    break;
                  if (chunkSize > 0x7FFFFFF)
                    throw new IOException("invalid chunk size");
                  chunkSize = chunkSize * 16 + (buffer[pos] - 65 + 10);
                }
                pos++;
              }
              // The size is taken to be followed directly by CRLF, e.g. "1a\r\n" gives chunkSize = 26 and
              // pos = 4.
              pos += 2;
              if (chunkSize == 0)
              {
                // last chunk: forward it together with the closing CRLF
                pos += 2;
                // For a first chunk "0\r\n\r\n", pos reaches 5. After an earlier chunk,
                // "\r\n0\r\n\r\n" gives 7. The code reads until that many bytes are buffered.
                while (length < pos)
                {
                  int count = serverIn.read(buffer, length, buffer.length - length);
                  if (count < 0)
                    throw new IOException("premature end");
                  length += count;
                }
                clientOut.write(buffer, 0, pos);
                if (pos < length)
                {
                  System.arraycopy(buffer, pos, buffer, 0, length - pos);
                  length -= pos;
                }
                else
                {
                  length = 0;
                }
                clientOut.flush();
                // Leaving the labelled loop skips the Content-Length handling and returns through
                // the closing check; any extra bytes stay buffered for the next response.
                break headers;
              }
              // Forwards the size line, together with the CRLF before it on later chunks, ahead of
              // the chunk data.
              clientOut.write(buffer, 0, pos);
              if (pos < length)
              {
                System.arraycopy(buffer, pos, buffer, 0, length - pos);
                length -= pos;
              }
              else
              {
                length = 0;
              }
              int readPos = 0;
              int sent = 0;
              // Sends exactly chunkSize data bytes, using buffered bytes first and refilling the whole
              // buffer when they run out. readPos is the read position and sent the count sent. Bytes
              // past the chunk stay for the next size line.
              while (sent < chunkSize)
              {
                int toSend = length - readPos;
                if (toSend > chunkSize - sent)
                  toSend = chunkSize - sent;
                if (toSend > 0)
                  clientOut.write(buffer, readPos, toSend);
                readPos += toSend;
                sent += toSend;
                if (readPos < length)
                  continue;
                length = serverIn.read(buffer, 0, buffer.length);
                readPos = 0;
                if (length < 0)
                  throw new IOException("abrupt end");
              }
              // Moves the bytes that follow the chunk data to the front; they start with the CRLF
              // that the next size line check skips.
              if (readPos < length)
              {
                System.arraycopy(buffer, readPos, buffer, 0, length - readPos);
                length -= readPos;
              }
              firstChunk = false;
            }
          }
          // Reached only for responses that are not chunked, because the chunked loop always
          // leaves through break headers or an exception.
          if (contentLength != null)
          {
            int declaredLength = contentLength.parseInt();
            if (declaredLength < 0)
              throw new IOException("invalid content length");
            // Body bytes that arrived together with the headers.
            int buffered = length - headerEnd;
            // The whole body is already buffered, e.g. headerEnd = 200, a Content-Length of 50 and length = 300 writes
            // 250 bytes and keeps 50.
            if (buffered >= declaredLength)
            {
              clientOut.write(buffer, 0, headerEnd + declaredLength);
              clientOut.flush();
              if (headerEnd + declaredLength < length)
              {
                System.arraycopy(buffer, headerEnd + declaredLength, buffer, 0, length - (headerEnd + declaredLength));
                length -= headerEnd + declaredLength;
                break;
              }
              length = 0;
              break;
            }

            // Part of the body has arrived, so everything buffered is sent, and then no more than
            // the remaining declared bytes are read. This keeps any following response in the
            // stream unread.
            clientOut.write(buffer, 0, length);
            length = 0;
            while (buffered < declaredLength)
            {
              int toRead = declaredLength - buffered;
              if (toRead > buffer.length)
                toRead = buffer.length;
              int count = serverIn.read(buffer, 0, toRead);
              if (count < 0)
                throw new IOException("abrupt stream end");
              clientOut.write(buffer, 0, count);
              buffered += count;
            }
            clientOut.flush();
            length = 0;
            break;
          }
          // Status line parsing happens only when there is no Content-Length.
          int status = parseStatusCode(buffer, 0, headerEnd);
          if (status == HttpServletResponse.SC_CONTINUE)
          {
            // swallow the interim response and relay the one that follows it
            if (headerEnd < length)
            {
              System.arraycopy(buffer, headerEnd, this.responseBuffer, 0, length - headerEnd);
              length -= headerEnd;
            }
            else
            {
              length = 0;
            }
            // The leftover count is handed to the nested call through the field and read back
            // afterwards. Otherwise the outer finally would overwrite what the nested call stored.
            this.responseBufferLength = length;
            boolean reusable = relayResponse();
            length = this.responseBufferLength;
            return reusable;
          }
          // HEAD requests and 1xx, 204 and 304 responses carry no body, so only the header block
          // is forwarded.
          if (!hasResponseBody(this.method, status))
          {
            clientOut.write(buffer, 0, headerEnd);
            clientOut.flush();
            if (length != headerEnd)
            {
              System.arraycopy(buffer, headerEnd, buffer, 0, length - headerEnd);
              length -= headerEnd;
            }
            else
            {
              length = 0;
            }
            break;
          }
          // no length information: relay until the server closes the connection
          clientOut.write(buffer, 0, length);
          while ((length = serverIn.read(buffer, 0, buffer.length)) >= 0)
            clientOut.write(buffer, 0, length);
          length = 0;
          // The backend has closed its connection, so this connection cannot be reused.
          return false;
        }
        // Headers are incomplete, so more bytes are appended after those already buffered.
        int filled = length;
        length = serverIn.read(buffer, filled, buffer.length - filled);
        if (length < 0)
          return false;
        length += filled;

        headerEnd = StreamRelay.findHeaderEnd(buffer, 0, length);
        // Once fewer than 2024 bytes are free the buffer doubles: 4096 to 8192, 16384, 32768 and
        // 65536. If the headers are still incomplete at 65536, the client gets a 500 and the
        // connection ends.
        if ((headerEnd < 0) && (length > buffer.length - 2024))
        {
          if (buffer.length >= 65536)
          {
            clientOut.write("HTTP/1.1 500 Misconfigured Server\r\n\r\n".getBytes());
            clientOut.close();
            return false;
          }
          byte[] grown = new byte[buffer.length * 2];
          System.arraycopy(buffer, 0, grown, 0, buffer.length);
          buffer = grown;
          this.responseBuffer = grown;
        }
      }
      return closing == 0;
    }
    finally
    {
      this.responseBufferLength = length;
    }
  }

  /**
   * Reads one request header block from the client and, on first use, acquires a backend socket.
   * It then forwards the headers and any body declared by Content-Length. Requests without that
   * header are forwarded as headers only. It returns false when the client closed the connection
   * or the headers grew too large.
   */
  public boolean readRequest()
    throws IOException, InterruptedException
  {
    this.method = null;
    byte[] buffer = this.requestBuffer;
    InputStream clientIn = getClientInput();

    boolean forwarded = false;
    int length = this.requestBufferLength;
    try
    {
      // j holds the end of the header block, or a negative value while it is incomplete. Later it
      // is reused to hold the body length.
      int j = length == 0 ? -1 : StreamRelay.findHeaderEnd(buffer, 0, length);
      while (j < 0)
      {
        int filled = length;
        // End of stream before a full header block gets a 400 reply, and this includes a client
        // closing an idle connection between requests.
        length = clientIn.read(buffer, filled, buffer.length - filled);
        if (length < 0)
        {
          getClientOutput().write("HTTP/1.1 400 Bad Request\r\n\r\n".getBytes());
          getClientOutput().close();
          return false;
        }
        length += filled;
        j = StreamRelay.findHeaderEnd(buffer, 0, length);
        if (j > 0)
          break;
        // The buffer doubles from 4096 to 8192, 16384 and 32768 bytes. An incomplete header block
        // at 32768 gets a 413. The grown buffer is stored in the field only by the finally block.
        if (length > buffer.length - 2024)
        {
          if (buffer.length >= 32768)
          {
            getClientOutput().write("HTTP/1.1 413 Request Entity Too Large\r\n\r\n".getBytes());
            getClientOutput().close();
            return false;
          }
          byte[] grown = new byte[buffer.length * 2];
          System.arraycopy(buffer, 0, grown, 0, buffer.length);
          buffer = grown;
        }
      }
      this.method = parseMethod(buffer, 0, j);

      // A POST that parses as version 11 or higher, as HTTP/1.1 does, is sent a 100 Continue right
      // away whether or not the client asked for one.
      if ((this.method == "POST") && (parseHttpMinorVersion(buffer, 0, j) >= 11))
      {
        byte[] dateHeader = HttpDateFormat.getDateHeader();
        byte[] continueBytes = new byte[continueResponse.length + dateHeader.length + 2];
        System.arraycopy(continueResponse, 0, continueBytes, 0, continueResponse.length);
        System.arraycopy(dateHeader, 0, continueBytes, continueResponse.length, dateHeader.length);
        continueBytes[(continueBytes.length - 2)] = 13;
        continueBytes[(continueBytes.length - 1)] = 10;
        getClientOutput().write(continueBytes);
        getClientOutput().flush();
      }
      ByteString contentLength = findHeader(buffer, 0, j, contentLengthHeader);
      // The backend is chosen once per connection from the client address and any session id in
      // the buffered bytes. Waiting for it can throw InterruptedException, which run turns into a
      // 503.
      if (this.serverSocket == null)
      {
        ByteString sessionId = StreamRelay.findSessionIdInHeaders(buffer, 0, length);
        this.serverSocket = this.balancer.acquireSocket(null, this.clientSocket.getInetAddress(), sessionId, this);
      }
      OutputStream serverOut = getServerOutput();
      serverOut.write(buffer, 0, j);
      // consumed is how much of the buffer has been sent, and it returns to 0 each time the
      // buffer is refilled for the body.
      int consumed = j;
      if (contentLength != null)
      {
        j = contentLength.parseInt();
        if (j < 0)
          throw new IOException("Invalid content length");
        if (j > 0)
        {
          int sent = 0;
          while (sent < j)
          {
            int available = length - consumed;
            // For example, with a 100-byte body, length = 300 and consumed = 250, the 50 buffered
            // bytes are sent. The buffer is then refilled from 0, and the last 50 bytes are sent
            // on the next pass.
            if (available >= j - sent)
            {
              serverOut.write(buffer, consumed, j - sent);
              consumed += j - sent;
              sent += j - sent;
            }
            else
            {
              serverOut.write(buffer, consumed, available);
              sent += available;
              consumed = 0;
              length = clientIn.read(buffer, 0, buffer.length);
              if (length < 0) {
                throw new IOException("Premature client post end");
              }

            }

          }

        }

      }

      // Bytes after this request, such as the start of a pipelined request, are moved to the front
      // for the next call.
      if ((consumed != 0) && (consumed < length))
      {
        System.arraycopy(buffer, consumed, buffer, 0, length - consumed);
        length -= consumed;
      }
      else
      {
        length = 0;
      }
      serverOut.flush();
      forwarded = true;
    }
    finally {
      // Saving the buffer and count in finally keeps a grown buffer and the leftover bytes even
      // when the method throws or returns early.
      this.requestBuffer = buffer;
      this.requestBufferLength = length;
    }
    return forwarded;
  }

  private final void allocateBuffers()
  {
    this.requestBuffer = new byte[4096];
    this.responseBuffer = new byte[4096];
  }

  public HttpProxyHandler(LoadBalancer balancer)
  {
    allocateBuffers();
    this.balancer = balancer;
  }

  /**
   * GET, POST, PUT and DELETE are matched by their leading letters only, and the method returns
   * the string literals so callers can compare with ==. This fast path needs more than six bytes.
   * Any other method becomes a new String up to the first space, CR or LF.
   */
  public static String parseMethod(byte[] buffer, int offset, int end)
  {
    if (end > offset + 6)
    {
      if ((buffer[offset] == 71) && (buffer[(offset + 1)] == 69) && (buffer[(offset + 2)] == 84))
        return "GET";
      if ((buffer[offset] == 80) && (buffer[(offset + 1)] == 79) && (buffer[(offset + 2)] == 83) && (buffer[(offset + 3)] == 84))
        return "POST";
      if ((buffer[offset] == 80) && (buffer[(offset + 1)] == 85) && (buffer[(offset + 2)] == 84))
        return "PUT";
      if ((buffer[offset] == 68) && (buffer[(offset + 1)] == 69) && (buffer[(offset + 2)] == 76) && (buffer[(offset + 3)] == 69) && (buffer[(offset + 4)] == 84) && (buffer[(offset + 5)] == 69))
      {
        return "DELETE";
      }

    }

    int i = offset;
    while ((i < end) && (buffer[i] != 32) && (buffer[i] != 13) && (buffer[i] != 10))
      i++;
    return new String(buffer, offset, i - offset);
  }

  /**
   * Looks for a CRLF followed by the header name, matched case-insensitively against the lowercase
   * name. It skips spaces and returns the value up to the next CR as a ByteString over the same
   * buffer, or null. The first line of the block is never matched as a header because it has no
   * CRLF before it.
   */
  public static ByteString findHeader(byte[] buffer, int offset, int end, ByteString name)
  {
    byte b = name.data[name.offset];

    while (offset < end)
    {
      if ((buffer[offset++] == 13) && (offset < end - 3) && (buffer[offset++] == 10) && (equalsIgnoreCase(b, buffer[offset])))
      {
        int j;
        for (j = 0; 
          j < name.length; j++)
          if ((offset >= end) || (!equalsIgnoreCase(name.data[(name.offset + j)], buffer[(offset++)])))
            break;
        if (j == name.length)
        {
          while ((offset < end) && (buffer[offset] == 32))
            offset++;
          int valueStart = offset;
          while ((offset < end) && (buffer[offset] != 13))
            offset++;
          return new ByteString(buffer, valueStart, offset - valueStart);
        }
      }
    }
    return null;
  }

  /**
   * True once the buffer holds at least one hex digit followed by two more bytes. On later chunks
   * the two leading CRLF bytes are skipped first. The trailing two bytes are counted but not
   * checked. For example, "1a\r\n" with end 4 gives true.
   */
  public static boolean isChunkSizeLine(byte[] buffer, int offset, int end, boolean firstChunk)
  {
    if (!firstChunk)
    {
      offset += 2;
      if (offset >= end)
        return false;
    }
    boolean hasDigit = false;
    while ((offset < end) && (((buffer[offset] >= 48) && (buffer[offset] <= 57)) || ((buffer[offset] >= 97) && (buffer[offset] <= 102)) || ((buffer[offset] >= 65) && (buffer[offset] <= 70))))
    {
      offset++;
      hasDigit = true;
    }

    offset += 2;
    return (hasDigit) && (offset <= end);
  }

  /**
   * Skips the first 9 bytes, such as "HTTP/1.1 ", and reads decimal digits, so "HTTP/1.1 204 No
   * Content" gives 204. A line with no digits there gives 0.
   */
  public static int parseStatusCode(byte[] buffer, int offset, int end)
  {
    int status = 0;
    for (offset += 9; (offset < end) && (buffer[offset] >= 48) && (buffer[offset] <= 57); offset++)
      status = status * 10 + buffer[offset] - 48;
    return status;
  }

  /**
   * Shifts the rest of the buffer by the length difference, writes Close over the value and
   * returns the new length. For example, keep-alive (10 bytes) shortens it by 5.
   */
  public static int replaceConnectionHeader(byte[] buffer, int offset, int end, ByteString value)
  {
    if (value == null)
      return end;
    int shrink = value.length - closeValue.length;
    // System.arraycopy copies overlapping ranges correctly, so shifting the tail inside the same
    // array is sound.
    System.arraycopy(buffer, value.offset + value.length, buffer, value.offset + closeValue.length, end - (value.offset + value.length));
    System.arraycopy(closeValue.data, closeValue.offset, buffer, value.offset, closeValue.length);
    return end - shrink;
  }

  /**
   * A status of 0 from an unreadable status line counts as having a body.
   */
  public static boolean hasResponseBody(String method, int status)
  {
    return (!"HEAD".equals(method)) && (status != HttpServletResponse.SC_NOT_MODIFIED) && (status != HttpServletResponse.SC_NO_CONTENT) && ((status < 100) || (status >= 200));
  }

  /**
   * Reads the last three bytes of the first line as digit, dot and digit, so "GET / HTTP/1.1"
   * gives 11 and HTTP/1.0 gives 10. A first line shorter than three bytes gives 10.
   */
  public static int parseHttpMinorVersion(byte[] buffer, int offset, int end)
  {
    int i = offset;
    while ((i < end) && (buffer[i] != 13) && (buffer[i] != 10))
      i++;
    if (i < offset + 3)
      return 10;
    return (buffer[(i - 3)] - 48) * 10 + (buffer[(i - 1)] - 48);
  }

  /**
   * The check is asymmetric. It is true when the bytes are equal, or when bufferByte is an uppercase
   * ASCII letter and patternByte is its lowercase form, so patternByte must be lowercase.
   */
  public static boolean equalsIgnoreCase(byte patternByte, byte bufferByte)
  {
    return (patternByte == bufferByte) || ((bufferByte >= 65) && (bufferByte <= 90) && (patternByte == bufferByte + 32));
  }
}
