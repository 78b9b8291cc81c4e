/*
 * Holds one web site's configuration. handleUnknownTag fills fields from XML elements, and
 * setDeploymentAttribute fills them from key/value settings whose keys match the attributes that
 * writeElement writes back. loadFromUrl clears webApps, copies user web-app settings from a parent
 * WebSite, runs the superclass load and then requires a default web app. bindDispatcher keeps one
 * webApps entry per root of two or more characters and treats shorter roots as the default app.
 * findResource turns a name into a directory under the user web-app root and opens or scaffolds a
 * web app there.
 */
package com.dorbevel;

import com.dorbevel.server.XMLUserManager;
import com.dorbevel.xml.XMLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Node;

/*
 * Configuration of a web site, read from and written to web-site.xml.
 */
public class WebSite extends AbstractServerConfig implements SiteConfig {
    /**
     * Reports the use-keep-alives setting, which stays true unless it is set to "false".
     */
    public boolean isEnabled4() {
        return useKeepAlives;
    }

    public String getDeploymentDirName() {
        return "config";
    }

    /**
     * Returns maxRequestSize, which is 15000 unless max-request-size was set.
     */
    public int getTimeout() {
        return maxRequestSize;
    }

    /**
     * Set only when the constructor's container is a WebSite. equals compares its identity, and
     * loadFromUrl inherits its user web-app root and suffix.
     */
    protected WebSite parentSite;
    protected boolean useKeepAlives = true;
    protected SslServerSocketConfig sslConfig;
    /**
     * Lower-cased names from setVirtualHosts; null until they are set and again after update.
     */
    protected List virtualHosts;
    protected String description;
    protected byte[] rawData;
    /**
     * Reference whose root is shorter than two characters, or one from default-web-app;
     * loadFromUrl throws if this is still null after loading.
     */
    protected WebAppReference defaultWebApp;
    /**
     * References with distinct roots of two or more characters, kept in binding order; null means
     * none.
     */
    protected List webApps;
    /**
     * writeElement omits max-request-size while this stays at 15000.
     */
    protected int maxRequestSize = 15000;

