/*
 * Base JMS Destination for this server, adding a numeric destination type and a name.
 */
package com.dorbevel.server.jms;

import javax.jms.Destination;

public abstract class DorbevelDestination
        implements Destination {

    /**
     * DorbevelQueue returns 1 here.
     */
    public abstract int getDestinationType();

    public abstract String getName();
}
