/*
 * Holds a JMS object message body either as the live object or as its serialized bytes, converting
 * between the two on demand. setObject keeps strings, numbers, and EJB objects, homes and handles
 * by reference, copies a StringBuffer, and serializes any other value at once, so later changes to
 * the caller's object do not reach the message. writeFields serializes a kept object before
 * sending. readFields loads only bytes, and getObject deserializes them lazily with the thread's
 * context class loader and caches the result.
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

/**
 * JMS ObjectMessage holding either the object or its serialized bytes.
 *
 * @see com.dorbevel.DorbevelMessage
 */
public class ObjectMessageBody extends DorbevelMessage implements ObjectMessage
{

  /**
   * The deserialized or directly kept value; null while only bytes are held.
   */
  Serializable object;

  /**
   * Serialized form; null while the value is kept only as an object.
   */
  byte         bytes[];

  public ObjectMessageBody()
  {
  }

  /**
   * Keeps the object as given, without serializing it; writeFields serializes it when the message
   * is written.
   */
  public ObjectMessageBody(Serializable object)
  {
    this.object = object;
  }

  public void setObject(Serializable object)
      throws MessageNotWriteableException, JMSException
  {
    if ((accessFlags & 2) != 2)
    {
      throw new MessageNotWriteableException("Not inn write mode");
    }

    this.object = object;
    // These types are kept by reference, and any earlier bytes are dropped.
    if ((object instanceof String) || (object instanceof Number)
        || (object instanceof EJBObject)
        || (object instanceof EJBLocalObject)
        || (object instanceof EJBHome)
        || (object instanceof EJBLocalHome)
        || (object instanceof Handle))
    {
      bytes = null;
    }
    else
    {
      // A StringBuffer is kept as a copy instead of being serialized.
      if (object instanceof StringBuffer)
      {
        this.object = new StringBuffer().append(object);
      }
      else
      {
        try
        {
          serializeObject();
        }
        catch (IOException ioe)
        {
          throw new JMSException("Serialization error: " + ioe);
        }
        finally
        {
          // After a successful serialization only bytes remain, so getObject later returns a
          // deserialized copy rather than the caller's instance.
          this.object = null;
        }
      }
    }
  }

  // DorbevelMessage
  public int getMessageType()
  {
    // Code 1 is the index of "ObjectMessage" in CommandNames.typeNames.
    return 1;
  }

  public void readFields(InputStream fis, DataInputStream dis)
      throws IOException
  {
    super.readFields(fis, dis);
    // Reads an int length, then exactly that many bytes; object stays unset until getObject
    // deserializes it.
    bytes = new byte[dis.readInt()];
    new DataInputStream(fis).readFully(bytes);
  }

  private void serializeObject() throws IOException
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    new ReplacingObjectOutputStream(bos).writeObject(object);
    bytes = bos.toByteArray();
  }

  public void writeFields(OutputStream fos, DataOutputStream dos)
      throws IOException
  {
    super.writeFields(fos, dos);
    // Values kept by reference have no bytes yet and are serialized here.
    if (bytes == null)
    {
      serializeObject();
    }
    dos.writeInt(bytes.length);
    fos.write(bytes);
  }

  public Serializable getObject() throws MessageFormatException
  {
    // Deserializes only when no object is cached; the result is kept, so later calls return the
    // same instance.
    if (object == null && bytes != null)
    {
      try
      {
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        ReferenceResolvingInputStream ros = new ReferenceResolvingInputStream(
            bis, Thread.currentThread().getContextClassLoader());
        object = (Serializable) ros.readObject();
      }
      catch (Exception e)
      {
        // The stack trace is printed only when the jms.debug system property is "true"; either way
        // the failure surfaces as MessageFormatException.
        if ("true".equals(System.getProperty("jms.debug")))
        {
          System.err.println("Error deserializing:");
          e.printStackTrace();
        }
        throw new MessageFormatException("Unable to deserialize object: " + e);
      }
    }
    return object;
  }

  public void clearBody()
  {
    super.clearBody();
    object = null;
    bytes = null;
  }

  public DorbevelMessage copy()
  {
    return copyTo(new ObjectMessageBody());
  }

  public ObjectMessageBody copyTo(ObjectMessageBody m)
  {
    // The copy shares both the object and byte references with this message and is read-only.
    m.object = object;
    m.bytes = bytes;
    m.accessFlags = 1;
    return (ObjectMessageBody) copyInto(m);
  }
}
