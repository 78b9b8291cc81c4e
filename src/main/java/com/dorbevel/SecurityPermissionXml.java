/*
 * Holds one security-permission element read from a DOM node, namely its optional description and
 * its permission spec, and writes it back as XML with escaped text under a given indentation
 * prefix.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;

public class SecurityPermissionXml implements XmlWritable {
	private String description;
	private String permissionSpec;

	public SecurityPermissionXml(Node root) {
		description = XMLUtils.getChildStringValue(root, "description");
		permissionSpec = XMLUtils.getChildStringValue(root, "security-permission-spec");
	}

	public void writeXml(PrintWriter writer, String prefix) {
		writer.println(prefix + "<security-permission>");
		// A null description omits its element, while the spec element is written in every case.
		if (description != null) {
			writer.println(prefix + "\t<description>"
				+ XMLUtils.escapeXml(description) + "</description>");
		}

		writer.println(prefix
			+ "\t<security-permission-spec>"
			+ XMLUtils.escapeXml(permissionSpec)
			+ "</security-permission-spec>");

		writer.println(prefix + "</security-permission>");
	}
}
