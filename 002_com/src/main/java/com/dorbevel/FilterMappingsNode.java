/*
 * Leaf tree node labelled Filter mappings that holds a web-app configuration. Through its popup
 * menu it offers an action to add a filter mapping to that configuration.
 */
package com.dorbevel;

import com.dorbevel.client.webappassembler.AddFilterMappingAction;

import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;

public class FilterMappingsNode extends LeafTreeNode implements PopupMenuProvider {
    private WebAppConfig2 webApp;

    public JPopupMenu createPopupMenu(Object node[])
    {
        // A new menu is built for each request; the node array argument is not read.
        JPopupMenu menu = new JPopupMenu();
        menu.add(
            UiUtil.createMenuItem(
                null,
                new AddFilterMappingAction(
                    "Add Filter-Mapping",
                    webApp)));

        return menu;
    }

    public String toString()
    {
        return "Filter mappings";
    }

    public FilterMappingsNode(TreeNode parent, WebAppConfig2 webApp) {
        super(parent);
        this.webApp = webApp;
    }


    public WebAppConfig2 getWebApp(){
        return webApp;
    }

}
