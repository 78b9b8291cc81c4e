/*
 * A document window for the service console that shows a ServiceConsolePanel built over a shared
 * ServiceConsoleConfig and ApplicationServer. Host additions and removals go through the config
 * and are written out at once with store(), and the config is stored again when _ai runs. _ge
 * builds a separate panel on each call, while _kt, _awe and _vwc act on the panel set as content
 * pane in the constructor. Several inherited hooks are left empty.
 */
package com.dorbevel.gui.server;

import com.dorbevel._fs;
import com.dorbevel.client.assembler.AssemblerDocumentFrame;
import com.dorbevel.server.ApplicationServer;

import java.io.File;
import java.io.IOException;

import javax.naming.Context;
import javax.swing.JComponent;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ServiceConsoleDocumentFrame extends AssemblerDocumentFrame
{

    protected ServiceConsoleConfig config;
    public ServiceConsolePanel consolePanel;
    protected ApplicationServer server;
    /**
     * Remembered so that panels made later by _ge copy the visibility last set through _awe.
     */
    protected boolean rootVisible = true;

    public ServiceConsoleDocumentFrame (ServiceConsole console, String name, 
                                        ApplicationServer server, ServiceConsoleConfig config)
        {
        super (console, name);
        this.config = config;
        this.server = server;
        // This constructor panel is the one _kt, _awe and _vwc work on; panels from _ge are
        // separate.
        consolePanel = new ServiceConsolePanel (this);
        consolePanel._aa (config, server);
        setContentPane (consolePanel);
        }

    @Override
    public void _gd ()
        {
        }

    @Override
    public JComponent _ge ()
        {
        // This local shadows the field, so the new panel is returned but never stored in the
        // frame.
        ServiceConsolePanel consolePanel = new ServiceConsolePanel (this);
        consolePanel._aa (config, server);

        if (!rootVisible)
            consolePanel._pbc ().setRootVisible (false);
        // When nothing or only the root is selected, the root's first child is selected;
        // getChildAt(0) needs the root to have at least one child.
        if ((consolePanel._pbc ().getSelectionPath () == null)
            || (consolePanel._pbc ().getSelectionPath ().getPath ().length <= 1))
            {
            consolePanel._pbc ()
            .setSelectionPath (new TreePath (new Object[]
            {
            consolePanel._tc (),
            consolePanel._tc ().getChildAt (0)
            }
            ));
            }
        return consolePanel;
        }

    /**
     * Set the root node to visible / not visible
     */
    public void _awe (boolean bVisible)
        {
        // Applies the same rule as _ge to the content panel, so hiding the root never leaves the
        // hidden root as the only selection.
        rootVisible = bVisible;
        consolePanel._pbc ().setRootVisible (bVisible);
        if ((consolePanel._pbc ().getSelectionPath () == null)
            || (consolePanel._pbc ().getSelectionPath ().getPath ().length <= 1))
            {
            consolePanel._pbc ()
            .setSelectionPath (new TreePath (new Object[]
            {
            consolePanel._tc (),
            consolePanel._tc ().getChildAt (0)
            }
            ));
            }

        }

    @Override
    public void _gg ()
        {
        }

    @Override
    public void _gh (String format)
        {
        }

    @Override
    public void _gj (File file)
        {
        }



    public _fs _kt ()
        {
        return consolePanel.rootNode;
        }

    @Override
    public boolean _ai ()
        {
        try
            {
            // A failed store is ignored, so closing still proceeds and the result comes from the
            // superclass.
            config.store ();
            }
        catch (IOException ignored)
            {
            // ignored
            }

        return super._ai ();
        }

    public void _su (Host host)
        {
        config._su (host);
        try
            {
            // Persists right after the change; an IOException is dropped, leaving only the
            // in-memory list updated.
            config.store ();
            }
        catch (IOException ignored)
            {
            // ignored
            }
        }

    public void _sv (Host host)
        {
        config._sv (host);

        try
            {
            config.store ();
            }
        catch (IOException ignored)
            {
            // ignored
            }
        }

    public ServiceConsoleConfig _be ()
        {
        return config;
        }

    @Override
    public void _gk (Context context)
        {
        }

    public void _vwc (Host host)
        {
        // Searches only the root's direct children and selects the first HostTreeNode whose _ku()
        // equals the host; with no match the selection stays as it was.
        TreeNode root = consolePanel._tc ();
        for (int i = 0; i < root.getChildCount (); i++)
            {
            if (root.getChildAt (i) instanceof HostTreeNode
                && ((HostTreeNode) root.getChildAt (i))._ku ()
                    .equals (host))
                {
                consolePanel._pbc ().setSelectionPath (new TreePath (new Object[]
                {
                root, root.getChildAt (i)
                }
                ));
                break;
                }
            }
        }

}
