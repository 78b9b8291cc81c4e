/*
 * Tunnel backed by one socket; each method delegates to it, and the description is always
 * "Socket".
 */
package com.dorbevel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class SocketConnection implements Tunnel
{
  private Socket socket;
  
  /**
   * Address and port are those of the remote end.
   */
  public InetAddress getRemoteAddress(){
    return socket.getInetAddress();
  }
  
  public void close() throws IOException {
    socket.close();
  }
  
  public InputStream getInputStream() throws IOException {
    return socket.getInputStream();
  }
  
  public String toString(){
    return socket.toString();
  }
  
  public SocketConnection(Socket socket){
    this.socket = socket;
  }
  
  public OutputStream getOutputStream() throws IOException {
    return socket.getOutputStream();
  }
  
  public String getDescription(){
    return "Socket";
  }
  
  public void setTimeout(int millis) throws IOException {
    // Sets the socket read timeout: a blocking read gives up after this many milliseconds, and 0
    // waits forever.
    socket.setSoTimeout(millis);
  }
  
  public int getPort(){
    return socket.getPort();
  }
}
