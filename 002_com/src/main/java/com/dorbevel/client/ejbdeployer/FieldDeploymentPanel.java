/*
 * Builds an editor for one container-managed field and writes each change straight back into that
 * field object. The constructor lays out a read-only text area and a titled Persistence group of
 * radio buttons, labels and inputs. It then disables the choices that do not fit the class
 * returned by _au and calls refreshState to bring the controls in line with the stored mode. Radio
 * selections go through itemStateChanged, which stores a mode number with _mu and runs
 * refreshState again. Text inputs are stored when they lose focus. The initializing flag is shared
 * state that stops refreshState's own setSelected calls from being read back as user choices.
 */
package com.dorbevel.client.ejbdeployer;

import com.dorbevel._fw;
import com.dorbevel._ky;
import com.dorbevel._lc;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;

import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class FieldDeploymentPanel
  extends JPanel
  implements FocusListener, ItemListener
{

  protected JTextField databaseNameTextField;
  protected JTextField databaseTypeTextField;
  protected JLabel databaseNameLabel;
  protected JLabel databaseTypeLabel;
  protected JLabel orTableNameLabel;
  protected JLabel entityReferenceHomeLabel;
  protected JRadioButton noneButton;
  protected JRadioButton oneToOneButton;
  protected JRadioButton entityReferenceButton;
  protected JRadioButton fieldsButton;
  protected JRadioButton propertiesButton;
  protected JRadioButton collectionButton;
  protected JTextField orTableNameTextField;
  protected JComboBox entityReferenceComboBox;
  /**
   * The field being edited; it is null only when the constructor was given null, and then nothing
   * past the early return runs.
   */
  protected ContainerManagedField field;
  /**
   * True while refreshState is changing selections, so itemStateChanged can ignore the events that
   * this causes.
   */
  protected boolean initializing;
  protected _fw installation;
  
  public FieldDeploymentPanel(ContainerManagedField f,_fw installation)
  {
    super();
    databaseNameTextField = new JTextField();
    databaseTypeTextField = new JTextField();
    databaseNameLabel = new JLabel("Database name");
    databaseTypeLabel = new JLabel("Database type");
    orTableNameLabel = new JLabel("Table");
    entityReferenceHomeLabel = new JLabel("Home");
    noneButton = new JRadioButton("Dont persist");
    oneToOneButton = new JRadioButton("One to one");
    entityReferenceButton = new JRadioButton("Entity reference");
    fieldsButton = new JRadioButton("Fields");
    propertiesButton = new JRadioButton("Properties");
    collectionButton = new JRadioButton("Collection");
    orTableNameTextField = new JTextField();
    // With a null field the panel stays empty: it gets no layout and no listeners, and
    // entityReferenceComboBox stays null.
    if(f == null)
      return;
    field = f;
    this.installation = installation;
    JLabel label = new JLabel(f._av() + " ("+_ky._mn(f._au(),0)+")");
    _lc._ci(label);
    setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
    add(label);
    if(f._mo()!= null)
      databaseTypeTextField.setText(f._mo());
    entityReferenceComboBox = new JComboBox(new Object[0]);
    entityReferenceComboBox.addItemListener(this);
    // The combo box only ever holds the single value from _mp; when there is no value it stays
    // empty.
    if(field._mp() != null)
    {
      entityReferenceComboBox.setModel(new DefaultComboBoxModel(new Object[] {
        field._mp()
      }));
      entityReferenceComboBox.setSelectedItem(field._mp());
    }
    JTextArea textArea = new JTextArea(f._bu());
    textArea.setPreferredSize(new Dimension(10000, 10000));
    textArea.setEditable(false);
    add(new JScrollPane(textArea));
    databaseNameTextField.setText(f._mq());
    JPanel persistencePanel = new JPanel();
    persistencePanel.setLayout(new BoxLayout(persistencePanel,BoxLayout.Y_AXIS));
    persistencePanel.setBorder(BorderFactory.createTitledBorder("Persistence"));
    persistencePanel.add(noneButton);
    persistencePanel.add(oneToOneButton);
    persistencePanel.add(databaseNameLabel);
    persistencePanel.add(databaseNameTextField);
    persistencePanel.add(databaseTypeLabel);
    persistencePanel.add(databaseTypeTextField);
    persistencePanel.add(entityReferenceButton);
    persistencePanel.add(entityReferenceHomeLabel);
    persistencePanel.add(entityReferenceComboBox);
    persistencePanel.add(propertiesButton);
    persistencePanel.add(fieldsButton);
    persistencePanel.add(collectionButton);
    persistencePanel.add(orTableNameLabel);
    persistencePanel.add(orTableNameTextField);
    noneButton.addItemListener(this);
    oneToOneButton.addItemListener(this);
    entityReferenceButton.addItemListener(this);
    fieldsButton.addItemListener(this);
    collectionButton.addItemListener(this);
    propertiesButton.addItemListener(this);
    add(persistencePanel);
    databaseNameTextField.addFocusListener(this);
    databaseTypeTextField.addFocusListener(this);
    // Fields and Properties are turned off for primitive types, for String and for Number-derived
    // types; for example, int passes the isPrimitive test and Integer passes the Number test. The
    // Class objects are looked up once and kept in the static fields below.
    if(f._au().isPrimitive() || f._au() == (stringType == null ? (stringType = classForName("java.lang.String")) : stringType) || (numberType == null ? numberType = classForName("java.lang.Number") : numberType).isAssignableFrom(f._au()))
    {
      fieldsButton.setEnabled(false);
      propertiesButton.setEnabled(false);
    }
    if(f._mr(true) != null)
      orTableNameTextField.setText(f._mr(true)._ms());
    // Entity reference stays available only when the type can be assigned to EJBObject.
    if(field != null && field._au() != null && !(ejbObjectType == null ? ejbObjectType = classForName("javax.ejb.EJBObject") : ejbObjectType).isAssignableFrom(f._au()))
    {
      entityReferenceButton.setEnabled(false);
      entityReferenceButton.setEnabled(false);
    }
    // Collection, Properties and Fields stay available only when the type is exactly one of the
    // six listed classes. The test is by identity, so ArrayList or HashMap do not match and all
    // three buttons are disabled for them.
    if(field != null && field._au() != null && f._au() != (mapType == null ? (mapType = classForName("java.util.Map")) : mapType) && f._au() != (setType == null ? (setType = classForName("java.util.Set")) : setType) && f._au() != (collectionType == null ? (collectionType = classForName("java.util.Collection")) : collectionType) && f._au() != (listType == null ? (listType = classForName("java.util.List")) : listType) && f._au() != (vectorType == null ? (vectorType = classForName("java.util.Vector")) : vectorType) && f._au() != (hashtableType == null ? (hashtableType = classForName("java.util.Hashtable")) : hashtableType))
    {
      collectionButton.setEnabled(false);
      propertiesButton.setEnabled(false);
      fieldsButton.setEnabled(false);
    }
    // Selects the button that matches the stored mode and enables its inputs.
    refreshState();
  }
  
  /**
   * The buttons are not in a ButtonGroup, so this method keeps them exclusive: it selects the one
   * that matches _mt and clears the rest. Modes map as follows: -1 none, 0 or 1 one to one, 2
   * properties, 3 fields, 4 entity reference, and 5 to 8 collection. A value outside these selects
   * nothing. Each group's label and inputs are enabled only while its button is selected.
   */
  protected void refreshState()
  {
    initializing = true;
    boolean state = field._mt() == -1;
    // setSelected is called only when the state changes, so no item event fires when nothing
    // differs.
    if(noneButton.isSelected() != state)
      noneButton.setSelected(state);
    state = field._mt() == 1 || field._mt() == 0;
    if(oneToOneButton.isSelected() != state)
      oneToOneButton.setSelected(state);
    databaseNameLabel.setEnabled(state);
    databaseTypeLabel.setEnabled(state);
    databaseNameTextField.setEnabled(state);
    databaseTypeTextField.setEnabled(state);
    state = field._mt() == 2;
    if(propertiesButton.isSelected() != state)
      propertiesButton.setSelected(state);
    state = field._mt() == 3;
    if(fieldsButton.isSelected() != state)
      fieldsButton.setSelected(state);
    state = field._mt() == 4;
    if(entityReferenceButton.isSelected() != state)
      entityReferenceButton.setSelected(state);
    entityReferenceHomeLabel.setEnabled(state);
    entityReferenceComboBox.setEnabled(state);
    state = field._mt() == 5 || field._mt() == 6 || field._mt() == 7 || field._mt() == 8;
    if(collectionButton.isSelected() != state)
      collectionButton.setSelected(state);
    orTableNameLabel.setEnabled(state);
    orTableNameTextField.setEnabled(state);
    orTableNameTextField.addFocusListener(this);
    initializing = false;
  }
  
  public void focusGained(FocusEvent e)
  {
  }
  
  public void itemStateChanged(ItemEvent e)
  {
    // Events caused by refreshState are dropped here. Without this check, each programmatic
    // selection would write a mode back and call refreshState again from inside itself.
    if(initializing)
      return;
    if(e.getSource() == noneButton)
    {
      field._mu(-1);
    } else
    if(e.getSource() == oneToOneButton)
    {
      field._mu(1);
    } else
    if(e.getSource() == entityReferenceButton)
    {
      field._mu(4);
    } else
    if(e.getSource() == propertiesButton)
    {
      // Switching to properties also passes _mw a value reached through the owning entity
      // descriptor. If that throws InstantiationException, the error is shown in a dialog and mode
      // 2, set just before, stays in place.
      try
      {
        field._mu(2);
        field._mw(((EntityBeanDescriptor)field._gm())._lq()._mv()._ap());
      }
      catch(InstantiationException x)
      {
        JOptionPane.showMessageDialog(this, x.getMessage(), "Error configuring CMP field", 0,
                                      null);
      }
    } else
    if(e.getSource() == fieldsButton)
    {
      try
      {
        // Runs the same setup as Properties, then sets mode 3 whether or not the setup failed.
        field._mu(2);
        field._mw(((EntityBeanDescriptor)field._gm())._lq()._mv()._ap());
      }
      catch(InstantiationException x)
      {
        JOptionPane.showMessageDialog(this, x.getMessage(), "Error configuring CMP field", 0,
                                      null);
      }
      field._mu(3);
    } else
    if(e.getSource() == collectionButton)
      field._mu(8);
    // Brings every button back in line after any event, including a combo box change, which
    // matches none of the branches above. Collection is always stored as 8, one of the values 5 to
    // 8 that refreshState treats alike.
    refreshState();
  }
  
  /**
   * Text is stored exactly as typed, with no checks, when a field loses focus; the table name goes
   * to the object returned by _mr(true).
   */
  public void focusLost(FocusEvent e)
  {
    if(e.getSource() == databaseNameTextField)
    {
      field._mx(databaseNameTextField.getText());
    } else
    if(e.getSource() == databaseTypeTextField)
    {
      field._my(databaseTypeTextField.getText());
    } else
    if(e.getSource() == orTableNameTextField)
      field._mr(true)._mz(orTableNameTextField.getText());
  }
  
  // Loads a class by name, failing the same way an unresolvable class literal would
  static Class classForName(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch(ClassNotFoundException x)
    {
      throw new NoClassDefFoundError(x.getMessage());
    }
  }
  
  /**
   * Class objects cached here are filled on first use by the type checks in the constructor.
   */
  static Class stringType;
  
  static Class numberType;
  
  static Class ejbObjectType;
  
  static Class mapType;
  
  static Class setType;
  
  static Class collectionType;
  
  static Class listType;
  
  static Class vectorType;
  
  static Class hashtableType;
}
