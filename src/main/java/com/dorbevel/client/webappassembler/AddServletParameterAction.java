/*
 * Asks for an init parameter name and value and adds them to the web component descriptor given at
 * construction. Unlike the application-level actions, the context is typed and there is no
 * assembler-window check.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel.server.http.deployment.WebComponentDescriptor;
import com.dorbevel.server.http.deployment.WebComponentParameter;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * ActionListener to add init parameters to a web component
 */
public class AddServletParameterAction
  extends AbstractAction
{
  private WebComponentDescriptor context;

  public void actionPerformed(ActionEvent e)
  {
    JPanel jp = new JPanel();
    jp.setLayout(new GridLayout(2, 2));
    JTextField parameterNameField = new JTextField();

    jp.add(new JLabel("Parameter name"));
    jp.add(parameterNameField);
    jp.add(new JLabel("Parameter value"));

    JTextField parameterValueField = new JTextField();
    jp.add(parameterValueField);

    
    // The dialog has no parent, so it is placed on the default frame.
    if (JOptionPane.showConfirmDialog(null, jp, "", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) return;
    
  // Only the name is required; an empty value is stored as the empty string.
  if (parameterNameField.getText().equals("")) return;
  context.addInitParameter(new WebComponentParameter(parameterNameField.getText(), parameterValueField.getText()));

  }
  
  public AddServletParameterAction(String name, WebComponentDescriptor context)
  {
    super(name);
    this.context = context;
  }

}
