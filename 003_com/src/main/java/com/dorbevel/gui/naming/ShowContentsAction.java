/*
 * Swing action whose only effect, when triggered, is to ask the browser given at construction to
 * show its contents.
 */
package com.dorbevel.gui.naming;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ShowContentsAction extends AbstractAction
{
  public ContextBrowser browser;
  public ShowContentsAction(String label, ContextBrowser browser)
  {
    super(label);
    this.browser = browser;
  }
  public void actionPerformed(ActionEvent e)
  {
    browser.showContents();
  }

}
