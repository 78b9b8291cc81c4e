package com.dorbevel;

import java.util.Date;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Simple MimeMessage wrapper.
 */
public class MailSender
{
  /**
   * Sends the specified message.
   * @param toAddress The target email address.
   * @param fromAddress The source email address.
   * @param mailSession The Session object that specifies SMTP parameters (set "mail.smtp.host").
   * @param messageText The message body.
   * @param encoding The charset of subject and body, utf-8 if null.
   * @throws MessagingException
   */
  public static void send (String      toAddress,
                           String      fromAddress,
                           Session     mailSession,
                           String      subject,
                           String      messageText,
                           String      encoding)
    throws MessagingException
  {
    MailSender.send (new String[] { toAddress },
                     fromAddress, mailSession,
                     subject, messageText, encoding);
  }

  /**
   * Sends the specified message.
   * @param toAddresses List of TO addresses.
   * @param fromAddress The From: address.
   * @param mailSession The session to use.
   * @param subject The Subject: line.
   * @param messageText The message text.
   * @throws MessagingException
   */
  public static void send (String[]    toAddresses,
                           String      fromAddress,
                           Session     mailSession,
                           String      subject,
                           String      messageText,
                           String      encoding)
    throws MessagingException
  {
    InternetAddress [] addresses = new InternetAddress[toAddresses.length];

    for (int i=0;i<toAddresses.length;i++)
      addresses [i] = new InternetAddress (toAddresses[i]);

    MailSender.send (addresses,
                     fromAddress, mailSession, subject, messageText, encoding);
  }

  public static void send (InternetAddress[] toAddresses,
                           String    fromAddress,
                           Session   mailSession,
                           String     subject,
                           String     messageText,
                           String      encoding)
    throws MessagingException
  {
    MailSender.send (toAddresses,
                     fromAddress == null ? null : new InternetAddress (fromAddress),
                     mailSession, subject, messageText, encoding);
  }

  public static void send (InternetAddress[] toAddresses,
                           InternetAddress fromAddress,
                           Session         mailSession,
                           String          subject,
                           String          messageText,
                           String          encoding)
    throws MessagingException
  {
    if (toAddresses.length == 0)
      return;

    MimeMessage message = new MimeMessage (mailSession);

    if (fromAddress != null)
      message.setFrom (fromAddress);

    if (encoding == null)
      encoding = "utf-8";

    message.setRecipients (Message.RecipientType.TO, toAddresses);
    message.setSubject (subject, encoding);
    message.setSentDate (new Date ());
    message.setText (messageText, encoding);

    Transport.send (message);
  }
}
