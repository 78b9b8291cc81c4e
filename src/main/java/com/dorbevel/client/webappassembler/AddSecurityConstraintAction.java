package com.dorbevel.client.webappassembler;

import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;
import com.dorbevel.server.http.deployment.SecurityConstraint;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Action that lets a panel edit a new security constraint and then adds it to the application.
 */
public class AddSecurityConstraintAction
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
    // The panel is given this constraint; whatever it holds when the dialog is closed with OK is added.
    SecurityConstraint sc = new SecurityConstraint(application);

    SecurityConstraintPanel scp = new SecurityConstraintPanel(sc, false);
    JOptionPane op = new JOptionPane(scp, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
    JDialog jd = op.
      createDialog((context instanceof Component ? (Component)context : null),"");
    jd.setSize(400, 600);
    jd.show();
    // This runs only when the dialog was closed with OK.
    Object v = op.getValue();
    if (v instanceof Integer && ((Integer) v).intValue() == JOptionPane.OK_OPTION)
      application.addSecurityConstraint(sc);
  }
  
  public AddSecurityConstraintAction(String name, Object context)
  {
    super(name);
    this.context = context;
  }

}
