/*
 * Holds one taglib mapping, made of a URI and a location. One constructor reads it from a DOM
 * taglib element, and writeXml prints it back as a taglib element. The enabled flag and name sit
 * alongside these values but take no part in the XML. The DOM constructor throws unless it finds a
 * URI, while the no-argument constructor leaves both URI and location null.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public
class TagLibraryDescriptor
implements XmlWritable {


  // fields containing the values of the taglib tag

  private String taglibUri;
  private String taglibLocation;


  private boolean enabled;
  private String name;

  public String getTaglibUri() {
    return taglibUri;
  }

  public String getTaglibLocation() {
    return taglibLocation;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }



  // writes this descriptor as a taglib element

  public void writeXml(PrintWriter writer, String tab) throws IOException {
    writer.println(tab+"<taglib>");

    // Each child element is written only when its value is non-null, so a descriptor with neither
    // value prints an empty taglib element.
    if(taglibUri!=null)writer.println(tab+"\t<taglib-uri>"+XMLUtils.escapeXml(taglibUri)+"</taglib-uri>");

    if(taglibLocation!=null)writer.println(tab+"\t<taglib-location>"+XMLUtils.escapeXml(taglibLocation)+"</taglib-location>");

    writer.println(tab+"</taglib>");
  }

  // the setter methods


  public void setTaglibUri(String _taglibUri) {
    this.taglibUri = _taglibUri;

  }

  public void setTaglibLocation(String _taglibLocation) {
    this.taglibLocation = _taglibLocation;

  }



  private final void initDefaults() {
    // Both constructors run this, so enabled starts false either way.
    this.enabled = false;
  }

  public TagLibraryDescriptor() {
    initDefaults();
  }



/**
 * Reads the children of a taglib element; taglib-uri is required.
 */
  public TagLibraryDescriptor(Node node) throws InstantiationException {
    initDefaults();
    int i;
    NodeList list = node.getChildNodes();
    String nodename;
    Node n;
    for(i=0;i<list.getLength();i++) {
      n = list.item(i);
      nodename = n.getNodeName();
      // Whitespace between elements arrives as "#text" nodes; any other unmatched name falls
      // through the checks below and is ignored.
      if(nodename.equals("#text")) {
        // skip this
        continue;
      }



      if(nodename.equals("taglib-uri")) {
        // If taglib-uri appears more than once, the last one wins; the same holds for
        // taglib-location.
        this.taglibUri = XMLUtils.getStringValue(n);
    	  continue;
      }


      if(nodename.equals("taglib-location")) {
        this.taglibLocation = XMLUtils.getStringValue(n);
    	  continue;
      }

    }


    // test if required elements are set

    if(this.taglibUri==null)throw new InstantiationException("taglib-uri not specified in taglib tag");

  }


}
