/*
 * Builds the tree node for an application client archive: the constructor adds four children in a
 * fixed order, namely environment entries, resource references, EJB references, and a directory
 * node over the "Files" entry of the given naming context. The node's label is the archive's
 * getName3 value. updateContext swaps only the directory node's container, so the files subtree
 * follows a new context without rebuilding the other three children.
 */
package com.dorbevel;

import com.dorbevel.naming.ContextContainer;

import javax.naming.Context;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;

public class ApplicationClientTreeNode2 extends TreeNodeBase implements Typed {
    private boolean compact;
    private ApplicationClientArchive descriptor;
    private DirectoryNode filesNode;
    private ClientModule clientInfo;
    private TreeModelListener listener;

    public ClientModule getClientInfo() {
        return clientInfo;
    }
    public String toString() {
        return descriptor.getName3();
    }
    public ApplicationClientTreeNode2(TreeModelListener l,
                                     TreeNode parent,
                                     ApplicationClientArchive descriptor,
                                     Context context,
                                     ClientModule clientInfo,
                                     boolean compact
                                    ) {
        super(parent);
        this.descriptor = descriptor;
        this.clientInfo = clientInfo;

        this.listener = l;
        this.compact = compact;

        // Children are added in display order. The files node comes last and is kept in a field so
        // that updateContext can reach it later.
        this.children.add(new EnvironmentNode(l, this, descriptor));
        this.children.add(new ResourceReferencesNode(l, this, descriptor));
        this.children.add(new EjbReferencesNode(l, this, descriptor, "EJB references", compact));

          this.filesNode = new DirectoryNode(l,
                                             this,
                                             new ContextContainer(context, "Files"),
                                             null);
        this.children.add(filesNode);
    }
    public ApplicationClientArchive getDescriptor() {
        return descriptor;
    }
    public String getType() {
        return "applicationClient";
    }
    public void updateContext(Context context) {
        filesNode.setContainer(
          new ContextContainer(context, "Files")
        );
    }
}
