/*
 * Represents one deployed application inside the server and drives its life cycle: configure
 * builds the class loader manager, resource providers, data sources and mail sessions from the
 * settings; startComponents then auto-deploys and auto-starts application clients and
 * re-initializes child applications; initialize runs both between listener notifications, and
 * shutdown reverses them. Many lookups (data source, CMT config, resource providers, class loader,
 * CMT containers, user manager) fall back to the parent application when this one has nothing, so
 * a child is built on top of its parent. The FlatContext created by setName2 is the shared naming
 * context into which data sources, mail sessions and the java:comp entries are bound, and it must
 * exist before configure, startComponents or shutdown run. Remote clients are served jar bytes
 * through getJar, which checks that a name belongs to a declared client module or to a jar reached
 * through their Class-Path manifests.
 */
package com.dorbevel;

import com.dorbevel.security.User;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.ApplicationPermissionCollection;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerSystemProperties;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.DataSourceConfig;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.administration.ApplicationClientConnector;
import com.dorbevel.server.administration.ApplicationInstallation;
import com.dorbevel.server.administration.ApplicationResourceFinder;
import com.dorbevel.server.administration.DefaultApplicationAdministrator;
import com.dorbevel.server.administration.RemoteData;
import com.dorbevel.server.administration.ResourceFinder;
import com.dorbevel.server.deployment.MailSessionInfo;
import com.dorbevel.server.deployment.ResourceProvider;
import com.dorbevel.server.ejb.DataSourceConnectionContainer;
import com.dorbevel.sql.DriverManagerConnectionPoolDataSource;
import com.dorbevel.sql.DriverManagerDataSource;
import com.dorbevel.sql.DriverManagerXADataSource;
import com.dorbevel.sql.OrionCMTDataSource;
import com.dorbevel.sql.OrionPooledDataSource;
import com.dorbevel.util.ObjectUtils;
import com.dorbevel.xml.XMLConfig;

import java.beans.IntrospectionException;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilePermission;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Principal;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;

import javax.ejb.EJBHome;
import javax.jms.XAQueueConnectionFactory;
import javax.jms.XATopicConnectionFactory;
import javax.mail.Session;
import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.XADataSource;

/**
 *  A deployed application with its naming context, class loaders, data sources,
 *  resource providers and application clients.
 */
public class ServerApplication extends NetworkServiceBase implements ContextContainer, ApplicationClientConnector, ExceptionPrinter {
    /**
     * Read once, when the class is loaded, from the "share.classes" system property, defaulting to
     * false.
     */
    public static final boolean SHARE_CLASSES = SystemProperties.getBooleanProperty("share.classes", false);
    /**
     * One fallback schema named "Default", shared by every instance and created lazily by
     * lookupDataSource when building a schema from a CMT container fails with a RemoteException or
     * SQLException.
     */
    private static DatabaseSchema defaultDataSource;
    /**
     * Compared with 2 in startComponents; when equal, the user manager is replaced by the
     * parent's.
     */
    protected int state;

    /**
     * Set only through setName2, which rejects null; toString and the web-app broadcasts in
     * shutdown use it.
     */
    protected String applicationName;
    /**
     * Null for a top-level application; most getters here defer to it when the local value is
     * missing.
     */
    protected ServerApplication parent;

    /**
     *  The descriptor of this application
     */
    public ServerSettings2 descriptor;

    /**
     *  The parent server
     */
    protected ApplicationServer server;

    /**
     *  Shared web applications by name
     */
    protected Map webAppsByName;

    /**
     * Cache of web module settings by name, filled by getOrCreateArchive, reset to null by
     * configure and pruned by evictUpdatedEntries, which together with clearArchives synchronizes
     * on the map itself.
     */
    protected Map loadedArchives;

    /**
     *  Manages the class loading and code of this application.
     */
    protected EjbModule classLoaderManager;

    /**
     *  Is this application closed
     */
    protected boolean closed;
    /**
     *  The naming context of this application
     */
    protected FlatContext namingContext;

    /**
     * Cleared by configure and clearLookupCache so that entries never outlive a reconfiguration.
     */
    protected Map lookupCache = new HashMap();

    /**
     * Created lazily by getCmtContainer; holds one container for each location and connection type
     * requested, and releaseCmtConnections walks it.
     */
    protected List cmtContainers;

    /**
     * The most recently bound plain DataSource (XA and pool sources are not stored here);
     * getDataSource falls back to the parent when this is null.
     */
    protected DataSource dataSource;

    protected DataSourceConfig dataSourceConfig;

    /**
     * The first CMT source bound, later replaced by any config marked default; cmtDataSourceConfig
     * is kept in step with it.
     */
    protected OrionCMTDataSource cmtDataSource;

    protected DataSourceConfig cmtDataSourceConfig;

    /**
     * Locations bound by bindDataSource; the next bindDataSources call unbinds each of them before
     * binding the new configs.
     */
    protected List boundNames;

    protected boolean global;

    /**
     * The sessions bound by the previous bindMailSessions call, kept so their locations can be
     * unbound when the list is replaced.
     */
    protected List mailSessions;

    /**
     * Becomes true only as the last step of initialize, after listeners have been told.
     */
    protected boolean initialized;

    /**
     * Running application clients keyed by module name; stopClients empties it and shutdown sets
     * it to null, so a later auto-start sees no running client.
     */
    protected Map clients;

    /**
     * Child applications, each re-initialized from its own descriptor at the end of
     * startComponents.
     */
    protected List children;

    /**
     * The list last passed to bindDataSources; resolveDataSourceName scans it for alternate
     * locations.
     */
    protected List dataSourceConfigs;

    /**
     * Base loader for this application: the server's library loader at the top level, otherwise
     * the parent's application loader; configure resets it and drops it when the class loader
     * manager needs a redeploy.
     */
    protected ClassLoader classLoader;

    /**
     * Zero until startComponents finishes, then the time it finished.
     */
    private long startTime;

    /**
     * Jar names reached through Class-Path manifest entries; getJar creates it under this object's
     * lock and searchClassPath adds to it, so a jar found once is accepted later without another
     * search.
     */
    private List visitedJars;
    /**
     * Rebuilt by configure each time, so providers removed from the settings disappear; null when
     * none are configured.
     */
    public ResourceProvider[] resourceProviders;
    /**
     * Reset to null on every initialize.
     */
    public Map remoteCache;

    /**
     * The application itself is not a component and has no java:comp/env, so this always throws.
     */
    public javax.naming.Context getEnvironmentContext() throws NamingException {
        throw new NamingException("Cannot lookup java:comp/env attributes, not in a valid component");
    }

    /**
     * Returns the bytes of a jar for a remote client, or a RemoteData with null bytes and the
     * caller's timestamp when the caller's copy is current, or null when the name is not a
     * downloadable jar of this application. The deployment context is tried first and the
     * descriptor's naming context second; the name must then belong to a declared client module or
     * be reachable from one through Class-Path manifests.
     */
    public RemoteData getJar(String name, long modified) throws IOException {
        // Stays zero when neither context tracks modification times, so the returned RemoteData
        // carries no time.
        long lastModified = 0L;
        List modules = this.descriptor.getResources();
        boolean found = false;

        // A direct match with a declared application-client module is enough; otherwise the
        // Class-Path search below must find the name.
        for (Iterator iterator = modules.iterator(); iterator.hasNext(); ) {
            ClientModule module = (ClientModule)iterator.next();
            if (module.getName().equals(name)) {
                found = true;
                break;
            }
        }

        try {
            // Empty names, absolute names and any name holding ".." are refused with
            // IllegalArgumentException, so a request can only address entries inside the
            // application's contexts.
            if (name.length() != 0 && !name.startsWith("/") && name.indexOf("..") < 0 && !name.startsWith(File.separator)) {
                Object data = null;
                // The deployed copy is looked up by base name only, which is the name
                // auto-deployment in startComponents writes archives under.
                if (((ApplicationConfig)this.descriptor).isContextSet()) {
                    try {
                        if (this.descriptor.getDeploymentContext() instanceof Timestamped) {
                            lastModified = ((Timestamped)this.descriptor.getDeploymentContext()).getModified(baseName(name));
                            // Times are compared in whole seconds: a caller holding 5123 and a
                            // stored 5999 both give 5, so no bytes are sent; a caller sending zero
                            // or less has no copy and always gets the data.
                            if (modified / 1000L == lastModified / 1000L && modified > 0L) {
                                return new RemoteData((byte[])null, modified);
                            }
                        }

                        data = this.descriptor.getDeploymentContext().lookup(baseName(name));
                    } catch (NamingException e) {
                    } catch (InstantiationException e) {
                        throw new IOException("Error accessing deployment directory: " + e.getMessage());
                    }
                }

                // Falls back to the descriptor's naming context, this time with the full relative
                // name rather than the base name.
                if (data == null) {
                    if (this.descriptor.getNamingContext() instanceof Timestamped) {
                        lastModified = ((Timestamped)this.descriptor.getNamingContext()).getModified(name);
                        if (modified / 1000L == lastModified / 1000L && modified > 0L) {
                            return new RemoteData((byte[])null, modified);
                        }
                    }

                    if (this.descriptor.getNamingContext() != null) {
                        data = this.descriptor.getNamingContext().lookup(name);
                    }
                }

                // Held under this object's lock because visitedJars is shared and searchClassPath
                // adds to it; a name already recorded counts as found without a new search.
                if (!found) {
                    synchronized (this) {
                        if (this.visitedJars == null) {
                            this.visitedJars = new ArrayList();
                        }

                        if (this.visitedJars.contains(name)) {
                            found = true;
                        } else {
                            Iterator iterator = this.descriptor.getResources().iterator();

                            while (iterator.hasNext() && !found) {
                                try {
                                    // Each module gets a fresh visited list, which stops cycles
                                    // within its own walk; any failure while searching one module
                                    // is ignored and the next module is tried.
                                    found = this.searchClassPath(((ClientModule)iterator.next()).getName(), name, new ArrayList());
                                } catch (Throwable e) {
                                }
                            }
                        }
                    }
                }

                // An undeclared name yields null even when data was found; a found entry that is
                // not a byte array, such as an unpacked directory context, is refused.
                if (!found) {
                    return null;
                } else if (data instanceof byte[]) {
                    byte[] bytes = (byte[])data;
                    return new RemoteData(bytes, lastModified);
                } else {
                    throw new IllegalArgumentException("Only jars are downloadable, not directories");
                }
            } else {
                throw new IllegalArgumentException("Illegal name: " + name);
            }
        } catch (NameNotFoundException e) {
            return null;
        } catch (NamingException e) {
            return null;
        }
    }

