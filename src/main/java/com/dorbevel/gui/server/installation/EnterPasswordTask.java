/*
 * Collects the admin password twice and, when the wizard moves on, creates or updates the "admin"
 * user in the user manager of the descriptor stored under the wizard attribute "serverConfig".
 * Both password fields use this object as their document listener, so every edit to either field
 * calls the wizard's refresh. isExpandable reports true only for a non-empty password that equals
 * its confirmation. getNextTask always returns a JRE and compiler step for the same descriptor,
 * whether or not storing the user succeeded.
 */
package com.dorbevel.gui.server.installation;

import com.dorbevel.ApplicationDescriptor;
import com.dorbevel.gui.wizard.AbstractWizardTask;
import com.dorbevel.security.User;
import com.dorbevel.security.UserAlreadyExistsException;

import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.event.DocumentEvent;

/**
 * Allows the user to set the admin password
 */
public class EnterPasswordTask extends AbstractWizardTask implements javax.swing.event.DocumentListener
{
  private JPasswordField passwordField;
  private JPasswordField confirmationField;

  public com.dorbevel.TreeItem getNextTask()
  {
    // OrionInstallation.runInstallation puts the loaded XMLApplicationServerConfig into the wizard
    // attributes under this key.
    ApplicationDescriptor descriptor = (ApplicationDescriptor) getWizard().getAttribute("serverConfig");

    // A failure stops the remaining steps. A UserAlreadyExistsException from createUser silently
    // skips setPassword and store, while the other two exceptions show a dialog. In every case the
    // method still returns the next step.
    try
    {
      // Try to create the "admin" user

      User adminUser = descriptor.getUserManager().getUser("admin");
      // A new admin is created with the entered password. The password is then set again below in
      // either case, so an existing admin also gets the new password.
      if (adminUser == null)
        adminUser = descriptor.getUserManager().createUser("admin", new String(passwordField.getPassword()));

      adminUser.setPassword(new String(passwordField.getPassword()));

      // Only a DefaultUser is reactivated here; other User types are left untouched.
      if (adminUser instanceof com.dorbevel.DefaultUser)
        ((com.dorbevel.DefaultUser) adminUser).setDeactivated(false);

      descriptor.getUserManager().store();

    } catch (UserAlreadyExistsException e)
    {
      // Completely ignored
    } catch (InstantiationException e)
    {
      JOptionPane.showMessageDialog(this, e.getMessage(), "Error creating admin user", JOptionPane.ERROR_MESSAGE);
    } catch (IOException e)
    {
      JOptionPane.showMessageDialog(this, e.getMessage(), "IO Error creating admin user", JOptionPane.ERROR_MESSAGE);
    }

    // The cast needs the descriptor to be an XMLApplicationServerConfig, as OrionInstallation
    // supplies; any other type throws ClassCastException.
    return new JREAndCompilerSelectionTask((com.dorbevel.server.XMLApplicationServerConfig) descriptor);
  }

  /**
   * The remove and insert callbacks forward here, so deleting, typing or changing an attribute in
   * either field all refresh the wizard the same way.
   */
  public void changedUpdate(DocumentEvent e)
  {
    getWizard().refresh();
  }

  public void removeUpdate(DocumentEvent e)
  {
    changedUpdate(e);
  }

  public void insertUpdate(DocumentEvent e)
  {
    changedUpdate(e);
  }

  public boolean isExpandable()
  {
    // Examples: "abc"/"abc" gives true; ""/"" gives false because the length is 0; "abc"/"abd"
    // gives false.
    return (passwordField.getPassword() != null)
      && (passwordField.getPassword().length > 0)
      && new String(passwordField.getPassword()).equals(new String(confirmationField.getPassword()));
  }

  private final void initComponents()
  {
    passwordField = new javax.swing.JPasswordField();
    confirmationField = new javax.swing.JPasswordField();
  }


  public EnterPasswordTask()
  {
    super("Enter admin user password", true);

    // The fields must exist before they are added and before listeners are attached, so this runs
    // first.
    initComponents();

    add(new JLabel("Password"));
    add(passwordField);
    add(new JLabel("Password (confirmation)"));
    add(confirmationField);

    // Both documents are watched, since a change to either one can make the two entries start or
    // stop matching.
    passwordField.getDocument().addDocumentListener(this);
    confirmationField.getDocument().addDocumentListener(this);
    passwordField.setToolTipText("Password for the administrator account");
    confirmationField.setToolTipText("Confirmed password for the administration account");
  }
}
