/*
 * Opens a socket, plain or TLS, to a host and port and turns it into a tunnel by sending an
 * HTTP/1.0 POST header for the configured path, then wraps the socket's input in a
 * TunnelInputStream, which reads and checks the response headers as it is built. The constructor
 * connects at once, so it either returns a connected object or throws. Bytes later written to the
 * output stream form the request body.
 */
package com.dorbevel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.Provider;
import java.security.Security;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class HttpTunnelConnection
  implements TunnelConnection
{
  private InetAddress address;
  private int port;
  private String path;
  private OutputStream output;
  private TunnelInputStream input;
  private Socket socket;
  private boolean secure;

  public void connect()
    throws IOException
  {
    if (this.secure) {
      this.socket = createSslSocket(this.address, this.port);
    }
    else {
      this.socket = new Socket(this.address, this.port);
    }
    try
    {
      this.output = this.socket.getOutputStream();

      // With no body length known ahead, a large fixed Content-Length keeps the request open for
      // later writes; getBytes uses the platform default charset.
      this.output.write(new StringBuffer().append("POST ").append(this.path).append(" HTTP/1.0\r\nContent-Length: 999999\r\n\r\n").toString().getBytes());
      this.output.flush();

      // Building the TunnelInputStream blocks until the response headers arrive and fails if they
      // lack the tunnel marker; any IOException here closes the socket before being rethrown.
      this.input = new TunnelInputStream(this.socket.getInputStream(), this);
    }
    catch (IOException e)
    {
      this.socket.close();
      throw e;
    }
  }

  public Socket createSslSocket(InetAddress address, int port)
    throws IOException
  {
    try
    {
      // The ssl.provider system property selects a provider class, which is loaded, instantiated
      // and registered only when Security.getProvider finds nothing under that string.
      String providerName = System.getProperty("ssl.provider");
      if (providerName == null)
        providerName = "com.sun.net.ssl.internal.ssl.Provider";
      if (Security.getProvider(providerName) == null)
        Security.addProvider((Provider)Class.forName(providerName).newInstance());
    }
    catch (Throwable e)
    {
      // Any failure while loading or registering, including errors, is wrapped into an IOException
      // carrying the cause's text.
      throw new IOException(new StringBuffer().append("Error adding security provider: ").append(e).toString());
    }
    try
    {
      // The socket connects by host name, and setting the HTTPS identification algorithm before
      // any I/O makes the handshake check the server certificate against that name.
      SSLSocket sslSocket = (SSLSocket)((SSLSocketFactory)SSLSocketFactory.getDefault()).createSocket(address.getHostName(), port);
      SSLParameters sslParameters = sslSocket.getSSLParameters();
      sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
      sslSocket.setSSLParameters(sslParameters);

      return sslSocket;
    } catch (IOException e) {
      throw e;
    }
  }

  public InputStream getInputStream()
  {
    return this.input;
  }

  public OutputStream getOutputStream() {
    return this.output;
  }

  public int getPort() {
    return this.socket.getPort();
  }

  public InetAddress getAddress() {
    return this.socket.getInetAddress();
  }

  public void close() throws IOException {
    this.socket.close();
  }

  public void setSoTimeout(int timeout)
  {
  }

  public String getUrl()
  {
    return new StringBuffer().append(this.secure ? "https://" : "http://").append(this.address.getHostName()).append(':').append(this.port).append(this.path).toString();
  }

  public String describe()
  {
    return new StringBuffer().append("HTTP tunnel (").append(getUrl()).append(')').toString();
  }

  public HttpTunnelConnection(InetAddress address, int port, String path, boolean secure) throws IOException {
    this.address = address;
    this.port = port;
    this.path = path;
    this.secure = secure;
    connect();
  }
}
