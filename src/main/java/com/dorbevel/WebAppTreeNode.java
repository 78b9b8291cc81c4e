/*
 * Tree node for a web application descriptor. The constructor builds a fixed list of children
 * covering welcome files, servlets and JSPs, mappings, filters, MIME mappings, error pages,
 * security, tag libraries, environment and resource entries, EJB references, and a files directory
 * over the descriptor's naming context. The popup menu offers one add action per category, each
 * bound to the same descriptor; compact mode leaves out the security, tag library, environment,
 * resource and EJB reference actions. bindContext points the files node at a new context without
 * rebuilding the other children.
 */
package com.dorbevel;

import com.dorbevel.client.assembler.AddEJBReferenceAction;
import com.dorbevel.client.assembler.AddEnvironmentEntryAction;
import com.dorbevel.client.assembler.AddResourceReferenceAction;
import com.dorbevel.client.assembler.AddSecurityRoleAction;
import com.dorbevel.client.webappassembler.AddErrorPageAction;
import com.dorbevel.client.webappassembler.AddFilterAction;
import com.dorbevel.client.webappassembler.AddFilterMappingAction;
import com.dorbevel.client.webappassembler.AddListenerAction;
import com.dorbevel.client.webappassembler.AddMimeMappingAction;
import com.dorbevel.client.webappassembler.AddSecurityConstraintAction;
import com.dorbevel.client.webappassembler.AddServletAction;
import com.dorbevel.client.webappassembler.AddServletMappingAction;
import com.dorbevel.client.webappassembler.AddTagLibraryAction;
import com.dorbevel.client.webappassembler.AddWelcomeFileAction;
import com.dorbevel.naming.ContextContainer;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;

import javax.naming.Context;
import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;

public class WebAppTreeNode extends TreeNodeBase implements MenuProvider, BeanItem {
    private boolean compact;
    private HttpApplicationDescriptor descriptor;
    private ContextDirectoryNode filesNode;

    /**
     * A new menu with new action objects is built on every call.
     */
    public JPopupMenu createPopupMenu(Object[] selection) {
        JPopupMenu menu = new JPopupMenu();

        menu.add(
          ComponentUtils.createMenuItem(
            null,
            new AddWelcomeFileAction("Add Welcome-File", descriptor)
          )
        );
        menu.add(
          ComponentUtils.createMenuItem(
            null,
            new AddServletAction("Add Servlet", descriptor, false)
          )
        );
        // The JSP entry reuses AddServletAction and differs from the servlet entry only in its
        // last argument.
        menu.add(
          ComponentUtils.createMenuItem(
            null,
            new AddServletAction("Add JSP", descriptor, true)
          )
        );
        menu.add(
          ComponentUtils.createMenuItem(null,
            new AddServletMappingAction("Add Servlet-Mapping", descriptor)
          )
        );
        menu.add(
          ComponentUtils.createMenuItem(null,
            new AddFilterAction("Add Filter", descriptor)
          )
        );
        menu.add(
          ComponentUtils.createMenuItem(null,
            new AddFilterMappingAction("Add Filter-Mapping", descriptor)
          )
        );
        menu.add(
          ComponentUtils.createMenuItem(null,
            new AddListenerAction("Add Listener", descriptor)
          )
        );
        menu.add(
          ComponentUtils.createMenuItem(null,
            new AddMimeMappingAction("Add Mime-Mapping", descriptor)
          )
        );
        menu.add(
          ComponentUtils.createMenuItem(null,
            new AddErrorPageAction("Add Error-Page", descriptor)
          )
        );

        // In compact mode the menu stops after nine entries; otherwise six more follow, for
        // fifteen in all. Compact mode does not remove the matching child nodes; the flag is only
        // passed to SecurityRolesNode and EJBReferenceListNode.
        if (!compact) {
            menu.add(
              ComponentUtils.createMenuItem(null,
                new AddSecurityRoleAction("Add Security-Role", descriptor)
              )
            );
            menu.add(
              ComponentUtils.createMenuItem(null,
                new AddSecurityConstraintAction("Add Security-Constraint", descriptor)
              )
            );
            menu.add(
              ComponentUtils.createMenuItem(null,
                new AddTagLibraryAction("Add Tag-Library", descriptor)
              )
            );
            menu.add(
              ComponentUtils.createMenuItem(null,
                new AddEnvironmentEntryAction("Add Environment-Entry", descriptor)
              )
            );
            menu.add(
              ComponentUtils.createMenuItem(null,
                new AddResourceReferenceAction("Add Resource-Reference", descriptor)
              )
            );
            menu.add(
              ComponentUtils.createMenuItem(null,
                new AddEJBReferenceAction("Add EJB-Reference", descriptor)
              )
            );
        }

        return menu;
    }
    public String toString() {
        return descriptor.getDisplayName();
    }
    /**
     * Children are added in this fixed order, which is the order they appear under the node.
     */
    public WebAppTreeNode(TreeModelListener l, TreeNode parent, HttpApplicationDescriptor descriptor, boolean compact) {
        super(parent);
        this.descriptor = descriptor;
        this.compact = compact;

        this.children.add(new WelcomeFilesNode(this, descriptor));
        // The two servlet group nodes share the descriptor and differ only in their boolean
        // argument, like the Add Servlet and Add JSP actions.
        this.children.add(new ServletGroupNode(l, this, descriptor, false));
        this.children.add(new ServletGroupNode(l, this, descriptor, true));
        this.children.add(new ServletMappingsNode(this, descriptor));
        this.children.add(new FiltersTreeNode(l, this, descriptor, false));
        this.children.add(new FilterMappingsNode(this, descriptor));
        this.children.add(new MimeMappingsNode(this, descriptor));
        this.children.add(new ErrorPagesNode(this, descriptor));
        this.children.add(new ErrorPageNode(this, descriptor));

        this.children.add(new SecurityRolesNode(l, this, descriptor, compact));
        this.children.add(new SecurityConstraintsNode(l, this, descriptor));

        this.children.add(new TagLibrariesNode(this, descriptor));
        this.children.add(new EnvironmentEntryGroupNode(l, this, descriptor));
        this.children.add(new ResourceReferenceGroupNode(l, this, descriptor));

        this.children.add(new EJBReferenceListNode(
          l,
          this,
          descriptor,
          "EJB References",
          compact
        ));

        // The files node starts over the context the descriptor holds at construction time. It is
        // kept in a field so that bindContext can swap its container later.
        Context context = descriptor.getContext();
        ContextContainer container = new ContextContainer(context, "Files");
        this.filesNode = new ContextDirectoryNode(
          l,
          this,
            container,
          null
        );
        this.children.add(filesNode);
    }
    public HttpApplicationDescriptor getDescriptor() {
        return descriptor;
    }
    public String getNodeType() {
        return "webApp";
    }
    public void bindContext(Context context) {
        filesNode.setContainer(
          new ContextContainer(context, "Files")
        );
    }
}
