/*
 * Builds the library-level form of a tag library: default prefix, library version, required JSP
 * version and an embedded TagsPanel listing the tags, under the fields the DescribablePanel
 * superclass adds. The text fields write to the archive when they lose focus, and the combo box
 * writes on item events, so changes need no separate save step.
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
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class TaglibPanel
  extends DescribablePanel
    implements FocusListener, ItemListener
{
    private TagLibraryArchive archive;
    
    private JTextField defaultPrefixTextField = new JTextField();
    private JTextField libraryVersionTextField = new JTextField();
    /**
     * Offers only "1.1"; since the combo box is not editable, a stored value outside this list
     * does not change the shown selection.
     */
    private JComboBox jspVersionComboBox = new JComboBox( new DefaultComboBoxModel( new String[] { "1.1" } ) );

    public TaglibPanel( TagLibraryArchive archive, boolean deployment )
    {
        super( archive, null, "Short Name", "Description", deployment, !deployment );
        
        jspVersionComboBox.addItemListener( this );
        defaultPrefixTextField.setText( archive._io() );
        defaultPrefixTextField.addFocusListener( this );
        jspVersionComboBox.setSelectedItem( archive._ip() );
        this.archive = archive;
        libraryVersionTextField.setText( archive._iq() );
        libraryVersionTextField.addFocusListener( this );

        add( new JLabel( "Default prefix" ) );
        add( defaultPrefixTextField );

        add( new JLabel( "Library version" ) );
        add( libraryVersionTextField );
    
        add( new JLabel( "Required JSP version" ) );
        add( jspVersionComboBox );
    
        // The tags panel gets the same deployment flag, so its table and buttons are read-only in
        // the same cases.
        JComponent tagsPanel = new TagsPanel( archive, deployment );
        tagsPanel.setBorder( BorderFactory.createTitledBorder( "Tags" ) );
        add( tagsPanel );
    }
  
    public void focusGained( FocusEvent ev )
    {
    }
    
    /**
     * Focus events from other components go on to the superclass handler.
     */
    public void focusLost( FocusEvent ev )
    {
        if (ev.getSource() == libraryVersionTextField)
            archive._ir(libraryVersionTextField.getText());
        else if (ev.getSource() == defaultPrefixTextField)
            archive._is(defaultPrefixTextField.getText());
        else super.focusLost(ev);
    }

    /**
     * Runs for both the deselection and the selection event, and each run writes the item
     * currently selected.
     */
    public void itemStateChanged( ItemEvent ev )
    {
        if (ev.getSource() == jspVersionComboBox)
            archive._it(jspVersionComboBox.getSelectedItem().toString());
    }
    
}
