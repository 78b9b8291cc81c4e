/*
 * Asks for a listener class name in an input dialog and adds a ListenerDescriptor for it to the
 * HttpApplicationDescriptor given as context; from the assembler window it does nothing.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;
import com.dorbevel.server.http.deployment.ListenerDescriptor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class AddListenerAction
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
    
    // A null parent places the dialog on the default frame rather than over the context.
    String cn = JOptionPane.showInputDialog(null,
                                                    "Enter the classname of the listener",
                                                    "Enter the classname of the listener",
                                                    JOptionPane.QUESTION_MESSAGE);

    // showInputDialog returns null on Cancel, and both that and an empty entry leave the
    // application unchanged; the name is neither trimmed nor checked as a class.
    if (cn == null || cn.equals("")) return;
    application.addListener(new ListenerDescriptor(cn));
  }
  
  public AddListenerAction(String name, Object context)
  {
    super(name);
    this.context = context;
  }

}
