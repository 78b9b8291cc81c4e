package com.dorbevel;

import com.dorbevel.io.IOUtils;
import com.dorbevel.naming.file.ContentFileContext;
import com.dorbevel.naming.file.FileContext;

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
import java.util.Set;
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
 * JNDI context over a zip file. Binding changes are buffered in pendingEntries and written by
 * rebuilding the whole archive. In burst mode the archive stays open and changes stay buffered
 * until close() or releaseResources(true); otherwise each operation flushes and closes.
 */
public class ZipArchiveContext extends AbstractContext
    implements Timestamped, Sized, SubContextProvider {
  /**
   * The markers are compared by identity, so only these exact instances carry meaning. Another
   * empty byte array would be written as an ordinary entry.
   */
  private static final Object NULL_VALUE_MARKER = new Object();
  private static final Object DESTROY_MARKER = new Object();
  private static final byte[] CONTEXT_MARKER = new byte[0];

  protected Map pendingEntries;
  protected String lastBoundName;

  protected File file;
  protected ZipFile zipFile;
  protected boolean burstMode = true;

  public synchronized void rename(String oldName, String newName) throws javax.naming.NamingException {
    // Renaming is not supported; this is a no-op
  }

  /**
   * Returns a context for the archive or directory with the given name,
   * resolved against the directory that contains this archive.
   *
   * @param name the name of the archive or directory
   * @return a directory context or an archive context for <code>name</code>
   * @exception NamingException if the name denotes this archive or does not exist
   */
  public Context getSubContext(String name) throws javax.naming.NamingException {
    if (name.equals(file.getName()))
      throw new NamingException("Relative was myself");

    // The name is resolved beside this archive, e.g. "/apps/a.ear" and "b.jar" give "/apps/b.jar".
    // With no separator, lastIndexOf gives -1 and the name stands alone.
    String relativePath = file.getPath().substring(0, file.getPath().lastIndexOf(File.separator) + 1) + name;

    File relativeFile = new File(relativePath);
    if (!relativeFile.exists()) {
      throw new NamingException("Relative " + name + " does not exist (" + relativePath + ")");
    }

    if (relativeFile.isDirectory()) {
      // The new context matches this object's own type, so a sibling keeps the same behaviour.
      if (this instanceof ZipBindingContext)
        return new ContentFileContext(relativeFile, null);
      else if (this instanceof FileStore)
        return new ClassLoaderFileContext(relativeFile, null);
      else
        return new FileContext(relativeFile, null);
    } else {
      // This is a zip!
      if (this instanceof ZipBindingContext)
        return new ZipBindingContext(relativeFile, false);
      else if (this instanceof FileStore)
        return new FileStore(relativeFile, false);
      else
        return new ZipArchiveContext(relativeFile, false);
    }
  }

  public Object removeFromEnvironment(String key)
      throws NamingException {
    return null;
  }

  public void unbind(String name) throws NamingException {
    bindInternal(name, null, true);
  }

  public Hashtable getEnvironment() throws NamingException {
    return new Hashtable();
  }

  public int hashCode() {
    // Consistent with equals, which compares only file.
    return this.file.hashCode()+5;
  }

  /***
   * Get the path of this zip file
   */
  public String getNameInNamespace() throws NamingException {
    if (file!=null)
      return file.getPath();
    else
      return null;
  }

  /**
   * Writes a zero-length entry only; this implementation does not store the value. Zero-length
   * entries are read back as contexts.
   */
  protected void writeEntry(ZipOutputStream zipstream, String name, Object new_value)
      throws java.io.IOException, NamingException {
    zipstream.putNextEntry(new ZipEntry(name));
    zipstream.closeEntry();
  }

  protected void flushToFile() throws IOException, NamingException {
    if (pendingEntries != null) {
      try {
        // Create New *.zip and copy all current and new entries
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        ZipOutputStream zipstream = new ZipOutputStream(bOut);
        // The existing entries are read from zipFile here, so it may only be closed after this.
        copyEntries(zipstream);
        zipstream.flush();
        zipstream.close();

        // Replace old zip with new
        byte[] byteArray = bOut.toByteArray();

        // The open ZipFile is closed before the same file is overwritten.
        if (zipFile != null) {
          zipFile.close();
          zipFile = null;
        }

        FileOutputStream out = new FileOutputStream(this.file);
        try {
          out.write(byteArray);
        } finally {
          out.close();
        }
      }
      finally {
        // Cleared even when writing fails, so a failed flush drops the buffered changes.
        pendingEntries = null;
      }
    }
  }

  /**
   * Lists direct children only. With name "a", "a/x.txt" is listed as an entry, and "a/b/c" yields
   * the directory "a/b/".
   */
  public synchronized NamingEnumeration list(String name) throws NamingException {
    List entries = new ArrayList();
    List dirs = new ArrayList();
    String prefix = name.equals("")
        ? ""
        : name + "/";

    try {
      // Flushes buffered changes first so the listing sees them.
      openZip();

      // openZip opens the archive only in burst mode, so it is opened here otherwise.
      if (zipFile == null)
        zipFile = new ZipFile(this.file);

      Enumeration all_entries = zipFile.entries();
      while (all_entries.hasMoreElements()) {
        ZipEntry nextEntry = (ZipEntry) all_entries.nextElement();
        String entryName = nextEntry.getName();
        if (entryName.startsWith(prefix)) {
          // This is a file entry in our local subdirectory
          // OR
          // this is directly a file at the top level
          if ((entryName.lastIndexOf('/') == name.length()) ||
              (name.length() == 0 && entryName.lastIndexOf('/') < 0)) {
            // Non-empty entries are returned as they are
            if (nextEntry.getSize() > 0)
              entries.add(nextEntry);
            else {
              // Empty entries are listed as directories
              if ((entryName.length() != name.length() + 1) &&
                  !dirs.contains(nextEntry.getName())) {
                dirs.add(nextEntry.getName());
              }
            }
          } else {

            // This is a sub directory.. add it to the list
            // of dirs
            String subDir = entryName.substring(0, entryName.indexOf('/', name.length() + 1));

            if (dirs.contains(subDir))
              continue;
            dirs.add(subDir);
          }
        }
      }

      // Create a correct list... adding dirs with a trailing / 
      for (int i = 0; i < dirs.size(); i++)
        entries.add(new ZipEntry(dirs.get(i) + "/"));

      return new ZipEntryEnumeration(entries, this);
    }
    catch (IOException ioE) {
      throw new NamingException("IO Error: " + ioE.getMessage());
    }
    finally {
      // Outside burst mode this closes the archive before the enumeration is used.
      releaseResources();
    }
  }

  public Object addToEnvironment(String key, Object value)
      throws NamingException {
    // Only "burstmode" is honoured and other keys are ignored. Any value but "true" (in any case)
    // turns burst mode off, and a null value throws.
    if (key.equals("burstmode"))
      burstMode = Boolean.valueOf(value.toString()).booleanValue();
    return null;
  }

  /**
   * There is no way to set the time of an entry in a
   * ZipArchive, it is simply not supported
   *
   * @return false
   */
  public boolean touch(String name, long value) {
    return false;
  }

  /**
   * Reads the archive on disk only, so buffered changes are not seen. Returns -1 for a missing
   * entry.
   */
  public long getModified(String resource) throws java.io.IOException {
    try {
      if (zipFile == null)
        zipFile = new ZipFile(this.file);
      ZipEntry entry = zipFile.getEntry(resource);
      releaseResources();

      if (entry != null)
        return entry.getTime();
      else
        return -1L;
    }
    catch (NamingException oE) {
      throw new IOException(oE.getMessage());
    }
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof ZipArchiveContext))
      return false;
    else
      return ((ZipArchiveContext) obj).file.equals(this.file);
  }

  /**
   * Returns 0 for a missing entry. ZipEntry.getSize gives -1 when the size is unknown.
   */
  public long getSize(String name) throws java.io.IOException {
    if (zipFile == null)
      zipFile = new ZipFile(this.file);
    // The entry is fetched before releaseResources may close the archive.
    ZipEntry entry = zipFile.getEntry(name);
    try {
      releaseResources();
      if (entry != null)
        return entry.getSize();
      else
        return 0;
    }
    catch (NamingException oE) {
      throw new IOException(oE.getMessage());
    }
  }

  /**
   * Turning burst mode off flushes the buffered changes and closes the archive at once.
   */
  public synchronized void setBurstMode(boolean value)
      throws NamingException {
    this.burstMode = value;
    releaseResources();
  }

  /**
   * Is 'prefix' a directory with at least one entry
   * in this context?
   */
  protected boolean hasEntriesUnder(String prefix, Enumeration zipEnum) {
    while (zipEnum.hasMoreElements()) {
      ZipEntry nextEntry = (ZipEntry) zipEnum.nextElement();
      String entryName = nextEntry.getName();
      if (entryName.startsWith(prefix)) {
        if (entryName.startsWith(prefix + "/")) {
          // OK, a prefix look-alike found
          return true;
        } else {
          // An empty entry with exactly this name is a dir entry itself
          if (entryName.length() == prefix.length() && nextEntry.getSize() <= 0)
            return true;
        }
      }
    }
    return false;
  }

  public synchronized Object lookupLink(String name) throws NamingException {
    throw new OperationNotSupportedException("lookupLink() not supported");
  }

  public File getFile() {
    return this.file;
  }

  public synchronized void destroySubcontext(String name)
      throws NamingException {
    bindInternal(name, DESTROY_MARKER, true);
  }

  public synchronized NamingEnumeration listBindings(String name)
      throws NamingException {
    // Not supported
    throw new OperationNotSupportedException("Listing not supported");
  }

  /**
   * Returns 0 if no entry exists for <tt>path</tt>,
   * returns 1 if a non-empty entry named <tt>path</tt> exists,
   * returns 2 if <tt>path</tt> is a nested context (an empty entry
   * of that name or entries under it)
   */
  protected int getEntryType(String path) throws IOException {
    if (!this.file.exists())
      return 0;

    ZipEntry entry = getZipFile().getEntry(path);
    if (entry != null) {
      if (entry.getSize() > 0) {
        return 1; // OBJECT
      } else {
        // Must be a context
        return 2;
      }
    } else {
      // Binding does not exist... ok, but well might be 'under' path
      path = path + "/";
      // E.g. "a" with no entry of its own but "a/x" present is a context.
      Enumeration entryEnum = getZipFile().entries();
      while (entryEnum.hasMoreElements()) {
        if (((ZipEntry) entryEnum.nextElement()).getName().startsWith(path))
          return 2; // Context
      }
    }
    return 0;
  }

  public void close() throws NamingException {
    try {
      flushToFile();
      if (zipFile != null)
        zipFile.close();
      // zipFile is cleared whether or not closing succeeds, so a later call reopens it.
      zipFile = null;
    } catch (IOException e) {
      zipFile = null;
      throw new NamingException("IO Error: " + e.getMessage());
    }
  }

  /**
   * Opened lazily and kept open until releaseResources or close.
   */
  public ZipFile getZipFile() throws IOException {
    if (zipFile == null)
      zipFile = new ZipFile(this.file);
    return zipFile;
  }

  public Map getPendingEntries() {
    if (pendingEntries == null)
      pendingEntries = new HashMap();
    return pendingEntries;
  }

  public String toString() {
    return file + " archive";
  }

  public ZipArchiveContext(File file, boolean burstMode) {
    this.file = file;
    this.burstMode = burstMode;
  }

  public void rebind(String name, Object value) throws NamingException {
    // Null is rejected because bindInternal treats a null value as unbind.
    if (value == null)
      throw new NullPointerException("value");
    bindInternal(name, value, true);
  }

  public void bind(String name, Object value) throws NamingException {
    if (value == null)
      throw new NullPointerException("value");
    bindInternal(name, value, false);
  }

  /***
   * Records a binding change as a pending entry. A null value unbinds,
   * DESTROY_MARKER destroys a context and CONTEXT_MARKER creates one.
   */
  public Object bindInternal(String name, Object value, boolean rebinding)
      throws NamingException {
    try {
      int nameType = getEntryType(name);
      if (pendingEntries != null && pendingEntries.containsKey(name)) {
        Object pending = pendingEntries.get(name);
        nameType = (pending == NULL_VALUE_MARKER) ? 0 : ((pending == CONTEXT_MARKER) ? 2 : 1);
      }
      // Destroying needs an existing context: a plain entry gives NotContextException and a
      // missing name gives NameNotFoundException.
      if (value == DESTROY_MARKER) {
        if (nameType == 2) {
          lastBoundName = name;
          if (pendingEntries != null) {
            Iterator pendingIt = pendingEntries.entrySet().iterator();
            while (pendingIt.hasNext()) {
              Map.Entry pending = (Map.Entry) pendingIt.next();
              String key = (String) pending.getKey();
              if (key.equals(name) || key.startsWith(name + "/"))
                pending.setValue(NULL_VALUE_MARKER);
            }
          }
          if (this.file.exists()) {
            Enumeration entryEnum = getZipFile().entries();
            while (entryEnum.hasMoreElements()) {
              String entryName = ((ZipEntry) entryEnum.nextElement()).getName();
              if (entryName.equals(name) || entryName.startsWith(name + "/"))
                getPendingEntries().put(entryName, NULL_VALUE_MARKER);
            }
          }
          releaseResources(true);
          return null;
        }
        else if (nameType == 1)
          throw new NotContextException(name);
        else
          throw new NameNotFoundException(name);
      }
      // Creating a context never replaces an existing name, even when rebinding.
      if ((value == CONTEXT_MARKER) && (nameType != 0))
        throw new NameAlreadyBoundException(name);
      // Only bind refuses existing names. Rebind and unbind skip this check, so unbinding a
      // missing name records a removal that writes nothing.
      if (!rebinding && (nameType != 0))
        throw new NameAlreadyBoundException(name);

      if (value == null) {
        // The marker keeps the key present, so copyEntries drops the old entry and writes nothing
        // in its place.
        getPendingEntries().put(name, NULL_VALUE_MARKER);
      } else
        getPendingEntries().put(name, value);

      if (value == CONTEXT_MARKER) { // Context!
        return new PrefixedContext(this, name);
      } else
        return null;
    }
    catch (IOException ioE) {
      throw new NamingException("IO Error: " + ioE.getMessage());
    } finally {
      // In burst mode this does nothing; otherwise every bind rewrites the archive immediately.
      releaseResources();
    }
  }

  protected void releaseResources()
      throws NamingException {
    releaseResources(false);
  }

  protected void releaseResources(boolean closeZip)
      throws NamingException {
    // Acts only outside burst mode or when asked to close. pendingEntries is cleared even if the
    // flush fails.
    if (!burstMode || closeZip) {
      if (pendingEntries != null) {
        try {
          flushToFile();
        } catch (IOException e) {
          throw new NamingException("IO Error: " + e.getMessage());
        } finally {
          pendingEntries = null;
        }
      }
      if (zipFile != null) {
        try {
          zipFile.close();
          zipFile = null;
        } catch (IOException ioE) {
          zipFile = null;
          throw new NamingException("IO Error: " + ioE.getMessage());
        }
      }
    }
  }

  public void openZip() throws NamingException {
    try {
      // Buffered changes are written first so reads see them.
      flushToFile();
      if (zipFile == null && burstMode) {
        zipFile = new ZipFile(this.file);
      }
    }
    catch (IOException ioE) {
      throw new NamingException("IO Error: " + ioE.getMessage());
    }
  }

  public synchronized Context createSubcontext(String name)
      throws NamingException {
    return (Context) bindInternal(name, CONTEXT_MARKER, false);
  }

  protected void copyEntries(ZipOutputStream dest) throws IOException, NamingException {
    if (this.file.exists()) {
      ZipEntry targetEntry;
      Enumeration zipEntries = getZipFile().entries();
      while (zipEntries.hasMoreElements()) {
        targetEntry = (ZipEntry) zipEntries.nextElement();
        // Only copy entries that are not replaced by pending ones
        if (!getPendingEntries().containsKey(targetEntry.getName())) {
          // A size of -1 (unknown) or 0 falls through to reading the whole stream.
          int size = (int) targetEntry.getSize();
          InputStream zipIn = zipFile.getInputStream(targetEntry);

          byte[] buffer;
          if (size > 0) {
            buffer = new byte[size];
            int len;
            int index = 0;
            while ((index < size) && ((len = zipIn.read(buffer, index, buffer.length - index)) >= 0))
              index += len;
          } else
            buffer = IOUtils.getContent(zipIn);

          zipIn.close();
          ZipEntry newEntry = new ZipEntry(targetEntry.getName());
          // The size is set from the bytes actually read.
          newEntry.setSize(buffer.length);
          dest.putNextEntry(newEntry);
          dest.write(buffer);
          dest.flush();
          dest.closeEntry();
        }
      }
    }
    // Write the pending entries
    Set set = getPendingEntries().entrySet();
    Iterator it = set.iterator();
    while(it.hasNext()) {
    	Map.Entry entry =  (Map.Entry)it.next();
    	if (entry.getValue() == NULL_VALUE_MARKER) {
    		// Unbound entry, nothing is written
    	} else if (entry.getValue() == CONTEXT_MARKER) {
              // Write a "dir"
              dest.putNextEntry(new ZipEntry((String) entry.getKey() + '/'));
              dest.flush();
              dest.closeEntry();
        } else {
              // WRITE an ordinary entry (file)
              writeEntry(dest, (String)entry.getKey(), entry.getValue());
        }
    }
  }

  public synchronized Object lookup(String name)
      throws NamingException {
    if (name.equals("")) {
      return this;
    }
    try {
      openZip();

      // Needed outside burst mode, where openZip does not open the archive.
      if (zipFile == null)
        zipFile = new ZipFile(this.file);
      ZipEntry binding = zipFile.getEntry(name);

      if (binding == null) {
        // No entry of this name; it is a context if entries exist under it
        if (hasEntriesUnder(name, zipFile.entries()))
          return new PrefixedContext(this, name);
        else
          throw new NameNotFoundException(name);
      }

      // Here, entry must be found..
      if (binding.getSize() > 0 && !binding.isDirectory()) {
        return readEntry(binding);
      } else
        return new PrefixedContext(this, name);

    }
    catch (IOException ioE) {
      throw new NamingException("IO Error: " + ioE.getMessage());
    } finally {
      releaseResources();
    }
  }

  /***
   * Converts a zip entry into the object returned by lookup.
   * This implementation returns the entry itself.
   */
  protected Object readEntry(ZipEntry entry)
      throws java.io.IOException, NamingException {
    return entry;
  }
}
