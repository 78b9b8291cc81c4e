/*
 * Holds the configuration of one web application. Standard web-app elements are read through
 * parseMainNode, and server-specific elements and attributes through _la and _kz. The
 * configuration is written back by _fy (web-app) and _ytb (orion-web-app, whose root attributes
 * come from _ald). A descriptor may have a parent: _sp copies many scalar settings from it, and
 * most list and map getters combine the parent chain's entries with this descriptor's own, in an
 * order that differs per getter. Configured paths such as the persistence path, JSP cache,
 * classpath entries, MIME mapping file and virtual directories are resolved to URLs apart from
 * parsing, in _frb, _afd, _aed and _kxc, and nearly every accessor synchronizes on the descriptor.
 */
package com.dorbevel.server.http.deployment;

import com.dorbevel._bib;
import com.dorbevel._bjb;
import com.dorbevel._bz;
import com.dorbevel._ew;
import com.dorbevel._fv;
import com.dorbevel._fz;
import com.dorbevel._ga;
import com.dorbevel._gb;
import com.dorbevel._lv;
import com.dorbevel._mp;
import com.dorbevel._nd;
import com.dorbevel._ne;
import com.dorbevel._ng;
import com.dorbevel._ok;
import com.dorbevel._ox;
import com.dorbevel._oy;
import com.dorbevel._pi;
import com.dorbevel._pj;
import com.dorbevel._pk;
import com.dorbevel._rt;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NamingException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HttpApplicationDescriptor
  extends ServerComponent
  implements _ew, _fz, _ga, _fv, _gb
{
  protected String shortName;
  protected String sourceDirectory;
  protected HttpApplicationDescriptor parent;
  /**
   * JSP timeout, copied from the parent in _sp; _ald writes it only when it is non-zero.
   */
  protected int jspTimeout;
  protected List filters;
  protected List filterMappings;
  protected List listeners;
  protected IconDescriptor icon;
  protected boolean distributable;
  protected List parameters;
  protected List servlets = null;
  protected List jsps = null;
  protected List welcomeFiles;
  protected List securityConstraints;
  protected List servletMappings;
  protected List mimeMappings;
  protected List errorPages;
  protected List environmentEntries;
  protected List resourceReferences;
  protected List resourceEnvironmentReferences;
  protected List ejbReferences;
  protected List securityRoles;
  protected String realmName;
  /**
   * Authentication method code set by _abd: 1 BASIC, 2 DIGEST, 4 FORM, 8 CLIENT-CERT. _fy writes a
   * login-config whenever it is non-zero.
   */
  protected int authMethod;
  protected String formLoginPage;
  protected String formErrorPage;
  /**
   * Session timeout in seconds: _yxc multiplies a plain minute value by 60, so the default 1200 is
   * 20 minutes, and _fy omits session-config while the value stays 1200.
   */
  protected int sessionTimeout;
  protected List tagLibraries;
  /**
   * Virtual path to real path, filled by _yvc; _kxc turns relative real paths into URLs.
   */
  protected Properties virtualMappings;
  protected String defaultCharSet;
  protected boolean retrieveLocaleFromUser;
  protected boolean internationalizeResources;
  /**
   * Set only by the constructor and returned by _aqd. When true, _sp leaves documentRoot empty and
   * _frb skips resolving the persistence and JSP cache paths.
   */
  protected boolean wared;
  protected boolean development;
  /**
   * Changed only through _apd, so it affects resourceRoot and documentRoot only when _sp runs
   * afterwards; while true, _kz rejects a document-root attribute.
   */
  protected boolean packaged;
  /**
   * Resolved by _frb from persistenceURLPath, which holds the configured string and is what _ald
   * writes back.
   */
  protected URL persistenceURL;
  protected String persistenceURLPath;
  /**
   * Resolved by _frb from jspCacheURLPath, the configured string.
   */
  protected URL jspCacheURL;
  protected String jspCacheURLPath;
  /**
   * Kept non-negative: both _kz and _ih clamp a negative value to 0.
   */
  protected int defaultBufferSize;
  protected String temporaryDirectoryString;
  /**
   * Cache for _kyc, resolved lazily from temporaryDirectoryString.
   */
  protected File temporaryDirectory;
  protected String resourceRoot;
  protected String documentRoot;
  protected String defaultContentType;
  protected String servletDirectory;
  protected boolean autoJoinSession;
  protected long fileModificationCheckInterval;
  /**
   * URLs built by _afd from classpath entries, seeded by _sp with a copy of the parent's list.
   */
  protected List codebases;
  /**
   * Classpath strings exactly as configured, kept so that _ytb can write them back unchanged.
   */
  protected List privateRelativeClasspaths;
  /**
   * URL pattern to servlet name, filled by _agd; one servlet per pattern, a later entry for the
   * same pattern replaces the earlier.
   */
  protected Map filterServlets;
  protected List sessionTrackerServlets;
  protected List requestTrackerServlets;
  /**
   * MIME type to servlet name, filled by _ywc and merged with the parent's by _kkc.
   */
  protected Properties servletChainings;
  protected boolean directoryBrowsingAllowed;
  protected boolean clustered;
  protected String clusteringAddress;
  /**
   * Zero means unset, in which case _ptb derives a port from 9127 plus an offset.
   */
  protected int clusteringPort;
  /**
   * Built by _ajd from a random high part and the local address, or taken from an explicit id;
   * _ytb writes it only when it is non-zero.
   */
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
  _bz accessRegionSet;
  protected File mimeMappingsFile;
  /**
   * Modification time of the MIME mapping file captured by _aed; isUpdated compares against it
   * only while it is positive.
   */
  protected long mimeMappingsLastModified;
  protected String mimeMappingsPath;
  protected EnterpriseArchive archive;
  protected boolean replicateServletContext;
  protected List expirationSettings;
  protected boolean broadcastSessionsEveryRequest;
  /**
   * Value produced by _bjb._awd from the allowed-hostmask attribute; _ytb writes it back through
   * _bjb._axd.
   */
  protected int sessionHostmask;
  protected List webAppPermissions;
  protected List jspPermissions;
  protected boolean logCompilationErrors;
  protected boolean storeSourceUsingClassName;
  /**
   * Form login mechanism code: 1 forward-post, 2 forward, 3 redirect, as mapped by _lkc(String)
   * and _ysc.
   */
  protected byte formLoginMechanism;

  /**
   * Assigns field defaults and records the archive, name, parent and wared flag, then runs _sp
   * last because _sp reads parent and wared. The values _sp assigns replace those set here. For
   * example, a root descriptor ends with formLoginMechanism 1 rather than 3, and with documentRoot
   * "./html" rather than "" unless it is wared.
   */
  public HttpApplicationDescriptor(EnterpriseArchive archive, String shortName, HttpApplicationDescriptor parent, UserManager manager, boolean wared)
  {
    super(parent);

    this.sessionTimeout = 1200;
    this.authMethod = 1;
    this.defaultBufferSize = 2048;
    this.temporaryDirectoryString = "./temp";

    this.resourceRoot = "./resources";
    this.documentRoot = "";
    this.defaultContentType = "application/octet-stream";
    this.servletDirectory = "/servlet/";

    this.autoJoinSession = false;
    this.fileModificationCheckInterval = 1000L;
    this.directoryBrowsingAllowed = false;
    this.clustered = false;

    this.sendSessionCookie = true;
    this.sessionCookieMaxAge = 0;

    this.autoEncodeSessionURLs = true;
    this.autoEncodeAbsoluteSessionURLs = false;
    this.autoReloadDynamicPages = true;
    this.autoReloadBeans = true;

    this.broadcastSessionsEveryRequest = false;

    this.logCompilationErrors = false;
    this.storeSourceUsingClassName = false;

    this.formLoginMechanism = 3;

    this.shortName = shortName;
    this.archive = archive;
    this.wared = wared;
    this.parent = parent;
    _sp();
  }

  public synchronized void _hy(boolean allowed)
  {
    this.directoryBrowsingAllowed = allowed;
  }

  /**
   * Resets every setting to its default. When a parent exists, it then copies the inheritable
   * settings from it. create calls it again, and a change to packaged through _apd reaches
   * resourceRoot and documentRoot only after another call.
   */
  protected void _sp()
  {
    super._sp();
    this.defaultBufferSize = 2048;
    this.logCompilationErrors = false;
    this.storeSourceUsingClassName = false;
    this.tagLibraries = null;
    _by(null);
    this.virtualMappings = null;
    this.retrieveLocaleFromUser = false;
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
    // Example: a packaged application gets resourceRoot "" and documentRoot "../". A wared one
    // gets documentRoot "" whatever packaged is. Any other gets "./resources" and "./html".
    this.resourceRoot = (this.packaged ? "" : "./resources");
    this.documentRoot = (_aqd() ? "" : this.packaged ? "../" : "./html");
    this.defaultContentType = "application/octet-stream";
    this.servletDirectory = "/servlet/";

    this.autoJoinSession = false;
    this.fileModificationCheckInterval = 1000L;
    this.codebases = null;
    this.privateRelativeClasspaths = null;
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

    // settings inherited from the parent application
    if (this.parent != null)
    {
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

      if (this.parent.persistenceURLPath != null)
      {
        this.persistenceURLPath = this.parent.persistenceURLPath;
      }

      if (this.parent.jspCacheURLPath != null)
      {
        this.jspCacheURLPath = this.parent.jspCacheURLPath;
      }

      // Only an unpackaged, non-wared child takes the parent's document root; the others keep the
      // root computed above.
      if ((!this.packaged) && (!_aqd()))
      {
        this.documentRoot = this.parent.documentRoot;
      }
      // _kpc never returns null, so a child always gets its own codebases list. It is a copy, so
      // that later _afd additions leave the parent's list untouched.
      List parentCodebases = this.parent._kpc();
      if (parentCodebases != null)
      {
        this.codebases = new ArrayList(parentCodebases);
      }

      this.directoryBrowsingAllowed = this.parent.directoryBrowsingAllowed;

      this.formLoginMechanism = this.parent.formLoginMechanism;
    }
    else if (this.formLoginMechanism != 1)
    {
      this.formLoginMechanism = 1;
    }
  }

  /**
   * Dispatches one child element of the standard web-app document, by element name, to the
   * matching add or parse method; names not listed go to the superclass handler. Repeated elements
   * such as servlet, filter or env-entry add one more entry each, while single-value elements such
   * as icon, display-name or description replace the earlier value.
   */
  public void parseMainNode(Node node)
    throws InstantiationException
  {
    String nodeName = node.getNodeName();
    if (nodeName.equals("icon"))
    {
      this.icon = new IconDescriptor(node);
    }
    else if (nodeName.equals("display-name"))
    {
      _bp(XMLUtils.getStringValue(node));
    }
    else if (nodeName.equals("description"))
    {
      _by(XMLUtils.getStringValue(node));
    }
    else if (nodeName.equals("distributable"))
    {
      this.distributable = true;
    }
    else if (nodeName.equals("context-param"))
    {
      _ytc(node);
    }
    else if (nodeName.equals("servlet"))
    {
      // Whether this descriptor ends up among the servlets or the JSPs is decided by _ny from its
      // class name.
      _ny(new ServletDescriptor(node, _kq()));
    }
    else if (nodeName.equals("filter"))
    {
      _nv(new FilterDescriptor(node));
    }
    else if (nodeName.equals("filter-mapping"))
    {
      _arb(new _pj(node));
    }
    else if (nodeName.equals("listener"))
    {
      _nn(new _nd(node));
    }
    else if (nodeName.equals("servlet-mapping"))
    {
      _aub(new _pk(node));
    }
    else if (nodeName.equals("session-config"))
    {
      _yxc(node);
    }
    else if (nodeName.equals("mime-mapping"))
    {
      _wl(new _ox(node));
    }
    else if (nodeName.equals("welcome-file-list"))
    {
      _aad(node);
    }
    else if (nodeName.equals("error-page"))
    {
      _acd(node);
    }
    else if (nodeName.equals("resource-ref"))
    {
      _vs(new ResourceReference(node));
    }
    else if (nodeName.equals("resource-env-ref"))
    {
      _amd(new ResourceEnvironmentReference(node));
    }
    else if (nodeName.equals("login-config"))
    {
      _abd(node);
    }
    else if (nodeName.equals("env-entry"))
    {
      // Environment entries are appended here directly instead of through _vq, so _do is not
      // called for them.
      if (this.environmentEntries == null)
        this.environmentEntries = new ArrayList();
      this.environmentEntries.add(new EnvironmentEntry(node));
    }
    else if (nodeName.equals("security-role"))
    {
      _pi(new SecurityRole(node));
    }
    else if (nodeName.equals("security-constraint"))
    {
      _aod(new SecurityConstraint(this, node));
    }
    else if (nodeName.equals("ejb-ref"))
    {
      _nj(new EJBReference(node, false));
    }
    else if (nodeName.equals("ejb-local-ref"))
    {
      _nj(new EJBReference(node, true));
    }
    else if (nodeName.equals("taglib"))
    {
      _ns(new _ne(node));
    }
    else super.parseMainNode(node);
  }

  /**
   * On a root descriptor, a filter with the exact class name compared here is silently dropped.
   * Any other filter is appended to this descriptor's own list, created on first use, and passed
   * to _do under "filters".
   */
  public synchronized void _nv(FilterDescriptor descriptor)
  {
    if ((this.parent == null) && (descriptor.getClassName().equals("com.norradex.http.patch.PathInvalidationFilter")))
    {
      return;
    }
    if (this.filters == null) {
      this.filters = new ArrayList();
    }
    this.filters.add(descriptor);
    _do("filters", null, descriptor);
  }

  /**
   * On a root descriptor, a mapping named "invalidPathPatch" is kept only if _lfc finds a filter
   * of that name here or in an ancestor. A mapping whose filter _nv dropped is therefore dropped
   * as well.
   */
  public synchronized void _arb(_pj mapping)
  {
    if ((this.parent == null) && (mapping._amb().equals("invalidPathPatch")))
    {
      if (_lfc("invalidPathPatch") == null) {
        return;
      }
    }
    if (this.filterMappings == null) {
      this.filterMappings = new ArrayList();
    }
    this.filterMappings.add(mapping);
    _do("filterMappings", null, mapping);
  }

  public synchronized void _nn(_nd listener)
  {
    if (this.listeners == null) {
      this.listeners = new ArrayList();
    }
    this.listeners.add(listener);
    _do("listeners", null, listener);
  }

  /**
   * Returns the effective filters: the parent chain's first, then this descriptor's own. With no
   * own filters it returns the parent's result unchanged. When the parent yields the shared empty
   * list, the own list itself is returned, not a copy. Only a real merge builds a new ArrayList,
   * e.g. parent [A] with own [B] gives [A, B].
   */
  public synchronized List _nt()
  {
    if (this.filters == null) {
      return this.parent == null ? Collections.EMPTY_LIST : this.parent._nt();
    }
    List parentFilters = this.parent == null ? null : this.parent._nt();
    if ((parentFilters == null) || (parentFilters == Collections.EMPTY_LIST))
    {
      return this.filters;
    }
    ArrayList merged = new ArrayList(parentFilters);
    merged.addAll(this.filters);
    return merged;
  }

  /**
   * Same merge as _nt, for filter mappings: the ancestors' mappings come before this descriptor's.
   */
  public synchronized List _ajb()
  {
    if (this.filterMappings == null) {
      return this.parent == null ? Collections.EMPTY_LIST : this.parent._ajb();
    }
    List parentMappings = this.parent == null ? null : this.parent._ajb();
    if ((parentMappings == null) || (parentMappings == Collections.EMPTY_LIST))
    {
      return this.filterMappings;
    }
    ArrayList merged = new ArrayList(parentMappings);
    merged.addAll(this.filterMappings);
    return merged;
  }

  /**
   * Same merge as _nt, for listeners: the ancestors' come first.
   */
  public synchronized List _nm()
  {
    if (this.listeners == null) {
      return this.parent == null ? Collections.EMPTY_LIST : this.parent._nm();
    }
    List parentListeners = this.parent == null ? null : this.parent._nm();
    if ((parentListeners == null) || (parentListeners == Collections.EMPTY_LIST))
    {
      return this.listeners;
    }
    ArrayList merged = new ArrayList(parentListeners);
    merged.addAll(this.listeners);
    return merged;
  }

  /**
   * Handles one element of the server-specific document. If any entry of ApplicationServer._te
   * returns true from _aud for the node, handling stops there; otherwise the element name selects
   * the handler, and unknown names go to the superclass. The *-mapping elements only refine
   * entries already created by parseMainNode, so a mapping whose target has not been parsed is
   * ignored, or, for resource-ref-mapping, rejected.
   */
  protected void _la(Node node)
    throws InstantiationException
  {
    String nodeName = node.getNodeName();
    if (XMLUtils._dob(nodeName)) {
      return;
    }
    if (ApplicationServer._te != null)
    {
      for (int i = 0; i < ApplicationServer._te.length; i++)
        if (ApplicationServer._te[i]._aud(this, node)) {
          return;
        }
    }
    if (nodeName.equals("context-param-mapping"))
    {
      // A context-param-mapping without a name, or naming an unknown parameter, is silently
      // ignored, whereas env-entry-mapping below rejects a missing name.
      String name = XMLUtils._gc(node, "name");
      if (name != null)
      {
        _pi parameter = _yp(name);
        if (parameter != null)
          parameter._yub(node);
      }
    }
    else if (nodeName.equals("env-entry-mapping"))
    {
      String name = XMLUtils._gc(node, "name");

      if (name == null) {
        throw new InstantiationException("env-entry-mapping with missing name attribute");
      }

      EnvironmentEntry entry = _hpb(name);
      if (entry != null)
        entry._yub(node);
    }
    else if (nodeName.equals("security-role-mapping"))
    {
      String name = XMLUtils._gc(node, "name");
      if (name != null)
      {
        SecurityRole role = _dqc(name);
        if (role != null)
          role._yub(node);
      }
    }
    else if (nodeName.equals("virtual-directory"))
    {
      _yvc(node);
    }
    else if (nodeName.equals("development"))
    {
      // Any text other than "false", compared ignoring case, turns development mode on.
      this.development = (!"false".equalsIgnoreCase(XMLUtils.getStringValue(node)));
    }
    else if (nodeName.equals("mime-mappings"))
    {
      if (this.mimeMappings == null) {
        this.mimeMappings = new ArrayList();
      }
      _aed(XMLUtils._gc(node, "path"));
    }
    else if (nodeName.equals("servlet-filter"))
    {
      _yuc(node);
    }
    else if (nodeName.equals("request-tracker"))
    {
      _aid(XMLUtils._gc(node, "servlet-name"));
    }
    else if (nodeName.equals("classpath"))
    {
      String path = XMLUtils._gc(node, "path");
      if (path == null) {
        throw new InstantiationException("classpath tag with missing path attribute");
      }

      _afd(path);
    }
    else if (nodeName.equals("cluster-config"))
    {
      _ajd(node);
    }
    else if (nodeName.equals("servlet-chaining"))
    {
      _ywc(node);
    }
    else if (nodeName.equals("session-tracking"))
    {
      _akd(node);
    }
    else if (nodeName.equals("ejb-ref-mapping"))
    {
      String name = XMLUtils._gc(node, "name");
      if (name != null)
      {
        EJBReference reference = _pgc(name);
        if (reference != null)
          reference._yub(node);
      }
    }
    else if (nodeName.equals("mime-mapping-deployment"))
    {
      _yyc(node);
    }
    else if (nodeName.equals("resource-ref-mapping"))
    {
      String name = XMLUtils._gc(node, "name");
      if (name != null)
      {
        // The name is looked up among resource references first and then among resource
        // environment references; if neither holds it, the element fails.
        ResourceEnvironmentReference reference = _xh(name);
        if (reference == null)
          reference = _rfc(name);

        if (reference == null)
          throw new InstantiationException("resource-" + ((reference instanceof ResourceReference) ? "" : "env-") + "ref '" + name + "' referenced from resource-ref-mapping not found");

        reference._yub(node);
      }

    }
    else if (nodeName.equals("access-mask"))
    {
      try
      {
        // Any failure building the region set is rethrown as an InstantiationException that
        // carries only the original message.
        this.accessRegionSet = _bz._avd(node);
      } catch (Exception e) {
        throw new InstantiationException("Error initializing AccessRegionSet: " + e.getMessage());
      }

    }
    else if (nodeName.equals("persistence-path"))
    {
      this.persistenceURLPath = XMLUtils.getStringValue(node);
    }
    else if (nodeName.equals("jsp-cache-directory"))
    {
      this.jspCacheURLPath = XMLUtils.getStringValue(node);
    }
    else if (nodeName.equals("autoreload-jsp-beans"))
    {
      this.autoReloadDynamicPages = (!"false".equalsIgnoreCase(XMLUtils.getStringValue(node)));
    }
    else if (nodeName.equals("expiration-setting"))
    {
      _yrc(new _bib(node));
    }
    else if (nodeName.equals("file-modification-check-interval"))
    {
      // An unparsable interval is ignored, leaving the previous or inherited value.
      try {
        this.fileModificationCheckInterval = Long.parseLong(XMLUtils.getStringValue(node));
      }
      catch (Exception e)
      {
      }
    }
    else if (nodeName.equals("servlet-webdir"))
    {
      // Normalized to start and end with a slash, e.g. "servlet" becomes "/servlet/" and "/app"
      // becomes "/app/".
      String webdir = XMLUtils.getStringValue(node);
      if (!webdir.startsWith("/"))
      {
        webdir = '/' + webdir;
      }

      if (!webdir.endsWith("/"))
      {
        webdir = webdir + '/';
      }

      this.servletDirectory = webdir;
    }
    else if ((nodeName.equals("web-app")) || (nodeName.equals("orion-web-app")))
    {
      _hzb(node, false);
    }
    else super._la(node);
  }

  public synchronized void _yrc(_bib setting)
  {
    if (this.expirationSettings == null)
    {
      this.expirationSettings = new ArrayList();
    }
    this.expirationSettings.add(setting);
  }

  /**
   * Ancestors' expiration settings come first, then this descriptor's. Since this method never
   * returns null, a descriptor with both a parent and settings of its own always gets a freshly
   * merged list, even when the parent's list is empty.
   */
  public synchronized List _lgc()
  {
    if (this.expirationSettings == null)
    {
      if (this.parent != null)
      {
        return this.parent._lgc();
      }
      return Collections.EMPTY_LIST;
    }

    List parentSettings = this.parent == null ? null : this.parent._lgc();
    if (parentSettings == null)
    {
      return this.expirationSettings;
    }
    ArrayList merged = new ArrayList(parentSettings);
    merged.addAll(this.expirationSettings);
    return merged;
  }

  /**
   * Applies one attribute of the orion-web-app root element. Boolean attributes follow two
   * patterns: autoreload-jsp-pages and autoreload-jsp-beans stay true unless the value is "false",
   * while the others become true only for "true"; case is ignored either way. Numeric values that
   * fail to parse are ignored and keep the previous value, and unknown names go to the superclass.
   */
  protected void _kz(String name, String value)
    throws InstantiationException
  {
    if (name.equals("document-root"))
    {
      // A packaged application has its document root fixed by _sp, so an explicit document-root is
      // rejected.
      if (this.packaged) {
        throw new InstantiationException("document-root can only be used when using standalone configs, Servlet 2.2 packaged apps have a preset root");
      }

      this.documentRoot = value;
    }
    else if (name.equals("directory-browsing"))
    {
      // Only the exact, case-sensitive values "allow" and "deny" are accepted.
      if (value.equals("allow"))
      {
        this.directoryBrowsingAllowed = true;
      }
      else if (value.equals("deny"))
      {
        this.directoryBrowsingAllowed = false;
      }
      else {
        throw new InstantiationException("Illegal directory-browsing attribute value: '" + value + "', legal values are 'allow' and 'deny'");
      }
    }
    else if (name.equals("autoreload-jsp-pages"))
    {
      this.autoReloadDynamicPages = (!"false".equalsIgnoreCase(value));
    }
    else if (name.equals("autoreload-jsp-beans"))
    {
      this.autoReloadBeans = (!"false".equalsIgnoreCase(value));
    }
    else if (name.equals("autojoin-session"))
    {
      this.autoJoinSession = "true".equalsIgnoreCase(value);
    }
    else if (name.equals("temporary-directory"))
    {
      this.temporaryDirectoryString = value;
    }
    else if (name.equals("get-locale-from-user"))
    {
      this.retrieveLocaleFromUser = "true".equalsIgnoreCase(value);
    }
    else if (name.equals("internationalize-resources"))
    {
      this.internationalizeResources = "true".equalsIgnoreCase(value);
    }
    else if (name.equals("jsp-cache-directory"))
    {
      // Both attribute names set the same path; _ald always writes it back as jsp-cache-directory.
      this.jspCacheURLPath = value;
    }
    else if (name.equals("jsp-cache-path"))
    {
      this.jspCacheURLPath = value;
    }
    else if (name.equals("development"))
    {
      this.development = "true".equalsIgnoreCase(value);
    }
    else if (name.equals("replicate-servlet-context"))
    {
      this.replicateServletContext = "true".equalsIgnoreCase(value);
    }
    else if (name.equals("source-directory"))
    {
      this.sourceDirectory = value;
    }
    else if (name.equals("servlet-webdir"))
    {
      this.servletDirectory = value;
    }
    else if (name.equals("persistence-path"))
    {
      this.persistenceURLPath = value;
    }
    else if (name.equals("default-charset"))
    {
      this.defaultCharSet = value;
    }
    else if (name.equals("default-mime-type"))
    {
      this.defaultContentType = value;
    }
    else if (name.equals("log-compilation-errors"))
    {
      this.logCompilationErrors = "true".equalsIgnoreCase(value);
    }
    else if (name.equals("store-source-by-classname"))
    {
      this.storeSourceUsingClassName = "true".equalsIgnoreCase(value);

    }
    else if (name.equals("file-modification-check-interval"))
    {
      try {
        this.fileModificationCheckInterval = Long.parseLong(value);
      }
      catch (Exception e)
      {
      }
    }
    else if (name.equals("default-buffer-size"))
    {
      try {
        this.defaultBufferSize = Integer.parseInt(value);
        // Example: "-5" stores 0, while "abc" leaves the current size in place.
        if (this.defaultBufferSize < 0)
        {
          this.defaultBufferSize = 0;
        }
      }
      catch (Exception e)
      {
      }
    }
    else if (name.equals("jsp-timeout"))
    {
      try {
        this.jspTimeout = Integer.parseInt(value);
      }
      catch (Exception e)
      {
      }
    }
    else if (name.equals("secure-version"))
    {
      this.secureVersion = value;
    }
    else if (name.equals("form-login-config"))
    {
      // An unknown mechanism name makes _lkc throw, which fails the whole attribute.
      this.formLoginMechanism = _lkc(value);
    }
    else super._kz(name, value);
  }

  /**
   * Maps a mechanism name to its code: "forward-post" is 1, "forward" 2 and "redirect" 3. The
   * match is case-sensitive and any other name throws; _ysc performs the reverse mapping.
   */
  public static byte _lkc(String mechanism)
    throws InstantiationException
  {
    if (mechanism.equals("forward-post"))
      return 1;
    if (mechanism.equals("redirect"))
      return 3;
    if (mechanism.equals("forward")) {
      return 2;
    }

    throw new InstantiationException("Invalid form-login-mechanism attribute value: '" + mechanism + "'");
  }

  /**
   * Turns a code back into the name that _ald writes; codes other than 1, 2 and 3 raise
   * IllegalArgumentException.
   */
  public static String _ysc(byte mechanism)
  {
    switch (mechanism)
    {
    case 1:
      return "forward-post";
    case 2:
      return "forward";
    case 3:
      return "redirect";
    }
    throw new IllegalArgumentException("Illegal mechanism type: " + mechanism);
  }

  /**
   * Reads one context-param element. param-name and param-value are required, description is
   * optional, any other subtag is rejected, and a repeated subtag keeps its last value. The
   * parameter is appended, so two params with the same name are both listed, and _kfc then keeps
   * the later value.
   */
  protected void _ytc(Node node)
    throws InstantiationException
  {
    NodeList childNodes = node.getChildNodes();
    String paramName = null;
    String paramValue = null;
    String description = null;

    for (int i = 0; i < childNodes.getLength(); i++)
    {
      String nodeName = childNodes.item(i).getNodeName();
      if (XMLUtils._dob(nodeName)) {
        continue;
      }

      if (nodeName.equals("param-name"))
      {
        paramName = XMLUtils.getStringValue(childNodes.item(i));

      }
      else if (nodeName.equals("param-value"))
      {
        paramValue = XMLUtils.getStringValue(childNodes.item(i));

      }
      else if (nodeName.equals("description"))
      {
        description = XMLUtils.getStringValue(childNodes.item(i));

      }
      else
      {
        throw new InstantiationException("Unknown context-param subtag: " + nodeName);
      }

    }

    if (paramName == null) {
      throw new InstantiationException("context-param with missing param-name subtag");
    }

    if (paramValue == null) {
      throw new InstantiationException("context-param with missing param-value subtag");
    }

    if (this.parameters == null) {
      this.parameters = new ArrayList();
    }

    this.parameters.add(new _pi(paramName, paramValue, description));
  }

  /**
   * Resolves the persistence and JSP cache paths through _mp._kq against _gkb(), but only when a
   * path is set and the application is not wared. A MalformedURLException is caught by the inner
   * handlers first, since it is a subclass of IOException, and gets a path-specific message; any
   * other IOException reaches the outer handler.
   */
  protected void _frb()
    throws InstantiationException
  {
    try
    {
      try
      {
        if ((this.persistenceURLPath != null) && (!_aqd()))
        {
          this.persistenceURL = _mp._kq(_gkb(), this.persistenceURLPath);
        }
      }
      catch (MalformedURLException e)
      {
        throw new InstantiationException("Invalid persistence-path: " + e.getMessage());
      }

      try
      {
        if ((this.jspCacheURLPath != null) && (!_aqd()))
        {
          this.jspCacheURL = _mp._kq(_gkb(), this.jspCacheURLPath);
        }
      }
      catch (MalformedURLException e)
      {
        throw new InstantiationException("Invalid jsp-cache-directory path: " + e.getMessage());
      }
    }
    catch (IOException e)
    {
      throw new InstantiationException("IO error: " + e.getMessage());
    }
  }

  /**
   * Reads a servlet-filter element, in which servlet-name is required. A missing url-pattern
   * becomes "*", a pattern starting with "/" or "*." is kept, and any other gets a leading slash:
   * "admin" becomes "/admin" while "*.jsp" stays as it is.
   */
  protected void _yuc(Node node)
    throws InstantiationException
  {
    node.getChildNodes();
    String servletName = XMLUtils._gc(node, "servlet-name");
    String urlPattern = XMLUtils._gc(node, "url-pattern");

    if (servletName == null) {
      throw new InstantiationException("servlet-filter tag with missing 'servlet-name' attribute");
    }

    if (urlPattern == null)
    {
      urlPattern = "*";
    }
    else if ((!urlPattern.startsWith("/")) && (!urlPattern.startsWith("*.")))
    {
      urlPattern = "/" + urlPattern;
    }

    _agd(servletName, urlPattern);
  }

  /**
   * Sorts a descriptor by whether it has a class name: with one it joins the servlet list, without
   * one the JSP list, and _do receives the matching list name.
   */
  public synchronized void _ny(ServletDescriptor descriptor)
  {
    if (descriptor.getClassName() != null)
    {
      if (this.servlets == null) {
        this.servlets = new ArrayList();
      }
      this.servlets.add(descriptor);
      _do("servlets", null, descriptor);
    }
    else
    {
      if (this.jsps == null) {
        this.jsps = new ArrayList();
      }
      this.jsps.add(descriptor);
      _do("jsps", null, descriptor);
    }
  }

  public synchronized void _aub(_pk mapping)
  {
    if (this.servletMappings == null) {
      this.servletMappings = new ArrayList();
    }
    this.servletMappings.add(mapping);
    _do("servletMappings", null, mapping);
  }

  /**
   * Reads a virtual-directory element. Both attributes are required, and a second entry for the
   * same virtual path replaces the first.
   */
  protected void _yvc(Node node)
    throws InstantiationException
  {
    node.getChildNodes();
    String virtualPath = XMLUtils._gc(node, "virtual-path");
    String realPath = XMLUtils._gc(node, "real-path");
    if (this.virtualMappings == null) {
      this.virtualMappings = new Properties();
    }

    if (virtualPath == null) {
      throw new InstantiationException("Missing 'virtual-path' attribute in virtual-directory tag");
    }

    if (realPath == null) {
      throw new InstantiationException("Missing 'real-path' attribute in virtual-directory tag");
    }

    this.virtualMappings.put(virtualPath, realPath);
  }

  /**
   * Reads a servlet-chaining element. Both attributes are required, and a later chaining for the
   * same MIME type replaces the earlier one.
   */
  protected void _ywc(Node node)
    throws InstantiationException
  {
    node.getChildNodes();
    String mimeType = XMLUtils._gc(node, "mime-type");
    String servletName = XMLUtils._gc(node, "servlet-name");
    if (this.servletChainings == null) {
      this.servletChainings = new Properties();
    }

    if (mimeType == null) {
      throw new InstantiationException("Missing 'mime-type' attribute in servlet-chaining tag");
    }

    if (servletName == null) {
      throw new InstantiationException("Missing 'servlet-name' attribute in servlet-chaining tag");
    }

    this.servletChainings.put(mimeType, servletName);
  }

  /**
   * Reads session-config, where session-timeout is the only allowed subtag and the last occurrence
   * wins.
   */
  protected void _yxc(Node node)
    throws InstantiationException
  {
    NodeList childNodes = node.getChildNodes();
    String timeout = null;

    for (int i = 0; i < childNodes.getLength(); i++)
    {
      String nodeName = childNodes.item(i).getNodeName();
      if (XMLUtils._dob(nodeName)) {
        continue;
      }

      if (nodeName.equals("session-timeout"))
      {
        timeout = XMLUtils.getStringValue(childNodes.item(i)).trim();
      }
      else
      {
        throw new InstantiationException("Unknown session-config subtag: " + nodeName);
      }

    }

    // a trailing "s" means seconds, otherwise the value is in minutes
    if (timeout != null)
    {
      try {
        // Examples: "90s" gives 90 seconds, while "30" and "30m" both give 1800. An unparsable
        // number such as "x" leaves the previous timeout.
        if (timeout.endsWith("s"))
        {
          this.sessionTimeout = Integer.parseInt(timeout.substring(0, timeout.length() - 1));
        }
        else
        {
          if (timeout.endsWith("m")) {
            timeout = timeout.substring(0, timeout.length() - 1);
          }
          this.sessionTimeout = (Integer.parseInt(timeout) * 60);
        }
      }
      catch (NumberFormatException e)
      {
      }
    }
  }

  public synchronized void _xg(String welcomeFile)
  {
    if (this.welcomeFiles == null) {
      this.welcomeFiles = new ArrayList();
    }
    this.welcomeFiles.add(welcomeFile);
    _do("welcomeFiles", null, welcomeFile);
  }

  /**
   * Applies a mime-mapping-deployment element to the mapping for its extension, creating one
   * through _wl when none exists. A new mapping starts with both key and value set to the
   * extension before _ndc is given the element. Without an extension attribute the element does
   * nothing.
   */
  public void _yyc(Node node)
    throws InstantiationException
  {
    String extension = XMLUtils._gc(node, "extension");
    if (extension == null) {
      return;
    }
    _ox mapping = null;

    if (this.mimeMappings != null)
    {
      mapping = _yzc(extension);
    }

    if (mapping == null)
    {
      mapping = new _ox();
      mapping._wk(extension);
      mapping.setValue(extension);

      mapping._ndc(node);
      _wl(mapping);
    }
    else
    {
      mapping._ndc(node);
    }
  }

  /**
   * Linear search of this descriptor's own mappings for the first whose key equals the extension.
   * Parent mappings are not consulted, and null comes back when nothing matches.
   */
  public _ox _yzc(String extension)
  {
    if (this.mimeMappings != null)
    {
      for (int i = 0; i < this.mimeMappings.size(); i++)
      {
        _ox mapping = (_ox)this.mimeMappings.get(i);
        if (extension.equals(mapping.getKey())) {
          return mapping;
        }
      }
      return null;
    }
    return null;
  }

  /**
   * Adds a mapping, or merges it into an existing one with the same key. In a merge, the existing
   * object keeps its position and takes the new value, plus the new _nfc() value when that is
   * non-null, and the passed object is not stored. Example: adding ("txt", a) and then ("txt", b)
   * leaves one entry with value b. _do gets the passed mapping in both cases.
   */
  public synchronized void _wl(_ox mapping)
  {
    int replaced = 0;
    if (this.mimeMappings == null)
    {
      this.mimeMappings = new ArrayList();
    }
    else
    {
      _ox existing = _yzc((String)mapping.getKey());
      if (existing != null)
      {
        replaced = 1;
        existing._wk((String)mapping.getKey());
        existing.setValue((String)mapping.getValue());
        if (mapping._nfc() != null)
          existing._ngc(mapping._nfc());
      }
    }
    if (replaced == 0) {
      this.mimeMappings.add(mapping);
    }
    _do("mimeMappings", null, mapping);
  }

  /**
   * Reads welcome-file-list, skipping children other than welcome-file. Each name has newlines,
   * carriage returns and tabs turned into spaces, is trimmed, and loses one leading slash, so "
   * /index.html" becomes "index.html". A name that ends up empty is skipped.
   */
  protected void _aad(Node node)
  {
    NodeList childNodes = node.getChildNodes();

    for (int i = 0; i < childNodes.getLength(); i++)
    {
      Node child = childNodes.item(i);
      String nodeName = child.getNodeName();
      if (XMLUtils._dob(nodeName))
          continue;
      if (!nodeName.equals("welcome-file")) {
        continue;
      }
      String welcomeFile = XMLUtils.getStringValue(child);

      if (welcomeFile.indexOf(10) > 0) {
        welcomeFile = welcomeFile.replace('\n', ' ');
      }
      if (welcomeFile.indexOf(13) > 0) {
        welcomeFile = welcomeFile.replace('\r', ' ');
      }
      if (welcomeFile.indexOf(9) > 0) {
        welcomeFile = welcomeFile.replace('\t', ' ');
      }
      welcomeFile = welcomeFile.trim();

      if (welcomeFile.startsWith("/")) {
        welcomeFile = welcomeFile.substring(1);
      }

      if ((welcomeFile != null) && (welcomeFile.length() > 0))
        _xg(welcomeFile);
    }
  }

  /**
   * Reads login-config: realm-name, form-login-config (with form-login-page and form-error-page)
   * and auth-method, skipping only "#text" children. The auth method is matched ignoring case
   * against BASIC, DIGEST, FORM and CLIENT-CERT, giving 1, 2, 4 and 8; any other value, including
   * a missing one, throws. FORM without a login page fails, and both pages are made to start with
   * "/", e.g. "login.jsp" becomes "/login.jsp".
   */
  protected void _abd(Node node)
    throws InstantiationException
  {
    NodeList childNodes = node.getChildNodes();

    if (childNodes != null)
    {
      for (int i = 0; i < childNodes.getLength(); i++)
      {
        Node child = childNodes.item(i);
        String nodeName = child.getNodeName();
        if (nodeName.equals("#text")) {
          continue;
        }
        if (nodeName.equals("realm-name"))
        {
          this.realmName = XMLUtils.getStringValue(child);
        }

        if (nodeName.equals("form-login-config"))
        {
          NodeList formNodes = child.getChildNodes();
          if (formNodes != null)
          {
            for (int j = 0; j < formNodes.getLength(); j++)
            {
              Node formNode = formNodes.item(j);

              if (formNode.getNodeName().equals("form-login-page"))
              {
                this.formLoginPage = XMLUtils.getStringValue(formNode);
              }
              else if (formNode.getNodeName().equals("form-error-page"))
              {
                this.formErrorPage = XMLUtils.getStringValue(formNode);
              }

            }

          }

        }
        else if (nodeName.equals("auth-method"))
        {
          String method = XMLUtils.getStringValue(child);
          if (method != null)
            method = method.trim();
          if ("BASIC".equalsIgnoreCase(method))
          {
            this.authMethod = 1;
          }
          else if ("DIGEST".equalsIgnoreCase(method))
          {
            this.authMethod = 2;
          }
          else if ("FORM".equalsIgnoreCase(method))
          {
            this.authMethod = 4;
          }
          else if ("CLIENT-CERT".equalsIgnoreCase(method))
          {
            this.authMethod = 8;
          }
          else {
            throw new InstantiationException("Unknown auth-method: " + method + ", valid methods are: BASIC, DIGEST, FORM, CLIENT-CERT");
          }
        }
      }

      if ((this.authMethod == 4) && (this.formLoginPage == null))
      {
        throw new InstantiationException("form-login-page must be specified when using form-auth");
      }
    }
    if ((this.formLoginPage != null) && (!this.formLoginPage.startsWith("/")))
    {
      this.formLoginPage = ("/" + this.formLoginPage);
    }
    if ((this.formErrorPage != null) && (!this.formErrorPage.startsWith("/")))
    {
      this.formErrorPage = ("/" + this.formErrorPage);
    }
  }

  /**
   * Reads error-page. A present error-code must be numeric and gives an entry keyed by that code
   * with no exception type; otherwise the entry gets code -1 together with the exception type.
   * Example: "404" with location "/nf.html" gives (404, null, "/nf.html"), while "4o4" throws.
   */
  protected void _acd(Node node)
    throws InstantiationException
  {
    NodeList childNodes = node.getChildNodes();
    String errorCode = null;
    String exceptionType = null;
    String location = null;
    for (int i = 0; i < childNodes.getLength(); i++)
    {
      String nodeName = childNodes.item(i).getNodeName();
      if (XMLUtils._dob(nodeName)) {
        continue;
      }
      if (nodeName.equals("error-code"))
      {
        errorCode = XMLUtils.getStringValue(childNodes.item(i));
      }
      if (nodeName.equals("exception-type"))
      {
        exceptionType = XMLUtils.getStringValue(childNodes.item(i));

      }
      else if (nodeName.equals("location"))
      {
        location = XMLUtils.getStringValue(childNodes.item(i));

      }

    }

    if (errorCode != null)
    {
      try {
        _pd(new _ng(Integer.parseInt(errorCode), null, location));
      }
      catch (NumberFormatException e)
      {
        throw new InstantiationException("Invalid error-code value in error-page tag: " + errorCode + " (must be numeric)");
      }
    }
    else
    {
      _pd(new _ng(-1, exceptionType, location));
    }
  }

  /**
   * Welcome files put this descriptor's own entries first and the parent chain's after them, the
   * reverse of the filter order. With no own entries it returns the parent's list. A root with
   * none creates, keeps and returns an empty list, so the result is never null.
   */
  public synchronized List _vt()
  {
    if ((this.welcomeFiles == null) || (this.welcomeFiles.isEmpty()))
    {
      if (this.parent != null)
      {
        return this.parent._vt();
      }
      if (this.welcomeFiles == null)
      {
        this.welcomeFiles = new ArrayList();
      }
      return this.welcomeFiles;
    }

    if ((this.parent != null) && (!this.parent._vt().isEmpty()))
    {
      ArrayList merged = new ArrayList();
      merged.addAll(this.welcomeFiles);
      merged.addAll(this.parent._vt());
      return merged;
    }

    return this.welcomeFiles;
  }

  /**
   * Error pages are not inherited: only this descriptor's own list, or the shared empty list, is
   * returned.
   */
  public synchronized List _vx()
  {
    if (this.errorPages == null) {
      return Collections.EMPTY_LIST;
    }
    return this.errorPages;
  }

  public synchronized void _pd(_ng errorPage)
  {
    if (this.errorPages == null) {
      this.errorPages = new ArrayList();
    }
    this.errorPages.add(errorPage);
  }

  /**
   * Finds a servlet by name in this descriptor and then up the parent chain. The create flag is
   * passed up, so only the root can build a new descriptor named after the request, and that
   * descriptor is returned without being added to any list. Without create, an unknown name gives
   * null.
   */
  public synchronized ServletDescriptor _hkb(String name, boolean create)
  {
    if (this.servlets != null)
    {
      for (int i = 0; i < this.servlets.size(); i++)
      {
        ServletDescriptor descriptor = (ServletDescriptor)this.servlets.get(i);

        if (descriptor._av().equals(name)) {
          return descriptor;
        }

      }

    }

    if (this.parent != null)
    {
      return this.parent._hkb(name, create);
    }

    if (create)
    {
      ServletDescriptor descriptor = new ServletDescriptor();
      descriptor._ba(name);
      descriptor._he(name);
      return descriptor;
    }

    return null;
  }

  /**
   * Finds a JSP descriptor by path among this descriptor's own JSPs only; a null path is rejected
   * at once.
   */
  public synchronized ServletDescriptor _krc(String path)
  {
    if (path == null) {
      throw new NullPointerException("Path was null");
    }
    if (this.jsps != null)
    {
      for (int i = 0; i < this.jsps.size(); i++)
      {
        ServletDescriptor descriptor = (ServletDescriptor)this.jsps.get(i);
        if (path.equals(descriptor._hf())) {
          return descriptor;
        }
      }

      return null;
    }
    return null;
  }

  /**
   * Same lookup as _krc but by name instead of path, again without consulting the parent.
   */
  public synchronized ServletDescriptor _kqc(String name)
  {
    if (this.jsps != null)
    {
      for (int i = 0; i < this.jsps.size(); i++)
      {
        ServletDescriptor descriptor = (ServletDescriptor)this.jsps.get(i);
        if (name.equals(descriptor._av()))
          return descriptor;
      }
      return null;
    }
    return null;
  }

  /**
   * Builds a fresh name-to-value map from this descriptor's own context parameters. It returns
   * null, not an empty map, when none were added, and a repeated name keeps the later value.
   */
  public synchronized Map _kfc()
  {
    if (this.parameters == null)
    {
      return null;
    }

    HashMap map = new HashMap();

    Iterator iterator = this.parameters.iterator();
    while (iterator.hasNext())
    {
      _pi parameter = (_pi)iterator.next();
      map.put(parameter._av(), parameter._vo());
    }

    return map;
  }

  public synchronized boolean _hr() {
    return this.autoReloadDynamicPages;
  }

  public synchronized boolean _kec()
  {
    return this.autoJoinSession;
  }

  public synchronized void _xjc(boolean autoJoinSession) {
    this.autoJoinSession = autoJoinSession;
  }

  public synchronized int _khc()
  {
    return this.sessionCookieMaxAge;
  }

  public synchronized void _xkc(boolean sendSessionCookie)
  {
    this.sendSessionCookie = sendSessionCookie;
  }

  /**
   * Clustering counts as on when this descriptor or any of its ancestors has it set.
   */
  public synchronized boolean _hm()
  {
    if ((this.clustered) || ((this.parent != null) && (this.parent._hm())))
    {
      return true;
    }

    return false;
  }

  /**
   * An unset port (0) yields 9127 plus the offset, e.g. offset 2 gives 9129. A configured port is
   * returned as is, and the offset is ignored.
   */
  public synchronized int _ptb(int offset)
  {
    if (this.clusteringPort == 0)
      return 9127 + offset;
    return this.clusteringPort;
  }

  public synchronized long _prb() {
    return this.clusteringID;
  }

  public synchronized InetAddress _psb()
    throws InstantiationException
  {
    if (this.clusteringAddress == null) {
      this.clusteringAddress = "230.0.0.1";
    }
    try
    {
      return InetAddress.getByName(this.clusteringAddress);
    }
    catch (UnknownHostException e)
    {
    }
    throw new InstantiationException("Unknown clustering host: " + this.clusteringAddress);
  }

  /**
   * Effective MIME mappings: the parent chain's list with every mapping equal to one of this
   * descriptor's removed, followed by this descriptor's own, so local mappings replace equal
   * inherited ones. When either side has none, the other side's list is returned itself rather
   * than a copy.
   */
  public synchronized List _wj()
  {
    if (this.parent != null)
    {
      if (this.parent._wj().isEmpty()) {
        if (this.mimeMappings == null) {
          return Collections.EMPTY_LIST;
        }
        return this.mimeMappings;
      }

      if (this.mimeMappings == null) {
        return this.parent._wj();
      }
      List merged = new ArrayList();
      merged.addAll(this.parent._wj());
      merged.removeAll(this.mimeMappings);
      merged.addAll(this.mimeMappings);
      return merged;
    }

    if (this.mimeMappings == null)
    {
      return Collections.EMPTY_LIST;
    }
    return this.mimeMappings;
  }

  public synchronized long _knc()
  {
    return this.fileModificationCheckInterval;
  }

  public synchronized boolean _hq() {
    return this.autoReloadBeans;
  }
  public synchronized boolean _kic() {
    return this.autoEncodeSessionURLs;
  }
  public synchronized void _xic(boolean autoEncode) { this.autoEncodeSessionURLs = autoEncode; }

  public synchronized boolean _kjc() {
    return this.autoEncodeAbsoluteSessionURLs;
  }
  public synchronized void _xhc(boolean autoEncodeAbsolute) { this.autoEncodeAbsoluteSessionURLs = autoEncodeAbsolute; }

  public synchronized String _kgc()
  {
    return this.sessionCookieDomain;
  }
  public synchronized String _lec() { return this.sessionCookiePath; }

  /**
   * Merges servlet chainings per MIME type, parent first, with this descriptor's entries
   * overriding; it returns null when neither side has any.
   */
  public synchronized Properties _kkc()
  {
    if ((this.parent == null) || (this.parent._kkc() == null))
    {
      return this.servletChainings;
    }

    if (this.servletChainings == null) {
      return this.parent._kkc();
    }
    Properties merged = new Properties();
    merged.putAll(this.parent._kkc());
    merged.putAll(this.servletChainings);
    return merged;
  }

  /**
   * Servlet mappings list this descriptor's own first and the parent chain's after, so parent [P]
   * with own [A] gives [A, P].
   */
  public synchronized List _asb()
  {
    if (this.parent != null)
    {
      if (this.parent._asb().isEmpty()) {
        if (this.servletMappings == null) {
          return Collections.EMPTY_LIST;
        }
        return this.servletMappings;
      }

      if (this.servletMappings == null) {
        return this.parent._asb();
      }
      ArrayList merged = new ArrayList();
      merged.addAll(this.servletMappings);
      merged.addAll(this.parent._asb());
      return merged;
    }

    if (this.servletMappings == null)
    {
      return Collections.EMPTY_LIST;
    }
    return this.servletMappings;
  }

  public synchronized String _klc()
  {
    return this.defaultContentType;
  }

  public boolean _add()
  {
    return this.logCompilationErrors;
  }

  public boolean _mvc()
  {
    return this.storeSourceUsingClassName;
  }

  /**
   * Works out the naming context for the document root. A non-null _gm() is returned straight
   * away. Otherwise, when _kq() is set, documentRoot is resolved against it: a file URL becomes an
   * _ok over that directory, and any other protocol an _rt. The remaining branches look
   * documentRoot up segment by segment when it contains "..", or as a whole otherwise, and require
   * each result to be a Context. Naming, URL and I/O failures all end as InstantiationException.
   */
  public synchronized Context _koc()
    throws InstantiationException
  {
    if (_gm() != null) {
      return _gm();
    }

    try
    {
      if (_kq() != null)
      {
        URL url = _mp._kq(_kq(), this.documentRoot);
        if (url.getProtocol().equals("file")) {
          return new _ok(new File(url.getFile()), null);
        }
        return new _rt(url);
      }
      try
      {
        if (this.documentRoot.indexOf("..") >= 0)
        {
          Context context = _gm();

          StringTokenizer tokenizer = new StringTokenizer(this.documentRoot, "/" + File.separatorChar);

          while (tokenizer.hasMoreTokens())
          {
            String part = tokenizer.nextToken();
            Object child = context.lookup(part);
            if ((child instanceof Context))
              context = (Context)child;
            else
              throw new InstantiationException("Document-root part not a directory: " + part);
          }
          return context;
        }if (this.documentRoot.length() > 0)
        {
          Object root = _gm().lookup(this.documentRoot);
          if ((root instanceof Context))
            return (Context)root;
          throw new InstantiationException("Document-root was not a directory: " + this.documentRoot);
        }
        return _gm();
      }
      catch (NamingException e)
      {
        throw new InstantiationException("Invalid document-root: " + e);
      }
    }
    catch (MalformedURLException e)
    {
      throw new InstantiationException("Incorrect document-root URL specified in " + _av());
    }
    catch (IOException e)
    {
    }
    throw new InstantiationException("Incorrect document-root URL specified in " + this);
  }

  public synchronized String _kmc()
  {
    return this.servletDirectory;
  }

  /**
   * Only this descriptor's own codebases are returned; the result is never null, which _sp relies
   * on when copying from a parent.
   */
  public synchronized List _kpc()
  {
    if (this.codebases == null) {
      return Collections.EMPTY_LIST;
    }
    return this.codebases;
  }

  /**
   * Loads MIME mappings from the file at path, resolved against _gkb(), and remembers the path so
   * that _ytb can write it back. For a file URL it also records the canonical file and its
   * modification time for isUpdated; if canonicalization fails, those are left as they were. Each
   * loaded entry first removes any equal mapping and is then appended, so loaded entries end up
   * after the mappings they do not replace.
   */
  protected void _aed(String path)
    throws InstantiationException
  {
    if (path == null) {
      throw new InstantiationException("Missing 'path' attribute in <mime-mappings> tag");
    }
    if (this.mimeMappings == null) {
      this.mimeMappings = new ArrayList();
    }
    this.mimeMappingsPath = path;
    try {
      URL url = _mp._kq(_gkb(), path);
      if (url.getProtocol().equals("file"))
        try
        {
          this.mimeMappingsFile = new File(url.getFile()).getCanonicalFile();
          this.mimeMappingsLastModified = this.mimeMappingsFile.lastModified();
        }
        catch (IOException e)
        {
        }
      Set entries = _mp._vdc(url).entrySet();

      Iterator iterator = entries.iterator();

      while (iterator.hasNext())
      {
        Map.Entry entry = (Map.Entry)iterator.next();
        _oy mapping = new _ox();
        mapping._wk(entry.getKey().toString());
        mapping.setValue(entry.getValue().toString());

        this.mimeMappings.remove(mapping);
        this.mimeMappings.add(mapping);
      }
    } catch (MalformedURLException e) {
      throw new InstantiationException("Invalid URL: " + path);
    } catch (IOException e) {
      throw new InstantiationException("Could not read mime-mappings config file: " + path);
    }
  }

  /**
   * Reports a change when the tracked MIME mapping file's time differs from the recorded one.
   * File.lastModified returns 0 for a missing file, so deleting the file also counts as a change.
   * Otherwise the superclass decides.
   */
  public synchronized boolean isUpdated()
  {
    if (this.mimeMappingsLastModified > 0L)
    {
      if (this.mimeMappingsFile.lastModified() != this.mimeMappingsLastModified)
      {
        return true;
      }
    }
    return super.isUpdated();
  }

  /**
   * Splits a classpath on ';' and ',', trims each part, records it verbatim, and resolves it
   * against _gkb() into a codebase URL. Example: "lib/a.jar, classes" adds "lib/a.jar" as it is
   * and "classes" with a trailing slash. Raw strings are always appended, but a URL already
   * present in codebases is not added twice. A malformed or unreadable part stops the remaining
   * parts with an InstantiationException.
   */
  public synchronized void _afd(String classpath)
    throws InstantiationException
  {
    if (this.privateRelativeClasspaths == null) {
      this.privateRelativeClasspaths = new ArrayList();
    }
    if (this.codebases == null) {
      this.codebases = new ArrayList();
    }
    StringTokenizer tokenizer = new StringTokenizer(classpath, ";,");
    while (tokenizer.hasMoreElements())
    {
      String path = tokenizer.nextToken().trim();
      this.privateRelativeClasspaths.add(path);
      try
      {
        URL url = _mp._kq(_gkb(), path);

        // directories need a trailing slash to be used as codebases
        String externalForm = url.toExternalForm();
        if ((!externalForm.endsWith("/")) && (!externalForm.endsWith(".jar")) && (!externalForm.endsWith(".zip")))
        {
          url = new URL(externalForm + '/');
        }

        if (!this.codebases.contains(url))
          this.codebases.add(url);
      }
      catch (MalformedURLException e)
      {
        throw new InstantiationException("Malformed URL: " + path);

      }
      catch (IOException e)
      {
        throw new InstantiationException("Error reading path: " + path);
      }
    }
  }

  /**
   * Effective servlets: the parent chain's come first, then this descriptor's; without own
   * servlets the parent's result is returned as is.
   */
  public synchronized List _nw()
  {
    if (this.parent != null)
    {
      if (this.servlets == null) {
        return this.parent._nw();
      }
      ArrayList merged = new ArrayList(this.parent._nw());
      merged.addAll(this.servlets);
      return merged;
    }

    if (this.servlets == null) {
      return Collections.EMPTY_LIST;
    }
    return this.servlets;
  }

  /**
   * Removes by position from this descriptor's own servlet list and passes the removed item to
   * _do; the list must exist and the index must be in range.
   */
  public synchronized void _nx(int index)
  {
    ServletDescriptor removed = (ServletDescriptor)this.servlets.remove(index);
    _do("servlets", removed, null);
  }

  /**
   * Same as _nx, for this descriptor's own filter list.
   */
  public synchronized void _nu(int index)
  {
    FilterDescriptor removed = (FilterDescriptor)this.filters.remove(index);
    _do("filters", removed, null);
  }

  /**
   * Unlike the other index removals, this one does not call _do.
   */
  public synchronized void _oa(int index)
  {
    this.jsps.remove(index);
  }

  /**
   * Only this descriptor's own servlets, without the parent merge that _nw performs.
   */
  public synchronized List _hjb()
  {
    if (this.servlets == null) {
      return Collections.EMPTY_LIST;
    }
    return this.servlets;
  }

  /**
   * Same merge as _nw, for JSP descriptors: the ancestors' come first.
   */
  public synchronized List _nz()
  {
    if (this.parent != null)
    {
      if (this.jsps == null) {
        return this.parent._nz();
      }
      ArrayList merged = new ArrayList(this.parent._nz());
      merged.addAll(this.jsps);
      return merged;
    }

    if (this.jsps == null) {
      return Collections.EMPTY_LIST;
    }
    return this.jsps;
  }

  public synchronized void _agd(String servletName, String urlPattern)
    throws InstantiationException
  {
    if (this.filterServlets == null) {
      this.filterServlets = new HashMap();
    }
    this.filterServlets.put(urlPattern, servletName);
  }

  /**
   * Merges servlet filters by URL pattern, parent first, with this descriptor's entries
   * overriding; it returns null when none exist anywhere in the chain.
   */
  public synchronized Map _ksc()
  {
    if (this.parent != null)
    {
      Map parentFilters = this.parent._ksc();
      if (parentFilters == null)
        return this.filterServlets;
      if (this.filterServlets == null) {
        return parentFilters;
      }
      Map merged = new HashMap();

      merged.putAll(parentFilters);
      merged.putAll(this.filterServlets);
      return merged;
    }

    return this.filterServlets;
  }

  /**
   * A null name is rejected; names are appended in order and duplicates are kept.
   */
  public synchronized void _ahd(String servletName)
    throws InstantiationException
  {
    if (servletName == null) {
      throw new InstantiationException("<session-tracker> node with missing servlet-name attribute");
    }
    if (this.sessionTrackerServlets == null) {
      this.sessionTrackerServlets = new ArrayList();
    }
    this.sessionTrackerServlets.add(servletName);
  }

  public synchronized List _ktc()
  {
    if (this.sessionTrackerServlets == null) {
      return Collections.EMPTY_LIST;
    }
    return this.sessionTrackerServlets;
  }

  /**
   * Same rule as _ahd, for request trackers, which _la registers from request-tracker elements.
   */
  public synchronized void _aid(String servletName) throws InstantiationException
  {
    if (servletName == null) {
      throw new InstantiationException("<request-tracker> node with missing servlet-name attribute");
    }
    if (this.requestTrackerServlets == null) {
      this.requestTrackerServlets = new ArrayList();
    }
    this.requestTrackerServlets.add(servletName);
  }

  public synchronized List _kuc()
  {
    if (this.requestTrackerServlets == null) {
      return Collections.EMPTY_LIST;
    }
    return this.requestTrackerServlets;
  }

  public synchronized boolean _ho() {
    return this.directoryBrowsingAllowed;
  }

  /**
   * Applies cluster-config, which switches clustering on even when every attribute is absent. An
   * unparsable port is ignored, a missing host keeps the previous address, and
   * update-attributes-every-request changes the flag only when present. The id is always computed
   * from a random part and the local address, then replaced when an explicit id parses.
   */
  protected void _ajd(Node node)
  {
    this.clustered = true;

    String host = XMLUtils._gc(node, "host");
    String port = XMLUtils._gc(node, "port");
    String id = XMLUtils._gc(node, "id");

    String updateEveryRequest = XMLUtils._gc(node, "update-attributes-every-request");
    if (updateEveryRequest != null)
    {
      this.broadcastSessionsEveryRequest = "true".equalsIgnoreCase(updateEveryRequest);
    }

    if (port != null) {
      try {
        this.clusteringPort = Integer.parseInt(port);
      }
      catch (NumberFormatException e)
      {
      }
    }

    if (host != null) {
      this.clusteringAddress = host;
    }
    // random high part combined with the local address, unless an explicit id is given
    this.clusteringID = ((long)(Math.random() * 32767.0D) << 32);
    try {
      byte[] address = InetAddress.getLocalHost().getAddress();
      // Java bytes are signed, so each address byte of 128 or more subtracts rather than adds.
      // Bytes 10, 0, 0 and 1 contribute 10 + (1 << 24) = 16777226 to the low part.
      this.clusteringID += address[0] + (address[1] << 8) + (address[2] << 16) + (address[3] << 24);
    }
    catch (UnknownHostException e)
    {
    }
    if (id != null)
      try {
        this.clusteringID = Long.parseLong(id);
      }
      catch (NumberFormatException e)
      {
      }
  }

  /**
   * Applies session-tracking. Cookies stay on unless the cookies attribute is "disabled", ignoring
   * case, so a missing attribute turns them on again. cookie-domain and cookie-path are taken from
   * the attributes unconditionally, so an absent attribute sets them to null even when a value was
   * inherited. Child elements are read afterwards and override attributes: the autoencode flags
   * and cookie-domain are overwritten, cookie-max-age children are skipped, and each
   * session-tracker child registers a servlet through _ahd.
   */
  protected void _akd(Node node)
    throws InstantiationException
  {
    this.sendSessionCookie = (!"disabled".equalsIgnoreCase(XMLUtils._gc(node, "cookies")));

    String autoEncode = XMLUtils._gc(node, "autoencode-urls");

    String autoEncodeAbsolute = XMLUtils._gc(node, "autoencode-absolute-urls");

    if (autoEncode != null) {
      this.autoEncodeSessionURLs = (!"false".equalsIgnoreCase(autoEncode));
    }
    if (autoEncodeAbsolute != null) {
      this.autoEncodeAbsoluteSessionURLs = "true".equalsIgnoreCase(autoEncodeAbsolute);
    }
    String hostmask = XMLUtils._gc(node, "allowed-hostmask");
    if (hostmask != null) {
      this.sessionHostmask = _bjb._awd(hostmask);
    }
    // An unparsable max-age is ignored and the inherited or previous value stays.
    if (XMLUtils._gc(node, "cookie-max-age") != null)
    {
      try
      {
        this.sessionCookieMaxAge = Integer.parseInt(XMLUtils._gc(node, "cookie-max-age"));
      }
      catch (Exception e)
      {
      }
    }
    this.sessionCookieDomain = XMLUtils._gc(node, "cookie-domain");
    this.sessionCookiePath = XMLUtils._gc(node, "cookie-path");

    NodeList childNodes = node.getChildNodes();
    if (childNodes != null)
    {
      for (int i = 0; i < childNodes.getLength(); i++)
      {
        Node child = childNodes.item(i);
        String nodeName = child.getNodeName();
        if (nodeName.equals("autoencode-urls"))
        {
          this.autoEncodeSessionURLs = (!"false".equalsIgnoreCase(XMLUtils.getStringValue(child)));
        }
        else if (nodeName.equals("autoencode-absolute-urls"))
        {
          this.autoEncodeAbsoluteSessionURLs = "true".equalsIgnoreCase(XMLUtils.getStringValue(child));
        }
        else if (!nodeName.equals("cookie-max-age"))
        {
          if (nodeName.equals("cookie-domain"))
          {
            this.sessionCookieDomain = XMLUtils.getStringValue(child);
          }
          else if (nodeName.equals("session-tracker"))
            _ahd(XMLUtils._gc(child, "servlet-name"));
        }
      }
    }
  }
  public synchronized _bz _kvc() {
    return this.accessRegionSet;
  }

  public synchronized List _kwc()
  {
    if (this.securityConstraints == null) {
      return Collections.EMPTY_LIST;
    }
    return this.securityConstraints;
  }

  /**
   * Returns a new Properties in which each virtual mapping's real path is usable as is. A path
   * containing ":/", or absolute for java.io.File, is kept unchanged. Any other path is resolved
   * against a base URL from _lv._kq, taken from _fib() or _gm() depending on _fhb(), with
   * archive._kq() as the fallback when that yields null. Setting the system property
   * http.virtualdirectory.debug to "true" prints each conversion. Null means no virtual
   * directories were configured.
   */
  public synchronized Properties _kxc() throws InstantiationException
  {
    if (this.virtualMappings != null)
    {
      Properties resolved = new Properties();

      Set entries = this.virtualMappings.entrySet();
      Iterator iterator = entries.iterator();

      while (iterator.hasNext()) {
        Map.Entry entry = (Map.Entry)iterator.next();
        try {
          String realPath = (String)entry.getValue();

          if ((realPath.indexOf(":/") >= 0) || (new File(realPath).isAbsolute()))
          {
            resolved.put(entry.getKey(), realPath);

          }
          else
          {
            // relative real paths are resolved against the application's location
            URL base;
            if (_fhb())
            {
              base = _lv._kq(_fib(), false);
            }
            else
            {
              base = _lv._kq(_gm(), false);
            }

            if (base == null) {
              base = this.archive._kq();
            }
            if ("true".equals(System.getProperty("http.virtualdirectory.debug"))) {
              System.out.println("Turning relative virtual directory '" + realPath + "' into '" + _mp._kq(base, realPath).toExternalForm() + "' for virtual path '" + entry.getKey() + "'");
            }

            resolved.put(entry.getKey(), _mp._kq(base, realPath).toExternalForm());
          }

        }
        catch (IOException e)
        {
          throw new InstantiationException("Bad real-path attribute value for virtual-path " + entry.getKey() + ": " + e.getMessage());
        }
        catch (InstantiationException e) {
          throw new InstantiationException("Bad real-path attribute value for virtual-path " + entry.getKey() + ": " + e.getMessage());
        }
      }
      return resolved;
    }
    return null;
  }

  /**
   * Picks the DTD resource by inDeploymentMode: the server-specific one in deployment mode, the
   * standard one otherwise.
   */
  protected String _sz()
  {
    if (this.inDeploymentMode) {
      return "META-INF/orion-web.dtd";
    }
    return "META-INF/web-app_2_2.dtd";
  }

  /**
   * Without a configured realm name, _av() serves as the realm.
   */
  public synchronized String _yr()
  {
    if (this.realmName != null) {
      return this.realmName;
    }
    return _av();
  }

  /**
   * Runs _hvb on the URL and turns its InstantiationException into an IOException with the same
   * message. It then resets every field that _sp handles, before calling store.
   */
  public void create(URL url)
    throws IOException
  {
    try
    {
      _hvb(url);
    } catch (InstantiationException e) {
      throw new IOException(e.getMessage());
    }

    _sp();
    store();
  }

  /**
   * Writes the XML declaration and doctype, then the orion-web-app element through _ytb with no
   * indentation.
   */
  public void _avb(PrintWriter writer)
    throws IOException
  {
    writer.println("<?xml version=\"1.0\"?>");
    writer.println("<!DOCTYPE orion-web-app PUBLIC \"-//Dorbevel//DTD Orion Web Application 2.3//EN\" \"http://www.appserver.example/dtds/orion-web.dtd\">");

    writer.println();
    _ytb(writer, "");
  }

  /**
   * Writes the XML declaration and doctype, then the web-app element through _fy.
   */
  protected void _ld(PrintWriter writer)
    throws IOException
  {
    writer.println("<?xml version=\"1.0\"?>");
    writer.println("<!DOCTYPE web-app PUBLIC \"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN\" \"http://java.sun.com/j2ee/dtds/web-app_2_3.dtd\">");

    writer.println();
    _fy(writer, "");
  }

  /**
   * Writes the standard web-app element from this descriptor's own fields only, without merging
   * anything inherited, in a fixed element order and skipping empty sections. session-config
   * appears only when the timeout differs from 1200 seconds: 1800 is written as 30, and 90, which
   * is not a whole number of minutes, as "90s", both of which _yxc reads back to the same value.
   */
  protected void _fy(PrintWriter writer, String indent)
    throws IOException
  {
    writer.println(indent + "<web-app>");
    if (this.icon != null)
      this.icon._fy(writer, indent + "\t");
    if (_bf() != null)
    {
      writer.println(indent + "\t<display-name>" + XMLUtils._fz(_bf()) + "</display-name>");

    }

    if (_bu() != null)
    {
      writer.println(indent + "\t<description>" + XMLUtils._fz(_bu()) + "</description>");

    }

    if (this.distributable) {
      writer.println(indent + "\t<distributable />");
    }
    if (this.parameters != null)
      XMLUtils._lo(this.parameters, writer, indent + "\t");
    if (this.filters != null)
      XMLUtils._lo(this.filters, writer, indent + "\t");
    if (this.filterMappings != null)
      XMLUtils._lo(this.filterMappings, writer, indent + "\t");
    if (this.listeners != null)
      XMLUtils._lo(this.listeners, writer, indent + "\t");
    if (this.servlets != null)
      XMLUtils._lo(this.servlets, writer, indent + "\t");
    if (this.jsps != null)
      XMLUtils._lo(this.jsps, writer, indent + "\t");
    if (this.servletMappings != null)
      XMLUtils._lo(this.servletMappings, writer, indent + "\t");
    if (this.sessionTimeout != 1200)
    {
      writer.println(indent + "\t<session-config>");
      if (this.sessionTimeout % 60 == 0) {
        writer.println(indent + "\t\t<session-timeout>" + this.sessionTimeout / 60 + "</session-timeout>");
      }
      else {
        writer.println(indent + "\t\t<session-timeout>" + this.sessionTimeout + "s</session-timeout>");
      }
      writer.println(indent + "\t</session-config>");
    }
    if (this.mimeMappings != null)
      XMLUtils._lo(this.mimeMappings, writer, indent + "\t");
    if (this.welcomeFiles != null)
    {
      writer.println(indent + "\t<welcome-file-list>");
      XMLUtils._jkb(this.welcomeFiles, "welcome-file", writer, indent + "\t\t");

      writer.println(indent + "\t</welcome-file-list>");
    }
    if (this.errorPages != null)
      XMLUtils._lo(this.errorPages, writer, indent + "\t");
    if (this.tagLibraries != null)
      XMLUtils._lo(this.tagLibraries, writer, "\t");
    if (this.resourceEnvironmentReferences != null)
      XMLUtils._lo(this.resourceEnvironmentReferences, writer, "\t");
    if (this.resourceReferences != null)
      XMLUtils._lo(this.resourceReferences, writer, "\t");
    if (this.securityConstraints != null)
      XMLUtils._lo(this.securityConstraints, writer, "\t");
    // authMethod defaults to 1, so a login-config with BASIC is written even when no login-config
    // was parsed.
    if ((this.authMethod != 0) || (this.realmName != null))
    {
      writer.println("\t<login-config>");
      if (this.authMethod != 0) {
        if (this.authMethod == 1) {
          writer.println(indent + "\t\t<auth-method>BASIC</auth-method>");
        }
        else if (this.authMethod == 8) {
          writer.println(indent + "\t\t<auth-method>CLIENT-CERT</auth-method>");
        }
        else if (this.authMethod == 2) {
          writer.println(indent + "\t\t<auth-method>DIGEST</auth-method>");
        }
        else if (this.authMethod == 4) {
          writer.println(indent + "\t\t<auth-method>FORM</auth-method>");
        }
      }
      if (this.realmName != null)
        writer.println(indent + "\t\t<realm-name>" + XMLUtils._fz(this.realmName) + "</realm-name>");

      if ((this.formErrorPage != null) || (this.formLoginPage != null))
      {
        writer.println(indent + "\t\t<form-login-config>");
        if (this.formLoginPage != null)
        {
          writer.println(indent + "\t\t\t<form-login-page>" + XMLUtils._fz(this.formLoginPage) + "</form-login-page>");

        }

        if (this.formErrorPage != null)
        {
          writer.println(indent + "\t\t\t<form-error-page>" + XMLUtils._fz(this.formErrorPage) + "</form-error-page>");

        }

        writer.println("\t\t</form-login-config>");
      }

      writer.println("\t</login-config>");
    }
    if (this.securityRoles != null)
      XMLUtils._lo(this.securityRoles, writer, "\t");
    if (this.environmentEntries != null)
      XMLUtils._lo(this.environmentEntries, writer, "\t");
    if (this.ejbReferences != null)
    {
      // The EJB references are sorted in place, so writing also reorders this descriptor's list;
      // Collections.sort needs the elements to be Comparable.
      Collections.sort(this.ejbReferences);
      XMLUtils._lo(this.ejbReferences, writer, "\t");
    }
    writer.println("</web-app>");
  }

  /**
   * Builds the attribute text of the orion-web-app root, one attribute per line. Most attributes
   * appear only when they differ from the parent's value, or for a root from the built-in default,
   * so inherited values are not repeated. Example: a child with buffer size 4096 under a parent
   * with 2048 gets default-buffer-size="4096", while a root at 2048 gets nothing.
   * deployment-version always appears, and servlet-webdir appears whenever it is set.
   */
  public String _ald(String indent)
  {
    StringBuffer buffer = new StringBuffer();

    buffer.append(indent + "\tdeployment-version=\"" + "2.0.2" + "\"\n");

    if (this.development)
      buffer.append(indent + "\tdevelopment=\"" + this.development + "\"\n");

    if (this.sourceDirectory != null)
    {
      buffer.append(indent + "\tsource-directory=\"" + XMLUtils._fz(this.sourceDirectory) + "\"\n");
    }

    if (((this.parent != null) && (this.defaultBufferSize != this.parent.defaultBufferSize)) || ((this.parent == null) && (this.defaultBufferSize != 2048)))
    {
      buffer.append(indent + "\tdefault-buffer-size=\"" + this.defaultBufferSize + "\"\n");
    }

    if (this.persistenceURLPath != null)
    {
      buffer.append(indent + "\tpersistence-path=\"" + XMLUtils._fz(this.persistenceURLPath) + "\"\n");
    }

    if ((this.defaultCharSet != null) && ((this.parent == null) || (!this.defaultCharSet.equals(this.parent.defaultCharSet))))
    {
      buffer.append(indent + "\tdefault-charset=\"" + XMLUtils._fz(this.defaultCharSet) + "\"\n");
    }

    if (this.jspTimeout != 0)
      buffer.append(indent + "\tjsp-timeout=\"" + this.jspTimeout + "\"\n");
    if (this.secureVersion != null) {
      buffer.append(indent + "\tsecure-version=\"" + this.secureVersion + "\"");
    }

    if (this.jspCacheURLPath != null)
    {
      buffer.append(indent + "\tjsp-cache-directory=\"" + XMLUtils._fz(this.jspCacheURLPath) + "\"\n");
    }

    if (this.temporaryDirectoryString != null)
    {
      buffer.append(indent + "\ttemporary-directory=\"" + XMLUtils._fz(this.temporaryDirectoryString) + "\"\n");
    }

    if ((this.parent != null) ? this.parent.retrieveLocaleFromUser != this.retrieveLocaleFromUser : this.retrieveLocaleFromUser)
    {
      buffer.append(indent + "\tget-locale-from-user=\"" + this.retrieveLocaleFromUser + "\"\n");
    }

    if ((this.parent != null) ? this.parent.autoJoinSession != this.autoJoinSession : this.autoJoinSession)
    {
      buffer.append(indent + "\tautojoin-session=\"" + this.autoJoinSession + "\"\n");
    }

    if ((this.parent != null) ? this.directoryBrowsingAllowed != this.parent.directoryBrowsingAllowed : this.directoryBrowsingAllowed)
    {
      buffer.append(indent + "\tdirectory-browsing=\"" + (this.directoryBrowsingAllowed ? "allow" : "deny") + "\"\n");
    }

    if ((this.parent != null) ? this.autoReloadDynamicPages != this.parent.autoReloadDynamicPages : !this.autoReloadDynamicPages)
    {
      buffer.append(indent + "\tautoreload-jsp-pages=\"" + this.autoReloadDynamicPages + "\"\n");
    }

    if ((this.parent != null) ? this.internationalizeResources != this.parent.internationalizeResources : this.internationalizeResources)
    {
      buffer.append(indent + "\tinternationalize-resources=\"" + this.internationalizeResources + "\"\n");
    }

    // A root always writes its default MIME type; a child writes it only when it differs from the
    // parent's.
    if ((this.parent == null) || (!this.parent._klc().equals(_klc())))
    {
      buffer.append(indent + "\tdefault-mime-type=\"" + XMLUtils._fz(_klc()) + "\"\n");
    }

    if ((this.parent != null) ? this.logCompilationErrors != this.parent.logCompilationErrors : this.logCompilationErrors)
    {
      buffer.append(indent + "\tlog-compilation-errors=\"" + this.logCompilationErrors + "\"\n");
    }

    if ((this.parent != null) ? this.storeSourceUsingClassName != this.parent.storeSourceUsingClassName : this.storeSourceUsingClassName)
    {
      buffer.append(indent + "\tstore-source-by-classname=\"" + this.storeSourceUsingClassName + "\"\n");

    }

    // The document root is written only for unpackaged applications, and only when _gm() is null.
    if ((this.documentRoot != null) && (!this.packaged) && (_gm() == null))
    {
      buffer.append(indent + "\tdocument-root=\"" + XMLUtils._fz(this.documentRoot) + "\"\n");
    }

    if (this.servletDirectory != null)
    {
      buffer.append(indent + "\tservlet-webdir=\"" + XMLUtils._fz(this.servletDirectory) + "\"\n");
    }

    // Matches _sp, which gives a root mechanism 1, so a root writes the attribute only for another
    // code, and a child only when it differs from its parent.
    if ((this.parent != null) ? this.parent.formLoginMechanism != this.formLoginMechanism : this.formLoginMechanism != 1)
    {
      buffer.append(indent + "\tform-login-mechanism=\"" + _ysc(this.formLoginMechanism) + "\"\n");
    }

    return buffer.toString();
  }

  /**
   * Writes the orion-web-app element, with root attributes from _ald followed by the nested
   * server-specific elements, in the order shown. The embedded web-app element comes next, but
   * only when _gm() is null. Last comes whatever each ApplicationServer._te entry writes through
   * _ayd.
   */
  public void _ytb(PrintWriter writer, String indent)
    throws IOException
  {
    writer.println(indent + "<orion-web-app\n" + _ald(indent) + indent + ">");
    int i;
    if (this.privateRelativeClasspaths != null)
      for (i = 0; i < this.privateRelativeClasspaths.size(); i++)
        writer.println(indent + "\t<classpath path=\"" + XMLUtils._fz((String)this.privateRelativeClasspaths.get(i)) + "\" />");

    if (this.parameters != null)
      for (i = 0; i < this.parameters.size(); i++)
      {
        _pi parameter = (_pi)this.parameters.get(i);
        // Only parameters whose _yvb() is true are written here.
        if (parameter._yvb())
        {
          parameter._ytb(writer, indent + "\t");
        }
      }
    if (this.mimeMappingsPath != null)
      writer.println(indent + "\t<mime-mappings path=\"" + XMLUtils._fz(this.mimeMappingsPath) + "\" />");
    if (this.virtualMappings != null)
      XMLUtils._jmb(this.virtualMappings, "virtual-directory", writer, "virtual-path", "real-path", indent + "\t");

    if (this.accessRegionSet != null)
      this.accessRegionSet._fy(writer, indent + "\t");
    if (this.clustered)
    {
      writer.print(indent + "\t<cluster-config");
      if (this.clusteringID != 0L)
        writer.print(" id=\"" + this.clusteringID + "\"");
      if (this.clusteringAddress != null)
        writer.print(" host=\"" + XMLUtils._fz(this.clusteringAddress) + "\"");
      if (this.clusteringPort != 0)
        writer.print(" port=\"" + this.clusteringPort + "\"");
      if (this.parent == null ? this.broadcastSessionsEveryRequest : this.broadcastSessionsEveryRequest != this.parent.broadcastSessionsEveryRequest)
      {
        writer.print(" update-attributes-every-request=\"" + this.broadcastSessionsEveryRequest + "\"");
      }

      writer.println(" />");
    }
    if (this.servletChainings != null)
      XMLUtils._jmb(this.servletChainings, "servlet-chaining", writer, "mime-type", "servlet-name", indent + "\t");

    if (this.requestTrackerServlets != null)
      XMLUtils._jlb(this.requestTrackerServlets, "request-tracker", "servlet-name", writer, indent + "\t");

    if (this.expirationSettings != null)
      XMLUtils._lo(this.expirationSettings, writer, indent + "\t");
    if (this.filterServlets != null)
      XMLUtils._jmb(this.filterServlets, "servlet-filter", writer, "url-pattern", "servlet-name", indent + "\t");

    // The session-tracking element appears when a cookie or URL-encoding flag or the hostmask
    // differs from the parent, or for a root from the default, or when a cookie domain or path is
    // set, or session trackers exist; each attribute inside uses the same test.
    if (((this.parent != null) ? this.sendSessionCookie != this.parent.sendSessionCookie : !this.sendSessionCookie) || ((this.parent != null) ? this.autoEncodeSessionURLs != this.parent.autoEncodeSessionURLs : !this.autoEncodeSessionURLs) || ((this.parent != null) ? this.autoEncodeAbsoluteSessionURLs != this.parent.autoEncodeAbsoluteSessionURLs : this.autoEncodeAbsoluteSessionURLs) || ((this.parent != null) ? this.sessionHostmask != this.parent.sessionHostmask : this.sessionHostmask != 0) || (this.sessionCookieDomain != null) || (this.sessionCookiePath != null) || ((this.sessionTrackerServlets != null) && (!this.sessionTrackerServlets.isEmpty())))
    {
      writer.print(indent + "\t<session-tracking");
      if ((this.parent != null) ? this.sendSessionCookie != this.parent.sendSessionCookie : !this.sendSessionCookie)
      {
        writer.print(" cookies=\"" + (this.sendSessionCookie ? "enabled" : "disabled") + "\"");
      }

      if ((this.parent != null) ? this.autoEncodeSessionURLs != this.parent.autoEncodeSessionURLs : !this.autoEncodeSessionURLs)
      {
        writer.print(" autoencode-urls=\"" + this.autoEncodeSessionURLs + "\"");
      }

      if ((this.parent != null) ? this.autoEncodeAbsoluteSessionURLs != this.parent.autoEncodeAbsoluteSessionURLs : this.autoEncodeAbsoluteSessionURLs)
      {
        writer.print(" autoencode-absolute-urls=\"" + this.autoEncodeAbsoluteSessionURLs + "\"");
      }

      if ((this.parent != null) ? this.sessionHostmask != this.parent.sessionHostmask : this.sessionHostmask != 0)
      {
        writer.print(" allowed-hostmask=\"" + _bjb._axd(this.sessionHostmask) + "\"");
      }

      if (this.sessionCookieDomain != null)
      {
        writer.print(" cookie-domain=\"" + XMLUtils._fz(this.sessionCookieDomain) + "\"");
      }

      if (this.sessionCookiePath != null)
      {
        writer.print(" cookie-path=\"" + XMLUtils._fz(this.sessionCookiePath) + "\"");
      }

      // A non-null tracker list produces an open tag, nested session-tracker elements and a
      // closing tag; otherwise the element is closed inline.
      if (this.sessionTrackerServlets != null)
      {
        writer.println(">");
        XMLUtils._jlb(this.sessionTrackerServlets, "session-tracker", "servlet-name", writer, indent + "\t\t");

        writer.println(indent + "\t</session-tracking>");
      }
      else
      {
        writer.println(" />");
      }
    }
    if (this.resourceEnvironmentReferences != null)
    {
      Iterator envIterator = this.resourceEnvironmentReferences.iterator();
      while (envIterator.hasNext())
        ((ResourceEnvironmentReference)envIterator.next())._ytb(writer, "\t");
    }
    if (this.resourceReferences != null)
    {
      Iterator resourceIterator = this.resourceReferences.iterator();
      while (resourceIterator.hasNext())
        ((ResourceReference)resourceIterator.next())._ytb(writer, "\t");
    }
    Iterator iterator;
    if (this.securityRoles != null)
    {
      iterator = this.securityRoles.iterator();
      while (iterator.hasNext())
      {
        SecurityRole role = (SecurityRole)iterator.next();
        // roles defined by the enterprise archive are written there
        if ((this.archive != null) && (this.archive._dqc(role._av()) != null))
          continue;
        role._ytb(writer, indent + "\t");
      }
    }

    // Environment entries are filtered by _yvb() in the same way as context parameters.
    List entries = _pg();

    for (int j = 0; j < entries.size(); j++)
    {
      EnvironmentEntry entry = (EnvironmentEntry)entries.get(j);
      if (entry._yvb())
      {
        entry._ytb(writer, indent + "\t");
      }

    }

    if (this.ejbReferences != null)
    {
      iterator = this.ejbReferences.iterator();
      while (iterator.hasNext())
        ((EJBReference)iterator.next())._ytb(writer, indent + "\t");
    }
    if (this.mimeMappings != null)
    {
      iterator = this.mimeMappings.iterator();
      while (iterator.hasNext())
      {
        _ox mapping = (_ox)iterator.next();
        // Only mappings with a non-null _nfc() are written here, whereas _fy writes every mapping.
        if (mapping._nfc() != null)
          mapping._nec(writer, indent + "\t");
      }
    }
    if (_gm() == null) {
      _fy(writer, "\t");
    }
    if (ApplicationServer._te != null)
    {
      for (int j = 0; j < ApplicationServer._te.length; j++)
        ApplicationServer._te[j]._ayd(this, writer, indent + "\t");
    }
    writer.println(indent + "</orion-web-app>");
  }

  /**
   * Accepts only a web-app or orion-web-app root and names the descriptor through _av() when
   * rejecting anything else.
   */
  public void _lc(String rootTag)
    throws InstantiationException
  {
    if ((!rootTag.equals("web-app")) && (!rootTag.equals("orion-web-app")))
    {
      throw new InstantiationException(_av() + " contained a " + rootTag + " file, not an orion-web-app or a web-app file as expected");
    }
  }

  /**
   * Resolves temporaryDirectoryString against _gkb() on first use and caches the File; any failure
   * falls back to "./temp". Because of the cache, a later _if changes what _hu returns and what
   * _ald writes, but not the result here.
   */
  public synchronized File _kyc()
  {
    if (this.temporaryDirectory == null)
    {
      try {
        this.temporaryDirectory = new File(_mp._kq(_gkb(), this.temporaryDirectoryString).getFile());
      }
      catch (Throwable e)
      {
        this.temporaryDirectory = new File("./temp");
      }

    }

    return this.temporaryDirectory;
  }

  public synchronized String _hu() {
    return this.temporaryDirectoryString;
  }

  public synchronized void _if(String directory) {
    this.temporaryDirectoryString = directory;
  }

  public synchronized List _pg()
  {
    if (this.environmentEntries == null) {
      return Collections.EMPTY_LIST;
    }
    return this.environmentEntries;
  }

  public synchronized List _mh()
  {
    if (this.resourceReferences == null) {
      return Collections.EMPTY_LIST;
    }
    return this.resourceReferences;
  }

  public synchronized void _vs(ResourceReference reference)
  {
    if (this.resourceReferences == null) {
      this.resourceReferences = new ArrayList();
    }
    this.resourceReferences.add(reference);
  }

  public synchronized void _amd(ResourceEnvironmentReference reference)
  {
    if (this.resourceEnvironmentReferences == null) {
      this.resourceEnvironmentReferences = new ArrayList();
    }
    this.resourceEnvironmentReferences.add(reference);
  }

  /**
   * Removes without calling _do, and does nothing when no references were ever added.
   */
  public synchronized void _vr(ResourceReference reference)
  {
    if (this.resourceReferences == null) {
      return;
    }
    this.resourceReferences.remove(reference);
  }

  public synchronized List _jr()
  {
    if (this.securityRoles == null) {
      return Collections.EMPTY_LIST;
    }
    return this.securityRoles;
  }

  /**
   * Only names present among this descriptor's own roles are looked up in the archive. A name
   * defined solely by the archive therefore gives null.
   */
  public synchronized SecurityRole _dqc(String name)
  {
    if (this.securityRoles == null) {
      return null;
    }
    for (int i = 0; i < this.securityRoles.size(); i++)
    {
      SecurityRole role = (SecurityRole)this.securityRoles.get(i);
      if (role._av().equals(name))
      {
        // a role of the same name in the enterprise archive takes precedence
        SecurityRole archiveRole = this.archive == null ? null : this.archive._dqc(name);

        if (archiveRole != null)
        {
          return archiveRole;
        }
        return role;
      }

    }

    return null;
  }

  public synchronized void _pi(SecurityRole role)
  {
    if (this.securityRoles == null) {
      this.securityRoles = new ArrayList();
    }
    this.securityRoles.add(role);
    _do("securityRoles", null, role);
  }

  public synchronized void _vq(EnvironmentEntry entry)
  {
    if (this.environmentEntries == null) {
      this.environmentEntries = new ArrayList();
    }
    this.environmentEntries.add(entry);
    _do("environmentEntries", null, entry);
  }

  /**
   * The list must exist and the index must be in range; the removed entry is passed to _do.
   */
  public synchronized void _ph(int index)
  {
    EnvironmentEntry removed = (EnvironmentEntry)this.environmentEntries.remove(index);
    _do("environmentEntries", removed, null);
  }

  public synchronized List _nh()
  {
    if (this.ejbReferences == null) {
      return Collections.EMPTY_LIST;
    }
    return this.ejbReferences;
  }

  public synchronized String _ys()
  {
    return this.formLoginPage;
  }

  /**
   * Without a form error page, the login page doubles as the error page.
   */
  public synchronized String _yt()
  {
    if (this.formErrorPage == null)
      return this.formLoginPage;
    return this.formErrorPage;
  }

  public synchronized int _yu()
  {
    return this.authMethod;
  }

  public synchronized int _hn() {
    return this.sessionTimeout;
  }

  public synchronized void _nj(EJBReference reference)
  {
    if (this.ejbReferences == null) {
      this.ejbReferences = new ArrayList();
    }
    this.ejbReferences.add(reference);
    _do("ejbReferences", null, reference);
  }

  /**
   * _do is called only when the reference was actually present in the list.
   */
  public synchronized void _ni(EJBReference reference)
  {
    if (this.ejbReferences == null) {
      return;
    }
    if (this.ejbReferences.remove(reference))
      _do("ejbReferences", reference, null);
  }

  /**
   * Does nothing when no constraints were ever added; otherwise the index must be in range.
   */
  public synchronized void _and(int index)
  {
    if (this.securityConstraints == null) {
      return;
    }
    SecurityConstraint removed = (SecurityConstraint)this.securityConstraints.remove(index);

    _do("securityConstraints", removed, null);
  }

  public synchronized void _aod(SecurityConstraint constraint) {
    if (this.securityConstraints == null) {
      this.securityConstraints = new ArrayList();
    }
    this.securityConstraints.add(constraint);
    _do("securityConstraints", null, constraint);
  }

  /**
   * Only stores the flag; resourceRoot and documentRoot follow it at the next run of _sp.
   */
  public synchronized void _apd(boolean packaged)
  {
    this.packaged = packaged;
  }

  public synchronized URL _msb() {
    return this.persistenceURL;
  }

  public synchronized String _ht() {
    return this.persistenceURLPath;
  }

  public synchronized void _ie(String persistenceURLPath) {
    this.persistenceURLPath = persistenceURLPath;
  }

  public synchronized URL _lac() {
    return this.jspCacheURL;
  }
  public synchronized boolean _hp() {
    return this.development;
  }
  public synchronized void _hz(boolean development) {
    this.development = development;
  }
  public synchronized void _ib(boolean autoReloadDynamicPages) {
    this.autoReloadDynamicPages = autoReloadDynamicPages;
  }
  public synchronized void _ia(boolean autoReloadBeans) {
    this.autoReloadBeans = autoReloadBeans;
  }
  public synchronized List _no() {
    if (this.tagLibraries == null) {
      return Collections.EMPTY_LIST;
    }
    return this.tagLibraries;
  }
  public synchronized void _ns(_ne tagLibrary) {
    if (this.tagLibraries == null) {
      this.tagLibraries = new ArrayList();
    }
    this.tagLibraries.add(tagLibrary);
    _do("taglibs", null, tagLibrary);
  }

  public boolean _aqd()
  {
    return this.wared;
  }

  public synchronized boolean _kdc() {
    return this.retrieveLocaleFromUser;
  }

  public synchronized boolean _kcc() {
    return this.internationalizeResources;
  }

  public String _lbc() {
    return this.shortName;
  }

  /**
   * Returns the first of this descriptor's own EJB references with a matching name, or null;
   * ancestors are not searched.
   */
  public synchronized EJBReference _pgc(String name)
  {
    if (this.ejbReferences == null) {
      return null;
    }
    Iterator iterator = this.ejbReferences.iterator();
    while (iterator.hasNext())
    {
      EJBReference reference = (EJBReference)iterator.next();
      if (reference._av().equals(name))
        return reference;
    }
    return null;
  }

  public synchronized int _hw() {
    return this.jspTimeout;
  }

  public synchronized void _ig(int jspTimeout) {
    this.jspTimeout = jspTimeout;
  }

  /**
   * Same first-match search by name, over resource references only; _la falls back to _rfc when
   * this returns null.
   */
  public synchronized ResourceReference _xh(String name)
  {
    if (this.resourceReferences == null) {
      return null;
    }
    Iterator iterator = this.resourceReferences.iterator();
    while (iterator.hasNext())
    {
      ResourceReference reference = (ResourceReference)iterator.next();
      if (reference._av().equals(name))
        return reference;
    }
    return null;
  }

  /**
   * Same first-match search by name, over resource environment references.
   */
  public synchronized ResourceEnvironmentReference _rfc(String name)
  {
    List references = this.resourceEnvironmentReferences;
    if (references == null) {
      return null;
    }
    Iterator iterator = references.iterator();
    while (iterator.hasNext())
    {
      ResourceEnvironmentReference reference = (ResourceEnvironmentReference)iterator.next();
      if (reference._av().equals(name))
        return reference;
    }
    return null;
  }

  public String _awb()
  {
    return "WEB-INF/web.xml";
  }

  public String _axb()
  {
    return "orion-web.xml";
  }

  public String _ayb()
  {
    return "WEB-INF";
  }

  public boolean _lcc() {
    return this.sendSessionCookie;
  }

  public synchronized void _yq(_pi parameter)
  {
    if (this.parameters == null)
    {
      this.parameters = new ArrayList();
    }
    this.parameters.add(parameter);
  }

  /**
   * First context parameter with the given name in this descriptor's own list, or null.
   */
  public synchronized _pi _yp(String name)
  {
    if (this.parameters == null)
    {
      return null;
    }
    Iterator iterator = this.parameters.iterator();
    while (iterator.hasNext())
    {
      _pi parameter = (_pi)iterator.next();
      if (parameter._av().equals(name)) {
        return parameter;
      }
    }
    return null;
  }

  /**
   * Null when no parameters were added; otherwise the index must be in range.
   */
  public synchronized _pi _yp(int index)
  {
    if (this.parameters == null) {
      return null;
    }
    return (_pi)this.parameters.get(index);
  }

  public synchronized int _yo()
  {
    if (this.parameters == null)
    {
      return 0;
    }
    return this.parameters.size();
  }

  public synchronized void _yv(int authMethod)
  {
    this.authMethod = authMethod;
  }

  /**
   * First environment entry with the given name in this descriptor's own list, or null;
   * env-entry-mapping relies on it.
   */
  public synchronized EnvironmentEntry _hpb(String name)
  {
    if (this.environmentEntries == null) {
      return null;
    }
    Iterator iterator = this.environmentEntries.iterator();
    while (iterator.hasNext())
    {
      EnvironmentEntry entry = (EnvironmentEntry)iterator.next();
      if (entry._av().equals(name))
        return entry;
    }
    return null;
  }

  public synchronized void _hx(boolean clustered) {
    this.clustered = clustered;
  }

  /**
   * Takes seconds, the unit that _yxc stores and that _fy converts back to minutes where it
   * divides evenly.
   */
  public void _ic(int sessionTimeout) {
    this.sessionTimeout = sessionTimeout;
  }

  public synchronized void _yw(String realmName) {
    this.realmName = realmName;
  }

  public synchronized void _yx(String formLoginPage)
  {
    this.formLoginPage = formLoginPage;
  }

  public synchronized void _yy(String formErrorPage)
  {
    this.formErrorPage = formErrorPage;
  }

  public synchronized void _nq(int index)
  {
    _ne removed = (_ne)this.tagLibraries.remove(index);

    _do("taglibs", removed, null);
  }

  public synchronized void _atb(int index)
  {
    _pk removed = (_pk)this.servletMappings.remove(index);
    _do("servletMappings", removed, null);
  }

  public synchronized void _anb(int index)
  {
    _pj removed = (_pj)this.filterMappings.remove(index);
    _do("filterMappings", removed, null);
  }

  public synchronized void _wm(int index)
  {
    _ox removed = (_ox)this.mimeMappings.remove(index);
    _do("mimeMappings", removed, null);
  }

  public synchronized int _hv() {
    return this.defaultBufferSize;
  }

  /**
   * Example: -1 stores 0, the same clamp that _kz applies.
   */
  public synchronized void _ih(int defaultBufferSize) {
    if (defaultBufferSize < 0) {
      defaultBufferSize = 0;
    }
    this.defaultBufferSize = defaultBufferSize;
  }

  /**
   * Resolves sourceDirectory against _kq(); null means no source directory was set.
   */
  public synchronized URL _ldc() throws IOException
  {
    if (this.sourceDirectory != null) {
      return _mp._kq(_kq(), this.sourceDirectory);
    }
    return null;
  }

  public synchronized String _hs() {
    return this.defaultCharSet;
  }

  public synchronized void _id(String defaultCharSet) {
    this.defaultCharSet = defaultCharSet;
  }

  /**
   * _do is called even when the role was not in the list.
   */
  public synchronized void _eac(SecurityRole role) {
    if (this.securityRoles == null) {
      return;
    }
    this.securityRoles.remove(role);
    _do("securityRoles", role, null);
  }

  /**
   * Searches this descriptor's own filters first and then each ancestor in turn; _arb relies on it
   * to decide whether to keep the "invalidPathPatch" mapping.
   */
  public synchronized FilterDescriptor _lfc(String name) {
    if (this.filters != null)
    {
      for (int i = 0; i < this.filters.size(); i++)
      {
        FilterDescriptor descriptor = (FilterDescriptor)this.filters.get(i);

        if (descriptor._av().equals(name)) {
          return descriptor;
        }

      }

    }

    if (this.parent != null)
    {
      return this.parent._lfc(name);
    }

    return null;
  }

  public synchronized boolean _lhc()
  {
    return this.replicateServletContext;
  }

  public synchronized boolean _lic()
  {
    return this.distributable;
  }
  public int _ljc() {
    return this.sessionHostmask;
  }
  public void _xlc(String sessionCookieDomain) {
    this.sessionCookieDomain = sessionCookieDomain;
  }
  public void _xmc(String sessionCookiePath) {
    this.sessionCookiePath = sessionCookiePath;
  }
  public void _xnc(int sessionCookieMaxAge) {
    this.sessionCookieMaxAge = sessionCookieMaxAge;
  }
  public void _ard(String clusteringAddress) {
    this.clusteringAddress = clusteringAddress;
  }
  /**
   * A non-positive port becomes 9127. Unlike the unset value 0, a stored 9127 makes _ptb ignore
   * its offset.
   */
  public void _asd(int clusteringPort) {
    if (clusteringPort <= 0) {
      clusteringPort = 9127;
    }
    this.clusteringPort = clusteringPort;
  }

  public void _atd(long clusteringID) {
    this.clusteringID = clusteringID;
  }

  public List _kzc()
  {
    if (this.resourceEnvironmentReferences == null) {
      return Collections.EMPTY_LIST;
    }
    return this.resourceEnvironmentReferences;
  }

  /**
   * Returns the stored mechanism code widened to int; its meaning follows _lkc(String).
   */
  public int _lkc() {
    return this.formLoginMechanism;
  }
}
