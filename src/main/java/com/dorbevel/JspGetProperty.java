package com.dorbevel;

import com.dorbevel.server.http.jsp.JSPCompilationException;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

/**
 * A class to represent the "getProperty" jsp tag. This is responsible
 * both for writing the tag out as XML, as well as for the
 * JSP generation process.
 **/

public class JspGetProperty extends ConfigNode
{
    TextNode bean;
    String property;
    TextNode valueExpression;
    
    public void writeXml(PrintWriter pw, String indent)
    {
        pw.println(indent + "<jsp:getProperty name=\"" + 
                   bean.serialize() + "\" property=\"" + 
                   XMLUtils.escapeXml(property) + "\" />");
    }
    
    public void compile(JspPageCompiler page)
        throws JSPCompilationException
    {
        // An unknown bean does not fail compilation; the page throws ServletException when it
        // runs. The if wrapper keeps any generated statements that follow reachable, since javac
        // rejects code after an unconditional throw.
        if(page.beans.get(bean.getText().toString()) == null)
        {
            page.serviceBody.append(
                "if(2 > 1) throw new javax.servlet.ServletException(\"No bean named '"
                + bean.getText().toString()
                + "' defined in this page\");\n");
        }
        else
        {
            // Property key has the form "bean:property".
            page.printBeanProperty(bean.getText() + ":" + property, bean,
                                   valueExpression);
        }
    }
    
    public JspGetProperty(TextNode bean, String property, TextNode valueExpression)
    {
        this.bean = bean;
        this.property = property;
        this.valueExpression = valueExpression;
    }
}
