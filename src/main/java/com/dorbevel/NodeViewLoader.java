package com.dorbevel;

import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.gui.TreeNodeTableModel;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.tree.TreeNode;

/**
 * A Runnable that picks and shows the view for one tree node in an assembler panel. It tries, in
 * order, the panel's component factories, its editor panel, its createPanelFor result, and finally
 * a generic table model built from the node. The first non-null component is shown and the
 * remaining steps are skipped.
 */
public final class NodeViewLoader implements Runnable
{
	final AssemblerPanel panel;
	final Object node;

	public final void run()
	{
		boolean success = false;
		// first, ask whether there is an component specialist to
		// create a component for this node

		if (panel.componentFactories != null)
		{
			for (int i = 0; i < panel.componentFactories.size(); ++i)
			{
				// The node must be a TreeNode here and in the table fallback, or the cast throws
				// ClassCastException.
				JComponent c = ((ComponentFactory) panel.componentFactories
						.get(i)).createComponent((TreeNode) node);
				if (c != null)
				{
					success = true;
					panel.showComponent(c, node);
					break;
				}
			}
		}

		if (!success)
		{
			// use default mechanisms or raw table model editor

			JComponent c = panel.createEditorPanel(node);
			if (c != null)
			{
				panel.showComponent(c, node);
				return;
			}

			c = panel.createPanelFor(node);

			if (c != null)
			{
				panel.showComponent(c, node);
				return;
			}

			// The last resort needs no help from the panel, so some view is shown even when
			// nothing else applies.
			TreeNodeTableModel tm = new TreeNodeTableModel((TreeNode) node, node
					.toString());
			JTable t = new JTable(tm);

			panel.showComponent(new JScrollPane(t), node);
		}
	}

	public NodeViewLoader(AssemblerPanel panel, Object node)
	{
		this.panel = panel;
		this.node = node;
	}
}
