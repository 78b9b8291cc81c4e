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

/**
 * A tunnel carried over one HTTP POST, or over SSL when secure. The constructor connects at once.
 */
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

      // The large fixed Content-Length means everything later written to output is read by the
      // server as the request body.
      this.output.write(new StringBuffer().append("POST ").append(this.path).append(" HTTP/1.0\r\nContent-Length: 999999\r\n\r\n").toString().getBytes());
      this.output.flush();

      // The TunnelInputStream constructor reads the response headers, so connect blocks until the
      // server replies. It throws if the reply has no tunnel-mode header.
      this.input = new TunnelInputStream(this.socket.getInputStream(), this);
    }
    catch (IOException localIOException)
    {
      this.socket.close();
      throw localIOException;
    }
  }

  public Socket createSslSocket(InetAddress paramInetAddress, int paramInt)
    throws IOException
  {
    try
    {
      // The ssl.provider system property can name the provider class. The class is added only when
      // getProvider finds nothing under that string.
      String str1 = System.getProperty("ssl.provider");
      if (str1 == null)
        str1 = "com.sun.net.ssl.internal.ssl.Provider";
      if (Security.getProvider(str1) == null)
        Security.addProvider((Provider)Class.forName(str1).newInstance());
    }
    catch (Throwable localThrowable)
    {
      // Every failure here, including a missing class, is reported as IOException.
      throw new IOException(new StringBuffer().append("Error adding security provider: ").append(localThrowable).toString());
    }
    try
    {
      // The socket is opened by host name, which can need a reverse lookup of the address.
      SSLSocket localSocket = (SSLSocket)((SSLSocketFactory)SSLSocketFactory.getDefault()).createSocket(paramInetAddress.getHostName(), paramInt);
      SSLParameters localSSLParameters = localSocket.getSSLParameters();
      localSSLParameters.setEndpointIdentificationAlgorithm("HTTPS");
      localSocket.setSSLParameters(localSSLParameters);

      return localSocket;
    } catch (IOException localIOException) {
      throw localIOException;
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

  /**
   * Does nothing, so reads use the socket's default timeout.
   */
  public void setSoTimeout(int paramInt)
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

  public HttpTunnelConnection(InetAddress paramInetAddress, int paramInt, String paramString, boolean paramBoolean) throws IOException {
    this.address = paramInetAddress;
    this.port = paramInt;
    this.path = paramString;
    this.secure = paramBoolean;
    connect();
  }
}
