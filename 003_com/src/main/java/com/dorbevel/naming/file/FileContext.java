/*
 * Maps JNDI names onto a directory tree under root: subdirectories act as subcontexts and plain
 * files as bound values. toFile resolves names after rejecting ".." segments and turning '/' into
 * the platform separator. Write paths call prepareTarget first, which creates missing parent
 * directories when createParents is set. Values go through the writeValue/readValue hooks, which
 * here only create an empty file or directory and return the File itself. Subclasses override
 * these hooks and createContextFor to store real content. The environment map is used directly and
 * copied into each subcontext.
 */
package com.dorbevel.naming.file;

import com.dorbevel.ArchiveContextFactory;
import com.dorbevel.BaseContext;
import com.dorbevel.ContextEnvironment;
import com.dorbevel.FileObject;
import com.dorbevel.FileResolver;
import com.dorbevel.FileStore;
import com.dorbevel.SerializedFileContext;
import com.dorbevel.SerializedFileObject;
import com.dorbevel.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;

public class FileContext extends BaseContext implements FileResolver,
        ContextEnvironment, FileStore {
    public File root;
    /**
     * May be null. getEnvironment copes with that, but addToEnvironment and removeFromEnvironment
     * call it directly and need a non-null map.
     */
    public Map environment;
    public boolean createParents = true;
    /**
     * When set, lookup also requires that the canonical path ends with the requested name.
     */
    public boolean canonicalCheck = true;

    protected Object readValue(File target) throws IOException, NamingException {
        return target;
    }

    /**
     * Resolves s as a sibling of root: root's path up to and including its last separator, plus s.
     * For example, root "/data/a" and s "b" give "/data/b". A directory gives a context of this
     * object's type with a null environment. A file gives an archive context for
     * ContentFileContext, or a FileObject/SerializedFileObject otherwise.
     */
    public Context lookupRelative(String s) throws NamingException {
        if (root != null && s.equals(root.getName()))
            throw new NamingException("Relative was myself");

        String path = root.getPath().substring(0,
                root.getPath().lastIndexOf(File.separator) + 1)
                + s;

        File relative = new File(path);

        if (!relative.exists())
            throw new NamingException("Relative " + s + " does not exist (" + path
                    + ")");

        // If canonicalising fails, the uncanonical path is kept and used as is.
        try {
            relative = relative.getCanonicalFile();
        } catch (IOException ignore) {
        }

        if (relative.isDirectory()) {
            if (this instanceof ContentFileContext)
                return new ContentFileContext(relative, null);
            else if (this instanceof SerializedFileContext)
                return new SerializedFileContext(relative, null);
            else
                return new FileContext(relative, null);
        } else {
            if (this instanceof ContentFileContext) {
                try {
                    // The archive is opened through a content context rooted at root's parent,
                    // where s names the file found above.
                    return ArchiveContextFactory.openArchive(new ContentFileContext(
                            root.getParentFile(), environment),
                            s, false);
                } catch (IOException e) {
                    throw new NamingException("IO Error: " + e.getMessage());
                }
            } else if (this instanceof SerializedFileContext)
                return new SerializedFileObject(relative, false);
            else
                return new FileObject(relative, false);
        }
    }

    /**
     * Returns null both when the file does not exist and when it cannot be turned into a URL.
     */
    public URL getURL(String name) {
        File f = toFile(name);
        if (!f.exists())
            return null;
        try {
            return f.toURL();
        } catch (MalformedURLException ignore) {
            return null;
        }
    }

    public Object removeFromEnvironment(String propName) {
        return environment.remove(propName);
    }

    public Hashtable getEnvironment() {
        return environment == null ? new Hashtable() : new Hashtable(environment);
    }

    /**
     * Uses File.delete, so a directory is removed only when it is empty; otherwise this throws
     * NamingException.
     */
    public void unbind(String name) throws NamingException {
        File f = toFile(name);
        if (!f.exists())
            throw new NameNotFoundException(name);
        if (!f.delete())
            throw new NamingException("Unable to remove " + name);
    }

    /**
     * Like equals, this depends only on root, so equal contexts always get equal hashes.
     */
    public int hashCode() {
        return root.hashCode() + 8;
    }

    protected Context createContextFor(File result) {
        return new FileContext(result, environment == null ? null : new Hashtable(
                environment));
    }

    /**
     * The empty name lists root itself. listFiles returns null if dir is not a readable directory,
     * and that case becomes NameNotFoundException.
     */
    public NamingEnumeration list(final String name) throws NamingException {
        File dir;
        if (name.equals(""))
            dir = root;
        else {
            File f = toFile(name);
            if (!f.exists())
                throw new NameNotFoundException(name);
            if (!f.isDirectory())
                throw new NamingException("Not a directory");

            dir = f;
        }

        File[] files = dir.listFiles();
        if (files == null)
            throw new NameNotFoundException("No such directory: '" + dir.getPath()
                    + "'");

        return new FileNamingEnumeration(files, this);
    }

    public String getNameInNamespace() throws NamingException {
        return root.getPath();
    }

    /**
     * The base hook only makes a directory, when obj is a File that is an existing directory, or
     * an empty file. Its return values are ignored, so an existing target does not cause an error
     * here.
     */
    protected void writeValue(File target, Object obj) throws IOException,
            NamingException {
        if (obj instanceof File && ((File) obj).isDirectory())
            target.mkdir();
        else
            target.createNewFile();
    }

    public Object addToEnvironment(String propName, Object propVal) {
        return environment.put(propName, propVal);
    }

    public boolean setLastModified2(String s, long l) throws IOException {
        return toFile(s).setLastModified(l);
    }

    public long getLastModified(String s) {
        return toFile(s).lastModified();
    }

    public boolean equals(Object o) {
        if (!(o instanceof FileContext))
            return false;

        return ((FileContext) o).root.equals(root);
    }

    public Object lookupLink(String name) {
        throw new UnsupportedOperationException("lookupLink() is not supported");
    }

    public File getRoot() {
        return root;
    }

    /**
     * Only an existing, empty directory is removed; each other case gets its own NamingException
     * subtype.
     */
    public void destroySubcontext(String name) throws NamingException {
        File f = toFile(name);

        if (!f.exists())
            throw new NameNotFoundException(name);

        if (!f.isDirectory())
            throw new NotContextException(name);

        String[] s = f.list();
        if (s != null && s.length > 0)
            throw new ContextNotEmptyException(name);

        if (!f.delete())
            throw new NamingException("Directory removal failed");
    }

    /**
     * With root "/r" on a '/'-separator system, "a/b" gives "/r/a/b". The empty name gives "/r/",
     * which File normalises to root.
     */
    public File toFile(String name) {
        if (hasParentSegment(name))
            throw new IllegalArgumentException("Invalid name: " + name);
        return new File(root.getPath() + File.separatorChar
                + name.replace('/', File.separatorChar));
    }

    /**
     * Unifies both separator kinds before splitting; the -1 limit keeps trailing empty parts.
     * "a/../b" gives ["a", "..", "b"] and returns true, while "a..b" stays one part and returns
     * false.
     */
    private static boolean hasParentSegment(String name) {
        String[] parts = name.replace(File.separatorChar, '/').split("/", -1);
        for (int i = 0; i < parts.length; i++) {
            if ("..".equals(parts[i]))
                return true;
        }
        return false;
    }

    public NamingEnumeration listBindings(String name) {
        throw new UnsupportedOperationException("listBindings() is not supported");
    }

    public void close() {
    }

    public String toString() {
        return root.toString();
    }

    public FileContext(File root, Map environment) {
        this.root = root;
        this.environment = environment;
    }

    /**
     * prepareTarget ensures the parent directories exist, then bindFile refuses a name that is
     * already present.
     */
    public void bind(String name, Object obj) throws NamingException {
        prepareTarget(name, false);

        bindFile(name, obj, toFile(name));
    }

    public void bindFile(String name, Object obj, File target)
            throws NamingException {
        if (target.exists())
            throw new NameAlreadyBoundException(target.toString());
        try {
            writeValue(target, obj);
        } catch (IOException e) {
            throw new NamingException("IO Error: " + e.getMessage());
        }
    }

    /**
     * The result of delete is ignored. If the old file cannot be removed, bindFile sees it still
     * exists and throws NameAlreadyBoundException.
     */
    public void rebind(String name, Object obj) throws NamingException {
        prepareTarget(name, false);

        File f = toFile(name);
        f.delete();
        bindFile(name, obj, f);
    }

    public boolean exists2(String name) {
        return toFile(name).exists();
    }

    /**
     * prepareTarget with forDir true already makes the directory, so mkdir then returns false. The
     * exists check accepts that case. The new context is rooted at the canonical path.
     */
    public Context createSubcontext(String name) throws NamingException {
        File target = toFile(name);
        if (target.exists())
            throw new NameAlreadyBoundException(name);

        prepareTarget(name, true);

        if (!target.mkdir() && !target.exists())
            throw new NamingException("Unable to create directory");
        try {
            return createContextFor(target.getCanonicalFile());
        } catch (IOException e) {
            throw new NamingException("IO error: " + e.getMessage());
        }
    }

    protected void prepareTarget(String name, boolean forDir)
            throws NamingException {
        if (hasParentSegment(name))
            throw new NamingException("Invalid name: " + name);
        // The name is appended without changing '/', which java.io.File also accepts as a
        // separator.
        File target = new File(root.getPath() + File.separator + name);

        if (!target.getParentFile().exists()) {
            if (!createParents)
                throw new NameNotFoundException(
                        "Parent directory does not exist: " + name);

            /* Create parents */
            List reverseLinearCreationList = new ArrayList();

            // Walks upward, collecting each missing ancestor until an existing one is found, then
            // creates them from the outermost inward. For root "/r" and name "a/b/c" with "/r/a"
            // missing, the list is [/r/a/b, /r/a]; "/r/a" is created first. The mkdir results are
            // not checked.
            File f = target.getParentFile();

            while (!f.exists()) {
                reverseLinearCreationList.add(f);
                f = f.getParentFile();
            }

            for (int c = reverseLinearCreationList.size() - 1; c >= 0; c--)
                ((File) reverseLinearCreationList.get(c)).mkdir();
        }

        if (forDir) {
            if (!target.exists() && !target.mkdir()) {
                if (!createParents)
                    throw new NameNotFoundException("Directory does not exist: "
                            + name);
                else
                    throw new NamingException("Unable to create directory");
            }
        }
    }

    public Object lookup(String name) throws NamingException {
        File target = toFile(name);

        try {
            // The canonical check rejects targets whose resolved path does not end with the name
            // as given. For example, asking for "Foo" on a case-insensitive filesystem whose file
            // is "foo" gives a canonical path ending in "foo", so NameNotFoundException is thrown.
            if (!target.exists()
                    || (canonicalCheck
                            && !target.getCanonicalFile().getPath().endsWith(
                                    name.replace('/', File.separatorChar))))
                throw new NameNotFoundException(name);
        } catch (IOException e) {
            throw new NamingException("IO error: " + e.getMessage());
        }

        if (target.isDirectory()) {
            try {
                return createContextFor(target.getCanonicalFile());
            } catch (IOException e) {
                throw new NamingException("IO error: " + e.getMessage());
            }
        } else {
            try {
                return readValue(target);
            } catch (IOException e) {
                throw new NamingException("IO Error: " + e.getMessage());
            }
        }
    }

    /**
     * Renames by copying the bytes to the new name and then deleting the source, so only a plain
     * file can be a source. An equal name returns at once, before any check that it exists.
     */
    public void rename(String from, String to) throws NamingException {
        if (from.equals(to))
            return;
        try {
            prepareTarget(to, false);

            File f0 = toFile(from);
            File f1 = toFile(to);

            if (!f0.exists())
                throw new NameNotFoundException(f0.toString());

            if (f1.exists())
                throw new NameAlreadyBoundException(f1.toString());

            InputStream is = new FileInputStream(f0);
            try {
                OutputStream os = new FileOutputStream(f1);
                try {
                    IOUtils.copyStream(is, os);
                } finally {
                    try {
                        os.close();
                    } catch (IOException ignore) {
                    }
                }
            } finally {
                try {
                    is.close();
                } catch (IOException ignore) {
                }
            }
            // If the delete fails, the copy has already been made, so both names exist when the
            // exception is thrown.
            if (!f0.delete())
                throw new NamingException("Unable to remove " + from);
        } catch (IOException e) {
            throw new NamingException("IO Error: " + e.getMessage());
        }
    }

}
