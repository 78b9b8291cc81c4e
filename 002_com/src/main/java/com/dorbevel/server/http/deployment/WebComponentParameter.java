/*
 * Holds one init-param as a name, a value and an optional description. It is built either from a
 * DOM init-param element or directly from a name and value, and _fy writes it back out as XML.
 */
package com.dorbevel.server.http.deployment;

import com.dorbevel._na;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WebComponentParameter extends AbstractDescribable implements _na
{
    private String value;

    /**
     * The text of every child that is not skipped is read before its name is checked. Any name
     * other than param-name, param-value or description aborts parsing, with that name quoted in
     * the message. A repeated param-value keeps the last one read.
     */
    public WebComponentParameter(Node fragment) throws InstantiationException
    {
        NodeList children = fragment.getChildNodes();
        for(int i = 0; i < children.getLength(); i++)
        {
            Node item = children.item(i);
            String name = item.getNodeName();
            
            if (XMLUtils._dob(name))
              continue;
            
            String text = XMLUtils.getStringValue(item);
            if(name.equals("param-name"))
                _ba(text);
            else if(name.equals("param-value"))
                setValue(text);
            else if(name.equals("description"))
                _by(text);
            else
                throw new InstantiationException((new StringBuffer()).append("Invalid init-param subtag: '").append(name).append("'").toString());
        }

        if(_av() == null)
            throw new InstantiationException("Missing param-name in init-param tag");
        // The name is checked before the value, so an element missing both reports the missing
        // param-name.
        if(getValue() == null)
            throw new InstantiationException((new StringBuffer()).append("Missing param-value in init-param tag '").append(_av()).append("'").toString());
        else
            return;
    }

    /**
     * This constructor performs none of the null checks that the parsing constructor does.
     */
    public WebComponentParameter(String name, String value) {
      _ba(name);
      setValue(value);
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String s)
    {
        value = s;
    }

    /**
     * Name and value are always written, and the description only when it is non-null.
     */
    public void _fy(PrintWriter out, String indent)
    {
        out.println((new StringBuffer(String.valueOf(indent))).append("<init-param>").toString());
        out.println((new StringBuffer(String.valueOf(indent))).append("\t<param-name>").append(XMLUtils._fz(_av())).append("</param-name>").toString());
        out.println((new StringBuffer(String.valueOf(indent))).append("\t<param-value>").append(XMLUtils._fz(getValue())).append("</param-value>").toString());
        if(_bu() != null)
            out.println((new StringBuffer(String.valueOf(indent))).append("\t<description>").append(XMLUtils._fz(_bu())).append("</description>").toString());
        out.println((new StringBuffer(String.valueOf(indent))).append("</init-param>").toString());
    }

}
