/*
 * Manages the HTTP listening endpoints of an ApplicationServer and the sites bound to them.
 * configure reads a ServerSite, builds an optional redirect response and calls reloadSites.
 * reloadSites diffs the new descriptor list against the previous one, detaches dropped sites,
 * attaches added ones to an endpoint per address and port, stops endpoints left empty, and
 * reinstalls a SiteStatisticsTask. reloadSites, getEndpoint, stop and clearCaches share
 * ipEndpoints, siteInstances and siteConfigs under the object's monitor, while the
 * servlet-instance map uses its own lock. It also resolves web apps by name, keeps a lazily built
 * tag library registry, and lazily starts a multicast cluster listener.
 */
package com.dorbevel;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.NativeSupport;
import com.dorbevel.server.http.ServletInstanceInfo;
import com.dorbevel.server.http.TagLibraryArchive;
import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.jms.JMSException;

public class WebSiteManager extends ServiceBase
{
    /**
     * Indexed directly by numeric status code; with length 506 the highest usable code is 505, and
     * codes not set below stay null.
     */
    public static final String[] statusPhrases = new String[506];

    protected ApplicationServer server;

    protected ServerSite config;

    protected SiteStatisticsTask siteRouter;

    /**
     * The complete raw 302 response, headers and HTML body, as Latin-1 bytes; null when the
     * configuration gives no site name.
     */
    byte[] redirectResponse;

    /**
     * Defaults to 1000000 in initMemoryLogger and is replaced by the configured request count in
     * configure.
     */
    int requestLimit;

    public long startTime2;

    public long lastCheckTime;

    public long lastCleanupTime;

    public long lastIdleTime;

    QueueDrainer listener;

    int busyCount;

    int idleCount;

    int errorCount;

    Socket[] sockets;

    HttpSite[][] sitePool;

    int sitePoolIndex;

    ThreadGroup threadGroup;

    private TagLibraryRegistry tagLibraryLoader;

    public PrintWriter logWriter;

    /**
     * Snapshot of every HttpSite on every endpoint, rebuilt at the end of each reloadSites.
     */
    List siteInstances;

    /**
     * Descriptor list from the last reload, used as the baseline for the next diff.
     */
    List siteConfigs;

    /**
     * One HttpConnectionListener per distinct address and port pair.
     */
    List ipEndpoints;

    private boolean initialized;

    /**
     * TreeMap with no comparator, so ByteString keys are ordered by their natural ordering and
     * must be Comparable.
     */
    private Map servletInstances;

    /**
     * True until the first reloadSites, which performs the native user switch exactly once.
     */
    private boolean nativeUserPending;

    private ClusterListener multicastListener;

    private HttpSiteJmsNotifier islandsGroup;

    static
    {
        statusPhrases[100] = "Continue";
        statusPhrases[101] = "Switching Protocols";
        statusPhrases[200] = "OK";
        statusPhrases[201] = "Created";
        statusPhrases[202] = "Accepted";
        statusPhrases[203] = "Non Authoritative Information";
        statusPhrases[204] = "No Content";
        statusPhrases[205] = "Reset Content";
        statusPhrases[206] = "Partial Content";
        statusPhrases[300] = "Multiple Choices";
        statusPhrases[301] = "Moved Permanently";
        statusPhrases[302] = "Moved Temporarily";
        statusPhrases[303] = "See Other";
        statusPhrases[304] = "Not Modified";
        statusPhrases[305] = "Use Proxy";
        statusPhrases[400] = "Bad Request";
        statusPhrases[401] = "Unauthorized";
        statusPhrases[402] = "Payment Required";
        statusPhrases[403] = "Forbidden";
        statusPhrases[404] = "Not Found";
        statusPhrases[405] = "Method Not Allowed";
        statusPhrases[406] = "Not Acceptable";
        statusPhrases[407] = "Proxy Authentication Required";
        statusPhrases[408] = "Request Timeout";
        statusPhrases[409] = "Conflict";
        statusPhrases[410] = "Gone";
        statusPhrases[411] = "Length Required";
        statusPhrases[412] = "Precondition Failed";
        statusPhrases[413] = "Request Entity Too Large";
        statusPhrases[414] = "Request URI Too Long";
        statusPhrases[415] = "Unsupported Media Type";
        statusPhrases[500] = "Internal Server Error";
        statusPhrases[501] = "Not Implemented";
        statusPhrases[502] = "Bad Gateway";
        statusPhrases[503] = "Service Unavailable";
        statusPhrases[504] = "Gateway Timeout";
        statusPhrases[505] = "HTTP Version Not Supported";
    }

