/*
 * Holds a logger definition read from an XML logger element: the required class attribute, any
 * nested property name/value pairs and an enabled flag. The constructor reads the element and its
 * property children. writeXml writes the same shape back out and uses a self-closing tag when no
 * properties were collected. The enabled flag is neither read from nor written to XML and changes
 * only through setEnabled.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.util.Properties;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LoggerConfig
        implements XmlWritable
{
    private boolean enabled;
    private String className;
    private Properties properties;

    public String getClassName()
    {
        return className;
    }

    public Properties getProperties()
    {
        return properties;
    }

    public void addProperty(String name, String value)
    {
        // properties stays null until the first property is added, so getProperties can return
        // null. writeXml relies on that null to choose the self-closing form.
        if (properties == null) {
            properties = new Properties();
        }
        properties.put(name, value);
    }

    public void writeXml(PrintWriter writer, String indent)
    {
        // The tag is left open here so that either branch below can close it.
        writer.print(new StringBuffer().append(indent).append("<logger class=\"").append(XMLUtils.escapeXml(className)).append('"').toString());

        if (properties != null)
        {
            writer.println(">");
            // Properties go to XMLUtils.writeAttributeMap with element name "property", attribute
            // names "name" and "value", and an indent one tab deeper.
            XMLUtils.writeAttributeMap(properties, "property", writer, "name", "value", new StringBuffer().append(indent).append('\t').toString());
            writer.println(new StringBuffer().append(indent).append("</logger>").toString());
        }
        else
        {
            writer.println("/>");
        }
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public LoggerConfig(Node node)
            throws InstantiationException
    {
        String name = null;
        String value = null;
        Node child = null;
        className = XMLUtils.getAttribute(node, "class");

        // A missing class attribute fails the whole construction.
        if (className == null) {
            throw new InstantiationException("logger tag with missing class attribute");
        }
        NodeList nodelist = node.getChildNodes();

        if (nodelist == null) {
            return;
        }
        // Only direct children named "property" are read, and every other child node is skipped. A
        // repeated name overwrites the earlier value in the Properties map.
        for (int i = 0; i < nodelist.getLength(); i++)
        {
            child = nodelist.item(i);
            name = child.getNodeName();
            if (!name.equals("property"))
                continue;
            name = XMLUtils.getAttribute(child, "name");
            value = XMLUtils.getAttribute(child, "value");

            // Each property needs both attributes, so property name="x" without a value throws,
            // naming "x" in the message.
            if (name == null) {
                throw new InstantiationException("property tag with missing name attribute");
            }

            if (value == null) {
                throw new InstantiationException(new StringBuffer().append("property tag '").append(name).append("' is missing a value attribute").toString());
            }
            addProperty(name, value);
        }
    }
}
