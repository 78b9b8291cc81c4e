/*
 * Document window that edits one EJB jar. It holds an EjbDeployment, the EJBPackage taken from it,
 * and an EJBAssemblerPanel that shows it. A deployment is built in one of three ways: over an
 * empty in-memory "Archive" context for new documents, over the assembler's pre-context, or over a
 * context opened from a path. loadArchive then passes the deployment to the panel, so jarPanel
 * must exist before openPackage runs. Exports write the package's context minus files matched by
 * an exclusion set.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.ArchiveClassLoader;
import com.dorbevel.ClassNameFilter;
import com.dorbevel.ClassPathUtils;
import com.dorbevel.ContextBase;
import com.dorbevel.ContextUtils;
import com.dorbevel.EjbDeployment;
import com.dorbevel.NegatedClassFilter;
import com.dorbevel.client.assembler.Assembler;
import com.dorbevel.client.assembler.AssemblerDocumentFrame;
import com.dorbevel.server.ejb.deployment.EJBPackage;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

import javax.naming.Context;
import javax.swing.JComponent;

/**
 * Document frame for editing an EJB-Jar.<br>
 * Holds the EJBAssemblerPanel as its content.<br>
 *
 */
public class EJBAssemblerDocumentFrame extends AssemblerDocumentFrame {

  /**
   * Supplies both the package and the panel's tree; openPackage replaces it.
   */
  protected EjbDeployment deployment;

  /**
   * The container for editing the DD
   */
  protected EJBAssemblerPanel jarPanel;

  protected EJBPackage ejbPackage;
  protected EJBPackage ejbJar;

  public void postInit() {
    // Builds a blank deployment only when no package exists yet.
    if (ejbPackage == null) {
        try {
          deployment = new EjbDeployment(null, null, new ContextBase("Archive", null, false), null, getClass().getClassLoader(), null, false, new ArchiveClassLoader(getClass().getClassLoader(), null, null, null));
          ejbPackage = deployment.getOrCreateEjbPackage();
          ejbPackage.setName("Unnamed EJB-Jar");
        } catch (InstantiationException ie) {
          // The checked failure becomes an error, so postInit need not declare it.
          throw new InstantiationError(ie.getMessage());
        }
    }

    try {
      // If the panel cannot be built, the method returns before setContentPane, so the frame keeps
      // its previous content.
      jarPanel = new EJBAssemblerPanel(deployment, false);
    } catch (InstantiationException es) {
      return;
    } catch (IOException ie) {
      return;
    }
    setContentPane(jarPanel);
  }

  public JComponent createContentComponent() {
    try {
        // Builds a panel separate from jarPanel over the current deployment; checked exceptions
        // are rethrown unchecked, carrying only their text.
        return new EJBAssemblerPanel(deployment, false);
    } catch (InstantiationException ie) {
      throw new RuntimeException(ie.toString());
    } catch (IOException ioe) {
      throw new RuntimeException(ioe.toString());
    }
  }

  public void loadArchive(EjbDeployment deployment) throws InstantiationException, IOException {
    // The package is taken before the panel loads, so getEjbPackage and saveContents follow the
    // new deployment.
    this.ejbPackage = deployment.getEjbPackage();
    jarPanel.loadArchive(deployment);
  }

  public EJBPackage getEjbPackage() {
    return this.ejbPackage;
  }

  public void saveContents() throws IOException {
    // Nothing is saved until a package exists.
    if (ejbPackage == null)
      return;
    loadConfig(ejbPackage);
  }

  public void openPackage(String name) throws IOException {
    // When the assembler has a pre-context, that context is opened and the name argument is not
    // used.
    if (assembler.getPreContext() != null) {
      try {
        deployment = new EjbDeployment(null, null, assembler.getPreContext(), null, getClass().getClassLoader(), null, false, new ArchiveClassLoader(getClass().getClassLoader(), null, null, null));
        loadArchive(deployment);
      } catch (InstantiationException ie) {
        // The stack trace goes to err.out in the working directory and to standard error; the
        // exception is not rethrown.
        PrintWriter err = new PrintWriter(new FileWriter("err.out"), true);
        ie.printStackTrace(err);
        err.close();
        ie.printStackTrace();
      }
    } else {
      if (name.endsWith("META-INF/ejb-jar.xml"))
        name = name.substring(0, name.length() - "META-INF/ejb-jar.xml".length());
      try {
        // The name is resolved against the current directory's URL, so relative paths start from
        // the working directory.
        deployment = new EjbDeployment(null, null, ContextUtils.openContext(ClassPathUtils.resolveUrl(new File(".").toURL(), name), false), null, getClass().getClassLoader(), null, false, new ArchiveClassLoader(getClass().getClassLoader(), null, null, null));
        loadArchive(deployment);
        setTitle(name);
      } catch (InstantiationException ie) {
        PrintWriter err = new PrintWriter(new FileWriter("err.out"));
        ie.printStackTrace(err);
        err.close();
        ie.printStackTrace();
      }
    }
  }

  /**
   * Same blank setup as postInit, but any failure is only printed.
   */
  protected void init() {
    try {
      deployment = new EjbDeployment(null, null, new ContextBase("Archive", null, false), null, getClass().getClassLoader(), null, false, new ArchiveClassLoader(getClass().getClassLoader(), null, null, null));
      ejbPackage = deployment.getOrCreateEjbPackage();
      ejbPackage.setName("Unnamed EJB-Jar");
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  public void exportTo(File path) throws IOException {
    // Names in this set are matched by ClassNameFilter, and the negated filter passes everything
    // they do not match into the export.
    Set excludes = new HashSet();
    excludes.add("dat");
    excludes.add("codebase");
    excludes.add("sln");
    excludes.add("vjp");
    excludes.add("java");

    writePackage(path, ejbPackage.getContext(), new NegatedClassFilter(new ClassNameFilter(excludes)));
  }

  public void attachContext(Context context) {
    // Depends on postInit having created jarPanel.
    jarPanel.setContext(context);
  }

  public String toPackagePath(String name, boolean completeAlreadySpecified) {
    // Example: "beans" becomes "beans.jar", while "beans.jar", or any name passed with
    // completeAlreadySpecified true, is returned unchanged.
    if (completeAlreadySpecified || name.endsWith(".jar"))
      return name;
    else
      return name + ".jar";
  }

  public EJBAssemblerDocumentFrame(Assembler assembler, String name) {
    super(assembler, name);
  }
}
