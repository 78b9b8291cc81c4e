package com.dorbevel.client.ejbassembler;

import com.dorbevel.server.ejb.deployment.EJBRelationshipRole;

import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Edits the description and the one/many type of a relationship role.
 */
public class EJBRelationshipRolePanel extends JPanel implements java.awt.event.ItemListener, FocusListener {
  private EJBRelationshipRole role;

  private JTextArea descriptionArea;
  private JComboBox relationshipTypeBox;

  /**
   * Invoked when a component gains the keyboard focus.
   */
  public void focusGained(FocusEvent e) {
  }

  /**
   * Invoked when a component loses the keyboard focus.
   */
  public void focusLost(FocusEvent e) {
    // The role is written only when the text differs, so leaving the area without editing does not
    // call setDescription.
    if (e.getSource() == descriptionArea)
      if (!descriptionArea.getText().equals(role.getDescription()))
        role.setDescription(descriptionArea.getText());
  }

  /**
   * Invoked when an item has been selected or deselected. The code written for this method
   * performs the operations that need to occur when an item is selected (or deselected).
   */
  public void itemStateChanged(java.awt.event.ItemEvent e) {
    // Only SELECTED events count. The matching deselect of the previous item is ignored, so one
    // change calls setMany once.
    if (e.getSource() == relationshipTypeBox && e.getStateChange() == e.SELECTED) {
      role.setMany(relationshipTypeBox.getSelectedItem().toString().equals("many"));
    }
  }

  public EJBRelationshipRolePanel(EJBRelationshipRole role, boolean readOnly) {
    this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    this.role = role;

    this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    this.add(new JLabel("Description"));
    descriptionArea = new JTextArea(role.getDescription());
    descriptionArea.addFocusListener(this);
    // Fixed preferred size of 500 x 30 for the description area.
    descriptionArea.setPreferredSize(new Dimension(500, 30));
    if (readOnly) {
      descriptionArea.setEditable(false);
    }
    this.add(new JScrollPane(descriptionArea));

    this.add(new JLabel("Role type"));

    relationshipTypeBox = new JComboBox(new String[] { "one", "many" });
    if (readOnly)
      relationshipTypeBox.setEnabled(false);
    // The selection is set before the listener is added, so the initial value is not written back
    // to the role.
    relationshipTypeBox.setSelectedItem(role.isMany() ? "many" : "one");
    this.add(relationshipTypeBox);
    relationshipTypeBox.addItemListener(this);
  }
}
