/*
 * Edits the name, display name and description of a NodeProperties object, writing a field back
 * when it loses focus and updating fields from the object's property change events. Construction
 * stores label texts and flags, then either builds the components at once or leaves initialize to
 * addNotify. addNotify and removeNotify track whether the panel is shown (viewed) and attach or
 * detach it as a listener; setDescribable swaps the edited object and refreshes the fields only
 * while viewed. Deployment mode makes the text inputs read-only, and a non-editable name shows as
 * a heading caption above the description.
 */
package com.dorbevel.gui;

import com.dorbevel.ComponentUtils;
import com.dorbevel.NodeProperties;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class DescribablePanel extends JPanel
implements FocusListener, PropertyChangeListener
{
  public void addNotify()
  {
    // viewed must be true before setDescribable runs below, since that method only fills the
    // fields while viewed.
    viewed = true;
    
    // Runs initialize here at most once, for panels constructed with initialize false.
    if (!initialized)
      initialize();
    
    if (describable != null) {
      describable.addChangeListener(this);
      setDescribable(describable);
    }
    
    super.addNotify();
  }
  /**
   * Creates the labels and adds the rows in order: caption or display-name row, name row, then the
   * description; fields are filled from describable only when one is already set.
   */
  protected void initialize()
  {
    initialized = true;
    // Editable names get labels and a focus listener on the display-name field; the name label
    // exists only when nameLabelText was given.
    if (nameEditable) {
      displayNameLabel = new JLabel(displayNameLabelText);
      ComponentUtils.centerAlign(displayNameLabel);
      if (nameLabelText != null) {
	nameLabel = new JLabel(nameLabelText);
	ComponentUtils.centerAlign(nameLabel);
	if (describable != null)
	  nameField.setText(describable.getName6());
      }
      if (describable != null)
	displayNameField.setText(describable.getDeploymentName());
      displayNameField.addFocusListener(this);
    } else {
      // Without an object yet the caption starts empty; setDescribable fills it later.
      staticNameCaption = new JLabel(describable == null ? "" : describable
	.getDeploymentName());
      ComponentUtils.makeHeadingFont(staticNameCaption);
      add(staticNameCaption);
    }
    ComponentUtils.limitHeight(nameField);
    ComponentUtils.limitHeight(displayNameField);
    
    descriptionLabel = new JLabel(descriptionLabelText);
    ComponentUtils.centerAlign(descriptionLabel);
    
    setBorder(javax.swing.BorderFactory.createEmptyBorder(6, 6, 6, 6));
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    
    if (describable != null)
      descriptionArea.setText(describable.getDescription());
    
    if (nameLabelText != null)
      nameField.addFocusListener(this);
    descriptionArea.addFocusListener(this);
    
    // Deployment mode makes all three inputs read-only whether or not names are editable.
    if (deployment) {
      if (nameField != null)
	nameField.setEditable(false);
      if (displayNameField != null)
	displayNameField.setEditable(false);
      if (nameLabelText != null)
	nameField.setEditable(false);
      descriptionArea.setEditable(false);
    }
    
    // Without both a label text and editable names the row is not added, though its field still
    // exists, so later setText and setEnabled calls on it have no visible effect.
    if (displayNameLabelText != null && nameEditable) {
      add(displayNameLabel);
      add(displayNameField);
    }
    if (nameLabelText != null && nameEditable) {
      add(nameLabel);
      add(nameField);
    }
    add(descriptionLabel);
    add(new JScrollPane(descriptionArea));
  }
  public void removeNotify()
  {
    // Clearing viewed makes later setDescribable calls only store the object without touching the
    // fields.
    viewed = false;
    if (describable != null)
      describable.removePropertyChangeListener(this);
    super.removeNotify();
  }
  /**
   * While viewed, both the old and the new object must be non-null, because the old one is
   * detached and the new one attached without checks; before that, only the reference is stored
   * and addNotify fills the fields.
   */
  public void setDescribable(NodeProperties describable)
  {
    if (viewed) {
      this.describable.removePropertyChangeListener(this);
    }
    this.describable = describable;
    if (viewed) {
      describable.addChangeListener(this);
      if (displayNameField != null)
	displayNameField.setText(describable.getDeploymentName());
      if (nameField != null)
	nameField.setText(describable.getName6());
      if (descriptionArea != null)
	descriptionArea.setText(describable.getDescription());
      // The caption exists only when names are not editable, so it is updated only in that mode.
      if (!nameEditable && staticNameCaption != null)
	staticNameCaption.setText(describable.getDeploymentName());
    }
  }
  public void focusGained(FocusEvent ev)
  {}
  /**
   * Labels are null until initialize creates them, so each label check also decides whether its
   * paired field is toggled.
   */
  public void setEnabled(boolean b)
  {
    super.setEnabled(b);
    if (displayNameLabel != null) {
      displayNameLabel.setEnabled(b);
      displayNameField.setEnabled(b);
    }
    if (nameLabel != null) {
      nameField.setEnabled(b);
      nameLabel.setEnabled(b);
    }
    if (descriptionLabel != null) {
      descriptionLabel.setEnabled(b);
      descriptionArea.setEnabled(b);
    }
  }
  /**
   * Needs a non-null describable; each field's text is written back when it loses focus, not on
   * every keystroke.
   */
  public void focusLost(FocusEvent ev)
  {
    Object source = ev.getSource();
    if (source == displayNameField) {
      // The display-name field is written through setPath.
      describable.setPath(displayNameField.getText());
    } else if (source == nameField) {
      describable.setName(nameField.getText());
    } else if (source == descriptionArea)
      describable.setDescription(descriptionArea.getText());
  }
  /**
   * A field is replaced only when its text differs from the new value, so an event from the
   * panel's own write-back, which carries the same text, leaves the field untouched.
   */
  public void propertyChange(PropertyChangeEvent ev)
  {
    String property = ev.getPropertyName();
    if (property.equals("name")
	&& !nameField.getText().equals(ev.getNewValue().toString()))
      nameField.setText(ev.getNewValue().toString());
    else if (property.equals("displayName")
	     && !displayNameField.getText().equals(ev.getNewValue().toString()))
      displayNameField.setText(ev.getNewValue().toString());
    else if (property.equals("description")
	     && !descriptionArea.getText().equals(ev.getNewValue().toString()))
      descriptionArea.setText(ev.getNewValue().toString());
  }
  protected JLabel displayNameLabel;
  protected JTextField displayNameField;
  protected JLabel nameLabel;
  protected JTextField nameField;
  protected JLabel descriptionLabel;
  protected JTextArea descriptionArea;
  protected NodeProperties describable;
  protected JLabel staticNameCaption;
  /**
   * Chooses between editable name rows and the static heading caption.
   */
  protected boolean nameEditable;
  protected String displayNameLabelText;
  protected String nameLabelText;
  protected String descriptionLabelText;
  protected boolean deployment;
  /**
   * Guards initialize so that addNotify does not build the components a second time.
   */
  protected boolean initialized;
  /**
   * True between addNotify and removeNotify; it gates listener registration and field refreshes in
   * setDescribable.
   */
  protected boolean viewed;
  
  private final void initComponents()
  {
    displayNameField = new JTextField();
    nameField = new JTextField();
    descriptionArea = new JTextArea(5, 50);
  }
  
  //--------------------------------------------------------------------------
  //-------
  //------- constructors
  //-------
  //--------------------------------------------------------------------------
  
  public DescribablePanel(NodeProperties describable,
			  String displayNameLabel,
			  String nameLabel,
			  String descriptionLabel,
			  boolean deployment,
			  boolean editable)
  {
    this(describable, displayNameLabel, nameLabel, descriptionLabel,
	 deployment, editable, true);
  }
  /**
   * The object is set after the delegated constructor, so with initialize true the fields are
   * built empty and are filled when addNotify calls setDescribable while viewed.
   */
  public DescribablePanel(NodeProperties describable,
			  String displayNameLabel,
			  String nameLabel,
			  String descriptionLabel,
			  boolean deployment,
			  boolean editable,
			  boolean initialize)
  {
    this(displayNameLabel, nameLabel, descriptionLabel, deployment, editable,
	 initialize);
    
    setDescribable(describable);
    
    displayNameField.setToolTipText("A human readable name");
    nameField.setToolTipText("A formal name");
    descriptionArea.setToolTipText("A short description");
  }
  public DescribablePanel(String displayNameLabel,
			  String nameLabel,
			  String descriptionLabel,
			  boolean deployment,
			  boolean editable)
  {
    this(displayNameLabel, nameLabel, descriptionLabel, deployment, editable,
	 true);
  }
  
  public DescribablePanel(String displayNameLabel,
			  String nameLabel,
			  String descriptionLabel,
			  boolean deployment,
			  boolean editable, boolean initialize)
  {
    // Must run first, because initialize and the tooltip calls use the three input components.
    initComponents();
    this.deployment = deployment;
    nameEditable = editable;
    displayNameLabelText = displayNameLabel;
    nameLabelText = nameLabel;
    descriptionLabelText = descriptionLabel;
    
    if (initialize)
      initialize();
  }
}
