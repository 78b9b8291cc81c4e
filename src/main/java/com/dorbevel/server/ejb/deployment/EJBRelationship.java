/*
 * Models a relationship between two roles. It is either built from a name with two placeholder
 * roles or parsed from an ejb-relation element. The parser fills the roles in the order their tags
 * appear, and writeXml writes the element back with its description, name and both roles.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.XmlWritable;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EJBRelationship extends AbstractDescribable
        implements XmlWritable {

    //fields for both sides of the relationship

    EJBRelationshipRole firstRole;
    EJBRelationshipRole secondRole;
    /**
     * When true, writeXml writes secondRole before firstRole. The fields themselves are not
     * swapped, so getFirstRole still returns the role that was parsed first.
     */
    boolean flipped;

    /**
     * Leaves out the description and name when they are null and writes both roles one tab deeper.
     */
    public void writeXml(PrintWriter printWriter, String string) throws IOException {
        printWriter.println(string + "<ejb-relation>");
        if (getDescription() != null) {
            printWriter.println(string + "\t<description>" +
                    XMLUtils.escapeXml(getDescription()) + "</description>");
        }
        if (getName6() != null) {
            printWriter.println(string + "\t<ejb-relation-name>" + XMLUtils.escapeXml(getName6()) + "</ejb-relation-name>");
        }

        if ( flipped ) {
            secondRole.writeXml( printWriter, string + '\t' );
            firstRole.writeXml( printWriter, string + '\t' );
        }
        else {

            firstRole.writeXml( printWriter, string + '\t' );
            secondRole.writeXml( printWriter, string + '\t' );
        }

        printWriter.println( string + "</ejb-relation>");
    }

    public EJBRelationshipRole getFirstRole() {
        return firstRole;
    }

    public EJBRelationshipRole getSecondRole() {
        return secondRole;
    }

    public String toString() {
        return "[Relationship: " + firstRole + " : " + secondRole +']';
    }

    /**
     * Both roles are created here with fixed labels, so writeXml and toString can use them right
     * away.
     */
    public EJBRelationship( String name ) {
        setName(name);

        firstRole = new EJBRelationshipRole( this, "First role" );
        secondRole = new EJBRelationshipRole( this, "Second role" );

    }

    /**
     * Unknown subtags throw an exception. The first role tag fills firstRole, the next one fills
     * secondRole, and a third is rejected.
     */
    public EJBRelationship(Node ejbRelation) throws InstantiationException {
        NodeList nl = ejbRelation.getChildNodes();

        if (nl != null) {
            for (int i = 0; i < nl.getLength(); i++) {
                Node n = nl.item(i);
                String nodeName = n.getNodeName();

                // Comments are skipped before the subtag checks, so they do not reach the
                // unknown-subtag exception.
                if (XMLUtils.isCommentName(nodeName)) {
                    continue;
                }

                if (nodeName.equals("description")) {
                    setDescription(XMLUtils.getStringValue(n));
                }
                else if (nodeName.equals("ejb-relation-name")) {
                    setName(XMLUtils.getStringValue(n));
                }
                else if ( nodeName.equals("ejb-relationship-role")) {
                    if ( firstRole == null ) {
                        firstRole = new EJBRelationshipRole(this, n);
                    }
                    else if ( secondRole == null ) {
                        secondRole = new EJBRelationshipRole(this, n);
                    }
                    else {
                        throw new InvalidEJBAssemblyException("ejb-relation must contain two (no more, no less) ejb-relationship-role tags", "22.5");
                    }
                }
                else {
                    throw new InvalidEJBAssemblyException("Unknown ejb-relation subtag: " + nodeName, "22.5");
                }
            }

        }

        // Checking only secondRole is enough because role tags fill firstRole first. Zero roles or
        // one role both leave secondRole null; for example, a single ejb-relationship-role tag
        // causes this exception.
        if ( secondRole == null ) {
            throw new InvalidEJBAssemblyException("ejb-relation must contain two (no more, no less) ejb-relationship-role tags", "22.5");
        }
    }
}
