/*
 * Swing form for one relationship role that edits its description and whether it is one or many.
 * Edits go back to the role on focus loss and on combo selection, and readOnly disables both
 * controls.
 */
package com.dorbevel;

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

public class RelationshipEditPanel
  extends JPanel
  implements ItemListener, FocusListener
{
  private EjbRelationshipRole relationship;
  private JTextArea descriptionArea;
  private JComboBox roleTypeCombo;

  public RelationshipEditPanel(EjbRelationshipRole role, boolean readOnly)
  {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    this.relationship = role;

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    add(new JLabel("Description"));
    descriptionArea = new JTextArea(role.getDescription());
    descriptionArea.addFocusListener(this);
    descriptionArea.setPreferredSize(new Dimension(500, 30));
    if(readOnly)
    {
      descriptionArea.setEditable(false);
    }
    add(new JScrollPane(descriptionArea));

    add(new JLabel("Role type"));
    roleTypeCombo = new JComboBox(new String[]{"one", "many"});
    if(readOnly)
    {
      roleTypeCombo.setEnabled(false);
    }
    // The selection is set before the item listener is added, so showing the current value does
    // not call setMany.
    roleTypeCombo.setSelectedItem(role.isMany() ? "many" : "one");
    add(roleTypeCombo);
    roleTypeCombo.addItemListener(this);
  }

  /**
   * A combo change also fires DESELECTED for the old item, so only SELECTED events update the
   * role; choosing many passes true.
   */
  public void itemStateChanged(ItemEvent evt)
  {
    if(evt.getSource() == roleTypeCombo)
      if(evt.getStateChange() ==
          ItemEvent.SELECTED)
      {
        relationship.setMany(roleTypeCombo.getSelectedItem().toString().equals("many"));
      }
  }

  public void focusGained(FocusEvent evt)
  {
  }

  /**
   * Writes only when the text differs from the role's description, so tabbing through without a
   * change does not call the setter.
   */
  public void focusLost(FocusEvent evt)
  {
    if(evt.getSource() == descriptionArea)
      if(!descriptionArea.getText().equals(relationship.getDescription()))
        relationship.setDescription(descriptionArea.getText());
  }
}
