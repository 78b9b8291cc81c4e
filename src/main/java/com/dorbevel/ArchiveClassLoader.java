/*
 * Loads classes and resources from an ordered array of naming contexts, each wrapped in a
 * ContextEntry that carries its protection domain and code source. addContext appends entries and
 * follows each entry's manifest Class-Path into further contexts. findClass searches the entries
 * in order, then the child loaders, then the extra parents list. pendingClassName and
 * loadingThread are shared re-entry guards while delegating, and flushCaches reuses
 * pendingClassName as a marker so a walk over parent, parents and children visits each loader
 * once. Subclasses can hook checkClassBytes, transformClassBytes, shouldReloadClass and
 * retryClassLookup.
 */
package com.dorbevel;

import com.dorbevel.io.IOUtils;
import com.dorbevel.naming.archive.MemoryArchiveContext;
import com.dorbevel.util.ByteString;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.SecureClassLoader;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Attributes;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public class ArchiveClassLoader extends SecureClassLoader
{
  /**
   * Marker stored in pendingClassName during flushCaches; it is compared by reference, so it
   * cannot collide with a real class name that is equal as a string.
   */
  protected static final String MESSAGE_FLUSH = "<flush>";

  /**
   * Search order for classes and resources; null until the first context is added, and replaced by
   * a longer copy on each later add.
   */
  protected ContextEntry[] entries;
  /**
   * Default protection domain, used by addContext when the caller passes a null domain.
   */
  protected ProtectionDomain domain;
  protected Object lock;
  /**
   * Set while this loader delegates to the parents list; findClass on this loader fails fast while
   * it is set, and other ArchiveClassLoaders skip a loader whose value equals their current
   * thread.
   */
  protected Thread loadingThread;
  /**
   * Elements are cast to ClassLoader in findClass but to ArchiveClassLoader in containsContext and
   * flushCaches, so in practice the list holds ArchiveClassLoaders.
   */
  protected List parents;
  /**
   * Name currently being delegated to other loaders, so a call back into findClass for the same
   * name throws instead of recursing; it holds MESSAGE_FLUSH during flushCaches.
   */
  protected String pendingClassName;
  /**
   * ArchiveClassLoaders searched before the parents list, and also consulted by hasSharedContext,
   * flushCaches and appendClassPath.
   */
  protected List children;
  /**
   * Recursion guard for containsContext, which can re-enter this loader through the parent chain.
   */
  protected Context lastContext;
  protected CodeSource codeSource;
  /**
   * When positive, toString prints this time and startTrace to standard output.
   */
  protected long startTime;
  protected Throwable startTrace;

  /**
   * Uses the loader's default codeSource field; if that is null, the code source is derived from
   * the context's URL.
   */
  public void addContext(Context ctx, Context type, ProtectionDomain domain)
  {
    addContext(ctx, type, domain, codeSource);
  }

  public void addContext(Context ctx, Context type, ProtectionDomain domain, CodeSource codeSource)
  {
    ContextEntry ctxEntry = new ContextEntry();
    ctxEntry.context = ctx;
    ctxEntry.rootContext = type;
    // A null domain falls back to the loader-wide domain, which may itself be null.
    if (domain == null)
    {
      ctxEntry.protectionDomain = this.domain;
    } else
    {
      ctxEntry.protectionDomain = domain;
    }
    try
    {
      // An explicit code source wins over the context URL; an IOException while building the URL
      // leaves codeSource null, which findClass later tries to resolve again.
      if (codeSource != null) // Use the supplied code source
      {
        ctxEntry.codeSource = codeSource;
      } else
      {
        URL url = ContextUtils.toUrl(ctx, false);
        if (url != null)
          ctxEntry.codeSource = new CodeSource(url, (Certificate[]) null);
      }
    } catch (IOException e)
    {
    }
    // The first context is stored without a duplicate check.
    if (entries == null)
    {
      entries = new ContextEntry[1];
      entries[0] = ctxEntry;
    } else
    {
      // Later contexts are skipped if this loader, its children, its parents' children or an
      // ArchiveClassLoader parent chain already holds an equal context; manifest Class-Path
      // processing is skipped too.
      if (containsContext(null, ctx))
        return;

      // A new array is built rather than modifying the old one, so code still holding the old
      // array sees a consistent snapshot.
      ContextEntry n[] = new ContextEntry[entries.length + 1];
      System.arraycopy(entries, 0, n, 0, entries.length);
      n[n.length - 1] = ctxEntry;
      entries = n;
    }
    // Runs after the entry is in the array, so contexts named by its Class-Path are appended after
    // it and a self-reference is treated as a duplicate.
    addManifestClassPath(ctxEntry);
  }

  /**
   * Re-reads every entry's manifest; contexts already present are filtered out in
   * addClassPathEntry.
   */
  protected void addAllManifestClassPaths()
  {
    if (entries != null)
    {
      for (int i = 0; i < entries.length; i++)
        addManifestClassPath(entries[i]);

    }
  }

  protected void addManifestClassPath(ContextEntry entry)
  {
    try
    {
      String classPath = entry.getManifestAttribute(Attributes.Name.CLASS_PATH);
      if (classPath != null)
      {
        // Delimiters are comma, space, semicolon and colon, so "lib/a.jar lib/b.jar" yields two
        // names. Manifest read failures are ignored and leave the entry as is.
        String elements[] = StringUtils.tokenize(classPath, ", ;:");
        for (int i = 0; i < elements.length; i++)
          addClassPathEntry(entry.context, elements[i], entry.protectionDomain);

      }
    } catch (NamingException n)
    {
    } catch (IOException e)
    {
    }
  }

  protected void addClassPathEntry(Context parent, String name, ProtectionDomain prot)
  {
    // Only a ContextResolver can turn a relative Class-Path name into a context; other parents add
    // nothing, and resolution failures are ignored.
    if (parent instanceof ContextResolver)
      try
      {
        Context c = ((ContextResolver)parent).resolveContext(name);
        if (!containsContext(this, c))
          addContext(c, null, prot);
      } catch (NamingException n)
      {
      }
  }

  protected Class findClass(String name)
          throws ClassNotFoundException
  {
    Class result = null;
    // Re-entrant lookup of the name this loader is already delegating, which would otherwise loop
    // through child or parent loaders.
    if (pendingClassName != null && pendingClassName.equals(name))
      throw new ClassNotFoundException(name);
    if (loadingThread != null)
      throw new ClassNotFoundException(name);
    if (entries != null)
    {
      synchronized (entries)
      {
        // Maps a binary name to an archive path, e.g. "com.x.Foo" becomes "com/x/Foo.class".
        String fileName = name.replace('.', '/').concat(".class");
        for (int i = 0; i < entries.length; i++)
        {
          // This local shadows the field; this.entries[i] at the reload check refers to the same
          // element.
          ContextEntry entries = this.entries[i];
          try
          {
            Object classData = null;
            // Memory archives are read directly; any Throwable, including a missing entry, leaves
            // classData null and moves on to the next entry.
            if (entries.context instanceof MemoryArchiveContext)
            {
              try
              {
                MemoryArchiveContext macontext = (MemoryArchiveContext)entries.context;
                classData = macontext.getArchive().readEntry(fileName).toByteArray();
              } catch (Throwable ignored)
              {
              }
            } else
            {
              try
              {
                classData = entries.context.lookup(fileName);
              } catch (NameNotFoundException ignored)
              {
              } catch (Throwable ignored)
              {
                // classData is always null here because lookup threw. Failures other than not-found are
                // retried with this loader's own privileges.
                if (classData == null)
                {
                  // Retry the lookup with the loader's own privileges
                  classData = AccessController.doPrivileged(new ContextLookupAction(entries.context, fileName));
                }
              }
            }

            // Subclass hook: a found class can be fetched again with the loader's own privileges.
            if (classData != null && shouldReloadClass(this.entries[i], name))
            {
              classData = AccessController.doPrivileged(new ContextLookupAction(entries.context, fileName));
            }

            // Defining uses the entry's protection domain if set, else its code source, else the
            // loader's default domain.
            if (classData instanceof byte[])
            {
              byte b[] = (byte[])classData;
              if (entries.protectionDomain == null && entries.codeSource == null)
              {
                // The code source is derived from the context URL at most once per entry;
                // codeSourceResolved records that the attempt was made even if it found no URL.
                if (!entries.codeSourceResolved)
                {
                  URL url = ContextUtils.toUrl(entries.context, false);
                  if (url != null)
                    entries.codeSource = new CodeSource(url, (Certificate[]) null);
                  entries.codeSourceResolved = true;
                }
                if (entries.codeSource == null)
                {
                  checkClassBytes(name, b, 0, b.length);
                  byte b1[] = transformClassBytes(name, b, 0, b.length);
                  return defineClass(name, b1, 0, b1.length);
                }
              }
              if (entries.protectionDomain != null)
              {
                checkClassBytes(name, b, 0, b.length);
                byte b1[] = transformClassBytes(name, b, 0, b.length);
                return defineClass(name, b1, 0, b1.length, entries.protectionDomain);
              } else
              {
                checkClassBytes(name, b, 0, b.length);
                byte b1[] = transformClassBytes(name, b, 0, b.length);
                return defineClass(name, b1, 0, b1.length, entries.codeSource);
              }
            }
            // Same precedence as the byte[] case, but without the one-time code source resolution;
            // if the transform returns a new array it is rewrapped instead of reusing the old
            // offset and length.
            if (classData instanceof ByteString)
            {
              ByteString bs = (ByteString)classData;
              if (entries.protectionDomain == null && entries.codeSource == null)
              {
                checkClassBytes(name, bs.data, bs.offset, bs.length);
                byte b1[] = transformClassBytes(name, bs.data, bs.offset, bs.length);
                if (b1 != bs.data)
                  bs = new ByteString(b1);
                return defineClass(name, bs.data, bs.offset, bs.length);
              }
              if (entries.protectionDomain != null)
              {
                checkClassBytes(name, bs.data, bs.offset, bs.length);
                byte b1[] = transformClassBytes(name, bs.data, bs.offset, bs.length);
                if (b1 != bs.data)
                  bs = new ByteString(b1);
                return defineClass(name, bs.data, bs.offset, bs.length, entries.protectionDomain);
              } else
              {
                checkClassBytes(name, bs.data, bs.offset, bs.length);
                byte b1[] = transformClassBytes(name, bs.data, bs.offset, bs.length);
                if (b1 != bs.data)
                  bs = new ByteString(b1);
                return defineClass(name, bs.data, bs.offset, bs.length, entries.codeSource);
              }
            }
            // Stream content is always defined with the default domain, ignoring the entry's
            // domain and code source.
            if (classData instanceof InputStream)
            {
              byte b[] = IOUtils.getContent((InputStream)classData);
              checkClassBytes(name, b, 0, b.length);
              byte b1[] = transformClassBytes(name, b, 0, b.length);
              return defineClass(name, b1, 0, b1.length);
            }
          } catch (IOException iOException)
          {
          }
          // Subclass hook; decrementing i makes the loop search the same entry again.
          if (retryClassLookup(entries, name))
            i--;
        }

      }
      // Set before delegating so a child or parent that calls back into this loader for the same
      // name hits the check at the top and throws.
      pendingClassName = name;
      try
      {
        // Class.forName with initialize true also runs the class's static initialisers;
        // ClassNotFoundException and LinkageError are swallowed so the next loader is tried.
        if (children != null)
          for (int i = 0; i < children.size(); i++)
            try
            {
              result = Class.forName(name, true, (ClassLoader)children.get(i));
              if (result != null)
                return result;
            } catch (ClassNotFoundException e)
            {
            } catch (LinkageError e)
            {
            }
        if (parents != null)
          try
          {
            // Marks this thread as delegating so other ArchiveClassLoaders in a cycle skip
            // back-calls into this loader.
            Thread t = Thread.currentThread();
            loadingThread = t;
            for (int i = 0; i < parents.size(); i++)
            {
              ClassLoader cl = (ClassLoader)parents.get(i);
              // Skips this loader itself and any ArchiveClassLoader that is already delegating on
              // the same thread, which breaks cycles between loaders.
              if (cl != this)
                if (!(cl instanceof ArchiveClassLoader) || ((ArchiveClassLoader)cl).loadingThread != t)
                  try
                  {
                    result = Class.forName(name, true, cl);
                    if (result != null)
                      return result;
                  } catch (ClassNotFoundException _e)
                  {
                  } catch (LinkageError _e)
                  {
                  }
            }

          } finally
          {
            // Cleared in finally so a successful return also releases the guard.
            loadingThread = null;
          }
      } finally
      {
        // The name is cleared when the search ends, found or not.
        pendingClassName = null;
      }
    }
    // Also reached when there are no entries: in that case neither the children nor the parents
    // list are consulted.
    throw new ClassNotFoundException(name);
  }

  /**
   * Strips a leading slash, then returns the first match. A ResourceLocator supplies its own URL;
   * for other contexts the looked-up object is served through an in-memory URL. A byte[] is used
   * as is, an InputStream is read fully, and any other object is serialized. Lookup and IO
   * failures skip the entry, and super is used only if nothing matches.
   */
  protected URL findResource(String name)
  {
    if (name.startsWith("/"))
      name = name.substring(1);
    if (entries != null)
    {
      for (int i = 0; i < entries.length; i++)
      {
        if (!(entries[i].context instanceof ResourceLocator))
        {
          try
          {
            Object resource = entries[i].context.lookup(name);
            String url;
            try
            {
              // The URL text takes the form "classloader:/" followed by the resource name; the
              // fallback name is used only if building that string throws.
              url = (new StringBuffer("classloader:/")).append(name).toString();
            } catch (Throwable throwable)
            {
              url = "classloader:/unnamed";
            }
            if (resource instanceof byte[])
            {
              byte b[] = (byte[])resource;
              return new URL(null, url, new ByteArrayUrlStreamHandler(b));
            }
            if (resource instanceof InputStream)
            {
              byte b[] = IOUtils.getContent((InputStream)resource);
              return new URL(null, url, new ByteArrayUrlStreamHandler(b));
            }
            return new URL(null, url, new ByteArrayUrlStreamHandler(IOUtils.serializeObject(resource)));
          } catch (NamingException n)
          {
          } catch (IOException ioe)
          {
          }
        } else
        {
          URL url = ((ResourceLocator)entries[i].context).getResource(name);
          if (url != null)
            return url;
        }
      }

    }
    return super.findResource(name);
  }

  protected Enumeration findResources(String name)
          throws IOException
  {
    if (name.startsWith("/"))
      name = name.substring(1);
    java.util.List result = null;
    if (entries != null)
    {
      for (int i = 0; i < entries.length; i++)
      {
        if (entries[i].context instanceof ResourceLocator)
        {
          URL url = ((ResourceLocator)entries[i].context).getResource(name);
          if (url != null)
          {
            if (result == null)
              result = new java.util.ArrayList();
            result.add(url);
          }
        } else
        {
          try
          {
            Object resource = entries[i].context.lookup(name);
            if (resource instanceof byte[])
            {
              byte b[] = (byte[])resource;
              if (result == null)
                result = new java.util.ArrayList();
              URL url = new URL(null,
                      (new StringBuffer()).append("jndi://")
                              .append(entries[i].context.getNameInNamespace().replace(File.separatorChar, '/')).append('/')
                              .append(name).toString(),
                      new ByteArrayUrlStreamHandler(b));
              result.add(url);
            } else if (resource instanceof InputStream)
            {
              byte b[] = IOUtils.getContent((InputStream)resource);
              if (result == null)
                result = new java.util.ArrayList();
              URL url = new URL(null,
                      (new StringBuffer()).append("jndi://")
                              .append(entries[i].context.getNameInNamespace().replace(File.separatorChar, '/')).append('/')
                              .append(name).toString(),
                      new ByteArrayUrlStreamHandler(b));
              result.add(url);
            } else
            {
              if (result == null)
                result = new java.util.ArrayList();
              URL url = new URL(null,
                      (new StringBuffer()).append("jndi://")
                              .append(entries[i].context.getNameInNamespace().replace(File.separatorChar, '/')).append('/')
                              .append(name).toString(),
                      new ByteArrayUrlStreamHandler(IOUtils.serializeObject(resource)));
              result.add(url);
            }
          } catch (NamingException n)
          {
          } catch (IOException ioe)
          {
          }
        }
      }
      if (result != null)
        return Collections.enumeration(result);
    }
    return super.findResources(name);
  }

  public String toString()
  {
    // Side effect: printing to standard output on every toString call once startTime is set.
    if (startTime > 0L)
    {
      System.out.println((new StringBuffer("Started at: ")).append(new Date(startTime)).toString());
      System.out.println("At:");
      startTrace.printStackTrace(System.out);
    }
    if (entries != null)
      return (new StringBuffer("[ClassLoader: ")).append(Arrays.asList(entries)).append(']').toString();
    else
      return "[ClassLoader: <null>]";
  }

  /**
   * True when any child loader, which must be an ArchiveClassLoader, holds a context equal to ctx.
   */
  public boolean hasSharedContext(Context ctx)
  {
    // Checks only the direct children's entries, not this loader's own entries and not
    // grandchildren.
    if (children == null)
      return false;
    for (int i = 0; i < children.size(); i++)
    {
      ArchiveClassLoader acl = (ArchiveClassLoader)children.get(i);
      if (acl.entries == null)
        continue;
      for (int q = 0; q < acl.entries.length; q++)
      {
        if (acl.entries[q].context.equals(ctx))
          return true;
      }

    }

    return false;
  }

  /**
   * cl is the loader that called in, so the parent-chain step does not bounce back to it. The
   * search covers own entries, children, the children of each loader in parents, and then the
   * parent chain.
   */
  public boolean containsContext(ClassLoader cl, Context ctx)
  {
    if (entries != null)
    {
      for (int i = 0; i < entries.length; i++)
        if (entries[i].context.equals(ctx))
          return true;

    }
    // The same context is already being checked further up this loader's stack, so this nested
    // call reports false instead of recursing again.
    if (ctx == lastContext)
      return false;
    if (hasSharedContext(ctx))
      return true;
    // lastContext is reset to null on every later return path, so the guard lasts only for this
    // call.
    lastContext = ctx;
    if (parents != null)
    {
      for (int i = 0; i < parents.size(); i++)
      {
        if (((ArchiveClassLoader)parents.get(i)).hasSharedContext(ctx))
        {
          lastContext = null;
          return true;
        }
      }

    }
    if (getParent() != cl && getParent() instanceof ArchiveClassLoader && ((ArchiveClassLoader)getParent()).containsContext(this, ctx))
    {
      lastContext = null;
      return true;
    } else
    {
      lastContext = null;
      return false;
    }
  }

  /**
   * Only ArchiveContext entries are affected; the flag is passed to setBurstMode unchanged.
   */
  public void setCachingEnabled(boolean burst)
          throws NamingException
  {
    if (entries != null)
    {
      for (int i = 0; i < entries.length; i++)
        if (entries[i].context instanceof ArchiveContext)
          ((ArchiveContext)entries[i].context).setBurstMode(burst);

    }
  }

  /**
   * The marker is set before recursing into the parent, the parents list and the children, so each
   * loader flushes once per pass. The previous value is put back when the pass ends.
   */
  public void flushCaches()
  {
    // Already flushing in this pass, reached again through a cycle of parent, parents or children.
    if (pendingClassName == MESSAGE_FLUSH)
      return;
    String previousPending = pendingClassName;
    pendingClassName = MESSAGE_FLUSH;
    if (entries != null)
    {
      for (int i = 0; i < entries.length; i++)
      {
        // Only memory archives hold state to drop here; other context types are left alone.
        if (entries[i].context instanceof MemoryArchiveContext)
          ((MemoryArchiveContext)entries[i].context).unloadArchive();
      }

    }
    if (getParent() instanceof ArchiveClassLoader)
      ((ArchiveClassLoader)getParent()).flushCaches();
    if (parents != null)
    {
      for (int i = 0; i < parents.size(); i++)
        ((ArchiveClassLoader)parents.get(i)).flushCaches();

    }
    if (children != null)
    {
      for (int i = 0; i < children.size(); i++)
        ((ArchiveClassLoader)children.get(i)).flushCaches();

    }
    // Restoring the previous value keeps the findClass re-entry guard intact if a flush happens
    // during delegation.
    pendingClassName = previousPending;
  }

  /**
   * Returns the first Main-Class found in entry order, ignoring per-entry read errors. A second
   * pass only decides which of the two error messages to throw.
   */
  public String getMainClassName()
          throws InstantiationException
  {
    boolean manifestExists = false;
    if (entries != null)
    {
      for (int i = 0; i < entries.length; i++)
        try
        {
          String name = entries[i].getManifestAttribute(Attributes.Name.MAIN_CLASS);
          if (name != null)
            return name;
        } catch (IOException _e)
        {
        } catch (NamingException _e)
        {
        }

    }
    if (entries != null)
    {
      for (int i = 0; i < entries.length; i++)
      {
        try
        {
          // For non-memory contexts a missing manifest surfaces as an exception, not null, and is
          // caught here.
          if (entries[i].openManifest() != null)
          {
            manifestExists = true;
            break;
          }
        } catch (IOException _e)
        {
        } catch (NamingException _e)
        {
        }
      }
    }

    if (!manifestExists)
      throw new InstantiationException("No manifest found");
    else
      throw new InstantiationException("No Main-Class specified in manifest");
  }

  public boolean hasContexts()
  {
    boolean result = false;
    if (entries != null && entries.length > 0)
      result = true;
    return result;
  }

  public Context[] getContexts()
  {
    // Returns an empty array, not null, when there are no entries, and otherwise a fresh array of
    // the contexts in search order.
    if (entries == null)
      return new Context[0];
    Context r[] = new Context[entries.length];
    for (int i = 0; i < r.length; i++)
      r[i] = entries[i].context;

    return r;
  }

  /**
   * Hook for subclasses: returning <code>true</code> makes a class that
   * was found be looked up again with the loader's privileges.
   */
  protected boolean shouldReloadClass(ContextEntry entry, String name)
  {
    return false;
  }

  /**
   * Hook for subclasses: returning <code>true</code> makes the same
   * entry be searched once more.
   */
  protected boolean retryClassLookup(ContextEntry entry, String name)
  {
    return false;
  }

  /**
   * Returns the live internal array, or null before any context is added.
   */
  public ContextEntry[] getEntries()
  {
    return entries;
  }

  /**
   * Appends each entry's canonical path followed by the path separator, skipping paths already
   * present. With path "a.jar:" and abs "a.jar", path_new "a.jar:" is found at index 0 and
   * skipped; "b.jar" gives "a.jar:b.jar:". Children are visited only if something was appended,
   * and with others false; the parent chain is followed only when others is true.
   */
  public void appendClassPath(StringBuffer path, boolean others)
  {
    boolean appended = false;
    if (entries != null)
    {
      for (int i = 0; i < entries.length; i++)
      {
        Context ctx = entries[i].context;
        String abs = null;
        if (ctx instanceof FileSystemContext)
        {
          try
          {
            abs = ((FileSystemContext)ctx).getRoot().getCanonicalPath();
          } catch (IOException _e)
          {
          }
        } else if (ctx instanceof ArchiveContext)
        {
          try
          {
            abs = ((ArchiveContext)ctx).getArchiveFile().getCanonicalPath();
          } catch (IOException _e)
          {
          }
        } else if (ctx instanceof MemoryArchiveContext)
        {
          // A memory archive's path is rebuilt as its file-system parent root plus its context
          // name; other parent types give no path.
          Context parentCtx = ((MemoryArchiveContext)ctx).getParent();
          if (parentCtx instanceof FileSystemContext)
          {
            try
            {
              abs = (new StringBuffer()).append(((FileSystemContext)parentCtx).getRoot().getCanonicalPath()).append(File.separatorChar).append(((MemoryArchiveContext)ctx).getContextName()).toString();
            } catch (IOException _e)
            {
            }
          }
        }
        if (abs != null)
        {
          String path_new = (new StringBuffer()).append(abs).append(File.pathSeparatorChar).toString();
          String path_existing = path.toString();
          // The entry counts as present if it starts the path or follows a separator, so a path
          // that only ends in the same text is not mistaken for it.
          if (path_existing.indexOf(path_new) != 0 && path_existing.indexOf((new StringBuffer()).append(File.pathSeparatorChar).append(path_new).toString()) < 0)
          {
            path.append(path_new);
            appended = true;
          }
        }
      }

    }
    if (appended && children != null)
    {
      for (int i = 0; i < children.size(); i++)
        ((ArchiveClassLoader)children.get(i)).appendClassPath(path, false);

    }
    if (others && getParent() instanceof ArchiveClassLoader)
      ((ArchiveClassLoader)getParent()).appendClassPath(path, others);
  }

  /**
   * Subclass hook called before every defineClass; it can reject bytes by throwing.
   */
  protected void checkClassBytes(String name, byte classBytes[], int off, int len)
          throws ClassFormatError, AccessControlException, IOException
  {
  }

  /**
   * Returning the same array keeps the original offset and length in the ByteString case; a
   * different array is defined in full from offset 0.
   */
  protected byte[] transformClassBytes(String name, byte classBytes[], int off, int len)
          throws ClassFormatError
  {
    return classBytes;
  }

  private final void initLock()
  {
    lock = new Object();
  }

  /**
   * parents and domain are set before contexts are added, so the duplicate checks and domain
   * fallback in addContext can see them. Each context is also recorded as its own root context.
   */
  public ArchiveClassLoader(ClassLoader parent, Context contexts[], java.util.List parents, ProtectionDomain baseDomain)
  {
    super(parent);
    initLock();
    this.parents = parents;
    domain = baseDomain;
    if (contexts != null)
    {
      for (int i = 0; i < contexts.length; i++)
        addContext(contexts[i], contexts[i], baseDomain);

    }
  }
}
