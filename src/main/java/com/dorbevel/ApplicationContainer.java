/*
 * Deploys and runs one enterprise application inside the application server, and gives each
 * application its own FlatNamingContext, class loaders, EJB module, data sources, mail sessions,
 * resource providers and connector deployments. deploy runs configure and then bindResources, with
 * listener preDeploy and postDeploy callbacks around them. stop takes the application down through
 * preUndeploy and postUndeploy callbacks and runs at most once. Containers form a parent chain:
 * when this application has no class loader, data source, schema, resource or connection manager
 * of its own, the lookup goes to the parent. Static helpers build the environment bindings for
 * each component, and instance methods serve client jars and class data to remote application
 * clients and load web-app contexts so that concurrent callers share one build.
 */
package com.dorbevel;

import com.dorbevel.naming.archive.MemoryArchiveContext;
import com.dorbevel.security.User;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerSystemProperties;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.DataSourceConfig;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.XMLServerConfig;
import com.dorbevel.server.administration.ApplicationClientConnector;
import com.dorbevel.server.administration.ApplicationInstallation;
import com.dorbevel.server.administration.ApplicationResourceFinder;
import com.dorbevel.server.administration.DefaultApplicationAdministrator;
import com.dorbevel.server.administration.RemoteData;
import com.dorbevel.server.administration.ResourceFinder;
import com.dorbevel.server.connector.ApplicationConnectionManager;
import com.dorbevel.server.connector.deployment.ConnectorArchive;
import com.dorbevel.server.corba.InteroperabilityClientORBInitializer;
import com.dorbevel.server.deployment.ApplicationClientArchive;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.deployment.EnvironmentEntry;
import com.dorbevel.server.deployment.MailSessionInfo;
import com.dorbevel.server.deployment.ResourceEnvironmentReference;
import com.dorbevel.server.deployment.ResourceProvider;
import com.dorbevel.server.deployment.ResourceProviderDescriptor;
import com.dorbevel.server.deployment.ResourceReference;
import com.dorbevel.server.ejb.DataSourceConnectionContainer;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.ejb.deployment.EJBReference;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;
import com.dorbevel.server.rmi.RMIServer;
import com.dorbevel.sql.DriverManagerConnectionPoolDataSource;
import com.dorbevel.sql.DriverManagerDataSource;
import com.dorbevel.sql.DriverManagerXADataSource;
import com.dorbevel.sql.OrionCMTDataSource;
import com.dorbevel.sql.OrionPooledDataSource;
import com.dorbevel.util.LoggerContext;

import java.beans.IntrospectionException;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.Principal;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.XADataSource;

/**
 * super.configure is called from configure and super.stop from stop. As a ContextContainer it is
 * installed in the thread's ThreadState while user managers are set up. As an
 * ApplicationClientConnector it binds itself at java:comp/ApplicationClientConnector, so remote
 * clients reach getJar and getClassData through that name.
 */
public class ApplicationContainer extends ServiceBase implements ContextContainer, ApplicationClientConnector, LoggerContext {

    /**
     * name and namingContext stay null until setName2 runs, so getNamingContext returns null
     * before the first deploy or configure. initMemoryLogger runs first because configure and
     * clearCache clear the cache map it creates.
     */
    public ApplicationContainer(ApplicationServer as, ApplicationContainer applicationcontainer, boolean enabled, EmptyHolder emptyholder)
    {
        this.initMemoryLogger();
        server = as;
        parent = applicationcontainer;
        this.enabled = enabled;
    }

    public void deploy(ApplicationInfo appinfo)
            throws InstantiationException {
        // The null cast only picks the two-argument overload. No installation object reaches
        // configure or the EJB module deployment.
        deploy(appinfo, ((com.dorbevel.server.administration.ApplicationInstallation) (null)));
    }

    /**
     * The field is assigned before the null check, so a null argument is stored and then
     * NullPointerException is thrown. The naming context is created on the first non-null name
     * only, and a later rename keeps the same context and its bindings.
     */
    public void setName2(String s) {
        name = s;
        if (name == null) {
            throw new NullPointerException("name was null");
        }
        if (namingContext == null) {
            namingContext = new FlatNamingContext(this);
        }
    }

    public String getName2() {
        return name;
    }

    /**
     * Order matters. setName2 must create namingContext before configure, which clears its
     * cachedContext. configure must create ejbModule and classLoader before bindResources deploys
     * modules and binds into the context. The method is synchronized on this container, so two
     * deploys of it never interleave.
     */
    public synchronized void deploy(ApplicationInfo appinfo, ApplicationInstallation applicationinstallation)
            throws InstantiationException {
        setName2(appinfo.getName6());
        // A child application's user manager is chained to the parent's. This cast requires the
        // ApplicationInfo to also be an XMLServerConfig.
        if (parent != null) {
            ((XMLServerConfig) appinfo).setParentUserManager(parent.getUserManager());
        }
        // A non-zero startTime is what isStarted reports. It is set before configure, so it stays
        // set even if configuration then fails.
        startTime = System.currentTimeMillis();
        // resourceCache is reset on every deploy. This class never fills it.
        resourceCache = null;
        if (ApplicationServer.listeners != null) {
            for (int i = 0; i < ApplicationServer.listeners.length; i++) {
                ApplicationServer.listeners[i].preDeploy((EnterpriseArchive) appinfo, this);
            }

        }
        configure(appinfo, applicationinstallation);
        bindResources(appinfo, applicationinstallation);
        // Only the server's default application copies its mail-session properties into the
        // JavaMail default session, so code calling Session.getDefaultInstance sees them. archive
        // is the same object as appinfo once configure has run.
        if (this == server.getDefaultApplication() && appinfo.getMailSession(true) != null) {
            Session.getDefaultInstance(archive.getMailSession(true).getProperties(), null).getProperties().putAll(archive.getMailSession(true).getProperties());
        }
        if (ApplicationServer.listeners != null) {
            for (int i = 0; i < ApplicationServer.listeners.length; i++) {
                ApplicationServer.listeners[i].postDeploy((EnterpriseArchive) appinfo, this);
            }

        }
        // Verbosity 4 or higher prints one line per initialized application, with its name and
        // root URL.
        if (server.getVerbosity() >= 4) {
            System.out.println((new StringBuffer()).append("Application ").append(appinfo.getName6()).append(" (").append(((EnterpriseArchive) appinfo).getRootUrl()).append(") initialized...").toString());
        }
        // initialized is set only when every earlier step returned normally. An exception from
        // configure or bindResources leaves the flag unchanged.
        initialized = true;
    }

    /**
     * For each connector module this opens its context, builds a ConnectorArchive, gives it a
     * deployment subdirectory, loads and auto-deploys its configuration, puts every top-level .jar
     * on the EJB module's class loader, deploys it and records it. configure calls this after
     * creating ejbModule, and that order is required because the jars are added to ejbModule.
     */
    public void deployConnectorArchives(ApplicationInfo appinfo)
            throws InstantiationException {
        // The previous list is cleared first, so a redeploy keeps only the deployments made in
        // this pass.
        if (connectorArchives != null) {
            connectorArchives.clear();
        }
        for (Iterator iterator3 = appinfo.getConnectors().iterator(); iterator3.hasNext();) {
            ConnectorModule connectormodule = (ConnectorModule) iterator3.next();
            Context connectorContext;
            try {
                // If the application archive has a naming context, the module is looked up as a
                // subcontext of it. Otherwise the module path is resolved against the archive's
                // root URL and opened directly. Either failure becomes an InstantiationError that
                // names the module path and the application.
                if (getArchive().getContext() != null)
                {
                    connectorContext = ContextUtils.lookupSubcontext(getArchive().getContext(), connectormodule.getPath(), false);
                } else
                {
                    connectorContext = ContextUtils.openContext(ClassPathUtils.resolveUrl(getArchive().getRootUrl(), connectormodule.getPath()), false);
                }
            } catch (NamingException namingexception) {
                throw new InstantiationError((new StringBuffer()).append("Error loading connector-archive '").append(connectormodule.getPath()).append("' in application '").append(getName2()).append("': ").append(namingexception.getMessage()).toString());
            } catch (IOException ioexception) {
                throw new InstantiationError((new StringBuffer()).append("Error loading connector-archive '").append(connectormodule.getPath()).append("' in application '").append(getName2()).append("': ").append(ioexception.getMessage()).toString());
            }
            ConnectorArchive connectorarchive = new ConnectorArchive((EnterpriseArchive) getArchive(), connectormodule.getDefaultLocation());
            connectorarchive.setContext(connectorContext);
            // An existing deployment subcontext named after the module is reused. If the lookup
            // fails, the subcontext is created. If something other than a Context is bound at that
            // name, the ClassCastException becomes an InstantiationException.
            if (archive.getDeployContext() != null) {
                try {
                    connectorarchive.setDeploymentContext((Context) archive.getDeployContext().lookup(connectormodule.getName()));
                } catch (NamingException namingexception1) {
                    try {
                        connectorarchive.setDeploymentContext(archive.getDeployContext().createSubcontext(connectormodule.getName()));
                    } catch (NamingException namingexception2) {
                        throw new InstantiationException((new StringBuffer()).append("Error creating deployment directory: ").append(namingexception2.getMessage()).toString());
                    }
                } catch (ClassCastException classcastexception) {
                    throw new InstantiationException((new StringBuffer()).append("Error creating deployment directory, ").append(connectormodule.getPath()).append(" was not a directory").toString());
                }
            }
            try {
                connectorarchive.loadConfig();
                connectorarchive.autoDeploy();
            } catch (IOException ioexception1) {
                throw new InstantiationError((new StringBuffer()).append("Error initializing connector-archive '").append(connectormodule.getPath()).append("' in application '").append(getName2()).append("': ").append(ioexception1.getMessage()).toString());
            }
            ConnectorDeployment connectordeployment = new ConnectorDeployment(this, connectorarchive, getApplicationClassLoader());
            try {
                // Only the top level of the connector context is listed. Each name ending in .jar,
                // for example "ra.jar", is wrapped as an in-memory archive and added to the EJB
                // module's loader. Its protection domain is built from the connector archive's
                // root URL.
                NamingEnumeration namingenumeration = connectorContext.list(new CompositeName());
                while (namingenumeration.hasMoreElements()) {
                    NameClassPair nameclasspair = (NameClassPair) namingenumeration.nextElement();
                    if (nameclasspair.getName().endsWith(".jar"))
                    {
                        ejbModule.addToClassLoader(new MemoryArchiveContext(connectorContext, nameclasspair.getName(), null, 0, 0, false), createProtectionDomain(connectorarchive.getRootUrl()));
                    }
                }
            } catch (NamingException namingexception3) {
                throw new InstantiationException((new StringBuffer()).append("Error scanning resource archive '").append(connectorarchive).append("': ").append(namingexception3.getMessage()).toString());
            } catch (IOException ioexception2) {
                throw new InstantiationException((new StringBuffer()).append("Error scanning resource archive '").append(connectorarchive).append("': ").append(ioexception2.getMessage()).toString());
            }
            // The connector is deployed only after its jars are on the class loader.
            connectordeployment.deploy();
            // The list is created lazily, so getConnectorArchives and getConnectionManagers must
            // handle null.
            if (connectorArchives == null) {
                connectorArchives = new ArrayList();
            }
            connectorArchives.add(connectordeployment);
        }

    }

    /**
     * Each provider class is loaded and instantiated through getLibLoader, then named and
     * initialized with a copy of its descriptor properties, or an empty map when there are none.
     * resourceProviders is replaced only after every provider succeeds. A failure leaves it null,
     * as configure set it. A null list changes nothing.
     */
    protected void initResourceProviders(List list)
            throws InstantiationException {
        if (list != null)
        {
            ResourceProvider aresourceprovider[] = new ResourceProvider[list.size()];
            for (int i = 0; i < aresourceprovider.length; i++) {
                Object provider;
                ResourceProviderDescriptor resourceproviderdescriptor = (ResourceProviderDescriptor) list.get(i);
                try {
                    provider = Class.forName(resourceproviderdescriptor.getClassName(), true, getLibLoader()).newInstance();
                } catch (ClassNotFoundException classnotfoundexception) {
                    throw new InstantiationException((new StringBuffer()).append("resource-provider class '").append(resourceproviderdescriptor.getClassName()).append("' not found").toString());
                } catch (InstantiationException instantiationexception) {
                    throw new InstantiationException((new StringBuffer()).append("Error instantiating resource-provider '").append(resourceproviderdescriptor.getClassName()).append("': ").append(instantiationexception.getMessage()).toString());
                } catch (IllegalAccessException illegalaccessexception) {
                    throw new InstantiationException((new StringBuffer()).append("Error instantiationg resource-provider '").append(resourceproviderdescriptor.getClassName()).append("', illegal access modifier on type").toString());
                }
                try {
                    // The cast sits in its own try, so a class that does not implement
                    // ResourceProvider gets a specific message instead of a bare
                    // ClassCastException.
                    aresourceprovider[i] = (ResourceProvider) provider;
                } catch (ClassCastException classcastexception) {
                    throw new InstantiationException((new StringBuffer()).append("resource-provider class '").append(resourceproviderdescriptor.getClassName()).append("' did not implement com.dorbevel.server.deployment.ResourceProvider").toString());
                }
                aresourceprovider[i].setName(resourceproviderdescriptor.getName6());
                aresourceprovider[i].init(resourceproviderdescriptor.getProperties() != null ? new HashMap(resourceproviderdescriptor.getProperties()) : new HashMap());
            }

            resourceProviders = aresourceprovider;
        }
    }