    /**
     * initMemoryLogger runs before anything else so the lists and timestamps exist before
     * configure is called.
     */
    public WebSiteManager(ApplicationServer server)
    {
        this.initMemoryLogger();
        this.server = server;
        this.threadGroup = Thread.currentThread().getThreadGroup();
    }

    public void configure(ServerSite config) throws InstantiationException
    {
        super.configure(config);
        this.config = config;
        requestLimit = config.getRequestCount();

        // The site name doubles as the redirect target.
        String redirectUrl = config.getSiteName();

        if(redirectUrl != null)
        {
            // For a name N the bytes read "HTTP/1.1 302 Moved Temporarily", then "Location: N", a
            // blank line, and an HTML page linking to N; no Content-Length header is written.
            redirectResponse = encodeLatin1("HTTP/1.1 302 Moved Temporarily\r\n" + "Location: " + redirectUrl + "\r\n\r\n" + "<HTML><HEAD><TITLE>Redirect to " + redirectUrl + "</TITLE></HEAD>" + "<BODY>" + "<A HREF=\"" + redirectUrl + "\">" + redirectUrl + "</A></BODY></HTML>");
        }
        else
        {
            redirectResponse = null;
        }

        // On the first call the previous siteConfigs is the empty list from initMemoryLogger, so
        // every descriptor counts as added.
        reloadSites();
    }

