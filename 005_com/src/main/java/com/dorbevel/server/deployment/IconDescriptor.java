/*
 * Reads the small-icon and large-icon children of an icon element and writes them back as an icon
 * element, emitting only the names that were found.
 */
package com.dorbevel.server.deployment;

import com.dorbevel.TextPageWriter;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IconDescriptor
extends AbstractDescribable
implements TextPageWriter
{
  protected String smallIconName;
  protected String largeIconName;

  public IconDescriptor( Node node )
  {
    NodeList nl = node.getChildNodes();
    String name1;

    // Other children are ignored; a repeated small-icon or large-icon child overwrites the earlier
    // one.
    for (int i=0; i<nl.getLength(); i++)
    {
      name1 = nl.item(i).getNodeName();
      
      if (name1.equals("small-icon"))
       smallIconName = XMLUtils.getStringValue( nl.item(i));
      else if (name1.equals("large-icon"))
       largeIconName = XMLUtils.getStringValue( nl.item(i));
    }    
  }

  public void writeTo( PrintWriter out, String indent )
  {
    // The icon wrapper is written even when neither name was found.
    out.println( indent + "<icon>" );

    if ( smallIconName != null )
      out.println( indent + "\t<small-icon>" + XMLUtils.escapeXml( smallIconName ) + "</small-icon>" );

    if ( largeIconName != null )
      out.println( indent + "\t<large-icon>" + XMLUtils.escapeXml( largeIconName ) + "</large-icon>" );
      
    out.println( indent + "</icon>" );
  }
}
