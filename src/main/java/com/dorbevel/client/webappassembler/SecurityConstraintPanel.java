/*
 * Edits one SecurityConstraint in a Swing panel with three parts: a table of its web resources, an
 * authorization checkbox that gates an AuthorizationConstraintPanel, and a userdata section with a
 * transport-guarantee combo box and a description text area. The listener methods write edits
 * straight into the shared constraint object. Checkbox and combo changes arrive through
 * itemStateChanged, and the description is stored when the text area loses focus. The constructor
 * must call initComponents first, because it uses the checkbox and text area that method creates.
 * The readOnly flag disables this panel's own controls and is also passed to the child panel and
 * the table model.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel.server.http.deployment.SecurityConstraint;

import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;

public class SecurityConstraintPanel
    extends JPanel
    implements
    ItemListener,
    FocusListener
{
  /**
   * Stores the checkbox state in the constraint, then enables the authorization sub-panel from
   * hasAuthConstraint() rather than from the box, so the sub-panel follows what the constraint
   * records.
   */
  public void itemStateChanged(ItemEvent p1)
  {
    if (p1.getSource() == authConstraintCheckBox)
    {
      constraint.setAuthConstraint(authConstraintCheckBox.isSelected());
      authPanel.setEnabled(constraint.hasAuthConstraint());
    } else if (p1.getSource() == integrityComboBox)
    {
      // If parseTransportGuarantee throws InstantiationException, the exception is caught and
      // ignored, and the constraint keeps its previous guarantee.
      try
      {
        String s = integrityComboBox.getSelectedItem().toString();
        constraint.parseTransportGuarantee(s);
      } catch (InstantiationException e)
      {
      }
    }
  }

  public void focusGained(FocusEvent p1)
  {
  }

  /**
   * The description is copied into the constraint only when the text area loses focus, not on each
   * keystroke.
   */
  public void focusLost(FocusEvent p1)
  {
    if (p1.getSource() == userdataDescriptionTextArea)
    {
      constraint.setUserdataConstraintDescription(
          userdataDescriptionTextArea.getText());
    }
  }

  /**
   * Builds only the checkbox and the text area; the combo box is created later in the constructor,
   * once the constraint's current guarantee is available.
   */
  private final void initComponents()
  {
    authConstraintCheckBox = new JCheckBox("Authorization constrained");
    userdataDescriptionTextArea = new JTextArea();
  }

  protected SecurityConstraint constraint;
  protected AuthorizationConstraintPanel authPanel;
  protected JCheckBox authConstraintCheckBox;
  protected JComboBox integrityComboBox;
  protected JTextArea userdataDescriptionTextArea;

  public SecurityConstraintPanel(SecurityConstraint constraint,
      boolean readOnly)
  {
    initComponents();

    this.constraint = constraint;

    this.authPanel = new AuthorizationConstraintPanel(constraint, readOnly);
    // The initial selection is set before the item listener is attached, so it does not trigger
    // itemStateChanged or write back to the constraint.
    authConstraintCheckBox.setSelected(constraint.hasAuthConstraint());
    if (!constraint.hasAuthConstraint())
      authPanel.setEnabled(false);

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    add(new JLabel("Web resources"));
    add(
        new JScrollPane(
            new JTable(new ResourceCollectionTableModel(constraint, readOnly))));

    add(authConstraintCheckBox);

    authPanel.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createEmptyBorder(3, 3, 3, 3),
        BorderFactory.createEtchedBorder()));
    add(authPanel);
    authConstraintCheckBox.addItemListener(this);

    JPanel userdataPanel = new JPanel();
    userdataPanel.setLayout(new BoxLayout(userdataPanel, BoxLayout.Y_AXIS));
    userdataPanel.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createEmptyBorder(3, 3, 3, 3),
        BorderFactory.createTitledBorder("Userdata constraint")));

    // Shows the three guarantee names; the current value is chosen by matching the text from
    // transportGuaranteeName against these items.
    integrityComboBox = new JComboBox(new DefaultComboBoxModel(new String[]
          {
          "NONE", "CONFIDENTIAL", "INTEGRAL"}));
    integrityComboBox.setSelectedItem(SecurityConstraint.
        transportGuaranteeName(constraint.getTransportGuarantee()));
    // The listener is attached after the initial selection, so loading the current guarantee does
    // not re-parse it into the constraint.
    integrityComboBox.addItemListener(this);

    userdataDescriptionTextArea.setText(constraint.
        getUserdataConstraintDescription());
    userdataDescriptionTextArea.setPreferredSize(new Dimension(10000, 100));
    userdataDescriptionTextArea.addFocusListener(this);

    userdataPanel.add(new JLabel("Description/Reason"));
    userdataPanel.add(new JScrollPane(userdataDescriptionTextArea));
    userdataPanel.add(integrityComboBox);

    add(userdataPanel);

    // Only this panel's own controls are locked here; the authorization panel and the resource
    // table received readOnly in their constructors.
    if (readOnly)
    {
      authConstraintCheckBox.setEnabled(false);
      integrityComboBox.setEnabled(false);
      userdataDescriptionTextArea.setEditable(false);
    }
  }
}
