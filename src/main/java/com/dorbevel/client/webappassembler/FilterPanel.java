/*
 * Edits one filter descriptor. The DescribablePanel base supplies the display name, filter name
 * and description fields, and this panel adds a class-name field and a table of the filter's
 * parameters. The class name is written to the descriptor when its field loses focus, not on each
 * keystroke; focus loss from other sources goes to the base panel. In read-only mode the class
 * field is not editable and the parameter model is read-only too.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel.gui.DescribablePanel;
import com.dorbevel.server.http.deployment.FilterDescriptor;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

public class FilterPanel
  extends DescribablePanel
  implements ItemListener, FocusListener
{
  private FilterDescriptor filter;
  private JTextField classTextField;
  
  public void itemStateChanged(ItemEvent e) {}
  
  public void focusLost(FocusEvent e)
  {
    if (e.getSource() == this.classTextField) {
      this.filter.setClassName(this.classTextField.getText());
    } else {
      super.focusLost(e);
    }
  }
  
  private final void initComponents()
  {
    this.classTextField = new JTextField();
  }
  
  public FilterPanel(FilterDescriptor f, boolean readOnly)
  {
    super(f, "Display name", "Filter name", "Description", readOnly, !readOnly);
    
    // Must run before the class field is configured below, since it creates that field.
    initComponents();
    this.filter = f;
    add(new JLabel("Class"));
    if (readOnly) {
      this.classTextField.setEditable(false);
    }
    add(this.classTextField);
    add(new JLabel("Paremeters"));
    WebComponentParameterTableModel model = new WebComponentParameterTableModel(f, readOnly);
    add(new JScrollPane(new JTable(model)));
    this.classTextField.setText(f.getClassName());
    this.classTextField.addFocusListener(this);
  }
}
