/*
 * Represents one listening site (address, port and aliases) and maps request paths on it to
 * web-application contexts. initialize reads the WebModule config, builds a cluster route token,
 * picks the host name, then initMounts loads the mount table sorted longest path first, and a
 * heartbeat is sent. findAppForPath sends "/~name" paths to per-user apps that are built lazily,
 * other paths to the first mount that prefixes them on a segment boundary, and the rest to the
 * root app; contexts are resolved through appManager on first use. Maintenance methods refresh,
 * reset, expire or stop the resolved contexts, and shutdowns run on the server thread pool as
 * ServiceRunnable tasks.
 */
package com.dorbevel;

import com.dorbevel.server.ThreadState;
import com.dorbevel.server.http.HttpDateFormat;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ErrorHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jms.JMSException;
import javax.servlet.RequestDispatcher;

/**
 * Represents a unique combination of local address & port
 * and the web applications mounted on it.
 */
public class HttpSite extends ServiceBase implements Comparable
{
  public final static Comparator hostComparator =
    new HostPriorityComparator();

  WebModule siteConfig;
  boolean sendEtag;
  
  /**
   * Taken from siteConfig.getResourceInfo() in initialize and given the config's logger when
   * non-null.
   */
  RequestHandler balancer;
  /**
   * Read from siteConfig.getLastModified(); used only as the inactivity limit for per-user apps in
   * expireIdleApps.
   */
  protected long idleTimeout;
  public boolean secure;
  boolean trusted;
  public WebSiteManager appManager;
  private WebAppContext rootApp;
  /**
   * mounts, mountPaths and mountedApps are parallel arrays with one shared index: mounts[i]
   * configures path mountPaths[i], and mountedApps[i] holds its context, or null until it is
   * resolved or after it is removed or expired. initMounts sorts all three together.
   */
  WebAppContext [] mountedApps;
  WebAppRef [] mounts;
  ByteString [] mountPaths;
  InetAddress address;
  /**
   * When non-null it replaces address in refresh's address comparison, in toString and in the
   * compareTo tie-break.
   */
  public InetAddress publicAddress;
  String hostAddress;
  public int port;
  public int islandPort;
  public ByteString hostName;
  /**
   * Null when no aliases are configured, never an empty array; the first alias becomes the host
   * name unless the config's encoding value is set.
   */
  public ByteString [] aliases;
  public boolean ssl;
  /**
   * Per-user contexts keyed by the ByteString after "/~", filled lazily by findTildeApp and
   * guarded by the map's own monitor.
   */
  protected Map tildeApps;

  public int spareCountA;
  public int spareCountB;
  public int spareCountC;
  public int spareCountD;
  public int spareCountE;
  
  /**
   * Timestamp indicating when this object was created
   */
  public long createdAt;

  public int islandId;
  
  /**
   * Nine URL-safe base64 bytes; only built when the config index is non-negative, otherwise left
   * null.
   */
  protected byte [] routeToken;

  /**
   * Matches by application name and web-app name, checking the root first and then each mount. It
   * returns only contexts that are already resolved and never resolves one, so a matching mount
   * whose slot is still null is skipped and the search continues.
   */
  public WebAppContext lookupApp
    (String fullAppName, String pageName)
  {
    WebAppContext result = rootApp;
    if(null != result
       && siteConfig.getWebAppRef().getApplicationName().equals(fullAppName)
       && siteConfig.getWebAppRef().getWebAppName().equals(pageName))
    {
      return result;
    }
    if(null == mounts || null == mountedApps) return null;

    for(int i = 0; i < mounts.length; i++)
    {
      if(null != mounts[i]
         && mounts[i].getApplicationName().equals(fullAppName)
         && mounts[i].getWebAppName().equals(pageName))
      {
        result = mountedApps[i];
        if(null != result) return result;
      }
    }
    return null;
  }

