/*
 * Builds a filter mapping from a URL pattern, an optional servlet and a required filter, and adds
 * it to the HttpApplicationDescriptor given as context. The servlet and filter are picked from
 * combo boxes whose models are created from that descriptor, so the context must be one before the
 * panel is built.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel.FilterMappingDeployment;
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

public class AddFilterMappingAction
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
    // With the rows fixed at 3, GridLayout derives the column count from the six components,
    // giving 3 rows of 2 cells.
    jp.setLayout(new GridLayout(3, 2));
    
    JTextField urlPatternField = new JTextField();
    jp.add(new JLabel("URL pattern"));
    jp.add(urlPatternField);

    // The model draws its servlets from the application; it gets true here and false in
    // AddServletMappingAction.
    JComboBox servletComboBox = new JComboBox(new ServletComboBoxModel(application, true));
    jp.add(new JLabel("Servlet"));
    jp.add(servletComboBox);
    
    JComboBox filterComboBox = new JComboBox(new FilterComboBoxModel(application));
    jp.add(new JLabel("Filter"));
    jp.add(filterComboBox);
	
	if (JOptionPane.showConfirmDialog((context instanceof Component ? (Component)context : null), jp, "", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) return;
	  
	  
    // A filter must be selected; a null or empty entry cancels the mapping.
    if ((filterComboBox.getSelectedItem() == null) || (filterComboBox.getSelectedItem().equals(""))) return;
    FilterMappingDeployment fmd = new FilterMappingDeployment();
	// The servlet is optional: its name is set only when a non-empty entry is chosen, so a mapping
	// may rest on the URL pattern alone.
	if ((servletComboBox.getSelectedItem() != null) && (!servletComboBox.getSelectedItem().toString().equals("")))
		fmd.setServletName(servletComboBox.getSelectedItem().toString());
    fmd.setFilterName(filterComboBox.getSelectedItem().toString());
    // The URL pattern is not checked and may be stored as an empty string.
    fmd.setUrlPattern(urlPatternField.getText());
    application.addFilterMapping(fmd);

    }
  
  public AddFilterMappingAction(String name, Object context)
  {
    super(name);
    this.context = context;
  }

}
