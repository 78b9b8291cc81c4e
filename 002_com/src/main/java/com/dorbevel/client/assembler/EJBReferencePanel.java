/*
 * Form for a single EJBReference. showReference copies the reference's values into the controls.
 * Edits go back to the same object when a text control loses focus or when the type selection
 * changes. The deployment flag splits editing: at deployment only the link can be edited,
 * otherwise everything except the link. The controls are stacked vertically, each below its label.
 */
package com.dorbevel.client.assembler;

import com.dorbevel.server.ejb.deployment.EJBReference;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class EJBReferencePanel extends JPanel implements ItemListener, FocusListener
{
  /**
   * Null until showReference is called; every listener writes into it, so a reference must be
   * shown before the user edits.
   */
  protected EJBReference reference;

  protected JTextField nameField        = new JTextField();
  /**
   * 50 rows by 100 columns sets the preferred size; the area sits inside a scroll pane.
   */
  protected JTextArea descriptionArea   = new JTextArea(50,100);
  /**
   * The box is not editable and offers only these two values, so setSelectedItem with any other
   * type string leaves the current selection unchanged.
   */
  protected JComboBox  typeBox          = new JComboBox(new String[] { "Session", "Entity"});
  protected JTextField remoteField      = new JTextField();
  protected JTextField homeField        = new JTextField();
  /**
   * Editable with an empty model, so the link is typed freely and shown through setSelectedItem.
   */
  protected JComboBox linkBox           = new JComboBox();

  protected JLabel nameLabel        = new JLabel("Name");
  protected JLabel descriptionLabel = new JLabel("Description");
  protected JLabel typeLabel        = new JLabel("Type");
  protected JLabel remoteLabel      = new JLabel("Remote");
  protected JLabel homeLabel        = new JLabel("Home");
  protected JLabel linkLabel        = new JLabel("Link");

  public EJBReferencePanel(boolean deployment)
  {
    // typeBox has no focus listener; type changes are saved by itemStateChanged instead.
    typeBox.addItemListener(this);

    setBorder(BorderFactory.createEmptyBorder(6,6,6,6));

    setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
    add(nameLabel);
    add(nameField);
    add(descriptionLabel);
    add(new JScrollPane(descriptionArea));
    add(typeLabel);
    add(typeBox);
    add(remoteLabel);
    add(remoteField);
    add(homeLabel);
    add(homeField);
    add(linkLabel);
    add(linkBox);

    linkBox.setEditable(true);

    nameField.addFocusListener(this);
    descriptionArea.addFocusListener(this);
    remoteField.addFocusListener(this);
    homeField.addFocusListener(this);
    linkBox.addFocusListener(this);

    // Outside deployment the link cannot be edited. In deployment every field is disabled,
    // except the link.
    if (!deployment)
    {
      linkLabel.setEnabled(false);
      linkBox.setEnabled(false);
    }
    else
    {
      nameLabel.setEnabled(false);
      descriptionLabel.setEnabled(false);
      typeLabel.setEnabled(false);
      remoteLabel.setEnabled(false);
      homeLabel.setEnabled(false);
      nameField.setEnabled(false);
      descriptionArea.setEnabled(false);
      typeBox.setEnabled(false);
      remoteField.setEnabled(false);
      homeField.setEnabled(false);
      linkBox.setEnabled(true);
    }
  }

  public void showReference(EJBReference reference)
  {
    // The reference is assigned before the controls are filled, so an item event fired by
    // setSelectedItem on typeBox writes the shown type into the new reference, not the previous
    // one.
    this.reference = reference;

    nameField.setText(reference._av());
    descriptionArea.setText(reference._bu());
    typeBox.setSelectedItem(reference._au());
    remoteField.setText(reference._gx());
    homeField.setText(reference._gy());
    linkBox.setSelectedItem(reference._gz());
  }

  /** FocusListener */
  public void focusGained(FocusEvent fe)
  { }

  /** FocusListener */
  public void focusLost(FocusEvent fe)
  {
    // Each branch copies one control's text to the matching setter; events from any other source
    // are ignored.
    Object source = fe.getSource();

    if (source==nameField)
      reference._ba(nameField.getText());
    else
    if (source==descriptionArea)
      reference._by(descriptionArea.getText());
    else
    if (source==remoteField)
      reference._ha(remoteField.getText());
    else
    if (source==homeField)
      reference._hb(homeField.getText());
    else
    if (source==linkBox)
      reference._hc(linkBox.getSelectedItem().toString());
  }

  /** ItemListener */
  public void itemStateChanged(ItemEvent ie)
  {
    // A selection change fires a deselect event and then a select event; both write the current
    // selection, so the value left in the reference is the newly chosen type.
    if (ie.getSource()==typeBox)
      reference._hd(typeBox.getSelectedItem().toString());
  }
}
