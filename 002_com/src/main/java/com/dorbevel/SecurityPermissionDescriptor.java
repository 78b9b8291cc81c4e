/*
 * Holds a security-permission's description and permission-spec text, taken from the child
 * elements of a DOM node. writeXml writes both back as a security-permission element.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;

public class SecurityPermissionDescriptor implements XmlWritable {
    private String description;

    private String permissionSpec;

    public SecurityPermissionDescriptor(Node xmlNode) {
        description = XMLUtils.getChildValue(xmlNode,
                "description");

        permissionSpec = XMLUtils.getChildValue(xmlNode,
                "security-permission-spec");
    }

    /* (non-Javadoc)
     * @see com.dorbevel.XmlWritable#writeXml(java.io.PrintWriter, java.lang.String)
     */
    public void writeXml(PrintWriter writer, String indent) {
        // Both child elements are written every time, with no null checks, even if the source node
        // lacked them.
        writer.println(indent + "<security-permission>");

        writer.println(indent + "\t<description>"
                + XMLUtils.escape(description) + "</description>");

        writer.println(indent + "\t<security-permission-spec>"
                + XMLUtils.escape(permissionSpec)
                + "</security-permission-spec>");

        writer.println(indent + "</security-permission>");

    }
}
