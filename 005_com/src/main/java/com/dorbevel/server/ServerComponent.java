/*
 * Loads and saves a server component's two XML documents: a main descriptor read from a naming
 * context (or from the location URL when there is no context) and a deployment descriptor kept in
 * a subcontext that getDeploymentContext creates on first use. update unpacks the archive, then
 * loadFromContext parses the main descriptor before loadDeployment reads the deployment one. A
 * missing deployment file is seeded from a default copy through copyDefaultDeployment. The save
 * methods serialize through writeConfig or writeDescriptor, rebind the bytes and copy timestamps
 * between the two files. updateFileInfo records the file times that isUpdated compares when
 * polling, and handleError can rewrite a document that fails validation.
 */
package com.dorbevel.server;

import com.dorbevel.ContainerBase;
import com.dorbevel.JavaEnvironment;
import com.dorbevel.LastModifiedAware;
import com.dorbevel.ContextUtils;
import com.dorbevel.PrefixedContext2;
import com.dorbevel.StreamUtils;
import com.dorbevel.naming.archive.MemoryArchiveContext;
import com.dorbevel.util.ByteString;
import com.dorbevel.xml.XMLConfig;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public abstract class ServerComponent extends XMLConfig
{
  
  /**
   * Read once, when the class loads, from the memory.deployment property (default false); when
   * true, saveDeploymentDescriptor writes nothing and only refreshes the recorded file times.
   */
  public static final boolean useMemoryDeployment = JavaEnvironment.getBooleanProperty("memory.deployment", false); 

  /**
    Does this config file have a separate deployment descriptor
   */
  private boolean separateDeploymentContext;

  /**
    Directory holding the deployment info
   */
  private Context deploymentContext;

  protected String deploymentFileName;
  protected java.io.File deploymentFile;
  /**
   * Modification time of deploymentFile captured by updateFileInfo, or 0 when that file cannot be
   * resolved to a local file; isUpdated compares against it.
   */
  protected long deploymentFileLastModified;
  protected String deploymentVersion;
  protected long deploymentTime;
  private File archiveURLFile;
  /**
   * Archive time last recorded by updateFileInfo.
   */
  private long archiveURLLastModified;
  /**
   * Last archive time seen by isUpdated while it waits for the archive to stop changing.
   */
  private long archiveURLTempLastModified;
  protected boolean autoUnpack;
  private URL archiveURL;
  private Context packagedContext;
  
  protected ServerComponent(XMLConfig parent)
  {
    super(parent);
  }

  /**
   * Resolves the deployment subcontext lazily and caches it. It returns null while there is no
   * main context, without caching, so a later call can still succeed once a context is set. A name
   * bound to a non-directory, or any other naming failure, surfaces as InstantiationException.
   */
  public final Context getDeploymentContext()
    throws InstantiationException
  {
    try
      {
        if (deploymentContext == null)
          {
            if (getContext() == null)
              return null;

            try
              {
                deploymentContext = (Context) getContext()
                  .lookup(getDeploymentContextName());
              }
            catch (NameNotFoundException e)
              {
                // On a fresh deployment directory the subcontext is created rather than reported
                // as missing.
                deploymentContext = getContext()
                  .createSubcontext(getDeploymentContextName());
              }
            catch (ClassCastException e)
              {
                throw new NamingException("Deployment directory " 
                                          + getDeploymentContextName() 
                                          + " was a file");
              }
          }
        return deploymentContext;
      }
    catch (NamingException e)
      {
        throw new InstantiationException("Error creating deployment directory: "+e.getMessage());
      }
  }

  /**
   * Subclasses must override this and the two file-name getters below before any method that
   * locates descriptors is called, since the defaults throw InternalError.
   */
  protected String getDeploymentContextName()
  {
    throw new InternalError("Should never get called for "+this);
  }

  protected void parseDeploymentAttribute(String name, String value) 
    throws InstantiationException
  {
    if (name.equals("deployment-time"))
      {
        try
          {
            // Parsed as hexadecimal, so "1f" yields 31; a malformed value leaves the previous
            // deploymentTime unchanged.
            deploymentTime = Long.parseLong(value, 16);
          }
        catch(NumberFormatException e)
          {
          }
      }
    else if (name.equals("deployment-version"))
      deploymentVersion = value;
    else
      super.parseDeploymentAttribute(name, value);
  }
  
  /**
   * Parses the main descriptor with the deployment flag false. A missing descriptor becomes
   * ConfigFileNotFoundException, while other naming, SAX or IO failures become
   * InstantiationException.
   */
  public void loadFromContext()
    throws InstantiationException
  {
    if (getContext() == null)
      {
        try
          {
            load(getLocation());
          }
        catch (java.io.IOException e)
          {
            throw new InstantiationException("IO error reading "+this+": "+e.getMessage());
          }
        return;
      }
    
    try
      {
        Context context = getContext();
        
        if (context instanceof MemoryArchiveContext)
          {
            // Memory archives return a ByteString slice, so parsing uses its offset and length
            // rather than assuming the data starts at 0.
            ByteString bytes = ((MemoryArchiveContext) context).lookupBytes(getDescriptorFileName());
            if (bytes == null)
              throw new NameNotFoundException(getDescriptorFileName());
            parse(bytes.data, bytes.offset, bytes.length, false);
          }
        else
          {
            Object o = context.lookup(getDescriptorFileName());            
            byte[] b = null;
            try
              {
                b = (byte[]) o;
              }
            catch(ClassCastException e)
              {
                // Only a directory bound at the descriptor name gets a descriptive error; any
                // other non-byte binding rethrows the ClassCastException.
                if (o instanceof Context)
                  throw new InstantiationException(getDescriptorFileName()+" was a directory, not a valid XML file as expected");
                throw e;
              }
            parse(b, 0, b.length, false);
          }
      }
    catch (NameNotFoundException e)
      {
        throw new ConfigFileNotFoundException("Unable to find/read assembly info for "+getContext()+" ("+e.getMessage()+")");
      }
    catch (NamingException e)
      {
        throw new InstantiationException("Unable to find/read assembly info for "+getContext()+" ("+e.getMessage()+")");
      }
    catch (org.xml.sax.SAXException e)
      {
        throw new InstantiationException("Error parsing "+getDescriptorFileName()+" in "+getContext()+": "+e.getMessage());
      }
    catch (IOException e)
      {
        throw new InstantiationException("IO Error parsing "+getDescriptorFileName()+" in "+getContext()+": "+e.getMessage());
      }
  }
  
  /**
   * Returns null after a successful parse, or the message from copyDefaultDeployment when the
   * deployment file is absent.
   */
  public String readDeploymentDescriptor()
    throws InstantiationException
  {
    Context context = getDeploymentContext();
    
    try
      {
        String descriptorFileName = getDeploymentFileName();
        if (context instanceof MemoryArchiveContext)
          {
            ByteString bytes = ((MemoryArchiveContext) context).lookupBytes(descriptorFileName);
            // A null result is not treated as missing here; the generic lookup below decides, and
            // only a NameNotFoundException from it leads to the default copy.
            if (bytes != null)
              return parseDeploymentDescriptor(bytes.data, bytes.offset, bytes.length);
          }
        byte[] b = (byte[]) context.lookup(descriptorFileName);
        return parseDeploymentDescriptor(b, 0, b.length);
      }
    catch (NameNotFoundException e)
      {
        // Missing deployment file: seed it from the archive's default and save that copy into the
        // deployment directory.
        return copyDefaultDeployment(true);
      }
    catch (NamingException e)
      {
        throw new InstantiationException("Unable to find/read deployment info for "+context+" ("+e.getMessage()+")");
      }
  }

  /**
   * Parses as a deployment document (flag true) and returns null on success.
   */
  public String parseDeploymentDescriptor(byte[] b, int offset, int length)
    throws InstantiationException
  {
    // Fetched before parsing so error messages can name the directory; this also creates the
    // subcontext if needed.
    Context context = getDeploymentContext();

    try
      {
        parse(b, offset, length, true);
        return null;
      }
    catch (org.xml.sax.SAXException e)
      {
        throw new InstantiationException("Error parsing "+getDeploymentFileName()+" at "+context+": "+e.getMessage());
      }
    catch (IOException e)
      {
        throw new InstantiationException("Error parsing "+getDeploymentFileName()+" in "+context+": "+e.getMessage());
      }
    finally
      {
        // Runs even when parsing fails, so the recorded times match the file just read and
        // isUpdated does not report it again until it changes.
        updateFileInfo();
      }
  }
  
  /**
   * Acts only when there is a separate deployment context and a main context: it reads the default
   * deployment file from the subcontext looked up directly in the main context, optionally binds a
   * copy into the deployment directory, and parses it. If the preconditions fail or the subcontext
   * or file is missing, it returns the message below instead of throwing.
   */
  public String copyDefaultDeployment(boolean saveToConfig)
    throws InstantiationException
  {
    try
      {
        if (isSeparateDeploymentContext() && getContext() != null)
          {
            Context dc = (Context) getContext()
              .lookup(getDeploymentContextName());

            byte[] b = (byte[])dc.lookup(getDeploymentFileName());
                  
            if (saveToConfig)
              {
                // bind, not rebind, so an existing file under this name makes the copy fail with a
                // NamingException that is rethrown as InstantiationException.
                getDeploymentContext().bind(getDeploymentFileName(), b);
                // The log line is best effort; failing to get a namespace name is ignored.
                try {
                    System.out.println("Copying default deployment descriptor from archive at "
                                   +getContext().getNameInNamespace()+"/"+getDeploymentContextName()+"/"+getDeploymentFileName()
                                   +" to deployment directory "+getDeploymentContext().getNameInNamespace()+"...");
                } catch (NamingException ne) {}
              }
            
            return parseDeploymentDescriptor(b, 0, b.length);
          }
      }
    catch (NameNotFoundException e)
      {
      }
    catch (NamingException e)
      {
        throw new InstantiationException("Unable to find/read deployment info for "+deploymentContext+" ("+e.getMessage()+")");
      }
    return "Previous deployment not found";
  }

  protected void parseDeploymentTag(org.w3c.dom.Node n)
    throws InstantiationException
  {
    // Unknown tags are fatal when a deployment directory exists; without one the superclass
    // decides.
    if (getDeploymentContext() != null)
      {
        throw new InstantiationException
          ("Unknown deployment tag in "+getDeploymentContext()+"/"+getDeploymentFileName()+": <"+n.getNodeName()+">");
      }
    else
      super.parseDeploymentTag(n);
  }

  public String getDescriptorFileName()
  {
    throw new InternalError("Should never get called for "+this);
  }

  public String getDeploymentFileName()
  {
    throw new InternalError("Should never get called for "+this);
  }

  public final boolean isSeparateDeploymentContext()
  {
    return separateDeploymentContext;
  }

  /**
   * Returns the archive's own time when c is or wraps a memory archive, ignoring name; otherwise
   * asks c for the time of name. For example, two prefixed wrappers around a memory archive nested
   * in another memory archive yield the outer archive's time.
   */
  public static long getLastModified(LastModifiedAware c, String name)
    throws java.io.IOException
  {
    // Unwraps nested prefixed contexts; c is replaced only when the innermost one is a memory
    // archive, otherwise c keeps the original wrapper.
    if (c instanceof PrefixedContext2)
      {
        PrefixedContext2 prefixedContext = (PrefixedContext2) c;
        while (prefixedContext.getContext() instanceof PrefixedContext2)
          prefixedContext = (PrefixedContext2) prefixedContext.getContext();

        if (prefixedContext.getContext() instanceof MemoryArchiveContext)
          c = (LastModifiedAware)prefixedContext.getContext();
      }

    if (c instanceof MemoryArchiveContext)
      {
        // Walk up to the outermost memory archive, skipping prefixed wrappers
        MemoryArchiveContext mc = (MemoryArchiveContext)c;
        while (true)
          {
            // Each step moves to a parent archive, either directly or through a chain of prefixed
            // wrappers; the loop stops at the first parent that is neither.
            if (mc.getParentContext() instanceof MemoryArchiveContext)
              {
                mc = (MemoryArchiveContext)mc.getParentContext();
                continue;
              }
            else if (mc.getParentContext() instanceof PrefixedContext2)
              {
                PrefixedContext2 pc = (PrefixedContext2) mc.getParentContext();
                while (pc.getContext() instanceof PrefixedContext2)
                  pc = (PrefixedContext2) pc.getContext();

                if (pc.getContext() instanceof MemoryArchiveContext)
                  {
                    mc = (MemoryArchiveContext)((PrefixedContext2)pc).getContext();
                    continue;
                  }
              }
            break;
          }
        return mc.getArchiveLastModified();
      }
    else
      return c.getLastModified(name);
  }
  
  public void store()
    throws java.io.IOException
  {
    saveDescriptor(true);
  }

  public byte[] toArchiveBytes()
    throws java.io.IOException
  {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    // Encoded with the document's encoding; the flush pushes buffered characters through the
    // encoder into out before the bytes are taken.
    PrintWriter writer = new PrintWriter
      (new java.io.OutputStreamWriter(out, getDocumentEncoding()));
    writeConfig(writer);
    writer.flush();
    return out.toByteArray();
  }

  public byte[] toDeploymentBytes()
    throws java.io.IOException
  {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    PrintWriter writer = new PrintWriter
      (new java.io.OutputStreamWriter(out, getDocumentEncoding()));
    // Same as toArchiveBytes, but serializes the deployment descriptor through writeDescriptor.
    writeDescriptor(writer);
    writer.flush();
    return out.toByteArray();
  }

  /**
   * Writes the main descriptor into the context, or through the superclass store when there is
   * none. When changed is true it also stamps the stored descriptor with the deployment file's
   * time and refreshes the recorded times.
   */
  public void saveDescriptor(boolean changed)
    throws java.io.IOException
  {
    if (getContext() == null)
      {
        super.store();
        return;
      }
    
    byte[] b = toArchiveBytes();

    try
      {
        String fullName = getDescriptorFileName(); 
        // Only the immediate parent path is created, and any failure here, such as an existing
        // directory, is ignored so that the rebind below decides whether the write succeeds.
        if (fullName.indexOf("/") >= 0){
          try {
             getContext().createSubcontext(fullName.substring(0, fullName.lastIndexOf('/')));
          } catch(NamingException ne) {
            // the parent directory may already exist
          }
        } 
        getContext().rebind(getDescriptorFileName(), b); 
        // Giving the descriptor the deployment file's time keeps the two files' times in step; a
        // failure to read that time is ignored.
        if (changed && getContext() instanceof LastModifiedAware && 
    		       (deploymentContext == null || deploymentContext instanceof LastModifiedAware))
          {
            try {
            ((LastModifiedAware)getContext()).setLastModified2(getDescriptorFileName(), 
                                                              getLastModified((LastModifiedAware)getDeploymentContext(),
                                                                              getDeploymentFileName()));
            } catch(java.io.IOException e) {}  
          }           
      }
    catch (NamingException e)
      {
        // The inner try only chooses the message: if the namespace name cannot be read, the
        // shorter form is thrown.
        try
          {
          throw new IOException("Error writing descriptor '"+getDescriptorFileName()+"' at '"+getContext().getNameInNamespace()+"': "+e.getMessage());
          }
        catch (NamingException ex) {
          throw new IOException("Error writing descriptor '"+getDescriptorFileName()+"': "+e.getMessage());
        }
      }
    catch (InstantiationException e)
      {
        // getDeploymentContext failures are converted so callers only see IOException.
        throw new IOException("Error reading directory: "+e.getMessage());
      }
    try
      {
        if (changed)
          updateFileInfo();
      }
    catch (InstantiationException e)
      {
        throw new IOException(e.getMessage());
      }
  }
  
  protected boolean usesPackagedDescriptor()
  {
    return false;
  }

  /**
   * Without a context, packaged components write deployment bytes to the location and others fall
   * back to store. With a context, the deployment file is rebound and stamped with the main
   * descriptor's time.
   */
  public void saveDeploymentDescriptor()
    throws IOException, InstantiationException
  {
    if (!useMemoryDeployment) 
      {
        if (getContext() == null)
          {
            if (usesPackagedDescriptor())
              StreamUtils.writeBytes(getLocation(), toDeploymentBytes());
            else
              store();
            return;
          }
        
        byte[] b = toDeploymentBytes();

        try
          {
            getDeploymentContext().rebind(getDeploymentFileName(), b);
            // deploymentContext is non-null here because getDeploymentContext on the line above
            // filled it while a main context exists.
            if (getContext() instanceof LastModifiedAware && 
                (deploymentContext == null || deploymentContext instanceof LastModifiedAware)) 
              {
                ((LastModifiedAware)deploymentContext).setLastModified2(getDeploymentFileName(),
                                                                        getLastModified((LastModifiedAware)getContext(),
                                                                                        getDescriptorFileName()));
              }
          }
        catch (NamingException e)
          {
            throw new InstantiationException("Error writing orion-descriptor: "+e.getMessage());
          }
      }
    updateFileInfo();
  }
  
  /**
   * Records the local files and times that isUpdated compares; without a context the superclass
   * does this.
   */
  public void updateFileInfo()
    throws InstantiationException
  {
    if (getContext() == null)
      {
        super.updateFileInfo();
        return;
      }
    file = ContextUtils.resolveFile(getContext(), getDescriptorFileName(), false);
    if (file == null)
      file = ContextUtils.toFile(getContext(), false);
    deploymentFile = ContextUtils.resolveFile(getDeploymentContext(), getDeploymentFileName(), false);
    // A deployment file not on local disk records 0, and isUpdated then skips it because
    // deploymentFile is null.
    if (deploymentFile != null)
      deploymentFileLastModified = deploymentFile.lastModified();
    else
      deploymentFileLastModified = 0L;
    if (file != null)
      lastModified = file.lastModified();
    else
      lastModified = 0;      
    // Refreshing this time clears any archive change that isUpdated was waiting to confirm.
    if (archiveURLFile != null)
      {
        archiveURLLastModified = archiveURLFile.lastModified();
      }
  }

  public void update()
    throws InstantiationException
  {
    try
      {
              // Unpacks the explicit archive URL if one is set, else the location, and points the
              // component at the result before loading.
              setUrl(ContainerBase.unpackArchiveUrl(archiveURL==null?getLocation():archiveURL, autoUnpack, null, logger));
              loadFromContext();
              if (getContext() != null)
                loadDeployment();
      }
    finally
      {
        // Times are refreshed even on failure, so a broken component is not reloaded on every poll
        // until a file changes again.
        updateFileInfo();
      }
  }

  protected void loadDeployment()
    throws InstantiationException
  {
    // The returned status message is discarded.
    readDeploymentDescriptor();
  }
    
  /**
   * Archive changes are debounced: if the recorded time is 100 and a poll sees 200, it only notes
   * 200; the next poll that again sees 200 reports an update, while seeing 300 would restart the
   * wait. Descriptor and deployment file changes are reported at once, and nothing is reported
   * while pollFiles is off.
   */
  public boolean isUpdated()
  {
    if (!pollFiles)
      return false;
    
    if (archiveURLFile != null &&
        archiveURLFile.lastModified() != archiveURLLastModified)
      {
        if (archiveURLTempLastModified == archiveURLFile.lastModified())
          return true;
        archiveURLTempLastModified = archiveURLFile.lastModified();         
      }
    
    if (file != null && file.lastModified() != lastModified)
      return true;
    
    if (deploymentFile != null && deploymentFile.lastModified() != deploymentFileLastModified)
      return true;  

    return false;
  }

  public abstract void writeDescriptor(java.io.PrintWriter out) throws IOException;

  /**
   * With validation and default rewrite both on, it reparses with validation off so the model
   * loads despite the errors, prints the message and the rewritten document, and asks on standard
   * input whether to save it. An answer not starting with y rethrows the message as SAXException,
   * as does the path where rewriting is not enabled.
   */
  protected void handleError(String message, boolean deployment)
    throws org.xml.sax.SAXException, java.io.IOException, InstantiationException
  {
    try
      {
        if (validate && defaultRewrite)
          {
            // With validation off, an error during the reparse takes the else branch and throws
            // instead of prompting again; the finally below turns validation back on.
            validate = false;
            
            try
              {
                if (getContext() == null)
                  {
                    byte[] b = StreamUtils.readBytes(getLocation());
                    parse(b, 0, b.length, deployment);
                  }
                else if (deployment)
                  readDeploymentDescriptor();
                else
                  loadFromContext();
                
                if (getContext() == null)
                  System.err.println("The following errors occured processing "+getLocation()+":");
                else
                  System.err.println("The following errors occured processing "+
                                     (deployment ? 
                                      getDeploymentContext()+"/"+getDeploymentFileName()
                                      :
                                      getContext()+"/"+getDescriptorFileName()
                                      )+
                                     ":"
                                     );
                System.err.println(message);
                System.err.println("Rewrite it to look like this?");
                java.io.PrintWriter out = new java.io.PrintWriter
                  (System.err, true);

                if (deployment)
                  writeDescriptor(out);
                else
                  writeConfig(out);
                out.println();
                out.flush();

                System.err.println("Yes/No?");
                java.io.BufferedReader in = new java.io.BufferedReader
                  (new java.io.InputStreamReader(System.in));
                boolean yes = false;
                try
                  {
                    // readLine returns null at end of input; the resulting NullPointerException is
                    // caught and counts as no.
                    yes = in.readLine().toLowerCase().startsWith("y");
                  } catch (NullPointerException npe) {}
                if (!yes)
                  throw new org.xml.sax.SAXException(message);

                if (getContext() == null)
                  {
                    // Without a context, deployment documents go through writeToFile and the main
                    // one through the superclass writeFile.
                    if (deployment)
                      writeToFile();
                    else
                      writeFile();
                  }
                else
                  {
                    if (deployment)
                      saveDeploymentDescriptor();
                    else
                      store();
                  }
                System.out.println("Config updated...");

                updateFileInfo();
              }
            finally
              {
                validate = true;
              }
          }
        else
          throw new org.xml.sax.SAXException(message);
      }
    finally
      {
        // Problem buffers are cleared whether the rewrite succeeds, is refused or fails.
        clearProblemBuffers();
      }
  }

  /**
   * Writes the deployment descriptor, not the main config, to the local file if known, otherwise
   * to an output connection on the location URL, then refreshes the recorded times.
   */
  public void writeToFile()
    throws java.io.IOException
  {
    if (file == null && getLocation() == null)
      throw new IOException("No URL specified to store this configuration to");

    java.io.OutputStream out;
    
    if (file != null)
      out = new java.io.FileOutputStream(file);
    else
      {
        java.net.URLConnection c = getLocation().openConnection();
        c.setDoOutput(true);
        out = c.getOutputStream();
      }

    try
      {
        PrintWriter pw = new PrintWriter
          (new OutputStreamWriter(out, getDocumentEncoding()));
    
        writeDescriptor(pw);

        // Closing the writer flushes the encoder and closes out; the close in finally still runs
        // if writeDescriptor throws.
        pw.close();
      }
    finally
      {
        out.close();
      }
    
    try
      {
        updateFileInfo();
      }
    catch (InstantiationException e)
      {
        throw new IOException(e.getMessage());
      }
  }
}
