/*
 * Tree node for an HTTP server whose children are site nodes built from the interactor's site
 * list. The first call to getChildAt, getChildCount or children loads the sites and caches them in
 * an array. A "httpSites" or "sites" property change from the host or the interactor clears the
 * array and fires a structure-changed event, so the next access reloads. Remote failures are
 * reported in a dialog. The popup menu offers shutdown, adding a web site, and a properties window
 * built around HttpServerConfigPanel.
 */
package com.dorbevel;

import com.dorbevel.gui.server.Host;
import com.dorbevel.gui.server.HostTreeNode;
import com.dorbevel.gui.server.http.HttpServerConfigPanel;
import com.dorbevel.gui.server.http.HttpServerInteractor;
import com.dorbevel.gui.server.http.AddWebSiteAction;
import com.dorbevel.gui.server.http.HttpSiteInteractor;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.naming.NamingException;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class HttpServerNode extends TreeNodeAdapter
 implements PropertyChangeListener
{
    /**
     * Null means not loaded; loadSites fills it, and a naming or instantiation failure in
     * loadSites or a relevant property change sets it back to null.
     */
    private HttpSiteNode[] sites;
    public HttpServerInteractor interactor;
    
    private Host host;
    
    public TreeNode getParent()
    {
        return parentNode;
    }
    
    public TreeNode getChildAt(int pIndex)
    {
        try
        {
            if (sites == null) loadSites();
            // An index past the loaded sites throws ArrayIndexOutOfBoundsException, which this
            // method does not catch.
            return sites[pIndex];
        }
        catch (RemoteException e)
        {
            JOptionPane.showMessageDialog(null, "Connection Error");
            return null;
        }
    }
    
    /**
     * Rebuilds every site node from the interactor's current site list. A NamingException or
     * InstantiationException from one node stops the loop, resets sites to null and is rethrown
     * as a RemoteException. A RemoteException thrown by a node constructor propagates, with sites already
     * assigned.
     */
    public void loadSites()
    throws RemoteException
    {
        List s = interactor.getSites();
        // Assigned before the loop; a naming or instantiation failure resets it to null so the
        // next access tries the load again.
        sites = new HttpSiteNode[s.size()];
        
        try
        {
          
          for (int i=0;i<sites.length;i++)
          {
              sites[i]=new HttpSiteNode(treeListener, this, host, 
                (HttpSiteInteractor)s.get(i));
          }
        }
        catch (NamingException e)
        {
          e.printStackTrace();
          sites = null;
          // Wrapping both checked exceptions as RemoteException lets the three callers handle load
          // failures with a single catch.
          throw new RemoteException(e.getMessage(), e);
        }
        catch (InstantiationException e)
        {
          e.printStackTrace();
          sites = null;
          throw new RemoteException(e.getMessage(), e);
        }
    }
    
    
    public int getChildCount()
    {
        try
        {
            if (sites == null) loadSites();
            return sites.length;
        }
        catch (RemoteException e)
        {
            // Only this accessor resets the node through HostTreeNode; getChildAt and children
            // just show the message.
            HostTreeNode.resetNode(HttpServerNode.this);
            JOptionPane.showMessageDialog(null, e.getMessage());
            return 0;
        }
    }
    
    public int getIndex(TreeNode node)
    {
        return -1;
    }
    
    public boolean getAllowsChildren()
    {
        return true;
    }
    
    public boolean isLeaf()
    {
        return false;
    }
    
    public Enumeration children()
    {
        try
        {
            ensureLoaded();
        }
        catch (RemoteException e){JOptionPane.showMessageDialog(null, e.getMessage());
          // An empty enumeration stands in for the children when loading fails, so the tree shows
          // no sites rather than failing.
          return Collections.enumeration(Collections.EMPTY_LIST);
        }
        
        // After a successful ensureLoaded, sites is non-null and holds one node per site from the
        // interactor.
        return Collections.enumeration(Arrays.asList(sites));
    }
    
    private final void ensureLoaded()
    throws RemoteException
    {
        if (sites == null) loadSites();
    }
    
    protected TreeModelListener treeListener;
    
    public void propertyChange(PropertyChangeEvent pEvent)
    {
        // Both the host and the interactor deliver events here, so either property name triggers a
        // reload; other properties are ignored.
        if (pEvent.getPropertyName().equals("httpSites") ||
        pEvent.getPropertyName().equals("sites"))
        {
            sites = null;
            
            if (treeListener!=null)
            {
                treeListener.treeStructureChanged(
                new TreeModelEvent(this, (TreePath) null));
            }
        }
    }
    
    public String toString()
    {
        return "HTTP";
    }
    
    public JPopupMenu createPopupMenu(Object []values)
    {
        JPopupMenu result =
        new JPopupMenu("HTTP");
        
        
        Action shutdown =
        new javax.swing.AbstractAction("Shutdown")
        {
            public void actionPerformed(ActionEvent e)
            {
            }
        };
        
        
        // The action receives this node rather than the interactor.
        Action addSite = new AddWebSiteAction(this, "Add Web-Site");
        
        Action properties =
          new javax.swing.AbstractAction("Properties")
          {
            public void actionPerformed(ActionEvent e)
            {
              showProperties();
            }
          };
        
        result.add(shutdown);
        result.addSeparator();
        result.add(addSite);
        result.add(properties);
              
        return result;
    }
    
    public void showProperties()
    {
      try
      {
        JFrame frame = new JFrame("HTTP properties");
        // Constructing the config panel is the only call here that throws the checked exceptions
        // caught below; if it fails, no frame is shown.
        frame.setContentPane(new HttpServerConfigPanel(interactor));
        frame.setIconImage(
          Toolkit.getDefaultToolkit().getImage(
            getClass().getClassLoader().getResource("icons/webservice.gif")));
        frame.pack();
        // Width is the preferred width plus the left and right insets, and height is the preferred
        // height plus the top and bottom insets. Example: a preferred size of 400x300 with insets
        // left 4, right 4, top 24, bottom 4 gives 408x328.
        frame.setSize(
          (int) (frame.getPreferredSize().getWidth() +
                          frame.getInsets().right +
                          frame.getInsets().left),
          (int) (frame.getPreferredSize().getHeight()+
                          frame.getInsets().top+
                          frame.getInsets().bottom)
        );
        frame.show();
        frame.setResizable(false);
        frame.setVisible(true);
      }
      catch (java.rmi.RemoteException re)
      {
        re.printStackTrace();
        JOptionPane.showMessageDialog(null, re.getMessage());
      }
      catch (java.lang.InstantiationException ie)
      {
        ie.printStackTrace();
        JOptionPane.showMessageDialog(null, ie.getMessage());
      }
    }
    
    public HttpServerInteractor getInteractor()
    {
        return interactor;
    }
    
    /**
     * Static accessor for the private host field.
     */
    public static Host getHost(HttpServerNode n)
    {
      return n.host;
    }
    
    public HttpServerNode(TreeModelListener pListener, TreeNode pParent,
    Host pHost,
    HttpServerInteractor pInteractor)
    {
        super(pParent);
        
        treeListener = pListener;
        
        host = pHost;

        interactor = pInteractor;
        // Listening to both objects lets a site change from either one invalidate the cached site
        // array.
        host.addChangeListener(this);
        interactor.addChangeListener(this);
    }

}
