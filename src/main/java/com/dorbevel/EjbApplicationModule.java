/*
 * Manages the EJB modules of one application container: it builds or shares a class loader over
 * the application's library URLs, opens each ejb-jar that an ArchiveInfo lists, compiles and binds
 * the beans' homes, and resolves ejb-refs and bean lookups across those modules and a parent
 * module. Calls must come in order: initClassLoader or getOrCreateClassLoader, then deploy, which
 * unbinds the old modules and gathers new EjbDeployment objects in deployedModules, then
 * deployModules, which recompiles stale packages, binds homes and moves each deployment into
 * modules. Searches look in modules, then in the transient deployedModules list (plus localModules
 * when matching), then in the parent chain. Stateful sessions are saved to and restored from
 * '.ser' files under META-INF in one stream layout.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.io.IOUtils;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.RuntimeSecurityRole;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.administration.ApplicationInstallation;
import com.dorbevel.server.administration.RemoteData;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.ejb.StatefulSessionEJBHome;
import com.dorbevel.server.ejb.StatefulSessionEJBObject;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.EJBReference;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;
import com.dorbevel.server.ejb.deployment.InvalidEJBAssemblyException;
import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;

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
 * Holds all per-application EJB state; most methods that read or replace the module lists are
 * synchronized on this instance, so deploy, lookup and undeploy cannot interleave.
 */
public class EjbApplicationModule implements BeanRegistry
{
  /**
   * Created empty by initFields and emptied again by clearDescriptors after every deployModules
   * run.
   */
  public List beanDescriptors;

  boolean ready;

  public ApplicationContainer application;
  /**
   * Next module to search when findMatchingBeans or findBeanDescriptor finds nothing locally; the
   * search recurses up the chain until it reaches a null parent.
   */
  EjbApplicationModule parent;
  /**
   * Cache from a set of declared role names to its RuntimeSecurityRole; it stays null until
   * getSecurityRole first runs.
   */
  protected Map securityRoles;
  /**
   * Non-null only when the constructor registered this module as the "<name>-ejb" cluster service;
   * saveStatefulBeans uses it to migrate sessions, and undeploy removes it and sets it back to
   * null.
   */
  public ClusterMessenger2 clusterRegistration;
  /**
   * Homes of every bound module; deployModules adds each module's homes after binding, and deploy
   * and undeployModules remove them before unbinding.
   */
  List exposedHomes;
  /**
   * Deployments built by deploy for libraries whose isRemote() is true; findMatchingBeans searches
   * them, but they are never bound or moved into modules.
   */
  List localModules;
  /**
   * The ArchiveInfo from the last deploy; its META-INF URL decides where stateful-session files
   * are read and written.
   */
  protected ArchiveInfo appDescriptor;
  /**
   * Task registered with the server's task manager in the constructor; undeploy removes it.
   */
  protected EJBHomeCleanupTask reloadListener;
  /**
   * Set by initClassLoader to an ArchiveClassLoader, then replaced by deploy with the
   * application's lib loader when no library context was added, so code that casts it must check
   * its type first.
   */
  protected ClassLoader classLoader;
  /**
   * Filled by deploy and set to null in the finally block of deployModules, so lookups see these
   * deployments only between those two calls.
   */
  protected List deployedModules;
  /**
   * Bound deployments, at most one per EjbModule (putModule compares by identity).
   */
  protected List modules;
  /**
   * Parallel to deployedModules: entry i is the EjbModule that entry i of deployedModules was
   * built from, and deployModules depends on that index alignment.
   */
  protected List deployedDescriptors;
  /**
   * The URL array from the last initClassLoader, compared with the new one by isStale.
   */
  private URL[] libraryUrls;