    /**
     * The timestamp is set by initialize, so zero means the application has not been initialized.
     */
    public boolean isStarted() {
        if (this.timestamp == 0L) {
            return false;
        } else {
            return true;
        }
    }

    public void initialize(ServerSettings2 settings) throws InstantiationException {
        this.initialize(settings, (ApplicationInstallation)null);
    }

    /**
     * Synchronized so that one application is not initialized twice at once. Steps run in a fixed
     * order: name, user manager from the parent, timestamp, initializing listeners, configure,
     * startComponents, default mail session, initialized listeners, and finally the initialized
     * flag; an exception from configure or startComponents leaves the flag unset.
     */
    public synchronized void initialize(ServerSettings2 settings, ApplicationInstallation installation) throws InstantiationException {
        this.setName2(settings.getName3());
        // A child's settings are given the parent's user manager here, before configure reads it
        // back from the settings.
        if (this.parent != null) {
            ((AbstractServerConfig)settings).setUserManager(this.parent.getUserManager());
        }

        this.timestamp = System.currentTimeMillis();
        this.remoteCache = null;
        int i;
        if (ApplicationServer.applicationListeners != null) {
            for(i = 0; i < ApplicationServer.applicationListeners.length; ++i) {
                ApplicationServer.applicationListeners[i].applicationInitializing((ApplicationSettings)settings, this);
            }
        }

        this.configure(settings, installation);
        this.startComponents(settings, installation);
        // Only the server's default application does this. Session.getDefaultInstance returns the
        // already existing default session when one was made earlier, so its properties are
        // overwritten with this application's mail settings.
        if (this == this.server.getDefaultApplication() && settings.getMailSession(true) != null) {
            Session session = Session.getDefaultInstance(this.descriptor.getMailSession(true).getProperties(), null);
            session.getProperties().putAll(this.descriptor.getMailSession(true).getProperties());
        }

        if (ApplicationServer.applicationListeners != null) {
            for(i = 0; i < ApplicationServer.applicationListeners.length; ++i) {
                ApplicationServer.applicationListeners[i].applicationInitialized((ApplicationSettings)settings, this);
            }
        }

        // The message is printed only at verbosity 4 or higher.
        if (this.server.getVerbosity() >= 4) {
            System.out.println("Application " + settings.getName3() + " (" + ((ApplicationConfig)settings).getDisplayName2() + ") initialized...");
        }

        this.initialized = true;
    }

    public ServerSettings2 getDescriptor() {
        return this.descriptor;
    }

    /**
     * Walks up the parent chain and returns the first CMT config found, or null when no
     * application in the chain has one.
     */
    public DataSourceConfig getCmtDataSourceConfig() {
        if (this.cmtDataSourceConfig != null) {
            return this.cmtDataSourceConfig;
        } else {
            return this.parent != null ? this.parent.getCmtDataSourceConfig() : null;
        }
    }

    /**
     * Resolution order is this application's base loader, then the parent's application loader,
     * then the server's library loader; a null at the parent or server step is treated as an
     * internal error rather than returned.
     */
    public ClassLoader getLibraryLoader() {
        if (this.classLoader != null) {
            return this.classLoader;
        } else if (this.parent != null) {
            if (this.parent.getApplicationClassLoader() == null) {
                throw new InternalError("Parent beans-loader was null");
            } else {
                return this.parent.getApplicationClassLoader();
            }
        } else if (this.server.getLibraryLoader() == null) {
            throw new InternalError("Server lib-loader was null");
        } else {
            return this.server.getLibraryLoader();
        }
    }

    /**
     * Returns the first data source config found walking up the parent chain, or null.
     */
    public DataSourceConfig getDataSourceConfig() {
        if (this.dataSourceConfig != null) {
            return this.dataSourceConfig;
        } else {
            return this.parent != null ? this.parent.getDataSourceConfig() : null;
        }
    }

    /**
     * Linear search by exact name; the first provider with that name wins and null is returned
     * when none match or none are configured.
     */
    public ResourceProvider getResourceProvider(String name) {
        if (this.resourceProviders == null) {
            return null;
        } else {
            for(int i = 0; i < this.resourceProviders.length; ++i) {
                if (name.equals(this.resourceProviders[i].getName())) {
                    return this.resourceProviders[i];
                }
            }

            return null;
        }
    }

    public ServerApplication self() {
        return this;
    }

    /**
     * Session.getInstance makes a new, unshared session each time from the properties the finder
     * returns for the location.
     */
    private static Object createMailSession(ResourceFinder finder, String location) throws RemoteException, NamingException {
        Properties properties = finder.getMailSession(location);
        return javax.mail.Session.getInstance(properties);
    }

    /**
     * Returns this application's default data source or the first one found up the parent chain,
     * else null.
     */
    public DataSource getDataSource() {
        if (this.dataSource != null) {
            return this.dataSource;
        } else {
            return this.parent != null ? this.parent.getDataSource() : null;
        }
    }

    /**
     * The path is split at its first '/' into provider and resource name: "p1/a/b" asks provider
     * "p1" for "a/b". A path with no '/' gives null. When the provider is missing here, or has no
     * such resource, the parent is asked; at the top of the chain a NameNotFoundException is
     * thrown.
     */
    public Object lookupResource(String path) throws NamingException, InstantiationException {
        int slash = path.indexOf(47);
        if (slash < 0) {
            return null;
        } else {
            String providerName = path.substring(0, slash);
            ResourceProvider provider = this.getResourceProvider(providerName);
            if (provider != null) {
                String resourceName = path.substring(slash + 1);
                Object resource = provider.getResource(resourceName);
                if (resource == null) {
                    if (this.parent != null) {
                        return this.parent.lookupResource(path);
                    }

                    throw new NameNotFoundException("No resource named '" + resourceName + "' found in resource provider '" + providerName + "'");
                }

                return resource;
            } else if (this.parent != null) {
                return this.parent.lookupResource(path);
            } else {
                throw new NameNotFoundException("No resource provider named '" + providerName + "' found in application '" + this.getName2() + "'");
            }
        }
    }

    /**
     * Replaces every data source bound by the previous call: each recorded name is looked up,
     * removed from the task manager if it is a Runnable, and unbound, then the new configs are
     * bound one by one. The "datasource.verbose" property turns on a log writer to standard output
     * for the new sources.
     */
    public void bindDataSources(List configs) throws InstantiationException {
        this.dataSourceConfigs = configs;
        PrintWriter writer = null;
        if (SystemProperties.getBooleanProperty("datasource.verbose", false)) {
            writer = new PrintWriter(System.out, true);
        }

        if (this.boundNames != null) {
            Iterator iterator = this.boundNames.iterator();

            while(iterator.hasNext()) {
                try {
                    String boundName = (String)iterator.next();
                    Object bound = this.namingContext.lookup(boundName);
                    if (bound instanceof Runnable) {
                        this.server.getTaskManager().removeTask((Runnable)bound);
                    }

                    this.namingContext.unbind(boundName);
                } catch (NamingException e) {
                }

                // The name is dropped from the list even when lookup or unbinding failed, so
                // afterwards boundNames holds only names bound by this call.
                iterator.remove();
            }
        }

        Iterator iterator = configs.iterator();

        // Configs are bound in list order; a config whose source location names another data
        // source needs that one to be bound earlier, since bindDataSource looks it up in the
        // naming context.
        while(iterator.hasNext()) {
            DataSourceConfig config = (DataSourceConfig)iterator.next();
            this.bindDataSource(config, writer);
        }

    }

    /**
     * Packs each entry that is bound as an unpacked directory context into a single archive: its
     * contents are copied into a FileBackedContext, written out as bytes, the directory is
     * unbound, and the bytes are rebound. The suffix is appended to both the binding and the entry
     * name when missing, so "web" with ".war" becomes "web.war"; entries bound as anything but a
     * Context are left as they are.
     */
    protected static void renameArchiveEntries(Collection entries, Context context, String suffix) throws NamingException, IOException {
        Iterator iterator = entries.iterator();

        while(iterator.hasNext()) {
            AbstractNamedEntry entry = (AbstractNamedEntry)iterator.next();
            Object bound = context.lookup(entry.getName());
            if (bound instanceof Context) {
                FileBackedContext archive = new FileBackedContext(new byte[0], false);
                ContextUtils.copyContents((Context)context.lookup(entry.getName()), archive);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                archive.writeTo(stream);
                context.unbind(entry.getName());
                if (!entry.getName().endsWith(suffix)) {
                    entry.setName(entry.getName() + suffix);
                }

                context.rebind(entry.getName(), stream.toByteArray());
            }
        }

    }

    /**
     * For a file URL, read access is granted to the path itself and, through the "-" wildcard, to
     * everything below it; other or null URLs get only what ApplicationPermissionCollection holds.
     */
    public PermissionCollection createPermissions(URL url) {
        ApplicationPermissionCollection permissions = new ApplicationPermissionCollection(this);
        if (url != null && url.getProtocol().equals("file")) {
            permissions.add(new FilePermission((new File(url.getFile())).getAbsolutePath(), "read"));
            permissions.add(new FilePermission((new File(url.getFile())).getAbsolutePath() + File.separator + "-", "read"));
        }

        return permissions;
    }

