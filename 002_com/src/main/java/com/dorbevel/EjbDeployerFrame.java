/*
 * Application frame for the EJB deployer. Localized messages are loaded once for the class. The
 * constructor sets the window icon, builds a deployer panel from the settings and loads the given
 * archive into it. New documents open as EjbJarFrame windows numbered through nextFrameId. The
 * file chooser accepts directories and any path ending in .jar or ejb-jar.xml.
 */
package com.dorbevel;

import java.io.IOException;

import javax.swing.JMenuBar;
import javax.swing.filechooser.FileFilter;

public class EjbDeployerFrame extends AppFrame {
    static public LocalizedMessages deployerLog = LocalizedMessages.load("com/dorbevel/client/ejbdeployer/EJBDeployer");

    protected EjbDeploymentManager archive;
    protected ApplicationDeployer settings;

    protected EjbJarDescriptor ejbJar;
    protected EjbDeployerPanel editor;

    public void loadArchive(EjbDeploymentManager archive) throws InstantiationException, IOException {
        ejbJar = archive.getDeployment();
        this.editor.loadArchive(archive);
    }
    protected void customizeMenuBar(JMenuBar mb) {
    }
    public EjbDeployerFrame(EjbDeploymentManager archive, ApplicationDeployer settings) throws InstantiationException, IOException {
        super("ejbdeployer", EjbDeployerFrame.deployerLog, null, null);
        this.archive = archive;
        this.settings = settings;
        this.setIconImage(
            this.getToolkit().getImage(
                this.getClass().getClassLoader().getResource("icons/bean16x16-non-transparent.gif")
            )
        );

        // The editor must exist before loadArchive runs, because loadArchive hands the archive
        // straight to it.
        this.editor = new EjbDeployerPanel(settings);
        loadArchive(archive); 
    }
    public FileFilter getFileFilter() {
        return new ExtensionFileFilter("EJB-Jar", new String[] { ".jar", "ejb-jar.xml"}, true);
    }
    public DocumentFrame createFrame() {
        return new EjbJarFrame(this, "Unnamed EJB-Jar " + this.nextFrameId());
    }
}
