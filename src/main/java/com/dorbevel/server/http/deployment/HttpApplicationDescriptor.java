/*
 * Holds the full configuration of one web application and moves it between XML and memory.
 * parseMainNode reads the elements of the standard descriptor, while parseDeploymentNode and
 * applyDeploymentAttribute read the deployment file. writeWebAppElements and writeOrionWebApp
 * write both forms back out. Descriptors form a chain through parent: clearAttributes copies
 * scalar settings from the parent once, at construction, while the list getters merge the parent's
 * entries with this descriptor's own on every call. The constructor has a fixed order:
 * initDefaults, then shortName, archive, wared and parent, then clearAttributes.
 * onDeploymentLoaded later turns the configured persistence and JSP-cache paths into URLs against
 * the deployment URL.
 */
package com.dorbevel.server.http.deployment;

import com.dorbevel.AccessMaskList;
import com.dorbevel.ClassPathUtils;
import com.dorbevel.ContextParam;
import com.dorbevel.ContextUtils;
import com.dorbevel.EjbReferenceContainer;
import com.dorbevel.EnvironmentEntryContainer;
import com.dorbevel.ErrorPageDescriptor;
import com.dorbevel.ExpirationSetting;
import com.dorbevel.FileBlobContext;
import com.dorbevel.FilterMappingDeployment;
import com.dorbevel.IpAccessRule;
import com.dorbevel.MimeMappingDeployment;
import com.dorbevel.ResourceReferenceContainer;
import com.dorbevel.SecurityRoleHolder;
import com.dorbevel.ServletMapping2;
import com.dorbevel.TagLibraryDescriptor;
import com.dorbevel.UrlContext;
import com.dorbevel.WebAppConfig;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ServerComponent;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.deployment.EnvironmentEntry;
import com.dorbevel.server.deployment.IconDescriptor;
import com.dorbevel.server.deployment.ResourceEnvironmentReference;
import com.dorbevel.server.deployment.ResourceReference;
import com.dorbevel.server.deployment.SecurityRole;
import com.dorbevel.server.ejb.deployment.EJBReference;
import com.dorbevel.xml.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NamingException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the settings of one web application, from its standard descriptor and its deployment file.
 * A descriptor may have a parent, and many getters return the parent's entries merged with this
 * one's own. Most mutators and getters are synchronized on the instance.
 */
public class HttpApplicationDescriptor extends ServerComponent implements WebAppConfig, EnvironmentEntryContainer, ResourceReferenceContainer, SecurityRoleHolder, EjbReferenceContainer {
   /**
    * Set only by the constructor and returned unchanged by getServerId.
    */
   protected String shortName;
   /**
    * Stored as configured, inherited from the parent by clearAttributes, written back as
    * source-directory, and resolved against the root URL only when getLocation is called.
    */
   protected String sourceDirectory;
   /**
    * Null for the root descriptor. clearAttributes copies settings from it once, and the merging
    * getters, findFilter, findServlet and isEnabled walk up through it on each call.
    */
   protected HttpApplicationDescriptor parent;
   /**
    * Parsed from the jsp-timeout attribute and inherited from the parent. getPriority returns it,
    * and buildRootAttributes writes it whenever it is nonzero.
    */
   protected int jspTimeout;
   /**
    * Like most list fields here, this starts null and is created on the first add. The getters
    * mostly hand back Collections.EMPTY_LIST or a parent's list instead of null.
    */
   protected List filters;
   protected List filterMappings;
   protected List listeners;
   protected IconDescriptor icon;
   /**
    * Set to true by a distributable element and never reset by parsing. isForward returns it, and
    * writeWebAppElements writes it as an empty distributable element.
    */
   protected boolean distributable;
   protected List parameters;
   protected List servlets;
   /**
    * Holds the servlet descriptors that have no class name, as addServlet sorts them.
    * findServletByName and findServletByPattern search only this list.
    */
   protected List jsps;
   /**
    * Entries are stored trimmed, with line breaks and tabs turned into spaces and one leading
    * slash removed, because parseWelcomeFiles cleans each name before adding it.
    */
   protected List welcomeFiles;
   /**
    * Filled by security-constraint elements. getMimeMappings returns this list, and
    * writeWebAppElements writes it with a fixed one-tab indent.
    */
   protected List securityConstraints;
   protected List servletMappings;
   protected List mimeMappings;
   /**
    * Filled only through addErrorPage. getWelcomeFiles returns this list as it is, with no parent
    * merge.
    */
   protected List errorPages;
   protected List environmentEntries;
   protected List resourceReferences;
   protected List resourceEnvironmentReferences;
   protected List ejbReferences;
   protected List securityRoles;
   protected String realmName;
   /**
    * Holds the bit value chosen in parseLoginConfig: 1, 2, 4 or 8. A value of 0 together with a
    * null realm name leaves the login-config element out when writing.
    */
   protected int authMethod;
   protected String formLoginPage;
   protected String formErrorPage;
   /**
    * Counted in seconds. The default of 1200 is 20 minutes. getMaxPostSize returns it, and
    * writeWebAppElements writes it in minutes when it divides evenly by 60.
    */
   protected int sessionTimeout;
   protected List tagLibraries;
   /**
    * Maps each virtual path to its real path exactly as configured. Relative real paths are
    * resolved only when getServerProperties is called.
    */
   protected Properties virtualMappings;
   protected String defaultCharSet;
   protected boolean retrieveLocaleFromUser;
   protected boolean internationalizeResources;
   /**
    * Set only by the constructor. When true, clearAttributes gives documentRoot an empty default,
    * the parent's document root is not inherited, and onDeploymentLoaded resolves no URLs.
    */
   protected boolean wared;
   protected boolean development;
   /**
    * Changed only by setPackaged. It makes applyDeploymentAttribute reject document-root and
    * selects the packaged roots the next time clearAttributes runs.
    */
   protected boolean packaged;
   /**
    * The path is what was configured and what gets written back. The URL is derived from it in
    * onDeploymentLoaded and returned by getDocBase.
    */
   protected URL persistenceURL;
   protected String persistenceURLPath;
   /**
    * Same split as the persistence pair: the path is configured and written back, and the URL is
    * resolved in onDeploymentLoaded and returned by getConfigUrl.
    */
   protected URL jspCacheURL;
   protected String jspCacheURLPath;
   /**
    * Both setDefaultBufferSize and the default-buffer-size attribute keep this at zero or above.
    * getWeight returns it.
    */
   protected int defaultBufferSize;
   /**
    * The string is the configured location. The File below is resolved from it lazily by
    * getWorkDir and then kept.
    */
   protected String temporaryDirectoryString;
   protected File temporaryDirectory;
   protected String resourceRoot;
   protected String documentRoot;
   protected String defaultContentType;
   protected String servletDirectory;
   protected boolean autoJoinSession;
   /**
    * Defaults to 1000. The element and attribute forms both ignore text that does not parse, and
    * getSessionTimeout returns this value.
    */
   protected long fileModificationCheckInterval;
   /**
    * Collects codebase URLs from library and classpath entries without duplicates. A child starts
    * with its own copy of the parent's list, made in clearAttributes.
    */
   protected List codebases;
   /**
    * These two lists hold the raw path tokens in the order they were given, so writeOrionWebApp
    * can write back the same library and classpath tags.
    */
   protected List privateRelativeClasspaths;
   protected List libraryPaths;
   /**
    * Maps URL pattern to servlet name, so each pattern has at most one filter servlet.
    */
   protected Map filterServlets;
   /**
    * Servlet names from session-tracker and request-tracker elements, in order. Duplicates are
    * kept.
    */
   protected List sessionTrackerServlets;
   protected List requestTrackerServlets;
   /**
    * Maps mime type to servlet name, so a repeated mime type replaces the earlier servlet.
    * getProperties merges these with the parent's chainings.
    */
   protected Properties servletChainings;
   protected boolean directoryBrowsingAllowed;
   /**
    * Any cluster-config element sets clustered. A port of 0 means unset, and getPortFor then adds
    * an offset to the base port. The id joins a random high word with the local address unless an
    * id attribute replaces it.
    */
   protected boolean clustered;
   protected String clusteringAddress;
   protected int clusteringPort;
   protected long clusteringID;
   protected String secureVersion;
   protected boolean sendSessionCookie;
   protected int sessionCookieMaxAge;
   protected String sessionCookieDomain;
   protected String sessionCookiePath;
   protected boolean autoEncodeSessionURLs;
   protected boolean autoEncodeAbsoluteSessionURLs;
   protected boolean autoReloadDynamicPages;
   protected boolean autoReloadBeans;
   /**
    * Parsed from an access-mask element and returned by getLogConfig. Unlike the other fields it
    * has package access rather than protected.
    */
   AccessMaskList accessRegionSet;
   /**
    * Together these track the mime-mappings file so isUpdated can compare its modification time.
    * The path is written back exactly as configured.
    */
   protected File mimeMappingsFile;
   protected long mimeMappingsLastModified;
   protected String mimeMappingsPath;
   /**
    * The enterprise archive this application belongs to, which may be null. Security role lookups
    * and writing consult it, and getServerProperties uses its root URL as a last resort.
    */
   protected EnterpriseArchive archive;
   protected boolean replicateServletContext;
   /**
    * Filled by expiration-setting elements. getContentTypes merges them with the parent's
    * settings.
    */
   protected List expirationSettings;
   protected boolean broadcastSessionsEveryRequest;
   /**
    * Parsed by IpAccessRule.parseAddress from allowed-hostmask and inherited from the parent.
    * getMinThreads returns it, and it is written back through formatAddress.
    */
   protected int sessionHostmask;
   protected List webAppPermissions;
   protected List jspPermissions;
   protected boolean logCompilationErrors;
   protected boolean storeSourceUsingClassName;
   /**
    * A byte code from 1 to 3 set by parseFormLoginMechanism. It must stay in that range, because
    * formatFormLoginMechanism throws on anything else when buildRootAttributes writes it.
    */
   protected byte formLoginMechanism;

   public synchronized void setDirectoryBrowsingAllowed(boolean directoryBrowsingAllowed) {
      this.directoryBrowsingAllowed = directoryBrowsingAllowed;
   }

   /**
    * Resets every setting to its default and then copies the inherited settings from the parent.
    * The constructor calls it, and create calls it again before storing, so a created file holds
    * the defaults merged with the parent's values.
    */
   protected void clearAttributes() {
      super.clearAttributes();
      // These defaults match the ones in initDefaults and the comparisons in the writers.
      // buildRootAttributes leaves out a root buffer size of 2048, and writeWebAppElements leaves
      // out a session timeout of 1200.
      this.defaultBufferSize = 2048;
      this.logCompilationErrors = false;
      this.storeSourceUsingClassName = false;
      this.tagLibraries = null;
      this.setDescription((String)null);
      this.virtualMappings = null;
      this.retrieveLocaleFromUser = false;
      // Value 1 stands for BASIC in the parseLoginConfig coding, so a fresh descriptor writes a
      // BASIC login-config unless the method is changed.
      this.authMethod = 1;
      this.formLoginPage = null;
      this.formErrorPage = null;
      this.icon = null;
      this.distributable = false;
      this.parameters = null;
      this.servlets = null;
      this.jsps = null;
      this.welcomeFiles = null;
      this.securityConstraints = null;
      this.ejbReferences = null;
      this.securityRoles = null;
      this.servletMappings = null;
      this.mimeMappings = null;
      this.errorPages = null;
      this.resourceReferences = null;
      this.resourceEnvironmentReferences = null;
      this.sessionTimeout = 1200;
      this.internationalizeResources = false;
      this.development = false;
      this.sourceDirectory = null;
      this.temporaryDirectory = null;
      this.temporaryDirectoryString = "./temp";
      // These roots depend on packaged and wared. setPackaged therefore has to happen before this
      // method runs for the packaged defaults to apply. The constructor always runs it with
      // packaged still false.
      this.resourceRoot = this.packaged ? "" : "./resources";
      // For example, a wared application gets the empty string, a packaged one that is not wared
      // gets "../", and a standalone one gets "./html".
      this.documentRoot = this.isWared() ? "" : (this.packaged ? "../" : "./html");
      this.defaultContentType = "application/octet-stream";
      this.servletDirectory = "/servlet/";
      this.autoJoinSession = false;
      this.fileModificationCheckInterval = 1000L;
      this.codebases = null;
      this.privateRelativeClasspaths = null;
      this.libraryPaths = null;
      this.filterServlets = null;
      this.sessionTrackerServlets = null;
      this.requestTrackerServlets = null;
      this.servletChainings = null;
      this.directoryBrowsingAllowed = false;
      this.clustered = false;
      this.clusteringAddress = null;
      this.clusteringPort = 0;
      this.clusteringID = 0L;
      this.mimeMappingsFile = null;
      this.mimeMappingsLastModified = 0L;
      this.mimeMappingsPath = null;
      this.sendSessionCookie = true;
      this.sessionCookieMaxAge = 0;
      this.sessionCookieDomain = null;
      this.sessionCookiePath = null;
      this.persistenceURL = null;
      this.persistenceURLPath = null;
      this.jspCacheURL = null;
      this.jspCacheURLPath = null;
      this.autoEncodeSessionURLs = true;
      this.autoEncodeAbsoluteSessionURLs = false;
      this.autoReloadDynamicPages = true;
      this.autoReloadBeans = true;
      this.defaultCharSet = null;
      this.accessRegionSet = null;
      this.broadcastSessionsEveryRequest = false;
      // Inheritance must come after the defaults above so that parent values win. It only happens
      // if parent is assigned before this runs, which the constructor takes care of.
      if (this.parent != null) {
         // Only scalar settings and codebases are inherited here. List settings such as servlets
         // and filters stay null, and the getters merge them with the parent's on each call.
         this.sessionHostmask = this.parent.sessionHostmask;
         this.defaultCharSet = this.parent.defaultCharSet;
         this.defaultBufferSize = this.parent.defaultBufferSize;
         this.logCompilationErrors = this.parent.logCompilationErrors;
         this.storeSourceUsingClassName = this.parent.storeSourceUsingClassName;
         this.jspTimeout = this.parent.jspTimeout;
         this.development = this.parent.development;
         this.sourceDirectory = this.parent.sourceDirectory;
         this.sessionTimeout = this.parent.sessionTimeout;
         this.broadcastSessionsEveryRequest = this.parent.broadcastSessionsEveryRequest;
         this.autoEncodeSessionURLs = this.parent.autoEncodeSessionURLs;
         this.autoEncodeAbsoluteSessionURLs = this.parent.autoEncodeAbsoluteSessionURLs;
         this.sendSessionCookie = this.parent.sendSessionCookie;
         this.sessionCookieMaxAge = this.parent.sessionCookieMaxAge;
         this.sessionCookieDomain = this.parent.sessionCookieDomain;
         this.sessionCookiePath = this.parent.sessionCookiePath;
         // Only the path strings are copied. Each descriptor resolves its own URLs later in
         // onDeploymentLoaded, against its own deployment URL.
         if (this.parent.persistenceURLPath != null) {
            this.persistenceURLPath = this.parent.persistenceURLPath;
         }

         if (this.parent.jspCacheURLPath != null) {
            this.jspCacheURLPath = this.parent.jspCacheURLPath;
         }

         // A packaged or wared child keeps the root computed above instead of taking the parent's.
         if (!this.packaged && !this.isWared()) {
            this.documentRoot = this.parent.documentRoot;
         }

         // getResourceRefs returns either the parent's codebase list or an empty list, never null,
         // so a child always gets its own list here, even if it is empty.
         List parentCodebases = this.parent.getResourceRefs();
         if (parentCodebases != null) {
            // The parent's codebases are copied into a new list, so later addLibraryPath or
            // addPrivateClasspath calls on this descriptor do not reach the parent's list.
            this.codebases = new ArrayList(parentCodebases);
         }

         this.directoryBrowsingAllowed = this.parent.directoryBrowsingAllowed;
         this.formLoginMechanism = this.parent.formLoginMechanism;
      } else if (this.formLoginMechanism != 1) {
         // At the root there is no parent value to inherit, so the mechanism is forced back to
         // forward-post, code 1.
         this.formLoginMechanism = 1;
      }

   }

