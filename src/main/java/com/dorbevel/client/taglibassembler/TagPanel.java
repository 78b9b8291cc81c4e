/*
 * Builds an editor panel for a single tag on top of DescribablePanel, adding fields for the class
 * name and the TagExtraInfo class name, an attribute table and a body-content choice. Edits reach
 * the Tag when a text field loses focus or when the combo box selection changes; focus changes
 * from other components go to the superclass handler. The deployment flag is passed on to the
 * attribute table model, which then offers no blank add-row and no editable cells.
 */
package com.dorbevel.client.taglibassembler;

import com.dorbevel.client.taglibassembler.info.Tag;
import com.dorbevel.gui.DescribablePanel;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

public class TagPanel
  extends DescribablePanel
  implements FocusListener, ItemListener
{
  private Tag tag;

  public void focusGained( FocusEvent evt )
  {
  }

  public void focusLost( FocusEvent evt )
  {
    if ( evt.getSource() == classNameTextField )
    {
      // Class name change.
      tag.setClassName( classNameTextField.getText() );
    }
    else if ( evt.getSource() == teiClassNameTextField )
    {
      tag.setTeiClassName( teiClassNameTextField.getText() );
    }
    else
    {
      super.focusLost( evt );
    }
  }

  public void itemStateChanged( ItemEvent evt )
  {
    if ( evt.getSource() == bodyContentComboBox )
    {
      // Selection events arrive both for the item deselected and for the one selected, and each
      // writes the currently selected item, so the tag ends up with the new choice.
      tag.setBodycontent( bodyContentComboBox.getSelectedItem().toString() );
    }
  }

  private final void initTextFields()
  {
    classNameTextField = new JTextField();
    teiClassNameTextField = new JTextField();
  }

  public TagPanel( Tag t, boolean deployment )
  {
    super( t, null, "Name", "Description", deployment, !deployment );
    initTextFields();
    this.tag = t;
    bodyContentComboBox = new JComboBox( new DefaultComboBoxModel( new String[] { "JSP",
                                                                                  "empty",
                                                                                  "tagdependent" } ) );
    // Values are loaded before the listeners are attached, so filling the widgets does not write
    // back to the tag.
    bodyContentComboBox.setSelectedItem( t.getBodycontent() );
    classNameTextField.setText( t.getClassName() );
    teiClassNameTextField.setText( t.getTeiClassName() );
    classNameTextField.addFocusListener( this );
    teiClassNameTextField.addFocusListener( this );
    bodyContentComboBox.addItemListener( this );
    add( new JLabel( "Class name" ) );
    add( classNameTextField );
    add( new JLabel( "TagExtraInfo Class name (optional)" ) );
    add( teiClassNameTextField );
    add( new JLabel( "Attributes" ) );
    add( new JScrollPane( new JTable( new TagAttributeTableModel( t, deployment ) ) ) );
    add( new JLabel( "Body content" ) );
    add( bodyContentComboBox );
  }

  private JTextField classNameTextField;
  private JTextField teiClassNameTextField;
  private JComboBox bodyContentComboBox;
}
