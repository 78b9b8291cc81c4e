package com.dorbevel;

import com.dorbevel.server.http.HttpDateFormat;
import com.dorbevel.server.loadbalancer.LoadBalancer;
import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Relays HTTP between one client socket and a backend socket, one request and its response at a
 * time, on a pooled thread. Bytes read past the current message stay in requestBuffer or
 * responseBuffer with their lengths, so pipelined data carries over to the next round.
 */
public class HttpProxyHandler
  implements Runnable
{
  static final ByteString contentLengthHeader = new ByteString("content-length:");
  static final ByteString transferEncodingHeader = new ByteString("transfer-encoding:");
  static final ByteString connectionHeader = new ByteString("connection:");
  static final ByteString chunkedValue = new ByteString("Chunked");
  static final ByteString closeValue = new ByteString("Close");

  /**
   * The header block is left open. readRequest appends the current date header and the closing
   * CRLF before sending it.
   */
  static final byte[] continueResponse = "HTTP/1.1 100 Continue\r\nServer: Orion/2.0.7\r\n".getBytes();
  public LoadBalancer balancer;

  public BackendServer lastResponse;

  public byte[] requestBuffer;

  public byte[] responseBuffer;

  public InputStream clientInput;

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
   * Resets per-connection state so a released handler can be reused. The buffers are kept.
   */
  public void start(Socket s)
    throws IOException
  {
    this.clientSocket = s;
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

    // The read timeout is getPort() seconds converted to milliseconds, e.g. 30 gives 30000.
    s.setSoTimeout(this.balancer.getPort() * 1000);

    balancer.getThreadPool().launch(this);
  }

  protected void onRequestLine(byte[] paramArrayOfByte, int paramInt)
    throws IOException
  {
  }

  /**
   * The stream getters cache on first use. start() clears the cache so each connection fetches its
   * own streams.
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
   * Alternates request and response until either side reports that the connection can't carry
   * another exchange. It always ends by closing both sockets and handing the handler back to the
   * balancer.
   */
  public void run()
  {
    try
    {
      while (((readRequest()) && (relayResponse()))) ;
    }
    catch (IOException localIOException)
    {
    }
    catch (InterruptedException localInterruptedException)
    {
      // An interrupt while waiting for a backend is answered with 503.
      try
      {
        getClientOutput().write("HTTP/1.1 503 Service Unavailable\r\n\r\n".getBytes());
        getClientOutput().close();
      }
      catch (IOException localIOException1)
      {
      }
    }
    try
    {
      // Comparing by reference works because parseMethod returns literals for these methods. The
      // unread body is drained to EOF before closing, since closing a socket with unread input can
      // make TCP reset the connection and drop what was already written.
      if ((this.method == "POST") || (this.method == "PUT"))
      {
        this.clientSocket.shutdownOutput();
        InputStream localInputStream1 = getClientInput();
        while (true)
        {
          int i = localInputStream1.read(this.requestBuffer, 0, 2);
          if (i < 0) {
            break;
          }
        }
      }
    }
    catch (IOException localIOException2)
    {
    }
    try
    {
      this.clientSocket.close();
    }
    catch (IOException localIOException3)
    {
    }
    try
    {
      if (this.serverSocket != null)
        this.serverSocket.close();
    }
    catch (IOException localIOException4)
    {
    }
    // Must stay last, because after this call the handler may be started on another socket.
    this.balancer.releaseHttpHandler(this);
  }

  /**
   * Relays one response. Returns true only if the connection may be reused; it returns false on
   * EOF before the headers, on Connection: close, on an inactive balancer, or on a body ended by
   * close. The finally block stores the count of leftover backend bytes.
   */
  public boolean relayResponse()
    throws IOException
  {
    int i = 0;
    byte[] arrayOfByte1 = this.responseBuffer;
    InputStream localInputStream = getServerInput();
    OutputStream localOutputStream = getClientOutput();
    int j = this.responseBufferLength;
    try
    {
      // k is the end of the header block, or negative until the whole block is buffered.
      int k = j == 0 ? -1 : StreamRelay.findHeaderEnd(arrayOfByte1, 0, j);
      headers: while (true)
      {
        if (k >= 0)
        {
          onRequestLine(arrayOfByte1, k);
          // A session id found in the response is registered against lastResponse.
          ByteString localObject1 = StreamRelay.findSessionIdInHeaders(arrayOfByte1, 0, k);
          if (localObject1 != null)
            this.balancer.core.bindSession(localObject1, this.lastResponse);
          ByteString localByteString = findHeader(arrayOfByte1, 0, k, contentLengthHeader);
          int i1 = 0;
          ByteString localObject5 = findHeader(arrayOfByte1, 0, k, connectionHeader);
          if ((localObject5 != null) && (localObject5.equalsIgnoreCase(closeValue)))
            i1 = 1;
          if (i1 != 0)
          {
            i = 1;
          }
          else if (!this.balancer.isActive())
          {
            // The backend's Connection value is rewritten to Close. The header end k moves back by
            // the amount the buffer shrank, e.g. 5 bytes for keep-alive.
            if (localObject5 != null)
            {
              int i3 = j;
              j = replaceConnectionHeader(arrayOfByte1, 0, j, localObject5);

              k -= i3 - j;
              localByteString = findHeader(arrayOfByte1, 0, k, contentLengthHeader);
            }
            i = 1;
          }
          ByteString localObject7 = findHeader(arrayOfByte1, 0, k, transferEncodingHeader);
          boolean bool1 = true;
          // Chunked encoding is handled before Content-Length and takes precedence over it.
          if ((localObject7 != null) && (localObject7.equalsIgnoreCase(chunkedValue)))
          {
            // The headers go out first, and the rest is shifted to the front so chunk parsing
            // starts at offset 0.
            localOutputStream.write(arrayOfByte1, 0, k);
            if (k < j)
            {
              System.arraycopy(arrayOfByte1, k, arrayOfByte1, 0, j - k);
              j -= k;
            }
            else
            {
              j = 0;
            }
            while (true)
            {
              // wait until a complete chunk-size line is buffered
              while (!isChunkSizeLine(arrayOfByte1, 0, j, bool1))
              {
                int i3 = localInputStream.read(arrayOfByte1, j, arrayOfByte1.length - j);
                if (i3 < 0)
                  throw new IOException("abrupt end");
                j += i3;
              }
              // After the first chunk, the buffer starts with the CRLF that ended the previous
              // chunk's data, so parsing skips those two bytes.
              int i4 = 0;
              if (!bool1)
                i4 += 2;
              int i5 = 0;
              while (true)
              {
                if ((arrayOfByte1[i4] >= 48) && (arrayOfByte1[i4] <= 57))
                {
                  // This is checked before each shift: 0x7FFFFFF * 16 + 15 is 0x7FFFFFFF, the
                  // largest int, so any larger value would overflow.
                  if (i5 > 0x7FFFFFF)
                    throw new IOException("invalid chunk size");
                  i5 = i5 * 16 + (arrayOfByte1[i4] - 48);
                }
                else if ((arrayOfByte1[i4] >= 97) && (arrayOfByte1[i4] <= 102))
                {
                  if (i5 > 0x7FFFFFF)
                    throw new IOException("invalid chunk size");
                  i5 = i5 * 16 + (arrayOfByte1[i4] - 97 + 10);
                }
                else
                {
                  if ((arrayOfByte1[i4] < 65) || (arrayOfByte1[i4] > 70))
                    break;
                  if (i5 > 0x7FFFFFF)
                    throw new IOException("invalid chunk size");
                  i5 = i5 * 16 + (arrayOfByte1[i4] - 65 + 10);
                }
                i4++;
              }
              // The size is taken to be followed directly by CRLF, e.g. "1a\r\n" gives i5 = 26 and
              // i4 = 4.
              i4 += 2;
              if (i5 == 0)
              {
                // last chunk: forward it together with the closing CRLF
                i4 += 2;
                while (j < i4)
                {
                  int i7 = localInputStream.read(arrayOfByte1, j, arrayOfByte1.length - j);
                  if (i7 < 0)
                    throw new IOException("premature end");
                  j += i7;
                }
                localOutputStream.write(arrayOfByte1, 0, i4);
                if (i4 < j)
                {
                  System.arraycopy(arrayOfByte1, i4, arrayOfByte1, 0, j - i4);
                  j -= i4;
                }
                else
                {
                  j = 0;
                }
                localOutputStream.flush();
                break headers;
              }
              localOutputStream.write(arrayOfByte1, 0, i4);
              if (i4 < j)
              {
                System.arraycopy(arrayOfByte1, i4, arrayOfByte1, 0, j - i4);
                j -= i4;
              }
              else
              {
                j = 0;
              }
              int i6 = 0;
              int i8 = 0;
              // Sends exactly i5 data bytes, using buffered bytes first and refilling the whole
              // buffer when they run out. i6 is the read position and i8 the count sent. Bytes
              // past the chunk stay for the next size line.
              while (i8 < i5)
              {
                int i7 = j - i6;
                if (i7 > i5 - i8)
                  i7 = i5 - i8;
                if (i7 > 0)
                  localOutputStream.write(arrayOfByte1, i6, i7);
                i6 += i7;
                i8 += i7;
                if (i6 < j)
                  continue;
                j = localInputStream.read(arrayOfByte1, 0, arrayOfByte1.length);
                i6 = 0;
                if (j < 0)
                  throw new IOException("abrupt end");
              }
              if (i6 < j)
              {
                System.arraycopy(arrayOfByte1, i6, arrayOfByte1, 0, j - i6);
                j -= i6;
              }
              bool1 = false;
            }
          }
          if (localByteString != null)
          {
            int i4 = localByteString.parseInt();
            if (i4 < 0)
              throw new IOException("invalid content length");
            int i5 = j - k;
            // The whole body is already buffered, e.g. k = 200, a length of 50 and j = 300 writes
            // 250 bytes and keeps 50.
            if (i5 >= i4)
            {
              int i6 = i4;
              localOutputStream.write(arrayOfByte1, 0, k + i6);
              localOutputStream.flush();
              if (k + i6 < j)
              {
                System.arraycopy(arrayOfByte1, k + i6, arrayOfByte1, 0, j - (k + i6));
                j -= k + i6;
                break;
              }
              j = 0;
              break;
            }

            localOutputStream.write(arrayOfByte1, 0, j);
            j = 0;
            // Reads at most the remaining count, so bytes of a following response are never
            // consumed here.
            while (i5 < i4)
            {
              int i7 = i4 - i5;
              if (i7 > arrayOfByte1.length)
                i7 = arrayOfByte1.length;
              int i3 = localInputStream.read(arrayOfByte1, 0, i7);
              if (i3 < 0)
                throw new IOException("abrupt stream end");
              localOutputStream.write(arrayOfByte1, 0, i3);
              i5 += i3;
            }
            localOutputStream.flush();
            j = 0;
            break;
          }
          // Reads the status code that follows the status line's first 9 bytes.
          int i4 = parseContentLength(arrayOfByte1, 0, k);
          if (i4 == 100)
          {
            // swallow the interim response and relay the one that follows it
            if (k < j)
            {
              System.arraycopy(arrayOfByte1, k, this.responseBuffer, 0, j - k);
              j -= k;
            }
            else
            {
              j = 0;
            }
            this.responseBufferLength = j;
            // The recursive call works on responseBuffer and responseBufferLength, so both are set
            // before it.
            boolean bool2 = relayResponse();
            j = this.responseBufferLength;
            return bool2;
          }
          // A bodyless response ends at its header block, and anything after that belongs to the
          // next response.
          if (!hasResponseBody(this.method, i4))
          {
            localOutputStream.write(arrayOfByte1, 0, k);
            localOutputStream.flush();
            if (j != k)
            {
              System.arraycopy(arrayOfByte1, k, arrayOfByte1, 0, j - k);
              j -= k;
            }
            else
            {
              j = 0;
            }
            break;
          }
          // no length information: relay until the server closes the connection
          localOutputStream.write(arrayOfByte1, 0, j);
          while ((j = localInputStream.read(arrayOfByte1, 0, arrayOfByte1.length)) >= 0)
            localOutputStream.write(arrayOfByte1, 0, j);
          j = 0;
          return false;
        }
        // The headers are incomplete, so more data is appended after what is already buffered.
        int m = j;
        j = localInputStream.read(arrayOfByte1, m, arrayOfByte1.length - m);
        if (j < 0)
          return false;
        j += m;

        k = StreamRelay.findHeaderEnd(arrayOfByte1, 0, j);
        // The buffer doubles while fewer than 2024 bytes remain free, up to 65536. A header block
        // that still doesn't fit gets a 500 and ends the connection.
        if ((k < 0) && (j > arrayOfByte1.length - 2024))
        {
          if (arrayOfByte1.length >= 65536)
          {
            localOutputStream.write("HTTP/1.1 500 Misconfigured Server\r\n\r\n".getBytes());
            localOutputStream.close();
            return false;
          }
          byte[] arrayOfByte3 = new byte[arrayOfByte1.length * 2];
          System.arraycopy(arrayOfByte1, 0, arrayOfByte3, 0, arrayOfByte1.length);
          arrayOfByte1 = arrayOfByte3;
          this.responseBuffer = arrayOfByte3;
        }
      }
      return i == 0;
    }
    finally
    {
      this.responseBufferLength = j;
    }
  }

  /**
   * Reads one request header block and forwards it, plus any Content-Length body, to the backend.
   * Bytes past the body are kept for the next call. Returns false when the client closes before a
   * complete header block or the block exceeds the size limit.
   */
  public boolean readRequest()
    throws IOException, InterruptedException
  {
    this.method = null;
    byte[] arrayOfByte = this.requestBuffer;
    InputStream localInputStream = getClientInput();

    boolean bool1 = false;
    int i = this.requestBufferLength;
    try
    {
      int j = i == 0 ? -1 : StreamRelay.findHeaderEnd(arrayOfByte, 0, i);
      while (j < 0)
      {
        int k = i;
        i = localInputStream.read(arrayOfByte, k, arrayOfByte.length - k);
        if (i < 0)
        {
          getClientOutput().write("HTTP/1.1 400 Bad Request\r\n\r\n".getBytes());
          getClientOutput().close();
          return false;
        }
        i += k;
        j = StreamRelay.findHeaderEnd(arrayOfByte, 0, i);
        if (j > 0)
          break;
        // Uses the same growth rule as responses, but capped at 32768 bytes with a 413 reply.
        if (i > arrayOfByte.length - 2024)
        {
          if (arrayOfByte.length >= 32768)
          {
            getClientOutput().write("HTTP/1.1 413 Request Entity Too Large\r\n\r\n".getBytes());
            getClientOutput().close();
            return false;
          }
          byte[] arrayOfByte2 = new byte[arrayOfByte.length * 2];
          System.arraycopy(arrayOfByte, 0, arrayOfByte2, 0, arrayOfByte.length);
          arrayOfByte = arrayOfByte2;
        }
      }
      this.method = parseMethod(arrayOfByte, 0, j);

      // An HTTP/1.1 POST gets an immediate 100 Continue, built from continueResponse, the current
      // date header and a closing CRLF.
      if ((this.method == "POST") && (parseHttpMinorVersion(arrayOfByte, 0, j) >= 11))
      {
        byte[] localObject1 = HttpDateFormat.getDateHeader();
        byte[] localObject2 = new byte[continueResponse.length + localObject1.length + 2];
        System.arraycopy(continueResponse, 0, localObject2, 0, continueResponse.length);
        System.arraycopy(localObject1, 0, localObject2, continueResponse.length, localObject1.length);
        localObject2[(localObject2.length - 2)] = 13;
        localObject2[(localObject2.length - 1)] = 10;
        getClientOutput().write(localObject2);
        getClientOutput().flush();
      }
      ByteString localObject1 = findHeader(arrayOfByte, 0, j, contentLengthHeader);
      // The backend is chosen once per client connection, using any session id in the request, and
      // reused for later requests.
      if (this.serverSocket == null)
      {
        Object localObject2 = StreamRelay.findSessionIdInHeaders(arrayOfByte, 0, i);
        this.serverSocket = this.balancer.acquireSocket(null, this.clientSocket.getInetAddress(), (ByteString)localObject2, this);
      }
      Object localObject2 = getServerOutput();
      ((OutputStream)localObject2).write(arrayOfByte, 0, j);
      // k tracks how much of the buffer has been consumed, and it returns to 0 each time the
      // buffer is refilled for the body.
      int k = j;
      if (localObject1 != null)
      {
        j = localObject1.parseInt();
        if (j < 0)
          throw new IOException("Invalid content length");
        if (j > 0)
        {
          int m = 0;
          while (m < j)
          {
            int n = i - k;
            if (n >= j - m)
            {
              ((OutputStream)localObject2).write(arrayOfByte, k, j - m);
              k += j - m;
              m += j - m;
            }
            else
            {
              ((OutputStream)localObject2).write(arrayOfByte, k, n);
              m += n;
              k = 0;
              i = localInputStream.read(arrayOfByte, 0, arrayOfByte.length);
              if (i < 0) {
                throw new IOException("Premature client post end");
              }

            }

          }

        }

      }

      // Leftover bytes are the start of a pipelined next request and are moved to the front.
      if ((k != 0) && (k < i))
      {
        System.arraycopy(arrayOfByte, k, arrayOfByte, 0, i - k);
        i -= k;
      }
      else
      {
        i = 0;
      }
      ((OutputStream)localObject2).flush();
      bool1 = true;
    }
    finally {
      // The possibly grown buffer is kept for the next call.
      this.requestBuffer = arrayOfByte;
      this.requestBufferLength = i;
    }
    return bool1;
  }

  private final void allocateBuffers()
  {
    this.requestBuffer = new byte[4096];
    this.responseBuffer = new byte[4096];
  }

  public HttpProxyHandler(LoadBalancer paramLoadBalancer)
  {
    allocateBuffers();
    this.balancer = paramLoadBalancer;
  }

  /**
   * GET, POST, PUT and DELETE are recognized by prefix, and only when more than 6 bytes are
   * present. They come back as literals that callers compare by reference. Any other method
   * returns its first token as a new String.
   */
  public static String parseMethod(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    if (paramInt2 > paramInt1 + 6)
    {
      if ((paramArrayOfByte[paramInt1] == 71) && (paramArrayOfByte[(paramInt1 + 1)] == 69) && (paramArrayOfByte[(paramInt1 + 2)] == 84))
        return "GET";
      if ((paramArrayOfByte[paramInt1] == 80) && (paramArrayOfByte[(paramInt1 + 1)] == 79) && (paramArrayOfByte[(paramInt1 + 2)] == 83) && (paramArrayOfByte[(paramInt1 + 3)] == 84))
        return "POST";
      if ((paramArrayOfByte[paramInt1] == 80) && (paramArrayOfByte[(paramInt1 + 1)] == 85) && (paramArrayOfByte[(paramInt1 + 2)] == 84))
        return "PUT";
      if ((paramArrayOfByte[paramInt1] == 68) && (paramArrayOfByte[(paramInt1 + 1)] == 69) && (paramArrayOfByte[(paramInt1 + 2)] == 76) && (paramArrayOfByte[(paramInt1 + 3)] == 69) && (paramArrayOfByte[(paramInt1 + 4)] == 84) && (paramArrayOfByte[(paramInt1 + 5)] == 69))
      {
        return "DELETE";
      }

    }

    int i = paramInt1;
    while ((i < paramInt2) && (paramArrayOfByte[i] != 32) && (paramArrayOfByte[i] != 13) && (paramArrayOfByte[i] != 10))
      i++;
    return new String(paramArrayOfByte, paramInt1, i - paramInt1);
  }

  /**
   * Returns the value of the first header whose name begins right after a CRLF, so the first line
   * never matches. The name must be lowercase, because equalsIgnoreCase folds only the buffer's
   * byte. The value skips leading spaces and runs to the next CR, and the result is null when the
   * header is absent.
   */
  public static ByteString findHeader(byte[] paramArrayOfByte, int paramInt1, int paramInt2, ByteString paramByteString)
  {
    byte b = paramByteString.data[paramByteString.offset];

    while (paramInt1 < paramInt2)
    {
      if ((paramArrayOfByte[paramInt1++] == 13) && (paramInt1 < paramInt2 - 3) && (paramArrayOfByte[paramInt1++] == 10) && (equalsIgnoreCase(b, paramArrayOfByte[paramInt1])))
      {
        int j;
        for (j = 0; 
          j < paramByteString.length; j++)
          if ((paramInt1 >= paramInt2) || (!equalsIgnoreCase(paramByteString.data[(paramByteString.offset + j)], paramArrayOfByte[(paramInt1++)])))
            break;
        if (j == paramByteString.length)
        {
          while ((paramInt1 < paramInt2) && (paramArrayOfByte[paramInt1] == 32))
            paramInt1++;
          int i = paramInt1;
          while ((paramInt1 < paramInt2) && (paramArrayOfByte[paramInt1] != 13))
            paramInt1++;
          return new ByteString(paramArrayOfByte, i, paramInt1 - i);
        }
      }
    }
    return null;
  }

  /**
   * True once a chunk-size line is complete: at least one hex digit plus two more bytes, e.g.
   * "1a\r\n" needs end >= 4. When the flag is false, the previous chunk's trailing CRLF is counted
   * first.
   */
  public static boolean isChunkSizeLine(byte[] paramArrayOfByte, int paramInt1, int paramInt2, boolean paramBoolean)
  {
    if (!paramBoolean)
    {
      paramInt1 += 2;
      if (paramInt1 >= paramInt2)
        return false;
    }
    boolean bool = false;
    while ((paramInt1 < paramInt2) && (((paramArrayOfByte[paramInt1] >= 48) && (paramArrayOfByte[paramInt1] <= 57)) || ((paramArrayOfByte[paramInt1] >= 97) && (paramArrayOfByte[paramInt1] <= 102)) || ((paramArrayOfByte[paramInt1] >= 65) && (paramArrayOfByte[paramInt1] <= 70))))
    {
      paramInt1++;
      bool = true;
    }

    paramInt1 += 2;
    return (bool) && (paramInt1 <= paramInt2);
  }

  /**
   * Returns the digits after the first 9 bytes, e.g. 200 for "HTTP/1.1 200 OK". The result is 0
   * when no digits follow.
   */
  public static int parseContentLength(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    int i = 0;
    for (paramInt1 += 9; (paramInt1 < paramInt2) && (paramArrayOfByte[paramInt1] >= 48) && (paramArrayOfByte[paramInt1] <= 57); paramInt1++)
      i = i * 10 + paramArrayOfByte[paramInt1] - 48;
    return i;
  }

  /**
   * Shifts the rest of the buffer by the length difference, writes Close over the value and
   * returns the new length. For example, keep-alive (10 bytes) shortens it by 5.
   */
  public static int replaceConnectionHeader(byte[] paramArrayOfByte, int paramInt1, int paramInt2, ByteString paramByteString)
  {
    if (paramByteString == null)
      return paramInt2;
    int i = paramByteString.length - closeValue.length;
    System.arraycopy(paramArrayOfByte, paramByteString.offset + paramByteString.length, paramArrayOfByte, paramByteString.offset + closeValue.length, paramInt2 - (paramByteString.offset + paramByteString.length));
    System.arraycopy(closeValue.data, closeValue.offset, paramArrayOfByte, paramByteString.offset, closeValue.length);
    int j = paramInt2 - i;
    return j;
  }

  /**
   * Responses with a 1xx, 204 or 304 status carry no body.
   */
  public static boolean hasResponseBody(String paramString, int paramInt)
  {
    return (!"HEAD".equals(paramString)) && (paramInt != 304) && (paramInt != 204) && ((paramInt < 100) || (paramInt >= 200));
  }

  /**
   * Reads the digits three bytes and one byte before the end of the first line, e.g. "HTTP/1.1"
   * gives 11 and "HTTP/1.0" gives 10. A line under 3 bytes counts as 10.
   */
  public static int parseHttpMinorVersion(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    int i = paramInt1;
    while ((i < paramInt2) && (paramArrayOfByte[i] != 13) && (paramArrayOfByte[i] != 10))
      i++;
    if (i < paramInt1 + 3)
      return 10;
    return (paramArrayOfByte[(i - 3)] - 48) * 10 + (paramArrayOfByte[(i - 1)] - 48);
  }

  /**
   * The check is asymmetric. It is true when the bytes are equal, or when b is an uppercase ASCII
   * letter and a is its lowercase form, so a must be the lowercase pattern byte.
   */
  public static boolean equalsIgnoreCase(byte paramByte1, byte paramByte2)
  {
    return (paramByte1 == paramByte2) || ((paramByte2 >= 65) && (paramByte2 <= 90) && (paramByte1 == paramByte2 + 32));
  }
}
