/*
 * Edits one security role reference in a Swing form with a name field, a description area and a
 * combo box of mapped roles. bindRole points the panel at a reference and its role holder and
 * copies the values into the widgets. From then on the panel listens to its own widgets and writes
 * edits straight back into the bound reference: the name and description when their widget loses
 * focus, and the link as soon as an entry is selected.
 */
package com.dorbevel.client.assembler;

import com.dorbevel.SecurityRoleHolder;
import com.dorbevel.server.deployment.SecurityRoleReference;

import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class SecurityRoleReferencePanel extends JPanel
    implements FocusListener, ItemListener
{
  protected JTextField nameField;
  protected JTextArea descriptionArea;
  protected JComboBox linkBox;
  protected JLabel nameLabel, linkLabel, descriptionLabel;

  protected SecurityRoleReference role;
  protected SecurityRoleHolder roleContainer;

  public void bindRole(SecurityRoleHolder container,
                       SecurityRoleReference reference)
  {
    // Assigned before setSelectedItem, because selecting an item fires itemStateChanged, which
    // writes the link into whatever role is bound at that moment.
    this.role = reference;

    // Only rebuild the role list when the container changes
    if (this.roleContainer != container)
      linkBox.setModel(new SecurityRolesComboBoxModel(container, false));

    nameField.setText(role.getName());
    descriptionArea.setText(role.getDescription());
    linkBox.setSelectedItem(role.getLink());
    // Recorded last so that the check above compares the new holder with the one from the previous
    // call.
    roleContainer = container;
  }

  public void focusGained(FocusEvent e)
  {

  }


  public void focusLost(FocusEvent e)
  {
    Object source = e.getSource();

    if (source == nameField)
    {
      role.setName(nameField.getText());
    }
    else if (source == descriptionArea)
    {
      role.setDescription(descriptionArea.getText());
    }
  }

  public void itemStateChanged(ItemEvent e)
  {
    // Only SELECTED events are handled, so the DESELECTED event that comes with switching entries
    // does not write the link a second time.
    if (e.getSource() == linkBox && e.getStateChange() == ItemEvent.SELECTED)
    {
      role.setLink(linkBox.getSelectedItem().toString());
    }
  }

  private final void initComponents()
  {
    nameField = new JTextField();
    descriptionArea = new JTextArea(50, 50);

    nameLabel = new JLabel("Role name");
    linkLabel = new JLabel("Mapped role");
    descriptionLabel = new JLabel("Description");
  }

  public SecurityRoleReferencePanel(boolean readOnly)
  {
    initComponents();

    setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

    setLayout(new javax.swing.BoxLayout(this, BoxLayout.Y_AXIS));

    // BoxLayout stretches components toward their maximum size, so the height is capped at the
    // preferred height to keep the single-line field from growing vertically while it may still
    // widen.
    nameField.setMaximumSize(new Dimension(nameField.getMaximumSize().width,
        nameField.getPreferredSize().height));
    if (role != null)
    {
      nameField.setText(role.getName());
      descriptionArea.setText(role.getDescription());
    }

    linkBox = new JComboBox();
    linkBox.addItemListener(this);

    nameField.addFocusListener(this);
    descriptionArea.addFocusListener(this);

    if (readOnly)
    {
      nameLabel.setEnabled(false);
      nameField.setEnabled(false);
      linkLabel.setEnabled(false);
      linkBox.setEnabled(false);
      descriptionLabel.setEnabled(false);
      descriptionArea.setEnabled(false);
    }

    descriptionArea.setPreferredSize(new Dimension(10000, 10000));

    add(nameLabel);
    add(nameField);
    add(descriptionLabel);
    add(new JScrollPane(descriptionArea));
    add(linkLabel);
    add(linkBox);
  }
}