    public synchronized void reloadSites() throws InstantiationException
    {
        // The old statistics task is withdrawn first and a new one, built over the fresh site
        // list, is added at the end.
        server.getTaskManager().removeTask(this.siteRouter);

        List oldConfigs = this.siteConfigs;
        this.siteConfigs = this.config.getFilterDescriptors();

        // List differences use WebModule.equals: old [A, B] and new [B, C] give unused [A] and
        // added [C], and B is left untouched.
        List unused = new ArrayList(oldConfigs);
        unused.removeAll(siteConfigs);

        List added = new ArrayList(siteConfigs);
        added.removeAll(oldConfigs);

        Iterator it = unused.iterator();

        // Ports that carry a minor-version-1 descriptor on the wildcard address; every site on
        // such a port is routed to the wildcard endpoint instead of its own address.
        Set allPorts = new HashSet();

        for(int i = 0; i < siteConfigs.size(); i++)
        {
            WebModule site = (WebModule) siteConfigs.get(i);

            if((site.getMinorVersion() == 1) && (site.getAddress()).equals(Endpoint.wildcardAddress))
            {
                allPorts.add(new Integer(site.getPort()));
            }
        }

        while(it.hasNext())
        {
            WebModule siteConfig = (WebModule) it.next();

            // Only minor-version-1 descriptors are detached here; others are skipped.
            if(siteConfig.getMinorVersion() != 1)
            {
                continue;
            }

            InetAddress address = siteConfig.getAddress();

            // Applies the same wildcard remapping used when the site was added, so the lookup
            // reaches the endpoint that holds it.
            if(allPorts.contains(new Integer(siteConfig.getPort())))
                address = Endpoint.wildcardAddress;

            // If no endpoint matches, getEndpoint creates one, which the empty-endpoint pass below
            // then stops.
            HttpConnectionListener endpoint = this.getEndpoint(address, siteConfig);
            endpoint.removeWebSite(siteConfig);
        }

        // A wildcard endpoint whose port no longer has a wildcard descriptor is dissolved, and
        // each of its sites moves to an endpoint for its own address.
        for(int i = 0; i < ipEndpoints.size(); i++)
        {
            HttpConnectionListener endpoint = (HttpConnectionListener) ipEndpoints.get(i);

            if(endpoint.address.equals(Endpoint.wildcardAddress) && !allPorts.contains(new Integer(endpoint.port)))
            {
                HttpSite[] listeners = endpoint.listeners;
                if(this.siteInstances != null)
                {
                    for(int l = 0; l < listeners.length; l++)
                    {
                        // Restores the real address that was stashed in publicAddress when the
                        // site was remapped to the wildcard.
                        listeners[l].address = listeners[l].publicAddress;
                        listeners[l].publicAddress = null;

                        WebModule siteConfig = listeners[l].siteConfig;

                        getEndpoint(siteConfig.getAddress(), siteConfig).addListener(listeners[l]);
                    }
                }
                ipEndpoints.remove(endpoint);
                endpoint.stop();
                // Steps back after removal so the element that shifted into slot i is not skipped.
                i--;
            }
        }

        it = added.iterator();

        while(it.hasNext())
        {
            WebModule siteConfig = (WebModule) it.next();

            InetAddress address = siteConfig.getAddress();

            if(allPorts.contains(new Integer(siteConfig.getPort())))
                address = Endpoint.wildcardAddress;

            // This call sits outside the try, so its InstantiationException or
            // IllegalArgumentException leaves reloadSites instead of only dropping this site.
            HttpConnectionListener endpoint = this.getEndpoint(address, siteConfig);
            HttpSite currentSite = new HttpSite(this);

            try
            {
                currentSite.initialize(siteConfig);
                // For a remapped site the endpoint address becomes the wildcard and the configured
                // address is kept in publicAddress.
                if(!siteConfig.getAddress().equals(address))
                {
                    currentSite.address = address;
                    currentSite.publicAddress = siteConfig.getAddress();
                }
                endpoint.addListener(currentSite);
            }
            catch(InstantiationException ex)
            {
                // A failed site is removed from siteConfigs, so the next reload sees its
                // descriptor as added again and retries it.
                System.err.println("Error initializing site " + siteConfig + ": " + ex.getMessage());
                this.siteConfigs.remove(siteConfig);
                it.remove();
            }
        }

        // Stops endpoints with no sites, including any just created by lookups in the loops above.
        for(int i = 0; i < ipEndpoints.size(); i++)
        {
            HttpConnectionListener endpoint = (HttpConnectionListener) ipEndpoints.get(i);

            if((endpoint.listeners == null) || (endpoint.listeners.length == 0))
            {
                this.ipEndpoints.remove(endpoint);
                endpoint.stop();
                i--;
            }
        }

        this.siteInstances = getSiteInstances();

        siteRouter = new SiteStatisticsTask(this, siteInstances);

        // Runs only on the first reload, and only when the native.user system property is set.
        if(nativeUserPending)
        {
            nativeUserPending = false;
            if(System.getProperty("native.user") != null)
            {
                try
                {
                    setNativeUser(System.getProperty("native.user"));
                }
                catch(Throwable t)
                {
                    System.err.println("Error setting native user (" + System.getProperty("native.user") + "): " + t);
                    // ThreadDeath is an Error, so handlers catching Exception do not stop it from
                    // unwinding the caller.
                    throw new ThreadDeath();
                }
            }
        }

        server.getTaskManager().addTask(this.siteRouter);
    }

    private final static void setNativeUser(String userName)
    {
        NativeSupport.setUserInternal(userName);
    }

    /**
     * Builds a new list on every call by concatenating each endpoint's listeners in endpoint
     * order; the method takes no lock itself.
     */
    public List getSiteInstances()
    {
        List allSites = new ArrayList();

        if(ipEndpoints != null)
        {
            for(Iterator it = ipEndpoints.iterator(); it.hasNext();)
            {
                HttpConnectionListener endpoint = (HttpConnectionListener) it.next();

                if(endpoint.listeners != null)
                    allSites.addAll(Arrays.asList(endpoint.listeners));
            }
        }

        return allSites;
    }

    public ServletInstanceInfo getServletInstance(ByteString key)
    {
        // TreeMap is not thread-safe, so each access locks the map itself.
        synchronized(servletInstances)
        {
            return (ServletInstanceInfo) servletInstances.get(key);
        }
    }

    public void putServletInstance(ByteString key, ServletInstanceInfo info)
    {
        synchronized(servletInstances)
        {
            servletInstances.put(key, info);
        }
    }

