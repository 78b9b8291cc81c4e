/*
 * Provides a Swing action that adds a method permission to an EJB package. The package is taken
 * from the assembler's selected frame, or it is the context itself. The text the user enters
 * becomes the permission's description. Cancelling or empty input adds nothing.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.ejb.deployment.MethodPermission;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class AddMethodPermissionAction extends AbstractAction
{
  protected Object context;

  public void actionPerformed(ActionEvent e)
  {
    EJBPackage ejb = null;
    if (context instanceof EJBAssembler)
    {
      EJBAssemblerDocumentFrame ef = (EJBAssemblerDocumentFrame) ((EJBAssembler) context).getSelectedFrame();
      if (ef == null)
      {
        return;
      }
      ejb = ef.getEjbPackage();
    } else
    {
      ejb = (EJBPackage) context;
    }

    // get entered text
    String s = JOptionPane.showInputDialog(null,
                                           "Enter a description for the Method-Permission",
                                           "Enter a description for the Method-Permission",
                                           JOptionPane.QUESTION_MESSAGE);

    // A null result means the user cancelled. Empty text is rejected in the same way.
    if (s == null || s.equals(""))
    {
      return;
    }

    // A permission is created only after valid input has been read.
    MethodPermission mp = new MethodPermission(ejb);
    mp.setDescription(s);

    ejb.addMethodPermission(mp);
  }

  public AddMethodPermissionAction(String name, Object _context)
  {
    super(name);
    this.context = _context;
  }
}
