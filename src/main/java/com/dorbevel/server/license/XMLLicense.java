/*
 * Holds a license read from an XML document. The root tag must be "license"; its attributes set
 * licensee, checksum and id, and its "info" and "certificate" child nodes supply free text and an
 * X.509 certificate. isChecksumValid decodes the Base64 checksum and compares part of it with the
 * licensee bytes. writeContent and writeXml serialize the fields back as XML.
 */
package com.dorbevel.server.license;

import com.dorbevel.Base64Encoder;
import com.dorbevel.XmlWritable;
import com.dorbevel.xml.XMLConfig;
import com.dorbevel.xml.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.w3c.dom.Node;

public class XMLLicense extends XMLConfig implements XmlWritable {
  public void applyDeploymentAttribute(String name, String value) {
    if(name.equals("licensee"))
      licensee = value;
    else if(name.equals("checksum"))
      checksum = value;
    else if(name.equals("id"))
      id = value;
  }

  public void parseDeploymentNode(Node node) throws InstantiationException {
    try{
      if(node.getNodeName().equals("info"))
        info = XMLUtils.getStringValue(node);
      else if(node.getNodeName().equals("certificate")){
        String contents = XMLUtils.getStringValue(node);

        CertificateFactory fac = CertificateFactory.getInstance("X.509");

        // The node text is turned into bytes with the platform default charset and parsed as an
        // X.509 certificate. A CertificateException becomes an InstantiationException that keeps
        // the message.
        certificate = (X509Certificate)fac.generateCertificate(new ByteArrayInputStream(contents.getBytes()));
      }
    }
    catch(CertificateException e){
      throw new InstantiationException("Certificate error: " + e.getMessage());
    }
  }

  public void checkRootTag(String name) throws InstantiationException {
    if(!name.equals("license"))
      throw new InstantiationException("Document type of 'license' expected");
  }

  public String getLicensee(){
    return licensee;
  }

  /**
   * Returns false when either field is missing or the licensee is shorter than 4 characters. Note
   * that it also replaces the licensee field with its trimmed form, which getLicensee then
   * returns.
   */
  public boolean isChecksumValid(){
    if(checksum == null || licensee == null)
      return false;

    if(licensee.length() < 4)
      return false;

    licensee = licensee.trim();

    byte[] o = licensee.getBytes();
    byte[] esum = Base64Encoder.decode(checksum.trim().toCharArray());
    byte[] sum = new byte[esum.length];

    // Each decoded byte is adjusted using the previously adjusted byte, with byte wraparound. For
    // example, decoded bytes 30 and 10 give sum[0]=30-27=3 and sum[1]=10+5-3=12.
    for(int i=0;i<sum.length;i++){
      if(i > 0)
        sum[i] = (byte)(esum[i] + 5 - sum[i - 1]);
      else
        sum[i] = (byte)(esum[i] - 27);
    }

    // Only sum[4] through sum[length-5] are checked, against licensee bytes 0 upward. For example,
    // a 12-byte sum checks licensee bytes 0 to 3 against sum[4] to sum[7].
    for(int i=4;i<sum.length-4;i++){
      byte t = o[i - 4];
      byte v = sum[i];

      if(t != v)
        return false;
    }

    return true;
  }

  public String getSchemaResource() {
    return "META-INF/license.dtd";
  }

  public void writeContent(PrintWriter out)
   throws IOException{
    out.println("<?xml version=\"1.0\"?>");
    out.println("<!DOCTYPE license PUBLIC \"-//Example Vendor//DTD License//EN\" \"http://www.vendor.example/dtds/license/license.dtd\">");
    out.println();

    writeXml(out, "");
  }

  public void writeXml(PrintWriter out, String indent)
   throws IOException{
    // The checksum and id are written as stored. Because of initDefaults, id is "unknown" unless
    // the document set it.
    out.println(indent + "<license licensee=\"" + XMLUtils.escapeXml(getLicensee()) + "\" checksum=\"" + XMLUtils.escapeXml(checksum) + "\" id=\"" + XMLUtils.escapeXml(id) + "\">");

    if(info != null)
      out.println(indent + "\t<info>" + XMLUtils.escapeXml(info) + "</info>");

    if(certificate != null){
      try{
        // getEncoded gives the DER bytes, which are turned into a String with the default charset.
        // An encoding failure surfaces as IOException.
        out.println(indent + "\t<certificate>" + XMLUtils.escapeXml(new String(certificate.getEncoded())) + "</certificate>");
      }
      catch(CertificateEncodingException e){
        throw new IOException("Error encoding certificate: " + e.getMessage());
      }
    }

    out.println(indent + "</license>");
  }

  private String licensee;
  private String checksum;
  private String info;
  private String id;
  private X509Certificate certificate;

    /**
     * Gives id a value before any attribute is applied, so a document without an id attribute
     * still writes id="unknown".
     */
    private final void initDefaults() {
        id = "unknown";
    }

    public XMLLicense() {
        super(null);
        initDefaults();
    }
}
