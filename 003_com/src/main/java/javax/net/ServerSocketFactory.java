/*
 * Defines an abstract source of server sockets with three creation overloads, and lazily supplies
 * one shared default factory.
 */
package javax.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public abstract class ServerSocketFactory {
    private static ServerSocketFactory defaultFactory = null;

    public abstract ServerSocket createServerSocket(int port) throws IOException;

    public abstract ServerSocket createServerSocket(int port, int backlog) throws IOException;

    public abstract ServerSocket createServerSocket(int port, int backlog, InetAddress ifAddress) throws IOException;

    /**
     * Synchronized so that concurrent first callers create only one DefaultServerSocketFactory;
     * later calls return that cached instance.
     */
    public static synchronized ServerSocketFactory getDefault() {
        if (defaultFactory == null) {
            defaultFactory = new DefaultServerSocketFactory();
        }
        return defaultFactory;
    }
}
