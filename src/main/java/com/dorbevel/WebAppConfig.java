/*
 * Declares the settings a web application exposes beyond Config: its identity and locations,
 * servlet and filter tables with lookup methods, session, security and logging options, thread and
 * size limits, and naming resources. Every collection comes back as a raw List, Map or Properties,
 * so only the implementation decides the element types, and callers must cast.
 */
package com.dorbevel;

import com.dorbevel.server.deployment.EnvironmentEntry;
import com.dorbevel.server.deployment.SecurityRole;
import com.dorbevel.server.http.deployment.FilterDescriptor;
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

/**
 * Settings of one web application, layered on Config. Lookups that may fail to produce a value
 * (bind address, port, max age, JNDI context, resource refs, server properties) declare
 * InstantiationException; getLocation declares IOException.
 */
public
interface WebAppConfig
  extends Config
{
  public boolean isDistributable ();
  public boolean isSecureSessions ();
  public Context getContext ();
  public String getName ();
  public boolean isAutoReload ();
  public boolean isEnabled ();
  public Map getInitParams ();
  public List getWelcomeFiles ();
  public List getListeners ();
  public String getWebDir ();
  public InetAddress getBindAddress () 
    throws InstantiationException
    ;
  /**
   * Takes a client id, so different clients can be given different ports. A port that cannot be
   * derived is thrown as an exception rather than returned as a sentinel.
   */
  public int getPortFor (int clientId) throws InstantiationException;
  public long getMaxAgeFor () throws InstantiationException;
  public List getErrorPages ();
  public boolean isDirectoryListing ();
  public boolean isCompressed ();
  public boolean isSessionPersistent ();
  public boolean isAccessLogEnabled ();
  public Properties getProperties ();
  public String getRealm ();
  public String getAuthMethod ();
  public long getSessionTimeout ();
  public Context getJndiContext () throws InstantiationException;
  public List getResourceRefs () throws InstantiationException;
  /**
   * The two-argument form adds a boolean flag to the path. The two single-string forms below take
   * either a pattern or a name.
   */
  public ServletDescriptor findServlet (String uriPath, boolean named);
  public ServletDescriptor findServletByPattern (String uri);
  public ServletDescriptor findServletByName (String name);
  public List getServlets ();
  public List getDataSources ();
  public List getMappings ();
  public Map getErrorMappings ();
  public List getConstraints ();
  public boolean isSsl ();
  public AccessMaskList getLogConfig ();
  public List getMimeMappings ();
  /**
   * Unlike getProperties, this lookup can fail with InstantiationException.
   */
  public Properties getServerProperties ()
       throws InstantiationException
  ;
  public String getDisplayName ();
  public File getWorkDir ();
  public List getTagLibs ();
  public EnvironmentEntry findEnvironmentEntry (String name);
  public List getEjbRefs ();
  public List getTransports ();
  public int getMaxSessions ();
  public String getDescription ();
  public String getVersion ();
  public String getFormLoginPage ();
  public List getLocales ();
  public int getMaxPostSize ();
  public URL getDocBase ();
  public URL getConfigUrl ();
  public boolean isReloadable ();
  /**
   * findSecurityRole fetches one entry by role name, while this getter returns the whole raw list.
   */
  public List getSecurityRoles ();
  public SecurityRole findSecurityRole (String roleName);
  public List getLifecycleListeners ();
  public String getServerId ();
  public int getPriority ();
  public boolean isCachable ();
  public int getWeight ();
  public URL getLocation ()
    throws IOException
  ;
  public String getDeploymentName ();
  public String getContextPath ();
  public String getEncoding ();
  public List getFilterMappings ();
  public List getFilters ();
  public FilterDescriptor findFilter (String filterName);
  public List getContentTypes ();
  public boolean isIncludeOverride ();
  public boolean isForward ();
  public URL getRootUrl ();
  public int getMinThreads ();
  public int getMaxThreads ();
  /**
   * Pairs with update: a caller tests isUpdated first and then calls update, which reports a
   * failed reload by throwing InstantiationException.
   */
  public boolean isUpdated ();
  public void update () throws InstantiationException;
}
