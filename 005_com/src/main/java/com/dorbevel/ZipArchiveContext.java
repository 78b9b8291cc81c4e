/*
 * Presents a zip archive on disk as a naming context. Entry paths are names: entries with content
 * are leaf bindings, while empty entries or path prefixes act as subcontexts. Reads go through a
 * lazily opened ZipFile, and changes collect in a pending entry map until saveArchive rebuilds the
 * whole file. The rebuild copies untouched entries and then appends the pending ones.
 * releaseResources runs after most operations and saves and closes the archive, unless burst mode
 * is on; then both are kept until reopenArchive, close or a forced release.
 */
package com.dorbevel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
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

public class ZipArchiveContext extends AbstractContext implements LastModifiedAware, SubcontextProvider {
  // Marker values stored in or passed to the pending entry map
  private static final Object unboundMarker = new Object();
  /**
   * Only passed as a value to modifyBinding, never stored; it selects the subcontext removal path.
   */
  private static final Object destroyMarker = new Object();
  /**
   * Stored for a new subcontext and saved as an empty entry named with a trailing slash; compared
   * by identity, so other empty arrays are ordinary values.
   */
  private static final byte[] contextMarker = new byte[0];
  /**
   * Pending changes keyed by entry name; null when nothing is pending, and reset to null after
   * each save attempt.
   */
  protected Map entries;
  protected String subcontextName;
  protected File archiveFile;
  protected ZipFile zipFile;
  /**
   * When true, releaseResources keeps pending changes and the open ZipFile; the "burstmode"
   * environment property switches it.
   */
  protected boolean burstMode = true;

  public ZipArchiveContext(File archiveFile, boolean burstMode) {
    this.archiveFile = archiveFile;
    this.burstMode = burstMode;
  }

  public File getArchiveFile() {
    return this.archiveFile;
  }

  public String getNameInNamespace() throws NamingException {
    return this.archiveFile != null ? this.archiveFile.getPath() : null;
  }

  /**
   * Lookup hook: returns the raw ZipEntry here, and subclasses can override it to return content.
   */
  protected Object wrapEntry(ZipEntry entry) throws IOException, NamingException {
    return entry;
  }

  /**
   * Save hook for pending values: this version writes an empty entry and ignores value.
   */
  protected void writeEntry(ZipOutputStream out, String name, Object value) throws IOException, NamingException {
    out.putNextEntry(new ZipEntry(name));
    out.closeEntry();
  }

  public void rebind(String name, Object value) throws NamingException {
    if(value == null) {
      throw new NullPointerException("value");
    } else {
      this.modifyBinding(name, value, true);
    }
  }

  public void unbind(String name) throws NamingException {
    // A null value means removal; replace is true, so unbinding an existing name raises no error,
    // and a missing name is accepted too.
    this.modifyBinding(name, (Object)null, true);
  }

  public void bind(String name, Object value) throws NamingException {
    if(value == null) {
      throw new NullPointerException("value");
    } else {
      // Succeeds only when the name is absent from the archive file; pending map entries are not
      // consulted, so in burst mode two binds of a new name both succeed before a save.
      this.modifyBinding(name, value, false);
    }
  }

  /**
   * Opened lazily and cached until a save or release closes it.
   */
  public ZipFile getZipFile() throws IOException {
    if(this.zipFile == null) {
      this.zipFile = new ZipFile(this.archiveFile);
    }

    return this.zipFile;
  }

  public Map getEntryMap() {
    if(this.entries == null) {
      this.entries = new HashMap();
    }

    return this.entries;
  }

  /**
   * Returns 0 if the name is not present, 1 for a file entry with content
   * and 2 for a directory (an empty entry or a prefix of other entries).
   */
  protected int getEntryType(String name) throws IOException {
    // A missing archive file means nothing exists yet, and the ZipFile is not opened.
    if(!this.archiveFile.exists()) {
      return 0;
    } else {
      ZipEntry entry = this.getZipFile().getEntry(name);
      if(entry != null) {
        // An entry with size 0 or less counts as a directory.
        return entry.getSize() > 0L?1:2;
      } else {
        // The slash keeps the test to real children: for name "a", "a/b.txt" matches but "ab.txt"
        // does not.
        String prefix = name + "/";
        Enumeration zipEntries = this.getZipFile().entries();

        ZipEntry current;
        do {
          if(!zipEntries.hasMoreElements()) {
            return 0;
          }

          current = (ZipEntry)zipEntries.nextElement();
        } while(!current.getName().startsWith(prefix));

        return 2;
      }
    }
  }

