/*
 * Holds one web-resource-collection of a web security constraint: a name, a description, a list of
 * URL patterns and a bit set of HTTP methods. The DOM constructor adds a leading slash to URL
 * patterns where needed and sets one bit for each method name it knows. writeXml writes the same
 * elements back, with one http-method element per set bit in GET, POST, PUT, DELETE order. Adding
 * or removing a pattern fires a property change.
 */
package com.dorbevel;

import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WebResourceCollection extends AbstractDescribable implements
		XmlWritable {
	protected List urlPatterns = new ArrayList();
	// bit flags: 1=GET, 2=POST, 4=PUT, 8=DELETE
	protected int httpMethods;

	public int getHttpMethods() {
		return httpMethods;
	}

	public void setHttpMethods(int httpMethods) {
		this.httpMethods = httpMethods;
	}

	public WebResourceCollection() {
	}


	public WebResourceCollection(Node m) {
		NodeList nl = m.getChildNodes();

		if (nl != null) {
			for (int j = 0; j < nl.getLength(); j++) {
				Node n = nl.item(j);
				String nn = n.getNodeName();

				if (nn.equals("web-resource-name")) {
					setClassName(XMLUtils.getStringValue(n));
				} else if (nn.equals("url-pattern")) {
					String s = XMLUtils.getStringValue(n);
					
					if(s != null) {
						// prefix a slash unless it is an extension pattern ("*.ext")
						if (!s.startsWith("/") && !s.startsWith("*.")) {
							s = "/" + s;
						}
						addUrlPattern(s);
					}
				} else if (nn.equals("description")) {
					setDescription(XMLUtils.getStringValue(n));
				} else if (nn.equals("http-method")) {
					String name = XMLUtils.getStringValue(n);

					// Names match ignoring case, and a repeated name sets the same bit again. For
					// example, GET and PUT give 1|4 = 5; any other method name is dropped.
					if ("GET".equalsIgnoreCase(name)) {
						httpMethods |= 1;
					} else if ("POST".equalsIgnoreCase(name)) {
						httpMethods |= 2;
					} else if ("PUT".equalsIgnoreCase(name)) {
						httpMethods |= 4;
					} else if ("DELETE".equalsIgnoreCase(name)) {
						httpMethods |= 8;
					}
				}
			}
		}

		// Only this constructor applies the Unnamed default. After the no-argument constructor the
		// name stays null, and writeXml then leaves out web-resource-name.
		if (getName3() == null) {
			setClassName("Unnamed");
		}
	}

	public void addUrlPattern(String pattern) {
		urlPatterns.add(pattern);
		firePropertyChanged("urlPatterns", null, pattern);
	}

	public List getUrlPatterns() {
		return urlPatterns;
	}

	public void writeXml(PrintWriter out, String indent) throws IOException {
		out.println(indent + "<web-resource-collection>");

		if (getName3() != null) {
			out.println(indent + "\t<web-resource-name>"
					+ XMLUtils.encode(getName3()) + "</web-resource-name>");
		}

		if (getDescription() != null) {
			out.println(indent + "\t<description>"
					+ XMLUtils.encode(getDescription()) + "</description>");
		}

		if (urlPatterns != null) {
			XMLUtils.writeTextElements(urlPatterns, "url-pattern", out, indent + "\t");
		}

		// When no bits are set, no http-method element is written.
		if (httpMethods != 0) {
			if ((httpMethods & 1) != 0) {
				out.println(indent + "\t<http-method>GET</http-method>");
			}

			if ((httpMethods & 2) != 0) {
				out.println(indent + "\t<http-method>POST</http-method>");
			}

			if ((httpMethods & 4) != 0) {
				out.println(indent + "\t<http-method>PUT</http-method>");
			}

			if ((httpMethods & 8) != 0) {
				out.println(indent + "\t<http-method>DELETE</http-method>");
			}
		}

		out.println(indent + "</web-resource-collection>");
	}

	/**
	 * Reports the removed pattern as the old value. An index out of range makes List.remove throw
	 * before any event is fired.
	 */
	public void removeUrlPattern(int index) {
		firePropertyChanged("urlPatterns", urlPatterns.remove(index), null);
	}

}
