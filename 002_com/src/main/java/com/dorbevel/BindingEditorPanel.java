/*
 * Swing editor for one binding in a naming context. showBinding loads a value into a text area,
 * Reset looks the name up again and shows it anew, and Save rebinds the edited text under the same
 * name. Both buttons rely on the container, name and original value class that showBinding
 * records, so showBinding must run before either button is pressed.
 */
package com.dorbevel;

import com.dorbevel.naming.ContextContainer;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.naming.NamingException;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class BindingEditorPanel extends JPanel implements ActionListener
{
  private ContextContainer container;
  private String name;
  private Class valueClass;
  private JTextArea textArea;
  private JButton saveButton;
  private JButton resetButton;

  public BindingEditorPanel ()
  {
    this.textArea = new JTextArea();
    this.saveButton = UiUtil.createButton("Save", DetailTreePanel.iconSet.getIcon("save"));
    this.resetButton = UiUtil.createButton("Reset", DetailTreePanel.iconSet.getIcon("refresh"));

    this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    JPanel buttonPanel = new JPanel();
    buttonPanel.add(this.saveButton);
    buttonPanel.add(this.resetButton);
    this.resetButton.addActionListener(this);
    this.saveButton.addActionListener(this);
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
    // The oversized preferred size lets the scrolled text area take the space the vertical
    // BoxLayout offers above the button row.
    this.textArea.setPreferredSize(new Dimension(10000, 10000));
    this.add(new JScrollPane(this.textArea));
    this.add(buttonPanel);
  }

  public void actionPerformed ( ActionEvent e )
  {
    try
    {
      if (e.getSource() == this.resetButton)
      {
        Object o = this.container.lookup(name);
        showBinding(this.container,
                    this.name,
                    o);
      }
      else if (e.getSource() == this.saveButton)
      {
        Object o;
        // Values that were byte arrays are stored back as bytes, everything else as text.
        if (this.valueClass == (BindingEditorPanel.byteArrayClass != null ? byteArrayClass
                                                                          : (byteArrayClass = loadClass("[B"))))
        {
          // The tested class is the one recorded by showBinding, so a value first read as a byte[]
          // is written back through getBytes with the platform default charset.
          o = this.textArea.getText().getBytes();
        }
        else
        {
          o = this.textArea.getText();
        }
        this.container.rebind(this.name,
                              o);
      }
    }
    catch (NamingException e1)
    {
      // On a lookup or rebind failure the text is cleared, then the NamingException message is
      // shown in a modal error dialog.
      this.textArea.setText("");
      JOptionPane.showMessageDialog(this,
                                    e1.getMessage(),
                                    "Naming error",
                                    JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Cached byte[] class, filled on first save through loadClass("[B") and reused afterwards.
   */
  private static Class byteArrayClass;

  private static Class loadClass ( String name )
  {
    try
    {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e)
    {
      // Turns a missing class into an Error, so callers need not handle a checked exception.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public void showBinding ( ContextContainer ctx,
                            String name,
                            Object object )
  {
    this.container = ctx;
    this.name = name;
    this.valueClass = object.getClass();

    // byte[] values are shown as text decoded with the platform default charset, while valueClass
    // still records byte[] for the save path.
    if (object instanceof byte[])
      object = new String((byte[]) object);

    this.textArea.setText(object.toString());
    // Only string content can be edited and saved; any other object is shown read-only through its
    // toString.
    this.saveButton.setEnabled(object instanceof byte[] || object instanceof String);
    this.textArea.setEditable(object instanceof byte[] || object instanceof String);
  }

}
