/*
 * Holds a connector module whose only data is its name. The name is read from the text of a
 * "connector" child of a DOM node and written back in one of two shapes: writeXml produces a
 * module element wrapping a connector element, and writeTo produces a connector-module element
 * that carries the name as an attribute.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;

public class ConnectorModule extends AbstractNamedEntry {
    public ConnectorModule(String name) {
        super(name);
    }
    
    public ConnectorModule(Node connectorNode) throws InstantiationException {
        super(connectorNode);
        name = XMLUtils.getChildValue(connectorNode, "connector");
        // A missing connector child aborts construction, so every instance built from XML has a
        // non-null name.
        if (name == null) {
            throw new InstantiationException(
                    "connector tag with missing value"
            );
        }
    }
    
    public void writeXml(PrintWriter out, String indent) {
        out.println(indent + "<module>");
        out.println(indent + "\t<connector>" + XMLUtils.encode(name) + "</connector>");
        out.println(indent + "</module>");
    }

    /**
     * This uses getName() while writeXml reads the field directly, so a subclass override of
     * getName only affects this output.
     */
    public void writeTo(PrintWriter out, String indent) {
        out.println(indent + "<connector-module name=\""
                + XMLUtils.encode(getName()) + "\">");
        out.println(indent + "</connector-module>");
    }
}
