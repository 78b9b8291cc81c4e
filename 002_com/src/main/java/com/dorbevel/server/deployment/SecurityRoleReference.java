/*
 * Holds a security-role-ref from a deployment descriptor. The constructor reads description,
 * role-name and role-link children and rejects any other element. _fy writes them back with
 * role-name first, including each element only when its value is non-null.
 */
package com.dorbevel.server.deployment;

import com.dorbevel._na;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SecurityRoleReference extends AbstractDescribable implements _na {
  protected String link;

  public SecurityRoleReference() {}
  public SecurityRoleReference(Node node) throws InstantiationException {
    NodeList l= node.getChildNodes();
    for( int i=0;i<l.getLength();i++ ) {
      Node subNode= l.item(i);
      String subName= subNode.getNodeName();
      if( XMLUtils._dob(subName) ) continue;
      String value= XMLUtils.getStringValue( subNode );
      if( subName.equals("description") )
        _by(value);
      else if( subName.equals("role-name") )
        _ba(value);
      else if( subName.equals("role-link") ) {
        // A repeated role-link tag overwrites the earlier one, and setLink can replace the value
        // afterwards.
        link= value;
      } else
        throw new InstantiationException( "Illegal security-role-ref subtag: '"+subName+"'");
    }
  }
  
  public void _fy(PrintWriter w, String ind) {
    w.println(ind+"<security-role-ref>");
    if( _av()!=null )
      w.println(ind+"	<role-name>"+XMLUtils._fz(_av())+"</role-name>");
    if( _bu()!=null )
      w.println(ind+"	<description>"+XMLUtils._fz(_bu())+"</description>");
    if( link!=null )
      w.println(ind+"	<role-link>"+XMLUtils._fz(link)+"</role-link>");
    w.println(ind+"</security-role-ref>");
  }
  
  public String getLink() { return link; }
  public void setLink(String link) { this.link=link; }
}
