/*
 * Holds the server application, client module and owning archive for administrative access to one
 * application client. It has no logic beyond the getters, and the fields are set only in the
 * constructor.
 */
package com.dorbevel;

import com.dorbevel.server.administration.ApplicationClientAdministrator;
import com.dorbevel.server.administration.ApplicationClientConnector;

/**
 * Encapsulates an application client admin access.
 */
public class ApplicationClientAdmin
       implements ApplicationClientAdministrator

{
  protected ServerApplication connector;
   protected ApplicationClientArchive owner;
   protected ClientModule manager;

  public ApplicationClientAdmin(ServerApplication connector,
                                ClientModule manager,
                                ApplicationClientArchive owner)
  {
    this.connector = connector;
    this.owner = owner;
    this.manager = manager;
  }

    /**
     * Returns the connector.
     */
    public ApplicationClientConnector
            getConnector() {
        // The ServerApplication field is handed out as the connector, which compiles only because
        // ServerApplication is an ApplicationClientConnector.
        return connector;
    }

    /**
     * Returns the manager.
     */
    public ClientModule getManager() {
        return manager;
    }
}
