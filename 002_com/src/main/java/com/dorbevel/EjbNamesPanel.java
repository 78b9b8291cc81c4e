/*
 * Swing form for EJB names in which typing a remote name fills in the home and bean names. The
 * constructor flags choose which rows appear, and the getters read the fields back. All three
 * document callbacks rewrite the derived fields whenever the remote field's document changes.
 */
package com.dorbevel;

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

public class EjbNamesPanel extends JPanel implements DocumentListener
{
  protected JTextField referenceNameField = new JTextField(),
    remoteField = new JTextField(), homeField = new JTextField(),
    beanField = new JTextField(), primaryKeyField = new JTextField();
  /**
   * Session is the first item and so is the initial selection.
   */
  protected JComboBox beanTypeCombo = new JComboBox(new Object[]{"Session", "Entity"});

  /**
   * Derives the other names from the remote text: Account gives AccountHome and AccountEJB.
   * Anything typed into those two fields is overwritten on the next remote change.
   */
  public void insertUpdate(DocumentEvent e)
  {
    if (e.getDocument() == remoteField.getDocument())
    {
      homeField.setText(remoteField.getText() + "Home");
      beanField.setText(remoteField.getText() + "EJB");
    }
  }

  /**
   * Gives notification that an attribute or set of attributes changed.
   *
   * @param e the document event
   */
  public void changedUpdate(DocumentEvent e)
  {
    if (e.getDocument() == remoteField.getDocument())
    {
      homeField.setText(remoteField.getText() + "Home");
      beanField.setText(remoteField.getText() + "EJB");
    }
  }

  /**
   * With ejbRef, the reference name row comes first and the bean type row last. The primary key
   * row appears only for an entity bean that is not a reference, preset to java.lang.String.
   */
  public EjbNamesPanel(boolean entityBean, boolean ejbRef)
  {
    // Limit each field's height to its preferred height
    referenceNameField.setMaximumSize(new Dimension(referenceNameField.getMaximumSize().width,
      referenceNameField.getPreferredSize().height));
    remoteField.setMaximumSize(new Dimension(remoteField.getMaximumSize().width,
      remoteField.getPreferredSize().height));
    homeField.setMaximumSize(new Dimension(homeField.getMaximumSize().width,
      homeField.getPreferredSize().height));
    beanField.setMaximumSize(new Dimension(beanField.getMaximumSize().width,
      beanField.getPreferredSize().height));
    primaryKeyField.setMaximumSize(new Dimension(primaryKeyField.getMaximumSize().width,
      primaryKeyField.getPreferredSize().height));

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    if (ejbRef)
      add(createLabeledRow("Reference name", referenceNameField));
    add(createLabeledRow("Remote", remoteField));
    add(createLabeledRow("Home", homeField));
    add(createLabeledRow("Bean", beanField));

    remoteField.getDocument().addDocumentListener(this);

    if (entityBean && !ejbRef)
    {
      primaryKeyField.setText("java.lang.String");
      add(createLabeledRow("Primary Key", primaryKeyField));
    }
    if (ejbRef)
      add(createLabeledRow("Bean Type", beanTypeCombo));
  }

  public String getPrimaryKey()
  {
    return primaryKeyField.getText();
  }

  public String getReferenceName()
  {
    return referenceNameField.getText();
  }

  public String getRemoteName()
  {
    return remoteField.getText();
  }

  /**
   * Deleting characters also recomputes the derived names, so clearing the remote field leaves
   * Home and EJB.
   */
  public void removeUpdate(DocumentEvent e)
  {
    if (e.getDocument() == remoteField.getDocument())
    {
      homeField.setText(remoteField.getText() + "Home");
      beanField.setText(remoteField.getText() + "EJB");
    }
  }

  public String getBeanType()
  {
    return beanTypeCombo.getSelectedItem().toString();
  }

  public String getHomeName()
  {
    return homeField.getText();
  }

  public String getBeanName()
  {
    return beanField.getText();
  }

  /**
   * The label sits on the left and the glue pushes the component to the right, with 5-pixel outer
   * margins and a 10-pixel gap.
   */
  protected Box createLabeledRow(String labelText, JComponent component)
  {
    Box b = Box.createHorizontalBox();

    b.add(Box.createHorizontalStrut(5));
    b.add(new JLabel(labelText));
    b.add(Box.createHorizontalGlue());
    b.add(Box.createHorizontalStrut(10));
    b.add(component);
    b.add(Box.createHorizontalStrut(5));

    return b;
  }
}