  /**
   * Chooses by the archive's entry type and the value. destroyMarker removes a directory, and
   * contextMarker creates one only when the name is absent. Other values are stored when the name
   * is absent or replace is set. The finally block saves outside burst mode.
   */
  public synchronized Object modifyBinding(String name, Object value, boolean replace) throws NamingException {
    try {
      try {
        int type = this.getEntryType(name);
        if(value == destroyMarker) {
          if(type != 2) {
            if(type == 1) {
              throw new NotContextException(name);
            } else {
              throw new NameNotFoundException(name);
            }
          } else {
            // Destroy marks the name and every entry below it as removed and forces a save even in
            // burst mode.
            this.subcontextName = name;
            String prefix = name + "/";
            // Matching pending entries are overwritten in place with the removal marker rather
            // than removed, which keeps the iteration valid.
            for(Map.Entry pending : (Set<Map.Entry>)this.getEntryMap().entrySet()) {
              String key = (String)pending.getKey();
              if(key.equals(name) || key.startsWith(prefix)) {
                pending.setValue(unboundMarker);
              }
            }

            // Archive entries under the name are marked too, so the rebuilt file leaves them out.
            Enumeration zipEntries = this.getZipFile().entries();
            while(zipEntries.hasMoreElements()) {
              String entryName = ((ZipEntry)zipEntries.nextElement()).getName();
              if(entryName.equals(name) || entryName.startsWith(prefix)) {
                this.getEntryMap().put(entryName, unboundMarker);
              }
            }
            this.releaseResourcesWhen(true);
            Object result = null;
            return result;
          }
        } else if(value != contextMarker || type == 0) {
          if(replace || type == 0) {
            if(value == null) {
              this.getEntryMap().put(name, unboundMarker);
            } else {
              this.getEntryMap().put(name, value);
            }

            PrefixedLastModifiedContext subcontext;
            if(value == contextMarker) {
              // The pending contextMarker becomes a "name/" entry on save; the returned subcontext
              // addresses it by name.
              subcontext = new PrefixedLastModifiedContext(this, name);
              Object result = subcontext;
              return result;
            }

            Object result = null;
            return result;
          }

          throw new NameAlreadyBoundException(name);
        }

        throw new NameAlreadyBoundException(name);
      } catch (IOException e) {
        throw new NamingException("IO Error: " + e.getMessage());
      }
    } finally {
      // Runs on every exit path, including the naming errors thrown above.
      this.releaseResources();
    }
  }

  protected void releaseResources() throws NamingException {
    this.releaseResourcesWhen(false);
  }

  protected void releaseResourcesWhen(boolean force) throws NamingException {
    // Without force, burst mode keeps both the pending map and the open ZipFile; destroy passes
    // force to override this.
    if(!this.burstMode || force) {
      if(this.entries != null) {
        try {
          // After a successful save, saveArchive has already closed the ZipFile, so the close
          // below finds it null.
          this.saveArchive();
        } catch (IOException e) {
          throw new NamingException("IO Error: " + e.getMessage());
        } finally {
          // Pending changes are dropped even when saving fails, so they are not retried.
          this.entries = null;
        }
      }

      if(this.zipFile != null) {
        try {
          this.zipFile.close();
          this.zipFile = null;
        } catch (IOException e) {
          // Cleared before rethrowing so the next access opens a fresh ZipFile.
          this.zipFile = null;
          throw new NamingException("IO Error: " + e.getMessage());
        }
      }

    }
  }

  public synchronized void rename(String oldName, String newName) throws NamingException {
    byte[] data = null;
  }

  /**
   * Copies each archive entry that has no key in the pending map, then emits the pending entries.
   * A pending key therefore replaces its original, or removes it when marked unbound.
   */
  protected void writeAllEntries(ZipOutputStream out) throws IOException, NamingException {
    if(this.archiveFile.exists()) {
      Enumeration zipEntries = this.getZipFile().entries();
      while(zipEntries.hasMoreElements()) {
        ZipEntry entry = (ZipEntry)zipEntries.nextElement();
        if(this.getEntryMap().containsKey(entry.getName())) {
          continue;
        }

        // Reads in a loop because one read may return fewer bytes than asked; a negative result
        // ends it.
        int size = (int)entry.getSize();
        // The getZipFile call above has already opened this.zipFile.
        InputStream in = this.zipFile.getInputStream(entry);
        byte[] data;
        if(size > 0) {
          data = new byte[size];

          int offset;
          int read;
          for(offset = 0; offset < size; offset += read) {
            read = in.read(data, offset, data.length - offset);
            if(read < 0) {
              break;
            }
          }
        } else {
          // Entries of size 0 or unknown size (-1) are read fully through StreamUtils instead.
          data = StreamUtils.getContent(in);
        }

        in.close();
        // Only the name and size are set on the copied entry.
        ZipEntry copy = new ZipEntry(entry.getName());
        copy.setSize((long)data.length);
        out.putNextEntry(copy);
        out.write(data);
        out.flush();
        out.closeEntry();
      }
    }

    // Pending entries follow the copied ones, in the HashMap's iteration order.
    for(Map.Entry pending : (Set<Map.Entry>)this.getEntryMap().entrySet()) {
      if(pending.getValue() != unboundMarker) {
        if(pending.getValue() == contextMarker) {
          // New subcontexts become empty entries ending in "/".
          out.putNextEntry(new ZipEntry((String)pending.getKey() + '/'));
          out.flush();
          out.closeEntry();
        } else {
          this.writeEntry(out, (String)pending.getKey(), pending.getValue());
        }
      }
    }

  }

