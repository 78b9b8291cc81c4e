/*
 * Asks the user for a tag name and then a tag class name in two input dialogs, and adds a new Tag
 * with both values to the archive given at construction. Cancelling either dialog ends the action
 * with nothing added.
 */
package com.dorbevel.client.taglibassembler;

import com.dorbevel.client.taglibassembler.info.Tag;
import com.dorbevel.client.taglibassembler.info.TagLibraryArchive;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class AddTagAction
  extends AbstractAction
{
  private TagLibraryArchive archive;

  public void actionPerformed( ActionEvent evt )
  {
    // The event source serves as the dialog parent only when it is a Swing component; otherwise
    // null is passed.
    String tagName = JOptionPane.showInputDialog(
      evt.getSource() instanceof JComponent ? (JComponent) evt.getSource() : null,
      "Enter the name of the new tag",
      "Enter the name of the new tag",
      JOptionPane.INFORMATION_MESSAGE
    );

    if ( tagName == null )
      return;

    String className = JOptionPane.showInputDialog(
      evt.getSource() instanceof JComponent ? (JComponent) evt.getSource() : null,
      "Enter the class of the new tag",
      "Enter the class of the new tag",
      JOptionPane.INFORMATION_MESSAGE
    );

    if ( className == null )
      return;

    Tag t = new Tag();
    t.setName( tagName );
    t.setClassName( className );
    archive.addTag( t );
  }

  public AddTagAction( TagLibraryArchive archive )
  {
    this.archive = archive;
  }
}
