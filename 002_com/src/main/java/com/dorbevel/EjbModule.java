/*
 * Manages the EJB-jar part of a server application. deploy reads the configuration's jar entries,
 * opens a naming context for each and builds a deployment manager per entry: remote-flagged
 * entries go to localEjbJars, the rest go to deployedEjbJars, kept index-aligned with
 * deployedSpecs. autoDeploy then compiles the jars that report a redeploy reason, binds their
 * homes and registers them in ejbJars. The lookup methods search registered jars, then pending
 * ones, then the parent module. Stateful session state is written to and read from ".ser" files
 * beside the configuration document. Precondition: classLoader must be a JndiClassLoader (via
 * initClassLoader or ensureClassLoader) before deploy, and deploy must run before autoDeploy.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.io.IOUtils;
import com.dorbevel.naming.file.FileContext;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.RuntimeSecurityRole;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.administration.ApplicationInstallation;
import com.dorbevel.server.administration.RemoteData;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.AbstractEJBObject;
import com.dorbevel.server.ejb.StatefulSessionEJBHome;
import com.dorbevel.server.ejb.StatefulSessionEJBObject;
import com.dorbevel.server.ejb.deployment.InvalidEJBAssemblyException;
import com.dorbevel.util.AbstractDescribable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OptionalDataException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBHome;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * Most methods that read or change the jar lists are synchronized on the module; autoDeploy is
 * not, so callers must not run it alongside deploy.
 */
