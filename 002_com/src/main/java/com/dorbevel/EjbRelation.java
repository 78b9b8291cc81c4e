/*
 * Represents an ejb-relation between exactly two relationship roles, parsed from a DOM element or
 * created with two named placeholder roles. The parsing constructor walks the element's children,
 * applying description and name, filling the roles in order and rejecting any other tag. writeXml
 * emits the relation element with its optional description and name, then both roles, in swapped
 * order when reversed is set.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.deployment.InvalidEJBAssemblyException;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EjbRelation extends AbstractDescribable implements XmlWritable
{
    public String toString() 
    {
        return ("[Relationship: " +
		firstRole + " : " +
		secondRole + "]");
    }
    
    public EjbRelation (String className)
    {
	setClassName (className);
	// Both roles exist from the start, so writeXml and the role getters never meet a null role on
	// this path.
	firstRole  = new EjbRelationshipRole (this, "First role");
	secondRole = new EjbRelationshipRole (this, "Second role");
    }
    
    public EjbRelation (Node resultSet) throws InstantiationException
    {
	NodeList nodes = resultSet.getChildNodes();
	
	if (nodes != null)
        {
	    for (int i = 0; i < nodes.getLength(); i++)
            {
		Node node = nodes.item(i);
		String name = node.getNodeName();
		
		if (!XMLUtils.isSkippableNodeName(name))
                {
		    if (name.equals ("description"))
		        setDescription (XMLUtils.getStringValue (node));
		    else
                    if (name.equals ("ejb-relation-name"))
		        setClassName (XMLUtils.getStringValue (node));
		    else
                    if (name.equals ("ejb-relationship-role"))
                    {
			// The first role tag fills firstRole and any later one goes to secondRole, so document
			// order decides which role is first.
			if (firstRole == null)
                            firstRole = new EjbRelationshipRole (this, node);
			else
                            secondRole = new EjbRelationshipRole (this, node);
		    }
		    else
		        throw new InvalidEJBAssemblyException ("Unknown ejb-relation subtag: " + name, "22.5");
		}
	    }
	}
	
	// secondRole is set only after firstRole, so a null here covers both zero and one role tag;
	// either case is rejected.
	if (secondRole == null)
	    throw new InvalidEJBAssemblyException ("ejb-relation must contain two (no more, no less) ejb-relationship-role tags", "22.5");
    }
    
    EjbRelationshipRole firstRole;
    EjbRelationshipRole secondRole;
    /**
     * Package-visible and false by default; it only changes the order in which writeXml emits the
     * two roles.
     */
    boolean reversed;
    
    public EjbRelationshipRole getSecondRole()
    {
	return secondRole;
    }
    
    public EjbRelationshipRole getFirstRole()
    {
	return firstRole;
    }
    
    public void writeXml (PrintWriter writer, String indent) throws IOException
    {
	writer.println (indent + "<ejb-relation>");
	
	if (getDescription () != null)
	    writer.println (indent + "\t<description>" +  XMLUtils.encodeXml (getDescription ()) + "</description>");
	
	if (getName3 () != null)
	    writer.println (indent + "\t<ejb-relation-name>" +  XMLUtils.encodeXml (getName3 ()) + "</ejb-relation-name>");
	
	if (reversed)
        {
	    secondRole.writeXml (writer, indent + "\t");
	    firstRole.writeXml (writer, indent + "\t");
	}
	else
        {
	    firstRole.writeXml (writer, indent + "\t");
	    secondRole.writeXml (writer, indent + "\t");
	}
	
	writer.println (indent + "</ejb-relation>");
    }
}
