/*
 * Describes one tag in a JSP tag library descriptor: its name, implementing tag class, optional
 * TEI class, body content type, optional id, info text and attributes. The DOM constructor reads
 * these from child elements, and writeXml writes them back as a tag element. The tag class is kept
 * in the field tagName through setTagClass and getTagClass, while the tag's own name goes through
 * setClassName and is read back by getName3.
 */
package com.dorbevel;

import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TagDescriptor extends AbstractDescribable implements XmlWritable {
  String tagName;
  String teiClass;
  /**
   * Defaults to JSP, which is written out when no bodycontent element was read.
   */
  String bodyContent = "JSP";
  List attributes = null;
  String id = null;

  public void setTagClass(String name) {
    tagName = name;
  }

  public String getTeiClass() {
    return teiClass;
  }

  public void setTeiClass(String teiClass) {
    this.teiClass = teiClass;
  }


  public TagDescriptor() {
  }

  public TagDescriptor(Node m) {
    NodeList nl = m.getChildNodes();

    // With no child list the descriptor keeps all its defaults.
    if (nl == null) {
      return;
    }

    for (int j = 0; j < nl.getLength(); j++) {
      Node n = nl.item(j);
      String nn = n.getNodeName();

      if (nn.equals("name")) {
        setClassName(XMLUtils.getStringValue(n));
      } else if (nn.equals("tagclass")) {
        setTagClass(XMLUtils.getStringValue(n));
      } else if (nn.equals("teiclass")) {
        teiClass = XMLUtils.getStringValue(n);
      } else if (nn.equals("bodycontent")) {
        bodyContent = XMLUtils.getStringValue(n);
      } else if (nn.equals("info")) {
        setDescription(XMLUtils.getStringValue(n));
      } else if (nn.equals("id")) {
        id = XMLUtils.getStringValue(n);
      } else if (nn.equals("attribute")) {
        addAttribute(new TagAttribute(n));
      }
    }
  }

  public String getBodyContent() {
    return bodyContent;
  }

  public void setBodyContent(String bodyContent) {
    this.bodyContent = bodyContent;
  }

  public List getAttributes() {
    if (attributes == null) {
      return Collections.EMPTY_LIST;
    } else {
      return attributes;
    }
  }


  /**
   * Creates the list on first use, then fires a change with the added attribute as the new value.
   */
  public void addAttribute(TagAttribute adr) {
    if (attributes == null) {
      attributes = new ArrayList();
    }

    attributes.add(adr);
    firePropertyChanged("attributes", null, adr);
  }


  public void writeXml(PrintWriter out, String indent) throws IOException {
    // When no tag class was set, writing fills in TagSupport, and that value stays on the object
    // afterwards.
    if (getTagClass() == null) {
      setTagClass("javax.servlet.jsp.tagext.TagSupport");
    }

    out.println(indent + "<tag>");
    out.println(indent + "\t<name>" + XMLUtils.encode(getName3()) + "</name>");
    out.println(indent + "\t<tagclass>" + XMLUtils.encode(getTagClass()) + "</tagclass>");

    if (getTeiClass() != null) {
      out.println(indent + "\t<teiclass>" + XMLUtils.encode(getTeiClass()) + "</teiclass>");
    }

    out.println(indent + "\t<bodycontent>" + XMLUtils.encode(getBodyContent()) + "</bodycontent>");

    if (getDescription() != null) {
      out.println(indent + "\t<info>" + XMLUtils.encode(getDescription()) + "</info>");
    }

    // Attributes are written last, in the order they were added.
    XMLUtils.writeXmlList(getAttributes(), out, indent + "\t");
    out.println(indent + "</tag>");
  }

  public String getTagClass() {
    return tagName;
  }
}
