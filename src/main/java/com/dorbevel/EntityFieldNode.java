/*
 * Shows one field of an entity bean as a Swing tree node, with children chosen by the
 * container-managed field's persistence type. Types -1, 0 and 1 are leaves, and for the other
 * types loadChildren builds the child nodes lazily and caches them. The node listens for changes
 * on its field; when persistenceType changes it drops the cache and tells the tree model listener
 * that the structure changed, so the children are rebuilt on next access. Child nodes share this
 * node's listener and descriptor.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class EntityFieldNode extends TreeNodeAdapter implements PropertyChangeListener, BeanItem
{
  private String label;
  private EntityBeanDescriptor descriptor;
  private Field field;
  private PropertyDescriptor propertyDescriptor;
  private ContainerManagedField cmpField;
  private TreeModelListener treeModelListener;
  private EntityFieldNode cachedNode;
  private EntityFieldNode[] children;

  public String toString()
  {
    // A label set through setLabel wins, then the container-managed field's name, then the bean
    // property name, and only then the reflected field name.
    if (this.label != null) return this.label;

    if (this.cmpField != null) return this.cmpField.getName();

    return (this.propertyDescriptor == null) ? this.field.getName() : this.propertyDescriptor.getName();
  }

  public boolean isLeaf() {
    if (this.cmpField != null)
    {
      int i = this.cmpField.getPersistenceType();

      // Any persistence type other than -1, 0 and 1 makes the node a branch.
      if ((i != -1) && (i != 0) && (i != 1))
      {
        return false;
      }return true;
    }

    return true;
  }

  public boolean getAllowsChildren()
  {
    return !isLeaf();
  }

  public EntityBeanDescriptor getEntityDescriptor()
  {
    return this.descriptor;
  }

  public Field getReflectedField()
  {
    return this.field;
  }

  public void propertyChange(PropertyChangeEvent event)
  {
    if (event.getPropertyName().equals("persistenceType"))
    {
      // Dropping the cache makes getChildCount and getChildAt rebuild the children for the new
      // type.
      this.cachedNode = null;
      this.children = null;
      if (this.treeModelListener != null)
        this.treeModelListener.treeStructureChanged(new TreeModelEvent(this, (TreePath)null));
    }
  }

  /**
   * These counts must match the arrays built by loadChildren: types 2 and 3 report the length of
   * the array it built, 4 gives one, 5, 7 and 8 give two, and 6 gives three.
   */
  public int getChildCount()
  {
    if (this.cmpField == null) return 0;
    switch (this.cmpField.getPersistenceType())
    {
    case 0:
    case 1:
    case -1:
      return 0;
    case 2:
    case 3:
      // Only these types depend on the built array; the other types report fixed counts without
      // building it.
      if (this.children == null) loadChildren();
      return this.children.length;
    case 4:
      return 1;
    case 5:
    case 7:
    case 8:
      return 2;
    case 6:
      return 3;
    }
    return 0;
  }

  public TreeNode getChildAt(int index) {
    // index must be below getChildCount; the array is built on first use.
    if (this.children == null) loadChildren();
    return this.children[index];
  }

  public void loadChildren()
  {
    int i;
    switch (this.cmpField.getPersistenceType())
    {
    case 3:
    case 2:
      // One child per property field of the field's type.
      this.children = new EntityFieldNode[this.cmpField.getPropertyFields().size()];
      for (i = 0; i < this.children.length; i++)
      {
        ContainerManagedField childField = (ContainerManagedField)ValueUtils.getElementAt(this.cmpField.getPropertyFields(), i);

        // Type 3 looks up a public field of that name by reflection; type 2 uses the bean property
        // descriptor found through Introspector instead.
        if (this.cmpField.getPersistenceType() == 3)
        {
          try {
            this.children[i] = new EntityFieldNode(this.treeModelListener, this, this.descriptor, this.cmpField.getType().getField(childField.getName()), null, childField);
          }
          catch (NoSuchFieldException e)
          {
            // If any child's field cannot be found, the node shows no children at all instead of a
            // partial list.
            this.children = new EntityFieldNode[0];
            return;
          }
        }
        else
        {
          try
          {
            this.children[i] = new EntityFieldNode(this.treeModelListener, this, this.descriptor, null, ValueUtils.findPropertyDescriptor(Introspector.getBeanInfo(this.cmpField.getType()), childField.getName()), childField);
          }
          catch (IntrospectionException e)
          {
            // The same all-or-nothing rule applies when introspection of the type fails.
            this.children = new EntityFieldNode[0];
            return;
          }
        }
      }

      break;
    case 4:
      this.children = new EntityFieldNode[1];
      // A single child for the referenced field, labelled as the primary key.
      this.children[0] = new EntityFieldNode(this.treeModelListener, this, this.descriptor, null, null, this.cmpField.getEjbReferenceField());

      this.children[0].setLabel("Primary Key");
      break;
    case 5:
    case 7:
    case 8:
      this.children = new EntityFieldNode[2];
      // Both children come from the field's mapping: the entity-side key and the value.
      this.children[0] = new EntityFieldNode(this.treeModelListener, this, this.descriptor, null, null, this.cmpField.getOrMapping(true).getManagedField());

      this.children[0].setLabel("Entity Key");

      this.children[1] = new EntityFieldNode(this.treeModelListener, this, this.descriptor, null, null, this.cmpField.getOrMapping(true).getValueField());

      this.children[1].setLabel("Value");
      break;
    case 6:
      this.children = new EntityFieldNode[3];
      this.children[0] = new EntityFieldNode(this.treeModelListener, this, this.descriptor, null, null, this.cmpField.getOrMapping(true).getManagedField());

      this.children[0].setLabel("Entity Key");

      // Type 6 also has a map key, read after casting the mapping to LazyCollection.
      this.children[1] = new EntityFieldNode(this.treeModelListener, this, this.descriptor, null, null, ((LazyCollection)this.cmpField.getOrMapping(true)).getKeyField());

      this.children[1].setLabel("Map Key");

      this.children[2] = new EntityFieldNode(this.treeModelListener, this, this.descriptor, null, null, this.cmpField.getOrMapping(true).getValueField());

      this.children[2].setLabel("Value");
      break;
    default:
      // Types not listed above have no child layout.
      throw new InternalError(new StringBuffer("Unhandled persistence type: ").append(this.cmpField.getPersistenceType()).toString());
    }
  }

  public ContainerManagedField getContainerManagedField()
  {
    return this.cmpField;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  /**
   * Returns "fields" for types 2 to 8, and "field" for any other type or when there is no
   * container-managed field.
   */
  public String getFieldNoun()
  {
    if (this.cmpField == null) return "field";

    switch (this.cmpField.getPersistenceType())
    {
    case 4:
    case 5:
    case 6:
    case 7:
    case 8:
    case 2:
    case 3:
      return "fields";
    }
    return "field";
  }

  public EntityFieldNode(TreeModelListener treeModelListener, TreeNode parent, EntityBeanDescriptor descriptor, Field field, PropertyDescriptor propertyDescriptor, ContainerManagedField cmpField)
  {
    super(parent);
    this.descriptor = descriptor;
    this.treeModelListener = treeModelListener;
    this.field = field;
    this.propertyDescriptor = propertyDescriptor;
    this.cmpField = cmpField;

    // Registering here is what makes propertyChange run when the field's persistence type changes.
    if (cmpField != null)
      cmpField.addChangeListener(this);
  }

  public String getNodeType()
  {
    return "entityField";
  }
}
