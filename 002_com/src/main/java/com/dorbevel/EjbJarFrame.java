/*
 * Document window for editing one EJB-Jar. An archive manager is built over a naming context: an
 * in-memory context for a new document, the application's context, or a URL context opened from a
 * path. Its deployment descriptor is kept in ejbJar and shown in a TableTreePanel. init and
 * preInit both create an empty "Unnamed EJB-Jar" archive; openFile replaces it, and saving and
 * exporting work from the descriptor and its context.
 */
package com.dorbevel;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

import javax.naming.Context;
import javax.swing.JComponent;

public class EjbJarFrame extends DocumentFrame {
    protected EjbDeploymentManager archive;
    protected EjbJarDescriptor ejbJar;
    protected TableTreePanel editor;
    /**
     * A new empty archive is built only when no descriptor exists, so one made earlier, for
     * example by preInit, is kept. Checked exceptions become unchecked ones because init declares
     * none.
     */
    public void init() {
        if (this.ejbJar==null) {
            try {
                this.archive = new EjbDeploymentManager(
                    null, 
                    null, 
                    new MemoryContext("Archive", null, false), 
                    null, 
                    this.getClass().getClassLoader(), 
                    null, 
                    false, 
                    new JndiClassLoader(this.getClass().getClassLoader(), null, null, null)
                );
                this.ejbJar = this.archive.getOrCreateDeployment();
                this.ejbJar.setClassName("Unnamed EJB-Jar");
            } catch (InstantiationException e) {
                throw new InstantiationError(e.getMessage());
            }
        }
        // If the panel cannot be built, the exception is rethrown unchecked and the content pane is not
        // replaced.
        try {
            this.editor = new TableTreePanel(this.archive, false);
            setContentPane(editor);
        } catch (InstantiationException e) {
            throw new InstantiationError(e.getMessage());
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }
    /**
     * Uses editor, so init must have run first. openFile depends on this too.
     */
    public void loadArchive(EjbDeploymentManager archive) throws InstantiationException, IOException {
        this.ejbJar = archive.getDeployment();
        this.editor.setup(archive);
    }
    public void saveContent() throws IOException {
        // A frame with no descriptor has nothing to save and returns without writing.
        if (this.ejbJar==null) return;
        this.saveConfig(this.ejbJar);
    }
    public EjbJarFrame(AppFrame app, String title) {
        super(app, title);
    }
    public JComponent createContentPane() {
        try {
            return new TableTreePanel(this.archive, false);
        } catch (InstantiationException e) {
            throw new RuntimeException(e.toString());
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }
    /**
     * NegatedNameFilter wraps the filter over these five names, so only context entries that the
     * set filter does not match are exported.
     */
    public void exportTo(File file) throws IOException {
        Set skippables = new HashSet();
        skippables.add("dat");
        skippables.add("codebase");
        skippables.add("sln");
        skippables.add("vjp");
        skippables.add("java");
        this.exportContext(file, this.ejbJar.getContext(), new NegatedNameFilter(new SetNameFilter(skippables)));
    }
    /**
     * Save paths get a .jar suffix unless they already have one, while export paths pass through
     * unchanged. For example, "beans" is saved as "beans.jar".
     */
    public String adjustPath(String path, boolean export) {
        if (export || path.endsWith(".jar")) return path;
        return path + ".jar";
    }
    
    /**
     * Builds the same empty archive as init, but any failure is only printed, which leaves archive
     * or ejbJar null.
     */
    protected void preInit() {
        try {
            this.archive = new EjbDeploymentManager(
                null, 
                null, 
                new MemoryContext("Archive", null, false), 
                null, 
                this.getClass().getClassLoader(), 
                null, 
                false, 
                new JndiClassLoader(this.getClass().getClassLoader(), null, null, null)
            );
            this.ejbJar = this.archive.getOrCreateDeployment();
            this.ejbJar.setClassName("Unnamed EJB-Jar");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * When the application has a context, path is ignored and the archive is read from that
     * context. Otherwise path is resolved against the working directory.
     */
    public void openFile(String path) throws IOException {
        if (app.getContext()!=null) {
            try {
                this.archive = new EjbDeploymentManager(
                    null, 
                    null, 
                    app.getContext(), 
                    null, 
                    this.getClass().getClassLoader(), 
                    null, 
                    false, 
                    new JndiClassLoader(this.getClass().getClassLoader(), null, null, null)
                );
                this.loadArchive(this.archive);
            } catch (InstantiationException e) {
                // The trace is written to err.out in the working directory and to standard error.
                // In this branch the failure is not rethrown.
                PrintWriter log = new PrintWriter(new FileWriter("err.out"), true);
                e.printStackTrace(log);
                log.close();
                e.printStackTrace();
            }
        } else {
            // fixup if "/META-INF/ejb-jar.xml" was appended to ?
            if (path.endsWith("META-INF/ejb-jar.xml")) {
                // Example: "/tmp/app/META-INF/ejb-jar.xml" becomes "/tmp/app/", so the archive
                // root is opened instead of the descriptor file.
                path = path.substring(
                    0, path.length() - "META-INF/ejb-jar.xml".length()
                );
            }
            try {
                this.archive = new EjbDeploymentManager(
                    null, 
                    null, 
                    ContextUtils.openUrlContext(UrlUtil.resolveUrl(new File(".").toURL(), path), false), 
                    null, 
                    this.getClass().getClassLoader(), 
                    null, 
                    false, 
                    new JndiClassLoader(this.getClass().getClassLoader(), null, null, null)
                );
                this.loadArchive(this.archive);
                this.setTitle(path);
            } catch (InstantiationException e) {
                PrintWriter log = new PrintWriter(new FileWriter("err.out"), true);
                e.printStackTrace(log);
                log.close();
                e.printStackTrace();
                // Unlike the context branch, this branch reports the failure to the caller as an
                // IOException.
                throw new IOException(e.toString());
            }
        }
    }
    public EjbJarDescriptor getEjbJar() {
        return ejbJar;
    }
    public void onContextChanged(Context context) {
        this.editor.onContextChanged(context);
    }
}
