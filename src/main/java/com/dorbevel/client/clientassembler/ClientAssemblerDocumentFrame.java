/*
 * Provides one assembler document window for a single ApplicationClientArchive. It opens the
 * archive from a path, loads its deployment descriptor, exports it as a package, and shows a
 * ClientAssemblerPanel as its content. postInit must run before setArchive or attachContext,
 * because both use clientPanel. exportTo adds a default jndi.properties before it writes the
 * package.
 */
package com.dorbevel.client.clientassembler;

import com.dorbevel.ClassNameFilter;
import com.dorbevel.ClassPathUtils;
import com.dorbevel.NegatedClassFilter;
import com.dorbevel.client.assembler.Assembler;
import com.dorbevel.client.assembler.AssemblerDocumentFrame;
import com.dorbevel.server.deployment.ApplicationClientArchive;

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

public class ClientAssemblerDocumentFrame extends AssemblerDocumentFrame {
  protected ClientAssemblerPanel clientPanel;
  protected ApplicationClientArchive archive;

  public void saveContents()
      throws IOException {
    // An archive is created from packageFile only when none is loaded yet. It is then passed to
    // loadConfig.
    if (this.archive == null) {
      this.archive = ApplicationClientArchive.createFromUrl("the client", this.packageFile.toURL(), this.getClass().getClassLoader());
    }

    loadConfig(archive);
  }

  public void exportTo(File dest)
      throws IOException {
    // These names are wrapped in a ClassNameFilter, and its negated form is passed to writePackage
    // as the filter for this export.
    Set s = new HashSet();
    s.add("dat");
    s.add("codebase");
    s.add("sln");
    s.add("vjp");
    s.add("java");

    // Add a default jndi.properties if the archive has none
    try {
      this.archive.getContext().lookup("jndi.properties");
    } catch (NamingException e) {
      // Builds a properties file that names the application-client initial context factory. A
      // failure to bind it is ignored, and the export goes on without it.
      Properties properties = new Properties();
      properties.put(Context.INITIAL_CONTEXT_FACTORY,
          "com.dorbevel.server.ApplicationClientInitialContextFactory");

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      properties.store(baos, "JNDI Properties (Orion)");

      try {
        this.archive.getContext().bind("jndi.properties", baos.toByteArray());
      } catch (NamingException e1) {
      }
    }

    writePackage(dest, this.archive.getContext(),
        new NegatedClassFilter(new ClassNameFilter(s)));
  }

  public void postInit() {
    if (this.archive == null) {
      this.archive = new ApplicationClientArchive("the client");
    }

    this.clientPanel = new ClientAssemblerPanel(this.archive, false);
    this.clientPanel.setArchive(this.archive);
    setContentPane(this.clientPanel);
  }

  public JComponent createContentComponent() {
    ClientAssemblerPanel panel = new ClientAssemblerPanel(this.archive, false);
    panel.setArchive(this.archive);

    return panel;
  }

  public void setArchive(ApplicationClientArchive archive) {
    this.archive = archive;
    this.clientPanel.setArchive(archive);
  }

  public void openPackage(String filename)
      throws IOException {
    // A path to the descriptor is cut back to the archive root. For example,
    // "app/META-INF/application-client.xml" becomes "app/".
    if (filename.endsWith("META-INF/application-client.xml")) {
      filename = filename.substring(0,
          filename.length() - "META-INF/application-client.xml".length());
    }

    this.archive = ApplicationClientArchive
        .createFromUrl("the client",
        ClassPathUtils.resolveUrl(new File(".").toURL(), filename),
        this.getClass().getClassLoader());
    setTitle(filename);

    // The configuration is loaded only when the descriptor exists. A missing descriptor is
    // silently skipped, and an instantiation failure is reported in a dialog.
    try {
      this.archive.getContext().lookup("META-INF/application-client.xml");
      this.archive.loadConfig();
    } catch (NamingException e) {
    } catch (InstantiationException e) {
      JOptionPane.showMessageDialog(
          this,
          e.getMessage(),
          "Error loading archive",
          JOptionPane.ERROR_MESSAGE);
    }

    setArchive(this.archive);
  }

  protected void init() {
    this.archive = new ApplicationClientArchive("the client");
  }

  public void attachContext(Context context) {
    this.clientPanel.setContext(context);
  }

  public String toPackagePath(String filename, boolean supportsDirectory) {
    // Appends .jar when the target cannot be a directory. For example, "client" becomes
    // "client.jar", while "client.jar" is left as it is.
    if (!supportsDirectory && !filename.endsWith(".jar")) {
      return new StringBuffer().append(filename).append(".jar").toString();
    }

    return filename;
  }

  public ClientAssemblerDocumentFrame(Assembler assembler, String title) {
    super(assembler, title);
  }
}