    /**
     * Prepares everything bindResources relies on: the name, the EJB module, the class loaders,
     * resource providers, connectors, data sources and mail sessions. It then runs the superclass
     * configuration, takes the user manager, and deploys the EJB module last.
     */
    public void configure(ApplicationInfo appinfo, ApplicationInstallation applicationinstallation)
            throws InstantiationException {
        // The name is taken from the archive only when none is set yet, which happens when
        // configure is called without deploy.
        if (name == null) {
            setName2(appinfo.getName6());
        }
        // Providers are dropped on every configure, so a provider removed from the configuration
        // does not survive a reconfiguration.
        resourceProviders = null;
        List list = appinfo.getAdditionalFiles();
        // A stale EJB module is undeployed and its class loader dropped. The field is not cleared,
        // so the same module object is reused and then rebuilt through initClassLoader and deploy
        // below.
        if (ejbModule != null && ejbModule.isStale(appinfo.getArchiveInfo())) {
            classLoader = null;
            ejbModule.undeploy();
        }
        if (ejbModule == null) {
            // A new module is linked to the parent application's EJB module when there is a
            // parent, and to null for the root application.
            ejbModule = new EjbApplicationModule(this, parent == null ? null : parent.ejbModule);
        }
        mode = mode;
        archive = appinfo;
        ThreadState.getCurrentState();
        // The general cache, web-app descriptors, web-app loading entries and the naming context's
        // cachedContext are all discarded, so nothing looked up before a redeploy is served
        // afterwards.
        cache.clear();
        webAppDescriptors = null;
        webAppLoading = null;
        namingContext.cachedContext = null;
        // This base loader is the server's lib loader for the root application and the parent's
        // application loader for a child. ejbModule.initClassLoader then builds the application's
        // own loader on top of it.
        classLoader = parent == null ? server.getLibLoader() : parent.getApplicationClassLoader();
        // Logger configurations are first set up with the base loader. bindResources sets them up
        // again with the application loader and this container once modules are deployed.
        if (appinfo instanceof EnterpriseArchive)
        {
            ((XMLServerConfig) appinfo).initLoggerConfigs(classLoader, false, false, null);
        }
        ejbModule.initClassLoader(appinfo.getArchiveInfo());
        // getAdditionalFiles must not return null here. An empty list leaves resourceProviders
        // null, so findResourceProvider finds nothing and lookupResource goes to the parent.
        if (!list.isEmpty())
        {
            initResourceProviders(list);
        }
        // Connectors come before data sources. Their jars are already on the EJB module's loader
        // when bindDataSource loads data-source classes through getApplicationClassLoader.
        if (appinfo.getConnectors() != null && !appinfo.getConnectors().isEmpty())
        {
            deployConnectorArchives(appinfo);
        }
        if (!appinfo.getEjbModules().isEmpty())
        {
            // The elements of getEjbModules are DataSourceConfig objects, because bindDataSources
            // and stop cast them that way. An empty list binds nothing and leaves the previous
            // data-source bindings in place.
            bindDataSources(appinfo.getEjbModules());
        }
        if (!appinfo.getMailSessions().isEmpty())
        {
            bindMailSessions(appinfo.getMailSessions());
        }
        super.configure(appinfo);
        // The logger, available after super.configure, gets this container as its LoggerContext.
        if (logger != null)
        {
            logger.setContext(this);
        }
        // The user manager comes from the archive. bindResources may replace it with the parent's.
        userManager = appinfo.getUserManager();
        // The EJB module is deployed last, when data sources and mail sessions are already bound
        // in namingContext.
        ejbModule.deploy(appinfo.getArchiveInfo(), applicationinstallation);
    }

    /**
     * Second deploy phase. It stops running clients, deploys the EJB module's modules, sets up
     * user managers, binds the java:comp service objects, auto-deploys changed application
     * clients, auto-starts clients, and finally redeploys child applications.
     */
    public void bindResources(ApplicationInfo appinfo, ApplicationInstallation applicationinstallation)
            throws InstantiationException {
        // stopClients clears clientConnections, so the auto-start check below starts every
        // auto-start client again.
        stopClients();
        ThreadState threadstate = ThreadState.getCurrentState();
        ContextContainer contextcontainer;
        try {
            ejbModule.deployModules(appinfo.getArchiveInfo(), applicationinstallation);
            // The thread's previous context container is saved and restored in a finally block, so
            // initUserManagers sees this application, and the thread state is restored even when
            // it throws.
            contextcontainer = threadstate.contextContainer;
            try {
                threadstate.contextContainer = this;
                initUserManagers();
            } finally {
                threadstate.contextContainer = contextcontainer;
            }
        } finally {
            // Entity caches are flushed whether deployModules or initUserManagers succeeded or
            // threw.
            ejbModule.flushEntityCaches();
        }
        if (namingContext.rmiContext != null)
        {
            // The RMI context is given the application loader only now that deployModules has run.
            namingContext.rmiContext.setClassLoader(getApplicationClassLoader());
        }
        // These three names are rebound on every deploy, each to a fresh object that holds this
        // container.
        ApplicationServer.bindObject(namingContext, "java:comp/ResourceFinder", new ApplicationResourceFinder(this));
        ApplicationServer.bindObject(namingContext, "java:comp/Administrator", new DefaultApplicationAdministrator(this));
        ApplicationServer.bindObject(namingContext, "java:comp/ApplicationClientConnector", this);
        // The global application also holds the JMS server's factories and destinations.
        if (parent == null && server.getJmsServer() != null)
            server.getJmsServer().bindObjects(namingContext);
        // Logger configurations are set up again, now with the application loader and with this
        // container passed in.
        if (appinfo instanceof EnterpriseArchive)
        {
            ((XMLServerConfig) appinfo).initLoggerConfigs(getApplicationClassLoader(), false, true, this);
        }
        ClientModule clientmodule;
        // getResources yields the application-client modules. The redeploy check runs only when
        // the archive context is a LongStore that can report timestamps for each entry.
        for (Iterator iterator = appinfo.getResources().iterator(); iterator.hasNext(); ) {
            clientmodule = (ClientModule) iterator.next();
            if (appinfo.getContext() instanceof LongStore)
            {
                boolean redeploy = false;
                String timestampEntry;
                // A packed client is timed by its own entry. An exploded one is timed by its
                // descriptor, so "client" is checked as "client/META-INF/application-client.xml".
                if (clientmodule.getPath().endsWith(".jar"))
                {
                    timestampEntry = clientmodule.getPath();
                } else
                {
                    timestampEntry = (new StringBuffer()).append(clientmodule.getPath()).append("/META-INF/application-client.xml").toString();
                }
                try {
                    long entryTime = ((LongStore) appinfo.getContext()).getLongValue(timestampEntry);
                    // The deployed copy's time is read under the module path from the deploy
                    // context. When that context is not a LongStore it counts as 0, so only the
                    // recorded deployment time matters.
                    long deployedTime = appinfo.getDeployContext() instanceof LongStore ? ((LongStore) appinfo.getDeployContext()).getLongValue(clientmodule.getPath()) : 0L;
                    // Redeploys when the archive entry is newer than both the recorded deployment
                    // time and the deployed copy, or has no timestamp (0 or less). && binds
                    // tighter than ||, so entryTime <= 0 alone is enough. Example: entry 5000, recorded
                    // 4000 and deployed copy 4500 redeploys; with a deployed copy of 6000 it does
                    // not.
                    if (entryTime > clientmodule.getDeploymentTime() && entryTime > deployedTime || entryTime <= 0L) {
                        redeploy = true;
                    }
                } catch (IOException ioexception) {
                    // If a timestamp cannot be read, the client is redeployed.
                    redeploy = true;
                }
                if (redeploy) {
                    try {
                        // loadDeployment returns a description only when there is something to
                        // deploy. With null, nothing is printed or written, but the new timestamp
                        // is still recorded below.
                        ApplicationClientArchive applicationclientarchive = appinfo.loadClientArchive(clientmodule.getPath(), getApplicationClassLoader());
                        applicationclientarchive.loadConfig();
                        String description = applicationclientarchive.loadDeployment();
                        if (description != null) {
                            System.out.print((new StringBuffer()).append("Auto-deploying ").append(clientmodule.getPath()).append(" (").append(description).append(")... ").toString());
                            System.out.flush();
                            try {
                                String archiveName = baseName(clientmodule.getPath());
                                // The host and port come from the RMI server's config when one is
                                // running, and are "localhost" and 23791 otherwise. An output
                                // context is passed only for an in-memory archive with a separate
                                // deployment context. Otherwise it is null, and
                                // bindDeploymentFiles gets the base name of the module path.
                                applicationclientarchive.bindDeploymentFiles(new ApplicationResourceFinder(this), getName2(), server.rmiServer != null ? server.rmiServer.getConfig().getAddress().getHostName() : "localhost", server.rmiServer != null ? server.rmiServer.getConfig().getPort() : 23791, ((EnterpriseArchive) appinfo).hasSeparateDeploymentContext() && (appinfo.getContext() instanceof MemoryArchiveContext) ? appinfo.getDeployContext() : null, archiveName);
                                if (((EnterpriseArchive) appinfo).hasSeparateDeploymentContext() && (appinfo.getContext() instanceof MemoryArchiveContext))
                                {
                                    try {
                                        // A failure to read the deploy context's name only
                                        // suppresses this message.
                                        System.out.print((new StringBuffer()).append("(wrote deployed archive to ").append(appinfo.getDeployContext().getNameInNamespace()).append(File.separatorChar).append(archiveName).append(") ").toString());
                                        System.out.flush();
                                    } catch (NamingException namingexception1) {
                                    }
                                }
                            } catch (IOException ioexception1) {
                                System.err.println((new StringBuffer()).append("IO Error deploying ").append(clientmodule.getPath()).append(": ").append(ioexception1.getMessage()).toString());
                                this.log((new StringBuffer()).append("IO Error deploying ").append(clientmodule.getPath()).append(": ").append(ioexception1.getMessage()).toString());
                            }
                            System.out.println("done.");
                            this.log((new StringBuffer()).append("Auto-deploying ").append(clientmodule.getPath()).append("... done.").toString());
                        }
                        // Storing the entry's current timestamp and saving the deployment makes
                        // the next deploy skip this client until its entry changes.
                        clientmodule.setDeploymentTime(((LongStore) appinfo.getContext()).getLongValue(timestampEntry));
                        ((EnterpriseArchive) appinfo).saveDeployment();
                    } catch (InstantiationException instantiationexception) {
                        throw new InstantiationException((new StringBuffer()).append("Error auto-deploying application-client at ").append(clientmodule.getPath()).append(": ").append(instantiationexception.getMessage()).toString());
                    } catch (IOException ioexception2) {
                        throw new InstantiationException((new StringBuffer()).append("Error loading application-client at ").append(clientmodule.getPath()).append(": ").append(ioexception2.getMessage()).toString());
                    }
                }
            }
            // Only auto-start clients not yet running are started. After stopClients the map is
            // empty, so a second module with the same path is the only one skipped.
            if (clientmodule.isAutoStart() && (clientConnections == null || !clientConnections.containsKey(clientmodule.getPath()))) {
                try {
                    // Auto-start needs a configured user that exists in this application's user
                    // manager. Either missing value aborts the whole deploy with
                    // InstantiationException.
                    if (clientmodule.getUser() == null) {
                        throw new InstantiationException((new StringBuffer()).append("No user specified for application-client ").append(clientmodule.getPath()).append(", needed when auto-start=\"true\"").toString());
                    }
                    User user = getUserManager().getUser(clientmodule.getUser());
                    if (user == null)
                    {
                        throw new InstantiationException((new StringBuffer()).append("User specified for application-client ").append(clientmodule.getPath()).append(", '").append(clientmodule.getUser()).append("' not found").toString());
                    }
                    log((new StringBuffer()).append("Auto-starting ").append(clientmodule.getPath()).append("...").toString());
                    startClient(clientmodule, user);
                } catch (IOException ioexception3) {
                    throw new InstantiationException((new StringBuffer()).append("Error starting ").append(this).append(", IO Error: ").append(ioexception3.getMessage()).toString());
                }
            }
        }

        // When mode is 2 the parent's user manager replaces the one taken from the archive. A
        // parent must exist in that case.
        if (mode == 2)
        {
            userManager = parent.getUserManager();
        }
        // Children are redeployed with their current archives only after this application's
        // bindings exist. Each child's deploy is synchronized on that child.
        if (children != null) {
            for (int j = 0; j < children.size(); j++) {
                ApplicationContainer applicationcontainer = (ApplicationContainer) children.get(j);
                applicationcontainer.deploy(applicationcontainer.getArchive());
            }

        }
        lastDeployTime = System.currentTimeMillis();
    }

