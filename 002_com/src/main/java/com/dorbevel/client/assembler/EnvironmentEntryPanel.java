/*
 * Form for one EnvironmentEntry that adds a type box and a value editor to DescribablePanel.
 * showEntry loads an entry without writing anything back. A value edit is committed when the field
 * loses focus or the type changes: it goes through _nl outside deployment and _vp at deployment.
 * If the entry then cannot build its value, the previous text is written back. At deployment the
 * type cannot be changed, and a Boolean entry is edited with a checkbox in place of the text
 * field.
 */
package com.dorbevel.client.assembler;

import com.dorbevel._lc;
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

public class EnvironmentEntryPanel extends DescribablePanel
  implements FocusListener, ItemListener
{
  protected EnvironmentEntry entry;

  /**
   * Selects the value setter, _vp when true and _nl when false, and allows the Boolean checkbox.
   */
  protected boolean deployment;

  protected JComboBox   typeBox        = Assembler._fbe();
  protected JTextField  valueField     = new JTextField();
  protected JCheckBox   valueCheckBox  = new JCheckBox("Value");
  protected JLabel      typeLabel      = new JLabel("Type");
  protected JLabel      valueLabel     = new JLabel("Value");

  /**
   * Records which value control is currently in the panel, so showEntry swaps controls only when
   * the mode really changes and never adds one twice.
   */
  protected boolean checkboxMode;

  public EnvironmentEntryPanel(boolean deployment)
  {
    super(null,"Name","Description",deployment,!deployment);

    _lc._cr(valueField);
    this.deployment=deployment;

    setBorder(BorderFactory.createEmptyBorder(6,6,6,6));
    setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));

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

  public void showEntry(EnvironmentEntry ee)
  {
    _gt(ee);
    // The type box listener is detached while the type is selected, so selecting it writes
    // nothing to entry.
    this.entry = ee;

    typeBox.removeItemListener(this);
    typeBox.setSelectedItem(entry._au());
    typeBox.addItemListener(this);
    try
    {
      // A value that cannot be built shows an empty field.
      valueField.setText(entry._vo().toString());
    }
    catch (InstantiationException e)
    {
      valueField.setText("");
    }

    // in deployment mode a Boolean entry is edited with the value checkbox
    // instead of the value text field
    if (deployment && entry._au().equals("java.lang.Boolean"))
    {
      // The swapped controls are appended after everything else, which keeps them last, where the
      // value controls were added in the constructor.
      if (!checkboxMode)
      {
        remove(valueLabel);
        remove(valueField);
        add(valueCheckBox);
        checkboxMode=true;
      }

      // The checkbox listener is detached while its state is synced, so showing an entry does not
      // write it back through _vp.
      valueCheckBox.removeItemListener(this);
      try
      {
        // If the value cannot be built, the checkbox keeps its previous state.
        valueCheckBox.setSelected(((Boolean)entry._vo()).booleanValue());
      }
      catch (InstantiationException e)
      {
      }
      valueCheckBox.addItemListener(this);
    }
    else
    if (checkboxMode)
    {
      remove(valueCheckBox);
      add(valueLabel);
      add(valueField);
      checkboxMode=false;
    }
  }

  /** FocusListener */
  public void focusGained(FocusEvent fe)
  { }

  /** FocusListener */
  public void focusLost(FocusEvent fe)
  {
    if (fe.getSource()==valueField)
      commitValue();
  }

  protected void commitValue()
  {
    // The current value text is saved first, or "" if it cannot be built. If the typed text fails
    // to build for the entry's type, that saved text is written back and shown again, and the
    // field is emptied only when even that fails.
    String oldValue;
    try
    {
      oldValue = entry._vo().toString();
    }
    catch (InstantiationException ie)
    {
      oldValue = "";
    }

    try
    {
      if (!deployment)
        entry._nl(valueField.getText());
      else
        entry._vp(valueField.getText());

      // Shows the value as rebuilt from the entry, not the raw typed text.
      valueField.setText(entry._vo().toString());
    }
    catch (InstantiationException ie)
    {
      if (!deployment)
        entry._nl(oldValue);
      else
        entry._vp(oldValue);

      try
      {
        valueField.setText(entry._vo().toString());
      }
      catch (InstantiationException ie2)
      {
        valueField.setText("");
      }
    }
  }

  /** ItemListener */
  public void itemStateChanged(ItemEvent ie)
  {
    if (ie.getSource()==typeBox)
    {
      // After the type is set, the current field text is committed again, so the value is checked
      // against the new type and rolled back if it no longer fits.
      entry._hd(typeBox.getSelectedItem().toString());
      commitValue();
    }
    else
    if (ie.getSource()==valueCheckBox)
    {
      // The checkbox exists only at deployment, so its state is always written through _vp, as
      // "true" or "false".
      entry._vp(valueCheckBox.isSelected() ? "true":"false");
    }
  }
}
