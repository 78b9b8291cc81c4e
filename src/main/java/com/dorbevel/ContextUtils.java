package com.dorbevel;

import com.dorbevel.naming.archive.MemoryArchiveContext;
import com.dorbevel.util.ByteString;
import com.dorbevel.xml.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ContextUtils
{

  /*
   * Static variables
   */
  private static Map weakContextCache;

  /**
   * Keys are held weakly. A newly built context serves as its own probe key, so a hit depends on
   * its equals and hashCode matching an earlier instance. WeakHashMap is not synchronized.
   */
  static
  {
    weakContextCache = new WeakHashMap();
  }

  /**
   * The context cached under an equal key, or null. Values are weak references, so the cache does
   * not keep its own keys alive.
   */
  private static Context cachedContext(Context key)
  {
    WeakReference reference = (WeakReference) weakContextCache.get(key);
    return reference == null ? null : (Context) reference.get();
  }

  /*
   * Conversion methods
   */

  /**
   * Opens a context at a specific url. The url may point to a
   * directory, an archive file or a non-file url.
   * <p>
   * 
   * @param url
   *          the URL
   * @param trustContent
   *          passed on to the archive context
   * @return a Context
   * @exception IOException
   *              could not create a context
   */
  public static Context openContext(URL url, boolean trustContent)
      throws IOException
  {
    // A null URL fails at once with a NullPointerException that names the argument.
    if (url == null)
      throw new NullPointerException("url was null");

    /* if the url points to a file */
    if (url.getProtocol().equals("file"))
    {
      // The canonical form resolves ".." and links, so different spellings of one path name the
      // same file.
      File file = new File(url.getFile()).getCanonicalFile();

      if (file.isDirectory())
        return new FileBlobContext(file, null);

      try
      {
        // Any plain file is treated as an archive: a context over its parent directory plus the
        // file name, with no data yet (null, offset 0, length 0).
        Context temp = new MemoryArchiveContext(new FileBlobContext(file
            .getParentFile(), null), file.getName(), null, 0, 0, trustContent);
        Context context = cachedContext(temp);

        /* update memory archive if it has changed */
        if (context instanceof MemoryArchiveContext)
        {
          // A cached archive that is no longer current is unloaded, and the same instance is still
          // returned.
          if (!((MemoryArchiveContext) context).isCurrent())
            ((MemoryArchiveContext) context).unloadArchive();
        }

        if (context != null)
          return context;

        // The new archive becomes the shared instance for later opens.
        weakContextCache.put(temp, new WeakReference(temp));
        return temp;
      } catch (NamingException e)
      {
        throw new IOException(e.getMessage());
      }
    }

    // Every non-file URL gets a UrlContext2, whatever it points to.
    return new UrlContext2(url);
  }

  /**
   * Convert the context to a url.
   * <p>
   * 
   * @param context
   *          the conext
   * @param trustContent
   *          whether to throw an error if no url can be found.
   * @return the url of the context or null
   * @exception IOException
   *              unknown io stuff error.
   */
  public static URL toUrl(Context context, boolean trustContent)
      throws IOException
  {
    /* context null? */
    if (context == null)
      throw new IllegalArgumentException("context was null");

    // Types are checked in this order. With trustContent, an unmappable context raises
    // InternalError instead of returning null.
    if (context instanceof FileSystemContext)
      return ((FileSystemContext) context).getRoot().toURL();

    if (context instanceof ArchiveContext)
      return ((ArchiveContext) context).getArchiveFile().toURL();

    if (context instanceof MemoryArchiveContext)
    {
      MemoryArchiveContext archive = (MemoryArchiveContext) context;

      // A nested archive maps to its entry file inside the parent, but only when the parent itself
      // resolves to a file.
      if (archive.getParent() != null)
      {
        File file = toFileAt(archive.getParent(), archive.getContextName(),
            trustContent);

        if (file != null)
          return file.toURL();
      }

      if (trustContent)
        throw new InternalError("Context copy not implemented (1)");
      return null;
    }

    if (context instanceof UrlContext)
      return ((UrlContext) context).getUrl();

    if (trustContent)
      throw new InternalError("Unsupported context type: "
          + context.getClass().getName());

    return null;
  }

  /**
   * Returns a file pointing to the subcontext contained by at
   * context. If the context (at) does not contain such a context,
   * null is returned.
   * <p>
   * 
   * @param at
   *          base context
   * @param name
   *          sub context name
   * @param trustContent
   *          whether to throw an error if no file can be found
   * @return the file or null
   */
  public static File toFileAt(Context at, String name, boolean trustContent)
  {
    /* file system */
    if (at instanceof FileSystemContext)
    {
      // For root /srv/app and name "lib", this gives /srv/app/lib.
      return new File(((FileSystemContext) at).getRoot().getPath()
          + File.separatorChar + name);
    }

    /* archive */
    if (at instanceof ArchiveContext)
    {
      if (trustContent)
        throw new InternalError("Context copy not implemented (3)");
      return null;
    }

    /* in-memory archive */
    if (at instanceof MemoryArchiveContext)
    {
      if (trustContent)
        throw new InternalError("Context copy not implemented (4)");

      return null;
    }

    /* local URL context */
    if (at instanceof UrlContext)
    {
      URL url = ((UrlContext) at).getUrl();

      // URL paths use '/', so the separator here is a slash.
      if (url.getProtocol().equals("file"))
        return new File(url.getFile() + '/' + name);

      if (trustContent)
        throw new InternalError("Context copy not implemented (5)");
      return null;
    }

    if (at instanceof PrefixedContext2)
    {
      PrefixedContext2 pc = (PrefixedContext2) at;
      File file = toFile(pc.getContext(), trustContent);

      // Only when the underlying context is a directory: underlying /srv, prefix "web", name "x"
      // gives /srv/web/x. Otherwise it falls through to the final null or error.
      if (file != null && file.isDirectory())
        return new File(file.getPath() + File.separatorChar
            + pc.getPrefixWithoutSlash() + File.separatorChar + name);
    }

    if (!trustContent)
      return null;
    throw new InternalError("Unsupported context type: "
        + at.getClass().getName());
  }

  /**
   * Converts a context to a file (if possible).
   * <p>
   * 
   * @param context
   *          the context
   * @param trustContent
   *          whether to throw an error if no file can be found
   * @return the file or null if there isnt one.
   */
  public static File toFile(Context context, boolean trustContent)
  {
    if (context instanceof FileSystemContext)
      return ((FileSystemContext) context).getRoot();

    if (context instanceof ArchiveContext)
      return ((ArchiveContext) context).getArchiveFile();

    if (context instanceof MemoryArchiveContext)
    {
      MemoryArchiveContext archive = (MemoryArchiveContext) context;

      if (archive.getParent() != null)
      {
        return toFileAt(archive.getParent(), archive.getContextName(),
            trustContent);
      }

      if (trustContent)
        throw new InternalError("Context copy not implemented (1)");
      return null;
    }

    if (context instanceof PrefixedContext2)
    {
      PrefixedContext2 pc = (PrefixedContext2) context;
      File file = toFile(pc.getContext(), trustContent);

      // Same rule as in toFileAt. If the underlying context is not a directory, the URL route
      // below is tried.
      if (file != null && file.isDirectory())
        return new File(file.getPath() + File.separatorChar + pc.getPrefixWithoutSlash());
    }

    // Last resort through toUrl. An IOException there is ignored and ends in the final null or
    // error.
    try
    {
      URL url = toUrl(context, trustContent);

      if (url != null)
      {
        if (!url.getProtocol().equals("file"))
        {
          if (trustContent)
            throw new InternalError("URL was not a file: " + url);
          return null;
        }

        return new File(url.getFile()).getAbsoluteFile();
      }
    } catch (IOException e)
    {
    }

    if (trustContent)
      throw new InternalError("Context copy not implemented (2)");
    return null;
  }

  /**
   * Looks up a sub-context of parent; archive entries are opened
   * as contexts.
   * 
   * @param parent
   *          the parent context
   * @param name
   *          the name of the sub-context
   * @return the context
   * @exception NamingException
   *              the lookup failed
   */
  public static Context lookupSubcontext(Context parent, String name,
      boolean trustContent) throws NamingException, IOException
  {
    /* check parent context */
    if (parent == null)
      throw new NullPointerException("parent was null");

    /* check name */
    if (name == null)
      throw new NullPointerException("name was null");

    /* filesystem */
    if (parent instanceof FileSystemContext)
    {
      // Entries go through openContext, so a subdirectory opens as a directory context and a file
      // as a shared archive.
      URL url = new URL(((FileSystemContext) parent).getRoot().toURL()
          + "/" + name);

      return openContext(url, trustContent);
    }

    /* in-memory archive */
    if (parent instanceof MemoryArchiveContext)
    {
      // An entry found in the archive becomes a nested archive over its data, offset and length.
      // Without an entry, the plain lookup below is used.
      ByteString result = ((MemoryArchiveContext) parent).getEntryData(name);

      if (result != null)
      {
        /* return a lazy archive */
        Context temp = new MemoryArchiveContext(parent, name, result.data,
            result.offset, result.length, trustContent);

        Context context = cachedContext(temp);

        if (context instanceof MemoryArchiveContext)
        {
          if (!((MemoryArchiveContext) context).isCurrent())
            ((MemoryArchiveContext) context).unloadArchive();
        }

        if (context != null)
          return context;

        weakContextCache.put(temp, new WeakReference(temp));
        return temp;
      }
    }

    /* fall back to a plain lookup */
    Object lookup = parent.lookup(name);

    if (lookup instanceof Context)
      return (Context) lookup;

    // Anything that is not a Context must be a byte[]; any other bound type raises
    // ClassCastException.
    byte[] data = (byte[]) lookup;

    Context temp = new MemoryArchiveContext(parent, name, data, 0, data.length,
        trustContent);

    Context context = cachedContext(temp);

    /* update memory archive if it has changed */
    if (context instanceof MemoryArchiveContext)
    {
      if (!((MemoryArchiveContext) context).isCurrent())
        ((MemoryArchiveContext) context).unloadArchive();
    }

    if (context != null)
      return context;

    weakContextCache.put(temp, new WeakReference(temp));
    return temp;
  }

  /**
   * Flushes the context. Archives are flushed to their parents; if
   * the context is a prefixed context, its underlying context is
   * flushed.
   * 
   * @param context
   *          the context to commit
   * @exception IOException
   *              error
   */
  public static void flushContext(Context context) throws IOException
  {
    try
    {
      // For ArchiveContext, leaving burst mode is how this method flushes it.
      if (context instanceof ArchiveContext)
        ((ArchiveContext) context).setBurstMode(false);
      else if (context instanceof MemoryArchiveContext) {
        ((MemoryArchiveContext) context).flushToParent();
        // Child first, then parent: the parent holds the new bytes only after flushToParent, and
        // recursing upward reaches the outermost stored context.
        if (((MemoryArchiveContext) context).getParent() != null)
          flushContext(((MemoryArchiveContext) context).getParent());
      } else if (context instanceof FileContextAdapter)
        ((FileContextAdapter) context).storeToParent();
      else if (context instanceof PrefixedContext2)
        flushContext(((PrefixedContext2) context).getContext());
    } catch (NamingException e)
    {
      // Only the message survives the conversion.
      throw new IOException(e.getMessage());
    }
  }

  /**
   * Recursively deletes the contents of the context; the context
   * will be empty afterwards.
   * 
   * @param context
   *          the context
   * @exception NamingException
   *              deleting the contents failed
   */
  public static void deleteRecursively(Context context)
      throws NamingException
  {
    // Subcontexts are emptied before their own entry is unbound.
    NameClassPair oo;

    /* for all bindings (sub-dirs and files) */

    for (NamingEnumeration i = context.list(""); i.hasMore();)
    {
      /* get next item */
      oo = (NameClassPair) i.next();

      /* resolve the object */
      Object o = context.lookup(oo.getName());

      /* if it is a context - recurse */
      if (o instanceof Context)
        deleteRecursively((Context) o);

      /* attempt to remove the binding */
      try
      {
        // A NameNotFoundException is ignored, because a subcontext may have no binding of its own
        // once its children are gone.
        context.unbind(oo.getName());
      } catch (NameNotFoundException ex)
      {
      }
    }

    /* all the sub-objects should be removed now */
    File file = toFile(context, false);

    // The backing file or directory is removed last. File.delete does not remove a non-empty
    // directory and reports that only through its return value.
    if (file != null)
      file.delete();
  }

  /**
   * Parse a context-binding element with an optional location
   * attribute and property child elements.
   * <p>
   * 
   * @param binding
   *          element
   * @return a Map of bindings
   * @exception InstantiationException
   *              failed to parse element
   */
  public static Map parseBinding(Node binding) throws InstantiationException
  {
    // The location attribute is stored under the reserved key "<object-name>". A property of that
    // name replaces it, and a repeated property name keeps its last value.
    Map result = new HashMap();

    /* get the object name */
    String objectName = XMLUtils.getAttribute(binding, "location");

    /* add it if there is one */
    if (objectName != null)
      result.put("<object-name>", objectName);

    /* the child nodes */
    NodeList list = binding.getChildNodes();

    /* if we don't have any, return the map */
    if (list == null)
      return result;

    /* loop through them and add them to the map */
    for (int e = 0; e < list.getLength(); e++)
    {
      /* next node */
      Node node = list.item(e);

      /* we ignore unknown types (#text,#comment) */
      String tag = node.getNodeName();

      // DOM names of text, comment and CDATA nodes start with '#', so only element children are
      // checked.
      if (tag.startsWith("#"))
        continue;

      /* is it a property? (it must be) */
      if (!tag.equals("property"))
        throw new InstantiationException("Unknown context-binding subtag: "
            + tag);

      String name = XMLUtils.getAttribute(node, "name");
      String value = XMLUtils.getAttribute(node, "value");

      /* sanity checks regarding name and value */
      if (name == null)
        throw new InstantiationException("property tag with missing name "
            + "attribute");
      if (value == null)
        throw new InstantiationException("property tag with missing value "
            + "attribute");

      /* put it in the map */
      result.put(name, value);
    }

    /* return the map */
    return result;
  }

  /**
   * Write a context binding xml block to a writer.
   * <p>
   * 
   * @param out
   *          the writer
   * @param indent
   *          the prefix for each line
   * @param map
   *          the map of values
   */
  public static void writeBinding(PrintWriter out, String indent, Map map)
  {
    // This is the inverse of parseBinding: the reserved key becomes the location attribute and is
    // skipped among the properties. Property order follows the map's iteration order.
    String objectName = (String) map.get("<object-name>");

    /* the mandatory start lines */
    out.print(indent + "<context-binding");

    /* the optional object name line */
    if (objectName != null)
    {
      out.print(" location=\"" + XMLUtils.escapeXml(objectName) + '"');
    }

    out.println(">");

    /* the property tags */
    for (Iterator it = map.entrySet().iterator(); it.hasNext();)
    {
      Map.Entry entry = (Map.Entry) it.next();

      if (entry.getKey().equals("<object-name>"))
        continue;

      out.println(indent + "\t" + "<property name=\""
          + XMLUtils.escapeXml(entry.getKey().toString()) + "\" value=\""
          + XMLUtils.escapeXml(entry.getValue().toString()) + "\" />");
    }

    /* closing line */
    out.println(indent + "</context-binding>");
  }

  /*
   * Data access
   */
  /**
   * Gets the data of name from the first context in the list that
   * has it.
   * <p>
   * 
   * @param contexts
   *          a list of contexts
   * @param name
   *          the name of the object to return
   * @return the data
   * @exception NamingException
   *              the first lookup failure, or not found
   */
  public static ByteString readBytes(Context[] contexts, String name)
      throws NamingException
  {
    // Contexts are searched in order, and the first one that yields data wins. A missing entry in
    // a MemoryArchiveContext, or a bound object of another type, is skipped without error. A
    // failure is rethrown only if no later context supplies the data; an empty array ends in
    // NameNotFoundException.
    NamingException firstException = null;

    /* for all contexts in the list */
    for (int i = 0; i < contexts.length; i++)
    {
      try
      {
        /* if it is a dir-archive - get the data */
        if (contexts[i] instanceof MemoryArchiveContext)
        {
          ByteString data = ((MemoryArchiveContext) contexts[i])
              .getEntryData(name);

          if (data != null)
            return data;
        } else
        {
          /* do the lookup */
          Object obj = contexts[i].lookup(name);

          /* is it a byte[]? - if so return it */
          if (obj instanceof byte[])
            return new ByteString((byte[]) obj);

          /* is it a byte string? */
          if (obj instanceof ByteString)
            return (ByteString) obj;

          /* if it's a context - throw an exception */
          if (obj instanceof Context)
          {
            // Recorded like any other failure, and the search goes on.
            throw new NamingException(name + " was a directory, not a file");
          }
        }

        /* remember lookup failures and go on */
      } catch (NamingException e)
      {
        if (firstException == null)
          firstException = e;
      }
    }

    /* try to throw the first exception, if there is one */
    if (firstException != null)
      throw firstException;

    /* or just throw a not found ex */
    throw new NameNotFoundException(name);
  }

  /*
   * Context manipulation
   */
  /**
   * Bind all of the specified objects. The bindings may be either
   * rebound or bound.
   * <p>
   * 
   * @param dest
   *          the destination context
   * @param bindings
   *          a map of string -> object bindings to perforom
   * @param rebind
   *          should we rebind the bindings? (otherwise -
   *          bind!)
   * @exception NamingException
   *              failed to deploy
   */
  public static void bindAll(Context dest, Map bindings, boolean rebind)
      throws NamingException
  {
    /* loop through all entries and rebind them */
    for (Iterator i = bindings.entrySet().iterator(); i.hasNext();)
    {
      // Not atomic: if a bind fails, entries handled before it stay bound. Keys must be Strings.
      Map.Entry entry = (Map.Entry) i.next();

      /* rebind or bind? */
      if (rebind)
        dest.rebind((String) entry.getKey(), entry.getValue());
      else
        dest.bind((String) entry.getKey(), entry.getValue());
    }
  }

  /**
   * Copy the contents of a context to another context
   * 
   * @param source
   *          the source
   * @param target
   *          the target
   * @exception NamingException
   *              the copy failed
   */
  public static int copyContents(Context source, Context target)
      throws NamingException
  {
    // No filter, so every entry is copied regardless of change.
    return copyContents(source, target, null, false);
  }

  /**
   * Copy the contents of a context to another context
   * 
   * @param source
   *          the source
   * @param target
   *          the target
   * @param filter
   *          a name filter
   * @param onlyChanged
   *          true if the target should only be updated if the
   *          source has changed
   * @exception NamingException
   *              the copy failed
   */
  public static int copyContents(Context source, Context target,
      NameFilter filter, boolean onlyChanged) throws NamingException
  {
    // No callbacks and no base path; objects are rebound in the target.
    return copyContents(source, target, filter, onlyChanged, null, null, null,
        null, true);
  }

  /**
   * Copy the contents of a context to another context
   * 
   * @param source
   *          the source
   * @param target
   *          the target
   * @param filter
   *          a name filter
   * @param onlyChanged
   *          true if the target should only be updated if the
   *          source has changed
   * @param deliverOnCreate
   *          a callback that is called when a file is created in
   *          the target
   * @param deliverOnOverride
   *          a callback that is called when a file is overridden
   *          in target
   * @param deliverOnRemove
   *          a callback that is called for target entries missing
   *          from the source
   * @param basePath
   *          the base path
   * @param performRebind
   *          whether objects are rebound in the target
   * @return the number of counted objects
   * @exception NamingException
   *              the copy failed
   */
  public static int copyContents(Context source, Context target,
      NameFilter filter, boolean onlyChanged, StringCallback[] deliverOnCreate,
      StringCallback[] deliverOnOverride, StringCallback[] deliverOnRemove,
      String basePath, boolean performRebind) throws NamingException
  {
    // Counts every object accepted by the filter, including ones skipped as unchanged and ones
    // inside subcontexts.
    int result = 0;
    NamingEnumeration i = source.list(new CompositeName());

    // Source names are collected only when removal callbacks are given.
    List origFiles = deliverOnRemove == null ? null : new ArrayList();

    /* preserve the autoflush value */
    boolean af = false;

    // Auto-flush is off during the copy. The finally block restores it and commits once, even when
    // the copy fails.
    if (target instanceof MemoryArchiveContext) {
      af = ((MemoryArchiveContext) target).isAutoFlush();
      ((MemoryArchiveContext) target).setAutoFlush(false);
    }
    
    try {
      /* loop through the source bindings */
      while (i.hasMore())
      {
        // Each name is recorded before filtering, so a filtered-out entry is not reported as
        // removed. Byte-array entries ("[B" is the JVM name of byte[]) rejected by the filter are
        // skipped before lookup and never read.
        NameClassPair namedObject = (NameClassPair) i.next();

        /* remember source names for the removal check */
        if (deliverOnRemove != null)
          origFiles.add(namedObject.getName());

        /* is it accepted? */
        if (filter != null && namedObject.getClassName().equals("[B")
            && !filter.accepts(namedObject.getName()))
          continue;

        /* get the object */
        Object object = source.lookup(namedObject.getName());

        /* is it a context? */
        if (object instanceof Context)
        {
          // Subcontexts are never filtered. An existing target subcontext is reused; an existing
          // non-context entry aborts the copy.
          try
          {
            /* create subcontext */
            Context subcontext = target.createSubcontext(namedObject.getName());

            // Paths grow per level: at the top basePath is null, so "lib" goes down, and callbacks
            // there receive "lib/a.jar".
            result += copyContents((Context) object, subcontext, filter,
                onlyChanged, deliverOnCreate, deliverOnOverride, deliverOnRemove,
                (basePath == null ? "" : basePath + '/') + namedObject.getName(),
                performRebind);
          } catch (NameAlreadyBoundException ex)
          {
            Object existing = target.lookup(namedObject.getName());

            if (!(existing instanceof Context))
              throw new NamingException(
                  "Incompatible existing entry at target: "
                      + namedObject.getName());

            result += copyContents((Context) object, (Context) existing, filter,
                onlyChanged, deliverOnCreate, deliverOnOverride, deliverOnRemove,
                (basePath == null ? "" : basePath + '/') + namedObject.getName(),
                performRebind);
          }
        } else
        {
          /* just a regular object */

          /* filtering is accepted in two ways */
          if (filter != null && !filter.accepts(namedObject.getName()))
            continue;

          /* count it */
          result++;

          /* for trailing operations */
          long lm;

          try
          {
            // Stamps come from LongStore; a source without it gives 0, so onlyChanged never skips
            // its entries. An entry is skipped only when both stamps are equal and positive.
            lm = source instanceof LongStore ? ((LongStore) source)
                .getLongValue(namedObject.getName())
                : 0;

            /* are it the same contents as last time? */
            if (onlyChanged
                && lm > 0
                && (target instanceof LongStore ? ((LongStore) target)
                    .getLongValue(namedObject.getName()) : 0) == lm)
              continue;
          } catch (IOException ex)
          {
            throw new NamingException("Error getting lastModified: "
                + ex.getMessage());
          }

          /* check whether the target has it, if needed */
          boolean exists = false;

          // Existence is checked before the rebind so callbacks can tell a create from an
          // override. For a LongStore target, a stamp of 0 or -1 means absent.
          if (deliverOnOverride != null || deliverOnCreate != null)
          {
            if (target instanceof LongStore)
              try
              {
                long date = ((LongStore) target)
                    .getLongValue(namedObject.getName());

                if (date == 0 || date == -1)
                  exists = false;
                else
                  exists = true;
              } catch (IOException ex)
              {
                throw new NamingException("IO Error: " + ex.getMessage());
              }
            else
              try
              {
                target.lookup(namedObject.getName());

                /* object must exist */
                exists = true;
              } catch (NameNotFoundException ex)
              {
                /* object did not exist */
                exists = false;
              }
          }

          /* re-populate entry in target */
          if (performRebind)
            target.rebind(namedObject.getName(), object);

          /* perform deliveries */
          if (exists)
          {
            /* notify the override callbacks */
            if (deliverOnOverride != null && deliverOnOverride.length > 0)
            {
              for (int ii = 0; ii < deliverOnOverride.length; ii++)
                deliverOnOverride[ii]
                    .deliver((basePath == null ? "" : basePath + '/')
                        + namedObject.getName());
            }
          } else
          {
            /* notify the create callbacks */
            if (deliverOnCreate != null && deliverOnCreate.length > 0)
            {
              for (int ii = 0; ii < deliverOnCreate.length; ii++)
                deliverOnCreate[ii]
                    .deliver((basePath == null ? "" : basePath + '/')
                        + namedObject.getName());
            }
          }

          /* persist stamp */
          if (lm > 0 && target instanceof LongStore)
          {
            // The stamp is written after the rebind, so a later onlyChanged run skips the entry
            // until the source stamp changes.
            try
            {
              ((LongStore) target).setLongValue(namedObject.getName(), lm);
            } catch (IOException ex)
            {
              throw new NamingException("Error setting lastModified: "
                  + ex.getMessage());
            }
          }
        }
      }

      /* report target entries missing from the source */
      if (deliverOnRemove != null && deliverOnRemove.length > 0)
      {
        // The target is listed after the copy. Each name at this level, subcontexts included, that
        // is absent from the source list is reported; nested levels report their own.
        NamingEnumeration en = target.list(new CompositeName());

        while (en.hasMore())
        {
          NameClassPair namedObject = (NameClassPair) en.next();

          if (!origFiles.contains(namedObject.getName()))
          {
            /* deliver delete */
            for (int ii = 0; ii < deliverOnRemove.length; ii++)
              deliverOnRemove[ii]
                  .deliver((basePath == null ? "" : basePath + '/')
                      + namedObject.getName());
          }
        }
      }

      /* return number of counted objects as a result */
      return result;
    } finally {
      // Runs on every exit, so the target never stays with auto-flush disabled.
      if (target instanceof MemoryArchiveContext) {
        ((MemoryArchiveContext) target).setAutoFlush(af);
        ((MemoryArchiveContext) target).flushIfAutoFlush();
      }
    }
  }

  /**
   * Create all contexts on the path of name that have not yet been
   * created.
   * 
   * @param context
   *          the base context
   * @param name
   *          the slash-separated path
   * @exception NamingException
   *              a path element was an object, or creation failed
   */
  public static void createSubcontexts(Context context, String name)
      throws NamingException
  {
    // Only segments followed by '/' are created; the last segment is a leaf and is left alone.
    // "a/b/c.txt" creates "a" and "a/b", and "a/b/" creates both. A leading '/' makes end 0, so
    // nothing is created.
    int begin = 0;
    int end = name.indexOf('/');

    while (end > 0)
    {
      String partName = name.substring(begin, end);

      begin = end + 1;
      end = name.indexOf('/', begin);

      try
      {
        context = (Context) context.lookup(partName);
      } catch (NameNotFoundException e)
      {
        context = context.createSubcontext(partName);
      } catch (ClassCastException e)
      {
        // A segment bound to a non-context object fails the cast.
        throw new NamingException("'" + partName + "' was an object, not a "
            + "context");
      }
    }
  }
}