    public void removeServletInstance(ByteString key)
    {
        synchronized(servletInstances)
        {
            servletInstances.remove(key);
        }
    }

    public void onStarted()
    {
    }

    /**
     * Endpoints are matched on address equality plus port, so the wildcard and a specific address
     * on the same port are different endpoints.
     */
    public synchronized HttpConnectionListener getEndpoint(InetAddress address, WebModule siteConfig) throws InstantiationException
    {
        for(int i = 0; i < ipEndpoints.size(); i++)
        {
            HttpConnectionListener endpoint = (HttpConnectionListener) ipEndpoints.get(i);
            if(endpoint.address.equals(address) && (endpoint.port == siteConfig.getPort()))
            {
                // Compares the endpoint's isSecure against the descriptor's isCompiled and refuses
                // to mix the two on one address and port.
                if(endpoint.isSecure() != siteConfig.isCompiled())
                {
                    throw new IllegalArgumentException("Mixing secure and non-secure sites on the same ip + port");
                }
                // Extra secure sites are accepted but reuse the SSL configuration of the first
                // listener; this is only logged.
                if(endpoint.isSecure() && (endpoint.listeners.length > 0))
                {
                    System.out.println("Multiple secure sites on the same ip + port. " + siteConfig + " will utilize the SSL configuration of " + " " + endpoint.listeners[0].getSiteConfig() + " (" + endpoint.listeners[0].getSiteConfig().getName() + ")");
                }
                return endpoint;
            }
        }

        try
        {
            // Minor version 2 descriptors are always rejected.
            if(siteConfig.getMinorVersion() == 2)
            {
                throw new InstantiationException("AJP13 support is not enabled in this version due to pending issues");
            }
            else
            {
                // A new endpoint is registered and started on the server's thread pool before it
                // is returned.
                HttpConnectionListener endpoint = new HttpConnectionListener(this, address, siteConfig);
                this.ipEndpoints.add(endpoint);
                server.getThreadPool().launch(endpoint);
                return endpoint;
            }
        }
        catch(IOException ex)
        {
            // Only the IOException's message is carried over into the InstantiationException.
            throw new InstantiationException(ex.getMessage());

        }
    }

    public ApplicationServer getServer()
    {
        return server;
    }

    public void reload() throws InstantiationException
    {
        this.reloadSites();
    }

    /**
     * Stops and removes every endpoint, then stops the apps of each site; any Throwable is
     * swallowed so the cluster shutdown below still runs.
     */
    public synchronized void stop(String reason)
    {
        try
        {
            for(Iterator it = ipEndpoints.iterator(); it.hasNext();)
            {
                HttpConnectionListener endpoint = (HttpConnectionListener) it.next();
                it.remove();
                endpoint.stop();
            }

            {
                for(Iterator it = this.siteInstances.iterator(); it.hasNext();)
                {
                    ((HttpSite) it.next()).stopApps(false);
                }
            }
        }
        catch(Throwable ignored)
        {
        }

        if(multicastListener != null)
            multicastListener.shutdown();
        this.listener = null;
    }

    public ThreadGroup getThreadGroup2()
    {
        return server.getThreadGroup();
    }

    public ServerSite getConfig3()
    {
        return this.config;
    }

    public TagLibraryArchive getTagLibrary(String resUri, Object ctx) throws InstantiationException
    {
        // The registry is built on first use from the server's library loader and default
        // application.
        if(this.tagLibraryLoader == null)
            tagLibraryLoader = new TagLibraryRegistry(server.getLibLoader(), null, server.getDefaultApplication());

        return this.tagLibraryLoader.loadTagLibrary(null, null, null, resUri, ctx);
    }