   /**
    * Dispatches one child element of the standard descriptor by name and passes unknown names to
    * the superclass. Most branches build an entry from the node and hand it to the matching add
    * method, which keeps the list and fires a property-change event.
    */
   public void parseMainNode(Node node) throws InstantiationException {
      String nodeName = node.getNodeName();
      if (nodeName.equals("icon")) {
         this.icon = new IconDescriptor(node);
      } else if (nodeName.equals("display-name")) {
         // The display name is stored as the path.
         this.setPath(XMLUtils.getStringValue(node));
      } else if (nodeName.equals("description")) {
         this.setDescription(XMLUtils.getStringValue(node));
      } else if (nodeName.equals("distributable")) {
         this.distributable = true;
      } else if (nodeName.equals("context-param")) {
         this.parseContextParam(node);
      } else if (nodeName.equals("servlet")) {
         // Servlet descriptors are built with the root URL. addServlet then puts them in the
         // servlet list or the JSP list, depending on whether they have a class name.
         this.addServlet(new ServletDescriptor(node, this.getRootUrl()));
      } else if (nodeName.equals("filter")) {
         this.addFilter(new FilterDescriptor(node));
      } else if (nodeName.equals("filter-mapping")) {
         this.addFilterMapping(new FilterMappingDeployment(node));
      } else if (nodeName.equals("listener")) {
         this.addListener(new ListenerDescriptor(node));
      } else if (nodeName.equals("servlet-mapping")) {
         this.addServletMapping(new ServletMapping2(node));
      } else if (nodeName.equals("session-config")) {
         this.parseSessionConfig(node);
      } else if (nodeName.equals("mime-mapping")) {
         this.addMimeMapping(new MimeMappingDeployment(node));
      } else if (nodeName.equals("welcome-file-list")) {
         this.parseWelcomeFiles(node);
      } else if (nodeName.equals("error-page")) {
         this.parseErrorPage(node);
      } else if (nodeName.equals("resource-ref")) {
         this.addResourceReference(new ResourceReference(node));
      } else if (nodeName.equals("resource-env-ref")) {
         this.addResourceEnvironmentReference(new ResourceEnvironmentReference(node));
      } else if (nodeName.equals("login-config")) {
         this.parseLoginConfig(node);
      } else if (nodeName.equals("env-entry")) {
         if (this.environmentEntries == null) {
            this.environmentEntries = new ArrayList();
         }

         // These entries are added without a property-change event, unlike addEnvironmentEntry.
         this.environmentEntries.add(new EnvironmentEntry(node));
      } else if (nodeName.equals("security-role")) {
         this.addRole(new SecurityRole(node));
      } else if (nodeName.equals("security-constraint")) {
         // Each security constraint is built with a reference to this descriptor as well as its
         // node.
         this.addSecurityConstraint(new SecurityConstraint(this, node));
      } else if (nodeName.equals("ejb-ref")) {
         // ejb-ref and ejb-local-ref entries share one list and differ only in the boolean passed
         // to the EJBReference constructor, false here and true below.
         this.addEjbReference(new EJBReference(node, false));
      } else if (nodeName.equals("ejb-local-ref")) {
         this.addEjbReference(new EJBReference(node, true));
      } else if (nodeName.equals("taglib")) {
         this.addTagLibrary(new TagLibraryDescriptor(node));
      } else {
         super.parseMainNode(node);
      }

   }

   /**
    * Appends the filter and fires a filters event. Duplicate names are not checked, and findFilter
    * returns the first filter with a given name.
    */
   public synchronized void addFilter(FilterDescriptor descriptor) {
      // At the root (no parent), filters of these two classes are dropped silently, and nothing is
      // added or announced.
      if (this.parent == null && descriptor.getClassName().equals("com.norradex.http.patch.PathInvalidationFilter")) {
         return;
      }

      if (this.parent == null && descriptor.getClassName().equals("com.norradex.http.patch.WindowsPathInvalidationFilter")) {
         return;
      }

      // The list is created lazily, so a descriptor that never gets a filter keeps null.
      // getAllFilters relies on that null to mean nothing of its own.
      if (this.filters == null) {
         this.filters = new ArrayList();
      }

      this.filters.add(descriptor);
      this.firePropertyChange("filters", (Object)null, descriptor);
   }

   public synchronized void addFilterMapping(FilterMappingDeployment mapping) {
      // At the root, a mapping to one of these two filter names is dropped when no filter of that
      // name was added. This keeps mappings from pointing at the filters skipped in addFilter.
      if (this.parent == null && mapping.getFilterName().equals("invalidPathPatch") && this.findFilter("invalidPathPatch") == null) {
         return;
      }

      if (this.parent == null && mapping.getFilterName().equals("invalidWindowsPathPatch") && this.findFilter("invalidWindowsPathPatch") == null) {
         return;
      }

      // Mappings keep their arrival order. getFilterMappings places the inherited ones ahead of
      // them.
      if (this.filterMappings == null) {
         this.filterMappings = new ArrayList();
      }

      this.filterMappings.add(mapping);
      this.firePropertyChange("filterMappings", (Object)null, mapping);
   }

   /**
    * Listeners are read back through getPrecompiled, which merges them with the parent's, and are
    * written by writeWebAppElements.
    */
   public synchronized void addListener(ListenerDescriptor descriptor) {
      if (this.listeners == null) {
         this.listeners = new ArrayList();
      }

      this.listeners.add(descriptor);
      this.firePropertyChange("listeners", (Object)null, descriptor);
   }

   public synchronized List getAllFilters() {
      if (this.filters == null) {
         // Inherited filters come first, then this descriptor's own. When nothing is inherited,
         // the internal list itself is returned rather than a copy, so callers must not modify it.
         return this.parent == null ? Collections.EMPTY_LIST : this.parent.getAllFilters();
      } else {
         List inherited = this.parent == null ? null : this.parent.getAllFilters();
         // The check is by identity, so an empty list from the parent that is not
         // Collections.EMPTY_LIST still produces a combined copy.
         if (inherited != null && inherited != Collections.EMPTY_LIST) {
            // For example, a parent with filters A and B and a child with C gives a new list A, B,
            // C. Changing that list affects neither descriptor.
            ArrayList combined = new ArrayList(inherited);
            combined.addAll(this.filters);
            return combined;
         } else {
            return this.filters;
         }
      }
   }

   public synchronized List getFilterMappings() {
      if (this.filterMappings == null) {
         // Same merge as getAllFilters: parent entries first, and the internal list is returned
         // directly when nothing is inherited.
         return this.parent == null ? Collections.EMPTY_LIST : this.parent.getFilterMappings();
      } else {
         // The recursion climbs the whole chain, so a grandparent's mappings appear before the
         // parent's, and both before this descriptor's own.
         List inherited = this.parent == null ? null : this.parent.getFilterMappings();
         if (inherited != null && inherited != Collections.EMPTY_LIST) {
            ArrayList combined = new ArrayList(inherited);
            combined.addAll(this.filterMappings);
            return combined;
         } else {
            return this.filterMappings;
         }
      }
   }

   public synchronized List getPrecompiled() {
      if (this.listeners == null) {
         // Same merge as getAllFilters, over the listener list.
         return this.parent == null ? Collections.EMPTY_LIST : this.parent.getPrecompiled();
      } else {
         // As with filters, every ancestor contributes, root entries first.
         List inherited = this.parent == null ? null : this.parent.getPrecompiled();
         if (inherited != null && inherited != Collections.EMPTY_LIST) {
            ArrayList combined = new ArrayList(inherited);
            combined.addAll(this.listeners);
            return combined;
         } else {
            return this.listeners;
         }
      }
   }

   /**
    * Handles one element of the deployment file. The mapping elements look up an entry declared in
    * the standard descriptor by name and let it read its deployment values. A name with no match
    * is skipped silently, except for resource-ref-mapping, which throws.
    */
   protected void parseDeploymentNode(Node node) throws InstantiationException {
      String nodeName = node.getNodeName();
      // Comment nodes are dropped before any extension sees them.
      if (!XMLUtils.isCommentName(nodeName)) {
         String value;
         // webAppExtensions is a static array on ApplicationServer that every descriptor uses.
         if (ApplicationServer.webAppExtensions != null) {
            for(int i = 0; i < ApplicationServer.webAppExtensions.length; ++i) {
               // Registered extensions see every node first. Returning true consumes the node, so
               // the built-in handling below is skipped.
               if (ApplicationServer.webAppExtensions[i].handleDeploymentNode(this, node)) {
                  return;
               }
            }
         }

         // A missing name attribute is ignored here, while env-entry-mapping below throws for it.
         if (nodeName.equals("context-param-mapping")) {
            value = XMLUtils.getAttribute(node, "name");
            if (value != null) {
               ContextParam param = this.findInitParameter(value);
               if (param != null) {
                  param.readMappedName(node);
               }
            }
         } else if (nodeName.equals("env-entry-mapping")) {
            value = XMLUtils.getAttribute(node, "name");
            if (value == null) {
               throw new InstantiationException("env-entry-mapping with missing name attribute");
            }

            EnvironmentEntry entry = this.findEnvironmentEntry(value);
            if (entry != null) {
               entry.parseBody(node);
            }
         } else if (nodeName.equals("security-role-mapping")) {
            value = XMLUtils.getAttribute(node, "name");
            if (value != null) {
               SecurityRole role = this.findSecurityRole(value);
               if (role != null) {
                  role.parseMapping(node);
               }
            }
         } else if (nodeName.equals("virtual-directory")) {
            this.parseVirtualDirectory(node);
         } else if (nodeName.equals("development")) {
            // Here any text other than "false" (ignoring case) enables development mode, including
            // empty text. The attribute form enables it only for "true".
            this.development = !"false".equalsIgnoreCase(XMLUtils.getStringValue(node));
         } else if (nodeName.equals("mime-mappings")) {
            // The list is created before the path is checked, so it exists even when
            // parseMimeMappingsFile then throws for a missing path.
            if (this.mimeMappings == null) {
               this.mimeMappings = new ArrayList();
            }

            this.parseMimeMappingsFile(XMLUtils.getAttribute(node, "path"));
         } else if (nodeName.equals("servlet-filter")) {
            this.parseServletFilter(node);
         } else if (nodeName.equals("request-tracker")) {
            // addRequestTrackerServlet throws when the servlet-name attribute is missing.
            this.addRequestTrackerServlet(XMLUtils.getAttribute(node, "servlet-name"));
         } else if (nodeName.equals("library")) {
            // The path may list several entries, which addLibraryPath splits on semicolons, line
            // breaks and tabs. classpath below splits on semicolons and commas.
            value = XMLUtils.getAttribute(node, "path");
            if (value == null) {
               throw new InstantiationException("library tag with missing path attribute");
            }

            this.addLibraryPath(value);
         } else if (nodeName.equals("classpath")) {
            value = XMLUtils.getAttribute(node, "path");
            if (value == null) {
               throw new InstantiationException("classpath tag with missing path attribute");
            }

            this.addPrivateClasspath(value);
         } else if (nodeName.equals("cluster-config")) {
            // Any cluster-config element turns clustering on, whatever its attributes.
            this.parseClusterConfig(node);
         } else if (nodeName.equals("servlet-chaining")) {
            this.parseServletChaining(node);
         } else if (nodeName.equals("session-tracking")) {
            this.parseSessionTracking(node);
         } else if (nodeName.equals("ejb-ref-mapping")) {
            value = XMLUtils.getAttribute(node, "name");
            if (value != null) {
               EJBReference reference = this.findEjbReference(value);
               if (reference != null) {
                  reference.loadLocation(node);
               }
            }
         } else if (nodeName.equals("mime-mapping-deployment")) {
            this.parseMimeMappingDeployment(node);
         } else if (nodeName.equals("resource-ref-mapping")) {
            value = XMLUtils.getAttribute(node, "name");
            if (value != null) {
               // A ResourceReference can be assigned to this variable, so both lookups share it
               // and parseNode is called on whichever entry was found.
               ResourceEnvironmentReference reference = this.findResourceReference(value);
               if (reference == null) {
                  reference = this.findResourceEnvironmentReference(value);
               }

               if (reference == null) {
                  // Both lookups came back null at this point, so the lookup order (resource-ref,
                  // then resource-env-ref) decides which entry a shared name maps to.
                  throw new InstantiationException("resource-" + (reference instanceof ResourceReference ? "" : "env-") + "ref '" + value + "' referenced from resource-ref-mapping not found");
               }

               reference.parseNode(node);
            }
         } else if (nodeName.equals("access-mask")) {
            try {
               // Any failure while parsing the mask, not only an InstantiationException, is turned
               // into an InstantiationException that carries the original message.
               this.accessRegionSet = AccessMaskList.parse(node);
            } catch (Exception e) {
               throw new InstantiationException("Error initializing AccessRegionSet: " + e.getMessage());
            }
         } else if (nodeName.equals("persistence-path")) {
            // Only the path is stored here. onDeploymentLoaded resolves it against the deployment
            // URL.
            this.persistenceURLPath = XMLUtils.getStringValue(node);
         } else if (nodeName.equals("jsp-cache-directory")) {
            this.jspCacheURLPath = XMLUtils.getStringValue(node);
         } else if (nodeName.equals("autoreload-jsp-beans")) {
            // The element form follows the same rule as the attribute form: only "false", ignoring
            // case, turns bean reloading off.
            this.autoReloadBeans = !"false".equalsIgnoreCase(XMLUtils.getStringValue(node));
         } else if (nodeName.equals("expiration-setting")) {
            // Settings are appended in document order and merged with the parent's by
            // getContentTypes.
            this.addExpirationSetting(new ExpirationSetting(node));
         } else if (nodeName.equals("file-modification-check-interval")) {
            try {
               // Text that does not parse leaves the previous interval in place.
               this.fileModificationCheckInterval = Long.parseLong(XMLUtils.getStringValue(node));
            } catch (Exception e) {
            }
         } else if (nodeName.equals("servlet-webdir")) {
            // The element form is normalized to a leading and trailing slash, so "servlet" becomes
            // "/servlet/". The attribute form in applyDeploymentAttribute stores its value
            // unchanged.
            value = XMLUtils.getStringValue(node);
            if (!value.startsWith("/")) {
               value = "/" + value;
            }

            if (!value.endsWith("/")) {
               value = value + '/';
            }

            this.servletDirectory = value;
         } else if (!nodeName.equals("web-app") && !nodeName.equals("orion-web-app")) {
            super.parseDeploymentNode(node);
         } else {
            // The root elements recurse into their children through parseNode. Any other unknown
            // name goes to the superclass.
            this.parseNode(node, false);
         }

      }
   }

