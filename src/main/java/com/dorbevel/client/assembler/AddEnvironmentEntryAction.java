/*
 * Asks the user for a name and adds to the container a new EnvironmentEntry with that name, an
 * empty value and the type java.lang.String.
 */
package com.dorbevel.client.assembler;

import com.dorbevel.EnvironmentEntryContainer;
import com.dorbevel.server.deployment.EnvironmentEntry;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * This action is used to create a new empty environment entry into
 * a given container.
 *
 */
public class AddEnvironmentEntryAction
  extends AbstractAction
{
  private EnvironmentEntryContainer container;




  public void actionPerformed(ActionEvent e)
  {
    // The prompt is parented on the event source only when that source is a Swing component.
    String name=JOptionPane.showInputDialog((e.getSource() instanceof JComponent)?(JComponent)e.getSource():null, "Enter the name of the new entry", "Enter the name of the new entry", JOptionPane.INFORMATION_MESSAGE);

    // Cancel yields null and adds nothing; an empty name is still accepted.
    if(name==null)
      return;

    // default is string
    EnvironmentEntry entry=new EnvironmentEntry(name,"","java.lang.String",null);

    container.addEnvironmentEntry(entry);
  }


  public AddEnvironmentEntryAction(String s,EnvironmentEntryContainer context)
  {
    super(s);
    this.container = context;
  }
}
