/*
 * Asks for a filter name and class in a two-by-two form and registers a new FilterDescriptor with
 * the HttpApplicationDescriptor given as context. If the context is the assembler window, the
 * action stops before any dialog is shown.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel.server.http.deployment.FilterDescriptor;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class AddFilterAction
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
    JTextField filterNameField = new JTextField();

    jp.add(new JLabel("Filter name"));
    jp.add(filterNameField);
    jp.add(new JLabel("Filter class"));

    JTextField filterClassField = new JTextField();
    jp.add(filterClassField);

	
	// The parent is the context only when it is a Component; anything but OK ends the action.
	if (JOptionPane.showConfirmDialog((context instanceof Component ? (Component)context : null), jp, "", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) return;

  // Both fields are required, and an empty one discards the entry without a message.
  if (filterNameField.getText().equals("")) return;
  if (filterClassField.getText().equals("")) return;
  // The descriptor gets its name and class before it is handed to addFilter.
  FilterDescriptor fd = new FilterDescriptor();
  fd.setName(filterNameField.getText());
  fd.setClassName(filterClassField.getText());
  application.addFilter(fd);
   }
  
  public AddFilterAction(String name, Object context)
  {
    super(name);
    this.context = context;
  }

}
