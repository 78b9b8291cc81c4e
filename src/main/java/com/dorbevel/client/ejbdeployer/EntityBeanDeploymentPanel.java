/*
 * Extends the generic bean panel with entity-bean settings: primary key details, persistence, data
 * source, table, isolation level, clustering, instance limits, cache and validity timeouts, and
 * exclusive write access. The base constructor runs first with embedded set; this constructor then
 * builds its own widgets, fills them from the descriptor and stacks them on the panel. Combo boxes
 * and the check box write on item events and text fields on focus loss, while refreshFields
 * rewrites the numeric fields so that rejected input reverts. Events this class does not handle go
 * to the base handlers.
 */
package com.dorbevel.client.ejbdeployer;

import com.dorbevel.ApplicationDeployer;
import com.dorbevel.ComponentUtils;
import com.dorbevel.client.eardeployer.DataSourceComboBoxModel;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class EntityBeanDeploymentPanel
  extends BeanDeploymentPanel
  implements ItemListener, PropertyChangeListener, FocusListener
{
  /**
   * Same descriptor as the base field, held with its entity type so entity setters need no cast;
   * it is assigned only after the base constructor returns.
   */
  private EntityBeanDescriptor bean;

  private JLabel primaryKeyFieldLabel;

  private JLabel primaryKeyClassFieldLabel;

  private JTextField dataSourceTablenameTextField;

  private JComboBox dataSourceComboBox;

  private JComboBox isolationLevelComboBox;

  private JCheckBox exclusiveAccessCheckBox;

  private JComboBox clusteringSchemaBox;

  private JTextField maximumInstancesField;

  private JTextField instanceCacheTimeoutField;

  private JTextField poolCacheTimeoutField;

  private JTextField validityTimeoutField;

  public void itemStateChanged(ItemEvent event)
  {
    // A combo box change raises both a deselect and a select event; each reads the current
    // selection, so the same value is simply stored twice.
    Object source = event.getSource();

    if (source == dataSourceComboBox)
    {
      bean.setDataSourceName(dataSourceComboBox.getSelectedItem().toString());
    }
    else
    if (source == isolationLevelComboBox)
    {
      // Labels map to stored levels as Serializable 8, Committed 2, Uncommitted 1 and Repeatable
      // read 4; an unmatched item leaves the level unchanged.
      String selectedItem = (String) isolationLevelComboBox.getSelectedItem();
      // -7 stands for the default isolation level
      if (selectedItem.equals("Default"))
      {
        bean.setIsolationLevel(-7);
      }
      else
      if (selectedItem.equals("Serializable"))
      {
        bean.setIsolationLevel(8);
      }
      else
      if (selectedItem.equals("Committed"))
      {
        bean.setIsolationLevel(2);
      }
      else
      if (selectedItem.equals("Uncommitted"))
      {
        bean.setIsolationLevel(1);
      }
      else
      if (selectedItem.equals("Repeatable read"))
      {
        bean.setIsolationLevel(4);
      }
    }
    else
    if (source == exclusiveAccessCheckBox)
    {
      bean.setExclusiveWriteAccess(exclusiveAccessCheckBox.isSelected());
    }
    else
    if (source == clusteringSchemaBox)
    {
      String curSchema = (String) clusteringSchemaBox.getSelectedItem();

      if (curSchema.equals("Default"))
      {
        bean.setClusteringSchema(1);
      }
      else
      if (curSchema.equals("Asynchronous cache"))
      {
        bean.setClusteringSchema(2);
      }
    }
    else
    {
      // Anything else, such as the copy-by-value box, goes to the base handler.
      super.itemStateChanged(event);
    }
  }

  public void propertyChange(PropertyChangeEvent event)
  {
    // Only events raised by the descriptor itself are handled, and name changes are not forwarded
    // to the base handler.
    if (event.getSource() == bean)
    {
      String propertyName = event.getPropertyName();
      if (propertyName.equals("primaryKeyClass"))
      {
        primaryKeyClassFieldLabel.setText(bean.getPrimaryKeyClassName());
      }
      else
      if (propertyName.equals("primaryKeyField"))
      {
        // The key class label stays enabled only while no primary key field is set.
        primaryKeyClassFieldLabel.setEnabled(bean.getPrimaryKeyField() == null);
      }
      else
      if (propertyName.equals("reentrant"))
      {
      }
      else
      if (propertyName.equals("containerManagedPersistence"))
      {
      }
    }
  }

  public void focusLost(FocusEvent event)
  {
    Object source = event.getSource();

    if (source == dataSourceTablenameTextField)
    {
      bean.setTableName(dataSourceTablenameTextField.getText());
    }
    else
    if (source == maximumInstancesField)
    {
      // A blank field stores 0, which is shown again as blank; a number is stored as typed,
      // negatives included, and unparsable text is ignored before refreshFields restores the
      // stored value.
      if (maximumInstancesField.getText().trim().equals(""))
      {
        bean.setMaxInstances(0);
      }
      else
      {
        try
        {
          bean.setMaxInstances(Integer.parseInt(maximumInstancesField.getText().trim()));
        }
        catch (NumberFormatException e)
        {
        }
      }
      refreshFields();
    }
    else
    if (source == validityTimeoutField)
    {
      try
      {
        // "never" matches in any letter case, but only without surrounding blanks, because this
        // text is not trimmed while numbers are; " never " fails to parse and reverts.
        if (validityTimeoutField.getText().equalsIgnoreCase("never"))
        {
          // Stores -1; since validity shows 0 or less as "Never", typing 0 also reads back as
          // "Never".
          bean.setValidityTimeout(-1);
        }
        else
        {
          bean.setValidityTimeout(Integer.parseInt(validityTimeoutField.getText().trim()));
        }
      }
      catch (NumberFormatException e)
      {
      }
      refreshFields();
    }
    else
    if (source == instanceCacheTimeoutField)
    {
      try
      {
        if (instanceCacheTimeoutField.getText().equalsIgnoreCase("never"))
        {
          bean.setInstanceCacheTimeout(-1);
        }
        else
        {
          bean.setInstanceCacheTimeout(Integer.parseInt(instanceCacheTimeoutField.getText().trim()));
        }
      }
      catch (NumberFormatException e)
      {
      }
      refreshFields();
    }
    else
    if (source == poolCacheTimeoutField)
    {
      try
      {
        if (poolCacheTimeoutField.getText().equalsIgnoreCase("never"))
        {
          bean.setPoolCacheTimeout(-1);
        }
        else
        {
          bean.setPoolCacheTimeout(Integer.parseInt(poolCacheTimeoutField.getText().trim()));
        }
      }
      catch (NumberFormatException e)
      {
      }
      refreshFields();
    }
    else
    {
      super.focusLost(event);
    }
  }

  /**
   * Rewrites the four numeric fields from the descriptor, and runs after construction and after
   * each edit so rejected text is replaced. For example, max instances 0 shows blank, instance
   * cache -1 shows "Never" but 0 shows "0", and validity 0 shows "Never".
   */
  protected void refreshFields()
  {
    maximumInstancesField.setText(
      bean.getMaxInstances() <= 0
        ? ""
        : String.valueOf(bean.getMaxInstances()));

    instanceCacheTimeoutField.setText(
      bean.getInstanceCacheTimeout() < 0
        ? "Never"
        : String.valueOf(bean.getInstanceCacheTimeout()));

    poolCacheTimeoutField.setText(
      bean.getPoolCacheTimeout() < 0
        ? "Never"
        : String.valueOf(bean.getPoolCacheTimeout()));

    validityTimeoutField.setText(
      bean.getValidityTimeout() <= 0
        ? "Never"
        : String.valueOf(bean.getValidityTimeout()));
  }

  private final void initComponents()
  {
    primaryKeyFieldLabel = new JLabel();
    primaryKeyClassFieldLabel = new JLabel();
    dataSourceTablenameTextField = new JTextField();
    // Item order is display order, and the first item, "Default", stays selected until the
    // constructor picks another.
    isolationLevelComboBox =
      new JComboBox(
        new Object[] {
          "Default",
          "Serializable",
          "Uncommitted",
          "Committed",
          "Repeatable read"
    });
    exclusiveAccessCheckBox = new JCheckBox("Exclusive write access");
    clusteringSchemaBox =
      new JComboBox(new Object[] { "Default", "Asynchronous cache" });
    maximumInstancesField = new JTextField();
    instanceCacheTimeoutField = new JTextField();
    poolCacheTimeoutField = new JTextField();
    validityTimeoutField = new JTextField();
  }

  public EntityBeanDeploymentPanel(
    EntityBeanDescriptor bean,
    ApplicationDeployer installation,
    boolean compact)
    throws RemoteException
  {
    // With embedded true, the base shows its transaction rows only when not compact and never adds
    // the copy-by-value box itself.
    super(bean, compact, true);

    // Runs after the base constructor has already made this panel the focus listener of the base
    // fields; the handlers here route those fields to super.
    initComponents();

    ComponentUtils.limitHeight(dataSourceTablenameTextField);
    ComponentUtils.limitHeight(maximumInstancesField);
    ComponentUtils.limitHeight(instanceCacheTimeoutField);
    ComponentUtils.limitHeight(poolCacheTimeoutField);
    ComponentUtils.limitHeight(validityTimeoutField);
    
    // Must come before the listener setup below, because selecting items after a listener is
    // attached calls the handlers, and they use this field.
    this.bean = bean;

    maximumInstancesField.addFocusListener(this);
    instanceCacheTimeoutField.addFocusListener(this);
    poolCacheTimeoutField.addFocusListener(this);
    validityTimeoutField.addFocusListener(this);

    
    if (!compact)
    {
      leftTypePanel.add(new JLabel("Primary Key Type:"));
      rightTypePanel.add(new JLabel(bean.getPrimaryKeyClassName()));

      if (bean.getPrimaryKeyField() != null)
      {
        leftTypePanel.add(new JLabel("Primary Key Field:"));
        rightTypePanel.add(new JLabel(bean.getPrimaryKeyField()));
      }

      leftTypePanel.add(new JLabel("Reentrant:"));
      rightTypePanel.add(new JLabel(String.valueOf(bean.isReentrant())));

      leftTypePanel.add(new JLabel("Persistence:"));
      rightTypePanel.add(new JLabel(bean.isContainerPersistence() ? "Container" : "Bean"));
    }

    isolationLevelComboBox.addItemListener(this);
    exclusiveAccessCheckBox.addItemListener(this);
    clusteringSchemaBox.addItemListener(this);
    // The listener is already attached, so selecting "Asynchronous cache" raises an item event
    // that stores 2; any schema other than 1 therefore ends up stored as 2.
    clusteringSchemaBox.setSelectedItem((bean.getClusteringSchema() == 1) ? "Default" : "Asynchronous cache");

    // If the value is true, the resulting item event writes that same value back into the
    // descriptor.
    exclusiveAccessCheckBox.setSelected(bean.isExclusiveWriteAccess());

    refreshFields();

    // Both names refer to the panel itself, so every row below stacks in one vertical column in
    // call order.
    JPanel leftPanel = this;
    JPanel rightPanel = this;
    if (this.bean.isContainerPersistence())
    {
      // Without an installation the data source list is empty and nothing is selected.
      if (installation == null)
        dataSourceComboBox = new JComboBox(new Object[] {});
      else
      {
        DataSourceComboBoxModel model =
          new DataSourceComboBoxModel(
            installation.installation.getAdministrator());

        dataSourceComboBox = new JComboBox(model);

        // A descriptor with no data source takes the first one listed, if there is one.
        if (bean.getDataSourceName() == null && model.getSize() > 0)
          bean.setDataSourceName(model.getElementAt(0).toString());

        if (bean.getDataSourceName() != null)
          dataSourceComboBox.setSelectedItem(bean.getDataSourceName());
      }

      dataSourceTablenameTextField.setText(bean.getBeanName());

      dataSourceTablenameTextField.addFocusListener(this);
      dataSourceComboBox.addItemListener(this);

      // The listener is already attached, so choosing any level other than the initially shown
      // "Default" stores that same level again; a level outside these five cases leaves "Default"
      // shown and the descriptor unchanged.
      switch (bean.getIsolationLevel())
      {
        case -7 :
          isolationLevelComboBox.setSelectedItem("Default");
          break;

        case 1 :
          isolationLevelComboBox.setSelectedItem("Uncommitted");
          break;

        case 2 :
          isolationLevelComboBox.setSelectedItem("Committed");
          break;

        case 4 :
          isolationLevelComboBox.setSelectedItem("Repeatable read");
          break;

        case 8 :
          isolationLevelComboBox.setSelectedItem("Serializable");
          break;
      }

      // Compact mode omits only the data source row; the table and isolation rows are always shown
      // for container persistence.
      if (!compact)
      {
        leftPanel.add(new JLabel("Data Source"));
        leftPanel.add(dataSourceComboBox);
      }

      rightPanel.add(new JLabel("Table"));
      rightPanel.add(dataSourceTablenameTextField);

      rightPanel.add(new JLabel("Isolation Level"));
      rightPanel.add(isolationLevelComboBox);
    }

    leftPanel.add(new JLabel("Maximum Instances"));
    leftPanel.add(maximumInstancesField);
    rightPanel.add(new JLabel("Instance Cache Timeout"));
    rightPanel.add(instanceCacheTimeoutField);
    leftPanel.add(new JLabel("Pool Cache Timeout"));
    leftPanel.add(poolCacheTimeoutField);
    rightPanel.add(new JLabel("Validity Timeout"));
    rightPanel.add(validityTimeoutField);
    leftPanel.add(new JLabel("Clustering Schema"));
    leftPanel.add(clusteringSchemaBox);

    add(exclusiveAccessCheckBox);

    // Copy by value is added here only in full mode, since the embedded base never adds it.
    if (!compact)
    {
      add(copyByValueCheckBox);
    }
  }
}
