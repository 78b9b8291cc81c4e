/*
 * Holds one finder method's query, read from a finder-method XML element or built from a reflected
 * method, and writes it back out as XML. The query text may come from a query or sql-query
 * attribute or child element, and the sql-query forms set a flag so writeXml emits the same
 * attribute name. Fetching the linked QueryDescriptor marks it used, and SQL set later is written
 * out as an XML comment.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.deployment.InvalidEJBAssemblyException;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FinderDescriptor
{
  protected MethodDescriptor   method;
  protected String             query = "";
  protected boolean            partial = true;
  protected String             generatedSql;
  protected QueryDescriptor    queryDescriptor;
  /**
   * Zero means no cache-timeout attribute is written.
   */
  protected int                cacheTimeout = 0;
  protected boolean            used;
  protected boolean            sqlQuery;

  public boolean isUsed()
  {
    return used;
  }

  public String toString()
  {
    return "[finder: "+method+": "+queryDescriptor+"]";
  }
  
  public FinderDescriptor(Node domElement)
    throws InstantiationException
  {
    NodeList nodeList = domElement.getChildNodes();
    
    // Attributes are read before child elements, so a query or sql-query child overrides them;
    // once sqlQuery is set it stays true even if a plain query child follows.
    query = XMLUtils.getAttribute (domElement, "query");
    String sqlAttr = XMLUtils.getAttribute (domElement, "sql-query");
    if (sqlAttr != null)
    {
      query = sqlAttr;
      sqlQuery = true;
    }
    
    // Only a case-insensitive "false" turns partial off; a missing or other value keeps it on.
    partial = !("false".equalsIgnoreCase(XMLUtils.getAttribute (domElement, "partial")));
    String cache = XMLUtils.getAttribute(domElement, "cache-timeout");
    if (cache != null)
      cacheTimeout = XMLUtils.parseInt("cache-timeout", cache);
    
    for (int i = 0; i < nodeList.getLength(); i++)
    {
      Node node    = nodeList.item(i);
      String name = node.getNodeName();
      
      if (XMLUtils.isIgnorableName(name))
        continue;

      if (name.equals("query"))
        query = XMLUtils.getStringValue (node);
      else if (name.equals("sql-query"))
      {
        query = XMLUtils.getStringValue (node);
        sqlQuery = true;
      }
      else if (name.equals("method"))
        method = new MethodDescriptor (node);
    }
    
    if (method == null)
      throw new InvalidEJBAssemblyException(
        "finder-method tag with missing method subtag", "22.5");
  }

  public FinderDescriptor(String resultType, Method finderMethod,
    String ql, boolean partial) {
    method = new MethodDescriptor(resultType, finderMethod, 0);
    this.query = ql;
    this.partial = partial;
  }

  /** Returns the query source. */
  public String getQuery() {
    return query;
  }

  public MethodDescriptor getMethod() {
    return method;
  }

  public void setGeneratedSql(String generatedSql) {
    this.generatedSql = generatedSql;
  }

  public int getCacheTimeout() {
    return cacheTimeout;
  }

  public boolean isSqlQuery()
  {
    return sqlQuery;
  }

  public QueryDescriptor getQueryDescriptor() {
    // Reading the descriptor is what flags it as used; a null descriptor is returned without
    // marking anything.
    if (queryDescriptor != null)
      queryDescriptor.markUsed(true);
    return queryDescriptor;
  }

  public void setQueryDescriptor (QueryDescriptor d) {
    queryDescriptor = d;
  }

  public void setUsed (boolean value) {
    this.used = value;
  }

  public void setPartial(boolean partial) {
    this.partial = partial;
  }
  
  public void writeXml (PrintWriter out, String indent)
    throws IOException
  {
    out.print (indent + "<finder-method");
    // The flag picks the attribute name, so parsing the output again restores the same sqlQuery
    // value.
    if (query != null)
    {
      if (sqlQuery)
        out.print(" sql-query=\"");
      else
        out.print(" query=\"");
      out.print(XMLUtils.escape (query));
      out.print("\"");
    }
    // Only the non-default value is written, matching the parser's default of true.
    if (!partial)
      out.print(" partial=\"false\"");

    if (cacheTimeout > 0) 
        out.print(" cache-timeout=\"" + cacheTimeout + "\"");

    out.println(">");
    if (generatedSql != null) out.println(indent +
      "\t<!-- Generated SQL: " + generatedSql + " -->");
    // The DOM constructor throws without a method child and the reflective one always builds one,
    // so method is set here.
    method.writeXml(out, indent + "\t");
    out.println(indent + "</finder-method>");
  }

  public boolean isPartial() {
    return partial;
  }
}
