/*
 * Lets the user view and edit one named value of a naming container as text. showValue records the
 * container, the name and the value's runtime class, then fills the text area. Reset shows the
 * result of context._rt(name) again. Save passes the text to _ru, as bytes when the recorded class
 * is byte[]. showValue must run before either button is used, since both read the stored container
 * and name.
 */
package com.dorbevel.gui.naming;

import com.dorbevel._lc;
import com.dorbevel.client.assembler.AssemblerPanel;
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

public class ContextTextViewPanel extends JPanel implements ActionListener
{
  private ContextContainer context;
  private String name;
  private Class type;

  private JTextArea textArea = new JTextArea();
  private JButton saveButton = _lc._cf("Save", AssemblerPanel._au._ce("save"));
  private JButton refreshButton = _lc._cf("Reset", AssemblerPanel._au._ce("refresh"));

  public ContextTextViewPanel()
  {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    JPanel buttonPanel = new JPanel();

    buttonPanel.add(saveButton);
    buttonPanel.add(refreshButton);

    refreshButton.addActionListener(this);
    saveButton.addActionListener(this);

    buttonPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

    // The large preferred size lets the text area take all the room the vertical box layout
    // offers.
    textArea.setPreferredSize(new Dimension(10000, 10000));
    add(new JScrollPane(textArea));
    add(buttonPanel);
  }

  public void showValue(ContextContainer context, String name, Object value)
  {
    this.context = context;
    this.name = name;
    // The class is taken before any conversion, so a byte[] value is remembered as byte[] even
    // while it is shown as a String. The value must be non-null.
    type = value.getClass();

    // Bytes are decoded with the platform default charset, the same one getBytes uses when saving.
    if (value instanceof byte[])
      value = new String((byte[])value);

    textArea.setText(value.toString());
    // Only text and byte values can be edited and saved; any other object is shown read-only
    // through toString.
    saveButton.setEnabled(value instanceof byte[] || value instanceof String);
    textArea.setEditable(value instanceof byte[] || value instanceof String);
  }

  /**
   * Caches the Class for "[B", the byte-array type, which is filled on the first save.
   */
  static Class byteArrayClass;

  public void actionPerformed(ActionEvent e)
  {
    try
    {
      if (e.getSource()==refreshButton)
        showValue(context, name, context._rt(name));
      else
        if (e.getSource()==saveButton)
        {
          Object value;

          Class type = this.type;
          Class arrayClass = byteArrayClass;

          if (arrayClass==null)
          {
            try
            {
              arrayClass = Class.forName("[B");
            }
            catch (ClassNotFoundException e1)
            {
              throw new NoClassDefFoundError(e1.getMessage());
            }
            byteArrayClass = arrayClass;
          }

          // This comparison restores the original type: a value read as byte[] is saved as bytes,
          // and anything else as the String text.
          if (type==arrayClass)
            value = textArea.getText().getBytes();
          else
            value = textArea.getText();
          context._ru(name, value);
        }
    }
    catch (NamingException e1)
    {
      // On a naming error during reset the text is cleared and save is disabled, so stale content
      // is not saved; a failed save keeps the user's edits.
      if (e.getSource()==refreshButton)
      {
        textArea.setText("");
        saveButton.setEnabled(false);
      }
      JOptionPane.showMessageDialog(this, e1.getMessage(), "Naming error", JOptionPane.ERROR_MESSAGE);
    }
  }
}
