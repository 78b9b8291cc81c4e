/*
 * Gives administrative access to one deployed application client by answering each call from the
 * container, client module and client archive passed to the constructor. The name comes from the
 * archive, and the jar is requested from the container using the module's path.
 */
package com.dorbevel;

import com.dorbevel.server.administration.ApplicationClientAdministrator;
import com.dorbevel.server.administration.ApplicationClientConnector;
import com.dorbevel.server.administration.RemoteData;
import com.dorbevel.server.deployment.ApplicationClientArchive;

import java.io.IOException;

public class ApplicationClientAdmin implements ApplicationClientAdministrator {

  public String getName() {
    return archive.getName();
  }

  public RemoteData getJar() throws IOException {
    // Any IOException raised by the container while fetching the jar reaches the caller unchanged.
    return connector.getJar( deployment.getPath(), -1 );
  }

  public ApplicationClientConnector getConnector() {
    return connector;
  }

  public ClientModule getDeployment() {
    return deployment;
  }

  public ApplicationClientAdmin( ApplicationContainer c, ClientModule dc, ApplicationClientArchive ac ) {
    connector = c;
    archive = ac;
    deployment = dc;
  }

  protected ApplicationContainer connector;
  protected ApplicationClientArchive archive;
  protected ClientModule deployment;
}
