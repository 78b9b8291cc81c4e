/*
 * Declares what a deployed application exposes, extending ClusterNode: getters for its module
 * descriptors, references, listeners, mail sessions, class path, root URL and naming context, plus
 * change-tracking values and the reload and addListener operations. Many descriptor getters
 * declare InstantiationException, and the context and deployment-path getters declare IOException,
 * so callers must catch or propagate them. How each value is built is left to implementations.
 */
package com.dorbevel;

import com.dorbevel.server.corba.deployment.ORBConfig;
import com.dorbevel.server.deployment.MailSessionInfo;
import com.dorbevel.server.deployment.TransactionManagerConnectorDescriptor;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.naming.Context;

public abstract interface ApplicationDescriptor extends ClusterNode
{
  public abstract List getEjbRefs()
    throws InstantiationException;

  public abstract ApplicationInfo getWebApplication()
    throws InstantiationException;

  public abstract List getListeners()
    throws InstantiationException;

  public abstract boolean isUpdated();

  public abstract long getLastModified();

  public abstract URL[] getClassPath();

  public abstract ServerSite getEjbModule()
    throws InstantiationException;

  public abstract JmsDestinationStore getConnectorModule()
    throws InstantiationException;

  public abstract ClusterNodeInfo getSecurityConfig()
    throws InstantiationException;

  public abstract List getMailSessions();

  /**
   * The inherit flag is passed straight to implementations; this interface gives it no fixed
   * meaning.
   */
  public abstract MailSessionInfo getMailSession(boolean inherit);

  public abstract Map getCompilerSettings();

  public abstract boolean isEnabled();

  public abstract Pool getResourceDescriptor()
    throws InstantiationException;

  public abstract long getTimestamp();


  public abstract void addListener(ApplicationInfo2 appInfo);

  public abstract URL getRootUrl();

  public abstract void reload();

  public abstract Context getApplicationsContext()
    throws IOException;


  public abstract boolean isSecure();

  public abstract int getPriority();

  public abstract TransactionManagerConnectorDescriptor getTransactionManager();

  public abstract String getDeploymentPath()
    throws IOException;

  public abstract ORBConfig getOrbConfig()
    throws InstantiationException;
}
