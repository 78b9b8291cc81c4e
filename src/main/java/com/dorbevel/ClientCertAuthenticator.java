/*
 * Provides a certificate-based HTTP authenticator that never yields a user name and password,
 * reports the realm CLIENT_CERT, and rejects a request with a 403 Forbidden error.
 */
package com.dorbevel;

import com.dorbevel.server.http.HttpAuthenticator;

import java.io.IOException;
import java.net.PasswordAuthentication;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ClientCertAuthenticator
  implements HttpAuthenticator
{
  public PasswordAuthentication getAuthentication(HttpServletRequest req)
  {
    return null;
  }

  public String getRealm() {
    return "CLIENT_CERT";
  }

  public void reject(HttpServletRequest req, HttpServletResponse res)
    throws IOException
  {
    res.sendError(HttpServletResponse.SC_FORBIDDEN, "Your cert's user does not have access to this resource");
  }
}
