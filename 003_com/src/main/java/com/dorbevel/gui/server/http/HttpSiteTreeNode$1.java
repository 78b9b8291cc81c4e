/*
 * Swing action that calls remove on the shared context's interactor, then has the navigator show
 * the "httpSites" node; any IOException or InstantiationException is reported in an error dialog
 * titled by the failure kind.
 */
package com.dorbevel.gui.server.http;

import com.dorbevel.HttpSiteContext;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class HttpSiteTreeNode$1 extends AbstractAction
{
    public final HttpSiteContext context;

    public HttpSiteTreeNode$1( HttpSiteContext context, String name )
    {
        super(name);
        this.context = context;
    }

    public void actionPerformed( ActionEvent event )
    {
        try
        {
            context.interactor.remove();
            // Runs only when remove returned normally, because an exception jumps straight to a
            // catch block.
            context.navigator.showNode("httpSites");
        }
        catch( IOException ex )
        {
            // A null parent makes Swing use a default frame for the dialog.
            JOptionPane.showMessageDialog(
                null, ex.getMessage(), "Connection error", JOptionPane.ERROR_MESSAGE );
        }
        catch( InstantiationException ex )
        {
            JOptionPane.showMessageDialog(
                null, ex.getMessage(), "Error removing site", JOptionPane.ERROR_MESSAGE );
        }
    }
}
