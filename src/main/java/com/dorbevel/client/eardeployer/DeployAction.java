/*
 * Swing action that deploys the selected archive. It serializes the deployment settings of the
 * archive and of each web, EJB and application-client module into one map and submits it. It then
 * shows the server's output, offers to bind each web app to a site, registers the new
 * application's administrator and closes the deployer. IO and instantiation failures are shown in
 * a dialog and leave the deployer open.
 */
package com.dorbevel.client.eardeployer;

import com.dorbevel.ApplicationClientNode;
import com.dorbevel.EJBJarNode;
import com.dorbevel.WebAppTreeNode;
import com.dorbevel.client.earassembler.EARTreeNode;
import com.dorbevel.client.webappdeployer.WebAppBindingPanel;
import com.dorbevel.gui.server.ApplicationInteractor;
import com.dorbevel.server.ServerComponent;
import com.dorbevel.server.administration.ApplicationAdministrator;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.tree.TreeNode;

public class DeployAction
       extends   AbstractAction
{
  private EARDeployer deployer;

  public void actionPerformed (ActionEvent event)
  {
    EARDeployerDocumentFrame frame = (EARDeployerDocumentFrame)deployer.getSelectedFrame();
    if(frame==null)
      return;

    // Keyed by "<main>" for the archive and by component name for each module; if two modules
    // share a name, only the later one is kept.
    Map deployments = new HashMap();
    EARTreeNode node = frame.earPanel.getRootNode();
    try
    {
      deployments.put("<main>", node.getArchive().serializeDeployment());
      Enumeration children = node.children();
      while(children.hasMoreElements())
      {
        TreeNode child = (TreeNode)children.nextElement();
        ServerComponent component = null;
        // Connector, security roles and files children produce no entry.
        if(child instanceof WebAppTreeNode)
          component = ((WebAppTreeNode)child).getDescriptor();
        else if(child instanceof EJBJarNode)
          component = ((EJBJarNode)child).getEjbPackage();
        else if(child instanceof ApplicationClientNode)
          component = ((ApplicationClientNode)child).getArchive();

        if(component!=null)
          deployments.put(component.getName(), component.serializeDeployment());
      }

      // Only a value equal to Boolean.TRUE counts; a missing value or the string "true" does not.
      Object isPartOfCluster = deployer.installation.currentSettings.get("<is-part-of-cluster>");

      if (Boolean.TRUE.equals(isPartOfCluster))
      {
        // Any answer other than yes leaves the map without the propagate key.
        switch (JOptionPane.showConfirmDialog(null, "Propagate deployment to other cluster nodes?", "Cluster propagation", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE))
        {
        case JOptionPane.YES_OPTION:
          deployments.put ("<propagate-to-cluster>", Boolean.TRUE);
        default:
        }
      }

      // The result map is read below for the keys output, administrator and deploymentName.
      Map result = deployer.installation.installation.finish(deployments);

      String output = (String)result.get("output");

      JScrollPane pane = new JScrollPane(new JTextArea(output));
      pane.setPreferredSize(new Dimension(400, 300));
      JOptionPane.showMessageDialog(null, pane, "Deployment result", JOptionPane.INFORMATION_MESSAGE);

      //now we must bind the webapps to a site
      String[] sites = null;
      Enumeration childrenE = node.children();
      while(childrenE.hasMoreElements())
      {
        TreeNode child = (TreeNode)childrenE.nextElement();
        if(child instanceof WebAppTreeNode)
        {
          ServerComponent component = ((WebAppTreeNode)child).getDescriptor();

          // Site names are fetched for each web app, but the array is built from the first answer
          // only.
          List l = deployer.administrator.getHttpServerAdministrator().getSiteNames();
          if(sites==null)
            sites=(String[])l.toArray(new String[l.size()]);
          // Suggests the component name under the root as the path, e.g. /shop for a web app named
          // shop.
          WebAppBindingPanel panel = new WebAppBindingPanel(sites, "/"+component.getName());
          if (JOptionPane.showConfirmDialog(deployer, panel, "Do you want to bind '"+component.getDeploymentName()+"' to a web-site?", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
          {
            // Binds with the site and path the user finally chose in the panel, under the
            // installation's deployment name.
            deployer.administrator.getHttpServerAdministrator().getSite(panel.getSite())
              .bindWebApp(panel.getPath(), deployer.installation.deploymentName, component.getName());
          }
        }
      }

      //now the administrator
      ApplicationAdministrator administrator = (ApplicationAdministrator)result.get("administrator");
      // With no administrator in the result, no application entry is added, but the deployer still
      // exits.
      if(administrator!=null)
      {
        ApplicationInteractor interactor = new ApplicationInteractor(deployer.interactor, administrator, (String)result.get("deploymentName"));
        deployer.interactor.addApplication(interactor, (String)result.get("deploymentName"));
      }

      deployer.exit();
    }
    catch(IOException e)
    {
      // A failure after the result dialog can come after some web apps were already bound to
      // sites.
      e.printStackTrace();
      JOptionPane.showMessageDialog(deployer, e.getMessage(),"IO Error", JOptionPane.ERROR_MESSAGE);
    }
    catch(InstantiationException e)
    {
      e.printStackTrace();
      JOptionPane.showMessageDialog(deployer, e.getMessage(),"Deployment Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  public DeployAction(EARDeployer deployer)
  {
    this.deployer = deployer;
  }
}
