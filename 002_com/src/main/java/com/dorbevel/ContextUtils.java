/*
 * Static helpers over JNDI Context implementations. They map a context to a local File or URL,
 * open child contexts, copy one context tree into another with callbacks for added, replaced and
 * removed names, flush changes up a chain of contexts, and read and write context-binding XML.
 * Most methods dispatch on the concrete context class, and resolveFile, resolveFileAt and toUrl
 * call each other to handle nested contexts. openSubcontext and openUrlContext share contextCache,
 * so opening an equal FileBackedContext a second time returns the first live instance. Throughout,
 * mustExist chooses between throwing InternalError and returning null when no location can be
 * found.
 */
package com.dorbevel;

import com.dorbevel.naming.RemoteContext;
import com.dorbevel.naming.file.ContentFileContext;
import com.dorbevel.naming.file.FileContext;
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

public class ContextUtils {

    /**
     * Lookups use a freshly built FileBackedContext as the key, so a hit depends on how
     * FileBackedContext defines equality. Values are WeakReferences because a WeakHashMap value
     * that strongly referenced its own key would keep that key, and the entry, alive forever.
     */
    private static Map contextCache = new WeakHashMap();

    /**
     * @arg mustExist if <code>true</code>, if no file can be determined, an
     * exception is thrown.
     * null where no file is resolvable.
     */
    public static File resolveFile(Context from, boolean mustExist) {
        // Contexts that directly wrap a file or directory return it as is, and the wrapper kinds
        // below derive their location from something else.
        if (from instanceof FileContext) {
            return ((FileContext) from).getFile();
        } else if (from instanceof ZipArchiveContext) {
            return ((ZipArchiveContext) from).getFile();
        } else if (from instanceof FileBackedContext) {
            FileBackedContext fbc = (FileBackedContext) from;
            // A FileBackedContext has no file of its own; its location is its name inside the
            // parent context, so resolution goes through resolveFileAt on the parent.
            if (fbc.getParent() != null)
                return resolveFileAt(fbc.getParent(), fbc.getName(), mustExist);
            else if (mustExist) {
                throw new InternalError("Context copy not implemented (1)");
            } else {
                return null;
            }
        } else if (from instanceof SubContext) {
            SubContext sc = (SubContext) from;
            // A SubContext resolves only when its base is a directory, giving base, separator,
            // prefix. For example, base /srv/app with prefix lib gives /srv/app/lib. Otherwise
            // control falls through to the URL attempt below.
            File baseFile = resolveFile(sc.getContext(), mustExist);
            if (baseFile != null && baseFile.isDirectory()) {
                return new File(
                        baseFile.getPath() + File.separatorChar + sc.getPrefix());
            }
        }

        // This is the fallback for the remaining cases: turn the context into a URL and accept it
        // only if the protocol is file. An IOException from toUrl is swallowed and treated as
        // unresolvable.
        try {
            URL url = toUrl(from, mustExist);
            if (url != null) {
                if (!url.getProtocol().equals("file")) {
                    if (mustExist) {
                        throw new InternalError(
                                "URL was not a file: " + url);
                    } else {
                        return null;
                    }
                }

                // URL.getFile gives the raw path, plus any query, without percent-decoding, so an
                // escape such as %20 stays literal in the resulting File.
                return new File(url.getFile()).getAbsoluteFile();
            }
        } catch (IOException _ioe) {
        }
        // Reaching this point means no branch produced a file.
        if (mustExist) {
            throw new InternalError("Context copy not implemented (2)");
        } else {
            return null;
        }

    }

