/*
 * Serves a naming context whose entries live in a ZipArchive held as bytes, either passed to a
 * constructor or read lazily from the entry called name in a parent context. Most operations call
 * load() first when store is null, so store works as a cache that invalidate() and close() drop
 * and the next access rebuilds through getData(). Changes go to the in-memory store, and when
 * autoFlush is on, flush() serializes the whole archive and rebinds it under name in the parent.
 * Subcontexts are entries whose names end in "/" and are handed out as PrefixedContext views over
 * this context, while cachedModified keeps the parent's time for the archive.
 */
package com.dorbevel;

import com.dorbevel.naming.MapNamingEnumeration;
import com.dorbevel.util.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class FileBackedContext
    extends AbstractContext
    implements Timestamped, Sized, SubContextProvider {
    protected Context parent;
    protected String name;
    protected boolean autoFlush;
    protected long cachedModified;
    /**
     * Null until load(), initEmpty() or a constructor given bytes fills it; every read or write
     * below goes through it.
     */
    protected ZipArchive store;

    /**
     * The bytes are read before the old entry is cleared, so the data survives the move. If
     * oldName equals newName, the entry is cleared and then written back with its old bytes and a
     * new time.
     */
    public synchronized void rename(String oldName, String newName)
        throws NamingException {
        try {
            if (store == null)
                load();

            ByteString old = store.readEntry(oldName);

            if (old == null)
                throw new NameNotFoundException(oldName);

            // Writing null data under a name is the same call unbind uses to drop an entry.
            store.putEntry(oldName, null, System.currentTimeMillis());
            store.putEntry(newName, old.toByteArray(), System.currentTimeMillis());

            if (autoFlush)
                flush();

        }
        catch (IOException ex) {
            throw new NamingException("IO error: " + ex.getMessage());
        }

    }

    /**
     * Writes the whole serialized archive, not one entry. flush() uses this to produce the bytes
     * it rebinds in the parent.
     */
    public void writeTo(OutputStream out)
        throws IOException, NamingException {
        if (store == null)
            load();

        ByteString bytes = store.getArchiveBytes();
        out.write(bytes.data, bytes.offset, bytes.length);
    }

    /**
     * No environment is kept: each call returns a new empty table, and the add and remove calls
     * below ignore their arguments.
     */
    public Hashtable getEnvironment() {
        return new Hashtable();
    }

    public Object removeFromEnvironment(String propName) {
        return null;
    }

    /**
     * Accepts both plain entries and subcontext markers. For example, unbind("lib") with only
     * "lib/" stored removes "lib/", and the exception then names the slashed form.
     */
    public synchronized void unbind(String entryName) throws NamingException {
        try {
            if (store == null)
                load();

            if (store.findEntry(entryName) < 0) {
                entryName = entryName + "/";

                if (store.findEntry(entryName) < 0)
                    throw new NameNotFoundException(entryName);

            }
            store.putEntry(entryName, null, System.currentTimeMillis());
        }
        catch (IOException ex) {
            throw new NamingException("IO error: " + ex.getMessage());
        }
    }

    /**
     * Sums the parent's and name's hashes, with a missing one counting as 0.
     */
    public int hashCode() {
        int t = (parent == null) ? 0 : parent.hashCode();

        if (name != null)
            t += name.hashCode();

        return t;
    }

    public synchronized void invalidate() {
        store = null;
    }

    public String getNameInNamespace() {
        return toString();
    }

    public synchronized NamingEnumeration list(String prefix)
        throws NamingException {
        return enumerate(prefix, false);
    }

    /**
     * Builds a map from child name to either a class-name string or, when returnObjects is set, a
     * pair of class name and value. For prefix "p", entry "p/q" gives object "q", while "p/r/s"
     * and "p/r/" both give context "r". Because the map is keyed by that first segment, any number
     * of entries under "r" collapse into one name.
     */
    public synchronized NamingEnumeration enumerate(String prefix,
        boolean returnObjects)
        throws NamingException {
        try {
            if (store == null)
                load();

            Map names = new HashMap();
            // An empty prefix means the root, so no "/" is added; otherwise "p" becomes "p/" so
            // that "px/..." entries are not matched.
            String commonPrefix = prefix.equals("") ? "" : prefix + "/";

            Iterator it = store.getEntryNames().iterator();

            while (it.hasNext()) {
                String entryName = it.next().toString();

                if (!entryName.startsWith(commonPrefix))
                    continue;

                // True when the entry lies deeper than one level below the prefix. With prefix ""
                // and entry "a/b/c", lastIndexOf gives 3, which is not 0, so the first segment "a"
                // is reported as a context.
                if ((entryName.lastIndexOf('/') != prefix.length()) &&
                    ((prefix.length() != 0) || (entryName.lastIndexOf('/') >= 0))) {

                    // Searching from prefix.length()+1 skips the slash that ends the prefix. With
                    // prefix "p" and entry "p/r/s", the search starts at 2 and finds 3, so the
                    // substring from 2 to 3 is "r".
                    int nextSlash = entryName.indexOf('/', prefix.length() + 1);

                    String first = entryName.substring(commonPrefix.length(),
                        nextSlash);

                    if (returnObjects)
                        names.put(first, new Object[]{"javax.naming.Context", new PrefixedContext(this, commonPrefix + first)});
                    else
                        names.put(first, "javax.naming.Context");

                    continue;
                }

                // An entry exactly equal to commonPrefix, such as "p/", fails the length test and
                // is left out, so a directory never lists itself.
                if (!entryName.endsWith("/")) {
                    if (returnObjects)
                        names.put(entryName.substring(commonPrefix.length()),
                            new Object[]{"java.lang.Object", store.readEntry(entryName)});
                    else
                        names.put(entryName.substring(commonPrefix.length()), "java.lang.Object");

                } else if (entryName.length() != prefix.length() + 1) {
                    if (returnObjects)
                        names.put(entryName.substring(commonPrefix.length(), entryName.length() - 1),
                            new Object[]{"javax.naming.Context", new PrefixedContext(this, entryName)});
                    else
                        names.put(entryName.substring(commonPrefix.length(), entryName.length() - 1), "javax.naming.Context");

                }
            }
            return new MapNamingEnumeration(names, returnObjects);
        }
        catch (IOException ex) {
            throw new NamingException("IO error: " + ex.getMessage());
        }
    }

    /**
     * Once store is loaded, returns its current bytes, including unflushed changes. Otherwise it
     * reads name from the parent and returns null when there is no parent or the parent lacks that
     * entry; load() turns that null into an IOException.
     */
    public ByteString getData() throws NamingException {
        try {
            if (store != null)
                return store.getArchiveBytes();

        }
        catch (IOException ex) {
            throw new NamingException("IO error: " + ex.getMessage());
        }

        if (parent == null) return null;

        try {
            try {
                // The parent's time is recorded before the bytes are read. An IOException here is
                // ignored, so cachedModified keeps its previous value.
                if (parent instanceof Timestamped)
                    cachedModified = ((Timestamped) parent).getModified(name);

            }
            catch (IOException ex) {
            }
            return ContextUtils.readBytes(new Context[]{parent}, name);

        }
        catch (NameNotFoundException ex) {
            return null;
        }
    }

    /**
     * A trailing "/" is stripped first. If the entry is missing, nothing changes, yet the method
     * still returns true.
     */
    public boolean touch(String entryName, long time)
        throws IOException {
        // Turns "lib/" into "lib", so callers may pass either form.
        if (entryName.endsWith("/"))
            entryName = entryName.substring(0, entryName.length() - 1);

        try {
            if (store == null)
                load();

            ByteString bs = store.readEntry(entryName);

            if (bs != null)
                store.putEntry(entryName, bs.toByteArray(), time);

            if (autoFlush)
                flush();

        }
        catch (NamingException ex) {
            throw new IOException(ex.getMessage());
        }

        return true;
    }

    public long getModified(String entryName)
        throws IOException {
        if (entryName.endsWith("/"))
            entryName = entryName.substring(0, entryName.length() - 1);

        try {
            if (store == null)
                load();

            return store.getEntryTime(entryName);
        }
        catch (NamingException ex) {
            throw new IOException("Naming error: " + ex.getMessage());
        }
    }

    /**
     * Called only when store is null, so getData() reads from the parent rather than returning the
     * cached archive.
     */
    public void load() throws IOException, NamingException {
        ByteString b = getData();

        if (b == null)
            throw new IOException("unable to find " + name);

        store = new ZipArchive(b.data, b.offset, b.length, name);
    }

    /**
     * A field that is null on either side is treated as a match. The archive bytes are compared
     * only when both contexts have already loaded their stores.
     */
    public boolean equals(Object o) {
        if (!(o instanceof FileBackedContext))
            return false;

        FileBackedContext fbc = (FileBackedContext) o;

        if ((parent != null) &&
            (fbc.parent != null) &&
            !parent.equals(fbc.parent))
            return false;

        if ((name != null) &&
            (fbc.name != null) &&
            (!name.equals(fbc.name)))
            return false;

        try {
            if ((store != null) && (fbc.store != null)) {
                ByteString one = store.getArchiveBytes();
                ByteString two = fbc.getData();

                if ((store != null) &&
                    (!ByteCharUtil.regionEquals(one.data, one.offset, one.length,
                    two.data, two.offset, two.length)))
                    return false;

            }
        }
        catch (NamingException ex) {
            return false;
        }
        catch (IOException ex) {
            return false;
        }

        return true;
    }

    /**
     * A zero value means no time has been read yet, so the parent is asked once; later calls
     * return the cached value without asking again.
     */
    public long getCachedModified() {
        if (cachedModified == 0) {
            try {
                if (parent instanceof Timestamped)
                    cachedModified = ((Timestamped) parent).getModified(name);

            }
            catch (IOException ex) {
            }
        }

        return cachedModified;
    }

    public boolean isStale() {
        // A context that has never recorded a time always answers true.
        if (cachedModified == 0)
            return true;

        if (parent instanceof Timestamped)
            try {
                return ((Timestamped) parent).getModified(name) == cachedModified;
            }
            catch (IOException ex) {
                return false;
            }

        else
            return true;
    }

    public Object addToEnvironment(String propName, Object propVal) {
        return null;
    }

    public void flushIfAutoFlush()
        throws NamingException {
        if (autoFlush)
            try {
                flush();
            }
            catch (IOException ex) {
                throw new NamingException("IO Error: " + ex.getMessage());
            }

    }

    public String getName() {
        return name;
    }

    /**
     * With no parent, nothing is written, so a context built only from bytes keeps its changes in
     * memory and writeTo() is the only way to get them out.
     */
    public void flush() throws IOException, NamingException {
        if (parent != null) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            writeTo(b);
            b.flush();
            // Replaces the parent's whole entry with the new serialized archive. This is how
            // changes here reach the enclosing archive or directory.
            parent.rebind(name, b.toByteArray());
        }
    }

    public void setAutoFlush(boolean f) {
        autoFlush = f;
    }

    public boolean isAutoFlush() {
        return autoFlush;
    }

    /**
     * NamingException is rewrapped as IOException to fit the Sized signature.
     */
    public long getSize(String entryName) throws IOException {
        try {
            if (store == null)
                load();
        }
        catch (NamingException ex) {
            throw new IOException("Naming error: " + ex.getMessage());
        }

        return store.getEntrySize(entryName);
    }

    public Object lookupLink(String string) {
        throw new UnsupportedOperationException("lookupLink is not supported");
    }

    public synchronized void destroySubcontext(String name)
        throws NamingException {
        try {
            if (store == null)
                load();

            // Only the marker entry name + "/" is cleared here; the call does not walk entries
            // below it.
            store.putEntry(name + "/", null, System.currentTimeMillis());

            if (autoFlush)
                flush();
        }
        catch (IOException ex) {
            throw new NamingException("IO error: " + ex.getMessage());
        }
    }

    public NamingEnumeration listBindings(String prefix)
        throws NamingException {
        return enumerate(prefix, true);
    }

    public void close() {
        store = null;
    }

    public String toString() {
        try {
            if (parent == null) return "<unknown>";
            else return parent.getNameInNamespace() + "/" + name;

        }
        catch (NamingException ex) {
            return "<unknown>";
        }
    }

    /**
     * Needs either bytes or both a parent and a name. Given bytes, it loads store at once and uses
     * the parent only for later flushes and timestamps.
     */
    public FileBackedContext(Context parent,
                             String name,
                             byte[] b,
                             int offset,
                             int length,
                             boolean autoFlush)
        throws IOException, NamingException {

        // A missing parent or name is allowed only when bytes are supplied; otherwise nothing
        // could ever be loaded.
        if (((parent == null) || (name == null)) && (b == null))
            throw new NullPointerException("Both data and parent was null");

        this.parent = parent;
        this.name = name;
        this.autoFlush = autoFlush;

        if (b != null)
            store = new ZipArchive(b, offset, length, name);
    }

    /**
     * Loads nothing here; the first access calls load() to fetch the bytes under name from the
     * parent.
     */
    public FileBackedContext(Context parent, String name, boolean autoFlush)
        throws IOException, NamingException {

        this.parent = parent;
        this.name = name;
        this.autoFlush = autoFlush;
    }

    /**
     * Builds a standalone context with no parent, so flush() never writes anywhere. A null array
     * yields length 0, but the main constructor then throws because parent is also null.
     */
    public FileBackedContext(byte[] b, boolean autoFlush)
        throws NamingException, IOException {
        this(null, null, b, 0, (b == null) ? 0 : b.length, autoFlush);
    }

    public Context getParent() {
        return this.parent;
    }

    /**
     * Only a byte[] value can be bound here, because of the cast. An existing entry of the same
     * name raises NameAlreadyBoundException, whereas rebind overwrites it.
     */
    public void bind(String name, Object b) throws NamingException {
        try {
            if (store == null)
                load();

            if (store.hasEntry(name))
                throw new NameAlreadyBoundException(name);

            store.putEntry(name, (byte[]) b, System.currentTimeMillis());

            if (autoFlush)
                flush();

        }
        catch (IOException ex) {
            throw new NamingException("IO error: " + ex.getMessage());
        }
    }

    public void rebind(String name, Object b) throws NamingException {
        try {
            if (store == null)
                load();

            store.putEntry(name, b, System.currentTimeMillis());

            if (autoFlush)
                flush();

        }
        catch (IOException ex) {
            throw new NamingException("IO error: " + ex.getMessage());
        }
    }

    public ZipArchive getStore() throws IOException, NamingException {
        if (store == null)
            load();

        return store;
    }

    public synchronized ByteString getEntry(String entryName)
        throws NamingException {
        try {
            if (store == null)
                load();

            return store.readEntry(entryName);
        }
        catch (IOException ex) {
            throw new NamingException("IO error: " + ex.getMessage());
        }
    }

    public synchronized Context createSubcontext(String subContext)
        throws NamingException {
        try {
            if (store == null)
                load();

            // The empty entry ending in "/" marks the directory. The returned view uses the name
            // without the slash.
            store.putEntry(subContext + "/", new byte[0], System.currentTimeMillis());

            if (autoFlush)
                flush();

            return new PrefixedContext(this, subContext);
        }
        catch (IOException ex) {
            throw new NamingException("IO error: " + ex.getMessage());
        }
    }

    /**
     * Replaces any current store with an empty one without reading the parent. Later writes then
     * build a new archive, and a flush rebinds it in place of whatever the parent held.
     */
    public void initEmpty() {
        store = new ZipArchive(new byte[0], 0, 0, name);
    }

    public synchronized Object lookup(String lookupName)
        throws NamingException {
        ByteString bytes = getEntry(lookupName);

        if (bytes == null) {
            // getEntry has already loaded store, so it is non-null here. A name with no data of
            // its own may still be a directory and is then returned as a context view.
            if (store.hasDirectory(lookupName))
                return new PrefixedContext(this, lookupName);

            throw new NameNotFoundException(lookupName);
        }

        return bytes.toByteArray();
    }

    /**
     * Resolves subCtxName as a sibling in the same directory as this archive. For example, with
     * name "dir/a.jar", the request "b.jar" becomes "dir/b.jar". The result's parent is the
     * directory context, so its flushes rebind "b.jar" there.
     */
    public Context getSubContext(String subCtxName)
        throws NamingException {
        if ((name != null) && (subCtxName.equals(name)))
            throw new NamingException("Relative was myself");

        if (parent == null) throw new NameNotFoundException(subCtxName);

        int i = name.lastIndexOf('/');

        // A slash at index 0 or none at all leaves the name unchanged and relative to the parent's
        // root.
        if (i > 0) subCtxName = name.substring(0, i + 1) + subCtxName;

        // With a FileBackedContext parent, the bytes are read straight from its store. If no bytes
        // come back, the code falls through to the general lookup, which can still find a
        // directory.
        if (parent instanceof FileBackedContext) {
            ByteString bytes = ((FileBackedContext) parent).getEntry(subCtxName);

            try {
                int slash = subCtxName.lastIndexOf('/');

                if (bytes != null) {
                    // The new context is attached to the directory context holding the entry and
                    // keeps only the last path segment as its name. For "dir/b.jar" that is the
                    // context for "dir" and the name "b.jar".
                    Context parentContext = (slash < 0) ? parent : (Context) parent.lookup(subCtxName.substring(0, slash));
                    return new FileBackedContext(
                        parentContext,
                        (slash < 0) ? subCtxName : subCtxName.substring(slash + 1),
                        bytes.data, bytes.offset, bytes.length, autoFlush);
                }
            }
            catch (IOException ex) {
                NamingException ne = new NamingException(ex.getMessage());
                throw ne;
            }
        }

        Object b = parent.lookup(subCtxName);

        // An existing context is returned as it is; raw bytes are wrapped as a new archive
        // context.
        if (b instanceof Context)
            return (Context) b;

        if (b instanceof byte[])
            try {
                int ii = subCtxName.lastIndexOf('/');

                byte[] bs = (byte[]) b;

                return new FileBackedContext(
                    ((ii < 0) ? parent : (Context) parent.lookup(subCtxName.substring(0, ii))),
                    (ii < 0) ? subCtxName : subCtxName.substring(ii + 1),
                    bs, 0, bs.length, autoFlush);

            }
            catch (IOException ex) {
            }

        // Reached when the lookup gives neither a context nor bytes, or when wrapping the bytes
        // failed with an IOException.
        throw new NameNotFoundException(subCtxName);
    }
}
