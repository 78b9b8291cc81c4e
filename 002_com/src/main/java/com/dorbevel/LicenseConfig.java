/*
 * Holds a license document's data and writes it back as XML. checkDocType accepts only the
 * "license" type, readAttribute takes licensee, checksum and id, and readElement takes an info
 * text and an X.509 certificate. writeDocument emits the XML header and DOCTYPE, then writeXml
 * writes the same attributes and elements back out. validateChecksum compares the licensee text
 * with the bytes recovered from the checksum.
 */
package com.dorbevel;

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

/**
 * Reads and writes a license document.
 */
public class LicenseConfig extends XMLConfig implements
		XmlWritable {
	
	private String licensee;
	private String checksum;
	private String info;
	/**
	 * Stays "unknown" when no id attribute is read, and is written back with that value.
	 */
	private String licenseId="unknown";
	private X509Certificate certificate;

	/**
	 * Returns false when the licensee or checksum is missing, or when the licensee is shorter than
	 * four characters. The checksum is Base64-decoded and then unscrambled in order, because each
	 * byte after the first depends on the previous unscrambled byte. The bytes between the first
	 * four and the last four must equal the trimmed licensee's bytes in the platform default
	 * encoding.
	 */
	public boolean validateChecksum() {
		if(checksum == null || licensee == null)
			return false;

		if(licensee.length()<4)
			return false;
	
		// This replaces the stored licensee with its trimmed form, so getLicensee and writeXml
		// return the trimmed text after a validation.
		licensee = licensee.trim();

		byte[] licenseeChars=licensee.getBytes();
		
		byte[] other = Base64Encoder.decode(checksum.trim().toCharArray());
		
		// unscramble the decoded checksum
		byte[] secret=new byte[other.length];
		
		for(int i=0; i<secret.length; i++)
			if(i>0)
				secret[i] = (byte)(other[i]+5 - secret[i-1]);
			else
				secret[i] = (byte)(other[i]-27);

		// the inner part of the checksum must match the licensee
		for(int i=4; i<secret.length-4; i++)
			if(licenseeChars[i-4]!=secret[i])
				return false;
		
		return true;
	}

	public LicenseConfig() {
		super(null);
	}

	/**
	 * Any document type other than the exact string "license" raises an InstantiationException.
	 */
	public void checkDocType(String publicOrSystemId)
			throws InstantiationException {
				
		if (!publicOrSystemId.equals("license"))
			throw new InstantiationException("Document type of 'license' expected");
	}
	
	/**
	 * Attribute names other than these three are ignored.
	 */
	public void readAttribute(String name, String value) {
		if (name.equals("licensee")) 
			licensee = value;
		else if (name.equals("checksum")) 
			checksum = value;
		else if (name.equals("id")) 
			licenseId = value;
	}
	
	public void readElement(Node element) throws InstantiationException {
		try {
			if (element.getNodeName().equals("info"))
				info = XMLUtils.getStringValue(element);
			else if (element.getNodeName().equals("certificate")) {
				// The element text is handed to the X.509 CertificateFactory, which accepts DER or
				// Base64 PEM input; a parse failure becomes an InstantiationException.
				String b64string = XMLUtils.getStringValue(element);
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				certificate = (X509Certificate) cf
						.generateCertificate(new ByteArrayInputStream(b64string
								.getBytes()));
			}
		} catch (CertificateException e) {
			throw new InstantiationException("Certificate error: " + e.getMessage());
		}
	}
	
	public String getLicensee() {
		return licensee;
	}
	
	public String getDtdPath() {
		return "META-INF/license.dtd";
	}

	public void writeXml(PrintWriter out, String prefix) throws IOException {
		out.println(prefix + "<license licensee=\""+XMLUtils.escapeXml(getLicensee())+"\" checksum=\""+XMLUtils.escapeXml(checksum)+"\" id=\""+XMLUtils.escapeXml(licenseId)+"\">");
		if (info != null)
			out.println(prefix + "\t<info>" + XMLUtils.escapeXml(info) + "</info>");
		// A CertificateEncodingException is rethrown as an IOException, so callers of writeXml
		// deal with a single exception type.
		if (certificate != null)
			try {
				out.println(prefix + "\t<certificate>" + XMLUtils.escapeXml(new String(certificate.getEncoded())) + "</certificate>");
			} catch (CertificateEncodingException e) {
				throw new IOException("Error encoding certificate: " + e.getMessage());
			}
		out.println(prefix + "</license>");	
	}
	
	/**
	 * Writes the XML declaration and the DOCTYPE line, then the license element with no
	 * indentation prefix.
	 */
	public void writeDocument(PrintWriter out) throws IOException {
		out.println("<?xml version=\"1.0\"?>");
		out.println("<!DOCTYPE license PUBLIC \"-//Example Vendor//DTD Example Application Server License//EN\" \"http://www.appserver.example/dtds/license/license.dtd\">");
		out.println();
		writeXml(out,"");
	}
}
