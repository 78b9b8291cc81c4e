/*
 * Holds method descriptors read from an exclude-list XML element, plus an optional description,
 * and writes the same structure back out. The constructor fills the list from the node's children.
 * writeXml emits it again, indenting each nested level by one more tab.
 */
package com.dorbevel;

import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExcludeList extends AbstractDescribable implements XmlWritable {
    private List excludes;

    /**
     * The list is created on first add, so a list read from an element with no method children
     * keeps excludes null.
     */
    public void addExclude(MethodDescriptor s) {
        if(excludes == null) {
            excludes = new ArrayList();
        }
        excludes.add(s);
    }

    public ExcludeList(Node node) throws InstantiationException {
        NodeList childNodes = node.getChildNodes();

        if (childNodes != null)
            for (int i = 0; i < childNodes.getLength(); ++i) {
                Node child = childNodes.item(i);

                String name = child.getNodeName();
                // Names that XMLUtils treats as ignorable are skipped before the tag checks.
                if (XMLUtils.isIgnorable(name)) {
                    continue;
                } else if (name.equals("description")) {
                    setDescription(XMLUtils.getStringValue(child));
                } else if (name.equals("method")) {
                    addExclude(new MethodDescriptor(child));
                } else {
                    // Any other child aborts construction, so one unknown tag rejects the whole
                    // element.
                    throw new InstantiationException("Unknown exclude-list subtag: '" + name + "'");
                }
            }
    }

    public List getExcludes() {
        if (excludes == null) {
            // With nothing added, callers get the shared immutable empty list rather than null.
            return Collections.EMPTY_LIST;
        } else {
            return excludes;
        }
    }

    public void writeXml(PrintWriter out, String indent) throws IOException {

        out.println(indent + "<exclude-list>");

        if (getDescription() != null) {
            out.println(indent + "\t<description>" + XMLUtils.encode(getDescription()) + "</description>");
        }

        if (excludes != null) {
            // Each descriptor is written one tab deeper than the enclosing exclude-list tags.
            XMLUtils.writeAll(excludes, out, indent + '\t');
        }

        out.println(indent + "</exclude-list>");
    }
}
