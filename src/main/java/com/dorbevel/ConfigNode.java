/*
 * Base of a configuration node tree. Each node keeps a link to its parent and the source position
 * it came from. compile does nothing by default and is meant to be overridden by nodes that emit
 * code into a JspPageCompiler.
 */
package com.dorbevel;

import com.dorbevel.server.http.jsp.JSPCompilationException;

public abstract class ConfigNode implements com.dorbevel.XmlWritable
{
    private ConfigNode parent;
    private int lineNo;
    private int columnNo;
    private int offset;
    
    
    /**
     * Column and offset are stored but only the line is exposed through getLine.
     */
    public void setLocation( int lineNo, int colNo, int offset )
    {
        this.lineNo = lineNo;
        this.columnNo = colNo;
        this.offset = offset;
    }
    
    public int getLine()
    {
        return lineNo;
    }
    
    public ConfigNode getParent()
    {
        return parent;
    }
    
    public void setParent( ConfigNode node )
    {
        parent = node;
    }

    public void compile( JspPageCompiler pageCompiler )
    throws JSPCompilationException
    {}
    
    protected ConfigNode()
    {}
}