    /**
     * Loads, configures and auto-deploys the client archive, then starts a ClientApplication under
     * the given user. The client is recorded under its path only after start returns, and it
     * replaces any earlier entry for that path. InstantiationException is rethrown with the path
     * prefixed. IOException passes through unchanged.
     */
    public synchronized void startClient(ClientModule clientmodule, User user)
            throws InstantiationException, IOException {
        try {
            ApplicationClientArchive applicationclientarchive = archive.loadClientArchive(clientmodule.getPath(), getApplicationClassLoader());
            applicationclientarchive.loadConfig();
            applicationclientarchive.autoDeploy();
            ClientApplication clientapplication = new ClientApplication(clientmodule, this, applicationclientarchive, user, getApplicationClassLoader());
            clientapplication.start();
            if (clientConnections == null) {
                clientConnections = new HashMap();
            }
            clientConnections.put(clientmodule.getPath(), clientapplication);
        } catch (InstantiationException instantiationexception) {
            throw new InstantiationException((new StringBuffer()).append("Error starting application-client ").append(clientmodule.getPath()).append(": ").append(instantiationexception.getMessage()).toString());
        }
    }

    /**
     * Interrupts every recorded client's threads and forgets them, without waiting for the threads
     * to end.
     */
    public synchronized void stopClients() {
        if (clientConnections == null) {
            return;
        }
        for (Iterator iterator1 = clientConnections.values().iterator(); iterator1.hasNext(); ((ClientApplication) iterator1.next()).interruptThreads());
        clientConnections.clear();
    }

    /**
     * Builds the context for one web-app of this application. It returns null when create is false
     * or no web module is named webAppName. When shared is true, callers for the same name coordinate through
     * webAppLoading: the first one stores a plain Object placeholder and builds the context, and
     * the others wait until that entry becomes a WebAppContext.
     */
    public WebAppContext loadWebApp(String webAppName, String rootPath, boolean shared, long maxInactivityTime, HttpSite httpsite, boolean create)
            throws InstantiationException {
        // loaded holds what another caller stored for this name, or null.
        Object loaded = null;
        if (shared) {
            // Placeholder showing that this thread has started loading webAppName. Any value in
            // webAppLoading that is not a WebAppContext counts as still loading.
            Object placeholder = new Object();
            synchronized (this) {
                if (webAppLoading == null) {
                    webAppLoading = new HashMap();
                }
                // another thread holds a placeholder while it is still loading this web-app
                for (loaded = webAppLoading.get(webAppName); loaded != null && !(loaded instanceof WebAppContext); loaded = webAppLoading.get(webAppName)) {
                    try {
                        // wait releases this container's monitor. The loop rechecks when notifyAll
                        // is called and otherwise every second. If interrupted, the caller leaves
                        // without having stored a placeholder.
                        wait(1000L);
                    } catch (InterruptedException interruptedexception) {
                        throw new InstantiationException("Interrupted while waiting for web-app to load");
                    }
                }

                if (loaded == null)
                {
                    // The slot is claimed only when nobody holds it. If a finished context was
                    // found, loaded stays that context.
                    webAppLoading.put(webAppName, placeholder);
                }
            }
            // A finished shared context is returned as it is only when it is secure-only.
            // Otherwise this caller builds a new context below and overwrites the finished one in
            // webAppLoading. Because no placeholder was stored in that case, other callers are not
            // made to wait.
            if (loaded != null && ((WebAppContext) loaded).isSecureOnly())
            {
                return (WebAppContext) loaded;
            }
        }
        // create false returns null. releaseWebAppLoading removes only a placeholder, so a
        // finished context already in the map stays there.
        if (!create) {
            if (shared) {
                releaseWebAppLoading(webAppName);
            }
            return null;
        }
        // An unknown web module also releases the placeholder, so waiting callers go on and get
        // null in turn.
        WebAppConfig webappconfig = getWebAppDescriptor(webAppName);
        if (webappconfig == null) {
            if (shared) {
                releaseWebAppLoading(webAppName);
            }
            return null;
        }
        WebAppContext webappcontext;
        // A root URL that is a file: URL pointing at an existing directory gives a plain
        // WebAppContext, for example an exploded "web" directory. A packed war, a non-file URL or
        // a null root URL gives an ArchiveClassLoader2.
        if (webappconfig.getRootUrl() != null && webappconfig.getRootUrl().getProtocol().equals("file") && (new File(webappconfig.getRootUrl().getFile())).isDirectory())
        {
            webappcontext = new WebAppContext(this, httpsite, webappconfig, rootPath, webAppName, shared);
        } else
        {
            webappcontext = new ArchiveClassLoader2(this, httpsite, webappconfig, rootPath, webAppName, shared);
        }
        // Storing the finished context and calling notifyAll lets waiting callers leave their loop
        // with this same context.
        if (shared) {
            synchronized (this) {
                webAppLoading.put(webAppName, webappcontext);
                notifyAll();
            }
        }
        return webappcontext;
    }

    /**
     * Drops this thread's loading placeholder for name, so callers waiting for it go on.
     */
    private synchronized void releaseWebAppLoading(String name) {
        // Only a placeholder is removed. A finished WebAppContext stays in the map, so other
        // callers keep using it.
        if (webAppLoading != null && !(webAppLoading.get(name) instanceof WebAppContext)) {
            webAppLoading.remove(name);
            notifyAll();
        }
    }

    /**
     * Returns null when the archive has no web module of that name. Otherwise the descriptor is built
     * once and cached by name until clearWebApps or clearUpdatedWebApps.
     */
    public WebAppConfig getWebAppDescriptor(String name)
            throws InstantiationException {
        // The module is looked up on every call. A module removed from the archive returns null
        // even if an old descriptor is still cached.
        WebModule2 module = archive.getModuleConfig(name);
        if (module == null)
        {
            return null;
        }
        if (webAppDescriptors == null) {
            webAppDescriptors = new HashMap();
        }
        WebAppConfig config = (WebAppConfig) webAppDescriptors.get(name);
        if (config == null) {
            // The descriptor is built from the archive, the module path, context root and
            // alternate descriptor, the server's resource descriptor and the current userManager.
            // It is named after the module's id.
            config = (new WebAppDeployment((EnterpriseArchive) archive, name, archive.getRootUrl(), module.getPath(), server.getConfig().getResourceDescriptor(), module.getContextRoot(), userManager, -1, true, false, module.getAltDd(), archive.getContext())).acquire();
            ((HttpApplicationDescriptor) config).setName(module.getId());
            webAppDescriptors.put(name, config);
        }
        return config;
    }

    public UserManager getUserManager() {
        return userManager;
    }

    public ApplicationServer getServer() {
        return server;
    }

    /**
     * Wraps the Properties returned by the resource finder in a new JavaMail Session. Each call
     * builds a separate Session.
     */
    private static final Object getMailSession(ResourceFinder resourcefinder, String location)
            throws RemoteException, NamingException {
        return Session.getInstance(resourcefinder.getMailSession(location));
    }

    /**
     * Only the reference's name, location and local flag are kept, together with the context to
     * resolve them in. The other constructor arguments are null.
     */
    public static DeferredHomeBinding newEjbReference(EJBReference ejbreference, Context context) {
        return new DeferredHomeBinding(null, null, ejbreference.getName6(), ejbreference.getLocation(), null, context, ejbreference.isLocal());
    }

    /**
     * Resolves each resource-ref or resource-env-ref in list and puts it into map under its name.
     * The put is in the loop's update clause, so every branch that continues still stores
     * resource. That covers an explicit value or a built URL.
     */
    public static void bindEnvironmentResources(Map map, ResourceFinder resourcefinder, Context context, List list)
            throws NamingException, InstantiationException, RemoteException {
        ResourceEnvironmentReference resourceenvironmentreference;
        Object resource;
        for (Iterator iterator1 = list.iterator(); iterator1.hasNext(); map.put(resourceenvironmentreference.getName6(), resource)) {
            resourceenvironmentreference = (ResourceEnvironmentReference) iterator1.next();
            resource = null;
            // An explicit value in the reference is used as it is, with no lookup.
            if (resourceenvironmentreference.getValue() != null) {
                resource = resourceenvironmentreference.getValue();
                continue;
            }
            String type = resourceenvironmentreference.getType();
            // A java.net.URL resource is built straight from the location string. A missing or
            // malformed location becomes InstantiationException.
            if (type.equals("java.net.URL"))
            {
                String urlLocation = resourceenvironmentreference.getLocation();
                if (urlLocation == null) {
                    throw new InstantiationException((new StringBuffer()).append("No location set for URL resource ").append(resourceenvironmentreference.getName6()).toString());
                }
                try {
                    resource = new URL(urlLocation);
                } catch (MalformedURLException malformedurlexception) {
                    throw new InstantiationException((new StringBuffer()).append("Invalid URL specified for resource ").append(resourceenvironmentreference.getName6()).append(": ").append(malformedurlexception.getMessage()).toString());
                }
                continue;
            }
            String location = resourceenvironmentreference.getLocation();
            if (ApplicationServer.debug) {
                System.out.println((new StringBuffer()).append(resourceenvironmentreference.getName6()).append(": ").append(resourceenvironmentreference.getLocation()).toString());
            }
            // mode comes from the resource-ref's container-managed-transactions setting and is 0
            // for a resource-env-ref. Outside a FlatNamingContext any value other than 1 is forced
            // to 1, so a resource-env-ref there gets 1 and skips the JMS wrapping below.
            byte mode = 0;
            if (resourceenvironmentreference instanceof ResourceReference)
            {
                mode = ((ResourceReference) resourceenvironmentreference).getContainerManagedTransactions();
            }
            if (mode != 1 && !(context instanceof FlatNamingContext))
            {
                mode = 1;
            }
            // A blank or missing location is obtained from the resource finder using the
            // reference's name, type and mode. A null answer is an error whose message says
            // resource-ref or resource-env-ref.
            if (location == null || location.trim().equals("")) {
                if (ApplicationServer.debug) {
                    System.out.println((new StringBuffer()).append("Getting location: ").append(type).toString());
                }
                location = resourcefinder.getLocation(resourceenvironmentreference.getName6(), type, mode);
                if (location == null)
                {
                    throw new InstantiationException((new StringBuffer()).append("No location specified for resource-").append(resourceenvironmentreference instanceof ResourceReference ? "" : "env-").append("ref ").append(resourceenvironmentreference.getName6()).toString());
                }
            }
            // A javax.mail.Session resource is built from the finder's properties for the
            // location. Every other type is looked up in context.
            if (resourceenvironmentreference.getType().equals("javax.mail.Session"))
            {
                resource = getMailSession(resourcefinder, location);
            } else
            {
                resource = context.lookup(location);
            }
            // When mode is not 1, a queue or topic connection factory that is not already wrapped
            // is replaced by a wrapper around the XA factory at the location the finder gives for
            // mode 0. If the finder throws InstantiationException, the looked-up resource is kept.
            if (mode != 1)
            {
                if (type.equals("javax.jms.QueueConnectionFactory"))
                {
                    if (!(resource instanceof CmtQueueConnectionFactory))
                    {
                        try {
                            location = resourcefinder.getLocation(resourceenvironmentreference.getName6(), "javax.jms.QueueConnectionFactory", (byte) 0);
                            if (location != null)
                            {
                                resource = new CmtQueueConnectionFactory((XAQueueConnectionFactory) context.lookup(location));
                            }
                        } catch (InstantiationException instantiationexception) {
                        }
                    }
                } else
                if (type.equals("javax.jms.TopicConnectionFactory") && !(resource instanceof TopicConnectionFactoryWrapper))
                {
                    try {
                        location = resourcefinder.getLocation(resourceenvironmentreference.getName6(), "javax.jms.TopicConnectionFactory", (byte) 0);
                        if (location != null)
                        {
                            resource = new TopicConnectionFactoryWrapper((XATopicConnectionFactory) context.lookup(location));
                        }
                    } catch (InstantiationException instantiationexception1) {
                    }
                }
            }
            // The error message uses location, which may already have been replaced by the JMS
            // branch.
            if (resource == null)
            {
                throw new InstantiationException((new StringBuffer()).append("No '").append(resourceenvironmentreference.getType()).append("' found at ").append(location).toString());
            }
        }

    }

    /**
     * Chooses between the in-application and plain-lookup paths in buildEnvironment.
     */
    private static final boolean isApplicationFinder(ResourceFinder resourcefinder) {
        return resourcefinder instanceof ApplicationResourceFinder;
    }

