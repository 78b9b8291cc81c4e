/*
 * Binds one accepted client socket to a worker pair constructed with this handler and starts
 * reading it. attach stores the socket, sets a 15-second read timeout, clears any backend socket,
 * gives the client input stream to inputWorker and launches it on the balancer's thread pool.
 * close shuts outputWorker's streams and the backend socket, then marks the handler closed.
 */
package com.dorbevel;

import com.dorbevel.server.loadbalancer.LoadBalancer;

import java.io.IOException;
import java.net.Socket;

public class ConnectionHandler {
  public LoadBalancer loadBalancer;

  public SocketHandlerThread inputWorker = new SocketHandlerThread(this);

  public ErrorResponseThread outputWorker = new ErrorResponseThread(this);

  public Socket clientSocket;

  public Socket serverSocket;

  public boolean closed;

  public boolean reusable;

  public BackendServer handler;

  public void close() {
    try {
      this.outputWorker.input.close();
      this.outputWorker.output.close();
    } catch (IOException e) {
    }

    try {
      if (this.serverSocket != null)
        this.serverSocket.close();
    } catch (IOException e) {
    }

    this.closed = true;
  }

  public ConnectionHandler(LoadBalancer loadBalancer) {
    this.loadBalancer = loadBalancer;
  }

  public void attach(Socket socket) throws IOException {
    this.clientSocket = socket;

    // A positive value makes blocking reads on the client socket fail after 15000 ms instead of
    // waiting forever.
    int soTimeout = 15000;

    if (soTimeout > 0) {
      socket.setSoTimeout(soTimeout);
    }

    // No backend is chosen at attach time, so close skips closing the backend socket until one is
    // set.
    this.serverSocket = null;

    this.inputWorker.attachStreams(socket.getInputStream(), null);
    this.loadBalancer.getThreadPool().launch(this.inputWorker);
  }

}
