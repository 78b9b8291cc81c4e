/*
 * Represents an EJB module entry and reads it from either of two XML forms: a <module> element
 * with <ejb> and <alt-dd> children, or an element with remote and path attributes. toString writes
 * the attribute form and writeXml the <module> form, so the remote flag appears only in the
 * attribute form.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;

public class EjbModule extends ModuleEntry
{
  private boolean remote;

  public void writeDescriptorEntry(PrintWriter pw,String indent) {
    pw.println(indent+this);
  }

  public String toString() {
    return ("<ejb-module remote=\""+remote+"\" path=\""+XMLUtils.escapeXml(getPath())+"\" />");
  }

  public boolean isRemote() {
    return remote;
  }

  public void writeXml(PrintWriter pw,String indent) {
    pw.println(indent+"<module>");
    pw.println(indent+"\t<ejb>"+XMLUtils.escapeXml(path)+"</ejb>");
    if(altDd!=null)
      pw.println(indent+"\t<alt-dd>"+XMLUtils.escapeXml(altDd)+"</alt-dd>");
    pw.println(indent+"</module>");
  }

  public EjbModule(String path) {
    super(path);
  }

  /**
   * Only the attribute form sets remote, and only for the value "true" in any letter case; a
   * missing path in either form is rejected.
   */
  public EjbModule(Node node) throws InstantiationException {
    super(node);
    if(node.getNodeName().equals("module")) {
      path=XMLUtils.getChildStringValue(node,"ejb");
      altDd=XMLUtils.getChildStringValue(node,"alt-dd");
    }
    else {
      remote="true".equalsIgnoreCase(XMLUtils.getAttribute(node,"remote"));
      path=XMLUtils.getAttribute(node,"path");
    }
    if(path==null)
      throw new InstantiationException("Missing 'path' attribute in <ejb-module> tag");
  }
}