    public static void bindEjbReference(EJBReference ejbreference, ResourceFinder resourcefinder, Context context, Map map)
            throws InstantiationException, RemoteException, NamingException {
        if (ejbreference.isLocal())
        {
            if ((context instanceof FlatNamingContext) && ((FlatNamingContext) context).getApplication().getLoader() != null)
            {
                map.put(ejbreference.getName6(), ((FlatNamingContext) context).getApplication().getLoader().lookupReference(ejbreference));
            } else
            {
                map.put(ejbreference.getName6(), resourcefinder.getEJBHome(ejbreference.getName6(), ejbreference.getHome(), ejbreference.getRemote(), ejbreference.getType(), ejbreference.getLinkTarget(), ejbreference.isLocal()));
            }
        } else
        if (ejbreference.getLocation().startsWith("iiop://"))
        {
            // When the orb.preinit system property is true, an initializer is constructed up
            // front. The instance is not kept.
            if (SystemProperties.getBooleanProperty("orb.preinit", false)) {
                new InteroperabilityClientORBInitializer();
            }
            Properties properties = new Properties();
            // The ORB is told to load the client initializer by adding a property named
            // "org.omg.PortableInterceptor.ORBInitializerClass." followed by the class name, with
            // an empty value.
            StringBuffer stringbuffer = (new StringBuffer()).append("org.omg.PortableInterceptor.ORBInitializerClass.");
            Class initializerClass = orbInitializerClass;
            if (initializerClass == null)
            {
                // The array class is loaded by its descriptor, and classForName with false returns
                // its component type, which is the initializer class. The result is cached in the
                // static field, so the load happens once.
                initializerClass = orbInitializerClass = classForName("[Lcom.dorbevel.server.corba.InteroperabilityClientORBInitializer;", false);
            }
            properties.put(stringbuffer.append(initializerClass.getName()).toString(), "");
            map.put(ejbreference.getName6(), CorbaNamingLookup.lookupCorbaObject(ejbreference.getLocation(), properties));
        } else
        {
            map.put(ejbreference.getName6(), newEjbReference(ejbreference, context));
        }
    }

    /**
     * Resolves an ejb-ref without a location; resourcefinder must be an ApplicationResourceFinder.
     * Errors get " in " plus name appended, naming where the reference was declared.
     */
    public static void bindEjbReference(EJBReference ejbreference, ResourceFinder resourcefinder, Map map, String name)
            throws InstantiationException {
        try {
            map.put(ejbreference.getName6(), ((ApplicationResourceFinder) resourcefinder).getEJBReference(ejbreference.getName6(), ejbreference.getHome(), ejbreference.getRemote(), ejbreference.getType(), ejbreference.getLinkTarget(), ejbreference.isLocal()));
        } catch (InstantiationException instantiationexception) {
            throw new InstantiationException((new StringBuffer()).append(instantiationexception.getMessage()).append(" in ").append(name).toString());
        }
    }

    /**
     * Builds the environment bindings for one component: env entries from envEntries, resource refs from
     * resourceRefs, resource-env refs from resourceEnvRefs, then EJB references from ejbRefs. A later entry
     * overwrites an earlier one with the same name.
     */
    public static BindingContext buildEnvironment(String applicationName, String name, ResourceFinder resourcefinder, Context context, List envEntries, List resourceRefs, List ejbRefs, List resourceEnvRefs)
            throws InstantiationException {
        // An ApplicationResourceFinder means the component belongs to an application, and EJB
        // references are then resolved through the application instead of by plain lookup.
        boolean inApplication = isApplicationFinder(resourcefinder);
        // name is prefixed with applicationName when both are given: applicationName "app" and name "bean" give "app/bean".
        if (name != null && applicationName != null)
        {
            name = (new StringBuffer()).append(applicationName).append('/').append(name).toString();
        }
        // A RemoteException from any resolution step becomes InstantiationException.
        try {
            Map map = new HashMap();
            // Env entries are put first, so a resource-ref, resource-env-ref or EJB ref with the
            // same name replaces them.
            EnvironmentEntry.putEntries(map, envEntries);
            try {
                // A NamingException from either resource pass becomes InstantiationException, and
                // its stack trace is printed when RMI debugging is on.
                bindEnvironmentResources(map, resourcefinder, context, resourceRefs);
                bindEnvironmentResources(map, resourcefinder, context, resourceEnvRefs);
            } catch (NamingException namingexception) {
                if (RMIServer.debug) {
                    namingexception.printStackTrace();
                }
                throw new InstantiationException((new StringBuffer()).append("Error creating context: ").append(namingexception.getMessage()).toString());
            }
            for (Iterator iterator1 = ejbRefs.iterator(); iterator1.hasNext();) {
                EJBReference ejbreference = (EJBReference) iterator1.next();
                // A reference with a location is resolved through the four-argument
                // bindEjbReference inside an application, or by plain lookup otherwise. For a
                // local ref named ejb/Cart whose name is not found, the message reads "No
                // EJBLocalHome found at ... as specified by ejb-local-ref ejb/Cart".
                if (ejbreference.getLocation() != null) {
                    try {
                        if (inApplication) {
                            bindEjbReference(ejbreference, resourcefinder, context, map);
                            continue;
                        }
                        map.put(ejbreference.getName6(), context.lookup(ejbreference.getLocation()));
                        continue;
                    } catch (NameNotFoundException namenotfoundexception) {
                        throw new InstantiationException((new StringBuffer()).append("No EJB").append(ejbreference.isLocal() ? "Local" : "").append("Home found at ").append(ejbreference.getLocation()).append(" as specified by ejb-").append(ejbreference.isLocal() ? "local-" : "").append("ref ").append(ejbreference.getName6()).toString());
                    } catch (NamingException namingexception3) {
                        throw new InstantiationException((new StringBuffer()).append("Error looking up EJB").append(ejbreference.isLocal() ? "Local" : "").append("Home: ").append(namingexception3.getMessage()).toString());
                    }
                }
                // A reference without a location is resolved by link through the application's
                // finder, with name added to errors. Outside an application it goes through the
                // finder's getEJBHome. A null home there raises InstantiationError, which passes
                // through this method.
                if (inApplication)
                {
                    bindEjbReference(ejbreference, resourcefinder, map, name);
                } else
                {
                    try {
                        EJBHome home = resourcefinder.getEJBHome(ejbreference.getName6(), ejbreference.getHome(), ejbreference.getRemote(), ejbreference.getType(), ejbreference.getLinkTarget(), ejbreference.isLocal());
                        if (home == null)
                        {
                            throw new InstantiationError((new StringBuffer()).append("No location specified for ejb-ref ").append(ejbreference.getName6()).toString());
                        }
                        map.put(ejbreference.getName6(), home);
                    } catch (IllegalArgumentException illegalargumentexception) {
                        throw new InstantiationException(illegalargumentexception.getMessage());
                    }
                }
            }

            // The BindingContext gets the possibly prefixed name and every binding collected in
            // map.
            return new BindingContext(name, map, false);
        } catch (RemoteException remoteexception) {
            throw new InstantiationException((new StringBuffer()).append("Error communicating with server: ").append(remoteexception.getMessage()).toString());
        }
    }

    /**
     * The loader is chosen in this order: this container's own classLoader, then the parent's
     * application loader, then the server's lib loader. A null loader at the chosen level raises
     * InternalError instead of falling further.
     */
    public ClassLoader getLibLoader() {
        if (classLoader != null)
        {
            return classLoader;
        }
        if (parent != null)
        {
            if (parent.getApplicationClassLoader() == null) {
                throw new InternalError("Parent beans-loader was null");
            }
            return parent.getApplicationClassLoader();
        }
        if (server.getLibLoader() == null) {
            throw new InternalError("Server lib-loader was null");
        }
        return server.getLibLoader();
    }

    /**
     * The root application starts from java.class.path. It is read through
     * ApplicationServerSystemProperties.getRawProperty when that class backs the system
     * properties. After it come the server's fixed library jars, optional extra jars and the
     * server's lib URLs. A child starts from its parent's full class path. The EJB module then
     * appends its own loader description.
     */
    public String getClassPath()
            throws InstantiationException {
        StringBuffer stringbuffer = new StringBuffer();
        if (parent == null)
        {
            Properties properties = System.getProperties();
            if (properties instanceof ApplicationServerSystemProperties)
            {
                stringbuffer.append(((ApplicationServerSystemProperties) properties).getRawProperty("java.class.path"));
            } else
            {
                stringbuffer.append(System.getProperty("java.class.path"));
            }
            stringbuffer.append(File.pathSeparatorChar);
            // libPath is joined without a separator, so it must already end in one. With libPath
            // "lib/" the first entry is "lib/ejb.jar".
            String libPath = server.getLibPath();
            stringbuffer.append(libPath);
            stringbuffer.append("ejb.jar");
            stringbuffer.append(File.pathSeparatorChar);
            stringbuffer.append(libPath);
            stringbuffer.append("activation.jar");
            stringbuffer.append(File.pathSeparatorChar);
            stringbuffer.append(libPath);
            stringbuffer.append("jdbc.jar");
            stringbuffer.append(File.pathSeparatorChar);
            stringbuffer.append(libPath);
            stringbuffer.append("jndi.jar");
            stringbuffer.append(File.pathSeparatorChar);
            stringbuffer.append(libPath);
            stringbuffer.append("jta.jar");
            stringbuffer.append(File.pathSeparatorChar);
            stringbuffer.append(libPath);
            stringbuffer.append("mail.jar");
            stringbuffer.append(File.pathSeparatorChar);
            // xerces.jar is added only when the file exists, but the separator after it is
            // appended either way.
            if ((new File((new StringBuffer()).append(libPath).append("xerces.jar").toString())).exists())
            {
                stringbuffer.append(libPath);
                stringbuffer.append("xerces.jar");
            }
            stringbuffer.append(File.pathSeparatorChar);
            // Only emd-ejb.jar, one directory above libPath, is checked for existence. Its four
            // companion jars are added without checks.
            if ((new File((new StringBuffer()).append(libPath).append("../emd-ejb.jar").toString())).exists()) {
                stringbuffer.append((new StringBuffer()).append(server.getLibPath()).append("../emd-ejb.jar").toString());
                stringbuffer.append(File.pathSeparatorChar);
                stringbuffer.append((new StringBuffer()).append(server.getLibPath()).append("../emd-utils.jar").toString());
                stringbuffer.append(File.pathSeparatorChar);
                stringbuffer.append((new StringBuffer()).append(server.getLibPath()).append("../emd-http.jar").toString());
                stringbuffer.append(File.pathSeparatorChar);
                stringbuffer.append((new StringBuffer()).append(server.getLibPath()).append("../emd-rmi.jar").toString());
                stringbuffer.append(File.pathSeparatorChar);
                stringbuffer.append((new StringBuffer()).append(server.getLibPath()).append("../emd-jms.jar").toString());
                stringbuffer.append(File.pathSeparatorChar);
            }
            stringbuffer.append(ClassPathUtils.toClassPathString(server.getLibUrls()));
        } else
        {
            stringbuffer.append(parent.getClassPath());
        }
        if (ejbModule != null)
        {
            ejbModule.describeLoader(stringbuffer);
        }
        return stringbuffer.toString();
    }

    /**
     * The EJB module's loader is used once it exists. Before that, and for a module that has none,
     * getLibLoader decides.
     */
    public ClassLoader getApplicationClassLoader() {
        if (ejbModule != null && ejbModule.getLoader() != null)
        {
            return ejbModule.getLoader();
        } else
        {
            return getLibLoader();
        }
    }

    /**
     * Every application reports the server's anonymous user as its principal.
     */
    public Principal getPrincipal() {
        return server.getAnonymousUser();
    }

    /**
     * The application a context container belongs to: for an application, itself.
     */
    public ApplicationContainer getTransactionConfig() {
        return this;
    }

    public FlatNamingContext getNamingContext() {
        return namingContext;
    }

    /**
     * Used in error messages, for example "application shop", and "Unnamed application" before
     * setName2.
     */
    public String toString() {
        if (name == null) {
            return "Unnamed application";
        } else
        {
            return (new StringBuffer()).append("application ").append(name).toString();
        }
    }

    /**
     * The closed flag is set first and is never reset, so stop runs its steps at most once per
     * container. Listeners get preUndeploy first. Clients are suspended, the web apps
     * unregistered, the EJB module undeployed and the superclass stopped. Data-source locations
     * are then refreshed, the RMI context unregistered and listeners told postUndeploy.
     */
    public synchronized void stop(String s) {
        if (closed)
        {
            return;
        }
        closed = true;
        if (ApplicationServer.listeners != null) {
            for (int i = 0; i < ApplicationServer.listeners.length; i++)
            {
                ApplicationServer.listeners[i].preUndeploy((EnterpriseArchive) archive, this);
            }

        }
        try {
            if (clientConnections != null)
            {
                // The first Throwable from suspend2 ends the loop and is logged. clientConnections
                // is set to null whether or not every client was suspended.
                for (Iterator iterator1 = clientConnections.values().iterator(); iterator1.hasNext(); ((ClientApplication) iterator1.next()).suspend2()) ;
            }
        } catch (Throwable throwable) {
            log("Error closing applications", throwable);
        }
        clientConnections = null;
        WebSiteManager websitemanager = server.getWebSiteManager();
        if (websitemanager != null)
        {
            // Web apps are unregistered by application name, with a null web-app name.
            websitemanager.unregisterWebApp(new WebAppRef(name, null));
        }
        if (ejbModule != null)
        {
            ejbModule.undeploy();
        }
        super.stop(s);
        // Every configured location of each data source is passed to refreshResource. An
        // InstantiationException ends the loop without a message.
        if (archive != null) {
            try {
                List list = archive.getEjbModules();
                for (int j = 0; j < list.size(); j++) {
                    // The elements of getEjbModules are read as DataSourceConfig, as in
                    // bindDataSources.
                    DataSourceConfig datasourceconfig = (DataSourceConfig) list.get(j);
                    if (datasourceconfig.getEjbLocation() != null)
                    {
                        refreshResource(datasourceconfig.getEjbLocation());
                    }
                    if (datasourceconfig.getXaLocation() != null)
                    {
                        refreshResource(datasourceconfig.getXaLocation());
                    }
                    if (datasourceconfig.getPooledLocation() != null)
                    {
                        refreshResource(datasourceconfig.getPooledLocation());
                    }
                    if (datasourceconfig.getLocation() != null)
                    {
                        refreshResource(datasourceconfig.getLocation());
                    }
                }

            } catch (InstantiationException instantiationexception) {
            }
        }
        // The RMI context is unregistered only after the data-source locations have been
        // refreshed.
        if (namingContext.rmiContext != null)
        {
            namingContext.rmiContext.unregister();
        }
        if (ApplicationServer.listeners != null) {
            for (int k = 0; k < ApplicationServer.listeners.length; k++)
            {
                ApplicationServer.listeners[k].postUndeploy((EnterpriseArchive) archive, this);
            }

        }
    }

