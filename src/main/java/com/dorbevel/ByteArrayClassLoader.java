package com.dorbevel;

import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A class loader that makes available the specified class from the specified
 * byte array. Internally, there's a list of parent class loaders from which
 * other classes can be loaded if required
 *
 */
public class ByteArrayClassLoader
  extends ClassLoader
{
  private ProtectionDomain protectionDomain;
  private String className;
  private byte[] classBytes;
  private Set parentLoaders;

  public Class findClass( String name )
    throws ClassNotFoundException
  {
    // Only the one named class is defined from classBytes. Every other name goes to the extra
    // loaders.
    if (name.equals(className))
    {
      // Without a domain, defineClass assigns the default protection domain.
      if (protectionDomain != null)
      {
        return defineClass
          (
            name,
            classBytes, 0, classBytes.length,
            protectionDomain
          );
      }
      else
      {
        return defineClass
          (
            name,
            classBytes, 0, classBytes.length
          );
      }
    }

    if (parentLoaders != null)
    {
      // Loaders are tried in HashSet order, not in the order they were added. The first loader
      // that finds the name wins, and the class is initialized.
      synchronized (parentLoaders)
      {
        Iterator iterator = parentLoaders.iterator();

        while (iterator.hasNext())
        {
          try
          {
            return Class.forName(name, true, (ClassLoader) iterator.next());
          }
          catch (ClassNotFoundException e)
          {
            // Try the next
          }
        }
      }
    }

    throw new ClassNotFoundException(name);
  }

  /**
   * Adds a loader that is asked for every class other than the one class
   * passed in in the constructor.
   */
  public void addParentLoader( ClassLoader loader )
  {
    if (parentLoaders == null)
    {
      parentLoaders = new HashSet();
    }

    parentLoaders.add(loader);
  }

  /**
   * parent is the standard delegation parent that loadClass asks first. Loaders added through
   * addParentLoader are only a fallback after it.
   */
  public ByteArrayClassLoader
    (
      String className,
      byte[] byteArray,
      ClassLoader parent,
      ProtectionDomain protectionDomain
    )
  {
    super(parent);

    this.className = className;
    this.classBytes = byteArray;
    this.protectionDomain = protectionDomain;
  }
}
