/*
 * An allow-or-deny rule for IPv4 addresses: the node constructor reads mode, ip and optional
 * netmask attributes, hands mode to AccessRule and packs the dotted addresses into ints. matches
 * compares a candidate with the stored address under the mask, while writeXml and toString print
 * the packed values back in dotted form.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.StringTokenizer;

import org.w3c.dom.Node;

public class IpAccessRule extends AccessRule implements XmlWritable
{
  /**
   * Both hold four octets with the first octet in the top byte.
   */
  private int address;
  private int mask;

  // Parses a dotted address such as "192.168.0.1" into an int.
  public static int parseAddress(String text)
  {
    int value = 0;
    for (StringTokenizer tokens = new StringTokenizer(text, "."); 
      tokens.hasMoreElements(); ) {
      try {
        value = (value << 8) + Integer.parseInt(tokens.nextToken());
      }
      catch (NumberFormatException e)
      {
        throw new IllegalArgumentException();
      }
    }
    return value;
  }

  public boolean matches(InetAddress inetAddress)
  {
    byte[] bytes = inetAddress.getAddress();
    // Each byte is masked with 0xFF to undo sign extension before shifting it into place.
    return matches(((bytes[0] & 0xFF) << 24) + ((bytes[1] & 0xFF) << 16) + ((bytes[2] & 0xFF) << 8) + (bytes[3] & 0xFF));
  }

  public boolean matches(int ip)
  {
    boolean matching = false;
    if ((this.address & this.mask) == (ip & this.mask)) {
      matching = true;
    }
    return matching;
  }

  public boolean equals(Object other)
  {
    if (!(other instanceof IpAccessRule)) {
      return false;
    }
    IpAccessRule rule = (IpAccessRule)other;
    boolean equal = false;
    // The allowed flag is not compared, so rules differing only in mode are equal; hashCode
    // likewise uses only address and mask.
    if ((this.address == rule.address) && (this.mask == rule.mask)) {
      equal = true;
    }
    return equal;
  }

  public int hashCode()
  {
    return this.address + this.mask;
  }

  public static String formatAddress(int address)
  {
    return new StringBuffer().append(address >> 24 & 0xFF).append('.').append(address >> 16 & 0xFF).append('.').append(address >> 8 & 0xFF).append('.').append(address & 0xFF).toString();
  }

  public String toString()
  {
    return new StringBuffer().append("[").append(formatAddress(this.address)).append('/').append(this.mask >> 24 & 0xFF).append('.').append(this.mask >> 16 & 0xFF).append('.').append(this.mask >> 8 & 0xFF).append('.').append(this.mask & 0xFF).append(':').append(this.allowed).append(']').toString();
  }

  public void writeXml(PrintWriter out, String indent)
  {
    out.print(new StringBuffer().append(indent).append("<ip-access mode=\"").append(this.allowed ? "allow" : "deny").append('"').toString());

    out.print(new StringBuffer(" ip=\"").append(this.address >> 24 & 0xFF).append('.').append(this.address >> 16 & 0xFF).append('.').append(this.address >> 8 & 0xFF).append('.').append(this.address & 0xFF).append('"').toString());

    out.println(new StringBuffer(" netmask=\"").append(this.mask >> 24 & 0xFF).append('.').append(this.mask >> 16 & 0xFF).append('.').append(this.mask >> 8 & 0xFF).append('.').append(this.mask & 0xFF).append("\" />").toString());
  }

  public IpAccessRule(Node node)
    throws InstantiationException
  {
    super(XMLUtils.getAttribute(node, "mode"));
    String ip = XMLUtils.getAttribute(node, "ip");
    String netmask = XMLUtils.getAttribute(node, "netmask");
    if (ip == null)
      throw new InstantiationException("No 'ip' attribute specified in <ip-access> tag");
    if (netmask == null) {
      // A missing netmask defaults to all ones, so the rule then matches only the exact address.
      netmask = "255.255.255.255";
    }
    this.address = parseAddress(ip);
    this.mask = parseAddress(netmask);
  }
}
