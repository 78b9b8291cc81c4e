/*
 * Reads a tag library validator element into a WebComponentDescriptor and writes it back as XML.
 * The constructor accepts only description, validator-class and init-param children, skips those
 * for which XMLUtils._dob returns true, and requires a validator class. _fy emits the class first,
 * then the init-params, then the description.
 */
package com.dorbevel.server.http.deployment;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TagLibraryValidatorDescriptor extends WebComponentDescriptor
{
  public TagLibraryValidatorDescriptor(Node fragment)
    throws InstantiationException
  {
    NodeList children = fragment.getChildNodes();
    
    for(int i = 0; i < children.getLength(); i++)
    {
      Node item = children.item(i);
      String name = item.getNodeName();
      
      if (XMLUtils._dob(name))
        continue;
        
      if(name.equals("description"))
        _by(XMLUtils.getStringValue(item));
      else if(name.equals("validator-class"))
        setClassName(XMLUtils.getStringValue(item));
      else if(name.equals("init-param"))
        addParameter(new WebComponentParameter(item));
      else
        throw new InstantiationException((new StringBuffer()).append("Invalid validator subtag: ").append(name).toString());
    }

    // Only null is rejected here, so an empty validator-class element is accepted, unlike
    // filter-class in FilterDescriptor.
    if(getClassName() == null)
      throw new InstantiationException("validator with missing validator-class subtag");
    else
      return;
  }

  /**
   * validator-class is written without a null check because it relies on the constructor having
   * required it.
   */
  public void _fy(PrintWriter out, String indent)
  {
    out.println((new StringBuffer()).append(indent).append("<validator>").toString());
    out.println((new StringBuffer(String.valueOf(indent))).append("\t<validator-class>").append(XMLUtils._fz(getClassName())).append("</validator-class>").toString());
    writeParameters(out, (new StringBuffer(String.valueOf(indent))).append("\t").toString());
    if(_bu() != null)
      out.println((new StringBuffer(String.valueOf(indent))).append("\t<description>").append(XMLUtils._fz(_bu())).append("</description>").toString());
    out.println((new StringBuffer(String.valueOf(indent))).append("</validator>").toString());
  }

}
