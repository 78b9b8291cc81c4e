/*
 * Loads classes and resources from JNDI naming contexts rather than from plain URLs. Each added
 * context becomes an ArchiveDescriptor in the ordered entries array, and adding one also follows
 * its manifest Class-Path, so referenced subcontexts join the same list. findClass searches the
 * entries first, then delegateLoaders, then parentLoaders. The fields loadingClassName and
 * loadingThread stop loaders that reference one another from looping forever. containsContext
 * keeps duplicate contexts out by searching this loader, its delegates, its parents' delegates and
 * the parent chain. Subclasses can change loading through four hooks: shouldReloadClass,
 * shouldRetryEntry, checkClassBytes and transformClassBytes.
 */
package com.dorbevel;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Attributes;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public class ContextClassLoader extends SecureClassLoader {
    /**
     * Search order for findClass and the resource methods. Each add replaces the array with a copy
     * one element longer; entries are never removed.
     */
    protected ArchiveDescriptor[] entries;
    /**
     * Default domain for any addContext call that passes a null domain.
     */
    protected ProtectionDomain protectionDomain;
    /**
     * Guards growth of entries and the entry search in findClass.
     */
    protected Object lock = new Object();
    /**
     * Non-null only while this loader is searching parentLoaders. During that time findClass
     * rejects every name, and other ContextClassLoaders skip this one.
     */
    protected Thread loadingThread;
    /**
     * Consulted last in findClass. containsContext casts each element to ContextClassLoader.
     */
    protected List parentLoaders;
    /**
     * The class name currently being passed to delegates or parents; a nested request for the same
     * name is refused.
     */
    protected String loadingClassName;
    /**
     * Tried in order before parentLoaders. sharesContextWithDelegates casts each element to
     * ContextClassLoader.
     */
    protected List delegateLoaders;
    /**
     * Context that containsContext is checking at the moment; a re-entrant check for the same
     * context returns false instead of recursing.
     */
    protected Context lastContext;
    /**
     * Default code source that the three-argument addContext passes on.
     */
    protected CodeSource codeSource;
    /**
     * toString prints startTime and the stack of startFailure only when startTime is positive.
     */
    protected long startTime;
    protected Throwable startFailure;

    /**
     * Each context serves as both archive and loader context, and array order becomes search
     * order. A null array leaves entries null.
     */
    public ContextClassLoader(ClassLoader parent, Context[] contexts, List parentLoaders, ProtectionDomain protectionDomain) {
        // The standard parent is asked first by loadClass and is also walked by containsContext.
        super(parent);
        this.parentLoaders = parentLoaders;
        this.protectionDomain = protectionDomain;
        if (contexts != null) {
            for (int i = 0; i < contexts.length; ++i) {
                this.addContext(contexts[i], contexts[i], protectionDomain);
            }
        }

    }

    public void addContext(Context context, Context loaderContext, ProtectionDomain domain) {
        // Uses the loader-wide codeSource as the source; if that is null, the four-argument form
        // derives one from the context.
        this.addContext(context, loaderContext, domain, this.codeSource);
    }

    /**
     * A null domain falls back to the loader default. A null source is replaced by a
     * certificate-less CodeSource built from the context's URL. If the URL is null or an
     * IOException occurs, codeSource stays null and findClass may try to resolve it later.
     */
    public void addContext(Context context, Context loaderContext, ProtectionDomain domain, CodeSource source) {
        Throwable trace = new Throwable(this + ".add: " + context + ", " + domain + ", " + source);
        ArchiveDescriptor entry = new ArchiveDescriptor();
        entry.archiveContext = context;
        entry.loaderContext = loaderContext;
        if (domain == null) {
            entry.protectionDomain = this.protectionDomain;
        } else {
            entry.protectionDomain = domain;
        }

        try {
            if (source != null) {
                entry.codeSource = source;
            } else {
                URL url = ContextUtils.toUrl(context, false);
                if (url != null) {
                    entry.codeSource = new CodeSource(url, (Certificate[])null);
                }
            }
        } catch (IOException e) {
        }

        // The first entry creates a one-element array. Later entries are checked for duplicates,
        // with a null caller so the parent chain is searched too, before being appended.
        synchronized (this.lock) {
            if (this.entries == null) {
                this.entries = new ArchiveDescriptor[1];
                this.entries[0] = entry;
            } else {
                if (this.containsContext((ClassLoader)null, context)) {
                    // A duplicate returns here, inside the lock, so its manifest Class-Path is
                    // never followed again.
                    return;
                }

                // Growth by copy means an array that another method has already read is never
                // modified.
                ArchiveDescriptor[] grown = new ArchiveDescriptor[this.entries.length + 1];
                System.arraycopy(this.entries, 0, grown, 0, this.entries.length);
                grown[grown.length - 1] = entry;
                this.entries = grown;
            }
        }

        // Runs outside the lock. It can recurse back into addContext for each Class-Path item, and
        // the duplicate checks are what end cycles such as A listing B and B listing A.
        this.addManifestClassPath(entry);
    }

    /**
     * The loop re-reads this.entries on every pass, so entries appended during expansion are
     * expanded as well. Entries that are already present are skipped by the duplicate checks.
     */
    protected void loadClassPath() {
        if (this.entries != null) {
            for (int i = 0; i < this.entries.length; ++i) {
                this.addManifestClassPath(this.entries[i]);
            }
        }

    }

    /**
     * Splits the manifest Class-Path using the separator characters ", ;:". For example,
     * "lib/a.jar lib/b.jar" gives two items, each resolved against this entry's archive context.
     * Manifest read errors are ignored, so a missing or broken manifest adds nothing.
     */
    protected void addManifestClassPath(ArchiveDescriptor entry) {
        try {
            String classPath = entry.getManifestAttribute(Attributes.Name.CLASS_PATH);
            if (classPath != null) {
                String[] items = StringUtils.split(classPath, ", ;:");

                for (int i = 0; i < items.length; ++i) {
                    this.addClassPathItem(entry.archiveContext, items[i], entry.protectionDomain);
                }
            }
        } catch (IOException e) {
        } catch (NamingException e) {
        }

    }

    /**
     * Only SubcontextProvider contexts can resolve items; others are ignored. A resolved
     * subcontext inherits the referring entry's domain and has a null loader context. A failed
     * lookup drops that item silently.
     */
    protected void addClassPathItem(Context context, String item, ProtectionDomain domain) {
        if (context instanceof SubcontextProvider) {
            try {
                Context subcontext = ((SubcontextProvider)context).lookupSubcontext(item);
                if (!this.containsContext(this, subcontext)) {
                    this.addContext(subcontext, null, domain);
                }
            } catch (NamingException e) {
            }
        }

    }

    /**
     * Returns the first match from the entries, then from delegates, then from parents, and
     * otherwise throws ClassNotFoundException. When entries is null, neither delegates nor parents
     * are consulted.
     */
    protected Class findClass(String name) throws ClassNotFoundException {
        Class loaded = null;
        // Refuse recursive lookups of the same class and lookups while this loader searches its parents
        if (this.loadingClassName != null && this.loadingClassName.equals(name)) {
            throw new ClassNotFoundException(name);
        }
        if (this.loadingThread != null) {
            throw new ClassNotFoundException(name);
        }
        if (this.entries != null) {
            synchronized (this.lock) {
                // For example, "com.x.Foo" becomes "com/x/Foo.class".
                String path = name.replace('.', '/').concat(".class");
                for (int i = 0; i < this.entries.length; ++i) {
                    ArchiveDescriptor entry = this.entries[i];

                    try {
                        Object data = null;
                        // Memory archives are read directly; any error counts as "not in this
                        // entry".
                        if (entry.archiveContext instanceof MemoryArchiveContext) {
                            try {
                                data = ((MemoryArchiveContext)entry.archiveContext).getArchive().lookupEntry(path);
                            } catch (Throwable e) {
                            }
                        } else {
                            try {
                                // NameNotFoundException just means the class is not in this entry,
                                // so data stays null.
                                data = entry.archiveContext.lookup(path);
                            } catch (NameNotFoundException e) {
                            } catch (Throwable e) {
                                // Retry the lookup with the loader's own privileges
                                if (data == null) {
                                    data = AccessController.doPrivileged(new ContextLookupAction(entry.archiveContext, path));
                                }
                            }
                        }

                        // Hook: a subclass that returns true forces a fresh privileged lookup in
                        // place of the data already found.
                        if (data != null && this.shouldReloadClass(this.entries[i], name)) {
                            data = AccessController.doPrivileged(new ContextLookupAction(entry.archiveContext, path));
                        }

                        // Raw bytes are defined with the entry's protection domain if it has one,
                        // otherwise with its code source, otherwise with the loader's default
                        // domain.
                        if (data instanceof byte[]) {
                            byte[] bytes = (byte[])data;
                            if (entry.protectionDomain == null && entry.codeSource == null) {
                                // codeSourceResolved limits the URL lookup to once per entry, even
                                // when it yields no URL.
                                if (!entry.codeSourceResolved) {
                                    URL url = ContextUtils.toUrl(entry.archiveContext, false);
                                    if (url != null) {
                                        entry.codeSource = new CodeSource(url, (Certificate[])null);
                                    }

                                    entry.codeSourceResolved = true;
                                }

                                if (entry.codeSource == null) {
                                    this.checkClassBytes(name, bytes, 0, bytes.length);
                                    byte[] transformed = this.transformClassBytes(name, bytes, 0, bytes.length);
                                    loaded = this.defineClass(name, transformed, 0, transformed.length);
                                    return loaded;
                                }
                            }

                            // A protection domain takes precedence over a code source.
                            if (entry.protectionDomain != null) {
                                this.checkClassBytes(name, bytes, 0, bytes.length);
                                byte[] transformed = this.transformClassBytes(name, bytes, 0, bytes.length);
                                loaded = this.defineClass(name, transformed, 0, transformed.length, entry.protectionDomain);
                                return loaded;
                            }

                            // Reached only when there is no domain but there is a code source.
                            this.checkClassBytes(name, bytes, 0, bytes.length);
                            byte[] transformed = this.transformClassBytes(name, bytes, 0, bytes.length);
                            loaded = this.defineClass(name, transformed, 0, transformed.length, entry.codeSource);
                            return loaded;
                        }

                        // A ByteString is a slice (data, offset, length), so checks and transforms
                        // receive the slice bounds rather than a whole array.
                        if (data instanceof ByteString) {
                            ByteString string = (ByteString)data;
                            // Unlike the byte[] path, this path does no lazy URL resolution, and
                            // the class is defined in the loader's default domain.
                            if (entry.protectionDomain == null && entry.codeSource == null) {
                                this.checkClassBytes(name, string.data, string.offset, string.length);
                                byte[] transformed = this.transformClassBytes(name, string.data, string.offset, string.length);
                                // When the transform returns a different array, it is wrapped in a
                                // new ByteString so the define call reads the transformed bytes
                                // rather than the original slice.
                                if (transformed != string.data) {
                                    string = new ByteString(transformed);
                                }

                                loaded = this.defineClass(name, string.data, string.offset, string.length);
                                return loaded;
                            }

                            if (entry.protectionDomain != null) {
                                this.checkClassBytes(name, string.data, string.offset, string.length);
                                byte[] transformed = this.transformClassBytes(name, string.data, string.offset, string.length);
                                if (transformed != string.data) {
                                    string = new ByteString(transformed);
                                }

                                loaded = this.defineClass(name, string.data, string.offset, string.length, entry.protectionDomain);
                                return loaded;
                            }

                            this.checkClassBytes(name, string.data, string.offset, string.length);
                            byte[] transformed = this.transformClassBytes(name, string.data, string.offset, string.length);
                            if (transformed != string.data) {
                                string = new ByteString(transformed);
                            }

                            loaded = this.defineClass(name, string.data, string.offset, string.length, entry.codeSource);
                            return loaded;
                        }

                        // The stream is read fully, and the class is defined in the default domain
                        // whatever domain or code source the entry has.
                        if (data instanceof InputStream) {
                            byte[] content = StreamUtils.getContent((InputStream)data);
                            this.checkClassBytes(name, content, 0, content.length);
                            byte[] transformed = this.transformClassBytes(name, content, 0, content.length);
                            loaded = this.defineClass(name, transformed, 0, transformed.length);
                            return loaded;
                        }
                    } catch (IOException e) {
                    }

                    // Hook: each true return steps i back, so the same entry is examined again on
                    // the next pass.
                    if (this.shouldRetryEntry(entry, name)) {
                        --i;
                    }
                }
            }

            // Set before delegating, so a cycle that asks this loader for the same name is refused
            // at the guard above. Delegate and parent lookups run outside the lock.
            this.loadingClassName = name;
            try {
                if (this.delegateLoaders != null) {
                    for (int i = 0; i < this.delegateLoaders.size(); ++i) {
                        try {
                            // Class.forName with initialize set to true initialises the class it
                            // finds. LinkageError is swallowed like ClassNotFoundException, so one
                            // broken delegate does not end the search.
                            loaded = Class.forName(name, true, (ClassLoader)this.delegateLoaders.get(i));
                            if (loaded != null) {
                                return loaded;
                            }
                        } catch (ClassNotFoundException e) {
                            // try the next delegate
                        } catch (LinkageError e) {
                        }
                    }
                }

                if (this.parentLoaders != null) {
                    try {
                        Thread thread = Thread.currentThread();
                        // Marks this loader as busy on this thread; the check below and the guard
                        // at the top of findClass both use this mark.
                        this.loadingThread = thread;
                        for (int i = 0; i < this.parentLoaders.size(); ++i) {
                            ClassLoader loader = (ClassLoader)this.parentLoaders.get(i);
                            // Skip this loader and loaders already searching on the current thread
                            if (loader == this || loader instanceof ContextClassLoader && ((ContextClassLoader)loader).loadingThread == thread) {
                                continue;
                            }

                            try {
                                loaded = Class.forName(name, true, loader);
                                if (loaded != null) {
                                    return loaded;
                                }
                            } catch (ClassNotFoundException e) {
                                // try the next parent
                            } catch (LinkageError e) {
                            }
                        }
                    } finally {
                        // Cleared in finally so a failed search does not leave the loader refusing
                        // every name.
                        this.loadingThread = null;
                    }
                }
            } finally {
                // Cleared even when a delegate or parent throws, so later lookups of this name are
                // not refused.
                this.loadingClassName = null;
            }
        }

        throw new ClassNotFoundException(name);
    }

    /**
     * Returns the first entry that has the resource. A leading slash is dropped, so "/META-INF/x"
     * is looked up as "META-INF/x".
     */
    protected URL findResource(String name) {
        if (name.startsWith("/")) {
            name = name.substring(1);
        }

        if (this.entries != null) {
            for(int i = 0; i < this.entries.length; ++i) {
                // UrlResolver2 contexts supply their own URL; a null result moves on to the next
                // entry.
                if (this.entries[i].archiveContext instanceof UrlResolver2) {
                    URL resolved = ((UrlResolver2)this.entries[i].archiveContext).resolveUrl(name);
                    if (resolved != null) {
                        return resolved;
                    }
                } else {
                    try {
                        // Other contexts return the resource value, which is served from memory
                        // through a "classloader:/" URL backed by ByteArrayStreamHandler.
                        Object value = this.entries[i].archiveContext.lookup(name);
                        String spec;
                        try {
                            spec = "classloader:/" + name;
                        } catch (Throwable e) {
                            spec = "classloader:/unnamed";
                        }

                        if (value instanceof byte[]) {
                            byte[] bytes = (byte[])value;
                            return new URL((URL)null, spec, new ByteArrayStreamHandler(bytes));
                        }

                        if (value instanceof InputStream) {
                            value = StreamUtils.getContent((InputStream)value);
                            return new URL((URL)null, spec, new ByteArrayStreamHandler((byte[])value));
                        }

                        // Values that are neither bytes nor a stream are converted by
                        // StreamUtils.toBytes.
                        return new URL((URL)null, spec, new ByteArrayStreamHandler(StreamUtils.toBytes(value)));
                    } catch (NamingException e) {
                    } catch (IOException e) {
                    }
                }
            }
        }

        // Reached when no entry matched, or when a lookup or conversion failed in every entry.
        return super.findResource(name);
    }

    /**
     * Unlike findResource, this collects a URL from every entry that has the resource. The
     * superclass is used only when nothing was found.
     */
    protected Enumeration findResources(String name) throws IOException {
        if (name.startsWith("/")) {
            name = name.substring(1);
        }

        List urls = null;
        if (this.entries != null) {
            for(int i = 0; i < this.entries.length; ++i) {
                if (this.entries[i].archiveContext instanceof UrlResolver2) {
                    URL resolved = ((UrlResolver2)this.entries[i].archiveContext).resolveUrl(name);
                    if (resolved != null) {
                        if (urls == null) {
                            urls = new ArrayList();
                        }

                        urls.add(resolved);
                    }
                } else {
                    try {
                        Object value = this.entries[i].archiveContext.lookup(name);
                        if (value instanceof byte[]) {
                            byte[] bytes = (byte[])value;
                            if (urls == null) {
                                urls = new ArrayList();
                            }

                            urls.add(new URL((URL)null, "jndi://" + this.entries[i].archiveContext.getNameInNamespace().replace(File.separatorChar, '/') + '/' + name, new ByteArrayStreamHandler(bytes)));
                        } else if (value instanceof InputStream) {
                            value = StreamUtils.getContent((InputStream)value);
                            if (urls == null) {
                                urls = new ArrayList();
                            }

                            urls.add(new URL((URL)null, "jndi://" + this.entries[i].archiveContext.getNameInNamespace().replace(File.separatorChar, '/') + '/' + name, new ByteArrayStreamHandler((byte[])value)));
                        } else {
                            if (urls == null) {
                                urls = new ArrayList();
                            }

                            urls.add(new URL((URL)null, "jndi://" + this.entries[i].archiveContext.getNameInNamespace().replace(File.separatorChar, '/') + '/' + name, new ByteArrayStreamHandler(StreamUtils.toBytes(value))));
                        }
                    } catch (NamingException e) {
                    } catch (IOException e) {
                    }
                }
            }

            if (urls != null) {
                return Collections.enumeration(urls);
            }
        }

        return super.findResources(name);
    }

    /**
     * Besides returning the entry list, this prints start details to standard output when
     * startTime is positive.
     */
    public String toString() {
        if (this.startTime > 0L) {
            System.out.println("Started at: " + new Date(this.startTime));
            System.out.println("At:");
            this.startFailure.printStackTrace(System.out);
        }

        return this.entries != null ? "[ClassLoader: " + Arrays.asList(this.entries) + "]" : "[ClassLoader: <null>]";
    }

    /**
     * Returns true when any delegate has an archive context equal to the given context.
     * Every delegate must be a ContextClassLoader, or the cast fails.
     */
    public boolean sharesContextWithDelegates(Context context) {
        if (this.delegateLoaders == null) {
            return false;
        } else {
            for(int i = 0; i < this.delegateLoaders.size(); ++i) {
                ContextClassLoader delegate = (ContextClassLoader)this.delegateLoaders.get(i);
                if (delegate.entries != null) {
                    for(int other = 0; other < delegate.entries.length; ++other) {
                        if (delegate.entries[other].archiveContext.equals(context)) {
                            return true;
                        }
                    }
                }
            }

            return false;
        }
    }

    /**
     * Checks this loader's entries, then its delegates, then its parents' delegates, then the
     * parent chain. The caller argument keeps a parent from being asked again by the loader it
     * called.
     */
    public boolean containsContext(ClassLoader caller, Context context) {
        if (this.entries != null) {
            for(int i = 0; i < this.entries.length; ++i) {
                if (this.entries[i].archiveContext.equals(context)) {
                    return true;
                }
            }
        }

        // Recursion guard: if this same context is already being checked higher up the call stack,
        // answer false instead of descending again.
        if (context == this.lastContext) {
            return false;
        } else if (this.sharesContextWithDelegates(context)) {
            return true;
        } else {
            // Recorded before searching parents; it is reset to null on every true result.
            this.lastContext = context;
            if (this.parentLoaders != null) {
                for(int i = 0; i < this.parentLoaders.size(); ++i) {
                    if (((ContextClassLoader)this.parentLoaders.get(i)).sharesContextWithDelegates(context)) {
                        this.lastContext = null;
                        return true;
                    }
                }
            }

            // The parent is asked only if it is a ContextClassLoader and is not the caller, with
            // this loader passed as the caller.
            if (this.getParent() != caller && this.getParent() instanceof ContextClassLoader && ((ContextClassLoader)this.getParent()).containsContext(this, context)) {
                this.lastContext = null;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns the Main-Class of the first entry whose manifest declares one. Otherwise a second
     * pass checks whether any manifest exists, and that decides which InstantiationException
     * message is used.
     */
    public String getMainClass() throws InstantiationException {
        boolean manifestFound = false;
        if (this.entries != null) {
            for(int i = 0; i < this.entries.length; ++i) {
                try {
                    String mainClass = this.entries[i].getManifestAttribute(Attributes.Name.MAIN_CLASS);
                    if (mainClass != null) {
                        return mainClass;
                    }
                } catch (IOException e) {
                } catch (NamingException e) {
                }
            }
        }

        if (this.entries != null) {
            for(int i = 0; i < this.entries.length; ++i) {
                try {
                    if (this.entries[i].openManifestStream() != null) {
                        manifestFound = true;
                        break;
                    }
                } catch (NamingException e) {
                } catch (IOException e) {
                }
            }
        }

        if (manifestFound) {
            throw new InstantiationException("No Main-Class specified in manifest");
        } else {
            throw new InstantiationException("No manifest found");
        }
    }

    /**
     * Archive contexts in search order; an empty array, not null, when there are no entries.
     */
    public Context[] getContexts() {
        if (this.entries == null) {
            return new Context[0];
        } else {
            Context[] contexts = new Context[this.entries.length];

            for(int i = 0; i < contexts.length; ++i) {
                contexts[i] = this.entries[i].archiveContext;
            }

            return contexts;
        }
    }

    /**
     * Default: never re-fetch data that was already found.
     */
    protected boolean shouldReloadClass(ArchiveDescriptor entry, String name) {
        return false;
    }

    /**
     * Default: never retry an entry.
     */
    protected boolean shouldRetryEntry(ArchiveDescriptor entry, String name) {
        return false;
    }

    /**
     * Default: accepts all class bytes unchanged.
     */
    protected void checkClassBytes(String name, byte[] bytes, int offset, int length) throws ClassFormatError, AccessControlException, IOException {
    }

    protected byte[] transformClassBytes(String name, byte[] bytes, int offset, int length) throws ClassFormatError {
        // Returning the same array lets the ByteString path keep its original slice without
        // copying.
        return bytes;
    }
}
