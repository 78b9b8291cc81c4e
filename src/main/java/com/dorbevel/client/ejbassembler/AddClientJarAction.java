/*
 * Provides a Swing action that asks for a client jar path and adds it to an EJB package. The
 * package is taken from the assembler's selected frame, or it is the context itself. Cancelling,
 * an empty path or no selected frame leaves the package unchanged.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.server.ejb.deployment.EJBPackage;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class AddClientJarAction extends AbstractAction
{
  /**
   * Either an EJBAssembler or an EJBPackage; any other type fails at the cast below.
   */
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
                                           "Enter the path to the client jar",
                                           "Enter the path to the client jar",
                                           JOptionPane.QUESTION_MESSAGE);

    // A null result means the user cancelled. Empty input is rejected in the same way.
    if (s == null || s.equals(""))
    {
      return;
    }

    ejb.addEjbClientJar(s);
  }

  public AddClientJarAction(String name, Object _context)
  {
    super(name);
    this.context = _context;
  }
}
