/*
 * Serializes objects for a remote connection, replacing each Remote object with a small
 * descriptor. Replaceable objects supply their own replacement, and remotes owned by this same
 * connection become a CallbackReference by id. Every other remote is exported into the session's
 * exportedObjects table under a new id, paired with a random checksum. writeNamedObject sets the
 * object and context name that replaceObject uses to build a NamedObjectInfo. writeTypedValue
 * writes String and primitive return values in a compact form.
 */
package com.dorbevel;

import com.dorbevel.server.rmi.CallbackReference;
import com.dorbevel.server.rmi.DorbevelRemote;
import com.dorbevel.server.rmi.NamedObjectInfo;
import com.dorbevel.server.rmi.ObjectInfo;
import com.dorbevel.server.rmi.OrionRemoteException;
import com.dorbevel.server.rmi.Replaceable;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.rmi.Remote;
import java.security.SecureRandom;

public class RemoteObjectOutputStream extends ObjectOutputStream
{
  protected RMIConnection session;

  private static final SecureRandom checksumRandom = new SecureRandom();

  public RemoteObjectOutputStream(OutputStream out, RMIConnection session)
    throws IOException
  {
    super(out);

    // Own replacement
    enableReplaceObject(true);
    this.session = session;
  }

  public Object currentObject;
  public String currentName;

  public void writeNamedObject(Object obj, String contextName)
    throws IOException
  {
    // Both fields are cleared in finally, so the name applies only to the object written by this
    // call and never leaks into later writes.
    currentObject = obj;
    currentName = contextName;

    try
    {
      writeObject(obj);
    } finally
    {
      currentObject = null;
      currentName = null;
    }
  }


  protected final Object replaceObject(Object obj)
    throws IOException
  {
    if(obj instanceof Remote)
    {
      if(obj instanceof Replaceable)
        return ((Replaceable)obj).getReplacement();

      if(obj instanceof DorbevelRemote)
      {
        CallbackSession cb = ((DorbevelRemote)obj).getReference();
        // A callback that came from this same connection is sent back as its id, so the client can
        // resolve its own object.
        if(cb.owner == session) // same connection
        {
          CallbackReference ref = new CallbackReference();
          ref.id = cb.id;
          return ref;
        }
      }

      TimedEntry entry = new TimedEntry();

      entry.content = obj;
      synchronized(session.server)
      {
        // Ids come from a server-wide counter read under the server's lock, so they are unique
        // across all connections of that server.
        entry.createdTime = session.server.counter++;
      }
      // accessTime here holds the bits of a random double used as a checksum, not a time, and it
      // is copied into info.checksum.
      entry.accessTime = Double.doubleToLongBits(checksumRandom.nextDouble());

      ObjectInfo info;
      // A negative id means the class has not been sent on this session; addSentType registers it.
      // The negative id is kept in info.type so the receiver also gets the interface names below.
      int typeId = session.getSentTypeId(obj.getClass());
      if(typeId < 0)
        entry.owner = session.addSentType(obj.getClass());
      else
        entry.owner = session.sentTypes[typeId];

      if(entry.owner.proxyFactory != null)
        info = entry.owner.proxyFactory.createInfo(obj, entry.owner);
      else
      if(obj == currentObject && currentName != null)
      {
        info = new NamedObjectInfo();
        ((NamedObjectInfo)info).contextName = currentName;
      } else
        info = new ObjectInfo();

      info.type = typeId;
      info.checksum = entry.accessTime;

      synchronized(session.exportedObjects)
      {
        session.exportedObjects.put(entry.createdTime, entry);
      }

      // Types not sent before carry their interface names
      if(info.type < 0)
      {
        TypeWrapper wrapper = entry.owner;
        wrapper.remoteClass.getInterfaces();
        entry.owner.resolveInterfaces(session.clusterMode);

        info.interfaceNames = new String[entry.owner.interfaces.length];

        for(int i = 0; i < info.interfaceNames.length; i++)
          info.interfaceNames[i] = entry.owner.interfaces[i].getName();
      }


      info.id = entry.createdTime;

      return info;
    } else
    {
      return super.replaceObject(obj);
    }
  }


  static Class stringClass;

  public void writeTypedValue(Class type, Object o)
    throws IOException
  {
    // A void return writes nothing, and the reader must not expect any bytes.
    if(type == void.class) return;
    if(stringClass == null)
      try
      {
        stringClass = Class.forName("java.lang.String");
      } catch(ClassNotFoundException e)
      {
        throw new NoClassDefFoundError(e.getMessage());
      }
    // A String is written as a presence boolean followed by the string. Primitives are unwrapped
    // and written raw, while any other type goes through writeObject and so through replaceObject.
    if(type == stringClass)
    {
      writeBoolean(o != null);
      if(o != null)
       StreamUtils.writeString(this, (String)o);
    } else
    if(type == int.class)
      StreamUtils.writeInt(this, ((Number)o).intValue());
    else
    if(type == float.class)
      writeFloat(((Number)o).floatValue());
    else
    if(type == long.class)
      writeLong(((Number)o).longValue());
    else
    if(type == double.class)
      writeDouble(((Number)o).doubleValue());
    else
    if(type == byte.class)
      writeByte(((Number)o).byteValue());
    else
    if(type == char.class)
      writeChar(((Character)o).charValue());
    else
    if(type == short.class)
      writeShort(((Number)o).shortValue());
    else
    if(type == boolean.class)
      writeBoolean(((Boolean)o).booleanValue());
    else
      writeObject(o);

  }

  public void writeException(Throwable t)
    throws IOException
  {
    // The server-side trace is captured on the exception before it is serialized.
    if(t instanceof OrionRemoteException)
      ((OrionRemoteException)t).captureServerTrace();

    writeObject(t);
  }

}
