/*
 * Collects warnings and errors from XSLT transformation and SAX parsing into one in-memory text
 * buffer, which getErrorText returns. The buffer is created on the first report. Warnings are only
 * recorded. SAX errors and SAX fatal errors are recorded and then rethrown. A transformer error is
 * rethrown as a new TransformerException that carries all the text collected so far, while
 * transformer fatal errors are recorded without throwing.
 */
package com.dorbevel;

import java.io.CharArrayWriter;
import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

public class ErrorCollector implements ErrorListener, ErrorHandler
{
  private ServletContext servletContext;
  private HttpServletRequest request;
  private PrintWriter writer;
  private CharArrayWriter buffer;
  public void warning(TransformerException exception)
  {
    if (writer == null)
    {
      buffer = new CharArrayWriter();
      writer = new PrintWriter(buffer);
    }
    writer.write("Warning: " + exception.getMessageAndLocation() + "\n");
  }
  public void warning(SAXParseException e)
  {
    appendErrorLocation(e, "Warning");
  }
  public ErrorCollector(ServletContext servletContext, HttpServletRequest request)
  {
    this.servletContext = servletContext;
    this.request = request;
  }
  public void fatalError(TransformerException error) throws TransformerException
  {
    if (writer == null)
    {
      buffer = new CharArrayWriter();
      writer = new PrintWriter(buffer);
    }
    writer.write("Fatal Error: " + error.getMessageAndLocation() + "\n");
  }
  public void fatalError(SAXParseException e) throws SAXParseException
  {
    appendErrorLocation(e, "Fatal error");
    throw e;
  }
  public void appendErrorLocation(SAXParseException e, String messageLabel)
  {
    if (writer == null)
    {
      buffer = new CharArrayWriter();
      writer = new PrintWriter(buffer);
    }
    String where = "";
    if (e.getPublicId() != null)
    {
      where = " in " + e.getPublicId();
    }
    else if (e.getSystemId() != null)
    {
      where = " in " + e.getSystemId();
    }
    if (e.getLineNumber() >= 0)
    {
      where += " at line " + e.getLineNumber();
      if (e.getColumnNumber() >= 0)
      {
        where += " offset " + e.getColumnNumber();
      }
    }
    writer.write(messageLabel + where + ": ");
    writer.write(e.getMessage() + "\n");
  }
  /**
   * Returns an empty string when nothing has been reported; flushing the PrintWriter first makes
   * sure all written text has reached the CharArrayWriter.
   */
  public String getErrorText()
  {
    if (writer == null)
    {
      return "";
    }
    writer.flush();
    return new String(buffer.toCharArray());
  }
  public void error(TransformerException exception) throws TransformerException
  {
    if (writer == null)
    {
      buffer = new CharArrayWriter();
      writer = new PrintWriter(buffer);
    }

    writer.write("Error: " + exception.getMessageAndLocation() + "\n");
    // The new exception's message is the whole buffer, so it also holds any earlier warnings, not
    // just this error.
    throw new TransformerException(getErrorText());
  }
  public void error(SAXParseException e) throws SAXParseException
  {
    appendErrorLocation(e, "Error");
    throw e;
  }
}
