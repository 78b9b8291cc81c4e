/*
 * Holds the configuration of one deployed application: its modules grouped by kind, security
 * roles, data sources, libraries, resource providers and table-handling flags. The state is read
 * from two XML descriptors. parseMainNode handles the standard application descriptor and
 * handleUnknownTag handles the runtime descriptor; both feed addModule, the role list and
 * loadDataSources. writeApplicationXml and writeOrionElement write the same state back out. reset
 * creates the web, ejb and client module lists and restores defaults, and addModule calls it first
 * when those lists do not exist yet. Data-source and database-schema lookups fall back to the
 * parent config when nothing local matches, and every data-source edit is saved at once through
 * saveDataSources.
 */
package com.dorbevel;

import com.dorbevel.io.IOUtils;
import com.dorbevel.naming.file.ContentFileContext;
import com.dorbevel.naming.file.FileContext;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.DataSourceConfig;
import com.dorbevel.xml.XMLConfig;
import com.dorbevel.xml.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NamingException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class ApplicationConfig extends AbstractServerConfig implements
        ServerSettings2, NamedDescribable, JmsConfigSource, EntryListenable {
    private IconDescriptor icon;

    /**
     * Created empty by reset, so it is null after construction until reset runs, either directly
     * or through addModule.
     */
    private List ejbModules;

    private List webModules;

    private List clientModules;

    /**
     * Unlike the web, ejb and client lists, reset leaves this null; addModule creates it on the
     * first connector module.
     */
    private List connectorModules;

    /**
     * Created lazily by removeEntryListener, which appends to it; findSecurityRole and the writers
     * treat null as an empty set of roles.
     */
    private List securityRoles;

    /**
     * When false, loadDataSources only records the path, and preDeploy and initLogging skip their
     * own work.
     */
    private boolean parseEnabled;

    private AccessControlConfig namespaceAccess;

    /**
     * Set from a persistence tag. preDeploy defaults it to "persistence" and getDocumentUrl
     * defaults it to "./persistence/" when it is still null.
     */
    private String persistencePath;

    private boolean autoCreateTables;

    private boolean autoDeleteTables;

    private boolean autoAlterTables;

    protected List dataSources;

    /**
     * Resolved against the deployment URL. It is also the base for database-schema paths, and its
     * being null makes getService delegate to the parent.
     */
    protected String dataSourcesPath;

    /**
     * Holds raw path strings from library tags; getUrls expands each one into class-path URLs.
     */
    protected List libraries;

    /**
     * Maps a schema path to its parsed DatabaseSchema. Only successful loads are stored, so a
     * failed path is retried on every call.
     */
    protected Map schemaCache;

    protected boolean prependDeploymentName;

    protected String defaultDataSource;

    protected boolean treatZeroAsNull;

    protected List resourceProviders;

    /**
     * Defaults to true, and writeOrionElement omits the attribute when there is no parent and it
     * is still true.
     */
    protected boolean seeParentDataSources;

    /**
     * Children are tested in the order web, ejb, connector. A node with several of them therefore
     * gets the first match, and a node with none becomes a ClientModule.
     */
    public static AbstractNamedEntry createModule(Node node)
            throws InstantiationException {
        if (XMLUtils.findChild(node, "web") != null)
            return new WebModule(node);
        if (XMLUtils.findChild(node, "ejb") != null)
            return new EjbModule2(node);
        if (XMLUtils.findChild(node, "connector") != null)
            return new ConnectorModule(node);
        return new ClientModule(node);
    }

    /**
     * Wraps the IOException so that callers deal only with InstantiationException; only the
     * message is kept, not the cause.
     */
    protected void prepareDeployment() throws InstantiationException {
        try {
            checkPreviousDeployment();
        } catch (IOException e) {
            throw new InstantiationException("IO Error: "
                    + e.getMessage());
        }
    }

    /**
     * Scans linearly with the module's equals and returns the first equal entry. A null list or no
     * match gives null, which addModule reads as a new module.
     */
    public static AbstractNamedEntry findEquivalentModule(
            AbstractNamedEntry module, List modules) {
        if (modules != null)
            for (int i = 0; i < modules.size(); ++i) {
                AbstractNamedEntry candidate = (AbstractNamedEntry) modules
                        .get(i);
                if (module.equals(candidate))
                    return candidate;
            }
        return null;
    }

    /**
     * The caller must ensure the parent is an ApplicationConfig, because the cast fails otherwise.
     * Six settings are inherited; seeParentDataSources and all lists are not.
     */
    protected void copyFromParent() {
        ApplicationConfig parentConfig = (ApplicationConfig) this.parent;
        this.autoCreateTables = parentConfig.autoCreateTables;
        this.autoDeleteTables = parentConfig.autoDeleteTables;
        this.autoAlterTables = parentConfig.autoAlterTables;
        this.prependDeploymentName = parentConfig.prependDeploymentName;
        this.defaultDataSource = parentConfig.defaultDataSource;
        this.treatZeroAsNull = parentConfig.treatZeroAsNull;
    }

    public String getDisplayName() {
        return this.defaultDataSource;
    }

    /**
     * Never returns null. When nothing is set, the shared immutable empty list is returned, so
     * callers must not add to it.
     */
    public List getDataSourceConfigs() {
        if (this.libraries == null)
            return Collections.EMPTY_LIST;
        return this.libraries;
    }

    public void setWebApps(List list) {
        this.libraries = list;
    }

    /**
     * Drops every data source that uses the given location in any role and then saves the list,
     * whether or not anything was removed.
     */
    public void loadFile(String location) throws IOException {
        if (this.dataSources != null)
            for (int i = 0; i < this.dataSources.size(); ++i) {
                DataSourceConfig config = (DataSourceConfig) this.dataSources
                        .get(i);
                // A pooled location counts only when hasPooledLocations is true. If the location
                // equals getPooledLocation but the config has no pooled locations, that clause
                // stays true and the entry is kept.
                if ((!location.equals(config.getLocation()))
                        && (!location.equals(config.getXaLocation()))
                        && (!location.equals(config.getEjbLocation()))
                        && ((!location.equals(config.getPooledLocation())) || (!config
                                .hasPooledLocations()))
                        && ((!location.equals(config.getPooledXaLocation())) || (!config
                                .hasPooledLocations())))
                    continue;
                // Stepping i back after the removal re-examines the element that shifted into this
                // slot. With [A, B] and A matching, i goes from 0 to -1, then back to 0 for B.
                this.dataSources.remove(i--);
            }
        saveDataSources();
    }

    /**
     * Two configs are equal only if their getName3 values match and the superclass equality also
     * holds.
     */
    public boolean equals(Object other) {
        if (!(other instanceof ApplicationConfig))
            return false;
        if (!((ApplicationConfig) other).getName3()
                .equals(getName3()))
            return false;
        return super.equals(other);
    }

    public boolean isReadOnly() {
        return this.autoDeleteTables;
    }

    public void setAutoDeleteTables(boolean autoDelete) {
        this.autoDeleteTables = autoDelete;
    }

    public boolean isSecure() {
        return this.seeParentDataSources;
    }

    public boolean isDeployed() {
        return this.autoCreateTables;
    }

    public void setAutoCreateTables(boolean autoCreate) {
        this.autoCreateTables = autoCreate;
    }

    /**
     * The path is stored before the parseEnabled check, so writeOrionElement still emits the
     * data-sources element when parsing is disabled.
     */
    public void loadDataSources(String path, boolean extractFromArchive)
            throws InstantiationException {
        if (path == null)
            throw new InstantiationException(
                    "Missing path attribute in <data-sources> tag");
        URL url = null;
        try {
            this.dataSourcesPath = path;
            if (!this.parseEnabled)
                return;
            // The path is relative to the deployment URL, not to the descriptor that named it.
            url = UrlUtil.resolveUrl(getDeploymentUrl(), path);
            try {
                DataSourcesConfig dataSourcesConfig = new DataSourcesConfig(
                        url);
                this.dataSources = dataSourcesConfig.getDataSources();
            } catch (InstantiationException e) {
                // The file may be missing on disk; copy it out of the archive and retry once
                if ((extractFromArchive)
                        && (getDeploymentContext() != getNamingContext())
                        && (getNamingContext() != null)) {
                    try {
                        // The bytes are looked up under the deployment directory name plus the
                        // path, for example "META-INF/data-sources.xml" for the path
                        // "data-sources.xml".
                        byte[] content = (byte[]) getNamingContext()
                                .lookup(
                                        getDeploymentDirName() + "/"
                                                + path);
                        // Extraction only works for file URLs. For any other protocol, control
                        // falls through to the parse error below.
                        if (url.getProtocol().equals("file")) {
                            IOUtils.writeFile(url.getFile(),
                                    content);
                            // Recursing with extractFromArchive set to false limits this to one
                            // extract-and-retry, so a file that still fails to parse raises the
                            // error instead of looping.
                            loadDataSources(path, false);
                            return;
                        }
                    } catch (NamingException namingException) {
                        throw new InstantiationException(
                                "Bad data-source path, '" + path + ": "
                                        + namingException.getMessage());
                    }
                }
                throw new InstantiationException(
                        "Error parsing data-sources config at " + url
                                + ": " + e.getMessage());
            }
        } catch (MalformedURLException e) {
            throw new InstantiationException("Invalid URL: " + path);
        } catch (SAXException e) {
            throw new InstantiationException("Error parsing " + path
                    + ": " + e.getMessage());
        } catch (IOException e) {
            // The URL appears in the message only if resolution succeeded before the read failed.
            throw new InstantiationException("Could not read datasource file"
                    + (url == null ? "" : " at " + url) + ": "
                    + path);
        }
    }

    public void setParseEnabled(boolean enabled) {
        this.parseEnabled = enabled;
    }

    public List getAliases() {
        if (this.resourceProviders == null)
            return Collections.EMPTY_LIST;
        return this.resourceProviders;
    }

    /**
     * Appends the role to the role list, creating the list on first use. Duplicate names are not
     * checked, and findSecurityRole returns the earliest entry.
     */
    public void removeEntryListener(SecurityRole role) {
        if (this.securityRoles == null)
            this.securityRoles = new ArrayList();
        this.securityRoles.add(role);
    }

    public String toString() {
        return getName3();
    }

    /**
     * reset runs first so that no state from an earlier load survives. store and refreshFileTimes
     * then run only after the root URL and naming context are in place.
     */
    public void initialize(URL url, Context context)
            throws IOException, InstantiationException {
        reset();
        setRootUrl(url);
        setNamingContext(context);
        store();
        refreshFileTimes();
    }

    public String getAssemblyDescriptorName() {
        return "META-INF/application.xml";
    }

    /**
     * Prefers the application's own naming context. A FileContext is turned back into a URL and
     * the path is resolved against it; any other context is asked for a subcontext, and a
     * NamingException leaves archiveContext null.
     */
    public ApplicationClientArchive loadApplication(String path,
            ClassLoader loader) throws InstantiationException,
            IOException {
        Object archiveContext = null;
        Context namingContext = getNamingContext();
        if (namingContext != null) {
            if ((namingContext instanceof FileContext)) {
                archiveContext = ContextUtils.openUrlContext(UrlUtil
                        .resolveUrl(ContextUtils.toUrl(namingContext,
                                false), path), false);
            } else
                try {
                    archiveContext = ContextUtils.openSubcontext(
                            namingContext, path, false);
                } catch (NamingException e) {
                }
        }
        // Fallback when no context gave a result: a ".jar" path is opened as a zip binding
        // context, and anything else as a directory, both resolved against the root URL.
        if (archiveContext == null) {
            if (path.endsWith(".jar"))
                archiveContext = new ZipBindingContext(new File(UrlUtil
                        .resolveUrl(getRootUrl(), path).getFile()),
                        false);
            else
                archiveContext = new ContentFileContext(new File(UrlUtil
                        .resolveUrl(getRootUrl(), path).getFile()),
                        null);
        }
        return new ApplicationClientArchive(path,
                (Context) archiveContext, loader);
    }

    /**
     * The context is chosen by file suffix. ".xml" means a bare descriptor with no context, ".ear"
     * opens a context from the URL, and every other path is treated as an unpacked directory.
     */
    public static ApplicationConfig openApplication(String name,
            URL url, AbstractServerConfig parentConfig,
            boolean verify) throws IOException, InstantiationException {
        if (url.getFile().endsWith(".xml"))
            return new ApplicationConfig(name, url, null,
                    parentConfig, verify);
        if (url.getFile().endsWith(".ear"))
            return new ApplicationConfig(name, url, ContextUtils
                    .openUrlContext(url, true), parentConfig,
                    verify);
        return new ApplicationConfig(name, url,
                new ContentFileContext(new File(url.getFile()), null),
                parentConfig, verify);
    }

    /**
     * Every list is searched, so a name shared by modules of different kinds removes all of them.
     */
    public void removeModule(String name) {
        removeModuleFromList(this.webModules, name);
        removeModuleFromList(this.ejbModules, name);
        removeModuleFromList(this.clientModules, name);
        removeModuleFromList(this.connectorModules, name);
    }

    public List getResources() {
        return this.clientModules;
    }

    public boolean isClustered() {
        return this.prependDeploymentName;
    }

    /**
     * A module matches on its name or, for a web module, on its id. Iterator.remove lets entries
     * be dropped during the walk without a ConcurrentModificationException.
     */
    private static void removeModuleFromList(List modules, String name) {
        if (modules == null)
            return;
        Iterator iterator = modules.iterator();
        while (iterator.hasNext()) {
            AbstractNamedEntry module = (AbstractNamedEntry) iterator
                    .next();
            if ((module.getName().equals(name))
                    || (((module instanceof WebModule)) && (((WebModule) module)
                            .getId().equals(name))))
                iterator.remove();
        }
    }

    /**
     * useOrionDtd is an inherited flag that selects which bundled DTD validates the descriptor.
     */
    public String getDtdPath() {
        if (useOrionDtd)
            return "META-INF/orion-application.dtd";
        return "META-INF/application_1_3.dtd";
    }

    /**
     * This object serves as its own JMS config source.
     */
    public JmsConfigSource getJmsConfig() {
        return this;
    }

    public List getServices() {
        if (this.dataSources == null)
            return Collections.EMPTY_LIST;
        return this.dataSources;
    }

    public boolean isLocal() {
        return this.treatZeroAsNull;
    }

    /**
     * The list is created lazily and providers are appended in declaration order without duplicate
     * checks.
     */
    public void addResourceProvider(ResourceProviderDescriptor provider) {
        if (this.resourceProviders == null)
            this.resourceProviders = new ArrayList();
        this.resourceProviders.add(provider);
    }

    /**
     * Returns the first web module whose id equals id, or null. This relies on webModules having
     * been created by reset.
     */
    public WebModule getRealm(String id) {
        Iterator iterator = this.webModules.iterator();
        WebModule webModule;
        do {
            if (!iterator.hasNext())
                return null;
            webModule = (WebModule) iterator.next();
        } while (!webModule.getId().equals(id));
        return webModule;
    }

    /**
     * Replaces every existing entry whose name equals the new config's name, then appends the
     * config and saves. For example, [x "a", y "b"] plus z "a" gives [y, z].
     */
    public void addDataSource(DataSourceConfig config)
            throws IOException {
        // When the list is first created there is nothing to replace. A config with a null name
        // never replaces anything.
        if (this.dataSources == null) {
            this.dataSources = new ArrayList();
        } else if (config.getName3() != null) {
            for (int i = 0; i < this.dataSources.size(); ++i) {
                DataSourceConfig existing = (DataSourceConfig) this.dataSources
                        .get(i);
                if (!config.getName3()
                        .equals(
                                existing.getName3()))
                    continue;
                this.dataSources.remove(i);
                --i;
            }
        }
        this.dataSources.add(config);
        saveDataSources();
    }

    /**
     * Runs the superclass step first and then, only when parseEnabled is set, supplies defaults
     * for persistence, logging, principals and role mappings.
     */
    public void preDeploy() throws InstantiationException {
        super.preDeploy();
        if (!this.parseEnabled)
            return;
        if (this.persistencePath == null)
            this.persistencePath = "persistence";
        // Skipped for in-memory deployments. Otherwise, an application with no configured log file
        // gets application.log under the deployment URL, and that file is created and attached to
        // the logger when a logger exists.
        if (((this.logFiles == null) || (this.logFiles.isEmpty()))
                && (!DeploymentConfig.memoryDeployment)) {
            this.logFiles = new ArrayList();
            this.logFiles.add("application.log");
            if (this.logger != null)
                try {
                    URL url = UrlUtil.resolveUrl(getDeploymentUrl(),
                            "application.log");
                    IOUtils.createFile(new File(url.getFile()));

                    this.logger
                            .addOutput(new UrlOutputLogger(url));
                } catch (IOException e) {
                    throw new InstantiationException(
                            "Error creating the application log at application.log: "
                                    + e.getMessage());
                }
        }
        // Both branches create principals.xml under the deployment URL when none is configured;
        // the second also requires a naming context. Any failure is swallowed, so principalsPath
        // stays null and deployment continues.
        if (isContextSet()) {
            if ((this.principalsPath == null)
                    && (!DeploymentConfig.memoryDeployment)) {
                try {
                    URL url = UrlUtil.resolveUrl(getDeploymentUrl(),
                            "principals.xml");
                    getUserManager().create(url);
                    this.principalsPath = "principals.xml";
                } catch (Throwable e) {
                }
            }
        } else if ((this.principalsPath == null)
                && (getNamingContext() != null)
                && (!DeploymentConfig.memoryDeployment)) {
            try {
                String path = getConfigUrl2() == null ? getRootUrl()
                        .getFile() : getConfigUrl2().getFile();
                path.substring(path.lastIndexOf("/") + 1);
                URL url = UrlUtil.resolveUrl(getDeploymentUrl(),
                        "principals.xml");
                getUserManager().create(url);
                this.principalsPath = "principals.xml";
            } catch (Throwable e) {
            }
        }
        // Roles that already list users or groups are left unchanged. A role becomes its own group
        // only if the user manager knows a group of that name.
        if (this.securityRoles != null) {
            Iterator iterator = this.securityRoles.iterator();
            while (iterator.hasNext()) {
                SecurityRole role = (SecurityRole) iterator
                        .next();
                // A role without explicit users or groups maps to the group of the same name
                if ((role.getUsers().isEmpty())
                        && (role.getGroups().isEmpty())
                        && (getUserManager() != null)
                        && (getUserManager()
                                .getGroup(role.getName3()) != null))
                    role.addGroup(role.getName3());
            }
        }
    }

    /**
     * Created lazily. When the parent is an ApplicationConfig, its read and write access maps are
     * copied, which may create the parent's config in turn. A namespace-access tag sets the field
     * first, and then no parent maps are copied.
     */
    public AccessControlConfig getRootConfig() {
        if (this.namespaceAccess == null) {
            this.namespaceAccess = new AccessControlConfig();
            if ((this.parent instanceof ApplicationConfig)) {
                this.namespaceAccess
                        .setReadAccess(((ApplicationConfig) this.parent)
                                .getRootConfig().getReadAccessMap());
                this.namespaceAccess
                        .setWriteAccess(((ApplicationConfig) this.parent)
                                .getRootConfig().getWriteAccessMap());
            }
        }
        return this.namespaceAccess;
    }

    public List getWebApps() {
        return this.connectorModules;
    }

    /**
     * A path ending in a separator is taken as the directory itself; otherwise "/persistence" is
     * appended. For example, "persistence" resolves to "persistence/persistence" under the
     * deployment URL. An IOException yields null.
     */
    public URL getDocumentUrl() {
        try {
            if (this.persistencePath == null)
                this.persistencePath = "./persistence/";
            if ((this.persistencePath.endsWith("/"))
                    || (this.persistencePath.endsWith(File.separator)))
                return UrlUtil.resolveUrl(getDeploymentUrl(),
                        this.persistencePath);
            return UrlUtil.resolveUrl(getDeploymentUrl(),
                    this.persistencePath + "/persistence");
        } catch (IOException e) {
        }
        return null;
    }

    public boolean isEnabled3() {
        return this.autoAlterTables;
    }

    public List getItems() {
        if (this.securityRoles == null)
            return Collections.EMPTY_LIST;
        return this.securityRoles;
    }

    /**
     * Logging is initialized only when parsing is enabled, matching preDeploy's own parseEnabled
     * check.
     */
    public void initLogging() throws InstantiationException {
        if (this.parseEnabled)
            super.initLogging();
    }

    /**
     * Ignored nodes are skipped first. Registered extensions then get the node, and the first to
     * return true consumes it; the remaining tags are handled here, and anything else goes to the
     * superclass.
     */
    public void handleUnknownTag(Node node) throws InstantiationException {
        String tagName = node.getNodeName();
        if (XMLUtils.isIgnoredNode(tagName)) {
            return;
        }
        if (ApplicationServer.applicationExtensions != null)
            for (int i = 0; i < ApplicationServer.applicationExtensions.length; ++i)
                if (ApplicationServer.applicationExtensions[i].parseApplicationNode(
                        this, node))
                    return;
        if (tagName.equals("data-sources")) {
            loadDataSources(XMLUtils.getAttribute(node, "path"), true);
        } else if (tagName.equals("web-module")) {
            // Modules named in the runtime descriptor pass overrideOnly as true, so for an
            // archived application they can only adjust modules already declared.
            addModule(new WebModule(node), true);
        } else if (tagName.equals("ejb-module")) {
            addModule(new EjbModule2(node), true);
        } else if (tagName.equals("client-module")) {
            addModule(new ClientModule(node), true);
        } else if (tagName.equals("persistence")) {
            this.persistencePath = XMLUtils.getAttribute(node, "path");
        } else if (tagName.equals("namespace-access")) {
            this.namespaceAccess = new AccessControlConfig(node);
        } else if (tagName.equals("security-role-mapping")) {
            String roleName = XMLUtils.getAttribute(node, "name");
            if (roleName != null) {
                SecurityRole role = findSecurityRole(roleName);
                if (role == null) {
                    SecurityRole newRole = new SecurityRole(roleName);
                    newRole.parseChildren(node);

                    removeEntryListener(newRole);
                } else {
                    role.parseChildren(node);
                }
            }
        } else if (tagName.equals("library")) {
            if (this.libraries == null)
                this.libraries = new ArrayList();
            // The path is split on semicolons, newlines, carriage returns and tabs, not spaces, so
            // "a.jar;b.jar" adds two entries in order.
            StringTokenizer tokenizer = new StringTokenizer(
                    XMLUtils.getAttribute(node, "path"), ";\n\r\t");
            while (tokenizer.hasMoreElements())
                this.libraries.add(tokenizer.nextElement());
        } else if (tagName.equals("resource-provider")) {
            addResourceProvider(new ResourceProviderDescriptor(node));
        } else {
            super.handleUnknownTag(node);
        }
    }

    /**
     * Names are compared with equals, the earliest match wins, and a null role list gives null.
     */
    public SecurityRole findSecurityRole(String name) {
        if (this.securityRoles == null)
            return null;
        for (int i = 0; i < this.securityRoles.size(); ++i)
            if (((SecurityRole) this.securityRoles.get(i)).getName3()
                    .equals(name))
                return (SecurityRole) this.securityRoles.get(i);
        return null;
    }

    public List getEntries() {
        return this.ejbModules;
    }

    /**
     * Accepts either document type regardless of case, so both the standard and the runtime
     * descriptor pass.
     */
    public void validateDocType(String docType)
            throws InstantiationException {
        if ((!docType.equalsIgnoreCase("application"))
                && (!docType.equalsIgnoreCase("orion-application")))
            throw new InstantiationException(
                    "Document-type of application expected (not " + docType
                            + ")");
    }

    public void update() throws InstantiationException {
        super.update();
    }

    /**
     * Both spellings of each table flag are accepted, and unknown names are silently ignored.
     */
    public void setDeploymentAttribute(String name, String value) {
        if ((name.equals("autocreate-tables"))
                || (name.equals("auto-create-tables")))
            this.autoCreateTables = (!"false".equalsIgnoreCase(value));
        else if ((name.equals("autodelete-tables"))
                || (name.equals("auto-delete-tables")))
            this.autoDeleteTables = "true".equalsIgnoreCase(value);
        else if ((name.equals("autoalter-tables"))
                || (name.equals("auto-alter-tables")))
            this.autoAlterTables = "true".equalsIgnoreCase(value);
        else if (name.equals("deployment-version"))
            this.deploymentVersion = value;
        else if (name.equals("default-data-source"))
            this.defaultDataSource = value;
        else if (name.equals("treat-zero-as-null"))
            this.treatZeroAsNull = "true".equalsIgnoreCase(value);
        else if (name.equals("prepend-deployment-name"))
            this.prependDeploymentName = "true".equalsIgnoreCase(value);
        else if (name.equals("see-parent-data-sources"))
            this.seeParentDataSources = "true".equalsIgnoreCase(value);
    }

    public String getDescriptorName() {
        return "orion-application.xml";
    }

    /**
     * The cache is checked first. Without a data-sources path the lookup goes to the parent: an
     * ApplicationConfig parent through getService, a server config through getDatabaseSchema. With
     * no suitable parent, an error is raised.
     */
    public DatabaseSchema getService(String path)
            throws InstantiationException {
        DatabaseSchema schema = this.schemaCache == null ? null
                : (DatabaseSchema) this.schemaCache
                        .get(path);
        if (schema != null)
            return schema;
        try {
            if (this.dataSourcesPath == null) {
                if ((this.parent instanceof ApplicationConfig))
                    return ((ApplicationConfig) this.parent)
                            .getService(path);
                if ((this.parent instanceof ApplicationServerConfig))
                    return ((ApplicationServerConfig) this.parent)
                            .getDatabaseSchema(path);
                throw new InstantiationException(
                        "Error finding database-schema at: " + path);
            }
            // Schemas are resolved relative to the data-sources file
            URL url = UrlUtil.resolveUrl(UrlUtil.resolveUrl(
                    getDeploymentUrl(), this.dataSourcesPath), path);

            // The parsed schema is cached under the caller's path string, not the resolved URL, so
            // equal strings share one entry.
            DatabaseSchema loadedSchema = new DatabaseSchema(
                    XMLUtils.parseDocument(IOUtils.openStream(
                            url), this, path),
                    path);
            if (this.schemaCache == null)
                this.schemaCache = new HashMap();
            this.schemaCache.put(path, loadedSchema);
            return loadedSchema;
        } catch (IOException e) {
            if ((this.parent instanceof ApplicationConfig)) {
                return ((ApplicationConfig) this.parent)
                        .getService(path);
            }
            if ((this.parent instanceof ApplicationServerConfig))
                return ((ApplicationServerConfig) this.parent)
                        .getDatabaseSchema(path);
            throw new InstantiationException(
                    "Error reading database-schema at " + path + ": "
                            + e.getMessage());
        }
    }

    /**
     * A null web list triggers reset, which creates the web, ejb and client lists. On a first call
     * it also clears libraries, roles, data sources and flags.
     */
    public void addModule(AbstractNamedEntry module,
            boolean overrideOnly) {
        if (this.webModules == null)
            reset();
        // With overrideOnly set, an archived application only accepts modules it already declares
        if ((module instanceof WebModule)) {
            WebModule webModule = (WebModule) module;
            // contains relies on the module's equals. When there is no naming context, the
            // descriptor is loaded bare and override entries are always accepted.
            if ((overrideOnly)
                    && (!this.webModules.contains(webModule))
                    && (getNamingContext() != null))
                return;
            // A ".war" module is unpacked beside the root URL only when a root URL exists and
            // verifyOnUpdate is set. The override name is then the module name cut at its last
            // occurrence of the character passed to lastIndexOf.
            if ((getRootUrl() != null)
                    && (webModule.getName().endsWith(".war"))
                    && (this.verifyOnUpdate)) {
                try {
                    ApplicationServer.unpackArchive(
                            UrlUtil.resolveUrl(
                                    getRootUrl(), webModule
                                            .getName()), true, this.logger);

                    webModule.setOverrideName(webModule
                            .getName()
                            .substring(
                                    0,
                                    webModule
                                            .getName()
                                            .lastIndexOf(
                                                    46)));
                } catch (IOException e) {
                    // An unpacking failure is only printed, and the module is still added below.
                    System.err.println("Error unpacking web-app: "
                            + e.getMessage());
                }
            }
            // An equal module is replaced rather than duplicated, and the new one goes to the end
            // of the list.
            AbstractNamedEntry existing = findEquivalentModule(module, this.webModules);
            if (existing != null)
                this.webModules.remove(existing);
            // An alternate descriptor from the earlier declaration survives when the overriding
            // entry does not give its own.
            if ((existing != null)
                    && (existing.altDd != null)
                    && (webModule.altDd == null)) {
                webModule.altDd = existing.altDd;
            }
            this.webModules.add(module);
        } else if ((module instanceof EjbModule2)) {
            if ((overrideOnly) && (getNamingContext() != null)
                    && (!this.ejbModules.contains(module)))
                return;
            AbstractNamedEntry existing = findEquivalentModule(
                    module, this.ejbModules);
            if (existing != null)
                this.ejbModules.remove(existing);
            if ((existing != null)
                    && (existing.altDd != null)
                    && (module.altDd == null)) {
                module.altDd = existing.altDd;
            }
            this.ejbModules.add(module);
        } else if ((module instanceof ClientModule)) {
            if ((overrideOnly) && (getNamingContext() != null)
                    && (!this.clientModules.contains(module)))
                return;
            AbstractNamedEntry existing = findEquivalentModule(
                    module, this.clientModules);
            if (existing != null)
                this.clientModules.remove(existing);
            if ((existing != null)
                    && (existing.altDd != null)
                    && (module.altDd == null)) {
                module.altDd = existing.altDd;
            }
            this.clientModules.add(module);
        } else if ((module instanceof ConnectorModule)) {
            // This list is the only one created lazily here, because reset leaves it null.
            if (this.connectorModules == null)
                this.connectorModules = new ArrayList();
            if ((overrideOnly) && (getNamingContext() != null)
                    && (!this.connectorModules.contains(module)))
                return;
            AbstractNamedEntry existing = findEquivalentModule(
                    module, this.connectorModules);
            if (existing != null)
                this.connectorModules.remove(existing);
            if ((existing != null)
                    && (existing.altDd != null)
                    && (module.altDd == null))
                module.altDd = existing.altDd;
            this.connectorModules.add(module);
        }
        // The event fires for every call that gets this far, including a module of an unhandled
        // kind that was added to no list.
        firePropertyChanged("modules", null, module);
    }

    /**
     * Falls back to a fixed label when the superclass has no display name.
     */
    public String getDisplayName2() {
        String displayName = super.getDisplayName2();
        if (displayName != null)
            return displayName;
        return "Generic Enterprise Archive";
    }

    /**
     * Writes the standard descriptor: ejb, web, client and connector modules, then roles, skipping
     * any list that is null.
     */
    public void writeApplicationXml(PrintWriter writer) throws IOException {
        writer.println("<?xml version=\"1.0\"?>");
        writer.println("<!DOCTYPE application PUBLIC \"-//Sun Microsystems, Inc.//DTD J2EE Application 1.3//EN\" \"http://java.sun.com/dtd/application_1_3.dtd\">");
        writer.println();
        writer.println("<application>");
        if (getDisplayName2() == null)
            setName(getName3());
        writer.println("\t<display-name>"
                + XMLUtils.encode(getDisplayName2())
                + "</display-name>");
        if (getDescription() != null)
            writer.println("\t<description>"
                            + XMLUtils.encode(getDescription())
                            + "</description>");
        if (this.icon != null)
            this.icon.writeXml(writer, "\t");
        if (this.ejbModules != null)
            XMLUtils.writeAll(this.ejbModules, writer,
                    "\t");
        if (this.webModules != null)
            XMLUtils.writeAll(this.webModules, writer,
                    "\t");
        if (this.clientModules != null)
            XMLUtils.writeAll(this.clientModules, writer,
                    "\t");
        if (this.connectorModules != null) {
            XMLUtils.writeAll(this.connectorModules, writer,
                    "\t");
        }
        if (this.securityRoles != null) {
            XMLUtils.writeAll(this.securityRoles, writer,
                    "\t");
        }
        writer.println("</application>");
    }

    /**
     * Writes the runtime descriptor's header, then the root element with no indent.
     */
    public void writeXml(PrintWriter writer) throws IOException {
        writer.println("<?xml version=\"1.0\"?>");
        writer.println("<!DOCTYPE orion-application PUBLIC \"-//Dorbevel//DTD J2EE Application runtime 1.2//EN\" \"http://www.norradex.com/dtds/orion-application.dtd\">");
        writer.println();
        writeOrionElement(writer, "");
    }

    /**
     * Writes a fixed deployment-version value, then the attributes, modules, mappings, paths,
     * providers, namespace access and extension nodes, all one level deeper than indent.
     */
    public void writeOrionElement(PrintWriter writer, String indent)
            throws IOException {
        writer.print(indent
                + "<orion-application deployment-version=\""
                + XMLUtils.encode("1.6.0") + "\"");
        // Attributes are written only where they differ from the parent's value or the default
        ApplicationConfig parentConfig = this.parent instanceof ApplicationConfig ? (ApplicationConfig) this.parent
                : null;
        // With no parent, each flag is compared against its default: auto-create and see-parent
        // default to true, and the others default to false. So autoCreateTables false writes
        // auto-create-tables="false", while true writes nothing.
        if (parentConfig == null ? !this.autoCreateTables : this.autoCreateTables != parentConfig.autoCreateTables)
            writer.print(" auto-create-tables=\""
                    + this.autoCreateTables + "\"");
        if (parentConfig == null ? this.autoDeleteTables : this.autoDeleteTables != parentConfig.autoDeleteTables)
            writer.print(" auto-delete-tables=\""
                    + this.autoDeleteTables + "\"");
        if (parentConfig == null ? this.autoAlterTables : this.autoAlterTables != parentConfig.autoAlterTables)
            writer.print(" auto-alter-tables=\""
                    + this.autoAlterTables + "\"");
        // The default data source is written whenever it is set, even if it equals the parent's.
        if (this.defaultDataSource != null)
            writer.print(" default-data-source=\""
                    + XMLUtils.encode(this.defaultDataSource) + "\"");
        if (parentConfig == null ? this.treatZeroAsNull : this.treatZeroAsNull != parentConfig.treatZeroAsNull)
            writer.print(" treat-zero-as-null=\""
                    + this.treatZeroAsNull + "\"");
        if (parentConfig == null ? !this.seeParentDataSources : this.seeParentDataSources != parentConfig.seeParentDataSources)
            writer.print(" see-parent-data-sources=\""
                    + this.seeParentDataSources + "\"");
        if (parentConfig == null ? this.prependDeploymentName : this.prependDeploymentName != parentConfig.prependDeploymentName)
            writer.print(" prepend-deployment-name=\""
                    + this.prependDeploymentName + "\"");
        writer.println(">");
        writeModules(writer, indent + "\t", this.ejbModules);
        writeModules(writer, indent + "\t", this.webModules);
        writeModules(writer, indent + "\t", this.clientModules);
        // Each role writes only its mapping here; the role declarations themselves belong to the
        // standard descriptor.
        if (this.securityRoles != null) {
            for (int i = 0; i < this.securityRoles.size(); ++i) {
                ((SecurityRole) this.securityRoles.get(i))
                        .writeMapping(writer, indent
                                + "\t");
            }
        }
        if (this.persistencePath != null)
            writer.println(indent
                    + "\t<persistence path=\"" + this.persistencePath
                    + "\" />");
        if (this.libraries != null) {
            for (int i = 0; i < this.libraries.size(); ++i)
                writer.println(indent
                        + "\t<library path=\""
                        + XMLUtils.encode((String) this.libraries.get(i))
                        + "\" />");
        }
        super.writeCommonElements(writer, "\t");
        if (this.dataSourcesPath != null) {
            writer.println(indent
                    + "\t<data-sources path=\""
                    + XMLUtils.encode(this.dataSourcesPath) + "\" />");
        }
        if (this.resourceProviders != null) {
            XMLUtils.writeAll(this.resourceProviders, writer,
                    indent + "\t");
        }

        // getRootConfig creates the access config if needed, so a namespace-access element is
        // always written.
        getRootConfig().writeXml(writer,
                indent + "\t");
        // Extensions write their nodes last, mirroring their first chance at parsing in
        // handleUnknownTag.
        if (ApplicationServer.applicationExtensions != null) {
            for (int i = 0; i < ApplicationServer.applicationExtensions.length; ++i)
                ApplicationServer.applicationExtensions[i]
                        .writeApplicationNodes(this, writer, indent
                                + "\t");
        }
        writer.println(indent + "</orion-application>");
    }

    /**
     * The web, ejb and client lists start empty, while the other collections are set to null and
     * created on demand. treatZeroAsNull, prependDeploymentName and defaultDataSource keep their
     * values unless the parent copy overwrites them.
     */
    public void reset() {
        super.reset();
        this.libraries = null;
        this.seeParentDataSources = true;
        this.icon = null;
        this.ejbModules = new ArrayList();
        this.webModules = new ArrayList();
        this.clientModules = new ArrayList();
        this.resourceProviders = null;
        this.connectorModules = null;
        this.securityRoles = null;
        this.persistencePath = null;
        this.autoCreateTables = true;
        this.autoDeleteTables = false;

        this.autoAlterTables = false;
        this.dataSources = null;
        this.dataSourcesPath = null;
        // Parent values are copied last so that they override the defaults set just above.
        if ((this.parent instanceof ApplicationConfig))
            copyFromParent();
    }

    /**
     * Only the primary location is matched here, unlike loadFile, which also checks the xa, ejb
     * and pooled locations. A miss continues through the parent chain and ends in null.
     */
    public DataSourceConfig getDataSourceConfig(String location) {
        if (this.dataSources != null) {
            for (int i = 0; i < this.dataSources.size(); ++i) {
                DataSourceConfig config = (DataSourceConfig) this.dataSources
                        .get(i);
                if (location.equals(config.getLocation()))
                    return config;
            }
        }
        if ((this.parent instanceof ApplicationConfig))
            return ((ApplicationConfig) this.parent)
                    .getDataSourceConfig(location);
        if ((this.parent instanceof ApplicationServerConfig))
            return ((ApplicationServerConfig) this.parent)
                    .getDataSourceConfig(location);
        return null;
    }

    /**
     * Always reports false.
     */
    public boolean isEnabled() {
        return false;
    }

    /**
     * Builds a config with no parent and an in-memory naming context. reset is not called, so the
     * module lists are null until addModule or reset creates them.
     */
    public ApplicationConfig(String name, boolean verify) {
        super(null);
        this.parseEnabled = true;

        this.autoCreateTables = true;

        this.autoDeleteTables = false;

        this.autoAlterTables = false;

        this.treatZeroAsNull = false;

        this.seeParentDataSources = true;

        setClassName(name);
        setNamingContext(new MapContext());
        this.verifyOnUpdate = verify;
    }

    /**
     * The parent's user manager is shared. copyFromParent runs after the defaults are set so that
     * the parent's values override them, and it runs before the naming context is assigned.
     */
    public ApplicationConfig(String name, URL url,
            Context context, AbstractServerConfig parentConfig,
            boolean verify) throws InstantiationException {
        super(parentConfig, parentConfig == null ? null
                : parentConfig.getUserManager());
        this.parseEnabled = true;

        this.autoCreateTables = true;

        this.autoDeleteTables = false;

        this.autoAlterTables = false;

        this.treatZeroAsNull = false;

        this.seeParentDataSources = true;

        setClassName(name);
        if (url != null)
            setRootUrl(url);
        if ((this.parent instanceof ApplicationConfig))
            copyFromParent();
        setNamingContext(context);
        this.verifyOnUpdate = verify;
    }

    protected boolean shouldWriteDirectly() {
        return true;
    }

    /**
     * A null collection writes nothing; otherwise each entry writes itself with the given indent,
     * in iteration order.
     */
    public static void writeModules(PrintWriter writer,
            String indent, Collection modules) {
        if (modules == null)
            return;
        Iterator iterator = modules.iterator();
        while (iterator.hasNext()) {
            AbstractNamedEntry module = (AbstractNamedEntry) iterator
                    .next();

            module.writeTo(writer, indent);
        }
    }

    /**
     * Modules from the standard descriptor use overrideOnly false, so they are always added.
     * Security roles are appended through removeEntryListener.
     */
    public void parseMainNode(Node node) throws InstantiationException {
        String tagName = node.getNodeName();
        if (tagName.equals("icon")) {
            this.icon = new IconDescriptor(node);
        } else if (tagName.equals("display-name")) {
            setName(XMLUtils.getStringValue(node));
        } else if (tagName.equals("description")) {
            setDescription(XMLUtils.getStringValue(node));
        } else if (tagName.equals("module")) {
            addModule(createModule(node), false);
        } else if (tagName.equals("security-role")) {
            removeEntryListener(new SecurityRole(node));
        } else
            super.parseMainNode(node);
    }

    /**
     * Removes the role and fires an event with the role as the old value. If the role was not in
     * the list, the event still fires; a null list fires nothing.
     */
    public void addEntryListener(SecurityRole role) {
        if (this.securityRoles == null)
            return;
        this.securityRoles.remove(role);
        firePropertyChanged("securityRoles", role, null);
    }

    public List getClusters() {
        return this.webModules;
    }

    /**
     * Defaults the path to "./data-sources.xml", and that value remains afterwards, so later
     * runtime descriptors include a data-sources element. A failure to set the root URL is
     * ignored, and store is still called.
     */
    public void saveDataSources() throws IOException {
        if (this.dataSourcesPath == null)
            this.dataSourcesPath = "./data-sources.xml";
        XMLConfig config = new DataSourcesConfig(
                this.dataSources);
        try {
            config.setRootUrl(UrlUtil.resolveUrl(
                    getDeploymentUrl(), this.dataSourcesPath));
        } catch (InstantiationException ignored) { }

        config.store();
    }

    /**
     * Each library entry is expanded against the class-path base, and the results are concatenated
     * in library order. With no libraries, an empty array is returned.
     */
    public URL[] getUrls() {
        if (this.libraries == null)
            return new URL[0];
        List urls = new ArrayList();
        for (int i = 0; i < this.libraries.size(); ++i)
            urls.addAll(Arrays.asList(UrlUtil.expandClassPath(
                    (String) this.libraries.get(i),
                    getClassPathBase())));
        return (URL[])urls.toArray(new URL[urls.size()]);
    }

    /**
     * This prefix is what loadDataSources uses to look up archived data-source files in the naming
     * context.
     */
    public String getDeploymentDirName() {
        return "META-INF";
    }
}
