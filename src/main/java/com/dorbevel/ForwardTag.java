/*
 * A jsp:forward action node: writeXml echoes it as XML, and compile appends Java source for the
 * forward to the compiler's service body. A literal page without params uses a RequestDispatcher
 * lookup relative to the current JSP, and other cases call pageContext.forward. Both end the
 * generated method right after forwarding.
 */
package com.dorbevel;

import com.dorbevel.server.http.jsp.JSPCompilationException;
import com.dorbevel.util.CharString;

import java.io.PrintWriter;
import java.util.Map;

public class ForwardTag extends AbstractElement
{
  public void writeXml(PrintWriter out, String indent)
  {
    out.println(indent + "<jsp:forward page=\"" + page.serialize()+"\" />");
  }

  public void compile(JspPageCompiler jspCompiler)
    throws JSPCompilationException
  {
    final CharString serviceBody = jspCompiler.serviceBody;
    if(!page.isExpressionFlag() && params == null)
    {
      String target = page.getText().toString();
      // A relative target takes the directory of jspUri, so "/shop/cart.jsp" with "done.jsp" gives
      // "/shop/done.jsp"; with no slash in jspUri the prefix is empty.
      if(!target.startsWith("/"))
        target = jspCompiler.jspUri.substring(0, jspCompiler.jspUri.lastIndexOf('/') + 1).concat(target);
      final String dispatcherVariable = "_dispatcher" + jspCompiler.tmpCounter++;
      serviceBody.append9("\t\t\tout.clear();\n");
      serviceBody.append9("\t\t\tRequestDispatcher "+dispatcherVariable+" = application.getRequestDispatcher(\"" + target + "\");\n"+
                          "\t\t\tif("+dispatcherVariable+" == null) throw new IllegalArgumentException(\"Resource "+target+" not found\");\n" +
                          "\t\t\t" + dispatcherVariable+".forward(request, response);\n");
    }
    else
    {
      String uri = jspCompiler.attributeExpression(page, true, "java.lang.String", stringArrayClass != null ? stringArrayClass : (stringArrayClass=loadClass("[Ljava.lang.String;", false)));
      if(params != null) uri = jspCompiler.appendQueryParams(uri, params);
      // The expression lands inside forward(...), so a trailing semicolon would break the
      // generated call.
      if(uri.endsWith(";")) throw new JSPCompilationException("Illegal trailing ';' in <%= %> statement", jspCompiler, this);
      serviceBody.append9("\t\t\tout.clear();\n");
      serviceBody.append9("\t\t\tpageContext.forward(" + uri + ");\n");
    }

    // Wrapping the return in if(true) keeps javac from rejecting later generated statements as
    // unreachable.
    serviceBody.append9("\t\t\tif(true)\n"+
                        "\t\t\t{\n"+
                        "\t\t\t\tout.close();\n"+
                        "\t\t\t\treturn;\n"+
                        "\t\t\t}\n");
  }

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

  public ForwardTag(TextNode page, Map params)
  {
    this.page = page;
    this.params = params;
  }

  private TextNode page;
  private Map params;

  static Class stringArrayClass;
}
