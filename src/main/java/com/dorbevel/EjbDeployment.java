/*
 * Manages one EJB module's deployment: it lazily loads and caches the bean package from the
 * module's naming context, builds a class loader over a deployment cache, and creates and caches
 * bean homes by name. bindEjbs walks the package's beans, binding deferred home links into the
 * application naming context and, where configured, into the ORB and custom JNDI contexts, and
 * starts one message-driven container per bean; unbindEjbs saves stateful sessions, unbinds homes
 * and shuts the containers down. Security role names are resolved through the package into cached
 * RuntimeSecurityRole objects. The homes map is the lock for binding, unbinding and home creation,
 * while package loading and clearLoader lock the instance.
 */
package com.dorbevel;

import com.dorbevel.naming.archive.MemoryArchiveContext;
import com.dorbevel.net.AddressContainer;
import com.dorbevel.security.User;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.RuntimeSecurityRole;
import com.dorbevel.server.ServerComponent;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.deployment.SecurityRole;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.LocalEntityEJBHome;
import com.dorbevel.server.ejb.LocalStatefulSessionEJBHome;
import com.dorbevel.server.ejb.LocalStatelessSessionEJBHome;
import com.dorbevel.server.ejb.StatefulSessionEJBHome;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;
import com.dorbevel.server.ejb.deployment.InvalidEJBAssemblyException;
import com.dorbevel.server.ejb.deployment.MessageDrivenBeanDescriptor;
import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;
import com.dorbevel.server.rmi.OrionRemoteException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBHome;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.xml.sax.SAXException;

public class EjbDeployment
{
  private EnterpriseArchive archive;
  private EjbApplicationModule application;
  private EJBPackage ejbPackage;
  /**
   * Keyed by Arrays.asList of the requested role names, so two arrays with equal contents in the
   * same order share one entry.
   */
  private Map roleCache;
  protected RuntimeSecurityRole defaultRole;
  /**
   * Role name to runtime role; left null when initSecurityRoles finds no entries, in which case
   * isCallerInRole2 rejects every role.
   */
  protected Map securityRoles;
  protected List friends;
  private ClassLoader classLoader;
  private ArchiveClassLoader ejbClassLoaderFactory;
  /**
   * Makes sure the module context is added to the loader factory only once.
   */
  private boolean contextsBound;
  /**
   * Result of getClassLoader, kept until clearClassLoader drops it.
   */
  private ClassLoader loaderCache;
  private Context context;
  /**
   * Set only by loadEjbPackage when the archive keeps a separate deployment context; it also
   * selects the cache entry name.
   */
  private Context deployDirContext;
  private Context deployCache;
  /**
   * Bean name to created home; besides caching homes it serves as the monitor for binding,
   * unbinding and home creation.
   */
  private Map homes;
  protected EjbModule ejbModule;
  /**
   * When true, errors while loading the package descriptors propagate; otherwise they are printed
   * as warnings.
   */
  private boolean strict;
  /**
   * Created on the first message-driven bean seen by bindEjbs and keyed by bean name.
   */
  private Map mdbContainers;
  