    public void handleUnknownTag(Node e) throws InstantiationException {
        String tag = e.getNodeName();

        // Ignored tags are skipped before any tag name is matched.
        if (XMLUtils.isIgnoredTag(tag))
            return;

        if (tag.equals("name")) {
            setClassName(XMLUtils.getStringValue(e));
        } else if (tag.equals("default-web-app")) {
            try {
                // A failure is rethrown with this site in the message, keeping only the cause's
                // message text.
                defaultWebApp = new WebAppReference(e, true);
            } catch (InstantiationException ie) {
                throw new InstantiationException(
                        "Error initializing web-site at " + this
                        + ", error instantiating default web-app: " + ie.getMessage());
            }
        } else if (tag.equals("description")) {
            setDescription(XMLUtils.getStringValue(e));
        } else if (tag.equals("web-app")) {
            if (webApps == null) {
                webApps = new java.util.ArrayList();
            }

            try {
                // Goes through bindDispatcher, so a later web-app with the same root replaces the
                // earlier one, and a root under two characters becomes the default app.
                bindDispatcher(new WebAppReference(e, false));
            } catch (InstantiationException ie) {
                throw new InstantiationException(
                        "Error initializing web-site at " + this + ": " + ie.getMessage());
            }
        } else if (tag.equals("access-log")) {
            // The path attribute wins; the element text is used only when the attribute is absent.
            accessLogPath = XMLUtils.getAttribute(e, "path");

            if (accessLogPath == null) {
                accessLogPath = XMLUtils.getStringValue(e);
            }

            // A missing or blank path leaves accessLog as it was and skips parsing of format,
            // split and suffix.
            if ((accessLogPath != null) && (accessLogPath.trim().length() > 0)) {

                accessLogFormat = XMLUtils.getAttribute(e, "format");
                // Reset first so that a missing or unknown split value ends as code 0.
                accessLogSplit = 0;
                accessLogSuffix = XMLUtils.getAttribute(e, "suffix");

                String split = XMLUtils.getAttribute(e, "split");

                // split codes: 1 hour, 2 day, 3 week, 4 month
                if (split != null) {
                    if (split.equalsIgnoreCase("month")) {
                        accessLogSplit = 4;
                    } else if (split.equalsIgnoreCase("week")) {
                        accessLogSplit = 3;
                    } else if (split.equalsIgnoreCase("day")) {
                        accessLogSplit = 2;
                    } else if (split.equalsIgnoreCase("hour")) {
                        accessLogSplit = 1;
                    }
                }

                try {
                    // Only an unsplit log with no format or the default format gets a plain
                    // RequestLogger on a stream. Any split code or other format needs a file URL
                    // and a RotatingAccessLog. Example: split="day" sets code 2, so even the
                    // default format takes the second branch.
                    if (accessLogSplit == 0
                            && (accessLogFormat == null
                            || accessLogFormat.equals(
                            "$ip - - [$time] '$request' $status $size"))) {

                        // The path resolves against the deployment URL. A file URL is opened for
                        // appending; any other URL is written through a URLConnection with output
                        // enabled.
                        URL url = UrlUtil.resolveUrl(getDeploymentUrl(),
                                accessLogPath);
                        OutputStream os = null;

                        if (url.getProtocol()
                                .equalsIgnoreCase("file")) {
                            os = new FileOutputStream(url.getFile(), true);
                        } else {
                            java.net.URLConnection conn = url.openConnection();
                            conn.setDoOutput(true);
                            os = conn.getOutputStream();
                        }

                        accessLog = new RequestLogger(os, false);
                    } else {
                        URL aPath = UrlUtil.resolveUrl(getDeploymentUrl(),
                                accessLogPath);

                        // This protocol check is case-sensitive, unlike the one in the first
                        // branch.
                        if (!aPath.getProtocol()
                                .equals("file")) {
                            throw new InstantiationException(
                                    "File URL needed for access log");
                        }

                        accessLog = new RotatingAccessLog(aPath.getFile(),
                                accessLogSplit, accessLogFormat, false,
                                accessLogSuffix);
                    }
                } catch (Exception ex) {
                    // The file-URL error passes through unchanged. Any other failure is replaced
                    // by a message naming the site and path, without the cause.
                    if (ex instanceof InstantiationException) {
                        throw (InstantiationException) ex;
                    }

                    throw new InstantiationException(
                            "Could not start access logfile for " + getName3()
                            + "(" + accessLogPath + ")");
                }
            }
        } else if (tag.equals("user-web-apps")) {
            parseUserWebApps(e);
        } else if (tag.equals("log-request-info")) {
            // Only "true", in any case, turns request info logging on; any other text turns it
            // off.
            logRequestInfo = "true".equalsIgnoreCase(XMLUtils.getStringValue(e));
        } else if (tag.equals("ssl-config")) {
            sslConfig = new SslServerSocketConfig(e, this.getDeploymentUrl());
        } else if (tag.equals("frontend")) {
            parseFrontend(e);
        } else {

            // Any other tag goes to the superclass handler.
            super.handleUnknownTag(e);
        }
    }

    public void parseFrontend(Node e) {
        String host = XMLUtils.getAttribute(e, "host");
        String port = XMLUtils.getAttribute(e, "port");

        if (host != null) {
            frontendHost = host;
        }

        // A non-numeric port is ignored, keeping the previous value, which starts at -1.
        if (port != null) {
            try {
                frontendPort = Integer.parseInt(port);
            } catch (NumberFormatException nfe) {}
        }
    }

    /**
     * Written back only when the host is set and frontendPort is positive.
     */
    protected String frontendHost;
    protected int frontendPort = -1;

    public String getHostName4() {
        return frontendHost;
    }

    /**
     * Returns clusterIsland, which is -1 unless cluster-island was set.
     */
    public int getPort3() {
        return clusterIsland;
    }

    /**
     * Returns the live list, so changes made through it affect this site; with no web apps an
     * empty immutable list is returned.
     */
    public List getServletConfigs() throws InstantiationException {
        if (webApps == null) {
            return Collections.EMPTY_LIST;
        }

        return webApps;
    }

    public WebAppReference getHostInfo() {
        return defaultWebApp;
    }

    public void validateRootElement(String root) throws InstantiationException {
        if (!root.equals("web-site"))
            throw new InstantiationException(getName3() + " contained a " + root
                    + " file, not a web-site file as expected");
    }

