/*
 * A menu action that removes the site behind its HttpSiteNode through that node's interactor.
 * Afterwards it calls lookupApplication("httpSites") on the node's host, the same call the wizard
 * makes after creating a site. Connection and removal failures are shown in dialogs.
 */
package com.dorbevel.gui.server.http;

import com.dorbevel.HttpSiteNode;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public final class RemoveHttpSiteAction extends AbstractAction
{
    final HttpSiteNode outer;

    public final void actionPerformed(ActionEvent e)
    {
        try
        {
            outer.interactor.remove();

            // Skipped when removal throws, since the exception jumps to the handlers.
            outer.host.lookupApplication("httpSites");
        }
        catch (IOException ex)
        {
            JOptionPane.showMessageDialog(null, ex.getMessage(), "Connection error", JOptionPane.ERROR_MESSAGE);
        }
        catch (InstantiationException ex)
        {
            JOptionPane.showMessageDialog(null, ex.getMessage(), "Error removing site", JOptionPane.ERROR_MESSAGE);
        }
    }

    public RemoveHttpSiteAction(HttpSiteNode outer, String title)
    {
        super(title);

        this.outer = outer;
    }
}
