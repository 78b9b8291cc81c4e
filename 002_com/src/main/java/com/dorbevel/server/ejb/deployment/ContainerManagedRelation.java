/*
 * Describes one relationship field by name, description and type. These are read from a node's
 * child elements or given directly. A synthetic flag marks fields made in code, which _fy never
 * writes out. The field it resolves to is attached later through _jmd and read with _xzb.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel._na;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;

public class ContainerManagedRelation
  extends AbstractDescribable
  implements _na

{
  private String type;
  private boolean synthetic;

  private ContainerManagedField resolved;

  /**
   * cmr-field-name is required; description and type may be absent and stay null.
   */
  public ContainerManagedRelation(Node node)
    throws InstantiationException
  {
    _ba(XMLUtils._jhb(node, "cmr-field-name"));
    _by(XMLUtils._jhb(node, "description"));
    _hd(XMLUtils._jhb(node, "cmr-field-type"));

    if (_av() == null)
    {
      throw new InstantiationException(
        "relationship-role-source with missing cmr-field-name subtag");
    }
  }

  public ContainerManagedRelation(String name, String type,
    boolean synthetic)
  {
    _ba(name);
    _hd(type);
    _uod(synthetic);
  }

  public void _hd(String t)
  {
    type = t;
  }

  public void _uod(boolean synthetic)
  {
    this.synthetic = synthetic;
  }

  public boolean _mqd()
  {
    return synthetic;
  }

  /**
   * Synthetic relations produce no output; otherwise each non-null part becomes one child element.
   */
  public void _fy(PrintWriter out, String pfx)
  {
    if (!synthetic)
    {
      out.println(pfx + "<cmr-field>");
      if (_bu() != null)
      {
        out.println(pfx + '\t'
          + "<description>" + XMLUtils._fz(_bu()) + "</description>");
      }
      if (_av() != null)
      {
        out.println(pfx + '\t'
          + "<cmr-field-name>" + XMLUtils._fz(_av()) + "</cmr-field-name>");
      }
      if (type != null)
      {
        out.println(pfx + '\t'
          + "<cmr-field-type>" + XMLUtils._fz(type) + "</cmr-field-type>");
      }
      out.println(pfx + "</cmr-field>");
    }
  }

  public void _jmd(ContainerManagedField resolved)
  {
    this.resolved = resolved;
  }

  public ContainerManagedField _xzb()
  {
    return resolved;
  }

  public String _au()
  {
    return type;
  }

  /**
   * Gives the name, plus the type in parentheses when one is set, e.g. "orders
   * (java.util.Collection)".
   */
  public String toString()
  {
    return _av() + (_au() == null ? "" : " (" + _au() + ")");
  }
}
