/*
 * Holds one context parameter of a web application, with its name, its value, an optional
 * description and an optional mapped name that overrides the value. writeXml emits the declared
 * parameter as a context-param element. writeMapping emits a context-param-mapping element
 * carrying the effective value, and readMappedName can fill that value from an XML node.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/*** This class reads a context param as found in the web application xml
 * file.
 ***/
public class ContextParam implements XmlWritable {
    private String paramName;
    private String paramValue;
    private String mappedName;
    private String description;
    
    public String getParamName() {
        return paramName;
    }

    /**
     * A mapped name set by setMappedName or readMappedName wins over the declared value: value "a"
     * with mapped name "b" yields "b", and without a mapped name it yields "a".
     */
    public String getMappedValue() {
        if (mappedName != null)
            return mappedName;
        else
            return paramValue;
    }

    public String getDescription() {
        return description;
    }

    public void writeXml(PrintWriter out, String pad) {
        out.println(pad + "<context-param>");
        out.println(pad + "\t<param-name>" + XMLUtils.escapeXml(paramName) + "</param-name>");
        out.println(pad + "\t<param-value>" + XMLUtils.escapeXml(paramValue) + "</param-value>");
        // The description element is written only when present, while name and value are always
        // written; each is XML-escaped.
        if (description != null)
            out.println(pad + "\t<description>" + XMLUtils.escapeXml(description) + "</description>");
        out.println(pad + "</context-param>");
    }

    public void writeMapping(PrintWriter out, String pad) {
        out.println(pad + "<context-param-mapping name=\"" + XMLUtils.escapeXml(paramName) +
                    "\">" + XMLUtils.escapeXml(getMappedValue()) + "</context-param-mapping>");
    }

    /**
     * Replaces any earlier mapped name with the node's string value.
     */
    public void readMappedName(Node xmlNode) {
        mappedName = XMLUtils.getStringValue(xmlNode);
    }

    public void setParamName(String s) {
        paramName = s;
    }
    
    public void setParamValue(String s) {
        paramValue = s;
    }

    public void setMappedName(String s) {
        mappedName = s;
    }

    public boolean hasMappedName() {
        return (mappedName != null);
    }
    
    public void setDescription(String s) {
        description = s;
    }

    public ContextParam(String name, String value, String description) {
        super();
        paramName = name;
        paramValue = value;
        this.description = description;
    }
}
