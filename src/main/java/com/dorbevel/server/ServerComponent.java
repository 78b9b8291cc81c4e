/*
 * Loads and saves a server component's XML configuration as two descriptors: an assembly
 * descriptor read from the root URL or from a naming Context under getArchiveFileName(), and a
 * deployment descriptor kept in a separate deploy context. loadConfig parses the assembly.
 * loadDeployment and autoDeploy parse the deployment file and fall back to a default copied from
 * the archive's deployment directory when it is absent. refreshFileInfo records timestamps for the
 * archive URL file, the assembly file and the deployment file, and isUpdated compares them when
 * polling. Subclasses must override the three name getters, which throw otherwise, and must
 * implement writeConfig.
 */
package com.dorbevel.server;

import com.dorbevel.BindingContext;
import com.dorbevel.ContextUtils;
import com.dorbevel.FileBlobContext;
import com.dorbevel.LongStore;
import com.dorbevel.MapContext;
import com.dorbevel.PrefixedContext2;
import com.dorbevel.SystemProperties;
import com.dorbevel.io.IOUtils;
import com.dorbevel.naming.archive.MemoryArchiveContext;
import com.dorbevel.server.deployment.EnvironmentEntry;
import com.dorbevel.util.ByteString;
import com.dorbevel.xml.XMLConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public abstract class ServerComponent extends XMLConfig
{
  /**
   * Read once when the class is initialized, from the "memory.deployment" system property (default
   * false). When true, deployment contexts are in-memory MapContexts and saveDeployment writes
   * nothing.
   */
  public static final boolean memoryDeployment;
  static
  {
    memoryDeployment = SystemProperties.getBooleanProperty ("memory.deployment", false);
  }

  protected String deploymentFileName;
  protected File deploymentFile;
  /**
   * Set by refreshFileInfo to deploymentFile's timestamp, or 0 when no file backs the deploy
   * context. isUpdated compares against it.
   */
  protected long deploymentFileLastModified;

  protected String deploymentVersion;

  /**
   * Set only from the hexadecimal "deployment-time" attribute.
   */
  protected long deploymentTime;

  /**
   * Set by setArchiveURL. A null value disables the archive checks in isUpdated and isStandalone.
   */
  private File archiveURLFile;
  private long archiveURLLastModified;
  /**
   * Last changed archive timestamp seen by isUpdated, so that a change is confirmed on a second
   * poll.
   */
  private long archiveURLTempLastModified;

  protected boolean autoUnpack;

  private URL archiveURL;

  /**
   * True once setDeploymentContext received a non-null context. restoreDefaultDeployment copies
   * defaults only when this is set.
   */
  private boolean separateDeploymentContext;
  /**
   * Set by setDeploymentContext, or lazily by getDeployContext from the archive's deployment
   * directory.
   */
  private Context deploymentContext;

  private Context packagedContext;

  protected void applyDeploymentAttribute (String name, String value)
    throws InstantiationException
  {
    if (name.equals ("deployment-time"))
    {
      try
      {
        // Parsed in radix 16, so "1a" gives 26. A malformed value is ignored and the previous time
        // is kept.
        deploymentTime = Long.parseLong (value, 16);
      }
      catch (NumberFormatException nfe)
      {
      }
    }
    else if (name.equals ("deployment-version"))
    {
      this.deploymentVersion = value;
    }
    else
      super.applyDeploymentAttribute (name, value);
  }

  public void loadConfig()
    throws InstantiationException
  {
    // With no context, the assembly descriptor is read straight from the root URL.
    if (getContext() == null)
    {
      try
      {
        load (getRootUrl());
      }
      catch (IOException ioe)
      {
        throw new InstantiationException ("IO error reading " + this + ": " + ioe.getMessage());
      }
    }
    else
    {
      try
      {
        Context c = getContext();
        if (c instanceof MemoryArchiveContext)
        {
          // A memory archive returns the entry as a slice (data, offset, length), which is parsed
          // in place without a lookup.
          MemoryArchiveContext mac = (MemoryArchiveContext) c;
          ByteString bs = mac.getEntryData (getArchiveFileName());
          if (bs == null)
          {
            // Raised here so that a missing entry takes the same ConfigFileNotFoundException path
            // as a failed lookup.
            throw new NameNotFoundException (getArchiveFileName());
          }
          loadBytes (bs.data, bs.offset, bs.length, false);
        }
        else
        {
          // A byte array is parsed as the descriptor. A subcontext means the name is a directory
          // and is rejected.
          Object data = c.lookup (getArchiveFileName());
          if (data instanceof byte[])
            loadBytes ((byte[]) data, 0, ((byte[]) data).length, false);
          else if (data instanceof Context)
            throw new InstantiationException (getArchiveFileName() + " was a directory, not a valid XML file as expected");
          else
          {
            byte[] bytes = (byte[]) data;
            loadBytes (bytes, 0, bytes.length, false);
          }
        }
      }
      catch (NameNotFoundException nnfe)
      {
        // A missing descriptor gets its own exception type, so callers can tell absence apart from
        // parse or IO failures.
        throw new ConfigFileNotFoundException
               ("Unable to find/read assembly info for " + getContext() + " (" + nnfe.getMessage() + ')');
      }
      catch (NamingException ne)
      {
        throw new InstantiationException
               ("Unable to find/read assembly info for " + getContext() + " (" + ne.getMessage() + ')');
      }
      catch (SAXException saxe)
      {
        throw new InstantiationException
               ("Error parsing " + getArchiveFileName() + " in " + getContext() + ": " + saxe.getMessage());
      }
      catch (IOException ioe)
      {
        throw new InstantiationException
               ("IO Error parsing " + getArchiveFileName() + " in " + getContext() + ": " + ioe.getMessage());
      }
    }
  }
  
  /**
   * Returns null when a deployment file was parsed, or a reason string from
   * restoreDefaultDeployment when none could be found.
   */
  public String loadDeployment()
    throws InstantiationException
  {
    Context deployContext = getDeployContext();
    
    try
    {
      String dfN = getDeploymentFileName();

      if (deployContext instanceof MemoryArchiveContext)
      {
        ByteString bs = ((MemoryArchiveContext) deployContext).getEntryData (dfN);
        // When the memory archive lacks the entry, control falls through to a normal lookup on the
        // same context.
        if (bs != null)
        {
          return loadDeployment (bs.data, bs.offset, bs.length);
        }
      }

      // An absent name raises NameNotFoundException, which leads to restoring the archive's
      // default descriptor instead of failing.
      byte buf[] = (byte[]) deployContext.lookup (dfN);
      return loadDeployment (buf, 0, buf.length);
    }
    catch (NameNotFoundException nnfe)
    {
      return restoreDefaultDeployment (true);
    }
    catch (NamingException ne)
    {
      throw new InstantiationException
             ("Unable to find/read deployment info for " + deployContext + " (" + ne.getMessage() + ')');
    }
  }

  public final String loadDeployment (byte data[])
    throws InstantiationException, SQLException
  {
    return loadDeployment (data, 0, data.length);
  }

  public String loadDeployment (byte data[], int off, int len)
    throws InstantiationException
  {
    Context e = getDeployContext();

    try
    {
      // The true flag parses the bytes as the deployment descriptor rather than the assembly.
      loadBytes (data, off, len, true);
    }
    catch (SAXException saxe)
    {
      throw new InstantiationException
             ("Error parsing " + getDeploymentFileName() + " at " + e + ": " + saxe.getMessage());
    }
    catch (IOException ioe)
    {
      throw new InstantiationException
             ("Error parsing " + getDeploymentFileName() + " in " + e + ": " + ioe.getMessage());
    }
    finally
    {
      // Runs even when parsing fails, so the recorded timestamps match the file that was just
      // read.
      refreshFileInfo();
    }
    
    // A null result means success. autoDeploy and restoreDefaultDeployment pass it through as
    // "nothing to redeploy".
    return null;
  }

  public String restoreDefaultDeployment (boolean markAsValid)
    throws InstantiationException
  {
    try
    {
      // Try to pick up deployment directory from the archive
      if (!hasSeparateDeploymentContext() ||
          getContext() == null)
      {
        // Without a separate deploy context there is no archive default to copy from, so the
        // caller is told no deployment exists.
        return "Previous deployment not found";
      }

      // The default descriptor lives in the archive's deployment directory under the same file
      // name used in the deploy context.
      Context deploy = (Context) getContext().lookup (getDeploymentDirectoryName());
      byte[] deployFile = (byte[]) deploy.lookup (getDeploymentFileName());

      // Binding the copy into the deploy context lets later loads find it there instead of falling
      // back again.
      if (markAsValid)
      {
        // Copy the archive's default descriptor into the deployment context
        getDeployContext().bind (getDeploymentFileName(), deployFile);

        try
        {
          System.out.println ("Copying default deployment descriptor from archive at " + getContext().getNameInNamespace() + '/' +
                              getDeploymentDirectoryName() + '/' + getDeploymentFileName() + " to deployment directory " +
                              getDeployContext().getNameInNamespace() + "...");
        }
        catch (NamingException   ignore)
        {
        }

      }

      return loadDeployment (deployFile, 0, deployFile.length);
    }
    catch (NameNotFoundException ignore)
    {
      // Either the archive's deployment directory or its descriptor is missing.
      return "Previous deployment not found";
    }
    catch (NamingException ne)
    {
      throw new InstantiationException
             ("Unable to find/read deployment info for " + deploymentContext + " (" + ne.getMessage() + ')');
    }
  }

  protected void parseDeploymentNode (Node n)
    throws InstantiationException
  {
    // Once a deploy context exists, any deployment tag the subclass did not handle is an error
    // rather than being passed to the superclass.
    if (getDeployContext() != null)
    {
      throw new InstantiationException ("Unknown deployment tag in " + getDeployContext() + '/' + getDeploymentFileName() + ": <" + n.getNodeName() + '>');
    }
    else
      super.parseDeploymentNode (n);
  }

  /**
   * On a validation error with defaultRewrite enabled, reloads without validation and prints the
   * normalized form to stderr. It then asks on stdin and saves the rewritten descriptor when the
   * answer starts with "y" in any case. Otherwise the original message is rethrown as a
   * SAXException.
   */
  protected void handleParseError (String message, boolean isDeployment)
    throws SAXException, InstantiationException, IOException
  {
    try
    {
      if (!this.validate || !this.defaultRewrite)
        throw new SAXException (message);

      // Try to reload it w/o validation
      validate = false;

      try
      {
        // Reloads from the same source that failed: the root URL, the deploy context, or the
        // archive.
        if (getContext() == null)
        {
          byte[] b = IOUtils.readUrlBytes (getRootUrl());
          loadBytes (b, 0, b.length, isDeployment);
        }
        else if (isDeployment)
          loadDeployment();
        else loadConfig();
	
        if (getContext() == null)
        {
          System.err.println ("The following errors occured processing " + getRootUrl() + ':');
        }
        else
          System.err.println ("The following errors occured processing " +
                              (isDeployment ? (getDeployContext() + "/" + getDeploymentFileName()) :
                              (getContext() + "/" + getArchiveFileName())) + ':');

        System.err.println (message);
        System.err.println ("Rewrite it to look like this?");

        PrintWriter pw = new PrintWriter (System.err, true);

        // Deployment descriptors are printed by writeConfig, assembly descriptors by writeContent,
        // matching the save calls below.
        if (isDeployment) writeConfig (pw);
        else writeContent (pw);

        pw.println();
        pw.flush();

        System.err.println ("Yes/No?");

        boolean yes = false;

        BufferedReader br = new BufferedReader (new InputStreamReader (System.in));

        try
        {
          // At end of input readLine returns null, and the caught NullPointerException leaves yes
          // false, so the rewrite is declined.
          yes = br.readLine().toLowerCase().startsWith ("y");
        }
        catch (NullPointerException npe)
        {
        }

        if (!yes)
          throw new SAXException (message);

        // The save target mirrors the load source: file or URL without a context, otherwise the
        // deploy context or the archive.
        if (getContext() == null)
        {
          if (isDeployment) saveToFile();
          else doStore();
        }
        else if (isDeployment)
          saveDeployment();
        else store();

        System.out.println ("Config updated...");

        refreshFileInfo();
      }
      finally
      {
        // Validation is switched back on even when the reload, prompt or save fails.
        validate = true;
      }
    }
    finally
    {
      // Recorded problems are cleared whatever the outcome, including the rethrown SAXException.
      clearProblems();
    }
  }

  /**
   * When true and there is no context, saveDeployment writes the serialized deployment straight to
   * the root URL instead of calling store.
   */
  protected boolean usesFileStore()
  {
    return false;
  }

  /**
   * Context-based components must override this and the next two getters. Only URL-based
   * components may leave them alone.
   */
  public String getArchiveFileName()
  {
    throw new InternalError ("Should never get called for " + this);
  }

  public String getDeploymentFileName()
  {
    throw new InternalError ("Should never get called for " + this);
  }

  protected String getDeploymentDirectoryName()
  {
    throw new InternalError ("Should never get called for " + this);
  }

  public Context getDeployContext()
    throws InstantiationException
  {
    try
    {
      if (this.deploymentContext == null)
      {
        // With no archive context there is no deploy context, and callers treat null as URL mode.
        if (getContext() == null) return null;
        
        // Try to load the deploy directory
        try
        {
          this.deploymentContext = (Context) getContext().lookup (getDeploymentDirectoryName());
        }
        catch (NameNotFoundException nnfe)
        {
          // A missing deployment directory is created inside the archive context and cached.
          this.deploymentContext = getContext().createSubcontext (getDeploymentDirectoryName());
        }
        catch (ClassCastException cce)
        {
          // The name exists but is not a Context. It is rethrown as a NamingException so the outer
          // handler turns it into an InstantiationException.
          throw new NamingException ("Deployment directory " + getDeploymentDirectoryName() + " was a file");
        }
      }

      return this.deploymentContext;
    }
    catch (NamingException ne)
    {
      throw new InstantiationException ("Error creating deployment directory: " + ne.getMessage());
    }
  }

  public void setDeploymentURL (URL deploymentURL) 
    throws InstantiationException, IOException
  {
    // In memory mode the URL is ignored, and no file check or directory creation happens.
    if (memoryDeployment)
    {
      setDeploymentContext (new MapContext());
    }
    else
    {
      if (!deploymentURL.getProtocol().equals ("file"))
        throw new InstantiationException ("deployment-directory attributes must be file URLs");

      File root = new File (deploymentURL.getFile());

      if (!root.exists())
        IOUtils.makeParentDirs (new File (root.getCanonicalPath() + File.separator + "dummy"));

      setDeploymentContext (new FileBlobContext (root, null));
    }
  }

  public void setDeploymentContext (Context deploymentFile)
  {
    if (memoryDeployment)
    {
      // In memory mode any non-MapContext, including null, is replaced by a fresh MapContext.
      if (deploymentFile instanceof MapContext) this.deploymentContext = deploymentFile;
      else this.deploymentContext = new MapContext();
    }
    else this.deploymentContext = deploymentFile;
    // Derived from the argument, so in memory mode a null argument still stores a MapContext while
    // the flag stays false.
    this.separateDeploymentContext = deploymentFile != null;
  }

  public final boolean hasSeparateDeploymentContext()
  {
    return separateDeploymentContext;
  }

  public void autoDeploy()
    throws IOException, InstantiationException
  {
    if (getContext() == null)
      return;

    // Holds the reason to redeploy. It becomes null only when an existing deployment file was
    // parsed, and later checks may set it again.
    String deploy = "Previous deployment not found";

    try
    {
      Context deploymentContext = getDeployContext();

      // If a memory archive lacks the entry, the default reason stands and the component is
      // redeployed without trying the archive default.
      if (deploymentContext instanceof MemoryArchiveContext)
      {
        ByteString bs = ((MemoryArchiveContext) deploymentContext).getEntryData (getDeploymentFileName());
        if (bs != null)
        {
          loadBytes (bs.data, bs.offset, bs.length, true);
          deploy = null;
        }
      }
      else
      {
        byte buf[] = (byte[]) deploymentContext.lookup (getDeploymentFileName());
        loadBytes (buf, 0, buf.length, true);
        deploy = null;
      }
    }
    catch (NameNotFoundException nnfe)
    {
      // A missing file is replaced by the archive's default. Its null result counts as loaded, and
      // a reason string forces a redeploy.
      deploy = restoreDefaultDeployment (true);
    }
    catch (NamingException ne)
    {
      throw new InstantiationException
             ("Unable to find/read deployment info for " + getDeployContext() + " (" + ne.getMessage() + ')');
    }
    catch (SAXException se)
    {
      throw new InstantiationException
             ("Error parsing " + getDeploymentFileName() + " at " + getDeployContext() + ": " + se.getMessage());
    }
    catch (IOException ioe)
    {
      throw new InstantiationException
             ("Error parsing " + getDeploymentFileName() + " in " + getDeployContext() + ": " + ioe.getMessage());
    }
    finally
    {
      refreshFileInfo();
    }

    // Timestamps are compared only when both the archive and the deploy context store per-entry
    // long values.
    if (deploy == null &&
        getContext() instanceof LongStore &&
        (deploymentContext == null || deploymentContext instanceof LongStore))
    {
      long assemblyTime = getEntryLastModified ((LongStore) getContext(), getArchiveFileName());
      // Both values are cut to seconds. For example, an assembly at 5000999 ms gives 5000 and a
      // deployment at 4999500 ms gives 4999, so 4999 < 5000 forces a redeploy.
      long deploymentTime = getEntryLastModified ((LongStore) deploymentContext, getDeploymentFileName()) / 1000;

      // Compare at second granularity
      assemblyTime /= 1000;
      if (deploymentTime <= assemblyTime && deploymentTime < assemblyTime)
      {
        deploy = "Assembly had been updated";
      }
    }

    if (deploy == null)
    {
      // A deployment without a deployment-version attribute counts as incomplete, and one with a
      // different version string counts as stale.
      if (getDeploymentVersion() == null)
      {
        deploy = "No complete previous deployment found";
      }
      else if (!"2.0.7".equals (getDeploymentVersion()))
      {
        deploy = "New server version detected";
      }
    }

    if (deploy != null)
    {
      System.out.println ("Auto-deploying " + this + " (" + deploy + ")...");
      // Order matters: the subclass prepares, the result is persisted and refreshFileInfo runs,
      // then the loaded hook fires.
      prepareDeploy();
      saveDeployment();
      onDeploymentLoaded();
    }
  }

  /**
   * For memory archives, returns the last-modified time of the outermost enclosing memory archive
   * and ignores name. For any other store it returns the long value stored under name.
   */
  public static long getEntryLastModified (LongStore ls, String name)
    throws java.io.IOException
  {
    if (ls instanceof PrefixedContext2)
    {
      PrefixedContext2 pc2 = (PrefixedContext2) ls;

      // Unwrap nested prefixed contexts
      while (pc2.getContext() instanceof PrefixedContext2) pc2 = (PrefixedContext2) pc2.getContext();

      // A prefixed wrapper around a memory archive is replaced by that archive, so the archive
      // timestamp logic below applies.
      if (pc2.getContext() instanceof MemoryArchiveContext) ls = (LongStore) pc2.getContext();
    }

    if (ls instanceof MemoryArchiveContext)
    {
      MemoryArchiveContext mac = (MemoryArchiveContext) ls;

      // Walk up to the outermost memory archive context
      while (true)
      {
        // Climbs parents, looking through nested prefixed contexts, until the parent is neither a
        // memory archive nor a prefixed one that wraps one.
        if (mac.getParent() instanceof MemoryArchiveContext) mac = (MemoryArchiveContext) mac.getParent();
        // Unwrap nested prefixed contexts
        else if (mac.getParent() instanceof PrefixedContext2)
        {
          PrefixedContext2 pc2 = (PrefixedContext2) mac.getParent();
          while (pc2.getContext() instanceof PrefixedContext2) pc2 = (PrefixedContext2) pc2.getContext();

          if (pc2.getContext() instanceof MemoryArchiveContext) mac = (MemoryArchiveContext) pc2.getContext();
          else return mac.getLastModified();
        }
        else return mac.getLastModified();
      }
    }
    else return ls.getLongValue (name);
  }

  public void store() 
    throws java.io.IOException
  {
    // Also refreshes file info, unlike saveConfig(false).
    saveConfig (true);
  }
  
  public byte[] serializeConfig()
    throws java.io.IOException
  {
    java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
    // Encoded with the document encoding. The flush pushes the writer's buffered characters into
    // bos before the bytes are taken.
    PrintWriter pw = new PrintWriter (new java.io.OutputStreamWriter (bos, getDocumentEncoding()));
    writeContent (pw);
    
    pw.flush();
    return bos.toByteArray();
  }

  public byte[] serializeDeployment()
    throws java.io.IOException
  {
    java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
    PrintWriter pw = new PrintWriter (new java.io.OutputStreamWriter (bos, getDocumentEncoding()));
    writeConfig (pw);
    
    pw.flush();
    return bos.toByteArray();
  }

  public void saveConfig (boolean storeDeployment)
    throws java.io.IOException
  {
    // Without a context the superclass store writes the configuration, and no timestamp linking
    // happens.
    if (getContext() == null)
    {
      super.store();
      return;
    }

    byte[] content = serializeConfig();

    try
    {
      String name = getArchiveFileName();

      // For a nested name, the parent subcontext is created first. If that fails, the failure is
      // ignored and the rebind below reports any real problem.
      if (name.indexOf ("/") >= 0)
      {
        try
        {
          getContext().createSubcontext (name.substring (0, name.lastIndexOf ('/')));
        }
        catch (NamingException   ignore)
        {
        }
      }
      
      getContext().rebind (getArchiveFileName(), content);

      // Stores the deployment file's timestamp as the archive entry's long value, linking the two
      // descriptors.
      if (storeDeployment && getContext() instanceof LongStore &&
          (deploymentContext == null || deploymentContext instanceof LongStore))
      {
        try
        {
          ((LongStore) getContext()).setLongValue (getArchiveFileName(),
                                                   getEntryLastModified ((LongStore) getDeployContext(), getDeploymentFileName()));
        }
        catch (IOException   ignore)
        {
        }
      }
    }
    catch (NamingException ne)
    {
      try
      {
        // The context's own name is added to the message when it can be resolved. Otherwise a
        // shorter message is used.
        throw new IOException ("Error writing descriptor '" + getArchiveFileName() +
                               "' at '" + getContext().getNameInNamespace() + "': " + ne.getMessage());
      }
      catch (NamingException   nme)
      {
        throw new IOException ("Error writing descriptor '" + getArchiveFileName() + "': " + ne.getMessage());
      }
    }
    catch (InstantiationException ie)
    {
      throw new IOException ("Error reading directory: " + ie.getMessage());
    }

    try
    {
      if (storeDeployment) refreshFileInfo();
    }
    catch (InstantiationException ie)
    {
      throw new IOException (ie.getMessage());
    }
  }
  
  
  protected ServerComponent (XMLConfig parent)
  {
    super (parent);
  }
  
  public void saveDeployment()
    throws java.io.IOException, InstantiationException
  {
    // In memory mode nothing is written, and only the recorded timestamps are refreshed.
    if (!memoryDeployment)
    {
      if (getContext() == null)
      {
        // URL mode: either the deployment form goes to the root URL, or the full configuration is
        // stored.
        if (usesFileStore())
          IOUtils.writeUrlBytes (getRootUrl(), serializeDeployment());
        else store();
        return;
      }
      
      byte[] bytes = serializeDeployment();
      
      try
      {
        getDeployContext().rebind (getDeploymentFileName(), bytes);

        // Mirrors saveConfig by recording the archive entry's timestamp as the deployment file's
        // long value. The field was filled by getDeployContext just above.
        if (getContext() instanceof LongStore && (deploymentContext == null || deploymentContext instanceof LongStore) )
        {
          ((LongStore) deploymentContext).setLongValue (getDeploymentFileName(),
            getEntryLastModified ((LongStore) getContext(), getArchiveFileName()));
        }
      }
      catch (NamingException ne)
      {
        throw new InstantiationException ("Error writing orion-descriptor: " + ne.getMessage());
      }
    }
    refreshFileInfo();
  }
  
  public void refreshFileInfo()
    throws InstantiationException
  {
    if (getContext() == null)
    {
      super.refreshFileInfo();
      return;
    }

    // record file timestamps used to detect modifications
    file = ContextUtils.toFileAt (getContext(), getArchiveFileName(), false);
    if (file == null)
    {
      // Falls back to the file that backs the archive context itself when the descriptor has no
      // file of its own.
      file = ContextUtils.toFile (getContext(), false);
    }

    deploymentFile = ContextUtils.toFileAt (getDeployContext(), getDeploymentFileName(), false);
	
    if (deploymentFile != null)
      this.deploymentFileLastModified = deploymentFile.lastModified();
    else this.deploymentFileLastModified = 0;
	
    if (file != null) lastModified = file.lastModified();
    else lastModified = 0;

    // Resets the archive baseline so that a handled change stops being reported.
    if (archiveURLFile != null) archiveURLLastModified = archiveURLFile.lastModified();
  }

  public void prepareDeploy()
    throws InstantiationException
  {
  }

  public String getDeploymentVersion()
  {
    return deploymentVersion;
  }

  public void setArchiveURL (URL url) 
  {
    this.archiveURL = url;
    this.archiveURLFile = new File (this.archiveURL.getFile());
    // Baseline for isUpdated and isStandalone.
    this.archiveURLLastModified = this.archiveURLFile.lastModified(); 
  }

  public void update()
    throws InstantiationException
  {
    try
    {
      // Prefers the archive URL, resolved to its unpacked location when autoUnpack is set, before
      // reloading the assembly and then the deployment.
      setUrl (ApplicationServer.resolveUnpackedUrl ((archiveURL == null) ? getRootUrl() : archiveURL,
                                                   autoUnpack, null, logger));

      loadConfig();

      if (getContext() != null)
        reloadDeployment();
    }
    finally
    {
      // Timestamps are refreshed even when reloading fails, so the same change is not reported
      // again on the next poll.
      refreshFileInfo();
    }
  }

  protected void reloadDeployment()
    throws InstantiationException
  {
    loadDeployment();
  }

  public URL getEffectiveArchiveURL()
  {
    if (archiveURL != null) return archiveURL;
    else return getRootUrl();
  }

  public boolean isUpdated()
  {
    if (!pollFiles) return false;
    
    // an archive change is reported once the same new timestamp is seen on two polls
    if (archiveURLFile != null &&
        archiveURLFile.lastModified() != archiveURLLastModified)
    {
      // Example: with a baseline of 100, one poll sees 200 and stores it, and the next poll that
      // still sees 200 returns true. Descriptor changes below are reported on the first poll.
      if (this.archiveURLTempLastModified == archiveURLFile.lastModified())
        return true;
        
      this.archiveURLTempLastModified = archiveURLFile.lastModified();
    }

    if (file != null && file.lastModified() != lastModified)
    {
      return true;
    }
	
    if (deploymentFile != null && deploymentFile.lastModified() != deploymentFileLastModified)
    {
      return true;
    }
    
    return false;
  }
  
  public URL getDeploymentURL()
  {
    // Prefers the file behind the deploy context, then the file behind the archive context, and
    // finally the root URL.
    if (this.deploymentContext != null && getContext() != null)
    {
      try
      {
        File df = ContextUtils.toFile (this.deploymentContext, false);
        URL url = df == null ? null : df.toURL();
        if (url != null) return url;
      }
      catch (java.io.IOException ignore)
      {
      }
    }
    else if (getContext() != null)
    {
      File cf = ContextUtils.toFile (getContext(), false);
      try
      {
        if (cf != null)
          return cf.toURL();
      }
      catch (MalformedURLException ignore)
      {
      }
    }

    // default
    return getRootUrl();
  }

  public abstract void writeConfig (PrintWriter writer)
    throws IOException;

  public boolean isStandalone()
  {
    // True when the archive file changed since its baseline was last recorded.
    if (archiveURLFile == null) return false;

    boolean standalone = false;
    if (archiveURLFile.lastModified() != archiveURLLastModified)
    {
      standalone = true;
    }
    return standalone;
  }

  public URL getDeployUrl() 
  {
    return this.archiveURL;
  }
  
  public long getDeploymentLastModified() 
    throws InstantiationException, IOException
  {
    // Reads the long value that saveDeployment stores for the deployment file, or 0 when the
    // deploy context keeps no such values.
    if (getDeployContext() instanceof LongStore)
      return ((LongStore) getDeployContext()).getLongValue (getDeploymentFileName());
    return 0;
  }
    
  public void saveToFile()
    throws java.io.IOException
  {
    if (this.file == null && getRootUrl() == null)
    {
      throw new IOException ("No URL specified to store this configuration to");
    }

    OutputStream out;
    // Prefers the local file. Otherwise the configuration is written through an output connection
    // on the root URL.
    if (file != null) out = new FileOutputStream (this.file);
    else
    {
      java.net.URLConnection connection = getRootUrl().openConnection();
      connection.setDoOutput (true);
      out = connection.getOutputStream();
    }

    try
    {
      PrintWriter pw = new PrintWriter (new OutputStreamWriter (out, getDocumentEncoding()));
      writeConfig (pw);
      pw.close();
    }
    finally
    {
      // Closes the stream even when writeConfig throws, before the writer is closed.
      out.close();
    }

    try
    {
      refreshFileInfo();
    }
    catch (InstantiationException ie)
    {
      throw new IOException (ie.getMessage());
    }
  }

  public URL getCodeBase()
  {
    return this.getRootUrl();
  }

  /**
   * Sets an environment entry's runtime value, converts it, rebinds the converted value in ic, and
   * persists the deployment. ee must not be null, and ic must be a BindingContext.
   */
  public static void setEnvironmentEntry (ServerComponent config, String propertyName, Object value,
                                          EnvironmentEntry ee, Context ic)
   throws InstantiationException, IOException
  {
    if (ee == null)
      throw new InstantiationException ("No such environment entry: '" + propertyName + '\'');

    // save previous setting
    Object def = ee.resolveValue();

    ee.setRuntimeValue (value.toString());
    Object stateValue = null;

    try
    {
      // Conversion happens here. If it fails, the previous value is restored before the exception
      // propagates, so ee is never left holding an unconvertible value.
      stateValue = ee.resolveValue();
    }
    catch (InstantiationException ie)
    {
      // revert in case of conversion failure
      ee.setRuntimeValue (def.toString());
      throw ie;
    }

    try
    {
      ((BindingContext) ic).rebindChecked (propertyName, stateValue, true);
    }
    catch (NamingException ne)
    {
      throw new InstantiationException ("Naming error: " + ne);
    }

    // Persisted only after a successful rebind, so a naming error leaves the saved deployment
    // unchanged.
    config.saveDeployment();
  }

}
