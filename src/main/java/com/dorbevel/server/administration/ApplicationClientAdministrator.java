/*
 * Remote interface for one application client's name, jar data, connector and client module; only
 * getJar declares a checked exception.
 */
package com.dorbevel.server.administration;

import com.dorbevel.*;
import com.dorbevel.server.administration.ApplicationClientAdministrator;
import com.dorbevel.server.administration.ApplicationClientConnector;
import com.dorbevel.server.administration.RemoteData;
import com.dorbevel.server.deployment.ApplicationClientArchive;
import java.io.IOException;

/**
 * Remote view of one application client.
 */
public interface ApplicationClientAdministrator extends java.rmi.Remote
{
  public String getName();
  public RemoteData getJar() throws IOException;
  public ApplicationClientConnector getConnector();
  public ClientModule getDeployment();
}