    /**
     * Open a subcontext from the given context.
     */
    public static Context openSubcontext(Context parent, String name, boolean autoFlush)
    throws NamingException, IOException {
        // Both arguments are checked up front so a null fails with a clear message instead of deep
        // inside a context call.
        if (parent == null) {
            throw new NullPointerException("parent was null");
        }

        if (name == null) {
            throw new NullPointerException("name was null");
        }

        // The child URL is the directory URL plus "/" and the name. For an existing directory,
        // toURL already ends in "/", so the joined URL contains "//"; the canonical-file step in
        // openUrlContext collapses it. A child directory then opens as a ContentFileContext, and a
        // plain file opens as a cached FileBackedContext.
        if (parent instanceof FileContext) {
            URL aURL =
                    new URL(
                            "" + ((FileContext) parent).getFile().toURL() + "/" + name);
            return openUrlContext(aURL, autoFlush);
        } else if (parent instanceof FileBackedContext) {
            // A null entry means the name is not stored in this archive, and control falls through
            // to the general lookup below.
            ByteString bytes = ((FileBackedContext) parent).getEntry(name);

            if (bytes != null) {
                // stored!
                FileBackedContext child =
                        new FileBackedContext(
                                parent,
                                name,
                                bytes.data,
                                bytes.offset,
                                bytes.length,
                                autoFlush);

                // An earlier live instance for an equal key wins over the fresh child. If that
                // instance is not stale it is invalidated first, and either way it is returned
                // while the fresh child is dropped. The fresh child is cached and returned only on
                // a miss or a cleared reference.
                Object ref = contextCache.get(child);
                Object cached = (ref == null ? null : ((WeakReference) ref).get());
                if (cached instanceof FileBackedContext
                    && !((FileBackedContext) cached).isStale())
                {
                    ((FileBackedContext) cached).invalidate();
                }
                if (cached != null) {
                    return (Context) cached;
                } else {
                    contextCache.put(child, new WeakReference(child));
                    return child;
                }
            }
        }

        // This is the general path: a Context value is returned unchanged, and any other value is
        // cast to byte[]. A different type therefore throws ClassCastException, and a null lookup
        // result fails with a NullPointerException at barr.length.
        Object o = parent.lookup(name);

        if (o instanceof Context) {
            return (Context) o;
        } else {
            byte[] barr = (byte[]) o;

            // copy out to a new context thing.
            FileBackedContext child =
                    new FileBackedContext(
                            parent, name, barr, 0, barr.length, autoFlush);

            // This is the same cache-or-invalidate sequence as for stored entries above, keyed by
            // the child built from the looked-up bytes.
            Object ref = contextCache.get(child);
            Object cached = (ref == null ? null : ((WeakReference) ref).get());
            if (cached instanceof FileBackedContext
                && !((FileBackedContext) cached).isStale())
            {
                ((FileBackedContext) cached).invalidate();
            }
            if (cached != null) {
                return (Context) cached;
            } else {
                contextCache.put(child, new WeakReference(child));
                return child;
            }
        }
    }

    /**
     * Applies every map entry to ctx in iteration order, and keys must be Strings. With doRebind
     * false, an already bound name makes bind throw, and entries bound before the failure stay
     * bound because nothing is rolled back.
     */
    public static void bindAll(Context ctx, Map newBindings, boolean doRebind)
    throws NamingException {

        for (Iterator i = newBindings.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();

            if (doRebind) {
                ctx.rebind((String) entry.getKey(), entry.getValue());
            } else {
                ctx.bind((String) entry.getKey(), entry.getValue());
            }
        }
    }

    public static void writeContextBinding(
            PrintWriter out, String indent, Map bindings) {
        // The reserved key "<object-name>" holds the binding's location. It becomes the location
        // attribute and is left out of the property list.
        String loc = (String) bindings.get("<object-name>");

        out.print(indent + "<context-binding");
        if (loc != null) {
            out.print(" location=\"" + XMLUtils.encode(loc) + "\"");
        }
        out.println(">");

        for (Iterator i = bindings.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();

            if (e.getKey().equals("<object-name>")) {
                continue;
            }

            // Names and values are written through toString, so a null value throws a
            // NullPointerException. For example, {"<object-name>"="x/y", "a"="1"} yields a
            // context-binding element with location "x/y" and one property element with name a and
            // value 1.
            out.println(
                    indent + "\t<property name=\""
                    + XMLUtils.encode(e.getKey().toString()) + "\" value=\""
                    + XMLUtils.encode(e.getValue().toString()) + "\" />");
        }
        out.println(indent + "</context-binding>");
    }

