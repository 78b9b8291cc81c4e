/*
 * Panel for one Java field of an entity bean that lets the user mark it container-managed. The
 * checkbox starts checked when the descriptor already has a related container-managed field of
 * that name. Toggling it adds or removes such a field. The checkbox is disabled unless the bean
 * uses container persistence.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.ComponentUtils;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.Field;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Panel for a field of a single EntityBeanDescriptor
 *
 */
public class EntityBeanFieldPanel extends JPanel implements ItemListener {
  protected EntityBeanDescriptor descriptor;
  protected Field field;
  protected JCheckBox containerManagedCheckBox;

  /**
   * Invoked when an item has been selected or deselected. The code written for this method
   * performs the operations that need to occur when an item is selected (or deselected).
   */
  public void itemStateChanged(java.awt.event.ItemEvent e) {
    if (e.getSource() == containerManagedCheckBox) {
      boolean selected = containerManagedCheckBox.isSelected();
      // Comparing against the descriptor means a toggle that already matches it neither adds a
      // duplicate nor tries a removal.
      boolean descSelected = descriptor.findRelatedField(field.getName(), null) != null;

      if (selected != descSelected) {
        if (containerManagedCheckBox.isSelected()) {
          // The new field starts as "unknown" and is renamed to the Java field's name before being
          // added; the local variable shadows the member, hence this.field.
          ContainerManagedField field = new ContainerManagedField(null, descriptor, "unknown");
          field.setName(this.field.getName());
          descriptor.addContainerManagedField(field);
        } else {
          // Removes the entry findRelatedField finds for this field's name.
          descriptor.removeContainerManagedField(descriptor.findRelatedField(field.getName(), null));
        }
      }
    }
  }

  /**
   * Creates the child components
   */
  private void initComponents() {
    containerManagedCheckBox = new JCheckBox("Container managed");
  }

  public EntityBeanFieldPanel(EntityBeanDescriptor descriptor, Field field) {
    initComponents();

    this.descriptor = descriptor;
    this.field = field;

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    JLabel nameLabel = new JLabel(field.getName());
    ComponentUtils.makeHeadingFont(nameLabel);
    add(nameLabel);

    ContainerManagedField mgtField = descriptor.findRelatedField(field.getName(), null);
    // Shows the managed field's description, or empty text when the field is not
    // container-managed.
    JTextArea descriptionArea = new JTextArea(mgtField == null ? "" : mgtField.getDescription());
    descriptionArea.setPreferredSize(new Dimension(10000, 10000));
    add(new JScrollPane(descriptionArea));
    // Set before the listener is attached, so the initial state fires no change into the
    // descriptor.
    containerManagedCheckBox.setSelected(mgtField != null);
    containerManagedCheckBox.addItemListener(this);
    if (!descriptor.isContainerPersistence())
      containerManagedCheckBox.setEnabled(false);
    add(containerManagedCheckBox);
  }
}
