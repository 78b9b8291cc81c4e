/*
 * Reads a transaction-manager-connector element into a name taken from the class attribute, a path
 * taken from display-name, an optional description, and name/value pairs from property children. A
 * missing class attribute, a property lacking name or value, or any other child tag aborts
 * construction with InstantiationException.
 */
package com.dorbevel.server.deployment;

import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TransactionManagerConnectorDescriptor
extends AbstractDescribable
{
  /**
   * Created on the first property tag, so it stays null when the element has none; a repeated
   * property name keeps the last value.
   */
  private Map properties;

  public TransactionManagerConnectorDescriptor() {}

  public TransactionManagerConnectorDescriptor(Node nd)
    throws InstantiationException
  {
    String ccm = XMLUtils.getAttribute(nd, "class");

    if (null == ccm)
      throw new InstantiationException
	("transaction-manager-connector with missing class attribute");

    setName(ccm);
    // display-name is optional and is passed to setPath without a check.
    setPath(XMLUtils.getAttribute(nd, "display-name"));

    NodeList nl = nd.getChildNodes();
    // With no child list, construction ends with only name and path set.
    if (nl == null) return;
    for (int i = 0; i < nl.getLength(); i++)
    {
      Node    node = nl.item(i);
      String  nm = node.getNodeName();

      if (XMLUtils.isCommentName(nm))
        continue;

      if (nm.equals("property"))
      {
        String name  = XMLUtils.getAttribute(node, "name");
        String value = XMLUtils.getAttribute(node, "value");
    
        if (name == null)
          throw new InstantiationException
    	("property tag with missing name attribute");
    
        if (value == null)
          throw new InstantiationException
    	("property tag with missing value attribute");

        if (null == properties) properties = new HashMap();
        properties.put(name, value);
      }
      else
      if (nm.equals("description"))
        setDescription(XMLUtils.getStringValue(node));
      else
          throw new InstantiationException
            ("Unknown property subtag: " + nm);
    }
  }
}
