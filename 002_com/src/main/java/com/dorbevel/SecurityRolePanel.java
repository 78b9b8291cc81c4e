/*
 * Editor for one SecurityRole on ItemEditorPanel with role name and description fields. When
 * constructed read-only it also shows an "Implies all" checkbox whose changes go straight to the
 * loaded role, so setRole must run first.
 */
package com.dorbevel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;

public class SecurityRolePanel extends ItemEditorPanel implements ItemListener {
	protected SecurityRole role;

	private JCheckBox impliesAllCheckBox = new JCheckBox("Implies all");

	public SecurityRolePanel(boolean readOnly) {
		super(null, "Role name", "Description", readOnly, !readOnly);
		setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

		if (readOnly) {
			impliesAllCheckBox.addItemListener(this);
			add(impliesAllCheckBox);
		}
	}

	public void itemStateChanged(ItemEvent e) {
		if (e.getSource() == impliesAllCheckBox)
			role.setImpliesAll(impliesAllCheckBox.isSelected());
	}

	public void setRole(SecurityRole role) {
		setModel(role);
		this.role = role;

		// Synced only in the mode where the checkbox was added; the listener is attached, so this
		// may write the same value back to the role.
		if (readOnly)
			impliesAllCheckBox.setSelected(role.isImpliesAll());
	}
}
