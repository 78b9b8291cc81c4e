/*
 * Loads classes from byte code registered through addClassData, defining each one the first time
 * it is asked for, and otherwise resolves names through the loaders in sources and then those in
 * parentLoaders. Under the usual SecureClassLoader delegation, findClass runs only after the
 * parent loader has failed. Resources are looked up only in the sources loaders. proxyKeys only
 * holds references, so that those keys stay reachable while this loader is.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

public class ApplicationClassLoader extends java.security.SecureClassLoader
{
  /**
   * Class name to the ByteString holding its not yet defined byte code; an entry is removed once
   * its class has been defined.
   */
  private java.util.Map pendingClasses;
  private java.util.Set parentLoaders;
  public ClassLoaderHolder[] sources;
  /**
   * The proxy cache keys of the classes defined here, so they live as long as this loader.
   */
  public java.util.List proxyKeys = new java.util.ArrayList();

  public void addClassData(String className, ByteString byteCode)
  {
    // A second call for the same name before the class is requested replaces the earlier bytes.
    this.pendingClasses.put(className, byteCode);
  }

  protected Class findClass(String name)
    throws ClassNotFoundException
  {
    ByteString byteCode = (ByteString)this.pendingClasses.get(name);

    if (byteCode != null) {
      // The entry is removed before defineClass, so a later request for the same name falls
      // through to the other lookups instead of defining the class a second time; if defineClass
      // throws, the bytes are already gone.
      this.pendingClasses.remove(name);
      return defineClass(name, byteCode.data, byteCode.offset, byteCode.length);
    }

    if (this.sources != null) {
      for (int i = 0; i < this.sources.length; i++) {
        try {
          // The order of the sources array is the search order: the first loader that resolves the
          // name wins, and a ClassNotFoundException just moves on to the next one.
          return Class.forName(name, true, this.sources[i].loader);
        }
        catch (ClassNotFoundException e)
        {
        }
      }

    }

    if (this.parentLoaders != null) {
      // Tried only after every source has failed; the order is whatever the Set's iterator gives.
      java.util.Iterator i = this.parentLoaders.iterator();

      while (i.hasNext()) {
        try {
          return Class.forName(name, true, (ClassLoader)i.next());
        }
        catch (ClassNotFoundException e)
        {
        }
      }
    }

    throw new ClassNotFoundException(name);
  }

  public ApplicationClassLoader()
  {
    initPendingClasses();
  }

  public java.util.Enumeration findResources(String name)
    throws java.io.IOException
  {
    // The HashSet drops URLs that several sources report, but it does not keep the sources' order.
    java.util.Set resources = new java.util.HashSet();
    if (this.sources != null) {
      for (int i = 0; i < this.sources.length; i++) {
        java.util.Enumeration e = this.sources[i].loader.getResources(name);
        if (e != null) {
          while (e.hasMoreElements()) {
            resources.add(e.nextElement());
          }
        }
      }
    }
    return java.util.Collections.enumeration(resources);
  }

  public java.net.URL findResource(String name)
  {
    if (this.sources != null)
    {
      for (int i = 0; i < this.sources.length; i++)
      {
        java.net.URL resource = this.sources[i].loader.getResource(name);
        if (resource != null) {
          return resource;
        }
      }
      return null;
    }
    return null;
  }

  public String toString()
  {
    // Prints "null" when no sources have been set.
    return java.util.Arrays.toString(this.sources);
  }

  public ApplicationClassLoader(ClassLoader parent) {
    super(parent);
    initPendingClasses();
  }

  /**
   * Both constructors call this, so the map exists before addClassData can be used.
   */
  private final void initPendingClasses() {
    this.pendingClasses = new java.util.HashMap();
  }
}