    /**
     * This is the inverse of writeContextBinding: the location attribute is stored back under
     * "<object-name>", and each property child becomes one map entry.
     */
    public static Map readContextBinding(Node cur) throws InstantiationException {
        Map bindings = new HashMap();
        String loc = XMLUtils.getAttribute(cur, "location");

        if (loc != null) {
            bindings.put("<object-name>", loc);
        }

        NodeList nl = cur.getChildNodes();
        if (nl != null) {
            for (int i = 0; i < nl.getLength(); i++) {
                Node n = nl.item(i);
                String nn = n.getNodeName();
                // Node names starting with '#' are text, comment or similar non-element nodes, so
                // whitespace between tags is ignored.
                if (nn.startsWith("#")) {
                    continue;
                }

                if (nn.equals("property")) {
                    String key = XMLUtils.getAttribute(n, "name");
                    String value = XMLUtils.getAttribute(n, "value");

                    if (key == null) {
                        throw new InstantiationException("property tag with missing name attribute");
                    }
                    if (value == null) {
                        throw new InstantiationException("property tag with missing value attribute");
                    }

                    // A repeated property name overwrites the earlier value, so the last
                    // occurrence wins. A property named "<object-name>" would likewise overwrite
                    // the location.
                    bindings.put(key, value);
                } else {
                    throw new InstantiationException("Unknown context-binding subtag: " + nn);
                }
            }
        }

        return bindings;
    }

    /**
     * Searches the contexts in array order and returns the first content found. A
     * FileBackedContext is asked through getEntry, where null means keep looking. Other contexts
     * are asked through lookup, where a byte[] is wrapped and a ByteString is returned as is. Any
     * other non-context value is skipped silently.
     */
    public static ByteString readBytes(Context[] ctxs, String name) throws NamingException {
        NamingException ne = null;

        for (int i = 0; i < ctxs.length; i++) {
            try {
                if (ctxs[i] instanceof FileBackedContext) {
                    ByteString result = ((FileBackedContext)ctxs[i]).getEntry(name);
                    if (result != null) {
                        return result;
                    }
                }
                else {
                    Object val = ctxs[i].lookup(name);
                    if (val instanceof byte[]) {
                        return new ByteString((byte[])val);
                    }
                    if (val instanceof ByteString) {
                        return (ByteString) val;
                    }
                    if (val instanceof Context) {
                        throw new NamingException(name + " was a directory, not a file");
                    }
                }
            } catch(NamingException nne) {
                // Failures do not stop the search; only the first NamingException is kept, so a
                // later context can still supply the name.
                if (ne == null) {
                    ne = nne;
                }
            }
        }
        // When nothing matched, the first failure is reported if there was one. Otherwise,
        // including for an empty array, the result is NameNotFoundException.
        if (ne != null) {
            throw ne;
        }
        else {
            throw new NameNotFoundException(name);
        }
    }


    public static int copyContents(Context from, Context to)
    throws NamingException {
        // This copies everything, with no filter and no skipping of unchanged entries.
        return copyContentsFiltered(from, to, null, false);
    }

    public static int copyContentsFiltered(
            Context from, Context to, StringMatcher filter,
            boolean ignoreIfModificationDateIsEqual)
    throws NamingException {
        // This variant has no listeners and no name prefix, and it always binds.
        return copyContentsWithListeners(
                from,
                to,
                filter,
                ignoreIfModificationDateIsEqual,
                null,
                null,
                null,
                null,
                true);
    }

