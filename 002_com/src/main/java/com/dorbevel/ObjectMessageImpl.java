/*
 * Carries a Serializable body for a JMS ObjectMessage, held as a live object, as serialized bytes,
 * or both. setObject keeps strings and numbers live but turns other objects straight into bytes.
 * getObject deserializes lazily through HomeObjectInputStream with the thread's context class
 * loader and caches the result. writeProperties serializes on demand and frames the bytes with an
 * int length, which readProperties reads back in the same order after the inherited properties.
 */
package com.dorbevel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;
import javax.jms.ObjectMessage;

public class ObjectMessageImpl
	extends DorbevelMessage
	implements ObjectMessage
{
	/**
	 * Null when only the serialized form is held; getObject fills it from serializedBytes.
	 */
	Serializable	object;
	byte[]			serializedBytes;

	public Serializable getObject()
		throws MessageFormatException
	{
		// Deserializes at most once; later calls return the cached object.
		if (object == null && serializedBytes != null)
		{
			try
			{
				ByteArrayInputStream	in = new ByteArrayInputStream(serializedBytes);

				HomeObjectInputStream hois = new HomeObjectInputStream(in, Thread.currentThread().getContextClassLoader());
				object = (Serializable)hois.readObject();
			}
			catch (Exception e)
			{
				// Setting the system property jms.debug to "true" prints the cause before it is
				// wrapped.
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

	private void serializeObject()
		throws IOException
	{
		ByteArrayOutputStream	baos = new ByteArrayOutputStream();
		ObjectOutputStream		out = new ObjectOutputStream(baos);

		out.writeObject(object);

		serializedBytes = baos.toByteArray();
	}


	public DorbevelMessage copy()
	{
		return copyTo(new ObjectMessageImpl());
	}


	public ObjectMessageImpl()
	{
	}

	public ObjectMessageImpl(Serializable object)
	{
		this.object = object;
	}

	public void readProperties(InputStream in, DataInputStream dis)
		throws IOException
	{
		super.readProperties(in, dis);
		// The length comes from dis but the body bytes from in, mirroring writeProperties, which
		// writes the length through dos and the bytes through out.
		serializedBytes = new byte[dis.readInt()];
		new DataInputStream(in).readFully(serializedBytes);
	}

	public int getTypeCode()
	{
		return 1;
	}

	public void writeProperties(OutputStream out, DataOutputStream dos)
		throws IOException
	{
		super.writeProperties(out, dos);

		// Need to get it serialized
		if (serializedBytes == null)
		{
			serializeObject();
		}

		dos.writeInt(serializedBytes.length);
		out.write(serializedBytes);
	}

	public ObjectMessageImpl copyTo(ObjectMessageImpl m)
	{
		m.object = object;
		// The copy shares the same object and byte array references as this message.
		m.serializedBytes = serializedBytes;
		// Mode 1 lacks bit 2, so setObject on the copy throws MessageNotWriteableException.
		m.bodyMode = 1;
		return (ObjectMessageImpl)super.copyInto(m);
	}

	public void clearBody()
	{
		super.clearBody();
		this.object = null;
		this.serializedBytes = null;
	}

	public void setObject(Serializable object)
		throws MessageNotWriteableException, JMSException
	{
		// Writing needs bit 2 of bodyMode: mode 1 fails, while modes 2 and 3 pass.
		if ((bodyMode & 2) == 0)
			throw new MessageNotWriteableException("Not inn write mode");

		this.object = object;
		if (object instanceof String || object instanceof Number)
		{
			this.serializedBytes = null;
		}
		else if (object instanceof StringBuffer)
		{
			// A StringBuffer is copied into a new one, so later edits by the caller do not change
			// the message body.
			this.object = new StringBuffer().append(object);
			this.serializedBytes = null;
		}
		else
		{
			// Other objects are kept only in serialized form
			try
			{
				serializeObject();
			}
			catch (IOException e)
			{
				throw new JMSException("Serialization error: " + e);
			}
			finally
			{
				// The finally block clears object even when serialization fails, so a failed set
				// never leaves the new object live.
				this.object = null;
			}
		}
	}
}
