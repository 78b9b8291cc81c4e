/*
 * Swing editor panel for one security constraint, laid out top to bottom. It shows a table of web
 * resources, an authorization check box with a role table beneath it, and a titled box holding the
 * description area and the transport-guarantee combo. The widgets are filled from the constraint
 * at construction. They write back through listener callbacks: check-box and combo changes on item
 * events, and the description when its text area loses focus. In read-only mode the check box and
 * combo are disabled and the description cannot be edited. The role table and resource table
 * receive the flag through their own constructors.
 */
package com.dorbevel;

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

public class ConstraintPanel
    extends JPanel
    implements ItemListener, FocusListener
{
    protected SecurityConstraint constraint;
    protected RoleTablePanel resourcesPanel;
    protected JCheckBox authCheckBox = new JCheckBox(
            "Authorization constrained");
    protected JComboBox transportCombo;
    protected JTextArea descriptionArea = new JTextArea();

    public ConstraintPanel(SecurityConstraint constraint, boolean readOnly)
    {
        this.constraint = constraint;
        resourcesPanel = new RoleTablePanel(constraint, readOnly);
        // The role table starts disabled when the constraint has no authorization constraint,
        // matching the unchecked box.
        authCheckBox.setSelected(constraint.hasAuthConstraint());
        if (!constraint.hasAuthConstraint())
        {
            resourcesPanel.setEnabled(false);
        }

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(new JLabel("Web resources"));
        add(
            new JScrollPane(
                new JTable(new ResourceTableModel(constraint, readOnly))));
        add(authCheckBox);
        resourcesPanel.setBorder(
            BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(3, 3, 3, 3),
                BorderFactory.createEtchedBorder()));
        add(resourcesPanel);
        // The item listener is attached only after the box has its initial state, so the
        // setSelected call above does not write back to the constraint.
        authCheckBox.addItemListener(this);

        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(
            BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(3, 3, 3, 3),
                BorderFactory.createTitledBorder("Userdata constraint")));

        transportCombo =
            new JComboBox(
                new DefaultComboBoxModel(
                    new String[]
                    {
                        "NONE", "CONFIDENTIAL", "INTEGRAL"
                    }));
        // The combo is preselected with the name of the stored transport guarantee; its listener
        // is added afterwards, so this selection does not reach itemStateChanged.
        transportCombo.setSelectedItem(
            SecurityConstraint
                .transportGuaranteeName(constraint.getTransportGuarantee()));
        transportCombo.addItemListener(this);

        descriptionArea.setText(
            constraint.getDescription2());
        // The large preferred width lets the area grow as wide as the box layout allows, with a
        // 100-pixel preferred height.
        descriptionArea.setPreferredSize(new Dimension(10000, 100));
        descriptionArea.addFocusListener(this);

        p.add(new JLabel("Description/Reason"));
        p.add(new JScrollPane(descriptionArea));
        p.add(transportCombo);

        add(p);

        if (readOnly)
        {
            authCheckBox.setEnabled(false);
            transportCombo.setEnabled(false);
            descriptionArea.setEditable(false);
        }
    }

    /**
     * Update the constraint to match the state of the GUI.
     */
    public void itemStateChanged(ItemEvent e)
    {
        if (e.getSource() == authCheckBox)
        {
            constraint.setAuthConstraint(authCheckBox.isSelected());
            // The role table's enabled state is read back from the constraint after the setter, so
            // it follows what the constraint actually holds.
            resourcesPanel.setEnabled(constraint.hasAuthConstraint());

        } else if (e.getSource() == transportCombo)
        {
            try
            {
                // The selected name, such as CONFIDENTIAL, is passed to the constraint as is; an
                // InstantiationException from the setter is caught and nothing further happens.
                String key = transportCombo.getSelectedItem().toString();
                constraint.setTransportGuarantee(key);
            } catch (InstantiationException ie)
            {
            }

        }

    }

    public void focusLost(FocusEvent e)
    {
        // The description is copied to the constraint only when the area loses focus, so typing
        // alone does not change the model.
        if (e.getSource() == descriptionArea)
            constraint.setDescription2(descriptionArea.getText());
    }

    public void focusGained(FocusEvent e)
    {
    }
}
