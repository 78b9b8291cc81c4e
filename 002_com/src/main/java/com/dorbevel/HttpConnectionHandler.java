/*
 * Serves HTTP connections on a pooled server thread. attachThread takes queued sockets, with their
 * virtual-host chains, from the shared server arrays, and for each socket keeps reading requests
 * and calling processRequest while the response stays keep-alive. processRequest picks the web
 * application, refuses WEB-INF and META-INF paths, and applies host access, form-login postbacks,
 * the access controller and servlet holders before it dispatches. It then runs any chained
 * servlets on the buffered output and consumes the unread request body. The request and response
 * objects are built once per handler and reset between requests, while pendingReadOffset and
 * pendingReadLength carry the read position from one request to the next on the same socket.
 */
package com.dorbevel;

import com.dorbevel.server.ApplicationServerThread;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.http.DorbevelHttpServletRequest;
import com.dorbevel.server.http.DorbevelHttpServletResponse;
import com.dorbevel.server.http.DorbevelHttpSession;
import com.dorbevel.server.http.HttpException;
import com.dorbevel.server.http.HttpIOException;
import com.dorbevel.server.http.OrionUnavailableException;
import com.dorbevel.server.http.ServletInstanceInfo;
import com.dorbevel.util.ByteString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.PasswordAuthentication;
import java.net.Socket;

import javax.servlet.FilterChain;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;

public class HttpConnectionHandler implements ThreadRunnable
{
  /**
   * Read from the system property "http.error.debug", default false; when true, caught HTTP and
   * I/O errors print their stack traces.
   */
  public static final boolean debugErrors = SystemProperties.getBooleanProperty("http.error.debug", false);
  /**
   * Virtual-host chain taken from server.siteChains together with the socket; passed to
   * readRequest, and handleDefaultError uses its last entry.
   */
  public VirtualHost[] applications;
  public Socket socket;
  public HttpServerManager server;
  /**
   * Set from request.readOffset and readLength after each processed request and handed to the next
   * readRequest on this connection; reset() zeroes both between connections.
   */
  public int pendingReadOffset = 0;
  public int pendingReadLength = 0;
  public DorbevelHttpServletRequest request;
  public DorbevelHttpServletResponse response;
  /**
   * Chosen by getDispatcher inside processRequest; while it is non-null on entry, the host-access,
   * login, access-controller and holder steps are skipped. It is cleared at the end of
   * processRequest and on connection errors.
   */
  public RequestDispatcher dispatcher;
  private static final ByteString rootPath = new ByteString("/");
  private static final ByteString securityCheckPath = new ByteString("/j_security_check");

  /**
   * Clears only per-connection state; the paired request, response and server references survive
   * for the next socket.
   */
  public void reset()
  {
    this.applications = null;
    this.socket = null;
    this.pendingReadOffset = 0;
    this.pendingReadLength = 0;
  }

  /**
   * The request and response point at each other and are reused for every connection and request
   * this handler serves.
   */
  public HttpConnectionHandler(HttpServerManager server)
  {
    this.server = server;
    this.request = new DorbevelHttpServletRequest();
    this.response = new DorbevelHttpServletResponse();
    this.request.response = this.response;
    this.response.request = this.request;
  }

  /**
   * Runs only when nothing has been committed. It answers with the last virtual host in the chain
   * and its default application, with the path set to "/". If the default application fails to
   * start, that is logged and the status code is still sent.
   */
  public void handleDefaultError(DorbevelHttpServletRequest request, DorbevelHttpServletResponse response, HttpException e)
    throws IOException
  {
    if (!response.committed) {
      request.virtualHost = this.applications[(this.applications.length - 1)];
      try {
        request.application = request.virtualHost.getDefaultApp();
      }
      catch (InstantiationException e2) {
        request.virtualHost.log(new StringBuffer().append("Error initializing default application: ").append(e2.getMessage()).toString());
      }
      request.path.data = rootPath.data;
      request.path.offset = rootPath.offset;
      request.path.length = rootPath.length;
      response.sendError(e.getStatusCode());
    }
  }

