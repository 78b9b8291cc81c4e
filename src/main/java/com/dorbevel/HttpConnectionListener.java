/*
 * Accepts TCP connections for a set of web sites bound to one address and port and hands each
 * socket on to request workers. The constructor opens a plain or SSL server socket; run waits
 * until addListener has supplied at least one site, then loops on accept until stop clears running
 * and closes the socket. In the default mode each socket is queued with the current site array in
 * the shared arrays of WebSiteManager under its sockets lock, and the host is asked for a handler
 * when busyCount passes sitePoolIndex. In single-threaded mode the accept thread reads and
 * dispatches the first request itself. RequestWorker objects are recycled through one static pool
 * shared by all listeners.
 */
package com.dorbevel;

import com.dorbevel.server.ApplicationServerThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/**
 * The Tcp listener.
 *
 */
public class HttpConnectionListener implements Runnable {
  /**
   * Stack of idle workers: acquire pops from the top, release pushes and grows the array; both
   * hold poolLock.
   */
  private static RequestWorker[] requestPool = new RequestWorker[10];
  private static int requestPoolSize;
  private static Object poolLock = new Object();

  /**
   * Sent as raw bytes to refuse a connection when the error count reaches the request limit and no
   * redirect response is configured.
   */
  private static final byte[] unavailableResponse =
    StringUtils.toIso88591Bytes(
        "HTTP/1.1 503 Service Unavailable\r\n\r\n"
      + "<HTML><HEAD>"
      + "<TITLE>503 Server too busy</TITLE>"
      + "</HEAD><BODY>"
      + "<H1>503 Server too busy</H1>"
      + "</BODY></HTML>");

  /**
   * Read once at class load from system properties, false when unset.
   */
  public static final boolean singleThreaded =
    SystemProperties.getBooleanProperty("http.single.threaded", false);

  public static final boolean booster =
    SystemProperties.getBooleanProperty("http.booster", false);

  public static final int singleThreadedMaxSize = readSingleThreadedMaxSize();
  /**
   * An unset or non-numeric property falls back to 8192.
   */
  public static int readSingleThreadedMaxSize() {
    String s = System.getProperty("http.singlethreaded.maxsize");
    if(s!=null) { try { return Integer.parseInt(s); } catch (NumberFormatException e){ } }
    return 8192;
  }

  WebSiteManager server;
  ServerSocket serverSocket;
  HttpSite[] listeners;
  InetAddress address;
  int port;
  boolean secure;
  boolean running;
  /** True while run() accepts; stop waits for its end, so that the port is free once it returns. */
  volatile boolean accepting;

  public boolean isSecure() {
    return secure;
  }

  /**
   * Stops the server
   */
  public synchronized void stop() {
    // Cleared first so that when closing the socket makes a blocked accept throw, run sees running
    // false and leaves its loop.
    running = false;

    if (serverSocket != null) {
      try {
        serverSocket.close();
        // At most 5 seconds, as the accept loop may be waiting for a free worker.
        for (int i = 0; i < 500 && accepting; i++) Thread.sleep(10);
      } catch (IOException ignored) {
      } catch (InterruptedException ignored) {
      }
    }
  }

  /**
   * Waits until listeners is filled in
   */
  protected boolean awaitListeners() {
    try {
      // Polls every 250 ms until a site is registered; returns false if stop cleared running
      // meanwhile or the thread was interrupted.
      while (running && (listeners == null || listeners.length < 1)) {
        Thread.yield();
        Thread.sleep(250);
      }
      if (running) {
        return true;
      }
    } catch (InterruptedException ignored) {
    }
    return false;
  }

