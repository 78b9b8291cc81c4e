/*
 * Holds one query deployment entry: its method, EJB QL and query-spec text, an optional
 * description and whether results map to remote or local types. It is parsed from a query XML
 * element or built from EJB QL and a reflected Method, and writeXml writes it back. The resolved
 * flag is set from outside, for example by FinderMethodDescriptor when its descriptor is fetched.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.deployment.InvalidEJBAssemblyException;
import com.dorbevel.server.ejb.deployment.MethodDescriptor;
import com.dorbevel.server.ejb.deployment.QueryMethodDescriptor;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class QueryDescriptor
   implements XmlWritable
{
   protected String description;
   protected MethodDescriptor methodDescriptor;
   protected String ejbQl;
   protected String querySpec;
   protected boolean resolved;
   protected boolean remoteResult;

   public void setResultTypeMapping(String s)
      throws InstantiationException
   {
      // Matching is exact and case-sensitive: "Remote" sets true, while "remote" throws.
      if (s.equals("Local"))
         remoteResult = false;
      else if (s.equals("Remote"))
         remoteResult = true;
      else
         throw new InvalidEJBAssemblyException("Invalid result-type-mapping value, '" + s + "', legal values are 'Local' and 'Remote'", "11.2.5");
   }

   public void writeXml(PrintWriter out, String indent)
      throws IOException
   {
      out.println(indent + "<query>");

      if (this.description != null)
         out.println(indent + "\t<description>" + XMLUtils.escapeXml(description) + "</description>");

      if (methodDescriptor != null)
         methodDescriptor.writeXml(out, indent + '\t');

      // Local is the default (false), so only Remote is written out.
      if (remoteResult)
         out.println(indent + "\t<result-type-mapping>Remote</result-type-mapping>");

      // These hold "" unless set otherwise, so a default instance writes empty ejb-ql and
      // query-spec elements; setting one to null leaves it out.
      if (ejbQl != null)
         out.println(indent + "\t<ejb-ql>" + XMLUtils.escapeXml(ejbQl) + "</ejb-ql>");

      if (querySpec != null)
         out.println(indent + "\t<query-spec>" + XMLUtils.escapeXml(querySpec) + "</query-spec>");

      out.println(indent + "</query>");
   }

   public boolean isRemoteResult()
   {
      return remoteResult;
   }
      
   public MethodDescriptor getMethodDescriptor()
   {
      return methodDescriptor;
   }

   public String getEjbQl()
   {
      return ejbQl;
   }

   public String getQuerySpec()
   {
      return querySpec;
   }

   public void setEjbQl(String ql)
   {
      ejbQl = ql;
   }

   public void setQuerySpec(String ql)
   {
      querySpec = ql;
   }

   public void setDescription(String d)
   {
      this.description = d;
   }

   public String getDescription()
   {
      return description;
   }

   public String toString()
   {
      // May return "" or null, depending on what was set.
      return ejbQl;
   }

   public boolean isResolved()
   {
      return resolved;
   }

   public void setResolved(boolean resolved)
   {
      this.resolved = resolved;
   }

   
   {
      ejbQl = "";
      querySpec = "";
   }

   public QueryDescriptor(org.w3c.dom.Node queryTag)
      throws InstantiationException
   {
      NodeList elems = queryTag.getChildNodes();

      // Both "query" and "ejb-ql" children fill ejbQl, so whichever comes last in the document
      // wins.
      for (int i = 0; i < elems.getLength(); ++i)
      {
         Node child = elems.item(i);
         String name = child.getNodeName();
         if (XMLUtils.isCommentName(name))
            continue;

         if (name.equals("query"))
            ejbQl = XMLUtils.getStringValue(child);
         else if (name.equals("query-method") || name.equals("method"))
            methodDescriptor = new QueryMethodDescriptor(child);
         else if (name.equals("description"))
            description = XMLUtils.getStringValue(child);
         else if (name.equals("ejb-ql"))
            ejbQl = XMLUtils.getStringValue(child);
         else if (name.equals("query-spec"))
            querySpec = XMLUtils.getStringValue(child);
         else if (name.equals("result-type-mapping"))
         {
            setResultTypeMapping(XMLUtils.getStringValue(child));
         }
         else
         {
            throw new InvalidEJBAssemblyException("Unknown query subtag: " + name, "22.5");
         }
      }

      // Every XML-built descriptor must name its method; the other fields keep their defaults if
      // absent.
      if (methodDescriptor == null)
         throw new InvalidEJBAssemblyException("query tag with missing query-method subtag", "22.5");
   }

   /**
    * The reflection form leaves querySpec as "" and the result mapping as Local.
    */
   public QueryDescriptor(String ejbQl, Method m)
   {
      this.ejbQl = ejbQl;
      methodDescriptor = new QueryMethodDescriptor(m);
   }
}