    /**
     * Recursively copies each entry of from into to. It returns the count of non-context entries
     * that passed the filter; that count is taken before the timestamp check, so entries skipped
     * as unchanged are still counted. namePrefix carries the slash-joined path reported to
     * listeners. With doBind false, file entries are not rebound, but subcontexts are still
     * created and timestamps still copied.
     */
    public static int copyContentsWithListeners(
            Context from, Context to, StringMatcher filter,
            boolean ignoreIfModificationDateIsEqual,
            StringConsumer[] addedListeners,
            StringConsumer[] replacedListeners,
            StringConsumer[] removedListeners,
            String namePrefix,
            boolean doBind)
    throws NamingException {

        int result = 0;

        // An empty CompositeName lists the direct entries of from itself.
        NamingEnumeration e = from.list(new CompositeName());

        // Source names are collected only when removal must be reported; a target name missing
        // from this list counts as removed.
        List existing = (removedListeners == null ? null : new ArrayList());

        boolean storedIfAutoFlush = false;
        // AutoFlush is switched off during the copy so each rebind does not trigger its own flush.
        // The finally block restores the saved flag and calls flushIfAutoFlush even if the copy
        // throws.
        if (to instanceof FileBackedContext) {
            storedIfAutoFlush = ((FileBackedContext) to).isAutoFlush();
            ((FileBackedContext) to).setAutoFlush(false);
        }
        try {

            while (e.hasMore()) {
                NameClassPair p = (NameClassPair) e.next();

                if (removedListeners != null) {
                    existing.add(p.getName());
                }

                // Here the filter applies only to byte-array entries, whose class name is "[B",
                // and it matches the bare name rather than the prefixed path. Subcontexts are
                // never filtered out, so recursion still reaches matching files inside them.
                if (filter != null
                    && p.getClassName().equals("[B")
                    && !filter.matches(p.getName())) {
                    continue;
                }

                Object o = from.lookup(p.getName());

                // A source subcontext is mirrored by creating one at the target, or by reusing an
                // existing target context of that name. A non-context already there is an error.
                if (o instanceof Context) {
                    Context nuTo;
                    try {
                        nuTo = to.createSubcontext(p.getName());
                    } catch (NameAlreadyBoundException nabe) {
                        // conservative - keep existing
                        Object existingEntry = to.lookup(p.getName());

                        if (!(existingEntry instanceof Context)) {
                            throw new NamingException(
                                    "Incompatible existing entry at target: "
                                            + p.getName());
                        }

                        nuTo = (Context) existingEntry;
                    }
                    // The prefix grows by one level per recursion. With prefix null and name
                    // WEB-INF, a file web.xml inside is reported as WEB-INF/web.xml.
                    result +=
                            copyContentsWithListeners(
                                    (Context) o,
                                    nuTo,
                                    filter,
                                    ignoreIfModificationDateIsEqual,
                                    addedListeners,
                                    replacedListeners,
                                    removedListeners,
                                    (namePrefix == null ? "" : namePrefix + '/') + p.getName(),
                                    doBind);
                } else {
                    // Non-context values of any type pass through the filter again here, so a
                    // filtered-out non-byte value is neither copied nor counted.
                    if (filter == null || filter.matches(p.getName())) {

                        result++;

                        long lastModified;

                        try {
                            // A source that is not Timestamped yields 0, which disables both the
                            // unchanged-skip and the timestamp copy below.
                            lastModified = 
                               (from instanceof Timestamped 
                                ? ((Timestamped) from).getModified(p.getName())
                                : 0);

                            // An entry is skipped only when the source time is positive and the
                            // target reports exactly the same time. result was already
                            // incremented, so a skipped entry still counts.
                            if (ignoreIfModificationDateIsEqual
                                    && lastModified > 0
                                    && to instanceof Timestamped
                                    && ((Timestamped) to).getModified(p.getName()) == lastModified) {
                                continue;
                            }
                        } catch (IOException _ioe) {
                            throw new NamingException("Error getting lastModified: " + _ioe.getMessage());
                        }
                        boolean exists = false;
                        // Existence is checked only when add or replace listeners need it. For a
                        // Timestamped target, a timestamp of 0 or -1 means absent; otherwise a
                        // successful lookup means present.
                        if (replacedListeners != null || addedListeners != null) {
                            if (to instanceof Timestamped) {
                                try {
                                    long timestamp = ((Timestamped) to).getModified(p.getName());
                                    exists = timestamp != 0 && timestamp != -1;
                                } catch (IOException e2) {
                                    throw new NamingException("IO Error: " + e2.getMessage());
                                }
                            } else {
                                try {
                                    to.lookup(p.getName());
                                    exists = true;
                                } catch(NameNotFoundException nop) {
                                }
                            }
                        }
                        if (doBind) {
                            to.rebind(p.getName(), o);
                        }

                        // Existence was determined before the rebind, so an entry that was already
                        // there goes to the replaced listeners and a new one goes to the added
                        // listeners.
                        if (exists) {
                            if (replacedListeners != null && replacedListeners.length > 0) {
                                for (int i = 0; i < replacedListeners.length; i++) {
                                    replacedListeners[i].accept((namePrefix == null ? "" : namePrefix + '/') + p.getName());
                                }
                            }
                        } else {
                            if (addedListeners != null && addedListeners.length > 0) {
                                for (int i = 0; i < addedListeners.length; i++) {
                                    addedListeners[i].accept((namePrefix == null ? "" : namePrefix + '/') + p.getName());
                                }
                            }
                        }

                        // The source timestamp is copied to the target so that a later run with
                        // ignoreIfModificationDateIsEqual can skip this entry.
                        if (lastModified > 0 && to instanceof Timestamped) {
                            try {
                                ((Timestamped) to).touch(p.getName(), lastModified);
                            } catch (IOException ioe) {
                                throw
                                    new NamingException(
                                        "Error setting lastModified: "
                                            + ioe.getMessage());
                            }
                        }
                    }
                }
            }

            // Target names never listed in the source at this level are reported as removed.
            // Filtered-out source names are in existing, so they are not reported.
            if (removedListeners != null && removedListeners.length > 0) {
                NamingEnumeration targetEntries = to.list(new CompositeName());
                while(targetEntries.hasMore()) {
                    NameClassPair pair = (NameClassPair) targetEntries.next();
                    if (existing.contains(pair.getName())) {
                        continue;
                    }

                    for (int i = 0; i < removedListeners.length; i++) {
                        removedListeners[i].accept((namePrefix == null ? "" : namePrefix + '/') + pair.getName());
                    }
                }
            }

            return result;
        } finally {
            // The flag and flush are restored per call level, so each recursive call restores and
            // flushes its own FileBackedContext target.
            if (to instanceof FileBackedContext) {
                ((FileBackedContext) to).setAutoFlush(storedIfAutoFlush);
                ((FileBackedContext) to).flushIfAutoFlush();
            }
        }
    }

