/*
 * Holds one proxied client connection that is served by two workers. A ProxyWorker handles the
 * request direction and a ResponseWorker the response direction, and both are created once with
 * this channel. start stores the client socket and sets its timeout from the balancer. It then
 * gives the request worker the client input stream and launches it on the balancer's thread pool,
 * with the backend socket not yet set. close shuts the response worker's streams and the backend
 * socket, ignores errors, and marks the channel closed.
 */
package com.dorbevel;

import com.dorbevel.server.loadbalancer.LoadBalancer;

import java.io.IOException;
import java.net.Socket;

public class ProxyChannel
{
  public ResponseWorker responseHandler;
  public Socket clientSocket;
  public ProxyWorker requestHandler;
  public Socket serverSocket;
  public LoadBalancer balancer;
  public BackendServer lastResponse;
  public boolean closed;
  public boolean bothWorkersRunning;

  public void start(Socket s)
    throws IOException
  {
    this.clientSocket = s;
    s.setSoTimeout(this.balancer.getPort() * 1000);
    this.serverSocket = null;
    this.requestHandler.setStreams(s.getInputStream(), null);
    this.balancer.getThreadPool().launch(this.requestHandler);
  }

  public void close()
  {
    try
    {
      this.responseHandler.input.close();
      this.responseHandler.output.close();
    }
    catch (IOException localIOException)
    {
    }
    try
    {
      if (this.serverSocket != null)
        this.serverSocket.close();
    }
    catch (IOException localIOException1)
    {
    }
    this.closed = true;
  }

  private final void allocateHandlers()
  {
    this.requestHandler = new ProxyWorker(this);
    this.responseHandler = new ResponseWorker(this);
  }

  public ProxyChannel(LoadBalancer l)
  {
    allocateHandlers();
    this.balancer = l;
  }
}
