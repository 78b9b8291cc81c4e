/*
 * Parses an InputSource into a DOM Document through the JAXP default DocumentBuilderFactory, with
 * namespace awareness on and validation set by the caller. An entity resolver and an error handler
 * are attached only when given. Factory and builder configuration failures become
 * InstantiationException with the original message, while parse failures still propagate as
 * SAXException or IOException.
 */
package com.dorbevel;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class JavaxDocumentParser {

  public static Document getJavaxDocument (final InputSource source,
					   final ErrorHandler errorHandler,
					   final EntityResolver entityResolver,
					   final boolean validating)
      throws SAXException, IOException, InstantiationException {
    try {
      // A fresh factory is made on each call, so settings never carry over between parses.
      final DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance ();
      
      // set the validation mode
      documentFactory.setValidating (validating);
      
      // enable namespace support
      documentFactory.setNamespaceAware (true);
      
      final DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder ();

      // attach entity resolver if needed
      if (entityResolver != null) {
        documentBuilder.setEntityResolver (entityResolver);
      }

      // attach error handler if needed
      if (errorHandler != null) {
        // Without a handler, the builder's default error handling applies.
        documentBuilder.setErrorHandler (errorHandler);
      }

      return documentBuilder.parse (source);
    }
    catch (final FactoryConfigurationError e) {
      // FactoryConfigurationError is an Error; it is converted to a checked
      // InstantiationException, and only its message is kept.
      throw new InstantiationException ("Invalid parser factory configuration: " + e.getMessage ());
    }
    catch (final ParserConfigurationException e) {
      throw new InstantiationException ("Invalid parser configuration: " + e.getMessage ());
    }
  }
}
