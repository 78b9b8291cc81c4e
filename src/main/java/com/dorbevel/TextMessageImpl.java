/*
 * Implements a JMS text message whose whole body is one string, which may be null. The string is
 * written after the inherited properties and read back in the same order through the IOUtils
 * nullable-string helpers, so both methods must keep matching arguments.
 */
package com.dorbevel;

import com.dorbevel.io.IOUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;
import javax.jms.TextMessage;

public class TextMessageImpl extends MessageImpl implements TextMessage
{
   private String text;
   
   public int getMessageType()
   {
      return 5;
   }
   
   public void readProperties( InputStream in, DataInputStream p_out ) throws IOException
   {
      super.readProperties( in, p_out );
      text = IOUtils.readNullableString( in, true );
   }
   public void writeProperties( OutputStream out, DataOutputStream p_out ) throws IOException
   {
      super.writeProperties( out, p_out );
      IOUtils.writeNullableString( out, text, true );
   }
   
   public void clearBody()
   {
      super.clearBody();
      text = null;
   }
   
   public void setText( String p_text ) throws MessageNotWriteableException
   {
      // Only writing checks the mode; getText returns the text in either mode.
      if( (flags & 2 )== 0 )
         throw new MessageNotWriteableException("Not in write mode");
      this.text = p_text;
   }
   
   public String getText() throws MessageNotReadableException
   {           
      return text;
   }
   
   public MessageImpl copy()
   {
      return copyInto( new TextMessageImpl() );
   }
   
   public TextMessageImpl copyInto( TextMessageImpl p_copy )
   {
      // Strings are immutable, so sharing the reference with the copy suffices.
      p_copy.text = text;
      return (TextMessageImpl) super.copyInto( p_copy );
   }
   
   public TextMessageImpl()
   {
      super();
   }
   
   public TextMessageImpl( String p_text )
   {
      super();
      this.text = p_text;
   }
}
