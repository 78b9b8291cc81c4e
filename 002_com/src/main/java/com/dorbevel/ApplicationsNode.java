/*
 * Tree node that lists one ApplicationTreeNode per application name the server reports through the
 * interactor. The constructor subscribes the node to the interactor's property events and leaves
 * the children unset. A property change named "applications" rebuilds the children and then tells
 * the tree model listener that the structure changed. The node also supplies a popup menu with a
 * single create-application action, a fixed type string, and a display name from the message
 * bundle.
 */
package com.dorbevel;

import com.dorbevel.gui.server.ApplicationServerInteractor;
import com.dorbevel.gui.server.ApplicationTreeNode;
import com.dorbevel.gui.server.CreateNamedApplicationAction;
import com.dorbevel.gui.server.ServiceConsole;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The tree node listing the deployed applications.
 */
public class ApplicationsNode
extends TreeNodeBase 
implements PopupMenuProvider, PropertyChangeListener, Typed
{  
  public ServerConnection serverModel;
  /**
   * Passed to every child node and notified after each rebuild; the constructor rejects null.
   */
  private TreeModelListener listener;
  public ApplicationServerInteractor interactor;
  private String menuTitle;
  
  public JPopupMenu createPopupMenu( Object[] selection )
  {
    JPopupMenu popup = new JPopupMenu( menuTitle );
    popup.add( UiUtil.createMenuItem
      ( ServiceConsole.messages.getString("app.create"),
        DetailTreePanel.iconSet.getIcon("deployApplication"),
        new CreateNamedApplicationAction( this, ServiceConsole.messages.getString("app.create") )
      )
    );
    return popup;
  }
    
  public String toString() 
  {
    return ServiceConsole.messages.getString("applications");
  }
    
  public ApplicationsNode
    ( TreeModelListener listener, TreeNode parent, 
      ServerConnection serverModel, 
      ApplicationServerInteractor interactor
    ) throws RemoteException
  {
    super( parent );
    if( listener == null )
    {
      throw new NullPointerException( "listener was null" );
    }
    this.listener = listener;
    this.serverModel = serverModel;
    this.interactor = interactor;
    // The interactor is null-checked before the node registers itself, so a null interactor throws
    // before any subscription happens.
    if( this.interactor == null )
    {
      throw new NullPointerException( "interactor was null" );
    }
    // Registration is what makes propertyChange receive the server's "applications" events.
    interactor.addPropertyListener( this );
    // Children stay unset until the first call to resetChildren.
    children = null;
  }    

  public void resetChildren()
  {
    // A fresh list replaces the old one, so after a remote failure the node keeps only the
    // children added before the exception, possibly none.
    children = new ArrayList();
    try
    {
      List appNames = interactor.getServer().getApplicationNames();
      for( int z=0; z<appNames.size(); z++ )
      {
        children.add
          ( new ApplicationTreeNode
            ( listener,
              this,
              serverModel,
              interactor,
              appNames.get(z).toString(),
              null
            )
          );
      }
    }
    catch( RemoteException e )
    {
      // A RemoteException is shown in an error dialog and not rethrown, so callers of
      // resetChildren never see it.
      JOptionPane.showMessageDialog
        ( UiUtil.findOwnerComponent(this),
          e.getMessage(), "Communication error",
          JOptionPane.ERROR_MESSAGE
        );
    }
  }  
  
  public void propertyChange( PropertyChangeEvent event )
  {
    // Events for any other property are ignored.
    if(event.getPropertyName().equals("applications"))
    {
      resetChildren();
      if( listener != null )
      {
        // A null path is passed in the event, with this node as its source.
        listener.treeStructureChanged
          ( new TreeModelEvent(this, (TreePath)null) );
      }
    }
  }

  public String getType()
  {
    return "applications";
  }
  
  public ApplicationServerInteractor getInteractor()
  {
    return interactor;
  }
}
