package com.dorbevel;

import com.dorbevel.server.http.XMLHttpSiteConfig;
import com.dorbevel.server.http.administration.HttpApplicationAdministrator;
import com.dorbevel.server.http.administration.HttpSiteAdministrator;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ErrorHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Admin view of one HTTP site. Configuration changes are stored through config, and the running
 * site is then reinitialized or the whole server restarted.
 */
public class HttpSiteAdminImpl implements HttpSiteAdministrator {

    /**
     * Get the application that is served by this site when no context path is specified.
     */
    public HttpApplicationAdministrator getDefaultApplication() throws InstantiationException {
        if( site == null ) {
            throw new NullPointerException("site was null");
        }
        // A missing default application is reported as NullPointerException, never as a null
        // result.
        WebAppContext app= site.getRootApp();
        if(app == null) {
            throw new NullPointerException("application was null");
        }
        return new HttpApplicationAdminImpl(app,app.getWebAppConfig());
    }

    /**
     * Returns the name that has been assigned to this WebSite
     */
    public String getName() {
        String result = config.getDeploymentName();
        // Falls back to the default name when the display name is null or empty.
        return ((result == null || result.equals("")) ? config.getName() : result);
    }

    /**
     * Bind the given application to the given context path.
     * @param path     The context path to which the application should be bound.
     * @param app_path The location from which to load the application.
     * @param appName  The name of the new application.
     */
    public HttpApplicationAdministrator bindWebApp(String path,String app_path,String appName) throws InstantiationException, IOException {
        // Ensure that the path always starts with a '/'
        if(path != null && !path.startsWith("/")) {
            // "shop" becomes "/shop"; a null path skips this and is passed on unchanged.
            path = new StringBuffer("/").append(path).toString();
        }
        WebAppRef ref = new WebAppRef(app_path,appName);
        ref.setRootPath(path);
        config.setWebAppRef(ref);
        // Order matters: the binding is added and stored before initialize, so the reloaded site
        // already contains it and findAppForPath below can resolve the new path.
        config.store();
        site.initialize(config);
        // If no application answers this path after initialization, this throws
        // NullPointerException.
        return new HttpApplicationAdminImpl(site.findAppForPath(new ByteString(path)),site.findAppForPath(new ByteString(path)).getWebAppConfig());

    }

    /**
     * Removes this WebSite from the HTTP server.
     */
    public void remove() throws InstantiationException, IOException {
        // Removing a site changes the server-wide configuration, so that is what gets stored, and
        // the whole server is restarted rather than this site being reinitialized.
        site.getAppManager().getConfig3().register(config);
        site.getAppManager().getServer()
            .getConfig().store();
        site.getAppManager().reload();
    }

    /**
     * Returns the applications of this site; each application value is
     * wrapped in an administrator.
     */
    public Map getApplications(ErrorHandler eh) throws InstantiationException {
        Map orig = site.getApplications(eh);
        // The map from getApplicationMap is changed in place through setValue and returned itself.
        // Only WebAppContext values are wrapped; any other value stays as it was, because the
        // ClassCastException is swallowed.
        for(Iterator i = orig.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry )i.next();
            try {
                WebAppContext app = (WebAppContext )entry.getValue();
                entry.setValue(new HttpApplicationAdminImpl(app,app.getWebAppConfig()));
            }
            catch(ClassCastException cce) { }
        }

