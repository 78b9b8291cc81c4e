/*
 * Holds one finder-method deployment entry: the method it applies to, its query text, whether it
 * is a raw SQL query, a partial flag and a cache timeout. It is built either from a finder-method
 * XML element or directly from a reflected Method, and writeXml writes it back in the same element
 * form. A linked QueryDescriptor can be attached, and reading it through the getter marks it
 * resolved.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.deployment.InvalidEJBAssemblyException;
import com.dorbevel.server.ejb.deployment.MethodDescriptor;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.lang.reflect.Method;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FinderMethodDescriptor
{
   protected MethodDescriptor methodDescriptor;
   protected String query;
   /**
    * Defaults to true; only an explicit "false" turns it off.
    */
   protected boolean partial;
   protected String generatedSql;
   protected QueryDescriptor queryDescriptor;
   protected int cacheTimeout;
   protected boolean resolved;
   protected boolean sqlQuery;

   public MethodDescriptor getMethodDescriptor()
   {
      return methodDescriptor;
   }

   public boolean isSqlQuery()
   {
      return sqlQuery;
   }

   public void writeXml(PrintWriter writer, String indent)
      throws java.io.IOException
   {
      writer.print(indent + "<finder-method");

      // Attributes are written only where they differ from the defaults set in the instance
      // initializer, so parsing the output gives back the same values.
      if (query != null)
      {
         if (sqlQuery)
            writer.print(" sql-query=\"");
         else
            writer.print(" query=\"");

         writer.print(XMLUtils.escapeXml(query));
         writer.print("\"");
      }

      if (!partial)
         writer.print(" partial=\"false\"");

      if (cacheTimeout > 0)
         writer.print(" cache-timeout=\"" + cacheTimeout + '"');

      writer.println(">");

      // Generated SQL is written as an XML comment, so reading the element back ignores it.
      if (generatedSql != null)
         writer.println(indent + "\t<!-- Generated SQL: " + generatedSql + " -->");

      methodDescriptor.writeXml(writer, indent + '\t');

      writer.println(indent + "</finder-method>");
   }

   public void setGeneratedSql(String generatedSql)
   {
      this.generatedSql = generatedSql;
   }

   public String getQuery()
   {
      return query;
   }

   public boolean isPartial()
   {
      return partial;
   }

   public QueryDescriptor getQueryDescriptor()
   {
      // Reading has a side effect: fetching the descriptor marks it resolved.
      if (queryDescriptor != null)
         queryDescriptor.setResolved(true);

      return queryDescriptor;
   }

   public void setQueryDescriptor(QueryDescriptor qd)
   {
      queryDescriptor = qd;
   }

   public void setPartial(boolean b)
   {
      partial = b;
   }

   public int getCacheTimeout()
   {
      return cacheTimeout;
   }

   public void setResolved(boolean resolved)
   {
      this.resolved = resolved;
   }
   
   public boolean isResolved()
   {
      return resolved;
   }

   public String toString()
   {
      return "[finder: " + methodDescriptor + ": " + queryDescriptor + ']';
   }

   
   {
      // These defaults apply to both constructors before their bodies run; the XML constructor
      // then replaces query with the attribute value.
      query = "";
      partial = true;
      cacheTimeout = 0;
   }

   public FinderMethodDescriptor(org.w3c.dom.Node finderTag)
      throws InstantiationException
   {
      NodeList elems = finderTag.getChildNodes();
      // The sql-query attribute takes priority. When it is present, sqlQuery is set and the plain
      // query attribute is never read.
      query = XMLUtils.getAttribute(finderTag, "sql-query");

      if (query != null)
         sqlQuery = true;
      else
         query = XMLUtils.getAttribute(finderTag, "query");

      // Compared ignoring case against a possibly missing attribute: "FALSE" gives false, and a
      // missing attribute or "no" gives true.
      partial = !"false".equalsIgnoreCase(XMLUtils.getAttribute(finderTag, "partial"));

      String cto = XMLUtils.getAttribute(finderTag, "cache-timeout");

      if (cto != null)
         cacheTimeout = XMLUtils.parseIntValue("cache-timeout", cto);

      for (int i = 0; i < elems.getLength(); ++i)
      {
         Node child = elems.item(i);
         String name = child.getNodeName();
         if (XMLUtils.isCommentName(name))
            continue;

         // A nested query element replaces any attribute text but leaves sqlQuery as the
         // attributes set it. Comment nodes are skipped, and any other child name is rejected.
         if (name.equals("method"))
            methodDescriptor = new MethodDescriptor(child);
         else if (name.equals("query"))
            query = XMLUtils.getStringValue(child);
         else
            throw new InstantiationException("Unknown 'finder-method' attribute: '" + name + '\'');
      }

      // Checked after the loop, so the method child may appear anywhere among the children.
      if (methodDescriptor == null)
         throw new InvalidEJBAssemblyException("finder-method tag with missing method subtag", "22.5");
   }

   public FinderMethodDescriptor(String name, Method m, String query, boolean partial)
   {
      // The reflection form keeps the default cache timeout of 0, which writeXml omits.
      methodDescriptor = new MethodDescriptor(name, m, 0);
      this.query = query;
      this.partial = partial;
   }
}
