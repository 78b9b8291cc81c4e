/*
 * Declares a cluster node's configuration: running state, address, port, name, domain, logger,
 * user manager and lists of services, connectors and modules, where only connectors and modules
 * have setters.
 */
package com.dorbevel;

import com.dorbevel.security.UserManager;
import com.dorbevel.util.Config;
import com.dorbevel.util.Logger;

import java.net.InetAddress;
import java.util.List;

public interface ClusterNode extends Config {
    boolean isRunning();

    /**
     * Callers must handle the checked InstantiationException that the address lookup declares.
     */
    InetAddress getAddress() throws InstantiationException;

    int getPort();

    Logger getLogger();

    String getName();

    List getServices();

    List getConnectors();

    List getModules();

    void setConnectors(List connectors);

    void setModules(List modules);

    UserManager getUserManager();

    String getDomain();
    void store() throws java.io.IOException;
}