    /**
     * This does not unbind. A LoggerInitializer found at name gets this container's logger again, a
     * Refreshable is refreshed, and a missing name is ignored.
     */
    protected void refreshResource(String name) {
        try {
            Object resource = getNamingContext().lookup(name);
            if (resource instanceof LoggerInitializer)
            {
                ((LoggerInitializer) resource).initLogger(logger);
            } else
            if (resource instanceof Refreshable)
            {
                ((Refreshable) resource).refresh();
            }
        } catch (NamingException namingexception) {
        }
    }

    public ApplicationInfo getArchive() {
        return archive;
    }

    /**
     * Creates one data source from its config and wires it according to its type. It then sets log
     * writer, login timeout and bean properties, schedules the instance when it is Runnable, and
     * binds it at its location. The location is recorded so that the next bindDataSources call
     * unbinds it. A missing class name or location fails before anything is created.
     */
    public void bindDataSource(DataSourceConfig datasourceconfig, PrintWriter printwriter)
            throws InstantiationException {
        if (datasourceconfig.getClassName() == null) {
            throw new InstantiationException((new StringBuffer()).append("No class specified for ").append(datasourceconfig.getName6()).toString());
        }
        String location = datasourceconfig.getLocation();
        if (location == null) {
            throw new InstantiationException((new StringBuffer()).append("No location specified for ").append(datasourceconfig.getName6()).toString());
        }
        Object instance = null;
        // An alias is not instantiated. The object already bound at source-location is rebound
        // under location, and the method returns before log writer, properties, scheduling and
        // recording. An alias therefore stays bound when bindDataSources runs again.
        if (datasourceconfig.getClassName().equals("com.dorbevel.sql.AliasDataSource")) {
            String sourceLocation = datasourceconfig.getSourceLocation();
            if (sourceLocation == null) {
                throw new InstantiationException((new StringBuffer()).append("source attribute missing for data-source ").append(datasourceconfig.getLocation()).toString());
            }
            try {
                Object source = getNamingContext().lookup(sourceLocation);
                getNamingContext().rebind(datasourceconfig.getLocation(), source);
            } catch (NameNotFoundException namenotfoundexception) {
                throw new InstantiationException((new StringBuffer()).append("No DataSource found at ").append(datasourceconfig.getSourceLocation()).append(" for DataSource ").append(datasourceconfig.getLocation()).toString());
            } catch (NamingException namingexception) {
                throw new InstantiationException((new StringBuffer()).append("Naming-error binding DataSource ").append(datasourceconfig.getLocation()).append(": ").append(namingexception.getMessage()).toString());
            }
            return;
        }
        // The class is loaded through the application loader, so jars in the application and its
        // connectors can supply data sources and drivers.
        try {
            instance = Class.forName(datasourceconfig.getClassName(), true, getApplicationClassLoader()).newInstance();
        } catch (InstantiationException instantiationexception) {
            throw new InstantiationException((new StringBuffer()).append("Unable to initialize DataSource of type ").append(datasourceconfig.getClassName()).toString());
        } catch (IllegalAccessException illegalaccessexception) {
            throw new InstantiationException((new StringBuffer()).append("Unable to initialize DataSource of type ").append(datasourceconfig.getClassName()).append(" (not a public class)").toString());
        } catch (ClassNotFoundException classnotfoundexception) {
            throw new InstantiationException((new StringBuffer()).append("Unable to find DataSource of type ").append(datasourceconfig.getClassName()).toString());
        }
        boolean skipBeanProperties = false;
        // Types are checked in this order: XADataSource, then ConnectionPoolDataSource, then
        // DataSource. A class implementing several is handled by the first match. A class
        // implementing none fails with "Unknown DataSource type".
        if (instance instanceof XADataSource)
        {
            if (instance instanceof DriverManagerXADataSource) {
                DriverManagerXADataSource driverManagerXADataSource = (DriverManagerXADataSource) instance;
                String sourceLocation = datasourceconfig.getSourceLocation();
                if (sourceLocation == null) {
                    throw new InstantiationException((new StringBuffer()).append("No sourceLocation specified for ").append(datasourceconfig.getName6()).toString());
                }
                try {
                    // The driver-manager XA source needs a DataSource at sourceLocation and builds
                    // its pools from it. Limits are passed on only when positive: max 0 and min 5
                    // call just setMinConnections(5), and the source's own default maximum stays.
                    Object source = namingContext.lookup(sourceLocation);
                    if (source instanceof DataSource)
                    {
                        driverManagerXADataSource.initPools((DataSource) source, datasourceconfig, namingContext, printwriter);
                    } else
                    {
                        throw new InstantiationException((new StringBuffer()).append("Object at '").append(sourceLocation).append("' was not a DataSource").toString());
                    }
                } catch (NamingException namingexception2) {
                    throw new InstantiationException(namingexception2.getMessage());
                }
                if (datasourceconfig.getMaxConnections() > 0)
                {
                    driverManagerXADataSource.setMaxConnections(datasourceconfig.getMaxConnections());
                }
                if (datasourceconfig.getMinConnections() > 0)
                {
                    driverManagerXADataSource.setMinConnections(datasourceconfig.getMinConnections());
                }
                if (datasourceconfig.getMaxInactivityTimeout() > 0)
                {
                    driverManagerXADataSource.setTimeout(datasourceconfig.getMaxInactivityTimeout());
                }
            } else if (datasourceconfig.getClassName().equals("oracle.jdbc.xa.client.OracleXADataSource")) {
            }
        } else if (instance instanceof ConnectionPoolDataSource) {
            if (instance instanceof DriverManagerConnectionPoolDataSource) {
                DriverManagerConnectionPoolDataSource driverManagerConnectionPoolDataSource = (DriverManagerConnectionPoolDataSource) instance;
                String sourceLocation = datasourceconfig.getSourceLocation();
                if (sourceLocation == null) {
                    throw new InstantiationException((new StringBuffer()).append("No source-location specified for ").append(datasourceconfig.getName6()).toString());
                }
                try {
                    // The driver-manager pool source wraps the DataSource found at
                    // source-location. Any other object there fails.
                    Object source = namingContext.lookup(sourceLocation);
                    if (source instanceof DataSource)
                    {
                        driverManagerConnectionPoolDataSource.setDataSource((DataSource) source);
                    } else
                    {
                        throw new InstantiationException((new StringBuffer()).append("source-location for connection-pool datasource (").append(sourceLocation).append(") did not contain a javax.sql.DataSource").toString());
                    }
                } catch (NamingException namingexception4) {
                    throw new InstantiationException(namingexception4.getMessage());
                }
            } else if (datasourceconfig.getClassName().equals("oracle.jdbc.pool.OracleConnectionPoolDataSource")) {
            }
        } else if (instance instanceof DataSource)
        {
            // A CMT data source needs an XADataSource at xa-source-location. Its optional
            // source-location is used as the non-transactional source only when it holds a
            // ConnectionPoolDataSource, and other types there are skipped.
            if (instance instanceof OrionCMTDataSource) {
                OrionCMTDataSource orioncmtdatasource = (OrionCMTDataSource) instance;
                orioncmtdatasource.setLocation(datasourceconfig.getLocation());
                String xaSourceLocation = datasourceconfig.getXaSourceLocation();
                if (xaSourceLocation == null) {
                    throw new InstantiationException((new StringBuffer()).append("No xa-source-location specified for ").append(datasourceconfig.getName6()).toString());
                }
                try {
                    orioncmtdatasource.setXADataSource((XADataSource) namingContext.lookup(xaSourceLocation));
                } catch (NamingException namingexception3) {
                    throw new InstantiationException(namingexception3.getMessage());
                } catch (ClassCastException classcastexception) {
                    throw new InstantiationException((new StringBuffer()).append(datasourceconfig.getSourceLocation()).append(" did not contain an XADataSource as specified by xa-source-location in ").append(datasourceconfig.getLocation()).append(" (contained a ").append(classcastexception.getMessage()).append(')').toString());
                }
                if (datasourceconfig.getSourceLocation() != null) {
                    try {
                        Object nonTxSource = namingContext.lookup(datasourceconfig.getSourceLocation());
                        if (nonTxSource instanceof ConnectionPoolDataSource)
                        {
                            orioncmtdatasource.initNonTXSource((ConnectionPoolDataSource) nonTxSource, datasourceconfig, namingContext, printwriter);
                        }
                    } catch (NamingException namingexception5) {
                        throw new InstantiationException((new StringBuffer()).append("Error finding source at specified source-location for ").append(datasourceconfig.getName6()).toString());
                    }
                }
                if (datasourceconfig.getAlivePollQuery() != null)
                {
                    orioncmtdatasource.setAlivePollQuery(datasourceconfig.getAlivePollQuery());
                }
                // The password is set only together with a username.
                if (datasourceconfig.getUsername() != null) {
                    orioncmtdatasource.setUsername(datasourceconfig.getUsername());
                    orioncmtdatasource.setPassword(datasourceconfig.getPassword());
                }
                // maxConnections and the inactivity timeout are passed even when 0. The wait
                // timeout is passed only when it differs from 60000, and staleness only when
                // positive.
                orioncmtdatasource.setMaxConnections(datasourceconfig.getMaxConnections());
                if (datasourceconfig.getMinConnections() > 0)
                {
                    orioncmtdatasource.setMinConnections(datasourceconfig.getMinConnections());
                }
                orioncmtdatasource.setTimeout(datasourceconfig.getMaxInactivityTimeout());
                if (datasourceconfig.getWaitTimeout() != 60000L)
                {
                    orioncmtdatasource.setWaitTimeout(datasourceconfig.getWaitTimeout());
                }
                if (datasourceconfig.getStaleness() > 0)
                {
                    orioncmtdatasource.setStaleness(datasourceconfig.getStaleness());
                }
                // The first CMT source becomes the default and a later one marked default replaces
                // it, so the last one marked default wins. Example: A unmarked, B default, C
                // default ends with C.
                if (cmtDataSource == null || datasourceconfig.isDefault()) {
                    cmtDataSourceConfig = datasourceconfig;
                    cmtDataSource = (OrionCMTDataSource) instance;
                }
            } else if (instance instanceof OrionPooledDataSource) {
                ((OrionPooledDataSource) instance).configure(datasourceconfig, namingContext, printwriter);
            } else if (instance instanceof DriverManagerDataSource) {
                // A driver-manager source requires a JDBC URL. The log writer is set only when
                // verbose output is on. A driver that fails to load is only printed, so binding
                // goes on without it.
                DriverManagerDataSource driverManagerDataSource = (DriverManagerDataSource) instance;
                driverManagerDataSource.setLocation(datasourceconfig.getLocation());
                String url = datasourceconfig.getUrl();
                if (printwriter != null)
                {
                    driverManagerDataSource.setLogWriter(printwriter);
                }
                driverManagerDataSource.setLogin(datasourceconfig.getUsername(), datasourceconfig.getPassword());
                String driver = datasourceconfig.getConnectionDriver();
                if (url == null) {
                    throw new InstantiationException((new StringBuffer()).append("No JDBC URL specified for ").append(datasourceconfig.getName6()).toString());
                }
                driverManagerDataSource.setURL(url);
                if (driver != null) {
                    try {
                        driverManagerDataSource.loadDriver(driver, getApplicationClassLoader());
                    } catch (InstantiationException instantiationexception1) {
                        System.err.println((new StringBuffer()).append("Error initializing data-source '").append(datasourceconfig.getLocation()).append("': ").append(instantiationexception1.getMessage()).toString());
                    }
                }
                if (datasourceconfig.getRemoteConnectionDriver() != null)
                {
                    driverManagerDataSource.setRemoteDriverName(datasourceconfig.getRemoteConnectionDriver());
                }
                if (datasourceconfig.getRemoteURL() != null)
                {
                    driverManagerDataSource.setRemoteURL(datasourceconfig.getRemoteURL());
                }
            }
            // The same default rule covers every DataSource branch, including CMT sources, so a
            // CMT source can be both the CMT default and the plain default.
            if (dataSource == null || datasourceconfig.isDefault()) {
                dataSourceConfig = datasourceconfig;
                dataSource = (DataSource) instance;
            }
        } else
        {
            throw new InstantiationException((new StringBuffer()).append("Unknown DataSource type: ").append(datasourceconfig.getClassName()).toString());
        }
        try {
            // The log writer and a positive login timeout are applied only when datasource.verbose
            // supplied a writer. An SQLException here is ignored, and binding continues.
            if (printwriter != null)
            {
                if (instance instanceof DataSource)
                {
                    ((DataSource) instance).setLogWriter(printwriter);
                    if (datasourceconfig.getLoginTimeout() > 0)
                    {
                        ((DataSource) instance).setLoginTimeout(datasourceconfig.getLoginTimeout());
                    }
                } else
                if (instance instanceof ConnectionPoolDataSource)
                {
                    ((ConnectionPoolDataSource) instance).setLogWriter(printwriter);
                    if (datasourceconfig.getLoginTimeout() > 0)
                    {
                        ((ConnectionPoolDataSource) instance).setLoginTimeout(datasourceconfig.getLoginTimeout());
                    }
                } else
                if (instance instanceof XADataSource)
                {
                    ((XADataSource) instance).setLogWriter(printwriter);
                    if (datasourceconfig.getLoginTimeout() > 0)
                    {
                        ((XADataSource) instance).setLoginTimeout(datasourceconfig.getLoginTimeout());
                    }
                }
            }
        } catch (SQLException sqlexception) {
        }
        // Bean properties are set by introspection, and several are set under two names: port and
        // portNumber, url and URL, user and userName. Entries from getProperties come last, so
        // they override the fixed ones when a name repeats. Introspection failures become
        // InstantiationException.
        if (!skipBeanProperties)
        {
            try {
                if (datasourceconfig.getHost() != null)
                {
                    ValueUtils.setBeanProperty(instance, "host", datasourceconfig.getHost(), true, true);
                }
                if (datasourceconfig.getPort() > 0) {
                    ValueUtils.setBeanProperty(instance, "port", String.valueOf(datasourceconfig.getPort()), true, true);
                    ValueUtils.setBeanProperty(instance, "portNumber", String.valueOf(datasourceconfig.getPort()), true, true);
                }
                if (datasourceconfig.getUrl() != null) {
                    ValueUtils.setBeanProperty(instance, "url", datasourceconfig.getUrl(), true, true);
                    ValueUtils.setBeanProperty(instance, "URL", datasourceconfig.getUrl(), true, true);
                }
                if (datasourceconfig.getDeploymentName() != null) {
                    ValueUtils.setBeanProperty(instance, "dataSourceName", datasourceconfig.getDeploymentName(), true, true);
                }
                if (datasourceconfig.getDescription() != null)
                {
                    ValueUtils.setBeanProperty(instance, "description", datasourceconfig.getDescription(), true, true);
                }
                if (datasourceconfig.getUsername() != null) {
                    ValueUtils.setBeanProperty(instance, "user", datasourceconfig.getUsername(), true, true);
                    ValueUtils.setBeanProperty(instance, "userName", datasourceconfig.getUsername(), true, true);
                }
                if (datasourceconfig.getPassword() != null)
                {
                    ValueUtils.setBeanProperty(instance, "password", datasourceconfig.getPassword(), true, true);
                }
                if (datasourceconfig.getProperties() != null) {
                    for (Iterator iterator = datasourceconfig.getProperties().entrySet().iterator(); iterator.hasNext(); )
                    {
                        Map.Entry entry = (Map.Entry) iterator.next();
                        ValueUtils.setBeanProperty(instance, entry.getKey().toString(), entry.getValue().toString(), true, true);
                    }

                }
            } catch (InvocationTargetException invocationtargetexception) {
                throw new InstantiationException((new StringBuffer()).append("Error introspecting datasource of type ").append(datasourceconfig.getClassName()).append(", error setting property:").append(invocationtargetexception).toString());
            } catch (IllegalAccessException illegalaccessexception1) {
                throw new InstantiationException((new StringBuffer()).append("Error introspecting datasource of type ").append(datasourceconfig.getClassName()).append(": ").append(illegalaccessexception1).toString());
            } catch (IntrospectionException introspectionexception) {
                throw new InstantiationException((new StringBuffer()).append("Error introspecting datasource of type ").append(datasourceconfig.getClassName()).toString());
            }
        }
        try {
            // A Runnable data source is added to the server's task manager before it is bound.
            // bindDataSources removes it again on the next deploy.
            if (instance instanceof Runnable)
            {
                server.getTaskManager().addTask((Runnable) instance);
            }
            // A name that is already taken gives a message naming the occupant, or "another
            // object" if it cannot be read. When there is no description, the message describes
            // the source by URL, or else by class name.
            namingContext.rebindName(location, instance, 0);
            if (boundDataSourceNames == null) {
                boundDataSourceNames = new ArrayList();
            }
            // Only names that bound successfully are recorded for later unbinding.
            boundDataSourceNames.add(location);
        } catch (NameAlreadyBoundException namealreadyboundexception) {
            String description = datasourceconfig.getDescription();
            if (description == null) {
                description = datasourceconfig.getUrl();
                if (description == null)
                {
                    description = datasourceconfig.getClassName();
                }
            }
            Object occupant;
            try {
                occupant = namingContext.lookup(datasourceconfig.getLocation());
            } catch (Throwable throwable) {
                occupant = "another object";
            }
            throw new InstantiationException((new StringBuffer()).append("Unable to bind DataSource ").append(datasourceconfig.getName6()).append(" (").append(description).append(") to ").append(datasourceconfig.getLocation()).append(": name already taken by ").append(occupant).toString());
        } catch (NamingException namingexception1) {
            throw new InstantiationException((new StringBuffer()).append("Unable to bind DataSource ").append(datasourceconfig.getName6()).append(" to ").append(datasourceconfig.getLocation()).toString());
        }
    }