  /**
   * Order matters: the route token is built before siteConfig is stored, checkSecurity runs after
   * ssl is set, initMounts needs siteConfig and appManager, and the heartbeat goes last because it
   * uses address and port. refresh calls this method again to rebuild the site in place.
   */
  public void initialize 
    (WebModule siteConfig) throws InstantiationException
  {
    super.configure(siteConfig);

    this.islandId = siteConfig.getCompileCount();

    // generate a route token...
    // (the address as 6 and the port as 3 URL-safe base64 characters)

    if(siteConfig.getIndex() >= 0)
    {
      routeToken = new byte[9];

      int idx = 0;
      byte [] addr = siteConfig.getAddress().getAddress();
      int A = ((addr[3] & 0xFF) << 24) + ((addr[2] & 0xFF) << 16) + ((addr[1] & 0xFF) << 8) + (addr[0] & 0xFF);

      // A wildcard bind address packs to zero, and it cannot be used as a route target.
      if(A == 0)
      {
        throw new InstantiationException ("Cannot use host=\"[ALL]|0.0.0.0\" when using cluster-island=\"x\", a specific public IP/hostname for the balancer to connect to must be supplied");
      }
      
      // Six 6-bit groups cover 36 bits, enough for the 32-bit address, lowest group first.
      for(; idx < 6; idx++)
      {
        routeToken[idx] = (byte) Base64Encoder.toBase64Char (A &  0x3F);
        A >>= 6;
      }

      // Three 6-bit groups cover the 16-bit port. Example 8080 yields the groups 16, 62 and 1.
      int B = siteConfig.getPort();

      for(; idx < 9; idx++)
      {
        routeToken[idx] = (byte) Base64Encoder.toBase64Char (B & 0x3F);
        B >>= 6;
      }

      // Replaces '+' and '/' with '-' and '_' so the token can appear in a URL.
      for(idx = 0; idx < 9; idx++)
      {
        if(routeToken[idx] == '+') routeToken[idx] = '-';
        else if(routeToken[idx] == '/') routeToken[idx] = '_';
      }
    }
    
    this.siteConfig = siteConfig;
    secure = siteConfig.isEnabled();
    ssl = siteConfig.isCompiled();
    
    idleTimeout = siteConfig.getLastModified();

    address = siteConfig.getAddress();
    // Reverse-lookup default; the lines below may replace it.
    hostName = new ByteString(address.getHostName ());

    trusted = siteConfig.isReloadable();

    java.util.List localAliases = siteConfig.getTagLibraries();
    if(localAliases.size() > 0)
    {
      aliases = new ByteString [localAliases.size()];
      for(int i = 0; i < localAliases.size(); i++)
        aliases[i] = new ByteString((String)localAliases.get(i));
    } else
      aliases = null;
    // Host name priority: the config's encoding value first, then the first alias, then the
    // reverse lookup of the address.
    if(siteConfig.getEncoding() != null)
      hostName = new ByteString(siteConfig.getEncoding());
    else if(aliases != null)
      hostName = aliases[0];
    else if(address != null)
      hostName = new ByteString(address.getHostName());

    hostAddress = address.getHostAddress();

    checkSecurity();

    if((balancer = siteConfig.getResourceInfo()) != null)
    {
      balancer.setLogger(siteConfig.getLogger());
    }
    port = siteConfig.getPort();

    // A positive major version sets a separate island port; otherwise the site port is used.
    if(siteConfig.getMajorVersion() > 0)
      islandPort = siteConfig.getMajorVersion();
    else
      islandPort = port;

    // lookup the application (causing
    // web-app initialization)

    initMounts();
    sendHeartbeat();
  }

  public String getHostName()
  {
    if(hostName == null) return null;
    return hostName.toString ();
  }

