/*
 * Decides whether a host name falls under a configured domain, reading the mode and domain from an
 * XML element and writing the same element back. Equality and hash code use only the domain
 * string.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.net.InetAddress;

import org.w3c.dom.Node;

/**
 * A specific host access rule. Matches host names that equal the
 * configured domain or lie within it.
 */
public class HostAccessRule extends AccessRule implements XmlWritable
{
  private String domain;

  public HostAccessRule(Node node)
    throws InstantiationException
  {
    super(XMLUtils.getAttribute(node, "mode"));

    this.domain = XMLUtils.getAttribute(node, "domain");
    String mask = XMLUtils.getAttribute(node, "netmask");

    // Construction fails without a domain, because matching, hashing and equality all dereference
    // it.
    if (domain == null)
      throw new InstantiationException("No 'domain' attribute specified in <host-access> tag");
  }

  public int hashCode()
  {
    return domain.hashCode();
  }
  
  /**
   * Matches on the address's host name, which may need a reverse lookup.
   */
  public boolean matches(InetAddress address) 
  {
    return matchesHost(address.getHostName());
  }

  /**
   * For domain 'b.c', the name 'a.b.c' matches because the character before the suffix is a dot,
   * while 'ab.c' does not; a domain starting with '.' matches any name that ends with it.
   */
  public boolean matchesHost(String hostname)
  {
    if (hostname == null)
      return false;
    if (hostname.equals(domain))
      return true;
    if (!hostname.endsWith(domain))
      return false;
    if (domain.startsWith("."))
      return true;
    return hostname.charAt(hostname.length() - domain.length() - 1) == '.';
  }

  public boolean equals(Object o) {
    if (!(o instanceof HostAccessRule))
      return false;
    else {
      HostAccessRule rule = (HostAccessRule)o;
      return domain.equals(rule.domain);
    }
  }

  public void writeXml(PrintWriter pw, String indent)
  {
    pw.println(indent+ "<host-access mode=\"" + (allowed ? "allow" : "deny")
               + "\" domain=\"" + XMLUtils.escape(domain) + "\" />");
  }
}
