package com.dorbevel;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Supplies JavaMail with the single PasswordAuthentication given at construction every time
 * credentials are requested.
 */
public class PasswordAuthenticator extends Authenticator {
   protected PasswordAuthentication passwordAuthentication;

   public PasswordAuthentication getPasswordAuthentication() {
      return passwordAuthentication;
   }

   public PasswordAuthenticator(PasswordAuthentication pa) {
      passwordAuthentication = pa;
   }
}
