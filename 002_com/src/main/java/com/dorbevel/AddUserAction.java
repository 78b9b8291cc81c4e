/*
 * Runs the add-user flow for a user management panel. It loads the configured groups, turns them
 * into a sorted set of names for a UserEditPanel, and shows that panel in an OK/Cancel dialog.
 * Only on OK does it build the user from the panel, hand it to the owner's interactor and refresh
 * the owner's user table. Failures end in an error dialog rather than propagating to the caller of
 * run.
 */
package com.dorbevel;

import com.dorbevel.security.UserAlreadyExistsException;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.TreeSet;

import javax.swing.JOptionPane;

class AddUserAction implements Runnable
{
    final UserManagementPanel owner;
    
    AddUserAction (UserManagementPanel owner)
        throws IOException, RemoteException {
        super();
        this.owner = owner;
    }
    
    public void run () {
        try {
            // The TreeSet gives the group chooser its names in natural sort order. The HashSet
            // wraps whatever getGroups returns before _getGroupNames sees it.
            UserEditPanel panel
                = new UserEditPanel(new TreeSet(UserManagementPanel
                                                    ._getGroupNames
                                                    (new HashSet
                                                         (owner.interactor
                                                              .getConfig()
                                                              .getGroups(0,
                                                                         Integer
                                                                             .MAX_VALUE,
                                                                         true)))));
            // Any other result, including closing the dialog window, leaves the configuration
            // untouched.
            if (JOptionPane.showOptionDialog
                    (owner, panel, "Add user",
                     JOptionPane.OK_CANCEL_OPTION,
                     JOptionPane.QUESTION_MESSAGE,
                     null, null, null)
                == JOptionPane.OK_OPTION) {
                try {
                    owner.interactor.addUser(panel.createUserInfo());
                    // The refresh makes the new user visible in the owner's table. It is skipped
                    // when addUser throws.
                    owner.userTableModel.refresh();
                } catch (UserAlreadyExistsException e) {
                    JOptionPane
                        .showMessageDialog(owner, e.getMessage(),
                                           "User already exists",
                                           JOptionPane.ERROR_MESSAGE);
                } catch (InstantiationException e) {
                    JOptionPane.showMessageDialog(owner, e.getMessage(),
						  "Error creating user",
						  JOptionPane.ERROR_MESSAGE);
                }
            }
        } catch (IOException e) {
            // This catch also covers an IOException thrown by addUser inside the inner try, not
            // only one from reading the groups.
            JOptionPane.showMessageDialog(owner, e.getMessage(),
					  "Error storing config",
					  JOptionPane.ERROR_MESSAGE);
        }
    }
}