  public EjbModule getEjbModule() {
    return ejbModule;
  }

  
  /**
   * Needs a module context; on the first call it adds that context to the factory, and later calls
   * return the factory unchanged.
   */
  public ClassLoader getLoaderFactory() {
    if(context==null)
      throw new InternalError("Context was null");
  if(!contextsBound) { 
      ejbClassLoaderFactory.addContext(context,context,null);
      contextsBound=true;
    }
    return ejbClassLoaderFactory;
  }

  
  public void clearClassLoader() {
    loaderCache=null;
  }

  
  /**
   * The cache entry gets a different name when the module context itself is the deployment
   * directory context.
   */
  private final String getCacheName() {
    return context==deployDirContext?"orion-deployment.cache":"deployment.cache";
  }


  
  /**
   * In memory deployment the cache is a plain MapContext. Otherwise the cache bytes are read from
   * the deployment context: a missing entry is bound as an empty array, an entry that is not a
   * byte array is rebound as one, and the bytes are wrapped in a MemoryArchiveContext. Naming and
   * IO errors become InstantiationException, and the result is cached for later calls.
   */
  public Context getDeployCache() throws InstantiationException {
    if(deployCache==null) {
      if(ServerComponent.memoryDeployment)
        deployCache=new MapContext();
      else {
        Context conx=getDeployContext();
        try {
          byte[] data;
          try {
            data=(byte[])conx.lookup(getCacheName());
          }
          catch(NameNotFoundException e) {
            data=new byte[0];
            if(!ServerComponent.memoryDeployment)
              conx.bind(getCacheName(),data);
          }
          catch(ClassCastException e) {
            data=new byte[0];
            if(!ServerComponent.memoryDeployment)
              conx.rebind(getCacheName(),data);
          }
          deployCache=new MemoryArchiveContext(conx,getCacheName(),data,0,data.length,false);
          return deployCache;
        }
        catch(NamingException e) {
          throw new InstantiationException("Unable to read deployment directory: "+e.getMessage());
        }
        catch(IOException e) {
          throw new InstantiationException("Unable to read deployment directory: "+e.getMessage());
        }
      }
    }
    return deployCache;
  }

  
  /**
   * Builds the loader once, with the system class loader as parent, the deployment cache as its
   * only context, the module's loader factory as its only factory and the application's protection
   * domain. Calling it therefore also sets up the factory and cache.
   */
  public ClassLoader getClassLoader() throws InstantiationException {
    if(loaderCache==null) {
      List factories=new ArrayList();
      
      factories.add(getLoaderFactory());
      loaderCache=new ArchiveClassLoader(ClassLoader.getSystemClassLoader(),
                                         new Context[] { getDeployCache() },
                                         factories,
                                         application.getApplication().createProtectionDomain(null)
                                         );
    }
    return loaderCache;
  }
  
  /**
   * For each exposable bean that has a home name, a deferred home link is rebound at the bean's
   * location, so binding twice replaces rather than fails; exposable beans without a home name are
   * skipped. Beans reachable over IIOP get a real home created at once and registered with the
   * ORB. Message-driven beans each get one container, and a bean name already present keeps its
   * existing container.
   */
  public void bindEjbs(EjbApplicationModule app) throws InstantiationException {
    synchronized(homes) {
      FlatNamingContext nameContext=app.getApplication().getNamingContext();
      EJBPackage pkg=getEjbPackage();
      Iterator beans=pkg.getBeans().iterator();
      while(beans.hasNext()) {
        BeanDescriptor bean=(BeanDescriptor)beans.next();
        if(bean instanceof ExposableBeanDescriptor) {
          ExposableBeanDescriptor exposable=(ExposableBeanDescriptor)bean;
          if(exposable.getHomeName()!=null) {
            try {
              DeferredHomeBinding lnk=new DeferredHomeBinding(app,this,exposable.getName(),exposable.getLocation(),null,null,false);
              if(application.getApplication().getServer().getVerbosity()>=7)
                System.out.println("Binding EJB "+exposable.getDeploymentName()+" to "+exposable.getLocation()+"...");
              nameContext.rebindName(exposable.getLocation(),lnk,7);
              // The home is created eagerly only here, because the ORB registration needs a live
              // EJBHome rather than the deferred link.
              if(exposable.isIiopAccessable()) {
                CorbaNamingContainer netx=app.getApplication().getServer().getCorbaNamingContainer();
                javax.ejb.EJBHome theHome=(javax.ejb.EJBHome)lnk.createHome();
                try {
                  netx.bindEjb(app.getApplication(),exposable.getLocation(),theHome,exposable,
                               CorbaNamingContainer.getRepositoryIds(exposable.getHome(),false),
                               CorbaNamingContainer.getRepositoryIds(exposable.getRemote(),false)
                               );
                }
                catch(java.rmi.RemoteException e) {
                  throw new InstantiationException("Error binding EJBHome to ORB: "+e.getMessage());
                }
              }
              if(!exposable.getContextBindings().isEmpty()) {
                Iterator ctxBindings=exposable.getContextBindings().iterator();
                while(ctxBindings.hasNext()) {
                  try {
                    Map iter=(Map)ctxBindings.next();
                    // The copy keeps the removal of "<object-name>" from changing the descriptor's
                    // map and gives InitialContext the Hashtable it takes as environment; without
                    // that key the bean's own location is used as the name.
                    Hashtable ht=new Hashtable(iter);
                    String objName=(String)ht.remove("<object-name>");
                    InitialContext ictx=new InitialContext(ht);
                    ictx.rebind(objName==null?exposable.getLocation():objName,
                                lnk.resolve());
                  }
                  catch(NamingException ne) {
                    throw new InstantiationException("Error binding EJBHome to custom <context-binding>: "+ne);
                  }
                }
              }
              
              // Only beans whose bindings all succeeded are recorded on the module.
              app.beanDescriptors.add(bean);
            }
            catch(NameAlreadyBoundException e) {
              throw new InstantiationException("Illegal/occupied name for "+bean.getName()+": "+e.getMessage());
            }
            catch(NamingException e) {
              throw new InstantiationException("Error binding home for "+bean.getName()+" to context: "+e.getMessage());
            }
          }
        }
        else if(bean instanceof MessageDrivenBeanDescriptor) {
          if(mdbContainers==null)
            mdbContainers=new HashMap();
          if(!mdbContainers.containsKey(bean.getName())) {
            mdbContainers.put(bean.getName(),new MessageDrivenBeanContainer(application,(MessageDrivenBeanDescriptor)bean));
          }
        }
      }
    }
  }
  