public class EjbModule
implements DeploymentLookup
{
  /**
   * Emptied by clearPending at the end of every autoDeploy, whether it succeeds or fails.
   */
  public List pendingComponents = new ArrayList();
  boolean active = true;
  public ServerApplication application;
  /**
   * Consulted last by findDescriptor, findBeans and resolveEjbPath. A descriptor found in this
   * module therefore shadows the parent's, while findBeans appends the parent's results after its
   * own.
   */
  EjbModule parentModule;
  /**
   * Created lazily by getRuntimeSecurityRole. Keyed by role Set equality, so equal sets share one
   * RuntimeSecurityRole.
   */
  protected Map runtimeRoles;
  /**
   * Non-null only when replication was enabled at construction. When it reports a home as bound,
   * persistSessionsTo writes no session records for that home.
   */
  public HomeBinding homeBinding;
  /**
   * Holds the homes of registered jars. autoDeploy adds them; deploy and unbindEjbJars remove them
   * before unbinding each jar.
   */
  List ejbComponents = new ArrayList();
  
  /**
   * Returns the first descriptor found. The search runs through registered jars, then jars still
   * waiting for autoDeploy, then the parent chain. A jar whose deployment throws
   * InstantiationException is skipped silently rather than ending the search.
   */
  public synchronized BeanDeployment findDescriptor(String name)
  {
    Iterator it = this.ejbJars.iterator();
    while (it.hasNext())
    {
      EjbDeploymentManager ejbJar = (EjbDeploymentManager)it.next();
      try
      {
        BeanDeployment bd = ejbJar.getDeployment().findDescriptor(name);
        if (bd != null) {
          return bd;
        }
      }
      catch (InstantiationException e) {}
    }
    // deployedEjbJars is non-null only between deploy and the end of autoDeploy, so pending jars
    // are visible only during that window.
    if (this.deployedEjbJars != null)
    {
      it = this.deployedEjbJars.iterator();
      while (it.hasNext())
      {
        EjbDeploymentManager ejbJar = (EjbDeploymentManager)it.next();
        try
        {
          BeanDeployment bd = ejbJar.getDeployment().findDescriptor(name);
          if (bd != null) {
            return bd;
          }
        }
        catch (InstantiationException e) {}
      }
    }
    // The recursion ends at the module with no parent, which returns null when nothing matched.
    if (this.parentModule != null) {
      return this.parentModule.findDescriptor(name);
    }
    return null;
  }
  
  /**
   * Finishes what deploy started, processing the pending jars one at a time. A failure in one jar
   * is logged and the loop moves on to the next. Only malformed-URL or IO errors outside a jar's
   * own processing abort the whole run. Jars that fail to compile are never registered.
   */
  public void autoDeploy(ConfigSource document, ApplicationInstallation installation)
    throws InstantiationException
  {
    try
    {
      // Indexes deployedSpecs with the same j as deployedEjbJars. deploy appends to both lists
      // together, so index j always refers to the same entry. If deploy was not called first,
      // deployedEjbJars is null here.
      for (int j = 0; j < this.deployedEjbJars.size(); j++)
      {
        EjbJarEntry ext = (EjbJarEntry)this.deployedSpecs.get(j);
        URL appUrl = document.getRootUrl();
        // Used only in error messages. When the root URL's file ends in ".ear", a "/" is appended
        // before the entry name is resolved against it.
        URL inEarUrl = appUrl == null ? null : UrlUtil.resolveUrl(appUrl.getFile().endsWith(".ear") ? new URL(new StringBuffer().append(appUrl.toExternalForm()).append("/").toString()) : appUrl, ext.getName());
        EjbDeploymentManager ejbJar = (EjbDeploymentManager)this.deployedEjbJars.get(j);
        String reason = null;
        try
        {
          // A non-null reason means the jar must be recompiled. A null reason skips compilation
          // and goes straight to binding the existing output.
          reason = ejbJar.getDeployment().getRedeployReason();
          if (reason != null)
          {
            ejbJar.clearRoleCaches();
            System.out.print(new StringBuffer().append("Auto-deploying ").append(ext.getName()).append(" (").append(reason).append(")... ").toString());
            System.out.flush();
            // The compiler class path drops one trailing separator. For example, "a.jar:b.jar:"
            // with ":" as the separator becomes "a.jar:b.jar".
            String cp = this.application.buildClassPath();
            if (cp.endsWith(File.pathSeparator)) {
              cp = cp.substring(0, cp.length() - File.pathSeparator.length());
            }
            try
            {
              ejbJar.getDeployment().prepareDeploy();
              new EjbDeployer(this, ejbJar, cp).deploy();
              // The reason is cleared only after EjbDeployer succeeds. On a CompilationException
              // it stays non-null, so the binding block below is skipped and the jar is left
              // unregistered.
              reason = null;
              try
              {
                // A NamingException from processArchive becomes an InstantiationException. The
                // per-jar catch below logs it and skips the jar. The message uses the context's
                // namespace name and falls back to the deployment URL if even that lookup fails.
                ejbJar.getDeployment().processArchive();
              }
              catch (NamingException e2)
              {
                try
                {
                  this.application.getServer().getErrorLog().println(new StringBuffer().append("Error deploying package at ").append(ejbJar.getDeployment().getContext().getNameInNamespace()).append(", error when processing archive").toString());
                  throw new InstantiationException(new StringBuffer().append("Error deploying package at ").append(ejbJar.getDeployment().getContext().getNameInNamespace()).append(", error when processing archive").toString());
                }
                catch (NamingException f)
                {
                  throw new InstantiationException(new StringBuffer().append("Error deploying package at ").append(ejbJar.getDeployment().getUrl()).append(", error when processing archive").toString());
                }
              }
              this.application.log(new StringBuffer().append("Auto-deploying ").append(ext.getName()).append("... done.").toString());
              System.out.println("done.");
            }
            catch (CompilationException ce)
            {
              try
              {
                this.application.getServer().getErrorLog().println(new StringBuffer().append("Error compiling ").append(ejbJar.getDeployment().getContext().getNameInNamespace()).append(": ").append(ce.getMessage()).toString());
              }
              catch (NamingException e3) {}
            }
          }
          if (reason == null)
          {
            ejbJar.getEnvLoader();
            try
            {
              // A binding failure is only logged. The jar still gets its role map and is
              // registered with whatever homes it has.
              ejbJar.bindAll(this);
            }
            catch (InstantiationException e)
            {
              this.application.getServer().getErrorLog().println(new StringBuffer().append("Error deploying ").append(inEarUrl).append(" homes: ").append(e.getMessage()).toString());
            }
            ejbJar.buildRoleMap(this);
            
            // registerEjbJar, findEjbJar and deploy match managers to entries by identity on this
            // field, so it must be set before registering.
            ejbJar.descriptorSource = ext;
            
            registerEjbJar(ejbJar);
            
            this.ejbComponents.addAll(ejbJar.getHomes());
          }
        }
        catch (IOException e)
        {
          this.application.getServer().getErrorLog().println(new StringBuffer().append("Error in application ").append(getApplication().getApplicationName()).append(": ").append("Error loading package at ").append(inEarUrl).append(", IO error: ").append(e.getMessage()).toString());
        }
        catch (InstantiationException e)
        {
          this.application.getServer().getErrorLog().println(new StringBuffer().append("Error in application ").append(getApplication().getApplicationName()).append(": ").append("Error loading package at ").append(inEarUrl).append(", ").append(e.getMessage()).toString());
        }
      }
      // Subclass hook that runs once all pending jars have been handled, including jars that
      // failed.
      onDeployComplete();
    }
    catch (MalformedURLException ue)
    {
      throw new InstantiationException(new StringBuffer().append("Error initializing ejb-module, malformed URL: ").append(ue.getMessage()).toString());
    }
    catch (IOException e2)
    {
      throw new InstantiationException(new StringBuffer().append("Error initializing ejb-module, IO Error: ").append(e2.getMessage()).toString());
    }
    finally
    {
      // Runs even when an exception escapes. Dropping the pending list means findDescriptor and
      // findBeans stop seeing jars that were never registered.
      this.deployedEjbJars = null;
      
      clearPending();
    }
  }
  
  /**
   * Registered jars, at most one per entry object, as registerEjbJar enforces.
   */
  protected List ejbJars = new ArrayList();
  protected List deployedEjbJars;
  
  /**
   * Returns true when the registered jar count differs from the entry count, or when the library
   * URL arrays differ in presence, length or any element in order. It also returns true when any
   * entry has no registered jar, reports a redeploy reason, or fails while being checked. For
   * example, the same two library URLs in swapped order count as a change.
   */
  public synchronized boolean needsRedeploy(ConfigSource document)
  {
    if ((this.ejbJars == null) || (this.ejbJars.size() != document.getEntries().size())) {
      return true;
    }
    // libraryUrls holds the URLs recorded by the last initClassLoader, so this compares the new
    // document against that call.
    URL[] document_libraryUrls = document.getUrls();
    if ((this.libraryUrls == null) != (document_libraryUrls == null)) {
      return true;
    }
    if (document_libraryUrls != null)
    {
      if (document_libraryUrls.length != this.libraryUrls.length) {
        return true;
      }
      for (int i = 0; i < this.libraryUrls.length; i++) {
        if (!this.libraryUrls[i].equals(document_libraryUrls[i])) {
          return true;
        }
      }
    }
    Iterator j = document.getEntries().iterator();
    while (j.hasNext())
    {
      EjbJarEntry ext = (EjbJarEntry)j.next();
      EjbDeploymentManager ejbJar = findEjbJar(ext);
      try
      {
        if ((ejbJar == null) || (ejbJar.getDeployment().getRedeployReason() != null)) {
          return true;
        }
      }
      catch (IOException e)
      {
        return true;
      }
      catch (InstantiationException e)
      {
        return true;
      }
    }
    return false;
  }
  
  public ConfigSource getDeployment()
  {
    return this.deployment;
  }
  
  /**
   * Appends class-path text only when the module's loader is a JndiClassLoader. Otherwise sb is
   * left untouched.
   */
  public void describeClassLoader(StringBuffer sb)
  {
    ClassLoader sibling = this.classLoader;
    if ((sibling instanceof JndiClassLoader)) {
      ((JndiClassLoader)sibling).appendClassPath(sb, false);
    }
  }
  
  /**
   * Requires classLoader to be a JndiClassLoader. After deploy has fallen back to the library
   * loader, the cast here throws ClassCastException.
   */
  public void addResource(Context ctx, ProtectionDomain pd)
  {
    ((JndiClassLoader)this.classLoader).addContext(ctx, null, pd);
  }
  
  /**
   * Returns the existing JndiClassLoader if there is one. Otherwise it builds a new one over the
   * library loader: global applications get a ProtectedClassLoader, a JndiClassLoader subtype,
   * with the server's default permissions.
   */
  public synchronized JndiClassLoader ensureClassLoader()
  {
    ClassLoader cl = this.classLoader;
    if ((cl instanceof JndiClassLoader)) {
      return (JndiClassLoader)this.classLoader;
    }
    if (this.application.isGlobal()) {
      cl = new ProtectedClassLoader(this.application.getLibraryLoader(), null, null, this.application.createProtectionDomain(null), ApplicationServer.defaultPermissions);
    } else {
      cl = new JndiClassLoader(this.application.getLibraryLoader(), null, null, this.application.createProtectionDomain(null));
    }
    this.classLoader = cl;
    
    return (JndiClassLoader)this.classLoader;
  }
  
  public ServerApplication getApplication()
  {
    return this.application;
  }
  
  /**
   * Compares entries by identity, not equals. An equal but distinct entry object therefore yields
   * null.
   */
  public synchronized EjbDeploymentManager findEjbJar(EjbJarEntry spec)
  {
    for (int i = 0; i < this.ejbJars.size(); i++)
    {
      EjbDeploymentManager e = (EjbDeploymentManager)this.ejbJars.get(i);
      if (e.descriptorSource == spec) {
        return e;
      }
    }
    return null;
  }
  
  /**
   * Also locks the list itself. Each jar is reset but stays in ejbJars.
   */
  public synchronized void shutdownAll()
  {
    synchronized (this.ejbJars)
    {
      Iterator it = this.ejbJars.iterator();
      while (it.hasNext())
      {
        EjbDeploymentManager ejbJar = (EjbDeploymentManager)it.next();
        ejbJar.reset();
      }
    }
  }
  
  /**
   * Looks up the name among the application descriptor's entries, not this module's stored
   * deployment. The first entry with that name is then matched by identity against registered
   * jars. Returns null if the name is unknown or its jar is not registered.
   */
  public EjbDeploymentManager findEjbJarByName(String jar)
  {
    EjbJarEntry entry = null;
    Collection entries = getApplication().getDescriptor().getEntries();
    if (entries != null)
    {
      Iterator it = entries.iterator();
      while (it.hasNext())
      {
        EjbJarEntry e = (EjbJarEntry)it.next();
        if (e.getName().equals(jar))
        {
          entry = e;
          break;
        }
      }
    }
    if (entry != null) {
      return findEjbJar(entry);
    }
    return null;
  }
  
  /**
   * Null outside the window between deploy and the end of autoDeploy.
   */
  public List getDeployedEjbJars()
  {
    return this.deployedEjbJars;
  }
  
  public BeanEntry findBean(String ejbName)
    throws InstantiationException
  {
    return this.application.lookupDataSource(ejbName);
  }
  
  /**
   * Empty by default. It is called after autoDeploy's loop and may throw to fail the deployment.
   */
  protected void onDeployComplete()
    throws InstantiationException
  {}
  
  /**
   * Replaces a manager for the same entry object in place, keeping its position. Otherwise it
   * appends the new manager.
   */
  protected synchronized void registerEjbJar(EjbDeploymentManager e)
  {
    if (this.ejbJars == null) {
      this.ejbJars = new ArrayList();
    }
    for (int i = 0; i < this.ejbJars.size(); i++) {
      if (((EjbDeploymentManager)this.ejbJars.get(i)).descriptorSource == e.descriptorSource)
      {
        this.ejbJars.set(i, e);
        return;
      }
    }
    this.ejbJars.add(e);
  }
  
  /**
   * Reads the format that persistSessionsTo and writeSessions produce. When isPrefixed is set, a
   * leading long is the next session id. Then comes one record per session, each starting with its
   * id and a second long, with the remainder read by readSessionBean. The stream ends with a -1
   * id.
   */
  public void restoreSessionStream(StatefulSessionEJBHome ejbHome, boolean local, InputStream in, ThreadState ts, boolean isPrefixed)
    throws IOException
  {
    ContextContainer parent = ts.contextContainer;
    try
    {
      // The thread's context container points at the home while records are read. The finally
      // block restores the caller's container even if reading throws.
      ts.contextContainer = ejbHome;
      
      HomeObjectInputStream obj = new HomeObjectInputStream(in, ejbHome);
      if (isPrefixed) {
        ejbHome.setNextId(obj.readLong());
      }
      long id;
      // -1 marks the end of the stream, so no session may have id -1.
      while ((id = obj.readLong()) != -1L) {
        try
        {
          // A failure in one record is logged to both the application log and stderr, and the loop
          // tries the next id.
          obj.readSessionBean(ejbHome, local, id, obj.readLong());
        }
        catch (OptionalDataException e)
        {
          String msg = new StringBuffer().append("Error deserializing EJB-session, corrupt stream (optional data, ").append(e.length).append(" bytes").append(e.getMessage() == null ? "" : new StringBuffer().append(", '").append(e.getMessage()).append("'").toString()).append(") '").append(((AbstractEJBHome)ejbHome).getBindingPath()).append("'").toString();
          
          this.application.log(msg, e);
          System.err.println(new StringBuffer().append(msg).append(" in application '").append(this.application.getApplicationName()).append("': ").append(e).toString());
        }
        catch (Throwable e)
        {
          String message = new StringBuffer().append("Error deserializing EJB-session '").append(((AbstractEJBHome)ejbHome).getBindingPath()).append("'").toString();
          
          this.application.log(message, e);
          System.err.println(new StringBuffer().append(message).append(" in application '").append(this.application.getApplicationName()).append("': ").append(e).toString());
        }
      }
      // The streams are closed here only on normal completion. restoreInstances also closes the
      // input in its own finally block.
      obj.close();
      in.close();
    }
    finally
    {
      ts.contextContainer = parent;
    }
  }
  
  /**
   * Writes the file named loc plus ".ser", resolved against the configuration document's URL. It
   * returns without writing when there is no document URL or loc is null. The next-id header comes
   * first, matching isPrefixed in restoreInstances. A home bound through homeBinding gets only
   * that header and the -1 terminator.
   */
  public void persistSessionsTo(String loc, StatefulSessionEJBHome home)
    throws IOException
  {
    boolean isHomeBound = this.homeBinding != null;
    if (isHomeBound) {
      isHomeBound = this.homeBinding.isBound(home);
    }
    URL location = this.deployment.getDocumentUrl();
    if (location == null) {
      return;
    }
    if (loc == null) {
      return;
    }
    location = UrlUtil.resolveUrl(location, new StringBuffer().append(loc).append(".ser").toString());
    // Missing parent directories are created first, so FileOutputStream can create the file.
    IOUtils.createParentDirectories(new File(location.getFile()));
    
    FileOutputStream out = new FileOutputStream(location.getFile());
    try
    {
    ReplacingObjectOutputStream obj = new ReplacingObjectOutputStream(out);
    obj.writeLong(home.getNextId());
    if (!isHomeBound) {
      writeSessions(obj, home, false);
    }
    obj.writeLong(-1L);
    obj.flush();
    obj.close();
    }
    finally
    {
      // The file stream is closed even when writing throws. The object stream is closed only on
      // the normal path.
      out.close();
    }
  }
  
  /**
   * For each non-invalidated session, writes the id, expiration time, principal name ("" when
   * there is none), creation time, last-access time and passivated state, in that order. The
   * restore side reads these fields in the same order. A failure on one session is logged and the
   * loop continues with the next.
   */
  public void writeSessions(ReplacingObjectOutputStream obj, StatefulSessionEJBHome home, boolean isHomeBeingUnbound)
    throws IOException
  {
    ThreadState ts = ThreadState.getCurrentState();
        
    Iterator it = home.getInstances().entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry me = (Map.Entry)it.next();
      try
      {
        StatefulSessionEJBObject e = (StatefulSessionEJBObject)me.getValue();
        
        ContextContainer parent = ts.contextContainer;
        try
        {
          if (!e.invalidated)
          {
            // startCall's result is passed back to endCall in the finally block, so the call is
            // ended even if passivation or writing fails.
            boolean running = ((AbstractEJBObject)e).startCall(ts, 15000L, true);
            
            try
            {
              // The context container is switched to the session's home for the write and restored
              // per session in the outer finally block.
              ts.contextContainer = e.context.home;
              obj.writeLong(e.id);
              obj.writeLong(e.expirationTime);
              obj.writeUTF(e.principal == null ? "" : e.principal.getName());
              obj.writeLong(e.creationTime);
              obj.writeLong(e.lastAccessedTime);
              e.unbinding = isHomeBeingUnbound;
              // The stream's statefulContext is set per session just before writeObject, so each
              // state object is written with its own session's context.
              obj.statefulContext = e.context;
              Object state = e.passivate();
              obj.writeObject(state);
            }
            finally
            {
              ((AbstractEJBObject)e).endCall(running);
            }
          }
        }
        finally
        {
          ts.contextContainer = parent;
        }
      }
      catch (Throwable e)
      {
        this.application.log("Error serializing EJB-Session", e);
        System.err.println(new StringBuffer().append("Error serializing EJB-Session: ").append(e.getMessage()).toString());
      }
    }
  }
  
  /**
   * Empties the list one element at a time through the iterator. A null or empty list returns at
   * once.
   */
  protected void clearPending()
  {
    if ((this.pendingComponents == null) || (this.pendingComponents.isEmpty())) {
      return;
    }
    Iterator it = this.pendingComponents.iterator();
    while (it.hasNext())
    {
      BeanDeployment d = (BeanDeployment)it.next();
      it.remove();
    }
  }
  
  /**
   * Leaves ejbJars empty. Each jar's homes are removed from ejbComponents before it is unbound and
   * dropped.
   */
  protected void unbindEjbJars()
  {
    Iterator it = this.ejbJars.iterator();
    while (it.hasNext())
    {
      EjbDeploymentManager ejbJar = (EjbDeploymentManager)it.next();
      
      this.ejbComponents.removeAll(ejbJar.getHomes());
      
      ejbJar.unbindAll(this);
      
      it.remove();
    }
  }
  
  /**
   * Registers the cleanup task, which undeploy removes. When replication is enabled, it also
   * creates a HomeBinding with the server identity and registers it with the group session manager
   * under "<application name>-ejb", the same key undeploy unregisters.
   */
  public EjbModule(ServerApplication app, EjbModule parent)
    throws InstantiationException
  {
    this.application = app;
    this.deployListener = new HomeCleanupTask(this);
    this.parentModule = parent;
    
    this.application.getServer().getTaskManager().addTask(this.deployListener);
    if ((this.application.getServer().getReplicationConfig() != null) && (this.application.getServer().getReplicationConfig().getSettings().isEnabled()))
    {
      this.homeBinding = new HomeBinding(this, this.application.getServer().getConfiguration().getIdentity());
      SessionPersistence sUm = this.application.getServer().getSessionManager(this.application.getServer().getReplicationConfig().getSettings().getGroupAddress(), this.application.getServer().getReplicationConfig().getSettings().getGroupPort(), this.application.getServer().getReplicationConfig().getSettings().getIdentity());
      
      sUm.register(new StringBuffer().append(this.application.getApplicationName()).append("-ejb").toString(), this.homeBinding);
    }
  }
  
  /**
   * Unbinds and drops every registered jar, then builds a fresh manager for each configured entry.
   * Nothing is registered here: managers wait in deployedEjbJars for autoDeploy, or go to
   * localEjbJars for remote-flagged entries. Only malformed-URL, IO and naming errors abort the
   * call.
   */
  public synchronized void deploy(ConfigSource document, ApplicationInstallation installation)
    throws InstantiationException
  {
    // The cast needs initClassLoader or ensureClassLoader to have run first. The new managers
    // receive this loader, and the end of the method decides whether to keep it.
    JndiClassLoader jcl = (JndiClassLoader)this.classLoader;
    try
    {
      this.deployment = document;
      this.deployedEjbJars = new ArrayList();
      this.localEjbJars = null;
      this.deployedSpecs = new ArrayList();
      
      List specs = document.getEntries();
      
      this.application.getServerBeanMap();
      Iterator it = this.ejbJars.iterator();
      while (it.hasNext())
      {
        EjbDeploymentManager ejbJar = (EjbDeploymentManager)it.next();
        AbstractNamedEntry spec = ejbJar.descriptorSource;
        // The notice is logged only for jars no longer configured, but jars that are still
        // configured are unbound too and rebuilt below.
        if (!specs.contains(spec)) {
          this.application.logNotice(new StringBuffer().append("Uninstalling ").append(spec.getName()).append(" from application ").append(this.application.getApplicationName()).append("...").toString());
        }
        this.ejbComponents.removeAll(ejbJar.getHomes());
        
        ejbJar.unbindAll(this);
        
        it.remove();
      }
      Iterator j = specs.iterator();
      while (j.hasNext())
      {
        EjbJarEntry entry = (EjbJarEntry)j.next();
        try
        {
          // With no naming context, the entry is resolved against the root URL. With a file
          // context, it is resolved against the context's root file URL. Any other context is
          // opened as a subcontext named after the entry.
          Context context = document.getNamingContext();
          if (context == null)
          {
            URL appUrl = document.getRootUrl();
            context = ContextUtils.openUrlContext(UrlUtil.resolveUrl(appUrl, entry.getName()), false);
          }
          else
          {
            if ((context instanceof FileContext)) {
              context = ContextUtils.openUrlContext(UrlUtil.resolveUrl(((FileContext)context).getRootFile().toURL(), entry.getName()), false);
            } else {
              context = ContextUtils.openSubcontext(context, entry.getName(), false);
            }
          }
          // Remote-flagged entries are searched by findBeans but never compiled, bound or
          // registered by autoDeploy.
          if (entry.isRemote())
          {
            EjbDeploymentManager ejbJar = new EjbDeploymentManager((ApplicationConfig)this.application.getDescriptor(), this, context, entry, this.application.getLibraryLoader(), null, true, jcl);
            
            ejbJar.getEnvLoader();
            if (this.localEjbJars == null) {
              this.localEjbJars = new ArrayList();
            }
            this.localEjbJars.add(ejbJar);
          }
          else
          {
            ClassLoader cl = null;
            if (cl == null)
            {
              cl = this.application.getLibraryLoader();
              if (cl == null) {
                throw new InternalError("application.getLib loader was null");
              }
            }
            EjbDeploymentManager ejbJar = new EjbDeploymentManager((ApplicationConfig)this.application.getDescriptor(), this, context, entry, this.application.getLibraryLoader(), null, true, jcl);
            ejbJar.getEnvLoader();
            
            // Both lists grow together, so autoDeploy can pair them by index.
            this.deployedEjbJars.add(ejbJar);
            this.deployedSpecs.add(entry);
          }
        }
        catch (NamingException e)
        {
          // Any naming failure aborts the whole deploy. The message includes the application's
          // namespace name when it can be obtained.
          try
          {
            throw new InstantiationException(new StringBuffer().append("Unable to load EJB-jar '").append(entry.getName()).append("' in '").append(this.application.getDescriptor().getDisplayName()).append("' (").append(document.getNamingContext().getNameInNamespace()).append(")").toString());
          }
          catch (NamingException e2)
          {
            throw new InstantiationException(new StringBuffer().append("Unable to load EJB-jar '").append(entry.getName()).append("' in '").append(this.application.getDescriptor().getDisplayName()).append("'").toString());
          }
        }
      }
      // If no entry added anything to jcl, the module switches to the library loader. From then
      // on, fetchClassData returns null and addResource fails its cast.
      if (!jcl.hasEntries()) {
        this.classLoader = this.application.getLibraryLoader();
      } else {
        this.classLoader = jcl;
      }
    }
    catch (MalformedURLException ue)
    {
      throw new InstantiationException(new StringBuffer().append("Error initializing ejb-module, malformed URL: ").append(ue.getMessage()).toString());
    }
    catch (IOException e2)
    {
      throw new InstantiationException(new StringBuffer().append("Error initializing ejb-module, IO Error: ").append(e2.getMessage()).toString());
    }
  }
  
  /**
   * The session-manager key matches the one built in the constructor. A failure to get the manager
   * is ignored, and homeBinding is cleared either way.
   */
  public synchronized void undeploy()
  {
    getApplication().getServer().getTaskManager().removeTask(this.deployListener);
    
    unbindEjbJars();
    if (this.homeBinding != null)
    {
      try
      {
        SessionPersistence sUm = this.application.getServer().getSessionManager(this.application.getServer().getReplicationConfig().getSettings().getGroupAddress(), this.application.getServer().getReplicationConfig().getSettings().getGroupPort(), this.application.getServer().getReplicationConfig().getSettings().getIdentity());
        
        sUm.unregister(new StringBuffer().append(this.application.getApplicationName()).append("-ejb").toString());
      }
      catch (InstantiationException meh) {}
      this.homeBinding = null;
    }
  }
  
  public String mapName(String ref)
  {
    return this.application.resolveDataSourceName(ref);
  }
  
  /**
   * Resolves an EJB reference to a lazy home. An explicit location is used directly. Otherwise
   * candidates are found by home, remote and type names, or by ejb-link. When several remain, one
   * is picked by link or by name similarity. The chosen location is then written back to the
   * reference.
   */
  public LazyEJBHome resolveEjbRef(EjbRef ref)
    throws InstantiationException
  {
    String name;
    // With an explicit location, a local reference must match a descriptor in a registered jar or
    // in the parent application's module, or this throws. A remote reference gets a lazy home over
    // the component context without any existence check.
    if ((name = ref.getLocation()) != null)
    {
      if (ref.isLocal())
      {
        for (int index = 0; index < this.ejbJars.size(); index++)
        {
          EjbDeploymentManager ejbJar = (EjbDeploymentManager)this.ejbJars.get(index);
          AbstractDescribable ejb = ejbJar.getDeployment().findDescriptor(name);
          if (ejb != null) {
            return new LazyEJBHome(this, ejbJar, ejb.getEjbName(), name, null, null, true);
          }
        }
        if ((getApplication().getParent() != null) && (getApplication().getParent().getClassLoaderManager() != null)) {
          return getApplication().getParent().getClassLoaderManager().resolveEjbRef(ref);
        }
        throw new InstantiationException(new StringBuffer().append("No EJB found at location '").append(ref.getLocation()).append("'").toString());
      }
      return new LazyEJBHome(this, null, name, name, null, getApplication().getComponentContext(), ref.isLocal());
    }
    String remoteName = ref.getRemoteName();
    String local = ref.getHomeName();
    String link = ref.getEjbLink();
    String jar = null;
    // The ejb-link form "jar#bean" is split. For example, "orders.jar#OrderBean" gives jar
    // "orders.jar" and link "OrderBean"; a link without '#' leaves jar null.
    if ((link != null) && (link.indexOf('#') >= 0))
    {
      jar = link.substring(0, link.indexOf('#'));
      link = link.substring(link.indexOf('#') + 1);
    }
    // At least one of the home or remote interface names must be present.
    if ((local == null) && (remoteName == null)) {
      throw new InvalidEJBAssemblyException(new StringBuffer().append("No ").append(ref.isLocal() ? "local-" : "").append("home or ").append(ref.isLocal() ? "local" : "remote").append(" specified for the ejb-").append(ref.isLocal() ? "local-" : "").append("ref ").append(ref.getRefName()).toString(), null);
    }
    // The first search uses the reference's home, remote and type together. The fallbacks below
    // run only when it finds nothing.
    Collection col = findBeans(local, remoteName, ref.getType(), null, ref.isLocal());
    Iterator it;
    if (col.isEmpty())
    {
      if (link != null)
      {
        if (jar != null)
        {
          // A named jar that is not registered is an assembly error. Otherwise only that jar's
          // beans are searched by link.
          EjbDeploymentManager ejbJar;
          if ((ejbJar = findEjbJarByName(jar)) != null)
          {
            Collection col2 = new ArrayList();
            ejbJar.getDeployment().findBeans(col2, null, null, null, link, ref.isLocal());
            it = col2.iterator();
          }
          else
          {
            throw new InvalidEJBAssemblyException(new StringBuffer().append("Unknown ejb-jar referenced in ejb-link for '").append(ref.getRefName()).append("':  '").append(link).toString(), "20.3.2");
          }
        }
        else {
          it = findBeans(null, null, null, link, ref.isLocal()).iterator();
        }
        // Checks each link match against the reference's home, remote and type. Mismatches throw,
        // except for names with one hard-coded package prefix, or the one hard-coded interface
        // name for the type check. In those cases a warning is printed and col narrows to that
        // bean.
        while (it.hasNext())
        {
          EjbDescriptor bd = (EjbDescriptor)it.next();
          if (bd.getEjbName().equals(link))
          {
            if ((local != null) && (!bd.getHomeNameFor(ref.isLocal()).equals(local)))
            {
              if (local.startsWith("com.sun.j2ee.blueprints.")) {
                getApplication().getServer();
                ApplicationServer.getConsole().println(new StringBuffer().append("WARNING: Applying petstore application error patch, changing <local-home> tag value of ejb-local-ref from '").append(local).append("' to '").append(bd.getLocalName()).append("', fix your application").toString());
              } else {
                throw new InvalidEJBAssemblyException(new StringBuffer().append("No location specified and no suitable instance found for the ejb-").append(ref.isLocal() ? "local-" : "").append("ref '").append(ref.getRefName()).append("', an EJB matching it's ejb-link '").append(ref.getLink()).append("' was found, but it contained the wrong home type ('").append(ref.isLocal() ? bd.getLocalHomeName() : bd.getHomeName()).append("' vs '").append(ref.getHomeName()).append("')").toString(), null);
              }
              local = bd.getLocalHomeName();
              col = Collections.singleton(bd);
            }
            if (remoteName != null)
            {
              String remote = ref.isLocal() ? bd.getLocalName() : bd.getRemoteName();
              if (!remote.equals(remoteName))
              {
                if (remoteName.startsWith("com.sun.j2ee.blueprints.")) {
                  getApplication().getServer();
                  ApplicationServer.getConsole().println(new StringBuffer().append("WARNING: Applying petstore application error patch, changing <local> tag value of ejb-local-ref from '").append(remoteName).append("' to '").append(bd.getLocalName()).append("', fix your application").toString());
                } else {
                  throw new InstantiationException(new StringBuffer().append("No location specified and no suitable instance found for the ejb-").append(ref.isLocal() ? "local-" : "").append("ref '").append(ref.getRefName()).append("', an EJB matching it's ejb-link '").append(ref.getLink()).append("' was found, but it contained the wrong ").append(ref.isLocal() ? "local" : "remote").append(" type ('").append(ref.isLocal() ? bd.getLocalName() : bd.getRemoteName()).append("' vs '").append(ref.getRemoteName()).append("')").toString());
                }
                remoteName = bd.getLocalName();
                col = Collections.singleton(bd);
                // Skips the type check for this candidate, because its remote name was just taken
                // from the bean.
                continue;
              }
            }
            if (ref.getType() != null) {
              if ("com.sun.j2ee.blueprints.controller.ejb.ShoppingClientControllerLocal".equals(remoteName))
              {
                getApplication().getServer();
                ApplicationServer.getConsole().println(new StringBuffer().append("WARNING: Applying petstore application error patch, changing <ejb-local-ref> for 'com.sun.j2ee.blueprints.petstore.controller.ejb.ShoppingClientControllerLocal' to a session reference, fix your application").toString());
                
                ref.setType("Entity");
                col = Collections.singleton(bd);
              }
              else
              {
                throw new InvalidEJBAssemblyException(new StringBuffer().append("No location specified and no suitable instance found for the ejb-").append(ref.isLocal() ? "local-" : "").append("ref '").append(ref.getRefName()).append("', an EJB matching it's ejb-link '").append(ref.getLink()).append("' was found, but it contained ").append(ref.getType().equalsIgnoreCase("Session") ? "an Entity, not a Session" : "a Session, not an Entity").toString(), null);
              }
            }
          }
        }
      }
      // Searching again without the type: a hit means only Session versus Entity differs. That
      // throws, except for two hard-coded names, where the reference is switched to Entity.
      if ((ref.getType() != null) && (col.isEmpty()))
      {
        col = findBeans(ref.getHomeName(), ref.getRemoteName(), null, null, ref.isLocal());
        if (!col.isEmpty()) {
          if ("com.sun.j2ee.blueprints.controller.ejb.ShoppingClientControllerLocal".equals(remoteName))
          {
            getApplication().getServer();
            ApplicationServer.getConsole().println(new StringBuffer().append("WARNING: Applying petstore application error patch, changing <ejb-local-ref> for 'com.sun.j2ee.blueprints.petstore.controller.ejb.ShoppingClientControllerLocal' to a session reference, fix your application").toString());
            
            ref.setType("Entity");
          }
          else if ("ejb/TestBean".equals(ref.getRefName()))
          {
            getApplication().getServer();
            ApplicationServer.getConsole().println(new StringBuffer().append("WARNING: Applying CTS error patch; changing Session ejb-ref to Entity for '").append(ref.getRemoteName()).append("'").toString());
            
            ref.setType("Entity");
          }
          else
          {
            throw new InvalidEJBAssemblyException(new StringBuffer().append("No location specified and no suitable instance found for the ejb-").append(ref.isLocal() ? "local-" : "").append("ref '").append(ref.getRefName()).append("', an EJB with matching home and remote name was found, but it was ").append(ref.getType().equalsIgnoreCase("Session") ? "an Entity, not a Session" : "a Session, not an Entity").toString(), null);
          }
        }
      }
      // Retries a clone with the local flag flipped. If that resolves, the wrong ref tag was used
      // and the error says so. Any Throwable from the retry counts as unresolvable, leading to the
      // generic not-found error.
      if (col.isEmpty())
      {
        // Resolve the reference with the opposite local/remote flag to detect a wrong tag
        EjbRef dupRef = (EjbRef)ref.clone();
        dupRef.setLocal(!dupRef.isLocal());
        boolean isUnlocalType;
        try
        {
          LazyEJBHome op = resolveEjbRef(dupRef);
          isUnlocalType = op != null;
        }
        catch (Throwable e)
        {
          isUnlocalType = false;
        }
        if (isUnlocalType) {
          throw new InvalidEJBAssemblyException(new StringBuffer().append("Invalid tag used, ejb-").append(ref.isLocal() ? "local-" : "").append("ref was used for a ").append(ref.isLocal() ? "remote" : "local").append(" reference in ejb-").append(ref.isLocal() ? "local-" : "").append("ref '").append(ref.getRefName()).append("' (should use the ejb-").append(ref.isLocal() ? "" : "local-").append("ref tag)").toString(), null);
        }
        throw new InvalidEJBAssemblyException(new StringBuffer().append("No location specified and no suitable instance of the type '").append(remoteName == null ? local : remoteName).append("' found for the ejb-").append(ref.isLocal() ? "local-" : "").append("ref ").append(ref.getRefName()).toString(), null);
      }
    }
    EjbDescriptor bd;
    // With a link, takes the first candidate whose ejb-name equals the link and, when a jar was
    // named, whose jar entry has that name. Candidate order follows findBeans: registered,
    // pending, remote-flagged, then parent.
    if (ref.getEjbLink() != null)
    {
      bd = null;
      it = col.iterator();
      while (it.hasNext())
      {
        BeanDeployment bi = (BeanDeployment)it.next();
        if ((bi.getEjbName().equals(link)) && ((bi instanceof EjbDescriptor)) && ((jar == null) || (bi.getDescriptor().getDeploymentManager().getEntry().getName().equals(jar))))
        {
          bd = (EjbDescriptor)bi;
          break;
        }
      }
      if (bd == null) {
        throw new InvalidEJBAssemblyException(new StringBuffer().append("No EJB found with an ejb-name matching the ejb-link '").append(link).append("'").append(jar == null ? "" : new StringBuffer().append(" in ejb-jar '").append(jar).append("'").toString()).toString(), null);
      }
    }
    else if (col.size() > 1)
    {
      // Pick the candidate whose ejb-name best matches the reference name
      int similarity = -1;
      // The best score starts at -1, so the first candidate scoring at least 0 is always kept.
      // Later candidates replace it only with a strictly higher score, so ties keep the earlier
      // one. A best score of 0 triggers a second pass scoring prefix plus suffix matches.
      EjbDescriptor ejbSimilarity = null;
      Iterator it2 = col.iterator();
      while (it2.hasNext())
      {
        EjbDescriptor any = (EjbDescriptor)it2.next();
        int delta = NameMatcher.similarity(ref.getRefName(), any.getEjbName());
        if (delta > similarity)
        {
          ejbSimilarity = any;
          similarity = delta;
        }
      }
      if (similarity == 0)
      {
        it2 = col.iterator();
        while (it2.hasNext())
        {
          EjbDescriptor any = (EjbDescriptor)it2.next();
          int delta = NameMatcher.prefixMatch(any.getEjbName(), ref.getRefName()) + NameMatcher.suffixMatch(any.getEjbName(), ref.getRefName());
          if (delta > similarity)
          {
            ejbSimilarity = any;
            similarity = delta;
          }
        }
      }
      bd = ejbSimilarity;
    }
    else
    {
      bd = (EjbDescriptor)col.iterator().next();
    }
    // Storing the location means later resolutions of the same reference take the
    // explicit-location path above.
    ref.setLocation(bd.getLocationOrDefault(true));
    // Beans in a remote jar are looked up live in the component context. Local references to them
    // are rejected, and each lookup failure becomes its own InstantiationException.
    if (bd.getDescriptor().isRemoteJar())
    {
      try
      {
        EJBHome ejbHome = (EJBHome)this.application.getComponentContext().lookup(bd.getLocation());
        if (ref.isLocal()) {
          throw new InstantiationException(new StringBuffer().append("Cannot place a local interface EJB on a remote server ('").append(bd.getEjbName()).append("')").toString());
        }
        return new LazyEJBHome(this, bd.getDescriptor().getDeploymentManager(), bd.getEjbName(), bd.getLocation(), ejbHome, null, false);
      }
      catch (NameNotFoundException e)
      {
        throw new InstantiationException(new StringBuffer().append("No remote server with a live instance for the EJBHome ").append(bd.getLocation()).append(" found").toString());
      }
      catch (NamingException e)
      {
        throw new InstantiationException(new StringBuffer().append("Error looking up reference for EJBHome ").append(bd.getLocation()).append(" from remote server: ").append(e.getMessage()).toString());
      }
      catch (ClassCastException e)
      {
        throw new InstantiationException(new StringBuffer().append(bd.getLocation()).append(" did not contain an EJBHome").toString());
      }
    }
    // Otherwise the owning jar's manager builds the home proxy.
    return bd.getDescriptor().getDeploymentManager().createHomeProxy(this, bd.getEjbName(), ref.isLocal());
  }
  
  /**
   * Accepts "jar#bean" or just "bean". With a jar, the bean is looked up by location, then by
   * name, in that registered jar only. Without a jar, the module-wide findDescriptor is used,
   * including pending jars and the parent. A failed lookup raises an assembly error.
   */
  public LazyEJBHome resolveEjbPath(String path, boolean local)
    throws InstantiationException
  {
    if (path == null) {
      throw new NullPointerException("path was null");
    }
    int idx = path.indexOf('#');
    String jar = idx >= 0 ? path.substring(0, idx) : null;
    String bean = idx >= 0 ? path.substring(idx + 1) : path;
    if (jar != null)
    {
      EjbDeploymentManager ejbJar = findEjbJarByName(jar);
      if (ejbJar == null) {
        throw new InvalidEJBAssemblyException(new StringBuffer().append("No ejb-jar named '").append(jar).append("' found in application '").append(this.application.getApplicationName()).append("'").toString(), "20.3.2");
      }
      AbstractDescribable ad = ejbJar.getDeployment().findDescriptor(bean);
      if (ad == null) {
        ad = ejbJar.getDeployment().findDescriptorByName(bean);
      }
      if (ad == null) {
        throw new InvalidEJBAssemblyException(new StringBuffer().append("No bean named/located at '").append(bean).append("' found in ejb-jar '").append(jar).append("'").toString(), "20.3.2");
      }
      return ejbJar.createHomeProxy(this, ad.getEjbName(), local);
    }
    BeanDeployment bd = findDescriptor(bean);
    if (bd == null) {
      throw new InvalidEJBAssemblyException(new StringBuffer().append("No bean named/located at '").append(bean).append("' found in application '").append(this.application.getApplicationName()).append("'").toString(), "20.3.2");
    }
    return bd.getDescriptor().getDeploymentManager().createHomeProxy(this, bd.getEjbName(), local);
  }
  
  /**
   * Turns off burst mode on every registered jar whose context is a zip archive. A failure is
   * printed, and the loop continues with the remaining jars.
   */
  public synchronized void flushStores()
  {
    Iterator it = this.ejbJars.iterator();
    while (it.hasNext())
    {
      EjbDeploymentManager ejb = (EjbDeploymentManager)it.next();
      if ((ejb.getContext() instanceof ZipArchiveContext)) {
        try
        {
          ((ZipArchiveContext)ejb.getContext()).setBurstMode(false);
        }
        catch (NamingException e)
        {
          System.err.println(new StringBuffer().append("IO Error: ").append(e.getMessage()).toString());
        }
      }
    }
  }
  
  /**
   * The key is the Set itself under HashMap rules, so changing a set after it was used as a key
   * makes its cached role unreachable.
   */
  public synchronized RuntimeSecurityRole getRuntimeSecurityRole(Set roles)
  {
    if (this.runtimeRoles == null) {
      this.runtimeRoles = new HashMap();
    }
    RuntimeSecurityRole ret = (RuntimeSecurityRole)this.runtimeRoles.get(roles);
    if (ret == null)
    {
      ret = new RuntimeSecurityRole(this.application.getUserManager(), roles);
      this.runtimeRoles.put(roles, ret);
    }
    return ret;
  }
  
  /**
   * Added to the server task manager in the constructor and removed in undeploy.
   */
  HomeCleanupTask deployListener;
  protected ClassLoader classLoader;
  /**
   * With class sharing enabled, reuses the JndiClassLoader of the first other application that
   * matches. It must have a different loader and the same parent, equal data-source configs and
   * root URL, and start later than this one, unless this one has no start time. A shared loader
   * skips adding library URLs. Otherwise a new loader gets one context per library URL, and any
   * URL that fails to open aborts with InstantiationException.
   */
  public void initClassLoader(ConfigSource document)
    throws InstantiationException
  {
    JndiClassLoader loader = null;
    boolean shared = false;
    if (ServerApplication.SHARE_CLASSES)
    {
      // Reuse the class loader of an earlier started application with the same parent and configuration
      Iterator i = this.application.getServer().getApplications(null).values().iterator();
      while (i.hasNext())
      {
        ServerApplication test = (ServerApplication)i.next();
        if ((test != this.application) && (test.getClassLoaderManager().classLoader != this.classLoader))
        {
          if ((this.application.getStartTime() <= 0L) || (test.getStartTime() > this.application.getStartTime()))
          {
            if (test.getClassLoaderManager().classLoader != null)
            {
              if (test.getParent() == this.application.getParent())
              {
                if ((test.getDescriptor().getDataSourceConfigs().equals(this.application.getDescriptor().getDataSourceConfigs())) && (test.getDescriptor().getRootUrl().equals(this.application.getDescriptor().getRootUrl())))
                {
                  if ((test.getClassLoaderManager().classLoader instanceof JndiClassLoader)) {
                    this.classLoader = (loader = (JndiClassLoader)test.getClassLoaderManager().classLoader);
                  } else {
                    continue;
                  }
                  shared = true;
                  break;
                }
              }
            }
          }
        }
      }
    }
    if (loader == null)
    {
      if (this.application.isGlobal()) {
        loader = new ProtectedClassLoader(this.application.getLibraryLoader(), null, null, this.application.createProtectionDomain(null), ApplicationServer.defaultPermissions);
      } else {
        loader = new JndiClassLoader(this.application.getLibraryLoader(), null, null, this.application.createProtectionDomain(null));
      }
    }
    this.classLoader = loader;
    URL[] urls = document.getUrls();
    // Recorded even when the loader is shared, so needsRedeploy compares against this document's
    // URLs.
    this.libraryUrls = urls;
    if ((urls == null) || (shared)) {
      return;
    }
    for (int j = 0; j < urls.length; j++) {
      try
      {
        Context ahead = ContextUtils.openUrlContext(urls[j], false);
        
        loader.addContext(ahead, ahead, null);
      }
      catch (IOException e)
      {
        throw new InstantiationException(new StringBuffer().append("Error loading library at ").append(urls[j].toExternalForm()).toString());
      }
    }
  }
  
  /**
   * Only persistent session beans that have a persistence file name are restored. The file is the
   * name plus ".ser" resolved against the document URL, the same naming persistSessionsTo uses,
   * and it is read with the next-id header expected. The file is deleted afterwards, even when
   * reading fails. A missing file or missing home is ignored; other IO errors are printed.
   */
  public void restoreInstances(BeanDeployment bean, EJBHome home)
  {
    if ((bean instanceof SessionBeanDescriptor))
    {
      SessionBeanDescriptor session = (SessionBeanDescriptor)bean;
      if ((session.getPersistenceFilename() == null) || (!session.isPersistent())) {
        return;
      }
      ThreadState ts = ThreadState.getCurrentState();
      URL location = this.deployment.getDocumentUrl();
      if (location == null) {
        return;
      }
      try
      {
        URL serialized = UrlUtil.resolveUrl(location, new StringBuffer().append(session.getPersistenceFilename()).append(".ser").toString());
        File file = new File(serialized.getFile());
        FileInputStream in = null;
        try
        {
          in = new FileInputStream(file);
          restoreSessionStream((StatefulSessionEJBHome)session.getDescriptor().getDeploymentManager().getHome(this, session.getEjbName()), session.getLocalInterface() != null, in, ts, true);
        }
        finally
        {
          if (in != null) {
            in.close();
          }
          file.delete();
        }
      }
      catch (FileNotFoundException e) {}
      catch (InstantiationException e) {}
      catch (IOException e)
      {
        System.err.println(new StringBuffer().append("Error restoring instances for ").append(session.getLocationOrDefault(true)).append(": ").append(e).toString());
      }
    }
  }
  
  /**
   * Falls back to the application's library loader while no module loader is set.
   */
  public ClassLoader getLoader()
  {
    if (this.classLoader == null) {
      return this.application.getLibraryLoader();
    }
    return this.classLoader;
  }
  
  /**
   * Converts the class name to a resource path, for example "a.b.C" to "a/b/C.class", and checks
   * the loader's contexts in order. The first context holding bytes decides the result. A context
   * that is not Timestamped reports timestamp 0. Returns null when the loader is not a
   * JndiClassLoader or no context has the class.
   */
  public RemoteData fetchClassData(String clazz, long minAge)
    throws IOException
  {
    if (!(this.classLoader instanceof JndiClassLoader)) {
      return null;
    }
    Context[] contexts = ((JndiClassLoader)this.classLoader).getContexts();
    
    String name = clazz.replace('.', '/').concat(".class");
    for (int i = 0; i < contexts.length; i++)
    {
      Context context = contexts[i];
      Object result;
      try
      {
        result = context.lookup(name);
      }
      catch (NameNotFoundException e)
      {
        result = null;
      }
      catch (NamingException e)
      {
        // Only a not-found lookup moves on to the next context. Any other naming failure ends the
        // search as an IOException.
        throw new IOException(e.getMessage());
      }
      if ((result instanceof byte[]))
      {
        long timestamp = 0L;
        if ((context instanceof Timestamped)) {
          timestamp = ((Timestamped)context).getModified(clazz.replace('.', '/').concat(".class"));
        }
        // Compares at whole-second granularity. With minAge 5500 and timestamp 5999, both give 5,
        // so only minAge comes back and no bytes are sent. With minAge 0 or less, the bytes are
        // always returned.
        if ((minAge / 1000L != timestamp / 1000L) || (minAge <= 0L)) {
          return new RemoteData((byte[])result, timestamp);
        }
        return new RemoteData(null, minAge);
      }
    }
    return null;
  }
  
  /**
   * Set by initClassLoader and read only by needsRedeploy.
   */
  private URL[] libraryUrls = null;
  /**
   * Set by deploy. persistSessionsTo and restoreInstances read its document URL, so they need
   * deploy to have run.
   */
  protected ConfigSource deployment;
  /**
   * Entry objects for deployedEjbJars, at the same indexes. Created by deploy.
   */
  protected List deployedSpecs;
  
  /**
   * Rejects a reference whose home and remote names are equal. Otherwise it collects matches from
   * registered jars, pending jars, remote-flagged jars and then the parent, in that order. Jars
   * that throw InstantiationException are skipped. An empty collection, never null, means no
   * match.
   */
  public synchronized Collection findBeans(String home, String remote, String type, String link, boolean forLocal)
    throws InstantiationException
  {
    if ((home != null) && (home.equals(remote))) {
      throw new InvalidEJBAssemblyException(new StringBuffer().append("ejb-ref had same name for home and remote (").append(home).append(")").toString(), "20.3.2");
    }
    Collection col = new ArrayList();
    
    Iterator it = this.ejbJars.iterator();
    while (it.hasNext())
    {
      EjbDeploymentManager ejbJar = (EjbDeploymentManager)it.next();
      try
      {
        ejbJar.getDeployment().findBeans(col, home, remote, type, link, forLocal);
      }
      catch (InstantiationException e) {}
    }
    if (this.deployedEjbJars != null)
    {
      it = this.deployedEjbJars.iterator();
      while (it.hasNext())
      {
        EjbDeploymentManager ejbJar = (EjbDeploymentManager)it.next();
        try
        {
          ejbJar.getDeployment().findBeans(col, home, remote, type, link, forLocal);
        }
        catch (InstantiationException e) {}
      }
    }
    if (this.localEjbJars != null)
    {
      it = this.localEjbJars.iterator();
      while (it.hasNext())
      {
        EjbDeploymentManager ejbJar = (EjbDeploymentManager)it.next();
        try
        {
          ejbJar.getDeployment().findBeans(col, home, remote, type, link, forLocal);
        }
        catch (InstantiationException e) {}
      }
    }
    if (this.parentModule != null) {
      col.addAll(this.parentModule.findBeans(home, remote, type, link, forLocal));
    }
    return col;
  }
  
  /**
   * Remote-flagged entries from the last deploy. Reset to null at the start of each deploy and
   * created on first use.
   */
  List localEjbJars;
}
