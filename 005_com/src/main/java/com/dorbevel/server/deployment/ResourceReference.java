/*
 * Extends the resource-env-ref model to a resource-ref entry, adding the authentication mode and
 * sharing scope read from the descriptor. loadLocation then reads the matching mapping element and
 * records the location and a three-state container-managed-transactions flag. From that element's
 * children it either builds a JMS queue, topic or connection factory directly, or stores
 * lookup-context attributes for a JNDI lookup. getValue performs that lookup on its first call and
 * caches the result in value, while writeTo and writeMapping print both parts back as XML.
 */
package com.dorbevel.server.deployment;

import com.dorbevel.QueueConnectionConfig;
import com.dorbevel.TextPageWriter;
import com.dorbevel.TopicConnectionConfig;
import com.dorbevel.server.jms.DorbevelQueue;
import com.dorbevel.server.jms.DorbevelTopic;
import com.dorbevel.server.jms.DorbevelXAQueueConnectionFactory;
import com.dorbevel.server.jms.DorbevelXATopicConnectionFactory;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResourceReference extends ResourceEnvironmentReference implements TextPageWriter {
	/**
	 * Environment for the JNDI lookup, with the lookup name stored under the extra key
	 * context-location; null unless a lookup-context element was loaded.
	 */
	protected Hashtable contextAttributes;

	protected boolean containerAuthentication;
	/**
	 * Resources are shareable unless res-sharing-scope says Unshareable, which matches writeTo
	 * printing the scope only in that case.
	 */
	protected boolean shareable = true;    

	// 0 = unspecified, 1 = false, 2 = true
	protected byte containerManagedTransactions;
	
	// CONSTRUCTORS

	
	public ResourceReference(Node node) throws InstantiationException {
	
		// The implicit super() call runs the empty base constructor, so this loop does all the
		// parsing itself using res-ref element names instead of resource-env-ref ones.
		NodeList list = node.getChildNodes();

		if (list!=null) {
			for (int i=0;i<list.getLength();i++) {				
			
				Node child = list.item(i);
				String n = child.getNodeName();
				if (XMLUtils.isComment(n)) continue;

				String v = XMLUtils.getStringValue(child);

				if (n.equals("res-ref-name"))
					setName(v);
				else if (n.equals("description"))
					setDescription(v);
				else if (n.equals("res-type"))
					type = v;
				else if (n.equals("res-auth")) {
					// Any value other than Container, compared case-insensitively, including a
					// null one, means application authentication.
					containerAuthentication = "Container".equalsIgnoreCase(v);
				}
				else if (n.equals("res-sharing-scope")) {
					// Unlike res-auth this comparison is case-sensitive, and any other value
					// aborts parsing; the message includes the name only if res-ref-name came
					// earlier.
					if("Shareable".equals(v))
						shareable = true;
					else if("Unshareable".equals(v))
						shareable = false;
					else throw new InstantiationException(
						"Illegal res-sharing-scope value: '"+v+"' "+
						"for resource-ref"+
						(getName()==null ? "" : " '"+getName()+"'")+
						", legal values are 'Shareable' and 'Unshareable'");
						
				}
				else throw new InstantiationException ("Unknown resource-ref tag: "+n);
					
			}
		}

		
		if (getName()==null)
			throw new InstantiationException(
				"resource-ref tag with missing res-ref-name subtag");
		if (type==null)
			throw new InstantiationException(
				"resource-ref tag with missing res-type subtag");
	}

	
	// INTERFACE
	
	public String getLocation() { return this.location; }
	public String getType() { return this.type; }
		
  	
	public void writeTo(PrintWriter out, String indent) {
		out.println(indent+"<resource-ref>");
		
		if (getDescription()!=null)
			out.println(indent+"\t<description>"+
				XMLUtils.escapeXml(getDescription())+"</description>");
		
		if (getName()!=null)
			out.println(indent+"\t<res-ref-name>"+
				XMLUtils.escapeXml(getName())+"</res-ref-name>");
		else
			out.println(indent+"\t<res-ref-name>unnamed</res-ref-name>");
		
		if (type!=null)
			out.println(indent+"\t<res-type>"+
				XMLUtils.escapeXml(type)+"</res-type>");
		else
			out.println(indent+"\t<res-type>"+
				"javax.sql.DataSource</res-type>");
		
		// res-auth is always written, as Application when the container flag is false.
		out.println(indent+"\t<res-auth>"+
			(containerAuthentication ? "Container" : "Application")+
			"</res-auth>");

		if(!shareable)
			out.println(indent+"\t<res-sharing-scope>Unshareable</res-sharing-scope>");
			
		out.println(indent+"</resource-ref>");
	}

	
	public void loadLocation(Node node) throws InstantiationException {
		this.location = XMLUtils.getAttributeValue(node,"location");

		String value =
			XMLUtils.getAttributeValue(node,"container-managed-transactions");

		if(value!=null) {
			// Stores the attribute in the three-state encoding, for example 'false' becomes 1; an
			// absent attribute leaves the earlier value, which starts at 0.
			if(value.equals("true")) containerManagedTransactions = 2;
			else if(value.equals("false")) containerManagedTransactions = 1;
			else if(value.equals("unspecified")) containerManagedTransactions = 0;
			else throw new InstantiationException(
				"Illegal 'container-managed-transactions' attribute value: '"+
				value+"', legal values are 'true', 'false', and 'unspecified'");
				
		}
		
		NodeList list = node.getChildNodes();

		if (list!=null) {
			for (int i=0;i<list.getLength();i++) {				
				Node child = list.item(i);
				String n = child.getNodeName();
				if (XMLUtils.isComment(n)) continue;

				// Every other non-comment child is treated as a resource definition, and if
				// several appear each later one replaces value.
				if (n.equals("lookup-context")) parseLookupContext(child);
				else parseResourceSubtag(n,child);
			}
		}

	}
	
	protected void parseLookupContext(Node node) throws InstantiationException {
		String location = XMLUtils.getAttributeValue(node,"location");
		if(location==null) throw new InstantiationException(
			"Missing 'location' attribute in lookup-context tag");

		Map map = new HashMap();
		// The lookup name travels in the same map as the context attributes so one Hashtable holds
		// everything; getValue and writeMapping remove it again before use.
		map.put("context-location",location);
		
		NodeList list = node.getChildNodes();

		if (list!=null) {
			for (int i=0;i<list.getLength();i++) {				
				Node child = list.item(i);
				String n = child.getNodeName();
				if (XMLUtils.isComment(n)) continue;
				
				if(!n.equals("context-attribute")) throw new InstantiationException(
					"Illegal lookup-context subtag: "+n);
				
				String a = XMLUtils.getAttributeValue(child,"name");
				String v = XMLUtils.getAttributeValue(child,"value");
				
				// Both name and value are checked for null before insertion, which also keeps the
				// later Hashtable copy from failing, since Hashtable rejects null keys and values.
				if(a==null) throw new InstantiationException(
					"Missing name attribute in context-attribute tag");
				if(v==null) throw new InstantiationException(
					"Missing value attribute in context-attribute tag");
					
				// A repeated attribute name keeps the last value.
				map.put(a,v);
			}
		}

		// Each lookup-context replaces any earlier one rather than merging with it.
		this.contextAttributes = new Hashtable(map);
	}
							
	protected void parseResourceSubtag(String name, Node node) throws InstantiationException {
		
		try {
			if (name.equals("queue-connection-factory"))
				value = 
					new DorbevelXAQueueConnectionFactory(new QueueConnectionConfig(node),null);
			else if (name.equals("topic-connection-factory"))
				value = 
					new DorbevelXATopicConnectionFactory(new TopicConnectionConfig(node),null);
			else if (name.equals("queue"))
				value = new DorbevelQueue(node,null);
			else if (name.equals("topic"))
				value = new DorbevelTopic(node,null);
			else throw new InstantiationException("Unknown resource-ref-mapping subtag: "+name);
		}catch(UnknownHostException e) {
			// UnknownHostException from the JMS object constructors is rewrapped so callers only
			// have to handle InstantiationException.
			throw new InstantiationException(
				"Unknown host in resource-ref-mapping tag: "+e.getMessage());
		}
	}
	
	public void writeMapping(PrintWriter out, String indent) {

		out.print(indent+"<resource-ref-mapping name=\""+XMLUtils.escapeXml(getName())+"\"");

		// The attribute is omitted for the unspecified state, so 0 is written as absence and reads
		// back as 0.
		if(containerManagedTransactions!=0)
			out.print(" container-managed-transactions=\""+
				transactionsToString(containerManagedTransactions)+"\"");
		
		// With a lookup context the element gets a body and the location attribute is not written;
		// otherwise it is a self-closing element carrying location if set.
		if(this.contextAttributes!=null) {
			out.println(">");

			out.println(indent+"\t<lookup-context location=\""+
				XMLUtils.escapeXml((String)contextAttributes.get("context-location"))+"\">");

			// Works on a copy so that removing context-location does not alter the stored
			// attributes.
			Map map = new HashMap(contextAttributes);
			map.remove("context-location");
			
			XMLUtils.writeAttributeMap(
				map, "context-attribute",out,"name","value",indent+"\t\t");
			out.println(indent+"\t</lookup-context>");
			out.println(indent+"</resource-ref-mapping>");
		} else {
			if (this.location!=null)
				out.print(" location=\""+XMLUtils.escapeXml(this.location)+"\"");
			out.println(" />");
		}
	}
	
	public Object getValue() throws InstantiationException {
		// The lookup runs only while value is null, so a value already built by
		// parseResourceSubtag or cached by an earlier call skips JNDI; a null lookup result leads
		// to another lookup on the next call.
		if(this.contextAttributes!=null && value==null) {
			Hashtable env = new Hashtable(contextAttributes);
			// context-location is taken out so it is not passed to InitialContext as an
			// environment property.
			String location = (String)env.remove("context-location");
			try {
				InitialContext me = new InitialContext(env);
				value = me.lookup(location);
			} catch(NamingException e) {
				throw new InstantiationException(
					"Error accessing lookup-context for resource '"+this.getName()+"': "+e);
			}
		}
		return this.value;
	}
	
	public String toString() {
		return getName()+" (type "+this.type+")";
	}

	public byte getContainerManagedTransactions() {
		return this.containerManagedTransactions;
	}

	/**
	 * Inverse of the encoding in loadLocation: 1 gives false, 2 gives true, and 0 or any other
	 * number gives unspecified.
	 */
	public static String transactionsToString(int val) {
		switch(val) {
			case 1 : return "false";
			case 2 : return "true";
			default : return "unspecified";
		} 
	}
}
