package com.dorbevel;

import com.dorbevel.io.IOUtils;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.administration.ApplicationResourceFinder;
import com.dorbevel.server.http.DorbevelHttpServletRequest;
import com.dorbevel.server.http.DorbevelHttpServletResponse;
import com.dorbevel.server.http.DorbevelHttpSession;
import com.dorbevel.server.http.BasicHttpAuthenticator;
import com.dorbevel.server.http.HttpAuthenticator;
import com.dorbevel.server.http.administration.HttpSessionRuntimeInfo;
import com.dorbevel.server.http.JSPBeanInfo;
import com.dorbevel.server.http.JSPPage;
import com.dorbevel.server.http.ServletInstanceInfo;
import com.dorbevel.server.http.TagLibraryArchive;
import com.dorbevel.server.http.deployment.FilterDescriptor;
import com.dorbevel.server.http.deployment.ServletDescriptor;
import com.dorbevel.util.ByteString;
import com.dorbevel.xml.XMLConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionAttributeListener;

/**
 * A web application as a web site serves it: its servlet context, its sessions, its servlets and
 * filters, and the static files under its document root. A web site makes one for each web-app
 * it mounts; ArchiveClassLoader2 is the kind for web-apps that are not a directory.
 */
public class WebAppContext implements ServletContext, WebAppContext2, ContextContainer, javax.servlet.http.HttpSessionContext
{
  public ApplicationContainer application;
  public HttpSite hostContext;
  public WebAppConfig appDescriptor;
  public WebAppConfig config;
  public UserManager userManager;
  public String name;
  protected Context environmentContext;
  /** The path the web-app is mounted under, as text and as bytes; "" for the root. */
  public String contextRoot;
  public ByteString contextPath;
  public ByteString prefixBytes;
  public String servletPrefix;
  public byte[] cookiePathHeader;
  public boolean secureOnly;
  public File documentRoot;
  public ClassLoader classLoader;

  public Map sessions = new HashMap();
  public int sessionTimeout;
  /** Whether every request joins a session, as the descriptor's autojoin-session asks. */
  public boolean useSessionCookie;
  public boolean secureSession;
  public boolean distributable;
  public static boolean sessionDebug;
  public static boolean debugLogging;
  public HttpSessionAttributeListener[] sessionAttributeListeners;

  public int bufferSize = 8192;
  public AccessMaskList addressFilter;
  public Servlet accessController;
  public HttpAuthenticator denyHandler;
  public ServletEntry[] servletEntries;
  public ServletInstanceInfo[] requestTrackers;
  public FilterEntry[] filterMappings;
  public List errorPageDescriptors;
  public String[] errorPageNames;
  public Map properties;
  public String defaultEncoding;
  public boolean logRedirectWarnings;
  public boolean sourceTracking;
  /** Set by the site on each lookup; tells the idle check that the web-app was used. */
  public boolean firstCheck;
  public long sessionSeed;
  protected long lastUsed = System.currentTimeMillis();

  protected Map attributes = new HashMap();
  protected Map servlets = new HashMap();
  protected Map filters = new HashMap();
  protected Map mimeTypes;
  protected Map rejections = new HashMap();
  /** The compiled pages by their path. */
  protected Map pages = new HashMap();
  /** Resources read from the web-app, each a CacheEntry; the archive kind evicts the unused. */
  protected Map resourceCache = new HashMap();
  /** The virtual directories of the descriptor, by path; null when it names none. */
  protected Map virtualPaths;

  /**
   * The web-app named name of the application, mounted at prefix on the site.
   */
  public WebAppContext(ApplicationContainer application, HttpSite site, WebAppConfig descriptor, String prefix, String name, boolean secureOnly)
    throws InstantiationException
  {
    this.application = application;
    this.hostContext = site;
    this.appDescriptor = descriptor;
    this.config = descriptor;
    this.name = name;
    this.secureOnly = secureOnly;
    this.contextRoot = prefix == null || prefix.equals("/") ? "" : prefix;
    this.contextPath = contextRoot.length() == 0 ? null : new ByteString(contextRoot);
    this.prefixBytes = new ByteString(contextRoot);
    this.servletPrefix = contextRoot.length() == 0 ? "/" : contextRoot;
    this.cookiePathHeader = WebSiteManager.encodeLatin1("; Path=" + servletPrefix);
    this.userManager = application == null ? null : application.getUserManager();
    // The servlets of the server (the RMI and JMS tunnels) find their application under this name.
    this.attributes.put("orion.application", application);
    this.sessionTimeout = descriptor.getMaxPostSize();
    this.secureSession = descriptor.isSecureSessions();
    this.distributable = descriptor.isForward();
    this.useSessionCookie = descriptor.isAutoReload();
    this.addressFilter = descriptor.getLogConfig();
    this.defaultEncoding = descriptor.getRealm();
    URL root = descriptor.getRootUrl();
    if (root != null && "file".equals(root.getProtocol()))
      documentRoot = new File(root.getFile());
    this.classLoader = createClassLoader(root);
    this.filterMappings = createFilterEntries();
    initErrorPages();
    initSecurityRules();
  }

