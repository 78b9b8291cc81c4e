/*
 * Collects a name, a value text and a type name, and turns them into a Map entry. showEntryDialog
 * shows the panel in an OK/Cancel confirm dialog, checks the name when one is required, converts
 * the value text to the chosen type through ValueUtils and wraps name and value in a
 * WriteThroughEntry. Each failure either shows an error message or returns null.
 */
package com.dorbevel.gui;

import com.dorbevel.ValueUtils;
import com.dorbevel.WriteThroughEntry;

import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JOptionPane;

public class BasicPropertyPanel extends javax.swing.JPanel
{
  public String getName()
  {
    return nameField.getText();
  }
  public Object getValue()
  {
    // The selected item is a type name such as "int" or "java.lang.String", which tells ValueUtils
    // how to parse the text; parse errors reach the caller.
    Object value = 
      ValueUtils.convertStringToType(valueField.getText(), typeBox
				     .getSelectedItem().toString());
    
    return value;
  }
  public static Map.Entry showEntryDialog(javax.swing.JComponent parent,
					  boolean needName)
  {
    BasicPropertyPanel panel = new BasicPropertyPanel(needName);
    
    if (javax.swing.JOptionPane.showConfirmDialog(parent, panel,
						  "Enter value",
						  JOptionPane.OK_CANCEL_OPTION,
						  JOptionPane
						    .QUESTION_MESSAGE, null) == JOptionPane
	  .OK_OPTION) {
      try {
	String name = panel.getName();
	// The name is only checked when needName is set; otherwise it comes from the hidden name field
	// and is empty.
	if (needName && name.trim().equals("")) {
	  JOptionPane
	    .showMessageDialog(parent, "No name specified",
			       "Invalid entry",
			       JOptionPane.ERROR_MESSAGE);
	  return null;
	}
	Object value = panel.getValue();
	if (value == null) {
	  return null;
	} else
	  return new WriteThroughEntry(name, value, null);
      } catch (Throwable t) {
	// Any exception or error from reading or converting is shown, with empty text when it has no
	// message, and the method then falls through to return null.
	javax.swing.JOptionPane
	  .showMessageDialog(parent, t.getMessage() == null ? "" : t
	    .getMessage(),
			     "Invalid value",
			     JOptionPane.ERROR_MESSAGE);
      }
    }
    return null;
  }
  private javax.swing.JTextField nameField;
  private boolean displayName;
  private javax.swing.JTextField valueField;
  private javax.swing.JComboBox typeBox;
  
  private final void initComponents()
  {
    nameField = new javax.swing.JTextField();
    valueField = new javax.swing.JTextField();
  }

  public BasicPropertyPanel(boolean displayName)
  {
    initComponents();
    this.displayName = displayName;
    
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    // The first item, java.lang.String, is selected by default, so plain text is taken as a string
    // unless another type is chosen.
    typeBox = new javax.swing.JComboBox(new String[] {
      "java.lang.String", "boolean", "byte", "char", "short", "int", "float",
      "long", "double" });
    if (displayName) {
      javax.swing.JLabel temp = new javax.swing.JLabel("Name");
      add(temp);
      add(nameField);
    }
    javax.swing.JLabel temp;
    temp = new javax.swing.JLabel("Value");
    add(temp);
    add(valueField);
    temp = new javax.swing.JLabel("Type");
    add(temp);
    add(typeBox);
  }
}
