/*
 * Provides a Swing action that adds a named container transaction to an EJB package. The package
 * is taken from the assembler's selected frame, or it is the context itself. A two-row dialog
 * collects a group name and a transaction type from BeanMethodPanel's combo. The transaction is
 * built and added only when the dialog closes with OK and the name is not empty.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.server.ejb.deployment.ContainerTransaction;
import com.dorbevel.server.ejb.deployment.EJBPackage;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class AddContainerManagedTransactionAction extends AbstractAction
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

    JPanel p = new JPanel();
    // Two rows of label and input: the group name first, then the transaction type.
    p.setLayout(new GridLayout(2, 2));
    JTextField field = new JTextField();

    p.add(new JLabel("Transaction-Group name"));
    p.add(field);

    JComboBox cb = BeanMethodPanel.createTransactionTypeBox();
    p.add(new JLabel("Transaction type"));
    p.add(cb);

    JOptionPane pane = new JOptionPane(p,
                                       JOptionPane.QUESTION_MESSAGE,
                                       JOptionPane.OK_CANCEL_OPTION);
    JDialog d = pane.createDialog(context instanceof Component ? (Component) context : null, "");
    d.show();

    // Anything other than OK, or an empty name, cancels.
    Object value = pane.getValue();
    if (!(value instanceof Integer) || ((Integer) value).intValue() != JOptionPane.OK_OPTION
        || field.getText().equals(""))
    {
      return;
    }

    // The transaction is created only after the dialog has been accepted, so a cancelled dialog
    // leaves nothing behind.
    ContainerTransaction ct = new ContainerTransaction(ejb);
    ct.setName(field.getText());
    try
    {
      // The combo item's string form is the type name. If it is rejected, the
      // InstantiationException becomes an unchecked exception that carries only its message.
      ct.setTransactionType(cb.getSelectedItem().toString());
    } catch (InstantiationException ex)
    {
      throw new RuntimeException(ex.toString());
    }
    ejb.addContainerTransaction(ct);
  }

  public AddContainerManagedTransactionAction(String name, Object _context)
  {
    super(name);
    this.context = _context;
  }
}
