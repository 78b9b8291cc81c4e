/*
 * Builds the editing form for one Tag: class name, optional TagExtraInfo class name, an attribute
 * table and a body-content choice, laid out under the fields the DescribablePanel superclass adds.
 * The text fields write back to the tag only when they lose focus, and the combo box writes back
 * on each item event, so edits reach the tag without a save step.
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
    
    private JTextField classNameTextField = new JTextField();
    private JTextField teiClassNameTextField = new JTextField();
    private JComboBox bodyContentComboBox;

    public TagPanel( Tag tag, boolean deployment )
    {
        super( tag, null, "Name", "Description", deployment, !deployment );
        
        this.tag = tag;
        bodyContentComboBox = new JComboBox( new DefaultComboBoxModel( new String[] { "JSP", "empty", "tagdependent" } ) );
        // The item listener is added only after this selection, so showing the tag's current value
        // does not write it back.
        bodyContentComboBox.setSelectedItem( tag._oic() );
        classNameTextField.setText( tag._fx() );
        teiClassNameTextField.setText( tag._ogc() );
        classNameTextField.addFocusListener( this );
        teiClassNameTextField.addFocusListener( this );
        bodyContentComboBox.addItemListener( this );
        add( new JLabel( "Class name" ) );
        add( classNameTextField );
        
        add( new JLabel( "TagExtraInfo Class name (optional)" ) );
        add( teiClassNameTextField );
    
        add( new JLabel( "Attributes" ) );
        // The attribute table gets the same deployment flag, so it is read-only and has no blank
        // row in the same cases.
        add( new JScrollPane( new JTable( new TagAttributeTableModel( tag, deployment ) ) ) );
  
        add( new JLabel( "Body content" ) );
        add( bodyContentComboBox );
    }
  
    public void focusGained( FocusEvent e )
    {
    }
    
    /**
     * Focus events from other components, such as the superclass fields, go on to super.focusLost.
     */
    public void focusLost( FocusEvent e )
    {
        if (e.getSource() == classNameTextField)
            tag._he(classNameTextField.getText());
        else if (e.getSource() == teiClassNameTextField)
            tag._ohc(teiClassNameTextField.getText());
        else
            super.focusLost(e);
    }

    /**
     * Swing sends an item event for the deselected entry and another for the newly selected one,
     * so this can run twice per change; each run writes the current selection.
     */
    public void itemStateChanged( ItemEvent ev )
    {
        if (ev.getSource() == bodyContentComboBox)
            tag._ojc(bodyContentComboBox.getSelectedItem().toString());
    }
    
}
