/*
 * Edits a bean's general properties (display name, EJB name, description, remote, home and bean
 * class names) through text fields. Each field writes back to the BeanDescriptor when it loses
 * focus. The panel also listens to the bean and refreshes the display-name and EJB-name fields
 * when those properties change. A change to the remote or home name triggers a class-loading
 * check, which warns at most once per panel.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;
import com.dorbevel.server.ejb.deployment.MessageDrivenBeanDescriptor;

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

public class BeanPanel extends JPanel
    implements FocusListener, PropertyChangeListener
{
  protected BeanDescriptor bean;
  /**
   * Set after the first warning dialog and never cleared, so later class errors in this panel stay
   * silent.
   */
  protected boolean haveWarned;

  protected JLabel remoteLabel;
  protected JLabel homeLabel;
  protected JLabel displayNameLabel;
  protected JLabel ejbNameLabel;

  protected JTextField displayNameField;
  protected JTextField ejbNameField;
  protected JTextArea descriptionArea;
  protected JTextField remoteField;
  protected JTextField homeField;
  protected JTextField beanField;

  protected JPanel leftTypePanel;
  protected JPanel rightTypePanel;

  /**
   * The listener is registered only while the panel is on screen. This needs bean to have been set
   * by the constructor.
   */
  public void addNotify()
  {
    bean.addChangeListener(this);
    super.addNotify();
  }

  public void removeNotify()
  {
    bean.removePropertyChangeListener(this);
    super.removeNotify();
  }

  /**
   * Only the displayName and name properties update fields. Any other property change is ignored.
   */
  public void propertyChange(PropertyChangeEvent e)
  {
    String name = e.getPropertyName();
    if (name.equals("displayName"))
    {
      displayNameField.setText(bean.getDeploymentName());
    } else if (name.equals("name"))
    {
      ejbNameField.setText(bean.getName());
    }
  }

  public void focusGained(FocusEvent e)
  {
  }

  public void focusLost(FocusEvent e)
  {
    Object o = e.getSource();
    if (o == displayNameField)
    {
      // The display-name field is written through setPath and refreshed from getDeploymentName in
      // propertyChange.
      bean.setPath(displayNameField.getText());
    } else if (o == ejbNameField)
    {
      bean.setName(ejbNameField.getText());
    } else if (o == beanField)
    {
      bean.setEjbClassName(beanField.getText());
    } else if (o == descriptionArea)
    {
      bean.setDescription(descriptionArea.getText());
    } else if (o == remoteField)
    {
      // The check runs after the new name is set, so it sees the bean including this edit.
      ((ExposableBeanDescriptor) bean).setRemoteName(remoteField.getText());
      warnOnBadClasses();
    } else if (o == homeField)
    {
      ((ExposableBeanDescriptor) bean).setHomeName(homeField.getText());
      warnOnBadClasses();
    }
  }

  protected void warnOnBadClasses()
  {
    // Check classes, bring up a warning dialog if
    // one or more of them is invalid.
    try
    {
      // Loading the bean's classes is the validity check. An InstantiationException from it means
      // at least one class could not be found.
      bean.loadEjbClass(null);
    } catch (InstantiationException ex)
    {
      if (!haveWarned)
      {
        JOptionPane.showMessageDialog(null,
                                      "Error finding classes for bean "
                                      + bean.getDeploymentName()
                                      + " (" + ex.getMessage() + ')',
                                      "Warning",
                                      JOptionPane.WARNING_MESSAGE);
        haveWarned = true;
      }
    }
  }

  /**
   * Creates every label, field and sub-panel. The constructor calls it first because it reads and
   * lays out these fields.
   */
  private final void initComponents()
  {
    remoteLabel = new JLabel("Remote");
    homeLabel = new JLabel("Home");
    displayNameLabel = new JLabel("Display Name");
    ejbNameLabel = new JLabel("EJB Name");
    displayNameField = new JTextField();
    ejbNameField = new JTextField();
    descriptionArea = new JTextArea(50, 100);
    remoteField = new JTextField();
    homeField = new JTextField();
    beanField = new JTextField();
    leftTypePanel = new JPanel();
    rightTypePanel = new JPanel();
  }

  public BeanPanel(BeanDescriptor bean)
  {
    initComponents();

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    JPanel top = new JPanel();
    JPanel left = new JPanel();
    left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));

    // Fields are filled from the constructor argument because the bean field is assigned only near
    // the end of the constructor.
    displayNameField.setText(bean.getDeploymentName());
    ejbNameField.setText(bean.getName());
    descriptionArea.setText(bean.getDescription());

    left.add(displayNameLabel);
    left.add(displayNameField);
    left.add(new JLabel("Description"));
    left.add(new JScrollPane(descriptionArea));
    left.add(ejbNameLabel);
    left.add(ejbNameField);

    // Remote and home names exist only on exposable beans, so other beans leave these fields
    // empty.
    if (bean instanceof ExposableBeanDescriptor)
    {
      remoteField.setText(((ExposableBeanDescriptor) bean).getRemoteName());
      homeField.setText(((ExposableBeanDescriptor) bean).getHomeName());
    }
    beanField.setText(bean.getEjbClassName());

    displayNameField.addFocusListener(this);
    descriptionArea.addFocusListener(this);
    remoteField.addFocusListener(this);
    homeField.addFocusListener(this);
    beanField.addFocusListener(this);
    ejbNameField.addFocusListener(this);

    top.setLayout(new BoxLayout(top, BoxLayout.X_AXIS));

    leftTypePanel.setLayout(new BoxLayout(leftTypePanel, BoxLayout.Y_AXIS));
    rightTypePanel.setLayout(new BoxLayout(rightTypePanel, BoxLayout.Y_AXIS));

    if (!(bean instanceof MessageDrivenBeanDescriptor))
    {
      leftTypePanel.add(remoteLabel);
      leftTypePanel.add(remoteField);
      rightTypePanel.add(homeLabel);
      rightTypePanel.add(homeField);
    }

    // The bean-class field is shown for every bean kind, below the remote field when that field is
    // present.
    leftTypePanel.add(new JLabel("Bean"));
    leftTypePanel.add(beanField);
    top.add(leftTypePanel);
    top.add(rightTypePanel);
    this.bean = bean;
    setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
    add(left);
    add(top);
  }
}
