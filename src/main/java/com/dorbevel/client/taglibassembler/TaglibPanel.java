/*
 * Builds the editor panel for a whole tag library on top of DescribablePanel, adding a default
 * prefix, a library version, a required JSP version that offers only "1.1", and a titled TagsPanel
 * for the tags. Text fields write to the archive when they lose focus, and the version combo
 * writes when its selection changes; focus changes from other components go to the superclass
 * handler.
 */
package com.dorbevel.client.taglibassembler;

import com.dorbevel.client.taglibassembler.info.TagLibraryArchive;
import com.dorbevel.gui.DescribablePanel;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class TaglibPanel
  extends DescribablePanel
  implements FocusListener, ItemListener
{
  private TagLibraryArchive archive;

  public TaglibPanel( TagLibraryArchive archive, boolean deployment )
  {
    super( archive, null, "Short Name", "Description", deployment, !deployment );
    // The text fields must exist before they are filled and given listeners below.
    initComponents();
    jspVersionComboBox = new JComboBox( new DefaultComboBoxModel( new String[] { "1.1" } ) );
    this.archive = archive;
    jspVersionComboBox.addItemListener( this );
    defaultPrefixTextField.setText( archive.getPrefix() );
    defaultPrefixTextField.addFocusListener( this );
    // The item listener is already attached, so a selection change caused here is written straight
    // back to the archive as its required version.
    jspVersionComboBox.setSelectedItem( archive.getRequiredVersion() );
    libraryVersionTextField.setText( archive.getLibraryVersion() );
    libraryVersionTextField.addFocusListener( this );
    add( new JLabel( "Default prefix" ) );
    add( defaultPrefixTextField );
    add( new JLabel( "Library version" ) );
    add( libraryVersionTextField );
    add( new JLabel( "Required JSP version" ) );
    add( jspVersionComboBox );
    // The deployment flag is passed on to the tags panel.
    TagsPanel tagsPanel = new TagsPanel( archive, deployment );
    tagsPanel.setBorder( BorderFactory.createTitledBorder( "Tags" ) );
    add( tagsPanel );
  }

  public void focusGained( FocusEvent evt )
  {
  }

  public void focusLost( FocusEvent evt )
  {
    if ( evt.getSource() == libraryVersionTextField )
    {
      archive.setLibraryVersion( libraryVersionTextField.getText() );
    }
    else if ( evt.getSource() == defaultPrefixTextField )
    {
      archive.setPrefix( defaultPrefixTextField.getText() );
    }
    else
    {
      super.focusLost( evt );
    }
  }

  public void itemStateChanged( ItemEvent evt )
  {
    if ( evt.getSource() == jspVersionComboBox )
    {
      archive.setRequiredVersion( (String) jspVersionComboBox.getSelectedItem() );
    }
  }

  private final void initComponents()
  {
    defaultPrefixTextField = new JTextField();
    libraryVersionTextField = new JTextField();
  }

  private JTextField defaultPrefixTextField;
  private JTextField libraryVersionTextField;
  private JComboBox jspVersionComboBox;
}
