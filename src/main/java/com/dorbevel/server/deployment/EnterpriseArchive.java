/*
 * Models one enterprise application as a server configuration. It reads the standard application
 * descriptor and a server-specific deployment descriptor, holds the module, security-role,
 * library, data-source and resource-provider lists, and writes both descriptors back out. Standard
 * elements go through parseMainNode and deployment elements through parseDeploymentNode, and each
 * passes unknown tags to the superclass. Modules enter through addModule, which replaces any equal
 * entry already listed. When the parent is another EnterpriseArchive, the table flags and
 * data-source settings are copied from it, and data-source, schema and namespace-access lookups
 * fall back to it.
 */
package com.dorbevel.server.deployment;

import com.dorbevel.ApplicationInfo;
import com.dorbevel.EjbModule;
import com.dorbevel.ArchiveInfo;
import com.dorbevel.NamespaceAccess;
import com.dorbevel.ClientModule;
import com.dorbevel.SecurityRoleHolder;
import com.dorbevel.NodeProperties;
import com.dorbevel.FileSystemContext;
import com.dorbevel.ContextUtils;
import com.dorbevel.WebModule2;
import com.dorbevel.ModuleEntry;
import com.dorbevel.ConnectorModule;
import com.dorbevel.ClassPathUtils;
import com.dorbevel.ArchiveContext;
import com.dorbevel.FileBlobContext;
import com.dorbevel.MapContext;
import com.dorbevel.UrlOutputStream;
import com.dorbevel.io.IOUtils;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.DataSourceConfig;
import com.dorbevel.server.ServerComponent;
import com.dorbevel.server.XMLApplicationServerConfig;
import com.dorbevel.server.XMLDataSourcesConfig;
import com.dorbevel.server.XMLServerConfig;
import com.dorbevel.server.ejb.database.DatabaseSchema;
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

