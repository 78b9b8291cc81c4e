/*
 * Swing panel that edits the persistence settings of one container-managed field. The constructor
 * builds a heading, a read-only description area and a "Persistence" box of radio buttons and text
 * fields. It then disables the options that do not fit the field's Java type and calls
 * updateControlStates. A radio-button item event writes a persistence type code into the field,
 * then re-syncs every control from that code through updateControlStates. Losing focus on a text
 * field copies its text into the field, and the initializing flag keeps the selections made during
 * a sync from being handled as user choices.
 */
package com.dorbevel.client.ejbdeployer;

import com.dorbevel.ApplicationDeployer;
import com.dorbevel.ReflectionCodeUtils;
import com.dorbevel.ComponentUtils;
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

/**
 * The panel is the item and focus listener of its own controls, so both listener methods decide
 * what to do by comparing the event source with each control.
 */
public class FieldDeploymentPanel extends JPanel implements FocusListener,
    ItemListener
{
  /**
   * Null only when the constructor got a null field; the constructor then returns before any
   * listener is attached.
   */
  protected ContainerManagedField field;
  protected ApplicationDeployer installation;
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
  /**
   * Created in the constructor rather than in initComponents, so it stays null when the field is
   * null.
   */
  protected JComboBox entityReferenceComboBox;

  /**
   * True only while updateControlStates runs. setSelected fires item events, and without this
   * guard they would write a persistence code back into the field and call updateControlStates
   * again.
   */
  protected boolean initializing;

  /**
   * Derives each radio button's selection and its dependent controls' enabled state from the
   * field's persistence code. For example, code 7 selects only collectionButton and enables the
   * table label and text field, while the database and home controls are disabled. The isSelected
   * checks skip buttons already in the right state, so no needless item events fire. A code
   * outside -1 to 8 leaves every button unselected, and at most one button is ever selected after
   * a sync.
   */
  protected void updateControlStates()
  {
    initializing = true;
    int type = field.getPersistenceType();

    boolean state;

    // -1: not persisted
    state = type == -1;
    if (noneButton.isSelected() != state)
      noneButton.setSelected(state);

    // 1: one to one, 0: not yet defined
    state = type == 1
        || type == 0;
    if (oneToOneButton.isSelected() != state)
      oneToOneButton.setSelected(state);
    databaseNameLabel.setEnabled(state);
    databaseTypeLabel.setEnabled(state);
    databaseNameTextField.setEnabled(state);
    databaseTypeTextField.setEnabled(state);

    // 2: properties
    state = type == 2;
    if (propertiesButton.isSelected() != state)
      propertiesButton.setSelected(state);

    // 3: fields
    state = type == 3;
    if (fieldsButton.isSelected() != state)
      fieldsButton.setSelected(state);

    // 4: entity reference
    state = type == 4;
    if (entityReferenceButton.isSelected() != state)
      entityReferenceButton.setSelected(state);
    entityReferenceHomeLabel.setEnabled(state);
    entityReferenceComboBox.setEnabled(state);

    // 5 to 8: the collection kinds
    state = type == 5
        || type == 6
        || type == 7
        || type == 8;
    if (collectionButton.isSelected() != state)
      collectionButton.setSelected(state);
    orTableNameLabel.setEnabled(state);
    orTableNameTextField.setEnabled(state);

    initializing = false;
  }

  public void focusGained(FocusEvent fe)
  {
  }

  /**
   * Only the event source decides which code is written; whether the button was selected or
   * deselected is not checked. Choosing Collection always writes 8, the last of the collection
   * kinds 5 to 8.
   */
  public void itemStateChanged(ItemEvent event)
  {
    if (initializing)
      return;
    if (event.getSource() == noneButton)
      field.setPersistenceType(-1);
    else if (event.getSource() == oneToOneButton)
      field.setPersistenceType(1);
    else if (event.getSource() == entityReferenceButton)
      field.setPersistenceType(4);
    else if (event.getSource() == propertiesButton)
    {
      try
      {
        // Code 2 is set before resolveProperties runs against the owning bean's application. If
        // resolving throws, a dialog shows the message and code 2 stays. The cast requires the
        // owner to be an EntityBeanDescriptor.
        field.setPersistenceType(2);

        field.resolveProperties(
            ((EntityBeanDescriptor) field.getOwner())
                .getJar().getDeployment().getApplication());

      }
      catch (InstantiationException e)
      {
        JOptionPane.showMessageDialog(this, e.getMessage(),
            "Error configuring CMP field", JOptionPane.ERROR_MESSAGE, null);
      }
    }
    else if (event.getSource() == fieldsButton)
    {

      try
      {
        // resolve the properties first, then switch to field persistence
        field.setPersistenceType(2);

        field.resolveProperties(
            ((EntityBeanDescriptor) field.getOwner())
                .getJar().getDeployment().getApplication());
      }
      catch (InstantiationException e)
      {
        JOptionPane.showMessageDialog(this, e.getMessage(),
            "Error configuring CMP field", JOptionPane.ERROR_MESSAGE, null);
      }

      // Runs even after a failed resolve and its dialog, so the field always ends at code 3 on
      // this path.
      field.setPersistenceType(3);
    }
    else if (event.getSource() == collectionButton)
      field.setPersistenceType(8);
    // Runs for every source, including entityReferenceComboBox, which also reports to this
    // listener; for that source no code is written and only the view is refreshed.
    updateControlStates();
  }

  /**
   * Edits reach the field only when a text field loses focus, and the text is stored without
   * trimming or checks.
   */
  public void focusLost(FocusEvent event)
  {
    if (event.getSource() == databaseNameTextField)
      field.setDatabaseName(databaseNameTextField.getText());
    else if (event.getSource() == databaseTypeTextField)
      field.setDatabaseType(databaseTypeTextField.getText());
    else if (event.getSource() == orTableNameTextField)
      field.getOrMapping(true).setTableName(orTableNameTextField.getText());
  }

  /**
   * Caches filled on first use by the constructor's type checks and then reused by later panels.
   * Each holds the element type of the named array class; for example, "[Ljava.util.Map;" yields
   * java.util.Map.
   */
  static Class stringArrayComponentClass;
  static Class numberArrayComponentClass;
  static Class ejbObjectArrayComponentClass;
  static Class mapArrayComponentClass;
  static Class setArrayComponentClass;
  static Class collectionArrayComponentClass;
  static Class listArrayComponentClass;
  static Class vectorArrayComponentClass;
  static Class hashtableArrayComponentClass;

  /**
   * Loads the class by name and, unless noArray is true, returns its component type. Every caller
   * passes an array class name with false, so the result is the element class. A missing class is
   * rethrown as the unchecked NoClassDefFoundError.
   */
  static Class loadComponentClass(String n, boolean noArray)
  {
    try
    {
      Class c = Class.forName(n);
      return noArray ? c : c.getComponentType();
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Builds the controls that exist whatever the field is. It runs before the constructor's null
   * check, so updateControlStates never meets these as null.
   */
  private void initComponents()
  {
    this.databaseNameTextField = new JTextField();
    this.databaseTypeTextField = new JTextField();
    this.databaseNameLabel = new JLabel("Database name");
    this.databaseTypeLabel = new JLabel("Database type");
    this.orTableNameLabel = new JLabel("Table");
    this.entityReferenceHomeLabel = new JLabel("Home");

    this.noneButton = new JRadioButton("Dont persist");
    this.oneToOneButton = new JRadioButton("One to one");
    this.entityReferenceButton = new JRadioButton("Entity reference");
    this.fieldsButton = new JRadioButton("Fields");
    this.propertiesButton = new JRadioButton("Properties");
    this.collectionButton = new JRadioButton("Collection");

    this.orTableNameTextField = new JTextField();
  }

  /**
   * Creates new form FieldDeploymentPanel
   */
  public FieldDeploymentPanel(final ContainerManagedField field,
      final ApplicationDeployer installation)
  {

    initComponents();

    // For a null field the panel stays empty, with no layout, no listeners and no call to
    // updateControlStates.
    if (field == null)
      return;

    this.field = field;
    this.installation = installation;

    final JLabel tmp = new JLabel(field.getName() + " ("
        + ReflectionCodeUtils.typeName(field.getType(), 0) + ')');

    ComponentUtils.makeHeadingFont(tmp);

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    add(tmp);

    if (field.getDatabaseType() != null)
      databaseTypeTextField.setText(field.getDatabaseType());

    // The listener is attached before the model and selection are set, so those changes already
    // reach itemStateChanged; for this source it only re-syncs the controls. When a reference home
    // exists, the model holds just that one entry.
    entityReferenceComboBox = new JComboBox<>(new Object[0]);
    entityReferenceComboBox.addItemListener(this);

    if (this.field.getEjbReferenceHome() != null)
    {
      entityReferenceComboBox.setModel(new DefaultComboBoxModel<>(new
          Object[] { this.field.getEjbReferenceHome() }));
      entityReferenceComboBox.setSelectedItem(this.field.getEjbReferenceHome());
    }

    final JTextArea area = new JTextArea(field.getDescription());

    // The enclosing scroll pane takes the view's preferred size, so the area scrolls over 10000 by
    // 10000 pixels whatever the text length.
    area.setPreferredSize(new Dimension(10000, 10000));
    area.setEditable(false);

    add(new JScrollPane(area));

    databaseNameTextField.setText(field.getDatabaseName());

    final JPanel panel = new JPanel();

    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    panel.setBorder(BorderFactory.createTitledBorder("Persistence"));

    panel.add(noneButton);
    panel.add(oneToOneButton);
    panel.add(databaseNameLabel);
    panel.add(databaseNameTextField);
    panel.add(databaseTypeLabel);
    panel.add(databaseTypeTextField);
    panel.add(entityReferenceButton);
    panel.add(entityReferenceHomeLabel);
    panel.add(entityReferenceComboBox);
    panel.add(propertiesButton);
    panel.add(fieldsButton);
    panel.add(collectionButton);
    panel.add(orTableNameLabel);
    panel.add(orTableNameTextField);

    // Listeners are attached only after the initial text and combo selection are set above.
    noneButton.addItemListener(this);
    oneToOneButton.addItemListener(this);
    entityReferenceButton.addItemListener(this);
    fieldsButton.addItemListener(this);
    collectionButton.addItemListener(this);
    propertiesButton.addItemListener(this);

    add(panel);

    databaseNameTextField.addFocusListener(this);
    databaseTypeTextField.addFocusListener(this);
    orTableNameTextField.addFocusListener(this);

    // Primitive types rule out Properties and Fields. String is checked by identity, but Number
    // uses isAssignableFrom, so any Number subclass such as Integer also disables both options.
    if (field.getType().isPrimitive())
    {
      propertiesButton.setEnabled(false);
      fieldsButton.setEnabled(false);
    }
    else
    {
      Class c;

      if (field.getType() == (c = stringArrayComponentClass == null ?
          (stringArrayComponentClass = loadComponentClass(
              "[Ljava.lang.String;", false)) : stringArrayComponentClass))
      {
        propertiesButton.setEnabled(false);
        fieldsButton.setEnabled(false);
      }
      else
      {
        if ((c = numberArrayComponentClass == null ?
            (numberArrayComponentClass = loadComponentClass(
                "[Ljava.lang.Number;", false)) : numberArrayComponentClass)
            .isAssignableFrom(field.getType()))
        {
          propertiesButton.setEnabled(false);
          fieldsButton.setEnabled(false);
        }
      }
    }

    // The table text comes from the mapping's getBeanName, while focusLost writes edits back
    // through setTableName.
    if (field.getOrMapping(true) != null)
    {
      orTableNameTextField.setText(field.getOrMapping(true).getBeanName());
    }

    // Entity reference stays enabled only for EJBObject or its subtypes. Collection, Properties
    // and Fields stay enabled only when the type is exactly Map, Set, Collection, List, Vector or
    // Hashtable; for example, ArrayList fails every identity test and loses all three.
    if (this.field != null && this.field.getType() != null)
    {
      final Class c = this.field.getType();

      if (!(ejbObjectArrayComponentClass == null ?
          (ejbObjectArrayComponentClass = loadComponentClass(
              "[Ljavax.ejb.EJBObject;", false)) : ejbObjectArrayComponentClass)
          .isAssignableFrom(c))
      {
        entityReferenceButton.setEnabled(false);
        entityReferenceButton.setEnabled(false);
      }
      if (c != (mapArrayComponentClass == null ?
          (mapArrayComponentClass = loadComponentClass("[Ljava.util.Map;",
              false)) : mapArrayComponentClass)
          && c != (setArrayComponentClass == null ?
          (setArrayComponentClass = loadComponentClass("[Ljava.util.Set;",
              false)) : setArrayComponentClass)
          && c != (collectionArrayComponentClass == null ?
          (collectionArrayComponentClass = loadComponentClass(
              "[Ljava.util.Collection;", false)) : collectionArrayComponentClass)
          && c != (listArrayComponentClass == null ?
          (listArrayComponentClass = loadComponentClass("[Ljava.util.List;",
              false)) : listArrayComponentClass)
          && c != (vectorArrayComponentClass == null ?
          (vectorArrayComponentClass = loadComponentClass("[Ljava.util.Vector;",
              false)) : vectorArrayComponentClass)
          && c != (hashtableArrayComponentClass == null ?
          (hashtableArrayComponentClass = loadComponentClass(
              "[Ljava.util.Hashtable;", false)) :
          hashtableArrayComponentClass))
      {
        collectionButton.setEnabled(false);
        propertiesButton.setEnabled(false);
        fieldsButton.setEnabled(false);
      }
    }
    // Selects the button that matches the stored code, with initializing set so that the resulting
    // item events are ignored.
    updateControlStates();
  }
}