    public boolean isClosed() {
        return this.closed;
    }

    /**
     * Tags every occurrence of the two package names with the server version, plus the build when
     * one is known. For example, "com.dorbevel.Foo" becomes "com.dorbevel[version (build n)].Foo".
     */
    public String brandProductName(String text) {
        String build = ApplicationServer.getBuild();
        text = StringUtils.replaceString(text, "com.dorbevel", "com.dorbevel[" + ApplicationServer.version + (build == null ? "" : " (build " + build + ")") + "]");
        text = StringUtils.replaceString(text, "com.norradex", "com.norradex[" + ApplicationServer.version + (build == null ? "" : " (build " + build + ")") + "]");
        return text;
    }

    /**
     * Builds the environment map in a fixed order: env entries, resource refs, resource-env refs,
     * then EJB refs, wrapped in a MapContext2 under the given name. Later puts replace earlier
     * ones of the same name. Naming errors from resource binding and RemoteExceptions become
     * InstantiationExceptions.
     */
    public static MapContext2 createEjbEnvironment(String name, ResourceFinder finder, Context context, List envEntries, List resourceRefs, List ejbRefs, List resourceEnvRefs) throws InstantiationException {
        try {
            HashMap environment = new HashMap();
            EnvEntry.addEntriesToMap(environment, envEntries);

            try {
                bindResources(environment, finder, context, resourceRefs);
                bindResources(environment, finder, context, resourceEnvRefs);
            } catch (NamingException e) {
                throw new InstantiationException("Error creating context: " + e.getMessage());
            }

            Iterator iterator = ejbRefs.iterator();

            while(iterator.hasNext()) {
                EjbRef ref = (EjbRef)iterator.next();
                // A ref with an explicit location: with an ApplicationResourceFinder, local refs
                // come from the class loader manager when the context is a FlatContext whose
                // application has one, else from the finder, and remote refs get a lazy reference
                // resolved on use; any other finder has the location looked up directly.
                if (ref.getLocation() != null) {
                    try {
                        if (finder instanceof ApplicationResourceFinder) {
                            if (ref.isLocal()) {
                                if (context instanceof FlatContext && ((FlatContext)context).getApplication().getClassLoaderManager() != null) {
                                    environment.put(ref.getName(), ((FlatContext)context).getApplication().getClassLoaderManager().getLocalHome(ref));
                                    continue;
                                }

                                environment.put(ref.getName(), finder.getEJBHome(ref.getName(), ref.getHomeName(), ref.getRemoteName(), ref.getType(), ref.getLink(), ref.isLocal()));
                                continue;
                            }

                            environment.put(ref.getName(), createEjbReference(ref, context));
                            continue;
                        }

                        Object home = context.lookup(ref.getLocation());
                        environment.put(ref.getName(), home);
                        continue;
                    } catch (NameNotFoundException e) {
                        throw new InstantiationException("No EJB" + (ref.isLocal() ? "Local" : "") + "Home found at " + ref.getLocation() + " as specified by ejb-" + (ref.isLocal() ? "local-" : "") + "ref " + ref.getName());
                    } catch (NamingException e) {
                        throw new InstantiationException("Error looking up EJB" + (ref.isLocal() ? "Local" : "") + "Home: " + e.getMessage());
                    }
                }

                // Without a location, an ApplicationResourceFinder resolves the ref itself, and
                // its error gains the environment name; other finders go through getEJBHome, where
                // a null home raises an InstantiationError.
                if (finder instanceof ApplicationResourceFinder) {
                    try {
                        environment.put(ref.getName(), ((ApplicationResourceFinder)finder).resolveEJBHome(ref.getName(), ref.getHomeName(), ref.getRemoteName(), ref.getType(), ref.getLink(), ref.isLocal()));
                        continue;
                    } catch (InstantiationException e) {
                        throw new InstantiationException(e.getMessage() + " in " + name);
                    }
                }

                try {
                    EJBHome home = finder.getEJBHome(ref.getName(), ref.getHomeName(), ref.getRemoteName(), ref.getType(), ref.getLink(), ref.isLocal());
                    if (home == null) {
                        throw new InstantiationError("No location specified for ejb-ref " + ref.getName());
                    }

                    environment.put(ref.getName(), home);
                } catch (IllegalArgumentException e) {
                    throw new InstantiationException(e.getMessage());
                }
            }

            return new MapContext2(name, environment, false);
        } catch (RemoteException e) {
            throw new InstantiationException("Error communicating with server: " + e.getMessage());
        }
    }

