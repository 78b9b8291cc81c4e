package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*** A single servlet mapping of a web application, as read from and
 * written to the web application XML file.
 ***/
public class ServletMapping2 implements XmlWritable {
    private String servletName;
    private String urlPattern;

    public String getServletName() {
        return servletName;
    }

    /*** Set the servlet name of this mapping
     * @param servletName the name of the servlet to map to
     **/
    public void setServletName(String servletName) {
        this.servletName = servletName;
    }

    public String getUrlPattern() {
        return urlPattern;
    }

    /*** Set the url pattern for this mapping
     * @param urlPattern the url pattern to map
     **/
    public void setUrlPattern(String urlPattern) {
        // convert "/*.x" to "*.x"
        if (urlPattern.startsWith("/*."))
            urlPattern = urlPattern.substring(1);
        else if (!urlPattern.startsWith("/") && !urlPattern.startsWith("*."))
            urlPattern = "/" + urlPattern;
        this.urlPattern = urlPattern;
    }

    /**
     * Missing values are replaced by defaults in the fields themselves, so after one call the
     * getters no longer return null.
     */
    public void writeXml(PrintWriter out, String pad) {
      if( urlPattern == null ) {
         // To avoid a NPE...
         urlPattern = "/*";
      }
      if( servletName == null ) {
         // To avoid a NPE...
         servletName = "javax.servlet.http.HttpServlet";
      }
      // Values are escaped so that characters such as < and & in a name or pattern keep the
      // written file well-formed.
      out.println(pad + "<servlet-mapping>");
      out.println(pad + "\t<servlet-name>" + XMLUtils.escapeXml(servletName) +
                  "</servlet-name>");
      out.println(pad + "\t<url-pattern>" + XMLUtils.escapeXml(urlPattern) +
                  "</url-pattern>");
      out.println(pad + "</servlet-mapping>");
    }

    /**
     * Both fields stay null until set.
     */
    public ServletMapping2() {

    }

    /*** Reads the mapping from a <servlet-mapping> element; both the
     * servlet name and the url pattern are required.
     **/
    public ServletMapping2(Node xmlNode) throws InstantiationException {
        // Every child other than a comment must be servlet-name or url-pattern. A repeated subtag
        // overwrites the earlier value.
        NodeList l = xmlNode.getChildNodes();
        if (l != null) {
            for (int i = 0; i < l.getLength(); i++) {
                String name = l.item(i).getNodeName();
                if (!XMLUtils.isCommentName(name)) {
                    if (name.equals("servlet-name"))
                        setServletName(XMLUtils.getStringValue(l.item(i)));
                    else if (name.equals("url-pattern"))
                        setUrlPattern(XMLUtils.getStringValue(l.item(i)));
                    else
                        throw new InstantiationException("servlet-mapping with unknown subtag: " + name);
                }
            }
        }
        // Checked only after all children are read, so the two subtags may come in either order.
        if (servletName == null)
            throw new InstantiationException("Missing 'servlet-name' subtag in servlet-mapping tag");
        if (urlPattern == null)
            throw new InstantiationException("Missing 'url-pattern' subtag in servlet-mapping tag");
    }
}
