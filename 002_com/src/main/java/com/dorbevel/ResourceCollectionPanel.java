/*
 * Editor panel for one web resource collection, built on ItemEditorPanel with name and description
 * labels. It stacks check boxes for the GET, POST, PUT and DELETE methods above a table of URL
 * patterns. Each box mirrors one bit of the collection's HTTP-method mask: the boxes are set from
 * the mask at construction, and each toggle sets or clears its bit in the collection. Read-only
 * mode disables the boxes and the name field.
 */
package com.dorbevel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

public class ResourceCollectionPanel extends ItemEditorPanel implements ItemListener {

    private WebResourceCollection collection;
    private JTextField nameField = new JTextField();
    private JCheckBox getBox = new JCheckBox("GET");
    private JCheckBox postBox = new JCheckBox("POST");
    private JCheckBox putBox = new JCheckBox("PUT");
    private JCheckBox deleteBox = new JCheckBox("DELETE");
    
    public ResourceCollectionPanel(WebResourceCollection collection, boolean readOnly) {
        super(collection, null, "Resource Name", "Description", readOnly, !readOnly);
        this.collection = collection;
        
        setLayout( new BoxLayout(this, BoxLayout.Y_AXIS) );
        nameField.setText( collection.getName() );

        
        add( new JLabel("Methods") );
        add(getBox);
        add(postBox);
        add(putBox);
        add(deleteBox);
        // HTTP method bit flags: 1 = GET, 2 = POST, 4 = PUT, 8 = DELETE
        getBox.setSelected((collection.getHttpMethods()&1)!=0);
        postBox.setSelected((collection.getHttpMethods()&2)!=0);
        putBox.setSelected((collection.getHttpMethods()&4)!=0);
        deleteBox.setSelected((collection.getHttpMethods()&8)!=0);
        // Listeners are attached after the initial selection, so loading the mask does not write
        // it back.
        getBox.addItemListener(this);
        postBox.addItemListener(this);
        putBox.addItemListener(this);
        deleteBox.addItemListener(this);
        
        // The URL pattern table edits the same collection object and gets the read-only flag
        // directly.
        add( new JScrollPane( new JTable( new UrlPatternTableModel(collection, readOnly)) ) );
        
        if(readOnly){
            nameField.setEnabled(false);
            getBox.setEnabled(false);
            postBox.setEnabled(false);
            putBox.setEnabled(false);
            deleteBox.setEnabled(false);
        }
    }

    public void itemStateChanged(ItemEvent e) {
        if(e.getSource()==getBox){
            // Example: mask 5 (GET and PUT) with POST checked becomes 5 | 2 = 7; unchecking GET
            // then gives 7 & ~1 = 6.
            if(getBox.isSelected()) collection.setHttpMethods( collection.getHttpMethods() | 1 );
            else collection.setHttpMethods( collection.getHttpMethods() & ~1 );
        }else if(e.getSource()==postBox){
            if(postBox.isSelected()) collection.setHttpMethods( collection.getHttpMethods() | 2 );
            else collection.setHttpMethods( collection.getHttpMethods() & ~2 );
        }else if(e.getSource()==putBox){
            if(putBox.isSelected()) collection.setHttpMethods( collection.getHttpMethods() | 4 );
            else collection.setHttpMethods( collection.getHttpMethods() & ~4 );
        }else if(e.getSource()==deleteBox){
            if(deleteBox.isSelected()) collection.setHttpMethods( collection.getHttpMethods() | 8 );
            else collection.setHttpMethods( collection.getHttpMethods() & ~8 );
        }
    }
}
