/*
 * Builds the web-app configuration for one deployment the first time it is needed, caches it and
 * serves it as a pool entry. The first acquire creates a descriptor linked to the parent pool's
 * configuration. It then either loads an XML file resolved against the archive root, or opens a
 * context for the app, checks that its directory exists, prepares a deployment subdirectory when
 * the archive has a separate one, loads the alternate or regular descriptor and auto-deploys.
 * Later calls return the cached value, which setDescriptor can replace.
 */
package com.dorbevel;

import com.dorbevel.security.UserManager;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.naming.Context;
import javax.naming.NamingException;

import org.xml.sax.SAXException;

/**
 * Represents a future deployment of a web-app.
 *
 */
public class WebAppDeployment
  implements Pool
{
  protected EnterpriseArchive archive;
  
  protected String appName;

  protected String descriptorPath;
  
  protected Pool parent;
  
  protected String docBase;
  
  protected UserManager userManager;
  
  protected long lastModified;

  protected WebAppConfig descriptor;

  protected boolean reloadable;
  
  protected boolean secure;
  
  protected String altDescriptorPath;
  
  protected Context altContext;
  
  /**
   * Removes one trailing slash, e.g. "/web/app/" becomes "/web/app" while "/app//" keeps one
   * slash; null clears the field.
   */
  public void setDocBase( String docBase )
  {
    if (docBase == null)
    {
      this.docBase = null;
      return;
    }
    
    if (docBase.endsWith("/"))
      docBase = docBase.substring(0, docBase.length()-1);
    this.docBase = docBase;
  }
  
  /**
   * With create false and nothing cached yet, this returns null instead of building the
   * configuration.
   */
  public WebAppConfig acquire( boolean create ) 
    throws InstantiationException
  {
    if (descriptor == null && !create)
      return null;
    
    return acquire();
  }
  
  public WebAppConfig acquire()
    throws InstantiationException
  {
    if (descriptor != null)
      return descriptor;
    
    // Without a descriptor path, the configuration is built from the archive and app name alone
    // and cached, and no file or context is loaded.
    if (descriptorPath == null)
    {
      descriptor = 
        new HttpApplicationDescriptor(archive, appName, 
          (parent == null ? null : (HttpApplicationDescriptor)parent.acquire()),
          this.userManager, false);
      return descriptor;
    }
    
    // The parent pool's configuration, if there is a parent, must be an HttpApplicationDescriptor
    // or the cast throws ClassCastException.
    HttpApplicationDescriptor desc = 
      new HttpApplicationDescriptor(archive, appName, 
          (parent == null ? null : (HttpApplicationDescriptor)parent.acquire()),
          getUserManager(), false);

    Context archiveCtx = (archive == null ? null : archive.getContext());
    
    try
    {
      // A path ending in .xml is loaded as one descriptor file resolved against the archive root;
      // any other path names a context for the app.
      if (descriptorPath.endsWith(".xml"))
      {
        URL descUrl = 
          ClassPathUtils.resolveUrl(archive.getRootUrl(), descriptorPath);
        try
        {
          desc.load(descUrl);
        }
        catch( InstantiationException x )
        {
          throw new InstantiationException("Error parsing "+descUrl+": "+
            x.getMessage());
        }
      }
      else
      {
        Context ctx = null;
        
        // The context is found in one of three ways: with no archive context the path is resolved
        // as a URL against the archive root, for a file-system context it is resolved against that
        // directory's URL, and otherwise it is looked up as a subcontext of the archive context.
        if (archiveCtx == null)
        {
          ctx = ContextUtils.openContext(ClassPathUtils.resolveUrl(
            archive.getRootUrl(), descriptorPath), false);
        }
        else if (archiveCtx instanceof FileSystemContext)
        {
          ctx = ContextUtils.openContext(ClassPathUtils.resolveUrl(
            ((FileSystemContext)archiveCtx).getRoot().toURL(),
            descriptorPath), false);
        }
        else
          ctx = ContextUtils.lookupSubcontext(archiveCtx, descriptorPath, false);

        desc.setPackaged(true);
        desc.setContext(ctx);
        
        // With a null file, the existence and directory checks below are skipped.
        File contextFile = ContextUtils.toFile(desc.getContext(), false);


        if (contextFile != null && !contextFile.exists())
        {
          // The message uses the canonical path when it can be resolved and falls back to the
          // plain path if that throws IOException; either way an InstantiationException is thrown.
          try
          {
            throw new InstantiationException( "Error finding web-app '"+appName+"' at "+
              contextFile.getCanonicalPath() +
              ": No such file or directory");
          }
          catch( IOException x )
          {
            throw new InstantiationException( "Error finding web-app '"+appName+"' at "+
              contextFile.getPath() +
              ": No such file or directory");
          }
        }

        desc.setPackaged(true);


        // setUrl is called only for a directory.
        if (contextFile != null && contextFile.isDirectory())
          desc.setUrl(contextFile.toURL());
        
        if (archive != null && archive.hasSeparateDeploymentContext())
        {
          Context dctx = (archive == null ? null : archive.getDeployContext());

          if (appName != null)
          {
            // create context
            if (dctx != null)
            {
              String deployDir = appName;

              // strip parent-directory references from the deployment name
              if (deployDir.indexOf("..") >= 0)
              {
                // Backslashes become slashes, then "../" is removed until none is left, since a
                // removal can form a new one, and trailing ".." pairs are cut; e.g. "..\x\.."
                // becomes "../x/..", then "x/..", then "x/".
                deployDir = deployDir.replace('\\', '/');
                while (deployDir.indexOf("../") >= 0)
                  deployDir = StringUtils.replaceString(deployDir, "../", "");
                while (deployDir.endsWith(".."))
                  deployDir = deployDir.substring(0, deployDir.length()-2);
              }

              try
              {
                // An existing subdirectory is reused; it is created only when the lookup fails,
                // and a failed creation stops the deployment with InstantiationException.
                dctx = (Context)dctx.lookup(deployDir);
              }
              catch( NamingException x )
              {
                try
                {
                  dctx = dctx.createSubcontext(deployDir);
                }
                catch (NamingException x1)
                {
                  throw new InstantiationException(
                    "Error creating deployment directory: "+x1.getMessage());
                }
              }
            }
          }
          else
          {
            // Without an app name, no deployment context is set.
            dctx = null;
          }

          if (dctx != null)
            desc.setDeploymentContext(dctx);
        }

        try
        {
          // The alternate descriptor is used only when both its path and its context are set; the
          // lookup must return a byte array, which is parsed in full. Otherwise the regular
          // descriptor is loaded.
          if (this.altDescriptorPath != null && this.altContext != null)
          {
            byte[] data = (byte[])altContext.lookup(altDescriptorPath);
            try
            {
              desc.loadBytes(data, 0, data.length, false);
            }
            catch( SAXException x )
            {
              throw new InstantiationException("Error parsing alternative descriptor '"+
                altDescriptorPath+"': "+x.getMessage());
            }
          }
          else
            desc.loadConfig();
          
          // autoDeploy runs after either kind of load, and an InstantiationException from loading
          // or deploying is rethrown with the app name and context added.
          desc.autoDeploy();
        }
        catch( InstantiationException x )
        {
          throw new InstantiationException("Error loading web-app '"+
            appName+"' at "+
            desc.getContext()+": "+x.getMessage());
        }
      }

      // The result is cached only on success, so a failed acquire leaves descriptor null and the
      // next call tries again.
      descriptor = desc;
      
      return desc;
    }
    catch( MalformedURLException x )
    {
      throw new InstantiationException("Invalid URL: "+
        descriptorPath+" ("+x.getMessage()+')');
    }
    catch( IOException x )
    {
      throw new InstantiationException("Could not read web-app config file at "+ descriptorPath+": "+x.getMessage());
    }
    catch( NamingException x )
    {
      throw new InstantiationException("Could not read web-app config file at "+ descriptorPath+": "+x.getMessage());
    }
  }
  
  public void setDescriptor( WebAppConfig wac )
  {
    descriptor = wac;
  }
  
  protected UserManager getUserManager()
    throws InstantiationException
  {
    if (userManager != null)
      return userManager;
    
    return null;
  }
  
  public WebAppDeployment( EnterpriseArchive archive,
    String appName, URL rootUrl, String descriptorPath, Pool parent, 
    String docBase, UserManager userManager, long lastModified, 
    boolean reloadable, boolean secure, 
    String altDescriptorPath, Context altContext )
  {
    this.archive = archive;
    this.appName = appName;
    this.descriptorPath = descriptorPath;
    this.parent = parent;
    // Goes through setDocBase so a trailing slash is removed here too.
    this.setDocBase(docBase);
    this.userManager = userManager;
    this.lastModified = lastModified;
    this.reloadable = reloadable;
    this.secure = secure;
    this.altDescriptorPath = altDescriptorPath;
    this.altContext = altContext;
  }
}
