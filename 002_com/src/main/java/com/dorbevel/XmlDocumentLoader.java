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

public class XmlDocumentLoader
{
  public static Document getJavaxDocument (InputSource xmlFile, ErrorHandler errors, EntityResolver resolver, boolean validating)
    throws SAXException, IOException, InstantiationException
  {
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setValidating (validating);
      factory.setNamespaceAware (true);
      DocumentBuilder builder = factory.newDocumentBuilder();

      if (resolver != null)
        builder.setEntityResolver (resolver);

      if (errors != null)
        builder.setErrorHandler (errors);

      return builder.parse (xmlFile);
    }
    catch (ParserConfigurationException pce)
    {
      throw new InstantiationException ("Invalid parser configuration: " + pce.getMessage ());
    }
  }
}
