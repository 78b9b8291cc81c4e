package com.dorbevel;

import com.dorbevel.util.ByteString;

import java.util.Iterator;

/**
 * Defines classes from registered bytes first, then tries each delegate in array order, then the
 * extra loaders.
 */
public class DelegatingClassLoader extends java.security.SecureClassLoader
{
  // cache of class bytes that can be defined locally
  private java.util.Map classBytes = new java.util.HashMap();

  // the dependencies of this ClassLoader
  public ClassLoaderHolder[] delegates = null;

  private java.util.Set extraLoaders = null;

  // called by ClassLoader.loadClass if not found in 'classes'
  protected Class findClass(String clazz) throws ClassNotFoundException {
        // check if we got locally the bytes for this class
        ByteString bytes = (ByteString) classBytes.get(clazz);
        // Bytes are single-use. They are removed before defineClass, so a failed define cannot be
        // retried from the cache.
        if (bytes != null){
            // found: remove so this is only used once!
            classBytes.remove(clazz);
            return defineClass(clazz, bytes.data, bytes.offset, bytes.length);
        }

        // delegate to dependencies
        if (delegates != null)
            for (int i = 0; i < delegates.length; i++)
                try
                {
                    // load and initialize through the delegate
                    return Class.forName(clazz, true, delegates[i].classLoader);
                } catch (ClassNotFoundException cnfe)
                {}

        // try using extra loaders if set
        if (extraLoaders != null){
            Iterator iterator = extraLoaders.iterator();
            ClassLoader loader;
            // The first loader that finds the class wins. A ClassNotFoundException moves on to the
            // next loader.
            while(iterator.hasNext())
                try
                {
                    loader = (ClassLoader) iterator.next();
                    // load and initialize through the extra loader
                    return Class.forName(clazz, true, loader);
                } catch (ClassNotFoundException cnfe)
                {}
        }
    throw new ClassNotFoundException(clazz);
  }

  /**
   * Only delegates are searched. The HashSet drops duplicate URLs and does not keep delegate
   * order.
   */
  public java.util.Enumeration findResources(String res) throws java.io.IOException {
    // will contain all URL's for named resource
    java.util.Set urls = new java.util.HashSet();

    // check dependencies
    if (delegates != null)
        for (int i = 0; i < delegates.length; i++) {
            // there could be multiple resources with the same name
            java.util.Enumeration resources = delegates[i].classLoader.getResources(res);
            if (resources != null)
                while (resources.hasMoreElements())
                    urls.add(resources.nextElement());
        }

    return java.util.Collections.enumeration(urls);
  }

  /**
   * Returns the first delegate's hit, or null when there are no delegates or none has the
   * resource.
   */
  public java.net.URL findResource(String res) {
    if (delegates != null) {
        for (int i = 0; i < delegates.length; i++) {
            java.net.URL url = delegates[i].classLoader.getResource(res);
            // found a URL to _the_ resource
            if (url != null)
                return url;
        }
        // not found in delegates
        return null;
    }
    // no delegates found
    return null;
  }

  public String toString() {
    if (delegates == null)
        return "[]";
    return java.util.Arrays.asList(delegates).toString();
  }

    public DelegatingClassLoader() {
        super();
    }

    public DelegatingClassLoader(ClassLoader parent) {
        super(parent);
    }

    /**
     * A later call for the same name overwrites earlier bytes not yet defined.
     */
    public void addClassBytes(String clazz, ByteString bytes) {
        classBytes.put(clazz, bytes);
    }
}
