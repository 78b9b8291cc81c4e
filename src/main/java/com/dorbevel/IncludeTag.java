/*
 * A jsp:include action node: writeXml echoes it as XML, and compile appends a pageContext.include
 * call to the service body. The compiler turns the page attribute, literal or expression, into a
 * Java String expression and appends the params as query parameters before the call is written.
 */
package com.dorbevel;

import com.dorbevel.server.http.jsp.JSPCompilationException;

import java.io.PrintWriter;
import java.util.Map;

public class IncludeTag extends AbstractElement
{
  public void writeXml(PrintWriter out, String indent)
  {
    out.println(indent + "<jsp:include page=\"" + page.serialize()+"\" />");
  }

  public void compile(JspPageCompiler jspCompiler)
    throws JSPCompilationException
  {
    final String pageExpression = jspCompiler.attributeExpression(page, true, "java.lang.String", stringArrayClass != null ? stringArrayClass : (stringArrayClass=loadClass("[Ljava.lang.String;", false)));
    final String uri = jspCompiler.appendQueryParams(pageExpression, params);
    jspCompiler.serviceBody.append9("\t\t\tpageContext.include(" + uri + ");\n");
  }

  /**
   * With isArrayClass false the component type is returned, so the array descriptor used above
   * yields String.class, cached in stringArrayClass.
   */
  static Class loadClass(String name, boolean isArrayClass)
  {
    try
    {
      Class cls = Class.forName(name);
      if(!isArrayClass) cls = cls.getComponentType();
      return cls;
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public IncludeTag(TextNode page, Map params)
  {
    this.page = page;
    this.params = params;
  }

  private TextNode page;
  private Map params;

  static Class stringArrayClass;
}
