/*
 * Runnable that edits one group in a modal dialog: it loads the group from the administration
 * panel's administrator, shows it in a properties panel, and only when OK is pressed stores the
 * edited info and reloads the panel's group list. Storage failures and permission-creation
 * failures are shown as error dialogs instead of propagating.
 */
package com.dorbevel;

import com.dorbevel.gui.server.user.GroupPropertiesPanel;
import com.dorbevel.gui.server.user.UserAdministrationPanel;

import java.io.IOException;

import javax.swing.JOptionPane;

public final class GroupConfigAction implements Runnable {
  final UserAdministrationPanel adminPanel;
  final String groupName;

  public final void run() {
    try {
      GroupPropertiesPanel panel = new GroupPropertiesPanel(UserAdministrationPanel.getInteractor(adminPanel).getAdministrator().getGroup(groupName));
      if (JOptionPane.showOptionDialog(adminPanel, panel, "Configure group", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null) == JOptionPane.OK_OPTION) {
        UserAdministrationPanel.getInteractor(adminPanel).getAdministrator().updateGroup(panel.getGroupInfo());
        // Reloading after the update makes the list show what was stored rather than what the
        // dialog held.
        UserAdministrationPanel.getGroupModel(adminPanel).loadGroups();
      }
    } catch (IOException e) {
      JOptionPane.showMessageDialog(adminPanel, e.getMessage(), "Error storing config", JOptionPane.ERROR_MESSAGE);
    } catch (InstantiationException e) {
      JOptionPane.showMessageDialog(adminPanel, e.getMessage(), "Error creating permission", JOptionPane.ERROR_MESSAGE);
    }
  }

  public GroupConfigAction(UserAdministrationPanel adminPanel, String groupName) {
    this.adminPanel = adminPanel;
    this.groupName = groupName;
  }
}
