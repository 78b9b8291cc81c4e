/*
 * Builds and keeps the tree view of an enterprise archive. The constructor passes each module
 * entry the archive lists to loadModule, which adds a typed child node, and then appends a
 * security roles node and a files node. For each module, its subcontext is looked up in the
 * archive's context and its descriptor is loaded. Any data saved for that module path in the
 * previous deployment state is then loaded over it. All modules share one archive class loader and
 * one EJB package registry, and the registry is filled and resolved only when a previous state
 * exists. Modules added later arrive as property changes, which also refresh the tree listener.
 */
package com.dorbevel.client.earassembler;

import com.dorbevel.ApplicationClientNode;
import com.dorbevel.ArchiveClassLoader;
import com.dorbevel.BeanItem;
import com.dorbevel.ClientModule;
import com.dorbevel.ConnectorArchiveNode;
import com.dorbevel.ConnectorModule;
import com.dorbevel.ContainerTreeNode;
import com.dorbevel.ContextDirectoryNode;
import com.dorbevel.ContextUtils;
import com.dorbevel.EJBJarNode;
import com.dorbevel.EJBPackageRegistry;
import com.dorbevel.ApplicationDeployer;
import com.dorbevel.EjbDeployment;
import com.dorbevel.EjbModule;
import com.dorbevel.ModuleEntry;
import com.dorbevel.SecurityRolesNode;
import com.dorbevel.WebAppTreeNode;
import com.dorbevel.WebModule2;
import com.dorbevel.client.ejbmaker.EJBMaker;
import com.dorbevel.naming.ContextContainer;
import com.dorbevel.server.ServerComponent;
import com.dorbevel.server.connector.deployment.ConnectorArchive;
import com.dorbevel.server.deployment.ApplicationClientArchive;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.swing.JOptionPane;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.xml.sax.SAXException;

/**
 * Tree node for an enterprise archive, with one child node per module
 * plus the security roles and files nodes.
 */
