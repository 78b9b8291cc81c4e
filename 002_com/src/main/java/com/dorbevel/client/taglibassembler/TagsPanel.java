/*
 * Shows the archive's tags in a table backed by TagTableModel, with Add and Remove buttons below
 * it. Add is handled by an AddTagAction for the archive and Remove by this panel's
 * actionPerformed. Both buttons are disabled in deployment mode.
 */
package com.dorbevel.client.taglibassembler;

import com.dorbevel._lc;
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

public class TagsPanel extends JPanel implements ActionListener {
    
    private JButton addButton, removeButton;
    private boolean deployment;
    private TagLibraryArchive archive;
    private JTable tagsTable;

  public TagsPanel( TagLibraryArchive archive, boolean deployment ) {
      this.deployment = deployment;
      this.archive = archive;
      JPanel buttonPanel = new JPanel();
      
      setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );
      buttonPanel.setLayout( new BoxLayout( buttonPanel, BoxLayout.X_AXIS ) );
      
      addButton = _lc._cf(
          "Add",
          AssemblerPanel._au._ce(
              "new"));
      removeButton = _lc._cf(
          "Remove",
          AssemblerPanel._au._ce(
              "remove"));
      addButton.addActionListener( new AddTagAction( archive ) );
      buttonPanel.add( addButton );
      buttonPanel.add( removeButton );
      
      // The model adds a blank editable row outside deployment, so the table can hold one row more
      // than the archive has tags.
      tagsTable = new JTable( new TagTableModel( archive, deployment ) );
      add( new JScrollPane( tagsTable ) );
      add( buttonPanel );
      buttonPanel.setBorder( BorderFactory.createEmptyBorder( 3, 3, 3, 3 ) );

      removeButton.addActionListener( this );
      addButton.setEnabled( !deployment );
      removeButton.setEnabled( !deployment );
  } //TagsPanel

  @Override
  public void actionPerformed( ActionEvent ev ) {
      // The selected row must be an existing tag, so the blank row the model adds outside
      // deployment is ignored. Example: with three tags, rows 0 to 2 remove a tag and row 3 does
      // nothing; no selection gives -1 and is ignored as well.
      if ((ev.getSource() == removeButton) && (tagsTable.getSelectedRow() >= 0) && (tagsTable.getSelectedRow() < archive._ik().size()) ) archive._il( tagsTable.getSelectedRow() );
  } //actionPerformed
  
}
