/*
 * Caches tag library archives in three maps that are read and written only under the instance
 * lock. The maps are keyed by location (or return_urn), by tag urn and by the archive's reliable
 * URN. loadTagLibrary first tries the caches and throws away a cached archive whose descriptor
 * reports a change. Otherwise it builds a new archive. That archive comes either straight from a
 * .tld descriptor (a file: URL, another URL, or a byte[] bound in the naming context) or from an
 * archive context that holds a descriptor and gets its own class loader. isModified and
 * refreshArchives walk only the location map, and every load failure surfaces as
 * InstantiationException.
 */
package com.dorbevel;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.http.TagLibraryArchive;
import com.dorbevel.util.ByteString;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public class TagLibraryRegistry
{ 
    /**
     * Handed to every archive this registry creates, and used as the parent of the per-archive
     * loaders.
     */
    protected ClassLoader classLoader;
    /**
     * Keyed by location without its leading slash; may be null, which loadTagLibrary checks before
     * using it.
     */
    protected Map contextsByPath;
    /**
     * Keyed by return_urn, or by location when return_urn is null; isModified, refreshArchives and
     * removeTagLibrary all work from this map.
     */
    protected Map archivesByLocation;
    /**
     * Keyed by each archive's getReliableURN(); used to reuse an unmodified archive that was
     * reached under a different location.
     */
    protected Map archivesByUrn;
    /**
     * Keyed by the tagUrn argument; entries are only ever added or overwritten, never removed.
     */
    protected Map archivesByName;
    protected ApplicationContainer serverContext;

    
    /**
     * Returns true as soon as one archive in the location map reports a change; archives present
     * only in the other maps are not checked.
     */
    public synchronized boolean isModified()
    {
        Iterator iterator = archivesByLocation.values().iterator();
        
        while (iterator.hasNext()) 
            if ( ((TagLibraryArchive) iterator.next())
                 .isModified()) 
                return true;

        return false;
    }
    

    /**
     *    Load the taglib archive at the given path relative to the
     *    context.
     */
    public synchronized TagLibraryArchive loadTagLibrary(String tagUrn, String location, Context context, String return_urn, Object owner)
        throws InstantiationException
    {
        // When tagUrn is null the location map is probed with return_urn; otherwise the name map
        // is probed with tagUrn. A miss in either case falls back to the reliable-URN map, also
        // keyed by return_urn.
        try
        {
            //   see if we already loaded an archive for this urn
            TagLibraryArchive archive
                = tagUrn == null
                  ?  (TagLibraryArchive)archivesByLocation.get(return_urn)
                  :  (TagLibraryArchive)archivesByName.get(tagUrn);

            //   look for return_urn if tagUrn isn't found
            if (archive == null)
                archive = (TagLibraryArchive)archivesByUrn.get(return_urn);

            if (archive != null)
            {
                //  yes, we found one, now check if the dd has changed since
                //  we last loaded it.
                if (archive.isModified())
                {
                    // Removal goes by return_urn, which drops the location-map entry and its
                    // reliable-URN entry. The name-map entry stays and is overwritten when the
                    // rebuilt archive is stored at the end.
                    removeTagLibrary(return_urn);
                    archive = null;
                }
            }
            
            if(archive == null)
            {
                // Only absolute locations are looked up, and the map key drops the slash:
                // "/WEB-INF/lib/tags.jar" is looked up as "WEB-INF/lib/tags.jar". A hit only skips
                // the early open step below.
                Context cont = null;
                
                if(location != null && contextsByPath != null && location.startsWith("/"))
                    cont = (Context)contextsByPath.get(location.substring(1));
                
                //  make sure we have a path for the 'return_urn' (identifier for this TagLibraryArchive).
                String path = location == null ? return_urn : location; 
                
                if(location != null && location.startsWith("/") && return_urn == null)
                    location = location.substring(1);
                
                // A bare descriptor has three sources. A file: URL is read from disk, and only
                // that branch passes the File and its lastModified. Any other URL is opened as a
                // stream. With no URL, the relative location is looked up in the given context,
                // with 0 and null in place of time and file.
                if (path.endsWith(".tld"))
                {
                    File descFile;
                    if(return_urn != null && return_urn.startsWith("file:/"))
                    {
                        descFile = new File(new URL(return_urn).getFile());
                        
                        archive = TagLibraryArchive.create
                            (descFile.lastModified(), descFile,
                                classLoader, null, null, return_urn, new FileInputStream (descFile), classLoader);
                    }
                    else if(return_urn != null)
                        archive = TagLibraryArchive.create
                            (0, null,
                                classLoader, null, null, return_urn, new URL(return_urn).openStream(), classLoader);
                    else // relative tld location
                       try
                       {
                           // The context binding for a file is expected to be its byte[] contents;
                           // any other bound value, such as a subcontext, fails the cast and is
                           // reported as a directory.
                           archive = TagLibraryArchive.create
                               (0, null,
                                    classLoader, null, null, "webApp://" + location,
                                    new ByteArrayInputStream((byte[])context.lookup(location)), classLoader);
                       }
                       catch(ClassCastException exception)
                       {
                           throw new InstantiationException(location + " was a directory, not a file as expected");
                       }
                }
                else
                {
                    // Without a mapped context, the archive context is opened once up front and
                    // the result dropped; any exception it raises still ends the load through the
                    // catch blocks below.
                    if(cont == null)
                    {
                        if(return_urn != null)
                            ContextUtils.openContext(new URL(return_urn), false);
                        else // relative tld location
                            ContextUtils.lookupSubcontext(context, location, false);
                    }
                    
                    // An IllegalArgumentException raised anywhere in the archive branch is turned
                    // into an InstantiationException with the same message.
                    try
                    {
                        Context actual_context =
                            return_urn != null
                                ? ContextUtils.openContext(new URL(return_urn), false)
                                : ContextUtils.lookupSubcontext(context, location, false);
                        
                        //   get location of taglib at the event
                        File file = ContextUtils.toFile(actual_context, false);
                        // Inside an archive, tagUrn doubles as the descriptor's path; with no
                        // tagUrn the standard META-INF/taglib.tld is read.
                        String tld_url_path = tagUrn == null ? "META-INF/taglib.tld" : tagUrn;
                        File descFile = ContextUtils.toFileAt(actual_context, tld_url_path, false);
                        
                        // Existence is checked only when the context maps to a real file; a
                        // context without one skips the check and relies on the lookup below.
                        if(file != null) // we need to be able to look at it
                            if (!file.exists())
                                throw new InstantiationException("Unable to find taglib archive at file at " + file.getPath()); 
                        
                        if (descFile != null && !descFile.exists())
                            if (tagUrn == null)
                                throw new InstantiationException("Unable find META-INF/taglib.tld (" + descFile.getPath() + ") descriptor file for taglib archive at file at " + file.getPath()); 
                            else
                                throw new InstantiationException("Unable find " + tagUrn + " (" + descFile.getPath() + ") descriptor file for taglib archive at file at " + file.getPath());
                        
                        try
                        {
                            byte [] bytes = null;
                            
                            // As with bare descriptors, the descriptor bound in the archive
                            // context must be a byte[]; anything else fails the cast.
                            try { bytes = (byte[])actual_context.lookup(tld_url_path); }
                            catch(ClassCastException exception)
                            {
                                throw new InstantiationException(tld_url_path + " was a directory, not a file");
                            }
                            
                            ArchiveClassLoader loader;
                            
                            Context[] contexts = new Context[] { actual_context }; 
                            // The URL for the protection domain is chosen in order: return_urn if
                            // given, else the URL of the caller's context, else the server
                            // archive's root URL.
                            URL u = return_urn == null ? null : new URL(return_urn);
                            if(u == null && context != null)
                                u = ContextUtils.toUrl(context, false);
                            if(u == null)
                                u = serverContext.getArchive().getRootUrl();

                            // Without an owner a plain ArchiveClassLoader over the archive context
                            // is used. With an owner, a ForwardingCompiler is built instead, and
                            // owner must then be a WebAppContext or the cast fails. Its permission
                            // set is ApplicationServer.permissions only when the server reports
                            // enabled, otherwise null.
                            if(owner == null)
                                loader = new ArchiveClassLoader
                                    (classLoader, contexts, null, serverContext.createProtectionDomain(u));
                            else
                            {
                                ByteString stdProperties[] = serverContext.getServer().isEnabled() ?
                                    ApplicationServer.permissions : null;

                                loader =
                                    new ForwardingCompiler(classLoader,
                                        contexts, contexts, null, serverContext.createProtectionDomain(u),
                                        stdProperties, ((WebAppContext)owner).getServerContext().getServer().getCompilerConfig(), owner);
                                
                                // the archive file is added to the extra classpath
                                if(file != null)
                                    ((ForwardingCompiler)loader).setExtraClasspath(file.getPath());
                            }
                            
                            archive = TagLibraryArchive.create
                                (file == null ? 0 : file.lastModified()
                                 , descFile
                                 , classLoader
                                 , file
                                 , null
                                 , return_urn != null ? return_urn : "webApp://" + location
                                 , new ByteArrayInputStream(bytes)
                                 , loader);
                            
                        }
                        catch(NamingException exception)
                        {
                            throw new InstantiationException("Error loading taglib at " + return_urn + ": " + exception.getMessage());
                        }
                        
                        // If an unmodified archive with the same reliable URN is already cached,
                        // the freshly built one is dropped in its favour, so one URN maps to one
                        // shared archive.
                        if(archivesByUrn.get(archive.getReliableURN()) != null)
                        {
                            TagLibraryArchive existing = (TagLibraryArchive)archivesByUrn.get(archive.getReliableURN());
                            if(!existing.isModified())
                            {
                                //    an unmodified archive with the same URN is already
                                //    loaded, so use that one instead
                                archive = existing;
                            }
                        }
                    }
                    catch(IllegalArgumentException exception)
                    {
                        throw new InstantiationException(exception.getMessage());
                    }
                }
                
                //  make sure they are mapped correctly
                archivesByLocation.put(return_urn == null ? location : return_urn, archive);
                // The name map is filled only when a tagUrn was given, and the URN map only when
                // the archive reports a reliable URN; the location map always gets the entry.
                if (tagUrn != null) 
                    archivesByName.put(tagUrn, archive);
                if(archive.getReliableURN() != null)
                    archivesByUrn.put(archive.getReliableURN(), archive);
            } 
            
            return archive;
        }
        catch (IOException ioexception)
        {
            // Setting the system property tag.library.loading.debug to true prints the I/O stack
            // trace before it is wrapped.
            if(SystemProperties.getBooleanProperty("tag.library.loading.debug", false))
                ioexception.printStackTrace();
            
            throw new InstantiationException("IO error while loading tag-library '"
                + location + "': " + ioexception.getMessage());
        }
        catch(NameNotFoundException exception)
        {
            // NameNotFoundException is a subclass of NamingException, so it must be caught first
            // to get its own message.
            throw new InstantiationException("Could not find tag-library at " + location);
        }
        catch(NamingException ne)
        {
            throw new InstantiationException("IO error: " + ne.getMessage());
        }
    } 
    
    
    /**
     *  Removes a single, identified taglib archive from our list.
     */
    public synchronized void removeTagLibrary(String urn)
    {
        // urn must be the location-map key, which is return_urn or the stripped location; the
        // archive's reliable-URN entry goes with it, but its name-map entry is left in place.
        TagLibraryArchive archive = (TagLibraryArchive)archivesByLocation.remove(urn);
        if(archive != null && archive.getReliableURN() != null)
            archivesByUrn.remove(archive.getReliableURN());
    }


    /**
     * Calls refresh on every archive in the location map while holding the registry lock.
     */
    public synchronized void refreshArchives()
    {
        Iterator iterator = archivesByLocation.values().iterator();
        
        while (iterator.hasNext()) 
        {
            TagLibraryArchive archive = (TagLibraryArchive)iterator.next();
            
            archive.refresh();
        }
    }
    
    
    private final void initMaps()
    {
        archivesByLocation = new HashMap();
        archivesByUrn = new HashMap();
        archivesByName = new HashMap();
    }



    public TagLibraryRegistry(ClassLoader classLoader, Map contextsByPath, ApplicationContainer serverContext)
    {
        // The maps are created before the fields are assigned; contextsByPath may be null, and
        // loadTagLibrary allows for that.
        initMaps();
        
        this.classLoader = classLoader;
        this.contextsByPath = contextsByPath;
        this.serverContext = serverContext;
    }
}
