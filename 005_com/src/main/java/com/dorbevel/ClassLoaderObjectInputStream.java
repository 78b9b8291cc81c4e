package com.dorbevel;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Proxy;

/**
 * Deserializes using classes from the given loader instead of the loader ObjectInputStream would
 * choose by default.
 */
public class ClassLoaderObjectInputStream extends ObjectInputStream
{
	private ClassLoader loader;

	public ClassLoaderObjectInputStream(InputStream in, ClassLoader loader) throws IOException
	{
            super(in);
            this.loader = loader;
	}
  
    /**
     * Resolves the proxy interfaces and the proxy class
     * through the configured class loader.
     *
     * @param ifnames names of the proxy interfaces
     * @exception ClassNotFoundException
     * @return Class
     */
    protected Class resolveProxyClass (String[] ifnames)
      throws ClassNotFoundException
    {

          Class[] clazzes = new Class[ifnames.length];

          for (int i=0;i<clazzes.length;++i) {
            // initialize is true, so the static initializers of each named interface run while the
            // stream is being read.
            clazzes[i] = Class.forName (ifnames[i], true, getClassLoader ());
          }

          // Every interface must be visible from the loader, otherwise Proxy.getProxyClass throws
          // IllegalArgumentException.
          return Proxy.getProxyClass (getClassLoader (), clazzes);
    }

    public Class resolveClass (ObjectStreamClass osc)
      throws IOException, ClassNotFoundException
    {
          // A null loader makes Class.forName use the bootstrap loader.
          return Class.forName(osc.getName(), true, getClassLoader());
    }

    public ClassLoader getClassLoader()
    {
        return this.loader;
    }

}
