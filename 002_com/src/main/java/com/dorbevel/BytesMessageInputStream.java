/*
 * Adapts the body of a JMS BytesMessage to InputStream reads. The message's end-of-body exception
 * becomes the -1 end-of-stream value, and other JMS failures become an IOException that carries
 * only the JMS message text.
 */
package com.dorbevel;

import java.io.IOException;
import java.io.InputStream;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;

public class BytesMessageInputStream
  extends InputStream
{
  private BytesMessage message;

  public BytesMessageInputStream(BytesMessage currentMessage)
  {
    message = currentMessage;
  }

  public int read() throws java.io.IOException
  {
    try
    {
      // The mask maps the signed byte into 0..255, so a byte of -1 reads as 255 and is not taken
      // for end of stream.
      return message.readByte() & 0xFF;
    }
    catch (MessageEOFException messageEOFException)
    {
      return -1;
    }
    catch (JMSException ex)
    {
      throw new IOException("JMSException: " + ex.getMessage());
    }
  }

  public int read(byte[] b, int off, int len) throws java.io.IOException
  {
    try
    {
      if (off != 0)
      {
        byte[] buf = new byte[len];
        int n = message.readBytes(buf);
        // readBytes returns -1 at end of body, so the copy is skipped and -1 goes back to the
        // caller.
        if (n > 0)
          System.arraycopy(buf, 0, b, off, n);
        return n;
      }
      return message.readBytes(b, len);
    }
    catch (MessageEOFException messageEOFException)
    {
      return -1;
    }
    catch (JMSException ex)
    {
      throw new IOException("JMSException: " + ex.getMessage());
    }
  }
}
