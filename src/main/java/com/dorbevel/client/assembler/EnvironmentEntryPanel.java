/*
 * Edits one environment entry in a vertical form: a type combo, plus either a value text field or,
 * for Boolean entries in deployment mode, a value checkbox. setEntry loads an entry and swaps the
 * value widgets to suit its type. Focus loss on the text field and item events on the combo or
 * checkbox write back to the entry. In deployment mode values go to the runtime value and the type
 * combo is disabled; otherwise they go to the entry's own value. Every listener reads the entry
 * field that setEntry assigns.
 */
package com.dorbevel.client.assembler;

import com.dorbevel.ComponentUtils;
import com.dorbevel.gui.DescribablePanel;
import com.dorbevel.server.deployment.EnvironmentEntry;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class EnvironmentEntryPanel
  extends DescribablePanel
  implements FocusListener, ItemListener
{
  protected EnvironmentEntry entry;
  protected JComboBox  typeBox;
  protected JTextField valueField;
  protected JCheckBox valueCheckBox;
  protected JLabel     typeLabel;
  protected JLabel     valueLabel;

  /**
   * True while valueCheckBox sits in the panel in place of valueLabel and valueField; setEntry
   * checks it so each widget swap happens only when the mode actually changes.
   */
  protected boolean    checkboxMode;
  protected boolean    deployment;


  public void setEntry(EnvironmentEntry entry)
  {
    setDescribable(entry);
    this.entry = entry;
    // The listener is detached while the combo is set from code, so loading an entry does not fire
    // itemStateChanged, which would call setType and updateValue and rewrite the entry being
    // loaded.
    typeBox.removeItemListener(this);
    typeBox.setSelectedItem(entry.getType());
    typeBox.addItemListener(this);
    try
    {
      // If the value cannot be resolved, the text field is cleared.
      valueField.setText(entry.resolveValue().toString());
    }
    catch (InstantiationException ignored)
    {
      valueField.setText("");
    }

    // Only Boolean entries in deployment mode get the checkbox; every other case puts the text
    // field back if the checkbox was showing.
    if (deployment && entry.getType().equals("java.lang.Boolean"))
    {
      if (!checkboxMode)
      {
        remove(valueLabel);
        remove(valueField);
        add(valueCheckBox);
        checkboxMode = true;
      }

      try
      {
        // Assumes a Boolean-typed entry resolves to a Boolean; if resolution fails, the checkbox
        // keeps its previous state.
        valueCheckBox.setSelected(((Boolean) entry.resolveValue()).booleanValue());
      }
      catch(InstantiationException ignored)
      {
      }
      // Removing before adding leaves exactly one registration, so repeated setEntry calls do not
      // deliver duplicate item events.
      valueCheckBox.removeItemListener(this);
      valueCheckBox.addItemListener(this);
    }
    else
    {
      if (checkboxMode)
      {
        remove(valueCheckBox);
        add(valueLabel);
        add(valueField);
        checkboxMode = false;
      }
    }
  }

  public void focusGained(FocusEvent f)
  {
  }
 
  public void focusLost(FocusEvent f)
  {
    if (f.getSource() == valueField)
    {
      updateValue();
    }
  }
 
  /**
   * Writes the field text to the entry and shows the resolved result. If the new text fails to
   * resolve, the previously resolved text is written back; if that fails too, the field is
   * cleared. Example: Integer entry holding "5", user types "abc": resolveValue throws, the entry
   * is set back to "5", and the field shows "5".
   */
  protected void updateValue()
  {
    String old;
    try
    {
      old = entry.resolveValue().toString();
    }
    catch(InstantiationException ie)
    {
      old = "";
    }

    try
    {
      if (!deployment)
        entry.setValue(valueField.getText());
      else
        entry.setRuntimeValue(valueField.getText());
        
      valueField.setText(entry.resolveValue().toString());
    }
    catch(InstantiationException ie)
    {
      // Restore!
      if (!deployment)
        entry.setValue(old);
      else
        entry.setRuntimeValue(old);

      try
      {
        valueField.setText(entry.resolveValue().toString());
      }
      catch(InstantiationException ie1)
      {
        valueField.setText("");
      }
    }
  }

  public void itemStateChanged(ItemEvent ie)
  {
    if (ie.getSource() == typeBox)
    {
      // After a type change, the current text is re-applied under the new type, so a value that
      // does not fit the new type is rolled back by updateValue.
      entry.setType(typeBox.getSelectedItem().toString());
      updateValue();
    }
    else if (ie.getSource() == valueCheckBox)
    {
      // Checkbox toggles store "true" or "false" directly as the runtime value, without going
      // through updateValue.
      entry.setRuntimeValue(valueCheckBox.isSelected() ? "true" : "false");
    }
  }

  private final void initComponents()
  {
    typeBox = Assembler.createValueTypeCombo();
    valueField = new javax.swing.JTextField();
    valueCheckBox = new javax.swing.JCheckBox("Value");
    typeLabel = new javax.swing.JLabel("Type");
    valueLabel = new javax.swing.JLabel("Value");
  }

  /**
   * In deployment mode the type is fixed, so its label and combo are disabled; the value field
   * commits on focus loss.
   */
  public EnvironmentEntryPanel(boolean deployment)
  {
    super(null, "Name", "Description", deployment, !deployment);
    initComponents();
    ComponentUtils.limitHeight(valueField);

    this.deployment = deployment;
    setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    typeBox.addItemListener(this);
    valueField.addFocusListener(this);

    if (deployment) 
    {
      typeLabel.setEnabled(false);
      typeBox.setEnabled(false);
    }
 
    add(typeLabel);
    add(typeBox);
    add(valueLabel);
    add(valueField);
  }
}
