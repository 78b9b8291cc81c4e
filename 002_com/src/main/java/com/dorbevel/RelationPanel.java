/*
 * Editor panel for an EjbRelation: a description area, then one RelationshipEditPanel for each of
 * the relation's two roles, titled First Role and Second Role. The description is written back
 * only when the area loses focus and its text differs from the relation's current description.
 * readOnly locks the area and is also passed to both role panels.
 */
package com.dorbevel;

import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class RelationPanel extends JPanel implements ItemListener, FocusListener {
  private EjbRelation relation;
  private JTextArea descriptionArea;

  public RelationPanel(EjbRelation x, boolean readOnly) {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    this.relation = x;
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    add(new JLabel("Relationship Description"));
    descriptionArea = new JTextArea(x.getDescription());
    descriptionArea.addFocusListener(this);
    // A fixed preferred height of 30 keeps the description short above the two role panels.
    descriptionArea.setPreferredSize(new Dimension(500,30));
    if (readOnly)
      descriptionArea.setEditable(false);

    add(new JScrollPane(descriptionArea));

    JComponent x1 = new RelationshipEditPanel(relation.getFirstRole(), readOnly);
    x1.setBorder(BorderFactory.createTitledBorder("First Role"));
    JComponent x2 = new RelationshipEditPanel(relation.getSecondRole(), readOnly);
    x2.setBorder(BorderFactory.createTitledBorder("Second Role"));
    add(x1);
    add(x2);
  }

  public void itemStateChanged(ItemEvent event) {
  }

  public void focusLost(FocusEvent e) {
    if (e.getSource() == descriptionArea) {
      // Comparing first avoids a set call when nothing changed. A null description never equals
      // the area's text, so it is replaced.
      if (!descriptionArea.getText().equals(relation.getDescription()))
        relation.setDescription(descriptionArea.getText());
    }
  }

  public void focusGained(FocusEvent e) {
  }
}
