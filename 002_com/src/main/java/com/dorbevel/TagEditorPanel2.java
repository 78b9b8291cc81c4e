/*
 * Panel that lists a tag library's tags in a TagTableModel table, with Add and Remove buttons
 * below. Add is handled by an AddTagAction bound to the library. Remove is handled by this panel,
 * which deletes the selected row's tag from the library. In read-only mode both buttons are
 * disabled and the table model refuses edits.
 */
package com.dorbevel;

import com.dorbevel.client.taglibassembler.AddTagAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class TagEditorPanel2 extends JPanel implements ActionListener {

	private JButton addButton, removeButton;
	private boolean readOnly;
	private TagLibrary tagLibrary;
	private JTable tagTable;

	public TagEditorPanel2(TagLibrary tagLib, boolean readOnly) {
		this.readOnly = readOnly;
		this.tagLibrary = tagLib;

		JPanel buttonBox = new JPanel();
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		buttonBox.setLayout(new BoxLayout(buttonBox, BoxLayout.X_AXIS));

		addButton = UiUtil.createButton("Add", DetailTreePanel.iconSet.getIcon("new"));
		removeButton = UiUtil.createButton("Remove", DetailTreePanel.iconSet.getIcon("remove"));
		addButton.addActionListener(new AddTagAction(tagLib));
		buttonBox.add(addButton);
		buttonBox.add(removeButton);

		tagTable = new JTable(new TagTableModel(tagLib, readOnly));
		add(new JScrollPane(tagTable));
		add(buttonBox);
		buttonBox.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

		removeButton.addActionListener(this);
		addButton.setEnabled(!readOnly);
		removeButton.setEnabled(!readOnly);
	}

	public void actionPerformed(ActionEvent e) {
		// A tag is removed only for a selected row inside the library's tag list; with no
		// selection getSelectedRow returns -1, and a blank trailing row beyond the list is ignored
		// as well.
		if (e.getSource() == removeButton)
			if (tagTable.getSelectedRow() >= 0 && tagTable.getSelectedRow() < tagLibrary.getTags().size())
				tagLibrary.removeTag(tagTable.getSelectedRow());
	}
}
