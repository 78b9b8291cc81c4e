/*
 * Allows or denies by host name suffix, built from a <host-access> element and written back in the
 * same form; the mode goes to AccessRule, the domain drives matching and equality.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.net.InetAddress;

import org.w3c.dom.Node;

// Referenced classes of package com.dorbevel:
//            XmlWritable, AccessRule

public class HostAccessRule extends AccessRule
  implements XmlWritable
{
  private String domain;

  public boolean matches(InetAddress address)
  {
    // Matches on the address's host name, which InetAddress may obtain by a reverse lookup.
    return matches(address.getHostName());
  }

  public boolean matches(String hostname)
  {
    if (hostname == null) {
      return false;
    }
    // A domain with a leading dot, or a name of the same length, needs a plain suffix match, and
    // equal lengths make that an exact match; otherwise the name must end in a dot plus the
    // domain, so domain lan.local accepts host.lan.local but not xlan.local.
    if (this.domain.startsWith(".") || hostname.length() == this.domain.length()) {
      return hostname.endsWith(this.domain);
    }
    return hostname.endsWith("." + this.domain);
  }

  public boolean equals(Object obj)
  {
    // Equality and hashCode use only the domain, so an allow rule and a deny rule for the same
    // domain are equal.
    if (!(obj instanceof HostAccessRule)) {
      return false;
    }
    HostAccessRule har = (HostAccessRule)obj;

    return this.domain.equals(har.domain);
  }

  public int hashCode()
  {
    return this.domain.hashCode();
  }

  public void writeXml(PrintWriter w, String spaces)
  {
    w.println(spaces + "<host-access mode=\"" + (this.allowed ? "allow" : "deny") + "\" domain=\"" + XMLUtils.escapeXml(this.domain) + "\" />");
  }

  public HostAccessRule(Node rule)
    throws InstantiationException
  {
    super(XMLUtils.getAttribute(rule, "mode"));
    this.domain = XMLUtils.getAttribute(rule, "domain");

    XMLUtils.getAttribute(rule, "netmask");

    if (this.domain == null)
      throw new InstantiationException("No 'domain' attribute specified in <host-access> tag");
  }
}
