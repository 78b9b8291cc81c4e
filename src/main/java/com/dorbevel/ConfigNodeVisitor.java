/*
 * Callbacks for processing one configuration node in three roles: as an element, as an attribute
 * and as a child. Each role has a step that reads from a DOM node, one that writes XML at an
 * indent, and steps that combine the node with another node by merge, assign or copy. Only the
 * attribute and child roles have an override step. Reading, merging and overriding may throw
 * InstantiationException, while writing, assigning and copying declare no exceptions.
 */
package com.dorbevel;

public interface ConfigNodeVisitor
{
	boolean      readElement(ConfigNode node, org.w3c.dom.Node from)
		       throws InstantiationException;
	public void  writeElement(ConfigNode node, java.io.PrintWriter to, String indent);
	public void  mergeElement(ConfigNode node, ConfigNode from)
			throws InstantiationException;
	public void  copyElement(ConfigNode node, ConfigNode from);
	public void  assignElement(ConfigNode node, ConfigNode from);

	public boolean  readAttribute(ConfigNode node, org.w3c.dom.Node from)
			throws InstantiationException;
	public void writeAttribute(ConfigNode node, java.io.PrintWriter to, String indent);
	
	public void mergeAttribute(ConfigNode node, ConfigNode from)
			throws InstantiationException;
	public void overrideAttribute(ConfigNode node, ConfigNode from)
			throws InstantiationException;
	public void assignAttribute(ConfigNode node, ConfigNode from);
	public void copyAttribute(ConfigNode node, ConfigNode from);
	
	public boolean readChild(ConfigNode node, org.w3c.dom.Node from)
		throws InstantiationException;
	public void writeChild(ConfigNode node, java.io.PrintWriter to, String indent);
	public void mergeChild(ConfigNode node, ConfigNode from)
		throws InstantiationException;
	public void overrideChild(ConfigNode node, ConfigNode from)
		throws InstantiationException;
	public void assignChild(ConfigNode node, ConfigNode from);
	public void copyChild(ConfigNode node, ConfigNode from);
}