  /**
   * The descriptor's error pages: by status code into errorPageNames, by exception type into
   * errorPageDescriptors.
   */
  protected void initErrorPages()
  {
    List pages = appDescriptor.getWelcomeFiles();
    for (int i = 0; i < pages.size(); i++)
    {
      ErrorPageDescriptor page = (ErrorPageDescriptor) pages.get(i);
      if (page.getExceptionType() != null)
      {
        if (errorPageDescriptors == null)
          errorPageDescriptors = new ArrayList();
        errorPageDescriptors.add(page);
      }
      else if (page.getErrorCode() > 0 && page.getErrorCode() < WebSiteManager.statusPhrases.length)
      {
        if (errorPageNames == null)
          errorPageNames = new String[WebSiteManager.statusPhrases.length];
        errorPageNames[page.getErrorCode()] = page.getLocation();
      }
    }
  }

  /**
   * The descriptor's filter mappings as the dispatchers match them: a path prefix ("/x/*"), an
   * exact path, an extension ("*.jsp") or a servlet name; null if there are none.
   */
  protected FilterEntry[] createFilterEntries()
  {
    List mappings = appDescriptor.getFilterMappings();
    if (mappings == null || mappings.isEmpty())
      return null;
    FilterEntry[] entries = new FilterEntry[mappings.size()];
    for (int i = 0; i < entries.length; i++)
    {
      FilterMappingDeployment mapping = (FilterMappingDeployment) mappings.get(i);
      FilterEntry entry = entries[i] = new FilterEntry();
      entry.descriptor = appDescriptor.findFilter(mapping.getFilterName());
      String pattern = mapping.getUrlPattern();
      if (pattern == null)
        entry.pathBytes = new ByteString(mapping.getServletName());
      else if (pattern.startsWith("*."))
        entry.valueBytes = new ByteString(pattern.substring(1));
      else if (pattern.endsWith("/*"))
        entry.nameBytes = new ByteString(pattern.substring(0, pattern.length() - 1));
      else
      {
        entry.nameBytes = new ByteString(pattern);
        entry.enabled = true;
      }
    }
    return entries;
  }

  /**
   * The web-app's classes: WEB-INF/classes and the jars of WEB-INF/lib, under the application's.
   */
  protected ClassLoader createClassLoader(URL root) throws InstantiationException
  {
    ClassLoader parent = application == null ? getClass().getClassLoader() : application.getApplicationClassLoader();
    if (documentRoot == null)
      return parent;
    List urls = new ArrayList();
    try
    {
      urls.add(new File(documentRoot, "WEB-INF/classes/").toURL());
      File[] jars = new File(documentRoot, "WEB-INF/lib").listFiles();
      for (int i = 0; jars != null && i < jars.length; i++)
        if (jars[i].getName().endsWith(".jar"))
          urls.add(jars[i].toURL());
    }
    catch (MalformedURLException e)
    {
      throw new InstantiationException(e.getMessage());
    }
    return new URLClassLoader((URL[]) urls.toArray(new URL[urls.size()]), parent);
  }

  // ------------------------------------------------------------------ dispatching