  /**
   * A root app (null prefix) forwards the whole path to findAppForPath, so a mount can take the
   * include, and strips that mount's prefix. For an app with a prefix, the mounts are scanned
   * longest first. Example: app prefix "/a", mount "/a/b", pathInfo "/b/x": the mount minus the
   * prefix is "/b", which matches, so "/x" is dispatched to the "/a/b" app.
   */
  public RequestDispatcher getRequestDispatcher 
    (WebAppContext app, ByteString pathInfo)
  {
    try
    {
      if(null == app.prefixBytes)
      {
        WebAppContext includedApp = findAppForPath (pathInfo);
        ByteString pathToApp = includedApp.prefixBytes == null ? pathInfo 
          : pathInfo.substring (includedApp.prefixBytes.length);
        return includedApp.getIncludeDispatcher
          (pathToApp, ThreadState.getCurrentState());
      }

      for(int i = 0; i < mountPaths.length; i++)
      {
        // Compared by reference, not content; reaching the app's own entry means no longer nested
        // mount matched, so the app handles the path itself.
        if(mountPaths[i] == app.prefixBytes) 
          return app.getIncludeDispatcher
          (pathInfo, ThreadState.getCurrentState ());

        if(mountPaths[i].startsWith (app.prefixBytes)
           && pathInfo.startsWith (mountPaths[i].substring 
                                     (app.prefixBytes.length)))
        {
          pathInfo = pathInfo.substring (mountPaths[i].length - app.prefixBytes.length);
          return findAppForPath (mountPaths[i]).getIncludeDispatcher
          (pathInfo, ThreadState.getCurrentState ());
        }
      }
    }
    catch(InstantiationException e)
    {
      log ("Error initializing web-application for "+pathInfo+": "+e.getMessage ());
      // Rethrown unchecked with the message only, because this method declares no checked
      // exception.
      throw new RuntimeException (e.getMessage ());
    }
    return app.getIncludeDispatcher(pathInfo, ThreadState.getCurrentState ());    
  }

  /**
   * Synchronized so that the lazy resolution of the root and the mounted contexts cannot overlap.
   */
  public synchronized WebAppContext findAppForPath
    (ByteString uriBytes) throws InstantiationException
  {
    // Needs length above 2 so that the name after "/~" is non-empty. Example "/~bob/index.html":
    // the '/' is found at 5, so the name is "bob".
    if(uriBytes.length > 2 && uriBytes.charAt (1) == '~')
    {
      int pos = uriBytes.indexOf ('/', 2);
      WebAppContext result;
      if(pos < 0)
        result = findTildeApp (uriBytes.substring (2));
      else
        result = findTildeApp (uriBytes.substring (2, pos));

      // With no matching user app, the path goes on to normal mount matching.
      if(null != result)
      {
        result.firstCheck = true;
        return result;
      }
    }

    if(null == mountedApps)
    {
      if(null == rootApp)
        rootApp = appManager.resolveWebApp
        (siteConfig.getWebAppRef (), this);
      rootApp.firstCheck = true;
      return rootApp;
    }

    // Search for a best-matching mount point
    for(int i = 0; i < mountedApps.length; i++)
    {
      // Matches only on a segment boundary: "/app" accepts "/app" and "/app/x" but not "/apple".
      // Because the paths are sorted longest first, the first hit is the most specific.
      if(uriBytes.startsWith (mountPaths[i])
         && (uriBytes.length == mountPaths[i].length
             || (uriBytes.data[uriBytes.offset + mountPaths[i].length] == '/')))
      {
        if(mountedApps[i] == null)
          mountedApps[i] = appManager.resolveWebApp(mounts[i], this);
        mountedApps[i].firstCheck = true;

        // this is a best-fit match
        return mountedApps[i];
      }
    }

    // Fall back on default mount point if nothing better found
    if(rootApp == null)
    {
      rootApp = appManager.resolveWebApp(siteConfig.getWebAppRef (), this);
    }
    rootApp.firstCheck = true;
    return rootApp;
  }

  /**
   * Returns a cached context, rebuilding it when its descriptor changed, or creates one from
   * siteConfig.lookupPage. It returns null when no page exists or a rebuild fails.
   */
  protected WebAppContext findTildeApp (ByteString pageName)
  {
    if(null == tildeApps)
    {
      tildeApps = new HashMap ();
    }

    synchronized(tildeApps)
    {
      WebAppContext app = (WebAppContext) tildeApps.get (pageName);
      if(null != app)
      {

  // sessionSeed serves as the next check time, so the descriptor is checked at most once per 1000
  // units of HttpDateFormat.currentTimeLong.
  if(app.sessionSeed < HttpDateFormat.currentTimeLong)
  {
    app.sessionSeed = 1000+HttpDateFormat.currentTimeLong;
// The replacement keeps the old prefix and secure-only flag and is put into the map before the old
// context is shut down on the pool, so later lookups get the new one.
if(app.appDescriptor.isUpdated ())
{
    try
    {
      app.appDescriptor.update ();
      String prefix = app.getPathPrefix ();
      WebAppContext oldApp = app;
      app =
        new WebAppContext(appManager.getServer ().getDefaultApplication (),
         this,
         oldApp.appDescriptor,
         prefix,
         "<user-app>",
         oldApp.isSecureOnly ()
     );
      tildeApps.put (pageName, app);

      appManager.getServer ().getThreadPool ().launch
        (new ServiceRunnable (oldApp));
    }
    catch(InstantiationException ex)
    {
      // Drops the entry so the next request retries creation from scratch.
      tildeApps.remove (pageName);
      return null;
    }
}
        }
        return app;
      }

      try
      {
        Pool page;
        page = siteConfig.lookupPage (pageName.toString ());
        if(null == page)
        {
          return null;
        }

        // A new user app is never secure-only and is mounted at "/~" plus its name.
        app =
          new WebAppContext
           (appManager.getServer ().getDefaultApplication (),
            this,
            page.acquire (),
            "/~"+pageName,
            "<user-app>",
            false
        );

        tildeApps.put (pageName, app);

        return app;
      }
      catch(InstantiationException ex)
      {
        // Converts the failure to an unchecked exception, unlike the rebuild path above, which
        // returns null.
        throw new IllegalArgumentException (ex.getMessage ());
      }
    }
  }

