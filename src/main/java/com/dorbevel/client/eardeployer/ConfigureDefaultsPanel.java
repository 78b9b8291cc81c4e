/*
 * Tabbed panel for editing deployment defaults once and copying them onto every module of an
 * archive. Template bean descriptors with null parents are created first and handed to the EJB,
 * entity, session and message-driven tabs. A resources tab is built alongside them from the node's
 * previous deployment state. applyDefaults then walks the archive node's direct children. Web and
 * client modules get resource locations for their references. Each bean of each EJB module gets
 * retry settings, the settings for its kind and resource locations.
 */
package com.dorbevel.client.eardeployer;

import com.dorbevel.ApplicationClientNode;
import com.dorbevel.EJBJarNode;
import com.dorbevel.WebAppTreeNode;
import com.dorbevel.client.earassembler.EARTreeNode;
import com.dorbevel.client.ejbdeployer.BeanDeploymentPanel;
import com.dorbevel.client.ejbdeployer.EntityBeanDeploymentPanel;
import com.dorbevel.client.ejbdeployer.MessageDrivenBeanDeploymentPanel;
import com.dorbevel.client.ejbdeployer.SessionBeanDeploymentPanel;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.deployment.ResourceReference;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.MessageDrivenBeanDescriptor;
import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.tree.TreeNode;

/**
 * Panel that is used by the deployment invocation.
 */
