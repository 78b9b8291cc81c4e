/*
 * Presents a ZIP file as a naming context in which a name is either a data entry or a subcontext,
 * shown as a '/'-separated path prefix or an empty entry. Every bind, rebind, unbind,
 * createSubcontext and destroySubcontext goes through updateBinding. It checks the name against
 * the archive and the pending map, then records the change in the map using identity markers.
 * syncAndRelease then rewrites the whole archive and closes the shared ZipFile handle, unless
 * burst mode keeps changes pending. Lookups and listings first flush pending changes with
 * refreshArchive so they read an up-to-date archive.
 */
package com.dorbevel;

import com.dorbevel.io.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;

/**
 * Naming context backed by a ZIP archive. Changes are kept pending and
 * the archive is rewritten when they are synced.
 */
public class ArchiveContext
        extends ContextBase2
        implements LongStore, SizeProvider, ContextResolver
{

  /**
   * Stored in the pending map for a removed name; copyEntriesTo skips it, so the name vanishes
   * from the rewritten archive. All markers are compared by identity.
   */
  final private static Object NULL_VALUE = new Object();
  /**
   * Passed to updateBinding only by destroySubcontext to ask for recursive removal; that branch
   * returns or throws before anything is put, so it never lands in the pending map.
   */
  final private static Object DESTROY_MARKER = new Object();
  /**
   * Pending value for a newly created subcontext, written out as an empty entry whose name ends in
   * '/'. Only this instance counts, so a caller's own empty byte array is stored as plain data.
   */
  final private static byte[] SUBCONTEXT_MARKER = new byte[0];

  /**
   * Maps a name to its new value, NULL_VALUE or SUBCONTEXT_MARKER; null while nothing is pending,
   * created by getPendingMap and reset to null after every write attempt.
   */
  protected Map pendingEntries;
  protected String currentName;
  protected File archiveFile;
  /**
   * Opened lazily and set back to null whenever it is closed; it must be closed before the archive
   * file is overwritten.
   */
  protected ZipFile zipFile;
  /**
   * When true, syncAndRelease leaves changes pending and the handle open, so a run of updates
   * costs a single rewrite of the archive.
   */
  protected boolean burstMode;

  public File getArchiveFile()
  {
    return this.archiveFile;
  }

  public synchronized void setBurstMode(boolean mode)
          throws NamingException
  {
    // Turning the mode off flushes everything pending at once, because the following sync is no
    // longer skipped.
    this.burstMode = mode;
    syncAndRelease();
  }

  public String getNameInNamespace()
          throws NamingException
  {
    if (archiveFile != null)
    {
      return this.archiveFile.getPath();
    }
    return null;
  }

  /**
   * Converts a stored entry into the object returned by lookups.
   */
  protected Object wrapEntry(ZipEntry entry)
          throws IOException, NamingException
  {
    // lookup calls this only for entries that hold data; the base behaviour hands back the
    // ZipEntry itself.
    return entry;
  }

  /**
   * Writes a pending binding as an entry of the new archive.
   */
  protected void writeEntry(ZipOutputStream zos, String name, Object value)
          throws IOException, NamingException
  {
    // Only an empty entry carrying the name is written here; the value's content is not stored.
    zos.putNextEntry(new ZipEntry(name));
    zos.closeEntry();
  }

  public void rebind(String name, Object value)
          throws NamingException
  {
    // Null is rejected because updateBinding treats a null value as a removal.
    if (value == null)
    {
      throw new NullPointerException("value");
    }

    // overwrite=true lets an existing data entry be replaced without NameAlreadyBoundException.
    updateBinding(name, value, true);
  }

  public void unbind(String name)
          throws NamingException
  {
    // With overwrite=true there is no existence check, so unbinding a name that is absent just
    // records a removal.
    updateBinding(name, null, true);
  }

  public void bind(String name, Object value)
          throws NamingException
  {
    if (value == null)
    {
      throw new NullPointerException("value");
    }

    // overwrite=false fails with NameAlreadyBoundException if the name exists in the archive or
    // among pending changes.
    updateBinding(name, value, false);
  }

  public ZipFile getZipFile() throws IOException
  {
    if (zipFile == null)
    {
      // Opening a missing file fails with an IOException, so paths that may run before the archive
      // exists check archiveFile.exists() first.
      zipFile = new ZipFile(archiveFile);
    }

    return zipFile;
  }

  public Map getPendingMap()
  {
    if (pendingEntries == null)
    {
      pendingEntries = new HashMap();
    }

    return pendingEntries;
  }

  /**
   * Returns 0 if the name does not exist, 1 for a data entry and 2 for a subcontext (directory).
   */
  protected int checkEntryType(String name)
          throws IOException
  {
    // Only the archive on disk is consulted; updateBinding lays the pending changes over it.
    if (!archiveFile.exists())
    {
      // No archive on disk means nothing has been stored yet.
      return 0;
    }

    ZipEntry e = getZipFile().getEntry(name);

    if (e != null)
    {
      // Zero or unknown size counts as a subcontext, e.g. an empty entry "conf" gives 2 while a
      // 40-byte "conf" gives 1.
      boolean hasData = (e.getSize() > 0);
      return hasData ? 1 : 2;
    }

    // No such entry. May still be a subcontext
    name += "/";
    for (Enumeration enumeration = getZipFile().entries(); enumeration.hasMoreElements();)
    {
      ZipEntry element = (ZipEntry) enumeration.nextElement();

      if (element.getName().startsWith(name))
      {
        return 2;
      }
    }

    return 0;
  }

  public synchronized Object updateBinding(String name, Object value, boolean overwrite)
          throws NamingException
  {
    try
    {
      // Check if the entry exists so that this won't cause collisions in the zip file.
      int entryType = checkEntryType(name);
      // A pending change outranks the archive: NULL_VALUE gives 0, SUBCONTEXT_MARKER gives 2 and
      // any other value gives 1. For example, a data entry that was unbound but not yet flushed
      // counts as absent, so bind succeeds.
      if (pendingEntries != null && pendingEntries.containsKey(name))
      {
        Object pending = pendingEntries.get(name);
        entryType = (pending == NULL_VALUE) ? 0 : ((pending == SUBCONTEXT_MARKER) ? 2 : 1);
      }

      if (value == DESTROY_MARKER)
      {
        //Delete directory and all its children.
        if (entryType == 2)
        {
          // The subcontext and all under it, pending or in the archive, are removed, and the write
          // of all pending changes is forced even in burst mode.
          currentName = name;
          // Calling setValue while iterating is not a structural change, so the iteration stays
          // valid; pending names at or below the subcontext become removals.
          for (Iterator iterator = getPendingMap().entrySet().iterator(); iterator.hasNext();)
          {
            Map.Entry pending = (Map.Entry) iterator.next();
            String key = (String) pending.getKey();
            if (key.equals(name) || key.startsWith(name + "/"))
              pending.setValue(NULL_VALUE);
          }
          // Archive entries at or under the name, including a directory entry such as "a/", are
          // added as removals too, so none survive the rewrite.
          if (archiveFile.exists())
          {
            for (Enumeration enumeration = getZipFile().entries(); enumeration.hasMoreElements();)
            {
              String key = ((ZipEntry) enumeration.nextElement()).getName();
              if (key.equals(name) || key.startsWith(name + "/"))
                getPendingMap().put(key, NULL_VALUE);
            }
          }
          // The forced write runs even in burst mode; afterwards the finally block's
          // syncAndRelease finds nothing pending and no handle open.
          syncAndReleaseForced(true);
          return null;
        }
        else if (entryType == 1)
        {
          throw new NotContextException(name);
        }
        else
        {
          throw new NameNotFoundException(name);
        }
      }

      //Creating new directory
      if (value == SUBCONTEXT_MARKER)
      {
        // A subcontext can't be created over any existing name, whether it is data or another
        // subcontext.
        if (entryType != 0)
        {
          throw new NameAlreadyBoundException(name);
        }
      }
      else
      {
        if (!overwrite && entryType != 0)
        {
          throw new NameAlreadyBoundException(name);
        }
      }

      if (value == null)
      {
        // null is stored as NULL_VALUE so containsKey can tell a pending removal apart from no
        // change at all.
        getPendingMap().put(name, NULL_VALUE);
      }
      else
      {
        getPendingMap().put(name, value);
      }
    }
    catch (IOException ioe)
    {
      throw new NamingException("IO Error: " + ioe.getMessage());
    }
    finally
    {
      // Runs on every exit, including a thrown NameAlreadyBoundException, so earlier pending
      // changes are still flushed outside burst mode.
      syncAndRelease();
    }

    if (value == SUBCONTEXT_MARKER)
    {
      // Only subcontext creation returns a context, which createSubcontext casts; other updates
      // return null.
      return new PrefixedContext(this, name);
    }
    else
    {
      return null;
    }
  }

  protected void syncAndRelease()
          throws NamingException
  {
    syncAndReleaseForced(false);
  }

  protected void syncAndReleaseForced(boolean forced)
          throws NamingException
  {
    // In burst mode nothing happens unless forced, so pending changes and the open handle both
    // persist.
    if (!burstMode || forced)
    {
      if (pendingEntries != null)
      {
        try
        {
          writePendingChanges();
        }
        catch (IOException ioe)
        {
          throw new NamingException("IO Error: " + ioe.getMessage());
        }
        finally
        {
          // The pending map is dropped even when the write fails, so a failed batch is discarded
          // rather than retried.
          pendingEntries = null;
        }
      }

      // Closing here keeps the archive from being held open between operations.
      if (zipFile != null)
      {
        try
        {
          zipFile.close();
          zipFile = null;
        }
        catch (IOException ioe)
        {
          // The field is cleared before rethrowing so the next access reopens a fresh handle.
          zipFile = null;
          throw new NamingException("IO Error: " + ioe.getMessage());
        }
      }
    }
  }

  public synchronized void rename(String oldName, String newName)
          throws NamingException
  {
    Object old = null;
  }

  /**
   * Copy contents of zipfile to outputstream (skip updated files), then write pending entries.
   * @param zos Output stream to write
   */
  protected void copyEntriesTo(ZipOutputStream zos)
          throws IOException, NamingException
  {
    // With no archive on disk yet, only the pending entries are written.
    if (archiveFile.exists())
    {
      // Open zip file, have a look what's inside and copy to output.
      Enumeration enumeration = getZipFile().entries();

      while (enumeration.hasMoreElements())
      {
        ZipEntry entry = (ZipEntry) (enumeration.nextElement());

        // entries with pending changes are written afterwards
        String key = entry.getName();

        // Names with a pending change are written, or left out, by the second loop, so each name
        // appears at most once in the output.
        if (getPendingMap().containsKey(key))
        {
          continue;
        }

        // A known size is read into an exact buffer; a size of zero or less takes the buffer from
        // IOUtils.getContent instead.
        int size = (int) (entry.getSize());
        InputStream is = zipFile.getInputStream(entry);
        int read = 0;
        byte[] buffer;

        if (size > 0)
        {
          buffer = new byte[size];
        }
        else
        {
          buffer = IOUtils.getContent(is);
        }

        if (size > 0)
        {
          // read may return fewer bytes than requested, so the loop keeps filling the buffer until
          // it is full or the stream ends; for example, 10 bytes may arrive as 6 and then 4.
          for (int lastRead = 0; read < size;)
          {
            lastRead = is.read(buffer, read, buffer.length - read);
            if (lastRead < 0)
            {
              break;
            }
            read += lastRead;
          }
        }

        is.close();
        // Only the name and size are carried over to the new entry.
        ZipEntry ze = new ZipEntry(entry.getName());
        ze.setSize(buffer.length);
        zos.putNextEntry(ze);
        zos.write(buffer);
        zos.flush();
        zos.closeEntry();
      }
    }

    // Pending entries go last, after all unchanged archive entries.
    for (Iterator iterator = getPendingMap().entrySet().iterator(); iterator.hasNext();)
    {
      Map.Entry entry = (Map.Entry) iterator.next();

      if (entry.getValue() == NULL_VALUE)
      {
        continue;
      }

      if (entry.getValue() == SUBCONTEXT_MARKER)
      {
        // Conceptual directories are entries that end with a '/' char
        ZipEntry zipEntry = new ZipEntry((String) entry.getKey() + '/');

        zos.putNextEntry(zipEntry);
        zos.flush();
        zos.closeEntry();
      }
      else
      {
        String key = (String) entry.getKey();

        // Data values are written through writeEntry, so the stored form depends on that method.
        writeEntry(zos, key, entry.getValue());
      }
    }
  }

  /**
   * Write pending changes and refresh handle so that changes are visible in this JVM 
   */
  public void refreshArchive()
          throws NamingException
  {
    try
    {
      // Pending changes are written whether or not burst mode is on.
      writePendingChanges();

      // In burst mode the handle stays open for later reads; otherwise callers open it themselves
      // and syncAndRelease closes it.
      if (zipFile == null && burstMode)
      {
        zipFile = new ZipFile(archiveFile);
      }
    }
    catch (IOException ioe)
    {
      throw new NamingException("IO Error: " + ioe.getMessage());
    }
  }

  protected void writePendingChanges()
          throws IOException, NamingException
  {
    if (pendingEntries != null)
    {
      try
      {
        // The new archive is built fully in memory, because copyEntriesTo reads from the very file
        // that is about to be overwritten.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(baos);
        copyEntriesTo(zos);
        zos.flush();
        zos.close();
        byte[] bytes = baos.toByteArray();
        // Close this one, we'll create a new one
        if (zipFile != null)
        {
          // The old handle is closed before the file is truncated and replaced.
          zipFile.close();
          zipFile = null;
        }
        FileOutputStream fos = new FileOutputStream(archiveFile);
        try
        {
          fos.write(bytes);
        }
        finally
        {
          fos.close();
        }

      }
      finally
      {
        // Cleared even when building or writing fails.
        pendingEntries = null;
      }

    }
  }

  public synchronized Object lookup(String name)
          throws NamingException
  {
    // An empty name names this context itself.
    if (name.equals(""))
    {
      return this;
    }

    try
    {
      {
        // Flushes pending changes so the lookup sees them.
        refreshArchive();
      }

      if (zipFile == null)
      {
        zipFile = new ZipFile(archiveFile);
      }

      ZipEntry entry = zipFile.getEntry(name);

      if (entry == null)
      {
        // Ok, perhaps we have child entries
        if (hasChildEntries(name, zipFile.entries()))
        {
          return new PrefixedContext(this, name);
        }

        throw new NameNotFoundException(name);
      }

      // An entry is a subcontext when its size is zero or less or it is a directory; only a
      // non-directory with data goes to wrapEntry.
      if (!(entry.getSize() > 0 && entry.isDirectory() == false))
      {
        // Empty entries and directories are subcontexts
        return new PrefixedContext(this, name);
      }
      else
      {
        return wrapEntry(entry);
      }
    }
    catch (IOException ioe)
    {
      throw new NamingException("IO Error: " + ioe.getMessage());
    }
    finally
    {
      // Releases the handle even after a successful return.
      syncAndRelease();
    }
  }

  public synchronized NamingEnumeration list(String name)
          throws NamingException
  {
    List entries = new ArrayList();
    List tmp = new ArrayList();
    // Entries below a non-root name must start with "name/"; at the root every entry matches.
    String nameToUse = name.equals("") ? "" : (name + "/");

    try
    {
      refreshArchive();

      if (zipFile == null)
      {
        zipFile = new ZipFile(archiveFile);
      }

      Enumeration enumeration = zipFile.entries();

      while (enumeration.hasMoreElements())
      {
        ZipEntry ze = (ZipEntry) (enumeration.nextElement());
        String entryName = ze.getName();

        if (entryName.startsWith(nameToUse))
        {
          // A direct child has its last '/' right after the prefix, or at the root no '/' at all.
          // For name "a", "a/x" has its last slash at 1, equal to the length 1, so it is direct,
          // while "a/b/c" is not.
          if (entryName.lastIndexOf('/') == name.length() ||
                  (name.length() == 0 && entryName.lastIndexOf('/') < 0))
          {
            // This is an entry
            if (ze.getSize() > 0)
            {
              entries.add(ze);
            }
            else if (entryName.length() != name.length() + 1 &&
                    !tmp.contains(ze.getName()))
            {
              tmp.add(ze.getName());
            }
          }
          else
          {
            // This is a conceptual directory. We have to add it to the enumeration
            String dirName = entryName.substring(0,
                    entryName.indexOf('/', name.length() + 1));

            // Several entries under the same directory add that directory only once.
            if (tmp.contains(dirName))
            {
              continue;
            }

            tmp.add(dirName);
          }
        }
      }

      for (int cnt = 0; cnt < tmp.size(); cnt++)
      {
        // Each collected directory becomes a synthetic entry ending in '/' and comes after the
        // data entries.
        entries.add(new ZipEntry(((String) tmp.get(cnt)) + '/'));
      }

      return new ZipEntryNamingEnumeration(entries, this);
    }
    catch (IOException ioe)
    {
      throw new NamingException("IO Error: " + ioe.getMessage());
    }
    finally
    {
      syncAndRelease();
    }
  }

  /**
   * Find out if there are children to the name.
   */
  protected boolean hasChildEntries(String name, Enumeration enumeration)
  {
    while (enumeration.hasMoreElements())
    {
      ZipEntry ze = (ZipEntry) (enumeration.nextElement());
      String entryName = ze.getName();

      // Reports true when some entry lies under "name/" or the entry equal to the name is empty.
      if (entryName.startsWith(name))
      {
        if (entryName.startsWith(name + "/"))
        {
          return true;
        }

        if (entryName.length() == name.length() && ze.getSize() <= 0)
        {
          return true;
        }
      }
    }

    return false;
  }

  public synchronized NamingEnumeration listBindings(String name)
          throws NamingException
  {
    throw new OperationNotSupportedException("Listing not supported");
  }

  synchronized public void destroySubcontext(String name)
          throws NamingException
  {
    // overwrite is irrelevant here; only the recursive-removal branch of updateBinding runs.
    updateBinding(name, DESTROY_MARKER, true);
  }

  synchronized public Context createSubcontext(String name)
          throws NamingException
  {
    // The cast holds because the SUBCONTEXT_MARKER path either returns a PrefixedContext or
    // throws.
    return (Context) updateBinding(name, SUBCONTEXT_MARKER, false);
  }

  public synchronized Object lookupLink(String name)
          throws NamingException
  {
    throw new OperationNotSupportedException("lookupLink() not supported");
  }

  public Object addToEnvironment(String propName, Object propVal)
          throws NamingException
  {
    // Only "burstmode" is recognised, parsed from the value's toString ignoring case. Unlike
    // setBurstMode, turning it off here flushes nothing until the next sync.
    if (propName.equals("burstmode"))
    {
      burstMode = Boolean.parseBoolean(propVal.toString());
    }

    // else, we don't do anything

    return null;
  }

  public Object removeFromEnvironment(String propName)
          throws NamingException
  {
    return null;
  }

  public Hashtable getEnvironment()
          throws NamingException
  {
    // A new empty table is returned each time; settings made through addToEnvironment do not
    // appear in it.
    return new Hashtable();
  }

  public void close()
          throws NamingException
  {
    try
    {
      // Writes pending changes even in burst mode, then drops the handle.
      writePendingChanges();
      if (zipFile != null)
      {
        zipFile.close();
      }
      zipFile = null;
    }
    catch (IOException ioe)
    {
      zipFile = null;
      throw new NamingException("IO Error: " + ioe.getMessage());
    }
  }

  public boolean setLongValue(String key, long l)
  {
    // Always reports that nothing was stored.
    return false;
  }

  public long getLongValue(String key)
          throws IOException
  {
    try
    {
      if (zipFile == null)
      {
        zipFile = new ZipFile(archiveFile);
      }
      // The entry is fetched before syncAndRelease may close the handle; the ZipEntry object keeps
      // its fields after the close.
      ZipEntry zipEntry = zipFile.getEntry(key);
      syncAndRelease();
      if (zipEntry != null)
      {
        return zipEntry.getTime();
      }
    }
    catch (NamingException ne)
    {
      throw new IOException(ne.getMessage());
    }
    // -1 signals that the key has no entry.
    return -1;
  }

  public long getSize(String key)
          throws IOException
  {
    if (zipFile == null)
    {
      zipFile = new ZipFile(archiveFile);
    }

    ZipEntry zipEntry = zipFile.getEntry(key);

    try
    {
      syncAndRelease();

      if (zipEntry == null)
      {
        // A missing key reports 0, the same as an empty entry.
        return 0;
      }
      return zipEntry.getSize();
    }
    catch (NamingException ne)
    {
      throw new IOException(ne.getMessage());
    }
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof ArchiveContext))
    {
      return false;
    }

    // Two contexts are equal when they wrap the same archive file; hashCode is derived from the
    // same file, so the two stay consistent.
    return ((ArchiveContext) o).archiveFile.equals(archiveFile);
  }

  public int hashCode()
  {
    return archiveFile.hashCode() + 5;
  }

  public Context resolveContext(String relativeName)
          throws NamingException
  {
    // Resolving the archive's own file name is refused.
    if (relativeName.equals(archiveFile.getName()))
    {
      throw new NamingException("Relative was myself");
    }

    // The relative name is resolved next to the archive, e.g. "/data/app.zip" with "lib.zip" gives
    // "/data/lib.zip". If the path has no separator, the name is used as is.
    String alternative = archiveFile.getPath().substring(0, archiveFile.getPath().lastIndexOf(File.separator) + 1) + relativeName;

    File relativeFile = new File(alternative);

    if (!relativeFile.exists())
    {
      throw new NamingException("Relative " + relativeName + " does not exist (" + alternative + ')');
    }

    // A directory gets a file-based context and a file gets an archive context, picked by this
    // object's runtime class. The instanceof checks run in order, so a class matching both takes
    // the first branch.
    if (relativeFile.isDirectory())
    {
      if (this instanceof ArchiveContext2)
      {
        return new FileBlobContext(relativeFile, null);
      }
      else if (this instanceof FileStore)
      {
        return new FileClassContext(relativeFile, null);
      }
      else
      {
        return new FileSystemContext(relativeFile, null);
      }
    }
    else
    {
      if (this instanceof ArchiveContext2)
      {
        return new ArchiveContext2(relativeFile, false);
      }
      else if (this instanceof FileStore)
      {
        return new FileStore(relativeFile, false);
      }
      else
      {
        return new ArchiveContext(relativeFile, false);
      }
    }
  }

  public String toString()
  {
    return archiveFile + " archive";
  }

  final private void enableBurstMode()
  {
    this.burstMode = true;
  }

  public ArchiveContext(File file, boolean burstMode)
  {
    this.enableBurstMode();

    this.archiveFile = file;
    this.burstMode = burstMode;
  }
}