    /**
     * Throws when the application is missing or holds no matching web module; with modules a and b
     * the message ends "(found web-modules are: 'a', 'b')".
     */
    public WebAppContext resolveWebApp(WebAppRef ref, HttpSite site) throws InstantiationException
    {
        ApplicationContainer ctx = server.getApplication(ref.getApplicationName(), null);

        if(ctx == null)
            throw new InstantiationException("No application named '" + ref.getApplicationName() + "' found in the server");

        WebAppContext appContext = ctx.loadWebApp(ref.getWebAppName(), ref.getRootPath(), ref.isShared(), ref.getMaxInactivityTime(), site, true);
        if(appContext == null)
        {
            List modules = ctx.getArchive().getWebModules();
            String result;
            if((modules != null) && !modules.isEmpty())
            {
                result = "found web-modules are: ";
                Iterator it = modules.iterator();
                result += "'" + ((WebModule2) it.next()).getId() + "'";
                while(it.hasNext())
                {
                    result += ", '" + ((WebModule2) it.next()).getId() + "'";
                }
            }
            else
                result = "no web-modules at all are defined in the application";

            throw new InstantiationException("No web-app named '" + ref.getWebAppName() + "' found in application '" + ref.getApplicationName() + "' (" + result + ')');
        }
        return appContext;
    }

    /**
     * Takes the site list under the lock, then searches outside it; the first site returning a
     * non-null app wins, in endpoint order.
     */
    public WebAppContext lookupWebApp(String appName, String webModRoot)
    {
        List sites;

        synchronized(this)
        {
            sites = this.getSiteInstances();
        }

        for(Iterator it = sites.iterator(); it.hasNext();)
        {
            HttpSite site = (HttpSite) it.next();

            WebAppContext app = site.lookupApp(appName, webModRoot);

            if(app != null)
                return app;
        }

        return null;
    }

    /**
     * Copies siteInstances under the lock so removeAppsFor runs on each site without holding the
     * monitor.
     */
    public void unregisterWebApp(WebAppRef ref)
    {
        List sites;

        synchronized(this)
        {
            sites = new ArrayList(this.siteInstances);
        }

        for(int i = 0; i < sites.size(); i++)
        {
            HttpSite site = (HttpSite) sites.get(i);

            site.removeAppsFor(ref);
        }
    }

    /**
     * Clears every site's mappings, then refreshes the tag library archives if the registry has
     * been built.
     */
    public synchronized void clearCaches()
    {
        for(int i = 0; i < this.siteInstances.size(); i++)
        {
            HttpSite site = (HttpSite) siteInstances.get(i);
            site.clearMappings();
        }
        if(tagLibraryLoader != null)
            tagLibraryLoader.refreshArchives();
    }

    protected String getLogPrefix()
    {
        return "2.0.7";
    }

    /**
     * The first call creates a ClusterListener on the given group and port, registers one notifier
     * under "islands" and launches it; later calls return that same notifier.
     */
    public HttpSiteJmsNotifier getIslandsChannel() throws JMSException, UnknownHostException, IOException
    {
        if(multicastListener == null)
        {
            multicastListener = new ClusterListener(server, InetAddress.getByName("230.0.0.2"), 27512, 1L);

            islandsGroup = new HttpSiteJmsNotifier("islands");

            multicastListener.addService("islands", islandsGroup);

            server.getThreadPool().launch(multicastListener);
        }

        return islandsGroup;
    }

    /**
     * Produces one byte per character; String.getBytes replaces characters outside Latin-1 with
     * '?'.
     */
    public static byte[] encodeLatin1(String src)
    {
        try
        {
            return src.getBytes("ISO-8859-1");
        }
        catch(UnsupportedEncodingException e)
        {
            // Every Java platform must support ISO-8859-1, so this path signals a broken runtime.
            throw new InternalError("ISO-8859-1 support required");
        }
    }

    /**
     * Runs from the constructor before server is set: it sets all timers to the same start time,
     * builds empty lists and marks the native user switch as pending.
     */
    private final void initMemoryLogger()
    {
        this.requestLimit = 1000000;
        this.startTime2 = System.currentTimeMillis();
        lastCheckTime = startTime2;
        this.lastCleanupTime = startTime2;
        this.lastIdleTime = startTime2;
        this.busyCount = 0;
        this.idleCount = 0;
        this.errorCount = 0;
        this.sockets = new Socket[1024];
        this.sitePool = new HttpSite[1024][];
        this.sitePoolIndex = 0;
        this.siteInstances = new ArrayList();
        this.siteConfigs = new ArrayList();
        this.ipEndpoints = new ArrayList();

        this.initialized = true;
        this.servletInstances = new TreeMap();
        this.nativeUserPending = true;
    }
}
