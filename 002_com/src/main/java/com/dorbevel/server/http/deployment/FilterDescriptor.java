/*
 * Builds a servlet filter description from a DOM filter element and writes it back out as XML. The
 * parsing constructor walks the element's children and routes each known subtag to setIcon,
 * setClassName, addParameter or to _ba, _bp or _by. It rejects unknown subtags and a missing
 * filter-name or filter-class. _fy then emits the same subtags in a fixed order, with init-param
 * entries last through writeParameters.
 */
package com.dorbevel.server.http.deployment;

import com.dorbevel._na;
import com.dorbevel.server.deployment.IconDescriptor;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FilterDescriptor extends WebComponentDescriptor implements _na {
public FilterDescriptor() {
}

  /**
   * Parsing aborts with InstantiationException on any child that is not one of the six listed
   * subtags, unless XMLUtils._dob returns true for its name. A new subtag therefore has to be
   * added here before descriptors that use it can load.
   */
  public FilterDescriptor(Node fragment) throws InstantiationException {
    NodeList children = fragment.getChildNodes();

    if (children != null) {
      for (int i = 0; i < children.getLength(); i++) {
        Node item = children.item(i);
        String name = item.getNodeName();
      
        if (XMLUtils._dob(name)) {
          continue;
        }
        
        if (name.equals("icon")) {
            setIcon(new IconDescriptor(item));
        }
        else if (name.equals("filter-name")) {
          _ba(XMLUtils.getStringValue(item));
          }
          else if(name.equals("display-name"))
          _bp(XMLUtils.getStringValue(item));
          else
          if(name.equals("description"))
          _by(XMLUtils.getStringValue(item));
          else
          if(name.equals("filter-class"))
          setClassName(XMLUtils.getStringValue(item));
          else
          if(name.equals("init-param"))
          addParameter(new WebComponentParameter(item));
          else
          throw new InstantiationException((new StringBuffer()).append("Unknown filter subtag: ").append(name).toString());
      }
    }

    if(_av() == null)
      throw new InstantiationException("filter tag with missing filter-name subtag");
    // Empty filter-class text counts as missing, just like null. For example,
    // <filter-class></filter-class> is rejected with a message that names the filter.
    if(getClassName() == null || getClassName().equals(""))
    {
      throw new InstantiationException("filter tag (" + _av() + ") with missing filter-class subtag");
    }
  }

  /**
   * Each optional element is written only when its value is non-null, one tab deeper than the
   * enclosing filter tags.
   */
  public void _fy(PrintWriter out, String indent)
  {
    String i = indent;
    out.println((new StringBuffer()).append(i).append("<filter>").toString());
    if(getIcon() != null)
      getIcon()._fy(out, (new StringBuffer()).append(i).append("\t").toString());
    if(_av() != null)
      out.println((new StringBuffer()).append(i).append("\t<filter-name>").append(XMLUtils._fz(_av())).append("</filter-name>").toString());
    if(_bf() != null)
      out.println((new StringBuffer()).append(i).append("\t<display-name>").append(XMLUtils._fz(_bf())).append("</display-name>").toString());
    if(_bu() != null)
      out.println((new StringBuffer()).append(i).append("\t<description>").append(XMLUtils._fz(_bu())).append("</description>").toString());
    if(getClassName() != null)
      out.println((new StringBuffer()).append(i).append("\t<filter-class>").append(XMLUtils._fz(getClassName())).append("</filter-class>").toString());
    writeParameters(out, (new StringBuffer()).append(i).append("\t").toString());
    out.println((new StringBuffer()).append(i).append("</filter>").toString());
  }

  public String toString() {
    return _av();
  }
}