   /**
    * Unlike most add methods here, this one fires no property-change event.
    */
   public synchronized void addExpirationSetting(ExpirationSetting setting) {
      if (this.expirationSettings == null) {
         this.expirationSettings = new ArrayList();
      }

      this.expirationSettings.add(setting);
   }

   /**
    * Returns the expiration settings with the parent's entries ahead of this descriptor's own.
    */
   public synchronized List getContentTypes() {
      if (this.expirationSettings == null) {
         // With a parent, the parent's result is never null, so any descriptor that has a parent
         // and its own settings gets a fresh combined list.
         return this.parent != null ? this.parent.getContentTypes() : Collections.EMPTY_LIST;
      } else {
         // inherited is null only at the root, where the own list is returned directly and not
         // copied.
         List inherited = this.parent == null ? null : this.parent.getContentTypes();
         if (inherited == null) {
            return this.expirationSettings;
         } else {
            ArrayList combined = new ArrayList(inherited);
            combined.addAll(this.expirationSettings);
            return combined;
         }
      }
   }

   /**
    * Applies one attribute of the deployment root element by name and passes unknown names to the
    * superclass. Numbers that do not parse are ignored silently, so a mistyped value keeps the
    * default or inherited setting.
    */
   protected void applyDeploymentAttribute(String name, String value) throws InstantiationException {
      if (name.equals("document-root")) {
         if (this.packaged) {
            // Packaged applications have a fixed document root that depends on the packaging, so
            // this attribute is rejected for them.
            throw new InstantiationException("document-root can only be used when using standalone configs, Servlet 2.2 packaged apps have a preset root");
         }

         // Running after clearAttributes, this overrides both the computed default root and any
         // root inherited from the parent.
         this.documentRoot = value;
      } else if (name.equals("directory-browsing")) {
         if (value.equals("allow")) {
            this.directoryBrowsingAllowed = true;
         } else {
            if (!value.equals("deny")) {
               // Only "allow" and "deny" are accepted. They are compared exactly, so case matters.
               throw new InstantiationException("Illegal directory-browsing attribute value: '" + value + "', legal values are 'allow' and 'deny'");
            }

            this.directoryBrowsingAllowed = false;
         }
      } else if (name.equals("autoreload-jsp-pages")) {
         // The two autoreload settings default to on and only "false" turns them off. The flags
         // below stay off unless the value is "true".
         this.autoReloadDynamicPages = !"false".equalsIgnoreCase(value);
      } else if (name.equals("autoreload-jsp-beans")) {
         this.autoReloadBeans = !"false".equalsIgnoreCase(value);
      } else if (name.equals("autojoin-session")) {
         this.autoJoinSession = "true".equalsIgnoreCase(value);
      } else if (name.equals("temporary-directory")) {
         // Only the string is stored. getWorkDir resolves it on first use and then keeps the
         // result.
         this.temporaryDirectoryString = value;
      } else if (name.equals("get-locale-from-user")) {
         this.retrieveLocaleFromUser = "true".equalsIgnoreCase(value);
      } else if (name.equals("internationalize-resources")) {
         this.internationalizeResources = "true".equalsIgnoreCase(value);
      } else if (name.equals("jsp-cache-directory")) {
         // "jsp-cache-directory" and "jsp-cache-path" are synonyms for the same setting.
         this.jspCacheURLPath = value;
      } else if (name.equals("jsp-cache-path")) {
         this.jspCacheURLPath = value;
      } else if (name.equals("development")) {
         this.development = "true".equalsIgnoreCase(value);
      } else if (name.equals("replicate-servlet-context")) {
         // Returned by isIncludeOverride.
         this.replicateServletContext = "true".equalsIgnoreCase(value);
      } else if (name.equals("source-directory")) {
         this.sourceDirectory = value;
      } else if (name.equals("servlet-webdir")) {
         this.servletDirectory = value;
      } else if (name.equals("persistence-path")) {
         this.persistenceURLPath = value;
      } else if (name.equals("default-charset")) {
         this.defaultCharSet = value;
      } else if (name.equals("default-mime-type")) {
         // Read back through getRealm. buildRootAttributes compares it with the parent's value to
         // decide whether to write it.
         this.defaultContentType = value;
      } else if (name.equals("log-compilation-errors")) {
         this.logCompilationErrors = "true".equalsIgnoreCase(value);
      } else if (name.equals("store-source-by-classname")) {
         this.storeSourceUsingClassName = "true".equalsIgnoreCase(value);
      } else if (name.equals("file-modification-check-interval")) {
         try {
            this.fileModificationCheckInterval = Long.parseLong(value);
         } catch (Exception e) {
         }
      } else if (name.equals("default-buffer-size")) {
         try {
            // A negative size is clamped to 0, and a value that does not parse leaves the previous
            // size unchanged.
            this.defaultBufferSize = Integer.parseInt(value);
            if (this.defaultBufferSize < 0) {
               this.defaultBufferSize = 0;
            }
         } catch (Exception e) {
         }
      } else if (name.equals("jsp-timeout")) {
         try {
            // A value that does not parse leaves the previous timeout unchanged.
            this.jspTimeout = Integer.parseInt(value);
         } catch (Exception e) {
         }
      } else if (name.equals("secure-version")) {
         // Stored as given, and buildRootAttributes writes it back as given.
         this.secureVersion = value;
      } else if (name.equals("form-login-mechanism")) {
         // An unknown mechanism name throws from parseFormLoginMechanism before the field is
         // assigned, so the field keeps a value from 1 to 3.
         this.formLoginMechanism = parseFormLoginMechanism(value);
      } else {
         super.applyDeploymentAttribute(name, value);
      }
   }

   /**
    * Maps the form-login-mechanism text to its byte code: forward-post 1, forward 2, redirect 3.
    * Any other text is rejected. formatFormLoginMechanism is the exact inverse.
    */
   public static byte parseFormLoginMechanism(String value) throws InstantiationException {
      // Names are compared exactly, so case matters and "Redirect" is rejected.
      if (value.equals("forward-post")) {
         return 1;
      } else if (value.equals("redirect")) {
         return 3;
      } else if (value.equals("forward")) {
         return 2;
      } else {
         throw new InstantiationException("Invalid form-login-mechanism attribute value: '" + value + '\'');
      }
   }

   /**
    * The inverse of parseFormLoginMechanism. Any byte outside 1 to 3 throws, so a stored mechanism
    * must always be one of those values.
    */
   public static String formatFormLoginMechanism(byte mechanism) {
      switch (mechanism) {
         case 1:
            return "forward-post";
         case 2:
            return "forward";
         case 3:
            return "redirect";
         default:
            throw new IllegalArgumentException("Illegal mechanism type: " + mechanism);
      }
   }

   /**
    * Both param-name and param-value are required, description is optional, and any other subtag
    * is rejected. If a subtag repeats, the last one wins.
    */
   protected void parseContextParam(Node node) throws InstantiationException {
      // Text and other nodes whose names are not comments are checked against the three allowed
      // subtag names.
      NodeList children = node.getChildNodes();
      String paramName = null;
      String paramValue = null;
      String description = null;

      for(int i = 0; i < children.getLength(); ++i) {
         String childName = children.item(i).getNodeName();
         if (!XMLUtils.isCommentName(childName)) {
            if (childName.equals("param-name")) {
               paramName = XMLUtils.getStringValue(children.item(i));
            } else if (childName.equals("param-value")) {
               paramValue = XMLUtils.getStringValue(children.item(i));
            } else {
               if (!childName.equals("description")) {
                  throw new InstantiationException("Unknown context-param subtag: " + childName);
               }

               description = XMLUtils.getStringValue(children.item(i));
            }
         }
      }

      if (paramName == null) {
         throw new InstantiationException("context-param with missing param-name subtag");
      } else if (paramValue == null) {
         throw new InstantiationException("context-param with missing param-value subtag");
      } else {
         if (this.parameters == null) {
            this.parameters = new ArrayList();
         }

         // Parameters are appended with no duplicate-name check. findInitParameter returns the
         // first match, while getInitParams lets the last one win.
         this.parameters.add(new ContextParam(paramName, paramValue, description));
      }
   }

   /**
    * Turns the configured persistence and JSP-cache paths into URLs. Paths that were never
    * configured leave their URLs null.
    */
   protected void onDeploymentLoaded() throws InstantiationException {
      // MalformedURLException is itself an IOException, so the inner catches must stay inside this
      // outer one to keep their specific messages. Any other IO failure gets the generic message.
      try {
         try {
            // Both paths resolve against the deployment URL. For wared applications they are never
            // resolved, so getDocBase and getConfigUrl stay null.
            if (this.persistenceURLPath != null && !this.isWared()) {
               this.persistenceURL = ClassPathUtils.resolveUrl(this.getDeploymentURL(), this.persistenceURLPath);
            }
         } catch (MalformedURLException e) {
            throw new InstantiationException("Invalid persistence-path: " + e.getMessage());
         }

         try {
            if (this.jspCacheURLPath != null && !this.isWared()) {
               this.jspCacheURL = ClassPathUtils.resolveUrl(this.getDeploymentURL(), this.jspCacheURLPath);
            }
         } catch (MalformedURLException e) {
            throw new InstantiationException("Invalid jsp-cache-directory path: " + e.getMessage());
         }
      } catch (IOException e) {
         throw new InstantiationException("IO error: " + e.getMessage());
      }
   }

   /**
    * Registers a filter servlet from the attributes of a servlet-filter element.
    */
   protected void parseServletFilter(Node node) throws InstantiationException {
      node.getChildNodes();
      String servletName = XMLUtils.getAttribute(node, "servlet-name");
      String urlPattern = XMLUtils.getAttribute(node, "url-pattern");
      // A missing servlet-name throws, while a missing url-pattern is filled in with "*".
      if (servletName == null) {
         throw new InstantiationException("servlet-filter tag with missing 'servlet-name' attribute");
      } else {
         // A missing pattern becomes "*". Other patterns get a leading slash unless they already
         // start with "/" or "*.", so "foo" becomes "/foo" and "*.jsp" stays as it is.
         if (urlPattern == null) {
            urlPattern = "*";
         } else if (!urlPattern.startsWith("/") && !urlPattern.startsWith("*.")) {
            urlPattern = "/".concat(urlPattern);
         }

         this.addFilterServlet(servletName, urlPattern);
      }
   }

   public synchronized void addServlet(ServletDescriptor descriptor) {
      // A descriptor without a class name is treated as a JSP entry and goes to the JSP list
      // instead.
      if (descriptor.getClassName() != null) {
         if (this.servlets == null) {
            this.servlets = new ArrayList();
         }

         this.servlets.add(descriptor);
         this.firePropertyChange("servlets", (Object)null, descriptor);
      } else {
         if (this.jsps == null) {
            this.jsps = new ArrayList();
         }

         this.jsps.add(descriptor);
         this.firePropertyChange("jsps", (Object)null, descriptor);
      }

   }

   /**
    * Mappings are kept in order with no duplicate check. getErrorPages returns them with this
    * descriptor's own entries ahead of the inherited ones.
    */
   public synchronized void addServletMapping(ServletMapping2 mapping) {
      if (this.servletMappings == null) {
         this.servletMappings = new ArrayList();
      }

      this.servletMappings.add(mapping);
      this.firePropertyChange("servletMappings", (Object)null, mapping);
   }

   /**
    * Records one virtual-directory mapping from its two required attributes.
    */
   protected void parseVirtualDirectory(Node node) throws InstantiationException {
      node.getChildNodes();
      String virtualPath = XMLUtils.getAttribute(node, "virtual-path");
      String realPath = XMLUtils.getAttribute(node, "real-path");
      // The map is created before the attributes are checked. A repeated virtual-path replaces the
      // earlier real path.
      if (this.virtualMappings == null) {
         this.virtualMappings = new Properties();
      }

      if (virtualPath == null) {
         throw new InstantiationException("Missing 'virtual-path' attribute in virtual-directory tag");
      } else if (realPath == null) {
         throw new InstantiationException("Missing 'real-path' attribute in virtual-directory tag");
      } else {
         // The real path is stored raw. getServerProperties resolves relative ones against the
         // application's location later.
         this.virtualMappings.put(virtualPath, realPath);
      }
   }

   /**
    * Records one servlet-chaining entry from its two required attributes.
    */
   protected void parseServletChaining(Node node) throws InstantiationException {
      node.getChildNodes();
      String mimeType = XMLUtils.getAttribute(node, "mime-type");
      String servletName = XMLUtils.getAttribute(node, "servlet-name");
      // A repeated mime-type replaces the servlet it was chained to before.
      if (this.servletChainings == null) {
         this.servletChainings = new Properties();
      }

      if (mimeType == null) {
         throw new InstantiationException("Missing 'mime-type' attribute in servlet-chaining tag");
      } else if (servletName == null) {
         throw new InstantiationException("Missing 'servlet-name' attribute in servlet-chaining tag");
      } else {
         // getProperties merges these chainings with the parent's, and this descriptor's own
         // entries override the parent's for the same mime type.
         this.servletChainings.put(mimeType, servletName);
      }
   }

   /**
    * Reads the only allowed subtag, session-timeout. Any other subtag throws. When session-timeout
    * appears several times, the last one wins.
    */
   protected void parseSessionConfig(Node node) throws InstantiationException {
      NodeList children = node.getChildNodes();
      String timeout = null;

      for(int i = 0; i < children.getLength(); ++i) {
         String childName = children.item(i).getNodeName();
         if (!XMLUtils.isCommentName(childName)) {
            if (!childName.equals("session-timeout")) {
               throw new InstantiationException("Unknown session-config subtag: " + childName);
            }

            // Whitespace around the value is trimmed before the unit suffix is checked, so " 30m "
            // still parses as 30 minutes.
            timeout = XMLUtils.getStringValue(children.item(i)).trim();
         }
      }

      if (timeout != null) {
         // A trailing "s" means seconds; otherwise the value is minutes, optionally suffixed with "m".
         try {
            if (timeout.endsWith("s")) {
               // The timeout is stored in seconds: "90s" gives 90, while "30" and "30m" both give
               // 1800. Text that does not parse keeps the current value, which is 1200 or the
               // parent's.
               this.sessionTimeout = Integer.parseInt(timeout.substring(0, timeout.length() - 1));
            } else {
               if (timeout.endsWith("m")) {
                  timeout = timeout.substring(0, timeout.length() - 1);
               }

               // The minutes are multiplied by 60 in int arithmetic, so counts above
               // Integer.MAX_VALUE / 60 wrap around.
               this.sessionTimeout = Integer.parseInt(timeout) * 60;
            }
         } catch (NumberFormatException e) {
         }

      }
   }

   /**
    * Appends the name without cleaning it and fires a welcomeFiles event. parseWelcomeFiles does
    * the cleanup before calling this.
    */
   public synchronized void addWelcomeFile(String file) {
      if (this.welcomeFiles == null) {
         this.welcomeFiles = new ArrayList();
      }

      this.welcomeFiles.add(file);
      this.firePropertyChange("welcomeFiles", (Object)null, file);
   }

