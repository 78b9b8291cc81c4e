/*
 * Turns an HTTP POST into a raw two-way tunnel. doPost sends the response headers at once, then
 * hands the request input, the response output and the peer's address and port to the subclass's
 * connect as one StreamConnection.
 */
package com.dorbevel.server.http;

import com.dorbevel.StreamConnection;
import com.dorbevel.TunnelConnection;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class HttpTunnelServlet extends HttpServlet
{
  public void doPost(HttpServletRequest request, HttpServletResponse response)
                                                       throws IOException
  {
    // Throws ClassCastException unless the request is a DorbevelHttpServletRequest, whose socket
    // field is used below.
    DorbevelHttpServletRequest req = (DorbevelHttpServletRequest) request;

    // a tunnel stays open for the whole session, so the socket must not time out
    req.socket.setSoTimeout(0);

    req.getInputStream();
    response.setHeader("Tunnel-Mode", "normal");
    response.setHeader("Dummy", "normal");
    response.getOutputStream().flush(); // send the headers before tunnelling starts

    StreamConnection tunnel = new StreamConnection(
                                 req.getInputStream(),
                                 response.getOutputStream(),
                                 req.socket.getInetAddress(),
                                 req.socket.getPort());

    connect(tunnel);
    // Reached only after connect returns; the request ends with this exception rather than a
    // normal return.
    throw new HttpIOException("Tunnel session ended");
  }

  protected abstract void connect(TunnelConnection connection)
    throws IOException;

}
