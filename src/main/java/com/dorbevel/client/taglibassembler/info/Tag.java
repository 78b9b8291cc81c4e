/*
 * Holds one tag entry of a tag library descriptor: its name, handler class, TEI class, body
 * content, info text and attributes. The Node constructor reads these from the child elements of a
 * DOM tag element, and writeXml writes them back as a tag element. The attribute list is created
 * only when the first attribute is added. Each added attribute fires an "attributes" property
 * change.
 */
package com.dorbevel.client.taglibassembler.info;

import com.dorbevel.TagAttribute;
import com.dorbevel.XmlWritable;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Tag extends AbstractDescribable implements XmlWritable
{
    String className;
    String teiClassName;
    String bodycontent;
    List attributes;
    String id;

    public void addAttribute(TagAttribute attr)
    {
        if (this.attributes == null)
            this.attributes = new ArrayList();
        this.attributes.add(attr);
        // The old value is null and the new value is the added attribute, so listeners are told
        // about one addition.
        firePropertyChange("attributes", null, attr);
    }

    public List getAttributes()
    {
        // With no attributes this returns the immutable shared empty list, so callers must add
        // through addAttribute and not through the returned list.
        if (this.attributes == null)
            return Collections.EMPTY_LIST;
        else
            return this.attributes;
    }

    public String getClassName()
    {
        return this.className;
    }

    public void setClassName(String s)
    {
        this.className = s;
    }

    public String getTeiClassName()
    {
        return this.teiClassName;
    }

    public void setTeiClassName(String s)
    {
        this.teiClassName = s;
    }

    public String getBodycontent()
    {
        return this.bodycontent;
    }

    public void setBodycontent(String bodycontent)
    {
        this.bodycontent = bodycontent;
    }

    public void writeXml(PrintWriter pw, String step) throws IOException
    {
        // This writes the default into the field, so after the first write getClassName also
        // returns TagSupport.
        if (this.getClassName() == null)
            this.setClassName("javax.servlet.jsp.tagext.TagSupport");

        pw.println(step + "<tag>");
        // Only the older element names (tagclass, teiclass, bodycontent) are written, although the
        // parser also accepts the hyphenated forms.
        pw.println(step + "\t<name>" + XMLUtils.escapeXml(this.getName()) + "</name>");
        pw.println(step + "\t<tagclass>" + XMLUtils.escapeXml(this.getClassName()) + "</tagclass>");
        if (this.getTeiClassName() != null)
            pw.println(step + "\t<teiclass>" + XMLUtils.escapeXml(this.getTeiClassName()) + "</teiclass>");
        pw.println(step + "\t<bodycontent>" + XMLUtils.escapeXml(this.getBodycontent()) + "</bodycontent>");
        if (this.getDescription() != null)
            pw.println(step + "\t<info>" + XMLUtils.escapeXml(this.getDescription()) + "</info>");
        // Attributes are nested one tab deeper than the tag element.
        XMLUtils.writeElements(this.getAttributes(), pw, step + '\t');
        pw.println(step + "</tag>");
    }

    /**
     * Both constructors call this, so a new tag has body content "JSP" and no attributes until the
     * parsed children override them.
     */
    private final void init()
    {
        this.bodycontent = "JSP";
        this.attributes = null;
        this.id = null;
    }

    public Tag()
    {
        init();
    }

    public Tag(Node node)
    {
        init();

        NodeList l = node.getChildNodes();
        // If the node has no child list, the tag keeps its init defaults.
        if (l == null)
            return;

        for (int i = 0; i < l.getLength(); i++)
        {
            Node n = l.item(i);
            String nm = n.getNodeName();

            // Each child is matched by node name. Unknown elements, and text or whitespace nodes
            // (named "#text"), fall through every branch and are ignored. When a name repeats, the
            // last value wins, except for attributes, which accumulate.
            if (nm.equals("name"))
                this.setName(XMLUtils.getStringValue(n));
            else if (nm.equals("tagclass") || nm.equals("tag-class"))
                this.setClassName(XMLUtils.getStringValue(n));
            else if (nm.equals("teiclass") || nm.equals("tei-class"))
                this.setTeiClassName(XMLUtils.getStringValue(n));
            else if (nm.equals("bodycontent") || nm.equals("body-content"))
                this.setBodycontent(XMLUtils.getStringValue(n));
            else if (nm.equals("info"))
                this.setDescription(XMLUtils.getStringValue(n));
            else if (nm.equals("id"))
                this.id = XMLUtils.getStringValue(n);
            else if (nm.equals("attribute"))
                this.addAttribute(new TagAttribute(n));
        }
    }
}
