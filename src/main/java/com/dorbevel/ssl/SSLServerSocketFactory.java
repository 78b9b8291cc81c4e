package com.dorbevel.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;

/**
 * Makes the server sockets of an SSL listener from its SSL properties, its peers' secrets and
 * its key store.
 */
public interface SSLServerSocketFactory
{
  ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddress, Properties sslProperties,
                                  Properties allProperties, byte[] keystore) throws IOException;
}
