/*
 * Shows one EJB relationship as a description area above two titled EJBRelationshipRolePanel
 * sections, one for the first role and one for the second. The deployment flag makes the
 * description read-only and is passed on to both role panels. The description is written to the
 * relationship only when focus leaves the area and its text differs from the stored one.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.server.ejb.deployment.EJBRelationship;

import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class RelationPanel extends JPanel implements ItemListener, FocusListener
{
  private EJBRelationship relation;

  private JTextArea descriptionArea;

  private JComboBox transactionTypeBox;

  public RelationPanel(EJBRelationship relation, boolean deployment)
  {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    this.relation = relation;

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    add(new JLabel("Relationship Description"));

    descriptionArea = new JTextArea(relation.getDescription());
    descriptionArea.addFocusListener(this);
    // The short preferred height keeps the description area small, leaving space for the two role
    // panels.
    descriptionArea.setPreferredSize(new Dimension(500, 30));

    if (deployment)
      descriptionArea.setEditable(false);

    add(new JScrollPane(descriptionArea));

    JComponent c1 = new EJBRelationshipRolePanel(relation.getFirstRole(), deployment);
    c1.setBorder(BorderFactory.createTitledBorder("First Role"));

    JComponent c2 = new EJBRelationshipRolePanel(relation.getSecondRole(), deployment);
    c2.setBorder(BorderFactory.createTitledBorder("Second Role"));

    add(c1);
    add(c2);
  }

  public void focusGained(FocusEvent event)
  {
  }


  public void focusLost(FocusEvent event)
  {
    // A null stored description never equals the area's text, so leaving an empty area in that
    // case stores an empty string.
    if (event.getSource() == descriptionArea && !descriptionArea.getText().equals(relation.getDescription()))
      relation.setDescription(descriptionArea.getText());
  }

  public void itemStateChanged(ItemEvent event)
  {
  }
}
