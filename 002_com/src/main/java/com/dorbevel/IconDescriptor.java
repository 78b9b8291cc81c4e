/*
 * Parses an icon element's small-icon and large-icon children from a DOM node into two strings and
 * writes them back out as an icon element.
 */
package com.dorbevel;

import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IconDescriptor 
   extends AbstractDescribable
   implements XmlWritable
{
   protected String smallIcon;
   protected String largeIcon;
   
   public IconDescriptor(Node node)
   {
      NodeList nodes = node.getChildNodes();

      // Only direct children are scanned; when a name repeats, the last one wins, and every other
      // child is ignored.
      for(int x=0; x< nodes.getLength(); x++) {
         String nodeName = nodes.item(x).getNodeName();

         if(nodeName.equals("small-icon"))
            smallIcon = XMLUtils.getStringValue(nodes.item(x));
         else 
         if(nodeName.equals("large-icon"))
            largeIcon = XMLUtils.getStringValue(nodes.item(x));
      }
   }


   public void writeXml(PrintWriter pw, 
                        String indent)
   {
      pw.println(indent+"<icon>");

      // A missing icon stays null and its element is left out.
      if ( smallIcon != null ) {
         pw.println(indent+"\t<small-icon>"+XMLUtils.escapeXml(smallIcon)+"</small-icon>");
      }

      if ( largeIcon != null ) {
         pw.println(indent+"\t<large-icon>"+XMLUtils.escapeXml(largeIcon)+"</large-icon>");
      }

      pw.println(indent+"</icon>");
   }

}
