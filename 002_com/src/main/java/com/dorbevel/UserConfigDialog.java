/*
 * Edits one user in a modal dialog when run. The editor gets the user's record plus the group
 * names that getGroups returns over the range 0 to Integer.MAX_VALUE. On OK the edited user is
 * stored through the panel's client and the user table is refreshed.
 */
package com.dorbevel;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.TreeSet;

import javax.swing.JOptionPane;

class UserConfigDialog implements Runnable {
    private final String userName;

    final UserManagementPanel panel;

    UserConfigDialog(UserManagementPanel panel, String userName) throws IOException, RemoteException {
        this.panel = panel;

        this.userName = userName;
    }

    public void run() {
        try {
            // The HashSet drops duplicate groups before getGroupNames, and the TreeSet passes the
            // names on in sorted order.
            UserEditPanel view = new UserEditPanel(new TreeSet(UserManagementPanel.getGroupNames(new HashSet(
                    panel.client.getAdministration().getGroups(0, Integer.MAX_VALUE, true)))), panel.client
                    .getAdministration().getUser(userName));

            if (JOptionPane.showOptionDialog(panel, view, "Configure user", JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE, null, null, null) == JOptionPane.OK_OPTION) {
                panel.client.getAdministration().updateUser(view.createUserInfo());

                panel.userTableModel.refresh();
            }
        } catch (IOException e) {
            // RemoteException is an IOException, so remote failures also end here, and nothing is
            // stored in that case.
            JOptionPane.showMessageDialog(panel, e.getMessage(), "Error storing config", JOptionPane.ERROR_MESSAGE);
        }
    }
}
