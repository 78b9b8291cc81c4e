/*
 * Starts the Swing assembler for enterprise application archives, layering EAR-specific parts onto
 * the generic Assembler base class. It supplies the file filter for ".ear" files and
 * application.xml, an extra "Application" menu, and numbered EARAssemblerDocumentFrame windows for
 * new documents.
 */
package com.dorbevel.client.earassembler;

import com.dorbevel.ExtensionFileFilter;
import com.dorbevel.LocalizedResources;
import com.dorbevel.client.assembler.Assembler;
import com.dorbevel.client.assembler.AssemblerDocumentFrame;
import com.dorbevel.client.assembler.AssemblerPanel;

import javax.naming.Context;
import javax.swing.JMenuBar;
import javax.swing.filechooser.FileFilter;

public class EARAssembler
  extends Assembler
{
  public static LocalizedResources resources = LocalizedResources.getInstance("com/dorbevel/client/earassembler/EARAssembler");

  public static void main(String[] args) {
    EARAssembler assembler = new EARAssembler(args.length>0 ? args[0]:null, null);

    // Without a stored window location the window falls back to 600 by 400 pixels.
    if (!assembler.locationSet) assembler.setSize(600,400);
    assembler.setVisible(true);
  }

  /**
   * Intentionally empty: the EAR menu is inserted in createMenuBar instead.
   */
  protected void customizeMenuBar(JMenuBar menuBar) {

  }

  public JMenuBar createMenuBar() {
    JMenuBar menuBar = super.createMenuBar();

    // Index 1 places the EAR menu right after the base class's first menu.
    menuBar.add(new EARMenu(this), 1);
    return menuBar;
  }

  public FileFilter createFileFilter() {
    return new ExtensionFileFilter("Enterprise Application Archive", new String[] {".ear", "application.xml"}, true);
  }

  public AssemblerDocumentFrame createDocumentFrame()
  {
    // Each new document gets the next number from the base class, giving titles such as "Unnamed
    // Enterprise Archive 2".
    return new EARAssemblerDocumentFrame(this, "Unnamed Enterprise Archive " + nextDocumentId());
  }

  public EARAssembler(String initPath, Context preContext)
  {
    super("earassembler", resources, initPath, preContext);

    setIconImage(AssemblerPanel.iconRenderer.getPropertyIcon("application").getImage());
  }
}
