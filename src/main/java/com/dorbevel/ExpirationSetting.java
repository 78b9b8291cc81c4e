/*
 * Holds one expiration setting, a URL pattern and an expires value, read from an XML node's
 * attributes and written back as an expiration-setting element.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;

public class ExpirationSetting
  implements XmlWritable
{
  public int expires;
  public String urlPattern;

  public String getUrlPattern() {
    return this.urlPattern;
  }

  public int getExpires() {
    return this.expires;
  }

  public void writeXml(PrintWriter out, String indent)
  {
    out.write(new StringBuffer().append(indent).append("<expiration-setting").toString());
    if (this.urlPattern != null)
      out.write(new StringBuffer(" url-pattern=\"").append(XMLUtils.escapeXml(this.urlPattern)).append('"').toString());
    // Zero omits the attribute and -1 writes "never", mirroring how the node constructor parses
    // the value.
    if (this.expires != 0)
      if (this.expires == -1)
        out.write(" expires=\"never\"");
      else
        out.write(new StringBuffer(" expires=\"").append(this.expires).append('"').toString());
    out.println(" />");
  }

  /**
   * Leaves urlPattern null and expires 0, so writeXml emits a bare element with no attributes.
   */
  public ExpirationSetting()
  {
  }

  public ExpirationSetting(Node node) throws InstantiationException {
    this.urlPattern = XMLUtils.getAttribute(node, "url-pattern");
    String expiresValue = XMLUtils.getAttribute(node, "expires");
    if ((this.urlPattern != null) && (!this.urlPattern.startsWith("/")) && (!this.urlPattern.startsWith("*.")))
    {
      this.urlPattern = new StringBuffer().append("/").append(this.urlPattern).toString();
    }

    // 0 means no expires attribute, -1 means "never"
    if (expiresValue == null)
      this.expires = 0;
    else if (expiresValue.equalsIgnoreCase("never")) {
      this.expires = -1;
    }
    else
      try
      {
        // Any integer is accepted, so "-5" is stored and later written as expires="-5"; a
        // non-numeric value such as "soon" becomes an InstantiationException naming it.
        this.expires = Integer.parseInt(expiresValue);
      }
      catch (NumberFormatException e) {
        throw new InstantiationException(new StringBuffer().append("Invalid expires attribute value: ").append(expiresValue).toString());
      }
  }
}
