/*
 * Mail authenticator that answers every password request with the one PasswordAuthentication given
 * at construction, whatever the requesting site or protocol.
 */
package com.dorbevel;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

public class StaticAuthenticator extends Authenticator {
  protected PasswordAuthentication passwordAuth;

  public StaticAuthenticator(PasswordAuthentication passwordAuth) {
    this.passwordAuth = passwordAuth;
  }

  public PasswordAuthentication getPasswordAuthentication() {
    return passwordAuth;
  }
}
