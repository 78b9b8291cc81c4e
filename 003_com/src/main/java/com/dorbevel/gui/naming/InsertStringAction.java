/*
 * Swing action that prompts for a name, then a value, in dialogs placed over the browser, and
 * passes both to the browser's bindValue.
 */
package com.dorbevel.gui.naming;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class InsertStringAction extends AbstractAction
{
  public ContextBrowser browser;

  public InsertStringAction(String label, ContextBrowser browser)
  {
    super(label);
    this.browser = browser;
  }

  public void actionPerformed(ActionEvent e)
  {
    String name = JOptionPane.showInputDialog(browser, "Name?");
    // Null means the dialog was cancelled or closed; returning here skips binding.
    if (name == null)
      return;
    String value = JOptionPane.showInputDialog(browser,"Value?");
    if (value == null)
      return;
    browser.bindValue(name,value);
  }
}
