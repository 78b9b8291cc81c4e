/*
 * Edits a tag library's default prefix, library version and required JSP version, and embeds a
 * TagEditorPanel2 titled "Tags" for the tags themselves. Text fields are written back on focus
 * loss, and the JSP version whenever the combo selection changes.
 */
package com.dorbevel;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;

public class TaglibPanel extends ItemEditorPanel implements FocusListener, ItemListener
{
  private TagLibrary taglib;

  private javax.swing.JTextField  defaultPrefixField;
  private javax.swing.JTextField  versionField;
  private javax.swing.JComboBox   jspVersionCombo;

  public TaglibPanel (TagLibrary taglib, boolean readOnly)
  {
    super (taglib, null, "Short Name", "Description", readOnly, ! readOnly);

    defaultPrefixField = new javax.swing.JTextField ();
    versionField       = new javax.swing.JTextField ();

    // Only JSP version 1.1 is offered.
    jspVersionCombo = new javax.swing.JComboBox (new javax.swing.DefaultComboBoxModel(
      (Object[])new String[]{"1.1"}));

    jspVersionCombo.addItemListener (this);

    // The field shows the effective URI, but its text is stored back through setLocation.
    defaultPrefixField.setText (taglib.getEffectiveUri ());
    defaultPrefixField.addFocusListener (this);

    jspVersionCombo.setSelectedItem (taglib.getJspVersion ());

    this.taglib = taglib;

    versionField.setText (taglib.getTlibVersion ());
    versionField.addFocusListener (this);

    add (new javax.swing.JLabel ("Default prefix"));
    add (defaultPrefixField);

    add (new javax.swing.JLabel ("Library version"));
    add (versionField);

    add (new javax.swing.JLabel ("Required JSP version"));
    add (jspVersionCombo);

    JComponent tagEditor = new TagEditorPanel2 (taglib, readOnly);
    tagEditor.setBorder (javax.swing.BorderFactory.createTitledBorder ("Tags"));

    add (tagEditor);
  }

  public void itemStateChanged (ItemEvent e)
  {
    if (e.getSource () == jspVersionCombo)
      taglib.setJspVersion (jspVersionCombo.getSelectedItem ().toString ());
  }

  /**
   * Text is copied back each time focus leaves these fields, even when unchanged. Focus events
   * from any other source go to ItemEditorPanel.
   */
  public void focusLost (FocusEvent e)
  {
    if (e.getSource () == versionField)
      taglib.setTlibVersion (versionField.getText ());
    else if (e.getSource () == defaultPrefixField)
      taglib.setLocation (defaultPrefixField.getText ());
    else super.focusLost (e);
  }

  public void focusGained (FocusEvent e)
  {}

}
