/*
 * Serializes outgoing RMI data for one RmiConnection. Remote objects are replaced by small
 * descriptors: a CallbackReference for objects that came from the same connection, or an
 * ObjectInfo for newly exported objects. Exported objects are registered in the connection's
 * exportedObjects table so that later calls can find them by id. writeTypedValue writes primitives
 * and strings compactly, in the format that RemoteObjectInputStream.readTypedValue reads.
 */
package com.dorbevel;

import com.dorbevel.io.IOUtils;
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

public class RemoteObjectOutputStream
  extends ObjectOutputStream
{
  protected RmiConnection context;
  public Object namedTarget;
  public String contextName;
  
  public RemoteObjectOutputStream(OutputStream out, RmiConnection context)
    throws IOException
  {
    super(out);
    
    // Without this call, the stream would never invoke replaceObject.
    enableReplaceObject(true);
    this.context = context;
  }
  
  public void writeNamedObject(Object value, String contextName)
    throws IOException
  {
    // namedTarget and contextName only apply during this one writeObject call. The finally block
    // resets them so that later writes produce plain ObjectInfo.
    this.namedTarget = value;
    this.contextName = contextName;
    try
    {
      writeObject(value);
    }
    finally
    {
      this.namedTarget = null;
      this.contextName = null;
    }
  }
  
  protected final Object replaceObject(Object obj)
    throws IOException
  {
    if ((obj instanceof Remote))
    {
      if ((obj instanceof Replaceable)) {
        return ((Replaceable)obj).getReplacement();
      }
      if ((obj instanceof DorbevelRemote))
      {
        RemoteObjectHandler objectRef = ((DorbevelRemote)obj).getRemoteObjectRef();
        // A proxy whose handler belongs to this same connection is sent back as its id. The
        // receiving input stream looks that id up in its exportedObjects.
        if (objectRef.connection == this.context)
        {
          CallbackReference callbackRef = new CallbackReference();
          callbackRef.id = objectRef.lastAccess;
          return callbackRef;
        }
      }
      BindingEntry bd = new BindingEntry();
      bd.value = obj;
      synchronized (this.context.server)
      {
        // The id comes from a server-wide counter incremented under the server lock, so ids are
        // unique across connections of that server.
        bd.lastAccess = (this.context.server.accessCounter++);
      }
      // The random bits become the entry's expires value and the info checksum, so both sides hold
      // the same value.
      bd.expires = Double.doubleToLongBits(Math.random());
      
      // A negative id means this class has not been sent on the connection yet. It is registered
      // now, and the negative value is still copied into info.type below.
      int type = this.context.getSentTypeId(obj.getClass());
      if (type < 0) {
        bd.descriptor = this.context.addSentType(obj.getClass());
      } else {
        bd.descriptor = this.context.sentTypes[type];
      }
      ObjectInfo info = null;
      if (bd.descriptor.remoteHandler != null)
      {
        info = bd.descriptor.remoteHandler.createObjectInfo(obj, bd.descriptor);
      }
      else if ((obj == this.namedTarget) && (this.contextName != null))
      {
        info = new NamedObjectInfo();
        ((NamedObjectInfo)info).contextName = this.contextName;
      }
      else
      {
        info = new ObjectInfo();
      }
      // Because info.type keeps the negative value for a first send, the interface names are
      // filled in below, and the receiver registers them in its addInterfaceType branch.
      info.type = type;
      info.checksum = bd.expires;
      synchronized (this.context.exportedObjects)
      {
        // The entry must be registered before the info leaves the stream, so that a callback
        // referring to this id can be resolved.
        this.context.exportedObjects.put(bd.lastAccess, bd);
      }
      if (info.type < 0)
      {
        bd.descriptor.remoteClass.getInterfaces();
        bd.descriptor.collectRemoteInterfaces(this.context.trusted);
        info.interfaceNames = new String[bd.descriptor.parameterTypes.length];
        for (int i = 0; i < info.interfaceNames.length; i++) {
          info.interfaceNames[i] = bd.descriptor.parameterTypes[i].getName();
        }
      }
      info.id = bd.lastAccess;
      
      return info;
    }
    return super.replaceObject(obj);
  }
  
  static Class stringArrayClass = null;
  
  public void writeTypedValue(Class type, Object value)
    throws IOException
  {
    if (type == Void.TYPE) {
      return;
    }
    // The cached class is String, because classForName with false returns the component type. A
    // null value is then marked by a false flag and no string is written.
    Class stringArrayClass = RemoteObjectOutputStream.stringArrayClass;
    if (stringArrayClass == null) {
      RemoteObjectOutputStream.stringArrayClass = (stringArrayClass = classForName("[Ljava.lang.String;", false));
    }
    if (type == stringArrayClass)
    {
      boolean isarray = false;
      if (value != null) {
        isarray = true;
      }
      writeBoolean(isarray);
      if (value != null) {
        IOUtils.writeString(this, (String)value);
      }
    }
    else if (type == Integer.TYPE)
    {
      // Ints are written as variable-length values. Passing a null value for any primitive type
      // throws NullPointerException here.
      IOUtils.writeVarInt(this, ((Number)value).intValue());
    }
    else if (type == Float.TYPE)
    {
      writeFloat(((Number)value).floatValue());
    }
    else if (type == Long.TYPE)
    {
      writeLong(((Number)value).longValue());
    }
    else if (type == Double.TYPE)
    {
      writeDouble(((Number)value).doubleValue());
    }
    else if (type == Byte.TYPE)
    {
      writeByte(((Number)value).byteValue());
    }
    else if (type == Character.TYPE)
    {
      writeChar(((Character)value).charValue());
    }
    else if (type == Short.TYPE)
    {
      writeShort(((Number)value).shortValue());
    }
    else if (type == Boolean.TYPE)
    {
      writeBoolean(((Boolean)value).booleanValue());
    }
    else
    {
      writeObject(value);
    }
  }
  
  public void writeException(Throwable ex)
    throws IOException
  {
    // Remote exceptions capture their stack traces before being serialized.
    if ((ex instanceof OrionRemoteException)) {
      ((OrionRemoteException)ex).captureStackTraces();
    }
    writeObject(ex);
  }
  
  static Class classForName(String name, boolean primitiveArray)
  {
    try
    {
      Class parameterType = Class.forName(name);
      
      return primitiveArray ? parameterType : parameterType.getComponentType();
    }
    catch (ClassNotFoundException e)
    {
      String msg = e.getMessage();
      throw new NoClassDefFoundError(msg);
    }
  }
}
