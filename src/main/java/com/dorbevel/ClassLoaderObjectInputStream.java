/*
 * Deserializing stream that resolves every class and proxy interface through the class loader
 * given at construction rather than the default lookup, so objects whose classes live in that
 * loader can be read.
 */
package com.dorbevel;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Proxy;

public class ClassLoaderObjectInputStream extends ObjectInputStream
{
  private ClassLoader loader;

  protected Class resolveProxyClass(String[] paramArrayOfString)
    throws ClassNotFoundException
  {
    // Each interface name is loaded and initialized through the loader, then a proxy class is
    // built in that same loader.
    Class[] arrayOfClass = new Class[paramArrayOfString.length];

    for (int i = 0; i < arrayOfClass.length; i++)
    {
      arrayOfClass[i] = Class.forName(paramArrayOfString[i], true, getLoader());
    }

    return Proxy.getProxyClass(getLoader(), arrayOfClass);
  }

  public Class resolveClass(ObjectStreamClass paramObjectStreamClass)
    throws IOException, ClassNotFoundException
  {
    return Class.forName(paramObjectStreamClass.getName(), true, getLoader());
  }

  public ClassLoader getLoader()
  {
    return this.loader;
  }

  public ClassLoaderObjectInputStream(InputStream paramInputStream, ClassLoader paramClassLoader)
    throws IOException
  {
    super(paramInputStream);
    this.loader = paramClassLoader;
  }
}