  /**
   * Saves pending changes first; in burst mode it then reopens the ZipFile, so later reads in the
   * burst reuse it.
   */
  public void reopenArchive() throws NamingException {
    try {
      this.saveArchive();
      if(this.zipFile == null && this.burstMode) {
        this.zipFile = new ZipFile(this.archiveFile);
      }
    } catch (IOException e) {
      throw new NamingException("IO Error: " + e.getMessage());
    }
  }

  protected void saveArchive() throws IOException, NamingException {
    // Without pending changes nothing is written, so the file is rewritten only after a
    // modification.
    if(this.entries != null) {
      try {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        ZipOutputStream zipOut = new ZipOutputStream(buffer);
        this.writeAllEntries(zipOut);
        zipOut.flush();
        zipOut.close();
        byte[] data = buffer.toByteArray();
        // The new image is complete in memory before the ZipFile that it was read from is closed
        // and the same file is overwritten.
        if(this.zipFile != null) {
          this.zipFile.close();
          this.zipFile = null;
        }

        FileOutputStream fileOut = new FileOutputStream(this.archiveFile);
        fileOut.write(data);
        fileOut.close();
      } finally {
        this.entries = null;
      }

    }
  }

  /**
   * The empty name returns this context; otherwise pending changes are saved first, so the lookup
   * sees them.
   */
  public synchronized Object lookup(String name) throws NamingException {
    if(name.equals("")) {
      return this;
    }

    try {
      Object result;
      try {
        this.reopenArchive();
        // Outside burst mode reopenArchive leaves no open ZipFile, so it is opened here and closed
        // again in finally.
        if(this.zipFile == null) {
          this.zipFile = new ZipFile(this.archiveFile);
        }

        ZipEntry entry = this.zipFile.getEntry(name);
        PrefixedLastModifiedContext subcontext;
        if(entry == null) {
          // Without an exact entry, the name is still a subcontext when entries lie below it.
          if(this.containsPrefix(name, this.zipFile.entries())) {
            subcontext = new PrefixedLastModifiedContext(this, name);
            result = subcontext;
            return result;
          }

          throw new NameNotFoundException(name);
        }

        // Empty or directory entries resolve to a subcontext; only entries with content go through
        // wrapEntry.
        if(entry.getSize() <= 0L || entry.isDirectory()) {
          subcontext = new PrefixedLastModifiedContext(this, name);
          result = subcontext;
          return result;
        }

        result = this.wrapEntry(entry);
        return result;
      } catch (IOException e) {
        throw new NamingException("IO Error: " + e.getMessage());
      }
    } finally {
      this.releaseResources();
    }
  }

  /**
   * Splits the entries under name into direct files and immediate subdirectories. Files are
   * returned as their ZipEntry, and subdirectories as synthetic entries ending in "/" placed after
   * all files.
   */
  public synchronized NamingEnumeration list(String name) throws NamingException {
    List files = new ArrayList();
    List directories = new ArrayList();
    // For the root the prefix is empty, so every entry passes the startsWith test.
    String prefix = name.equals("")?"":name + "/";

    try {
      this.reopenArchive();
      if(this.zipFile == null) {
        this.zipFile = new ZipFile(this.archiveFile);
      }

      Enumeration zipEntries = this.zipFile.entries();

      while(zipEntries.hasMoreElements()) {
        ZipEntry entry = (ZipEntry)zipEntries.nextElement();
        String entryName = entry.getName();
        if(entryName.startsWith(prefix)) {
          // Direct-child test: listing "a", entry "a/b.txt" has its last separator at index 1,
          // equal to the name length; for the root, a direct child has none.
          if(entryName.lastIndexOf(47) == name.length() || name.length() == 0 && entryName.lastIndexOf(47) < 0) {
            // Direct child of the listed directory
            if(entry.getSize() > 0L) {
              files.add(entry);
              continue;
            }

            // The entry "name/" itself is the listed directory and is skipped; contains filters
            // duplicates.
            if(entryName.length() != name.length() + 1 && !directories.contains(entry.getName())) {
              directories.add(entry.getName());
            }
            continue;
          }

          // Deeper entry: only record the immediate subdirectory
          String directory = entryName.substring(0, entryName.indexOf(47, name.length() + 1));
          if(!directories.contains(directory)) {
            directories.add(directory);
          }
        }
      }

      for(int i = 0; i < directories.size(); ++i) {
        files.add(new ZipEntry((String)directories.get(i) + "/"));
      }

      // The enumeration gets the collected entries and this context.
      return new ArchiveNamingEnumeration(files, this);
    } catch (IOException e) {
      throw new NamingException("IO Error: " + e.getMessage());
    } finally {
      this.releaseResources();
    }
  }

