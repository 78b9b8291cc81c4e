/*
 * On each firing, calls deploy on the interactor it was given and maps each checked failure to an
 * error dialog with its own title and the exception message as text; nothing is retried.
 */
package com.dorbevel.gui.server.http;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.rmi.RemoteException;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * Removes one application binding when triggered. Any failure is reported in a dialog placed over
 * the given component.
 */
public class RemoveHttpApplicationBindingAction extends AbstractAction
{
    private HttpApplicationInteractor interactor;
    /**
     * Parent for the error dialogs; with null, JOptionPane falls back to a default frame.
     */
    private Component component;

    public void actionPerformed(ActionEvent evt)
    {
        try
        {
            interactor.deploy();
        }
        catch (RemoteException rex)
        {
            // RemoteException extends IOException, so its catch must come before the IOException
            // one, or the code would not compile.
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
        catch (InstantiationException iex)
        {
            JOptionPane.showMessageDialog(component,
                iex.getMessage(),
                "Configuration error",
                JOptionPane.ERROR_MESSAGE);
        }
    }

    public RemoveHttpApplicationBindingAction(String title, HttpApplicationInteractor interactor, Component component)
    {
        super(title);
        this.component = component;
        this.interactor = interactor;
    }
}
