/*
 * Implements HTTP Basic authentication: getAuthentication turns the Authorization header into a
 * user name and password, and reject answers 401 with a WWW-Authenticate challenge for realm.
 */
package com.dorbevel.server.http;

import com.dorbevel.Base64Encoder;

import java.io.IOException;
import java.net.PasswordAuthentication;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BasicHttpAuthenticator implements HttpAuthenticator {
  public String realm = "Unknown";

  public String getScheme() {
    return "BASIC";
  }

  /**
   * Returns null when the header is missing, is not Basic, is not valid Base64, or has no colon
   * after decoding. It splits at the first colon, so 'user:a:b' gives user 'user' and password
   * 'a:b'.
   */
  public PasswordAuthentication getAuthentication(HttpServletRequest request) {
    String auth = request.getHeader("AUTHORIZATION");

    if (auth == null)
      return null;

    int i = auth.indexOf(' ');

    if (i > 0 && auth.substring(0, i).equalsIgnoreCase("Basic")) {
      byte[] credentials;

      try {
        credentials = Base64Encoder.decode(auth.substring(i + 1,
            auth.length()).toCharArray());
      } catch (IllegalArgumentException iae) {
        // Malformed authentication header
        return null;
      }

      for (i = 0; i < credentials.length; i++) {
        if (credentials[i] == ':') {
          // The user name is decoded with the platform default charset, unlike the password.
          String pwauth = new String(credentials, 0, i);
          // ++i skips the colon, so the password takes exactly the remaining bytes.
          char[] password = new char[credentials.length - ++i];

          // Each byte maps to the char of its unsigned value, with no charset decoding.
          for (int j = 0; j < credentials.length - i; j++) {
            password[j] = (char) (credentials[i + j] & 0xFF);
          }

          return new PasswordAuthentication(pwauth, password);
        }
      }
    }

    return null;
  }

  public void reject(HttpServletRequest req, HttpServletResponse response)
      throws IOException {
    // The realm is placed inside double quotes in the challenge.
    response.setHeader("WWW-Authenticate", "Basic realm=\"" + realm + '"');
    response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
  }

  public void setRealm(String realm) {
    this.realm = realm;
  }
}
