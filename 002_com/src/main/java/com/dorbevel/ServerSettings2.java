/*
 * Extends ServerConfig with access to server-wide settings: web-app lists, data source and mail
 * session configuration, JMS configuration, services, clusters, aliases, naming contexts, and the
 * document, default, root and configuration URLs. Some members change state: setWebApps replaces
 * the web-app list and loadFile reads a file. loadApplication builds an application archive under
 * a given parent class loader. Several lookups declare InstantiationException, so callers must
 * handle configuration that cannot be built.
 */
package com.dorbevel;

import com.dorbevel.server.DataSourceConfig;
import com.dorbevel.server.deployment.MailSessionInfo;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import javax.naming.Context;

public interface ServerSettings2 extends ServerConfig
{
  public AccessControlConfig getRootConfig();
  public List getWebApps();
  public URL getDocumentUrl();
  public boolean isConfigFileModified();  
  public DataSourceConfig getDataSourceConfig(String name) throws InstantiationException;
  public List getDataSourceConfigs();
  public void setWebApps(List webApps);
  public ApplicationClientArchive loadApplication(String name,ClassLoader parentLoader)throws InstantiationException,IOException;
  public Context getDeploymentContext() throws InstantiationException;
  public List getEntries();
  public List getResources();
  public URL getDefaultUrl();
  public List getListeners2();
  public URL getConfigUrl2();
  public void loadFile(String file) throws IOException;
  public MailSessionInfo getMailSession(boolean create);
  public ConfigSource getJmsConfig();
  public List getServices() throws InstantiationException;
  public DatabaseSchema getService(String name) throws InstantiationException;
  public List getClusters();
  public String getDisplayName2();
  public String getName3();
  public WebModule getRealm(String name);
  public URL getRootUrl();
  public boolean isSecure();
  public List getAliases();
  public Context getNamingContext();
}
