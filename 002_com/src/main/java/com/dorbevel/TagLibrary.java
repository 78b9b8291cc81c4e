/*
 * Models a JSP 1.1 tag library descriptor as a DeploymentConfig: version strings, short name, URI,
 * info text and a list of TagDescriptor objects. parseMainNode is given one top-level element at a
 * time and stores it by name, building a TagDescriptor for each tag element. writeDocument writes
 * the XML declaration and DOCTYPE, then calls writeXml for the taglib element. The short name is
 * stored with setClassName and read back with getName3.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Node;

public class TagLibrary extends DeploymentConfig {
	protected String getDtdPath() {
		return "META-INF/web-jsptaglibrary_1_1.dtd";
	}

	/**
	 * These defaults are written when the descriptor has no tlibversion or jspversion element.
	 */
	private String tlibVersion = "1.0";
	private String jspVersion = "1.1";
	private String uri;
	private String location;
	private java.util.List tags = new ArrayList();

	public String getAssemblyDescriptorName() {
		return "META-INF/taglib.tld";
	}

	public String getDescriptorName() {
		return "orion-taglib.tld";
	}

	public String getDeploymentDirName() {
		return "META-INF";
	}

	public TagLibrary() {
		super(null);
	}

	/**
	 * Unknown element names are ignored, and a repeated scalar element replaces the earlier value.
	 */
	public void parseMainNode(Node m) {
		String nn = m.getNodeName();

		if (nn.equals("tlibversion")) {
			tlibVersion = XMLUtils.getStringValue(m);
		} else if (nn.equals("jspversion")) {
			jspVersion = XMLUtils.getStringValue(m);
		} else if (nn.equals("shortname")) {
			setClassName(XMLUtils.getStringValue(m));
		} else if (nn.equals("uri")) {
			uri = XMLUtils.getStringValue(m);
		} else if (nn.equals("info")) {
			setDescription(XMLUtils.getStringValue(m));
		} else if (nn.equals("tag")) {
			addTag(new TagDescriptor(m));
		}
	}

	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * An explicit location takes priority, and otherwise the short name serves as the URI. The uri
	 * field read from the descriptor is not used here.
	 */
	public String getEffectiveUri() {
		if (location == null)
			return getName3();
		else
			return location;
	}

	/**
	 * Writes nothing, so this library produces no separate deployment document.
	 */
	public void writeDeploymentDocument(PrintWriter out) {
	}

	public void writeDocument(PrintWriter out) throws IOException {
		out.println("<?xml version=\"1.0\"?>");
		out.println("<!DOCTYPE taglib PUBLIC \"-//Sun Microsystems, Inc.//DTD JSP Tag Library 1.1//EN\""
				+ " \"http://java.sun.com/j2ee/dtds/web-jsptaglibrary_1_1.dtd\">");
		out.println();
		writeXml(out, "");
	}

	public void writeXml(PrintWriter out, String indent) throws IOException {
		out.println(indent + "<taglib>");
		out.println(indent + "\t<tlibversion>" + XMLUtils.encode(tlibVersion)
				+ "</tlibversion>");
		out.println(indent + "\t<jspversion>" + XMLUtils.encode(jspVersion)
				+ "</jspversion>");
		out.println(indent + "\t<shortname>" + XMLUtils.encode(getName3())
				+ "</shortname>");

		if (uri != null) {
			out.println(indent + "\t<uri>" + XMLUtils.encode(uri) + "</uri>");
		}

		if (getDescription() != null) {
			out.println(indent + "\t<info>" + XMLUtils.encode(getDescription())
					+ "</info>");
		}

		XMLUtils.writeXmlList(getTags(), out, indent + "\t");
		out.println(indent + "</taglib>");
	}

	/**
	 * Tags keep the order in which they were added, and writeXml writes them in that order.
	 */
	public void addTag(TagDescriptor adr) {
		if (tags == null) {
			tags = new ArrayList();
		}

		tags.add(adr);
		firePropertyChanged("tags", null, adr);
	}

	public List getTags() {
		if (tags == null) {
			return Collections.EMPTY_LIST;
		} else {
			return tags;
		}
	}

	/**
	 * Reports the removed tag as the old value. An index out of range makes List.remove throw
	 * before any event is fired.
	 */
	public void removeTag(int index) {
		firePropertyChanged("tags", tags.remove(index), null);
	}

	public String getTlibVersion() {
		return this.tlibVersion;
	}

	public void setTlibVersion(String tlibVersion) {
		this.tlibVersion = tlibVersion;
	}

	public String getJspVersion() {
		return this.jspVersion;
	}

	public void setJspVersion(String jspVersion) {
		this.jspVersion = jspVersion;
	}

	/**
	 * Ignores the given name.
	 */
	public void setResourceName(String name) {
	}

}
