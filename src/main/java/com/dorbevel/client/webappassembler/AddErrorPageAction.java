/*
 * Prompts for an error-page entry and adds it to the web application descriptor passed as context.
 * actionPerformed shows a three-row form with a location field, a status-line combo box and an
 * exception-type field. It turns the chosen status line into an integer code and builds an
 * ErrorPageDescriptor that carries either the exception type or the code. The context is fixed at
 * construction, and when it is the assembler window the action ends without showing a form.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel.ErrorPageDescriptor;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class AddErrorPageAction
  extends AbstractAction
{
  /**
   * Either the WebAppAssembler window or an HttpApplicationDescriptor; any other type makes the
   * cast in actionPerformed throw ClassCastException.
   */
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
    jp.setLayout(new GridLayout(3, 2));
    JTextField locationField = new JTextField();
    JTextField exceptionTypeField = new JTextField(); 
    
    
    jp.add(new JLabel("Page/Servlet location"));
    jp.add(locationField);
    
    JComboBox errorCodeField = new JComboBox(ErrorPageTableModel.statusLines);

    jp.add(new JLabel("Error code"));
    jp.add(errorCodeField);
    
    jp.add(new JLabel("Exception type"));
    jp.add(exceptionTypeField);
    
    
    // The context is the dialog parent only if it is also a Component, otherwise null gives the
    // default frame; Cancel or closing the dialog leaves the application unchanged.
    if (JOptionPane.showConfirmDialog((context instanceof Component ? (Component)context : null), jp, "", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) return;
    

    if (locationField.getText().equals("")) return;
    String exceptionType = exceptionTypeField.getText();
  	  if (exceptionType.equals("")) exceptionType = null;    
    
    int errorCode = -1;
    if (errorCodeField.getSelectedItem().toString().length() != 0)
    {
      // Need to convert selection to Integer
      String errorCodeString = errorCodeField.getSelectedItem().toString();
      // Everything from the first "(" is cut off, so a selection such as "404 (Not Found)" becomes
      // "404".
      if (errorCodeString.indexOf("(") >= 0)
      {
        errorCodeString = errorCodeString.substring(0, errorCodeString.indexOf("(")).trim();
      }
      
      // Text that is not a number leaves errorCode at -1, which the check below treats as no code.
      try
      {
        errorCode = Integer.parseInt(errorCodeString);
      }
      catch (NumberFormatException n)
      {
      }
    }
    
  	// At least one of an exception type or a positive code is required; with neither, nothing is
  	// added.
  	if (exceptionType == null
  	 && errorCode <= 0) return;

    // An exception type takes precedence: when one is given, the code is passed as -1 even if a
    // status was also chosen.
    ErrorPageDescriptor errorPageDescriptor =
        new ErrorPageDescriptor((exceptionType == null ? errorCode : -1) , exceptionType, locationField.getText());
    
    application.addErrorPage(errorPageDescriptor);    

  }
  
  public AddErrorPageAction(String name, Object context)
  {
    super(name);
    this.context = context;
  }

}
