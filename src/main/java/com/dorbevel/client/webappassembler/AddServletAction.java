/*
 * Prompts for a servlet name plus either a JSP page location or a servlet class, and adds the
 * resulting ServletDescriptor to the HttpApplicationDescriptor given as context. The isJSP flag
 * chooses both the label of the second field and which setter receives its text, so one class
 * serves both kinds of entry.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;
import com.dorbevel.server.http.deployment.ServletDescriptor;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * ActionListener to add servlets/jsps to servlet-elements
 */
public class AddServletAction
  extends AbstractAction
{
  private Object context = null;
  /**
   * The constructor always assigns this, so the initial true never takes effect.
   */
  private boolean isJSP  = true;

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
    JTextField servletNameField = new JTextField();
    // Caps the field's maximum height at its preferred height while keeping its maximum width.
    servletNameField.setMaximumSize(new Dimension(servletNameField.getMaximumSize().width, servletNameField.getPreferredSize().height));

    jp.add(new JLabel("Servlet name"));
    jp.add(servletNameField);
    jp.add(new JLabel(isJSP ? "Page location" : "Servlet class"));

    JTextField servletClassField = new JTextField();
    servletClassField.setMaximumSize(new Dimension(servletClassField.getMaximumSize().width, servletClassField.getPreferredSize().height));
    jp.add(servletClassField);
    
    if (JOptionPane.showConfirmDialog((context instanceof Component ? (Component)context : null), jp, "", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) return;
    
    // Both fields are required, and an empty one drops the entry without a message.
    if (servletNameField.getText().equals("")) return;
    if (servletClassField.getText().equals("")) return;
    
    ServletDescriptor servlet = new ServletDescriptor();
    servlet.setName(servletNameField.getText());
    // With isJSP the text becomes the JSP page, otherwise the class name; the other property is
    // left unset.
    if (isJSP) servlet.setJspPage(servletClassField.getText());
    else servlet.setClassName(servletClassField.getText());
    application.addServlet(servlet);
    
  }
  
  public AddServletAction(String name, Object context, boolean isJSP)
  {
    super(name);
    this.context = context;
    this.isJSP = isJSP;
  }

}