    /**
     * Clears per-load state before the superclass update; webApps is reset separately in
     * loadFromUrl.
     */
    public void update() throws InstantiationException {
        virtualHosts = null;
        description = null;
        rawData = null;
        defaultWebApp = null;
        secure = false;
        sslConfig = null;
        userWebAppRoot = null;
        userWebAppSuffix = null;

        super.update();
    }

    /**
     * -1 means unset; writeElement writes the attribute only when the value is 0 or more.
     */
    protected int clusterIsland = -1;

    public void setDeploymentAttribute(String key, String value)
            throws InstantiationException {
        if (key.equals("virtual-hosts")) {
            setVirtualHosts(value);
        } else if (key.equals("secure")) {
            secure = "true".equalsIgnoreCase(value);
        } else if (key.equals("use-keep-alives")) {
            // Keep-alives stay on for any value except "false", in any case.
            useKeepAlives = !("false".equalsIgnoreCase(value));
        } else if (key.equals("cluster-island")) {
            try {
                clusterIsland = Integer.parseInt(value);
            } catch (NumberFormatException nfe) {
                // An unparseable island becomes 0, not -1, so writeElement still writes it.
                clusterIsland = 0;
            }
        } else if (key.equals("log-request-info")) {
            logRequestInfo = "true".equalsIgnoreCase(value);
        } else if (key.equals("display-name")) {
            setName(value);
        } else if (key.equals("protocol")) {
            // parseProtocol throws on an unknown name, and that exception leaves this method.
            setProtocolType(parseProtocol(value));
        } else if (key.equals("max-request-size")) {
            maxRequestSize
                    = XMLUtils.parseIntValue("max-request-size", value);
        } else {
            // Unrecognised keys go to the superclass.
            super.setDeploymentAttribute(key, value);
        }
    }

    /**
     * Equal when the root URLs and identities match and both or neither have a parent site. When
     * both have one, this site's parent identity is checked against the other site's parent identity. A
     * non-WebSite argument yields false through the ClassCastException.
     */
    public boolean equals(Object o) {
        try {
            WebSite ho = (WebSite) o;

            if (!getRootUrl().equals(ho.getRootUrl()))
                return false;

            if (identity != ho.identity)
                return false;

            if (parentSite != null) {
                if (ho.parentSite == null)
                    return false;
                else {
                    if (parentSite.identity != ho.parentSite.identity)
                        return false;

                    return true;
                }
            } else {
                if (ho.parentSite != null) {
                    return false;
                }

                return true;
            }
        } catch (ClassCastException e) {
            return false;
        }
    }

    public String getDescriptorName() {
        return "web-site.xml";
    }

    public void setSecure(boolean flag) {
        this.secure = flag;
    }

    public WebSite(AbstractServerConfig container,
                   ApplicationServerConfig sm, XMLUserManager userManager) {
        super(container, userManager);

        if (container instanceof WebSite)
            parentSite = (WebSite) container;

        siteManager = sm;
        setXmlUserManager(userManager);
    }

    /**
     * Set by the access-log branch of handleUnknownTag; not assigned when the path is missing or
     * blank.
     */
    protected SiteHandler accessLog;
    protected String accessLogPath;
    protected String accessLogFormat;
    protected String accessLogSuffix;
    protected int accessLogSplit;
    protected ApplicationServerConfig siteManager;

    public SiteHandler getAccessLog() {
        return accessLog;
    }

    /**
     * Splits on commas and spaces, drops empty tokens and lower-cases each name, replacing any
     * earlier list. Example: "Alpha, BETA" gives [alpha, beta].
     */
    public void setVirtualHosts(String hosts) {
        List list = new java.util.ArrayList();
        StringTokenizer st = new StringTokenizer(hosts, ", ");

        while (st.hasMoreTokens()) {
            list.add(st.nextToken()
                    .toLowerCase());
        }

        virtualHosts = list;
    }

    /**
     * Inverse of parseProtocol for codes 1 to 3; since "https" also parses to 1, code 1 always
     * prints as "http".
     */
    public static String protocolName(int t) throws InstantiationException {
        switch (t) {
            case 2:
                return "ajp13";
            case 1:
                return "http";
            case 3:
                return "jni";
            default:
                throw new InstantiationException(
                        "Unknown protocol number: " + t);
        }
    }

    /**
     * A protocol that was never set (0) reads as 1, the http code.
     */
    public int getProtocolType() {
        return protocol == 0 ? 1 : (int) protocol;
    }

