/*
 * Edits one ServletDescriptor, building on DescribablePanel for the display name, name and
 * description fields. It adds a field for the class or JSP path, a parameter table, a
 * load-on-startup checkbox and a priority field. Text fields write to the descriptor on focus
 * loss, and the checkbox writes on item change. Focus events from other components go to
 * super.focusLost. Whether the servlet is a JSP is decided by getJspPage() != null, both when the
 * panel is built and each time the class field loses focus.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel.gui.DescribablePanel;
import com.dorbevel.server.http.deployment.ServletDescriptor;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

public class ServletPanel
    extends DescribablePanel
    implements
    ItemListener,
    FocusListener
{
  private ServletDescriptor servlet;

  /**
   * Checking the box sets preload and shows the stored initialization order. Unchecking clears
   * preload, resets the order to -1, and blanks and disables the priority widgets.
   */
  public void itemStateChanged(ItemEvent p1)
  {
    if (p1.getSource() == loadOnStartupCheckBox)
    {
      if (loadOnStartupCheckBox.isSelected())
      {
        servlet.setPreload(true);
        loadOnStartupPriorityTextField.setText(String.valueOf(servlet.
            getInitializationOrder()));
        loadOnStartupPriorityLabel.setEnabled(true);
        loadOnStartupPriorityTextField.setEnabled(true);
      } else
      {
        servlet.setPreload(false);
        servlet.setInitializationOrder( -1);
        loadOnStartupPriorityTextField.setText("");
        loadOnStartupPriorityLabel.setEnabled(false);
        loadOnStartupPriorityTextField.setEnabled(false);
      }
    }
  }

  public void focusLost(FocusEvent p1)
  {
    Object source = p1.getSource();
    if (source == classTextField)
    {
      // One text field holds either the JSP path or the class name; the setter is picked by
      // whether the descriptor currently has a JSP page.
      if (servlet.getJspPage() != null)
      {
        servlet.setJspPage(classTextField.getText());
      } else
      {
        servlet.setClassName(classTextField.getText());
      }
    } else if (source == loadOnStartupPriorityTextField)
    {
      // Text that is not a number is ignored, and the field is then rewritten from the descriptor.
      // For example, "abc" with a stored order of 3 shows "3" again, and " 5 " is trimmed and
      // stored as 5.
      try
      {
        servlet.setInitializationOrder(Integer.parseInt(
            loadOnStartupPriorityTextField.getText().trim()));
      } catch (NumberFormatException e)
      {
      }
      loadOnStartupPriorityTextField.setText(String.valueOf(servlet.
          getInitializationOrder()));
    } else
      super.focusLost(p1);
  }

  private final void initComponents()
  {

    classTextField = new JTextField();
    loadOnStartupPriorityTextField = new JTextField();
    loadOnStartupPriorityLabel = new JLabel("Startup priority");
    loadOnStartupCheckBox = new JCheckBox("Load on startup");
  }

  private JTextField classTextField;
  private JTextField loadOnStartupPriorityTextField;
  private JLabel loadOnStartupPriorityLabel;
  private JCheckBox loadOnStartupCheckBox;

  public ServletPanel(ServletDescriptor servlet, boolean readOnly)
  {
    super(servlet, "Display name", "Servlet name", "Description", readOnly,
          !readOnly);

    // Runs after the superclass constructor, so none of these fields exist while DescribablePanel
    // is being built.
    initComponents();

    this.servlet = servlet;

    if (servlet.getJspPage() != null)
    {
      add(new JLabel("Path"));
    } else
    {
      add(new JLabel("Class"));
    }

    if (readOnly)
    {
      classTextField.setEditable(false);
      loadOnStartupCheckBox.setEnabled(false);
      loadOnStartupPriorityTextField.setEditable(false);
    }
    add(classTextField);

    add(new JLabel("Paremeters"));
    WebComponentParameterTableModel model = new
        WebComponentParameterTableModel(servlet, readOnly);
    // The panel registers the parameter table model as a listener on the servlet, so the model
    // receives the servlet's change events.
    servlet.addChangeListener(model);
    add(new JScrollPane(new JTable(model)));
    add(loadOnStartupCheckBox);
    add(loadOnStartupPriorityLabel);
    add(loadOnStartupPriorityTextField);

    classTextField.setText(servlet.getJspPage() != null ? servlet.getJspPage() :
        servlet.getClassName());
    loadOnStartupCheckBox.setSelected(servlet.isPreload());

    // The priority label and field are enabled only while preload is set; otherwise the field
    // stays empty.
    if (!this.servlet.isPreload())
    {
      loadOnStartupPriorityLabel.setEnabled(false);
      loadOnStartupPriorityTextField.setEnabled(false);
    } else
    {
      loadOnStartupPriorityTextField.setText(String.valueOf(servlet.
          getInitializationOrder()));
    }

    // Listeners are attached last, so the initial setSelected above does not run itemStateChanged
    // and reset the order to -1.
    loadOnStartupCheckBox.addItemListener(this);
    classTextField.addFocusListener(this);
    loadOnStartupPriorityTextField.addFocusListener(this);
  }
}