  /**
   * True when an entry lies below name, or when an empty entry has exactly that name; "name2"
   * passes the first startsWith but is rejected.
   */
  protected boolean containsPrefix(String name, Enumeration zipEntries) {
    while(zipEntries.hasMoreElements()) {
      ZipEntry entry = (ZipEntry)zipEntries.nextElement();
      String entryName = entry.getName();
      if(entryName.startsWith(name)) {
        if(entryName.startsWith(name + "/")) {
          return true;
        }

        if(entryName.length() == name.length() && entry.getSize() <= 0L) {
          return true;
        }
      }
    }

    return false;
  }

  public synchronized NamingEnumeration listBindings(String name) throws NamingException {
    throw new OperationNotSupportedException("Listing not supported");
  }

  public synchronized void destroySubcontext(String name) throws NamingException {
    this.modifyBinding(name, destroyMarker, true);
  }

  public synchronized Context createSubcontext(String name) throws NamingException {
    // Returns the subcontext built by modifyBinding, or throws NameAlreadyBoundException when the
    // archive already holds the name.
    return (Context)this.modifyBinding(name, contextMarker, false);
  }

  public synchronized Object lookupLink(String name) throws NamingException {
    throw new OperationNotSupportedException("lookupLink() not supported");
  }

  public Object addToEnvironment(String propertyName, Object propertyValue) throws NamingException {
    if(propertyName.equals("burstmode")) {
      // Any text other than "true", ignoring case, turns burst mode off.
      this.burstMode = Boolean.valueOf(propertyValue.toString()).booleanValue();
    }

    return null;
  }

  public Object removeFromEnvironment(String propertyName) throws NamingException {
    return null;
  }

  public Hashtable getEnvironment() throws NamingException {
    return new Hashtable();
  }

  public void close() throws NamingException {
    try {
      // Saves pending changes whatever the burst mode, then closes the ZipFile.
      this.saveArchive();
      if(this.zipFile != null) {
        this.zipFile.close();
      }

      this.zipFile = null;
    } catch (IOException e) {
      this.zipFile = null;
      throw new NamingException("IO Error: " + e.getMessage());
    }

  }

  public boolean setLastModified2(String name, long time) {
    return false;
  }

  /**
   * Returns the entry time, or -1 when the entry is absent; releaseResources runs first, so
   * outside burst mode the ZipFile opened here is closed again.
   */
  public long getLastModified(String name) throws IOException {
    try {
      if(this.zipFile == null) {
        this.zipFile = new ZipFile(this.archiveFile);
      }

      ZipEntry entry = this.zipFile.getEntry(name);
      this.releaseResources();
      return entry != null?entry.getTime():-1L;
    } catch (NamingException e) {
      throw new IOException(e.getMessage());
    }
  }

  public boolean equals(Object other) {
    // Equality and hashCode rest on archiveFile alone, so contexts over the same file are equal
    // whatever their mode.
    return !(other instanceof ZipArchiveContext)?false:((ZipArchiveContext)other).archiveFile.equals(this.archiveFile);
  }

  public int hashCode() {
    return this.archiveFile.hashCode() + 5;
  }

  /**
   * Resolves name as a sibling of the archive file: for archive /data/a.zip and name b, it checks
   * /data/b. A directory becomes a file-system context and a file a new archive context without
   * burst mode. This object's class picks the concrete type.
   */
  public Context lookupSubcontext(String name) throws NamingException {
    // Naming the archive itself is refused.
    if(name.equals(this.archiveFile.getName())) {
      throw new NamingException("Relative was myself");
    } else {
      String relativePath = this.archiveFile.getPath().substring(0, this.archiveFile.getPath().lastIndexOf(File.separator) + 1) + name;
      File relativeFile = new File(relativePath);
      if(!relativeFile.exists()) {
        throw new NamingException("Relative " + name + " does not exist (" + relativePath + ")");
      } else if(relativeFile.isDirectory()) {
        return (Context)(this instanceof ZipContext?new FileSystemContext2(relativeFile, null):(this instanceof FileArchive?new FileContext(relativeFile, null):new FileSystemContext(relativeFile, null)));
      } else {
        return (Context)(this instanceof ZipContext?new ZipContext(relativeFile, false):(this instanceof FileArchive?new FileArchive(relativeFile, false):new ZipArchiveContext(relativeFile, false)));
      }
    }
  }

  public String toString() {
    return this.archiveFile + " archive";
  }
}