  /**
   * Resolves load-on-startup contexts eagerly and leaves the others null for lazy resolution. The
   * arrays are only rebuilt when the page list is non-empty.
   */
  protected void initMounts() throws InstantiationException
  {
    mountedApps = null;
    java.util.List mountList = siteConfig.getPageList();
    if(siteConfig.getWebAppRef () != null
       && siteConfig.getWebAppRef ().isLoadOnStartup ())
      rootApp = appManager.resolveWebApp
        (siteConfig.getWebAppRef (), this);
    if(!mountList.isEmpty ())
    {
      mountedApps = new WebAppContext[mountList.size ()];
      mounts = new WebAppRef[mountList.size()];
      mountPaths = new ByteString[mountList.size()];
      for(int i = 0; i < mountedApps.length; i++)
      {
        mounts[i] = (WebAppRef) mountList.get(i);
        mountPaths[i] = new ByteString(mounts[i].getRootPath());
        if(mounts[i].isLoadOnStartup ())
          mountedApps[i] = appManager.resolveWebApp
            (mounts[i], this);
      }
      // sort the mounts so that the longest paths come first
      boolean change = true;
      // Bubble sort by descending length that swaps all three arrays together to keep their
      // indexes aligned. Example lengths 2, 6, 4 become 6, 4, 2. The strict comparison leaves
      // equal lengths in config order.
      while(change)
      {
        change = false;
        for(int i = 0; i < mounts.length - 1; i++)
        {
          if(mountPaths[i].size () <
             mountPaths[i+1].size ())
          {
            change = true;
            ByteString tmp = mountPaths[i];
            WebAppRef tmpRef = mounts[i];
            WebAppContext tmpApp = mountedApps[i];
            mountPaths[i] = mountPaths[i+1];
            mountedApps[i] = mountedApps[i+1];
            mounts[i] = mounts[i+1];
            mountPaths[i+1] = tmp;
            mounts[i+1] = tmpRef;
            mountedApps[i+1] = tmpApp;
          }
        }
      }
    }
  }

  /**
   * When the config changed and address, port and ssl are unchanged, the site is rebuilt in place.
   * Otherwise the config is invalidated and appManager.reload() is called. A failed update is only
   * printed, and the comparison still runs. Afterwards each resolved context reloads changed user
   * data and resets its state when needed.
   */
  public synchronized void refresh () throws InstantiationException
  {
    if(siteConfig.isUpdated ())
    {
      try
      {
        siteConfig.update ();
      } catch(InstantiationException ex)
      {
        System.err.println ("Error initializing site "+siteConfig+": "
                                +ex.getMessage ());
      }
      if(siteConfig.getAddress ().equals (publicAddress == null ? address :
        publicAddress)
         && port == siteConfig.getPort ()
         && ssl == siteConfig.isCompiled ())
      {
        // The loaded apps are shut down on the thread pool before the site is rebuilt, which
        // loads them again.
        stopLoadedApps (true);
        // Cleared so initialize resolves a fresh root instead of keeping the stopped one, since
        // initMounts only sets rootApp for load-on-startup roots.
        rootApp = null;
        initialize (siteConfig);
      } else
      {
        siteConfig.invalidate ();
        appManager.reload ();
      }
    }
    if(rootApp != null)
    {
      // Security rules are rebuilt after the user manager is updated, because they depend on it.
      if(rootApp.userManager != null
         && rootApp.userManager.isUpdated ())
      {
        rootApp.userManager.update ();
        rootApp.initSecurityRules ();
      }
      if(rootApp.needsReload ())
        rootApp.resetState ();
    }
    if(mountedApps != null)
    {
      for(int i = 0; i < mountedApps.length; i++)
      {
        if(mountedApps[i] != null)
        {
          if(mountedApps[i].userManager != null
             && mountedApps[i].userManager.isUpdated ())
          {
            mountedApps[i].userManager.update ();
            mountedApps[i].initSecurityRules ();
          }
          if(mountedApps[i].needsReload ())
            mountedApps[i].resetState ();
        }
      }
    }
  }

