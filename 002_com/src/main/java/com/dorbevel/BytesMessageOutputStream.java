/*
 * Adapts the body of a JMS BytesMessage to OutputStream writes, passing bytes straight to the
 * message and rethrowing JMS failures as IOException with the JMS message text.
 */
package com.dorbevel;

import java.io.IOException;
import java.io.OutputStream;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

public class BytesMessageOutputStream
  extends OutputStream
{
  private BytesMessage message;

  public BytesMessageOutputStream(BytesMessage currentMessage)
  {
    message = currentMessage;
  }

  public void write(int b) throws java.io.IOException
  {
    try
    {
      // The cast keeps only the low eight bits of b, as OutputStream.write(int) requires.
      message.writeByte((byte) b);
    }
    catch (JMSException ex)
    {
      throw new IOException("JMSException: " + ex.getMessage());
    }
  }

  public void write(byte[] b, int off, int len) throws java.io.IOException
  {
    try
    {
      message.writeBytes(b, off, len);
    }
    catch (JMSException ex)
    {
      throw new IOException("JMSException: " + ex.getMessage());
    }
  }
}
