/*
 * Holds one client module of an application descriptor: its path, optional alt-dd, hex deployment
 * time, auto-start flag, user and argument list. The Node constructor reads either a module
 * element with a java child or a client-module element with a path attribute, and hands any
 * arguments child to parseArguments. writeDescriptorEntry writes the client-module form back out,
 * and writeXml writes the module form.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ClientModule extends ModuleEntry {
	private long deploymentTime;
	private String[] arguments;
	private boolean autoStart;
	private String user;

	/**
	 * Replaces arguments with the value attributes of the argument elements, in document order.
	 * Nodes that XMLUtils treats as comments are skipped, and any other child or an argument
	 * without a value aborts with InstantiationException. When there are no argument elements the
	 * result is an empty array, not null.
	 */
	public void parseArguments(Node child) throws InstantiationException {
		List list = new ArrayList();
		NodeList args = child.getChildNodes();
		if (args != null)
			for (int j = 0; j < args.getLength(); j++) {
				Node arg = args.item(j);
				String tag = arg.getNodeName();
				if (!XMLUtils.isCommentName(tag))
					if (!tag.equals("argument")) {
						throw new InstantiationException("Unknown arguments subnode: " + tag);
					} else {
						String value = XMLUtils.getAttribute(arg, "value");
						if (value == null)
							throw new InstantiationException("argument node with no specified value attribute in client-module");
						list.add(value);
					}
			}
		this.arguments = (String[])list.toArray(new String[list.size()]);
	}

	public void writeDescriptorEntry(PrintWriter out, String indent) {
		// Deployment time is written in hex, matching the radix-16 parse in the Node constructor;
		// -1 prints as ffffffffffffffff, which parseLong rejects, so reading it back keeps the -1
		// default.
		out.print(indent + "<client-module path=\"" + XMLUtils.escapeXml(getPath()) + "\" deployment-time=\"" + Long.toHexString(this.deploymentTime) + "\" auto-start=\"" + isAutoStart() + '\"');
		if (this.user != null)
			out.print(" user=\"" + XMLUtils.escapeXml(this.user) + '\"');
		// Null arguments give a self-closing element; an empty array still writes an empty
		// arguments block.
		if (this.arguments != null) {
			out.println(">");
			out.println(indent + "\t<arguments>");
			for (int i = 0; i < this.arguments.length; i++)
				out.println(indent + "\t\t<argument value=\"" + XMLUtils.escapeXml(this.arguments[i]) + "\" />");
			out.println(indent + "\t</arguments>");
			out.println(indent + "</client-module>");
		} else {
			out.println(" />");
		}
	}

	public String toString() {
		return "<client-module path=\"" + getPath() + "\" deployment-time=\"" + Long.toHexString(this.deploymentTime) + "\" auto-start=\"" + isAutoStart() + "\" />";
	}

	public long getDeploymentTime() {
		return this.deploymentTime;
	}

	public void setDeploymentTime(long deploymentTime) {
		this.deploymentTime = deploymentTime;
	}

	public void writeXml(PrintWriter out, String indent) {
		out.println(indent + "<module>");
		out.println(indent + "\t<java>" + XMLUtils.escapeXml(this.path) + "</java>");
		if (this.altDd != null)
			out.println(indent + "\t<alt-dd>" + XMLUtils.escapeXml(this.altDd) + "</alt-dd>");
		out.println(indent + "</module>");
	}

	public boolean isAutoStart() {
		return this.autoStart;
	}

	/**
	 * Never returns null, so ClientApplication.run can pass the result straight to main.
	 */
	public String[] getArguments() {
		if (this.arguments == null)
			return new String[0];
		return this.arguments;
	}

	public String getUser() {
		return this.user;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setArguments(String[] args) {
		this.arguments = args;
	}

	private final void initDeploymentTime() {
		this.deploymentTime = -1L;
	}

	public ClientModule(String path) {
		super(path);
		initDeploymentTime();
	}

	public ClientModule(Node node) throws InstantiationException {
		super(node);
		initDeploymentTime();
		this.path = XMLUtils.getChildStringValue(node, "java");
		// Any value other than a case-insensitive true, including a missing attribute, leaves
		// auto-start off.
		this.autoStart = "true".equalsIgnoreCase(XMLUtils.getAttribute(node, "auto-start"));
		this.user = XMLUtils.getAttribute(node, "user");
		// A java child takes precedence over a path attribute; the error message names the element
		// that lacked both.
		if (this.path == null)
			this.path = XMLUtils.getAttribute(node, "path");
		if (this.path == null)
			if (node.getNodeName().equals("module"))
				throw new InstantiationException("Missing <java> tag in <module> tag");
			else
				throw new InstantiationException("Missing path tag in <client-module> tag");
		String timestr = XMLUtils.getAttribute(node, "deployment-time");
		if (timestr != null)
			try {
				// Parsed as hex; a malformed value is ignored and the time stays -1.
				this.deploymentTime = Long.parseLong(timestr, 16);
			} catch (NumberFormatException e) {}
		NodeList children = node.getChildNodes();
		if (children == null)
			return;
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			String tag = child.getNodeName();
			if (!XMLUtils.isCommentName(tag)) {
				if (tag.equals("arguments")) {
					parseArguments(child);
					continue;
				}
				// java was already read into path above, so it is skipped here rather than
				// rejected as unknown.
				if (tag.equals("java"))
					continue;
				if (tag.equals("alt-dd"))
					this.altDd = XMLUtils.getStringValue(child);
				else
					throw new InstantiationException("Unknown client-module subtag: " + tag);
			}
		}
	}
}
