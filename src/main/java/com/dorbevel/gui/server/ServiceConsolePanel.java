/*
 * Lays out the server console's split pane: a tree rooted at a HostListNode on one side, and on
 * the other a view area that starts with a host table. The constructor registers a NodeViewFactory
 * and lays out the split pane. initPanel then builds the tree model and the table, and shows the
 * table. Each later call to showComponent either retunes and reattaches one shared PeriodicTimer,
 * when the shown view is a TickListener, or stops and discards it.
 */
package com.dorbevel.gui.server;

import com.dorbevel.HostListNode;
import com.dorbevel.NodeViewFactory;
import com.dorbevel.PeriodicTimer;
import com.dorbevel.TickListener;
import com.dorbevel.TreeModelChangeListener;
import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.administration.DefaultApplicationServerAdministrator;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.rmi.RemoteException;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class ServiceConsolePanel extends AssemblerPanel
{
  public JTable hostTable;
  private ServiceConsoleDocumentFrame console;
  private ServiceConsoleConfig config;
  protected HostListNode rootNode;
  /**
   * Null whenever the shown view is not a TickListener; otherwise it is a single timer on its own
   * thread, and its callback is the view being shown.
   */
  protected PeriodicTimer refresher;
  public JPopupMenu popupMenu;
  /**
   * Static, so the redirect to debug.err happens at most once per JVM across all panels.
   */
  private static PrintStream debugErr;

  public void initPanel(ServiceConsoleConfig config, ApplicationServer server)
  {
    this.config = config;

    if(console != null &&
       console.getAssembler() != null &&
       config != null)
    {
      ((ServiceConsole)console.getAssembler()).savePasswordsCheckbox.setSelected(config.isSavePasswords());
    }

    try
    {
      // Only the exact property value "true" redirects stderr to debug.err in the working
      // directory, once, so later panels keep writing to it. A failure to open it is printed and
      // initialization goes on.
      if("true".equals(System.getProperty("debug")) && debugErr == null)
        System.setErr(debugErr = new PrintStream(new FileOutputStream("debug.err")));
    } catch(Exception e)
    {
      e.printStackTrace();
    }
    
    super.layoutSplitPane();
    
    // This local TreeModelChangeListener is separate from the PeriodicTimer field of the same name.
    TreeModelChangeListener refresher = new TreeModelChangeListener(this.tree);

    // The listener is created before the model and only gets the model afterwards, because the
    // root node needs the listener at construction and the model needs the root node.
    this.rootNode = new HostListNode(refresher, this.console, server);
    DefaultTreeModel model = new DefaultTreeModel(this.rootNode);

    this.tree.setModel(model);
    refresher.setTreeModel(model);
    
    // Create jtable
    this.hostTable = new JTable(new HostTableModel(console));
    this.hostTable.setShowVerticalLines(false);
    
    // The maximum is set before the width because a column's width is clamped to its maximum;
    // together they pin column 0 at 24 pixels.
    this.hostTable.getColumnModel().getColumn(0).setMaxWidth(24);
    this.hostTable.getColumnModel().getColumn(0).setWidth(24);
    
    this.showComponent(hostTable, null);
  }
  
  /**
   * Walks from the node up through its ancestors, the node itself included, and returns true at
   * the first HostTreeNode whose interactor's administrator is a
   * DefaultApplicationServerAdministrator. A null or non-tree object gives false. A
   * RemoteException on one host leaves that host unmatched and the walk goes on.
   */
  public boolean isUnderAdministrator(Object node)
  {
    if(!(node instanceof TreeNode))
      return false;


    for(TreeNode parent = (TreeNode)node; parent != null; parent=parent.getParent() )
    {
      if(parent instanceof HostTreeNode)
      {
        try
        {
          if(!(((HostTreeNode)parent).getInteractor().getAdministrator()
             instanceof DefaultApplicationServerAdministrator))
            continue;
          else
            return true;
        } catch(RemoteException e)
        {}
      }
    }
    
    return false;
  }
  
  public synchronized void showComponent(JComponent newComp, Object node)
  {
    super.showComponent(newComp, node);

    if(newComp instanceof TickListener)
    {
      // The timer is created and started on a new thread only once; later TickListener views reuse
      // it and change just its interval and callback.
      if(this.refresher == null)
      {
        this.refresher = new PeriodicTimer(5000);
        new Thread(this.refresher).start();
      }
      // Views inside an administered host tick every 1000 ms; all other views tick every 5000 ms.
      this.refresher.setInterval(this.isUnderAdministrator(node) ? 1000 : 5000);
      this.refresher.setCallback((TickListener)newComp);
    } else
    {
      // A view that is not a TickListener stops the timer and drops it, so the next TickListener
      // view starts a fresh one.
      if(this.refresher != null)
        this.refresher.stop();

      this.refresher = null;
    }
  }

  public HostListNode getRootNode()
  {
    return this.rootNode;
  }

  public ServiceConsolePanel(ServiceConsoleDocumentFrame console)
  {
    super(true);

    this.console = console;
    this.config = console.config;

    this.addComponentFactory(new NodeViewFactory(this));

    this.layoutSplitPane();
  }
}
