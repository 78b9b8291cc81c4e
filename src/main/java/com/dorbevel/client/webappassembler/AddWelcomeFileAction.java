/*
 * Asks for a welcome-page name in an input dialog and adds it as a string to the
 * HttpApplicationDescriptor given as context; with the assembler window as context, nothing is
 * shown.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class AddWelcomeFileAction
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
    
    // The parent is null, so the dialog is placed on the default frame.
    String wp = JOptionPane.showInputDialog(null,
                                                    "Enter the name of the welcome-page",
                                                    "Enter the name of the welcome-page",
                                                    JOptionPane.QUESTION_MESSAGE);

    // Cancel returns null and an empty entry is refused, and both leave the application unchanged;
    // the name is not trimmed.
    if (wp == null || wp.equals("")) return;
    application.addWelcomeFile(wp);
  }
  
  public AddWelcomeFileAction(String name, Object context)
  {
    super(name);
    this.context = context;
  }

}