    /**
     * The first data source set along the parent chain is returned, and null when no application
     * has one.
     */
    public DataSource getDataSource() {
        if (dataSource != null) {
            return dataSource;
        }
        if (parent != null) {
            return parent.getDataSource();
        } else {
            return null;
        }
    }

    public DataSourceConfig getCmtDataSourceConfig() {
        if (cmtDataSourceConfig != null) {
            return cmtDataSourceConfig;
        }
        if (parent != null) {
            return parent.getCmtDataSourceConfig();
        } else {
            return null;
        }
    }

    public DataSourceConfig getDataSourceConfig() {
        if (dataSourceConfig != null) {
            return dataSourceConfig;
        }
        if (parent != null) {
            return parent.getDataSourceConfig();
        } else {
            return null;
        }
    }

    /**
     * First unbinds every name the previous call bound, removing Runnable objects from the task
     * manager. It then binds each config in list order. A failure stops at that config and leaves
     * the earlier ones bound. The defaults kept in dataSource and cmtDataSource are not reset
     * here.
     */
    public void bindDataSources(List list)
            throws InstantiationException {
        dataSourceConfigs = list;
        PrintWriter printwriter = null;
        // The datasource.verbose system property turns on a log writer to standard output for
        // every source bound in this pass.
        if (SystemProperties.getBooleanProperty("datasource.verbose", false))
        {
            printwriter = new PrintWriter(System.out, true);
        }
        if (boundDataSourceNames != null) {
            for (Iterator iterator1 = boundDataSourceNames.iterator(); iterator1.hasNext(); ) {
                try {
                    String name = (String) iterator1.next();
                    Object resource = namingContext.lookup(name);
                    if (resource instanceof Runnable)
                    {
                        server.getTaskManager().removeTask((Runnable) resource);
                    }
                    namingContext.unbind(name);
                } catch (NamingException namingexception) {
                }
                // A name is removed from the list even when unbinding failed, so it is never
                // retried.
                iterator1.remove();
            }

        }
        DataSourceConfig datasourceconfig;
        // bindDataSource runs in the update clause, after each config is read.
        for (Iterator iterator = list.iterator(); iterator.hasNext(); bindDataSource(datasourceconfig, printwriter))
        {
            datasourceconfig = (DataSourceConfig) iterator.next();
        }

    }

    public ApplicationContainer getParent() {
        return parent;
    }

    public void bindMailSessions(List list)
            throws InstantiationException {
        // Every previously bound mail-session location is unbound first, and naming errors there
        // are ignored.
        if (mailSessions != null && !mailSessions.isEmpty())
        {
            for (int i = 0; i < mailSessions.size(); i++)
            {
                try {
                    String location = ((MailSessionInfo) mailSessions.get(i)).getLocation();
                    if (location != null)
                    {
                        getNamingContext().unbind(location);
                    }
                } catch (NamingException namingexception) {
                }
            }

        }
        // The new list replaces the old one before binding. If binding stops at a NamingException,
        // the locations bound before it stay bound, and the next call unbinds them again.
        mailSessions = list;
        if (mailSessions != null && !mailSessions.isEmpty()) {
            try {
                for (int j = 0; j < mailSessions.size(); j++) {
                    MailSessionInfo mailsessioninfo = (MailSessionInfo) mailSessions.get(j);
                    if (mailsessioninfo.getLocation() != null)
                    {
                        namingContext.rebindName(mailsessioninfo.getLocation(), mailsessioninfo.createSession(), 0);
                    }
                }

            } catch (NamingException namingexception1) {
                throw new InstantiationException((new StringBuffer()).append("Error binding mail-sessions: ").append(namingexception1.getMessage()).toString());
            }
        }
    }

    public EjbApplicationModule getLoader() {
        return ejbModule;
    }

    /**
     * Copies the whole archive into a MapContext, reloads its configuration, and packs web modules
     * as .war and libraries and client modules as .jar. It stores the configuration and deployment
     * data into that copy, then writes it out as one in-memory archive and returns the bytes. Any
     * failure becomes RuntimeException.
     */
    public byte[] exportArchive() {
        try {
            MapContext mapcontext = new MapContext();
            ContextUtils.copyContents(archive.getContext(), mapcontext);
            EnterpriseArchive enterprisearchive = new EnterpriseArchive(getName2(), null, mapcontext, null, false);
            enterprisearchive.loadConfig();
            rebindArchiveEntries(enterprisearchive.getWebModules(), mapcontext, ".war");
            rebindArchiveEntries(enterprisearchive.getLibraries(), mapcontext, ".jar");
            rebindArchiveEntries(enterprisearchive.getResources(), mapcontext, ".jar");
            enterprisearchive.store();
            enterprisearchive.saveDeployment();
            MemoryArchiveContext memoryarchivecontext = new MemoryArchiveContext(new byte[0], false);
            ContextUtils.copyContents(mapcontext, memoryarchivecontext);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            memoryarchivecontext.writeArchive(bytearrayoutputstream);
            return bytearrayoutputstream.toByteArray();
        } catch (NamingException namingexception) {
            throw new RuntimeException((new StringBuffer()).append("Error creating archive: ").append(namingexception.getMessage()).toString());
        } catch (IOException ioexception) {
            throw new RuntimeException((new StringBuffer()).append("IO Error creating archive: ").append(ioexception.getMessage()).toString());
        } catch (InstantiationException instantiationexception) {
            throw new RuntimeException((new StringBuffer()).append("Error creating archive: ").append(instantiationexception.getMessage()).toString());
        }
    }

    /**
     * Replaces each module directory in context with a packed byte-array entry and renames the
     * module path to end in extension: "web" becomes "web.war". Paths already ending in extension keep their name,
     * and entries that are already packed are left alone.
     */
    protected static void rebindArchiveEntries(Collection collection, Context context, String extension)
            throws NamingException, IOException {
        for (Iterator iterator1 = collection.iterator(); iterator1.hasNext(); ) {
            ModuleEntry moduleentry = (ModuleEntry) iterator1.next();
            // Only module paths bound to a Context are packed. An entry already bound as bytes is
            // not a Context, so it is left alone.
            if (context.lookup(moduleentry.getPath()) instanceof Context) {
                MemoryArchiveContext memoryarchivecontext = new MemoryArchiveContext(new byte[0], false);
                ContextUtils.copyContents((Context) context.lookup(moduleentry.getPath()), memoryarchivecontext);
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                memoryarchivecontext.writeArchive(bytearrayoutputstream);
                // The directory is unbound before the packed bytes are rebound, so the old
                // directory name disappears when the path gains the extension.
                context.unbind(moduleentry.getPath());
                if (!moduleentry.getPath().endsWith(extension)) {
                    moduleentry.setPath((new StringBuffer()).append(moduleentry.getPath()).append(extension).toString());
                }
                context.rebind(moduleentry.getPath(), bytearrayoutputstream.toByteArray());
            }
        }
    }

    public synchronized void clearCache() {
        cache.clear();
    }

