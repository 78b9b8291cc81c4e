/*
 * Builds a username, password and optional domain form, and can show it as a modal OK/Cancel
 * dialog. The constructor creates the fields through initComponents, pre-fills any non-null
 * values, and lays them out in a two-column grid; the domain row is added only when asked for.
 * showLoginDialog blocks until the dialog closes and, after OK, reads the three fields into a
 * StringTriple through buildCredentials.
 */
package com.dorbevel.gui;

import com.dorbevel.StringTriple;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class AuthenticationPanel extends javax.swing.JPanel
{
  public StringTriple buildCredentials()
  {
    // The domain text is read even when its row was never added, so it is then the pre-filled
    // value or empty.
    return new StringTriple(usernameField.getText(), passwordField.getText(),
			    domainField.getText());
  }
  
  /**
   * Shows the panel in a modal OK/Cancel dialog and returns the field contents once it closes, or
   * null unless OK was chosen.
   */
  public static StringTriple showLoginDialog(javax.swing.JComponent parent,
					     String user,
					     String password,
					     String domain)
  {
    AuthenticationPanel panel = new AuthenticationPanel(true, user, password,
							domain);
    
    JOptionPane pane = new javax.swing.JOptionPane(panel,
				JOptionPane.QUESTION_MESSAGE,
				JOptionPane.OK_CANCEL_OPTION);
    // The dialog has an empty title and blocks in show() until a button is pressed or the window
    // is closed.
    javax.swing.JDialog dialog = pane.createDialog(parent, "");
    dialog.show();
    dialog.dispose();
    // Only the OK button's Integer counts as acceptance; Cancel, or any other value such as after
    // closing the window, returns null.
    if (!Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue()))
      return null;
    return panel.buildCredentials();
  }
  protected JTextField domainField;
  protected JTextField passwordField;
  protected JTextField usernameField;
  
  private final void initComponents()
  {
    usernameField = new JTextField();
    passwordField = new JPasswordField();
    domainField = new JTextField();
  }
  
  //--------------------------------------------------------------------------
  //-------
  //------- constructor
  //-------
  //--------------------------------------------------------------------------
  
  public AuthenticationPanel(boolean domain)
  {
    this(domain, null, null, null);
  }
  public AuthenticationPanel(boolean domain, String user, String password,
			     String domainOrServer)
  {
    initComponents();
    if (user != null)
      usernameField.setText(user);
    if (password != null)
      passwordField.setText(password);
    if (domainOrServer != null)
      domainField.setText(domainOrServer);
    
    // The grid always has three rows, so without the domain row the last row stays empty.
    setLayout(new java.awt.GridLayout(3, 2));
    javax.swing.JLabel temp = new javax.swing.JLabel("Username");
    add(temp);
    add(usernameField);
    temp = new javax.swing.JLabel("Password");
    add(temp);
    add(passwordField);
    if (domain) {
      temp = new javax.swing.JLabel("Domain/Server");
      add(temp);
      add(domainField);
    }
  }
}