  /**
   * Handles connection requests.
   */
  public void run() {
    // In single-threaded mode, the worker kept ready for the next socket; it is set to null
    // whenever ownership passes to the host, so the finally block below fetches a new one.
    RequestWorker ahb_busy = null;
    // Counts accepts between samples of the thread group size that decide whether to yield.
    int ctr = 0;
    boolean manyThreads = false;

    ThreadGroup tg = Thread.currentThread().getThreadGroup();
    ApplicationServerHost h = server.server.getHost();

    if (!awaitListeners()) {
      return;
    }

    Thread.currentThread().setName("HttpConnectionListener " +
                                   Arrays.asList(listeners));

    // Start time, used to treat SSL errors in the first 2 seconds as fatal.
    long first_time = System.currentTimeMillis();
    accepting = true;
    try {
    serverLoop:while (running) {
      try {
        Socket socket = serverSocket.accept();

        try {
          if (singleThreaded ) {

            if (ahb_busy==null)
              ahb_busy = acquireRequestHandler(server);

            InputStream  in = socket.getInputStream();
            // Reads only bytes already available, without blocking, so len may be 0 when the
            // request has not yet arrived.
            int av = in.available();
            int len = in.read(ahb_busy.request.buffer,0,av);

            try {
              OutputStream out = socket.getOutputStream();
              ahb_busy.request.setSocket(socket);
              ahb_busy.response.bindOutput(out);

              // Parses from the bytes just read (0 to len); true means the request is complete
              // here and can be dispatched on this thread.
              if (ahb_busy.request.readRequest(in,
                                   out,
                                   listeners,
                                   0,
                                   len,
                                   true)) {
                ahb_busy.socket = socket;
                // False means the request was not finished inline; the worker, with savedCounterB
                // holding the bytes already read, is launched on its own thread and this thread
                // lets go of it.
                if (!ahb_busy.dispatchRequest(
                                             (ApplicationServerThread)Thread.currentThread(),
                                             ahb_busy.request,
                                             ahb_busy.response,
                                             in,
                                             socket.getOutputStream(),
                                             true
                                             )) {
                  ahb_busy.savedCounterB = len;
                  h.launch(ahb_busy);
                  ahb_busy = null;
                  continue;
                }

                // For a chunked response the worker is reset and handed to the host; for any other
                // the connection ends by closing the socket here.
                if (ahb_busy.response.chunked ) {
                  ahb_busy.request.reset();
                  ahb_busy.response.recycle();
                  ahb_busy.request.socket = null;
                  ahb_busy.applications = listeners;
                  h.handleRequest(server, ahb_busy);
                  ahb_busy = null;
                } else {
                  socket.close();
                }
                continue;
              } else {
                // The request could not be parsed from the bytes read so far; the host carries on
                // with this worker, and savedCounterB records how many bytes its buffer already
                // holds.
                ahb_busy.savedCounterB = len;
                ahb_busy.applications = listeners;
                h.handleRequest(server, ahb_busy);
                ahb_busy = null;
                continue;
              }
            }
            catch( IOException ioe ) {
              try {socket.close();}catch(IOException ignored){};
            } catch ( Throwable t ) {
              server.getServer().log( "Internal error in Http-Server",t);
            } finally {
              // Runs even after continue: a worker still held was used only inline and is reset
              // for reuse, while a null one was handed off, so a fresh one is taken from the pool.
              if (ahb_busy!=null) {
                ahb_busy.request.reset();
                ahb_busy.response.recycle();
                ahb_busy.reset();
              }
              else {
                ahb_busy = acquireRequestHandler(server);
                ahb_busy.applications = listeners;
              }
            }
          }
          // Overload gate: with errorCount at requestLimit, wait up to getSessionCount() seconds
          // for it to fall (a count of 5 allows 5000 ms), otherwise answer with the redirect or
          // 503 bytes and close.
          if (server.errorCount >= server.requestLimit) {
            boolean failed = true;
            if (server.getConfig3().getSessionCount()>0) {
              long stop = System.currentTimeMillis() + server.getConfig3().getSessionCount() * 1000L;
              do {
                Thread.yield();
                if (server.errorCount<server.requestLimit) {
                  failed=false;
                  break;
                }
              } while (stop>System.currentTimeMillis());
            }
            if (failed) {
              if (server.redirectResponse!=null)
                socket.getOutputStream().write(server.redirectResponse);
              else socket.getOutputStream().write(unavailableResponse);
              socket.close();
              continue;
            }
          }
          // The manager's socket arrays form a bounded queue guarded by server.sockets; this
          // thread waits while all slots are full, which is why stop allows up to 5 seconds.
          synchronized (server.sockets) {
            while (server.busyCount == server.sockets.length) {
              server.sockets.wait();
            }

            server.sockets[server.busyCount] = socket;
            // Each socket is queued with the site array current at accept time, so later listener
            // changes do not affect sockets already queued.
            server.sitePool[server.busyCount++] = listeners;
            // When busyCount passes sitePoolIndex the host is asked for another handler; in
            // booster mode this happens once and a QueueDrainer is launched and kept in
            // server.listener, otherwise errorCount and idleCount grow for each such socket.
            if (server.sitePoolIndex < server.busyCount) {
              if (booster) {
                if (server.listener == null) {
                  server.idleCount++;
                  h.handleRequest(server, null);
                  server.listener = new QueueDrainer(server);
                  h.launch(server.listener);
                }
              } else {
                server.errorCount++;

                server.idleCount++;
                h.handleRequest(server, null);
              }
            }
          }

        } finally {
          // ctr runs 0 to 51 and resets when it reads 51, so the active thread count is sampled
          // once every 52 accepts.
          if (ctr++>50) {
            ctr=0;

            if (tg. activeCount()>100) {
              manyThreads = true;
            } else {
              manyThreads = false;
            }

          }
          // With more than 100 active threads, yield on every fourth accept ((ctr&3)==0, e.g. ctr
          // 0, 4, 8) so workers get time to run.
          if (manyThreads && (ctr&3)==0) {
            Thread.yield();
          }

        }

      } catch (IOException e) {
        // An IOException whose class name contains ssl within 2 seconds of starting stops the
        // listener; later or non-SSL errors are ignored while running stays true.
        if (System.currentTimeMillis()<first_time+2000) {
          if (e.getClass().getName().toLowerCase().indexOf("ssl")>=0) {
            running = false;
            server.log("Error listening to SSLServerSocket: "+e.getMessage());
            System.err.println("Error listening to SSLServerSocket: "+e.getMessage());
          }
        }

        if (!running) break serverLoop;
      }
    }
    } catch ( InterruptedException ie ) {
      // The interrupt comes from waiting on server.sockets; the socket is closed so the port is
      // released.
      try { serverSocket.close(); } catch ( IOException ioe1 ) {}
    } finally {
      // Cleared on every exit path so the wait loop in stop ends.
      accepting = false;
    }
  }

