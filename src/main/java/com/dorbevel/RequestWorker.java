/*
 * Serves HTTP connections on pooled server threads: attachThread takes sockets off the
 * WebSiteManager's shared stack, reads each request on a connection into the one request and
 * response pair the worker owns, and hands it to dispatchRequest. dispatchRequest resolves the web
 * application, strips its context path and refuses protected directories. It then applies the
 * address filter, form-login handling, the access controller and the global servlet entries,
 * forwards to a dispatcher or answers 404, runs any servlet chain and drains the body. This class
 * changes the manager's counters only while holding the lock on its sockets array. handleHttpError
 * turns a protocol error into an error page from the last site's root application.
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
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletResponse;

/**
 * Each worker is bound to one WebSiteManager; socket, applications and dispatcher describe the
 * connection and request currently being served.
 */
public class RequestWorker
  implements ThreadAwareRunnable
{
  /**
   * Read once at class load from the http.error.debug system property, default false; when set,
   * the connection-handling code prints the stack traces of the exceptions it catches.
   */
  public static final boolean debugErrors = SystemProperties.getBooleanProperty("http.error.debug", false);
  /**
   * Shared constant that handleHttpError points a request's path at when it falls back to the root
   * application.
   */
  private static final ByteString rootPath = new ByteString("/");
  /**
   * Suffix that marks a form-login submission; any request path ending with it goes through the
   * login branch in dispatchRequest.
   */
  private static final ByteString loginCheckPath = new ByteString("/j_security_check");
  /**
   * Sites that may serve the current socket, taken from the manager's sitePool at the same slot as
   * the socket; handleHttpError falls back to its last element.
   */
  public HttpSite[] applications;
  public Socket socket;
  public WebSiteManager server;
  public DorbevelHttpServletRequest request;
  public DorbevelHttpServletResponse response;
  public RequestDispatcher dispatcher;
  /**
   * Values handed back by the request after each dispatch and passed into the next readRequest
   * call on this worker; set to zero whenever the worker drops its socket.
   */
  public int savedCounterA;
  public int savedCounterB;

  /**
   * Clears only the per-socket state; the request, response and dispatcher are left as they are
   * and are cleared elsewhere.
   */
  public void reset()
  {
    this.applications = null;
    this.socket = null;
    resetCounters();
  }

  /**
   * Runs the worker on the current thread, which must be an ApplicationServerThread or the cast in
   * attachThread throws.
   */
  public void run()
  {
    attachThread(Thread.currentThread());
  }

  /**
   * Loops taking queued sockets and serving every request on each, until no socket turns up after
   * a second look or a connection ends on the path that returns straight out; the finally block
   * lowers the manager's errorCount on every exit, including a failed cast.
   */
  public void attachThread(Thread thread)
  {
    try
    {
      ApplicationServerThread serverThread = (ApplicationServerThread)thread;
      // Becomes true once the first socket is taken, so later trips to the queue also raise
      // idleCount.
      boolean servedSocket = false;
      while (true)
      {
        // Allows one extra look at the empty queue before the thread gives up; counters are raised
        // only on the first look, so the second look does not raise them again.
        int retries = 1;
        while (true)
        {
          if (this.socket == null)
            synchronized (this.server.sockets)
            {
              // Raised on the first look and lowered again further down whether a socket is found
              // or not, so a thread that finds work leaves sitePoolIndex where it was.
              if (retries == 1)
              {
                this.server.sitePoolIndex += 1;
                if (servedSocket)
                  this.server.idleCount += 1;
              }
              if (this.server.busyCount <= 0)
              {
                // look at the queue once more before the thread gives up
                if (retries-- == 0)
                {
                  this.server.sitePoolIndex -= 1;
                  this.server.idleCount -= 1;
                  return;
                }
                continue;
              }
              // The queue works as a stack: busyCount is lowered first and then used as the index,
              // so the most recently queued socket is served first; with busyCount 3, the socket
              // in slot 2 is taken.
              this.server.busyCount -= 1;
              this.socket = this.server.sockets[this.server.busyCount];
              // Each site array sits at the same index as its socket, so both slots are read and
              // then nulled together, keeping the two arrays in step.
              this.applications = this.server.sitePool[this.server.busyCount];
              this.server.sockets[this.server.busyCount] = null;
              this.server.sitePool[this.server.busyCount] = null;
              this.server.sitePoolIndex -= 1;
              servedSocket = true;
              // Wakes one thread waiting on the sockets array when the count drops to exactly
              // 1023; no other count notifies here.
              if (this.server.busyCount == 1023)
                this.server.sockets.notify();
              this.server.idleCount -= 1;
            }
          try
          {
            // Every read on the connection, including the wait for the next request, times out
            // after the response class's keepAliveTimeout.
            this.socket.setSoTimeout(DorbevelHttpServletResponse.keepAliveTimeout);
            OutputStream output = this.socket.getOutputStream();
            InputStream input = this.socket.getInputStream();
            // Local references to the worker's own request and response, reused for every request
            // on this socket.
            DorbevelHttpServletRequest request = this.request;
            DorbevelHttpServletResponse response = this.response;
            boolean firstRequest = true;
            // The labelled blocks pick the cleanup path: leaving connectionClosed closes the
            // socket and returns from attachThread, while leaving requestsDone closes the socket
            // and falls through to the shared cleanup, after which the outer loop looks for
            // another socket.
            requestsDone:
            {
              // left when the client has no further request; the thread then ends
              connectionClosed:
              {
                try
                {
                  try
                  {
                    // The connection serves another request only while response.chunked is still
                    // set after a request; otherwise the loop ends and the socket is closed.
                    do
                    {
                      // Before every request after the first, the state left by the previous one
                      // is cleared.
                      if (!firstRequest)
                      {
                        response.recycle();
                        request.reset();
                      }
                      // request.socket is cleared at the bottom of each pass, so the socket and
                      // output stream are bound again before every request.
                      if (request.socket == null)
                      {
                        request.bindSocket(this.socket);
                        response.bindOutput(output);
                      }
                      try
                      {
                        // A request is read only when no application is already attached;
                        // readRequest returning false means nothing could be read, which closes
                        // the connection and ends this thread.
                        if ((request.application == null) && (!request.readRequest(input, output, this.applications, this.savedCounterA, this.savedCounterB, false)))
                          break connectionClosed;
                        // Counted before dispatch, so the site's counter also includes requests
                        // whose dispatch later fails.
                        request.site.spareCountE += 1;
                        // dispatchRequest returns false for a refused protected path, which ends
                        // the connection after that single response.
                        if (!dispatchRequest(serverThread, request, response, input, output, false))
                          break;
                      }
                      catch (HttpException e)
                      {
                        if (debugErrors)
                          e.printStackTrace();
                        // An error page is sent only if nothing was committed yet; the dispatcher
                        // is cleared and the buffered output finished before the connection ends.
                        handleHttpError(request, response, e);
                        this.dispatcher = null;
                        if (!response.bufferedOutput.closed)
                          response.bufferedOutput.finish();
                        break;
                      }
                      firstRequest = false;
                      request.socket = null;
                    }
                    while (response.chunked);
                    break requestsDone;
                  }
                  catch (IOException e)
                  {
                    if (debugErrors)
                      e.printStackTrace();
                    // Rethrown so the general handler below runs the same drain and close steps as
                    // for any other failure.
                    throw e;
                  }
                }
                catch (Throwable t)
                {
                  // For POST or PUT when chunked is not set, output is flushed, at most two
                  // waiting bytes are read and discarded, and the input is closed before the
                  // socket; failures here are only printed when debugging.
                  if (((request.method == "POST") || (request.method == "PUT")) && (!response.chunked))
                    try
                    {
                      output.flush();
                      if (input.available() > 0)
                        input.read(request.readBuffer, 0, 2);
                      input.close();
                    }
                    catch (IOException drainError)
                    {
                      if (debugErrors)
                        drainError.printStackTrace();
                    }
                  // Request and response are cleared before closing, so the worker's pair is ready
                  // for the next socket even though the error is passed on.
                  response.recycle();
                  request.reset();
                  request.socket = null;
                  try
                  {
                    this.socket.close();
                  }
                  catch (Throwable closeError)
                  {
                    if (debugErrors)
                      closeError.printStackTrace();
                  }
                  // Passed on to the outer handlers, which close the socket again and then run the
                  // shared cleanup.
                  throw t;
                }
              }
              // Same drain and close as the failure path, but this path returns, skipping the
              // handler release, counter reset and thread-state clearing further down.
              if (((request.method == "POST") || (request.method == "PUT")) && (!response.chunked))
                try
                {
                  output.flush();
                  if (input.available() > 0)
                    input.read(request.readBuffer, 0, 2);
                  input.close();
                }
                catch (IOException drainError)
                {
                  if (debugErrors)
                    drainError.printStackTrace();
                }
              response.recycle();
              request.reset();
              request.socket = null;
              try
              {
                this.socket.close();
                return;
              }
              catch (Throwable closeError)
              {
                if (debugErrors)
                  closeError.printStackTrace();
                return;
              }
            }
            // Normal end of a connection: the same drain and close, after which control continues
            // to the shared cleanup below.
            if (((request.method == "POST") || (request.method == "PUT")) && (!response.chunked))
              try
              {
                output.flush();
                if (input.available() > 0)
                  input.read(request.readBuffer, 0, 2);
                input.close();
              }
              catch (IOException drainError)
              {
                if (debugErrors)
                  drainError.printStackTrace();
              }
            response.recycle();
            request.reset();
            request.socket = null;
            try
            {
              this.socket.close();
            }
            catch (Throwable closeError)
            {
              if (debugErrors)
                closeError.printStackTrace();
            }
          }
          catch (IOException e)
          {
            // The dispatcher is cleared so a stale one is not reused for the next socket.
            this.dispatcher = null;
            if (debugErrors)
              e.printStackTrace();
            try
            {
              this.socket.close();
            }
            catch (Exception closeError)
            {
              if (debugErrors)
                closeError.printStackTrace();
            }
          }
          catch (Throwable t)
          {
            this.dispatcher = null;
            // Any other failure is logged through the manager's server, and the cleanup below
            // still runs.
            this.server.getServer().log("Internal error in HttpServer", t);
          }
          // Shared cleanup for every path that did not return: the thread's send and context state
          // is cleared, and the worker is released unless it is the thread's own receiveQueue.
          // reset then drops the socket and counters before the break sends control back to the
          // outer loop for the next socket.
          serverThread.sendQueue = null;
          if (this != serverThread.receiveQueue)
            HttpConnectionListener.releaseRequestHandler(this);
          serverThread.threadState.contextContainer = null;
          this.socket = null;
          this.request.socket = null;
          reset();
          break;
        }
      }
    }
    finally
    {
      // Lowered under the same lock as the other counters, however attachThread exits.
      synchronized (this.server.sockets)
      {
        this.server.errorCount -= 1;
      }
    }
  }

  /**
   * Serves one parsed request and returns true when the connection may carry on. It returns false
   * when a protected path was refused or, in single-threaded mode, when the request cannot be
   * served this way; attachThread always passes false. IOExceptions from the socket, an access
   * controller or a chained servlet go to the caller, which closes the connection.
   */
  public boolean dispatchRequest(ApplicationServerThread thread, DorbevelHttpServletRequest request, DorbevelHttpServletResponse response, InputStream input, OutputStream output, boolean singleThreaded)
    throws IOException, ServletException, InstantiationException
  {
    try
    {
      // The application is resolved from the full path before the context path is removed.
      if (request.application == null)
        request.application = request.site.findAppForPath(request.requestPath);
      if (request.application.contextPath != null)
      {
        // Strips the context path in place by moving the view over the shared bytes: for
        // /shop/cart with a context path /shop of length 5, offset grows by 5 and length drops
        // from 10 to 5, leaving /cart.
        request.requestPath.offset += request.application.contextPath.length;
        request.requestPath.length -= request.application.contextPath.length;
      }
    }
    catch (InstantiationException e)
    {
      // When the application cannot be created, a bare 500 response is written straight to the
      // socket's output, bypassing the response object. The empty IOException thrown afterwards
      // makes attachThread close the connection.
      PrintWriter writer = new PrintWriter(new OutputStreamWriter(output), false);
      writer.println("HTTP/1.1 500 Internal Server Error");
      writer.println("Content-Type: text/html");
      writer.println();
      writer.println("<html><head><title>Error instantiating web-application</title></head><body><h1>Error instantiating web-application</h1>" + DorbevelHttpServletResponse.escapeHtml(e.getMessage()) + "</body></html>");
      writer.flush();
      writer.close();
      output.close();
      throw new IOException();
    }
    ByteString path = request.requestPath;
    // Paths shorter than 8 bytes cannot name either directory, so the byte tests are skipped.
    if (path.length >= 8)
    {
      // paths under /WEB-INF or /META-INF only pass the filters and end in a 404
      byte first = path.data[(path.offset + 1)];
      // Each letter is compared with two byte values, so the test ignores case; the directory name
      // must be the whole path or be followed by another segment, so a longer name that only
      // starts the same way does not match.
      if (((first == 87) || (first == 119)) && ((path.data[(path.offset + 2)] == 69) || (path.data[(path.offset + 2)] == 101)) && ((path.data[(path.offset + 3)] == 66) || (path.data[(path.offset + 3)] == 98)) && (path.data[(path.offset + 4)] == 45) && ((path.data[(path.offset + 5)] == 73) || (path.data[(path.offset + 5)] == 105)) && ((path.data[(path.offset + 6)] == 78) || (path.data[(path.offset + 6)] == 110)) && ((path.data[(path.offset + 7)] == 70) || (path.data[(path.offset + 7)] == 102)) && ((path.length == 8) || (path.data[(path.offset + 8)] == 47)) || (((first == 77) || (first == 109)) && ((path.data[(path.offset + 2)] == 69) || (path.data[(path.offset + 2)] == 101)) && ((path.data[(path.offset + 3)] == 84) || (path.data[(path.offset + 3)] == 116)) && ((path.data[(path.offset + 4)] == 65) || (path.data[(path.offset + 4)] == 97)) && (path.data[(path.offset + 5)] == 45) && ((path.data[(path.offset + 6)] == 73) || (path.data[(path.offset + 6)] == 105)) && ((path.data[(path.offset + 7)] == 78) || (path.data[(path.offset + 7)] == 110)) && ((path.data[(path.offset + 8)] == 70) || (path.data[(path.offset + 8)] == 102)) && ((path.length == 9) || (path.data[(path.offset + 9)] == 47))))
      {
        try
        {
          // sendQueue points at this worker only while the response is produced, and the finally
          // block clears it.
          thread.sendQueue = this;
          // Filters mapped to the path still run and end in a 404 dispatcher; without filters the
          // 404 is sent directly.
          FilterChain chain = request.getFilterChain(path, null);
          if (chain != null)
            new FilteredDispatcher(request.application, chain, new ErrorRequestDispatcher(HttpServletResponse.SC_NOT_FOUND, "Resource " + request.getRequestURI() + " not found on this server"), path).forward(request, response);
          else
            response.sendError(HttpServletResponse.SC_NOT_FOUND, DorbevelHttpServletRequest.buildNotFoundMessage(request));
          // Any unread POST or PUT body is marked consumed and its reader released, since the
          // connection ends after this response.
          if ((request.method == "POST") || (request.method == "PUT"))
          {
            request.remainingBodyBytes = 0;
            request.getInputStream();
            request.bodyReader.release();
          }
          if (response.writer != null)
            response.writer.flush();
          if (!response.bufferedOutput.closed)
            response.bufferedOutput.finish();
          // False makes attachThread stop reading further requests from this connection.
          return false;
        }
        finally
        {
          thread.sendQueue = null;
        }
      }
    }
    // The response buffer is resized only when it differs from the application's setting.
    if (response.bufferedOutput.bufferSize != request.application.bufferSize)
      response.setBufferSize(request.application.bufferSize);
    thread.sendQueue = this;
    handling:
    {
      // The address check, login handling, access controller and servlet entries all run only when
      // no dispatcher is set yet for this request.
      if ((this.dispatcher == null) && (request.application.addressFilter != null) && (!request.application.addressFilter.isAddressAllowed(this.socket.getInetAddress())))
      {
        // A refused address gets a 403 and skips straight to the flush after the handling block.
        response.sendError(HttpServletResponse.SC_FORBIDDEN, "Access forbidden from this IP/hostname");
      }
      else
      {
        boolean handled = false;
        if (this.dispatcher == null)
        {
          if (request.requestPath.endsWith(loginCheckPath))
          {
            // A session is created if needed; bit 0 of status marks a form login awaiting its
            // credentials, and it is cleared here so the same submission is not processed twice.
            DorbevelHttpSession session = (DorbevelHttpSession)request.getSession(true);
            boolean loginPending = false;
            if ((session.status & 0x1) != 0)
              loginPending = true;
            if (loginPending)
            {
              session.status &= -2;
              PasswordAuthentication credentials = FormAuthenticator.extractCredentials(request);
              ByteString headerValue = request.getHeaderBytes(DorbevelHttpServletRequest.headerName);
              if (credentials != null)
              {
                // The user is looked up by name and kept only if the password matches; a missing
                // password is checked as an empty string, and a failed check leaves no user on the
                // request.
                request.user = request.application.getUserManager().getUser(credentials.getUserName());
                char[] password = credentials.getPassword();
                if ((request.user != null) && (!request.user.authenticate(password == null ? "" : new String(password))))
                  request.user = null;
              }
              // Only a successful login is stored in the session; a failed one still goes on to
              // the saved-path handling below.
              if (request.user != null)
                session.setUser(request.user);
              // With a saved login path, bit 1 of status is cleared and set again only when a
              // j_username parameter is present.
              if ((session.loginPath != null) && loginPending)
              {
                session.status &= -3;
                if (request.getParameter("j_username") != null)
                  session.status |= 2;
                // The value from getMaxThreads picks the next step: 1 with a saved method other
                // than POST, or 3, redirects the client to the saved path; any other value
                // forwards internally to it.
                int authMethod = request.application.config.getMaxThreads();
                if (((authMethod == 1) && (session.loginMethod != "POST")) || (authMethod == 3))
                {
                  String target = session.loginPath.toString();
                  if ((session.loginParameters != null) && (!session.loginParameters.isEmpty()))
                  {
                    // Builds the target as context root, saved path and URL-encoded parameters
                    // joined with &; a context root /shop, saved path /cart and one parameter id=7
                    // give /shop/cart?id=7. A context root of length 1 or less is left out.
                    StringBuffer url = new StringBuffer();
                    if ((request.application.contextRoot != null) && (request.application.contextRoot.length() > 1))
                      url.append(request.application.contextRoot);
                    url.append(target);
                    url.append('?');
                    Iterator iterator = session.loginParameters.entrySet().iterator();
                    while (iterator.hasNext())
                    {
                      Map.Entry entry = (Map.Entry)iterator.next();
                      url.append(URLEncoder.encode(entry.getKey().toString()));
                      url.append('=');
                      url.append(URLEncoder.encode(entry.getValue().toString()));
                      if (iterator.hasNext())
                        url.append('&');
                    }
                    target = url.toString();
                  }
                  else if ((request.application.contextRoot != null) && (request.application.contextRoot.length() > 1))
                  {
                    target = request.application.contextRoot.concat(target);
                  }
                  // Saved login data is cleared after the redirect and the handling block is left,
                  // so no dispatcher runs for this request.
                  response.sendRedirect(target);
                  session.loginPath = null;
                  session.loginParameters = null;
                  break handling;
                }
                // Internal forward: the saved path replaces the login path, and its parameters
                // become the request's saved parameters.
                request.requestPath = session.loginPath;
                request.savedParameters = session.loginParameters;
                session.loginPath = null;
                session.loginParameters = null;
              }
              else if (headerValue != null)
              {
                // Without a saved path, the header's value decides the target: its query part is
                // cut at the first ?, and the text after its last / is appended to the request
                // path; for /a/b.jsp?x=1 the appended text is b.jsp.
                int queryStart = headerValue.indexOf('?');
                if (queryStart > 0)
                  headerValue = headerValue.substring(0, queryStart);
                if (headerValue != null)
                  request.requestPath = request.requestPath.concat(headerValue.substring(headerValue.lastIndexOf('/') + 1));
              }
              else
              {
                // Without that header, the path is cut back to its last /, so
                // /app/j_security_check becomes /app/.
                request.requestPath = request.requestPath.substring(0, request.requestPath.lastIndexOf('/') + 1);
              }
            }
          }
          try
          {
            // Resolved with the possibly rewritten path; a SecurityException marks the request
            // handled, which blocks the later steps and the 404 branch.
            this.dispatcher = request.application.getRequestDispatcher(request.requestPath, request, response, true);
          }
          catch (SecurityException e)
          {
            handled = true;
          }
          catch (ServletException e)
          {
            // Follows root causes down through nested ServletExceptions, stopping at the first
            // UnavailableException, so the error can name the servlet that became unavailable.
            Throwable cause = e;
            while ((cause instanceof ServletException) && (((ServletException)cause).getRootCause() != null))
            {
              cause = ((ServletException)cause).getRootCause();
              if ((cause instanceof UnavailableException))
                break;
            }
            String servletName = null;
            if ((cause instanceof UnavailableException))
            {
              UnavailableException unavailable = (UnavailableException)cause;
              if (unavailable.getServlet() != null)
                try
                {
                  // The name comes from the stored instance info for OrionUnavailableException and
                  // otherwise from the servlet's own config; if reading it throws, only the
                  // OrionUnavailableException case gets a fallback name.
                  ServletConfig config = null;
                  if ((cause instanceof OrionUnavailableException))
                    config = ((OrionUnavailableException)cause).getInstanceInfo().config;
                  else
                    config = unavailable.getServlet().getServletConfig();
                  if (config != null)
                    servletName = config.getServletName();
                }
                catch (Throwable configError)
                {
                  if ((cause instanceof OrionUnavailableException))
                    servletName = ((OrionUnavailableException)cause).getInstanceInfo().config.getServletName();
                }
            }
            response.handleError(e, request, servletName);
            handled = true;
          }
          // An HttpIOException from the access controller is rethrown as a socket failure; any
          // other error is logged unless it is a SecurityException, recorded as a rejection and
          // answered by the application's deny handler.
          if ((request.application.accessController != null) && (!handled))
            try
            {
              request.application.accessController.service(request, response);
            }
            catch (Throwable t)
            {
              if ((t instanceof HttpIOException))
                throw ((IOException)t);
              if (!(t instanceof SecurityException))
                request.application.log("Error in access-controller", t);
              request.application.recordRejection(request.requestPath, request.method);
              request.application.denyHandler.reject(request, response);
              handled = true;
            }
          // Every entry is visited in order, even after one has produced output; an entry runs
          // when its nameBytes is absent or a prefix of the path and its pathBytes is absent or a
          // suffix.
          if ((request.application.servletEntries != null) && (!handled))
          {
            ByteString currentPath = request.requestPath;
            for (int index = 0; index < request.application.servletEntries.length; index++)
            {
              ServletEntry entry = request.application.servletEntries[index];
              try
              {
                if (((entry.nameBytes == null) || (currentPath.startsWith(entry.nameBytes))) && ((entry.pathBytes == null) || (currentPath.endsWith(entry.pathBytes))))
                  entry.servletInfo.servlet.service(request, response);
              }
              catch (Throwable t)
              {
                response.handleError(t, entry.servletInfo.config.getServletName());
                handled = true;
              }
              // The request counts as handled once the response holds buffered bytes, has a status
              // code or has an output stream, which skips the dispatcher below.
              if ((response.bufferedOutput.count > 0) || (response.statusCode != 0) || (response.bufferedOutput.out != null))
                handled = true;
            }
          }
        }
        if (!handled)
          if (this.dispatcher != null)
          {
            // In single-threaded mode only file dispatchers with loaded data no larger than
            // singleThreadedMaxSize are served; anything else returns false.
            if (singleThreaded)
            {
              if (!(this.dispatcher instanceof FileRequestDispatcher))
                return false;
              FileRequestDispatcher fileDispatcher = (FileRequestDispatcher)this.dispatcher;
              if ((fileDispatcher.handler == null) || (fileDispatcher.handler.data.length > HttpConnectionListener.singleThreadedMaxSize))
                return false;
            }
            try
            {
              // File and application dispatchers are called through their own entry points and any
              // other through the standard forward; errors name the servlet when an application
              // dispatcher carries one.
              if ((this.dispatcher instanceof FileRequestDispatcher))
                ((FileRequestDispatcher)this.dispatcher).serve(request, response);
              else if ((this.dispatcher instanceof AppRequestDispatcher))
                ((AppRequestDispatcher)this.dispatcher).forwardInternal(request, response);
              else
                this.dispatcher.forward(request, response);
            }
            catch (Throwable t)
            {
              ServletInstanceInfo info = null;
              if ((this.dispatcher instanceof AppRequestDispatcher))
                info = ((AppRequestDispatcher)this.dispatcher).servletInfo;
              response.handleError(t, (info == null) || (info.config == null) ? null : info.config.getServletName());
            }
          }
          else
          {
            // With no dispatcher, the application is looked up again from the current path when
            // the site has no mounted applications; filters then run in front of a 404, and a
            // filter's ServletException becomes a 500.
            if ((request.site != null) && (request.site.mountedApps == null))
              request.application = request.site.findAppForPath(request.requestPath);
            try
            {
              FilterChain chain = request.getFilterChain(request.requestPath, null);
              if (chain != null)
                new FilteredDispatcher(request.application, chain, new ErrorRequestDispatcher(HttpServletResponse.SC_NOT_FOUND, DorbevelHttpServletRequest.buildNotFoundMessage(request)), request.requestPath).forward(request, response);
              else
                response.sendError(HttpServletResponse.SC_NOT_FOUND, DorbevelHttpServletRequest.buildNotFoundMessage(request));
            }
            catch (ServletException e)
            {
              response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            }
          }
      }
    }
    // Flushed and finished before chaining, so the whole output of the first servlet is in the
    // buffer.
    if (response.writer != null)
      response.writer.flush();
    if (!response.bufferedOutput.closed)
      response.bufferedOutput.finish();
    // feed the buffered output of each servlet to the next one in the chain
    while (response.chainingServlet != null)
    {
      // The buffer's stream must be a ByteArrayOutputStream whenever a chaining servlet is set;
      // its bytes become the next servlet's request body, with length and content type taken from
      // the previous response.
      byte[] body = ((ByteArrayOutputStream)response.bufferedOutput.out).toByteArray();
      request.bodyStream = new ByteArrayInputStream(body);
      request.bodyReader = null;
      // originalPath keeps the path from before the first chained step and is not overwritten on
      // later steps.
      if (request.originalPath == null)
        request.originalPath = request.requestPath;
      request.bodyCache = null;
      request.contentLength = body.length;
      request.contentType = response.contentType;
      // Response state is cleared so the next servlet starts with an empty, uncommitted response.
      response.contentLength = -1;
      response.outputState = 0;
      response.writer = null;
      response.committed = false;
      response.contentType = null;
      response.bufferedOutput.reset(response);
      ServletInstanceInfo chained = response.chainingServlet;
      // Cleared before the call, so the loop ends unless the chained servlet sets a new one.
      response.chainingServlet = null;
      // The thread's context container points at the request's application during the call and is
      // restored afterwards even if the servlet throws.
      ContextContainer previousContainer = thread.threadState.contextContainer;
      try
      {
        thread.threadState.contextContainer = request.application;
        chained.servlet.service(request, response);
      }
      catch (Throwable t)
      {
        // Socket failures end the request; any other error becomes an HTML error page and stops
        // the chain.
        if ((t instanceof HttpIOException))
          throw ((IOException)t);
        response.chainingServlet = null;
        response.contentType = "text/html";
        response.handleError(t, chained.config == null ? null : chained.config.getServletName());
      }
      finally
      {
        thread.threadState.contextContainer = previousContainer;
      }
      if (response.writer != null)
        response.writer.flush();
      if (!response.bufferedOutput.closed)
        response.bufferedOutput.finish();
    }
    // The site's balancer, when present, is called after the response has been finished.
    if (request.site.balancer != null)
      request.site.balancer.service(request, response);
    // Any unread POST or PUT body is marked consumed before the connection reads its next request.
    if ((request.method == "POST") || (request.method == "PUT"))
    {
      request.remainingBodyBytes = 0;
      request.getInputStream();
    }
    if (request.bodyReader != null)
      request.bodyReader.release();
    // Counters updated by the request are copied back so the next readRequest call on this
    // connection receives them.
    this.savedCounterA = request.savedCounterA;
    this.savedCounterB = request.savedCounterB;
    thread.sendQueue = null;
    // The thread keeps this application as its context container after the request; attachThread
    // clears it when the connection ends.
    if (request.application != null)
      thread.threadState.contextContainer = request.application;
    else
      thread.threadState.contextContainer = null;
    // Cleared so the next request on the connection resolves its own dispatcher.
    this.dispatcher = null;
    return true;
  }

  /**
   * Answers a protocol error with a bare error status, and only if nothing has been sent yet: the
   * request moves to the last site in applications, its root application and path /. If the root
   * application cannot be created, the failure is logged and the previous application stays on the
   * request.
   */
  public void handleHttpError(DorbevelHttpServletRequest request, DorbevelHttpServletResponse response, HttpException exception)
    throws IOException
  {
    if (!response.committed)
    {
      request.site = this.applications[(this.applications.length - 1)];
      try
      {
        request.application = request.site.getRootApp();
      }
      catch (InstantiationException e)
      {
        request.site.log("Error initializing default application: " + e.getMessage());
      }
      // The path is pointed at the shared root constant's byte array instead of a copy, replacing
      // the view the request had parsed.
      request.requestPath.data = rootPath.data;
      request.requestPath.offset = rootPath.offset;
      request.requestPath.length = rootPath.length;
      response.sendError(exception.getStatusCode());
    }
  }

  private final void resetCounters()
  {
    this.savedCounterA = 0;
    this.savedCounterB = 0;
  }

  /**
   * Links the new request and response to each other; the pair lives as long as the worker and is
   * recycled between requests.
   */
  public RequestWorker(WebSiteManager manager)
  {
    resetCounters();
    this.server = manager;
    this.request = new DorbevelHttpServletRequest();
    this.response = new DorbevelHttpServletResponse();
    this.request.response = this.response;
    this.response.request = this.request;
  }
}
