/*
 * Describes a resource-provider element with a name attribute, a class attribute, an optional
 * description and a set of name/value properties. The constructor reads these from a DOM element,
 * and writeXml writes them back in the same layout. Properties are kept in a map that is created
 * only when the first property tag is found.
 */
package com.dorbevel;

import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResourceProviderDescriptor extends AbstractDescribable implements
        XmlWritable {
    private String className;

    /**
     * Stays null when the element has no property tags, so getProperties can return null.
     */
    private Map properties;

    public ResourceProviderDescriptor() {
        super();
    }

    /**
     * The name attribute goes through setClassName, while the class attribute is stored in this
     * class's own className field that getClassName reads.
     */
    public ResourceProviderDescriptor(Node node) throws InstantiationException {
        setClassName(XMLUtils.getAttributeValue(node, "name"));

        className = XMLUtils.getAttributeValue(node, "class");

        // Read the property and description subtags
        NodeList tempNodes = node.getChildNodes();

        if (tempNodes != null) {
            for (int index = 0; index < tempNodes.getLength(); index++) {
                Node currentNode = tempNodes.item(index);
                String nodeName = currentNode.getNodeName();
                if (!XMLUtils.isIgnorableNodeName(nodeName)) {
                    if (nodeName.equals("property")) {

                        String name = XMLUtils.getAttributeValue(currentNode,
                                "name");

                        String value = XMLUtils.getAttributeValue(currentNode,
                                "value");

                        // Both attributes are required; a property missing either one aborts
                        // construction.
                        if (name == null)
                            throw new InstantiationException(
                                    "property tag with missing name attribute");

                        if (value == null)
                            throw new InstantiationException(
                                    "property tag with missing value attribute");

                        // Created on first use. A repeated property name keeps the later value.
                        if (properties == null)
                            properties = new HashMap();

                        properties.put(name, value);
                    } else if (nodeName.equals("description")) {
                        setDescription(XMLUtils.getStringValue(currentNode));
                    } else {
                        // Any other child that is not ignorable is rejected.
                        throw new InstantiationException("Unknown property subtag: "
                                + nodeName);
                    }
                }
            }
        }
    }

    public Map getProperties() {
        return properties;
    }

    /**
     * Falls back to getClassName when no name is set. Since getClassName here returns "" rather
     * than null, the fallback is never null.
     */
    public String getName3() {
        if (super.getName3() == null)
            return getClassName();

        return super.getName3();
    }

    /* (non-Javadoc)
     * @see com.dorbevel.XmlWritable#writeXml(java.io.PrintWriter, java.lang.String)
     */
    public void writeXml(PrintWriter writer, String indent) throws IOException {

        writer.print(indent + "<resource-provider");
        if (getName3() != null) {
            writer
                    .print(" name=" + "\"" + XMLUtils.escape(getName3())
                            + "\"");
        }

        // Always written; an unset class appears as class="".
        writer.print(" class=" + "\"" + XMLUtils.escape(getClassName())
                + "\"");

        writer.println(">");

        if (getDescription() != null) {
            writer
                    .println(indent
                            + "\t"
                            + "<description>"
                            + XMLUtils.escape(getDescription())
                            + "</description>");
        }

        if (properties != null) {
            // Each map entry becomes a property element with name and value attributes, indented
            // one tab deeper.
            XMLUtils.writeProperties(properties, "property", writer,
                            "name", "value", indent + "\t");
        }

        // Close the element
        writer.println(indent + "</resource-provider>");
        return;
    }

    /**
     * Returns "" instead of null so callers and escape always get a string.
     */
    public String getClassName() {
        if (className == null)
            return "";

        return className;
    }
}
