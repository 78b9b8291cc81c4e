/*
 * Represents a relationship-role-source element, which names one end of a relationship by
 * ejb-name, remote-ejb-name or dependent-name. The DOM constructor reads each optional subtag
 * through XMLUtils._jhb and rejects the element when all three names are absent. _fy writes the
 * present fields back in a fixed order, and a _cr set through setResolvedRoleSource can be
 * attached later for callers.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel._cr;
import com.dorbevel._na;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

public class RoleSource extends AbstractDescribable
  implements _na
{
  private String remoteEJBName;
  private String dependentName;
  /**
   * Not read from or written to XML; it stays null until setResolvedRoleSource is called.
   */
  private _cr resolvedRoleSource;

  public RoleSource(String ejbName)
  {
    _ba(ejbName);
  }

  public RoleSource(org.w3c.dom.Node source)
     throws InstantiationException
  {
    _ba(XMLUtils._jhb(source, "ejb-name"));
    _by(XMLUtils._jhb(source, "description"));
    remoteEJBName = XMLUtils._jhb(source, "remote-ejb-name");
    dependentName = XMLUtils._jhb(source, "dependent-name");
    // Any one of the three names is enough; for example an element with only dependent-name
    // passes.
    if (remoteEJBName==null && dependentName==null && _av()==null)
        throw new InvalidEJBAssemblyException("relationship-role-source tag must have a ejb-name subtag", "22.5");
  }

  public String getRemoteEJBName() {
      return remoteEJBName;
  }

  public String getDependentName() {
      return dependentName;
  }

  public void _fy(PrintWriter out, String indent)
  {
     out.println(indent+"<relationship-role-source>");
     if ( _bu() != null )
       out.println(indent+"\t<description>"+
         XMLUtils._fz(_bu())+"</description>");
     if (_av() != null )
       out.println(indent+"\t<ejb-name>"+
         XMLUtils._fz(_av())+"</ejb-name>");
     if (remoteEJBName != null )
       out.println(indent+"\t<remote-ejb-name>"+
         XMLUtils._fz(remoteEJBName)+
         "</remote-ejb-name>");
      if (dependentName != null)
          out.println(indent+"\t<dependent-name>"+
	                      XMLUtils._fz(dependentName)+"</dependent-name>");
     out.println(indent+"</relationship-role-source>");
  }

  @Override
  public String toString() {
      String type;
      // When several names are set, remote-ejb-name wins over dependent-name, which wins over
      // ejb-name; a remote name R gives "relationship-role-source remote-ejb:R".
      if(remoteEJBName!=null)
	  type="remote-ejb:"+getRemoteEJBName();
      else if(dependentName!=null)
	  type="dependent:"+getDependentName();
      else
	  type="ejb:"+_av();
      return "relationship-role-source "+type;
  }

  public void setResolvedRoleSource(_cr roleSource) {
      resolvedRoleSource =  roleSource;
  }

  public _cr getResolvedRoleSource() {
      return resolvedRoleSource;
  }
}