public class ConfigureDefaultsPanel
extends JPanel
{
  private JTabbedPane                   tabbedPane;

  private EnterpriseArchive  archive;

  private EARTreeNode        earTreeNode;

  /**
   * Templates edited by the tabs and copied from by applyDefaults, so they must exist before the
   * tabs are built.
   */
  private BeanDescriptor ejb;
  private EntityBeanDescriptor entity;
  private SessionBeanDescriptor session;
  private MessageDrivenBeanDescriptor messageDriven;
  /**
   * Gives the resource chosen for a resource type name; every location that applyDefaults and
   * applyResourceDefaults write comes from it.
   */
  private ResourceDefaultsPanel resourceDefaultsPanel;

  /**
   * Apply the defaults configured in this panel to all modules of the archive
   */
  public void applyDefaults ()
  throws InstantiationException
  {
    // Only direct children are visited, and security roles, files and connector nodes match none
    // of the branches. An InstantiationException from an EJB node stops the walk, and modules
    // already visited keep their changes.
    for (int i=0;i<earTreeNode.getChildCount();i++)
    {
      TreeNode node = earTreeNode.getChildAt(i);
      if (node instanceof WebAppTreeNode)
      {
        this.applyResourceDefaults(((WebAppTreeNode)node).getDescriptor().getEjbRefs());
      }
      else if (node instanceof ApplicationClientNode)
      {
        this.applyResourceDefaults(((ApplicationClientNode)node).getArchive().getEjbRefs());
      }
      else if (node instanceof EJBJarNode)
      {
        for (Iterator iter=((EJBJarNode)node).getEjbPackage().getBeans().iterator();iter.hasNext();)
        {
          BeanDescriptor b = (BeanDescriptor)iter.next();

          // Every bean gets the retry settings first, whatever its kind.
          b.copyRetrySettingsFrom (ejb);

          // Entity beans also receive the resource selected for javax.sql.DataSource.
          // Message-driven beans receive a destination and a connection factory chosen by their
          // destination type.
          if (b instanceof SessionBeanDescriptor)
          {
            ((SessionBeanDescriptor)b).copyFrom(session);
          }
          else if (b instanceof EntityBeanDescriptor)
          {
            ((EntityBeanDescriptor)b).copyCacheSettings(entity);
            ((EntityBeanDescriptor)b).setDataSourceName(this.resourceDefaultsPanel.getSelectedResource("javax.sql.DataSource"));
          }
          else if (b instanceof MessageDrivenBeanDescriptor)
          {
            ((MessageDrivenBeanDescriptor)b).copySettingsFrom(messageDriven);
            // Compared case-insensitively, so javax.jms.queue takes the queue branch, while
            // javax.jms.Topic, any other value or null takes the topic branch.
            if ("javax.jms.Queue".equalsIgnoreCase(((MessageDrivenBeanDescriptor)b).getDestinationType()))
            {
              ((MessageDrivenBeanDescriptor)b).setDestinationLocation(this.resourceDefaultsPanel.getSelectedResource("javax.jms.Queue"));
              ((MessageDrivenBeanDescriptor)b).setConnectionFactoryLocation(this.resourceDefaultsPanel.getSelectedResource("javax.jms.QueueConnectionFactory"));
            }
            else
            {
              ((MessageDrivenBeanDescriptor)b).setDestinationLocation(this.resourceDefaultsPanel.getSelectedResource("javax.jms.Topic"));
              ((MessageDrivenBeanDescriptor)b).setConnectionFactoryLocation(this.resourceDefaultsPanel.getSelectedResource("javax.jms.TopicConnectionFactory"));
            }
          }
          // Reference defaults are applied to every bean kind, after the kind-specific copies.
          this.applyResourceDefaults(b.getEjbRefs());
        }
      }
    }
  }

  /**
   * References with no type are skipped, and a reference keeps its location when nothing is
   * selected for its type. For example, with a DataSource selected and no queue selected, a
   * javax.sql.DataSource reference is repointed while a javax.jms.Queue reference is left alone.
   */
  protected void applyResourceDefaults(Collection refs)
  {
    for (Iterator j=refs.iterator();j.hasNext();)
    {
      ResourceReference ref = (ResourceReference)j.next();

      if(ref.getType()!=null)
      {
        String selectedResource = this.resourceDefaultsPanel.getSelectedResource(ref.getType());
        if(selectedResource!=null)
          ref.setLocation(selectedResource);
       }
    }
  }

  /**
   * The constructor calls this before building any tab, because the tabs edit these templates.
   */
  private final void initDefaults()
  {
    tabbedPane = new JTabbedPane ();

    ejb = new BeanDescriptor(null);
    entity = new EntityBeanDescriptor(null);
    session = new SessionBeanDescriptor(null);
    messageDriven = new MessageDrivenBeanDescriptor(null);
  }

  public ConfigureDefaultsPanel (EARTreeNode node, EnterpriseArchive archive)
  throws RemoteException, InstantiationException
  {
    initDefaults();

    this.archive = archive;
    this.earTreeNode = node;

    // The resources, entity and message-driven tabs are built from the archive node's previous
    // deployment state, which is null when there was no earlier deployment.
    resourceDefaultsPanel = new ResourceDefaultsPanel(earTreeNode.getPreviousState());
    BeanDeploymentPanel beanDeploymentPanel = new BeanDeploymentPanel (ejb, true, false);
    EntityBeanDeploymentPanel entityBeanDeploymentPanel = new EntityBeanDeploymentPanel (entity, earTreeNode.getPreviousState(), true);
    SessionBeanDeploymentPanel sessionBeanDeploymentPanel = new SessionBeanDeploymentPanel (session, true);
    MessageDrivenBeanDeploymentPanel messageDrivenBeanDeploymentPanel = new MessageDrivenBeanDeploymentPanel (messageDriven, earTreeNode.getPreviousState(), true);

    setLayout (new BoxLayout(this, BoxLayout.Y_AXIS));

    // Resources is added first, so it is the tab shown when the dialog opens.
    tabbedPane.add("Resources", resourceDefaultsPanel);
    tabbedPane.add("EJB"      , beanDeploymentPanel);
    tabbedPane.add("Entity"   , entityBeanDeploymentPanel);
    tabbedPane.add("Session"  , sessionBeanDeploymentPanel);
    tabbedPane.add("Message Driven", messageDrivenBeanDeploymentPanel);

    add(tabbedPane);
  }
}
