/*
 * Menu action that, when fired, opens a PanelWizard running an AddWebSiteWizardTask built from
 * HttpServerNode.getHost(node) and the node's interactor, passing null as the wizard's second
 * argument.
 */
package com.dorbevel.gui.server.http;

import com.dorbevel.HttpServerNode;
import com.dorbevel.gui.wizard.PanelWizard;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class AddWebSiteAction extends AbstractAction {
  final HttpServerNode node;

  public final void actionPerformed(ActionEvent e) {
    PanelWizard.showWizard(
            new AddWebSiteWizardTask(HttpServerNode.getHost(node), node.interactor),
            null);
  }

  public AddWebSiteAction(HttpServerNode node, String translation) {
    super(translation);
    this.node = node;
  }
}
