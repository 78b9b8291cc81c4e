/*
 * A TagLibraryInfo that records which archive or cache file a tag library came from, its
 * timestamp, and the class loader its classes use. create builds instances while holding the
 * static LOCK, storing its input stream in currentIn and setting the thread's context class loader
 * to the application loader while the constructor runs. isModified compares the stored timestamp
 * with the archive file, or with the cache file when there is no archive. refresh flushes the
 * caches of an ArchiveClassLoader.
 */
package com.dorbevel.server.http;

import com.dorbevel.ArchiveClassLoader;
import com.dorbevel.ContextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.naming.Context;
import javax.servlet.jsp.tagext.TagLibraryInfo;

/**
 * Implements tag library loading for Orion web applications
 *
 */
public class TagLibraryArchive extends TagLibraryInfo
{
    /**
     * Makes calls to create run one at a time, so currentIn belongs to a single create while the
     * lock is held.
     */
    public static final Object LOCK = new Object();
    public static InputStream currentIn = null;
    private ClassLoader parentLoader;
    private ClassLoader classLoader;
    private File archiveFile;
    private File cacheFile;
    private long sourceTimestamp;
    public Context namingContext;

    public boolean isModified()
    {
        // A timestamp below 1 means none was recorded, so the library is never reported as
        // modified.
        if (this.sourceTimestamp < 1)
            return false;

        if (this.archiveFile != null)
            return this.sourceTimestamp != this.archiveFile.lastModified();
        else
            return this.sourceTimestamp != this.cacheFile.lastModified();
    }

    public File getArchiveFile()
    {
        return this.archiveFile;
    }

    public File getCacheFile()
    {
        if (this.cacheFile == null)
        {
            if (this.namingContext == null)
                return null;
            
            // Resolved lazily from namingContext and kept; with no context the result is null.
            this.cacheFile = ContextUtils.toFile(namingContext, true);
        }
        
        return this.cacheFile;
    }

    public long getTimestamp()
    {
        return this.sourceTimestamp;
    }

    /**
     * This is the application loader passed to create, not the parent loader.
     */
    public ClassLoader getClassLoader()
    {
        return this.classLoader;
    }

    public static TagLibraryArchive create(long timestamp,
        File archiveFile,
        ClassLoader parent,
        File cacheFile,
        String prefix,
        String uri,
        InputStream in,
        ClassLoader application)
    throws IOException, InstantiationException
    {
        ClassLoader backup = Thread.currentThread().getContextClassLoader();
        synchronized (LOCK)
        {
            currentIn = in;
            try
            {
                // The finally block puts the caller's context loader back, even when construction
                // fails.
                Thread.currentThread().setContextClassLoader(application);
                TagLibraryArchive result = new TagLibraryArchive(prefix, uri);
                result.cacheFile = cacheFile;
                result.parentLoader = parent;
                result.archiveFile = archiveFile;
                result.classLoader = application;
                result.sourceTimestamp = timestamp;
                
                return result;
            }
            catch (IllegalArgumentException e)
            {
                // A construction failure reaches the caller as InstantiationException, with the
                // same message.
                throw new InstantiationException(e.getMessage());
            }
            finally
            {
                Thread.currentThread().setContextClassLoader(backup);
            }
        }
    }

    public void refresh()
    {
        // Only an ArchiveClassLoader has its caches flushed; any other loader is left alone.
        if (this.classLoader instanceof ArchiveClassLoader)
            ((ArchiveClassLoader) this.classLoader).flushCaches();
    }

    private TagLibraryArchive(String prefix, String uri)
    {
        super(prefix, uri);
    }
}