    public void setProtocolType(int type) {
        // Stored as a byte; the codes used here are 1 to 3.
        protocol = (byte) type;
    }

    public static int parseProtocol(String proto)
            throws InstantiationException {
        // Matching ignores case. "https" gives the same code as "http", since secure is kept as a
        // separate flag.
        if (proto.equalsIgnoreCase("http")
                || proto.equalsIgnoreCase("https"))
            return 1;
        else if (proto.equalsIgnoreCase("ajp13"))
            return 2;
        else if (proto.equalsIgnoreCase("jni"))
            return 3;
        else
            throw new InstantiationException("Invalid protocol name: "
                    + proto);
    }

    /**
     * Writes the XML declaration, the DOCTYPE and a blank line, then the root element with no
     * indent.
     */
    public void writeDocument(PrintWriter pw) throws IOException {
        pw.println("<?xml version=\"1.0\"?>");
        pw.println(
                "<!DOCTYPE web-site PUBLIC \"Orion Web-site\" \"http://www.dtd-host.example/dtds/web-site.dtd\">");
        pw.println();

        writeElement(pw, "");
    }

    protected String userWebAppRoot;
    protected String userWebAppSuffix;

    public void parseUserWebApps(Node e) {
        String path = XMLUtils.getAttribute(e, "path");
        String mit = XMLUtils.getAttribute(e, "max-inactivity-time");

        // A non-numeric value is ignored, keeping the previous time.
        if (mit != null) {
            try {
                maxInactivityTime = Long.parseLong(mit);
            } catch (NumberFormatException nfe) {}
        }

        // With no path, only the inactivity time can change.
        if (path == null)
            return;

        // Splits at the first character with code 42, the "*" that writeElement puts back between
        // root and suffix.
        int pos = path.indexOf(42);

        if (pos < 0) {
            userWebAppRoot = path;
        } else if (pos == (path.length() - 1) && (pos > 0)) {
            userWebAppRoot = path.substring(0, path.length() - 1);
        } else {
            userWebAppRoot = path.substring(0, pos);
            userWebAppSuffix = path.substring(pos + 1, path.length());

            // Drops one trailing separator, so "/www/" is stored as "/www".
            if (userWebAppSuffix.endsWith("/")
                    || userWebAppSuffix.endsWith(File.separator)) {
                userWebAppSuffix
                        = userWebAppSuffix.substring(0,
                        userWebAppSuffix.length() - 1);
            }
        }
    }

    /**
     * writeElement treats 0 as unset; getLastModified returns this value.
     */
    protected long maxInactivityTime;
    protected boolean logRequestInfo;

    /**
     * Protocol code 2 defaults to 8080; other codes use 443 when secure and 80 otherwise.
     */
    protected int defaultPort() {
        if (protocol == 2)
            return 8080;
        else
            return secure ? 443
                    : 80;
    }

