/*
 * Edits a tag library archive as a tree shown in a NamingTreePanel. When no archive exists yet,
 * init builds a default TagLibrary backed by an in-memory context. openFile replaces it with one
 * read from a URL context, and setArchive reloads the panel kept in contentPanel. saveContent
 * passes the archive to the inherited saveConfig, and onContextChanged forwards context switches
 * to the panel.
 */
package com.dorbevel;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.naming.Context;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class ArchiveEditorFrame extends DocumentFrame {
    public ArchiveEditorFrame(AppFrame parent, String url) {
        super(parent, url);
    }

    public JComponent createContentPane() {
        try {
            // Returns a new panel that is not stored in contentPanel; a load failure is rethrown
            // unchecked because this method declares no checked exception.
            NamingTreePanel contents = new NamingTreePanel(archive, false);
            contents.load(archive);
            return contents;
        } catch (InstantiationException ex) {
            throw new RuntimeException(ex.toString());
        }
    }

    public void setArchive(TagLibrary archive) throws InstantiationException {
        this.archive = archive;
        // Requires init to have created contentPanel first.
        contentPanel.load(archive);
    }

    public void exportTo(File file) throws IOException {
        Set exclude = new HashSet();
        exclude.add("dat");
        exclude.add("codebase");
        exclude.add("sln");
        exclude.add("vjp");
        exclude.add("java");
    }

    public String adjustPath(String url, boolean exact) {
        if (exact || url.endsWith(".jar")) {
            return url;
        } else {
            return url + ".jar";
        }
    }

    protected void preInit() {}

    public void init() {
        if (archive == null) {
            archive = new TagLibrary();
            // A new archive gets one in-memory context named "Archive" so the tree has a root to
            // show.
            archive.addContext(new MemoryContext("Archive", null, false));
        }

        contentPanel = new NamingTreePanel(archive, false);
        try {
            contentPanel.load(archive);
        } catch (InstantiationException ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Error loading taglib", JOptionPane.ERROR_MESSAGE);
        }
        setContentPane(contentPanel);
    }

    public void onContextChanged(Context ctx) {
        contentPanel.bindContext(ctx);
    }

    protected NamingTreePanel contentPanel;

    public void saveContent() throws IOException {
        if (archive == null) return;

        saveConfig(archive);
    }

    public void openFile(String name) throws IOException {
        if (name.endsWith("META-INF/taglib.tld"))
            name = name.substring(0, name.length() - "META-INF/taglib.tld".length());

        try {
            archive = new TagLibrary();
            try {
                // A missing config file is not an error: the archive stays empty but is still
                // shown and titled.
                archive.addContext(ContextUtils.openUrlContext(new File(name).toURL(), false));
                archive.load();
            } catch (com.dorbevel.server.ConfigFileNotFoundException fe) {
                // ignore
            } catch (IOException ioe) {
                // Only an IOException carrying exactly this message, compared without case, counts
                // as a missing archive; any other is rethrown before setArchive, so the panel and
                // title stay as they were.
                if (!"Could not load from that location".equalsIgnoreCase(ioe.getMessage()))
                    throw ioe;
            }
            setArchive(archive);
            setTitle(name);
        } catch (InstantiationException ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Error loading taglib", JOptionPane.ERROR_MESSAGE);
            // After a load error the field is reset to a fresh TagLibrary and the title is not
            // changed.
            archive = new TagLibrary();
        }
    }

    protected TagLibrary archive;
}
