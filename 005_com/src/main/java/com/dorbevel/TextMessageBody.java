/*
 * Holds a JMS text message body as one string, written and read after the common message fields
 * through StreamUtils. Both directions pass the same flag, so writeFields and readFields stay
 * symmetric. setText requires the write bit of accessFlags, while getText returns the text in any
 * mode.
 */
package com.dorbevel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;
import javax.jms.TextMessage;

/**
 * JMS TextMessage holding a single string.
 *
 * @see DorbevelMessage
 */

public class TextMessageBody extends DorbevelMessage implements TextMessage
{
  private String text;

  public TextMessageBody()
  {
  }

  public TextMessageBody(String Text)
  {
    this.text = Text;
  }

  public int getMessageType()
  {
    // Code 5 is the index of "TextMessage" in CommandNames.typeNames.
    return 5;
  }

  public void readFields(InputStream fis, DataInputStream dis)
      throws IOException
  {
    super.readFields(fis, dis);
    text = StreamUtils.readString(fis, true);
  }

  public void writeFields(OutputStream fos, DataOutputStream dos)
      throws IOException
  {
    super.writeFields(fos, dos);
    StreamUtils.writeString(fos, text, true);
  }

  public void clearBody()
  {
    super.clearBody();
    text = null;
  }

  public void setText(String s) throws MessageNotWriteableException
  {
    if ((accessFlags & 2) != 2)
    {
      throw new MessageNotWriteableException("Not in write mode");
    }
    text = s;
  }

  public String getText() throws MessageNotReadableException
  {
    return text;
  }

  public DorbevelMessage copy()
  {
    return copyTo(new TextMessageBody());
  }

  public TextMessageBody copyTo(TextMessageBody m)
  {
    // Strings are immutable, so sharing the reference leaves the copy unaffected by a later
    // setText on this message.
    m.text = text;
    return (TextMessageBody) copyInto(m);
  }
}
