package com.dorbevel.gui.server.http;

import com.dorbevel.ComponentUtils;
import com.dorbevel.HttpServerNode;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Shutdown menu action of the HTTP server node; the label is passed in by the caller.
 */
public final class ShutdownHttpServerAction extends AbstractAction {
  final HttpServerNode node;

  /**
   * Only reports that the feature is not implemented, whichever node the action belongs to.
   */
  public final void actionPerformed(ActionEvent e) {
    ComponentUtils.showNotImplemented();
  }

  public ShutdownHttpServerAction(HttpServerNode node, String translation) {
    super(translation);
    this.node = node;
  }
}
