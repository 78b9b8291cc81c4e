/*
 * Tree node for a persistent field or one of its parts. Its children are built lazily from the
 * field's persistence type code. The node registers as a property listener on its CmpField. A
 * change of persistenceType drops the cached children and reports a structure change to the tree
 * model listener, so the next getChildAt rebuilds them. getChildCount, isLeaf and getType decide
 * from the same code without building children, so they must stay in step with loadChildren.
 */
package com.dorbevel;

import com.dorbevel.util.ObjectUtils;

import java.beans.BeanInfo;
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

public class FieldTreeNode extends TreeNodeAdapter implements PropertyChangeListener,Typed {
	private String label;
	private EntityDescriptor2 context;
	private Field field;
	private PropertyDescriptor propertyDescriptor;
	private CmpField member;
	private TreeModelListener treeModelListener;
	private FieldTreeNode pendingChild;
	/**
	 * Cached children: null until the first getChildAt, and null again after a persistenceType
	 * change.
	 */
	private FieldTreeNode [] children;

	public void setLabel(String label) {
		this.label=label;
	}

	/**
	 * The display name is the first one available: explicit label, then member name, then property
	 * name, then reflected field name.
	 */
	@Override
	public String toString() {
		if(label!=null)
			return label;

		if(member!=null)
			return member.getName();

		if(propertyDescriptor==null)
			return field.getName();

		return propertyDescriptor.getName();
	}

	public FieldTreeNode(TreeModelListener treeModelListener,TreeNode parent,EntityDescriptor2 context,Field field,PropertyDescriptor propertyDescriptor,CmpField member) {
		super(parent);

		this.context=context;
		this.treeModelListener=treeModelListener;
		this.field=field;
		this.propertyDescriptor=propertyDescriptor;
		this.member=member;

		if(member!=null)
			member.addPropertyChangeListener(this);
	}

	@Override
	public TreeNode getChildAt(int index) {
		if(children==null)
			loadChildren();

		return children[index];
	}

	/**
	 * Builds children for the member's current type code. Codes 2 and 3 give one child per
	 * sub-field. Code 4 gives the primary key field. Codes 5, 7 and 8 give entity key and value.
	 * Code 6 gives entity key, map key and value. Any other code throws InternalError. A member
	 * must be present.
	 */
	public void loadChildren() {
		switch(member.getPersistenceType()) {
		case 2:
		case 3:
				children=new FieldTreeNode[member.getSubFields().size()];

				for(int q=0;q<children.length;q++) {
					// Sub-fields are fetched by position, so the order of the sub-field collection
					// sets the order of the children.
					CmpField currentField=(CmpField)ObjectUtils.getElement(member.getSubFields(),q);

					if(member.getPersistenceType()==3) {
						try {
							// Type 3 looks up the sub-field by name among the reflected fields of
							// the member's type. Type 2 uses bean properties of the
							// member's type.
							children[q]=new FieldTreeNode(treeModelListener,this,context,member.getFieldType().getField(currentField.getName()),null,currentField);
						}
						catch(NoSuchFieldException e) {
							// A missing field throws away the children built so far and leaves the
							// node with none, instead of a partly filled array.
							children=new FieldTreeNode[0];
							return;
						}
					}
					else {
						try {
							BeanInfo beanInfo=Introspector.getBeanInfo(member.getFieldType());

							children[q]=new FieldTreeNode(treeModelListener,this,context,null,ObjectUtils.getPropertyDescriptor(beanInfo,currentField.getName()),currentField);
						}
						catch(IntrospectionException e) {
							children=new FieldTreeNode[0];
							return;
						}
					}
				}
				break;
		case 4:
			children=new FieldTreeNode[1];
			children[0]=new FieldTreeNode(treeModelListener,this,context,null,null,member.getPrimaryKeyField());
			// A label set here takes the place of the member's name in toString.
			children[0].setLabel("Primary Key");
			break;
		case 5:
		case 7:
		case 8:
			children=new FieldTreeNode[2];
			children[0]=new FieldTreeNode(treeModelListener,this,context,null,null,member.getMapping(true).getPrimaryKeyField());
			children[0].setLabel("Entity Key");
			children[1]=new FieldTreeNode(treeModelListener,this,context,null,null,member.getMapping(true).getValueField());
			children[1].setLabel("Value");
			break;
		case 6:
			children=new FieldTreeNode[3];
			children[0]=new FieldTreeNode(treeModelListener,this,context,null,null,member.getMapping(true).getPrimaryKeyField());
			children[0].setLabel("Entity Key");
			children[1]=new FieldTreeNode(treeModelListener,this,context,null,null,((MapMappingDescriptor)member.getMapping(true)).getKeyMapping());
			children[1].setLabel("Map Key");
			children[2]=new FieldTreeNode(treeModelListener,this,context,null,null,member.getMapping(true).getValueField());
			children[2].setLabel("Value");
			break;
		default:
			throw new InternalError("Unhandled persistence type: "+member.getPersistenceType());
		}
	}

	/**
	 * Only persistenceType changes clear the cache and notify the listener; other property names
	 * are ignored.
	 */
	public void propertyChange(PropertyChangeEvent pce) {
		if(pce.getPropertyName().equals("persistenceType")) {
			pendingChild=null;
			children=null;

			if(treeModelListener!=null)
				treeModelListener.treeStructureChanged(new TreeModelEvent(this,(TreePath)(null)));
		}
	}

	public boolean getAllowsChildren() {
		return !isLeaf();
	}

	@Override
	public int getChildCount() {
		// A node without a member has no children, and codes outside the listed ones also give 0.
		if(member==null)
			return 0;

		switch(member.getPersistenceType()) {
		case -1:
		case 0:
		case 1:
			return 0;
		case 2:
			return member.getSubFields().size();
		case 3:
			return member.getSubFields().size();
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

	/**
	 * A node is a leaf when it has no member or its code is -1, 0 or 1; every other code counts as
	 * a branch.
	 */
	@Override
	public boolean isLeaf() {
		if(member!=null)
			switch(member.getPersistenceType()) {
				case -1:
				case 0:
				case 1:
					return true;

				default:
					return false;
			}

		return true;
	}

	public Field getField2() {
		return field;
	}

	/**
	 * Returns "fields" for codes 2 through 8 and "field" otherwise, including when there is no
	 * member.
	 */
	public String getType() {
		if(member==null)
			return "field";

		switch(member.getPersistenceType()) {
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			return "fields";

		case -1:
		case 0:
		case 1:
			return "field";
		}
		return "field";
	}

	public EntityDescriptor2 getContext() {
		return context;
	}

	public CmpField getMember() {
		return member;
	}
}
