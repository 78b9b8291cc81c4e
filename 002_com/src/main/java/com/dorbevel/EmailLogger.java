package com.dorbevel;

import com.dorbevel.util.LogEvent;
import com.dorbevel.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class EmailLogger
  implements Logger
{
  protected List           recipients = new ArrayList();
  protected Session        mailSession;
  protected String         subject;
  protected boolean        logTimestamp = true;
  protected boolean        skipLowLevel = false;
  protected ExceptionPrinter throwableFormatter;

  public void close ()
  {
  }

  public void log (LogEvent event)
  {
    if (skipLowLevel && event.getType () < 2)
      return;

    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream ();

      // Create message containing stack trace if any
      if (event.getThrowable () != null)
      {
        PrintWriter writer = new PrintWriter (out, true);
        if (throwableFormatter != null)
          throwableFormatter.printStackTrace (event.getThrowable (), writer);
        else
          event.getThrowable ().printStackTrace (writer);
        writer.flush ();
      }

      out.close ();

      // Send message
      InternetAddress[] toAddresses = (InternetAddress[]) recipients.toArray (new InternetAddress[recipients.size()]);

      // Send to all recipients at once
      try
      {
        if (toAddresses.length > 0)
          MailSender.send (toAddresses, toAddresses[0], mailSession, subject, ((logTimestamp) ? (DateFormat.getInstance ().format (new Date ()) + " ") : "") + event.getMessage () + "\n\n" + new String (out.toByteArray ()), null);
      }
      catch (Throwable t)
      {
      }
    }
    catch (IOException e)
    {
    }
  }

  /**
   * Creates mail Logger instance.
   */
  public EmailLogger (String [] emailRecipients, Session mailSession, String subject)
    throws AddressException
  {
    this.mailSession = mailSession;
    this.subject = subject;

    for (int i = 0; i < emailRecipients.length; i++)
      this.recipients.add (new InternetAddress (emailRecipients [i]));
  }

  public void setSkipLowLevel (boolean b)
  {
    this.skipLowLevel = b;
  }

  public void setLogTimestamp (boolean b)
  {
    this.logTimestamp = b;
  }

  public void init (Properties p)
  {
  }

  public void setThrowableFormatter (ExceptionPrinter value)
  {
    this.throwableFormatter = value;
  }
}
