/*
 * Edits one user from the administration panel. It loads the sorted group names and the user's
 * current record into a properties dialog, and on OK saves the edited record and reloads the user
 * list; an IOException is shown in an error dialog.
 */
package com.dorbevel;

import com.dorbevel.gui.server.user.UserAdministrationPanel;
import com.dorbevel.gui.server.user.UserPropertiesPanel;

import java.io.IOException;
import java.util.HashSet;
import java.util.TreeSet;

import javax.swing.JOptionPane;

public final class EditUserAction implements Runnable {

    final UserAdministrationPanel adminPanel;
    final String userName;

	public final void run() {
        try {
            // Requests groups from 0 to Integer.MAX_VALUE so every group is listed; the TreeSet
            // sorts the names.
            UserPropertiesPanel propertiesPanel = new UserPropertiesPanel(new TreeSet(UserAdministrationPanel.getGroupNames(new HashSet(UserAdministrationPanel.getInteractor(adminPanel).getAdministrator().getGroups(0, 0x7fffffff, true)))),
                                                                            UserAdministrationPanel.getInteractor(adminPanel).getAdministrator().getUser(userName));
            // Option type 2 is OK_CANCEL_OPTION and message type 3 is QUESTION_MESSAGE; cancelling
            // or closing the dialog changes nothing.
            int i = JOptionPane.showOptionDialog(adminPanel, propertiesPanel, "Configure user", 2, 3, null, null, null);
            if (i == JOptionPane.OK_OPTION) {
                UserAdministrationPanel.getInteractor(adminPanel).getAdministrator().updateUser(propertiesPanel.getUserInfo());
                UserAdministrationPanel.getUserModel(adminPanel).loadUsers();
            }
        } catch(IOException e) {
            JOptionPane.showMessageDialog(adminPanel, e.getMessage(), "Error storing config", JOptionPane.ERROR_MESSAGE);
        }
	}

    public EditUserAction(UserAdministrationPanel panel, String s) {
        adminPanel = panel;
        userName = s;
    }
}
