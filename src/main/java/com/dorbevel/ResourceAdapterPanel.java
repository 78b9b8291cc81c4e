/*
 * Edits a resource adapter's connection and connection-factory interfaces and implementation
 * classes, its managed connection factory class, its transaction support and its configuration
 * properties. Each text field is loaded from the adapter and written back through its own setter
 * when focus leaves it. The transaction combo writes back whenever its selection changes. In
 * read-only mode the fields become uneditable, the combo is disabled and the property table model
 * receives the flag. Any focus events not handled here are passed to DescribablePanel.
 */
package com.dorbevel;

import com.dorbevel.client.assembler.Assembler;
import com.dorbevel.gui.DescribablePanel;
import com.dorbevel.server.connector.deployment.ResourceAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class ResourceAdapterPanel extends DescribablePanel implements FocusListener, ItemListener
{
  protected ResourceAdapter resourceAdapter;

  protected boolean readOnly;

  protected javax.swing.JTextField connectionImplField;
  protected javax.swing.JTextField connectionField;

  protected javax.swing.JTextField factoryImplField;
  protected javax.swing.JTextField factoryField;

  protected javax.swing.JTextField managedFactoryField;

  protected javax.swing.JComboBox  transactionCombo;

  public ResourceAdapterPanel (ResourceAdapter r, boolean readOnly)
  {
    super (r, "Display Name", "Name", "Description", readOnly, ! readOnly);
    this.readOnly = readOnly;
    resourceAdapter = r;

    connectionImplField = new javax.swing.JTextField ();
    connectionField     = new javax.swing.JTextField ();

    factoryImplField    = new javax.swing.JTextField ();
    factoryField        = new javax.swing.JTextField ();

    managedFactoryField = new javax.swing.JTextField ();

    connectionImplField.setText (r.getConnectionImplementationClass ());
    connectionField.setText (r.getConnectionInterface ());

    factoryImplField.setText (r.getConnectionFactoryImplementationClass ());
    factoryField.setText (r.getConnectionFactoryInterface ());

    managedFactoryField.setText (r.getManagedConnectionFactoryClass ());

    connectionImplField.addFocusListener (this);
    connectionField.addFocusListener (this);
    factoryImplField.addFocusListener (this);
    factoryField.addFocusListener (this);
    managedFactoryField.addFocusListener (this);
    // Focus listeners are attached even in read-only mode. Since the text cannot change there,
    // focusLost only writes back the loaded values.
    connectionImplField.setEditable (! readOnly);
    connectionField.setEditable (! readOnly);
    factoryImplField.setEditable (! readOnly);
    factoryField.setEditable (! readOnly);
    managedFactoryField.setEditable (! readOnly);

    add (new javax.swing.JLabel ("Connection interface"));
    add (connectionField);
    add (new javax.swing.JLabel ("Connection implementation class"));
    add (connectionImplField);

    add (new javax.swing.JLabel ("ConnectionFactory interface"));
    add (factoryField);
    add (new javax.swing.JLabel ("ConnectionFactory implementation class"));
    add (factoryImplField);
    add (new javax.swing.JLabel ("ManagedConnectionFactory class"));
    add (managedFactoryField);

    // The combo entries are exactly the three transaction-support names, and the current value is
    // selected by converting the adapter's setting with transactionSupportToString.
    transactionCombo = new javax.swing.JComboBox
      (new String[]{"XATransaction", "LocalTransaction", "NoTransaction"});

    transactionCombo.setSelectedItem (ResourceAdapter.transactionSupportToString (
      r.getTransactionSupport ()));

    // The listener is added after the initial selection, so loading the current value does not
    // write it back to the adapter.
    transactionCombo.addItemListener (this);
    transactionCombo.setEnabled (! readOnly);

    add (new javax.swing.JLabel ("Transaction type"));
    add (transactionCombo);

    add (new javax.swing.JLabel ("Configuration Properties"));

    PropertyTableModel2 tmodel = new PropertyTableModel2 (r, readOnly);

    javax.swing.JTable table = new javax.swing.JTable (tmodel);

    // The second column of the configuration-properties table gets the value editor from
    // Assembler.createValueTypeEditor.
    table.getColumnModel ().getColumn (1).setCellEditor
      (Assembler.createValueTypeEditor ());


    add (new javax.swing.JScrollPane (table));
  }

  public void itemStateChanged (ItemEvent e)
  {
    // A change of selection delivers events for both the deselected and the selected entry. Both
    // read getSelectedItem, which already holds the new choice, so the same name is parsed each
    // time.
    if (e.getSource () == transactionCombo)
    {
      try
      {
        resourceAdapter.parseTransactionSupport (transactionCombo.getSelectedItem ().toString ());
      }
      catch (InstantiationException ex)
      {
        // The combo offers only the names the adapter accepts.
      }
    }
  }

  public void focusLost (FocusEvent e)
  {
    Object o = e.getSource ();

    // Each field maps to one setter and its text is copied unconditionally. Focus from any other
    // component goes to DescribablePanel.
    if (o == connectionImplField)
      resourceAdapter.setConnectionImplementationClass (connectionImplField.getText ());
    else if (o == connectionField)
      resourceAdapter.setConnectionInterface (connectionField.getText ());
    else if (o == factoryImplField)
      resourceAdapter.setConnectionFactoryImplementationClass (factoryImplField.getText ());
    else if (o == factoryField)
      resourceAdapter.setConnectionFactoryInterface (factoryField.getText ());
    else if (o == managedFactoryField)
      resourceAdapter.setManagedConnectionFactoryClass (managedFactoryField.getText ());
    else super.focusLost (e);
  }
}
