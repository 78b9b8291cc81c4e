/*
 * The base for module entries that write themselves as XML. Two entries are equal when their paths
 * are equal, with two null paths counting as equal, and hashCode follows the same rule.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;

public abstract class ModuleEntry implements XmlWritable {

    public boolean equals(Object other) {
        
        if(other instanceof ModuleEntry)
            return this.path==null ? ((ModuleEntry)other).path==null : this.path.equals(((ModuleEntry)other).path);
       
        return false;
    }
    
    public int hashCode() {
        // -1 stands for a null path, so every path-less entry shares one hash, consistent with
        // equals.
        if(this.path==null)
            return -1;
        return this.path.hashCode();
    }

    /**
     * get the path of this module.
     */
    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getAltDd() {
        return altDd;
    }

    // -------------------------------------------------------------------------

    public abstract void writeDescriptorEntry(PrintWriter out,String prefix);

    // -------------------------------------------------------------------------

    protected ModuleEntry(Node n) {
        // Only alt-dd is read here; a subclass must set path from the node itself, or it stays
        // null.
        this.altDd = XMLUtils.getChildStringValue(n, "alt-dd");
    }

    protected ModuleEntry(String path) {
        // The string form leaves altDd null.
        this.path = path;
    }

    // -------------------------------------------------------------------------

    protected String path;
    public String altDd;
}