  /**
   * Returns false when the connection should stop after this request: a WEB-INF/META-INF path was
   * refused, or asyncOnly is set and the dispatcher is not a FileRequestDispatcher with settings
   * of at most ApplicationServerPool.maxJobs entries. It returns true after full processing.
   */
  public boolean processRequest(ApplicationServerThread thread, DorbevelHttpServletRequest request, DorbevelHttpServletResponse response, InputStream is, OutputStream os, boolean asyncOnly) throws IOException, ServletException, InstantiationException
  {
    try
    {
      if (request.application == null) {
        request.application = request.virtualHost.selectApp(request.path);
      }

      // The application prefix is cut from the path by moving the window, so a 4-byte prefix on a
      // 10-byte path starting at offset 0 leaves offset 4 and length 6.
      if (request.application.prefix != null) {
        request.path.offset += request.application.prefix.length;
        request.path.length -= request.application.prefix.length;
      }
    }
    catch (InstantiationException e)
    {
      // The 500 page is written straight to the socket stream and the stream is closed. The
      // IOException then unwinds through attachThread, which closes the socket and ends the
      // connection.
      PrintWriter writer = new PrintWriter(new OutputStreamWriter(os), false);
      writer.println("HTTP/1.1 500 Internal Server Error");
      writer.println("Content-Type: text/html");
      writer.println();
      writer.println(new StringBuffer().append("<html><head><title>Error instantiating web-application</title></head><body><h1>Error instantiating web-application</h1>").append(DorbevelHttpServletResponse.escapeHtml(e.getMessage())).append("</body></html>").toString());

      writer.flush();
      writer.close();
      os.close();
      throw new IOException();
    }

    // Requests into /WEB-INF or /META-INF (any case) are answered with 404
    ByteString uri = request.path;
    // Each letter after the leading slash is matched against both its upper- and lower-case ASCII
    // code. The name must end the path or be followed by '/', so "/web-inf/x" is refused but
    // "/WEB-INFO" is not.
    if ((uri.length >= 8) && (((uri.data[(uri.offset + 1)] == 87) || (uri.data[(uri.offset + 1)] == 119)) && ((uri.data[(uri.offset + 2)] == 69) || (uri.data[(uri.offset + 2)] == 101)) && ((uri.data[(uri.offset + 3)] == 66) || (uri.data[(uri.offset + 3)] == 98)) && (uri.data[(uri.offset + 4)] == 45) && ((uri.data[(uri.offset + 5)] == 73) || (uri.data[(uri.offset + 5)] == 105)) && ((uri.data[(uri.offset + 6)] == 78) || (uri.data[(uri.offset + 6)] == 110)) && ((uri.data[(uri.offset + 7)] == 70) || (uri.data[(uri.offset + 7)] == 102)) && ((uri.length == 8) || (uri.data[(uri.offset + 8)] == 47))) || (((uri.data[(uri.offset + 1)] == 77) || (uri.data[(uri.offset + 1)] == 109)) && ((uri.data[(uri.offset + 2)] == 69) || (uri.data[(uri.offset + 2)] == 101)) && ((uri.data[(uri.offset + 3)] == 84) || (uri.data[(uri.offset + 3)] == 116)) && ((uri.data[(uri.offset + 4)] == 65) || (uri.data[(uri.offset + 4)] == 97)) && (uri.data[(uri.offset + 5)] == 45) && ((uri.data[(uri.offset + 6)] == 73) || (uri.data[(uri.offset + 6)] == 105)) && ((uri.data[(uri.offset + 7)] == 78) || (uri.data[(uri.offset + 7)] == 110)) && ((uri.data[(uri.offset + 8)] == 70) || (uri.data[(uri.offset + 8)] == 102)) && ((uri.length == 9) || (uri.data[(uri.offset + 9)] == 47))))
    {
      try
      {
        thread.currentConnection = this;
        // Filters mapped to the path still run, and the chain ends in a 404 ErrorDispatcher;
        // without filters a plain 404 is sent.
        FilterChain chain = request.getFilterChain(uri, null);
        if (chain != null)
          new FilteredDispatcher(request.application, chain, new ErrorDispatcher(404, new StringBuffer().append("Resource ").append(request.getRequestURI()).append(" not found on this server").toString()), uri).forward(request, response);
        else {
          response.sendError(404, DorbevelHttpServletRequest.buildNotFoundMessage(request));
        }
        // The unread POST or PUT body is consumed so it is not left on the socket.
        if ((request.method == "POST") || (request.method == "PUT")) {
          request.contentRemaining = 0;
          request.getInputStream();

          request.bodyStream.drain();
        }

        if (response.writer != null) {
          response.writer.flush();
        }

        if (!response.output.closed) {
          response.output.flushBuffer();
        }
      } finally {
        thread.currentConnection = null;
      }
      // False ends the keep-alive loop in attachThread, so the connection is closed after this
      // answer.
      return false;
    }

    // The response object is reused across applications, so its buffer size is set back to this
    // application's default on each request.
    if (response.output.bufferSize != request.application.defaultBufferSize) {
      response.setBufferSize(request.application.defaultBufferSize);
    }
    thread.currentConnection = this;

    if ((this.dispatcher == null) && (request.application.hostAccess != null) && (!request.application.hostAccess.allows(this.socket.getInetAddress())))
    {
      response.sendError(403, "Access forbidden from this IP/hostname");
    }
    else {
      boolean error = false;
      if (this.dispatcher == null) {
        // Form-login postback: bit 0x1 of session.status marks an expected postback. "&= -2"
        // clears bit 0 and "&= -3" clears bit 1, so a status of 3 becomes 2 and then 0.
        if (request.path.endsWith(securityCheckPath)) {
          DorbevelHttpSession session = (DorbevelHttpSession)request.getSession(true);
          boolean postback = (session.status & 0x1) != 0;
          if (postback) {
            session.status &= -2;

            PasswordAuthentication authResult = FormAuthenticator.extractCredentials(request);

            ByteString savedPath = request.getByteAttribute(DorbevelHttpServletRequest.SAVED_URI_KEY);

            // With a stored login path, the original request is replayed with its saved path and
            // parameters. Bit 2 is set again only when the request carries j_username.
            if ((session.loginPath != null) && (postback)) {
              session.status &= -3;

              if (request.getParameter("j_username") != null) {
                session.status |= 2;
              }
              request.path = session.loginPath;
              request.parameters = session.loginParameters;

              session.loginPath = null;
              session.loginParameters = null;
            }
            else if (savedPath != null) {
              // The query is cut only when '?' is past index 0; the last path segment of the saved
              // URI is then appended to the current path.
              int qIdx = savedPath.indexOf('?');
              if (qIdx > 0) {
                savedPath = savedPath.substring(0, qIdx);
              }
              if (savedPath != null)
                request.path = request.path.concat(savedPath.substring(savedPath.lastIndexOf('/') + 1));
            }
            else
            {
              // Without a saved URI, the path is cut back to its directory, so
              // "/app/j_security_check" becomes "/app/".
              request.path = request.path.substring(0, request.path.lastIndexOf('/') + 1);
            }

            // The user is looked up by name and checked against the password, or "" when none was
            // given. On failure the user is cleared, so only an authenticated user reaches
            // session.setUser.
            if (authResult != null) {
              request.user = request.application.getUserManager().getUser(authResult.getUserName());
              char[] password = authResult.getPassword();
              if ((request.user != null) && (
                (password == null) ? !request.user.authenticate("") : 
                !request.user.authenticate(new String(password)))) {
                request.user = null;
              }
            }

            if (request.user != null)
              session.setUser(request.user);
          }
        }
        try
        {
          // A SecurityException only sets the error flag, which skips the access controller,
          // holders and dispatch; nothing is written to the response here.
          this.dispatcher = request.application.getDispatcher(request.path, request, response, true);
        }
        catch (SecurityException exc) {
          error = true;
        }
        catch (ServletException ex) {
          // Nested ServletExceptions are unwrapped through their root causes, stopping at the
          // first UnavailableException, so that the report can name the failing servlet.
          Throwable exc = ex;
          while ((exc instanceof ServletException) && (((ServletException)exc).getRootCause() != null)) {
            exc = ((ServletException)exc).getRootCause();

            if ((exc instanceof UnavailableException)) {
              break;
            }
          }

          String servletName = null;
          if (((exc instanceof UnavailableException)) && (((UnavailableException)exc).getServlet() != null)) {
            try
            {
              // OrionUnavailableException carries its own ServletInstanceInfo config. If reading
              // the name throws, that config is tried again for OrionUnavailableException only;
              // otherwise servletName stays null.
              ServletConfig config = (exc instanceof OrionUnavailableException) ? ((OrionUnavailableException)exc).getServletInfo().config : ((UnavailableException)exc).getServlet().getServletConfig();

              if (config != null) {
                servletName = config.getServletName();
              }
            }
            catch (Throwable e) {
              if ((exc instanceof OrionUnavailableException)) {
                servletName = ((OrionUnavailableException)exc).getServletInfo().config.getServletName();
              }
            }
          }

          response.reportError(ex, request, servletName);
          error = true;
        }
        if ((request.application.accessController != null) && (!error))
          try {
            // An HttpIOException is rethrown so the connection ends. Any other failure counts as
            // denial: it is logged unless it is a SecurityException, recorded, and handed to the
            // reject handler.
            request.application.accessController.service(request, response);
          }
          catch (Throwable exc) {
            if ((exc instanceof HttpIOException))
              throw ((IOException)exc);
            if (!(exc instanceof SecurityException))
            {
              request.application.log("Error in access-controller", exc);
            }
            request.application.recordAccessDenied(request.path, request.method);
            request.application.rejectHandler.reject(request, response);
            error = true;
          }
        // Each holder runs when its nameBytes is a prefix of the path and its pathBytes a suffix,
        // where either may be null to match any path. Any output, pending write or existing buffer
        // afterwards sets the error flag, so the main dispatcher is not called.
        if ((request.application.servletHolders != null) && (!error)) {
          ByteString path = request.path;
          for (int i = 0; i < request.application.servletHolders.length; i++)
          {
            ServletHolder holder = request.application.servletHolders[i];
            try {
              if (((holder.nameBytes == null) || (path.startsWithChar(holder.nameBytes))) && ((holder.pathBytes == null) || (path.endsWith(holder.pathBytes)))) {
                holder.servletInfo.servlet.service(request, response);
              }
            }
            catch (Throwable exc)
            {
              response.reportError(exc, holder.servletInfo.config.getServletName());
              error = true;
            }

            if ((response.output.written > 0) || (response.pendingWriteCount != 0) || (response.output.buffer != null))
            {
              error = true;
            }
          }
        }
      }
      if (!error) {
        if (this.dispatcher != null)
        {
          // In asyncOnly mode, dispatch goes ahead only for a file dispatcher with settings of at
          // most maxJobs entries; otherwise false returns before anything is written.
          if (asyncOnly) {
            if (!(this.dispatcher instanceof FileRequestDispatcher)) {
              return false;
            }
            FileRequestDispatcher fileDispatcher = (FileRequestDispatcher)this.dispatcher;

            if ((fileDispatcher.settings == null) || (fileDispatcher.settings.entries.length > ApplicationServerPool.maxJobs))
            {
              return false;
            }
          }
          try
          {
            if ((this.dispatcher instanceof FileRequestDispatcher))
              ((FileRequestDispatcher)this.dispatcher).dispatch(request, response);
            else if ((this.dispatcher instanceof ServletRequestDispatcher))
              ((ServletRequestDispatcher)this.dispatcher).dispatch(request, response);
            else
              this.dispatcher.forward(request, response);
          }
          catch (Throwable exc) {
            // Failures are reported with the servlet name when the dispatcher is a
            // ServletRequestDispatcher whose config is known; otherwise the name is null.
            ServletInstanceInfo info = (this.dispatcher instanceof ServletRequestDispatcher) ? ((ServletRequestDispatcher)this.dispatcher).servletInfo : null;

            response.reportError(exc, (info == null) || (info.config == null) ? null : info.config.getServletName());
          }
        }
        else
        {
          // No dispatcher matched: the application is selected again when the virtual host has no
          // app list. Then the filters run ending in a 404, or a plain 404 is sent, and a
          // ServletException becomes a 500.
          if ((request.virtualHost != null) && (request.virtualHost.apps == null))
          {
            request.application = request.virtualHost.selectApp(request.path);
          }
          try
          {
            FilterChain chain = request.getFilterChain(request.path, null);
            if (chain != null)
              new FilteredDispatcher(request.application, chain, new ErrorDispatcher(404, DorbevelHttpServletRequest.buildNotFoundMessage(request)), request.path).forward(request, response);
            else {
              response.sendError(404, DorbevelHttpServletRequest.buildNotFoundMessage(request));
            }
          }
          catch (ServletException ex)
          {
            response.sendError(500, ex.getMessage());
          }
        }
      }
    }

    // The writer is flushed before the byte buffer so that characters it holds reach the output
    // first.
    if (response.writer != null) {
      response.writer.flush();
    }

    if (!response.output.closed) {
      response.output.flushBuffer();
    }
    // Servlets chained by the response get the buffered output as their request body
    while (response.pendingServlet != null) {
      // The chained servlet reads the previous output as its request body, with the same length
      // and content type. originalPath keeps the first path only. The response state is reset so
      // the next servlet writes fresh headers and content.
      byte[] content = ((ByteArrayOutputStream)response.output.buffer).toByteArray();

      request.body = new ByteArrayInputStream(content);
      request.bodyStream = null;
      if (request.originalPath == null) {
        request.originalPath = request.path;
      }
      request.queryString = null;

      request.contentLength = content.length;
      request.contentType = response.contentType;

      response.contentLength = -1;
      response.writeCount = 0;
      response.writer = null;
      response.committed = false;
      response.contentType = null;
      response.output.reset(response);

      ServletInstanceInfo info = response.pendingServlet;
      // pendingServlet is cleared before the call, so the loop continues only if this servlet
      // chains another one.
      response.pendingServlet = null;

      // The thread's context container is switched to this application for the call and restored
      // in finally, even when the servlet throws.
      ContextContainer old = thread.threadState.contextContainer;
      try {
        thread.threadState.contextContainer = request.application;

        info.servlet.service(request, response);
      } catch (Throwable exc) {
        if ((exc instanceof HttpIOException))
          throw ((IOException)exc);
        response.pendingServlet = null;
        response.contentType = "text/html";
        response.reportError(exc, info.config == null ? null : info.config.getServletName());
      }
      finally
      {
        thread.threadState.contextContainer = old;
      }

      if (response.writer != null) {
        response.writer.flush();
      }

      if (!response.output.closed) {
        response.output.flushBuffer();
      }
    }

    if (request.virtualHost.clusterGroup != null) {
      request.virtualHost.clusterGroup.handle(request, response);
    }
    // Any remaining POST or PUT body is consumed so that the next request on a keep-alive socket
    // starts at a request line.
    if ((request.method == "POST") || (request.method == "PUT")) {
      request.contentRemaining = 0;
      request.getInputStream();
    }

    if (request.bodyStream != null) {
      request.bodyStream.drain();
    }
    // Bytes already read past this request are kept as an offset and length for the next
    // readRequest on the same connection.
    this.pendingReadOffset = request.readOffset;
    this.pendingReadLength = request.readLength;

    thread.currentConnection = null;

    // The thread is left with the application's context container, or null when there is no
    // application.
    if (request.application != null)
      thread.threadState.setContextContainer(request.application.context);
    else {
      thread.threadState.setContextContainer(null);
    }
    // Cleared so the next request selects its own dispatcher and runs the access checks again.
    this.dispatcher = null;

    return true;
  }

