/*
 * Parses an XML input source into a DOM document through the JAXP factory. Namespace awareness is
 * always on, and the caller chooses whether to validate. Parser parse errors and I/O errors
 * propagate unchanged. Factory and parser configuration failures are rethrown as
 * InstantiationException.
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

/**
 *
 * Builds namespace-aware DOM documents through JAXP.
 *
 */
public class JaxpDocumentBuilder
{
  public static Document getJavaxDocument( InputSource in,
                                           ErrorHandler errors,
                                           EntityResolver resolver,
                                           boolean validate)
    throws SAXException,
           IOException,
           InstantiationException

  {

    try
    {
      // A new factory and builder are made on each call, so no settings carry over between calls.
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setValidating( validate );
      factory.setNamespaceAware( true );
      DocumentBuilder db = factory.newDocumentBuilder();
      // A null resolver or error handler leaves the builder's default in place.
      if (resolver != null)
        db.setEntityResolver( resolver);
      if (errors != null)
        db.setErrorHandler(errors);

      Document doc = db.parse(in);
      return doc;
    }
    catch (FactoryConfigurationError e)
    {
      // FactoryConfigurationError is an Error, not an exception. It is mapped to a checked
      // exception that keeps only the original message.
      throw new InstantiationException
        ("Invalid parser factory configuration: " + e.getMessage());
    }
    catch (ParserConfigurationException e)
    {
      throw new InstantiationException
        ("Invalid parser configuration: " + e.getMessage());
    }
  }
}