  /**
   * Stateful homes persist their sessions to their configured file before being unbound; a save
   * failure is only logged, so unbinding continues. Naming errors while unbinding are ignored. The
   * homes map itself is kept, while every message-driven container is shut down and removed,
   * leaving that map empty.
   */
  public void unbindEjbs(EjbApplicationModule app) {
    synchronized(homes) {
      Context nameContext=app.getApplication().getNamingContext();
      // This local shadows the field, hence this.homes.
      Iterator homes=this.homes.values().iterator();
      while(homes.hasNext()) {
        AbstractEJBHome home=(AbstractEJBHome)homes.next();
        if(home instanceof StatefulSessionEJBHome) {
          try {   
            app.saveStatefulBeans(((StatefulSessionEJBHome)home).configName,(StatefulSessionEJBHome)home);
          }
          catch(IOException e) {
            app.getApplication().log("Error persisting sessions",e);
          }
        }
        try {
          if(home.bindingPath!=null)
            nameContext.unbind(home.bindingPath);
        }
        catch(NamingException e) {
        }
      }
      if(mdbContainers!=null) {
        Iterator i=mdbContainers.entrySet().iterator();
        while(i.hasNext()) {
          ((MessageDrivenBeanContainer)((Map.Entry)i.next()).getValue()).shutdown();
          i.remove();
        }
      }
    }
  }
  
  /**
   * Live view of the home cache, so homes created later show up in it.
   */
  public Collection getHomes() {
    return homes.values();
  }

  
  /**
   * An unknown role, or any role when none were set up, is an IllegalArgumentException; a call
   * with no current user returns false, and a call made as the context setup user is an
   * IllegalStateException before the role is checked.
   */
  public boolean isCallerInRole2(String role,AddressContainer remoteInfo) {
    RuntimeSecurityRole theRole=securityRoles==null?null:(RuntimeSecurityRole)securityRoles.get(role);
    if(theRole==null)
      throw new IllegalArgumentException("No such role: "+role);
    User u=ThreadState.getCurrentState().getUser();
    if(u==null)
      return false;
    if(u==ApplicationServer.contextSetupUser)
      throw new IllegalStateException("Not allowed to call isCallerInRole(...) from within setEntityContext/setSessionContext methods, see the EJB 2.0 specification chapter 10.5.4");
    return theRole.impliesUser(u,remoteInfo);
  }
  
  /**
   * Each entry of the package list is cast to SecurityRole, and a role of the same name defined by
   * the archive takes its place. Every role is wrapped alone in a one-element set to obtain its
   * runtime role, stored by name, so a repeated name keeps the last one. An empty list leaves
   * securityRoles null.
   */
  public void initSecurityRoles(EjbApplicationModule app) throws InstantiationException,IOException {
    List x=getEjbPackage().getLifecycleListeners();
    if(x.isEmpty()) {
      securityRoles=null;
      return;
    }
    securityRoles=new HashMap();
    for(int w=0;w<x.size();w++) {
      SecurityRole y=(SecurityRole)x.get(w);
      if(archive!=null&&archive.findSecurityRole(y.getName())!=null)
        y=archive.findSecurityRole(y.getName());
      Set one=new HashSet();
      one.add(y);
      RuntimeSecurityRole rt=app.getSecurityRole(one);
      securityRoles.put(y.getName(),rt);
    }
  }

  
  /**
   * Flushes the loader's caches and drops the package so the next getEjbPackage reloads it; the
   * loader itself is kept.
   */
  public synchronized void clearLoader() {
    if(loaderCache instanceof ArchiveClassLoader)
      ((ArchiveClassLoader)loaderCache).flushCaches();
    ejbPackage=null;
  }
  
