/*
 * Swing panel that gathers default bean settings and resource selections for an EAR and pushes
 * them onto every module under an EAR tree node. The constructor builds a tabbed editor: one tab
 * is a ResourcePanel, and the others each edit one private default descriptor (EJB, entity,
 * session, message-driven), so edits in those tabs change the defaults. applyDescriptors then
 * walks the node's direct children. Web apps and application clients only get resource-reference
 * locations. Every bean in an EJB jar copies the defaults and gets its data source, JMS
 * destination and resource locations from the resource selections.
 */
package com.dorbevel;

import com.dorbevel.client.earassembler.EARTreeNode;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.tree.TreeNode;

/**
     *   GUI for editing the resource-refs of webapps and application-clients in
     *   EARs.
     *
     */
    public
    class EarDescriptorPanel extends JPanel {

// Attributes: //////////////////////////////////////////////////////////////

        private JTabbedPane tabs = new JTabbedPane();

        private ApplicationConfig       assembler;

        private EARTreeNode             treeNode;

        /**
         * Template descriptors that the tabs edit and applyDescriptors copies into each bean; they
         * are built with a null argument.
         */
        private BeanDeployment defaultEjb = new BeanDeployment (null);
        private EntityDescriptor2 defaultEntity = new EntityDescriptor2 (null);
        private SessionDescriptor defaultSession = new SessionDescriptor
            (null);
        private MessageDrivenDescriptor   defaultMessageDriven =
            new MessageDrivenDescriptor (null);

        private ResourcePanel   resourcePanel;

// Protected Members: ///////////////////////////////////////////////////////

        /**
         *   Sets the location of every resource reference that has a type
         *   to the JNDI name selected for that type.
         */
        protected void
        applyJndiNames (Collection realms)
        {
                // Every element must be a ResourceRef or the cast throws ClassCastException.
                // References with no type, or whose type has no selection in resourcePanel, keep
                // their current location; a javax.sql.DataSource reference gets whatever name the
                // resource panel holds for that type.
                for (Iterator i = realms.iterator(); i.hasNext();) {
                    ResourceRef currentRealm = (ResourceRef)i.next();

                    if (currentRealm.getType() != null) {
                        String jndiName = resourcePanel.
                            getSelection(currentRealm.getType());

                        if (jndiName != null) {
                            currentRealm.setLocation(jndiName);
                        }
                    }
                }
        }

// Public Members: //////////////////////////////////////////////////////////

        public
        EarDescriptorPanel (EARTreeNode treeNode, ApplicationConfig assembler)
            throws RemoteException, InstantiationException
        {
                this.assembler  = assembler;

                this.treeNode = treeNode;

                // The resource panel is built from the node's server, as are the entity and
                // message-driven editors.
                resourcePanel = new ResourcePanel(treeNode.getServer());

                // disable true with useJar false makes BeanPanel skip the name and description
                // rows and show the copy-by-value checkbox, so this tab edits defaultEjb's
                // copy-by-value flag.
                BeanPanel ejbPanel
                    = new BeanPanel(defaultEjb,true,false);
                EntityBeanPanel entityPanel = new EntityBeanPanel(defaultEntity,
                    treeNode.getServer(),true);
                SessionBeanPanel2 sessionPanel =
                    new SessionBeanPanel2(defaultSession, true);
                MessageDrivenBeanPanel2 mdPanel =
                    new MessageDrivenBeanPanel2(defaultMessageDriven,
                        treeNode.getServer(), true);

                setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
                tabs.add("Resources",resourcePanel);
                tabs.add("EJB",ejbPanel);
                tabs.add("Entity",entityPanel);
                tabs.add("Session", sessionPanel);
                tabs.add("Message Driven", mdPanel);
                add(tabs);
        }

        /**
         *   applys all descriptor configs in this panel to all beans in the
         *   treeNode.
         */
        public void
        applyDescriptors () throws InstantiationException
        {
                // configure webapps, application clients and EJB modules
                for (int i = 0; i < treeNode.getChildCount(); i++) {
                        // Only direct children are visited; nodes of any other kind are skipped.
                        TreeNode current = treeNode.getChildAt(i);

                        if (current instanceof WebAppTreeNode) {
                                applyJndiNames
                                    (((WebAppTreeNode)current).getDescriptor().
                                         getRealms());
                        } else if (current instanceof ApplicationClientTreeNode2) {
                                applyJndiNames
                                    (((ApplicationClientTreeNode2)current).getDescriptor().
                                         getRealms());
                        } else if (current instanceof EjbJarNode) {
                            Iterator i2 = ((EjbJarNode)current).
                                getArchive().getBeans().iterator();
                            while (i2.hasNext()) {
                                BeanDeployment desc =
                                    (BeanDeployment)i2.next();
                                // The generic template is copied into every bean before the
                                // template for its specific kind.
                                desc.copyFrom(defaultEjb);
                                // Session beans take defaultSession's settings. Entity beans take
                                // defaultEntity's settings plus the DataSource selection as their
                                // data source, whatever getSelection returns. Message-driven beans
                                // copy defaultMessageDriven.
                                if (desc instanceof SessionDescriptor)
                                  ((SessionDescriptor)desc).copySettings(defaultSession);
                                else if (desc instanceof EntityDescriptor2) {
                                  ((EntityDescriptor2)desc).copySettings(defaultEntity);
                                  ((EntityDescriptor2)desc).
                                    setDataSource(resourcePanel.
                                      getSelection("javax.sql.DataSource"));
                                } else if (desc instanceof
                                    MessageDrivenDescriptor) {
                                    ((MessageDrivenDescriptor)desc).
                                        copyFrom(defaultMessageDriven);
                                    // The constant is the receiver, so a null destination type
                                    // goes to the else branch: anything other than javax.jms.Queue
                                    // in any case is wired to the Topic and TopicConnectionFactory
                                    // selections.
                                    if ("javax.jms.Queue".
                                        equalsIgnoreCase(
                                            ((MessageDrivenDescriptor)desc).
                                                getDestinationType())) {
                                        ((MessageDrivenDescriptor)desc).
                                            setDestinationLocation
                                            (resourcePanel.
                                                getSelection("javax.jms.Queue"));
                                        ((MessageDrivenDescriptor)desc).
                                            setConnectionFactoryLocation
                                            (resourcePanel.getSelection
                                                ("javax.jms."+
                                                    "QueueConnectionFactory"));
                                    } else {
                                        ((MessageDrivenDescriptor)desc).
                                            setDestinationLocation
                                            (resourcePanel.
                                                getSelection("javax.jms.Topic"));
                                        ((MessageDrivenDescriptor)desc).
                                            setConnectionFactoryLocation
                                            (resourcePanel.getSelection
                                                ("javax.jms."+
                                                    "TopicConnectionFactory"));
                                    }
                                }
                                // Runs after the template copies, so each bean's resource
                                // references end up with the locations from the resource panel.
                                applyJndiNames(desc.getRealms());
                            }
                        }
                }
        }
    }
