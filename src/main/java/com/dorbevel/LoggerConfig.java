package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.util.Properties;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * In-memory form of a logger element with a required class attribute and name/value property
 * children. writeXml writes back the same shape.
 */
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

    public void addProperty(String s, String s1)
    {
        // Properties stay null until the first one is added. writeXml uses this null to choose the
        // self-closing tag.
        if (properties == null) {
            properties = new Properties();
        }
        properties.put(s, s1);
    }

    public void writeXml(PrintWriter printwriter, String s)
    {
        // The class name is escaped because it sits inside a double-quoted attribute.
        printwriter.print(new StringBuffer().append(s).append("<logger class=\"").append(XMLUtils.escapeXml(className)).append('"').toString());

        if (properties != null)
        {
            printwriter.println(">");
            XMLUtils.writeAttributeMap(properties, "property", printwriter, "name", "value", new StringBuffer().append(s).append('\t').toString());
            printwriter.println(new StringBuffer().append(s).append("</logger>").toString());
        }
        else
        {
            printwriter.println("/>");
        }
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean flag)
    {
        enabled = flag;
    }

    /**
     * The class attribute is required. enabled starts false until setEnabled is called.
     */
    public LoggerConfig(Node node)
            throws InstantiationException
    {
        String s = null;
        String s1 = null;
        Node node1 = null;
        className = XMLUtils.getAttribute(node, "class");

        if (className == null) {
            throw new InstantiationException("logger tag with missing class attribute");
        }
        NodeList nodelist = node.getChildNodes();

        if (nodelist == null) {
            return;
        }
        for (int i = 0; i < nodelist.getLength(); i++)
        {
            node1 = nodelist.item(i);
            s = node1.getNodeName();
            // Children that are not property elements, including text and comments, are ignored.
            if (!s.equals("property"))
                continue;
            s = XMLUtils.getAttribute(node1, "name");
            s1 = XMLUtils.getAttribute(node1, "value");

            if (s == null) {
                throw new InstantiationException("property tag with missing name attribute");
            }

            // Both name and value are required. A repeated name keeps its last value.
            if (s1 == null) {
                throw new InstantiationException(new StringBuffer().append("property tag '").append(s).append("' is missing a value attribute").toString());
            }
            addProperty(s, s1);
        }
    }
}
