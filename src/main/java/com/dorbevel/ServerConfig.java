/*
 * Holds one server connection entry, read from a <server> XML element and written back in the same
 * form. The host must be present and must resolve when the object is constructed. The port falls
 * back to a default, and the secure flag is only kept in the output together with http-path.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.w3c.dom.Node;

public class ServerConfig implements XmlWritable {
  public InetAddress address;
  public int port;
  public String username;
  public String password;
  public String description;
  public String httpPath;
  public boolean secure;

  public void writeXml (PrintWriter writer, String indent) {
    writer.print (indent + "<server");

    if (username != null) 
      writer.print (" username=\"" + XMLUtils.escapeXml (username) + '"');

    if (password != null) 
      writer.print (" password=\"" + XMLUtils.escapeXml (password) + '"');

    // The resolved host name is written, which can differ from the host attribute that was read.
    if (address != null) 
      writer.print (" host=\"" + XMLUtils.escapeXml (address.getHostName()) + '"');

    writer.print (" port=\"" + port + '"');

    // secure is written only inside this branch. A config read with secure="true" but no http-path
    // loses the flag when it is written back.
    if (httpPath != null) {
      writer.print (" http-path=\"" + XMLUtils.escapeXml (httpPath) + '"');
      
      if (secure)
        writer.print (" secure=\"true\"");
    }

    writer.println (" />" );
  }

  /**
   * Attributes other than host are optional and are left null when absent. A missing or
   * unresolvable host throws InstantiationException.
   */
  public ServerConfig (Node element) throws InstantiationException {
    username = XMLUtils.getAttribute (element, "username");
    password = XMLUtils.getAttribute (element, "password");
    httpPath = XMLUtils.getAttribute (element, "http-path");
    // Only a case-insensitive "true" sets secure. A missing value or any other text leaves it
    // false.
    secure = "true".equalsIgnoreCase (XMLUtils.getAttribute (element, "secure"));

    String hostString = XMLUtils.getAttribute (element, "host");
    if (hostString == null)
      throw new InstantiationException ("No host attribute set for <server> tag");
    
    try {
      // The host name is resolved here, so building the object may block on name lookup.
      this.address = InetAddress.getByName (hostString);
    } catch (UnknownHostException e) {
      throw new InstantiationException ("Unknown Host in server tag: " + hostString);
    }

    String portString = XMLUtils.getAttribute (element, "port");
    // A port that is absent or not a number keeps this default. For example, port="abc" gives
    // 23791 with no error.
    port = 23791;
    if (portString != null) {
      try {
        port = Integer.parseInt (portString);
      } catch (NumberFormatException e) {}
    }
  }
}
