/*
 * Declares the read-only settings a web server or web application exposes on top of Config: ports
 * and addresses, servlets and their mappings, filters, sessions, security, environment and paths.
 * Collections are returned as untyped List or Map, so callers must know the element types. Several
 * lookups declare InstantiationException or IOException, which every caller must handle.
 */
package com.dorbevel;

import com.dorbevel.server.http.deployment.ServletDescriptor;
import com.dorbevel.util.Config;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;

public interface ServerSettings extends Config {

  int getSessionTimeout();

  Context getContext();

  Properties getProperties();

  List getVirtualHosts();

  List getFilters();

  List getFilterMappings();

  SessionConfig getSessionConfig();

  List getServletMappings();

  List getPaths();

  int getMaxRequestSize();

  String getHostName();

  /**
   * Even this interval lookup declares InstantiationException, so callers must catch or propagate
   * it.
   */
  long getReloadInterval() throws InstantiationException;

  List getErrorPages();

  List getWelcomeFiles();

  int getPort();

  URL getDocumentRoot();

  int getBufferSize();

  List getDefaultServlets();

  boolean isEnabled();

  boolean isStrict();

  /**
   * Looks up a servlet descriptor by name; getServletByClassName does the same by class name.
   */
  ServletDescriptor getServlet(String name);

  String getServerName();

  TagLibrary getTagLibrary(String name);

  String getDefaultEncoding();

  String getLanguage();

  ServletDescriptor findServlet(String name, boolean flag);

  List getExtensions();

  List getWebApps();

  List getSecurityConstraints();

  boolean isSecure();

  long getLastModified();

  boolean isDevelopment();

  boolean isDirectoryBrowsing();

  URL getBaseUrl();

  List getTaglibs();

  int getMaxConnections();

  /**
   * Unlike getBaseUrl and getDocumentRoot, this accessor declares IOException.
   */
  URL getConfigUrl() throws IOException;

  int getBacklog();

  Map getParameters();

  boolean isPersistentSessions();

  boolean isClustered();

  RoleMapping getRoleMapping(String role);

  List getLoginConfigs();

  File getTemporaryDirectory();

  boolean isDistributable();

  String getDisplayName();

  String getLogPath();

  /**
   * The environment context, its properties, the library paths, the bind address and resolvePort
   * all declare InstantiationException.
   */
  Context getEnvironmentContext() throws InstantiationException;

  String getDescription();

  List getListeners();

  List getMimeMappings();

  String getSiteName();

  boolean isAccessLogEnabled();

  Properties getEnvironmentProperties() throws InstantiationException;

  boolean isAutoReload();

  /**
   * Takes a port number and returns one, and may throw InstantiationException.
   */
  int resolvePort(int port) throws InstantiationException;

  List getEnvironmentEntries();

  List getResourceReferences();

  List getEjbReferences();

  InetAddress getBindAddress() throws InstantiationException;

  List getSecurityRoles();

  boolean isDefault();

  String getVersion();

  boolean isCacheEnabled();

  URL getSourceUrl();

  List getLibraryPaths() throws InstantiationException;

  Map getAttributes();

  String getRootPath();

  ServletDescriptor getServletByClassName(String className);

  boolean isJspPrecompiled();

  String getDefaultMimeType();
}