    public void writeElement(PrintWriter w, String indent)
            throws IOException {
        w.print(indent + "<web-site");

        if ((getBindAddress() != null)
                && !(getBindAddress().getHostAddress()
                .equals("0.0.0.0")))
            w.print(" host=\""
                    + XMLUtils.escape(getBindAddress().getHostName())
                    + "\"");

        // Omitted when it matches the default for the secure flag (443 or 80) or is not positive.
        if (port != (secure ? 443 : 80) && port > 0)
            w.print(" port=\"" + port + "\"");

        if (secure)
            w.print(" secure=\"true\"");

        if (clusterIsland >= 0)
            w.print(" cluster-island=\"" + clusterIsland + "\"");

        if (maxRequestSize != 15000)
            w.print(" max-request-size=\"" + maxRequestSize + "\"");

        // Codes 0 and 1 mean http and are omitted. For an unknown code, protocolName throws before
        // anything is printed, so the attribute is left out.
        if (protocol != 0 && protocol != 1) {
            try {
                w.print(" protocol=\"" + protocolName(getProtocolType())
                        + "\"");
            } catch (InstantiationException ie) {}
        }

        // Joined with ", ", which setVirtualHosts splits back into the same names.
        if ((virtualHosts != null) && !virtualHosts.isEmpty()) {
            w.print(" virtual-hosts=\"");

            for (int i = 0; i < virtualHosts.size(); i++) {
                if (i != 0)
                    w.print(", ");

                w.print(XMLUtils.escape(virtualHosts.get(i)
                        .toString()));
            }

            w.print("\"");
        }

        if (logRequestInfo)
            w.print(" log-request-info=\"true\"");

        if (getDisplayName2() != null)
            w.print(" display-name=\"" + XMLUtils.escape(getDisplayName2())
                    + "\"");

        w.println(">");

        if (description != null) {
            w.println(indent + "\t<description>"
                    + XMLUtils.escape(description)
                    + "</description>");
        }

        // Written only when both values are set, so the inner checks always pass.
        if ((frontendHost != null) && (frontendPort > 0)) {
            w.print(indent + "\t<frontend ");

            if (frontendHost != null) {
                w.print(" host=\"" + XMLUtils.escape(frontendHost)
                        + "\"");
            }

            if (frontendPort > 0) {
                w.print(" port=\"" + frontendPort + "\"");
            }

            w.println(" />");
        }

        if (defaultWebApp != null) {
            defaultWebApp.writeXml(w, indent + "\t");
        }

        if (webApps != null) {
            XMLUtils.writeElements(webApps, w, indent + "\t");
        }

        // Rebuilds the path as root, "*", then suffix, the form that parseUserWebApps splits; a
        // zero inactivity time is left out.
        if (userWebAppRoot != null) {
            w.write(indent + "\t<user-web-apps path=\""
                    + XMLUtils.escape(userWebAppRoot) + "*");

            if (userWebAppSuffix != null)
                w.write(XMLUtils.escape(userWebAppSuffix));

            w.write("\"");

            if (maxInactivityTime != 0) {
                w.write(" max-inactivity-time=\"" + maxInactivityTime + "\"");
            }

            w.println(" />");
        }

        if (accessLogPath != null) {
            w.write(indent + "\t<access-log path=\""
                    + XMLUtils.escape(accessLogPath) + "\"");

            if (accessLogFormat != null)
                w.write(" format=\"" + XMLUtils.escape(accessLogFormat)
                        + "\"");

            if (accessLogSuffix != null)
                w.write(" suffix=\""
                        + XMLUtils.escape(accessLogSuffix) + "\"");

            // Turns the split code back into the name handleUnknownTag accepts; code 0 writes no
            // split attribute.
            if (accessLogSplit != 0) {
                w.write(" split=\"");

                switch (accessLogSplit) {
                    case 4:
                        w.write("month");
                        break;
                    case 3:
                        w.write("week");
                        break;
                    case 2:
                        w.write("day");
                        break;
                    case 1:
                        w.write("hour");
                        break;
                }

                w.write("\"");
            }

            w.println(" />");
        }

        if (sslConfig != null)
            sslConfig.writeXml(w, "\t");

        w.println(indent + "</web-site>");
    }

    public String getDescription() {
        return description;
    }

    protected byte protocol;

    /**
     * Returns frontendPort, which is -1 unless a frontend port was parsed.
     */
    public int getMaxThreads() {
        return frontendPort;
    }

    public void setClusterIsland(int island) {
        clusterIsland = island;
    }

    public SslServerSocketConfig getLogger2() {
        return sslConfig;
    }

    public String getAssemblyDescriptorName() {
        return "web-site.xml";
    }

    public boolean isDefault() {
        // Returns the log-request-info flag.
        return logRequestInfo;
    }

    /**
     * Returns maxInactivityTime, which findResource passes to WebAppConfig.
     */
    public long getLastModified() {
        return maxInactivityTime;
    }

    /**
     * Returns the live virtual host list, or an empty immutable list when none was set.
     */
    public List getMappings() {
        if (virtualHosts == null)
            return Collections.EMPTY_LIST;
        else
            return (List) virtualHosts;
    }

    protected String getDtdPath() {
        return "META-INF/web-site.dtd";
    }

