/*
 * Asks for a tag library name and its location inside the .war, and adds a TagLibraryDescriptor
 * holding both to the HttpApplicationDescriptor given as context. When the context is the
 * assembler window, it stops at once.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel.TagLibraryDescriptor;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class AddTagLibraryAction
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
    JTextField nameField = new JTextField();

    jp.add(new JLabel("Tag-Library name (used in JSPs)"));
    jp.add(nameField);
    jp.add(new JLabel("Tag-Library location in .war"));

    // The location starts as "WEB-INF/lib/" for the user to extend; left unchanged, that prefix
    // alone passes the empty check below and is stored.
    JTextField locationField = new JTextField("WEB-INF/lib/");
    jp.add(locationField);

	
	if (JOptionPane.showConfirmDialog((context instanceof Component ? (Component)context : null), jp, "", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) return;

  // Both name and location must be non-empty, otherwise nothing is added.
  if (nameField.getText().equals("")) return;
  if (locationField.getText().equals("")) return;
  TagLibraryDescriptor tl = new TagLibraryDescriptor();
  // Text is stored as typed, without trimming and without checking that the location exists in the
  // archive.
  tl.setTaglibLocation(locationField.getText());
  tl.setName(nameField.getText());
  application.addTagLibrary(tl);

  }
  
  public AddTagLibraryAction(String name, Object context)
  {
    super(name);
    this.context = context;
  }
}
