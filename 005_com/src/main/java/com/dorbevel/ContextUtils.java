/*
 * Maps between URLs, files and JNDI contexts, and copies or reads data across contexts.
 * openContext and openSubcontext turn a directory into a FileSystemContext2 and a plain file or
 * byte entry into a MemoryArchiveContext. Archive contexts are deduplicated through a weak cache
 * keyed by a freshly built candidate. toUrl, toFile and resolveFile walk the other way, recursing
 * through prefixed views and archive parents; with strict set, an unsupported case throws
 * InternalError instead of returning null. readBytes searches contexts in order, and
 * copyContextTree copies a tree recursively while reporting created, replaced and deleted names to
 * listeners.
 */
package com.dorbevel;

import com.dorbevel.naming.archive.MemoryArchiveContext;
import com.dorbevel.util.ByteString;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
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

/**
 * Utility methods which work on JNDI contexts, including
 * {@link FileSystemContext file systems} and
 * {@link ZipArchiveContext archives}.
 */
public class ContextUtils
{
    /**
     * The WeakHashMap holds its keys weakly, and each value is a WeakReference to the same context
     * as the key. A strong self-referencing value would keep its key reachable, so the entry could
     * never be dropped; with both references weak, the entry can vanish once nothing else uses the
     * context.
     */
    private static Map cache      = new WeakHashMap();

    private static Context cached(Object key)
    {
        // Returns null both when no entry exists and when the referent has already been collected.
        // Every caller treats both cases as a miss.
        WeakReference ref = (WeakReference)cache.get(key);
        return ref == null ? null : (Context)ref.get();
    }

    /**
     * Opens a context for a URL. A "file:" URL gives a directory context or,
     * for a plain file, a cached in-memory archive.
     */
    public static Context openContext(URL url, boolean oc)
        throws java.io.IOException
    {
        // A null URL fails here with an explicit message instead of at the first dereference.
        if (url == null)
        {
            throw new NullPointerException("url was null");
        }

        if (url.getProtocol().equals("file"))
        {
            // Resolving to the canonical file before the directory test makes relative or linked
            // spellings name one file. That file's parent and name are then used to build the
            // archive.
            File canonicalfile = new File(url.getFile()).getCanonicalFile();
            if (canonicalfile.isDirectory())
            {
                return new FileSystemContext2(canonicalfile, null);
            }
            else
            {
                // RAM archive
                try
                {
                    // This instance first serves only as the cache lookup key. It is built over a
                    // directory context for the parent folder, with the file name as entry, null
                    // data and offset and length 0, and the oc flag passed through.
                    MemoryArchiveContext mac = new MemoryArchiveContext(new FileSystemContext2(canonicalfile.getParentFile(), null), canonicalfile.getName(), null, 0, 0, oc);

                    Context context = cached(mac);

                    // A cached archive that is no longer loaded is reloaded before reuse. The
                    // instanceof test is also false for null, so a cache miss skips this step.
                    if ((context instanceof MemoryArchiveContext) && !((MemoryArchiveContext)context).isLoaded())
                    {
                        ((MemoryArchiveContext)context).load();
                    }


                    if (context != null)
                    {
                        return context;
                    }
                    else
                    {
                        // Only on a miss is the new instance stored, weakly mapped to itself, so
                        // the next equal key finds it.
                        cache.put(mac, new WeakReference(mac));
                        return mac;
                    }
                }
                catch (NamingException e)
                {
                    // The NamingException is rethrown as an IOException carrying only its message.
                    throw new IOException(e.getMessage());
                }
            }
        }
        else
        {
            // Any protocol other than "file" is served by a UrlLookupContext built on the whole
            // URL.
            return new UrlLookupContext(url);
        }
    }


