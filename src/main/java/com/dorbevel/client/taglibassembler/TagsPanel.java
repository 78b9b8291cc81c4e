/*
 * A Swing panel that shows a tag library archive's tags in a scrollable table, with a row of Add
 * and Remove buttons below it. Add is handled by an AddTagAction bound to the same archive. Remove
 * is handled by this panel's actionPerformed, which deletes the selected tag from the archive. In
 * deployment mode both buttons are disabled, so the list cannot be edited from this panel.
 */
package com.dorbevel.client.taglibassembler;

import com.dorbevel.ComponentUtils;
import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.client.taglibassembler.info.TagLibraryArchive;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class TagsPanel extends JPanel implements ActionListener
{
    private boolean deployment;
    private TagLibraryArchive archive;

    private JButton addButton;
    private JButton removeButton;
    private JTable tagsTable;

    public void actionPerformed(ActionEvent event)
    {
        if (event.getSource() == this.removeButton)
        {
            // With no selection getSelectedRow returns -1, so the lower bound skips the removal.
            // The upper bound compares against the archive's own tag list, because the table row
            // index is passed straight to removeTag as a list index.
            if (tagsTable.getSelectedRow() >= 0 && tagsTable.getSelectedRow() < this.archive.getTags().size())
                this.archive.removeTag(tagsTable.getSelectedRow());
        }
    }

    public TagsPanel(TagLibraryArchive archive, boolean deployment)
    {
        super();
        this.deployment = deployment;
        this.archive = archive;

        JPanel buttonsPanel = new JPanel();

        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.X_AXIS));

        addButton = ComponentUtils.createButton("Add", AssemblerPanel.iconRenderer.getPropertyIcon("new"));
        removeButton = ComponentUtils.createButton("Remove", AssemblerPanel.iconRenderer.getPropertyIcon("remove"));
        addButton.addActionListener(new AddTagAction(archive));

        buttonsPanel.add(addButton);
        buttonsPanel.add(removeButton);

        tagsTable = new JTable(new TagTableModel(archive, deployment));
        JScrollPane js = new JScrollPane(tagsTable);

        this.add(js);
        this.add(buttonsPanel);
        buttonsPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

        removeButton.addActionListener(this);
        // The deployment flag is also given to TagTableModel, and here it turns off both edit
        // buttons.
        addButton.setEnabled(!deployment);
        removeButton.setEnabled(!deployment);
    }
}