    public static URL toUrl(Context from, boolean mustExist) throws IOException {
        // A null context is rejected regardless of mustExist.
        if (from == null) {
            throw new IllegalArgumentException("context was null");
        }
        if (from instanceof FileContext) {
            return ((FileContext) from).getFile().toURL();
        } else if (from instanceof ZipArchiveContext) {
            return ((ZipArchiveContext) from).getFile().toURL();
        } else if (from instanceof FileBackedContext) {
            FileBackedContext fbc = (FileBackedContext) from;
            // A FileBackedContext's URL is its file location inside the parent. Without a parent,
            // or when the parent gives no file, the result is the mustExist error or null.
            if (fbc.getParent() != null) {
                File f = resolveFileAt(fbc.getParent(), fbc.getName(), mustExist);
                if (f != null) {
                    return f.toURL();
                }
            }
            if (mustExist) {
                throw new InternalError("Context copy not implemented (1)");
            } else {
                return null;
            }
        } else if (from instanceof UrlContextBase) {
            // A URL-based context already knows its base URL, which may use a protocol other than
            // file.
            return ((UrlContextBase) from).getBaseUrl();
        } else {
            if (mustExist) {
                throw new InternalError(
                        "Unsupported context type: "
                        + from.getClass().getName());
            } else {
                return null;
            }
        }
    }

    /**
     * Pushes pending changes down to storage. Turning burst mode off is how a ZipArchiveContext is
     * flushed. A FileBackedContext flushes itself and then each parent in turn up the chain. A
     * RemoteContext stores to its parent, and a SubContext flushes the context it wraps. A
     * NamingException is rethrown as an IOException that keeps only its message.
     */
    public static void flushContext(Context ctx) throws IOException {
        try {
            if (ctx instanceof ZipArchiveContext) {
                ((ZipArchiveContext) ctx).setBurstMode(false);
            } else if (ctx instanceof FileBackedContext) {
                ((FileBackedContext) ctx).flush();
                if (((FileBackedContext) ctx).getParent() != null) {
                    // assume cascading flush
                    flushContext(((FileBackedContext) ctx).getParent());
                }
            } else if (ctx instanceof RemoteContext) {
                ((RemoteContext) ctx).storeToParent();
            } else if (ctx instanceof SubContext) {
                flushContext(((SubContext) ctx).getContext());
            }
            // ignore others, they may not support flush at all.
        } catch (NamingException ne) {
            throw new IOException(ne.getMessage());
        }
    }

