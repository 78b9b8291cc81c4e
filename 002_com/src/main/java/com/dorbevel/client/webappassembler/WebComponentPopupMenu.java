/*
 * Context menu for one servlet or filter descriptor, with an item to add an init parameter and a
 * Remove item; _cs deletes the descriptor from its parent application.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel._jc;
import com.dorbevel._lc;
import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.gui.RemoveAction;
import com.dorbevel.server.http.deployment.FilterDescriptor;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;
import com.dorbevel.server.http.deployment.ServletDescriptor;
import com.dorbevel.server.http.deployment.WebComponentDescriptor;

import javax.swing.JPopupMenu;

public class WebComponentPopupMenu extends JPopupMenu implements _jc
{
  private HttpApplicationDescriptor parent;
  private WebComponentDescriptor servlet;


  public WebComponentPopupMenu(WebComponentDescriptor p_servlet, HttpApplicationDescriptor p_parent)
  {
    parent = p_parent;
    servlet = p_servlet;

    add(_lc._dx( null, new AddServletParameterAction("Add Init-Parameter", p_servlet)));
    addSeparator();
    add(_lc._dx(AssemblerPanel._au._ce("remove"), new RemoveAction("Remove", this)));
  }

  public void _cs()
  {
    // The parent list is chosen by the descriptor's runtime type, and the position comes from
    // indexOf; any other type leaves the parent unchanged.
    if (servlet instanceof ServletDescriptor)
      parent._nx(parent._nw().indexOf(servlet));
    else if (servlet instanceof FilterDescriptor)
      parent._nu(parent._nt().indexOf(servlet));
  }
}