   /**
    * Attaches deployment settings to a mime mapping chosen by its extension. A node without an
    * extension attribute is ignored.
    */
   public void parseMimeMappingDeployment(Node node) throws InstantiationException {
      String extension = XMLUtils.getAttribute(node, "extension");
      if (extension != null) {
         // A new mapping starts with the extension as both key and value, and then the node fills
         // in the rest.
         MimeMappingDeployment existing = this.mimeMappings != null ? this.findMimeMapping(extension) : null;
         if (existing == null) {
            MimeMappingDeployment created = new MimeMappingDeployment();
            created.setKey(extension);
            created.setValue(extension);
            created.readFromNode(node);
            this.addMimeMapping(created);
         } else {
            existing.readFromNode(node);
         }

      }
   }

   /**
    * Searches only this descriptor's mappings and returns the first one whose key equals the
    * extension, or null. The extension must not be null, because equals is called on it.
    */
   public MimeMappingDeployment findMimeMapping(String extension) {
      if (this.mimeMappings != null) {
         for(int i = 0; i < this.mimeMappings.size(); ++i) {
            MimeMappingDeployment mapping = (MimeMappingDeployment)this.mimeMappings.get(i);
            if (extension.equals(mapping.getKey())) {
               return mapping;
            }
         }
      }

      return null;
   }

   /**
    * Adds a mapping, or folds it into an existing mapping with the same key.
    */
   public synchronized void addMimeMapping(MimeMappingDeployment mapping) {
      boolean replaced = false;
      if (this.mimeMappings == null) {
         this.mimeMappings = new ArrayList();
      } else {
         // An existing mapping with the same key is updated in place and keeps its position. Its
         // request handler is kept unless the new mapping brings one.
         MimeMappingDeployment existing = this.findMimeMapping((String)mapping.getKey());
         if (existing != null) {
            replaced = true;
            existing.setKey((String)mapping.getKey());
            existing.setValue((String)mapping.getValue());
            if (mapping.getRequestHandler() != null) {
               existing.setRequestHandler(mapping.getRequestHandler());
            }
         }
      }

      if (!replaced) {
         this.mimeMappings.add(mapping);
      }

      // The event always carries the passed mapping, even when an existing entry absorbed its
      // values.
      this.firePropertyChange("mimeMappings", (Object)null, mapping);
   }

   /**
    * Collects welcome-file children in document order. Other children are ignored.
    */
   protected void parseWelcomeFiles(Node node) {
      NodeList children = node.getChildNodes();

      for(int i = 0; i < children.getLength(); ++i) {
         Node child = children.item(i);
         String childName = child.getNodeName();
         if (!XMLUtils.isCommentName(childName) && childName.equals("welcome-file")) {
            String file = XMLUtils.getStringValue(child);
            // Line breaks and tabs inside the name become spaces. Leading ones are removed by trim
            // below anyway.
            if (file.indexOf(10) > 0) {
               file = file.replace('\n', ' ');
            }

            if (file.indexOf(13) > 0) {
               file = file.replace('\r', ' ');
            }

            if (file.indexOf(9) > 0) {
               file = file.replace('\t', ' ');
            }

            file = file.trim();
            // One leading slash is stripped, so " /index.html " becomes "index.html". A name that
            // ends up empty is dropped.
            if (file.startsWith("/")) {
               file = file.substring(1);
            }

            if (file != null && file.length() > 0) {
               this.addWelcomeFile(file);
            }
         }
      }

   }

   /**
    * Reads realm-name, auth-method and the form pages from login-config. Only children named #text
    * are skipped by name. Other unknown children are ignored rather than rejected.
    */
   protected void parseLoginConfig(Node node) throws InstantiationException {
      NodeList children = node.getChildNodes();
      if (children != null) {
         for(int i = 0; i < children.getLength(); ++i) {
            Node child = children.item(i);
            String childName = child.getNodeName();
            String method;
            if (!childName.equals("#text")) {
               if (childName.equals("realm-name")) {
                  // getDisplayName returns this realm name in place of the component name whenever
                  // it is set.
                  this.realmName = XMLUtils.getStringValue(child);
               }

               // Inside form-login-config, only the two page elements are read. Any other element
               // there is ignored.
               if (childName.equals("form-login-config")) {
                  NodeList formChildren = child.getChildNodes();
                  if (formChildren != null) {
                     for(int j = 0; j < formChildren.getLength(); ++j) {
                        Node formChild = formChildren.item(j);
                        if (formChild.getNodeName().equals("form-login-page")) {
                           this.formLoginPage = XMLUtils.getStringValue(formChild);
                        } else if (formChild.getNodeName().equals("form-error-page")) {
                           this.formErrorPage = XMLUtils.getStringValue(formChild);
                        }
                     }
                  }
               } else if (childName.equals("auth-method")) {
                  // The method is trimmed and compared ignoring case, so " form " selects FORM.
                  // Text that is missing or unknown falls through to the exception below.
                  method = XMLUtils.getStringValue(child);
                  if (method != null) {
                     method = method.trim();
                  }

                  // Auth methods are stored as bit values: BASIC 1, DIGEST 2, FORM 4, CLIENT-CERT
                  // 8. Missing or unknown text throws.
                  if ("BASIC".equalsIgnoreCase(method)) {
                     this.authMethod = 1;
                  } else if ("DIGEST".equalsIgnoreCase(method)) {
                     this.authMethod = 2;
                  } else if ("FORM".equalsIgnoreCase(method)) {
                     this.authMethod = 4;
                  } else {
                     if (!"CLIENT-CERT".equalsIgnoreCase(method)) {
                        throw new InstantiationException("Unknown auth-method: " + method + ", valid methods are: BASIC, DIGEST, FORM, CLIENT-CERT");
                     }

                     this.authMethod = 8;
                  }
               }
            }
         }

         // This check runs after all children are read, so form-login-config may come before or
         // after auth-method.
         if (this.authMethod == 4 && this.formLoginPage == null) {
            throw new InstantiationException("form-login-page must be specified when using form-auth");
         }
      }

      // Both form pages are stored with a leading slash, so "login.jsp" becomes "/login.jsp".
      if (this.formLoginPage != null && !this.formLoginPage.startsWith("/")) {
         this.formLoginPage = "/" + this.formLoginPage;
      }

      if (this.formErrorPage != null && !this.formErrorPage.startsWith("/")) {
         this.formErrorPage = "/" + this.formErrorPage;
      }

   }

   /**
    * Collects error-code, exception-type and location. A later duplicate subtag overrides an
    * earlier one, and a missing location is passed on as null.
    */
   protected void parseErrorPage(Node node) throws InstantiationException {
      NodeList children = node.getChildNodes();
      String errorCode = null;
      String exceptionType = null;
      String location = null;

      for(int i = 0; i < children.getLength(); ++i) {
         String childName = children.item(i).getNodeName();
         if (!XMLUtils.isCommentName(childName)) {
            if (childName.equals("error-code")) {
               errorCode = XMLUtils.getStringValue(children.item(i));
            }

            if (childName.equals("exception-type")) {
               exceptionType = XMLUtils.getStringValue(children.item(i));
            } else if (childName.equals("location")) {
               location = XMLUtils.getStringValue(children.item(i));
            }
         }
      }

      // With an error-code, any exception-type is ignored. Without one, the page is keyed by
      // exception type with code -1.
      if (errorCode != null) {
         try {
            // For example, error-code 404 with location /nf.jsp gives a descriptor with code 404
            // and no exception type, while a code of "abc" throws.
            this.addErrorPage(new ErrorPageDescriptor(Integer.parseInt(errorCode), (String)null, location));
         } catch (NumberFormatException e) {
            throw new InstantiationException("Invalid error-code value in error-page tag: " + errorCode + " (must be numeric)");
         }
      } else {
         this.addErrorPage(new ErrorPageDescriptor(-1, exceptionType, location));
      }

   }

   /**
    * Merges welcome files across the chain. Unlike the other merges, this descriptor's own entries
    * come before the parent's. At the root with no entries, an empty list is created and stored,
    * so the caller gets the internal list itself.
    */
   public synchronized List getListeners() {
      if (this.welcomeFiles != null && !this.welcomeFiles.isEmpty()) {
         // An empty own list counts as having none, so the parent's result is returned in its
         // place.
         if (this.parent != null && !this.parent.getListeners().isEmpty()) {
            ArrayList combined = new ArrayList();
            combined.addAll(this.welcomeFiles);
            combined.addAll(this.parent.getListeners());
            return combined;
         } else {
            return this.welcomeFiles;
         }
      } else if (this.parent != null) {
         return this.parent.getListeners();
      } else {
         if (this.welcomeFiles == null) {
            this.welcomeFiles = new ArrayList();
         }

         return this.welcomeFiles;
      }
   }

   /**
    * Returns the error page list directly, without any parent merge.
    */
   public synchronized List getWelcomeFiles() {
      return this.errorPages == null ? Collections.EMPTY_LIST : this.errorPages;
   }

   /**
    * No event is fired and duplicates are kept.
    */
   public synchronized void addErrorPage(ErrorPageDescriptor errorPage) {
      if (this.errorPages == null) {
         this.errorPages = new ArrayList();
      }

      this.errorPages.add(errorPage);
   }

   /**
    * Searches this descriptor's servlets by name, then the ancestors. JSP entries, which have no
    * class name, are not searched.
    */
   public synchronized ServletDescriptor findServlet(String name, boolean create) {
      if (this.servlets != null) {
         for(int i = 0; i < this.servlets.size(); ++i) {
            ServletDescriptor descriptor = (ServletDescriptor)this.servlets.get(i);
            if (descriptor.getName().equals(name)) {
               return descriptor;
            }
         }
      }

      // Lookups fall through to the parent before anything is created, so only the root descriptor
      // ever creates.
      if (this.parent != null) {
         return this.parent.findServlet(name, create);
      } else if (create) {
         // The created descriptor uses the name as its class name and is not added to any list, so
         // repeated lookups create new instances.
         ServletDescriptor descriptor = new ServletDescriptor();
         descriptor.setName(name);
         descriptor.setClassName(name);
         return descriptor;
      } else {
         return null;
      }
   }

   public synchronized ServletDescriptor findServletByName(String path) {
      // Only the JSP list is searched, matched on the JSP page. The parent is not consulted.
      if (path == null) {
         throw new NullPointerException("Path was null");
      } else {
         if (this.jsps != null) {
            for(int i = 0; i < this.jsps.size(); ++i) {
               ServletDescriptor descriptor = (ServletDescriptor)this.jsps.get(i);
               if (path.equals(descriptor.getJspPage())) {
                  return descriptor;
               }
            }
         }

         return null;
      }
   }

   /**
    * Matches JSP entries by name in this descriptor only. name must not be null, because equals is
    * called on it.
    */
   public synchronized ServletDescriptor findServletByPattern(String name) {
      if (this.jsps != null) {
         for(int i = 0; i < this.jsps.size(); ++i) {
            ServletDescriptor descriptor = (ServletDescriptor)this.jsps.get(i);
            if (name.equals(descriptor.getName())) {
               return descriptor;
            }
         }
      }

      return null;
   }

   /**
    * Builds a new map from parameter name to mapped value on every call.
    */
   public synchronized Map getInitParams() {
      if (this.parameters == null) {
         // Null, not an empty map, when there are no parameters. For duplicate parameter names,
         // the later entry wins.
         return null;
      } else {
         HashMap params = new HashMap();
         Iterator iterator = this.parameters.iterator();

         while(iterator.hasNext()) {
            ContextParam param = (ContextParam)iterator.next();
            // Values come from getMappedValue, so a context-param-mapping in the deployment file
            // can change what callers see.
            params.put(param.getParamName(), param.getMappedValue());
         }

         return params;
      }
   }

   /**
    * Reports the autoreload-jsp-pages setting, which stays on unless it is set to "false".
    */
   public synchronized boolean isCompressed() {
      return this.autoReloadDynamicPages;
   }

   /**
    * Reports the autojoin-session setting, which is off unless it is set to "true".
    * clearAttributes does not inherit it, though buildRootAttributes compares it with the parent's
    * value.
    */
   public synchronized boolean isAutoReload() {
      return this.autoJoinSession;
   }

   public synchronized void setAutoJoinSession(boolean autoJoinSession) {
      this.autoJoinSession = autoJoinSession;
   }

   public synchronized int getSessionCookieMaxAge() {
      return this.sessionCookieMaxAge;
   }

   public synchronized void setSendSessionCookie(boolean sendSessionCookie) {
      this.sendSessionCookie = sendSessionCookie;
   }

   public synchronized boolean isEnabled() {
      boolean enabled = false;
      // Clustering counts as enabled if this descriptor or any ancestor is clustered.
      if (this.clustered || this.parent != null && this.parent.isEnabled()) {
         enabled = true;
      }

      return enabled;
   }

   public synchronized int getPortFor(int offset) {
      // With no port configured, the base port plus the offset is used: offset 2 gives 9129. A
      // configured port ignores the offset.
      return this.clusteringPort == 0 ? 9127 + offset : this.clusteringPort;
   }

   /**
    * Returns the clustering id. It is zero until a cluster-config is parsed or setClusteringID is
    * called.
    */
   public synchronized long getMaxAgeFor() {
      return this.clusteringID;
   }

   /**
    * Returns the address for the configured clustering host, filling in a default host first if
    * none is set.
    */
   public synchronized InetAddress getBindAddress() throws InstantiationException {
      if (this.clusteringAddress == null) {
         // The default address is stored in the field, so afterwards writeOrionWebApp also writes
         // it as the host attribute.
         this.clusteringAddress = "230.0.0.1";
      }

      try {
         // A host name may need a lookup here. Any failure becomes an InstantiationException that
         // names the host.
         return InetAddress.getByName(this.clusteringAddress);
      } catch (UnknownHostException e) {
         throw new InstantiationException("Unknown clustering host: " + this.clusteringAddress);
      }
   }

   /**
    * Returns the mime mappings merged across the chain. When the chain above has none, the own
    * list or an empty list is returned.
    */
   public synchronized List getFilters() {
      if (this.parent != null && !this.parent.getFilters().isEmpty()) {
         if (this.mimeMappings == null) {
            return this.parent.getFilters();
         } else {
            ArrayList combined = new ArrayList();
            combined.addAll(this.parent.getFilters());
            // Own entries replace equal inherited ones (by equals) and are placed after the
            // remaining inherited entries.
            combined.removeAll(this.mimeMappings);
            combined.addAll(this.mimeMappings);
            return combined;
         }
      } else {
         return this.mimeMappings == null ? Collections.EMPTY_LIST : this.mimeMappings;
      }
   }

   /**
    * Returns the file modification check interval, 1000 by default.
    */
   public synchronized long getSessionTimeout() {
      return this.fileModificationCheckInterval;
   }

   /**
    * Reports the autoreload-jsp-beans setting, which is on unless it is set to "false".
    */
   public synchronized boolean isDirectoryListing() {
      return this.autoReloadBeans;
   }

   /**
    * Reports whether session URLs are encoded automatically, which is on by default and inherited
    * from the parent.
    */
   public synchronized boolean isSessionPersistent() {
      return this.autoEncodeSessionURLs;
   }

   public synchronized void setAutoEncodeSessionURLs(boolean autoEncodeSessionURLs) {
      this.autoEncodeSessionURLs = autoEncodeSessionURLs;
   }

   /**
    * Reports whether absolute URLs are also encoded, which is off by default and inherited from
    * the parent.
    */
   public synchronized boolean isAccessLogEnabled() {
      return this.autoEncodeAbsoluteSessionURLs;
   }

   public synchronized void setAutoEncodeAbsoluteSessionURLs(boolean autoEncodeAbsoluteSessionURLs) {
      this.autoEncodeAbsoluteSessionURLs = autoEncodeAbsoluteSessionURLs;
   }

