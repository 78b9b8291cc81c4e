/*
 * Opens a deployer window for one EJB deployment. The constructor configures the frame through the
 * Assembler base, sets the icon, builds an EJBDeployerPanel for the given installation, and then
 * loads the deployment. Loading keeps the deployment's package and hands the deployment to that
 * panel, so the panel must exist before loadDeployment is called.
 */
package com.dorbevel.client.ejbdeployer;

import com.dorbevel.ApplicationDeployer;
import com.dorbevel.EjbDeployment;
import com.dorbevel.ExtensionFileFilter;
import com.dorbevel.LocalizedResources;
import com.dorbevel.client.assembler.Assembler;
import com.dorbevel.client.assembler.AssemblerDocumentFrame;
import com.dorbevel.client.ejbassembler.EJBAssemblerDocumentFrame;
import com.dorbevel.server.ejb.deployment.EJBPackage;

import java.io.IOException;

import javax.swing.JMenuBar;
import javax.swing.filechooser.FileFilter;

public class EJBDeployer extends Assembler
{
  public static LocalizedResources logger =
    LocalizedResources
      .getInstance("com/dorbevel/client/ejbdeployer/EJBDeployer");

  protected EjbDeployment deployment;

  protected EJBDeployerPanel jarPanel;

  protected EJBPackage ejbPackage;

  protected ApplicationDeployer installation;

  public void loadDeployment(EjbDeployment deployment)
    throws InstantiationException, IOException
  {
    // The package is cached here, and the panel then builds its tree from the same deployment.
    ejbPackage = deployment.getEjbPackage();

    jarPanel.loadDeployment(deployment);
  }

  protected void customizeMenuBar(JMenuBar menuBar)
  {
  }

  public FileFilter createFileFilter()
  {
    return new ExtensionFileFilter(
      "EJB-Jar",
      new String[] { ".jar", "ejb-jar.xml" },
      true);
  }

  public AssemblerDocumentFrame createDocumentFrame()
  {
    // New document frames are titled "Unnamed EJB-Jar " followed by nextDocumentId(), for example
    // "Unnamed EJB-Jar 3".
    return new EJBAssemblerDocumentFrame(
      this,
      new StringBuffer().append("Unnamed EJB-Jar ").append(nextDocumentId())
        .toString());
  }

  public EJBDeployer(
    EjbDeployment deployment,
    ApplicationDeployer installation)
    throws InstantiationException, IOException
  {
    super("ejbdeployer", logger, null, null);

    this.deployment = deployment;
    this.installation = installation;

    setIconImage(
      getToolkit().getImage(
        getClass().getClassLoader().getResource(
          "icons/bean16x16-non-transparent.gif")));

    // Created before loadDeployment because that call forwards to this panel.
    jarPanel = new EJBDeployerPanel(installation);
    loadDeployment(deployment);
  }
}
