package com.dorbevel;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses a config document with the platform's JAXP parser.
 */
public class JavaxParser
{
  public static Document getJavaxDocument(InputSource source, ErrorHandler errorHandler, EntityResolver entityResolver, boolean validate)
    throws SAXException, IOException, InstantiationException
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setValidating(validate);
    try
    {
      DocumentBuilder builder = factory.newDocumentBuilder();
      builder.setErrorHandler(errorHandler);
      builder.setEntityResolver(entityResolver);
      return builder.parse(source);
    }
    catch (ParserConfigurationException e)
    {
      throw new InstantiationException("No XML parser: " + e.getMessage());
    }
  }
}