  public int compareTo(Object o)
  {
    HttpSite other = (HttpSite) o;
    if(other.address == null)
    {
      if(address != null)
        return 1;
    } else if(address == null)
    {
      if(other.address != null)
        return -1;
    } else
    {
      String name2 = other.address.getHostAddress();
      int tmp = address.getHostAddress().compareTo(name2);
      if(tmp != 0)
	return -tmp;
    }
    int tmp = (port - other.port);
    if(tmp != 0)
      return tmp;
    // exact matches have a higher priority
    // than wildcard matches
    if(aliases != null)
    {
      if(other.aliases == null)
	return -1;
      return aliases[0].compareBytes(other.aliases[0]);
    } else if(other.aliases == null)
    {
      if(publicAddress != null)
        return -1;
      else if(other.publicAddress != null)
        return 1;
      return 0;
    }
    return 1;
  }

  /**
   * Equal when the host address strings match or both addresses are null, the ports match, and the
   * alias arrays are equal under Arrays.equals or both null.
   */
  public boolean equals(Object o)
  {
    HttpSite other = (HttpSite) o;
    
    if(other.address == null)
    {
      if(this.address != null)
	return false;
    } else if(this.address == null)
      return false;
    else
    {
      if(!other.address.getHostAddress().equals(this.address.getHostAddress()))
	return false;
    }
    if(other.port - this.port != 0)
      return false;
    // if the alias is different, then the
    // hosts are different
    if(other.aliases != null)
    {
      if(this.aliases == null)
	return false;
      return Arrays.equals(other.aliases, this.aliases);
    } else if(this.aliases == null)
      return true;
    return false;
  }

  /**
   * Example: with no public address, port 8080 and the single alias "www", the address's string
   * form is followed by ":8080:[www]".
   */
  public String toString()
  {
    return new StringBuffer()
      .append(publicAddress == null ? address : publicAddress)
	.append(':').append(port)
	.append(aliases == null ? "" : new StringBuffer(":")
		.append(java.util.Arrays.asList(aliases)).toString())
	.toString();
  }

  /**
   * Called from the constructor: reads http.send.etag with a false default and records the
   * creation time.
   */
  private final void initMemoryLogger ()
  {
    sendEtag = SystemProperties.getBooleanProperty("http.send.etag", false);
    createdAt = System.currentTimeMillis();
  }

  public void checkSecurity () throws InstantiationException
  {
    if(!ssl)
      return;
  }

  /**
   * Announces removal to the cluster first, then stops the root, mounted and per-user contexts,
   * inline or on the pool.
   */
  public synchronized void stopApps (boolean async)
  {
    removeHeartbeat ();
    stopLoadedApps (async);

    if(tildeApps != null)
    {
      synchronized(tildeApps)
      {
        Iterator it = tildeApps.values ().iterator ();
        while(it.hasNext ())
        {
          WebAppContext app = (WebAppContext) it.next ();
          if(async)
            appManager.getServer ().getThreadPool ().launch
              (new ServiceRunnable (app));
          else
            app.shutdown ();
        }
      }
    }
  }

