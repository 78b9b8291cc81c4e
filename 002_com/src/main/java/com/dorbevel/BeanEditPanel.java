/*
 * Swing form that edits a BeanDeployment. The constructor fills the fields from the bean, and each
 * field is written back through its matching setter when it loses focus. Property events refresh
 * the display-name and name fields. The panel listens to the bean only between addNotify and
 * removeNotify. Edits to the remote and home fields first try to load the bean classes, and the
 * panel warns once if that fails.
 */
package com.dorbevel;

import java.awt.Container;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class BeanEditPanel extends JPanel implements FocusListener, PropertyChangeListener
{
  protected JLabel remoteLabel = new JLabel("Remote"),
    homeLabel = new JLabel("Home"),
    displayNameLabel = new JLabel("Display Name"),
    ejbNameLabel = new JLabel("EJB Name");

  protected JTextField displayNameField = new JTextField(),
    nameField = new JTextField();
  protected JTextArea descriptionArea = new JTextArea(50, 100);

  protected JTextField remoteField = new JTextField(), homeField = new JTextField(),
    beanField = new JTextField();
  protected JPanel leftPanel = new JPanel(), rightPanel = new JPanel();

  protected BeanDeployment bean;

  protected boolean warningShown;

  public BeanEditPanel(BeanDeployment bean)
  {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    Container bottom = new JPanel();
    Container topLeft = new JPanel();

    topLeft.setLayout(new BoxLayout(topLeft, BoxLayout.Y_AXIS));
    displayNameField.setText(bean.getDisplayName2());
    nameField.setText(bean.getName3());
    descriptionArea.setText(bean.getDescription());

    topLeft.add(displayNameLabel);
    topLeft.add(displayNameField);
    topLeft.add(new JLabel("Description"));
    topLeft.add(new JScrollPane(descriptionArea));
    topLeft.add(ejbNameLabel);
    topLeft.add(nameField);
    // Remote and home fields are prefilled only for EjbDescriptor beans; for any other bean they
    // start empty.
    if (bean instanceof EjbDescriptor)
    {
      remoteField.setText(((EjbDescriptor) bean).getRemoteName());
      homeField.setText(((EjbDescriptor) bean).getHomeName());
    }
    beanField.setText(bean.getEjbClassName());

    // Add listeners
    displayNameField.addFocusListener(this);
    descriptionArea.addFocusListener(this);
    remoteField.addFocusListener(this);
    homeField.addFocusListener(this);
    beanField.addFocusListener(this);
    nameField.addFocusListener(this);

    bottom.setLayout(new BoxLayout(bottom, BoxLayout.X_AXIS));
    leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));
    rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.Y_AXIS));

    // Message-driven beans get no remote or home rows, so only the bean class field appears in the
    // left column, although the hidden fields still carry focus listeners.
    if (!(bean instanceof MessageDrivenDescriptor))
    {
      leftPanel.add(remoteLabel);
      leftPanel.add(remoteField);
      rightPanel.add(homeLabel);
      rightPanel.add(homeField);
    }
    leftPanel.add(new JLabel("Bean"));
    leftPanel.add(beanField);
    bottom.add(leftPanel);
    bottom.add(rightPanel);

    this.bean = bean;
    setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
    add(topLeft);
    add(bottom);
  }

  /**
   * Listening starts when the panel is attached to a displayable hierarchy, and removeNotify ends
   * it, so each registration is paired with a removal.
   */
  public void addNotify()
  {
    bean.addPropertyListener(this);
    super.addNotify();
  }

  public void focusGained(FocusEvent evt)
  {
  }

  public void focusLost(FocusEvent evt)
  {
    Object source = evt.getSource();

    // Edits reach the bean only when focus leaves a field, so text still being typed is not seen.
    // The name field is sent to setClassName and the display name field to setName.
    if (source == displayNameField)
      bean.setName(displayNameField.getText());
    else
    if (source == nameField)
      bean.setClassName(nameField.getText());
    else
    if (source == beanField)
      bean.setEjbClassName(beanField.getText());
    else
    if (source == descriptionArea)
      bean.setDescription(descriptionArea.getText());
    else
    if (source == remoteField)
    {
      warnOnInstantiationError();
      ((EjbDescriptor) bean).setRemoteName(remoteField.getText());
    } else
    if (source == homeField)
    {
      warnOnInstantiationError();
      ((EjbDescriptor) bean).setHomeName(homeField.getText());
    }
  }

  /**
   * Only displayName and name events are acted on; events for any other property name are ignored.
   */
  public void propertyChange(PropertyChangeEvent evt)
  {
    String property = evt.getPropertyName();
    if (property.equals("displayName"))
      displayNameField.setText(bean.getDisplayName2());
    else
    if (property.equals("name"))
      nameField.setText(bean.getName3());
  }

  public void removeNotify()
  {
    bean.removePropertyChangeListener(this);
    super.removeNotify();
  }

  /**
   * Calls loadBeanClass(null) and shows a warning dialog on InstantiationException. The
   * warningShown flag limits this to the first failure for the life of the panel, so later failing
   * edits stay silent.
   */
  protected void warnOnInstantiationError()
  {
    try
    {
      bean.loadBeanClass(null);
    } catch (InstantiationException e)
    {
      if (!warningShown)
      {
        JOptionPane.showMessageDialog(null, "Error finding classes for bean " + bean.getDisplayName2()
          + " (" + e.getMessage() + ")", "Warning", JOptionPane.WARNING_MESSAGE);

        warningShown = true;
      }
    }

  }
}
