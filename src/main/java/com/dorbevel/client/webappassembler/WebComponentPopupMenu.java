/*
 * Context menu for one servlet or filter of a web application, offering an item that adds an init
 * parameter and a Remove item. The menu passes itself to RemoveAction as the Disposable. dispose
 * removes the component from the owning application by looking up its position in the servlet or
 * filter list.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel.ComponentUtils;
import com.dorbevel.Disposable;
import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.gui.RemoveAction;
import com.dorbevel.server.http.deployment.FilterDescriptor;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;
import com.dorbevel.server.http.deployment.ServletDescriptor;
import com.dorbevel.server.http.deployment.WebComponentDescriptor;

import javax.swing.JPopupMenu;

public class WebComponentPopupMenu
  extends JPopupMenu
  implements Disposable
{
  private HttpApplicationDescriptor parent;
  
  private WebComponentDescriptor servlet;
  
  /**
   * A component that is neither a servlet nor a filter is left in place.
   */
  public void dispose() {
    if (this.servlet instanceof ServletDescriptor) {
      this.parent.removeServlet(this.parent.getServlets().indexOf(this.servlet));
    } else if (this.servlet instanceof FilterDescriptor) {
      this.parent.removeFilter(this.parent.getFilters()
          .indexOf(this.servlet));
    } 
  }
  
  public WebComponentPopupMenu(WebComponentDescriptor paramWebComponentDescriptor, HttpApplicationDescriptor paramHttpApplicationDescriptor) {
    this.parent = paramHttpApplicationDescriptor;
    this.servlet = paramWebComponentDescriptor;
    add(
        ComponentUtils.createMenuItem(null, new AddServletParameterAction("Add Init-Parameter", paramWebComponentDescriptor)));
    addSeparator();
    add(
        ComponentUtils.createMenuItem(
          AssemblerPanel.iconRenderer.getPropertyIcon("remove"), new RemoveAction("Remove", this)));
  }
}
