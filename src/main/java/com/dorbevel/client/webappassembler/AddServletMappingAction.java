/*
 * Maps a URL pattern to one of the application's servlets and adds the resulting ServletMapping2
 * to the HttpApplicationDescriptor given as context. The servlet is picked from a combo box filled
 * from that descriptor. When the context is the assembler window, the action returns before
 * building the form.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel.ServletMapping2;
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

public class AddServletMappingAction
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
    JTextField urlPatternField = new JTextField();

    jp.add(new JLabel("URL pattern"));
    jp.add(urlPatternField);
    // The model reads its servlets from the application; it gets false here and true in
    // AddFilterMappingAction.
    JComboBox servletComboBox = new JComboBox(new ServletComboBoxModel(application, false));
    jp.add(new JLabel("Servlet"));
    jp.add(servletComboBox);

    
    if (JOptionPane.showConfirmDialog((context instanceof Component ? (Component)context : null), jp, "", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) return;
    

  // Unlike the filter mapping, both the URL pattern and the servlet are required here, and either
  // one missing discards the input.
  if (urlPatternField.getText().equals("")) return;
  if ((servletComboBox.getSelectedItem() == null) || (servletComboBox.getSelectedItem().equals(""))) return;
  ServletMapping2 sm = new ServletMapping2();
  // The selected item's toString is stored as the servlet name.
  sm.setServletName(servletComboBox.getSelectedItem().toString());
  sm.setUrlPattern(urlPatternField.getText());
  application.addServletMapping(sm);

  }
  
  public AddServletMappingAction(String name, Object context)
  {
    super(name);
    this.context = context;
  }

}
