/*
 * Runnable behind the "Add user" dialog of a user administration panel. It reads every group from
 * the panel's administrator and offers the group names in a user properties form. On OK it adds
 * the user through the panel's interactor and reloads the panel's user model. Any failure is
 * reported in an error dialog owned by the panel.
 */
package com.dorbevel;

import com.dorbevel.gui.server.user.UserAdministrationPanel;
import com.dorbevel.gui.server.user.UserPropertiesPanel;
import com.dorbevel.security.UserAlreadyExistsException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JOptionPane;

final public class AddUserAction implements Runnable {

  final UserAdministrationPanel owner;

  public final void run ()
  {
    try {
      // The range 0 to Integer.MAX_VALUE asks for all groups. The result is wrapped in a HashSet
      // before the names are extracted.
      Set groupNames
	= UserAdministrationPanel.getGroupNames
	  (new HashSet (UserAdministrationPanel.getInteractor (owner)
			  .getAdministrator ()
			  .getGroups (0, Integer.MAX_VALUE, true)));

      // TreeSet sorts the names by natural order, so the form lists groups alphabetically.
      UserPropertiesPanel propPanel = new UserPropertiesPanel
	(new TreeSet (groupNames));


      int result = JOptionPane.showOptionDialog
	(owner, propPanel, "Add user",
	 JOptionPane.OK_CANCEL_OPTION,
	 JOptionPane.QUESTION_MESSAGE,
	 null, null, null);

      // Cancel, or closing the dialog, returns another value, so nothing is added.
      if (result == JOptionPane.OK_OPTION) {
	try {
	  UserAdministrationPanel.getInteractor (owner)
	    .addUser (propPanel.getUserInfo ());

	  // The user list is reloaded only after a successful add.
	  UserAdministrationPanel.getUserModel (owner).loadUsers ();
	}
	catch (UserAlreadyExistsException e) {
	  JOptionPane.showMessageDialog
	    (owner, e.getMessage (), "User already exists",
	     JOptionPane.ERROR_MESSAGE);
	}
	catch (InstantiationException e) {
	  JOptionPane.showMessageDialog
	    (owner, e.getMessage (), "Error creating user",
	     JOptionPane.ERROR_MESSAGE);
        }
      }
    }
    catch (IOException e) {
      // An IOException from any call in the outer try ends here, including the add and the reload.
      JOptionPane.showMessageDialog
	(owner, e.getMessage (), "Error storing config",
	 JOptionPane.ERROR_MESSAGE);
    }
  }

  public AddUserAction (UserAdministrationPanel owner)
  {
    this.owner = owner;
  }
}
