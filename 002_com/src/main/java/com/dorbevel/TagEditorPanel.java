/*
 * Swing editor for one tag descriptor's class name, TagExtraInfo class, attributes and body
 * content. It builds on the shared item editor panel, which handles name and description. The
 * constructor fills each control from the descriptor, and only then registers listeners, so the
 * initial values are not written back. Text fields save to the descriptor when they lose focus;
 * the body-content combo saves as soon as its selection changes. Attributes are edited through a
 * table model bound to the same descriptor.
 */
package com.dorbevel;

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

public class TagEditorPanel extends ItemEditorPanel implements FocusListener, ItemListener {

  private TagDescriptor tagDefinition;
  private JTextField    classNameField = new JTextField();
  private JTextField    extraInfoField = new JTextField();
  private JComboBox     bodyContentBox;

  public TagEditorPanel(TagDescriptor tagDefinition, boolean readOnly) {
   // The last two arguments pass the read-only flag through, together with its negation.
   super(tagDefinition, null, "Name", "Description", readOnly, !readOnly);

   this.tagDefinition = tagDefinition;

   // Fixed choices for body content; the descriptor's current value is preselected.
   bodyContentBox = new JComboBox(new DefaultComboBoxModel(new String [] { "JSP", "empty", "tagdependent"}));
   bodyContentBox.setSelectedItem(tagDefinition.getBodyContent());
   classNameField.setText(tagDefinition.getTagClass());
   extraInfoField.setText(tagDefinition.getTeiClass());


   classNameField.addFocusListener(this);
   extraInfoField.addFocusListener(this);
   bodyContentBox.addItemListener(this);

   add(new JLabel("Class name"));
   add(classNameField);

   add(new JLabel("TagExtraInfo Class name (optional)"));
   add(extraInfoField);
   
   add(new JLabel("Attributes"));
   // Attribute edits go straight to the descriptor through the table model, which is also given
   // the read-only flag.
   add(new JScrollPane(new JTable(new AttributeTableModel(tagDefinition, readOnly))));

   add(new JLabel("Body content"));
   add(bodyContentBox);
      
  }

  public void focusGained(FocusEvent e) {}
  
  public void itemStateChanged(ItemEvent e) {
    if (e.getSource() == bodyContentBox) {
      // Item events fire for both deselection and selection; each one writes the combo's current
      // selection, so the descriptor ends up with the new value.
      tagDefinition.setBodyContent(bodyContentBox.getSelectedItem().toString());
    }
  }
  
  /**
   * Focus loss from any other component falls through to the parent panel's handler, so its own
   * fields keep saving.
   */
  public void focusLost(FocusEvent e) {
   if (e.getSource() == classNameField)
    tagDefinition.setTagClass(classNameField.getText());
   else if (e.getSource() == extraInfoField)
    tagDefinition.setTeiClass(extraInfoField.getText());
    else
    super.focusLost(e);
    
  }
}
