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
import javax.servlet.jsp.tagext.TagLibraryInfo;

/**
 * Loaded tag library storage for a web application
 */
public class TagLibraryCache
{
   // By reliable URN of the tag library
   protected Map archivesByUrn = new HashMap();
   // By location or uri of the tag library
   protected Map archivesByPath = new HashMap();

   protected ClassLoader loader;
   protected Map contexts;

   protected ServerApplication server;

   /**
    * contexts maps a uri without its leading slash to a Context and may be null.
    */
   public TagLibraryCache(ClassLoader loader, Map contexts, ServerApplication server)
   {
      this.loader = loader;
      this.contexts = contexts;
      this.server = server;
   }

   /**
    * Checks to see if any archive is stale
    *
    * @return true if at least one loaded archive is out of date
    */
   public synchronized boolean allArchivesStale()
   {
      // Returns true as soon as any archive is stale, and false for an empty cache.
      for (Iterator iterator = archivesByPath.values().iterator(); iterator.hasNext();)
      {
         TagLibraryArchive lib = (TagLibraryArchive) iterator.next();
         if (lib.isStale())
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Tells all of the loaded tag libraries to invalidate themselves
    */
   public synchronized void invalidateAll()
   {
      for (Iterator iterator = archivesByPath.values().iterator(); iterator.hasNext();)
      {
         TagLibraryArchive lib = (TagLibraryArchive) iterator.next();
         lib.invalidate();
      }
   }

   /**
    * Removes a tag archive from the cache
    */
   public synchronized void removeArchive(String uri)
   {
      // An archive's URN entry is dropped together with its path entry, so the two maps do not
      // keep an archive that was removed under its path.
      TagLibraryInfo info = (TagLibraryArchive) archivesByPath.remove(uri);
      if (info != null && info.getReliableURN() != null)
         archivesByUrn.remove(info.getReliableURN());
   }

   /**
    * Loads a tag library, reusing a cached archive unless it is stale
    *
    * @param jspUri   uri of the library within the web application, may be null
    * @param context  context the uri is looked up in
    * @param location explicit path to the library archive, may be null
    * @param webContextIn   Web context that owns the taglibs, null if detached from webapp.
    * @return the loaded and cached tag library (or the existing library if it was unchanged)
    */
   public synchronized TagLibraryArchive loadTagLibrary(String jspUri, Context context, String location, Object webContextIn) throws InstantiationException
   {
      try
         {
            // The cache is looked up as a path by the key it is stored under (location, or jspUri
            // without its leading slash when location is null), and then by location as a URN.
            String cacheKey = (location != null ? location : (jspUri != null && jspUri.startsWith("/") ? jspUri.substring(1) : jspUri));
            TagLibraryArchive archive = (TagLibraryArchive) archivesByPath.get(cacheKey);
            if (archive == null)
            {
               // could be a URN
               archive = (TagLibraryArchive) archivesByUrn.get(location);
            }
            // Unchanged, return an existing one if exists
            if (archive != null && archive.isStale() == false)
            {
               return archive;
            }
            else if (archive != null)
            {
               //stale
               removeArchive(cacheKey);
               archive = null;
            }

            Context libContext = null;
            // Keys in contexts have no leading slash, so it is removed before the lookup.
            if (jspUri != null && contexts != null && jspUri.startsWith("/"))
            {
               libContext = (Context) contexts.get(jspUri.substring(1));
            }

            // Dispatch to the type of loading based on the extension
            String pathOrLocation = (jspUri == null ? location : jspUri);
            // The slash is stripped only after pathOrLocation is taken, so the extension test
            // still sees the original uri. The stripped form becomes the cache key when location
            // is null.
            if (jspUri != null && jspUri.startsWith("/") && location == null)
               jspUri = jspUri.substring(1);

            // Either jspUri or location must be non-null, otherwise this throws
            // NullPointerException.
            if (pathOrLocation.endsWith(".tld"))
            {
               // Only file: URLs get a real modification time and descriptor File. Other URLs use
               // lastModified 0 and no descriptor file.
               if (location != null && location.startsWith("file:/"))
               {
                  URL locationURL = new URL(location);
                  File file = new File(locationURL.getFile());
                  archive = TagLibraryArchive.create(
                          /* lastModified     */ file.lastModified(),
                          /* descriptor       */ file,
                          /* parentLoader     */ loader,
                          /* archiveFile      */ null,
                          /* contextRoot      */ null,
                          /* archivePath      */ location,
                          /* descriptorStream */ new FileInputStream(file),
                          /* beanLoader       */ loader);
               }
               else if (location != null)
               {
                  archive = TagLibraryArchive.create(
                          /* lastModified     */ 0,
                          /* descriptor       */ null,
                          /* parentLoader     */ loader,
                          /* archiveFile      */ null,
                          /* contextRoot      */ null,
                          /* archivePath      */ location,
                          /* descriptorStream */ new URL(location).openStream(),
                          /* beanLoader       */ loader);
               }
               else // descriptor looked up directly in the given context
               {
                  try
                  {
                     // The context entry must be the raw descriptor bytes. A directory entry comes
                     // back as a non-byte[] object and is reported as such.
                     archive = TagLibraryArchive.create(
                             /* lastModified     */ 0,
                             /* descriptor       */ null,
                             /* parentLoader     */ loader,
                             /* archiveFile      */ null,
                             /* contextRoot      */ null,
                          /* archivePath      */ "webApp://" + jspUri,
                          /* descriptorStream */ new ByteArrayInputStream((byte[]) context.lookup(jspUri)),
                          /* beanLoader       */ loader);
                  }
                  catch (ClassCastException ex)
                  {
                     throw new InstantiationException(jspUri + " was a directory, not a file as expected");
                  }
               }
            }
            else
            {
               // open the context so that we can load the descriptor / jar it contains.
               Context libraryContext = libContext;
               if (libraryContext == null)
               {
                  if (location != null)
                  {
                     libraryContext = ContextUtils.openUrlContext(new URL(location), false);
                  }
                  else
                  {
                     libraryContext = ContextUtils.openSubcontext(context, jspUri, false);
                  }
               }

               try
               {
                  if (libContext != null)
                  {
                     libraryContext = libContext;
                  }
                  else if (location != null)
                  {
                     libraryContext = ContextUtils.openUrlContext(new URL(location), false);
                  }
                  else
                  {
                     libraryContext = ContextUtils.openSubcontext(context, jspUri, false);
                  }

                  // resolve the archive file and its descriptor, if they are file based
                  File file = ContextUtils.resolveFile(libraryContext, false);
                  File descriptorFile = ContextUtils.resolveFileAt(
                          libraryContext, "META-INF/taglib.tld", false);

                  // A null file means the library is not file based and is allowed. A non-null
                  // path that does not exist is an error.
                  if (file != null && !file.exists())
                  {
                     throw new InstantiationException("Unable to find taglib archive at file at " + file.getPath());
                  }
                  else if (descriptorFile != null && !descriptorFile.exists())
                  {
                     throw new InstantiationException("Unable find META-INF/taglib.tld (" + descriptorFile.getPath() + ") descriptor file for taglib archive at file at " + (file != null ? file.getPath() : (location != null ? location : jspUri)));
                  }

                  try
                  {
                     byte[] descriptorData;
                     try
                     {
                        descriptorData = (byte[]) libraryContext.lookup("META-INF/taglib.tld");
                     }
                     catch (ClassCastException e)
                     {
                        throw new InstantiationException("META-INF/taglib.tld was a directory, not a file");
                     }

                     Context[] libraryContexts = new Context[] {libraryContext};
                     JndiClassLoader bLoader = null;
                     URL contextRoot;
                     if (location != null)
                         contextRoot = new URL(location);
                     else
                     {
                         // The code source for the protection domain comes from the location URL
                         // if given, else the context's URL, else the server descriptor's URL.
                         contextRoot = (context != null ? ContextUtils.toUrl(context, false) : null);
                         if (contextRoot == null)
                            contextRoot = server.getDescriptor().getUrl();
                     }

                     // Detached libraries get a plain JNDI loader. Libraries owned by a web
                     // context get a compiling loader with the archive file added to its
                     // classpath, and global ids only on a global server.
                     if (webContextIn == null)
                     {
                        bLoader = new JndiClassLoader(loader, libraryContexts, null,
                                                      server.createProtectionDomain(contextRoot));
                     }
                     else
                     {
                        CompilingClassLoader ccl;
                        ByteString globalIds[] =
                                (server.getServer().isGlobal() ? ApplicationServer.globalIds : null);
                        ccl = new CompilingClassLoader(loader, libraryContexts, libraryContexts, null,
                                                       server.createProtectionDomain(contextRoot),
                                                       globalIds,
                                                       ((WebAppContext) webContextIn).getApplication().getServer()
                                                       .getCompilerConfig(), webContextIn);
                        if (file != null)
                        {
                           ccl.setExtraClasspath(file.getPath());
                        }
                        bLoader = ccl;
                     }


                     archive = TagLibraryArchive.create(
                             /* lastModified     */ (file == null ? 0 : file.lastModified()),
                             /* descriptor       */ descriptorFile,
                             /* parentLoader     */ loader,
                             /* archiveFile      */ file,
                             /* contextRoot      */ null,
                             /* archivePath      */ (location != null ? location : "webApp://" + jspUri),
                             /* descriptorStream */ new ByteArrayInputStream(descriptorData),
                             /* beanLoader       */ bLoader);
                  }
                  catch (NamingException e)
                  {
                     throw new InstantiationException("Error loading taglib at " + location + ": " + e.getMessage());
                  }
                  // If a still-fresh archive with the same URN is cached, the newly built one is
                  // discarded and the cached one is returned and also stored under this path.
                  if (archivesByUrn.get(archive.getReliableURN()) != null)
                  {
                     // an archive with this URN was already loaded, reuse it unless it is stale
                     TagLibraryArchive existingArchive = (TagLibraryArchive) archivesByUrn.get(archive.getReliableURN());
                     if (!existingArchive.isStale())
                     {
                        archive = existingArchive;
                     }
                  }
               }
               catch (IllegalArgumentException ex)
               {
                  throw new InstantiationException(ex.getMessage());
               }
            }

            // Every archive is stored by path, so invalidateAll and allArchivesStale, which scan
            // only this map, see all of them. The URN entry is added only when the archive has
            // one.
            archivesByPath.put(cacheKey, archive);
            if (archive.getReliableURN() != null)
               archivesByUrn.put(archive.getReliableURN(), archive);

            return archive;

         }
         catch (NameNotFoundException e)
         {
            throw new InstantiationException("Could not find tag-library at " + jspUri);
         }
         catch (NamingException ex)
         {
            throw new InstantiationException("IO error: " + ex.getMessage());
         }
         catch (IOException e)
         {
            if (SystemProperties.getBooleanProperty("tag.library.loading.debug", false))
               e.printStackTrace();

            throw new InstantiationException("IO error while loading tag-library '" + jspUri + "': " + e.getMessage());
         }
   }

}