    /**
     * Maps a context back to a URL. A directory context gives its root directory, a zip archive
     * gives its archive file, a URL context gives its own URL, and a memory archive gives its
     * entry resolved in its parent. Cases that cannot be mapped throw InternalError when strict is
     * set and return null otherwise.
     */
    public static URL toUrl(Context context, boolean strict)
        throws IOException
    {
        if (context == null)
        {
            throw new IllegalArgumentException("context was null");
        }

        if (context instanceof FileSystemContext)
        {
            return ((FileSystemContext)context).getRootDir().toURL();
        }
        else if (context instanceof ZipArchiveContext)
        {
            return ((ZipArchiveContext)context).getArchiveFile().toURL();
        }
        else if (context instanceof MemoryArchiveContext)
        {
            MemoryArchiveContext mac = (MemoryArchiveContext)context;

            // A memory archive opened from an entry is located by resolving that entry in its
            // parent context. In strict mode resolveFile may already throw for an unsupported
            // parent before this method's own error is reached.
            if (mac.getParentContext() != null)
            {
                File tmp = resolveFile(mac.getParentContext(), mac.getEntryName(), strict);

                if (tmp != null)
                {
                    return tmp.toURL();
                }
            }

            // With no parent, or when the entry had no file, there is nothing to point a URL at.
            if (strict)
            {
                throw new InternalError("Context copy not implemented (1)");
            }

            return null;
        }
        else if (context instanceof UrlContext)
        {
            return ((UrlContext)context).getUrl();
        }
        else
        {
            if (strict)
            {
                throw new InternalError("Unsupported context type: " + context.getClass().getName());
            }
            else
            {
                return null;
            }
        }
    }

    /**
     * Helper method, resolves the java.io.File of a named entry within a
     * context, or null, if the context doesn't provide it.
     */
    public static File resolveFile(Context context, String name, boolean strict)
    {
        // For a directory context, the root path and name are joined with the platform separator.
        // The entry need not exist.
        if (context instanceof FileSystemContext)
        {
            return new File(((FileSystemContext)context).getRootDir().getPath() + File.separatorChar + name);
        }
        else if (context instanceof ZipArchiveContext)
        {
            // Entries inside zip or memory archives have no file of their own.
            if (strict)
            {
                throw new InternalError("Context copy not implemented (3)");
            }
            else
            {
                return null;
            }
        }
        else if (context instanceof MemoryArchiveContext)
        {
            if (strict)
            {
                throw new InternalError("Context copy not implemented (4)");
            }
            else
            {
                return null;
            }
        }
        else if (context instanceof UrlContext)
        {
            UrlContext uc = (UrlContext)context;

            URL url = uc.getUrl();

            // Only file: URLs map to a path. The URL's file part and the name are joined with a
            // forward slash.
            if (url.getProtocol().equals("file"))
            {
                return new File(url.getFile() + "/" + name);
            }
            else
            {
                if (strict)
                {
                    throw new InternalError("Context copy not implemented (5)");
                }
                else
                {
                    return null;
                }
            }
        }
        else if (context instanceof PrefixedContext2)
        {
            // A prefixed view is resolved by turning its wrapped context into a file with toFile,
            // which may recurse again. When that file is a directory, the result joins it,
            // prefixWithoutSlash and the name with the platform separator.
            PrefixedContext2 pc = (PrefixedContext2)context;

            File parentFile = toFile(pc.getContext(), strict);

            if ((parentFile != null) && parentFile.isDirectory())
            {
                return new File(parentFile.getPath() + File.separatorChar + pc.prefixWithoutSlash() + File.separatorChar + name);
            }
        }

        // Unknown types, and prefixed views whose base is not a directory, end here.
        if (!strict)
        {
            return null;
        }

        throw new InternalError("Unsupported context type: " + context.getClass().getName());
    }