  /**
   * Shuts down the root app and the mounted apps, either inline or on the thread pool. Per-user
   * apps are not included.
   */
  private void stopLoadedApps (boolean async)
  {
    if(rootApp != null)
    {
      if(async)
        appManager.getServer ().getThreadPool ().launch
          (new ServiceRunnable (rootApp));
      else
        rootApp.shutdown ();
    }
    if(mountedApps != null)
    {
      for(int i = 0; i < mountedApps.length; i++)
      {
        if(mountedApps[i] != null)
        {
          if(async)
            appManager.getServer ().getThreadPool ().launch
              (new ServiceRunnable (mountedApps[i]));
          else
            mountedApps[i].shutdown ();
        }
      }
    }
  }

  /**
   * Only resolved contexts are touched; null slots are skipped.
   */
  public synchronized void resetApps ()
  {
    if(rootApp != null)
      rootApp.evictUnusedResources ();
    if(mountedApps == null) return;
    for(int i = 0; i < mountedApps.length; i++)
    {
      if(mountedApps[i] != null)
        mountedApps[i].evictUnusedResources ();
    }
  }

  public WebModule getSiteConfig ()
  {
    return siteConfig;
  }

  /**
   * Resolves the root lazily under the site lock.
   */
  public synchronized WebAppContext getRootApp ()
    throws InstantiationException
  {
    if(rootApp == null)
      rootApp = appManager.resolveWebApp
        (siteConfig.getWebAppRef (), this);
    return rootApp;
  }

  /**
   * Sets only appManager; initialize must run before any method that reads siteConfig.
   */
  public HttpSite (WebSiteManager appManager)
  {
    initMemoryLogger ();
    this.appManager = appManager;
  }

  /**
   * Only for cluster islands (index >= 0). JMS and I/O failures are logged and not thrown, so a
   * periodic caller such as touchApps keeps running.
   */
  public void sendHeartbeat ()
  {
    if(this.siteConfig.getIndex() >= 0)
    {
      try
      {
        appManager.getIslandsChannel().sendAliveInfo
          (this.siteConfig.getName(),
           this.siteConfig.getIndex(),
           address,
           port);
      } catch(JMSException jmse)
      {
        appManager.getServer().log
          ("Error sending heart-beat for HTTP-site "
           + this.siteConfig.getName()
           + " to cluster", jmse);
      } catch(IOException ioex)
      {
        appManager.getServer().log
          ("Error sending heart-beat for HTTP-site "
           + this.siteConfig.getName()
           + " to cluster", ioex);
      }
    }
  }

  /**
   * Counterpart of sendHeartbeat that sends destroy info; the log message uses the same text.
   */
  public void removeHeartbeat ()
  {
    if(this.siteConfig.getIndex() >= 0)
    {
      try
      {
        appManager.getIslandsChannel().sendDestroyInfo
          (this.siteConfig.getName(),
           this.siteConfig.getIndex(),
           address,
           port);
      } catch(JMSException jmse)
      {
        appManager.getServer().log
          ("Error sending heart-beat for HTTP-site "
           + this.siteConfig.getName()
           + " to cluster", jmse);
      } catch(IOException ioex)
      {
        appManager.getServer().log
          ("Error sending heart-beat for HTTP-site "
           + this.siteConfig.getName()
           + " to cluster", ioex);
      }
    }
  }
  
  public synchronized void touchApps ()
  {
    sendHeartbeat ();

    if(rootApp != null)
      rootApp.expireSessions ();
    if(mountedApps == null) return;
    for(int i = 0; i < mountedApps.length; i++)
    {
      if(mountedApps[i] != null)
        mountedApps[i].expireSessions ();
    }
  }

  /**
   * A context whose throttle call returns false is shut down on the pool, and its slot or map
   * entry is cleared, so the next request resolves it again. The root and each mount use their own
   * WebAppRef inactivity time; per-user apps use idleTimeout.
   */
  public synchronized void expireIdleApps ()
  {
    long now = HttpDateFormat.currentTimeLong;
    if(rootApp != null
       && !rootApp.throttle(siteConfig.getWebAppRef().getMaxInactivityTime()))
    {
      appManager.getServer().getThreadPool().launch(new ServiceRunnable(rootApp));
      rootApp = null;
    }
    if(mountedApps == null) return;
    for(int i = 0; i < mountedApps.length; i++)
    {
      if(mountedApps[i] != null
	 && !mountedApps[i].throttle(mounts[i].getMaxInactivityTime()))
      {
        appManager.getServer().getThreadPool().launch(new ServiceRunnable(mountedApps[i]));
	mountedApps[i] = null;
      }
    }

    if(null != tildeApps)
    {
      synchronized(tildeApps)
      {
        Iterator it = tildeApps.entrySet ().iterator ();
        while(it.hasNext ())
        {
          Map.Entry entry = (Map.Entry) it.next ();
          WebAppContext app = (WebAppContext) entry.getValue ();
          if(!app.throttle (idleTimeout))
          {
            appManager.getServer().getThreadPool().launch (new ServiceRunnable (app));
            it.remove ();
          }
        }
      }
    }
  }

