/*
 * Swing action that, when its context is an EjbReferenceContainer, shows a BeanClassesPanel in a
 * modal OK/Cancel dialog and turns the input into an EJBReference added to that container.
 */
package com.dorbevel.client.assembler;

import com.dorbevel.EjbReferenceContainer;
import com.dorbevel.client.ejbassembler.BeanClassesPanel;
import com.dorbevel.client.ejbassembler.EJBAssembler;
import com.dorbevel.client.ejbassembler.EJBAssemblerDocumentFrame;
import com.dorbevel.server.ejb.deployment.EJBReference;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * This action is used to add an EJB reference by opening a dialog and
 * requesting the necessary information. The reference is then
 * given to the context's EJB reference container.
 *
 */
public class AddEJBReferenceAction
  extends AbstractAction
{
  /**
   * Either an EJBAssembler or an EjbReferenceContainer; it also serves as the dialog's parent when
   * it is a Component.
   */
  private Object context;




  public void actionPerformed(ActionEvent e)
  {
    if(this.context instanceof EJBAssembler)
    {
      EJBAssembler a=(EJBAssembler)context;
      EJBAssemblerDocumentFrame d=(EJBAssemblerDocumentFrame)a.getSelectedFrame();

      if(d==null)
        return;

      return;
    }



    // we are an EJB reference container

    EjbReferenceContainer c=(EjbReferenceContainer)context;

    BeanClassesPanel p=new BeanClassesPanel(false,true);

    JOptionPane optionPane = new
    JOptionPane(p,JOptionPane.QUESTION_MESSAGE,JOptionPane.OK_CANCEL_OPTION);


    // A null parent makes JOptionPane use its default frame; createDialog returns a modal dialog,
    // so show blocks until the user closes it.
    final JDialog dialog=optionPane.createDialog(((context instanceof Component)?(Component)context:null  ), "");
    dialog.show();

    Object value=optionPane.getValue();
    // getValue is null when the window is closed without a button, and an Integer for OK or
    // Cancel; only OK goes on.
    if(!(value instanceof Integer) || ((Integer)value).intValue()!=JOptionPane.OK_OPTION)
      return;


    // Both a remote name and a reference name are required; if either is empty, nothing is added
    // and no message is shown.
    if(p.getRemoteName().equals(""))
      return;

    if(p.getReferenceName().equals(""))
      return;

    EJBReference reference=new EJBReference(p.getReferenceName(),false);

    reference.setHome(p.getHomeName());
    reference.setRemote(p.getRemoteName());

    reference.setType(p.getBeanType());

    c.addEjbReference(reference);

  }



  public AddEJBReferenceAction(String s,Object context)
  {
    super(s);
    this.context=context;
  }

}
