/*
 * Edits one EJB package in an internal frame and handles loading it, saving it and exporting it.
 * buildUi creates the EJBPackagePanel and installs a default package. loadPackage parses a
 * ".skeleton" XML file, using this frame as the entity resolver, and installs the result.
 * saveDocument writes the panel's package back to packageFile. exportDocument asks which EJB
 * version to use, picks a directory, and has the package generate its sources and descriptor
 * there. packageFile, exportDirectory and saveFailed hold the state that these steps share, and
 * confirmClose depends on the flag that saveDocument sets.
 */
package com.dorbevel.client.ejbmaker;

import com.dorbevel.ComponentUtils;
import com.dorbevel.ExtensionFileFilter;
import com.dorbevel.ExtensionFileFilter3;
import com.dorbevel.client.assembler.Assembler;
import com.dorbevel.client.assembler.AssemblerDocumentFrame;
import com.dorbevel.xml.XMLUtils;

import java.awt.GridLayout;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.naming.Context;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class EJBMakerDocumentFrame extends AssemblerDocumentFrame implements EntityResolver {
    /**
     * Created in buildUi before setPackage is first called; every load, save and export goes
     * through the package this panel holds.
     */
    protected EJBPackagePanel packagePanel;

    /**
     * Stays null until the first load or save; confirmClose asks about saving only when it is set,
     * and saveDocument shows a chooser while it is null.
     */
    protected File packageFile;
    /**
     * Remembered between exports, and also restored from the package's location by setPackage, so
     * later exports can skip the directory chooser.
     */
    protected File exportDirectory;
    /**
     * saveDocument returns void, so it reports failure through this flag, which it resets at
     * entry; confirmClose reads it right after saving.
     */
    private boolean saveFailed;

    public EJBMakerDocumentFrame(Assembler assembler, String docName) {
        super(assembler, docName);
        buildUi();
    }

    /**
     * Ignores both ids and always hands the parser the DTD bundled on the classpath, so validation
     * does not depend on the network.
     */
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(
                getClass().getClassLoader().
                        getResourceAsStream("META-INF/ejb-package-skeleton.dtd"));
    }

    public void buildUi() {
        getContentPane().setLayout(new GridLayout(1, 1));
        packagePanel = new EJBPackagePanel();
        // packagePanel must exist by this point, because setPackage hands the package straight to
        // it.
        setPackage(EJBPackage.createDefault());
        getContentPane().add(packagePanel);
        pack();
        setBounds(10, 20, 400, 500);
        setVisible(true);
    }

    public JComponent createContentComponent() {
        // The new panel shares the same EJBPackage object, so edits made in either panel change
        // the one package.
        EJBPackagePanel pkgPanel = new EJBPackagePanel();
        pkgPanel.setEjbPackage(packagePanel.ejbPackage);
        return pkgPanel;
    }

    /**
     * Despite its name, dir is the skeleton file itself. It becomes packageFile, and the title
     * changes, only when parsing succeeds.
     */
    public void loadPackage(File dir) throws IOException {
        FileReader reader = new FileReader(dir);

        try {
            EJBPackage ejbPackage = new EJBPackage(XMLUtils.getDocument(
                    new InputSource(reader), null,
                    this, true).getDocumentElement());
            // The Node constructor adds each skeleton through addBean or addDependent, which mark
            // the package dirty, so a freshly loaded package is reset to clean here.
            ejbPackage.setDirty(false);
            setPackage(ejbPackage);
            packageFile = dir;
        } catch (SAXException e) {
            // Parse and instantiation errors are rewrapped so callers only have to handle
            // IOException.
            throw new IOException("XML error: " + e.getMessage());
        } catch (InstantiationException e) {
            throw new IOException(e.getMessage());
        } finally {
            // Closes the reader whether or not parsing succeeded.
            reader.close();
        }
        setTitle(dir.getPath());
    }

    public boolean confirmClose() {
        if (packageFile != null) {
            int result =
                    JOptionPane.showConfirmDialog(
                            this,
                            "Save changes?",
                            "Confirmation",
                            JOptionPane.YES_NO_CANCEL_OPTION
                    );

            // A negative result is the dialog being closed without a choice, and it is treated
            // like Cancel, which keeps the frame open.
            if (result == JOptionPane.CANCEL_OPTION || result < 0) {
                return false;
            }
            if (result == JOptionPane.YES_OPTION) {
                saveDocument(false);
                // A failed save keeps the frame open so the package is not lost.
                if (saveFailed) {
                    return false;
                }
            }
        }
        return super.confirmClose();
    }

    public void saveDocument(boolean saveAs) {
        saveFailed = false;
        try {
            // The chooser appears when the document was never saved or when Save As was asked for;
            // otherwise the existing file is overwritten.
            if (packageFile == null || saveAs) {
                JFileChooser fc = new JFileChooser();

                if (ComponentUtils.logDirectory != null) {
                    fc.setCurrentDirectory(ComponentUtils.logDirectory.getParentFile());
                }

                ExtensionFileFilter3 filter =
                        new ExtensionFileFilter3();

                filter.addExtension("skeleton");
                filter.setBaseDescription("EJB-JAR Skeleton");
                fc.setFileFilter(filter);

                if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
                    // Cancelling returns before packageFile changes, so an earlier file stays
                    // current.
                    return;
                }

                packageFile = fc.getSelectedFile();
                // Adds ".skeleton" only when the name has no dot after its last separator. For
                // example "/tmp/beans" (separator at 4, no dot, -1) becomes "/tmp/beans.skeleton",
                // while "/tmp/beans.xml" (dot at 10) is kept as it is.
                if (!packageFile.getPath().endsWith(".skeleton") &&
                        packageFile.getPath().lastIndexOf(File.separatorChar) >
                                packageFile.getPath().lastIndexOf('.')) {
                    packageFile = new File(packageFile.getPath() + ".skeleton");
                }
                // Saved as the last-used location, so later choosers open in this file's parent
                // directory.
                ComponentUtils.logDirectory = packageFile;
                setTitle(packageFile.getName());
            }
            packagePanel.saveToFile(packageFile.getPath());
        } catch (IOException e) {
            saveFailed = true;
            EJBMaker.logError(e);
            JOptionPane.showMessageDialog(this,
                    e.getMessage(),
                    Assembler.classResources.getString("saveError"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    public void exportTo(File dir) {
    }

    public void exportDocument(boolean selectDir) {
        try {
            // Passed to writeFiles as its version flag: true produces the 2.0 DOCTYPE and a
            // dependents section, false the 1.1 form.
            boolean thrEJB20 = false;
            int res = JOptionPane.showConfirmDialog(packagePanel,
                    "Would you write the beans in the EJB 2.0 format? " +
                            "(If not they'll be written in the EJB 1.1 " +
                            "format)", "Select EJB version",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE, null);
            switch (res) {
                case JOptionPane.NO_OPTION:
                    break;
                case JOptionPane.YES_OPTION:
                    thrEJB20 = true;
                    break;
                // Closing the dialog without answering cancels the whole export.
                default:
                    return;
            }
            // Asks for a directory only when forced to, or when none is known yet from an earlier
            // export or the package location.
            if (selectDir || exportDirectory == null) {
                JFileChooser chooser = new JFileChooser();
                if (exportDirectory != null) {
                    chooser.setSelectedFile(exportDirectory);
                } else if (ComponentUtils.logDirectory != null) {
                    chooser.setCurrentDirectory(ComponentUtils.logDirectory.getParentFile());
                }
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                chooser.setFileFilter(
                        new ExtensionFileFilter(
                                "EJB-Jar directory",
                                new String[]{".jar", "ejb-jar.xml"},
                                true
                        )
                );
                if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
                    return;
                }
                exportDirectory = chooser.getSelectedFile();
                ComponentUtils.logDirectory = exportDirectory;

                if (exportDirectory == null) {
                    return;
                }
            }
            // The scope separator passed to the bean source generator is a newline when the Style
            // menu checkbox is ticked and a space otherwise.
            packagePanel.ejbPackage.writeFiles(exportDirectory.getPath(),
                    EJBMaker.separateScopeCheckBox.isSelected()
                            ? "\n"
                            : " ",
                    thrEJB20);
            // Records the export directory in the package, which also marks it dirty, so
            // setPackage can restore it after the package is saved and reloaded.
            packagePanel.ejbPackage.setLocation(exportDirectory.getPath());
        } catch (IOException e) {
            EJBMaker.logError(e);
            JOptionPane.showMessageDialog(
                    this,
                    EJBMaker.messages.getString("exportError")
            );
        }
    }

    public void attachContext(Context ctx) {
    }

    /**
     * A package with no location leaves the previous exportDirectory in place rather than clearing
     * it.
     */
    public void setPackage(EJBPackage pkg) {
        String loc = pkg.getLocation();
        if (loc != null) {
            exportDirectory = new File(loc);
        }
        packagePanel.setEjbPackage(pkg);
    }

    public void saveContents() {
    }

    public void openPackage(String filename) throws IOException {
        loadPackage(new File(filename));
    }
}