  /**
   * Clears the slot that holds the context; for a load-on-startup entry it queues an event on the
   * app with its mount path, or "/" for the root. The shutdown always runs on the pool, even when
   * the context is in no slot.
   */
  public synchronized void removeApp (WebAppContext app)
  {
    if(app != rootApp)
    {
      for(int i = 0; mountedApps != null && i < mountedApps.length; i++)
      {
        if(mountedApps[i] == app)
        {
          mountedApps[i] = null;
          if(mounts[i].isLoadOnStartup ())
            app.queueEvent (this, mounts[i].getRootPath ());
        }
      }
    } else
    {
      rootApp = null;
      if(siteConfig.getWebAppRef ().isLoadOnStartup ())
        app.queueEvent (this, "/");
    }
    appManager.getServer ().getThreadPool ().launch
      (new ServiceRunnable (app));
  }

  /**
   * Removes the root and each resolved mount whose WebAppRef matches the given one.
   */
  public synchronized void removeAppsFor
    (WebAppRef webAppRef)
  {
    if(siteConfig.getWebAppRef ().matches (webAppRef) &&
       rootApp != null) removeApp (rootApp);
    if(mounts == null || mountedApps == null) return;
    for(int i = 0; i < mounts.length; i++)
    {
      if(mountedApps[i] != null
         && mounts[i].matches (webAppRef))
      {
        removeApp (mountedApps[i]);
      }
    }
  }

  /**
   * Not synchronized; it reads rootApp, the array and each slot into locals once, so the reference
   * it checks is the one it calls.
   */
  public void clearMappings ()
  {
    WebAppContext root = rootApp;
    if(root != null)
      root.reloadClasses ();
    WebAppContext [] apps = mountedApps;
    if(apps == null) return;
    for(int i = 0; i < apps.length; i++)
    {
      WebAppContext app = apps[i];
      if(app != null)
        app.reloadClasses ();
    }
  }

  public WebSiteManager getAppManager ()
  {
    return appManager;
  }

  /**
   * Keys are {path, deployment name} pairs. When a context fails, a handler that accepts the error
   * (handleEvent returns true) gets "<unknown>" with the message as value, and the loop continues.
   * With no handler, a refusal or a RemoteException, the original exception is rethrown.
   */
  public synchronized Map getApplications (ErrorHandler handler)
    throws InstantiationException
  {
    Map result = new HashMap ();

    try
    {
      result.put
        (new String [] {"/",
          ((HttpApplicationDescriptor)
           getRootApp ().getDescriptor ()).getDeploymentName ()}
         , getRootApp ());
    }
    catch(InstantiationException e)
    {
      if(null == handler) throw e;
      try
      {
        if(handler.handleEvent (e.getMessage (), 2))
        {
          result.put
            (new String [] {"/", "<unknown>"}, e.getMessage ());
        }
        else
        {
          throw e;
        }
      }
      catch(RemoteException re)
      {
        throw e;
      }
    }
    if(null == mountedApps) return result;

    for(int i=0; i < mountedApps.length; i++)
    {
      try
      {
        // Resolving by the mount's own path always matches that mount exactly.
        WebAppContext app = findAppForPath (mountPaths[i]);
        result.put
          (new String [] {mountPaths [i].toString (),
            ((HttpApplicationDescriptor)
            app.getDescriptor ()).getDeploymentName ()}
           , app);
      }
      catch(InstantiationException e)
      {
        if(null == handler) throw e;
        try
        {
          if(handler.handleEvent (e.getMessage (), 2))
          {
            result.put
              (new String [] {mountPaths [i].toString (), "<unknown>"},
               e.getMessage ());
          }
          else
          {
            throw e;
          }
        }
        catch(RemoteException re)
        {
          throw e;
        }
      }
    }
    return result;
  }
}
