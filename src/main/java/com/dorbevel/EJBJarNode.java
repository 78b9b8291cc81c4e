/*
 * Represents one EJB archive in the tree, with its EJBPackage fetched from the deployment
 * provider. createChildList builds a fixed list of children in this order: beans, dependents,
 * relations, security roles, client jars, container transactions, method permissions and files.
 * Several of these children receive the tree listener and the read-only flag. The label falls back
 * from the package name to the last segment of the package context's namespace name, and then to
 * the constructor's name if the package cannot be obtained.
 */
package com.dorbevel;

import com.dorbevel.naming.ContextContainer;
import com.dorbevel.server.ejb.deployment.EJBPackage;

import java.util.ArrayList;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.swing.JOptionPane;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;

public class EJBJarNode extends ContainerTreeNode implements BeanItem
{
  // Instance Members -----------------------------------------------------------
  
  private TreeModelListener treeListener;
  
  protected EjbDeployment archiveProvider;
  
  protected EJBPackage ejbPackage;
  
  protected ContextDirectoryNode filesNode;
  
  protected BeansListNode beansNode;
  
  protected Context context;
  
  protected String name;
  
  private boolean readOnly;
  
  // Public Methods -------------------------------------------------------------
  
  public void addFilesContext(Context context)
  {
    // Replaces the container shown by the files node, so the node itself stays in the child list;
    // filesNode is only assigned in createChildList, which must have run first.
    filesNode.setContainer(new ContextContainer(context, "Files"));
  }
  
  public String toString()
  {
    try
    {
      String ejbPackageName = getEjbPackage().getName();
  
      // Example: with no package name and a namespace name "deploy/orders.jar", the label becomes
      // "orders.jar"; a name with no '/' gives lastIndexOf -1, so the whole string is kept.
      if (ejbPackageName==null || ejbPackageName.equals(""))  
      {
        try
        {
          ejbPackageName = getEjbPackage().getContext().getNameInNamespace();
          
          ejbPackageName = 
            ejbPackageName.substring(ejbPackageName.lastIndexOf('/')+1);
        }
        catch (NamingException ne)
        {
          // ignore, we leave the ejb-package name empty ...
        }
      }
      
      return ejbPackageName;
    }
    catch (InstantiationException e)
    {
      // Reached only when the package itself cannot be fetched.
      return name;
    }
  }

  protected void createChildList()
  {
    try
    {
      children = new ArrayList();
      // Always fetches from the provider again, replacing any package that getEjbPackage cached,
      // unlike the lazy getter.
      ejbPackage = archiveProvider.getEjbPackage();
      
      context = ejbPackage.getContext();
      beansNode = new BeansListNode(treeListener, this, ejbPackage, readOnly);
      
      // Kept in a field so addFilesContext can later swap the files node's container.
      filesNode = new ContextDirectoryNode(treeListener,
        this, new ContextContainer(context, "Files"), null);
      
      children.add(beansNode);
      
      children.add(new DependentsNode(treeListener, this, ejbPackage));
      children.add(new RelationsNode(treeListener, this, ejbPackage));
      children.add(new SecurityRolesNode(treeListener, this, ejbPackage, readOnly));

      children.add(new ClientJarsNode(this, ejbPackage));
    
      children.add(new ContainerTransactionsNode(treeListener, this, ejbPackage));
      children.add(new MethodPermissionsNode(treeListener, this, ejbPackage));
      
      children.add(filesNode);
    }
    catch (InstantiationException e)
    {
      // On failure the list keeps only the children added before the exception; it is empty if
      // fetching the package failed.
      JOptionPane.showMessageDialog(null, e.getMessage(),
        "Error initializing archive", JOptionPane.ERROR_MESSAGE);  
    }
  }
  
  public boolean isLoaded()
  {
    // True once the package has been fetched, either by createChildList or by getEjbPackage.
    return ejbPackage != null;
  }

  public EJBPackage getEjbPackage()
  throws InstantiationException
  {
    if (ejbPackage==null)
    {
      ejbPackage = archiveProvider.getEjbPackage();
    }
    
    return ejbPackage;
  }

  public String getNodeType()
  {
    return "ejbJar";
  }
  
  public boolean isReadOnly()
  {
    return readOnly;
  }
  
  // Inititializer --------------------------------------------------------------
  
  public EJBJarNode(TreeModelListener pTreeListener, TreeNode pParent,
    EjbDeployment pArchiveProvider,
    String pName,
    boolean pReadOnly)
  {
    super(pParent);
    children = null;
    name     = pName;
    treeListener = pTreeListener;
    archiveProvider = pArchiveProvider;
    readOnly = pReadOnly;
  }
}
