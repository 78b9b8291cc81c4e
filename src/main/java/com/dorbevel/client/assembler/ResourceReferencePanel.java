/*
 * Form for one resource reference: name, description, type, container-managed authentication and
 * location. setReference fills the widgets. In design mode each field writes back when it loses
 * focus; in deployment mode only the location is editable, and it writes back on each item change
 * in its combo. When an ApplicationDeployer is given, the location combo lists the locations it
 * finds for the reference's type and transaction setting and is not editable; without one, the
 * user types a location freely.
 */
package com.dorbevel.client.assembler;

import com.dorbevel.ApplicationDeployer;
import com.dorbevel.ComponentUtils;
import com.dorbevel.server.deployment.ResourceReference;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.rmi.RemoteException;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class ResourceReferencePanel
  extends JPanel
  implements FocusListener, ItemListener
{
  protected ResourceReference reference;
  protected JTextField nameField;
  protected JTextArea descriptionArea;
  protected JComboBox  typeBox;
  protected JComboBox  locationBox;
  protected JCheckBox  containerManagedAuthenticationBox;
 
  protected JLabel nameLabel;
  protected JLabel descriptionLabel;
  protected JLabel typeLabel;
  protected JLabel locationLabel;

  /**
   * May be null; then no location lookup is done.
   */
  private ApplicationDeployer installation;

  private boolean deployment;

  public void setReference(ResourceReference reference)
    throws InstantiationException, RemoteException
  {
    this.reference = reference;

    nameField.setText(reference.getName());
    descriptionArea.setText(reference.getDescription());
    // Filling widgets here writes nothing back, because these widgets commit only on focus loss.
    typeBox.setSelectedItem(reference.getType());
    containerManagedAuthenticationBox.setSelected(reference.isContainerAuthentication());

    if (installation != null)
    {
      Set locations = installation
        .findLocations(reference.getType(), 
          reference.getContainerManagedTransactions());

      // An empty result keeps the combo's current model, which may still hold the locations loaded
      // for an earlier reference.
      if (locations.size() > 0)
        locationBox.setModel(new DefaultComboBoxModel(locations.toArray()));

      locationBox.setEditable(false);
    }
    else
      locationBox.setEditable(true);

    // If the selection changes, itemStateChanged fires and writes the same location back to the
    // reference.
    if (reference.getLocation() != null)
      locationBox.setSelectedItem(reference.getLocation());

    // In deployment mode the name is shown through the heading label instead of the name field.
    if (deployment)
      nameLabel.setText(reference.getName());
  }

  public void focusGained(FocusEvent f)
  {
  }
 
  /**
   * Each widget commits its own property on focus loss; a change the user never moves focus away
   * from is not written.
   */
  public void focusLost(FocusEvent f)
  {
    Object source = f.getSource();
    if (source == nameField)
        reference.setName(nameField.getText());
    else if (source == descriptionArea)
        reference.setDescription(descriptionArea.getText());
    else if (source == typeBox)
        reference.setType(typeBox.getSelectedItem().toString());
    else if (source == containerManagedAuthenticationBox)
      reference.setContainerAuthentication(containerManagedAuthenticationBox.isSelected());
  }

  public void itemStateChanged(ItemEvent ie)
  {
    // Item events come for both deselection and selection; each writes the item selected at that
    // moment.
    if (ie.getSource() == locationBox)
      reference.setLocation(locationBox.getSelectedItem().toString());
  }
 
  private final void initComponents()
  {
    nameField = new JTextField();
    descriptionArea = new JTextArea(50, 25);
    typeBox = Assembler.createResourceClassCombo();
    locationBox = new JComboBox();
    containerManagedAuthenticationBox = new JCheckBox("Container-managed authentication");

    nameLabel = new JLabel("Name");
    descriptionLabel = new JLabel("Description");
    typeLabel = new JLabel("Type");
    locationLabel = new JLabel("Location");
  }
 
  /**
   * Deployment mode disables every input except location; design mode disables only location.
   */
  public ResourceReferencePanel(boolean deployment, ApplicationDeployer installation)
    throws RemoteException, InstantiationException
  {
    initComponents();

    this.installation = installation;
    this.deployment = deployment;

    setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    nameField.addFocusListener(this);
    descriptionArea.addFocusListener(this);
    typeBox.addFocusListener(this);
    locationBox.addItemListener(this);
    containerManagedAuthenticationBox.addFocusListener(this);

    if (deployment)
    {
      nameField.setEnabled(false);
      descriptionLabel.setEnabled(false);
      descriptionArea.setEditable(false);
      typeLabel.setEnabled(false);
      typeBox.setEnabled(false);
      containerManagedAuthenticationBox.setEnabled(false);
    }
    else
    {
      locationLabel.setEnabled(false);
      locationBox.setEnabled(false);
    }


    // In deployment mode the name field is not added, and nameLabel is shown in a heading font.
    if (!deployment)
    {
      add(nameLabel);
      add(nameField);
      add(descriptionLabel);
    }
    else
    {
      ComponentUtils.makeHeadingFont(nameLabel);
      add(nameLabel);
    }

    // The description area is always shown in a scroll pane; it is read-only in deployment mode.
    add(new JScrollPane(descriptionArea));
    add(typeLabel);
    add(typeBox);
    add(containerManagedAuthenticationBox);
    add(locationLabel);
    add(locationBox);
  }
}
