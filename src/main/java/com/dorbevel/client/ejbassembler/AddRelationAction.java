/*
 * Provides a Swing action that adds a relationship to an EJB package. A relationship named "New
 * Relationship" is created first and edited in a RelationPanel dialog. It is added to the package
 * only when the dialog closes with OK, which is value 0.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.ejb.deployment.EJBRelationship;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class AddRelationAction extends AbstractAction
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

    // Created before the dialog so the panel can edit this object directly.
    EJBRelationship rel = new EJBRelationship("New Relationship");

    RelationPanel p = new RelationPanel(rel, false);
    JOptionPane pane = new JOptionPane(p,
                                       JOptionPane.QUESTION_MESSAGE,
                                       JOptionPane.OK_CANCEL_OPTION);

    JDialog d = pane.createDialog(context instanceof Component ? (Component) context : null, "");
    // Packing sizes the dialog to the panel's preferred size.
    d.pack();
    d.show();

    // Closing the window gives a null value, and Cancel gives 1, so both cases return here.
    if (pane.getValue() == null || ((Number) pane.getValue()).intValue() != 0)
    {
      return;
    }

    ejb.addRelationship(rel);
  }

  public AddRelationAction(String name, Object _context)
  {
    super(name);
    this.context = _context;
  }
}
