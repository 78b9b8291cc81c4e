/*
 * Adapts a JMS BytesMessage to an OutputStream so that stream code can write the message body.
 * Each write goes straight to the message, and any JMSException becomes an IOException carrying
 * its text.
 */
package com.dorbevel;

import java.io.IOException;
import java.io.OutputStream;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

public class BytesMessageOutputStream extends OutputStream
{
  private BytesMessage message;

  public void write(int b)
    throws IOException
  {
    try
    {
      // The cast keeps only the low eight bits of b, as the OutputStream contract expects, so 256
      // is written as 0 and 255 as the byte -1.
      this.message.writeByte((byte)b);
    } catch (JMSException ex) {
      throw new IOException(new StringBuffer().append("JMSException: ").append(ex.getMessage()).toString());
    }
  }

  public void write(byte[] b, int off, int len)
    throws IOException
  {
    try
    {
      this.message.writeBytes(b, off, len);
    } catch (JMSException ex) {
      throw new IOException(new StringBuffer().append("JMSException: ").append(ex.getMessage()).toString());
    }
  }

  public BytesMessageOutputStream(BytesMessage m)
  {
    this.message = m;
  }
}