  /**
   * The dispatcher for a path inside the web-app: its servlet, else the static file there, or a
   * directory's welcome file. Null if there is none, which the caller answers with a 404.
   */
  public RequestDispatcher getRequestDispatcher(ByteString path, DorbevelHttpServletRequest request, DorbevelHttpServletResponse response, boolean top)
    throws ServletException
  {
    lastUsed = System.currentTimeMillis();
    File file = resolveFile(path.toString());
    // A directory is served by its welcome file, through the servlet that maps it (a JSP page).
    String uri = file == null ? path.toString() : file.getPath().substring(documentRoot.getPath().length()).replace(File.separatorChar, '/');
    ServletMapping2 mapping = findServletMapping(uri, file != null);
    if (mapping != null)
    {
      String pattern = mapping.getUrlPattern();
      String servletPath = pattern.endsWith("/*") ? pattern.substring(0, pattern.length() - 2) : uri;
      AppRequestDispatcher dispatcher = new AppRequestDispatcher(this);
      dispatcher.servletInfo = getOrLoadServlet(new ByteString(mapping.getServletName()));
      dispatcher.requestPath = path;
      dispatcher.pathInfo = uri.length() > servletPath.length() ? new ByteString(uri.substring(servletPath.length())) : null;
      if (request != null)
      {
        request.servletPath = new ByteString(servletPath);
        dispatcher.queryString = request.queryString;
      }
      return dispatcher;
    }
    if (file == null)
      return null;
    if (file.isDirectory())
      return new DirectoryListing(file, this, true);
    ByteString resourcePath = new ByteString(uri);
    String type = getMimeType(file.getName());
    return new FileRequestDispatcher(this, file, resourcePath, type == null ? null : new ByteString(type), defaultEncoding, null);
  }

  /**
   * The servlet mapping of the path: an exact pattern, else the longest path prefix ("/x/*"), else
   * an extension ("*.jsp"), else the default ("/") where no file answers; null if none does.
   */
  protected ServletMapping2 findServletMapping(String uri, boolean fileExists)
  {
    ServletMapping2 found = null;
    int best = -1;
    List mappings = appDescriptor.getErrorPages();
    for (int i = 0; i < mappings.size(); i++)
    {
      ServletMapping2 mapping = (ServletMapping2) mappings.get(i);
      String pattern = mapping.getUrlPattern();
      int rank;
      if (pattern.equals(uri))
        rank = Integer.MAX_VALUE;
      else if (pattern.endsWith("/*") && (uri + '/').startsWith(pattern.substring(0, pattern.length() - 1)))
        rank = pattern.length();
      else if (pattern.startsWith("*.") && uri.endsWith(pattern.substring(1)))
        rank = 1;
      else if (pattern.equals("/") && !fileExists)
        rank = 0;
      else
        continue;
      if (rank > best)
      {
        best = rank;
        found = mapping;
      }
    }
    return found;
  }

  /**
   * The file under the document root for the path, a directory's first welcome file; null if
   * there is none (see below) or the path leaves the root.
   */
  protected File resolveFile(String uri)
  {
    if (documentRoot == null)
      return null;
    File file = new File(documentRoot, uri.replace('/', File.separatorChar));
    try
    {
      String rootPath = documentRoot.getCanonicalPath();
      String filePath = file.getCanonicalPath();
      if (!filePath.equals(rootPath) && !filePath.startsWith(rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator))
        return null;
    }
    catch (IOException e)
    {
      return null;
    }
    if (file.isDirectory())
    {
      List welcome = appDescriptor.getListeners();
      for (int i = 0; welcome != null && i < welcome.size(); i++)
      {
        File candidate = new File(file, welcome.get(i).toString());
        if (candidate.isFile())
          return candidate;
      }
      // Without one, the directory itself where the web-app allows directory browsing (isSsl).
      return appDescriptor.isSsl() ? file : null;
    }
    return file.isFile() ? file : null;
  }

  public RequestDispatcher createDispatcher(ByteString path, HttpServletRequest request, HttpServletResponse response, boolean top)
    throws ServletException
  {
    return getRequestDispatcher(path, request instanceof DorbevelHttpServletRequest ? (DorbevelHttpServletRequest) request : null,
                                response instanceof DorbevelHttpServletResponse ? (DorbevelHttpServletResponse) response : null, top);
  }

  public RequestDispatcher getIncludeDispatcher(ByteString path, ThreadState state)
  {
    return getRequestDispatcher(path.toString());
  }

  public RequestDispatcher getRequestDispatcher(String path)
  {
    try
    {
      int query = path.indexOf('?');
      RequestDispatcher dispatcher = getRequestDispatcher(new ByteString(query < 0 ? path : path.substring(0, query)), null, null, false);
      if (query >= 0 && dispatcher instanceof AppRequestDispatcher)
        ((AppRequestDispatcher) dispatcher).queryString = new ByteString(path.substring(query + 1));
      return dispatcher;
    }
    catch (ServletException e)
    {
      log("Error dispatching to " + path, e);
      return null;
    }
  }

  public RequestDispatcher getNamedDispatcher(String name)
  {
    ServletDescriptor servlet = appDescriptor.findServlet(name, false);
    if (servlet == null)
      return null;
    AppRequestDispatcher dispatcher = new AppRequestDispatcher(this);
    try
    {
      dispatcher.servletInfo = getOrLoadServlet(new ByteString(name));
    }
    catch (ServletException e)
    {
      log("Error loading servlet " + name, e);
      return null;
    }
    return dispatcher;
  }

