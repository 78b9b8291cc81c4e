/*
 * Allows or denies clients by IPv4 address. The address and netmask are packed as 32-bit ints,
 * with the first octet in the high byte. A rule is built from an ip-access XML node, and writeXml
 * writes the mode, ip and netmask attributes under the same names the constructor reads. matches
 * converts a socket address into the same packed form and compares only the bits the mask keeps.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.StringTokenizer;

import org.w3c.dom.Node;

public class IpAccessRule extends AccessRule implements XmlWritable {

    private int address;
    private int mask;

    public static String formatAddress(int address) {
        return ((address >> 24) & 0xff) + "." +
                ((address >> 16) & 0xff) + "." +
                ((address >> 8) & 0xff) + "." +
                ((address) & 0xff);
    }

    public IpAccessRule(Node node) throws InstantiationException {
        super(XMLUtils._mj(node, "mode"));

        String ip = XMLUtils._mj(node, "ip");
        String netMask = XMLUtils._mj(node, "netmask");

        if (ip == null) {
            throw new InstantiationException("No 'ip' attribute specified in <ip-access> tag");
        }
        // With no netmask every bit is compared, so the rule matches exactly one address.
        if (netMask == null) {
            netMask = "255.255.255.255";
        }
        this.address = parseAddress(ip);
        this.mask = parseAddress(netMask);
    }

    public int hashCode() {
        // Rules that are equal share address and mask, so their sums are equal, as equals
        // requires.
        return address + mask;
    }

    public String toString() {
        return "[" + formatAddress(this.address) +
                "/" + ((mask >> 24) & 0xff) +
                "." + ((mask >> 16) & 0xff) +
                "." + ((mask >> 8) & 0xff) +
                "." + ((mask) & 0xff) +
                ":" + allowed + "]";
    }

    public boolean matches(InetAddress socketaddress) {
        byte[] bs = socketaddress.getAddress();
        // Only the first four address bytes are read. Masking with 0xff turns each signed byte
        // into a value from 0 to 255 before it is shifted into place.
        final int myInt = (((char) bs[0] & 0xff) << 24) +
                (((char) bs[1] & 0xff) << 16) +
                (((char) bs[2] & 0xff) << 8) +
                (((char) bs[3]) & 0xff);
        return matchesIp(myInt);
    }

    public boolean matchesIp(int target) {
        if ((address & mask) != (target & mask)) {
            return false;
        }
        return true;
    }

    public boolean equals(Object o) {
        if (!(o instanceof IpAccessRule)) {
            return false;
        }
        IpAccessRule tar = (IpAccessRule) o;
        return address == tar.address && mask == tar.mask;
    }

    public static int parseAddress(String addr) {
        StringTokenizer st = new StringTokenizer(addr, ".");
        int rc = 0;
        // Each dot-separated token is shifted in from the right, so a four-token string fills all
        // 32 bits and fewer tokens leave the high bits zero. A non-numeric token gives an
        // IllegalArgumentException.
        while (st.hasMoreElements()) {
            try {
                int part = Integer.parseInt(st.nextToken());
                rc = (rc << 8) + part;
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException();
            }
        }
        return rc;
    }

    public void writeXml(PrintWriter pw, String indent) {
        pw.print(indent + "<ip-access mode=\"" + (allowed ? "allow" : "deny") +"\"");
        pw.print(" ip=\"" + ((address >> 24) & 0xff)+
                    "." + ((address >> 16) & 0xff)+
                    "." + ((address >> 8) & 0xff)+
                    "." + ((address) & 0xff)+"\"");
        pw.println(" netmask=\"" + ((mask >> 24) & 0xff)+
                    "." + ((mask >> 16) & 0xff)+
                    "." + ((mask >> 8) & 0xff)+
                    "." + ((mask) & 0xff)+"\" />");
    }
}
