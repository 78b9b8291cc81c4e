/*
 * Tree node listing the persistent fields of an entity bean, with children built lazily on the
 * first getChildAt or getChildCount call and then cached. For beans not flagged CMP 2 persistent
 * it takes the class's public, non-static, non-final fields; otherwise it takes JavaBean
 * properties found by introspection. Each candidate is matched by name with the descriptor's
 * container-managed field, and in deployed mode unmatched candidates are dropped so only mapped
 * fields appear.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;

public class EntityFieldsNode extends TreeNodeAdapter
  implements BeanItem
{
  private EntityBeanDescriptor descriptor;
  private EntityFieldNode[] children;
  private boolean deployed;
  private TreeModelListener treeListener;

  protected void buildChildren()
  {
    Class ejbClass = this.descriptor.getEjbClass();

    if (ejbClass == null) {
      // No EJB class means no fields to show, so the node gets an empty child array rather than
      // staying unbuilt.
      this.children = new EntityFieldNode[0];
    } else {
      List nodes = new ArrayList();
      ContainerManagedField cmField;
      int i;
      if (!this.descriptor.isCmp2Persistent())
      {
        // getFields returns only public members, inherited ones included; the modifier test below
        // then removes static and final fields.
        Field[] fields = ejbClass.getFields();
        for (i = 0; i < fields.length; i++) {
          Field field = fields[i];

          if ((!Modifier.isStatic(field.getModifiers())) && (!Modifier.isFinal(field.getModifiers())) && (Modifier.isPublic(field.getModifiers())))
          {
            cmField = this.descriptor.findRelatedField(field.getName(), this.descriptor);

            // In deployed mode a matched field gets a schema named "default" on its owning
            // descriptor and is then mapped against the Java field type before its node is
            // created.
            if (this.deployed) {
              if (cmField == null) continue;
              try {
                ((EntityBeanDescriptor)cmField.getOwnerDescriptor()).setSchema(new DatabaseSchema("default"));
                cmField.resolveMapping(null, ejbClass, field.getType());
              }
              catch (InstantiationException e) {
                e.printStackTrace();
              }

            }

            // Field-based nodes get the Field and a null property descriptor; the property path
            // below does the reverse.
            EntityFieldNode node = new EntityFieldNode(this.treeListener, this, this.descriptor, field, null, cmField);

            nodes.add(node);
          }
        }
      }
      else {
        try {
          BeanInfo beanInfo = Introspector.getBeanInfo(ejbClass);
          PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();
          for (i = 0; i < propertyDescriptors.length; i++) {
            cmField = this.descriptor.findRelatedField(propertyDescriptors[i].getName(), this.descriptor);

            // Outside deployed mode every property is listed even when no container-managed field
            // matches, and cmField is then passed as null.
            if ((this.deployed) && (cmField == null)) {
              continue;
            }
            EntityFieldNode node = new EntityFieldNode(this.treeListener, this, this.descriptor, null, propertyDescriptors[i], cmField);

            nodes.add(node);
          }
        } catch (IntrospectionException e) {
          // Introspection failure is shown in a dialog; since getBeanInfo throws before the loop,
          // the node ends up with no children.
          JOptionPane.showMessageDialog(null, e.getMessage(), new StringBuffer().append("Error introspecting EJB '").append(this.descriptor.getEjbClass().getName()).append('\'').toString(), 0, null);
        }
      }

      // Leaves children non-null so later calls skip the rebuild.
      this.children = ((EntityFieldNode[])nodes.toArray(new EntityFieldNode[nodes.size()]));
    }
  }

  public TreeNode getChildAt(int index)
  {
    // A null children array marks the not-yet-built state; an index outside the built array throws
    // ArrayIndexOutOfBoundsException.
    if (this.children == null) {
      buildChildren();
    }
    return this.children[index];
  }

  public int getChildCount() {
    if (this.children == null) {
      buildChildren();
    }
    return this.children.length;
  }

  public String toString() {
    return "Fields";
  }

  public String getTypeName() {
    return "fields";
  }

  public EntityFieldsNode(TreeModelListener listener, TreeNode parent, EntityBeanDescriptor descriptor, boolean deployed)
  {
    super(parent);
    this.descriptor = descriptor;
    this.deployed = deployed;
    this.treeListener = listener;
  }

  public String getNodeType()
  {
    return "entityFields";
  }
}
