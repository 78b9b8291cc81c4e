/*
 * Starts an application client when its administrator's connector is an ApplicationContainer,
 * after first choosing the user to run it as. The user is the deployment's own user if it names
 * one, else "admin", else a name the user types in. Any name that is not found ends the action
 * with an error dialog. With any other kind of connector the action does nothing.
 */
package com.dorbevel.gui.server.client;

import com.dorbevel.ApplicationClientAdmin;
import com.dorbevel.ApplicationClientTreeNode;
import com.dorbevel.ApplicationContainer;
import com.dorbevel.ClientModule;
import com.dorbevel.security.User;
import com.dorbevel.server.administration.ApplicationClientAdministrator;
import com.dorbevel.server.administration.ApplicationClientConnector;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public final class LaunchApplicationClientAction extends AbstractAction
{
    public final void actionPerformed(ActionEvent e)
    {
        ApplicationClientAdministrator admin = treeNode.interactor.getAdministrator();
        try
        {
            ApplicationClientConnector connector = admin.getConnector();
            if (connector instanceof ApplicationContainer)
            {
                ApplicationContainer aContainer = (ApplicationContainer)connector;

                // The cast to ApplicationClientAdmin exposes the deployed ClientModule, whose user
                // name decides the first lookup.
                ClientModule clientModule = ((ApplicationClientAdmin)admin).getDeployment();

                User user = null;
                // A named user that is missing ends the action with an error; the fallback to
                // "admin" applies only when the deployment names no user at all.
                if (clientModule.getUser() != null)
                {
                    user = aContainer.getUserManager().getUser(clientModule.getUser());
                    if (user == null)
                    {
                        JOptionPane.showMessageDialog(null, "No such user: " + clientModule.getUser(),
                                "No such user", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }
                if (user == null) user = aContainer.getUserManager().getUser("admin");

                if (user == null)
                {
                    String userName = JOptionPane.showInputDialog(null, "Enter user to run as", "Enter user to run as", JOptionPane.QUESTION_MESSAGE);
                    // Cancelling the prompt returns null and ends the action without a message.
                    if (userName == null) return;
                    user = aContainer.getUserManager().getUser(userName);
                    if (user == null)
                    {
                        JOptionPane.showMessageDialog(null, "No such user: " + userName,
                                "No such user", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }                    

                aContainer.startClient(clientModule, user);
            }
        }
        catch (IOException ex)
        {
            // RemoteException is an IOException, so remote failures also show up as a connection
            // error.
            JOptionPane.showMessageDialog(null, ex.getMessage(), "Connection error", JOptionPane.ERROR_MESSAGE);
        }
        catch (InstantiationException ex)
        {
            JOptionPane.showMessageDialog(null, ex.getMessage(), "Error starting client", JOptionPane.ERROR_MESSAGE);
        }
    }

    public LaunchApplicationClientAction(ApplicationClientTreeNode node, String s)
    {
        super(s);
        treeNode = node;
    }

    final ApplicationClientTreeNode treeNode;
}