public class EnterpriseArchive extends XMLServerConfig implements
        ApplicationInfo, NodeProperties, ArchiveInfo, SecurityRoleHolder {
    /**
     * Parsed from the descriptor's icon element and written back only when set.
     */
    private IconDescriptor icon;

    /**
     * EJB modules; clearAttributes makes this list empty and getLibraries returns it live.
     */
    private List ejbPackages;

    /**
     * Web modules; addModule treats a null value here as the signal to run clearAttributes first.
     */
    private List webApplications;

    private List clients;

    /**
     * Connector modules; stays null until the first connector is added, unlike the three lists
     * above.
     */
    private List connectors;

    private List securityRoles;

    /**
     * initDefaults sets this to true. When false, loadDataSources only records the path,
     * prepareDeploy stops after the superclass step, and onDeploymentLoaded skips the superclass.
     */
    private boolean parseExternalFiles;

    /**
     * Namespace-access settings; created lazily by getTransactionConfig when no namespace-access
     * tag was parsed.
     */
    private NamespaceAccess controller;

    /**
     * Stays null until a persistence tag is read; getMetaInfUrl and prepareDeploy each fill in
     * their own default, and the first one to run keeps its value.
     */
    private String persistencePath;

    private boolean autoCreateTables;

    private boolean autoDeleteTables;

    private boolean autoAlterTables;

    /**
     * Null until loadDataSources or addDataSource fills it; getEjbModules returns it live.
     */
    protected List dataSources;

    /**
     * Resolved against the deployment URL; it also serves as the base location for database-schema
     * files.
     */
    protected String dataSourcesPath;

    /**
     * One entry per path token from library tags; getUrls expands each one against the base URL.
     */
    protected List libraryPaths;

    /**
     * Cache of parsed schemas keyed by the requested path, created on the first successful parse.
     */
    protected Map databaseSchemas;

    protected boolean prependDeploymentName;

    protected String defaultDataSource;

    protected boolean treatZeroAsNull;

    protected List resourceProviders;

    protected boolean seeParentDataSources;

    /**
     * Resets the descriptor-derived state before a parse. The EJB, web and client lists become
     * empty, while connectors, roles and resource providers go back to null and are recreated on
     * their first add. prependDeploymentName, defaultDataSource and treatZeroAsNull are not reset
     * here, so without a parent archive they keep their current values.
     */
    public void clearAttributes() {
        super.clearAttributes();

        this.libraryPaths = null;
        this.seeParentDataSources = true;
        this.icon = null;
        this.ejbPackages = new ArrayList();
        this.webApplications = new ArrayList();
        this.clients = new ArrayList();
        this.resourceProviders = null;
        this.connectors = null;
        this.securityRoles = null;
        this.persistencePath = null;
        this.autoCreateTables = true;
        this.autoDeleteTables = false;
        this.autoAlterTables = false;
        this.dataSources = null;
        this.dataSourcesPath = null;
        // Runs after the fixed defaults above, so a nested application starts from its parent's
        // flags instead of those defaults.
        if (this.parent instanceof EnterpriseArchive) {
            inheritParentSettings();
        }
    }

    /** Copies the table and data-source settings of the parent application. */
    protected void inheritParentSettings() {
        // The cast depends on the caller having checked the parent type, which both callers do.
        // seeParentDataSources is not copied and keeps its own default.
        EnterpriseArchive realParent = (EnterpriseArchive) this.parent;
        this.autoCreateTables = realParent.autoCreateTables;
        this.autoDeleteTables = realParent.autoDeleteTables;
        this.autoAlterTables = realParent.autoAlterTables;

        this.prependDeploymentName = realParent.prependDeploymentName;
        this.defaultDataSource = realParent.defaultDataSource;
        this.treatZeroAsNull = realParent.treatZeroAsNull;
    }

    /**
     * Each table flag is accepted under two spellings. Auto-create is on unless the value is
     * "false" in any case, so "no" or null turns it on. The other flags need "true" in any case,
     * so "yes" or null turns them off. Unknown names are ignored.
     */
    public void applyDeploymentAttribute(String name, String value) {
        if (name.equals("autocreate-tables"))
            this.autoCreateTables = !"false".equalsIgnoreCase(value);
        else if (name.equals("auto-create-tables"))
            this.autoCreateTables = !"false".equalsIgnoreCase(value);
        else if (name.equals("autodelete-tables"))
            this.autoDeleteTables = "true".equalsIgnoreCase(value);
        else if (name.equals("auto-delete-tables"))
            this.autoDeleteTables = "true".equalsIgnoreCase(value);
        else if (name.equals("autoalter-tables"))
            this.autoAlterTables = "true".equalsIgnoreCase(value);
        else if (name.equals("auto-alter-tables"))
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

    /**
     * Reports the prepend-deployment-name flag.
     */
    public boolean isReadOnly() {
        return this.prependDeploymentName;
    }

    /**
     * Handles the children of the standard application descriptor. display-name is stored through
     * setPath, and a module element gets its type from createModule and is added with
     * fromDescriptor false, so addModule always keeps it. Security roles are appended without a
     * duplicate check.
     */
    public void parseMainNode(Node node) throws InstantiationException {
        String name = node.getNodeName();

        if (name.equals("icon"))
            this.icon = new IconDescriptor(node);
        else if (name.equals("display-name"))
            setPath(XMLUtils.getStringValue(node));
        else if (name.equals("description"))
            setDescription(XMLUtils.getStringValue(node));
        else if (name.equals("module"))
            addModule(createModule(node), false);
        else if (name.equals("security-role"))
            addRole(new SecurityRole(node));
        else
            super.parseMainNode(node);
    }

    /**
     * Handles elements of the deployment descriptor, which refine what the standard descriptor
     * declared.
     */
    public void parseDeploymentNode(Node node) throws InstantiationException {
        String name = node.getNodeName();

        if (XMLUtils.isCommentName(name))
            return;

        // Each registered extension gets the node first. The first one that returns true consumes
        // it, so no built-in tag handling runs for that node.
        if (ApplicationServer.applicationExtensions != null) {
            for (int a = 0; a < ApplicationServer.applicationExtensions.length; a++) {
                if (ApplicationServer.applicationExtensions[a].handleDeploymentNode(this, node))
                    return;
            }
        }

        // Module tags here pass fromDescriptor true, so addModule drops a module that is not
        // already listed whenever the archive has a context.
        if (name.equals("data-sources"))
            loadDataSources(XMLUtils.getAttribute(node, "path"), true);
        else if (name.equals("web-module"))
            addModule(new WebModule2(node), true);
        else if (name.equals("ejb-module"))
            addModule(new EjbModule(node), true);
        else if (name.equals("client-module"))
            addModule(new ClientModule(node), true);
        else if (name.equals("connector-module"))
            addModule(new ConnectorModule(node), true);
        else if (name.equals("persistence"))
            this.persistencePath = XMLUtils.getAttribute(node, "path");
        else if (name.equals("namespace-access"))
            this.controller = new NamespaceAccess(node);
        else if (name.equals("security-role-mapping")) {
            // The name variable now holds the role name; a mapping without a name attribute is
            // ignored.
            name = XMLUtils.getAttribute(node, "name");

            if (name != null) {
                // Merges the mapping into an existing role, or creates and registers a new role
                // under that name.
                SecurityRole role = findSecurityRole(name);

                if (role == null) {
                    role = new SecurityRole(name);
                    role.parseMapping(node);
                    addRole(role);
                } else
                    role.parseMapping(node);
            }
        } else if (name.equals("library")) {
            if (this.libraryPaths == null)
                this.libraryPaths = new ArrayList();

            // Splits on semicolons, newlines, carriage returns and tabs, not spaces. For example,
            // "lib/a.jar;lib/b.jar" adds two entries.
            StringTokenizer st = new StringTokenizer(XMLUtils.getAttribute(
                    node, "path"), ";\n\r\t");

            while (st.hasMoreElements()) {
                this.libraryPaths.add(st.nextElement());
            }
        } else if (name.equals("resource-provider"))
            addResourceProvider(new ResourceProviderDescriptor(node));
        else
            super.parseDeploymentNode(node);
    }

    /**
     * Accepts either root tag regardless of case and rejects any other document type.
     */
    public void checkRootTag(String rootTag) throws InstantiationException {
        if (!rootTag.equalsIgnoreCase("application")
                && !rootTag.equalsIgnoreCase("orion-application"))
            throw new InstantiationException(
                    "Document-type of application expected (not " + rootTag
                            + ')');
    }

    /**
     * Chooses the DTD resource by whether the deployment descriptor or the standard one is being
     * parsed.
     */
    public String getSchemaResource() {
        return inDeploymentMode ? "META-INF/orion-application.dtd"
                : "META-INF/application_1_3.dtd";
    }

    /**
     * Writes the standard descriptor: display name, optional description and icon, then the EJB,
     * web, client and connector modules, then the security roles.
     */
    public void writeContent(PrintWriter out) throws IOException {
        out.println("<?xml version=\"1.0\"?>");
        out
                .println("<!DOCTYPE application PUBLIC \"-//Sun Microsystems, Inc.//DTD J2EE Application 1.3//EN\" \"http://java.sun.com/dtd/application_1_3.dtd\">");
        out.println();
        out.println("<application>");

        if (getDeploymentName() == null)
            setPath(getName());

        out.println("\t<display-name>" + XMLUtils.escapeXml(getDeploymentName())
                + "</display-name>");

        if (getDescription() != null)
            out.println("\t<description>"
                    + XMLUtils.escapeXml(getDescription()) + "</description>");

        if (this.icon != null)
            this.icon.writeXml(out, "\t");

        if (this.ejbPackages != null)
            XMLUtils.writeElements(this.ejbPackages, out, "\t");

        if (this.webApplications != null)
            XMLUtils.writeElements(this.webApplications, out, "\t");

        if (this.clients != null)
            XMLUtils.writeElements(this.clients, out, "\t");

        if (this.connectors != null)
            XMLUtils.writeElements(this.connectors, out, "\t");

        if (this.securityRoles != null)
            XMLUtils.writeElements(this.securityRoles, out, "\t");

        out.println("</application>");
    }

    /**
     * Writes the XML header and doctype, then the root element with no indent.
     */
    public void writeConfig(PrintWriter out) throws IOException {
        out.println("<?xml version=\"1.0\"?>");
        out
                .println("<!DOCTYPE orion-application PUBLIC \"-//Dorbevel//DTD J2EE Application runtime 1.2//EN\" \"http://www.norradex.com/dtds/orion-application.dtd\">");
        out.println();

        writeOrionApplication(out, "");
    }

    /**
     * Each flag is written only when it differs from the built-in default (no parent) or from the
     * parent's value. For example, without a parent, autoCreateTables true is omitted and false
     * produces auto-create-tables="false". The deployment-version attribute is always written with
     * a fixed value.
     */
    public void writeOrionApplication(PrintWriter out, String indent)
            throws IOException {
        out.print(indent + "<orion-application deployment-version=\""
                + XMLUtils.escapeXml("2.0.7") + '"');

        EnterpriseArchive parent = this.parent instanceof EnterpriseArchive ? (EnterpriseArchive) this.parent
                : null;

        if (parent == null ? !this.autoCreateTables
                : this.autoCreateTables != parent.autoCreateTables)
            out.print(" auto-create-tables=\"" + this.autoCreateTables + '"');

        if (parent == null ? this.autoDeleteTables
                : this.autoDeleteTables != parent.autoDeleteTables)
            out.print(" auto-delete-tables=\"" + this.autoDeleteTables + '"');

        if (parent == null ? this.autoAlterTables
                : this.autoAlterTables != parent.autoAlterTables)
            out.print(" auto-alter-tables=\"" + this.autoAlterTables + '"');

        // Written whenever it is set, even when the value was copied from the parent.
        if (this.defaultDataSource != null)
            out.print(" default-data-source=\""
                    + XMLUtils.escapeXml(this.defaultDataSource) + '"');

        if (parent == null ? this.treatZeroAsNull
                : this.treatZeroAsNull != parent.treatZeroAsNull)
            out.print(" treat-zero-as-null=\"" + this.treatZeroAsNull + '"');

        if (parent == null ? !this.seeParentDataSources
                : this.seeParentDataSources != parent.seeParentDataSources)
            out.print(" see-parent-data-sources=\"" + this.seeParentDataSources
                    + '"');

        if (parent == null ? this.prependDeploymentName
                : this.prependDeploymentName != parent.prependDeploymentName)
            out.print(" prepend-deployment-name=\""
                    + this.prependDeploymentName + '"');

        out.println(">");

        // Modules are written through their own writeDescriptorEntry in the order EJB, web,
        // client, connector.
        writeModules(out, indent + '\t', this.ejbPackages);
        writeModules(out, indent + '\t', this.webApplications);
        writeModules(out, indent + '\t', this.clients);
        writeModules(out, indent + '\t', this.connectors);

        // Writes each role's user and group mapping, not the role declaration.
        if (this.securityRoles != null) {
            for (int a = 0; a < this.securityRoles.size(); a++)
                ((SecurityRole) this.securityRoles.get(a)).writeRoleMapping(
                        out, indent + '\t');
        }

        if (this.persistencePath != null)
            out.println(indent + "\t<persistence path=\"" + XMLUtils.escapeXml(this.persistencePath)
                    + "\" />");

        if (this.libraryPaths != null)
            for (int i = 0; i < this.libraryPaths.size(); i++)
                out.println(indent + "\t<library path=\""
                        + XMLUtils.escapeXml(((String) this.libraryPaths.get(i)))
                        + "\" />");

        // Shared server settings come from the superclass.
        super.writeServerSettings(out, "\t");

        if (this.dataSourcesPath != null)
            out.println(indent + "\t<data-sources path=\""
                            + XMLUtils.escapeXml(this.dataSourcesPath)
                            + "\" />");

        if (this.resourceProviders != null)
            XMLUtils.writeElements(this.resourceProviders, out, indent + '\t');

        // getTransactionConfig creates the element if it is missing, so namespace access is always
        // written.
        this.getTransactionConfig().writeXml(out, indent + '\t');

        // Each extension appends its own elements just before the closing tag.
        if (ApplicationServer.applicationExtensions != null)
            for (int i = 0; i < ApplicationServer.applicationExtensions.length; i++)
                ApplicationServer.applicationExtensions[i].writeDeploymentConfig(this, out,
                        indent + '\t');

        out.println(indent + "</orion-application>");
    }

    /**
     * Falls back to a fixed label, so this method never returns null.
     */
    public String getDeploymentName() {
        String got = super.getDeploymentName();

        if (got != null)
            return got;

        return "Generic Enterprise Archive";
    }

    /**
     * Chooses the content context by file suffix. ".xml" means a bare descriptor with no context,
     * ".ear" opens an archive context, and any other path is wrapped in a FileBlobContext over
     * that file. For example, "apps/shop.ear" gets an archive context.
     */
    public static EnterpriseArchive open(String name, URL url,
            XMLServerConfig parent, boolean autoUnpack) throws IOException,
            InstantiationException {
        if (url.getFile().endsWith(".xml"))
            return new EnterpriseArchive(name, url, null, parent, autoUnpack);

        if (url.getFile().endsWith(".ear"))
            return new EnterpriseArchive(name, url, ContextUtils.openContext(
                    url, true), parent, autoUnpack);

        return new EnterpriseArchive(name, url, new FileBlobContext(new File(
                url.getFile()), null), parent, autoUnpack);
    }

    /**
     * Creates the list on first use; the same role can be added twice.
     */
    public void addRole(SecurityRole role) {
        if (this.securityRoles == null)
            this.securityRoles = new ArrayList();

        this.securityRoles.add(role);
    }

    /**
     * For each module type, a module coming from the deployment descriptor of an archive that has
     * a context is accepted only if an equal one is already listed. Otherwise an equal entry is
     * replaced by the new one, which inherits the old alternate descriptor if it has none of its
     * own. The change event fires unless one of the early returns is taken.
     */
    public void addModule(ModuleEntry e, boolean fromDescriptor) {
        // Lazy initialisation; clearAttributes also resets the flags and other lists, not just the
        // module lists.
        if (this.webApplications == null)
            clearAttributes();

        ModuleEntry temp;

        if (e instanceof WebModule2) {
            WebModule2 war = (WebModule2) e;

            if (fromDescriptor && !this.webApplications.contains(war)
                    && getContext() != null)
                return;

            // Unpacks a web archive only when a root URL exists, the path ends in ".war" and
            // auto-unpack is on, then points the URI at the unpacked directory. For example,
            // "shop.war" becomes "shop".
            if ((getRootUrl() != null) && war.getPath().endsWith(".war")
                    && this.autoUnpack) {
                try {
                    ApplicationServer.unpackArchive(ClassPathUtils
                            .resolveUrl(getRootUrl(), war.getPath()), true,
                            null, this.logger);

                    war.setUri(war.getPath().substring(0,
                            war.getPath().lastIndexOf('.')));
                } catch (IOException ex) {
                    // A failed unpack is only printed, and the module is still added with its
                    // original URI.
                    System.err.println("Error unpacking web-app: "
                            + ex.getMessage());
                }
            }

            temp = findMatchingModule(e, this.webApplications);

            if (temp != null)
                this.webApplications.remove(temp);

            if ((temp != null) && (temp.altDd != null) && (e.altDd == null))
                e.altDd = temp.altDd;

            this.webApplications.add(e);
        } else if (e instanceof EjbModule) {
            if (fromDescriptor && (getContext() != null)
                    && !this.ejbPackages.contains(e))
                return;

            temp = findMatchingModule(e, this.ejbPackages);

            if (temp != null)
                this.ejbPackages.remove(temp);

            if ((temp != null) && (temp.altDd != null) && (e.altDd == null))
                e.altDd = temp.altDd;

            this.ejbPackages.add(e);
        } else if (e instanceof ClientModule) {
            if (fromDescriptor && (getContext() != null)
                    && !this.clients.contains(e))
                return;

            temp = findMatchingModule(e, this.clients);

            if (temp != null)
                this.clients.remove(temp);

            if ((temp != null) && (temp.altDd != null) && (e.altDd == null))
                e.altDd = temp.altDd;

            this.clients.add(e);
        } else if (e instanceof ConnectorModule) {
            // Needed because clearAttributes leaves the connector list null.
            if (this.connectors == null)
                this.connectors = new ArrayList();

            if (fromDescriptor && (getContext() != null)
                    && !this.connectors.contains(e))
                return;

            temp = findMatchingModule(e, this.connectors);

            if (temp != null)
                this.connectors.remove(temp);

            if ((temp != null) && (temp.altDd != null) && (e.altDd == null))
                e.altDd = temp.altDd;

            this.connectors.add(e);
        }

        firePropertyChange("modules", null, e);
    }

    public List getWebModules() {
        return this.webApplications;
    }

    public List getLibraries() {
        return this.ejbPackages;
    }

    public List getResources() {
        return this.clients;
    }

    /**
     * Unlike the other module getters, this one returns a copy taken under the object lock, or the
     * shared immutable empty list.
     */
    public synchronized List getConnectors() {
        return this.connectors == null ? Collections.EMPTY_LIST
                : new ArrayList(this.connectors);
    }

    /**
     * Checks the child elements in the order web, ejb, connector, so a module element with both
     * web and ejb children becomes a web module, and one with none of them becomes a client
     * module.
     */
    public static ModuleEntry createModule(Node moduleNode)
            throws InstantiationException {
        if (XMLUtils.getChildNode(moduleNode, "web") != null)
            return new WebModule2(moduleNode);

        if (XMLUtils.getChildNode(moduleNode, "ejb") != null)
            return new EjbModule(moduleNode);

        if (XMLUtils.getChildNode(moduleNode, "connector") != null)
            return new ConnectorModule(moduleNode);

        return new ClientModule(moduleNode);
    }

    public String toString() {
        return getName();
    }

    /**
     * Linear scan by web-module id that returns the first match, or null when none matches or the
     * list is empty.
     */
    public WebModule2 getModuleConfig(String webAppName) {
        Iterator it = this.webApplications.iterator();
        WebModule2 webModule = null;
        boolean found = false;

        while (it.hasNext()) {
            webModule = (WebModule2) it.next();
            if (webModule.getId().equals(webAppName)) {
                found = true;
                break;
            }
        }

        if (found == true)
            return webModule;

        return null;
    }

    /**
     * A null collection writes nothing; each entry writes its own descriptor line.
     */
    public static void writeModules(PrintWriter out, String indent,
            Collection modules) {
        if (modules == null)
            return;

        Iterator it = modules.iterator();
        ModuleEntry current = null;

        while (it.hasNext()) {
            current = (ModuleEntry) it.next();
            current.writeDescriptorEntry(out, indent);
        }
    }

    public ArchiveInfo getArchiveInfo() {
        return this;
    }

    /**
     * Defaults the persistence path and keeps that value in the field. A path ending in a
     * separator is resolved as a directory; otherwise "/persistence" is appended, so "data"
     * becomes "data/persistence". An IOException yields null.
     */
    public URL getMetaInfUrl() {
        try {
            if (this.persistencePath == null)
                this.persistencePath = "./persistence/";

            if (this.persistencePath.endsWith("/")
                    || this.persistencePath.endsWith(File.separator))
                return ClassPathUtils.resolveUrl(getDeploymentURL(),
                        this.persistencePath);

            return ClassPathUtils.resolveUrl(getDeploymentURL(),
                    this.persistencePath + "/persistence");
        } catch (IOException ioe) {
            return null;
        }
    }

    /**
     * Archives with different names are never equal; with the same name, the superclass comparison
     * decides.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof EnterpriseArchive))
            return false;

        return ((EnterpriseArchive) obj).getName().equals(getName())
                ? super.equals(obj)
                : false;
    }

    /**
     * Returns the live security-role list, or an immutable empty list when no roles exist.
     */
    public List getLifecycleListeners() {
        return this.securityRoles == null ? Collections.EMPTY_LIST
                : this.securityRoles;
    }

    /**
     * Returns the first role whose name equals the argument, or null when there are no roles.
     */
    public SecurityRole findSecurityRole(String name) {
        if (this.securityRoles == null)
            return null;

        for (int a = 0; a < this.securityRoles.size(); a++) {
            if (((SecurityRole) this.securityRoles.get(a)).getName()
                    .equals(name))
                return (SecurityRole) this.securityRoles.get(a);
        }

        return null;
    }

    /**
     * Finds the client module's content. A file-system root is resolved as a URL and opened, and
     * any other root is searched as a subcontext, where a lookup failure leaves ctx null. If ctx
     * is still null, the module is opened from a file under the root URL: an ArchiveContext for
     * ".jar", otherwise a FileBlobContext.
     */
    public ApplicationClientArchive loadClientArchive(String moduleUri,
            ClassLoader parent) throws InstantiationException, IOException {
        Context ctx = null;
        Context rootCtx = getContext();

        if (rootCtx != null) {
            if (rootCtx instanceof FileSystemContext)
                ctx = ContextUtils.openContext(ClassPathUtils.resolveUrl(
                        ContextUtils.toUrl(rootCtx, false), moduleUri), false);
            else {
                try {
                    ctx = ContextUtils.lookupSubcontext(rootCtx, moduleUri,
                            false);
                } catch (NamingException ignore) {
                }
            }
        }

        if (ctx == null) {
            if (moduleUri.endsWith(".jar"))
                ctx = new ArchiveContext(new File(ClassPathUtils.resolveUrl(
                        getRootUrl(), moduleUri).getFile()), false);
            else
                ctx = new FileBlobContext(new File(ClassPathUtils.resolveUrl(
                        getRootUrl(), moduleUri).getFile()), null);
        }

        return new ApplicationClientArchive(moduleUri, ctx, parent);
    }

    /**
     * Resets attributes before the URL and context are set, so store and refreshFileInfo run
     * against the new location.
     */
    public void initialize(URL rootUrl, Context rootContext)
            throws IOException, InstantiationException {
        clearAttributes();
        setUrl(rootUrl);
        setContext(rootContext);
        store();
        refreshFileInfo();
    }

    /**
     * After the superclass step, and only when external files are parsed, this fills in defaults
     * for the persistence path, the log file and the principals file, and gives unmapped roles a
     * matching group.
     */
    public void prepareDeploy() throws InstantiationException {
        super.prepareDeploy();

        if (!this.parseExternalFiles)
            return;

        if (this.persistencePath == null)
            this.persistencePath = "persistence";

        // Registers "application.log" only when no log path is configured and deployment is not
        // memory-only. With a logger present, it creates the parent directories and attaches a
        // stream, and any IOException aborts deployment.
        if (((this.logPaths == null) || this.logPaths.isEmpty())
                && (!ServerComponent.memoryDeployment)) {
            this.logPaths = new ArrayList();
            this.logPaths.add("application.log");

            if (this.logger != null) {
                try {
                    URL logUrl = ClassPathUtils.resolveUrl(getDeploymentURL(),
                            "application.log");
                    IOUtils.makeParentDirs(new File(logUrl.getFile()));

                    this.logger.addLogger(new UrlOutputStream(
                            logUrl));
                } catch (IOException ioe) {
                    throw new InstantiationException(
                            "Error creating the application log at application.log: "
                                    + ioe.getMessage());
                }
            }
        }

        // Both branches create principals.xml beside the deployment descriptor when no principals
        // path is set and deployment is not memory-only. Without a separate deployment context the
        // archive must also have a context. Any failure is swallowed and leaves principalsPath
        // null.
        if (hasSeparateDeploymentContext()) {
            if ((this.principalsPath == null)
                    && (!ServerComponent.memoryDeployment)) {
                try {
                    URL fileUrl = ClassPathUtils.resolveUrl(
                            getDeploymentURL(), "principals.xml");
                    getUserManager().create(fileUrl);
                    this.principalsPath = "principals.xml";
                } catch (Throwable ex) {
                }
            }
        } else {
            if ((this.principalsPath == null) && (getContext() != null)
                    && (!ServerComponent.memoryDeployment)) {
                try {
                    URL fileUrl = ClassPathUtils.resolveUrl(
                            getDeploymentURL(), "principals.xml");
                    getUserManager().create(fileUrl);
                    this.principalsPath = "principals.xml";
                } catch (Throwable ex) {
                }
            }
        }

        if (this.securityRoles != null) {
            for (Iterator i = this.securityRoles.iterator(); i.hasNext();) {
                SecurityRole role = (SecurityRole) i.next();

                // A role with no users and no groups gets the group with its own name, if the user
                // manager knows one. For example, an unmapped role "admin" maps to group "admin".
                if (role.getUsers().isEmpty() && role.getGroups().isEmpty()) {
                    if ((getUserManager() != null)
                            && (getUserManager().getGroup(role.getName()) != null))
                        role.addGroup(role.getName());
                }
            }
        }
    }

    /**
     * Loading of externally referenced files is skipped entirely when parseExternalFiles is false.
     */
    protected void onDeploymentLoaded() throws InstantiationException {
        if (this.parseExternalFiles)
            super.onDeploymentLoaded();
    }

    /**
     * The parent's read and write access are copied only once, on the first call, so later changes
     * to the parent are not seen here.
     */
    public NamespaceAccess getTransactionConfig() {
        if (this.controller == null) {
            this.controller = new NamespaceAccess();

            if (this.parent instanceof EnterpriseArchive) {
                this.controller.setReadAccess(((EnterpriseArchive) this.parent)
                        .getTransactionConfig().getReadAccess());

                this.controller.setWriteAccess(((EnterpriseArchive) this.parent)
                        .getTransactionConfig().getWriteAccess());
            }
        }

        return this.controller;
    }

    /**
     * Reports the auto-create-tables flag.
     */
    public boolean isExploded() {
        return this.autoCreateTables;
    }

    public void setAutoCreateTables(boolean mode) {
        this.autoCreateTables = mode;
    }

    public void setAutoDeleteTables(boolean mode) {
        this.autoDeleteTables = mode;
    }

    /**
     * Reports the auto-delete-tables flag.
     */
    public boolean isValid() {
        return this.autoDeleteTables;
    }

    /**
     * Reports the auto-alter-tables flag.
     */
    public boolean isNested() {
        return this.autoAlterTables;
    }

    public boolean isRunning() {
        return false;
    }

    public String getDeploymentDirectoryName() {
        return "META-INF";
    }

    public String getArchiveFileName() {
        return "META-INF/application.xml";
    }

    public String getDeploymentFileName() {
        return "orion-application.xml";
    }

    /**
     * Returns the live data-source list, or an immutable empty list.
     */
    public List getEjbModules() {
        return this.dataSources == null ? Collections.EMPTY_LIST
                : this.dataSources;
    }

    /**
     * Records the path before any other work, so it is written back even when external parsing is
     * off.
     */
    public void loadDataSources(String path, boolean recover)
            throws InstantiationException {
        if (path == null)
            throw new InstantiationException(
                    "Missing path attribute in <data-sources> tag");

        URL configUrl = null;

        try {
            this.dataSourcesPath = path;

            if (!this.parseExternalFiles)
                return;

            configUrl = ClassPathUtils.resolveUrl(getDeploymentURL(), path);
            try {
                this.dataSources = new XMLDataSourcesConfig(configUrl)
                        .getDataSources();
            } catch (InstantiationException e) {
                // Recovery runs only on the first attempt, when the deploy context differs from
                // the archive context and a context exists. The copy stored in the archive under
                // the deployment directory is written to the file URL, and loading is retried once
                // with recover false.
                if (recover && (getDeployContext() != getContext())
                        && (getContext() != null)) {
                    try {
                        byte[] bytes = (byte[]) getContext()
                                .lookup(
                                        getDeploymentDirectoryName() + '/'
                                                + path);

                        // With a non-file URL the bytes are not written, and the parse error below
                        // is thrown instead.
                        if (configUrl.getProtocol().equals("file")) {
                            IOUtils.writePathBytes(configUrl.getFile(), bytes);
                            loadDataSources(path, false);
                            return;
                        }
                    } catch (NamingException ne) {
                        throw new InstantiationException(
                                "Bad data-source path, '" + path + ": "
                                        + ne.getMessage());
                    }
                }

                throw new InstantiationException(
                        "Error parsing data-sources config at " + configUrl
                                + ": " + e.getMessage());
            }
        } catch (MalformedURLException e) {
            throw new InstantiationException("Invalid URL: " + path);
        } catch (SAXException e) {
            throw new InstantiationException("Error parsing " + path + ": "
                    + e.getMessage());
        } catch (IOException e) {
            throw new InstantiationException("Could not read datasource file"
                    + (configUrl == null ? "" : " at " + configUrl) + ": "
                    + path);
        }
    }

    /**
     * When the list already exists and the new config has a name, every entry with that name is
     * removed first, with i-- keeping the index in place after a removal. The whole list is then
     * saved to disk.
     */
    public void addDataSource(DataSourceConfig config) throws IOException {
        if (this.dataSources == null)
            this.dataSources = new ArrayList();
        else {
            if (config.getName() != null)
                for (int i = 0; i < this.dataSources.size(); i++) {
                    DataSourceConfig current = (DataSourceConfig) this.dataSources
                            .get(i);

                    if (config.getName().equals(current.getName())) {
                        this.dataSources.remove(i);
                        i--;
                    }
                }
        }

        this.dataSources.add(config);

        saveDataSources();
    }

    /**
     * Defaults the path and keeps it; an InstantiationException while resolving the URL is ignored
     * and store is called anyway.
     */
    public void saveDataSources() throws IOException {
        if (this.dataSourcesPath == null)
            this.dataSourcesPath = "./data-sources.xml";

        XMLDataSourcesConfig xmlConfig = new XMLDataSourcesConfig(
                this.dataSources);

        try {
            xmlConfig.setUrl(ClassPathUtils.resolveUrl(getDeploymentURL(),
                    this.dataSourcesPath));
        } catch (InstantiationException ignore) {
        }

        xmlConfig.store();
    }

    /**
     * Removes every data source bound at the name through its main, EJB or pooled location, and
     * implicit ones also through their source or XA source location. The list is saved even when
     * nothing was removed.
     */
    public void saveDescriptor(String name) throws IOException {
        if (this.dataSources != null) {
            DataSourceConfig config = null;

            for (int i = 0; i < this.dataSources.size(); i++) {
                config = (DataSourceConfig) this.dataSources.get(i);

                if (name.equals(config.getLocation())
                        || name.equals(config.getEjbLocation())
                        || name.equals(config.getPooledLocation())
                        || ((name.equals(config.getSourceLocation()))
                                && (config.isImplicit())) || ((name
                                .equals(config.getXaSourceLocation())) && (config
                                .isImplicit()))) {
                    // The post-decrement makes the next pass re-examine the entry that shifted
                    // into this index.
                    this.dataSources.remove(i--);
                }
            }
        }

        saveDataSources();
    }

    /**
     * Each library path may expand to several URLs; they are concatenated in declaration order.
     */
    public URL[] getUrls() {
        if (this.libraryPaths == null)
            return new URL[0];

        List lst = new ArrayList();

        if (this.libraryPaths != null) {
            for (int a = 0; a < this.libraryPaths.size(); a++)
                lst.addAll(Arrays.asList(ClassPathUtils.expandClassPath(
                        (String) this.libraryPaths.get(a), getBaseUrl())));
        }

        return (URL[]) lst.toArray(new URL[lst.size()]);
    }

    /**
     * Returns the live library-path list, or an immutable empty list.
     */
    public List getClientModules() {
        return this.libraryPaths == null ? Collections.EMPTY_LIST
                : this.libraryPaths;
    }

    /**
     * Stores the given list itself as the library paths.
     */
    public void setClientModules(List lst) {
        this.libraryPaths = lst;
    }

    public void setParseExternalFiles(boolean parseExternalFiles) {
        this.parseExternalFiles = parseExternalFiles;
    }

    /**
     * Searches this archive's own data sources by location first, then asks a parent archive
     * recursively, then the server configuration; null when there is no such parent.
     */
    public DataSourceConfig getDataSource(String name) {
        if (this.dataSources != null) {
            for (int i = 0; i < this.dataSources.size(); i++) {
                DataSourceConfig current = (DataSourceConfig) this.dataSources
                        .get(i);

                if (name.equals(current.getLocation()))
                    return current;
            }
        }

        if (this.parent instanceof EnterpriseArchive)
            return ((EnterpriseArchive) this.parent).getDataSource(name);
        else if (this.parent instanceof XMLApplicationServerConfig)
            return ((XMLApplicationServerConfig) this.parent)
                    .getDataSourceConfig(name);
        else
            return null;
    }

    /**
     * Returns a cached schema if one exists. Without a data-sources path the lookup goes to the
     * parent, or fails when there is none. Otherwise the schema file is resolved relative to the
     * data-sources location, parsed and cached under the requested path.
     */
    public DatabaseSchema getDatabaseSchema(String path)
            throws InstantiationException {
        DatabaseSchema schema = this.databaseSchemas == null ? null
                : (DatabaseSchema) this.databaseSchemas.get(path);

        if (schema != null)
            return schema;

        try {
            if (this.dataSourcesPath == null) {
                if (this.parent instanceof EnterpriseArchive)
                    return ((EnterpriseArchive) this.parent)
                            .getDatabaseSchema(path);
                else if (this.parent instanceof XMLApplicationServerConfig)
                    return ((XMLApplicationServerConfig) this.parent)
                            .getDatabaseSchema(path);
                else
                    throw new InstantiationException(
                            "Error finding database-schema at: " + path);
            }

            URL dirUrl = ClassPathUtils.resolveUrl(getDeploymentURL(),
                    this.dataSourcesPath);
            URL url = ClassPathUtils.resolveUrl(dirUrl, path);

            schema = new DatabaseSchema(XMLUtils.parseElement(
                    IOUtils.readUrlBytes(url), this, path), path);

            if (this.databaseSchemas == null)
                this.databaseSchemas = new HashMap();

            this.databaseSchemas.put(path, schema);
        } catch (IOException e) {
            if (this.parent instanceof EnterpriseArchive)
                return ((EnterpriseArchive) this.parent).getDatabaseSchema(path);
            else if (this.parent instanceof XMLApplicationServerConfig)
                return ((XMLApplicationServerConfig) this.parent)
                        .getDatabaseSchema(path);
            else
                throw new InstantiationException(
                        "Error reading database-schema at " + path + ": "
                                + e.getMessage());
        }

        return schema;
    }

    public String getDefaultDataSource() {
        return this.defaultDataSource;
    }

    /**
     * Reports the treat-zero-as-null flag.
     */
    public boolean isSigned() {
        return this.treatZeroAsNull;
    }

    /**
     * Wraps I/O failures of autoDeploy in the InstantiationException this method declares.
     */
    protected void reloadDeployment() throws InstantiationException {
        try {
            autoDeploy();
        } catch (IOException e) {
            throw new InstantiationException("IO Error: " + e.getMessage());
        }
    }

    public void update() throws InstantiationException {
        super.update();
    }

    /**
     * Removes from all four module lists each entry whose path equals the name, or a web module
     * whose id equals it.
     */
    public void removeModulesByName(String name) {
        removeMatchingModules(this.webApplications, name);
        removeMatchingModules(this.ejbPackages, name);
        removeMatchingModules(this.clients, name);
        removeMatchingModules(this.connectors, name);
    }

    private static final void removeMatchingModules(List lst, String name) {
        if (lst == null)
            return;

        // Removal goes through the iterator, so the list can be changed safely while scanning.
        for (Iterator i = lst.iterator(); i.hasNext();) {
            ModuleEntry current = (ModuleEntry) i.next();

            if (current.getPath().equals(name)
                    || ((current instanceof WebModule2) && ((WebModule2) current)
                            .getId().equals(name)))
                i.remove();
        }
    }

    public void removeRole(SecurityRole role) {
        if (this.securityRoles == null)
            return;

        this.securityRoles.remove(role);

        // The removed role is sent as the old value, with null as the new value.
        firePropertyChange("securityRoles", role, null);
    }

    protected boolean usesFileStore() {
        return true;
    }

    /**
     * Creates the list on first use and keeps providers in declaration order.
     */
    public void addResourceProvider(ResourceProviderDescriptor descriptor) {
        if (this.resourceProviders == null)
            this.resourceProviders = new ArrayList();

        this.resourceProviders.add(descriptor);
    }

    /**
     * Returns the live resource-provider list, or an immutable empty list.
     */
    public List getAdditionalFiles() {
        return this.resourceProviders == null ? Collections.EMPTY_LIST
                : this.resourceProviders;
    }

    /**
     * Reports the see-parent-data-sources flag.
     */
    public boolean isRedeployable() {
        return seeParentDataSources;
    }

    /**
     * Matching uses ModuleEntry.equals, and the first equal entry wins; the result is null for a
     * null list or no match.
     */
    public static ModuleEntry findMatchingModule(ModuleEntry e, List lst) {
        if (lst != null) {
            ModuleEntry module;

            for (int a = 0; a < lst.size(); a++) {
                module = (ModuleEntry) lst.get(a);

                if (e.equals(module))
                    return module;
            }

            return null;
        } else
            return null;
    }

    /**
     * Runs before the constructors copy any parent settings; the module lists stay null until
     * clearAttributes runs.
     */
    private final void initDefaults() {
        this.parseExternalFiles = true;
        this.autoCreateTables = true;
        this.autoDeleteTables = false;
        this.autoAlterTables = false;
        this.treatZeroAsNull = false;
        this.seeParentDataSources = true;
    }

    /**
     * Builds a standalone archive with no parent or URL, backed by an in-memory map context.
     */
    public EnterpriseArchive(String name, boolean autoUnpack) {
        super(null);

        initDefaults();

        setName(name);
        setContext(new MapContext());
        this.autoUnpack = autoUnpack;
    }

    /**
     * Shares the parent's user manager. The URL is set before the parent settings are copied, and
     * the context is set last; ctx is null for a bare ".xml" descriptor.
     */
    public EnterpriseArchive(String name, URL url, Context ctx,
            XMLServerConfig parent, boolean autoUnpack)
            throws InstantiationException {
        super(parent, parent == null ? null : parent.getUserManager());

        initDefaults();

        setName(name);

        if (url != null)
            setUrl(url);

        if (this.parent instanceof EnterpriseArchive)
            inheritParentSettings();

        setContext(ctx);

        this.autoUnpack = autoUnpack;
    }
}
