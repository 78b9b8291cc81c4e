/*
 * Lays out a browser for a naming context. It holds a heading with the given name, a manifest
 * panel bound to a ClassPathEntry that holds the context, and a drag-enabled tree whose root
 * directory node wraps the context.
 */
package com.dorbevel;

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

public class NamingBrowserPanel extends JPanel
{
  private ClassPathEntry state = new ClassPathEntry();
  private ManifestPanel  manifestPanel;
  private JTree tree;

  public NamingBrowserPanel ( String name,
                             Context ctx )
  {
    this.state.context = ctx;

    tree = new DnDTree();
    // The shared icon set also serves as the cell renderer and is applied only when one has been
    // loaded.
    if (DetailTreePanel.iconSet != null)
      tree.setCellRenderer(DetailTreePanel.iconSet);
    JLabel descriptionLabel = new JLabel(name);
    UiUtil.setHeadingFont(descriptionLabel);

    manifestPanel = new ManifestPanel(this.state,
                                      false);
    manifestPanel.setBorder(BorderFactory.createTitledBorder("Manifest"));
    // A width of 1000 widens the panel to fill the vertical BoxLayout while it keeps its natural
    // height.
    manifestPanel.setPreferredSize(new Dimension(1000, (int) manifestPanel.getPreferredSize().getHeight()));
    this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    this.add(descriptionLabel);
    this.add(manifestPanel);
    tree.setModel(new DefaultTreeModel(new DirectoryNode(null, null, new ContextContainer(ctx, name), null)));
    tree.setPreferredSize(new Dimension(1000, 1000));
    this.add(new JScrollPane(tree));
  }
}
