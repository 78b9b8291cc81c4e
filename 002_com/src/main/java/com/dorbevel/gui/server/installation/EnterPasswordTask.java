/*
 * Wizard step that collects the administrator password twice and then writes it into the server's
 * user store before moving on to the JRE and compiler step. Each edit in either field calls
 * _nsc()._ndb(), and _nfb accepts only a non-empty password that matches its confirmation. _ngb
 * reads the shared "serverConfig" value from _nsc(), creates or updates the "admin" user, stores
 * it, and hands the same config to the next task.
 */
package com.dorbevel.gui.server.installation;

import com.dorbevel._bh;
import com.dorbevel._cl;
import com.dorbevel._gh;
import com.dorbevel._sh;
import com.dorbevel.gui.wizard.AbstractWizardTask;
import com.dorbevel.security.User;
import com.dorbevel.security.UserAlreadyExistsException;
import com.dorbevel.server.XMLApplicationServerConfig;

import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class EnterPasswordTask extends AbstractWizardTask implements DocumentListener {
    private JPasswordField passwordField;
    private JPasswordField confirmationField;

    public EnterPasswordTask() {
        super("Enter admin user password", true);
        this.passwordField = new JPasswordField();
        this.confirmationField = new JPasswordField();

        this.add(new JLabel("Password"));
        this.add(this.passwordField);
        this.add(new JLabel("Password (confirmation)"));
        this.add(this.confirmationField);
        this.passwordField.getDocument().addDocumentListener(this);
        this.confirmationField.getDocument().addDocumentListener(this);
        this.passwordField.setToolTipText("Password for the administrator account");
        this.confirmationField.setToolTipText("Confirmed password for the administration account");
    }

    /**
     * Errors from creating or storing the user are shown in a dialog, but the next task is still
     * returned. The value stored under "serverConfig" must be both an _bh and an
     * XMLApplicationServerConfig, or the casts throw ClassCastException.
     */
    public _gh _ngb() {
        _cl serverConfig = (_bh) this._nsc()._ajc("serverConfig");

        try {
            User user = serverConfig._drb().getUser("admin");

            if (user == null) {
                // A missing admin user is created here, and setPassword below then runs for new
                // and existing users alike. If createUser throws UserAlreadyExistsException, no
                // password is set and nothing is stored.
                user = serverConfig._drb().createUser("admin", new String(this.passwordField.getPassword()));
            }

            user.setPassword(new String(this.passwordField.getPassword()));

            // Only users of type _sh get _uvd(false); other User implementations skip this step.
            if (user instanceof _sh) {
                ((_sh) user)._uvd(false);
            }

            serverConfig._drb().store();
        } catch (UserAlreadyExistsException ex) {
        } catch (InstantiationException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Error creating admin user", JOptionPane.ERROR_MESSAGE);
        } catch (IOException ioe) {
            JOptionPane.showMessageDialog(this, ioe.getMessage(), "IO Error creating admin user", JOptionPane.ERROR_MESSAGE);
        }

        return new JREAndCompilerSelectionTask((XMLApplicationServerConfig) serverConfig);
    }

    /**
     * All three DocumentListener callbacks lead here, so any change in either field triggers
     * _nsc()._ndb().
     */
    public void changedUpdate(DocumentEvent event) {
        this._nsc()._ndb();
    }

    public void removeUpdate(DocumentEvent event) {
        this.changedUpdate(event);
    }

    public void insertUpdate(DocumentEvent event) {
        this.changedUpdate(event);
    }

    // The task is complete once a non-empty password has been entered and confirmed.
    public boolean _nfb() {
        // The length check rejects an empty password even when the confirmation is also empty: ""
        // with "" gives false, while "abc" with "abc" gives true.
        return this.passwordField.getPassword() != null && this.passwordField.getPassword().length > 0 &&
                new String(this.passwordField.getPassword()).equals(new String(this.confirmationField.getPassword()));
    }
}
