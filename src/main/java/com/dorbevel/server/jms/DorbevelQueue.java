/*
 * Represents a named JMS queue read from an XML node, with a location, an optional description and
 * a persistence mode, and writes itself back out as a queue XML element. Both constructors call
 * initDefaults first, so the persistence type starts at 2 (instant) before any attribute overrides
 * it. The persistence file, its resolved path and the persistence type are transient, so a
 * serialized copy carries only the name, location and description.
 */
package com.dorbevel.server.jms;

import com.dorbevel.ClassPathUtils;
import com.dorbevel.XmlWritable;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.URL;

import javax.jms.Queue;

import org.w3c.dom.Node;

public class DorbevelQueue
	extends DorbevelDestination
	implements Queue, Serializable, XmlWritable
{
	private final static long serialVersionUID = 75984496537616676L;

	protected String name;
	protected String location;
	protected String description;

	/**
	 * Raw persistence-file attribute as written in the XML; persistenceFilePath holds the same
	 * value resolved against the config file URL.
	 */
	protected transient String persistenceFile;
	protected transient String persistenceFilePath;
	protected transient int persistenceType;

	public String getQueueName()
	{
		return name;
	}

	public String getDestinationName()
	{
		return name;
	}

	public String getPersistenceFilePath()
	{
		return persistenceFilePath;
	}

	public void setPersistenceFilePath(String path)
	{
		persistenceFilePath = path;
	}

	public String getLocation()
	{
		return location;
	}

	public void setDescription(String str)
	{
		description = str;
	}

	public void setLocation(String str)
	{
		location = str;
	}

	public String toString()
	{
		return new StringBuffer("[Queue ").append(name).append(']')
			.toString();
	}

	// persistence types: 1 = shutdown, 2 = instant, 3 = instant-all, 4 = none
	public void setPersistenceType(String str) throws InstantiationException
	{
		// Matching is exact, so a different case such as "Instant" is rejected rather than left at
		// the default. A null argument throws NullPointerException from equals.
		if(str.equals("instant"))
			persistenceType = 2;
		else if(str.equals("shutdown"))
			persistenceType = 1;
		else if(str.equals("instant-all"))
			persistenceType = 3;
		else if(str.equals("none"))
			persistenceType = 4;
		else
			throw new InstantiationException("Invalid persistence-type: '" + str + '\'');
	}

	/**
	 * Inverse of setPersistenceType, mapping codes 1 to 4 back to their names. Any other code,
	 * including the 0 a deserialized queue holds, throws InternalError.
	 */
	public static String describePersistenceType(int type)
	{
		switch(type)
		{
			case 1:
				return "shutdown";
			case 2:
				return "instant";
			case 3:
				return "instant-all";
			case 4:
				return "none";
			default:
				throw new InternalError("Unknown persistence-type: " + type);
		}
	}

	/**
	 * Writes a self-closing queue element when there is no description. Otherwise it writes an
	 * open tag, an indented description child and a closing tag. Null attributes are left out, and
	 * every value is XML-escaped.
	 */
	public void writeXml(PrintWriter writer, String indentBase)
	{
		writer.print(indentBase + "<queue");
		if(location != null)
			writer.print(" location=\"" + XMLUtils.escapeXml(location) + '"');
		if(name != null)
			writer.print(" name=\"" + XMLUtils.escapeXml(name) + '"');
		if(persistenceFile != null)
			writer.print(" persistence-file=\"" + XMLUtils.escapeXml(persistenceFile) + '"');
		// "instant" (2) is the default, so it is written only when different; 0, which a deserialized
		// queue holds, is left out too. Reading the XML back restores 2 through initDefaults.
		if(persistenceType != 2 && persistenceType != 0)
			writer.print(" persistence-type=\"" + XMLUtils.escapeXml(describePersistenceType(persistenceType)) + '"');

		if(description != null)
		{
			writer.println(">");
			writer.println(indentBase + "\t<description>" + XMLUtils.escapeXml(description) + "</description>");
			writer.println(indentBase + "</queue>");
		}
		else
		{
			writer.println(" />");
		}
	}

	/**
	 * Type code 1 marks a plain queue; the temporary queues here return 3.
	 */
	public int getDestinationType()
	{
		return 1;
	}

	private final void initDefaults()
	{
		// default persistence type is "instant"
		persistenceType = 2;
	}

	public DorbevelQueue(String name)
	{
		initDefaults();
		
		this.name = name;
	}

	/**
	 * The name check comes last, so a bad persistence type or an unresolvable file URL is reported
	 * before a missing name.
	 */
	public DorbevelQueue(Node node, URL fileUrl) throws InstantiationException
	{
		initDefaults();

		name = XMLUtils.getAttribute(node, "name");
		location = XMLUtils.getAttribute(node, "location");
		description = XMLUtils.getChildStringValue(node, "description");
	
		String t = XMLUtils.getAttribute(node, "persistence-type");
		if(t != null)
			setPersistenceType(t);

		persistenceFile = XMLUtils.getAttribute(node, "persistence-file");
		// The path is resolved only when the config URL is known. Otherwise persistenceFilePath
		// stays null while persistenceFile keeps the raw value.
		if(persistenceFile != null && fileUrl != null)
		{
			try
			{
				persistenceFilePath = ClassPathUtils.resolveUrl(fileUrl, persistenceFile).getFile();
			}
			catch(IOException e)
			{
				// The IOException is rewrapped so that callers handle only InstantiationException.
				throw new InstantiationException("Invalid persistence-file URL: " + e.getMessage());
			}
		}

		if(name == null)
			throw new InstantiationException("queue tag with missing name attribute");
	}
}
