/*
 * Shows a jar as a heading with its path, a manifest panel and a scrollable drag-and-drop tree of
 * its naming context. The Context is placed in a ContextEntry given to the ManifestPanel, and the
 * tree's root node wraps the same Context, together with the path, in a ContextContainer.
 */
package com.dorbevel.gui;

import com.dorbevel.ComponentUtils;
import com.dorbevel.ContextDirectoryNode;
import com.dorbevel.ContextEntry;
import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.naming.ContextContainer;

import java.awt.Dimension;

import javax.naming.Context;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;

public class JarPanel extends JPanel
{
  private JTree tree;
  private ManifestPanel manifestPanel;
  private ContextEntry location = new ContextEntry();
  
  public JarPanel(final String JarPath, Context jar)
  {
    super();
    location.context = jar;
    
    tree = new DragTree();
    // The shared icon renderer is applied only when one has been set.
    if (AssemblerPanel.iconRenderer != null)
      tree.setCellRenderer(AssemblerPanel.iconRenderer);
    
    JLabel label = new JLabel(JarPath);
    ComponentUtils.makeHeadingFont(label);
    manifestPanel = new ManifestPanel(location, false);
    manifestPanel.setBorder(BorderFactory.createTitledBorder("Manifest"));
    // Only the width is raised; the manifest keeps its own preferred height.
    manifestPanel
      .setPreferredSize(new Dimension(1000, (int) manifestPanel
				      .getPreferredSize().getHeight()));
    
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    add(label);
    add(manifestPanel);
    
    tree.setModel(new DefaultTreeModel(
    				       new ContextDirectoryNode(null, null,
    								new ContextContainer(
    										     jar,
    										     JarPath),
    										null)));
    // A fixed preferred size makes the scroll pane scroll over 1000 by 1000 pixels whatever the
    // tree holds.
    tree.setPreferredSize(new Dimension(1000, 1000));
    
    add(new JScrollPane(tree));
  }
}