  /**
   * The filters mapped to the path, as a chain ending in the target; null if none is.
   */
  public FilterChain getFilterChain(ByteString path, Servlet target)
  {
    if (filterMappings == null)
      return null;
    FilterChainImpl first = null;
    FilterChainImpl last = null;
    for (int i = 0; i < filterMappings.length; i++)
    {
      FilterEntry entry = filterMappings[i];
      if ((entry.nameBytes != null && (entry.enabled ? !path.equals(entry.nameBytes) : !path.startsWith(entry.nameBytes))) || (entry.valueBytes != null && !path.endsWith(entry.valueBytes)))
        continue;
      if (entry.pathBytes != null && (target == null || target.getServletConfig() == null || !entry.pathBytes.toString().equals(target.getServletConfig().getServletName())))
        continue;
      try
      {
        if (entry.filter == null)
        {
          entry.holder = getFilter(entry.descriptor);
          entry.filter = entry.holder.filter;
        }
      }
      catch (InstantiationException e)
      {
        log("Error initializing filter", e);
        continue;
      }
      FilterChainImpl link = new FilterChainImpl();
      link.filter = entry.filter;
      if (last == null)
        first = link;
      else
        last.next = link;
      last = link;
    }
    return first;
  }

  /**
   * The holder of the filter, made and initialized on first use.
   */
  public synchronized ServletFilterHolder getFilter(FilterDescriptor descriptor) throws InstantiationException
  {
    ServletFilterHolder holder = (ServletFilterHolder) filters.get(descriptor);
    if (holder == null)
    {
      holder = new ServletFilterHolder(this, descriptor.getInitParameterProperties(), descriptor.getName(), descriptor);
      try
      {
        holder.filter = (Filter) Class.forName(descriptor.getClassName(), true, classLoader).newInstance();
        holder.filter.init(holder);
      }
      catch (Exception e)
      {
        throw new InstantiationException("Error initializing filter " + descriptor.getName() + ": " + e);
      }
      filters.put(descriptor, holder);
    }
    return holder;
  }

  /**
   * The servlet of that name, loaded on first use.
   */
  public synchronized ServletInstanceInfo getOrLoadServlet(ByteString servletName) throws ServletException
  {
    ServletInstanceInfo info = (ServletInstanceInfo) servlets.get(servletName);
    if (info != null)
      return info;
    ServletDescriptor descriptor = appDescriptor.findServlet(servletName.toString(), false);
    if (descriptor == null)
      throw new ServletException("No servlet named " + servletName);
    info = new ServletInstanceInfo();
    info.name = servletName;
    info.application = this;
    info.config = new NamedServletConfig(this, descriptor.getInitParameterProperties(), servletName);
    try
    {
      info.type = Class.forName(descriptor.getClassName(), true, classLoader);
      info.singleThreaded = javax.servlet.SingleThreadModel.class.isAssignableFrom(info.type);
      if (!info.singleThreaded)
        info.servlet = info.acquire();
    }
    catch (ClassNotFoundException e)
    {
      throw new ServletException("Servlet class " + descriptor.getClassName() + " not found", e.getCause());
    }
    servlets.put(servletName, info);
    return info;
  }

  public synchronized void unloadServlet(ByteString servletName, boolean destroy)
  {
    ServletInstanceInfo info = (ServletInstanceInfo) servlets.remove(servletName);
    if (info != null && destroy && info.servlet != null)
      info.servlet.destroy();
  }

  // ------------------------------------------------------------------ static files

