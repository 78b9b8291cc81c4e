/*
 * Models an EJB module entry whose name is its path. It is built either directly from a path or
 * from a DOM node, and writes itself back out in one of two XML shapes.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 *
 * <b>Note:</b> the name of this entry is its path.
 *
 */

public class EjbModule2 extends AbstractNamedEntry
{
  private boolean remote;

  public boolean isRemote()
  {
    return remote;
  }

  public String toString () {
    return "<ejb-module remote=\"" + this.remote + "\" path=\"" + XMLUtils.encode(this.getName()) + "\" />";
  }

  public EjbModule2 (String path)
  {
    super (path);
  }

  /**
   * Accepts two element shapes. A <module> element gives the name from child <ejb> and an optional
   * <alt-dd>; any other element gives the path and remote attributes. Remote stays false in the
   * first form.
   */
  public EjbModule2 (Node node)
    throws InstantiationException
  {
    super (node);
    if (node.getNodeName().equals("module")) {
        this.name = XMLUtils.getChildText(node, "ejb");
        this.altDd = XMLUtils.getChildText(node, "alt-dd");
    }
    else {
        this.remote = "true".equalsIgnoreCase(XMLUtils.getAttribute(node,"remote"));
        this.name = XMLUtils.getAttribute(node,"path");
    }

    
    if (this.name == null)
      throw new InstantiationException ("Missing 'path' attribute in <ejb-module> tag");
  }

  public void writeTo (PrintWriter out,String indent) {

    out.println(indent + this);
  }
  
  /**
   * Writes the <module> form, which carries no remote flag; writeTo instead prints the attribute
   * form from toString.
   */
  public void writeXml (PrintWriter out, String indent) {
       out.println(indent + "<module>");
       out.println(indent + "\t<ejb>"+XMLUtils.encode(this.name)+"</ejb>");
       if (this.altDd != null)
         out.println(indent + "\t<alt-dd>"+XMLUtils.encode(this.altDd)+"</alt-dd>");
       out.println(indent + "</module>");
  
  }  
}
