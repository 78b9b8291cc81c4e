/*
 * Ties one site configuration to a bound address and port, and maps request paths to web
 * application contexts: first a per-user "~name" application, then the mounted applications, then
 * the default application. The parallel arrays apps, mounts and mountNames share one index; most
 * methods that read or change them are synchronized on the host, and the per-user cache appCache
 * is also locked on its own monitor. configure must run after the constructor; it builds the mount
 * tables through initApps and sends the cluster start heart-beat. Contexts are created lazily
 * through server.resolveServlet and are destroyed by launching a ContextRunnable on the
 * application thread pool. checkUpdates, expireApps and destroy later reload, expire or tear down
 * contexts, and destroy sends the matching stop heart-beat.
 */
package com.dorbevel;

import com.dorbevel.server.ThreadState;
import com.dorbevel.server.http.HttpDateFormat;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ErrorHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;
import javax.servlet.RequestDispatcher;

/**
 * Store information about one virtual host.
 */

public class VirtualHost
extends NetworkServiceBase
implements Comparable {

  SiteConfig webSite;
  /**
   * Read from the server property "http.send.etag" when each instance is constructed, defaulting
   * to false.
   */
  boolean sendEtag = ServerProperties.getBoolean("http.send.etag", false);
  SiteHandler clusterGroup;
  protected long maxIdle;
  public boolean clustered;
  boolean sessionSticky;
  public HttpServerManager server;
  /**
   * Null until it is resolved, either eagerly by initApps for load-on-startup or lazily by
   * selectApp and getDefaultApp; it is reset to null when expired, reconfigured or detached, so
   * the next access rebuilds it.
   */
  private WebAppContext defaultApp;
  /**
   * A null slot means the mount at the same index is not loaded yet or was expired or detached;
   * selectApp fills it on the next matching request.
   */
  WebAppContext[] apps;
  WebAppReference[] mounts;
  ByteString[] mountNames;
  InetAddress address;
  public InetAddress publicAddress;
  String hostAddress;
  int port;
  public int clusterPort;
  public ByteString hostName;
  public ByteString[] aliases;
  public boolean ssl;
  /**
   * Per-user contexts keyed by the ByteString user name. The map is created on the first lookup in
   * getUserApp, and every read or change of it is done inside synchronized(appCache).
   */
  protected Map appCache;
  public int connectTimeout;
  public int readTimeout;
  public int maxConnections;
  public int minThreads;
  public int maxThreads;
  public long createdTime = System.currentTimeMillis();
  public int groupId;

  public static final Comparator hostComparator = new ServerAddressComparator();

  /**
   * The context is found by reference; the loop does not stop at the first hit, so every slot
   * holding the same context is cleared. In both branches the detached context is then destroyed
   * on the application thread pool.
   */
  public synchronized void detachApp(WebAppContext app) {
    if (app != defaultApp) {
      //don't remove the defaultApp
      for (int i = 0; i < apps.length; i ++) {
        if (apps[i] == app) {
          apps[i] = null;
          //re-create the application if load on startup is on
          if (mounts[i].isLoadOnStartup())
            app.recreate(this, mounts[i].getRoot());
        }
      }
    } else {
      defaultApp = null;
      //re-create the application if load on startup is on
      if (webSite.getDefaultApp().isLoadOnStartup())
        app.recreate(this, "/");
    }

    // Destroy the detached context through the application thread pool
    server.getApplicationServer().getThreadPool().launch(new ContextRunnable(app));
  }

  /**
   * Get the value of server.
   * @return Value of server.
   */
  public HttpServerManager getServer() {
    return server;
  }

  protected void initApps()
    throws InstantiationException
  {
    // When the site has no servlet configs, apps stays null, and selectApp then sends every
    // non-user path to the default application.
    apps = null;
    List list = webSite.getServletConfigs();
    if (webSite.getDefaultApp() != null && webSite.getDefaultApp().isLoadOnStartup()) {
      // A default application without load-on-startup is left null here and is resolved on first
      // use.
      defaultApp = server.resolveServlet(webSite.getDefaultApp(), this);
    }
    if (!list.isEmpty()) {
      apps = new WebAppContext[list.size()];
      mounts = new WebAppReference[list.size()];
      mountNames = new ByteString[list.size()];

      for (int i = 0; i < apps.length; i++) {
        mounts[i] = (WebAppReference) list.get(i);
        // Roots go through the server's byte-string cache so that selectApp can compare them with
        // request paths as bytes.
        mountNames[i] = server.getApplicationServer().byteStringCache.getByteString(mounts[i].getRoot());
        if (mounts[i].isLoadOnStartup()) {
          apps[i] = server.resolveServlet(mounts[i], this);
        }
      }

      // Sort by descending mount name length using bubble sort
      boolean changed = true;

      // Sorts by descending root length and swaps all three arrays together so the indexes stay
      // aligned. For example, roots "/a" and "/a/b" become "/a/b", "/a", so "/a/b/c" is matched by
      // the longer mount first. Roots of equal length are never swapped, so they keep their
      // configured order.
      while(changed) {
        changed = false;
        for (int i = 0; i < mounts.length-1; i++) {
          if (mountNames[i].getLength() < mountNames[i+1].getLength()) {
            changed = true;

            ByteString mname = mountNames[i];
            WebAppReference mount = mounts[i];
            WebAppContext app = apps[i];

            mountNames[i] = mountNames[i+1];
            apps[i] = apps[i+1];
            mounts[i] = mounts[i+1];

            mountNames[i+1] = mname;
            mounts[i+1] = mount;
            apps[i+1] = app;
          }
        }
      }
    }
  }

  public void validateSsl()
    throws InstantiationException
  {
    if (!ssl)
      return;

  }


  /**
   * Shows the public address when it is set, otherwise the bind address, then the port and the
   * aliases as a list.
   */
  public String toString() {
    return
       (publicAddress == null ? address : publicAddress) +
       ":" +
       port +
       (aliases == null ? "" : (":" + Arrays.asList(aliases)));
  }


  public VirtualHost(HttpServerManager server) {
    this.server = server;
  }

  protected byte[] clusterIdBytes;

  /**
   * Also called again by checkUpdates on the same site object after the loaded contexts have been
   * handed off for destruction. super.configure runs first, and initApps and the start heart-beat
   * come last.
   */
  public void configure(SiteConfig site)
      throws InstantiationException
  {
    super.configure(site);

    groupId = site.getTimeout();
    if (site.getClusterIsland() >= 0) {
      // Builds a 9-character cluster id: indexes 0 to 5 take 6 bits each of an int made from the
      // bind address bytes, with byte 0 in the lowest bits, and indexes 6 to 8 take 6 bits each of
      // the port. For port 8080, the low-order groups are 16, 62 and 1.
      clusterIdBytes = new byte[9];
      byte[] addrBytes = site.getBindAddress().getAddress();
      int tmp = (addrBytes[3] << 24) + (addrBytes[2] << 16) + (addrBytes[1] << 8) + addrBytes[0];
      int i = 0;
      // An all-zero bind address sums to 0 and is rejected, since a cluster island needs a
      // specific address to connect to.
      if (tmp == 0) {
        throw new InstantiationException("Cannot use host=\"[ALL]|0.0.0.0\" when using cluster-island=\"x\", a specific public IP/hostname for the balancer to connect to must be supplied");
      }
      // i is not reset between the two loops, so the port characters continue at index 6.
      for (; i < 6; i++) {
        clusterIdBytes[i] = (byte) Base64Encoder.encodeChar(tmp & 0x3F);
        tmp >>= 6;
      }
      // Port id
      tmp = site.getPort();
      for (; i < 9; i++) {
        clusterIdBytes[i] = (byte) Base64Encoder.encodeChar(tmp & 0x3F);
        tmp >>= 6;
      }
      // Any '+' is replaced by '-' and any '/' by '_' after encoding.
      for (i = 0; i < 9; i++) {
        if (clusterIdBytes[i] == (byte) '+') {
          clusterIdBytes[i] = '-';
        } else if (clusterIdBytes[i] == '/') {
          clusterIdBytes[i] = '_';
        }
      }
    }
    webSite = site;
    clustered = site.isClustered();
    ssl = site.isSecure();
    // maxIdle takes site.getLastModified(); expireApps uses it as the inactivity limit for cached
    // per-user applications.
    this.maxIdle = site.getLastModified();

    address = site.getBindAddress();
    // This value is only a starting point; the block below sets hostName from the configured host
    // name, then the first alias, then the bind address name.
    hostName = new ByteString(address.getHostName());
    sessionSticky = site.isDefault();

    List mappings = site.getMappings();
    if (mappings.size() > 0) {
      aliases = new ByteString[mappings.size()];
      for (int i = 0; i < mappings.size(); i++) {
        aliases[i] = new ByteString((String)mappings.get(i));
      }
    } else {
      aliases = null;
    }

    if (site.getHostName() != null) {
      hostName = new ByteString(site.getHostName());
    }
    else if (aliases != null) {
      hostName = aliases[0];
    } else if (address != null)
      hostName = new ByteString(address.getHostName());

    hostAddress = address.getHostAddress();

    validateSsl();

    // The handler comes from site.getAccessLog() and is given the site logger.
    clusterGroup = site.getAccessLog();

    if (clusterGroup != null) {
      clusterGroup.setLogger(site.getLogger());
    }

    port = site.getPort();
    // clusterPort takes site.getMaxThreads() when it is positive and otherwise equals port.
    if (site.getMaxThreads() > 0)
      clusterPort = site.getMaxThreads();
    else
      clusterPort = port;

    // Builds the mount tables before the start heart-beat is sent.
    initApps();

    sendStartBeat();
  }

  /**
   * Get the site configuration bean.
   */
  public SiteConfig getSite() {
    return webSite;
  }

  /**
   * With shutdownApps true, contexts are destroyed asynchronously on the application thread pool;
   * with false, shutdown() runs on the calling thread. The fields are not cleared either way.
   */
  public synchronized void destroy(boolean shutdownApps) {
    sendStopBeat();

    if (defaultApp != null) {
      if (shutdownApps) {
        // Destroy the context through the application thread pool
        server.getApplicationServer().getThreadPool().launch(new ContextRunnable(defaultApp));
      } else {
        defaultApp.shutdown();
      }
    }

    if (apps != null) {
      for (int i = 0; i < apps.length; i++) {
        if (apps[i] != null) {
          if (shutdownApps) {
            // Destroy the context through the application thread pool
            server.getApplicationServer().getThreadPool().launch(new ContextRunnable(apps[i]));
          } else {
            apps[i].shutdown();
          }
        }
      }
    }

    if( appCache!=null ) {
      synchronized( appCache ) {
        Iterator i = appCache.values().iterator();
        while(i.hasNext()) {
          WebAppContext app = (WebAppContext)i.next();
          if (shutdownApps) {
            // Destroy the context through the application thread pool
            server.getApplicationServer().getThreadPool().launch(new ContextRunnable(app));
          } else {
            app.shutdown();
          }
        }
      }
    }
  }

  /**
   * Reconfigures the host if the site configuration changed, and reloads
   * applications whose user manager or contents changed.
   */
  public synchronized void checkUpdates()
    throws InstantiationException
  {
    // A failed update is printed to standard error and not rethrown, so the comparison below still
    // runs on the site's current values.
    if (this.webSite.isUpdated()) {
      try {
        this.webSite.update();
      } catch (InstantiationException e) {
        System.err.println("Error initializing site "+webSite+": "+e.getMessage());
      }

      // The host is rebuilt in place only when the address, port and SSL flag are unchanged;
      // otherwise the site is invalidated and the server is asked to reconfigure.
      if (this.webSite.getBindAddress().equals(
        publicAddress == null ? address : publicAddress)
        && port == webSite.getPort()
        && ssl == webSite.isSecure()) {
        // The loaded contexts are destroyed on the application thread pool before the host is
        // rebuilt, and the stop heart-beat pairs with the start heart-beat sent by configure.
        sendStopBeat();
        if (defaultApp != null) {
          server.getApplicationServer().getThreadPool().launch(new ContextRunnable(defaultApp));
          defaultApp = null;
        }
        // These slots need no clearing because configure calls initApps, which replaces the apps
        // array.
        if (apps != null) {
          for (int i = 0; i < apps.length; i++) {
            if (apps[i] != null)
              server.getApplicationServer().getThreadPool().launch(new ContextRunnable(apps[i]));
          }
        }
        configure(webSite);
      } else {
        webSite.invalidate();
        server.reconfigure();
      }
    }

    // Runs after any reconfiguration, so it checks only contexts that are loaded now: a changed
    // user manager is updated and its context notified, and contexts that report needsReload are
    // reloaded.
    if (defaultApp != null) {
      if (defaultApp.userManager != null && defaultApp.userManager.isUpdated()) {
        defaultApp.userManager.update();
        defaultApp.userManagerUpdated();
      }

      if (defaultApp.needsReload()) {
        defaultApp.reload();
      }
    }

    if (apps != null) {
      for (int i = 0; i < apps.length; i++) {
        WebAppContext app = apps[i];
        if (app == null)
          continue;

        if (app.userManager != null && app.userManager.isUpdated()) {
          app.userManager.update();
          app.userManagerUpdated();
        }

        if (app.needsReload()) {
          app.reload();
        }
      }
    }
  }

  /**
   * @throws InstantiationException if the context couldn't be initialized
   */
  public synchronized WebAppContext selectApp(ByteString path)
    throws InstantiationException
  {
    //check for a per-user (~user) application
    if (path.length > 2 && path.charAt(1) == '~') {
      // For "/~bob/index.html" the slash is found at index 5 and the user is "bob"; for "/~bob"
      // there is no slash and the rest of the path is the user. If no user application is found,
      // matching continues with the mounts.
      int slashPos = path.indexOf('/', 2);
      WebAppContext app = null;

      if (slashPos < 0) {
        app = getUserApp(path.substring(2));
      } else {
        app = getUserApp(path.substring(2, slashPos));
      }

      if (app != null) {
        app.accessed = true;
        return app;
      }
    }

    //default handler
    if (apps == null) {
      if (defaultApp == null)
        defaultApp = server.resolveServlet(webSite.getDefaultApp(), this);

      defaultApp.accessed = true;
      return defaultApp;
    }

    //regular web applications
    for (int i = 0; i < apps.length; i++) {
      // A mount matches only on a path-segment boundary: with root "/shop", the paths "/shop" and
      // "/shop/cart" match, but "/shopping" does not. Because roots are sorted longest first, the
      // first match is the most specific one.
      if (path.startsWith(mountNames[i])
        && (path.length == mountNames[i].length
        || path.data[path.offset+mountNames[i].length] == '/')) {
        // The mount is loaded on its first matching request.
        if (apps[i] == null) {
          apps[i] = server.resolveServlet(mounts[i], this);
        }

        apps[i].accessed = true;
        return apps[i];
      }
    }

    if (defaultApp == null)
      defaultApp = server.resolveServlet(webSite.getDefaultApp(), this);

    defaultApp.accessed = true;
    return defaultApp;
  }

  /** Clears the caches of the loaded applications.
   *
   */
  public synchronized void clearCaches() {
    // The field is read once into a local so the null check and the call use the same reference.
    WebAppContext defaultApp = this.defaultApp;
    if (defaultApp != null) {
      defaultApp.clearCaches();
    }
    if (apps != null) {
      for (int i = 0; i < apps.length; i++) {
        if (apps[i] != null)
          apps[i].clearCaches();
      }
    }
  }

  /**
   * Gets the application that should be the default one
   * returned if no explicit app is selected.
   */
  public synchronized WebAppContext getDefaultApp()
    throws InstantiationException
  {
    if (defaultApp == null)
      defaultApp = server.resolveServlet(webSite.getDefaultApp(), this);

    return defaultApp;
  }

  /**
   * Sends the cluster start heart-beat and starts the loaded applications.
   */
  public synchronized void start() {
    sendStartBeat();
    if (defaultApp != null)
      defaultApp.start();
    if (apps != null) {
      for (int i = 0; i < apps.length; i++) {
        if (apps[i] != null)
          apps[i].start();
      }
    }
  }

  // ******************************************
  // Comparable
  // ******************************************


  public int compareTo(Object object) {
    // Sorts hosts with a bind address ahead of those without, and orders the address text in
    // descending order. Next comes the port in ascending order, then hosts with aliases ahead of
    // those without, ordered by first alias. If neither has aliases, a host with a public address
    // comes first.
    VirtualHost other = (VirtualHost) object;

    int hval;

    if (other.address == null) {
      if (address != null)
        return 1;
    } else {
      if (address == null)
        return -1;
      else {
        String tmp = other.address.getHostAddress();
        hval = address.getHostAddress().compareTo(tmp);
        if (hval != 0) {
          return -hval;
        }
      }
    }

    hval = port - other.port;
    if (hval != 0)
      return hval;

    if (aliases != null) {
      if (other.aliases == null)
        return -1;
      else
        return aliases[0].compareBytes(other.aliases[0]);
    } else {
      if (other.aliases == null) {
        if (publicAddress != null)
          return -1;
        else if (other.publicAddress != null)
          return 1;
        else
          return 0;
      } else
        return 1;
    }
  }

  /**
   * @return Value of hostName.
   */
  public String getHostName() {
    return hostName == null ? null : hostName.toString();
  }

  /**
   * flushes streams
   */
  public void flush() {
    // Reads the fields into locals without taking the host lock, so the loop works on a single
    // snapshot of the array.
    WebAppContext d = defaultApp;
    if (d!=null)
      d.flush();
    WebAppContext[] apps = this.apps;
    if (apps!=null) {
      for(int i=0; i<apps.length; i++) {
        WebAppContext app = apps[i];
        if (app!=null)
          app.flush();
      }
    }
  }

  /**
   * Returns a map from {mount path, application name} to the application
   * context, or to the error message if the application failed to initialize.
   */
  public synchronized Map getAppMap( ErrorHandler eh )
    throws InstantiationException
  {
    // The keys are String arrays, which HashMap compares by reference. Each put therefore adds a
    // new entry, and a lookup needs the same array instance.
    Map m = new HashMap();
    try {
      m.put(new String[] { "/",
        ((WebApplicationConfig) getDefaultApp().getConfig()).getName() }, getDefaultApp());
    }
    catch (InstantiationException ex) {
      // With no handler, the exception is rethrown. If handleEvent returns true, the error message
      // is stored with the name "<unknown>"; a false result or a RemoteException rethrows the
      // original exception.
      if (eh==null)
        throw ex;
      else {
        try {
          if (eh.handleEvent(ex.getMessage(), 2))
            m.put(new String[] {"/", "<unknown>"}, ex.getMessage());
          else
            throw ex;
        }
        catch (RemoteException ex2) {
          throw ex;
        }
      }
    }
    if (apps != null) {
      for (int i = 0; i < apps.length; i++) {
        try {
          // Selecting by the mount's own root loads that mount if it is not loaded yet, so
          // building the map starts every mounted application.
          WebAppContext app = selectApp(mountNames[i]);
          m.put(new String[] { mountNames[i].toString(), ( (WebApplicationConfig)
            app.getConfig()).getName() },
            app);
        }
        catch (InstantiationException ex) {
          if (eh==null)
            throw ex;
          else {
            try {
              if (eh.handleEvent(ex.getMessage(), 2))
                m.put(new String[] {mountNames[i].toString(), "<unknown>"}, ex.getMessage());
              else
                throw ex;
            }
            catch (RemoteException ex2) {
              throw ex;
            }
          }
        }
      }
    }
    return m;
  }

  /**
   * Compares the bind address text, the port and the whole alias arrays, while compareTo uses only
   * the first alias and also the public address, so the two can disagree. The argument is cast
   * without a type check.
   */
  public boolean equals(Object object) {
    VirtualHost other = (VirtualHost) object;

    if (other.address == null) {
      if (address != null)
        return false;
    } else {
      if (address == null)
        return false;
      else {
        String tmp = other.address.getHostAddress();
        if (!address.getHostAddress().equals(tmp)) {
          return false;
        }
      }
    }

    if (port - other.port != 0) {
      return false;
    }

    if (aliases != null) {
      if (other.aliases == null)
        return false;
      else
        return (Arrays.equals(aliases, other.aliases));
    } else {
      if (other.aliases == null)
        return true;
      else
        return false;
    }
  }

  public void sendStopBeat() {
    // Sent only when a cluster island is configured. JMS and I/O errors are logged and not thrown,
    // so callers such as destroy and checkUpdates keep going.
    if (webSite.getClusterIsland() >= 0) try {
      server.getIslands().sendStopHeartbeat(webSite.getSiteName(), webSite.getClusterIsland(), address, port);
    } catch (JMSException e) {
      server.getApplicationServer().log("Error sending heart-beat for HTTP-site "+webSite.getSiteName()+" to cluster", e);
    } catch (IOException e) {
      server.getApplicationServer().log("Error sending heart-beat for HTTP-site "+webSite.getSiteName()+" to cluster", e);
    }
  }

  /**
   * get user application, it might be cached
   */
  protected WebAppContext getUserApp(ByteString user) {
    if( appCache==null )
      appCache=new HashMap();

    synchronized( appCache ) {
      WebAppContext app=(WebAppContext)appCache.get(user);
      if( app!=null ) {
        // A cached context rechecks its site at most once per 1000 units of
        // HttpDateFormat.currentTimeLong.
        if( app.nextUpdateCheck<HttpDateFormat.currentTimeLong ) {
          app.nextUpdateCheck=HttpDateFormat.currentTimeLong+1000;
          if( app.webSite.isUpdated() ) {
            try {
              app.webSite.update();
              WebAppContext old=app;
              // The new context keeps the old context path and shared flag; it is cached before
              // the old one is sent to the thread pool for destruction.
              app=new WebAppContext(server.getApplicationServer().getDefaultApplication(), this, app.webSite, old.getContextPath(), "<user-app>",old.isShared());
              appCache.put(user, app);
              // Destroy the old context through the application thread pool
              server.getApplicationServer().getThreadPool().launch(new ContextRunnable(old));
              return app;
            } catch (InstantiationException e) {
              // A failed update drops the cache entry and returns null, so selectApp falls back to
              // the mounted and default applications.
              appCache.remove(user);
              return null;
            }
          }
        }
        return app;
      }

      try {
        // If no resource exists for the user, null is returned and nothing is cached.
        UserAppResource rp=webSite.findResource(user.toString());
        if( rp==null )
          return null;

        WebAppContext r=
          new WebAppContext(server.getApplicationServer().getDefaultApplication(), this, rp.acquire(), "/~"+user, "<user-app>", false );
        appCache.put( user, r );

        return r;
      } catch (InstantiationException e) {
        // A failure while creating a new user context is rethrown as an IllegalArgumentException,
        // unlike the null returned when an update fails.
        throw new IllegalArgumentException(e.getMessage());
      }
    }
  }

  public RequestDispatcher getRequestDispatcher(
    WebAppContext app, ByteString path)
  {
    try {
      // A context with a null root is served by choosing the target application from the full
      // path, then removing that target's root from the path.
      if( app.root==null ) {
        WebAppContext target = selectApp(path);
        return target.getRequestDispatcher(
          target.root==null ? path : path.substring( target.root.length ),
          ThreadState.getCurrentState());
      }

      /* for each of the subcontexts of the current application
       * check whether the requested path is "inside" that
       * subcontext
       */
      for( int i=0; i<mountNames.length; i++ ) {
        // The == compares references, so this holds only when app.root is the same ByteString
        // instance as the mount name.
        if( mountNames[i] == app.root){
          return app.getRequestDispatcher( path, ThreadState.getCurrentState() );
        }
        // Handles mounts nested under the current application. With app.root "/a", mount "/a/b"
        // and path "/b/x", the relative mount "/b" prefixes the path, which becomes "/x" (removing
        // 4 - 2 = 2 bytes) and is dispatched to "/a/b".
        if( mountNames[i].startsWith(app.root) && path.startsWith(
          mountNames[i].substring(app.root.length))) {
          path = path.substring(
            mountNames[i].length-app.root.length);
          return selectApp(mountNames[i]).getRequestDispatcher(
            path, ThreadState.getCurrentState() );
        }
      }
    } catch (InstantiationException e) {
      // Initialization errors are logged and rethrown unchecked, since this method declares no
      // checked exception.
      log("Error initializing web-application for " + path+": "+e.getMessage());
      throw new RuntimeException(e.getMessage());
    }
    return app.getRequestDispatcher(path, ThreadState.getCurrentState());
  }

  public synchronized void invalidateMount(WebAppReference mount) {
    if (webSite.getDefaultApp().matches(mount) && defaultApp != null) {
      detachApp(defaultApp);
    }
    if (mounts != null) {
      for (int i = 0; i < mounts.length; i++) {
        if (apps[i] != null
          && mounts[i].matches(mount))
          detachApp(apps[i]);
      }
    }
  }

  /** Removes applications that have been inactive longer than maxInactivityTime, from this host.
   *
   */
  public synchronized void expireApps() {

    long currentTime = HttpDateFormat.currentTimeLong;

    // The default application and each mount use the inactivity limit from their own
    // configuration, and cached user applications use maxIdle. Expired slots are set to null so
    // the next request rebuilds them.
    if (defaultApp != null && !defaultApp.isActive(webSite.getDefaultApp().getMaxInactivityTime())) {
      server.getApplicationServer().getThreadPool().launch(new ContextRunnable(defaultApp));
      defaultApp = null;
    }
    if (apps != null) {
      for (int i = 0; i < apps.length; i++) {
        if (apps[i] != null && !apps[i].isActive(mounts[i].getMaxInactivityTime())) {
          server.getApplicationServer().getThreadPool().launch(new ContextRunnable(apps[i]));
          apps[i] = null;
        }
      }
    }
    if (appCache != null) {
      synchronized (appCache) {
        // Removing through the iterator allows entries to be dropped while the cache is being
        // walked.
        for (Iterator i = appCache.entrySet().iterator(); i.hasNext(); ) {
          WebAppContext app = (WebAppContext) ((Map.Entry) i.next()).getValue();
          if (!app.isActive(maxIdle)) {
            server.getApplicationServer().getThreadPool().launch(new ContextRunnable(app));
            i.remove();
          }
        }
      }
    }
  }

  public void sendStartBeat() {
    if (webSite.getClusterIsland() >= 0) try {
      server.getIslands().sendStartHeartbeat(webSite.getSiteName(), webSite.getClusterIsland(), address, port);
    } catch (JMSException e) {
      server.getApplicationServer().log("Error sending heart-beat for HTTP-site "+webSite.getSiteName()+" to cluster", e);
    } catch (IOException e) {
      server.getApplicationServer().log("Error sending heart-beat for HTTP-site "+webSite.getSiteName()+" to cluster", e);
    }
  }

  /**
   * Looks only at contexts that are already loaded and never creates one. A matching mount whose
   * slot is null is skipped, and the search goes on to later mounts.
   */
  public WebAppContext findApp( String app, String name) {
    WebAppContext r = defaultApp;
    if ( r!=null
      && webSite.getDefaultApp().getApplication().equals(app)
      && webSite.getDefaultApp().getName().equals(name)) {
      return r;
    }
    if (mounts==null || apps==null)
      return null;
    for( int i=0; i< mounts.length; i++ ) {
      if (mounts[i]!=null
          && mounts[i].getApplication().equals(app)
        && mounts[i].getName().equals(name)) {
        r = apps[i];
        if( r!=null )
          return r;
      }
    }
    return null;
  }
}