  /**
   * Serves the JSP page that the request names, included or not: compiled on its first request
   * and again once its sources changed, then run as the page's servlet.
   */
  public void serveJsp(ServletRequest request, ServletResponse response) throws IOException, ServletException
  {
    HttpServletRequest http = (HttpServletRequest) request;
    String uri = (String) request.getAttribute("javax.servlet.include.servlet_path");
    if (uri == null)
      uri = http.getServletPath() + (http.getPathInfo() == null ? "" : http.getPathInfo());
    Servlet servlet;
    try
    {
      synchronized (pages)
      {
        JSPPage page = (JSPPage) pages.get(uri);
        if (page == null || !page.isUpToDate())
        {
          if (resolveFile(uri) == null)
          {
            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_NOT_FOUND, uri);
            return;
          }
          page = JSPPage.compile(this, uri, null);
          pages.put(uri, page);
          page.getServlet(this).init(new NamedServletConfig(this, new Properties(), new ByteString(uri)));
        }
        servlet = page.getServlet(this);
      }
    }
    catch (com.dorbevel.server.http.JSPCompilationException e)
    {
      throw new ServletException("Error compiling " + uri + ": " + e.getMessage());
    }
    servlet.service(request, response);
  }

  /**
   * Writes the file as the response: its type, length and date, or 304 when the client has it.
   */
  public void serveStaticFile(ServletRequest request, ServletResponse response, File file, ByteString resourcePath, boolean include, CacheFile handler)
    throws IOException, ServletException
  {
    serveStaticFileSimple(request, response, file, resourcePath, include, handler);
  }

  public void serveStaticFileSimple(ServletRequest request, ServletResponse response, File file, ByteString resourcePath, boolean include, CacheFile handler)
    throws IOException, ServletException
  {
    if (!file.isFile())
    {
      ((HttpServletResponse) response).sendError(HttpServletResponse.SC_NOT_FOUND, "Resource " + resourcePath + " not found on this server");
      return;
    }
    if (!include)
    {
      HttpServletResponse http = (HttpServletResponse) response;
      long modified = file.lastModified() / 1000 * 1000;
      long since = ((HttpServletRequest) request).getDateHeader("If-Modified-Since");
      if (since >= modified)
      {
        http.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        return;
      }
      http.setDateHeader("Last-Modified", modified);
      response.setContentLength((int) file.length());
      if ("HEAD".equals(((HttpServletRequest) request).getMethod()))
        return;
    }
    InputStream in = new FileInputStream(file);
    try
    {
      OutputStream out;
      try
      {
        out = response.getOutputStream();
      }
      catch (IllegalStateException e)
      {
        // An include into a page that writes characters goes through its writer.
        response.getWriter().write(new String(IOUtils.getContent(in), response.getCharacterEncoding()));
        return;
      }
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) > 0; )
        out.write(buffer, 0, n);
    }
    finally
    {
      in.close();
    }
  }

  /**
   * The type of a file by its extension, from the web-app's mime-mappings.
   */
  public String getMimeType(String file)
  {
    if (mimeTypes == null)
    {
      Map types = new HashMap();
      List mappings = appDescriptor.getFilters();
      for (int i = 0; mappings != null && i < mappings.size(); i++)
      {
        Map.Entry mapping = (Map.Entry) mappings.get(i);
        types.put(String.valueOf(mapping.getKey()).toLowerCase(), mapping.getValue());
      }
      mimeTypes = types;
    }
    int dot = file.lastIndexOf('.');
    return dot < 0 ? null : (String) mimeTypes.get(file.substring(dot + 1).toLowerCase());
  }

  // ------------------------------------------------------------------ sessions

  public void removeSession(ByteString id)
  {
    synchronized (sessions)
    {
      sessions.remove(id);
    }
  }

  /**
   * Invalidates the sessions idle for longer than their maximum.
   */
  public void expireSessions()
  {
    List expired = new ArrayList();
    long now = System.currentTimeMillis();
    synchronized (sessions)
    {
      for (Iterator i = sessions.values().iterator(); i.hasNext(); )
      {
        DorbevelHttpSession session = (DorbevelHttpSession) i.next();
        if (session.getMaxInactiveInterval() >= 0 && now - session.getLastAccessedTime() > session.getMaxInactiveInterval() * 1000L)
          expired.add(session);
      }
    }
    for (int i = 0; i < expired.size(); i++)
      ((DorbevelHttpSession) expired.get(i)).markInvalidated(true, true);
  }

  /**
   * A row for each session: its id and the name of its user ("" for none).
   */
  public String[][] getSessionsInfo()
  {
    synchronized (sessions)
    {
      String[][] rows = new String[sessions.size()][];
      int n = 0;
      for (Iterator i = sessions.values().iterator(); i.hasNext(); )
      {
        DorbevelHttpSession session = (DorbevelHttpSession) i.next();
        rows[n++] = new String[] { session.getId(), session.user == null ? "" : session.user.getName() };
      }
      return rows;
    }
  }

  public HttpSessionRuntimeInfo getSessionInfo(String id)
  {
    DorbevelHttpSession session;
    synchronized (sessions)
    {
      session = (DorbevelHttpSession) sessions.get(new ByteString(id));
    }
    return session == null ? null : session.getRuntimeInfo();
  }

  /** The deprecated session context: a session by its id, and the ids. */
  public javax.servlet.http.HttpSession getSession(String id)
  {
    synchronized (sessions)
    {
      return (javax.servlet.http.HttpSession) sessions.get(new ByteString(id));
    }
  }

  public Enumeration getIds()
  {
    synchronized (sessions)
    {
      List ids = new ArrayList();
      for (Iterator i = sessions.keySet().iterator(); i.hasNext(); )
        ids.add(i.next().toString());
      return Collections.enumeration(ids);
    }
  }

  public void setSessionAttribute(String id, String name, Object value)
  {
    DorbevelHttpSession session;
    synchronized (sessions)
    {
      session = (DorbevelHttpSession) sessions.get(new ByteString(id));
    }
    if (session != null)
      session.setAttribute(name, value);
  }

  public void invalidateSessions(Collection ids)
  {
    for (Iterator i = ids.iterator(); i.hasNext(); )
    {
      DorbevelHttpSession session;
      synchronized (sessions)
      {
        session = (DorbevelHttpSession) sessions.get(new ByteString(i.next().toString()));
      }
      if (session != null)
        session.invalidate();
    }
  }

  // ------------------------------------------------------------------ life cycle

  public boolean isSecureOnly()
  {
    return secureOnly;
  }

  public String getPathPrefix()
  {
    return contextRoot;
  }

  public WebAppConfig getDescriptor()
  {
    return appDescriptor;
  }

  public WebAppConfig getWebAppConfig()
  {
    return appDescriptor;
  }

  public UserManager getUserManager()
  {
    return userManager;
  }

  /**
   * True while the web-app was used within the given time; the site unloads it otherwise.
   */
  public boolean throttle(long idleTime)
  {
    if (firstCheck)
    {
      firstCheck = false;
      lastUsed = System.currentTimeMillis();
    }
    return idleTime <= 0 || System.currentTimeMillis() - lastUsed < idleTime;
  }

  public boolean needsReload()
  {
    return appDescriptor.isAutoReload() && appDescriptor instanceof XMLConfig && ((XMLConfig) appDescriptor).isUpdated();
  }

  /**
   * Drops the loaded servlets, filters and types, so they load anew from the descriptor.
   */
  public synchronized void resetState()
  {
    destroyServlets();
    for (Iterator i = filters.values().iterator(); i.hasNext(); )
      ((ServletFilterHolder) i.next()).filter.destroy();
    filters.clear();
    filterMappings = createFilterEntries();
    mimeTypes = null;
  }

  public void reloadClasses()
  {
    resetState();
    try
    {
      classLoader = createClassLoader(appDescriptor.getRootUrl());
    }
    catch (InstantiationException e)
    {
      log("Error reloading the classes", e);
    }
  }

  /**
   * The address filter, and where the descriptor has security constraints, the access controller
   * that checks them and the authenticator its auth-method names (FORM, else BASIC).
   */
  public void initSecurityRules()
  {
    addressFilter = appDescriptor.getLogConfig();
    if (appDescriptor.getMimeMappings().isEmpty())
      return;
    accessController = new SecurityConstraintServlet(this);
    if (appDescriptor.getMaxSessions() == 4)
      denyHandler = new FormAuthenticator(appDescriptor.getFormLoginPage(), appDescriptor.getVersion(), false);
    else
    {
      BasicHttpAuthenticator basic = new BasicHttpAuthenticator();
      basic.setRealm(appDescriptor.getDisplayName());
      denyHandler = basic;
    }
  }

  void evictUnusedResources()
  {
    expirePages();
  }

  /**
   * Drops the compiled pages whose sources changed, so that they compile anew.
   */
  protected void expirePages()
  {
    synchronized (pages)
    {
      for (Iterator i = pages.values().iterator(); i.hasNext(); )
        if (!((JSPPage) i.next()).isUpToDate())
          i.remove();
    }
  }

  /**
   * Logs what the site tells of the web-app, such as its being mounted at path.
   */
  public void queueEvent(HttpSite site, String path)
  {
    log("Web-app " + name + " at " + site + path);
  }

  public void recordRejection(ByteString path, String method)
  {
    synchronized (rejections)
    {
      Integer count = (Integer) rejections.get(path);
      rejections.put(path, new Integer(count == null ? 1 : count.intValue() + 1));
    }
  }

  protected synchronized void destroyServlets()
  {
    for (Iterator i = servlets.values().iterator(); i.hasNext(); )
    {
      ServletInstanceInfo info = (ServletInstanceInfo) i.next();
      if (info.servlet != null)
      {
        try
        {
          info.servlet.destroy();
        }
        catch (Throwable t)
        {
          log("Error destroying servlet " + info.name, t);
        }
      }
    }
    servlets.clear();
  }

  /**
   * Ends the web-app: its servlets are destroyed and its sessions dropped.
   */
  public void shutdown()
  {
    destroyServlets();
    synchronized (sessions)
    {
      sessions.clear();
    }
  }

  // ------------------------------------------------------------------ logging

  public void log(String message)
  {
    if (application != null)
      application.log(message);
    else
      System.out.println(message);
  }

  public void log(String message, Throwable t)
  {
    if (application != null)
      application.log(message, t);
    else
    {
      System.err.println(message);
      t.printStackTrace();
    }
  }

  public void log(Exception e, String message)
  {
    log(message, e);
  }

  public void logError(String message, Throwable t, DorbevelHttpServletRequest request)
  {
    log(message + (request == null ? "" : " (" + request + ")"), t);
  }

  // ------------------------------------------------------------------ the servlet context

  public ServletContext getContext(String uri)
  {
    return uri.startsWith(servletPrefix) || hostContext == null ? this : null;
  }

  public int getMajorVersion()
  {
    return 2;
  }

  public int getMinorVersion()
  {
    return 3;
  }

  public String getServerInfo()
  {
    return "Dorbevel/2.0.7";
  }

  public String getServerInfo2()
  {
    return getServerInfo();
  }

  public String getServletContextName()
  {
    return appDescriptor.getDisplayName();
  }

  /**
   * The default charset of the pages, as the JSP compiler reads it.
   */
  public String getContextName()
  {
    return getDefaultCharset();
  }

  public String getRealPath(String path)
  {
    return documentRoot == null ? null : new File(documentRoot, path.replace('/', File.separatorChar)).getPath();
  }

  public File getRealDirectory()
  {
    return documentRoot;
  }

  public URL getRootUrl()
  {
    return appDescriptor.getRootUrl();
  }

  public URL getResource(String path)
  {
    if (documentRoot == null)
      return null;
    File file = new File(documentRoot, path.replace('/', File.separatorChar));
    try
    {
      return file.exists() ? file.toURL() : null;
    }
    catch (MalformedURLException e)
    {
      return null;
    }
  }

  public boolean isResourceAvailable(String path)
  {
    return getResource(path) != null;
  }

  public InputStream getResourceAsStream(String path)
  {
    URL url = getResource(path);
    try
    {
      return url == null ? null : url.openStream();
    }
    catch (IOException e)
    {
      return null;
    }
  }

  public Set getResourcePaths(String path)
  {
    if (documentRoot == null)
      return null;
    String[] names = new File(documentRoot, path.replace('/', File.separatorChar)).list();
    if (names == null)
      return null;
    Set paths = new HashSet();
    String base = path.endsWith("/") ? path : path + '/';
    for (int i = 0; i < names.length; i++)
      paths.add(base + names[i] + (new File(getRealPath(base + names[i])).isDirectory() ? "/" : ""));
    return paths;
  }

  public Servlet getServlet(String servletName)
  {
    return null;
  }

  public Enumeration getServlets()
  {
    return Collections.enumeration(Collections.EMPTY_LIST);
  }

  public Enumeration getServletNames()
  {
    return Collections.enumeration(Collections.EMPTY_LIST);
  }

  public String getInitParameter(String name)
  {
    Map params = appDescriptor.getInitParams();
    Object value = params == null ? null : params.get(name);
    return value == null ? null : value.toString();
  }

  public Enumeration getInitParameterNames()
  {
    Map params = appDescriptor.getInitParams();
    return Collections.enumeration(params == null ? Collections.EMPTY_SET : params.keySet());
  }

  public Object getAttribute(String name)
  {
    synchronized (attributes)
    {
      return attributes.get(name);
    }
  }

  public Enumeration getAttributeNames()
  {
    synchronized (attributes)
    {
      return Collections.enumeration(new ArrayList(attributes.keySet()));
    }
  }

  public void setAttribute(String name, Object value)
  {
    synchronized (attributes)
    {
      attributes.put(name, value);
    }
  }

  public void removeAttribute(String name)
  {
    synchronized (attributes)
    {
      attributes.remove(name);
    }
  }

  // ------------------------------------------------------------------ JSP and naming support

  public ClassLoader getClassLoader()
  {
    return classLoader;
  }

  public ClassLoader getApplicationClassLoader()
  {
    return classLoader;
  }

  /**
   * The class path of the web-app's pages: its own class loaders' URLs, then the server's.
   */
  public String getClasspath()
  {
    StringBuffer path = new StringBuffer();
    for (ClassLoader loader = classLoader; loader instanceof URLClassLoader; loader = loader.getParent())
    {
      URL[] urls = ((URLClassLoader) loader).getURLs();
      for (int i = 0; i < urls.length; i++)
        path.append(urls[i].getFile()).append(File.pathSeparatorChar);
    }
    return path.append(System.getProperty("java.class.path")).toString();
  }

  public String getClassPath()
  {
    return getClasspath();
  }

  public String getDefaultCharset()
  {
    String charset = appDescriptor.getContextPath();
    return charset == null ? "ISO-8859-1" : charset;
  }

  public ApplicationContainer getTransactionConfig()
  {
    return application;
  }

  public ApplicationContainer getServerContext()
  {
    return application;
  }

  public Context getEnvironmentContext() throws NamingException
  {
    // Built on first use from the web-app's env entries and references, as the other modules do.
    try
    {
      if (environmentContext == null)
        environmentContext = ApplicationContainer.buildEnvironment(application.getName2(), appDescriptor.getDeploymentName(), new ApplicationResourceFinder(application), application.getNamingContext(), appDescriptor.getTagLibs(), appDescriptor.getEjbRefs(), appDescriptor.getLocales(), appDescriptor.getTransports());
      return environmentContext;
    }
    catch (InstantiationException e)
    {
      throw new NamingException("Error creating the environment of web-app " + name + ": " + e.getMessage());
    }
  }

  public Context getJndiContext() throws NamingException
  {
    return application.getJndiContext();
  }

  /**
   * The compiler for the pages: the one server.xml's compiler element names, else javac.
   */
  public ClassCompiler newPageInstance() throws InstantiationException
  {
    return hostContext.appManager.getServer().getCompilerConfig();
  }

  /**
   * A bean's type and its class (the type where no class is given), each found as written or
   * through the page's imports; null if either is not found.
   */
  public JSPBeanInfo getBeanInfo(String className, String typeName, List imports)
  {
    Class type = findClass(typeName, imports);
    Class impl = className == null ? type : findClass(className, imports);
    return type == null || impl == null ? null : new JSPBeanInfo(type, impl);
  }

  private Class findClass(String name, List imports)
  {
    List names = new ArrayList();
    names.add(name);
    for (Iterator i = imports == null ? Collections.EMPTY_LIST.iterator() : imports.iterator(); i.hasNext(); )
    {
      String imported = ((String) i.next()).trim();
      if (imported.endsWith(".*"))
        names.add(imported.substring(0, imported.length() - 1) + name);
      else if (imported.endsWith('.' + name))
        names.add(imported);
    }
    for (int i = 0; i < names.size(); i++)
    {
      try
      {
        return Class.forName((String) names.get(i), true, classLoader);
      }
      catch (ClassNotFoundException e)
      {
      }
    }
    return null;
  }

  /**
   * Loads the tag library again, as a page does when a class of it changed.
   */
  public void addTagLibrary(String uri)
  {
    try
    {
      getTagLibrary("/", uri);
    }
    catch (InstantiationException e)
    {
      log("Error reloading tag library " + uri + ": " + e.getMessage());
    }
  }

  /**
   * A page-relative path made absolute against the page's own.
   */
  public String resolvePagePath(String uri, JSPPage page)
  {
    return page == null ? uri : resolvePath(uri, page.requestURI);
  }

  protected String resolvePath(String uri, String pageUri)
  {
    if (uri.startsWith("/"))
      return uri;
    return pageUri.substring(0, pageUri.lastIndexOf('/') + 1) + uri;
  }

  /**
   * The tag library that a page names by its uri: the location a taglib entry of the descriptor
   * gives for it, else the uri itself as a path, relative to the page where it is not absolute.
   */
  public TagLibraryArchive getTagLibrary(String pageUri, String tldUri) throws InstantiationException
  {
    String location = tldUri;
    List taglibs = appDescriptor.getSecurityRoles();
    for (int i = 0; taglibs != null && i < taglibs.size(); i++)
      if (tldUri.equals(((TagLibraryDescriptor) taglibs.get(i)).getTaglibUri()))
        location = ((TagLibraryDescriptor) taglibs.get(i)).getTaglibLocation();
    File file = resolveFile(resolvePath(location, pageUri));
    if (file == null)
      return hostContext.appManager.getTagLibrary(location, this);
    try
    {
      return hostContext.appManager.getTagLibrary(file.toURL().toString(), this);
    }
    catch (MalformedURLException e)
    {
      throw new InstantiationException(e.getMessage());
    }
  }

  public String toString()
  {
    return name + " web-app at " + servletPrefix;
  }
}
