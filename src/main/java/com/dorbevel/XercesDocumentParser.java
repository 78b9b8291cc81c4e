/*
 * Parses an InputSource into a DOM Document with a Xerces DOMParser. Validation is requested only
 * when asked for, and Java encoding names are accepted. An entity resolver and an error handler
 * are attached only when given, and the document is read back after parsing.
 */
package com.dorbevel;

import java.io.IOException;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XercesDocumentParser {

  public static Document getXercesDocument (InputSource source,
					    ErrorHandler errorHandler,
					    EntityResolver entityResolver,
					    boolean validating) throws SAXException, IOException, InstantiationException {
    // A new parser per call, so features set here never carry over to other parses.
    final DOMParser parser = new DOMParser();

    // set the validation mode
    if (validating)
      parser.setFeature("http://xml.org/sax/features/validation", true);

    // set encoding mode
    parser.setFeature("http://apache.org/xml/features/allow-java-encodings", true);
    
    // attach entity resolver if needed
    if (entityResolver != null) parser.setEntityResolver(entityResolver);

    // attach error handler if needed
    if (errorHandler != null)
      parser.setErrorHandler(errorHandler);

    // do the parsing
    parser.parse(source);

    // Only valid after parse has returned; a parse failure throws before this line is reached.
    return parser.getDocument();
  }

}
