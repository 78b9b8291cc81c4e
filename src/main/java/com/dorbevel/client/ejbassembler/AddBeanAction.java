/*
 * Provides a Swing action that adds a new bean to an EJB package. The target package is the
 * package of the assembler's selected frame when the context is an EJBAssembler; nothing happens
 * if no frame is selected. Otherwise the context must itself be an EJBPackage. The user picks a
 * bean type. Session and entity beans then fill in a BeanClassesPanel dialog, while message-driven
 * beans answer two input prompts. A matching descriptor is built and named, and it is added only
 * after its class loads; any cancel leaves the package unchanged.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;
import com.dorbevel.server.ejb.deployment.MessageDrivenBeanDescriptor;
import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class AddBeanAction extends AbstractAction
{

  /**
   * Either an EJBAssembler or an EJBPackage; any other type fails at the cast below. When it is a
   * Component, it is also used as the parent of the dialogs.
   */
  protected Object context;

  public void actionPerformed(ActionEvent e)
  {
    // bean choice...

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

    // The index returned for the chosen button is 0 for Session, 1 for Entity and 2 for
    // MessageDriven.
    String o[] = {"Session", "Entity", "MessageDriven"};
    int beanType = JOptionPane.showOptionDialog(context instanceof Component ? (Component) context : null,
                                                "Bean type?",
                                                "Bean selection",
                                                JOptionPane.YES_NO_OPTION,
                                                JOptionPane.QUESTION_MESSAGE,
                                                null,
                                                o,
                                                "Session");

    // Closing the option dialog returns -1.
    if (beanType < 0)
    {
      return; // cancel
    }

    boolean isEntity = false;
    if (beanType == 1)
    {
      isEntity = true;
    }

    // addRef is false, so the panel has no reference name or type rows, and it shows a primary key
    // row only when the bean is an entity.
    BeanClassesPanel p = new BeanClassesPanel(isEntity, false);
    JOptionPane pane;
    String storedEjbName = null;
    String storedEjbClass = null;

    if (beanType != 2)
    {
      pane = new JOptionPane(p,
                             JOptionPane.QUESTION_MESSAGE,
                             JOptionPane.OK_CANCEL_OPTION);
      JDialog d = pane.createDialog(context instanceof Component ? (Component) context : null, "");
      d.show();

      // Anything but OK cancels, and so does an empty remote name.
      Object value = pane.getValue();
      if (!(value instanceof Integer) || ((Integer) value).intValue() != JOptionPane.OK_OPTION
          || p.getRemoteName().equals(""))
      {
        return; // cancel
      }
    } else
    {
      // messageDrivenBean

      storedEjbName = JOptionPane.showInputDialog(p, "Enter MessageDrivenBean EJB name");
      if (storedEjbName == null)
      {
        return; // cancel
      }
      storedEjbClass = JOptionPane.showInputDialog(p, "Enter MessageDrivenBean EJB class");
      if (storedEjbClass == null)
      {
        return; // cancel
      }
    }

    BeanDescriptor bd = null;
    if (beanType == 0)
    {
      // a sessionbean
      bd = new SessionBeanDescriptor(ejb);
    } else if (beanType == 1)
    {
      bd = new EntityBeanDescriptor(ejb);
      ((EntityBeanDescriptor) bd).setPrimaryKeyClassName(p.getPrimaryKey());
    } else
    {
      bd = new MessageDrivenBeanDescriptor(ejb);
      bd.setName(storedEjbName);
      bd.setEjbClassName(storedEjbClass);
    }

    // The bean name and the remote name both come from the remote field. For example, typing
    // "Account" gives the name "Account", home "AccountHome" and class "AccountEJB", unless the
    // user edits those fields.
    if (beanType != 2)
    {
      bd.setName(p.getRemoteName());
      bd.setEjbClassName(p.getBeanName());
      ((ExposableBeanDescriptor) bd).setRemoteName(p.getRemoteName());
      ((ExposableBeanDescriptor) bd).setHomeName(p.getHomeName());
    }

    try
    {
      // If the class cannot be loaded, an error dialog is shown and the bean is not added.
      bd.loadEjbClass(null);
    } catch (InstantiationException ex)
    {
      JOptionPane.showMessageDialog(context instanceof Component ? (Component) context : null,
                                    ex.getMessage(),
                                    "Error adding bean",
                                    JOptionPane.ERROR_MESSAGE);
      return;
    }
    ejb.addBean(bd);
  }

  public AddBeanAction(String name, Object _context)
  {
    super(name);
    this.context = _context;
  }
}