    /**
     * When the current thread is serving a request whose site belongs to an application, the trace
     * is captured as text, branded with version tags and formatted by that application; chained
     * SQL exceptions are then printed recursively after a marker. Otherwise the plain trace is
     * written.
     */
    public void printStackTrace(Throwable throwable, PrintWriter writer) {
        ThreadState currentState = com.dorbevel.server.ThreadState.getCurrentState();
        if (currentState.request != null && currentState.request.connection != null && currentState.request.connection.site.getApplication() != null) {
            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                throwable.printStackTrace(new PrintWriter(stream, true));
                stream.close();
                String trace = this.brandProductName(new String(stream.toByteArray()));
                writer.print(currentState.request.connection.site.getApplication().formatMessage(trace, null));
                if (throwable instanceof SQLException && ((SQLException)throwable).getNextException() != null) {
                    writer.print("chained SQL error is; ");
                    this.printStackTrace(((SQLException)throwable).getNextException(), writer);
                }
            } catch (IOException e) {
                this.log("IO error writing stacktrace", e);
            }

        } else {
            throwable.printStackTrace(writer);
        }
    }

    /**
     * Releases the connections of every CMT container with releaseConnections(false); the list is
     * walked under this object's lock because getCmtContainer adds to it.
     */
    public void releaseCmtConnections() {
        if (this.cmtContainers != null) {
            synchronized (this) {
                Iterator iterator = this.cmtContainers.iterator();

                while(iterator.hasNext()) {
                    DataSourceConnectionContainer container = (DataSourceConnectionContainer)iterator.next();
                    container.releaseConnections(false);
                }
            }
        }

    }

    public String toString() {
        return this.applicationName == null ? "Unnamed application" : "application " + this.applicationName;
    }

    /**
     * Runs once: the closed flag makes later calls do nothing. Clients are suspended and dropped,
     * HTTP servers are told to drop this application's web apps (a null web-app name), beans are
     * undeployed, the superclass shuts down, and then resources bound at each data source location
     * are closed before listeners learn the application is closed.
     */
    public synchronized void shutdown(String reason) {
        if (!this.closed) {
            this.closed = true;
            int i;
            if (ApplicationServer.applicationListeners != null) {
                for(i = 0; i < ApplicationServer.applicationListeners.length; ++i) {
                    ApplicationServer.applicationListeners[i].applicationClosing((ApplicationSettings)this.descriptor, this);
                }
            }

            try {
                if (this.clients != null) {
                    Iterator iterator = this.clients.values().iterator();

                    while(iterator.hasNext()) {
                        MainClassContainer client = (MainClassContainer)iterator.next();
                        // A failure in any client is logged and stops suspension of the remaining
                        // clients, but shutdown carries on.
                        client.suspendThreads();
                    }
                }
            } catch (Throwable e) {
                this.log("Error closing applications", e);
            }

            this.clients = null;
            HttpServerManager httpServerManager = this.server.getHttpServerManager();
            if (httpServerManager != null) {
                httpServerManager.broadcast(new WebAppReference(this.applicationName, (String)null));
            }

            if (this.classLoaderManager != null) {
                this.classLoaderManager.undeploy();
            }

            super.shutdown(reason);
            List services;
            if (this.descriptor != null) {
                try {
                    services = this.descriptor.getServices();

                    for(i = 0; i < services.size(); ++i) {
                        // Each service entry is treated as a data source config; all four of its
                        // locations (CMT, alternate, secondary, primary) are closed when set.
                        DataSourceConfig config = (DataSourceConfig)services.get(i);
                        if (config.getCmtLocation() != null) {
                            this.closeResource(config.getCmtLocation());
                        }

                        if (config.getAlternateLocation() != null) {
                            this.closeResource(config.getAlternateLocation());
                        }

                        if (config.getSecondaryLocation() != null) {
                            this.closeResource(config.getSecondaryLocation());
                        }

                        if (config.getLocation() != null) {
                            this.closeResource(config.getLocation());
                        }
                    }
                } catch (InstantiationException e) {
                }
            }

            // The naming context exists once setName2 has run; its loader hook is released so it
            // no longer refers to this application's loaders.
            if (this.namingContext.loaderHook != null) {
                this.namingContext.loaderHook.release();
            }

            if (ApplicationServer.applicationListeners != null) {
                for(i = 0; i < ApplicationServer.applicationListeners.length; ++i) {
                    ApplicationServer.applicationListeners[i].applicationClosed((ApplicationSettings)this.descriptor, this);
                }
            }
        }

    }

    public EjbModule getClassLoaderManager() {
        return this.classLoaderManager;
    }

    /**
     * Interrupts every client's threads and empties the map but keeps it, unlike shutdown, which
     * sets it to null. startComponents calls this first so auto-start clients are launched again.
     */
    public synchronized void stopClients() {
        if (this.clients != null) {
            Iterator iterator = this.clients.values().iterator();

            while(iterator.hasNext()) {
                MainClassContainer client = (MainClassContainer)iterator.next();
                client.interruptThreads();
            }

            this.clients.clear();
        }
    }

    /**
     *  Set the application name for this container.
     */
    public void setName2(String name) {
        // The name is stored before the null check, so a null name leaves the field null and
        // throws. The naming context is created only once and kept across later renames.
        this.applicationName = name;
        if (this.applicationName == null) {
            throw new NullPointerException("name was null");
        } else {
            if (this.namingContext == null) {
                this.namingContext = new FlatContext(this);
            }

        }
    }

    /**
     * Maps a data source name to the CMT location callers should use. A name already bound to a
     * CMT source is returned unchanged; a name matching some config's alternate location that also
     * has a CMT location is replaced by it, so alternate "jdbc/A" with CMT "jdbc/A_cmt" gives
     * "jdbc/A_cmt". Naming failures defer to the parent, or return the name as given.
     */
    public String resolveDataSourceName(String name) {
        if (name == null) {
            return null;
        } else {
            if (this.dataSourceConfigs != null) {
                try {
                    Object bound = this.namingContext.lookup(name);
                    if (bound instanceof OrionCMTDataSource) {
                        return name;
                    }

                    Iterator iterator = this.dataSourceConfigs.iterator();

                    while(iterator.hasNext()) {
                        DataSourceConfig config = (DataSourceConfig)iterator.next();
                        if (config.getAlternateLocation() != null && config.getAlternateLocation().equals(name) && config.getCmtLocation() != null) {
                            return config.getCmtLocation();
                        }
                    }

                    return name;
                } catch (NamingException e) {
                    if (this.parent != null) {
                        return this.parent.resolveDataSourceName(name);
                    }

                    return name;
                }
            } else {
                return this.parent != null ? this.parent.resolveDataSourceName(name) : name;
            }
        }
    }

    /**
     * A top-level application starts from the JVM class path (the unmodified value when system
     * properties are wrapped), then fixed jars from the server's library directory, optional extra
     * jars and the server's library URLs; a child starts from its parent's path. The class loader
     * manager then appends its own entries. The library directory is joined directly to file
     * names, so it is expected to end with a separator.
     */
    public String buildClassPath() throws InstantiationException {
        StringBuffer buffer = new StringBuffer();
        if (this.parent == null) {
            Properties properties = System.getProperties();
            if (properties instanceof ApplicationServerSystemProperties) {
                buffer.append(((ApplicationServerSystemProperties)properties).getOriginalProperty("java.class.path"));
            } else {
                buffer.append(System.getProperty("java.class.path"));
            }

            buffer.append(File.pathSeparatorChar);
            String libraryDirectory = this.server.getLibraryDirectory();
            buffer.append(libraryDirectory);
            buffer.append("ejb.jar");
            buffer.append(File.pathSeparatorChar);
            buffer.append(libraryDirectory);
            buffer.append("activation.jar");
            buffer.append(File.pathSeparatorChar);
            buffer.append(libraryDirectory);
            buffer.append("jdbc.jar");
            buffer.append(File.pathSeparatorChar);
            buffer.append(libraryDirectory);
            buffer.append("jndi.jar");
            buffer.append(File.pathSeparatorChar);
            buffer.append(libraryDirectory);
            buffer.append("jta.jar");
            buffer.append(File.pathSeparatorChar);
            buffer.append(libraryDirectory);
            buffer.append("mail.jar");
            buffer.append(File.pathSeparatorChar);
            if ((new File(libraryDirectory + "xerces.jar")).exists()) {
                buffer.append(libraryDirectory);
                buffer.append("xerces.jar");
            }

            buffer.append(File.pathSeparatorChar);
            // The presence of emd-ejb.jar alone decides whether all five jars from the directory
            // above are added.
            if ((new File(libraryDirectory + "../emd-ejb.jar")).exists()) {
                buffer.append(this.server.getLibraryDirectory() + "../emd-ejb.jar");
                buffer.append(File.pathSeparatorChar);
                buffer.append(this.server.getLibraryDirectory() + "../emd-utils.jar");
                buffer.append(File.pathSeparatorChar);
                buffer.append(this.server.getLibraryDirectory() + "../emd-http.jar");
                buffer.append(File.pathSeparatorChar);
                buffer.append(this.server.getLibraryDirectory() + "../emd-rmi.jar");
                buffer.append(File.pathSeparatorChar);
                buffer.append(this.server.getLibraryDirectory() + "../emd-jms.jar");
                buffer.append(File.pathSeparatorChar);
            }

            buffer.append(UrlUtil.toClassPath(this.server.getLibraryUrls()));
        } else {
            buffer.append(this.parent.buildClassPath());
        }

        if (this.classLoaderManager != null) {
            this.classLoaderManager.appendClassPath(buffer);
        }

        return buffer.toString();
    }

    /**
     * Always throws InternalError; the Object return type lets a call stand where an expression is
     * needed.
     */
    public static Object fail(String message) {
        throw new InternalError(message);
    }

    /**
     * Prefers the class loader manager's loader, once one exists, over the chain in
     * getLibraryLoader.
     */
    public ClassLoader getApplicationClassLoader() {
        return this.classLoaderManager != null && this.classLoaderManager.getLoader() != null ? this.classLoaderManager.getLoader() : this.getLibraryLoader();
    }

    /**
     * Any configured connector makes configuration fail.
     */
    public void checkConnectors(ServerSettings2 settings) throws InstantiationException {
        Iterator iterator = settings.getConnectors().iterator();
        if (iterator.hasNext()) {
            throw new InstantiationException("Connectors are not yet supported");
        }
    }

    /**
     * The code source has no certificates; permissions come from createPermissions for the same
     * URL.
     */
    public ProtectionDomain createProtectionDomain(URL url) {
        CodeSource source = new CodeSource(url, (Certificate[])null);
        return new ProtectionDomain(source, this.createPermissions(url));
    }

    public boolean isGlobal() {
        return this.global;
    }

    /**
     * A resource that is LoggerAware only gets the logger set and is not released; a Releasable
     * one is released; a name that cannot be looked up is skipped.
     */
    protected void closeResource(String location) {
        try {
            Object resource = this.getComponentContext().lookup(location);
            if (resource instanceof LoggerAware) {
                ((LoggerAware)resource).setLogger(logger);
            } else if (resource instanceof Releasable) {
                ((Releasable)resource).release();
            }
        } catch (NamingException e) {
        }

    }

    /**
     * A shared web app already cached under the name is reused when it still reports itself
     * shared. Otherwise, with create false, null is returned; with create true, a web app is built
     * from the settings returned by getOrCreateArchive, which is null when no realm has that name.
     * A code base that is a local directory gives a WebAppContext, anything else a
     * JndiResourceLoader; only shared ones are cached.
     */
    public synchronized WebAppContext getOrCreateWebApp(String name, String path, boolean shared, long modified, VirtualHost host, boolean create) throws InstantiationException {
        ServerSettings archive = null;
        if (shared) {
            if (this.webAppsByName == null) {
                this.webAppsByName = new HashMap();
            }

            WebAppContext existing = (WebAppContext)this.webAppsByName.get(name);
            if (existing != null && existing.isShared()) {
                return existing;
            }
        }

        if (!create) {
            return null;
        } else {
            this.descriptor.getNamingContext();
            archive = this.getOrCreateArchive(name);
            if (archive == null) {
                return null;
            } else {
                WebAppContext webApp;
                if (((XMLConfig)archive).getCodeBase() != null && ((XMLConfig)archive).getCodeBase().getProtocol().equals("file") && (new File(archive.getCodeBase().getFile())).isDirectory()) {
                    webApp = new WebAppContext(this, host, archive, path, name, shared);
                } else {
                    webApp = new JndiResourceLoader(this, host, archive, path, name, shared);
                }

                if (shared) {
                    this.webAppsByName.put(name, webApp);
                }

                return webApp;
            }
        }
    }

    public ApplicationServer getServer() {
        return this.server;
    }

    /**
     * Second half of initialization, run after configure. Clients are stopped first so auto-start
     * runs again; beans are auto-deployed and user managers set up; then the java:comp entries are
     * bound, client modules are redeployed when stale and auto-started, and child applications are
     * initialized.
     */
    public void startComponents(ServerSettings2 settings, ApplicationInstallation installation) throws InstantiationException {
        this.stopClients();
        ThreadState currentState = com.dorbevel.server.ThreadState.getCurrentState();

        try {
            this.classLoaderManager.autoDeploy(settings.getJmsConfig(), installation);
            ContextContainer previousContainer = currentState.contextContainer;

            try {
                // While user managers are set up the thread reports this application as its
                // context container; the previous container is restored even on failure, and
                // flushStores runs whether or not deployment succeeded.
                currentState.contextContainer = this;
                this.initUserManagers();
            } finally {
                currentState.contextContainer = previousContainer;
            }
        } finally {
            this.classLoaderManager.flushStores();
        }

        if (this.namingContext.loaderHook != null) {
            this.namingContext.loaderHook.setClassLoader(this.getApplicationClassLoader());
        }

        // These three entries give components a resource finder, an administrator and this
        // application as client connector under fixed java:comp names.
        ApplicationServer.bind(this.namingContext, "java:comp/ResourceFinder", new ApplicationResourceFinder(this));
        ApplicationServer.bind(this.namingContext, "java:comp/Administrator", new DefaultApplicationAdministrator(this));
        ApplicationServer.bind(this.namingContext, "java:comp/ApplicationClientConnector", this);
        if (settings instanceof ApplicationConfig) {
            ((AbstractServerConfig)settings).loadLoggers(this.getApplicationClassLoader(), false, true, this);
        }

        Iterator modules = settings.getResources().iterator();

        while(modules.hasNext()) {
            ClientModule module = (ClientModule)modules.next();
            // Redeploy decisions need modification times, so they happen only when the naming
            // context is Timestamped.
            if (settings.getNamingContext() instanceof Timestamped) {
                boolean redeploy = false;

                // A packed client module is timed by the jar itself, an unpacked one by its
                // META-INF/application-client.xml.
                String descriptorPath;
                if (module.getName().endsWith(".jar")) {
                    descriptorPath = module.getName();
                } else {
                    descriptorPath = module.getName() + "/META-INF/application-client.xml";
                }

                try {
                    long modified = ((Timestamped)settings.getNamingContext()).getModified(descriptorPath);
                    long deployed = settings.getDeploymentContext() instanceof Timestamped ? ((Timestamped)settings.getDeploymentContext()).getModified(module.getName()) : 0L;
                    // Redeploys when the descriptor is newer than both the recorded deployment
                    // time and the deployed copy, when its time is unknown (zero or less), or when
                    // reading times fails: modified 500, recorded 400, deployed 450 redeploys;
                    // deployed 600 does not.
                    if (modified > module.getDeploymentTime() && modified > deployed || modified <= 0L) {
                        redeploy = true;
                    }
                } catch (IOException e) {
                    redeploy = true;
                }

                if (redeploy) {
                    try {
                        ApplicationClientArchive archive = settings.loadApplication(module.getName(), this.getApplicationClassLoader());
                        archive.load();
                        String deploymentInfo = archive.initDeployment();
                        // Binding and writing happen only when initDeployment returns a
                        // description; the deployment time and the stored config are updated in
                        // either case.
                        if (deploymentInfo != null) {
                            System.out.print("Auto-deploying " + module.getName() + " (" + deploymentInfo + ")... ");
                            System.out.flush();

                            try {
                                String archiveName = baseName(module.getName());
                                // Clients are configured with the remote server's host and port,
                                // or localhost and 23791 when there is none; the deployment
                                // context is passed only when one is set and the naming context is
                                // a FileBackedContext, and the archive is written under its base
                                // name.
                                archive.bindAndWriteConfig(new ApplicationResourceFinder(this), this.getName2(), this.server.remoteServer == null ? "localhost" : this.server.remoteServer.getConfig().getHost().getHostName(), this.server.remoteServer == null ? 23791 : this.server.remoteServer.getConfig().getPort(), ((ApplicationConfig)settings).isContextSet() && settings.getNamingContext() instanceof FileBackedContext ? settings.getDeploymentContext() : null, archiveName);
                                if (((ApplicationConfig)settings).isContextSet() && settings.getNamingContext() instanceof FileBackedContext) {
                                    try {
                                        System.out.print("(wrote deployed archive to " + settings.getDeploymentContext().getNameInNamespace() + File.separatorChar + archiveName + ") ");
                                        System.out.flush();
                                    } catch (NamingException e) {
                                    }
                                }
                            } catch (IOException e) {
                                System.err.println("IO Error deploying " + module.getName() + ": " + e.getMessage());
                                this.log("IO Error deploying " + module.getName() + ": " + e.getMessage());
                            }

                            System.out.println("done.");
                            this.log("Auto-deploying " + module.getName() + "... done.");
                        }

                        module.setDeploymentTime(((Timestamped)settings.getNamingContext()).getModified(descriptorPath));
                        ((ApplicationConfig)settings).storeToDeploymentContext();
                    } catch (InstantiationException e) {
                        throw new InstantiationException("Error auto-deploying application-client at " + module.getName() + ": " + e.getMessage());
                    } catch (IOException e) {
                        throw new InstantiationException("Error loading application-client at " + module.getName() + ": " + e.getMessage());
                    }
                }
            }

            // Starts only modules marked auto-start that are not already running under the same
            // name; a user name is required and must exist in this application's user manager.
            if (module.isAutoStart() && (this.clients == null || !this.clients.containsKey(module.getName()))) {
                try {
                    if (module.getUser() == null) {
                        throw new InstantiationException("No user specified for application-client " + module.getName() + ", needed when auto-start=\"true\"");
                    }

                    User user = this.getUserManager().getUser(module.getUser());
                    if (user == null) {
                        throw new InstantiationException("User specified for application-client " + module.getName() + ", '" + module.getUser() + "' not found");
                    }

                    this.logAndPrint("Auto-starting " + module.getName() + "...");
                    this.startClient(module, user);
                } catch (IOException e) {
                    throw new InstantiationException("Error starting " + this + ", IO Error: " + e.getMessage());
                }
            }
        }

        if (this.state == 2) {
            this.userManager = this.parent.getUserManager();
        }

        // Children run after this application's components are up, since their initialize copies
        // this application's user manager and their configure uses its application class loader.
        if (this.children != null) {
            for(int i = 0; i < this.children.size(); ++i) {
                ServerApplication child = (ServerApplication)this.children.get(i);
                child.initialize(child.getDescriptor());
            }
        }

        this.startTime = System.currentTimeMillis();
    }

    /**
     * Loads the client archive with the application class loader, starts the client's thread and
     * only then records it under the module name, so a client whose start fails is not recorded.
     */
    public synchronized void startClient(ClientModule module, User user) throws InstantiationException, IOException {
        try {
            ApplicationClientArchive archive = this.descriptor.loadApplication(module.getName(), this.getApplicationClassLoader());
            archive.load();
            MainClassContainer client = new MainClassContainer(module, this, archive, user, this.getApplicationClassLoader());
            client.startApplicationThread();
            if (this.clients == null) {
                this.clients = new HashMap();
            }

            this.clients.put(module.getName(), client);
        } catch (InstantiationException e) {
            throw new InstantiationException("Error starting application-client " + module.getName() + ": " + e.getMessage());
        }
    }

    public long getStartTime() {
        return this.startTime;
    }

    /**
     *  Clears the lookup cache
     */
    public synchronized void clearLookupCache() {
        this.lookupCache.clear();
    }

    /**
     * Only name, location, context and the local flag are given; the other arguments stay null.
     */
    public static LazyEJBHome createEjbReference(EjbRef ref, Context context) {
        return new LazyEJBHome(null, null, ref.getName(), ref.getLocation(), null, context, ref.isLocal());
    }

    /**
     * Loads and initializes the class through the application class loader.
     */
    protected Class loadClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, this.getApplicationClassLoader());
    }

    /**
     * Resolves each resource or resource-env ref into the environment map. A resource already held
     * by the ref is used directly; a java.net.URL ref must give a valid URL as its location; other
     * types get their location from the finder when blank and are then looked up, except mail
     * sessions, which are created fresh. Null results fail.
     */
    public static void bindResources(Map environment, ResourceFinder finder, Context context, List refs) throws NamingException, InstantiationException, RemoteException {
        Iterator iterator = refs.iterator();

        while(iterator.hasNext()) {
            ResourceEnvRef ref = (ResourceEnvRef)iterator.next();
            Object resource = null;
            if (ref.getResource() != null) {
                resource = ref.getResource();
            } else {
                String type = ref.getType();
                if (type.equals("java.net.URL")) {
                    String url = ref.getLocation();
                    if (url == null) {
                        throw new InstantiationException("No location set for URL resource " + ref.getName());
                    }

                    try {
                        resource = new URL(url);
                    } catch (MalformedURLException e) {
                        throw new InstantiationException("Invalid URL specified for resource " + ref.getName() + ": " + e.getMessage());
                    }
                } else {
                    String location = ref.getLocation();
                    // Only ResourceRef carries a transaction mode; other refs start at 0, and
                    // outside a FlatContext the mode is forced to 1.
                    byte transactionMode = ref instanceof ResourceRef ? ((ResourceRef)ref).getTransactionMode() : 0;
                    if (transactionMode != 1 && !(context instanceof FlatContext)) {
                        transactionMode = 1;
                    }

                    if (location == null || location.trim().equals("")) {
                        location = finder.getLocation(ref.getName(), type, transactionMode);
                        if (location == null) {
                            throw new InstantiationException("No location specified for resource-" + (ref instanceof ResourceRef ? "" : "env-") + "ref " + ref.getName());
                        }
                    }

                    if (ref.getType().equals("javax.mail.Session")) {
                        resource = createMailSession(finder, location);
                    } else {
                        resource = context.lookup(location);
                    }

                    // With a mode other than 1, plain JMS queue and topic factories are swapped
                    // for adapters over the XA factory at the finder's XA location; when the
                    // finder has no XA location or throws, the plain factory is kept.
                    if (transactionMode != 1) {
                        if (type.equals("javax.jms.QueueConnectionFactory")) {
                            if (!(resource instanceof QueueConnectionFactoryAdapter)) {
                                try {
                                    location = finder.getLocation(ref.getName(), "javax.jms.XAQueueConnectionFactory", (byte)0);
                                    if (location != null) {
                                        resource = new QueueConnectionFactoryAdapter((XAQueueConnectionFactory)context.lookup(location));
                                    }
                                } catch (InstantiationException e) {
                                }
                            }
                        } else if (type.equals("javax.jms.TopicConnectionFactory") && !(resource instanceof TopicConnectionFactoryAdapter)) {
                            try {
                                location = finder.getLocation(ref.getName(), "javax.jms.XATopicConnectionFactory", (byte)0);
                                if (location != null) {
                                    resource = new TopicConnectionFactoryAdapter((XATopicConnectionFactory)context.lookup(location));
                                }
                            } catch (InstantiationException e) {
                            }
                        }
                    }

                    if (resource == null) {
                        throw new InstantiationException("No '" + ref.getType() + "' found at " + location);
                    }
                }
            }

            environment.put(ref.getName(), resource);
        }

    }

    /**
     * Unbinds every location of the previous session list, ignoring errors, then binds each new
     * session that has a location; a naming error while binding aborts with an
     * InstantiationException, leaving earlier sessions of the list bound.
     */
    public void bindMailSessions(List sessions) throws InstantiationException {
        int i;
        if (this.mailSessions != null && !this.mailSessions.isEmpty()) {
            for(i = 0; i < this.mailSessions.size(); ++i) {
                try {
                    String location = ((MailSessionInfo)this.mailSessions.get(i)).getLocation();
                    if (location != null) {
                        this.getComponentContext().unbind(location);
                    }
                } catch (NamingException e) {
                }
            }
        }

        this.mailSessions = sessions;
        if (this.mailSessions != null && !this.mailSessions.isEmpty()) {
            try {
                for(i = 0; i < this.mailSessions.size(); ++i) {
                    MailSessionInfo info = (MailSessionInfo)this.mailSessions.get(i);
                    if (info.getLocation() != null) {
                        this.namingContext.rebindInternal(info.getLocation(), info.getSession(), 0);
                    }
                }

            } catch (NamingException e) {
                throw new InstantiationException("Error binding mail-sessions: " + e.getMessage());
            }
        }
    }

    /**
     * Clears loader caches when the application loader is a JndiClassLoader, then tells the class
     * loader manager to shut down all it manages.
     */
    public void flush() {
        if (this.getApplicationClassLoader() instanceof JndiClassLoader) {
            ((JndiClassLoader)this.getApplicationClassLoader()).flushCaches();
        }

        this.classLoaderManager.shutdownAll();
    }

    /**
     * A null location means the default CMT location, found up the parent chain. Otherwise configs
     * are followed from location to location: a schema location hands off to the descriptor, else
     * the XA source location, else the source location; for "jdbc/C" to "jdbc/X" to "jdbc/D" with
     * no further link the loop ends and the schema of the CMT container for "jdbc/C" is returned.
     * An unknown location goes to the parent or fails.
     */
    public DatabaseSchema lookupDataSource(String location) throws InstantiationException {
        if (location == null && this.getCmtDataSourceConfig() != null && this.getCmtDataSourceConfig().getLocation() != null) {
            return this.lookupDataSource(this.getCmtDataSourceConfig().getLocation());
        } else {
            String requested = location;

            while(location != null) {
                DataSourceConfig config = this.descriptor.getDataSourceConfig(location);
                if (config == null) {
                    if (this.parent != null) {
                        return this.parent.lookupDataSource(location);
                    }

                    throw new InstantiationException("No DataSource found at " + location);
                }

                if (config.getSchemaLocation() != null) {
                    return this.getDescriptor().lookupDataSource(config.getSchemaLocation());
                }

                if (config.getXaSourceLocation() != null) {
                    location = config.getXaSourceLocation();
                } else {
                    location = config.getSourceLocation();
                }
            }

            try {
                // -7 asks for a container of any connection type; the schema is created once per
                // container and reused afterwards.
                DataSourceConnectionContainer container = this.getCmtContainer(requested, -7);
                if (container.getSchema() == null) {
                    container.setSchema(new DatabaseSchema(container, requested));
                }

                return container.getSchema();
            } catch (RemoteException | SQLException e) {
                if (defaultDataSource == null) {
                    defaultDataSource = new DatabaseSchema("Default");
                }

                return defaultDataSource;
            }
        }
    }

    public String getName2() {
        return this.applicationName;
    }

    /**
     * Strips everything up to the last '/' and then up to the last platform separator, so
     * "dir/sub/client.jar" gives "client.jar"; a name with neither is returned unchanged.
     */
    public static String baseName(String path) {
        if (path.indexOf(47) >= 0) {
            path = path.substring(path.lastIndexOf(47) + 1);
        }

        if (path.indexOf(File.separatorChar) >= 0) {
            path = path.substring(path.lastIndexOf(File.separatorChar) + 1);
        }

        return path;
    }

    /**
     * Returns the cached container for a location and connection type, or builds one. A null name
     * means the default CMT location; without one the parent is asked. An application with no data
     * sources of its own defers to the parent. A bound XADataSource is wrapped in a new CMT
     * source; anything else that is not a CMT source is refused.
     */
    public synchronized DataSourceConnectionContainer getCmtContainer(String name, int type) throws InstantiationException {
        String location = name;
        if (name == null) {
            if (this.getCmtDataSourceConfig() == null) {
                if (this.parent != null) {
                    return this.parent.getCmtContainer(name, type);
                }

                throw new InstantiationException("No default cmt-datasource and no source specified");
            }

            location = this.getCmtDataSourceConfig().getLocation();
        }

        // The original name, possibly null, goes to the parent so the parent applies its own
        // default location.
        if (this.descriptor.getServices().isEmpty() && this.parent != null) {
            return this.parent.getCmtContainer(name, type);
        } else {
            if (this.cmtContainers == null) {
                this.cmtContainers = new ArrayList();
            }

            DataSourceConnectionContainer container = null;
            Iterator iterator = this.cmtContainers.iterator();

            while(iterator.hasNext()) {
                container = (DataSourceConnectionContainer)iterator.next();
                // Type -7 matches a container of any connection type; otherwise the types must be
                // equal.
                if (container.getName3().equals(location) && (type == -7 || container.getConnectionType() == type)) {
                    return container;
                }
            }

            try {
                Object bound = this.namingContext.lookup(location);
                if (bound instanceof XADataSource) {
                    OrionCMTDataSource cmtSource = new OrionCMTDataSource();
                    cmtSource.setXADataSource((XADataSource)bound);
                    bound = cmtSource;
                }

                if (!(bound instanceof OrionCMTDataSource)) {
                    throw new InstantiationException(location + " did not contain a cmt-dataSource/ejb-datasource");
                }

                container = new DataSourceConnectionContainer(this.getServer(), location, type, (OrionCMTDataSource)bound, this.server.logger);
                // New containers are cached so later requests for the same location and type share
                // them.
                this.cmtContainers.add(container);
                return container;
            } catch (NameNotFoundException e) {
                // A location unknown here is tried in the parent before failing.
                if (this.parent != null) {
                    return this.parent.getCmtContainer(name, type);
                }

                throw new InstantiationException("Error looking up cmt-datasource at " + location + " (name not found)");
            } catch (NamingException e) {
                throw new InstantiationException("Error looking up cmt-datasource at " + location + ": " + e.getMessage());
            }
        }
    }

    /**
     * Drops every cached web module whose settings report an update, together with the shared web
     * app of that name, and asks HTTP servers to drop it too, so the next request rebuilds it from
     * fresh settings.
     */
    public synchronized void evictUpdatedEntries() {
        if (this.loadedArchives != null) {
            synchronized (this.loadedArchives) {
                Iterator iterator = this.loadedArchives.entrySet().iterator();

                while(iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry)iterator.next();
                    if (((ServerSettings)entry.getValue()).isUpdated()) {
                        iterator.remove();
                        // Locks are taken in this order: this, then loadedArchives. Along with the
                        // updated archive, the shared web app of the same name is dropped, and
                        // HTTP servers are told to discard it.
                        synchronized (this) {
                            if (this.webAppsByName != null) {
                                this.webAppsByName.remove(entry.getKey().toString());
                            }
                        }

                        if (this.server.getHttpServerManager() != null) {
                            this.server.getHttpServerManager().broadcast(new WebAppReference(this.getName2(), entry.getKey().toString()));
                        }
                    }
                }
            }
        }

    }

    /**
     * Returns null when the descriptor has no realm for the name. Otherwise the settings are built
     * once from the realm (name, context root, alternate descriptor, id) and the application's
     * root URL, work directory, user manager and naming context, then cached under the name until
     * cleared or evicted.
     */
    public synchronized ServerSettings getOrCreateArchive(String name) throws InstantiationException {
        RealmConfig realm = this.descriptor.getRealm(name);
        if (realm == null) {
            return null;
        } else {
            if (this.loadedArchives == null) {
                this.loadedArchives = new HashMap();
            }

            ServerSettings archive = (ServerSettings)this.loadedArchives.get(name);
            if (archive == null) {
                archive = (new WebAppConfig((ApplicationConfig)this.descriptor, name, this.descriptor.getRootUrl(), realm.getName(), this.server.getConfig().getWorkDirectory(), realm.getContextRoot(), this.userManager, -1L, true, false, realm.getAltDd(), this.descriptor.getNamingContext())).acquire();
                ((WebAppConfig2)archive).setClassName(realm.getId());
                this.loadedArchives.put(name, archive);
            }

            return archive;
        }
    }

    /**
     * Produces a single archive of the whole application: the naming context is copied into
     * memory, the config is loaded over that copy, unpacked modules are packed (entries from
     * getClusters as ".war", from getEntries and getResources as ".jar") so the stored config
     * names the packed files, and the result is serialized into one byte array. Checked errors
     * become RuntimeExceptions.
     */
    public byte[] exportArchive() {
        try {
            MapContext content = new MapContext();
            ContextUtils.copyContents(this.descriptor.getNamingContext(), content);
            ApplicationConfig config = new ApplicationConfig(this.getName2(), (URL)null, content, (Timestamped)null, false);
            config.load();
            renameArchiveEntries(config.getClusters(), content, ".war");
            renameArchiveEntries(config.getEntries(), content, ".jar");
            renameArchiveEntries(config.getResources(), content, ".jar");
            config.store();
            config.storeToDeploymentContext();
            FileBackedContext archive = new FileBackedContext(new byte[0], false);
            ContextUtils.copyContents(content, archive);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            archive.writeTo(stream);
            return stream.toByteArray();
        } catch (NamingException e) {
            throw new RuntimeException("Error creating archive: " + e.getMessage());
        } catch (IOException e) {
            throw new RuntimeException("IO Error creating archive: " + e.getMessage());
        } catch (InstantiationException e) {
            throw new RuntimeException("Error creating archive: " + e.getMessage());
        }
    }

    /**
     *  Creates, configures and binds the data source described by the given config.
     */
    public void bindDataSource(DataSourceConfig config, PrintWriter writer) throws InstantiationException {
        if (config.getClassName() == null) {
            throw new InstantiationException("No class specified for " + config.getName());
        } else {
            String location = config.getLocation();
            if (location == null) {
                throw new InstantiationException("No location specified for " + config.getName());
            } else {
                Object source = null;
                // An alias binds the object already at the source location under this location as
                // well; no new source is created, the name is not added to boundNames, and nothing
                // further runs.
                if (config.getClassName().equals("com.dorbevel.sql.AliasDataSource")) {
                    String sourceLocation = config.getSourceLocation();
                    if (sourceLocation == null) {
                        throw new InstantiationException("source attribute missing for data-source " + config.getLocation());
                    } else {
                        try {
                            Object target = this.getComponentContext().lookup(sourceLocation);
                            this.getComponentContext().rebind(config.getLocation(), target);
                            return;
                        } catch (NameNotFoundException e) {
                            throw new InstantiationException("No DataSource found at " + config.getSourceLocation() + " for DataSource " + config.getLocation());
                        } catch (NamingException e) {
                            throw new InstantiationException("Naming-error binding DataSource " + config.getLocation() + ": " + e.getMessage());
                        }
                    }
                } else {
                    try {
                        // The class is loaded through the application class loader, so data source
                        // classes packaged with the application can be used.
                        Class type = Class.forName(config.getClassName(), true, this.getApplicationClassLoader());
                        source = type.newInstance();
                    } catch (InstantiationException e) {
                        throw new InstantiationException("Unable to initialize DataSource of type " + config.getClassName());
                    } catch (IllegalAccessException e) {
                        throw new InstantiationException("Unable to initialize DataSource of type " + config.getClassName() + " (not a public class)");
                    } catch (ClassNotFoundException e) {
                        throw new InstantiationException("Unable to find DataSource of type " + config.getClassName());
                    }

                    boolean configured = false;
                    String sourceLocation;
                    // XA and connection-pool sources are configured here but never become this
                    // application's default data source.
                    if (source instanceof XADataSource) {
                        if (source instanceof DriverManagerXADataSource) {
                            DriverManagerXADataSource xaSource = (DriverManagerXADataSource)source;
                            sourceLocation = config.getSourceLocation();
                            if (sourceLocation == null) {
                                throw new InstantiationException("No sourceLocation specified for " + config.getName());
                            }

                            try {
                                Object target = this.namingContext.lookup(sourceLocation);
                                if (!(target instanceof DataSource)) {
                                    throw new InstantiationException("Object at '" + sourceLocation + "' was not a DataSource");
                                }

                                xaSource.configureSource((DataSource)target, config, this.namingContext, writer);
                            } catch (NamingException e) {
                                throw new InstantiationException(e.getMessage());
                            }

                            // Pool sizes and the idle timeout are set only when positive, so zero
                            // keeps the source's own defaults.
                            if (config.getMaxConnections() > 0) {
                                xaSource.setMaxConnections(config.getMaxConnections());
                            }

                            if (config.getMinConnections() > 0) {
                                xaSource.setMinConnections(config.getMinConnections());
                            }

                            if (config.getIdleTimeout() > 0) {
                                xaSource.setIdleTimeout(config.getIdleTimeout());
                            }
                        } else if (config.getClassName().equals("oracle.jdbc.xa.client.OracleXADataSource")) {
                        }
                    } else if (source instanceof ConnectionPoolDataSource) {
                        if (source instanceof DriverManagerConnectionPoolDataSource) {
                            DriverManagerConnectionPoolDataSource poolSource = (DriverManagerConnectionPoolDataSource)source;
                            sourceLocation = config.getSourceLocation();
                            if (sourceLocation == null) {
                                throw new InstantiationException("No source-location specified for " + config.getName());
                            }

                            try {
                                Object target = this.namingContext.lookup(sourceLocation);
                                if (!(target instanceof DataSource)) {
                                    throw new InstantiationException("source-location for connection-pool datasource (" + sourceLocation + ") did not contain a javax.sql.DataSource");
                                }

                                poolSource.setDataSource((DataSource)target);
                            } catch (NamingException e) {
                                throw new InstantiationException(e.getMessage());
                            }
                        } else if (config.getClassName().equals("oracle.jdbc.pool.OracleConnectionPoolDataSource")) {
                        }
                    } else {
                        if (!(source instanceof DataSource)) {
                            throw new InstantiationException("Unknown DataSource type: " + config.getClassName());
                        }

                        // A CMT source must name an XA source; a pooled source at the source
                        // location is used only when it is a ConnectionPoolDataSource. Max
                        // connections and idle timeout are always copied, while the wait timeout
                        // is set only when it differs from 60000.
                        if (source instanceof OrionCMTDataSource) {
                            OrionCMTDataSource cmtSource = (OrionCMTDataSource)source;
                            cmtSource.setLocation(config.getLocation());
                            sourceLocation = config.getXaSourceLocation();
                            if (sourceLocation == null) {
                                throw new InstantiationException("No xa-source-location specified for " + config.getName());
                            }

                            try {
                                cmtSource.setXADataSource((XADataSource)this.namingContext.lookup(sourceLocation));
                            } catch (NamingException e) {
                                throw new InstantiationException(e.getMessage());
                            } catch (ClassCastException e) {
                                throw new InstantiationException(sourceLocation + " did not contain an XADataSource as specified by xa-source-location in " + config.getLocation() + " (contained a " + e.getMessage() + ")");
                            }

                            if (config.getSourceLocation() != null) {
                                try {
                                    Object target = this.namingContext.lookup(config.getSourceLocation());
                                    if (target instanceof ConnectionPoolDataSource) {
                                        cmtSource.configurePooledSource((ConnectionPoolDataSource)target, config, this.namingContext, writer);
                                    }
                                } catch (NamingException e) {
                                    throw new InstantiationException("Error finding source at specified source-location for " + config.getName());
                                }
                            }

                            if (config.getConnectionSettings() != null) {
                                cmtSource.setConnectionSettings(config.getConnectionSettings());
                            }

                            if (config.getUser() != null) {
                                cmtSource.setUser(config.getUser());
                                cmtSource.setPassword(config.getPassword());
                            }

                            cmtSource.setMaxConnections(config.getMaxConnections());
                            if (config.getMinConnections() > 0) {
                                cmtSource.setMinConnections(config.getMinConnections());
                            }

                            cmtSource.setIdleTimeout(config.getIdleTimeout());
                            if (config.getWaitTimeout() != 60000L) {
                                cmtSource.setWaitTimeout(config.getWaitTimeout());
                            }

                            if (config.getMaxConnectAttempts() > 0) {
                                cmtSource.setMaxConnectAttempts(config.getMaxConnectAttempts());
                            }

                            // The first CMT source becomes the default and a later one replaces it
                            // only when marked default: with A and B unmarked and C marked, A is
                            // chosen first, B is skipped and C replaces A.
                            if (this.cmtDataSource == null || config.isDefault()) {
                                this.cmtDataSourceConfig = config;
                                this.cmtDataSource = (OrionCMTDataSource)source;
                            }
                        } else if (source instanceof OrionPooledDataSource) {
                            ((OrionPooledDataSource)source).configure(config, this.namingContext, writer);
                        } else if (source instanceof DriverManagerDataSource) {
                            // A JDBC URL is required; a driver class that fails to load is only
                            // reported on standard error and the source is still bound.
                            DriverManagerDataSource driverSource = (DriverManagerDataSource)source;
                            driverSource.setLocation(config.getLocation());
                            sourceLocation = config.getUrl();
                            if (writer != null) {
                                driverSource.setLogWriter(writer);
                            }

                            driverSource.setLogin(config.getUser(), config.getPassword());
                            String driverClass = config.getDriverClass();
                            if (sourceLocation == null) {
                                throw new InstantiationException("No JDBC URL specified for " + config.getName());
                            }

                            driverSource.setURL(sourceLocation);
                            if (driverClass != null) {
                                try {
                                    driverSource.loadDriver(driverClass, this.getApplicationClassLoader());
                                } catch (InstantiationException e) {
                                    System.err.println("Error initializing data-source '" + config.getLocation() + "': " + e.getMessage());
                                }
                            }

                            if (config.getConnectionInitializer() != null) {
                                driverSource.setConnectionInitializer(config.getConnectionInitializer());
                            }

                            if (config.getConnectionValidator() != null) {
                                driverSource.setConnectionValidator(config.getConnectionValidator());
                            }
                        }

                        if (this.dataSource != null && config.isDefault()) {
                        }

                        // Every plain DataSource, CMT ones included, replaces the application
                        // default, so the last one bound wins.
                        this.dataSourceConfig = config;
                        this.dataSource = (DataSource)source;
                    }

                    try {
                        // The log writer and login timeout are applied only in verbose mode, the
                        // timeout only when positive; SQL errors here are ignored.
                        if (writer != null) {
                            if (source instanceof DataSource) {
                                ((DataSource)source).setLogWriter(writer);
                                if (config.getLoginTimeout() > 0) {
                                    ((DataSource)source).setLoginTimeout(config.getLoginTimeout());
                                }
                            } else if (source instanceof ConnectionPoolDataSource) {
                                ((ConnectionPoolDataSource)source).setLogWriter(writer);
                                if (config.getLoginTimeout() > 0) {
                                    ((ConnectionPoolDataSource)source).setLoginTimeout(config.getLoginTimeout());
                                }
                            } else if (source instanceof XADataSource) {
                                ((XADataSource)source).setLogWriter(writer);
                                if (config.getLoginTimeout() > 0) {
                                    ((XADataSource)source).setLoginTimeout(config.getLoginTimeout());
                                }
                            }
                        }
                    } catch (SQLException e) {
                    }

                    // Settings are also pushed as bean properties by reflection. Ports, URLs and
                    // users are written under two names each to cover differently named
                    // properties; the free-form properties are applied last, so they take
                    // precedence over the same names set above.
                    if (!configured) {
                        try {
                            if (config.getHost() != null) {
                                ObjectUtils.setProperty(source, "host", config.getHost(), true, true);
                            }

                            if (config.getPort() > 0) {
                                ObjectUtils.setProperty(source, "port", String.valueOf(config.getPort()), true, true);
                                ObjectUtils.setProperty(source, "portNumber", String.valueOf(config.getPort()), true, true);
                            }

                            if (config.getUrl() != null) {
                                ObjectUtils.setProperty(source, "url", config.getUrl(), true, true);
                                ObjectUtils.setProperty(source, "URL", config.getUrl(), true, true);
                            }

                            if (config.getDataSourceName() != null) {
                                ObjectUtils.setProperty(source, "dataSourceName", config.getDataSourceName(), true, true);
                            }

                            if (config.getDescription() != null) {
                                ObjectUtils.setProperty(source, "description", config.getDescription(), true, true);
                            }

                            if (config.getUser() != null) {
                                ObjectUtils.setProperty(source, "user", config.getUser(), true, true);
                                ObjectUtils.setProperty(source, "userName", config.getUser(), true, true);
                            }

                            if (config.getPassword() != null) {
                                ObjectUtils.setProperty(source, "password", config.getPassword(), true, true);
                            }

                            if (config.getProperties() != null) {
                                Iterator iterator = config.getProperties().entrySet().iterator();

                                while(iterator.hasNext()) {
                                    Map.Entry entry = (Map.Entry)iterator.next();
                                    ObjectUtils.setProperty(source, entry.getKey().toString(), entry.getValue().toString(), true, true);
                                }
                            }
                        } catch (InvocationTargetException e) {
                            throw new InstantiationException("Error introspecting datasource of type " + config.getClassName() + ", error setting property:" + e);
                        } catch (IllegalAccessException e) {
                            throw new InstantiationException("Error introspecting datasource of type " + config.getClassName() + ": " + e);
                        } catch (IntrospectionException e) {
                            throw new InstantiationException("Error introspecting datasource of type " + config.getClassName());
                        }
                    }

                    try {
                        // Runnable sources are handed to the task manager; bindDataSources removes
                        // them again before the name is rebound.
                        if (source instanceof Runnable) {
                            this.server.getTaskManager().addTask((Runnable)source);
                        }

                        this.namingContext.rebindInternal(location, source, 0);
                        if (this.boundNames == null) {
                            this.boundNames = new ArrayList();
                        }

                        // The location is recorded so the next bindDataSources call unbinds it.
                        this.boundNames.add(location);
                    } catch (NameAlreadyBoundException e) {
                        String description = config.getDescription();
                        if (description == null) {
                            description = config.getUrl();
                            if (description == null) {
                                description = config.getClassName();
                            }
                        }

                        Object existing = null;

                        try {
                            existing = this.namingContext.lookup(config.getLocation());
                        } catch (Throwable lookupError) {
                            existing = "another object";
                        }

                        throw new InstantiationException("Unable to bind DataSource " + config.getName() + " (" + description + ") to " + config.getLocation() + ": name already taken by " + existing);
                    } catch (NamingException e) {
                        throw new InstantiationException("Unable to bind DataSource " + config.getName() + " to " + config.getLocation());
                    }
                }
            }
        }
    }

    public ClassLoader getLoader() {
        return this.getApplicationClassLoader();
    }

    /**
     * Synchronizes on the map itself, the same lock evictUpdatedEntries takes.
     */
    public void clearArchives() {
        if (this.loadedArchives != null) {
            synchronized (this.loadedArchives) {
                this.loadedArchives.clear();
            }

        }
    }

    public Principal getPrincipal() {
        return this.server.getPrincipal();
    }

    /**
     * Only stores the server, parent and global flag; the name, naming context and class loaders
     * come later from setName2 and configure.
     */
    public ServerApplication(ApplicationServer server, ServerApplication parent, boolean global, Placeholder placeholder) {
        this.server = server;
        this.parent = parent;
        this.global = global;
    }

    /**
     * First half of initialization. Beans are undeployed first when the class loader manager
     * reports the new settings need a redeploy; caches and archives are reset; the base loader is
     * chosen and the class loader manager initialized before providers, data sources and mail
     * sessions are created, because those load classes through getLibraryLoader and
     * getApplicationClassLoader. Deployment of beans comes last.
     */
    public void configure(ServerSettings2 settings, ApplicationInstallation installation) throws InstantiationException {
        if (this.applicationName == null) {
            this.setName2(settings.getName3());
        }

        this.resourceProviders = null;
        List providers = settings.getAliases();
        if (this.classLoaderManager != null && this.classLoaderManager.needsRedeploy(settings.getJmsConfig())) {
            this.classLoader = null;
            this.classLoaderManager.undeploy();
        }

        if (this.classLoaderManager == null) {
            // The manager is chained to the parent's manager so a child's code sees its parent's
            // classes.
            this.classLoaderManager = new EjbModule(this, this.parent == null ? null : this.parent.classLoaderManager);
        }

        this.state = this.state;
        this.descriptor = settings;
        ThreadState.getCurrentState();
        this.lookupCache.clear();
        this.loadedArchives = null;
        this.webAppsByName = null;
        this.namingContext.userRealm = null;
        this.classLoader = this.parent == null ? this.server.getLibraryLoader() : this.parent.getApplicationClassLoader();
        if (settings instanceof ApplicationConfig) {
            ((AbstractServerConfig)settings).loadLoggers(this.classLoader, false, false, null);
        }

        this.classLoaderManager.initClassLoader(settings.getJmsConfig());
        if (!providers.isEmpty()) {
            this.createResourceProviders(providers);
        }

        if (settings.getConnectors() != null && !settings.getConnectors().isEmpty()) {
            this.checkConnectors(settings);
        }

        if (!settings.getServices().isEmpty()) {
            this.bindDataSources(settings.getServices());
        }

        if (!settings.getListeners2().isEmpty()) {
            this.bindMailSessions(settings.getListeners2());
        }

        // The superclass is initialized only after data sources and mail sessions are bound; the
        // logger registration that follows depends on its outcome.
        super.initialize(settings);
        if (this.logger != null) {
            this.logger.register(this);
        }

        // Taken from the settings, which initialize may already have given the parent's user
        // manager.
        this.userManager = settings.getUserManager();
        this.classLoaderManager.deploy(settings.getJmsConfig(), installation);
    }

    public ServerApplication getParent() {
        return this.parent;
    }

    /**
     *  Follows the Class-Path manifest entries of the given jar, looking for the target jar.
     */
    protected boolean searchClassPath(String jarName, String target, List visited) throws NamingException, IOException {
        ClassPathEntry entry = new ClassPathEntry();
        entry.context = ContextUtils.openSubcontext(this.descriptor.getNamingContext(), jarName, true);
        if (entry.context != null) {
            String classPath = entry.readManifestAttribute(Attributes.Name.CLASS_PATH);
            if (classPath != null) {
                String[] paths = StringUtils.tokenize(classPath, ", ;:");

                for(int i = 0; i < paths.length; ++i) {
                    // Only a '/' after the first character counts, so a jar at the top level, or
                    // one whose name starts with '/', is not prefixed.
                    if (jarName.lastIndexOf(47) > 0) {
                        paths[i] = jarName.substring(0, jarName.lastIndexOf(47) + 1).concat(paths[i]);
                    }

                    if (!this.visitedJars.contains(paths[i])) {
                        this.visitedJars.add(paths[i]);
                    }

                    if (paths[i].equals(target)) {
                        return true;
                    }

                    if (!visited.contains(paths[i]) && visited.add(paths[i]) && this.searchClassPath(paths[i], target, visited)) {
                        return true;
                    }
                }

                return false;
            }
        }

        return false;
    }

    public void removeChild(ServerApplication child) {
        if (this.children != null) {
            this.children.remove(child);
        }

    }

    public RemoteData getClassData(String name, long modified) throws IOException {
        return this.classLoaderManager.fetchClassData(name, modified);
    }

    public UserManager getUserManager() {
        return this.userManager;
    }

    /**
     * Each provider is created through the library loader, named, and initialized with a copy of
     * its properties, or an empty map when there are none. The array is assigned only after every
     * provider succeeds, so a failure leaves resourceProviders as configure left it, null.
     */
    protected void createResourceProviders(List descriptors) throws InstantiationException {
        if (descriptors != null) {
            ResourceProvider[] providers = new ResourceProvider[descriptors.size()];

            for(int i = 0; i < providers.length; ++i) {
                ResourceProviderDescriptor providerDescriptor = (ResourceProviderDescriptor)descriptors.get(i);

                Object instance;
                try {
                    instance = Class.forName(providerDescriptor.getClassName(), true, this.getLibraryLoader()).newInstance();
                } catch (ClassNotFoundException e) {
                    throw new InstantiationException("resource-provider class '" + providerDescriptor.getClassName() + "' not found");
                } catch (InstantiationException e) {
                    throw new InstantiationException("Error instantiating resource-provider '" + providerDescriptor.getClassName() + "': " + e.getMessage());
                } catch (IllegalAccessException e) {
                    throw new InstantiationException("Error instantiationg resource-provider '" + providerDescriptor.getClassName() + "', illegal access modifier on type");
                }

                try {
                    providers[i] = (ResourceProvider)instance;
                } catch (ClassCastException e) {
                    throw new InstantiationException("resource-provider class '" + providerDescriptor.getClassName() + "' did not implement com.dorbevel.server.deployment.ResourceProvider");
                }

                providers[i].setName(providerDescriptor.getName3());
                providers[i].init(providerDescriptor.getProperties() == null ? new HashMap() : new HashMap(providerDescriptor.getProperties()));
            }

            this.resourceProviders = providers;
        }

    }

    /**
     * The descriptor's naming context holds the application's archive contents, unlike
     * getComponentContext, which returns the FlatContext where data sources, mail sessions and
     * java:comp entries are bound.
     */
    public Context getRootContext() {
        return this.descriptor.getNamingContext();
    }

    public FlatContext getComponentContext() {
        return this.namingContext;
    }
}
