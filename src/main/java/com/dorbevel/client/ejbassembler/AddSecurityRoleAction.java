/*
 * Provides a Swing action that asks for a role name and adds a SecurityRole with that name to the
 * package of the assembler's selected frame. Nothing happens if no frame is selected or the prompt
 * is cancelled.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.server.deployment.SecurityRole;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class AddSecurityRoleAction extends AbstractAction
{
  protected EJBAssembler assembler;

  public void actionPerformed(ActionEvent e)
  {
    EJBAssemblerDocumentFrame ef = (EJBAssemblerDocumentFrame) assembler.getSelectedFrame();
    if (ef == null)
    {
      return;
    }

    // Null means the prompt was cancelled. An empty name is still added.
    String s = JOptionPane.showInputDialog(assembler, "Role name?");
    if (s == null)
    {
      return;
    }
    ef.getEjbPackage().addRole(new SecurityRole(s));
  }

  public AddSecurityRoleAction(String name, EJBAssembler _assembler)
  {
    super(name);
    this.assembler = _assembler;
  }
}
