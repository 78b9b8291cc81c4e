/*
 * Panel that reads a value typed as text and converts it to the type chosen in a combo box,
 * optionally together with a name. promptForEntry shows the panel in an OK/Cancel dialog and wraps
 * the result in a WriteThroughEntry.
 */
package com.dorbevel;

import com.dorbevel.util.ObjectUtils;

import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class NameValuePanel extends JPanel
{
  /**
   * Parses through ObjectUtils.parseValue using the selected type name, such as "int" or
   * "java.lang.String"; any parse failure propagates to the caller.
   */
  public Object getValue()
  {
    return (ObjectUtils.parseValue(valueField.getText(), typeCombo.getSelectedItem()
      .toString()));
  }
  
  public NameValuePanel(boolean withName)
  {
    this.withName = withName;
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    this.typeCombo = new JComboBox(new String[] { "java.lang.String",
                                                 "boolean", "byte", "char",
                                                 "short", "int", "float",
                                                 "long", "double" });
    // The name field is placed only when withName is true, but nameField always exists, so getName
    // still returns its text.
    if (withName)
    {
      add(new JLabel("Name"));
      add(this.nameField);
    }
    add(new JLabel("Value"));
    add(this.valueField);
    add(new JLabel("Type"));
    add(this.typeCombo);
  }
  
  public static Map.Entry promptForEntry(JComponent parent, boolean withName)
  {
    NameValuePanel panel = new NameValuePanel(withName);
    // 0 is JOptionPane.OK_OPTION; Cancel or closing the dialog falls through to return null.
    if (JOptionPane.showConfirmDialog(parent, panel, "Enter value", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null) == 0)
      try
      {
        String name = panel.getName();
        // A blank or all-whitespace name is refused only when a name was requested.
        if (withName && name.trim().equals(""))
        {
          JOptionPane.showMessageDialog(parent, "No name specified", "Invalid entry", JOptionPane.ERROR_MESSAGE);
          return null;
        }
        Object value = panel.getValue();
        if (value == null) return null;
        return new WriteThroughEntry(name, value, null);
      }
      catch (Throwable e)
      {
        // Any Throwable, including a parse error from getValue, is reported with its message, or
        // with an empty text when it has none, and the method then returns null.
        JOptionPane.showMessageDialog(parent, e.getMessage() == null ? "" : e.getMessage(), "Invalid value", JOptionPane.ERROR_MESSAGE);
      }
    return null;
  }
  
  private JComboBox typeCombo;
  private JTextField nameField = new JTextField();
  private JTextField valueField = new JTextField();
  private boolean withName;
  
  /**
   * Overrides Component.getName, so it returns the typed name rather than the component's own
   * name.
   */
  public String getName()
  {
    return nameField.getText();
  }
}
