package com.dorbevel.server;

import com.dorbevel.ApplicationContainer;
import com.dorbevel.server.deployment.EnterpriseArchive;

/**
 * Told before and after each application is deployed or undeployed. The listeners stand in
 * ApplicationServer.listeners.
 */
public interface DeploymentListener
{
  public void preDeploy(EnterpriseArchive archive, ApplicationContainer application);
  public void postDeploy(EnterpriseArchive archive, ApplicationContainer application);
  public void preUndeploy(EnterpriseArchive archive, ApplicationContainer application);
  public void postUndeploy(EnterpriseArchive archive, ApplicationContainer application);
}
