/*
 * Adapts a JMS BytesMessage to an InputStream so that stream code can read the message body. Both
 * read paths turn the end of the message into -1. Any other JMSException becomes an IOException
 * carrying its text.
 */
package com.dorbevel;

import java.io.IOException;
import java.io.InputStream;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;

public class BytesMessageInputStream extends InputStream
{
  private BytesMessage message;

  public int read()
    throws IOException
  {
    try
    {
      // Masking with 0xFF puts the signed byte in the 0 to 255 range that InputStream requires, so
      // a byte of -1 reads as 255 and cannot be taken for end of stream.
      return this.message.readByte() & 0xFF;
    } catch (MessageEOFException ex) {
      return -1;
    } catch (JMSException ex) {
      throw new IOException(new StringBuffer().append("JMSException: ").append(ex.getMessage()).toString());
    }
  }

  public int read(byte[] b, int off, int len)
    throws IOException
  {
    try
    {
      if (off == 0) {
        // With no offset the message fills b directly from index 0, reading at most len bytes.
        return this.message.readBytes(b, len);
      }
      // BytesMessage cannot read at an offset, so read into a temporary buffer first
      byte[] buf = new byte[len];
      // readBytes returns -1 at the end of the message, and that value passes through unchanged as
      // the stream's end marker.
      int n = this.message.readBytes(buf);

      if (n > 0) {
        System.arraycopy(buf, 0, b, off, n);
      }

      return n;
    } catch (MessageEOFException ex) {
      return -1;
    } catch (JMSException ex) {
      throw new IOException(new StringBuffer().append("JMSException: ").append(ex.getMessage()).toString());
    }
  }

  public BytesMessageInputStream(BytesMessage m)
  {
    this.message = m;
  }
}