  /**
   * Forces getRuntimeRole to rebuild both the default role and the per-list roles.
   */
  public void clearSecurityCache() {
    defaultRole=null;
    roleCache=null;
  }
  
  public EjbApplicationModule getApplication() {
    return application;
  }
  
  /**
   * A request for exactly "<<default>>" returns one runtime role built from the package's default
   * security role. Any other list is looked up by its contents: for example ["admin","user"] asked
   * twice yields the same object, while ["user","admin"] builds a separate entry. Each name must
   * resolve in the package, otherwise an OrionRemoteException names it, and package loading errors
   * are rethrown as OrionRemoteException.
   */
  public RuntimeSecurityRole getRuntimeRole(String[] roles) throws RemoteException {
    if(roles.length==1&&roles[0].equals("<<default>>")) {
      if(defaultRole==null) {
        Set realRoles=new HashSet();
        try {
          realRoles.add(getEjbPackage().getDefaultSecurityRole());
        }
        catch(InstantiationException e) {
          throw new OrionRemoteException(e.getMessage());
        }
        defaultRole=new RuntimeSecurityRole(application.getApplication().getUserManager(),realRoles);
      }
      return defaultRole;
    }
    else {
      if(roleCache==null)
        roleCache=new HashMap();
      RuntimeSecurityRole role=(RuntimeSecurityRole)roleCache.get(Arrays.asList(roles));
      if(role!=null)
        return role;
      Set realRoles=new HashSet();
      for(int i=0;i<roles.length;i++) {
        try {
          SecurityRole r=getEjbPackage().findSecurityRole(roles[i]);
          if(r==null)
            throw new OrionRemoteException("No such role: "+roles[i]);
          realRoles.add(r);
        }
        catch(InstantiationException e) {
          throw new OrionRemoteException(e.getMessage());
        }
      }
      role=new RuntimeSecurityRole(application.getApplication().getUserManager(),realRoles);
      roleCache.put(Arrays.asList(roles),role);
      return role;
    }
  }
  
  public Context getContext() {
    return context;
  }
  
  /**
   * Before the package has been loaded no deployment directory context is set, so this may trigger
   * loading and then use the package's own context.
   */
  public Context getDeployContext() throws InstantiationException {
    if(deployDirContext!=null)
      return deployDirContext;
    else
      return getEjbPackage().getDeployContext();
  }
  
  /**
   * When the module context has no META-INF/ejb-jar.xml, an empty package is created without
   * reading any descriptor, replaces any cached package, and is named after the last segment of
   * the module path, so "apps/beans.jar" becomes "beans.jar". With a descriptor, or without a
   * module context, the normal loading path is used.
   */
  public EJBPackage getOrCreateEjbPackage() throws InstantiationException {
    if(context!=null) {
      try {
        context.lookup("META-INF/ejb-jar.xml");
        return getEjbPackage();
      }
      catch(NameNotFoundException e) {
        EJBPackage pkg=(ejbPackage=new EJBPackage(application,context,null,classLoader,this,ejbModule==null?false:ejbModule.isRemote()));
        if(ejbModule!=null) {
          String fileName=ejbModule.getPath();
          if(fileName.indexOf(File.separatorChar)>=0)
            fileName=fileName.substring(fileName.lastIndexOf(File.separatorChar)+1);
          if(fileName.indexOf('/')>=0)
            fileName=fileName.substring(fileName.lastIndexOf('/')+1);
          pkg.setName(fileName);
        }
        return pkg;
      }
      catch(NamingException e) {
        throw new InstantiationException("IO error: "+e.getMessage());
      }
    }
    return getEjbPackage();
  }

  
  public EJBPackage getEjbPackage() throws InstantiationException {
    return loadEjbPackage(true);
  }
  
