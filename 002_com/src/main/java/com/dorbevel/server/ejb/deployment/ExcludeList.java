/*
 * Collects the methods of an exclude-list deployment element. The constructor parses description
 * and method children from a DOM node, addMethod gathers MethodDescriptor objects, and _fy writes
 * the element back with the same structure.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel._na;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExcludeList
    extends AbstractDescribable
    implements _na
{
  private List methods;
  
  public ExcludeList(Node node) throws InstantiationException {
    NodeList nl = node.getChildNodes();
    if (nl != null) {
      for (int i = 0; i < nl.getLength(); i++) {
        Node n = nl.item(i);
        
        String tag = n.getNodeName();
        // Tags XMLUtils._dob accepts are skipped; any tag other than description or method makes
        // the whole list fail to build.
        if (XMLUtils._dob(tag))
          continue;

        if (tag.equals("description"))
          _by (XMLUtils.getStringValue(n));
        else if (tag.equals("method")) 
          addMethod(new MethodDescriptor(n));
        else
          throw new InstantiationException ("Unknown exclude-list subtag: '" + tag + "'");
      }
    }
  }
  
  public void addMethod(MethodDescriptor method) {
    // The list is created on the first add, so an exclude list with no methods keeps methods null.
    if( methods==null ) 
      methods=new ArrayList();
    methods.add( method );
  }
  
  public List getMethods() {
    // With nothing added, callers get the shared immutable empty list rather than null, so they
    // must not add to the returned list in that case.
    return methods == null ? Collections.EMPTY_LIST : methods;
  }

  public void _fy (PrintWriter writer, String tab) throws IOException {
    writer.println (tab + "<exclude-list>");
    if (_bu () != null)
      writer.println (tab + "\t<description>" + XMLUtils._fz (_bu()) + "</description>");
    if (methods != null)
      XMLUtils._lo (methods, writer, tab + "\t");
    writer.println (tab + "</exclude-list>");
  }

}
