/*
 * Builds a vertical panel for one relationship: an editable description at the top, then a titled
 * panel for its first role above one for its second. Description edits go back to the relationship
 * when the text area loses focus. The deployment flag both locks the description and is passed on
 * to each role panel.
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
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows a relationship's description and its role panels.
 */
public class RelationPanel extends JPanel implements ItemListener, FocusListener {
    private EJBRelationship relation;
    private JTextArea descriptionArea;
    private JComboBox transactionTypeBox;

    public void focusGained(FocusEvent event) {
    }

    public void focusLost(FocusEvent event) {
        // String.equals never matches null, so when the relationship has no description the first
        // focus loss stores the area's text even if it was not edited.
        if (event.getSource()==descriptionArea) {
            // Writes only when the text differs, so a plain focus change does not touch the
            // relationship.
            if (!descriptionArea.getText().equals(relation.getDescription())) {
                relation.setDescription(descriptionArea.getText());
            }
        }
    }

    public void itemStateChanged(ItemEvent e) {
    }

    public RelationPanel(EJBRelationship relation, boolean deployment) {
        super();
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.relation = relation;

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(new JLabel("Relationship Description"));
        descriptionArea = new JTextArea(relation.getDescription());
        descriptionArea.addFocusListener(this);
        descriptionArea.setPreferredSize(new Dimension(500, 30));
        // In deployment mode the description is read-only. The flag is also passed to the role
        // panels.
        if (deployment) {
            descriptionArea.setEditable(false);
        }
        add(new JScrollPane(descriptionArea));

        EJBRelationshipRolePanel rolePanel;
        JPanel panel;

        rolePanel = new EJBRelationshipRolePanel(relation.getFirstRole(), deployment);
        rolePanel.setBorder(BorderFactory.createTitledBorder("First Role"));
        // The first role panel is kept in panel so that rolePanel can be reused for the second.
        // Both are added afterwards, with the first role on top.
        panel = rolePanel;
        rolePanel = new EJBRelationshipRolePanel(relation.getSecondRole(), deployment);
        rolePanel.setBorder(BorderFactory.createTitledBorder("Second Role"));
        add(panel);
        add(rolePanel);
    }
}
