/*
 * A jsp:setProperty node that writes itself back as XML and generates setter code into the page's
 * service body. Compile resolves the bean by name from page.beans, then picks one of three
 * generators: a value expression, "*" for all request parameters, or a single named request
 * parameter.
 */
package com.dorbevel;

import com.dorbevel.server.http.JSPBeanInfo;
import com.dorbevel.server.http.jsp.JSPCompilationException;
import com.dorbevel.util.CharString;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

public class JspSetProperty extends ConfigNode
{
    private TextNode bean;
    private String property;
    private TextNode valueExpression;
    private String param;
    
    public void writeXml(PrintWriter pw, String indent)
    {
        pw.print(indent + "<jsp:setProperty name=\"" + bean.serialize() +
                 "\" property=\"" + XMLUtils.escapeXml(property) + "\"");
        if ( param != null )
        {
            pw.print(" param=\"" + XMLUtils.escapeXml(param) + "\"");
        }
        if ( valueExpression != null )
        {
            pw.print(" value=\"" + valueExpression.serialize() + "\"");
        }
        pw.println(" />");
    }

    public void compile(JspPageCompiler page)
        throws JSPCompilationException
    {
        // Beans are keyed by the text of the name attribute.
        JSPBeanInfo bi = (JSPBeanInfo)page.beans.get(bean.getText().toString());
        if(bi == null)
        {
            // An unknown bean does not stop compilation; the generated page throws
            // ServletException when the request runs. The if(2 > 1) wrapper keeps Java from
            // treating the statements generated after it as unreachable.
            page.serviceBody.append(
                "if(2 > 1) throw new javax.servlet.ServletException(\"No bean named '"
                + bean.getText().toString()
                + "' defined in this page\");\n");
        }
        else
        {
            // The parameter name defaults to the property name, so property "age" without param
            // reads request parameter "age". The field itself is overwritten, so a later writeXml
            // prints param="age".
            if(param == null)
                param = property;
            CharString b = page.serviceBody;
                
            if ( valueExpression != null )
            {
                String start = "\t\t\t";
                String finish = ");\n";
                
                // The chain is looked up by the key "bean:property", e.g. "user:name", and the
                // generated line ends with the ");\n" finish after the converted expression.
                start += page.buildPropertyChain(bean.getText() + 
                                                 ":" + property, bean).toString();

                // Runs after buildPropertyChain and converts the value using page.currentBeanType
                // as the target type.
                String expr = 
                    page.attributeExpression(valueExpression, true,
                                             page.currentBeanType.getName(),
                                             page.currentBeanType);
                b.append(start + expr + finish);
            }
            else if(property.equals("*"))
            {
                // Property "*" generates setters from request parameters for the bean's
                // implementation class.
                page.generateParamSetters(b, bi.implClass, "",
                                          bean.getText().toString(), 1);
            }
            else
            {
                if (bean == null)               throw new NullPointerException("name is null");
                if (bean.getText() == null)     throw new NullPointerException("name.source is null");
                // Sets the single property keyed "bean:property" from the request parameter named
                // by param.
                page.generateSingleParamSet(b,
                                            bean.getText().toString() + ":" + property, 
                                            param, bean);
            }
        }
    }
    
    public JspSetProperty(TextNode bean, String property, TextNode valueExpression, String param)
    {
        this.bean = bean;
        this.property = property;
        this.valueExpression = valueExpression;
        this.param = param;
    }
}