    /**
     * Finds the database schema for the data source at location. It follows xa-source-location, else
     * source-location, until it reaches a config with a schema path, and names unknown here go to
     * the parent. If the chain ends without a schema path, the schema comes from the connection
     * container of the original name and is created on first use.
     */
    public DatabaseSchema getDatabaseSchema(String location)
            throws InstantiationException {
        // A null location means the default CMT data source, which may come from a parent. Without
        // one, the chain below is skipped and the connection container is looked up with a null
        // location.
        if (location == null && getCmtDataSourceConfig() != null && getCmtDataSourceConfig().getLocation() != null)
        {
            return getDatabaseSchema(getCmtDataSourceConfig().getLocation());
        }
        String firstLocation;
        firstLocation = location;
        // Example: "jdbc/ejb" with xa-source-location "jdbc/xa", whose source-location "jdbc/pool"
        // has a schema path, returns that schema. Only the first name is kept in firstLocation.
        while (location != null) {
            DataSourceConfig datasourceconfig = archive.getDataSource(location);
            if (datasourceconfig == null)
            {
                if (parent != null)
                {
                    return parent.getDatabaseSchema(location);
                }
                throw new InstantiationException((new StringBuffer()).append("No DataSource found at ").append(location).toString());
            }
            if (datasourceconfig.getSchemaPath() != null)
            {
                return getArchive().getDatabaseSchema(datasourceconfig.getSchemaPath());
            }
            if (datasourceconfig.getXaSourceLocation() != null)
            {
                location = datasourceconfig.getXaSourceLocation();
            } else
            {
                location = datasourceconfig.getSourceLocation();
            }
        }
        try
        {
            // Only the first name from the chain is used here. RemoteException or SQLException
            // falls back to one default schema shared by every container. An
            // InstantiationException is passed on.
            DataSourceConnectionContainer datasourceconnectioncontainer = getDataSourceContainer(firstLocation, -7);
            if (datasourceconnectioncontainer.getSchema() == null) {
                datasourceconnectioncontainer.setSchema(new DatabaseSchema(datasourceconnectioncontainer, firstLocation));
            }
            return datasourceconnectioncontainer.getSchema();
        } catch (RemoteException remoteexception) {
        } catch (SQLException sqlexception) {
        }
        if (defaultSchema == null)
        {
            defaultSchema = new DatabaseSchema("Default");
        }
        return defaultSchema;
    }

    /**
     * Returns the connection container for the CMT data source at location with size maxConnections, creating and
     * caching it on first use. A null location means the default CMT data source, searched up the parent
     * chain.
     */
    public synchronized DataSourceConnectionContainer getDataSourceContainer(String location, int maxConnections)
            throws InstantiationException {
        String cmtLocation;
        cmtLocation = location;
        if (cmtLocation == null)
        {
            if (getCmtDataSourceConfig() == null)
            {
                if (parent != null)
                {
                    return parent.getDataSourceContainer(location, maxConnections);
                } else
                {
                    throw new InstantiationException("No default cmt-datasource and no source specified");
                }
            }
            cmtLocation = getCmtDataSourceConfig().getLocation();
        }
        // An application without data-source configs hands every request to its parent unchanged,
        // including a null location.
        if (archive.getEjbModules().isEmpty() && parent != null)
        {
            return parent.getDataSourceContainer(location, maxConnections);
        }
        if (containers == null) {
            containers = new ArrayList();
        }
        DataSourceConnectionContainer datasourceconnectioncontainer;
        for (Iterator iterator = containers.iterator(); iterator.hasNext(); ) {
            datasourceconnectioncontainer = (DataSourceConnectionContainer) iterator.next();
            // -7 matches a container of any size
            if (datasourceconnectioncontainer.getName().equals(cmtLocation) && (maxConnections == -7 || datasourceconnectioncontainer.getMaxConnections() == maxConnections))
            {
                return datasourceconnectioncontainer;
            }
        }
        Object source;
        try
        {
            // An XADataSource found at the location is wrapped in a new CMT data source. Any other
            // non-CMT object is rejected. The new container is cached in containers.
            source = namingContext.lookup(cmtLocation);
            if (source instanceof XADataSource)
            {
                OrionCMTDataSource orioncmtdatasource = new OrionCMTDataSource();
                orioncmtdatasource.setXADataSource((XADataSource) source);
                source = orioncmtdatasource;
            }
            if (!(source instanceof OrionCMTDataSource)) {
                throw new InstantiationException((new StringBuffer()).append(cmtLocation).append(" did not contain a cmt-dataSource/ejb-datasource").toString());
            }
            datasourceconnectioncontainer = new DataSourceConnectionContainer(getServer(), cmtLocation, maxConnections, (OrionCMTDataSource) source, server.logger);
            containers.add(datasourceconnectioncontainer);
        } catch (NameNotFoundException namenotfoundexception) {
            // A name not bound here is retried in the parent with the original location, which may
            // be null.
            if (parent != null)
            {
                return parent.getDataSourceContainer(location, maxConnections);
            }
            throw new InstantiationException((new StringBuffer()).append("Error looking up cmt-datasource at ").append(cmtLocation).append(" (name not found)").toString());
        } catch (NamingException namingexception) {
            throw new InstantiationException((new StringBuffer()).append("Error looking up cmt-datasource at ").append(cmtLocation).append(": ").append(namingexception.getMessage()).toString());
        }
        return datasourceconnectioncontainer;
    }

    /**
     * Trims the pool of every cached connection container. The null check runs before the lock is
     * taken.
     */
    public void deactivateContainers() {
        if (containers == null) {
            return;
        }
        synchronized (this) {
            for (Iterator iterator = containers.iterator(); iterator.hasNext(); ((DataSourceConnectionContainer) iterator.next()).trimPool(false)) ;
        }
    }

    public ApplicationContainer getApplication() {
        return this;
    }

    /**
     * An application is not a component, so there is no java:comp/env for it, and this always
     * throws.
     */
    public Context getEnvironmentContext()
            throws NamingException {
        throw new NamingException("Cannot lookup java:comp/env attributes, not in a valid component");
    }

    /**
     * Each descriptor reporting isUpdated is dropped together with its loading entry, whether that
     * entry is a placeholder or a finished context, and is unregistered from the web-site manager.
     * The next loadWebApp then rebuilds it. Locks are taken in this order: the descriptor map,
     * then this container.
     */
    public void clearUpdatedWebApps() {
        if (webAppDescriptors == null) {
            return;
        }
        synchronized (webAppDescriptors) {
            for (Iterator iterator1 = webAppDescriptors.entrySet().iterator(); iterator1.hasNext(); ) {
                Map.Entry entry = (Map.Entry) iterator1.next();
                if (((WebAppConfig) entry.getValue()).isUpdated())
                {
                    iterator1.remove();
                    synchronized (this) {
                        if (webAppLoading != null)
                        {
                            webAppLoading.remove(entry.getKey().toString());
                        }
                    }
                    if (server.getWebSiteManager() != null)
                    {
                        server.getWebSiteManager().unregisterWebApp(new WebAppRef(getName2(), entry.getKey().toString()));
                    }
                }
            }

        }
    }

    /**
     * Only descriptors are cleared. Finished contexts in webAppLoading stay and are still returned
     * by shared loads.
     */
    public void clearWebApps() {
        if (webAppDescriptors == null) {
            return;
        }
        synchronized (webAppDescriptors) {
            webAppDescriptors.clear();
        }
    }

    /**
     * Class caches are flushed only when the application loader is an ArchiveClassLoader.
     * ejbModule must exist, so reload needs a prior configure.
     */
    public void reload() {
        if (getApplicationClassLoader() instanceof ArchiveClassLoader)
        {
            ((ArchiveClassLoader) getApplicationClassLoader()).flushCaches();
        }
        ejbModule.startAll();
    }

    /**
     * Always throws InternalError. The Object return type lets a call stand where an expression is
     * needed.
     */
    public static Object fail(String message) {
        throw new InternalError(message);
    }

    /**
     * Removing a child only takes it out of the redeploy list in bindResources. The child itself
     * is not stopped.
     */
    public void removeChild(ApplicationContainer applicationcontainer) {
        if (children == null) {
            return;
        } else
        {
            children.remove(applicationcontainer);
            return;
        }
    }

    protected Class loadClass(String name)
            throws ClassNotFoundException {
        return Class.forName(name, true, getApplicationClassLoader());
    }

    /**
     * Maps an XA location to the ejb-location of the config that declares it, unless a CMT data
     * source is already bound at that name. Example: with xa-location jdbc/xa and ejb-location
     * jdbc/ejb, jdbc/xa resolves to jdbc/ejb. A name that is not bound goes to the parent. With no
     * configs at all the parent decides, and the root returns the name unchanged.
     */
    public String resolveJndiName(String name) {
        if (name == null)
        {
            return null;
        }
        if (dataSourceConfigs != null) {
            try {
                if (!(namingContext.lookup(name) instanceof OrionCMTDataSource))
                {
                    DataSourceConfig datasourceconfig;
                    for (Iterator iterator1 = dataSourceConfigs.iterator(); iterator1.hasNext(); ) {
                        datasourceconfig = (DataSourceConfig) iterator1.next();
                        if (datasourceconfig.getXaLocation() != null && datasourceconfig.getXaLocation().equals(name) && datasourceconfig.getEjbLocation() != null)
                        {
                            return datasourceconfig.getEjbLocation();
                        }
                    }

                }
            } catch (NamingException namingexception) {
                if (parent != null)
                {
                    return parent.resolveJndiName(name);
                } else
                {
                    return name;
                }
            }
            return name;
        }
        if (parent != null)
        {
            return parent.resolveJndiName(name);
        } else
        {
            return name;
        }
    }

    /**
     * Permissions come from the current system Policy for the code source.
     */
    public PermissionCollection getPermissions2(CodeSource codesource) {
        return Policy.getPolicy().getPermissions(codesource);
    }

    /**
     * A null URL gives a null domain. Otherwise the domain uses an unsigned code source for the
     * URL and the policy's permissions for it.
     */
    public ProtectionDomain createProtectionDomain(URL url) {
        if (url == null)
        {
            return null;
        }
        CodeSource codesource = new CodeSource(url, (Certificate[]) null);
        PermissionCollection permissioncollection = getPermissions2(codesource);
        return new ProtectionDomain(codesource, permissioncollection);
    }

    /**
     * Serves a jar of this application to a remote client. It returns null when path is neither a
     * client module nor reachable from one through Class-Path manifests, or when the entry is not
     * found. It returns data without bytes when the client's copy, timed clientTime, is current.
     */
    public RemoteData getJar(String path, long clientTime)
            throws IOException {
        boolean found = false;
        // A request counts as allowed at once only when path equals a client module's path
        // exactly.
        for (Iterator iterator1 = archive.getResources().iterator(); iterator1.hasNext(); ) {
            ClientModule clientmodule = (ClientModule) iterator1.next();
            if (clientmodule.getPath().equals(path))
            {
                found = true;
                break;
            }
        }

        Object data = null;
        long time = 0L;
        try {
            // Empty paths, absolute paths and any path containing ".." are rejected. Only naming
            // exceptions are caught below, so this IllegalArgumentException reaches the caller.
            if (path.length() == 0 || path.startsWith("/") || path.indexOf("..") >= 0 || path.startsWith(File.separator))
            {
                throw new IllegalArgumentException((new StringBuffer()).append("Illegal name: ").append(path).toString());
            }
            if (((EnterpriseArchive) archive).hasSeparateDeploymentContext())
            {
                try {
                    if (archive.getDeployContext() instanceof LongStore) {
                        time = ((LongStore) archive.getDeployContext()).getLongValue(baseName(path));
                        // Timestamps are compared in whole seconds: 12500 ms and 12999 ms both
                        // give 12, so the client's copy counts as current. clientTime must be positive
                        // here, so a client without a copy always gets data.
                        if (clientTime / 1000L == time / 1000L && clientTime > 0L)
                        {
                            return new RemoteData(null, clientTime);
                        }
                    }
                    // The deployed copy, found by base name, takes precedence over the entry in
                    // the archive. A naming failure leaves data null, and the archive is tried
                    // next.
                    data = archive.getDeployContext().lookup(baseName(path));
                } catch (NamingException namingexception) {
                } catch (InstantiationException instantiationexception) {
                    throw new IOException((new StringBuffer()).append("Error accessing deployment directory: ").append(instantiationexception.getMessage()).toString());
                }
            }
            // The archive is tried when the deploy context gave nothing. Its timestamp overwrites
            // time, so the returned time always belongs to the copy that was served.
            if (data == null)
            {
                if (archive.getContext() instanceof LongStore) {
                    time = ((LongStore) archive.getContext()).getLongValue(path);
                    if (clientTime / 1000L == time / 1000L && clientTime > 0L)
                    {
                        return new RemoteData(null, clientTime);
                    }
                }
                if (archive.getContext() != null)
                {
                    data = archive.getContext().lookup(path);
                }
            }
            // A path that is not a client module is allowed when an earlier scan recorded it in
            // jarPaths, or when a scan of each client module's Class-Path manifests finds it now.
            // Scan errors are ignored. The entry has already been read at this point.
            if (!found)
            {
                synchronized (this) {
                    if (jarPaths == null)
                    {
                        jarPaths = new ArrayList();
                    }
                    if (jarPaths.contains(path))
                    {
                        found = true;
                    } else
                    {
                        for (Iterator iterator2 = archive.getResources().iterator(); iterator2.hasNext() && !found; ) {
                            try {
                                found = findInJarClassPath(((ClientModule) iterator2.next()).getPath(), path, new ArrayList());
                            } catch (Throwable throwable) {
                            }
                        }

                    }
                }
            }
            // An allowed path that is a directory, or whose data is not a byte array, gives
            // IllegalArgumentException. An entry that does not exist gives null through the naming
            // exceptions below.
            if (found)
            {
                if (data instanceof byte[])
                {
                    return new RemoteData((byte[]) data, time);
                } else
                {
                    throw new IllegalArgumentException("Only jars are downloadable, not directories");
                }
            } else
            {
                return null;
            }
        } catch (NameNotFoundException namenotfoundexception)
        {
            return null;
        } catch (NamingException namingexception1)
        {
            return null;
        }
    }

