package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.StringTokenizer;

import org.w3c.dom.Node;

/**
 * Allows or denies an IPv4 address when the address masked with mask equals address.
 */
public class IpAccessRule extends AccessRule implements XmlWritable
{
  private int address;
  private int mask;

  // Parses a dotted address such as "192.168.0.1" into an int.
  public static int parseAddress(String paramString)
  {
    int i = 0;
    for (StringTokenizer localStringTokenizer = new StringTokenizer(paramString, "."); 
      localStringTokenizer.hasMoreElements(); ) {
      try {
        i = (i << 8) + Integer.parseInt(localStringTokenizer.nextToken());
      }
      catch (NumberFormatException localNumberFormatException)
      {
        throw new IllegalArgumentException();
      }
    }
    return i;
  }

  public boolean matches(InetAddress paramInetAddress)
  {
    // Only the first four bytes are read, so an IPv4 address is expected.
    byte[] arrayOfByte = paramInetAddress.getAddress();
    // The & 0xFF undoes byte sign extension, e.g. byte -64 becomes 192.
    return matches(((arrayOfByte[0] & 0xFF) << 24) + ((arrayOfByte[1] & 0xFF) << 16) + ((arrayOfByte[2] & 0xFF) << 8) + (arrayOfByte[3] & 0xFF));
  }

  public boolean matches(int paramInt)
  {
    boolean i = false;
    if ((this.address & this.mask) == (paramInt & this.mask)) {
      i = true;
    }
    return i;
  }

  public boolean equals(Object paramObject)
  {
    if (!(paramObject instanceof IpAccessRule)) {
      return false;
    }
    IpAccessRule localIpAccessRule = (IpAccessRule)paramObject;
    boolean i = false;
    // The allowed flag is not compared, so an allow rule and a deny rule for the same range are
    // equal.
    if ((this.address == localIpAccessRule.address) && (this.mask == localIpAccessRule.mask)) {
      i = true;
    }
    return i;
  }

  public int hashCode()
  {
    return this.address + this.mask;
  }

  public static String formatAddress(int paramInt)
  {
    return new StringBuffer().append(paramInt >> 24 & 0xFF).append('.').append(paramInt >> 16 & 0xFF).append('.').append(paramInt >> 8 & 0xFF).append('.').append(paramInt & 0xFF).toString();
  }

  public String toString()
  {
    return new StringBuffer().append("[").append(formatAddress(this.address)).append('/').append(this.mask >> 24 & 0xFF).append('.').append(this.mask >> 16 & 0xFF).append('.').append(this.mask >> 8 & 0xFF).append('.').append(this.mask & 0xFF).append(':').append(this.allowed).append(']').toString();
  }

  public void writeXml(PrintWriter paramPrintWriter, String paramString)
  {
    paramPrintWriter.print(new StringBuffer().append(paramString).append("<ip-access mode=\"").append(this.allowed ? "allow" : "deny").append('"').toString());

    paramPrintWriter.print(new StringBuffer(" ip=\"").append(this.address >> 24 & 0xFF).append('.').append(this.address >> 16 & 0xFF).append('.').append(this.address >> 8 & 0xFF).append('.').append(this.address & 0xFF).append('"').toString());

    paramPrintWriter.println(new StringBuffer(" netmask=\"").append(this.mask >> 24 & 0xFF).append('.').append(this.mask >> 16 & 0xFF).append('.').append(this.mask >> 8 & 0xFF).append('.').append(this.mask & 0xFF).append("\" />").toString());
  }

  public IpAccessRule(Node paramNode)
    throws InstantiationException
  {
    super(XMLUtils.getAttribute(paramNode, "mode"));
    String str1 = XMLUtils.getAttribute(paramNode, "ip");
    String str2 = XMLUtils.getAttribute(paramNode, "netmask");
    if (str1 == null)
      throw new InstantiationException("No 'ip' attribute specified in <ip-access> tag");
    if (str2 == null) {
      // An all-ones netmask means only the exact address matches.
      str2 = "255.255.255.255";
    }
    this.address = parseAddress(str1);
    this.mask = parseAddress(str2);
  }
}
