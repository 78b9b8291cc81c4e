/*
 * Main window of the archive deployer tool: it keeps the deployer settings, the server interactor
 * and the administrator obtained from it, and passes settings and administrator to each
 * ApplicationFrame it creates for a new document. Its single Installation menu holds three
 * actions, each given this frame.
 */
package com.dorbevel;

import com.dorbevel.client.earassembler.EARTreeNode;
import com.dorbevel.client.eardeployer.CancelAction;
import com.dorbevel.client.eardeployer.ConfigureDefaultsAction;
import com.dorbevel.client.eardeployer.DeployAction;
import com.dorbevel.gui.server.ApplicationServerInteractor;
import com.dorbevel.server.administration.ApplicationServerAdministrator;

import java.io.IOException;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.filechooser.FileFilter;

public class EarDeployerFrame extends AppFrame
{
  public ApplicationDeployer settings;
  public ApplicationServerAdministrator administrator;
  public ApplicationServerInteractor interactor;

  public static ApplicationDeployer findSettings(javax.swing.tree.TreeNode treenode)
  {
    // Walks up from the given node through its parents and returns the settings of the nearest
    // EARTreeNode, the node itself included, or null when there is none.
    for(; treenode != null; treenode = treenode.getParent())
      if(treenode instanceof EARTreeNode)
        return ((EARTreeNode)treenode).getSettings();

    return null;
  }

  public DocumentFrame createFrame()
      throws InstantiationException
  {
    // Each new document is titled with a fresh number from nextFrameId, such as Unnamed Enterprise
    // Archive 3.
    return new ApplicationFrame(this, "Unnamed Enterprise Archive " + nextFrameId(), null, settings, administrator);
  }

  /**
   * Left empty, so no document opens by default.
   */
  public void openDefaultDocument() { }
  /**
   * Offers both whole .ear archives and application.xml descriptors in the file chooser.
   */
  public FileFilter getFileFilter() { return new ExtensionFileFilter("Enterprise Application Archive", new String[]{ ".ear", "application.xml" }, true); }

  public EarDeployerFrame(ApplicationConfig applicationconfig, ApplicationDeployer applicationdeployer, ApplicationServerInteractor applicationserverinteractor)
      throws InstantiationException, IOException
  {
    // eardeployerLocator is static, so it is already loaded when this constructor passes it up,
    // even though it is declared further down.
    super("eardeployer", eardeployerLocator, null, null);
    interactor = applicationserverinteractor;
    // The administrator is fetched once here, so the interactor must not be null.
    administrator = interactor.getAdministrator();
    setIconImage(DetailTreePanel.iconSet.getIcon("deployApplication").getImage());
    settings = applicationdeployer;
  }

  public JMenuBar createMenuBar()
  {
      JMenuBar menubar = new JMenuBar();
      JMenu menu = new JMenu("Installation");
      JMenuItem menuitem = UiUtil.createMenuItem("Edit Default Settings",
              DetailTreePanel.iconSet.getIcon("preferences"),
              new ConfigureDefaultsAction(this));
      JMenuItem deploymenuitem = UiUtil.createMenuItem("Deploy",
              DetailTreePanel.iconSet.getIcon("deployApplication"),
              new DeployAction(this));
      JMenuItem cancelmenuitem = UiUtil.createMenuItem("Cancel",
              DetailTreePanel.iconSet.getIcon("cancel"),
              new CancelAction(this));

      menu.add(menuitem);
      menu.add(deploymenuitem);
      menu.add(cancelmenuitem);

      menubar.add(menu);

      return menubar;
  }


  public static LocalizedMessages eardeployerLocator = LocalizedMessages.load("com/dorbevel/client/eardeployer/EARDeployer");

  protected void customizeMenuBar(JMenuBar menubar)
  {
  }
}
