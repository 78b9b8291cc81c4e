/*
 * Wizard page that collects the administrator password twice and, on leaving the page, writes it
 * to the account named "admin". Both password fields report every edit through the
 * DocumentListener methods, which ask the wizard to update its buttons. isComplete accepts the
 * page only when the password is non-empty and identical to its confirmation. getNextPage takes
 * the server configuration from the wizard's "serverConfig" value, creates or updates the admin
 * user, stores the user manager, and then moves on to the compiler page.
 */
package com.dorbevel;

import com.dorbevel.security.User;
import com.dorbevel.security.UserAlreadyExistsException;

import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class AdminPasswordDialog
  extends ConfigPanel
  implements DocumentListener
{
  private JPasswordField password = new JPasswordField();
  private JPasswordField confirmPassword = new JPasswordField();
  
  public void insertUpdate(DocumentEvent e)
  {
    changedUpdate(e);
  }
  
  /**
   * insertUpdate and removeUpdate also forward here, so any insertion, deletion or attribute
   * change in either field asks the wizard to update its buttons.
   */
  public void changedUpdate(DocumentEvent e)
  {
    getWizard().updateButtons();
  }
  
  public AdminPasswordDialog()
  {
    super("Enter admin user password", true);
    
    add(new JLabel("Password"));
    add(this.password);
    
    add(new JLabel("Password (confirmation)"));
    add(this.confirmPassword);
    
    this.password.getDocument().addDocumentListener(this);
    this.confirmPassword.getDocument().addDocumentListener(this);
    
    this.password.setToolTipText("Password for the administrator account");
    this.confirmPassword.setToolTipText("Confirmed password for the administration account");
  }
  
  public ViewComponent getNextPage()
  {
    ServerConfig sc = (ApplicationDescriptor)getWizard().getValue("serverConfig");
    try
    {
      // An existing admin account is reused; if there is none, it is created with the entered
      // password. In both cases the password is then set, and a DefaultUser is reactivated, before
      // the user manager is stored.
      User user = sc.getUserManager().getUser("admin");
      if (user == null) {
        user = sc.getUserManager().createUser("admin", new String(this.password.getPassword()));
      }
      user.setPassword(new String(this.password.getPassword()));
      if ((user instanceof DefaultUser)) {
        ((DefaultUser)user).setDeactivated(false);
      }
      
      sc.getUserManager().store();
    }
    catch (UserAlreadyExistsException e) {}catch (InstantiationException e)
    {
      JOptionPane.showMessageDialog(this, e.getMessage(), "Error creating admin user", 0);
    }
    catch (IOException e)
    {
      JOptionPane.showMessageDialog(this, e.getMessage(), "IO Error creating admin user", 0);
    }
    // The next page is returned even when creating or storing the user failed and an error dialog
    // was shown.
    return new JreCompilerDialog((ApplicationServerConfig)sc);
  }
  
  public void removeUpdate(DocumentEvent e)
  {
    changedUpdate(e);
  }
  
  public boolean isComplete()
  {
    // For example, "abc" with confirmation "abc" completes, "abc" with "abd" does not, and an
    // empty password never completes.
    return (this.password.getPassword() != null) && (this.password.getPassword().length > 0) && (new String(this.password.getPassword()).equals(new String(this.confirmPassword.getPassword())));
  }
}
