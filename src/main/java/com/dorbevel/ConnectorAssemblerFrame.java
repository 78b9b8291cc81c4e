/*
 * Assembler window for connector archives that supplies the localized resources, icon, file filter
 * and document frames the Assembler base uses. The main method starts it as a standalone window.
 */
package com.dorbevel;

import com.dorbevel.client.assembler.Assembler;
import com.dorbevel.client.assembler.AssemblerDocumentFrame;
import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.client.connectorassembler.ConnectorAssemblerDocumentFrame;

import javax.naming.Context;
import javax.swing.JMenuBar;
import javax.swing.filechooser.FileFilter;

public class ConnectorAssemblerFrame extends Assembler
{
  public static LocalizedResources assemblerClass = LocalizedResources.getInstance("com/dorbevel/client/connectorassembler/ConnectorAssembler");

  /**
   * Left empty, so no menus are added beyond the base class's.
   */
  protected void customizeMenuBar(JMenuBar menuBar)
  {
  }

  public ConnectorAssemblerFrame(String configFileName, Context context)
  {
    super("connectorassembler", assemblerClass, configFileName, context);

    setIconImage(AssemblerPanel.iconRenderer.getPropertyIcon("connectorArchive").getImage());
  }

  /**
   * The first argument, if present, is taken as the config file name, and no naming context is
   * passed.
   */
  public static void main(String[] args)
  {
    // get an instance
    ConnectorAssemblerFrame frm = new ConnectorAssemblerFrame((args.length > 0) ? args[0] : null, null);

    // set the frame size
    frm.setSize(600, 400);

    // make frame visible
    frm.setVisible(true);
  }

  public FileFilter createFileFilter()
  {
    // Accepts the .rar and ra.xml endings under the name Connector-Archive.
    return new com.dorbevel.ExtensionFileFilter("Connector-Archive", new String[]{".rar", "ra.xml"}, true);
  }

  public AssemblerDocumentFrame createDocumentFrame()
  {
    // Each new document gets a numbered title from nextDocumentId.
    return new ConnectorAssemblerDocumentFrame(this, "Unnamed Connector-Archive " + nextDocumentId());
  }
}