    public WebAppModule findResource(String appName)
            throws InstantiationException {
        // Without a user web-app root, no name can be resolved.
        if (userWebAppRoot == null) {
            return null;
        }

        // Builds root + appName + suffix. Example: root "/home/", app "demo" and suffix "/www"
        // give "/home/demo/www", served under "/~demo".
        StringBuffer sb = new StringBuffer();

        sb.append(userWebAppRoot);
        sb.append(appName);

        if (userWebAppSuffix != null)
            sb.append(userWebAppSuffix);

        File path = null;

        // Only an existing directory is considered; if it has WEB-INF/web.xml inside, the site
        // manager builds the web app from it.
        if (new File(sb.toString()).exists()) {
            path = new File(sb.toString() + File.separatorChar + "WEB-INF"
                    + File.separatorChar + "web.xml");

            if (path.exists()) {
                return siteManager.createWebApplication(
                        (ApplicationConfig) siteManager.getApplicationModule(),
                        appName + " web-app", false, this.getRootUrl(),
                        sb.toString(),
                        (WebAppConfig) siteManager.getConnectorModule(),
                        "/~" + appName, null, -1L, false);
            } else {
                // Otherwise a WEB-INF skeleton with lib and classes is made, ignoring mkdir
                // results, and the app is created from the web.xml path.
                new File(sb.toString() + File.separatorChar + "WEB-INF")
                        .mkdir();
                new File(sb.toString() + File.separatorChar + "WEB-INF"
                        + File.separatorChar + "lib")
                        .mkdir();
                new File(sb.toString() + File.separatorChar + "WEB-INF"
                        + File.separatorChar + "classes")
                        .mkdir();

                WebAppConfig wac
                        = new WebAppConfig(
                        (ApplicationConfig) siteManager.getApplicationModule(),
                        appName + " web-app", getRootUrl(), sb.toString(),
                        siteManager.getConnectorModule(), "/~" + appName, null,
                        this.getLastModified(), false, false, null,
                        null);

                WebAppConfig2 wac2
                        = new WebAppConfig2(
                        (ApplicationConfig) siteManager.getApplicationModule(),
                        appName + " web-app",
                        (WebAppConfig2) siteManager.getConnectorModule()
                                .acquire(), null,
                        false);

                wac.setWebApp(wac2);

                try {
                    wac2.setStandalone(true);
                    wac2.create(path.toURL());
                } catch (IOException ioe) {
                    // A creation failure returns null rather than the partly wired wac.
                    return null;
                }

                return wac;
            }
        }

        // A missing directory also yields null.
        return null;
    }

    public void removeWebApp(String hostRoot) {
        // Roots shorter than two characters belong to the default app and never enter webApps, so
        // they are ignored; every entry with an equal root is removed.
        if (hostRoot.length() <= 1 || webApps == null) {
            return;
        }

        for (Iterator i = webApps.iterator();
                i.hasNext(); ) {
            WebAppReference ci = (WebAppReference) i.next();

            if (hostRoot.equals(ci.getRoot())) {
                i.remove();
            }
        }
    }

    public void loadFromUrl(URL rootUrl)
            throws InstantiationException, IOException {
        // Cleared first so that no web apps from an earlier load remain.
        webApps = null;

        // A child site starts with its parent's user web-app root and suffix.
        if (parentSite != null) {
            userWebAppRoot = parentSite.userWebAppRoot;
            userWebAppSuffix = parentSite.userWebAppSuffix;
        }

        super.loadFromUrl(rootUrl);

        // Checked after the superclass load; a site with no default web app fails to load.
        if (defaultWebApp == null)
            throw new InstantiationException(
                    "default-web-app not specified for " + this);
    }

    public boolean isSecure() {
        return secure;
    }

    /**
     * Reset by update; when true, defaultPort and the default port in writeElement become 443.
     */
    protected boolean secure;

    public void bindDispatcher(WebAppReference ci) {
        if (ci == null) {
            throw new NullPointerException("reference was null");
        }

        // A null or one-character root such as "/" makes the reference the default app, replacing
        // any earlier default; it is not added to webApps.
        if (ci.getRoot() == null || ci.getRoot()
                .length() < 2) {
            ci.setDefaultApp(true);
            defaultWebApp = ci;
        } else {
            if (webApps == null) {
                webApps = new ArrayList();
            }

            // Matches by root: an existing entry is replaced in place and keeps its position,
            // otherwise the reference is appended. Binding "/shop" twice leaves one entry, the
            // later one.
            for (int i = 0; i < webApps.size(); i++) {
                if (((WebAppReference) webApps.get(i)).getRoot()
                        .equals(ci.getRoot())) {
                    webApps.set(i, ci);

                    return;
                }
            }

            webApps.add(ci);
        }
    }
}
