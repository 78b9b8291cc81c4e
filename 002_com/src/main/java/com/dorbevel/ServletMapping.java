/*
 * Holds one servlet-name to url-pattern mapping, read from a servlet-mapping element or set
 * directly, and writes it back as XML. Parsing and the setter both normalize the URL pattern, and
 * writing fills in defaults for unset fields.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Represents an xml document of the form
 * <p/>
 * <code>
 * <p/>
 * <pre>
 * <!ELEMENT servlet-mapping (servlet-name, url-pattern)>
 * </pre>
 * <p/>
 * </code>
 */
public class ServletMapping implements XmlWritable {
    private String servletName;
    private String urlPattern;

    public ServletMapping() {
    }

    /**
     * Accepts only servlet-name and url-pattern children, skipping ignorable nodes; any other
     * child tag, or a missing required one, fails construction.
     */
    public ServletMapping(Node document) throws InstantiationException {
        NodeList nlist = document.getChildNodes();
        if (nlist != null)
            for (int i = 0; i < nlist.getLength(); i++) {
                String name = nlist.item(i).getNodeName();
                if (XMLUtils.isIgnorableNodeName(name))
                    continue;

                if (name.equals("servlet-name"))
                    setServletName(XMLUtils.getStringValue(nlist.item(i)));
                else if (name.equals("url-pattern"))
                    setUrlPattern(XMLUtils.getStringValue(nlist.item(i)));
                else
                    throw new InstantiationException(
                            "servlet-mapping with unknown subtag: " + name);
            }
        if (servletName == null)
            throw new InstantiationException(
                    "Missing 'servlet-name' subtag in servlet-mapping tag");
        if (urlPattern == null)
            throw new InstantiationException(
                    "Missing 'url-pattern' subtag in servlet-mapping tag");
    }

    public String getServletName() {
        return servletName;
    }

    public void setServletName(String servletName) {
        this.servletName = servletName;
    }

    public String getUrlPattern() {
        return urlPattern;
    }

    public void setUrlPattern(String urlPattern) {
        if (urlPattern.startsWith("/*."))
            urlPattern = urlPattern.substring(1);
        else if (!urlPattern.startsWith("/") && !urlPattern.startsWith("*."))
            urlPattern = "/" + urlPattern;
        this.urlPattern = urlPattern;
    }

    public void writeXml(PrintWriter out, String indentation) {
        if (urlPattern == null)
            urlPattern = "/*";
        if (servletName == null)
            servletName = "javax.servlet.http.HttpServlet";

        // Values are XML-escaped, and child elements are indented one tab deeper than the element.
        out.println(indentation + "<servlet-mapping>");
        out.println(indentation + "\t<servlet-name>" +
                            XMLUtils.escape(servletName) +
                            "</servlet-name>");
        out.println(indentation + "\t<url-pattern>" +
                            XMLUtils.escape(urlPattern) +
                            "</url-pattern>");
        out.println(indentation + "</servlet-mapping>");
    }
}
