/*
 * Serves web-app resources from an archive naming context: getResource checks the inherited lookup
 * when virtual paths are set, then asks the context for the entry and wraps its content in a
 * byte-array URL. The constructor reads the context from the config and keeps typed views of it,
 * and the in-memory view, when present, changes how getResource fetches entries.
 * evictUnusedResources ages the shared resource cache under the cache's own lock. Any naming or IO
 * failure during a lookup yields null rather than an exception.
 */
package com.dorbevel;

import com.dorbevel.io.IOUtils;
import com.dorbevel.naming.archive.MemoryArchiveContext;
import com.dorbevel.util.ByteString;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;

import javax.naming.Context;
import javax.naming.NamingException;

public class ArchiveClassLoader2 extends WebAppContext
{
    /**
     * Context taken from the config at construction; its name and entries back every archive
     * lookup in getResource.
     */
    private
    Context archiveContext;
    
    /**
     * Same object as archiveContext when that context is a MemoryArchiveContext, otherwise null;
     * when set, entries are read with getEntryData instead of a JNDI lookup.
     */
    private
    MemoryArchiveContext memoryContext;

    private
    LongStore   moduleContext;

    private
    SizeProvider     resourceContext;

    /**
     * Reports every path as available, whatever the archive holds.
     */
    public
    boolean isResourceAvailable (String p) 
    { 
        return true; 
    }          

    public URL getResource(String name)
    {
        if (virtualPaths != null)
        {
            URL res = super.getResource (name);
            if (res != null)
            {
                return res;
            }
        }
        
        // The leading slash is stripped before any of the three lookups, so "/img/a.png" and
        // "img/a.png" find the same entry.
        if(name.startsWith("/"))
            name = name.substring(1);
            
        if(archiveContext instanceof ResourceLocator)
            return ((ResourceLocator) archiveContext).getResource(name);
            
	    Object c = null;

        try
        {
            // try the in-memory archive if we have one.
            if(memoryContext != null)
            {
                c = memoryContext.getEntryData(name);
            }
            else
            {
                // otherwise look it up in the context
                c = archiveContext.lookup(name);
            }

            String file = archiveContext.getNameInNamespace();
            if(file.indexOf(':')>=0)
                file = file.replace(':', '_');
            file.replace(File.separatorChar, '/');

            ByteArrayUrlStreamHandler sh;
			byte[] data = null;

            // The URL text is built from the stripped name, so "/img/a.png" becomes
            // "module:/img/a.png".
            String url = "module:/" + name;
            // A ByteString is served through its offset and length, so only its slice of the
            // backing array is exposed; byte arrays are used whole and streams are read fully
            // first.
            if (c instanceof ByteString)
            {
                ByteString tmp = (ByteString)c;
                sh = new ByteArrayUrlStreamHandler(tmp.data, tmp.offset, tmp.length);
            }
			else if (c instanceof byte[])
			{
			    data = (byte[])c;
                sh = new ByteArrayUrlStreamHandler(data);            
			}
            else if (c instanceof InputStream)
            {
				data = IOUtils.getContent((InputStream)c);
                sh = new ByteArrayUrlStreamHandler(data);
            }
			else
			{
				// Any other kind of entry is served as the bytes IOUtils.serializeObject returns
				// for it.
				sh = new ByteArrayUrlStreamHandler(
				         IOUtils.serializeObject(c));
			}

            // Passing the handler explicitly means the "module" scheme needs no registered
            // protocol handler; reads of the URL come from the handler's bytes.
            return new URL((URL)null, url, sh);
        }
        catch(NamingException ex)
        {
            return null;
        }
        catch(IOException ex)
        {
            return null;
        }
    }

    /**
     * An entry is removed on the first scan that finds its lowest flag bit clear, and every scan
     * clears that bit, so an entry whose bit is not set again between two calls is dropped by the
     * second.
     */
    void evictUnusedResources()
    {
        expirePages();
        // Iteration and removal run while holding the cache's lock, so code that also locks the
        // cache sees no half-finished scan.
        synchronized (resourceCache)
        {
            for (Iterator resources = resourceCache.values().iterator(); resources.hasNext();)
            {
                CacheEntry resource = (CacheEntry) resources.next();
                // drop entries whose lowest flag bit is clear, then clear it for the next scan
                if ((resource.accessFlags & 1) == 0)
                {
                    resources.remove();
                }
                resource.accessFlags &= ~1;
            }
        }
    }
    
    public ArchiveClassLoader2 (ApplicationContainer container,
                                HttpSite            site,
                                WebAppConfig        config,
                                String              appName,
                                String              filePath,
                                boolean             immediateSJSPCompilation)
                         throws InstantiationException
    {
        // Each instanceof test below is independent, so one context can fill several of the typed
        // fields at once.
        super (container, site, config, appName, filePath, immediateSJSPCompilation);
        archiveContext = config.getContext();
        if(archiveContext instanceof MemoryArchiveContext)
            memoryContext = (MemoryArchiveContext)archiveContext;
        if(archiveContext instanceof LongStore)
            moduleContext = (LongStore)archiveContext;
        if(archiveContext instanceof SizeProvider)
            resourceContext = (SizeProvider)archiveContext;
    }
}
