/*
 * Builds a Swing form for an entity bean descriptor and keeps the descriptor in step with it. The
 * constructor fills labels, combos and text fields from the descriptor, then registers this object
 * as the item and focus listener of its own controls. Combo and checkbox changes are written back
 * at once, with display strings translated into integer codes. Text fields are written back when
 * they lose focus, and refreshFields then re-renders every numeric field from the descriptor, so
 * rejected input reverts. Data source, table and isolation controls exist only for
 * container-managed persistence, and events from other controls go to the superclass handlers.
 */
package com.dorbevel;

import com.dorbevel.client.eardeployer.DataSourceComboBoxModel;

import java.awt.Container;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.sql.Connection;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class EntityBeanPanel extends BeanPanel
    implements ItemListener, PropertyChangeListener, FocusListener
{
  /**
   * The descriptor being edited; every handler writes straight into it rather than into local
   * copies.
   */
  private EntityDescriptor2 bean;

  private JLabel titleLabel= new JLabel();
  private JLabel primaryKeyLabel= new JLabel();
  private JTextField tableField= new JTextField();
  /**
   * Created in the constructor only for container-managed beans; otherwise it stays null, and the
   * identity comparison in itemStateChanged never matches it.
   */
  private JComboBox dataSourceCombo;
  /**
   * Entries are matched by exact text in the constructor's switch and in itemStateChanged, so
   * renaming one means changing all three places.
   */
  private JComboBox isolationCombo= new JComboBox(new String[]
    {"Default", "Serializable", "Uncommitted", "Committed", "Repeatable read"});
  private JCheckBox exclusiveWriteCheckBox= new JCheckBox("Exclusive write access");
  private JComboBox clusteringCombo= new JComboBox(new String[]
    {"Default", "Asynchronous cache"});
  private JTextField maxInstancesField= new JTextField();
  private JTextField instanceCacheTimeoutField= new JTextField();
  private JTextField poolCacheTimeoutField= new JTextField();
  private JTextField validityTimeoutField= new JTextField();

  public EntityBeanPanel(EntityDescriptor2 bean, ApplicationDeployer deployer, boolean readOnly)
    throws RemoteException
  {
    super(bean, readOnly, true);

    UiUtil.fixFieldHeight(tableField);
    UiUtil.fixFieldHeight(maxInstancesField);
    UiUtil.fixFieldHeight(instanceCacheTimeoutField);
    UiUtil.fixFieldHeight(poolCacheTimeoutField);
    UiUtil.fixFieldHeight(validityTimeoutField);

    this.bean= bean;

    maxInstancesField.addFocusListener(this);
    instanceCacheTimeoutField.addFocusListener(this);
    poolCacheTimeoutField.addFocusListener(this);
    validityTimeoutField.addFocusListener(this);

    if (!readOnly)
    {
      labelsPanel.add(new JLabel("Primary Key Type:"));
      primaryKeyLabel.setText(bean.getPrimaryKeyClass());
      valuesPanel.add(primaryKeyLabel);

      if (bean.getPrimKeyField() != null)
      {
        labelsPanel.add(new JLabel("Primary Key Field:"));
        valuesPanel.add(new JLabel(bean.getPrimKeyField()));
      }

      labelsPanel.add(new JLabel("Reentrant:"));
      valuesPanel.add(new JLabel(String.valueOf(bean.isReentrant())));

      labelsPanel.add(new JLabel("Persistence:"));
      valuesPanel.add(new JLabel((bean.isContainerManaged()) ? "Container" : "Bean"));
    }

    // Listeners are attached before the initial selections below, so a selection that differs from
    // the combo's current item fires itemStateChanged and writes back; a clustering schema of 3,
    // for example, selects Asynchronous cache and is stored as 2.
    isolationCombo.addItemListener(this);
    exclusiveWriteCheckBox.addItemListener(this);
    clusteringCombo.addItemListener(this);

    clusteringCombo.setSelectedItem(bean.getClusteringSchema()==1
                                    ? "Default" : "Asynchronous cache");
    exclusiveWriteCheckBox.setSelected(bean.isExclusiveWriteAccess());
    refreshFields();

    //
    // Both field groups are added directly to this panel
    //

    Container cmpPanel= this;
    Container miscPanel= this;

    if (bean.isContainerManaged())
    {
      if (deployer==null)
      {
        dataSourceCombo= new JComboBox(new Object[] {});
      }
      else
      {
        DataSourceComboBoxModel dataSourceModel= new DataSourceComboBoxModel(deployer.installation.getAdministrator());

        dataSourceCombo= new JComboBox(dataSourceModel);

        // A descriptor without a data source is given the first listed one; with an empty list it
        // stays null and nothing is selected.
        if (bean.getDataSource()==null && dataSourceModel.getSize()>0)
        {
          bean.setDataSource(dataSourceModel.getElementAt(0).toString());
        }

        if (bean.getDataSource()!=null)
        {
          // Selected before the item listener is added below, so this does not write back.
          dataSourceCombo.setSelectedItem(bean.getDataSource());
        }
      }

      tableField.setText(bean.getTable());
      tableField.addFocusListener(this);
      dataSourceCombo.addItemListener(this);

      // Maps the stored JDBC isolation constant to its entry, with -7 shown as Default. Because
      // the isolation listener is already attached, selecting Committed fires an event that stores
      // the same constant again. Any other code leaves Default showing and does not change the
      // descriptor.
      switch (bean.getIsolation())
      {
        case Connection.TRANSACTION_READ_COMMITTED: isolationCombo.setSelectedItem("Committed"); break;
        case Connection.TRANSACTION_READ_UNCOMMITTED: isolationCombo.setSelectedItem("Uncommitted"); break;
        case Connection.TRANSACTION_REPEATABLE_READ: isolationCombo.setSelectedItem("Repeatable read"); break;
        case Connection.TRANSACTION_SERIALIZABLE: isolationCombo.setSelectedItem("Serializable"); break;

        case -7: isolationCombo.setSelectedItem("Default"); break;
      }

      // The data source chooser is left out in read-only mode, while the table and isolation
      // controls are still shown.
      if (!readOnly)
      {
        cmpPanel.add(new JLabel("Data Source"));
        cmpPanel.add(dataSourceCombo);
      }

      miscPanel.add(new JLabel("Table"));
      miscPanel.add(tableField);

      miscPanel.add(new JLabel("Isolation Level"));
      miscPanel.add(isolationCombo);
    }

    cmpPanel.add(new JLabel("Maximum Instances"));
    cmpPanel.add(maxInstancesField);

    miscPanel.add(new JLabel("Instance Cache Timeout"));
    miscPanel.add(instanceCacheTimeoutField);

    cmpPanel.add(new JLabel("Pool Cache Timeout"));
    cmpPanel.add(poolCacheTimeoutField);

    miscPanel.add(new JLabel("Validity Timeout"));
    miscPanel.add(validityTimeoutField);

    miscPanel.add(new JLabel("Clustering Schema"));
    miscPanel.add(clusteringCombo);

    add(exclusiveWriteCheckBox);
    // The copy-by-value checkbox is inherited and shown only when editable.
    if (!readOnly)
    {
      add (copyByValueBox);
    }

  }

  /**
   * Swing sends a DESELECTED and a SELECTED event when a combo changes, so this runs twice per
   * change; each branch reads the current selection rather than the event item, so both runs store
   * the same value.
   */
  public void itemStateChanged(ItemEvent event)
  {
    Object source= event.getSource();

    if (source==dataSourceCombo)
    {
      bean.setDataSource(dataSourceCombo.getSelectedItem().toString());
    }
    else if (source==isolationCombo)
    {
      String selectedItem= (String) isolationCombo.getSelectedItem();

      if (selectedItem.equals("Default"))
      {
        bean.setIsolation(-7);
      }
      else
      if (selectedItem.equals("Serializable"))
      {
        bean.setIsolation(Connection.TRANSACTION_SERIALIZABLE);
      }
      else
      if (selectedItem.equals("Committed"))
      {
        bean.setIsolation(Connection.TRANSACTION_READ_COMMITTED);
      }
      else
      if (selectedItem.equals("Uncommitted"))
      {
        bean.setIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
      }
      else
      if (selectedItem.equals("Repeatable read"))
      {
        bean.setIsolation(Connection.TRANSACTION_REPEATABLE_READ);
      }
    }
    else if (source==exclusiveWriteCheckBox)
    {
      bean.setExclusiveWriteAccess(exclusiveWriteCheckBox.isSelected());
    }
    else if (source==clusteringCombo)
    {
      String selectedItem= (String) clusteringCombo.getSelectedItem();

      if (selectedItem.equals("Default"))
      {
        bean.setClusteringSchema(1);
      }
      else
      if (selectedItem.equals("Asynchronous cache"))
      {
        bean.setClusteringSchema(2);
      }
    }
    else
    {
      super.itemStateChanged(event);
    }
  }

  /**
   * Renders from the descriptor, not from the typed text. A maximum of 0 or less shows blank.
   * Instance and pool cache timeouts show Never only when negative, while the validity timeout
   * also shows Never for 0; a pool timeout of 0 shows 0.
   */
  protected void refreshFields()
  {
    maxInstancesField.setText((bean.getMaxInstances()<=0) ? "" : String.valueOf(bean.getMaxInstances()));
    instanceCacheTimeoutField.setText((bean.getInstanceCacheTimeout()<0) ? "Never" : String.valueOf(bean.getInstanceCacheTimeout()));
    poolCacheTimeoutField.setText((bean.getPoolCacheTimeout()<0) ? "Never" : String.valueOf(bean.getPoolCacheTimeout()));
    validityTimeoutField.setText((bean.getValidityTimeout()<=0) ? "Never" : String.valueOf(bean.getValidityTimeout()));
  }

  /**
   * Reacts only to events from the edited descriptor. The label is enabled only while no primary
   * key field is set, and reentrant or persistence changes alter nothing.
   */
  public void propertyChange(PropertyChangeEvent event)
  {
    if (event.getSource()==bean)
    {
      String property= event.getPropertyName();

      if (property.equals("primaryKeyClass"))
      {
        primaryKeyLabel.setText(bean.getPrimaryKeyClass());
      }
      else
      if (property.equals("primaryKeyField"))
      {
        primaryKeyLabel.setEnabled(bean.getPrimKeyField()==null);
      }
      else if (property.equals("reentrant") ||
               property.equals("containerManagedPersistence"))
      {
      }
    }
  }

  /**
   * Number parse failures are swallowed and refreshFields restores the stored value, so typing abc
   * into Maximum Instances brings back the previous number.
   */
  public void focusLost(FocusEvent event)
  {
    Object source= event.getSource();

    if (source==tableField)
    {
      // The table name is stored exactly as typed, including an empty string.
      bean.setTable(tableField.getText());
    }
    else
    if (source==maxInstancesField)
    {
      // Blank text stores 0, which refreshFields shows as blank again.
      if (maxInstancesField.getText().trim().equals(""))
      {
        bean.setMaxInstances(0);
      }
      else
      try
      {
        bean.setMaxInstances(Integer.parseInt(maxInstancesField.getText()));
      }
      catch (NumberFormatException ignore)
      {
      }

      refreshFields();
    }
    else
    if (source==validityTimeoutField)
    {
      try
      {
        // Never in any letter case stores -1; blank text fails to parse and the old value
        // reappears.
        if (validityTimeoutField.getText().equalsIgnoreCase("never"))
        {
          bean.setValidityTimeout(-1);
        }
        else
        {
          bean.setValidityTimeout(Integer.parseInt(validityTimeoutField.getText()));
        }
      }
      catch (NumberFormatException ignore)
      {
      }
      refreshFields();
    }
    else
    if (source==instanceCacheTimeoutField)
    {
      try
      {

        if (instanceCacheTimeoutField.getText().equalsIgnoreCase("never"))
        {
          bean.setInstanceCacheTimeout(-1);
        }
        else
        {
          bean.setInstanceCacheTimeout(Integer.parseInt(instanceCacheTimeoutField.getText()));
        }
      }
      catch (NumberFormatException ignore)
      {
      }
      refreshFields();
    }
    else
    if (source==poolCacheTimeoutField)
    {
      try
      {

        if (poolCacheTimeoutField.getText().equalsIgnoreCase("never"))
        {
          bean.setPoolCacheTimeout(-1);
        }
        else
        {
          bean.setPoolCacheTimeout(Integer.parseInt(poolCacheTimeoutField.getText()));
        }
      }
      catch (NumberFormatException ignore)
      {
      }
      refreshFields();
    }
    else
    {
      super.focusLost(event);
    }
  }
}
