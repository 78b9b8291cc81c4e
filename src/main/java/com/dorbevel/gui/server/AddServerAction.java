/*
 * Collects a login and a server location from a dialog and adds the resulting host to the
 * console's selected document frame.
 */
package com.dorbevel.gui.server;

import com.dorbevel.StringTriple;
import com.dorbevel.gui.AuthenticationPanel;

import java.awt.event.ActionEvent;
import java.net.PasswordAuthentication;

import javax.swing.AbstractAction;

public class AddServerAction extends AbstractAction {
    private ServiceConsole console;
    private String initialHostName;

    public void actionPerformed(ActionEvent e) {
        ServiceConsoleDocumentFrame frame;
        frame = (ServiceConsoleDocumentFrame) console.getSelectedFrame();

        // With no selected frame there is nowhere to add the host, so no dialog is shown.
        if (frame == null)
            return;

        StringTriple st = AuthenticationPanel.showLoginDialog(null, System.getProperty("user.name"), null, (initialHostName == null ? "ormi://" : initialHostName));

        // The third string is the location, and null or blank input adds nothing.
        if ((st != null) && (st.getThird() != null) && (!st.getThird().trim().equals(""))) {
            Host host = new Host();

            String location = st.getThird();

            if (!location.startsWith("ormi://"))
                location = "ormi://" + location;

            host.setUrl(location);
            // A missing password stays null instead of becoming an empty char array.
            host.setAuthentication(new PasswordAuthentication(st.getFirst(),
                    (st.getSecond() == null ? null : st.getSecond()
                            .toCharArray())));

            frame.addHost(host);
        }
    }

    public AddServerAction(ServiceConsole console, String label) {
        this(console, label, null);
    }

    public AddServerAction(ServiceConsole console, String label, String initialHostName) {
        super(label);
        this.console = console;
        this.initialHostName = initialHostName;
    }
}