    /**
     * Helper method, extracts the java.io.File from a context, or
     * null, if the context doesn't provide it.
     */
    public static File toFile(Context context, boolean strict)
    {
        // Gives the file behind a context. The directory or archive file is returned directly, and
        // a memory archive's file comes from its parent entry. Other types fall back to converting
        // through toUrl.
        if (context instanceof FileSystemContext)
        {
            return ((FileSystemContext)context).getRootDir();
        }
        else if (context instanceof ZipArchiveContext)
        {
            return ((ZipArchiveContext)context).getArchiveFile();
        }
        else if (context instanceof MemoryArchiveContext)
        {
            MemoryArchiveContext mac = (MemoryArchiveContext)context;

            // An archive opened from an entry is the file of that entry inside the parent.
            if (mac.getParentContext() != null)
            {
                return resolveFile(mac.getParentContext(), mac.getEntryName(), strict);
            }

            if (strict)
            {
                throw new InternalError("Context copy not implemented (1)");
            }

            return null;
        }
        else if (context instanceof PrefixedContext2)
        {
            PrefixedContext2 pc = (PrefixedContext2)context;

            File parentFile = toFile(pc.getContext(), strict);

            // The prefix is appended only when the base resolves to an existing directory.
            // Otherwise control falls through to the URL path below.
            if ((parentFile != null) && parentFile.isDirectory())
            {
                return new File(parentFile.getPath() + File.separatorChar + pc.prefixWithoutSlash());
            }
        }

        // The remaining types go through toUrl. In non-strict mode toUrl can return null, which
        // falls to the final branch; in strict mode unsupported types throw inside toUrl first.
        try
        {
            URL url = toUrl(context, strict);

            if (url != null)
            {
                if (url.getProtocol().equals("file"))
                {
                    // The URL's file part is made absolute, so a relative path is resolved against
                    // the current working directory.
                    return new File(url.getFile()).getAbsoluteFile();
                }
                else
                {
                    if (strict)
                    {
                        throw new InternalError("URL was not a file: " + url);
                    }
                    else
                    {
                        return null;
                    }
                }
            }
        }
        catch (IOException io)
        {
            // ignore
        }

        // An IOException from toUrl is ignored and handled like an unresolvable context.
        if (strict)
        {
            throw new InternalError("Context copy not implemented (2)");
        }
        else
        {
            return null;
        }
    }


    /**
     * Opens a subcontext. Entries which are not contexts themselves are
     * opened as in-memory archives.
     */
    public static Context openSubcontext(Context parent, String name, boolean oc)
        throws NamingException, IOException
    {
        // Both arguments are required. Null fails fast with a message naming the argument.
        if (parent == null)
        {
            throw new NullPointerException("parent was null");
        }

        if (name == null)
        {
            throw new NullPointerException("name was null");
        }

        // Under a directory context, the child's file URL is built and passed to openContext. A
        // child directory becomes a directory context, and a plain file becomes a cached memory
        // archive.
        if (parent instanceof FileSystemContext)
        {
            return openContext(new URL(((FileSystemContext)parent).getRootDir().toURL() + "/" + name), oc);
        }
        else if (parent instanceof MemoryArchiveContext)
        {
            // obtain raw data, if it exists
            ByteString ms = ((MemoryArchiveContext)parent).readEntry(name);

            // readEntry yields the entry's raw bytes, or null when the entry is absent. On null,
            // control falls through to the generic lookup below.
            if (ms != null)
            {
                // The archive wraps the region of the parent's buffer given by offset and length,
                // together with the parent and entry name.
                MemoryArchiveContext mac = new MemoryArchiveContext(parent, name, ms.data, ms.offset, ms.length, oc);

                Context context = cached(mac);

                if ((context instanceof MemoryArchiveContext) && !((MemoryArchiveContext)context).isLoaded())
                {
                    ((MemoryArchiveContext)context).load();
                }


                if (context != null)
                {
                    return context;
                }
                else
                {
                    return mac;
                }
            }
        }

        // The generic path handles any other parent type, and memory archives without raw data for
        // this name.
        Object o = parent.lookup(name);

        if (o instanceof Context)
        {
            return (Context)o;
        }
        else
        {
            // Assume byte[] data

            byte[] ba = (byte[])o;

            // Any non-Context result is taken as a byte array, and the whole array becomes the
            // archive data, from offset 0 to its length.
            MemoryArchiveContext mac = new MemoryArchiveContext(parent, name, ba, 0, ba.length, oc);

            Context context = cached(mac);

            if ((context instanceof MemoryArchiveContext) && !((MemoryArchiveContext)context).isLoaded())
            {
                ((MemoryArchiveContext)context).load();
            }


            if (context != null)
            {
                return context;
            }
            else
            {
                // Only a cache miss stores the new instance, so an equal archive opened later is
                // shared.
                cache.put(mac, new WeakReference(mac));
                return mac;
            }
        }
    }

