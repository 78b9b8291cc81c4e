/*
 * Builds the form for a bean's remote, home and bean class names, with optional reference name,
 * bean type and primary key rows. Rows are stacked vertically, each with its label on the left and
 * its field pushed to the right. A document listener on the remote field rewrites the home and
 * bean fields from it. The getters read the fields' current text.
 */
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

public class BeanClassesPanel extends JPanel implements DocumentListener
{
  protected JTextField referenceNameField;
  protected JTextField remoteField;
  protected JTextField homeField;
  protected JTextField beanField;
  protected JTextField keyField;
  protected JComboBox typeBox;

  /**
   * Layout of each row: a 5-pixel gap, the label, glue, a 10-pixel gap, the component and a
   * 5-pixel gap. The glue takes the spare width, so the component sits at the right.
   */
  protected Box createRow(String label, JComponent c)
  {
    Box hb = Box.createHorizontalBox();
    hb.add(Box.createHorizontalStrut(5));
    hb.add(new JLabel(label));
    hb.add(Box.createHorizontalGlue());
    hb.add(Box.createHorizontalStrut(10));
    hb.add(c);
    hb.add(Box.createHorizontalStrut(5));
    return hb;
  }

  public String getReferenceName()
  {
    return referenceNameField.getText();
  }

  public String getBeanType()
  {
    // Returns "Session" or "Entity", the two items of typeBox.
    return typeBox.getSelectedItem().toString();
  }

  public String getRemoteName()
  {
    return remoteField.getText();
  }

  public String getHomeName()
  {
    return homeField.getText();
  }

  public String getBeanName()
  {
    return beanField.getText();
  }

  public String getPrimaryKey()
  {
    return keyField.getText();
  }

  /**
   * All three listener methods apply the same rule. For example, when the remote text becomes
   * "Cart", the home field is set to "CartHome" and the bean field to "CartEJB". Any earlier
   * manual edits to those two fields are overwritten.
   */
  public void removeUpdate(DocumentEvent e)
  {
    // The listener is registered only on the remote field's document, so writing to the other
    // fields does not call back into it.
    if (e.getDocument() == remoteField.getDocument())
    {
      homeField.setText(remoteField.getText() + "Home");
      beanField.setText(remoteField.getText() + "EJB");
    }
  }

  public void changedUpdate(DocumentEvent e)
  {
    if (e.getDocument() == remoteField.getDocument())
    {
      homeField.setText(remoteField.getText() + "Home");
      beanField.setText(remoteField.getText() + "EJB");
    }
  }

  public void insertUpdate(DocumentEvent e)
  {
    if (e.getDocument() == remoteField.getDocument())
    {
      homeField.setText(remoteField.getText() + "Home");
      beanField.setText(remoteField.getText() + "EJB");
    }
  }

  /**
   * The constructor sizes these fields, so they must exist before it does anything else.
   */
  private final void initFields()
  {
    this.referenceNameField = new JTextField();
    this.remoteField = new JTextField();
    this.homeField = new JTextField();
    this.beanField = new JTextField();
    this.keyField = new JTextField();
    this.typeBox = new JComboBox(new Object[]{"Session", "Entity"});
  }

  public BeanClassesPanel(boolean isEntity, boolean addRef)
  {
    initFields();
    // The maximum height is capped at the preferred height so BoxLayout does not stretch the field
    // vertically. The maximum width is unchanged.
    referenceNameField.setMaximumSize(new Dimension(referenceNameField.getMaximumSize().width,
                                                    referenceNameField.getPreferredSize().height));

    remoteField.setMaximumSize(new Dimension(remoteField.getMaximumSize().width,
                                             remoteField.getPreferredSize().height));

    homeField.setMaximumSize(new Dimension(homeField.getMaximumSize().width,
                                           homeField.getPreferredSize().height));

    beanField.setMaximumSize(new Dimension(beanField.getMaximumSize().width,
                                           beanField.getPreferredSize().height));

    keyField.setMaximumSize(new Dimension(keyField.getMaximumSize().width,
                                          keyField.getPreferredSize().height));

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    if (addRef)
    {
      add(createRow("Reference name", referenceNameField));
    }

    add(createRow("Remote", remoteField));

    add(createRow("Home", homeField));

    add(createRow("Bean", beanField));

    remoteField.getDocument().addDocumentListener(this);

    // The key row appears only for entities when no reference row is shown. Otherwise
    // getPrimaryKey returns empty text.
    if (isEntity && !addRef)
    {
      keyField.setText("java.lang.String");
      add(createRow("Primary Key", keyField));
    }

    if (addRef)
    {
      add(createRow("Bean Type", typeBox));
    }
  }
}
