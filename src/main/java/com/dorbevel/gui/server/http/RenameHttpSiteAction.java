/*
 * A menu action that asks for a new site name and renames the site through
 * HttpSiteInteractor.rename. Remote and I/O failures are reported in dialogs over the given
 * component.
 */
package com.dorbevel.gui.server.http;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.rmi.RemoteException;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class RenameHttpSiteAction extends AbstractAction
{
    private Component component;
    private HttpSiteInteractor interactor;

    public void actionPerformed(ActionEvent event)
    {
        String newName = JOptionPane.showInputDialog(component, "Enter new name for web-site", "Enter new name for web-site", JOptionPane.QUESTION_MESSAGE);

        // Null means the dialog was cancelled; an empty string is not filtered out and is passed
        // on as the new name.
        if (newName == null)
        {
            return;
        }

        try
        {
            interactor.rename(newName);
        }
        catch (RemoteException rex)
        {
            JOptionPane.showMessageDialog(component,
                rex.getMessage(),
                "Communication error",
                JOptionPane.ERROR_MESSAGE);
        }
        catch (IOException ioex)
        {
            JOptionPane.showMessageDialog(component,
                ioex.getMessage(),
                "IO error",
                JOptionPane.ERROR_MESSAGE);
        }

    }

    public RenameHttpSiteAction(String title, HttpSiteInteractor interactor, Component component)
    {
        super(title);

        this.component = component;
        this.interactor = interactor;
    }
}
