/*
 * Tree panel for the service console: _aa(conf, server) installs a tree model rooted at an _fs
 * node and shows a host table, and _kl swaps the displayed component while managing one background
 * refresher thread. When the shown component is an _fu, the refresher is created once, given 1000
 * or 5000 depending on whether the tree reference lies under a host whose administrator is a
 * DefaultApplicationServerAdministrator, and pointed at that component. Any other component stops
 * the refresher and drops it.
 */
package com.dorbevel.gui.server;

import com.dorbevel._fs;
import com.dorbevel._ft;
import com.dorbevel._fu;
import com.dorbevel._ms;
import com.dorbevel._oc;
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
    protected _fs rootNode;
    protected _ft refresher;
    public JPopupMenu popupMenu;
    /**
     * Static, so stderr is redirected at most once per JVM even when several panels are built.
     */
    private static PrintStream debugErr;
    
    public ServiceConsolePanel (ServiceConsoleDocumentFrame console)
        {
        super (true);
        this.console = console;
        config = console.config;
        
        
        _lx (new _oc (this));
        _aa ();
        }
        

    
    public void _aa (ServiceConsoleConfig conf, ApplicationServer server)
        {
        config = conf;
        
        // The checkbox is synced only when the frame's _pp() is non-null and a config is present.
        if (console!=null && console._pp () != null)
            {
            if (config != null)
                ((ServiceConsole) console._pp ()).savePasswordsCheckbox.setSelected (config._sy ());
            }
            
            
        
        try{
        // redirect stderr to a file in debug mode
        if ("true".equals (System.getProperty ("debug")) && debugErr == null)
            {
            debugErr = new PrintStream(new FileOutputStream ("debug.err"));
            System.setErr (debugErr);
            }
        } catch (Exception e){e.printStackTrace ();}    
        
        super._aa ();

        _ms helper = new _ms (tree);
        rootNode = new _fs (helper, console, server);
        DefaultTreeModel model = new DefaultTreeModel (rootNode);

        tree.setModel (model);

        helper._db (model);

        hostTable = new JTable (new HostTableModel (console));

        hostTable.setShowVerticalLines (false);
        // Caps the first column at 24 pixels.
        hostTable.getColumnModel ().getColumn (0).setMaxWidth (24);
        hostTable.getColumnModel ().getColumn (0).setWidth (24);

        // A null tree reference makes _tb return false for this table.
        _kl (hostTable, null);
        }

    public boolean _tb (Object obj)
        {
        if (!(obj instanceof TreeNode))
            return false;

        TreeNode node = (TreeNode)obj;

        // Walks from the node up through each parent to the root; a RemoteException at one host is
        // skipped and the walk continues upward.
        while (node!= null)
            {
            if (node instanceof HostTreeNode)
                {
                try
                    {
                    if (((HostTreeNode) node)._dt ()
                        ._cq () instanceof DefaultApplicationServerAdministrator)
                        return true;

                    }
                catch (RemoteException ignored)
                    {
                    }
                }
            node = node.getParent ();
            }
        return false;
        }

    /**
     * Synchronized so concurrent calls cannot start two refresher threads or clear one while
     * another call sets it up.
     */
    public synchronized void _kl (JComponent newComp, Object treeRef)
        {
        super._kl (newComp, treeRef);
        if (newComp instanceof _fu)
            {
            if (refresher == null)
                {
                refresher = new _ft (5000);
                new Thread(refresher).start ();
                }
            refresher._td (_tb (treeRef) ? 1000 : 5000);

            refresher._te ((_fu) newComp);
            }
        else
            {
            // Stopping and nulling means the next _fu display starts a fresh thread.
            if (refresher != null)
                refresher._tf ();
            refresher = null;
            }
        }
    public _fs _tc ()
        {
        return rootNode;
        }
    }
