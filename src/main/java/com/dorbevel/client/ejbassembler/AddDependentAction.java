/*
 * Provides a Swing action that adds a dependent class to an EJB package. The dependent is created
 * first with the placeholder class name "ClassName", and a DependentPanel edits it inside a modal
 * dialog. It is added to the package only if the dialog closes with OK; otherwise the edited
 * object is dropped.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.server.ejb.deployment.Dependent;
import com.dorbevel.server.ejb.deployment.EJBPackage;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class AddDependentAction extends AbstractAction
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

    // Created before the dialog so the panel can edit it in place.
    Dependent dep = new Dependent(ejb, "ClassName");
    DependentPanel p = new DependentPanel(dep, false);
    JOptionPane pane = new JOptionPane(p,
                                       JOptionPane.QUESTION_MESSAGE,
                                       JOptionPane.OK_CANCEL_OPTION);

    JDialog d = pane.createDialog(context instanceof Component ? (Component) context : null, "");

    // The size is fixed at 400 by 500 pixels instead of being packed to the panel.
    d.setSize(400, 500);

    d.show();

    // The dependent is added only when the dialog was closed with OK.
    Object value = pane.getValue();
    if (value instanceof Integer && ((Integer) value).intValue() == JOptionPane.OK_OPTION)
    {
      ejb.addDependent(dep);
    }
  }

  public AddDependentAction(String name, Object _context)
  {
    super(name);
    this.context = _context;
  }
}
