/*
 * Parses a logger element into a required class name plus a Properties map of its property
 * children, and writeXml emits the same shape back. The enabled flag is held only in memory: the
 * constructor never reads it and writeXml never writes it.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.util.Properties;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A logger tag: the logger class and its properties.
 *
 */
public class LoggerEntry implements XmlWritable
{
	private boolean   enabled;
	private String    className;
	private Properties properties;

	public boolean isEnabled()
	{
		return enabled;
	}

	public LoggerEntry(Node root)
	throws InstantiationException
	{
		className = XMLUtils.getAttributeValue(root, "class");

		// This check runs before any child is read, so a missing class attribute rejects the
		// element outright.
		if (className == null)
			throw new InstantiationException("logger tag with missing class attribute");

		// Every child element must be a property element. Any other element makes the constructor
		// throw; non-element nodes such as whitespace text ("#text") or comments are skipped.
		NodeList nodes = root.getChildNodes();

		if (nodes != null)
		{
			for (int i=0;i<nodes.getLength();i++)
			{
				Node node = nodes.item(i);

				String nodeName = node.getNodeName();

				if (nodeName.equals("property"))
				{
					String key = XMLUtils.getAttributeValue(node, "name");
					String val =  XMLUtils.getAttributeValue(node, "value");

					if (key == null)
						throw new InstantiationException("property tag with missing name attribute");

					if (val == null)
						throw new InstantiationException("property tag '" + key + "' is missing a value attribute");

					putProperty(key, val);
				}
				else if (node.getNodeType() == Node.ELEMENT_NODE)
				{
					throw new InstantiationException("Unknown logger subtag: "+nodeName);
				}
			}
		}
	}

	public Properties getProperties()
	{
		return this.properties;
	}

	public void putProperty(String key, String value)
	{
		// The map is created on first use. An element with no property children leaves it null, so
		// getProperties returns null and writeXml skips the block.
		if (properties == null)
			properties = new Properties();

		// A repeated property name overwrites the earlier value.
		properties.put(key, value);
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public void writeXml(PrintWriter pw, String tab)
	{
		// The class name is escaped because it is written inside a quoted attribute.
		pw.println(tab+"<logger class=\"" + XMLUtils.escapeAttribute( className ) + "\">");

		if (properties != null)
			XMLUtils.writeProperties(properties, "property", pw, "name", "value", tab+"\t");

		pw.println(tab+"</logger>");
	}

	public String getClassName()
	{
		return this.className;
	}
}
