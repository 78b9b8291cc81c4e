/*
 * Holds a web module that is read from one of two XML shapes and written back as either. One shape
 * is an application-descriptor module element with a web child; the other is a web-module element
 * with id and path attributes. name holds the web-uri or path, moduleId the id when one was read,
 * and contextRoot defaults to "/" in both shapes. overrideName changes only what getName returns,
 * and through it a derived getId; the path in the XML output stays the same.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;

public class WebModule extends AbstractNamedEntry {
    
    protected String moduleId;
    protected String overrideName;
    protected String contextRoot;
    
    /**
     * This produces the web-module shape, with the id from getId, so it may be derived, and the
     * path from the raw name field. writeTo prints exactly this string.
     */
    public String toString() {
        return "<web-module id=\"" + XMLUtils.encode(getId()) + "\" path=\""
             + XMLUtils.encode(name) + "\" />";
    }

    public WebModule(String name) {
        super(name);
        contextRoot = "/";
    }
    
    public WebModule(Node webNode) throws InstantiationException {
        super(webNode);
        contextRoot = "/";

        // A node named module is read as the descriptor shape, and any other node name is read as
        // a web-module element.
        if (webNode.getNodeName().equals("module")) {
            webNode = XMLUtils.getChildNode(webNode, "web");            
            
            if (webNode == null) {
                throw new InstantiationException(
                        "No <web> tag found in <module> tag");
            }
            // The id is optional in this shape; when it is null, getId derives one from the name.
            moduleId = XMLUtils.getAttribute(webNode, "id");
            name = XMLUtils.getChildValue(webNode, "web-uri");
            if (name == null) {
                throw new InstantiationException(
                        "Missing <web-uri> tag in <web> tag");
            }

            // just as optional
            contextRoot = XMLUtils.getChildValue(webNode, "context-root");
            // getChildValue returned null for a missing context-root and overwrote the default, so
            // "/" is restored here.
            if (contextRoot == null) {
                contextRoot = "/";
            }
        } else {
            // In the web-module shape both id and path are required, and contextRoot keeps its "/"
            // default because this shape has no context root.
            moduleId = XMLUtils.getAttribute(webNode, "id");
            if (moduleId == null) {
                throw new InstantiationException(
                        "Missing 'id' attribute" + " in <web-module> tag");
            }

            name = XMLUtils.getAttribute(webNode, "path");
            if (name == null) {
                throw new InstantiationException(
                        "Missing 'path' attribute" + " in <web-module> tag");
            }
        }
    }
    
    public String getPath() {
        return name;
    }

    public String getName() {
        if (overrideName != null)
            return overrideName;
        return super.getName();
    }

    /**
     * @internal
     */
    public void setOverrideName(String overrideName) {
        this.overrideName = overrideName;
    }

    public String getContextRoot() {
        return contextRoot;
    }
    
    // do not confuse my getName as generally used in this class
    // with the getName of the web-application tag!
    public String getId() {
        // When no id was read, one is derived from getName by removing a trailing .war. For
        // example, shop.war gives shop, a.b.war gives a.b, and shop stays shop. Because getName is
        // used, an override name changes the derived id.
        if (moduleId == null) {
            String name = getName();
            if (name.endsWith(".war")) {
                name = name.substring(0, name.lastIndexOf("."));
            }
            return name;
        }
        
        return moduleId;
    }

    public void writeTo(PrintWriter out, String indent) {
        out.println(indent + toString());
    }

    /**
     * This writes the descriptor shape from the raw name field, so an override name never reaches
     * the web-uri, and it always writes a context-root element.
     */
    public void writeXml(PrintWriter out, String indent) {
        out.println(indent + "<module>");
        out.println(indent + "\t<web>");
        out.println(indent + "\t\t<web-uri>" + XMLUtils.encode(name)
                           + "</web-uri>");

        out.println(indent + "\t\t<context-root>" + XMLUtils.encode(contextRoot)
                           + "</context-root>");
        out.println(indent + "\t</web>");
        out.println(indent + "</module>");
    }   
}