    /**
     * Searches the contexts in array order and returns the first entry found as bytes, much like a
     * search path. A failure in one context does not stop the search. If nothing matches, the
     * first NamingException seen is rethrown, or NameNotFoundException when there was none, which
     * is also the result for an empty array.
     */
    public static ByteString readBytes(Context[] paths, String entry)
        throws NamingException
    {
        NamingException error = null;

        for (int j = 0; j < paths.length; j++)
        {
            try
            {
                if (paths[j] instanceof MemoryArchiveContext)
                {
                    // For memory archives, a null from readEntry means absent, and the search
                    // moves on to the next context.
                    ByteString bs = ((MemoryArchiveContext)paths[j]).readEntry(entry);

                    if (bs != null)
                    {
                        return bs;
                    }
                }
                else
                {
                    // A lookup result that is neither bytes, a ByteString nor a Context is passed
                    // over silently.
                    Object data = paths[j].lookup(entry);

                    if (data instanceof byte[])
                    {
                        return new ByteString((byte[])data);
                    }
                    else if (data instanceof ByteString)
                    {
                        return(ByteString)data;
                    }
                    else if (data instanceof Context)
                    {
                        // This is thrown inside the try, so it is only recorded like any other
                        // error. It surfaces only if it was the first error and no later context
                        // had the entry.
                        throw new NamingException(entry + " was a directory, not a file");
                    }
                }
            }
            catch (NamingException ne)
            {
                // retain the first error
                if (error == null)
                {
                    error = ne;
                }
            }
        }

        if (error != null)
        {
            throw error;
        }

        throw new NameNotFoundException(entry);
    }


    /**
     * Copies a JNDI context. If an element of the target context already exists,
     * it is replaced. Non-existing elements and other elements are left unchanged.
     */
    public static int copyContext(Context source, Context target)
        throws NamingException
    {
        // Copies with no filter and no timestamp test, always writing to the target.
        return copyContextFiltered(source, target, null, false);
    }

    public static int copyContextFiltered(Context source, Context target, NameFilter filter, boolean testlastmodified)
        throws NamingException
    {
        // No listeners are passed, the path prefix is null for the top level, and modify is true,
        // so the target is really written.
        return copyContextTree(source, target, filter, testlastmodified, null, null, null, null, true);
    }

