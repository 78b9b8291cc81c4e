package com.dorbevel;

import javax.naming.Context;
import javax.swing.JMenuBar;
import javax.swing.filechooser.FileFilter;

/**
 * Application frame for assembling connector archives.
 */
public class ConnectorAssemblerFrame extends AppFrame
{
  public static LocalizedMessages assemblerClass = LocalizedMessages.load("com/dorbevel/client/connectorassembler/ConnectorAssembler");

  protected void customizeMenuBar(JMenuBar menuBar)
  {
  }

  public ConnectorAssemblerFrame(String configFileName, Context context)
  {
    super("connectorassembler", assemblerClass, configFileName, context);

    setIconImage(DetailTreePanel.iconSet.getIcon("connectorArchive").getImage());
  }

  /**
   * The first argument, if any, is the config file name. No naming context is passed.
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

  public FileFilter getFileFilter()
  {
    // The filter is labelled Connector-Archive and covers ".rar" files and "ra.xml" descriptors.
    return new com.dorbevel.ExtensionFileFilter("Connector-Archive", new String[]{".rar", "ra.xml"}, true);
  }

  public DocumentFrame createFrame()
  {
    // Each new document gets a numbered title from nextFrameId.
    return new ArchiveFrame(this, "Unnamed Connector-Archive " + nextFrameId());
  }
}
