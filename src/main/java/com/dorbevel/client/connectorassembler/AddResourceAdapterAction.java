/*
 * Asks the user for a name and adds a new resource adapter by that name to a connector archive,
 * taken either directly from the context or from the parent of a wrapped tree node.
 */
package com.dorbevel.client.connectorassembler;

import com.dorbevel.AdapterTreeNode;
import com.dorbevel.ResourceAdapterNode;
import com.dorbevel.server.connector.deployment.ConnectorArchive;
import com.dorbevel.server.connector.deployment.ResourceAdapter;
import com.dorbevel.ArchiveTreeNodeWrapper;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
Utility action for adding an adapter to a connector archive
*/
public class AddResourceAdapterAction extends AbstractAction
{
  public Object context;

  public AddResourceAdapterAction(String name, Object context)
  {
    super(name);
    this.context = context;
  }

  public void actionPerformed(ActionEvent e)
  {
    ConnectorArchive target;

    if (context instanceof ArchiveTreeNodeWrapper)
    {
      ResourceAdapterNode node = (ResourceAdapterNode)((ArchiveTreeNodeWrapper)context).getNode();

      // A wrapper with no node ends the action before any prompt.
      if (node == null)
        return;

      // The archive comes from the node's parent, not the node itself.
      target = ((AdapterTreeNode) node.getParent()).getArchive();
    }
    else
    {
      target = (ConnectorArchive)context;
    }

    String name = JOptionPane.showInputDialog(null,"Enter the name of the adapter to add");

    // showInputDialog returns null on cancel, so nothing is added.
    if (name == null)
      return;

    target.addResourceAdapter(new ResourceAdapter(name));
  }
}
