/*
 * Provides the deployment window for enterprise archives, built on the shared Assembler frame. The
 * constructor stores the deployer installation and the server interactor, takes the administrator
 * from that interactor, and sets the window icon. createDocumentFrame passes the installation and
 * the administrator into every new EARDeployerDocumentFrame, which starts with no archive
 * attached. The menu bar has a single "Installation" menu whose actions each receive this window.
 * findInstallation lets code holding any tree node reach the state stored on the nearest enclosing
 * EARTreeNode.
 */
package com.dorbevel.client.eardeployer;

import com.dorbevel.ApplicationDeployer;
import com.dorbevel.ComponentUtils;
import com.dorbevel.LocalizedResources;
import com.dorbevel.client.assembler.Assembler;
import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.client.earassembler.EARTreeNode;
import com.dorbevel.gui.server.ApplicationServerInteractor;
import com.dorbevel.server.administration.ApplicationServerAdministrator;
import com.dorbevel.server.deployment.EnterpriseArchive;

import java.io.IOException;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.TreeNode;

public class EARDeployer extends Assembler
{
  /**
   * Handed to each new document frame, where it becomes the client that the frame's panel requires
   * to be non-null.
   */
  protected ApplicationDeployer installation;
  protected ApplicationServerAdministrator administrator;
  protected ApplicationServerInteractor interactor;
  /**
   * Shared resource bundle that the constructor passes to the Assembler superclass.
   */
  public static LocalizedResources logger = LocalizedResources
      .getInstance("com/dorbevel/client/eardeployer/EARDeployer");

  protected void customizeMenuBar(JMenuBar menubar)
  {
  }

  public JMenuBar createMenuBar()
  {
    JMenuBar menuBar = new JMenuBar();
    // Items are added in the order settings, deploy, cancel, and each action object holds a
    // reference to this window.
    JMenu m = new JMenu("Installation");
    JMenuItem m1 = ComponentUtils.createMenuItem("Edit Default Settings",
                                                 AssemblerPanel.iconRenderer.getPropertyIcon("preferences"),
                                                 new ConfigureDefaultsAction(this));
    JMenuItem m2 = ComponentUtils.createMenuItem("Deploy",
                                                 AssemblerPanel.iconRenderer.getPropertyIcon("deployApplication"),
                                                 new DeployAction(this));
    JMenuItem m3 = ComponentUtils.createMenuItem("Cancel",
                                                 AssemblerPanel.iconRenderer.getPropertyIcon("cancel"),
                                                 new CancelAction(this));
    m.add(m1);
    m.add(m2);
    m.add(m3);
    menuBar.add(m);
    return menuBar;
  }

  public FileFilter createFileFilter()
  {
    // Files are matched by the ".ear" extension or by the name "application.xml".
    return new com
        .dorbevel
        .ExtensionFileFilter("Enterprise Application Archive", new
        String[]
        {
        ".ear", "application.xml"}, true);
  }

  public com.dorbevel
      .client
      .assembler
      .AssemblerDocumentFrame createDocumentFrame()
      throws InstantiationException
  {
    // The archive argument is null, so the frame builds its panel without attaching an archive.
    // Each call takes a fresh number from nextDocumentId for the title.
    return new EARDeployerDocumentFrame(this, "Unnamed Enterprise Archive " +
                                        nextDocumentId(), null, installation, administrator);

  }

  public void openEmptyDocument()
  {
  }


  /**
   * Walks from the given node up through its parents and returns getPreviousState of the first
   * EARTreeNode found. It returns null when node is null or when no ancestor is an EARTreeNode.
   */
  public static ApplicationDeployer findInstallation(TreeNode node)
  {
    while (node != null)
    {
      if (node instanceof EARTreeNode)
      {
        return ((EARTreeNode) node).getPreviousState();
      }
      node = node.getParent();
    }
    return null;
  }

  public EARDeployer(EnterpriseArchive archive, ApplicationDeployer _installation,
                     ApplicationServerInteractor interactor)
      throws InstantiationException, IOException
  {
    super("eardeployer", logger, null, null);
    this.interactor = interactor;
    // The administrator is always read from the interactor, so a null interactor throws
    // NullPointerException here.
    this.administrator = interactor.getAdministrator();
    setIconImage(AssemblerPanel.iconRenderer.getPropertyIcon("deployApplication").getImage());
    this.installation = _installation;
  }
}
