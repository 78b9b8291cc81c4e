package com.dorbevel.client.ejbassembler;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Form for a bean's remote, home and bean class names, with optional reference name, primary key
 * and bean type rows. Typing a remote name fills in the home and bean names.
 */
public class BeanClassesPanel extends JPanel
  implements DocumentListener
{
  protected JTextField referenceNameField = new JTextField();
  protected JTextField remoteField = new JTextField();
  protected JTextField homeField = new JTextField();
  protected JTextField beanField = new JTextField();
  protected JTextField keyField = new JTextField();
  protected JComboBox  typeBox = new JComboBox(new Object[]{"Session","Entity"});

  /**
   *  Constructor for the BeanClassesPanel object
   */
  public BeanClassesPanel (boolean hasPK, boolean showReferenceFields)
  {
    // Caps each field's height at its preferred height but keeps its maximum width, so the
    // vertical BoxLayout does not stretch single-line fields into the spare space.
    referenceNameField.setMaximumSize(new Dimension(referenceNameField.getMaximumSize().width, referenceNameField.getPreferredSize().height));
    remoteField.setMaximumSize(new Dimension(remoteField.getMaximumSize().width, remoteField.getPreferredSize().height));
    homeField.setMaximumSize(new Dimension(homeField.getMaximumSize().width, homeField.getPreferredSize().height));
    beanField.setMaximumSize(new Dimension(beanField.getMaximumSize().width, beanField.getPreferredSize().height));
    keyField.setMaximumSize(new Dimension(keyField.getMaximumSize().width, keyField.getPreferredSize().height));

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    if (showReferenceFields)
      add(createRow("Reference name", referenceNameField));

    add(createRow("Remote", remoteField));
    add(createRow("Home", homeField));
    add(createRow("Bean", beanField));

    // Only the remote field is listened to. A home or bean name typed by hand stays until the
    // remote name changes again, which overwrites both.
    remoteField.getDocument().addDocumentListener(this);

    // The primary key row appears only when the bean has a key and the reference fields are
    // hidden. It starts as java.lang.String.
    if (hasPK && !showReferenceFields)
    {
      keyField.setText("java.lang.String");
      add(createRow("Primary Key", keyField));
    }

    // Reference mode shows a Session/Entity choice instead of the key row.
    if (showReferenceFields)
    {
      add(createRow("Bean Type", typeBox));
    }
  }

  /**
   *  Lays out a label and its component in one horizontal row
   */
  protected Box createRow (String label, JComponent member)
  {
    // Glue between label and component pushes the component to the right edge. The struts keep
    // 5-pixel outer margins and a 10-pixel gap before the component.
    Box row = Box.createHorizontalBox();
    row.add(Box.createHorizontalStrut(5));
    row.add(new JLabel(label));
    row.add(Box.createHorizontalGlue());
    row.add(Box.createHorizontalStrut(10));
    row.add(member);
    row.add(Box.createHorizontalStrut(5));
    return row;
  }

  public String getReferenceName()
  {
    return referenceNameField.getText();
  }

  public String getBeanType()
  {
    return typeBox.getSelectedItem().toString();
  }

  /**
   *  Gets the remoteName attribute of the BeanClassesPanel object
   */
  public String getRemoteName ()
  {
    return remoteField.getText();
  }

  /**
   *  Gets the homeName attribute of the BeanClassesPanel object
   */
  public String getHomeName ()
  {
    return homeField.getText();
  }

  /**
   *  Gets the beanName attribute of the BeanClassesPanel object
   */
  public String getBeanName ()
  {
    return beanField.getText();
  }

  /**
   *  Gets the keyName attribute of the BeanClassesPanel object
   */
  public String getKeyName ()
  {
    return keyField.getText();
  }

  /**
   *  Derives the home and bean names from the remote name
   */
  public void removeUpdate (DocumentEvent event)
  {
    // Remote "Foo" gives home "FooHome" and bean "FooEJB". An empty remote gives "Home" and "EJB".
    if (event.getDocument() == remoteField.getDocument())
    {
      homeField.setText(remoteField.getText() + "Home");
      beanField.setText(remoteField.getText() + "EJB");
    }
  }

  /**
   *  Derives the home and bean names from the remote name
   */
  public void changedUpdate (DocumentEvent event)
  {
    if (event.getDocument() == remoteField.getDocument())
    {
      homeField.setText(remoteField.getText() + "Home");
      beanField.setText(remoteField.getText() + "EJB");
    }
  }

  /**
   *  Derives the home and bean names from the remote name
   */
  public void insertUpdate (DocumentEvent event)
  {
    if (event.getDocument() == remoteField.getDocument())
    {
      homeField.setText(remoteField.getText() + "Home");
      beanField.setText(remoteField.getText() + "EJB");
    }
  }
}
