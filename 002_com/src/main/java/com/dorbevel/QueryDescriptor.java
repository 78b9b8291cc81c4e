/*
 * Describes one query element: the method it serves, its query text, an optional query-spec and
 * description, and whether results map to Remote or Local. It is built either from a DOM element,
 * rejecting any child tag it does not know, or from a query string and a reflected method.
 * writeXml emits the same elements back, and the used flag is set from outside through markUsed.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.deployment.InvalidEJBAssemblyException;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class QueryDescriptor implements XmlWritable
{
  protected String             description;
  protected MethodDescriptor   method;
  /**
   * Both default to empty, so writeXml emits their tags even when the source had none.
   */
  protected String             query   = "";
  protected String             querySpec = "";
  protected boolean            used;
  /**
   * False means Local, the default when no result-type-mapping is given.
   */
  protected boolean            remote;

  public void setDescription (String description)
  {
    this.description = description;
  }
  
  public String getDescription()
  {
    return description;
  }

  public boolean isUsed ()
  {
    return used;
  }

  public String toString()
  {
    return query.toString();
  }
  
  public QueryDescriptor(Node domElement)
    throws InstantiationException
  {
    NodeList nodeList = domElement.getChildNodes();
    for (int i = 0; i < nodeList.getLength(); i++) {
      Node node = nodeList.item(i);
      String name = node.getNodeName();
      if (XMLUtils.isIgnorableName(name))
        continue;

      // query and ejb-ql both fill the query text, and query-method and method both fill the
      // method, so whichever appears last wins.
      if (name.equals("query"))
        query = XMLUtils.getStringValue(node);
      else if (name.equals("query-method"))
        method = new MethodEntry(node);
      else if (name.equals("method"))
        method = new MethodEntry(node);
      else if (name.equals("description"))
        this.description = XMLUtils.getStringValue(node);
      else if (name.equals("ejb-ql"))
        query = XMLUtils.getStringValue(node);
      else if (name.equals("query-spec"))
        querySpec = XMLUtils.getStringValue(node);
      else if (name.equals("result-type-mapping"))
        setResultTypeMapping(XMLUtils.getStringValue(node));
      else
        throw new InvalidEJBAssemblyException(
          "Unknown query subtag: " + name, "22.5");
    }

    if (method == null)
      throw new InvalidEJBAssemblyException(
        "query tag with missing query-method subtag", "22.5");
  }

  public QueryDescriptor(String ql, Method queryMethod)
  {
    this.query  = ql;
    // Reflective form: the description stays null, querySpec stays empty and the mapping stays
    // Local.
    method = new MethodEntry(queryMethod);
  }

  /** Returns the query source. */
  public String getQuery()
  {
    return query;
  }
  
  public void setQuery (String query)
  {
    this.query = query;
  }

  public boolean isRemote ()
  {
    return remote;
  }

  public MethodDescriptor getMethod()
  {
    return method;
  }

  public String getQuerySpec()
  {
    return querySpec;
  }

  public void setQuerySpec(String querySpec)
  {
    this.querySpec = querySpec;
  }
  
  public void markUsed (boolean value) {
    used = value;
  }

  public void writeXml (PrintWriter out, String indent)
    throws IOException
  {
    out.println (indent + "<query>");
    if (description != null)
      out.println (indent + "\t<description>"+XMLUtils.escape (description)+
                   "</description>");
    if (method != null)
      method.writeXml (out, indent + "\t");

    // Only Remote is written, since Local is what the parser assumes when the tag is absent.
    if (remote)
      out.println (indent + "\t<result-type-mapping>Remote</result-type-mapping>");

    if (query != null)
      out.println (indent + "\t<ejb-ql>"+XMLUtils.escape (query)+"</ejb-ql>");

    if (querySpec != null)
      out.println  (indent + "\t<query-spec>"+XMLUtils.escape (querySpec)+"</query-spec>");

    out.println (indent + "</query>");
  }

  public void setResultTypeMapping(String str)
    throws InstantiationException
  {
    // Matching is exact and case-sensitive, so "local" is rejected, and a null str throws
    // NullPointerException before any check.
    if (str.equals ("Local"))
      this.remote = false;
    else if (str.equals ("Remote"))
      this.remote = true;
    else
      throw new InvalidEJBAssemblyException (
        "Invalid result-type-mapping value, '" + str + "', "+
          "legal values are 'Local' and 'Remote'", "11.2.5");
  }
  
}
