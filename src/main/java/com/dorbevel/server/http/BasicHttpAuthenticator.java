/*
 * Reads HTTP Basic credentials from a servlet request and answers rejected requests with a 401
 * challenge naming the configured realm, which defaults to Unknown.
 */
package com.dorbevel.server.http;

import com.dorbevel.Base64Encoder;

import java.io.IOException;
import java.net.PasswordAuthentication;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BasicHttpAuthenticator
  implements HttpAuthenticator
{
  protected String realm;
  
  public String getRealm()
  {
    return "BASIC";
  }
  
  public void setRealm(String realm)
  {
    this.realm = realm;
  }
  
  public PasswordAuthentication getAuthentication(HttpServletRequest request)
  {
    String header = request.getHeader("AUTHORIZATION");
    
    if (header == null)
      return null;
    
    int offset = header.indexOf(' ');
    
    // The scheme must be a non-empty word before the first space that equals Basic, ignoring case;
    // anything else returns null.
    if (offset > 0)
    {
      if (!header.substring(0, offset).equalsIgnoreCase("Basic"))
        return null;
    } else
      return null;
    
    byte[] info;
    
    try
    {
      info
        = Base64Encoder
            .decode(header.substring(offset + 1, header.length()).toCharArray());
    }
    catch (IllegalArgumentException ie)
    {
      // invalid base64!
      return null;
    }
    
    // Only the first colon splits the credentials: decoded bytes bob:a:b give user bob and
    // password a:b, and with no colon the method returns null.
    for (int i = 0; i < info.length; i++)
      if (info[i] == ':')
      {
        String username = new String(info, 0, i);
        
        offset = ++i;
        
        char[] pw = new char[info.length - offset];
        // Each password byte is widened with & 0xFF, so byte 0xE9 becomes char 233 rather than a
        // negative value.
        for (int j = 0; j < info.length - offset; j++)
          pw[j] = (char)(info[offset + j] & 0xFF);
        
        return new PasswordAuthentication(username, pw);
      }
    return null;
  }

  public void reject(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    // The challenge header is set before sendError, because the header must be in place when the
    // error response is committed.
    response.setHeader("WWW-Authenticate",
                       new StringBuffer("Basic realm=\"").append(realm)
                           .append('"')
                           .toString());
    response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
  }
  
  private final void reset()
  {
    realm = "Unknown";
  }
  
  public BasicHttpAuthenticator()
  {
    reset();
  }
}