    /**
     * Copies every entry of source into target, recursing into subcontexts, and returns the number
     * of non-context entries that passed the filter, summed over the tree. The name argument is
     * the slash-joined path prefix reported to listeners. With modify false, nothing is rebound,
     * but listeners are still told what would change and timestamps are still set.
     */
    public static int copyContextTree(Context source, Context target, NameFilter filter, boolean testlastmodified, ChangeListener[] created, ChangeListener[] replaced, ChangeListener[] deleted, String name, boolean modify)
        throws NamingException
    {
        int result = 0;

        // An empty CompositeName lists the source context's own entries.
        NamingEnumeration it = source.list(new CompositeName());
        // Every source name at this level is collected here, filtered or not. Target entries
        // missing from this list are reported as deleted after the loop.
        List deletedl = deleted == null ? null : new ArrayList();
        boolean autoflush = false;

        if (target instanceof MemoryArchiveContext)
        {
            autoflush = ((MemoryArchiveContext)target).isAutoFlush();
            ((MemoryArchiveContext)target).setAutoFlush(false);
        }

        // autoflush stays off while copying; the finally block restores it
        // and flushes the target, also when copying fails.

        try
        {
            outer: while (it.hasMore())
            {
                NameClassPair ncp = (NameClassPair)it.next();

                if (deleted != null)
                {
                    deletedl.add(ncp.getName());
                }

                if (filter != null)
                {
                    // "[B" is the JVM class name of byte[], so this early check applies the filter
                    // to byte-array entries only. Directories reach the recursion below whatever
                    // the filter says.
                    if (ncp.getClassName().equals("[B") && !filter.accept(ncp.getName()))
                    {
                        continue;
                    }
                }

                Object data = source.lookup(ncp.getName());

                if (data instanceof Context)
                {
                    try
                    {
                        // A matching subdirectory is created in the target. If one is already
                        // bound, it is reused when it is a context and rejected when it is not.
                        Context target2 = target.createSubcontext(ncp.getName());

                        // The child path is joined for listeners. With name "a" and entry "b" they
                        // receive "a/b"; at the top level name is null, so just "b".
                        result += copyContextTree((Context)data, target2, filter, testlastmodified, created, replaced, deleted, (name != null ? name + '/' : "") + ncp.getName(), modify);
                    }
                    catch (NameAlreadyBoundException nabe)
                    {
                        Object target2 = target.lookup(ncp.getName());

                        if (target2 instanceof Context)
                        {
                            result += copyContextTree((Context)data, (Context)target2, filter, testlastmodified, created, replaced, deleted, (name != null ? name + '/' : "") + ncp.getName(), modify);
                        }
                        else
                        {
                            throw new NamingException ("Incompatible existing entry at target: " + ncp.getName());
                        }
                    }

                    continue outer;
                }

                // Applies the filter to non-context values whose class name was not "[B", such as
                // a ByteString.
                if (filter != null && !filter.accept(ncp.getName()))
                {
                    continue;
                }

                // The count rises before the timestamp test. An entry skipped as unchanged is
                // still counted.
                result++;

                long lastModified;

                try
                {
                    // A source that does not track timestamps gives 0. That disables both the
                    // unchanged-entry skip and the timestamp copy further down.
                    lastModified = source instanceof LastModifiedAware ? ((LastModifiedAware)source).getLastModified(ncp.getName()) : 0L;

                    // skip entries whose timestamp already matches the target
                    if (testlastmodified && lastModified > 0L && target instanceof LastModifiedAware && ((LastModifiedAware)target).getLastModified(ncp.getName()) == lastModified)
                    {
                        continue;
                    }
                }
                catch (IOException e)
                {
                    throw new NamingException("Error getting lastModified: " + e.getMessage());
                }

                boolean exists;

                // Existence only matters for the created and replaced listeners. Without either,
                // it is fixed to false and the target is not queried.
                if (replaced == null && created == null)
                {
                    exists = false;
                }
                else if (target instanceof LastModifiedAware)
                {
                    try
                    {
                        long targetModified = ((LastModifiedAware)target).getLastModified(ncp.getName());
                        // A target timestamp of 0 or -1 is read as the entry being absent.
                        exists = targetModified != 0L && targetModified != -1L;
                    }
                    catch (IOException e)
                    {
                        throw new NamingException("IO Error: " + e.getMessage());
                    }
                }
                else
                {
                    try
                    {
                        // Without timestamp support, existence is probed by lookup. Only
                        // NameNotFoundException counts as absent, and other NamingExceptions
                        // propagate.
                        target.lookup(ncp.getName());
                        exists = true;
                    }
                    catch (NameNotFoundException nnfe)
                    {
                        exists = false;
                    }
                }

                if (modify)
                {
                    // rebind replaces any existing entry under the same name.
                    target.rebind(ncp.getName(), data);
                }

                // An existing entry is reported to the replaced listeners and a new one to the
                // created listeners, each with its full path.
                if (exists)
                {
                    if (replaced != null && replaced.length > 0)
                    {
                        for (int j = 0; j < replaced.length; j++)
                        {
                            replaced[j].changed((name != null ? name + '/' : "") + ncp.getName());
                        }
                    }
                }
                else if (created != null && created.length > 0)
                {
                    for (int j = 0; j < created.length; j++)
                    {
                        created[j].changed((name != null ? name + '/' : "") + ncp.getName());
                    }
                }

                // The source timestamp is copied onto the target entry, even when modify is false.
                if (lastModified > 0L && target instanceof LastModifiedAware)
                {
                    try
                    {
                        ((LastModifiedAware)target).setLastModified2(ncp.getName(), lastModified);
                    }
                    catch (IOException e)
                    {
                        throw new NamingException("Error setting lastModified: " + e.getMessage());
                    }
                }
            }

            // Lists the target again after the copy. Any name the source listing lacked is
            // reported as deleted. Because deletedl also holds filtered names, a filtered entry is
            // never reported as deleted.
            if (deleted != null && deleted.length > 0)
            {
                NamingEnumeration it2 = target.list(new CompositeName());

                while (it2.hasMore())
                {
                    NameClassPair ncp = (NameClassPair)it2.next();

                    if (!deletedl.contains(ncp.getName()))
                    {
                        // present in the target only
                        for (int j = 0; j < deleted.length; j++)
                        {
                            deleted[j].changed((name != null ? name + '/' : "") + ncp.getName());
                        }
                    }
                }
            }

            return result;
        }
        finally
        {
            if (target instanceof MemoryArchiveContext)
            {
                ((MemoryArchiveContext)target).setAutoFlush(autoflush);

                ((MemoryArchiveContext)target).flush();
            }
        }
    }
}
