/*
 * Edits the general settings of one bean descriptor: display name, description, EJB name, bean
 * class and, for exposable beans, the remote and home names. The fields are filled from the
 * descriptor when the panel is built. Each field is written back only when it loses focus.
 * propertyChange copies the descriptor's current displayName and name back into their fields. The
 * remote and home fields also try to resolve the bean's classes and show a warning at most once
 * per panel.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;
import com.dorbevel.server.ejb.deployment.MessageDrivenBeanDescriptor;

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

public class BeanPanel extends JPanel implements
  FocusListener,
  PropertyChangeListener
{
  protected BeanDescriptor bean;

  protected JLabel remoteLabel = new JLabel("Remote");
  protected JLabel homeLabel = new JLabel("Home");
  protected JLabel displayNameLabel = new JLabel("Display Name");
  protected JLabel ejbNameLabel = new JLabel("EJB Name");
  protected JTextField displayNameField = new JTextField();
  protected JTextField ejbNameField = new JTextField();
  protected JTextArea descriptionArea = new JTextArea(50,100);
  protected JTextField remoteField = new JTextField();
  protected JTextField homeField = new JTextField();
  protected JTextField beanField = new JTextField();
  protected JPanel leftTypePanel = new JPanel();
  protected JPanel rightTypePanel = new JPanel();
  /**
   * Set after the first class-resolution failure, so later failures on this panel show no dialog.
   */
  protected boolean haveWarned;

  /**
   *  Constructor for the BeanPanel object
   */
  public BeanPanel (BeanDescriptor desc)
  {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    Container p1 = new JPanel();
    Container p2 = new JPanel();
    Container verticalPanel = p2;

    p2.setLayout(new BoxLayout(p2, BoxLayout.Y_AXIS));

    displayNameField.setText(desc._bf());
    ejbNameField.setText(desc._av());
    descriptionArea.setText(desc._bu());

    p2.add(displayNameLabel);
    p2.add(displayNameField);
    p2.add(new JLabel("Description"));
    p2.add(new JScrollPane(descriptionArea));

    p2.add(ejbNameLabel);
    p2.add(ejbNameField);

    // Only exposable descriptors supply remote and home names; for other beans these fields start
    // empty.
    if (desc instanceof ExposableBeanDescriptor)
    {
      remoteField.setText(((ExposableBeanDescriptor)desc)._gx());
      homeField.setText(((ExposableBeanDescriptor)desc)._gy());
    }

    beanField.setText(desc._ppc());

    displayNameField.addFocusListener(this);
    descriptionArea.addFocusListener(this);
    remoteField.addFocusListener(this);
    homeField.addFocusListener(this);
    beanField.addFocusListener(this);
    ejbNameField.addFocusListener(this);

    p1.setLayout(new BoxLayout(p1, BoxLayout.X_AXIS));
    leftTypePanel.setLayout(new BoxLayout(leftTypePanel, BoxLayout.Y_AXIS));
    rightTypePanel.setLayout(new BoxLayout(rightTypePanel, BoxLayout.Y_AXIS));

    // Message-driven beans get no remote or home rows, so those fields can never gain or lose
    // focus for them. The bean row always goes into the left column beneath the remote row.
    if (!(desc instanceof MessageDrivenBeanDescriptor))
    {
      leftTypePanel.add(remoteLabel);
      leftTypePanel.add(remoteField);
      rightTypePanel.add(homeLabel);
      rightTypePanel.add(homeField);
    }
    
    leftTypePanel.add(new JLabel("Bean"));
    leftTypePanel.add(beanField);

    p1.add(leftTypePanel);
    p1.add(rightTypePanel);

    bean = desc;

    setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

    add(verticalPanel);
    add(p1);
  }


  public void addNotify ()
  {
    // addNotify and removeNotify both pass this panel to the descriptor's _eg before Swing's own
    // handling runs.
    bean._eg(this);
    super.addNotify();
  }


  public void removeNotify ()
  {
    bean._eg(this);
    super.removeNotify();
  }


  public void propertyChange (PropertyChangeEvent event)
  {
    String prop = event.getPropertyName();

    // Other property names are ignored. The new text is read from the descriptor rather than from
    // the event.
    if (prop.equals("displayName"))
      displayNameField.setText(bean._bf());
    else if (prop.equals("name"))
      ejbNameField.setText(bean._av());
  }

  public void focusGained (FocusEvent e)
  {
  }

  /**
   *  Writes the edited field back to the bean descriptor
   */
  public void focusLost (FocusEvent e)
  {
    // Text typed into a field is stored only when the field loses focus, so an edit made while the
    // field still has focus is not yet in the descriptor.
    Object component = e.getSource();

    if (component == displayNameField)
    {
      bean._bp(displayNameField.getText());
    }
    else if (component == ejbNameField)
    {
      bean._ba(ejbNameField.getText());
    }
    else if (component == beanField)
    {
      bean._ko(beanField.getText());
    }
    else if (component == descriptionArea)
    {
      bean._by(descriptionArea.getText());
    }
    else if (component == remoteField)
    {
      // Class resolution runs before the new remote name is stored. The cast below requires an
      // ExposableBeanDescriptor.
      resolveClasses();
      ((ExposableBeanDescriptor)bean)._ha(remoteField.getText());
    }
    else if (component == homeField)
    {
      resolveClasses();
      ((ExposableBeanDescriptor)bean)._hb(homeField.getText());
    }
  }


  /**
   *  Tries to load the bean's classes, warning once if that fails
   */
  protected void resolveClasses()
  {
    try
    {
      // _kj may throw InstantiationException. The first one shows a warning naming the bean's
      // display name; later ones are ignored because haveWarned is set.
      bean._kj(null);
    }
    catch (InstantiationException ie)
    {
      if (!haveWarned)
      {
        JOptionPane.showMessageDialog(null, "Error finding classes for bean " + bean._bf() + " (" + ie.getMessage() + ")", "Warning", JOptionPane.WARNING_MESSAGE);
        haveWarned = true;
      }
    }
  }
}
