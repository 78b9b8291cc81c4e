/*
 * Per-connection HTTP relay that reads requests from a client socket, forwards them to a backend
 * socket picked by the load balancer, and copies responses back. run alternates processRequest and
 * processResponse until either returns false or throws, then closes both sockets and returns
 * itself to the balancer. Both directions parse headers in growable byte buffers and keep any
 * bytes read past the current message in inputBuffer/inputLength and pendingBuffer/pendingLength
 * for the next call. Request bodies follow Content-Length; responses are framed by chunked
 * encoding, Content-Length, status code, or backend end of stream. attach resets per-connection
 * state so a released instance can be reused.
 */
package com.dorbevel;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.http.HttpDateFormat;
import com.dorbevel.server.loadbalancer.LoadBalancer;
import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class RequestProcessor implements Runnable {
  /**
   * Header names are lowercase because matchByte accepts a lowercase pattern byte against either
   * case in the buffer.
   */
  static final ByteString contentLengthHeader = new ByteString("content-length:");

  static final ByteString transferEncodingHeader = new ByteString("transfer-encoding:");

  static final ByteString connectionHeader = new ByteString("connection:");

  /**
   * Compared with equalsIgnoreCase, so the capital letter here does not matter for matching.
   */
  static final ByteString chunkedValue = new ByteString("Chunked");

  /**
   * Also written into the buffer by rewriteConnectionHeader as the new Connection value.
   */
  static final ByteString closeValue = new ByteString("Close");

  /**
   * Status line plus Server header with no terminating blank line; processRequest appends the date
   * header and a final CRLF when sending it.
   */
  static final byte[] continueResponse = new StringBuffer()
      .append("HTTP/1.1 100 Continue\r\n" + "Server: ")
      .append(ApplicationServer.serverName)

      .append("\r\n").toString()
      .getBytes();

  public LoadBalancer loadBalancer;

  public Socket clientSocket;

  public Socket serverSocket;

  /**
   * Set to false by attach.
   */
  public boolean finished;

  /**
   * Backend chosen for this connection; processResponse assigns any session cookie seen in a
   * response to it.
   */
  public BackendServer handler;

  /**
   * Bytes from the client not yet forwarded; the first inputLength bytes are valid, and
   * processRequest may replace the array with a larger one.
   */
  public byte[] inputBuffer = new byte[4096];

  int inputLength;

  /**
   * Same role as inputBuffer for backend response bytes, counted by pendingLength.
   */
  public byte[] pendingBuffer = new byte[4096];

  int pendingLength;

  public InputStream clientInput;

  public InputStream serverInput;

  public OutputStream clientOutput;

  public OutputStream serverOutput;

  /**
   * Request method from the last processRequest call; run uses it at shutdown and hasResponseBody
   * uses it for HEAD.
   */
  public String method;

  public InputStream getServerInputStream() throws IOException {
    if (this.serverInput == null) {
      this.serverInput = this.serverSocket.getInputStream();
    }

    return this.serverInput;
  }

  /**
   * Finds header s and returns its value as a view into buffer, or null. Only names that follow a
   * CR LF match, so the first line is never taken for a header. Example: in "GET /
   * HTTP/1.1\r\nContent-Length: 12\r\n\r\n", searching for contentLengthHeader skips the space and
   * returns "12".
   */
  public static ByteString findHeader(
    byte[] buffer,
    int index,
    int headerEnd,
    ByteString s) {
    byte lc = s.data[s.offset];
    for (;index < headerEnd;) {
      if (buffer[index++] != 13) {
        continue;
      }

      // A CR within the last three bytes before headerEnd cannot start a header line, so the
      // search ends.
      if (index >= headerEnd - 3) {
        return null;
      }
      if (buffer[index++] != 10) {
        continue;
      }

      // Cheap first-byte test before comparing the whole name; on mismatch the outer loop resumes
      // from the current index.
      if (!matchByte(lc, buffer[index])) {
        continue;
      }

      int i = 0;
      for (;i < s.length && index < headerEnd;i++) {
        if (matchByte(s.data[s.offset + i], buffer[index++])) {
          continue;
        }

        break;
      }

      if (i != s.length) {
        continue;
      }

      for (;index < headerEnd && buffer[index] == 32;) {
        ++index;
      }
      // The value runs from the first non-space byte to the next CR or headerEnd, so trailing
      // spaces are kept.
      int p = index;
      for (;;) {
        if (index >= headerEnd || buffer[index] == 13) {
          break;
        }

        ++index;
      }

      return new ByteString(buffer, p, index - p);
    }
    return null;
  }

  /**
   * Assumes a status line such as "HTTP/1.1 204 No Content": nine bytes are skipped and the
   * following digits read, giving 204. With no digits there the result is 0.
   */
  public static int parseStatusCode(byte[] buffer, int index, int headerEnd) {
    index += 9;
    int code = 0;
    while (index < headerEnd && buffer[index] >= '0' && buffer[index] <= '9') {
      code = code * 10 + (int) (buffer[index] - '0');
      index++;
    }
    return code;
  }

  public RequestProcessor(LoadBalancer loadBalancer) {
    this.loadBalancer = loadBalancer;
  }

  /**
   * Replaces the value of a found Connection header with "Close" in place and returns the new
   * total length. Bytes after the old value are shifted to sit right after the new value, then
   * "Close" is copied in. Example: a 10-byte "keep-alive" value shifts the rest left by 5 and
   * returns len - 5.
   */
  public static int rewriteConnectionHeader(byte[] buffer, int start, int len,
      ByteString connectionHeader) {
    if (connectionHeader == null) {
      return len;
    } else {
      int s = connectionHeader.length - RequestProcessor.closeValue.length;
      System.arraycopy(buffer, connectionHeader.offset + connectionHeader.length,
          buffer, connectionHeader.offset + RequestProcessor.closeValue.length, len
              - (connectionHeader.offset + connectionHeader.length));
      System.arraycopy(RequestProcessor.closeValue.data,
          RequestProcessor.closeValue.offset, buffer, connectionHeader.offset,
          RequestProcessor.closeValue.length);

      return len - s;
    }
  }

  /**
   * The fast paths compare only the leading letters and return string literals, which
   * processRequest and run then compare by identity; any other method gets a new String up to the
   * first space, CR or LF.
   */
  public static String parseMethod(byte[] buffer, int start, int headerEnd) {

    if (headerEnd > start + 6) {
      if (buffer[start] == 'G' && buffer[start + 1] == 'E' && buffer[start + 2] == 'T')
        return "GET";

      if (buffer[start] == 'P' && buffer[start + 1] == 'O' && buffer[start + 2] == 'S'
          && buffer[start + 3] == 'T')
        return "POST";

      if (buffer[start] == 'P' && buffer[start + 1] == 'U' && buffer[start + 2] == 'T')
        return "PUT";

      if (buffer[start] == 'D' && buffer[start + 1] == 'E' && buffer[start + 2] == 'L'
          && buffer[start + 3] == 'E' && buffer[start + 4] == 'T'
          && buffer[start + 5] == 'E')
        return "DELETE";
    }

    int i = start;
    for (; i < headerEnd;) {
      if (buffer[i] == ' ')
        break;

      if (buffer[i] == '\r')
        break;
      if (buffer[i] == '\n')
        break;

      ++i;

    }

    return new String(buffer, start, i - start);
  }

  /**
   * Reads the version from the last three bytes of the first line, e.g. "GET / HTTP/1.1" takes '1'
   * and '1' and returns 11. A first line under three bytes yields 10.
   */
  public static int parseHttpVersion(byte[] buffer, int start, int headerEnd) {
    int i = start;
    for (; i < headerEnd;) {
      if (buffer[i] == '\r')
        break;

      if (buffer[i] == '\n')
        break;

      ++i;
    }

    if (i < start + 3)
      return 10;

    return ((int) (buffer[i - 3] - '0')) * 10
        + (int) (buffer[i - 1] - '0');
  }

  /**
   * Pattern byte a matches b when equal, or when b is an uppercase letter and a is its lowercase
   * form, e.g. 'c' against 'C'. It is not symmetric.
   */
  public static boolean matchByte(byte a, byte b) {
    return a == b || (b >= 'A' && b <= 'Z' && a == b + ('a' - 'A'));
  }

  /**
   * Reads one request header block, forwards it and any Content-Length body to the backend, and
   * keeps bytes that follow in inputBuffer. Returns false after answering 400 on client end of
   * stream or 413 on oversized headers; the finally block always saves the possibly enlarged
   * buffer and remaining length.
   */
  public boolean processRequest() throws IOException, InterruptedException {
    this.method = null;
    byte[] buffer = this.inputBuffer;
    InputStream is = getClientInputStream();
    int len = this.inputLength;
    try {
      // Bytes left from a previous request may already hold a complete header, so no read happens
      // in that case.
      int headerEnd = len == 0 ? -1 : AbstractStreamRelay.findHeaderEnd(buffer, 0, len);
      while (headerEnd < 0) {
        int prevLen = len;
        len = is.read(buffer, prevLen, buffer.length - prevLen);
        if (len < 0) {
          getClientOutputStream().write(
              "HTTP/1.1 400 Bad Request\r\n\r\n".getBytes());
          getClientOutputStream().close();
          return false;
        }
        len += prevLen;

        headerEnd = AbstractStreamRelay.findHeaderEnd(buffer, 0, len);
        if (headerEnd > 0)
          break;

        // The buffer doubles once fewer than 2024 bytes remain free: 4096, 8192, 16384, then
        // 32768. Past that size a still-unfinished header gets 413.
        if (len > buffer.length - 2024) {
          if (buffer.length >= 32768) {
            getClientOutputStream().write(
                "HTTP/1.1 413 Request Entity Too Large\r\n\r\n".getBytes());

            getClientOutputStream().close();
            return false;
          }
          byte[] newBuffer = new byte[buffer.length * 2];
          System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
          buffer = newBuffer;
        }
      }

      // Parsed from buffer, not inputBuffer, because the loop may have swapped in a larger array.
      this.method = parseMethod(buffer, 0, headerEnd);

      // an HTTP/1.1 POST gets an interim 100 Continue from us
      if (this.method == "POST" && parseHttpVersion(buffer, 0, headerEnd) >= 11) {
        byte[] srvdate = HttpDateFormat.getDateHeader();

        // Two extra bytes are reserved for the CRLF that ends the interim response's header block.
        byte[] resp = new byte[continueResponse.length + srvdate.length + 2];
        System.arraycopy(RequestProcessor.continueResponse, 0, resp, 0,
            continueResponse.length);
        System.arraycopy(srvdate, 0, resp, continueResponse.length,
            srvdate.length);

        resp[resp.length - 2] = '\r';
        resp[resp.length - 1] = '\n';

        getClientOutputStream().write(resp);
        getClientOutputStream().flush();
      }

      ByteString contentLength = findHeader(buffer, 0, headerEnd,
          RequestProcessor.contentLengthHeader);

      // The backend socket is opened once per client connection, chosen using the session cookie
      // of the first request; later requests on the same connection reuse it.
      if (this.serverSocket == null) {
        ByteString sessionCookie = AbstractStreamRelay.findSessionCookie(buffer, 0,
            len);
        this.serverSocket = this.loadBalancer.openBackendSocket(null,
            this.clientSocket.getInetAddress(), sessionCookie, this);
      }

      OutputStream os = getServerOutputStream();

      os.write(buffer, 0, headerEnd);
      int i = headerEnd;

      // Without Content-Length only the header is forwarded, so any body bytes already read stay
      // in the buffer as the start of the next request.
      if (contentLength != null) {
        int postSize = contentLength.parseInt();

        if (postSize > 0) {
          int copied = 0;

          for (; copied < postSize;) {
            int avail = len - i;
            // The rest of the body is already buffered, so only the remaining count is sent and i
            // points just past the body.
            if (avail >= postSize - copied) {
              os.write(buffer, i, postSize - copied);
              i += postSize - copied;
              copied += postSize - copied;
              continue;
            }
            os.write(buffer, i, avail);
            copied += avail;
            // Buffered bytes are used up, so the next read refills the buffer from index 0.
            i = 0;

            len = is.read(buffer, 0, buffer.length);
            if (len < 0) {
              throw new IOException(
                  "Premature client post end");
            }
          }
        }
      }

      // Bytes after the body belong to the next request and are moved to the front; if nothing
      // follows, the saved length becomes 0.
      if (i != 0 && i < len) {
        System.arraycopy(buffer, i, buffer, 0, len - i);
        len -= i;
      } else {
        len = 0;
      }

      os.flush();
      return true;
    } finally {
      this.inputBuffer = buffer;
      this.inputLength = len;
    }
  }

  public static boolean hasResponseBody(String method, int status) {
    if (status >= 100 && status < 200)
      return false;

    // All 1xx (informational), 204 (no content), and 304 (not modified)
    // responses must not include a body.

    // All other responses must include a body, although it MAY be of zero
    // length.

    if ("HEAD".equals(method) || status == 204 || status == 304)
      return false;
    return true;
  }

  /**
   * Relays one response from the backend to the client and returns whether the connection may
   * carry another request. Framing is chosen in order: chunked, then Content-Length, then by
   * status code. A 100 response is dropped by recursing for the final one. Bytes read past the
   * response are kept in pendingBuffer for the next call.
   */
  public boolean processResponse() throws IOException {
    int headerEnd;
    boolean connKeepalive = true;
    byte[] buffer = this.pendingBuffer;
    InputStream is = getServerInputStream();
    OutputStream os = getClientOutputStream();
    int len = this.pendingLength;
    try {
      // Leftover bytes from an earlier response, such as after a dropped 100, may already hold a
      // full header.
      headerEnd = len == 0 ? -1 : AbstractStreamRelay.findHeaderEnd(buffer, 0, len);
      while (headerEnd < 0) {
        int prevLen = len;
        len = is.read(buffer, prevLen, buffer.length - prevLen);
        if (len < 0)
          return false;
        len += prevLen;

        headerEnd = AbstractStreamRelay.findHeaderEnd(buffer, 0, len);

        // Response headers may grow the buffer up to 65536 bytes; beyond that the client gets 500
        // and the connection ends.
        if (headerEnd < 0 && len > buffer.length - 2024) {
          if (buffer.length >= 65536) {
            os.write(
                "HTTP/1.1 500 Misconfigured Server\r\n\r\n"
                    .getBytes());
            os.close();
            return false;
          }

          byte[] newBuffer = new byte[buffer.length * 2];
          System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);

          buffer = newBuffer;
        }
      }

      this.onHeaders(buffer, headerEnd);

      // A session cookie in the response ties that session to this connection's backend so later
      // requests carrying it can be routed there.
      ByteString sessionCookie = AbstractStreamRelay.findSessionCookie(buffer, 0,
          headerEnd);
      if (sessionCookie != null) {
        this.loadBalancer.sessionTable.assign(sessionCookie,
            this.handler);
      }

      ByteString contentLength = findHeader(buffer, 0, headerEnd,
          RequestProcessor.contentLengthHeader);
      {
        ByteString connectionHeader = findHeader(buffer, 0,
            headerEnd, RequestProcessor.connectionHeader);

        boolean close = (connectionHeader != null) && connectionHeader.equalsIgnoreCase(RequestProcessor.closeValue);

        if (close) {
          connKeepalive = false;
        } else if (!this.loadBalancer.supportsKeepAlive()) {
          if (connectionHeader != null) {
            int newLen = rewriteConnectionHeader(buffer, 0, len,
                connectionHeader);
            // The rewrite shifts later bytes, so headerEnd moves by the same length change and
            // Content-Length must be found again at its new offset.
            headerEnd -= (len - newLen);
            len = newLen;
            contentLength = findHeader(buffer, 0, headerEnd,
                RequestProcessor.contentLengthHeader);
          }

          connKeepalive = false;
        }
      }

      // chunked response
      ByteString transferEncoding = findHeader(buffer, 0, headerEnd,
          RequestProcessor.transferEncodingHeader);
      if (transferEncoding != null
          && transferEncoding
              .equalsIgnoreCase(RequestProcessor.chunkedValue)) {

        // Headers go out as is, then the remaining bytes are moved to the front so chunk parsing
        // starts at index 0.
        os.write(buffer, 0, headerEnd);

        if (headerEnd < len) {
          System.arraycopy(buffer, headerEnd, buffer, 0, len - headerEnd);
          len -= headerEnd;
        } else {
          len = 0;
        }
        int pos = 0;
        boolean first = true;

        for (;;) {
          // Reads more data until a complete chunk-size line is buffered; for chunks after the
          // first the check also covers the CRLF that ended the previous data.
          if (isChunkHeader(buffer, pos, len, first)) {
            // This CRLF ends the previous chunk's data and is sent along with the next size line.
            if (!first) {
              pos += 2; // skip \r\n
            }

            first = false;

            int num = 0;
            for (;;) {
              // Checked before each digit so that num * 16 plus one digit cannot pass the int
              // range.
              if (num > 0x7ffffff)
                throw new IOException("invalid chunk size");

              if (buffer[pos] >= '0' && buffer[pos] <= '9')
                num = num * 16 + (int) (buffer[pos] - '0');
              else if (buffer[pos] >= 'a' && buffer[pos] <= 'f')
                num = num * 16 + (int) (buffer[pos] - 'a' + 10);
              else if (buffer[pos] >= 'A' && buffer[pos] <= 'F')
                num = num * 16 + (int) (buffer[pos] - 'A' + 10);
              else
                break;

              ++pos;
            }
            // Assumes the size digits are followed directly by CRLF.
            pos = pos + 2; // skip \r\n

            if (num == 0) {
              // Zero size is the last chunk; the following CRLF ends the body, and reading
              // continues until those bytes are buffered.
              pos = pos + 2; // take the final \r\n too

              for (; len < pos;) {
                int read = is.read(buffer, len, buffer.length - len);
                if (read < 0)
                  throw new IOException("premature end");

                len += read;
              }

              // Sends the final size line and terminator; any bytes after them stay as the start
              // of the next response.
              os.write(buffer, 0, pos);

              if (pos < len) {
                System.arraycopy(buffer, pos, buffer, 0, len - pos);
                len -= pos;
              } else {
                len = 0;
              }
              pos = 0;

              os.flush();
              os.flush();
              break;
            }

            // not the last chunk: pass its header and data through
            os.write(buffer, 0, pos);

            // The size line was already sent, so its bytes are dropped and chunk data starts at
            // index 0.
            if (pos < len) {
              System.arraycopy(buffer, pos, buffer, 0, len - pos);
              len -= pos;
            } else {
              len = 0;
            }
            pos = 0;

            int writeMax;
            int counter = 0;
            for (; counter < num;) {
              // Sends the smaller of the bytes buffered and the bytes left in this chunk. Example:
              // 300 buffered for a 1000-byte chunk sends 300, refills, and continues.
              writeMax = len - pos;
              if (writeMax <= num - counter) {
              } else {
                writeMax = num - counter;
              }

              if (writeMax > 0)
                os.write(buffer, pos, writeMax);

              pos += writeMax;
              counter += writeMax;

              if (pos >= len) {
                len = is.read(buffer, 0, buffer.length);
                pos = 0;

                if (len < 0)
                  throw new IOException("abrupt end");
              }
            }

            // Bytes after the chunk data, starting with its trailing CRLF, are kept at the front
            // for the next chunk header check.
            if (pos < len) {
              System.arraycopy(buffer, pos, buffer, 0, len - pos);
              len -= pos;
            }

            pos = 0;
          } else {
            int read = is.read(buffer, len, buffer.length - len);
            if (read < 0) {
              throw new IOException("abrupt end");
            }

            len += read;
          }
        }
      } else if (contentLength != null) {
        int postSize = contentLength.parseInt();
        if (postSize < 0) {
          throw new IOException("invalid content length");
        }

        // Body bytes already read along with the header.
        int bodyRead = len - headerEnd;

        // Whole body is buffered: send header plus exactly postSize bytes and keep anything after
        // as the next response.
        if (bodyRead >= postSize) {
          os.write(buffer, 0, headerEnd + postSize);

          os.flush();
          if (headerEnd + postSize < len) {
            System.arraycopy(buffer, headerEnd + postSize, buffer, 0, len
                - (headerEnd + postSize));

            len -= headerEnd + postSize;
          } else {
            len = 0;
          }
        } else {
          // Each read asks for at most the remaining body size, so no bytes of a following
          // response are consumed. Example: headerEnd 200, len 1200 and postSize 5000 sends 1200
          // bytes, then reads the last 4000 in pieces no larger than the buffer.
          os.write(buffer, 0, len);
          len = 0;

          while (bodyRead < postSize) {
            int read;
            if ((read = postSize - bodyRead) > buffer.length) {
              read = buffer.length;
            }

            read = is.read(buffer, 0, read);
            if (read < 0) {
              throw new IOException("abrupt stream end");
            }
            os.write(buffer, 0, read);
            bodyRead += read;
          }
          os.flush();
          len = 0;
        }
      } else {
        int status = parseStatusCode(buffer, 0, headerEnd);

        // Leftover bytes after the interim header are stored in the fields before the recursive
        // call, which reads and relays the final response; its saved buffer and length are read
        // back so the finally block keeps them.
        if (status == 100) {
          // drop the interim 100 response and relay the final one
          this.pendingBuffer = buffer;

          // adjust buffer
          if (headerEnd < len) {
            System.arraycopy(buffer, headerEnd, this.pendingBuffer, 0, len
                - (headerEnd));

            len -= headerEnd;
          } else {
            len = 0;
          }

          this.pendingLength = len;

          boolean keepAlive = this.processResponse();

          len = this.pendingLength;
          buffer = this.pendingBuffer;

          return keepAlive;
        }

        // Responses without a body end at the header, so bytes after it stay buffered.
        if (!hasResponseBody(this.method, status)) {
          os.write(buffer, 0, headerEnd);
          os.flush();

          if (len != headerEnd) {
            System.arraycopy(buffer, headerEnd, buffer, 0, len - headerEnd);

            len -= headerEnd;
          } else {
            len = 0;
          }
        } else {
          // no length given:
          // send the whole buffer, then stream until
          // close..
          os.write(buffer, 0, len);

          // With no framing the body ends only at backend end of stream, so everything is copied
          // and false makes run close the connection.
          while ((len = is.read(buffer, 0, buffer.length)) >= 0)
            os.write(buffer, 0, len);

          len = 0;
          return false;
        }
      }

      return connKeepalive;
    } finally {
      this.pendingBuffer = buffer;
      this.pendingLength = len;
    }
  }

  // hook for subclasses to inspect the response headers
  protected void onHeaders(byte[] buffer, int headerEnd) throws IOException {
  }

  /**
   * Serves one client connection: keeps relaying request and response pairs while both succeed,
   * then shuts everything down and hands this processor back to the balancer.
   */
  @Override
  public void run() {
    for (;;) {
      try {
        // A response is read only after a request was forwarded, and another round starts only
        // when the response allows keep-alive.
        if (this.processRequest()) {
          if (this.processResponse()) {
            continue;
          }
        }
      } catch (IOException e) {
        // ignore; just close the socket
      } catch (InterruptedException e) {
        // report the service as unavailable
        try {
          // InterruptedException can only come from processRequest, so the client gets 503 instead
          // of a response.
          getClientOutputStream().write(
              "HTTP/1.1 503 Service Unavailable\r\n\r\n".getBytes());
          getClientOutputStream().close();
        } catch (IOException e1) {
        }
      }

      break;
    }

    try {
      // Identity comparison works because parseMethod returns these literals; for such requests
      // remaining client input is read to end of stream, bounded by the 15-second socket timeout.
      if (this.method == "POST" || this.method == "PUT") {
        getClientOutputStream().close();
        while (this.getClientInputStream().read(this.inputBuffer, 0, 2) >= 0)
          ;
      }
    } catch (IOException e) {
    }

    try {
      this.clientSocket.close();
    } catch (IOException e) {
    }
    try {
      if (this.serverSocket != null)
        this.serverSocket.close();
    } catch (IOException e) {
    }

    // Runs after both sockets are closed, whatever ended the loop.
    this.loadBalancer.releaseProcessor(this);
  }

  /**
   * Resets all per-connection state, since released processors are reused; the buffers are kept,
   * possibly enlarged, and their lengths set to 0. Then sets a 15-second read timeout and starts
   * run on the balancer's thread pool.
   */
  public void attach(Socket socket) throws IOException {
    this.clientSocket = socket;
    this.serverSocket = null;
    this.finished = false;
    this.handler = null;
    this.inputLength = 0;
    this.pendingLength = 0;
    this.clientInput = null;
    this.serverInput = null;
    this.clientOutput = null;
    this.serverOutput = null;
    this.method = null;

    int soTimeout = 15000;

    if (soTimeout > 0) {
      socket.setSoTimeout(soTimeout);
    }

    this.loadBalancer.getThreadPool().launch(this);
  }

  /**
   * Created on first use and cached in the field that attach clears; the other stream getters
   * follow the same pattern.
   */
  public OutputStream getClientOutputStream() throws IOException {
    if (this.clientOutput == null) {
      this.clientOutput = this.clientSocket.getOutputStream();
    }

    return this.clientOutput;
  }

  public OutputStream getServerOutputStream() throws IOException {
    if (this.serverOutput == null) {
      this.serverOutput = this.serverSocket.getOutputStream();
    }

    return this.serverOutput;
  }

  /**
   * Returns true only when a complete chunk-size line is buffered: at least one hex digit, then
   * room for two more bytes. Example: "1a\r\n" with length 4 gives pos 4, so true; with length 3
   * it gives false.
   */
  public static boolean isChunkHeader(byte[] input, int pos, int length,
      boolean first) {
    // For chunks after the first, pos still points at the CRLF that ends the previous chunk's
    // data.
    if (!first) {
      pos += 2; // skip the \r\n
      if (pos >= length)
        return false;
    }

    boolean one = false;

    for (;;) {
      if (pos >= length)
        return false;

      if (input[pos] >= '0' && input[pos] <= '9')
        one = true;
      else if (input[pos] >= 'a' && input[pos] <= 'f')
        one = true;
      else if (input[pos] >= 'A' && input[pos] <= 'F')
        one = true;
      else
        break;

      pos++;
    }

    // Skips the two bytes assumed to be the CRLF ending the size line.
    pos += 2; // point behind the header ...

    if (!one)
      return false;

    if (pos > length)
      return false;

    return true;
  }

  public InputStream getClientInputStream() throws IOException {
    if (this.clientInput == null) {
      this.clientInput = this.clientSocket.getInputStream();
    }

    return this.clientInput;
  }
}
