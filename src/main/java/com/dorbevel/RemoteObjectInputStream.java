/*
 * Deserializes incoming RMI data bound to one RmiConnection. resolveObject turns ObjectInfo
 * descriptors into local remote proxies and CallbackReference ids back into this side's exported
 * objects. readTypedValue reads values in the encoding written by
 * RemoteObjectOutputStream.writeTypedValue. Class resolution uses the connection's class loader
 * and falls back to its RMI class loader.
 */
package com.dorbevel;

import com.dorbevel.io.IOUtils;
import com.dorbevel.server.rmi.CallbackReference;
import com.dorbevel.server.rmi.ObjectInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamClass;

public class RemoteObjectInputStream
  extends EjbObjectInputStream
{
  protected RmiConnection context;
  
  public RemoteObjectInputStream(InputStream in, RmiConnection context)
    throws IOException
  {
    // A null loader is passed because classes are resolved through getLoader, which consults the
    // connection each time.
    super(in, (ClassLoader)null);
    
    this.context = context;
    // Without this call, the stream would never invoke resolveObject.
    enableResolveObject(true);
  }
  
  public Object resolveObject(Object obj)
    throws IOException
  {
    if (!(obj instanceof ObjectInfo)) {
      if ((obj instanceof CallbackReference))
      {
        // exportedObjects is shared with the output stream, which adds entries under the same
        // lock. An unknown id resolves to null instead of failing.
        synchronized (this.context.exportedObjects)
        {
          BindingEntry bd = 
            (BindingEntry)this.context.exportedObjects.get(((CallbackReference)obj).id);
          if (bd != null) {
            return bd.value;
          }
          return null;
        }
      }
      // Only trusted connections get the superclass's resolution; other objects pass through
      // unchanged.
      if (this.context.trusted) {
        return super.resolveObject(obj);
      }
      return obj;
    }
    ObjectInfo info = (ObjectInfo)obj;
    try
    {
      // A negative type marks the first use of this interface set on the connection. The names
      // sent with it are registered, and the returned index is stored on the info.
      if (info.type < 0) {
        info.type = this.context.addInterfaceType(info.interfaceNames, info);
      }
      // Each proxy created counts as one reference on the connection.
      this.context.refCount += 1;
      return this.context.createRemoteObject(info).value;
    }
    catch (ClassNotFoundException e)
    {
      throw new IOException("Class Not Found: " + e.getMessage());
    }
  }
  
  public ClassLoader getLoader()
  {
    if (this.context.classLoader != null) {
      return this.context.classLoader;
    }
    return this.context.currentContext.getClassLoader();
  }
  
  static Class stringArrayClass = null;
  
  public Object readTypedValue(Class type)
    throws IOException, ClassNotFoundException
  {
    if (type == Void.TYPE) {
      return null;
    }
    // The class is looked up lazily and cached in the static field. With primitiveArray false,
    // classForName returns the component type, so the cached class is String.
    Class stringArrayClass = RemoteObjectInputStream.stringArrayClass;
    if (stringArrayClass == null) {
      RemoteObjectInputStream.stringArrayClass = (stringArrayClass = classForName("[Ljava.lang.String;", false));
    }
    if (type == stringArrayClass)
    {
      // A leading boolean tells whether a string follows, which lets null be sent without writing
      // an object.
      boolean isarray = readBoolean();
      if (isarray) {
        return IOUtils.readString(this);
      }
      return null;
    }
    else if (type == Integer.TYPE)
    {
      // Ints use a variable-length encoding, while the other primitives use the fixed-size
      // DataInput forms. The order of these checks must match writeTypedValue.
      return new Integer(IOUtils.readVarInt(this));
    }
    if (type == Float.TYPE) {
      return new Float(readFloat());
    }
    if (type == Long.TYPE) {
      return new Long(readLong());
    }
    if (type == Double.TYPE) {
      return new Double(readDouble());
    }
    if (type == Byte.TYPE) {
      return new Byte(readByte());
    }
    if (type == Character.TYPE) {
      return new Character(readChar());
    }
    if (type == Short.TYPE) {
      return new Short(readShort());
    }
    if (type == Boolean.TYPE) {
      return readBoolean() ? Boolean.TRUE : Boolean.FALSE;
    }
    return readObject();
  }
  


  public Class resolveClass(ObjectStreamClass aClass)
    throws IOException, ClassNotFoundException
  {
    try
    {
      return Class.forName(aClass.getName(), true, getLoader());
    }
    catch (ClassNotFoundException e)
    {
      // If the loader is already a RemoteClassLoader, the failure is rethrown; otherwise the
      // lookup is retried once through the connection's RMI class loader.
      ClassLoader loader = getLoader();
      
      if ((loader instanceof RemoteClassLoader)) {
        throw e;
      }
      loader = this.context.getRmiClassLoader(loader);
      
      return Class.forName(aClass.getName(), true, loader);
    }
  }
  
  static Class classForName(String name, boolean primitiveArray)
  {
    try
    {
      Class parameterType = Class.forName(name);
      
      // For example, "[Ljava.lang.String;" yields String[] when primitiveArray is true and String
      // when it is false.
      return primitiveArray ? parameterType : parameterType.getComponentType();
    }
    catch (ClassNotFoundException e)
    {
      String msg = e.getMessage();
      // A missing class is reported as an Error, so callers do not have to declare
      // ClassNotFoundException.
      throw new NoClassDefFoundError(msg);
    }
  }
}
