/*
 * Prompts for a role name and adds a SecurityRole with that name to the holder; cancel adds
 * nothing.
 */
package com.dorbevel.client.assembler;

import com.dorbevel.SecurityRoleHolder;
import com.dorbevel.server.deployment.SecurityRole;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class AddSecurityRoleAction
  extends AbstractAction
{
  private SecurityRoleHolder container;




  public void actionPerformed(ActionEvent e)
  {
    // With a null parent the prompt appears over JOptionPane's default frame.
    String name=JOptionPane.showInputDialog(null, "Role name?");

    if(name==null)
      return;

    SecurityRole role=new SecurityRole(name);

    container.addRole(role);
  }




  public AddSecurityRoleAction(String s,SecurityRoleHolder context)
  {
    super(s);
    this.container = context;
  }
}
