/*
 * Socket factory whose every createSocketImpl call returns a new VirtualSocketImpl, so sockets
 * built through it use in-memory pipes.
 */
package com.dorbevel;

import java.net.SocketImpl;
import java.net.SocketImplFactory;

public class VirtualSocketImplFactory implements SocketImplFactory {
    public VirtualSocketImplFactory() {
    }

    public SocketImpl createSocketImpl() {
        return new VirtualSocketImpl();
    }
}
