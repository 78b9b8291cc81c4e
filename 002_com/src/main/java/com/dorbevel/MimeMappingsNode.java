/*
 * Leaf tree node labelled Mime mappings that holds a web-app configuration. Its popup menu offers
 * an action to add a mime mapping to that configuration.
 */
package com.dorbevel;

import com.dorbevel.client.webappassembler.AddMimeMappingAction;

import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;

public class MimeMappingsNode extends LeafTreeNode implements PopupMenuProvider {
    private WebAppConfig2 webApp;

    public JPopupMenu createPopupMenu(Object node[])
    {
        // Each call builds a new menu; the node array argument is not read.
        JPopupMenu menu = new JPopupMenu();
        menu.add(
            UiUtil.createMenuItem(
                null,
                new AddMimeMappingAction(
                    "Add Mime-Mapping",
                    webApp)));

        return menu;
    }

    public String toString()
    {
        return "Mime mappings";
    }

    public MimeMappingsNode(TreeNode parent, WebAppConfig2 webApp) {
        super(parent);
        this.webApp = webApp;
    }


    public WebAppConfig2 getWebApp(){
        return webApp;
    }

}
