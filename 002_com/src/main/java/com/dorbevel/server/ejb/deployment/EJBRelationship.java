/*
 * Describes a relationship between two roles, each an EJBRelationshipRole built with this
 * relationship as its owner. The name constructor creates two roles labelled 'First role' and
 * 'Second role'. The Node constructor builds them from the ejb-relationship-role elements in
 * document order and rejects any count other than two. _fy writes the relation back with both
 * roles, in reverse order when flipped is set.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel._na;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EJBRelationship extends AbstractDescribable
    implements _na
{

    public EJBRelationship(String name)
    {
        _ba(name);
        firstRole = new EJBRelationshipRole(this, "First role");
        secondRole = new EJBRelationshipRole(this, "Second role");
    }

    public EJBRelationship(Node n)
        throws InstantiationException
    {
        NodeList nl = n.getChildNodes();
        if(nl != null)
        {
            for(int i = 0; i < nl.getLength(); i++)
            {
                Node child = nl.item(i);
                String nodeName = child.getNodeName();
                // Children for which _dob is true are skipped before any tag check, so they never
                // reach the unknown-subtag error.
                if(XMLUtils._dob(nodeName))
                    continue;
                if(nodeName.equals("description"))
                {
                    _by(XMLUtils.getStringValue(child));
                    continue;
                }
                if(nodeName.equals("ejb-relation-name"))
                {
                    _ba(XMLUtils.getStringValue(child));
                    continue;
                }
                if(!nodeName.equals("ejb-relationship-role"))
                    throw new InvalidEJBAssemblyException("Unknown ejb-relation subtag: " + nodeName, "22.5");
                // The first role element fills firstRole, the second fills secondRole, and any
                // further one is rejected.
                if(firstRole == null)
                    firstRole = new EJBRelationshipRole(this, child);
                else if(secondRole == null)
                    secondRole = new EJBRelationshipRole(this, child);
                else
                    throw new InvalidEJBAssemblyException("ejb-relation must contain two (no more, no less) ejb-relationship-role tags", "22.5");
            }

        }
        // Testing secondRole alone covers both zero and one roles, since it is only filled after
        // firstRole; a node with no child list also fails here.
        if(secondRole == null)
            throw new InvalidEJBAssemblyException("ejb-relation must contain two (no more, no less) ejb-relationship-role tags", "22.5");
        else
            return;
    }

    public void _fy(PrintWriter out, String indent)
        throws IOException
    {
        out.println(indent + "<ejb-relation>");
        if(_bu() != null)
            out.println(indent + "\t<description>" + XMLUtils._fz(_bu()) + "</description>");
        if(_av() != null)
            out.println(indent + "\t<ejb-relation-name>" + XMLUtils._fz(_av()) + "</ejb-relation-name>");
        // Only the written order changes; getFirstRole and getSecondRole still return the roles in
        // parsed order.
        if(flipped)
        {
            secondRole._fy(out, indent + "\t");
            firstRole._fy(out, indent + "\t");
        } else
        {
            firstRole._fy(out, indent + "\t");
            secondRole._fy(out, indent + "\t");
        }
        out.println(indent + "</ejb-relation>");
    }

    public EJBRelationshipRole getFirstRole()
    {
        return firstRole;
    }

    public EJBRelationshipRole getSecondRole()
    {
        return secondRole;
    }

    public String toString()
    {
        return "[Relationship: " + firstRole + " : " + secondRole + "]";
    }

    EJBRelationshipRole firstRole;

    EJBRelationshipRole secondRole;

    /**
     * Package-visible and false unless set from outside this class; when true, _fy writes
     * secondRole before firstRole.
     */
    boolean flipped;
}
