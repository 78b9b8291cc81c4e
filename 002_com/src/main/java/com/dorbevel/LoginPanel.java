/*
 * Form for a username, a password and, optionally, a host name, laid out as label and field pairs
 * in a three-row grid. showLoginDialog puts a prefilled form into an OK/Cancel option dialog and
 * reads the three fields back as Credentials once it closes. The fields are read whichever button
 * closed the dialog.
 */
package com.dorbevel;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class LoginPanel extends javax.swing.JPanel
{
    public static Credentials showLoginDialog (javax.swing.JComponent parent, String username, String password, String hostname)
    {
        LoginPanel panel = new LoginPanel (true, username, password, hostname);
        JOptionPane optionPane = new JOptionPane(panel, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);

        optionPane.setIcon(DetailTreePanel.IconSet.getIcon("addServer"));
        javax.swing.JDialog option = optionPane.createDialog(parent, "");
        // The dialog from JOptionPane.createDialog is modal, so show blocks until the user closes
        // it, and dispose then releases it.
        option.show();
        option.dispose();

        return panel.getCredentials();
    }

    public LoginPanel (boolean showHostname)
    {
        this (showHostname, null, null, null);
    }

    public LoginPanel (boolean showHostname, String username, String password, String hostname)
    {
        // A null argument leaves the matching field empty.
        if (username != null) usernameField.setText (username);
        if (password != null) passwordField.setText (password);
        if (hostname != null) hostnameField.setText (hostname);

        setLayout (new java.awt.GridLayout (3,2));
        add (new JLabel ("Username"));
        add (usernameField);
        add (new JLabel ("Password"));
        add (passwordField);
        if (showHostname)
        {
            add (new JLabel ("Domain/Server"));
            add (hostnameField);
        }
    }

    public Credentials getCredentials ()
    {
        // The host field is read even when it was not added to the panel, in which case it holds
        // only the text given to the constructor.
        return new Credentials (usernameField.getText(), passwordField.getText(), hostnameField.getText());
    }

    protected JTextField usernameField = new JTextField();
    protected JTextField passwordField = new JPasswordField();
    protected JTextField hostnameField = new JTextField();
}
