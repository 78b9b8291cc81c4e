/*
 * Opens a plain or TLS socket to a host and port and sends one HTTP/1.0 POST header. The socket's
 * streams then serve as a two-way tunnel: bytes written to the output stream form the request
 * body, and the reply is read through TunnelInputStream. The constructor connects at once through
 * open(), so the accessors assume a socket is present. setTimeout has no effect.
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

public class HttpTunnel implements Tunnel
{
  private InetAddress address;
  private int port;
  private String path;
  private Socket socket;
  private TunnelInputStream inputStream;
  private OutputStream outputStream;
  private boolean secure;
  public InetAddress getRemoteAddress()
  {
    return socket.getInetAddress();
  }
  public void close() throws IOException
  {
    socket.close();
  }
  public InputStream getInputStream()
  {
    return this.inputStream;
  }
  public HttpTunnel(InetAddress address, int port, String path, boolean secure)
    throws IOException
  {
    this.address = address;
    this.port = port;
    this.path = path;
    this.secure = secure;
    open();
  }
  public OutputStream getOutputStream()
  {
    return outputStream;
  }
  public String getDescription()
  {
    return "HTTP tunnel (" + getUrl() + ")";
  }
  /**
   * Loads the provider class named by the ssl.provider system property, or a default, and
   * registers it when Security has no provider under that name. It then creates a socket from the
   * default SSLSocketFactory with the HTTPS endpoint identification algorithm, so the handshake
   * checks the server certificate against the host name.
   */
  public Socket createSslSocket(InetAddress address, int port)
    throws IOException
  {
    try
    {
      String providerClassName = System.getProperty("ssl.provider");
      if (providerClassName == null)
        providerClassName = "com.sun.net.ssl.internal.ssl.Provider";

      // ssl
      if (Security.getProvider(providerClassName) == null)
      {
        Security.addProvider((Provider) Class.forName(providerClassName).newInstance());
      }
    }
    catch (Throwable error)
    {
      // Any failure while loading, instantiating or registering the provider, including a missing
      // class, becomes an IOException.
      throw new IOException("Error adding security provider: " + error);
    }
    try
    {
      SSLSocketFactory sfactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
      SSLSocket sslSocket = (SSLSocket) sfactory.createSocket(address.getHostName(), port);
      SSLParameters params = sslSocket.getSSLParameters();
      params.setEndpointIdentificationAlgorithm("HTTPS");
      sslSocket.setSSLParameters(params);
      return sslSocket;
    }
    catch (IOException ex)
    {
      throw ex;
    }
  }
  public String getUrl()
  {
    // Made of the scheme, the host name, a colon, the port and the path, with no separator added
    // before the path.
    return (secure ? "https://" : "http://") + address.getHostName() + ":" + port + path;
  }
  public void setTimeout(int milliseconds)
  {
  }
  public int getPort()
  {
    return socket.getPort();
  }
  public void open() throws IOException
  {
    // throws an exception if not connected
    if (secure)
      socket = createSslSocket(address, port);
    else
      socket = new Socket(address, port);
    try
    {
      outputStream = socket.getOutputStream();
      // the request body is left open and used as the outgoing tunnel stream
      String header = "POST " + path + " HTTP/1.0\r\n" +
          "Content-Length: 999999\r\n" +
          "\r\n";
      // Nothing else is written in open(), so every later write to outputStream becomes part of
      // this request's body.
      outputStream.write(header.getBytes());
      outputStream.flush();
      inputStream = new TunnelInputStream(socket.getInputStream(), this);
    }
    catch (IOException ex)
    {
      // If sending the header or wrapping the input stream fails, the socket is closed before the
      // error is rethrown, so a failed open does not leave a connection behind.
      socket.close();
      throw ex;
    }
  }
}
