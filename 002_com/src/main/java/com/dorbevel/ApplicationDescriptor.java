/*
 * Interface that extends ServerConfig and describes one deployed application. It covers the
 * application's properties, path, naming context, timeout, creation time, version and URL, and its
 * listeners, children and class path. It also gives access to its mail session, transaction
 * manager connector, and application, EJB, web and connector modules. Reload, update-check, enable
 * and secure flags report and change its state.
 */
package com.dorbevel;

import com.dorbevel.server.deployment.MailSessionInfo;
import com.dorbevel.server.deployment.TransactionManagerConnectorDescriptor;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.naming.Context;

public abstract interface ApplicationDescriptor
  extends ServerConfig
{
  public abstract void setListener(ApplicationConfig2 config2);

  public abstract Map getProperties();

  public abstract void reload();

  public abstract boolean isUpdated();

  public abstract String getPath()
    throws IOException;

  /**
   * This getter declares InstantiationException, as do the server info, children, module and
   * module-list getters, so every caller must catch or propagate it.
   */
  public abstract ServerSettings2 getApplicationModule()
    throws InstantiationException;

  public abstract ServerInfo getServerInfo()
    throws InstantiationException;

  public abstract Context getContext()
    throws IOException;

  public abstract int getTimeout();

  public abstract List getListeners2();

  public abstract MailSessionInfo getMailSession(boolean test);

  public abstract long getCreationTime();

  public abstract TransactionManagerConnectorDescriptor getTransactionManagerConnector();

  public abstract List getChildren()
    throws InstantiationException;

  public abstract URL getUrl();

  public abstract long getVersion();

  public abstract void setName(String name);

  public abstract boolean isEnabled2();

  public abstract ObjectPoolSource getEjbModule()
    throws InstantiationException;

  public abstract EntityMetadata getWebModule()
    throws InstantiationException;

  public abstract ResourceProvider2 getConnectorModule()
    throws InstantiationException;

  public abstract List getModules()
    throws InstantiationException;

  public abstract URL[] getClassPath();

  public abstract boolean isSecure();
}
