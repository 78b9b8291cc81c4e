/*
 * Class loader that defines classes from byte strings registered by name. Names it does not hold
 * are resolved through delegate loaders, then any fallback loaders. defineBytes must run before
 * the class is first requested. Because findClass is reached only after the parent loader fails,
 * bytes registered for a name the parent can load are not used.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.net.URL;
import java.security.SecureClassLoader;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ClassMapLoader
  extends SecureClassLoader
{
  /**
   * Maps a class name to its not-yet-defined bytes. An entry is removed once it is defined.
   */
  private Map             pendingClasses = new HashMap();
  private Set             fallbackLoaders;
  /**
   * Each delegate's classLoader is tried in array order for classes and resources.
   */
  public ClassLoaderHolder []  delegates;

  public ClassMapLoader()
  {
    super();
  }
  
  public ClassMapLoader(ClassLoader parent)
  {
    super(parent);
  }

  public void defineBytes(String name, ByteString b)
  {
    pendingClasses.put(name, b);
  }

  /**
   * The order is the registered bytes, then the delegates, then the fallback loaders. The first
   * loader that finds the name wins.
   */
  protected Class findClass(String name)
    throws ClassNotFoundException
  {
    ByteString data = (ByteString) pendingClasses.get(name);

    if (data != null)
    {
      // Removing the entry before defining means a later request for the same name cannot define
      // it a second time.
      pendingClasses.remove(name);
      return defineClass(name, data.data, data.offset, data.length);
    }

    if (delegates != null)
    {
      for (int i = 0; i < delegates.length; ++i)
      {
        try
        {
          // Class.forName with true also initializes the class in the delegate. Only
          // ClassNotFoundException moves on to the next loader.
          return Class.forName(name, true, delegates[i].classLoader);
        }
        catch (ClassNotFoundException e)
        {
          /* ignore */
        }
      }
    }

    if (fallbackLoaders != null)
    {
      for (Iterator iter = fallbackLoaders.iterator(); iter.hasNext();)
      {
        ClassLoader fallback = (ClassLoader) iter.next();
        try
        {
          return Class.forName(name, true, fallback);
        }
        catch (ClassNotFoundException e)
        {
          /* ignore */
        }
      }
    }
    
    throw new ClassNotFoundException(name);
  }

  /**
   * Collects resources from every delegate into a set, so duplicate URLs appear once and the
   * delegate order is not kept.
   */
  public Enumeration findResources(String n)
    throws IOException
  {
    Set found = new HashSet();
    
    if (delegates != null)
    {
      for (int i = 0; i < delegates.length; ++i)
      {
        Enumeration e = delegates[i].classLoader.getResources(n);
        
        if (e != null)
          while (e.hasMoreElements())
            found.add(e.nextElement());
      }
    }
    
    return Collections.enumeration (found);
  }
  
  /**
   * Returns the first delegate's hit, or null when there are no delegates or none finds the name.
   */
  public URL findResource(String name)
  {
    if (delegates != null)
    {
      for (int i = 0; i < delegates.length; ++i)
      {
        URL url = delegates[i].classLoader.getResource(name);
        
        if (url != null)
          return url;
      }
      
      return null;
    }
    else
      return null;
  }

  public String toString()
  {
    if (delegates == null)
      return "[]";
    return Arrays.asList(delegates).toString();
  }
}
