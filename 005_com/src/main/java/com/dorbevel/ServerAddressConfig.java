package com.dorbevel;

import com.dorbevel.util.Config;

import java.net.InetAddress;

/**
 * Supplies the address and port used for client bindings.
 */
public interface ServerAddressConfig extends Config {
    /**
     * Returns the address for the client bindings.
     */
    public InetAddress getAddress() throws InstantiationException;

    /**
     * Returns the port for the client bindings.
     */
    public int getPort();
}