   /**
    * Returns the session cookie domain. It is null unless session-tracking or
    * setSessionCookieDomain sets it.
    */
   public synchronized String getWebDir() {
      return this.sessionCookieDomain;
   }

   /**
    * Returns the session cookie path. It is null unless session-tracking or setSessionCookiePath
    * sets it.
    */
   public synchronized String getEncoding() {
      return this.sessionCookiePath;
   }

   public synchronized Properties getProperties() {
      // The parent's result is null when no ancestor has chainings, and then this descriptor's own
      // map, which may also be null, is returned.
      if (this.parent != null && this.parent.getProperties() != null) {
         if (this.servletChainings == null) {
            return this.parent.getProperties();
         } else {
            Properties merged = new Properties();
            merged.putAll(this.parent.getProperties());
            // Own chainings override the parent's for the same mime type. At the root this may
            // return null.
            merged.putAll(this.servletChainings);
            return merged;
         }
      } else {
         return this.servletChainings;
      }
   }

   /**
    * Returns the servlet mappings merged across the chain.
    */
   public synchronized List getErrorPages() {
      if (this.parent != null && !this.parent.getErrorPages().isEmpty()) {
         if (this.servletMappings == null) {
            return this.parent.getErrorPages();
         } else {
            ArrayList combined = new ArrayList();
            // Own entries come first here, followed by the parent's.
            combined.addAll(this.servletMappings);
            combined.addAll(this.parent.getErrorPages());
            return combined;
         }
      } else {
         return this.servletMappings == null ? Collections.EMPTY_LIST : this.servletMappings;
      }
   }

   /**
    * Returns the default mime type, which is application/octet-stream unless default-mime-type
    * sets it.
    */
   public synchronized String getRealm() {
      return this.defaultContentType;
   }

   public boolean isLogCompilationErrors() {
      return this.logCompilationErrors;
   }

   public boolean isStoreSourceUsingClassName() {
      return this.storeSourceUsingClassName;
   }

   /**
    * Finds the naming context that serves the document root.
    */
   public synchronized Context getJndiContext() throws InstantiationException {
      // An existing context always takes priority over the document root.
      if (this.getContext() != null) {
         return this.getContext();
      } else {
         try {
            // With a root URL, the document root is resolved as a URL. A result on the file system
            // gets a file-backed context.
            if (this.getRootUrl() != null) {
               // The document root resolves against the root URL. file: URLs are served from the
               // file system, and any other protocol goes through a URL-based context.
               URL url = ClassPathUtils.resolveUrl(this.getRootUrl(), this.documentRoot);
               // A file URL is turned into a File from its path part and wrapped in a
               // FileBlobContext.
               if (url.getProtocol().equals("file")) {
                  return new FileBlobContext(new File(url.getFile()), null);
               }

               return new UrlContext(url);
            } else {
               try {
                  if (this.documentRoot.indexOf("..") >= 0) {
                     Context context = this.getContext();
                     StringTokenizer tokenizer = new StringTokenizer(this.documentRoot, "/" + File.separatorChar);

                     while(tokenizer.hasMoreTokens()) {
                        String part = tokenizer.nextToken();
                        Object found = context.lookup(part);
                        if (!(found instanceof Context)) {
                           throw new InstantiationException("Document-root part not a directory: " + part);
                        }

                        context = (Context)found;
                     }

                     return context;
                  } else if (this.documentRoot.length() > 0) {
                     Object found = this.getContext().lookup(this.documentRoot);
                     if (found instanceof Context) {
                        return (Context)found;
                     } else {
                        throw new InstantiationException("Document-root was not a directory: " + this.documentRoot);
                     }
                  } else {
                     return this.getContext();
                  }
               } catch (NamingException e) {
                  throw new InstantiationException("Invalid document-root: " + e);
               }
            }
         } catch (MalformedURLException e) {
            // A malformed URL is reported with the component name, and any other IO error with
            // this descriptor's string form.
            throw new InstantiationException("Incorrect document-root URL specified in " + this.getName());
         } catch (IOException e) {
            throw new InstantiationException("Incorrect document-root URL specified in " + this);
         }
      }
   }

   /**
    * Returns the servlet web directory, which is "/servlet/" by default.
    */
   public synchronized String getAuthMethod() {
      return this.servletDirectory;
   }

   /**
    * Returns the codebase list itself, not a copy. clearAttributes uses it to give a child its
    * starting codebases.
    */
   public synchronized List getResourceRefs() {
      return this.codebases == null ? Collections.EMPTY_LIST : this.codebases;
   }

   /**
    * Loads pairs of extension and mime type from a properties file resolved against the deployment
    * URL, and adds them to the mime mappings.
    */
   protected void parseMimeMappingsFile(String path) throws InstantiationException {
      if (path == null) {
         throw new InstantiationException("Missing 'path' attribute in <mime-mappings> tag");
      } else {
         if (this.mimeMappings == null) {
            this.mimeMappings = new ArrayList();
         }

         this.mimeMappingsPath = path;

         try {
            URL url = ClassPathUtils.resolveUrl(this.getDeploymentURL(), path);
            // The file and its modification time are recorded only for file: URLs. isUpdated uses
            // them to detect edits.
            if (url.getProtocol().equals("file")) {
               try {
                  // If canonicalizing fails, both tracking fields keep their previous values.
                  this.mimeMappingsFile = (new File(url.getFile())).getCanonicalFile();
                  this.mimeMappingsLastModified = this.mimeMappingsFile.lastModified();
               } catch (IOException e) {
               }
            }

            // Mappings from the file are added in the iteration order of the loaded map.
            Map mappings = ClassPathUtils.loadProperties(url);
            Iterator iterator = mappings.entrySet().iterator();

            while(iterator.hasNext()) {
               Map.Entry entry = (Map.Entry)iterator.next();
               MimeMappingDeployment mapping = new MimeMappingDeployment();
               mapping.setKey(entry.getKey().toString());
               mapping.setValue(entry.getValue().toString());
               // Remove then add replaces any equal mapping and moves it to the end of the list.
               this.mimeMappings.remove(mapping);
               this.mimeMappings.add(mapping);
            }
         } catch (MalformedURLException e) {
            // MalformedURLException is an IOException, so it must be caught first to keep its own
            // message.
            throw new InstantiationException("Invalid URL: " + path);
         } catch (IOException e) {
            throw new InstantiationException("Could not read mime-mappings config file: " + path);
         }
      }
   }

   public synchronized boolean isUpdated() {
      // A zero timestamp means no file could be tracked, which also keeps the file from being
      // touched while it is null.
      if (this.mimeMappingsLastModified > 0L && this.mimeMappingsFile.lastModified() != this.mimeMappingsLastModified) {
         return true;
      } else {
         return super.isUpdated();
      }
   }

   /**
    * Records each library path and adds the codebases it expands to.
    */
   public synchronized void addLibraryPath(String paths) throws InstantiationException {
      if (this.libraryPaths == null) {
         this.libraryPaths = new ArrayList();
      }

      if (this.codebases == null) {
         this.codebases = new ArrayList();
      }

      // Paths may be separated by semicolons, line breaks or tabs, so "lib;classes" gives two
      // entries. The raw path is kept for writing back, and each expanded codebase is added only
      // once.
      StringTokenizer tokenizer = new StringTokenizer(paths, ";\n\r\t");

      while(tokenizer.hasMoreElements()) {
         // Tokens are trimmed, so " lib " is stored as "lib".
         String path = tokenizer.nextToken().trim();
         this.libraryPaths.add(path);
         // ClassPathUtils expands each path against the base URL, and one path can give several
         // codebases.
         Object[] expanded = ClassPathUtils.expandClassPath(path, this.getBaseUrl());
         List expandedList = Arrays.asList(expanded);
         Iterator iterator = expandedList.iterator();

         while(iterator.hasNext()) {
            Object codebase = iterator.next();
            if (!this.codebases.contains(codebase)) {
               this.codebases.add(codebase);
            }
         }
      }

   }

   public synchronized void addPrivateClasspath(String paths) throws InstantiationException {
      if (this.privateRelativeClasspaths == null) {
         this.privateRelativeClasspaths = new ArrayList();
      }

      if (this.codebases == null) {
         this.codebases = new ArrayList();
      }

      // Unlike library paths, these are split on semicolons and commas.
      StringTokenizer tokenizer = new StringTokenizer(paths, ";,");

      while(tokenizer.hasMoreElements()) {
         String path = tokenizer.nextToken().trim();
         this.privateRelativeClasspaths.add(path);

         try {
            // These paths resolve against the deployment URL, while library paths expand against
            // the base URL.
            URL url = ClassPathUtils.resolveUrl(this.getDeploymentURL(), path);
            String form = url.toExternalForm();
            // Plain directories need a trailing slash to be usable as codebases.
            if (!form.endsWith("/") && !form.endsWith(".jar") && !form.endsWith(".zip")) {
               // For example, "classes" becomes ".../classes/", while "x.jar" and "x.zip" stay as
               // they are.
               url = new URL(form + '/');
            }

            // URLs are compared with equals, so the same location reached through library and
            // classpath is kept only once.
            if (!this.codebases.contains(url)) {
               this.codebases.add(url);
            }
         } catch (MalformedURLException e) {
            throw new InstantiationException("Malformed URL: " + path);
         } catch (IOException e) {
            throw new InstantiationException("Error reading path: " + path);
         }
      }

   }

   public synchronized List getServlets() {
      if (this.parent == null) {
         return this.servlets == null ? Collections.EMPTY_LIST : this.servlets;
      } else if (this.servlets == null) {
         return this.parent.getServlets();
      } else {
         // Inherited servlets come first. Any index into this combined view does not match
         // removeServlet, which indexes only this descriptor's own list.
         ArrayList combined = new ArrayList(this.parent.getServlets());
         combined.addAll(this.servlets);
         return combined;
      }
   }

   public synchronized void removeServlet(int index) {
      // The index refers to this descriptor's own list, not the merged result of getServlets. A
      // null list or an out-of-range index throws.
      this.firePropertyChange("servlets", this.servlets.remove(index), (Object)null);
   }

   /**
    * As with removeServlet, the index refers to this descriptor's own filters, not the merged view
    * from getAllFilters. A null list throws.
    */
   public synchronized void removeFilter(int index) {
      this.firePropertyChange("filters", this.filters.remove(index), (Object)null);
   }

   /**
    * Unlike the other remove methods, this one fires no property-change event.
    */
   public synchronized void removeJsp(int index) {
      this.jsps.remove(index);
   }

   /**
    * Returns only this descriptor's own servlets, without the parent's.
    */
   public synchronized List getDataSources() {
      return this.servlets == null ? Collections.EMPTY_LIST : this.servlets;
   }

   /**
    * Returns the JSP entries merged across the chain.
    */
   public synchronized List getMappings() {
      if (this.parent != null) {
         if (this.jsps == null) {
            return this.parent.getMappings();
         } else {
            // Inherited JSP entries come first, then this descriptor's own.
            ArrayList combined = new ArrayList(this.parent.getMappings());
            combined.addAll(this.jsps);
            return combined;
         }
      } else {
         return this.jsps == null ? Collections.EMPTY_LIST : this.jsps;
      }
   }

   public synchronized void addFilterServlet(String servletName, String urlPattern) throws InstantiationException {
      if (this.filterServlets == null) {
         this.filterServlets = new HashMap();
      }

      // The map is keyed by URL pattern, so a second filter servlet on the same pattern replaces
      // the first.
      this.filterServlets.put(urlPattern, servletName);
   }

   /**
    * Returns the filter servlets merged across the chain. The result is null when no descriptor in
    * the chain has any.
    */
   public synchronized Map getErrorMappings() {
      if (this.parent != null) {
         Map inherited = this.parent.getErrorMappings();
         if (inherited == null) {
            return this.filterServlets;
         } else if (this.filterServlets == null) {
            return inherited;
         } else {
            HashMap merged = new HashMap();
            merged.putAll(inherited);
            // Own filter servlets override inherited ones for the same URL pattern.
            merged.putAll(this.filterServlets);
            return merged;
         }
      } else {
         return this.filterServlets;
      }
   }

   /**
    * Called for each session-tracker child of session-tracking. A missing servlet-name throws.
    */
   public synchronized void addSessionTrackerServlet(String servletName) throws InstantiationException {
      if (servletName == null) {
         throw new InstantiationException("<session-tracker> node with missing servlet-name attribute");
      } else {
         if (this.sessionTrackerServlets == null) {
            this.sessionTrackerServlets = new ArrayList();
         }

         this.sessionTrackerServlets.add(servletName);
      }
   }

   /**
    * Returns the session tracker servlet names of this descriptor only.
    */
   public synchronized List getConstraints() {
      return this.sessionTrackerServlets == null ? Collections.EMPTY_LIST : this.sessionTrackerServlets;
   }

   public synchronized void addRequestTrackerServlet(String servletName) throws InstantiationException {
      if (servletName == null) {
         throw new InstantiationException("<request-tracker> node with missing servlet-name attribute");
      } else {
         if (this.requestTrackerServlets == null) {
            this.requestTrackerServlets = new ArrayList();
         }

         this.requestTrackerServlets.add(servletName);
      }
   }

   /**
    * Returns the request tracker servlet names of this descriptor only.
    */
   public synchronized List getSecurityConstraints() {
      return this.requestTrackerServlets == null ? Collections.EMPTY_LIST : this.requestTrackerServlets;
   }

   /**
    * Reports the directory-browsing setting, which is off by default and inherited from the
    * parent.
    */
   public synchronized boolean isSsl() {
      return this.directoryBrowsingAllowed;
   }

   protected void parseClusterConfig(Node node) {
      // Any cluster-config element turns clustering on, even one without attributes. A port that
      // does not parse keeps the previous port.
      this.clustered = true;
      String host = XMLUtils.getAttribute(node, "host");
      String port = XMLUtils.getAttribute(node, "port");
      String id = XMLUtils.getAttribute(node, "id");
      String updateEveryRequest = XMLUtils.getAttribute(node, "update-attributes-every-request");
      if (updateEveryRequest != null) {
         // The flag changes only when the attribute is present. Otherwise the inherited or earlier
         // value stays.
         this.broadcastSessionsEveryRequest = "true".equalsIgnoreCase(updateEveryRequest);
      }

      if (port != null) {
         try {
            this.clusteringPort = Integer.parseInt(port);
         } catch (NumberFormatException e) {
         }
      }

      if (host != null) {
         // Without a host attribute the address stays as it was, and getBindAddress supplies its
         // default if it is still null.
         this.clusteringAddress = host;
      }

      // Random value in the high word, local host address in the low word.
      this.clusteringID = (long)(Math.random() * 32767.0) << 32;

      // At this point the high word holds 0 to 32766, because the random product is truncated
      // before the shift. The address bytes below are added into the low word.
      try {
         byte[] address = InetAddress.getLocalHost().getAddress();
         // The first four address bytes fill the low word, least significant first. Bytes {1, 2,
         // 3, 4} give 1 + 512 + 196608 + 67108864 = 67305985. If the local host cannot be
         // resolved, only the random high word remains.
         this.clusteringID += (long)(address[0] + (address[1] << 8) + (address[2] << 16) + (address[3] << 24));
      } catch (UnknownHostException e) {
      }

      // An explicit id replaces the generated one entirely. An id that does not parse keeps the
      // generated value.
      if (id != null) {
         try {
            this.clusteringID = Long.parseLong(id);
         } catch (NumberFormatException e) {
         }
      }

   }

