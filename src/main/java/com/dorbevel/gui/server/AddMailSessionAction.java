/*
 * Asks for a mail session location, then adds a session at that location with an empty property
 * set to the application through its interactor.
 */
package com.dorbevel.gui.server;

import com.dorbevel.server.deployment.MailSessionInfo;

import java.awt.event.ActionEvent;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class AddMailSessionAction extends AbstractAction {
    private ApplicationInteractor interactor;

    public void actionPerformed(ActionEvent e) {
        String location = JOptionPane.showInputDialog(null,
                ServiceConsole.strings.getString("mail.specifyLocation"),
                ServiceConsole.strings.getString("mail.add"), JOptionPane.QUESTION_MESSAGE);

        // Cancel gives null and an empty answer has length 0, so both add nothing; text made only
        // of spaces still passes.
        if ((location != null) && (location.length() > 0)) {
            Properties props = new Properties();

            MailSessionInfo msi = new MailSessionInfo(location, props);

            try {
                // Any exception from the add is shown as the localized error text, a colon and the
                // exception message, so a failure never leaves the action.
                interactor.addMailSession(msi);
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(null, ServiceConsole.strings
                        .getString("mail.addError")
                        + ':' + ex.getMessage(), ServiceConsole.strings.getString("error"),
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    public AddMailSessionAction(String name, ApplicationInteractor interactor) {
        super(name);
        this.interactor = interactor;
    }
}
