/*
 * Holds the settings of a JSP page directive together with the page's child nodes, and serves two
 * uses. applyTo merges the settings into a JspPageCompiler and compiles each child into it in list
 * order. writeXml renders the page as a JSP XML document: a jsp:root element, then a
 * jsp:directive.page element carrying only the attributes that differ from the constructor's
 * defaults, then the children and the closing tag.
 */
package com.dorbevel;

import com.dorbevel.server.http.JSPBeanInfo;
import com.dorbevel.server.http.jsp.JSPCompilationException;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JspPageDirectives
implements XmlWritable, ChildNodeContainer
{
  public String contentType;
  public String language;
  public boolean isErrorPage;
  public String extendsClass;
  public boolean autoFlush;
  public String info;
  public int buffer;
  public String errorPage;
  public List imports;
  public boolean session;
  public boolean isThreadSafe;
  
  protected boolean trimWhitespace;
  protected boolean scriptingEnabled;
  protected boolean elIgnored;
  protected boolean xmlSyntax;
  protected boolean deferredSyntax;
  protected boolean includePrelude;
  protected boolean includeCoda;
  protected boolean validateTld;

  protected boolean threadSafeTags;
  protected boolean buffered;
  
  public List taglibs;
  public Map attributes;
  public boolean isDeferredSyntax;
  public boolean isDefaultFlag;

  public List children;
  
  
  public void applyTo (JspPageCompiler target)
  throws JSPCompilationException
  {
    // OR-ed in, so a page that asks for a session turns the compiler's flag on, but a page with
    // session off never clears it.
    target.usesSession |= session;

    if (isErrorPage)
      target.beans.put("exception", new JSPBeanInfo((throwableArrayClass == null) ? throwableArrayClass = loadClass("[Ljava.lang.Throwable;", false) : throwableArrayClass));

    for (int i=0; i<children.size(); i++)
      ((ConfigNode)children.get(i)).compile(target);
  }
  
  public void writeXml (PrintWriter out, String indent)
  throws IOException
  {
    out.println(indent + "<jsp:root xmlns:jsp=\"http://java.sun.com/JSP/Page\" version=\"1.2\">");

    // When every setting equals its default, the directive element is left out entirely; buffer
    // counts as default at both 8192 and -1.
    if (session && (buffer == 8192 || buffer == -1) && autoFlush && errorPage == null && !isErrorPage && imports.isEmpty() && extendsClass == null && info == null && isThreadSafe && "text/html".equals(contentType))
    {
      ;
    }
    else
    {
      out.print(indent + "\t<jsp:directive.page ");

      if (!session)
        out.print(" session=\"false\"");

      // Example: buffer 16 with session off prints session="false" buffer="16".
      if (buffer != 8192 && buffer != -1)
        out.print(" buffer=\"" + buffer + '"');
      
      if (!autoFlush)
        out.print(" autoFlush=\"false\"");
      
      if (errorPage != null)
        out.print(" errorPage=\"" + XMLUtils.escapeXml(errorPage) + '"');

      if (isErrorPage)
        out.print(" isErrorPage=\"true\"");

      if (!imports.isEmpty())
      {
        out.print(" import=\"");
        
        // Imports are joined with a comma and a space, so ["java.util.*", "java.io.*"] becomes
        // import="java.util.*, java.io.*".
        for (int i=0; i<imports.size(); i++)
        {
          if (i > 0)
            out.print(", ");
          
          out.print(XMLUtils.escapeXml((String)imports.get(i)));
        }
        
        out.print("\"");
      }
      
      if (extendsClass != null)
        out.print(" extends=\"" + XMLUtils.escapeXml(extendsClass) + '"');

      if (info != null)
        out.print(" info=\"" + XMLUtils.escapeXml(info) + '"');
      
      if (!isThreadSafe)
        out.print(" isThreadSafe=\"false\"");
      
      if (contentType != null && !"text/html".equals(contentType))
        out.print(" contentType=\"" + contentType + '"');

      out.println(" />");
    }
    
    XMLUtils.writeElements(children, out, indent + '\t');

    out.println(indent + "</jsp:root>");
  }

  public void addChild (ConfigNode child)
  {
    children.add(child);
  }
  
  /**
   * These are the defaults that writeXml compares against. imports and children start as empty
   * lists, and writeXml and applyTo rely on them being non-null.
   */
  private final void initDefaults ()
  {
    autoFlush = true;
    buffer = -1;
    imports = new ArrayList();
    session = true;
    isThreadSafe = true;
    
    children = new ArrayList();
  }

  
  public JspPageDirectives ()
  {
    initDefaults();
  }
  
  static Class throwableArrayClass;

  /**
   * Throws NoClassDefFoundError when the class cannot be found. With isArrayClass false, the
   * component type of the loaded array class is returned.
   */
  static Class loadClass (String name, boolean isArrayClass)
  {
    try
    {
      Class c = Class.forName(name);
      
      if (!isArrayClass)
        c = c.getComponentType();
      
      return c;
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
