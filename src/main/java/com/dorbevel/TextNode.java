/*
 * Configuration-tree leaf holding a piece of text, optionally marked as an expression. serialize
 * escapes the text and wraps an expression in "%=" and "%"; for example, expression text x gives
 * "%=x%". writeXml writes nothing, and a null text is rejected at construction.
 */
package com.dorbevel;

import com.dorbevel.util.CharString;

public class TextNode extends ConfigNode
{
    private CharString text;
    private boolean isExpression;

    
    public CharString getText()
    {
        return text;
    }
    
    public boolean isExpressionFlag()
    {
        return isExpression;
    }
    
    public void writeXml( java.io.PrintWriter out, String indent ) {}
    
    public java.lang.String serialize()
    {
        if( isExpressionFlag() ) return "%="+com.dorbevel.xml.XMLUtils.escapeXml( text.toString() )+'%';
        return com.dorbevel.xml.XMLUtils.escapeXml( text.toString() );
    }
    
    public TextNode( CharString str, boolean isExpression )
    {
        if( str==null )
            throw new NullPointerException();

        this.text = str;
	this.isExpression = isExpression;
    }
}
