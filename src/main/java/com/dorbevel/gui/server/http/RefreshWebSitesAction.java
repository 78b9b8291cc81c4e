/*
 * Menu action that sends the node a "sites" PropertyChangeEvent with null old and new values,
 * using the same property name HttpServerInteractor fires when sites change.
 */
package com.dorbevel.gui.server.http;

import com.dorbevel.HttpServerNode;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;

import javax.swing.AbstractAction;

public final class RefreshWebSitesAction extends AbstractAction {
  final HttpServerNode node;

  public final void actionPerformed(ActionEvent e) {
    node.propertyChange(new PropertyChangeEvent(node, "sites", null, null));
  }

  public RefreshWebSitesAction(HttpServerNode node, String translation) {
    super(translation);
    this.node = node;
  }
}
