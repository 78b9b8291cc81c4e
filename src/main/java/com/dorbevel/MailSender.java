/*
 * Builds and sends a plain-text MIME mail through JavaMail. The string and address overloads turn
 * recipients and sender into InternetAddress objects and end in the last overload, which sets
 * recipients, subject, sent date and body and hands the message to Transport.send.
 */
package com.dorbevel;

import java.util.Date;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MailSender
{
  public static void sendMail(String toAddress,String fromAddress,Session session,String subject,String msg, String messageCharset) throws javax.mail.MessagingException
  {
    sendMail(new String[] {toAddress},fromAddress,session,subject,msg,messageCharset);
  }

  public static void sendMail(String[] to,String fromAddress,Session session,String subject,String msg, String messageCharset) throws javax.mail.MessagingException
  {
    InternetAddress[] addr=new InternetAddress[to.length];
    for(int i=0;i<to.length;i++)
    {
      // Each address is parsed here, so one malformed address throws before any mail is built.
      addr[i]=new InternetAddress(to[i]);
    }
    sendMail(addr,fromAddress,session,subject,msg,messageCharset);
  }

  public static void sendMail(InternetAddress[] to,String fromAddress,Session session,String subject,String msg, String messageCharset) throws javax.mail.MessagingException
  {
    sendMail(to,(fromAddress==null ? null : new InternetAddress(fromAddress)),session,subject,msg,messageCharset);
  }

  public static void sendMail(InternetAddress[] to,InternetAddress from,Session session,String subject,String msg, String messageCharset) throws javax.mail.MessagingException
  {
    // With no recipients nothing is built or sent.
    if(to.length==0)
      return;

    MimeMessage msgMime=new MimeMessage(session);

    // A null sender leaves the From header unset.
    if(from!=null)
      msgMime.setFrom(from);

    // Subject and body fall back to utf-8 when no charset is given.
    if (messageCharset == null) {
      messageCharset = "utf-8";
    }
    msgMime.setRecipients(Message.RecipientType.TO, to);
    msgMime.setSubject(subject, messageCharset);
    msgMime.setSentDate(new Date());
    msgMime.setText(msg, messageCharset);

    Transport.send(msgMime);
  }
}
