/*
 * Models one resource-env-ref entry of a deployment descriptor. The Node constructor reads its
 * name, description and type from child elements, and loadLocation later takes a location
 * attribute from a separate mapping element. writeTo prints the entry back as XML lines and
 * writeMapping prints the mapping. Parsing is strict: it rejects any unknown child element and any
 * entry lacking a name or type.
 */
package com.dorbevel.server.deployment;

import com.dorbevel.TextPageWriter;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResourceEnvironmentReference extends AbstractDescribable implements TextPageWriter {
	/**
	 * Class name of the referenced resource, taken from resource-env-ref-type; the Node
	 * constructor requires it.
	 */
	protected String type;

	/**
	 * Resolved resource object handed out by getValue; this class never assigns it, while
	 * ResourceReference fills it during loadLocation or on the first getValue call.
	 */
	protected Object value;

	/**
	 * Set only by loadLocation and null until then, in which case writeMapping leaves out the
	 * location attribute.
	 */
	protected String location;
	
	// CONSTRUCTORS

	public ResourceEnvironmentReference() { }
	
	public ResourceEnvironmentReference(Node node) throws InstantiationException {
		NodeList list = node.getChildNodes();

		if (list!=null) {
			for (int i=0;i<list.getLength();i++) {				
				Node child = list.item(i);
				String n = child.getNodeName();
				// Comment children are skipped by node name so they do not reach the unknown-tag
				// error below.
				if (XMLUtils.isComment(n)) continue;

				String v = XMLUtils.getStringValue(child);

				// A repeated subtag overwrites the earlier value, so the last one wins.
				if (n.equals("resource-env-ref-name"))
					setName(v);
				else if (n.equals("description"))
					setDescription(v);
				else if (n.equals("resource-env-ref-type"))
					type = v;
				else throw new InstantiationException ("Unknown resource-env-ref tag: "+n);
					
			}
		}
		
		// These checks run after the loop, so the subtags may appear in any order.
		if (getName()==null)
			throw new InstantiationException(
				"resource-env-ref tag with missing resource-env-ref-name subtag");
		if (type==null)
			throw new InstantiationException(
				"resource-env-ref tag with missing resource-env-ref-type subtag");
	}
	
	
	// INTERFACE
	
	public String getLocation() { return this.location; }
	public String getType() { return this.type; }
	
	public void writeTo(PrintWriter out, String indent) {
		out.println(indent+"<resource-env-ref>");
		
		if (getDescription()!=null)
			out.println(indent+"\t<description>"+
				XMLUtils.escapeXml(getDescription())+"</description>");
		
		if (getName()!=null)
			out.println(indent+"\t<resource-env-ref-name>"+
				XMLUtils.escapeXml(getName())+"</resource-env-ref-name>");
		else
			out.println(indent+"\t<resource-env-ref-name>unnamed</resource-env-ref-name>");
		
		// The DataSource default only applies to objects made with the no-argument constructor,
		// since the Node constructor guarantees a type.
		if (type!=null)
			out.println(indent+"\t<resource-env-ref-type>"+
				XMLUtils.escapeXml(type)+"</resource-env-ref-type>");
		else
			out.println(indent+"\t<resource-env-ref-type>"+
				"javax.sql.DataSource</resource-env-ref-type>");
		
		out.println(indent+"</resource-env-ref>");
	}

	
	public void loadLocation(Node node) throws InstantiationException {
		this.location = XMLUtils.getAttributeValue(node,"location");
	}
		
	public void writeMapping(PrintWriter out, String indent) {

		out.print(indent+"<resource-ref-mapping name=\""+XMLUtils.escapeXml(getName())+"\"");

		if (this.location!=null)
			out.print(" location=\""+XMLUtils.escapeXml(this.location)+"\"");

		out.println(" />");
	}	

	public Object getValue() throws InstantiationException {
		return this.value;
	}
	
	public String toString() {
		return getName()+" (type "+this.type+")";
	}
	
}
