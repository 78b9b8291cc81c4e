/*
 * Edits an application-client archive as a tree of naming contexts inside a document frame.
 * openFile creates the ApplicationClientArchive held in client, or init and saveContent create one
 * when it is still null. setClient and init hand that archive to the NamingTreePanel2 kept in
 * contentPanel, and onContextChanged forwards later context switches to the same panel. exportTo
 * first makes sure the archive carries a JNDI properties entry, then writes its context to a file,
 * while saveContent stores the archive through the inherited saveConfig.
 */
package com.dorbevel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class ApplicationClientFrame extends DocumentFrame {
    public ApplicationClientFrame(AppFrame parent, String url) {
        super(parent, url);
    }

    /**
     * Builds a separate panel from the current client; unlike init it does not store the panel in
     * contentPanel, so later setClient calls do not reach it.
     */
    public JComponent createContentPane() {
        NamingTreePanel2 contents = new NamingTreePanel2(client, false);
        contents.setContext(client);
        return contents;
    }

    public void setClient(ApplicationClientArchive client) {
        this.client = client;
        // contentPanel must already exist, so init has to run before setClient or openFile.
        contentPanel.setContext(client);
    }

    public void exportTo(File file) throws IOException {
        Set exclude = new HashSet();
        exclude.add("dat");
        exclude.add("codebase");
        exclude.add("sln");
        exclude.add("vjp");
        exclude.add("java");

        try {
            // The lookup only probes whether the entry exists; a NamingException means it is
            // missing, so one is created holding a single initial-context-factory property
            // serialized with Properties.store.
            client.getContext().lookup("jndi.properties");
        } catch (NamingException ex) {
            Properties props = new Properties();
            props.put("java.naming.factory.initial", "com.dorbevel.server.ApplicationClientInitialContextFactory");

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            props.store(out, "JNDI Properties (Orion)");
            try {
                // If binding fails the export still runs, just without the entry.
                client.getContext().bind("jndi.properties", out.toByteArray());
            } catch (NamingException ignoreEx) {
                // ignore
            }
        }
        // Exports every name the set filter does not match, so entries matched by the five listed
        // strings are left out.
        exportContext(file, client.getContext(), new NegatedNameFilter(new SetNameFilter(exclude)));
    }

    public String adjustPath(String url, boolean exact) {
        // Example: "client" becomes "client.jar", while "client.jar", or any url with exact set,
        // is returned unchanged.
        if (exact || url.endsWith(".jar")) {
            return url;
        } else {
            return url + ".jar";
        }
    }

    protected void preInit() {
        client = new ApplicationClientArchive("the client");
    }

    public void init() {
        if (client == null)
            client = new ApplicationClientArchive("the client");
        contentPanel = new NamingTreePanel2(client, false);
        contentPanel.setContext(client);
        setContentPane(contentPanel);
    }

    public void onContextChanged(Context ctx) {
        contentPanel.bindContext(ctx);
    }

    protected NamingTreePanel2 contentPanel;

    public void saveContent() throws IOException {
        if (client == null)
            client = ApplicationClientArchive.fromUrl("the client", file.toURL(), getClass().getClassLoader());

        saveConfig(client);
    }

    public void openFile(String name) throws IOException {
        // A path to the descriptor itself is cut back to the archive root, so
        // "app/META-INF/application-client.xml" opens "app/".
        if (name.endsWith("META-INF/application-client.xml"))
            name = name.substring(0, name.length() - "META-INF/application-client.xml".length());

        // Relative names resolve against the current working directory.
        client = ApplicationClientArchive.fromUrl("the client", UrlUtil.resolveUrl(new File(".").toURL(), name), getClass().getClassLoader());
        setTitle(name);
        try {

            // Probing the descriptor first lets an archive without one skip load and open as an
            // empty client.
            client.getContext().lookup("META-INF/application-client.xml");
            client.load();

        } catch (NamingException ex) {
            // ignore, an empty client.
        } catch (InstantiationException ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Error loading archive", JOptionPane.ERROR_MESSAGE);
        }
        setClient(client);
    }

    protected ApplicationClientArchive client;
}
