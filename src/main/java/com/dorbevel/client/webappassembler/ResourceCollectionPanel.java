/*
 * Edits one resource collection. The DescribablePanel base handles the resource name and
 * description, and this panel adds four checkboxes for the allowed HTTP methods and a table of the
 * collection's web resources. Each checkbox mirrors one bit of the collection's methods value: it
 * is set from that value when the panel is built and written back whenever the box is toggled. In
 * read-only mode every checkbox and the name field are disabled, and the resource table model is
 * read-only.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel.gui.DescribablePanel;
import com.dorbevel.server.http.deployment.ResourceCollection;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

public class ResourceCollectionPanel
  extends DescribablePanel
  implements ItemListener
{
  private ResourceCollection collection;
  private JTextField nameField;
  private JCheckBox getCheckBox;
  private JCheckBox postCheckBox;
  private JCheckBox putCheckBox;
  private JCheckBox deleteCheckBox;
  
  // HTTP methods are kept as bit flags: GET=1, POST=2, PUT=4, DELETE=8
  public void itemStateChanged(ItemEvent e)
  {
    if (e.getSource() == this.getCheckBox)
    {
      if (this.getCheckBox.isSelected()) {
        this.collection.setMethods(this.collection.getMethods() | 0x1);
      } else {
        // The mask keeps every bit except the GET bit, e.g. methods 5 (GET and PUT) becomes 4 when
        // GET is unticked.
        this.collection.setMethods(this.collection.getMethods() & 0xFFFFFFFE);
      }
    }
    else if (e.getSource() == this.postCheckBox)
    {
      if (this.postCheckBox.isSelected()) {
        // Setting a bit that is already set changes nothing, so repeated selection events leave
        // the value the same.
        this.collection.setMethods(this.collection.getMethods() | 0x2);
      } else {
        this.collection.setMethods(this.collection.getMethods() & 0xFFFFFFFD);
      }
    }
    else if (e.getSource() == this.putCheckBox)
    {
      if (this.putCheckBox.isSelected()) {
        this.collection.setMethods(this.collection.getMethods() | 0x4);
      } else {
        this.collection.setMethods(this.collection.getMethods() & 0xFFFFFFFB);
      }
    }
    else if (e.getSource() == this.deleteCheckBox)
    {
      if (this.deleteCheckBox.isSelected()) {
        this.collection.setMethods(this.collection.getMethods() | 0x8);
      } else {
        // Clears only the DELETE bit: 15 (all four methods) becomes 7.
        this.collection.setMethods(this.collection.getMethods() & 0xFFFFFFF7);
      }
    }
  }
  
  private final void initComponents()
  {
    this.nameField = new JTextField();
    
    this.getCheckBox = new JCheckBox("GET");
    this.postCheckBox = new JCheckBox("POST");
    this.putCheckBox = new JCheckBox("PUT");
    this.deleteCheckBox = new JCheckBox("DELETE");
  }
  
  public ResourceCollectionPanel(ResourceCollection col, boolean readOnly)
  {
    super(col, null, "Resource Name", "Description", readOnly, !readOnly);
    
    initComponents();
    this.collection = col;
    // Stacks components vertically.
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    this.nameField.setText(col.getName6());
    add(new JLabel("Methods"));
    add(this.getCheckBox);
    add(this.postCheckBox);
    add(this.putCheckBox);
    add(this.deleteCheckBox);
    // Boxes are set from the stored bits before the listeners are attached, so this initial setup
    // never calls itemStateChanged; e.g. methods 3 ticks GET and POST only.
    this.getCheckBox.setSelected((col.getMethods() & 0x1) != 0);
    this.postCheckBox.setSelected((col.getMethods() & 0x2) != 0);
    this.putCheckBox.setSelected((col.getMethods() & 0x4) != 0);
    this.deleteCheckBox.setSelected((col.getMethods() & 0x8) != 0);
    
    this.getCheckBox.addItemListener(this);
    this.postCheckBox.addItemListener(this);
    this.putCheckBox.addItemListener(this);
    this.deleteCheckBox.addItemListener(this);
    WebResourceTableModel model = new WebResourceTableModel(col, readOnly);
    add(new JScrollPane(new JTable(model)));
    if (readOnly)
    {
      this.nameField.setEnabled(false);
      this.getCheckBox.setEnabled(false);
      this.postCheckBox.setEnabled(false);
      this.putCheckBox.setEnabled(false);
      this.deleteCheckBox.setEnabled(false);
    }
  }
}