  /**
   * Serves one socket after another until none is queued. Sockets are popped from the top of
   * server.sockets under its lock. socketCount is raised once per wait and lowered when a socket
   * is taken or the thread gives up. Because tries starts at 1, an empty queue is checked twice,
   * without waiting, before the method returns.
   */
  public void attachThread(Thread thread) {
    try {
      ApplicationServerThread appThread = (ApplicationServerThread)thread;
      boolean connected = false;
      while (true)
      {
        int tries = 1;
        // Take a queued socket; the queue is checked once more before the thread gives up
        while (this.socket == null) {
          synchronized (this.server.sockets) {
            if (tries == 1) {
              this.server.socketCount++;
              if (connected) {
                this.server.acceptedCount++;
              }
            }
            if (this.server.activeConnections > 0) {
              this.socket = this.server.sockets[(--this.server.activeConnections)];
              this.applications = this.server.siteChains[this.server.activeConnections];

              this.server.sockets[this.server.activeConnections] = null;
              this.server.siteChains[this.server.activeConnections] = null;

              this.server.socketCount--;

              connected = true;

              // After a pop leaves 1023 queued sockets, one thread waiting on server.sockets is
              // notified.
              if (this.server.activeConnections == 1023)
                this.server.sockets.notify();

              this.server.acceptedCount--;
            }
            else if (tries-- == 0) {
              this.server.socketCount--;
              this.server.acceptedCount--;
              return;
            }
          }
        }

        try {
          OutputStream os;
          InputStream is;
          DorbevelHttpServletRequest request;
          DorbevelHttpServletResponse response;

          // Reads block for at most 15000 ms, after which SocketTimeoutException, an IOException,
          // ends the connection through the handlers below.
          this.socket.setSoTimeout(15000);

          os = this.socket.getOutputStream();
          is = this.socket.getInputStream();

          request = this.request;
          response = this.response;

          boolean first = true;
          try {
            do
            {
              // From the second request on, the previous response is finished and the request
              // reset before the next read.
              if (!first) {
                response.finishResponse();

                request.reset();
              }

              if (request.socket == null) {
                request.setSocket(this.socket);
                response.setOutputStream(os);
              }
              try {
                // A request is read only when none has an application already set. If readRequest
                // returns false, the method returns at once, after the finally below closes the
                // socket.
                if ((request.application == null) && (!request.readRequest(is, os, this.applications, this.pendingReadOffset, this.pendingReadLength, false)))
                {
                  return;
                }
                request.virtualHost.maxThreads++;

                if (!processRequest(appThread, request, response, is, os, false)) {
                  break;
                }
              }
              catch (HttpException e)
              {
                if (debugErrors) {
                  e.printStackTrace();
                }
                // An HttpException from reading or processing gets the default error page, and the
                // connection then ends.
                handleDefaultError(request, response, e);
                this.dispatcher = null;
                break;
              }
              first = false;

              request.socket = null;
            } while (response.keepAlive);
          }
          catch (IOException e)
          {
            if (debugErrors) {
              e.printStackTrace();
            }
            throw e;
          }
          finally
          {
            // For POST or PUT without keep-alive, output is flushed, up to 2 pending input bytes
            // are read into discardBuffer, and the input is closed before the socket closes.
            if (((request.method == "POST") || (request.method == "PUT")) && (!response.keepAlive))
            {
              try
              {
                os.flush();
                if (is.available() > 0) {
                  is.read(request.discardBuffer, 0, 2);
                }
                is.close();
              }
              catch (IOException ex) {
                if (debugErrors)
                  ex.printStackTrace();
              }
            }
            response.finishResponse();

            request.reset();

            request.socket = null;
            try
            {
              this.socket.close();
            } catch (Throwable t) {
              if (debugErrors)
                t.printStackTrace();
            }
          }
        }
        catch (IOException ioe)
        {
          // An IOException, including timeouts, drops the dispatcher and closes the socket; other
          // throwables are logged to the application server.
          this.dispatcher = null;
          if (debugErrors) {
            ioe.printStackTrace();
          }
          try {
            this.socket.close();
          }
          catch (Exception ex) {
            if (debugErrors)
              ex.printStackTrace();
          }
        }
        catch (Throwable t)
        {
          this.dispatcher = null;
          this.server.getApplicationServer().log("Internal error in HttpServer", t);
        }

        appThread.currentConnection = null;

        // The handler is returned to ApplicationServerPool unless it is this thread's idleOwner.
        // It is then cleared and loops to take the next socket.
        if (this != appThread.idleOwner) {
          ApplicationServerPool.release(this);
        }
        appThread.threadState.setContextContainer(null);

        this.socket = null;
        this.request.socket = null;

        reset();
      }
    }
    finally
    {
      // Lowered on every exit from attachThread, including the returns while waiting for a socket
      // and while reading a request.
      this.server.rejectedCount--;
    }
  }

  /**
   * Must run on an ApplicationServerThread, because attachThread casts the current thread to that
   * type.
   */
  public void run() {
    attachThread(Thread.currentThread());
  }
}