        return orig;
    }

    /**
     * Returns a map containing statistics information about this site.
     *
     * @return a map containing statistics information like hits, hits last
     * hour, hits last minute, start time and uptime.
     */
    public Map getStatistics() {
        long now = System.currentTimeMillis();

        Map stats;
            // Counters are read while holding the server's monitor, so code holding the same lock
            // cannot update them mid-read.
            synchronized(site.getAppManager()) {
                stats = new HashMap();
                // The total sums all five counters; the hourly rate leaves out A, and the minute
                // rate uses only D and E.
                stats.put("hits", new Integer(site.spareCountA+site.spareCountB+site.spareCountC+site.spareCountE+site.spareCountD));
                // Rates are scaled to a full period: hits divided by elapsed hours. With 30
                // minutes elapsed, d is 0.5 and 120 hits report 240. When no time has elapsed, d
                // is 0, the division gives infinity and the int cast yields Integer.MAX_VALUE.
                double d = (double)(now - site.getAppManager().startTime2)/(60.0D * 60.0D * 1000.0D);
                stats.put("hitsLastHour", new Integer((int)((double)(site.spareCountC+site.spareCountB+site.spareCountE+site.spareCountD)/d)));
                d = (double)(now - site.getAppManager().lastCleanupTime)/(60.0D * 1000.0D);
                stats.put("hitsLastMinute", new Integer((int)((double)(site.spareCountE+site.spareCountD)/d)));
                stats.put("startTime", new Long(site.createdAt));
                // Milliseconds since createdAt.
                stats.put("uptime", new Long(now - site.createdAt));
            }
            return stats;
    }

    public void setName(String name) throws IOException {
        // Renames through the descriptor and stores it; the site is neither reinitialized nor
        // restarted.
        config.setName(name);
        config.store();
    }

    /**
     * Removes the web-app binding with the given name, stores the configuration
     * and reinitializes the site.
     *
     * @param name   The name of the binding to remove.
     */
    public void removeBinding(String name) throws IOException,
                                                  InstantiationException {
        // Same store-then-initialize order as bindWebApp, so the site reloads without the removed
        // binding.
        config.removeApplication(name);
        config.store();
        site.initialize(config);
    }

    /**
     * Returns a Map of configuration items for this XMLWebSite.
     * @return A Map containing the following entries:
     * <pre>
     * <table>
     *   <tr>
     *     <td><code>"port"</code>
     *        <td>The port on which this Site operates.
     *   <tr>
     *     <td><code>"address"</code>
     *        <td>The address on which this Site operates.
     *   <tr>
     *     <td><code>"hostNames"</code>
     *        <td>The host-names of this WebSite, if set.
     *   <tr>
     *     <td><code>"description"</code>
     *        <td>The description of this WebSite, if set.
     *   <tr>
     *     <td><code>"secure"</code>
     *        <td>Whether this WebSite is secure.
     *   <tr>
     *     <td><code>"clusterIsland"</code>
     *        <td>The cluster island of this WebSite, if set.
     * </pre>
     */
    public Map getConfigurationInfo () {
        Map result = new HashMap();

        result.put("port",new Integer(config.getPort()));
        result.put("address",config.getAddress().getHostAddress());

        // Keys whose value is null are left out rather than put with a null value.
        if (config.getHostNames() != null) {
            result.put("hostNames",config.getHostNames());
        }

        if (config.getDescription() != null) {
            result.put("description",config.getDescription());
        }

        result.put("secure",((config.isSecure()) ? Boolean.TRUE : Boolean.FALSE));
        if (config.getIndex() >= 0) {
            result.put("clusterIsland",new Integer(config.getIndex()));
        }
        return result;
    }

    /**
     * Accepts configuration data in the form of a Map which contains entries generated from the getConfigurationInfo() method, and
     * applies such changes into this XMLWebSite object, and the XML file from which the object was created.
     *
     * @param configurationData The configuration changes to be applied.
     * @see #getConfigurationInfo()
     */
    public void setConfigurationInfo (Map configurationData) throws
                                                                UnknownHostException,
                                                                IOException,
                                                                InstantiationException {
        boolean storeConfigurationFile = false;
        boolean resetSite = false;
        // "port" and "address" are required; a missing one causes a NullPointerException before
        // anything is stored.
        Integer portNumber = (Integer) configurationData.get("port");

        // Port, address and secure changes need a restart; description and cluster island changes
        // only need the file stored.
        if (portNumber.intValue() != config.getPort()) {
            // Set the port-number in the XMLWebSite.
            config.setPort(portNumber);
            storeConfigurationFile = true;
            resetSite = true;
        }

        String itemNativeDescription = (String) configurationData.get("description");
        // Treat an empty description as none.
        if (itemNativeDescription != null) {
            if (itemNativeDescription.equals("")) {
                itemNativeDescription = null;
            }
        }

        if (!ValueUtils.equalsNullSafe(itemNativeDescription,config.getDescription())) {
            config.setDescription(itemNativeDescription);
            storeConfigurationFile = true;
        }

        String webPortAddress = (String) configurationData.get("address");
        // "[ALL]" in any case means the wildcard address.
        if (webPortAddress.equalsIgnoreCase("[ALL]")) {
            webPortAddress = "0.0.0.0";
        }

        // A host name may need a lookup here. If it fails, the earlier changes to config stay in
        // memory but are not stored.
        InetAddress internetAddress = InetAddress.getByName(webPortAddress);

        if (!internetAddress.equals(config.getAddress())) {
            // Set the address in the XMLWebSite.
            config.setAddress(internetAddress);
            storeConfigurationFile = true;
            resetSite = true;
        }

        // A missing or non-Boolean "secure" counts as false.
        if (Boolean.TRUE.equals(configurationData.get("secure")) != config.isSecure()) {
            config.setSecure(!config.isSecure());
            storeConfigurationFile = true;
            resetSite = true;
        }

        // A missing key means no island, -1.
        Integer clusterIsland = (Integer) configurationData.get("clusterIsland");

        if (clusterIsland == null) {
            clusterIsland = new Integer(-1);
        }

        if (clusterIsland.intValue() != config.getIndex()) {
            storeConfigurationFile = true;
            config.setIslandID(clusterIsland.intValue());
        }

        if (storeConfigurationFile) {
            config.store();
        }

        if (resetSite) {
            // Restart appropriate portions of server.
            site.getAppManager().reload();
        }
    }
    XMLHttpSiteConfig config;
    HttpSite site;

    public HttpSiteAdminImpl(HttpSite site,WebModule module) {
        super();
        // A module that is not an XMLHttpSiteConfig fails here with ClassCastException. A null
        // module is accepted, and config is assigned before site is checked.
        this.config=(XMLHttpSiteConfig)module;
        if(site==null)
            throw new java.lang.NullPointerException("site was null");
        this.site=site;
    }
}
