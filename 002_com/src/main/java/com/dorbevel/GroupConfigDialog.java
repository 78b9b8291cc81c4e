/*
 * Edits one group's settings in a modal dialog when run. The group is fetched by name through the
 * panel's client and shown in a GroupInfoPanel. On OK the edited info is stored back and the group
 * table is refreshed, and any failure is shown in an error message box.
 */
package com.dorbevel;

import java.io.IOException;
import java.rmi.RemoteException;

import javax.swing.JOptionPane;

class GroupConfigDialog implements Runnable {
    private final String groupName;

    final UserManagementPanel panel;

    GroupConfigDialog(UserManagementPanel panel, String groupName) throws IOException, RemoteException {
        this.panel = panel;

        this.groupName = groupName;
    }

    public void run() {
        try {
            GroupInfoPanel view = new GroupInfoPanel(panel.client.getAdministration().getGroup(groupName));

            // Cancel or closing the dialog returns something other than OK_OPTION, so both the
            // update and the refresh are skipped.
            if (JOptionPane.showOptionDialog(panel, view, "Configure group", JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE, null, null, null) == JOptionPane.OK_OPTION) {
                panel.client.getAdministration().updateGroup(view.getGroupInfo());

                // Reached only after updateGroup returns normally, so a failed store leaves the
                // table as it was.
                panel.groupTableModel.refresh();
            }
        } catch (IOException e) {
            JOptionPane.showMessageDialog(panel, e.getMessage(), "Error storing config", JOptionPane.ERROR_MESSAGE);
        } catch (InstantiationException e) {
            JOptionPane.showMessageDialog(panel, e.getMessage(), "Error creating permission", JOptionPane.ERROR_MESSAGE);
        }
    }
}
