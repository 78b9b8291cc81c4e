/*
 * Forwards each request to one fixed target host and port read from the targetRoot init parameter,
 * so init must succeed before service can connect. service replays the stored request line and
 * headers through writeRequest, copies the request body after them, then streams the target's raw
 * reply bytes straight to the client's raw output. writeRequest walks the length-prefixed header
 * records in the request's shared buffer and adds a closing Connection header, so the target ends
 * the connection once it has answered.
 */
package com.dorbevel.server.http;

import com.dorbevel.io.IOUtils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TunnelServlet extends HttpServlet
{
  public static final byte[] connectionCloseHeader = "Connection: Close\r\n".getBytes ();
  
  private String host;
  private int port;
  private String root;
  
  public void init ()
  {
    try
    {
      URL url = new URL (getInitParameter ("targetRoot"));
      host = url.getHost ();
      port = url.getPort ();
      
      if (port == -1)
        port = 80;
      root = url.getFile ();
    }
    catch (MalformedURLException e)
    {
      // On a bad URL the fields keep their defaults (null host, port 0), and service still tries
      // to connect with them.
      log ("TunnelServlet: targetRoot property not pointing to a valid URL", e);
    }
  }
  
  public void service (HttpServletRequest request, HttpServletResponse response)
  throws IOException
  {
    DorbevelHttpServletRequest dorbevelRequest;
    DorbevelHttpServletResponse dorbevelResponse;
    Socket socket;
    OutputStream ois;
    OutputStream out;
    
    dorbevelRequest = (DorbevelHttpServletRequest) request;
    dorbevelResponse = (DorbevelHttpServletResponse) response;
    socket = new Socket (InetAddress.getByName (host), port);
    try
    {
    
    ois = socket.getOutputStream ();
    out = new BufferedOutputStream (ois);
    
    writeRequest (dorbevelRequest, out);
    // The body (a POST's) follows the header block.
    IOUtils.copyStream (request.getInputStream (), out);
    out.flush ();
    ois.flush ();
    
    // The bytes copied next already carry the target's own status line and headers, so the wrapper
    // response is flagged as committed before any of them reach the client.
    dorbevelResponse.committed = true;
    IOUtils.copyStream (socket.getInputStream (), dorbevelResponse.getRawOutput ());
    dorbevelResponse.getRawOutput ().flush ();
    socket.getInputStream ().close ();
    ois.close ();
    }
    finally
    {
      socket.close ();
    }
  }
  
  private final void writeRequest (DorbevelHttpServletRequest request, OutputStream out)
  throws IOException
  {
    byte[] buf;
    int pos;
    int dataStart;
    
    try
    {
      // The stored request line is the totalLength bytes at offset in the shared buffer; the CRLF
      // ends it.
      out.write (request.buffer, request.offset, request.totalLength);
      out.write ('\r');
      out.write ('\n');
      
      pos = request.headerStart;
      dataStart = pos + 2;
      buf = request.buffer;
      
      while (true)
      {
        // Read the length of the next header
        int recordLength = (buf [pos] & 0xFF) + buf [pos+1] * 256;
        if (recordLength == 0)
          break;
        
        // The client's own Connection header stays behind: the one written below ends the target's
        // connection after its answer.
        if (!new String (buf, dataStart, recordLength-2).regionMatches (true, 0, "connection:", 0, 11))
        {
          out.write (buf, dataStart, recordLength-2);
          out.write ('\r');
          out.write ('\n');
        }
        pos += recordLength;
        dataStart = pos + 2;
      }
        
      // The CRLF after this header is the empty line that ends the header block, so the body
      // copied by service follows it.
      out.write (connectionCloseHeader);
      out.write ('\r');
      out.write ('\n');
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      // stop at the end of the buffer
      return;
    }
  }
}
