/*
 * Swing action that, when its context is a ResourceReferenceContainer, shows a two-row form for a
 * resource name and a resource type in a modal OK/Cancel dialog, then adds a ResourceReference
 * built from the input to that container.
 */
package com.dorbevel.client.assembler;

import com.dorbevel.ResourceReferenceContainer;
import com.dorbevel.client.ejbassembler.EJBAssembler;
import com.dorbevel.client.ejbassembler.EJBAssemblerDocumentFrame;
import com.dorbevel.server.deployment.ResourceReference;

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

public class AddResourceReferenceAction
  extends AbstractAction
{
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




    // we are a resource container

    ResourceReferenceContainer c=(ResourceReferenceContainer)context;


    JPanel p=new JPanel();

    // A 2 by 2 grid filled in reading order pairs each label with the field after it.
    p.setLayout(new GridLayout(2,2));

    p.add(new JLabel("Resource name"));

    JTextField field = new JTextField();
    p.add(field);

    p.add(new JLabel("Resource type"));

    // The resource types offered come from Assembler.createResourceClassCombo; the selected item's
    // toString becomes the type name.
    JComboBox resourceTypeCombo =Assembler.createResourceClassCombo();
    p.add(resourceTypeCombo);

    JOptionPane optionPane = new
    JOptionPane(p,JOptionPane.QUESTION_MESSAGE,JOptionPane.OK_CANCEL_OPTION);


    final JDialog dialog=optionPane.createDialog(((context instanceof Component)?(Component)context:null), "");
    dialog.show();

    // Anything other than OK adds nothing.
    if(!Integer.valueOf(JOptionPane.OK_OPTION).equals(optionPane.getValue()))
      return;

    // An empty name adds nothing and shows no message.
    if(field.getText().equals(""))
      return;

    try
    {
      // The ResourceReference constructor may throw InstantiationException, in which case
      // addResourceReference is skipped.
      ResourceReference ref=new ResourceReference(field.getText(),resourceTypeCombo.getSelectedItem().toString(),true);

      c.addResourceReference(ref);
    }
    catch(InstantiationException ignored)
    {
      // The failure is reported in an error dialog rather than rethrown, so the action just ends.
      JOptionPane.showMessageDialog(null,ignored.getMessage(),"Configuration error",JOptionPane.ERROR_MESSAGE);
    }

  }




  public AddResourceReferenceAction(String s,Object context)
  {
    super(s);
    this.context=context;
  }
}
