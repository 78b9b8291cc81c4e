/*
 * Opens a TCP or SSL socket to an HTTP server and uses it as a tunnel. It sends one POST request
 * header, after which everything written to the output stream travels as the request body, and it
 * reads the response through a TunnelInputStream. The constructor connects at once, and connect
 * does not return until the server's response headers have been read and checked, because the
 * TunnelInputStream constructor consumes them. Port, address and shutdown act on the underlying
 * socket.
 */
package com.dorbevel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.Provider;
import java.security.Security;

import javax.net.ssl.SSLSocketFactory;

public class HttpTunnelConnection implements ConnectionSocket {
   private InetAddress address;
   private int port;
   private String path;
   private Socket socket;
   private TunnelInputStream input;
   private OutputStream output;
   private boolean secure;

   public HttpTunnelConnection(InetAddress address, int port, String path, boolean secure) throws IOException {
      this.address = address;
      this.port = port;
      this.path = path;
      this.secure = secure;
      this.connect();
   }

   public void connect() throws IOException {
      if (this.secure) {
         this.socket = this.createSslSocket(this.address, this.port);
      } else {
         this.socket = new Socket(this.address, this.port);
      }

      try {
         this.output = this.socket.getOutputStream();
         // Only the request line and header are sent here; the caller's later writes to output
         // follow on the same socket as the body.
         this.output.write(("POST " + this.path + " HTTP/1.0\r\n" + "Content-Length: " + 999999 + "\r\n" + "\r\n").getBytes());
         this.output.flush();
         // Creating the TunnelInputStream blocks until the response headers arrive, and it throws
         // if they lack a tunnel-mode header. In that case, or on any other I/O failure here, the
         // socket is closed before the exception is rethrown.
         this.input = new TunnelInputStream(this.socket.getInputStream(), this);
      } catch (IOException e) {
         this.socket.close();
         throw e;
      }
   }

   public Socket createSslSocket(InetAddress host, int port) throws IOException {
      try {
         // The provider class comes from the ssl.provider system property, with a built-in class
         // name as fallback. It is instantiated and registered only if Security has no provider
         // under that name, and any failure, including a missing class, becomes IOException.
         String providerName = System.getProperty("ssl.provider");
         if (providerName == null) {
            providerName = "com.sun.net.ssl.internal.ssl.Provider";
         }

         if (Security.getProvider(providerName) == null) {
            Security.addProvider((Provider)Class.forName(providerName).newInstance());
         }
      } catch (Throwable e) {
         throw new IOException("Error adding security provider: " + e);
      }

      try {
         // The socket comes from the default SSLSocketFactory and connects by host name, not by
         // raw address.
         SSLSocketFactory factory = (SSLSocketFactory)SSLSocketFactory.getDefault();
         return factory.createSocket(host.getHostName(), port);
      } catch (IOException e) {
         throw e;
      }
   }

   public InputStream getInputStream() {
      return this.input;
   }

   public OutputStream getOutputStream() {
      return this.output;
   }

   public int getPort() {
      return this.socket.getPort();
   }

   public InetAddress getInetAddress() {
      return this.socket.getInetAddress();
   }

   public void shutdown() throws IOException {
      this.socket.close();
   }

   public void setTimeout(int timeout) {
   }

   public String getUrl() {
      return "http://" + this.address.getHostName() + ":" + this.port + this.path;
   }
}
