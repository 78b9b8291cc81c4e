/*
 * Represents one deployed application as a node in a Swing tree and builds its children on demand.
 * The first call to getChildAt, getChildCount, createPopupMenu or getApplicationInteractor runs
 * loadChildren. That step fetches the application's naming context and interactor, then adds one
 * child node per EJB, web or client module, followed by resources, users and a "Context" directory
 * node. refresh drops this cached state, unsubscribes from the interactor and fires
 * treeStructureChanged, so the next tree query reloads everything. A "modules" property change
 * from the interactor calls refresh, and the popup menu sends restart, redeploy, uninstall,
 * archive export, reassembly and module-creation requests to the interactor.
 */
package com.dorbevel.gui.server;

import com.dorbevel.AppFrame;
import com.dorbevel.ApplicationDeployer;
import com.dorbevel.DialogErrorHandler;
import com.dorbevel.DocumentFrame;
import com.dorbevel.DetailTreePanel;
import com.dorbevel.EjbJarTreeNode;
import com.dorbevel.ExtensionFileFilter;
import com.dorbevel.HttpApplicationTreeNode;
import com.dorbevel.ApplicationClientTreeNode;
import com.dorbevel.NamingTreeNode;
import com.dorbevel.DirectoryNode;
import com.dorbevel.ResourcesTreeNode;
import com.dorbevel.UsersTreeNode;
import com.dorbevel.ServerConnection;
import com.dorbevel.Refreshable;
import com.dorbevel.PopupMenuProvider;
import com.dorbevel.TreeNodeAdapter;
import com.dorbevel.Typed;
import com.dorbevel.UiUtil;
import com.dorbevel.gui.RefreshAction;
import com.dorbevel.gui.server.client.ApplicationClientInteractor;
import com.dorbevel.gui.server.client.CreateApplicationClientAction;
import com.dorbevel.gui.server.ejb.CreateEJBPackageAction;
import com.dorbevel.gui.server.ejb.EJBPackageInteractor;
import com.dorbevel.gui.server.http.CreateWebAppAction;
import com.dorbevel.gui.server.http.HttpApplicationInteractor;
import com.dorbevel.naming.ContextContainer;
import com.dorbevel.server.rmi.OrionRemoteException;
import com.dorbevel.client.earassembler.EARAssembler;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ApplicationTreeNode extends TreeNodeAdapter implements PopupMenuProvider, Refreshable, PropertyChangeListener, Typed {

  public String getType() {
    return "application";
  }
  
  /**
   * Loads children first so that applicationInteractor is normally set before the module-creation
   * actions below receive it. Load failures are shown through errorReporter, but the menu is still
   * built.
   */
  public JPopupMenu createPopupMenu(Object[] selection) {
    try {
      loadChildren();
    }
    catch (RemoteException e) {
      errorReporter.showError(e, this);
    }
    catch (InstantiationException e) {
      errorReporter.showError(e, this);
    }
    JPopupMenu menu = new JPopupMenu(applicationName);
    menu.add(UiUtil.createMenuItem(ServiceConsole.resources.getString("restart"), DetailTreePanel.iconSet.getIcon("redo"), 
      new AbstractAction(ServiceConsole.resources.getString("restart")) {
        public void actionPerformed(ActionEvent e) {
          try {
            applicationInteractor.getApplication().restart();
          }
          catch (RemoteException ex) {
            errorReporter.showError(ex, this);
          }
          catch (InstantiationException inex) {
            // An InstantiationException from restart gets its own restart-error dialog instead of
            // going through errorReporter.
            JOptionPane.showMessageDialog(null, inex.getMessage(), ServiceConsole.resources.getString("app.restartError"), JOptionPane.ERROR_MESSAGE);
          }
        }
      }
    ));
    menu.add(UiUtil.createMenuItem(ServiceConsole.resources.getString("app.redeploy"), DetailTreePanel.iconSet.getIcon("deployApplication"), 
      new AbstractAction(ServiceConsole.resources.getString("app.redeploy")) {
        public void actionPerformed(ActionEvent e) {
          DocumentFrame frame = AppFrame.findFrame(ApplicationTreeNode.this);
          // The deployer runs on its own thread so this handler returns at once. The frame's app
          // is passed only when the node sits inside a DocumentFrame; otherwise null is passed.
          Thread deploy = new Thread(new ApplicationDeployer(
                                       serverInteractor,
                                       null, 
                                       applicationName,
                                       false, 
                                       frame == null ? null : frame.getApp()));
          deploy.start();
        }
      }
    ));
    menu.add(UiUtil.createMenuItem(ServiceConsole.resources.getString("app.uninstall"), DetailTreePanel.iconSet.getIcon("remove"), 
      new AbstractAction(ServiceConsole.resources.getString("app.uninstall")) {
        public void actionPerformed(ActionEvent e) {
          try {
            int result = JOptionPane.showConfirmDialog(
                           null, 
                           ServiceConsole.resources.getString("askDeleteFiles"), 
                           ServiceConsole.resources.getString("askDeleteFiles"), 
                           JOptionPane.YES_NO_CANCEL_OPTION
                         );
            
            // YES passes true and NO passes false as the answer to the delete-files prompt.
            // Cancel, or closing the dialog, skips uninstall entirely.
            if (result == JOptionPane.YES_OPTION || result == JOptionPane.NO_OPTION) {
              applicationInteractor.uninstall(result == JOptionPane.YES_OPTION);
            }
          }
          catch (RemoteException ee) {
            errorReporter.showError(ee, this);
          }
        }
      }
    ));
    menu.add(UiUtil.createMenuItem(ServiceConsole.resources.getString("app.getDeployedArchive"), DetailTreePanel.iconSet.getIcon("import"), 
      new AbstractAction(ServiceConsole.resources.getString("app.getDeployedArchive")) {
        public void actionPerformed(ActionEvent e) {
          try {
            // The archive bytes are fetched before the save dialog opens, so cancelling the dialog
            // still costs the remote fetch.
            byte[] ear = applicationInteractor.getApplication().getDeployedArchive();
            
            JFileChooser chooser = new JFileChooser();
                         
            // Opens the chooser in the directory of the file saved last time, because homeDir is
            // set to that file below.
            if (UiUtil.homeDir != null) {
              chooser.setCurrentDirectory(UiUtil.homeDir.getParentFile());
            }
      
            chooser.setFileFilter(new ExtensionFileFilter("Enterprise Application Archive", new String[] {".ear", "application.xml"}, true));
                         
            if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION)
              return;
            
            File earFile = chooser.getSelectedFile();
            
            // append .ear when the file name has no extension
            if (!earFile.getPath().endsWith(".ear") && 
                (earFile.getPath().lastIndexOf(File.separatorChar) > earFile.getPath().lastIndexOf('.'))) {
              
              earFile = new File(earFile.getPath() + ".ear");
            }
                         
            // Remembered so the next save dialog opens in this file's directory.
            UiUtil.homeDir = earFile;

            // The finally block closes the stream even when the write fails; any IOException then
            // reaches the ioError dialog.
            FileOutputStream fout = new FileOutputStream(earFile);
            try {
              fout.write(ear);
            }
            finally {
              fout.close();
            }
          }
          catch (RemoteException ee) {
            errorReporter.showError(ee, this);
          }
          catch (IOException ioe) {
            JOptionPane.showMessageDialog(null, ioe.getMessage(), ServiceConsole.resources.getString("ioError"), JOptionPane.ERROR_MESSAGE);
          }
          catch (Throwable ee) {
            // Any other failure is printed and shown in the archive-error dialog, so nothing
            // escapes the event handler.
            ee.printStackTrace();
            JOptionPane.showMessageDialog(null, ee.getMessage(), ServiceConsole.resources.getString("app.getDeployedArchiveError"), JOptionPane.ERROR_MESSAGE);
          }
        }
      }
    ));
    menu.add(UiUtil.createMenuItem(ServiceConsole.resources.getString("app.reassemble"), DetailTreePanel.iconSet.getIcon("refresh"),
      new AbstractAction(ServiceConsole.resources.getString("app.reassemble")) {
        public void actionPerformed(ActionEvent e) {
          try {
            // The application's file context is wrapped as a RemoteContext for the assembler, and
            // the window title is the display name.
            EARAssembler tool = new EARAssembler(
                                  ApplicationTreeNode.this.toString(),
                                  new com.dorbevel.naming.RemoteContext(applicationInteractor.getApplication().getFileContext())
                                );

            tool.setVisible(true);
          }
          catch (NoInitialContextException e2) {
            JOptionPane.showMessageDialog(
              null, 
              "Only standard J2EE applications can be reassembled", 
              "Not a standard application", 
              JOptionPane.ERROR_MESSAGE
            );
          }
          catch (RemoteException ex) {
            JOptionPane.showMessageDialog(null, ex.getMessage(), ServiceConsole.resources.getString("connectionError"), JOptionPane.ERROR_MESSAGE);
          }
        }
      }
    ));
    menu.add(UiUtil.createMenuItem(DetailTreePanel.iconSet.getIcon("refresh"), new RefreshAction(ServiceConsole.resources.getString("refresh"), this)));

    menu.addSeparator();
    // Each creation action receives applicationInteractor as it stands after the loadChildren call
    // at the top of this method.
    menu.add(UiUtil.createMenuItem(
      DetailTreePanel.iconSet.getIcon("assembleApplicationClient"), 
      new CreateApplicationClientAction(ServiceConsole.resources.getString("app.createClient"), applicationInteractor, UiUtil.findOwnerComponent(this))
    ));
    menu.add(UiUtil.createMenuItem(
      DetailTreePanel.iconSet.getIcon("assembleEJBJar"), 
      new CreateEJBPackageAction(ServiceConsole.resources.getString("app.createEJB"), applicationInteractor, UiUtil.findOwnerComponent(this))
    ));
    menu.add(UiUtil.createMenuItem(
      DetailTreePanel.iconSet.getIcon("assembleWebApp"), 
      new CreateWebAppAction(ServiceConsole.resources.getString("app.createWeb"), applicationInteractor, UiUtil.findOwnerComponent(this))
    ));

    return menu;
  }
  
  public String toString() {
    return displayName;
  }

  public ServerConnection errorReporter;
  public ApplicationServerInteractor serverInteractor;
  public ApplicationInteractor applicationInteractor;
  public String applicationName;
  public String displayName;
  public Context applicationContext;
  public java.util.List children;
  public TreeModelListener treeModelListener;

  public ApplicationTreeNode(TreeModelListener listener, TreeNode parent, ServerConnection errorReporter, ApplicationServerInteractor interactor, String name, String display) {
    super(parent);

    // Without a display name, the tree shows the application name.
    if (display == null)
      display = name;
      
    displayName = display;
    this.errorReporter = errorReporter;
    serverInteractor = interactor;
    applicationName = name;
    treeModelListener = listener;
    // Checked only after all fields are assigned. A null listener still fails construction,
    // because refresh and several child nodes depend on it.
    if(treeModelListener==null)
     throw new NullPointerException("listener was null");
  }

  public TreeNode getChildAt(int childIndex) {
    try {
      // Lazily loads on first access. If loading fails, children may be null, which makes this
      // return null.
      loadChildren();
    }
    catch (RemoteException ex) {
      errorReporter.showError(ex, this);
    }
    catch (InstantiationException ex) {
      errorReporter.showError(ex, this);
    }
    if (children == null)
      return null;
    
    return (TreeNode) children.get(childIndex);
  }

  public void propertyChange(PropertyChangeEvent evt) {
    // Only the "modules" property triggers a rebuild; every other property change is ignored.
    if (evt.getPropertyName().equals("modules")) {
      refresh();
    }
  }

  public int getChildCount() {
    try {
      loadChildren();
    }
    catch (RemoteException ex) {
      errorReporter.showError(ex, this);
    }
    catch (InstantiationException ex) {
      errorReporter.showError(ex, this);
    }
    if (children == null)
      return 0;
    
    return children.size();
  }
  
  public void refresh() {
    // Clearing applicationInteractor is what makes the next loadChildren call rebuild. Removing
    // this node as listener first stops the old interactor from calling back.
    children = null;
    if (applicationInteractor != null)
      applicationInteractor.removePropertyChangeListener(this);
    applicationInteractor = null;
    
    if (treeModelListener != null)
      treeModelListener.treeStructureChanged(new TreeModelEvent(this, (TreePath) null));
  }

  public ApplicationInteractor getApplicationInteractor() throws RemoteException, InstantiationException {
    // Lazily loads, so callers get the interactor even before the node has been expanded.
    if (applicationInteractor == null)
      loadChildren();
    return applicationInteractor;
  }
  
  public Context getApplicationContext() {
    return applicationContext;
  }

  protected void loadChildren() throws RemoteException, InstantiationException {
    // A non-null interactor means children were already built. A failure partway through the
    // module loop below still sets it, so nothing reloads until refresh.
    if (applicationInteractor != null)
      return;

    try {
      applicationContext = errorReporter.getApplicationContext(applicationName, new DialogErrorHandler(UiUtil.findOwnerComponent(this)));
    }
    catch (NamingException ex) {
      // Wrapped so callers only handle the declared remote exception. applicationInteractor stays
      // null, so the next call retries the whole load.
      throw new OrionRemoteException(ex.getMessage(), ex);
    }
    
    applicationInteractor = serverInteractor.getApplicationInteractor(applicationName, new DialogErrorHandler(UiUtil.findOwnerComponent(this)));
    // Created before the loop, so a failure in the try block leaves a partial but non-null list
    // for getChildCount and getChildAt.
    children = new ArrayList();

    try {
      for (Iterator it = applicationInteractor.getModules(new DialogErrorHandler(UiUtil.findOwnerComponent(this))).entrySet().iterator(); it.hasNext(); ) {
        Map.Entry entry = (Map.Entry) it.next();
        String name = (String) entry.getKey();
        // Picks the node type from the interactor's runtime class. Unrecognised module values are
        // logged to stderr and skipped.
        if (entry.getValue() instanceof EJBPackageInteractor)
          children.add(new EjbJarTreeNode(this, name, (EJBPackageInteractor) entry.getValue()));
        else if (entry.getValue() instanceof HttpApplicationInteractor)
          children.add(new HttpApplicationTreeNode(treeModelListener, this, name, (HttpApplicationInteractor) entry.getValue()));
        else if (entry.getValue() instanceof ApplicationClientInteractor)
          children.add(new ApplicationClientTreeNode(this, name, (ApplicationClientInteractor) entry.getValue()));
        else
          System.err.println(ServiceConsole.resources.getString("unknown")+": " + entry.getValue());
      }

      // The Context node is built here but appended after resources and users. The child order is
      // therefore modules, Resources, Users, Context.
      NamingTreeNode cont = new DirectoryNode(treeModelListener, this, new ContextContainer(applicationContext), null);
      cont.setName("Context");

      children.add(new ResourcesTreeNode(treeModelListener, this, applicationInteractor));
      children.add(new UsersTreeNode(this, applicationInteractor.getUserManager()));
      children.add(cont);
      // Registered only after every child was added. refresh removes it again.
      applicationInteractor.addPropertyChangeListener(this);
    }
    catch (InstantiationException ex) {
      // Configuration and naming errors are shown in a dialog and not rethrown, so callers see
      // whatever children were added up to that point.
      JOptionPane.showMessageDialog(UiUtil.findOwnerComponent(this), ex.getMessage(), 
                                    ServiceConsole.resources.getString("configError"), JOptionPane.ERROR_MESSAGE);
    }
    catch (NamingException ex) {
      JOptionPane.showMessageDialog(UiUtil.findOwnerComponent(this), ex.getMessage(), 
                                    ServiceConsole.resources.getString("namingError"), JOptionPane.ERROR_MESSAGE);
    }
  }
}
