/*
 * Resolves web-app resources first through the inherited resource base and then through the
 * server's JNDI naming context, wrapping whatever content it finds in an in-memory URL. The
 * constructor stores the context and keeps typed references to the optional capabilities it
 * implements. getResource prefers a ResourceResolver context, then a FileBackedContext entry
 * lookup, then a plain lookup. evictUnmarked sweeps the inherited cache after markEntries has run.
 */
package com.dorbevel;

import com.dorbevel.io.IOUtils;
import com.dorbevel.util.ByteString;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * JndiResourceLoader abstracts the loading of resources (that are laying
 * in a jndi repository).
 */
public class JndiResourceLoader extends WebAppContext {
  private Context namingContext;
  private FileBackedContext lookupContext;
  private Timestamped binderContext;
  private Sized namingExtension;

  public URL getResource(String name) {
    // Only tried when a resource base is configured; a null result falls through to the naming
    // lookup.
    if (resourceBase != null) {
      URL url = super.getResource(name);
      if (url != null)
        return url;
    }

    // Strip a leading slash
    if (name.startsWith("/"))
      name = name.substring(1);

    /**
     * Check if the naming context is a resource-resolver. If so, then
     * let it deal with this implementation.
     */

    if (namingContext instanceof ResourceResolver) {
      // A resolving context takes over completely, so its result, even null, is returned without
      // trying the lookup below.
      ResourceResolver resolver = (ResourceResolver)namingContext;
      return resolver.resolve(name);
    }

    // On to the default implementation

    try {
      Object value;

      // A file-backed context answers with a direct entry lookup instead of a JNDI lookup.
      if (lookupContext != null)
        value = lookupContext.getEntry(name);
      else
        value = namingContext.lookup(name);

      String baseName = namingContext.getNameInNamespace();
      if (baseName.indexOf(':') >= 0)
        baseName = baseName.replace(':', '_');
      String rest = baseName.replace(File.separatorChar, '/');
      // With the slash already stripped, '/img/a.png' becomes the URL 'module:/img/a.png'.
      String url = "module:/"+name;

      // A ByteString is wrapped in place using its offset and length; any other value is first
      // turned into a byte array.
      if (value instanceof ByteString) {
        ByteString byteString = (ByteString)value;
        return new URL(null,url,new ByteArrayURLStreamHandler(byteString.data,byteString.offset,byteString.length));
      }
      else if (value instanceof byte[]) {
        byte[] data = (byte[])value;
        return new URL(null,url,new ByteArrayURLStreamHandler(data));
      }
      else if (value instanceof InputStream) {
        InputStream is = (InputStream)value;
        byte[] data = IOUtils.getContent(is);
        return new URL(null,url,new ByteArrayURLStreamHandler(data));
      }
      else {
        return new URL(null,url,new ByteArrayURLStreamHandler(IOUtils.toBytes(value)));
      }

    } catch (NamingException ne) {
      // A missing name or unreadable content yields null rather than an exception.
      return null;
    } catch (IOException ioe) {
      return null;
    }
  }

  public boolean isCacheable(String s) {
    boolean cacheable = true;
    return cacheable;
  }


  // ==========================================================================

  public JndiResourceLoader(ServerApplication app,
                            VirtualHost virtual,
                            ServerSettings server,
                            String s,
                            String moduleName,
                            boolean needsWatching)
    throws InstantiationException {
    super(app,virtual,server,s,moduleName,needsWatching);

    this.namingContext = server.getJndiContext();

    if (namingContext instanceof FileBackedContext) {
      FileBackedContext ctx = (FileBackedContext)namingContext;
      this.lookupContext = ctx;
    }

    if (namingContext instanceof Timestamped) {
      this.binderContext = (Timestamped)namingContext;
    }

    if (namingContext instanceof Sized) {
      this.namingExtension = (Sized)namingContext;
    }
  }

  // Drops every cached entry whose mark bit is not set and clears the bit on the rest.
  void evictUnmarked() {
    // Called before the sweep; entries whose value still has its low bit clear afterwards are
    // removed.
    markEntries();
    // Holds the cacheEntries lock for the whole sweep, so its iterator is not disturbed by other
    // code that synchronizes on it.
    synchronized (cacheEntries) {
      for (Iterator i=cacheEntries.values().iterator(); i.hasNext(); )
      {
        ByteHolder holder = (ByteHolder)i.next();

        if ((holder.value & 1) == 0)
          i.remove();

        // Clearing the bit means each survivor must be marked again to outlive the next sweep; for
        // example, value 3 becomes 2.
        holder.value &= ~1;
      }
    }
  }
}
