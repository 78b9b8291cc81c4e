package com.dorbevel;

import java.io.IOException;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses a config document with Xerces, chosen by the system property xml.parser=xerces.
 */
public class XercesParser
{
  public static Document getXercesDocument(InputSource source, ErrorHandler errorHandler, EntityResolver entityResolver, boolean validate)
    throws SAXException, IOException
  {
    DOMParser parser = new DOMParser();
    parser.setFeature("http://xml.org/sax/features/validation", validate);
    parser.setErrorHandler(errorHandler);
    parser.setEntityResolver(entityResolver);
    parser.parse(source);
    return parser.getDocument();
  }
}