  /**
   * Removes a WebSite.
   *
   * @param module  the module to remove
   */
  public void removeWebSite(WebModule module) {
    // Each match is copied around its index into a new array one shorter, e.g. removing index 1 of
    // [a, b, c] gives [a, c]; arrays already queued with sockets keep their old contents.
    for (int i = 0; listeners != null && i < listeners.length; i++) {
      HttpSite site = listeners[i];
      if (site.getSiteConfig().equals(module)) {
        HttpSite[] newListeners = new HttpSite[listeners.length - 1];
        System.arraycopy(listeners, 0, newListeners, 0, i);
        System.arraycopy(listeners, i + 1, newListeners, i,
                         newListeners.length - i);
        listeners = newListeners;
      }
    }
  }

  /**
   * Prepends a listener.
   */
  protected void prependListener(HttpSite listener) {
    // Builds a new array one longer with the site at index 0, e.g. prepending x to [a, b] gives
    // [x, a, b].
    int len = 1;

    if (listeners != null) {
      len = listeners.length + 1;
    }

    HttpSite[] newListeners = new HttpSite[len];

    if (listeners != null) {
      System.arraycopy(listeners, 0, newListeners, 1, listeners.length);
    }

    newListeners[0] = listener;
    listeners = newListeners;
  }

  /**
   * Appends a listener.
   */
  protected void appendListener(HttpSite listener) {
    HttpSite[] newListeners;

    if (listeners == null) {
      newListeners = new HttpSite[1];
    } else {
      newListeners = new HttpSite[listeners.length + 1];

      System.arraycopy(listeners, 0, newListeners, 0, listeners.length);
    }

    newListeners[newListeners.length - 1] = listener;
    listeners = newListeners;
  }

  /**
   * Adds a listener.
   */
  public void addListener(HttpSite listener) {
    // Sites with aliases go first; a site with a publicAddress also goes first when the current
    // first site has no aliases; every other site is appended.
    if (listener.aliases != null) {
      prependListener(listener);
    } else if (
      (listener.publicAddress != null)
        && (listeners != null && listeners.length > 0)
        && (listeners[0].aliases == null)) {
          prependListener(listener);
        } else {
      appendListener(listener);
    }
  }

  /**
   * aquire a request handler with a pool!
   */
  public static RequestWorker acquireRequestHandler( WebSiteManager server) {

    RequestWorker dt = null;
    synchronized (poolLock) {
      if (requestPoolSize > 0) {
        dt = requestPool[--requestPoolSize];
        // A pooled worker is rebound to the requesting manager, since the pool is shared by all
        // listeners.
        dt.server = server;
      }
    }

    if (dt==null) dt = new RequestWorker( server );
 return dt;
  }

  public static void releaseRequestHandler(RequestWorker dt) {
    synchronized (poolLock) {
      // A full pool doubles before the push, e.g. from 10 slots to 20, so release never drops a
      // worker.
      if (requestPoolSize >= requestPool.length) {
        RequestWorker[] temp = requestPool;
        requestPool = new RequestWorker[temp.length*2];
        System.arraycopy(temp,0,requestPool,0,temp.length);
      }
      requestPool[requestPoolSize++] =  dt;
    }
  }

  protected int getPort(final WebModule module ) {
    return module.getPort();
  }

  private final void markRunning() {
     running = true;
  }

  /**
   * Constructs an HttpConnectionListener from a WebSiteManager.
   */
  public HttpConnectionListener(WebSiteManager iserver, InetAddress addr, WebModule module)
  throws IOException, InstantiationException {

    super();

    // running is true from construction, so run may start before any site is added and
    // awaitListeners will wait for one.
    markRunning();

    server = iserver;
    address = addr;
    port = getPort(module);

    // isCompiled selects an SSL socket over a plain one; an SSL site without ssl-config fails
    // construction, and a missing SSL class is reported as an IOException.
    secure = module.isCompiled();
    if (secure) {
      try {
        if (module.getSslConfig() != null) {
          serverSocket =
            module.getSslConfig().openServerSocket(
            iserver.getServer().getLibLoader(),
                  address, port, iserver.getConfig3().getErrorCount());
        } else {
          throw new InstantiationException(
              "web-site with secure=\"true\" must define a ssl-config");
        }
      } catch (NoClassDefFoundError e) {
        throw new IOException(
            "SSLite not installed (needed for SSL support, put sslite2.jar"
          + " in the Orion directory)");
      }
    } else {
      serverSocket =
        WebSiteManager.createServerSocket2(
          port,
                  iserver.getConfig3().getErrorCount(),
          address,
          iserver.getServer().getLibLoader(),
          module.getDomain());
    }
  }
}