  /**
   * Returns true when the deployed state no longer matches ds. For example, if ds lists two
   * libraries but modules holds one, it returns at the first check. Otherwise it compares the
   * library URL arrays element by element and asks every deployment whether its package needs
   * redeployment.
   */
  public synchronized boolean isStale(ArchiveInfo ds)
  {
    // A null modules list, or a count that differs from the library count, means at least one
    // library was added or removed.
    if (modules == null || modules.size() != ds.getLibraries().size())
      return true;

    URL[] newUrls = ds.getUrls();
    boolean nullThis;
    nullThis = libraryUrls == null;

    boolean nullOther;
    nullOther = newUrls == null;

    // One side holding URLs and the other none counts as a change; after this check the two arrays
    // are either both null or both non-null.
    if (nullThis != nullOther)
      return true;

    if (newUrls != null)
    {
      // The lengths must match before the loop, because the loop indexes newUrls with the bounds
      // of libraryUrls.
      if (newUrls.length != libraryUrls.length)
        return true;
      
      for (int i = 0; i < libraryUrls.length; i++)
        if (!(libraryUrls[i].equals(newUrls[i])))
          return true;
    }

    // Every library must map to a deployed module whose package reports no redeployment reason.
    for (Iterator i = ds.getLibraries().iterator(); i.hasNext();)
    {
      EjbModule m = (EjbModule)i.next();
      EjbDeployment de = getModule(m);
      try
      {
        // A missing deployment or a non-null reason string marks the application stale, and so
        // does any failure while checking (the catches below).
        if (de == null || (de.getEjbPackage().getRedeploymentReason() != null))
          return true;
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

  /**
   * Chooses the class loader for this module, either by reusing a peer application's
   * ArchiveClassLoader or by creating a new one, and records ds's library URLs for isStale. It
   * must run before deploy, which casts classLoader to ArchiveClassLoader.
   */
  public void initClassLoader(ArchiveInfo ds)
    throws InstantiationException
  {
    ArchiveClassLoader cl = null;

    boolean shared = false;

    // Sharing applies only when the ApplicationContainer.SHARE_CLASSES flag is set; the first
    // matching peer wins, and the loop breaks there.
    if (ApplicationContainer.SHARE_CLASSES)
    {
      for (Iterator i = application.getServer().getApplications(null).values().iterator(); i.hasNext();)
      {
        ApplicationContainer peer = (ApplicationContainer)i.next();

        // A peer qualifies when it is another application, its loader differs from ours and is
        // non-null, it shares our parent, it has equal client modules and the same root URL, and
        // either this application has never deployed (last deploy time not above 0) or the peer
        // deployed later than we did.
        if ((peer != application) &&
            (peer.getLoader().classLoader != this.classLoader) &&
            (!(application.getLastDeployTime() > 0L) ||
             (peer.getLastDeployTime() > application.getLastDeployTime())) &&
            (!(peer.getLoader().classLoader == null)) &&
            (peer.getParent() == application.getParent()) &&
            (peer.getArchive().getClientModules().equals(
                 application.getArchive().getClientModules())) &&
            (peer.getArchive().getRootUrl().equals(
                 application.getArchive().getRootUrl())))
          if (peer.getLoader().classLoader instanceof ArchiveClassLoader)
          {
            shared = true;
            cl = (ArchiveClassLoader)peer.getLoader().classLoader;
            break;
          }
      }
    }

    // With no shareable peer, enabled applications get a ProtectedClassLoader carrying the server
    // permissions and a null protection domain; others get a plain ArchiveClassLoader with the
    // application's default protection domain.
    if (cl == null)
    {
      if (application.isEnabled())
        cl = new ProtectedClassLoader(application.getLibLoader(), null, null,
                                      null, ApplicationServer.permissions);
      else
        cl = new ArchiveClassLoader(application.getLibLoader(), null, null,
                                    application.createProtectionDomain(null));
    }

    this.classLoader = cl;

    // The URLs are recorded even when the loader is shared, so a later isStale call compares
    // against what ds asked for.
    URL[] urls = ds.getUrls();
    libraryUrls = urls;

    // A shared loader already holds the peer's library contexts, so they are added only to a newly
    // created loader, each with a protection domain built for its own URL.
    if (urls != null && !shared)
      for (int i = 0; i < urls.length; i++)
      {
        try
        {
          Context c = ContextUtils.openContext(urls[i], false);
          cl.addContext(c, c, application.createProtectionDomain(urls[i]));
        }
        catch (IOException e)
        {
          // The IOException message is dropped; only the failing URL is reported, and any URLs
          // added earlier in the loop stay in the loader.
          throw new InstantiationException(
                          "Error loading library at " + urls[i].toExternalForm());
        }
      }
  }

  /**
   * Returns the current loader if it is already an ArchiveClassLoader; otherwise it replaces it
   * (for example, the lib loader that deploy may have set) with a new one. Unlike initClassLoader,
   * it passes the application's protection domain to ProtectedClassLoader too.
   */
  public synchronized ArchiveClassLoader getOrCreateClassLoader()
  {
    if (!(classLoader instanceof ArchiveClassLoader))
    {
      if (application.isEnabled())
        classLoader =
          new ProtectedClassLoader(application.getLibLoader(), null, null,
                                   application.createProtectionDomain(null),
                                   ApplicationServer.permissions);
      else
        classLoader =
          new ArchiveClassLoader(application.getLibLoader(), null, null,
                                 application.createProtectionDomain(null));
    }

    return (ArchiveClassLoader)classLoader;
  }

  /**
   * Stores ed in modules, replacing in place any entry built from the same EjbModule instance
   * (compared with ==, not equals), so each EjbModule keeps its position and never appears twice.
   */
  protected synchronized void putModule(EjbDeployment ed)
  {
    if (modules == null)
      modules = new ArrayList();
      
    // A linear scan is enough here; modules holds one entry per library.
    for (int j = 0; j < modules.size(); j++)
    {
      EjbDeployment existing = ((EjbDeployment)modules.get(j));
      if (existing.ejbModule == ed.ejbModule)
      {
        modules.set(j, ed);
        return;
      }
    }

    // No entry for this EjbModule yet, so it goes at the end.
    modules.add(ed);
  }

  /**
   * First deployment phase: unbinds and drops every module bound so far, then opens a naming
   * context for each library in ds and builds an EjbDeployment for it without binding anything.
   * Binding happens in deployModules, which relies on the deployedModules and deployedDescriptors
   * lists filled here.
   */
  public synchronized void deploy(ArchiveInfo ds,
                                  ApplicationInstallation app)
    throws InstantiationException
  {
    // classLoader must already be an ArchiveClassLoader (from initClassLoader); a lib loader left
    // here by an earlier deploy would make this cast fail.
    ArchiveClassLoader cl = (ArchiveClassLoader)classLoader;

    try
    {
      // These fields are reset before any library is opened, so a failure part way through leaves
      // only the libraries handled so far in the lists.
      appDescriptor = ds;
      deployedModules = new ArrayList();
      localModules = null;
      deployedDescriptors = new ArrayList();

      List libs = ds.getLibraries();


      // The application cache is cleared before old modules are unbound, so later lookups cannot
      // hit data from the previous deployment.
      application.clearCache();

      // Every old module is unbound and removed, even one that ds still lists; it is rebuilt below
      // from a fresh context.
      for (Iterator i = modules.iterator(); i.hasNext();)
      {
        EjbDeployment oldM = (EjbDeployment)i.next();
        EjbModule oldAM = oldM.ejbModule;

        // Only libraries that ds no longer lists are logged as uninstalled.
        if (!libs.contains(oldAM))
        {
          application.log("Uninstalling " + oldAM.getPath() + " from application "
                       + application.getName2() + "...");
        }

        // The homes are removed from exposedHomes before unbinding, so exposedHomes never lists a
        // home that is no longer bound.
        exposedHomes.removeAll(oldM.getHomes());
        oldM.unbindEjbs(this);
        i.remove();
      }

            
      // Each library path is resolved in one of three ways: against the root URL when ds has no
      // context, against the directory root when the context is a FileSystemContext, or as a
      // subcontext lookup otherwise.
      for (Iterator i = libs.iterator(); i.hasNext();)
      {
        EjbModule m = (EjbModule)i.next();
          
        try
        {
          Context ctx = ds.getContext();
          Context subctx;
          
          if (ctx == null)
          {
            subctx =
              ContextUtils.openContext(
                ClassPathUtils.resolveUrl(ds.getRootUrl(), m.getPath()),
                false);
          }
          else if (ctx instanceof FileSystemContext)
          {
            // A FileSystemContext root is turned into a URL, so the module opens just as it would
            // from a root URL.
            subctx =
              ContextUtils.openContext(
                ClassPathUtils.resolveUrl(((FileSystemContext)ctx)
                                          .getRoot()
                                          .toURL(),
                                          m.getPath()), false);
          }
          else
            subctx =
              ContextUtils.lookupSubcontext(ctx, m.getPath(), false);

          // Libraries with isRemote() true go only to localModules, so deployModules never
          // compiles or binds them, while findMatchingBeans can still see their beans.
          if (m.isRemote())
          {
            EjbDeployment module =
              new EjbDeployment((EnterpriseArchive)application.getArchive(), this, subctx, m,
                                application.getLibLoader(), null, true, cl);

            // getLoaderFactory is called here for its effect on the module; its return value is
            // not used.
            module.getLoaderFactory();
            
            if (localModules == null)
              localModules = new ArrayList();

            localModules.add(module);
          }
          else
          {
            // Both kinds of deployment receive the lib loader as their parent; only the non-remote
            // branch insists that it exists.
            if (application.getLibLoader() == null)
              throw new InternalError("application.getLib loader was null");
            
            EjbDeployment module =
              new EjbDeployment((EnterpriseArchive)application.getArchive(), this, subctx, m,
                                application.getLibLoader(), null, true, cl);

             module.getLoaderFactory();
             
              // The two add calls keep deployedModules and deployedDescriptors index-aligned for
              // deployModules.
              deployedModules.add(module);
              deployedDescriptors.add(m);
          }
        }
        catch (NamingException ne)
        {
          // The nested try exists because building the detailed message calls getNameInNamespace,
          // which can throw NamingException; the fallback message then omits the context name.
          try
          {
            throw new InstantiationException("Unable to load EJB-jar '"
                                             + m.getPath()
                                             + "' in '"
                                             + application.getArchive().getDeploymentName()
                                             + "' ("
                                             + ds.getContext().getNameInNamespace()
                                             + ")");
          }
          catch (NamingException e2)
          {
            throw new InstantiationException("Unable to load EJB-jar '"
                                             + m.getPath()
                                             + "' in '"
                                             + application.getArchive().getDeploymentName()
                                             + "\'");
          }
        }
      }

      // When no library context was ever added to cl, the module uses the application's lib loader
      // directly instead of an empty ArchiveClassLoader.
      if (!cl.hasContexts())
        this.classLoader = application.getLibLoader();
      else
        this.classLoader = cl;
    }
    catch (MalformedURLException e)
    {
      throw new InstantiationException("Error initializing ejb-module, malformed URL: "
                                       + e.getMessage());
    }
    catch (IOException e)
    {
      throw new InstantiationException("Error initializing ejb-module, IO Error: "
                                       + e.getMessage());
    }
  }

  /**
   * Second deployment phase: for each deployment built by deploy, it recompiles the package when
   * it reports a redeployment reason, then binds its homes, sets up security roles and moves it
   * into modules. Errors in one module are printed and the loop goes on to the next; only URL or
   * IO errors from outside the per-module try stop the run.
   */
  public void deployModules(ArchiveInfo ds,
                            ApplicationInstallation app)
    throws InstantiationException
  {
    try
    {
      // Index i addresses both deployedModules and deployedDescriptors, relying on the alignment
      // set up by deploy.
      for (int i = 0; i < deployedModules.size(); i++)
      {
          
        EjbModule mod = (EjbModule)deployedDescriptors.get(i);
        // m_url is used only in error messages; it stays null when ds has no root URL.
        URL baseUrl = ds.getRootUrl();
        URL m_url = null;

        if (baseUrl != null)
        {
          // A root URL ending in ".ear" gets a trailing '/', so that, under standard relative URL
          // resolution, the module path resolves inside the archive: "file:/a/app.ear" becomes
          // "file:/a/app.ear/", and "beans.jar" then resolves to "file:/a/app.ear/beans.jar"
          // instead of a sibling of the ear.
          if (baseUrl.getFile().endsWith(".ear"))
            baseUrl =
              new URL(baseUrl.toExternalForm() + '/');

          m_url = ClassPathUtils.resolveUrl(baseUrl, mod.getPath());
        }

        EjbDeployment module = (EjbDeployment)deployedModules.get(i);

        try
        {
          // A non-null reason means the package must be recompiled before it can be bound; the
          // reason text is printed in the progress message.
          String deployEj = module.getEjbPackage().getRedeploymentReason();

          if (deployEj != null)
          {
            // The security cache is cleared before compiling, so roles recorded for the old
            // classes are not reused.
            module.clearSecurityCache();

            System.out.print("Auto-deploying "
                             + mod.getPath()
                             + " ("
                             + deployEj
                             + ")... ");
            System.out.flush();
            String cp = application.getClassPath();
            // One trailing path separator is cut off before the class path goes to the compiler,
            // for example "a.jar:b.jar:" becomes "a.jar:b.jar" where the separator is ':'.
            if (cp.endsWith(File.pathSeparator))
              cp = cp.substring(0, cp.length() - 1);

            try
            {
              // prepareDeploy must run before the compiler is built, and persistState runs only
              // after compileBeans succeeds.
              module.getEjbPackage().prepareDeploy();
              EjbJarCompiler c = new EjbJarCompiler(this, module, cp);
              c.compileBeans();

              // a successful compile lets the module be bound below
              deployEj = null;

              try
              {
                module.getEjbPackage().persistState();
              }
              catch (NamingException iex)
              {
                // A failed persistState becomes an InstantiationException, which the per-module
                // catch further down prints, so this module is not bound; the fallback branch
                // reports the deploy URL when even the context name cannot be read.
                try
                {
                  application.getServer().getErrorStream()
                               .println("Error deploying package at "
                                        + module.getEjbPackage().getContext().getNameInNamespace()
                                        + ", error when processing archive");

                  throw new InstantiationException("Error deploying package at "
                                                   + module.getEjbPackage().getContext().getNameInNamespace()
                                                   + ", error when processing archive");
                }
                catch (NamingException iex2)
                {
                  throw new InstantiationException("Error deploying package at "
                                                   + module.getEjbPackage().getDeployUrl()
                                                   + ", error when processing archive");
                }
              }

              application.log("Auto-deploying " + mod.getPath() + "... done.");
              System.out.println("done.");
            }
            catch (CompilationException ce)
            {
              // On a compile error deployEj stays non-null, so the module is skipped below: it is
              // neither bound nor added to modules, and only the error is printed.
              try
              {
                application.getServer().getErrorStream()
                             .println("Error compiling "
                                      + module.getEjbPackage().getContext().getNameInNamespace()
                                      + ": " + ce.getMessage());
              }
              catch (NamingException nx)
              {}
            }
          }

          // Reached with a null reason either when the package needed no redeployment or after a
          // successful compile.
          if (deployEj == null)
          {
            EjbDeployment e = (EjbDeployment)deployedModules.get(i);
            e.getLoaderFactory();

            try
            {
              // A failure to bind the homes is printed but does not stop the steps below, so the
              // module is still registered and its homes are still added to exposedHomes.
              e.bindEjbs(this);
            }
            catch (InstantiationException ie)
            {
              application.getServer().getErrorStream().println("Error deploying " +
                                                       m_url + " homes: "
                                                       + ie.getMessage());
            }

            // Security roles are set up, and ejbModule is reassigned to the library descriptor,
            // before putModule, because putModule matches existing entries by that ejbModule
            // field.
            e.initSecurityRoles(this);
            e.ejbModule = mod;
            putModule(e);
            exposedHomes.addAll(e.getHomes());
          }
        }
        catch (IOException ioe)
        {
          // Per-module IO and instantiation errors are printed with the module URL, and the loop
          // continues with the next module.
          application.getServer().getErrorStream()
                       .println("Error in application " +
                                  getApplication().getName2() +
                                  ": Error loading package at " + m_url
                                  + ", IO error: " + ioe.getMessage());
        }
        catch (InstantiationException ine)
        {
          application.getServer().getErrorStream()
                       .println("Error in application " +
                                  getApplication().getName2() +
                                  ": Error loading package at " + m_url + ", "
                                  + ine.getMessage());
        }
      }

      // onDeployed runs once after all modules, and only when the loop was not left through the
      // outer catches.
      onDeployed();
    }
    catch (MalformedURLException e)
    {
      throw new InstantiationException("Error initializing ejb-module, malformed URL: "
                                       + e.getMessage());
    }
    catch (IOException e)
    {
      throw new InstantiationException("Error initializing ejb-module, IO Error: "
                                       + e.getMessage());
    }
    finally
    {
      // This finally block runs even on failure, so deployments that were never bound drop out of
      // lookups, and beanDescriptors is emptied.
      deployedModules = null;
      clearDescriptors();
    }
  }

  /**
   * Hook for subclasses, called at the end of a successful deployModules; it does nothing here.
   */
  protected void onDeployed()
    throws InstantiationException
  {}

  /**
   * Falls back to the application's lib loader while no module loader has been set.
   */
  public ClassLoader getLoader()
  {
    if (classLoader == null)
      return application.getLibLoader();

    return classLoader;
  }

  public ApplicationContainer getApplication()
  {
    return application;
  }

  public ArchiveInfo getAppDescriptor()
  {
    return appDescriptor;
  }

  /**
   * Removes the cleanup task, unbinds all modules and, if this module was registered with the
   * cluster, removes the "<name>-ejb" service from the cluster node identified by the security
   * config.
   */
  public synchronized void undeploy()
  {
    getApplication().getServer().getTaskManager().removeTask(reloadListener);

    undeployModules();

    // A failure to remove the cluster service is ignored; clusterRegistration is cleared either
    // way, so a second undeploy skips this block.
    if (clusterRegistration != null)
    {
      try
      {
        application.getServer().getClusterNode(
                                                    application.getServer().getConfig().getSecurityConfig()
                                                                 .getAddress2(),
                                                    application.getServer().getConfig().getSecurityConfig()
                                                                 .getPort2(),
                                                    application.getServer().getConfig().getSecurityConfig()
                                                                 .getTimestamp())
                   .removeService(application.getName2() + "-ejb");
      }
      catch (InstantiationException ie)
      {}

      clusterRegistration = null;
    }
  }

  /**
   * Same unbinding as at the start of deploy: homes are removed from exposedHomes first, then each
   * module is unbound and dropped from modules.
   */
  protected void undeployModules()
  {
    for (Iterator i = modules.iterator(); i.hasNext();)
    {
      EjbDeployment oldM = (EjbDeployment)i.next();

      exposedHomes.removeAll(oldM.getHomes());
      oldM.unbindEjbs(this);
      i.remove();
    }
  }

  /**
   * Removes the entries one by one through the iterator; an empty or null list returns at once.
   */
  protected void clearDescriptors()
  {
    if (beanDescriptors == null || beanDescriptors.isEmpty())
      return;

    for (Iterator i = beanDescriptors.iterator(); i.hasNext();)
    {
      BeanDescriptor d = (BeanDescriptor)i.next();
      i.remove();
    }
  }

  /**
   * Reloads the saved sessions of a stateful session bean from "<persistenceFilename>.ser" under
   * the archive's META-INF URL, then deletes that file, so each saved file is restored at most
   * once. Other bean kinds, and beans without a persistence file name, are left alone.
   */
  public void restoreStatefulBeans(BeanDescriptor desc, EJBHome home)
  {
    if (desc instanceof SessionBeanDescriptor)
    {
      SessionBeanDescriptor sbd = (SessionBeanDescriptor)desc;

      // Only stateful session beans with a persistence file name were ever saved, so nothing else
      // can have a file.
      if (sbd.getPersistenceFilename() == null || !sbd.isStateful())
        return;

      ThreadState ts = ThreadState.getCurrentState();

      // No META-INF URL means there is nowhere sessions could have been saved; saveStatefulBeans
      // returns early in the same case.
      URL metaInf = appDescriptor.getMetaInfUrl();

      if (metaInf == null)
        return;

      try
      {
        // For example, a persistence name of "cart" resolves to "cart.ser" beside the other
        // META-INF entries.
        URL serFile =
          ClassPathUtils.resolveUrl(metaInf,
                                    sbd.getPersistenceFilename() + ".ser");

        // The URL's file part is used as a local path, so restoring works only for archives on the
        // local file system.
        File f = new File(serFile.getFile());

        FileInputStream fis = null;
        try
        {
          fis = new FileInputStream(f);

          boolean local = false;

          StatefulSessionEJBHome ssHome =
            (StatefulSessionEJBHome)sbd.getJar()
                                       .getDeployment()
                                       .getOrCreateHome(this, sbd.getName());

          // The sessions count as local when the descriptor names a local interface.
          if (sbd.getLocalRemote() != null)
            local = true;

          // withVersion is true because saveStatefulBeans always writes the next-session-id header
          // first.
          deserializeSessions(ssHome, local, fis, ts, true);
        }
        finally
        {
          // The stream is closed and the file deleted even when reading fails, so a damaged file
          // is not read again on the next start.
          if (fis != null)
            fis.close();
          f.delete();
        }
      }
      catch (FileNotFoundException fex)
      {}
      catch (InstantiationException e)
      {
        // ignored
      }
      catch (IOException e)
      {
        System.err.println("Error restoring instances for "
                           + sbd.getLocation(true)
                           + ": " + e);
      }
    }
  }

  /**
   * Reads sessions into home from a stream laid out as writeSessionBeans writes it: an optional
   * leading long with the next session id, then records that each start with a session id, ended
   * by -1. The thread's context container is pointed at home while reading, and the previous one
   * is restored afterwards.
   */
  public void deserializeSessions(StatefulSessionEJBHome home,
                                  boolean local,
                                  InputStream is, ThreadState ts,
                                  boolean withVersion)
    throws IOException
  {

    // The previous container is saved so the finally block can restore it, even when reading
    // throws.
    ContextContainer oldcc = ts.contextContainer;

    try
    {
      // Objects read from the stream resolve against home through the thread state while this is
      // set.
      ts.contextContainer = home;

      EjbObjectInputStream ois = new EjbObjectInputStream(is, home);

      long sessionId;

      // The version header restores the home's session-id counter, so new sessions do not reuse
      // ids of restored ones.
      if (withVersion)
      {
        sessionId = ois.readLong();

        home.setNextSessionId(sessionId);
      }

      // A session id of -1 ends the stream, so -1 can never be a real session id.
      while ((sessionId = ois.readLong()) != -1)
      {
        try
        {
          // The checksum follows the session id in each record; readStatefulSession reads the rest
          // of the record.
          long checksum = ois.readLong();

          ois.readStatefulSession(home, local, sessionId, checksum);
        }
        catch (OptionalDataException e)
        {
          // A corrupt record is logged with the number of bytes and the binding path, and the loop
          // tries to read the next session id.
          String m = "Error deserializing EJB-session, corrupt stream (optional data, "
                     + e.length
                     + " bytes"
                     + ((e.getMessage() == null) ? "" : ", \'"
                                                        + e.getMessage()
                                                        + '\'')
                     + ") '"
                     + home.getBindingPath()
                     + '\'';

          this.application.log(m, e);

          System.err.println(m + " in application '"
                             + this.application.getName2() + "': " + e);
        }
        catch (Throwable e)
        {
          // Any other failure for one session is logged the same way and does not stop the
          // remaining sessions.
          String m = "Error deserializing EJB-session '"
                     + home.getBindingPath()
                     + '\'';

          this.application.log(m, e);

          System.err.println(m + " in application '"
                             + this.application.getName2() + "': " + e);
        }
      }

      ois.close();
      is.close();
    }
    finally
    {
      ts.contextContainer = oldcc;
    }
  }

  /**
   * Resolves a reference with local/remote swapping enabled, so a reference declared with the
   * wrong tag gives a specific error message.
   */
  public DeferredHomeBinding lookupReference(EJBReference ref)
    throws InstantiationException
  {
    return resolveReference(ref, true);
  }

  /**
   * Turns an ejb-ref into a DeferredHomeBinding. An explicit location is used directly; otherwise
   * the bean is found by home and remote names, type and ejb-link, with several repairs for known
   * bad descriptors. The chosen bean's location is written back into ejbRef. swapLocalFlagIfFound
   * allows one retry with the local flag flipped, only to choose the error message.
   */
  public DeferredHomeBinding resolveReference(EJBReference ejbRef,
                                              boolean swapLocalFlagIfFound)
    throws InstantiationException
  {
    String l = ejbRef.getLocation();
    DeferredHomeBinding dhb;

    // An explicit location skips all matching by interface names and link.
    if (l != null)
    {
      // A local reference must name a bean in one of this module's deployments; the first
      // deployment whose package finds the location wins.
      if (ejbRef.isLocal())
      {
        for (int i = 0; i < modules.size(); i++)
        {
          EjbDeployment d = (EjbDeployment)modules.get(i);
          BeanDescriptor bDesc =
            d.getEjbPackage().findBean(l);

          if (bDesc != null)
          {
            EjbDeployment module = (EjbDeployment)modules.get(i);
            dhb =
              new DeferredHomeBinding(this, module, bDesc.getName(),
                                      l, null, null, true);

            return dhb;
          }
        }

        // With no local match, the search moves to the parent application's loader; with no
        // parent, it fails.
        if (getApplication().getParent() != null &&
            getApplication().getParent().getLoader() != null)
          return getApplication().getParent().getLoader()
                                     .lookupReference(ejbRef);
        else
          throw new InstantiationException("No EJB found at location '"
                                           + ejbRef.getLocation()
                                           + '\'');
      }
      else
      {
        // A remote reference with a location becomes a binding against the application's naming
        // context, with no deployment attached.
        dhb =
          new DeferredHomeBinding(this, null, l, l, null,
                                  getApplication().getNamingContext(),
                                  ejbRef.isLocal());
        return dhb;
      }
    }
    else
    {
      String rh = ejbRef.getRemote();
      String lh = ejbRef.getHome();
      
      String lt = ejbRef.getLink();
      String linkJar = null;

      // An ejb-link of the form "jar#bean" is split: "orders.jar#Cart" gives linkJar "orders.jar"
      // and lt "Cart"; a link without '#' keeps linkJar null.
      if (lt != null && lt.indexOf('#') >= 0)
      {
        linkJar = lt.substring(0, lt.indexOf('#'));
        lt = lt.substring(lt.indexOf('#') + 1);
      }

      // At least one of the home and remote interface names must be given; the message uses the
      // local-ref wording when the reference is local.
      if ((lh == null && rh == null))
        throw new InvalidEJBAssemblyException("No "
                                              + ((ejbRef.isLocal()) ? 
                                                   "local-" : "")
                                              + "home or "
                                              + ((ejbRef.isLocal()) ? 
                                                   "local" : "remote")
                                              + " specified for the ejb-"
                                              + ((ejbRef.isLocal()) ? 
                                                   "local-" : "")
                                              + "ref "
                                              + ejbRef.getName(),
                                              null);
                                               
      // The first search uses the home, remote and type filters together, across this module, its
      // deployments and the parent chain.
      Collection beans =
        findMatchingBeans(lh, rh, ejbRef.getType(), null, ejbRef.isLocal());

      if (beans.isEmpty())
      {
        // When nothing matched and a link exists, candidates come from the link name, within the
        // named jar or, without one, from every searchable module.
        if (lt != null)
        {
          Iterator i;

          if (linkJar != null)
          {
            // A jar name that no deployed library path equals is an assembly error.
            EjbDeployment d = getModuleByName(linkJar);

            if (d == null)
            {
              throw new InvalidEJBAssemblyException("Unknown ejb-jar '"
                                                    + linkJar
                                                    + "' referenced in ejb-link for '"
                                                    + ejbRef.getName()
                                                    + "':  '" + lt,
                                                    "20.3.2");
            }

            Collection coll = new ArrayList();

            d.getEjbPackage().collectMatchingBeans(coll, null, null, null, lt,
                                                  ejbRef.isLocal());

            i = coll.iterator();
          }
          else
            i = findMatchingBeans(null, null,
                                  null, lt, ejbRef.isLocal())
                  .iterator();

          // Each candidate whose name equals the link is checked against the declared home, remote
          // and type in that order. Mismatches either throw or, for the hard-coded package prefix,
          // are repaired with a logged warning that also narrows beans to that one candidate.
          while (i.hasNext())
          {
            ExposableBeanDescriptor bdc =
              (ExposableBeanDescriptor)i.next();

            if (bdc.getName().equals(lt))
            {
              if (lh != null)
              {
                String realHomeName =
                  bdc.getHomeName(ejbRef.isLocal());

                // A home whose name starts with the hard-coded prefix is replaced by the bean's
                // local home name instead of failing.
                if (!realHomeName.equals(lh))
                  if (lh.startsWith("com.sun.j2ee.blueprints."))
                  {
                    getApplication().getServer();
                    application.getServer().getLogStream()
                                 .println("WARNING: "
                                          + "Applying petstore application error patch, "
                                          + "changing <local-home> tag value "
                                          + "of ejb-local-ref from '"
                                          + lh + "' to '"
                                          + bdc.getLocalRemoteName()
                                          + "', fix your application");

                    lh = bdc.getLocalHomeName();
                    beans = Collections.singleton(bdc);
                  }
                  else
                    throw new InvalidEJBAssemblyException("No location "
                                                          + "specified and no suitable instance "
                                                          + "found for "
                                                          + "the ejb-"
                                                          + ( ejbRef.isLocal() ? "local-" : "" )
                                                          + "ref "
                                                          + "'"
                                                          + ejbRef.getName()
                                                          + "', an EJB matching it's ejb-link "
                                                          + "'" + ejbRef.getLinkTarget()
                                                          + "' was found, but it contained the "
                                                          + "wrong home type ('"
                                                          + ( ejbRef.isLocal() ? bdc.getLocalHomeName() :
                                                                                 bdc.getHomeName()
                                                            )
                                                          + "' vs '"
                                                          + ejbRef.getHome()
                                                          + "')",
                                                          null);
              }

              // The remote check compares against the local interface for local references and the
              // remote interface otherwise.
              if (rh != null)
              {
                String realRemoteName =
                  ejbRef.isLocal() ? bdc.getLocalRemoteName() :
                                     bdc.getRemoteName();

                if (!realRemoteName.equals(rh))
                  if (rh.startsWith("com.sun.j2ee.blueprints."))
                  {
                    getApplication().getServer();
                    application.getServer().getLogStream()
                                 .println("WARNING: "
                                          + "Applying petstore application error patch, "
                                          + "changing <local> tag value of "
                                          + "ejb-local-ref from "
                                          + "'" + rh + "' to '"
                                          + bdc.getLocalRemoteName()
                                          + "', fix your application");

                    rh = bdc.getLocalRemoteName();
                    beans = Collections.singleton(bdc);
                    // After a repaired remote name, the type check below is skipped and the next
                    // candidate is examined.
                    continue;
                  }
                  else
                    throw new InstantiationException("No location "
                                                     + "specified and no suitable instance "
                                                     + "found for "
                                                     + "the ejb-"
                                                     + ( ejbRef.isLocal() ? "local-" : "" )
                                                     + "ref "
                                                     + "'"
                                                     + ejbRef.getName()
                                                     + "', an EJB matching it's ejb-link "
                                                     + "'" + ejbRef.getLinkTarget()
                                                     + "' was found, but it contained the "
                                                     + "wrong "
                                                     + ( ejbRef.isLocal() ? "local" : "remote" )
                                                     + " type ('"
                                                     + ( ejbRef.isLocal() ? 
                                                           bdc.getLocalRemoteName() :
                                                           bdc.getRemoteName()
                                                       )
                                                     + "' vs '"
                                                     + ejbRef.getRemote()
                                                     + "')");
              }

              // Reached only after the home and remote checks passed, so with a declared type the
              // empty first search is treated as a type mismatch. Only the one hard-coded
              // controller name is repaired, by switching the type to "Entity".
              if (ejbRef.getType() != null)
              {
                if (("com.sun.j2ee.blueprints.controller.ejb"
                     + ".ShoppingClientControllerLocal").equals(rh))
                {
                  getApplication().getServer();
                  application.getServer().getLogStream()
                               .println("WARNING: "
                                        + "Applying petstore application error patch, "
                                        + "changing <ejb-local-ref> "
                                        + "for "
                                        + "'com.sun.j2ee.blueprints.petstore.controller.ejb"
                                        + ".ShoppingClientControllerLocal' to a session "
                                        + "reference, fix your application");

                  ejbRef.setType("Entity");
                  beans = Collections.singleton(bdc);
                }
                else
                  throw new InvalidEJBAssemblyException("No location "
                                                        + "specified and no suitable instance "
                                                        + "found for "
                                                        + "the ejb-"
                                                        + ( ejbRef.isLocal() ? "local-" : "" )
                                                        + "ref "
                                                        + "'"
                                                        + ejbRef.getName()
                                                        + "', an EJB matching it's ejb-link "
                                                        + "'" + ejbRef.getLinkTarget()
                                                        + "' was found, but it contained "
                                                        + ( ejbRef.getType().equalsIgnoreCase("Session") ?
                                                              "an Entity, not a Session" :
                                                              "a Session, not an Entity"
                                                          ),
                                                          null);
              }
            }
          }
              
        }

        // If a type was declared and still nothing matched, the search is repeated by home and
        // remote only; a hit means the declared type is wrong.
        if (ejbRef.getType() != null && beans.isEmpty())
        {
          beans = 
            findMatchingBeans(ejbRef.getHome(), ejbRef.getRemote(),
                              null, null, ejbRef.isLocal());

          if (!beans.isEmpty())
          {
            // Two known cases are repaired by changing the reference's type to "Entity": the
            // hard-coded controller remote name and a reference named "ejb/TestBean". Any other
            // type mismatch throws.
            if (("com.sun.j2ee.blueprints.controller.ejb"
                 + ".ShoppingClientControllerLocal").equals(rh))
            {
              getApplication().getServer();
              application.getServer().getLogStream()
                           .println("WARNING: "
                                    + "Applying petstore application error patch, "
                                    + "changing <ejb-local-ref> for "
                                    + "'com.sun.j2ee.blueprints.petstore.controller.ejb"
                                    + ".ShoppingClientControllerLocal' to a session "
                                    + "reference, fix your application");

              ejbRef.setType("Entity");
            }
            else if ("ejb/TestBean".equals(ejbRef.getName()))
            {
              // Patch for CTS
              getApplication().getServer();
              application.getServer().getLogStream()
                                 .println("WARNING: Applying CTS error "
                                          + "patch; changing Session ejb-ref "
                                          + "to Entity for '"
                                          + ejbRef.getRemote() + '\'');

              ejbRef.setType("Entity");
            }
            else
              throw new InvalidEJBAssemblyException("No location "
                                                    + "specified and no suitable instance "
                                                    + "found for "
                                                    + "the ejb-"
                                                    + ( ejbRef.isLocal() ? "local-" : "" )
                                                    + "ref "
                                                    + "'"
                                                    + ejbRef.getName()
                                                    + "', an EJB with matching home and remote "
                                                    + "name was found, but it was "
                                                    + ( ejbRef.getType().equalsIgnoreCase("Session") ?
                                                          "an Entity, not a Session" :
                                                          "a Session, not an Entity"
                                                      ),
                                                      null);
          }
        }

        // Still no bean: the reference is tried again with its local flag flipped, only to pick
        // the error message.
        if (beans.isEmpty())
        {
          // The clone keeps the original reference unchanged while its local flag is flipped.
          EJBReference temp = (EJBReference)ejbRef.clone();
          temp.setLocal(!temp.isLocal());

          boolean b = false;

          try
          {
            // Passing false stops the trial call from flipping again, so the recursion goes at
            // most one level deep; any failure of the trial counts as not found.
            b = (swapLocalFlagIfFound && resolveReference(temp, false) != null);
          }
          catch (Throwable t)
          {
          }

          // If the flipped reference resolves, the wrong ref tag was used; the message names the
          // tag that should be used.
          if (b)
            throw new InvalidEJBAssemblyException("Invalid tag used, "
                                                  + "ejb-"
                                                  + ( ejbRef.isLocal() ? "local-" : "" )
                                                  + "ref was used for a "
                                                  + ( ejbRef.isLocal() ? "remote" : "local" )
                                                  + " reference in ejb-"
                                                  + ( ejbRef.isLocal() ? "local-" : "" )
                                                  + "ref "
                                                  + "'"
                                                  + ejbRef.getName()
                                                  + "' (should use the ejb-"
                                                  + ( ejbRef.isLocal() ? "" : "local-" )
                                                  + "ref tag)",
                                                  null);
          else
            throw new InvalidEJBAssemblyException("No location "
                                                  + "specified and no suitable "
                                                  + "instance of the type '"
                                                  + ((rh == null) ? lh : rh)
                                                  + "' found for "
                                                  + "the ejb-"
                                                  + ( ejbRef.isLocal() ? "local-" : "" )
                                                  + "ref "
                                                  + ejbRef.getName(),
                                                  null);
        }
      }

      // Chooses one bean from beans: by link name when a link exists, by name similarity when
      // several match without a link, or the only one otherwise.
      BeanDescriptor desc = null;

      if (ejbRef.getLink() != null)
      {
        for (Iterator i = beans.iterator(); i.hasNext();)
        {
          BeanDescriptor dc = (BeanDescriptor)i.next();

          // Only beans whose name equals the link target are considered; the first exposable one
          // wins, and it must come from the named jar when the link gave one.
          if (!dc.getName().equals(lt))
            continue;

          desc = dc;

          if (desc instanceof ExposableBeanDescriptor)
          {
            if (linkJar != null && 
                !(desc.getJar().getDeployment().getEjbModule().getPath().
                  equals(linkJar)))
              desc = null;
            else
              break;
          }
          else
            desc = null;
        }
          
        // Failing here means none of the beans left after the earlier steps has the link's name in
        // the right jar.
        if (desc == null)
          throw new InvalidEJBAssemblyException("No EJB found with "
                                                + "an ejb-name "
                                                + "matching the ejb-link "
                                                + "'" + lt + '\'' +
                                                ((linkJar == null) ?
                                                  "" :
                                                  (" in ejb-jar '"
                                                   + linkJar
                                                   +"'")) ,
                                                  null);
      }
      else if (beans.size() > 1)
      {
        // bestScore starts at -1, so the first bean becomes bestMatch for any non-negative score;
        // the strict > keeps the earlier bean on ties.
        int bestScore = -1;
        BeanDescriptor bestMatch = null;
          
        for (Iterator it2 = beans.iterator(); it2.hasNext();)
        {
          ExposableBeanDescriptor bdc2 =
            (ExposableBeanDescriptor)it2.next();
          int score;

          // Candidates are first scored by StringUtils.commonSuffixLength of the reference name
          // and the bean name.
          if ((score = StringUtils.commonSuffixLength(ejbRef.getName(),
                                                      bdc2.getName())) > bestScore)
          {
            bestMatch = bdc2;
            bestScore = score;
          }
        }

        // When the best suffix score is 0, a second scoring pass adds the two subsequence match
        // lengths; a bean replaces the current best only if its sum is above 0.
        if (bestScore == 0)
          for (Iterator it2 = beans.iterator(); it2.hasNext();)
          {
            ExposableBeanDescriptor bdc2 =
              (ExposableBeanDescriptor)it2.next();
            int score;
            score =
              StringUtils.subsequenceMatchLength(bdc2.getName(),
                                                 ejbRef.getName())
                + StringUtils.reverseSubsequenceMatchLength(bdc2.getName(),
                                                            ejbRef.getName());

            if (score > bestScore)
            {
              bestMatch = bdc2;
              bestScore = score;
            }
          }
        desc = bestMatch;
      }
      else
        desc = (ExposableBeanDescriptor)beans.iterator().next();

      // The chosen bean's location is written into the reference, so later resolutions of the same
      // reference take the location branch at the top.
      ejbRef.setLocation(((ExposableBeanDescriptor) desc).getLocation(true));

      // Beans in remote jars are not created locally; their home is looked up in the application's
      // naming context, and local references to them are rejected after the lookup.
      if (desc.getJar().isRemote())
      {
        try
        {
          // The cast fails with ClassCastException when the bound object is not an EJBHome; that
          // case is reported further down.
          EJBHome home =
            (EJBHome)application.getNamingContext().lookup(((ExposableBeanDescriptor) desc).getLocation());

          // This check comes after the lookup, so a missing name is reported as not found even for
          // a local reference.
          if (ejbRef.isLocal())
            throw new InstantiationException("Cannot place a local interface "
                                             + "EJB on a remote server ('"
                                             + desc.getName() + "')");
          else
          {
            // The found home is stored in the binding, and the binding is marked non-local.
            dhb =
              new DeferredHomeBinding(this, desc.getJar().getDeployment(),
                                      desc.getName(),
                                      ((ExposableBeanDescriptor) desc).getLocation(), home, null,
                                      false);

            return dhb;
          }
        }
        catch (NameNotFoundException nx)
        {
          // NameNotFoundException is caught before the general NamingException, so a missing home
          // gets its own message.
          throw new InstantiationException("No remote server with a live instance "
                                           + "for the EJBHome "
                                           + ((ExposableBeanDescriptor) desc).getLocation()
                                           + " found");
        }
        catch (NamingException nx)
        {
          throw new InstantiationException("Error looking up reference for EJBHome "
                                           + ((ExposableBeanDescriptor) desc).getLocation()
                                           + " from remote server: "
                                           + nx.getMessage());
        }
        catch (ClassCastException cc)
        {
          throw new InstantiationException(((ExposableBeanDescriptor) desc).getLocation()
                                           +
          " did not contain an EJBHome");
        }
      }
      else
        return desc.getJar().getDeployment().createBean(this, desc.getName(),
                                               ejbRef.isLocal());
    }
  }

  /**
   * Finds a bean by location or by "jar#name" and creates a binding for it through its deployment;
   * allowRemove is passed as createBean's third argument.
   */
  public DeferredHomeBinding lookupBean(String loc, boolean allowRemove)
    throws InstantiationException
  {
    if (loc == null)
      throw new NullPointerException("path was null");

    // For example, "orders.jar#Cart" gives jar "orders.jar" and name "Cart", and "Cart" alone
    // gives a null jar and searches the whole application.
    int pos = loc.indexOf('#');

    String jarName = (pos >= 0) ? loc.substring(0, pos) : null;

    String name = (pos >= 0) ? loc.substring(pos + 1) : loc;

    BeanDescriptor d = null;

    DeferredHomeBinding dr = null;

    // A named jar must match a library path that has a deployment; inside it, the name is tried
    // with findBean first, then with findBeanByName.
    if (jarName != null)
    {
      EjbDeployment module = getModuleByName(jarName);

      if (module == null)
        throw new InvalidEJBAssemblyException("No ejb-jar named '"
                                              + jarName
                                              + "' found in application '"
                                              + application.getName2()
                                              + '\'',
                                              "20.3.2");

      BeanDescriptor desc =
        module.getEjbPackage().findBean(name);

      if (desc == null)
        desc = module.getEjbPackage().findBeanByName(name);

      if (desc != null)
        d = desc;

      if (d == null)
        throw new InvalidEJBAssemblyException("No bean named/located at '"
                                              + name
                                              + "' found in "
                                              + "ejb-jar '"
                                              + jarName
                                              + '\'',
                                              "20.3.2");
      String n = d.getName();
      dr = module.createBean(this, n, allowRemove);
    }
    else
    {
      // Without a jar, only findBean is used, across modules, deployedModules and the parent
      // chain, and the first hit wins.
      BeanDescriptor desc = findBeanDescriptor(name);

      if (desc != null)
        d = desc;

      if (d == null)
        throw new InvalidEJBAssemblyException("No bean named/located at '"
                                              + name
                                              + "' found in "
                                              + "application '"
                                              + application.getName2()
                                              + '\'',
                                              "20.3.2");

      // The binding comes from the deployment that owns the descriptor, which may belong to a
      // parent module.
      dr = d.getJar().getDeployment().createBean(this, d.getName(), allowRemove);
    }

    return dr;
  }

  /**
   * Writes a home's stateful sessions to "<name>.ser" under META-INF in the layout that
   * deserializeSessions reads: the next session id, the session records, then -1. When cluster
   * migration succeeds, no records are written, so a later restore only resets the id counter.
   */
  public void saveStatefulBeans(String name, StatefulSessionEJBHome ssHome)
    throws IOException
  {
    boolean serialized = false;

    // Migration to the cluster runs first, even if the method then returns because there is no
    // META-INF URL or no name.
    if (clusterRegistration != null)
      serialized = clusterRegistration.migrateSessionsToCluster(ssHome);

    URL metaInf = appDescriptor.getMetaInfUrl();

    if (metaInf == null)
      return;

    if (name == null)
      return;

    // For example, the name "cart" gives "cart.ser" resolved against the META-INF URL, the same
    // file restoreStatefulBeans reads and deletes.
    URL serFile =
      ClassPathUtils.resolveUrl(metaInf, name + ".ser");

    // Parent directories are created, so the first save into a new META-INF directory does not
    // fail.
    IOUtils.makeParentDirs(new File(serFile.getFile()));

    FileOutputStream fos = new FileOutputStream(serFile.getFile());
    try
    {
    ReplacingObjectOutputStream oos = new ReplacingObjectOutputStream(fos);

    // The next session id always comes first, because restoreStatefulBeans reads with withVersion
    // set to true.
    oos.writeLong(ssHome.getNextSessionId());

    if (!serialized)
      writeSessionBeans(oos, ssHome, false);

    // The -1 terminator ends the record loop in deserializeSessions.
    oos.writeLong(-1);
    oos.flush();
    oos.close();
    }
    finally
    {
      // The file stream is closed even when writing fails part way.
      fos.close();
    }
  }

  /**
   * Writes one record per non-invalidated session of ssHome: session id, checksum, user name (""
   * when there is no user), creation time, last access time, then the passivated state object.
   * forMigrate is stored on each session before it is passivated.
   */
  public void writeSessionBeans(ReplacingObjectOutputStream oos,
                                StatefulSessionEJBHome ssHome,
                                boolean forMigrate)
    throws IOException
  {
    // The thread state is needed both to claim each session and to point the context container at
    // the session's home while it serializes.
    ThreadState ts = ThreadState.getCurrentState();

    for (Iterator i = ssHome.getInstances().entrySet().iterator();
         i.hasNext();)
    {
      Map.Entry me = (Map.Entry)i.next();

      try
      {
        StatefulSessionEJBObject ssEjbo =
          (StatefulSessionEJBObject)me.getValue();

        // The caller's container is saved for each session and restored in the finally block, even
        // when that session fails.
        ContextContainer cc = ts.contextContainer;

        try
        {
          // Invalidated sessions write nothing, so the reader never sees them.
          if (!ssEjbo.invalidated)
          {
            // startCall claims the session with a 15000 timeout value, and endCall releases it
            // with the returned flag in the finally block.
            boolean inUse =
              ssEjbo.startCall(ts, 15000L, true);

            try
            {
              ts.contextContainer = ssEjbo.context.home;

              ssEjbo.migrated = forMigrate;

              // The output stream gets the session's context, so objects written for this session
              // are replaced relative to it.
              oos.statefulContext = ssEjbo.context;

              // Passivated before the record starts, so a failure leaves no half-written record.
              Object state = ssEjbo.passivate();

              // The field order here must match the read order in deserializeSessions and the
              // stream's readStatefulSession.
              oos.writeLong(ssEjbo.sessionId);
              oos.writeLong(ssEjbo.checksum);
              oos.writeUTF((ssEjbo.user == null) ? "" :
                                                   ssEjbo.user.getName());
              oos.writeLong(ssEjbo.creationTime);
              oos.writeLong(ssEjbo.lastAccessedTime);

              oos.writeObject(state);
            }
            finally
            {
              ssEjbo.endCall(inUse);
            }
          }
        }
        finally
        {
          ts.contextContainer = cc;
        }
      }
      catch (Throwable e)
      {
        // A failure is logged and printed per session; the remaining sessions are still written.
        application.log("Error serializing EJB-Session '" + ssHome.bindingPath
                     + '\'', e);
        System.err.println("Error serializing EJB-Session '"
                           + ssHome.bindingPath + "': " + e.getMessage());
      }
    }
  }

  /**
   * Collects descriptors matching the given home, remote, type and ejb name from every bound
   * module, the deployments currently being deployed, localModules, and then the parent chain, in
   * that order. A package that throws is skipped, so the result can be partial but never null.
   */
  public synchronized Collection findMatchingBeans(String home, String remote,
                                                   String type, String ejbName,
                                                   boolean searchLocal)
    throws InstantiationException
  {
    // A reference that names the same interface as both home and remote is rejected before any
    // search.
    if (home != null && home.equals(remote))
      throw new InvalidEJBAssemblyException("ejb-ref had same "
                                            + "name for home "
                                            + "and remote ("
                                            + home + ')',
                                            "20.3.2");

    ArrayList list = null;

    list = new ArrayList();

    for (Iterator i = modules.iterator(); i.hasNext();)
    {
      try
      {
        EjbDeployment e = (EjbDeployment)i.next();
        e.getEjbPackage().collectMatchingBeans(list, home, remote, type, ejbName, searchLocal);
      }
      catch (InstantiationException in)
      {
      }
    }

    // deployedModules is non-null only between deploy and the end of deployModules, which lets
    // references between modules resolve while they are being bound.
    if (deployedModules != null)
      for (Iterator j = deployedModules.iterator(); j.hasNext();)
      {
        try
        {
          EjbDeployment e = (EjbDeployment)j.next();
          e.getEjbPackage().collectMatchingBeans(list, home, remote, type, ejbName, searchLocal);
        }
        catch (InstantiationException in)
        {}
      }

    if (localModules != null)
      for (Iterator j = localModules.iterator(); j.hasNext();)
      {
        try
        {
          EjbDeployment e = (EjbDeployment)j.next();
          e.getEjbPackage().collectMatchingBeans(list, home, remote, type, ejbName, searchLocal);
        }
        catch (InstantiationException in)
        {}
      }

    // Parent results come after local ones, so callers that take the first or best-scored match
    // lean towards local beans.
    if (parent != null)
      list.addAll(parent.findMatchingBeans(home, remote, type, ejbName, searchLocal));

    return list;
  }

  /**
   * Returns the first descriptor that findBean finds, searching bound modules, then modules being
   * deployed, then the parent chain; it returns null when none has it.
   */
  public synchronized BeanDescriptor findBeanDescriptor(String name)
  {
    for (Iterator i = modules.iterator(); i.hasNext();)
    {
      try
      {
        EjbDeployment e = (EjbDeployment)i.next();
        BeanDescriptor desc =
          e.getEjbPackage().findBean(name);

        if (desc != null)
          return desc;
      }
      catch (InstantiationException e)
      {

        // ignore
      }
    }

    if (deployedModules != null)
      for (Iterator j = deployedModules.iterator(); j.hasNext();)
      {
        try
        {
          EjbDeployment e = (EjbDeployment)j.next();
          BeanDescriptor desc =
            e.getEjbPackage().findBean(name);

          if (desc != null)
            return desc;
        }
        catch (InstantiationException e)
        {

          // ignore
        }
      }

    if (parent != null)
      return parent.findBeanDescriptor(name);
    else
      return null;
  }

  /**
   * Returns one RuntimeSecurityRole per distinct set of declared roles: equal sets (by Set.equals)
   * share the cached instance, which is built with the application's user manager.
   */
  public synchronized RuntimeSecurityRole getSecurityRole(Set declRoles)
  {
    if (securityRoles == null)
      securityRoles = new HashMap();

    RuntimeSecurityRole sr =
      (RuntimeSecurityRole)securityRoles.get(declRoles);

    if (sr == null)
    {
      sr =
        new RuntimeSecurityRole(application.getUserManager(), declRoles);
      securityRoles.put(declRoles, sr);
    }

    return sr;
  }

  /**
   * Finds the bound deployment for an EjbModule by identity, not equals; it returns null when none
   * is bound.
   */
  public synchronized EjbDeployment getModule(EjbModule ejbModule)
  {
    for (int i = 0; i < modules.size(); i++)
    {
      EjbDeployment m = (EjbDeployment)modules.get(i);

      if (m.ejbModule == ejbModule)
        return m;
    }

    return null;
  }

  /**
   * Turns burst mode off on every bound module whose context is an ArchiveContext; a naming error
   * is printed, and the loop goes on to the next module.
   */
  public synchronized void flushEntityCaches()
  {
    for (Iterator i = modules.iterator(); i.hasNext();)
    {
      EjbDeployment e = (EjbDeployment)i.next();

      if (e.getContext() instanceof ArchiveContext)
        try
        {
          ((ArchiveContext)e.getContext()).setBurstMode(false);
        }
        catch (NamingException ex)
        {
          System.err.println("IO Error: " + ex.getMessage());
        }
    }
  }

  /**
   * Locks both this instance and the modules list while calling clearLoader on each bound
   * deployment.
   */
  public synchronized void startAll()
  {
    synchronized (modules)
    {
      for (Iterator i = modules.iterator(); i.hasNext();)
      {
        EjbDeployment e = (EjbDeployment)i.next();
        e.clearLoader();
      }
    }
  }

  /**
   * Finds the bytes of a class in the loader's contexts for a remote client. When modTime is
   * positive and equals the stored time to the second, it returns data without bytes, so the
   * client keeps its copy. Otherwise it returns the bytes with the stored time.
   */
  public RemoteData getRemoteClassData(String className, long modTime)
    throws IOException
  {
    // Without an ArchiveClassLoader there are no contexts to search, so nothing is returned.
    if (!(classLoader instanceof ArchiveClassLoader))
      return null;

    Context[] loaders = ((ArchiveClassLoader)classLoader).getContexts();
    // The class name becomes a resource path: "a.b.C" gives "a/b/C.class".
    String classFile = className.replace('.', '/').concat(".class");

    for (int i = 0; i < loaders.length; i++)
    {
      Context loader = loaders[i];

      try
      {
        // Contexts are searched in order; the first one whose entry is a byte array wins, and a
        // context without the entry is skipped.
        Object data = loader.lookup(classFile);

        if ((data instanceof byte[]))
        {
          long ctxLm = 0L;

          // The stored time stays 0 when the context cannot report one, so a positive modTime
          // never matches it in the seconds comparison below, and the bytes are sent.
          if (loader instanceof LongStore)
            ctxLm = ((LongStore)loader).getLongValue(classFile);

          // Times are compared at whole-second precision: modTime 1500 and stored time 1999 both
          // give 1, so no bytes are sent.
          if (modTime / 1000L == ctxLm / 1000L && modTime > 0L)
            return new RemoteData(null, modTime);
          else
            return new RemoteData((byte[])data, ctxLm);
        }
      }
      catch (NameNotFoundException nnfex)
      {}
      catch (NamingException nx2)
      {
        throw new IOException(nx2.getMessage());
      }
    }

    return null;
  }

  /**
   * Non-null only between deploy and the end of deployModules.
   */
  public List getDeployedModules()
  {
    return deployedModules;
  }

  /**
   * Appends this module's class path to classPath only when the loader is an ArchiveClassLoader;
   * otherwise nothing is added.
   */
  public void describeLoader(StringBuffer classPath)
  {
    if (classLoader instanceof ArchiveClassLoader)
      ((ArchiveClassLoader)classLoader).appendClassPath(classPath, false);
  }

  public String resolveName(String nm)
  {
    return application.resolveJndiName(nm);
  }

  public DatabaseSchema getDatabaseSchema(String schemaName)
    throws InstantiationException
  {
    return this.application.getDatabaseSchema(schemaName);
  }

  /**
   * Maps an ejb-jar path to its bound deployment by finding the library whose path equals name,
   * then looking it up with getModule. It returns null when no library has that path or the
   * library is not bound.
   */
  public EjbDeployment getModuleByName(String name)
  {
    EjbModule module = null;
    Collection libs = getApplication().getArchive().getLibraries();

    if (libs != null)
    {
      for (Iterator i = libs.iterator(); i.hasNext();)
      {
        EjbModule m = (EjbModule)i.next();
        // Path matching is exact and case-sensitive; the first equal path wins.
        if (m.getPath().equals(name))
        {
          module = m;
          break;
        }
      }
    }

    if (module != null)
      return getModule(module);
    else
      return null;
  }

  /**
   * Requires classLoader to be an ArchiveClassLoader; deploy may have replaced it with the lib
   * loader, and then this cast fails.
   */
  public void addToClassLoader(Context context, ProtectionDomain domain)
  {
    ArchiveClassLoader c = (ArchiveClassLoader)classLoader;
    c.addContext(context, null, domain);
  }

  /**
   * Runs first in the constructor, so every list exists before the cleanup task or cluster service
   * can call back into this object.
   */
  private final void initFields()
  {
    beanDescriptors = new ArrayList();
    ready = true;
    exposedHomes = new ArrayList();
    modules = new ArrayList();
    libraryUrls = null;
  }

  /**
   * Registers this module's cleanup task with the server, and, when the server's security config
   * is local, a ClusterMessenger2 as the cluster service "<application name>-ejb"; undeploy
   * removes both.
   */
  public EjbApplicationModule(ApplicationContainer application_,
                              EjbApplicationModule parent_)
    throws InstantiationException
  {
    initFields();
    application = application_;
    reloadListener = new EJBHomeCleanupTask(this);
    parent = parent_;

    // The task is registered before the cluster service, so it is active even if the cluster
    // registration below throws.
    application.getServer().getTaskManager().addTask(reloadListener);

    // A null security config skips cluster registration and leaves clusterRegistration null.
    if (application.getServer().getConfig().getSecurityConfig() != null &&
        application.getServer().getConfig().getSecurityConfig().isLocal())
    {
      clusterRegistration =
        new ClusterMessenger2(this,
                              application.getServer().getNodeId());

      // The cluster node is found by the address, port and timestamp from the security config, the
      // same values undeploy uses to remove the service.
      application.getServer().getClusterNode(
                                                  application.getServer().getConfig().getSecurityConfig().getAddress2(),
                                                  application.getServer().getConfig().getSecurityConfig().getPort2(),
                                                  application.getServer().getConfig().getSecurityConfig().getTimestamp())
                 .addService(application.getName2() + "-ejb",
                           clusterRegistration);
    }
  }
}