  /**
   * Builds the package once and requires a class loader. The module name, optional deployment
   * directory and descriptors are applied first, then beans are installed; deployment settings are
   * loaded and beans finalized only when doValidate is set. Whatever the first call decides is
   * cached, so later calls return that package whatever doValidate they pass.
   */
  public synchronized EJBPackage loadEjbPackage(boolean doValidate) throws InstantiationException {
    if(ejbPackage==null) {
      if(classLoader==null)
        throw new InternalError("Loader was null");
      EJBPackage pack=new EJBPackage(application,context,null,classLoader,this,ejbModule==null?false:ejbModule.isRemote());
      
      if(ejbModule!=null)
        pack.setName(ejbModule.getPath());
      
      // The module must be set on this path. The directory name is the module path without a
      // trailing separator and up to its last separator: "lib/my-ejb.jar/" becomes "my-ejb.jar".
      // Any failed lookup leads to creating the subcontext, and an existing entry that is not a
      // context is rejected.
      if(archive!=null&&archive.hasSeparateDeploymentContext()) {
        String deployDirName=ejbModule.getPath();
        if(deployDirName.endsWith("/")||deployDirName.endsWith(File.separator))
          deployDirName=deployDirName.substring(0,deployDirName.length()-1);
        if(deployDirName.indexOf('/')>0)
          deployDirName=deployDirName.substring(deployDirName.lastIndexOf('/')+1);
        if(deployDirName.indexOf(File.separatorChar)>0)
          deployDirName=deployDirName.substring(deployDirName.lastIndexOf(File.separatorChar)+1);
        
        try {
          deployDirContext=(Context)archive.getDeployContext().lookup(deployDirName);
        }
        catch(NamingException e) {
          try {
            deployDirContext=archive.getDeployContext().createSubcontext(deployDirName);
          }
          catch(NamingException f) {
            // Directory errors are thrown outside the strict check below, so they propagate even
            // when not strict.
            throw new InstantiationException("Error creating deployment directory: "+f.getMessage())
              ;
          }
        }
        catch(ClassCastException e) {
          throw new InstantiationException("Error creating deployment directory, "+deployDirName+" was not a directory");
        }
      }
      
      if(deployDirContext!=null)
        pack.setDeploymentContext(deployDirContext);
      
      try {
        // An alternative descriptor named by the module is read as bytes from the archive context
        // instead of the module's own configuration.
        if(ejbModule!=null&&ejbModule.getAltDd()!=null) {
          try {
            byte[] data=(byte[])archive.getContext().lookup(ejbModule.getAltDd());
            pack.loadBytes(data,0,data.length,false);
          }
          catch(SAXException e) {
            throw new InstantiationException("Error reading alternative descriptor '"+ejbModule.getAltDd()+"': "+e.getMessage());
          }
          catch(NamingException e) {
            throw new InstantiationException("Error reading alternative descriptor '"+ejbModule.getAltDd()+"': "+e.getMessage());
          }
          catch(IOException e) {
            throw new InstantiationException("Error reading alternative descriptor '"+ejbModule.getAltDd()+"': "+e.getMessage());
          }
        }
        else
          pack.loadConfig();
        
        pack.installBeans(application,null);
        if(doValidate) {
          pack.loadDeployment();
          pack.finalizeBeans();
        }
        
      }
      catch(InstantiationException e) {
        // When not strict, the package is still cached after the warning, with whatever steps
        // completed before the failure.
        if(strict)
          throw e;
        else
          System.err.println("WARNING: "+e.getMessage());
      }
      ejbPackage=pack;
    }
    
    return ejbPackage;
  }
  
  /**
   * A name that matches an exposable bean uses that bean's name and location; any other name still
   * yields a link, with no location, left for the link to resolve.
   */
  public DeferredHomeBinding createBean(EjbApplicationModule app,String name,boolean strict) throws InstantiationException {
    synchronized(homes) {
      EJBPackage pack=getEjbPackage();
      BeanDescriptor bean=pack.findBeanByName(name);
      if(bean!=null&&bean instanceof ExposableBeanDescriptor) {
        return new DeferredHomeBinding(app,this,bean.getName(),((ExposableBeanDescriptor)bean).getLocation(),null,app.getApplication().getNamingContext(),strict);
      }
      else
        return new DeferredHomeBinding(app,this,name,null,null,app.getApplication().getNamingContext(),strict);
    }
  }

  
  /**
   * Unless forceRemote is set, a local home is replaced by whatever its public no-argument
   * __getRemoteHome method returns. A home class without that method has no remote interface and
   * is reported as an invalid assembly; reflection access or invocation failures become
   * InternalError.
   */
  public EJBHome getHome(EjbApplicationModule app,String nameOrPath,boolean forceRemote,boolean isPath) throws InstantiationException {
    EJBHome theHome=isPath?
      getHomeByPath(app,nameOrPath)
      :getOrCreateHome(app,nameOrPath);
    
    if(!forceRemote&&
       (theHome instanceof LocalEntityEJBHome||
        theHome instanceof LocalStatefulSessionEJBHome||
        theHome instanceof LocalStatelessSessionEJBHome))
    {
      try {
        theHome=(EJBHome)theHome.getClass().getMethod("__getRemoteHome").invoke(theHome);
      }
      catch(NoSuchMethodException f) {
        throw new InvalidEJBAssemblyException("'"+nameOrPath+"' does not have a remote interface",null);
      }
      catch(IllegalAccessException f) {
        throw new InternalError("Unable to access remoe home creator");
      }
      catch(InvocationTargetException f) {
        throw new InternalError("Unable to access remoe home creator: "+f.getTargetException());
      }
    }
    return theHome;
  }
  
