/*
 * Entry point and main window for assembling EJB jars, built on the generic assembler. It adds a
 * Jar menu, limits file choice to jars or ejb-jar.xml descriptors, and opens each document in an
 * EJBAssemblerDocumentFrame. The window icon comes from the shared assembler icon renderer.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.ExtensionFileFilter;
import com.dorbevel.LocalizedResources;
import com.dorbevel.client.assembler.Assembler;
import com.dorbevel.client.assembler.AssemblerDocumentFrame;
import com.dorbevel.client.assembler.AssemblerPanel;

import javax.naming.Context;
import javax.swing.JMenuBar;
import javax.swing.filechooser.FileFilter;

public class EJBAssembler extends Assembler {
  public static LocalizedResources bundle = LocalizedResources.getInstance("com/dorbevel/client/ejbassembler/EJBAssembler");

  public static void main(String[] args) {
    // The first command-line argument, if any, is the path to open; no default context is passed.
    EJBAssembler assembler = new EJBAssembler(args.length > 0 ? args[0] : null, null);
    assembler.setSize(600,400);
    assembler.setVisible(true);
  }

  protected void customizeMenuBar(javax.swing.JMenuBar menuBar) {
    menuBar.add(new EJBJarMenu("Jar", this));
  }

  public FileFilter createFileFilter() {
    // Accepts names ending in .jar as well as bare ejb-jar.xml descriptor files.
    return new ExtensionFileFilter("EJB-Jar", new String[] { ".jar", "ejb-jar.xml" }, true);
  }

  public AssemblerDocumentFrame createDocumentFrame() {
    // Each new document is titled "Unnamed EJB-Jar" plus the number from nextDocumentId.
    return new EJBAssemblerDocumentFrame(this, "Unnamed EJB-Jar " + nextDocumentId());
  }

  public EJBAssembler(String path, Context defaultContextToCreate) {
    super("ejbassembler", bundle, path, defaultContextToCreate);
    setIconImage(AssemblerPanel.iconRenderer.getPropertyIcon("ejbJar").getImage());
  }

}
