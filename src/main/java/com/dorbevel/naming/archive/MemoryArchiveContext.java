/*
 * Implements a JNDI context over an in-memory archive whose bytes are either passed in directly or
 * read from a parent context under contextName. The archive is parsed lazily: most operations call
 * loadArchive when it is null, and loadArchive gets its bytes through getData. Names ending in '/'
 * act as directory markers, and subcontexts are handed out as PrefixedContext views over this
 * object. When autoFlush is set, each change serializes the whole archive and rebinds it in the
 * parent under contextName. Entry timestamps are exposed through LongStore, and lastModified
 * records the parent's timestamp so that isCurrent can detect outside changes.
 */
package com.dorbevel.naming.archive;

import com.dorbevel.ByteArrays;
import com.dorbevel.ContextBase2;
import com.dorbevel.ContextResolver;
import com.dorbevel.ContextUtils;
import com.dorbevel.LongStore;
import com.dorbevel.MapEntryEnumeration;
import com.dorbevel.PrefixedContext;
import com.dorbevel.SizeProvider;
import com.dorbevel.util.ByteString;
import com.dorbevel.zip.MemoryArchive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class MemoryArchiveContext extends ContextBase2 implements LongStore, SizeProvider, ContextResolver, Serializable
{
  protected Context parent;
  protected String contextName;
  protected boolean autoFlush;
  /**
   * Zero means the parent's timestamp has not been read yet.
   */
  protected long lastModified;
  protected MemoryArchive archive;

  public void initEmptyArchive()
  {
    // Replaces any loaded archive with an empty one. Nothing is flushed.
    archive = new MemoryArchive(new byte[0], 0, 0, contextName);
  }

  public Context getParent()
  {
    return parent;
  }

  public String getContextName()
  {
    return contextName;
  }

  public synchronized ByteString getEntryData(String name) throws NamingException
  {
    try
    {
      if (archive == null)
      {
        loadArchive();
      }

      // A null result means no entry with that exact name exists; lookup relies on this to fall
      // back to directory handling.
      return archive.readEntry(name);
    }
    catch (IOException e)
    {
      throw new NamingException("IO error: " + e.getMessage());
    }
  }

  public synchronized Object lookup(String name) throws NamingException
  {
    final ByteString data = getEntryData(name);

    if (data == null)
    {
      // archive is non-null here because getEntryData loaded it. A name with no data but with a
      // directory returns a subcontext view rather than bytes.
      if (!archive.hasDirectory(name))
      {
        throw new NameNotFoundException(name);
      }
      else
      {
        return new PrefixedContext(this, name);
      }
    }

    return data.toByteArray();
  }

  public MemoryArchive getArchive()
    throws IOException, NamingException
  {
    if (archive == null)
    {
      loadArchive();
    }

    return archive;
  }

  public ByteString getData()
    throws NamingException
  {
    try
    {
      // A loaded archive is always serialized from memory, so the parent is consulted only while
      // nothing is loaded.
      if (archive != null)
      {
        return archive.toByteString();
      }
    }
    catch (IOException e)
    {
      throw new NamingException("IO error: " + e.getMessage());
    }

    if (parent == null)
    {
      return null;
    }

    try
    {
      try
      {
        if (parent instanceof LongStore)
        {
          // Records the parent's timestamp before the bytes are read, giving isCurrent a reference
          // point. A failure to read the timestamp does not stop the read.
          lastModified = ((LongStore)parent).getLongValue(contextName);
        }
      }
      catch (IOException e)
      {
        // ignore error
      }

      return ContextUtils.readBytes(new Context[]{parent}, contextName);
    }
    catch (NameNotFoundException e)
    {
      // A missing binding yields null, which loadArchive turns into an IOException.
      return null;
    }
  }

  public void flushIfAutoFlush() throws NamingException
  {
    if (autoFlush)
    {
      try
      {
        flushToParent();
      }
      catch (IOException e)
      {
        throw new NamingException("IO Error: " + e.getMessage());
      }
    }
  }

  public void writeArchive(OutputStream os) throws IOException, NamingException
  {
    if (archive == null)
    {
      loadArchive();
    }

    ByteString byteString = archive.toByteString();

    os.write(byteString.data, byteString.offset, byteString.length);
  }

  /**
   * Does nothing without a parent. Otherwise the parent's binding is replaced by the complete
   * archive bytes, not by the changed entries alone.
   */
  public void flushToParent() throws IOException, NamingException
  {
    if (parent != null)
    {
      final ByteArrayOutputStream baos = new ByteArrayOutputStream();

      writeArchive(baos);
      baos.flush();

      parent.rebind(contextName, baos.toByteArray());
    }
  }

  public void bind(String name, Object object) throws NamingException
  {
    try
    {
      if (archive == null)
      {
        loadArchive();
      }

      // bind refuses to overwrite an existing entry, while rebind below overwrites without
      // checking. The bound object must be a byte array.
      if (archive.containsEntry(name))
      {
        throw new NameAlreadyBoundException(name);
      }

      archive.putEntry(name, (byte[])object, System.currentTimeMillis());

      if (autoFlush)
      {
        flushToParent();
      }
    }
    catch (IOException e)
    {
      throw new NamingException("IO error: " + e.getMessage());
    }
  }

  public void rebind(String name, Object object) throws NamingException
  {
    try
    {
      if (archive == null)
      {
        loadArchive();
      }

      archive.putEntry(name, object, System.currentTimeMillis());

      if (autoFlush)
      {
        flushToParent();
      }
    }
    catch (IOException e)
    {
      throw new NamingException("IO error: " + e.getMessage());
    }
  }

  public boolean setLongValue(String name, long value) throws IOException
  {
    // ugly hack;
    if (name.endsWith("/"))
    {
      // Drops one trailing slash so that a directory-style name such as "lib/a.zip/" addresses the
      // entry "lib/a.zip".
      name = name.substring(0, name.length() - 1);
    }

    try
    {
      if (archive == null)
      {
        loadArchive();
      }

      ByteString data = archive.readEntry(name);

      // Only an existing entry is rewritten, with the same bytes and value as its time. A missing
      // entry changes nothing, yet the method still flushes and returns true.
      if (data != null)
      {
        archive.putEntry(name, data.toByteArray(), value);
      }

      // setLongValue triggers write ..
      if (autoFlush)
      {
        flushToParent();
      }

      return true;
    }
    catch (NamingException e)
    {
      throw new IOException(e.getMessage());
    }
  }

  public long getLongValue(String name) throws IOException
  {
    // ugly hack;
    if (name.endsWith("/"))
    {
      name = name.substring(0, name.length() - 1);
    }

    try
    {
      if (archive == null)
      {
        loadArchive();
      }

      // Returns the entry's stored time, which setLongValue may have overridden.
      return archive.getEntryTime(name);
    }
    catch (NamingException e)
    {
      throw new IOException("Naming error: " + e.getMessage());
    }
  }

  public long getSize(String name) throws IOException
  {
    try
    {
      if (archive == null)
      {
        loadArchive();
      }
    }
    catch (NamingException e)
    {
      throw new IOException("Naming error: " + e.getMessage());
    }

    return archive.getEntrySize(name);
  }

  public void loadArchive()
    throws IOException, NamingException
  {
    // If an archive is already loaded, getData returns its own serialized bytes, so calling this
    // again re-parses the current contents rather than re-reading the parent.
    ByteString data = getData();

    if (data == null)
    {
      throw new IOException("unable to find " + contextName);
    }
    else
    {
      archive = new MemoryArchive(data.data, data.offset, data.length, contextName);
    }
  }

  public synchronized void unloadArchive()
  {
    // The next access reloads from the parent, so changes that were not flushed are discarded.
    archive = null;
  }

  public String getNameInNamespace()
  {
    return toString();
  }

  public String toString()
  {
    try
    {
      // Builds the display name from the parent's namespace name plus '/' and contextName.
      return parent == null ? "<unknown>" : parent.getNameInNamespace() + '/' + contextName;
    }
    catch (NamingException e)
    {
      return "<unknown>";
    }
  }

  public Context resolveContext(String name) throws NamingException
  {
    // Resolves a name relative to this archive's own location in the parent; asking for this
    // archive's own name fails at the end of the method.
    if (contextName == null || !name.equals(contextName))
    {
      if (parent == null)
      {
        throw new NameNotFoundException(name);
      }

      int lastIndex = contextName.lastIndexOf('/');

      // Prepends the directory of contextName. For example, contextName "lib/a.zip" and name
      // "b.zip" give "lib/b.zip".
      if (lastIndex > 0)
      {
        name = contextName.substring(0, lastIndex + 1).concat(name);
      }

      if (parent instanceof MemoryArchiveContext)
      {
        final MemoryArchiveContext parentContext = (MemoryArchiveContext)parent;
        // When the parent is also a memory archive, the sibling's bytes are read straight from it
        // without a lookup.
        final ByteString data = parentContext.getEntryData(name);

        try
        {
          lastIndex = name.lastIndexOf('/');

          if (data != null)
          {
            // The new context's parent is the directory holding the entry. For "lib/b.zip" that is
            // parent.lookup("lib"), and the context name becomes "b.zip"; a name without '/' uses
            // parent and the whole name.
            return new MemoryArchiveContext(lastIndex < 0 ? parent : (Context) parent.lookup(name.substring(0, lastIndex)),
                                            lastIndex < 0 ? name : name.substring(lastIndex + 1),
                                            data.data,
                                            data.offset,
                                            data.length,
                                            autoFlush);
          }
        }
        catch (IOException e)
        {
          throw new NamingException(e.getMessage());
        }
      }

      Object object = parent.lookup(name);

      if (object instanceof Context)
      {
        return (Context)object;
      }

      if (object instanceof byte[])
      {
        try
        {
          lastIndex = name.lastIndexOf('/');

          return new MemoryArchiveContext(lastIndex < 0 ? parent : (Context) parent.lookup(name.substring(0, lastIndex)),
                                          lastIndex < 0 ? name : name.substring(lastIndex + 1),
                                          (byte[])object,
                                          0,
                                          ((byte[])object).length,
                                          autoFlush);
        }
        catch (IOException e)
        {
          // ignore
        }
      }

      throw new NameNotFoundException(name);
    }

    throw new NamingException("Relative was myself");
  }

  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }

    if (!(obj instanceof MemoryArchiveContext))
    {
      return false;
    }

    final MemoryArchiveContext other = (MemoryArchiveContext)obj;

    // The parent and contextName are compared only when both sides have them set; a null on either
    // side counts as a match.
    if (parent != null && other.parent != null && !parent.equals(other.parent))
    {
      return false;
    }

    if (contextName != null && other.contextName != null && !contextName.equals(other.contextName))
    {
      return false;
    }

    try
    {
      // Archive bytes are compared only when both archives are loaded; otherwise the two objects
      // count as equal once parent and name have passed.
      if (archive != null && other.archive != null)
      {
        final ByteString data = archive.toByteString();
        final ByteString otherData = other.getData();

        if (archive == null || ByteArrays.regionMatches(data.data, data.offset, data.length, otherData.data, otherData.offset, otherData.length))
        {
          return true;
        }

        return false;
      }

      return true;
    }
    catch (NamingException e)
    {
      return false;
    }
    catch (IOException e)
    {
      return false;
    }
  }

  public int hashCode()
  {
    // Combines only the parent and contextName, leaving archive contents out.
    int hashCode = parent == null ? 0 : parent.hashCode();

    if (contextName != null)
    {
      hashCode += contextName.hashCode();
    }

    return hashCode;
  }

  public MemoryArchiveContext(Context context, String name, byte[] data, int offset, int length, boolean autoFlush)
    throws IOException, NamingException
  {
    // Data may be null only when both a parent and a name are given. In that case the archive is
    // loaded from the parent on first use.
    if (context == null || name == null)
    {
      if (data == null)
      {
        throw new NullPointerException("Both data and parent was null");
      }
    }

    this.parent = context;
    this.contextName = name;

    this.autoFlush = autoFlush;

    if (data != null)
    {
      this.archive = new MemoryArchive(data, offset, length, contextName);
    }
  }

  public void setAutoFlush(boolean autoFlush)
  {
    this.autoFlush = autoFlush;
  }

  public boolean isAutoFlush()
  {
    return autoFlush;
  }

  public long getLastModified()
  {
    // The parent's timestamp is fetched lazily and cached; it stays 0 if the parent is not a
    // LongStore or the read fails.
    if (lastModified == 0)
    {
      try
      {
        if (parent instanceof LongStore)
        {
          lastModified = ((LongStore)parent).getLongValue(contextName);
        }
      }
      catch (IOException e)
      {
        // just ignore

      }
    }

    return lastModified;
  }

  public boolean isCurrent()
  {
    // With no recorded timestamp, the archive is treated as current. A read failure counts as
    // stale, and a parent that is not a LongStore is never checked.
    if (lastModified == 0)
    {
      return true;
    }

    if (parent instanceof LongStore)
    {
      try
      {
        return ((LongStore)parent).getLongValue(contextName) == lastModified;
      }
      catch (IOException e)
      {
        return false;
      }
    }

    return true;
  }

  public Object addToEnvironment(String propName, Object propVal)
  {
    // No environment is kept, so the property is ignored.
    return null;
  }

  public synchronized Context createSubcontext(String name) throws NamingException
  {
    try
    {
      if (archive == null)
      {
        loadArchive();
      }

      // A subcontext exists only as an empty entry named name + '/'.
      archive.putEntry(name + '/', new byte[0], System.currentTimeMillis());

      if (autoFlush)
      {
        flushToParent();
      }

      return new PrefixedContext(this, name);
    }
    catch (IOException e)
    {
      throw new NamingException("IO error: " + e.getMessage());
    }
  }

  public synchronized void destroySubcontext(String name) throws NamingException
  {
    try
    {
      if (archive == null)
      {
        loadArchive();
      }

      // Puts null under the directory marker, the same null-data put that unbind and rename use on
      // a name they drop. Entries beneath the marker are not touched.
      archive.putEntry(name + '/', null, System.currentTimeMillis());

      if (autoFlush)
      {
        flushToParent();
      }
    }
    catch (IOException e)
    {
      throw new NamingException("IO error: " + e.getMessage());
    }
  }

  public void close()
  {
    // Drops the parsed archive without flushing, so unflushed changes are lost.
    archive = null;
  }

  public Hashtable getEnvironment()
  {
    return new Hashtable();
  }

  public synchronized NamingEnumeration list(String name) throws NamingException
  {
    return listEntries(name, false);
  }

  public synchronized NamingEnumeration listEntries(String name, boolean withObjects) throws NamingException
  {
    try
    {
      if (archive == null)
      {
        loadArchive();
      }

      final Map map = new HashMap();
      // The prefix is "" for the root and name + "/" otherwise, and only entries starting with it
      // are children.
      final String fullName = name.equals("") ? "" : name.concat("/");

      for (Iterator entryIter = archive.listEntries().iterator(); entryIter.hasNext();)
      {
        final String lastEntry = entryIter.next().toString();

        if (lastEntry.startsWith(fullName))
        {
          // entry lies below a nested directory: list that directory as a context
          if (lastEntry.lastIndexOf('/') != name.length() &&
              (name.length() != 0 ? true : lastEntry.lastIndexOf('/') >= 0))
          {
            // Takes the text between the prefix and the next '/'. The map is keyed by child name,
            // so many entries under "b" yield a single "b" entry.
            String tmpName = lastEntry.substring(fullName.length(), lastEntry.indexOf('/', name.length() + 1));

            if (withObjects)
            {
              map.put(tmpName, new Object[]{"javax.naming.Context", new PrefixedContext(this, fullName + tmpName)});
            }
            else
            {
              map.put(tmpName, "javax.naming.Context");
            }
          }
          else if (!lastEntry.endsWith("/"))
          {
            if (withObjects)
            {
              map.put(lastEntry.substring(fullName.length()), new Object[]{"java.lang.Object", archive.readEntry(lastEntry)});
            }
            else
            {
              map.put(lastEntry.substring(fullName.length()), "java.lang.Object");
            }
          }
          else if (lastEntry.length() != name.length() + 1)
          {
            if (withObjects)
            {
              map.put(lastEntry.substring(fullName.length(), lastEntry.length() - 1), new Object[]{"javax.naming.Context", new PrefixedContext(this, lastEntry)});
            }
            else
            {
              map.put(lastEntry.substring(fullName.length(), lastEntry.length() - 1), "javax.naming.Context");
            }
          }
        }
      }

      // withObjects decides whether values are the bare class-name strings or class-and-object
      // pairs.
      return new MapEntryEnumeration(map, withObjects);
    }
    catch (IOException e)
    {
      throw new NamingException("IO error: " + e.getMessage());
    }
  }

  public NamingEnumeration listBindings(String name) throws NamingException
  {
    return listEntries(name, true);
  }

  public Object lookupLink(String name)
  {
    throw new UnsupportedOperationException("lookupLink is not supported");
  }

  public Object removeFromEnvironment(String propName)
  {
    return null;
  }

  public synchronized void rename(String from, String to) throws NamingException
  {
    try
    {
      if (archive == null)
      {
        loadArchive();
      }

      // Only the single entry named from is moved; its new copy receives the current time, not the
      // old timestamp.
      ByteString data = archive.readEntry(from);

      if (data == null)
      {
        throw new javax.naming.NameNotFoundException(from);
      }

      archive.putEntry(from, null, System.currentTimeMillis());
      archive.putEntry(to, data.toByteArray(), System.currentTimeMillis());

      if (autoFlush)
      {
        flushToParent();
      }
    }
    catch (IOException e)
    {
      throw new NamingException("IO error: " + e.getMessage());
    }
  }

  public synchronized void unbind(String name) throws NamingException
  {
    try
    {
      if (archive == null)
      {
        loadArchive();
      }

      // A name without data is retried as a directory marker, so unbind("b") removes "b/" when
      // only that exists. The exception then reports the name with the slash.
      if (archive.findEntry(name) < 0)
      {
        name = name + '/';

        if (archive.findEntry(name) < 0)
        {
          throw new NameNotFoundException(name);
        }
      }

      archive.putEntry(name, null, System.currentTimeMillis());

      if (autoFlush)
      {
        flushToParent();
      }
    }
    catch (IOException e)
    {
      throw new NamingException("IO error: " + e.getMessage());
    }
  }

  public MemoryArchiveContext(byte[] data, boolean autoFlush) throws NamingException, IOException
  {
    // Builds an archive with no parent. flushToParent therefore never writes anything, and
    // toString gives "<unknown>".
    this(null, null, data, 0, data == null ? 0 : data.length, autoFlush);
  }
}
