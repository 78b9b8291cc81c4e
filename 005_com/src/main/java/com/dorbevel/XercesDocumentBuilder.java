/*
 * Parses an XML input source into a DOM document with the Xerces DOMParser. Java encoding names
 * are always allowed, and validation is turned on only on request. All parser settings are applied
 * before parse, and the document is read from the parser afterwards.
 */
package com.dorbevel;

import java.io.IOException;

import org.apache.xerces.framework.XMLParser;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 *
 * Builds DOM documents with the Xerces DOMParser.
 *
 */
public class XercesDocumentBuilder
{
  public static Document getXercesDocument( InputSource in,
                                            ErrorHandler errors,
                                            EntityResolver resolver,
                                            boolean validate)
    throws SAXException,
           IOException,
           InstantiationException

  {

    DOMParser parser = new DOMParser();

    // Without the flag, the validation feature is left at the parser's default.
    if (validate)
      parser.setFeature ("http://xml.org/sax/features/validation", true);
    parser.setFeature("http://apache.org/xml/features/allow-java-encodings",
			true);

    // A null resolver or error handler leaves the parser's default in place.
    if (resolver != null)
      ((XMLParser)parser).setEntityResolver(resolver);
    if (errors != null)
      ((XMLParser)parser).setErrorHandler(errors);

    ((XMLParser)parser).parse (in);
    // Returns the document built by the preceding parse call.
    return parser.getDocument ();
  }
}