    /**
     * Reports whether path is named in the Class-Path manifest attribute of jar jarPath, recording each
     * referenced path in jarPaths along the way. visited holds the jars already read in this search,
     * and each jar is read only once.
     */
    protected boolean findInJarClassPath(String jarPath, String path, List visited)
            throws NamingException, IOException {
        // jarPaths must already exist, as getJar creates it before calling.
        if (visited.contains(jarPath))
        {
            return false;
        }
        visited.add(jarPath);
        ContextEntry contextentry = new ContextEntry();
        // When no subcontext exists at jarPath, or the jar has no Class-Path attribute, the result
        // is false.
        contextentry.context = ContextUtils.lookupSubcontext(archive.getContext(), jarPath, true);
        if (contextentry.context != null)
        {
            String classPath = contextentry.getManifestAttribute(Attributes.Name.CLASS_PATH);
            if (classPath != null)
            {
                // Class-Path entries are split on commas, spaces, semicolons and colons.
                String entries[] = StringUtils.tokenize(classPath, ", ;:");
                for (int i = 0; i < entries.length; i++)
                {
                    // Relative entries are resolved against the referencing jar's directory: for jarPath
                    // "lib/a.jar", entry "b.jar" becomes "lib/b.jar". A slash only at index 0 adds
                    // no prefix.
                    if (jarPath.lastIndexOf('/') > 0)
                    {
                        entries[i] = jarPath.substring(0, jarPath.lastIndexOf('/') + 1).concat(entries[i]);
                    }
                    // Every referenced path is recorded, even when the search later succeeds or
                    // fails, so later getJar calls find it in the cache.
                    if (!jarPaths.contains(entries[i]))
                    {
                        jarPaths.add(entries[i]);
                    }
                    if (entries[i].equals(path)) {
                        return true;
                    }
                    if (findInJarClassPath(entries[i], path, visited)) {
                        return true;
                    }
                }

                return false;
            }
        }
        return false;
    }

    /**
     * Class bytes for remote clients come from the EJB module, which receives the client's time.
     */
    public RemoteData getClassData(String name, long time)
            throws IOException {
        return ejbModule.getRemoteClassData(name, time);
    }

    public ClassLoader getClassLoader() {
        return getApplicationClassLoader();
    }

    /**
     * Tags each "com.dorbevel" and "com.norradex" occurrence with the product name and, when
     * known, the build number.
     */
    public String replaceProductName(String text) {
        String build = ApplicationServer.getBuild();
        text = StringUtils.replaceString(text, "com.dorbevel", (new StringBuffer()).append("com.dorbevel[Orion/2.0.7").append(build != null ? (new StringBuffer()).append(" (build ").append(build).append(")").toString() : "").append("]").toString());
        text = StringUtils.replaceString(text, "com.norradex", (new StringBuffer()).append("com.norradex[Orion/2.0.7").append(build != null ? (new StringBuffer()).append(" (build ").append(build).append(")").toString() : "").append("]").toString());
        return text;
    }

    /**
     * Outside a server request with an application, the trace is printed plainly. Inside one, the
     * trace is captured, tagged by replaceProductName and passed through the request application's
     * resolvePagePath before printing.
     */
    public void printStackTrace(Throwable throwable, PrintWriter printwriter) {
        ThreadState threadstate = ThreadState.getCurrentState();
        if (threadstate.serverThread == null || threadstate.serverThread.sendQueue == null || threadstate.serverThread.sendQueue.request.application == null)
        {
            throwable.printStackTrace(printwriter);
            return;
        }
        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            PrintWriter printwriter1 = new PrintWriter(bytearrayoutputstream, true);
            throwable.printStackTrace(printwriter1);
            bytearrayoutputstream.close();
            String page = new String(bytearrayoutputstream.toByteArray());
            page = replaceProductName(page);
            printwriter.print(threadstate.serverThread.sendQueue.request.application.resolvePagePath(page, null));
            // Chained SQL errors are printed recursively: an SQLException A with next B prints A,
            // then "chained SQL error is; ", then B and B's own chain.
            if (throwable instanceof SQLException && ((SQLException) throwable).getNextException() != null)
            {
                printwriter.print("chained SQL error is; ");
                printStackTrace(((SQLException) throwable).getNextException(), printwriter);
            }
        } catch (IOException ioexception) {
            // Only an IOException from building the text is logged. Output already written stays
            // written.
            log("IO error writing stacktrace", ioexception);
        }
    }

    public long getLastDeployTime() {
        return lastDeployTime;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * This is the archive's own context, not the namingContext that holds this application's
     * bindings.
     */
    public Context getJndiContext() {
        return archive.getContext();
    }

    // strips any directory part, using both '/' and the platform separator
    public static String baseName(String path) {
        // "lib/x.jar" gives "x.jar". Where the platform separator is a backslash, "a\b.jar" gives
        // "b.jar".
        if (path.indexOf('/') >= 0) {
            path = path.substring(path.lastIndexOf('/') + 1);
        }
        if (path.indexOf(File.separatorChar) >= 0) {
            path = path.substring(path.lastIndexOf(File.separatorChar) + 1);
        }
        return path;
    }

    /**
     * Set by deploy and never reset here, so a stopped application still reports started.
     */
    public boolean isStarted() {
        boolean status = false;
        if (startTime != 0L)
            status = true;
        return status;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * The name is split at its first slash: "files/docs/a" asks provider "files" for "docs/a". A
     * name without a slash returns null. A missing provider, or a null resource, goes to the
     * parent, and the root throws NameNotFoundException.
     */
    public Object lookupResource(String name)
            throws NamingException, InstantiationException {
        int i = name.indexOf('/');
        if (i < 0) {
            return null;
        }
        String providerName = name.substring(0, i);
        ResourceProvider resourceprovider = findResourceProvider(providerName);
        if (resourceprovider != null) {
            String resourceName = name.substring(i + 1);
            Object resource = resourceprovider.getResource(resourceName);
            if (resource == null) {
                if (parent != null) {
                    return parent.lookupResource(name);
                } else {
                    throw new NameNotFoundException((new StringBuffer()).append("No resource named '").append(resourceName).append("' found in resource provider '").append(providerName).append('\'').toString());
                }
            } else {
                return resource;
            }
        } else if (parent != null) {
            return parent.lookupResource(name);
        } else {
            throw new NameNotFoundException((new StringBuffer()).append("No resource provider named '").append(providerName).append("' found in application '").append(getName2()).append('\'').toString());
        }
    }

    /**
     * Returns the first provider whose name equals the argument. Providers exist only after
     * initResourceProviders has succeeded.
     */
    public ResourceProvider findResourceProvider(String name) {
        if (resourceProviders == null) {
            return null;
        }
        for (int i = 0; i < resourceProviders.length; i++) {
            if (name.equals(resourceProviders[i].getName())) {
                return resourceProviders[i];
            }
        }

        return null;
    }

    /**
     * Lists the locations of resource adapters whose connection factory interface is factoryInterface or a
     * subtype, this application's first and then its ancestors'. When there are none anywhere it
     * returns Collections.EMPTY_LIST, which cannot be modified.
     */
    public List getConnectionManagers(Class factoryInterface) {
        List locations = null;
        if (connectorArchives != null) {
            ConnectorDeployment connectordeployment;
            for (Iterator iterator1 = connectorArchives.iterator(); iterator1.hasNext(); ) {
                connectordeployment = (ConnectorDeployment) iterator1.next();
                List list = connectordeployment.getManagers();
                Iterator iterator;
                for (iterator = list.iterator(); iterator.hasNext(); ) {
                    ApplicationConnectionManager applicationconnectionmanager = (ApplicationConnectionManager) iterator.next();
                    // Managers without a connection factory interface class are skipped. The
                    // location is resolved through each manager's resource adapter.
                    if (applicationconnectionmanager.getConnectionFactoryInterfaceClass() != null && factoryInterface.isAssignableFrom(applicationconnectionmanager.getConnectionFactoryInterfaceClass())) {
                        if (locations == null)
                        {
                            locations = new ArrayList();
                        }
                        locations.add(applicationconnectionmanager.getResourceAdapter().resolveLocation());
                    }
                }

            }

        }
        // With nothing found here, the parent's list is returned as it is, and the root returns
        // the shared empty list. With matches here, the parent's are appended after them.
        if (locations == null)
        {
            if (parent != null) {
                return parent.getConnectionManagers(factoryInterface);
            } else
            {
                return Collections.EMPTY_LIST;
            }
        }
        if (parent != null) {
            locations.addAll(parent.getConnectionManagers(factoryInterface));
        }
        return locations;
    }

    /**
     * Returns the live list itself, or an unmodifiable empty list before any connector was
     * deployed.
     */
    public List getConnectorArchives() {
        if (connectorArchives == null) {
            return Collections.EMPTY_LIST;
        } else {
            return connectorArchives;
        }
    }

    /**
     * With keepArray false, returns the component type of the named array class. A missing class
     * becomes NoClassDefFoundError.
     */
    static Class classForName(String name, boolean keepArray) {
        try {
            Class loaded = Class.forName(name);
            if (!keepArray)
            {
                loaded = loaded.getComponentType();
            }
            return loaded;
        } catch (ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    /**
     * Creates only the cache map that configure and clearCache clear.
     */
    private final void initMemoryLogger() {
        cache = new HashMap();
    }

    /**
     * Stored as it is. This class does not read it.
     */
    public void setVersion(int i) {
        version = i;
    }
    /**
     * Read once, when the class loads, from the share.classes system property; false by default.
     */
    public static final boolean SHARE_CLASSES = SystemProperties.getBooleanProperty("share.classes", false);
    /**
     * Shared by every container. getDatabaseSchema creates it the first time a connection
     * container cannot supply a schema.
     */
    private static DatabaseSchema defaultSchema;
    /**
     * bindResources compares it with 2 to decide whether the parent's user manager replaces the
     * archive's.
     */
    protected int mode;
    protected String name;
    /**
     * Null for the root application. Most lookups here fall back along this chain.
     */
    protected ApplicationContainer parent;
    /**
     * Replaced on each configure. Most methods assume it is set, so they need a prior configure.
     */
    public ApplicationInfo archive;
    protected ApplicationServer server;
    /**
     * Maps a web-app name to a plain placeholder while one caller builds it, or to the finished
     * WebAppContext. It is guarded by this container's monitor, and waiting callers are woken
     * through notifyAll.
     */
    protected Map webAppLoading;
    /**
     * Maps a web-app name to its cached descriptor. configure sets it to null, and clearWebApps
     * and clearUpdatedWebApps iterate and clear it while holding the map's own monitor.
     */
    protected volatile Map webAppDescriptors;
    /**
     * Created once by configure and reused across redeploys, even after being undeployed as stale.
     */
    protected EjbApplicationModule ejbModule;
    protected boolean closed;

    /**
     * Created once by setName2. Every data source, mail session and java:comp object this class
     * binds goes into it.
     */
    protected FlatNamingContext namingContext;
    /**
     * Cleared on every configure and by clearCache.
     */
    protected Map cache;
    /**
     * Caches connection containers by name and size. getDataSourceContainer and
     * deactivateContainers use it under this container's monitor.
     */
    protected List containers;
    /**
     * The default plain data source: the first one bound, or the last one marked default.
     */
    protected DataSource dataSource;
    protected DataSourceConfig dataSourceConfig;
    /**
     * The default CMT data source, chosen by the same first-or-last-default rule.
     */
    protected OrionCMTDataSource cmtDataSource;
    protected DataSourceConfig cmtDataSourceConfig;
    /**
     * Names bound by bindDataSource. The next bindDataSources call unbinds them.
     */
    protected List boundDataSourceNames;
    protected boolean enabled;
    public int version;
    /**
     * The mail-session list bound last. bindMailSessions unbinds its locations before binding a
     * new list.
     */
    protected List mailSessions;
    protected boolean initialized;
    /**
     * Maps a client module path to its running ClientApplication. It is set to null by stop and
     * cleared by stopClients.
     */
    protected Map clientConnections;
    protected List children;
    /**
     * The last list passed to bindDataSources. resolveJndiName consults it.
     */
    protected List dataSourceConfigs;
    /**
     * Base loader set by configure. It is null after a stale module is undeployed, and
     * getLibLoader falls back along the chain when it is null.
     */
    protected ClassLoader classLoader;
    private long lastDeployTime;
    private List connectorArchives;
    /**
     * Every path seen in a Class-Path manifest during getJar searches. It is read and extended
     * under this container's monitor.
     */
    private List jarPaths;
    /**
     * Set only when every provider in the configuration was created.
     */
    public ResourceProvider resourceProviders[];
    public Map resourceCache;
    /**
     * Cached initializer class for IIOP references, loaded on first use.
     */
    static Class orbInitializerClass;

}
