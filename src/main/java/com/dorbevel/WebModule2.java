/*
 * Describes a web module read from either a <module> element with a <web> child or a <web-module>
 * element with id and path attributes, and writes it back in both forms. Three strings work
 * together: path holds the web URI as read, uri overrides it in getPath when set, and id falls
 * back to the effective path without its .war suffix. The context root defaults to '/' and is only
 * read from the <module> form.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;

public class WebModule2 extends ModuleEntry {

    /**
     * get the id of this module.
     */
    public String getId() {
        // With no id, the effective path minus a trailing '.war' serves instead: 'shop.war' gives
        // 'shop', while 'docs' stays 'docs'.
        if(id==null) {
            String path=getPath();
            if (path.endsWith(".war"))
                path=path.substring(0,path.lastIndexOf("."));   
            return path;         
        }
        return id;
    }

    public void setId(String id) {
        this.id=id;
    }

    /**
     * get the path of this module.
     */
    public String getPath() {
        // An explicitly set uri takes precedence over the stored path.
        if(uri!=null)
        	return uri;
        return super.getPath();
    }

    /**
     * Returns the stored path even when uri overrides getPath.
     */
    public String getWebUri() {
        return path;
    }

    public String getContextRoot() {
        return contextRoot;
    }

    public String toString() {
        // Writes the derived id, so an entry read without one gains an id on output; the path
        // attribute is the stored path, not uri.
        return "<web-module id=\"" + XMLUtils.escapeXml(getId()) +
        "\" path=\"" + XMLUtils.escapeXml(path) + "\" />";
    }

    public void writeDescriptorEntry(PrintWriter out,String prefix) {
        out.println(prefix + this);
    }

    public void writeXml(PrintWriter out, String prefix) {
        out.println(prefix + "<module>");
        out.println(prefix + "\t<web>");
        out.println(prefix + "\t\t<web-uri>"+XMLUtils.escapeXml(path)+"</web-uri>");
        out.println(prefix + "\t\t<context-root>"+XMLUtils.escapeXml(contextRoot)+"</context-root>");
        out.println(prefix + "\t</web>");
        if (altDd != null)
            out.println(prefix + "\t<alt-dd>"+XMLUtils.escapeXml(altDd)+"</alt-dd>");
        out.println(prefix + "</module>");
    }

    public void setUri(String uri) {
    	this.uri=uri;
    }

    // -------------------------------------------------------------------------

    public WebModule2(String path) {
        super(path);

        this.initDefaults();
    }

    private final void initDefaults() {
        this.contextRoot = "/";
    }

    // -------------------------------------------------------------------------

    public WebModule2(Node n) throws InstantiationException {

        super(n);
        // Defaults are applied after super, so the altDd read from the node is kept and
        // contextRoot starts as '/'.
        this.initDefaults();

        if(n.getNodeName().equals("module")) {
            Node webNode = XMLUtils.getChildNode(n, "web");
            // <module>
            //    <web>
            //       <web-uri>
            //       <context-root>
            if(webNode == null)
                throw new InstantiationException("No <web> tag found in <module> tag");
            // The id is optional in this form, and getId derives one when it is absent.
            this.id=XMLUtils.getAttribute(webNode, "id");

            this.path = XMLUtils.getChildStringValue(webNode, "web-uri");

            if(this.path == null)
                throw new InstantiationException("Missing <web-uri> tag in <web> tag");

            this.contextRoot = XMLUtils.getChildStringValue(webNode, "context-root");

            // An absent <context-root> falls back to '/'.
            if(this.contextRoot == null)
                this.contextRoot = "/";
        }
        else {
            // <web-module>
            this.id = XMLUtils.getAttribute(n, "id");
            // In the attribute form both id and path are required, while the context root keeps
            // its '/' default.
            if(this.id == null)
                throw new InstantiationException("Missing 'id' attribute in <web-module> tag");
            this.path = XMLUtils.getAttribute(n, "path");
            if(this.path == null)
                throw new InstantiationException("Missing 'path' attribute in <web-module> tag");
        }
    }

    // -------------------------------------------------------------------------

    protected String id;
    protected String contextRoot;
    protected String uri;
}