    public static Context openUrlContext(URL url, boolean doAutoflush)
    throws IOException {
        if (url == null) {
            throw new NullPointerException("url was null");
        }

        // For file URLs, the canonical path makes equal files produce equal keys for the cache. A
        // path that is not an existing directory, including one that does not exist, is treated as
        // a plain file.
        if (url.getProtocol().equals("file")) {
            // url context on a directory
            File f = new File(url.getFile()).getCanonicalFile();

            if (f.isDirectory()) {
                return new ContentFileContext(f, null);
            } else {
                // a plain old file.
                try {
                    // The plain file is opened as an entry named after the file inside a context
                    // over its parent directory, starting with no bytes (null, 0, 0).
                    FileBackedContext result =
                            new FileBackedContext(
                                    new ContentFileContext(f.getParentFile(), null),
                                    f.getName(),
                                    null,
                                    0,
                                    0,
                                    doAutoflush);

                    // This uses the same cache-or-invalidate sequence as openSubcontext, so two
                    // opens of one file path return the same live instance.
                    Object ref = contextCache.get(result);
                    Object cached = (ref == null ? null : ((WeakReference) ref).get());
                    if (cached instanceof FileBackedContext
                        && !((FileBackedContext) cached).isStale())
                    {
                        ((FileBackedContext) cached).invalidate();
                    }
                    if (cached != null) {
                        return (Context) cached;
                    } else {
                        contextCache.put(result, new WeakReference(result));
                        return result;
                    }
                } catch (NamingException ne) {
                    throw new IOException(ne.getMessage());
                }
            }
        } else {
            // Any protocol other than file is opened as a ResourceUrlContext without checking the
            // target.
            return new ResourceUrlContext(url);
        }
    }

    /**
     * Gives the file for the child name at inside from. A FileContext gives its directory,
     * separator, at. A file-based UrlContextBase gives its URL path plus "/" plus at. A SubContext
     * over a directory gives base, prefix, at; for example, /srv/app with prefix lib and at x.jar
     * gives /srv/app/lib/x.jar. ZipArchiveContext and FileBackedContext parents yield no file.
     */
    public static File resolveFileAt(Context from, String at, boolean mustExist) {
        if (from instanceof FileContext) {
            return new File(
                    ((FileContext) from).getFile().getPath() + File.separatorChar + at);
        } else if (from instanceof ZipArchiveContext) {
            if (mustExist) {
                throw new InternalError("Context copy not implemented (3)");
            } else {
                return null;
            }
        } else if (from instanceof FileBackedContext) {
            if (mustExist) {
                throw new InternalError("Context copy not implemented (4)");
            } else {
                return null;
            }
        } else if (from instanceof UrlContextBase) {
            URL url = ((UrlContextBase) from).getBaseUrl();
            if (url.getProtocol().equals("file")) {
                return new File(url.getFile() + "/" + at);
            } else {
                if (mustExist) {
                    throw new InternalError(
                            "Context copy not implemented (5)");
                } else {
                    return null;
                }
            }
        } else if (from instanceof SubContext) {
            SubContext sc = (SubContext) from;
            File baseFile = resolveFile(sc.getContext(), mustExist);
            if (baseFile != null && baseFile.isDirectory()) {
                return new File(
                        baseFile.getPath() + File.separatorChar + sc.getPrefix()
                        + File.separatorChar + at);
            }
        }
        // A SubContext whose base is not a directory also ends up here. A null from matches no
        // branch, so it returns null when mustExist is false and hits a NullPointerException at
        // getClass otherwise.
        if (!mustExist) {
            return null;
        }
        throw new InternalError(
                "Unsupported context type: " + from.getClass().getName());
    }
}