   /**
    * Applies one session-tracking element: attributes first, then children.
    */
   protected void parseSessionTracking(Node node) throws InstantiationException {
      // A missing cookies attribute re-enables cookies, even when the parent disabled them. Only
      // "disabled" turns them off.
      this.sendSessionCookie = !"disabled".equalsIgnoreCase(XMLUtils.getAttribute(node, "cookies"));
      String autoEncode = XMLUtils.getAttribute(node, "autoencode-urls");
      String autoEncodeAbsolute = XMLUtils.getAttribute(node, "autoencode-absolute-urls");
      if (autoEncode != null) {
         this.autoEncodeSessionURLs = !"false".equalsIgnoreCase(autoEncode);
      }

      if (autoEncodeAbsolute != null) {
         this.autoEncodeAbsoluteSessionURLs = "true".equalsIgnoreCase(autoEncodeAbsolute);
      }

      String hostmask = XMLUtils.getAttribute(node, "allowed-hostmask");
      if (hostmask != null) {
         // The accepted hostmask format is whatever IpAccessRule.parseAddress accepts.
         // formatAddress turns it back into text when writing.
         this.sessionHostmask = IpAccessRule.parseAddress(hostmask);
      }

      if (XMLUtils.getAttribute(node, "cookie-max-age") != null) {
         try {
            // The attribute is read again to parse it. A value that does not parse keeps the
            // current age.
            this.sessionCookieMaxAge = Integer.parseInt(XMLUtils.getAttribute(node, "cookie-max-age"));
         } catch (Exception e) {
         }
      }

      // Domain and path are always overwritten, so a missing attribute clears any inherited value
      // to null.
      this.sessionCookieDomain = XMLUtils.getAttribute(node, "cookie-domain");
      this.sessionCookiePath = XMLUtils.getAttribute(node, "cookie-path");
      NodeList children = node.getChildNodes();
      if (children != null) {
         for(int i = 0; i < children.getLength(); ++i) {
            Node child = children.item(i);
            String childName = child.getNodeName();
            // Child elements are read after the attributes, so they override them. A
            // cookie-max-age child is ignored; only the attribute sets the age.
            if (childName.equals("autoencode-urls")) {
               this.autoEncodeSessionURLs = !"false".equalsIgnoreCase(XMLUtils.getStringValue(child));
            } else if (childName.equals("autoencode-absolute-urls")) {
               this.autoEncodeAbsoluteSessionURLs = "true".equalsIgnoreCase(XMLUtils.getStringValue(child));
            } else if (!childName.equals("cookie-max-age")) {
               if (childName.equals("cookie-domain")) {
                  // A cookie-domain child overrides the attribute. There is no child form for
                  // cookie-path.
                  this.sessionCookieDomain = XMLUtils.getStringValue(child);
               } else if (childName.equals("session-tracker")) {
                  // Trackers are appended to any already present, including those from an earlier
                  // session-tracking element.
                  this.addSessionTrackerServlet(XMLUtils.getAttribute(child, "servlet-name"));
               }
            }
         }

      }
   }

   /**
    * Returns the parsed access mask, or null when none was configured.
    */
   public synchronized AccessMaskList getLogConfig() {
      return this.accessRegionSet;
   }

   /**
    * Returns the security constraints of this descriptor only.
    */
   public synchronized List getMimeMappings() {
      return this.securityConstraints == null ? Collections.EMPTY_LIST : this.securityConstraints;
   }