public class EARTreeNode
       extends      ContainerTreeNode
       implements   PropertyChangeListener,
                    BeanItem
{
// ------------------------------------------------------------------------
// Members
// ------------------------------------------------------------------------

  private EnterpriseArchive      archive;
  /**
   * Receives structure-change events from propertyChange and is passed to every child node; when
   * it is null, no event is sent.
   */
  private TreeModelListener      listener;

  /**
   * One loader handed to every EJB deployment; connector subcontexts are added to it as connector
   * modules load.
   */
  private   ArchiveClassLoader      loaderContext;

  /**
   * Null when there is no earlier deployment. When set, each module's saved data is loaded by
   * path, and child nodes are told a previous state exists.
   */
  private ApplicationDeployer    previousState;

  /**
   * Kept so bindFilesContext can replace its container after construction; it is the last child
   * the constructor adds.
   */
  private ContextDirectoryNode filesNode;

  /**
   * Collects the EJB packages loaded while a previous state exists, so that resolveDescriptors can
   * run over all of them once the constructor has loaded every module.
   */
  private EJBPackageRegistry sharedClassPath;

// ------------------------------------------------------------------------
// Methods
// ------------------------------------------------------------------------

  public String toString ()
  {
    // The tree shows this node by the archive's name.
    return archive.getName ();
  }

  public EnterpriseArchive getArchive ()
  {
    return archive;
  }

  public void bindFilesContext(Context context)
  {
    // Uses the same Files label as the constructor; it relies on filesNode, which is only set at
    // the end of construction.
    filesNode.setContainer(new ContextContainer(context, "Files"));
  }

  public void propertyChange (PropertyChangeEvent event)
  {
    // Only events whose new value is a module entry add a child. Every event still refreshes the
    // listener below, including one whose module failed to load.
    if (event.getNewValue () instanceof ModuleEntry)
    try
    {
      loadModule ((ModuleEntry) event.getNewValue ());
    }
    catch (InstantiationException e)
    {
      // A failed module adds no child and is reported in a dialog with no parent component,
      // instead of being thrown out of the event.
      JOptionPane.showMessageDialog(null, e.getMessage(), "Error loading archive", JOptionPane.ERROR_MESSAGE);
    }

    try
    {
      // A null path in the event marks the whole tree as changed. Failures from the listener are
      // logged, not passed back to the event source.
      if (listener != null)
        listener.treeStructureChanged (new TreeModelEvent (this, (TreePath) null));
    }
    catch (Throwable t)
    {
      EJBMaker.logError (t);
    }
  }

  /**
   * Picks the branch by runtime type: EJB, then web, then application-client, then connector; an
   * entry of any other type adds nothing and raises no error. Each failure is rethrown as
   * InstantiationException naming the module kind and path. For example, a naming failure for
   * orders.jar gives "Error loading ejb-jar orders.jar: " plus the cause's message, and parse
   * failures say "Error parsing" instead. A failed module adds no child.
   */
  public void loadModule (ModuleEntry module)
    throws InstantiationException
  {
    if (module instanceof EjbModule)
    {
      final EjbModule ejb = (EjbModule)module;

      try
      {
        // The deployment receives the module's subcontext, this class's loader, an empty list and
        // the shared archive loader.
        final EjbDeployment deployment =
          new EjbDeployment (null,
                             null,
                             ContextUtils.lookupSubcontext(archive.getContext(), ejb.getPath(), false),
                             ejb,
                             getClass ().getClassLoader (),
                             new ArrayList(),
                             true,
                             loaderContext);

        if (previousState != null)
        {
          // Saved data is found by the module path; a module with none keeps what was read from
          // the archive.
          final byte[]  bytes = previousState.getPreviousData (ejb.getPath ());

          if (bytes != null)
            deployment.getEjbPackage ().loadBytes (bytes, 0, bytes.length, true);

          // Registered even when no saved bytes exist, so that the constructor's
          // resolveDescriptors covers every EJB package.
          sharedClassPath.addPackage (deployment.getEjbPackage ());
        }

        // The boolean tells the node whether a previous deployment state exists.
        children.add (new EJBJarNode (listener, this, deployment, ejb.getPath(), previousState != null));
      }
      catch (NamingException e)
      {
        throw new InstantiationException ("Error loading ejb-jar " + ejb.getPath() + ": " + e.getMessage());
      }
      catch (IOException e)
      {
        throw new InstantiationException ("Error loading ejb-jar " + ejb.getPath() + ": " + e.getMessage());
      }
      catch (SAXException e)
      {
        throw new InstantiationException ("Error parsing ejb-jar " + ejb.getPath() + ": " + e.getMessage());
      }
    }
    else if (module instanceof WebModule2)
    {
      final WebModule2 web = (WebModule2)module;

      // Built from the archive and the module id; its context and configuration are filled in
      // below.
      final HttpApplicationDescriptor deployment =
        new HttpApplicationDescriptor (archive, web.getId(), null, null, false);

      try
      {
        // The context is set before loadConfig, the same order the client and connector branches
        // use.
        deployment.setContext(ContextUtils.lookupSubcontext(archive.getContext(), web.getPath(), false));
        deployment.loadConfig();

        // Without a persistence URL path, the display name falls back to the module id; client and
        // connector modules without a display name use their path.
        if (deployment.getPersistenceURLPath() == null)
          deployment.setPath (web.getId ());
        // Named by the module id, as the server names it, so its deployment settings reach it.
        if (deployment.describeBase() == null)
          deployment.setName (web.getId ());

        // Saved bytes for the module path are loaded after the path and name defaults above have
        // been applied.
        if (previousState != null)
        {
          final byte[]  bytes = previousState.getPreviousData (web.getPath ());

          if (bytes != null)
            deployment.loadBytes (bytes, 0, bytes.length, true);
        }
      }
      catch (NamingException e)
      {
        throw new InstantiationException ("Error loading web-app " + web.getPath() + ": " + e.getMessage());
      }
      catch (IOException e)
      {
        throw new InstantiationException ("Error loading web-app " + web.getPath() + ": " + e.getMessage());
      }
      catch (SAXException e)
      {
        throw new InstantiationException ("Error parsing web-app " + web.getPath() + ": " + e.getMessage());
      }

      // Sits outside the try, so it is reached only when every step above succeeded.
      children.add (new WebAppTreeNode (listener, this, deployment, previousState != null));
    }
    else if (module instanceof ClientModule)
    {
      final ClientModule client = (ClientModule)module;

      try
      {
        // A single lookup serves both the archive constructor and setContext below.
        final Context context = ContextUtils.lookupSubcontext(archive.getContext(), client.getPath(), false);

        final ApplicationClientArchive deployment =
          new ApplicationClientArchive (client.getPath(), context, getClass ().getClassLoader ());

        deployment.setContext(context);
        deployment.loadConfig();

        // An archive without a deployment name takes its module path as its path.
        if (deployment.getDeploymentName() == null)
          deployment.setPath (client.getPath ());

          if (previousState != null)
          {
            final byte[]  bytes = previousState.getPreviousData (client.getPath ());

            if (bytes != null)
              deployment.loadBytes (bytes, 0, bytes.length, true);
          }

        // Unlike the EJB and web nodes, this node also receives the subcontext and the module
        // entry.
        children.add (new ApplicationClientNode (listener, this, deployment, context, client, previousState != null));
      }
      catch (NamingException e)
      {
        throw new InstantiationException ("Error loading application-client " + client.getPath() + ": " + e.getMessage());
      }
      catch (IOException e)
      {
        throw new InstantiationException ("Error loading application-client " + client.getPath() + ": " + e.getMessage());
      }
      catch (SAXException e)
      {
        throw new InstantiationException ("Error parsing application-client " + client.getPath() + ": " + e.getMessage());
      }
    }
    else if (module instanceof ConnectorModule)
    {
      final ConnectorModule connector = (ConnectorModule)module;

      try
      {
        final Context context = ContextUtils.lookupSubcontext(archive.getContext(), connector.getPath(), false);

        final ConnectorArchive deployment =
         new ConnectorArchive (archive, null);

        deployment.setContext(context);
        deployment.loadConfig();
        // The class loader is set after loadConfig here, whereas the client branch passes it to
        // the constructor.
        deployment.setClassLoader(getClass ().getClassLoader());

        // Adds this connector's subcontext to the loader shared by the EJB deployments. The
        // constructor loads EJB modules first, so those deployments already hold this loader when
        // connectors are added.
        loaderContext.addContext(context, null, null);

        if (deployment.getDeploymentName() == null)
          deployment.setPath (connector.getPath ());

          if (previousState != null)
          {
            final byte[]  bytes = previousState.getPreviousData (connector.getPath ());

            if (bytes != null)
              deployment.loadBytes (bytes, 0, bytes.length, true);
          }

        // Unlike the other module nodes, this one is not told whether a previous state exists.
        children.add (new ConnectorArchiveNode (listener, this, deployment, context));
      }
      catch (NamingException e)
      {
        throw new InstantiationException ("Error loading connector-archive " + connector.getPath() + ": " + e.getMessage());
      }
      catch (IOException e)
      {
        throw new InstantiationException ("Error loading connector-archive " + connector.getPath() + ": " + e.getMessage());
      }
      catch (SAXException e)
      {
        throw new InstantiationException ("Error parsing connector-archive " + connector.getPath() + ": " + e.getMessage());
      }
    }
  }

  /**
   * Calls saveConfig(false) on the component of every EJB, web and
   * application-client module and flushes its context.
   */
  public void undeployAll ()
    throws IOException
  {
    // Only EJB, web and application-client children yield a component; connector, security roles
    // and files nodes are passed over.
    Iterator each = children.iterator ();

    while (each.hasNext ())
    {
      ServerComponent sc = null;
      final Object child = each.next ();

      if (child instanceof EJBJarNode)
      try
      {
        // If the EJB package cannot be obtained, sc stays null and the child is skipped without
        // error.
        sc = ((EJBJarNode) child).getEjbPackage ();
      }
      catch (InstantiationException e)
      {
        /* don't care */
      }
      else if (child instanceof WebAppTreeNode)
        sc = ((WebAppTreeNode) child).getDescriptor ();
      else if (child instanceof ApplicationClientNode)
        sc = ((ApplicationClientNode) child).getArchive ();

      if (sc != null)
      {
        // An IOException from saving or flushing ends the loop and leaves later children
        // untouched.
        sc.saveConfig (false);
        ContextUtils.flushContext(sc.getContext());
      }
    }
  }

  public ApplicationDeployer getPreviousState ()
  {
    return previousState;
  }

  public String getDeploymentType()
  {
    return "application";
  }

  private final void resetChildren()
  {
    // Only replaces the registry. It must run before any loadModule call, because loading an EJB
    // module with a previous state adds its package here.
    sharedClassPath = new EJBPackageRegistry ();
  }

// ------------------------------------------------------------------------
// Constructors
// ------------------------------------------------------------------------

  public EARTreeNode (TreeModelListener l, TreeNode p, EnterpriseArchive c, ApplicationDeployer pState)
    throws InstantiationException
  {
    super (p);

    resetChildren();

    archive = c;
    listener = l;
    previousState = pState;

    // From here on, module entries added to the archive reach propertyChange.
    archive.addChangeListener (this);

    // Created before any module loads, since EJB deployments receive it and connector modules add
    // their contexts to it.
    loaderContext =
    new ArchiveClassLoader(getClass().getClassLoader(),
                           null,
                           null,
                           null);

    // Modules load in the order EJB, libraries, web, resources, which is also their order in the
    // tree; a null list is skipped.
    final List ejbModules = archive.getEjbModules();

    if (ejbModules != null)
    {
      Iterator each = ejbModules.iterator ();

      while (each.hasNext ())
        loadModule ((ModuleEntry) each.next ());
    }

    // Library entries go through loadModule like the others and add a child only if they are one
    // of its four module types.
    final List libraryModules = archive.getLibraries();

    if (libraryModules != null)
    {
      Iterator each = libraryModules.iterator ();

      while (each.hasNext ())
        loadModule ((ModuleEntry) each.next ());
    }

    final List webModules = archive.getWebModules();

    if (webModules != null)
    {
      Iterator each = webModules.iterator ();

      while (each.hasNext ())
        loadModule ((ModuleEntry) each.next ());
    }

    final List resourceModules = archive.getResources();

    if (resourceModules != null)
    {
      Iterator each = resourceModules.iterator ();

      while (each.hasNext ())
        loadModule ((ModuleEntry) each.next ());
    }

    // The security roles and files nodes always come after the module nodes.
    children.add (new SecurityRolesNode (l, this, archive, pState != null));

    filesNode = new ContextDirectoryNode(listener, this, new ContextContainer(archive.getContext(), "Files"), null);

    children.add(filesNode);

// Runs once, after every module's EJB package has been registered; modules added later through
// propertyChange are not resolved here.
if (previousState != null)
{
  sharedClassPath.resolveDescriptors();
}
  }

  public String getNodeType()
  {
    return "application";
  }
}
