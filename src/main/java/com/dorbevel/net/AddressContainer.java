package com.dorbevel.net;

import java.net.InetAddress;

/**
 * This interface can be used to query a unique InetAddress instance
 * that can be used to recognize a connection a machine.
 */
public interface AddressContainer
{
    /**
     * Callers compare the returned instance to tell which machine a connection belongs to.
     */
    public InetAddress getAddress();
}
