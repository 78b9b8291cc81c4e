/*
 * Models a cmr-field entry, built either from a DOM node's cmr-field-name, description and
 * cmr-field-type subtags or directly from a name, type and ignored flag. writeXml emits it back as
 * a cmr-field element with each optional subtag left out when null, and writes nothing at all for
 * an ignored field. The entity reference is held for callers and plays no part in the XML output.
 */
package com.dorbevel;

import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;

public class CmrField extends AbstractDescribable implements XmlWritable
{
    public boolean isIgnored()
    {
        return ignored;
    }
    
    public String toString() 
    {
        // The type is appended in parentheses only when set, e.g. a field named orders with type
        // java.util.Collection prints as "orders (java.util.Collection)".
        return getName3 () + ((getFieldType () == null) ? "" : (" (" + getFieldType () + ")"));
    }
    
    public CmrField (Node node) throws InstantiationException
    {
        setClassName (XMLUtils.getSubtagValue (node, "cmr-field-name"));
        setDescription (XMLUtils.getSubtagValue (node, "description"));
        setFieldType (XMLUtils.getSubtagValue (node, "cmr-field-type"));
        
        // The node is rejected when getName3 is still null after the subtags are applied, which
        // covers a missing cmr-field-name.
        if (getName3 () == null)
            throw new InstantiationException ("relationship-role-source with missing cmr-field-name subtag");
    }
    
    public CmrField (String name, String type, boolean ignored)
    {
        setClassName (name);
        setFieldType (type);
        setIgnored (ignored);
    }
    
    private String fieldType;
    private boolean ignored;
    private CmpField entity;
    
    public void setFieldType(String v)
    {
        fieldType = v;
    }
    
    public String getFieldType()
    {
        return fieldType;
    }
    
    public void setIgnored (boolean b)
    {
        this.ignored = b;
    }
    
    public void writeXml (PrintWriter writer, String indent)
    {
        // An ignored field produces no output, so it vanishes from the written descriptor while
        // staying in memory.
        if (!ignored)
        {
            writer.println (indent + "<cmr-field>");
            
            if (getDescription () != null)
                writer.println (indent + "\t<description>" +  XMLUtils.encodeXml (getDescription ()) + "</description>");
            
            if (getName3 () != null)
                writer.println (indent + "\t<cmr-field-name>" +  XMLUtils.encodeXml (getName3 ()) + "</cmr-field-name>");
            
            if (fieldType != null)
                writer.println (indent + "\t<cmr-field-type>" +  XMLUtils.encodeXml (fieldType) + "</cmr-field-type>");
            
            writer.println (indent + "</cmr-field>");
        }
    }
    
    public void setEntity(CmpField All)
    {
        this.entity = All;
    }
    
    public CmpField getEntity()
    {
        return entity;
    }
}
