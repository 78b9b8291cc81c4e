/*
 * Collects XML transformation and SAX parse diagnostics as text lines in an in-memory buffer that
 * is created on the first message, and getMessages returns everything gathered so far. A
 * transformation error is appended and then thrown as a new TransformerException carrying the
 * whole log. A transformation fatal error and both kinds of warning are only appended. A SAX error
 * or fatal error is appended and the original exception is rethrown. The servlet context and
 * request are stored but not read here.
 */
package com.dorbevel;

public class XmlErrorCollector
  implements javax.xml.transform.ErrorListener, org.xml.sax.ErrorHandler
{
  private javax.servlet.ServletContext servletContext;
  private javax.servlet.http.HttpServletRequest request;
  private java.io.PrintWriter writer;
  private java.io.CharArrayWriter charBuffer;

  public void error(javax.xml.transform.TransformerException exception)
    throws javax.xml.transform.TransformerException
  {
    // Created lazily, so getMessages returns "" before any message arrives.
    if (this.writer == null) {
      this.charBuffer = new java.io.CharArrayWriter();
      this.writer = new java.io.PrintWriter(this.charBuffer);
    }

    String message = exception.getMessageAndLocation();

    message = "Error: " + message + '\n';
    this.writer.write(message);

    // The new exception's message is the whole log so far, not just this error.
    throw new javax.xml.transform.TransformerException(getMessages());
  }

  public void fatalError(javax.xml.transform.TransformerException exception)
    throws javax.xml.transform.TransformerException
  {
    if (this.writer == null) {
      this.charBuffer = new java.io.CharArrayWriter();
      this.writer = new java.io.PrintWriter(this.charBuffer);
    }

    String message = exception.getMessageAndLocation();

    message = "Fatal Error: " + message + '\n';
    this.writer.write(message);
  }

  public void warning(javax.xml.transform.TransformerException exception)
  {
    if (this.writer == null) {
      this.charBuffer = new java.io.CharArrayWriter();
      this.writer = new java.io.PrintWriter(this.charBuffer);
    }

    String message = exception.getMessageAndLocation();

    message = "Warning: " + message + '\n';
    this.writer.write(message);
  }

  public String getMessages() {
    if (this.writer == null) return "";

    // Flushing moves buffered PrintWriter text into charBuffer before it is copied; nothing is
    // cleared, so later calls return ever longer text.
    this.writer.flush();

    return new String(this.charBuffer.toCharArray());
  }

  public void warning(org.xml.sax.SAXParseException exception)
  {
    appendMessage(exception, "Warning");
  }

  public void appendMessage(org.xml.sax.SAXParseException exception, String prefix) {
    if (this.writer == null) {
      this.charBuffer = new java.io.CharArrayWriter();
      this.writer = new java.io.PrintWriter(this.charBuffer);
    }

    String sysId = "";
    if (exception.getPublicId() != null)
      sysId = " in " + exception.getPublicId();
    else if (exception.getSystemId() != null) {
      sysId = " in " + exception.getSystemId();
    }
    if (exception.getLineNumber() >= 0) {
      sysId = sysId + " at line " + exception.getLineNumber();

      if (exception.getColumnNumber() >= 0)
        sysId = sysId + " offset " + exception.getColumnNumber();
    }
    this.writer.write(prefix + sysId + ": ");
    this.writer.write(exception.getMessage() + '\n');
  }

  public void error(org.xml.sax.SAXParseException exception)
    throws org.xml.sax.SAXParseException
  {
    appendMessage(exception, "Error");

    // Rethrowing the original exception makes the parser stop at the first error.
    throw exception;
  }

  public void fatalError(org.xml.sax.SAXParseException exception)
    throws org.xml.sax.SAXParseException
  {
    appendMessage(exception, "Fatal error");

    throw exception;
  }

  public XmlErrorCollector(javax.servlet.ServletContext servletContext, javax.servlet.http.HttpServletRequest request)
  {
    this.servletContext = servletContext;
    this.request = request;
  }
}
