/*
 * Starts the desktop assembler for application-client archives, based on the shared Assembler
 * framework. The class supplies the "clientassembler" settings name, a file filter for client jars
 * and descriptors, and an application icon. New documents are opened in
 * ClientAssemblerDocumentFrame windows.
 */
package com.dorbevel.client.clientassembler;

import com.dorbevel.ExtensionFileFilter;
import com.dorbevel.LocalizedResources;
import com.dorbevel.client.assembler.Assembler;
import com.dorbevel.client.assembler.AssemblerDocumentFrame;
import com.dorbevel.client.assembler.AssemblerPanel;

import javax.naming.Context;
import javax.swing.JMenuBar;
import javax.swing.filechooser.FileFilter;

public class ClientAssembler extends Assembler {
  public static LocalizedResources logger = LocalizedResources.getInstance("com.dorbevel.client.clientassembler.ClientAssembler");

  /**
   * The main method is used when the client assembler is launched.
   * Creates a ClientAssembler.
   * @param args - string array of commandline parameters.
   */

  public static void main(String[] args) {
    // The first command-line argument, if present, is taken as the file to open. No naming context
    // is passed.
    ClientAssembler assembler
        = new ClientAssembler(args.length > 0 ? args[0] : null, null);

    // The fixed 600x400 size applies only when the superclass has not already restored a window
    // location.
    if (!assembler.locationSet) {
      assembler.setSize(600, 400);
    }

    assembler.setVisible(true);
  }

  protected void customizeMenuBar(JMenuBar menuBar) {
  }

  public FileFilter createFileFilter() {
    // Accepts .jar files and files named application-client.xml.
    return new ExtensionFileFilter("Application-Client",
        new String[]{".jar", "application-client.xml"},
        true);
  }

  public AssemblerDocumentFrame createDocumentFrame() {
    // Each unnamed document gets a title numbered by nextDocumentId, such as "Unnamed Application
    // Client 3".
    return new ClientAssemblerDocumentFrame(this, new StringBuffer()
        .append("Unnamed Application Client ")
        .append(nextDocumentId()).toString());
  }

  public ClientAssembler(String filename, Context ctx) {
    super("clientassembler", logger, filename, ctx);

    setIconImage(
        AssemblerPanel.iconRenderer.getPropertyIcon("applicationClient").getImage());
  }
}
