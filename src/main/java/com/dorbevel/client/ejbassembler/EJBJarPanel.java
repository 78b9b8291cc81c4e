/*
 * Form for an EJB jar's top-level properties: name, description and EJB version. setEjbJar fills
 * the fields from a package and must run before any event, because every handler writes to ejbJar.
 * Edits go back when the name or description loses focus or the version choice changes. In
 * deployment mode the name becomes a heading label, the description is read-only and the version
 * box is disabled.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.ComponentUtils;
import com.dorbevel.server.ejb.deployment.EJBPackage;

import java.awt.Dimension;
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

/**
 * Display the properties of a EJBPackage
 *
 */
public class EJBJarPanel extends JPanel implements FocusListener, ItemListener {
  protected JTextField nameField;
  protected JTextArea descriptionArea;
  protected JLabel nameLabel, descriptionLabel;
  protected JComboBox versionComboBox;

  protected EJBPackage ejbJar;
  /**
   * True for the read-only deployment view.
   */
  protected boolean deployment;

  public void setEjbJar(EJBPackage jar) {
    this.ejbJar = jar;
    // Deployment mode shows the name in the label, and edit mode shows it in the text field.
    if (deployment)
      nameLabel.setText(jar.getDeploymentName());
    else
      nameField.setText(jar.getDeploymentName());
    descriptionArea.setText(jar.getDescription());
    // Changing the selection can fire itemStateChanged, which writes the same version back to the
    // jar.
    if (ejbJar.isEjb2_0())
      versionComboBox.setSelectedItem("2.0");
    else
      versionComboBox.setSelectedItem("1.1");
  }

  /**
   * Invoked when a component gains the keyboard focus
   */
  public void focusGained(FocusEvent evt) {
  }

  /**
   * Invoked when a component loses the keyboard focus
   */
  public void focusLost(FocusEvent evt) {
    Object source = evt.getSource();

    // The name field is committed through setPath.
    if (source == nameField)
      ejbJar.setPath(nameField.getText());
    else if (source == descriptionArea)
      ejbJar.setDescription(descriptionArea.getText());
  }

  public void itemStateChanged(ItemEvent evt) {
    if (evt.getSource() == versionComboBox)
        ejbJar.setEjb2_0(!versionComboBox.getSelectedItem().equals("1.1"));
  }

  /**
   * Creates the child components
   */
  private void initComponents() {
    nameField = new JTextField();
    descriptionArea = new JTextArea(24,80);
    nameLabel = new JLabel("Archive name");
    descriptionLabel = new JLabel("Description");
    versionComboBox = new JComboBox(new String[] { "1.1", "2.0" });
  }

  public EJBJarPanel(boolean deployment) {
    initComponents();

    this.deployment = deployment;

    setBorder(BorderFactory.createEmptyBorder(6,6,6,6));
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    // Caps the height at the preferred height so the vertical BoxLayout does not stretch the
    // field.
    nameField.setMaximumSize(new java.awt.Dimension(nameField.getMaximumSize().width, nameField.getPreferredSize().height));

    // The description label is added only in edit mode.
    if (deployment) {
      ComponentUtils.makeHeadingFont(nameLabel);
      add(nameLabel);
      descriptionArea.setEditable(false);
    } else {
      nameField.addFocusListener(this);
      add(nameLabel);
      add(nameField);
      add(descriptionLabel);
    }
    descriptionArea.addFocusListener(this);
    add(new JScrollPane(descriptionArea));

    add(new JLabel("EJB version"));
    add(versionComboBox);
    // The listener is attached in both modes, but a disabled box takes no user choice.
    versionComboBox.setEnabled(!deployment);
    versionComboBox.addItemListener(this);
  }
}
