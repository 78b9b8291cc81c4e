/*
 * Loads classes and serves resources from an ordered list of naming contexts, each kept as a
 * ClassPathEntry with an optional protection domain and code source. findClass searches the own
 * entries in order, then the dependency loaders, then the linked loaders; pendingClassName and
 * loadingThread make re-entrant or cyclic lookups fail at once instead of recursing. addContext
 * appends entries and follows each entry's manifest Class-Path through processManifestClassPath
 * and addClassPathItem, so one call can add several entries. Subclasses can change how classes are
 * defined through the hooks preDefineClass, transformClassBytes, shouldReloadClass and
 * shouldRetryLoad, which do nothing here.
 */
package com.dorbevel;

import com.dorbevel.io.IOUtils;
import com.dorbevel.naming.file.FileContext;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public class JndiClassLoader
    extends SecureClassLoader
{
  /**
   * Null until the first addContext; each later add replaces it with a longer copy, so a reference
   * taken earlier never sees later entries.
   */
  protected ClassPathEntry[] entries;
  protected ProtectionDomain defaultDomain;
  protected Object lock = new Object();
  /**
   * Set to the searching thread only while findClass asks the linked loaders; while it is set,
   * findClass on this loader throws, and other loaders skip this one if it is busy on their
   * thread.
   */
  protected Thread loadingThread;
  /**
   * findClass casts elements only to ClassLoader, but containsContext and flushCaches cast every
   * element to JndiClassLoader, so those two need all elements to be of that type.
   */
  protected List linkedLoaders;
  /**
   * Holds the class name whose delegation search is running, or the "<flush>" marker while
   * flushCaches runs.
   */
  protected String pendingClassName;
  /**
   * Every element is cast to JndiClassLoader by flushCaches, containsResource, sharesContext and
   * appendClassPath.
   */
  protected List dependencyLoaders;
  /**
   * The context a containsContext call is checking right now; a nested call for the same context
   * returns false, which stops cycles through linked and parent loaders.
   */
  protected Context checkingContext;
  /**
   * When positive, toString prints it together with startTrace, which must then be non-null.
   */
  protected long startTime;
  protected Throwable startTrace;

  /**
   * Returns true if aCtx is one of this loader's entry contexts, or a shared-context check passes
   * here or in a linked loader, or the parent JndiClassLoader contains it; classloader names the
   * caller, so the parent is not asked back when it is the caller.
   */
  public boolean containsContext(ClassLoader classloader, Context aCtx)
  {
    if (entries != null)
    {
      for (int i = 0; i < entries.length; i++)
      {
        if (entries[i].context.equals(aCtx))
          return true;
      }
    }
    // Only reached from a nested call made while this loader is still checking the same context.
    if ((aCtx == checkingContext))
      return false;
    if (sharesContext(aCtx))
    {
      return true;
    }
    // Set only after the cheap checks, and cleared before every later return so the next call
    // starts fresh.
    checkingContext = aCtx;
    if (linkedLoaders != null)
    {
      for (int i = 0; i < linkedLoaders.size(); i++)
      {
        if (((JndiClassLoader) linkedLoaders.get(i)).sharesContext(aCtx))
        {
          checkingContext = null;
          return true;
        }
      }

    }
    if ((classloader != getParent() && (getParent() instanceof JndiClassLoader)))
    {
      if (((JndiClassLoader) getParent()).containsContext(this, aCtx))
      {
        checkingContext = null;
        return true;
      }
    }

    checkingContext = null;
    return false;
  }

  protected Class findClass(String metode)
      throws ClassNotFoundException
  {
    Class foundClass = null;
    // A nested lookup of the name this loader is already delegating fails here instead of looping.
    if (pendingClassName != null && pendingClassName.equals(metode))
    {
      throw new ClassNotFoundException(metode);
    } else if (loadingThread != null)
    {
      throw new ClassNotFoundException(metode);
    }

    int i;
    ClassPathEntry classpathentry;
    if (entries != null)
    {
      // Locks the array instance current at entry; addContext swaps in a new array, so a later add
      // does not wait on this lock.
      synchronized (entries)
      {

        // For example "a.b.C" becomes "a/b/C.class".
        String classByteFileName = metode.replace('.', '/').concat(".class");

        for (i = 0; i < entries.length; i++)
        {

          classpathentry = entries[i];

          try
          {
            Object classByteFileObject = null;
            // File-backed contexts are read straight from their store; any failure there leaves
            // the entry as not found.
            if (classpathentry.context instanceof FileBackedContext) {
              try {
                classByteFileObject = ((FileBackedContext) classpathentry.context).getStore().get(classByteFileName);
              } catch (Throwable throwable) {
              }

            }
            else {
              try {
                // NameNotFoundException means the class is absent here; any other failure is
                // retried once as a privileged lookup.
                classByteFileObject = classpathentry.context.lookup(classByteFileName);

              } catch (NameNotFoundException name_not_throwable) {
              } catch (Throwable throwable) {
                if (classByteFileObject == null) {
                  classByteFileObject = AccessController.doPrivileged(new JndiLookupAction(classpathentry.context, classByteFileName));
                }
              }
            }
            // When the hook asks for a reload, a fresh privileged lookup replaces the object
            // already found.
            if (classByteFileObject != null && shouldReloadClass(entries[i], metode)) {
              classByteFileObject = AccessController.doPrivileged(new JndiLookupAction(classpathentry.context, classByteFileName));
            }
            if (classByteFileObject instanceof byte[]) {
              byte[] clazz = (byte[]) classByteFileObject;
              // A domain wins over a code source; with neither, the plain defineClass overload is
              // used. preDefineClass always sees the bytes before transformClassBytes runs.
              if (classpathentry.domain == null && classpathentry.codeSource == null) {
                preDefineClass(metode, clazz, 0, clazz.length);
                clazz = transformClassBytes(metode, clazz, 0, clazz.length);
                return defineClass(metode, clazz, 0, clazz.length);
              } else if (classpathentry.domain != null) {
                preDefineClass(metode, clazz, 0, clazz.length);
                clazz = transformClassBytes(metode, clazz, 0, clazz.length);
                return defineClass(metode, clazz, 0, clazz.length,
                        (ProtectionDomain) classpathentry.domain);
              } else {
                preDefineClass(metode, clazz, 0, clazz.length);
                clazz = transformClassBytes(metode, clazz, 0, clazz.length);
                return defineClass(metode, clazz, 0, clazz.length, classpathentry.codeSource);
              }
            } else if (classByteFileObject instanceof ByteString) {
              ByteString loadedClass = (ByteString) classByteFileObject;
              if (classpathentry.domain == null && classpathentry.codeSource == null) {
                preDefineClass(metode, loadedClass.data, loadedClass.offset,
                        loadedClass.length);
                byte[] newBytes = transformClassBytes(metode, loadedClass.data, loadedClass.offset,
                        loadedClass.length);

                // The identity test detects a new array from the hook; only then is a new
                // ByteString built so the new bytes, not the original slice, are defined.
                if (newBytes != loadedClass.data) {
                  loadedClass = new ByteString(newBytes);
                }
                return defineClass(metode, loadedClass.data, loadedClass.offset, loadedClass.length);
              } else if (classpathentry.domain != null) {
                preDefineClass(metode, loadedClass.data, loadedClass.offset,
                        loadedClass.length);
                byte[] newBytes = transformClassBytes(metode, loadedClass.data, loadedClass.offset,
                        loadedClass.length);
                if ((newBytes != loadedClass.data)) {

                  loadedClass = new ByteString(newBytes);
                }
                return defineClass(metode, loadedClass.data, loadedClass.offset, loadedClass.length,
                        (ProtectionDomain) classpathentry.domain);
              } else {
                preDefineClass(metode, loadedClass.data, loadedClass.offset,
                        loadedClass.length);
                byte[] newBytes = transformClassBytes(metode, loadedClass.data, loadedClass.offset,
                        loadedClass.length);
                if ((newBytes != loadedClass.data)) {

                  loadedClass = new ByteString(newBytes);
                }
                return defineClass(metode, loadedClass.data, loadedClass.offset, loadedClass.length,
                        classpathentry.codeSource);
              }
            } else if (classByteFileObject instanceof InputStream) {
              // A stream is read fully into memory, and the class is defined without the entry's
              // domain or code source.
              byte[] fileData = IOUtils.getContent((InputStream) classByteFileObject);
              preDefineClass(metode, fileData, 0, fileData.length);
              byte[] clazz = transformClassBytes(metode, fileData, 0, fileData.length);
              return defineClass(metode, clazz, 0, clazz.length);
            }
          } catch (IOException ioexception) {
          }
          // Decrementing i makes the loop visit the same entry again; the base hook never asks for
          // this.
          if (shouldRetryLoad(entries[i], metode)) {
            // look at the same entry once more
            i--;
          }

        } /// end for
      }

      // not found in the own entries: ask the dependency loaders, then the linked loaders
      pendingClassName = metode;
      // While this name is pending, a nested findClass for it on this loader throws at once. The
      // name is cleared when the search ends.
      try
      {
        // Class.forName with initialize set to true, so a class found in a dependency loader is
        // also initialized; ClassNotFoundException and LinkageError just move on to the next
        // loader.
        if (dependencyLoaders != null)
        {
          for (i = 0; i < dependencyLoaders.size(); i++)
          {
            try
            {
              foundClass = Class.forName(metode, true, (ClassLoader) dependencyLoaders.get(i));
              if (foundClass != null)
                return foundClass;
            } catch (ClassNotFoundException classnotfoundexception)
            {

            } catch (LinkageError linkageerror)
            {
            }
          } // for (i = 0; i < dependencyLoaders.size(); i++)
        } // if

        if (linkedLoaders != null)
        {
          // This must be set before the loop so that a linked loader calling back into this loader
          // fails at the check near the top.
          Thread thread = Thread.currentThread();
          // marks this loader as busy, so that cyclic lookups fail fast
          loadingThread = thread;
          try
          {
            for (i = 0; i < linkedLoaders.size(); i++)
            {
              ClassLoader loader = (ClassLoader) linkedLoaders.get(i);
              // Skips this loader and any JndiClassLoader already busy on the current thread,
              // which breaks cycles between linked loaders.
              if ((loader != this)
                      && (!(loader instanceof JndiClassLoader) || ((JndiClassLoader) loader).loadingThread != thread))
              {
                try
                {
                  foundClass = Class.forName(metode, true, loader);
                  if (foundClass != null)
                    return foundClass;
                }
                catch (ClassNotFoundException classnotfoundexception)
                {
                }
                catch (LinkageError linkageerror)
                {
                }

              } // if (loader != this && (!(loader instanceof JndiClassLoader)
            }// for
          }
          finally
          {
            // Cleared in finally so that a failed search does not leave this loader refusing all
            // later lookups.
            loadingThread = null;
          }
        } // if (linkedLoaders != null)
      }
      finally
      {
        pendingClassName = null;
      }
    }

    // Also reached when entries is null, in which case dependency and linked loaders are never
    // asked.
    throw new ClassNotFoundException(metode);
  }

  /**
   * Collects one URL per entry that holds the resource, in entry order, and falls back to the
   * superclass only when no entry matched.
   */
  protected Enumeration findResources(String s)
      throws IOException
  {
    // "/a/b.txt" and "a/b.txt" name the same resource.
    if (s.startsWith("/"))
      s = s.substring(1);
    Object obj = null;

    if (entries != null)
    {
      for (int i = 0; i < entries.length; i++)
      {

        // A ResourceResolver supplies the URL itself; other contexts have the content looked up
        // and read fully into memory behind a byte-array URL handler.
        if ((entries[i].context instanceof ResourceResolver))
        {
          URL url = ((ResourceResolver) entries[i].context).resolve(s);
          if (url != null)
          {
            if (obj == null)
              obj = new ArrayList();
            ((List) obj).add(url);
          }
        }
        else
        {
          try
          {
            // A NamingException or IOException for one entry skips only that entry.
            Object obj1 = entries[i].context.lookup(s);
            if ((obj1 instanceof byte[]))
            {
              byte[] abyte0 = (byte[]) obj1;
              if (obj == null)
                obj = new ArrayList();
              ((List) obj).add(
                      new URL(
                              null,
                              "jndi://"
                              + entries[i].context.getNameInNamespace() + '/'
                              + s,
                              new ByteArrayURLStreamHandler(abyte0)));
            }
            else if ((obj1 instanceof InputStream))
            {
              byte[] abyte1 = IOUtils.getContent((InputStream) obj1);
              if (obj == null)
                obj = new ArrayList();
              ((List) obj).add(
                      new URL(
                              null,
                              "jndi://"
                              + entries[i].context.getNameInNamespace() + '/'
                              + s,
                              new ByteArrayURLStreamHandler(abyte1)));
            }
            else
            {
              // Objects that are neither byte arrays nor streams are converted with
              // IOUtils.toByteArray.
              if (obj == null)
                obj = new ArrayList();
              ((List) obj).add(
                      new URL(
                              null,
                              "jndi://"
                              + entries[i].context.getNameInNamespace() + '/'
                              + s,
                              new ByteArrayURLStreamHandler(IOUtils.toByteArray(obj1))));

            } // else
          } catch (NamingException namingexception)
          {

          } catch (IOException ioexception)
          {

          }
        } // else
      } // for (int i = 0; i < entries.length; i++)

      if (obj != null)
        return Collections.enumeration((List) obj);
    }// if (entries != null)
    return super.findResources(s);
  }

  /**
   * Returns the first match in entry order; unlike findResources, the URL built here has the form
   * "classloader:/" plus the resource name.
   */
  protected URL findResource(String s)
  {
    if (s.startsWith("/"))
      s = s.substring(1);
    if (entries != null)
    {
      for (int i = 0; i < entries.length; i++)
      {
        if ((entries[i].context instanceof ResourceResolver))
        {
          URL url = ((ResourceResolver) entries[i].context).resolve(s);
          if (url != null)
            return url;
        }
        else
        {
          try
          {
            Object obj = entries[i].context.lookup(s);
            String s1;
            try
            {
              s1 = "classloader:/" + s;
            }
            catch (Throwable throwable)
            {
              s1 = "classloader:/unnamed";
            }
            if ((obj instanceof byte[]))
            {
              byte[] abyte0 = (byte[]) obj;
              return new URL(null, s1, new ByteArrayURLStreamHandler(abyte0));
            }
            if ((obj instanceof InputStream))
            {
              byte[] abyte1 = IOUtils.getContent((InputStream) obj);
              return new URL(null, s1, new ByteArrayURLStreamHandler(abyte1));
            }
            return new URL(null, s1, new ByteArrayURLStreamHandler(IOUtils.toByteArray(obj)));
          } catch (NamingException namingexception)
          {

          } catch (IOException ioexception)
          {

          }
        }
      }

    }
    return super.findResource(s);
  }

  /**
   * Hook for findClass; returning true makes it look at the same entry again, so an override must
   * stop returning true at some point or the loop never ends.
   */
  protected boolean shouldRetryLoad(ClassPathEntry classpathentry, String s)
  {
    return false;
  }

  /**
   * Besides building the string, prints the start time and stack trace to standard output whenever
   * startTime is positive.
   */
  public String toString()
  {
    if (startTime > 0L)
    {
      System.out.println("Started at: " + new Date(startTime));
      System.out.println("At:");
      startTrace.printStackTrace(System.out);
    }
    if (entries != null)
    {
      return "[ClassLoader: " + Arrays.asList(entries) + ']';
    }
    return "[ClassLoader: <null>]";
  }

  /**
   * Each given context is added as both the entry context and its original context; duplicates are
   * skipped by addContext.
   */
  public JndiClassLoader(ClassLoader classloader, Context[] actx, List list, ProtectionDomain protectiondomain)
  {
    super(classloader);
    linkedLoaders = list;
    defaultDomain = protectiondomain;
    if (actx != null)
    {
      for (int i = 0; i < actx.length; i++)
      {
        addContext(actx[i], actx[i], protectiondomain);
      }

    }
  }

  /**
   * Hook that may rewrite class bytes before definition; returning a different array is detected
   * by identity in findClass.
   */
  protected byte[] transformClassBytes(String s, byte[] abyte0, int i, int j)
      throws ClassFormatError
  {
    return abyte0;
  }

  /**
   * The loop re-reads entries each time round, so entries appended by manifest processing during
   * the loop are processed as well.
   */
  protected void initClassPath()
  {
    if (entries != null)
    {
      for (int i = 0; i < entries.length; i++)
      {
        processManifestClassPath(entries[i]);
      }

    }
  }

  /**
   * A null domain falls back to defaultDomain, so an entry ends up with no domain only when
   * defaultDomain is null too.
   */
  public void addContext(Context ctx, Context ctx1, ProtectionDomain protectiondomain)
  {
    ClassPathEntry classpathentry = new ClassPathEntry();
    classpathentry.context = ctx;
    classpathentry.originalContext = ctx1;
    if (protectiondomain == null)
      classpathentry.domain = defaultDomain;
    else
      classpathentry.domain = protectiondomain;
    try
    {
      // When the context cannot be turned into a URL, or that fails with IOException, the entry
      // gets no code source.
      URL url = ContextUtils.toUrl(ctx, false);

      if (url != null) {
        classpathentry.codeSource = new CodeSource(url, (Certificate[]) null);
      }
    }
    catch (IOException ioexception)
    {
    }
    // The first entry is added without a duplicate check.
    if (entries == null)
    {
      entries = new ClassPathEntry[1];
      entries[0] = classpathentry;
    }
    else
    {
      // containsContext also checks linked and parent loaders, so a context any of them already
      // holds is not added again.
      if (containsContext(null, ctx)) {

        return;
      }
      ClassPathEntry[] aclasspathentry = new ClassPathEntry[(entries.length + 1)];
      System.arraycopy(entries, 0, aclasspathentry, 0, entries.length);
      aclasspathentry[(aclasspathentry.length - 1)] = classpathentry;
      entries = aclasspathentry;
    }
    // Runs after the entry is stored, so the manifest Class-Path items it adds come after it in
    // search order.
    processManifestClassPath(classpathentry);
  }

  public boolean hasEntries()
  {
    return (entries != null) && (entries.length > 0);
  }

  /**
   * Invalidates file-backed caches here, then recurses into the parent, linked and dependency
   * loaders.
   */
  public void flushCaches()
  {
    // The "<flush>" marker, compared by reference with the same literal, ends a cycle that leads
    // back to this loader during the same flush.
    if (pendingClassName == "<flush>") {

      return;
    }
    String previousPending = pendingClassName;
    pendingClassName = "<flush>";
    if (entries != null)
    {
      for (int i = 0; i < entries.length; i++)
      {
        if ((entries[i].context instanceof FileBackedContext))
        {
          ((FileBackedContext) entries[i].context).invalidate();
        }
      } // for (int i = 0; i < entries.length; i++)
    } // if (entries != null)

    if ((getParent() instanceof JndiClassLoader))
    {
      ((JndiClassLoader) getParent()).flushCaches();
    }
    if (linkedLoaders != null)
    {
      for (int i = 0; i < linkedLoaders.size(); i++)
      {
        ((JndiClassLoader) linkedLoaders.get(i)).flushCaches();
      } // for (int i = 0; i < linkedLoaders.size(); i++)
    }
    if (dependencyLoaders != null)
    {
      for (int i = 0; i < dependencyLoaders.size(); i++)
      {
        ((JndiClassLoader) dependencyLoaders.get(i)).flushCaches();
      }
    }
    // Restores the pending name so that a flush run during a class search does not clear that
    // search's guard.
    pendingClassName = previousPending;
  }

  protected boolean shouldReloadClass(ClassPathEntry ee, String s)
  {
    return false;
  }

  /**
   * Hook called with the raw bytes before transformClassBytes; an override can refuse a class by
   * throwing.
   */
  protected void preDefineClass(String s, byte[] abyte0, int i, int j)
      throws ClassFormatError, AccessControlException, IOException
  {
  }

  /**
   * Looks at file-backed stores and file contexts of the own entries, then recurses into
   * dependency loaders; linked and parent loaders are not asked.
   */
  public boolean containsResource(ByteString bytestring)
      throws IOException, NamingException
  {
    if (entries != null)
    {
      for (int k = 0; k < entries.length; k++)
      {
        Context ctx = entries[k].context;
        if ((ctx instanceof FileBackedContext))
        {
          if (((FileBackedContext) ctx).getStore().contains(bytestring))
            return true;
        }
        else if (((ctx instanceof com.dorbevel.naming.file.FileContext))
                && (((com.dorbevel.naming.file.FileContext) ctx).contains(bytestring.toString())))
        {
          return true;
        }
      }
    }
    if (dependencyLoaders != null)
    {
      for (int i = 0; i < dependencyLoaders.size(); i++)
      {
        JndiClassLoader jndiclassloader = (JndiClassLoader) dependencyLoaders.get(i);
        if (jndiclassloader.containsResource(bytestring))
        {
          return true;
        }
      }

      return false;
    }
    return false;
  }

  /**
   * Returns true when any of this loader's entry contexts also belongs to one of its dependency
   * loaders; the comparison does not use actx.
   */
  public boolean sharesContext(Context actx)
  {
    if (dependencyLoaders == null)
      return false;
    for (int i = 0; i < dependencyLoaders.size(); i++)
    {
      JndiClassLoader jndiclassloader = (JndiClassLoader) dependencyLoaders.get(i);
      if (entries != null && jndiclassloader.entries != null)
      {
        for (int j = 0; j < entries.length; j++)
        {
          for (int k = 0; k < jndiclassloader.entries.length; k++)
          {
            if (jndiclassloader.entries[k].context.equals(entries[j].context))
              return true;
          }

        }
      }
    }

    return false;
  }

  /**
   * Returns the entry contexts in search order, or an empty array when there are no entries.
   */
  public Context[] getContexts()
  {
    if (entries == null)
      return new Context[0];
    Context[] actx = new Context[entries.length];
    for (int i = 0; i < actx.length; i++)
    {
      actx[i] = entries[i].context;
    }

    return actx;
  }

  /**
   * Returns the first Main-Class found in entry order; if none is found, a second pass only checks
   * whether any manifest exists, to choose between the two messages.
   */
  public String getMainClassName()
      throws InstantiationException
  {
    boolean clazz = false;
    if (entries != null)
    {
      for (int i = 0; i < entries.length; i++)
      {
        try
        {
          String s = entries[i].readManifestAttribute(java.util.jar.Attributes.Name.MAIN_CLASS);
          if (s != null)
            return s;
        }
        catch (IOException ioexception)
        {
        }
        catch (NamingException namingexception)
        {
        }
      }
    }
    if (entries != null)
    {
      for (int i = 0; i < entries.length; i++)
      {
        try
        {
          InputStream inputstream = entries[i].openManifestStream();
          if (inputstream != null)
          {
            // The stream is only opened to prove a manifest exists, then closed at once.
            inputstream.close();
            clazz = true;
            break;
          }
        }
        catch (IOException ioexception1)
        {
        }
        catch (NamingException namingexception1)
        {
        }
      }
    }
    if (!clazz)
      throw new InstantiationException("No manifest found");
    throw new InstantiationException("No Main-Class specified in manifest");
  }

  /**
   * Only contexts that are a SubContextProvider can resolve a relative Class-Path item; others
   * ignore it, as does a failed lookup.
   */
  protected void addClassPathItem(Context ctx, String s, ProtectionDomain protectiondomain)
  {
    if ((ctx instanceof SubContextProvider))
    {
      try
      {
        Context ctx1 = ((SubContextProvider) ctx).getSubContext(s);
        if (!containsContext(this, ctx1))
          addContext(ctx1, null, protectiondomain);
      } catch (NamingException namingexception)
      {
      }
    }
  }

  /**
   * Returns the live array rather than a copy; it is replaced, not changed in place, when entries
   * are added.
   */
  public ClassPathEntry[] getEntries()
  {
    return entries;
  }

  /**
   * Splits the entry's Class-Path attribute on the characters passed to tokenize and resolves each
   * item against the entry's own context with the entry's domain; read errors are ignored.
   */
  protected void processManifestClassPath(ClassPathEntry classpathentry)
  {
    try
    {
      String s = classpathentry.readManifestAttribute(
              java.util.jar.Attributes.Name.CLASS_PATH);
      if (s != null)
      {
        String astring[] = StringUtils.tokenize(s, ", ;:");
        for (int i = 0; i < astring.length; i++)
        {
          addClassPathItem(classpathentry.context, astring[i], classpathentry.domain);
        }

      }
    }
    catch (NamingException namingexception)
    {
    }
    catch (IOException ioexception)
    {
    }
  }

  /**
   * Only ZipArchiveContext entries are affected; other entry types are left as they are.
   */
  public void setCaching(boolean flag)
      throws NamingException
  {
    if (entries != null)
    {
      for (int i = 0; i < entries.length; i++)
      {
        if ((entries[i].context instanceof ZipArchiveContext))
        {
          ((ZipArchiveContext) entries[i].context).setBurstMode(flag);
        }
      }

    }
  }

  /**
   * Appends the file path of each file-based entry, each followed by the path separator, and skips
   * paths already present.
   */
  public void appendClassPath(StringBuffer stringbuffer, boolean flag)
  {
    boolean flag1 = false;
    if (entries != null)
    {
      for (int i = 0; i < entries.length; i++)
      {
        Context ctx = entries[i].context;
        String s = null;
        if ((ctx instanceof FileContext))
        {
          try
          {
            s = ((FileContext) ctx).getFile().getCanonicalPath();
          }
          catch (IOException ioexception)
          {
          }
        }
        else if ((ctx instanceof ZipArchiveContext))
        {
          try
          {
            s = ((ZipArchiveContext) ctx).getFile().getCanonicalPath();
          }
          catch (IOException ioexception1)
          {
          }
        }
        else if ((ctx instanceof FileBackedContext))
        {
          Context ctx1 = ((FileBackedContext) ctx).getParent();
          if ((ctx1 instanceof FileContext))
          {
            try
            {
              s = new StringBuffer(((FileContext) ctx1).getFile().getCanonicalPath()).append(File.separatorChar).append(((FileBackedContext) ctx).getName()).toString();
            }
            catch (IOException ioexception2)
            {
            }
          }
        }
        if (s != null)
        {
          s = new StringBuffer(s).append(File.pathSeparatorChar).toString();
          String s1 = stringbuffer.toString();
          // A path counts as present if the buffer starts with it or it follows a separator; with
          // buffer "/x/a.jar:" and s "/x/a.jar:", indexOf returns 0 and nothing is added.
          if (s1.indexOf(s) != 0 && s1.indexOf(File.pathSeparatorChar + s) < 0)
          {
            stringbuffer.append(s);
            flag1 = true;
          }
        }
      }

    }
    // Dependency loaders are added only when this loader added something, and with flag false so
    // they do not walk their own parents.
    if ((flag1) && (dependencyLoaders != null))
    {
      for (int i = 0; i < dependencyLoaders.size(); i++)
      {
        ((JndiClassLoader) dependencyLoaders.get(i)).appendClassPath(stringbuffer, false);
      }

    }
    if ((flag) && ((getParent() instanceof JndiClassLoader)))
    {
      ((JndiClassLoader) getParent()).appendClassPath(stringbuffer, flag);
    }
  }

}
