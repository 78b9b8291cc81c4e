/*
 * Carries one Serializable body as the live object, as its serialized bytes, or both. setObject
 * works only in write mode. It keeps strings, numbers and EJB references and handles live without
 * bytes, stores a StringBuffer as a fresh copy, and serializes anything else at once while
 * dropping the live reference. writeProperties serializes a live object only when no bytes exist,
 * readProperties receives bytes only, and getObject decodes the bytes on first call and caches the
 * result.
 */
package com.dorbevel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;
import javax.jms.ObjectMessage;

public class ObjectMessageImpl extends MessageImpl implements ObjectMessage 
{

   /**
    * Live body; it is null after setObject serializes it or after receiving, until getObject
    * rebuilds it.
    */
   Serializable object;
   /**
    * Serialized form; null means the live object is serialized when the message is written.
    */
   byte[] body;

   /**
    * Set the object in the message body.
    * Simple types are kept as they are; any other object is
    * serialized right away.
    */
   public void setObject(Serializable p_object)
      throws MessageNotWriteableException, JMSException 
   {
      if ((flags & 2) == 0)
         throw new MessageNotWriteableException("Not inn write mode");
      object = p_object;
      if (!(
         (p_object instanceof String) || 
         (p_object instanceof Number) || 
         (p_object instanceof EJBObject) || 
         (p_object instanceof EJBLocalObject) || 
         (p_object instanceof EJBHome) || 
         (p_object instanceof EJBLocalHome) || 
         (p_object instanceof Handle)
      ))
      {
         if (p_object instanceof StringBuffer)
         {
            // A new buffer holding the current text, so later changes to the caller's StringBuffer
            // do not reach the message.
            object = new StringBuffer().append(p_object);
            body = null;
         }
         else 
         {
            try 
            {
               serializeObject();
            }
            catch( IOException e)
            {
               throw new JMSException("Serialization error: " + e);
            } finally 
            {
               // Runs even when serialization fails, so afterwards only body stands for the
               // object.
               object = null;
            }
         }
      } 
      else 
      {
         body = null;
      }
   }
   
   public int getMessageType() 
   {
      return 1;
   }
   
   public void readProperties( InputStream in, DataInputStream p_out ) throws IOException
   {
      super.readProperties( in, p_out );
      
      body = new byte[ p_out.readInt() ];
      p_out.readFully( body );
   }

   private final void serializeObject() throws IOException 
   {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();      
      new ReplacingObjectOutputStream(bos).writeObject(object);
      body = bos.toByteArray();
   }
   
   public void writeProperties( OutputStream out, DataOutputStream p_out ) throws IOException
   {
      super.writeProperties( out, p_out );

      // Simple types are only serialized when the message is written
      if (body == null)
         serializeObject();
      
      p_out.writeInt( body.length );
      out.write( body );
   }
   
   public Serializable getObject() throws MessageFormatException 
   {
      if (object == null && body != null)
         try 
         {
            // Classes resolve through the thread's context class loader, and the cached result
            // means later calls return the same instance.
            object = (Serializable) new ClassLoaderObjectInputStream(
                  new ByteArrayInputStream(body),
                  Thread.currentThread().getContextClassLoader()).readObject();
         } 
         catch (Exception e) 
         {
            if ("true".equals(System.getProperty("jms.debug"))) 
            {
               System.err.println("Error deserializing:");
               e.printStackTrace();
            }
            throw new MessageFormatException("Unable to deserialize object: "+e );
         }
      return object;
   }

   public void clearBody() 
   {
      super.clearBody();
      object = null;
      body = null;
   }

   public MessageImpl copy() 
   {
      return copyInto(new ObjectMessageImpl());
   }

   public ObjectMessageImpl copyInto( ObjectMessageImpl p_copy )
   {
      p_copy.object = object;
      // The copy shares both references, so it decodes from the same bytes.
      p_copy.body = body;
      p_copy.flags = 1;
      return (ObjectMessageImpl) super.copyInto( p_copy );
   }

   public ObjectMessageImpl()
   {
      super();
   }
   
   public ObjectMessageImpl(Serializable p_object)
   {
      super();
      this.object = p_object;
   }
}