   /**
    * Builds a new map from virtual paths to resolved real paths on each call. Returns null when no
    * virtual-directory was configured.
    */
   public synchronized Properties getServerProperties() throws InstantiationException {
      if (this.virtualMappings != null) {
         Properties resolved = new Properties();
         Iterator iterator = this.virtualMappings.entrySet().iterator();

         while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();

            try {
               String realPath = (String)entry.getValue();
               // Relative real paths are resolved against the application's location.
               if (realPath.indexOf(":/") < 0 && !(new File(realPath)).isAbsolute()) {
                  // The base is the deployment context when it is separate, otherwise the context.
                  // If neither converts to a URL, the archive's root URL is used.
                  URL base = this.hasSeparateDeploymentContext() ? ContextUtils.toUrl(this.getDeployContext(), false) : ContextUtils.toUrl(this.getContext(), false);
                  if (base == null) {
                     base = this.archive.getRootUrl();
                  }

                  // Setting the system property http.virtualdirectory.debug to "true" prints each
                  // resolution.
                  if ("true".equals(System.getProperty("http.virtualdirectory.debug"))) {
                     System.out.println("Turning relative virtual directory '" + realPath + "' into '" + ClassPathUtils.resolveUrl(base, realPath).toExternalForm() + "' for virtual path '" + entry.getKey() + '\'');
                  }

                  // A real path containing ":/" or an absolute file path never reaches this branch
                  // and is passed through unchanged.
                  resolved.put(entry.getKey(), ClassPathUtils.resolveUrl(base, realPath).toExternalForm());
               } else {
                  resolved.put(entry.getKey(), realPath);
               }
            } catch (IOException e) {
               // Both failure kinds are rewrapped with the virtual path, so the bad entry can be
               // found.
               throw new InstantiationException("Bad real-path attribute value for virtual-path " + entry.getKey() + ": " + e.getMessage());
            } catch (InstantiationException e) {
               throw new InstantiationException("Bad real-path attribute value for virtual-path " + entry.getKey() + ": " + e.getMessage());
            }
         }

         return resolved;
      } else {
         return null;
      }
   }

   protected String getSchemaResource() {
      // Deployment mode validates against the vendor deployment DTD, otherwise against the
      // standard 2.2 web-app DTD.
      return this.inDeploymentMode ? "META-INF/orion-web.dtd" : "META-INF/web-app_2_2.dtd";
   }

   /**
    * Prefers the realm name from login-config and falls back to the component name.
    */
   public synchronized String getDisplayName() {
      return this.realmName != null ? this.realmName : this.getName();
   }

   public void create(URL url) throws IOException {
      try {
         // A failure while setting the URL is rethrown as an IOException carrying only its
         // message.
         this.setUrl(url);
      } catch (InstantiationException e) {
         throw new IOException(e.getMessage());
      }

      // Attributes are reset before storing, so a newly created file holds only the defaults.
      this.clearAttributes();
      this.store();
   }

   /**
    * Writes the deployment file: the XML header, the doctype, then the deployment root element at
    * the outermost level.
    */
   public void writeConfig(PrintWriter writer) throws IOException {
      writer.println("<?xml version=\"1.0\"?>");
      writer.println("<!DOCTYPE orion-web-app PUBLIC \"-//Vendor//DTD Orion Web Application 2.3//EN\" \"http://www.vendor.example/dtds/orion-web.dtd\">");
      writer.println();
      this.writeOrionWebApp(writer, "");
   }

   /**
    * Writes the standard descriptor: the XML header, the doctype, then the web-app elements at the
    * outermost level.
    */
   protected void writeContent(PrintWriter writer) throws IOException {
      writer.println("<?xml version=\"1.0\"?>");
      writer.println("<!DOCTYPE web-app PUBLIC \"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN\" \"http://java.sun.com/j2ee/dtds/web-app_2_3.dtd\">");
      writer.println();
      this.writeWebAppElements(writer, "");
   }

   /**
    * Writes the standard elements in a fixed order. Only this descriptor's own entries are
    * written, never the merged views, and each collection is written only when it is non-null.
    */
   protected void writeWebAppElements(PrintWriter writer, String indent) throws IOException {
      writer.println(indent + "<web-app>");
      if (this.icon != null) {
         this.icon.writeXml(writer, indent + '\t');
      }

      String text;
      if (this.getDeploymentName() != null) {
         text = this.getDeploymentName();
         writer.println(indent + "\t<display-name>" + XMLUtils.escapeXml(text) + "</display-name>");
      }

      if (this.getDescription() != null) {
         text = this.getDescription();
         writer.println(indent + "\t<description>" + XMLUtils.escapeXml(text) + "</description>");
      }

      if (this.distributable) {
         writer.println(indent + "\t<distributable />");
      }

      if (this.parameters != null) {
         XMLUtils.writeElements(this.parameters, writer, indent + '\t');
      }

      if (this.filters != null) {
         XMLUtils.writeElements(this.filters, writer, indent + '\t');
      }

      if (this.filterMappings != null) {
         XMLUtils.writeElements(this.filterMappings, writer, indent + '\t');
      }

      if (this.listeners != null) {
         XMLUtils.writeElements(this.listeners, writer, indent + '\t');
      }

      // Servlets and JSP entries are written in two separate runs, so their order relative to each
      // other in the original file is not kept.
      if (this.servlets != null) {
         XMLUtils.writeElements(this.servlets, writer, indent + '\t');
      }

      if (this.jsps != null) {
         XMLUtils.writeElements(this.jsps, writer, indent + '\t');
      }

      if (this.servletMappings != null) {
         XMLUtils.writeElements(this.servletMappings, writer, indent + '\t');
      }

      // The 1200-second default is omitted. Whole minutes are written as minutes (1800 becomes 30)
      // and anything else with an "s" suffix (90 becomes 90s), which parseSessionConfig reads
      // back.
      if (this.sessionTimeout != 1200) {
         writer.println(indent + "\t<session-config>");
         if (this.sessionTimeout % 60 == 0) {
            writer.println(indent + "\t\t<session-timeout>" + this.sessionTimeout / 60 + "</session-timeout>");
         } else {
            writer.println(indent + "\t\t<session-timeout>" + this.sessionTimeout + "s</session-timeout>");
         }

         writer.println(indent + "\t</session-config>");
      }

      if (this.mimeMappings != null) {
         XMLUtils.writeElements(this.mimeMappings, writer, indent + '\t');
      }

      if (this.welcomeFiles != null) {
         writer.println(indent + "\t<welcome-file-list>");
         XMLUtils.writeElementList(this.welcomeFiles, "welcome-file", writer, indent + "\t\t");
         writer.println(indent + "\t</welcome-file-list>");
      }

      if (this.errorPages != null) {
         XMLUtils.writeElements(this.errorPages, writer, indent + '\t');
      }

      if (this.tagLibraries != null) {
         XMLUtils.writeElements(this.tagLibraries, writer, "\t");
      }

      if (this.resourceEnvironmentReferences != null) {
         XMLUtils.writeElements(this.resourceEnvironmentReferences, writer, "\t");
      }

      if (this.resourceReferences != null) {
         XMLUtils.writeElements(this.resourceReferences, writer, "\t");
      }

      if (this.securityConstraints != null) {
         XMLUtils.writeElements(this.securityConstraints, writer, "\t");
      }

      // The default auth method is 1, so a BASIC login-config is written unless the method was set
      // to 0.
      if (this.authMethod != 0 || this.realmName != null) {
         writer.println("\t<login-config>");
         if (this.authMethod != 0) {
            if (this.authMethod == 1) {
               writer.println(indent + "\t\t<auth-method>BASIC</auth-method>");
            } else if (this.authMethod == 8) {
               writer.println(indent + "\t\t<auth-method>CLIENT-CERT</auth-method>");
            } else if (this.authMethod == 2) {
               writer.println(indent + "\t\t<auth-method>DIGEST</auth-method>");
            } else if (this.authMethod == 4) {
               writer.println(indent + "\t\t<auth-method>FORM</auth-method>");
            }
         }

         if (this.realmName != null) {
            writer.println(indent + "\t\t<realm-name>" + XMLUtils.escapeXml(this.realmName) + "</realm-name>");
         }

         // Form pages are written with the leading slash that parseLoginConfig added.
         if (this.formErrorPage != null || this.formLoginPage != null) {
            writer.println(indent + "\t\t<form-login-config>");
            if (this.formLoginPage != null) {
               writer.println(indent + "\t\t\t<form-login-page>" + XMLUtils.escapeXml(this.formLoginPage) + "</form-login-page>");
            }

            if (this.formErrorPage != null) {
               writer.println(indent + "\t\t\t<form-error-page>" + XMLUtils.escapeXml(this.formErrorPage) + "</form-error-page>");
            }

            writer.println("\t\t</form-login-config>");
         }

         writer.println("\t</login-config>");
      }

      if (this.securityRoles != null) {
         XMLUtils.writeElements(this.securityRoles, writer, "\t");
      }

      if (this.environmentEntries != null) {
         XMLUtils.writeElements(this.environmentEntries, writer, "\t");
      }

      if (this.ejbReferences != null) {
         // Sorting happens in place, so writing also reorders the stored references.
         Collections.sort(this.ejbReferences);
         XMLUtils.writeElements(this.ejbReferences, writer, "\t");
      }

      writer.println("</web-app>");
   }

   /**
    * Builds the attribute text of the deployment root element. Each attribute takes its own line,
    * prefixed with the indent and a tab.
    */
   public String buildRootAttributes(String indent) {
      StringBuffer buffer = new StringBuffer();
      buffer.append(indent + "\tdeployment-version=\"2.0.7\"\n");
      if (this.development) {
         buffer.append(indent + "\tdevelopment=\"" + this.development + "\"\n");
      }

      if (this.sourceDirectory != null) {
         buffer.append(indent + "\tsource-directory=\"" + XMLUtils.escapeXml(this.sourceDirectory) + "\"\n");
      }

      // Each attribute below is written only when it differs from the parent's value, or from the
      // built-in default at the root, so inherited settings are not repeated.
      if (this.parent != null && this.defaultBufferSize != this.parent.defaultBufferSize || this.parent == null && this.defaultBufferSize != 2048) {
         buffer.append(indent + "\tdefault-buffer-size=\"" + this.defaultBufferSize + "\"\n");
      }

      if (this.persistenceURLPath != null) {
         buffer.append(indent + "\tpersistence-path=\"" + XMLUtils.escapeXml(this.persistenceURLPath) + "\"\n");
      }

      if (this.defaultCharSet != null && (this.parent == null || !this.defaultCharSet.equals(this.parent.defaultCharSet))) {
         buffer.append(indent + "\tdefault-charset=\"" + XMLUtils.escapeXml(this.defaultCharSet) + "\"\n");
      }

      // jsp-timeout is compared with zero, not with the parent, so an inherited nonzero timeout is
      // written again.
      if (this.jspTimeout != 0) {
         buffer.append(indent + "\tjsp-timeout=\"" + this.jspTimeout + "\"\n");
      }

      if (this.secureVersion != null) {
         buffer.append(indent + "\tsecure-version=\"" + this.secureVersion + '"');
      }

      if (this.jspCacheURLPath != null) {
         buffer.append(indent + "\tjsp-cache-directory=\"" + XMLUtils.escapeXml(this.jspCacheURLPath) + "\"\n");
      }

      // temporary-directory is written whenever it is set, and clearAttributes gives it the
      // non-null default "./temp".
      if (this.temporaryDirectoryString != null) {
         buffer.append(indent + "\ttemporary-directory=\"" + XMLUtils.escapeXml(this.temporaryDirectoryString) + "\"\n");
      }

      if (this.parent != null ? this.parent.retrieveLocaleFromUser != this.retrieveLocaleFromUser : this.retrieveLocaleFromUser) {
         buffer.append(indent + "\tget-locale-from-user=\"" + this.retrieveLocaleFromUser + "\"\n");
      }

      if (this.parent != null ? this.parent.autoJoinSession != this.autoJoinSession : this.autoJoinSession) {
         buffer.append(indent + "\tautojoin-session=\"" + this.autoJoinSession + "\"\n");
      }

      if (this.parent != null ? this.directoryBrowsingAllowed != this.parent.directoryBrowsingAllowed : this.directoryBrowsingAllowed) {
         buffer.append(indent + "\tdirectory-browsing=\"" + (this.directoryBrowsingAllowed ? "allow" : "deny") + "\"\n");
      }

      if (this.parent != null ? this.autoReloadDynamicPages != this.parent.autoReloadDynamicPages : !this.autoReloadDynamicPages) {
         buffer.append(indent + "\tautoreload-jsp-pages=\"" + this.autoReloadDynamicPages + "\"\n");
      }

      if (this.parent != null ? this.internationalizeResources != this.parent.internationalizeResources : this.internationalizeResources) {
         buffer.append(indent + "\tinternationalize-resources=\"" + this.internationalizeResources + "\"\n");
      }

      // At the root the default mime type is written even when it equals the built-in default.
      if (this.parent == null || !this.parent.getRealm().equals(this.getRealm())) {
         buffer.append(indent + "\tdefault-mime-type=\"" + XMLUtils.escapeXml(this.getRealm()) + "\"\n");
      }

      if (this.parent != null ? this.logCompilationErrors != this.parent.logCompilationErrors : this.logCompilationErrors) {
         buffer.append(indent + "\tlog-compilation-errors=\"" + this.logCompilationErrors + "\"\n");
      }

      if (this.parent != null ? this.storeSourceUsingClassName != this.parent.storeSourceUsingClassName : this.storeSourceUsingClassName) {
         buffer.append(indent + "\tstore-source-by-classname=\"" + this.storeSourceUsingClassName + "\"\n");
      }

      // The document root is written only for standalone applications that have no context.
      if (this.documentRoot != null && !this.packaged && this.getContext() == null) {
         buffer.append(indent + "\tdocument-root=\"" + XMLUtils.escapeXml(this.documentRoot) + "\"\n");
      }

      // servlet-webdir is written whenever it is non-null, which holds after clearAttributes.
      if (this.servletDirectory != null) {
         buffer.append(indent + "\tservlet-webdir=\"" + XMLUtils.escapeXml(this.servletDirectory) + "\"\n");
      }

      // At the root, forward-post is the default and is left out.
      if (this.parent != null ? this.parent.formLoginMechanism != this.formLoginMechanism : this.formLoginMechanism != 1) {
         buffer.append(indent + "\tform-login-mechanism=\"" + formatFormLoginMechanism(this.formLoginMechanism) + "\"\n");
      }

      return buffer.toString();
   }

   /**
    * Writes the deployment root element and its children: library and classpath tags, mappings for
    * entries declared in the standard descriptor, and settings that exist only in the deployment
    * file.
    */
   public void writeOrionWebApp(PrintWriter writer, String indent) throws IOException {
      // Extensions write their nodes last, just before the closing tag, as a counterpart to their
      // first look in parseDeploymentNode.
      writer.println(indent + "<orion-web-app\n" + this.buildRootAttributes(indent) + indent + '>');
      int i;
      if (this.libraryPaths != null) {
         for(i = 0; i < this.libraryPaths.size(); ++i) {
            // The raw library and classpath strings are written back, so the expanded codebases
            // are rebuilt the next time the file is read.
            writer.println(indent + "\t<library path=\"" + XMLUtils.escapeXml((String)this.libraryPaths.get(i)) + "\" />");
         }
      }

      if (this.privateRelativeClasspaths != null) {
         for(i = 0; i < this.privateRelativeClasspaths.size(); ++i) {
            writer.println(indent + "\t<classpath path=\"" + XMLUtils.escapeXml((String)this.privateRelativeClasspaths.get(i)) + "\" />");
         }
      }

      if (this.parameters != null) {
         for(i = 0; i < this.parameters.size(); ++i) {
            ContextParam param = (ContextParam)this.parameters.get(i);
            // Only parameters with a mapped name need an entry in the deployment file.
            if (param.hasMappedName()) {
               param.writeMapping(writer, indent + '\t');
            }
         }
      }

      if (this.mimeMappingsPath != null) {
         writer.println(indent + "\t<mime-mappings path=\"" + XMLUtils.escapeXml(this.mimeMappingsPath) + "\" />");
      }

      if (this.virtualMappings != null) {
         // Virtual directories are written with their raw real paths, not the resolved ones.
         XMLUtils.writeAttributeMap(this.virtualMappings, "virtual-directory", writer, "virtual-path", "real-path", indent + '\t');
      }

      if (this.accessRegionSet != null) {
         this.accessRegionSet.writeXml(writer, indent + '\t');
      }

      if (this.clustered) {
         writer.print(indent + "\t<cluster-config");
         // A zero id is not written, so reading the file back generates a new random id.
         if (this.clusteringID != 0L) {
            writer.print(" id=\"" + this.clusteringID + '"');
         }

         if (this.clusteringAddress != null) {
            writer.print(" host=\"" + XMLUtils.escapeXml(this.clusteringAddress) + '"');
         }

         if (this.clusteringPort != 0) {
            writer.print(" port=\"" + this.clusteringPort + '"');
         }

         // At the root the flag is written only when it is true. In a child it is written only
         // when it differs from the parent's.
         if (this.parent == null ? this.broadcastSessionsEveryRequest : this.broadcastSessionsEveryRequest != this.parent.broadcastSessionsEveryRequest) {
            writer.print(" update-attributes-every-request=\"" + this.broadcastSessionsEveryRequest + '"');
         }

         writer.println(" />");
      }

      if (this.servletChainings != null) {
         XMLUtils.writeAttributeMap(this.servletChainings, "servlet-chaining", writer, "mime-type", "servlet-name", indent + '\t');
      }

      if (this.requestTrackerServlets != null) {
         XMLUtils.writeAttributeList(this.requestTrackerServlets, "request-tracker", "servlet-name", writer, indent + '\t');
      }

      if (this.expirationSettings != null) {
         XMLUtils.writeElements(this.expirationSettings, writer, indent + '\t');
      }

      if (this.filterServlets != null) {
         XMLUtils.writeAttributeMap(this.filterServlets, "servlet-filter", writer, "url-pattern", "servlet-name", indent + '\t');
      }

      // Session tracking is only written when it differs from the inherited or default settings.
      if ((this.parent != null ? this.sendSessionCookie != this.parent.sendSessionCookie : !this.sendSessionCookie) || (this.parent != null ? this.autoEncodeSessionURLs != this.parent.autoEncodeSessionURLs : !this.autoEncodeSessionURLs) || (this.parent != null ? this.autoEncodeAbsoluteSessionURLs != this.parent.autoEncodeAbsoluteSessionURLs : this.autoEncodeAbsoluteSessionURLs) || (this.parent != null ? this.sessionHostmask != this.parent.sessionHostmask : this.sessionHostmask != 0) || this.sessionCookieDomain != null || this.sessionCookiePath != null || this.sessionTrackerServlets != null && !this.sessionTrackerServlets.isEmpty()) {
         writer.print(indent + "\t<session-tracking");
         if (this.parent != null ? this.sendSessionCookie != this.parent.sendSessionCookie : !this.sendSessionCookie) {
            writer.print(" cookies=\"" + (this.sendSessionCookie ? "enabled" : "disabled") + '"');
         }

         if (this.parent != null ? this.autoEncodeSessionURLs != this.parent.autoEncodeSessionURLs : !this.autoEncodeSessionURLs) {
            writer.print(" autoencode-urls=\"" + this.autoEncodeSessionURLs + '"');
         }

         if (this.parent != null ? this.autoEncodeAbsoluteSessionURLs != this.parent.autoEncodeAbsoluteSessionURLs : this.autoEncodeAbsoluteSessionURLs) {
            writer.print(" autoencode-absolute-urls=\"" + this.autoEncodeAbsoluteSessionURLs + '"');
         }

         if (this.parent != null ? this.sessionHostmask != this.parent.sessionHostmask : this.sessionHostmask != 0) {
            writer.print(" allowed-hostmask=\"" + IpAccessRule.formatAddress(this.sessionHostmask) + '"');
         }

         if (this.sessionCookieDomain != null) {
            writer.print(" cookie-domain=\"" + XMLUtils.escapeXml(this.sessionCookieDomain) + '"');
         }

         if (this.sessionCookiePath != null) {
            writer.print(" cookie-path=\"" + XMLUtils.escapeXml(this.sessionCookiePath) + '"');
         }

         // When the tracker list exists, the element gets a body of session-tracker children.
         // Otherwise it closes empty.
         if (this.sessionTrackerServlets != null) {
            writer.println(">");
            XMLUtils.writeAttributeList(this.sessionTrackerServlets, "session-tracker", "servlet-name", writer, indent + "\t\t");
            writer.println(indent + "\t</session-tracking>");
         } else {
            writer.println(" />");
         }
      }

      Iterator iterator;
      if (this.resourceEnvironmentReferences != null) {
         iterator = this.resourceEnvironmentReferences.iterator();

         while(iterator.hasNext()) {
            ResourceEnvironmentReference reference = (ResourceEnvironmentReference)iterator.next();
            reference.writeMapping(writer, "\t");
         }
      }

      if (this.resourceReferences != null) {
         iterator = this.resourceReferences.iterator();

         while(iterator.hasNext()) {
            ResourceReference reference = (ResourceReference)iterator.next();
            reference.writeMapping(writer, "\t");
         }
      }

      if (this.securityRoles != null) {
         iterator = this.securityRoles.iterator();

         while(iterator.hasNext()) {
            SecurityRole role = (SecurityRole)iterator.next();
            // Roles defined by the enterprise archive are written there instead.
            if (this.archive != null && this.archive.findSecurityRole(role.getName()) != null) {
               continue;
            }

            role.writeRoleMapping(writer, indent + '\t');
         }
      }

      // getTagLibs returns the environment entries, or an empty list when there are none.
      List entries = this.getTagLibs();

      for(i = 0; i < entries.size(); ++i) {
         EnvironmentEntry entry = (EnvironmentEntry)entries.get(i);
         // Only entries with a runtime value need a mapping here.
         if (entry.hasRuntimeValue()) {
            entry.writeMapping(writer, indent + '\t');
         }
      }

      if (this.ejbReferences != null) {
         iterator = this.ejbReferences.iterator();

         while(iterator.hasNext()) {
            EJBReference reference = (EJBReference)iterator.next();
            // Every EJB reference writes its mapping. Nothing filters them the way environment
            // entries are filtered above.
            reference.writeMapping(writer, indent + '\t');
         }
      }

      if (this.mimeMappings != null) {
         iterator = this.mimeMappings.iterator();

         while(iterator.hasNext()) {
            MimeMappingDeployment mapping = (MimeMappingDeployment)iterator.next();
            // Only mappings that carry a request handler need a deployment entry.
            if (mapping.getRequestHandler() != null) {
               mapping.writeMapping(writer, indent + '\t');
            }
         }
      }

      // Without a context, the standard web-app elements are embedded in this deployment file.
      if (this.getContext() == null) {
         this.writeWebAppElements(writer, "\t");
      }

      if (ApplicationServer.webAppExtensions != null) {
         for(i = 0; i < ApplicationServer.webAppExtensions.length; ++i) {
            ApplicationServer.webAppExtensions[i].writeDeploymentConfig(this, writer, indent + '\t');
         }
      }

      writer.println(indent + "</orion-web-app>");
   }

   public void checkRootTag(String rootTag) throws InstantiationException {
      // Both the standard descriptor and the deployment file are accepted as root tags.
      if (!rootTag.equals("web-app") && !rootTag.equals("orion-web-app")) {
         throw new InstantiationException(this.getName() + " contained a " + rootTag + " file, not an orion-web-app or a web-app file as expected");
      }
   }

   public synchronized File getWorkDir() {
      if (this.temporaryDirectory == null) {
         try {
            // This is resolved once and cached, so changing the temporary directory string later
            // has no effect. Any failure falls back to "./temp".
            this.temporaryDirectory = new File(ClassPathUtils.resolveUrl(this.getDeploymentURL(), this.temporaryDirectoryString).getFile());
         } catch (Throwable e) {
            this.temporaryDirectory = new File("./temp");
         }
      }

      return this.temporaryDirectory;
   }

   public synchronized String getTemporaryDirectoryString() {
      return this.temporaryDirectoryString;
   }

   public synchronized void setTemporaryDirectoryString(String temporaryDirectoryString) {
      this.temporaryDirectoryString = temporaryDirectoryString;
   }

   /**
    * Returns this descriptor's environment entries. env-entry elements and addEnvironmentEntry
    * both add to this list.
    */
   public synchronized List getTagLibs() {
      return this.environmentEntries == null ? Collections.EMPTY_LIST : this.environmentEntries;
   }

   /**
    * Returns the resource references of this descriptor only.
    */
   public synchronized List getEjbRefs() {
      return this.resourceReferences == null ? Collections.EMPTY_LIST : this.resourceReferences;
   }

   /**
    * No property-change event and no duplicate check.
    */
   public synchronized void addResourceReference(ResourceReference reference) {
      if (this.resourceReferences == null) {
         this.resourceReferences = new ArrayList();
      }

      this.resourceReferences.add(reference);
   }

   public synchronized void addResourceEnvironmentReference(ResourceEnvironmentReference reference) {
      if (this.resourceEnvironmentReferences == null) {
         this.resourceEnvironmentReferences = new ArrayList();
      }

      this.resourceEnvironmentReferences.add(reference);
   }

   /**
    * Removes by equals. A missing list or entry is ignored, and no event is fired.
    */
   public synchronized void removeResourceReference(ResourceReference reference) {
      if (this.resourceReferences == null) {
         return;
      }

      this.resourceReferences.remove(reference);
   }

   /**
    * Returns the security roles of this descriptor only.
    */
   public synchronized List getLifecycleListeners() {
      return this.securityRoles == null ? Collections.EMPTY_LIST : this.securityRoles;
   }

   public synchronized SecurityRole findSecurityRole(String name) {
      if (this.securityRoles == null) {
         return null;
      } else {
         for(int i = 0; i < this.securityRoles.size(); ++i) {
            SecurityRole role = (SecurityRole)this.securityRoles.get(i);
            // Only roles declared in this descriptor are looked up in the archive. The archive
            // alone is never searched.
            if (role.getName().equals(name)) {
               // A role defined by the enterprise archive takes precedence.
               SecurityRole archiveRole = this.archive == null ? null : this.archive.findSecurityRole(name);
               if (archiveRole != null) {
                  return archiveRole;
               }

               return role;
            }
         }

         return null;
      }
   }

   /**
    * Duplicate names are kept. findSecurityRole returns the first match.
    */
   public synchronized void addRole(SecurityRole role) {
      if (this.securityRoles == null) {
         this.securityRoles = new ArrayList();
      }

      this.securityRoles.add(role);
      this.firePropertyChange("securityRoles", (Object)null, role);
   }

   public synchronized void addEnvironmentEntry(EnvironmentEntry entry) {
      if (this.environmentEntries == null) {
         this.environmentEntries = new ArrayList();
      }

      this.environmentEntries.add(entry);
      this.firePropertyChange("environmentEntries", (Object)null, entry);
   }

   /**
    * The index refers to this descriptor's own entry list. A null list or an out-of-range index
    * throws.
    */
   public synchronized void removeEnvironmentEntry(int index) {
      this.firePropertyChange("environmentEntries", this.environmentEntries.remove(index), (Object)null);
   }

   /**
    * Returns the EJB references. After a write they are in sorted order, because
    * writeWebAppElements sorts the list in place.
    */
   public synchronized List getLocales() {
      return this.ejbReferences == null ? Collections.EMPTY_LIST : this.ejbReferences;
   }

   public synchronized String getFormLoginPage() {
      return this.formLoginPage;
   }

   /**
    * Returns the form error page, or the login page when no error page is set.
    */
   public synchronized String getVersion() {
      return this.formErrorPage == null ? this.formLoginPage : this.formErrorPage;
   }

   /**
    * Returns the auth method bit value: 1, 2, 4 or 8 from parsing, or any value given to
    * setAuthMethod.
    */
   public synchronized int getMaxSessions() {
      return this.authMethod;
   }

   /**
    * Returns the session timeout in seconds.
    */
   public synchronized int getMaxPostSize() {
      return this.sessionTimeout;
   }

   /**
    * Appends the reference with no duplicate check and fires an ejbReferences event.
    */
   public synchronized void addEjbReference(EJBReference reference) {
      if (this.ejbReferences == null) {
         this.ejbReferences = new ArrayList();
      }

      this.ejbReferences.add(reference);
      this.firePropertyChange("ejbReferences", (Object)null, reference);
   }

   /**
    * The event fires only when an entry was actually removed.
    */
   public synchronized void removeEjbReference(EJBReference reference) {
      if (this.ejbReferences == null) {
         return;
      }

      if (this.ejbReferences.remove(reference)) {
         this.firePropertyChange("ejbReferences", reference, (Object)null);
      }

   }

   /**
    * A null list is ignored, while an out-of-range index throws.
    */
   public synchronized void removeSecurityConstraint(int index) {
      if (this.securityConstraints == null) {
         return;
      }

      this.firePropertyChange("securityConstraints", (SecurityConstraint)this.securityConstraints.remove(index), (Object)null);
   }

   /**
    * Appends the constraint and fires a securityConstraints event.
    */
   public synchronized void addSecurityConstraint(SecurityConstraint constraint) {
      if (this.securityConstraints == null) {
         this.securityConstraints = new ArrayList();
      }

      this.securityConstraints.add(constraint);
      this.firePropertyChange("securityConstraints", (Object)null, constraint);
   }

   /**
    * Affects the roots only when clearAttributes runs afterwards, as create does. Setting it does
    * not recompute the roots.
    */
   public synchronized void setPackaged(boolean packaged) {
      this.packaged = packaged;
   }

   /**
    * Null until onDeploymentLoaded resolves a persistence path.
    */
   public synchronized URL getDocBase() {
      return this.persistenceURL;
   }

   public synchronized String getPersistenceURLPath() {
      return this.persistenceURLPath;
   }

   public synchronized void setPersistenceURLPath(String persistenceURLPath) {
      this.persistenceURLPath = persistenceURLPath;
   }

   /**
    * Null until onDeploymentLoaded resolves a JSP cache path.
    */
   public synchronized URL getConfigUrl() {
      return this.jspCacheURL;
   }

   /**
    * Reports the development flag.
    */
   public synchronized boolean isReloadable() {
      return this.development;
   }

   public synchronized void setDevelopment(boolean development) {
      this.development = development;
   }

   public synchronized void setAutoReloadDynamicPages(boolean autoReloadDynamicPages) {
      this.autoReloadDynamicPages = autoReloadDynamicPages;
   }

   public synchronized void setAutoReloadBeans(boolean autoReloadBeans) {
      this.autoReloadBeans = autoReloadBeans;
   }

   /**
    * Returns the tag libraries of this descriptor only.
    */
   public synchronized List getSecurityRoles() {
      return this.tagLibraries == null ? Collections.EMPTY_LIST : this.tagLibraries;
   }

   /**
    * Fires under the property name taglibs, which removeTagLibrary also uses.
    */
   public synchronized void addTagLibrary(TagLibraryDescriptor tagLibrary) {
      if (this.tagLibraries == null) {
         this.tagLibraries = new ArrayList();
      }

      this.tagLibraries.add(tagLibrary);
      this.firePropertyChange("taglibs", (Object)null, tagLibrary);
   }

   /**
    * The flag is set only by the constructor.
    */
   public boolean isWared() {
      return this.wared;
   }

   /**
    * Reports the get-locale-from-user setting, which is off unless it is set to "true".
    */
   public synchronized boolean isSecureSessions() {
      return this.retrieveLocaleFromUser;
   }

   /**
    * Reports the internationalize-resources setting, which is off unless it is set to "true".
    */
   public synchronized boolean isDistributable() {
      return this.internationalizeResources;
   }

   public String getServerId() {
      return this.shortName;
   }

   /**
    * Searches only this descriptor's references in order and returns the first with a matching
    * name. The parent is not searched.
    */
   public synchronized EJBReference findEjbReference(String name) {
      if (this.ejbReferences == null) {
         return null;
      } else {
         Iterator iterator = this.ejbReferences.iterator();

         EJBReference reference;
         do {
            if (!iterator.hasNext()) {
               return null;
            }

            reference = (EJBReference)iterator.next();
         } while(!reference.getName().equals(name));

         return reference;
      }
   }

   /**
    * Returns the JSP timeout.
    */
   public synchronized int getPriority() {
      return this.jspTimeout;
   }

   public synchronized void setJspTimeout(int jspTimeout) {
      this.jspTimeout = jspTimeout;
   }

   /**
    * Same linear first-match search as findEjbReference, over resource references.
    */
   public synchronized ResourceReference findResourceReference(String name) {
      if (this.resourceReferences == null) {
         return null;
      } else {
         Iterator iterator = this.resourceReferences.iterator();

         ResourceReference reference;
         do {
            if (!iterator.hasNext()) {
               return null;
            }

            reference = (ResourceReference)iterator.next();
         } while(!reference.getName().equals(name));

         return reference;
      }
   }

   /**
    * Same first-match search, over resource environment references. resource-ref-mapping tries it
    * only after findResourceReference finds nothing.
    */
   public synchronized ResourceEnvironmentReference findResourceEnvironmentReference(String name) {
      List references = this.resourceEnvironmentReferences;
      if (references == null) {
         return null;
      } else {
         Iterator iterator = references.iterator();

         ResourceEnvironmentReference reference;
         do {
            if (!iterator.hasNext()) {
               return null;
            }

            reference = (ResourceEnvironmentReference)iterator.next();
         } while(!reference.getName().equals(name));

         return reference;
      }
   }

   /**
    * Together these name the standard descriptor's path, the deployment file, and its directory.
    */
   public String getArchiveFileName() {
      return "WEB-INF/web.xml";
   }

   public String getDeploymentFileName() {
      return "orion-web.xml";
   }

   public String getDeploymentDirectoryName() {
      return "WEB-INF";
   }

   /**
    * Reports whether a session cookie is sent. Only cookies="disabled" in session-tracking turns
    * it off.
    */
   public boolean isCachable() {
      return this.sendSessionCookie;
   }

   /**
    * No event is fired and duplicates are kept.
    */
   public synchronized void addInitParameter(ContextParam param) {
      if (this.parameters == null) {
         this.parameters = new ArrayList();
      }

      this.parameters.add(param);
   }

   /**
    * Returns the first parameter with the given name in this descriptor.
    */
   public synchronized ContextParam findInitParameter(String name) {
      if (this.parameters == null) {
         return null;
      } else {
         Iterator iterator = this.parameters.iterator();

         ContextParam param;
         do {
            if (!iterator.hasNext()) {
               return null;
            }

            param = (ContextParam)iterator.next();
         } while(!param.getParamName().equals(name));

         return param;
      }
   }

   /**
    * Returns null when there are no parameters, otherwise the entry at the index. An out-of-range
    * index throws.
    */
   public synchronized ContextParam getInitParameter(int index) {
      return this.parameters == null ? null : (ContextParam)this.parameters.get(index);
   }

   public synchronized int getInitParameterCount() {
      return this.parameters == null ? 0 : this.parameters.size();
   }

   /**
    * Values other than 1, 2, 4 and 8 are accepted, but then no auth-method element is written
    * inside login-config.
    */
   public synchronized void setAuthMethod(int authMethod) {
      this.authMethod = authMethod;
   }

   /**
    * Returns the first entry with the given name in this descriptor.
    */
   public synchronized EnvironmentEntry findEnvironmentEntry(String name) {
      if (this.environmentEntries == null) {
         return null;
      } else {
         Iterator iterator = this.environmentEntries.iterator();

         EnvironmentEntry entry;
         do {
            if (!iterator.hasNext()) {
               return null;
            }

            entry = (EnvironmentEntry)iterator.next();
         } while(!entry.getName().equals(name));

         return entry;
      }
   }

   /**
    * Enabling clustering here leaves the id at zero unless setClusteringID is also called, so the
    * written cluster-config has no id.
    */
   public synchronized void setClustered(boolean clustered) {
      this.clustered = clustered;
   }

   /**
    * Takes seconds, like the value parseSessionConfig stores.
    */
   public void setSessionTimeout(int sessionTimeout) {
      this.sessionTimeout = sessionTimeout;
   }

   public synchronized void setRealmName(String realmName) {
      this.realmName = realmName;
   }

   /**
    * No leading slash is added here, unlike in parseLoginConfig.
    */
   public synchronized void setFormLoginPage(String formLoginPage) {
      this.formLoginPage = formLoginPage;
   }

   public synchronized void setFormErrorPage(String formErrorPage) {
      this.formErrorPage = formErrorPage;
   }

   /**
    * The index refers to the own list. A null list or an out-of-range index throws.
    */
   public synchronized void removeTagLibrary(int index) {
      this.firePropertyChange("taglibs", this.tagLibraries.remove(index), (Object)null);
   }

   /**
    * The index refers to the own mapping list, not the merged view from getErrorPages.
    */
   public synchronized void removeServletMapping(int index) {
      this.firePropertyChange("servletMappings", this.servletMappings.remove(index), (Object)null);
   }

   /**
    * The index refers to the own mapping list, not the merged view from getFilterMappings.
    */
   public synchronized void removeFilterMapping(int index) {
      this.firePropertyChange("filterMappings", this.filterMappings.remove(index), (Object)null);
   }

   /**
    * The index refers to the own mapping list, not the merged view from getFilters.
    */
   public synchronized void removeMimeMapping(int index) {
      this.firePropertyChange("mimeMappings", this.mimeMappings.remove(index), (Object)null);
   }

   /**
    * Returns the default buffer size.
    */
   public synchronized int getWeight() {
      return this.defaultBufferSize;
   }

   public synchronized void setDefaultBufferSize(int defaultBufferSize) {
      // Negative sizes are clamped to 0, just like the default-buffer-size attribute.
      if (defaultBufferSize < 0) {
         defaultBufferSize = 0;
      }

      this.defaultBufferSize = defaultBufferSize;
   }

   /**
    * Returns null without a source directory. Otherwise the directory is resolved against the root
    * URL, which may throw IOException.
    */
   public synchronized URL getLocation() throws IOException {
      return this.sourceDirectory != null ? ClassPathUtils.resolveUrl(this.getRootUrl(), this.sourceDirectory) : null;
   }

   /**
    * Returns the default character set, which may be null.
    */
   public synchronized String getContextPath() {
      return this.defaultCharSet;
   }

   public synchronized void setDefaultCharSet(String defaultCharSet) {
      this.defaultCharSet = defaultCharSet;
   }

   /**
    * The event fires even when the role was not in the list.
    */
   public synchronized void removeRole(SecurityRole role) {
      if (this.securityRoles == null) {
         return;
      }

      this.securityRoles.remove(role);
      this.firePropertyChange("securityRoles", role, (Object)null);
   }

   /**
    * Searches this descriptor's filters by name first, then up the chain.
    */
   public synchronized FilterDescriptor findFilter(String name) {
      if (this.filters != null) {
         for(int i = 0; i < this.filters.size(); ++i) {
            FilterDescriptor descriptor = (FilterDescriptor)this.filters.get(i);
            if (descriptor.getName().equals(name)) {
               return descriptor;
            }
         }
      }

      return this.parent != null ? this.parent.findFilter(name) : null;
   }

   /**
    * Reports the replicate-servlet-context setting.
    */
   public synchronized boolean isIncludeOverride() {
      return this.replicateServletContext;
   }

   /**
    * Reports whether a distributable element was seen.
    */
   public synchronized boolean isForward() {
      return this.distributable;
   }

   /**
    * Returns the session hostmask as parsed by IpAccessRule.
    */
   public int getMinThreads() {
      return this.sessionHostmask;
   }

   public void setSessionCookieDomain(String sessionCookieDomain) {
      this.sessionCookieDomain = sessionCookieDomain;
   }

   public void setSessionCookiePath(String sessionCookiePath) {
      this.sessionCookiePath = sessionCookiePath;
   }

   public void setSessionCookieMaxAge(int sessionCookieMaxAge) {
      this.sessionCookieMaxAge = sessionCookieMaxAge;
   }

   public void setClusteringAddress(String clusteringAddress) {
      this.clusteringAddress = clusteringAddress;
   }

   public void setClusteringPort(int clusteringPort) {
      // A non-positive port becomes the fixed base port. Unlike an unset port, no offset is added
      // in getPortFor.
      if (clusteringPort <= 0) {
         clusteringPort = 9127;
      }

      this.clusteringPort = clusteringPort;
   }

   public void setClusteringID(long clusteringID) {
      this.clusteringID = clusteringID;
   }

   /**
    * Returns the resource environment references of this descriptor only.
    */
   public List getTransports() {
      return this.resourceEnvironmentReferences == null ? Collections.EMPTY_LIST : this.resourceEnvironmentReferences;
   }

   /**
    * Returns the form-login mechanism code, widened from byte.
    */
   public int getMaxThreads() {
      return this.formLoginMechanism;
   }

   /**
    * Runs before the constructor assigns parent, archive and wared. clearAttributes then applies
    * inheritance.
    */
   private final void initDefaults() {
      this.servlets = null;
      this.jsps = null;
      this.authMethod = 1;
      this.sessionTimeout = 1200;
      this.defaultBufferSize = 2048;
      this.temporaryDirectoryString = "./temp";
      this.resourceRoot = "./resources";
      // documentRoot starts empty here. clearAttributes recomputes it once wared and packaged are
      // known.
      this.documentRoot = "";
      this.defaultContentType = "application/octet-stream";
      this.servletDirectory = "/servlet/";
      this.fileModificationCheckInterval = 1000L;
      this.sendSessionCookie = true;
      this.autoEncodeSessionURLs = true;
      this.autoReloadDynamicPages = true;
      this.autoReloadBeans = true;
      this.formLoginMechanism = 1;
   }

   /**
    * Wires this descriptor into the chain and computes its defaults.
    */
   public HttpApplicationDescriptor(EnterpriseArchive archive, String shortName, HttpApplicationDescriptor parent, UserManager manager, boolean wared) {
      super(parent);
      this.initDefaults();
      this.shortName = shortName;
      this.archive = archive;
      // wared must be set before clearAttributes, which reads it through isWared to choose the
      // document root.
      this.wared = wared;
      // parent must be assigned before clearAttributes, or nothing is inherited.
      this.parent = parent;
      this.clearAttributes();
   }
}