  /**
   * Resolves the location to a bean first, then goes through the name cache, so a home reached by
   * path and by name is the same object.
   */
  public AbstractEJBHome getHomeByPath(EjbApplicationModule app,String path) throws InstantiationException {
      BeanDescriptor bean=getEjbPackage().findBean(path);
      if(bean==null)
        throw new InstantiationException("No EJB found at location: '"+path+'\'');
      return getOrCreateHome(app,bean.getName());
  }
  
  /**
   * Returns the cached home when present. A bean that is not exposable fails the cast and is
   * reported as a message-driven bean without a home. New homes are created with this module's
   * class loader; stateful homes are given the persistence file that unbindEjbs later saves to,
   * and each home is added to the application's exposed homes once.
   */
  public AbstractEJBHome getOrCreateHome(EjbApplicationModule app,
                                         String name) throws InstantiationException
  {
    synchronized(homes) {
      AbstractEJBHome home=(AbstractEJBHome)homes.get(name);
      if(home!=null)
        return home;
      
      ExposableBeanDescriptor bean;
      try {
        bean=(ExposableBeanDescriptor)getEjbPackage().findBeanByName(name);
        if(bean==null)
          throw new InstantiationException("No such EJB: '"+name+'\'');
      }
      catch(ClassCastException e) {
        throw new InvalidEJBAssemblyException("MessageDrivenBeans do not have exposable homes",null);
      }
      
      home=bean.createHome(app,getClassLoader());
      if(home instanceof StatefulSessionEJBHome)
        ((StatefulSessionEJBHome)home).configName=((SessionBeanDescriptor)bean).getPersistenceFilename();
      homes.put(name,home);
      if(!getApplication().exposedHomes.contains(home))
        getApplication().exposedHomes.add(home);
      return home;
    }
  }
  
  public String toString() {
    return "EJB-deployment "+ejbPackage;
  }

  /**
   * Returns null before bindEjbs has seen a message-driven bean, and for any unknown bean name.
   */
  public MessageDrivenBeanContainer getMdbContainer(String bean) {
    if(mdbContainers==null)
      return null;
    return (MessageDrivenBeanContainer)mdbContainers.get(bean);
  }
  
  /**
   * Only clears idle beans; unlike unbindEjbs, it leaves the containers running and registered.
   */
  public void closeMdbContainers() {
    if(mdbContainers==null||mdbContainers.isEmpty())
      return;
    Iterator i=mdbContainers.values().iterator();
    while(i.hasNext()) {
      MessageDrivenBeanContainer c=(MessageDrivenBeanContainer)i.next();
      c.cleanupIdleBeans();
    }
  }
  
  /**
   * Called first in the constructor so the map exists before any method locks on it.
   */
  private final void initHomes() {
    homes=new HashMap();
  }
  
  /**
   * Only stores its arguments; the package, cache, class loader and homes are all built lazily on
   * first use.
   */
  public EjbDeployment(EnterpriseArchive arch,
                       EjbApplicationModule app,
                       Context conx,
                       EjbModule mod,
                       ClassLoader loader,
                       List canLoadEjbs,
                       boolean strict,
                       ArchiveClassLoader factory) {
    initHomes();
    if(friends!=null)
      throw new InternalError("Friends werent null");
    this.archive=arch;
    this.ejbClassLoaderFactory=factory;
    application=app;
    context=conx;
    ejbModule=mod;
    this.classLoader=loader;
    this.friends=canLoadEjbs;
    this.strict=strict;
  }
  
}
