/*
 * Collects a file extension and a MIME type in a two-by-two form and adds them as one
 * MimeMappingDeployment to the HttpApplicationDescriptor given as context. When the context is the
 * assembler window, the action ends before the form opens.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel.MimeMappingDeployment;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class AddMimeMappingAction
  extends AbstractAction
{
  private Object context = null;
  
  public void actionPerformed(ActionEvent e)
  {
    if (context instanceof WebAppAssembler)
    {
        WebAppAssemblerDocumentFrame frame = (WebAppAssemblerDocumentFrame) ((WebAppAssembler) context).getSelectedFrame();
		if (frame == null) return;
		// nothing is added when invoked from the assembler itself
		return;
    }
	
    HttpApplicationDescriptor application = (HttpApplicationDescriptor)context;    
    
    JPanel jp = new JPanel();
    jp.setLayout(new GridLayout(2, 2));
    JTextField extensionField = new JTextField();

    jp.add(new JLabel("Extension"));
    jp.add(extensionField);
    jp.add(new JLabel("Mime-Type"));

    JTextField mimeTypeField = new JTextField();
    jp.add(mimeTypeField);

	
	// The context is the parent only if it is a Component; Cancel or closing the dialog ends the
	// action.
	if (JOptionPane.showConfirmDialog((context instanceof Component ? (Component)context : null), jp, "", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) return;

  // Both fields must be non-empty. The text is passed on untrimmed, so an extension is stored
  // exactly as typed, with or without a leading dot.
  if (extensionField.getText().equals("")) return;
  if (mimeTypeField.getText().equals("")) return;
  application.addMimeMapping(new MimeMappingDeployment(extensionField.getText(), mimeTypeField.getText()));

    }
  
  public AddMimeMappingAction(String name, Object context)
  {
    super(name);
    this.context = context;
  }

}
