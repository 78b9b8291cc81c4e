/*
 * Holds one config-property entry (a name, type, declared value and optional override) that is
 * read from a DOM element or built from arguments, and writes it back as XML. createConfigProperty
 * passes the name, type and effective value to EnvEntry.createTypedValue to get a typed object.
 * The effective value is the override when one is set, otherwise the declared value. writeXml
 * emits only the declared value, while readOverride and writeOverride handle a separate form where
 * the name is an attribute and the value is the element text.
 */
package com.dorbevel;

import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConfigPropertyDescriptor extends AbstractDescribable implements
        XmlWritable {
    private String configPropertyType;

    private String configPropertyValue;

    private String overrideValue;

    /**
     * The override wins whenever it is non-null. For example, declared "10" with override "20"
     * passes "20", and with no override it passes "10".
     */
    public Object createConfigProperty() throws InstantiationException {
        return EnvEntry
                .createTypedValue(
                        "config-property",
                        "config-property-type",
                        getName3(),
                        configPropertyType,
                        overrideValue == null ? configPropertyValue
                                : overrideValue);
    }

    public void setValue(String value) {
        configPropertyValue = value;
    }

    public ConfigPropertyDescriptor(String nameAttr, String description,
            String type, String value) {
        // The name is stored through setClassName, while writeXml and writeOverride read the name
        // back with getName3.
        setClassName(nameAttr);
        setDescription(description);

        this.setType(type);

        configPropertyValue = value;
    }

    /**
     * Each child element that is not ignorable fills one field, and a repeated tag keeps its last
     * value. Tags that are absent leave their fields null, so writeXml later skips them.
     */
    public ConfigPropertyDescriptor(Node node) throws InstantiationException {
        // Read the config-property subtags
        NodeList tempNodes = node.getChildNodes();

        // With no child list, every field stays unset and no exception is raised.
        if (tempNodes != null) {
            for (int index = 0; index < tempNodes.getLength(); index++) {
                Node currentNode = tempNodes.item(index);
                String nodeName = currentNode.getNodeName();
                if (!XMLUtils.isIgnorableNodeName(nodeName)) {
                    String value = XMLUtils.getStringValue(currentNode);
                    if (nodeName.equals("description")) {
                        setDescription(value);
                    } else if (nodeName.equals("config-property-name")) {
                        setClassName(value);
                    } else if (nodeName.equals("config-property-type")) {
                        configPropertyType = value;
                    } else if (nodeName.equals("config-property-value")) {
                        configPropertyValue = value;
                    } else {
                        // Any unexpected child aborts construction, so an element with extra tags
                        // cannot be loaded.
                        throw new InstantiationException(
                                "Unknown config-property subtag: " + nodeName);
                    }
                }
            }
        }
    }

    public void setOverrideValue(String ov) {
        overrideValue = ov;
    }

    public void setType(String c) {
        configPropertyType = c;
    }

    /**
     * Writes only the declared value, never the override. Each child element is emitted only when
     * its field is non-null.
     */
    public void writeXml(PrintWriter pw, String indent) {

        pw.println(indent + "<config-property>");
        if (getDescription() != null) {
            pw.println(indent + "\t" + "<description>"
                            + XMLUtils.escape(getDescription())
                            + "</description>");
        }
        if (getName3() != null) {
            pw.println(indent + "\t" + "<config-property-name>"
                            + XMLUtils.escape(getName3())
                            + "</config-property-name>");
        }
        if (configPropertyType != null) {
            pw.println(indent + "\t" + "<config-property-type>"
                    + XMLUtils.escape(configPropertyType)
                    + "</config-property-type>");
        }

        if (configPropertyValue != null) {
            pw.println(indent + "\t" + "<config-property-value>"
                    + XMLUtils.escape(configPropertyValue)
                    + "</config-property-value>");
        }

        pw.println(indent + "</config-property>");
    }

    /**
     * Writes an entry only when the override adds something. For example, declared "10" with
     * override "10" writes nothing, override "20" writes one line, and a null declared value with
     * any override always writes.
     */
    public void writeOverride(PrintWriter writer, String indent) {
        if (overrideValue != null) {
            if (configPropertyValue == null
                    || !configPropertyValue.equals(overrideValue)) {
                writer.println(indent + "<config-property name=\""
                                + getName3() + "\">"
                                + XMLUtils.escape(overrideValue)
                                + "</config-property>");
            }
        }
    }

    /**
     * Replaces any earlier override with the node's text value.
     */
    public void readOverride(Node node) {
        overrideValue = XMLUtils.getStringValue(node);
    }

}
